package engine;

/**
 * The tournament the player is in, as the server's frame 23 tells it: its level (1.., a row of table 182 less
 * one) and whether it still runs for the player.
 */
public final class Tournament {
    private int level;
    private boolean active;
    private boolean ended;

    final void set(long[] l) {
        level = (int) l[0];
        active = l[1] != 0;
        // Always the opposite of active after set; both stay false until the first frame 23.
        ended = !active;
    }

    public final int getLevel() {
        return level;
    }

    public final boolean isActive() {
        return active;
    }

    public final boolean hasEnded() {
        return ended;
    }
}
