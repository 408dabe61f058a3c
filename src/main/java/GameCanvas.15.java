import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    public static int gameState;
    public static boolean transitionDone;
    public static boolean needsRedraw;
    public static int dialogFrames;
    public static int dialogDurationParam;
    public static Object streamBytes;
    public static long lastTickTime;
    public static byte[] boardBytes;
    public static int animFrame4;
    public static long lastFrameTime;
    public static int subState2;
    public static int currentTick;
    public static int points;
    public static int cursor2;
    public static Image[] buttonImages2;
    public static boolean clipActive;
    public static boolean autoSave;
    public static int checkpointX;
    public static int checkpointY;
    public static boolean compact;
    public static Image backBuffer2;
    public static byte[] digitBuffer;
    public static Object[] spriteSets;
    public static String statusText;
    public static int phase;
    public static short[] activeSpriteRow;
    public static boolean dialogShown;
    public static Object[] actorSets;
    public static int spriteCount;
    public static int opponentSide;
    public static short[] actorStats;
    public static Object activeMenu;
    public static Object[] cursorRef;
    public static short[] config;
    public static Object currentDialog;
    public static short[] dialogShorts;
    public static int phaseCounter;
    public static int clampTopEnabled;
    public static int phaseTimer;
    public static int livesY;
    public static boolean[] optionFlags;
    public static short[] bonusPos;
    public static boolean messageShown;
    public static int[] scores;
    public static byte lastKey;
    public static long frameDelay;
    public static int timeLimit;
    public static Image imageY;
    public static Image imageZ;
    public static Object[] animTable;
    public static short[] bombShorts;
    public static int shownSeconds;
    public static short[] cachedValues;
    public static int[] cachedCounts;
    public static Image bannerImage;
    public static Image[] imageSetA;
    public static Image[] explosionImages;
    public static boolean hitFlag;
    public static int explosionTimer;
    public static Object[] animSets;
    public static int bankIndex;
    public static int matchCount;
    public static int bonusCount2;
    public static short[] baseSpeeds;
    public static int difficulty;
    public static int currentPageId;
    public static int subState;
    public static byte colorR;
    public static byte colorG;
    public static byte ambientCodeByte;
    public static boolean controlsInverted;
    public static int animFrame;
    public static boolean isSmallImageShown;
    public static Image[] bigImages;
    public static boolean clearScreen;
    public static int bigImageLockIndex;
    public static byte[] dataH;
    public static byte[] dataI;
    public static int paletteIndex;
    public static int fadeStep;
    public static Object[] graphicsData;
    public static int phaseBeforePause;
    public static boolean pauseRequested;

    public static void paintHud(Graphics g) {
        // Draws the whole HUD on the 176x204 screen. Anchor 20 is TOP|LEFT and 24 is TOP|RIGHT,
        // and these values are used throughout.
        g.setClip(0, 0, 176, 204);
        g.drawImage(imageY, 3, 3, 20);
        // Transform 2 is Sprite.TRANS_MIRROR, so the right-hand frame is a mirrored copy of
        // imageY, anchored top-right at x 173.
        g.drawRegion(imageY, 0, 0, imageY.getWidth(), imageY.getHeight(), 2, 173, 3, 24);

        // le[3] and le[4] must be nonzero or the bar division throws. While animating, the fill is
        // 40*le[2]/le[3]; for example 10 of 40 gives fill 10, clipped from x 46, so the bar
        // shrinks toward its fixed end at x 56.
        final int[] le = (int[]) animTable[0];
        int ex;
        if (isAnimating(0)) {
            ex = 0;
            final int fill = 40 * le[2] / le[3];
            g.setClip(16 + (40 - fill), 14, fill, 2);
            SpriteDrawer.drawActor(g, (Object[]) actorSets[0], true);
            g.setClip(0, 0, 176, 204);
            SpriteDrawer.drawActor(g, (Object[]) actorSets[2], true);
        } else {
            ex = 40 * le[0] / le[4];
        }
        // The left bar always ends at x 55 and starts at 56-ex; ex 40 spans x 16..55, and ex 0
        // draws nothing.
        if (ex != 0) {
            final int i0 = 56 - ex;
            final int i1 = 55;
            g.setColor(16740096);
            g.drawLine(i0, 14, i1, 14);
            g.setColor(16466688);
            g.drawLine(i0, 15, i1, 15);
        }

        int ey;
        final int[] re = (int[]) animTable[1];
        if (isAnimating(1)) {
            ey = 0;
            // The animating clip starts at x 120 and grows rightward, mirroring the left clip that
            // ends at x 56.
            g.setClip(120, 14, 40 * re[2] / re[3], 2);
            SpriteDrawer.drawActor(g, (Object[]) actorSets[1], true);
            g.setClip(0, 0, 176, 204);
            SpriteDrawer.drawActor(g, (Object[]) actorSets[3], true);
        } else {
            ey = 40 * re[0] / re[4];
        }
        if (ey != 0) {
            final int i0 = 56 - ey;
            final int i1 = 55;
            // Right bar is mirrored around the screen width
            final int i2 = 176 - i0 - 1;
            // The mirror maps x to 175-x, so a full bar at 16..55 becomes 159..120.
            final int i3 = 176 - i1 - 1;
            g.setColor(16740096);
            g.drawLine(i2, 14, i3, 14);
            g.setColor(16466688);
            g.drawLine(i2, 15, i3, 15);
        }

        final int x0 = 72;
        final int x1 = 175 - x0;
        // Score and count images are rebuilt only when the value differs from its cache. Resetting
        // cachedCounts or cachedValues is what forces a redraw.
        for (int i = 0; i < 2; ++i) {
            if (scores[i] != cachedCounts[i]) {
                writeIntDigits(digitBuffer, scores[i], 0, 2);
                final Graphics graphics3 = explosionImages[i].getGraphics();
                graphics3.drawImage(imageY, -(x0 - 22), -3, 20);
                if (i == 0) {
                    // The left score is right-aligned at x 22 and the right score left-aligned at
                    // x 0, so both digits sit toward the screen centre.
                    drawAlignedText(graphics3, 6, digitBuffer, 22, 0, 24);
                } else {
                    drawAlignedText(graphics3, 6, digitBuffer, 0, 0, 20);
                }
                cachedCounts[i] = scores[i];
            }
            if (bombShorts[i] != cachedValues[i]) {
                Object o;
                // The side in opponentSide shows a fixed string instead of its bombShorts count.
                if (i == opponentSide) {
                    o = getStringBytes(4, 84);
                } else {
                    o = getStringBytes(1, bombShorts[i]);
                    findLineBreak(g, (Object[]) spriteSets[7], (byte[]) o, 35, 1);
                }
                final Graphics graphics4 = imageSetA[i].getGraphics();
                graphics4.drawImage(imageY, -14, -2, 20);
                if (i == 0) {
                    drawAlignedText(graphics4, 7, (byte[]) o, 0, 0, 20);
                } else {
                    drawAlignedText(graphics4, 7, (byte[]) o, 35, 0, 24);
                }
                cachedValues[i] = bombShorts[i];
            }
        }

        g.setClip(0, 0, 176, 204);
        g.drawImage(imageSetA[0], 17, 5, 20);
        g.drawImage(imageSetA[1], 159, 5, 24);
        g.drawImage(explosionImages[0], x0, 6, 24);
        g.drawImage(explosionImages[1], x1, 6, 20);

        // Picks a 10-pixel frame in the imageZ strip: 1 when lastKey names this side, 2 while
        // animating, otherwise 0. The image is shifted left by 10 per frame inside a 10x10 clip;
        // frame 2 draws at x -15, so strip pixels 20..29 land on x 5..14.
        final int a0 = (lastKey == 0) ? 1 : (isAnimating(0) ? 2 : 0);
        final int b0 = -10 * a0;
        g.setClip(5, 8, 10, 10);
        g.drawImage(imageZ, 5 + b0, 8, 20);

        final int a1 = (lastKey == 1) ? 1 : (isAnimating(1) ? 2 : 0);
        final int b2 = -10 * a1;
        g.setClip(161, 8, 10, 10);
        g.drawImage(imageZ, 161 + b2, 8, 20);

        // frameDelay is in milliseconds. The banner is rebuilt only when the whole-second value
        // changes, e.g. 9999 and 9001 both show 9.
        final int ticks = (int) (frameDelay / 1000L);
        if (ticks != shownSeconds) {
            final Graphics minibuffer = bannerImage.getGraphics();
            minibuffer.setColor(0);
            minibuffer.fillRect(0, 0, 16, 11);
            writeIntDigits(digitBuffer, ticks, 0, 2);
            final byte[] fontBytes = (byte[]) ((Object[]) spriteSets[5])[0];
            drawTextLines(minibuffer, 5, digitBuffer, 8, 5, 3, 0, byteLength(digitBuffer), 2);
            shownSeconds = ticks;
        }

        // Countdown box blinks during the last seconds
        g.setClip(0, 0, 176, 204);
        // frameDelay & 0x3FF is the time modulo 1024 ms. Below 11 s the box is blanked for the
        // first 333 ms of each 1024 ms window.
        if (frameDelay < 11000L && (frameDelay & 0x3FFL) < 333L) {
            g.setColor(0);
            g.fillRect(81, 4, 14, 9);
        } else {
            g.drawImage(bannerImage, 80, 3, 20);
        }

        // Below 10 s the border colour switches during the other 691 ms, so it alternates with the
        // blanked box.
        if (frameDelay < 10000L && (frameDelay & 0x3FFL) >= 333L) {
            g.setColor(16711680);
        } else {
            g.setColor(12105912);
        }
        g.drawLine(80, 3, 95, 3);
        g.drawLine(80, 4, 80, 13);

        // Uses the same test as the top-left edges, so all four border edges change colour
        // together.
        if (frameDelay < 10000L && (frameDelay & 0x3FFL) >= 333L) {
            g.setColor(16711680);
        } else {
            g.setColor(10263708);
        }
        g.drawLine(80, 13, 95, 13);
        g.drawLine(95, 4, 95, 13);

        if (bonusPos[1] == 1) {
            // Time limit shown as m:ss
            final int total = timeLimit / 1000;
            final int minutes = total / 60;
            final int seconds = total % 60;
            int n;
            if (minutes < 10) {
                n = 1;
            } else {
                n = 2;
            }
            writeIntDigits(digitBuffer, minutes, 0, n);
            // 58 is ASCII ':' and 48 below is ASCII '0', which pads single-digit seconds.
            digitBuffer[n++] = 58;
            if (seconds < 10) {
                digitBuffer[n++] = 48;
                writeIntDigits(digitBuffer, seconds, n++, 1);
            } else {
                writeIntDigits(digitBuffer, seconds, n, 2);
                n += 2;
            }
            drawTextLines(g, 2, digitBuffer, 88, 16, 17, 0, byteLength(digitBuffer), 1);
        }
    }

    /**
     * phaseBeforePause is stored before phase is overwritten with 3; reversing the order would
     * lose the phase to restore. Phases 5 and 7 are never switched away from here.
     */
    public static void updateState() {
        if (gameState == 8) {
            if (phase == 3) {
                if (subState2 == 9 || subState2 == 7 || subState2 == 8) {
                    animFrame4 = 1;
                }
            } else if (phase != 5) {
                if (phase != 7) {
                    setOrigin(0, 0);
                    phaseBeforePause = phase;
                    subState2 = 12;
                    phase = 3;
                    boardBytes = getStringBytes(0, 0);
                    needsRedraw = true;
                    animFrame4 = 0;
                    pauseRequested = true;
                }
            }
        } else if (gameState == 27) {
            phase = 1;
            subState2 = 16;
            animFrame4 = 0;
            if (phase == 1) {
                drawBackground(backBuffer2.getGraphics(), (byte)2);
            }
        } else if ((gameState == 3 && (subState2 == 10 || subState2 == 5)) || (gameState == 10 && subState2 == 8)) {
            animFrame4 = 1;
        }
    }

    /**
     * The array holds a signed count byte followed by 9 bytes per entry, so it needs at least
     * 1+9*count bytes. A count above 127 reads as negative and the allocation throws. It is parsed
     * only on the first call; later calls only advance.
     */
    public static void loadPages(final byte[] array) {
        if (animSets == null) {
            int n = 0;
            explosionTimer = array[n++];
            animSets = new Object[explosionTimer];
            for (int i = 0; i < explosionTimer; ++i) {
                final byte[] array2 = new byte[9];
                animSets[i] = array2;
                array2[0] = array[n++];
                array2[1] = array[n++];
                array2[2] = array[n++];
                array2[3] = array[n++];
                array2[4] = array[n++];
                array2[5] = array[n++];
                array2[6] = array[n++];
                array2[7] = array[n++];
                array2[8] = array[n++];
            }
        }
        advancePage();
    }

    /**
     * Requires animSets loaded and bankIndex below explosionTimer. array[1] is the target count:
     * reaching it with matchCount moves to the next bank, while reaching it with bonusCount2 only
     * restarts the current bank.
     */
    public static void advancePage() {
        final byte[] array = (byte[]) animSets[bankIndex];
        if (matchCount == array[1]) {
            matchCount = 0;
            bonusCount2 = 0;
            ++bankIndex;
            baseSpeeds = null;
        } else if (bonusCount2 == array[1]) {
            matchCount = 0;
            bonusCount2 = 0;
            baseSpeeds = null;
        } else if (matchCount == 0 && bonusCount2 == 0) {
            baseSpeeds = null;
        }
        // difficulty keeps the highest bank reached and is updated before the wrap. With 3 banks,
        // finishing bank 2 sets difficulty to 3 and then bankIndex to 0.
        if (bankIndex > difficulty) {
            difficulty = bankIndex;
        }
        if (bankIndex >= explosionTimer) {
            bankIndex = 0;
            currentPageId = -1;
        }
    }

    /**
     * Only actors from index 8 to spriteCount are tested, and the attacker itself is skipped. Only
     * targets whose slot 18 is 32 are affected.
     */
    public static void attackEntities(final Object[] array) {
        final short[] array2 = (short[]) array[2];
        final short[] array3 = (short[])((Object[]) array[3])[0];
        for (int i = 8; i < spriteCount; ++i) {
            if (actorSets[i] != array) {
                final Object[] array4 = (Object[]) actorSets[i];
                final short[] array5 = (short[]) array4[2];
                final short[] array6 = (short[])((Object[]) array4[3])[0];
                if (array5[18] == 32) {
                    final int n3 = cRockTheRim.random.nextInt() & 0xFF;
                    final int n4 = (activeMenu != null && (cursorRef == array || config[0] == array3[0])) ? 1 : 0;
                    // Shift binds after + and -, so this is (128 + attack - defence) / 2; for
                    // example 128+40-20 gives 74.
                    final int n5 = 128 + array3[18] - array6[21] >> 1;
                    // The row value is a multiplier over 64, so 64 keeps 74 unchanged. The roll
                    // below uses 0..127, making that a 74-in-128 hit chance.
                    final int n6 = (n4 != 0) ? (n5 * activeSpriteRow[31] >> 6) : (n5 * activeSpriteRow[30] >> 6);
                    if ((n3 & 0x7F) < n6) {
                        hitFlag = true;
                        SpriteDrawer.setState(array4, 46);
                    } else {
                        SpriteDrawer.setState(array4, 34);
                    }
                }
            }
        }
    }

    /**
     * Slot 18 selects the state, slot 27 counts steps and slot 26 holds the step total. Setup runs
     * while slot 20 or 19 is non-negative, and every stepping branch relies on it having set slot
     * 26 nonzero.
     */
    public static void updateEntity(final Object[] array) {
        final short[] array2 = (short[]) array[2];
        final short n = array2[18];
        final short n2 = array2[20];
        final short n3 = array2[19];
        if (n2 >= 0 || n3 >= 0) {
            switch (n) {
                case 0: {
                    SpriteDrawer.setVisible(array, true);
                    break;
                }
                case 1:
                case 5: {
                    SpriteDrawer.setVisible(array, false);
                    SpriteDrawer.setPosition(array, 0, 50, 0, 0);
                    array2[27] = 0;
                    array2[26] = 4;
                    break;
                }
                case 2:
                case 3: {
                    SpriteDrawer.setPosition(array, 88, 50, 0, 0);
                    array2[27] = 0;
                    array2[26] = 20;
                    break;
                }
                case 4: {
                    array2[27] = 0;
                    array2[26] = 4;
                    break;
                }
            }
        }
        else {
            switch (n) {
                case 1:
                case 5: {
                    if (array2[27] < array2[26]) {
                        // Slides x from 0 toward 88; with 4 steps x goes 0, 22, 44, 66, then snaps
                        // to 88.
                        SpriteDrawer.setPosition(array, array2[27] * 88 / array2[26], 50, 0, 0);
                        ++array2[27];
                        break;
                    }
                    SpriteDrawer.setPosition(array, 88, 50, 0, 0);
                    if (n == 5) {
                        SpriteDrawer.setState(array, 2);
                        break;
                    }
                    SpriteDrawer.setState(array, 3);
                    break;
                }
                case 2:
                case 3: {
                    if (array2[27] < array2[26]) {
                        // In state 3 the actor shows on steps where (step & 3) >= 2, so it blinks
                        // two frames on and two off. State 2 stays hidden for all 20 steps.
                        if (n == 3 && (array2[27] & 0x3) >= 2) {
                            SpriteDrawer.setVisible(array, true);
                        }
                        else {
                            SpriteDrawer.setVisible(array, false);
                        }
                        ++array2[27];
                        break;
                    }
                    if (n == 3) {
                        SpriteDrawer.setState(array, 0);
                        SpriteDrawer.setVisible(array, true);
                        break;
                    }
                    SpriteDrawer.setState(array, 4);
                    break;
                }
                case 4: {
                    if (array2[27] < array2[26]) {
                        // Slides from 88 toward 176 (110, 132, 154 with 4 steps), then state 0
                        // takes over without placing the actor at 176.
                        SpriteDrawer.setPosition(array, 88 + array2[27] * 88 / array2[26], 50, 0, 0);
                        ++array2[27];
                        break;
                    }
                    SpriteDrawer.setState(array, 0);
                    SpriteDrawer.setVisible(array, true);
                    break;
                }
            }
        }
        // The smaller of frameDelay and timeLimit is compared with 7100 below.
        final long n4 = (frameDelay < timeLimit) ? frameDelay : timeLimit;
        if (n != 0 && (array2[1] == 33 || array2[1] == 34) && (dialogShorts[18] == 14 || dialogShorts[18] == 15 || dialogShorts[18] == 16 || dialogShorts[18] == 25 || dialogShorts[18] == 26 || dialogShorts[18] == 20 || dialogShorts[18] == 21 || dialogShorts[18] == 22 || dialogShorts[18] == 31 || dialogShorts[18] == 26 || n4 > 7100L || actorStats[18] == 1 || actorStats[18] == 2 || actorStats[18] == 0 && (currentDialog == actorSets[6] || currentDialog == actorSets[7]) || phase == 4)) {
            SpriteDrawer.setState(array, 0);
        }
    }

    public static void drawTransition(final Graphics g) {
        // phaseCounter 1 closes the bars in 3 steps, 2 holds them, 3 opens them in 3 steps, and 0
        // draws nothing.
        switch (phaseCounter) {
            default: {
                break;
            }
            case 1: {
                if (animFrame < 3) {
                    // For example livesY 40 gives steps of 16 to 48, then a snap to exactly
                    // livesY+8.
                    phaseTimer += (livesY + 8) / 3;
                    ++animFrame;
                    break;
                }
                phaseTimer = livesY + 8;
                phaseCounter = 2;
                animFrame = 0;
                if (clampTopEnabled == 1) {
                    playSound(18);
                    break;
                }
                break;
            }
            case 2: {
                if (phase == 1 && !messageShown && !dialogShown) {
                    phaseCounter = 3;
                    phaseTimer = 40;
                    animFrame = 0;
                }
                phaseTimer = livesY;
                ++animFrame;
                break;
            }
            case 3: {
                if (animFrame < 3) {
                    // Integer division leaves a remainder; livesY 40 steps 40, 27, 14, 1, then
                    // snaps to 0 and sets transitionDone.
                    phaseTimer -= livesY / 3;
                    ++animFrame;
                    break;
                }
                phaseTimer = 0;
                phaseCounter = 0;
                animFrame = 0;
                transitionDone = true;
                break;
            }
        }
        if (phaseCounter != 0) {
            g.setClip(0, 0, 176, 204);
            g.setColor(0);
            if (animFrame == 0 || phaseCounter != 2 || isSmallImageShown || transitionDone) {
                // With clampTopEnabled nonzero only the bottom bar is drawn.
                if (clampTopEnabled == 0) {
                    g.fillRect(0, 0, 176, phaseTimer);
                }
                g.fillRect(0, 204 - phaseTimer, 176, phaseTimer);
            }
            // On even frames of the hold, the bar edge is two thin lines; otherwise it is a
            // 2-pixel strip plus a line.
            if (phaseCounter == 2 && (animFrame & 0x1) == 0x0) {
                final int n = phaseTimer;
                final int n2 = n + 3;
                final int n3 = 204 - phaseTimer - 1;
                final int n4 = n3 - 3;
                if (clampTopEnabled == 0) {
                    g.drawLine(0, n, 176, n);
                    g.drawLine(0, n2, 176, n2);
                }
                g.drawLine(0, n3, 176, n3);
                g.drawLine(0, n4, 176, n4);
            }
            else {
                final int n5 = phaseTimer + 1;
                final int n6 = n5 + 4;
                final int n7 = 204 - phaseTimer - 3;
                final int n8 = n7 - 3;
                if (clampTopEnabled == 0) {
                    g.fillRect(0, n5, 176, 2);
                    g.drawLine(0, n6, 176, n6);
                }
                g.fillRect(0, n7, 176, 2);
                g.drawLine(0, n8, 176, n8);
            }
            isSmallImageShown = false;
        }
    }

    public static void drawBackground(Graphics mb, byte mode) {
        // clipPanel runs before every mode, including the state changes in cases 0 and 3.
        clipPanel(mb);
        if (mode == 2) {
            mb.setClip(0, 0, 176, 204);
            final int n = 22;
            final int n2 = 25;
            // Tiles are 8x8 over 22 columns (176 px). The inner loop draws four rows per pass, so
            // 28 rows reach y 223 and rows past 204 fall outside the clip.
            for (int i = 0; i < n; ++i) {
                int n3 = 0;
                while (n3 < n2) {
                    mb.drawImage(buttonImages2[2], i << 3, n3++ << 3, 20);
                    mb.drawImage(buttonImages2[2], i << 3, n3++ << 3, 20);
                    mb.drawImage(buttonImages2[2], i << 3, n3++ << 3, 20);
                    mb.drawImage(buttonImages2[2], i << 3, n3++ << 3, 20);
                }
            }
            return;
        }
        int dim1 = 0;
        // bigImageLockIndex 0 sets up and moves to 1, 1 draws every call, and 3 paints white once
        // and sets -1 so later calls draw nothing.
        switch (bigImageLockIndex) {
            case 0: {
                if (mode == 1) {
                    drawMap(mb);
                    dataI = (byte[])graphicsData[0];
                    dataH = (byte[])graphicsData[1];
                }
                paletteIndex = 0;
                fadeStep = 0;
                bigImageLockIndex = 1;
                return;
            }
            case 1: {
                if ((mode == 0 || mode == 3)) {
                    mb.setClip(0, 0, 176, 204);
                    final int n4 = 22;
                    final int n5 = 25;
                    // Mode 0 steps tiles 0, 1, 2 and mode 3 steps 2, 1, 0. The index then stays at
                    // 2.
                    dim1 = ((mode == 0) ? paletteIndex : (3 - paletteIndex - 1));
                    for (int j = 0; j < n4; ++j) {
                        int n6 = 0;
                        while (n6 < n5) {
                            mb.drawImage(buttonImages2[dim1], j << 3, n6++ << 3, 20);
                            mb.drawImage(buttonImages2[dim1], j << 3, n6++ << 3, 20);
                            mb.drawImage(buttonImages2[dim1], j << 3, n6++ << 3, 20);
                            mb.drawImage(buttonImages2[dim1], j << 3, n6++ << 3, 20);
                        }
                    }
                    if (paletteIndex < 2) {
                        ++paletteIndex;
                    }
                    return;
                }
                if (mode == 1) {
                    // Horizontal color bands; each band's height comes from dataH
                    for (int k = 0, n7 = 0; k < 204; ) {
                        // dataI holds 59 codes per frame and paletteIndex cycles 0..5, so it needs
                        // 354 entries. Codes outside 0..25 give colour 0.
                        switch (dataI[n7 + paletteIndex * 59]) {
                            default: {
                                dim1 = 0;
                                break;
                            }
                            case 0: {
                                dim1 = 6156031;
                                break;
                            }
                            case 1: {
                                dim1 = 12646655;
                                break;
                            }
                            case 2: {
                                dim1 = 6877183;
                                break;
                            }
                            case 3: {
                                dim1 = 2807273;
                                break;
                            }
                            case 4: {
                                dim1 = 13367807;
                                break;
                            }
                            case 5: {
                                dim1 = 9762047;
                                break;
                            }
                            case 6: {
                                dim1 = 15597055;
                                break;
                            }
                            case 7: {
                                dim1 = 3859961;
                                break;
                            }
                            case 8: {
                                dim1 = 1754585;
                                break;
                            }
                            case 9: {
                                dim1 = 3333617;
                                break;
                            }
                            case 10: {
                                dim1 = 7598335;
                                break;
                            }
                            case 11: {
                                dim1 = 14089215;
                                break;
                            }
                            case 12: {
                                dim1 = 5434879;
                                break;
                            }
                            case 13: {
                                dim1 = 2280929;
                                break;
                            }
                            case 14: {
                                dim1 = 11204351;
                                break;
                            }
                            case 15: {
                                dim1 = 8319487;
                                break;
                            }
                            case 16: {
                                dim1 = 9040895;
                                break;
                            }
                            case 17: {
                                dim1 = 14875903;
                                break;
                            }
                            case 18: {
                                dim1 = 3596789;
                                break;
                            }
                            case 19: {
                                dim1 = 4123133;
                                break;
                            }
                            case 20: {
                                dim1 = 2544101;
                                break;
                            }
                            case 21: {
                                dim1 = 11925503;
                                break;
                            }
                            case 22: {
                                dim1 = 3070445;
                                break;
                            }
                            case 23: {
                                dim1 = 4713727;
                                break;
                            }
                            case 24: {
                                dim1 = 10483199;
                                break;
                            }
                            case 25: {
                                dim1 = 2017757;
                                break;
                            }
                        }
                        final byte b;
                        // Band heights from dataH must reach 204 within the 59 entries of a frame;
                        // otherwise reads pass into the next frame's codes.
                        k += (b = dataH[n7++]);
                        mb.setColor(dim1);
                        mb.fillRect(0, k - b, 176, k);
                    }
                    // While phase is 3 the bands stop cycling.
                    if (phase != 3) {
                        if (paletteIndex < 5) {
                            ++paletteIndex;
                        }
                        else {
                            paletteIndex = 0;
                        }
                        ++fadeStep;
                    }
                }
                return;
            }
            case 3: {
                mb.setColor(16777215);
                mb.fillRect(0, 0, 176, 204);
                bigImageLockIndex = -1;
                clearScreen = false;
            }
        }
    }

    /**
     * Black 11-pixel strips frame the 8 stacked images, which start at y 11. They meet the bottom
     * strip only if their heights total 182.
     */
    public static void drawSidePanel(final Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 176, 11);
        int n = 11;
        for (int i = 0; i < 8; ++i) {
            g.drawImage(bigImages[i], 0, n, 20);
            n += bigImages[i].getHeight();
        }
        g.fillRect(0, 193, 176, 11);
    }

    public static void resetState2() {
        checkpointX = (checkpointY = 0);
        bankIndex = 0;
        matchCount = (bonusCount2 = 0);
        baseSpeeds = null;
        difficulty = 0;
        currentPageId = -1;
        controlsInverted = false;
        colorR = (colorG = 0);
        ambientCodeByte = 0;
        // Persists the reset progression immediately.
        saveProgress(true);
    }

    /**
     * Returns true for buttons that must be ignored in the listed states. In gameState 5 with
     * bonusPos[1] equal to 1, only button 3 is blocked.
     */
    public static boolean isTutorialBlocked(int buttonId) {
        if (subState2 == 13 && (buttonId == 6 || buttonId == 0) && gameState == 8) {
            return true;
        }
        if (subState2 == 12 && subState == 2 && buttonId == 1 && gameState == 8) {
            return true;
        }
        if (gameState == 5 && bonusPos[1] == 1) {
            return buttonId == 3;
        }
        return false;
    }

    public static boolean isKeyEnabled(final int key) {
        // colorG 1 disables key 31, and colorG 2 disables keys 31 and 32, before any bank is
        // checked.
        if (colorG == 1) {
            if (key == 31) {
                return false;
            }
        }
        else if (colorG == 2 && (key == 31 || key == 32)) {
            return false;
        }
        for (int i = 0; i < explosionTimer; ++i) {
            final byte[] array = (byte[]) animSets[i];
            for (int j = 0; j < 2; ++j) {
                if (array[2 + j] == key) {
                    // The first bank listing the key decides: it stays enabled only until
                    // difficulty passes that bank. Keys listed by no bank are always disabled.
                    return difficulty <= i;
                }
            }
        }
        return false;
    }

}
