package engine;

/**
 * The tournament the player is in.
 */
public final class Tournament {
    private int level;
    private boolean active;

    public final int getLevel() {
        return level;
    }

    public final boolean isActive() {
        return active;
    }
}
