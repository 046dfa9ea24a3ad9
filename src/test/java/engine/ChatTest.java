package engine;

import static org.junit.Assert.*;

import app.GameScreen;
import app.value.Player2;

import org.junit.AfterClass;
import org.junit.Test;

import test.Host;
import util.GameUtil;

/** Chat at the table of stubs/GameServer.java, from state 16 (past the demo gate), typed with multi-tap keys. */
public class ChatTest {
    /**
     * Digit keys are their character codes: 50 is '2', 53 is '5', 56 is '8'. The negative codes
     * are the device's own keys.
     */
    static final int UP = 50, FIRE = 53, LEFT = -3, CLEAR = -8, BACK = -6, OK = -7;

    @AfterClass
    public static void stopServer() throws Exception {
        OnlineTest.stopServer();
    }

    static void keys(GameScreen screen, int... codes) throws Exception {
        for (int code : codes) {
            Host.key(screen, code);
        }
    }

    static void relayed(GameScreen screen, String line) throws Exception {
        // A relayed chat line lands in string 185. The check waits up to 300 frames for it.
        TableTest.await(screen, () -> line.equals(GameUtil.getString(185)));
    }

    @Test
    public void sendsTableAndPrivateMessages() throws Exception {
        GameScreen screen = OnlineTest.lobby();
        keys(screen, 56, UP); // the lobby's first table; fire joins it
        Host.frames(screen, 10);
        keys(screen, FIRE);
        TableTest.await(screen, () -> screen.getFocusIndex() == 43);
        NetworkManager t = screen.getNetwork();
        TableTest.await(screen, () -> t.isSeatSelection() && !GameEngine.getInstance().isBusy());
        keys(screen, 54, FIRE); // seat 1
        TableTest.turn(screen, 20); // the stand-in reads our frames while it waits for our action

        // the table menu (right soft key), up to its chat entry; key 5 as fire types nothing into the entry
        keys(screen, OK, UP, UP, FIRE);
        assertEquals(49, screen.getCurrentIndex());
        assertEquals("", GameUtil.getString(164));
        assertTrue(GameUtil.getString(163).indexOf("15") > 0);
        // h (4 twice), e (3 twice), y (9 three times): lower case; caret left, clear deletes the e
        keys(screen, 52, 52, 51, 51, 57, 57, 57);
        assertEquals("hey", GameUtil.getString(164));
        keys(screen, LEFT, CLEAR);
        assertEquals("hy", GameUtil.getString(164));
        // The e is deleted, so the caret sits after the h, at index 1 of "hy".
        assertEquals(1, screen.getCaretPosition());
        keys(screen, OK);
        assertEquals("", GameUtil.getString(164));
        relayed(screen, "Tester: hy");

        keys(screen, BACK); // close: back to the table
        assertEquals(43, screen.getCurrentIndex());

        // a private line to Bob (seat 5): the table menu, still open, down to its private chat; the partners Ann then
        // Bob; "hi" needs the 2 s pause between its letters of one key
        keys(screen, 56, FIRE);
        assertEquals(50, screen.getCurrentIndex());
        keys(screen, 56, FIRE);
        assertEquals(49, screen.getCurrentIndex());
        keys(screen, 52, 52);
        // This waits just past the 2 s multi-tap pause. Without it, the next three presses of 4
        // would keep cycling the h instead of starting the i.
        Thread.sleep(2100);
        keys(screen, 52, 52, 52, OK);
        relayed(screen, "Tester > Bob: hi");
        // The private line's partner sits at seat 5, and user id 5 is expected there.
        assertEquals(5, Player2.getAt(5).getUserId());
        keys(screen, BACK);
        assertEquals(43, screen.getCurrentIndex());

        // the table menu closed, down to fold: a line sent while the bots play on comes back before the results
        keys(screen, OK, 56, FIRE);
        // This line is sent through the messenger directly, not typed, while the bots play the
        // hand out.
        GameEngine.getInstance().getMessenger().sendTableMessage("bye");
        relayed(screen, "Tester: bye");
    }
}
