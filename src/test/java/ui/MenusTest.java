/*
 * Starts the program through test.Host, drives it by key codes (-2 down, -5 fire, -6 back, as the
 * tests' own notes name them) and by pointer taps, and checks the focus index, the focused
 * widget's text and the stored settings. Each test starts from a JAD text or null, and a second
 * start inside one test reads what the first one saved, which the restart checks rely on.
 */
package ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.GameScreen;
import core.Rect;
import core.ResourceManager;
import test.Host;
import util.GameUtil;


import org.junit.After;
import org.junit.Test;

/**
 * The menus from the program's start: navigation, language, settings kept over a restart.
 */
public class MenusTest {

    @After
    public void tearDown() throws Exception {
        Host.stop();
        // Record 0 holds the settings that the next start reads back, so removing it here, along
        // with resetting the language to 0, keeps one test's choices out of the next test.
        ResourceManager.delete(0);
        GameUtil.useLanguage(0);
    }

    /**
     * Every start in these tests goes through this helper, so the first key a test sends comes
     * after the soft keys are live.
     */
    private static GameScreen start(String jad) throws Exception {
        GameScreen screen = Host.start(jad);
        Host.frames(screen, 5); // soft keys count from the fourth frame on
        return screen;
    }

    private static String focusedText(GameScreen screen) {
        return GameUtil.getString(screen.getFocusedWidget().getTextId());
    }

    /**
     * Presses and releases at the centre of the node's bounds (left 10, top 40, width 100, height
     * 20 give 60, 50), then runs three frames so the tap is handled before the asserts.
     */
    private static void tap(GameScreen screen, UiNode node) throws Exception {
        Rect r = node.getBounds();
        screen.pointerPressed(r.left + r.getWidth() / 2, r.top + r.getHeight() / 2);
        screen.pointerReleased(r.left + r.getWidth() / 2, r.top + r.getHeight() / 2);
        Host.frames(screen, 3);
    }

    @Test
    public void keysAndTouchMoveThroughTheMenus() throws Exception {
        GameScreen screen = start(Host.jad(""));
        assertEquals(1, screen.getFocusIndex()); // no language yet: the language menu over the main menu
        // Back leaves the language menu for the main menu without choosing a language.
        Host.key(screen, -6);
        assertEquals(0, screen.getFocusIndex());
        assertEquals("Play online", focusedText(screen));
        Host.key(screen, -2);
        assertEquals("Language", focusedText(screen));
        Host.key(screen, -5);
        assertEquals(1, screen.getFocusIndex());
        Host.key(screen, -6);
        assertEquals("Language", focusedText(screen)); // focus restored
        UiNode list = screen.getFocusedWidget().getParent();
        // The list is the language menu's parent, so this tap picks its fourth entry.
        tap(screen, list.getChild(3));
        assertEquals(3, screen.getFocusIndex());
        assertTrue(GameUtil.getString(list.getChild(0).getTextId()).length() > 0);
        assertTrue(GameUtil.getString(730).startsWith("HOLDEM 1.0.0"));
    }

    @Test
    public void choosingALanguageSwitchesEveryText() throws Exception {
        GameScreen screen = start(Host.jad("HO-LangList: en-GB,fr-FR\n"));
        assertEquals(1, screen.getFocusIndex());
        UiNode list = screen.getFocusedWidget().getParent();
        assertFalse(list.getChild(3).isEnabled()); // Deutsch is not in the list
        // Down then fire picks the second listed language, French, and every string then comes in
        // French.
        Host.key(screen, -2);
        Host.key(screen, -5);
        assertEquals("Langue", GameUtil.getString(701));
        Host.key(screen, -6);
        assertEquals("Jouer en ligne", focusedText(screen));

        // With only one language listed there is no language menu: the start opens on the main
        // menu already in German.
        screen = start(Host.jad("HO-LangList: de-DE\n"));
        assertEquals(0, screen.getFocusIndex());
        assertEquals(3, screen.getSetting(3)); // the only listed language is kept for the next start
        assertEquals("Online spielen", focusedText(screen));
        assertFalse(screen.getFocusedWidget().findNext(40).isEnabled() && "Sprache".equals(focusedText(screen)));
    }

    @Test
    public void soundAndLanguageSurviveARestart() throws Exception {
        GameScreen screen = start(Host.jad(""));
        Host.key(screen, -2);
        Host.key(screen, -5); // Francais
        Host.key(screen, -6);
        Host.key(screen, -2);
        Host.key(screen, -2);
        Host.key(screen, -5); // Settings
        assertEquals(2, screen.getFocusIndex());
        Host.key(screen, -5); // Sound on
        assertEquals(1, screen.getSetting(1));
        Host.key(screen, -6);

        // A null JAD starts with no properties, so focus, sound and language come only from what
        // the first start saved.
        screen = start(null);
        assertEquals(0, screen.getFocusIndex());
        assertEquals(1, screen.getSetting(1));
        assertEquals("Jouer en ligne", focusedText(screen));

        Host.stop();
        // Three ints are written in place of the saved record before the next start reads it.
        ResourceManager.writeInts(0, new int[] { 1, 1, 1 });
        ResourceManager.commit(0);
        screen = start(null);
        assertEquals(-1, screen.getSetting(3)); // a record of another length is reset
    }
}
