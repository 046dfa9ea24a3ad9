package engine;

import app.GameScreen;
import model.TournamentData;

/**
 * The connection to the game's server (frame layout: see the issue that fills it).
 */
public final class GameEngine {
    private static GameEngine instance;
    private final Messenger messenger = new Messenger(this);
    private final NetworkManager table;

    private GameEngine(NetworkManager table) {
        this.table = table;
        instance = this;
    }

    public static GameEngine getInstance() {
        return instance;
    }

    /**
     * Opens the connection to the address (host:port) for the table state.
     */
    public static GameEngine connect(String address, NetworkManager table) {
        return new GameEngine(table);
    }

    /** Hands the frames received since the last call to the screen. */
    public final void poll(GameScreen screen) {
    }

    public final void close() {
        instance = null;
    }

    public final boolean isBusy() {
        return false;
    }

    public final Messenger getMessenger() {
        return messenger;
    }

    /** 9 while the lobby lists are shown. */
    public final int getState() {
        return 0;
    }

    public final boolean isTournament() {
        return false;
    }

    public final Tournament getTournament() {
        return null;
    }

    public final TournamentData getTournamentData() {
        return null;
    }

    public final boolean hasEnded() {
        return false;
    }

    public final boolean isLeaving() {
        return false;
    }

    public final void leaveTournament() {
    }

    public final void sendAction(int action, long amount) {
    }
}
