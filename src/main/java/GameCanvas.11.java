import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    public static int gameState;
    public static boolean transitioning;
    public static boolean needsRedraw;
    public static int screenWidth;
    public static int screenHeight;
    public static int halfScreenWidth;
    public static long startTime;
    public static int halfScreenHeight;
    public static int effectMode;
    public static int effectFrame;
    public static int effectLength;
    public static Object bufferA;
    public static int lineIndex;
    public static int cursor2;
    public static int rowCount;
    public static Image[] buttonImages;
    public static short[] cameraState;
    public static int cursorX;
    public static int cursorY;
    public static int clipX;
    public static int clipY;
    public static Object currentLayer;
    public static int highScoreIndex;
    public static boolean paused;
    public static int mapCols;
    public static int mapRows;
    public static Image background;
    public static short[] cursorShorts;
    public static int bufferWidth;
    public static int bufferHeight;
    public static int bufferCols;
    public static int bufferRows;
    public static Image backBuffer2;
    public static Object[] spriteSets;
    public static Image[] doorImages;
    public static boolean menuOpen;
    public static Object[] actorSets;
    public static int spriteCount;
    public static Object[] ballSet;
    public static short[] actorStats;
    public static Object activeMenu;
    public static short[] config;
    public static short[] effectFlags;
    public static Object currentMessage;
    public static short[] choiceShorts;
    public static int clampTopEnabled;
    public static int clipOffset;
    public static short[] bonusPos;
    public static byte[] musicData;
    public static boolean flagO;
    public static Object cacheObjB;
    public static int levelClearTime;
    public static int subState;
    public static Image bigImageC;
    public static Thread gameThread;

    public static void drawItemCard(Graphics g, Image image, int x, int y, int index, boolean above) {
        g.setClip(0, 0, 176, 204);
        g.drawImage(image, x, y, 20);
        g.setColor(0);
        g.drawRect(x - 1, y - 1, 1 + 47, 1 + 47);
        short[] stats = (short[]) (((Object[]) ((Object[]) actorSets[index])[3])[0]);
        int tY;
        if (above) {
            // Above the card, the text sits one pixel plus the font height higher; below, it
            // starts at the card's bottom edge.
            tY = y - (1 + getSpriteHeight(g, 7));
        } else {
            tY = y + 48;
        }
        byte[] text = getStringBytes(1, stats[13]);
        splitText(
                g,
                (Object[]) (spriteSets[7]),
                text,
                70, 1
        );
        // Anchor 17 (TOP | HCENTER) centres the text under the 48-pixel card.
        drawAlignedText(g, 7, text, x + 23, tY, 17);
    }

    public static void drawThumbnail(Graphics g, int mapId, int x, int y) {
        // doorImages starts at map 27, so smaller ids give a negative index.
        int doorIndex = mapId - 27;

        g.setClip(0, 0, 176, 204);

        g.drawImage(doorImages[doorIndex], x, y, 20);
        g.setColor(0);
        g.drawRect(x - 1, y - 1, 1 + 47, 1 + 47);

        byte[] text = getLabelBytes(mapId);

        splitText(
                g,
                (Object[]) (spriteSets[7]),
                text,
                70, 1
        );

        drawAlignedText(g, 7, text, x + 23, y + 50, 17);
    }

    public static void drawScrollArrows(Graphics paramGraphics, boolean referenceImage,
            int bottomY, int randomOffset, int arrowBaseWidth, int arrowHeight,
            int spriteLeftEdge, int spriteRightEdge) {
        // bottomY is measured up from the bottom of the 204-pixel view. The arrows sit either side
        // of the centre, x 88, and move out by randomOffset.
        int topY = 204 - bottomY;
        int leftArrowX = 88 + spriteLeftEdge - randomOffset;
        int rightArrowX = 88 + spriteRightEdge + randomOffset;

        if (referenceImage) {
            int imageWidth = 7;
            int imageHeight = 5;

            // The same 7x5 region is drawn with transform 4 on the left and 5 on the right.
            paramGraphics.drawRegion(bigImageC, 0, 0, imageWidth, imageHeight,
                    4, leftArrowX, topY, Graphics.VCENTER | Graphics.RIGHT);
            paramGraphics.drawRegion(bigImageC, 0, 0, imageWidth, imageHeight,
                    5, rightArrowX, topY, Graphics.VCENTER | Graphics.LEFT);
        } else {
            int arrowHalfHeight = arrowHeight >> 1;

            // In the triangle fallback, each tip points outward by arrowBaseWidth from a base
            // arrowHeight tall.
            fillTri(paramGraphics,
                    leftArrowX - arrowBaseWidth, topY,
                    leftArrowX, topY + arrowHalfHeight,
                    leftArrowX, topY - arrowHalfHeight);

            fillTri(paramGraphics,
                    rightArrowX + arrowBaseWidth, topY,
                    rightArrowX, topY + arrowHalfHeight,
                    rightArrowX, topY - arrowHalfHeight);
        }
    }

    public static void fillTri(Graphics g, int x, int y, int x2, int y2, int x3, int y3) {

        g.fillTriangle(x, y, x2, y2, x3, y3);

    }

    public static void setScreen(Object[] p, int eff, int len) {
        // A new screen effect is ignored while mode 1 is running.
        if (effectMode == 1) {
            return;
        }

        bufferA = p;
        effectMode = eff;
        effectFrame = 0;
        effectLength = len;

        Object[] tdObj;
        switch (eff) {
            case 1:
                ActorManager.setActive(
                        (Object[]) actorSets[5],
                        true
                );
                lineIndex = (len >> 1);
                break;
            case 2:
                lineIndex = 64;
                cursor2 = 0;
                rowCount = 0;
                tdObj = (Object[]) ((Object[]) actorSets[4])[3];
                short[] tdSh = (short[]) ((Object[]) actorSets[4])[2];

                // Under these conditions actor 4 is reset to animation 36, frame 0, and made
                // inactive, but only if its stats[18] is 0.
                if ((p == activeMenu
                        || gameState == 10
                        || (subState == 2 && levelClearTime == 0)
                        || (subState != 2 && bonusPos[0] == 0))
                        && tdSh[18] == 0) {
                    ActorManager.setAnimation(
                            (Object[]) actorSets[4],
                            36,
                            0
                    );
                    ActorManager.setFrame((Object[]) actorSets[4], 0);
                    ActorManager.setActive(
                            (Object[]) actorSets[4],
                            false
                    );
                }
                break;
        }
    }

    public static void resetScreenState() {
        bufferA = null;
        effectMode = 0;
        effectFrame = 0;
        effectLength = 0;
        lineIndex = 0;
        cursor2 = 0;
        rowCount = 0;
    }

    public static void sortSprites() {
        int hack1 = 0;
        short[] cacheB = null;

        // Temporarily place the cached actor just behind the player while sorting
        if ((actorStats[18] == 2
                || actorStats[18] == 1)
                && cacheObjB != null) {
            cacheB = (short[]) ((Object[]) cacheObjB)[2];

            hack1 = cacheB[6];
            cacheB[6] = (short) (actorStats[6] - 1);
        }

        // Sorts musicData's actor indices by stats[6], smallest first. Ties are not swapped. Each
        // actor's resulting position is stored in its stats[25].
        for (int i = 0; i < spriteCount; i++) {
            short prevStats[] = (short[]) ((Object[]) actorSets[musicData[i]])[2];
            for (int j = i + 1; j < spriteCount; j++) {
                short sStats[] = (short[]) ((Object[]) actorSets[musicData[j]])[2];
                if (sStats[6] < prevStats[6]) {
                    byte tmp = musicData[j];
                    musicData[j] = musicData[i];
                    musicData[i] = tmp;
                    prevStats = (short[]) ((Object[]) actorSets[musicData[i]])[2];
                }
            }
            prevStats[25] = (short) (i);
        }

        if (cacheB != null) {
            cacheB[6] = (short) hack1;
        }
    }

    public static void loadMap(byte[] tdata, byte[] xdata, byte[] imageData,
            byte[] paletteData, byte[] imageData2, byte[] paletteData2) {
        int tSize;

        int offset = 0;

        mapCols = ((((int) tdata[offset]) & 255) << 8) + (((int) tdata[offset + 1]) & 255);
        offset += 2;
        tSize = ((((int) tdata[offset]) & 255) << 8) + (((int) tdata[offset + 1]) & 255);
        offset += 2;

        mapRows = tSize;
        if (xdata != null) {
            // The extra rows come from bytes 2-3 of xdata, the same big-endian layout as tdata's
            // row count.
            mapRows += ((((int) xdata[2]) & 255) << 8) + (((int) xdata[3]) & 255);
        }

        cameraState = new short[13];

        cameraState[0] = 0;
        cameraState[1] = 0;
        cameraState[2] = 0;
        cameraState[3] = 0;
        cameraState[4] = 0;
        cameraState[5] = 0;
        cameraState[6] = 0;
        cameraState[7] = 0;
        cameraState[8] = 0;
        cameraState[9] = 0;
        // Largest camera x and y, the map size in pixels minus the 176x204 view. For example, 40
        // columns give 320 - 176 = 144. A map smaller than the view gives a negative limit, which
        // drawMap clamps back to 0.
        cameraState[10] = (short) ((mapCols << 3) - 176);
        cameraState[11] = (short) ((mapRows << 3) - 204);
        cameraState[12] = 0;

        int tileTotal = mapCols * mapRows;
        cursorShorts = new short[tileTotal];

        int imageHeight = readBlockId(imageData);
        if (imageData2 != null) {
            imageHeight += readBlockId(imageData2);
        }
        background = Image.createImage(32, imageHeight);

        Graphics bg = background.getGraphics();

        int i;
        int dy;
        if (imageData2 == null) {
            // The value from readBlockId is used both as the sheet height in pixels and, divided
            // by 8, as the number of 8-pixel strips decoded one at a time.
            int tileCount = readBlockId(imageData) >> 3;
            dy = 0;
            for (int j = 0; j < tileCount; j++) {
                bg.drawImage(
                        ImageLoader.decodeImage(
                                imageData,
                                paletteData,
                                0,
                                true,
                                false,
                                dy,
                                dy + 8 - 1,
                                0,
                                false
                        ),
                        0,
                        dy,
                        20
                );
                dy += 8;
            }
        } else {
            // Background
            int height1 = readBlockId(imageData);

            int tilesCount1 = height1 >> 3;
            int tilesCount2 = tilesCount1 + (readBlockId(imageData2) >> 3);

            dy = 0;
            for (i = 0; i < tilesCount1; i++) {
                bg.drawImage(
                        ImageLoader.decodeImage(
                                imageData,
                                paletteData,
                                0,
                                true,
                                false,
                                dy,
                                dy + 8 - 1,
                                0,
                                false
                        ),
                        0,
                        dy,
                        20
                );
                dy += 8;
            }
            dy = 0;
            for (; i < tilesCount2; i++) {
                bg.drawImage(
                        ImageLoader.decodeImage(
                                imageData2,
                                paletteData2,
                                0,
                                true,
                                false,
                                dy,
                                dy + 8 - 1,
                                0,
                                false
                        ),
                        0,
                        dy + height1,
                        20
                );
                dy += 8;
            }
        }

        // End of the tile data held in the first block
        i = (tSize * mapCols << 1) + 4;

        for (int k = 0; k < tileTotal; k++) {
            //load tiles
            cursorShorts[k] = (short) ((tdata[offset] << 8) + (((int) tdata[offset + 1]) & 255));
            offset += 2;

            // Comparing tdata with xdata lets the switch happen once. Without xdata the end is
            // reached only on the last tile, so the null block is never read.
            if (offset >= i && tdata != xdata) {
                tdata = xdata;
                offset = 4;
            }
        }

        System.gc();
    }


    public static void resetScroll() {
        // Starting one whole buffer away makes the next drawMap redraw every tile.
        clipX = -bufferCols;
        clipY = -bufferRows;

        transitioning = true;
        needsRedraw = true;
    }

    public static void scrollCamera(int x, int y, int mode) {
        // After a pause the first call is turned from an eased mode (2, 3) into the matching
        // direct mode (0, 1), so the camera jumps instead of gliding.
        if (paused) {
            if (mode == 3) {
                mode = 1;
            } else if (mode == 2) {
                mode = 0;
            }

            paused = false;
        }

        // Modes 1 and 3 are relative to where the camera is heading: its position plus the pending
        // offset.
        if (mode == 1 || mode == 3) {
            x += cameraState[0] + cameraState[2];
            y += cameraState[1] + cameraState[3];
        }

        if (x < cameraState[8]) {
            x = cameraState[8];
        }
        if (x > cameraState[10]) {
            x = cameraState[10];
        }
        if (y < cameraState[9]) {
            y = cameraState[9];
        }
        if (y > cameraState[11]) {
            y = cameraState[11];
        }

        // Modes 2 and 3 store only the offset that updateScrollPhysics works off. Modes 0 and 1
        // move the camera at once.
        if (mode != 0 && mode != 1) {
            cameraState[2] = (short) (x - cameraState[0]);
            cameraState[3] = (short) (y - cameraState[1]);
        } else {
            cameraState[0] = (short) (x);
            cameraState[1] = (short) (y);
        }
    }

    public static void setOrigin(int x, int y) {
        cursorX = x;
        cursorY = y;
    }

    public static void updateCamera() {
        Object[] tdObj = (Object[]) currentLayer;
        short[] tdSh = (short[]) tdObj[2];

        int xShift, yShift;

        // Mode 0 follows the current layer's actor; mode 1 follows a target point.
        switch (cameraState[12]) {
            case 0:
                xShift = tdSh[23];
                yShift = tdSh[24];

                // Subtracting half the view (88, 102) centres the actor on screen.
                xShift -= 88;
                yShift -= 102;

                int d = 44;
                int dir = 0;
                Object[] tObj;
                short[] tSh;
                byte[] bData;
                if (tdSh[17] == 0) {
                    tObj = ((Object[]) tdObj[3]);
                    tSh = (short[]) tObj[0];

                    bData = (byte[]) tObj[2];
                    // Listed states lift the view by 70 or 35 pixels; others use byte 9 of the
                    // actor's data.
                    if (tdSh[18] == 24
                            || tdSh[18] == 25
                            || tdSh[18] == 26
                            || tdSh[18] == 26
                            || tdSh[18] == 28
                            || tdSh[18] == 18
                            || tdSh[18] == 30
                            || tdSh[18] == 31) {
                        yShift -= 70;
                    } else if (tdSh[18] == 14
                            || tdSh[18] == 15
                            || tdSh[18] == 20
                            || tdSh[18] == 21) {
                        yShift -= 35;
                    } else {
                        yShift -= (int) bData[9];
                    }

                    if (gameState != 10 && !menuOpen && (tSh[8] & 2) != 0) {
                        if (tSh[0] == 0) {
                            dir = 1;
                        } else {
                            dir = -1;
                        }
                    } else if (activeMenu != null && tSh[0] == config[0] && currentMessage != null) {
                        dir = choiceShorts[5] - tdSh[5];
                    }
                }

                // Ease the horizontal look-ahead towards the facing direction
                if (!menuOpen && !flagO) {
                    if (dir > 0) {
                        highScoreIndex += (d >> 2);
                        if (effectFlags[0] == 1) {
                            if (highScoreIndex > 0) {
                                highScoreIndex = 0;
                            }
                        } else {
                            if (highScoreIndex > d) {
                                highScoreIndex = d;
                            }
                        }
                    } else {
                        highScoreIndex -= (d >> 2);
                        if (effectFlags[0] == 0) {
                            if (highScoreIndex < 0) {
                                highScoreIndex = 0;
                            }
                        } else {
                            if (highScoreIndex < -d) {
                                highScoreIndex = -d;
                            }
                        }
                    }
                } else {
                    if (dir > 0) {
                        highScoreIndex += (d >> 2);
                        if (highScoreIndex > d) {
                            highScoreIndex = d;
                        }
                    } else {
                        highScoreIndex -= (d >> 2);
                        if (highScoreIndex < 0) {
                            highScoreIndex = 0;
                        }
                    }
                }

                scrollCamera(
                        xShift + highScoreIndex,
                        yShift,
                        2
                );
                break;
            case 1:
                ActorManager.update(
                        tdObj,
                        0,
                        false
                );

                xShift = tdSh[14];
                yShift = tdSh[15];
                // A negative coordinate means no target, and the camera is left where it is.
                if (xShift >= 0 && yShift >= 0) {
                    scrollCamera(
                            xShift - 88,
                            yShift - 102,
                            2
                    );
                }
                break;
        }
    }

    public static void updateScrollPhysics() {

        int al, ax;

        // Index i: position, i + 2: remaining offset, i + 4: velocity, i + 6: acceleration
        for (int i = 0; i <= 1; i++) {
            if (cameraState[i + 2] == 0) {
                cameraState[i + 4] = 0;
                cameraState[i + 6] = 0;
            } else {
                if (i == 0) {
                    ax = 2;
                } else {
                    ax = 2;
                }

                if (cameraState[i + 2] < 0) {
                    if (cameraState[i + 4] > 0) {
                        cameraState[i + 4] = 0;
                        cameraState[i + 6] = 0;
                    }

                    if (cameraState[i + 2] >= -10) {
                        if (cameraState[i + 6] < 0) {
                            cameraState[i + 6] = 0;
                        }
                        cameraState[i + 6] += ax;

                        // While ballSet is followed and stats[18] is 8, velocity snaps to that
                        // actor's value at 8 + i once acceleration would reach it.
                        if (currentLayer == ballSet) {
                            if (actorStats[18] == 8
                                    && actorStats[8 + i] <= cameraState[i + 4] + cameraState[i + 6]) {
                                cameraState[i + 4] = actorStats[8 + i];
                                cameraState[i + 6] = 0;
                            }
                        }
                    } else {
                        if (cameraState[i + 6] > 0) {
                            cameraState[i + 6] = 0;
                        }
                        cameraState[i + 6] -= ax;
                    }

                    al = cameraState[i + 6];
                    if (al == 0 && cameraState[i + 6] != 0) {
                        al = -1;
                    }
                    cameraState[i + 4] += al;

                    if (cameraState[i + 4] >= 0) {
                        cameraState[i + 4] = -1;
                    }
                    if (i == 0 && cameraState[i + 4] < -25) {
                        cameraState[i + 4] = -25;
                    }

                    if (cameraState[i + 4] < cameraState[i + 2]) {
                        cameraState[i + 4] = cameraState[i + 2];
                    }
                } else {
                    if (cameraState[i + 4] < 0) {
                        cameraState[i + 4] = 0;
                        cameraState[i + 6] = 0;
                    }

                    // Beyond 10 pixels from the target the camera speeds up; within 10 it slows
                    // down.
                    if (cameraState[i + 2] <= 10) {
                        if (cameraState[i + 6] > 0) {
                            cameraState[i + 6] = 0;
                        }
                        cameraState[i + 6] -= ax;
                    } else {
                        if (cameraState[i + 6] < 0) {
                            cameraState[i + 6] = 0;
                        }
                        cameraState[i + 6] += ax;
                    }

                    al = cameraState[i + 6];
                    if (al == 0 && cameraState[i + 6] != 0) {
                        al = 1;
                    }
                    cameraState[i + 4] += al;

                    // Velocity is kept at least 1 towards the target so the camera always reaches
                    // it. Capping velocity at the remaining offset stops it from overshooting.
                    if (cameraState[i + 4] <= 0) {
                        cameraState[i + 4] = 1;
                    }
                    // Only horizontal speed is capped, at 25 pixels per frame; vertical speed is
                    // limited only by the remaining offset.
                    if (i == 0 && cameraState[i + 4] > 25) {
                        cameraState[i + 4] = 25;
                    }

                    if (cameraState[i + 4] > cameraState[i + 2]) {
                        cameraState[i + 4] = cameraState[i + 2];
                    }
                }

                cameraState[i] += cameraState[i + 4];
            }
        }

    }

    public static void drawMap(Graphics g) {
        int xOff;
        int yOff;

        if (cameraState == null) {
            xOff = 0;
            yOff = 0;
        } else {
            // Negative positions, as with maps smaller than the view, are pulled back to 0 before
            // tile offsets are taken.
            if (cameraState[0] < 0) {
                cameraState[0] = 0;
            }
            if (cameraState[1] < 0) {
                cameraState[1] = 0;
            }

            xOff = cameraState[0] >> 3;
            yOff = cameraState[1] >> 3;
        }

        if (backBuffer2 == null) {
            int xPos, yPos;
            if (cameraState == null) {
                xPos = 0;
                yPos = 0;
            } else {
                xPos = cameraState[0] & 7;
                yPos = cameraState[1] & 7;
            }
            int index = (yOff * mapCols) + xOff;
            int drawY = -yPos + cursorY;
            // Twenty-three columns cover 176 pixels plus a partly shown tile; drawing stops at the
            // end of the tile array.
            int cols = 23;
            int rows = 26;

            for (int row = 0; row < rows; row++) {
                int rowStart = index;
                int drawX = -xPos + cursorX;
                for (int col = 0; col < cols; col++) {
                    if (index >= cursorShorts.length) {
                        return;
                    }

                    // Bits 0-12 hold the tile number and bits 13-14 the drawRegion transform. The
                    // background sheet is 32 pixels, or 4 tiles, wide. For example, tile 9 is read
                    // from sheet position (8, 16).
                    int tile = cursorShorts[index] & 0x1fff;
                    int transform = (cursorShorts[index] & 0x6000) >> 13;
                    int tileRow = tile >> 2;
                    g.drawRegion(background, tile - (tileRow << 2) << 3, tileRow << 3, 8, 8, transform, drawX, drawY, 20);
                    index++;
                    drawX += 8;
                    if (drawX + 8 > bufferWidth) {
                        drawX = 0;
                    }
                }
                index = rowStart + mapCols;
                drawY += 8;
                if (drawY + 8 > bufferHeight) {
                    drawY = 0;
                }
            }
        } else {
            int xOffset = xOff - clipX;
            int yOffset = yOff - clipY;
            Graphics tGraphics = backBuffer2.getGraphics();
            int firstRow = yOff;
            int lastRow = yOff + bufferRows - 1;
            // In game state 10 one fewer buffer row is refreshed.
            if (gameState == 10) {
                lastRow--;
            }
            if (lastRow >= mapRows) {
                lastRow = mapRows - 1;
            }
            int startCol = xOff;
            int startRow = firstRow;
            int endCol = xOff + bufferCols - 1;
            int endRow = lastRow;
            if (endCol >= mapCols) {
                endCol = mapCols - 1;
            }
            if (endRow >= mapRows) {
                endRow = mapRows - 1;
            }
            int index = (startRow * mapCols) + xOff;

            // Redraw only the rows and columns that scrolled into the wrapping buffer
            if (yOffset != 0) {
                if (yOffset < bufferRows && yOffset > -bufferRows) {
                    if (yOffset > 0) {
                        startRow = endRow - yOffset;
                        index = (startRow * mapCols) + xOff;
                    } else {
                        endRow = startRow - yOffset;
                    }
                } else {
                    // A jump of a whole buffer or more redraws every row, so the column pass is
                    // skipped.
                    xOffset = 0;
                }

                drawTileRegion(tGraphics, startCol, endCol, startRow, endRow, index);

                // The column pass then covers only the rows the row pass left out, so no tile is
                // drawn twice.
                if (xOffset != 0) {
                    if (yOffset > 0) {
                        endRow = startRow - 1;
                        startRow = firstRow;
                    } else {
                        startRow = endRow + 1;
                        endRow = lastRow;
                    }

                    index = (startRow * mapCols) + xOff;
                }
            }

            if (xOffset != 0) {
                if (xOffset < bufferCols && xOffset > -bufferCols) {
                    if (xOffset > 0) {
                        int oldStartCol = startCol;
                        startCol = endCol - xOffset;
                        index += startCol - oldStartCol;
                    } else {
                        endCol = startCol - xOffset;
                    }
                }

                drawTileRegion(tGraphics, startCol, endCol, startRow, endRow, index);
            }

            // The view is copied in up to four pieces when it straddles the buffer's wrap edge.
            // For example, with bufferWidth 192 and camera x 100, wrapX is 83. The copy then takes
            // 92 pixels from x 100 and 84 pixels from x 0.
            int srcX = cameraState[0] % bufferWidth;
            int srcY = cameraState[1] % bufferHeight;
            int wrapX = (srcX + 176 - 1) % bufferWidth;
            int wrapY = (srcY + 204 - 1) % bufferHeight;
            boolean bl4 = false;
            boolean bl5 = false;
            int firstWidth = bufferWidth - srcX;
            int firstHeight = bufferHeight - srcY;
            int n2 = cursorY;
            int n = firstHeight;
            // When clampTopEnabled is 0, nothing is drawn above clipOffset. The bottom always
            // stops at 204 - clipOffset. A height below 0 becomes 0, so setClip gets an empty
            // area.
            if (clampTopEnabled == 0 && n2 < clipOffset) {
                n2 = clipOffset;
            }
            if (n2 + n > 204 - clipOffset) {
                n = 204 - clipOffset - n2;
            }
            if (n < 0) {
                n = 0;
            }
            g.setClip(
                    cursorX,
                    n2,
                    firstWidth,
                    n
            );
            g.drawImage(
                    backBuffer2,
                    -srcX + cursorX,
                    -srcY + cursorY,
                    20
            );

            if (wrapX < srcX) {
                bl4 = true;
                n2 = cursorY;
                n = firstHeight;
                if (clampTopEnabled == 0 && n2 < clipOffset) {
                    n2 = clipOffset;
                }
                if (n2 + n > 204 - clipOffset) {
                    n = 204 - clipOffset - n2;
                }
                if (n < 0) {
                    n = 0;
                }
                g.setClip(
                        firstWidth + cursorX,
                        n2,
                        wrapX + 1,
                        n
                );
                g.drawImage(
                        backBuffer2,
                        firstWidth + cursorX,
                        -srcY + cursorY,
                        20
                );
            }

            if (wrapY < srcY) {
                bl5 = true;
                n2 = firstHeight + cursorY;
                n = wrapY + 1;
                if (clampTopEnabled == 0 && n2 < clipOffset) {
                    n2 = clipOffset;
                }
                if (n2 + n > 204 - clipOffset) {
                    n = 204 - clipOffset - n2;
                }
                if (n < 0) {
                    n = 0;
                }
                g.setClip(
                        cursorX,
                        n2,
                        firstWidth,
                        n
                );
                g.drawImage(
                        backBuffer2,
                        -srcX + cursorX,
                        firstHeight + cursorY,
                        20
                );
            }

            if (bl4 && bl5) {
                n2 = firstHeight + cursorY;
                n = wrapY + 1;
                if (clampTopEnabled == 0 && n2 < clipOffset) {
                    n2 = clipOffset;
                }
                if (n2 + n > 204 - clipOffset) {
                    n = 204 - clipOffset - n2;
                }
                if (n < 0) {
                    n = 0;
                }
                g.setClip(
                        firstWidth + cursorX,
                        n2,
                        wrapX + 1,
                        n
                );
                g.drawImage(
                        backBuffer2,
                        firstWidth + cursorX,
                        firstHeight + cursorY,
                        20
                );
            }

            // Recorded only after the copy, so the next frame compares against what the buffer now
            // holds.
            clipX = xOff;
            clipY = yOff;
        }
    }

    public static void drawTileRegion(Graphics g,
            int startCol, int endCol,
            int startRow, int endRow, int startIndex) {

        int rows = endRow - startRow + 1;
        int cols = endCol - startCol + 1;
        // A tile at column c lands at (c * 8) % bufferWidth in the buffer, so regions that cross
        // the wrap edge continue at 0.
        int k = (startRow << 3) % bufferHeight;
        for (int j = 0; j < rows; j++) {
            int kk = startIndex;
            int n = (startCol << 3) % bufferWidth;
            for (int i = 0; i < cols; i++) {
                int tile = cursorShorts[startIndex] & 0x1fff;
                int transform = (cursorShorts[startIndex] & 0x6000) >> 13;
                // Each tile sets its own 8x8 clip, so a clip left by an earlier call does not hide
                // it.
                g.setClip(
                        n,
                        k,
                        8,
                        8
                );
                int tileRow = tile >> 2;
                g.drawRegion(
                        background,
                        tile - (tileRow << 2) << 3,
                        tileRow << 3,
                        8,
                        8,
                        transform,
                        n,
                        k,
                        20
                );
                startIndex++;
                n += 8;
                if (n + 8 > bufferWidth) {
                    n = 0;
                }
            }
            startIndex = kk + mapCols;
            k += 8;
            if (k + 8 > bufferHeight) {
                k = 0;
            }
        }
    }

}
