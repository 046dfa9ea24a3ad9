package engine;

import static org.junit.Assert.*;

import app.GameScreen;
import app.OptionItem;
import app.value.Player2;
import util.GameUtil;

import org.junit.After;
import org.junit.Test;

import test.Host;

/** A tournament and an avatar against stubs/GameServer.java, from the lobby (past the demo gate), by keys. */
public class TournamentTest {
    static final int DOWN = 56, RIGHT = 54, FIRE = 53, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    /**
     * This runs after every test, since each test logs in anew through OnlineTest.lobby.
     */
    @After
    public void stopServer() throws Exception {
        OnlineTest.stopServer();
    }

    static ui.UiNode root(GameScreen screen) throws Exception {
        // getRootWidget is declared on BaseScreen and not reachable from here, so it is called by
        // reflection on that class.
        java.lang.reflect.Method m = ui.screen.BaseScreen.class.getDeclaredMethod("getRootWidget");
        m.setAccessible(true);
        return (ui.UiNode) m.invoke(screen);
    }

    static GameScreen lobby() throws Exception {
        GameScreen screen = OnlineTest.lobby();
        TableTest.await(screen, () -> screen.getState() == 13 && screen.getFocusIndex() == 45);
        return screen;
    }

    @Test
    public void joinsATournamentAndSeesItsLevel() throws Exception {
        GameScreen screen = lobby();
        // back to the lobby (36), down to its Cups: the tournaments' carousel (56), right to the second, fire joins it
        ChatTest.keys(screen, LEFT_SOFT, DOWN, DOWN, DOWN, FIRE);
        assertEquals(56, screen.getFocusIndex());
        ChatTest.keys(screen, RIGHT, RIGHT);
        // There are two tournaments, so two steps right wrap the carousel back to 0.
        assertEquals(0, screen.getCarouselIndex()); // two tournaments: round again
        ChatTest.keys(screen, RIGHT, FIRE);
        GameEngine c = GameEngine.getInstance();
        TableTest.await(screen, () -> screen.getFocusIndex() == 43 && c.getTournament().getLevel() == 1);
        // A tournament table locks navigation while the tournament is active.
        assertTrue(c.isTournament() && c.getTournament().isActive() && GameScreen.isNavigationLocked());
        assertEquals(1, Player2.getLocal().getSeat());
        // the table menu's first entry, the table's settings (20), then its Level: the carousel, locked
        Host.key(screen, RIGHT_SOFT);
        Host.key(screen, FIRE);
        assertEquals(20, screen.getFocusIndex());
        Host.key(screen, DOWN);
        Host.key(screen, FIRE);
        assertEquals(56, screen.getFocusIndex());
        assertEquals("Night Cup", ((OptionItem) root(screen).findByType(9).getChild(screen.getCarouselIndex())).getValue());
        Host.frames(screen, 3);
        Host.key(screen, LEFT_SOFT);
        Host.frames(screen, 3);
        Host.key(screen, LEFT_SOFT);
        assertEquals(43, screen.getFocusIndex());
    }

    @Test
    public void runsOutOfChipsAndLeavesTheTournament() throws Exception {
        GameScreen screen = lobby();
        // Shifts bind tighter than the bar: action 17 with 46 from bit 10 up, 17 + 47104 = 47121.
        screen.applyAction(0x11 | 46 << 10);
        Host.key(screen, FIRE); // the first tournament
        GameEngine c = GameEngine.getInstance();
        NetworkManager t = screen.getNetwork();
        TableTest.await(screen, () -> screen.getFocusIndex() == 43 && c.getTournament().getLevel() == 1);
        // fold every turn (down to fold, fire); fire closes the results; after a hand the level rises and its
        // message (58) names it until back; the stand-in's deal puts the player all-in on the blind and out
        String seen = null;
        // Up to 1500 frames for the player to be knocked out.
        for (int i = 0; i < 1500 && !screen.isGameOver(); i++) {
            Host.frames(screen, 1);
            if (screen.getFocusIndex() == 58) {
                // Only the first level message is kept. Later ones are closed without being read.
                seen = seen == null ? GameUtil.getString(8) : seen;
                Host.key(screen, LEFT_SOFT);
            } else if (t.getActiveSeat() == Player2.getLocal().getSeat() && !t.isActionPending() && t.hasAction(31)) {
                Host.key(screen, DOWN);
                Host.key(screen, FIRE);
            } else if (screen.isRosterActive()) {
                Host.frames(screen, 10);
                Host.key(screen, FIRE);
            }
        }
        assertEquals("Blinds up: Level 2", seen);
        assertTrue(screen.isGameOver() && c.hasEnded() && Player2.getLocal().getLastAction() == 8);
        // rowCount is read through TableTest.field on GameScreen.
        assertTrue((Integer) TableTest.field(screen, "rowCount") > 0); // the board shows the last hand's rows
        // the leave button's left soft key leaves the tournament: the lobby
        Host.frames(screen, 10);
        Host.key(screen, LEFT_SOFT);
        TableTest.await(screen, () -> screen.getFocusIndex() == 45 && c.getState() == 13);
        assertFalse(c.isTournament());
        Host.frames(screen, 2);
        // Two frames pass before the check, so the screen has left its game-over state.
        assertFalse(screen.isGameOver()); // the lobby is no table: its keys work again
    }

    @Test
    public void choosesAnAvatarTheSeatShows() throws Exception {
        GameScreen screen = lobby();
        Host.key(screen, DOWN); // to the second table
        Host.key(screen, FIRE);
        NetworkManager t = screen.getNetwork();
        TableTest.await(screen, () -> screen.getFocusIndex() == 43 && t.isSeatSelection() && !GameEngine.getInstance().isBusy());
        Host.key(screen, RIGHT);
        Host.key(screen, FIRE);
        TableTest.await(screen, () -> !screen.isSpectator());
        assertEquals(1, Player2.getLocal().getAvatarId());
        TableTest.turn(screen, 20);
        // the table menu's first entry, the table's settings (20), then Avatar: the focus on the current one
        Host.key(screen, RIGHT_SOFT);
        Host.key(screen, FIRE);
        Host.key(screen, FIRE);
        assertEquals(44, screen.getFocusIndex());
        assertEquals(1, screen.getSelectedWidget().findById(47).getIntValue());
        Host.key(screen, DOWN);
        Host.key(screen, FIRE);
        assertEquals(20, screen.getFocusIndex());
        // The avatar change reaches the player only after the server answers, so this waits for
        // it.
        TableTest.await(screen, () -> Player2.getLocal().getAvatarId() == 2065);
    }
}
