import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

/**
 * All game state is held in static fields, so every method reads and writes the same shared values
 * rather than anything per instance.
 */
public final class GameCanvas extends Canvas implements Runnable {
    public static int gameState;
    public static boolean dirty;
    public static boolean needsRedraw;
    public static int cameraY;
    public static int cardCount;
    public static int inputFlags;
    public static int animFrame3;
    public static int stateValue;
    public static byte[] bannerBytes;
    public static byte[] boardBytes;
    public static int animFrame4;
    public static int cursorIndex;
    public static boolean hasUpdate;
    public static int subState2;
    public static int levelIndex;
    public static int lineIndex;
    public static int rowCount;
    public static Image[] bannerImages;
    public static int hudX;
    public static byte[] textBuffer;
    public static int currentBank;
    public static int checkpointX;
    public static int checkpointY;
    public static int columnCount;
    public static int cursorY;
    public static int nameCursor;
    public static short[] packedIds;
    public static Object[] dataTables;
    public static byte[] digitBuffer;
    public static byte[] workBytes;
    public static Object[] spriteSets;
    public static short cardSetId;
    public static short backgroundId;
    public static short[] speeds;
    public static int itemCount;
    public static Image blankImage;
    public static int phase;
    public static boolean suppressIdle;
    public static Object[] actorSets;
    public static int playerCount;
    public static boolean[] flags;
    public static short[] bonusPos;
    public static byte cardFactory;
    public static Object[] animTable;
    public static Object[] animSets;
    public static int bankIndex;
    public static int matchCount;
    public static int bonusCount2;
    public static short[] savedSpeeds;
    public static int difficulty;
    public static int currentPageId;
    public static byte[] roundTitleText;
    public static byte[] scoreText;
    public static byte[] roundLabelText;
    public static int subState;
    public static boolean roundWon;
    public static byte colorR;
    public static byte colorG;
    public static byte ambientCodeByte;
    public static boolean changed;
    public static int bannerStep;
    public static boolean[] newlyUnlocked;
    public static boolean[] newlyHinted;
    public static boolean pendingExit;
    public static InputStream resourceStream = null;
    public static Player[] players;
    public static Thread gameThread;

    /**
     * When ambientCodeByte is 0, hints 1 and 2 are allowed. When it is 1, only hint 2 is allowed.
     * Any other value allows none. advanceRound only raises this byte, so hints are only ever
     * lost.
     */
    public static boolean canShowHint(int i) {
        if (ambientCodeByte == 0) {
            if (i == 1 || i == 2) {
                return true;
            }
        } else if (ambientCodeByte == 1) {
            if (i == 2) {
                return true;
            }
        }

        return false;
    }

    public static void advanceAnimation(int i, int i2) {
        int[] anim = (int[]) animTable[i];
        // The layout is [0] current value, [4] its target, [2] a hold value that blocks further
        // steps while it is above 0, and [3] the hold value loaded on arrival.
        if (anim[2] <= 0) {
            anim[0] += i2;
            if (anim[0] >= anim[4]) {
                anim[0] = anim[4];
                anim[2] = anim[3];

                // Actor entries start at actorSets[8], with two per player.
                for (int i3 = 0; i3 < (playerCount << 1); ++i3) {
                    Object[] baseColors = (Object[]) ((Object[]) actorSets[8 + i3])[3];
                    short[] config = (short[]) baseColors[0];
                    // Bit 0x400 marks actors already boosted, so the boost runs once per actor.
                    // Each boost is taken from the base stats in statsSet, not from config.
                    if (config[0] == i && (config[8] & 0x400) == 0) {
                        byte[] statsSet = (byte[]) baseColors[2];
                        config[18] = (short) (statsSet[0] * 115 / 100);
                        config[19] = (short) (statsSet[1] * 125 / 100);
                        config[20] = (short) (statsSet[2] * 125 / 100);
                        config[21] = (short) (statsSet[3] * 115 / 100);
                        config[22] = (short) (statsSet[4] * 110 / 100);
                        config[23] = (short) (statsSet[5] * 110 / 100);

                        // The boosted values are capped at 127, the byte maximum. For example, a
                        // base of 110 times 125/100 gives 137, which is cut to 127.
                        for (int i4 = 18; i4 <= 23; ++i4) {
                            if (config[i4] > 127) {
                                config[i4] = (short) (127);
                            }
                        }

                        config[8] |= 0x400;
                    }
                }
            }
        }

    }

    /**
     * This stays true from the moment advanceAnimation reaches the target until something lowers
     * [2] to 0 or below.
     */
    public static boolean isAnimating(int i) {
        return ((int[]) animTable[i])[2] > 0;
    }

    public static void resetSpeeds() {
        if (savedSpeeds != null) {
            if (speeds == null) {
                // The array is sized for two entries per player, but only the first playerCount
                // entries are written. -1 fills them when there are no saved speeds.
                speeds = new short[playerCount << 1];
            }

            for (int i = 0; i < playerCount; ++i) {
                speeds[i] = savedSpeeds[i];
            }

            enterScene(7, -1, null);
        } else {
            if (speeds == null) {
                speeds = new short[playerCount << 1];
            }

            for (int i = 0; i < playerCount; ++i) {
                speeds[i] = -1;
            }

            enterScene(6, 7, null);
        }
    }

    public static void drawMenu(Graphics g) {
        // The text is only redrawn when dirty is set. Input is handled on every call.
        if (dirty) {
            wrapAndDrawText(g, 2, getStringSegment(8, 0, animFrame4), 16, 36, 20, 144, false, -1, getSpriteHeight(g, 2) - 1);
            byte[] bites = getStringBytes(0, 282);
            if (gameState != 8) {
                drawAlignedText(g, 0, bites, 6, 7, 6);
            }

            bannerBytes = getStringBytes(0, 65);
            if (animFrame4 == 1) {
                boardBytes = null;
            } else {
                boardBytes = getStringBytes(0, 24);
            }

        }

        boolean confirmed = false;
        // On option 0, a press in this mask group confirms instead of moving. Likewise on option 1
        // with the next group. Leaving either end of the two options therefore selects the current
        // one.
        if ((inputFlags & 16400) != 0) {
            if (animFrame4 == 0) {
                confirmed = true;
            }

            --animFrame4;
            needsRedraw = true;
        } else if ((inputFlags & 360544) != 0) {
            if (animFrame4 == 1) {
                confirmed = true;
            }

            ++animFrame4;
            needsRedraw = true;
        } else if ((inputFlags & 131072) != 0) {
            confirmed = true;
        }

        if (confirmed) {
            if (gameState == 8) {
                phase = 3;
                pendingExit = true;
                needsRedraw = true;
            } else {
                enterScene(3, -1, null);
            }

            // 3 lies outside the 0..1 range of this menu, so the cursor is parked once a choice is
            // made.
            animFrame4 = 3;
        }
    }

    public static short[] randomizeSlot(int i, int i2, int i3) {
        short[] slot = new short[4];
        slot[0] = (short) i;
        slot[1] = (short) i2;
        slot[2] = (short) i3;
        int j;
        // nextInt() can be negative, so k % n can come out negative. The k > 0 test below then
        // skips the walk, and negative rolls fall back to the first entry at offset j.
        int k = cRockTheRim.random.nextInt();
        switch (slot[0]) {
            case 0:
                j = 0;
                k %= 4;
                break;
            case 1:
                // The cases with "k %= 1" always leave k at 0, so they always point at offset j.
                j = 4043;
                k %= 7;
                break;
            case 2:
            default:
                j = 2373;
                k %= 15;
                break;
            case 3:
                j = 2171;
                k %= 2;
                break;
            case 4:
                j = 0;
                k %= 4;
                break;
            case 5:
                j = 569;
                k %= 5;
                break;
            case 6:
                j = 1724;
                k %= 2;
                break;
            case 7:
                j = 1372;
                k %= 1;
                break;
            case 8:
                j = 1480;
                k %= 2;
                break;
            case 9:
                j = 1118;
                k %= 2;
                break;
            case 10:
                j = 469;
                k %= 1;
        }

        byte[] prop = (byte[]) dataTables[9];
        int pos = j;
        int count = 0;
        // step past k zero-terminated entries starting at offset j
        if (k > 0) {
            int l = j;

            // There is no bound on l. The table must hold at least k zero bytes at or after j. For
            // example, j = 569 and k = 2 gives pos one past the second zero byte found from 569.
            while (true) {
                // Because of &&, count only increases on a zero byte, so count ends equal to k.
                if (prop[l] == 0 && ++count == k) {
                    pos = l + 1;
                    break;
                }

                ++l;
            }
        }

        slot[3] = (short) pos;
        return slot;
    }

    /**
     * The ids are 27..42, the same 16 ids that advanceRound checks as 27+i. Any other id gives 0.
     */
    public static short mapKeyIndex(int i) {
        byte j = 0;
        switch (i) {
            case 27:
                j = 101;
                break;
            case 28:
                j = 100;
                break;
            case 29:
                j = 94;
                break;
            case 30:
                j = 96;
                break;
            case 31:
                j = 93;
                break;
            case 32:
                j = 98;
                break;
            case 33:
                j = 91;
                break;
            case 34:
                j = 99;
                break;
            case 35:
                j = 88;
                break;
            case 36:
                j = 97;
                break;
            case 37:
                j = 102;
                break;
            case 38:
                j = 92;
                break;
            case 39:
                j = 87;
                break;
            case 40:
                j = 90;
                break;
            case 41:
                j = 89;
                break;
            case 42:
                j = 95;
        }

        return (short) j;
    }

    public static void loadRoundText() {
        byte[] bankInfo = (byte[]) animSets[bankIndex];
        roundTitleText = null;
        byte[] prefix = getStringBytes(0, 948);
        byte[] part = getStringBytes(0, 957);
        byte roundCount = bankInfo[1];
        // For example, roundCount 3 gives 5.
        int totalRounds = roundCount + (roundCount - 1);
        writeIntDigits(prefix, roundCount, 7, 1);
        writeIntDigits(part, totalRounds, 3, 1);
        roundTitleText = concatBytes(prefix, part);
        scoreText = null;
        prefix = getStringBytes(0, 962);
        part = getStringBytes(0, 972);
        byte[] suffix = getStringBytes(0, 976);
        writeIntDigits(part, matchCount, 2, 1);
        writeIntDigits(suffix, bonusCount2, 2, 1);
        byte[] joined = concatBytes(prefix, part);
        scoreText = concatBytes(appendString(joined, " - "), suffix);
        roundLabelText = null;
        prefix = getStringBytes(0, 933);
        // bankIndex is shown one-based.
        writeIntDigits(prefix, bankIndex + 1, 6, 2);
        // The wording depends on which counter has reached bankInfo[1]. Otherwise the next game
        // number is shown, e.g. matchCount 1 and bonusCount2 1 shows 3.
        if (matchCount == bankInfo[1]) {
            part = getStringBytes(0, 1057);
            roundLabelText = concatBytes(appendString(prefix, " "), part);
        } else if (bonusCount2 == bankInfo[1]) {
            part = getStringBytes(0, 1067);
            roundLabelText = concatBytes(appendString(prefix, " "), part);
        } else {
            byte[] countText = getStringBytes(0, 942);
            writeIntDigits(countText, matchCount + bonusCount2 + 1, 4, 1);
            prefix = appendString(prefix, " - ");
            roundLabelText = concatBytes(prefix, countText);
        }

    }

    public static void advanceRound() {
        roundWon = true;
        loadResources();
        phase = 7;
        itemCount = 0;
        changed = false;
        newlyUnlocked = new boolean[16];
        newlyHinted = new boolean[3];

        // remember what was locked before, to find what this round unlocks
        for (int i = 0; i < 16; ++i) {
            newlyUnlocked[i] = isKeyEnabled(27 + i);
        }

        for (int i = 0; i < 3; ++i) {
            newlyHinted[i] = canShowHint(i);
        }

        // The counter updates below must come after the snapshot loops and before the comparison
        // loops, or no change is detected.
        ++checkpointX;
        if (subState == 2) {
            ++matchCount;
            loadRoundText();
            advancePage();
            if (difficulty == 1) {
                // Each counter is only raised, never lowered, so a later round cannot undo an
                // earlier one.
                if (colorG < 2) {
                    colorG = (byte) 2;
                }

                if (ambientCodeByte == 0) {
                    ambientCodeByte = (byte) 1;
                }
            } else if (difficulty == 2) {
                if (ambientCodeByte == 1) {
                    ambientCodeByte = (byte) 2;
                }
            }
        } else {
            // colorR counts non-subState-2 rounds. The values 1, 2 and 3 each trigger one step.
            colorR = (byte) (colorR + 1);
            if (colorR == 1) {
                if (colorG == 0) {
                    colorG = (byte) 1;
                }

                if (ambientCodeByte == 0) {
                    ambientCodeByte = (byte) 1;
                }
            } else if (colorR == 2) {
                if (colorG == 1) {
                    colorG = (byte) 2;
                }
            } else if (colorR == 3) {
                if (ambientCodeByte == 1) {
                    ambientCodeByte = (byte) 2;
                }
            }
        }

        // An entry stays true only where isKeyEnabled was true before the counters changed and is
        // false now. Any such entry sets changed.
        for (int i = 0; i < 16; ++i) {
            newlyUnlocked[i] = newlyUnlocked[i] && !isKeyEnabled(27 + i);
            if (newlyUnlocked[i]) {
                changed = true;
            }
        }

        for (int i = 0; i < 3; ++i) {
            // This marks hints that were available before this round and are not now.
            newlyHinted[i] = newlyHinted[i] && !canShowHint(i);
            if (newlyHinted[i]) {
                changed = true;
            }
        }

        markDirty();
    }

    public static void advanceAfterDefeat() {
        roundWon = false;
        loadResources();
        phase = 7;
        itemCount = 0;
        if (subState == 2) {
            ++bonusCount2;
            loadRoundText();
            advancePage();
        }

        changed = false;
        markDirty();
    }

    /**
     * roundWon must be set before this call, because it chooses which clip to load. Both callers
     * set it first.
     */
    public static void loadResources() {
        unloadSound(9);
        unloadSound(11);
        unloadSound(12);
        unloadSound(13);
        unloadSound(14);
        unloadSound(15);
        unloadSound(16);
        unloadSound(17);
        unloadSound(19);
        unloadSound(20);
        unloadSound(21);
        // The old sounds are released and collected before the new clip is read, so both sets are
        // not held in memory at once.
        System.gc();
        int soundId;
        int resourceEnd;
        int resourceStart;
        if (roundWon) {
            soundId = 7;
            // The win and loss clips are adjacent ranges of "resources9": 0..373 for a loss and
            // 373..483 for a win.
            resourceEnd = 483;
            resourceStart = 373;
        } else {
            soundId = 6;
            resourceEnd = 373;
            resourceStart = 0;
        }

        storeSound(ResourceLoader.readResource(resourceEnd, resourceStart, "resources9", true), soundId);
        playSound(soundId);
    }

    public static void drawBanner(Graphics g, int x, int y) {
        // The clip is reset to the full 176x204 area before the early return, so it is reset even
        // after the banner has finished.
        g.setClip(0, 0, 176, 204);
        if (bannerStep > 2) {
            return;
        }
        int leftOffset;
        int rightOffset;
        switch (bannerStep) {
            case 1:
                leftOffset = 1;
                rightOffset = 0;
                break;
            case 2:
                leftOffset = 2;
                rightOffset = -3;
                break;
            default:
                leftOffset = 3;
                rightOffset = 0;
                break;
        }
        // bannerStep still advances when images are missing, so the banner ends after three calls
        // either way.
        if (bannerImages[0] == null) {
            bannerStep++;
            return;
        }
        // Steps 0..2 use image pairs at 2*step and 2*step+1, so bannerImages needs six entries.
        // Anchor 33 is BOTTOM|HCENTER and 17 is TOP|HCENTER.
        g.drawImage(bannerImages[bannerStep << 1], x + leftOffset, y, 33);
        g.drawImage(bannerImages[(bannerStep << 1) + 1], x + rightOffset, y, 17);
        bannerStep++;
    }

    public static int drawStatsPanel(Graphics g, int y, int px) {
        Object[] statsSet = (Object[]) spriteSets[2];
        byte[] layout = (byte[]) statsSet[0];
        int totalWidth = 0;
        int maxWidth = 0;
        int yPos = y;
        int stringIndex = -1;
        byte divider = 0;

        // In this state statsSet[1] is swapped for blankImage for the whole call. It must be
        // restored before the method returns.
        boolean restoreHpBar = gameState == 5 && subState2 == 0;
        Image originalHpBar = (Image) statsSet[1];
        if (restoreHpBar) {
            statsSet[1] = blankImage;
        }

        // First pass: labels
        int i;
        for (i = 0; i < 6; ++i) {
            if (gameState != 4 || i != 5) {
                if (i != 4 && i != 5) {
                    byte[] label;
                    switch(i) {
                        case 0:
                            stringIndex = 136;
                            divider = 5;
                            break;
                        case 1:
                            stringIndex = 220;
                            divider = 5;
                            break;
                        case 2:
                            stringIndex = 87;
                            divider = 5;
                            break;
                        case 3:
                            stringIndex = 98;
                            divider = 5;
                            break;
                        default:
                            stringIndex = -1;
                            divider = -1;
                    }

                    label = getStringBytes(divider, stringIndex);

                    if (i == 3 && ((short[])bonusPos)[1] == 1) {
                        if (blankImage != null) {
                            Object savedImage = null;
                            // When the whole-call swap is already active, it is not swapped again
                            // here. This keeps originalHpBar as the value restored at the end.
                            if (!restoreHpBar) {
                                savedImage = statsSet[1];
                                statsSet[1] = blankImage;
                            }
                            totalWidth = drawAlignedText(g, 2, label, 15, yPos, 20);
                            if (!restoreHpBar) {
                                statsSet[1] = savedImage;
                            }
                            yPos += px;
                        }
                    } else {
                        totalWidth = drawAlignedText(g, 2, label, 15, yPos, 20);
                        yPos += px;
                    }

                    if (totalWidth > maxWidth) {
                        maxWidth = totalWidth;
                    }
                }
            }
        }

        // Second pass: static/flag strings
        for (i = 0; i < 7; ++i) {
            // Only rows 2 and 3 pass this filter.
            if (i != 0 && i != 1 && i != 4 && i != 5 && i != 6) {
                switch(i) {
                    case 2:
                        stringIndex = 123;
                        break;
                    case 3:
                        stringIndex = 109;
                        break;
                    default:
                        break;
                }
                byte[] staticLabel = getStringBytes(5, stringIndex);
                totalWidth = drawAlignedText(g, 2, staticLabel, 15, yPos, 20);
                yPos += px;
                if (totalWidth > maxWidth) {
                    maxWidth = totalWidth;
                }
            }
        }

        // Third pass: values
        yPos = y;
        int valueX = 130;
        int highlightWidth = 0;
        for (i = 0; i < 6; ++i) {
            if ((gameState != 4 || i != 5) && i != 4 && i != 5) {
                if (i == 3) {
                    // This row is skipped, but yPos advances only when blankImage exists. That
                    // matches the label pass, which also advanced only then, so the columns stay
                    // aligned.
                    if (((short[])bonusPos)[1] == 1) {
                        if (blankImage != null) {
                           yPos += px;
                        }
                        continue;
                    } else {
                        switch (((short[])bonusPos)[i]) {
                            case 1:
                                writeIntDigits(digitBuffer, bonusPos[2], 0, 3);
                                byte[] var = getStringBytes(2, 112);
                                byte[] concatBuf = concatBytes(appendString(var, " "), digitBuffer);
                                if (i == 3 && ((short[])bonusPos)[1] == 1) {
                                    totalWidth = drawAlignedText(g, 0, appendString(var, " - "), 15, yPos, 20);
                                } else {
                                    totalWidth = drawAlignedText(g, 2, concatBuf, valueX, yPos, 17);
                                }
                                break;
                            case 2:
                                byte[] roundSuffix = getStringBytes(5, 157);
                                if (i == 3 && bonusPos[1] == 1) {
                                    totalWidth = drawAlignedText(g, 0, appendString(roundSuffix, " - "), 15, yPos, 20);
                                } else {
                                    totalWidth = drawAlignedText(g, 2, roundSuffix, valueX, yPos, 17);
                                }
                        }
                    }
                } else if (i == 0) {
                    // In subState 2, the first row shows currentPageId instead of the stored
                    // value.
                    int act = (subState == 2) ? currentPageId : bonusPos[i];
                    switch (act) {
                        case 0:
                            stringIndex = 630;
                            break;
                        case 1:
                            stringIndex = 619;
                            break;
                        case 2:
                            stringIndex = 611;
                            break;
                    }

                    totalWidth = drawAlignedText(g, 2, getStringBytes(0, stringIndex), valueX, yPos, 17);
                } else if (i == 1) {
                    switch (((short[])bonusPos)[i]) {
                        case 0:
                            stringIndex = 208;
                            break;
                        case 1:
                            stringIndex = 213;
                    }

                    totalWidth = drawAlignedText(g, 2, getStringBytes(5, stringIndex), valueX, yPos, 17);
                } else if (bonusPos[1] == 0) {
                    int value = bonusPos[i];
                    if (i == 4) {
                        value /= 1000;
                    }
                    writeIntDigits(digitBuffer, value, 0, 3);
                    totalWidth = drawAlignedText(g, 2, digitBuffer, valueX, yPos, 17);
                } else {
                    writeIntDigits(digitBuffer, bonusPos[i], 0, 3);
                    byte[] concatBuf = concatBytes(appendString(digitBuffer, " "), getStringBytes(5, 203));
                    totalWidth = drawAlignedText(g, 2, concatBuf, valueX, yPos, 17);
                }


                // The returned width is the width of the value on the row that animFrame4 selects.
                if ((animFrame4 == 0 && i == 0) || (animFrame4 == 2 && i == 2) || (animFrame4 == 3 && i == 3) || (animFrame4 == 1 && i == 1)) {
                    highlightWidth = totalWidth;
                }

                yPos += px;
            }
        }

        // Fourth pass: flags
        for (i = 0; i < 7; ++i) {
            if (i != 0 && i != 1 && i != 4 && i != 5 && i != 6) {
                stringIndex = (flags[i]) ? 30 : 34;

                totalWidth = drawAlignedText(g, 2, getStringBytes(0, stringIndex), valueX, yPos, 17);
                if (((animFrame4 == 5) && (i == 3)) || ((animFrame4 == 4) && (i == 2))
                        || ((animFrame4 == 1) && (i == 1))) {
                    highlightWidth = totalWidth;
                }
                yPos += px;
            }
        }

        if (restoreHpBar) {
            statsSet[1] = originalHpBar;
        }

        return highlightWidth;
    }

    public static byte[] getLabelBytes(int i) {
        int snum = -1;
        switch (i) {
            case 27:
                snum = 188;
                break;
            case 28:
                snum = 135;
                break;
            case 29:
                snum = 125;
                break;
            case 30:
                snum = 155;
                break;
            case 31:
                snum = 166;
                break;
            case 32:
                snum = 109;
                break;
            case 33:
                snum = 94;
                break;
            case 34:
                snum = 149;
                break;
            case 35:
                snum = 23;
                break;
            case 36:
                snum = 73;
                break;
            case 37:
                snum = 59;
                break;
            case 38:
                snum = 70;
                break;
            case 39:
                snum = 56;
                break;
            case 40:
                snum = 45;
                break;
            case 41:
                snum = 198;
                break;
            case 42:
                snum = 0;
        }

        // Ids outside 27..42 pass -1 here.
        return getStringBytes(1, snum);
    }

    /**
     * Levels are 0..2. Any other value leaves the previous parameters in place.
     */
    public static void setLevelParams(int i) {
        switch(i) {
            case 0:
                cardSetId = 236;
                backgroundId = 66;
                nameCursor = 16;
                break;
            case 1:
                cardSetId = 237;
                backgroundId = 67;
                nameCursor = 27;
                break;
            case 2:
                cardSetId = 238;
                backgroundId = 68;
                nameCursor = 42;
        }

    }

    public static void navigateBack() {
        switch(subState) {
            case 0:
                showScreen(8, null);
                break;
            case 1:
                enterScene(5, -1, null);
                break;
            case 2:
                // Going back to scene 4 requires a page and some progress, meaning a bank past the
                // first or a game already counted. Otherwise selection 11 is opened at position 0.
                if (currentPageId >= 0 && (bankIndex != 0 || matchCount != 0 || bonusCount2 != 0)) {
                    enterScene(4, -1, null);
                } else {
                    setSelection(11, 0);
                }
        }

    }

    public static void setClipRect(Graphics g, int x, int y, int w, int h) {
        int clip_ox = g.getClipX();
        int clip_oy = g.getClipY();
        int clip_sx = g.getClipWidth();
        int clip_sy = g.getClipHeight();
        if (x < clip_ox) {
            x = clip_ox;
        }

        if (y < clip_oy) {
            y = clip_oy;
        }

        if (x + w > clip_ox + clip_sx) {
            // The result is the intersection with the current clip. For example, clip 0,0,176,204
            // and a request of 170,10,20,20 gives 170,10,6,20. Disjoint areas give a width or
            // height of zero or less.
            w = clip_ox + clip_sx - x;
        }

        if (y + h > clip_oy + clip_sy) {
            h = clip_oy + clip_sy - y;
        }

        g.setClip(x, y, w, h);
    }

    public static void shiftPackedIds() {
        // lower the 13-bit id in each entry by 212, keeping the upper bits
        for (int i = 0; i < packedIds.length; i++) {
            // The low id must be at least 212 for the result to stay inside the 13-bit field. For
            // example, 0x2100 has a low id of 256, which becomes 44, giving 0x202C.
            int id = (packedIds[i] & 0x1fff) - 212;
            packedIds[i] &= ~0x1fff;
            packedIds[i] |= id;
        }
    }

    public static void queueAction(int i, int i2) {
        executeAction(i, i2, false);
    }

    public static void executeAction(int i, int i2, boolean inBattle) {
        // Outside gameState 8 nothing happens. Otherwise the third argument forces the action.
        // Without it, the action is dropped while phase is 7, or when i2 is 1 while suppressIdle
        // is set.
        if (gameState == 8 && ((i2 != 1 || !suppressIdle) && phase != 7 || inBattle)) {
            if (levelIndex == 2) {
                resetScreenState();
            }

            Object[] rimSet = (Object[]) actorSets[4];
            short[] rim = (short[]) rimSet[2];
            Animator.setAnimation(rimSet, i, 0);
            // rim[18] is cleared after the new animation is set and before the next one is queued
            // and playback starts.
            rim[18] = 0;
            Animator.setNextAnimation(rimSet, i2);
            Animator.setPlaying(rimSet, true);
        }

    }

    /**
     * When pos is -1, the saved cursor is restored. Otherwise the current cursor is saved first.
     * Only one level is kept, so two saves in a row lose the first.
     */
    public static void setSelection(int sub2, int pos) {
        subState2 = sub2;
        if (pos == -1) {
            animFrame4 = cursorIndex;
        } else {
            cursorIndex = animFrame4;
            animFrame4 = pos;
        }

        needsRedraw = true;
    }

}
