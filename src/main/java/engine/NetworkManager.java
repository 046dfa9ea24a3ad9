/*
 * Holds the table state that onEvent takes from server frames and that the getters hand to drawing
 * code. Frame 4 sets phase, seats, community cards and pots. Frame 5 gives the player's turn: its
 * allowed actions, bet bounds and timer. Frames 6 and 18 pass a seat's action or dealt cards to
 * Player2, and frame 25 updates a player. onEvent also keeps the engine, which selectSeat later
 * uses; before the first event that engine is null, so takeSeat refuses.
 */
package engine;

import app.value.CoinValues;
import app.value.Player2;
import app.value.TypedValue;

/**
 * The table as the server tells it (frames 4, 5, 6, 18 and 25 of GameEngine): phase, seats, cards, bets and pots.
 */
public final class NetworkManager {
    private int phase;
    private int activeSeat = -1;
    private int dealerSeat;
    private byte[] communityCards = new byte[5];
    private long[] pots = new long[1];
    /**
     * Slot 0 holds the count and the action codes follow it, so {0} after reset means no action is
     * offered.
     */
    private int[] actions = new int[1];
    private long callAmount, minBet, maxBet;
    private int stakeLevel;
    private int progress;
    private boolean seatSelection;
    /**
     * Bit n set means seat n is free; only the low eight bits are kept, which covers seats 0 to 7.
     */
    private int freeSeats;
    private byte seatCursor;
    /**
     * Set when the player's action goes out and cleared by the next frame 4 or 5, so the UI can
     * hold further input until the server answers.
     */
    private boolean actionPending;
    /**
     * Absolute time in milliseconds, which getTurnTimeLeft compares with the clock.
     */
    private long turnEnd;
    private GameEngine engine;

    public final void reset() {
        phase = 0;
        activeSeat = -1;
        actions = new int[1];
        Player2.clear();
    }

    final void setProgress(int progress) {
        this.progress = progress;
    }

    final void onActionSent() {
        actionPending = true;
    }

    /** Takes in a table frame of the server. */
    final void onEvent(TypedValue v, GameEngine engine) {
        this.engine = engine;
        byte[] b = v.getBytes();
        long[] l = v.getLongs();
        switch (v.getType()) {
        case 25:
            Player2.update(v.getInts(), b[0], v.getStrings()[0], l[0]);
            break;
        case 4:
            // Byte layout of frame 4: phase, dealer, active seat, stake level, seat-choice flag,
            // free-seat mask, then the five community cards from index 6.
            phase = b[0];
            dealerSeat = b[1];
            activeSeat = b[2];
            stakeLevel = b[3];
            seatSelection = b[4] != 0;
            freeSeats = b[5] & 0xff;
            System.arraycopy(b, 6, communityCards, 0, 5);
            // The longs array itself becomes the pots, one long per pot.
            pots = l;
            actionPending = false;
            break;
        case 5:
            // The codes are copied after a count; bytes {2, 5} become {2, 2, 5}.
            actions = new int[b.length + 1];
            actions[0] = b.length;
            for (int i = 0; i < b.length; i++) {
                actions[i + 1] = b[i];
            }
            callAmount = l[0];
            minBet = l[1];
            maxBet = l[2];
            // The fourth long is the turn length in seconds, so 15 gives a turn end 15000 ms from
            // now.
            turnEnd = System.currentTimeMillis() + l[3] * 1000;
            actionPending = false;
            break;
        case 6:
            Player2.getAt(b[0]).act(b[1], l[0]);
            break;
        case 18:
            Player2.getAt(b[0]).deal(b[1], b[2]);
            break;
        }
    }

    /** Sends the seat the cursor is on when seats are offered. */
    public final boolean takeSeat(GameEngine engine) {
        // Returns true only when the request was sent, which happens when an engine is given,
        // seats are on offer and the cursor seat is free.
        if (engine == null || !seatSelection || !isSeatFree(seatCursor)) {
            return false;
        }
        engine.request(TypedValue.ofTakeSeat(seatCursor));
        return true;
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

    /** Seconds left of the turn timer. */
    public final int getTurnTimeLeft() {
        // Integer division truncates, so 14.9 s left shows 14, and a passed end shows 0.
        return (int) Math.max(0, (turnEnd - System.currentTimeMillis()) / 1000);
    }

    public final boolean hasAction(int action) {
        for (int i = 1; i <= actions[0]; i++) {
            if (actions[i] == action) {
                return true;
            }
        }
        return false;
    }

    public final boolean isActionPending() { return actionPending; }
    public final boolean isSeatFree(int seat) { return (freeSeats & 1 << seat) != 0; }
    public final boolean isSeatSelection() { return seatSelection; }

    /** Moves the cursor to the next free seat that way. */
    public final void moveSeatCursor(int direction) {
        for (int i = 1; i < 8; i++) {
            // Adding 8 keeps the modulo non-negative when going left; from cursor 6 going right
            // with seat 7 taken and seat 0 free, the cursor lands on 0. If no other seat is free,
            // the cursor stays where it is.
            int seat = (seatCursor + direction * i + 8) % 8;
            if (isSeatFree(seat)) {
                seatCursor = (byte) seat;
                return;
            }
        }
    }

    /** A touch on a free seat takes it. */
    public final void selectSeat(int seat) {
        seatCursor = (byte) seat;
        takeSeat(engine);
    }

    public final void setSeatCursor(byte seat) { seatCursor = seat; }

    /** The amount as at most count chips of the five values of the stake level, largest first. */
    public final int[] splitChips(int count, long amount) {
        int[] counts = new int[5];
        // Greedy from the largest of five values: each value takes as many chips as fit, capped by
        // the count left. With values 1, 5, 25, 100, 500, count 10 and amount 730, this gives {0,
        // 1, 1, 2, 1}; any remainder below the smallest value is dropped.
        for (int j = 4; j >= 0 && count > 0; j--) {
            // Values past the end of the coin table repeat its last one.
            int value = CoinValues.amounts[Math.min(stakeLevel + j, CoinValues.amounts.length - 1)];
            counts[j] = (int) Math.min(count, amount / value);
            amount -= counts[j] * (long) value;
            count -= counts[j];
        }
        return counts;
    }

    public final int getUserId(int target) {
        return target;
    }
}
