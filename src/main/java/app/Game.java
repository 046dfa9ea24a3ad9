/*
 * Supplies the application's starting screen, a new PokerScreen, as its game loop.
 */
package app;

import app.poker.PokerScreen;
import core.GameLoop;

public final class Game {

    public static GameLoop createDefaultScreen() {
        return new PokerScreen();
    }
}
