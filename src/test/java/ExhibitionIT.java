/*
 * Drives a running game in the phone emulator as a user would, in a fixed method order where each
 * step starts on the screen the step before it left. step1 ends in a live exhibition match and
 * step2 ends at the main menu; step3 starts a quick match and resumes it, and steps 4 and 5 play
 * on in that match. The tests read and set GameCanvas's static fields instead of looking at the
 * screen. untilSteal takes a snapshot of each player's steal counter and presses keys until one
 * changes, and step5 swaps the emulator's Device for a counting proxy to observe vibrate calls.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

/**
 * In their order: an exhibition is set up, the match's pause menu and its vibration option are used,
 * then the rules of contact are checked in that match.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ExhibitionIT {
    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
        Phone.frames(8);
        Phone.toMainMenu();
    }

    @Test
    public void step1ExhibitionIsSetUpWithCourtRulesAndPlayers() throws Exception {
        Phone.choose(1);
        Phone.awaitMenu(3, 6);
        Phone.choose(1);
        Phone.await("the court page", () -> GameCanvas.gameState == 5);
        Phone.frames(8);
        // Menus wrap around, so pressing DOWN reaches row 0 from any starting row.
        while (GameCanvas.selection != 0) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
        assertEquals("the options page", 1, GameCanvas.screenState);
        // Each DOWN, RIGHT pair moves to the next row and steps its value right: the first pair
        // sets a timed game, the second a length of 5 minutes.
        Phone.press(Phone.DOWN, Phone.RIGHT);
        assertEquals("a timed game", 1, GameCanvas.matchSettings[1]);
        Phone.press(Phone.DOWN, Phone.RIGHT);
        assertEquals("of 5 minutes", 5, GameCanvas.matchSettings[2]);
        Phone.press(Phone.DOWN);
        // Only three DOWN presses were made from row 0, yet the selection is 4, because the margin
        // row is skipped while the game is timed.
        assertEquals("the margin row is hidden in timed games", 4, GameCanvas.selection);
        Phone.press(Phone.FIRE);
        Phone.pickPlayers();
        // The ids are cloned before play starts, so the comparison checks that the match keeps the
        // players that were picked.
        short[] players = GameCanvas.matchPlayerIds.clone();
        Phone.awaitPlay();
        assertEquals(0, GameCanvas.courtIndex);
        assertEquals(players[0], GameCanvas.matchPlayerIds[0]);
        assertEquals(players[1], GameCanvas.matchPlayerIds[1]);
        // Five minutes is 300000 ms, and the lower bound allows up to 10 seconds to have run
        // before this check.
        assertTrue("the clock of 5 minutes runs", GameCanvas.matchClock > 290000 && GameCanvas.matchClock <= 300000);
    }

    @Test
    public void step2PauseMenuResumesRestartsAndAbandons() throws Exception {
        Phone.press(Phone.SOFT_RIGHT);
        Phone.awaitMenu(8, 12);
        // Phase 3 holds the match while the pause menu is open, and choosing row 0 returns it to
        // phase 1.
        assertEquals(3, GameCanvas.phase);
        Phone.choose(0);
        assertEquals("resumed", 1, GameCanvas.phase);

        // In the match, the options hide the difficulty (0) and erasing progress (6).
        Phone.press(Phone.SOFT_RIGHT);
        Phone.awaitMenu(8, 12);
        Phone.choose(2);
        Phone.awaitMenu(8, 13);
        // The first shown row is 1 because row 0 is hidden; UP then wraps to 5, not 6, and DOWN
        // wraps back to 1.
        assertEquals(1, GameCanvas.selection);
        Phone.press(Phone.UP);
        assertEquals(5, GameCanvas.selection);
        Phone.press(Phone.DOWN);
        assertEquals(1, GameCanvas.selection);
        Phone.press(Phone.SOFT_LEFT);
        Phone.awaitMenu(8, 12);

        // The clock is lowered first, so a value above 290000 after the restart proves it was
        // reset and is not still running from the start.
        GameCanvas.matchClock = 100000;
        Phone.choose(1);
        // Restarting asks for confirmation before the match is set up again.
        Phone.awaitMenu(8, 9);
        Phone.choose(0);
        Phone.awaitPlay();
        assertTrue("the clock starts again", GameCanvas.matchClock > 290000);

        Phone.press(Phone.SOFT_RIGHT);
        Phone.awaitMenu(8, 12);
        Phone.choose(3);
        // Abandoning also asks for confirmation; confirming returns to the main menu, where step3
        // begins.
        Phone.awaitMenu(8, 8);
        Phone.choose(0);
        Phone.awaitMenu(3, 1);
    }

    @Test
    public void step3VibrationTogglesInTheMatchOptions() throws Exception {
        Phone.quickMatch();
        Phone.press(Phone.SOFT_RIGHT);
        Phone.awaitMenu(8, 12);
        Phone.choose(2);
        Phone.awaitMenu(8, 13);
        boolean before = GameCanvas.optionFlags[4];
        Phone.choose(2);
        assertNotEquals(before, GameCanvas.optionFlags[4]);
        Phone.press(Phone.SOFT_LEFT);
        Phone.awaitMenu(8, 12);
        // Resuming leaves the match running for steps 4 and 5.
        Phone.choose(0);
    }

    @Test
    public void step4AStealCountsRow9AndFillsTheStealersSideMeter() throws Exception {
        // Both meters start at 18, so the single steal that untilSteal waits for is enough to fill
        // the stealer's side but not the other.
        for (int side = 0; side < 2; side++) {
            ((int[]) GameCanvas.sideMeters[side])[0] = 18;
        }
        // untilSteal sees the steal by the stealer's row 9 counting it.
        Object[] stealer = untilSteal();
        // Entry 0 of getPlayerInfo is the side index passed to isMeterFull, and bit 0x400 of entry
        // 8 is checked as the boost.
        int side = GameCanvas.getPlayerInfo(stealer)[0];
        assertTrue("the side meter is full", GameCanvas.isMeterFull(side));
        assertFalse("the other side's is not", GameCanvas.isMeterFull(1 - side));
        assertTrue("its players are boosted", (GameCanvas.getPlayerInfo(stealer)[8] & 0x400) != 0);
    }

    @Test
    public void step5VibrationOnContactFollowsTheOption() throws Exception {
        // The phone is asked to vibrate only while no sound plays, so the sound is off here.
        GameCanvas.optionFlags[0] = false;
        // The real device is kept so the proxy can forward calls to it and so it can be put back
        // at the end.
        Device phone = DeviceFactory.getDevice();
        // This is a one-element array because the lambda can only capture effectively final
        // locals.
        int[] vibrations = {0};
        // Proxy only builds instances for interfaces, so Device is one; every call, vibrate
        // included, is still passed on to the real device after being counted.
        DeviceFactory.setDevice((Device) Proxy.newProxyInstance(Device.class.getClassLoader(), new Class<?>[] {Device.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("vibrate")) {
                        vibrations[0]++;
                    }
                    return method.invoke(phone, args);
                }));
        // Off is tried first, so the count of 0 is checked before any vibration could have been
        // counted.
        GameCanvas.optionFlags[4] = false;
        untilSteal();
        assertEquals("off", 0, vibrations[0]);
        GameCanvas.optionFlags[4] = true;
        untilSteal();
        assertTrue("on", vibrations[0] > 0);
        DeviceFactory.setDevice(phone);
    }

    /** Plays on as a user would, chasing the other side's ball holder with FIRE, until someone steals the ball. */
    private static Object[] untilSteal() throws Exception {
        int[] before = new int[4];
        for (int i = 0; i < 4; i++) {
            // Byte 8 of each player's stats is the steal counter, and any change from this
            // snapshot ends the wait.
            before[i] = ((byte[]) GameCanvas.playerStats[i])[8];
        }
        // The wait is limited to two minutes, after which the test fails instead of hanging.
        long end = System.currentTimeMillis() + 120000;
        while (System.currentTimeMillis() < end) {
            for (int i = 0; i < 4; i++) {
                if (((byte[]) GameCanvas.playerStats[i])[8] != before[i]) {
                    // Actor 8 + i is returned for a change in playerStats[i], so both arrays list
                    // the four players in the same order.
                    return (Object[]) GameCanvas.actors[8 + i];
                }
            }
            Object[] me = (Object[]) GameCanvas.controlledActor, holder = (Object[]) GameCanvas.ballOwner;
            // Keys are sent only in phase 1, with a player under control and the ball held (ball
            // state 0).
            if (GameCanvas.phase == 1 && me != null && holder != null && GameCanvas.ballData[18] == 0) {
                short[] s = GameCanvas.getActorState(me), o = GameCanvas.getActorState(holder);
                // Entries 5 and 6 are compared as coordinates; a summed distance under 16 counts
                // as close enough to press FIRE.
                boolean near = Math.abs(o[5] - s[5]) + Math.abs(o[6] - s[6]) < 16;
                // FIRE is pressed when holding the ball or when near the holder; otherwise the
                // player takes one step towards the holder.
                Phone.tap(holder == me || near ? Phone.FIRE : Phone.towards(s, o));
            }
            // The short sleep lets the game run between polls.
            Thread.sleep(2);
        }
        throw new AssertionError("no steal");
    }
}
