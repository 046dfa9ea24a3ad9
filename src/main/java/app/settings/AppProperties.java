/*
 * Looks up an application property through the current screen instance, returning null when there
 * is no screen.
 */
package app.settings;

import app.GameScreen;
import ui.screen.BaseScreen;

public final class AppProperties {

    /**
     * Returns the requested property or null.
     */
    public static String getProperty(String arg) {
        BaseScreen screen = GameScreen.getInstance();
        return screen != null ? screen.getAppProperty2(arg) : null;
    }
}
