/*
 * Holds a rectangle as four public edges. Width and height are differences of those edges, and
 * contains tests a point against half-open bounds.
 */
package core;

/**
 * A rectangle by its edges: left and top inside, right and bottom outside.
 */
public final class Rect {
    public int left;
    public int top;
    public int right;
    public int bottom;

    public final void set(int left, int top, int right, int bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    public final void copyFrom(Rect r) {
        set(r.left, r.top, r.right, r.bottom);
    }

    public final int getWidth() {
        return right - left;
    }

    public final int getHeight() {
        return bottom - top;
    }

    /**
     * With left 0 and right 10, x values 0 to 9 are inside and 10 is not.
     */
    public final boolean contains(int x, int y) {
        return x >= left && x < right && y >= top && y < bottom;
    }
}
