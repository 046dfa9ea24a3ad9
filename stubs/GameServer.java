// A stand-in for the game's server, for tries and tests only: a login form, a lobby of a few tables and
// tournaments, and a Hold'em table with two bots who check or call, idle (phase 0) between hands, chat relayed as
// it comes; a tournament seats the player with 30 chips, deals the same hands each time (a fixed seed), its level
// (and blinds) rises after each hand, and once out of chips it ends for the player. It speaks the frames written
// in engine.GameEngine's class comment. Run: java stubs/GameServer.java PORT
import java.io.*;
import java.net.*;
import java.util.*;
import java.util.concurrent.*;

public class GameServer {
    static final Set<String> names = Collections.synchronizedSet(new HashSet<>(Arrays.asList("Ann", "Bob")));
    static final String[] LOBBY = { "Table 1/2", "Table 5/10", "Table 25/50", "Sunday Cup", "Night Cup" };
    static final long[] BLINDS = { 1, 5, 25 };

    public static void main(String[] args) throws Exception {
        ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 5, InetAddress.getLoopbackAddress());
        while (true) {
            Socket s = server.accept();
            new Thread(() -> {
                try {
                    new GameServer(s).serve();
                } catch (Exception e) {
                }
            }).start();
        }
    }

    final DataInputStream in;
    final DataOutputStream out;
    String name;

    GameServer(Socket s) throws IOException {
        in = new DataInputStream(s.getInputStream());
        out = new DataOutputStream(s.getOutputStream());
    }

    // ---- frames: type, bytes, ints, longs, strings
    synchronized void send(int type, byte[] b, int[] n, long[] l, String... s) throws IOException {
        out.writeByte(type);
        out.writeInt(b.length);
        out.write(b);
        out.writeInt(n.length);
        for (int v : n) out.writeInt(v);
        out.writeInt(l.length);
        for (long v : l) out.writeLong(v);
        out.writeInt(s.length);
        for (String v : s) out.writeUTF(v);
        out.flush();
    }

    static final byte[] NB = {};
    static final int[] NI = {};
    static final long[] NL = {};
    int type;
    byte[] fb;
    long[] fl;
    String[] fs;
    Table table;
    int avatar = 1;
    final BlockingQueue<Object[]> requests = new LinkedBlockingQueue<>();

    /** Reads the client's frames as they come, whatever the table does: chat (1) is relayed back to the sender's
     *  table at once, a private line (target a user id, the seat here) naming its target, the avatar (8) confirmed
     *  by the seat's frame; the other requests wait for read(). A closed connection is request -1. */
    void listen() {
        try {
            while (true) {
                int t = in.readByte();
                byte[] b = new byte[in.readInt()];
                in.readFully(b);
                for (int i = in.readInt(); i > 0; i--) in.readInt();
                long[] l = new long[in.readInt()];
                for (int i = 0; i < l.length; i++) l[i] = in.readLong();
                String[] s = new String[in.readInt()];
                for (int i = 0; i < s.length; i++) s[i] = in.readUTF();
                Table at = table;
                if (t == 8) {
                    avatar = (int) l[0];
                    if (at != null && at.me >= 0) at.seat(at.me);
                } else if (t == 1) {
                    send(29, NB, NI, NL, name + (b[0] < 0 || at == null ? "" : " > " + at.who[b[0]]) + ": " + s[0]);
                } else {
                    requests.put(new Object[] { t, b, l, s });
                }
            }
        } catch (Exception e) {
            requests.add(new Object[] { -1, NB, NL, new String[0] });
        }
    }

    /** Takes the next request. */
    void read() throws Exception {
        Object[] r = requests.take();
        type = (Integer) r[0];
        if (type < 0) throw new EOFException();
        fb = (byte[]) r[1];
        fl = (long[]) r[2];
        fs = (String[]) r[3];
    }

    void serve() throws Exception {
        new Thread(this::listen).start();
        send(19, NB, NI, new long[] { 0 }, "Your name", "Guest");
        while (true) {
            read();
            if (type != 29) continue;
            String n = fs[0].trim();
            if (n.length() > 0 && names.add(n)) { name = n; break; }
            send(19, NB, NI, new long[] { 354 }, "", n);
        }
        try {
            while (true) {
                send(34, new byte[] { 0, 0, 0, 1, 1 }, NI, new long[] { 2, 2, 2, 0, 0 }, LOBBY);
                do read(); while (type != 2 && type != 3);
                new Table(type == 3 ? 0 : Math.min(fb[0], 2), type == 3).play();
            }
        } finally {
            names.remove(name);
        }
    }

    // ---- the table
    class Table {
        final String[] who = new String[8];
        final long[] chips = new long[8], bet = new long[8], put = new long[8];
        final boolean[] in = new boolean[8];
        final int[] last = new int[8];
        final byte[][] hole = new byte[8][2];
        final byte[] board = new byte[5];
        long blind;
        final int stake;
        final boolean cup;
        int me = -1, dealer = 2, active = -1, phase, level = 1;
        List<Byte> deck = new ArrayList<>();
        final Random deal;

        Table(int level, boolean tournament) {
            table = this;
            cup = tournament;
            stake = level;
            deal = tournament ? new Random(1) : new Random();
            blind = BLINDS[level];
            who[2] = "Ann";
            who[5] = "Bob";
            chips[2] = chips[5] = 1000;
        }

        void seat(int i) throws IOException {
            send(25, new byte[] { (byte) last[i] }, new int[] { i, who[i] == null ? -1 : i, i == me ? avatar : 1, in[i] ? 1 : 0, i == me ? 1 : 0 },
                    new long[] { chips[i] }, who[i] == null ? "" : who[i]);
        }

        void table() throws IOException {
            int free = 0;
            for (int i = 0; i < 8; i++) if (who[i] == null) free |= 1 << i;
            byte[] b = new byte[11];
            b[0] = (byte) phase; b[1] = (byte) dealer; b[2] = (byte) active; b[3] = (byte) stake;
            b[4] = (byte) (me < 0 ? 1 : 0); b[5] = (byte) free;
            System.arraycopy(board, 0, b, 6, 5);
            send(4, b, NI, pots());
        }

        /** The main pot (0 when empty) and a side pot above each all-in seat's stake, from what each seat put in. */
        long[] pots() {
            List<Long> pots = new ArrayList<>();
            long done = 0;
            while (true) {
                long level = Long.MAX_VALUE, pot = 0;
                for (int i = 0; i < 8; i++) if (in[i] && chips[i] == 0 && put[i] > done) level = Math.min(level, put[i]);
                for (int i = 0; i < 8; i++) pot += Math.max(0, Math.min(put[i], level) - done);
                if (pot > 0 || pots.isEmpty()) pots.add(pot);
                if (level == Long.MAX_VALUE) break;
                done = level;
            }
            long[] l = new long[pots.size()];
            for (int i = 0; i < l.length; i++) l[i] = pots.get(i);
            return l;
        }

        void play() throws Exception {
            if (cup) {
                me = 1;
                who[me] = name;
                chips[me] = 30;
                blind = 5;
                send(23, NB, NI, new long[] { level, 1 });
            }
            for (int i = 0; i < 8; i++) seat(i);
            table();
            while (me < 0) {
                read();
                if (type == 26) return;
                if (type == 9 && who[fb[0]] == null) {
                    me = fb[0];
                    who[me] = name;
                    chips[me] = 1000;
                }
            }
            while (hand()) {
                phase = 0; // idle between hands
                table();
                Thread.sleep(1500);
                if (!requests.isEmpty()) { // a leave sent while the player was not to act
                    read();
                    if (type == 26) return;
                }
                if (cup && level < 6) {
                    blind = 5 * ++level;
                    send(23, NB, NI, new long[] { level, 1 });
                }
            }
            if (cup && me >= 0) { // out of chips: the tournament ends for the player, who leaves
                in[me] = false;
                last[me] = 8;
                seat(me);
                send(23, NB, NI, new long[] { level, 0 });
                do read(); while (type != 26);
            }
        }

        int next(int i) {
            for (int k = 1; k <= 8; k++) if (in[(i + k) % 8] && chips[(i + k) % 8] > 0) return (i + k) % 8;
            return -1;
        }

        /** Plays one hand; false when the player leaves or is out of chips. */
        boolean hand() throws Exception {
            int players = 0;
            for (int i = 0; i < 8; i++) {
                in[i] = who[i] != null && chips[i] > 0;
                last[i] = in[i] ? 0 : 8;
                put[i] = bet[i] = 0;
                hole[i][0] = hole[i][1] = 0;
                if (in[i]) players++;
            }
            if (!in[me] || players < 2) return false;
            Arrays.fill(board, (byte) 0);
            deck.clear();
            for (int c = 1; c <= 52; c++) deck.add((byte) c);
            Collections.shuffle(deck, deal);
            dealer = next(dealer);
            phase = 2;
            active = -1;
            for (int i = 0; i < 8; i++) {
                if (!in[i]) { seat(i); continue; }
                hole[i][0] = deck.remove(0);
                hole[i][1] = deck.remove(0);
                seat(i);
                send(18, new byte[] { (byte) i, i == me ? hole[i][0] : -2, i == me ? hole[i][1] : -2 }, NI, NL);
            }
            table();
            int sb = next(dealer), bb = next(sb);
            pay(sb, blind, 4, 1);
            pay(bb, 2 * blind, 4, 1);
            for (int street = 0; street < 4; street++) {
                if (street > 0) {
                    phase = street + 2;
                    int from = street == 1 ? 0 : street + 1, to = street + 1;
                    for (int c = from; c <= to; c++) board[c] = deck.remove(0);
                    Arrays.fill(bet, 0);
                }
                if (!round(street == 0 ? bb + 1 : dealer + 1, street == 0 ? 2 * blind : 0)) return false;
                if (count() < 2) break;
            }
            showdown();
            return chips[me] > 0;
        }

        int count() {
            int n = 0;
            for (int i = 0; i < 8; i++) if (in[i]) n++;
            return n;
        }

        void pay(int i, long amount, int action, int pid) throws IOException {
            amount = Math.min(amount, chips[i]);
            chips[i] -= amount;
            bet[i] += amount;
            put[i] += amount;
            last[i] = chips[i] == 0 ? 6 : action;
            send(6, new byte[] { (byte) i, (byte) pid }, NI, new long[] { amount });
            seat(i);
        }

        /** One betting round: each seat with chips acts until all have matched the highest bet; false when the player leaves. */
        boolean round(int i, long high) throws Exception {
            boolean[] done = new boolean[8];
            while (count() > 1) {
                int k = 0;
                for (i %= 8; k < 8 && !(in[i] && chips[i] > 0 && (!done[i] || bet[i] < high)); k++) i = (i + 1) % 8;
                if (k == 8) break;
                long toCall = high - bet[i];
                active = i;
                last[i] = 2;
                seat(i);
                table();
                if (i == me) {
                    byte[] offer = chips[i] <= toCall ? new byte[] { 22, 31 }
                            : new byte[] { (byte) (toCall == 0 ? 19 : 20), 21, 22, 31 };
                    send(5, offer, NI, new long[] { toCall, Math.min(chips[i], toCall + 2 * blind), chips[i], 20 });
                    do {
                        read();
                        if (type == 26) { in[i] = false; who[i] = null; me = -1; seat(i); return false; }
                    } while (type != 7);
                    int a = fb[0];
                    if (a == 31) { in[i] = false; act(i, 0, 8, 3); }
                    else if (a == 19) act(i, 0, 3, 4);
                    else if (a == 20) pay(i, toCall, 4, 1);
                    else if (a == 22) pay(i, chips[i], 6, 5);
                    else pay(i, Math.max(fl[0], toCall), 5, 2);
                } else {
                    Thread.sleep(200);
                    if (toCall == 0) act(i, 0, 3, 4);
                    else pay(i, toCall, 4, 1);
                }
                high = Math.max(high, bet[i]);
                done[i] = true;
                i++;
            }
            active = -1;
            table();
            return true;
        }

        void act(int i, long amount, int action, int pid) throws IOException {
            last[i] = action;
            send(6, new byte[] { (byte) i, (byte) pid }, NI, new long[] { amount });
            seat(i);
        }

        /** Ranks the hands, pays each pot to its best hand among those in it and tells the results. */
        void showdown() throws IOException {
            phase = 7;
            long[] won = new long[8];
            long[] score = new long[8];
            int[] mask = new int[8];
            for (int i = 0; i < 8; i++) if (in[i]) { long[] r = best(i); score[i] = r[0]; mask[i] = (int) r[1]; }
            long done = 0;
            while (true) {
                long level = Long.MAX_VALUE;
                for (int i = 0; i < 8; i++) if (in[i] && put[i] > done) level = Math.min(level, put[i]);
                if (level == Long.MAX_VALUE) break;
                long pot = 0, top = -1;
                List<Integer> winners = new ArrayList<>();
                for (int i = 0; i < 8; i++) pot += Math.max(0, Math.min(put[i], level) - done);
                for (int i = 0; i < 8; i++) {
                    if (!in[i] || put[i] < level) continue;
                    if (score[i] > top) { top = score[i]; winners.clear(); }
                    if (score[i] == top) winners.add(i);
                }
                for (int w : winners) won[w] += pot / winners.size();
                won[winners.get(0)] += pot % winners.size(); // a split's odd chip
                done = level;
            }
            for (int i = 0; i < 8; i++) if (put[i] > done) won[i] += put[i] - done;
            int winner = 0, rows = 0;
            for (int i = 0; i < 8; i++) if (won[i] > won[winner]) winner = i;
            int[] n = new int[16];
            long[] l = new long[8];
            for (int i = 0; i < 8; i++) {
                if (!in[i]) continue;
                chips[i] += won[i];
                if (won[i] > 0) last[i] = 10;
                send(18, new byte[] { (byte) i, hole[i][0], hole[i][1] }, NI, NL);
                n[rows * 2] = i;
                n[rows * 2 + 1] = i == winner ? mask[i] : 0;
                l[rows++] = won[i];
            }
            Arrays.fill(put, 0);
            table();
            send(7, new byte[] { (byte) winner }, Arrays.copyOf(n, rows * 2), Arrays.copyOf(l, rows));
            for (int i = 0; i < 8; i++) seat(i);
        }

        /** The best five of the seat's seven cards: its score and the mask of the cards used (0, 1 hole, 2..6 board). */
        long[] best(int seat) {
            byte[] c = { hole[seat][0], hole[seat][1], board[0], board[1], board[2], board[3], board[4] };
            long top = -1, used = 0;
            for (int a = 0; a < 7; a++)
                for (int b = a + 1; b < 7; b++) {
                    int[] five = new int[5];
                    int k = 0;
                    for (int j = 0; j < 7; j++) if (j != a && j != b) five[k++] = c[j];
                    long s = score(five);
                    if (s > top) { top = s; used = 127 & ~(1 << a) & ~(1 << b); }
                }
            return new long[] { top, used };
        }
    }

    /** A five-card hand's score: category (0 high card .. 8 straight flush) then the ranks that break ties. */
    static long score(int[] cards) {
        int[] count = new int[15];
        boolean flush = true;
        for (int c : cards) {
            count[value(c)]++;
            if ((c - 1) / 13 != (cards[0] - 1) / 13) flush = false;
        }
        int straight = 0;
        for (int v = 14; v >= 5; v--) {
            boolean run = true;
            for (int k = 0; k < 5; k++) if (count[v - k == 1 ? 14 : v - k] != 1) run = false;
            if (run) { straight = v; break; }
        }
        long ties = 0;
        for (int n = 4; n >= 1; n--)
            for (int v = 14; v >= 2; v--) if (count[v] == n) for (int k = 0; k < n; k++) ties = ties * 15 + v;
        int[] shape = new int[5];
        for (int v = 2; v <= 14; v++) shape[count[v]]++;
        int category = straight > 0 && flush ? 8 : shape[4] > 0 ? 7 : shape[3] > 0 && shape[2] > 0 ? 6 : flush ? 5
                : straight > 0 ? 4 : shape[3] > 0 ? 3 : shape[2] > 1 ? 2 : shape[2] > 0 ? 1 : 0;
        if (straight > 0 && category >= 4 && category != 5) ties = straight;
        return category * 1000000L + ties;
    }

    /** Rank value 2..14 of a card byte (rank index 0 is the ace). */
    static int value(int card) {
        int r = (card - 1) % 13;
        return r == 0 ? 14 : r + 1;
    }
}
