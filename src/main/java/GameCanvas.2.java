import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    public static int state;
    public static int nextState;
    public static long currentTime;
    public static boolean fullRedraw;
    public static boolean redrawRequested;
    public static int currentKeys;
    public static int releasedKeys;
    public static int previousKeys;
    public static int lastPressed;
    public static int pendingPressed;
    public static int previousState;
    public static int nextStateParam;
    public static Object nextStateData;
    public static long transitionTime;
    public static byte[] leftSoftKeyText;
    public static byte[] rightSoftKeyText;
    public static int loopCounter;
    public static boolean soundPending;
    public static long soundStartTime;
    public static Object levelData;
    public static Image backgroundImage;
    public static Image[] hudImages;
    public static Image[] weaponImages;
    public static Object[] levelObjects;
    public static boolean soundOn;
    public static byte[] saveBuffer;
    public static short[] tileIndices;
    public static int shakeX;
    public static int shakeY;
    public static int loadProgress;
    public static Image tilesetImage;
    public static short[] tileMap;
    public static Image overlayImage;
    public static int[] actorX;
    public static int[] actorY;
    public static int[] actorState;
    public static Object[] spriteSets;
    public static byte[] titleText;
    public static byte[] levelBytes;
    public static Object[] fonts;
    public static byte[] messageText;
    public static short[] messageLines;
    public static Image splashImage;
    public static Image logoImage;
    public static byte[] stateQueue;
    public static int stateQueueIndex;
    public static int queuedState;
    public static int queuedParam;
    public static boolean transitionDone;
    public static int loadPhase;
    public static int loadStage;
    public static int loadSteps;
    public static short bonusIcon;
    public static short bonusLabel;
    public static Object[] mapObjects;
    public static short[] collectedItems;
    public static short[] shopData;
    public static Image[] shopIcons;
    public static Image[] shopFrames;
    public static Image panelImage;
    public static Image cursorImage;
    public static Image itemImage;
    public static Image frameImage;
    public static Object[] shopItems;
    public static Object[] shopLayout;
    public static byte[] shopNames;
    public static byte[] shopDescriptions;
    public static byte[] shopFlags;
    public static byte[] bonusData;
    public static Image mapImage;
    public static Object[] creditsLines;
    public static Object[] creditsLayout;
    public static Image creditsImage;
    public static byte[] creditsText;
    public static String creditsString;
    public static int gamePhase;
    public static boolean gamePaused;
    public static Object[] actorSprites;
    public static int actorSpriteCount;
    public static Object[] effectSprites;
    public static int collectedCount;
    public static Object[] projectiles;
    public static Object[] pickups;
    public static short[] pickupData;
    public static Image playerImage;
    public static Image enemyImage;
    public static Image bulletImage;
    public static Image hudImage;
    public static byte[] levelFlags;
    public static Object[] enemyList;
    public static Object[] itemList;
    public static Object[] triggerList;
    public static Object[] backgroundLayers;
    public static Object playerSprite;
    public static Object targetSprite;
    public static Image explosionImage;
    public static Image smokeImage;
    public static Image healthBarImage;
    public static Image ammoBarImage;
    public static Object[] decorations;
    public static short[] decorationData;
    public static Image dialogImage;
    public static Image portraitImage;
    public static Image mapBorderImage;
    public static Image mapIconImage;
    public static Object[] mapSprites;
    public static Object[] bossParts;
    public static Image radarImage;
    public static Image compassImage;
    public static short[] waveData;
    public static short[] spawnData;
    public static int[] spawnTimers;
    public static Image bossImage;
    public static Image[] bossFrames;
    public static Image[] bossEffects;
    public static int deathCount;
    public static int pendingBonus;
    public static byte[] statsText;
    public static byte[] rankText;
    public static byte[] scoreText;
    public static int completedStage;
    public static boolean allCollected;
    public static Image[] medalImages;
    public static Image medalFrame;
    public static Image medalShine;
    public static Image[] galleryImages;
    public static Image menuBackground;
    public static Image menuTitle;
    public static Image softKeyArrow;
    public static boolean extrasUnlocked;
    public static Image menuCursor;
    public static byte[] hintText;
    public static byte[] objectiveText;
    public static Object[] particleSets;
    public static int loadedResourceId;
    public static Object[] checkpointData;
    public static boolean[] itemsFound;
    public static boolean[] bonusesFound;
    public static Image[] mapIcons;
    public static InputStream resourceStream = null;

    /**
     * Releases the resources of the current state and switches to the loading
     * state, which then brings up the given scene.
     */
    public static void enterScene(int scene, int param, Object data) {
        leftSoftKeyText = null;
        rightSoftKeyText = null;
        if (scene != 11) {
            titleText = null;
        }
        messageText = null;
        messageLines = null;
        // While a queued sequence of scenes is under way, the current state's resources are not
        // released and no full redraw is requested. Only the first scene of the sequence tears
        // down and later ones keep what it left.
        if (stateQueue == null) {
            redrawRequested = true;
        }
        if (stateQueue == null) {
            switch (state) {
                case 2:
                    splashImage = null;
                    logoImage = null;
                    Assets.splashImage = null;
                    ((Image[]) ((Object[]) fonts[2])[2])[2] = null;
                    break;
                case 3:
                    if (scene != 24 && scene != 16) {
                        if (soundOn) {
                            unloadSound(2);
                        } else {
                            unloadSound(3);
                        }
                        menuBackground = null;
                        menuTitle = null;
                        spriteSets[3] = null;
                        menuCursor = null;
                        ((Image[]) ((Object[]) fonts[1])[2])[3] = null;
                    }
                    break;
                case 4:
                case 5:
                    mapImage = null;
                    tileIndices = null;
                    mapObjects = null;
                    tilesetImage = null;
                    tileMap = null;
                    mapIcons = null;
                    break;
                case 6:
                case 7:
                    if (scene != 6 && scene != 7) {
                        shopNames = null;
                        shopDescriptions = null;
                        shopFlags = null;
                        panelImage = null;
                        cursorImage = null;
                        itemImage = null;
                        frameImage = null;
                        shopItems = null;
                        tilesetImage = null;
                        tileMap = null;
                        overlayImage = null;
                        shopLayout = null;
                        shopIcons = null;
                        shopFrames = null;
                        shopData = null;
                        actorSprites[4] = null;
                    }
                    break;
                case 10:
                    // No break here: leaving state 10 drops bonusData and then falls through to
                    // the same teardown as state 8.
                    bonusData = null;
                case 8:
                    for (int idx = 0; idx < 2; idx++) {
                        particleSets[idx] = null;
                    }
                    hintText = null;
                    objectiveText = null;
                    fonts[3] = null;
                    spriteSets[6] = null;
                    levelObjects = null;
                    levelBytes = null;
                    for (int idx = 0; idx < 4; idx++) {
                        hudImages[idx] = null;
                    }
                    hudImage = null;
                    healthBarImage = null;
                    ammoBarImage = null;
                    for (int idx = 0; idx < 6; idx++) {
                        weaponImages[idx] = null;
                    }
                    for (int idx = 0; idx < 3; idx++) {
                        medalImages[idx] = null;
                    }
                    medalImages = null;
                    medalFrame = null;
                    medalShine = null;
                    levelFlags = null;
                    compassImage = null;
                    radarImage = null;
                    unloadSound(9);
                    unloadSound(10);
                    unloadSound(11);
                    unloadSound(12);
                    unloadSound(13);
                    unloadSound(14);
                    unloadSound(15);
                    unloadSound(16);
                    unloadSound(17);
                    unloadSound(18);
                    unloadSound(19);
                    unloadSound(20);
                    unloadSound(21);
                    unloadSound(6);
                    unloadSound(7);
                    if (scene != 26) {
                        mapSprites = null;
                        spriteSets[4] = null;
                    }
                    setOrigin(0, 0);
                    for (int idx = 0; idx < actorSpriteCount; idx++) {
                        // Scene 26 keeps the map sprites, the map border and icon images, and
                        // actor sprites from index 8 on. The teardown below must preserve these
                        // for that scene.
                        if (scene == 26) {
                            // scene 26 keeps the sprites from index 8 on
                            if (idx < 8) {
                                actorSprites[idx] = null;
                            }
                        } else {
                            actorSprites[idx] = null;
                        }
                    }
                    effectSprites = null;
                    tilesetImage = null;
                    overlayImage = null;
                    tileMap = null;
                    explosionImage = null;
                    smokeImage = null;
                    bulletImage = null;
                    playerImage = null;
                    enemyImage = null;
                    projectiles = null;
                    enemyList = null;
                    itemList = null;
                    triggerList = null;
                    decorations = null;
                    decorationData = null;
                    dialogImage = null;
                    portraitImage = null;
                    if (scene != 26) {
                        mapBorderImage = null;
                        mapIconImage = null;
                    }
                    tileIndices = null;
                    Stage.setMap(null);
                    Stage.setLayer(null);
                    playerSprite = null;
                    targetSprite = null;
                    backgroundLayers[0] = null;
                    backgroundLayers[1] = null;
                    bossParts = null;
                    levelData = null;
                    pickups = null;
                    pickupData = null;
                    levelFlags = null;
                    actorX = null;
                    actorY = null;
                    actorState = null;
                    medalImages = null;
                    medalFrame = null;
                    medalShine = null;
                    if (scene == 3) {
                        collectedItems = null;
                    }
                    // checkpointData survives only a move to scene 8. collectedItems is dropped
                    // only when going to scene 3.
                    if (scene != 8) {
                        checkpointData = null;
                    }
                    spawnData = null;
                    spawnTimers = null;
                    bossImage = null;
                    bossFrames = null;
                    bossEffects = null;
                    waveData = null;
                    loadResourceIndex();
                    break;
                case 11:
                case 25:
                    // This check splits the shared case: the map sprites and actor sprites are
                    // released only when leaving state 11, not state 25.
                    if (state == 11) {
                        spriteSets[4] = null;
                        mapBorderImage = null;
                        mapIconImage = null;
                        spriteSets[11] = null;
                        for (int idx = 0; idx < actorSpriteCount; idx++) {
                            actorSprites[idx] = null;
                        }
                        mapSprites = null;
                    }
                    if (scene == 3) {
                        collectedItems = null;
                    }
                    // A move to scene 25 keeps the shop icons, texts, tile data and found-item
                    // flags, so both states can use them.
                    if (scene != 25) {
                        unloadSound(8);
                        shopIcons = null;
                        shopData = null;
                        rankText = null;
                        statsText = null;
                        scoreText = null;
                        tileIndices = null;
                        mapObjects = null;
                        tilesetImage = null;
                        tileMap = null;
                        itemsFound = null;
                        bonusesFound = null;
                        mapIcons = null;
                        ((Image[]) ((Object[]) fonts[2])[2])[3] = null;
                    }
                    break;
                case 12:
                case 13:
                    spriteSets[7] = null;
                    dialogImage = null;
                    portraitImage = null;
                    mapBorderImage = null;
                    mapIconImage = null;
                    break;
                case 27:
                    overlayImage = null;
                    creditsLines = null;
                    creditsLayout = null;
                    creditsImage = null;
                    spriteSets[12] = null;
                    creditsText = null;
                    creditsString = null;
                    break;
                default:
                    break;
            }
            // Set after any teardown so the next load cannot treat an earlier resource as still
            // loaded.
            loadedResourceId = -1;
        }
        // The references were dropped first so this collection and yield can reclaim their memory
        // before the new scene's tables are loaded.
        System.gc();
        Thread.yield();
        loadSteps = 0;
        loadStage = 0;
        loadPhase = 1;
        // leaving state 10 goes through scene 3 first, the requested scene is queued
        if (state == 10 && scene != 3 && scene != 8) {
            stateQueue = new byte[1];
            stateQueue[0] = (byte) scene;
            stateQueueIndex = 0;
            queuedState = (byte) scene;
            queuedParam = param;
            scene = 3;
        }
        switch (scene) {
            case 1:
                {
                    Object[] tables = loadTables(13);
                    short[] labels = (short[]) tables[10];
                    int labelId;
                    // The soft key label follows the sound setting.
                    if (soundOn) {
                        labelId = 242;
                    } else {
                        labelId = 243;
                    }
                    labels[2] = (short) labelId;
                    data = tables;
                    loadSteps = 5;
                    // One extra load step is added when the splash image must still be loaded.
                    if (splashImage == null) {
                        loadSteps++;
                    }
                    // Entries 2 and 3 are written into a queue that must already exist with at
                    // least four entries. Scene 28 creates such a queue with entries 0 and 1 set,
                    // and this fills the rest.
                    stateQueue[2] = 3;
                    stateQueue[3] = 15;
                    queuedState = 15;
                    break;
                }
            case 3:
                loadResourceSet(4);
                // Arriving from states 24, 2 or 16 loads no menu tables. The caller's data is
                // passed through and loadSteps stays 0.
                if (state != 24 && state != 2 && state != 16) {
                    Object[] tables = loadTables(17);
                    short[] labels = (short[]) tables[5];
                    if (extrasUnlocked) {
                        labels[8] = 148;
                    }
                    if (galleryImages == null) {
                        labels[0] = 135;
                    }
                    if (Assets.saveData == null) {
                        labels[1] = 44;
                        labels[2] = 45;
                        labels[3] = 46;
                    }
                    // While a queue is running, unless arriving from state 1, these three entries
                    // are cleared to -1.
                    if (stateQueue != null && state != 1) {
                        labels[4] = -1;
                        labels[5] = -1;
                        ((short[]) tables[1])[3] = -1;
                    }
                    data = tables;
                    loadSteps = 3;
                }
                break;
            case 4:
            case 5:
                loadSteps = 3;
                data = loadTables(20);
                break;
            case 6:
                // Entering scene 6 from state 4, or from state 3 with param 7, loads scene 7 first
                // and queues 6 after it. Coming from state 7 without a queue loads nothing, so the
                // passed data is kept and loadSteps stays 0.
                if (state != 4 && (state != 3 || param != 7)) {
                    if (state == 7 && stateQueue == null) {
                        break;
                    }
                    loadSteps = 5;
                    data = loadTables(14);
                    break;
                }
                data = loadTables(19);
                scene = 7;
                stateQueue = new byte[1];
                stateQueue[0] = 6;
                stateQueueIndex = 0;
                queuedState = 6;
                queuedParam = param;
                break;
            case 7:
                // Scene 7 reached through a queue loads its own tables. Reached directly from any
                // state but 6, it first goes to scene 6 and queues 7.
                if (stateQueue != null) {
                    data = loadTables(19);
                    break;
                }
                if (state != 6) {
                    data = loadTables(14);
                    scene = 6;
                    loadSteps = 5;
                    stateQueue = new byte[1];
                    stateQueue[0] = 7;
                    stateQueueIndex = 0;
                    queuedState = 7;
                    queuedParam = param;
                }
                break;
            case 11:
                {
                    // Returning from state 13 reuses the data passed in and loads nothing.
                    if (state == 13) {
                        break;
                    }
                    Object[] tables = loadTables(16);
                    short[] labels = (short[]) tables[5];
                    short[] bonusLabels = (short[]) tables[9];
                    int unused = 0;
                    for (int idx = 0; idx < 16; idx++) {
                        labels[idx] = -1;
                    }
                    // Labels start at -1 for all 16 slots and are filled from collectedItems
                    // first. The itemsFound flags may then overwrite the same slots.
                    for (int idx = 0; idx < collectedCount << 1; idx++) {
                        short key = collectedItems[idx];
                        // Every key must lie between 27 and 42 to fit the 16 labels. For example,
                        // key 30 fills labels[3]. The loop reads collectedCount * 2 entries, so
                        // collectedItems must hold at least that many.
                        labels[key - 27] = mapKeyIndex(key);
                    }
                    if (itemsFound != null) {
                        for (int idx = 0; idx < 16; idx++) {
                            if (itemsFound[idx]) {
                                labels[idx] = mapKeyIndex(27 + idx);
                            }
                        }
                    }
                    labels[16] = -1;
                    bonusLabels[0] = -1;
                    labels[18] = -1;
                    if (bonusesFound != null) {
                        int found = -1;
                        // Only the lowest-index found bonus is used. If none is found, labels[16],
                        // labels[18] and bonusLabels[0] stay -1.
                        for (int idx = 0; idx < 3; idx++) {
                            if (bonusesFound[idx]) {
                                found = idx;
                                break;
                            }
                        }
                        if (found != -1) {
                            setLevelParams(found);
                            labels[16] = bonusLabel;
                            bonusLabels[0] = bonusIcon;
                            // Only bonusIcon values 236 to 238 set labels[18]. Any other value
                            // leaves it at -1.
                            switch (bonusIcon) {
                                case 236:
                                    labels[18] = 139;
                                    break;
                                case 237:
                                    labels[18] = 140;
                                    break;
                                case 238:
                                    labels[18] = 141;
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                    short[] softKeys = (short[]) tables[10];
                    int labelId;
                    if (soundOn) {
                        labelId = 242;
                    } else {
                        labelId = 243;
                    }
                    softKeys[0] = (short) labelId;
                    data = tables;
                    loadSteps = 4;
                    break;
                }
            case 12:
            case 13:
                {
                    data = loadTables(18);
                    short[] softKeys = (short[]) ((Object[]) data)[10];
                    int labelId;
                    if (scene == 13) {
                        labelId = 248;
                    } else {
                        labelId = 244;
                    }
                    softKeys[0] = (short) labelId;
                    break;
                }
            case 15:
                loadSteps = 1;
                break;
            case 26:
                data = loadTables(21);
                // All four conditions must hold to add state 13 after state 11. Otherwise the
                // queue holds state 11 alone.
                if (completedStage == 2 && deathCount == 0 && pendingBonus == -1 && allCollected) {
                    stateQueue = new byte[2];
                    stateQueueIndex = 0;
                    stateQueue[0] = 11;
                    stateQueue[1] = 13;
                    queuedState = 13;
                    break;
                }
                stateQueue = new byte[1];
                stateQueueIndex = 0;
                stateQueue[0] = 11;
                queuedState = 11;
                break;
            case 27:
                data = loadTables(22);
                loadSteps = 6;
                break;
            case 28:
                // Only entries 0 and 1 are set here. Entries 2 and 3 stay zero until scene 1
                // writes them.
                stateQueue = new byte[4];
                stateQueueIndex = 0;
                stateQueue[0] = 29;
                stateQueue[1] = 1;
                loadSteps = 1;
                break;
            default:
                break;
        }
        System.gc();
        previousState = state;
        // State 9 is the loading state. The requested scene, its param and the prepared data wait
        // in the next-state fields until loading finishes.
        state = 9;
        nextState = scene;
        nextStateParam = param;
        nextStateData = data;
        // transitionTime restarts at zero and transitionDone is cleared so the loading state
        // begins a fresh transition.
        transitionTime = 0L;
        transitionDone = false;
    }

    /**
     * Paints the current state, the screen-shake borders and the soft key labels.
     */
    public static boolean paintFrame(Graphics graphics) {
        // Latched and cleared before painting, so a key press or redraw request arriving during
        // this paint counts for the next frame.
        lastPressed = pendingPressed;
        pendingPressed = 0;
        fullRedraw = redrawRequested;
        redrawRequested = false;
        boolean result;
        // States are dispatched by range: 0 to 5, 6, 7, 8, 9, 10 to 13, and everything above 13.
        if (state <= 5) {
            result = paintFrontEnd(graphics);
        } else if (state <= 6) {
            result = paintSelectScreen(graphics);
        } else if (state <= 7) {
            result = paintDetailScreen(graphics);
        } else if (state <= 8) {
            result = paintGame(graphics);
        } else if (state <= 9) {
            result = paintLoading(graphics);
        } else if (state <= 13) {
            result = paintPauseScreens(graphics);
        } else {
            result = paintExtraScreens(graphics);
        }
        // blank the strip uncovered by the screen shake, then flip the offset
        if (state == 8 && (shakeX != 0 || shakeY != 0)) {
            graphics.setColor(0);
            if (shakeX > 0) {
                graphics.fillRect(0, 0, shakeX, 204);
            } else if (shakeX < 0) {
                // A negative offset blanks the strip on the right or bottom edge of the 176 x 204
                // screen. For example, shakeX = -3 fills x 173 to 175.
                graphics.fillRect(176 + shakeX, 0, -shakeX, 204);
            }
            if (shakeY > 0) {
                graphics.fillRect(0, 0, 176, shakeY);
            } else if (shakeY < 0) {
                graphics.fillRect(0, 204 + shakeY, 176, -shakeY);
            }
            // Negating the offsets makes the shake alternate direction on each painted frame. It
            // keeps going until the offsets are set back to zero.
            shakeX = -shakeX;
            shakeY = -shakeY;
        }
        if (state != 9) {
            // During play (state 8 outside phases 3, 5 and 6 and not paused) and in state 27
            // outside phase 1, no soft key labels are drawn. At most the arrow is drawn.
            if (state == 8 && gamePhase != 3 && gamePhase != 5 && gamePhase != 6 && !gamePaused || state == 27 && gamePhase != 1) {
                if (state == 8 && gamePhase != 2 && gamePhase != 7 || state == 27) {
                    graphics.setClip(0, 0, 176, 204);
                    // Draws the 7 x 5 arrow with transform 1 and anchor 40 (bottom and right) at
                    // the bottom right corner. Phases 2 and 7 of state 8 skip it.
                    graphics.drawRegion(softKeyArrow, 0, 0, 7, 5, 1, 175, 202, 40);
                }
            } else {
                int hasLeft = leftSoftKeyText != null ? 1 : 0;
                int hasRight = rightSoftKeyText != null ? 1 : 0;
                // The label strip is repainted only on a full redraw, in phase 3, or while paused.
                // Otherwise the last drawn labels stay on screen.
                int redraw = !fullRedraw && gamePhase != 3 && !gamePaused ? 0 : 1;
                Object[] font = (Object[]) fonts[1];
                Image[] fontImages = (Image[]) font[2];
                // The soft key labels use font image 2, and the font is switched back to image 0
                // afterwards. Any early exit between these lines would leave the wrong image in
                // place.
                font[1] = fontImages[2];
                if (redraw != 0 && (hasLeft != 0 || hasRight != 0)) {
                    graphics.setColor(0);
                    graphics.setClip(0, 0, 176, 204);
                    graphics.fillRect(0, 194, 176, 10);
                }
                if (hasLeft != 0 && redraw != 0) {
                    // Anchor 36 places the left label by its bottom left corner. Anchor 40 places
                    // the right label by its bottom right corner.
                    drawAlignedText(graphics, 1, leftSoftKeyText, 2, 202, 36);
                }
                if (hasRight != 0 && redraw != 0) {
                    drawAlignedText(graphics, 1, rightSoftKeyText, 174, 202, 40);
                }
                font[1] = fontImages[0];
            }
        }
        // Stored after painting so that the next frame can compare its keys against this one.
        previousKeys = currentKeys;
        // A pending sound waits at least 250 ms. It starts once audioState() is not 1, and is
        // dropped if audioState() still reads 1 after 500 ms.
        if (soundPending && soundStartTime + 250L < currentTime) {
            if (audioState() != 1) {
                startSound(1, false, false);
                soundPending = false;
            } else if (soundStartTime + 500L < currentTime) {
                soundPending = false;
            }
        }
        return result;
    }
}
