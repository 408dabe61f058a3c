import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** Job 20: a start finds what an earlier run saved (here, the record that LifecycleIT's exit writes). */
public class NextStartIT {
    @Test
    public void job20StartReadsTheSavedSettings() throws Exception {
        byte[] saved = {0, 0, 0, 0, 0, 0, 0, 0, 0, -1, -1, 0, -1, 2, 1, 1, 0, 0, 0, 1, 1, 1};
        Phone.start(saved);
        assertEquals("the prompt preselects the saved 'no'", 1, GameCanvas.animFrame4);
        assertFalse(GameCanvas.flags[4]);
        assertEquals(2, GameCanvas.bonusPos[0]);
        assertEquals(saved.length, Phone.record().length);
    }
}
