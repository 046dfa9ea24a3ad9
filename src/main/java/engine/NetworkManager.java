package engine;

/**
 * The table as the server tells it: phase, seats, cards, bets and pots.
 */
public final class NetworkManager {
    private int phase;
    private int activeSeat = -1;
    private int dealerSeat;
    private final byte[] communityCards = new byte[5];
    private long[] pots;
    private int[] actions;
    private long callAmount, minBet, maxBet;
    private int stakeLevel;
    private int progress;
    private boolean seatSelection;
    private byte seatCursor;
    private boolean actionPending;

    public final void reset() {
        phase = 0;
        activeSeat = -1;
    }

    public final boolean takeSeat(GameEngine engine) {
        return false;
    }

    public final int getActiveSeat() { return activeSeat; }
    public final int[] getAvailableActions() { return actions; }
    public final long getCallAmount() { return callAmount; }
    public final byte[] getCommunityCards() { return communityCards; }
    public final int getDealerSeat() { return dealerSeat; }
    public final long getMaxBet() { return maxBet; }
    public final long getMinBet() { return minBet; }
    public final int getPhase() { return phase; }
    public final long[] getPots() { return pots; }
    public final int getProgress() { return progress; }
    public final int getStakeLevel() { return stakeLevel; }
    public final int getTurnTimeLeft() { return 0; }
    public final boolean hasAction(int action) { return false; }
    public final boolean isActionPending() { return actionPending; }
    public final boolean isSeatFree(int seat) { return false; }
    public final boolean isSeatSelection() { return seatSelection; }
    public final void moveSeatCursor(int direction) { }
    public final void selectSeat(int seat) { }
    public final void setSeatCursor(byte seat) { seatCursor = seat; }
    public final int[] splitChips(int count, long amount) { return new int[5]; }
    public final int getUserId(int target) { return target; }
}
