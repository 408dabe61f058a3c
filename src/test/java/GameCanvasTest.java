/*
 * Unit tests that call GameCanvas and SplashCanvas static methods directly, filling their static
 * tables by hand instead of starting a game. They cover reading whole resources from streams that
 * return fewer bytes than asked, reading byte values above 127 as unsigned in resource slots and
 * font text, camera easing settling on its target, and clip intersection on a stub Graphics.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.SequenceInputStream;

import javax.microedition.lcdui.Graphics;

import org.junit.Test;

/** Rules of the game's resource, camera and drawing code that its screens rest on, without a phone. */
public class GameCanvasTest {
    /** Bytes 0 to 9, in two parts: a read that reaches the second part stops at the first one's end. */
    private static InputStream shortReads() {
        // The read of SequenceInputStream returns at most what remains in the current part, so a
        // request for 8 bytes at position 0 gets only 5.
        return new SequenceInputStream(new ByteArrayInputStream(new byte[] {0, 1, 2, 3, 4}),
                new ByteArrayInputStream(new byte[] {5, 6, 7, 8, 9}));
    }

    @Test
    public void resourcesAreReadWholeFromStreamsThatReturnShortReads() {
        // Bank 0 holds entries 0..2 and 3..7; resource 1 is the second.
        GameCanvas.resourceOffsets = new Object[] {new int[] {0, 3, 3, 5}};
        GameCanvas.resourceBanks = new byte[] {0, 0};
        GameCanvas.resourceSlots = new byte[] {0, 1};
        GameCanvas.currentBank = 0;
        GameCanvas.streamPosition = 0;
        GameCanvas.resourceStream = shortReads();
        // The reader has to skip 3 bytes and then loop, because its first read stops at byte 4,
        // the end of the first part; the position ends at 3 + 5 = 8.
        assertArrayEquals(new byte[] {3, 4, 5, 6, 7}, GameCanvas.readResource(1, false, false, false));
        assertEquals(8, GameCanvas.streamPosition);

        SplashCanvas.resourceStream = shortReads();
        // The expected bytes show the arguments as length 5 from offset 3, and afterwards the
        // stream field is null.
        assertArrayEquals(new byte[] {3, 4, 5, 6, 7}, SplashCanvas.readResource(5, 3, "resources0", true));
        assertNull(SplashCanvas.resourceStream);
    }

    @Test
    public void splitTablesKeepsBankSlotsAbove127() {
        GameCanvas.resourceBanks = new byte[] {3};
        // (byte) 200 is stored as -56, so getting 200 back shows the slot is read unsigned.
        GameCanvas.resourceSlots = new byte[] {(byte) 200};
        Object[] input = GameCanvas.loadTables(-1);
        ((byte[]) input[0])[1] = 1;
        input[2] = new short[] {0};
        Object[] group = (Object[]) GameCanvas.splitTables(input)[3];
        assertEquals(200, ((short[]) group[2])[0]);
    }

    @Test
    public void easedCameraStopsAtItsTarget() {
        GameCanvas.cameraState = new short[13];
        GameCanvas.cameraState[10] = GameCanvas.cameraState[11] = 1000;
        GameCanvas.scrollCamera(40, 0, 2);
        for (int i = 0; i < 60; i++) {
            // No new target is set, as in mode 1 without a target point.
            GameCanvas.updateScrollPhysics();
        }
        // After 60 steps the position sits exactly on 40 and entry 2 is 0, so the easing neither
        // stops short nor keeps moving.
        assertEquals(40, GameCanvas.cameraState[0]);
        assertEquals(0, GameCanvas.cameraState[2]);
    }

    @Test
    public void clipRequestIsCutToTheCurrentClip() {
        int[] clip = {10, 20, 100, 50};
        Graphics g = new Graphics() {
            public int getClipX() {
                return clip[0];
            }

            public int getClipY() {
                return clip[1];
            }

            public int getClipWidth() {
                return clip[2];
            }

            public int getClipHeight() {
                return clip[3];
            }

            public void setClip(int x, int y, int w, int h) {
                clip[0] = x;
                clip[1] = y;
                clip[2] = w;
                clip[3] = h;
            }
        };
        GameCanvas.setClipRect(g, 0, 0, 30, 40);
        // The current clip spans x 10 to 110 and y 20 to 70, and the request spans x 0 to 30 and y
        // 0 to 40; their overlap is x 10 to 30 and y 20 to 40, which gives 20 by 20 at (10, 20).
        assertArrayEquals(new int[] {10, 20, 20, 20}, clip);
    }

    @Test
    public void lineBreakMeasuresFontOneSymbolsAbove127() {
        // Font kind 1, 61 glyphs from code 32, each 3 pixels wide; 169 is glyph 58.
        short[] starts = new short[61];
        for (int i = 0; i < starts.length; i++) {
            starts[i] = (short) (3 * i);
        }
        Object[] font = {new byte[] {20, 10, 1, 61, 32}, null, null, starts};
        // (byte) 169 is -87 as a signed byte, so it must be measured as unsigned; the trailing 0
        // ends the text.
        byte[] text = {(byte) 169, (byte) 169, (byte) 169, 0};
        // Glyph starts are 3 pixels apart: two glyphs take 6 of the 8 pixels and a third would
        // need 9, so the break falls after 2 characters.
        assertEquals(2, GameCanvas.findLineBreak(null, font, text, 8, 0));
    }
}
