package app.value;

/**
 * A player at the table, one a seat, as the server's frames 25, 6 and 18 tell it.
 */
public final class Player2 {
    /**
     * Eight seats. getAt answers null outside 0 to 7, while update indexes directly and throws
     * there.
     */
    private static final Player2[] seats = new Player2[8];
    private static Player2 local;

    private String name;
    private byte userId;
    private int seat = -1;
    private long chips;
    private byte[] cards = new byte[2];
    private int cardsToDeal;
    private int lastAction;
    private int previousAction;
    private long actionAmount;
    private int avatarId = -1;
    private boolean inHand;
    private boolean playing;

    /** Empties the seats; the local player watches (seat -1, no chips) until the server seats it. */
    public static void clear() {
        for (int i = 0; i < 8; i++) {
            seats[i] = null;
        }
        local = new Player2();
        // Chips of -1 keep isGameOver false for the watching player.
        local.chips = -1;
    }

    /** ints: seat, user id (-1 leaves the seat), avatar, in hand, 1 for the local player. */
    public static void update(int[] ints, byte action, String name, long chips) {
        int seat = ints[0];
        if (ints[1] < 0) {
            seats[seat] = null;
            return;
        }
        // The seat's object is reused, so its cards, last actions and the local reference survive
        // an update.
        Player2 p = seats[seat] != null ? seats[seat] : new Player2();
        seats[seat] = p;
        p.seat = seat;
        // Stored as a byte: 200 becomes -56.
        p.userId = (byte) ints[1];
        p.avatarId = ints[2];
        p.inHand = ints[3] != 0;
        p.playing = chips > 0;
        p.name = name;
        p.chips = chips;
        p.setAction(action);
        if (ints[4] != 0) {
            local = p;
        }
    }

    private void setAction(int action) {
        // A repeat of the same action keeps the earlier previousAction.
        if (action != lastAction) {
            previousAction = lastAction;
            lastAction = action;
        }
    }

    /** The seat's action badge and the amount it put in. */
    public final void act(int action, long amount) {
        setAction(action);
        actionAmount = amount;
    }

    /** Two cards; the deal animation hands them out one by one. */
    public final void deal(byte c1, byte c2) {
        cards[0] = c1;
        cards[1] = c2;
        // A first card of 0 means none dealt, and cardsToDeal is left as it was.
        if (c1 != 0) {
            cardsToDeal = 2;
        }
    }

    public static Player2 getAt(int seat) { return seat >= 0 && seat < 8 ? seats[seat] : null; }
    public static Player2 getLocal() { return local; }
    public final String getName() { return name; }
    public final byte getUserId() { return userId; }
    public final int getSeat() { return seat; }
    public final long getChips() { return chips; }
    /**
     * The array itself: writes into it change the player's cards.
     */
    public final byte[] getCards() { return cards; }
    public final int getCardsToDeal() { return cardsToDeal; }
    public final void setCardsToDeal(int n) { cardsToDeal = n; }
    public final void setCard(int i, byte card) { cards[i] = card; }
    public final int getLastAction() { return lastAction; }
    public final int getPreviousAction() { return previousAction; }
    public final long getActionAmount() { return actionAmount; }
    public final int getAvatarId() { return avatarId; }
    public final boolean isInHand() { return inHand; }
    public final boolean isPlaying() { return playing; }
}
