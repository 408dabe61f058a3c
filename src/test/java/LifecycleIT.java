/*
 * Starts the game fresh in the emulator and walks it from the sound prompt to the title and the
 * main menu. It then turns vibration off in the options, exits, and reads the saved record. step2
 * relies on step1 having left the main menu open.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** In their order: start, then exit with the progress saved. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LifecycleIT {
    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
    }

    @Test
    public void step1StartAsksForSoundThenShowsTitleAndMainMenu() throws Exception {
        // No record yet: the prompt preselects "yes".
        assertEquals(0, GameCanvas.selection);
        Phone.frames(8);
        // Row 1 is the answer that turns sound off.
        Phone.choose(1);
        assertFalse(GameCanvas.optionFlags[0]);
        Phone.await("the title", () -> GameCanvas.gameState == 2);
        Phone.frames(5);
        Phone.press(Phone.FIRE);
        Phone.awaitMenu(3, 1);
        assertEquals(0, GameCanvas.selection);
    }

    @Test
    public void step2ExitFromTheMainMenuSavesTheChangedSettings() throws Exception {
        Phone.choose(4);
        Phone.awaitMenu(3, 2);
        Phone.choose(2);
        // One toggle leaves vibration off, the value then checked in byte 5 of the record.
        assertFalse(GameCanvas.optionFlags[4]);
        Phone.press(Phone.SOFT_LEFT);
        Phone.awaitMenu(3, 1);
        Phone.choose(7);
        Phone.awaitMenu(3, 10);
        Phone.choose(0);
        // The record is read only after the MIDlet has ended, so the save made on exit is already
        // stored.
        Phone.await("the MIDlet to end", () -> cRockTheRim.game == null);
        byte[] saved = Phone.record();
        assertEquals(22, saved.length);
        assertEquals("sound off", 0, saved[0]);
        assertEquals("vibration off", 0, saved[5]);
    }
}
