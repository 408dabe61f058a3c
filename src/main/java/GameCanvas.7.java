import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable {
    public static int gameState;
    public static long currentTime;
    public static long lastTime;
    public static boolean transitioning;
    public static boolean needsRedraw;
    public static int levelIndex;
    public static int cursor;
    public static int inputFlags;
    public static int cursorX;
    public static int animFrame3;
    public static byte[] bannerBytes;
    public static byte[] boardBytes;
    public static int animFrame4;
    public static int cursorIndex;
    public static long startTime;
    public static int subState2;
    public static int cameraY;
    public static int mapHeight;
    public static boolean bonusEnabled;
    public static boolean autoSave;
    public static boolean compact;
    public static byte[] byteTable;
    public static int currentBank;
    public static int checkpointX;
    public static short[] cameraState;
    public static int columnCount;
    public static int cursorY;
    public static int cursorX2;
    public static int boardTop;
    public static Object activeLayer;
    public static boolean paused;
    public static int nameCursor;
    public static Image backBuffer2;
    public static byte[] helpText;
    public static byte[] bulletBytes;
    public static Object[] spriteSets;
    public static short[] effectData;
    public static int itemCount;
    public static int scrollSpeed;
    public static Object[] menuItems;
    public static Object[] effectObjects;
    public static Image arrowImage;
    public static byte[] pageText;
    public static String linkUrl;
    public static int nameScrollX;
    public static int phase;
    public static boolean roundStarted;
    public static boolean slideActive;
    public static Object[] actors;
    public static int spriteCount;
    public static int teamSize;
    public static int chosenOption;
    public static int opponentSide;
    public static int inputDir;
    public static Object[] ballSet;
    public static short[] playerStats;
    public static Object activeMenu;
    public static Object[] cursorRef;
    public static short[] config;
    public static short[] leftStats;
    public static short[] effectFlags;
    public static int phaseCounter;
    public static int clampTopEnabled;
    public static int phaseTimer;
    public static boolean[] flags;
    public static short[] bonusPos;
    public static boolean inputLocked;
    public static Object[] cellSets;
    public static int[] scores;
    public static byte lastKey;
    public static long frameDelay;
    public static int timeLimit;
    public static boolean blocked;
    public static int resultDelay;
    public static Object[] frameSets;
    public static short[] coordTable;
    public static int frameA;
    public static int frameB;
    public static int mapExitIndex;
    public static boolean dirtyFrame;
    public static int delayTicks;
    public static byte[] activeData;
    public static Object[] ballSetFront;
    public static Object[] animTable;
    public static short[] actorStats;
    public static int currentPageId;
    public static byte[] resultText;
    public static int subState;
    public static byte resultType;
    public static int animFrame;
    public static int animFrame2;
    public static boolean actionPending;
    public static int bigImageLockIndex;
    public static short[] chosenLayout;
    public static boolean[] unlockFlags;
    public static boolean[] awardFlags;
    public static Image[] icons;
    public static boolean gameOver;
    public static boolean pageDirty;
    public static Graphics screenGraphics = null;

    /**
     * Returns false only for state 14, after the optional save. All other states, including
     * unlisted ones, return true.
     */
    public static boolean drawState(Graphics graphics) {
        switch (gameState) {
            case 14:
                if (autoSave) {
                    saveProgress(true);
                }
                return false;
            case 15:
                if (transitioning) {
                    drawSidePanel(graphics);
                }
                drawMenu(graphics, true);
                break;
            case 16:
                if (transitioning) {
                    graphics.setClip(0, 0, 176, 204);
                    drawSidePanel(graphics);
                    drawAlignedText(graphics, 0, getStringBytes(0, 100), 6, 7, 6);
                    drawTextLines(graphics, 2, helpText, 16, 36, 20, 144, false, -1);
                    bannerBytes = getStringBytes(0, 65);
                    // animFrame4 pages from 0 to 12. The last page has no board text.
                    boardBytes = animFrame4 == 12 ? null : getStringBytes(0, 24);
                }
                boolean needRedraw = false;
                boolean select = false;
                if ((inputFlags & 16400) != 0) {
                    // Stepping before page 0 or past page 12 leaves this screen through scene 3.
                    select = animFrame4 == 0;
                    animFrame4--;
                    needRedraw = true;
                } else if ((inputFlags & 360544) != 0) {
                    select = animFrame4 == 12;
                    animFrame4++;
                    needRedraw = true;
                } else if ((inputFlags & 131072) != 0) {
                    select = true;
                }
                if (needRedraw) {
                    helpText = getStringSegment(3, 0, animFrame4);
                    needsRedraw = true;
                }
                if (select) {
                    enterScene(3, -1, null);
                    break;
                }
                break;
            case 24:
                if (transitioning) {
                    graphics.setClip(0, 0, 176, 204);
                    drawSidePanel(graphics);
                }
                drawListScreen(graphics);
                break;
            case 25:
                Object[] row = (Object[]) spriteSets[2];
                Image[] images = (Image[])row[2];
                int selectedCount = 0;
                for (int s = 0; s < 16; s++) {
                    if (unlockFlags[s]) {
                        selectedCount++;
                    }
                }
                
                boolean anyFlagged = false;
                for (int s = 0; s < 3; s++) {
                    if (awardFlags[s]) {
                        anyFlagged = true;
                        break;
                    }
                }
                
                if (transitioning) {
                    if (anyFlagged) {
                        // The panel sits at 128 when items are unlocked, otherwise at 53. That
                        // puts cursorY at 80 or 5.
                        int panelY = selectedCount > 0 ? 128 : 53;
                        cursorY = panelY - 48;
                        
                        graphics.setClip(0, 0, 176, 204);
                        drawMap(graphics);
                        graphics.setClip(0, 0, 176, panelY);
                        drawSidePanel(graphics);
                        graphics.setClip(0, panelY, 0, 58);
                        drawSidePanel(graphics);
                        graphics.setClip(176, panelY, 176 - 176, 58);
                        drawSidePanel(graphics);
                        // The strip below the panel is 204 - panelY - 68 high, for example 8 when
                        // panelY is 128 and 83 when it is 53.
                        graphics.setClip(0, panelY + 58, 176, 204 - panelY - 58 - 10);
                        drawSidePanel(graphics);
                        graphics.setClip(0, 0, 176, 204);
                        graphics.setColor(0);
                        graphics.drawRect(-1, panelY - 1, 177, 59);
                        graphics.fillRect(2, panelY + 58, 176, 2);
                        graphics.fillRect(176, panelY + 2, 2, 58);
                        
                        graphics.drawImage(icons[0], itemCount, panelY + 10, 3);
                        byte[] titleBytes = concatBytes(appendString(getStringBytes(5, nameCursor), " "), getStringBytes(0, 1150));
                        // row[1] is switched to images[3] just for this title and put back to
                        // images[0] afterwards. Later text on the row then uses images[0] again.
                        row[1] = images[3];
                        drawAlignedText(graphics, 2, titleBytes, 88, panelY + 58 - 14, 17);
                        row[1] = images[0];
                    } else {
                        graphics.setClip(0, 0, 176, 204);
                        drawSidePanel(graphics);
                    }
                    drawAlignedText(graphics, 0, getStringBytes(0, 1078), 7, 7, 6);
                    if (selectedCount > 0) {
                        graphics.setClip(0, 0, 176, 204);
                        graphics.setColor(0);
                        graphics.fillRect(0, 58, 176, 38);
                        // Two items start at 35 and 94, spaced 59 apart. One item starts at 65.
                        int itemY = selectedCount == 2 ? 88 - 53 : 88 - 23;
                        for (int s = 0; s < 16; s++) {
                            if (unlockFlags[s]) {
                                drawThumbnail(graphics, 27 + s, itemY, 53);
                                itemY += 59;
                            }
                        }
                    }
                    if (subState == 2) {
                        bannerBytes = null;
                        boardBytes = getStringBytes(0, 1034);
                    } else {
                        bannerBytes = getStringBytes(0, 533);
                        boardBytes = getStringBytes(0, 53);
                    }
                }
                
                byte[] textBytes = subState == 2 ? resultText : (resultType == 3 ? getStringBytes(0, 1099) : getStringBytes(0, 1087));
                // animFrame2 & 3 gives a 4-frame cycle: frames 0 and 1 use images[3], frames 2 and
                // 3 use images[0].
                if ((animFrame2 & 3) < 2) {
                    row[1] = images[3];
                }
                drawAlignedText(graphics, 2, textBytes, 88, 28, 17);
                row[1] = images[0];
                if (selectedCount > 0) {
                    drawAlignedText(graphics, 2, getStringBytes(0, 1129), 88, 42, 17);
                }
                // itemCount slides in towards 136, slowing by 3 per frame down to a speed of 1.
                // For example, 200 at speed 10 gives 190, 183, 179, then steps of 1. The clamp
                // below stops it at 136.
                if (itemCount > 136) {
                    itemCount -= scrollSpeed;
                    if (scrollSpeed > 1) {
                        scrollSpeed -= 3;
                    }
                    if (scrollSpeed < 1) {
                        scrollSpeed = 1;
                    }
                    needsRedraw = true;
                }
                if (itemCount < 136) {
                    itemCount = 136;
                }
                animFrame2++;
                // Confirm is tested before the back keys and wins if both are set. In subState 2
                // it does nothing.
                if ((inputFlags & 131072) != 0) {
                    if (subState != 2) {
                        buildGameSetup(8, effectData);
                    }
                    break;
                }
                if ((inputFlags & 327712) != 0) {
                    if (subState == 2) {
                        if (currentPageId == -1) {
                            enterScene(3, -1, null);
                        } else {
                            enterScene(4, -1, null);
                        }
                    } else {
                        enterScene(3, -1, null);
                        if (compact) {
                            playSound(2);
                        } else {
                            playSound(3);
                        }
                    }
                }
                break;
            case 27:
                // The back buffer is rebuilt only on the first transition frame of phase 0 or when
                // the page is marked dirty. Other frames just copy it.
                if ((transitioning && phase == 0) || pageDirty) {
                    pageDirty = false;
                    prepareBackBuffer();
                    Graphics offscreen = backBuffer2.getGraphics();
                    if (nameScrollX == 3) {
                        drawTextLines(offscreen, 8, pageText, 88, 102, 3, 131, false, 0);
                    } else {
                        offscreen.setColor(16777215);
                        offscreen.fillRect(10, 15, 156, 161);
                        // Each page uses two images, menuItems[2n] and [2n+1]; for example, page 2
                        // uses 4 and 5. System.gc() is called before each decode.
                        int imageIndex = nameScrollX << 1;
                        System.gc();
                        offscreen.drawImage(SplashCanvas.loadImage((byte[])menuItems[imageIndex++], null, 0, false, false), 12, 17, 20);
                        System.gc();
                        offscreen.drawImage(SplashCanvas.loadImage((byte[])menuItems[imageIndex++], null, 0, false, false), 12, 95, 20);
                        drawTextLines(offscreen, 8, pageText, 88, 181, 17, 176, false, 0);
                    }
                    if (linkUrl != null) {
                        offscreen.setClip(0, 194, 176, 10);
                        offscreen.drawImage(arrowImage, 0, 204, 36);
                    }
                    System.gc();
                    Image frameImage = SplashCanvas.loadImage((byte[])effectObjects[nameScrollX], null, 0, false, true);
                    offscreen.setClip(0, 0, 176, 204);
                    offscreen.drawImage(frameImage, 88, 1, 17);
                }
                graphics.drawImage(backBuffer2, 0, 0, 20);
                if (phase == 0) {
                    if ((inputFlags & 262144) != 0) {
                        updateState();
                        break;
                    }
                    animFrame4 = nameScrollX;
                    // handleInput works on animFrame4, so the page index is copied in and back
                    // out. Bits 1 and 2 of its result mark a page step and also select the pressed
                    // arrow image drawn below.
                    int action = handleInput(4, 16400, 32832, true, linkUrl != null);
                    nameScrollX = animFrame4;
                    if ((action & 3) != 0) {
                        int urlIndex;
                        switch (nameScrollX) {
                            case 1:
                                urlIndex = 71;
                                linkUrl = "URL-ASP2";
                                break;
                            case 2:
                                urlIndex = 112;
                                linkUrl = "URL-PPTT";
                                break;
                            case 3:
                                urlIndex = 144;
                                linkUrl = "URL-OPERATOR";
                                break;
                            default:
                                urlIndex = 38;
                                linkUrl = "URL-RF06";
                                break;
                        }
                        pageText = getStringBytes(12, urlIndex);
                        // The key is swapped for the application property of that name. While
                        // linkUrl is null, no link arrow or box is drawn and no request is made.
                        linkUrl = getAppProperty2(linkUrl, true);
                        if (nameScrollX == 3) {
                            helpText = getStringBytes(12, 20);
                        } else {
                            helpText = getStringBytes(12, 0);
                        }
                    } else if ((action == 4 || (inputFlags & 131072) != 0) && linkUrl != null) {
                        // A failed platform request is printed and ignored, so the page stays
                        // open.
                        try {
                            ((MIDlet)cRockTheRim.app).platformRequest(linkUrl);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                    // currentTime >> 7 steps about every 128 ms, and % 8 gives 0..7. Values 5..7
                    // fold back to 3..1, so the arrows wobble 0,1,2,3,4,3,2,1. The red link box
                    // shows only on the 3 of 8 steps that were above 4, which makes it blink.
                    int pulse = (int)((currentTime >> 7) % 8L);
                    if (pulse > 4) {
                        pulse = 8 - pulse;
                        if ((action & 3) == 0 && linkUrl != null) {
                            graphics.setClip(0, 0, 176, 204);
                            graphics.setColor(16711680);
                            if (nameScrollX == 3) {
                                int textSize = drawTextLines(graphics, 8, helpText, 88, 160, 17, 176, true, 0);
                                // With the measure flag set, drawTextLines returns width in the
                                // low 16 bits and height in the high 16 bits. For example,
                                // 0x000C0050 gives width 80 and height 12, so the red box is 82
                                // wide and 14 tall before the extra 2.
                                int boxW = (textSize & 65535) + 2;
                                int boxH = (textSize >> 16 & 65535) + 2;
                                graphics.fillRect(88 - (boxW >> 1), 153 - (boxH >> 1) - 3, boxW, boxH + 2);
                                drawTextLines(graphics, 8, helpText, 88, 153, 3, 176, false, 0);
                            } else {
                                int textSize = drawTextLines(graphics, 8, helpText, 88, 109, 17, 106, true, 0);
                                int boxW = (textSize & 65535) + 2;
                                int boxH = (textSize >> 16 & 65535) + 2;
                                graphics.fillRect(88 - (boxW >> 1), 102 - (boxH >> 1) - 3, boxW, boxH + 2);
                                drawTextLines(graphics, 8, helpText, 88, 102, 3, 106, false, 0);
                            }
                        }
                    }
                    // The arrows sit at 172 + pulse and 4 - pulse. A set action bit draws the
                    // lower half of arrowImage (offset -27).
                    int leftX = 88 + 84 + pulse;
                    int rightShift = (action & 2) != 0 ? -27 : 0;
                    graphics.setClip(leftX - 16, 89, 16, 27);
                    graphics.drawImage(arrowImage, leftX - 16, 89 + rightShift, 20);
                    int leftShift = (action & 1) != 0 ? -27 : 0;
                    int rightX = 88 - 84 - pulse;
                    graphics.setClip(rightX, 89, 16, 27);
                    graphics.drawImage(arrowImage, rightX - 16, 89 + leftShift, 20);
                    break;
                }
                // Outside phase 0 the menu is drawn instead. Setting transitioning forces a full
                // redraw on the next frame.
                drawMenu(graphics, false);
                transitioning = true;
        }
        
        return true;
    }

    /**
     * Order per frame: actor updates, AI (phase 1, actors from 8 on), control switch, animation,
     * collisions, layer, then timers. Drawing comes before this frame's positions are stored in
     * the replay buffer.
     */
    public static void updateGame(Graphics graphics) {
        if (activeMenu != null) {
            actorStats[chosenOption] = config[13];
        }
        for (int idx = 0; idx < spriteCount; idx++) {
            SpriteDrawer.updateActor((Object[]) actors[idx]);
        }
        if (phase == 1) {
            for (int idx = 8; idx < spriteCount; idx++) {
                SpriteDrawer.updateAi((Object[]) actors[idx]);
            }
        }
        // The controlled player switches only with a menu active, a direction other than
        // config[0], outside state 10 and while input is not locked.
        if ((inputFlags & 2048) != 0 && activeMenu != null && config[0] != inputDir && gameState != 10 && !inputLocked) {
            SpriteDrawer.setControlled(SpriteDrawer.nearestActor(cursorRef));
        }
        for (int idx = 0; idx < spriteCount; idx++) {
            SpriteDrawer.advanceAnimation((Object[]) actors[idx]);
        }
        resolveCollisions();
        SpriteDrawer.updateLayer((Object[]) activeLayer, 0, false);
        resetCounters();
        updatePlayerMovement();
        if (phase == 1) {
            long timeLeft;
            // Any new direction other than -1 restarts the countdown from bonusPos[4] and clears
            // gameOver, so the time-out sound can play again.
            if (inputDir != lastKey && inputDir != -1) {
                lastKey = (byte)inputDir;
                frameDelay = bonusPos[4];
                gameOver = false;
            } else if (!slideActive && !inputLocked && !roundStarted) {
                // This is the smaller clock before this frame's elapsed time is taken off.
                // Comparing it with the value after catches each crossing of 2000 or 4000 ms
                // exactly once; for example, 2030 to 1990 crosses 2000.
                long timeLeft2 = frameDelay < timeLimit ? frameDelay : timeLimit;
                frameDelay -= currentTime - lastTime;
                if (frameDelay <= 0L) {
                    frameDelay = 0L;
                    if (!gameOver) {
                        startSound(10, true, false);
                        gameOver = true;
                    }
                }
                if (bonusPos[1] == 1) {
                    // The match clock runs only when bonusPos[1] is 1. The per-move countdown
                    // above always runs.
                    timeLimit = (int)((long)timeLimit - (currentTime - lastTime));
                    if (timeLimit <= 0) {
                        timeLimit = 0;
                        if (!gameOver) {
                            startSound(10, true, false);
                            gameOver = true;
                        }
                    }
                }
                timeLeft = frameDelay < timeLimit ? frameDelay : timeLimit;
                if (timeLeft2 > 2000L && timeLeft <= 2000L) {
                    if (effectFlags != null) {
                        effectFlags[8] |= 64;
                    }
                } else if (timeLeft2 > 4000L && timeLeft <= 4000L && effectFlags != null) {
                    effectFlags[8] |= 64;
                }
            }
            timeLeft = frameDelay < timeLimit ? frameDelay : timeLimit;
            // Both windows are open-ended and checked every frame. Frames shorter than 100 ms can
            // queue the same action more than once, and longer frames can step over a window
            // completely.
            if (timeLeft > 7000L && timeLeft < 7100L) {
                queueAction(33, 1);
            } else if (timeLeft > 3200L && timeLeft < 3300L) {
                queueAction(34, 1);
            }
        }
        if (phase == 1 || phase == 4) {
            // This local shadows the static field of the same name. The result checks both,
            // through the GameCanvas.blocked qualifier.
            boolean blocked = false;
            if (playerStats[18] == 1 || playerStats[18] == 2) {
                blocked = true;
            } else if (playerStats[18] == 0) {
                blocked = leftStats[17] == 2;
            } else if (playerStats[18] == 7 || playerStats[18] == 5) {
                blocked = playerStats[7] != 0;
            }
            if (!blocked && !GameCanvas.blocked) {
                // When time is up and the scores are level, 60000 ms is added and phase 9 takes
                // over. The result block at the bottom is skipped in phase 9.
                if (bonusPos[1] == 1 && timeLimit <= 0) {
                    if (scores[chosenOption] > scores[opponentSide]) {
                        advanceRound();
                    } else if (scores[opponentSide] > scores[chosenOption]) {
                        advanceAfterDefeat();
                    } else {
                        timeLimit = 60000;
                        phase = 9;
                        itemCount = 0;
                        resetScreenState();
                    }
                } else if (frameDelay <= 0L && phase == 1) {
                    if (actionPending) {
                        bigImageLockIndex = 3;
                    }
                    queueAction(2, 1);
                    phase = 8;
                    itemCount = 0;
                    resetScreenState();
                }
            }
        }
        drawGame(graphics, true);
        if (phase != 4) {
            // ring buffer of the last 30 frames of actor positions
            if (frameA == -1) {
                // frameA == -1 marks an empty buffer, so the first recorded frame goes to slot 0.
                // After that, frameB is the newest slot and frameA the oldest. When frameB catches
                // up, frameA moves on, so the oldest frame is overwritten.
                frameA = 0;
                frameB = 0;
            } else {
                ++frameB;
                if (frameB >= 30) {
                    frameB = 0;
                }
                if (frameB == frameA) {
                    ++frameA;
                    if (frameA >= 30) {
                        frameA = 0;
                    }
                }
            }
            Object[] frame = (Object[])frameSets[frameB];
            // coordTable holds two shorts per slot (camera x, camera y), so it needs 2 * 30
            // entries.
            coordTable[frameB << 1] = cameraState[0];
            coordTable[(frameB << 1) + 1] = cameraState[1];
            // Only actors 5..11 are recorded, 8 stat fields each, into the 7 arrays of the slot.
            for (int idx = 0; idx < 7; idx++) {
                short[] stats = (short[])frame[idx];
                Object[] actor = (Object[])actors[idx + 5];
                short[] source = (short[])actor[2];
                stats[0] = source[5];
                stats[1] = source[6];
                stats[2] = source[7];
                stats[3] = source[3];
                stats[4] = source[1];
                stats[5] = source[39];
                stats[6] = source[38];
                stats[7] = source[21];
            }
        }
        // -1 switches this block off. Otherwise the count drops by one every frame, whether or not
        // the result was taken.
        if (resultDelay != -1 && phase != 9) {
            short[] ballStats = (short[])((Object[])actors[4])[2];
            boolean ballSettled = true;
            if (ballStats[18] == 2) {
                // A ball in state 2 counts as settled once stats[27] reaches half of stats[26].
                // For example, with 40 it settles at 20. State 1 is never settled.
                ballSettled = ballStats[27] >= ballStats[26] >> 1;
            } else if (ballStats[18] == 1) {
                ballSettled = false;
            }
            short[] frontStats = (short[])ballSetFront[2];
            // Play moves on only when the ball is settled and time remains. In addition, either
            // the front set has reached 69 while sound is idle, or the delay has run out.
            if (ballSettled && timeLimit > 0 && (frontStats[18] == 69 && isSoundIdle(true) || resultDelay <= 0)) {
                boolean continuePlay = false;
                boardBytes = null;
                dirtyFrame = true;
                // A win needs both the target score bonusPos[2] and a lead of at least
                // bonusPos[3], and applies only when bonusPos[1] is 0. For example, with 21 and 2,
                // a score of 21–19 ends the round but 21–20 keeps play going.
                if (bonusPos[1] == 0 && scores[chosenOption] >= bonusPos[2] && bonusPos[3] <= scores[chosenOption] - scores[opponentSide]) {
                    advanceRound();
                } else if (bonusPos[1] == 0 && scores[opponentSide] >= bonusPos[2] && bonusPos[3] <= scores[opponentSide] - scores[chosenOption]) {
                    advanceAfterDefeat();
                } else {
                    mapExitIndex = 1;
                    continuePlay = true;
                    phase = 2;
                }
                if (continuePlay && flags[5]) {
                    animFrame = 0;
                    phaseCounter = 1;
                    phaseTimer = 0;
                    clampTopEnabled = 0;
                    measureTextArea();
                    if (delayTicks <= 0) {
                        if (((short[])((Object[])ballSetFront[3])[0])[0] == chosenOption) {
                            startSound(20, true, false);
                        } else {
                            startSound(21, true, false);
                        }
                    }
                    SpriteDrawer.setActive((Object[]) actors[4], true);
                    SpriteDrawer.setAnimation((Object[]) actors[4], 0);
                }
                resetScroll();
            }
            --resultDelay;
        }
        if (!roundStarted && phase != 4) {
            // There are two side timers. Index [2] counts down in ms, index [1] cycles 0,1,2, and
            // [3]/[4] are reset for the new step each time [2] runs out.
            for (int iter = 0; iter < 2; ++iter) {
                int[] timer = (int[])animTable[iter];
                if (timer[2] > 0) {
                    timer[2] = (int)((long)timer[2] - (currentTime - lastTime));
                    if (timer[2] <= 0) {
                        timer[0] = 0;
                        ++timer[1];
                        if (timer[1] >= 3) {
                            timer[1] = 0;
                        }
                        switch (timer[1]) {
                            case 0: {
                                timer[4] = 20;
                                timer[3] = 30000;
                                break;
                            }
                            case 1: {
                                timer[4] = 35;
                                timer[3] = 40000;
                                break;
                            }
                            case 2: {
                                timer[4] = 50;
                                timer[3] = 50000;
                            }
                        }
                        // restore the saved values of this side's modified players
                        for (int idx = 0; idx < teamSize << 1; ++idx) {
                            Object[] info = (Object[])((Object[])actors[8 + idx])[3];
                            short[] stats = (short[])info[0];
                            // Only this side's players with bit 1024 set are restored. Their six
                            // saved bytes go back into stats 18..23, and -1025 clears just bit
                            // 1024, so each restore happens once.
                            if (stats[0] != iter || (stats[8] & 1024) == 0) continue;
                            byte[] saved = (byte[])info[2];
                            stats[18] = saved[0];
                            stats[19] = saved[1];
                            stats[20] = saved[2];
                            stats[21] = saved[3];
                            stats[22] = saved[4];
                            stats[23] = saved[5];
                            stats[8] = (short)(stats[8] & -1025);
                        }
                    }
                }
            }
        }
        boolean skipPressed = (inputFlags & 327712) != 0;
        if (slideActive && (inputLocked || skipPressed)) {
            boolean allInPlace = true;
            // Without a skip, the slide ends only when every player from index 8 has info[9] == 7
            // and stands on its target (info[2], info[3]). With a skip, allInPlace stays true, so
            // the slide finishes in this same frame.
            if (!skipPressed) {
                for (int idx = 8; idx < 8 + (teamSize << 1); ++idx) {
                    Object[] row = (Object[])actors[idx];
                    short[] stats = (short[])row[2];
                    short[] info = (short[])((Object[])row[3])[0];
                    if (info[9] != 7 || info[2] != stats[5] || info[3] != stats[6]) {
                        allInPlace = false;
                        break;
                    }
                }
            } else {
                finishReplay(true);
                SpriteDrawer.resetLayer(ballSet, 0, 0, 0, 0, false, true);
                // The loop starts at 9, so actor 8 stays active after a skip.
                for (int idx = 9; idx < 8 + (teamSize << 1); ++idx) {
                    SpriteDrawer.setActive((Object[]) actors[idx], false);
                }
                inputFlags = 0;
            }
            if (allInPlace) {
                activeLayer = ballSet;
                slideActive = false;
                // The six assets are loaded only when no layout is chosen, but asset 19 is freed
                // either way.
                if (chosenLayout == null) {
                    loadAsset(10);
                    loadAsset(13);
                    loadAsset(15);
                    loadAsset(16);
                    loadAsset(20);
                    loadAsset(21);
                }
                freeAsset(19);
                for (int idx = 6; idx <= 7; ++idx) {
                    Object[] row = (Object[])actors[idx];
                    short[] stats = (short[])row[2];
                    SpriteDrawer.setAnimation(row, 1);
                    SpriteDrawer.updateActor(row);
                    SpriteDrawer.resetActor(row);
                    stats[28] = -1;
                    stats[29] = -1;
                }
                resetState();
                SpriteDrawer.setControlled((Object[]) cellSets[chosenOption]);
                for (int idx = 8; idx < 8 + (teamSize << 1); ++idx) {
                    Object[] row = (Object[])actors[idx];
                    short[] stats = (short[])row[2];
                    short[] info = (short[])((Object[])row[3])[0];
                    SpriteDrawer.setAnimation(row, 58);
                    // Side 0 players get state 7, all others get 6.
                    if (info[0] == 0) {
                        info[1] = 7;
                        continue;
                    }
                    info[1] = 6;
                }
                SpriteDrawer.setAnimation((Object[]) actors[5], 9);
                SpriteDrawer.resetLayer(ballSet, 0, 0, 0, 0, false, true);
                // The camera is centred on the player: 88 and 102 are half of the 176 x 204 screen
                // used by the clips.
                setCamera(playerStats[23] - 88, playerStats[24] - 102, 0);
            }
        }
        // The state update is held back while the slide runs.
        if (!slideActive && (inputFlags & 262144) != 0) {
            updateState();
        }
    }

    /**
     * Starts only when activeData is set. Unlike the mid-game restart in updateGame, this sets
     * delayTicks to 3000 and clampTopEnabled to 1.
     */
    public static void startRound() {
        if (activeData != null) {
            delayTicks = 3000;
            animFrame = 0;
            phaseCounter = 1;
            phaseTimer = 0;
            clampTopEnabled = 1;
            measureTextArea();
        }
    }

}
