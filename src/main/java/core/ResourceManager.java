/*
 * Parses the jar's resource listings once, when the class loads, into maps keyed by numeric id: a
 * kind letter, a size pair, table cells and blob paths. getImage builds images lazily as bordered
 * blank placeholders and caches them until unload. getBytes reads blobs from the jar on every
 * call. Settings records are int arrays cached in records, with a bitmask of unsaved ids.
 * writeInts saves at once unless setDeferred has turned saving off, and then processPending saves
 * them one per call. readInts and commit share one layout: a count followed by that many ints.
 */
package core;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * One id space for images, tables and byte blobs, listed in the jar's /res/*.txt files of FILES:
 * <pre>
 * &#64;id I width height      an image (a blank placeholder of that size)
 * &#64;id T columns v v v ...  a table, row by row (values may run over several lines)
 * &#64;id B /path             a byte blob read from the jar
 * </pre>
 * '#' starts a comment. A table of one row also serves as a list of references.
 * Records are int arrays kept in the RecordStore "settings", record id + 1 holding record id.
 */
public final class ResourceManager {
    /**
     * getState returns this for a listed resource that is ready; MISSING is what it returns for an
     * id no listing declares.
     */
    private static final int LOADED = 1;
    private static final int MISSING = 14;

    /**
     * Maps an id to its kind letter: 'I' for an image, 'T' for a table, 'B' for a blob. kind and
     * hasResource read only this map.
     */
    private static final Hashtable kinds = new Hashtable();
    /**
     * Maps an id to two ints: an image's width and height, or a table's column count and the row
     * count computed after parsing.
     */
    private static final Hashtable sizes = new Hashtable();
    /**
     * Maps an id to a table's cells: a Vector of words while its file is parsed, then an int array
     * in row-major order.
     */
    private static final Hashtable cells = new Hashtable();
    private static final Hashtable paths = new Hashtable();
    private static final Hashtable images = new Hashtable();

    /**
     * Maps a record id to its cached int array, filled by readInts and writeInts; commit saves
     * from here.
     */
    private static final Hashtable records = new Hashtable();
    /**
     * Bit n is set while record n has unsaved changes, so record ids must lie in 0 to 31.
     */
    private static int dirtyRecords;
    private static boolean deferred;
    private static int status;

    /**
     * The static initializer parses these in order. A file missing from the jar is skipped because
     * readText returns null.
     */
    private static final String[] FILES = { "/res/data.txt", "/res/menus.txt", "/res/sound.txt", "/res/table.txt" };

    static {
        for (int i = 0; i < FILES.length; i++) {
            parse(FILES[i]);
        }
    }

    private static void parse(String file) {
        String text = readText(file);
        if (text == null) {
            return;
        }
        Integer id = null;
        Vector values = null;
        int pos = 0, length = text.length();
        while (pos < length) {
            int end = text.indexOf('\n', pos);
            if (end < 0) {
                end = length;
            }
            String line = text.substring(pos, end);
            pos = end + 1;
            int comment = line.indexOf('#');
            if (comment >= 0) {
                line = line.substring(0, comment);
            }
            // Text after '#' is dropped before splitting, and a line left with no words is
            // skipped.
            String[] words = split(line.trim());
            if (words.length == 0) {
                continue;
            }
            int start = 0;
            if (words[0].charAt(0) == '@') {
                id = new Integer(Integer.parseInt(words[0].substring(1)));
                char kind = words[1].charAt(0);
                kinds.put(id, new Character(kind));
                if (kind == 'B') {
                    paths.put(id, words[2]);
                    continue;
                }
                // A table stores only its column count here; its row count is filled in once its
                // cells are counted.
                sizes.put(id, new int[] { Integer.parseInt(words[2]), kind == 'I' ? Integer.parseInt(words[3]) : 0 });
                if (kind == 'I') {
                    continue;
                }
                values = new Vector();
                cells.put(id, values);
                start = 3;
            }
            // The words of a line without '@' are appended to the table most recently opened, so a
            // table's values can run over several lines.
            for (int i = start; i < words.length; i++) {
                values.addElement(words[i]);
            }
        }
        // turn the collected words of each table into int cells
        for (Enumeration e = cells.keys(); e.hasMoreElements();) {
            Object key = e.nextElement();
            Object value = cells.get(key);
            // Only tables opened by the current file are still Vectors; those from earlier files
            // are already int arrays and are left alone. Only whole rows count: 3 columns and 7
            // values give 2 rows.
            if (value instanceof Vector) {
                Vector v = (Vector) value;
                int[] data = new int[v.size()];
                for (int i = 0; i < data.length; i++) {
                    data[i] = parseInt((String) v.elementAt(i));
                }
                cells.put(key, data);
                int[] size = (int[]) sizes.get(key);
                size[1] = size[0] == 0 ? 0 : data.length / size[0];
            }
        }
    }

    private static int parseInt(String word) {
        // A hex word is read as a long and cut to 32 bits, so 0xFFFFFFFF yields -1.
        if (word.startsWith("0x")) {
            return (int) Long.parseLong(word.substring(2), 16);
        }
        return Integer.parseInt(word);
    }

    private static String[] split(String line) {
        Vector words = new Vector();
        int pos = 0;
        while (pos < line.length()) {
            // Any char at or below space separates words, so tabs and the carriage returns of CRLF
            // lines are dropped.
            while (pos < line.length() && line.charAt(pos) <= ' ') {
                pos++;
            }
            int start = pos;
            while (pos < line.length() && line.charAt(pos) > ' ') {
                pos++;
            }
            if (pos > start) {
                words.addElement(line.substring(start, pos));
            }
        }
        String[] result = new String[words.size()];
        words.copyInto(result);
        return result;
    }

    /**
     * Reads a UTF-8 text from the jar, or null.
     */
    public static String readText(String path) {
        byte[] data = readBytes(path);
        if (data == null) {
            return null;
        }
        try {
            return new String(data, "UTF-8");
        } catch (Exception e) {
            // Falls back to the platform's default encoding if UTF-8 is not supported.
            return new String(data);
        }
    }

    private static byte[] readBytes(String path) {
        InputStream in = ResourceManager.class.getResourceAsStream(path);
        if (in == null) {
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            // Copies in 1024-byte chunks until the stream ends. Any read error returns null rather
            // than partial data.
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            in.close();
            return out.toByteArray();
        } catch (Exception e) {
            return null;
        }
    }

    private static char kind(int id) {
        Character c = (Character) kinds.get(new Integer(id));
        return c == null ? 0 : c.charValue();
    }

    public static boolean hasResource(int id) {
        return kind(id) != 0;
    }

    public static void load(int id) {
        // Only images need building; tables and blobs are ready as soon as the class has parsed
        // its files.
        if (kind(id) == 'I') {
            getImage(id);
        }
    }

    public static void unload(int id) {
        images.remove(new Integer(id));
    }

    public static boolean isLoaded(int id) {
        char kind = kind(id);
        // An image counts as loaded only once it is built and cached; every other listed kind
        // counts as loaded from the start.
        return kind == 'I' ? images.containsKey(new Integer(id)) : kind != 0;
    }

    /**
     * 1 once loaded, 14 for an id the data does not hold, else 0.
     */
    public static int getState(int id) {
        // An unknown id gives 14. A listed image gives 0 before getImage builds it and 1 after.
        return !hasResource(id) ? MISSING : isLoaded(id) ? LOADED : 0;
    }

    /**
     * The image of the id: a blank placeholder of the listed size, its edge drawn faintly.
     */
    public static Image getImage(int id) {
        Integer key = new Integer(id);
        Image image = (Image) images.get(key);
        // An image is built once and then cached; a non-image id that is not in the cache returns
        // null.
        if (image == null && kind(id) == 'I') {
            int w = getWidth(id), h = getHeight(id);
            // A zero or negative size returns null without caching, so each later call tries
            // again.
            if (w <= 0 || h <= 0) {
                return null;
            }
            int[] argb = new int[w * h];
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    // Only the outermost pixels get the colour. The rest stay 0, which is fully
                    // transparent when alpha is processed.
                    if (x == 0 || y == 0 || x == w - 1 || y == h - 1) {
                        argb[y * w + x] = 0x40808080;
                    }
                }
            }
            image = Image.createRGBImage(argb, w, h, true);
            images.put(key, image);
        }
        return image;
    }

    /**
     * An image's width, or a table's column count.
     */
    public static int getWidth(int id) {
        int[] size = (int[]) sizes.get(new Integer(id));
        return size == null ? 0 : size[0];
    }

    /**
     * An image's height, or a table's row count.
     */
    public static int getHeight(int id) {
        int[] size = (int[]) sizes.get(new Integer(id));
        return size == null ? 0 : size[1];
    }

    public static int[] getIntArray(int id) {
        return (int[]) cells.get(new Integer(id));
    }

    public static int getValue(int id, int row, int column) {
        // Looks up cells row-major: with 3 columns, row 2 column 1 reads cell 7. The id must be a
        // table, because a null array makes this throw.
        return getIntArray(id)[row * getWidth(id) + column];
    }

    public static int getReference(int id, int index) {
        // Reads the cells as one flat list, which is how a one-row table of references is used.
        return getIntArray(id)[index];
    }

    /**
     * The first row whose column holds the value, or -1.
     */
    public static int findRow(int id, int column, int value) {
        int rows = getHeight(id);
        // Scans the rows from the top, so the earliest match wins.
        for (int i = 0; i < rows; i++) {
            if (getValue(id, i, column) == value) {
                return i;
            }
        }
        return -1;
    }

    public static byte[] getBytes(int id) {
        String path = (String) paths.get(new Integer(id));
        // Reads the blob from the jar afresh on every call and caches nothing. Returns null for a
        // non-blob id or a missing file.
        return path == null ? null : readBytes(path);
    }

    /**
     * The placeholders do not depend on the screen: nothing to reload.
     */
    public static void onScreenResize(int width, int height) {
    }

    public static void fill(byte[] array, byte value) {
        for (int i = array.length; --i >= 0;) {
            array[i] = value;
        }
    }

    public static void close(ByteArrayInputStream in) {
        try {
            in.close();
        } catch (Exception e) {
        }
    }

    private static void close(RecordStore store) {
        try {
            // Accepts a store that failed to open, so finally blocks can call this
            // unconditionally.
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Loads the given resource ahead of use.
     */
    public static void runCommand(int id) {
        load(id);
    }

    /**
     * Mode 1 defers saving to processPending, 0 saves at once.
     */
    public static void setMode(int mode) {
        // Any non-zero mode defers saving, not only 1.
        setDeferred(mode != 0);
    }

    public static void setDeferred(boolean on) {
        deferred = on;
    }

    // ---- records

    /**
     * 1 when the last read found no stored record, else 0.
     */
    public static int getStatus() {
        return status;
    }

    public static int[] readInts(int recordId) {
        // Status starts as 1, meaning not found. Only a complete read sets it to 0, so a missing
        // record and a read error both leave 1.
        status = 1;
        int[] values = null;
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("settings", true);
            // MIDP record ids start at 1, so record n lives at id n + 1. Having more than n
            // records means that id exists.
            if (store.getNumRecords() > recordId) {
                // Reads the layout commit writes. A record emptied by delete has no count, so
                // readInt throws and the result is null.
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(recordId + 1)));
                values = new int[in.readInt()];
                for (int i = 0; i < values.length; i++) {
                    values[i] = in.readInt();
                }
                status = 0;
            }
        } catch (Exception e) {
            values = null;
        } finally {
            close(store);
        }
        // Only a successful read replaces the cached copy.
        if (values != null) {
            records.put(new Integer(recordId), values);
        }
        return values;
    }

    public static void writeInts(int recordId, int[] values) {
        records.put(new Integer(recordId), values);
        markDirty(recordId);
    }

    public static void markDirty(int recordId) {
        dirtyRecords |= 1 << recordId;
        // When saving is immediate, a cached record commits now, which clears its bit; when
        // deferred, the bit waits for processPending. A record that was never cached stays marked
        // until commit clears the bit and finds nothing to save.
        if (!deferred && records.containsKey(new Integer(recordId))) {
            commit(recordId);
        }
    }

    public static boolean hasPending() {
        return dirtyRecords != 0;
    }

    /**
     * Saves one pending record; true while more remain.
     */
    public static boolean processPending() {
        // Saves only the lowest marked record on each call. With mask binary 1010, it saves record
        // 1, leaves record 3, and returns true.
        for (int i = 0; i < 32; i++) {
            if ((dirtyRecords & 1 << i) != 0) {
                commit(i);
                break;
            }
        }
        return hasPending();
    }

    public static void commit(int recordId) {
        int[] values = (int[]) records.get(new Integer(recordId));
        // The bit is cleared before saving so that the catch below can set it again if the save
        // fails.
        dirtyRecords &= ~(1 << recordId);
        if (values == null) {
            return;
        }
        RecordStore store = null;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(values.length);
            for (int i = 0; i < values.length; i++) {
                out.writeInt(values[i]);
            }
            byte[] data = bytes.toByteArray();
            store = RecordStore.openRecordStore("settings", true);
            // Pads the store with empty records until id recordId + 1 exists. For record 2 in an
            // empty store, ids 1 to 3 are added and then 3 is set.
            while (store.getNumRecords() <= recordId) {
                store.addRecord(null, 0, 0);
            }
            store.setRecord(recordId + 1, data, 0, data.length);
        } catch (Exception e) {
            dirtyRecords |= 1 << recordId; // not saved: still pending, tried again by processPending or the next change
        } finally {
            close(store);
        }
    }

    public static void delete(int recordId) {
        // Dropping the cached copy and the dirty bit stops a pending save from writing the record
        // back.
        records.remove(new Integer(recordId));
        dirtyRecords &= ~(1 << recordId);
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("settings", true);
            if (store.getNumRecords() > recordId) {
                // The record is emptied rather than removed, so later records keep their ids and
                // the count test in readInts still holds.
                store.setRecord(recordId + 1, null, 0, 0);
            }
        } catch (Exception e) {
        } finally {
            close(store);
        }
    }
}
