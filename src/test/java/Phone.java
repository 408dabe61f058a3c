import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.jar.JarFile;

import javax.microedition.rms.RecordStore;

import org.microemu.app.Headless;

/**
 * Test harness: runs cRockTheRim in MicroEmulator's headless device inside the test JVM, with the
 * MIDlet's classes on the system class loader so that the tests read the game's own statics. The
 * application attributes come from the built jar's manifest, handed to the emulator as a JAD. Keys
 * go to the canvas as the phone sends them; waits count the game's frames.
 */
final class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -21, SOFT_RIGHT = -22;

    private static boolean started;

    private Phone() {
    }

    /** Starts the MIDlet once per JVM and passes the splash; returns at the sound prompt. */
    static void start() throws Exception {
        start(null);
    }

    /** As start(), with the record store holding the given record, as an earlier run left it. */
    static synchronized void start(byte[] saved) throws Exception {
        if (started) {
            return;
        }
        started = true;
        System.setProperty("java.awt.headless", "true");
        File jad = File.createTempFile("rocktherim", ".jad");
        jad.deleteOnExit();
        try (JarFile jar = new JarFile("target/rocktherim.jar"); FileWriter out = new FileWriter(jad)) {
            for (Map.Entry<Object, Object> e : jar.getManifest().getMainAttributes().entrySet()) {
                out.write(e.getKey() + ": " + e.getValue() + "\n");
            }
        }
        Headless.main(new String[] {"--appclassloader", "system", "--quiet", "cRockTheRim", "--propertiesjad", jad.getPath()});
        if (saved != null) {
            // The splash runs for seconds before the game reads the record.
            RecordStore store = RecordStore.openRecordStore("RockTheRim", true);
            store.addRecord(saved, 0, saved.length);
            store.closeRecordStore();
        }
        passSplash();
    }

    private static void passSplash() throws Exception {
        // Any key skips the second and third splash images; the game then boots to the prompt.
        long end = System.currentTimeMillis() + 60000;
        while (!(cRockTheRim.game != null && GameCanvas.gameState == 15) && System.currentTimeMillis() < end) {
            if (cRockTheRim.game == null && cRockTheRim.splash != null) {
                SplashCanvas.skipRequested = true;
            }
            Thread.sleep(50);
        }
        await("the sound prompt after the splash", () -> GameCanvas.gameState == 15 && GameCanvas.screenState == 4);
    }

    /** Waits until the game has drawn n more frames. */
    static void frames(int n) throws InterruptedException {
        for (int i = 0; i < n; i++) {
            long t = GameCanvas.currentTime;
            long end = System.currentTimeMillis() + 5000;
            while (GameCanvas.currentTime == t && System.currentTimeMillis() < end) {
                Thread.sleep(2);
            }
        }
    }

    /** One press and release of a key, each seen by the game's frame loop. */
    static void press(int... keys) throws Exception {
        for (int key : keys) {
            frames(1);
            cRockTheRim.game.keyPressed(key);
            frames(2);
            cRockTheRim.game.keyReleased(key);
            frames(2);
        }
    }

    /** One press and release of a key, a frame apart. */
    static void tap(int key) throws Exception {
        cRockTheRim.game.keyPressed(key);
        frames(1);
        cRockTheRim.game.keyReleased(key);
    }

    /** The arrow that moves an actor at position from toward position to, along the longer way. */
    static int towards(short[] from, short[] to) {
        int dx = to[5] - from[5], dy = to[6] - from[6];
        return Math.abs(dx) > Math.abs(dy) ? (dx > 0 ? RIGHT : LEFT) : (dy > 0 ? DOWN : UP);
    }

    static void await(String what, Callable<Boolean> condition) throws Exception {
        assertTrue("timed out waiting for " + what + " (state " + GameCanvas.gameState + ", phase " + GameCanvas.phase
                + ", menu " + GameCanvas.screenState + ", item " + GameCanvas.selection + ")", waitFor(condition, 60000));
    }

    static boolean waitFor(Callable<Boolean> condition, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            if (condition.call()) {
                frames(1);
                return true;
            }
            Thread.sleep(10);
        }
        return false;
    }

    /** Waits for a menu screen of the given state and menu, with its opening animation over. */
    static void awaitMenu(int state, int menu) throws Exception {
        await("state " + state + " menu " + menu, () -> GameCanvas.gameState == state && GameCanvas.screenState == menu);
        frames(8);
    }

    /** Moves the highlight down to the given item and confirms it. */
    static void choose(int item) throws Exception {
        for (int i = 0; i < 20 && GameCanvas.selection != item; i++) {
            press(DOWN);
        }
        press(FIRE);
    }

    /** From the sound prompt: answers yes and passes the title to the main menu. */
    static void toMainMenu() throws Exception {
        choose(0);
        await("the title", () -> GameCanvas.gameState == 2);
        frames(5);
        press(FIRE);
        awaitMenu(3, 1);
    }

    /** From the main menu: a quick match, answering "no" to the tutorial question if it is asked. */
    static void quickMatch() throws Exception {
        choose(0);
        waitFor(() -> GameCanvas.gameState != 3 || GameCanvas.screenState == 6, 5000);
        if (GameCanvas.gameState == 3) {
            awaitMenu(3, 6);
            choose(1);
        }
        awaitPlay();
    }

    /** On the player selection: picks the first two players that can be picked. */
    static void pickPlayers() throws Exception {
        await("the player selection", () -> GameCanvas.gameState == 6);
        frames(8);
        for (int i = 0; i < 16 && GameCanvas.gameState == 6; i++) {
            press(FIRE);
            frames(8);
            if (GameCanvas.gameState == 6) {
                press(RIGHT);
                frames(8);
            }
        }
    }

    /** Waits for a match to begin and skips the players' walk-in. */
    static void awaitPlay() throws Exception {
        await("the match", () -> GameCanvas.gameState == 8 && GameCanvas.phase == 1);
        frames(3);
        press(FIRE);
        await("play", () -> GameCanvas.phase == 1 && !GameCanvas.walkInActive);
    }

    /**
     * Plays the match until the given side has won. For the user's side the test plays as a user
     * would: FIRE with the ball starts a shot, and FIRE again stops the meter in its middle;
     * otherwise it leaves the controlled player alone. Once the chosen side leads (after 30 s
     * without a lead the test gives it one), the match clock is let run out, so that the game's
     * own timed result ends the match.
     */
    static void playUntilWon(boolean user) throws Exception {
        int winner = user ? GameCanvas.userSide : GameCanvas.opponentSide;
        GameCanvas.matchSettings[1] = 0;
        GameCanvas.matchSettings[2] = 99;
        long end = System.currentTimeMillis() + 30000;
        while (GameCanvas.scores[winner] <= GameCanvas.scores[1 - winner] && System.currentTimeMillis() < end) {
            boolean aiming = GameCanvas.meterType == 2 && GameCanvas.meterActor == GameCanvas.controlledActor && GameCanvas.meterDelay <= 0;
            boolean holding = GameCanvas.controlledActor != null && GameCanvas.ballOwner == GameCanvas.controlledActor
                    && GameCanvas.ballData[18] == 0 && GameCanvas.meterType == 0
                    && GameCanvas.getActorState(GameCanvas.controlledActor)[18] != 14;
            if (user && GameCanvas.phase == 1 && (holding || aiming && GameCanvas.meterValue == (GameCanvas.meterLength - 1) / 2 - 1)) {
                tap(FIRE);
            }
            Thread.sleep(2);
        }
        if (GameCanvas.scores[winner] <= GameCanvas.scores[1 - winner]) {
            GameCanvas.scores[winner] = GameCanvas.scores[1 - winner] + 1;
        }
        GameCanvas.matchSettings[1] = 1;
        GameCanvas.matchClock = 1;
        await("the end of the match", () -> GameCanvas.phase == 7);
        assertTrue("the chosen side won", GameCanvas.scores[winner] > GameCanvas.scores[1 - winner]);
    }

    /** The saved record, or null. */
    static byte[] record() throws Exception {
        RecordStore store = RecordStore.openRecordStore("RockTheRim", true);
        try {
            return store.getNumRecords() == 0 ? null : store.getRecord(1);
        } finally {
            store.closeRecordStore();
        }
    }
}
