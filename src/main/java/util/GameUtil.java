package util;

import app.AppConfig;
import core.ResourceManager;

import java.util.Hashtable;

import javax.microedition.lcdui.Font;

/**
 * Texts by id, one file a locale (/res/text_LOCALE.txt, lines "id text", "\n" for a line break,
 * "%" where a template takes its parameter), slots filled at run time, and fonts by id
 * from the font table (a row a font id: face, style, size, colour).
 */
public final class GameUtil {
    /** Runtime ids from here up are free slots for fitted copies. */
    private static final int FIRST_FREE_SLOT = 1000;

    public static int localeIndex = 0;
    private static Hashtable texts = new Hashtable();
    private static final Hashtable slots = new Hashtable();
    private static final Hashtable params = new Hashtable();
    private static Font[] fonts = new Font[0];
    private static int[] fontColors = new int[0];

    public static String[] getLocales() {
        return AppConfig.locales;
    }

    /**
     * Makes the locale of the index the current one and reads its texts; a negative index is the first.
     */
    public static void useLanguage(int index) {
        // An index past the end of the locale list throws.
        localeIndex = index < 0 ? 0 : index;
        Hashtable table = new Hashtable();
        String text = ResourceManager.readText("/res/text_" + getLocales()[localeIndex] + ".txt");
        int pos = 0;
        while (text != null && pos < text.length()) {
            int end = text.indexOf('\n', pos);
            if (end < 0) {
                end = text.length();
            }
            String line = text.substring(pos, end).trim();
            pos = end + 1;
            int space = line.indexOf(' ');
            // Lines with no space after the id, and lines starting with #, are skipped.
            if (space > 0 && line.charAt(0) != '#') {
                StringBuffer value = new StringBuffer(line.substring(space + 1));
                // The two characters backslash and n become one line break.
                for (int i; (i = value.toString().indexOf("\\n")) >= 0;) {
                    value.delete(i, i + 2).insert(i, '\n');
                }
                table.put(new Integer(Integer.parseInt(line.substring(0, space))), value.toString());
            }
        }
        // Replaced only once the whole file is read. A non-numeric id throws in parseInt first and
        // leaves the previous texts.
        texts = table;
    }

    /**
     * Applies a language chosen from the menus: its texts, from the first (mode 0) locale on.
     */
    public static void applyLanguage(int mode, int index, int soundResourceId) {
        // The locale index is mode plus index.
        useLanguage(mode + index);
    }

    /**
     * Reads the font table.
     */
    public static void prepare(int fontTable) {
        int count = ResourceManager.getHeight(fontTable);
        fonts = new Font[count];
        fontColors = new int[count];
        for (int i = 0; i < count; i++) {
            fonts[i] = Font.getFont(ResourceManager.getValue(fontTable, i, 0), ResourceManager.getValue(fontTable, i, 1),
                    ResourceManager.getValue(fontTable, i, 2));
            fontColors[i] = ResourceManager.getValue(fontTable, i, 3);
        }
        // Texts are read only on the first prepare; later calls keep the current language.
        if (texts.isEmpty()) {
            useLanguage(localeIndex);
        }
    }

    public static Font getFont(int fontId) {
        return fontId >= 0 && fontId < fonts.length ? fonts[fontId] : Font.getDefaultFont();
    }

    public static int getFontColor(int fontId) {
        return fontId >= 0 && fontId < fontColors.length ? fontColors[fontId] : 0xFF000000;
    }

    /**
     * Sets the colour of a font, as the colour table's toggles ask.
     */
    public static void setVariant(int fontId, int color) {
        if (fontId >= 0 && fontId < fontColors.length) {
            fontColors[fontId] = color;
        }
    }

    // ---- texts

    public static String getString(int id) {
        Integer key = new Integer(id);
        // A slot text overrides the file text of the same id.
        String text = (String) slots.get(key);
        if (text == null) {
            text = (String) texts.get(key);
        }
        String param = (String) params.get(key);
        int mark;
        // Only the first % takes the parameter; a parameter for an id with no text is not used.
        if (text != null && param != null && (mark = text.indexOf('%')) >= 0) {
            text = text.substring(0, mark) + param + text.substring(mark + 1);
        }
        return text == null ? "" : text;
    }

    public static void setString(int id, String text) {
        slots.put(new Integer(id), text == null ? "" : text);
    }

    /** The slot holds the text of the value, a text id (the values OptionItem steps through, as 391-393). */
    public static void setNumber(int id, int value) {
        setString(id, getString(value));
    }

    /**
     * Fills the parameter of the template text id.
     */
    public static void setParam(int id, String value) {
        params.put(new Integer(id), value);
    }

    public static void releaseText(int id) {
        // Only slots from 1000 up are removed; a low slot such as 187 keeps its text.
        if (id >= FIRST_FREE_SLOT) {
            slots.remove(new Integer(id));
        }
    }

    /**
     * The id itself when the text fits the width, else a free slot holding a shortened copy.
     */
    public static int fitString(int id, int width, int fontId) {
        String text = getString(id);
        Font font = getFont(fontId);
        if (font.stringWidth(text) <= width) {
            return id;
        }
        int length = text.length();
        // Drops characters until the rest plus ".." fits; a width narrower than ".." leaves just
        // "..".
        while (length > 0 && font.stringWidth(text.substring(0, length) + "..") > width) {
            length--;
        }
        // Each text that does not fit takes the lowest unused slot from 1000, and the slot stays
        // taken until releaseText.
        int slot = FIRST_FREE_SLOT;
        while (slots.containsKey(new Integer(slot))) {
            slot++;
        }
        setString(slot, text.substring(0, length) + "..");
        return slot;
    }

    // ---- measures

    public static int getFontHeight(int fontId) {
        return getFont(fontId).getHeight();
    }

    public static int getCharWidth(char c, int fontId) {
        return getFont(fontId).charWidth(c);
    }

    public static int getTextWidth(int id, int fontId) {
        return getFont(fontId).stringWidth(getString(id));
    }

    public static int getSubstringWidth(int id, int start, int length, int fontId) {
        String text = getString(id);
        start = Math.max(0, Math.min(start, text.length()));
        return getFont(fontId).substringWidth(text, start, Math.max(0, Math.min(length, text.length() - start)));
    }

    public static int getSuffixWidth(int id, int start, int fontId) {
        return getSubstringWidth(id, start, getString(id).length() - start, fontId);
    }

    /**
     * Breaks the text at spaces and line breaks to fit the width: the end of each line.
     */
    public static short[] wrapText(int id, int fontId, int width) {
        String text = getString(id);
        Font font = getFont(fontId);
        // At most one line per character, plus the last one.
        short[] ends = new short[text.length() + 1];
        int count = 0, start = 0;
        // count == 0 gives an empty text one line, ending at 0.
        while (start < text.length() || count == 0) {
            int end = start, lastSpace = -1;
            while (end < text.length() && text.charAt(end) != '\n') {
                if (text.charAt(end) == ' ') {
                    lastSpace = end;
                }
                // end > start keeps at least one character on each line, even when that character
                // alone is wider than the width.
                if (font.substringWidth(text, start, end + 1 - start) > width && end > start) {
                    // Breaks at the last space in the line; a single word wider than the width is
                    // cut mid-word.
                    if (lastSpace > start) {
                        end = lastSpace;
                    }
                    break;
                }
                end++;
            }
            ends[count++] = (short) end;
            // Skips the space or line break that ended the line, so the next line does not start
            // with it.
            start = end < text.length() && (text.charAt(end) == ' ' || text.charAt(end) == '\n') ? end + 1 : end;
            if (end >= text.length()) {
                break;
            }
        }
        short[] lines = new short[count];
        System.arraycopy(ends, 0, lines, 0, count);
        return lines;
    }

    public static int getLinesHeight(short[] lines, int fontId) {
        return lines == null ? 0 : lines.length * getFontHeight(fontId);
    }

    public static int getWrappedWidth(int id, short[] lines, int fontId) {
        String text = getString(id);
        int widest = 0, start = 0;
        for (int i = 0; lines != null && i < lines.length; i++) {
            // Each substring after the first starts at the previous line's separator; trim keeps
            // it out of the measure.
            widest = Math.max(widest, getFont(fontId).stringWidth(text.substring(start, lines[i]).trim()));
            start = lines[i];
        }
        return widest;
    }
}
