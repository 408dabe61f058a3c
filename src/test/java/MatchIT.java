import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** In their order: a quick match, its statistics and unlocks, a rematch, then the match rules in the rematch. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MatchIT {
    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
        Phone.frames(8);
        Phone.toMainMenu();
    }

    @Test
    public void step1QuickMatchIsPlayedToTheStatistics() throws Exception {
        Phone.quickMatch();
        Phone.playUntilWon(true);
        Phone.await("the statistics", () -> GameCanvas.gameState == 11);
    }

    @Test
    public void step2StatisticsShowBothTeamsThenTheFirstWinsUnlock() throws Exception {
        Phone.frames(8);
        assertEquals(0, GameCanvas.selection);
        Phone.press(Phone.RIGHT);
        assertEquals("the other team", 1, GameCanvas.selection);
        Phone.press(Phone.LEFT);
        assertEquals(0, GameCanvas.selection);
        // The first win outside the tournament unlocks court 1.
        assertTrue(GameCanvas.hasNewUnlocks);
        Phone.press(Phone.FIRE);
        Phone.await("the unlocks", () -> GameCanvas.gameState == 25);
        assertTrue(GameCanvas.newlyUnlockedCourts[1]);
        Phone.frames(5);
        Phone.press(Phone.FIRE);
        Phone.awaitMenu(3, 1);
    }

    @Test
    public void step3RematchAfterALossKeepsThePlayers() throws Exception {
        Phone.quickMatch();
        short[] players = GameCanvas.matchPlayerIds.clone();
        Phone.playUntilWon(false);
        Phone.await("the statistics", () -> GameCanvas.gameState == 11);
        assertFalse(GameCanvas.hasNewUnlocks);
        Phone.frames(5);
        Phone.press(Phone.SOFT_LEFT);
        Phone.awaitPlay();
        assertEquals(0, GameCanvas.scores[0] + GameCanvas.scores[1]);
        for (int i = 0; i < 4; i++) {
            assertEquals(players[i], GameCanvas.matchPlayerIds[i]);
        }
    }

    @Test
    public void step4MatchRulesOvertimeShotClockAndPointsMargin() throws Exception {
        // Timed game: the clock runs out on a tie (the rematch has just begun), so 60 s of overtime follow a tip-off.
        assertEquals(GameCanvas.scores[0], GameCanvas.scores[1]);
        GameCanvas.matchSettings[1] = 1;
        GameCanvas.matchClock = 300;
        Phone.await("overtime", () -> GameCanvas.phase == 9);
        assertTrue(GameCanvas.matchClock > 55000);
        Phone.await("play after the tip-off", () -> GameCanvas.phase == 1);

        // The shot clock: when it runs out, the ball goes to the other side.
        GameCanvas.matchSettings[1] = 0;
        GameCanvas.matchSettings[2] = 99;
        Phone.await("a side with the ball", () -> GameCanvas.ballOwnerSide != -1 && GameCanvas.possessionSide == GameCanvas.ballOwnerSide);
        byte holder = GameCanvas.possessionSide;
        GameCanvas.shotClock = 400;
        Phone.await("the shot clock violation", () -> GameCanvas.phase == 8);
        Phone.await("the other side's ball", () -> GameCanvas.possessionSide != holder);

        // Points game: one basket passes the target 1 but not a margin of 4 over the gap, so play goes on;
        // with the margin back at 1, the next basket ends the match.
        GameCanvas.matchSettings[2] = 1;
        GameCanvas.matchSettings[3] = (short) (Math.abs(GameCanvas.scores[0] - GameCanvas.scores[1]) + 4);
        int baskets = GameCanvas.scores[0] + GameCanvas.scores[1];
        // The user's player stands idle here, so baskets can be a minute apart.
        assertTrue("a basket", Phone.waitFor(() -> GameCanvas.scores[0] + GameCanvas.scores[1] != baskets, 120000));
        Phone.await("play on after the basket", () -> GameCanvas.phase == 2);
        assertTrue("with a replay", GameCanvas.optionFlags[5]);
        Phone.await("the inbound after the replay", () -> GameCanvas.phase == 1);
        Phone.frames(3);
        assertEquals("the ball is shown again", 0, GameCanvas.ballData[21] & 0x10);
        GameCanvas.matchSettings[3] = 1;
        assertTrue("the end", Phone.waitFor(() -> GameCanvas.phase == 7, 120000));
        assertNotEquals("a leading side wins", GameCanvas.scores[0], GameCanvas.scores[1]);
    }
}
