/*
 * Runs a fixed-pace frame loop on its own thread: launch stores the app, calls init on the
 * caller's thread, then starts run. Each frame ticks the cooldowns, expires due timers, calls
 * update, then sleeps out the rest of a 42 ms budget. stop only clears the running flag, so the
 * current frame finishes first. dispose then sets finished, tells the app it is destroyed and
 * clears the static instance that the constructor set.
 */
package core;

public abstract class GameLoop implements Runnable
{
    private volatile boolean running;
    private volatile boolean finished;
    private int frameCount;
    /**
     * Set by the newest constructed loop and cleared by dispose, so getInstance returns null
     * before any construction and after the loop ends.
     */
    private static GameLoop instance;
    private int workTime;
    private int frameTime;
    private int totalWorkTime;
    private int totalFrameTime;
    private long startTime;
                        
    private Tinlet app;
    private int[] cooldowns = new int[ 3 ];
    /**
     * Each timer holds its due time on the elapsedMillis scale: 0 while unset, and -1 once run has
     * seen it due.
     */
    private long[] timers = new long[ 3 ];

    protected abstract void update();
    protected abstract void init();

    public GameLoop() {
        instance = this;
    }
    
    public static GameLoop getInstance() {
        return instance;
    }
    
    public final void launch(Tinlet app) {
        this.app = app;
        this.init();
        new Thread(this).start();
    }
    
    public final Tinlet getApp() {
        return app;
    }

    /**
     * request stop asap 
     */    
    public final void stop() {
        running = false;
    }
    
    protected void onFrameStart() {
	}

    protected void dispose() {
        finished = true;
        if (app != null)
            app.notifyDestroyed();
        app = null;
        instance = null;
    }
    
    public final void run() {
        running = true;
        while ( running ) {
            onFrameStart();
            long frameStart, frameEnd;
            frameStart = System.currentTimeMillis();
            try { 
                for( int i = cooldowns.length; --i >= 0 ; ) {
                    if (cooldowns[ i ] >= 0) {
                        cooldowns[i]--;
                    }
                }
                
                final long time = elapsedMillis();
                for( int i = timers.length; --i >= 0; ) {
                    if (timers[i] > 0 && time >= timers[i]) {
                        timers[i] = -1;
                    }
                }
                update(); 
            } catch( final Exception e) { }
            frameEnd = System.currentTimeMillis();
            frameCount++;
            workTime = (int)( Math.abs( frameEnd - frameStart ) );
            totalWorkTime += workTime;
            
            // Sleeps out the rest of the frame budget: 30 ms of work sleeps 12 ms, while 50 ms of
            // work only yields.
            final long delay = Math.max( 0, 42 - workTime);
            if (delay <= 0) {
                Thread.yield();
            } else {
                try { Thread.sleep(delay); } catch( final InterruptedException e) { }
            }
            frameTime = (int)( System.currentTimeMillis() - frameStart );
            totalFrameTime += frameTime;
            
            // Every eighth frame the running totals are divided by 8 and kept at least 1, so eight
            // 40 ms frames summing to 320 become 40.
            if ( (frameCount & 7) == 0 ) {
                totalFrameTime /= 8;
                totalWorkTime /= 8;
                if ( totalFrameTime <= 0 ) {
                    totalFrameTime = 1;
                }
                if ( totalWorkTime <= 0 ) {
                    totalWorkTime = 1;
                }
            }
        }
        dispose();
    }
    
    public final long elapsedMillis() {
        return System.currentTimeMillis() - startTime;
    }
    
	public synchronized void onPause() {
	}
	public void onResume() {
	}
	
    public final boolean isRunning() {
        return running;
    }
    public final boolean isFinished() {
        return finished;
    }
    

    public final int getFrameTime() {
        return frameTime;
    }


    public final int getFrameCount() { 
        return frameCount;
    }

    public final void setTimer( final int idx , int millis /* delay */ ) {
        // isTimerExpired stays false until a later pass of run finds elapsedMillis at or past this
        // due time.
        timers[ idx ] = elapsedMillis() + millis;
    }

    
    public final boolean isTimerExpired( final int idx ) {
        return timers[idx] < 0;
    }
    
    
    public static Object createInstance( String className ) {
		Object object = null;
		try { 
			// Returns null if the class can't be found, loaded or instantiated through its
			// no-argument constructor.
			object = Class.forName( className ).newInstance(); 
		} catch( Exception e) { }
		return object;
    } 
    

}
