package core.graphics;

import javax.microedition.lcdui.Graphics;

/**
 * Drawing by resource ids: images and tables through ResourceManager, texts and fonts through GameUtil.
 * Colours are ARGB; anchors are the lcdui ones (VCENTER is honoured for texts too).
 */
public abstract class GraphicsContext {

    public abstract void setGraphics(Graphics g);

    /**
     * The x and y are absolute; they are not added to the current origin.
     */
    public abstract void setOrigin(int x, int y);

    public abstract void setClip(int x, int y, int w, int h);

    /** Narrows the clip to its intersection with the rectangle. */
    public abstract void clipRect(int x, int y, int w, int h);

    /** Pushes the clip; restoreClip pops it. */
    public abstract void saveClip();

    /**
     * When nothing was pushed this does nothing.
     */
    public abstract void restoreClip();

    /** Pushes clip, colour and font; restore pops them. */
    public abstract void save();

    /**
     * Pops in the reverse order of save. Each save needs exactly one restore, or the clip and
     * state stacks fall out of step.
     */
    public abstract void restore();

    /** Sets the ARGB colour and returns the previous one. */
    public abstract int setColor(int argb);

    /**
     * Returns the full ARGB value, alpha included.
     */
    public abstract int getColor();

    /**
     * The font is a GameUtil font id, not an lcdui Font.
     */
    public abstract void setFont(int fontId);

    public abstract int getFont();

    public abstract void fillRect(int x, int y, int w, int h);

    public abstract void drawLine(int x1, int y1, int x2, int y2);

    /**
     * Nothing is drawn when the id has no image.
     */
    public abstract void drawImage(int imageId, int x, int y, int anchor);

    /** Draws a panel image with its top left corner at x, y. */
    public abstract void drawPanel(int imageId, int x, int y);

    /** Draws a card rank (0 the two .. 12 the ace) in black (0) or red (2). */
    public abstract void drawRank(int color, int x, int y, int rank);

    /**
     * Nothing is drawn when the id has no text.
     */
    public abstract void drawString(int textId, int x, int y, int anchor);

    /** Draws the text in the given string, not by id. */
    public abstract void drawText(String text, int x, int y, int anchor);

    /** Draws a text split at the line breaks of GameUtil.wrapText, the block placed by the anchor. */
    public abstract void drawWrappedText(int textId, short[] lines, int x, int y, int anchor);
}
