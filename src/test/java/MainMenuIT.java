import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** What the main menu leads to; each test starts and ends there. */
public class MainMenuIT {
    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
        Phone.frames(8);
        Phone.toMainMenu();
    }

    @Before
    public void atMainMenu() throws Exception {
        Phone.awaitMenu(3, 1);
    }

    @Test
    public void tutorialLessonsFlipAndAreTriedOut() throws Exception {
        Phone.choose(3);
        Phone.await("the tutorial", () -> GameCanvas.gameState == 10);
        Phone.frames(10);
        int lesson = GameCanvas.flagAb;
        Phone.press(Phone.DOWN);
        assertEquals(lesson % 10 + 1, GameCanvas.flagAb);
        while (GameCanvas.flagAb != 1) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.SOFT_RIGHT);
        assertTrue("the player is under control", GameCanvas.activeMenu != null);

        // Trying lesson 1: the arrows move the player, FIRE with the ball starts a shot, and the
        // loose ball is picked up again.
        short[] me = GameCanvas.st(GameCanvas.activeMenu);
        Phone.await("the player on the ground", () -> me[7] == 0 && me[18] != 14 && me[18] != 15 && me[18] != 69
                && (GameCanvas.info(GameCanvas.activeMenu)[8] & 0x40) == 0);
        int x = me[5], key = x > 0 ? Phone.LEFT : Phone.RIGHT;
        cRockTheRim.game.keyPressed(key);
        Phone.frames(8);
        cRockTheRim.game.keyReleased(key);
        assertTrue("moved by the arrow", key == Phone.LEFT ? me[5] < x - 8 : me[5] > x + 8);
        takeTheBall();
        Phone.await("the player landed", () -> me[7] == 0 && me[18] != 15 && me[18] != 69);
        Phone.frames(2);
        int held = me[5];
        Phone.frames(20);
        assertTrue("it waits for the keys", me[5] == held && GameCanvas.cameraY == 0);
        Phone.press(Phone.FIRE);
        assertEquals("a shot with its meter", 2, GameCanvas.cameraY);
        Phone.await("the ball loose", () -> GameCanvas.actorStats[18] == 5 || GameCanvas.actorStats[18] == 7);
        takeTheBall();

        Phone.press(Phone.SOFT_RIGHT);
        assertEquals("the next lesson", 2, GameCanvas.flagAb);
        if (GameCanvas.activeMenu != null) {
            Phone.press(Phone.SOFT_LEFT);
            assertNull(GameCanvas.activeMenu);
        }
        Phone.press(Phone.SOFT_LEFT);
        Phone.awaitMenu(10, 8);
        Phone.choose(0);
    }

    /** Walks the player under control to the ball until it holds it. */
    private static void takeTheBall() throws Exception {
        short[] me = GameCanvas.st(GameCanvas.activeMenu), ball = GameCanvas.actorStats;
        long end = System.currentTimeMillis() + 30000;
        while (!(GameCanvas.currentDialog == GameCanvas.activeMenu && ball[18] == 0) && System.currentTimeMillis() < end) {
            Phone.tap(Phone.towards(me, ball));
        }
        assertTrue("the ball picked up", GameCanvas.currentDialog == GameCanvas.activeMenu && ball[18] == 0);
    }

    @Test
    public void soundTogglesInTheOptions() throws Exception {
        Phone.choose(4);
        Phone.awaitMenu(3, 2);
        boolean before = GameCanvas.flags[0];
        Phone.choose(1);
        assertNotEquals(before, GameCanvas.flags[0]);
        Phone.press(Phone.SOFT_LEFT);
    }

    @Test
    public void replaysAndOption5AreSavedAtTheNextSceneLoad() throws Exception {
        Phone.choose(4);
        Phone.awaitMenu(3, 2);
        boolean replays = GameCanvas.flags[5];
        Phone.choose(4);
        Phone.choose(5);
        assertNotEquals(replays, GameCanvas.flags[5]);
        Phone.press(Phone.SOFT_LEFT);
        Phone.awaitMenu(3, 1);
        Phone.choose(5);
        Phone.await("the links", () -> GameCanvas.gameState == 27);
        byte[] saved = Phone.record();
        assertEquals(GameCanvas.flags[5] ? 1 : 0, saved[14]);
        assertEquals(GameCanvas.flags[6] ? 1 : 0, saved[19]);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.awaitMenu(27, 16);
        Phone.choose(1);
    }

    @Test
    public void difficultyIsChosenInTheOptions() throws Exception {
        Phone.choose(4);
        Phone.awaitMenu(3, 2);
        Phone.choose(0);
        Phone.awaitMenu(3, 14);
        assertEquals("the current difficulty", GameCanvas.bonusPos[0], GameCanvas.animFrame4);
        Phone.choose(2);
        Phone.awaitMenu(3, 2);
        assertEquals(2, GameCanvas.bonusPos[0]);
        Phone.press(Phone.SOFT_LEFT);
    }

    @Test
    public void erasingProgressBringsBackTheTutorialQuestion() throws Exception {
        Phone.choose(1);
        Phone.awaitMenu(3, 6);
        Phone.choose(1);
        Phone.await("the court page", () -> GameCanvas.gameState == 5);
        assertTrue(GameCanvas.controlsInverted);
        Phone.frames(5);
        Phone.press(Phone.SOFT_LEFT);
        Phone.awaitMenu(3, 1);
        Phone.choose(4);
        Phone.awaitMenu(3, 2);
        Phone.choose(6);
        Phone.awaitMenu(3, 5);
        Phone.choose(0);
        Phone.awaitMenu(3, 2);
        assertFalse(GameCanvas.controlsInverted);
        assertEquals("saved at once", 0, Phone.record()[15]);
        Phone.press(Phone.SOFT_LEFT);
        Phone.awaitMenu(3, 1);
        Phone.choose(1);
        Phone.awaitMenu(3, 6);
        Phone.press(Phone.SOFT_LEFT);
    }

    @Test
    public void helpPagesCarryTheVersionAndLeaveAtEitherEnd() throws Exception {
        Phone.choose(6);
        Phone.await("help", () -> GameCanvas.gameState == 16);
        Phone.frames(3);
        assertEquals("1.0.0", new String(GameCanvas.getStringBytes(3, 79), 0, 5, "US-ASCII"));
        Phone.press(Phone.RIGHT);
        assertEquals(1, GameCanvas.animFrame4);
        Phone.press(Phone.LEFT, Phone.LEFT);
        Phone.awaitMenu(3, 1);
    }

    @Test
    public void optionsTextScreenHasTwoPages() throws Exception {
        Phone.choose(4);
        Phone.awaitMenu(3, 2);
        Phone.choose(3);
        Phone.await("the text screen", () -> GameCanvas.gameState == 24);
        Phone.frames(3);
        assertEquals(0, GameCanvas.animFrame4);
        Phone.press(Phone.RIGHT);
        assertEquals(1, GameCanvas.animFrame4);
        Phone.press(Phone.RIGHT);
        Phone.awaitMenu(3, 2);
        Phone.press(Phone.SOFT_LEFT);
    }

    @Test
    public void linksPagesCarryTheirApplicationPropertyUrl() throws Exception {
        Phone.choose(5);
        Phone.await("the links", () -> GameCanvas.gameState == 27);
        assertFalse("the new mark is cleared", GameCanvas.flagZ);
        Phone.frames(3);
        Phone.press(Phone.RIGHT);
        assertEquals(1, GameCanvas.nameScrollX);
        assertEquals("http://localhost/asp2", GameCanvas.linkUrl);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.awaitMenu(27, 16);
        Phone.choose(1);
    }

    @Test
    public void menuMovesWrapAround() throws Exception {
        while (GameCanvas.animFrame4 != 0) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.UP);
        assertEquals(7, GameCanvas.animFrame4);
        Phone.press(Phone.DOWN);
        assertEquals(0, GameCanvas.animFrame4);
    }

    @Test
    public void keyCodesMapToTheGameMasks() {
        int[][] cases = {{Phone.UP, 4096}, {Phone.DOWN, 8192}, {Phone.LEFT, 16384}, {Phone.RIGHT, 32768}, {Phone.FIRE, 65536},
            {Phone.SOFT_LEFT, 131072}, {Phone.SOFT_RIGHT, 262144}, {'0', 1}, {'1', 2}, {'9', 512}, {'*', 1024}, {'#', 2048}, {99, 0}};
        for (int[] c : cases) {
            assertEquals("key " + c[0], c[1], GameCanvas.keyCodeToMask(c[0]));
        }
    }

    @Test
    public void resourceIndexSizesTheBanksAndManifestsListReadableResources() throws Exception {
        for (int bank = 0; bank < 11; bank++) {
            if (bank == 9) {
                continue; // read by fixed ranges (the win and loss clips), not through the index
            }
            int[] entries = (int[]) GameCanvas.hudData[bank];
            int total = 0;
            for (int j = 1; j < entries.length; j += 2) {
                total += entries[j];
            }
            int length = 0;
            try (InputStream in = cRockTheRim.class.getResourceAsStream("/resources" + bank)) {
                while (in.read() != -1) {
                    length++;
                }
            }
            assertEquals("size of resources" + bank, length, total);
        }
        for (int id = 13; id <= 22; id++) {
            Object[] tables = GameCanvas.loadTables(id);
            Set<Short> listed = new HashSet<>();
            int[] reached = new int[11];
            for (int k = 0; k < 13; k++) {
                short[] list = (short[]) tables[1 + k];
                int[] end = reached.clone();
                for (int j = 0; list != null && j < list.length; j++) {
                    short resource = list[j];
                    if (resource == -1) {
                        continue;
                    }
                    String where = "manifest " + id + " list " + k + " resource " + resource;
                    assertTrue(where + " listed once", listed.add(resource));
                    int bank = GameCanvas.byteTableD[resource];
                    assertTrue(where + " in banks 0..8", bank <= 8);
                    int[] entries = (int[]) GameCanvas.hudData[bank];
                    int offset = entries[(GameCanvas.byteTableE[resource] & 0xFF) << 1];
                    // The loader reads each bank forward, list by list: what lies behind is never read.
                    assertTrue(where + " lies after the earlier lists", offset >= reached[bank]);
                    end[bank] = Math.max(end[bank], offset + entries[((GameCanvas.byteTableE[resource] & 0xFF) << 1) + 1]);
                }
                reached = end;
            }
        }
    }

    @Test
    public void saveRecordRoundTripsAndAWrongLengthOneIsDropped() throws Exception {
        GameCanvas.flags[0] = false;
        GameCanvas.flags[4] = true;
        GameCanvas.flags[5] = false;
        GameCanvas.flags[6] = true;
        GameCanvas.checkpointX = 0x1234;
        GameCanvas.checkpointY = 300;
        GameCanvas.bankIndex = 2;
        GameCanvas.matchCount = 1;
        GameCanvas.bonusCount2 = 1;
        GameCanvas.baseSpeeds = new short[] {30, 41};
        GameCanvas.difficulty = 2;
        GameCanvas.currentPageId = 1;
        GameCanvas.bonusPos[0] = 2;
        GameCanvas.controlsInverted = true;
        GameCanvas.colorR = 3;
        GameCanvas.colorG = 2;
        GameCanvas.ambientCodeByte = 1;
        GameCanvas.flagZ = false;
        GameCanvas.saveProgress(true);
        byte[] saved = Phone.record();
        GameCanvas.resetState2();
        GameCanvas.flags[0] = true;
        GameCanvas.bonusPos[0] = 0;
        RecordStore store = RecordStore.openRecordStore("RockTheRim", true);
        store.setRecord(1, saved, 0, saved.length);
        store.closeRecordStore();
        GameCanvas.loadProgress();
        assertFalse(GameCanvas.flags[0]);
        assertTrue(GameCanvas.flags[4]);
        assertFalse(GameCanvas.flags[5]);
        assertTrue(GameCanvas.flags[6]);
        assertEquals(0x1234, GameCanvas.checkpointX);
        assertEquals(300, GameCanvas.checkpointY);
        assertEquals(2, GameCanvas.bankIndex);
        assertEquals(1, GameCanvas.matchCount);
        assertEquals(1, GameCanvas.bonusCount2);
        assertArrayEquals(new short[] {30, 41}, GameCanvas.baseSpeeds);
        assertEquals(2, GameCanvas.difficulty);
        assertEquals(1, GameCanvas.currentPageId);
        assertEquals(2, GameCanvas.bonusPos[0]);
        assertTrue(GameCanvas.controlsInverted);
        assertEquals(3, GameCanvas.colorR);
        assertEquals(2, GameCanvas.colorG);
        assertEquals(1, GameCanvas.ambientCodeByte);
        assertFalse(GameCanvas.flagZ);

        // A record of another length (an older version's) is dropped, and the defaults are used.
        store = RecordStore.openRecordStore("RockTheRim", true);
        store.setRecord(1, saved, 0, saved.length - 1);
        store.closeRecordStore();
        GameCanvas.loadProgress();
        assertNull(Phone.record());
        assertTrue(GameCanvas.flags[0]);
        assertEquals(0, GameCanvas.checkpointX);
        assertEquals(-1, GameCanvas.currentPageId);
        assertFalse(GameCanvas.controlsInverted);
    }
}
