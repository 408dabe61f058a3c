import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    public static int gameMode;
    public static long gameTime;
    public static boolean draw_all;
    public static boolean needsRedraw;
    public static int menuIndex;
    public static int menuOffset;
    public static int keyFlags;
    public static int loadStep;
    public static int loadProgress;
    public static byte[] overlayText;
    public static byte[] statusText;
    public static int introPhase;
    public static int scrollOffset;
    public static int pendingAction;
    public static boolean soundEnabled;
    public static Image[] backgrounds;
    public static Object[] backgroundData;
    public static short[] camera;
    public static boolean paused;
    public static Object[] resources;
    public static byte[] pageText;
    public static byte[] storyText;
    public static Object[] fonts;
    public static short[] matchSettings;
    public static Image[] portraits;
    public static int stateTimer;
    public static int introStage;
    public static int gameState;
    public static short[] currentSkills;
    public static boolean gameStateFlag;
    public static Object[] actors;
    public static int actorCount;
    public static int playersPerTeam;
    public static int homeTeam;
    public static int awayTeam;
    public static Object[] referee;
    public static short[] courtInfo;
    public static int replayMode;
    public static int replayWait;
    public static boolean serveMode;
    public static boolean foulCalled;
    public static boolean[] flags;
    public static short[] matchRules;
    public static Object[] skillTables;
    public static boolean ballMenuActive;
    public static Object[] teamObjects;
    public static int rallyState;
    public static int[] scores;
    public static byte servingTeam;
    public static int pauseTimer;
    public static Object[] replayFrames;
    public static short[] replayCamera;
    public static int replayFrame;
    public static int replayEnd;
    public static int nextState;
    public static boolean recordReplay;
    public static int messageType;
    public static byte[] messageText;
    public static Object[] activePlayer;
    public static short announcerVoice;
    public static boolean pointScored;
    public static int teamCount;
    public static Object[] teamInfo;
    public static int selectedTeam;
    public static short[] savedSettings;
    public static int skillIndex;
    public static byte[] infoText1;
    public static byte[] infoText2;
    public static byte[] headerText;
    public static int difficulty;
    public static boolean homeWon;
    public static int replayCounter;
    public static boolean cameraMoved;
    public static int cameraTimer;
    public static byte cameraMode;
    public static short[] portraitIndices;
    public static Object[] messages;
    public static int pageIndex;
    public static boolean refreshScreen;
    private static int soundId;
    public static Graphics SCREEN_GRAPHICS = null;

    /**
     * Team intro screen. Phases 0-2 last 4 frames each and phase 3 waits for a key. Always returns
     * true.
     */
    public static boolean drawIntro(Graphics graphics) {
        byte[] teamData = (byte[]) teamInfo[selectedTeam];
        draw_all = true;
        // The whole 176 x 204 screen.
        graphics.setClip(0, 0, 176, 204);
        drawSidePanel(graphics);
        printAlignedText(graphics, 0, getStringBytes(0, 488), 6, 7, 6);
        int barHeight = 95;
        if (introPhase == 0) {
            // Over the 4 frames of phase 0 the bar grows 0, 23, 47, 71 and then stays at 95. It is
            // centred on y = 126.
            barHeight = stateTimer * 95 / 4 + 0;
        }
        graphics.setClip(0, 0, 176, 204);
        graphics.setColor(0);
        graphics.fillRect(0, 126 - (barHeight >> 1), 176, barHeight);
        int leftX = 11;
        if (introPhase == 0) {
            // The left pair slides in from -47 through -33, -18 and -4, then rests at 11, the
            // value the formula gives at stateTimer 4. The right pair mirrors this and rests at
            // 176 - 11 - 47 = 118.
            leftX = stateTimer * 58 / 4 - 47;
        }
        drawCharacter(graphics, matchSettings[0], leftX, 72);
        drawCharacter(graphics, matchSettings[1], leftX, 134);
        printAlignedText(graphics, 1, getStringBytes(0, 980), leftX + 23, 62, 17);
        int rightX = 118;
        if (introPhase == 1) {
            rightX = 176 - (stateTimer * 58 / 4 - 47) - 47;
        }
        if (introPhase != 0) {
            drawCharacter(graphics, teamData[2], rightX, 72);
            drawCharacter(graphics, teamData[3], rightX, 134);
            printAlignedText(graphics, 1, getStringBytes(0, 1009), rightX + 23, 62, 17);
        }
        int textY = 28;
        Object[] font = (Object[]) fonts[2];
        Image[] fontImages = (Image[]) font[2];
        // The font's active image is switched for the header and set back to image 0, because
        // fonts[2] is shared with all later text.
        font[1] = fontImages[1];
        printAlignedText(graphics, 2, headerText, 88, textY, 17);
        textY += 11;
        font[1] = fontImages[0];
        printAlignedText(graphics, 2, infoText1, 88, textY, 17);
        textY += 11;
        printAlignedText(graphics, 2, infoText2, 88, textY, 17);
        textY += 11;
        graphics.setClip(0, 0, 176, 204);
        Actor.paintObject(graphics, (Object[]) actors[4], false);
        // The prompt shows for 500 out of every 1024 gameTime units.
        if (introPhase == 3 && (gameTime & 0x3ffL) < 500L) {
            // The first line sits one pixel above the second, one line height higher.
            printAlignedText(graphics, 0, getStringBytes(0, 190), 88, 157 - getSpriteHeight(graphics, 0) - 1, 17);
            printAlignedText(graphics, 0, getStringBytes(0, 186), 88, 157, 17);
        }
        // Phase 2 flashes the whole screen white on every other frame.
        if (introPhase == 2 && (stateTimer & 1) == 0) {
            graphics.setColor(16777215);
            graphics.fillRect(0, 0, 176, 204);
        }
        stateTimer++;
        switch (introPhase) {
            case 0:
                if (stateTimer >= 4) {
                    stateTimer = 0;
                    introPhase = 1;
                }
                break;
            case 1:
                if (stateTimer >= 4) {
                    stateTimer = 0;
                    introPhase = 2;
                }
                break;
            case 2:
                if (stateTimer >= 4) {
                    stateTimer = 0;
                    introPhase = 3;
                }
                break;
            default:
                break;
        }
        // Bit 0x20000 goes back; any other key confirms the opponent.
        if ((keyFlags & 0x20000) != 0) {
            if (savedSettings != null) {
                add_mapInfo(4, -1, null);
            } else {
                matchSettings[1] = -1;
                add_mapInfo(6, 7, null);
            }
        } else if (keyFlags != 0) {
            // The opponent's two characters go in the slots just after the player's own team. The
            // first playersPerTeam entries are then snapshotted so a later back key can return
            // with them.
            matchSettings[playersPerTeam + 0] = (short) teamData[2];
            matchSettings[playersPerTeam + 1] = (short) teamData[3];
            // The old array is dropped before the new one is allocated.
            savedSettings = null;
            savedSettings = new short[playersPerTeam];
            for (int index = 0; index < playersPerTeam; index++) {
                savedSettings[index] = matchSettings[index];
            }
            // skillTables must hold an entry at skillIndex + 1.
            short[] lowSkills = (short[]) skillTables[skillIndex];
            short[] highSkills = (short[]) skillTables[skillIndex + 1];
            currentSkills = new short[102];
            // interpolate each skill value by the selected team's position in the list
            for (int index = 0; index < 102; index++) {
                int range = highSkills[index] - lowSkills[index];
                // The product is computed in int, so range * selectedTeam does not overflow a
                // short, and the division truncates. With low 10, high 50, selectedTeam 3 and
                // teamCount 8: 10 + 40 * 3 / 8 = 25.
                currentSkills[index] = (short) (lowSkills[index] + range * selectedTeam / teamCount);
            }
            applySettings(8, matchSettings);
        }
        return true;
    }

    /**
     * Runs one frame of the current gameState. Only states 1 and 4 reach updateGame at the end;
     * every other state returns before it. Always returns true.
     */
    public static boolean updateScreen(Graphics graphics) {
        switch (gameState) {
            case 1:
                break;
            case 2:
                if (flags[5]) {
                    short savedCameraX = camera[0];
                    short savedCameraY = camera[1];
                    // replayCamera stores an x,y pair per frame, so frame n sits at 2n and 2n + 1.
                    // The live camera is saved first and put back after drawPlayfield, so playback
                    // never moves it.
                    camera[0] = replayCamera[replayFrame << 1];
                    camera[1] = replayCamera[(replayFrame << 1) + 1];
                    if (replayMode == 1) {
                        for (int index = 8; index < 8 + (playersPerTeam << 1); index++) {
                            Actor.addXystyle((Object[]) actors[index], true);
                        }
                        Actor.addXystyle((Object[]) actors[5], true);
                    } else {
                        // Each frame holds 7 records, for actors 5 to 11. Record fields 0-7 map to
                        // actorState indices 5, 6, 7, 3, 1, 39, 38 and 21, in that order; the
                        // restore below uses the same mapping.
                        Object[] frame = (Object[]) replayFrames[replayFrame];
                        for (int index = 0; index < 7; index++) {
                            short[] record = (short[]) frame[index];
                            Object[] actor = (Object[]) actors[index + 5];
                            short[] actorState = (short[]) actor[2];
                            short recordedX = record[0];
                            short recordedY = record[1];
                            short recordedZ = record[2];
                            short recordedFrame = record[3];
                            short recordedAction = record[4];
                            short recordedParam1 = record[5];
                            short recordedParam2 = record[6];
                            short recordedFlags = record[7];
                            // The live state is saved once, into the slot after replayEnd, before
                            // playback overwrites it. The replayMode 0 branch below reads that
                            // slot to restore the actors. The recorded values are already in
                            // locals, so the save cannot clobber them even if both slots are the
                            // same.
                            if (recordReplay) {
                                // the replay buffer holds 30 frames
                                int nextFrame = replayEnd + 1;
                                if (nextFrame >= 30) {
                                    nextFrame = 0;
                                }
                                short[] nextRecord = (short[]) ((Object[]) replayFrames[nextFrame])[index];
                                nextRecord[0] = actorState[5];
                                nextRecord[1] = actorState[6];
                                nextRecord[2] = actorState[7];
                                nextRecord[3] = actorState[3];
                                nextRecord[4] = actorState[1];
                                nextRecord[5] = actorState[39];
                                nextRecord[6] = actorState[38];
                                nextRecord[7] = actorState[21];
                            }
                            Actor.drawObject(actor, recordedX, recordedY, recordedZ, 0, false, true);
                            actorState[3] = recordedFrame;
                            actorState[1] = recordedAction;
                            actorState[39] = recordedParam1;
                            actorState[38] = recordedParam2;
                            actorState[21] = recordedFlags;
                        }
                        recordReplay = false;
                        if (replayMode == 2) {
                            replayFrame++;
                            if (replayFrame >= 30) {
                                replayFrame = 0;
                            }
                        }
                    }
                    drawPlayfield(graphics, false);
                    camera[0] = savedCameraX;
                    camera[1] = savedCameraY;
                    if (replayMode == 2) {
                        byte[] replayLabel = getStringBytes(4, 1485);
                        Object[] font = (Object[]) fonts[1];
                        Image[] fontImages = (Image[]) font[2];
                        font[1] = fontImages[2];
                        printAlignedText(graphics, 1, replayLabel, 10, 10, 20);
                        font[1] = fontImages[0];
                    }
                }
                // Playback continues until replayFrame reaches replayEnd, a key is pressed or
                // flags[5] is cleared.
                if (replayFrame != replayEnd && keyFlags == 0 && flags[5]) {
                    return true;
                }
                if (keyFlags != 0) {
                    replayMode = 0;
                    replayWait = 0;
                    replayCounter = 0;
                    stopSound(soundId);
                    judgeSoundIsFree(true);
                } else if (replayMode == 2) {
                    replayMode = 3;
                    replayWait = 40;
                    replayCounter = 0;
                }
                if (replayMode == 0) {
                    messageText = null;
                    Actor.addXystyle((Object[]) actors[4], true);
                    int nextFrame = replayEnd + 1;
                    if (nextFrame >= 30) {
                        nextFrame = 0;
                    }
                    Object[] frame = (Object[]) replayFrames[nextFrame];
                    for (int index = 0; index < 7; index++) {
                        Object[] actor = (Object[]) actors[index + 5];
                        short[] actorState = (short[]) actor[2];
                        short[] record = (short[]) frame[index];
                        Actor.setPosition(actor, record[0], record[1], record[2], 0);
                        actorState[39] = record[5];
                        actorState[38] = record[6];
                        actorState[3] = record[3];
                        actorState[1] = record[4];
                        actorState[21] = record[7];
                        // Only actors 8 and up, the players, have bit 0x10 cleared.
                        if (index + 5 >= 8) {
                            actorState[21] &= ~0x10;
                        }
                    }
                    // -1 marks the replay buffer as empty.
                    replayFrame = -1;
                    replayEnd = -1;
                    gameState = nextState;
                    if (gameState == 9) {
                        stateTimer = 0;
                    }
                    // The serve passes to the side opposite the active player's team.
                    if (((short[]) ((Object[]) activePlayer[3])[0])[0] == homeTeam) {
                        selectSide(awayTeam);
                    } else {
                        selectSide(homeTeam);
                    }
                    Actor.releaseObject((Object[]) actors[6], 1);
                    Actor.releaseObject((Object[]) actors[7], 1);
                    if (matchRules[1] == 0) {
                        // Match point: a team has at least target - 1 points and leads by at least
                        // margin - 1. With target 21 and margin 2, that is 20 points and a lead of
                        // 1 or more.
                        if (scores[homeTeam] >= matchRules[2] - 1 && matchRules[3] - 1 <= scores[homeTeam] - scores[awayTeam]) {
                            triggerEvent(5, 1);
                        } else if (scores[awayTeam] >= matchRules[2] - 1 && matchRules[3] - 1 <= scores[awayTeam] - scores[homeTeam]) {
                            triggerEvent(5, 1);
                        }
                    }
                    statusText = getStringBytes(4, 0);
                    short[] activeInfo = (short[]) ((Object[]) activePlayer[3])[0];
                    int ownScore;
                    int otherScore;
                    // ownScore belongs to the active player's side, taking team index 0 or 1
                    // directly from activeInfo[0].
                    if (activeInfo[0] == 0) {
                        ownScore = scores[0];
                        otherScore = scores[1];
                    } else {
                        ownScore = scores[1];
                        otherScore = scores[0];
                    }
                    if (ownScore - otherScore == 5) {
                        playMapMusic(18, announcerVoice);
                    } else if (otherScore - ownScore == 2) {
                        playMapMusic(19, announcerVoice);
                    } else {
                        // The point just ended is counted for the active player's team, so one is
                        // taken off that team to get the score before it.
                        int homeBefore = scores[homeTeam];
                        int awayBefore = scores[awayTeam];
                        if (activeInfo[0] == homeTeam) {
                            homeBefore--;
                        } else {
                            awayBefore--;
                        }
                        int currentGap = otherScore - ownScore;
                        if (currentGap < 0) {
                            currentGap = -currentGap;
                        }
                        int previousGap = homeBefore - awayBefore;
                        if (previousGap < 0) {
                            previousGap = -previousGap;
                        }
                        int pointsLeft;
                        if (scores[0] > scores[1]) {
                            pointsLeft = matchRules[2] - scores[0];
                        } else {
                            pointsLeft = matchRules[2] - scores[1];
                        }
                        // Once the leader needs fewer points than the margin, what is left to win
                        // is the margin minus the gap. Target 21, margin 2, score 20-20: 1 < 2, so
                        // pointsLeft = 2 - 0 = 2.
                        if (pointsLeft < matchRules[3]) {
                            pointsLeft = matchRules[3] - currentGap;
                        }
                        int previousPointsLeft;
                        if (homeBefore > awayBefore) {
                            previousPointsLeft = matchRules[2] - homeBefore;
                        } else {
                            previousPointsLeft = matchRules[2] - awayBefore;
                        }
                        if (previousPointsLeft < matchRules[3]) {
                            previousPointsLeft = matchRules[3] - previousGap;
                        }
                        // Voice 20 plays when this point brought the gap from above 1 to 1 or
                        // less, or the points needed from above 2 to 2 or less. With target 21,
                        // margin 2 and a home point making 19-17 from 18-17: pointsLeft = 21 - 19
                        // = 2 and previousPointsLeft = 21 - 18 = 3, so it plays.
                        if (previousGap > 1 && currentGap <= 1 || previousPointsLeft > 2 && pointsLeft <= 2) {
                            playMapMusic(20, announcerVoice);
                        }
                    }
                    pauseTimer = -1;
                    needsRedraw = true;
                }
                return true;
            case 3:
                // A full redraw happens once, when requested; the bow meter updates every frame.
                if (refreshScreen) {
                    drawScreen(graphics, false);
                    refreshScreen = false;
                }
                updateBowPower(graphics, true);
                return true;
            case 4:
                if (!gameStateFlag && !ballMenuActive) {
                    short[] playerState = (short[]) activePlayer[2];
                    short[] activeInfo = (short[]) ((Object[]) activePlayer[3])[0];
                    // No point, foul or serve pause is pending: every grounded player is moved
                    // into the idle actions 69 or 6, and play continues.
                    if (!pointScored && rallyState != 2 && (!isPauseGame(activeInfo[0]) || !serveMode) && !foulCalled) {
                        if (pauseTimer == -1) {
                            pauseTimer = 60;
                        }
                        for (int index = 8; index < 8 + (playersPerTeam << 1); index++) {
                            Object[] actor = (Object[]) actors[index];
                            short[] actorState = (short[]) actor[2];
                            if (actorState[18] != 69 && actorState[18] != 6) {
                                if (actorState[18] == 34) {
                                    Actor.releaseObject(actor, 69);
                                } else if (actorState[7] == 0 && actorState[18] != 29 && actorState[18] != 28) {
                                    Actor.releaseObject(actor, 6);
                                }
                            }
                        }
                        break;
                    }
                    for (int index = 8; index < 8 + (playersPerTeam << 1); index++) {
                        Object[] actor = (Object[]) actors[index];
                        short[] actorState = (short[]) actor[2];
                        if (actor != activePlayer && actorState[18] != 69 && actorState[18] != 6) {
                            if (actorState[18] == 34) {
                                Actor.releaseObject(actor, 69);
                            } else if (actorState[7] == 0) {
                                Actor.releaseObject(actor, 6);
                            }
                        }
                    }
                    // The active player starts action 73 after a foul, or 68 otherwise. Bit 2 of
                    // the flags is set only when activeInfo[1] is 7, which the reset in state 9
                    // assigns to team 0.
                    if (playerState[18] != 68 && playerState[18] != 73) {
                        if (playerState[7] <= 0) {
                            if (foulCalled) {
                                Actor.releaseObject(activePlayer, 73);
                            } else {
                                Actor.releaseObject(activePlayer, 68);
                            }
                            if (activeInfo[1] == 7) {
                                playerState[21] |= 2;
                                break;
                            }
                            playerState[21] &= ~2;
                        }
                        break;
                    }
                    // The pause ends once the action reaches frame playerState[2] - 1.
                    if (playerState[3] >= playerState[2] - 1) {
                        pauseTimer = 0;
                        pointScored = false;
                        foulCalled = false;
                    }
                    break;
                }
                gameState = 1;
                break;
            case 5:
                if (draw_all) {
                    graphics.setClip(0, 0, 176, 204);
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 176, 204);
                }
                drawPlayGame(graphics);
                return true;
            case 6:
                {
                    boolean holdFrame = false;
                    boolean finished = false;
                    if (introStage == 0 || introStage == 2 || draw_all) {
                        draw_all = true;
                        drawScreen(graphics, false);
                    }
                    overlayText = null;
                    statusText = getStringBytes(0, 164);
                    graphics.setClip(0, 0, 176, 204);
                    int barHeight = 105;
                    if (stateTimer <= 3) {
                        if (introStage == 0) {
                            // Stage 0 grows the bar 50, 68, 86, 105 and stage 2 shrinks it 105,
                            // 70, 35, 0, each over 3 frames.
                            barHeight = stateTimer * 55 / 3 + 50;
                        } else if (introStage == 2) {
                            barHeight = 105 - stateTimer * 105 / 3;
                        }
                    }
                    graphics.setColor(0);
                    graphics.fillRect(0, 102 - (barHeight >> 1), 176, barHeight);
                    if (introStage == 0 || introStage == 1) {
                        int cardX = 11;
                        if (stateTimer < 3) {
                            // Cards slide in from -47 through -28 and -9 and rest at 11 at
                            // stateTimer 3. The lower card is mirrored and rests at 118.
                            cardX = stateTimer * 58 / 3 - 47;
                        }
                        drawItemCard(graphics, portraits[0], cardX, 45, 8 + portraitIndices[1], false);
                        drawItemCard(graphics, portraits[1], 176 - cardX - 47, 114, 8 + portraitIndices[2], true);
                    }
                    if (stateTimer >= 7) {
                        // From stateTimer 7 a new page is shown every 60 frames or on key 0x10020.
                        // Resetting to 7 restarts the 60-frame count, and the first page appears
                        // at 7 itself.
                        if ((stateTimer - 7) % 60 == 0 || (keyFlags & 0x10020) != 0) {
                            stateTimer = 7;
                            pageIndex++;
                            pageText = null;
                            pageText = getTextPage(storyText, (byte) 124, pageIndex);
                        }
                        if (pageText != null) {
                            int textX;
                            int textY;
                            // Even pages sit beside the upper card and odd pages beside the lower
                            // one.
                            if ((pageIndex & 1) == 0) {
                                textX = 66;
                                textY = 55;
                            } else {
                                textX = 11;
                                textY = 115;
                            }
                            printWordsWrap(graphics, 2, pageText, textX, textY, 20, 99, false, -1, 9);
                        } else {
                            // A null page means the story has ended, so the bars close in stage 2.
                            stateTimer = 0;
                            introStage = 2;
                            holdFrame = true;
                        }
                    }
                    if (stateTimer == 3) {
                        if (introStage == 0) {
                            introStage = 1;
                            holdFrame = true;
                        } else if (introStage == 2) {
                            holdFrame = true;
                            finished = true;
                        }
                    }
                    if ((keyFlags & 0x40000) != 0) {
                        holdFrame = true;
                        finished = true;
                    }
                    // holdFrame keeps a stage change from using up a frame of the new stage's
                    // timer.
                    if (!holdFrame) {
                        stateTimer++;
                    }
                    if (finished) {
                        gameState = 1;
                        // The story images and text are dropped and collected first, leaving room
                        // to decode the 6 backgrounds.
                        portraitIndices = null;
                        resources[9] = null;
                        portraits[0] = null;
                        portraits[1] = null;
                        portraits = null;
                        storyText = null;
                        System.gc();
                        int index = 0;
                        try {
                            for (; index < 6; index++) {
                                backgrounds[index] = SplashCanvas.DRAW_IMAGE((byte[]) backgroundData[index], null, 0, true, true);
                            }
                        } catch (OutOfMemoryError error) {
                            for (int clearIndex = 0; clearIndex < 6; clearIndex++) {
                                backgrounds[clearIndex] = null;
                            }
                        }
                        backgroundData = null;
                        releaseSound(10);
                        releaseSound(13);
                        releaseSound(15);
                        releaseSound(16);
                        releaseSound(20);
                        releaseSound(21);
                        messageText = (byte[]) messages[0];
                        messageType = 1;
                        showMessage();
                    }
                    return true;
                }
            case 7:
                {
                    short[] focusState = (short[]) ((Object[]) actors[4])[2];
                    int winnerIndex;
                    int loserIndex;
                    if (homeWon) {
                        // Players 8 to 8 + playersPerTeam - 1 are the home side; each captain's
                        // partner is the next slot.
                        winnerIndex = 8;
                        loserIndex = 8 + playersPerTeam;
                    } else {
                        winnerIndex = 8 + playersPerTeam;
                        loserIndex = 8;
                    }
                    int loserPartner = loserIndex + 1;
                    int winnerPartner = winnerIndex + 1;
                    if (stateTimer == 0) {
                        boolean anyoneActive = false;
                        // The celebration waits until no player has a height above 0. Until then
                        // actors 0-11 are frozen on their frame each call.
                        for (int index = 8; index < (playersPerTeam << 1) + 8; index++) {
                            if (((short[]) ((Object[]) actors[index])[2])[7] > 0) {
                                anyoneActive = true;
                            }
                        }
                        if (!anyoneActive) {
                            if (homeWon) {
                                playMusic(15, 1, true);
                            } else {
                                playMusic(37, 1, true);
                            }
                            Actor.moveTo((Object[]) actors[winnerIndex], 123, 0);
                            Actor.moveTo((Object[]) actors[winnerPartner], 143, 0);
                            Actor.moveTo((Object[]) actors[loserIndex], 97, 0);
                            Actor.moveTo((Object[]) actors[loserPartner], 75, 0);
                            Actor.changePlayDir((Object[]) actors[winnerIndex], true);
                            Actor.changePlayDir((Object[]) actors[winnerPartner], true);
                            Actor.changePlayDir((Object[]) actors[loserIndex], true);
                            Actor.changePlayDir((Object[]) actors[loserPartner], false);
                            if (Actor.getPlayXpos((Object[]) actors[winnerPartner], 0) - Actor.getPlayXpos((Object[]) actors[loserIndex], 0) > 0) {
                                Actor.clipNum((Object[]) actors[winnerPartner], 2);
                            } else {
                                Actor.clipNum((Object[]) actors[winnerPartner], 0);
                            }
                            if (serveMode && matchRules[1] == 0) {
                                short[] activeInfo = (short[]) ((Object[]) activePlayer[3])[0];
                                Actor.releaseObject((Object[]) actors[activeInfo[1]], 9);
                            }
                            Actor.releaseObject(referee, 7);
                            stateTimer = 1;
                        } else {
                            for (int index = 0; index < 12; index++) {
                                Actor.removeXystyle((Object[]) actors[index]);
                                Actor.keepSingleFrame((Object[]) actors[index]);
                            }
                        }
                    } else if (stateTimer == 1) {
                        if (focusState[18] == 0) {
                            if (homeWon) {
                                // The blowout text needs a home lead above 5, difficulty other
                                // than 2 and matchRules[0] below 2.
                                if (scores[homeTeam] - scores[awayTeam] > 5 && difficulty != 2 && matchRules[0] < 2) {
                                    messageText = (byte[]) getStringBytes(4, 116);
                                } else {
                                    messageText = (byte[]) messages[1];
                                }
                            } else {
                                messageText = (byte[]) messages[2];
                            }
                            messageType = 2;
                            showMessage();
                            stateTimer = 2;
                        }
                    } else if (replayMode == 0) {
                        stateTimer = -1;
                        add_mapInfo(26, -1, null);
                        return true;
                    }
                    short[] partnerState = (short[]) ((Object[]) actors[loserPartner])[2];
                    // From frame 21 on, the losing partner's frame is stepped back one each call.
                    if (partnerState[3] >= 21) {
                        partnerState[3]--;
                    }
                    for (int index = 0; index < 8; index++) {
                        Actor.removeXystyle((Object[]) actors[index]);
                        Actor.keepSingleFrame((Object[]) actors[index]);
                    }
                    drawScreen(graphics, true);
                    if ((keyFlags & 0x40000) != 0) {
                        returnMapPanel();
                    }
                    return true;
                }
            case 8:
            case 9:
                // State 8 skips this timeline and only swaps the serving side.
                if (gameState == 9) {
                    if (stateTimer >= 8) {
                        gameState = 1;
                        pauseTimer = -1;
                        // stateTimer is incremented again below as well.
                        stateTimer++;
                    } else if (stateTimer == 4) {
                        resetPositions(true);
                        Actor.releaseObject((Object[]) actors[6], 1);
                        Actor.releaseObject((Object[]) actors[7], 1);
                        Actor.resetObject((Object[]) teamObjects[homeTeam]);
                        for (int index = 8; index < 8 + (playersPerTeam << 1); index++) {
                            Object[] actor = (Object[]) actors[index];
                            short[] actorState = (short[]) actor[2];
                            short[] actorInfo = (short[]) ((Object[]) actor[3])[0];
                            Actor.releaseObject(actor, 58);
                            if (actorInfo[0] == 0) {
                                actorInfo[1] = 7;
                            } else {
                                actorInfo[1] = 6;
                            }
                        }
                        Actor.releaseObject((Object[]) actors[5], 9);
                        Actor.releaseObjectToLastFrame((Object[]) actors[5]);
                        Actor.drawObject(referee, 0, 0, 0, 0, false, true);
                        // Subtracting half the 176 x 204 screen centres the camera on the court
                        // point.
                        keepObjectFollowElement(courtInfo[23] - 88, courtInfo[24] - 102, 0);
                        cameraMode = 3;
                        cameraTimer = 0;
                        cameraMoved = true;
                        for (int index = 0; index < actorCount; index++) {
                            Actor.removeXystyle((Object[]) actors[index]);
                            Actor.keepSingleFrame((Object[]) actors[index]);
                        }
                    } else if (stateTimer == 0) {
                        cameraMode = 0;
                        cameraTimer = 0;
                        cameraMoved = true;
                    }
                    Actor.removeXystyle((Object[]) actors[4]);
                    Actor.keepSingleFrame((Object[]) actors[4]);
                    if (stateTimer > 4) {
                        drawScreen(graphics, true);
                    } else if (stateTimer == 4) {
                        drawScreen(graphics, false);
                        graphics.setClip(0, 0, 176, 204);
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, 176, 204);
                    } else {
                        drawScreen(graphics, false);
                    }
                    stateTimer++;
                    return true;
                }
                if (servingTeam == homeTeam) {
                    selectSide(awayTeam);
                } else {
                    selectSide(homeTeam);
                }
                gameState = 1;
                return true;
            case 10:
            case 11:
                // Leaves the match screen through add_mapInfo(26), as state 7 does.
                stateTimer = -1;
                add_mapInfo(26, -1, null);
                return true;
            default:
                return true;
        }
        updateGame(graphics);
        return true;
    }
}
