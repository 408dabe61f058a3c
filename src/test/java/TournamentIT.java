/*
 * Drives a new tournament from the sound prompt through the menus: item 1 on menu 6 and item 0 on
 * menu 11. It then goes on through the story (state 12), the stage screen at stage 0, the player
 * pick and the opponents' intro, into the first match with opponents 37 and 38. It ends by
 * checking the pause menu and that leaving it returns to play.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** A new tournament, from its difficulty to its first match. */
public class TournamentIT {
    @Test
    public void tournamentStartsWithStoryStagePlayersAndOpponents() throws Exception {
        Phone.start();
        Phone.frames(8);
        Phone.toMainMenu();
        Phone.choose(2);
        Phone.awaitMenu(3, 6);
        Phone.choose(1);
        Phone.awaitMenu(3, 11);
        Phone.choose(0);
        Phone.await("the story", () -> GameCanvas.gameState == 12);
        Phone.frames(10);
        Phone.press(Phone.FIRE);
        Phone.await("the stage screen", () -> GameCanvas.gameState == 4);
        assertEquals(0, GameCanvas.stageIndex);
        Phone.frames(10);
        Phone.press(Phone.FIRE);
        Phone.pickPlayers();
        Phone.await("the opponents' intro", () -> GameCanvas.gameState == 7 && GameCanvas.selection == 3);
        Phone.press(Phone.FIRE);
        Phone.awaitPlay();
        assertEquals("the first stage's opponents", 37, GameCanvas.matchPlayerIds[2]);
        assertEquals(38, GameCanvas.matchPlayerIds[3]);

        // The pause menu hides "restart" in the tournament.
        Phone.press(Phone.SOFT_RIGHT);
        // SOFT_RIGHT during play opens menu 12 in state 8.
        Phone.awaitMenu(8, 12);
        Phone.press(Phone.DOWN);
        assertEquals(2, GameCanvas.selection);
        // SOFT_LEFT closes the pause menu, and phase 1 shows that play goes on.
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(1, GameCanvas.phase);
    }
}
