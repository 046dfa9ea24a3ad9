package engine;

import app.GameScreen;
import app.value.TypedValue;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

import model.TournamentData;

/**
 * The connection to the game's server: one socket ("socket://" + the JAD's Server-Address) opened and read on a
 * thread of its own; received frames wait until poll hands them to GameScreen.onEvent on the loop thread.
 * <pre>
 * A frame is one TypedValue: its type byte, then its byte, int, long and string arrays, each an int length
 * (0 for none) and its items (writeByte, writeInt, writeLong, writeUTF of DataOutputStream).
 * Server to client:
 *   19 form      longs [text id of the title, 0: strings[0] is the title], strings [title, default of field 0]
 *   34 lobby     bytes [kind a row: 0 table, 1 tournament], longs [players a row], strings [names]
 *   25 seat      ints [seat, user id (-1 leaves the seat), avatar, in hand, local seat], byte last action
 *                (2 to act, 3 check, 4 call, 5 raise, 6 all-in, 8 folded or out, 10 won: PokerScreen's badges),
 *                string name, long chips
 *    4 table     bytes [phase, dealer, active seat, stake level, seat choice, free seat mask, board cards 0..4],
 *                longs [pots]
 *    5 your turn bytes [the actions offered], longs [call, minimum bet, maximum bet, turn seconds]
 *    6 act       bytes [seat, animation: 1 bet/call, 2 raise, 3 fold, 4 check, 5 all-in, 8 deal], longs [amount]
 *   18 cards     bytes [seat, card, card] (card byte: 1 + 13 * suit + rank index, -2 face down)
 *    7 showdown  byte winner seat, ints [seat, winning card mask (bit 0..6)] a row, longs [chips won a row]
 *   29 chat      strings [text]
 *   23 tournament longs [level (1..), 1 while it runs for the player, 0 once it ended for the player]
 * Client to server:
 *   29 form answer strings [name];  2 join bytes [lobby row];  9 take seat bytes [seat]
 *    7 action byte 19 check, 20 call, 21 raise, 22 all-in, 31 fold, longs [amount];  1 chat bytes [target],
 *      strings [text];  26 leave the table (or the tournament);  3 join a tournament bytes [row of its list];
 *    8 avatar longs [image id] (the server answers with the seat's frame 25)
 * </pre>
 */
public final class GameEngine implements Runnable {
    private static GameEngine instance;
    private final Messenger messenger = new Messenger(this);
    private final NetworkManager table;
    private final String address;
    /**
     * The reader thread fills this and poll drains it on the loop thread. Each Vector method
     * synchronizes on its own.
     */
    private final Vector received = new Vector();
    private final TournamentData[] lists = { new TournamentData(), new TournamentData() };
    private Tournament tournament = new Tournament();
    private boolean inTournament;
    private DataOutputStream out;
    private StreamConnection socket;
    /**
     * Stays busy from creation until the first frame is polled.
     */
    private boolean busy = true;
    private boolean closed;
    private int state;

    private GameEngine(String address, NetworkManager table) {
        this.address = address;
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
        GameEngine engine = new GameEngine(address, table);
        // The socket opens on a thread of its own, so a blocking Connector.open never stalls the
        // caller.
        new Thread(engine).start();
        return engine;
    }

    public final void run() {
        try {
            // Progress is 30 before opening and 60 once the streams are open; poll sets it to 100.
            table.setProgress(30);
            socket = (StreamConnection) Connector.open("socket://" + address);
            DataInputStream in = socket.openDataInputStream();
            out = socket.openDataOutputStream();
            table.setProgress(60);
            while (!closed) {
                byte type = in.readByte();
                // Every array is allocated at the length sent, so a length of 0 gives an empty
                // array.
                byte[] b = new byte[in.readInt()];
                in.readFully(b);
                int[] n = new int[in.readInt()];
                for (int i = 0; i < n.length; i++) {
                    n[i] = in.readInt();
                }
                long[] l = new long[in.readInt()];
                for (int i = 0; i < l.length; i++) {
                    l[i] = in.readLong();
                }
                String[] s = new String[in.readInt()];
                for (int i = 0; i < s.length; i++) {
                    s[i] = in.readUTF();
                }
                // Frames queue in arrival order, and poll always takes from index 0.
                received.addElement(decode(type, b, n, l, s));
            }
        } catch (Exception e) {
            // A failure after close() is expected and dropped. Any other failure queues an empty
            // frame, which poll hands on like any frame.
            if (!closed) {
                received.addElement(TypedValue.ofEmpty());
            }
        }
    }

    private static TypedValue decode(byte type, byte[] b, int[] n, long[] l, String[] s) {
        switch (type) {
        case 19:
            return TypedValue.ofBytesLongsStrings(b, l, s);
        case 34:
            return TypedValue.ofLobby(b, l, s);
        case 25:
            // Frame 25 needs at least one byte, one string and one long. Shorter arrays throw
            // inside run's try and end the connection, as frames 7 and 29 do.
            return TypedValue.ofIntsByteString(n, b[0], s[0], l[0]);
        case 4:
            return TypedValue.ofBytesLongs(b, l);
        case 5:
            return TypedValue.ofTurn(b, l);
        case 6:
            return TypedValue.ofAct(b, l);
        case 18:
            return TypedValue.ofCards(b, l);
        case 7:
            return TypedValue.ofByteIntsLongs(b[0], n, l);
        case 29:
            return TypedValue.ofString(s[0]);
        case 23:
            return TypedValue.ofTournament(l);
        }
        return TypedValue.ofEmpty();
    }

    /** Sends one frame; a failed write ends the connection. */
    final synchronized void send(TypedValue v) {
        try {
            out.writeByte(v.getType());
            byte[] b = v.getBytes();
            // A null array is written as length 0, the same as an empty one.
            out.writeInt(b == null ? 0 : b.length);
            if (b != null) {
                out.write(b);
            }
            int[] n = v.getInts();
            out.writeInt(n == null ? 0 : n.length);
            for (int i = 0; n != null && i < n.length; i++) {
                out.writeInt(n[i]);
            }
            long[] l = v.getLongs();
            out.writeInt(l == null ? 0 : l.length);
            for (int i = 0; l != null && i < l.length; i++) {
                out.writeLong(l[i]);
            }
            String[] s = v.getStrings();
            out.writeInt(s == null ? 0 : s.length);
            for (int i = 0; s != null && i < s.length; i++) {
                out.writeUTF(s[i]);
            }
            out.flush();
        } catch (Exception e) {
            // A failed write queues an empty frame, the same as a failed read.
            received.addElement(TypedValue.ofEmpty());
        }
    }

    /** Sends a request and stays busy until the server answers. */
    final void request(TypedValue v) {
        busy = true;
        table.setProgress(50);
        send(v);
    }

    /** Hands the frames received since the last call to the screen, held while the deal or the board slides in
     *  and while the results are shown; after leaving the table its frames are dropped until the lobby. */
    public final void poll(GameScreen screen) {
        // While leaving (15), frames pass at once. Otherwise they wait until the deal has settled
        // and the roster is inactive. After close, nothing more is handed on.
        while (!closed && received.size() > 0 && (state == 15 || screen.isDealSettled() && !screen.isRosterActive())) {
            TypedValue v = (TypedValue) received.elementAt(0);
            received.removeElementAt(0);
            // Any frame, whatever its type, clears busy.
            busy = false;
            table.setProgress(100);
            if (v.getType() == 23) {
                tournament.set(v.getLongs());
            }
            if (v.getType() == 19) {
                messenger.setForm(v);
                state = 11;
            } else if (v.getType() == 34) {
                // A lobby frame rebuilds both lists. Each row's byte picks list 0 or 1, so bytes
                // and longs must be at least as long as strings.
                for (int k = 0; k < 2; k++) {
                    lists[k] = new TournamentData();
                }
                for (int i = 0; i < v.getStrings().length; i++) {
                    lists[v.getBytes()[i]].add(v.getStrings()[i], (int) v.getLongs()[i]);
                }
                state = 13;
            } else if (state == 15 && v.getType() != 31) {
                continue;
            } else {
                // The first table frame after a join moves the state from 14 to 9.
                state = state == 14 ? 9 : state;
                if (v.getType() == 4) {
                    // The first byte of frame 4 (the phase) goes to the screen before the table
                    // handles the frame.
                    screen.sendEvent(v.getBytes()[0]);
                }
                table.onEvent(v, this);
            }
            screen.onEvent(v);
        }
    }

    public final void close() {
        // Set before the socket closes, so run drops the exception that the close causes instead
        // of queuing it.
        closed = true;
        instance = null;
        try {
            socket.close();
        } catch (Exception e) {
        }
    }

    public final boolean isBusy() {
        return busy;
    }

    public final Messenger getMessenger() {
        return messenger;
    }

    /** 11 while the form is shown, 13 while the lobby lists are shown, 14 while a chosen row waits for the server,
     *  9 once its table answered (the row's target opens), 15 while leaving the table. */
    public final int getState() {
        return state;
    }

    public final boolean isTournament() {
        return inTournament;
    }

    public final Tournament getTournament() {
        return tournament;
    }

    /** The lobby list: 0 the tables, 1 the tournaments. */
    public final TournamentData getTournamentData(int kind) {
        return lists[kind];
    }

    /** Joins the lobby row (of the tables list). */
    public final void join(int row) {
        state = 14;
        request(TypedValue.ofByte((byte) row));
    }

    /** Joins the row of the tournaments list. */
    public final void joinTournament(int row) {
        // A fresh Tournament for each join, so nothing from the previous one carries over.
        tournament = new Tournament();
        inTournament = true;
        state = 14;
        request(TypedValue.ofBytes(new byte[] { (byte) row }));
    }

    public final boolean hasEnded() {
        return tournament.hasEnded();
    }

    public final boolean isLeaving() {
        return state == 15;
    }

    /** Leaves the table; the server answers with the lobby. */
    public final void leaveTournament() {
        state = 15;
        inTournament = false;
        request(TypedValue.ofLeave());
    }

    public final void setAvatar(int image) {
        send(TypedValue.ofAvatar(new long[] { image }));
    }

    public final void sendAction(int action, long amount) {
        // The table is told about the action before the frame is written.
        table.onActionSent();
        send(TypedValue.ofByteIntsLongs((byte) action, null, new long[] { amount }));
    }
}
