package ui;

import core.Rect;
import core.graphics.GraphicsContext;
import ui.screen.BaseScreen;

/**
 * A node of the widget tree that BaseScreen builds from the menu tables.
 */
public class UiNode {
    public static UiNode focusedNode;

    protected int type;
    protected Rect bounds = new Rect();
    protected int fillColor;
    protected int fillMode;
    protected int fixedWidth;
    protected int fontId;
    protected short[] lineCount;
    protected int lineGap;
    protected int marqueeTextId = -1;
    protected int padding;
    protected int textId = -1;

    private UiNode parent;
    private UiNode[] children = new UiNode[0];

    public static void configure(int templates, int styles) {
    }

    protected UiNode newInstance() {
        return new UiNode();
    }

    public void init(int maxWidth, int maxHeight, int template) {
    }

    public void initButton(int boxWidth, int imageId) {
    }

    public void add(UiNode child) {
    }

    public boolean bind(BaseScreen screen) {
        return false;
    }

    public void destroy() {
    }

    public void layout(Rect area, BaseScreen screen) {
    }

    protected void measure(Rect parentSize) {
    }

    public void paint(GraphicsContext g) {
    }

    protected void drawContent(GraphicsContext g, int x, int y, boolean focused, boolean active) {
    }

    protected void drawPulse(GraphicsContext g, boolean focused, boolean active) {
    }

    public UiNode findAt(int x, int y, int flags) { return null; }
    public UiNode findAbove(int flags) { return null; }
    public UiNode findBelow(int flags) { return null; }
    public UiNode findNext(int flags) { return null; }
    public UiNode findPrevious(int flags) { return null; }
    public UiNode findChild(int flags) { return null; }
    public UiNode findById(int id) { return null; }
    public UiNode findByType(int type) { return null; }
    public UiNode findDescendant(int flags) { return null; }
    public UiNode getByIndex(int index) { return null; }
    public UiNode getHighlighted() { return null; }
    public UiNode getContent() { return null; }
    public UiNode getParent() { return parent; }
    public UiNode getChild(int i) { return children[i]; }
    public int getChildCount() { return children.length; }
    public int getLayout() { return 0; }
    public void setLayout(int layout) { }
    public void setWeight(int weight) { }
    public void setButtonLayout(int layout) { }
    public void setButtonWeight(int weight) { }
    public int getAlignment() { return 0; }
    public void setAlignment(int a) { }
    public int getAnchor() { return 0; }
    public void setAnchor(int a) { }
    public void setAction(int a) { }
    public int getAction() { return 0; }
    public int getTarget() { return 0; }
    public void setFocusAction(int a) { }
    public void setBlurAction(int a) { }
    public void setCondition(int c) { }
    public void setValue(int v) { }
    public int getIntValue() { return 0; }
    public int getFocusAction() { return 0; }
    public int getBlurAction() { return 0; }
    public int getSelectAction() { return 0; }
    public boolean isEnabled() { return true; }
    public boolean isSelectable() { return false; }
    public boolean isDraggable() { return false; }
    public boolean hasIndex() { return false; }
    public int getIndex() { return 0; }
    public void setIndex(int i) { }
    public int getType() { return type; }
    public int getSubType() { return 0; }
    public int getId() { return 0; }
    public int getTag() { return 0; }
    public int getStep() { return 0; }
    public int getFont() { return fontId; }
    public int getTextId() { return textId; }
    public int getMargin() { return 0; }
    public void setMargin(int x, int y) { }
    public void setStyle(int style) { }
    public void setColor(int color) { }
    public void setFocusable(boolean on) { }
    public void setSelectedIndex(int i) { }
    public int getBackgroundImage() { return -1; }
    public Rect getBounds() { return bounds; }
    public Rect getClipRect() { return bounds; }
    public int getOffsetX() { return 0; }
    public int getOffsetY() { return 0; }
    public int getScrollX() { return 0; }
    public int getScrollY() { return 0; }
    public int getScrollOffset() { return 0; }
    public void scrollTo(UiNode node) { }
    public void scrollUp() { }
    public void scrollDown() { }
    public void startDrag(int x, int y) { }
    public void drag(int x, int y) { }
    public void endDrag() { }
}
