/*
 * Feeds SplashCanvas.encodePng a hand-built packed image and checks the PNG it returns. decode
 * first verifies each chunk's CRC32 with java.util.zip, then hands the bytes to ImageIO so the
 * tests can compare pixels as ARGB values. encodePng relies on a CRC table kept in static state
 * and filled by a private SplashCanvas method, so crcTable runs it once before any test. packed
 * builds the same 4 x 3 source for every test, and the tests vary the arguments to cover whole
 * images, a row range read from an offset with a replacement palette, the two gray modes and
 * transparency.
 */
import static org.junit.Assert.assertEquals;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Method;
import java.util.zip.CRC32;

import javax.imageio.ImageIO;

import org.junit.BeforeClass;
import org.junit.Test;

/** The packed paletted image to PNG encoder that every picture of the game goes through. */
public class EncodePngTest {
    @BeforeClass
    public static void crcTable() throws Exception {
        // The splash screen builds the CRC table before the first image; no splash runs here.
        Method build = SplashCanvas.class.getDeclaredMethod("buildCrcTable");
        // getDeclaredMethod finds the method whether or not it is public, setAccessible lets
        // invoke call it, and the null receiver works because the method is static.
        build.setAccessible(true);
        build.invoke(null);
    }

    /** A 4 x 3 image, 2 bits a pixel, palette red, green, blue, magenta; row y holds 0, 1, 2, 3 + y. */
    private static byte[] packed(boolean transparent) {
        // Four header bytes come first, then 4 palette entries of 3 bytes, then 3 rows of 2 bytes
        // each: a filter byte and one data byte, since 4 pixels of 2 bits fill exactly 8 bits.
        byte[] raw = new byte[4 + 12 + 3 * 2];
        int header = (transparent ? 1 << 30 : 0) | 2 << 26 | 4 << 17 | 3 << 8 | 3;
        for (int i = 0; i < 4; i++) {
            // The header is written big-endian: i = 0 takes bits 24 to 31 and i = 3 takes the
            // lowest byte.
            raw[i] = (byte) (header >> (24 - 8 * i));
        }
        int[] palette = {0xFF0000, 0x00FF00, 0x0000FF, 0xFF00FF};
        for (int i = 0; i < 4; i++) {
            // Each palette entry is stored as red, green and blue bytes from offset 4.
            raw[4 + 3 * i] = (byte) (palette[i] >> 16);
            raw[5 + 3 * i] = (byte) (palette[i] >> 8);
            raw[6 + 3 * i] = (byte) palette[i];
        }
        for (int y = 0; y < 3; y++) {
            // Only the second byte of each row is set, so the first byte stays 0 from array
            // initialisation.
            raw[16 + 2 * y + 1] = (byte) (0x1B + y); // 00 01 10 11 (+y in the last pixel), filter byte 0
        }
        return raw;
    }

    /** Decodes the PNG, checking every chunk's CRC on the way. */
    private static BufferedImage decode(byte[] png) throws Exception {
        // After the 8-byte signature, the stream is a run of chunks: a 4-byte length, 4 type
        // bytes, the data, then a 4-byte CRC over the type and the data.
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(png, 8, png.length - 8));
        while (in.available() > 0) {
            // Reading length + 4 bytes takes the type and the data together, which is exactly what
            // the CRC covers; the loop ends only when no bytes follow the last chunk.
            byte[] chunk = new byte[in.readInt() + 4];
            in.readFully(chunk);
            CRC32 crc = new CRC32();
            crc.update(chunk);
            // CRC32 gives an unsigned 32-bit value in a long, and the int cast makes it comparable
            // with the signed result of readInt.
            assertEquals("CRC of " + new String(chunk, 0, 4, "US-ASCII"), (int) crc.getValue(), in.readInt());
        }
        return ImageIO.read(new ByteArrayInputStream(png));
    }

    @Test
    public void wholeImageKeepsSizePixelsAndTransparentFirstEntry() throws Exception {
        // With -1, -1 the whole height is kept, and packed(true) makes entry 0 (red) fully
        // transparent, so only its alpha is checked.
        BufferedImage image = decode(SplashCanvas.encodePng(packed(true), null, 0, true, -1, -1, 0, false));
        assertEquals(4, image.getWidth());
        assertEquals(3, image.getHeight());
        assertEquals(0x00, image.getRGB(0, 0) >>> 24);
        assertEquals(0xFF00FF00, image.getRGB(1, 0));
        assertEquals(0xFF0000FF, image.getRGB(2, 0));
        assertEquals(0xFFFF00FF, image.getRGB(3, 0));
        // Row 1's byte 0x1C puts index 3 at x = 2, so magenta shows there too.
        assertEquals(0xFFFF00FF, image.getRGB(2, 1));
        BufferedImage opaque = decode(SplashCanvas.encodePng(packed(false), null, 0, true, -1, -1, 0, false));
        assertEquals(0xFFFF0000, opaque.getRGB(0, 0));
    }

    @Test
    public void rowRangeAndReplacementPaletteFromAnOffset() throws Exception {
        byte[] raw = packed(false);
        byte[] shifted = new byte[raw.length + 5];
        System.arraycopy(raw, 0, shifted, 5, raw.length);
        byte[] palette = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12};
        BufferedImage image = decode(SplashCanvas.encodePng(shifted, palette, 5, true, 1, 2, 0, false));
        assertEquals(2, image.getHeight());
        // The copy begins at offset 5, and output row 0 is source row 1, whose pixel 0 uses entry
        // 0 of the new palette: bytes 1, 2, 3.
        assertEquals(0xFF010203, image.getRGB(0, 0));
        // Source rows 1 and 2: 0x1C = pixels 0 1 3 0, 0x1D = pixels 0 1 3 1.
        assertEquals(0xFF0A0B0C, image.getRGB(2, 0));
        assertEquals(0xFF010203, image.getRGB(3, 0));
        assertEquals(0xFF040506, image.getRGB(3, 1));
    }

    @Test
    public void grayConversionWeighsTheColoursAndMode2Darkens() throws Exception {
        // Green 255 weighs 707 of 1000: 180; mode 2 takes three quarters: 135.
        assertEquals(0xFFB4B4B4, decode(SplashCanvas.encodePng(packed(false), null, 0, true, -1, -1, 1, false)).getRGB(1, 0));
        assertEquals(0xFF878787, decode(SplashCanvas.encodePng(packed(false), null, 0, true, -1, -1, 2, false)).getRGB(1, 0));
    }

    @Test
    public void magentaEntriesBecomeTransparent() throws Exception {
        // With the last argument true, both (0,0), which is red entry 0, and (3,0), which is
        // magenta, come out with alpha 0, while green stays opaque.
        BufferedImage image = decode(SplashCanvas.encodePng(packed(false), null, 0, true, -1, -1, 0, true));
        assertEquals(0, image.getRGB(0, 0) >>> 24);
        assertEquals(0xFF00FF00, image.getRGB(1, 0));
        assertEquals(0, image.getRGB(3, 0) >>> 24);
    }
}
