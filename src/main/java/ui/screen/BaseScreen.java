/*
 * Drives a table-driven menu screen: switchTo reads the current menu's row and its item rows from
 * tables referenced by menuId, builds a UiNode tree, attaches soft keys and restores the saved
 * focus. Input reaches it through step, which calls handleKeyNavigation and then updateSelection,
 * and through handlePointer. Both paths end in applyAction, which decodes an action word into a
 * kind in its low 10 bits and an argument in the bits above. Actions can switch menus, go back
 * through parentIndexes, toggle settings, set the language or sound, and relayout. Settings are a
 * five-entry int array read from record 0 in initialize and written back by saveSettings and
 * dispose, while render paints the tree only once a menu is current.
 */
package ui.screen;

import util.GameUtil;
import common.LanguageChooser;

import core.GameLoop;
import core.GameScreen;
import core.Point;
import core.Rect;
import core.ResourceManager;
import core.device.request.PlatformRequest;
import core.graphics.GraphicsContext;

import ui.UiNode;

import javax.microedition.midlet.MIDlet;

/**
 * General screen with back history and hierarchical
 * boxes/item layout.
 */
public abstract class BaseScreen extends GameScreen {

    protected static final int RESOURCE_MENU = 206;
    protected static final int RESOURCE_SOUND = 197;
    protected static final int RESOURCE_COLOR = 200;
    /**
     * Resource whose references select the tables used here: 0 the menu table, 1 the menu item
     * table, 2 the soft key button table, 3 and 4 the maximum width and height, and 6 and 7 the
     * values handed to UiNode.configure.
     */
    protected int menuId = -1;
    /**
     * Negative means no table: applyColors then returns at once, and kind 23 toggles between the
     * defaults 1 and 0.
     */
    private int colorResourceId = -1;
    /**
     * Set by switchTo to the menu being left, so it is still -1 after the first switch.
     */
    private int previousIndex = -1;
    /**
     * Stays -1 until the first switchTo; while it is negative, render and step do nothing.
     */
    private int currentIndex = -1;
    /**
     * Per-menu back target and saved focus index, allocated on the first switchTo with one entry
     * per menu row and filled with -1; they are stored as bytes, so menu and item indexes must
     * stay within 0..127.
     */
    private byte parentIndexes[];
    private byte savedIndexes[];
    /**
     * Set by the first kind-8 action; while it is true the overlay is painted and the kind-4 check
     * in checkToggle fails.
     */
    private boolean dirty;
    /**
     * Rebuilt by every switchTo, and the old tree is destroyed first.
     */
    private UiNode rootWidget;
    /**
     * Mirrored into the static UiNode.focusedNode by setFocusedWidget.
     */
    private UiNode focusedWidget;
    /**
     * Non-null only between the start of a drag and the type-3 pointer event that ends it.
     */
    private UiNode draggedWidget;
    private Point pressPoint;
    /**
     * Vertical distance from the recorded point that a type-2 pointer event must exceed before a
     * drag begins.
     */
    private static final int PRESS_THRESHOLD = 15;
    /**
     * Rows of the button table for the current menu's soft keys; -1 means no key.
     */
    private int leftSoftKeyIndex = -1;
    private int rightSoftKeyIndex = -1;
    private UiNode leftSoftKey;
    private UiNode rightSoftKey;
    /**
     * Height of the soft key bar after layout, or 0 when the menu has none.
     */
    private int titleHeight;
    /**
     * Passed to GameUtil.applyLanguage by actions of kind 11.
     */
    private int soundResourceId;
    /**
     * bounds holds the full screen size, and clipRect is a copy of it that serves as the layout
     * area for the tree.
     */
    protected Rect bounds = new Rect();
    private Rect clipRect = new Rect();
    /**
     * Five entries: index 1 feeds setMuted, index 3 holds the language index (-1 when none), and
     * index 4 is passed to applyRotation.
     */
    private int settings[];
    protected String appInfo[];
    private boolean initialized;
    /**
     * -1 until a language is chosen; the kind-5 check in checkToggle tests this.
     */
    private int languageIndex = -1;
    protected static boolean localeChosen;
    /**
     * True while switchTo rebuilds the tree, so relayout actions of kind 22 requested during that
     * time are skipped.
     */
    private boolean layoutSuppressed;
    /**
     * Guards switchTo against reentry, so a switch requested from an enter action, a leave action
     * or a hook is dropped.
     */
    private boolean switching;

    /**
     * Returns the node that holds the soft keys, or null.
     */
    protected abstract UiNode findSoftKeyBar(UiNode root);

    /**
     * Returns the node to which the given child is added.
     */
    protected abstract UiNode appendItem(UiNode parent, UiNode child);

    /**
     * Maps a soft key slot (0 for the left key, 1 for the right) to the image id given to
     * UiNode.initButton.
     */
    protected abstract int resolveItemId(int index);

    /**
     * Only the press point is created here; the widget tree and the index arrays appear on the
     * first switchTo.
     */
    protected BaseScreen() {
        pressPoint = new Point();
    }

    /**
     * Loads the application name and version.
     */
    protected void loadContent() {
        // Loads resource 0 first. The name is then upper-cased and joined to the version with one
        // space, so name game and version 1.0 become GAME 1.0 as parameter 730.
        ResourceManager.load(0);
        appInfo = new String[2];
        appInfo[0] = getAppProperty2("MIDlet-Name") + "";
        appInfo[1] = getAppProperty2("MIDlet-Version") + "";
        appInfo[0] = appInfo[0].toUpperCase();
        GameUtil.prepare(189);
        GameUtil.setParam(730, appInfo[0] + " " + appInfo[1]);
    }

    /**
     * Runs initialize only on the first call, so the settings are read once per instance.
     */
    protected void activate() {
        if (!initialized) {
            initialize();
            initialized = true;
        }
    }

    /**
     * Sets the screen bounds and lays out the current widgets.
     *
     * @param w new screen width
     * @param h new screen height
     */
    protected final void onResize(int w, int h) {
        // clipRect is copied from bounds, so the tree is laid out over the whole screen. The soft
        // key anchors are reset before that layout because the bar's alignment depends on them.
        bounds.set(0, 0, w, h);
        this.clipRect.copyFrom(this.bounds);

        if (rootWidget != null) {
            layoutSoftKeys(rootWidget);
            rootWidget.layout(clipRect, this);
        }
    }

    /**
     * Applies the setting dependent resources once initialized and
     * lays out the widgets again.
     */
    protected void refreshScreen() {
        if (initialized) {
            // Colors depend on settings, which exist only after initialize.
            applyColors();
        }
        // Kind 22 with argument 0 relayouts the tree unless switchTo is rebuilding it.
        applyAction(22);
    }

    /**
     * Sets the menu resource.
     */
    protected final void setMenuResource(int resourceId) {
        menuId = resourceId;
    }

    /**
     * Sets the sound resource.
     */
    protected final void setSoundResource(int resourceId) {
        soundResourceId = resourceId;
    }

    /**
     * Sets the color resource.
     */
    protected final void setColorResource(int resourceId) {
        colorResourceId = resourceId;
    }

    /**
     * Renders the current widgets and, if dirty, the overlay. Does nothing
     * while no menu is shown.
     *
     * @param gc the graphics context for rendering screen contents
     */
    protected void render(GraphicsContext gc) {
        // currentIndex is negative until the first switchTo, so nothing is drawn before a menu
        // exists.
        if (currentIndex < 0) {
            return;
        }
        gc.save();
        if (rootWidget != null) {
            // When bind returns true, the tree is laid out again before painting.
            if (rootWidget.bind(this)) {
                rootWidget.layout(clipRect, this);
            }
            if (focusedWidget != null) {
                // The node found with 64 scrolls so the focused widget is visible. The focus fill
                // is drawn before the tree, so the widgets paint over it.
                UiNode item = rootWidget.findChild(64);
                if (item != null) {
                    item.scrollTo(focusedWidget);
                }
                paintItem(gc, focusedWidget);
            }
            rootWidget.paint(gc);
        }
        // The overlay is drawn after restore, outside the saved graphics state, and only once a
        // kind-8 action has set dirty.
        gc.restore();
        if (dirty) {
            paintOverlay(gc);
        }
    }

    /**
     * Returns the selected widget or null.
     */
    public final UiNode getFocusedWidget() {
        return focusedWidget;
    }

    protected void paintItem(GraphicsContext gc, UiNode item) {
        // Fills the item's bounds in opaque red; derived screens can override this to change the
        // focus marker.
        Rect rect = item.getBounds();
        gc.setColor(0xFFFF0000); //red
        gc.fillRect(rect.left, rect.top, rect.getWidth(), rect.getHeight());
    }

    protected void paintOverlay(GraphicsContext gc) {
    }

    /**
     * Called during the update cycle.
     */
    protected void step() {
        // Input is ignored until a menu is shown.
        if (currentIndex < 0) {
            return;
        }
        handleKeyNavigation();
    }

    /**
     * {@inheritDoc}
     */
    protected boolean handlePointer(int eventType, int x, int y) {
        // The superclass sees the event first, and only events it does not consume reach the
        // widget tree.
        if (super.handlePointer(eventType, x, y)) {
            return true;
        }
        if (rootWidget != null) {
            UiNode widget = null;
            switch (eventType) {
                case 1:
                    // Type 1 records the point for the drag threshold. It then focuses a widget
                    // found with 40, or one found with 48 whose type is 24, 23 or 62; any other
                    // hit falls through and returns false.
                    pressPoint.set(x, y);
                    if ((widget = rootWidget.findAt(x, y, 40)) != null) {
                        setFocusedWidget(widget);
                        return true;
                    }
                    if ((widget = rootWidget.findAt(x, y, 48)) != null) {
                        if (widget.getType() == 24 ||
                                widget.getType() == 23 ||
                                widget.getType() == 62) {
                            setFocusedWidget(widget);
                            return true;
                        }
                    }
                    break;
                case 2:
                    if (draggedWidget == null) {
                        // Only vertical movement counts. After type 1 at y 100, a type-2 event at
                        // y 120 gives 20, which is above 15, so a draggable widget found with 64
                        // starts dragging; one at y 110 gives 10 and is not consumed. A widget
                        // that is not draggable still consumes the event once past the threshold.
                        int drag = y - pressPoint.y;
                        if ((widget = rootWidget.findAt(x, y, 64)) != null) {
                            if (Math.abs(drag) > PRESS_THRESHOLD) {
                                if (widget.isDraggable()) {
                                    draggedWidget = widget;
                                    // x is passed as 0 here and in drag, so only y reaches the
                                    // widget.
                                    draggedWidget.startDrag(0, y);
                                }
                                return true;
                            }
                        }
                    } else {
                        draggedWidget.drag(0, y);
                        return true;
                    }
                    break;
                case 3:
                    // Type 3 clears the recorded point and then ends an active drag without
                    // activating anything.
                    pressPoint.set(0, 0);
                    if (draggedWidget != null) {
                        draggedWidget.endDrag();
                        draggedWidget = null;
                        return true;
                    }
                    if ((widget = rootWidget.findAt(x, y, 40)) != null) {
                        // A widget found with 40 activates only if it already has focus, which a
                        // type-1 event on the same widget gives it; the event is consumed either
                        // way.
                        if (widget == focusedWidget) {
                            activateWidget(widget);
                        }
                        return true;
                    }
                    // Widgets found with 48 activate without needing focus.
                    if ((widget = rootWidget.findAt(x, y, 48)) != null) {
                        activateWidget(widget);
                        return true;
                    }
                    break;
            }
        }
        return false;
    }


    protected void onItemDeselected(UiNode item) {
        // Runs the blur action stored on the item.
        applyAction(item.getBlurAction());
    }

    protected void setFocusedWidget(UiNode item) {
        // Disabled items and the item that already has focus are ignored, so refocusing the same
        // item runs no actions.
        if (item.isEnabled() && item != focusedWidget) {
            if (focusedWidget != null) {
                onItemDeselected(focusedWidget);
            }
            // The old item's blur action runs before the new focus action. focusedWidget changes
            // only after the focus action, so that action still sees the previous widget through
            // getFocusedWidget.
            applyAction(item.getFocusAction());
            focusedWidget = item;
            UiNode.focusedNode = focusedWidget;
        }
    }

    private void activateWidget(UiNode item) {
        // Null and disabled items are skipped, so callers can pass focusedWidget even when nothing
        // is focused.
        if (item != null && item.isEnabled()) {
            onItemSelected(item);
        }
    }


    protected void onItemSelected(UiNode item) {
        // Runs the item's main action; derived screens override this to react differently.
        applyAction(item.getAction());
    }


    /**
     * Applies user input to rotate through menu items.
     */
    protected final void handleKeyNavigation() {
        // Only one direction or action is consumed per call, because the checks form an else-if
        // chain.
        if (rootWidget != null) {
            UiNode menu = rootWidget.findChild(64);
            if (menu != null) {
                UiNode item;
                // With menu flag 2 set, focus follows the container's highlighted child, for
                // example after scrolling.
                if (hasFlag(currentIndex, 2) && (item = menu.getHighlighted()) != null && item != focusedWidget) {
                    setFocusedWidget(item);
                }
                // When the container has no child found with 8, up and down scroll it and only the
                // action input does anything else; left and right are consumed with no effect.
                if (menu.findChild(8) == null) {
                    if (consumeUp()) {
                        menu.scrollUp();
                    } else if (consumeDown()) {
                        menu.scrollDown();
                    } else if (consumeLeft()) {
                    } else if (consumeRight()) {
                    } else if (consumeAction()) {
                        activateWidget(focusedWidget);
                    }
                } else {
                    if (focusedWidget != null) {
                        boolean horizontal = false;
                        if (focusedWidget.getParent() != null) {
                            // A parent whose layout has 2 in its low byte counts as horizontal: up
                            // and down then use findAbove and findBelow, while left and right step
                            // through previous and next. In any other layout, up and down step
                            // through previous and next, and left and right do nothing.
                            horizontal = (focusedWidget.getParent().getLayout() & 0xFF) == 2;
                        }
                        if (consumeUp()) {
                            item = horizontal ? focusedWidget.findAbove(40) : focusedWidget.findPrevious(40);
                            if (item != null) {
                                setFocusedWidget(item);
                            }
                        } else if (consumeDown()) {
                            item = horizontal ? focusedWidget.findBelow(40) : focusedWidget.findNext(40);
                            if (item != null) {
                                setFocusedWidget(item);
                            }
                        } else if (consumeLeft()) {
                            if (horizontal && (item = focusedWidget.findPrevious(40)) != null) {
                                setFocusedWidget(item);
                            }
                        } else if (consumeRight()) {
                            if (horizontal && (item = focusedWidget.findNext(40)) != null) {
                                setFocusedWidget(item);
                            }
                        } else if (consumeAction()) {
                            activateWidget(focusedWidget);
                        }
                    }
                }
            } else {
                // Without the container, only the action input works, and it acts on the focused
                // widget.
                if (focusedWidget != null && consumeAction()) {
                    activateWidget(focusedWidget);
                }
            }
            // Soft key handling runs after navigation on every call once a tree exists.
            updateSelection();
        }


    }

    protected void updateSelection() {
        // Column 4 of a button row is a condition checked through checkToggle, and column 3 is the
        // action run when the condition passes.
        int buttonSheet = ResourceManager.getReference(menuId, 2);
        // Flag 131072 goes to the left key and 1310720 to the right. If both are set the left key
        // wins, since only one branch runs.
        if (consumeFlag(131072)) {
            if (leftSoftKeyIndex >= 0 && checkToggle(ResourceManager.getValue(buttonSheet, leftSoftKeyIndex, 4))) {
                applyAction(ResourceManager.getValue(buttonSheet, leftSoftKeyIndex, 3));
            }
        } else if (consumeFlag(1310720)) {
            if (rightSoftKeyIndex >= 0 && checkToggle(ResourceManager.getValue(buttonSheet, rightSoftKeyIndex, 4))) {
                applyAction(ResourceManager.getValue(buttonSheet, rightSoftKeyIndex, 3));
            }
        }
        // Called whether or not a soft key fired.
        takePressedFlags();
    }

    /**
     * {@inheritDoc}
     */
    public boolean checkToggle(int actionInfo) {
        // The check is selected by the low 10 bits, as in applyAction. Kind 4 passes when dirty is
        // false and the resource manager has pending work, kind 5 passes while no language is set,
        // and other kinds go to the superclass.
        switch (actionInfo & 0x03FF) {
            case 4:
                return !dirty && ResourceManager.hasPending();
            case 5:
                return languageIndex < 0;
        }
        return super.checkToggle(actionInfo);
    }

    /**
     * {@inheritDoc}
     */
    public void applyAction(int actionInfo) {
        // The kind sits in the low 10 bits and the argument above them: (3 << 10) | 17 = 3089
        // decodes to kind 17 with argument 3, which pushes menu 3. The shift is signed, so a
        // negative word yields a negative argument.
        int action = actionInfo >> 10;
        switch (actionInfo & 0x03ff) {
            case 16:
                // A plain switch that records no parent, unlike kind 17.
                switchTo(action);
                break;
            case 22:
                if (!layoutSuppressed && rootWidget != null) {
                    rootWidget.layout(clipRect, this);
                }
                break;
            case 8:
                // The first kind-8 action only sets dirty. Later ones, unless the current menu has
                // flag 4, call processPending up to 20 times, stopping as soon as it returns
                // false, and dirty keeps its last result.
                if (!dirty) {
                    dirty = true;
                } else if (!hasFlag(currentIndex, 4)) {
                    int n = 20;
                    do {
                        dirty = ResourceManager.processPending();
                    } while (--n > 0 && dirty);
                }
                break;
            case 11:
                // Argument 5 keeps the current language, or uses 0 if none is set.
                if (action == 5) {
                    action = Math.max(0, languageIndex);
                }
                setLanguage(action);
                GameUtil.applyLanguage(0, action, soundResourceId);
                break;
            case 17:
                pushHistory(action);
                break;
            case 18:
                // Going back keeps the focused item's index when the menu has flag 1 and forgets
                // it otherwise, then switches to the recorded parent.
                if (hasFlag(currentIndex, 1)) {
                    saveFocusedState();
                } else {
                    savedIndexes[currentIndex] = -1;
                }
                switchTo(parentIndexes[currentIndex]);
                break;
            case 19:
                ResourceManager.runCommand(action);
                break;
            case 20:
                ResourceManager.setMode(action);
                break;
            case 21:
                // Writes and commits the whole settings array to record 0.
                saveSettings(0, settings);
                break;
            case 14:
                // Kind 14 stores its argument as setting 1 before applying it; kind 12 applies it
                // without storing it.
                setSetting(1, action);
                setMuted(action != 0);
                break;
            case 12:
                setMuted(action != 0);
                break;
            case 13:
                // Uses setting 4 as stored; this kind ignores its argument.
                applyRotation(settings[4]);
                break;
            case 15:
                // Reapplies the stored language, then recolors and relayouts.
                GameUtil.useLanguage(languageIndex);
                refreshScreen();
                break;
            case 1:
                // Argument 0 gives a delay of 2000, argument 1 gives 6000, and any other argument
                // gives 0; the argument also selects the timer.
                int delay = 0;
                switch (action) {
                    case 0:
                        delay = 2000;
                        break;
                    case 1:
                        delay = 6000;
                        break;
                }
                setTimer(action, delay);
                break;
            case 9:
                // Same as the action input: activates the focused widget, if any.
                activateWidget(focusedWidget);
                break;
            case 10:
                stop();
                break;
            case 23: {
                int index = action;
                final int val = settings[index];
                int onValue = 1;
                int offValue = 0;
                int onAction = 0;
                int i;
                // The color table row whose column 0 matches the setting index supplies the two
                // toggle values (columns 5 and 6) and a follow-up kind (column 7). Without such a
                // row the values are 1 and 0 and the kind is 0.
                if (colorResourceId >= 0 && (i = ResourceManager.findRow(colorResourceId, 0, index)) >= 0) {
                    onValue = ResourceManager.getValue(colorResourceId, i, 5);
                    offValue = ResourceManager.getValue(colorResourceId, i, 6);
                    onAction = ResourceManager.getValue(colorResourceId, i, 7);
                }
                // Any value other than the off value switches to off. With on 1 and off 0, a
                // setting of 0 becomes 1, while 1 or 7 become 0.
                int n = val == offValue ? onValue : offValue;
                setSetting(index, n);
                if (val != n) {
                    // On a change, the follow-up kind runs with the new value as its argument: new
                    // value 1 and kind 12 give (1 << 10) | 12 = 1036, which calls setMuted(true).
                    applyAction((n << 10) | onAction);
                }
                applyColors();
                break;
            }
            default:
                // Unknown kinds go to the superclass with the word still packed.
                super.applyAction(actionInfo);
        }
    }

    /**
     * Stores the given value as saved index 4.
     */
    protected final void setSavedIndex(int index, int i) {
        savedIndexes[4] = (byte) i;
    }

    /**
     * Stores the current item index.
     */
    private void saveFocusedState() {
        // An item without an index leaves the previously saved value in place.
        if (focusedWidget != null && focusedWidget.hasIndex()) {
            savedIndexes[currentIndex] = (byte) focusedWidget.getIndex();
        }
    }

    /**
     * Switches to the given menu and remembers the current one as the
     * menu to return to.
     */
    protected final void pushHistory(int i) {
        // Pushing the menu already shown does nothing. For example, from menu 2, pushHistory(5)
        // records 2 as the parent of 5 and saves menu 2's focus, and a later kind-18 action on
        // menu 5 returns to 2.
        if (i != currentIndex) {
            parentIndexes[i] = (byte) currentIndex;
            saveFocusedState();
            switchTo(i);
        }
    }

    /**
     * Checks the flags of the given menu.
     */
    private boolean hasFlag(int i, int flag) {
        // Flags are the bitmask in column 6 of the menu row. Flag 1 keeps focus across visits,
        // flag 2 makes focus follow the highlighted child, and flag 4 stops kind 8 from processing
        // pending work.
        return (ResourceManager.getValue(ResourceManager.getReference(menuId, 0), i, 6) & flag) != 0;
    }

    /**
     * Returns the index of the current menu.
     */
    public final int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * Returns the index of the previously displayed menu.
     */
    public final int getPreviousIndex() {
        return previousIndex;
    }

    /**
     * Returns the root widget or null.
     */
    protected final UiNode getRootWidget() {
        return rootWidget;
    }

    /**
     * Sets the menu that back leads to from the given menu.
     */
    public final void setParentIndex(int i, int parent) {
        // Sets a back target without switching; the arrays exist only after the first switchTo.
        parentIndexes[i] = (byte) parent;
    }

    public final int getParentIndex(int i) {
        // Returns -1 when no parent has been recorded.
        return parentIndexes[i];
    }

    /**
     * Called before the current index is changed.
     * The old index still remains as current index until
     * this function returns.
     */
    protected void onIndexChanged(int from, int to) {
    }

    /**
     * Called at the end of switchTo with the new index, after the new tree is built, focused and
     * laid out.
     */
    protected void onIndexActivated(int index) {
    }

    /**
     * Switches the current index to the specified index.
     */
    protected final void switchTo(int index) {
        // Returns at once while a switch is already running, so switches requested from enter
        // actions, leave actions or the hooks are dropped.
        if (switching) {
            return;
        }
        switching = true;
        // Suppresses kind-22 layouts until the new tree is complete.
        layoutSuppressed = true;
        onIndexChanged(currentIndex, index);
        int menu = ResourceManager.getReference(menuId, 0);
        // On the first switch only, UiNode is configured and both index arrays are sized by the
        // number of menu table rows.
        if (parentIndexes == null) {
            UiNode.configure(ResourceManager.getReference(menuId, 6),
                    ResourceManager.getReference(menuId, 7));

            int count = ResourceManager.getHeight(menu);
            parentIndexes = new byte[count];
            savedIndexes = new byte[count];
            ResourceManager.fill(parentIndexes, (byte) -1);
            ResourceManager.fill(savedIndexes, (byte) -1);
        }
        // The leave action in column 4 runs while currentIndex still names the old menu and its
        // tree still exists.
        if (currentIndex >= 0) {
            // leave action of the current menu
            int actionInfo = ResourceManager.getValue(ResourceManager.getReference(menuId, 0),
                    currentIndex, 4);
            applyAction(actionInfo);
        }
        // The old tree and every widget reference are cleared before the enter action, so that
        // action sees no tree.
        if (rootWidget != null) {
            rootWidget.destroy();
        }

        rootWidget = null;
        draggedWidget = null;
        focusedWidget = null;
        leftSoftKey = null;
        rightSoftKey = null;
        leftSoftKeyIndex = -1;
        rightSoftKeyIndex = -1;

        previousIndex = currentIndex;
        currentIndex = index;

        int maxWidth = ResourceManager.getReference(menuId, 3);
        int maxHeight = ResourceManager.getReference(menuId, 4);

        // enter action of the new menu
        int enterAction = ResourceManager.getValue(menu, index, 3);
        applyAction(enterAction);

        // Column 0 of the menu row gives the root node's flags.
        int itemFlags = ResourceManager.getValue(menu, index, 0);
        rootWidget = createWidget();
        rootWidget.init(maxWidth, maxHeight, itemFlags);
        UiNode rootBox = rootWidget;
        int menuItem = ResourceManager.getReference(menuId, 1);
        int itemCount = ResourceManager.getHeight(menuItem);

        int action;
        int itemId = 0;
        // Every item table row whose column 8 equals the new index belongs to this menu, in table
        // order. Columns 5, 3 and 4 hold its main, focus and blur actions, column 6 its value and
        // column 7 its condition.
        for (int i = 0; i < itemCount; ++i) {
            action = ResourceManager.getValue(menuItem, i, 8);
            if (action == index) {
                UiNode item = createWidget();
                item.init(maxWidth, maxHeight, ResourceManager.getValue(menuItem, i, 0));
                item.setAction(ResourceManager.getValue(menuItem, i, 5));
                item.setFocusAction(ResourceManager.getValue(menuItem, i, 3));
                item.setBlurAction(ResourceManager.getValue(menuItem, i, 4));
                item.setValue(ResourceManager.getValue(menuItem, i, 6));
                item.setCondition(ResourceManager.getValue(menuItem, i, 7));
                int layout = ResourceManager.getValue(menuItem, i, 2);
                int weight = ResourceManager.getValue(menuItem, i, 1);
                // A negative layout or a weight of -1 (0xffffffff) is not applied.
                if (layout >= 0) {
                    item.setLayout(layout);
                }
                if (weight != 0xffffffff) {
                    item.setWeight(weight);
                }
                // itemId counts selectable items, so they get consecutive indexes for saving
                // focus.
                itemId = addChildItem(rootBox, item, itemId);
            }
        }
        // Column 5 of the menu row; the extra hook runs only when it is not negative.
        int childId = ResourceManager.getValue(menu, index, 5);

        // Let derived implementations process newly added elements
        onBuildItem(rootBox, index);
        if (childId >= 0) {
            onBuildItemExtra(rootBox, index, childId);
        }
        // Binds the tree once, after the hooks have added their nodes.
        rootBox.bind(this);
        // Create the left/right soft keys
        leftSoftKeyIndex = ResourceManager.getValue(menu, index, 1);
        rightSoftKeyIndex = ResourceManager.getValue(menu, index, 2);
        leftSoftKey = createSoftKey(maxWidth, leftSoftKeyIndex, 0);
        rightSoftKey = createSoftKey(maxWidth, rightSoftKeyIndex, 1);

        // Soft keys are added only when the derived screen supplies a bar node.
        UiNode softKeyBar = findSoftKeyBar(rootBox);
        if (softKeyBar != null) {
            softKeyBar.add(leftSoftKey);
            softKeyBar.add(rightSoftKey);
        }
        layoutSoftKeys(rootWidget);

        // Setup saved focused item
        UiNode savedMenu = null;
        // currentIndex already holds the new menu, so this reads the new menu's flag 1 and its
        // saved item index.
        if (hasFlag(currentIndex, 1)) {
            int i = savedIndexes[currentIndex];
            if (i >= 0) {
                savedMenu = rootWidget.getByIndex(i);
            }
        }
        // Falls back to the first node found with 40 when the saved item is missing, disabled or
        // not selectable. setFocusedWidget then fires only the new focus action, because
        // focusedWidget was cleared above.
        if (savedMenu == null || !savedMenu.isEnabled() || !savedMenu.isSelectable()) {
            savedMenu = rootWidget.findChild(40);
        }
        if (savedMenu != null) {
            setFocusedWidget(savedMenu);
        }
        // Laid out directly rather than through kind 22, which is still suppressed at this point.
        rootWidget.layout(clipRect, this);
        layoutSuppressed = false;
        titleHeight = 0;
        if (softKeyBar != null) {
            titleHeight = softKeyBar.getBounds().getHeight();
        }
        // Let derived implementations process stuff after items has been added
        onIndexActivated(currentIndex);

        takePressedFlags();
        consumeAnyPressed();

        switching = false;

    }

    /**
     * Returns the height of title.
     */
    protected final int getTitleHeight() {
        return titleHeight;
    }

    /**
     * Numbers the child only if it is selectable and returns the next free number: three items
     * where the second is not selectable get 0, no index and 1, and 2 is returned. appendItem
     * picks the node that receives the child, which may differ from parent.
     */
    protected final int addChildItem(UiNode parent, UiNode child, int itemId) {
        if (child.isSelectable()) {
            child.setIndex(itemId++);
        }
        UiNode item = appendItem(parent, child);
        item.add(child);
        child.bind(this);
        return itemId;
    }


    /**
     * Called after a set of menu items has been added to the
     * <code>parent</code>. This method can be used by derived implementations
     * to alter the item box before the menu screen is displayed.
     */
    protected void onBuildItem(UiNode parent, int index) {
    }

    /**
     * Called after {@link #onBuildItem(UiNode, int)} if the menu has a
     * non-negative extra value.
     */
    protected void onBuildItemExtra(UiNode parent, int index, int extra) {
    }

    /**
     * Creates an instance of {@link UiNode} or an appropriate
     * derived class. Derived implementations can override this
     * method to create new custom item types.
     */
    protected UiNode createWidget() {
        // Used for the root and every menu item, but not for soft keys, which are created as plain
        // UiNode.
        return new UiNode();
    }

    /**
     * Creates a soft key from the button table, or returns null
     * for a negative button index.
     */
    private UiNode createSoftKey(int boxWidth, int buttonIndex, int imageIndex) {
        // Button table columns: 2 layout, 1 weight, 3 action and 4 condition; updateSelection
        // reads the same action and condition columns.
        int buttonSheet = ResourceManager.getReference(menuId, 2);
        if (buttonIndex >= 0) {
            UiNode item = new UiNode();
            item.initButton(boxWidth, resolveItemId(imageIndex));
            item.setLayout(ResourceManager.getValue(buttonSheet, buttonIndex, 2));
            item.setWeight(ResourceManager.getValue(buttonSheet, buttonIndex, 1));
            item.setAction(ResourceManager.getValue(buttonSheet, buttonIndex, 3));
            item.setCondition(ResourceManager.getValue(buttonSheet, buttonIndex, 4));
            return item;
        }
        return null;
    }

    private void layoutSoftKeys(UiNode rootBox) {
        // Left keys use anchor 36 and right keys 40. With both keys or neither, the bar uses 36 &
        // 40 = 32; with only one key, it copies that key's alignment.
        if (leftSoftKey != null) {
            leftSoftKey.setAlignment(getSoftKeyAnchor(0));
            leftSoftKey.setAnchor(getSoftKeyAnchor(0));
        }
        if (rightSoftKey != null) {
            rightSoftKey.setAlignment(getSoftKeyAnchor(1));
            rightSoftKey.setAnchor(getSoftKeyAnchor(1));
        }
        UiNode softKeyBar = findSoftKeyBar(rootBox);
        if (softKeyBar != null) {
            int anchor = getSoftKeyAnchor(0) & getSoftKeyAnchor(1);
            if (rightSoftKey == null && leftSoftKey != null) {
                anchor = leftSoftKey.getAlignment();
            }
            if (leftSoftKey == null && rightSoftKey != null) {
                anchor = rightSoftKey.getAlignment();
            }
            softKeyBar.setAlignment(anchor);
            softKeyBar.setAnchor(anchor);
        }
    }

    /**
     * Returns the anchor of the left (0) or right (1) soft key.
     */
    private static int getSoftKeyAnchor(int i) {
        return i == 1 ? 40 : 36;
    }

    private void initSettings(boolean onlyDefaults) {
        // An array that already exists keeps its values and only has the language entry reset to
        // -1; a new array starts as five zeros.
        if (settings == null) {
            settings = new int[5];
        }
        settings[3] = -1;
    }

    /**
     * Returns the value of the specified setting.
     */
    public final int getSetting(int i) {
        return settings[i];
    }

    /**
     * Sets the value of the specified setting.
     */
    private void setSetting(int i, int setting) {
        // Only a real change marks record 0 dirty, so setting the same value again leaves the
        // record untouched.
        if (settings[i] != setting) {
            ResourceManager.markDirty(0);
            settings[i] = setting;
        }
    }

    /**
     * Updates the resources that depend on the current settings.
     */
    protected final void applyColors() {
        // Does nothing without a color table or before that table is loaded.
        if (colorResourceId < 0) {
            return;
        }
        if (ResourceManager.isLoaded(colorResourceId)) {
            int count = ResourceManager.getHeight(colorResourceId);
            // For each row, the setting named in column 0 is compared with columns 5 and 6.
            // Matching column 5 sets the variant of image column 1 to column 3, and matching
            // column 6 sets it to column 4; any other value, or a negative image id, changes
            // nothing.
            for (int i = 0; i < count; ++i) {
                int index = ResourceManager.getValue(colorResourceId, i, 0);
                int offSetting = ResourceManager.getValue(colorResourceId, i, 5);
                int onSetting = ResourceManager.getValue(colorResourceId, i, 6);
                int imageId = ResourceManager.getValue(colorResourceId, i, 1);
                int onColor = ResourceManager.getValue(colorResourceId, i, 3);
                int offColor = ResourceManager.getValue(colorResourceId, i, 4);
                int setting = settings[index];
                if (imageId >= 0) {
                    if (setting == offSetting) {
                        GameUtil.setVariant(imageId, onColor);
                    } else if (setting == onSetting) {
                        GameUtil.setVariant(imageId, offColor);
                    }
                }
            }

        }
    }

    /**
     * Called at the start of {@link #initialize()}.
     */
    protected void onInit() {
    }

    /**
     * Returns true if language selection should be
     * enabled. Derived implementations should override
     * this method to enable/disable this feature.
     */
    protected boolean shouldShowLocale() {
        return true;
    }

    /**
     * Loads the settings and applies the language and sound settings.
     */
    protected final void initialize() {
        // onInit runs before any settings exist. The resource manager is then set deferred exactly
        // when shouldShowLocale returns false.
        onInit();
        localeChosen = true;
        ResourceManager.setDeferred(!(localeChosen = shouldShowLocale()));
        settings = ResourceManager.readInts(0);
        // A missing record or status 1 gives defaults. A record of the wrong length is deleted and
        // replaced by defaults marked dirty.
        if (settings == null || ResourceManager.getStatus() == 1) {
            initSettings(true);
        } else if (settings.length != 5) {
            // The number of settings has been changed, reset all settings
            ResourceManager.delete(0);
            settings = null;
            initSettings(true);
            ResourceManager.markDirty(0);
        }
        // Set before the language is chosen, so setLanguage also stores the choice in settings.
        initialized = true;
        languageIndex = settings[3];
        // The stored language, possibly -1, is passed to the chooser; a negative result leaves the
        // language unchanged.
        int selectedIndex = new LanguageChooser().choose(getApp(), GameUtil.getLocales(), languageIndex, true);
        if (selectedIndex >= 0) {
            setLanguage(selectedIndex);
            GameUtil.useLanguage(selectedIndex);
            refreshScreen();
        }
        // Sound follows setting 1 whether or not a language was chosen.
        setMuted(settings[1] != 0);
    }

    /**
     * Returns the selected language index.
     */
    protected final int getLanguage() {
        return languageIndex;
    }

    /**
     * Sets the active language and stores it in the settings once
     * initialized.
     */
    protected final void setLanguage(int code) {
        // Before initialize completes, only the field changes and settings are not touched.
        languageIndex = code;
        if (initialized) {
            setSetting(3, code);
        }
    }

    /**
     * Passes the given request to the platform and stops the application
     * if the platform asks for it. Errors are ignored.
     */
    public static final void quitIfAllowed(String arg) {
        try {
            // Uses the application of the running GameLoop; a true result from
            // PlatformRequest.send stops that loop.
            if (PlatformRequest.send(GameLoop.getInstance().getApp(), arg))
                GameLoop.getInstance().stop();
        } catch (Exception e) {

        }
    }

    /**
     * Returns the requested property or null.
     */
    public final String getAppProperty2(String name) {
        String value = null;
        // Returns null when there is no application or the property is absent; otherwise
        // surrounding whitespace is removed.
        MIDlet application = getApp();
        if (application != null) {
            value = application.getAppProperty(name);
            if (value != null) {
                value = value.trim();
            }
        }
        return value;
    }

    /**
     * Passes the values to the resource manager for the given record and
     * commits them.
     */
    protected static void saveSettings(int recordId, int[] data) {
        // The write comes before the commit, so the commit covers the values just written.
        ResourceManager.writeInts(recordId, data);
        ResourceManager.commit(recordId);
    }

    /**
     * {@inheritDoc}
     */
    protected void dispose() {
        // Settings exist only after initialize, so a screen that was never initialized saves
        // nothing. The save happens before the superclass tears down.
        if (settings != null) {
            saveSettings(0, settings);
        }
        super.dispose();
    }
}
