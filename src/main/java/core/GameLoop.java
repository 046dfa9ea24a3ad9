package core;

import javax.microedition.midlet.MIDlet;

public abstract class GameLoop implements Runnable
{
    private volatile boolean running;
    private volatile boolean finished;
    private int frameCount;
    private static GameLoop instance;
    private int workTime;
    private int frameTime;
    private int totalWorkTime;
    private int totalFrameTime;
    private long startTime;
                        
    private Tinlet app;
    private int[] cooldowns = new int[ 3 ];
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
        final Thread loopThread;
        (loopThread = new Thread(this)).start();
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
            ((MIDlet) app).notifyDestroyed();
        app = null;
        instance = null;
        instance = null;
    }
    
    public final void run() {
        running = true;
        while ( running ) {
            onFrameStart();
            long startTime_, endTime_;
            final GameLoop localThis = this; 
            startTime_ = System.currentTimeMillis();
            try { 
                final int[] cooldowns = localThis.cooldowns;
                for( int i = cooldowns.length; --i >= 0 ; ) {
                    final int v;
                    if ((v = cooldowns[ i ]) > 0) {
                        cooldowns[i]--;
                    } else if (v == 0) {
                        cooldowns[i]--;
                    }
                }
                
                final long time = localThis.elapsedMillis();
                final long[] timers = localThis.timers;
                for( int i = timers.length; --i >= 0; ) {
                    final long expiry;
                    if ((expiry = timers[i]) > 0 && time >= expiry) {
                        timers[i] = -1;
                    }
                }
                localThis.update(); 
            } catch( final Exception e) { }
            endTime_ = System.currentTimeMillis();
            localThis.frameCount++;
            localThis.workTime = (int)( Math.abs( endTime_ - startTime_ ) );
            localThis.totalWorkTime += localThis.workTime;
            
            final long delay = Math.max( 0, 42 - localThis.workTime);
            if ((delay <= 0)) {
                Thread.yield();
            } else {
                try { Thread.sleep(delay); } catch( final InterruptedException e) { }
            }
            localThis.frameTime = (int)( System.currentTimeMillis() - startTime_ );
            localThis.totalFrameTime += localThis.frameTime;
            
            if ( (localThis.frameCount & 7) == 0 ) {
                localThis.totalFrameTime /= 8;
                localThis.totalWorkTime /= 8;
                if ( localThis.totalFrameTime <= 0 ) {
                    localThis.totalFrameTime = 1;
                }
                if ( localThis.totalWorkTime <= 0 ) {
                    localThis.totalWorkTime = 1;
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
        timers[ idx ] = elapsedMillis() + millis;
    }

    
    public final boolean isTimerExpired( final int idx ) {
        return (timers[idx] < 0) ? true : false;
    }
    
    
    public static Object createInstance( String className ) {
		Object object = null;
		try { 
			Class classInstance;
			object = ( classInstance = Class.forName( className ) ).newInstance(); 
		} catch( Exception e) { }
		return object;
    } 
    

}
