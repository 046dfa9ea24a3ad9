package app.value;

/**
 * A player at the table, one a seat.
 */
public final class Player2 {
    private static final Player2[] seats = new Player2[8];
    private static Player2 local;

    private String name;
    private byte userId;
    private int seat = -1;
    private long chips;
    private byte[] cards;
    private int cardsToDeal;
    private int lastAction;
    private int previousAction;
    private long actionAmount;
    private int avatarId = -1;
    private boolean inHand;
    private boolean playing;

    public static Player2 getAt(int seat) { return seat >= 0 && seat < 8 ? seats[seat] : null; }
    public static Player2 getLocal() { return local; }
    public final String getName() { return name; }
    public final byte getUserId() { return userId; }
    public final int getSeat() { return seat; }
    public final long getChips() { return chips; }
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
