import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class GameCanvas extends Canvas implements Runnable
{
    public static int gameState;
    public static long currentTime;
    public static boolean needsRedraw;
    public static boolean stateChanged;
    public static int auxValue;
    public static int inputFlags;
    public static Object auxObject;
    public static long lastTickTime;
    public static byte[] bannerBytes;
    public static byte[] boardBytes;
    public static int pageIndex;
    public static long auxTime;
    public static int subState2;
    public static int auxIndex;
    public static boolean altTextMode;
    public static int cursorY;
    public static int auxCount;
    public static boolean auxFlag;
    public static Image background;
    public static short[] cursorShorts;
    public static Object[] spriteSets;
    public static Image titleImage;
    public static Image pressKeyImage;
    public static Object[] groupCache;
    public static short[] effectData;
    public static short[] cellTypes;
    public static Object[] stageData;
    public static Object[] bundleData;
    public static int itemCount;
    public static int scrollSpeed;
    public static byte[] statLabelBytes;
    public static byte[] levelBytes;
    public static byte[] statValueBytes;
    public static short pendingSwap;
    public static int playerCount;
    public static boolean[] flags;
    public static short[] bonusPos;
    public static Object[] animSets;
    public static int bankIndex;
    public static int subState;
    public static Image bigImageA;
    public static Image bigImageB;
    public static int animFrame2;
    public static Image bigImageC;
    public static Image[] icons;
    public static int bodyIndex;
    public static Player[] players;

    public static boolean paintState(Graphics g) {
        switch(gameState){
            case 2:
                g.drawImage(titleImage, 0, 0, 20);
                //闪烁提示
                if ((currentTime & 0x3ffL) < 500L) {
                    g.drawImage(pressKeyImage, 88, 122, 3);
                }
                if (subState2 == 0) {//白条展开
                    // itemCount 0..3 gives heights 1, 6, 11, 16, centred on y 175. The collapse
                    // below runs 16, 11, 6, 1.
                    int barHeight = 15 * itemCount / 3 + 1;
                    g.setColor(16777215);
                    g.fillRect(0, 175 - (barHeight >> 1), 176, barHeight);
                    if (itemCount == 3) {
                        subState2 = 1;
                        itemCount = 0;
                    }
                } else if (subState2 == 2) {//白条收起
                    int barHeight = -15 * itemCount / 3 + 16;
                    g.setColor(16777215);
                    g.fillRect(0, 175 - (barHeight >> 1), 176, barHeight);
                    if (itemCount == 3) {
                        subState2 = 3;
                        itemCount = 0;
                    }
                } else if (subState2 == 1) {//滚动文字
                    int textId;
                    if (flags[0]) {
                        if (altTextMode) {
                            textId = 314;
                        } else {
                            textId = 402;
                        }
                    } else if (altTextMode) {
                        textId = 344;
                    } else {
                        textId = 417;
                    }
                    byte[] text = getStringBytes(0, textId);
                    int textWidth = measureText(false, g, (Object[])spriteSets[2], text, -1, -1, 0, textLength(text), -1);
                    g.setColor(16777215);
                    g.fillRect(0, 167, 176, 16);
                    if (subState2 == 1) {
                        // itemCount grows by 4 per frame here (3 plus the ++ below). The text
                        // enters from x 176 and the phase ends once it is fully past the left
                        // edge, at 176 + textWidth.
                        drawAlignedText(g, 2, text, 176 - itemCount, 175, 6);
                        itemCount += 3;
                    }
                    if (subState2 == 1 && itemCount >= 176 + textWidth) {
                        itemCount = 0;
                        subState2 = 2;
                    }
                }
                // Runs after the resets above, so each new phase starts at 1. subState2 3 draws no
                // bar.
                itemCount++;
                if ((inputFlags & 0x50020) != 0) {
                    enterScene(3, -1, null);
                }
                break;

            case 3:
                paused(g);
                g.drawImage(bigImageA, 117, 0, 20);
                g.drawImage(bigImageB, 38, 126, 20);
                drawMenu(g, false);
                // Ensures the first frame of state 4 or 5 repaints the map and borders.
                needsRedraw = true;
                break;

            case 4:
            case 5:
                if (needsRedraw) {
                    Object[] group = (Object[])groupCache[bodyIndex];
                    cursorShorts = (short[])group[0];
                    background = (Image)group[1];
                    cursorY = 6;
                    g.setClip(0, 0, 176, 204);
                    drawMap(g);
                    g.setClip(0, 0, 176, 42);
                    paused(g);
                    g.setClip(0, 42, 0, 58);
                    paused(g);
                    g.setClip(176, 42, 176 - 176, 58);
                    paused(g);
                    g.setClip(0, 100, 176, 204 - 100 - 10);
                    paused(g);
                }
                byte[] data = (byte[])((Object[])spriteSets[2])[0];
                g.setColor(0);
                g.setClip(0, 0, 176, 204);
                g.fillRect(0, 34, 176, 8);
                g.fillRect(0, 100, 176, 20);
                g.drawImage(icons[bodyIndex], itemCount, 46, 3);//中间图
                //滑动回原位
                if (itemCount > 136) {
                    itemCount -= scrollSpeed;
                    if (scrollSpeed > 1) {
                        scrollSpeed -= 3;
                    }
                    if (scrollSpeed < 1) {
                        scrollSpeed = 1;
                    }
                    stateChanged = true;
                }
                if (itemCount < 136) {
                    itemCount = 136;
                }
                int n5 = -1;
                // Only bodies 0 to 2 have a name id.
                switch (bodyIndex) {
                    case 0:  n5 = 16;
                        break;
                    case 1:  n5 = 27;
                        break;
                    case 2:  n5 = 42;
                        break;
                    default:
                        break;
                }

                int nameWidth = drawAlignedText(g, 1, getStringBytes(5, n5), 88, 110, 3);

                byte[] hintText = null;
                // The hint replaces the board text only in state 5 for a body that canShowHint
                // accepts.
                if (!canShowHint(bodyIndex) || gameState != 5) {
                    boardBytes = getStringBytes(0, 24);
                }else{
                    hintText = getStringBytes(0, 1000);
                    boardBytes = null;
                }
                if (hintText != null) {
                    drawAlignedText(g, 2, hintText, 88, 86, 3);
                }

                // Row pitch of the stats panel, one less than data[1].
                int n7 = data[1] - 1;
                drawAlignedText(g, 0, getStringBytes(5, 70), 6, 7, 6);

                int panelWidth = drawStatsPanel(g, 125, n7);

                if (gameState == 5) {
                    g.setClip(0, 0, 176, 204);
                    int arrowY;
                    int leftX;
                    int rightX;
                    if (subState2 == 0) {
                        arrowY = 110;
                        int left = 84 - (nameWidth >> 1) + 4;
                        int right = 92 + (nameWidth >> 1);
                        // phase is animFrame2 % 4. Over an 8-frame cycle the arrows spread 0,1,2,3
                        // then 4,3,2,1 pixels outward from the name.
                        int phase = animFrame2 % 4 * 4 / 4;
                        if (animFrame2 % 8 >= 4) {
                            leftX = left - (4 - phase);
                            rightX = right + (4 - phase);
                        } else {
                            leftX = left - phase;
                            rightX = right + phase;
                        }
                        ++animFrame2;
                    }else{
                        // Points at row pageIndex of the stats panel, vertically centred on it.
                        arrowY = 125 + pageIndex * n7 + (data[1] >> 1) - 1;
                        leftX = 130 - (panelWidth >> 1) - 4 + 4;
                        rightX = 130 + (panelWidth >> 1) + 4;
                        arrowY++;
                    }
                    leftX -= 7;
                    // Transforms 4 and 5 turn the same 7x5 region into the left and right arrow.
                    // With anchor 6 (LEFT|VCENTER) the left arrow is shifted 7 pixels so it ends
                    // at leftX.
                    g.drawRegion(bigImageC, 0, 0, 7, 5, 4, leftX, arrowY, 6);
                    g.drawRegion(bigImageC, 0, 0, 7, 5, 5, rightX, arrowY, 6);
                }

                boolean confirmed = false;
                if (gameState == 5) {
                    if (subState2 == 0) {
                        int key = handleInput(3, 20500, 41280, true, true);
                        // The page cursor picks the body. Keys 1 and 2 replay the icon slide for
                        // the new one.
                        bodyIndex = pageIndex;
                        if (key == 1 || key == 2) {
                            itemCount = 176 + (icons[bodyIndex].getWidth() >> 1);
                            scrollSpeed = 26;
                            stateChanged = true;
                        }
                        bannerBytes = getStringBytes(0, 19);
                        if (!canShowHint(bodyIndex)){
                            boardBytes = getStringBytes(0, 0);
                        }else{
                            boardBytes = null;
                        }
                        if ((inputFlags & 0x20000) != 0) {
                            enterScene(3, -1, null);
                        }else if ((inputFlags & 0x50020) != 0 && !canShowHint(bodyIndex)) {
                            subState2 = 1;
                            pageIndex = 0;
                            stateChanged = true;
                        }
                    }else {
                        // Six option rows, pageIndex 0 to 5.
                        handleInput(6, 4100, 8448, true, true);
                        if ((inputFlags & 0xc050) != 0) {
                            if (pageIndex == 1) {
                                int cacheVal = -1;
                                if ((inputFlags & 0xc050) != 0) {
                                    switch (bonusPos[1]) {
                                        case 0:
                                        case 1: {
                                            // pendingSwap holds bonusPos[2] for the other mode, so
                                            // flipping bonusPos[1] between 0 and 1 restores the
                                            // size last used there. Any other bonusPos[1] becomes
                                            // -1.
                                            short saved = pendingSwap;
                                            pendingSwap = bonusPos[2];
                                            bonusPos[2] = saved;
                                            if (bonusPos[1] == 0) {
                                                cacheVal = 1;
                                                break;
                                            }
                                            cacheVal = 0;
                                            break;
                                        }
                                        default:
                                            break;
                                    }
                                    bonusPos[1] = (short) cacheVal;
                                }
                            } else if (pageIndex == 2) {
                                int sizeVal = -1;
                                // 0x4010 and 0x8040 together make up the 0xc050 test above, so one
                                // branch always runs and sizeVal never stays -1. Sizes cycle
                                // 11/15/21 in mode 0 and 3/5/7 otherwise; an unknown value
                                // restarts at 11 or 3.
                                if ((inputFlags & 0x4010) != 0) {
                                    if (bonusPos[1] == 0) {
                                        switch (bonusPos[2]) {
                                            case 11: sizeVal = 21; break;
                                            case 15: sizeVal = 11; break;
                                            case 21: sizeVal = 15; break;
                                            default: sizeVal = 11; break;
                                        }
                                    } else {
                                        switch (bonusPos[2]) {
                                            case 3: sizeVal = 7; break;
                                            case 5: sizeVal = 3; break;
                                            case 7: sizeVal = 5; break;
                                            default: sizeVal = 3; break;
                                        }
                                    }
                                } else if ((inputFlags & 0x8040) != 0) {
                                    if (bonusPos[1] == 0) {
                                        switch (bonusPos[2]) {
                                            case 11: sizeVal = 15; break;
                                            case 15: sizeVal = 21; break;
                                            case 21: sizeVal = 11; break;
                                            default: sizeVal = 11; break;
                                        }
                                    } else {
                                        switch (bonusPos[2]) {
                                            case 3: sizeVal = 5; break;
                                            case 5: sizeVal = 7; break;
                                            case 7: sizeVal = 3; break;
                                            default: sizeVal = 3; break;
                                        }
                                    }
                                }
                                bonusPos[2] = (short) sizeVal;
                            } else {
                                boolean toggle = false;
                                int slot = -1, maxValue = -1, minValue = -1;
                                switch (pageIndex) {
                                    // Pages 0 and 3 cycle bonusPos[0] in 0..2 and bonusPos[3] in
                                    // 1..2, wrapping both ways. Pages 4 and 5 toggle flags[2] and
                                    // flags[3].
                                    case 0: slot = 0; maxValue = 2; minValue = 0; break;
                                    case 3: slot = 3; maxValue = 2; minValue = 1; break;
                                    case 4: toggle = true; slot = 2; break;
                                    case 5: toggle = true; slot = 3; break;
                                    default: break;
                                }
                                if (toggle) {
                                    flags[slot] = !flags[slot];
                                } else if ((inputFlags & 0x4010) != 0) {
                                    --bonusPos[slot];
                                    if (bonusPos[slot] < minValue) {
                                        bonusPos[slot] = (short) maxValue;
                                    }
                                } else {
                                    ++bonusPos[slot];
                                    if (bonusPos[slot] > maxValue) {
                                        bonusPos[slot] = (short) minValue;
                                    }
                                }
                            }
                            stateChanged = true;
                        }

                        if ((inputFlags & 0x20000) != 0){
                            subState2 = 0;
                            pageIndex = bodyIndex;
                            stateChanged = true;
                        }else if ((inputFlags & 0x50020) != 0 && !canShowHint(bodyIndex)) {
                            confirmed = true;
                        }
                        bannerBytes = getStringBytes(0, 19);
                        boardBytes = getStringBytes(0, 0);
                    }
                }else{
                    bannerBytes = getStringBytes(0, 19);
                    boardBytes = getStringBytes(0, 24);
                    if ((inputFlags & 0x20000) != 0) {
                        enterScene(3, -1, null);
                    }
                    else if ((inputFlags & 0x50020) != 0 && !canShowHint(bodyIndex)) {
                        confirmed = true;
                    }
                }

                if (confirmed)
                {
                    // subState 2 skips selectRow and stays in this scene after resetSpeeds; the
                    // break skips scene 6.
                    if (subState != 2){
                        selectRow(bonusPos[0]);
                    }
                    if (subState == 1) {
                        saveStats();
                    }
                    if (subState == 2){
                        resetSpeeds();
                        break;
                    }
                    enterScene(6, -1, null);
                }
                break;

            default:
                break;
        }
        return true;
    }

    public static boolean drawSlots(Graphics g)
    {
        //已选数量
        int cursor = 0;
        // cursor is the number of filled slots: the index of the first -1, or playerCount when all
        // are filled.
        for (cursor = 0; cursor < playerCount; ++cursor) {
            if (effectData[cursor] == -1) {
                break;
            }
        }
        int state = handleInput(16, 20500, 41280, false, true);
        boolean transitioned = false;

        if (lastTickTime == 0L) {
            lastTickTime = currentTime;
            // Or-ing in 3 makes (state & 3) nonzero while state can no longer equal 1 or 2, so the
            // first frame neither scrolls nor selects; transitioned forces the stat text below to
            // be built once.
            state |= 0x3;
            transitioned = true;
        }

        if (scrollSpeed != 0) {//滑动
            itemCount += scrollSpeed;
            if (itemCount <= -100) {
                itemCount = 0;
                scrollSpeed = 0;
                boolean dup = false;
                for (int i = 0; i < playerCount; ++i) {
                    if (effectData[i] == cellTypes[pageIndex]) {
                        dup = true;
                    }
                }

                // Positive scrollSpeed ends at +100 and steps back one cell; negative ends at -100
                // and steps forward. At 20 per frame a slide takes 5 frames, and the 16 cells
                // wrap.
                if (++pageIndex >= 16)
                {
                    pageIndex = 0;
                }

                for (int i = 0; i < playerCount; ++i) {
                    if (effectData[i] == cellTypes[pageIndex]) {
                        dup = true;
                    }
                }
                transitioned = true;
            }
            else if (itemCount >= 100) {
                itemCount = 0;
                scrollSpeed = 0;
                boolean dup = false;
                for (int i = 0; i < playerCount; ++i) {
                    if (effectData[i] == cellTypes[pageIndex]) {
                        dup = true;
                    }
                }

                if (--pageIndex < 0)
                {
                    pageIndex = 15;
                }

                for (int i = 0; i < playerCount; ++i) {
                    if (effectData[i] == cellTypes[pageIndex]) {
                        dup = true;
                    }
                }
                transitioned = true;
            }
        }

        byte[] art = (byte[])animSets[bankIndex];
        short compareKey = cellTypes[pageIndex];
        // In subState 2 the current bank's two entries at art[2] and art[3] are locked, as are
        // cells isKeyEnabled accepts. Locked cells cannot be toggled and get no default board
        // text.
        boolean locked = ((subState == 2) && ((art[2] == compareKey) || (art[3] == compareKey))) || isKeyEnabled(compareKey);
        g.setClip(0, 0, 176, 204);
        paused(g);

        short[] meta = (short[])((Object[])((Object[])bundleData[pageIndex])[3])[0];
        needsRedraw = true;
        if (transitioned) {
            // meta[16] splits into a quotient and remainder by 12: for example 70 gives 5 at index
            // 7 and 10 at index 9.
            int lvl = meta[16] / 12, star = meta[16] % 12;
            writeIntDigits(levelBytes, lvl, 7, 1);
            levelBytes[8] = 39;
            writeIntDigits(levelBytes, star, 8 + 1, 2);
            // Puts byte 34 and a 0 terminator in the first empty slot after the two-digit field,
            // at index 10 or 11.
            for (int b = 1; b <= 2; ++b) {
                int p = 9 + b;
                if (levelBytes[p] == 0) {
                    levelBytes[p] = 34;
                    levelBytes[p + 1] = 0;
                    break;
                }
            }
            writeIntDigits(statValueBytes, meta[17], 8, 3);
        }

        int iconY = 121;

        int clipH = getSpriteHeight(g, 2) - 1;
        // The first detail line uses glyph image bigParts[1] of sprite set 2. The set is left on
        // bigParts[0] afterwards.
        Object[] smallPart = (Object[])spriteSets[2]; Image[] bigParts = (Image[])smallPart[2]; smallPart[1] = bigParts[1];

        drawAlignedText(g, 2, getStringBytes(1, meta[13]), 14, iconY, 20);

        smallPart[1] = bigParts[0]; iconY += clipH + 1;
        drawAlignedText(g, 2, getStringBytes(1, meta[14]), 14, iconY, 20);

        iconY += clipH;
        int displayWidth = drawAlignedText(g, 2, statLabelBytes, 14, iconY, 20) + 1;
        drawAlignedText(g, 2, getStringBytes(1, meta[15]), 14 + displayWidth, iconY, 20);

        iconY += clipH;
        displayWidth = drawAlignedText(g, 2, levelBytes, 14, iconY, 20);
        displayWidth += 14;
        drawAlignedText(g, 2, statValueBytes, displayWidth, iconY, 20);

        iconY += clipH;
        displayWidth = drawAlignedText(g, 2, getStringBytes(1, 638), 14, iconY, 20) + 2;
        drawAlignedText(g, 2, getStringBytes(1, meta[31]), 14 + displayWidth, iconY, 20);

        iconY += clipH;
        displayWidth = drawAlignedText(g, 2, getStringBytes(1, 644), 14, iconY, 20) + 2;
        drawAlignedText(g, 2, getStringBytes(1, meta[32]), 14 + displayWidth, iconY, 20);

        g.setClip(0, 0, 176, 204);
        boardBytes = null;
        for (int h = 0; h < playerCount; ++h) {
            if (effectData[h] == cellTypes[pageIndex]) {
                boardBytes = getStringBytes(0, 7);
            }
        }

        // Cells already chosen show text 7. Cells neither chosen nor locked show text 0.
        if ((boardBytes == null) && !locked) {
            boardBytes = getStringBytes(0, 0);
        }

        int cellIndex;
        int cellX = 0;

        //滑动时补画进入的格子
        if (scrollSpeed != 0) {
            SpriteDrawer.drawGroup(g, stageData, true);
            int direction = itemCount < 0 ? 5 : -1;
            // Draws the cell entering during a slide: direction 5 gives pageIndex + 3 on the
            // right, -1 gives pageIndex - 3 on the left. For example, pageIndex 0 gives 3, or -3
            // wrapped to 13, since Java % keeps the sign.
            int startIdx = (pageIndex - 2 + direction) % 16;
            if (startIdx < 0) {
                startIdx += 16;
            }
            drawCell(g, startIdx, direction, itemCount, false, cursor);
        }

        //两侧格子，由外向内对称绘制
        for (int d = 0; d < 2; ++d) {
            cellX = d;
            for (int cI = 0; cI < 2; ++cI) {
                // The raw index can be negative before the +16 and above 15 after it, so both the
                // add and the % 16 are needed.
                int raw = pageIndex - 2 + cellX;
                if (raw < 0) {
                    raw += 16;
                }
                cellIndex = raw % 16;
                boolean available = false;
                for (int k = 0; k < playerCount; ++k) {
                    if (effectData[k] == cellTypes[cellIndex]) {
                        available = true;
                    }
                }
                drawCell(g, cellIndex, cellX, itemCount, available, cursor);
                cellX = 5 - cellX - 1;
            }
        }

        //箭头动画
        if (scrollSpeed == 0) {
            g.setClip(0, 0, 176, 204);
            SpriteDrawer.drawGroup(g, stageData, true);
            int bounce = 0;
            // Same 8-frame bounce as the body arrows: offsets 0,1,2,3 then 4,3,2,1.
            bounce = (animFrame2 & 7) < 4 ? animFrame2 & 3 : 4 - (animFrame2 & 3);

            g.setColor(16777215);
            drawScrollArrows(g, true, 100, 26 + bounce, 6, 6, -2, -1);
            animFrame2++;
        }

        boolean chosen = false;
        for (int k = 0; k < playerCount; ++k) {
            if (effectData[k] == cellTypes[pageIndex]) {
                chosen = true;
            }
        }
        drawCell(g, pageIndex, 2, itemCount, chosen, cursor);

        drawAlignedText(g, 0, getStringBytes(0, 985), 6, 7, 6);

        if (scrollSpeed == 0) {
            if ((state & 3) != 0) {
                if (state == 1) {
                    scrollSpeed = 20;
                }
                else if (state == 2) {
                    scrollSpeed = -20;
                }
            }
            else if (state == 0x4 && !locked) {
                needsRedraw = true;
                boolean removed = false;
                for (int k = 0; k < playerCount; ++k) {
                    if (effectData[k] == cellTypes[pageIndex])//已选择，移除
                    {
                        // Removal shifts the later entries left by one to keep the filled slots
                        // contiguous from index 0.
                        for (int q = k + 1; q < playerCount; ++q) {
                            effectData[q - 1] = effectData[q];
                        }
                        removed = true;
                        break;
                    }
                }

                if (!removed) {
                    // A new pick goes into the first empty (-1) slot.
                    for (int k = 0; k < playerCount; ++k) {
                        if (effectData[k] == -1) {
                            effectData[k] = cellTypes[pageIndex];
                            break;
                        }
                    }
                    // cursor was counted before this pick, so playerCount - 1 means the pick just
                    // filled the last free slot and the scene ends; otherwise the strip
                    // auto-advances to the next cell.
                    if (cursor == playerCount - 1) {
                        if (subState == 2)
                        {
                            enterScene(7, -1, null);
                        }
                        else {
                            buildGameSetup(8, effectData);
                        }
                        return true;
                    }
                    else {
                        scrollSpeed = -20;
                    }
                }
            }
        }

        if ((inputFlags & 0x20000) != 0) {
            // Leaving drops the selection array; subState 2 goes back to scene 4, the others to
            // scene 5.
            effectData = null;
            if (subState == 2) {
                enterScene(4, -1, null);
            }
            else {
                enterScene(5, -1, null);
            }
        }
        return true;
    }
}
