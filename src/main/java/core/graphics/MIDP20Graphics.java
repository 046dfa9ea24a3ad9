/*
 * Implements GraphicsContext drawing on the lcdui Graphics of the current frame. It keeps its own
 * stacks of clip rectangles and of colour and font pairs. Anchors are resolved here into top-left
 * coordinates, which is how VCENTER also works for text. Alpha is kept in the colour field:
 * fillRect blends translucent colours itself, while lcdui receives only the RGB bits. setGraphics
 * must be called before drawing each frame, since it resets both stacks.
 */
package core.graphics;

import core.ResourceManager;
import util.GameUtil;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * GraphicsContext on the MIDP 2.0 lcdui Graphics.
 */
public final class MIDP20Graphics extends GraphicsContext {
    private static final String RANKS = "23456789TJQKA";
    private Graphics g;
    /**
     * ARGB value; the default is opaque black.
     */
    private int color = 0xFF000000;
    private int font;
    /**
     * Four ints per saved clip (x, y, width, height), which allows 32 nested saveClip calls.
     */
    private final int[] clips = new int[4 * 32];
    private int clipDepth;
    /**
     * Two ints per save call (colour, then font), which allows 8 nested saves.
     */
    private final int[] states = new int[2 * 8];
    private int stateDepth;

    public final void setGraphics(Graphics g) {
        this.g = g;
        clipDepth = 0;
        stateDepth = 0;
    }

    public final void setOrigin(int x, int y) {
        // translate is relative to the current translation, so the difference is applied; with a
        // current x of 10 and a target of 30 it moves by 20.
        g.translate(x - g.getTranslateX(), y - g.getTranslateY());
    }

    public final void setClip(int x, int y, int w, int h) {
        g.setClip(x, y, w, h);
    }

    public final void clipRect(int x, int y, int w, int h) {
        g.clipRect(x, y, w, h);
    }

    public final void saveClip() {
        // Depth times four is the start of this level's slot; at depth 2 that is index 8.
        int i = clipDepth++ << 2;
        clips[i] = g.getClipX();
        clips[i + 1] = g.getClipY();
        clips[i + 2] = g.getClipWidth();
        clips[i + 3] = g.getClipHeight();
    }

    public final void restoreClip() {
        // Calling restoreClip with nothing saved leaves the clip as it is.
        if (clipDepth > 0) {
            int i = --clipDepth << 2;
            g.setClip(clips[i], clips[i + 1], clips[i + 2], clips[i + 3]);
        }
    }

    public final void save() {
        saveClip();
        states[stateDepth++] = color;
        states[stateDepth++] = font;
    }

    public final void restore() {
        if (stateDepth > 0) {
            // Font was pushed last, so it is popped first; both go through the setters so lcdui is
            // updated too.
            setFont(states[--stateDepth]);
            setColor(states[--stateDepth]);
        }
        restoreClip();
    }

    public final int setColor(int argb) {
        int previous = color;
        color = argb;
        // lcdui takes only RGB, so the alpha stays in the field for fillRect.
        g.setColor(argb & 0xFFFFFF);
        return previous;
    }

    public final int getColor() {
        return color;
    }

    public final void setFont(int fontId) {
        font = fontId;
        g.setFont(GameUtil.getFont(fontId));
    }

    public final int getFont() {
        return font;
    }

    public final void fillRect(int x, int y, int w, int h) {
        // Alpha 0xFF fills directly, alpha 0 draws nothing, and anything else, such as 0x80 for
        // half-transparent, blends one row at a time through drawRGB with alpha processing on.
        int alpha = color >>> 24;
        if (alpha == 0xFF) {
            g.fillRect(x, y, w, h);
        } else if (alpha != 0 && w > 0 && h > 0) {
            // translucent: blend row by row through drawRGB
            int[] row = new int[w];
            for (int i = 0; i < w; i++) {
                row[i] = color;
            }
            for (int j = 0; j < h; j++) {
                g.drawRGB(row, 0, w, x, y + j, w, 1, true);
            }
        }
    }

    public final void drawLine(int x1, int y1, int x2, int y2) {
        g.drawLine(x1, y1, x2, y2);
    }

    public final void drawImage(int imageId, int x, int y, int anchor) {
        Image image = ResourceManager.getImage(imageId);
        if (image != null) {
            // The anchor is resolved into a top-left point here, so lcdui always receives TOP |
            // LEFT.
            g.drawImage(image, alignX(x, image.getWidth(), anchor), alignY(y, image.getHeight(), anchor),
                    Graphics.TOP | Graphics.LEFT);
        }
    }

    public final void drawPanel(int imageId, int x, int y) {
        drawImage(imageId, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public final void drawRank(int color, int x, int y, int rank) {
        // Colour code 2 gives red and any other value gives black; the previous colour is restored
        // afterwards.
        int previous = setColor(color == 2 ? 0xFFD00000 : 0xFF000000);
        // The rank modulo 13 indexes RANKS, so rank 0 is '2' and rank 12 is 'A'.
        g.drawChar(RANKS.charAt(rank % 13), x, y, Graphics.TOP | Graphics.LEFT);
        setColor(previous);
    }

    public final void drawString(int textId, int x, int y, int anchor) {
        drawText(GameUtil.getString(textId), x, y, anchor);
    }

    public final void drawText(String text, int x, int y, int anchor) {
        if (text != null) {
            Font f = g.getFont();
            g.drawString(text, alignX(x, f.stringWidth(text), anchor), alignY(y, f.getHeight(), anchor),
                    Graphics.TOP | Graphics.LEFT);
        }
    }

    public final void drawWrappedText(int textId, short[] lines, int x, int y, int anchor) {
        String text = GameUtil.getString(textId);
        if (text == null || lines == null) {
            return;
        }
        int lineHeight = g.getFont().getHeight();
        // The whole block is placed once; for example, 3 lines of 12 px with VCENTER at y 100
        // start at 82.
        y = alignY(y, lineHeight * lines.length, anchor);
        int start = 0;
        for (int i = 0; i < lines.length; i++) {
            // Each line runs from the previous break to lines[i]. trim drops the spaces at a
            // break, and the vertical anchor bits are cleared because the block is already placed.
            drawText(text.substring(start, lines[i]).trim(), x, y, anchor & ~(Graphics.VCENTER | Graphics.BOTTOM));
            start = lines[i];
            y += lineHeight;
        }
    }

    private static int alignX(int x, int w, int anchor) {
        if ((anchor & Graphics.HCENTER) != 0) {
            // HCENTER is checked before RIGHT; w >> 1 halves the width.
            return x - (w >> 1);
        }
        return (anchor & Graphics.RIGHT) != 0 ? x - w : x;
    }

    private static int alignY(int y, int h, int anchor) {
        if ((anchor & Graphics.VCENTER) != 0) {
            return y - (h >> 1);
        }
        return (anchor & Graphics.BOTTOM) != 0 ? y - h : y;
    }
}
