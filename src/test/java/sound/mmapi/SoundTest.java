package sound.mmapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.GameScreen;

import java.lang.reflect.Field;

import javax.microedition.media.Player;

import org.junit.After;
import org.junit.Test;

import test.Host;

public class SoundTest {

    @After
    public void tearDown() throws Exception {
        Host.stop();
    }

    static Object field(Class c, Object o, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** The MMAPI player of a voice of table 209, as the host made it. */
    static Player player(GameScreen screen, int voice) throws Exception {
        // The sound field is declared on core.GameScreen, and getDeclaredField finds a field only
        // on its declaring class.
        Voice[] voices = (Voice[]) field(Sound.class, field(core.GameScreen.class, screen, "sound"), "voices");
        return (Player) field(Voice.class, voices[voice], "player");
    }

    @Test
    public void menuMusicStartsUnlessMutedAndTheStopKeyStopsIt() throws Exception {
        GameScreen screen = Host.start();
        Player music = player(screen, 0);
        // REALIZED means the player was created but has not been started.
        assertEquals(Player.REALIZED, music.getState());

        screen.applyAction(14);              // sound off (the settings item), then a menu opens
        // Sound is off, so opening this menu must leave the music unstarted.
        screen.applyAction(2 << 10 | 17);
        Host.frames(screen, 2);
        assertEquals(Player.REALIZED, music.getState());

        screen.applyAction(1 << 10 | 14);    // sound on
        screen.applyAction(18);              // back: a menu change plays the music
        Host.frames(screen, 2);
        assertEquals(Player.STARTED, music.getState());

        Host.key(screen, 59);                // the stop-sound key: the music fades out, then stops
        Host.frames(screen, 10);
        // Stopping an MMAPI player returns it to PREFETCHED, not REALIZED.
        assertEquals(Player.PREFETCHED, music.getState());

        Host.stop();                         // dispose releases the players
        assertEquals(Player.CLOSED, music.getState());
    }

    @Test
    public void aSoundTheHostHasNoPlayerForStaysSilent() throws Exception {
        // mimeTypes is static, hence the null object. The array is changed in place, and the
        // finally block restores it for later tests in this JVM.
        String[] mimes = (String[]) field(Sound.class, null, "mimeTypes");
        String midi = mimes[0];
        mimes[0] = "audio/x-mid"; // MicroEmulator makes no player of this type, as a phone without it
        try {
            GameScreen screen = Host.start();
            assertTrue(screen.isRunning());
            // No player was made for this voice, so playing it must neither throw nor stop the
            // loop.
            assertNull(player(screen, 0));
            screen.applyAction(18);          // a menu change plays the music: nothing to play
            Host.frames(screen, 2);
            assertTrue(screen.isRunning());
        } finally {
            mimes[0] = midi;
        }
    }
}
