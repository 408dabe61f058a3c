import java.util.Random;

import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet entry point. It holds the shared app, game and splash instances and routes lifecycle
 * calls to whichever one is active.
 */
public final class cRockTheRim extends MIDlet implements Runnable {
    
    public static long seed = 1668362966512662407L;
    
    /**
     * Main MIDlet instance.
     */
    public static cRockTheRim app;
    
    /**
     * Game core.
     */
    public static GameCanvas game;
    
    
    /**
     * Responsible for the application boot and display.
     */
    public static SplashCanvas splash;
    
    /**
     * Random number generator.
     */
    public static Random random = new Random();
    
    /**
     * Bootstrap initiation and vital resources.
     */
    public cRockTheRim() {
        System.gc();

        // app must be set before the SplashCanvas constructor, which already uses it.
        app = this;
        
        // Create and display the splash screen.
        splash = new SplashCanvas();
    }
    
    /**
     * Called when the MIDlet is started.
     */
    public void startApp() {
        // Until the splash has created the game, lifecycle calls go to the splash.
        if (game == null) {
            splash.resume();
        } else {
            game.resumeGame();
        }
    }
    
    /**
     * Called when the MIDlet transitions to a paused state.
     */
    public void pauseApp() {
        if (game == null) {
            // Pause the splash screen.
            splash.pause();
        } else {
            // Request the game to pause.
            GameCanvas.threadFlags |= 2;
        
            // Except in state 9, the game loop is expected to clear bit 2 or lock input. This
            // thread waits for that before reporting paused.
            if (GameCanvas.gameState != 9) {
                // Wait until the game has handled the pause request.
                while (!GameCanvas.pauseHandled && (GameCanvas.threadFlags & 2) != 0) {
                    try {
                        Thread.sleep(100);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            } else {
                // In state 9, the pause is applied directly instead of waiting for the game loop.
                game.pauseGame();
            }
        }
        
        notifyPaused();
    }
    
    /**
     * Called before the MIDlet is terminated.
     */
    public void destroyApp(boolean unconditional) {
        // Shut down the game.
        if (game != null) {
            // The display is released before the reference is cleared, so destroying the app twice
            // does nothing more.
            game.releaseDisplay();
            game = null;
        }
        
        notifyDestroyed();
    }
    
    public void run() {
        // Stop and release the current player.
        if (GameCanvas.soundPlayers[GameCanvas.releasingSound] != null) {
            try {
                GameCanvas.soundPlayers[GameCanvas.releasingSound].stop();
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            try {
                GameCanvas.soundPlayers[GameCanvas.releasingSound].deallocate();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        // -1 marks that no loading sound is active.
        GameCanvas.releasingSound = -1;

        // Release the instance.
        GameCanvas.soundReleaseThread = null;
        
        // A sound waiting to be played.
        if (GameCanvas.pendingPlay != -1) {
            // The pending sound is started only after the loading sound has been stopped and
            // deallocated.
            GameCanvas.startSound(GameCanvas.pendingPlay, true, true);
            GameCanvas.pendingPlay = -1;
        }
    }
}
