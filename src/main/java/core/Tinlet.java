/*
 * Hosts the game as a MIDlet. The first startApp creates and launches the default screen, and
 * later calls resume it. pauseApp forwards to the live loop, and destroyApp stops the loop and
 * waits for it to finish.
 */
package core;

import app.Game;

import javax.microedition.midlet.MIDlet;

public class Tinlet extends MIDlet {
    private static GameLoop loop;
	private static boolean started = false;
    
    protected void startApp() {
        synchronized (this) {
    		if (!started) {
    			started = true;
                loop = Game.createDefaultScreen();
				loop.launch(this);
			}
			else if (loop != null) {
                loop.onResume();
            }
        }
    }    
    
    protected void pauseApp() {
        GameLoop current = GameLoop.getInstance();
        if ( current != null ) {
            current.onPause();
        }
    }
    
    protected void destroyApp( boolean unconditional ) {
        GameLoop current = GameLoop.getInstance();
        if ( current == null ) {
            return;
        }
        current.stop();
        Thread.yield();
        // wait until the loop thread has disposed itself
        while ( !current.isFinished() ) { 
            // Polls every 20 ms; isFinished becomes true only in the loop's dispose.
            try { Thread.sleep( 20 ); } catch ( Exception e ) {  }
        }
        loop = null;
        Thread.yield();
    }

}
