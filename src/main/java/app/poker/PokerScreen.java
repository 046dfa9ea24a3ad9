/*
 * Runs one poker table screen on top of GameScreen. It shows eight seats on a board that scrolls
 * sideways, the community cards, pots drawn as chip piles, the local player's action buttons with
 * raise and call panels, a side menu, a results list and a multi-tap text entry for forms and
 * chat. updateGame reads keys, eases the scroll and panel offsets and steps the community-card
 * slide-in each frame. The paint methods read those fields together with networkManager and
 * Player2 state. The chip, discard and deal animations share animOffsets: entries 0–15 hold
 * per-seat deal offsets, 16–17 the discard offset and 18–19 the chip offset. initSession must run
 * before any of them, and handlePointer repeats the key paths for touch input.
 */
package app.poker;

import app.GameScreen;
import app.OptionItem;
import app.value.CoinValues;
import app.value.Player2;
import app.value.TypedValue;

import core.GameLoop;
import core.Rect;
import core.ResourceManager;
import core.graphics.GraphicsContext;
import core.math.MathUtil;

import engine.GameEngine;

import ui.UiNode;

import util.GameUtil;

import java.util.Hashtable;
import java.util.Vector;

public final class PokerScreen extends GameScreen {
    /**
     * Vertical offset of each seat's hole cards and bet piles below bottomY, read by getSlotY and
     * getBetY. The two outer seats (0 and 7) sit 68 pixels down, seats 1 and 6 sit 24 down and the
     * four middle seats sit 12 down.
     */
    private static int[] rowOffsets = {68, 24, 12, 12, 12, 12, 24, 68};
    /**
     * Widths of the five raise-slider cells, laid out left to right with a 1-pixel gap after each.
     * Cells 0 and 4 carry the minimum and maximum labels and cell 2 holds the wheel. The painter
     * and the touch hit test in handlePointer both walk this array, so the two stay in step.
     */
    private static int[] lineWidths = {22, 32, 31, 30, 25};
    /**
     * Shortened label ids filled by loadIcons. Indices 0–4 are for the menu entries of table 193
     * and 5–9 are for the fold, check, call, raise and all-in buttons. An entry is -1 where the
     * full label already fits. paintMenu and getActionLabel index it, so loadIcons must have run
     * first.
     */
    private static int[] smallLabelIds;
    /**
     * Per-seat geometry computed once in initSession. slotX and slotY place the seat frame, and
     * slotIconX is the left edge of the seat's hole cards. All three are in board coordinates, and
     * the draw code adds scrollX to them.
     */
    private short[] slotX;
    private short[] slotY;
    private short[] slotIconX;
    private int panelX;
    private int panelY;
    private int panelCenterX;
    private int bottomY;
    /**
     * Current horizontal board scroll. dragOffsetX on the next line is the target, and stepScroll
     * moves scrollX a third of the way toward it each frame.
     */
    private int scrollX = 0;
    private int dragOffsetX = 0;
    private int[] menuOptions;
    private int selectedOption = 0;
    /**
     * How much of the call and raise slide-out panels is still hidden. A full panel width means
     * hidden and 0 means fully out. updateGame eases these with approach.
     */
    private int callPanelOffset = 0;
    private int raisePanelOffset = 0;
    /**
     * Selected raise-slider cell. -1 means none, 0 is the minimum, 1–3 are the step cells and 4 is
     * the maximum. Keys jump 0→2→4, while touch can pick cells 0, 2 and 4 directly.
     */
    private int raiseCursor = -1;
    private long betAmount = 0L;
    /**
     * Index of the first results-list row shown by paintBoard. canScroll limits it and handleSwipe
     * and updateGame change it.
     */
    private int rowScroll = 0;
    /**
     * Phase of the raise wheel in MathUtil angle units. rotateWave keeps it modulo 1024, and the
     * wheel painter turns it into line positions.
     */
    private int waveAngle = 0;
    private int cursorIndex = 0;
    /**
     * How far the action-button column is pushed below the screen: 0 when fully shown and
     * getPanelHeight() when hidden. menuOffsetY on the next line does the same for the side menu.
     */
    private int scrollAmount = 0;
    private int menuOffsetY = 0;
    private boolean menuOpen = false;
    /**
     * Index of the community card now sliding in, or -1 when none is. animOffset on the next line
     * is the card's remaining x offset, which counts down from the screen width to 0.
     */
    private int animStage = -1;
    private int animOffset = 0;
    private boolean dealFinished = false;
    /**
     * Countdown set to 48 by onLevel and decremented once per updateGame. While it is positive
     * isAutoAdvance is true, and drawSlotChips uses 32 minus this value to time the card reveal in
     * the results view.
     */
    private int highlightTicks = 0;
    private boolean awaitingResult = false;
    private int levelIndex = 0;
    private boolean pendingRestart = false;
    /**
     * The local hole cards packed as first byte shifted left by 8 plus second byte. onSeatAction
     * saves them before a discard clears the player's cards, and paintPlayerActions unpacks them.
     */
    private int revealedCards = 0;
    /**
     * Chips currently flying from a seat to the pot. onSeatAction copies them from pendingChips,
     * and they are drawn at the chip-animation offset and subtracted from the pot pile while the
     * animation runs.
     */
    private long movingChips = 0L;
    private int[] animOffsets;
    /**
     * Three indices into CoinValues.amounts chosen by computeRange as the raise step sizes. All
     * three are -1 when there is only one allowed amount. It stays null until computeRange first
     * runs, and the readers then fall back to index 0.
     */
    private int[] raiseSteps = null;
    private boolean idleMarked = false;
    /**
     * State of the sliding message panel. messageShift is how far it has risen, messageTarget is
     * where it is heading, messageType is the text id, and messageLines caches the wrapped text. A
     * null messageLines makes paintMessage wrap the text again.
     */
    private int messageShift = 0;
    private int messageTarget = 0;
    private int messageType = 0;
    private short[] messageLines;
    private int lastTick = 0;
    /**
     * Multi-tap text entry state. textCursor is the position inside the current key's character
     * group, lastKeyTime and lastKey decide whether the next press cycles or inserts, and
     * textLength is the caret index that getCaretPosition reports.
     */
    private byte textCursor = 0;
    private long lastKeyTime;
    private int lastKey = 0;
    private int textLength = 0;
    /**
     * Caret blink clock. isTyping flips cursorVisible each time 500 ms have passed since
     * blinkTime.
     */
    private long blinkTime = 0L;
    private boolean cursorVisible = true;
    /**
     * Chat target taken from the bits above the low ten of action 56. It is -1 when none was
     * given, which applyAction 57 uses for table messages.
     */
    private int selectedTarget = -1;
    /**
     * Chat mode set by activateMenuItem. applyAction 57 sends a table message for 1, a team
     * message for 2 and a private message otherwise. Menu entry 143 sets it to 3, and 0 means no
     * chat form.
     */
    private int inputMode = 0;
    /**
     * Wall-clock time of the last manual or animation-driven seat scroll. canAutoScroll holds off
     * following the active seat for 1000 ms after it, then resets it to 0.
     */
    private long lastTouchTime = 0L;
    private int inputTarget = -1;
    /**
     * Carousel slide state. movingRight and lastFocus record the direction and the previous entry.
     * scrollMomentum is the remaining slide distance in 10-bit fixed point, which drawItem decays.
     */
    private boolean movingRight = true;
    private int lastFocus = 0;
    private int scrollMomentum = 0;
    /**
     * Frame count and x position at the start of the last touch. The raise-wheel drag measures
     * movement and speed from them.
     */
    private int pressTime = 0;
    private int dragStartX = 0;
    /**
     * Form kind chosen by openForm (0, 1, 2 or 3). It decides the length limit, where the text
     * comes from and how applyAction 57 and 58 finish or cancel the form.
     */
    private int formMode;
    /**
     * Maximum length for the form text. -1 means unlimited, which handleTextInput treats as
     * 100000.
     */
    private int maxInputLength;
    private long actionTime = 0L;
    private long dealStartTime = 0L;
    /**
     * One bit per seat for the deal animation. pendingMask holds seats still waiting for their
     * card in this round, and doneMask holds seats whose card is in flight.
     */
    private short pendingMask = 0;
    private short doneMask = 0;

    /**
     * True once initSession has allocated animOffsets. The animation and seat-drawing code indexes
     * that array.
     */
    public final boolean isInitialized() {
        return this.animOffsets != null;
    }

    /**
     * Width of two overlapping hole cards, 1.5 card widths: a 20-pixel card gives 40 - 10 = 30.
     */
    private static int getHandWidth() {
        int cardWidth = ResourceManager.getWidth(4);
        return (cardWidth << 1) - (cardWidth >> 1);
    }

    /**
     * Sets up seat geometry from the board image width and the screen size, parks the
     * community-card animation and banner, and allocates the 20 animation offsets. The parent's
     * setup runs first.
     */
    @Override
    protected final void initSession() {
        super.initSession();
        this.setLayoutId(209);
        this.slotX = new short[8];
        this.slotY = new short[8];
        this.slotIconX = new short[8];
        int boardWidth = ResourceManager.getWidth(66);
        int cellWidth = ResourceManager.getWidth(9);
        Rect r = this.getScreenRect();
        this.panelX = (r.getWidth() - boardWidth) / 2;
        this.panelCenterX = this.panelX + (boardWidth - boardWidth) / 2;
        this.panelY = r.getHeight() - ResourceManager.getHeight(66);
        this.bottomY = this.panelY + 18;
        this.raisePanelOffset = getRaisePanelWidth();
        this.callPanelOffset = getCallPanelWidth();
        // Centres a row of eight cells with 17-pixel gaps on the board. Seven gaps of 17 give the
        // 119 added to eight cell widths.
        int startX = this.panelX + (boardWidth - (cellWidth * 8 + 119)) / 2;
        // Width of a seat's card block plus its chip piles: the hand width, a 1-pixel gap, then
        // five chip widths less 12. getBetX places the piles just right of the cards in the same
        // way.
        int iconSize = getHandWidth() + 1 + (ResourceManager.getWidth(55) * 5 - 12);
        for (int i = 0; i < 8; i++) {
            this.slotX[i] = (short) (startX + i * (cellWidth + 17));
            // Seats 0 and 7 sit 8 pixels lower (y 40) than the six inner seats (y 32).
            this.slotY[i] = (short) (32 + (i != 0 && i != 7 ? 0 : 8));
            // The outer seats pin their card blocks 18 pixels inside the board's left and right
            // edges. Inner seats centre the block under their cell, which can be narrower than the
            // block and give a negative inset.
            if (i == 0) {
                this.slotIconX[i] = (short) (this.panelCenterX + 18);
            } else if (i == 7) {
                this.slotIconX[i] = (short) (this.panelCenterX + boardWidth - (iconSize + 18));
            } else {
                this.slotIconX[i] = (short) (this.slotX[i] + (cellWidth - iconSize) / 2);
            }
        }
        this.animStage = -1;
        this.bannerAngle = -1;
        this.animOffsets = new int[20];
    }

    /**
     * Defers the end of a round while an animation is running in state 14 by setting
     * awaitingResult. onActionFinished calls finishRound again when the animation ends, and
     * onEvent type 31 cancels the wait. Otherwise it clears the timer, list scroll and banner,
     * delegates, and starts banner 372 if a results script still has entries to show.
     */
    @Override
    public final void finishRound() {
        if (this.isAnimating() && this.getState() == 14) {
            this.awaitingResult = true;
        } else {
            this.animation = 0;
            this.awaitingResult = false;
            this.turnTimerMax = 0;
            this.rowScroll = 0;
            this.bannerAngle = -1;
            super.finishRound();
            if (this.isRosterActive() && this.scriptIndex < this.scriptLength) {
                this.bannerAngle = 0;
                this.bannerTextId = 372;
                return;
            }
        }
    }

    @Override
    public final void closeResults() {
        // Hides the banner only when it is the results banner started by finishRound. Other
        // banners keep running.
        if (this.bannerTextId == 372) {
            this.bannerAngle = -1;
        }
        super.closeResults();
    }

    /**
     * Paints the table in font 6 and restores the caller's font at the end. The message panel is
     * painted in the caller's font, which is why the font is swapped around paintMessage.
     */
    protected final void paintScreen(GraphicsContext g) {
        boolean tableFocused = this.getFocusIndex() == 43;
        int savedFont = g.getFont();
        g.setFont(6);
        // The live table path runs outside both results (roster) views. In those views drawTurn
        // paints the table itself while the results script runs.
        if (!this.isRosterActive() && !this.isRosterSecondary()) {
            if (tableFocused) {
                this.paintTable(g, false);
                this.drawSlotChips(g);
                if (!this.isSaveAllowed() && !this.isGameOver()) {
                    // The overlay backdrop is centred on image 159, with text vertically centred
                    // inside its height.
                    this.drawOverlayBackdrop(g, (this.getScreenRect().getWidth() - ResourceManager.getWidth(159)) / 2, 0, 6,
                            (ResourceManager.getHeight(159) - GameUtil.getFontHeight(6)) / 2);
                }
                // The message panel is painted while it is visible or still heading up, so it can
                // also slide back down to 0.
                if (this.messageShift > 0 || this.messageTarget > 0) {
                    int tableFont = g.getFont();
                    g.setFont(savedFont);
                    this.paintMessage(g);
                    g.setFont(tableFont);
                }
                this.paintPlayerActions(g);
            }
        } else {
            this.drawTurn(g);
            if (tableFocused && (this.messageShift > 0 || this.messageTarget > 0)) {
                int tableFont = g.getFont();
                g.setFont(savedFont);
                this.paintMessage(g);
                g.setFont(tableFont);
            }
        }
        g.setFont(savedFont);
    }

    /**
     * Draws a progress bar whose right edge is at x 230. Image 51 is clipped to the network
     * progress percent over background image 116, and a blinking status text is drawn left of the
     * bar. Text 400 replaces 399 once a results view has shown all its script entries.
     */
    protected final void paintLoadingBar(GraphicsContext g) {
        if (this.isLoading()) {
            boolean complete = (this.isRosterActive() || this.isRosterSecondary()) && this.scriptIndex >= this.scriptLength;
            int textId = 399;
            if (complete) {
                textId = 400;
            }
            int x = 230 - ResourceManager.getWidth(116);
            // Filled width is a share of image 51: a 100-pixel bar at 37 percent fills 37 pixels.
            // Nothing is drawn at 0.
            int filled = ResourceManager.getWidth(51) * this.networkManager.getProgress() / 100;
            if (filled > 0) {
                g.drawImage(116, x, 29, 20);
                g.saveClip();
                g.setClip(x, 29, filled, ResourceManager.getHeight(51));
                g.drawImage(51, x, 29, 20);
                g.restoreClip();
            }
            x -= 4;
            // blinking status text
            if (this.getFrameCount() % 20 > 10) {
                // The text is visible on frames 11–19 of every 20, so 9 of each 20 frames. Font
                // and colour are saved and restored around the draw.
                int savedFont = g.getFont();
                int savedColor = g.getColor();
                g.drawString(textId, x - 1, 29, 24);
                g.setFont(savedFont);
                g.setColor(savedColor);
            }
        }
    }

    /**
     * Meter geometry used by the parent class. The width is image 159 less 6 pixels, and the base
     * is a further 6 less.
     */
    protected final int getMeterBase() {
        return this.getMeterWidth() - 6;
    }

    protected final int getMeterWidth() {
        return ResourceManager.getWidth(159) - 6;
    }

    /**
     * After a successful flush, drops a message of type 203 or type 0 by sending the panel down.
     * If the panel is already fully down, it shows the waiting message for the current phase
     * instead.
     */
    @Override
    public final boolean flushPending() {
        boolean result = super.flushPending();
        if (result && (this.messageType == 203 || this.messageType == 0)) {
            this.messageTarget = 0;
            if (this.messageShift == 0) {
                this.showWaitingMessage(this.networkManager.getPhase());
            }
        }
        return result;
    }

    /**
     * Wraps the message text lazily at 180 pixels in font 4 and eases messageShift toward
     * messageTarget. It tiles backing image 134 downward from the panel top until the text height
     * is covered, then draws the text centred. A 203 message that has fully dropped is replaced by
     * the waiting message.
     */
    private void paintMessage(GraphicsContext g) {
        int savedFont = g.getFont();
        g.setFont(4);
        Rect r = this.getScreenRect();
        int width = r.getWidth();
        int height = r.getHeight();
        if (this.messageLines == null) {
            this.messageLines = GameUtil.wrapText(this.messageType, 4, 180);
        }
        this.messageShift = GameScreen.easeTowards(this.messageShift, this.messageTarget, 300);
        int arrowHeight = ResourceManager.getHeight(134);
        // The panel top is messageShift pixels above the screen bottom. The tiling stops once the
        // wrapped text height below that top is covered.
        int yTarget = height - this.messageShift + GameUtil.getLinesHeight(this.messageLines, 4);
        for (int curY = height - this.messageShift; curY < yTarget; curY += arrowHeight) {
            g.drawImage(134, width >> 1, curY, 17);
        }
        g.drawWrappedText(this.messageType, this.messageLines, width >> 1, height - this.messageShift, 17);
        if (this.messageShift == 0 && this.messageType == 203) {
            this.showWaitingMessage(this.networkManager.getPhase());
        }
        g.setFont(savedFont);
    }

    /**
     * Shows waiting text 206 in a 100-pixel panel, but only when the given phase is 0 and the game
     * is not over. Clearing messageLines makes paintMessage wrap the new text.
     */
    private void showWaitingMessage(int phase) {
        if (phase == 0 && !this.isGameOver()) {
            this.messageTarget = 100;
            this.messageType = 206;
            this.messageLines = null;
        }
    }

    /**
     * When screen 44 opens and the local player has a positive avatar id, searches the first root
     * child with id 45. Each item in it is checked for a child with id 47 whose int value equals
     * the avatar id, and a matching item takes focus. The search continues after a match, so the
     * last matching item keeps focus.
     */
    @Override
    protected final void onIndexActivated(int index) {
        super.onIndexActivated(index);
        Player2 player;
        if (index == 44 && (player = Player2.getLocal()) != null && player.getAvatarId() > 0) {
            UiNode menu = this.getRootWidget();
            int len = menu.getChildCount();
            for (int i = 0; i < len; i++) {
                UiNode group = menu.getChild(i);
                if (group.getId() == 45) {
                    int gLen = group.getChildCount();
                    for (int j = 0; j < gLen; j++) {
                        OptionItem item = (OptionItem) group.getChild(j);
                        int iLen = item.getChildCount();
                        for (int k = 0; k < iLen; k++) {
                            OptionItem child = (OptionItem) item.getChild(k);
                            if (child.getId() == 47 && child.getIntValue() == player.getAvatarId()) {
                                this.setFocusedWidget(item);
                                break;
                            }
                        }
                    }
                    return;
                }
            }
        }
    }

    /**
     * Draws image 23 for item 44 only, at the item's position plus its parent's scroll. It is
     * shifted by the gap between the container top and its first child's top and clipped to the
     * container bounds.
     */
    protected final void paintItem(GraphicsContext g, UiNode item) {
        if (item.getId() == 44) {
            UiNode outer = item.getParent();
            Rect outerRect = outer.getBounds();
            UiNode child = outer.getChild(0);
            int shift = outerRect.top - child.getBounds().top;
            g.saveClip();
            g.setClip(outerRect.left, outerRect.top, outerRect.getWidth(), outerRect.getHeight());
            Rect r = item.getBounds();
            g.drawImage(23, r.left + item.getOffsetX() + item.getParent().getScrollX(),
                    r.top + item.getOffsetY() + item.getParent().getScrollY() + shift, 20);
            g.restoreClip();
        }
    }

    /**
     * Counts how many results rows fit, using the same layout as paintBoard. With effY 280, padTop
     * 60, banner band 24 and 30-pixel rows, (280-60-24+2)/32 = 6. If more rows than that exist,
     * arrow bands of fallbackH are reserved top and bottom: with fallbackH 20, (280-20-80+2)/32 =
     * 5. The result never exceeds rowCount.
     */
    private int getVisibleRows() {
        Rect r = this.getScreenRect();
        int screenY = r.getHeight();
        boolean ended = this.isGameOver() && this.connection != null && this.connection.hasEnded();
        int lineH = ResourceManager.getHeight(1);
        int extraH = ResourceManager.getHeight(62) + 4;
        int timerH = ended ? 0 : ResourceManager.getHeight(16);
        int padTop = 16 + ResourceManager.getHeight(124) + (ended ? 0 : timerH + 8);
        int effY = screenY - 3 - (ResourceManager.getHeight(161) + 8);
        // The +2 allows for the last row having no 2-pixel gap after it.
        int rawVisible = (effY - padTop - extraH + 2) / (lineH + 2);
        int fallbackH = ResourceManager.getHeight(91) + 4;
        int fallbackVisible = (effY - fallbackH - (padTop + fallbackH) + 2) / (lineH + 2);
        boolean paged = this.rowCount > rawVisible;
        return Math.min(this.rowCount, paged ? fallbackVisible : rawVisible);
    }

    /**
     * Paints the results list. It draws the background and header, a turn timer or status text,
     * the player rows with a banner row inserted, the scroll arrows, a bottom-left button sized to
     * its label, and the side menu. Its layout numbers must match getVisibleRows and canScroll,
     * which repeat them for scrolling.
     */
    protected final void paintBoard(GraphicsContext g) {
        Rect r = this.getScreenRect();
        int screenX = r.getWidth();
        int screenY = r.getHeight();
        boolean ended = this.isGameOver() && this.connection != null && this.connection.hasEnded();
        int timerH = ended ? 0 : ResourceManager.getHeight(16);
        int frameH = ResourceManager.getHeight(80);
        int timerY = 8 + ResourceManager.getHeight(124) + 8;
        // Centres timer frame image 80 inside the timer band: (timerH - frameH) >> 1 below timerY.
        int frameY = timerY + (timerH - frameH >> 1);
        GameScreen.drawBackground(g, this.backgroundImage, 56);
        // Centres the header and clamps it to x 0 when it is wider than the screen.
        int headerX = Math.max(this.getScreenWidth() - ResourceManager.getWidth(124) >> 1, 0);
        g.drawImage(124, headerX, 2, 20);
        int savedFont = g.getFont();
        g.setFont(4);
        // Centres label 376 in the part of the header right of its first 76 pixels.
        g.drawString(376, headerX + 76 + (ResourceManager.getWidth(124) - 76 >> 1), 2 + (ResourceManager.getHeight(124) >> 1), 3);
        g.setFont(savedFont);
        int cardW = ResourceManager.getWidth(72);
        int rowW = ResourceManager.getWidth(1);
        int lineH = ResourceManager.getHeight(1);
        int baseX = screenX - rowW >> 1;
        int bannerH = ResourceManager.getHeight(62);
        int extraH = bannerH + 4;
        int padTop = 16 + ResourceManager.getHeight(124) + (ended ? 0 : timerH + 8);
        int effY = screenY - 3 - (ResourceManager.getHeight(161) + 8);
        int listH = effY - padTop;
        int rawVisible = (listH - extraH + 2) / (lineH + 2);
        int fallbackH = ResourceManager.getHeight(91) + 4;
        int pagedTop = padTop + fallbackH;
        int pagedBottom = effY - fallbackH;
        int pagedH = pagedBottom - pagedTop;
        boolean paged = this.rowCount > rawVisible;
        int visibleCount = this.getVisibleRows();

        // turn timer at top-center
        int timeLeft = 0;
        // No timer is read once the game is over and the connection has ended.
        if (!ended) {
            timeLeft = this.networkManager.getTurnTimeLeft();
        }
        if (timeLeft > 0) {
            // Latches the first time left seen as the full bar length, so the bar then shrinks in
            // proportion. With a maximum of 30, 12 left and a 100-pixel bar, 40 pixels are shown.
            // finishRound and the no-timer branch reset it to 0.
            if (this.turnTimerMax == 0) {
                this.turnTimerMax = timeLeft;
            }
            g.drawImage(80, this.getScreenWidth() >> 1, frameY, 17);
            int total = ResourceManager.getWidth(31);
            int height = ResourceManager.getHeight(31);
            int tleft = (this.getScreenWidth() - total) / 2;
            int ttop = frameY + (frameH - height >> 1);
            g.saveClip();
            g.setClip(tleft, ttop, total * timeLeft / this.turnTimerMax, height);
            g.drawImage(31, tleft, ttop, 20);
            g.restoreClip();
            g.drawString(396, this.getScreenWidth() >> 1, frameY + (ResourceManager.getHeight(80) >> 1), 3);
        } else if (this.isRosterSecondary() && !ended) {
            this.turnTimerMax = 0;
            g.drawImage(16, this.getScreenWidth() >> 1, timerY, 17);
            GameScreen.drawFittedString(3, g, 206, 6, this.getScreenWidth() >> 1, timerY + (timerH >> 1), 3,
                    this.getScreenWidth() - 8, true);
        }

        // Centres the visible rows vertically, either in the paged area between the arrow bands or
        // in the whole list area.
        int py = paged ? pagedTop + (pagedH - visibleCount * (lineH + 2) >> 1)
                : padTop + (listH - visibleCount * (lineH + 2) >> 1);
        // The banner (image 62) goes before the first row with no chips left, or nowhere if every
        // row has chips.
        int seatIdx = -1;
        for (int i = 0; i < this.rowChips.length; i++) {
            if (this.rowChips[i] <= 0L) {
                seatIdx = i;
                break;
            }
        }
        int c = 0;
        int midY = lineH >> 1;
        // The name and status lines sit a quarter row height plus 1 above and below the middle
        // line: a 40-pixel row puts them at 9, 20 and 31.
        int upperY = midY - ((lineH >> 2) + 1);
        int lowerY = midY + ((lineH >> 2) + 1);
        int textX = baseX + 4;

        // rows of players
        for (int row = 0; row < this.rowCount + 1; row++) {
            // Counts slots from rowScroll. One extra slot is allowed while the banner has not been
            // scrolled past, because the banner uses a slot of its own. With no banner (seatIdx
            // -1), rowScroll is never below 0, so no extra slot is added.
            if (c >= this.rowScroll && c < this.rowScroll + visibleCount + (this.rowScroll > seatIdx ? 0 : 1)) {
                if (row == seatIdx) {
                    g.drawImage(62, baseX, py, 20);
                    py += bannerH + 2;
                } else {
                    // Rows after the banner map to the seat one below, since the banner used a row
                    // index.
                    int seat = seatIdx > -1 && row > seatIdx ? row - 1 : row;
                    if (this.isRowHighlighted(seat)) {
                        g.drawImage(52, baseX, py, 20);
                    } else {
                        g.drawImage(1, baseX, py, 20);
                    }
                    int xx = baseX + 62;
                    int textW = xx - 4 - textX;
                    String name = this.rowNames[seat];
                    // A row with no name that belongs to the local row id falls back to the local
                    // player's name.
                    if (name == null && this.rowIds[seat] == this.localRowId) {
                        name = this.getLocalName(true);
                    }
                    if (name != null) {
                        GameUtil.setString(165, name);
                        GameScreen.drawFittedString(3, g, 165, 6, textX, py + upperY, 6, textW, true);
                    }
                    GameUtil.setString(165, GameScreen.formatChips(this.rowChips[seat]));
                    GameScreen.drawFittedString(3, g, 165, 6, textX, py + midY, 6, textW, true);
                    // Status text is 386 when chips remain. Otherwise it is 153 for a sitting-out
                    // row and 387 for the rest. The line is skipped for a row at exactly 0 chips
                    // that is not sitting out.
                    int info = this.rowChips[seat] > 0L ? 386 : this.isRowSittingOut(seat) ? 153 : 387;
                    if (this.rowChips[seat] != 0L || this.isRowSittingOut(seat)) {
                        GameUtil.setString(165, GameUtil.getString(info));
                        GameScreen.drawFittedString(3, g, 165, 6, textX, py + lowerY, 6, textW, true);
                    }
                    // Seven cards per row with 4-pixel gaps and an extra 8 pixels after the fifth
                    // card, so the row splits into a group of five and a group of two. isBoardCard
                    // decides which cards get the overlay.
                    int step = cardW + 4;
                    for (int card = 0; card < 7; card++) {
                        byte iconIdx = this.getRowCard(seat, card);
                        boolean highlight = this.isRowCardMarked(seat, card);
                        boolean isFinal = GameScreen.isBoardCard(card);
                        drawCard(g, xx, py + 4, iconIdx, highlight, isFinal);
                        xx += step + (card == 4 ? 8 : 0);
                    }
                    py += lineH + 2;
                }
            }
            c++;
        }

        // scroll arrows
        if (paged) {
            // The up arrow shows while rowScroll is above 0. The down arrow is pushed below the
            // banner height when the banner is inside the visible window.
            if (this.canScroll(true)) {
                g.drawImage(91, screenX >> 1, padTop + 2, 17);
            }
            if (this.canScroll(false)) {
                g.drawImage(29, screenX >> 1, pagedBottom + 2
                        + (this.rowScroll <= seatIdx && this.rowScroll + visibleCount > seatIdx ? ResourceManager.getHeight(62) : 0), 17);
            }
        }

        // dock button, stretched when the label is wider than the image
        int dockX = ResourceManager.getWidth(161);
        // Worked case: image 161 is 60 wide and the label needs 80, so excess is 20. The left 32
        // pixels of the image are kept, then the image is redrawn 20 pixels further right from x
        // 30, giving one 80-pixel button from x 2 to x 82 with the label centred at x 42.
        int dockH = ResourceManager.getHeight(161);
        int dockY = r.getHeight() - 3;
        int totalW = GameUtil.getTextWidth(170, savedFont) + 4;
        if (totalW < dockX) {
            g.drawImage(161, 2, dockY, 36);
            totalW = dockX;
        } else {
            int excess = totalW - dockX;
            int half = dockX >> 1;
            g.saveClip();
            g.setClip(2, dockY - dockH, half + 2, dockH);
            g.drawImage(161, 2, dockY, 36);
            g.setClip(half + 2 - 2, dockY - dockH, dockX, dockH);
            g.drawImage(161, excess + 2, dockY, 36);
            g.restoreClip();
        }
        g.drawString(170, 2 + (totalW >> 1), dockY - (dockH >> 1), 3);
        this.paintMenu(g);
    }

    /**
     * Up is possible while rowScroll is above 0. Down is possible while the window has not reached
     * the end, counting one more slot when paged because the banner uses one. For example, 10 rows
     * with 5 visible stop at rowScroll 6.
     */
    private boolean canScroll(boolean up) {
        if (up) {
            return this.rowScroll > 0;
        }
        int visible = this.getVisibleRows();
        return this.rowScroll + visible < this.rowCount + (this.rowCount <= visible ? 0 : 1);
    }

    /**
     * Draws a face card for values 0 and up, picking the suit image from getSuit and the rank font
     * by suit: suits 0 and 2 use rank font 2 and the others font 0. A marked card gets frame image
     * 113 one pixel outside, and boardCard adds overlay image 35. Negative values such as the -2
     * used for hidden cards draw card back image 4.
     */
    private static void drawCard(GraphicsContext g, int x, int y, byte value, boolean marked, boolean boardCard) {
        if (value > -1) {
            int suit = GameScreen.getSuit(value);
            int rank = GameScreen.getRank(value) - 1;
            boolean red = suit == 0 || suit == 2;
            if (marked) {
                g.drawImage(113, x - 1, y - 1, 20);
            }
            g.drawImage(suit == 0 ? 72 : suit == 2 ? 168 : suit == 1 ? 48 : 112, x, y, 20);
            g.drawRank(red ? 2 : 0, x + 3, y + 3, rank);
            if (boardCard) {
                g.drawImage(35, x, y, 20);
            }
            return;
        }
        // card back
        g.drawImage(4, x, y, 20);
    }

    /**
     * While a results script still has entries and the table is focused, paints the live table on
     * top of the parent's drawing.
     */
    @Override
    protected final void drawTurn(GraphicsContext g) {
        super.drawTurn(g);
        if (this.isTableFocused() && this.scriptIndex < this.scriptLength) {
            this.paintTable(g, false);
            this.drawSlotChips(g);
            if (!this.isSaveAllowed() && !this.isGameOver()) {
                this.drawOverlayBackdrop(g, (this.getScreenRect().getWidth() - ResourceManager.getWidth(159)) / 2, 0, 6,
                        (ResourceManager.getHeight(159) - GameUtil.getFontHeight(6)) / 2);
            }
            this.paintPlayerActions(g);
        }
    }

    /**
     * Starts the 48-tick highlight countdown that isAutoAdvance and the results reveal use.
     */
    @Override
    protected final void onLevel(int level) {
        super.onLevel(level);
        this.highlightTicks = 48;
    }

    protected final boolean isAutoAdvance() {
        return this.highlightTicks > 0;
    }

    /**
     * The local player may act only when the menu is closed, the active seat is theirs and no
     * earlier action is waiting for the server.
     */
    private boolean isSelectionAllowed() {
        return !this.menuOpen && this.networkManager.getActiveSeat() == GameScreen.getLocalPlayer().getSeat()
                && !this.networkManager.isActionPending();
    }

    /**
     * A value of 0 means no card, so nothing is drawn. The small flag becomes the board overlay
     * flag of drawCard.
     */
    private void drawOption(GraphicsContext g, byte value, int x, int y, boolean small) {
        if (value != 0) {
            drawCard(g, x, y, value, false, small);
        }
    }

    /**
     * Height of a full five-button column (top 26, three middles 59, bottom 146) plus one image
     * 161. The button column and the side menu both use it as their fully hidden offset.
     */
    private static int getPanelHeight() {
        return 3 * ResourceManager.getHeight(59) + ResourceManager.getHeight(146) + ResourceManager.getHeight(26)
                + ResourceManager.getHeight(161);
    }

    /**
     * Paints the local player's hole cards, chip count, action buttons with the raise and call
     * panels, and the leave button, then the banner and the side menu. The menu is painted last so
     * it covers the buttons.
     */
    private void paintPlayerActions(GraphicsContext g) {
        Rect sr = this.getScreenRect();
        int screenY = sr.getHeight();
        Player2 cur = Player2.getLocal();
        if (cur != null) {
            // own hole cards
            if (cur.getCards() != null && (this.dealFinished || cur.getCardsToDeal() == 0)) {
                // Hole cards are shown once the deal animation has finished or nothing is left to
                // deal. After last action 8 the saved revealedCards are shown instead, because the
                // discard animation zeroes the player's cards. The alt flag also adds the board
                // overlay.
                boolean alt = cur.getLastAction() == 8;
                byte a = alt ? (byte) (this.revealedCards >> 8) : cur.getCards()[0];
                int screenHeight = this.getScreenHeight();
                this.drawOption(g, a, 133, screenHeight - 32, alt);
                this.drawOption(g, alt ? (byte) this.revealedCards : cur.getCards()[1], 153, screenHeight - 32, alt);
            }
            // The chip counter is skipped while the chip count is negative.
            if (cur.getChips() > -1L) {
                int bgY = screenY - 3;
                g.drawImage(6, 63, bgY, 36);
                int accentX = 63 + (ResourceManager.getWidth(6) >> 1);
                int accentY = bgY - (ResourceManager.getHeight(6) + 1 >> 1);
                GameScreen.drawText(g, GameScreen.formatChips(cur.getChips()), accentX, accentY, 3);
            }
            boolean canPlay = this.isSelectionAllowed();
            // While the player cannot act, the selection is cleared on every frame.
            if (!canPlay) {
                this.resetSelection(true);
            }
            // Buttons are painted while the player can act, and also while the column is still
            // sliding down out of view.
            if (canPlay || this.scrollAmount < getPanelHeight()) {
                int[] opts = this.networkManager.getAvailableActions();
                // The selection is reset when the options disappear or shrink below the selected
                // index.
                if (opts == null || this.selectedOption > opts.length - 1) {
                    this.resetSelection(opts == null);
                }
                if (opts != null) {
                    // opts[0] is the number of usable actions. menuOptions is rebuilt every frame
                    // in the fixed order fold, check, call, raise, all-in, taken from hasAction
                    // rather than from opts. Slot 0 is drawn lowest, so fold sits at the bottom,
                    // and slots beyond the available actions keep 0.
                    int usable = opts[0];
                    this.menuOptions = new int[usable];
                    boolean hasAllIn = this.networkManager.hasAction(22);
                    boolean hasRaise = this.networkManager.hasAction(21);
                    boolean hasCall = this.networkManager.hasAction(20);
                    boolean hasCheck = this.networkManager.hasAction(19);
                    boolean hasFold = this.networkManager.hasAction(31);
                    for (int j = 0; j < usable; j++) {
                        if (hasFold) { this.menuOptions[j] = 31; hasFold = false; }
                        else if (hasCheck) { this.menuOptions[j] = 19; hasCheck = false; }
                        else if (hasCall) { this.menuOptions[j] = 20; hasCall = false; }
                        else if (hasRaise) { this.menuOptions[j] = 21; hasRaise = false; }
                        else if (hasAllIn) { this.menuOptions[j] = 22; hasAllIn = false; }
                    }
                    // After a reset the default option is picked again with resetSelection(false).
                    if (this.selectedOption == -1) {
                        this.resetSelection(false);
                    }
                    // (2 + width) >> 1 puts labels near the centre of the button column, which
                    // starts at x 2.
                    int iconCenterX = 2 + ResourceManager.getWidth(161) >> 1;
                    int yOff = screenY - 3 + this.scrollAmount;
                    for (int slotNo = 0; slotNo < usable; slotNo++) {
                        boolean sel = this.selectedOption == slotNo;
                        int bgIdx;
                        // Background image by position: one image for a single button, bottom for
                        // slot 0, top for the last slot and middle otherwise. Each has its own
                        // selected version.
                        if (usable == 1) {
                            bgIdx = sel ? 177 : 161;
                        } else if (slotNo == 0) {
                            bgIdx = sel ? 145 : 26;
                        } else if (slotNo == usable - 1) {
                            bgIdx = sel ? 136 : 146;
                        } else {
                            bgIdx = sel ? 154 : 59;
                        }
                        int rowH = ResourceManager.getHeight(bgIdx);
                        int primaryIcon = getActionLabel(this.menuOptions[slotNo], false);
                        int previewIcon = getActionLabel(this.menuOptions[slotNo], true);
                        g.drawImage(bgIdx, 2, yOff, 36);
                        // Unselected buttons use the shortened label when one exists. The selected
                        // button shows the full label squeezed into getLabelWidth.
                        if (!sel && previewIcon > -1) {
                            g.drawString(previewIcon, iconCenterX, yOff - (rowH >> 1), 3);
                        } else {
                            GameScreen.drawFittedString(3, g, primaryIcon, g.getFont(), iconCenterX, yOff - (rowH >> 1), 3,
                                    getLabelWidth(), true);
                        }
                        int raiseW = getRaisePanelWidth();
                        int callW = getCallPanelWidth();
                        // raise slider sliding out next to the button
                        if (primaryIcon == 152 && (sel || this.raisePanelOffset < raiseW)) {
                            // The raise panel is drawn while raise is selected or while it is
                            // still sliding shut. It is clipped to the strip right of the button
                            // so it appears to come out from behind it.
                            int lineHeight = yOff - (ResourceManager.getHeight(bgIdx) >> 1);
                            int font = g.getFont();
                            int sliderH = ResourceManager.getHeight(163);
                            int adjustY = lineHeight - (sliderH >> 1);
                            int sliderBottom = adjustY + sliderH;
                            int clipX = 2 + ResourceManager.getWidth(59);
                            int sX = clipX - this.raisePanelOffset;
                            // With a single allowed amount (raiseSteps all -1) the panel shows
                            // only the minimum bet in image 143.
                            if (this.raiseSteps != null && this.raiseSteps[0] < 0) {
                                g.saveClip();
                                g.setClip(clipX, adjustY, getRaisePanelWidth(), sliderH);
                                g.drawImage(143, sX, lineHeight, 6);
                                GameUtil.setString(165, GameScreen.formatChips(this.networkManager.getMinBet()));
                                GameScreen.drawFittedString(3, g, 165, font, sX + (ResourceManager.getWidth(143) >> 1), lineHeight, 3,
                                        getLabelWidth(), true);
                            } else {
                                g.saveClip();
                                g.setClip(clipX, adjustY, getRaisePanelWidth(), sliderH + ResourceManager.getHeight(85));
                                // The chosen bet is shown in image 85 below the slider while it is
                                // positive.
                                if (this.betAmount > 0L) {
                                    g.drawImage(85, sX, sliderBottom, 20);
                                    GameScreen.drawText(g, GameScreen.formatChips(this.betAmount), sX + (ResourceManager.getWidth(85) >> 1),
                                            sliderBottom + (ResourceManager.getHeight(85) >> 1), 3);
                                }
                                g.drawImage(163, sX, adjustY, 20);
                                int xAnchorMinus = sX;
                                // Walks the five cells left to right, advancing by the cell width
                                // plus 1. Cell 2 draws the wheel and cells 0 and 4 draw their
                                // highlight and label.
                                for (int trk = 0; trk < 5; trk++) {
                                    int cellCenterX = xAnchorMinus + (lineWidths[trk] >> 1);
                                    if (trk != 0 && trk != 4) {
                                        if (trk == 2) {
                                            // Draws 30 vertical lines at angles 34 units apart
                                            // starting at waveAngle. Only angles with positive
                                            // sine are drawn, at x = ex + cos*41/1024, which spans
                                            // sX+29 to sX+111. That is the same span handlePointer
                                            // treats as the wheel.
                                            int sx = sX + 29;
                                            int ex = sx + 41;
                                            int sy = adjustY + 3;
                                            int ey = sy + 11;
                                            int rot = this.waveAngle;
                                            int pc = g.getColor();
                                            g.setColor(-16777216);
                                            for (int dist = 0; dist < 30; dist++) {
                                                if (MathUtil.sin(rot) > 0) {
                                                    int lx = ex + (MathUtil.cos(rot) * 41 >> 10);
                                                    g.drawLine(lx, sy, lx, ey);
                                                }
                                                rot += 34;
                                            }
                                            g.setColor(pc);
                                        }
                                    } else {
                                        // The highlight image 118 for the selected end cell is
                                        // clipped to the cell and to the panel's visible left
                                        // edge, then the panel clip is restored.
                                        if (trk == this.raiseCursor) {
                                            int rectL = cellCenterX - (lineWidths[trk] >> 1);
                                            int rectR = rectL + lineWidths[trk];
                                            if (rectR > clipX) {
                                                int lM = Math.max(rectL, clipX);
                                                g.setClip(lM, adjustY, rectR - lM, sliderH);
                                                g.drawImage(118, sX, adjustY, 20);
                                                g.setClip(clipX, adjustY, getRaisePanelWidth(), sliderH);
                                            }
                                        }
                                        int tierNum;
                                        // The end cells use fixed labels 157 (left) and 158
                                        // (right).
                                        if (trk == 0) {
                                            tierNum = 157;
                                        } else if (trk == 4) {
                                            tierNum = 158;
                                        } else {
                                            int tierIdx = this.raiseSteps == null ? 0 : this.raiseSteps[trk - 1];
                                            GameUtil.setString(165, String.valueOf(CoinValues.amounts[tierIdx]));
                                            tierNum = 165;
                                        }
                                        GameScreen.drawFittedString(3, g, tierNum, font, cellCenterX, lineHeight, 3, lineWidths[trk], true);
                                        if (trk == this.raiseCursor && trk > 0 && trk < 4) {
                                            int amt = CoinValues.amounts[this.raiseSteps == null ? 0 : this.raiseSteps[trk - 1]];
                                            if (this.betAmount + amt <= this.getMaxRaise()) {
                                                g.drawImage(-1, cellCenterX, adjustY, 33);
                                            }
                                            if (this.betAmount - amt >= this.networkManager.getMinBet()) {
                                                g.drawImage(-1, cellCenterX, sliderBottom, 17);
                                            }
                                        }
                                    }
                                    xAnchorMinus += lineWidths[trk] + 1;
                                }
                            }
                            g.restoreClip();
                        }
                        // call amount sliding out next to the button
                        if (primaryIcon == 155 && (sel || this.callPanelOffset < callW)) {
                            // The call panel slides out next to the call button with the call
                            // amount centred on image 143, clipped so only the part right of the
                            // button shows.
                            int chX = 2 + ResourceManager.getWidth(bgIdx);
                            int chY = yOff - (ResourceManager.getHeight(bgIdx) >> 1) - (ResourceManager.getHeight(143) >> 1);
                            g.saveClip();
                            g.setClip(chX, chY, callW, ResourceManager.getHeight(143));
                            int slideX = chX - this.callPanelOffset;
                            g.drawImage(143, slideX, chY, 20);
                            GameUtil.setString(165, GameScreen.formatChips(this.networkManager.getCallAmount()));
                            GameScreen.drawFittedString(3, g, 165, g.getFont(), slideX + (ResourceManager.getWidth(143) >> 1),
                                    chY + (ResourceManager.getHeight(143) >> 1), 3, getLabelWidth(), true);
                            g.restoreClip();
                        }
                        // The next button is drawn directly above this one.
                        yOff -= rowH;
                    }
                }
            }
            // When the player cannot act and isLeaveButtonVisible holds, a leave button with text
            // 385 takes the bottom-left position.
            if (!canPlay && this.isLeaveButtonVisible()) {
                int cx = 2 + ResourceManager.getWidth(161) >> 1;
                int cy = screenY - 3;
                g.drawImage(161, 2, cy, 36);
                g.drawString(385, cx, cy - (ResourceManager.getHeight(161) >> 1), 3);
            }
        }
        this.paintBanner(g);
        this.paintMenu(g);
    }

    /**
     * The leave button needs the action column more than 80 percent hidden (above 160 of a
     * 200-pixel panel). The game must also be over with an ended connection, and the local
     * player's last action must be 8. It is not shown while the player can act.
     */
    private boolean isLeaveButtonVisible() {
        return this.scrollAmount > getPanelHeight() * 80 / 100 && this.isGameOver() && this.connection != null
                && this.connection.hasEnded() && Player2.getLocal() != null && Player2.getLocal().getLastAction() == 8
                && !this.isSelectionAllowed();
    }

    /**
     * Picks three raise step sizes from CoinValues.amounts for the range lo..hi. Each bound maps
     * to the index of its exact amount or of the amount just below the first larger one. A bound
     * above every amount leaves its index at 0. Equal bounds mark fixed-amount mode with -1 in all
     * three steps.
     */
    public final void computeRange(long lo, long hi) {
        if (this.raiseSteps == null) {
            this.raiseSteps = new int[3];
        }
        if (lo == hi) {
            for (int i = 0; i < 3; i++) {
                this.raiseSteps[i] = -1;
            }
            return;
        }
        int startIdx = 0;
        int endIdx = 0;
        boolean startFound = false;
        boolean endFound = false;
        for (int x = 0; x < CoinValues.amounts.length; x++) {
            if (!startFound && CoinValues.amounts[x] >= lo) {
                startIdx = CoinValues.amounts[x] == lo ? x : (x > 0 ? x - 1 : 0);
                startFound = true;
            }
            if (!endFound && CoinValues.amounts[x] >= hi) {
                endIdx = CoinValues.amounts[x] == hi ? x : (x > 0 ? x - 1 : 0);
                endFound = true;
            }
        }
        int diff = endIdx - startIdx;
        // Fewer than three indices apart: use three consecutive amounts, moved down so they stay
        // inside the array.
        if (diff < 3) {
            if (startIdx + 3 > CoinValues.amounts.length) {
                startIdx = CoinValues.amounts.length - 3;
            }
            this.raiseSteps[0] = startIdx;
            this.raiseSteps[1] = startIdx + 1;
            this.raiseSteps[2] = startIdx + 2;
            return;
        }
        // A wide range drops the top step when it exceeds half of hi. With amounts 1, 5, 10, 25,
        // 50, 100, 250, lo 5 and hi 200, the indices are 1 and 5 (100). That gap is 4, and since
        // 100 is not above 100 the steps stay 5, 25 and 100.
        if (diff > 3 && CoinValues.amounts[endIdx] > hi >> 1) {
            endIdx--;
            diff = endIdx - startIdx;
        }
        this.raiseSteps[0] = startIdx;
        this.raiseSteps[1] = startIdx + (diff >> 1);
        this.raiseSteps[2] = endIdx;
    }

    /**
     * Moves the banner along bannerAngle, which grows by 20 per paint. It rises with sin over
     * 0–256 to 144 pixels above the bottom, holds there until 768, then falls back as sin(angle -
     * 512) goes from its peak to 0 at 1024. Past 1024 it parks at -1, so one pass takes about 52
     * paints.
     */
    private void paintBanner(GraphicsContext g) {
        if (this.bannerAngle >= 0) {
            Rect r = this.getScreenRect();
            int width = r.getWidth();
            int height = r.getHeight();
            int cy;
            if (this.bannerAngle <= 256) {
                cy = height - (MathUtil.sin(this.bannerAngle) * 144 >> 10);
            } else if (this.bannerAngle > 256 && this.bannerAngle < 768) {
                cy = height - 144;
            } else {
                cy = height - (MathUtil.sin(this.bannerAngle - 512) * 144 >> 10);
            }
            g.drawImage(134, width >> 1, cy, 17);
            g.drawString(this.bannerTextId, width >> 1, cy, 17);
            this.bannerAngle += 20;
            if (this.bannerAngle > 1024) {
                this.bannerAngle = -1;
            }
        }
    }

    /**
     * Index 50 builds one focusable entry per occupied seat other than the local player and stops
     * there. Index 58 prepares the level message, and 31 and 49 reset their own state before the
     * parent builds the item. Indices 48 and 49 reset the item's -1 child to its first entry
     * instead.
     */
    @Override
    protected final void onBuildItem(UiNode item, int index) {
        if (index == 50) {
            // one entry per other seated player
            int itemX = ResourceManager.getReference(this.layoutData, 3);
            int itemY = ResourceManager.getReference(this.layoutData, 4);
            int possibleActions = 0;
            for (int i = 0; i < 8; i++) {
                Player2 seat = Player2.getAt(i);
                if (seat != null) {
                    String name = seat.getName();
                    byte userId = seat.getUserId();
                    if (userId != Player2.getLocal().getUserId()) {
                        // Packs the seat's user id above the low ten bits of action 56, which
                        // applyAction strips with & 0x3ff and reads back with >> 10. User id 3
                        // gives 56 + 3072 = 3128.
                        int action = 56 | userId << 10;
                        UiNode chatPlayer = new OptionItem();
                        chatPlayer.init(itemX, itemY, 37);
                        chatPlayer.setFocusable(true);
                        chatPlayer.setColor(-1878975434);
                        OptionItem val = (OptionItem) chatPlayer.getChild(0);
                        val.setMargin(8, 0);
                        val.setAnchor(35);
                        val.setValue(name);
                        chatPlayer.setAction(action);
                        // insertItem returns where the entry went, and the next one goes after it.
                        possibleActions = this.insertItem(item, chatPlayer, possibleActions);
                        possibleActions++;
                    }
                }
            }
            this.invalidate();
            return;
        }
        if (index != 48 && index != 49) {
            if (index == 58) {
                // Tournament level 0 maps to row 6 of table 182 and uses text 9. Other levels use
                // row level - 1 and text 8. levelIndex keeps the row for drawItemOverlay's icon.
                int lvl = this.connection.getTournament().getLevel();
                int base = lvl > 0 ? lvl - 1 : 6;
                this.levelIndex = base;
                if (base == 6) {
                    GameUtil.setParam(9, GameUtil.getString(ResourceManager.getValue(182, base, 0)));
                    this.messageType = 9;
                } else {
                    GameUtil.setParam(8, GameUtil.getString(ResourceManager.getValue(182, base, 0)));
                    this.messageType = 8;
                }
                this.messageLines = GameUtil.wrapText(this.messageType, 4, 180);
                // The panel rises to 1.25 times the height of image 58 plus the wrapped text
                // height.
                this.messageTarget = ResourceManager.getHeight(58) + (ResourceManager.getHeight(58) >> 2)
                        + GameUtil.getLinesHeight(this.messageLines, 4);
            } else if (index == 31) {
                this.inputMode = 0;
            } else if (index == 49) {
                this.pendingRestart = false;
            }
            super.onBuildItem(item, index);
            return;
        }
        // Resets the form's -1 child to its first entry, and opens the chat form (mode 1) for
        // screen 49.
        UiNode selected = item.findById(-1);
        if (selected != null) {
            selected.setSelectedIndex(0);
        }
        if (index == 49) {
            this.openForm(1);
        }
    }

    /**
     * Draws the bottom-right menu button (label 148). While an action is selected and the menu is
     * nearly hidden, a second button with label 37 rides with the action column above it. Open or
     * sliding menu items are drawn upward from the button, clipped to the panel area and offset by
     * menuOffsetY.
     */
    private void paintMenu(GraphicsContext g) {
        Rect r = this.getScreenRect();
        int width = r.getWidth();
        int height = r.getHeight();
        int panelH = getPanelHeight();
        boolean flipping = this.hasSelection() && !this.menuOpen && this.menuOffsetY > panelH - ResourceManager.getHeight(161);
        int barX = width - 2;
        int buttonW = ResourceManager.getWidth(161);
        int labelX = barX - (buttonW >> 1);
        int barY = height - 3;
        int textW = getLabelWidth();
        if (flipping) {
            int shift = -ResourceManager.getHeight(161) + this.scrollAmount;
            g.drawImage(161, barX, barY + shift, 40);
            GameScreen.drawFittedString(3, g, 37, 6, labelX, barY + shift - (ResourceManager.getHeight(161) >> 1), 3, textW, true);
        }
        g.drawImage(161, barX, barY, 40);
        GameScreen.drawFittedString(3, g, 148, 6, labelX, barY - (ResourceManager.getHeight(161) >> 1), 3, textW, true);
        if (this.menuOpen || this.menuOffsetY < panelH) {
            g.saveClip();
            g.setClip(barX - buttonW, barY - ResourceManager.getHeight(161) - panelH, buttonW, panelH);
            int cursor = barY + this.menuOffsetY - ResourceManager.getHeight(161);
            // Seat selection has a single menu entry, so the cursor is forced back to 0.
            boolean seatSelection = this.networkManager.isSeatSelection();
            int items = this.getMenuItemCount();
            if (seatSelection && this.cursorIndex > 0) {
                this.cursorIndex = 0;
            }
            for (int i = 0; i < items; i++) {
                boolean sel = this.cursorIndex == i;
                int bgIdx;
                if (i == 0) {
                    if (items > 1) {
                        bgIdx = sel ? 145 : 26;
                    } else {
                        bgIdx = sel ? 177 : 161;
                    }
                } else if (i == items - 1) {
                    bgIdx = sel ? 136 : 146;
                } else {
                    bgIdx = sel ? 154 : 59;
                }
                int rowH = ResourceManager.getHeight(bgIdx);
                g.drawImage(bgIdx, barX, cursor, 40);
                // The visible position maps through mapMenuIndex to a column of table 193. The
                // shortened label from smallLabelIds is used only for unselected items.
                int act = this.mapMenuIndex(i);
                int id = ResourceManager.getValue(193, 0, act);
                int smallId = smallLabelIds[act];
                if (!sel && smallId > -1) {
                    g.drawString(smallId, labelX, cursor - (rowH >> 1), 3);
                } else {
                    GameScreen.drawFittedString(3, g, id, 6, labelX, cursor - (rowH >> 1), 3, textW, true);
                }
                cursor -= rowH;
            }
            g.restoreClip();
        }
    }

    /**
     * Clearing sets no selection. Otherwise it chooses by priority check (19), call (20), raise
     * (21), all-in (22), fold (31), and falls back to slot 0 if none is present. For menuOptions
     * {31, 20, 21} it picks slot 1. Slider cursor and bet are cleared either way.
     */
    private void resetSelection(boolean clear) {
        int newSelection = -1;
        if (!clear && this.menuOptions != null && this.menuOptions.length > 0) {
            newSelection = 0;
            int p19 = -1, p20 = -1, p21 = -1, p22 = -1, p31 = -1;
            for (int i = 0; i < this.menuOptions.length; i++) {
                int option = this.menuOptions[i];
                if (option == 19) p19 = i;
                else if (option == 20) p20 = i;
                else if (option == 21) p21 = i;
                else if (option == 22) p22 = i;
                else if (option == 31) p31 = i;
            }
            if (p19 > -1) newSelection = p19;
            else if (p20 > -1) newSelection = p20;
            else if (p21 > -1) newSelection = p21;
            else if (p22 > -1) newSelection = p22;
            else if (p31 > -1) newSelection = p31;
        }
        this.selectedOption = newSelection;
        this.raiseCursor = -1;
        this.betAmount = 0L;
    }

    /**
     * Raise counts as selected only while the player may act and the selection is inside
     * menuOptions.
     */
    private boolean isRaiseSelected() {
        return this.hasSelection() && this.menuOptions[this.selectedOption] == 21;
    }

    private boolean hasSelection() {
        return this.isSelectionAllowed() && this.selectedOption > -1 && this.menuOptions != null
                && this.menuOptions.length > this.selectedOption;
    }

    /**
     * Unlike isRaiseSelected, this skips the turn check and looks only at menuOptions, so the call
     * panel keeps its state when the turn passes.
     */
    private boolean isCallSelected() {
        return this.menuOptions != null && this.menuOptions.length > this.selectedOption && this.selectedOption > -1
                && this.menuOptions[this.selectedOption] == 20;
    }

    /**
     * A raise can be sent once the slider cursor is set or a bet amount has been chosen.
     */
    private boolean isRaiseReady() {
        return this.isRaiseSelected() && (this.raiseCursor > -1 || this.betAmount > 0L);
    }

    protected final void onPrimaryAction() {
        if (this.isFirePressed()) {
            this.fireAction();
        }
    }

    /**
     * Maps action codes 19, 20, 21, 22 and 31 to their full label ids (154, 155, 152, 156, 153),
     * or to the shortened ids when preview is set. Unknown codes give -1, and preview also gives
     * -1 when the full label fits.
     */
    private static int getActionLabel(int option, boolean preview) {
        int id = -1;
        switch (option) {
        case 19:
            id = !preview ? 154 : smallLabelIds[6];
            break;
        case 20:
            id = !preview ? 155 : smallLabelIds[7];
            break;
        case 21:
            id = !preview ? 152 : smallLabelIds[8];
            break;
        case 22:
            id = !preview ? 156 : smallLabelIds[9];
            break;
        case 31:
            id = !preview ? 153 : smallLabelIds[5];
            break;
        default:
            break;
        }
        return id;
    }

    /**
     * Labels leave 2 pixels on each side of a button of image 161's width.
     */
    private static int getLabelWidth() {
        return ResourceManager.getWidth(161) - 4;
    }

    // shortened labels for narrow buttons, -1 where the full label already fits
    private void loadIcons() {
        // The array is allocated once and refilled on every call from resetGame and
        // updateScheduler. fitString returns a different id when the text must be shortened to
        // fit.
        if (smallLabelIds == null) {
            smallLabelIds = new int[10];
        }
        int width = getLabelWidth();
        for (int i = 0; i < 5; i++) {
            int id = ResourceManager.getValue(193, 0, i);
            int fitted = GameUtil.fitString(id, width, 6);
            smallLabelIds[i] = fitted != id ? fitted : -1;
        }
        int fitted = GameUtil.fitString(153, width, 6);
        smallLabelIds[5] = fitted != 153 ? fitted : -1;
        fitted = GameUtil.fitString(154, width, 6);
        smallLabelIds[6] = fitted != 154 ? fitted : -1;
        fitted = GameUtil.fitString(155, width, 6);
        smallLabelIds[7] = fitted != 155 ? fitted : -1;
        fitted = GameUtil.fitString(152, width, 6);
        smallLabelIds[8] = fitted != 152 ? fitted : -1;
        fitted = GameUtil.fitString(156, width, 6);
        smallLabelIds[9] = fitted != 156 ? fitted : -1;
    }

    /**
     * Width of image 143 rounded down to even, plus 4: a 61-pixel image gives 64.
     */
    private static int getCallPanelWidth() {
        return (ResourceManager.getWidth(143) >> 1 << 1) + 4;
    }

    private static int getRaisePanelWidth() {
        return ResourceManager.getWidth(163) + 4;
    }

    /**
     * Parks the menu and the action column fully hidden and the slide-out panels fully shut. It
     * resets scroll, messages and deal state, reloads labels and restarts the 30-frame idle timer,
     * all before the parent's reset runs.
     */
    @Override
    protected final void resetGame() {
        this.cursorIndex = 0;
        this.menuOpen = false;
        this.scrollX = 0;
        this.dragOffsetX = this.scrollX;
        this.menuOffsetY = getPanelHeight();
        this.scrollAmount = this.menuOffsetY;
        this.raisePanelOffset = getRaisePanelWidth();
        this.callPanelOffset = getCallPanelWidth();
        this.idleMarked = false;
        this.messageTarget = 0;
        this.messageShift = 0;
        this.lastTick = this.getFrameCount();
        this.rowScroll = 0;
        this.loadIcons();
        this.dealFinished = false;
        super.resetGame();
    }

    /**
     * The mini form draws only the board image at its unscrolled position. The full form fills the
     * screen, then draws the scrolled board, the community cards, the pot labels and a chip pile
     * for the pot total.
     */
    private void paintTable(GraphicsContext g, boolean mini) {
        // credVis[0] is -1, so the fill branch below runs. iconList[0] is 66, the same image
        // initSession measures as the board.
        int[] credVis = {-1, -1, -1, -1, -1, -1, -1};
        int[] iconList = {66, -1, -1, -1, -1, -1, -1};
        int cIdx = credVis[0];
        int iIdx = iconList[0];
        if (!mini) {
            if (cIdx > 0) {
                g.drawImage(cIdx, this.scrollX + this.panelX, this.panelY, 36);
            } else {
                Rect tr = this.getScreenRect();
                int tw = tr.getWidth();
                int th = tr.getHeight();
                int savec = g.getColor();
                g.setColor(-16777216);
                g.saveClip();
                g.setClip(0, 0, tw, th);
                g.fillRect(0, 0, tw, th);
                g.restoreClip();
                g.setColor(savec);
            }
            g.drawImage(iIdx, this.scrollX + this.panelCenterX, this.bottomY, 20);

            // community cards
            byte[] cards = this.networkManager.getCommunityCards();
            // The community cards sit directly above the pot row at y 317, with a 2-pixel gap.
            int yOff = 317 - (ResourceManager.getHeight(178) + 2);
            int stepX = ResourceManager.getWidth(178);
            int spread = stepX + 2;
            // Five cards with 2-pixel gaps: 30-pixel cards give 5*32 - 2 = 158.
            int rowWidth = 5 * (stepX + 2) - 2;
            int startX = this.getScreenWidth() - rowWidth >> 1;
            int endX = startX + rowWidth;
            // The row is centred, but kept left of seat 7's cards. If that is not needed, it is
            // pushed right of seat 0's cards and four chip widths.
            int rightLimit = this.scrollX + this.slotIconX[7] - 2;
            if (endX > rightLimit) {
                startX = rightLimit - rowWidth;
            } else {
                int bound = this.scrollX + this.slotIconX[0] + getHandWidth() + 1 + (ResourceManager.getWidth(55) << 2);
                if (startX < bound) {
                    startX = bound;
                }
            }
            if (cards != null) {
                // While a card is sliding in, only cards up to it are drawn, and the sliding one
                // is shifted by animOffset. A value of 0 means no card and -2 draws card back
                // image 178.
                int cap = this.animStage > -1 && this.animStage < 5 ? this.animStage + 1 : 5;
                for (int idx = 0; idx < cap; idx++) {
                    int x = startX + idx * spread;
                    if (idx == this.animStage) {
                        x += this.animOffset;
                    }
                    byte val = cards[idx];
                    if (val != 0) {
                        if (val == -2) {
                            g.drawImage(178, x, yOff, 20);
                        } else {
                            int suit = GameScreen.getSuit(val);
                            int rank = GameScreen.getRank(val) - 1;
                            boolean red = suit == 0 || suit == 2;
                            g.drawImage(suit == 0 ? 73 : suit == 2 ? 127 : suit == 1 ? 27 : 71, x, yOff, 20);
                            g.drawRank(red ? 2 : 0, x + 4, yOff + 4, rank);
                        }
                    }
                }
            }

            // pots; side pots beyond the first scroll through a single slot
            int potSpacing = (ResourceManager.getHeight(33) + ResourceManager.getHeight(10) >> 1) + 2;
            // Nothing is drawn unless the first pot is positive. Every pot after the first is
            // drawn in a single clipped slot one spacing below the main pot.
            long[] pots = this.networkManager.getPots();
            int potCount = 0;
            if (pots != null) {
                potCount = pots.length;
            }
            if (pots != null && pots[0] > 0L) {
                int mainX = 100 + (ResourceManager.getWidth(33) >> 1);
                int sideX = 100 + (ResourceManager.getWidth(10) >> 1);
                int baseY = 317 + (ResourceManager.getHeight(33) >> 1);
                long total = 0L;
                for (int i = 0; i < potCount; i++) {
                    int y = baseY + i * potSpacing;
                    long pot = pots[i];
                    if (i > 0) {
                        g.saveClip();
                        int sideH = ResourceManager.getHeight(10);
                        int clipY = baseY + potSpacing - (sideH >> 1);
                        // With more than two pots, side pots scroll through the slot: up over
                        // range frames, hold, back down, hold. Four pots 20 apart give a range of
                        // 40 and a 160-frame cycle. At phase 40, pot 3 has moved from base+60 to
                        // base+20, into the slot.
                        if (potCount > 2) {
                            int range = (potCount - 2) * potSpacing;
                            int phase = (GameLoop.getInstance().getFrameCount() - GameScreen.timerStarts[3]) % (range << 2);
                            int topY = y - range;
                            int scrolledY;
                            if (phase <= range) {
                                scrolledY = y - phase;
                            } else if (phase <= range << 1) {
                                scrolledY = topY;
                            } else if (phase <= range * 3) {
                                scrolledY = y - range * 3 + phase;
                            } else {
                                scrolledY = y;
                            }
                            y = scrolledY;
                        }
                        g.setClip(0, clipY, this.getScreenWidth(), sideH);
                        g.drawImage(10, mainX, y, 3);
                        int iconX = sideX - (ResourceManager.getWidth(10) >> 1) + 5;
                        g.drawImage(167, iconX, y, 6);
                        int textLeft = iconX + ResourceManager.getWidth(167) + 2;
                        int textW = 100 + ResourceManager.getWidth(10) - 2 - textLeft;
                        GameUtil.setString(165, GameScreen.formatChips(pot));
                        GameScreen.drawFittedString(3, g, 165, 6, textLeft + (textW >> 1), y, 3, textW, true);
                        g.restoreClip();
                    } else {
                        g.drawImage(33, mainX, y, 3);
                        int labelX = mainX - (ResourceManager.getWidth(33) >> 1) + 5;
                        int textLeft = labelX + GameUtil.getTextWidth(367, g.getFont()) + 2;
                        int textW = 100 + ResourceManager.getWidth(33) - 2 - textLeft;
                        g.drawString(367, labelX, y, 6);
                        GameUtil.setString(165, GameScreen.formatChips(pot));
                        GameScreen.drawFittedString(3, g, 165, 6, textLeft + (textW >> 1), y, 3, textW, true);
                    }
                    total += pot;
                }
                // Chips still in flight are left out of the pot pile until they land.
                this.drawChipStack(g, getPotX(), getPotY(),
                        this.toPayoutBytes(this.isChipAnimation() ? total - this.movingChips : total));
            }
            return;
        }
        g.drawImage(iIdx, this.panelCenterX, this.bottomY, 20);
    }

    /**
     * Labels are reloaded except in states 0 and 2, and the current message is wrapped again
     * before the parent runs.
     */
    @Override
    protected final void updateScheduler() {
        if (this.getState() != 2 && this.getState() != 0) {
            this.loadIcons();
        }
        if (this.messageType >= 0) {
            this.messageLines = GameUtil.wrapText(this.messageType, 4, 180);
        }
        super.updateScheduler();
    }

    /**
     * The flop slides in from card 0, the turn from card 3 and the river from card 4, each
     * starting a full screen width to the right. updateGame stops the sequence at the phase's last
     * card. Each also starts its own banner text.
     */
    protected final void showFlop() {
        this.animOffset = this.getScreenWidth();
        this.animStage = 0;
        this.bannerAngle = 0;
        this.bannerTextId = 368;
    }

    protected final void showTurn() {
        this.animOffset = this.getScreenWidth();
        this.animStage = 3;
        this.bannerAngle = 0;
        this.bannerTextId = 369;
    }

    protected final void showRiver() {
        this.animOffset = this.getScreenWidth();
        this.animStage = 4;
        this.bannerAngle = 0;
        this.bannerTextId = 370;
    }

    /**
     * Records the deal start time and starts banner 371 before the parent handles the event.
     */
    @Override
    protected final void onPlayerEvent(Player2 player, int event) {
        this.dealStartTime = this.elapsedMillis();
        this.bannerAngle = 0;
        this.bannerTextId = 371;
        super.onPlayerEvent(player, event);
    }

    protected final void paintCornerButton(GraphicsContext g) {
        super.paintCorner(g, -10, 11, 133);
    }

    // five chip piles, each filled by percent
    private void drawChipStack(GraphicsContext g, int x, int y, byte[] stacks) {
        // Draws five piles, stacks[4] down to stacks[0]. Each is three clipped strips of one chip
        // image: a 1-pixel base, a body of percent of maxH rounded down to even, and a 3-pixel
        // top. Percent is capped at 100: with maxH 24, 50 percent gives a 12-pixel body. Piles 2–4
        // sit 3 pixels higher in a back row and piles 0–1 fill the gaps in front.
        g.saveClip();
        int count = stacks.length;
        int chipW = ResourceManager.getWidth(55);
        int maxH = ResourceManager.getHeight(55) - 4;
        int stackX = x;
        for (int i = 0; i < count; i++) {
            int index = 4 - i;
            byte percent = stacks[index];
            if (percent > 0) {
                if (percent > 100) {
                    percent = 100;
                }
                int stackY = y + (index < 2 ? 0 : -3);
                // The chip image comes from table 201, shifted by the stake level.
                int chipId = ResourceManager.getValue(201, 0, index + this.networkManager.getStakeLevel());
                stackY--;
                g.saveClip();
                g.clipRect(stackX, stackY, chipW, 1);
                g.drawImage(chipId, stackX, stackY - 3, 20);
                g.restoreClip();
                int bodyH = percent * maxH / 100 / 2 << 1;
                if (bodyH > 0) {
                    stackY -= bodyH;
                    g.saveClip();
                    g.clipRect(stackX, stackY, chipW, bodyH);
                    g.drawImage(chipId, stackX, stackY - 4, 20);
                    g.restoreClip();
                }
                stackY -= 3;
                g.saveClip();
                g.clipRect(stackX, stackY, chipW, 3);
                g.drawImage(chipId, stackX, stackY, 20);
                g.restoreClip();
            }
            // Piles 4, 3 and 2 step 2*chipW - 6 apart. After pile 2 the x restarts at x + chipW -
            // 3, so piles 1 and 0 fall between them.
            if (index == 2) {
                stackX = x + chipW - 3;
            } else {
                stackX += (chipW << 1) - 6;
            }
        }
        g.restoreClip();
    }

    /**
     * Card position for a seat. The shift flag adds 1/8 of the card height to both x and y, which
     * places the second card over the first.
     */
    private int getSlotX(int i, boolean shift) {
        return this.scrollX + this.slotIconX[i] + (shift ? ResourceManager.getHeight(4) >> 3 : 0);
    }

    private int getSlotY(int i, boolean shift) {
        return this.bottomY + rowOffsets[i] + (shift ? ResourceManager.getHeight(4) >> 3 : 0);
    }

    /**
     * The two half-width terms cancel, so the pot piles start four chip widths left of x 100.
     */
    private static int getPotX() {
        return 100 + (ResourceManager.getWidth(33) >> 1) - (ResourceManager.getWidth(33) >> 1) - (ResourceManager.getWidth(55) << 2);
    }

    private static int getPotY() {
        return 317 + ResourceManager.getHeight(55) + 3;
    }

    /**
     * For each seat: during seat selection a free, empty seat gets marker image 67. Otherwise an
     * occupied seat gets its chip piles, flying chips, hole cards (dealt, discarded or revealed),
     * frame, avatar, name, chip count, action plate and turn meter.
     */
    private void drawSlotChips(GraphicsContext g) {
        for (int i = 0; i < 8; i++) {
            if (this.networkManager.isSeatSelection() && this.networkManager.isSeatFree(i) && Player2.getAt(i) == null) {
                g.drawImage(67, this.scrollX + this.slotX[i], this.slotY[i], 20);
            } else {
                Player2 p = Player2.getAt(i);
                if (p != null) {
                    int slotH = ResourceManager.getHeight(9);
                    long cred = p.getChips();
                    if (p.isInHand()) {
                        int cardX = this.getSlotX(i, false);
                        int cardY = this.getSlotY(i, false);
                        int betY = this.getBetY(i);
                        int betX = this.getBetX(i);
                        if (cred > 0L) {
                            // The piles next to the cards are sized from the player's chip count,
                            // not from a bet.
                            this.drawChipStack(g, betX, betY, this.toPayoutBytes(cred));
                        }
                        if (this.isChipAnimation() && this.animatedSeat == i) {
                            this.drawChipStack(g, betX + this.animOffsets[18], betY + this.animOffsets[19],
                                    this.toPayoutBytes(this.movingChips));
                        }
                        byte[] cards = p.getCards();
                        if (cards != null && cards[0] != 0) {
                            // During phase 2 cards fly from a deck centred on the board just below
                            // the screen, using that seat's deal offsets. A seat being animated
                            // otherwise uses the discard offsets 16 and 17.
                            boolean dealing = this.networkManager.getPhase() == 2;
                            boolean moving = this.animatedSeat == i && this.isAnimating() || dealing;
                            int y = cardY;
                            int x = cardX;
                            int lift = 0;
                            if (moving) {
                                if (dealing) {
                                    int deckX = this.panelCenterX + (ResourceManager.getWidth(66) - ResourceManager.getWidth(4) >> 1);
                                    y = this.getScreenHeight() + ResourceManager.getHeight(4) + this.animOffsets[(i << 1) + 1];
                                    x = this.scrollX + deckX + this.animOffsets[i << 1];
                                } else {
                                    y += this.animOffsets[17];
                                    x += this.animOffsets[16];
                                }
                            }
                            // -2 draws a card back, so the cards stay hidden unless revealed
                            // below.
                            byte first = -2;
                            byte second = -2;
                            // In the results views, players with last action 8 or 9 show their
                            // faces once their seat has come up in scriptQueue. The current entry
                            // slides down 9 pixels and right 10 as elapsed = 32 - highlightTicks
                            // grows. From 48, the first 16 ticks keep it hidden, and at 28 ticks
                            // it has moved 4 and 4.
                            if ((this.isRosterActive() || this.isRosterSecondary()) && (p.getLastAction() == 8 || p.getLastAction() == 9)) {
                                boolean turn = false;
                                for (int j = 0; j <= this.scriptIndex && j < this.scriptLength && !turn; j++) {
                                    turn = this.scriptQueue[j] == i;
                                }
                                if (this.scriptQueue[this.scriptIndex] == i) {
                                    int elapsed = 32 - this.highlightTicks;
                                    if (elapsed < 0) {
                                        turn = false;
                                    } else {
                                        if (elapsed < 9) {
                                            y += elapsed;
                                        } else {
                                            y += 9;
                                        }
                                        if (elapsed < 10) {
                                            lift = elapsed;
                                        } else {
                                            lift = 10;
                                        }
                                    }
                                } else if (turn) {
                                    y += 9;
                                    lift = 10;
                                }
                                if (turn) {
                                    first = cards[0];
                                    second = cards[1];
                                }
                            }
                            // While the deal animation runs with two cards to go, only the first
                            // card flies. With one to go, the first rests at the seat and the
                            // second flies.
                            if (dealing && moving) {
                                if (p.getCardsToDeal() == 2) {
                                    drawCard(g, x, y, first, false, false);
                                } else {
                                    drawCard(g, cardX, cardY, first, false, false);
                                    drawCard(g, x + lift + this.getSecondCardOffset(), y + getCardRaise(), second, false, false);
                                }
                            } else {
                                // Outside a flight, a card is drawn only once dealt: the first
                                // when fewer than two remain, the second when none remain.
                                int toDeal = p.getCardsToDeal();
                                if (!dealing || toDeal < 2) {
                                    drawCard(g, x, y, first, false, false);
                                }
                                if (!dealing || toDeal < 1) {
                                    drawCard(g, x + lift + this.getSecondCardOffset(), y + getCardRaise(), second, false, false);
                                }
                            }
                        }
                    }

                    // seat frame
                    int fx = this.scrollX + this.slotX[i];
                    short fy = this.slotY[i];
                    int nameH = ResourceManager.getHeight(9);
                    int contentH = nameH + ResourceManager.getHeight(60);
                    // Marker images 157 and 7 are centred horizontally in the frame and vertically
                    // in the frame's three-part height.
                    int markerX = (ResourceManager.getWidth(9) - ResourceManager.getWidth(157)) / 2;
                    int markerY = (contentH + ResourceManager.getHeight(147) - ResourceManager.getHeight(157)) / 2;
                    // Marker 157 shows the active seat while its last action is 2, outside phases
                    // 7 and 10.
                    if (this.networkManager.getActiveSeat() == i && this.networkManager.getPhase() != 7
                            && this.networkManager.getPhase() != 10 && p.getLastAction() == 2) {
                        g.drawImage(157, fx + markerX, fy + markerY, 20);
                    }
                    if (this.networkManager.isSeatSelection() && p.isPlaying()) {
                        g.drawImage(7, fx + markerX, fy + markerY, 20);
                    }
                    g.drawImage(9, fx, fy, 20);
                    g.drawImage(60, fx, fy + nameH, 20);
                    g.drawImage(147, fx, fy + contentH, 20);
                    g.drawImage(p.getAvatarId(), fx + 1, fy + slotH, 20);

                    // name, shortened when the dealer badge is shown
                    String name = p.getName();
                    if (name != null) {
                        int h = ResourceManager.getHeight(9);
                        int innerW = ResourceManager.getWidth(9) - 2;
                        int innerH = h - 2;
                        // The name width is narrowed to leave room for the dealer badge, which may
                        // overlap by up to a third of its width and at most 8 pixels.
                        int badgeW = ResourceManager.getWidth(9) + Math.min(ResourceManager.getWidth(160) / 3, 8)
                                - ResourceManager.getWidth(160);
                        if (p.isInHand() && this.networkManager.getDealerSeat() == p.getSeat()) {
                            int w = badgeW - 2;
                            GameUtil.setString(165, name);
                            GameScreen.drawFittedString(5, g, 165, 6, fx + 2 + (badgeW - 2 >> 1), fy + 1 + (innerH >> 1), 3, w, true);
                        } else {
                            int w = innerW - 4;
                            GameUtil.setString(165, name);
                            GameScreen.drawFittedString(5, g, 165, 6, fx + 2 + (w >> 1), fy + 1 + (innerH >> 1), 3, w, true);
                        }
                    }

                    if (cred > 0L) {
                        int h = ResourceManager.getHeight(9);
                        int innerW = ResourceManager.getWidth(9) - 2;
                        int innerH = h - 2;
                        int chipsY = h + ResourceManager.getHeight(60) + 1;
                        GameUtil.setString(165, GameScreen.formatChips(cred));
                        GameScreen.drawFittedString(5, g, 165, 6, fx + 1 + (innerW >> 1), fy + chipsY + (innerH + 1 >> 1), 3,
                                innerW - 4, true);
                    }

                    // last action badge
                    int action = p.getLastAction();
                    // Last action 9 shows the previous action instead.
                    if (action == 9) {
                        action = p.getPreviousAction();
                    }
                    int badge = -1;
                    if (action == 10) {
                        badge = 4;
                    } else if (action == 11) {
                        badge = 4;
                    } else if (action == 1) {
                        badge = 1;
                    } else if (action == 3) {
                        badge = 2;
                    } else if (action == 4) {
                        badge = 3;
                    } else if (action == 5) {
                        badge = 4;
                    } else if (action == 6) {
                        badge = 5;
                    } else if (action == 8) {
                        badge = 6;
                    }
                    int shownBadge = badge;
                    // The active seat waiting to act (last action 2) gets badge 1, which draws
                    // only the dealer icon and no status plate.
                    if (i == this.networkManager.getActiveSeat() && p.getLastAction() == 2
                            && this.networkManager.getPhase() != 7 && this.networkManager.getPhase() != 10) {
                        shownBadge = 1;
                    }
                    if (shownBadge != -1) {
                        int statusTop = ResourceManager.getHeight(9) + ResourceManager.getHeight(60) + ResourceManager.getHeight(147);
                        int dealerX = fx + (ResourceManager.getWidth(9) + Math.min(ResourceManager.getWidth(160) / 3, 8)
                                - ResourceManager.getWidth(160));
                        int dealerY = fy - 1;
                        if (this.networkManager.getDealerSeat() == i) {
                            g.drawImage(53, dealerX, dealerY, 20);
                        }
                        if (shownBadge != 1) {
                            int bgIdx = -1;
                            int textId = -1;
                            long amount = -1L;
                            // Actions 8 and 3 use plain plate 116 with a label. Actions 10, 11, 4,
                            // 5 and 6 use plate 20 with a label and an amount. For 10 and 11 at
                            // zero chips the amount line shows text 156. Action 1 has a badge but
                            // no plate.
                            if (action == 10) {
                                bgIdx = 20;
                                textId = 373;
                                amount = p.getActionAmount();
                            } else if (action == 11) {
                                bgIdx = 20;
                                textId = 374;
                                amount = p.getActionAmount();
                            } else if (action == 8) {
                                bgIdx = 116;
                                textId = 153;
                            } else if (action == 3) {
                                bgIdx = 116;
                                textId = 154;
                            } else if (action == 4) {
                                bgIdx = 20;
                                textId = 155;
                                amount = p.getActionAmount();
                            } else if (action == 5) {
                                bgIdx = 20;
                                textId = 152;
                                amount = p.getActionAmount();
                            } else if (action == 6) {
                                bgIdx = 20;
                                textId = 156;
                                amount = p.getActionAmount();
                            }
                            if (bgIdx > -1) {
                                int statusY = fy + statusTop + 2;
                                int statusX = fx + (ResourceManager.getWidth(147) - ResourceManager.getWidth(bgIdx)) / 2;
                                g.drawImage(bgIdx, statusX, statusY, 20);
                                int textW = ResourceManager.getWidth(bgIdx) - 4;
                                int textX = statusX + (ResourceManager.getWidth(bgIdx) >> 1);
                                if (bgIdx == 116) {
                                    GameScreen.drawFittedString(3, g, textId, 6, textX, statusY + (ResourceManager.getHeight(bgIdx) >> 1), 3,
                                            textW, true);
                                } else {
                                    int labelY = statusY + (ResourceManager.getHeight(bgIdx) >> 2);
                                    int amountY = labelY + (ResourceManager.getHeight(bgIdx) >> 1);
                                    GameScreen.drawFittedString(3, g, textId, 6, textX, labelY + 2, 3, textW, true);
                                    GameUtil.setString(165, GameScreen.formatChips(amount));
                                    GameScreen.drawFittedString(3, g,
                                            (action == 10 || action == 11) && p.getChips() == 0L ? 156 : 165, 6, textX, amountY, 3,
                                            textW, true);
                                }
                            }
                        }
                    }
                    // The turn meter goes last so it covers the status plate area.
                    this.drawTurnMeter(g, i, p, fx, fy);
                }
            }
        }
    }

    /**
     * Draws the turn progress bar in the status area of the active, playing seat. It is skipped
     * when the game is over, an action is pending, or the bar would be 0 pixels wide.
     */
    private void drawTurnMeter(GraphicsContext gc, int slot, Player2 p, int x, int y) {
        int w;
        if (!this.isGameOver() && this.networkManager.getActiveSeat() == slot && p.isPlaying()
                && !this.networkManager.isActionPending()
                && (w = ResourceManager.getWidth(51) * this.networkManager.getProgress() / 100) > 0) {
            int statusTop = ResourceManager.getHeight(9) + ResourceManager.getHeight(60) + ResourceManager.getHeight(147);
            int bgX = x + (ResourceManager.getWidth(147) - ResourceManager.getWidth(116)) / 2;
            int bgY = y + statusTop + 2;
            gc.drawImage(116, bgX, bgY, 20);
            gc.saveClip();
            gc.setClip(bgX, bgY, w, ResourceManager.getHeight(51));
            gc.drawImage(51, bgX, bgY, 20);
            gc.restoreClip();
        }
    }

    /**
     * The second card's x offset from the first is half a card width, since the hand is 1.5 cards
     * wide.
     */
    private int getSecondCardOffset() {
        return getHandWidth() - ResourceManager.getWidth(4);
    }

    private static int getCardRaise() {
        return ResourceManager.getHeight(4) >> 3;
    }

    /**
     * Reports whether the current phase's animation has finished. Phase 2 needs the deal finished,
     * and phases 3, 4 and 5 need community card 2, 3 or 4 landed (offset 0) or no slide running.
     * Other phases, or no networkManager, count as settled.
     */
    public final boolean isDealSettled() {
        boolean settled = true;
        if (this.networkManager != null) {
            int phase = this.networkManager.getPhase();
            settled = (phase != 2 || this.dealFinished)
                    && (phase != 3 || this.animStage == 2 && this.animOffset == 0 || this.animStage < 0)
                    && (phase != 4 || this.animStage == 3 && this.animOffset == 0 || this.animStage < 0)
                    && (phase != 5 || this.animStage == 4 && this.animOffset == 0 || this.animStage < 0);
        }
        return settled;
    }

    /**
     * Splits the amount into counts of up to ten chips per denomination and turns each count into
     * a pile percent (count * 10), so ten chips fill a pile. Zero counts stay 0 and are not drawn.
     */
    private byte[] toPayoutBytes(long potTotal) {
        byte[] tmp = new byte[5];
        int[] counts = this.networkManager.splitChips(10, potTotal);
        for (int j = 0; j < 5; j++) {
            if (counts[j] > 0) {
                tmp[j] = (byte) (counts[j] * 100 / 10);
            }
        }
        return tmp;
    }

    /**
     * Every form except the chat form (mode 1) counts as full screen. handleTextInput then
     * upper-cases text and drops punctuation.
     */
    protected final boolean isFullscreenMode() {
        return this.formMode != 1;
    }

    // multi-tap text entry into string slot 164
    private void handleTextInput() {
        // Table 188 is a flat list of groups: key code, character count, then that many
        // characters. Pressing the same key within 2000 ms cycles through its group and replaces
        // the character just typed. Other keys insert at the caret. Key 32768 is backspace (marked
        // '§'), '^' means nothing to insert, and key 64 never cycles.
        boolean inputOnly = this.isFullscreenMode();
        boolean typingActive = this.hasKeyInput();
        int keyCode = this.pendingKeyCode;
        this.pendingKeyCode = 0;
        boolean hasKeyCode = keyCode > 0;
        if (typingActive || hasKeyCode) {
            boolean left = this.isLeftPressed();
            boolean right = this.isRightPressed();
            boolean keyDown = false;
            char ch = '\0';
            long nt = this.elapsedMillis();
            int[] mapFull = ResourceManager.getIntArray(188);
            int idx = 0;
            while (mapFull != null && idx < mapFull.length) {
                int mKey = mapFull[idx++];
                int mCnt = mapFull[idx++];
                // Skips groups that don't match: the queued key code when there is one, otherwise
                // a key that is held down.
                if ((hasKeyCode || !this.isKeyDown(mKey)) && (!hasKeyCode || keyCode != mKey)) {
                    idx += mCnt;
                    continue;
                }
                keyDown = this.lastKey == mKey && mCnt > 1 && mKey != 64;
                if (mKey == 32768) {
                    ch = '\u00a7';
                } else {
                    int textLen = GameUtil.getString(164) == null ? 0 : GameUtil.getString(164).length();
                    int maxLen = this.maxInputLength == -1 ? 100000 : this.maxInputLength;
                    if (textLen <= maxLen) {
                        if (keyDown) {
                            // With group "abc", the first press inserts 'a', a press within 2 s
                            // replaces it with 'b', then 'c', then wraps back to 'a'. After a
                            // longer pause the press inserts a new 'a'.
                            if (nt - this.lastKeyTime <= 2000L) {
                                if (this.textCursor + 1 < mCnt) {
                                    this.textCursor++;
                                } else {
                                    this.textCursor = 0;
                                }
                            } else {
                                this.textCursor = 0;
                                keyDown = false;
                            }
                        } else {
                            this.textCursor = 0;
                        }
                        ch = (char) mapFull[idx + this.textCursor];
                        // At the length limit a new character is dropped, but cycling can still
                        // replace the last one.
                        if (textLen >= maxLen && !keyDown) {
                            ch = '^';
                        }
                    }
                }
                // After a backspace or a dropped key, lastKeyTime is cleared so the next press
                // inserts.
                this.lastKeyTime = ch != '\u00a7' && ch != '^' ? nt : 0L;
                this.lastKey = mKey;
                break;
            }

            // The replace flag is carried in bit 24 and read back with >> 24, and the character is
            // taken from the low 8 bits.
            int typed = keyDown ? ch + 16777216 : (int) ch;
            boolean replace = typed >> 24 != 0;
            ch = (char) (typed & 0xff);
            if (ch == '\0') {
                ch = '^';
            }
            int curLen = GameUtil.getString(164) == null ? 0 : GameUtil.getString(164).length();
            int capLen = this.maxInputLength == -1 ? 100000 : this.maxInputLength;
            // A non-replacing character at the length limit is dropped. Only characters that pass
            // this check reach notifyInput.
            if (ch != '\u00a7' && !replace && curLen >= capLen) {
                ch = '^';
            } else {
                if (inputOnly) {
                    // uppercase and drop punctuation
                    char[] bad = {'.', ',', '?', '!', '"', '\'', '-', '(', ')', '@', '/', ':', ';', '+', '&', '%', '*',
                            '=', '<', '>', '$', '#'};
                    // In full-screen forms letters are upper-cased and the listed punctuation is
                    // dropped.
                    char upper = Character.toUpperCase(ch);
                    for (int b = 0; b < bad.length && upper != '^'; b++) {
                        if (upper == bad[b]) {
                            upper = '^';
                        }
                    }
                    ch = upper;
                }
                this.notifyInput();
            }
            if (ch != '^') {
                String d = GameUtil.getString(164);
                // The caret is clamped to the text before editing.
                if (this.textLength < 0) {
                    this.textLength = 0;
                } else if (d != null && this.textLength > d.length()) {
                    this.textLength = d.length();
                }
                String result;
                if (ch == '\u00a7') {
                    // backspace
                    if (d == null) {
                        // Removes the character before the caret, or the last one when the caret
                        // is at the end: "abc" with the caret at 1 becomes "bc" with the caret at
                        // 0.
                        result = "";
                    } else {
                        int c = d.length();
                        if (this.textLength >= c && this.textLength > 0 && c > 0) {
                            result = d.substring(0, c - 1);
                        } else if (this.textLength > 0 && c > 0) {
                            result = d.substring(0, this.textLength - 1) + d.substring(this.textLength, c);
                        } else {
                            result = d;
                        }
                    }
                    if (this.textLength - 1 >= 0) {
                        this.textLength--;
                    }
                } else if (!replace) {
                    // Inserts at the caret and moves the caret past the new character.
                    if (d != null && d.length() != 0) {
                        if (this.textLength >= d.length()) {
                            result = d + ch;
                        } else {
                            result = d.substring(0, this.textLength) + ch + d.substring(this.textLength, d.length());
                        }
                    } else {
                        result = "" + ch;
                    }
                    this.textLength++;
                } else if (d != null && d.length() != 0) {
                    // Replaces the character before the caret, which is the one the previous tap
                    // typed.
                    if (this.textLength >= d.length()) {
                        result = d.substring(0, d.length() - 1) + ch;
                    } else if (this.textLength > 0) {
                        result = d.substring(0, this.textLength - 1) + ch + d.substring(this.textLength, d.length());
                    } else {
                        result = d;
                    }
                } else {
                    result = "" + ch;
                }
                GameUtil.setString(164, result);
                this.applyAction(22);
                return;
            }
            // Arrow keys move the caret within the text and end any cycling.
            if (left) {
                if (this.textLength > 0) {
                    this.textLength--;
                }
                this.lastKey = 0;
                this.lastKeyTime = 0L;
                return;
            }
            if (right) {
                String d = GameUtil.getString(164);
                int textLen = d == null ? 0 : d.length();
                if (this.textLength < textLen) {
                    this.textLength++;
                }
                this.lastKey = 0;
                this.lastKeyTime = 0L;
            }
        }
    }

    public final int getCaretPosition() {
        return this.textLength;
    }

    /**
     * True within 2000 ms of the last multi-tap press. Each call also flips cursorVisible once 500
     * ms have passed, so the caret blinks only while this is polled.
     */
    public final boolean isTyping() {
        long nt = this.elapsedMillis();
        boolean typing = nt - this.lastKeyTime <= 2000L;
        if (nt - this.blinkTime >= 500L) {
            this.cursorVisible = !this.cursorVisible;
            this.blinkTime = nt;
        }
        return typing;
    }

    /**
     * State 0 gets command 0. Other states get six commands, with command 4 added twice, before
     * the parent runs.
     */
    @Override
    public final void updateCommands(int state) {
        if (state == 0) {
            this.addCommand(0);
        } else {
            this.addCommand(6);
            this.addCommand(3);
            this.addCommand(1);
            this.addCommand(4);
            this.addCommand(2);
            this.addCommand(4);
        }
        super.updateCommands(state);
    }

    public final boolean isCaretHidden() {
        return !this.cursorVisible;
    }

    /**
     * Per-frame update, in order. Open dialogs swallow input. A busy engine lets fire or key
     * 262144 cancel the request. The exit confirmation is handled, then the idle message and text
     * entry. Game-over screens return early. Then come the animation and highlight ticks, table
     * input, scroll and panel easing, and the community-card slide.
     */
    public final void updateGame() {
        if (this.isDialogOpen()) {
            this.resetKeys();
            this.invalidate();
            return;
        }
        if (GameEngine.getInstance() != null && GameEngine.getInstance().isBusy()) {
            // A busy engine cancels on fire or key 262144 unless the connection is leaving. Keys
            // are cleared either way so nothing else sees them this frame.
            if (!this.connection.isLeaving() && (this.isFirePressed() || this.isKeyPressed(262144))) {
                this.cancelRequest();
            }
            this.resetKeys();
        }
        if (this.exitRequested) {
            if (this.isKeyPressed(131072) || this.isFirePressed() || this.isKeyPressed(262144)) {
                this.resetKeys();
                this.invalidate();
                this.confirmExit();
            }
            this.resetKeys();
            this.invalidate();
        } else if (!this.idleMarked && !this.isSpectator() && this.networkManager.isSeatSelection()
                && this.getFrameCount() - this.lastTick > 30) {
            this.idleMarked = true;
            this.messageTarget = 100;
            this.messageType = 203;
            this.messageLines = null;
        }
        int focusedID = this.getFocusIndex();
        if (!this.exitRequested && (this.state == 11 || this.state == 13 || this.state == 14) && (focusedID == 48 || focusedID == 49)) {
            this.handleTextInput();
        }
        if (this.isGameOver() && this.getFocusIndex() != 43) {
            this.updateGameOver();
            return;
        }
        if (this.isAnimating()) {
            this.updateAnimation();
        }
        if (this.highlightTicks > 0) {
            this.highlightTicks--;
        }
        if (this.isTableFocused()) {
            int curr = -1;
            if (!this.exitRequested) {
                Player2 myPlayer = Player2.getLocal();
                int seat;
                // Menu items stack upward, so up raises cursorIndex. Down at the first item closes
                // the menu.
                if (this.menuOpen) {
                    if (this.isUpPressed()) {
                        int maxIdx = this.getMenuItemCount() - 1;
                        if (this.cursorIndex < maxIdx) {
                            this.cursorIndex++;
                        }
                    } else if (this.isDownPressed()) {
                        if (this.cursorIndex > 0) {
                            this.cursorIndex--;
                        } else {
                            this.menuOpen = false;
                        }
                    } else if (this.isFirePressed()) {
                        this.resetKeys();
                        this.invalidate();
                        this.activateMenuItem();
                    }
                    seat = this.getTurnSeat();
                } else if (this.networkManager.isSeatSelection()) {
                    if (this.isLeftPressed()) {
                        this.networkManager.moveSeatCursor(-1);
                    } else if (this.isRightPressed()) {
                        this.networkManager.moveSeatCursor(1);
                    } else if (this.isFirePressed()) {
                        this.flushPending();
                    }
                    seat = Player2.getLocal().getSeat();
                } else {
                    // A spectator with no active seat to follow tracks the first occupied seat.
                    if ((seat = this.getTurnSeat()) < 0 && this.isSpectator()) {
                        for (int i = 0; i < 8; i++) {
                            if (Player2.getAt(i) != null) {
                                seat = i;
                                break;
                            }
                        }
                    }
                    if (myPlayer != null && !this.isSpectator() && this.networkManager.getActiveSeat() == myPlayer.getSeat()
                            && this.menuOptions != null && this.menuOptions.length > 0 && !this.networkManager.isActionPending()) {
                        // Keeps the selection inside menuOptions after the number of options
                        // changes.
                        if (this.selectedOption > this.menuOptions.length - 1) {
                            this.resetSelection(false);
                        }
                        int count = this.menuOptions.length;
                        boolean raise = this.selectedOption > -1 && this.menuOptions[this.selectedOption] == 21;
                        boolean slider = raise && this.raiseCursor > -1;
                        // Up on a step cell adds that step's coin amount if the bet stays within
                        // getMaxRaise, and cell 2 also turns the wheel. Without the slider, up
                        // selects the next button above.
                        if (this.isUpPressed()) {
                            if (slider) {
                                if (this.raiseCursor > 0 && this.raiseCursor < 4) {
                                    int inc = CoinValues.amounts[this.raiseSteps == null ? 0 : this.raiseSteps[this.raiseCursor - 1]];
                                    if (this.betAmount + inc <= this.getMaxRaise()) {
                                        this.betAmount += inc;
                                    }
                                }
                                if (this.raiseCursor == 2) {
                                    this.rotateWave(64);
                                }
                            } else if (this.selectedOption < count - 1) {
                                this.selectedOption++;
                            }
                        } else if (this.isDownPressed()) {
                            // Down on a step cell subtracts the step if the bet stays at or above
                            // the minimum bet.
                            if (slider) {
                                if (this.raiseCursor > 0 && this.raiseCursor < 4) {
                                    int dec = CoinValues.amounts[this.raiseSteps == null ? 0 : this.raiseSteps[this.raiseCursor - 1]];
                                    if (this.betAmount - dec >= this.networkManager.getMinBet()) {
                                        this.betAmount -= dec;
                                    }
                                }
                                if (this.raiseCursor == 2) {
                                    this.rotateWave(-64);
                                }
                            } else if (this.selectedOption > 0) {
                                this.selectedOption--;
                            }
                        } else if (this.isLeftPressed()) {
                            // In fixed-amount mode left and right only set the minimum bet.
                            // Otherwise left steps 4→2→0→-1 and right steps -1→0→2→4. Reaching 0
                            // sets the minimum bet, reaching 4 the maximum raise, and reaching -1
                            // clears the bet.
                            if (raise) {
                                if (this.raiseSteps != null && this.raiseSteps[0] < 0) {
                                    this.raiseCursor = -1;
                                    this.betAmount = this.networkManager.getMinBet();
                                } else if (this.raiseCursor > -1) {
                                    if (this.raiseCursor == 4) {
                                        this.raiseCursor = 2;
                                    } else if (this.raiseCursor == 2) {
                                        this.raiseCursor = 0;
                                    } else {
                                        this.raiseCursor--;
                                    }
                                    if (this.raiseCursor == 0) {
                                        this.betAmount = this.networkManager.getMinBet();
                                    } else if (this.raiseCursor == -1) {
                                        this.betAmount = 0L;
                                    }
                                }
                            } else {
                                // Left and right off the raise button scroll the seats.
                                this.scrollSeats(true);
                            }
                        } else if (this.isRightPressed()) {
                            if (raise) {
                                if (this.raiseSteps != null && this.raiseSteps[0] < 0) {
                                    this.raiseCursor = -1;
                                    this.betAmount = this.networkManager.getMinBet();
                                } else if (this.raiseCursor < 4) {
                                    if (this.raiseCursor == 0) {
                                        this.raiseCursor = 2;
                                    } else if (this.raiseCursor == 2) {
                                        this.raiseCursor = 4;
                                    } else {
                                        this.raiseCursor++;
                                    }
                                    if (this.raiseCursor == 0) {
                                        this.betAmount = this.networkManager.getMinBet();
                                    } else if (this.raiseCursor == 4) {
                                        this.betAmount = this.getMaxRaise();
                                    }
                                }
                            } else {
                                this.scrollSeats(false);
                            }
                        } else if (this.isFirePressed()) {
                            this.performAction();
                        }
                    } else {
                        // When it is not the player's turn the selection is cleared. In the
                        // results view, fire closes the results and up and down page the rows.
                        // Otherwise left and right scroll the seats.
                        this.resetSelection(true);
                        if (myPlayer != null) {
                            if (this.isRosterActive()) {
                                if (this.isFirePressed()) {
                                    this.resetKeys();
                                    this.invalidate();
                                    this.closeResults();
                                } else if (this.isUpPressed()) {
                                    if (this.canScroll(true)) {
                                        this.rowScroll--;
                                    }
                                } else if (this.isDownPressed() && this.canScroll(false)) {
                                    this.rowScroll++;
                                }
                            } else {
                                boolean left = this.isLeftPressed();
                                boolean right = this.isRightPressed();
                                if (left || right) {
                                    this.scrollSeats(left);
                                }
                            }
                        }
                    }
                }
                curr = seat;
            }
            // Outside the results views the board follows the relevant seat unless a manual scroll
            // happened in the last second. With no seat to follow, easing still runs in phases
            // 2–5.
            int phase = this.networkManager.getPhase();
            if (!this.isRosterActive() && !this.isRosterSecondary()) {
                if (curr <= -1 && phase != 0) {
                    if (phase == 2 || phase == 3 || phase == 4 || phase == 5) {
                        this.stepScroll();
                    }
                } else {
                    if (curr > -1 && this.canAutoScroll()) {
                        this.scrollToSlot(curr);
                    }
                    this.stepScroll();
                }
            } else {
                this.stepScroll();
            }
            int menuH = getPanelHeight();
            // The menu and the action column ease a quarter of the remaining distance per frame
            // (approach shift 2), shown only while it is the player's turn.
            if (this.menuOpen && this.menuOffsetY > 0) {
                this.menuOffsetY = approach(this.menuOffsetY, 0, 2);
            } else if (!this.menuOpen && this.menuOffsetY < menuH) {
                this.menuOffsetY = approach(this.menuOffsetY, menuH, 2);
            }
            boolean myTurn = !this.menuOpen && this.networkManager.getActiveSeat() == GameScreen.getLocalPlayer().getSeat()
                    && !this.networkManager.isActionPending();
            if (myTurn) {
                if (this.scrollAmount > 0) {
                    this.scrollAmount = approach(this.scrollAmount, 0, 2);
                }
            } else if (this.scrollAmount < menuH) {
                this.scrollAmount = approach(this.scrollAmount, menuH, 2);
            }
            int raiseW = getRaisePanelWidth();
            int callW = getCallPanelWidth();
            // The slide-out panels ease half the remaining distance per frame (shift 1), opening
            // while their button is selected.
            if (this.isRaiseSelected() && this.raisePanelOffset > 0) {
                this.raisePanelOffset = approach(this.raisePanelOffset, 0, 1);
            } else if (!this.isRaiseSelected() && this.raisePanelOffset < raiseW) {
                this.raisePanelOffset = approach(this.raisePanelOffset, raiseW, 1);
            }
            boolean call = this.isCallSelected();
            if (call && this.callPanelOffset > 0) {
                this.callPanelOffset = approach(this.callPanelOffset, 0, 1);
            } else if (!call && this.callPanelOffset < callW) {
                this.callPanelOffset = approach(this.callPanelOffset, callW, 1);
            }
        } else if (focusedID == 36 && !this.isListLocked() && (this.connection == null || !this.connection.isBusy())) {
            if (this.isRightPressed()) {
                int v = this.getTab();
                this.setTab(v < 2 ? v + 1 : 0);
            } else if (this.isLeftPressed()) {
                int v = this.getTab();
                this.setTab(v > 0 ? v - 1 : 2);
            }
        }
        // community card slide-in
        if (this.animStage > -1) {
            // Each card slides from the screen width to 0. When the phase's last card lands (index
            // 2 for phase 3, 3 for phase 4, 4 for phase 5), onDealComplete runs. Otherwise the
            // next card starts a full width out. Outside phases 3–5 the slide stops and the stage
            // resets to -1.
            int phase = this.networkManager.getPhase();
            if (this.animOffset > 0) {
                this.animOffset = approach(this.animOffset, 0, 2);
                if (this.animOffset <= 0 && (phase == 3 && this.animStage >= 2 || phase == 4 && this.animStage >= 3
                        || phase == 5 && this.animStage >= 4)) {
                    this.onDealComplete();
                    return;
                }
            } else {
                int nextAnim = this.animStage + 1;
                if (phase == 3 && nextAnim > 2 || phase == 4 && nextAnim > 3 || phase == 5 && nextAnim > 4) {
                    nextAnim = -1;
                }
                this.animOffset = this.getScreenWidth();
                if (phase == 3 || phase == 4 || phase == 5) {
                    this.animStage = nextAnim;
                    return;
                }
                this.animStage = -1;
            }
        }
    }

    private int getTurnSeat() {
        return this.networkManager.getActiveSeat();
    }

    /**
     * Blocks auto-follow for 1000 ms after the last manual scroll, then clears the timestamp so
     * later checks pass at once.
     */
    private boolean canAutoScroll() {
        boolean allowed = true;
        if (this.lastTouchTime > 0L) {
            if (System.currentTimeMillis() - this.lastTouchTime < 1000L) {
                allowed = false;
            } else {
                this.lastTouchTime = 0L;
            }
        }
        return allowed;
    }

    /**
     * Left jumps to the rightmost seat whose marker starts left of the screen. Right jumps to the
     * leftmost seat whose marker ends past the right edge. It tests the target dragOffsetX rather
     * than scrollX, so quick repeated presses step one seat at a time.
     */
    private void scrollSeats(boolean left) {
        int pad = (ResourceManager.getWidth(9) - ResourceManager.getWidth(157)) / 2;
        this.lastTouchTime = System.currentTimeMillis();
        if (left) {
            for (int slot = 7; slot > -1; slot--) {
                if (this.slotX[slot] + pad + this.dragOffsetX < 0) {
                    this.scrollToSlot(slot);
                    return;
                }
            }
            return;
        }
        int w = this.getScreenRect().getWidth();
        int mw = ResourceManager.getWidth(9) + pad * -2;
        for (int i = 0; i < 8; i++) {
            if (this.slotX[i] + pad + mw + this.dragOffsetX > w) {
                this.scrollToSlot(i);
                return;
            }
        }
    }

    /**
     * Back on the listed screens presses key 131072 in place of the parent's handling. In text
     * forms 48 and 49, back with key 12 active goes to applyAction 57 instead. Then the parent
     * runs, and state-specific keys close input or move the carousel.
     */
    @Override
    public final void handleKeys() {
        if (this.isDialogOpen()) {
            this.resetKeys();
            this.invalidate();
            return;
        }
        int i = this.getFocusIndex();
        if ((GameEngine.getInstance() == null || !GameEngine.getInstance().isBusy())
                && (i == 41 || i == 42 || i == 40 || i == 60 || i == 63 || i == 18 || i == 51 || i == 17 || i == 57
                        || i == 58 || i == 53 || i == 54 || i == 36 || i == 49 || i == 48)
                && this.isBackPressed()) {
            if (i != 49 && i != 48) {
                this.resetKeys();
                this.invalidate();
                this.pressKey(131072);
                return;
            }
            if (this.isKeyActive(12)) {
                this.resetKeys();
                this.invalidate();
                this.applyAction(57);
                return;
            }
        }
        super.handleKeys();
        switch (this.getState()) {
        case 11:
            if (i == 48) {
                this.closeInput();
            }
            break;
        case 13:
            if (i != 48 && i != 49) {
                if (i != 45 && i != 46) {
                    // On carousel screens 37 and 56, left and right move focus through the type-9
                    // list unless navigation is locked.
                    if (i != 37 && i != 56 || GameScreen.isNavigationLocked()) {
                        break;
                    }
                    if (this.isRightPressed()) {
                        this.moveFocus(1, this.getRootWidget().findByType(9).getChildCount());
                        return;
                    }
                    if (this.isLeftPressed()) {
                        this.moveFocus(-1, this.getRootWidget().findByType(9).getChildCount());
                        return;
                    }
                    break;
                }
                // On screens 45 and 46 with the connection in state 9, the selected widget's
                // target screen opens.
                if (this.connection.getState() == 9 && this.getSelectedWidget() != null) {
                    this.openScreen(this.getSelectedWidget().getTarget());
                    return;
                }
                break;
            }
            this.closeInput();
            return;
        default:
            break;
        }
    }

    /**
     * Maps a visible menu position to a column of table 193. In tournaments positions above 0 skip
     * two columns (1→3). Spectators see columns 0, 2, 3 and 4 in that order.
     */
    private int mapMenuIndex(int idx) {
        if (this.connection.isTournament() && idx > 0) {
            return idx + 3 - 1;
        }
        if (this.isSpectator()) {
            if (idx > 0) {
                if (idx == 3) {
                    return 4;
                }
                return idx + 1;
            }
            return idx;
        }
        return idx;
    }

    /**
     * Runs the menu entry at the cursor by its table 193 value, setting inputMode for the chat
     * entries. Entry 161 chooses between two packed 17 actions by whether the game is over with an
     * active tournament. Commands are refreshed with state 6 afterwards.
     */
    private void activateMenuItem() {
        this.inputMode = 0;
        switch (ResourceManager.getValue(193, 0, this.mapMenuIndex(this.cursorIndex))) {
        case 32:
            this.invalidate();
            this.applyAction(17 | 20 << 10);
            break;
        case 143:
            this.inputMode = 3;
            this.applyAction(47);
            break;
        case 159:
            this.inputMode = 1;
            this.applyAction(56);
            break;
        case 161:
            if (this.isGameOver() && this.connection.getTournament().isActive()) {
                this.applyAction(17 | 52 << 10);
                break;
            }
            this.applyAction(17 | 51 << 10);
            break;
        case 229:
            this.applyAction(43);
            this.menuOpen = false;
            this.cursorIndex = 0;
            break;
        case 249:
            this.inputMode = 2;
            this.applyAction(61);
            break;
        default:
            break;
        }
        this.updateCommands(6);
    }

    /**
     * Sends the chosen option. A raise goes out only when the slider is engaged or the amount is
     * fixed, which sends the minimum bet, and not in the results views or with the menu open.
     */
    private void performAction() {
        int idx = this.selectedOption;
        if (idx >= 0 && idx < this.menuOptions.length) {
            switch (this.menuOptions[idx]) {
            case 19:
                this.sendCheck();
                return;
            case 20:
                this.sendCall();
                return;
            case 21: {
                boolean raise = this.menuOptions[idx] == 21;
                boolean fixedAmount = this.raiseSteps != null && this.raiseSteps[0] < 0;
                boolean confirm = raise && (fixedAmount || this.raiseCursor > -1 && this.isRaiseReady());
                if (confirm && !this.isRosterActive() && !this.isRosterSecondary() && !this.menuOpen) {
                    long amount = this.betAmount;
                    if (fixedAmount) {
                        amount = this.networkManager.getMinBet();
                    }
                    this.sendRaise(amount);
                    return;
                }
                break;
            }
            case 22:
                this.sendAllIn();
                break;
            case 31:
                this.sendFold();
                return;
            default:
                break;
            }
        }
    }

    /**
     * Items 33 and 36 switch between two fixed colours as they gain and lose focus, before the
     * parent's handling.
     */
    @Override
    protected final void setFocusedWidget(UiNode item) {
        if (item.getId() == 33 || item.getId() == 36) {
            item.setColor(-1878903452);
        }
        super.setFocusedWidget(item);
    }

    @Override
    protected final void onItemDeselected(UiNode item) {
        if (item.getId() == 33 || item.getId() == 36) {
            item.setColor(-1878975434);
        }
        super.onItemDeselected(item);
    }

    protected final void focusDescendant(UiNode item) {
        this.setFocusedWidget(item.findDescendant(40));
    }

    /**
     * On the table in state 14, key 262144 sends a ready raise or toggles the menu. Key 131072
     * leaves an ended tournament after the local player's last action 8. In the results views
     * 131072 closes the results and 262144 toggles the menu. Skipped entirely while the engine is
     * busy or a dialog is open.
     */
    @Override
    protected final void updateSelection() {
        if (GameEngine.getInstance() != null && GameEngine.getInstance().isBusy() || this.isDialogOpen()) {
            return;
        }
        if (this.getFocusIndex() == 43 && this.getState() == 14) {
            if (!this.isRosterActive() && !this.isRosterSecondary()) {
                if (this.isKeyPressed(262144)) {
                    if (!this.menuOpen && this.isRaiseReady()) {
                        this.sendRaise(this.betAmount);
                    } else {
                        this.cursorIndex = 0;
                        this.menuOpen = !this.menuOpen;
                    }
                } else if (this.isKeyPressed(131072) && Player2.getLocal() != null && Player2.getLocal().getLastAction() == 8
                        && this.connection != null && this.connection.isTournament() && this.connection.hasEnded()) {
                    this.cursorIndex = 0;
                    this.menuOpen = false;
                    this.connection.leaveTournament();
                }
            } else if (this.isKeyPressed(131072)) {
                if (this.isRosterActive()) {
                    this.closeResults();
                }
            } else if (this.isKeyPressed(262144)) {
                this.cursorIndex = 0;
                this.menuOpen = !this.menuOpen;
            }
        }
        super.updateSelection();
    }

    /**
     * Outside seat selection, shifts the target scroll just enough to bring the seat marker on
     * screen. A marker spanning 250–270 on a 240-pixel screen gives -30. During seat selection it
     * centres the marker instead.
     */
    protected final void scrollToSlot(int slot) {
        int mw = (ResourceManager.getWidth(9) - ResourceManager.getWidth(157)) / 2;
        int selectSlotOnLeft = this.slotX[slot] + mw;
        int seatWidth = ResourceManager.getWidth(9) + mw * -2;
        int selectSlotOnRight = selectSlotOnLeft + seatWidth;
        int playerRightToShow = this.getScreenRect().getWidth();
        if (!this.networkManager.isSeatSelection()) {
            if (selectSlotOnLeft + this.dragOffsetX < 0) {
                this.dragOffsetX = -selectSlotOnLeft;
                return;
            }
            if (selectSlotOnRight + this.dragOffsetX > playerRightToShow) {
                this.dragOffsetX = -(selectSlotOnRight - playerRightToShow);
                return;
            }
        } else {
            // centre the seat, limited to the board's overflow
            int overflow = ResourceManager.getWidth(66) - playerRightToShow;
            // The centring is limited to half the board's overflow. A 400-pixel board on a
            // 240-pixel screen allows ±80, so a wanted -190 is clamped to -80.
            int compensate = overflow < 0 ? 0 : overflow >> 1;
            int target = -(selectSlotOnLeft - (playerRightToShow >> 1) + (seatWidth >> 1));
            if (Math.abs(target) > compensate) {
                this.dragOffsetX = target > 0 ? compensate : -compensate;
                return;
            }
            this.dragOffsetX = target;
        }
    }

    public final void setSeatCursor(int seat) {
        this.networkManager.setSeatCursor((byte) seat);
    }

    /**
     * The low ten bits choose the action. Actions 55 and 56 read a parameter from the bits above.
     */
    @Override
    public final void applyAction(int action) {
        switch (action & 0x3ff) {
        case 18: {
            // Action 18 on a screen with no parent turns into action 63.
            if (this.getParentIndex(this.getFocusIndex()) == -1) {
                this.applyAction(63);
                return;
            }
            super.applyAction(action);
            return;
        }
        case 44:
            this.openForm(0);
            return;
        case 45: {
            // On screen 47, when the first child's title text equals string 354, a second form
            // (mode 3) opens instead of sending.
            if (this.getFocusIndex() == 47
                    && GameUtil.getString(this.getRootWidget().getChild(1).getChild(0).getTextId()).equals(GameUtil.getString(354))) {
                this.openForm(3);
                return;
            }
            this.connection.getMessenger().sendForm();
            return;
        }
        case 55:
            this.inputTarget = action >> 10;
            this.openForm(2);
            return;
        case 56: {
            int e = action >> 10;
            this.selectedTarget = e != 0 ? e : -1;
            GameUtil.setString(185, "");
            this.showScreen(49);
            return;
        }
        case 57:
            // Finishes text entry by form mode. Mode 3 submits and re-runs 45, mode 0 returns to
            // 47 and submits, and mode 2 hands over to 50. Mode 1 sends non-empty chat by
            // inputMode and clears it once an engine exists.
            this.inputActive = false;
            if (this.formMode == 3) {
                this.submitForm(0, GameUtil.getString(164));
                this.applyAction(45);
                return;
            }
            if (this.formMode == 0) {
                this.showScreen(47);
                this.submitForm(0, GameUtil.getString(164));
                return;
            }
            if (this.formMode == 2) {
                this.applyAction(50);
                return;
            }
            if (this.formMode == 1) {
                String text = GameUtil.getString(164);
                if (text != null && text.length() > 0) {
                    int target = this.inputMode != 1 ? this.selectedTarget : -1;
                    GameEngine engine = GameEngine.getInstance();
                    if (engine != null) {
                        if (this.inputMode == 1) {
                            engine.getMessenger().sendTableMessage(text);
                        } else if (this.inputMode == 2) {
                            engine.getMessenger().sendTeamMessage(target, text);
                        } else {
                            engine.getMessenger().sendPrivateMessage(this.getNetwork().getUserId(target), text);
                        }
                        GameUtil.setString(164, "");
                    }
                }
                return;
            }
            break;
        // Cancels a form: modes 0 and 3 return to 47, mode 2 to the screen saved by action 55,
        // mode 1 to 49.
        case 58:
            if (this.formMode != 0 && this.formMode != 3) {
                if (this.formMode == 2) {
                    this.showScreen(this.inputTarget);
                    return;
                }
                if (this.formMode == 1) {
                    this.showScreen(49);
                    return;
                }
                break;
            }
            this.showScreen(47);
            return;
        case 59:
            this.openForm(1);
            return;
        // After chat (inputMode set), returns to the table screen 43 and enters state 14 if
        // needed. Otherwise it goes to screen 34.
        case 60:
            if (this.inputMode != 0) {
                this.showScreen(43);
                if (this.getState() != 14) {
                    this.changeState(14);
                    return;
                }
                break;
            }
            this.showScreen(34);
            return;
        case 61:
            this.showScreen(50);
            return;
        case 62:
            this.applyAction(this.getSelectedWidget().getAction());
            return;
        default:
            super.applyAction(action);
            break;
        }
    }

    /**
     * pendingRestart is set whenever a form closes outside screen 49, and building item 49 clears
     * it.
     */
    @Override
    public final void onFormClosed() {
        super.onFormClosed();
        if (this.getFocusIndex() != 49) {
            this.pendingRestart = true;
        }
    }

    /**
     * Centres panel 123 horizontally, 8 pixels above the bottom, with its text clipped 8 pixels
     * inside.
     */
    public final void paintTooltip(GraphicsContext g) {
        int width = ResourceManager.getWidth(123);
        int height = ResourceManager.getHeight(123);
        int y = this.getScreenRect().getHeight() - height - 8;
        int x = (this.getScreenRect().getWidth() - width) / 2;
        int top = y + (height - height) / 2;
        g.drawPanel(123, x, top);
        g.saveClip();
        g.setClip(x + 8, top + 8, width - 16, height - 16);
        this.drawTooltipText(g, x, top, width, height, 8, 8, -256, -1, 1);
        g.restoreClip();
    }

    /**
     * Screen width plus 20 in 10-bit fixed point: a 240-pixel screen gives 266240.
     */
    private int getSlideDistance() {
        return this.getScreenRect().getWidth() + 20 << 10;
    }

    /**
     * Records the direction and previous entry, moves focus, then starts the carousel slide at the
     * full distance.
     */
    @Override
    protected final void moveFocus(int direction, int depth) {
        this.movingRight = direction > 0;
        this.lastFocus = this.getCarouselIndex();
        super.moveFocus(direction, depth);
        this.scrollMomentum = this.getSlideDistance();
    }

    /**
     * Draws the mini table between the bottom of element 18 and the top of element 20, with the
     * level icon 1/16 of that height down. The message panel follows if shown.
     */
    public final void drawItemOverlay(GraphicsContext g, UiNode item) {
        if (item == null) {
            return;
        }
        int width = this.getScreenRect().getWidth();
        int centerX = width >> 1;
        int ttop = item.getParent().findById(18).getBounds().bottom;
        int y0 = item.getParent().findById(20).getBounds().top - ttop;
        g.saveClip();
        g.setClip(0, ttop, width, y0);
        this.paintTable(g, true);
        g.drawImage(GameScreen.getLevelIcon(this.levelIndex), centerX, ttop + (y0 >> 4), 17);
        g.restoreClip();
        if (this.messageShift > 0 || this.messageTarget > 0) {
            this.paintMessage(g);
        }
    }

    /**
     * Draws the focused carousel entry with the previous icon sliding out and the new one sliding
     * in, edge arrows, a title plate and text. Tournaments get three lines: string 150, the level
     * name and the entry text.
     */
    public final void drawItem(GraphicsContext g, UiNode item) {
        if (item != null && item.getChildCount() > 0) {
            int count = item.getChildCount();
            if (item != null && count > 0) {
                boolean inTournament = this.connection.getTournament().isActive();
                int level = inTournament ? this.connection.getTournament().getLevel() : -1;
                int w = this.getScreenRect().getWidth();
                int right = w;
                int textW = w - 4;
                int ttop = item.getParent().findById(18).getBounds().bottom;
                int y0 = item.getParent().findById(20).getBounds().top - ttop;
                // decelerating slide between carousel entries
                if (this.scrollMomentum > 0) {
                    // Momentum drops by a quarter each frame, but at least 2048 (two pixels):
                    // 266240, 199680, 149760 and so on down to 0.
                    int decel = this.scrollMomentum >> 2;
                    if (decel < 2048) {
                        decel = 2048;
                    }
                    this.scrollMomentum -= decel;
                    if (this.scrollMomentum < 0) {
                        this.scrollMomentum = 0;
                    }
                }
                int centerX = w >> 1;
                int focusIndex = this.getCarouselIndex();
                OptionItem opt;
                if (focusIndex > -1 && focusIndex < count && item != null && (opt = (OptionItem) item.getChild(focusIndex)) != null) {
                    String text = opt.getValue();
                    int tHeight = ResourceManager.getHeight(148);
                    int icon = GameScreen.getLevelIcon(focusIndex);
                    int iconPrev = GameScreen.getLevelIcon(this.lastFocus);
                    int bH = ResourceManager.getHeight(icon);
                    int totalH = bH + 10 + tHeight;
                    int ush = ttop + (y0 - totalH >> 1);
                    int arh = ush + totalH - tHeight;
                    // Edge arrows appear only outside tournaments with navigation unlocked. The
                    // first and last entries swap in end-of-list images.
                    if (!inTournament && !GameScreen.isNavigationLocked()) {
                        int y0a = ush + (bH >> 1);
                        int bw = ResourceManager.getWidth(8);
                        g.drawImage(focusIndex == 0 ? 17 : 8, bw >> 1, y0a, 3);
                        g.drawImage(focusIndex == count - 1 ? 74 : 121, right - (bw >> 1), y0a, 3);
                    }
                    int selX = this.getSlideDistance();
                    int disp = this.movingRight ? this.scrollMomentum >> 10 : -(this.scrollMomentum >> 10);
                    // Moving right, the previous icon goes from the centre to one full distance
                    // left while the new icon comes from one full distance right to the centre.
                    // Moving left mirrors this.
                    g.drawImage(iconPrev, centerX - (this.movingRight ? selX - this.scrollMomentum >> 10 : -(selX - this.scrollMomentum) >> 10),
                            ush, 17);
                    g.drawImage(icon, centerX + disp, ush, 17);
                    g.drawImage(148, centerX, arh, 17);
                    if (!inTournament) {
                        GameUtil.setString(183, text);
                        GameScreen.drawFittedString(3, g, 183, item.getFont(), centerX, arh + (tHeight >> 1), 3, textW, true);
                        return;
                    }
                    int lineH = GameUtil.getFontHeight(g.getFont()) + 2;
                    int textY = arh + (tHeight - (lineH * 3 - 2)) / 2;
                    GameUtil.setString(183, GameUtil.getString(150));
                    GameScreen.drawFittedString(3, g, 183, item.getFont(), centerX, textY, 17, textW, true);
                    GameUtil.setString(183, GameUtil.getString(ResourceManager.getValue(182, level - 1, 0)));
                    GameScreen.drawFittedString(3, g, 183, item.getFont(), centerX, textY + lineH, 17, textW, true);
                    GameUtil.setString(183, text);
                    GameScreen.drawFittedString(3, g, 183, item.getFont(), centerX, textY + (lineH << 1), 17, textW, true);
                }
                return;
            }
            return;
        }
    }

    /**
     * Java's % keeps the dividend's sign, so turning the wheel left can leave a negative angle.
     */
    private void rotateWave(int dp) {
        this.waveAngle = (this.waveAngle + dp) % 1024;
    }

    /**
     * Four entries by default, two in tournaments, and one during seat selection, which overrides
     * both.
     */
    private int getMenuItemCount() {
        boolean tournament = this.connection.isTournament();
        boolean spectator = this.isSpectator();
        boolean seatSelection = this.networkManager.isSeatSelection();
        int inc = 4;
        if (spectator) {
            inc = 4;
        }
        if (tournament) {
            inc = 2;
        }
        if (seatSelection) {
            inc = 1;
        }
        return inc;
    }

    /**
     * As handleSwipe treats them, type 1 starts a touch, 2 moves it and 3 ends it. The raise wheel
     * takes touches first. Then come the parent, the carousel screens, the menu button, the send
     * button above it, the open menu, seat selection, the action column, the leave button, and
     * swipes last.
     */
    @Override
    protected final boolean handlePointer(int type, int x, int y) {
        // dragging the raise wheel
        if (this.raiseCursor == 2) {
            // Each 16 pixels of drag turn the wheel by dx * 32 units and change the bet by one
            // coin amount at the stake level. Two levels higher apply for a flick of over 41
            // pixels within 5 frames. The bet is clamped to the minimum and maximum bet, and
            // dragStartX moves up so the next step needs another 16 pixels.
            if (type == 3) {
                return true;
            }
            if (type == 2) {
                int dx = x - this.dragStartX;
                boolean decr = dx < -16;
                boolean incr = dx > 16;
                if (decr || incr && this.dragStartX > -1) {
                    this.rotateWave((dx << 9) / 16);
                    if (Math.abs(this.dragStartX - x) > 16) {
                        int t = this.getFrameCount() - this.pressTime;
                        int boost = Math.abs(dx) > 41 && t < 5 ? 2 : 0;
                        int inc = CoinValues.amounts[Math.min(this.networkManager.getStakeLevel() + boost, CoinValues.amounts.length - 1)];
                        if (incr) {
                            this.betAmount += inc;
                        } else if (decr) {
                            this.betAmount -= inc;
                        }
                        if (this.betAmount > this.networkManager.getMaxBet()) {
                            this.betAmount = this.networkManager.getMaxBet();
                        }
                        if (this.betAmount < this.networkManager.getMinBet()) {
                            this.betAmount = this.networkManager.getMinBet();
                        }
                        this.dragStartX = x;
                    }
                }
                return true;
            }
        }
        boolean ret = false;
        int fi = this.getFocusIndex();
        if (super.handlePointer(type, x, y)) {
            return true;
        }
        if (!this.isTableFocused()) {
            if (fi != 37 && fi != 56) {
                return false;
            }
            return this.handleSwipe(type, x, y, false, false);
        }
        Rect r = this.getScreenRect();
        int width = r.getWidth();
        int height = r.getHeight();
        int optionsH = ResourceManager.getHeight(161);
        int bottomLab = height - 3;
        int topLab = bottomLab - optionsH;
        int rightLab = width - 2;
        int leftLab = rightLab - ResourceManager.getWidth(161);
        // A press on the menu button toggles the menu.
        if (y >= topLab && y <= bottomLab && x >= leftLab && x <= rightLab) {
            if (type == 1 && x >= leftLab && x <= rightLab) {
                this.menuOpen = !this.menuOpen;
            }
        } else if (!this.menuOpen && y >= topLab - optionsH && y <= bottomLab - optionsH && x >= leftLab && x <= rightLab) {
            if (type == 1 && x >= leftLab && x <= rightLab) {
                if (this.isRaiseReady()) {
                    this.sendRaise(this.betAmount);
                    ret = true;
                } else if (this.hasSelection()) {
                    this.performAction();
                    ret = true;
                }
            }
        } else if (this.menuOpen && (type == 1 || type == 3 || type == 2) && x >= leftLab && x <= rightLab && y < topLab) {
            int h = topLab + this.menuOffsetY;
            int cnt = this.getMenuItemCount();
            for (int i = 0; i < cnt; i++) {
                int gh = ResourceManager.getHeight(cnt == 1 ? 161 : i == 0 ? 26 : i == cnt - 1 ? 146 : 59);
                int prev = h;
                if (y >= (h -= gh) && y <= prev) {
                    if (this.cursorIndex != i) {
                        this.cursorIndex = i;
                        ret = true;
                        break;
                    }
                    if (type == 3) {
                        this.activateMenuItem();
                        ret = true;
                    }
                    break;
                }
            }
        } else if (!this.isRosterActive() && !this.isRosterSecondary()) {
            // During seat selection, pressing a free seat's marker selects it and dragging keeps
            // selecting while the touch state is 0. Releasing on it confirms through flushPending.
            // A release elsewhere re-centres on the local seat.
            if (this.networkManager.isSeatSelection()) {
                int lh = ResourceManager.getHeight(9) + ResourceManager.getHeight(60);
                int mw = (ResourceManager.getWidth(9) - ResourceManager.getWidth(157)) / 2;
                int mh = (lh + ResourceManager.getHeight(147) - ResourceManager.getHeight(157)) / 2;
                for (int i = 0; i < 8; i++) {
                    if (this.getNetwork().isSeatFree(i)) {
                        int x0 = this.scrollX + this.slotX[i] + mw;
                        int y0 = this.slotY[i] + mh;
                        int x1 = x0 + ResourceManager.getWidth(157);
                        int y1 = y0 + ResourceManager.getHeight(157);
                        if (x >= x0 && x <= x1 && y >= y0 && y <= y1) {
                            if (type == 1) {
                                this.setTouchState(0);
                                this.setTouchFeedback(3);
                                this.networkManager.selectSeat(i);
                            }
                            if (type == 2 && this.getTouchState() == 0) {
                                this.networkManager.selectSeat(i);
                            } else if (type == 3) {
                                this.flushPending();
                                this.setTouchFeedback(0);
                            }
                            return true;
                        }
                    }
                }
                if (type == 3) {
                    this.setTouchFeedback(0);
                    if (Player2.getLocal().getSeat() > -1) {
                        this.scrollToSlot(Player2.getLocal().getSeat());
                        this.stepScroll();
                    }
                }
                if (type == 2 && this.getTouchState() == 0) {
                    return false;
                }
                return this.handleSwipe(type, x, y, false, true);
            }
            // The button rows are hit-tested from the bottom, matching the paint order. Touching a
            // button selects it. Touching right of the raise button on the open slider picks an
            // end cell (setting the minimum or maximum bet) or the wheel span.
            if (this.isSelectionAllowed() && (type == 1 || type == 3 || type == 2) && x >= 2) {
                int[] ops = this.networkManager.getAvailableActions();
                if (ops != null && this.menuOptions != null && this.menuOptions.length == ops[0]
                        && this.selectedOption < this.menuOptions.length) {
                    int count = this.menuOptions.length;
                    int cursor = height - 3 + this.scrollAmount;
                    for (int i = 0; i < count; i++) {
                        int rowH = ResourceManager.getHeight(count == 1 ? 161 : i == 0 ? 26 : i == count - 1 ? 146 : 59);
                        int prev = cursor;
                        if (y >= (cursor -= rowH) && y <= prev) {
                            int labelRight = 2 + ResourceManager.getWidth(161);
                            if (x <= labelRight) {
                                if (this.selectedOption != i) {
                                    this.selectedOption = i;
                                    ret = true;
                                }
                                break;
                            }
                            if (this.isRaiseSelected() && x <= labelRight + getRaisePanelWidth() && this.menuOptions[i] == 21) {
                                int sliderX = labelRight - this.raisePanelOffset;
                                int cellRight = sliderX;
                                for (int dd = 0; dd < 5; dd++) {
                                    int cellLeft = cellRight;
                                    cellRight += lineWidths[dd] + 1;
                                    if (dd != 0 && dd != 4) {
                                        if (x >= sliderX + 29 && x <= sliderX + 29 + 82 && type == 1) {
                                            this.raiseCursor = 2;
                                            ret = true;
                                        }
                                    } else if (type != 2 && x >= cellLeft && x <= cellRight) {
                                        if (type == 1 && dd != this.raiseCursor) {
                                            this.raiseCursor = dd;
                                            ret = true;
                                            if (this.betAmount == 0L) {
                                                this.betAmount = this.networkManager.getMinBet();
                                            }
                                            if (this.raiseCursor == 0) {
                                                this.betAmount = this.networkManager.getMinBet();
                                                break;
                                            }
                                            if (this.raiseCursor == 4) {
                                                this.betAmount = this.getMaxRaise();
                                            }
                                        }
                                        break;
                                    }
                                }
                            }
                            break;
                        }
                    }
                }
            } else if (this.isLeaveButtonVisible() && type == 3 && x >= 2 && x <= 2 + ResourceManager.getWidth(161)
                    && y >= height - 3 - ResourceManager.getHeight(161)) {
                this.cursorIndex = 0;
                this.menuOpen = false;
                this.connection.leaveTournament();
                ret = true;
            }
            // Table touches nothing else used become swipes that scroll the seats.
            if (!ret && this.getState() == 14 && fi == 43 && this.handleSwipe(type, x, y, false, true)) {
                return true;
            }
        } else {
            // In the results views a release on the bottom-left button closes the results, after
            // closing the menu if it is open. Everything else is a vertical swipe over the rows.
            int lh = height - 3;
            int py = lh - ResourceManager.getHeight(161);
            int px = 2 + ResourceManager.getWidth(161);
            if (type != 3 || x < 2 || x > px || y < py) {
                return this.handleSwipe(type, x, y, true, false);
            }
            if (this.isRosterActive() && x <= px && y >= py && y <= lh) {
                if (this.menuOpen) {
                    this.cursorIndex = 0;
                    this.menuOpen = false;
                }
                this.closeResults();
                ret = true;
            }
        }
        // Records where and when the touch started for the wheel drag and swipe checks.
        if (type == 1) {
            this.touchX = x;
            this.touchY = y;
            this.pressTime = this.getFrameCount();
            if (type == 1) {
                this.dragStartX = x;
            } else if (type == 3) {
                this.dragStartX = -1;
            }
        }
        return ret;
    }

    /**
     * A press starts tracking (touch state 4) and arms a tap. Moving more than 20 pixels disarms
     * it. On release, a vertical swipe pages rows, and a horizontal swipe scrolls seats or moves
     * the carousel. A tap still armed on the carousel icon opens action 87 in tournaments, 29
     * otherwise. The state then resets.
     */
    private boolean handleSwipe(int type, int x, int y, boolean vertical, boolean slots) {
        if (type != 1 && (type != 2 || this.getTouchState() != 0)) {
            if (type == 3) {
                if (this.getTouchState() == 4) {
                    if (vertical) {
                        if (y - this.touchY < -20) {
                            if (this.canScroll(false)) {
                                this.rowScroll++;
                            }
                        } else if (y - this.touchY > 20 && this.canScroll(true)) {
                            this.rowScroll--;
                        }
                    } else if (x - this.touchX < -20) {
                        if (slots) {
                            this.scrollSeats(false);
                        } else if (!GameScreen.isNavigationLocked()) {
                            this.moveFocus(1, this.getRootWidget().findByType(9).getChildCount());
                        }
                    } else if (x - this.touchX > 20) {
                        if (slots) {
                            this.scrollSeats(true);
                        } else if (!GameScreen.isNavigationLocked()) {
                            this.moveFocus(-1, this.getRootWidget().findByType(9).getChildCount());
                        }
                    } else if (this.tapPending && !slots) {
                        UiNode item = this.getRootWidget().findByType(9);
                        int rowIndex = this.getCarouselIndex();
                        int colCount = -1;
                        if (item != null) {
                            colCount = item.getChildCount();
                        }
                        if (rowIndex > -1 && rowIndex < colCount && item != null) {
                            int ttop = item.getParent().findById(18).getBounds().bottom;
                            int y0 = item.getParent().findById(20).getBounds().top - ttop;
                            int centerX = this.getScreenRect().getWidth() >> 1;
                            int trHeight = ResourceManager.getHeight(148);
                            int icon = GameScreen.getLevelIcon(rowIndex);
                            int bgH = ResourceManager.getHeight(icon);
                            int bgW = ResourceManager.getWidth(icon);
                            int ush = ttop + (y0 - (bgH + 10 + trHeight) >> 1);
                            // tap on the carousel icon
                            if (this.touchX > centerX - (bgW >> 1) && this.touchX < centerX + (bgW >> 1) && this.touchY > ush
                                    && this.touchY < ush + bgH) {
                                if (this.connection.isTournament()) {
                                    this.applyAction(87);
                                } else {
                                    this.applyAction(29);
                                }
                            }
                        }
                    }
                    this.setTouchFeedback(0);
                    this.setTouchState(0);
                    return true;
                }
            } else if (type == 2 && this.getTouchState() == 4) {
                if (x - this.touchX < -20 || x - this.touchX > 20 || y - this.touchY < -20 || y - this.touchY > 20) {
                    this.tapPending = false;
                }
                return true;
            }
            return false;
        }
        this.setTouchState(4);
        this.setTouchFeedback(3);
        this.touchX = x;
        this.touchY = y;
        this.tapPending = true;
        return true;
    }

    /**
     * Sets up the form's title in string 163 and its text in string 164, with a second title line
     * showing the limit. Modes 0 and 3 read a server form and allow 12 characters, mode 2 takes
     * 20, and mode 1 takes 15 with empty text. Only modes 0, 2 and 3 change screens here.
     */
    private void openForm(int mode) {
        this.formMode = mode;
        if (this.formMode != 0 && this.formMode != 3) {
            if (this.formMode == 2) {
                this.maxInputLength = 20;
                OptionItem item = (OptionItem) this.getRootWidget().findById(50);
                String def = "";
                if (item != null && item.getValue() != null) {
                    def = item.getValue();
                }
                String title = GameUtil.getString(220);
                if (this.maxInputLength != -1) {
                    GameUtil.setParam(6, String.valueOf(this.maxInputLength));
                    title = new StringBuffer().append(title).append("\n").append(GameUtil.getString(6)).toString();
                }
                GameUtil.setString(163, title);
                GameUtil.setString(164, def);
                this.pushScreen(48);
                return;
            }
            if (this.formMode == 1) {
                this.maxInputLength = 15;
                String title = GameUtil.getString(220);
                if (this.maxInputLength != -1) {
                    GameUtil.setParam(6, String.valueOf(this.maxInputLength));
                    title = new StringBuffer().append(title).append("\n").append(GameUtil.getString(6)).toString();
                }
                GameUtil.setString(163, title);
                GameUtil.setString(164, "");
            }
            return;
        }
        this.maxInputLength = 12;
        // The server form needs at least one entry in form_fields, since its first field's
        // $default becomes the starting text.
        Hashtable form = this.connection.getMessenger().getFormData();
        String title = (String) form.get("form_title");
        if (this.formMode == 3) {
            title = GameUtil.getString(375);
        }
        Vector fields = (Vector) form.get("form_fields");
        Hashtable field = (Hashtable) fields.elementAt(0);
        String def = (String) field.get("$default");
        if (def == null) {
            def = "";
        }
        if (this.maxInputLength != -1) {
            GameUtil.setParam(6, String.valueOf(this.maxInputLength));
            title = new StringBuffer().append(title).append("\n").append(GameUtil.getString(6)).toString();
        }
        GameUtil.setString(163, title);
        GameUtil.setString(164, def);
        this.showScreen(48);
    }

    /**
     * Event type 31 clears the deferred round end, so onActionFinished no longer runs finishRound.
     */
    @Override
    public final void onEvent(TypedValue value) {
        if (value.getType() == 31) {
            this.awaitingResult = false;
        }
        super.onEvent(value);
    }

    /**
     * In phase 0 a non-zero event lowers waiting message 206. Otherwise the event value is passed
     * as the phase to showWaitingMessage, which shows it only for 0.
     */
    @Override
    public final void sendEvent(int event) {
        if (this.networkManager.getPhase() == 0 && event != 0 && this.messageType == 206) {
            this.messageTarget = 0;
        } else {
            this.showWaitingMessage(event);
        }
        super.sendEvent(event);
    }

    /**
     * Moves a third of the way to the target each frame, at least one pixel, so 0 to -30 goes -10,
     * -16, -20 and then in smaller steps. The scroll is frozen while the connection is leaving.
     */
    private void stepScroll() {
        if (this.connection == null || !this.connection.isLeaving()) {
            int current = this.scrollX;
            int target = this.dragOffsetX;
            if (current != target) {
                int step = (target - current) / 3;
                if (step == 0) {
                    step = target > current ? 1 : -1;
                }
                current += step;
            }
            this.scrollX = current;
        }
    }

    /**
     * Eases a toward b in 8-bit fixed point by 1/2^shift of the gap, but at least one whole pixel.
     * Both values are whole pixels, so the step never overshoots: 100 toward 0 with shift 2 gives
     * 75.
     */
    private static int approach(int a, int b, int shift) {
        a <<= 8;
        b <<= 8;
        if (a != b) {
            int dx = b - a >> shift;
            if (dx != 0) {
                a += b > a ? Math.max(dx, 256) : Math.min(dx, -256); // a pixel at least: the shift back drops a part of one
            }
        }
        return a >> 8;
    }

    /**
     * A finished discard (item 3) clears that seat's two cards. The discard and chip offsets are
     * then zeroed, and a deferred finishRound now runs.
     */
    public final void onActionFinished(int seat, int item) {
        this.actionTime = 0L;
        Player2 player;
        if (item == 3 && (player = Player2.getAt(seat)) != null) {
            player.setCard(0, (byte) 0);
            player.setCard(1, (byte) 0);
        }
        this.animOffsets[19] = 0;
        this.animOffsets[18] = 0;
        this.animOffsets[17] = 0;
        this.animOffsets[16] = 0;
        if (this.awaitingResult) {
            this.finishRound();
        }
    }

    public final void finishAnimation() {
        if (this.isAnimating()) {
            this.endAnimation(this.animatedSeat, this.animation);
        }
    }

    /**
     * Any running animation is ended first so its finish handling runs before the new one starts.
     */
    @Override
    public final void startAnimation(int index, int from, long to, long duration) {
        if (this.animation != 0) {
            this.endAnimation(this.animatedSeat, this.animation);
        }
        super.startAnimation(index, from, to, duration);
    }

    /**
     * Records the start time (animation 4 holds for 2000 ms from it) and starts the animation with
     * fresh offsets. Animations 3–8 scroll to the seat and pause auto-follow for a second. Chip
     * animations copy pendingChips into movingChips, and a local discard saves the cards first.
     */
    public final void onSeatAction(int seat, int animation) {
        this.actionTime = this.elapsedMillis();
        this.beginAnimation(animation, seat);
        this.animOffsets[18] = 0;
        this.animOffsets[19] = 0;
        this.animOffsets[17] = 0;
        this.animOffsets[16] = 0;
        if (animation == 3 || animation == 4 || animation == 5 || animation == 6 || animation == 7 || animation == 8) {
            this.lastTouchTime = System.currentTimeMillis();
            this.scrollToSlot(seat);
        }
        if (animation != 1 && animation != 2 && animation != 5 && animation != 6 && animation != 7) {
            if (animation == 3 && Player2.getLocal() != null && seat == Player2.getLocal().getSeat() && Player2.getLocal().getCards() != null) {
                byte[] c = Player2.getLocal().getCards();
                // Packs the two card bytes as unsigned values: 0x12 and 0x34 give 0x1234, which
                // paintPlayerActions splits again with >> 8 and a byte cast.
                this.revealedCards = ((c[0] & 0xff) << 8) + (c[1] & 0xff);
            }
            return;
        }
        this.movingChips = this.pendingChips;
    }

    /**
     * Advances the running animation one frame. How it moves depends on the animation number.
     */
    public final void updateAnimation() {
        long now = this.elapsedMillis();
        switch (this.animation) {
        case 1:
        case 2:
        case 5:
        case 6:
        case 7: {
            // chips move from the seat to the pot
            int px = this.getBetX(this.animatedSeat);
            // Chips ease from the seat's bet position toward the pot, and the animation ends when
            // both coordinates match.
            int py = this.getBetY(this.animatedSeat);
            int cx = getPotX();
            int cy = getPotY();
            int dcx = px + this.animOffsets[18];
            int dcy = py + this.animOffsets[19];
            if (dcy == cy && dcx == cx) {
                this.endAnimation(this.animatedSeat, this.animation);
                return;
            }
            if (dcy != cy) {
                this.animOffsets[19] = GameScreen.easeTowards(dcy, cy, 300) - py;
            }
            if (dcx != cx) {
                this.animOffsets[18] = GameScreen.easeTowards(dcx, cx, 300) - px;
            }
            break;
        }
        case 3: {
            // cards move off the bottom of the screen
            int px = this.getScreenRect().getWidth() - getHandWidth() >> 1;
            // Cards ease down to 10 pixels below the screen, centred. The x offset is scaled to
            // the y progress, so the path is a straight line: halfway down means halfway across.
            int py = this.getScreenHeight() + 10;
            int startX = this.getSlotX(this.animatedSeat, false);
            int startY = this.getSlotY(this.animatedSeat, false);
            int sx = startX + this.animOffsets[16];
            int sy = startY + this.animOffsets[17];
            if (sy == py) {
                this.endAnimation(this.animatedSeat, this.animation);
                break;
            }
            if (sy != py) {
                this.animOffsets[17] = GameScreen.easeTowards(sy, py, 300) - startY;
            }
            if (sx != px) {
                this.animOffsets[16] = this.animOffsets[17] * (px - startX) / (py - startY);
            }
            return;
        }
        // Animation 4 only waits 2000 ms from actionTime before ending.
        case 4:
            if (now - this.actionTime >= 2000L) {
                this.endAnimation(this.animatedSeat, this.animation);
                return;
            }
            break;
        case 8: {
            // deal one card per seat, clockwise from the dealer, 200 ms apart
            boolean result = true;
            // Each round launches one card per pending seat, the i-th seat after the dealer
            // leaving i*200 ms after dealStartTime. Each card eases from the deck to its slot,
            // shifted for a second card, and its done bit clears on arrival. When none are left in
            // flight, the deal ends if every card was a last card. Otherwise cardsToDeal drops by
            // one and another round is queued.
            int deckX = this.panelCenterX + (ResourceManager.getWidth(66) - ResourceManager.getWidth(4) >> 1);
            int deckY = this.getScreenHeight() + ResourceManager.getHeight(4);
            int startSlot = (this.networkManager.getDealerSeat() + 1) % 8;
            for (int i = 0; i < 8; i++) {
                int slot = (i + startSlot) % 8;
                if ((this.pendingMask & 1 << slot) != 0 && (this.doneMask & 1 << slot) == 0
                        && this.elapsedMillis() - this.dealStartTime >= i * 200) {
                    this.doneMask |= 1 << slot;
                    this.pendingMask &= ~(1 << slot);
                }
                if ((this.doneMask & 1 << slot) != 0) {
                    boolean lastCard = Player2.getAt(slot) != null && Player2.getAt(slot).getCardsToDeal() == 1;
                    if (!lastCard) {
                        result = false;
                    }
                    int sx = this.animOffsets[slot << 1];
                    int sy = this.animOffsets[(slot << 1) + 1];
                    int tx = this.getSlotX(slot, lastCard) - this.scrollX;
                    int ty = this.getSlotY(slot, lastCard);
                    int dcy = deckY + sy;
                    int dcx = tx - deckX;
                    int dy = ty - deckY;
                    if (dcy == ty && sx == dcx) {
                        this.doneMask &= ~(1 << slot);
                    } else if (dcy != ty) {
                        int offsetY = GameScreen.easeTowards(dcy, ty, 300) - deckY;
                        this.animOffsets[(slot << 1) + 1] = offsetY;
                        // The x offset follows the y progress, so the card travels in a straight
                        // line from the deck.
                        this.animOffsets[slot << 1] = offsetY * dcx / dy;
                    } else {
                        this.animOffsets[slot << 1] = dcx;
                        this.animOffsets[(slot << 1) + 1] = dy;
                    }
                }
            }
            if (this.doneMask == 0) {
                if (result) {
                    this.endAnimation(this.animatedSeat, this.animation);
                    this.dealFinished = true;
                    for (int i = 0; i < 8; i++) {
                        Player2 player = Player2.getAt((startSlot + i) % 8);
                        if (player != null && player.isInHand() && player.getCardsToDeal() > 0) {
                            player.setCardsToDeal(0);
                        }
                    }
                    break;
                }
                for (int i = 0; i < 8; i++) {
                    int slot = (startSlot + i) % 8;
                    Player2 player = Player2.getAt(slot);
                    if (player != null && player.isInHand() && player.getCardsToDeal() > 0) {
                        player.setCardsToDeal(player.getCardsToDeal() - 1);
                        this.pendingMask |= 1 << slot;
                    }
                    this.animOffsets[slot << 1] = 0;
                    this.animOffsets[(slot << 1) + 1] = 0;
                }
                this.dealStartTime = this.elapsedMillis();
            }
            return;
        }
        default:
            break;
        }
    }

    /**
     * Clears all deal offsets and masks, then marks every seat in the hand with cards to deal.
     * Animation 8 starts at the first such seat. With no seat to deal, the deal counts as finished
     * at once.
     */
    protected final void startDeal(int index) {
        for (int i = 0; i < 8; i++) {
            this.animOffsets[i << 1] = 0;
            this.animOffsets[(i << 1) + 1] = 0;
            this.doneMask = 0;
            this.pendingMask = 0;
        }
        int slot = -1;
        for (int i = 0; i < 8; i++) {
            Player2 player = Player2.getAt(i);
            if (player != null && player.isInHand() && player.getCardsToDeal() > 0) {
                this.pendingMask |= 1 << i;
                if (slot < 0) {
                    slot = i;
                }
            }
        }
        if (this.pendingMask > 0) {
            this.dealFinished = false;
            this.startAnimation(slot < 0 ? 0 : slot, 8, 0L, 0L);
            return;
        }
        this.dealFinished = true;
    }

    /**
     * Animations 1, 2, 5, 6 and 7 move chips and use offsets 18 and 19.
     */
    private boolean isChipAnimation() {
        int sel = this.animation;
        return sel == 1 || sel == 2 || sel == 5 || sel == 6 || sel == 7;
    }

    /**
     * Bet piles sit just right of the hole cards and one card height lower.
     */
    private int getBetX(int slot) {
        return this.scrollX + this.slotIconX[slot] + getHandWidth() + 1;
    }

    private int getBetY(int slot) {
        return this.bottomY + rowOffsets[slot] + ResourceManager.getHeight(4);
    }

    protected final boolean isTableFocused() {
        return this.getFocusIndex() == 43;
    }

    /**
     * Leaving the table screen in state 14 first shows screen 13, then the parent's leave runs.
     */
    @Override
    public final void leaveScreen() {
        int state = this.getState();
        int focusID = this.getFocusIndex();
        if (state == 14 && focusID == 43) {
            this.showScreen(13);
        }
        super.leaveScreen();
    }
}
