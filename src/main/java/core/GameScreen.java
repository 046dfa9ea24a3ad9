/*
 * Bridges a canvas to the game loop: key and pointer callbacks only record input. Each update
 * rolls the key bitmasks, applies any pending size change and queued pointer events, runs step,
 * then repaints and waits for paintFrame to call render. Keys become bits through a resource
 * table, with a game-action fallback. The consume methods clear the bits they report, so one press
 * is seen once. Action codes pack an operation in the low 10 bits and a value above them, driving
 * toggles, injected key bits and table-driven cheat entries.
 */
package core;

import core.canvas.midp20.CanvasMIDP20Touchscreen;
import core.graphics.GraphicsContext;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

import sound.mmapi.Sound;

public abstract class GameScreen extends BaseScreen
{

    private int newWidth;
    private int newHeight;
    
    /**
     * screenWidth and screenHeight are what the game sees and may be swapped by applyRotation;
     * canvasWidth and canvasHeight are the last size reported by the canvas.
     */
    private int screenWidth, screenHeight;
    private int canvasWidth, canvasHeight;
    /**
     * heldKeys gathers pressed bits, releasedKeys collects bits released since the last update,
     * pressedKeys is the snapshot taken at each update, and queuedKeys holds one-shot flags kept
     * until consumed.
     */
    private int pressedKeys;
    private int heldKeys;
    private int releasedKeys;
    private int queuedKeys;

    private Canvas canvas;
    private Graphics currentGraphics;
    private GraphicsContext renderer;
    private int lastKeyTime = 0;
    private boolean renderEnabled = true;
    
    private int pointerCount;
    /**
     * Holds up to 64 pointer events as triples of type, x and y; pointerCount says how many are
     * queued.
     */
    private int[] pointerQueue = new int[ 3 * 64 ];
    private Sound sound;
            
    protected GameScreen() {
        // Sound is loaded by class name, so it stays null when it can't be created, and every
        // sound method then does nothing.
        sound = ( Sound )GameLoop.createInstance( "sound.mmapi.Sound" );
    }

    protected void dispose() {
        if ( sound != null ) {
            sound.release();
        }
        super.dispose();
    }
       

    public final void playSoundEffect( int idx ) {
        if ( sound != null )
            sound.loadVoices( 209 );
    }


    public void playSound( int id ) {
        if (sound != null)
            sound.play(id);
    }
    
    public final void stopSound() {
        if ( sound != null ) {
            sound.stop();
        }
    }

    public final void stopSoundId( int id ) {
        if ( sound != null ) {
            sound.stop( id );
        }
    }
    
    public void setMuted( final boolean enabled ) {
        if ( sound != null ) {
            sound.setMute( !enabled );
        }
    }
    
    public final void pauseSound() {
        if (sound != null)
            sound.stopVoices();
    }
        
    /**
     * Only records the size; applyPendingInput picks it up on the next update, and a width of 0
     * means nothing is pending.
     */
    public final void sizeChanged(int w, int h) {
        newWidth = w;
        newHeight = h;
    }
    
    public final int getPendingWidth() {
		return newWidth;
	}

	public final int getPendingHeight() {
		return newHeight;
	}

	protected final void applyRotation( final int rotation ) {
        final int oldWidth = canvasWidth, oldHeight = canvasHeight;
        // Rotations 1 and 3 swap the canvas width and height, while 0 and 2 keep them; any other
        // value changes nothing.
        switch( rotation ) {
        case 0:
        case 2: setScreenSize(oldWidth, oldHeight); break;
        case 1:
        case 3: setScreenSize(oldHeight, oldWidth); break;
         
        }
    }
    
    protected final void init() {
        canvas = (Canvas)GameLoop.createInstance("core.canvas.midp20.CanvasMIDP20Touchscreen");
		((CanvasMIDP20Touchscreen)canvas).setScreen(this);
        Display.getDisplay(getApp()).setCurrent(canvas);
		renderer = (GraphicsContext) GameLoop.createInstance("core.graphics.MIDP20Graphics");
		if (currentGraphics != null)
			renderer.setGraphics(currentGraphics);
		// Pending size and pointer events are applied before loadContent, so content already sees
		// the screen size.
		applyPendingInput();
		loadContent();
	}
	
    /**
     * setScreenSize apply if changed, trigger resize
     */
    private final void setScreenSize(int w, int h) {
        boolean resized = w != screenWidth || h != screenHeight;
        screenWidth = w;
        screenHeight = h;
        if (resized) {
            ResourceManager.onScreenResize(screenWidth, screenHeight);
            onResize(screenWidth, screenHeight);
        }
    }
    
    public final int getScreenWidth() {
        return screenWidth;
    }
    
    public final int getScreenHeight() {
        return screenHeight;
    }
    
    public final void clearInput() {
        queuedKeys = releasedKeys = heldKeys = pressedKeys = 0;
    }

    public final int takePressedFlags() {
        int f = queuedKeys;
        queuedKeys = 0;
        return f;
    }

    public final boolean consumeFlag(final int flag) {
        if ((queuedKeys & flag) != 0) {
            queuedKeys &= ~flag;
            return true;
        }
        return false;
    }

    public final void paintFrame(final Graphics g) {
        try {
            if (!renderEnabled || !isRunning())
                return;
            
            currentGraphics = g;
            renderer.setGraphics(g);
            // Clip and origin are reset to the full screen on each paint; a failure here is
            // ignored and render still runs.
            try { renderer.setClip( 0, 0, screenWidth, screenHeight ); renderer.setOrigin(0,0); } catch( final Exception e ) {}
            
            // Any throwable from rendering is caught here, so paintFrame returns normally and that
            // frame simply isn't drawn completely.
            render(renderer);
        } catch( final Throwable t) { }
    }
    

	protected final void update() {
		if (sound != null)
			sound.update();
		// pressedKeys takes every bit held since the last update, including keys pressed and
		// released in between; released bits are then dropped from heldKeys. A key tapped within
		// one frame is therefore seen for exactly one update.
		pressedKeys = heldKeys;
        heldKeys &= ~releasedKeys;
        releasedKeys = 0;
            
        applyPendingInput();
        if (isRunning()) {
            try {step();}catch(final Throwable t){}
            // serviceRepaints blocks until the requested paint has run, so render sees the state
            // that step just produced.
            canvas.repaint();
            canvas.serviceRepaints();
        }
    }

    private final void applyPendingInput() {
        if (newWidth != 0) {
            canvasWidth = newWidth;
            canvasHeight = newHeight;
            newWidth = newHeight = 0;
            setScreenSize(canvasWidth, canvasHeight);
        }

        // Both this drain and queuePointerEvent lock the array, so events queued during the drain
        // wait until pointerCount has been reset.
        synchronized (pointerQueue) {
            for( int i = 0 , idx = 0; i < pointerCount ; i++,idx += 3 ) {
                handlePointer( pointerQueue[idx], pointerQueue[idx+1], pointerQueue[idx+2] );
            }
            pointerCount = 0;
        }
    }
    
    protected void onResize(final int width, final int height) {
    }

    protected abstract void loadContent();
    protected abstract void step();
    protected abstract void render(GraphicsContext g);

    public void keyPressed(final int keyCode) {
        // Keys -6 and -7 also queue one-shot flags, rate-limited by checkKeyCooldown, and still
        // fall through to the normal mapping below.
        checkKeyCooldown(keyCode, -6, 0x20000);
        checkKeyCooldown(keyCode, -7, 0x40000);
        final int bit = lookupKey(keyCode);
        if (bit != 0) {
            heldKeys |= bit;
        }
    }
    
    private final boolean checkKeyCooldown(final int testedKey, final int targetKey, final int cooldownBit) {
        if (testedKey == targetKey) {
            final int currentTick = getFrameCount();
            // One shared lastKeyTime throttles both keys: after a press is accepted at frame 10,
            // presses at frames 11 to 13 are dropped and one at 14 is accepted.
            if (currentTick - lastKeyTime > 3) {
                lastKeyTime = currentTick;
                queuedKeys |= cooldownBit;
            }
            return true;
        }
        return false;
    }

    public final void addFlags(final int flags) {
        queuedKeys |= flags;
    }

    public void keyReleased(final int keyCode) {
        releasedKeys |= lookupKey(keyCode);
    }

    public final boolean hasPressed() {
        return heldKeys != 0;
    }

    /**
     * Held keys take priority and are cleared along with every other mask; only when none are held
     * are the queued flags taken instead.
     */
    public final boolean consumeAnyPressed() {
        if (hasPressed()) {
            clearInput();
            return true;
        }
        if (takePressedFlags() != 0) {
            return true;
        }
        return false;
    }

    public final boolean isActionPressed() {
        return (pressedKeys & 0x410) != 0;
    }

    /**
     * Clearing the bit in heldKeys rather than pressedKeys keeps it out of later snapshots until a
     * new keyPressed sets it again.
     */
    public final boolean consumeJustPressed(final int bit) {
        if ((pressedKeys & bit) != 0) {
            heldKeys &= ~bit;
            return true;
        }
        return false;
    }

    /**
     * The direction and action helpers work the same way, each on a fixed two-bit mask.
     */
    public final boolean consumeUp() {
        if ((pressedKeys & 0x81) != 0) {
            heldKeys &= ~0x81;
            return true;
        }
        return false;
    }

    public final boolean consumeDown() {
        if ((pressedKeys & 0x2004) != 0) {
            heldKeys &= ~0x2004;
            return true;
        }
        return false;
    }

    public final boolean consumeLeft() {
        if ((pressedKeys & 0x208) != 0) {
            heldKeys &= ~0x208;
            return true;
        }
        return false;
    }

    public final boolean consumeRight() {
        if ((pressedKeys & 0x802) != 0) {
            heldKeys &= ~0x802;
            return true;
        }
        return false;
    }

    public final boolean consumeAction() {
        if (isActionPressed()) {
            heldKeys &= ~0x410;
            return true;
        }
        return false;
    }

    /**
     * The table resource holds triples of key code, result bits and required flags; the first
     * triple whose code matches and whose flags include every bit of extraBits wins.
     */
    private final int findKeyMapping(final int listId, final int keyCode, final int extraBits) {
        int mappedBits = 0;
        if (ResourceManager.hasResource(listId)) {
            final int[] entries = ResourceManager.getIntArray(listId);
            final int entryCount = ResourceManager.getHeight(listId);
            for( int i = 0, idx = 0 ; i < entryCount ; i++, idx += 3 ) {
                if (entries[idx] == keyCode && (entries[idx + 2] & extraBits) == extraBits) {
                    mappedBits = entries[idx + 1];
                    break;
                }
            }
            // An unmatched key is turned into one of five fixed codes by its game action and
            // looked up again, so the table can map game actions as well as raw codes. Keys whose
            // action is none of those five, or a missing table, give 0.
            if (mappedBits == 0) {
                int translated = 0;
                int action = 0;
                try {
                    action = canvas.getGameAction(keyCode);
                } catch (final Exception ignored) {
                }
                switch (action) {
                    case Canvas.UP :
                        translated = 0xDDDDDDD;
                        break;
                    case Canvas.LEFT :
                        translated = 0xAAAAAAA;
                        break;
                    case Canvas.RIGHT :
                        translated = 0xCCCCCCC;
                        break;
                    case Canvas.DOWN :
                        translated = 0xBBBBBBB;
                        break;
                    case Canvas.FIRE :
                        translated = 0xEEEEEEE;
                }
                if (translated != 0) {
                    return findKeyMapping(listId, translated, extraBits);
                }
            }
        }
        return mappedBits;
    }

    private final int lookupKey(final int keyCode) {
        return findKeyMapping(0xC6, keyCode, 0);
    }

    /**
     * Holds one bit per toggle index, set by operation 3 and cleared by operation 4; indexes above
     * 31 wrap, because Java masks int shift counts to five bits.
     */
    private int toggles;

    public void applyAction(final int code) {
        // For example, code 0x0C03 gives operation 3 and value 3, setting toggle bit 3. Operations
        // 6 and 7 treat the value as key bits, as if those keys were pressed or released.
        final int value = code >> 10;
        switch (code & 0x3FF) {
            case 3 :
                toggles |= 1 << value;
                break;
            case 4 :
                toggles &= ~(1 << value);
                break;
            case 5 :
                runCheat(value);
                break;
            case 6 :
                heldKeys |= value;
                break;
            case 7 :
                releasedKeys |= value;
                break;
            default :
                super.applyAction(code);
        }
    }

    public boolean checkToggle(final int flag) {
        final int value = flag >> 10;
        switch (flag & 0x3FF) {
            case 3 :
                return (toggles & (1 << value)) != 0;
        }
        // Only operation 3 is answered here, from its toggle bit; every other operation goes to
        // the base class.
        return super.checkToggle(flag);
    }


    /* runCheat(value) runs the trigger action of a cheat entry, then flips its toggle */ 
    private int cheatTableId = -1;
    /**
     * Loaded from the resource on first use and then kept; it stays null while cheatTableId is
     * negative or the resource is absent, and runCheat then does nothing.
     */
    private int[] cheatTable;

    private void runCheat(final int value) {
        if (cheatTableId >= 0 && cheatTable == null && ResourceManager.hasResource(cheatTableId)) {
            cheatTable = ResourceManager.getIntArray(cheatTableId);
        }
        if (cheatTable == null) {
            return;
        }
        // Each entry spans 8 ints, so value 2 reads its trigger at index 21, its on-entry at 22
        // and its off-entry at 23.
        final int base = value << 3;
        final int triggerEntry = cheatTable[base + 5];
        final int triggerAction = triggerEntry & 0x3FF;
        if (triggerAction != 0) {
            applyAction(triggerEntry);
        }
        if (isToggled(value)) {
            final int offEntry = cheatTable[base + 7];
            final int actionForOffToggle = offEntry & 0x3FF;
            // An off-entry with operation 4 does the clearing itself; with any other nonzero
            // operation, the toggle is cleared first and the entry then runs.
            if (actionForOffToggle != 0 && actionForOffToggle != 4) {
                applyAction(value << 10 | 4);
            }
            applyAction(cheatTable[base + 7]);
        } else { // toggle off -> on
            // The on branch mirrors this, with operation 3 setting the toggle.
            final int onEntry = cheatTable[base + 6];
            final int actionForOnToggle = onEntry & 0x3FF;
            if (actionForOnToggle != 0 && actionForOnToggle != 3) {
                applyAction(value << 10 | 3);
            }
            applyAction(cheatTable[base + 6]);
        }
    }

    private boolean isToggled(final int value) {
        return (toggles & (1 << value)) != 0;
    }

    public final void pointerPressed(final int x, final int y) {
        queuePointerEvent(1, x, y);
    }

    public final void pointerReleased(final int x, final int y) {
        queuePointerEvent(3, x, y);
    }

    public final void pointerDragged(final int x, final int y) {
        queuePointerEvent(2, x, y);
    }
	   	   		
    private final void queuePointerEvent(final int type, final int x, final int y) {
        synchronized (pointerQueue) {
            // Coalescing only looks at the newest triple: press, drag, drag queues two events,
            // while drag, press, drag keeps all three.
            if (type == 2 && pointerCount > 0 && pointerQueue[3 * pointerCount - 3] == 2) {
                pointerCount--; // a drag after a drag: only its newest position is kept
            }
            int j = 3 * pointerCount;
            pointerQueue[j] = type;
            pointerQueue[++j] = x;
            pointerQueue[++j] = y;
            pointerCount++;
        }
    }

    /**
     * Returns false by default, and applyPendingInput ignores the result; overriding it is how a
     * screen reacts to press 1, drag 2 and release 3.
     */
    protected boolean handlePointer( final int type, final int x, final int y ) { return false; }

}
