package engine;

import static org.junit.Assert.*;

import app.GameScreen;
import app.value.Player2;

import org.junit.AfterClass;
import org.junit.Test;

import test.Host;

/** Hands at the table of stubs/GameServer.java, from state 16 (past the demo gate), by keys and touch. */
public class TableTest {
    /**
     * Keypad digits as character codes: 2 up, 8 down, 4 left, 6 right, 5 fire.
     */
    static final int UP = 50, DOWN = 56, LEFT = 52, RIGHT = 54, FIRE = 53;

    interface Check {
        boolean ok() throws Exception;
    }

    static void await(GameScreen screen, Check check) throws Exception {
        for (int i = 0; i < 300 && !check.ok(); i++) {
            Host.frames(screen, 1);
        }
        // The check runs once more after the last frame, so a timeout fails here rather than
        // passing silently.
        assertTrue(check.ok());
    }

    /** Waits for the local player's turn with the action offered. */
    static void turn(GameScreen screen, int action) throws Exception {
        NetworkManager t = screen.getNetwork();
        await(screen, () -> t.getActiveSeat() == Player2.getLocal().getSeat() && !t.isActionPending() && t.hasAction(action));
        // Three more frames pass before the caller's keys are sent.
        Host.frames(screen, 3);
    }

    static void tap(GameScreen screen, int x, int y) throws Exception {
        // Press and release each get 2 frames, as a touch held across frames would.
        screen.pointerPressed(x, y);
        Host.frames(screen, 2);
        screen.pointerReleased(x, y);
        Host.frames(screen, 2);
    }

    /** Waits for the showdown: the rows' chips hold all 3000 and the row after them is empty, the highlighted row won most; fire closes the results. */
    static void showdown(GameScreen screen, int rows, long pot) throws Exception {
        await(screen, () -> screen.isRosterActive());
        assertEquals(rows, field(screen, "rowCount"));
        long[] chips = (long[]) field(screen, "rowChips");
        // rowChips holds at least rows + 1 entries. The entry just past this hand's rows must be
        // 0.
        assertEquals(0, chips[rows]); // no earlier results' row drawn after this hand's
        int[] seats = (int[]) field(screen, "scriptQueue");
        long total = 0, won = 0, best = 0;
        // Eight seats. An empty seat adds nothing.
        for (int i = 0; i < 8; i++) {
            total += Player2.getAt(i) == null ? 0 : Player2.getAt(i).getChips();
        }
        long[] gain = new long[rows];
        for (int i = 0; i < rows; i++) {
            // The gain is a row's shown chips less the player's current chips. For example, three
            // players at 900 after a 300 pot, with the winner's row at 1200: gains 300, 0 and 0,
            // and 2700 + 300 = 3000.
            gain[i] = chips[i] - Player2.getAt(seats[i]).getChips();
            total += gain[i];
            won += gain[i];
            // best ends as the gain of the last highlighted row. No row may gain more than it.
            best = screen.isRowHighlighted(i) ? gain[i] : best;
        }
        for (int i = 0; i < rows; i++) {
            assertTrue(gain[i] <= best);
        }
        assertEquals(3000, total);
        assertTrue(best > 0);
        // A negative pot skips the pot check, as the folded hand passes -1.
        assertTrue(pot < 0 || pot == won);
        Host.frames(screen, 10);
        Host.key(screen, FIRE);
        assertFalse(screen.isRosterActive());
    }

    static Object field(GameScreen screen, String name) throws Exception {
        return field(GameScreen.class, screen, name);
    }

    static Object field(Class<?> type, GameScreen screen, String name) throws Exception {
        java.lang.reflect.Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(screen);
    }

    /** PokerScreen's message is "Waiting for players" (206), shown or sliding in. */
    static boolean waiting(GameScreen screen) throws Exception {
        // Both fields are declared on the runtime class of the screen, so they are looked up there
        // rather than on GameScreen.
        Class<?> poker = screen.getClass();
        return (Integer) field(poker, screen, "messageType") == 206 && (Integer) field(poker, screen, "messageTarget") > 0;
    }

    @AfterClass
    public static void stopServer() throws Exception {
        OnlineTest.stopServer();
    }

    /** A chip pile of the pot: its base, body and cap each drawn in a clip of its own. */
    @Test
    public void drawsAChipPileWhole() throws Exception {
        GameScreen screen = Host.start();
        javax.microedition.lcdui.Image image = javax.microedition.lcdui.Image.createImage(40, 40);
        core.graphics.MIDP20Graphics g = new core.graphics.MIDP20Graphics();
        g.setGraphics(image.getGraphics());
        java.lang.reflect.Method draw = screen.getClass().getDeclaredMethod("drawChipStack",
                core.graphics.GraphicsContext.class, int.class, int.class, byte[].class);
        draw.setAccessible(true);
        draw.invoke(screen, g, 10, 30, new byte[] { 0, 0, 0, 0, 100 });
        int[] pixel = new int[1];
        image.getRGB(pixel, 0, 1, 15, 23, 1, 1); // the body's clip (rows 20-25) shows the chip's lower edge
        // A mutable image starts white, so any other colour means something was drawn. The mask
        // drops the alpha byte.
        assertTrue((pixel[0] & 0xFFFFFF) != 0xFFFFFF);
        image.getRGB(pixel, 0, 1, 15, 17, 1, 1); // the cap's clip (rows 17-19) its upper edge
        assertTrue((pixel[0] & 0xFFFFFF) != 0xFFFFFF);
    }

    @Test
    public void playsHandsAgainstTheBots() throws Exception {
        GameScreen screen = OnlineTest.lobby();
        // the lobby lists the tables; focus alone joins none, fire on the first row does and its answer opens 43
        Host.key(screen, DOWN);
        Host.key(screen, UP);
        Host.frames(screen, 10);
        assertEquals(45, screen.getFocusIndex());
        assertEquals(13, GameEngine.getInstance().getState());
        Host.key(screen, FIRE);
        await(screen, () -> screen.getFocusIndex() == 43);
        assertEquals(14, screen.getState());
        NetworkManager t = screen.getNetwork();
        await(screen, () -> t.isSeatSelection() && !GameEngine.getInstance().isBusy());
        assertTrue(screen.isSpectator());
        assertEquals("Ann", Player2.getAt(2).getName());

        // the seat cursor goes right to the free seat 1; fire takes it
        Host.key(screen, RIGHT);
        Host.key(screen, FIRE);
        await(screen, () -> !screen.isSpectator());
        assertEquals(1, Player2.getLocal().getSeat());

        // dealt: the local cards face up, the others face down; Bob deals, we post the small blind, Bob calls
        turn(screen, 20);
        assertTrue(Player2.getLocal().getCards()[0] > 0 && Player2.getLocal().getCards()[1] > 0);
        assertEquals(-2, Player2.getAt(2).getCards()[0]);
        assertEquals(5, t.getDealerSeat());
        assertEquals(5, t.getPots()[0]);
        assertFalse(waiting(screen)); // gone while the hand is played
        Host.key(screen, FIRE); // the panel's first choice: call
        // flop: check
        turn(screen, 19);
        assertEquals(6, t.getPots()[0]);
        assertTrue(t.getCommunityCards()[2] > 0 && t.getCommunityCards()[3] == 0);
        Host.key(screen, FIRE);
        // turn: up to raise, right to the minimum, right to the wheel, up a step
        turn(screen, 19);
        assertTrue(t.getCommunityCards()[3] > 0);
        long min = t.getMinBet();
        Host.key(screen, UP);
        Host.key(screen, RIGHT);
        Host.key(screen, RIGHT);
        Host.key(screen, UP);
        Host.key(screen, FIRE);
        await(screen, () -> Player2.getLocal().getLastAction() == 5);
        long raised = Player2.getLocal().getActionAmount();
        assertTrue(raised > min);
        // river: check; the bots called the raise
        turn(screen, 19);
        // Each of the three players put in the raise on top of the 6 already in the pot. For
        // example, a raise of 10 makes a pot of 36.
        assertEquals(6 + 3 * raised, t.getPots()[0]);
        assertTrue(t.getCommunityCards()[4] > 0);
        Host.key(screen, FIRE);
        showdown(screen, 3, 6 + 3 * raised);
        // Phase 0 with the waiting message up marks the gap between hands.
        await(screen, () -> t.getPhase() == 0 && waiting(screen)); // back between hands

        // the next hand: fold by touch (the fold row, then the action button)
        turn(screen, 31);
        assertFalse(waiting(screen));
        Host.frames(screen, 25); // the panel slides in
        // Taps are placed from the bottom and right edges, because the device is resizable and its
        // size is read at run time.
        int h = screen.getScreenHeight(), w = screen.getScreenWidth();
        tap(screen, 10, h - 6);
        tap(screen, w - 10, h - 25);
        // Either condition is accepted: out of the hand, or last action 8.
        await(screen, () -> !Player2.getLocal().isInHand() || Player2.getLocal().getLastAction() == 8);
        showdown(screen, 2, -1);

        // leaving: the table menu (right soft key), its fourth entry opens the confirmation, whose first row leaves
        Host.key(screen, -7);
        Host.key(screen, UP);
        Host.key(screen, UP);
        Host.key(screen, UP);
        Host.key(screen, FIRE);
        assertEquals(51, screen.getFocusIndex());
        Host.key(screen, FIRE);
        await(screen, () -> screen.getFocusIndex() == 45);
        assertEquals(13, GameEngine.getInstance().getState());
    }
}
