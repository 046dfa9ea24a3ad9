/*
 * Starts the MIDlet against a local GameServer stub and forces state 16, skipping the demo gate.
 * It then logs in and reaches the lobby through the engine's messenger and key presses. ChatTest,
 * TableTest and TournamentTest reuse online, lobby, until and stopServer. until polls GameEngine,
 * whose instance can be null just after the state change.
 */
package engine;

import static org.junit.Assert.*;

import app.GameScreen;


import org.junit.AfterClass;
import org.junit.Test;

import test.Host;

/** Going online against stubs/GameServer.java, from state 16 (past the demo gate, as AppConfig.handleSoftKey goes). */
public class OnlineTest {
    static GameScreen online() throws Exception {
        // Host.jad drops the project's Server-Address line, so the port of the stub just started
        // is the only address the MIDlet sees.
        GameScreen screen = Host.start(Host.jad("Server-Address: 127.0.0.1:" + Host.stub("GameServer") + "\n"));
        screen.changeState(16);
        return screen;
    }

    /** Online, logged in as Tester: the lobby. */
    static GameScreen lobby() throws Exception {
        GameScreen screen = online();
        until(screen, 11);
        GameEngine.getInstance().getMessenger().setField(0, "Tester");
        GameEngine.getInstance().getMessenger().sendForm();
        until(screen, 13);
        return screen;
    }

    static void until(GameScreen screen, int state) throws Exception {
        // Polls up to 100 rounds of two frames; the null check covers the time before the engine
        // exists.
        for (int i = 0; i < 100 && (GameEngine.getInstance() == null || GameEngine.getInstance().getState() != state); i++) {
            Host.frames(screen, 2);
        }
        assertEquals(state, GameEngine.getInstance().getState());
    }

    @AfterClass
    public static void stopServer() throws Exception {
        Host.stop();
        Host.stopStub();
    }

    @Test
    public void logsInAndListsTheLobby() throws Exception {
        GameScreen screen = online();
        until(screen, 11);
        assertEquals(11, screen.getState());
        Messenger m = GameEngine.getInstance().getMessenger();
        assertEquals("Your name", m.getFormData().get("form_title"));
        // The name Ann is refused: after the send, the form comes back titled with string 354
        // rather than "Your name".
        m.setField(0, "Ann");
        m.sendForm();
        Host.frames(screen, 20);
        assertEquals(util.GameUtil.getString(354), m.getFormData().get("form_title"));
        m.setField(0, "Tester");
        m.sendForm();
        until(screen, 13);
        assertEquals(13, screen.getState());
        assertEquals("Table 1/2", GameEngine.getInstance().getTournamentData(0).getName(0));
        assertEquals("Sunday Cup", GameEngine.getInstance().getTournamentData(1).getName(0));
        // the server goes away: told on screen, back to the menus
        Host.stopStub();
        // Stopping the stub should drop the engine; polls up to 50 rounds until
        // GameEngine.getInstance() is null.
        for (int i = 0; i < 50 && GameEngine.getInstance() != null; i++) {
            Host.frames(screen, 2);
        }
        assertNull(GameEngine.getInstance());
        assertEquals(0, screen.getState());
    }

    @Test
    public void backFromTheLobbyAsksToExit() throws Exception {
        GameScreen screen = lobby();
        // The left soft key goes back from the tables to the lobby view (36).
        Host.key(screen, -6); // the tables' back: the lobby (36), its tab naming the kind of game
        assertEquals(36, screen.getCurrentIndex());
        Host.key(screen, 54);
        Host.frames(screen, 2);
        assertEquals("Pot limit", util.GameUtil.getString(183));
        // Clear (-8) acts as back here and opens the exit question instead of leaving at once.
        Host.key(screen, -8); // clear, as back: the question
        assertTrue(screen.isDialogOpen());
        Host.key(screen, 53); // fire answers it: the MIDlet ends
        assertFalse(screen.isRunning());
    }
}
