package test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.GameScreen;

import org.junit.After;
import org.junit.Test;

public class StartTest {

    @After
    public void tearDown() throws Exception {
        Host.stop();
    }

    @Test
    public void startsAndPaintsFramesAtTheDeviceSize() throws Exception {
        GameScreen screen = Host.start();
        int frames = screen.getFrameCount();
        Host.frames(screen, 10);
        assertTrue(screen.isRunning());
        assertTrue(screen.getFrameCount() >= frames + 10);
        assertTrue(screen.getScreenWidth() > 0 && screen.getScreenHeight() > 0);
        assertEquals(1, screen.getFocusIndex()); // first start: the language menu over the main menu
    }
}
