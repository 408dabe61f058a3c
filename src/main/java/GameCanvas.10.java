import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    public static int gameState;
    public static int pendingScene;
    public static int cursorX;
    public static Object selectedItem;
    public static long lastTickTime;
    public static Object[] spriteSets;
    public static byte[] activeSpriteData;
    public static short[] clipRects;
    public static int clipCount;
    public static short[] cellTypes;
    public static Image[] doorImages;
    public static Image[] bgImages;
    public static Image buttonImage;
    public static Image buttonPressed;
    public static Image cursorImage2;
    public static Image coinImage;
    public static int scrollSpeed;
    public static short[] actorStats;
    public static int clipActive;
    public static int clampTopEnabled;
    public static int clipOffset;
    public static Object[] animSets;
    public static int bankIndex;
    public static int subState;
    public static int clipX2;
    public static int clipTop;
    public static int clipWidth;
    public static int clipHeight;
    public static boolean drawingOverlay;

    /**
     * Draws or only measures a run of single-byte glyphs, stopping at a 0 byte or after runLen
     * bytes. It returns the total advance in pixels, including extraSpace after each known glyph.
     */
    public static int drawSpriteRun(boolean render, Graphics g, Object[] sprite, byte[] run, int startX, int startY, int runOffset, int runLen, int extraSpace) {
        int cursor = 0;
        // This is a reference comparison. Only the array held in activeSpriteData records hit
        // rectangles, and nested runs over that same array record them too.
        boolean trackingClips = activeSpriteData == run;
        byte[] sdata = (byte[]) sprite[0];
        Image simg = (Image) sprite[1];
        short[] circles = (short[]) sprite[3];
        Object[] oexp = (Object[]) sprite[4];
        byte[] oicon = null;
        short[] oaxis = null;
        byte[] ocircles = null;
        if (oexp != null) {
            oaxis = (short[]) oexp[2];
            if (trackingClips) {
                Object[] expanded = (Object[]) oexp[1];
                oicon = (byte[]) expanded[1];
                ocircles = (byte[]) expanded[3];
            }
        }
        int circleIndex = -1;
        for (int i = runOffset; i < runOffset + runLen; i++) {
            int yDelta = 0;
            int character2 = run[i] & 0xFF;
            if (character2 == 0) {
                break;
            }
            boolean update = false;
            boolean tildeGroup = false;
            int hallmark = 0;
            if (character2 < 192 || character2 > 220) {
                circleIndex = -1;
            } else {
                // Accented characters are drawn as their base letter plus an accent overlay frame
                switch (character2) {
                    case 192:
                        circleIndex = 1;
                        character2 = 89;
                        break;
                    case 194:
                        circleIndex = 2;
                        character2 = 82;
                        break;
                    case 195:
                        circleIndex = 2;
                        character2 = 84;
                        break;
                    case 199:
                        circleIndex = 2;
                        character2 = 67;
                        break;
                    case 200:
                        circleIndex = 2;
                        character2 = 90;
                        break;
                    case 202:
                        circleIndex = 2;
                        character2 = 69;
                        break;
                    case 209:
                        circleIndex = 2;
                        character2 = 78;
                        break;
                    case 212:
                        circleIndex = 2;
                        character2 = 68;
                        break;
                    case 214:
                        circleIndex = 2;
                        character2 = 83;
                        break;
                    case 220:
                        circleIndex = 3;
                        character2 = 85;
                        break;
                    default:
                        // The explicit cases above take precedence over these ranges. For example,
                        // 194 becomes 'R' with frame 2 rather than joining the 'A' group.
                        if (character2 <= 196) {
                            tildeGroup = true;
                            hallmark = character2 - 192;
                            character2 = 65;
                        } else if (character2 <= 199) {
                            circleIndex = 5;
                            character2 = 67;
                        } else if (character2 <= 203) {
                            update = true;
                            hallmark = character2 - 200;
                            character2 = 69;
                        } else if (character2 <= 207) {
                            update = true;
                            hallmark = character2 - 204;
                            character2 = 73;
                        } else if (character2 <= 209) {
                            circleIndex = 3;
                            character2 = 78;
                        } else if (character2 <= 214) {
                            tildeGroup = true;
                            hallmark = character2 - 210;
                            character2 = 48;
                        } else {
                            update = true;
                            // Codes 215 and 216 give a negative hallmark, which falls through to
                            // frame 0. 218 gives hallmark 1, which becomes frame 1.
                            hallmark = character2 - 217;
                            character2 = 85;
                        }
                        break;
                }
                if (update) {
                    switch (hallmark) {
                        case 1:
                            circleIndex = 1;
                            break;
                        case 2:
                            circleIndex = 2;
                            break;
                        case 3:
                            circleIndex = 4;
                            break;
                        default:
                            circleIndex = 0;
                            break;
                    }
                } else if (tildeGroup) {
                    switch (hallmark) {
                        case 1:
                            circleIndex = 1;
                            break;
                        case 2:
                            circleIndex = 2;
                            break;
                        case 3:
                            circleIndex = 3;
                            break;
                        case 4:
                            circleIndex = 4;
                            break;
                        default:
                            circleIndex = 0;
                            break;
                    }
                }
            }
            int x;
            if (sdata[2] == 2 && character2 == 46) {
                x = 26;
            } else if (sdata[2] == 4 && character2 == 53) {
                x = 27;
            } else if (sdata[2] == 4 && character2 == 48) {
                x = 28;
            } else if (sdata[2] == 1 && character2 == 169) {
                x = 58;
            } else if (sdata[2] == 1 && character2 == 174) {
                x = 59;
            } else if (sdata[2] == 1 && character2 == 149) {
                x = 46 - sdata[4];
                yDelta = -2;
            } else {
                // In font kind 1, codes 127..129 are control codes and are never drawn as glyphs.
                // When not rendering they add no width, so a measured run can be narrower than the
                // drawn one.
                if (sdata[2] == 1 && character2 >= 127 && character2 <= 129) {
                    if (render && (gameState != 9 || pendingScene != 8 && cursorX != 8 && pendingScene != 10 && cursorX != 10 || sprite != spriteSets[2])) {
                        Image[] pageImages = (Image[]) sprite[2];
                        if (pageImages != null) {
                            simg = pageImages[character2 - 127];
                            // This overwrites the sprite's current image, so the selected page
                            // persists into later calls with the same sprite.
                            sprite[1] = simg;
                        } else if (sprite == spriteSets[2]) {
                            // The nested run ends at the next 127 or at the end of the run.
                            // Setting i to k skips the closing marker.
                            int k = i + 1;
                            while (k < runOffset + runLen && run[k] != 127) {
                                k++;
                            }
                            cursor += drawSpriteRun(render, g, (Object[]) spriteSets[3], run, startX + cursor, startY + yDelta + 1, i + 1, k - (i + 1), extraSpace + 2);
                            i = k;
                        }
                    }
                    continue;
                }
                x = character2 - sdata[4];
            }
            if (x < sdata[3] && x >= 0) {
                int cw;
                // The last glyph runs to the image edge. For example, if circles[x] is 10 and
                // circles[x+1] is 16, the width is 6.
                if (x == sdata[3] - 1) {
                    cw = simg.getWidth() - circles[x];
                } else {
                    cw = circles[x + 1] - circles[x];
                }
                if (render) {
                    int ucc = startX + cursor;
                    int ucy = startY;
                    int brightnessChannel = cw;
                    int uta = sdata[1];
                    // A zero clipWidth or clipHeight disables clipping on that axis. Example: ucc
                    // 5, clipX2 10, and width 8 leave a 3-pixel cell starting at x 10.
                    if (clipWidth > 0) {
                        if (ucc < clipX2) {
                            brightnessChannel -= clipX2 - ucc;
                            ucc = clipX2;
                        }
                        if (ucc + brightnessChannel > clipX2 + clipWidth) {
                            brightnessChannel = (clipX2 + clipWidth) - ucc;
                        }
                        if (brightnessChannel < 0) {
                            brightnessChannel = 0;
                        }
                    }
                    if (clipHeight > 0) {
                        if (ucy < clipTop) {
                            uta -= clipTop - ucy;
                            ucy = clipTop;
                        }
                        if (ucy + uta > clipTop + clipHeight) {
                            uta = (clipTop + clipHeight) - ucy;
                        }
                        if (uta < 0) {
                            uta = 0;
                        }
                    }
                    if (brightnessChannel > 0 && uta > 0) {
                        g.setClip(ucc, ucy, brightnessChannel, uta);
                        // The whole strip is drawn shifted so that glyph x lands at the cursor.
                        // The clip set just before hides every other glyph.
                        int extent = (startX - circles[x]) + cursor;
                        g.drawImage(simg, extent, startY + yDelta, 20);
                        if (trackingClips) {
                            // Each record is 6 shorts: screen x, screen y, x offset into the
                            // strip, negated yDelta, full glyph width, and clipped height.
                            // clipRects must have room for every glyph and overlay recorded, and
                            // clipCount only grows here.
                            int xcbase = clipCount * 6;
                            clipRects[xcbase++] = (short) ucc;
                            clipRects[xcbase++] = (short) ucy;
                            clipRects[xcbase++] = (short) (ucc - extent);
                            clipRects[xcbase++] = (short) (-yDelta);
                            clipRects[xcbase++] = (short) cw;
                            clipRects[xcbase++] = (short) uta;
                            clipCount++;
                        }
                        if (circleIndex != -1 && oexp != null) {
                            SpriteDrawer.setAnimation(oexp, circleIndex, 0);
                            oexp[0] = sprite[1];
                            // The accent overlay is centred on the glyph horizontally and aligned
                            // to the run's top.
                            oaxis[23] = (short) (startX + cursor + (cw >> 1));
                            oaxis[24] = (short) startY;
                            int ucc2 = 0;
                            int ucy2 = 0;
                            int brightnessChannel2 = 176;
                            int uta2 = 204;
                            if (clipWidth > 0) {
                                if (ucc2 < clipX2) {
                                    brightnessChannel2 -= clipX2 - ucc2;
                                    ucc2 = clipX2;
                                }
                                if (ucc2 + brightnessChannel2 > clipX2 + clipWidth) {
                                    brightnessChannel2 = (clipX2 + clipWidth) - ucc2;
                                }
                                if (brightnessChannel2 < 0) {
                                    brightnessChannel2 = 0;
                                }
                            }
                            if (clipHeight > 0) {
                                if (ucy2 < clipTop) {
                                    uta2 -= clipTop - ucy2;
                                    ucy2 = clipTop;
                                }
                                if (ucy2 + uta2 > clipTop + clipHeight) {
                                    uta2 = (clipTop + clipHeight) - ucy2;
                                }
                                if (uta2 < 0) {
                                    uta2 = 0;
                                }
                            }
                            g.setClip(ucc2, ucy2, brightnessChannel2, uta2);
                            drawingOverlay = true;
                            SpriteDrawer.drawSprite(g, oexp, false);
                            drawingOverlay = false;
                            if (activeSpriteData == run) {
                                int xcbase2 = clipCount * 6;
                                // Overlay placement comes from a signed (x, y) byte pair per frame
                                // in ocircles. Its size comes from four bytes per frame in oicon,
                                // with both indexed by the current frame oaxis[1].
                                int xo = (oaxis[1] << 1);
                                int xb1 = ocircles[xo++];
                                int xb2 = ocircles[xo];
                                int xx2 = xb1 + oaxis[23];
                                int xy2 = xb2 + oaxis[24];
                                clipRects[xcbase2++] = (short) xx2;
                                clipRects[xcbase2++] = (short) xy2;
                                int xs = (oaxis[1] << 2);
                                clipRects[xcbase2++] = (short) oicon[xs++];
                                clipRects[xcbase2++] = (short) oicon[xs++];
                                clipRects[xcbase2++] = (short) oicon[xs++];
                                clipRects[xcbase2++] = (short) oicon[xs];
                                clipCount++;
                            }
                        }
                    }
                }
                cursor += cw + extraSpace;
            } else {
                // Codes outside the sheet advance by half of sdata[0] and draw nothing.
                cursor += sdata[0] >> 1;
            }
        }
        return cursor;
    }

    public static int getGlyphAdvance(Graphics g, Object[] sprite, byte charc) {
        byte[] sdata = (byte[]) sprite[0];
        short[] circles = (short[]) sprite[3];
        Image simg = (Image) sprite[1];
        int x;
        if (sdata[2] == 2 && charc == 46) {
            x = 26;
        } else if (sdata[2] == 4 && charc == 53) {
            x = 27;
        } else if (sdata[2] == 4 && charc == 48) {
            x = 28;
        } else if (sdata[2] == 1 && charc == 169) {
            x = 58;
        } else if (sdata[2] == 1 && charc == 174) {
            x = 59;
        } else if (sdata[2] == 1 && charc == 149) {
            x = 46 - sdata[4];
        } else {
            x = charc - sdata[4];
        }
        if (x < sdata[3] && x >= 0) {
            if (x == sdata[3] - 1) {
                return simg.getWidth() - circles[x];
            }
            return circles[x + 1] - circles[x];
        }
        return sdata[0] >> 1;
    }

    public static int getSpriteHeight(Graphics g, int index) {
        Object[] sprite = (Object[]) spriteSets[index];
        return ((byte[]) sprite[0])[1];
    }

    /**
     * Truncates text in place at the first glyph that would overflow. Returns that index, or -1 if
     * the whole text fits.
     */
    public static int findLineBreak(Graphics g, Object[] sprite, byte[] text, int maxw, int charipad) {
        int lineWidth = 0;
        int lastGlyph = byteLength(text);
        for (int i = 0; i < lastGlyph; i++) {
            int eox = lineWidth + getGlyphAdvance(g, sprite, text[i]);
            // Example: with maxw 20, pad 1, and 6-pixel glyphs, widths run 6, 13, 20 (which fits)
            // and then 27. So the text is cut at index 3.
            if (eox > maxw) {
                text[i] = 0;
                return i;
            }
            lineWidth = eox + charipad;
        }
        return -1;
    }

    public static int byteLength(byte[] bc1) {
        int i = 0;
        // Requires a 0 terminator inside the array, or the scan runs off the end.
        while (bc1[i] != 0) {
            i++;
        }
        return i;
    }

    /**
     * Expects a non-negative value and room for every digit plus the terminator after i. Example:
     * 305 at i 2 fills indices 2..4 with "305" and index 5 with 0.
     */
    public static void writeIntDigits(byte[] dest, int value, int i, int intx) {
        int start = i;
        int digit;
        do {
            digit = value % 10;
            value /= 10;
            dest[i++] = (byte) (digit + 48);
        }
        while (value != 0);
        dest[i] = 0;
        i--;
        // Digits were written least significant first; reverse them in place
        int mid = (start + i) >> 1;
        for (int k = start, j = i; k <= mid; k++, j--) {
            byte t = dest[k];
            dest[k] = dest[j];
            dest[j] = t;
        }
    }

    public static byte[] concatBytes(byte[] c1, byte[] c2) {
        int i = 0;
        int size = 0;
        while (c1[i] != 0) {
            i++;
            size++;
        }
        i = 0;
        while (c2[i] != 0) {
            i++;
            size++;
        }
        byte[] nar = new byte[size + 1];
        nar[size] = 0;
        i = 0;
        int j = 0;
        while (c1[i] != 0) {
            nar[j] = c1[i];
            i++;
            j++;
        }
        i = 0;
        while (c2[i] != 0) {
            nar[j] = c2[i];
            i++;
            j++;
        }
        return nar;
    }

    /**
     * Returns field n (counting from 0) between ind delimiters, or null when fewer than n
     * delimiters exist. Example: "a|bc|d" with '|' and n 1 gives "bc".
     */
    public static byte[] subBytesBetween(byte[] cs, byte ind, int n) {
        int i = 0;
        int count = 0;
        int endIndex = -1;
        int startIndex = -1;
        int stringLength = byteLength(cs);
        if (n == 0) {
            startIndex = 0;
        }
        while (i < stringLength) {
            if (cs[i] == ind) {
                if (startIndex != -1) {
                    endIndex = i;
                    break;
                }
                count++;
                if (count == n) {
                    startIndex = i + 1;
                }
            }
            i++;
        }
        if (startIndex != -1 && endIndex == -1) {
            endIndex = stringLength;
        }
        byte[] newString = null;
        if (startIndex != -1) {
            // This leaves one spare zero byte beyond the terminator.
            newString = new byte[endIndex - startIndex + 1 + 1];
            int j = 0;
            for (i = startIndex; i < endIndex; i++) {
                newString[j++] = cs[i];
            }
            newString[j] = 0;
        }
        return newString;
    }

    public static byte[] appendString(byte[] dest, String str) {
        // This uses the platform default encoding. A 0 byte inside str would cut the result short,
        // because concatBytes stops at it.
        byte[] src = str.getBytes();
        byte[] ca = new byte[src.length + 1];
        for (int i = 0; i < src.length; i++) {
            ca[i] = src[i];
        }
        ca[src.length] = 0;
        return concatBytes(dest, ca);
    }

    public static short pickSpriteVariant(Object[] sprite, boolean IN) {
        short[] d = (short[]) sprite[2];
        if (IN) {
            // When IN is set and the current variant is one of the pair starts, its partner is
            // returned without looking at the sprite.
            switch (actorStats[18]) {
                case 135:
                    return 136;
                case 137:
                    return 138;
                case 139:
                    return 140;
            }
        }
        if (d[18] != 2 && d[18] != 4) {
            return 49;
        }
        // Bit 2 of d[21] gives the facing, which is inverted for the four d[1] values below. A
        // horizontal stat opposing the facing wins over the vertical check.
        boolean flip = (d[21] & 2) != 0;
        if (d[1] == 74 || d[1] == 73 || d[1] == 108 || d[1] == 109) {
            flip = !flip;
        }
        if (actorStats[8] > 0 && flip || actorStats[8] < 0 && !flip) {
            if (IN) {
                return 140;
            }
            return 139;
        }
        if (actorStats[9] < 0) {
            if (IN) {
                return 136;
            }
            return 135;
        }
        if (IN) {
            return 138;
        }
        return 137;
    }

    public static void clipPanel(Graphics g) {
        if (clipActive != 0) {
            int tmin = 0;
            int tmax = 204;
            // Screen is 176x204. Example: with clipOffset 10, the clip is y 10, height 184 when
            // clamping is off, and y 0, height 194 when it is on.
            if (clampTopEnabled == 0) {
                tmin = clipOffset;
                tmax -= clipOffset;
            }
            g.setClip(0, tmin, 176, tmax - clipOffset);
        }
    }

    public static Object decodeSprite(byte[] data, Object[] outdt, int lastIndex) {
        int dPos = 0;
        Object[] dt = new Object[6];
        short[] scalars;
        // With outdt null, the full format is read: a table count byte, 4 bytes per table, a u16
        // entry count, a u16 pair count, then per entry a count byte and 3 bytes per pair. With
        // outdt given, only the tables, the u16 pair count and 2 bytes per pair are read, and
        // everything else is shared from outdt.
        if (outdt == null) {
            scalars = new short[3];
            scalars[0] = (short) (data[dPos++] & 0xFF);
        } else {
            scalars = (short[]) outdt[0];
        }
        dt[0] = scalars;
        byte[] colTables = new byte[scalars[0] << 2];
        dt[1] = colTables;
        for (int i = 0; i < (scalars[0] << 2); i++) {
            colTables[i] = data[dPos++];
        }
        int sprDataLen;
        byte[] sprData;
        if (outdt == null) {
            scalars[1] = (short) (((data[dPos] & 0xFF) << 8) | (data[dPos + 1] & 0xFF));
            dPos += 2;
            sprDataLen = ((data[dPos] & 0xFF) << 8) | (data[dPos + 1] & 0xFF);
            dPos += 2;
            sprData = new byte[(sprDataLen << 1) + scalars[1]];
        } else {
            sprDataLen = ((data[dPos] & 0xFF) << 8) | (data[dPos + 1] & 0xFF);
            dPos += 2;
            sprData = (byte[]) outdt[2];
        }
        dt[2] = sprData;
        byte[] colData = new byte[sprDataLen << 1];
        dt[3] = colData;
        short[] colCircles;
        if (outdt == null) {
            colCircles = new short[scalars[1]];
        } else {
            colCircles = (short[]) outdt[5];
        }
        dt[5] = colCircles;
        short cdataPos = 0;
        short ddataPos = 0;
        // Nibble-packed values follow the entry records; position counted in half-bytes
        int spriteData = (dPos + (sprDataLen * 3) + scalars[1]) << 1;
        int srcPos = (spriteData >> 1) + (sprDataLen >> 1);
        if ((sprDataLen & 1) != 0) {
            srcPos++;
        }
        if (lastIndex == -1) {
            lastIndex = scalars[1] - 1;
        }
        // A lastIndex of -1 means every entry. Otherwise entries past lastIndex are neither read
        // nor filled.
        for (int i = 0; i <= lastIndex; i++) {
            byte charCount = 0;
            if (outdt == null) {
                charCount = data[dPos++];
            } else {
                charCount = sprData[cdataPos];
                cdataPos += (charCount << 1) + 1;
            }
            if (outdt == null) {
                colCircles[i] = cdataPos;
            }
            if (outdt == null) {
                sprData[cdataPos++] = charCount;
            }
            for (int j = 0; j < (charCount << 1); j += 2) {
                if (outdt == null) {
                    sprData[cdataPos++] = data[dPos++];
                    // The high nibble comes first. Shifting a signed byte right sign-extends it,
                    // so a high nibble reads as -8..7 while a low nibble reads as 0..15.
                    byte one = data[spriteData >> 1];
                    if ((spriteData & 1) == 0) {
                        one = (byte) (one >> 4);
                    } else {
                        one = (byte) (one & 0xF);
                    }
                    spriteData++;
                    sprData[cdataPos++] = one;
                }
                colData[ddataPos++] = data[dPos++];
                colData[ddataPos++] = data[dPos++];
            }
        }
        if (outdt != null) {
            byte[] recolor = (byte[]) outdt[3];
            for (int i = 0; i < ddataPos; i++) {
                // Reuse mode treats the data as per-byte deltas on outdt's colData. Byte addition
                // wraps modulo 256.
                colData[i] += recolor[i];
            }
        }
        if (outdt == null) {
            dPos = srcPos;
        }
        if (outdt == null) {
            scalars[2] = (short) ((((data[dPos] & 0xFF) << 8) + (data[dPos + 1] & 0xFF)));
            dPos += 2;
            Object[] srs = new Object[scalars[2]];
            dt[4] = srs;
            for (int i = 0; i < scalars[2]; i++) {
                int spp = data[dPos++] & 0xFF;
                short[] sprr = new short[spp + 1];
                srs[i] = sprr;
                sprr[0] = (short) spp;
                for (int k = 1; k < sprr[0] + 1; k++) {
                    sprr[k] = (short) ((((data[dPos] & 0xFF) << 8) + (data[dPos + 1] & 0xFF)));
                    dPos += 2;
                }
            }
        } else {
            dt[4] = outdt[4];
        }
        return dt;
    }

    public static void drawCell(Graphics g, int outcardIndex, int actOut, int prog, boolean tentative, int shop2) {
        // Faces repeat every 16 indices, so each face array needs at least 16 images.
        int out = outcardIndex % 16;
        // Example: actOut 1 and prog 50 give x 44. The lift is symmetric about 200: progress 150
        // and 250 both give y 57.
        int x = ((actOut * 100) + prog) * 38 / 100;
        x -= 13;
        int y = 66;
        int h = 200;
        h = h - ((actOut * 100) + prog);
        int hlift = h * 19 / 100;
        if (hlift < 0) {
            y += hlift;
        } else {
            y -= hlift;
        }
        g.setClip(0, 0, 176, 204);
        Image[] cardFaces = (actOut == 2) ? doorImages : bgImages;
        g.drawImage(cardFaces[out], x, y, 20);
        // Integer division makes the lift 0 for progress 195..205, so only that window gets the
        // button frame.
        if (hlift == 0) {
            g.setClip(x - 3, y - 3, 53, 53);
            int ox = x - 3;
            int oy = y - 3;
            g.drawImage(buttonImage, ox, oy + 3, 20);
            // Transform 2 mirrors the left edge strip onto the right. Transform 1 flips the top
            // strip onto the bottom.
            g.drawRegion(buttonImage, 0, 0, 3, 45 + 2, 2, ox + 45 + 2 + 3 + 3, oy + 3, 24);
            g.drawImage(buttonPressed, ox, oy, 20);
            g.drawRegion(buttonPressed, 0, 0, 45 + 8, 3, 1, ox, oy + 16 + 31 + 3, 20);
        } else {
            g.setClip(x - 1, y - 1, 48, 48);
            g.setColor(3092784);
            g.drawRect(x - 1, y - 1, 47, 47);
        }
        g.setClip(0, 0, 176, 204);
        if (tentative) {
            g.drawImage(cursorImage2, x + 23, y, 3);
        } else if (actOut == 2) {
            // The cursor badge wins when there is no scroll and shop2 is 0. The coin shows only
            // when shop2 is nonzero.
            if (scrollSpeed == 0 && shop2 == 0) {
                g.drawImage(cursorImage2, x + 23, y, 3);
            } else if (scrollSpeed == 0 && !tentative) {
                g.drawImage(coinImage, x + 23, y, 3);
            }
        }
        byte[] edi = null;
        short cardFace = cellTypes[outcardIndex];
        byte[] displayables = (byte[]) animSets[bankIndex];
        if (subState == 2 && (displayables[2] == cardFace || displayables[3] == cardFace)) {
            edi = getStringBytes(0, 1009);
        } else if (isKeyEnabled(cardFace)) {
            edi = getStringBytes(0, 1000);
        }
        if (edi != null) {
            drawAlignedText(g, 2, edi, x + 23, y + 23, 3);
        }
    }
}
