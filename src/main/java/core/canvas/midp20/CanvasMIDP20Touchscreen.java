/*
 * Full-screen MIDP canvas that forwards painting, key and pointer events and size changes to the
 * GameScreen given to setScreen. Apart from sizeChanged, every callback passes through to the
 * screen unchecked.
 */
package core.canvas.midp20;

import core.GameScreen;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Full-screen canvas that hands painting, keys, pointer events and its size to the screen.
 */
public final class CanvasMIDP20Touchscreen extends Canvas {
    private GameScreen screen;

    public CanvasMIDP20Touchscreen() {
        setFullScreenMode(true);
    }

    public final void setScreen(GameScreen screen) {
        this.screen = screen;
        // Reports the current size at once, so the screen can lay out before the first paint or
        // size event.
        screen.sizeChanged(getWidth(), getHeight());
    }

    protected final void sizeChanged(int w, int h) {
        // The platform can report a size before setScreen has run, so no screen may be set yet.
        if (screen != null) {
            screen.sizeChanged(w, h);
        }
    }

    protected final void paint(Graphics g) {
        screen.paintFrame(g);
    }

    protected final void keyPressed(int keyCode) {
        screen.keyPressed(keyCode);
    }

    protected final void keyReleased(int keyCode) {
        screen.keyReleased(keyCode);
    }

    protected final void pointerPressed(int x, int y) {
        screen.pointerPressed(x, y);
    }

    protected final void pointerDragged(int x, int y) {
        screen.pointerDragged(x, y);
    }

    protected final void pointerReleased(int x, int y) {
        screen.pointerReleased(x, y);
    }
}
