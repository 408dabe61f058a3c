import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Job 3, then jobs 8 and 10 in the match's pause menu. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ExhibitionIT {
    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
        Phone.frames(8);
        Phone.toMainMenu();
    }

    @Test
    public void job03ExhibitionIsSetUpWithCourtRulesAndPlayers() throws Exception {
        Phone.choose(1);
        Phone.awaitMenu(3, 6);
        Phone.choose(1);
        Phone.await("the court page", () -> GameCanvas.gameState == 5);
        Phone.frames(8);
        while (GameCanvas.animFrame4 != 0) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
        assertEquals("the options page", 1, GameCanvas.subState2);
        Phone.press(Phone.DOWN, Phone.RIGHT);
        assertEquals("a timed game", 1, GameCanvas.bonusPos[1]);
        Phone.press(Phone.DOWN, Phone.RIGHT);
        assertEquals("of 5 minutes", 5, GameCanvas.bonusPos[2]);
        Phone.press(Phone.DOWN);
        assertEquals("the margin row is hidden in timed games", 4, GameCanvas.animFrame4);
        Phone.press(Phone.FIRE);
        Phone.pickPlayers();
        short[] players = GameCanvas.effectData.clone();
        Phone.awaitPlay();
        assertEquals(0, GameCanvas.bodyIndex);
        assertEquals(players[0], GameCanvas.effectData[0]);
        assertEquals(players[1], GameCanvas.effectData[1]);
        assertTrue("the clock of 5 minutes runs", GameCanvas.timeLimit > 290000 && GameCanvas.timeLimit <= 300000);
    }

    @Test
    public void job08PauseMenuResumesRestartsAndAbandons() throws Exception {
        Phone.press(Phone.SOFT_RIGHT);
        Phone.awaitMenu(8, 12);
        assertEquals(3, GameCanvas.phase);
        Phone.choose(0);
        assertEquals("resumed", 1, GameCanvas.phase);

        // In the match, the options hide the difficulty (0) and erasing progress (6).
        Phone.press(Phone.SOFT_RIGHT);
        Phone.awaitMenu(8, 12);
        Phone.choose(2);
        Phone.awaitMenu(8, 13);
        assertEquals(1, GameCanvas.animFrame4);
        Phone.press(Phone.UP);
        assertEquals(5, GameCanvas.animFrame4);
        Phone.press(Phone.DOWN);
        assertEquals(1, GameCanvas.animFrame4);
        Phone.press(Phone.SOFT_LEFT);
        Phone.awaitMenu(8, 12);

        GameCanvas.timeLimit = 100000;
        Phone.choose(1);
        Phone.awaitMenu(8, 9);
        Phone.choose(0);
        Phone.awaitPlay();
        assertTrue("the clock starts again", GameCanvas.timeLimit > 290000);

        Phone.press(Phone.SOFT_RIGHT);
        Phone.awaitMenu(8, 12);
        Phone.choose(3);
        Phone.awaitMenu(8, 8);
        Phone.choose(0);
        Phone.awaitMenu(3, 1);
    }

    @Test
    public void job10VibrationTogglesInTheMatchOptions() throws Exception {
        Phone.quickMatch();
        Phone.press(Phone.SOFT_RIGHT);
        Phone.awaitMenu(8, 12);
        Phone.choose(2);
        Phone.awaitMenu(8, 13);
        boolean before = GameCanvas.flags[4];
        Phone.choose(2);
        assertNotEquals(before, GameCanvas.flags[4]);
        Phone.press(Phone.SOFT_LEFT);
        Phone.awaitMenu(8, 12);
        Phone.choose(3);
        Phone.awaitMenu(8, 8);
        Phone.choose(0);
        Phone.awaitMenu(3, 1);
    }
}
