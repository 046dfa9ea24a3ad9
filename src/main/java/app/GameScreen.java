package app;

import app.value.CoinValues;
import app.value.Player2;
import app.value.TypedValue;

import core.GameLoop;
import core.Rect;
import core.ResourceManager;
import core.graphics.GraphicsContext;

import engine.GameEngine;
import engine.NetworkManager;

import model.TournamentData;

import ui.UiNode;
import ui.screen.BaseScreen;

import util.GameUtil;

/**
 * The application screen: menus of BaseScreen, the app states (16 going online, 13 the lobby,
 * 14 the table, 11 a form), the key and touch queries, animations and the results rows that
 * PokerScreen draws and drives.
 */
public abstract class GameScreen extends BaseScreen {
    /**
     * The screen built last; getInstance and isNavigationLocked read it, and isNavigationLocked
     * throws before any screen is built.
     */
    private static GameScreen instance;

    /** Frame counts at which the timers of the table started (3: the side pot scroll). */
    public static int[] timerStarts = new int[4];

    protected NetworkManager networkManager = new NetworkManager();
    protected GameEngine connection;

    protected int state;
    protected int bannerTextId;
    protected int bannerAngle = -1;
    protected boolean exitRequested;
    protected boolean inputActive;
    protected int layoutData = 209;
    protected int backgroundImage = -1;

    // results board: a row a player
    protected int rowCount;
    protected String[] rowNames = new String[8];
    protected int[] rowIds = new int[8];
    protected long[] rowChips = new long[9]; // the row after the last stays 0: paintBoard's out row
    protected byte[][] rowCards = new byte[8][7];
    protected int[] rowMarks = new int[8];
    protected int localRowId = -1;
    protected int[] scriptQueue = new int[8];
    protected int scriptIndex;
    protected int scriptLength;

    // animation of a seat's action
    protected int animation;
    protected int animatedSeat;
    protected long pendingChips;
    protected int turnTimerMax;

    // touch
    protected int touchX, touchY;
    protected boolean tapPending;
    private int touchState;
    private int touchFeedback;

    protected int pendingKeyCode;
    private int tab;
    private int carouselIndex;
    private int commands;
    private int turnSeat = -1;
    private int noticeEnd;
    private int shownPhase;

    protected GameScreen() {
        instance = this;
        setMenuResource(RESOURCE_MENU);
        setSoundResource(RESOURCE_SOUND);
        setColorResource(RESOURCE_COLOR);
    }

    public static GameScreen getInstance() {
        return instance;
    }

    // ---- what PokerScreen draws and decides

    protected abstract boolean isInitialized();

    protected abstract void paintScreen(GraphicsContext g);

    protected abstract void paintLoadingBar(GraphicsContext g);

    protected abstract int getMeterBase();

    protected abstract int getMeterWidth();

    protected abstract void paintBoard(GraphicsContext g);

    protected abstract boolean isAutoAdvance();

    public abstract void computeRange(long lo, long hi);

    protected abstract void onPrimaryAction();

    protected abstract void showFlop();

    protected abstract void showTurn();

    protected abstract void showRiver();

    protected abstract void paintCornerButton(GraphicsContext g);

    public abstract boolean isDealSettled();

    protected abstract boolean isFullscreenMode();

    public abstract int getCaretPosition();

    public abstract boolean isTyping();

    public abstract boolean isCaretHidden();

    public abstract void updateGame();

    protected abstract void focusDescendant(UiNode item);

    protected abstract void scrollToSlot(int slot);

    public abstract void setSeatCursor(int seat);

    public abstract void paintTooltip(GraphicsContext g);

    public abstract void drawItemOverlay(GraphicsContext g, UiNode item);

    public abstract void drawItem(GraphicsContext g, UiNode item);

    public abstract void onActionFinished(int seat, int animation);

    public abstract void finishAnimation();

    public abstract void onSeatAction(int seat, int action);

    public abstract void updateAnimation();

    protected abstract void startDeal(int index);

    protected abstract boolean isTableFocused();

    // ---- the frame

    protected void loadContent() {
        super.loadContent();
        AppConfig.init();
        activate();
        AppConfig.loadLabel();
        playSoundEffect(0);
        switchTo(0);
        if (getLanguage() < 0) {
            pushHistory(1);
        }
    }

    protected void step() {
        if (!isInitialized()) {
            initSession();
            resetGame();
        }
        if (AppConfig.isSubscriptionEnabled()) {
            AppConfig.checkSubscription();
        }
        if (connection != null) {
            connection.poll(this);
        }
        // the showdown shows the hands one by one (scriptQueue), each for a while (onLevel)
        if (isRosterActive() && scriptIndex < scriptLength && !isAutoAdvance() && ++scriptIndex < scriptLength) {
            onLevel(scriptIndex);
        }
        int seat = networkManager.getActiveSeat();
        // turnSeat takes every change of the active seat, -1 included. The sound plays once when
        // the turn passes to the local seat, not on every frame of that turn.
        if (seat != turnSeat && (turnSeat = seat) >= 0 && !isSpectator() && seat == Player2.getLocal().getSeat()) {
            playSound(3);
        }
        // the exit question off the table, answered as the table answers it (PokerScreen.updateGame)
        if (isDialogOpen() && (isKeyPressed(131072) || isFirePressed() || isKeyPressed(262144))) {
            resetKeys();
            confirmExit();
        }
        // handleKeys runs before updateGame: a fire on a carousel is consumed and reset before
        // updateGame can also read it.
        handleKeys();
        updateGame();
        super.step();
    }

    public void onPause() {
        pauseSound();
    }

    /** The menus' music; the table has none. */
    protected void onIndexChanged(int from, int to) {
        // 43 is the table's menu.
        if (to == 43) {
            stopSoundId(0);
        } else {
            playSound(0);
        }
    }

    /** The texts of another language: the table's labels and its message wrapped again. */
    protected void refreshScreen() {
        super.refreshScreen();
        updateScheduler();
    }

    protected void render(GraphicsContext g) {
        super.render(g);
        paintLoadingBar(g);
        if (isDialogOpen()) {
            paintTooltip(g);
        }
        // noticeEnd is set 60 frames past a lost connection (onEvent 31). Text 460 shows until
        // then.
        if (getFrameCount() < noticeEnd) {
            g.drawString(460, getScreenWidth() >> 1, getScreenHeight() >> 1, 17);
        }
    }

    /**
     * Draws what a menu item of type 13 asks for: the table (with the results after a hand, see drawTurn)
     * or, once the local player is out, the results board.
     */
    public final void drawExtra(GraphicsContext g) {
        g.setColor(GameUtil.getFontColor(6)); // the table's texts: the fonts carry no colour of their own
        if (isGameOver()) {
            paintBoard(g);
        } else {
            paintScreen(g);
        }
    }

    protected void paintItem(GraphicsContext g, UiNode item) {
    }

    // ---- widgets

    protected UiNode createWidget() {
        return new OptionItem();
    }

    protected UiNode findSoftKeyBar(UiNode root) {
        return root.findChild(36);
    }

    protected UiNode appendItem(UiNode parent, UiNode child) {
        // The child is not added here; the caller adds it to the returned node, which is the list
        // child 64 when there is one.
        UiNode list = parent.findChild(64);
        return list != null ? list : parent;
    }

    protected int resolveItemId(int index) {
        return index == 0 ? 91 : 29;
    }

    public final int insertItem(UiNode parent, UiNode child, int itemId) {
        return addChildItem(parent, child, itemId) - 1;
    }

    /** The carousel's entries: the names of the tables (37) or of the tournaments (56), an entry (template 68) each. */
    protected void onBuildItem(UiNode parent, int index) {
        if (index == 37 || index == 56) {
            UiNode entries = parent.findByType(9);
            TournamentData data = connection.getTournamentData(index == 56 ? 1 : 0);
            for (int i = 0; i < data.size(); i++) {
                OptionItem entry = new OptionItem();
                entry.init(0, 0, 68);
                entry.setValue(data.getName(i));
                entries.add(entry);
            }
            // Keeps the index inside the rebuilt list. An empty list still leaves 0, which names
            // no entry.
            if (carouselIndex >= data.size()) {
                carouselIndex = 0;
            }
        }
    }

    /** The lobby lists (menus 45, 46): a row of the extra template an entry, its tag the entry << 10; choosing it
     *  joins (64), the engine's answer opens its target 43 (PokerScreen.handleKeys). */
    protected void onBuildItemExtra(UiNode parent, int index, int extra) {
        TournamentData data = getTournamentData();
        for (int i = 0; data != null && i < data.size(); i++) {
            UiNode row = createWidget();
            row.init(0, 0, extra);
            // The tag carries the row in the upper bits: row 3 gives 3072, and applyAction(64)
            // gets 3 back with getTag() >> 10. The action's low 10 bits are the code applyAction
            // switches on; the upper bits hold 43, the menu it names.
            row.setValue(i << 10);
            row.setAction(64 | 43 << 10);
            addChildItem(parent, row, i);
        }
    }

    public final UiNode getSelectedWidget() {
        return getFocusedWidget();
    }

    public final void setLayoutId(int id) {
        layoutData = id;
    }

    public final Rect getScreenRect() {
        return bounds;
    }

    public final void invalidate() {
        applyAction(22);
    }

    public final int getFocusIndex() {
        return getCurrentIndex();
    }

    public final void showScreen(int index) {
        switchTo(index);
    }

    public final void pushScreen(int index) {
        pushHistory(index);
    }

    public final void openScreen(int index) {
        // Lobby to table moves state 13 to 14; isRosterActive and updateGameOver test for 14.
        if (index == 43 && state == 13) {
            state = 14;
        }
        pushHistory(index);
    }

    /** Joins the table of the lobby row or carousel entry (of the tournaments in menus 46 and 56). */
    public final void joinTable(int row) {
        // The previous table's seats and showdown queue go before the join. carouselIndex keeps
        // the chosen row for the next carousel build.
        initSession();
        resetGame();
        carouselIndex = row;
        if (getFocusIndex() == 46 || getFocusIndex() == 56) {
            connection.joinTournament(row);
        } else {
            connection.join(row);
        }
    }

    public final int getTab() {
        return tab;
    }

    public final void setTab(int tab) {
        this.tab = tab;
        invalidate();
    }

    public final int getCarouselIndex() {
        return carouselIndex;
    }

    protected void moveFocus(int direction, int count) {
        if (count > 0) {
            // Wraps both ways for a step of at least -count. With count 5, index 0 and direction
            // -1, (0 - 1 + 5) % 5 = 4.
            carouselIndex = (carouselIndex + direction + count) % count;
        }
    }

    public final boolean isDialogOpen() {
        // On the table (43) the question is answered by updateGame, so it counts as open only
        // elsewhere.
        return exitRequested && getFocusIndex() != 43;
    }

    public final boolean isListLocked() {
        return connection != null && connection.isBusy();
    }

    public static boolean isNavigationLocked() {
        GameScreen s = instance;
        return s.connection != null && s.connection.isTournament() && s.connection.getTournament().isActive();
    }

    public final TournamentData getTournamentData() {
        // Menu 46 lists tournaments (1), every other menu tables (0). The result is null before a
        // connection exists.
        return connection == null ? null : connection.getTournamentData(getFocusIndex() == 46 ? 1 : 0);
    }

    public final int getInputMode() {
        return getFocusIndex();
    }

    public final boolean isFullTextForced() {
        return isFullscreenMode();
    }

    public final int getOneStepChoice() {
        return 0;
    }

    public final int getTwoStepChoice() {
        return 0;
    }

    public final int getThreeStepChoice() {
        return 0;
    }

    public final int getNumberValue() {
        return 0;
    }

    // ---- actions and conditions

    public void applyAction(int action) {
        // Only the low 10 bits pick the case. The upper bits carry a menu index and pass on whole
        // to super.
        switch (action & 0x3FF) {
        case 63:
            exitRequested = true;
            return;
        case 68:
        case 69:
            if (!AppConfig.handleSoftKey(action & 0x3FF)) {
                super.applyAction(action);
            }
            return;
        case 70:
            AppConfig.openStore();
            return;
        case 71:
            AppConfig.resetSubscriptionKeys();
            return;
        case 47: // the table menu's private chat (input mode 3), as its team chat (61): choose the partner
            showScreen(50);
            return;
        case 64:
            joinTable(getSelectedWidget().getTag() >> 10);
            return;
        case 29: // the carousel's entry chosen in the lobby (its icon tapped, or fire): joined as a row, the table opens
            if (state == 13) {
                joinTable(carouselIndex);
                openScreen(43);
            }
            return;
        case 65:
            connection.leaveTournament();
            applyAction(18);
            return;
        default:
            super.applyAction(action);
        }
    }

    public boolean checkToggle(int flag) {
        int code = flag & 0x3FF;
        // Codes 20 to 25 are AppConfig's; unknown codes reach BaseScreen, which answers true.
        if (code >= 20 && code <= 25) {
            return AppConfig.checkCondition(code);
        }
        switch (code) {
        case 26:
            return AppConfig.canExit();
        case 27:
            return AppConfig.canShowMenu();
        case 28:
            return isNavigationLocked();
        }
        return super.checkToggle(flag);
    }

    public final void changeState(int state) {
        this.state = state;
        // Entering 16 clears the seats first, then connects to the app property Server-Address.
        if (state == 16) {
            initSession();
            connection = GameEngine.connect(getAppProperty2("Server-Address"), networkManager);
        }
    }

    public final int getState() {
        return state;
    }

    // ---- keys

    public final void resetKeys() {
        clearInput();
        takePressedFlags();
    }

    public final boolean isFirePressed() {
        return consumeAction();
    }

    public final boolean isUpPressed() {
        return consumeUp();
    }

    public final boolean isDownPressed() {
        return consumeDown();
    }

    public final boolean isLeftPressed() {
        return consumeLeft();
    }

    public final boolean isRightPressed() {
        return consumeRight();
    }

    public final boolean isBackPressed() {
        return consumeJustPressed(0x80000);
    }

    public final boolean isKeyPressed(int flag) {
        return consumeFlag(flag);
    }

    public final boolean isKeyDown(int bit) {
        return consumeJustPressed(bit);
    }

    public final boolean hasKeyInput() {
        return hasPressed();
    }

    public final void pressKey(int flag) {
        addFlags(flag);
    }

    public final boolean isKeyActive(int command) {
        // One bit per command, so commands run from 0 to 31.
        return (commands & 1 << command) != 0;
    }

    public final void addCommand(int command) {
        commands |= 1 << command;
    }

    public void updateCommands(int state) {
    }

    public final void notifyInput() {
        inputActive = true;
    }

    /** The key code first, and only in the text entry (48, 49): a key used as fire (5) types nothing into the entry it opens. */
    public void keyPressed(int keyCode) {
        if (keyCode > 0 && (getFocusIndex() == 48 || getFocusIndex() == 49)) {
            pendingKeyCode = keyCode;
        }
        super.keyPressed(keyCode);
        AppConfig.handleStopSoundKey(keyCode);
    }

    public final int getTouchState() {
        return touchState;
    }

    public final void setTouchState(int state) {
        touchState = state;
    }

    public final void setTouchFeedback(int feedback) {
        touchFeedback = feedback;
    }

    // ---- the session and the table

    protected void initSession() {
        networkManager.reset();
    }

    protected void resetGame() {
        animation = 0;
        scriptIndex = scriptLength = 0;
    }

    /** Fire on a carousel chooses its entry, as a tap on its icon does (PokerScreen.handleSwipe). */
    protected void handleKeys() {
        if ((getFocusIndex() == 37 || getFocusIndex() == 56) && isFirePressed()) {
            resetKeys();
            applyAction(29);
        }
    }

    public boolean flushPending() {
        return networkManager.takeSeat(connection);
    }

    public final NetworkManager getNetwork() {
        return networkManager;
    }

    public static Player2 getLocalPlayer() {
        return Player2.getLocal();
    }

    public final boolean isSpectator() {
        // Also true before the server has named a local player.
        return Player2.getLocal() == null || Player2.getLocal().getSeat() < 0;
    }

    public final boolean isLoading() {
        return connection != null && connection.isBusy();
    }

    /** The local player sits out of chips. */
    public final boolean isGameOver() {
        Player2 p = Player2.getLocal();
        // A seat with 0 chips still in the hand (all in) is not out. The watching player made by
        // Player2.clear has seat -1 and -1 chips, so it never counts as out.
        return p != null && p.getSeat() >= 0 && p.getChips() == 0 && !p.isInHand();
    }

    public final boolean isSaveAllowed() {
        return networkManager.getPhase() != 0;
    }

    public final long getMaxRaise() {
        return networkManager.getMaxBet();
    }

    public final void cancelRequest() {
        if (connection != null) {
            // Dropping the engine stops the polling in step and makes isLoading false.
            connection.close();
            connection = null;
        }
        state = 0;
        switchTo(0);
    }

    public final void confirmExit() {
        exitRequested = false;
        stop();
    }

    public final void closeInput() {
        inputActive = false;
    }

    public void onFormClosed() {
    }

    public final void fireAction() {
        onPrimaryAction();
    }

    public final void sendCheck() {
        connection.sendAction(19, 0);
    }

    public final void sendCall() {
        connection.sendAction(20, networkManager.getCallAmount());
    }

    public final void sendRaise(long amount) {
        connection.sendAction(21, amount);
    }

    public final void sendAllIn() {
        connection.sendAction(22, 0);
    }

    public final void sendFold() {
        connection.sendAction(31, 0);
    }

    /** The table's next phase, told before the table takes it (GameEngine.poll). */
    public void sendEvent(int event) {
    }

    /** A frame of the server (see GameEngine): the form, the lobby, the table; 31 the connection is gone. */
    public void onEvent(TypedValue value) {
        switch (value.getType()) {
        case 31:
            cancelRequest();
            noticeEnd = getFrameCount() + 60;
            return;
        case 19:
            state = 11;
            showScreen(47);
            return;
        case 34:
            state = 13;
            showScreen(45);
            return;
        case 23:
            // the tournament's next level while at the table: its message (menu 58)
            if (value.getLongs()[0] > 1 && value.getLongs()[1] != 0 && getFocusIndex() == 43) {
                pushScreen(58);
            }
            return;
        case 29:
            // a chat line: the chat screen (menu 49) shows slot 185, which opening it empties
            GameUtil.setString(185, value.getStrings()[0]);
            return;
        case 4:
            int phase = value.getBytes()[0];
            // A repeated frame of the same phase neither restarts the deal nor shows a street
            // again. shownPhase follows every phase, so a later 2 deals again.
            if (phase != shownPhase) {
                if (phase == 2) {
                    onPlayerEvent(Player2.getAt(networkManager.getDealerSeat()), phase);
                    startDeal(0);
                } else if (phase == 3) {
                    showFlop();
                } else if (phase == 4) {
                    showTurn();
                } else if (phase == 5) {
                    showRiver();
                }
            }
            shownPhase = phase;
            return;
        case 5:
            turnTimerMax = (int) value.getLongs()[3];
            computeRange(networkManager.getMinBet(), getMaxRaise());
            return;
        case 6:
            pendingChips = value.getLongs()[0];
            onSeatAction(value.getBytes()[0], value.getBytes()[1]);
            return;
        case 7:
            // the results: a row a seat in the hand, its two cards then the board's
            int[] n = value.getInts();
            // The ints are pairs of seat and marks; the rows hold at most 8 pairs.
            rowCount = n.length / 2;
            for (int i = 0; i < rowCount; i++) {
                Player2 p = Player2.getAt(n[i * 2]);
                rowNames[i] = p.getName();
                rowIds[i] = p.getUserId();
                // The seat's chips plus the frame's amount for that row, for example 500 + 200 =
                // 700.
                rowChips[i] = p.getChips() + value.getLongs()[i];
                System.arraycopy(p.getCards(), 0, rowCards[i], 0, 2);
                // Cards 0 and 1 are the seat's, 2 to 6 the board's (isBoardCard).
                System.arraycopy(networkManager.getCommunityCards(), 0, rowCards[i], 2, 5);
                // Bit 0x80 marks the seat named in bytes[0]; bits 0 to 6 mark the row's cards
                // (isRowCardMarked).
                rowMarks[i] = n[i * 2 + 1] | (n[i * 2] == value.getBytes()[0] ? 0x80 : 0);
                scriptQueue[i] = n[i * 2];
            }
            rowChips[rowCount] = 0;
            localRowId = isSpectator() ? -1 : Player2.getLocal().getUserId(); // a spectator has no row of its own
            scriptIndex = 0;
            scriptLength = rowCount;
            // finishRound reads localRowId and rowMarks, so it runs after both are set. onLevel(0)
            // shows the first hand, and step shows the rest.
            finishRound();
            onLevel(0);
            return;
        }
    }

    public final void submitForm(int field, String value) {
        connection.getMessenger().setField(field, value);
    }

    /** A row of the avatars (menu 44) sends its avatar (child 47's value), then back to the table. */
    protected void onItemSelected(UiNode item) {
        // Only the avatars menu looks for child 47; other menus go to super.
        UiNode avatar = getFocusIndex() == 44 ? item.findById(47) : null;
        if (avatar != null) {
            connection.setAvatar(avatar.getIntValue());
            applyAction(18);
            return;
        }
        super.onItemSelected(item);
    }

    protected void onLevel(int level) {
    }

    protected void onPlayerEvent(Player2 player, int event) {
    }

    public void finishRound() {
        for (int i = 0; i < rowCount; i++) {
            if (rowIds[i] == localRowId && isRowHighlighted(i)) {
                playSound(4);
            }
        }
    }

    /** The rows stay for the board shown once the local player is out (paintBoard). */
    public void closeResults() {
        // isRosterActive turns false, and the rows themselves are kept.
        scriptIndex = scriptLength = 0;
    }

    protected void updateScheduler() {
    }

    protected void drawTurn(GraphicsContext g) {
        paintBoard(g);
    }

    /** Out of chips and away from the table's state: the table is done with. */
    protected void updateGameOver() {
        // At the table the seats are kept.
        if (state != 14) {
            networkManager.reset();
        }
    }

    /** The board has slid in: the side pots of the street scroll from the first. */
    public final void onDealComplete() {
        timerStarts[3] = getFrameCount();
    }

    public final boolean isRosterActive() {
        return scriptLength > 0 && getState() == 14;
    }

    public final boolean isRosterSecondary() {
        return false;
    }

    public final boolean isRowHighlighted(int row) {
        return (rowMarks[row] & 0x80) != 0;
    }

    public final boolean isRowSittingOut(int row) {
        return rowChips[row] == 0;
    }

    public final byte getRowCard(int row, int card) {
        return rowCards[row][card];
    }

    public final boolean isRowCardMarked(int row, int card) {
        return (rowMarks[row] & 1 << card) != 0;
    }

    public final String getLocalName(boolean full) {
        return Player2.getLocal() == null ? null : Player2.getLocal().getName();
    }

    // ---- animation

    public final boolean isAnimating() {
        return animation != 0;
    }

    public void startAnimation(int seat, int animation, long to, long duration) {
        animatedSeat = seat;
        this.animation = animation;
        if (animation == 8) {
            playSound(1);
        } else if (animation == 1 || animation == 2 || animation >= 5 && animation <= 7) {
            playSound(2);
        }
    }

    public final void beginAnimation(int animation, int seat) {
        // The amount comes from the last seat action frame (onEvent 6).
        startAnimation(seat, animation, pendingChips, 0);
    }

    public final void endAnimation(int seat, int animation) {
        // The animation is cleared before the callback, so onActionFinished can start the next
        // one.
        this.animation = 0;
        onActionFinished(seat, animation);
    }

    public void leaveScreen() {
    }

    protected void paintCorner(GraphicsContext g, int x, int y, int textId) {
        g.drawString(textId, getScreenWidth() + x, y, 24);
    }

    /** The exit question (text 377) inside the panel, centred, over its shadow. */
    public final void drawTooltipText(GraphicsContext g, int x, int y, int w, int h, int padX, int padY, int color,
            int shadow, int font) {
        // Wrapped to the panel width less the padding on both sides.
        short[] lines = GameUtil.wrapText(377, font, w - 2 * padX);
        int previousFont = g.getFont();
        g.setFont(font);
        int previousColor = g.setColor(shadow);
        // The shadow goes one pixel right and down and is drawn first, so the text lies over it.
        // The font and colour are restored afterwards.
        g.drawWrappedText(377, lines, x + (w >> 1) + 1, y + (h >> 1) + 1, 3);
        g.setColor(color);
        g.drawWrappedText(377, lines, x + (w >> 1), y + (h >> 1), 3);
        g.setColor(previousColor);
        g.setFont(previousFont);
    }

    public final void drawOverlayBackdrop(GraphicsContext g, int x, int y, int font, int padding) {
        g.drawImage(159, x, y, 20);
    }

    // ---- drawing helpers

    /**
     * Draws the text slot in the font, shortened to the width when it does not fit.
     */
    public static void drawFittedString(int style, GraphicsContext g, int textId, int font, int x, int y, int anchor,
            int width, boolean shorten) {
        int previous = g.getFont();
        g.setFont(font);
        // The fitted slot is released after drawing, and the caller's font is restored.
        int fitted = shorten ? GameUtil.fitString(textId, width, font) : textId;
        g.drawString(fitted, x, y, anchor);
        GameUtil.releaseText(fitted);
        g.setFont(previous);
    }

    public static void drawText(GraphicsContext g, String text, int x, int y, int anchor) {
        g.drawText(text, x, y, anchor);
    }

    public static void drawBackground(GraphicsContext g, int imageId, int fallbackId) {
        g.drawImage(imageId >= 0 ? imageId : fallbackId, 0, 0, 20);
    }

    public static String formatChips(long chips) {
        return "$" + chips;
    }

    /**
     * Moves a value towards the target by the given part of 1024 of the distance, at least by one.
     */
    public static int easeTowards(int value, int target, int speed) {
        // The arithmetic shift floors toward minus infinity. Value 0, target 100, speed 256 gives
        // a step of 25. Value 99, target 100 gives 0, which is forced to 1, so the target is
        // always reached. (target - value) * speed must fit in an int.
        int step = (target - value) * speed >> 10;
        if (step == 0 && value != target) {
            step = target > value ? 1 : -1;
        }
        return value + step;
    }

    public static int getLevelIcon(int level) {
        // A negative level reads row 0 of table 182, column 1.
        return ResourceManager.getValue(182, level < 0 ? 0 : level, 1);
    }

    /** A card byte is 1 + 13 * suit + rank index. */
    public static int getSuit(byte card) {
        // Card 27 gives suit 26 / 13 = 2 and rank 26 % 13 + 1 = 1. The empty card 0 gives suit 0
        // and rank 0.
        return (card - 1) / 13;
    }

    public static int getRank(byte card) {
        return (card - 1) % 13 + 1;
    }

    /** The results' cards 2 to 6 are the board's. */
    public static boolean isBoardCard(int index) {
        return index >= 2;
    }
}
