/*
 * Integration tests that run the game in the emulator, reach each screen from the main menu, and
 * check GameCanvas's static state after key presses. JUnit runs them by name, and the zero-padded
 * step numbers keep step09 before step10. @Before waits for the main menu, so every test must end
 * back on it. Later tests inherit the option and progress values that earlier ones leave behind,
 * including step03's direct writes to the save record.
 */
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
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * What the main menu leads to, in a fixed order; each test starts at the main menu, in the state that
 * the tests before it left.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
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
    public void step12TutorialLessonsFlipAndAreTriedOut() throws Exception {
        Phone.choose(3);
        Phone.await("the tutorial", () -> GameCanvas.gameState == 10);
        // Ten frames let the tutorial screen settle before keys are pressed.
        Phone.frames(10);
        int lesson = GameCanvas.currentLesson;
        Phone.press(Phone.DOWN);
        // Lessons run from 1 to 10 and DOWN wraps: from lesson 10, 10 % 10 + 1 gives 1.
        assertEquals(lesson % 10 + 1, GameCanvas.currentLesson);
        while (GameCanvas.currentLesson != 1) {
            Phone.press(Phone.DOWN);
        }
        // SOFT_RIGHT starts trying the lesson, which hands a player to the user.
        Phone.press(Phone.SOFT_RIGHT);
        assertTrue("the player is under control", GameCanvas.controlledActor != null);

        // Trying lesson 1: the arrows move the player, FIRE with the ball starts a shot, and the
        // loose ball is picked up again.
        short[] me = GameCanvas.getActorState(GameCanvas.controlledActor);
        Phone.await("the player on the ground", () -> me[7] == 0 && me[18] != 14 && me[18] != 15 && me[18] != 69
                && (GameCanvas.getPlayerInfo(GameCanvas.controlledActor)[8] & 0x40) == 0);
        // The arrow chosen points towards x = 0 from either side.
        int x = me[5], key = x > 0 ? Phone.LEFT : Phone.RIGHT;
        // keyPressed and keyReleased are called on the canvas directly, so the key stays held for
        // the 8 frames between them.
        cRockTheRim.game.keyPressed(key);
        Phone.frames(8);
        cRockTheRim.game.keyReleased(key);
        assertTrue("moved by the arrow", key == Phone.LEFT ? me[5] < x - 8 : me[5] > x + 8);
        takeTheBall();
        Phone.await("the player landed", () -> me[7] == 0 && me[18] != 15 && me[18] != 69);
        Phone.frames(2);
        int held = me[5];
        Phone.frames(20);
        // While holding the ball, the player neither moves nor starts a meter during 20 frames
        // without keys.
        assertTrue("it waits for the keys", me[5] == held && GameCanvas.meterType == 0);
        Phone.press(Phone.FIRE);
        // FIRE with the ball starts meter type 2, the shot meter.
        assertEquals("a shot with its meter", 2, GameCanvas.meterType);
        // Ball states 5 and 7 both count as loose here.
        Phone.await("the ball loose", () -> GameCanvas.ballData[18] == 5 || GameCanvas.ballData[18] == 7);
        takeTheBall();

        Phone.press(Phone.SOFT_RIGHT);
        assertEquals("the next lesson", 2, GameCanvas.currentLesson);
        // If a player is still under control, SOFT_LEFT first stops trying the lesson and frees
        // it; the next SOFT_LEFT opens a menu whose row 0 leads back to the main menu.
        if (GameCanvas.controlledActor != null) {
            Phone.press(Phone.SOFT_LEFT);
            assertNull(GameCanvas.controlledActor);
        }
        Phone.press(Phone.SOFT_LEFT);
        Phone.awaitMenu(10, 8);
        Phone.choose(0);
    }

    /** Walks the player under control to the ball until it holds it. */
    private static void takeTheBall() throws Exception {
        short[] me = GameCanvas.getActorState(GameCanvas.controlledActor), ball = GameCanvas.ballData;
        // The walk is limited to 30 seconds, and the assertion after the loop fails if the ball
        // was not taken by then.
        long end = System.currentTimeMillis() + 30000;
        // Held means owned by the controlled actor with ball state 0; ownership alone does not end
        // the loop.
        while (!(GameCanvas.ballOwner == GameCanvas.controlledActor && ball[18] == 0) && System.currentTimeMillis() < end) {
            Phone.tap(Phone.towards(me, ball));
        }
        assertTrue("the ball picked up", GameCanvas.ballOwner == GameCanvas.controlledActor && ball[18] == 0);
    }

    @Test
    public void step09SoundTogglesInTheOptions() throws Exception {
        Phone.choose(4);
        Phone.awaitMenu(3, 2);
        boolean before = GameCanvas.optionFlags[0];
        Phone.choose(1);
        // Row 1 of the options toggles the sound flag, optionFlags[0].
        assertNotEquals(before, GameCanvas.optionFlags[0]);
        Phone.press(Phone.SOFT_LEFT);
    }

    @Test
    public void step04ReplaysAndOption5AreSavedAtTheNextSceneLoad() throws Exception {
        Phone.choose(4);
        Phone.awaitMenu(3, 2);
        boolean replays = GameCanvas.optionFlags[5];
        // Row 4 toggles the replay flag, optionFlags[5].
        Phone.choose(4);
        Phone.choose(5);
        assertNotEquals(replays, GameCanvas.optionFlags[5]);
        Phone.press(Phone.SOFT_LEFT);
        Phone.awaitMenu(3, 1);
        Phone.choose(5);
        // Entering the links screen loads a scene, and that load writes the record, so the new
        // values must already be stored here.
        Phone.await("the links", () -> GameCanvas.gameState == 27);
        byte[] saved = Phone.record();
        // Byte 14 holds the replay flag and byte 19 holds optionFlags[6], each as 1 or 0.
        assertEquals(GameCanvas.optionFlags[5] ? 1 : 0, saved[14]);
        assertEquals(GameCanvas.optionFlags[6] ? 1 : 0, saved[19]);
        Phone.press(Phone.SOFT_RIGHT);
        // SOFT_RIGHT on the links screen opens a menu whose row 1 leads back to the main menu.
        Phone.awaitMenu(27, 16);
        Phone.choose(1);
    }

    @Test
    public void step01DifficultyIsChosenInTheOptions() throws Exception {
        Phone.choose(4);
        Phone.awaitMenu(3, 2);
        Phone.choose(0);
        Phone.awaitMenu(3, 14);
        // The difficulty list opens on the current difficulty, and choosing row 2 stores 2 and
        // returns to the options.
        assertEquals("the current difficulty", GameCanvas.matchSettings[0], GameCanvas.selection);
        Phone.choose(2);
        Phone.awaitMenu(3, 2);
        assertEquals(2, GameCanvas.matchSettings[0]);
        Phone.press(Phone.SOFT_LEFT);
    }

    @Test
    public void step11ErasingProgressBringsBackTheTutorialQuestion() throws Exception {
        Phone.choose(1);
        Phone.awaitMenu(3, 6);
        Phone.choose(1);
        Phone.await("the court page", () -> GameCanvas.gameState == 5);
        // The flag is set before the erase, so the change checked below comes from erasing.
        assertTrue(GameCanvas.skipTutorialQuestion);
        Phone.frames(5);
        Phone.press(Phone.SOFT_LEFT);
        Phone.awaitMenu(3, 1);
        Phone.choose(4);
        Phone.awaitMenu(3, 2);
        Phone.choose(6);
        Phone.awaitMenu(3, 5);
        // Row 6 asks for confirmation, and row 0 confirms the erase.
        Phone.choose(0);
        Phone.awaitMenu(3, 2);
        assertFalse(GameCanvas.skipTutorialQuestion);
        // The erase clears byte 15 of the record itself, unlike the option bytes of step04, which
        // wait for a scene load.
        assertEquals("saved at once", 0, Phone.record()[15]);
        Phone.press(Phone.SOFT_LEFT);
        Phone.awaitMenu(3, 1);
        Phone.choose(1);
        // The exhibition menu is opened again with the flag clear, then SOFT_LEFT backs out to the
        // main menu.
        Phone.awaitMenu(3, 6);
        Phone.press(Phone.SOFT_LEFT);
    }

    @Test
    public void step06HelpPagesCarryTheVersionAndLeaveAtEitherEnd() throws Exception {
        Phone.choose(6);
        Phone.await("help", () -> GameCanvas.gameState == 16);
        Phone.frames(3);
        // getStringBytes(3, 79) returns the help's version text, and only its first five bytes are
        // compared.
        assertEquals("1.0.0", new String(GameCanvas.getStringBytes(3, 79), 0, 5, "US-ASCII"));
        Phone.press(Phone.RIGHT);
        assertEquals(1, GameCanvas.selection);
        // From page 1, one LEFT goes back to page 0 and a second leaves help, so help can be left
        // from either end.
        Phone.press(Phone.LEFT, Phone.LEFT);
        Phone.awaitMenu(3, 1);
    }

    @Test
    public void step10OptionsTextScreenHasTwoPages() throws Exception {
        Phone.choose(4);
        Phone.awaitMenu(3, 2);
        Phone.choose(3);
        Phone.await("the text screen", () -> GameCanvas.gameState == 24);
        Phone.frames(3);
        assertEquals(0, GameCanvas.selection);
        Phone.press(Phone.RIGHT);
        assertEquals(1, GameCanvas.selection);
        // RIGHT on the second and last page leaves the screen and returns to the options.
        Phone.press(Phone.RIGHT);
        Phone.awaitMenu(3, 2);
        Phone.press(Phone.SOFT_LEFT);
    }

    @Test
    public void step08LinksPagesCarryTheirApplicationPropertyUrl() throws Exception {
        Phone.choose(5);
        Phone.await("the links", () -> GameCanvas.gameState == 27);
        // Opening the links clears the mark at once, before any frames are waited for.
        assertFalse("the new mark is cleared", GameCanvas.linksMarkedNew);
        Phone.frames(3);
        Phone.press(Phone.RIGHT);
        assertEquals(1, GameCanvas.screenPage);
        // The second page's URL must equal the value the test expects from the application
        // properties.
        assertEquals("http://localhost/asp2", GameCanvas.linkUrl);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.awaitMenu(27, 16);
        Phone.choose(1);
    }

    @Test
    public void step02MenuMovesWrapAround() throws Exception {
        while (GameCanvas.selection != 0) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.UP);
        // The menu has eight rows, 0 to 7: UP from 0 wraps to the last row and DOWN from 7 wraps
        // back to 0.
        assertEquals(7, GameCanvas.selection);
        Phone.press(Phone.DOWN);
        assertEquals(0, GameCanvas.selection);
    }

    @Test
    public void step07KeyCodesMapToTheGameMasks() {
        // Digit keys '0' to '9' map to bits 0 to 9, '*' and '#' to bits 10 and 11, and the arrows,
        // FIRE and the soft keys to bits 12 to 18; any other code, such as 99, gives 0.
        int[][] cases = {{Phone.UP, 4096}, {Phone.DOWN, 8192}, {Phone.LEFT, 16384}, {Phone.RIGHT, 32768}, {Phone.FIRE, 65536},
            {Phone.SOFT_LEFT, 131072}, {Phone.SOFT_RIGHT, 262144}, {'0', 1}, {'1', 2}, {'9', 512}, {'*', 1024}, {'#', 2048}, {99, 0}};
        for (int[] c : cases) {
            assertEquals("key " + c[0], c[1], GameCanvas.keyCodeToMask(c[0]));
        }
    }

    @Test
    public void step05ResourceIndexSizesTheBanksAndManifestsListReadableResources() throws Exception {
        // Banks 0 to 10 are read from the files resources0 to resources10.
        for (int bank = 0; bank < 11; bank++) {
            if (bank == 9) {
                continue; // read by fixed ranges (the win and loss clips), not through the index
            }
            int[] entries = (int[]) GameCanvas.resourceOffsets[bank];
            int total = 0;
            // Odd entries are the lengths, and their sum must equal the file's byte count.
            for (int j = 1; j < entries.length; j += 2) {
                total += entries[j];
            }
            int length = 0;
            try (InputStream in = cRockTheRim.class.getResourceAsStream("/resources" + bank)) {
                // Counting byte by byte avoids relying on available() or on the size of a single
                // read.
                while (in.read() != -1) {
                    length++;
                }
            }
            assertEquals("size of resources" + bank, length, total);
        }
        // Each manifest from 13 to 22 gives 13 resource lists at tables[1] to tables[13], and -1
        // entries are skipped.
        for (int id = 13; id <= 22; id++) {
            Object[] tables = GameCanvas.loadTables(id);
            Set<Short> listed = new HashSet<>();
            int[] reached = new int[11];
            for (int k = 0; k < 13; k++) {
                short[] list = (short[]) tables[1 + k];
                // end collects the furthest byte reached in each bank during this list but only
                // replaces reached once the list is done, so order within one list is not checked,
                // only that each list starts after the lists before it.
                int[] end = reached.clone();
                for (int j = 0; list != null && j < list.length; j++) {
                    short resource = list[j];
                    if (resource == -1) {
                        continue;
                    }
                    String where = "manifest " + id + " list " + k + " resource " + resource;
                    // A resource that appears in two lists of the same manifest fails here.
                    assertTrue(where + " listed once", listed.add(resource));
                    int bank = GameCanvas.resourceBanks[resource];
                    assertTrue(where + " in banks 0..8", bank <= 8);
                    int[] entries = (int[]) GameCanvas.resourceOffsets[bank];
                    // Slots above 127 are negative as bytes, hence the mask before doubling into
                    // the entries index: slot (byte) 200 gives index 400.
                    int offset = entries[(GameCanvas.resourceSlots[resource] & 0xFF) << 1];
                    // The loader reads each bank forward, list by list: what lies behind is never read.
                    assertTrue(where + " lies after the earlier lists", offset >= reached[bank]);
                    // For example, if list 0 reads bank 2 up to byte 500, every bank 2 resource in
                    // a later list must start at byte 500 or beyond.
                    end[bank] = Math.max(end[bank], offset + entries[((GameCanvas.resourceSlots[resource] & 0xFF) << 1) + 1]);
                }
                reached = end;
            }
        }
    }

    @Test
    public void step03SaveRecordRoundTripsAndAWrongLengthOneIsDropped() throws Exception {
        // These values differ from the defaults checked at the end, so a field missed by either
        // the save or the load shows up.
        GameCanvas.optionFlags[0] = false;
        GameCanvas.optionFlags[4] = true;
        GameCanvas.optionFlags[5] = false;
        GameCanvas.optionFlags[6] = true;
        // 0x1234 and 300 do not fit in one byte, so their round trip needs more than one byte of
        // the record each.
        GameCanvas.totalWins = 0x1234;
        GameCanvas.matchesStarted = 300;
        GameCanvas.stageIndex = 2;
        GameCanvas.stageWins = 1;
        GameCanvas.stageLosses = 1;
        GameCanvas.tournamentTeam = new short[] {30, 41};
        GameCanvas.bestStage = 2;
        GameCanvas.tournamentDifficulty = 1;
        GameCanvas.matchSettings[0] = 2;
        GameCanvas.skipTutorialQuestion = true;
        GameCanvas.exhibitionWins = 3;
        GameCanvas.unlockedPlayerCount = 2;
        GameCanvas.unlockedCourtCount = 1;
        GameCanvas.linksMarkedNew = false;
        // The record is taken right after the save and written back after the erase, so
        // loadProgress reads exactly what saveProgress wrote.
        GameCanvas.saveProgress(true);
        byte[] saved = Phone.record();
        GameCanvas.eraseProgress();
        // Two values are changed after the erase, so the load has something to overwrite.
        GameCanvas.optionFlags[0] = true;
        GameCanvas.matchSettings[0] = 0;
        RecordStore store = RecordStore.openRecordStore("RockTheRim", true);
        // Record 1 is the one loadProgress is expected to read.
        store.setRecord(1, saved, 0, saved.length);
        store.closeRecordStore();
        GameCanvas.loadProgress();
        assertFalse(GameCanvas.optionFlags[0]);
        assertTrue(GameCanvas.optionFlags[4]);
        assertFalse(GameCanvas.optionFlags[5]);
        assertTrue(GameCanvas.optionFlags[6]);
        assertEquals(0x1234, GameCanvas.totalWins);
        assertEquals(300, GameCanvas.matchesStarted);
        assertEquals(2, GameCanvas.stageIndex);
        assertEquals(1, GameCanvas.stageWins);
        assertEquals(1, GameCanvas.stageLosses);
        assertArrayEquals(new short[] {30, 41}, GameCanvas.tournamentTeam);
        assertEquals(2, GameCanvas.bestStage);
        assertEquals(1, GameCanvas.tournamentDifficulty);
        assertEquals(2, GameCanvas.matchSettings[0]);
        assertTrue(GameCanvas.skipTutorialQuestion);
        assertEquals(3, GameCanvas.exhibitionWins);
        assertEquals(2, GameCanvas.unlockedPlayerCount);
        assertEquals(1, GameCanvas.unlockedCourtCount);
        assertFalse(GameCanvas.linksMarkedNew);

        // A record of another length (an older version's) is dropped, and the defaults are used.
        store = RecordStore.openRecordStore("RockTheRim", true);
        store.setRecord(1, saved, 0, saved.length - 1);
        store.closeRecordStore();
        GameCanvas.loadProgress();
        // The wrong-length record is deleted, not just ignored, so Phone.record() finds no record.
        assertNull(Phone.record());
        // The defaults are sound on, no wins, tournament difficulty -1 and the tutorial question
        // shown again, and this state carries into the later steps.
        assertTrue(GameCanvas.optionFlags[0]);
        assertEquals(0, GameCanvas.totalWins);
        assertEquals(-1, GameCanvas.tournamentDifficulty);
        assertFalse(GameCanvas.skipTutorialQuestion);
    }
}
