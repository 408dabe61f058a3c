import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

    /* ---------- 类型 1：标志位、状态码、计时器 ---------- */
    public static boolean needsRedraw;
    public static boolean hasUpdate;
    public static int tapCount;
    public static long lastKeyTime;
    public static long lastFrameMillis;
    public static volatile boolean inputLocked;
    public static long startTime;
    public static long currentTime;
    public static int gameState;
    public static int subState;
    public static int subState2;
    public static int inputFlags;
    public static int levelIndex;
    public static int coins;
    public static int cardCount;
    public static int releasedKeys;
    public static int animFrame3;
    public static int animFrame2;
    public static int animFrame4;
    public static boolean menuOpen;
    public static boolean controlsInverted;
    public static int columnCount;
    public static int currentPageId;
    public static int chosenOption;
    public static int opponentSide;
    public static boolean flagZ;
    public static int phase;
    public static short cardSetId;
    public static int keyCodeX;
    public static int clipY;
    public static volatile int frameRate = 0;

    /* ---------- 类型 2：整型计数器、索引 ---------- */
    public static int bodyIndex;
    public static int cursor;
    public static int cursorX;
    public static int cursor2;

    /* ---------- 类型 3：boolean 数组 ---------- */
    public static boolean[] flags;

    /* ---------- 类型 4：short 数组 ---------- */
    public static short[] bonusPos;
    public static short[] activeSpriteRow;

    /* ---------- 类型 5：byte 数组／图片 ---------- */
    public static byte[] bannerBytes;
    public static byte[] boardBytes;
    public static byte[] keyBuffer;
    public static Image bigImageC;
    public static Image bigImageD;

    /* ---------- 类型 6：int 数组 ---------- */
    public static int[] levelValues;

    /* ---------- 类型 7：对象数组 ---------- */
    public static Object[] bodyParts;
    public static Object[] byteTable;
    public static Object[] animTable;
    public static Object[] spriteSets;

    /***********************************************
     * 方法：drawMenu
     * 功能：绘制当前菜单并处理菜单按键
     ***********************************************/
    public static void drawMenu(Graphics graphics, boolean flag) {
        int itemCount = 0;
        int listHeight = 0;
        byte[] title = null;
        boolean showArrows = true;
        boolean boxed = false;
        boolean darkBackground = false;
        if (subState2 == 12) {
            itemCount = 5;
            darkBackground = true;
        } else if (subState2 == 1) {
            itemCount = 8;
            title = getStringBytes(0, 53);
        } else if (subState2 == 4) {
            itemCount = 2;
            title = getStringBytes(0, 545);
            boxed = true;
            darkBackground = true;
        } else if (subState2 != 5 && subState2 != 7 && subState2 != 8 && subState2 != 9 && subState2 != 10) {
            if (subState2 == 15) {
                itemCount = 2;
                title = getStringBytes(6, 844);
                boxed = true;
                darkBackground = true;
            } else if (subState2 == 6) {
                itemCount = 2;
                title = getStringBytes(0, 580);
                boxed = true;
                darkBackground = true;
                bannerBytes = getStringBytes(0, 19);
                boardBytes = getStringBytes(0, 0);
            } else if (subState2 != 11 && subState2 != 14) {
                if (subState2 == 2) {
                    itemCount = 7;
                    title = getStringBytes(0, 78);
                } else if (subState2 == 13) {
                    itemCount = 7;
                    darkBackground = true;
                } else if (subState2 == 16) {
                    itemCount = 2;
                    darkBackground = true;
                }
            } else {
                itemCount = 3;
                title = getStringBytes(0, 559);
                boxed = true;
                darkBackground = true;
                bannerBytes = getStringBytes(0, 19);
                boardBytes = getStringBytes(0, 0);
            }
        } else {
            itemCount = 2;
            title = getStringBytes(0, 597);
            boxed = true;
            darkBackground = true;
        }

        int visibleCount;
        int textX;
        int textY;
        int anchor;
        int highlightX;
        int highlightWidth;
        if (boxed) {
            visibleCount = itemCount;
            textX = 88;
            // A boxed dialog is centred on y = 102 across the full 176 px width. Example: 2 items
            // with a font height of 10 give listHeight 32 and textY 86. Arrows are off because
            // every item fits.
            listHeight = itemCount * 11 + getSpriteHeight(graphics, 1);
            textY = 102 - (listHeight >> 1);
            anchor = 1;
            highlightX = 0;
            highlightWidth = 176;
            showArrows = false;
        } else if (gameState != 8 && gameState != 27) {
            visibleCount = 5;
            textX = 104;
            textY = 47;
            anchor = 8;
            highlightX = 0;
            highlightWidth = 110;
        } else {
            // States 8 and 27 centre the list and never draw the title. State 8 shows only three
            // rows at a time.
            if (gameState == 8) {
                visibleCount = 3;
            } else {
                visibleCount = itemCount;
            }
            textX = 88;
            listHeight = (visibleCount - 1) * 11 + getSpriteHeight(graphics, 1);
            textY = 102 - (listHeight >> 1);
            title = null;
            anchor = 1;
            highlightX = 0;
            highlightWidth = 176;
        }

        // 统计被隐藏的菜单项
        int hiddenCount = 0;
        for (int item = 0; item < itemCount; item++) {
            if (isTutorialBlocked(item)) {
                hiddenCount++;
            }
        }

        // shownItems maps a screen row to a real item index, so hidden items leave no gaps. With
        // every item hidden, shownCount and visibleCount are 0, lastRow is -1 and no row is drawn.
        int shownCount = itemCount - hiddenCount;
        int[] shownItems = new int[shownCount];
        int fill = 0;
        int selectedRow = 0;
        if (visibleCount > shownCount) {
            visibleCount = shownCount;
        }

        for (int item = 0; item < itemCount; item++) {
            if (!isTutorialBlocked(item)) {
                shownItems[fill++] = item;
            }
        }

        // selectedRow stays 0 when levelIndex is a hidden item, and the window is then placed as
        // if the first shown row were selected.
        for (int row = 0; row < shownCount; row++) {
            if (shownItems[row] == levelIndex) {
                selectedRow = row;
                break;
            }
        }

        if (darkBackground) {
            // The black band starts 19 px above the first row and extends 20 px past the list. It
            // uses textY from before the title moves the list down by 13.
            graphics.setClip(0, 0, 176, 204);
            graphics.setColor(0);
            graphics.fillRect(0, textY - 20 + 1, 176, listHeight + 40);
        }

        if (title != null) {
            if (boxed) {
                Object[] font = (Object[]) spriteSets[1];
                Image[] fontImages = (Image[]) font[2];
                // font[1] is the image the font set draws with. The title is drawn in style 2, and
                // style 0 must be restored before the list, or every item would inherit the title
                // style.
                font[1] = fontImages[2];
                drawSwfString(graphics, 1, title, textX, textY - 2, 0x10 | anchor);
                textY += 13;
                font[1] = fontImages[0];
            } else {
                drawSwfString(graphics, 0, title, 6, 7, 6);
            }
        }

        // 计算滚动窗口，使选中项尽量居中
        int firstRow;
        // The scroll window keeps the selected row in the middle when it can. Example: 8 shown
        // rows, 5 visible, half = 2. Row 4 gives firstRow 2 (rows 2-6), row 1 gives 0, and row 6
        // or 7 gives 3 (rows 3-7), so the window never runs past the end.
        if (selectedRow >= shownCount - (visibleCount >> 1)) {
            firstRow = shownCount - visibleCount;
        } else if (selectedRow <= visibleCount >> 1) {
            firstRow = 0;
        } else {
            firstRow = selectedRow - (visibleCount >> 1);
        }
        int lastRow = firstRow + visibleCount - 1;

        byte[] label = null;
        boolean labelIsTemporary = false;
        int arrowOffset = 0;
        if (showArrows) {
            graphics.setClip(0, 0, 176, 204);
            // The arrow bounce follows the repeating sequence 0,1,2,3,4,3,2,1 over 8 frames. The
            // up arrow moves up and the down arrow moves down by the same offset. animFrame2 is
            // advanced once per call below.
            if ((animFrame2 & 7) < 4) {
                arrowOffset = animFrame2 & 3;
            } else {
                arrowOffset = 4 - (animFrame2 & 3);
            }
            graphics.drawRegion(bigImageC, 0, 0, 7, 5, 0, textX, textY - 6 - arrowOffset, 0x20 | anchor);
        }

        for (int row = firstRow; row <= lastRow; row++) {
            int item = shownItems[row];
            if (gameState == 3 && subState2 == 1) {
                int textId = -1;
                switch (item) {
                    case 0:
                        textId = 460;
                        break;
                    case 1:
                        textId = 471;
                        break;
                    case 2:
                        textId = 488;
                        break;
                    case 3:
                        textId = 273;
                        break;
                    case 4:
                        textId = 78;
                        break;
                    case 5:
                        textId = 511;
                        break;
                    case 6:
                        textId = 100;
                        break;
                    case 7:
                        textId = 47;
                        break;
                    default:
                        break;
                }
                label = getStringBytes(0, textId);
            } else if (gameState == 8 && subState2 == 12) {
                if (item == 3) {
                    label = getStringBytes(4, 98);
                } else {
                    int textId = -1;
                    switch (item) {
                        case 0:
                            textId = 521;
                            break;
                        case 1:
                            textId = 533;
                            break;
                        case 2:
                            textId = 78;
                            break;
                        case 4:
                            textId = 47;
                            break;
                        default:
                            break;
                    }
                    label = getStringBytes(0, textId);
                }
            } else if (subState2 != 4 && subState2 != 5 && subState2 != 6 && subState2 != 7 && subState2 != 8 && subState2 != 9 && subState2 != 10) {
                if (subState2 == 15) {
                    int textId;
                    switch (item) {
                        case 1:
                            textId = 53;
                            break;
                        default:
                            switch (subState) {
                                case 1:
                                    textId = 471;
                                    break;
                                case 2:
                                    textId = 488;
                                    break;
                                default:
                                    textId = 460;
                                    break;
                            }
                            break;
                    }
                    label = getStringBytes(0, textId);
                } else if (subState2 != 11 && subState2 != 14) {
                    if (subState2 == 16) {
                        if (item == 0) {
                            label = getStringBytes(0, 521);
                        } else {
                            label = getStringBytes(0, 53);
                        }
                    } else {
                        switch (item) {
                            case 0:
                                label = getStringBytes(0, 154);
                                break;
                            case 1:
                            case 2:
                            case 4:
                            case 5:
                                {
                                    // 开关项：名称后附加开/关状态
                                    int textId;
                                    int flagIndex;
                                    if (item == 2) {
                                        textId = 92;
                                        flagIndex = 4;
                                    } else if (item == 4) {
                                        textId = 144;
                                        flagIndex = 5;
                                    } else if (item == 5) {
                                        textId = 198;
                                        flagIndex = 6;
                                    } else {
                                        textId = 87;
                                        flagIndex = 0;
                                    }
                                    byte[] name = appendString(getStringBytes(0, textId), " ");
                                    labelIsTemporary = true;
                                    if (flags[flagIndex]) {
                                        label = appendBytes(name, getStringBytes(0, 37));
                                    } else {
                                        label = appendBytes(name, getStringBytes(0, 42));
                                    }
                                    break;
                                }
                            case 3:
                                label = getStringBytes(0, 282);
                                break;
                            case 6:
                                label = getStringBytes(0, 130);
                                break;
                            default:
                                break;
                        }
                    }
                } else {
                    int textId = -1;
                    switch (item) {
                        case 0:
                            textId = 630;
                            break;
                        case 1:
                            textId = 619;
                            break;
                        case 2:
                            textId = 611;
                            break;
                        default:
                            break;
                    }
                    label = getStringBytes(0, textId);
                }
            } else {
                int textId = -1;
                switch (item) {
                    case 0:
                        textId = 30;
                        break;
                    case 1:
                        textId = 34;
                        break;
                    default:
                        break;
                }
                label = getStringBytes(0, textId);
            }

            int textHeight = -1;
            boolean blinking = gameState == 3 && subState2 == 1 && item == 5;
            // The blink mark on main-menu item 5 shows only while flagZ is set, for currentTime
            // values 0-499 of every 1024 ms. drawSwfStringBox is called here only to measure, and
            // the wrapped height comes back in the upper 16 bits.
            if (blinking && flagZ && (currentTime & 0x3ffL) < 500L) {
                graphics.setClip(0, 0, 176, 204);
                textHeight = drawSwfStringBox(graphics, 1, label, -1, -1, 20, 104, true, 1, getSpriteHeight(graphics, 1) + 2) >> 16;
                graphics.drawImage(bigImageD, textX + 7, textY + (textHeight >> 1) - 1, 6);
            }

            int fontStyle;
            // The highlight follows levelIndex, the real item index, not the screen row.
            if (item == levelIndex) {
                graphics.setClip(0, 0, 176, 204);
                if (darkBackground) {
                    graphics.setColor(16745237);
                } else {
                    graphics.setColor(16777215);
                }
                int highlightY = textY - 3;
                int highlightHeight = 11;
                if (gameState == 3) {
                    if (textHeight == -1) {
                        textHeight = drawSwfStringBox(graphics, 1, label, -1, -1, 20, 104, true, 1, getSpriteHeight(graphics, 1) + 2) >> 16;
                    }
                    // On gameState 3, labels wrap to width 104, so the highlight grows by the
                    // extra lines. A one-line label measures font height + 2 and adds nothing.
                    highlightHeight += textHeight - getSpriteHeight(graphics, 1) - 2;
                    highlightY++;
                }
                graphics.fillRect(highlightX, highlightY - 1, highlightWidth, highlightHeight);
                fontStyle = 1;
            } else if (blinking) {
                fontStyle = 3;
            } else {
                fontStyle = 0;
            }
            Object[] font = (Object[]) spriteSets[1];
            Image[] fontImages = (Image[]) font[2];
            // Style 1 is for the selected item, 3 for the blinking item and 0 otherwise. It is
            // reset to 0 right after drawing so later text is unaffected.
            font[1] = fontImages[fontStyle];
            if (gameState == 3) {
                // The step after a wrapped label is its measured height minus one line, plus the
                // usual 11 added below.
                textY += (drawSwfStringBox(graphics, 1, label, textX, textY + 1, 0x10 | anchor, 104, false, 1, getSpriteHeight(graphics, 1) + 2) >> 16)
                        - getSpriteHeight(graphics, 1) - 2;
            } else {
                drawSwfString(graphics, 1, label, textX, textY + 1, 0x10 | anchor);
            }
            font[1] = fontImages[0];
            // The joined on/off label is built fresh each row, so the reference is dropped after
            // drawing.
            if (labelIsTemporary) {
                label = null;
            }
            textY += 11;
        }

        if (showArrows) {
            graphics.setClip(0, 0, 176, 204);
            graphics.drawRegion(bigImageC, 0, 0, 7, 5, 1, textX, textY + 1 + arrowOffset, 0x10 | anchor);
        }
        animFrame2++;

        // 软键文字
        if (subState2 != 1 && subState2 != 4) {
            if (subState2 != 12 && subState2 != 16) {
                if (subState2 != 2 && subState2 != 13) {
                    bannerBytes = getStringBytes(0, 19);
                    boardBytes = getStringBytes(0, 0);
                } else {
                    bannerBytes = getStringBytes(0, 65);
                    boardBytes = getStringBytes(0, 0);
                }
            } else {
                bannerBytes = getStringBytes(0, 521);
                boardBytes = getStringBytes(0, 0);
            }
        } else {
            bannerBytes = null;
            boardBytes = getStringBytes(0, 0);
        }

        boolean playSelectSound;
        // The confirm sound is dropped only for settings item 1 while flags[0] is set. Toggling
        // that item stops the playing sound and then plays sound 0 itself.
        if (subState2 != 2 && subState2 != 13 || levelIndex != 1) {
            playSelectSound = true;
        } else {
            playSelectSound = !flags[0];
        }
        int action = handleInput(itemCount, 20500, 41280, true, playSelectSound);
        if (action == 4) {
            if (gameState == 3 && subState2 == 1) {
                switch (levelIndex) {
                    case 0:
                        {
                            // This uses only the low 8 random bits. Bit 0 picks bonusPos[1] (0 →
                            // column 11, 1 → column 3). Bits 1-2 set flags[2] unless both are
                            // zero, a 3 in 4 chance. Example: random 6 gives bonusPos[1] 0,
                            // bonusPos[2] 11 and flags[2] true.
                            int random = cRockTheRim.random.nextInt() & 0xff;
                            flags[3] = true;
                            bonusPos[1] = (short) ((random & 1) == 0 ? 0 : 1);
                            int rest = random >> 1;
                            if (bonusPos[1] == 0) {
                                bonusPos[2] = 11;
                            } else {
                                bonusPos[2] = 3;
                            }
                            bonusPos[3] = 1;
                            flags[2] = (rest & 3) != 0;
                            bodyIndex = 3;
                            subState = 0;
                            // Once controlsInverted is set, which "no" in dialog 6 does, modes 0-2
                            // go straight back and dialog 6 is not shown again.
                            if (controlsInverted) {
                                navigateBack();
                                break;
                            }
                            setSelection(6, 0);
                            break;
                        }
                    case 1:
                        bonusPos[1] = 0;
                        bonusPos[2] = 11;
                        subState = 1;
                        if (controlsInverted) {
                            navigateBack();
                            break;
                        }
                        setSelection(6, 0);
                        break;
                    case 2:
                        bonusPos[1] = 0;
                        bonusPos[2] = 11;
                        subState = 2;
                        advancePage();
                        if (controlsInverted) {
                            navigateBack();
                            break;
                        }
                        setSelection(6, 0);
                        break;
                    case 3:
                        subState = -1;
                        bodyIndex = 3;
                        // Both paths into buildGameSetup(10, null) set lastFrameMillis to -1
                        // first.
                        lastFrameMillis = -1L;
                        buildGameSetup(10, null);
                        break;
                    case 4:
                        setSelection(2, 0);
                        break;
                    case 5:
                        if (flagZ) {
                            flagZ = false;
                            markDirty();
                        }
                        enterScene(27, -1, null);
                        break;
                    case 6:
                        enterScene(16, -1, null);
                        break;
                    case 7:
                        setSelection(10, 1);
                        break;
                    default:
                        break;
                }
            } else if (gameState == 8 && subState2 == 12) {
                switch (levelIndex) {
                    case 0:
                        phase = cursorX;
                        if (menuOpen) {
                            bannerBytes = null;
                            boardBytes = getStringBytes(0, 164);
                        }
                        break;
                    case 1:
                        setSelection(9, 1);
                        break;
                    case 2:
                        setSelection(13, 1);
                        break;
                    case 3:
                        setSelection(8, 1);
                        break;
                    case 4:
                        setSelection(7, 1);
                        break;
                    default:
                        break;
                }
            } else if (subState2 == 4) {
                // "Yes" (item 0) sets flags[0] and "no" clears it. The change is marked dirty
                // before leaving.
                flags[0] = levelIndex == 0;
                markDirty();
                enterScene(2, -1, null);
            } else if (subState2 == 5) {
                if (levelIndex == 0) {
                    resetState2();
                }
                setSelection(2, -1);
            } else if (subState2 == 6) {
                if (levelIndex == 0) {
                    lastFrameMillis = -1L;
                    buildGameSetup(10, null);
                } else {
                    controlsInverted = true;
                    markDirty();
                    navigateBack();
                }
            } else if (subState2 == 7) {
                if (levelIndex == 0) {
                    enterScene(14, -1, null);
                } else {
                    setSelection(12, -1);
                }
            } else if (subState2 == 10) {
                if (levelIndex == 0) {
                    enterScene(14, -1, null);
                } else {
                    setSelection(1, -1);
                }
            } else if (subState2 == 8) {
                if (levelIndex == 0) {
                    enterScene(3, -1, null);
                } else if (gameState == 10) {
                    // The current phase is stored as a negative selection so that phase =
                    // -levelIndex - 1 recovers it. Example: phase 2 gives levelIndex -3.
                    levelIndex = -phase - 1;
                    phase = 0;
                    boardBytes = getStringBytes(6, 0);
                    bannerBytes = getStringBytes(0, 53);
                } else {
                    setSelection(12, -1);
                }
            } else if (subState2 == 15) {
                switch (levelIndex) {
                    case 1:
                        enterScene(3, -1, null);
                        break;
                    default:
                        loadResourceIndex();
                        navigateBack();
                        break;
                }
            } else if (subState2 == 9) {
                if (levelIndex == 0) {
                    resetGame();
                } else {
                    setSelection(12, -1);
                }
            } else if (subState2 == 11) {
                currentPageId = levelIndex;
                enterScene(12, -1, null);
            } else if (subState2 == 14) {
                // The chosen item is kept in bonusPos[0], and settings item 0 reopens this menu
                // with that item preselected.
                bonusPos[0] = (short) levelIndex;
                setSelection(2, -1);
            } else if (subState2 == 16) {
                if (levelIndex == 0) {
                    phase = 0;
                } else {
                    enterScene(3, -1, null);
                }
            } else {
                switch (levelIndex) {
                    case 0:
                        setSelection(14, bonusPos[0]);
                        break;
                    case 1:
                    case 2:
                    case 4:
                    case 5:
                        {
                            int flagIndex;
                            if (levelIndex == 2) {
                                flagIndex = 4;
                            } else if (levelIndex == 4) {
                                flagIndex = 5;
                            } else if (levelIndex == 5) {
                                flagIndex = 6;
                            } else {
                                // Turning flag 0 off first stops whatever sound is playing. After
                                // any flip of flag 0, sound 0 is played.
                                flagIndex = 0;
                                if (flags[flagIndex]) {
                                    stopSound(getPlayingSound());
                                }
                            }
                            flags[flagIndex] = !flags[flagIndex];
                            if (flagIndex == 0) {
                                playSound(0);
                            }
                            break;
                        }
                    case 3:
                        // In gameState 8, item 3 switches phase in place and resets the selection
                        // instead of opening scene 24.
                        if (gameState == 8) {
                            phase = 5;
                            levelIndex = 0;
                            break;
                        }
                        enterScene(24, -1, null);
                        break;
                    case 6:
                        setSelection(5, 1);
                        break;
                    default:
                        break;
                }
            }
            // This runs after every confirm, whichever branch handled it.
            onMenuSelected();
        }

        if (action != 0) {
            needsRedraw = true;
        }

        // 返回键
        if ((inputFlags & 0x20000) != 0) {
            if (subState2 != 6 && subState2 != 11 && subState2 != 10) {
                if (subState2 != 14 && subState2 != 5) {
                    if (subState2 == 2) {
                        markDirty();
                        setSelection(1, 4);
                    } else if (subState2 == 13) {
                        markDirty();
                        setSelection(12, -1);
                    } else if (subState2 != 7 && subState2 != 8 && subState2 != 9 && subState2 != 15) {
                        if (subState2 == 12) {
                            phase = cursorX;
                            if (menuOpen) {
                                bannerBytes = null;
                                boardBytes = getStringBytes(0, 164);
                            }
                        } else if (subState2 == 16) {
                            phase = 0;
                        }
                    } else if (gameState == 10) {
                        // This is the same negative encoding of phase as on the confirm path. The
                        // right soft key depends on which dialog was left.
                        levelIndex = -phase - 1;
                        phase = 0;
                        boardBytes = getStringBytes(6, 0);
                        if (subState2 == 15) {
                            bannerBytes = getStringBytes(0, 47);
                        } else {
                            bannerBytes = getStringBytes(0, 53);
                        }
                    } else {
                        setSelection(12, -1);
                    }
                } else {
                    setSelection(2, -1);
                }
            } else if (gameState == 10) {
                setSelection(15, 0);
            } else {
                setSelection(1, -1);
            }
            needsRedraw = true;
        }
    }

    /**
     * 处理菜单上下移动与确认键。
     * 返回 1 = 上移，2 = 下移，4 = 确认，0 = 无操作。
     */
    public static int handleInput(int itemCount, int upMask, int downMask, boolean moveSelection, boolean playConfirmSound) {
        int result;
        // Up wins over down, and down wins over confirm, when several bits are set in the same
        // frame. With moveSelection false, 1 or 2 is still returned but levelIndex is left alone.
        if ((inputFlags & upMask) != 0) {
            result = 1;
            if (moveSelection) {
                levelIndex--;
                if (levelIndex < 0) {
                    levelIndex = itemCount - 1;
                }
                // The skip loops need at least one item in 0..itemCount-1 that isTutorialBlocked
                // rejects, or they never end. Both directions wrap around, so from item 0 "up"
                // lands on the last unblocked item.
                while (isTutorialBlocked(levelIndex)) {
                    levelIndex--;
                    if (levelIndex < 0) {
                        levelIndex = itemCount - 1;
                    }
                }
                needsRedraw = true;
            }
        } else if ((inputFlags & downMask) != 0) {
            result = 2;
            if (moveSelection) {
                levelIndex++;
                if (levelIndex >= itemCount) {
                    levelIndex = 0;
                }
                while (isTutorialBlocked(levelIndex)) {
                    levelIndex++;
                    if (levelIndex >= itemCount) {
                        levelIndex = 0;
                    }
                }
                needsRedraw = true;
            }
        } else if ((inputFlags & 0x50020) != 0) {
            result = 4;
        } else {
            result = 0;
        }

        // When animFrame3 is 15, input gives no feedback. Otherwise a move sets hasUpdate and
        // restarts startTime, and a confirm plays sound 0 if asked.
        if (animFrame3 != 15) {
            if ((result & 3) != 0) {
                hasUpdate = true;
                startTime = currentTime;
            } else if (result == 4 && playConfirmSound) {
                playSound(0);
            }
        }
        return result;
    }

    public void keyPressed(int keyCode) {
        // Presses are ignored while bit 1 of frameRate is set or input is locked. Releases are
        // still taken, so a held key cannot stick.
        if ((frameRate & 2) == 0 && !inputLocked) {
            int mask = keyCodeToMask(keyCode);
            // The key bit is added to both coins and cardCount and removed from releasedKeys.
            coins |= mask;
            cardCount |= mask;
            releasedKeys &= ~mask;
            if (mask == 1 && (gameState == 8 || gameState == 10)) {
                // 统计连续快速按键次数
                if (currentTime - lastKeyTime > 500L) {
                    tapCount = 1;
                } else {
                    tapCount++;
                }
                lastKeyTime = System.currentTimeMillis() + samples.timeOffset;
            }
        }
    }

    public void keyReleased(int keyCode) {
        int mask = keyCodeToMask(keyCode);
        releasedKeys |= mask;
        // The bit is cleared from coins only, so cardCount still shows a press that was released
        // before it was read.
        coins &= ~mask;
    }

    public static void updateSlot(byte[] first, byte[] second, int side) {
        first[8]++;
        second[13] = 0;
        advanceAnimation(side, 2);
        // Sides are 0 and 1. The given side advances with 2 and the other side with 0.
        advanceAnimation((side + 1) % 2, 0);
        clearSlot(side == opponentSide);
    }

    public static void clearSlot(boolean chosen) {
        // True selects animTable[chosenOption] and false selects animTable[opponentSide]. Element
        // 5 of that int[] is zeroed.
        int index = chosen ? chosenOption : opponentSide;
        ((int[]) animTable[index])[5] = 0;
    }

    public static int maxAbs(int x, int y) {
        if (x < 0) {
            x = -x;
        }
        if (y < 0) {
            y = -y;
        }
        // This returns the larger absolute value. Example: maxAbs(-7, 3) = 7. Integer.MIN_VALUE
        // stays negative after negation.
        return x < y ? y : x;
    }

    public static void selectRow(int row) {
        // The stored row is cut to a signed byte and widened back. Example: 200 is stored as -56,
        // while bodyParts is still indexed with 200.
        bonusPos[0] = (short) (byte) row;
        activeSpriteRow = (short[]) bodyParts[row];
    }

    public static byte[] getTableBytes(Object[] entry) {
        if (byteTable == null) {
            // Returns null until byteTable is loaded.
            return null;
        }
        short[] info = (short[]) entry[2];
        // info[0] is offset by 8. Example: 10 reads byteTable[2], and values below 8 give a
        // negative index.
        return (byte[]) byteTable[info[0] - 8];
    }
}
