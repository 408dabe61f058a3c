import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Splash screen that runs three timed phases and loads one image per frame while the first logo
 * shows. Once the loading screen has been drawn, it creates the GameCanvas and hands the display
 * to it.
 */
public final class SplashCanvas extends Canvas implements Runnable {
    
    /**
     * Start time in ms of the current phase.
     */
    public static long transitionTime;
    
    /**
     * Set when a key is pressed; skips the current phase.
     */
    public static boolean skipRequested;
    
    /**
     * The first logo shown.
     */
    public static Image logoImage;
    
    /**
     * The title image.
     */
    public static Image titleImage;
    
    /**
     * Image shown in the second phase.
     */
    public static Image midImage;
    
    /**
     * Index of the current phase.
     * 0- first logo, 1- second image, 2- title and loading screen.
     */
    public static int phase;
    
    /**
     * Indicates if the loading screen was yet drawn.
     */
    public static boolean progressBarDrawn;
    
    // Individual parts of the loading screen.
    public static Image topImage;
    public static Image middleImage;
    public static Image bottomImage;
    public static Image footerImage;
    
    /**
     * Used by the PNG encoder.
     */
    public static int[] crcTable = new int[256];
    
    /**
     * Stream shared by consecutive reads of the resource file.
     */
    public static InputStream resourceStream;
    
    /**
     * While set, the run loop stops repainting but keeps polling for the game.
     */
    private static boolean paused;
    
    /**
     * Offset added to the system time.
     */
    public static long timeOffset = 0L;
    
    /**
     * Constructor, just starts the independent thread.
     */
    public SplashCanvas() {
        // cRockTheRim.app must already be assigned, because the constructor and the first paint
        // both go through it.
        SplashCanvas.initialize();
                
        setFullScreenMode(true);
        
        // The CRC table must be filled before the thread starts, since the first paint already
        // calls encodePng through loadImage.
        SplashCanvas.buildCrcTable();
        
        Display.getDisplay(cRockTheRim.app).setCurrent(this);
        
        (new Thread(this)).start();
    }
    
    /**
     * Empty hook called from the constructor.
     */
    public static void initialize() {}

    /**
     * Draws the current splash phase.
     *
     * Returns 1 once the loading screen has been drawn, otherwise 0.
     */
    public static int renderPhase(javax.microedition.lcdui.Graphics g) {
        // Each case draws a full 176x204 frame; the drawing anchors are fixed to that size.
        switch (phase) {
            // First logo.
            case 0:
                // The logo phase ends only after 3000 ms and after titleImage exists. titleImage
                // is the last image in the load chain, so every splash image is loaded by then. A
                // key press cannot skip this phase.
                if (logoImage != null
                        && System.currentTimeMillis() + timeOffset - transitionTime >= 3000
                        && titleImage != null) {
                    
                    phase = 1;
                    transitionTime = System.currentTimeMillis() + timeOffset;
                    // The reference is dropped so the memory can be reclaimed; phase 1 never draws
                    // the logo.
                    logoImage = null;
                } else {
                    // Only one resource is loaded per frame. The reads continue through the same
                    // stream, so the order and byte sizes below must match the layout of
                    // "resources8". Reordering or resizing one entry shifts every later one. Only
                    // the last read closes the stream.
                    if (logoImage == null) {
                        // Load the first logo.
                        logoImage = SplashCanvas.loadImage(SplashCanvas.readResource(5576, 0, "resources8", false), null, 0, true, false);
                        
                        // Reset the progress bar status.
                        progressBarDrawn = false;
                        
                        // The 3000 ms count starts once the logo exists, so the remaining loads
                        // happen during the logo time.
                        transitionTime = System.currentTimeMillis()
                                + timeOffset;
                    } else if (topImage == null) {
                        // Load the top part of the loading screen.
                        topImage = SplashCanvas.loadImage(SplashCanvas.readResource(1675, 0, "resources8", false), null, 0, true, false);
                    } else if (middleImage == null) {
                        // Middle part of the loading screen.
                        middleImage = SplashCanvas.loadImage(SplashCanvas.readResource(10893, 0, "resources8", false), null, 0, true, false);
                    } else if (bottomImage == null) {
                        // Bottom part of the loading screen.
                        bottomImage = SplashCanvas.loadImage(SplashCanvas.readResource(6683, 0, "resources8", false), null, 0, true, false);
                    } else if (footerImage == null) {
                        // Footer of the loading screen.
                        footerImage = SplashCanvas.loadImage(SplashCanvas.readResource(74, 0, "resources8", false), null, 0, true, false);
                    } else if (midImage == null) {
                        // Image of the second phase.
                        midImage = SplashCanvas.loadImage(SplashCanvas.readResource(2565, 0, "resources8", false), null, 0, true, false);
                    } else if (titleImage == null) {
                        // Load the title image and close the resource stream.
                        titleImage = SplashCanvas.loadImage(SplashCanvas.readResource(1126, 0, "resources8", true), null, 0, true, false);
                    }
                    
                    // Just draw the current logo.
                    g.setColor(0x0);
                    g.fillRect(0, 0, 176, 204);
                    // The point 88,102 is the centre of the 176x204 screen.
                    g.drawImage(logoImage, 88, 102, g.HCENTER | g.VCENTER);
                }
                
                break;
                
            // Second image phase; a key press or 3000 ms moves on to phase 2.
            case 1:
                g.setColor(0x0);
                g.fillRect(0, 0, 176, 204);
                g.drawImage(midImage, 88, 80, g.HCENTER | g.TOP);
                
                // Check if the exit condition was met or a key was pressed to skip.
                if (skipRequested || System.currentTimeMillis()
                        + timeOffset - transitionTime >= 3000) {
                    
                    phase = 2;
                    transitionTime = System.currentTimeMillis()
                            + timeOffset;
                    
                    // Phase 2 never draws midImage, so it is released here.
                    midImage = null;
                }
                
                break;
                
            // Title image.
            case 2:
                // On a skip request mark the phase as finished.
                if (skipRequested) {
                    // The value -1 marks the phase as finished, so the check below falls through
                    // to the loading screen.
                    transitionTime = -1;
                }

                // Check if the exit condition was met.
                if (transitionTime != -1
                        && System.currentTimeMillis() + timeOffset
                        - transitionTime < 3000) {
                    // Render the frame's specific component.
                    g.setColor(0x0);
                    g.fillRect(0, 0, 176, 204);
                    g.drawImage(titleImage, 88, 40, g.HCENTER | g.TOP);
                } else {
                    // From here on, only the loading screen is shown.
                    titleImage = null;
                    
                    // The loading screen is drawn once. The next call returns 1 without drawing
                    // anything, which lets paint create the game.
                    if (!progressBarDrawn) {
                        g.setColor(0xf26107);
                        
                        g.fillRect(0, 0, 176, 204);
                        
                        // Black bar behind the loading bar.
                        g.setColor(0);
                        // The dark band covers rows 173 to 195, behind the bar frame drawn at rows
                        // 186 to 191.
                        g.fillRect(0, 173, 176, 23);
                        
                        SplashCanvas.drawLogos(g);
                        
                        // Loading bar frame.
                        g.setColor(0x848484);
                        // drawRect covers width+1 by height+1 pixels, so this frame spans 92x6.
                        g.drawRect(42, 186, 91, 5);
                        
                        progressBarDrawn = true;
                    } else {
                        return 1;
                    }
                }
                
                break;
        }
        
        return 0;
    }
    
    /**
     * Draws the loading screen images.
     */
    public static void drawLogos(javax.microedition.lcdui.Graphics g) {
        // These three images are drawn without a null check, so the load chain must have
        // completed. Only the footer may be absent.
        g.drawImage(bottomImage, 100, 204, Graphics.BOTTOM | Graphics.HCENTER);
        g.drawImage(middleImage, 86, 133, Graphics.BOTTOM | Graphics.HCENTER);
        g.drawImage(topImage, 95, 33, Graphics.BOTTOM | Graphics.HCENTER);
        if(footerImage != null) {
            g.drawImage(footerImage, 88, 177, Graphics.TOP | Graphics.HCENTER);
        }
    }
    
    /**
     * Main loop for the SplashCanvas.
     *
     * Keeps looping until the game is available, then switches the display
     * to the game.
     */
    public void run() {
        // This is the poll and repaint period, about ten frames per second.
        final int sleepTime = 100;
        
        // Repeat while the game is not ready and boot the game when it becomes available.
        while (cRockTheRim.game == null) {
            if (!paused) {
                // Make sure repaints are done, by calling both.
                repaint();
                // serviceRepaints blocks until paint has run. The game created inside paint is
                // therefore seen by the loop condition on the next check.
                serviceRepaints();
            }
            
            try {
                Thread.sleep(sleepTime);
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
        }
        
        // Release the splash screen and show the game.
        cRockTheRim.splash = null;
        // This runs on the splash thread once paint has created the game.
        Display.getDisplay(cRockTheRim.app).setCurrent(cRockTheRim.game);
        cRockTheRim.game.resumeGame();
    }
    
    /**
     * Pause the SplashScreen.
     */
    public void pause() {
        // The thread keeps running; it only stops requesting repaints.
        paused = true;
    }
    
    /**
     * Resume the SplashScreen.
     */
    public void resume() {
        // The splash is shown again only if it was paused, so a first start does not set it
        // current twice.
        if (paused) {
            paused = false;
            
            Display.getDisplay(cRockTheRim.app).setCurrent(this);
        }
    }
    
    public void paint(Graphics g) {
        // A result of 1 means the loading screen is ready.
        switch (renderPhase(g)) {
            case 0:
                break;
                
            // The game can be booted.
            case 1:
                // Try to prevent the JVM from keeping resource Stream's in memory.
                SplashCanvas.resourceStream = null;
                
                // This guard keeps repeated paints, made before the run loop notices the game,
                // from creating a second instance.
                if (cRockTheRim.game == null) {
                    cRockTheRim.game = new GameCanvas();
                }
                
                break;
                
            case 2:
                // Exit the application.
                Display.getDisplay(cRockTheRim.app).setCurrent(null);
                cRockTheRim.app.destroyApp(true);
        }
        
        // The key press was registered.
        skipRequested = false;
    }
    
    public static Image loadImage(final byte[] rawImage,
            final byte[] palette, final int imageOffset, final boolean supportsPNG,
            final boolean biggerTransparent) {
        // Start and end line -1 decode the whole image; 0 means no gray conversion.
        return SplashCanvas.loadImageEx(rawImage, palette, imageOffset, supportsPNG,
                biggerTransparent, -1, -1, 0, false);
    }
    
    /**
     * Constructs an image from the supplied bytes, using a custom palette if applicable.
     */
    public static Image loadImageEx(final byte[] rawImage,
            final byte[] palette, final int imageOffset, final boolean supportsPNG,
            final boolean biggerTransparent, final int startLine, final int endLine,
            final int convertToBW, final boolean eliminateMagenta) {
        Image img;
        
        if (!supportsPNG) {
            // This path hands the bytes from imageOffset onward directly to the platform decoder.
            img = Image.createImage(rawImage, imageOffset, rawImage.length - imageOffset);
        } else {
            byte[] pngBytes = encodePng(rawImage, palette, imageOffset, biggerTransparent,
                    startLine, endLine, convertToBW, eliminateMagenta);
            
            img = Image.createImage(pngBytes, 0, pngBytes.length);
            
        }
        
        return img;
    }
    
    /**
     * Generates a PNG from a packed paletted image.
     *
     * The image can use a custom palette, be limited to a range of lines,
     * have its palette turned to grays and have its magenta palette entries
     * made transparent. The pixel data is stored uncompressed.
     */
    public static byte[] encodePng(final byte[] rawImage, final byte[] palette,
            final int imageOffset, final boolean biggerTransparent,
            final int startLine, final int endLine, final int convertToBW,
            final boolean eliminateMagenta) {
        // The output holds signature, IHDR, PLTE, an optional tRNS, one IDAT with a single stored
        // deflate block, and IEND.
        final byte[] png;
        int pos = imageOffset;
        byte b1;
        byte b2;
        byte b3;
        byte b4;
        int width;
        int height;
        int bitDepth;
        int colorType;
        int transparencyFlag;

        // Packed header: transparency flag, bit depth, width, height and palette size.
        b1 = rawImage[pos++];
        b2 = rawImage[pos++];
        b3 = rawImage[pos++];
        b4 = rawImage[pos++];
        
        // This is a big-endian header word. Bit 30 is a transparency flag, bits 26 to 29 the bit
        // depth, bits 17 to 25 the width, bits 8 to 16 the height, and bits 0 to 7 the palette
        // size minus one.
        final int header
                = (b1 & 0xff) << 24
                | (b2 & 0xff) << 16
                | (b3 & 0xff) << 8
                | (b4 & 0xff);
        
        // The source palette follows the header.
        final int paletteStart = pos;
        
        // This bit only chooses whether palette entry 0 gets a tRNS alpha of 0; IHDR always writes
        // interlace 0.
        transparencyFlag = header >> 30 & 1;
        
        bitDepth = header >> 26 & 0xf;
        
        // This gives 1 to 256 entries. For example, a low byte of 15 yields 16 entries and 48
        // palette bytes.
        final int paLen = (header & 0xff) + 1;
        // the palette contains RGB for each entry but does not contain alpha.
        final int paletteBytes = paLen * 3;
        
        // The 9-bit field allows widths up to 511; height uses the same range.
        width = header >> 17 & 0x1ff;
        
        // Bytes per row, minimum 1 byte.
        final int bytesPerRow = (width * bitDepth + 7) / 8;
        
        // Find the height. If a line number was supplied there is no need for searching.
        int dataOffset;
        // Source rows already carry their leading filter byte, so each row takes bytesPerRow + 1
        // bytes. For example, width 100 at depth 4 gives 50 + 1 bytes per row, and startLine 3
        // gives offset 153.
        if (startLine != -1) {
            height = endLine - startLine + 1;
            
            // The offset is just simply the bytes per row + 1 (for filter for each row) multiplied by height.
            dataOffset = startLine * (bytesPerRow + 1);
        } else {
            height = header >> 8 & 0x1ff;
            dataOffset = 0;
        }
        
        // TRNS
        int alphaOrMagentaTableLen;
        if (eliminateMagenta) {
            // This is 12 bytes of chunk overhead plus one alpha byte per palette entry.
            alphaOrMagentaTableLen = 13 + paLen - 1;
        } else if (transparencyFlag != 0) {
            // This is 12 bytes of chunk overhead plus a single alpha byte.
            alphaOrMagentaTableLen = 13;
        } else {
            // Alpha palette is not present.
            alphaOrMagentaTableLen = 0;
        }
        
        // The IDAT adds 11 bytes: a 2-byte zlib header, 5 bytes of stored block header and a
        // 4-byte Adler-32. Only one stored block is written, so this length must stay below 65536.
        final int originalDataChunkLength = (bytesPerRow + 1) * height;
        // IDAT data: zlib header, stored block header, data and Adler-32.
        final int idatDataLength
                = originalDataChunkLength + 11;
        
        // IEND
        
        // chunk length + chunk type + chunk CRC.
        final int endChunkSize = 12;
        
        // Total size of the PNG.
        pos = 8 + (12 + 13)
                + (12 + paletteBytes)
                + alphaOrMagentaTableLen
                + (12 + idatDataLength)
                + endChunkSize;
        
        // Offset of the IDAT chunk in the output.
        final int idatPos = 33 + 12 + paletteBytes
                + alphaOrMagentaTableLen;
        
        // Offset of the IDAT chunk type, where its CRC starts.
        final int idatTypePos = idatPos + 4;
        
        // The total size is 8 for the signature, 25 for IHDR, 12 + paletteBytes for PLTE, the tRNS
        // size, 12 + IDAT data, and 12 for IEND.
        png = new byte[pos];
        
        pos = 0;
        
        // PNG file header
        png[pos++] = (byte) 0x89;
        
        png[pos++] = (byte) 'P';
        png[pos++] = (byte) 'N';
        png[pos++] = (byte) 'G';
        
        png[pos++] = (byte) '\r';
        png[pos++] = (byte) '\n';
        // Signature bytes follow the PNG standard: 0x89, "PNG", CR, LF, 0x1A, LF.
        png[pos++] = (byte) 26;
        png[pos++] = (byte) '\n';
        
        // IHDR
        
        // Chunk length
        pos = writeBigEndianInt(png, pos, 13);
        
        // Chunk type
        pos = writeBigEndianInt(png, pos, 0x49484452);
        
        // Width.
        pos = writeBigEndianInt(png, pos, width);
        
        // Height.
        pos = writeBigEndianInt(png, pos, height);
        
        // Bit depth per channel. 1-2-4-8-16.
        png[pos++] = (byte) bitDepth;

        /**
         * Color type.
         *                   Bit depths       Interpretation
         * 0                 1,2,4,8,16       Each pixel is a grayscale sample.
         * 2                 8,16             Each pixel is an RGB triple.
         * 3                 1,2,4,8          Each pixel is a palette index, a PLTE chunk must appear.
         * 4                 8,16             Each pixel is a grayscale sample, followed by an alpha sample.
         * 6                 8,16             Each pixel is an RGB triple, followed by an alpha sample.
         *
         * Followed by compression, filter and interlace methods, all 0.
         */
        colorType = 3;
        // The color type goes in the high byte, and the three zero bytes below it are the
        // compression, filter and interlace methods. This completes the 13 bytes of IHDR data.
        pos = writeBigEndianInt(png, pos, colorType << 24);
        
        // CRC of chunk type + data
        pos
                = writeBigEndianInt(png,
                pos,
                SplashCanvas.computeCrc(-1,
                png,
                12, // chunk type pos
                17)); // chunk type + data length
        
        // PLTE

        // Write the new palette length.
        pos = writeBigEndianInt(png, pos, paletteBytes);
        
        // Save the position of the PLTE chunk type. Its CRC starts here.
        final int plteTypePos = pos;
        
        // PLTE identifier.
        pos = writeBigEndianInt(png, pos, 0x504c5445);
        
        // A custom palette must hold at least paletteBytes bytes.
        if (palette != null) {
            // Custom RGB palette.
            System.arraycopy(palette, 0, png, pos, paletteBytes);
        } else {
            // Use the input image's palette.
            System.arraycopy(rawImage, paletteStart, png, pos, paletteBytes);
        }
        
        // Convert the colors in the palette to grayscale, skipping the first entry.
        if (convertToBW != 0) {
            // Entry 0 is left unchanged.
            for (int i = 3; i < paletteBytes; i += 3) {
                // The weights 222, 707 and 71 add up to 1000, so the result stays on the byte
                // scale.
                int gray = ((png[pos + i] & 0xFF) * 222
                        + (png[pos + i + 1] & 0xFF) * 707
                        + (png[pos + i + 2] & 0xFF) * 71)
                        / 1000;
                
                // Mode 2 darkens the gray to three quarters.
                if (convertToBW == 2) {
                    // This computes gray * 3 / 4; for example, 100 becomes 300 >> 2 = 75.
                    gray += gray << 1;
                    
                    gray >>= 2;
                }
                
                // Write the new grayscale color to R, G and B.
                png[pos + i] = (byte) gray;
                png[pos + i + 1] = (byte) gray;
                png[pos + i + 2] = (byte) gray;
            }
        }
        
        // Move the pointer past the new palette.
        pos += paletteBytes;
        
        // Write PLTE CRC.
        pos
                = writeBigEndianInt(png,
                pos,
                SplashCanvas.computeCrc(-1,
                png,
                plteTypePos,
                paletteBytes + 4));
        
        // TRNS
        if (eliminateMagenta || transparencyFlag != 0) {
            // Chunk length.
            int trnsLength;
            
            // With eliminateMagenta set, the full alpha table takes precedence over the
            // single-entry form.
            if (eliminateMagenta) {
                // One alpha value per palette entry.
                trnsLength = paLen;
            } else {
                // Only the first palette entry.
                trnsLength = 1;
            }
            
            // Write the TRNS length.
            pos = writeBigEndianInt(png, pos, trnsLength);
            
            // Save the position of TRNS.
            final int trnsTypePos = pos;
            
            // TRNS identifier.
            pos = writeBigEndianInt(png, pos, 0x74524e53);
            
            if (eliminateMagenta) {
                // The first entry is always transparent.
                png[pos++] = (byte) 0;
                
                // Magenta entries of the source palette become transparent.
                for (int i = 3; i < paletteBytes; i += 3) {
                    // Magenta is tested on the source palette in rawImage, even when a custom
                    // palette was copied into PLTE.
                    if ((rawImage[paletteStart + i] & 0xff) == 0xff
                            && rawImage[paletteStart + i + 1] == 0 // Magenta check.
                            && (rawImage[paletteStart + i + 2] & 0xff) == 0xff) {
                        png[pos++] = 0;
                    } else {
                        png[pos++] = (byte) 255;
                    }
                }
                
                // TRNS + data len
                pos
                        = writeBigEndianInt(png,
                        pos,
                        SplashCanvas.computeCrc(-1,
                        png,
                        trnsTypePos,
                        4 + paLen));
            } else //only alpha
            {
                // Only entry 0 is transparent. The CRC covers 5 bytes: the 4-byte type plus one
                // alpha byte.
                png[pos++] = (byte) 0;
                
                // TRNS CRC.
                pos
                        = writeBigEndianInt(png,
                        pos,
                        SplashCanvas.computeCrc(-1,
                        png,
                        trnsTypePos,
                        5));
            }
        }
        
        // IDAT
        
        // Chunk length.
        pos = writeBigEndianInt(png, pos, idatDataLength);
        
        // IDAT chunk identifier.
        pos = writeBigEndianInt(png, pos, 0x49444154);
        
        // IDAT ZLIB header
        
        // CMF = CINFO (4 bits): 32k window. CM (4 bits) = 8 (deflate).
        png[pos++] = (byte) (0x70 + 8);
        
        // FLG: default compression level, no preset dictionary.
        // The combined value CMF*256 + FLG must be a multiple of 31 in ZLIB.
        png[pos++] = (byte) 0x9c;
        
        // Deflate block header: final block, stored (uncompressed).
        png[pos++] = (byte) 0x01;
        
        // Stored block length and its complement, little-endian.
        final int lenAfterSwap
                = (originalDataChunkLength << 8
                | originalDataChunkLength >> 8 & 0xff) & 0xffff;
        final int invertedLenAfterSwap
                = ~lenAfterSwap & 0xffff;
        
        // The length is written little-endian. For example, 0x0123 is stored as 0x23, 0x01, and
        // its complement 0xFEDC as 0xDC, 0xFE.
        png[pos++] = (byte) (lenAfterSwap >> 8);
        png[pos++] = (byte) lenAfterSwap;
        
        png[pos++] = (byte) (invertedLenAfterSwap >> 8);
        png[pos++] = (byte) invertedLenAfterSwap;
        
        /**
         * Write the data contained inside IDAT.
         * Copy the source rows starting at dataOffset, after the source palette.
         */
        System.arraycopy(rawImage, paletteStart + paletteBytes + dataOffset, png, pos, originalDataChunkLength);
        
        // The stored block holds the rows unchanged, with their existing filter bytes.
        pos += originalDataChunkLength;
        
        // Adler-32 covers only the uncompressed data and is written big-endian, as zlib requires.
        pos
                = writeBigEndianInt(png,
                pos,
                SplashCanvas.adler32(png,
                pos - originalDataChunkLength,
                originalDataChunkLength));
        
        // IDAT CRC
        pos = writeBigEndianInt(png,
                pos,
                SplashCanvas.computeCrc(-1,
                png,
                idatTypePos, // CHUNK TYPE
                pos - idatTypePos));
        
        // IEND
        pos = writeBigEndianInt(png,
                pos,
                endChunkSize - 12);
        
        // IEND has zero length; its CRC below is the fixed value for the type alone.
        pos
                = writeBigEndianInt(png,
                pos,
                0x49454e44);
        
        // IEND CRC
        pos = writeBigEndianInt(png, pos, -1371381630);
        
        return png;
    }
    
    /**
     * Utility function that writes a 32-int to the byte array.
     */
    private static int writeBigEndianInt(final byte[] buffer,
            final int position, final int value) {
        // Returns the position after the four bytes written.
        int pos = position;
        
        /**
         * For: int value = MOST SIGNIFICANT BYTE | LESS SIGNIFICANT BYTE
         * b1 = >> 24
         * b2 = >> 16
         * b3 = >> 8
         * b4 = >> 0
         */
        buffer[pos++] = (byte) (value >> 24);
        buffer[pos++] = (byte) (value >> 16);
        buffer[pos++] = (byte) (value >> 8);
        buffer[pos++] = (byte) value;
        
        return pos;
    }
    
    /**
     * Adler-32 checksum.
     * Used only by the PNG encoder.
     */
    private static int adler32(final byte[] data, final int offset, final int len) {
        int s1 = 1;
        int s2 = 0;
        int value;
        
        for (int n = 0; n < len; n++) {
            value = data[n + offset];
            
            if (value < 0) {
                value += 256;
            }
            
            // 65521 is the largest prime below 65536. Reducing at each step keeps both sums within
            // int range.
            s1 = (s1 + value) % 65521;
            s2 = (s2 + s1) % 65521;
        }
        
        // s2 occupies the high 16 bits and s1 the low 16 bits.
        return (s2 << 16) + s1;
    }
    
    /**
     * Computes or updates CRC value.
     */
    private static int computeCrc(final int crcVal, final byte[] data,
            final int offset, final int len) {
        // Callers pass -1 as the start value, and the result is inverted, giving the standard PNG
        // CRC-32.
        int crc = crcVal;
        int shifted;
        int ix;
        
        for (int i = 0; i < len; i++) {
            // Unsigned shift right by 8.
            if (crc >= 0) {
                // For non-negative values, a signed shift equals an unsigned one.
                shifted = crc >> 8;
            } else {
                // The sign bit is cleared before shifting and then placed at bit 23. This is the
                // same as crc >>> 8.
                shifted = crc ^ 0x80000000;
                shifted >>= 8;
                shifted |= 0x800000;
            }
            
            // Only the low byte is used, so the sign of the data byte does not matter.
            ix = (crc ^ data[offset + i]) & 0xff;
            crc = shifted ^ crcTable[ix];
        }
        
        return ~crc;
    }
    
    /**
     * Builds the reflected CRC-32 table that computeCrc needs; it must run before any PNG is
     * encoded.
     */
    private static void buildCrcTable() {
        int magic;
        int c;
        
        for (int i = 0; i < 256; i++) {
            c = i;
            
            for (int j = 0; j < 8; j++) {
                if ((c & 1) != 0) {
                    // CRC-32 polynomial.
                    magic = 0xedb88320;
                    
                    // For negative c, this emulates c >>> 1: the signed shift keeps bit 31 set,
                    // and the XOR clears it.
                    if (c >> 1 < 0) {
                        int mostSignificantBitsCleared = c >> 1;
                        mostSignificantBitsCleared ^= 0x80000000;
                        
                        magic ^= mostSignificantBitsCleared;
                    } else {
                        magic ^= c >> 1;
                    }
                    
                    c = magic;
                } else {
                    if (c >> 1 < 0) {
                        int mostSignificantBitsCleared = c >> 1;
                        mostSignificantBitsCleared ^= 0x80000000;
                        
                        c = mostSignificantBitsCleared;
                    } else {
                        c >>= 1;
                    }
                }
            }
            
            crcTable[i] = c;
        }
    }
    
    /**
     * Read the requested amount of bytes from the resource file, continuing
     * from where the previous read stopped.
     * @param size - The amount of bytes to read.
     * @param skipBytes - Skip the first x amount of bytes.
     * @param fileName - The file to read the bytes from.
     * @param close - When true, the underlying stream will be closed.
     * @return The requested bytes.
     */
    public static byte[] readResource(final int size, final int skipBytes,
            final String fileName, final boolean close) {
        try {
            // Create if null
            if (SplashCanvas.resourceStream == null) {
                // The resource is resolved relative to the MIDlet class.
                SplashCanvas.resourceStream = cRockTheRim.app.getClass().
                        getResourceAsStream(fileName);
            }
            
            // The buffer is allocated at the requested size whether or not the stream can supply
            // that many bytes.
            final byte[] buffer = new byte[size];
            
            // Skip x bytes from the stream, then read the requested bytes.
            SplashCanvas.readFully(SplashCanvas.resourceStream, skipBytes, buffer);
            
            // Invoked on reading the last bytes of the resource.
            if (close) {
                // Clearing the stream makes the next call reopen the file from its start.
                SplashCanvas.resourceStream.close();
                SplashCanvas.resourceStream = null;
            }
            
            return buffer;
            
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        
        // null is returned only after an IOException.
        return null;
    }
    
    /**
     * Skips skipBytes bytes of the stream, then fills data. A skip or a read may take fewer bytes
     * than asked, so each goes on until it is done or the stream ends.
     */
    public static void readFully(final InputStream in, long skipBytes, final byte[] data)
            throws IOException {
        while (skipBytes > 0) {
            long skipped = in.skip(skipBytes);
            if (skipped <= 0) {
                // A skip may also take nothing before the end: one read tells the two apart.
                if (in.read() < 0) {
                    return;
                }
                skipped = 1;
            }
            skipBytes -= skipped;
        }
        for (int n = 0, got; n < data.length; n += got) {
            got = in.read(data, n, data.length - n);
            if (got < 0) {
                return;
            }
        }
    }
    
    /**
     * The flag is cleared at the end of every paint, so a press counts only for the following
     * frame.
     */
    protected void keyPressed(int keyCode) {
        skipRequested = true;
    }
}
