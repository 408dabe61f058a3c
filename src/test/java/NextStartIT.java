/*
 * Starts the emulated game once, with a saved record put in its store before the game reads it,
 * and keeps copies of the prompt selection, vibration flag and difficulty that this start set. The
 * tests run in name order and share the running game: step1 leaves a match in play for step2,
 * which wins it and returns to the main menu, and step3 checks only the copies and the stored
 * record. Phone.start returns at once after its first call in a JVM, so the saved record is used
 * only if this class starts the game.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * A start finds what an earlier run saved: the settings that LifecycleIT's exit writes,
 * and a tournament won up to its last stage (which also unlocked court 2). The tests then
 * resume and finish that tournament, and check the settings read at the start.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NextStartIT {
    private static final byte[] SAVED = {0, 0, 2, 0, 2, 0, 2, 0, 0, -1, -1, 2, 0, 2, 1, 1, 0, 2, 2, 1, 1, 1};
    private static int preselected;
    private static boolean vibration;
    private static int difficulty;

    @BeforeClass
    public static void start() throws Exception {
        Phone.start(SAVED);
        // These are copied before any key is pressed, because step1's choosing moves the
        // selection.
        preselected = GameCanvas.selection;
        vibration = GameCanvas.optionFlags[4];
        difficulty = GameCanvas.matchSettings[0];
    }

    @Test
    public void step1SavedTournamentResumesAtItsStage() throws Exception {
        Phone.frames(8);
        Phone.toMainMenu();
        Phone.choose(2);
        // Item 2 here reaches the stage screen directly, with no menus 6 and 11 between as in a
        // new tournament.
        Phone.await("the stage screen", () -> GameCanvas.gameState == 4);
        assertEquals("the last stage", 2, GameCanvas.stageIndex);
        Phone.frames(10);
        Phone.press(Phone.FIRE);
        Phone.pickPlayers();
        Phone.await("the opponents' intro", () -> GameCanvas.gameState == 7 && GameCanvas.selection == 3);
        Phone.press(Phone.FIRE);
        Phone.awaitPlay();
        // The opponents' ids differ from the first stage's 37 and 38.
        assertEquals(41, GameCanvas.matchPlayerIds[2]);
        assertEquals(42, GameCanvas.matchPlayerIds[3]);
    }

    @Test
    public void step2WinningTheLastStageShowsTheEnding() throws Exception {
        Phone.playUntilWon(true);
        Phone.await("the ending", () -> GameCanvas.gameState == 13);
        assertEquals("the tournament starts over", 0, GameCanvas.stageIndex);
        // After the stage at index 2 is won, the expected best stage is 3.
        assertEquals(-1, GameCanvas.tournamentDifficulty);
        assertEquals("the best stage passed", 3, GameCanvas.bestStage);
        Phone.frames(10);
        Phone.press(Phone.FIRE);
        Phone.await("the statistics", () -> GameCanvas.gameState == 11);
        Phone.frames(8);
        Phone.press(Phone.FIRE);
        // The state 25 screen may not come, so the wait here is shorter and does not fail; FIRE is
        // pressed only if it shows.
        if (Phone.waitFor(() -> GameCanvas.gameState == 25, 10000)) {
            Phone.frames(8);
            Phone.press(Phone.FIRE);
        }
        Phone.awaitMenu(3, 1);
    }

    @Test
    public void step3StartReadsTheSavedSettings() throws Exception {
        assertEquals("the prompt preselects the saved 'no'", 1, preselected);
        assertFalse(vibration);
        assertEquals(2, difficulty);
        // The record still in the store after the ending must have as many bytes as the one put
        // there at start.
        assertTrue(Phone.record().length == SAVED.length);
    }
}
