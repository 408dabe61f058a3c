import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable 
{

    public static short lastX, lastY;
    public static short ambientTrackShort;
    /**
     * Holds the THREAD_PAINT and THREAD_KILL bits, not a rate.
     */
    public static volatile int frameRate = 0;
    private static final int THREAD_PAINT = 1; // Main loop running
    private static final int THREAD_KILL  = 2; // Paused
    public static volatile boolean inputLocked;
    /**
     * Game-clock time at which the current vibration ends; sounds wait until currentTime passes
     * it.
     */
    private static long startTimeNanos;
    public static volatile int pendingPlay;
    public static int gameState;
    public static long currentTime, lastTime;
    public static boolean needsRedraw;
    public static int inputFlags;
    public static int cardCount;
    public static int cursorX;
    public static int animFrame3;
    public static int animFrame4;
    public static int menuIndex;
    public static Graphics screenGraphics = null;
    public static boolean bonusEnabled;
    public static InputStream resourceStream = null;
    public static boolean flagH;
    /**
     * Bytes consumed so far from resourceStream.
     */
    public static int hudX;
    public static int currentBank;
    public static Player[] players;
    private static Object[] cacheObjects;
    private static int cacheCount;
    private static volatile boolean isCacheReady;
    /**
     * Game-clock time at which the last started track is taken to end.
     */
    private static long cacheSizeLong;
    private static long cacheTimeLong;
    public static int activeSound;
    public static long activeSoundDeadline;
    public static int loadingSound;
    public static Thread gameThread;
    private static volatile boolean isThreadActive;
    private static int cacheIndex;
    public static int cursorX2;
    public static int bossX;
    public static int boardLeft;
    public static int boardTop;
    public static int gridHalf;
    public static int gridCenter;
    public static int gridMid;
    public static int clipX;
    public static int clipY;
    public static Image backgroundImage;
    public static Image buttonImages2[];
    public static Image backBuffer2;
    public static Object bufferA;
    public static short[] actorStats;
    public static boolean flags[];
    public static byte keyBuffer[];
    public static Object[] cardSlots;
    public static Object[] fallbackSet;
    public static short bonusPos[];
    public static boolean savedFlags[];
    public static short statsCheckpoint[];
    public static Object cacheObjB;
    public static Object hudData[];
    public static byte byteTableD[];
    public static byte byteTableE[];
    public static Object cacheC[];

    public static void updatePlayerMovement()
    {
        if( cacheObjB != null && actorStats[19] == -1 && (actorStats[18] == 3 || actorStats[18] == 1) )
        {
            Object[] actor = (Object[])cacheObjB;
            short[] actorBase = (short[])actor[2];
            if( actorBase[17] != 0 )
                return;
            int actorIt = actorStats[26] - actorStats[27];
            short v1, v2, v3;
            if( actorStats[18] == 3 )
            {
                boolean needsReverse = (actorBase[1] == 74 || actorBase[1] == 73 || actorBase[1] == 108 || actorBase[1] == 109);
                if (actorBase[18] == 30 || actorBase[18] == 31)
                {
                    SpriteDrawer.setAnimation(actor, 4, (short) 35, (short) 0, false);
                } else {
                    short playerIt = pickSpriteVariant(actor, true);
                    if (playerIt != 49) {
                        // Temporarily flip the sprite while the animation is set
                        if (needsReverse) {
                            actorBase[21] ^= 2;
                        }

                        SpriteDrawer.setAnimation(actor, 4, playerIt, (short) 0, false);

                        if (needsReverse) {
                            actorBase[21] ^= 2;
                        }
                    } else {
                        // Facing is forced toward actorStats[5] only for this call, and the whole
                        // value is restored afterwards.
                        short reverseTemp = actorBase[21];
                        if (actorStats[5] < actorBase[5]) {
                            actorBase[21] |= 2;
                        } else if (actorStats[5] > actorBase[5]) {
                            actorBase[21] &= ~2;
                        }
                        SpriteDrawer.setAnimation(actor, 0, (short) 49, (short) 0, false);
                        actorBase[21] = reverseTemp;
                    }
                }
                short[] actorRects = (short[]) ((Object[])actor[3])[0];
                int v6, v7;
                if( needsReverse )
                {
                    v6 = 0;
                    v7 = 0;
                }
                else
                {
                    v6 = actorBase[5] - actorRects[35];
                    v7 = actorBase[6] - actorRects[36];
                }

                int v3_test = actorBase[11] + (v6 * actorIt) - actorStats[5];
                if( v3_test < 0 )
                    v3_test = -v3_test;
                // Each 30 units of distance add one step to a minimum of 3.
                v3_test = v3_test / 30;
                int v10 = v3_test + 3;
                // Shorten the remaining steps when the target is close
                if( v10 < actorIt )
                {
                    v10--;
                    if( v10 <= 0 )
                        v10 = 1;
                    int world_step_dx_x_it = actorStats[8] * actorIt;
                    int world_step_dy_x_it = actorStats[9] * actorIt;
                    int world_step_dz_x_it = actorStats[10] * actorIt;
                    // Keeps actorStats[26] minus actorStats[27] equal to the new step count.
                    actorStats[26] = (short) (v10 + actorStats[27]);
                    actorIt = v10;
                    actorStats[8] = (short) (world_step_dx_x_it / actorIt);
                    actorStats[9] = (short) (world_step_dy_x_it / actorIt);
                    actorStats[10] = (short) (world_step_dz_x_it / actorIt);
            
                    int v24 = world_step_dx_x_it - ( actorStats[8] * actorIt );
                    int v25 = world_step_dy_x_it - ( actorStats[9] * actorIt );
                    int v26 = world_step_dz_x_it - ( actorStats[10] * actorIt );
                    SpriteDrawer.moveBy(fallbackSet, v24, v25, v26, 1);
                }
                v1 = (short) (actorBase[11] + (v6 * actorIt));
                v2 = actorBase[12];
                v3 = actorBase[13];
            }
            else
            {
                v1 = actorBase[5];
                v2 = actorBase[6];
                v3 = actorBase[7];
            }

            int remX_wrapped = v1 - lastX;
            int remY_wrapped = v2 - lastY;
            int remZ_wrapped = v3 - ambientTrackShort;

            short v16 = actorStats[30];
            short v17 = actorStats[31];
            short v18 = actorStats[32];
            if( actorIt <= 0 )
            {
                if(  actorStats[18] != 3 )
                    SpriteDrawer.moveBy(fallbackSet, remX_wrapped, remY_wrapped, remZ_wrapped, 1);
            }
            else
            {
                // Spread the distance over the remaining steps, moving the remainder now
                actorIt++;
                int v19 = remX_wrapped / actorIt;
                int v20 = remY_wrapped / actorIt;
                int v21 = remZ_wrapped / actorIt;
                remX_wrapped = remX_wrapped - (v19*(actorIt-1));
                remY_wrapped = remY_wrapped - (v20*(actorIt-1));
                remZ_wrapped = remZ_wrapped - (v21*(actorIt-1));
                actorStats[8] = (short) (v19 + actorStats[8]);
                actorStats[9] = (short) (v20 + actorStats[9]);
                actorStats[10] = (short) (v21 + actorStats[10]);
                SpriteDrawer.moveBy(fallbackSet, remX_wrapped, remY_wrapped, remZ_wrapped, 1);
                lastX = v1;
                lastY = v2;
                ambientTrackShort = v3;
            }
            // Slots 30 to 32 leave this method with the values they had before the moves above.
            actorStats[30] = v16;
            actorStats[31] = v17;
            actorStats[32] = v18;
        }
    }

    /**
     * Divide rounding to the nearest integer
     */
    public static int divideRounded(int numerator, int denominator) {

        int quotient = numerator / denominator;

        // Remainders of at least half the denominator round up: 7/2 gives 4 and 5/3 gives 2. A
        // zero denominator throws ArithmeticException.
        if ((numerator % denominator) >= ((denominator + 1) >> 1)) {
            quotient++;
        }

        return quotient;
    }

    public static void saveStats()
    {
        savedFlags[2] = flags[2];
        savedFlags[3] = flags[3];
        for( int i = 0; i < 6; i++ )
            statsCheckpoint[i] = bonusPos[i];
    }

    public static void restoreStats()
    {
        flags[2] = savedFlags[2];
        flags[3] = savedFlags[3];
        for( int i = 0; i < 6; i++ )
        {
            // Slot 0 is saved by saveStats but never restored.
            if( i == 0 ) continue;
            bonusPos[i] = statsCheckpoint[i];
        }
    }

    public static void createGradientImage()
    {
        Graphics g = backBuffer2.getGraphics();
        int v1 = 0;
        int v2 = 2560;
        int v4;
        v4 = 0;

        // Each row adds 2560 for the first 102 rows and then subtracts it. Shifted right by 10,
        // the color peaks at 255 on row 102 and ends at 2 on row 203, so it stays within the blue
        // component.
        for( int i = 0; i < 204; i++ )
        {
            g.setColor(v1 >> 10);
            g.fillRect(0, v4++, 176, 1);
            if( i >= 102 )
                v1 -= v2;
            else
                v1 += v2;
        }
    }

    public GameCanvas()
    {
        initGame();
        setFullScreenMode(true);
        // Sets the loop-running bit before the thread starts; the run loop exits once the bit is
        // cleared.
        this.frameRate |= THREAD_PAINT;
        this.players = new Player[22];
        this.cacheObjects = new Object[22];
        this.pendingPlay = -1;
        this.loadingSound = -1;
        this.activeSound = -1;
        this.cacheCount = -1;
        new Thread( this ).start();
    }

    public void run()
    {
        while( (this.frameRate & THREAD_PAINT) != 0 )
        {
            // While the pause bit is set nothing below runs; the loop keeps testing until
            // resumeGame clears the bit.
            if ((this.frameRate & THREAD_KILL) != 0) 
                continue;
            if (this.activeSound != -1 && this.activeSoundDeadline < currentTime + 100L) {
                long ct = this.players[this.activeSound].getMediaTime();
                // A media time of -1, 0 or 100000000, or a state other than Player.STARTED (400),
                // is taken to mean the track has ended.
                if ((ct == -1L) || (ct == 100000000L) || (ct == 0L) || (this.players[this.activeSound].getState() != 400)) {
                    // The follow-up below runs only when no gameThread exists yet; otherwise the
                    // active sound is left unchanged.
                    boolean v1 = this.gameThread == null;
                    if (v1) {
                        this.loadingSound = this.activeSound;
                        this.gameThread = new Thread(cRockTheRim.app);
                        this.gameThread.start();
                    }
                    if (v1) {
                        // Hands the active slot to the most recently started track, or clears it
                        // when that track is the one that just ended.
                        if (this.cacheCount != this.activeSound) {
                            this.activeSound = this.cacheCount;
                            this.activeSoundDeadline = this.cacheSizeLong;
                        } else {
                            this.activeSound = -1;
                        }
                    }
                }
            }
            if (cacheIndex != -1 )
            {
                playSound( cacheIndex );
                cacheIndex = -1;
            }
            // serviceRepaints blocks until paint has run, so the frame is drawn before frame time
            // is measured.
            repaint();
            serviceRepaints();
            lastTime = currentTime;
            if (gameState != 9)
            {
                // Frames are paced to 83 ms, about 12 per second. A negative elapsed time, or one
                // already past 83 ms, means no sleep. State 9 is never throttled.
                long v5 = System.currentTimeMillis() + SplashCanvas.timeOffset - lastTime;
                try
                {
                    if (v5 < 83L && v5 >= 0L)
                        Thread.sleep(83L - v5);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
            // All game timing reads the system clock shifted by SplashCanvas.timeOffset.
            currentTime = System.currentTimeMillis() + SplashCanvas.timeOffset;
            if( (this.frameRate & THREAD_KILL) != 0 )
                pauseGame();
        }
        // Reached only after renderFrame reports false and the paint bit is cleared.
        Display.getDisplay(cRockTheRim.app).setCurrent(null);
        cRockTheRim.app.destroyApp(true);
    }

    public void pauseGame()
    {
        // inputLocked marks the pause as handled, so repeated calls while paused do nothing. paint
        // clears it only after resume, because paint returns early while the pause bit is set.
        if (!inputLocked) {
            inputLocked = true;
            this.updateState();
            resetCounters();
            // The stopped track stays in cacheIndex, and the run loop replays it after resume.
            // Tracks 18, 20 and 21 are not replayed.
            if ((this.cacheIndex = getPlayingSound()) != -1) {
                stopSound(this.cacheIndex);
                if ((this.cacheIndex == 21) || (this.cacheIndex == 20) || (this.cacheIndex == 18)) {
                    this.cacheIndex = -1;
                }
            }
        }
    }

    public void resumeGame()
    {
        if ((this.frameRate & THREAD_KILL ) != 0)
        {
            // The offset only grows. With currentTime 5000 and a raw clock of 4000 it rises by
            // 1000; a raw clock already past currentTime adds nothing.
            long v1 = currentTime - System.currentTimeMillis();
            if (v1 < 0L)
                v1 = 0L;
            SplashCanvas.timeOffset += v1;
            this.frameRate &= ~THREAD_KILL;
            // setCurrent(null) asks for the application to go to the background before the canvas
            // is made current again.
            Display.getDisplay(cRockTheRim.app).setCurrent(null);
            Display.getDisplay(cRockTheRim.app).setCurrent(this);
            resetCounters();
        }
        needsRedraw = true;
        this.isThreadActive = false;
    }

    public void releaseDisplay()
    {
        Display.getDisplay(cRockTheRim.app).setCurrent(null);
    }

    public void paint( Graphics g ) 
    {
        // Keeps paint from running again while a previous paint is still in progress.
        if( isThreadActive )
            return;
        this.isThreadActive = true;
        if( (this.frameRate & THREAD_KILL) != 0 )
        {
            this.isThreadActive = false;
            return;
        }
        this.screenGraphics = g;
        try
        {
            // A false result stops the run loop, which then destroys the MIDlet. Exceptions are
            // printed and do not stop the loop.
            if( !renderFrame(this.screenGraphics) )
                this.frameRate &= ~THREAD_PAINT;
        }
        catch( Exception e ) 
        {
            e.printStackTrace();
        }
        // The first frame after resume is covered with a full 176 by 204 white fill, and a full
        // redraw is requested.
        if( inputLocked )
        {
            g.setClip(0, 0, 176, 204);
            g.setColor(0xFFFFFF);
            g.fillRect(0, 0, 176, 204);
            inputLocked = false;
            needsRedraw = true;
            flagH = true;
        }
        this.isThreadActive = false;
    }

    public static void saveRecord( byte[] buffer, int expectedLength ) 
    {
        RecordStore store = null;
        try 
        {
            // The save is always the single record with id 1; addRecord on an empty store creates
            // it.
            store = RecordStore.openRecordStore("RockTheRim", true);
            if( store.getNumRecords() == 0 )
                store.addRecord(buffer, 0, buffer.length);
            else
                store.setRecord(1, buffer, 0, buffer.length);
        }
        catch( Exception e ) 
        {
            e.printStackTrace();
        }
        try
        {
            store.closeRecordStore();
        }
        catch( Exception e )
        {
            e.printStackTrace();
        }
    }

    public static byte[] loadRecord( int length )
    {
        RecordStore store = null;
        byte[] result = null;
        try 
        {
            store = RecordStore.openRecordStore("RockTheRim", true);
            if (store.getNumRecords() != 0)
                result = store.getRecord(1);
            // The store is closed first because deleteRecordStore fails while the store is open.
            store.closeRecordStore();
            store = null;
            // Discard a saved record whose size no longer matches
            if( result != null )
            {
                // A record of another length is discarded along with the whole store, and null is
                // returned as if nothing had been saved.
                if( result.length != length )
                {
                    RecordStore.deleteRecordStore("RockTheRim");
                    result = null;
                }
            }
        }
        catch( Exception e )
        {
            System.out.println("CPlatform: load: Record Store Exception");

        }
        try
        {
            if( store != null )
                store.closeRecordStore();
        }
        catch( Exception e )
        {
            e.printStackTrace();
        }
        return result;
    }

    public void showNotify( ) 
    {
        super.showNotify();
    }

    public void hideNotify()
    {
        super.hideNotify();
    }

    public void keyRepeated(int key)
    {
    }

    public static int keyCodeToMask(int key) {
        int ga;
        try {
            ga = ((Canvas) Display.getDisplay(cRockTheRim.app).getCurrent()).getGameAction(key);
        } catch (Exception e) {
            ga = 0;
        }
        // Keys 49, 51, 53, 55 and 57 (digits 1, 3, 5, 7, 9) always map to their digit bits, even
        // where the device gives them a game action. Other keys use their game action when one
        // exists.
        if ((ga == 0) || (key == 53) || (key == 55) || (key == 57)
                || (key == 49) || (key == 51)) {
            // Negative device key codes are negated, so -21 maps to 21 and bit 131072.
            if (key < 0) {
                ga = -key;
            } else {
                ga = key;
            }
        }
        // UP, LEFT, RIGHT and DOWN give bits 4096 to 32768. FIRE shares bit 65536 with raw code
        // 20. Digits 0 to 9 give bits 1 to 512, star gives 1024 and pound gives 2048. Anything
        // else gives 0.
        switch (ga) {
            case 1:
                return 4096;
            case 2:
                return 16384;
            case 5:
                return 32768;
            case 6:
                return 8192;
            case 48:
                return 1;
            case 49:
                return 2;
            case 50:
                return 4;
            case 51:
                return 8;
            case 52:
                return 16;
            case 53:
                return 32;
            case 54:
                return 64;
            case 55:
                return 128;
            case 56:
                return 256;
            case 57:
                return 512;
            case 35:
                return 2048;
            case 42:
                return 1024;
            case 8:
            case 20:
                return 65536;
            case 21:
                return 131072;
            case 22:
                return 262144;
            case 23:
                return 524288;
        }
        return 0;
    }

    public static int readBlockId( byte[] map) {
        // Low 9 bits of bytes 1 and 2 read big-endian, range 0 to 511; bytes 0x03 and 0xFF give
        // 511.
        return 511 & (((map[1] & 255) << 8) | (map[2] & 255));
    }

    public static String getAppProperty2(String key, boolean mustBeFound)
    {
        String value = ((MIDlet)cRockTheRim.app).getAppProperty(key);
        // An empty value counts as missing only when mustBeFound is true; otherwise it is returned
        // as is.
        if (mustBeFound && (value == null || value.length() == 0))
            return null;
        return value;
    }


    public static void storeSound( byte[] soundFile, int trackIndex )
    {
        cacheObjects[trackIndex] = soundFile;
    }

    public static void loadSound( int trackIndex ) 
    {
        if( players[trackIndex] != null ) {
            cacheObjects[trackIndex] = null;
            return;
        }
        if( cacheObjects[trackIndex] == null )
            return;
        Player player;
        try
        {
            String mime;
            if (getCategory(trackIndex) == 0)
                mime = "audio/x-wav";
            else
                mime = "audio/midi";
            player = Manager.createPlayer(new ByteArrayInputStream((byte[]) cacheObjects[trackIndex]), mime);
            configureVolume(player, trackIndex);
            players[trackIndex] = player;
            // Raw bytes are dropped only after the player is created, so a failed attempt can be
            // retried.
            cacheObjects[trackIndex] = null;
        }
        catch( IOException ioe )
        {
            ioe.printStackTrace();
        }
        catch( MediaException me )
        {
            me.printStackTrace();
        }
    }


    public static void configureVolume( Player player, int trackIndex ) {
        try
        {
            // Controls can be fetched only from a realized player, so realize comes first. Tracks
            // 2 and 3 play at volume 100, all others at 60.
            player.realize();
            boolean v1 = trackIndex == 2 || trackIndex == 3;
            if( v1 ) {
                ((VolumeControl) ((Controllable)player).getControl("VolumeControl")).setLevel( 100 );
            } else {
                ((VolumeControl) ((Controllable)player).getControl("VolumeControl")).setLevel( 60 );
            }
        }
        catch( Exception e ) {
            e.printStackTrace();
        }
    }

    public static void unloadSound( int playerIndex ) 
    {
        Player player = players[playerIndex];
        if( player == null ) {
            cacheObjects[playerIndex] = null;
            return;
        }
        try {
            // Waits for any gameThread to finish before the player is stopped.
            if( gameThread != null )
                gameThread.join();
        }
        catch( InterruptedException ie ) {
        }

        try {
            player.stop();
        }
        catch( MediaException me ) 
        {
            me.printStackTrace();
        }
        try
        {
            player.close();
            players[playerIndex] = null;
        }
        catch( Exception e ) 
        {
            System.out.println("Failed to unload sound");
            e.printStackTrace();
        }
        if( playerIndex == cacheCount )
            cacheSizeLong = currentTime;
        if( playerIndex == activeSound )
            activeSound = -1;
    }

    public static void playSound( int soundIndex )
    {
        startSound(soundIndex, false, false);
    }

    public static boolean startSound( int soundIndex, boolean loop, boolean interrupt )
    {
        // Guards against re-entry; a call made while another is in progress returns false without
        // playing.
        if( isCacheReady )
            return false;
        isCacheReady = true;
        // With flags[0] off the call reports success without playing anything.
        if( !flags[0] ) {
            isCacheReady = false;
            return true;
        }
        boolean v3 = false;
        if(players[soundIndex] == null) {
            if( cacheObjects[soundIndex] != null )
                loadSound( soundIndex );
        }
        int playing = getPlayingSound();
        // Plays only when the track is not already playing, no track is active or loading, and any
        // vibration from vibrate2 has ended.
        if( players[soundIndex] != null && playing != soundIndex && activeSound == -1 && loadingSound == -1 && startTimeNanos < currentTime )
        {
            Player player = players[soundIndex];
            try
            {
                // State 100 is Player.UNREALIZED; such a player is realized and its volume set
                // before start.
                if( player.getState() == 100 )
                    configureVolume(player, soundIndex);
                else
                {
                    try
                    {
                        player.deallocate();
                    }
                    catch (Exception e1)
                    {
                        e1.printStackTrace();
                    }
                }
                player.start();
            } catch(Exception e) {
                e.printStackTrace();
                isCacheReady = false;
                return false;
            }
            cacheCount = soundIndex;
            cacheTimeLong = System.currentTimeMillis() + SplashCanvas.timeOffset;
            // The track counts as playing until its start time plus the length from getTableValue.
            cacheSizeLong = cacheTimeLong + getTableValue(soundIndex);
            if( activeSound == -1 || activeSound == soundIndex )
            {
                activeSound = cacheCount;
                activeSoundDeadline = cacheSizeLong;
            }
            if( v3 )
                gameThread.start();
            isCacheReady = false;
            return true;
        }
        // Only one deferred request is kept; later ones are dropped until pendingPlay is cleared.
        if( interrupt && pendingPlay == -1 )
        {
            pendingPlay = soundIndex;
        }
        isCacheReady = false;
        return false;
    }

    public static void clearPendingSound( int playerIndex ) {
        if( pendingPlay == playerIndex ) {
            pendingPlay = -1;
        }
    }

    public static boolean isSoundIdle(boolean wait)
    {
        // Never idle while a vibration is running.
        if( startTimeNanos >= currentTime )
            return false;
        if( wait )
        {
            if( gameThread != null ) {
                try {
                    gameThread.join();
                } catch( Exception e ) {
                    e.printStackTrace();
                }
            }
        }
        return activeSound == -1 && loadingSound == -1;
    }

    public static int getPlayingSound() {
        if (cacheCount == -1 || players[cacheCount] == null) {
            return -1;
        }
        // Playing is judged only by the expected end time, not by the player's state.
        if (cacheSizeLong + 0L > currentTime) {
            return cacheCount;
        }
        return -1;
    }

    public static void stopSound( int playerIndex ) {
        if( playerIndex < 0 ) {
            return;
        }
        Player player = players[playerIndex];
        if( player == null ) {
            return;
        }
        try {
            player.stop();
        } catch( MediaException me ) {
            me.printStackTrace();
        }
        // Moving the end times to now makes the track count as finished at once.
        if (playerIndex == cacheCount) {
            cacheSizeLong = currentTime;
        }
        if (playerIndex == activeSound) {
            activeSoundDeadline = currentTime;
        }
    }

    public static byte[] getStringBytes( int index, int offset ) {
        return getStringSegment(index, offset, 0);
    }

    /**
     * Returns the zero-terminated segment number pos starting at offset.
     */
    public static byte[] getStringSegment( int index, int offset, int pos) {
        byte[] data;
        if (index != -1) {
            data = (byte[]) cardSlots[index];
        } else {
            data = null;
        }
        int length;
        if (data != null) {
            length = data.length;
        } else {
            length = 0;
        }
        int j = 0;
        int temp = offset;
        while (true) {
            if ((index != -1) && (temp >= length)) {
                break;
            }
            if ((index == -1) || (data[temp] == 0)) {
                if (j == pos) {
                    byte[] result = new byte[temp - offset + 1];
                    int i = offset;
                    while (i < temp) {
                        result[i - offset] = data[i];
                        i++;
                    }
                    result[i - offset] = 0;
                    return result;
                }
                offset = temp + 1;
                j++;
            }
            temp++;
        }
        return null;
    }

    public static void vibrate2( int length) {
        // A vibration is skipped while a sound plays, and sounds are held back until the vibration
        // ends.
        if( flags[4] ) {
            int playing = getPlayingSound();
            if( playing != -1 ) {
                return;
            }
            Display.getDisplay(cRockTheRim.app).vibrate( length );
            startTimeNanos = System.currentTimeMillis() + SplashCanvas.timeOffset + length;
        }
    }

    public static void sleepMillis(int millis) 
    {
        try {
            Thread.sleep(millis);
        } catch(InterruptedException ie) {
            ie.printStackTrace();
        }
    }

    public static void closeResourceStream()
    {
        try
        {
            // Any exception, including one from a null stream, is ignored.
            resourceStream.close();
            resourceStream = null;
            hudX = 0;
        } catch (Exception e) {}
    }

    public static byte[] readResource( int resourceIndex, boolean compressed, boolean sound, boolean hud ) {
        byte bank = byteTableD[resourceIndex];
        int resourceId = byteTableE[resourceIndex] & 0xFF;
        int[] bankEntries = (int[]) hudData[ bank ];
        int offset = bankEntries[resourceId<<1];
        int size = bankEntries[(resourceId<<1)+1];
        // Switching banks closes the old stream. Banks 0 to 10 open "resources0" to "resources10".
        if(currentBank != bank) {
            if(resourceStream != null)
                closeResourceStream();
            currentBank = bank;
        }
        if(resourceStream == null) {
            String name = null;
            switch(bank) {
                case 0:
                    name = "resources0";
                    break;
                case 1:
                    name = "resources1";
                    break;
                case 2:
                    name = "resources2";
                    break;
                case 3:
                    name = "resources3";
                    break;
                case 4:
                    name = "resources4";
                    break;
                case 5:
                    name = "resources5";
                    break;
                case 6:
                    name = "resources6";
                    break;
                case 7:
                    name = "resources7";
                    break;
                case 8:
                    name = "resources8";
                    break;
                case 9:
                    name = "resources9";
                    break;
                case 10:
                    name = "resources10";
                    break;
                default:
                    break;
            }
            resourceStream = cRockTheRim.app.getClass().getResourceAsStream(name);
            hudX = 0;
        }
        // Only forward seeks on the open stream are possible
        offset -= hudX;
        if(offset >= 0)
        {
            try {
                resourceStream.skip(offset);
                byte[] data = new byte[size];
                resourceStream.read(data, 0, size);


                // A compressed read closes the stream, so the next read reopens the bank from the
                // start.
                if (compressed)
                {
                    closeResourceStream();
                } else
                {
                    // At position 100, an entry at 300 of size 50 skips 200 and leaves the
                    // position at 350.
                    hudX += (offset + size);
                }
                return data;
            } catch (Exception e) {
                return null;
            }        
        } else
        {
            return null;
        }
    }
    
    /**
     * Builds the resource index once; later calls return at once. Exceptions are swallowed and can
     * leave the tables partly built.
     */
    private static void loadResourceIndex()
    {
        if(hudData != null) 
            return;
        try {
            resourceStream = cRockTheRim.app.getClass().getResourceAsStream("offsetsMappings");
            int table2Count = 0;
            hudData = new int[11][];
            for(int i=0; i<11; i++) {
                // Format: for each of 11 banks, a count byte and that many 4-byte sizes; then one
                // bank byte per resource.
                int nArray = resourceStream.read() & 0xFF;
                table2Count += nArray;
                int total = 0;
                int[] array = new int[nArray<<1];
                hudData[i] = array;

                // Pairs of (offset, size), sizes stored big-endian
                for(int j=0; j<(nArray<<1); j+=2) {
                    // Offsets are running sums of sizes. Sizes 10, 20 and 5 give pairs (0,10),
                    // (10,20) and (30,5).
                    array[j] = total;
                    array[j+1] = ((resourceStream.read() & 0xFF) << 24);
                    array[j+1] |= ((resourceStream.read() & 0xFF) << 16);
                    array[j+1] |= ((resourceStream.read() & 0xFF) << 8);
                    array[j+1] |= resourceStream.read() & 0xFF;
                    total += array[j+1];
                }
            }
            byteTableD = new byte[ table2Count];
            resourceStream.read(byteTableD, 0, table2Count);
            byteTableE = new byte[ table2Count ];
            cacheC = new short[ 11 ][];
            for( int i = 0; i < 11; i++ ) {
                cacheC[i] = new short[((int[]) hudData[i]).length];
            }
            byte[] indices = new byte[11];
            // Each resource takes the next free slot in its bank in order of appearance, stored in
            // byteTableE. cacheC maps bank and slot back to the resource index.
            for( int i = 0; i < table2Count; i++ ) {
                int index = (int) byteTableD[i];
                ((short[]) cacheC[ index ])[ byteTableE[i] = (byte) indices[ index ]++ ] = (short) i;
            }

            resourceStream.close();
            resourceStream = null;
        } catch( Exception e ) {
        }
    }
}
