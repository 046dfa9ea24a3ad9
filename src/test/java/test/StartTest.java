package test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.GameScreen;

import org.junit.After;
import org.junit.Test;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;

public class StartTest {

    @After
    public void tearDown() throws Exception {
        // Stopping the host after every test, failed or not, lets the next test start a fresh
        // MIDlet.
        Host.stop();
    }

    @Test
    public void startsPaintsFramesAtTheDeviceSizeAndStopsThroughDestroyApp() throws Exception {
        GameScreen screen = Host.start();
        J2SEDeviceDisplay display = (J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay();
        int frames = screen.getFrameCount();
        Host.frames(screen, 10);
        // The check is at least ten, not exactly ten, so frames painted beyond those waited for
        // still pass.
        assertTrue(screen.getFrameCount() >= frames + 10);
        assertEquals(display.getFullWidth(), screen.getScreenWidth());
        assertEquals(display.getFullHeight(), screen.getScreenHeight());
        // the host's display holds what the loop painted: the menu's background colour
        int[] pixels = display.getDisplayImage().getData();
        int background = 0;
        for (int i = 0; i < pixels.length; i++) {
            // Only the low 24 bits are compared, so the top (alpha) byte of a pixel never affects
            // the count.
            if ((pixels[i] & 0xFFFFFF) == 0x0B4A2A) {
                background++;
            }
        }
        assertTrue(background > pixels.length / 4);

        // a key through table 198 reaches the screen: down moves the focus of the first menu
        Object focused = screen.getFocusedWidget();
        Host.key(screen, -2);
        // This compares references: down must hand focus to another widget object.
        assertTrue(focused != screen.getFocusedWidget());
        screen.applyAction(5); // a cheat's action where the data holds no cheat table: nothing to run

        // the host ends the MIDlet through destroyApp: the loop stops and disposes itself
        org.microemu.MIDletBridge.getMIDletContext().getMIDletAccess().destroyApp(true);
        assertTrue(screen.isFinished());
        assertFalse(screen.isRunning());
    }
}
