package ui;

import static org.junit.Assert.*;

import app.GameScreen;
import engine.GameEngine;


import org.junit.AfterClass;
import org.junit.Test;

import test.Host;
import util.GameUtil;

/** The server's form by keys against stubs/GameServer.java, from state 16: 47, fire to 48, a letter, OK, OK. */
public class FormTest {
    @AfterClass
    public static void stopServer() throws Exception {
        // This runs once for the class: it stops the game first, then the stub server it talks to.
        Host.stop();
        Host.stopStub();
    }

    @Test
    public void fillsTheFormByKeys() throws Exception {
        GameScreen screen = Host.start(Host.jad("Server-Address: 127.0.0.1:" + Host.stub("GameServer") + "\n"));
        screen.changeState(16);
        // The wait is capped at 100 rounds of two frames, so a server that never answers fails the
        // test instead of hanging it.
        for (int i = 0; i < 100 && screen.getCurrentIndex() != 47; i++) {
            Host.frames(screen, 2);
        }
        assertEquals("Your name", GameUtil.getString(187));
        Host.key(screen, -5);   // fire: the text entry
        assertEquals(48, screen.getCurrentIndex());
        assertTrue(GameUtil.getString(163).startsWith("Your name"));
        Host.key(screen, 52);   // G
        Host.key(screen, -7);   // OK: back to the form with the name
        assertEquals(47, screen.getCurrentIndex());
        String name = GameUtil.getString(164);
        // The stub offers "Guest", and the typed G lands at the caret ahead of it: "G" + "Guest"
        // gives "GGuest".
        assertEquals("GGuest", name);
        // a name wider than the entry, the caret at its start: its head shown, the rest cut for "..."
        GameEngine.getInstance().getMessenger().setField(0, "Wolfgang Amadeus Mozart of Salzburg");
        Host.key(screen, -5);
        assertEquals(48, screen.getCurrentIndex());
        Host.frames(screen, 2);
        String shown = GameUtil.getString(186);
        assertTrue(shown.startsWith("Wolf") && shown.endsWith("..."));
        assertTrue(GameUtil.getTextWidth(186, 0) <= core.ResourceManager.getWidth(19) - 32);
        Host.key(screen, -6);   // back: the form, whose field the test sets back to the typed name
        assertEquals(47, screen.getCurrentIndex());
        // The typed name is what gets sent. The stub accepts it because its name set holds only
        // "Ann" and "Bob".
        GameEngine.getInstance().getMessenger().setField(0, name);
        Host.key(screen, -7);   // OK: sent
        // This waits, capped the same way, for the screen the server's lobby answer leads to.
        for (int i = 0; i < 100 && screen.getCurrentIndex() != 45; i++) {
            Host.frames(screen, 2);
        }
        assertEquals(13, screen.getState());
        assertNotNull(GameEngine.getInstance().getTournamentData(0));
    }
}
