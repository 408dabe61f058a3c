import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs reached from the main menu; each test starts and ends there. */
public class MenuJobsIT {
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
    public void job09SoundTogglesInTheOptions() throws Exception {
        Phone.choose(4);
        Phone.awaitMenu(3, 2);
        boolean before = GameCanvas.flags[0];
        Phone.choose(1);
        assertNotEquals(before, GameCanvas.flags[0]);
        Phone.press(Phone.SOFT_LEFT);
    }

    @Test
    public void job14HelpPagesCarryTheVersionAndLeaveAtEitherEnd() throws Exception {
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
    public void menuMovesWrapAround() throws Exception {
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
}
