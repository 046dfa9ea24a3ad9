/*
 * Builds a widget tree from the template and child tables, sizes and places it, paints it, and
 * finds nodes for focus and touch. configure must name the tables before init, which reads a
 * template row and recursively creates that template's children. bind checks conditions and
 * reports when layout must run again. layout then sets the root bounds, and arrange measures each
 * child through prefer and measure before placing it and recursing. The find methods search the
 * whole tree from its root in pre-order, node before children. Scrolling changes scrollY and
 * arranges again, and focusedNode is one static value shared by every tree.
 */
package ui;

import core.Rect;
import core.ResourceManager;
import core.graphics.GraphicsContext;
import ui.screen.BaseScreen;
import util.GameUtil;

import java.util.Vector;

/**
 * A node of the widget tree that BaseScreen builds from the menu tables.
 * <p>
 * Template table (reference 6 of the menu resource), a row a template:
 * type, id, text id, font, image, layout, flags, anchor, fill colour (ARGB, 0 none), padding, width, height
 * (0: measured), weight, gap. The child table (reference 7) holds rows "template, child template, value":
 * the children a template builds, in order, and the int value each child holds.
 * <p>
 * Layout: low byte 0 places each child by its alignment (lcdui anchor) inside the node, 1 stacks them
 * top down, 2 left to right; the high byte is the sub type. In a stack the space left over goes to the
 * children with a weight, by weight; across, a child fills the node unless it has a width.
 * <p>
 * Flags, a bit mask of node properties; find* match a node that has every bit of the mask:
 * 4 the soft key bar, 8 focusable (an item row), 16 activated by a tap without focus (a soft key button),
 * 32 enabled (set at bind time: screen.checkToggle(condition)), 64 a scrolling list.
 * So 40 is an enabled focusable item, 36 the bar, 48 an enabled tap button.
 */
public class UiNode {
    /**
     * Compared by identity in paint; the one node holding it gets the pulse and black text, and so
     * do its descendants.
     */
    public static UiNode focusedNode;

    /**
     * Both table ids stay -1 until configure runs.
     */
    private static int templates = -1;
    private static int childTable = -1;
    /**
     * A scratch rectangle reused by every prefer call, so what it holds lasts only until the next
     * call.
     */
    private static final Rect area = new Rect();

    protected int type;
    protected Rect bounds = new Rect();
    protected int fillColor;
    protected int fillMode;
    protected int fixedWidth;
    protected int fontId;
    /**
     * End offsets of wrapped lines from wrapText; the last entry equals the text length when the
     * whole text was wrapped.
     */
    protected short[] lines;
    protected int lineGap;
    protected int marqueeTextId = -1;
    protected int padding;
    protected int textId = -1;

    private int id = -1;
    private int imageId = -1;
    private int layout;
    private int flags;
    private int anchor;
    /**
     * Alignment places this node inside its parent, while anchor places the node's own image and
     * text inside it; both start from column 7.
     */
    private int alignment;
    private int fixedHeight;
    private int weight;
    private int action;
    private int focusAction;
    private int blurAction;
    private int condition;
    private int value;
    /**
     * -1 means no index is set.
     */
    private int index = -1;
    private int marginX;
    private int marginY;
    private boolean enabled = true;
    /**
     * The locale at the last bind; -1 makes the first bind report a change.
     */
    private int boundLocale = -1;
    private int prefWidth;
    private int prefHeight;
    /**
     * Pixels the stacked children are shifted up; arrange clamps it to the content.
     */
    private int scrollY;
    /**
     * Sum of the children's main-axis sizes and gaps, which is heights for both layout 0 and
     * layout 1.
     */
    private int contentHeight;
    private int dragY;
    private int dragScroll;
    /**
     * The node scrollTo last acted on; asking for it again does nothing.
     */
    private UiNode scrolledTo;
    /**
     * Set during paint, before the children are painted, so each child can read its parent's
     * value.
     */
    private boolean inFocus;

    private UiNode parent;
    private UiNode[] children = new UiNode[0];

    public static void configure(int templates, int styles) {
        UiNode.templates = templates;
        // The second argument is the child table (reference 7).
        childTable = styles;
    }

    /**
     * Subclasses override this so that the children built by init are of their own class.
     */
    protected UiNode newInstance() {
        return new UiNode();
    }

    public void init(int maxWidth, int maxHeight, int template) {
        int t = templates;
        type = ResourceManager.getValue(t, template, 0);
        id = ResourceManager.getValue(t, template, 1);
        textId = ResourceManager.getValue(t, template, 2);
        fontId = ResourceManager.getValue(t, template, 3);
        imageId = ResourceManager.getValue(t, template, 4);
        layout = ResourceManager.getValue(t, template, 5);
        flags = ResourceManager.getValue(t, template, 6);
        // The template's anchor column sets both anchor and alignment.
        anchor = alignment = ResourceManager.getValue(t, template, 7);
        fillColor = ResourceManager.getValue(t, template, 8);
        padding = ResourceManager.getValue(t, template, 9);
        fixedWidth = ResourceManager.getValue(t, template, 10);
        fixedHeight = ResourceManager.getValue(t, template, 11);
        weight = ResourceManager.getValue(t, template, 12);
        lineGap = ResourceManager.getValue(t, template, 13);
        // Scans every child-table row; each row whose column 0 is this template adds a child built
        // from the template in column 1, and the value in column 2 is set after that child's own
        // init.
        for (int i = 0, n = ResourceManager.getHeight(childTable); i < n; i++) {
            if (ResourceManager.getValue(childTable, i, 0) == template) {
                UiNode child = newInstance();
                child.init(maxWidth, maxHeight, ResourceManager.getValue(childTable, i, 1));
                child.value = ResourceManager.getValue(childTable, i, 2);
                add(child);
            }
        }
    }

    /**
     * Makes this node a soft key button labelled with the text.
     */
    public void initButton(int boxWidth, int labelId) {
        // These values make a tap button: flags 16, and anchor 3, centred both horizontally and
        // vertically.
        type = 1;
        textId = labelId;
        fontId = 1;
        flags = 16;
        padding = 4;
        anchor = 3;
    }

    public void add(UiNode child) {
        if (child == null) {
            return;
        }
        // The array grows by one on each call, and setting parent lets all() climb back to the
        // root.
        UiNode[] a = new UiNode[children.length + 1];
        System.arraycopy(children, 0, a, 0, children.length);
        a[children.length] = child;
        children = a;
        child.parent = this;
    }

    /**
     * Evaluates the conditions; true when the layout must be made again (a condition or the language changed).
     */
    public boolean bind(BaseScreen screen) {
        boolean was = enabled;
        enabled = screen.checkToggle(condition);
        boolean changed = was != enabled || boundLocale != GameUtil.localeIndex;
        boundLocale = GameUtil.localeIndex;
        for (int i = 0; i < children.length; i++) {
            // The OR runs on every child even after a change has been found, so each node's
            // enabled state and locale are updated.
            changed |= children[i].bind(screen);
        }
        return changed;
    }

    public void destroy() {
        for (int i = 0; i < children.length; i++) {
            children[i].destroy();
        }
    }

    public void layout(Rect area, BaseScreen screen) {
        // The screen is not used; only the area decides the bounds.
        bounds.copyFrom(area);
        arrange();
    }

    private void prefer(int w, int h) {
        area.set(0, 0, w, h);
        // With bounds zeroed, the right and bottom that measure writes are the size itself; a
        // fixed width or height then overrides what was measured.
        bounds.set(0, 0, 0, 0);
        measure(area);
        prefWidth = fixedWidth > 0 ? fixedWidth : bounds.getWidth();
        prefHeight = fixedHeight > 0 ? fixedHeight : bounds.getHeight();
    }

    private void arrange() {
        // The inner box is the bounds less the padding on each side.
        int x = bounds.left + padding, y = bounds.top + padding;
        int w = bounds.getWidth() - 2 * padding, h = bounds.getHeight() - 2 * padding;
        int dir = layout & 0xFF;
        int used = 0, weights = 0, n = children.length;
        for (int i = 0; i < n; i++) {
            UiNode c = children[i];
            // prefer overwrites the child's bounds, so every child is measured before any child is
            // placed.
            c.prefer(w, h);
            // Layout 2 adds widths; layouts 0 and 1 both add heights.
            used += (dir == 2 ? c.prefWidth : c.prefHeight) + (i > 0 ? lineGap : 0);
            weights += c.weight;
        }
        contentHeight = used;
        // The scroll is clamped to 0 through used - h: 300 of content in a 200 box allows 0 to
        // 100, and content shorter than the box gives 0.
        scrollY = Math.max(0, Math.min(scrollY, used - h));
        // This is negative when the children overflow, and then no weight gets an extra share.
        int free = (dir == 2 ? w : h) - used;
        // Only a top-down stack is shifted by the scroll; a row starts at the inner left edge.
        int pos = dir == 2 ? x : y - scrollY;
        for (int i = 0; i < n; i++) {
            UiNode c = children[i];
            int cw = c.prefWidth, ch = c.prefHeight;
            if (dir == 0) {
                // A weighted child in a free layout fills the whole inner box.
                if (c.weight > 0) {
                    cw = w;
                    ch = h;
                }
                // Bit 1 centres and bit 8 puts the child to the right, else it goes left; on the
                // vertical side bit 2 centres and bit 32 puts it at the bottom. The shift binds
                // after the subtraction, so it halves w - cw.
                int cx = (c.alignment & 1) != 0 ? x + (w - cw >> 1) : (c.alignment & 8) != 0 ? x + w - cw : x;
                int cy = (c.alignment & 2) != 0 ? y + (h - ch >> 1) : (c.alignment & 32) != 0 ? y + h - ch : y;
                c.bounds.set(cx, cy, cx + cw, cy + ch);
            } else {
                // The weighted share is floored: free 90 with weights 1 and 2 gives 30 and 60.
                int main = (dir == 2 ? cw : ch) + (weights > 0 && free > 0 ? free * c.weight / weights : 0);
                if (dir == 2) {
                    c.bounds.set(pos, y, pos + main, y + h);
                } else {
                    // In a top-down stack a child without a fixed width spans the full width; one
                    // with a width is aligned like in a free layout.
                    int cx = c.fixedWidth <= 0 ? x : (c.alignment & 1) != 0 ? x + (w - cw >> 1)
                            : (c.alignment & 8) != 0 ? x + w - cw : x;
                    c.bounds.set(cx, pos, c.fixedWidth <= 0 ? x + w : cx + cw, pos + main);
                }
                pos += main + lineGap;
            }
            // Recursion uses the bounds just set, so grandchildren are placed inside them.
            c.arrange();
        }
    }

    /**
     * Sets bounds.right and bounds.bottom to the size the node asks for inside parentSize.
     */
    protected void measure(Rect parentSize) {
        // The content size is the largest of the image and the wrapped text, then the children are
        // added: a row adds widths, a stack adds heights, and the other axis takes the largest.
        // With padding 4, text 50 by 12 and no children, right ends 58 past left and bottom 20
        // past top.
        int w = parentSize.getWidth() - 2 * padding;
        int cw = 0, ch = 0, dir = layout & 0xFF;
        if (imageId >= 0) {
            cw = ResourceManager.getWidth(imageId);
            ch = ResourceManager.getHeight(imageId);
        }
        if (textId >= 0) {
            // Text wraps to the fixed width less padding when one is set, else to the parent width
            // less padding; drawContent reuses these lines.
            lines = GameUtil.wrapText(textId, fontId, fixedWidth > 0 ? fixedWidth - 2 * padding : w);
            cw = Math.max(cw, GameUtil.getWrappedWidth(textId, lines, fontId));
            ch = Math.max(ch, GameUtil.getLinesHeight(lines, fontId));
        }
        for (int i = 0; i < children.length; i++) {
            UiNode c = children[i];
            c.prefer(w, parentSize.getHeight());
            int gap = i > 0 ? lineGap : 0;
            cw = dir == 2 ? cw + c.prefWidth + gap : Math.max(cw, c.prefWidth);
            ch = dir == 1 ? ch + c.prefHeight + gap : Math.max(ch, c.prefHeight);
        }
        bounds.right = bounds.left + cw + 2 * padding;
        bounds.bottom = bounds.top + ch + 2 * padding;
    }

    public void paint(GraphicsContext g) {
        g.saveClip();
        // The clip keeps the fill, the content and every child inside the bounds; restoreClip at
        // the end gives siblings the clip they had before.
        g.clipRect(bounds.left, bounds.top, bounds.getWidth(), bounds.getHeight());
        // A colour of 0 means no fill.
        if (fillColor != 0) {
            int previous = g.setColor(fillColor);
            g.fillRect(bounds.left, bounds.top, bounds.getWidth(), bounds.getHeight());
            // setColor returns the colour it replaced, which is put back so drawPulse fills with
            // the colour that was set before.
            g.setColor(previous);
        }
        boolean focused = this == focusedNode;
        if (focused) {
            drawPulse(g, true, enabled);
        }
        // A centre bit uses the midpoint without padding; the right or bottom bit sits padding in
        // from that edge, and otherwise the left or top plus padding is used.
        int x = (anchor & 1) != 0 ? bounds.left + bounds.right >> 1
                : (anchor & 8) != 0 ? bounds.right - padding : bounds.left + padding;
        int y = (anchor & 2) != 0 ? bounds.top + bounds.bottom >> 1
                : (anchor & 32) != 0 ? bounds.bottom - padding : bounds.top + padding;
        // texts in the font's colour; black on the focused node's pulse, grey when disabled
        inFocus = focused || parent != null && parent.inFocus;
        // A disabled node is grey even when it has focus.
        int color = g.setColor(!enabled ? 0xFF808080 : inFocus ? 0xFF000000 : GameUtil.getFontColor(fontId));
        drawContent(g, x + marginX, y + marginY, focused, enabled);
        g.setColor(color);
        for (int i = 0; i < children.length; i++) {
            children[i].paint(g);
        }
        g.restoreClip();
    }

    protected void drawContent(GraphicsContext g, int x, int y, boolean focused, boolean active) {
        // Anchor 0 becomes 20, top-left in lcdui terms.
        int a = anchor == 0 ? 20 : anchor;
        if (imageId >= 0) {
            g.drawImage(imageId, x, y, a);
        }
        if (textId >= 0) {
            int length = GameUtil.getString(textId).length();
            // The text is wrapped again when the stored lines do not end at the current text
            // length, as after a slot or parameter changed the text since measure.
            if (lines == null || lines.length == 0 || lines[lines.length - 1] != length) {
                lines = GameUtil.wrapText(textId, fontId, bounds.getWidth() - 2 * padding);
            }
            // The font is saved and put back, so this node's font does not carry over to later
            // drawing.
            int font = g.getFont();
            g.setFont(fontId);
            g.drawWrappedText(textId, lines, x, y, a);
            g.setFont(font);
        }
    }

    /**
     * Marks the focused node: fills it with the current colour.
     */
    protected void drawPulse(GraphicsContext g, boolean focused, boolean active) {
        // The base class ignores both flags.
        g.fillRect(bounds.left, bounds.top, bounds.getWidth(), bounds.getHeight());
    }

    // ---- finding nodes

    private boolean matches(int mask) {
        // An enabled node counts as having bit 32: flags 8 match mask 40 when the node is enabled
        // and fail when it is disabled. Mask 0 matches every node.
        return ((enabled ? flags | 32 : flags) & mask) == mask;
    }

    private void collect(int mask, Vector out) {
        if (matches(mask)) {
            out.addElement(this);
        }
        for (int i = 0; i < children.length; i++) {
            children[i].collect(mask, out);
        }
    }

    private Vector all(int mask) {
        // The search climbs to the root, so a find from any node covers the whole tree.
        UiNode root = this;
        while (root.parent != null) {
            root = root.parent;
        }
        Vector v = new Vector();
        root.collect(mask, v);
        return v;
    }

    /**
     * The deepest node under the point that matches the mask, inside the visible part of its lists.
     */
    public UiNode findAt(int x, int y, int flags) {
        if (!bounds.contains(x, y)) {
            return null;
        }
        // Children are tried from last to first, so the one painted last wins where children
        // overlap; a point outside a parent's bounds never reaches its children.
        for (int i = children.length; --i >= 0;) {
            UiNode found = children[i].findAt(x, y, flags);
            if (found != null) {
                return found;
            }
        }
        return matches(flags) ? this : null;
    }

    private UiNode findVertical(int flags, int dir) {
        Vector v = all(flags);
        UiNode best = null;
        int bestScore = Integer.MAX_VALUE;
        for (int i = 0; i < v.size(); i++) {
            UiNode c = (UiNode) v.elementAt(i);
            // dy is the gap from this node's edge to the candidate's facing edge; a candidate that
            // overlaps or lies on the wrong side has dy below 0 and is skipped.
            int dy = dir < 0 ? bounds.top - c.bounds.bottom : c.bounds.top - bounds.bottom;
            // The vertical gap weighs four times the offset of the centres, and the offset counts
            // twice because sums of left and right are compared. A node 10 below with centres 6
            // apart scores 40 + 12 = 52; on a tie the first in tree order stays. With no candidate
            // the result is null.
            int score = dy * 4 + Math.abs(c.bounds.left + c.bounds.right - bounds.left - bounds.right);
            if (c != this && dy >= 0 && score < bestScore) {
                best = c;
                bestScore = score;
            }
        }
        return best;
    }

    public UiNode findAbove(int flags) {
        return findVertical(flags, -1);
    }

    public UiNode findBelow(int flags) {
        return findVertical(flags, 1);
    }

    private UiNode findStep(int flags, int dir) {
        Vector v = all(flags);
        int n = v.size();
        if (n == 0) {
            return null;
        }
        int i = v.indexOf(this);
        // The search wraps at either end: with 3 matches and this at 2, next gives 0. When this
        // node is not among the matches, next starts at the first and previous at the last.
        i = i < 0 ? (dir > 0 ? 0 : n - 1) : (i + dir + n) % n;
        return (UiNode) v.elementAt(i);
    }

    /** The next matching node in tree order, from the last back to the first. */
    public UiNode findNext(int flags) {
        return findStep(flags, 1);
    }

    public UiNode findPrevious(int flags) {
        return findStep(flags, -1);
    }

    /** The first descendant (not this node) that matches. */
    public UiNode findChild(int flags) {
        for (int i = 0; i < children.length; i++) {
            UiNode found = children[i].findDescendant(flags);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** This node or the first descendant that matches. */
    public UiNode findDescendant(int flags) {
        // Pre-order, so the match nearest the top of the tree in document order wins.
        return matches(flags) ? this : findChild(flags);
    }

    public UiNode findById(int id) {
        // This node is checked first, then its children in order depth first; findByType below
        // searches the same way.
        if (this.id == id) {
            return this;
        }
        for (int i = 0; i < children.length; i++) {
            UiNode found = children[i].findById(id);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    public UiNode findByType(int type) {
        if (this.type == type) {
            return this;
        }
        for (int i = 0; i < children.length; i++) {
            UiNode found = children[i].findByType(type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    public UiNode getByIndex(int index) {
        // Mask 0 takes every node of the tree in order; since -1 is the default index, asking for
        // -1 returns the first node that was never given one.
        Vector v = all(0);
        for (int i = 0; i < v.size(); i++) {
            if (((UiNode) v.elementAt(i)).index == index) {
                return (UiNode) v.elementAt(i);
            }
        }
        return null;
    }

    /** The first enabled focusable child shown whole at the top of this list. */
    public UiNode getHighlighted() {
        for (int i = 0; i < children.length; i++) {
            // Only direct children are checked; a child scrolled partly above the list has its top
            // above bounds.top and is passed over.
            if (children[i].matches(40) && children[i].bounds.top >= bounds.top) {
                return children[i];
            }
        }
        return null;
    }

    public UiNode getParent() { return parent; }
    public UiNode getChild(int i) { return children[i]; }
    public int getChildCount() { return children.length; }
    public int getLayout() { return layout; }
    public void setLayout(int layout) { this.layout = layout; }
    public void setWeight(int weight) { this.weight = weight; }
    public int getAlignment() { return alignment; }
    public void setAlignment(int a) { alignment = a; }
    public int getAnchor() { return anchor; }
    public void setAnchor(int a) { anchor = a; }
    public void setAction(int a) { action = a; }
    public int getAction() { return action; }
    /** The menu index an open action (16, 17) leads to. */
    public int getTarget() { return action >> 10; }
    public void setFocusAction(int a) { focusAction = a; }
    public void setBlurAction(int a) { blurAction = a; }
    public void setCondition(int c) { condition = c; }
    public void setValue(int v) { value = v; }
    public int getIntValue() { return value; }
    public int getFocusAction() { return focusAction; }
    public int getBlurAction() { return blurAction; }
    public boolean isEnabled() { return enabled; }
    public boolean isSelectable() { return (flags & 8) != 0; }
    /**
     * True when the content is taller than the inner box: 300 of content with height 208 and
     * padding 4 gives 300 > 200.
     */
    public boolean isDraggable() { return contentHeight > bounds.getHeight() - 2 * padding; }
    public boolean hasIndex() { return index >= 0; }
    public int getIndex() { return index; }
    public void setIndex(int i) { index = i; }
    public int getType() { return type; }
    public int getSubType() { return layout >> 8; }
    public int getId() { return id; }
    public int getTag() { return value; }
    public int getStep() { return value; }
    public int getFont() { return fontId; }
    public int getTextId() { return textId; }
    public int getMargin() { return marginX; }
    public void setMargin(int x, int y) { marginX = x; marginY = y; }
    public void setColor(int color) { fillColor = color; }
    public void setFocusable(boolean on) { flags = on ? flags | 8 : flags & ~8; }
    public void setSelectedIndex(int i) {
        if (i < children.length) {
            // Clearing the last target lets scrollTo act even when the same child is asked for
            // again; an index at or past the child count is ignored.
            scrolledTo = null;
            scrollTo(children[i]);
        }
    }
    public int getBackgroundImage() { return imageId; }
    public Rect getBounds() { return bounds; }
    public int getOffsetX() { return marginX; }
    public int getOffsetY() { return marginY; }
    public int getScrollX() { return 0; }
    /**
     * Negative, since content moves up as scrollY grows.
     */
    public int getScrollY() { return -scrollY; }

    // ---- scrolling

    private void scrollBy(int dy) {
        scrollY += dy;
        // arrange clamps the new value, so scrolling stops at either end.
        arrange();
    }

    /** Scrolls this list so that the node, once newly given, is shown whole. */
    public void scrollTo(UiNode node) {
        if (node == scrolledTo) {
            return;
        }
        scrolledTo = node;
        UiNode p = node;
        // Climbs to the ancestor that is a direct child of this list; a node outside the list
        // scrolls nothing but is still recorded as the last target.
        while (p != null && p.parent != this) {
            p = p.parent;
        }
        if (p != null) {
            int top = bounds.top + padding, bottom = bounds.bottom - padding;
            if (node.bounds.top < top) {
                scrollBy(node.bounds.top - top);
            } else if (node.bounds.bottom > bottom) {
                // Scrolls just enough to show the bottom, but never so far that the top goes out
                // of view. With an inner box from 10 to 210, a node at 190 to 250 moves 40, while
                // one at 150 to 400 moves 140 so its top sits at 10.
                scrollBy(Math.min(node.bounds.bottom - bottom, node.bounds.top - top));
            }
        }
    }

    private int step() {
        // Two lines of the first child's font, or of this node's own font when it has no children.
        return GameUtil.getFontHeight(children.length > 0 ? children[0].fontId : fontId) * 2;
    }

    public void scrollUp() { scrollBy(-step()); }
    public void scrollDown() { scrollBy(step()); }
    public void startDrag(int x, int y) { dragY = y; dragScroll = scrollY; }
    /**
     * The target is the scroll at drag start minus the finger's movement, and scrollBy receives
     * the difference from the current scroll. Starting at y 100 with scroll 20 and moving to y 70
     * gives scroll 50, so dragging up shows content further down.
     */
    public void drag(int x, int y) { scrollBy(dragScroll - (y - dragY) - scrollY); }
    public void endDrag() { }
}
