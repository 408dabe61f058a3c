import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;


/**
 * All game state is held in static fields, so it is shared by every reference to the class rather
 * than kept per instance. pauseHandled, pendingPlay, threadFlags, startingSound and isPainting are
 * volatile so that writes from one thread become visible to the others.
 */
public final class GameCanvas extends Canvas implements Runnable {
    public static int gameState;
    public static int pendingScene;
    public static long currentTime;
    public static long lastTime;
    public static boolean dirty;
    public static boolean needsRedraw;
    public static int heldKeys;
    public static int releasedKeys;
    public static int previousKeys;
    public static int inputFlags;
    public static int pendingKeys;
    public static int previousState;
    public static int sceneParam;
    public static Object sceneData;
    public static long sceneStartTime;
    public static byte[] leftSoftKeyText;
    public static byte[] rightSoftKeyText;
    public static int selection;
    public static int savedSelection;
    public static boolean soundPending;
    public static long soundRequestTime;
    public static int screenState;
    public static int meterType;
    public static int meterValue;
    public static int meterLength;
    public static Object meterActor;
    public static int meterRange;
    public static int sparkleFrame;
    public static int meterDelay;
    public static Image sparkleImage;
    public static Image[] meterImages;
    public static Image particleImage;
    public static short[] particlePositions;
    public static byte[] particleLives;
    public static boolean resetParticles;
    public static Image[] backgroundTiles;
    public static Image[] bannerImages;
    public static Object[] bannerImageData;
    public static boolean savePending;
    public static boolean titleVariant;
    /**
     * Bytes consumed so far from resourceStream.
     */
    public static int streamPosition;
    public static Object[] resourceOffsets;
    public static byte[] resourceBanks;
    public static byte[] resourceSlots;
    public static Object[] bankResources;
    public static int currentBank;
    public static int totalWins;
    public static int matchesStarted;
    public static short[] cameraState;
    public static int originX;
    public static int originY;
    public static int maxScroll;
    public static int bossX;
    public static int boardLeft;
    public static int boardTop;
    public static int gridHalf;
    public static int gridCenter;
    public static int gridMid;
    public static int bufferTileX;
    public static int bufferTileY;
    public static Object cameraTarget;
    public static int lookAhead;
    public static boolean snapCamera;
    public static int courtNameId;
    public static int mapCols;
    public static int mapRows;
    public static Image tileSheet;
    public static short[] mapTiles;
    public static int bufferWidth;
    public static int bufferHeight;
    public static int bufferCols;
    public static int bufferRows;
    public static Image bufferImage;
    public static int[] levelValues;
    public static int[] offsetsB;
    public static int[] offsetsC;
    public static int[] heights;
    public static Object[] textBanks;
    public static byte[] digitBuffer;
    public static byte[] pageText;
    public static byte[] storyText;
    public static Object[] fonts;
    public static byte[] cachedText;
    public static int cachedSize;
    public static short[] clipRects;
    public static int clipCount;
    public static Image titleScreenImage;
    public static Image pressKeyImage;
    public static Object[] currentGroup;
    public static Object[] resourceGroups;
    /**
     * States to enter in order. queuePos is the next index, or -1 when idle, and queuedReturnState
     * and queuedReturnParam are restored once the queue is used up.
     */
    public static byte[] stateQueue;
    public static int queuePos;
    public static int queuedReturnState;
    public static int queuedReturnParam;
    public static boolean gcPending;
    /**
     * step counts lists 0 to 12 while reading, then build sub-steps from stepCount to stepCount +
     * extraSteps - 1.
     */
    public static int stepCount;
    public static int loadStage;
    public static int listSize;
    public static int itemsLoaded;
    public static short[] itemIds;
    public static Object[] itemData;
    public static int extraSteps;
    public static short courtMapId;
    public static short courtTilesId;
    public static Object[] courtMaps;
    public static short[] courtMapIds;
    public static short[] courtImageIds;
    public static short[] matchPlayerIds;
    public static short[] cardPlayerIds;
    public static Image[] portraits;
    public static Image[] sidePortraits;
    public static Image cardSideImage;
    public static Image cardTopImage;
    public static Image pickMarkImage;
    public static Image badgeImage;
    public static Object[] centerCardSprite;
    public static Object[] cardPlayers;
    public static int stateTimer;
    public static int scrollSpeed;
    public static byte[] labelText;
    public static byte[] heightText;
    public static byte[] weightText;
    public static int currentLesson;
    public static int itemHeight;
    public static byte[] lessonText;
    public static Image disabledFontImage;
    public static short otherGameLength;
    public static Object[] pagePictures;
    public static Object[] pageHeaders;
    public static Image arrowImage;
    public static byte[] linkText;
    public static String linkUrl;
    public static int screenPage;
    public static int phase;
    public static short[] currentSkills;
    public static boolean inboundPending;
    public static boolean walkInActive;
    public static Object[] actors;
    public static int actorCount;
    public static Object[] tempData;
    public static int playerCount;
    public static int userSide;
    public static int opponentSide;
    public static int ballOwnerSide;
    public static Object[] cacheA2;
    public static Object[] ballSprite;
    public static short[] ballData;
    public static int pendingAction;
    public static int lastMoveX;
    public static Object controlledActor;
    public static Object[] controlledSprite;
    public static short[] controlledData;
    public static Object[] submenuObjects;
    public static short[] controlledInfo;
    public static byte[] submenuBytes;
    public static Object ballOwner;
    public static Object[] dialogObjects;
    public static short[] ballOwnerState;
    public static Object[] messageObjects;
    public static short[] ballOwnerInfo;
    public static byte[] messageBytes;
    public static Object ballHolder;
    public static Object[] choiceObjects;
    public static short[] ballHolderState;
    public static Object[] optionObjects;
    public static short[] optionShorts;
    public static byte[] optionBytes;
    public static int lastMoveY;
    public static Image shadowImage;
    public static Image bottomBarImage;
    public static Image iconLeft;
    public static int letterboxPhase;
    public static int bottomBarOnly;
    // panel height the slide-out starts from
    public static int letterboxHeight;
    // height of the message panel
    public static int messagePanelHeight;
    public static Image iconRight;
    public static Object[] percentTables;
    public static int frameCount;
    public static byte[] frameBytes;
    public static boolean flagK;
    public static boolean flagL;
    public static boolean isFrameFlipped;
    public static int focusActorIndex;
    public static boolean[] optionFlags;
    public static short[] matchSettings;
    public static boolean[] savedOptionFlags;
    public static short[] savedMatchSettings;
    public static Object[] skillTables;
    public static byte[] drawOrder;
    public static boolean isToggled;
    public static Object activeSound2;
    public static int soundVolumeX;
    public static int soundVolumeY;
    public static Object[] courtZones;
    public static Object[] inboundZones;
    public static Object[] jumpBallZones;
    public static boolean jumpBallActive;
    public static Object[] jumpers;
    public static Object cacheObjA;
    public static Object ballTarget;
    public static short targetX;
    public static short targetY;
    public static short targetZ;
    public static int mapOffsetX;
    public static int mapOffsetY;
    public static int mapScrollSpeed;
    public static int mapScrollLimit;
    public static int mapCellWidth;
    public static int mapCellHeight;
    public static short[] mapCellShorts;
    public static int[] scores;
    public static Image ownerMarkerImage;
    public static Image markerImage;
    public static Image indicatorImage;
    public static Image indicatorBlinkImage;
    public static byte possessionSide;
    public static long shotClock;
    public static int matchClock;
    public static boolean blocked;
    public static int resultDelay;
    public static Object[] replayFrames;
    public static short[] replayCamera;
    public static int replayFrame;
    public static int replayEnd;
    public static int phaseAfterReplay;
    public static boolean saveLiveState;
    public static int messageTimer;
    public static int panelSide;
    public static byte[] messageText;
    public static Image secondaryBarImage;
    public static Image secondaryCapImage;
    public static Image primaryBarImage;
    public static Image primaryCapImage;
    public static boolean mirrorBanner;
    public static int panelState;
    public static Object[] playerStats;
    public static boolean isPlatformActive;
    public static Object[] lastShooter;
    public static short messageX;
    public static Image hudFrameImage;
    public static Image hudIndicatorImage;
    public static Object[] sideMeters;
    public static boolean flagT;
    public static short[] hudNameIds;
    public static int shotClockSeconds;
    public static short[] cachedNameIds;
    public static int[] cachedScores;
    public static Image shotClockImage;
    public static Image[] nameImages;
    public static Image[] scoreImages;
    public static int explosionIndex;
    public static boolean hitFlag;
    public static int stageCount;
    // per-level tables, selected by stageIndex
    public static Object[] tournamentStages;
    public static int stageIndex;
    public static int stageWins;
    public static int stageLosses;
    public static short[] tournamentTeam;
    public static int bestStage;
    public static int tournamentDifficulty;
    public static byte[] seriesText;
    public static byte[] seriesScoreText;
    public static byte[] stageText;
    public static int panelMode;
    public static int gameMode;
    public static boolean matchWon;
    public static int turnLimit;
    public static byte exhibitionWins;
    public static byte unlockedPlayerCount;
    public static byte unlockedCourtCount;
    public static boolean hasNewUnlocks;
    public static boolean skipTutorialQuestion;
    public static long idleStartMillis;
    public static Image[] arrowImages;
    public static Image controlledIcon;
    public static Image playerIcon;
    public static int barFrame;
    public static boolean redrawBars;
    public static int textScrollY;
    public static Image[] menuBackgroundBands;
    public static Image menuUpperImage;
    public static Image menuLowerImage;
    public static int menuFrame;
    public static Image smallArrowImage;
    public static boolean linksMarkedNew;
    public static Image newMarkImage;
    public static boolean customBackground;
    public static int backgroundState;
    public static byte[] bandHeights;
    public static byte[] bandColors;
    public static int backgroundFrame;
    public static int fadeStep;
    public static Object[] bandTables;
    public static byte backgroundMode;
    public static boolean showTargetMarker;
    public static boolean isPaletteFading;
    public static long paletteSeedLong;
    public static int tipIndex;
    public static int cardCount2;
    public static int comboCount2;
    public static int clipLeft;
    public static int clipTop;
    public static int clipWidth;
    public static int clipHeight;
    public static int fadeRepeat;
    public static boolean isFadeDone;
    public static int tickCounter;
    public static short[] challengeData;
    public static Object[] matchTexts;
    public static int storyPage;
    public static long tickStartLong;
    public static int tapCount;
    public static long lastKeyTime;
    public static boolean[] newlyUnlockedPlayers;
    public static boolean[] newlyUnlockedCourts;
    public static boolean showRoundInfo;
    public static Image[] courtIcons;
    public static int keyCodeX;
    public static int phaseBeforePause;
    public static boolean buzzerSounded;
    public static int courtIndex;
    public static volatile boolean pauseHandled;
    public static boolean refreshScreen;
    public static boolean drawingOverlay;
    public static int winCount;
    public static InputStream resourceStream = null;
    /**
     * Game-clock time at which the current vibration ends; sounds wait until currentTime passes
     * it.
     */
    private static long vibrationEnd;
    private static Object[] soundData;
    public static Player[] soundPlayers;
    private static int lastSound;
    private static int pausedSound;
    private static long lastSoundStart;
    private static volatile boolean startingSound;
    /**
     * Game-clock time at which the last started track is taken to end.
     */
    private static long lastSoundEnd;
    public static int activeSound;
    public static long activeSoundDeadline;
    public static Thread soundReleaseThread;
    public static int releasingSound;
    public static volatile int pendingPlay;
    public static Graphics screenGraphics = null;
    public static Image backBuffer = null;
    /**
     * Holds the THREAD_RUNNING and THREAD_PAUSED bits.
     */
    public static volatile int threadFlags = 0;
    private static volatile boolean isPainting;
    public static int livesX;
    public static int selectCategory;
    public static int selectRow;
    private static final int THREAD_RUNNING = 1; // Main loop running
    private static final int THREAD_PAUSED  = 2; // Paused

    // Per-resource type flag (0 or 1), -1 for an unknown index
    public static int soundFormat(int index) {
        // Valid indices are 0 to 21, the same range soundDuration covers. A new resource needs a
        // case in both methods, or one of them returns -1 for it. Callers must treat -1 as "no
        // such resource" rather than use it as a type.
        switch (index) {
            case 0:
                return 0;
            case 1:
                return 0;
            case 2:
                return 1;
            case 3:
                return 1;
            case 4:
                return 1;
            case 5:
                return 1;
            case 6:
                return 1;
            case 7:
                return 1;
            case 8:
                return 1;
            case 9:
                return 1;
            case 10:
                return 1;
            case 11:
                return 1;
            case 12:
                return 1;
            case 13:
                return 1;
            case 14:
                return 1;
            case 15:
                return 1;
            case 16:
                return 0;
            case 17:
                return 1;
            case 18:
                return 1;
            case 19:
                return 1;
            case 20:
                return 1;
            case 21:
                return 1;
            default:
                return -1;
        }
    }

    // Per-resource size value, -1 for an unknown index
    public static int soundDuration(int index) {
        // Unknown indices give -1. That value must not be used as a length or buffer size without
        // a check, since a negative array length throws NegativeArraySizeException.
        switch (index) {
            case 0:
                return 186;
            case 1:
                return 201;
            case 2:
                return 42434;
            case 3:
                return 34631;
            case 4:
                return 25803;
            case 5:
                return 5612;
            case 6:
                return 7485;
            case 7:
                return 1795;
            case 8:
                return 9986;
            case 9:
                return 125;
            case 10:
                return 1048;
            case 11:
                return 904;
            case 12:
                return 1491;
            case 13:
                return 3361;
            case 14:
                return 205;
            case 15:
                return 206;
            case 16:
                return 98;
            case 17:
                return 698;
            case 18:
                return 686;
            case 19:
                return 5264;
            case 20:
                return 3889;
            case 21:
                return 3507;
            default:
                return -1;
        }
    }

    /**
     * Resets the shared static game state to its starting values, then loads and enters the first
     * scene. Every field here is static, so calling this again discards whatever the previous run
     * left behind.
     */
    public static void initGame() {
        playerCount = 2;
        percentTables = new Object[4];
        for (int i = 0; i < 4; i++) {
            // Each row is eight bytes, zero-filled by Java. The explicit assignments below still
            // write every slot, so the contents do not depend on that default.
            percentTables[i] = new byte[8];
        }
        // --- 以下、テーブル展開処理 ---
        byte[] firstRow = (byte[]) percentTables[0];
        // Raw per-entry amounts, turned into running totals by the loop below. Any edit to a row
        // must keep its nonzero entries first and its sum at or below 127.
        firstRow[0] = 90;
        firstRow[1] = 5;
        firstRow[2] = 5;
        firstRow[3] = 0;
        firstRow[4] = 0;
        firstRow[5] = 0;
        firstRow[6] = 0;
        firstRow[7] = 0;
        byte[] secondRow = (byte[]) percentTables[1];
        secondRow[0] = 50;
        secondRow[1] = 5;
        secondRow[2] = 5;
        secondRow[3] = 10;
        secondRow[4] = 10;
        secondRow[5] = 20;
        secondRow[6] = 0;
        secondRow[7] = 0;
        byte[] thirdRow = (byte[]) percentTables[2];
        thirdRow[0] = 20;
        thirdRow[1] = 5;
        thirdRow[2] = 5;
        thirdRow[3] = 15;
        thirdRow[4] = 15;
        thirdRow[5] = 15;
        thirdRow[6] = 25;
        thirdRow[7] = 0;
        byte[] fourthRow = (byte[]) percentTables[3];
        fourthRow[0] = 5;
        fourthRow[1] = 5;
        fourthRow[2] = 5;
        fourthRow[3] = 10;
        fourthRow[4] = 10;
        fourthRow[5] = 20;
        fourthRow[6] = 20;
        fourthRow[7] = 25;
        // 各行を累積和に
        for (int i = 0; i < 4; i++) {
            byte[] row = (byte[]) percentTables[i];
            // Starts at 1 because entry 0 has no predecessor and keeps its raw value.
            for (int j = 1; j < 8; j++) {
                // A zero entry is left as zero, so the unused tail of a row stays 0 and marks
                // where that row ends. Because a skipped zero is not carried forward, a zero in
                // the middle of a row would restart the running total from 0 for the next entry.
                // The nonzero entries must therefore stay contiguous from index 0.
                if (row[j] != 0) {
                    // Byte arithmetic: += narrows the sum back to byte, so a running total above
                    // 127 would wrap to a negative value. Each row here totals exactly 100. Row 1
                    // becomes 50,55,60,70,80,100,0,0, row 0 becomes 90,95,100,0,… and row 3
                    // becomes 5,10,15,25,35,55,75,100.
                    row[j] += row[j - 1];
                }
            }
        }
        // Values increase from 0 to 115, in steps of 38, 38 and 39.
        frameBytes = new byte[4];
        frameBytes[0] = 0;
        frameBytes[1] = 38;
        frameBytes[2] = 76;
        frameBytes[3] = 115;
        actors = new Object[12];
        actorCount = 12;
        lastMoveX = -1;
        maxScroll = 220;
        boardLeft = 16;
        boardTop = 197;
        gridHalf = 48;
        gridCenter = 57;
        // Shift binds looser than addition, so this is (48 + 57) >> 1 = 105 >> 1 = 52, which is
        // the floor of the mean. Writing gridCenter >> 1 alone would need parentheses to mean
        // something else.
        gridMid = gridHalf + gridCenter >> 1;
        letterboxPhase = 0;
        scores = new int[2];
        skillTables = new Object[4];
        bandTables = new Object[2];
        jumpers = new Object[2];
        // Fresh arrays start zeroed, or null for object arrays. Slots not set below begin as 0,
        // false or null.
        particlePositions = new short[10];
        particleLives = new byte[5];
        heights = new int[2];
        activeSound2 = null;
        isToggled = true;
        soundVolumeX = 0;
        soundVolumeY = 0;
        bufferWidth = 184;
        bufferHeight = 216;
        // >> 3 divides by 8, not 2: 184 >> 3 = 23 and 216 >> 3 = 27. These are derived from
        // bufferWidth and bufferHeight, so they must be recomputed if those two change.
        bufferCols = bufferWidth >> 3;
        bufferRows = bufferHeight >> 3;
        mapCellShorts = new short[40];
        textBanks = new Object[13];
        fonts = new Object[9];
        optionFlags = new boolean[7];
        matchSettings = new short[6];
        savedOptionFlags = new boolean[7];
        savedMatchSettings = new short[6];
        // Indices 0 and 6 are left at Java's default of false. Only 1 to 5 start true.
        optionFlags[1] = true;
        optionFlags[2] = true;
        optionFlags[3] = true;
        optionFlags[4] = true;
        optionFlags[5] = true;
        // Slot 1 is not assigned and keeps its zero default.
        matchSettings[5] = 0;
        matchSettings[0] = 0;
        // 24000 fits in a short, whose maximum is 32767. A larger value here would need a wider
        // type.
        matchSettings[4] = 24000;
        matchSettings[2] = 11;
        matchSettings[3] = 1;
        digitBuffer = new byte[10];
        meterImages = new Image[4];
        stageCount = 0;
        tournamentStages = null;
        stageIndex = 0;
        stageWins = 0;
        stageLosses = 0;
        tournamentTeam = null;
        bestStage = 0;
        tournamentDifficulty = -1;
        panelMode = 0;
        gameMode = -1;
        matchWon = false;
        arrowImages = null;
        controlledIcon = null;
        playerIcon = null;
        backgroundTiles = new Image[3];
        bannerImages = new Image[6];
        barFrame = 0;
        redrawBars = false;
        customBackground = false;
        backgroundState = -1;
        bandHeights = null;
        bandColors = null;
        backgroundFrame = 0;
        backgroundMode = 0;
        showTargetMarker = false;
        skipTutorialQuestion = false;
        idleStartMillis = 0L;
        isPaletteFading = false;
        paletteSeedLong = 0L;
        tipIndex = -1;
        sideMeters = new Object[2];
        for (int i = 0; i < 2; i++) {
            // Two zero-filled rows of six ints each. Code that indexes these rows must stay within
            // 0 to 5.
            sideMeters[i] = new int[6];
        }
        cardCount2 = 0;
        comboCount2 = 0;
        clipLeft = -1;
        clipTop = -1;
        clipWidth = -1;
        clipHeight = -1;
        fadeRepeat = 0;
        isFadeDone = false;
        tickCounter = 0;
        challengeData = null;
        storyPage = 0;
        tickStartLong = 0L;
        tapCount = 0;
        lastKeyTime = 0L;
        showRoundInfo = false;
        pauseHandled = false;
        refreshScreen = false;
        drawingOverlay = false;
        // These calls run only after every default above is assigned. If any of them loads or
        // changes these fields, moving them earlier would let the defaults overwrite what they
        // set.
        loadProgress();
        saveMatchSettings();
        loadResourceIndex();
        // Entering the scene is the last step, so it sees every table and value prepared above.
        enterScene(28, -1, null);
    }

    /**
     * Releases the resources of the current state and switches to the loading
     * state, which then brings up the given scene.
     */
    public static void enterScene(int scene, int param, Object data) {
        leftSoftKeyText = null;
        rightSoftKeyText = null;
        if (scene != 11) {
            pageText = null;
        }
        cachedText = null;
        clipRects = null;
        // While a queued sequence of scenes is under way, the current state's resources are not
        // released and no full redraw is requested. Only the first scene of the sequence tears
        // down and later ones keep what it left.
        if (stateQueue == null) {
            needsRedraw = true;
        }
        if (stateQueue == null) {
            switch (gameState) {
                case 2:
                    titleScreenImage = null;
                    pressKeyImage = null;
                    SplashCanvas.footerImage = null;
                    ((Image[]) ((Object[]) fonts[2])[2])[2] = null;
                    break;
                case 3:
                    if (scene != 24 && scene != 16) {
                        if (titleVariant) {
                            unloadSound(2);
                        } else {
                            unloadSound(3);
                        }
                        menuUpperImage = null;
                        menuLowerImage = null;
                        textBanks[3] = null;
                        newMarkImage = null;
                        ((Image[]) ((Object[]) fonts[1])[2])[3] = null;
                    }
                    break;
                case 4:
                case 5:
                    disabledFontImage = null;
                    cameraState = null;
                    courtMaps = null;
                    tileSheet = null;
                    mapTiles = null;
                    courtIcons = null;
                    break;
                case 6:
                case 7:
                    if (scene != 6 && scene != 7) {
                        labelText = null;
                        heightText = null;
                        weightText = null;
                        cardSideImage = null;
                        cardTopImage = null;
                        pickMarkImage = null;
                        badgeImage = null;
                        centerCardSprite = null;
                        tileSheet = null;
                        mapTiles = null;
                        bufferImage = null;
                        cardPlayers = null;
                        portraits = null;
                        sidePortraits = null;
                        cardPlayerIds = null;
                        actors[4] = null;
                    }
                    break;
                case 10:
                    // No break here: leaving state 10 drops lessonText and then falls through to
                    // the same teardown as state 8.
                    lessonText = null;
                case 8:
                    for (int idx = 0; idx < 2; idx++) {
                        bandTables[idx] = null;
                    }
                    bandHeights = null;
                    bandColors = null;
                    fonts[3] = null;
                    textBanks[6] = null;
                    bannerImageData = null;
                    storyText = null;
                    for (int idx = 0; idx < 4; idx++) {
                        meterImages[idx] = null;
                    }
                    iconRight = null;
                    indicatorImage = null;
                    indicatorBlinkImage = null;
                    for (int idx = 0; idx < 6; idx++) {
                        bannerImages[idx] = null;
                    }
                    for (int idx = 0; idx < 3; idx++) {
                        arrowImages[idx] = null;
                    }
                    arrowImages = null;
                    controlledIcon = null;
                    playerIcon = null;
                    drawOrder = null;
                    hudIndicatorImage = null;
                    hudFrameImage = null;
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
                        playerStats = null;
                        textBanks[4] = null;
                    }
                    setOrigin(0, 0);
                    for (int idx = 0; idx < actorCount; idx++) {
                        // Scene 26 keeps the map sprites, the map border and icon images, and
                        // actor sprites from index 8 on. The teardown below must preserve these
                        // for that scene.
                        if (scene == 26) {
                            // scene 26 keeps the sprites from index 8 on
                            if (idx < 8) {
                                actors[idx] = null;
                            }
                        } else {
                            actors[idx] = null;
                        }
                    }
                    tempData = null;
                    tileSheet = null;
                    bufferImage = null;
                    mapTiles = null;
                    ownerMarkerImage = null;
                    markerImage = null;
                    iconLeft = null;
                    shadowImage = null;
                    bottomBarImage = null;
                    cacheA2 = null;
                    courtZones = null;
                    inboundZones = null;
                    jumpBallZones = null;
                    replayFrames = null;
                    replayCamera = null;
                    secondaryBarImage = null;
                    secondaryCapImage = null;
                    if (scene != 26) {
                        primaryBarImage = null;
                        primaryCapImage = null;
                    }
                    cameraState = null;
                    setControlled(null);
                    setBallOwner(null);
                    cacheObjA = null;
                    ballTarget = null;
                    jumpers[0] = null;
                    jumpers[1] = null;
                    lastShooter = null;
                    meterActor = null;
                    ballSprite = null;
                    ballData = null;
                    drawOrder = null;
                    levelValues = null;
                    offsetsB = null;
                    offsetsC = null;
                    arrowImages = null;
                    controlledIcon = null;
                    playerIcon = null;
                    if (scene == 3) {
                        matchPlayerIds = null;
                    }
                    // matchTexts survives only a move to scene 8. matchPlayerIds is dropped
                    // only when going to scene 3.
                    if (scene != 8) {
                        matchTexts = null;
                    }
                    cachedNameIds = null;
                    cachedScores = null;
                    shotClockImage = null;
                    nameImages = null;
                    scoreImages = null;
                    hudNameIds = null;
                    loadResourceIndex();
                    break;
                case 11:
                case 25:
                    // This check splits the shared case: the map sprites and actor sprites are
                    // released only when leaving state 11, not state 25.
                    if (gameState == 11) {
                        textBanks[4] = null;
                        primaryBarImage = null;
                        primaryCapImage = null;
                        textBanks[11] = null;
                        for (int idx = 0; idx < actorCount; idx++) {
                            actors[idx] = null;
                        }
                        playerStats = null;
                    }
                    if (scene == 3) {
                        matchPlayerIds = null;
                    }
                    // A move to scene 25 keeps the shop icons, texts, tile data and found-item
                    // flags, so both states can use them.
                    if (scene != 25) {
                        unloadSound(8);
                        portraits = null;
                        cardPlayerIds = null;
                        seriesScoreText = null;
                        seriesText = null;
                        stageText = null;
                        cameraState = null;
                        courtMaps = null;
                        tileSheet = null;
                        mapTiles = null;
                        newlyUnlockedPlayers = null;
                        newlyUnlockedCourts = null;
                        courtIcons = null;
                        ((Image[]) ((Object[]) fonts[2])[2])[3] = null;
                    }
                    break;
                case 12:
                case 13:
                    textBanks[7] = null;
                    secondaryBarImage = null;
                    secondaryCapImage = null;
                    primaryBarImage = null;
                    primaryCapImage = null;
                    break;
                case 27:
                    bufferImage = null;
                    pagePictures = null;
                    pageHeaders = null;
                    arrowImage = null;
                    textBanks[12] = null;
                    linkText = null;
                    linkUrl = null;
                    break;
                default:
                    break;
            }
            // Set after any teardown so the next load cannot treat an earlier resource as still
            // loaded.
            tipIndex = -1;
        }
        // The references were dropped first so this collection and yield can reclaim their memory
        // before the new scene's tables are loaded.
        System.gc();
        Thread.yield();
        extraSteps = 0;
        loadStage = 0;
        stepCount = 1;
        // leaving state 10 goes through scene 3 first, the requested scene is queued
        if (gameState == 10 && scene != 3 && scene != 8) {
            stateQueue = new byte[1];
            stateQueue[0] = (byte) scene;
            queuePos = 0;
            queuedReturnState = (byte) scene;
            queuedReturnParam = param;
            scene = 3;
        }
        switch (scene) {
            case 1:
                {
                    Object[] tables = loadTables(13);
                    short[] resourceIds = (short[]) tables[10];
                    int soundId;
                    // The soft key label follows the sound setting.
                    if (titleVariant) {
                        soundId = 242;
                    } else {
                        soundId = 243;
                    }
                    resourceIds[2] = (short) soundId;
                    data = tables;
                    extraSteps = 5;
                    // One extra load step is added when the splash image must still be loaded.
                    if (titleScreenImage == null) {
                        extraSteps++;
                    }
                    // Entries 2 and 3 are written into a queue that must already exist with at
                    // least four entries. Scene 28 creates such a queue with entries 0 and 1 set,
                    // and this fills the rest.
                    stateQueue[2] = 3;
                    stateQueue[3] = 15;
                    queuedReturnState = 15;
                    break;
                }
            case 3:
                loadSound(4);
                // Arriving from states 24, 2 or 16 loads no menu tables. The caller's data is
                // passed through and extraSteps stays 0.
                if (gameState != 24 && gameState != 2 && gameState != 16) {
                    Object[] tables = loadTables(17);
                    short[] resourceIds = (short[]) tables[5];
                    if (linksMarkedNew) {
                        resourceIds[8] = 148;
                    }
                    if (menuBackgroundBands == null) {
                        resourceIds[0] = 135;
                    }
                    if (tournamentTeam == null) {
                        resourceIds[1] = 44;
                        resourceIds[2] = 45;
                        resourceIds[3] = 46;
                    }
                    // While a queue is running, unless arriving from state 1, these three entries
                    // are cleared to -1.
                    if (stateQueue != null && gameState != 1) {
                        resourceIds[4] = -1;
                        resourceIds[5] = -1;
                        ((short[]) tables[1])[3] = -1;
                    }
                    data = tables;
                    extraSteps = 3;
                }
                break;
            case 4:
            case 5:
                extraSteps = 3;
                data = loadTables(20);
                break;
            case 6:
                // Entering scene 6 from state 4, or from state 3 with param 7, loads scene 7 first
                // and queues 6 after it. Coming from state 7 without a queue loads nothing, so the
                // passed data is kept and extraSteps stays 0.
                if (gameState != 4 && (gameState != 3 || param != 7)) {
                    if (gameState == 7 && stateQueue == null) {
                        break;
                    }
                    extraSteps = 5;
                    data = loadTables(14);
                    break;
                }
                data = loadTables(19);
                scene = 7;
                stateQueue = new byte[1];
                stateQueue[0] = 6;
                queuePos = 0;
                queuedReturnState = 6;
                queuedReturnParam = param;
                break;
            case 7:
                // Scene 7 reached through a queue loads its own tables. Reached directly from any
                // state but 6, it first goes to scene 6 and queues 7.
                if (stateQueue != null) {
                    data = loadTables(19);
                    break;
                }
                if (gameState != 6) {
                    data = loadTables(14);
                    scene = 6;
                    extraSteps = 5;
                    stateQueue = new byte[1];
                    stateQueue[0] = 7;
                    queuePos = 0;
                    queuedReturnState = 7;
                    queuedReturnParam = param;
                }
                break;
            case 11:
                {
                    // Returning from state 13 reuses the data passed in and loads nothing.
                    if (gameState == 13) {
                        break;
                    }
                    Object[] tables = loadTables(16);
                    short[] resourceIds = (short[]) tables[5];
                    short[] mapIds = (short[]) tables[9];
                    int unused = 0;
                    for (int idx = 0; idx < 16; idx++) {
                        resourceIds[idx] = -1;
                    }
                    // Labels start at -1 for all 16 slots and are filled from matchPlayerIds
                    // first. The newlyUnlockedPlayers flags may then overwrite the same slots.
                    for (int idx = 0; idx < playerCount << 1; idx++) {
                        short playerId = matchPlayerIds[idx];
                        // Every playerId must lie between 27 and 42 to fit the 16 resourceIds. For example,
                        // playerId 30 fills resourceIds[3]. The loop reads playerCount * 2 entries, so
                        // matchPlayerIds must hold at least that many.
                        resourceIds[playerId - 27] = mapKeyIndex(playerId);
                    }
                    if (newlyUnlockedPlayers != null) {
                        for (int idx = 0; idx < 16; idx++) {
                            if (newlyUnlockedPlayers[idx]) {
                                resourceIds[idx] = mapKeyIndex(27 + idx);
                            }
                        }
                    }
                    resourceIds[16] = -1;
                    mapIds[0] = -1;
                    resourceIds[18] = -1;
                    if (newlyUnlockedCourts != null) {
                        int found = -1;
                        // Only the lowest-index found bonus is used. If none is found, resourceIds[16],
                        // resourceIds[18] and mapIds[0] stay -1.
                        for (int idx = 0; idx < 3; idx++) {
                            if (newlyUnlockedCourts[idx]) {
                                found = idx;
                                break;
                            }
                        }
                        if (found != -1) {
                            setLevelParams(found);
                            resourceIds[16] = courtTilesId;
                            mapIds[0] = courtMapId;
                            // Only courtMapId values 236 to 238 set labels[18]. Any other value
                            // leaves it at -1.
                            switch (courtMapId) {
                                case 236:
                                    resourceIds[18] = 139;
                                    break;
                                case 237:
                                    resourceIds[18] = 140;
                                    break;
                                case 238:
                                    resourceIds[18] = 141;
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                    short[] soundIds = (short[]) tables[10];
                    int soundId;
                    if (titleVariant) {
                        soundId = 242;
                    } else {
                        soundId = 243;
                    }
                    soundIds[0] = (short) soundId;
                    data = tables;
                    extraSteps = 4;
                    break;
                }
            case 12:
            case 13:
                {
                    data = loadTables(18);
                    short[] soundIds = (short[]) ((Object[]) data)[10];
                    int soundId;
                    if (scene == 13) {
                        soundId = 248;
                    } else {
                        soundId = 244;
                    }
                    soundIds[0] = (short) soundId;
                    break;
                }
            case 15:
                extraSteps = 1;
                break;
            case 26:
                data = loadTables(21);
                // All four conditions must hold to add state 13 after state 11. Otherwise the
                // queue holds state 11 alone.
                if (gameMode == 2 && stageIndex == 0 && tournamentDifficulty == -1 && matchWon) {
                    stateQueue = new byte[2];
                    queuePos = 0;
                    stateQueue[0] = 11;
                    stateQueue[1] = 13;
                    queuedReturnState = 13;
                    break;
                }
                stateQueue = new byte[1];
                queuePos = 0;
                stateQueue[0] = 11;
                queuedReturnState = 11;
                break;
            case 27:
                data = loadTables(22);
                extraSteps = 6;
                break;
            case 28:
                // Only entries 0 and 1 are set here. Entries 2 and 3 stay zero until scene 1
                // writes them.
                stateQueue = new byte[4];
                queuePos = 0;
                stateQueue[0] = 29;
                stateQueue[1] = 1;
                extraSteps = 1;
                break;
            default:
                break;
        }
        System.gc();
        previousState = gameState;
        // State 9 is the loading state. The requested scene, its param and the prepared data wait
        // in the next-state fields until loading finishes.
        gameState = 9;
        pendingScene = scene;
        sceneParam = param;
        sceneData = data;
        // sceneStartTime restarts at zero and gcPending is cleared so the loading state
        // begins a fresh transition.
        sceneStartTime = 0L;
        gcPending = false;
    }

    /**
     * Paints the current state, the screen-shake borders and the soft key labels.
     */
    public static boolean paintFrame(Graphics graphics) {
        // Latched and cleared before painting, so a key press or redraw request arriving during
        // this paint counts for the next frame.
        inputFlags = pendingKeys;
        pendingKeys = 0;
        dirty = needsRedraw;
        needsRedraw = false;
        boolean result;
        // States are dispatched by range: 0 to 5, 6, 7, 8, 9, 10 to 13, and everything above 13.
        if (gameState <= 5) {
            result = paintState(graphics);
        } else if (gameState <= 6) {
            result = drawSlots(graphics);
        } else if (gameState <= 7) {
            result = drawIntro(graphics);
        } else if (gameState <= 8) {
            result = updateScreen(graphics);
        } else if (gameState <= 9) {
            result = loadStep(graphics);
        } else if (gameState <= 13) {
            result = drawScreen(graphics);
        } else {
            result = drawState(graphics);
        }
        // blank the strip uncovered by the screen shake, then flip the offset
        if (gameState == 8 && (originX != 0 || originY != 0)) {
            graphics.setColor(0);
            if (originX > 0) {
                graphics.fillRect(0, 0, originX, 204);
            } else if (originX < 0) {
                // A negative offset blanks the strip on the right or bottom edge of the 176 x 204
                // screen. For example, originX = -3 fills x 173 to 175.
                graphics.fillRect(176 + originX, 0, -originX, 204);
            }
            if (originY > 0) {
                graphics.fillRect(0, 0, 176, originY);
            } else if (originY < 0) {
                graphics.fillRect(0, 204 + originY, 176, -originY);
            }
            // Negating the offsets makes the shake alternate direction on each painted frame. It
            // keeps going until the offsets are set back to zero.
            originX = -originX;
            originY = -originY;
        }
        if (gameState != 9) {
            // During play (state 8 outside phases 3, 5 and 6 and not paused) and in state 27
            // outside phase 1, no soft key labels are drawn. At most the arrow is drawn.
            if (gameState == 8 && phase != 3 && phase != 5 && phase != 6 && !walkInActive || gameState == 27 && phase != 1) {
                if (gameState == 8 && phase != 2 && phase != 7 || gameState == 27) {
                    graphics.setClip(0, 0, 176, 204);
                    // Draws the 7 x 5 arrow with transform 1 and anchor 40 (bottom and right) at
                    // the bottom right corner. Phases 2 and 7 of state 8 skip it.
                    graphics.drawRegion(smallArrowImage, 0, 0, 7, 5, 1, 175, 202, 40);
                }
            } else {
                int hasLeft = leftSoftKeyText != null ? 1 : 0;
                int hasRight = rightSoftKeyText != null ? 1 : 0;
                // The label strip is repainted only on a full redraw, in phase 3, or while paused.
                // Otherwise the last drawn labels stay on screen.
                int redraw = !dirty && phase != 3 && !walkInActive ? 0 : 1;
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
        previousKeys = heldKeys;
        // A pending sound waits at least 250 ms. It starts once getPlayingSound() is not 1, and is
        // dropped if getPlayingSound() still reads 1 after 500 ms.
        if (soundPending && soundRequestTime + 250L < currentTime) {
            if (getPlayingSound() != 1) {
                startSound(1, false, false);
                soundPending = false;
            } else if (soundRequestTime + 500L < currentTime) {
                soundPending = false;
            }
        }
        return result;
    }


    public static boolean paintState(Graphics g) {
        switch(gameState){
            case 2:
                g.drawImage(titleScreenImage, 0, 0, 20);
                //闪烁提示
                if ((currentTime & 0x3ffL) < 500L) {
                    g.drawImage(pressKeyImage, 88, 122, 3);
                }
                if (screenState == 0) {//白条展开
                    // stateTimer 0..3 gives heights 1, 6, 11, 16, centred on y 175. The collapse
                    // below runs 16, 11, 6, 1.
                    int barHeight = 15 * stateTimer / 3 + 1;
                    g.setColor(16777215);
                    g.fillRect(0, 175 - (barHeight >> 1), 176, barHeight);
                    if (stateTimer == 3) {
                        screenState = 1;
                        stateTimer = 0;
                    }
                } else if (screenState == 2) {//白条收起
                    int barHeight = -15 * stateTimer / 3 + 16;
                    g.setColor(16777215);
                    g.fillRect(0, 175 - (barHeight >> 1), 176, barHeight);
                    if (stateTimer == 3) {
                        screenState = 3;
                        stateTimer = 0;
                    }
                } else if (screenState == 1) {//滚动文字
                    int textId;
                    if (optionFlags[0]) {
                        if (titleVariant) {
                            textId = 314;
                        } else {
                            textId = 402;
                        }
                    } else if (titleVariant) {
                        textId = 344;
                    } else {
                        textId = 417;
                    }
                    byte[] text = getStringBytes(0, textId);
                    int textWidth = drawGlyphRun(false, g, (Object[])fonts[2], text, -1, -1, 0, byteLength(text), -1);
                    g.setColor(16777215);
                    g.fillRect(0, 167, 176, 16);
                    if (screenState == 1) {
                        // stateTimer grows by 4 per frame here (3 plus the ++ below). The text
                        // enters from x 176 and the phase ends once it is fully past the left
                        // edge, at 176 + textWidth.
                        drawAlignedText(g, 2, text, 176 - stateTimer, 175, 6);
                        stateTimer += 3;
                    }
                    if (screenState == 1 && stateTimer >= 176 + textWidth) {
                        stateTimer = 0;
                        screenState = 2;
                    }
                }
                // Runs after the resets above, so each new phase starts at 1. screenState 3 draws no
                // bar.
                stateTimer++;
                if ((inputFlags & 0x50020) != 0) {
                    enterScene(3, -1, null);
                }
                break;

            case 3:
                drawMenuBackground(g);
                g.drawImage(menuUpperImage, 117, 0, 20);
                g.drawImage(menuLowerImage, 38, 126, 20);
                drawMenu(g, false);
                // Ensures the first frame of state 4 or 5 repaints the map and borders.
                dirty = true;
                break;

            case 4:
            case 5:
                if (dirty) {
                    Object[] group = (Object[])courtMaps[courtIndex];
                    mapTiles = (short[])group[0];
                    tileSheet = (Image)group[1];
                    originY = 6;
                    g.setClip(0, 0, 176, 204);
                    drawMap(g);
                    g.setClip(0, 0, 176, 42);
                    drawMenuBackground(g);
                    g.setClip(0, 42, 0, 58);
                    drawMenuBackground(g);
                    g.setClip(176, 42, 176 - 176, 58);
                    drawMenuBackground(g);
                    g.setClip(0, 100, 176, 204 - 100 - 10);
                    drawMenuBackground(g);
                }
                byte[] fontMetrics = (byte[])((Object[])fonts[2])[0];
                g.setColor(0);
                g.setClip(0, 0, 176, 204);
                g.fillRect(0, 34, 176, 8);
                g.fillRect(0, 100, 176, 20);
                g.drawImage(courtIcons[courtIndex], stateTimer, 46, 3);//中间图
                //滑动回原位
                if (stateTimer > 136) {
                    stateTimer -= scrollSpeed;
                    if (scrollSpeed > 1) {
                        scrollSpeed -= 3;
                    }
                    if (scrollSpeed < 1) {
                        scrollSpeed = 1;
                    }
                    needsRedraw = true;
                }
                if (stateTimer < 136) {
                    stateTimer = 136;
                }
                int nameId = -1;
                // Only bodies 0 to 2 have a name id.
                switch (courtIndex) {
                    case 0:  nameId = 16;
                        break;
                    case 1:  nameId = 27;
                        break;
                    case 2:  nameId = 42;
                        break;
                    default:
                        break;
                }

                int nameWidth = drawAlignedText(g, 1, getStringBytes(5, nameId), 88, 110, 3);

                byte[] hintText = null;
                // The hint replaces the board text only in state 5 for a body that isCourtLocked
                // accepts.
                if (!isCourtLocked(courtIndex) || gameState != 5) {
                    rightSoftKeyText = getStringBytes(0, 24);
                }else{
                    hintText = getStringBytes(0, 1000);
                    rightSoftKeyText = null;
                }
                if (hintText != null) {
                    drawAlignedText(g, 2, hintText, 88, 86, 3);
                }

                // Row pitch of the stats panel, one less than fontMetrics[1].
                int rowPitch = fontMetrics[1] - 1;
                drawAlignedText(g, 0, getStringBytes(5, 70), 6, 7, 6);

                int panelWidth = drawMatchSettings(g, 125, rowPitch);

                if (gameState == 5) {
                    g.setClip(0, 0, 176, 204);
                    int arrowY;
                    int leftX;
                    int rightX;
                    if (screenState == 0) {
                        arrowY = 110;
                        int left = 84 - (nameWidth >> 1) + 4;
                        int right = 92 + (nameWidth >> 1);
                        // arrowStep is menuFrame % 4. Over an 8-frame cycle the arrows spread 0,1,2,3
                        // then 4,3,2,1 pixels outward from the name.
                        int arrowStep = menuFrame % 4 * 4 / 4;
                        if (menuFrame % 8 >= 4) {
                            leftX = left - (4 - arrowStep);
                            rightX = right + (4 - arrowStep);
                        } else {
                            leftX = left - arrowStep;
                            rightX = right + arrowStep;
                        }
                        ++menuFrame;
                    }else{
                        // Points at row selection of the stats panel, vertically centred on it.
                        arrowY = 125 + selection * rowPitch + (fontMetrics[1] >> 1) - 1;
                        leftX = 130 - (panelWidth >> 1) - 4 + 4;
                        rightX = 130 + (panelWidth >> 1) + 4;
                        arrowY++;
                    }
                    leftX -= 7;
                    // Transforms 4 and 5 turn the same 7x5 region into the left and right arrow.
                    // With anchor 6 (LEFT|VCENTER) the left arrow is shifted 7 pixels so it ends
                    // at leftX.
                    g.drawRegion(smallArrowImage, 0, 0, 7, 5, 4, leftX, arrowY, 6);
                    g.drawRegion(smallArrowImage, 0, 0, 7, 5, 5, rightX, arrowY, 6);
                }

                boolean confirmed = false;
                if (gameState == 5) {
                    if (screenState == 0) {
                        int action = handleInput(3, 20500, 41280, true, true);
                        // The page cursor picks the body. Keys 1 and 2 replay the icon slide for
                        // the new one.
                        courtIndex = selection;
                        if (action == 1 || action == 2) {
                            stateTimer = 176 + (courtIcons[courtIndex].getWidth() >> 1);
                            scrollSpeed = 26;
                            needsRedraw = true;
                        }
                        leftSoftKeyText = getStringBytes(0, 19);
                        if (!isCourtLocked(courtIndex)){
                            rightSoftKeyText = getStringBytes(0, 0);
                        }else{
                            rightSoftKeyText = null;
                        }
                        if ((inputFlags & 0x20000) != 0) {
                            enterScene(3, -1, null);
                        }else if ((inputFlags & 0x50020) != 0 && !isCourtLocked(courtIndex)) {
                            screenState = 1;
                            selection = 0;
                            needsRedraw = true;
                        }
                    }else {
                        // Six option rows, selection 0 to 5.
                        handleInput(6, 4100, 8448, true, true);
                        if ((inputFlags & 0xc050) != 0) {
                            if (selection == 1) {
                                int scoringMode = -1;
                                if ((inputFlags & 0xc050) != 0) {
                                    switch (matchSettings[1]) {
                                        case 0:
                                        case 1: {
                                            // otherGameLength holds matchSettings[2] for the other mode, so
                                            // flipping matchSettings[1] between 0 and 1 restores the
                                            // size last used there. Any other matchSettings[1] becomes
                                            // -1.
                                            short saved = otherGameLength;
                                            otherGameLength = matchSettings[2];
                                            matchSettings[2] = saved;
                                            if (matchSettings[1] == 0) {
                                                scoringMode = 1;
                                                break;
                                            }
                                            scoringMode = 0;
                                            break;
                                        }
                                        default:
                                            break;
                                    }
                                    matchSettings[1] = (short) scoringMode;
                                }
                            } else if (selection == 2) {
                                int gameLength = -1;
                                // 0x4010 and 0x8040 together make up the 0xc050 test above, so one
                                // branch always runs and gameLength never stays -1. Sizes cycle
                                // 11/15/21 in mode 0 and 3/5/7 otherwise; an unknown value
                                // restarts at 11 or 3.
                                if ((inputFlags & 0x4010) != 0) {
                                    if (matchSettings[1] == 0) {
                                        switch (matchSettings[2]) {
                                            case 11: gameLength = 21; break;
                                            case 15: gameLength = 11; break;
                                            case 21: gameLength = 15; break;
                                            default: gameLength = 11; break;
                                        }
                                    } else {
                                        switch (matchSettings[2]) {
                                            case 3: gameLength = 7; break;
                                            case 5: gameLength = 3; break;
                                            case 7: gameLength = 5; break;
                                            default: gameLength = 3; break;
                                        }
                                    }
                                } else if ((inputFlags & 0x8040) != 0) {
                                    if (matchSettings[1] == 0) {
                                        switch (matchSettings[2]) {
                                            case 11: gameLength = 15; break;
                                            case 15: gameLength = 21; break;
                                            case 21: gameLength = 11; break;
                                            default: gameLength = 11; break;
                                        }
                                    } else {
                                        switch (matchSettings[2]) {
                                            case 3: gameLength = 5; break;
                                            case 5: gameLength = 7; break;
                                            case 7: gameLength = 3; break;
                                            default: gameLength = 3; break;
                                        }
                                    }
                                }
                                matchSettings[2] = (short) gameLength;
                            } else {
                                boolean toggle = false;
                                int slot = -1, maxValue = -1, minValue = -1;
                                switch (selection) {
                                    // Pages 0 and 3 cycle matchSettings[0] in 0..2 and matchSettings[3] in
                                    // 1..2, wrapping both ways. Pages 4 and 5 toggle optionFlags[2] and
                                    // optionFlags[3].
                                    case 0: slot = 0; maxValue = 2; minValue = 0; break;
                                    case 3: slot = 3; maxValue = 2; minValue = 1; break;
                                    case 4: toggle = true; slot = 2; break;
                                    case 5: toggle = true; slot = 3; break;
                                    default: break;
                                }
                                if (toggle) {
                                    optionFlags[slot] = !optionFlags[slot];
                                } else if ((inputFlags & 0x4010) != 0) {
                                    --matchSettings[slot];
                                    if (matchSettings[slot] < minValue) {
                                        matchSettings[slot] = (short) maxValue;
                                    }
                                } else {
                                    ++matchSettings[slot];
                                    if (matchSettings[slot] > maxValue) {
                                        matchSettings[slot] = (short) minValue;
                                    }
                                }
                            }
                            needsRedraw = true;
                        }

                        if ((inputFlags & 0x20000) != 0){
                            screenState = 0;
                            selection = courtIndex;
                            needsRedraw = true;
                        }else if ((inputFlags & 0x50020) != 0 && !isCourtLocked(courtIndex)) {
                            confirmed = true;
                        }
                        leftSoftKeyText = getStringBytes(0, 19);
                        rightSoftKeyText = getStringBytes(0, 0);
                    }
                }else{
                    leftSoftKeyText = getStringBytes(0, 19);
                    rightSoftKeyText = getStringBytes(0, 24);
                    if ((inputFlags & 0x20000) != 0) {
                        enterScene(3, -1, null);
                    }
                    else if ((inputFlags & 0x50020) != 0 && !isCourtLocked(courtIndex)) {
                        confirmed = true;
                    }
                }

                if (confirmed)
                {
                    // gameMode 2 skips selectRow and stays in this scene after resetSpeeds; the
                    // break skips scene 6.
                    if (gameMode != 2){
                        selectAiTable(matchSettings[0]);
                    }
                    if (gameMode == 1) {
                        saveMatchSettings();
                    }
                    if (gameMode == 2){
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
        int pickedCount = 0;
        // pickedCount is the number of filled slots: the index of the first -1, or playerCount when all
        // are filled.
        for (pickedCount = 0; pickedCount < playerCount; ++pickedCount) {
            if (matchPlayerIds[pickedCount] == -1) {
                break;
            }
        }
        int action = handleInput(16, 20500, 41280, false, true);
        boolean transitioned = false;

        if (sceneStartTime == 0L) {
            sceneStartTime = currentTime;
            // Or-ing in 3 makes (action & 3) nonzero while action can no longer equal 1 or 2, so the
            // first frame neither scrolls nor selects; transitioned forces the stat text below to
            // be built once.
            action |= 0x3;
            transitioned = true;
        }

        if (scrollSpeed != 0) {//滑动
            stateTimer += scrollSpeed;
            if (stateTimer <= -100) {
                stateTimer = 0;
                scrollSpeed = 0;
                boolean dup = false;
                for (int i = 0; i < playerCount; ++i) {
                    if (matchPlayerIds[i] == cardPlayerIds[selection]) {
                        dup = true;
                    }
                }

                // Positive scrollSpeed ends at +100 and steps back one cell; negative ends at -100
                // and steps forward. At 20 per frame a slide takes 5 frames, and the 16 cells
                // wrap.
                if (++selection >= 16)
                {
                    selection = 0;
                }

                for (int i = 0; i < playerCount; ++i) {
                    if (matchPlayerIds[i] == cardPlayerIds[selection]) {
                        dup = true;
                    }
                }
                transitioned = true;
            }
            else if (stateTimer >= 100) {
                stateTimer = 0;
                scrollSpeed = 0;
                boolean dup = false;
                for (int i = 0; i < playerCount; ++i) {
                    if (matchPlayerIds[i] == cardPlayerIds[selection]) {
                        dup = true;
                    }
                }

                if (--selection < 0)
                {
                    selection = 15;
                }

                for (int i = 0; i < playerCount; ++i) {
                    if (matchPlayerIds[i] == cardPlayerIds[selection]) {
                        dup = true;
                    }
                }
                transitioned = true;
            }
        }

        byte[] teamData = (byte[])tournamentStages[stageIndex];
        short selectedPlayerId = cardPlayerIds[selection];
        // In gameMode 2 the current bank's two entries at teamData[2] and teamData[3] are locked, as are
        // cells isPlayerLocked accepts. Locked cells cannot be toggled and get no default board
        // text.
        boolean locked = ((gameMode == 2) && ((teamData[2] == selectedPlayerId) || (teamData[3] == selectedPlayerId))) || isPlayerLocked(selectedPlayerId);
        g.setClip(0, 0, 176, 204);
        drawMenuBackground(g);

        short[] playerInfo = (short[])((Object[])((Object[])cardPlayers[selection])[3])[0];
        dirty = true;
        if (transitioned) {
            // playerInfo[16] splits into a quotient and remainder by 12: for example 70 gives 5 at index
            // 7 and 10 at index 9.
            int feet = playerInfo[16] / 12, inches = playerInfo[16] % 12;
            writeIntDigits(heightText, feet, 7, 1);
            heightText[8] = 39;
            writeIntDigits(heightText, inches, 8 + 1, 2);
            // Puts byte 34 and a 0 terminator in the first empty slot after the two-digit field,
            // at index 10 or 11.
            for (int b = 1; b <= 2; ++b) {
                int p = 9 + b;
                if (heightText[p] == 0) {
                    heightText[p] = 34;
                    heightText[p + 1] = 0;
                    break;
                }
            }
            writeIntDigits(weightText, playerInfo[17], 8, 3);
        }

        int lineY = 121;

        int lineHeight = getFontHeight(g, 2) - 1;
        // The first detail line uses glyph image fontImages[1] of sprite set 2. The set is left on
        // fontImages[0] afterwards.
        Object[] font = (Object[])fonts[2]; Image[] fontImages = (Image[])font[2]; font[1] = fontImages[1];

        drawAlignedText(g, 2, getStringBytes(1, playerInfo[13]), 14, lineY, 20);

        font[1] = fontImages[0]; lineY += lineHeight + 1;
        drawAlignedText(g, 2, getStringBytes(1, playerInfo[14]), 14, lineY, 20);

        lineY += lineHeight;
        int displayWidth = drawAlignedText(g, 2, labelText, 14, lineY, 20) + 1;
        drawAlignedText(g, 2, getStringBytes(1, playerInfo[15]), 14 + displayWidth, lineY, 20);

        lineY += lineHeight;
        displayWidth = drawAlignedText(g, 2, heightText, 14, lineY, 20);
        displayWidth += 14;
        drawAlignedText(g, 2, weightText, displayWidth, lineY, 20);

        lineY += lineHeight;
        displayWidth = drawAlignedText(g, 2, getStringBytes(1, 638), 14, lineY, 20) + 2;
        drawAlignedText(g, 2, getStringBytes(1, playerInfo[31]), 14 + displayWidth, lineY, 20);

        lineY += lineHeight;
        displayWidth = drawAlignedText(g, 2, getStringBytes(1, 644), 14, lineY, 20) + 2;
        drawAlignedText(g, 2, getStringBytes(1, playerInfo[32]), 14 + displayWidth, lineY, 20);

        g.setClip(0, 0, 176, 204);
        rightSoftKeyText = null;
        for (int h = 0; h < playerCount; ++h) {
            if (matchPlayerIds[h] == cardPlayerIds[selection]) {
                rightSoftKeyText = getStringBytes(0, 7);
            }
        }

        // Cells already chosen show text 7. Cells neither chosen nor locked show text 0.
        if ((rightSoftKeyText == null) && !locked) {
            rightSoftKeyText = getStringBytes(0, 0);
        }

        int cellIndex;
        int cellX = 0;

        //滑动时补画进入的格子
        if (scrollSpeed != 0) {
            draw(g, centerCardSprite, true);
            int direction = stateTimer < 0 ? 5 : -1;
            // Draws the cell entering during a slide: direction 5 gives selection + 3 on the
            // right, -1 gives selection - 3 on the left. For example, selection 0 gives 3, or -3
            // wrapped to 13, since Java % keeps the sign.
            int startIdx = (selection - 2 + direction) % 16;
            if (startIdx < 0) {
                startIdx += 16;
            }
            drawCell(g, startIdx, direction, stateTimer, false, pickedCount);
        }

        //两侧格子，由外向内对称绘制
        for (int d = 0; d < 2; ++d) {
            cellX = d;
            for (int cI = 0; cI < 2; ++cI) {
                // The raw index can be negative before the +16 and above 15 after it, so both the
                // add and the % 16 are needed.
                int raw = selection - 2 + cellX;
                if (raw < 0) {
                    raw += 16;
                }
                cellIndex = raw % 16;
                boolean picked = false;
                for (int k = 0; k < playerCount; ++k) {
                    if (matchPlayerIds[k] == cardPlayerIds[cellIndex]) {
                        picked = true;
                    }
                }
                drawCell(g, cellIndex, cellX, stateTimer, picked, pickedCount);
                cellX = 5 - cellX - 1;
            }
        }

        //箭头动画
        if (scrollSpeed == 0) {
            g.setClip(0, 0, 176, 204);
            draw(g, centerCardSprite, true);
            int bounce = 0;
            // Same 8-frame bounce as the body arrows: offsets 0,1,2,3 then 4,3,2,1.
            bounce = (menuFrame & 7) < 4 ? menuFrame & 3 : 4 - (menuFrame & 3);

            g.setColor(16777215);
            drawScrollArrows(g, true, 100, 26 + bounce, 6, 6, -2, -1);
            menuFrame++;
        }

        boolean chosen = false;
        for (int k = 0; k < playerCount; ++k) {
            if (matchPlayerIds[k] == cardPlayerIds[selection]) {
                chosen = true;
            }
        }
        drawCell(g, selection, 2, stateTimer, chosen, pickedCount);

        drawAlignedText(g, 0, getStringBytes(0, 985), 6, 7, 6);

        if (scrollSpeed == 0) {
            if ((action & 3) != 0) {
                if (action == 1) {
                    scrollSpeed = 20;
                }
                else if (action == 2) {
                    scrollSpeed = -20;
                }
            }
            else if (action == 0x4 && !locked) {
                dirty = true;
                boolean removed = false;
                for (int k = 0; k < playerCount; ++k) {
                    if (matchPlayerIds[k] == cardPlayerIds[selection])//已选择，移除
                    {
                        // Removal shifts the later entries left by one to keep the filled slots
                        // contiguous from index 0.
                        for (int q = k + 1; q < playerCount; ++q) {
                            matchPlayerIds[q - 1] = matchPlayerIds[q];
                        }
                        removed = true;
                        break;
                    }
                }

                if (!removed) {
                    // A new pick goes into the first empty (-1) slot.
                    for (int k = 0; k < playerCount; ++k) {
                        if (matchPlayerIds[k] == -1) {
                            matchPlayerIds[k] = cardPlayerIds[selection];
                            break;
                        }
                    }
                    // pickedCount was counted before this pick, so playerCount - 1 means the pick just
                    // filled the last free slot and the scene ends; otherwise the strip
                    // auto-advances to the next cell.
                    if (pickedCount == playerCount - 1) {
                        if (gameMode == 2)
                        {
                            enterScene(7, -1, null);
                        }
                        else {
                            buildGameSetup(8, matchPlayerIds);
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
            // Leaving drops the selection array; gameMode 2 goes back to scene 4, the others to
            // scene 5.
            matchPlayerIds = null;
            if (gameMode == 2) {
                enterScene(4, -1, null);
            }
            else {
                enterScene(5, -1, null);
            }
        }
        return true;
    }


    /**
     * Team intro screen. Phases 0-2 last 4 frames each and phase 3 waits for a key. Always returns
     * true.
     */
    public static boolean drawIntro(Graphics graphics) {
        byte[] teamData = (byte[]) tournamentStages[stageIndex];
        dirty = true;
        // The whole 176 x 204 screen.
        graphics.setClip(0, 0, 176, 204);
        drawMenuBackground(graphics);
        drawAlignedText(graphics, 0, getStringBytes(0, 488), 6, 7, 6);
        int barHeight = 95;
        if (selection == 0) {
            // Over the 4 frames of phase 0 the bar grows 0, 23, 47, 71 and then stays at 95. It is
            // centred on y = 126.
            barHeight = stateTimer * 95 / 4 + 0;
        }
        graphics.setClip(0, 0, 176, 204);
        graphics.setColor(0);
        graphics.fillRect(0, 126 - (barHeight >> 1), 176, barHeight);
        int leftX = 11;
        if (selection == 0) {
            // The left pair slides in from -47 through -33, -18 and -4, then rests at 11, the
            // value the formula gives at stateTimer 4. The right pair mirrors this and rests at
            // 176 - 11 - 47 = 118.
            leftX = stateTimer * 58 / 4 - 47;
        }
        drawThumbnail(graphics, matchPlayerIds[0], leftX, 72);
        drawThumbnail(graphics, matchPlayerIds[1], leftX, 134);
        drawAlignedText(graphics, 1, getStringBytes(0, 980), leftX + 23, 62, 17);
        int rightX = 118;
        if (selection == 1) {
            rightX = 176 - (stateTimer * 58 / 4 - 47) - 47;
        }
        if (selection != 0) {
            drawThumbnail(graphics, teamData[2], rightX, 72);
            drawThumbnail(graphics, teamData[3], rightX, 134);
            drawAlignedText(graphics, 1, getStringBytes(0, 1009), rightX + 23, 62, 17);
        }
        int textY = 28;
        Object[] font = (Object[]) fonts[2];
        Image[] fontImages = (Image[]) font[2];
        // The font's active image is switched for the header and set back to image 0, because
        // fonts[2] is shared with all later text.
        font[1] = fontImages[1];
        drawAlignedText(graphics, 2, stageText, 88, textY, 17);
        textY += 11;
        font[1] = fontImages[0];
        drawAlignedText(graphics, 2, seriesText, 88, textY, 17);
        textY += 11;
        drawAlignedText(graphics, 2, seriesScoreText, 88, textY, 17);
        textY += 11;
        graphics.setClip(0, 0, 176, 204);
        draw(graphics, (Object[]) actors[4], false);
        // The prompt shows for 500 out of every 1024 currentTime units.
        if (selection == 3 && (currentTime & 0x3ffL) < 500L) {
            // The first line sits one pixel above the second, one line height higher.
            drawAlignedText(graphics, 0, getStringBytes(0, 190), 88, 157 - getFontHeight(graphics, 0) - 1, 17);
            drawAlignedText(graphics, 0, getStringBytes(0, 186), 88, 157, 17);
        }
        // Phase 2 flashes the whole screen white on every other frame.
        if (selection == 2 && (stateTimer & 1) == 0) {
            graphics.setColor(16777215);
            graphics.fillRect(0, 0, 176, 204);
        }
        stateTimer++;
        switch (selection) {
            case 0:
                if (stateTimer >= 4) {
                    stateTimer = 0;
                    selection = 1;
                }
                break;
            case 1:
                if (stateTimer >= 4) {
                    stateTimer = 0;
                    selection = 2;
                }
                break;
            case 2:
                if (stateTimer >= 4) {
                    stateTimer = 0;
                    selection = 3;
                }
                break;
            default:
                break;
        }
        // Bit 0x20000 goes back; any other key confirms the opponent.
        if ((inputFlags & 0x20000) != 0) {
            if (tournamentTeam != null) {
                enterScene(4, -1, null);
            } else {
                matchPlayerIds[1] = -1;
                enterScene(6, 7, null);
            }
        } else if (inputFlags != 0) {
            // The opponent's two characters go in the slots just after the player's own team. The
            // first playerCount entries are then snapshotted so a later back key can return
            // with them.
            matchPlayerIds[playerCount + 0] = (short) teamData[2];
            matchPlayerIds[playerCount + 1] = (short) teamData[3];
            // The old array is dropped before the new one is allocated.
            tournamentTeam = null;
            tournamentTeam = new short[playerCount];
            for (int index = 0; index < playerCount; index++) {
                tournamentTeam[index] = matchPlayerIds[index];
            }
            // skillTables must hold an entry at tournamentDifficulty + 1.
            short[] lowSkills = (short[]) skillTables[tournamentDifficulty];
            short[] highSkills = (short[]) skillTables[tournamentDifficulty + 1];
            currentSkills = new short[102];
            // interpolate each skill value by the selected team's position in the list
            for (int index = 0; index < 102; index++) {
                int range = highSkills[index] - lowSkills[index];
                // The product is computed in int, so range * stageIndex does not overflow a
                // short, and the division truncates. With low 10, high 50, stageIndex 3 and
                // stageCount 8: 10 + 40 * 3 / 8 = 25.
                currentSkills[index] = (short) (lowSkills[index] + range * stageIndex / stageCount);
            }
            buildGameSetup(8, matchPlayerIds);
        }
        return true;
    }

    /**
     * Runs one frame of the current gameState. Only states 1 and 4 reach updateGame at the end;
     * every other state returns before it. Always returns true.
     */
    public static boolean updateScreen(Graphics graphics) {
        switch (phase) {
            case 1:
                break;
            case 2:
                if (optionFlags[5]) {
                    short savedCameraX = cameraState[0];
                    short savedCameraY = cameraState[1];
                    // replayCamera stores an x,y pair per frame, so frame n sits at 2n and 2n + 1.
                    // The live camera is saved first and put back after drawPlayfield, so playback
                    // never moves it.
                    cameraState[0] = replayCamera[replayFrame << 1];
                    cameraState[1] = replayCamera[(replayFrame << 1) + 1];
                    if (letterboxPhase == 1) {
                        for (int index = 8; index < 8 + (playerCount << 1); index++) {
                            setHidden((Object[]) actors[index], true);
                        }
                        setHidden((Object[]) actors[5], true);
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
                            short recordedAnimation = record[4];
                            short recordedAltFrame = record[5];
                            short recordedAltAnimation = record[6];
                            short recordedFlags = record[7];
                            // The live state is saved once, into the slot after replayEnd, before
                            // playback overwrites it. The replayMode 0 branch below reads that
                            // slot to restore the actors. The recorded values are already in
                            // locals, so the save cannot clobber them even if both slots are the
                            // same.
                            if (saveLiveState) {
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
                            setPosition(actor, recordedX, recordedY, recordedZ, 0);
                            actorState[3] = recordedFrame;
                            actorState[1] = recordedAnimation;
                            actorState[39] = recordedAltFrame;
                            actorState[38] = recordedAltAnimation;
                            actorState[21] = recordedFlags;
                        }
                        saveLiveState = false;
                        if (letterboxPhase == 2) {
                            replayFrame++;
                            if (replayFrame >= 30) {
                                replayFrame = 0;
                            }
                        }
                    }
                    drawCourt(graphics, false);
                    cameraState[0] = savedCameraX;
                    cameraState[1] = savedCameraY;
                    if (letterboxPhase == 2) {
                        byte[] replayLabel = getStringBytes(4, 1485);
                        Object[] font = (Object[]) fonts[1];
                        Image[] fontImages = (Image[]) font[2];
                        font[1] = fontImages[2];
                        drawAlignedText(graphics, 1, replayLabel, 10, 10, 20);
                        font[1] = fontImages[0];
                    }
                }
                // Playback continues until replayFrame reaches replayEnd, a key is pressed or
                // optionFlags[5] is cleared.
                if (replayFrame != replayEnd && inputFlags == 0 && optionFlags[5]) {
                    return true;
                }
                if (inputFlags != 0) {
                    letterboxPhase = 0;
                    letterboxHeight = 0;
                    barFrame = 0;
                    stopSound(lastSound);
                    isSoundIdle(true);
                } else if (letterboxPhase == 2) {
                    letterboxPhase = 3;
                    letterboxHeight = 40;
                    barFrame = 0;
                }
                if (letterboxPhase == 0) {
                    messageText = null;
                    setHidden((Object[]) actors[4], true);
                    int nextFrame = replayEnd + 1;
                    if (nextFrame >= 30) {
                        nextFrame = 0;
                    }
                    Object[] frame = (Object[]) replayFrames[nextFrame];
                    for (int index = 0; index < 7; index++) {
                        Object[] actor = (Object[]) actors[index + 5];
                        short[] actorState = (short[]) actor[2];
                        short[] record = (short[]) frame[index];
                        setPosition(actor, record[0], record[1], record[2], 0);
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
                    phase = phaseAfterReplay;
                    if (phase == 9) {
                        stateTimer = 0;
                    }
                    // The serve passes to the side opposite the active player's team.
                    if (((short[]) ((Object[]) lastShooter[3])[0])[0] == userSide) {
                        setupInbound(opponentSide);
                    } else {
                        setupInbound(userSide);
                    }
                    setState((Object[]) actors[6], 1);
                    setState((Object[]) actors[7], 1);
                    if (matchSettings[1] == 0) {
                        // Match point: a team has at least target - 1 points and leads by at least
                        // margin - 1. With target 21 and margin 2, that is 20 points and a lead of
                        // 1 or more.
                        if (scores[userSide] >= matchSettings[2] - 1 && matchSettings[3] - 1 <= scores[userSide] - scores[opponentSide]) {
                            showBanner(5, 1);
                        } else if (scores[opponentSide] >= matchSettings[2] - 1 && matchSettings[3] - 1 <= scores[opponentSide] - scores[userSide]) {
                            showBanner(5, 1);
                        }
                    }
                    rightSoftKeyText = getStringBytes(4, 0);
                    short[] activeInfo = (short[]) ((Object[]) lastShooter[3])[0];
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
                        pickCommentary(18, messageX);
                    } else if (otherScore - ownScore == 2) {
                        pickCommentary(19, messageX);
                    } else {
                        // The point just ended is counted for the active player's team, so one is
                        // taken off that team to get the score before it.
                        int homeBefore = scores[userSide];
                        int awayBefore = scores[opponentSide];
                        if (activeInfo[0] == userSide) {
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
                            pointsLeft = matchSettings[2] - scores[0];
                        } else {
                            pointsLeft = matchSettings[2] - scores[1];
                        }
                        // Once the leader needs fewer points than the margin, what is left to win
                        // is the margin minus the gap. Target 21, margin 2, score 20-20: 1 < 2, so
                        // pointsLeft = 2 - 0 = 2.
                        if (pointsLeft < matchSettings[3]) {
                            pointsLeft = matchSettings[3] - currentGap;
                        }
                        int previousPointsLeft;
                        if (homeBefore > awayBefore) {
                            previousPointsLeft = matchSettings[2] - homeBefore;
                        } else {
                            previousPointsLeft = matchSettings[2] - awayBefore;
                        }
                        if (previousPointsLeft < matchSettings[3]) {
                            previousPointsLeft = matchSettings[3] - previousGap;
                        }
                        // Voice 20 plays when this point brought the gap from above 1 to 1 or
                        // less, or the points needed from above 2 to 2 or less. With target 21,
                        // margin 2 and a home point making 19-17 from 18-17: pointsLeft = 21 - 19
                        // = 2 and previousPointsLeft = 21 - 18 = 3, so it plays.
                        if (previousGap > 1 && currentGap <= 1 || previousPointsLeft > 2 && pointsLeft <= 2) {
                            pickCommentary(20, messageX);
                        }
                    }
                    resultDelay = -1;
                    needsRedraw = true;
                }
                return true;
            case 3:
                // A full redraw happens once, when requested; the bow meter updates every frame.
                if (refreshScreen) {
                    paintGame(graphics, false);
                    refreshScreen = false;
                }
                drawMenu(graphics, true);
                return true;
            case 4:
                if (!inboundPending && !jumpBallActive) {
                    short[] playerState = (short[]) lastShooter[2];
                    short[] activeInfo = (short[]) ((Object[]) lastShooter[3])[0];
                    // No point, foul or serve pause is pending: every grounded player is moved
                    // into the idle actions 69 or 6, and play continues.
                    if (!hitFlag && mapCellHeight != 2 && (!hasPossession(activeInfo[0]) || !flagL) && !isFrameFlipped) {
                        if (resultDelay == -1) {
                            resultDelay = 60;
                        }
                        for (int index = 8; index < 8 + (playerCount << 1); index++) {
                            Object[] actor = (Object[]) actors[index];
                            short[] actorState = (short[]) actor[2];
                            if (actorState[18] != 69 && actorState[18] != 6) {
                                if (actorState[18] == 34) {
                                    setState(actor, 69);
                                } else if (actorState[7] == 0 && actorState[18] != 29 && actorState[18] != 28) {
                                    setState(actor, 6);
                                }
                            }
                        }
                        break;
                    }
                    for (int index = 8; index < 8 + (playerCount << 1); index++) {
                        Object[] actor = (Object[]) actors[index];
                        short[] actorState = (short[]) actor[2];
                        if (actor != lastShooter && actorState[18] != 69 && actorState[18] != 6) {
                            if (actorState[18] == 34) {
                                setState(actor, 69);
                            } else if (actorState[7] == 0) {
                                setState(actor, 6);
                            }
                        }
                    }
                    // The active player starts action 73 after a foul, or 68 otherwise. Bit 2 of
                    // the flags is set only when activeInfo[1] is 7, which the reset in state 9
                    // assigns to team 0.
                    if (playerState[18] != 68 && playerState[18] != 73) {
                        if (playerState[7] <= 0) {
                            if (isFrameFlipped) {
                                setState(lastShooter, 73);
                            } else {
                                setState(lastShooter, 68);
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
                        resultDelay = 0;
                        hitFlag = false;
                        isFrameFlipped = false;
                    }
                    break;
                }
                phase = 1;
                break;
            case 5:
                if (dirty) {
                    graphics.setClip(0, 0, 176, 204);
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 176, 204);
                }
                drawTextPages(graphics);
                return true;
            case 6:
                {
                    boolean holdFrame = false;
                    boolean finished = false;
                    if (screenPage == 0 || screenPage == 2 || dirty) {
                        dirty = true;
                        paintGame(graphics, false);
                    }
                    leftSoftKeyText = null;
                    rightSoftKeyText = getStringBytes(0, 164);
                    graphics.setClip(0, 0, 176, 204);
                    int barHeight = 105;
                    if (stateTimer <= 3) {
                        if (screenPage == 0) {
                            // Stage 0 grows the bar 50, 68, 86, 105 and stage 2 shrinks it 105,
                            // 70, 35, 0, each over 3 frames.
                            barHeight = stateTimer * 55 / 3 + 50;
                        } else if (screenPage == 2) {
                            barHeight = 105 - stateTimer * 105 / 3;
                        }
                    }
                    graphics.setColor(0);
                    graphics.fillRect(0, 102 - (barHeight >> 1), 176, barHeight);
                    if (screenPage == 0 || screenPage == 1) {
                        int cardX = 11;
                        if (stateTimer < 3) {
                            // Cards slide in from -47 through -28 and -9 and rest at 11 at
                            // stateTimer 3. The lower card is mirrored and rests at 118.
                            cardX = stateTimer * 58 / 3 - 47;
                        }
                        drawItemCard(graphics, portraits[0], cardX, 45, 8 + challengeData[1], false);
                        drawItemCard(graphics, portraits[1], 176 - cardX - 47, 114, 8 + challengeData[2], true);
                    }
                    if (stateTimer >= 7) {
                        // From stateTimer 7 a new page is shown every 60 frames or on key 0x10020.
                        // Resetting to 7 restarts the 60-frame count, and the first page appears
                        // at 7 itself.
                        if ((stateTimer - 7) % 60 == 0 || (inputFlags & 0x10020) != 0) {
                            stateTimer = 7;
                            storyPage++;
                            pageText = null;
                            pageText = subBytesBetween(storyText, (byte) 124, storyPage);
                        }
                        if (pageText != null) {
                            int textX;
                            int textY;
                            // Even pages sit beside the upper card and odd pages beside the lower
                            // one.
                            if ((storyPage & 1) == 0) {
                                textX = 66;
                                textY = 55;
                            } else {
                                textX = 11;
                                textY = 115;
                            }
                            wrapAndDrawText(graphics, 2, pageText, textX, textY, 20, 99, false, -1, 9);
                        } else {
                            // A null page means the story has ended, so the bars close in stage 2.
                            stateTimer = 0;
                            screenPage = 2;
                            holdFrame = true;
                        }
                    }
                    if (stateTimer == 3) {
                        if (screenPage == 0) {
                            screenPage = 1;
                            holdFrame = true;
                        } else if (screenPage == 2) {
                            holdFrame = true;
                            finished = true;
                        }
                    }
                    if ((inputFlags & 0x40000) != 0) {
                        holdFrame = true;
                        finished = true;
                    }
                    // holdFrame keeps a stage change from using up a frame of the new stage's
                    // timer.
                    if (!holdFrame) {
                        stateTimer++;
                    }
                    if (finished) {
                        phase = 1;
                        // The story images and text are dropped and collected first, leaving room
                        // to decode the 6 backgrounds.
                        challengeData = null;
                        textBanks[9] = null;
                        portraits[0] = null;
                        portraits[1] = null;
                        portraits = null;
                        storyText = null;
                        System.gc();
                        int index = 0;
                        try {
                            for (; index < 6; index++) {
                                bannerImages[index] = SplashCanvas.loadImage((byte[]) bannerImageData[index], null, 0, true, true);
                            }
                        } catch (OutOfMemoryError error) {
                            for (int clearIndex = 0; clearIndex < 6; clearIndex++) {
                                bannerImages[clearIndex] = null;
                            }
                        }
                        bannerImageData = null;
                        loadSound(10);
                        loadSound(13);
                        loadSound(15);
                        loadSound(16);
                        loadSound(20);
                        loadSound(21);
                        messageText = (byte[]) matchTexts[0];
                        panelSide = 1;
                        showMessagePanel();
                    }
                    return true;
                }
            case 7:
                {
                    short[] bannerState = (short[]) ((Object[]) actors[4])[2];
                    int winnerIndex;
                    int loserIndex;
                    if (matchWon) {
                        // Players 8 to 8 + playerCount - 1 are the home side; each captain's
                        // partner is the next slot.
                        winnerIndex = 8;
                        loserIndex = 8 + playerCount;
                    } else {
                        winnerIndex = 8 + playerCount;
                        loserIndex = 8;
                    }
                    int loserPartner = loserIndex + 1;
                    int winnerPartner = winnerIndex + 1;
                    if (stateTimer == 0) {
                        boolean anyoneAirborne = false;
                        // The celebration waits until no player has a height above 0. Until then
                        // actors 0-11 are frozen on their frame each call.
                        for (int index = 8; index < (playerCount << 1) + 8; index++) {
                            if (((short[]) ((Object[]) actors[index])[2])[7] > 0) {
                                anyoneAirborne = true;
                            }
                        }
                        if (!anyoneAirborne) {
                            if (matchWon) {
                                showBanner(15, 1, true);
                            } else {
                                showBanner(37, 1, true);
                            }
                            setAnimation((Object[]) actors[winnerIndex], 123, 0);
                            setAnimation((Object[]) actors[winnerPartner], 143, 0);
                            setAnimation((Object[]) actors[loserIndex], 97, 0);
                            setAnimation((Object[]) actors[loserPartner], 75, 0);
                            setHold((Object[]) actors[winnerIndex], true);
                            setHold((Object[]) actors[winnerPartner], true);
                            setHold((Object[]) actors[loserIndex], true);
                            setHold((Object[]) actors[loserPartner], false);
                            if (((short[]) ((Object[]) actors[winnerPartner])[2])[5] - ((short[]) ((Object[]) actors[loserIndex])[2])[5] > 0) {
                                setFacing((Object[]) actors[winnerPartner], 2);
                            } else {
                                setFacing((Object[]) actors[winnerPartner], 0);
                            }
                            if (flagL && matchSettings[1] == 0) {
                                short[] activeInfo = (short[]) ((Object[]) lastShooter[3])[0];
                                setState((Object[]) actors[activeInfo[1]], 9);
                            }
                            setState(ballSprite, 7);
                            stateTimer = 1;
                        } else {
                            for (int index = 0; index < 12; index++) {
                                updateActor((Object[]) actors[index]);
                                endUpdate((Object[]) actors[index]);
                            }
                        }
                    } else if (stateTimer == 1) {
                        if (bannerState[18] == 0) {
                            if (matchWon) {
                                // The blowout text needs a home lead above 5, difficulty other
                                // than 2 and matchSettings[0] below 2.
                                if (scores[userSide] - scores[opponentSide] > 5 && gameMode != 2 && matchSettings[0] < 2) {
                                    messageText = getStringBytes(4, 116);
                                } else {
                                    messageText = (byte[]) matchTexts[1];
                                }
                            } else {
                                messageText = (byte[]) matchTexts[2];
                            }
                            panelSide = 2;
                            showMessagePanel();
                            stateTimer = 2;
                        }
                    } else if (letterboxPhase == 0) {
                        stateTimer = -1;
                        enterScene(26, -1, null);
                        return true;
                    }
                    short[] partnerState = (short[]) ((Object[]) actors[loserPartner])[2];
                    // From frame 21 on, the losing partner's frame is stepped back one each call.
                    if (partnerState[3] >= 21) {
                        partnerState[3]--;
                    }
                    for (int index = 0; index < 8; index++) {
                        updateActor((Object[]) actors[index]);
                        endUpdate((Object[]) actors[index]);
                    }
                    paintGame(graphics, true);
                    if ((inputFlags & 0x40000) != 0) {
                        skipCelebration();
                    }
                    return true;
                }
            case 8:
            case 9:
                // State 8 skips this timeline and only swaps the serving side.
                if (phase == 9) {
                    if (stateTimer >= 8) {
                        phase = 1;
                        resultDelay = -1;
                        // stateTimer is incremented again below as well.
                        stateTimer++;
                    } else if (stateTimer == 4) {
                        setupJumpBall(true);
                        setState((Object[]) actors[6], 1);
                        setState((Object[]) actors[7], 1);
                        setControlled((Object[]) jumpers[userSide]);
                        for (int index = 8; index < 8 + (playerCount << 1); index++) {
                            Object[] actor = (Object[]) actors[index];
                            short[] actorState = (short[]) actor[2];
                            short[] actorInfo = (short[]) ((Object[]) actor[3])[0];
                            setState(actor, 58);
                            if (actorInfo[0] == 0) {
                                actorInfo[1] = 7;
                            } else {
                                actorInfo[1] = 6;
                            }
                        }
                        setState((Object[]) actors[5], 9);
                        toLastFrame((Object[]) actors[5]);
                        setPosition(ballSprite, 0, 0, 0, 0);
                        // Subtracting half the 176 x 204 screen centres the camera on the court
                        // point.
                        scrollCamera(ballData[23] - 88, ballData[24] - 102, 0);
                        backgroundMode = 3;
                        backgroundState = 0;
                        customBackground = true;
                        for (int index = 0; index < actorCount; index++) {
                            updateActor((Object[]) actors[index]);
                            endUpdate((Object[]) actors[index]);
                        }
                    } else if (stateTimer == 0) {
                        backgroundMode = 0;
                        backgroundState = 0;
                        customBackground = true;
                    }
                    updateActor((Object[]) actors[4]);
                    endUpdate((Object[]) actors[4]);
                    if (stateTimer > 4) {
                        paintGame(graphics, true);
                    } else if (stateTimer == 4) {
                        paintGame(graphics, false);
                        graphics.setClip(0, 0, 176, 204);
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, 176, 204);
                    } else {
                        paintGame(graphics, false);
                    }
                    stateTimer++;
                    return true;
                }
                if (possessionSide == userSide) {
                    setupInbound(opponentSide);
                } else {
                    setupInbound(userSide);
                }
                phase = 1;
                return true;
            case 10:
            case 11:
                // Leaves the match screen through add_mapInfo(26), as state 7 does.
                stateTimer = -1;
                enterScene(26, -1, null);
                return true;
            default:
                return true;
        }
        updateGame(graphics);
        return true;
    }


    /**
     * Skips the rest of the post-match celebration: the message is dropped and phase 7 leaves
     * through enterScene(26) on the next frame.
     */
    public static void skipCelebration() {
        messageText = null;
        messageTimer = 0;
        letterboxPhase = 0;
        stateTimer = 2;
    }


   // Runs one step of resource loading for the state in pendingScene; every other call only collects garbage.
   public static boolean loadStep(Graphics graphics) {
      switch(gameState) {
         case 9:
            // Calls alternate between a garbage collection and one unit of work: when gcPending is
            // set this call only collects and clears the flag, so every load step starts right
            // after a collection.
            if(gcPending) {
               System.gc();
               gcPending = false;
               break;
            }
            gcPending = true;
            if(sceneData != null) {
               if(currentGroup == null) {
                  resourceGroups = splitTables((Object[]) sceneData);
                  currentBank = 0;
                  while(currentBank < 9) {
                     currentGroup = (Object[]) resourceGroups[currentBank];
                     if(currentGroup != null) {
                        break;
                     }
                     currentBank++;
                  }
                  // Starting at -1 makes the first pass through the list-advance loop land on list
                  // 0. With step -1 none of the post-processing conditions match.
                  loadStage = -1;
                  stepCount = 13;
                  itemsLoaded = 0;
                  listSize = 0;
               }
               // Spreads 9 groups of 13 lists over the bar. For example, group 2 at step 5 gives
               // (5 + 26) / 9 = 3, and the largest value, group 8 at step 12, gives 116 / 9 = 12.
               drawLoadingBar(graphics, (loadStage + currentBank * stepCount) / 9, stepCount + extraSteps, false, false);
               byte[] counts = (byte[]) currentGroup[0];
               // The group's 13 lists are done, so the next non-null group is searched for.
               // closeResourceStream runs whether or not one is found.
               if(loadStage >= stepCount) {
                  currentBank++;
                  while(currentBank < 9) {
                     currentGroup = (Object[]) resourceGroups[currentBank];
                     if(currentGroup != null) {
                        break;
                     }
                     currentBank++;
                  }
                  if(currentBank < 9) {
                     loadStage = -1;
                     stepCount = 13;
                     itemsLoaded = 0;
                     listSize = 0;
                  } else {
                     // Reading is finished. Clearing sceneData sends every later call to
                     // the build branch, which works from the slots of the group returned by
                     // mergeTables. Step is left at stepCount, so build sub-steps are counted
                     // as step - stepCount starting from 0.
                     sceneData = null;
                     currentGroup = mergeTables();
                     itemIds = null;
                     itemData = null;
                     if(savePending) {
                        saveProgress(true);
                     }
                  }
                  closeResourceStream();
               } else {
                  if(itemsLoaded >= listSize) {
                     if(loadStage == 3 && (pendingScene == 8 || pendingScene == 10)) {
                        for(int n = 0; n < listSize; n++) {
                           byte[] entry = (byte[]) itemData[n];
                           // Entry 0 must be present, because a missing entry at n = 0 would read
                           // itemData[-1]; a run of missing entries all end up as copies of the
                           // last present one.
                           if(entry == null) {
                              // a missing entry is a copy of the one before it
                              byte[] previous = (byte[]) itemData[n - 1];
                              int length = previous.length;
                              entry = new byte[length];
                              for(int m = 0; m < length; m++) {
                                 entry[m] = previous[m];
                              }
                              itemData[n] = entry;
                           }
                           applyPackedTables(entry, n);
                        }
                     }
                     // Decides what to keep from the list just finished. List 3 for states 6, 7 or
                     // 11 in groups 5 or 6 becomes cardPlayerIds. List 8 for states 4 or 5 in group 4
                     // becomes courtMapIds. List 4 for states 4 or 5 is remapped in any group but
                     // kept as courtImageIds only for group 4. Every other list drops its ids.
                     // Remapping is done in place, so a kept array holds mapped ids, not
                     // group-local ones.
                     if(pendingScene != 6 && pendingScene != 11 && pendingScene != 7 || loadStage != 3) {
                        if(pendingScene != 5 && pendingScene != 4 || loadStage != 8) {
                           if(pendingScene != 5 && pendingScene != 4 || loadStage != 4) {
                              itemIds = null;
                           } else {
                              for(int n = 0; n < listSize; n++) {
                                 itemIds[n] = getShort(currentBank, itemIds[n]);
                              }
                              if(currentBank == 4) {
                                 courtImageIds = itemIds;
                              }
                           }
                        } else if(currentBank == 4) {
                           for(int n = 0; n < listSize; n++) {
                              itemIds[n] = getShort(currentBank, itemIds[n]);
                           }
                           courtMapIds = itemIds;
                        }
                     } else if(currentBank == 5 || currentBank == 6) {
                        for(int n = 0; n < listSize; n++) {
                           itemIds[n] = getShort(currentBank, itemIds[n]);
                        }
                        cardPlayerIds = null;
                        cardPlayerIds = itemIds;
                     }
                     int skip = 1;
                     // Moves step to the next list with a positive count. Lists with a zero or
                     // negative count have their slot nulled and are skipped. Lists 0, 6 and 9 get
                     // no itemData array, since their items go straight to textBanks, fonts
                     // and storeSound. Any other list gets a fresh Object[listSize] that replaces
                     // its id array in the group slot, so from here on only itemIds holds the ids.
                     while(skip != 0 && ++loadStage != stepCount) {
                        skip = 0;
                        listSize = counts[loadStage];
                        itemIds = (short[]) currentGroup[1 + loadStage];
                        if(listSize <= 0) {
                           skip = 1;
                           currentGroup[1 + loadStage] = null;
                           continue;
                        }
                        switch(loadStage) {
                           case 0:
                              currentGroup[1] = null;
                              continue;
                           case 6:
                              currentGroup[7] = null;
                              continue;
                           case 9:
                              currentGroup[10] = null;
                              continue;
                           default:
                              itemData = new Object[listSize];
                              currentGroup[1 + loadStage] = itemData;
                              continue;
                        }
                     }
                     if(loadStage == stepCount) {
                        // All lists of this group are read. The move to the next group happens on
                        // a later call through the step >= stepCount branch above.
                        break;
                     }
                     itemsLoaded = 0;
                  }
                  boolean unpack = isLocked(loadStage);
                  boolean keepRaw = false;
                  if(itemsLoaded < listSize) {
                     // pick the remaining item with the lowest offset at or after the threshold
                     short bestId = -1;
                     // 268435455 (0x0FFFFFFF) serves as a "nothing found" marker, because a real
                     // candidate must compare below it.
                     int bestOffset = 268435455;
                     int bestSlot = 0;
                     // Each pass picks the lowest offset not below streamPosition, so reads move
                     // forward through the data in offset order as the threshold rises. Slots
                     // holding -1 are ignored.
                     for(int slot = 0; slot < listSize; slot++) {
                        short id = itemIds[slot];
                        if(id != -1) {
                           // Offsets are stored two ints per id, and the even slot is read here;
                           // for example id 5 reads index 10.
                           int offset = ((int[]) resourceOffsets[currentBank])[id << 1];
                           if(offset < bestOffset && offset >= streamPosition) {
                              bestId = id;
                              bestOffset = offset;
                              bestSlot = slot;
                           }
                        }
                     }
                     // The break leaves the whole state switch, so this call ends here and the
                     // list is closed on the next working call.
                     if(bestOffset == 268435455) {
                        itemsLoaded = listSize;
                        break;
                     }
                     short resId = getShort(currentBank, bestId);
                     if(loadStage == 0) {
                        textBanks[resId] = readResource(resId, false, unpack, keepRaw);
                     } else if(loadStage == 6) {
                        fonts[resId - 168] = decodeFont(readResource(resId, false, unpack, keepRaw));
                     } else if(loadStage == 9) {
                        // getShort(currentBank, bestId) equals resId, so list 9 stores at resId - 240;
                        // in the same way list 6 uses resId - 168, so resource 170 goes to
                        // fonts[2].
                        storeSound(readResource(resId, false, unpack, keepRaw), getShort(currentBank, bestId) - 240);
                     } else {
                        itemData[bestSlot] = readResource(resId, false, unpack, keepRaw);
                     }
                     itemsLoaded++;
                  }
               }
            } else {
               Object[] frameData;
               Object[] imageData;
               Object[] paletteData;
               if(currentGroup == null) {
                  frameData = null;
                  imageData = null;
                  paletteData = null;
               } else {
                  frameData = (Object[]) currentGroup[6];
                  imageData = (Object[]) currentGroup[5];
                  paletteData = (Object[]) currentGroup[8];
               }
               switch(pendingScene) {
                  case 1:
                     {
                        Object[] skillData = (Object[]) currentGroup[11];
                        switch(loadStage - stepCount) {
                           case 0:
                              {
                                 ((Object[]) fonts[1])[1] = SplashCanvas.loadImage((byte[]) imageData[2], null, 0, true, true);
                                 Object[] font = (Object[]) fonts[1];
                                 // Slot 3 of this image set stays empty here; state 3 fills it
                                 // from imageData[7] when it runs without a queue or after state
                                 // 1.
                                 Image[] fontImages = new Image[4];
                                 fontImages[0] = (Image) font[1];
                                 fontImages[1] = SplashCanvas.loadImage((byte[]) imageData[2], (byte[]) paletteData[1], 0, true, true);
                                 fontImages[2] = SplashCanvas.loadImage((byte[]) imageData[2], (byte[]) paletteData[2], 0, true, true);
                                 font[2] = fontImages;
                                 imageData[2] = null;
                                 paletteData[1] = null;
                                 paletteData[2] = null;
                                 ((Object[]) fonts[4])[1] = SplashCanvas.loadImage((byte[]) imageData[0], (byte[]) paletteData[0], 0, true,
                                       true);
                                 paletteData[0] = null;
                                 ((Object[]) fonts[7])[1] = SplashCanvas.loadImage((byte[]) imageData[0], null, 0, true, true);
                                 imageData[0] = null;
                                 ((Object[]) fonts[5])[1] = SplashCanvas.loadImage((byte[]) imageData[3], null, 0, true, true);
                                 imageData[3] = null;
                                 ((Object[]) fonts[6])[1] = SplashCanvas.loadImage((byte[]) imageData[4], null, 0, true, true);
                                 imageData[4] = null;
                                 font[4] = createSprite(-1, 4, null, decodeSprite((byte[]) frameData[1], (Object[]) null, -1), null, 1);
                                 frameData[1] = null;
                                 ((Object[]) fonts[2])[4] = createSprite(-1, 4, null,
                                       decodeSprite((byte[]) frameData[0], (Object[]) null, -1), null, 1);
                                 frameData[0] = null;
                                 ((Object[]) fonts[2])[1] = SplashCanvas.loadImage((byte[]) imageData[1], null, 0, true, true);
                                 Object[] secondFont = (Object[]) fonts[2];
                                 Image[] secondFontImages = (Image[]) secondFont[2];
                                 if(secondFontImages == null) {
                                    secondFontImages = new Image[4];
                                 }
                                 secondFontImages[2] = SplashCanvas.loadImage((byte[]) imageData[1], (byte[]) paletteData[3], 0, true, true);
                                 secondFont[2] = secondFontImages;
                                 imageData[1] = null;
                                 paletteData[3] = null;
                                 break;
                              }
                           case 1:
                              {
                                 // Four skill tables of 102 entries, with bytes read as unsigned
                                 // 0 to 255, so each source needs at least 102 bytes.
                                 for(int n = 0; n < 4; n++) {
                                    byte[] raw = (byte[]) skillData[n];
                                    short[] skills = new short[102];
                                    skillTables[n] = skills;
                                    for(int m = 0; m < 102; m++) {
                                       skills[m] = (short) (raw[m] & 0xff);
                                    }
                                    skillData[n] = null;
                                 }
                                 // A negative matchSettings[0] means no setting is applied.
                                 if(matchSettings[0] >= 0) {
                                    selectAiTable(matchSettings[0]);
                                 }
                                 Object[] stageData = (Object[]) currentGroup[12];
                                 loadStages((byte[]) stageData[0]);
                                 stageData[0] = null;
                                 System.gc();
                                 break;
                              }
                           case 2:
                              {
                                 smallArrowImage = SplashCanvas.loadImage((byte[]) imageData[9], null, 0, true, true);
                                 imageData[9] = null;
                                 titleScreenImage = SplashCanvas.loadImage((byte[]) imageData[5], null, 0, true, false);
                                 imageData[5] = null;
                                 sparkleImage = SplashCanvas.loadImage((byte[]) imageData[6], null, 0, true, true);
                                 imageData[6] = null;
                                 particleImage = SplashCanvas.loadImage((byte[]) imageData[7], null, 0, true, true);
                                 imageData[7] = null;
                                 pressKeyImage = SplashCanvas.loadImage((byte[]) imageData[8], null, 0, true, true);
                                 imageData[8] = null;
                                 int target = 0;
                                 for(int source = 10; source <= 12; source++) {
                                    backgroundTiles[target++] = SplashCanvas.loadImage((byte[]) imageData[source], null, 0, true, true);
                                    imageData[source] = null;
                                 }
                                 break;
                              }
                           case 3:
                              loadSound(0);
                              loadSound(1);
                              if(titleVariant) {
                                 loadSound(2);
                                 break;
                              }
                              loadSound(3);
                              break;
                           default:
                              // State 1 changes only on sub-step extraSteps - 1, and that sub-step
                              // falls in this default branch only if extraSteps is at least 5.
                              // With fewer steps, state 1 never leaves loading.
                              if(loadStage == stepCount + extraSteps - 1) {
                                 currentGroup[5] = null;
                                 currentGroup[11] = null;
                                 currentGroup[6] = null;
                                 currentGroup = null;
                                 gameState = pendingScene;
                              }
                              break;
                        }
                        break;
                     }
                  case 2:
                     screenState = 0;
                     stateTimer = 0;
                     if(titleVariant) {
                        playSound(2);
                     } else {
                        playSound(3);
                     }
                     gameState = pendingScene;
                     break;
                  case 3:
                     {
                        int ready;
                        // Coming from states 24, 2 or 16, the menu assets are already built, so
                        // state 3 is entered without any sub-steps.
                        if(previousState != 24 && previousState != 2 && previousState != 16) {
                           ready = 0;
                           switch(loadStage - stepCount) {
                              case 0:
                                 // Sub-steps 0 and 1 build their images only once, and later
                                 // visits reuse them.
                                 if(SplashCanvas.topImage == null) {
                                    SplashCanvas.topImage = SplashCanvas.loadImage((byte[]) imageData[1], null, 0, true, false);
                                    SplashCanvas.middleImage = SplashCanvas.loadImage((byte[]) imageData[2], null, 0, true, false);
                                    SplashCanvas.bottomImage = SplashCanvas.loadImage((byte[]) imageData[3], null, 0, true, false);
                                    imageData[1] = null;
                                    imageData[2] = null;
                                    imageData[3] = null;
                                 }
                                 break;
                              case 1:
                                 if(menuBackgroundBands == null) {
                                    menuBackgroundBands = new Image[8];
                                    byte[] backgroundData = (byte[]) imageData[0];
                                    int height = readImageHeight(backgroundData);
                                    int bandHeight = height / 8;
                                    int start = 0;
                                    int end = bandHeight;
                                    // Cuts the background strip into 8 ranges. For example, height 80
                                    // gives bandHeight 10 and ranges 0-10, 11-21, 22-32 and so on
                                    // up to 66-76, and the eighth range is forced to 77-79 so it
                                    // ends at the last column whatever the rounding.
                                    for(int n = 0; n < 8; n++) {
                                       menuBackgroundBands[n] = SplashCanvas.loadImageEx(backgroundData, null, 0, true, false, start, end, 0, false);
                                       start = end + 1;
                                       if(n == 6) {
                                          end = height - 1;
                                       } else {
                                          end = start + bandHeight;
                                       }
                                    }
                                    imageData[0] = null;
                                 }
                                 break;
                              case 2:
                                 // The soft-key images are built only without a queue or when
                                 // coming from state 1. The same condition guards the version copy
                                 // in sub-step 3, and otherwise imageData[4] and [5] are left in
                                 // place.
                                 if(stateQueue != null && previousState != 1) {
                                    break;
                                 }
                                 menuUpperImage = SplashCanvas.loadImage((byte[]) imageData[4], null, 0, true, false);
                                 imageData[4] = null;
                                 menuLowerImage = SplashCanvas.loadImage((byte[]) imageData[5], null, 0, true, false);
                                 imageData[5] = null;
                                 if(linksMarkedNew) {
                                    newMarkImage = SplashCanvas.loadImage((byte[]) imageData[8], null, 0, true, false);
                                    imageData[8] = null;
                                 }
                                 break;
                              case 3:
                                 {
                                    Object[] font = (Object[]) fonts[2];
                                    Image[] fontImages = (Image[]) font[2];
                                    if(fontImages == null) {
                                       fontImages = new Image[4];
                                    }
                                    fontImages[0] = (Image) font[1];
                                    fontImages[1] = SplashCanvas.loadImage((byte[]) imageData[6], (byte[]) paletteData[0], 0, true, true);
                                    font[2] = fontImages;
                                    imageData[6] = null;
                                    paletteData[0] = null;
                                    Object[] firstFont = (Object[]) fonts[0];
                                    firstFont[1] = SplashCanvas.loadImage((byte[]) imageData[9], null, 0, true, true);
                                    imageData[9] = null;
                                    firstFont[4] = createSprite(-1, 4, null, decodeSprite((byte[]) frameData[0], (Object[]) null, -1), null,
                                          1);
                                    frameData[0] = null;
                                    if(stateQueue == null || previousState == 1) {
                                       ((Image[]) ((Object[]) fonts[1])[2])[3] = SplashCanvas.loadImage((byte[]) imageData[7],
                                             (byte[]) paletteData[1], 0, true, true);
                                       imageData[7] = null;
                                       paletteData[1] = null;
                                       // copy the MIDlet version into the text block
                                       byte[] versionBytes = ((MIDlet) cRockTheRim.app)
                                             .getAppProperty("MIDlet-Version").getBytes();
                                       // The text block must have room for 79 plus the version
                                       // length. getBytes() uses the platform default encoding.
                                       byte[] aboutText = (byte[]) textBanks[3];
                                       for(int n = 0; n < versionBytes.length; n++) {
                                          aboutText[79 + n] = versionBytes[n];
                                       }
                                    }
                                    if(titleVariant) {
                                       loadSound(2);
                                    } else {
                                       loadSound(3);
                                    }
                                    ready = 1;
                                    break;
                                 }
                              default:
                                 break;
                           }
                        } else {
                           ready = 1;
                        }
                        if(ready != 0) {
                           // Without a queue, the menu opened depends on where state 3 was entered
                           // from.
                           if(stateQueue == null) {
                              if(previousState == 24) {
                                 setSelection(2, 3);
                              } else if(previousState == 16) {
                                 setSelection(1, 6);
                              } else {
                                 setSelection(1, 0);
                              }
                           }
                           gameState = pendingScene;
                        }
                        break;
                     }
                  case 4:
                  case 5:
                     {
                        Object[] mapSources = (Object[]) currentGroup[9];
                        int court = loadStage - stepCount;
                        if(courtMaps == null) {
                           courtMaps = new Object[3];
                        }
                        byte[] palette = null;
                        // The palette slot equals the court index, for example court 2 uses
                        // paletteData[2].
                        int paletteSlot = 1 + court - 1;
                        if(pendingScene == 5 && isCourtLocked(court)) {
                           palette = (byte[]) paletteData[paletteSlot];
                        }
                        loadMap((byte[]) mapSources[court], null, (byte[]) imageData[court], palette, null, null);
                        shiftPackedIds();
                        Object[] courtMap = new Object[2];
                        courtMaps[court] = courtMap;
                        courtMap[0] = mapTiles;
                        courtMap[1] = tileSheet;
                        imageData[court] = null;
                        mapSources[court] = null;
                        // paletteData[0] is not freed with court 0 because it is still needed for
                        // playerImage on the last sub-step.
                        if(court > 0) {
                           paletteData[paletteSlot] = null;
                        }
                        // On the last sub-step courtMaps[courtIndex] must already be built.
                        // Only courses 0 up to the current sub-step exist, and the cache holds
                        // three.
                        if(loadStage >= stepCount + extraSteps - 1) {
                           courtIcons = new Image[3];
                           for(int n = 0; n < 3; n++) {
                              int source = 3 + n;
                              courtIcons[n] = SplashCanvas.loadImage((byte[]) imageData[source], null, 0, true, false);
                              imageData[source] = null;
                           }
                           System.gc();
                           selection = 0;
                           if(pendingScene == 5) {
                              courtIndex = 0;
                              restoreMatchSettings();
                           }
                           // For a saved game, the character, settings and options come from bytes
                           // 0 and 4 to 8 of the saved record, and any non-zero byte 8 counts as
                           // 1. Otherwise otherGameLength follows matchSettings[1].
                           if(gameMode == 2) {
                              byte[] saved = (byte[]) tournamentStages[stageIndex];
                              matchSettings[2] = (short) saved[4];
                              matchSettings[3] = (short) saved[5];
                              optionFlags[3] = saved[6] == 1;
                              optionFlags[2] = saved[7] == 1;
                              if(saved[8] == 0) {
                                 matchSettings[1] = 0;
                              } else {
                                 matchSettings[1] = 1;
                              }
                              courtIndex = saved[0];
                           } else if(matchSettings[1] == 0) {
                              otherGameLength = 3;
                           } else {
                              otherGameLength = 11;
                           }
                           // A courtIndex that names a course not built in an earlier sub-step
                           // gives a null entry here.
                           Object[] selected = (Object[]) courtMaps[courtIndex];
                           mapTiles = (short[]) selected[0];
                           tileSheet = (Image) selected[1];
                           disabledFontImage = SplashCanvas.loadImage((byte[]) imageData[6], (byte[]) paletteData[0], 0, true, false);
                           imageData[6] = null;
                           paletteData[0] = null;
                           // For example, a head 40 pixels wide gives stateTimer 196.
                           stateTimer = 176 + (courtIcons[courtIndex].getWidth() >> 1);
                           scrollSpeed = 26;
                           menuFrame = 0;
                           screenState = 0;
                           leftSoftKeyText = getStringBytes(0, 19);
                           rightSoftKeyText = getStringBytes(0, 0);
                           gameState = pendingScene;
                        }
                        break;
                     }
                  case 6:
                     {
                        int ready = 0;
                        // Returning from state 7 with no queue skips the rebuild and goes straight
                        // to the ready handling.
                        if(previousState == 7 && stateQueue == null) {
                           ready = 1;
                        } else {
                           switch(loadStage - stepCount) {
                              case 0:
                                 centerCardSprite = createSprite(0, 4, SplashCanvas.loadImage((byte[]) imageData[0], null, 0, true, true),
                                       (Object[]) decodeSprite((byte[]) frameData[0], (Object[]) null, -1), null, 1);
                                 frameData[0] = null;
                                 imageData[0] = null;
                                 break;
                              case 1:
                                 {
                                    portraits = new Image[16];
                                    sidePortraits = new Image[16];
                                    int imageSlot = 5;
                                    int paletteSlot = 0;
                                    // Tile n uses imageData[5 + n] for both its plain and its
                                    // palette-n variant, so each source is cleared only after both
                                    // images exist. A collection follows each pair.
                                    for(int n = 0; n < 16; n++) {
                                       portraits[n] = SplashCanvas.loadImage((byte[]) imageData[imageSlot], null, 0, true, true);
                                       sidePortraits[n] = SplashCanvas.loadImage((byte[]) imageData[imageSlot], (byte[]) paletteData[paletteSlot], 0, true, true);
                                       System.gc();
                                       imageData[imageSlot++] = null;
                                       paletteData[paletteSlot++] = null;
                                    }
                                    break;
                                 }
                              case 2:
                                 cardSideImage = SplashCanvas.loadImage((byte[]) imageData[2], null, 0, true, false);
                                 cardTopImage = SplashCanvas.loadImage((byte[]) imageData[1], null, 0, true, false);
                                 imageData[2] = null;
                                 imageData[1] = null;
                                 pickMarkImage = SplashCanvas.loadImage((byte[]) imageData[3], null, 0, true, true);
                                 imageData[3] = null;
                                 badgeImage = SplashCanvas.loadImage((byte[]) imageData[4], null, 0, true, true);
                                 imageData[4] = null;
                                 break;
                              case 3:
                                 cardPlayers = new Object[16];
                                 for(int n = 0; n < 16; n++) {
                                    cardPlayers[n] = createPlayerSprite(n, 0, true);
                                 }
                                 break;
                              // Sub-step 4 only signals ready, so state 6 takes five sub-steps.
                              case 4:
                                 ready = 1;
                                 break;
                              default:
                                 break;
                           }
                        }
                        if(ready != 0) {
                           // The group is released only without a queue or when the queue returns
                           // to state 6.
                           if((stateQueue == null || queuedReturnState == 6) && currentGroup != null) {
                              currentGroup[0] = null;
                              currentGroup = null;
                           }
                           selection = 0;
                           // matchPlayerIds is allocated once at 2 * playerCount entries. For a
                           // saved game (gameMode 2) existing slots are kept, and otherwise all
                           // are reset to -1.
                           if(matchPlayerIds == null) {
                              matchPlayerIds = new short[playerCount << 1];
                           }
                           if(gameMode != 2) {
                              for(int n = 0; n < playerCount << 1; n++) {
                                 matchPlayerIds[n] = -1;
                              }
                           }
                           leftSoftKeyText = getStringBytes(0, 19);
                           labelText = getStringBytes(1, 425);
                           heightText = getStringBytes(1, 625);
                           weightText = getStringBytes(1, 613);
                           scrollSpeed = 0;
                           stateTimer = 0;
                           resetScroll();
                           setPosition(centerCardSprite, 63, 113, 0, 0);
                           setAnimation(centerCardSprite, 0, 0);
                           originX = 0;
                           originY = 0;
                           gameState = pendingScene;
                        }
                        break;
                     }
                  case 7:
                     // The ball-area sprite is rebuilt only while a queue runs, and the group is
                     // dropped at that point.
                     if(stateQueue != null) {
                        Image image = SplashCanvas.loadImage((byte[]) imageData[0], null, 0, true, true);
                        imageData[0] = null;
                        Object frames = decodeSprite((byte[]) frameData[0], (Object[]) null, -1);
                        frameData[0] = null;
                        currentGroup = null;
                        Object[] sprite = createSprite(4, 3, image, frames, null, 1);
                        actors[4] = sprite;
                        setState(sprite, 0);
                        setAnimation(sprite, 35, 0);
                        setPosition(sprite, 88, 136, 0, 0);
                     }
                     resetScores();
                     loadRoundText();
                     leftSoftKeyText = getStringBytes(0, 19);
                     rightSoftKeyText = getStringBytes(0, 14);
                     stateTimer = 0;
                     selection = 0;
                     gameState = pendingScene;
                     break;
                  case 8:
                  case 10:
                     switch(loadStage - stepCount) {
                        case 2:
                           {
                              Object[] font = (Object[]) fonts[2];
                              font[2] = null;
                              Object[] nextFont = (Object[]) fonts[3];
                              nextFont[1] = SplashCanvas.loadImage((byte[]) imageData[38], null, 0, true, true);
                              imageData[38] = null;
                              byte[] fontHeader = (byte[]) font[0];
                              ((byte[]) nextFont[0])[0] = (byte) (fontHeader[0] - 2);
                              break;
                           }
                        case 3:
                           if(challengeData != null) {
                              storyText = getStringBytes(9, challengeData[3]);
                              textBanks[9] = null;
                           }
                           break;
                        case 4:
                           System.gc();
                           bufferImage = Image.createImage(bufferWidth, bufferHeight);
                           break;
                        case 5:
                           {
                              Object[] mapSources = (Object[]) currentGroup[9];
                              loadMap((byte[]) mapSources[1], (byte[]) mapSources[0], (byte[]) imageData[8], (byte[]) paletteData[4],
                                    (byte[]) imageData[9], null);
                              byte[] secondHalf = (byte[]) mapSources[1];
                              byte[] firstHalf = (byte[]) mapSources[0];
                              // Each half stores a big-endian 16-bit length in bytes 2 and 3. For
                              // example, 0x0010 plus 0x0008 gives 24, so maxScroll = 24 * 8 - 66 =
                              // 126.
                              mapRows = ((secondHalf[2] & 0xff) << 8) + (secondHalf[3] & 0xff);
                              mapRows += ((firstHalf[2] & 0xff) << 8) + (firstHalf[3] & 0xff);
                              maxScroll = (mapRows << 3) - 66;
                              paletteData[4] = null;
                              imageData[8] = null;
                              imageData[9] = null;
                              mapSources[0] = null;
                              mapSources[1] = null;
                              resetScroll();
                              break;
                           }
                        case 6:
                           {
                              Object[] playerRecords = (Object[]) currentGroup[4];
                              for(int n = 0; n < playerCount << 1; n++) {
                                 actors[8 + n] = createPlayerSprite(n, 8, false);
                                 byte[] playerRecord = (byte[]) playerRecords[n];
                                 int other;
                                 // other reaches playerCount * 2 only when no later player has
                                 // the same playerRecord[0], that is, when n is the last user of that playerRecord.
                                 for(other = n + 1; other < playerCount << 1 && ((byte[]) playerRecords[other])[0] != playerRecord[0]; other++) {}
                                 if(other == playerCount << 1) {
                                    int first;
                                    int second;
                                    switch(playerRecord[0]) {
                                       case 1:
                                          first = 27;
                                          second = 28;
                                          break;
                                       default:
                                          first = 26;
                                          second = 29;
                                          break;
                                    }
                                    imageData[first] = null;
                                    imageData[second] = null;
                                 }
                                 setState((Object[]) actors[8 + n], 34);
                              }
                              // All four kit images are cleared at this point, whatever kits were
                              // in use.
                              imageData[27] = null;
                              imageData[26] = null;
                              imageData[28] = null;
                              imageData[29] = null;
                              // Frees the per-player kit, palette and image slots 0 to 2 *
                              // playerCount - 1. This stays clear of later reads only while 2 *
                              // playerCount is at most 4 when challengeData is set
                              // (imageData[4] and [5] are read in sub-step 14), and at most 6
                              // otherwise (imageData[6] is read in sub-step 11).
                              for(int n = 0; n < playerCount << 1; n++) {
                                 playerRecords[n] = null;
                                 paletteData[n] = null;
                                 imageData[n] = null;
                              }
                              System.gc();
                              break;
                           }
                        case 7:
                           {
                              Image image = SplashCanvas.loadImage((byte[]) imageData[7], null, 0, true, true);
                              Object frames = decodeSprite((byte[]) frameData[1], (Object[]) null, -1);
                              actors[6] = createSprite(6, 2, image, (Object[]) frames, null, 0);
                              actors[7] = createSprite(7, 2, image, (Object[]) frames, null, 0);
                              imageData[7] = null;
                              frameData[1] = null;
                              break;
                           }
                        case 8:
                           {
                              Object frames = decodeSprite((byte[]) frameData[3], (Object[]) null, -1);
                              Object[] sprite = createSprite(4, 3, SplashCanvas.loadImage((byte[]) imageData[22], null, 0, true, true),
                                    frames, null, 1);
                              actors[4] = sprite;
                              setState(sprite, 0);
                              imageData[22] = null;
                              frameData[3] = null;
                              break;
                           }
                        case 9:
                           primaryBarImage = SplashCanvas.loadImage((byte[]) imageData[30], null, 0, true, true);
                           primaryCapImage = SplashCanvas.loadImage((byte[]) imageData[31], null, 0, true, true);
                           imageData[30] = null;
                           imageData[31] = null;
                           break;
                        case 10:
                           {
                              hudFrameImage = SplashCanvas.loadImage((byte[]) imageData[23], null, 0, true, false);
                              hudIndicatorImage = SplashCanvas.loadImage((byte[]) imageData[17], null, 0, true, true);
                              Image image = SplashCanvas.loadImage((byte[]) imageData[18], null, 0, true, true);
                              Object[] frames = (Object[]) decodeSprite((byte[]) frameData[2], (Object[]) null, -1);
                              Object[] topLeft = createSprite(0, 4, image, frames, null, 1);
                              Object[] topRight = createSprite(1, 4, image, frames, null, 1);
                              Object[] sideLeft = createSprite(2, 4, image, frames, null, 1);
                              Object[] sideRight = createSprite(3, 4, image, frames, null, 1);
                              setAnimation(topLeft, 0, 0);
                              setAnimation(topRight, 0, 0);
                              setAnimation(sideLeft, 1, 0);
                              setAnimation(sideRight, 1, 0);
                              // x positions pair up around 88 (36 + 140 = 10 + 166 = 176), and
                              // only the right-hand pair gets transform 2.
                              setPosition(topLeft, 36, 16, 0, 0);
                              setPosition(topRight, 140, 16, 0, 0);
                              setPosition(sideLeft, 10, 18, 0, 0);
                              setPosition(sideRight, 166, 18, 0, 0);
                              setFacing(topRight, 2);
                              setFacing(sideRight, 2);
                              actors[0] = topLeft;
                              actors[1] = topRight;
                              actors[2] = sideLeft;
                              actors[3] = sideRight;
                              imageData[17] = null;
                              imageData[23] = null;
                              imageData[18] = null;
                              frameData[2] = null;
                              break;
                           }
                        case 11:
                           ballSprite = createSprite(5, 1, SplashCanvas.loadImage((byte[]) imageData[6], null, 0, true, true),
                                 (Object[]) decodeSprite((byte[]) frameData[0], (Object[]) null, -1), null, 0);
                           // ballData refers to the sprite's own short array, so changes through
                           // either are seen by both.
                           ballData = (short[]) ballSprite[2];
                           actors[5] = ballSprite;
                           imageData[6] = null;
                           frameData[0] = null;
                           break;
                        case 12:
                           ownerMarkerImage = SplashCanvas.loadImageEx((byte[]) imageData[10], null, 0, true, true, -1, -1, 0, true);
                           markerImage = SplashCanvas.loadImageEx((byte[]) imageData[10], (byte[]) paletteData[9], 0, true, true, -1, -1, 0, true);
                           iconLeft = SplashCanvas.loadImage((byte[]) imageData[16], null, 0, true, true);
                           shadowImage = SplashCanvas.loadImage((byte[]) imageData[11], null, 0, true, true);
                           bottomBarImage = SplashCanvas.loadImage((byte[]) imageData[12], null, 0, true, true);
                           imageData[10] = null;
                           imageData[16] = null;
                           imageData[11] = null;
                           imageData[12] = null;
                           paletteData[9] = null;
                           break;
                        case 13:
                           {
                              int target = 0;
                              if(gameMode == 2) {
                                 bannerImageData = new Object[6];
                              }
                              // For a saved game the raw bytes of items 32 to 37 are kept in
                              // bannerImageData and their slots are not cleared; otherwise images
                              // are built and each source is freed.
                              for(int source = 32; source <= 37; source++) {
                                 if(gameMode == 2) {
                                    bannerImageData[target++] = imageData[source];
                                 } else {
                                    bannerImages[target++] = SplashCanvas.loadImage((byte[]) imageData[source], null, 0, true, true);
                                    imageData[source] = null;
                                    System.gc();
                                 }
                              }
                              break;
                           }
                        case 14:
                           indicatorImage = SplashCanvas.loadImage((byte[]) imageData[24], null, 0, true, true);
                           imageData[24] = null;
                           System.gc();
                           indicatorBlinkImage = SplashCanvas.loadImage((byte[]) imageData[25], null, 0, true, true);
                           imageData[25] = null;
                           System.gc();
                           // With challengeData set, portraits is replaced by a two-entry array
                           // from imageData[4] and [5].
                           if(challengeData != null) {
                              portraits = new Image[2];
                              portraits[0] = SplashCanvas.loadImage((byte[]) imageData[4], null, 0, true, true);
                              imageData[4] = null;
                              portraits[1] = SplashCanvas.loadImage((byte[]) imageData[5], null, 0, true, true);
                              imageData[5] = null;
                           }
                           break;
                        case 15:
                           meterImages[0] = SplashCanvas.loadImage((byte[]) imageData[14], null, 0, true, true);
                           // Button 1 uses palette 10, button 2 uses palette 11, and button 3 uses
                           // no palette.
                           for(int n = 1; n < 4; n++) {
                              byte[] palette;
                              if(n == 3) {
                                 palette = null;
                              } else {
                                 palette = (byte[]) paletteData[10 + n - 1];
                              }
                              meterImages[n] = SplashCanvas.loadImage((byte[]) imageData[13], palette, 0, true, true);
                           }
                           iconRight = SplashCanvas.loadImage((byte[]) imageData[15], null, 0, true, true);
                           imageData[13] = null;
                           imageData[14] = null;
                           paletteData[11] = null;
                           paletteData[10] = null;
                           imageData[15] = null;
                           arrowImages = new Image[3];
                           arrowImages[0] = SplashCanvas.loadImageEx((byte[]) imageData[19], (byte[]) paletteData[7], 0, true, true, -1, -1, 0, true);
                           arrowImages[1] = SplashCanvas.loadImageEx((byte[]) imageData[19], (byte[]) paletteData[8], 0, true, true, -1, -1, 0, true);
                           arrowImages[2] = SplashCanvas.loadImageEx((byte[]) imageData[19], null, 0, true, true, -1, -1, 0, true);
                           controlledIcon = SplashCanvas.loadImageEx((byte[]) imageData[20], null, 0, true, true, -1, -1, 0, true);
                           playerIcon = SplashCanvas.loadImageEx((byte[]) imageData[21], null, 0, true, true, -1, -1, 0, true);
                           imageData[19] = null;
                           imageData[20] = null;
                           imageData[21] = null;
                           paletteData[7] = null;
                           paletteData[8] = null;
                           break;
                        case 16:
                           {
                              Object[] tables = (Object[]) currentGroup[3];
                              courtZones = (Object[]) decodeZones((byte[]) tables[0]);
                              cacheA2 = (Object[]) decodeZones((byte[]) tables[1]);
                              jumpBallZones = (Object[]) decodeZones((byte[]) tables[2]);
                              inboundZones = (Object[]) decodeZones((byte[]) tables[3]);
                              tables[0] = null;
                              tables[1] = null;
                              tables[2] = null;
                              tables[3] = null;
                              Object[] teams = (Object[]) currentGroup[13];
                              bandTables[0] = teams[0];
                              bandTables[1] = teams[1];
                              break;
                           }
                        case 17:
                           // After this the group is gone, so later sub-steps of states 8 and 10
                           // must not read its slots.
                           currentGroup[3] = null;
                           currentGroup[5] = null;
                           currentGroup[6] = null;
                           currentGroup[7] = null;
                           currentGroup[8] = null;
                           currentGroup[4] = null;
                           currentGroup[9] = null;
                           currentGroup[11] = null;
                           currentGroup[0] = null;
                           currentGroup = null;
                           System.gc();
                           phase = sceneParam;
                           if(phase == 1) {
                              possessionSide = -1;
                           }
                           break;
                        case 18:
                           loadSound(9);
                           loadSound(11);
                           loadSound(12);
                           loadSound(14);
                           loadSound(17);
                           loadSound(18);
                           loadSound(19);
                           break;
                        case 19:
                           // order starts as 0, 1, ... actorCount - 1, stored as bytes, so values
                           // above 127 would wrap negative.
                           drawOrder = new byte[actorCount];
                           for(int n = 0; n < actorCount; n++) {
                              drawOrder[n] = (byte) n;
                           }
                           sortSprites();
                           if(pendingScene == 8) {
                              cameraState[12] = 0;
                              // Without saved ball data the camera follows the ball sprite, and
                              // otherwise it starts from the saved position. Both use offsets 88
                              // and 102 from elements 23 and 24.
                              if(ballOwnerState == null) {
                                 short[] ball = (short[]) ((Object[]) actors[5])[2];
                                 scrollCamera(ball[23] - 88, ball[24] - 102, 0);
                                 cameraTarget = actors[5];
                              } else {
                                 scrollCamera(ballOwnerState[23] - 88, ballOwnerState[24] - 102, 0);
                              }
                           } else {
                              currentLesson = 1;
                              selection = 0;
                           }
                           // Sprites 6 and 7 sit at -(spacing + 5) and +(spacing + 5), and only
                           // sprite 6 gets transform 2.
                           setPosition((Object[]) actors[6], -(boardTop + 5), 0, 70, 0);
                           setPosition((Object[]) actors[7], boardTop + 5, 0, 70, 0);
                           setFacing((Object[]) actors[6], 2);
                           break;
                        case 20:
                           // 30 replay frames, each with 7 arrays of 8 shorts. replayCamera has two
                           // entries per frame, and -1 marks that no frame is active or last.
                           replayFrames = new Object[30];
                           replayCamera = new short[60];
                           for(int n = 0; n < 30; n++) {
                              Object[] frame = new Object[7];
                              replayFrames[n] = frame;
                              for(int m = 0; m < 7; m++) {
                                 frame[m] = new short[8];
                              }
                           }
                           replayFrame = -1;
                           replayEnd = -1;
                           break;
                        case 21:
                           shotClockImage = Image.createImage(16, 11);
                           nameImages = new Image[2];
                           scoreImages = new Image[2];
                           for(int n = 0; n < 2; n++) {
                              nameImages[n] = Image.createImage(35, 5);
                              scoreImages[n] = Image.createImage(22, 6);
                           }
                           cachedNameIds = new short[2];
                           cachedScores = new int[2];
                           hudNameIds = new short[2];
                           // Sub-step 21 is the last of states 8 and 10, and the state switches
                           // before the per-mode setup below.
                           gameState = pendingScene;
                           if(pendingScene == 10) {
                              setControlled(null);
                              pageText = new byte[6];
                              rightSoftKeyText = getStringBytes(6, 0);
                              if(gameMode == -1) {
                                 leftSoftKeyText = getStringBytes(0, 53);
                              } else {
                                 leftSoftKeyText = getStringBytes(0, 47);
                              }
                              setHidden((Object[]) actors[4], true);
                              phase = 0;
                              break;
                           }
                           leftSoftKeyText = getStringBytes(0, 282);
                           rightSoftKeyText = getStringBytes(4, 0);
                           // One 14-byte stats record per player on both sides.
                           playerStats = new Object[playerCount << 1];
                           for(int n = 0; n < playerCount << 1; n++) {
                              playerStats[n] = new byte[14];
                           }
                           resetGame();
                           playSound(19);
                           break;
                        default:
                           // Sub-steps 0 and 1, and any sub-step past 21, end up here. The first
                           // one drops the raw index and resource data, so nothing can be read
                           // from it afterwards.
                           resourceBanks = null;
                           resourceSlots = null;
                           bankResources = null;
                           resourceOffsets = null;
                           System.gc();
                           loadExtra(loadStage - stepCount);
                           break;
                     }
                     // Every sub-step of states 8 and 10 ends with a collection, on top of the one
                     // that comes before each call.
                     System.gc();
                     break;
                  case 11:
                     {
                        int ready;
                        if(previousState == 13) {
                           ready = 1;
                        } else {
                           ready = 0;
                           switch(loadStage - stepCount) {
                              case 0:
                                 {
                                    menuBackgroundBands = new Image[8];
                                    byte[] backgroundData = (byte[]) imageData[17];
                                    int height = readImageHeight(backgroundData);
                                    int bandHeight = height / 8;
                                    int start = 0;
                                    int end = bandHeight;
                                    // Same 8-way font split as in state 3, but always rebuilt,
                                    // here from imageData[17].
                                    for(int n = 0; n < 8; n++) {
                                       menuBackgroundBands[n] = SplashCanvas.loadImageEx(backgroundData, null, 0, true, false, start, end, 0, false);
                                       start = end + 1;
                                       if(n == 6) {
                                          end = height - 1;
                                       } else {
                                          end = start + bandHeight;
                                       }
                                    }
                                    imageData[17] = null;
                                    System.gc();
                                    break;
                                 }
                              case 1:
                                 {
                                    int anyUnlocked = 0;
                                    // The course and head image are built only if at least one of
                                    // the first three unlocked entries is set; a null array counts
                                    // as none.
                                    if(newlyUnlockedCourts != null) {
                                       for(int n = 0; n < 3; n++) {
                                          if(newlyUnlockedCourts[n]) {
                                             anyUnlocked = 1;
                                             break;
                                          }
                                       }
                                    }
                                    if(anyUnlocked != 0) {
                                       Object[] mapSources = (Object[]) currentGroup[9];
                                       loadMap((byte[]) mapSources[0], null, (byte[]) imageData[16], null, null,
                                             null);
                                       shiftPackedIds();
                                       imageData[16] = null;
                                       mapSources[0] = null;
                                       courtIcons = new Image[1];
                                       courtIcons[0] = SplashCanvas.loadImage((byte[]) imageData[18], null, 0, true, true);
                                       imageData[18] = null;
                                    }
                                    System.gc();
                                    break;
                                 }
                              case 2:
                                 {
                                    int source = 0;
                                    portraits = new Image[16];
                                    for(int n = 0; n < 16; n++) {
                                       // Tiles whose source slot is empty stay null.
                                       if(imageData[source] != null) {
                                          portraits[n] = SplashCanvas.loadImage((byte[]) imageData[source], null, 0, true, true);
                                          imageData[source] = null;
                                          System.gc();
                                       }
                                       source++;
                                    }
                                    break;
                                 }
                              case 3:
                                 {
                                    Object[] font = (Object[]) fonts[2];
                                    Image[] fontImages = new Image[4];
                                    fontImages[0] = (Image) font[1];
                                    fontImages[1] = SplashCanvas.loadImage((byte[]) imageData[19], (byte[]) paletteData[0], 0, true, true);
                                    fontImages[3] = SplashCanvas.loadImage((byte[]) imageData[19], (byte[]) paletteData[1], 0, true, true);
                                    font[2] = fontImages;
                                    imageData[19] = null;
                                    paletteData[0] = null;
                                    paletteData[1] = null;
                                    Object[] firstFont = (Object[]) fonts[0];
                                    firstFont[1] = SplashCanvas.loadImage((byte[]) imageData[20], null, 0, true, true);
                                    imageData[20] = null;
                                    firstFont[4] = createSprite(-1, 4, null, decodeSprite((byte[]) frameData[0], (Object[]) null, -1), null,
                                          1);
                                    frameData[0] = null;
                                    ready = 1;
                                    break;
                                 }
                              default:
                                 break;
                           }
                        }
                        if(ready != 0) {
                           if(hasNewUnlocks) {
                              leftSoftKeyText = null;
                              rightSoftKeyText = getStringBytes(0, 24);
                           } else if(gameMode == 2) {
                              leftSoftKeyText = null;
                              rightSoftKeyText = getStringBytes(0, 1034);
                           } else {
                              leftSoftKeyText = getStringBytes(0, 533);
                              rightSoftKeyText = getStringBytes(0, 53);
                           }
                           selection = 0;
                           // The tutorial flag is set only for a saved game with no progress and
                           // no round played, and never in replay mode.
                           if(gameMode == 2 && stageWins == 0 && stageLosses == 0 && !hasNewUnlocks) {
                              showRoundInfo = true;
                           }
                           playSound(5);
                           stateTimer = 0;
                           gameState = pendingScene;
                        }
                        break;
                     }
                  case 12:
                  case 13:
                     secondaryBarImage = SplashCanvas.loadImage((byte[]) imageData[0], null, 0, true, false);
                     secondaryCapImage = SplashCanvas.loadImage((byte[]) imageData[1], null, 0, true, false);
                     primaryBarImage = SplashCanvas.loadImage((byte[]) imageData[2], null, 0, true, false);
                     primaryCapImage = SplashCanvas.loadImage((byte[]) imageData[3], null, 0, true, false);
                     if(pendingScene == 12) {
                        leftSoftKeyText = getStringBytes(0, 19);
                        playSound(4);
                     } else {
                        playSound(8);
                     }
                     rightSoftKeyText = getStringBytes(0, 164);
                     stateTimer = 0;
                     textScrollY = 114;
                     selection = 0;
                     gameState = pendingScene;
                     break;
                  case 14:
                  case 28:
                     gameState = pendingScene;
                     break;
                  case 15:
                     // optionFlags[0] picks the menu entry once and is then cleared.
                     setSelection(4, optionFlags[0] ? 0 : 1);
                     optionFlags[0] = false;
                     gameState = pendingScene;
                     break;
                  case 16:
                     selection = 0;
                     pageText = getStringBytes(3, 0);
                     gameState = pendingScene;
                     break;
                  case 24:
                     selection = 0;
                     gameState = pendingScene;
                     break;
                  case 25:
                     // courtIcons may still be null here, in which case the position is left
                     // unchanged.
                     if(courtIcons != null) {
                        stateTimer = 176 + (courtIcons[0].getWidth() >> 1);
                        scrollSpeed = 26;
                     }
                     menuFrame = 0;
                     gameState = pendingScene;
                     break;
                  case 26:
                     {
                        playSound(5);
                        // The mask makes the roll non-negative, because % on a negative int would
                        // give a negative index. For example, nextInt() = -5 becomes 2147483643,
                        // and % 20 gives 3.
                        int roll = cRockTheRim.random.nextInt() & 0x7fffffff;
                        if(matchWon) {
                           pageText = getStringSegment(11, 0, roll % 19);
                        } else {
                           pageText = getStringSegment(11, 901, roll % 20);
                        }
                        gameState = pendingScene;
                        stateTimer = 0;
                        needsRedraw = true;
                        break;
                     }
                  case 27:
                     switch(loadStage - stepCount) {
                        case 0:
                           bufferImage = Image.createImage(bufferWidth, bufferHeight);
                           pagePictures = new Object[9];
                           pageHeaders = new Object[4];
                           break;
                        case 5:
                           {
                              arrowImage = SplashCanvas.loadImage((byte[]) imageData[1], null, 0, true, true);
                              imageData[1] = null;
                              Object[] font = (Object[]) fonts[8];
                              font[1] = SplashCanvas.loadImage((byte[]) imageData[0], null, 0, true, true);
                              imageData[0] = null;
                              font[4] = createSprite(-1, 4, null, decodeSprite((byte[]) frameData[0], (Object[]) null, -1), null, 1);
                              frameData[0] = null;
                              linkText = getStringBytes(12, 38);
                              linkUrl = readAppProperty("URL-RF06", true);
                              pageText = getStringBytes(12, 0);
                              screenPage = 0;
                              phase = 0;
                              gameState = pendingScene;
                              break;
                           }
                        default:
                           {
                              // Sub-steps 1 to 3 load pages 0 to 2. Each page image is split into
                              // columns 0-77 and 78-156, so page 1 fills pagePictures[2] and [3]
                              // from imageData[3] and its thumb from imageData[6]. Sub-step 4
                              // loads the last thumb.
                              int page = loadStage - stepCount - 1;
                              if(page < 3) {
                                 int source = 2 + page;
                                 pagePictures[page << 1] = SplashCanvas.encodePng((byte[]) imageData[source], null, 0, false, 0, 77, 0, false);
                                 pagePictures[(page << 1) + 1] = SplashCanvas.encodePng((byte[]) imageData[source], null, 0, false, 78, 156, 0,
                                       false);
                                 imageData[source] = null;
                                 int thumbSource = 5 + page;
                                 pageHeaders[page] = SplashCanvas.encodePng((byte[]) imageData[thumbSource], null, 0, false, -1, -1, 0, false);
                                 imageData[thumbSource] = null;
                                 break;
                              }
                              pageHeaders[3] = SplashCanvas.encodePng((byte[]) imageData[8], null, 0, false, -1, -1, 0, false);
                              imageData[8] = null;
                              break;
                           }
                     }
                     break;
                  case 29:
                     System.gc();
                     release(null, null, false);
                     gameState = pendingScene;
                     break;
                  default:
                     break;
               }
               // A step of 0 jumps straight to 2, and otherwise each call advances one sub-step.
               if(loadStage == 0) {
                  loadStage = 2;
               } else {
                  loadStage++;
               }
               // The progress bar is redrawn during building only when there are extra steps to
               // count.
               if(extraSteps != 0) {
                  drawLoadingBar(graphics, loadStage, stepCount + extraSteps, false, false);
               }
            }
            // Once a build has switched state, the group and ids are dropped and the state queue
            // is served.
            if(gameState != 9) {
               currentGroup = null;
               itemIds = null;
               int finished = 1;
               // run the next queued state change, or return to the saved state once the queue is empty
               if(stateQueue != null) {
                  if(queuePos < stateQueue.length) {
                     // Each queued state is started with parameter -1; needsRedraw is set only
                     // when nothing further was queued.
                     enterScene(stateQueue[queuePos++], -1, null);
                     finished = 0;
                  } else {
                     // Restores the state and parameter saved for after the queue, and marks the
                     // queue as idle with -1.
                     gameState = queuedReturnState;
                     sceneParam = queuedReturnParam;
                     stateQueue = null;
                     queuePos = -1;
                     queuedReturnState = -1;
                  }
               }
               if(finished != 0) {
                  needsRedraw = true;
               }
            }
            break;
         default:
            break;
      }
      return true;
   }


	// Actor arrays keep their state shorts at index 2 and their linked data at index 3.


	/**
	 * Draws one frame of the current state and advances its animation and input handling. Only
	 * states 10 to 13 draw anything, and the method always returns true.
	 */
	public static boolean drawScreen(final Graphics graphics) {
		switch (gameState) {
			case 10: {
                if (phase < 0) {
                    paintGame(graphics, false);
                    drawMenu(graphics, true);
                    needsRedraw = true;
                } else {
                    final Object[] firstPlayer = (Object[]) actors[8];

                    if (selection == 0) {
                        resetGame();

                        switch (currentLesson) {
                            case 7: {
                                setPosition((Object[]) actors[8], -30, 0, 0, 0 );
                                setPosition((Object[]) actors[10],  30, 0, 0, 0 );
                                setFacing((Object[]) actors[ 10 ], 2);
                                setFacing((Object[]) actors[ 8 ], 0);
                                setBallOwner(firstPlayer);
                                setState( firstPlayer, 33);
                                setState((Object[]) actors[10], 34);
                                setState((Object[]) actors[5],  0);

                                setHidden((Object[]) actors[9], true);
                                setHidden((Object[]) actors[11], true);

                                lessonText = getStringBytes(6, 303);
                                break;
                            }

                            case 8: {
                                itemHeight = 32;
                                placeActor((Object[]) actors[10], 3, -3,  true,  true, false, 0);
                                placeActor(  firstPlayer, 1, -3, false, false, false, 0);

                                setHidden((Object[]) actors[9], true);
                                setHidden((Object[]) actors[11], true);

                                lessonText = getStringBytes(6, 514);
                                break;
                            }

                            case 3:
                            case 4:
                            case 9:
                            case 10: {
                                if (currentLesson == 10) {
                                    itemHeight = 1024;
                                } else if (currentLesson == 9) {
                                    itemHeight = 1;
                                }

                                placeActor((Object[]) actors[10], 3, -3,  true,  true, false, 0);
                                placeActor(  firstPlayer, 1, -3, false, false, false, 0);

                                setHidden((Object[]) actors[9], true);
                                setHidden((Object[]) actors[11], true);

                                int i = 140;

                                if (currentLesson == 4) {
                                    i = 174;
                                } else if (currentLesson == 9) {
                                    i = 624;
                                } else if (currentLesson == 10) {
                                    i = 737;
                                }

                                lessonText = getStringBytes(6, i);
                                break;
                            }

                            case 1: {
                                placeActor((Object[]) actors[8], 3, -3,  true,  true, false, 0);
                                int i = 1;

                                // Case 1 keeps only the first player visible and hides the rest.
                                while (i < (playerCount << 1)) {
                                    setHidden((Object[]) actors[8 + i], true);
                                    
                                    i++;
                                }

                                lessonText = getStringBytes(6, 11);
                                break;
                            }

                            case 2: {
                                setPosition(firstPlayer, -60, 0, 0, 0);
                                setPosition((Object[]) actors[9], 60, 0, 0, 0);
                                setFacing((Object[]) actors[9], 2);
                                setFacing((Object[]) actors[8], 0);
                                setBallOwner(firstPlayer);
                                setState(firstPlayer, 33);
                                setState((Object[]) actors[9], 34);
                                setState((Object[]) actors[5], 0);

                                int i = 2;

                                // Case 2 keeps the first two players visible and hides the rest.
                                while (i < (playerCount << 1)) {
                                    setHidden((Object[]) actors[8 + i], true);
                                    
                                    i++;
                                }

                                lessonText = getStringBytes(6, 109);
                                break;
                            }

                            case 5: {
                                placeActor((Object[]) actors[9], 3, -3,  true,  true, false, 0);
                                placeActor(  firstPlayer, 1, -3,  true, false, false, 0);

                                setHidden((Object[]) actors[10], true);
                                setHidden((Object[]) actors[11], true);

                                lessonText = getStringBytes(6, 208);
                                break;
                            }

                            case 6: {
                                placeActor((Object[]) actors[9], 1, -3,  true, false, false, 0);
                                placeActor(  firstPlayer, 2, -3,  true,  true, false, 0);

                                setHidden((Object[]) actors[10], true);
                                setHidden((Object[]) actors[11], true);

                                lessonText = getStringBytes(6, 234);
                                break;
                            }
                        }

                        cameraState[12] = 0;

                        if (ballOwnerState == null) {
                            // 88 and 102 are half of the 176 x 204 screen, so the camera centers
                            // on the point in shorts 23 and 24.
                            scrollCamera(((short[]) ((Object[]) actors[5])[2])[23] - 88, ((short[]) ((Object[]) actors[5])[2])[24] - 102, 0);

                            cameraTarget = actors[5];
                        } else {
                            scrollCamera(ballOwnerState[23] - 88, ballOwnerState[24] - 102, 0);
                        }

                        // From here on selection holds the current page (1 to 10). A value of 0
                        // means the page setup above has not run yet.
                        selection = currentLesson;

                        int i = 0;

                        // page counter text "N/10"
                        if (selection == 10) {
                            // ASCII digits. Page 10 is written as '1','0' because selection + 48
                            // only works for a single digit 1 to 9. Page 3 gives "3/10" and page
                            // 10 gives "10/10". pageText needs room for at least 6 bytes,
                            // including the terminating 0.
                            pageText[i++] = (byte) 49;
                            pageText[i++] = 48;
                        } else {
                            pageText[i++] = (byte) (selection + 48);
                        }

                        pageText[i++] = (byte)47;
                        pageText[i++] = (byte)49;
                        pageText[i++] = (byte)48;
                        pageText[i] =   0;
                    }

                    if (selection == 5 && controlledActor == ballOwner && controlledData[18] == 33) {
                        setState((Object[]) controlledActor, 11);
                    } else if (selection == 4 && controlledActor == ballOwner && controlledData[18] == 33) {
                        setState((Object[]) controlledActor, 12);
                    }

                    int i = 0;

                    // Order matters: every sprite gets updateActor, then only the players are
                    // updated, then every sprite gets endUpdate.
                    while (i < actorCount) {
                        updateActor((Object[]) actors[i]);
                        
                        i++;
                    }

                    i = 0;

                    // Players occupy actors[8] to actors[8 + 2 * playerCount - 1].
                    while (i < (playerCount << 1)) {
                        final Object[] player = (Object[]) actors[8 + i];

                        // Players with bit 16 set in state short 21 are not updated this frame.
                        if ((((short[])player[2])[21] & 16) == 0) {
                            updateAi(player);
                        }

                        i++;
                    }

                    i = 0;

                    while (i < actorCount) {
                        endUpdate((Object[]) actors[i]);
                        
                        i++;
                    }

                    steerBall();
                    updateCamera();
                    updateScrollPhysics();
                    paintGame(graphics, true);

                    drawTextLines(graphics, 2, lessonText, 88, 10, 17, 156, false, 0);

                    if (controlledActor == null) {
                        i = drawAlignedText(graphics, 2, pageText, 88, 184, 3);

                        graphics.setClip(0, 0, 176, 204);
                        graphics.setColor(0);

                        // The arrows are black on every fifth frame and the other color otherwise,
                        // so they flash.
                        if (menuFrame % 5 != 0) {
                            graphics.setColor(16730112);
                        }

                        drawScrollArrows(graphics, false, 20, 3 + (i >> 1), 10, 10, 0, 0);

                        menuFrame++;
                    }

                    needsRedraw = true;

                    // Idle timeout. After 15 s with no menu open, bit 32768 is raised and the
                    // timer restarts. A idleStartMillis of 0 or less only stamps the time, so the
                    // first frame never counts as idle. Every stamp adds SplashCanvas.timeOffset,
                    // so all the differences stay comparable.
                    if (controlledActor == null && ((System.currentTimeMillis() + SplashCanvas.timeOffset) - idleStartMillis) >= 15000 && idleStartMillis > 0) {
                        idleStartMillis = System.currentTimeMillis() + SplashCanvas.timeOffset;

                        inputFlags = inputFlags | 32768;
                    } else if (idleStartMillis <= 0) {
                        idleStartMillis = System.currentTimeMillis() + SplashCanvas.timeOffset;
                    }

                    if ((inputFlags & 262144) != 0) {
                        if (controlledActor == null) {
                            setControlled((Object[]) actors[8]);

                            rightSoftKeyText =  getStringBytes(0, 24);
                            leftSoftKeyText = getStringBytes(0, 19);

                            needsRedraw = true;

                            // Each break below leaves case 10 at once, skipping the selection
                            // adjustment and the handleInput call further down.
                            break;
                        } else {
                            // The next page after 10 wraps to 1.
                            if (++selection > 10) {
                                selection = 1;
                            }

                            currentLesson = selection;
                            selection    = 0;

                            break;
                        }
                    } else if ((inputFlags & 131072) != 0) {
                        if (controlledActor == null) {
                            // Stores the page as a negative phase so that phase < 0 selects the
                            // menu branch above. For example, page 3 gives phase -4, and -phase -
                            // 1 gives back 3.
                            phase = (-selection) - 1;

                            if (gameMode == -1) {
                                setSelection(8, 1);

                                break;
                            } else {
                                setSelection(15, 0);

                                break;
                            }
                        } else {
                            idleStartMillis = System.currentTimeMillis() + SplashCanvas.timeOffset;

                            controlledInfo[8]  = (short) (controlledInfo[8] | 64);

                            setControlled(null);

                            rightSoftKeyText =  getStringBytes(6, 0);
                            
                            if (gameMode == -1) {
                                leftSoftKeyText = getStringBytes(0, 53);
                            } else {
                                leftSoftKeyText = getStringBytes(0, 47);
                            }

                            break;
                        }
                    }

                    // selection is held one lower while handleInput runs, then raised again at
                    // the end; on the early break, currentLesson = selection + 1 turns it back
                    // into the 1-based page, and selection = 0 makes the next frame redo the page
                    // setup.
                    selection--;

                    if (controlledActor == null && (handleInput(10, 20500, 41280, true, true) & 3) != 0) {
                        idleStartMillis = System.currentTimeMillis() + SplashCanvas.timeOffset;
                        currentLesson = selection + 1;
                        selection = 0;

                        break;
                    }

                    selection++;
                }

                break;
            }

			case 11: {
				dirty = true;

				if (dirty) {
					graphics.setClip(0, 0, 176, 204);
					drawMenuBackground(graphics);

					final Object[] fontSet  = (Object[]) fonts[2];
					final byte[]   fontHeader = (byte[])   fontSet[0];
					final Image[]  fontImages   = (Image[])  fontSet[2];

					drawAlignedText(graphics, 0, getStringBytes(0, 1045), 5, 11, 36);

					final boolean ownSide = selection == 0;

					drawAlignedText(graphics, 1, getStringBytes(0, ownSide ? 980 : 1009), 88, 20, 17);
					drawAlignedText(graphics, 1, getStringBytes(0, 1013), 88, 29, 17);

					graphics.setClip(0, 0, 176, 204);

					final byte[] scoreDigits = new byte[4];

					writeIntDigits(scoreDigits, ownSide ? scores[userSide] : scores[opponentSide], 0, 3);

					drawAlignedText(graphics, 1, getStringBytes(0, 1017), 88, 43, 17);
					drawAlignedText(graphics, 1, scoreDigits, 88, 50, 17);

					// Slot 1 of the sprite set picks the glyph image. Labels use fontImages[1] and
					// values use fontImages[0].
					fontSet[1] = fontImages[1];

					drawAlignedText(graphics, 2, getStringBytes(0, 1023), 88, 67, 17);

					final int tableTop = 76;
					int maxWidth = 0;
					int rowY     = tableTop;
					int anchor   = 20;

					// row labels in the middle column
					for (int row = 0; row < 13; row++) {
						final byte[] label = getStringSegment(2, 0, row);

						fontSet[1] = fontImages[1];

						final int width = drawAlignedText(graphics, 2, label, 88, rowY, 17);

						if (width > maxWidth) {
							maxWidth = width;
						}

						rowY += 9;
					}

					fontSet[1] = fontImages[0];

					int columnX = 18;

					// values of both sides in the outer columns
					for (int side = 0; side < 2; side++) {
						int valueY = tableTop;

						// The own side shows actors 8 and 9. The other side starts at 8 +
						// playerCount, so with playerCount 2 it shows actors 10 and 11.
						final Object[] actor = (Object[]) (ownSide ? actors[8 + side] : actors[8 + playerCount + side]);
						final short[]  stats = (short[]) ((Object[]) actor[3])[0];
						final byte[]   statRow = getStatRow(actor);

						for (int row = 0; row < 13; row++) {
							int value = 0;
							boolean percent = false;
							boolean noValue = false;

							switch (row) {
								case 0:
									value = statRow[0];
									break;

								case 1:
									value = statRow[1];
									break;

								case 2:
									value = statRow[2];
									break;

								case 3:
									if (statRow[2] == 0) {
										noValue = true;
										break;
									}

									// Percentage rounded by divideRounded, for example 7 of 20
									// gives 35. A zero denominator is caught above and shows the
									// no-value text instead.
									value = divideRounded(statRow[1] * 100, statRow[2]);
									percent = true;
									break;

								case 4:
									value = statRow[3];
									break;

								case 5:
									value = statRow[4];
									break;

								case 6:
									if (statRow[4] == 0) {
										noValue = true;
										break;
									}

									value = divideRounded(statRow[3] * 100, statRow[4]);
									percent = true;
									break;

								case 7:
									value = statRow[5];
									break;

								case 8:
									value = statRow[7];
									break;

								case 9:
									value = statRow[8];
									break;

								case 10:
									value = statRow[9];
									break;

								case 11:
									value = statRow[10];
									break;

								case 12:
									value = statRow[12];
									break;
							}

							int width;

							if (noValue) {
								width = drawAlignedText(graphics, 2, getStringBytes(4, 114), columnX, valueY, anchor);
							} else {
								writeIntDigits(digitBuffer, value, 0, 3);

								if (percent) {
									width = drawAlignedText(graphics, 2, concatBytes(digitBuffer, getStringBytes(4, 112)), columnX, valueY, anchor);
								} else {
									width = drawAlignedText(graphics, 2, digitBuffer, columnX, valueY, anchor);
								}
							}

							if (width > maxWidth) {
								maxWidth = width;
							}

							valueY += 9;
						}

						// The second column is right-aligned at x 158 (anchor 24 = RIGHT | TOP).
						// The first column used 20 = LEFT | TOP at x 18.
						columnX  = 158;
						anchor   = 24;
						maxWidth = 0;
					}
				}

				// Thumbnails slide in from off screen. For example, stateTimer 0 gives an offset of
				// 60, so side 0 is drawn at x -50 and side 1 at x 180. At stateTimer 6 the offset
				// is 0 and they rest at x 10 and x 120.
				final int slideOffset = (6 - stateTimer) * 10;
				int direction = 1;

				for (int side = 0; side < 2; side++) {
					direction = -direction;
				
					final int playerId = selection == 0 ? matchPlayerIds[side] : matchPlayerIds[playerCount + side];
				
					drawThumbnail(graphics, playerId, 10 + (side * 110) + (slideOffset * direction), 13);
				}

				int bob = 0;

				// Triangle wave over 8 frames: 0,1,2,3,4,3,2,1.
				if ((menuFrame & 7) < 4) {
					bob = menuFrame & 3;
				} else {
					bob = 4 - (menuFrame & 3);
				}

				graphics.setClip(0, 0, 176, 204);
				// The same arrow region is drawn rotated 270 and 90 degrees (transforms 6 and 5),
				// so the two arrows point opposite ways and bob apart in step.
				graphics.drawRegion(smallArrowImage, 0, 0, 7, 5, 6, 65 - bob, 23, 17);
				graphics.drawRegion(smallArrowImage, 0, 0, 7, 5, 5, 111 + bob, 23, 17);

				if (showRoundInfo) {
					// As stateTimer grows from 0 to 6, the bar grows from 30 to 80 px high,
					// centered on y 102, and the title slides from x 0 to x 88.
					final int barHeight = ((stateTimer * 50) / 6) + 30;
					final int titleX    = ((stateTimer * 88) / 6);

					graphics.setClip(0, 0, 176, 204);
					graphics.setColor(0);
					graphics.fillRect(0,    102 -  (barHeight >> 1), 176, barHeight);

					final int fontHeight = getFontHeight(graphics, 0);

					drawAlignedText(graphics, 0, seriesText, titleX, 102 - fontHeight - 1, 17);

					if (stateTimer >= 6) {
						drawAlignedText(graphics, 2, getStringBytes(0, 174), 88, 103, 17);
					}
				}

				menuFrame = (menuFrame + 1);

				// stateTimer stops at 6, which marks the slide-in as finished. Any direction input
				// below sets it back to 0 and replays the slide.
				if (stateTimer < 6) {
					stateTimer = (stateTimer + 1);
				}

				if (showRoundInfo) {
					// The overlay closes only once the slide-in is complete and some input has
					// arrived.
					if ((inputFlags != 0) && stateTimer >= 6) {
						showRoundInfo = false;
					}
				} else {
                    handleInput(2, 20500, 41280, true, true);

                    if ((inputFlags & 20500) != 0 || (inputFlags & 41280) != 0) {
                        stateTimer = 0;
                    }

                    // Bit 131072 is checked first, so it wins over the 327712 mask (bits 262144,
                    // 65536 and 32).
                    if ((inputFlags & 131072) != 0) {
                        if (gameMode != 2 && !hasNewUnlocks) {
                            buildGameSetup(8, matchPlayerIds);
                        }
                    } else if ((inputFlags & 327712) != 0) {
                        if (hasNewUnlocks) {
                            enterScene(25, -1, null);
                        } else if (gameMode == 2) {
                            if (tournamentDifficulty == -1) {
                                enterScene(3, -1, null);
                            } else {
                                enterScene(4, -1, null);
                            }
                        } else {
                            enterScene(3, -1, null);

                            if (titleVariant) {
                                playSound(2);
                            } else {
                                playSound(3);
                            }
                        }
                    }
                }

                break;
			}

			case 12:
			case 13: {
				if (dirty) {
					graphics.setClip(0, 0, 176, 28);
					drawMenuBackground(graphics);
					drawAlignedText(graphics, 0, getStringBytes(0, 488), 6, 7, 6);
				}

				graphics.setClip(0, 28, 176, 86);
				drawMenuBackground(graphics);

				int textLayout = 0;

				// stateTimer up to 4 animates the banner. Above 4, the text scrolls inside the
				// window from y 28 to y 114.
				if (stateTimer > 4) {
					// These clip values apply only to the drawTextLines call below and are set
					// back to -1 right after it.
					clipTop = 28;
					clipHeight = 86;

					final boolean firstPage = selection == 0;
					final int textId;

					if (firstPage) {
						textId = gameState == 12 ? 0 : 374;
					} else {
						textId = gameState == 12 ? 190 : 472;
					}

					textLayout = drawTextLines(graphics, 2, getStringBytes(7, textId), 15, textScrollY, 20, 146, false, -1);
					clipTop = -1;
					clipHeight = -1;
				}

				// The text only advances on frames where dirty is false.
				if (stateTimer > 4 && !dirty) {
					// drawTextLines packs the height of the laid-out text into the upper 16 bits
					// of its result.
					final int textHeight = textLayout >> 16;

					if (selection == 0) {
						// When the first page's text has scrolled fully above the top of the
						// window at y 28, the second page starts at y 114 (28 + 86, the window's
						// bottom edge). stateTimer = 0 replays the banner slide.
						if (textScrollY + textHeight < 28) {
							selection    = 1;
							textScrollY = 114;
							stateTimer     = 0;
						} else {
							textScrollY = (textScrollY - 2);
						}
					} else {
						final int footerHeight = (getFontHeight(graphics, 2) + 1) * 3;

						// On the second page the text keeps scrolling 2 px per frame until its
						// bottom, less three footer lines, reaches y 28. In the last 2 px before
						// that point, rightSoftKeyText is set and a redraw is requested.
						if (textScrollY + textHeight - footerHeight - 28 > 0) {
							textScrollY = (textScrollY - 2);
						} else if (textScrollY + textHeight - footerHeight - 28 + 2 > 0) {
							rightSoftKeyText = getStringBytes(0, 24);

							needsRedraw = true;
						}
					}
                }

				else {
					graphics.setClip(0, 114, 176, 80);

					drawMenuBackground(graphics);

					int step = stateTimer;

					if (step > 4) {
						step = 4;
					}

					if (selection == 0) {
                        // The banner is revealed in quarters of its width, for example step 2 of a
                        // 80 px banner gives 40.
                        drawBanner(graphics, true, false, (primaryCapImage.getWidth() * step) / 4, 194, 40);
					} else {
                        int bannerOffset = (primaryCapImage.getWidth() * step) / 4;
                        int buttonOffset = (76 * step) / 4;

                        drawBanner(graphics, true, false, primaryCapImage.getWidth() - bannerOffset, 194, 40);
                        drawBanner(graphics, false, false, 176 - buttonOffset, 194, 36);
					}

					stateTimer += 1;
				}

                // Confirm leads from state 12 to scene 4 and from state 13 to scene 11.
                if ((inputFlags & 327712) != 0) {
                    if (gameState == 12) {
                        enterScene(4, -1, null);
                    } else {
                        enterScene(11, -1, null);
                    }
                } else if (gameState == 12) {
                    if ((inputFlags & 131072) != 0) {
                        enterScene(3,  -1, null);
                    }
                }

                break;
			}
		}

		return true;
	}


    /**
     * Returns false only for state 14, after the optional save. All other states, including
     * unlisted ones, return true.
     */
    public static boolean drawState(Graphics graphics) {
        switch (gameState) {
            case 14:
                if (savePending) {
                    saveProgress(true);
                }
                return false;
            case 15:
                if (dirty) {
                    drawMenuBackground(graphics);
                }
                drawMenu(graphics, true);
                break;
            case 16:
                if (dirty) {
                    graphics.setClip(0, 0, 176, 204);
                    drawMenuBackground(graphics);
                    drawAlignedText(graphics, 0, getStringBytes(0, 100), 6, 7, 6);
                    drawTextLines(graphics, 2, pageText, 16, 36, 20, 144, false, -1);
                    leftSoftKeyText = getStringBytes(0, 65);
                    // selection pages from 0 to 12. The last page has no board text.
                    rightSoftKeyText = selection == 12 ? null : getStringBytes(0, 24);
                }
                boolean pageChanged = false;
                boolean leaveScreen = false;
                if ((inputFlags & 16400) != 0) {
                    // Stepping before page 0 or past page 12 leaves this screen through scene 3.
                    leaveScreen = selection == 0;
                    selection--;
                    pageChanged = true;
                } else if ((inputFlags & 360544) != 0) {
                    leaveScreen = selection == 12;
                    selection++;
                    pageChanged = true;
                } else if ((inputFlags & 131072) != 0) {
                    leaveScreen = true;
                }
                if (pageChanged) {
                    pageText = getStringSegment(3, 0, selection);
                    needsRedraw = true;
                }
                if (leaveScreen) {
                    enterScene(3, -1, null);
                    break;
                }
                break;
            case 24:
                if (dirty) {
                    graphics.setClip(0, 0, 176, 204);
                    drawMenuBackground(graphics);
                }
                drawTextPages(graphics);
                break;
            case 25:
                Object[] font = (Object[]) fonts[2];
                Image[] images = (Image[])font[2];
                int newPlayerCount = 0;
                for (int s = 0; s < 16; s++) {
                    if (newlyUnlockedPlayers[s]) {
                        newPlayerCount++;
                    }
                }
                
                boolean newCourtUnlocked = false;
                for (int s = 0; s < 3; s++) {
                    if (newlyUnlockedCourts[s]) {
                        newCourtUnlocked = true;
                        break;
                    }
                }
                
                if (dirty) {
                    if (newCourtUnlocked) {
                        // The panel sits at 128 when items are unlocked, otherwise at 53. That
                        // puts originY at 80 or 5.
                        int panelY = newPlayerCount > 0 ? 128 : 53;
                        originY = panelY - 48;
                        
                        graphics.setClip(0, 0, 176, 204);
                        drawMap(graphics);
                        graphics.setClip(0, 0, 176, panelY);
                        drawMenuBackground(graphics);
                        graphics.setClip(0, panelY, 0, 58);
                        drawMenuBackground(graphics);
                        graphics.setClip(176, panelY, 176 - 176, 58);
                        drawMenuBackground(graphics);
                        // The strip below the panel is 204 - panelY - 68 high, for example 8 when
                        // panelY is 128 and 83 when it is 53.
                        graphics.setClip(0, panelY + 58, 176, 204 - panelY - 58 - 10);
                        drawMenuBackground(graphics);
                        graphics.setClip(0, 0, 176, 204);
                        graphics.setColor(0);
                        graphics.drawRect(-1, panelY - 1, 177, 59);
                        graphics.fillRect(2, panelY + 58, 176, 2);
                        graphics.fillRect(176, panelY + 2, 2, 58);
                        
                        graphics.drawImage(courtIcons[0], stateTimer, panelY + 10, 3);
                        byte[] titleBytes = concatBytes(appendString(getStringBytes(5, courtNameId), " "), getStringBytes(0, 1150));
                        // font[1] is switched to images[3] just for this title and put back to
                        // images[0] afterwards. Later text on the font then uses images[0] again.
                        font[1] = images[3];
                        drawAlignedText(graphics, 2, titleBytes, 88, panelY + 58 - 14, 17);
                        font[1] = images[0];
                    } else {
                        graphics.setClip(0, 0, 176, 204);
                        drawMenuBackground(graphics);
                    }
                    drawAlignedText(graphics, 0, getStringBytes(0, 1078), 7, 7, 6);
                    if (newPlayerCount > 0) {
                        graphics.setClip(0, 0, 176, 204);
                        graphics.setColor(0);
                        graphics.fillRect(0, 58, 176, 38);
                        // Two items start at 35 and 94, spaced 59 apart. One item starts at 65.
                        int itemY = newPlayerCount == 2 ? 88 - 53 : 88 - 23;
                        for (int s = 0; s < 16; s++) {
                            if (newlyUnlockedPlayers[s]) {
                                drawThumbnail(graphics, 27 + s, itemY, 53);
                                itemY += 59;
                            }
                        }
                    }
                    if (gameMode == 2) {
                        leftSoftKeyText = null;
                        rightSoftKeyText = getStringBytes(0, 1034);
                    } else {
                        leftSoftKeyText = getStringBytes(0, 533);
                        rightSoftKeyText = getStringBytes(0, 53);
                    }
                }
                
                byte[] textBytes = gameMode == 2 ? stageText : (exhibitionWins == 3 ? getStringBytes(0, 1099) : getStringBytes(0, 1087));
                // menuFrame & 3 gives a 4-frame cycle: frames 0 and 1 use images[3], frames 2 and
                // 3 use images[0].
                if ((menuFrame & 3) < 2) {
                    font[1] = images[3];
                }
                drawAlignedText(graphics, 2, textBytes, 88, 28, 17);
                font[1] = images[0];
                if (newPlayerCount > 0) {
                    drawAlignedText(graphics, 2, getStringBytes(0, 1129), 88, 42, 17);
                }
                // stateTimer slides in towards 136, slowing by 3 per frame down to a speed of 1.
                // For example, 200 at speed 10 gives 190, 183, 179, then steps of 1. The clamp
                // below stops it at 136.
                if (stateTimer > 136) {
                    stateTimer -= scrollSpeed;
                    if (scrollSpeed > 1) {
                        scrollSpeed -= 3;
                    }
                    if (scrollSpeed < 1) {
                        scrollSpeed = 1;
                    }
                    needsRedraw = true;
                }
                if (stateTimer < 136) {
                    stateTimer = 136;
                }
                menuFrame++;
                // Confirm is tested before the back keys and wins if both are set. In gameMode 2
                // it does nothing.
                if ((inputFlags & 131072) != 0) {
                    if (gameMode != 2) {
                        buildGameSetup(8, matchPlayerIds);
                    }
                    break;
                }
                if ((inputFlags & 327712) != 0) {
                    if (gameMode == 2) {
                        if (tournamentDifficulty == -1) {
                            enterScene(3, -1, null);
                        } else {
                            enterScene(4, -1, null);
                        }
                    } else {
                        enterScene(3, -1, null);
                        if (titleVariant) {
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
                if ((dirty && phase == 0) || refreshScreen) {
                    refreshScreen = false;
                    createGradientImage();
                    Graphics offscreen = bufferImage.getGraphics();
                    if (screenPage == 3) {
                        drawTextLines(offscreen, 8, linkText, 88, 102, 3, 131, false, 0);
                    } else {
                        offscreen.setColor(16777215);
                        offscreen.fillRect(10, 15, 156, 161);
                        // Each page uses two images, pagePictures[2n] and [2n+1]; for example, page 2
                        // uses 4 and 5. System.gc() is called before each decode.
                        int imageIndex = screenPage << 1;
                        System.gc();
                        offscreen.drawImage(SplashCanvas.loadImage((byte[])pagePictures[imageIndex++], null, 0, false, false), 12, 17, 20);
                        System.gc();
                        offscreen.drawImage(SplashCanvas.loadImage((byte[])pagePictures[imageIndex++], null, 0, false, false), 12, 95, 20);
                        drawTextLines(offscreen, 8, linkText, 88, 181, 17, 176, false, 0);
                    }
                    if (linkUrl != null) {
                        offscreen.setClip(0, 194, 176, 10);
                        offscreen.drawImage(arrowImage, 0, 204, 36);
                    }
                    System.gc();
                    Image headerImage = SplashCanvas.loadImage((byte[])pageHeaders[screenPage], null, 0, false, true);
                    offscreen.setClip(0, 0, 176, 204);
                    offscreen.drawImage(headerImage, 88, 1, 17);
                }
                graphics.drawImage(bufferImage, 0, 0, 20);
                if (phase == 0) {
                    if ((inputFlags & 262144) != 0) {
                        openPauseMenu();
                        break;
                    }
                    selection = screenPage;
                    // handleInput works on selection, so the page index is copied in and back
                    // out. Bits 1 and 2 of its result mark a page step and also select the pressed
                    // arrow image drawn below.
                    int action = handleInput(4, 16400, 32832, true, linkUrl != null);
                    screenPage = selection;
                    if ((action & 3) != 0) {
                        int linkTextId;
                        switch (screenPage) {
                            case 1:
                                linkTextId = 71;
                                linkUrl = "URL-ASP2";
                                break;
                            case 2:
                                linkTextId = 112;
                                linkUrl = "URL-PPTT";
                                break;
                            case 3:
                                linkTextId = 144;
                                linkUrl = "URL-OPERATOR";
                                break;
                            default:
                                linkTextId = 38;
                                linkUrl = "URL-RF06";
                                break;
                        }
                        linkText = getStringBytes(12, linkTextId);
                        // The key is swapped for the application property of that name. While
                        // linkUrl is null, no link arrow or box is drawn and no request is made.
                        linkUrl = readAppProperty(linkUrl, true);
                        if (screenPage == 3) {
                            pageText = getStringBytes(12, 20);
                        } else {
                            pageText = getStringBytes(12, 0);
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
                            if (screenPage == 3) {
                                int textSize = drawTextLines(graphics, 8, pageText, 88, 160, 17, 176, true, 0);
                                // With the measure flag set, drawTextLines returns width in the
                                // low 16 bits and height in the high 16 bits. For example,
                                // 0x000C0050 gives width 80 and height 12, so the red box is 82
                                // wide and 14 tall before the extra 2.
                                int boxW = (textSize & 65535) + 2;
                                int boxH = (textSize >> 16 & 65535) + 2;
                                graphics.fillRect(88 - (boxW >> 1), 153 - (boxH >> 1) - 3, boxW, boxH + 2);
                                drawTextLines(graphics, 8, pageText, 88, 153, 3, 176, false, 0);
                            } else {
                                int textSize = drawTextLines(graphics, 8, pageText, 88, 109, 17, 106, true, 0);
                                int boxW = (textSize & 65535) + 2;
                                int boxH = (textSize >> 16 & 65535) + 2;
                                graphics.fillRect(88 - (boxW >> 1), 102 - (boxH >> 1) - 3, boxW, boxH + 2);
                                drawTextLines(graphics, 8, pageText, 88, 102, 3, 106, false, 0);
                            }
                        }
                    }
                    // The arrows sit at 172 + pulse and 4 - pulse. A set action bit draws the
                    // lower half of arrowImage (offset -27).
                    int rightArrowX = 88 + 84 + pulse;
                    int rightShift = (action & 2) != 0 ? -27 : 0;
                    graphics.setClip(rightArrowX - 16, 89, 16, 27);
                    graphics.drawImage(arrowImage, rightArrowX - 16, 89 + rightShift, 20);
                    int leftShift = (action & 1) != 0 ? -27 : 0;
                    int leftArrowX = 88 - 84 - pulse;
                    graphics.setClip(leftArrowX, 89, 16, 27);
                    graphics.drawImage(arrowImage, leftArrowX - 16, 89 + leftShift, 20);
                    break;
                }
                // Outside phase 0 the menu is drawn instead. Setting transitioning forces a full
                // redraw on the next frame.
                drawMenu(graphics, false);
                dirty = true;
        }
        
        return true;
    }

    /**
     * Order per frame: actor updates, AI (phase 1, actors from 8 on), control switch, animation,
     * collisions, layer, then timers. Drawing comes before this frame's positions are stored in
     * the replay buffer.
     */
    public static void updateGame(Graphics graphics) {
        if (controlledActor != null) {
            hudNameIds[userSide] = controlledInfo[13];
        }
        for (int idx = 0; idx < actorCount; idx++) {
            updateActor((Object[]) actors[idx]);
        }
        if (phase == 1) {
            for (int idx = 8; idx < actorCount; idx++) {
                updateAi((Object[]) actors[idx]);
            }
        }
        // The controlled player switches only while there is one, while the ball owner's side is
        // not his side controlledInfo[0], outside state 10 and outside a jump ball.
        if ((inputFlags & 2048) != 0 && controlledActor != null && controlledInfo[0] != ballOwnerSide && gameState != 10 && !jumpBallActive) {
            setControlled(findTeammate(controlledSprite));
        }
        for (int idx = 0; idx < actorCount; idx++) {
            endUpdate((Object[]) actors[idx]);
        }
        updateView();
        locatePoint((Object[]) cameraTarget, 0, -1, 0, false);
        updatePanel();
        steerBall();
        if (phase == 1) {
            long timeLeft;
            // A new ball owner's side other than -1 restarts the countdown from matchSettings[4] and clears
            // buzzerSounded, so the time-out sound can play again.
            if (ballOwnerSide != possessionSide && ballOwnerSide != -1) {
                possessionSide = (byte)ballOwnerSide;
                shotClock = matchSettings[4];
                buzzerSounded = false;
            } else if (!walkInActive && !jumpBallActive && !inboundPending) {
                // This is the smaller clock before this frame's elapsed time is taken off.
                // Comparing it with the value after catches each crossing of 2000 or 4000 ms
                // exactly once; for example, 2030 to 1990 crosses 2000.
                long timeLeftBefore = shotClock < matchClock ? shotClock : matchClock;
                shotClock -= currentTime - lastTime;
                if (shotClock <= 0L) {
                    shotClock = 0L;
                    if (!buzzerSounded) {
                        startSound(10, true, false);
                        buzzerSounded = true;
                    }
                }
                if (matchSettings[1] == 1) {
                    // The match clock runs only when matchSettings[1] is 1. The per-move countdown
                    // above always runs.
                    matchClock = (int)((long)matchClock - (currentTime - lastTime));
                    if (matchClock <= 0) {
                        matchClock = 0;
                        if (!buzzerSounded) {
                            startSound(10, true, false);
                            buzzerSounded = true;
                        }
                    }
                }
                timeLeft = shotClock < matchClock ? shotClock : matchClock;
                if (timeLeftBefore > 2000L && timeLeft <= 2000L) {
                    if (ballOwnerInfo != null) {
                        ballOwnerInfo[8] |= 64;
                    }
                } else if (timeLeftBefore > 4000L && timeLeft <= 4000L && ballOwnerInfo != null) {
                    ballOwnerInfo[8] |= 64;
                }
            }
            timeLeft = shotClock < matchClock ? shotClock : matchClock;
            // Both windows are open-ended and checked every frame. Frames shorter than 100 ms can
            // queue the same action more than once, and longer frames can step over a window
            // completely.
            if (timeLeft > 7000L && timeLeft < 7100L) {
                showBanner(33, 1);
            } else if (timeLeft > 3200L && timeLeft < 3300L) {
                showBanner(34, 1);
            }
        }
        if (phase == 1 || phase == 4) {
            boolean playInProgress = false;
            if (ballData[18] == 1 || ballData[18] == 2) {
                playInProgress = true;
            } else if (ballData[18] == 0) {
                playInProgress = ballOwnerState[17] == 2;
            } else if (ballData[18] == 7 || ballData[18] == 5) {
                playInProgress = ballData[7] != 0;
            }
            if (!playInProgress && !blocked) {
                // When time is up and the scores are level, 60000 ms is added and phase 9 takes
                // over. The result block at the bottom is skipped in phase 9.
                if (matchSettings[1] == 1 && matchClock <= 0) {
                    if (scores[userSide] > scores[opponentSide]) {
                        advanceRound();
                    } else if (scores[opponentSide] > scores[userSide]) {
                        advanceAfterDefeat();
                    } else {
                        matchClock = 60000;
                        phase = 9;
                        stateTimer = 0;
                        resetMeter();
                    }
                } else if (shotClock <= 0L && phase == 1) {
                    if (customBackground) {
                        backgroundState = 3;
                    }
                    showBanner(2, 1);
                    phase = 8;
                    stateTimer = 0;
                    resetMeter();
                }
            }
        }
        paintGame(graphics, true);
        if (phase != 4) {
            // ring buffer of the last 30 frames of actor positions
            if (replayFrame == -1) {
                // replayFrame == -1 marks an empty buffer, so the first recorded frame goes to slot 0.
                // After that, replayEnd is the newest slot and replayFrame the oldest. When replayEnd catches
                // up, replayFrame moves on, so the oldest frame is overwritten.
                replayFrame = 0;
                replayEnd = 0;
            } else {
                ++replayEnd;
                if (replayEnd >= 30) {
                    replayEnd = 0;
                }
                if (replayEnd == replayFrame) {
                    ++replayFrame;
                    if (replayFrame >= 30) {
                        replayFrame = 0;
                    }
                }
            }
            Object[] frame = (Object[])replayFrames[replayEnd];
            // replayCamera holds two shorts per slot (camera x, camera y), so it needs 2 * 30
            // entries.
            replayCamera[replayEnd << 1] = cameraState[0];
            replayCamera[(replayEnd << 1) + 1] = cameraState[1];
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
            short[] shooterStats = (short[])lastShooter[2];
            // Play moves on only when the ball is settled and time remains. In addition, either
            // the front set has reached 69 while sound is idle, or the delay has run out.
            if (ballSettled && matchClock > 0 && (shooterStats[18] == 69 && isSoundIdle(true) || resultDelay <= 0)) {
                boolean continuePlay = false;
                rightSoftKeyText = null;
                saveLiveState = true;
                // A win needs both the target score matchSettings[2] and a lead of at least
                // matchSettings[3], and applies only when matchSettings[1] is 0. For example, with 21 and 2,
                // a score of 21–19 ends the round but 21–20 keeps play going.
                if (matchSettings[1] == 0 && scores[userSide] >= matchSettings[2] && matchSettings[3] <= scores[userSide] - scores[opponentSide]) {
                    advanceRound();
                } else if (matchSettings[1] == 0 && scores[opponentSide] >= matchSettings[2] && matchSettings[3] <= scores[opponentSide] - scores[userSide]) {
                    advanceAfterDefeat();
                } else {
                    phaseAfterReplay = 1;
                    continuePlay = true;
                    phase = 2;
                }
                if (continuePlay && optionFlags[5]) {
                    barFrame = 0;
                    letterboxPhase = 1;
                    letterboxHeight = 0;
                    bottomBarOnly = 0;
                    measureTextArea();
                    if (messageTimer <= 0) {
                        if (((short[])((Object[])lastShooter[3])[0])[0] == userSide) {
                            startSound(20, true, false);
                        } else {
                            startSound(21, true, false);
                        }
                    }
                    setHidden((Object[]) actors[4], true);
                    setState((Object[]) actors[4], 0);
                }
                resetScroll();
            }
            --resultDelay;
        }
        if (!inboundPending && phase != 4) {
            // There are two side timers. Index [2] counts down in ms, index [1] cycles 0,1,2, and
            // [3]/[4] are reset for the new step each time [2] runs out.
            for (int side = 0; side < 2; ++side) {
                int[] meter = (int[])sideMeters[side];
                if (meter[2] > 0) {
                    meter[2] = (int)((long)meter[2] - (currentTime - lastTime));
                    if (meter[2] <= 0) {
                        meter[0] = 0;
                        ++meter[1];
                        if (meter[1] >= 3) {
                            meter[1] = 0;
                        }
                        switch (meter[1]) {
                            case 0: {
                                meter[4] = 20;
                                meter[3] = 30000;
                                break;
                            }
                            case 1: {
                                meter[4] = 35;
                                meter[3] = 40000;
                                break;
                            }
                            case 2: {
                                meter[4] = 50;
                                meter[3] = 50000;
                            }
                        }
                        // restore the saved values of this side's modified players
                        for (int idx = 0; idx < playerCount << 1; ++idx) {
                            Object[] info = (Object[])((Object[])actors[8 + idx])[3];
                            short[] stats = (short[])info[0];
                            // Only this side's players with bit 1024 set are restored. Their six
                            // saved bytes go back into stats 18..23, and -1025 clears just bit
                            // 1024, so each restore happens once.
                            if (stats[0] != side || (stats[8] & 1024) == 0) continue;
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
        if (walkInActive && (jumpBallActive || skipPressed)) {
            boolean allInPlace = true;
            // Without a skip, the slide ends only when every player from index 8 has info[9] == 7
            // and stands on its target (info[2], info[3]). With a skip, allInPlace stays true, so
            // the slide finishes in this same frame.
            if (!skipPressed) {
                for (int idx = 8; idx < 8 + (playerCount << 1); ++idx) {
                    Object[] actor = (Object[])actors[idx];
                    short[] stats = (short[])actor[2];
                    short[] info = (short[])((Object[])actor[3])[0];
                    if (info[9] != 7 || info[2] != stats[5] || info[3] != stats[6]) {
                        allInPlace = false;
                        break;
                    }
                }
            } else {
                setupJumpBall(true);
                setPosition(ballSprite, 0, 0, 0, 0);
                // The loop starts at 9, so actor 8 stays active after a skip.
                for (int idx = 9; idx < 8 + (playerCount << 1); ++idx) {
                    setHidden((Object[]) actors[idx], false);
                }
                inputFlags = 0;
            }
            if (allInPlace) {
                cameraTarget = ballSprite;
                walkInActive = false;
                // The six assets are loaded only when no layout is chosen, but asset 19 is freed
                // either way.
                if (challengeData == null) {
                    loadSound(10);
                    loadSound(13);
                    loadSound(15);
                    loadSound(16);
                    loadSound(20);
                    loadSound(21);
                }
                unloadSound(19);
                for (int idx = 6; idx <= 7; ++idx) {
                    Object[] actor = (Object[])actors[idx];
                    short[] stats = (short[])actor[2];
                    setState(actor, 1);
                    updateActor(actor);
                    endUpdate(actor);
                    stats[28] = -1;
                    stats[29] = -1;
                }
                resetState();
                setControlled((Object[]) jumpers[userSide]);
                for (int idx = 8; idx < 8 + (playerCount << 1); ++idx) {
                    Object[] actor = (Object[])actors[idx];
                    short[] stats = (short[])actor[2];
                    short[] info = (short[])((Object[])actor[3])[0];
                    setState(actor, 58);
                    // Side 0 players get state 7, all others get 6.
                    if (info[0] == 0) {
                        info[1] = 7;
                        continue;
                    }
                    info[1] = 6;
                }
                setState((Object[]) actors[5], 9);
                setPosition(ballSprite, 0, 0, 0, 0);
                // The camera is centred on the player: 88 and 102 are half of the 176 x 204 screen
                // used by the clips.
                scrollCamera(ballData[23] - 88, ballData[24] - 102, 0);
            }
        }
        // The state update is held back while the slide runs.
        if (!walkInActive && (inputFlags & 262144) != 0) {
            openPauseMenu();
        }
    }

    /**
     * Starts only when messageText is set. Unlike the mid-game restart in updateGame, this sets
     * messageTimer to 3000 and bottomBarOnly to 1.
     */
    public static void showMessagePanel() {
        if (messageText != null) {
            messageTimer = 3000;
            barFrame = 0;
            letterboxPhase = 1;
            letterboxHeight = 0;
            bottomBarOnly = 1;
            measureTextArea();
        }
    }



	public static void measureTextArea() {
		// Measures the message text and sizes the message panel to fit it.

		int textHeight;
		int padding;

		padding = 5;
		if (walkInActive) {
			messagePanelHeight = 50;
			padding = padding + 10;
		} else {
			messagePanelHeight = 40;
		}
		if (messageText != null) {
			Image capImage = primaryCapImage;
			textHeight = drawTextLines(null,2,messageText,-1,-1,
									   0x14,0xb0 - capImage.getWidth() - 5,true,-1);
			// The high 16 bits of the packed result are read as the text height.
			textHeight = textHeight >> 0x10 & 0xffff;
		    // The panel only grows. Padding is 5, or 15 while sliding. Example: sliding with a
		    // text height of 40 gives 40 > 50 - 15, so messagePanelHeight becomes 55.
		    if (textHeight > messagePanelHeight - padding) {
		      messagePanelHeight = textHeight + padding;
		    }
		}
	}
	
	public static void drawBanner(Graphics graphics, boolean primary, boolean flipped, int x, int y, int align) {
		// Draws the two banner parts for a primary or secondary box.

		Image capImage;
		Image barImage;
		int flags = 0;
		int offsetX = 12;
		int barHeight;
		int barWidth;
		int totalHeight;
		int capWidth;
		int capHeight;
		
		if (primary) {
			capImage = primaryCapImage;
			barImage = primaryBarImage;
			
			// In states 8 and 9 the ladder scene mirrors the primary banner.
			if ((gameState == 8 || gameState == 9) &&
			    mirrorBanner) {
			      flipped = !flipped;
			}
		}
		else {
			capImage = secondaryCapImage;
		    barImage = secondaryBarImage;
		}
		barWidth = barImage.getWidth();
		capHeight = capImage.getHeight();
		barHeight = barImage.getHeight();
		capWidth = capImage.getWidth();
		totalHeight = barHeight + capHeight;
		// These are the Graphics anchor bits: RIGHT (8) and HCENTER (1) shift x, BOTTOM (32) and
		// VCENTER (2) shift y, against the cap width and the full height.
		if ((align & 8) != 0) {
			x -= capWidth;
		}
		else if ((align & 1) != 0) {
			x -= capWidth >> 1;
		}
		if ((align & 32) != 0) {
			y -= totalHeight;
		}
		else if ((align & 2) != 0) {
			y -= totalHeight >> 1;
		}
		// Caps of any other width keep the default offset of 12.
		switch (capWidth) {
			case 52:     offsetX = 2;       break;
			case 55:     offsetX = 5;       break;
			case 57:     offsetX = 0;       break;
		}
		if (flipped) {
			flags = Sprite.TRANS_MIRROR;
			// The bar's offset is mirrored within the cap width. With cap 55, bar 40 and offset 5,
			// the bar moves to 10.
			offsetX = capWidth - barWidth - offsetX;
		}
		// The bar is drawn at y and the cap directly below it. Anchor 20 is TOP | LEFT.
		graphics.drawRegion(barImage,
							  0,0,
							  barWidth,barHeight,flags,x + offsetX,y,20);
		graphics.drawRegion(capImage,0,0,
							  capWidth,capHeight,flags,x,y + barHeight,20);
	}
	
	public static void drawMessagePanel(Graphics graphics) {
		// Draws the message panel and counts down its auto-clear timer.

		boolean flipped;
		int maxWidth;
		int textX;
		int textY;
		int bannerY;

		if (((optionFlags[1]) || (phase == 7)) && (messageText != null)) {
			Image capImage = primaryCapImage;
			flipped = panelSide != 1;  // true when the box image is not on the left
			graphics.setClip(0,0,0xb0,0xcc);
			maxWidth = 0xb0 - capImage.getWidth() - 5;
			drawTextLines(graphics,2,messageText,-1,-1,20,maxWidth,true,-1);
			if (panelSide == 1) {
				textX = capImage.getWidth() + 5;
			}
			else {
				textX = 5;
			}
			// The text starts 5 pixels below the top of a panel messagePanelHeight high, sitting at the bottom
			// of the 0xcc-high clip.
			textY = 0xcc - messagePanelHeight + 5;
			bannerY = 0xcc;
			if (walkInActive) {
				bannerY = 0xc2;
			}
			if (panelSide == 1) {
				drawBanner(graphics,true,flipped,0,bannerY,0x24);
			}
			else {
				drawBanner(graphics,true,flipped,0xaf,bannerY,0x28);
			}
			wrapAndDrawText(graphics,2,messageText,textX,textY,20,maxWidth,false,-1,
								 0xb);
		}
		if (((phase == 1) || (phase == 7)) &&
		    (messageTimer > 0)) {
			// Counts down by the milliseconds elapsed since lastTime. On expiry letterboxHeight takes
			// the current panel height, so the slide-out starts from it.
			messageTimer = (int)((long)messageTimer - (currentTime - lastTime));
			if (messageTimer <= 0) {
				messageText = null;
				needsRedraw = true;
				letterboxPhase = 3;
				letterboxHeight = messagePanelHeight;
				barFrame = 0;
			}
		}
	}
	
	public static void buildGameSetup(int modeId, short[] previousPlayerIds) {
		// Builds a fresh match setup and hands control to the game loop.

		if (titleVariant) {
			unloadSound(2);
		}
		else {
			unloadSound(3);
		}
		SplashCanvas.topImage = null;
		SplashCanvas.middleImage = null;
		SplashCanvas.bottomImage = null;
		fonts[0] = null;
		if (modeId == 10) {
			courtIndex = 3;
		}
		if (courtIndex == 3) {
			// Masking off the sign bit keeps the modulo result in 0..2.
			int court = (cRockTheRim.random.nextInt() & 0x7fffffff) % 3;
			// Steps to the next court, wrapping after 2, while isCourtLocked holds; at least one of
			// the three bodies must make it false or this never ends.
			while (isCourtLocked(court))
			{
				court = court + 1;
				if (court >= 3) {
					court = 0;
				}
			}
			courtIndex = court;
		}
		setLevelParams(courtIndex);
		Object[] matchTables = loadTables(0xf);
		byte[] matchInfo = (byte[])matchTables[0];
		matchInfo[3] = (byte)(playerCount * 2);
		short[] playerIds = new short[matchInfo[3]];
		matchTables[4] = playerIds;
		for (int slot = 0; slot < matchInfo[3]; slot++) {
			playerIds[slot] = -1;
		}

		// --- pool of the cards 27..42 that may be dealt; -1 marks a taken or barred playerId ---
		int[] pool = new int[16];
		int poolSize = 0;
		for (int index = 0; index < 16; index++) {
			int playerId = 27 + index;
			// A playerId is barred when isPlayerLocked holds for it. Mode 10 also bars cards 28, 33 and
			// 37.
			if ((isPlayerLocked(playerId)) ||
			    ((modeId == 10 && ((playerId == 28 || (playerId == 37)||playerId == 33))))) {
				pool[index] = -1;
			}
			else {
				pool[index] = playerId;
				poolSize++;
			}
		}
		if (modeId == 10) {
			// Mode 10 fills all but the last slot, and playerIds[3] is then forced empty.
			for (int slot = 0; slot < playerCount * 2 - 1; slot++) {
				int pick;
				// Starts at a random index below poolSize and probes forward with wrap-around to
				// the next free playerId; at least one entry must still be free or the probe never
				// ends.
				for (pick = (cRockTheRim.random.nextInt() & 0x7fffffff) % poolSize; pool[pick] == -1;
					pick = (pick + 1) % 16) {
				}
				playerIds[slot] = (short)(pick + 27);
				pool[pick] = -1;
			}
			playerIds[3] = -1;
		}
		
		// --- keep the previous playerIds, then deal each team one playerId of each category ---
		else {
			if (previousPlayerIds != null) {
				for (int slot = 0; slot < matchInfo[3]; slot++) {
					// A stored 0 means no kept playerId. A kept playerId is struck from the pool so it
					// cannot be dealt twice.
					if (previousPlayerIds[slot] != 0) {
						playerIds[slot] = previousPlayerIds[slot];
						for (int index = 0; index < 16; index++) {
							if (playerIds[slot] == pool[index]) {
								pool[index] = -1;
								break;
							}
						}
					}
				}
			}
			int[] specialPlayers = new int[16];
			int[] plainPlayers = new int[16];
			int specialCount = 0;
			int plainCount = 0;
			for (int index = 0; index < 16; index++) {
				specialPlayers[index] = -1;
				plainPlayers[index] = -1;
			}
			// Both arrays keep pool's indexing, so a pick can clear the same index in its category
			// array and in pool.
			for (int index = 0; index < 16; index++) {
				if (pool[index] != -1) {
					switch (pool[index]) {
						case 41:
						case 37:
						case 35:
						case 33:
						case 28:
						case 27:
							specialPlayers[index] = pool[index];
							specialCount++;
							break;
						default:
							plainPlayers[index] = pool[index];
							plainCount++;
							break;
					}
				}
			}
			int base = 0;
			for (int team = 0; team < 2; team++) {
				// A team is dealt only if its first slot is still empty, so playerIds kept from
				// previousPlayerIds are not replaced.
				if (playerIds[base] == -1) {
					// With both categories available the team gets one special and one plain playerId
					// in its first two slots. Otherwise all playerCount slots are filled from the
					// whole pool.
					if ((0 < plainCount) && (0 < specialCount)) {
						int pick;
						for (pick = (cRockTheRim.random.nextInt() & 0x7fffffff) % poolSize; specialPlayers[pick] == -1;
							pick = (pick + 1) % 16) {
						}
						playerIds[base] = (short)specialPlayers[pick];
						specialPlayers[pick] = -1;
						pool[pick] = -1;
						specialCount--;
						for (pick = (cRockTheRim.random.nextInt() & 0x7fffffff) % poolSize; plainPlayers[pick] == -1;
							pick = (pick + 1) % 16) {
						}
						playerIds[base + 1] = (short)plainPlayers[pick];
						plainPlayers[pick] = -1;
						pool[pick] = -1;
						plainCount--;
					}
					else {
						for (int member = 0; member < playerCount; member++) {
							int pick;
							for (pick = (cRockTheRim.random.nextInt() & 0x7fffffff) % poolSize; pool[pick] == -1;
								pick = (pick + 1) % 16) {
							}
							playerIds[base + member] = (short)pool[pick];
							pool[pick] = -1;
						}
					}
				}
				base = base + playerCount;
			}
		}
		
		// --- remember the playerIds for mode 8 ---
		if (modeId == 8) {
			// Allocated only on first use, so later calls must keep the same playerCount.
			if (matchPlayerIds == null) {
				matchPlayerIds = new short[playerCount * 2];
			}
			for (int slot = 0; slot < playerCount * 2; slot++) {
				matchPlayerIds[slot] = playerIds[slot];
			}
		}
		((short[])matchTables[1])[1] = 6;
		
		// --- scene slots and a random id pair for slots 30/31 ---
		short[] sceneInfo = (short[])matchTables[5];
		for (int index = 0; index < 4; index++) {
			sceneInfo[index] = -1;
		}
		sceneInfo[9] = courtTilesId;
		mirrorBanner = false;
		switch ((cRockTheRim.random.nextInt() & 0x7fffffff) % 4) {
			case 1:
				sceneInfo[30] = 77;
				sceneInfo[31] = 78;
				break;
			case 2:
				sceneInfo[30] = 79;
				sceneInfo[31] = 80;
				break;
			case 3:
				sceneInfo[30] = 73;
				sceneInfo[31] = 74;
				// Only this scene sets mirrorBanner, which drawBanner reads to mirror the
				// primary banner.
				mirrorBanner = true;
				break;
			default:
				sceneInfo[30] = 75;
				sceneInfo[31] = 76;
		}
		
		short[] mapInfo = (short[])matchTables[9];
		mapInfo[1] = courtMapId;
		short[] artInfo = (short[])matchTables[8];
		// Card sets other than 236 to 238 keep the loaded value of artInfo[4].
		switch (mapInfo[1]) {
			case 236:
				artInfo[4] = 177;
		        break;
			case 237:
		        artInfo[4] = 178;
		        break;
			case 238:
		        artInfo[4] = 179;
		}
		
		// one random value picks both art slots 5 and 6
		int roll = (cRockTheRim.random.nextInt() & 0x7fffffff);
		switch (roll % 4) {
			case 1:
				artInfo[5] = 200;
				break;
			case 2:
		        artInfo[5] = 202;
		        break;
			case 3:
		        artInfo[5] = 201;
		        break;
			case 0:
		        artInfo[5] = 199;
			default:
		}
		
		switch ((roll >> 2) % 4) {
			case 0:
				artInfo[6] = 203;
				break;
			case 1:
		        artInfo[6] = 204;
		        break;
			case 2:
		        artInfo[6] = 206;
		        break;
			case 3:
		        artInfo[6] = 205;
			default:
		}
		menuBackgroundBands = null;
		unloadSound(4);
		matchTexts = new Object[7];
		// All three picks are drawn in both branches, so the same number of random values is used
		// either way.
		int introPick = (cRockTheRim.random.nextInt() & 0x7fffffff) % 5;
		int firstPick = (cRockTheRim.random.nextInt() & 0x7fffffff) % 5;
		int secondPick = (cRockTheRim.random.nextInt() & 0x7fffffff) % 5;
		// On this path matchTexts[0] stays null and no per-playerId text is loaded.
		if ((modeId == 10) || (gameMode != 2)) {
		    matchTexts[1] = getStringSegment(10, 0, firstPick);
			matchTexts[2] = getStringSegment(10, 338, secondPick);
		}
		else {
			Object[] storylines = new Object[32];
			int storylineCount = 0;
			int[] firstFlagged = new int[playerCount];
			int[] firstPlain = new int[playerCount];
			int[] secondFlagged = new int[playerCount];
			int[] secondPlain = new int[playerCount];
			int firstFlaggedCount = 0;
			int firstPlainCount = 0;
			int secondFlaggedCount = 0;
			int secondPlainCount = 0;
			// This entry is always added, so storylineCount is at least 1 before the modulo that
			// picks challengeData.
			storylines[storylineCount++] = pickStoryline(2, 0, playerCount);
			for (int slot = 0; slot < matchInfo[3]; slot++) {
				int target = 0;
				if (slot < playerCount) {
					target = playerCount;
				}
				// Target is the opposing team's first slot plus 0 or 1. With playerCount 2, slot 0
				// targets 2 or 3 and slot 2 targets 0 or 1.
				target = target + (cRockTheRim.random.nextInt() & 1);
				boolean flagged = false;
				switch (playerIds[slot]) {
					case 40:
						storylines[storylineCount++] = pickStoryline(6, slot, target);
						storylines[storylineCount++] = pickStoryline(0, slot, target);
						break;
					case 42:
						storylines[storylineCount++] = pickStoryline(4, slot, target);
						storylines[storylineCount++] = pickStoryline(0, slot, target);
						break;
					case 36:
						storylines[storylineCount++] = pickStoryline(0, slot, target);
						break;
					case 39:
						storylines[storylineCount++] = pickStoryline(0, slot, target);
						break;
					case 27:
						storylines[storylineCount++] = pickStoryline(5, slot, target);
						break;
					case 31:
						flagged = true;
						break;
					case 28:
						flagged = true;
						break;
					case 38:
						storylines[storylineCount++] = pickStoryline(8, slot, target);
						storylines[storylineCount++] = pickStoryline(0, slot, target);
						break;
					case 37:
						storylines[storylineCount++] = pickStoryline(7, slot, target);
						break;
					case 41:
						storylines[storylineCount++] = pickStoryline(3, slot, target);
						break;
					case 33:
						flagged = true;
						break;
					case 30:
						storylines[storylineCount++] = pickStoryline(0, slot, target);
						flagged = true;
						break;
					case 34:
						storylines[storylineCount++] = pickStoryline(10, slot, target);
						storylines[storylineCount++] = pickStoryline(0, slot, target);
						flagged = true;
				}
				if (slot < playerCount) {
					if (flagged) {
						firstFlagged[firstFlaggedCount++] = slot;
					}
					else {
						firstPlain[firstPlainCount++] = slot;
					}
				}
				else if (flagged) {
					secondFlagged[secondFlaggedCount++] = slot;
				}
				else {
					secondPlain[secondPlainCount++] = slot;
				}
				// Stops at 31 because one playerId adds at most two storylines, so the 32-entry array
				// cannot overflow.
				if (storylineCount >= 31) break;
			}
			if ((0 < firstFlaggedCount) && (0 < secondPlainCount) && (storylineCount < 32)) {
				storylines[storylineCount++] = pickStoryline(1, firstFlagged[0], secondPlain[0]);
			}
			if ((0 < secondFlaggedCount) && (0 < firstPlainCount) && (storylineCount < 32)) {
				storylines[storylineCount++] = pickStoryline(1, secondFlagged[0], firstPlain[0]);
			}
			// Only the first playerId 28 found gets a type-9 layout, paired with the opposing team's
			// first plain slot.
			if (storylineCount < 32) {
				for (int slot = 0; slot < matchInfo[3]; slot++) {
					if (playerIds[slot] == 28) {
						if (slot < playerCount) {
							if (0 < secondPlainCount) {
								storylines[storylineCount++] = pickStoryline(9, secondPlain[0], slot);
							}
						}
						else if (0 < firstPlainCount) {
							storylines[storylineCount++] = pickStoryline(9, firstPlain[0], slot);
						}
						break;
					}
				}
			}
			challengeData = (short [])storylines[(cRockTheRim.random.nextInt() & 0x7fffffff) % storylineCount];
			// Entries 1 and 2 of the chosen layout are used as hand slots.
			sceneInfo[4] = mapKeyIndex(playerIds[challengeData[1]]);
			sceneInfo[5] = mapKeyIndex(playerIds[challengeData[2]]);
			byte[] stageInfo = (byte[])tournamentStages[stageIndex];
			matchTexts[0] = getStringSegment(10, 1322, introPick);
			// The text depends on whether stageWins is two short of stageInfo[1], one short, or
			// neither.
			if (stageWins + 2 == stageInfo[1]) {
				matchTexts[1] = getStringSegment(10, 1143, firstPick);
			}
			else if (stageWins + 1 == stageInfo[1]) {
				matchTexts[1] = getStringSegment(10, 645, firstPick);
			}
			else {
				matchTexts[1] = getStringSegment(10, 163, firstPick);
			}
			if (stageLosses + 2 == stageInfo[1]) {
				matchTexts[2] = getStringSegment(10, 970, secondPick);
			}
			else if (stageLosses + 1 == stageInfo[1]) {
				matchTexts[2] = getStringSegment(10, 796, secondPick);
			}
			else {
				matchTexts[2] = getStringSegment(10, 496, secondPick);
			}
			// Every dealt playerId needs a case here; a playerId not listed leaves variants at 0, and the
			// modulo below then throws ArithmeticException. matchTexts has 7 entries, so slot + 3
			// only fits for up to four hand slots.
			for (int slot = 0; slot < matchInfo[3]; slot++) {
				int textBase = 0;
				int variants = 0;
				switch (playerIds[slot]) {
					case 28:
						textBase = 2907;
						variants = 3;
						break;
					case 31:
						textBase = 2995;
						variants = 3;
						break;
					case 34:
						textBase = 2808;
						variants = 3;
						break;
					case 35:
						textBase = 3426;
						variants = 3;
						break;
					case 40:
						textBase = 1642;
						variants = 4;
						break;
					case 42:
						textBase = 1936;
						variants = 4;
						break;
					case 29:
						textBase = 3342;
						variants = 4;
						break;
					case 32:
						textBase = 3207;
						variants = 4;
						break;
					case 33:
						textBase = 3101;
						variants = 4;
						break;
					case 36:
						textBase = 2236;
						variants = 4;
						break;
					case 41:
						textBase = 1468;
						variants = 5;
						break;
					case 30:
						textBase = 2689;
						variants = 5;
						break;
					case 27:
						textBase = 2370;
						variants = 6;
						break;
					case 37:
						textBase = 2540;
						variants = 6;
						break;
					case 39:
						textBase = 1772;
						variants = 6;
						break;
					case 38:
						textBase = 2109;
						variants = 5;
				}
				matchTexts[slot + 3] = getStringSegment(10, textBase, (cRockTheRim.random.nextInt() & 0x7fffffff) % variants);
			}
		}
		textBanks[10] = null;
		textBanks[9] = null;
		userSide = 0;
		if (modeId == 8) {
			userSide = (cRockTheRim.random.nextInt() & 0x7fffffff) % 2;
		}
		// opponentSide is always the side not chosen.
		opponentSide = userSide == 1 ? 0 : 1;
	    if (modeId == 8) {
			enterScene(8,1,matchTables);
	    }
	    else {
			enterScene(modeId,-1,matchTables);
			skipTutorialQuestion = true;
			markDirty();
	    }
		extraSteps = 0x12;
	}
	
	public static void resetGame() {
		// Resets actors, match rules, timers and per-round state
		// before gameplay starts.

		byte[] saved;
		int idx;
		Object[] actor;
		Object[] info;
		short[] stats;

		for (idx = 6; idx <= 7; idx++) {
			actor = (Object[])actors[idx];
			stats = (short[])actor[2];

			setState(actor,1);
			resetMotion(actor);
			clearTarget(actor);
			setHidden(actor,false);
			stats[28] = -1;
			stats[29] = -1;
		}
		// The team actors start at index 8, one per hand slot.
		for (idx = 0; idx < playerCount * 2; idx++) {
			actor = (Object[])actors[idx + 8];
			info = (Object[])actor[3];
			stats = (short[])info[0];
			saved = (byte[])info[2];

			stats[8] = 0;
			// Six bytes from the actor's data are copied into entries 0x12 to 0x17.
			stats[0x12] = (short)saved[0];
			stats[0x13] = (short)saved[1];
			stats[0x14] = (short)saved[2];
			stats[0x15] = (short)saved[3];
			stats[0x16] = (short)saved[4];
			stats[0x17] = (short)saved[5];
			stats[9] = -1;

			setState(actor,0x22);
			if (gameState == 8) {
				setPosition(actor,0x32,0,0,0);
				// In state 8 the first actor gets bit 2 set, and every other actor has its facing
				// updated instead.
				if (idx == 0) {
					((short[])actor[2])[0x15] |= 2;
				}
				else {
					updateFacing(actor);
				}
			}
			else {
				((short[])actor[2])[0x15] &= ~0x10;
			}
		}
		inboundPending = false;
		if (gameState == 8) {
			jumpBallActive = false;
			panelSide = 0;
			scores[0] = 0;
			scores[1] = 0;
			shotClock = matchSettings[4];
			resultDelay = -1;
			resetParticles = true;
			matchesStarted = matchesStarted + 1;
			walkInActive = true;
			focusActorIndex = 8;
			leftSoftKeyText = null;
			rightSoftKeyText = getStringBytes(0,0xa4);

			setPosition((Object[])actors[5],0,0,0,0);
			setState((Object[])actors[5],7);
			for (idx = 0; idx < playerCount * 2; idx++) {
				actor = (Object[])actors[idx + 8];
				info = (Object[])actor[3];
				stats = (short[])info[0];
				// Actors with entry 0 equal to 0 get 6 in entry 1, the rest get 7.
				if (stats[0] == 0) {
					stats[1] = 6;
				}
				else {
					stats[1] = 7;
				}
			}
			setControlled((Object[])null);

			phase = 1;
		}
		else {
			shotClock = 24000L;
			lessonText = null;
			walkInActive = false;
		}
		if (matchSettings[1] == 1) {
		    // matchSettings[2] is in minutes. A value of 3 gives 180000 ms. Otherwise Integer.MAX_VALUE
		    // means the clock does not run out.
		    matchClock = matchSettings[2] * 1000 * 60;
		}
		else {
			matchClock = Integer.MAX_VALUE;
		}
		// Stats 5 to 7 are copied into 0x1e to 0x20 for the new round.
		ballData[0x1e] = ballData[5];
		ballData[0x1f] = ballData[6];
		ballData[0x20] = ballData[7];
		lastMoveY = -1;
		lastMoveX = -1;
		resetMeter();
		for (idx = 0; idx < playerCount * 2; idx++) {
			actor = (Object[])actors[idx + 8];
			info = (Object[])actor[3];
			stats = (short[])info[0];

			stats[8] |= 0x40;
			stats[0x1a] = 0;
			stats[0x1d] = 0;
		}
		turnLimit = 3;
		buzzerSounded = false;
		shotClockSeconds = -1;
		// -1 marks both cache entries as empty.
		for (idx = 0; idx < 2; idx++) {
			cachedNameIds[idx] = -1;
			cachedScores[idx] = -1;
		}
		showTargetMarker = false;
		comboCount2 = 0;
		cardCount2 = 0;
		drawingOverlay = false;
		resetState();
	}


	public static void resetState() {
		for (int i = 0; i < 2; i++) {

			int[] meter = ((int[]) sideMeters[i]);
			meter[0] = 0;
			meter[1] = 0;
			meter[2] = 0;
			meter[4] = 20;
			meter[3] = 30000;
			meter[5] = 0;
		}

		hitFlag = false;
		isPlatformActive = false;
		pendingAction = 0;
		// Values 5..7 are copied back into 30..32 before the counters in 8..10 are zeroed.
		ballData[30] = ballData[5];
		ballData[31] = ballData[6];
		ballData[32] = ballData[7];
		ballData[8] = 0;
		ballData[9] = 0;
		ballData[10] = 0;
		resetMotion(ballSprite);
		needsRedraw = true;
		blocked = false;
		snapCamera = true;
		messageTimer = -1;
		messageText = null;
		panelState = 3;
		backgroundState = -1;
		customBackground = false;
		letterboxPhase = 0;
		letterboxHeight = 0;
		barFrame = 0;

		// Each player owns two actors, starting at actors[8].
		for (int i = 0; i < (playerCount << 1); i++) {

			short[] stats = (short[]) ((Object[]) ((Object[]) actors[(8 + i)])[3])[0];
			stats[27] = 0;
			stats[28] = 0;
		}

		originX = 0;
		originY = 0;
		setState((Object[]) actors[4], 0);

		// The 14-byte rows are cleared only in state 8.
		if (8 == gameState) {

			for (int i = 0; i < (playerCount << 1); i++) {

				byte[] row = (byte[]) playerStats[i];
				for (int j = 0; j < 14; j++) {

					row[j] = 0;
				}
			}
		}

		lastShooter = null;
	}

	public static void clearKeys() {
		heldKeys = 0;
		releasedKeys = 0;
		inputFlags = 0;
		pendingKeys = 0;
		previousKeys = 0;
	}

	public static void drawLoadingBar(Graphics g, int current, int total, boolean restore, boolean easterEgg) {
		if (current > total) {
			current = total;
		}

		// Each stage fills one slice of a bar that spans all stages. With 3 commands, base 1,
		// total 10 and current 5, the bar shows 15/40.
		if (stateQueue != null) {
			current += (queuePos * total);
			total *= (stateQueue.length + 1);
		}

		g.setClip(0, 0, 176, 204);
		// The background and text are drawn only when the screen is dirty or refreshScreen is set. refreshScreen
		// is cleared below, so it forces a single redraw.
		if (dirty || refreshScreen) {
			g.setColor(15884551);
			g.fillRect(0, 0, 176, 204);
			g.setColor(0);
			g.fillRect(0, 204 - 31, 176, 23);
			boolean logosDrawn = false;

			if (null != SplashCanvas.topImage) {
				logosDrawn = true;
				SplashCanvas.drawLogos(g);
			}

			if (false == logosDrawn || null == SplashCanvas.footerImage) {
				drawAlignedText(g, 1, getStringBytes(0, 264), 176 / 2, 204 - 23, 3);
				g.setClip(0, 0, 176, 204);
			}

			g.setColor(8684676);
			g.drawRect(88 - 46, 204 - 18, 91, 5);

			if (pendingScene == 11 || pendingScene == 26) {
				g.setColor(0);
				g.fillRect(0, 204 - 154, 176, 105);
				drawBanner(g, true, false, 0, 155, 36);
				if (pendingScene == 11) {

					wrapAndDrawText(g, 2, pageText, 176 - 110, 84 + 18,
							6, 99, false, -1,
							getFontHeight(g, 2) - 1);
				}

			} else if (SplashCanvas.topImage == null) {

				if (((gameMode == 0 && pendingScene == 8) ? true : false)) {
					Object[] font = (Object[]) fonts[2];
					byte[] fontHeader = (byte[]) font[0];
					Image[] fontImages = (Image[]) font[2];
					int lineHeight = getFontHeight(g, 2) + 1;
					drawAlignedText(g, 2, getStringBytes(5, 70), 15, 56 - lineHeight - 1, 20);
					drawMatchSettings(g, 56, lineHeight);
				} else {
					if (tipIndex == -1) {
						// A tip from 0..9 is picked once per load, and -1 means none picked yet.
						// The mask keeps the modulo non-negative.
						tipIndex = ((cRockTheRim.random.nextInt()) & 0x7FFFFFFF) % (10 - 0) + 0;
					}
					wrapAndDrawText(g, 2, getStringSegment(8, 0, tipIndex), 2 + 14, 17, 20, 154 - 10, false, -1, getFontHeight(g, 2) - 1);
				}
			}
			refreshScreen = false;
		}

		g.setClip(0, 0, 176, 204);
		// progress bar: draw line centered around x=88, y=204-16
		int barMax = 176 / 2;
		// total must be above 0 or this divides by zero. The bar is drawn as two halves around x
		// 88, so an odd width loses one pixel.
		int barW = (current * barMax) / total;
		g.setColor(16754771);
		g.drawLine(88 - (barW >> 1), 204 - 16, 88 + (barW >> 1) - 1, 204 - 16);
		g.setColor(16730112);
		g.drawLine(88 - (barW >> 1), 204 - 15, 88 + (barW >> 1) - 1, 204 - 15);
	}

	public static void markDirty() {
		// With false, saveProgress only sets savePending and writes no record.
		saveProgress(false);
	}

	/**
 * Writes the 22-byte save record. With false it only sets savePending
 * and writes nothing.
 */
public static void saveProgress(boolean writeNow) {

    byte[] buffer;
    
    if (writeNow == false){
        savePending = true;
        return;
    }
    savePending = false;
    
    buffer = new byte[22];
    
    // set the checkpoint settings
    buffer[ 0] = (byte)(optionFlags[0] ? 1 : 0);
    // The checkpoint is kept as two big-endian 16-bit values. Higher bits are lost.
    buffer[ 1] = (byte)((totalWins >> 8) & 0xFF);
    buffer[ 2] = (byte)(totalWins & 0xFF);
    buffer[ 3] = (byte)((matchesStarted >> 8) & 0xFF);
    buffer[ 4] = (byte)(matchesStarted & 0xFF);
    buffer[ 5] = (byte)(optionFlags[4] ? 1 : 0);
    buffer[ 6] = (byte)(stageIndex & 0xFF);
    buffer[ 7] = (byte)(stageWins & 0xFF);
    buffer[ 8] = (byte)(stageLosses & 0xFF);

    if(tournamentTeam == null){

        // 0xFF marks an unset speed pair and is read back as -1.
        buffer[ 9] = (byte)0xFF;
        buffer[10] = (byte)0xFF;
    
    } else {

        buffer[ 9] = (byte)(tournamentTeam[0] & 0xFF);
        buffer[10] = (byte)(tournamentTeam[1] & 0xFF);
    }

    buffer[11] = (byte)(bestStage & 0xFF);
    buffer[12] = (byte)(tournamentDifficulty & 0xFF );
    buffer[13] = (byte) matchSettings[0];
    buffer[14] = ((byte) (optionFlags[5]?1:0))   ;
    buffer[15] = ((byte) (skipTutorialQuestion?1:0))   ;
    buffer[16] = exhibitionWins  ;
    buffer[17] = unlockedPlayerCount ;
    buffer[18] = unlockedCourtCount;
    buffer[19] = ((byte) (optionFlags[6]?1:0)) ;
    buffer[21] = ((byte) (linksMarkedNew?1:0)) ;
    buffer[20] = ((byte) (titleVariant?1:0)) ;

    saveRecord(buffer, buffer.length);
    buffer = null;
}

/**
 * Load the current save-data.
 */
public static void loadProgress(){
    byte[] storedData = loadRecord(22);
    byte[] buffer;
    
    // use the default save data
    if (null == storedData)
    {
        buffer = defaultSaveData();
    } else {
        buffer = storedData;
        storedData = null;
    }
    
    // load the current settings
    optionFlags[0] = buffer[0] == 1;
    totalWins = ((buffer[1]&0xFF)<<8)|(buffer[2]&0xFF);  
    matchesStarted = ((buffer[3]&0xFF)<<8)|(buffer[4]&0xFF);
    optionFlags[4] = buffer[5] == 1;
    // Bytes are signed, so stored values 128..255 come back negative (200 reads as -56).
    stageIndex = buffer[6];
    stageWins = buffer[7];
    stageLosses = buffer[8];

    // -1 marks an unset pair
    short firstPlayerId = (short)buffer[9];
    short secondPlayerId = (short)buffer[10];

    // If either player id byte reads -1, tournamentTeam keeps whatever it held before and is not cleared.
    // An id of 255 cannot round-trip, because it reads back as -1.
    if(firstPlayerId != -1 && secondPlayerId != -1){

        tournamentTeam = new short[2];
        tournamentTeam[0] = firstPlayerId;
        tournamentTeam[1] = secondPlayerId;
    }

    bestStage = buffer[11];
    tournamentDifficulty = buffer[12];
    matchSettings[0] = buffer[13];

    optionFlags[5] = buffer[14] == 1;
    skipTutorialQuestion = buffer[15] == 1;
    exhibitionWins = buffer[16];
    unlockedPlayerCount = buffer[17];
    unlockedCourtCount = buffer[18];
    optionFlags[6] = buffer[19] == 1;
    linksMarkedNew = buffer[21] == 1;
    // A stored 0 here sets titleVariant and any other value clears it.
    titleVariant = buffer[20] == 0;
    // destroy the array
    buffer = null;
}

	/**
 * Initialize a fresh save-data with all default values.
 */
public static byte[] defaultSaveData() {
    byte[] buffer = new byte[22];
    buffer[0] = 1;
    buffer[1] = 0;
    buffer[2] = 0;
    buffer[3] = 0;
    buffer[4] = 0;
    buffer[5] = 1;
    buffer[6] = 0;
    buffer[7] = 0;
    buffer[8] = 0;
    buffer[9] = -1;
    buffer[10] = -1;
    buffer[11] = 0;
    // tournamentDifficulty starts at -1.
    buffer[12] = -1;
    buffer[13] = 0;
    buffer[14] = 1;
    buffer[15] = 0;
    buffer[16] = 0;
    buffer[17] = 0;
    buffer[18] = 0;
    buffer[19] = 1;
    buffer[21] = 1;
    buffer[20] = 1;
    return buffer;
}

public static Object decodeZones(final byte[] data) {
		int offset = 0;

		// Layout is a count byte, then per sprite a reset byte and a point count, then 4 bytes per
		// point.
		byte spriteCount = data[offset++];
		int count = spriteCount & 0xFF;
		Object[] zones = new Object[(count + 1)];

		byte[] header = new byte[(1 + (count << 1))];
		zones[0] = header;
		header[0] = spriteCount;
		for (int sprite = 0; sprite < count; sprite++) {

			byte resetValue = data[offset++];
			byte spritePointCount = data[offset++];
			int pointCount = spritePointCount & 0xFF;
			header[(1 + (sprite << 1))] = resetValue;
			header[(2 + (sprite << 1))] = spritePointCount;
			short[] points = new short[(pointCount << 2)];
			zones[(sprite + 1)] = points;
			for (int j = 0; j < (pointCount << 2); j += 4) {

				int px = data[offset++] & 0xFF;
				int py = data[offset++];
				// x is unsigned 0..255 and y is signed, scaled to boardTop/255 and gridMid/127.
				// With boardTop 176, px 100 gives 100*176/255 = 69.
				points[(j + 0)] = (short) ((px * boardTop) / 255);
				points[(j + 1)] = (short) ((py * gridMid) / 127);
				int dx = (px - (data[offset++] & 0xFF));
				int dy = (py + (data[offset++] & 0xFF));
				// Width and height are found as the difference of two scaled values, not by
				// scaling the stored delta, so they match the scaled corners.
				points[(j + 2)] = (short) (points[(j + 0)] - ((dx * boardTop) / 255));
				points[(j + 3)] = (short) ((dy * gridMid) / 127);
				points[(j + 3)] -= points[(j + 1)];
			}
		}

		return zones;
	}

	public static int nearestPoint(boolean sameSide, short[] points, int x, int y) {

		// Negative x is mirrored, so both sides of the board map onto the same points.
		x = (x < 0) ? (-x) : x;
		int nearest = 0;
		int best = maxAbs((points[0] - (points[2] >> 1)) - x, (points[1] + (points[3] >> 1)) - y);
		// five points of four shorts each
		for (int f = 0; f < 20; f += 4) {

			int dist = maxAbs((points[(f + 0)] - (points[f + 2] >> 1)) - x, (points[f + 1] + (points[f + 1 + 2] >> 1))
																	- y);

			if (dist < best) {
				nearest = (f >> 2);
				best = dist;
			}
		}

		// For the other side the index moves two places mod 5: 0 to 2, 3 to 0 and 4 to 1.
		if (!sameSide) {
			nearest += 2;
			if (nearest >= 5) {
				nearest -= 5;
			}
		}

		return nearest;
	}

	public static Object decodeFont(final byte[] data) {
		int dataLength = data.length;
		int offset = 0;
		Object[] font = new Object[5];

		byte[] header = new byte[5];
		font[0] = header;
		short startOffset = (short) data[offset++];
		header[2] = data[offset++];
		header[1] = data[offset++];
		header[0] = data[offset++];

		switch (header[2]) {

		default:
			header[3] = (byte) 62;
			header[4] = (byte) 33;
			break;

		case 2:
			header[3] = (byte) 27;
			header[4] = (byte) 65;
			break;

		case 3:
			header[3] = (byte) 10;
			header[4] = (byte) 48;
			break;

		case 4:
			header[3] = (byte) 29;
			header[4] = (byte) 65;
			break;
		}

		// The glyph count comes from the type byte: 27 for type 2, 10 for 3, 29 for 4 and 62 for
		// any other type.
		short[] glyphOffsets = new short[header[3]];
		font[3] = glyphOffsets;
		glyphOffsets[0] = startOffset;
		int filled = 0;
		while (offset < dataLength) {

			// Pairs are (index, step), so the data after the 4-byte header must have even length
			// and ascending indices. An odd length reads past the end and throws.
			byte index = data[offset++];
			byte step = data[offset++];
			// Positions skipped before an explicit index are filled with the default step
			// header[0]. For example, start 10, default step 2 and pair (2, 5) give 10, 12, 14,
			// 19, 21...
			while (filled < index) {
				glyphOffsets[((filled + 1))] = (short) (glyphOffsets[(filled)] + header[0]);
				filled++;
			}

			if (index + 1 < header[3]) {

				glyphOffsets[(index + 1)] = (short) (glyphOffsets[(index)] + step);
				filled++;
			}
		}

		while (filled + 1 < header[3]) {
			glyphOffsets[(filled + 1)] = (short) (glyphOffsets[(filled)] + header[0]);
			filled++;
		}

		return font;
	}

	public static int drawAlignedText(Graphics g, int font, byte[] text, int x, int y, int flags) {
		int start = 0;

		// Font 2 draws with spacing -1 and other fonts with +1.
		int spacing = (2 != font) ? (1) : (-1);
		return drawFlaggedText(g, font, text, x, y, flags, 0, byteLength(text), spacing);
	}

	public static int drawFlaggedText(Graphics g, int font, byte[] text, int x, int y, int flags, int start, int len, int spacing) {
		Object[] fontEntry = (Object[]) fonts[font];
		byte[] fontHeader = (byte[]) fontEntry[0];

		// Bit 2 skips horizontal alignment. Otherwise bit 0 centres and bit 3 right-aligns on the
		// measured width less one.
		if ((0 == (flags & (1 << 2)))) {

			int alignWidth = drawGlyphRun(false, g, fontEntry, text, x, y, start, len, spacing) - 1;
			if (0 != (flags & (1 << 0))) {
				x = (x - (alignWidth >> 1));
			} else if (0 != (flags & (1 << 3))) {
				x = (x - alignWidth);
			}
		}

		// Bit 4 skips vertical alignment. Bit 5 or 6 aligns the bottom and bit 1 centres on the
		// glyph height in header byte 1.
		if (0 == (flags & (1 << 4))) {
			if ((0 == (flags & (1 << 6))) && (0 == (flags & (1 << 5)))) {
				if (0 != (flags & (1 << 1))) {
					y = (y - ((fontHeader[1] - 1) >> 1));
				}
			} else {
				y = y - (fontHeader[1] - 1);
			}
		}

		return drawGlyphRun(true, g, fontEntry, text, x, y, start, len, spacing);
	}

	public static int drawTextLines(Graphics g, int font, byte[] text, int x, int y, int flags, int maxWidth, boolean measureOnly, int spacing) {
		int lineHeight = ((byte[]) ((Object[]) fonts[font])[0])[1];
		// One pixel of leading is added below the glyph height.
		lineHeight++;
		return wrapAndDrawText(g, font, text, x, y, flags, maxWidth, measureOnly, spacing, lineHeight);
	}

	/**
	 * Word-wraps and draws the text; returns the block size as height << 16 | width.
	 */
	public static int wrapAndDrawText(Graphics g, int font, byte[] text, int x, int y, int flags, int maxWidth, boolean measureOnly, int spacing, int lineHeight) {
		Object[] fontEntry = (Object[]) fonts[font];

		// the same text again: redraw from the cached clip rectangles
		if ((null != text) && (text == cachedText)) {
			Image img = (Image) fontEntry[(1)];
			int clipX, clipY, offsetX, offsetY;

			int i = -1;
			while (i + 1 < (clipCount * 6)) {

				clipX = clipRects[(++i)];
				clipY = clipRects[(++i)];
				offsetX = clipRects[(++i)];
				offsetY = clipRects[(++i)];
				g.setClip(clipX, clipY, clipRects[(++i)], clipRects[(++i)]);
				g.drawImage(img, (clipX - offsetX), (clipY - offsetY), (16 | 4));
			}

			return cachedSize;
		}

		int length = byteLength(text);

		if ((9 + 1) == gameState) {
			clipCount = 0;
			clipRects = new short[(length * 12)];
			cachedText = text;
		}

		int lineStart = 0;
		int lineEnd = 0;
		int lineWidth = 0;
		int widest = 0;
		byte[] fontHeader = (byte[]) fontEntry[0];
		int lineCount = 0;
		int wordGap = (fontHeader[0] >> 1);
		int pos = 0;
		int wordEnd = -1;

		if ((false == measureOnly) && (0 != (flags & ((1 << 1) | (1 << 5))))) {

			// The block is measured first so y can be moved up by half or all of its height. The
			// bit is then cleared so drawFlaggedText does not shift every line again.
			int blockHeight = wrapAndDrawText(g, font, text, x, y, flags, maxWidth, true, spacing, lineHeight);
			blockHeight = ((blockHeight >> 16) & 0xffff);

			if (0 != (flags & (1 << 1))) {
				y -= (blockHeight >> 1);
				flags &= (~(1 << 1));
			} else {
				y -= blockHeight;
				flags &= (~(1 << 5));
			}
		}

		while (lineStart < length) {

			boolean space = false;
			boolean newline = false;
			boolean forced = false;
			wordEnd = -1;
			for (int t = pos; t < length; t++) {

				if ((32) == text[(t)]) {

					wordEnd = t;
					space = true;
					break;
				}

				if ((10) == text[(t)]) {
					wordEnd = t;
					newline = true;
					break;
				}
			}

			if ((-1) == wordEnd) {
				wordEnd = (length - 1);
				forced = true;
			}

			// The word is measured without its trailing space or newline.
			int wordWidth = drawGlyphRun(false, g, fontEntry, text, (-1), (-1), pos, (wordEnd - pos) + 1 - ((false == space && false == newline) ? 0 : 1), spacing);
			if ((wordWidth + lineWidth) > maxWidth) {

				if (!measureOnly) {
					drawFlaggedText(g, font, text, x, y, flags, lineStart, lineEnd - lineStart, spacing);
				}

				y += lineHeight;
				lineWidth = 0;
				lineCount++;
				lineStart = pos;
			}

			// A space on an empty line is skipped, so wrapped lines do not start with a blank.
			if ((true == space) && (0 == wordWidth) && (0 == lineWidth)) {
				lineStart = (wordEnd + 1);
			} else {
				lineEnd = wordEnd;
				// Half of header byte 0 is added after each word as the gap between words.
				lineWidth = (lineWidth + wordWidth + wordGap);

				if (lineWidth > widest) {
					widest = lineWidth;
				}
			}

			if ((true == newline) || (true == forced)) {

				if (!measureOnly) {
					drawFlaggedText(g, font, text, x, y, flags, lineStart, (lineEnd - lineStart) + 1, spacing);
				}

				y += lineHeight;
				lineWidth = 0;
				lineCount++;
				lineStart = (wordEnd + 1);
			}

			pos = (wordEnd + 1);
		}

		if ((9 + 1) == gameState) {

			// Precedence is ((lineCount * lineHeight) << 16) | widest. For example, 3 lines of 12
			// with widest 90 give (36 << 16) | 90 = 2359386.
			cachedSize = lineCount * lineHeight << 16 | widest;
			return cachedSize;
		}

		return lineCount * lineHeight << 16 | widest;
	}


    /**
     * Draws or only measures a run of single-byte glyphs, stopping at a 0 byte or after runLen
     * bytes. It returns the total advance in pixels, including extraSpace after each known glyph.
     */
    public static int drawGlyphRun(boolean render, Graphics g, Object[] sprite, byte[] run, int startX, int startY, int runOffset, int runLen, int extraSpace) {
        int cursor = 0;
        // This is a reference comparison. Only the array held in cachedText records hit
        // rectangles, and nested runs over that same array record them too.
        boolean trackingClips = cachedText == run;
        byte[] fontMetrics = (byte[]) sprite[0];
        Image stripImage = (Image) sprite[1];
        short[] glyphOffsets = (short[]) sprite[3];
        Object[] accentSprite = (Object[]) sprite[4];
        byte[] accentRects = null;
        short[] accentState = null;
        byte[] accentOffsets = null;
        if (accentSprite != null) {
            accentState = (short[]) accentSprite[2];
            if (trackingClips) {
                Object[] accentData = (Object[]) accentSprite[1];
                accentRects = (byte[]) accentData[1];
                accentOffsets = (byte[]) accentData[3];
            }
        }
        int accentFrame = -1;
        for (int i = runOffset; i < runOffset + runLen; i++) {
            int yDelta = 0;
            int charCode = run[i] & 0xFF;
            if (charCode == 0) {
                break;
            }
            boolean noTildeGroup = false;
            boolean tildeGroup = false;
            int accentVariant = 0;
            if (charCode < 192 || charCode > 220) {
                accentFrame = -1;
            } else {
                // Accented characters are drawn as their base letter plus an accent overlay frame
                switch (charCode) {
                    case 192:
                        accentFrame = 1;
                        charCode = 89;
                        break;
                    case 194:
                        accentFrame = 2;
                        charCode = 82;
                        break;
                    case 195:
                        accentFrame = 2;
                        charCode = 84;
                        break;
                    case 199:
                        accentFrame = 2;
                        charCode = 67;
                        break;
                    case 200:
                        accentFrame = 2;
                        charCode = 90;
                        break;
                    case 202:
                        accentFrame = 2;
                        charCode = 69;
                        break;
                    case 209:
                        accentFrame = 2;
                        charCode = 78;
                        break;
                    case 212:
                        accentFrame = 2;
                        charCode = 68;
                        break;
                    case 214:
                        accentFrame = 2;
                        charCode = 83;
                        break;
                    case 220:
                        accentFrame = 3;
                        charCode = 85;
                        break;
                    default:
                        // The explicit cases above take precedence over these ranges. For example,
                        // 194 becomes 'R' with frame 2 rather than joining the 'A' group.
                        if (charCode <= 196) {
                            tildeGroup = true;
                            accentVariant = charCode - 192;
                            charCode = 65;
                        } else if (charCode <= 199) {
                            accentFrame = 5;
                            charCode = 67;
                        } else if (charCode <= 203) {
                            noTildeGroup = true;
                            accentVariant = charCode - 200;
                            charCode = 69;
                        } else if (charCode <= 207) {
                            noTildeGroup = true;
                            accentVariant = charCode - 204;
                            charCode = 73;
                        } else if (charCode <= 209) {
                            accentFrame = 3;
                            charCode = 78;
                        } else if (charCode <= 214) {
                            tildeGroup = true;
                            accentVariant = charCode - 210;
                            charCode = 48;
                        } else {
                            noTildeGroup = true;
                            // Codes 215 and 216 give a negative accentVariant, which falls through to
                            // frame 0. 218 gives accentVariant 1, which becomes frame 1.
                            accentVariant = charCode - 217;
                            charCode = 85;
                        }
                        break;
                }
                if (noTildeGroup) {
                    switch (accentVariant) {
                        case 1:
                            accentFrame = 1;
                            break;
                        case 2:
                            accentFrame = 2;
                            break;
                        case 3:
                            accentFrame = 4;
                            break;
                        default:
                            accentFrame = 0;
                            break;
                    }
                } else if (tildeGroup) {
                    switch (accentVariant) {
                        case 1:
                            accentFrame = 1;
                            break;
                        case 2:
                            accentFrame = 2;
                            break;
                        case 3:
                            accentFrame = 3;
                            break;
                        case 4:
                            accentFrame = 4;
                            break;
                        default:
                            accentFrame = 0;
                            break;
                    }
                }
            }
            int glyphIndex;
            if (fontMetrics[2] == 2 && charCode == 46) {
                glyphIndex = 26;
            } else if (fontMetrics[2] == 4 && charCode == 53) {
                glyphIndex = 27;
            } else if (fontMetrics[2] == 4 && charCode == 48) {
                glyphIndex = 28;
            } else if (fontMetrics[2] == 1 && charCode == 169) {
                glyphIndex = 58;
            } else if (fontMetrics[2] == 1 && charCode == 174) {
                glyphIndex = 59;
            } else if (fontMetrics[2] == 1 && charCode == 149) {
                glyphIndex = 46 - fontMetrics[4];
                yDelta = -2;
            } else {
                // In font kind 1, codes 127..129 are control codes and are never drawn as glyphs.
                // When not rendering they add no width, so a measured run can be narrower than the
                // drawn one.
                if (fontMetrics[2] == 1 && charCode >= 127 && charCode <= 129) {
                    if (render && (gameState != 9 || pendingScene != 8 && previousState != 8 && pendingScene != 10 && previousState != 10 || sprite != fonts[2])) {
                        Image[] pageImages = (Image[]) sprite[2];
                        if (pageImages != null) {
                            stripImage = pageImages[charCode - 127];
                            // This overwrites the sprite's current image, so the selected page
                            // persists into later calls with the same sprite.
                            sprite[1] = stripImage;
                        } else if (sprite == fonts[2]) {
                            // The nested run ends at the next 127 or at the end of the run.
                            // Setting i to k skips the closing marker.
                            int k = i + 1;
                            while (k < runOffset + runLen && run[k] != 127) {
                                k++;
                            }
                            cursor += drawGlyphRun(render, g, (Object[]) fonts[3], run, startX + cursor, startY + yDelta + 1, i + 1, k - (i + 1), extraSpace + 2);
                            i = k;
                        }
                    }
                    continue;
                }
                glyphIndex = charCode - fontMetrics[4];
            }
            if (glyphIndex < fontMetrics[3] && glyphIndex >= 0) {
                int cw;
                // The last glyph runs to the image edge. For example, if glyphOffsets[glyphIndex] is 10 and
                // glyphOffsets[glyphIndex+1] is 16, the width is 6.
                if (glyphIndex == fontMetrics[3] - 1) {
                    cw = stripImage.getWidth() - glyphOffsets[glyphIndex];
                } else {
                    cw = glyphOffsets[glyphIndex + 1] - glyphOffsets[glyphIndex];
                }
                if (render) {
                    int cellX = startX + cursor;
                    int cellY = startY;
                    int cellWidth = cw;
                    int cellHeight = fontMetrics[1];
                    // A zero clipWidth or clipHeight disables clipping on that axis. Example: cellX
                    // 5, clipLeft 10, and width 8 leave a 3-pixel cell starting at x 10.
                    if (clipWidth > 0) {
                        if (cellX < clipLeft) {
                            cellWidth -= clipLeft - cellX;
                            cellX = clipLeft;
                        }
                        if (cellX + cellWidth > clipLeft + clipWidth) {
                            cellWidth = (clipLeft + clipWidth) - cellX;
                        }
                        if (cellWidth < 0) {
                            cellWidth = 0;
                        }
                    }
                    if (clipHeight > 0) {
                        if (cellY < clipTop) {
                            cellHeight -= clipTop - cellY;
                            cellY = clipTop;
                        }
                        if (cellY + cellHeight > clipTop + clipHeight) {
                            cellHeight = (clipTop + clipHeight) - cellY;
                        }
                        if (cellHeight < 0) {
                            cellHeight = 0;
                        }
                    }
                    if (cellWidth > 0 && cellHeight > 0) {
                        g.setClip(cellX, cellY, cellWidth, cellHeight);
                        // The whole strip is drawn shifted so that glyph glyphIndex lands at the cursor.
                        // The clip set just before hides every other glyph.
                        int stripX = (startX - glyphOffsets[glyphIndex]) + cursor;
                        g.drawImage(stripImage, stripX, startY + yDelta, 20);
                        if (trackingClips) {
                            // Each record is 6 shorts: screen x, screen y, x offset into the
                            // strip, negated yDelta, full glyph width, and clipped height.
                            // clipRects must have room for every glyph and overlay recorded, and
                            // clipCount only grows here.
                            int rectIndex = clipCount * 6;
                            clipRects[rectIndex++] = (short) cellX;
                            clipRects[rectIndex++] = (short) cellY;
                            clipRects[rectIndex++] = (short) (cellX - stripX);
                            clipRects[rectIndex++] = (short) (-yDelta);
                            clipRects[rectIndex++] = (short) cw;
                            clipRects[rectIndex++] = (short) cellHeight;
                            clipCount++;
                        }
                        if (accentFrame != -1 && accentSprite != null) {
                            setAnimation(accentSprite, accentFrame, 0);
                            accentSprite[0] = sprite[1];
                            // The accent overlay is centred on the glyph horizontally and aligned
                            // to the run's top.
                            accentState[23] = (short) (startX + cursor + (cw >> 1));
                            accentState[24] = (short) startY;
                            int overlayX = 0;
                            int overlayY = 0;
                            int overlayWidth = 176;
                            int overlayHeight = 204;
                            if (clipWidth > 0) {
                                if (overlayX < clipLeft) {
                                    overlayWidth -= clipLeft - overlayX;
                                    overlayX = clipLeft;
                                }
                                if (overlayX + overlayWidth > clipLeft + clipWidth) {
                                    overlayWidth = (clipLeft + clipWidth) - overlayX;
                                }
                                if (overlayWidth < 0) {
                                    overlayWidth = 0;
                                }
                            }
                            if (clipHeight > 0) {
                                if (overlayY < clipTop) {
                                    overlayHeight -= clipTop - overlayY;
                                    overlayY = clipTop;
                                }
                                if (overlayY + overlayHeight > clipTop + clipHeight) {
                                    overlayHeight = (clipTop + clipHeight) - overlayY;
                                }
                                if (overlayHeight < 0) {
                                    overlayHeight = 0;
                                }
                            }
                            g.setClip(overlayX, overlayY, overlayWidth, overlayHeight);
                            drawingOverlay = true;
                            draw(g, accentSprite, false);
                            drawingOverlay = false;
                            if (cachedText == run) {
                                int overlayRectIndex = clipCount * 6;
                                // Overlay placement comes from a signed (x, y) byte pair per frame
                                // in accentOffsets. Its size comes from four bytes per frame in accentRects,
                                // with both indexed by the current frame accentState[1].
                                int offsetIndex = (accentState[1] << 1);
                                int offsetX = accentOffsets[offsetIndex++];
                                int offsetY = accentOffsets[offsetIndex];
                                int overlayScreenX = offsetX + accentState[23];
                                int overlayScreenY = offsetY + accentState[24];
                                clipRects[overlayRectIndex++] = (short) overlayScreenX;
                                clipRects[overlayRectIndex++] = (short) overlayScreenY;
                                int rectByteIndex = (accentState[1] << 2);
                                clipRects[overlayRectIndex++] = (short) accentRects[rectByteIndex++];
                                clipRects[overlayRectIndex++] = (short) accentRects[rectByteIndex++];
                                clipRects[overlayRectIndex++] = (short) accentRects[rectByteIndex++];
                                clipRects[overlayRectIndex++] = (short) accentRects[rectByteIndex];
                                clipCount++;
                            }
                        }
                    }
                }
                cursor += cw + extraSpace;
            } else {
                // Codes outside the sheet advance by half of fontMetrics[0] and draw nothing.
                cursor += fontMetrics[0] >> 1;
            }
        }
        return cursor;
    }

    public static int getGlyphAdvance(Graphics g, Object[] sprite, int charCode) {
        byte[] fontMetrics = (byte[]) sprite[0];
        short[] glyphOffsets = (short[]) sprite[3];
        Image stripImage = (Image) sprite[1];
        int glyphIndex;
        if (fontMetrics[2] == 2 && charCode == 46) {
            glyphIndex = 26;
        } else if (fontMetrics[2] == 4 && charCode == 53) {
            glyphIndex = 27;
        } else if (fontMetrics[2] == 4 && charCode == 48) {
            glyphIndex = 28;
        } else if (fontMetrics[2] == 1 && charCode == 169) {
            glyphIndex = 58;
        } else if (fontMetrics[2] == 1 && charCode == 174) {
            glyphIndex = 59;
        } else if (fontMetrics[2] == 1 && charCode == 149) {
            glyphIndex = 46 - fontMetrics[4];
        } else {
            glyphIndex = charCode - fontMetrics[4];
        }
        if (glyphIndex < fontMetrics[3] && glyphIndex >= 0) {
            if (glyphIndex == fontMetrics[3] - 1) {
                return stripImage.getWidth() - glyphOffsets[glyphIndex];
            }
            return glyphOffsets[glyphIndex + 1] - glyphOffsets[glyphIndex];
        }
        return fontMetrics[0] >> 1;
    }

    public static int getFontHeight(Graphics g, int index) {
        Object[] sprite = (Object[]) fonts[index];
        return ((byte[]) sprite[0])[1];
    }

    /**
     * Truncates text in place at the first glyph that would overflow. Returns that index, or -1 if
     * the whole text fits.
     */
    public static int findLineBreak(Graphics g, Object[] sprite, byte[] text, int maxWidth, int glyphSpacing) {
        int lineWidth = 0;
        int textLength = byteLength(text);
        for (int i = 0; i < textLength; i++) {
            int widthWithGlyph = lineWidth + getGlyphAdvance(g, sprite, text[i] & 0xFF);
            // Example: with maxWidth 20, pad 1, and 6-pixel glyphs, widths run 6, 13, 20 (which fits)
            // and then 27. So the text is cut at index 3.
            if (widthWithGlyph > maxWidth) {
                text[i] = 0;
                return i;
            }
            lineWidth = widthWithGlyph + glyphSpacing;
        }
        return -1;
    }

    public static int byteLength(byte[] text) {
        int i = 0;
        // Requires a 0 terminator inside the array, or the scan runs off the end.
        while (text[i] != 0) {
            i++;
        }
        return i;
    }

    /**
     * Expects a non-negative value and room for every digit plus the terminator after i. Example:
     * 305 at i 2 fills indices 2..4 with "305" and index 5 with 0.
     */
    public static void writeIntDigits(byte[] dest, int value, int i, int digitCount) {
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

    public static byte[] concatBytes(byte[] first, byte[] second) {
        int i = 0;
        int size = 0;
        while (first[i] != 0) {
            i++;
            size++;
        }
        i = 0;
        while (second[i] != 0) {
            i++;
            size++;
        }
        byte[] joined = new byte[size + 1];
        joined[size] = 0;
        i = 0;
        int j = 0;
        while (first[i] != 0) {
            joined[j] = first[i];
            i++;
            j++;
        }
        i = 0;
        while (second[i] != 0) {
            joined[j] = second[i];
            i++;
            j++;
        }
        return joined;
    }

    /**
     * Returns field n (counting from 0) between delimiter delimiters, or null when fewer than n
     * delimiters exist. Example: "a|bc|d" with '|' and n 1 gives "bc".
     */
    public static byte[] subBytesBetween(byte[] text, byte delimiter, int n) {
        int i = 0;
        int count = 0;
        int endIndex = -1;
        int startIndex = -1;
        int stringLength = byteLength(text);
        if (n == 0) {
            startIndex = 0;
        }
        while (i < stringLength) {
            if (text[i] == delimiter) {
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
                newString[j++] = text[i];
            }
            newString[j] = 0;
        }
        return newString;
    }

    public static byte[] appendString(byte[] dest, String str) {
        // This uses the platform default encoding. A 0 byte inside str would cut the result short,
        // because concatBytes stops at it.
        byte[] src = str.getBytes();
        byte[] terminated = new byte[src.length + 1];
        for (int i = 0; i < src.length; i++) {
            terminated[i] = src[i];
        }
        terminated[src.length] = 0;
        return concatBytes(dest, terminated);
    }

    public static short pickSpriteVariant(Object[] sprite, boolean partner) {
        short[] spriteState = (short[]) sprite[2];
        if (partner) {
            // When partner is set and the current variant is one of the pair starts, its partner is
            // returned without looking at the sprite.
            switch (ballData[18]) {
                case 135:
                    return 136;
                case 137:
                    return 138;
                case 139:
                    return 140;
            }
        }
        if (spriteState[18] != 2 && spriteState[18] != 4) {
            return 49;
        }
        // Bit 2 of spriteState[21] gives the facing, which is inverted for the four spriteState[1] values below. A
        // horizontal stat opposing the facing wins over the vertical check.
        boolean flip = (spriteState[21] & 2) != 0;
        if (spriteState[1] == 74 || spriteState[1] == 73 || spriteState[1] == 108 || spriteState[1] == 109) {
            flip = !flip;
        }
        if (ballData[8] > 0 && flip || ballData[8] < 0 && !flip) {
            if (partner) {
                return 140;
            }
            return 139;
        }
        if (ballData[9] < 0) {
            if (partner) {
                return 136;
            }
            return 135;
        }
        if (partner) {
            return 138;
        }
        return 137;
    }

    public static void clipPanel(Graphics g) {
        if (letterboxPhase != 0) {
            int top = 0;
            int tmax = 204;
            // Screen is 176x204. Example: with letterboxHeight 10, the clip is y 10, height 184 when
            // clamping is off, and y 0, height 194 when it is on.
            if (bottomBarOnly == 0) {
                top = letterboxHeight;
                tmax -= letterboxHeight;
            }
            g.setClip(0, top, 176, tmax - letterboxHeight);
        }
    }

    public static Object decodeSprite(byte[] data, Object[] baseFrames, int lastIndex) {
        int dPos = 0;
        Object[] frames = new Object[6];
        short[] counts;
        // With baseFrames null, the full format is read: a table count byte, 4 bytes per table, a u16
        // entry count, a u16 pair count, then per entry a count byte and 3 bytes per pair. With
        // baseFrames given, only the tables, the u16 pair count and 2 bytes per pair are read, and
        // everything else is shared from baseFrames.
        if (baseFrames == null) {
            counts = new short[3];
            counts[0] = (short) (data[dPos++] & 0xFF);
        } else {
            counts = (short[]) baseFrames[0];
        }
        frames[0] = counts;
        byte[] rects = new byte[counts[0] << 2];
        frames[1] = rects;
        for (int i = 0; i < (counts[0] << 2); i++) {
            rects[i] = data[dPos++];
        }
        int partCount;
        byte[] parts;
        if (baseFrames == null) {
            counts[1] = (short) (((data[dPos] & 0xFF) << 8) | (data[dPos + 1] & 0xFF));
            dPos += 2;
            partCount = ((data[dPos] & 0xFF) << 8) | (data[dPos + 1] & 0xFF);
            dPos += 2;
            parts = new byte[(partCount << 1) + counts[1]];
        } else {
            partCount = ((data[dPos] & 0xFF) << 8) | (data[dPos + 1] & 0xFF);
            dPos += 2;
            parts = (byte[]) baseFrames[2];
        }
        frames[2] = parts;
        byte[] offsets = new byte[partCount << 1];
        frames[3] = offsets;
        short[] frameStarts;
        if (baseFrames == null) {
            frameStarts = new short[counts[1]];
        } else {
            frameStarts = (short[]) baseFrames[5];
        }
        frames[5] = frameStarts;
        short partsPos = 0;
        short offsetsPos = 0;
        // Nibble-packed values follow the entry records; position counted in half-bytes
        int nibblePos = (dPos + (partCount * 3) + counts[1]) << 1;
        int animationsPos = (nibblePos >> 1) + (partCount >> 1);
        if ((partCount & 1) != 0) {
            animationsPos++;
        }
        if (lastIndex == -1) {
            lastIndex = counts[1] - 1;
        }
        // A lastIndex of -1 means every entry. Otherwise entries past lastIndex are neither read
        // nor filled.
        for (int i = 0; i <= lastIndex; i++) {
            byte framePartCount = 0;
            if (baseFrames == null) {
                framePartCount = data[dPos++];
            } else {
                framePartCount = parts[partsPos];
                partsPos += (framePartCount << 1) + 1;
            }
            if (baseFrames == null) {
                frameStarts[i] = partsPos;
            }
            if (baseFrames == null) {
                parts[partsPos++] = framePartCount;
            }
            for (int j = 0; j < (framePartCount << 1); j += 2) {
                if (baseFrames == null) {
                    parts[partsPos++] = data[dPos++];
                    // The high nibble comes first. Shifting a signed byte right sign-extends it,
                    // so a high nibble reads as -8..7 while a low nibble reads as 0..15.
                    byte nibble = data[nibblePos >> 1];
                    if ((nibblePos & 1) == 0) {
                        nibble = (byte) (nibble >> 4);
                    } else {
                        nibble = (byte) (nibble & 0xF);
                    }
                    nibblePos++;
                    parts[partsPos++] = nibble;
                }
                offsets[offsetsPos++] = data[dPos++];
                offsets[offsetsPos++] = data[dPos++];
            }
        }
        if (baseFrames != null) {
            byte[] baseOffsets = (byte[]) baseFrames[3];
            for (int i = 0; i < offsetsPos; i++) {
                // Reuse mode treats the data as per-byte deltas on baseFrames's offsets. Byte addition
                // wraps modulo 256.
                offsets[i] += baseOffsets[i];
            }
        }
        if (baseFrames == null) {
            dPos = animationsPos;
        }
        if (baseFrames == null) {
            counts[2] = (short) ((((data[dPos] & 0xFF) << 8) + (data[dPos + 1] & 0xFF)));
            dPos += 2;
            Object[] animations = new Object[counts[2]];
            frames[4] = animations;
            for (int i = 0; i < counts[2]; i++) {
                int animationLength = data[dPos++] & 0xFF;
                short[] animation = new short[animationLength + 1];
                animations[i] = animation;
                animation[0] = (short) animationLength;
                for (int k = 1; k < animation[0] + 1; k++) {
                    animation[k] = (short) ((((data[dPos] & 0xFF) << 8) + (data[dPos + 1] & 0xFF)));
                    dPos += 2;
                }
            }
        } else {
            frames[4] = baseFrames[4];
        }
        return frames;
    }

    public static void drawCell(Graphics g, int cardIndex, int column, int slideProgress, boolean picked, int filledSlots) {
        // Faces repeat every 16 indices, so each face array needs at least 16 images.
        int faceIndex = cardIndex % 16;
        // Example: column 1 and slideProgress 50 give x 44. The lift is symmetric about 200: progress 150
        // and 250 both give y 57.
        int x = ((column * 100) + slideProgress) * 38 / 100;
        x -= 13;
        int y = 66;
        int h = 200;
        h = h - ((column * 100) + slideProgress);
        int hlift = h * 19 / 100;
        if (hlift < 0) {
            y += hlift;
        } else {
            y -= hlift;
        }
        g.setClip(0, 0, 176, 204);
        Image[] cardFaces = (column == 2) ? portraits : sidePortraits;
        g.drawImage(cardFaces[faceIndex], x, y, 20);
        // Integer division makes the lift 0 for progress 195..205, so only that window gets the
        // button frame.
        if (hlift == 0) {
            g.setClip(x - 3, y - 3, 53, 53);
            int ox = x - 3;
            int oy = y - 3;
            g.drawImage(cardSideImage, ox, oy + 3, 20);
            // Transform 2 mirrors the left edge strip onto the right. Transform 1 flips the top
            // strip onto the bottom.
            g.drawRegion(cardSideImage, 0, 0, 3, 45 + 2, 2, ox + 45 + 2 + 3 + 3, oy + 3, 24);
            g.drawImage(cardTopImage, ox, oy, 20);
            g.drawRegion(cardTopImage, 0, 0, 45 + 8, 3, 1, ox, oy + 16 + 31 + 3, 20);
        } else {
            g.setClip(x - 1, y - 1, 48, 48);
            g.setColor(3092784);
            g.drawRect(x - 1, y - 1, 47, 47);
        }
        g.setClip(0, 0, 176, 204);
        if (picked) {
            g.drawImage(pickMarkImage, x + 23, y, 3);
        } else if (column == 2) {
            // The cursor badge wins when there is no scroll and filledSlots is 0. The coin shows only
            // when filledSlots is nonzero.
            if (scrollSpeed == 0 && filledSlots == 0) {
                g.drawImage(pickMarkImage, x + 23, y, 3);
            } else if (scrollSpeed == 0 && !picked) {
                g.drawImage(badgeImage, x + 23, y, 3);
            }
        }
        byte[] label = null;
        short cardPlayerId = cardPlayerIds[cardIndex];
        byte[] stage = (byte[]) tournamentStages[stageIndex];
        if (gameMode == 2 && (stage[2] == cardPlayerId || stage[3] == cardPlayerId)) {
            label = getStringBytes(0, 1009);
        } else if (isPlayerLocked(cardPlayerId)) {
            label = getStringBytes(0, 1000);
        }
        if (label != null) {
            drawAlignedText(g, 2, label, x + 23, y + 23, 3);
        }
    }


    public static void drawItemCard(Graphics g, Image image, int x, int y, int index, boolean above) {
        g.setClip(0, 0, 176, 204);
        g.drawImage(image, x, y, 20);
        g.setColor(0);
        g.drawRect(x - 1, y - 1, 1 + 47, 1 + 47);
        short[] stats = (short[]) (((Object[]) ((Object[]) actors[index])[3])[0]);
        int tY;
        if (above) {
            // Above the card, the text sits one pixel plus the font height higher; below, it
            // starts at the card's bottom edge.
            tY = y - (1 + getFontHeight(g, 7));
        } else {
            tY = y + 48;
        }
        byte[] text = getStringBytes(1, stats[13]);
        findLineBreak(
                g,
                (Object[]) (fonts[7]),
                text,
                70, 1
        );
        // Anchor 17 (TOP | HCENTER) centres the text under the 48-pixel card.
        drawAlignedText(g, 7, text, x + 23, tY, 17);
    }

    public static void drawThumbnail(Graphics g, int playerId, int x, int y) {
        // portraits starts at map 27, so smaller ids give a negative index.
        int portraitIndex = playerId - 27;

        g.setClip(0, 0, 176, 204);

        g.drawImage(portraits[portraitIndex], x, y, 20);
        g.setColor(0);
        g.drawRect(x - 1, y - 1, 1 + 47, 1 + 47);

        byte[] text = getLabelBytes(playerId);

        findLineBreak(
                g,
                (Object[]) (fonts[7]),
                text,
                70, 1
        );

        drawAlignedText(g, 7, text, x + 23, y + 50, 17);
    }

    public static void drawScrollArrows(Graphics g, boolean useImage,
            int bottomY, int spread, int arrowLength, int arrowHeight,
            int leftOffset, int rightOffset) {
        // bottomY is measured up from the bottom of the 204-pixel view. The arrows sit either side
        // of the centre, x 88, and move out by spread.
        int centerY = 204 - bottomY;
        int leftArrowX = 88 + leftOffset - spread;
        int rightArrowX = 88 + rightOffset + spread;

        if (useImage) {
            int imageWidth = 7;
            int imageHeight = 5;

            // The same 7x5 region is drawn with transform 4 on the left and 5 on the right.
            g.drawRegion(smallArrowImage, 0, 0, imageWidth, imageHeight,
                    4, leftArrowX, centerY, Graphics.VCENTER | Graphics.RIGHT);
            g.drawRegion(smallArrowImage, 0, 0, imageWidth, imageHeight,
                    5, rightArrowX, centerY, Graphics.VCENTER | Graphics.LEFT);
        } else {
            int arrowHalfHeight = arrowHeight >> 1;

            // In the triangle fallback, each tip points outward by arrowLength from a base
            // arrowHeight tall.
            fillTri(g,
                    leftArrowX - arrowLength, centerY,
                    leftArrowX, centerY + arrowHalfHeight,
                    leftArrowX, centerY - arrowHalfHeight);

            fillTri(g,
                    rightArrowX + arrowLength, centerY,
                    rightArrowX, centerY + arrowHalfHeight,
                    rightArrowX, centerY - arrowHalfHeight);
        }
    }

    public static void fillTri(Graphics g, int x, int y, int x2, int y2, int x3, int y3) {

        g.fillTriangle(x, y, x2, y2, x3, y3);

    }

    public static void startMeter(Object[] p, int type, int len) {
        // A new screen effect is ignored while mode 1 is running.
        if (meterType == 1) {
            return;
        }

        meterActor = p;
        meterType = type;
        meterValue = 0;
        meterLength = len;

        Object[] meterLinked;
        switch (type) {
            case 1:
                setHidden(
                        (Object[]) actors[5],
                        true
                );
                meterRange = (len >> 1);
                break;
            case 2:
                meterRange = 64;
                sparkleFrame = 0;
                meterDelay = 0;
                meterLinked = (Object[]) ((Object[]) actors[4])[3];
                short[] meterState = (short[]) ((Object[]) actors[4])[2];

                // Under these conditions actor 4 is reset to animation 36, frame 0, and shown,
                // but only if its stats[18] is 0.
                if ((p == controlledActor
                        || gameState == 10
                        || (gameMode == 2 && tournamentDifficulty == 0)
                        || (gameMode != 2 && matchSettings[0] == 0))
                        && meterState[18] == 0) {
                    setAnimation(
                            (Object[]) actors[4],
                            36,
                            0
                    );
                    setState((Object[]) actors[4], 0);
                    setHidden(
                            (Object[]) actors[4],
                            false
                    );
                }
                break;
        }
    }

    public static void resetMeter() {
        meterActor = null;
        meterType = 0;
        meterValue = 0;
        meterLength = 0;
        meterRange = 0;
        sparkleFrame = 0;
        meterDelay = 0;
    }

    public static void sortSprites() {
        int savedDepth = 0;
        short[] targetState = null;

        // Temporarily place the cached actor just behind the player while sorting
        if ((ballData[18] == 2
                || ballData[18] == 1)
                && ballTarget != null) {
            targetState = (short[]) ((Object[]) ballTarget)[2];

            savedDepth = targetState[6];
            targetState[6] = (short) (ballData[6] - 1);
        }

        // Sorts drawOrder's actor indices by stats[6], smallest first. Ties are not swapped. Each
        // actor's resulting position is stored in its stats[25].
        for (int i = 0; i < actorCount; i++) {
            short minStats[] = (short[]) ((Object[]) actors[drawOrder[i]])[2];
            for (int j = i + 1; j < actorCount; j++) {
                short otherStats[] = (short[]) ((Object[]) actors[drawOrder[j]])[2];
                if (otherStats[6] < minStats[6]) {
                    byte tmp = drawOrder[j];
                    drawOrder[j] = drawOrder[i];
                    drawOrder[i] = tmp;
                    minStats = (short[]) ((Object[]) actors[drawOrder[i]])[2];
                }
            }
            minStats[25] = (short) (i);
        }

        if (targetState != null) {
            targetState[6] = (short) savedDepth;
        }
    }

    public static void loadMap(byte[] mapData, byte[] extraData, byte[] imageData,
            byte[] paletteData, byte[] imageData2, byte[] paletteData2) {
        int firstRows;

        int offset = 0;

        mapCols = ((((int) mapData[offset]) & 255) << 8) + (((int) mapData[offset + 1]) & 255);
        offset += 2;
        firstRows = ((((int) mapData[offset]) & 255) << 8) + (((int) mapData[offset + 1]) & 255);
        offset += 2;

        mapRows = firstRows;
        if (extraData != null) {
            // The extra rows come from bytes 2-3 of extraData, the same big-endian layout as mapData's
            // row count.
            mapRows += ((((int) extraData[2]) & 255) << 8) + (((int) extraData[3]) & 255);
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
        mapTiles = new short[tileTotal];

        int imageHeight = readImageHeight(imageData);
        if (imageData2 != null) {
            imageHeight += readImageHeight(imageData2);
        }
        tileSheet = Image.createImage(32, imageHeight);

        Graphics sheetGraphics = tileSheet.getGraphics();

        int i;
        int dy;
        if (imageData2 == null) {
            // The value from readImageHeight is used both as the sheet height in pixels and, divided
            // by 8, as the number of 8-pixel strips decoded one at a time.
            int stripCount = readImageHeight(imageData) >> 3;
            dy = 0;
            for (int j = 0; j < stripCount; j++) {
                sheetGraphics.drawImage(
                        SplashCanvas.loadImageEx(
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
            int firstHeight = readImageHeight(imageData);

            int firstStripCount = firstHeight >> 3;
            int stripTotal = firstStripCount + (readImageHeight(imageData2) >> 3);

            dy = 0;
            for (i = 0; i < firstStripCount; i++) {
                sheetGraphics.drawImage(
                        SplashCanvas.loadImageEx(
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
            for (; i < stripTotal; i++) {
                sheetGraphics.drawImage(
                        SplashCanvas.loadImageEx(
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
                        dy + firstHeight,
                        20
                );
                dy += 8;
            }
        }

        // End of the tile data held in the first block
        i = (firstRows * mapCols << 1) + 4;

        for (int k = 0; k < tileTotal; k++) {
            //load tiles
            mapTiles[k] = (short) ((mapData[offset] << 8) + (((int) mapData[offset + 1]) & 255));
            offset += 2;

            // Comparing mapData with extraData lets the switch happen once. Without extraData the end is
            // reached only on the last tile, so the null block is never read.
            if (offset >= i && mapData != extraData) {
                mapData = extraData;
                offset = 4;
            }
        }

        System.gc();
    }


    public static void resetScroll() {
        // Starting one whole buffer away makes the next drawMap redraw every tile.
        bufferTileX = -bufferCols;
        bufferTileY = -bufferRows;

        dirty = true;
        needsRedraw = true;
    }

    public static void scrollCamera(int x, int y, int mode) {
        // After snapCamera is set the first call is turned from an eased mode (2, 3) into the matching
        // direct mode (0, 1), so the camera jumps instead of gliding.
        if (snapCamera) {
            if (mode == 3) {
                mode = 1;
            } else if (mode == 2) {
                mode = 0;
            }

            snapCamera = false;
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
        originX = x;
        originY = y;
    }

    public static void updateCamera() {
        Object[] targetSprite = (Object[]) cameraTarget;
        short[] targetState = (short[]) targetSprite[2];

        int xShift, yShift;

        // Mode 0 follows the current layer's actor; mode 1 follows a target point.
        switch (cameraState[12]) {
            case 0:
                xShift = targetState[23];
                yShift = targetState[24];

                // Subtracting half the view (88, 102) centres the actor on screen.
                xShift -= 88;
                yShift -= 102;

                int maxLookAhead = 44;
                int dir = 0;
                Object[] targetLinked;
                short[] targetInfo;
                byte[] targetData;
                if (targetState[17] == 0) {
                    targetLinked = ((Object[]) targetSprite[3]);
                    targetInfo = (short[]) targetLinked[0];

                    targetData = (byte[]) targetLinked[2];
                    // Listed states lift the view by 70 or 35 pixels; others use byte 9 of the
                    // actor's data.
                    if (targetState[18] == 24
                            || targetState[18] == 25
                            || targetState[18] == 26
                            || targetState[18] == 27
                            || targetState[18] == 28
                            || targetState[18] == 18
                            || targetState[18] == 30
                            || targetState[18] == 31) {
                        yShift -= 70;
                    } else if (targetState[18] == 14
                            || targetState[18] == 15
                            || targetState[18] == 20
                            || targetState[18] == 21) {
                        yShift -= 35;
                    } else {
                        yShift -= (int) targetData[9];
                    }

                    if (gameState != 10 && !walkInActive && (targetInfo[8] & 2) != 0) {
                        if (targetInfo[0] == 0) {
                            dir = 1;
                        } else {
                            dir = -1;
                        }
                    } else if (controlledActor != null && targetInfo[0] == controlledInfo[0] && ballHolder != null) {
                        dir = ballHolderState[5] - targetState[5];
                    }
                }

                // Ease the horizontal look-ahead towards the facing direction
                if (!walkInActive && !jumpBallActive) {
                    if (dir > 0) {
                        lookAhead += (maxLookAhead >> 2);
                        if (ballOwnerInfo[0] == 1) {
                            if (lookAhead > 0) {
                                lookAhead = 0;
                            }
                        } else {
                            if (lookAhead > maxLookAhead) {
                                lookAhead = maxLookAhead;
                            }
                        }
                    } else {
                        lookAhead -= (maxLookAhead >> 2);
                        if (ballOwnerInfo[0] == 0) {
                            if (lookAhead < 0) {
                                lookAhead = 0;
                            }
                        } else {
                            if (lookAhead < -maxLookAhead) {
                                lookAhead = -maxLookAhead;
                            }
                        }
                    }
                } else {
                    if (dir > 0) {
                        lookAhead += (maxLookAhead >> 2);
                        if (lookAhead > maxLookAhead) {
                            lookAhead = maxLookAhead;
                        }
                    } else {
                        lookAhead -= (maxLookAhead >> 2);
                        if (lookAhead < 0) {
                            lookAhead = 0;
                        }
                    }
                }

                scrollCamera(
                        xShift + lookAhead,
                        yShift,
                        2
                );
                break;
            case 1:
                locatePoint(
                        targetSprite,
                        0, -1, 0,
                        false
                );

                xShift = targetState[14];
                yShift = targetState[15];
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

        int velocityStep, acceleration;

        // Index i: position, i + 2: remaining offset, i + 4: velocity, i + 6: acceleration
        for (int i = 0; i <= 1; i++) {
            if (cameraState[i + 2] == 0) {
                cameraState[i + 4] = 0;
                cameraState[i + 6] = 0;
            } else {
                if (i == 0) {
                    acceleration = 2;
                } else {
                    acceleration = 2;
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
                        cameraState[i + 6] += acceleration;

                        // While ballSprite is followed and stats[18] is 8, velocity snaps to that
                        // actor's value at 8 + i once acceleration would reach it.
                        if (cameraTarget == ballSprite) {
                            if (ballData[18] == 8
                                    && ballData[8 + i] <= cameraState[i + 4] + cameraState[i + 6]) {
                                cameraState[i + 4] = ballData[8 + i];
                                cameraState[i + 6] = 0;
                            }
                        }
                    } else {
                        if (cameraState[i + 6] > 0) {
                            cameraState[i + 6] = 0;
                        }
                        cameraState[i + 6] -= acceleration;
                    }

                    velocityStep = cameraState[i + 6];
                    if (velocityStep == 0 && cameraState[i + 6] != 0) {
                        velocityStep = -1;
                    }
                    cameraState[i + 4] += velocityStep;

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
                        cameraState[i + 6] -= acceleration;
                    } else {
                        if (cameraState[i + 6] < 0) {
                            cameraState[i + 6] = 0;
                        }
                        cameraState[i + 6] += acceleration;
                    }

                    velocityStep = cameraState[i + 6];
                    if (velocityStep == 0 && cameraState[i + 6] != 0) {
                        velocityStep = 1;
                    }
                    cameraState[i + 4] += velocityStep;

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
                cameraState[i + 2] -= cameraState[i + 4];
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

        if (bufferImage == null) {
            int xPos, yPos;
            if (cameraState == null) {
                xPos = 0;
                yPos = 0;
            } else {
                xPos = cameraState[0] & 7;
                yPos = cameraState[1] & 7;
            }
            int index = (yOff * mapCols) + xOff;
            int drawY = -yPos + originY;
            // Twenty-three columns cover 176 pixels plus a partly shown tile; drawing stops at the
            // end of the tile array.
            int cols = 23;
            int rows = 26;

            for (int row = 0; row < rows; row++) {
                int rowStart = index;
                int drawX = -xPos + originX;
                for (int col = 0; col < cols; col++) {
                    if (index >= mapTiles.length) {
                        return;
                    }

                    // Bits 0-12 hold the tile number and bits 13-14 the drawRegion transform. The
                    // background sheet is 32 pixels, or 4 tiles, wide. For example, tile 9 is read
                    // from sheet position (8, 16).
                    int tile = mapTiles[index] & 0x1fff;
                    int transform = (mapTiles[index] & 0x6000) >> 13;
                    int tileRow = tile >> 2;
                    g.drawRegion(tileSheet, tile - (tileRow << 2) << 3, tileRow << 3, 8, 8, transform, drawX, drawY, 20);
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
            int xOffset = xOff - bufferTileX;
            int yOffset = yOff - bufferTileY;
            Graphics bufferGraphics = bufferImage.getGraphics();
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

                drawTileRegion(bufferGraphics, startCol, endCol, startRow, endRow, index);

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

                drawTileRegion(bufferGraphics, startCol, endCol, startRow, endRow, index);
            }

            // The view is copied in up to four pieces when it straddles the buffer's wrap edge.
            // For example, with bufferWidth 192 and camera x 100, wrapX is 83. The copy then takes
            // 92 pixels from x 100 and 84 pixels from x 0.
            int srcX = cameraState[0] % bufferWidth;
            int srcY = cameraState[1] % bufferHeight;
            int wrapX = (srcX + 176 - 1) % bufferWidth;
            int wrapY = (srcY + 204 - 1) % bufferHeight;
            boolean wrappedX = false;
            boolean wrappedY = false;
            int firstWidth = bufferWidth - srcX;
            int firstHeight = bufferHeight - srcY;
            int pieceY = originY;
            int pieceHeight = firstHeight;
            // When bottomBarOnly is 0, nothing is drawn above letterboxHeight. The bottom always
            // stops at 204 - letterboxHeight. A height below 0 becomes 0, so setClip gets an empty
            // area.
            if (bottomBarOnly == 0 && pieceY < letterboxHeight) {
                pieceY = letterboxHeight;
            }
            if (pieceY + pieceHeight > 204 - letterboxHeight) {
                pieceHeight = 204 - letterboxHeight - pieceY;
            }
            if (pieceHeight < 0) {
                pieceHeight = 0;
            }
            g.setClip(
                    originX,
                    pieceY,
                    firstWidth,
                    pieceHeight
            );
            g.drawImage(
                    bufferImage,
                    -srcX + originX,
                    -srcY + originY,
                    20
            );

            if (wrapX < srcX) {
                wrappedX = true;
                pieceY = originY;
                pieceHeight = firstHeight;
                if (bottomBarOnly == 0 && pieceY < letterboxHeight) {
                    pieceY = letterboxHeight;
                }
                if (pieceY + pieceHeight > 204 - letterboxHeight) {
                    pieceHeight = 204 - letterboxHeight - pieceY;
                }
                if (pieceHeight < 0) {
                    pieceHeight = 0;
                }
                g.setClip(
                        firstWidth + originX,
                        pieceY,
                        wrapX + 1,
                        pieceHeight
                );
                g.drawImage(
                        bufferImage,
                        firstWidth + originX,
                        -srcY + originY,
                        20
                );
            }

            if (wrapY < srcY) {
                wrappedY = true;
                pieceY = firstHeight + originY;
                pieceHeight = wrapY + 1;
                if (bottomBarOnly == 0 && pieceY < letterboxHeight) {
                    pieceY = letterboxHeight;
                }
                if (pieceY + pieceHeight > 204 - letterboxHeight) {
                    pieceHeight = 204 - letterboxHeight - pieceY;
                }
                if (pieceHeight < 0) {
                    pieceHeight = 0;
                }
                g.setClip(
                        originX,
                        pieceY,
                        firstWidth,
                        pieceHeight
                );
                g.drawImage(
                        bufferImage,
                        -srcX + originX,
                        firstHeight + originY,
                        20
                );
            }

            if (wrappedX && wrappedY) {
                pieceY = firstHeight + originY;
                pieceHeight = wrapY + 1;
                if (bottomBarOnly == 0 && pieceY < letterboxHeight) {
                    pieceY = letterboxHeight;
                }
                if (pieceY + pieceHeight > 204 - letterboxHeight) {
                    pieceHeight = 204 - letterboxHeight - pieceY;
                }
                if (pieceHeight < 0) {
                    pieceHeight = 0;
                }
                g.setClip(
                        firstWidth + originX,
                        pieceY,
                        wrapX + 1,
                        pieceHeight
                );
                g.drawImage(
                        bufferImage,
                        firstWidth + originX,
                        firstHeight + originY,
                        20
                );
            }

            // Recorded only after the copy, so the next frame compares against what the buffer now
            // holds.
            bufferTileX = xOff;
            bufferTileY = yOff;
        }
    }

    public static void drawTileRegion(Graphics g,
            int startCol, int endCol,
            int startRow, int endRow, int startIndex) {

        int rows = endRow - startRow + 1;
        int cols = endCol - startCol + 1;
        // A tile at column c lands at (c * 8) % bufferWidth in the buffer, so regions that cross
        // the wrap edge continue at 0.
        int bufferY = (startRow << 3) % bufferHeight;
        for (int j = 0; j < rows; j++) {
            int rowStart = startIndex;
            int bufferX = (startCol << 3) % bufferWidth;
            for (int i = 0; i < cols; i++) {
                int tile = mapTiles[startIndex] & 0x1fff;
                int transform = (mapTiles[startIndex] & 0x6000) >> 13;
                // Each tile sets its own 8x8 clip, so a clip left by an earlier call does not hide
                // it.
                g.setClip(
                        bufferX,
                        bufferY,
                        8,
                        8
                );
                int tileRow = tile >> 2;
                g.drawRegion(
                        tileSheet,
                        tile - (tileRow << 2) << 3,
                        tileRow << 3,
                        8,
                        8,
                        transform,
                        bufferX,
                        bufferY,
                        20
                );
                startIndex++;
                bufferX += 8;
                if (bufferX + 8 > bufferWidth) {
                    bufferX = 0;
                }
            }
            startIndex = rowStart + mapCols;
            bufferY += 8;
            if (bufferY + 8 > bufferHeight) {
                bufferY = 0;
            }
        }
    }


    public static void paintGame(Graphics graphics, boolean animate) {
        // In state 3 the court is drawn only while dirty is set; in every other state it is
        // always drawn.
        if (phase != 3) {
            drawCourt(graphics, animate);
        } else if (dirty) {
            drawCourt(graphics, animate);
        }
        if (!walkInActive && phase != 6 && phase != 3) {
            paintHud(graphics);
        }
        if ((phase == 3 || phase == 6) && dirty) {
            drawBackground(graphics, (byte) 2);
        }
        if (walkInActive && panelState != 3) {
            Image barImage = primaryBarImage;
            Image capImage = primaryCapImage;
            int width = capImage.getWidth();
            // the panel slides in (state 0) or out (state 2) over four steps
            if (panelState == 0) {
                // With an 80-pixel image and stateTimer 2, 40 pixels show while sliding in and 40
                // remain while sliding out.
                width = stateTimer * width / 4;
            } else if (panelState == 2) {
                width -= stateTimer * width / 4;
            }
            int panelX;
            // Side 1 enters from the left edge and side 2 from the right edge of the 176-pixel
            // screen.
            if (panelSide == 1) {
                panelX = width - capImage.getWidth();
            } else {
                panelX = 176 - width;
            }
            drawBanner(graphics, true, panelSide == 2, panelX, 194, 36);
            // stateTimer keeps counting in state 1. A new slide needs it reset to 0 elsewhere.
            stateTimer++;
            if (panelState == 0) {
                if (stateTimer >= 4) {
                    panelState = 1;
                }
            } else if (panelState == 2 && stateTimer >= 4) {
                panelState = 3;
            }
        }
    }

    public static void drawCourt(Graphics graphics, boolean animate) {
        if (customBackground) {
            if ((phase == 9 || phase == 8) && (backgroundMode == 0 || backgroundMode == 3)) {
                drawMap(graphics);
            }
            drawBackground(graphics, backgroundMode);
        } else {
            drawMap(graphics);
        }
        graphics.setClip(0, 0, 176, 204);
        // shadows of the players
        for (int index = 8; index < actorCount; index++) {
            Object[] actor = (Object[]) actors[index];
            short[] state = (short[]) actor[2];
            drawShadow(graphics, actor, shadowImage);
            if (hasIndicator(actor)) {
                graphics.setClip(0, 0, 176, 204);
                Image indicator;
                // Bit 8 of currentTime picks the image, so the indicator alternates every 256 time
                // units.
                if ((currentTime >> 8 & 1L) == 0L) {
                    indicator = indicatorImage;
                } else {
                    indicator = indicatorBlinkImage;
                }
                locatePoint(actor, 2, -1, 0, false);
                // Anchor 33 is BOTTOM | HCENTER, so the indicator sits 3 pixels above the point in
                // state[14], state[15].
                graphics.drawImage(indicator, state[14] - cameraState[0], state[15] - cameraState[1] - 3, 33);
            }
        }
        if (controlledActor != null && phase != 2) {
            if (controlledActor == ballOwner) {
                drawShadow(graphics, (Object[]) controlledActor, ownerMarkerImage);
            } else {
                drawShadow(graphics, (Object[]) controlledActor, markerImage);
            }
        }
        // The order is rebuilt as 0 to actorCount-1 on every frame before sorting.
        for (int index = 0; index < actorCount; index++) {
            drawOrder[index] = (byte) index;
        }
        sortSprites();
        for (int index = 0; index < actorCount; index++) {
            // Index 5 has its own draw routine.
            if (drawOrder[index] == 5) {
                drawBall(graphics, (Object[]) actors[5], animate);
            } else if (drawOrder[index] >= 8) {
                Object[] actor = (Object[]) actors[drawOrder[index]];
                short[] state = (short[]) actor[2];
                short cameraX = 0;
                short cameraY = 0;
                if (cameraState != null && (state[16] == 0 || state[16] == 2)) {
                    cameraX = cameraState[0];
                    cameraY = cameraState[1];
                }
                short actorX = state[23];
                short actorY = state[24];
                // players outside the visible area are shown as an arrow at the screen edge
                if ((state[21] & 0x10) == 0 && state[16] == 0
                        && (actorX + 15 <= cameraX | cameraX + 176 <= actorX - 15) && state[0] < 8 + playerCount) {
                    if (phase != 2 && !walkInActive) {
                        Image arrow;
                        Image icon;
                        if (ballHolder == actor) {
                            // For the ball holder, the nearest actor in the block starting at 8 +
                            // playerCount is found by the larger of the x and y gaps. Within 30
                            // pixels the arrow becomes arrowImages[2].
                            int nearest = -1;
                            for (int opponent = 0; opponent < playerCount; opponent++) {
                                short[] opponentState = (short[]) ((Object[]) actors[8 + playerCount + opponent])[2];
                                int distanceX = state[5] - opponentState[5];
                                int distanceY = state[6] - opponentState[6];
                                if (distanceX < 0) {
                                    distanceX = -distanceX;
                                }
                                if (distanceY < 0) {
                                    distanceY = -distanceY;
                                }
                                int distance = distanceX > distanceY ? distanceX : distanceY;
                                if (distance < nearest || nearest == -1) {
                                    nearest = distance;
                                }
                            }
                            if (nearest <= 30) {
                                arrow = arrowImages[2];
                            } else {
                                arrow = arrowImages[0];
                            }
                            icon = playerIcon;
                        } else if (actor == controlledActor) {
                            arrow = arrowImages[2];
                            icon = controlledIcon;
                        } else {
                            arrow = arrowImages[1];
                            icon = playerIcon;
                        }
                        int offsetX = actorX - cameraX;
                        int arrowY = actorY - cameraY;
                        // Anchor 6 is VCENTER | LEFT. On the left edge the arrow uses transform 2,
                        // which mirrors it, and the icon sits 3 pixels further in.
                        boolean onRight = offsetX > 0;
                        int arrowX;
                        if (onRight) {
                            arrowX = 174 - arrow.getWidth();
                        } else {
                            arrowX = 2;
                        }
                        if (onRight) {
                            graphics.drawRegion(arrow, 0, 0, arrow.getWidth(), arrow.getHeight(), 0, arrowX, arrowY, 6);
                            graphics.drawImage(icon, arrowX + 4, arrowY, 6);
                        } else {
                            graphics.drawRegion(arrow, 0, 0, arrow.getWidth(), arrow.getHeight(), 2, arrowX, arrowY, 6);
                            graphics.drawImage(icon, arrowX + 7, arrowY, 6);
                        }
                    }
                    // The animation keeps advancing while the actor is shown only as an arrow.
                    if (animate) {
                        advanceFrame(actor);
                    }
                } else if (state[1] != 136 && state[1] != 138 && state[1] != 140 && state[1] != 135 && state[1] != 137 && state[1] != 139) {
                    draw(graphics, actor, animate);
                } else {
                    // These six animations are drawn in two passes: first the alternate animation
                    // held in state[38] and state[39] with alt rendering, then the real animation
                    // raised by a lift. The real animation and frame are saved here because
                    // setAnimation replaces them.
                    short animation = state[1];
                    short frame = state[3];
                    setAnimation(actor, state[38], state[39]);
                    setHold(actor, true);
                    draw(graphics, actor, animate);
                    // The frame reached by the alternate pass is stored back, so that pass
                    // continues from there on the next frame.
                    state[39] = state[3];
                    int lift;
                    // Lift in pixels for each alternate frame; any frame outside 1 to 7 uses 23.
                    switch (state[39]) {
                        case 1:
                            lift = 24;
                            break;
                        case 2:
                            lift = 27;
                            break;
                        case 3:
                            lift = 25;
                            break;
                        case 4:
                            lift = 24;
                            break;
                        case 5:
                            lift = 25;
                            break;
                        case 6:
                            lift = 26;
                            break;
                        case 7:
                            lift = 24;
                            break;
                        default:
                            lift = 23;
                            break;
                    }
                    if (((short[]) ((Object[]) actor[3])[0])[33] == 1) {
                        lift -= 2;
                    }
                    // lift scaled by depth on the court
                    int offset = -lift * 1000 * gridMid / (1000 * gridMid + state[6] * 500);
                    // The actor is shifted only for the second draw. The matching setPosition after it
                    // undoes the shift, so the two calls must stay paired.
                    setPosition(actor, 0, 0, -offset, 1);
                    setAnimation(actor, animation, frame);
                    setHold(actor, false);
                    draw(graphics, actor, animate);
                    setPosition(actor, 0, 0, offset, 1);
                }
            } else if (drawOrder[index] > 3 && (drawOrder[index] != 4 || ((short[]) ((Object[]) actors[drawOrder[index]])[2])[1] != 36)) {
                draw(graphics, (Object[]) actors[drawOrder[index]], animate);
            }
        }
        if (meterType != 0 && meterLength > 0) {
            // The meter is drawn only on frames where meterDelay is even, so it blinks during the
            // delay.
            if ((meterDelay & 1) == 0) {
                if (meterType == 1) {
                    int distance = meterRange - meterValue;
                    if (distance < 0) {
                        distance = -distance;
                    }
                    // Four images are chosen by distance from meterRange. With meterRange 20 and
                    // meterValue 15, the index is 5*4/20 = 1. A distance of meterRange or more is
                    // clamped to 3, and meterRange must not be zero.
                    int imageIndex = distance * 4 / meterRange;
                    if (imageIndex >= 4) {
                        imageIndex = 3;
                    }
                    graphics.drawImage(meterImages[imageIndex], ballData[23] - cameraState[0], ballData[24] - cameraState[1] - 8, 20);
                } else if (meterType == 2) {
                    Object[] meterSprite = (Object[]) actors[4];
                    if (((short[]) meterSprite[2])[18] != 0) {
                        // Setting meterValue to meterLength ends the meter. When no delay runs,
                        // the step below clamps it and, for type 2, releases the shot in the same
                        // frame.
                        meterValue = meterLength;
                    } else {
                        Object[] shooter = (Object[]) meterActor;
                        short[] shooterInfo = (short[]) ((Object[]) shooter[3])[0];
                        short[] shooterState = (short[]) shooter[2];
                        if (ballOwnerState[17] == 0 && ballOwnerInfo[0] == shooterInfo[0] && ballOwnerState[7] <= 0) {
                            int barX = shooterState[23] - 15 - cameraState[0];
                            int barY = shooterState[24] - 65 - 0 - cameraState[1];
                            if (controlledActor != null && shooterInfo[0] == controlledInfo[0] || gameState == 10) {
                                // Maps meterValue 0 to meterLength-1 onto 0 to 30 pixels, so
                                // meterLength must be above 1. With meterLength 16, a value of 8
                                // gives 16.
                                int markerX = 30 * meterValue / (meterLength - 1);
                                // A meterRange of 128 makes the zone the full 30 pixels.
                                int targetWidth = meterRange * 30 >> 7;
                                // Shift binds looser than + and -, so the green zone runs from (30
                                // - targetWidth) / 2 to (30 + targetWidth) / 2, both ends
                                // excluded. With meterRange 64, targetWidth is 15 and the zone is
                                // 7 to 22.
                                if (markerX > 30 - targetWidth >> 1 && markerX < 30 + targetWidth >> 1) {
                                    sparkleFrame++;
                                    if (sparkleFrame >= 6) {
                                        sparkleFrame = 0;
                                    }
                                } else {
                                    sparkleFrame = 0;
                                }
                                graphics.setClip(0, 0, 176, 204);
                                // gradient from red at both ends to green in the middle
                                int red = 255;
                                int green = 0;
                                int blue = 0;
                                // Steps of 17 per column take red from 255 toward 0 and green
                                // toward 255 over 15 columns. Each column is drawn from both ends
                                // toward the middle.
                                int redStep = (0 - red) / 15;
                                int greenStep = (255 - green) / 15;
                                int blueStep = (0 - blue) / 15;
                                for (int column = 0; column < 15; column++) {
                                    graphics.setColor(red << 16 | green << 8 | blue);
                                    // The end y equals barY, so each column is one pixel tall.
                                    graphics.drawLine(barX + column, barY, barX + column, barY + 1 - 1);
                                    graphics.drawLine(barX + 30 - column - 1, barY, barX + 30 - column - 1, barY + 1 - 1);
                                    red += redStep;
                                    green += greenStep;
                                    blue += blueStep;
                                }
                                graphics.setColor(0);
                                graphics.drawRect(barX - 1, barY - 1, 31, 2);
                                // The 17 by 17 clip shows one frame of the sparkle strip. Shifting
                                // the image left by sparkleFrame * 17 picks that frame.
                                graphics.setClip(barX - 8 + markerX, barY - 8, 17, 17);
                                graphics.drawImage(sparkleImage, barX - 8 + markerX - sparkleFrame * 17, barY - 8, 20);
                            }
                            graphics.setClip(0, 0, 176, 204);
                            setPosition(meterSprite, barX + 15, barY - 3, 0, 0);
                            draw(graphics, meterSprite, false);
                            if (meterDelay <= 0) {
                                // A key press starts a seven-frame delay and the shot is released
                                // when the delay reaches 2. meterValue does not advance while the
                                // delay runs, so the marker stays where it was pressed.
                                if ((inputFlags & 0x10020) != 0) {
                                    meterDelay = 7;
                                }
                            } else if (meterDelay == 2) {
                                releaseShot();
                                setHidden((Object[]) actors[4], true);
                            }
                        } else {
                            meterValue = meterLength;
                        }
                    }
                }
            }
            if (meterDelay > 0) {
                meterDelay--;
            } else {
                meterValue++;
                if (meterValue >= meterLength) {
                    meterValue = meterLength - 1;
                    if (meterType == 2) {
                        setHidden((Object[]) actors[4], true);
                        releaseShot();
                    }
                }
            }
        }
        if (gameState == 8 && possessionSide != -1 && isMeterFull(possessionSide) && phase == 1) {
            if (resetParticles) {
                for (int particle = 0; particle < 5; particle++) {
                    particleLives[particle] = 0;
                }
                resetParticles = false;
            }
            int centerX = ballData[23] - cameraState[0] + 4;
            int centerY = ballData[24] - cameraState[1] + 4;
            for (int particle = 0; particle < 5; particle++) {
                int bits = cRockTheRim.random.nextInt() & 0x7fffffff;
                if (particleLives[particle] <= 0) {
                    // spawn the particle at a random offset around the ball
                    particleLives[particle] = 5;
                    // Each axis takes 9 random bits above the low byte: 8 for a magnitude of 0 to
                    // 5 pixels and one for the sign.
                    int remaining = bits >> 8;
                    for (int axis = 0; axis < 2; axis++) {
                        int slot = (particle << 1) + axis;
                        particlePositions[slot] = (short) ((remaining & 0xff) * 5 / 255);
                        int shifted = remaining >> 8;
                        if ((shifted & 1) == 0) {
                            particlePositions[slot] = (short) -particlePositions[slot];
                        }
                        remaining = shifted >> 1;
                        if (axis == 0) {
                            particlePositions[slot] += centerX;
                        } else {
                            particlePositions[slot] += centerY;
                        }
                    }
                } else {
                    if (phase == 1) {
                        // Each of the three lowest random bits that is zero costs one life. A
                        // particle therefore loses 0 to 3 per frame and can drop below zero before
                        // it respawns on a later frame.
                        for (int bit = 0; bit < 3; bit++) {
                            if ((bits & 1) == 0) {
                                particleLives[particle]--;
                            }
                            bits >>= 1;
                        }
                    }
                    // Positions are stored as x, y pairs at 2 * particle and 2 * particle + 1.
                    int particleX = particlePositions[particle << 1];
                    int particleY = particlePositions[(particle << 1) + 1];
                    // Lives 1 and 2 show a 3x3 or 7x7 cut of particleImage around the particle.
                    // Every other life, including the spawn value 5, draws a single pixel.
                    switch (particleLives[particle]) {
                        case 1:
                            particleX--;
                            particleY--;
                            graphics.setClip(particleX, particleY, 3, 3);
                            graphics.drawImage(particleImage, particleX - 7, particleY, 20);
                            break;
                        case 2:
                            particleX -= 3;
                            particleY -= 3;
                            graphics.setClip(particleX, particleY, 7, 7);
                            graphics.drawImage(particleImage, particleX - 0, particleY, 20);
                            break;
                        default:
                            graphics.setClip(0, 0, 176, 204);
                            graphics.setColor(16749056);
                            graphics.drawLine(particleX, particleY, particleX, particleY);
                            break;
                    }
                }
            }
        } else {
            // Cleared lives make every particle respawn around the ball when the effect starts
            // again.
            resetParticles = true;
        }
        drawTransition(graphics);
        if (letterboxPhase == 2) {
            drawMessagePanel(graphics);
        }
        if (showTargetMarker) {
            short[] markerInfo = (short[]) ((Object[]) lastShooter[3])[0];
            Object[] target = (Object[]) actors[markerInfo[1]];
            locatePoint(target, 0, (short) 0, (short) 0, true);
            short[] targetState = (short[]) target[2];
            drawTargetMarker(graphics, targetState[14] - cameraState[0], targetState[15] - cameraState[1]);
        }
        if (cardCount2 > 0) {
            // Both timers count down by the time between frames and can end below zero.
            cardCount2 = (int) (cardCount2 - (currentTime - lastTime));
        }
        if (comboCount2 > 0) {
            comboCount2 = (int) (comboCount2 - (currentTime - lastTime));
        }
    }

    public static void setupInbound(int team) {
        int firstIndex;
        if (team == userSide) {
            firstIndex = 8;
        } else {
            firstIndex = 8 + playerCount;
        }
        Object[] first = (Object[]) actors[firstIndex];
        Object[] firstInfo = (Object[]) first[3];
        short[] firstStats = (short[]) firstInfo[0];
        Object[] second = (Object[]) actors[firstIndex + 1];
        Object[] secondInfo = (Object[]) second[3];
        short[] secondStats = (short[]) secondInfo[0];
        Object[] passer;
        short[] passerStats;
        // Of the first two actors of the team, the one with the lower stats[18] throws in; on a
        // tie the second one does.
        if (firstStats[18] < secondStats[18]) {
            passer = first;
            Object[] passerInfo = firstInfo;
            passerStats = firstStats;
        } else {
            passer = second;
            Object[] passerInfo = secondInfo;
            passerStats = secondStats;
        }
        int defenseStart;
        int offenseStart;
        if (passerStats[0] == userSide) {
            defenseStart = 8 + playerCount;
            offenseStart = 8;
        } else {
            defenseStart = 8;
            offenseStart = 8 + playerCount;
        }
        int sideSign;
        int facing;
        // Team 0 plays on the negative x sideSign, so zone x values are multiplied by sideSign. The passer
        // faces the other way from the rest.
        if (passerStats[0] == 0) {
            sideSign = -1;
            facing = 2;
        } else {
            sideSign = 1;
            facing = 0;
        }
        short[] passerZone = (short[]) inboundZones[1];
        short[] receiverZone = (short[]) inboundZones[2];
        short[] firstDefenderZone;
        short[] otherDefenderZone;
        // Which defender zone goes to the first defender is chosen at random.
        if ((cRockTheRim.random.nextInt() & 1) == 0) {
            firstDefenderZone = (short[]) inboundZones[3];
            otherDefenderZone = (short[]) inboundZones[4];
        } else {
            otherDefenderZone = (short[]) inboundZones[3];
            firstDefenderZone = (short[]) inboundZones[4];
        }
        int passerX = (passerZone[0] + passerZone[2] + 12) * sideSign;
        int passerY = passerZone[1] - 32;
        setState(passer, 70);
        resetMotion(passer);
        clearTarget(passer);
        resetMotion(passer);
        setPosition(passer, passerX, passerY, 0, 0);
        setFacing(passer, facing == 2 ? 0 : 2);
        for (int index = offenseStart; index < offenseStart + playerCount; index++) {
            if (actors[index] != passer) {
                // Masking to 16 bits keeps the random value non-negative, so % stays in 0 to
                // width-1. Zone widths and heights must not be zero.
                int x = (receiverZone[0] - (cRockTheRim.random.nextInt() & 0xffff) % receiverZone[2]) * sideSign;
                int y = receiverZone[1] + (cRockTheRim.random.nextInt() & 0xffff) % receiverZone[3];
                setState((Object[]) actors[index], 34);
                setPosition((Object[]) actors[index], x, y, 0, 0);
                setFacing((Object[]) actors[index], facing);
            }
        }
        for (int index = defenseStart; index < defenseStart + playerCount; index++) {
            short[] zone;
            if (index == defenseStart) {
                zone = firstDefenderZone;
            } else {
                zone = otherDefenderZone;
            }
            int y = zone[1] + (cRockTheRim.random.nextInt() & 0xffff) % zone[3];
            int baseX = 156;
            // Perspective scale is in 1/1024 units and (baseX - boardLeft) << 10 is shifted after
            // the subtraction. At y 0 the scale is 1024 and the defender stands at -(156 -
            // boardLeft); at y equal to gridHalf * gridMid the scale doubles and that
            // distance halves. The product must not be zero.
            int scale = 1024 + (y << 10) / (gridHalf * gridMid);
            int x = (-((baseX - boardLeft << 10) / scale) - (cRockTheRim.random.nextInt() & 0xffff) % zone[2]) * sideSign;
            setState((Object[]) actors[index], 34);
            setPosition((Object[]) actors[index], x, y, 0, 0);
            setFacing((Object[]) actors[index], facing);
            // Only the first defender gets state[29] set to 3.
            if (index == defenseStart) {
                ((short[]) ((Object[]) actors[index])[2])[29] = 3;
            }
        }
        setState((Object[]) actors[5], 0);
        for (int index = 6; index <= 7; index++) {
            Object[] actor = (Object[]) actors[index];
            setHidden(actor, true);
            setState(actor, 0);
            resetMotion(actor);
        }
        // Every player gets flag 0x40 in info entry 8, the same flag the jump ball sets when it
        // places players directly.
        for (int index = 8; index < actorCount; index++) {
            ((short[]) ((Object[]) ((Object[]) actors[index])[3])[0])[8] |= 0x40;
        }
        inboundPending = true;
        resetParticles = true;
        letterboxPhase = 0;
        letterboxHeight = 0;
        snapCamera = true;
        customBackground = false;
    }

    public static void setupJumpBall(boolean animate) {
        Object[] homeJumper = null;
        short homeHeight = -1;
        byte homeRating = -1;
        Object[] awayJumper = null;
        short awayHeight = -1;
        byte awayRating = -1;
        // pick the jumper of each team by height, then by rating
        for (int index = 0; index < playerCount << 1; index++) {
            Object[] actor = (Object[]) actors[8 + index];
            Object[] info = (Object[]) actor[3];
            short[] stats = (short[]) info[0];
            byte[] ratings = (byte[]) info[2];
            if (stats[0] == 0) {
                if (stats[16] > homeHeight || stats[16] == homeHeight && ratings[10] > homeRating) {
                    homeHeight = stats[16];
                    homeRating = ratings[10];
                    homeJumper = actor;
                }
            } else if (stats[16] >= awayHeight || stats[16] == awayHeight && ratings[10] > awayRating) {
                awayHeight = stats[16];
                awayRating = ratings[10];
                awayJumper = actor;
            }
        }
        // Each team needs at least one actor here, or the jumper is still null.
        short[] homeStats = (short[]) ((Object[]) homeJumper[3])[0];
        short[] awayStats = (short[]) ((Object[]) awayJumper[3])[0];
        setState((Object[]) actors[5], 12);
        short[] centerZone = (short[]) jumpBallZones[1];
        short[] teammateZones = (short[]) jumpBallZones[2];
        // Jumpers stand at the centre of centerZone, with home mirrored through the origin. Zone x
        // 10 and width 20 give away x 20 and home x -20.
        short homeX = (short) -(centerZone[0] + (centerZone[2] >> 1));
        short homeY = (short) -(centerZone[1] + (centerZone[3] >> 1));
        short awayX = (short) (centerZone[0] + (centerZone[2] >> 1));
        short awayY = (short) (centerZone[1] + (centerZone[3] >> 1));
        if (animate) {
            setPosition(homeJumper, homeX, homeY, 0, 0);
            setPosition(awayJumper, awayX, awayY, 0, 0);
        } else {
            // Without animation, positions go straight into stats[2] and stats[3] and flag 0x40 is
            // set instead of calling setPosition.
            homeStats[2] = homeX;
            homeStats[3] = homeY;
            awayStats[2] = awayX;
            awayStats[3] = awayY;
            homeStats[8] |= 0x40;
            awayStats[8] |= 0x40;
        }
        // Picks one of four 4-short rectangles in teammateZones, at offset 0, 4, 8 or 12.
        int zoneOffset = (cRockTheRim.random.nextInt() & 3) << 2;
        int awayStart = 8 + playerCount;
        int teammateX = teammateZones[zoneOffset + 0] + (teammateZones[zoneOffset + 2] >> 1);
        int teammateY = teammateZones[zoneOffset + 1] + (teammateZones[zoneOffset + 3] >> 1);
        Object[] homeTeammate = findTeammate(homeJumper);
        short[] homeTeammateStats = (short[]) ((Object[]) homeTeammate[3])[0];
        Object[] awayTeammate = findTeammate(awayJumper);
        short[] awayTeammateStats = (short[]) ((Object[]) awayTeammate[3])[0];
        if (animate) {
            setPosition(homeTeammate, -teammateX, -teammateY, 0, 0);
            setPosition(awayTeammate, teammateX, teammateY, 0, 0);
        } else {
            homeTeammateStats[2] = (short) -teammateX;
            homeTeammateStats[3] = (short) -teammateY;
            homeTeammateStats[8] |= 0x40;
            awayTeammateStats[2] = (short) teammateX;
            awayTeammateStats[3] = (short) teammateY;
            awayTeammateStats[8] |= 0x40;
        }
        jumpers[0] = homeJumper;
        jumpers[1] = awayJumper;
        jumpBallActive = true;
        turnLimit = 3;
        if (animate) {
            cameraTarget = ballSprite;
        }
    }

    public static void updatePanel() {
        if (!walkInActive) {
            return;
        }
        int previousSide = panelSide;
        // A focus actor whose info entry 1 is 7 gets the panel on side 1, all others on side 2.
        if (((short[]) ((Object[]) ((Object[]) actors[focusActorIndex])[3])[0])[1] == 7) {
            panelSide = 1;
        } else {
            panelSide = 2;
        }
        if (panelMode == 2) {
            // Actor index 8 maps to table entry 3, so focusActorIndex must be at least 8.
            messageText = (byte[]) matchTexts[3 + focusActorIndex - 8];
            measureTextArea();
        } else {
            showPlayerInfo(((short[]) ((Object[]) ((Object[]) actors[focusActorIndex])[3])[0])[34], 5);
            // The slide restarts only when the side changed.
            if (previousSide != panelSide) {
                stateTimer = 0;
                panelState = 0;
            }
        }
    }

    /**
     * Shows text id of text bank bank in the side panel and sizes the panel to it. The panel's
     * side is left as it is.
     */
    public static void showPlayerInfo(int id, int bank) {
        messageText = getStringBytes(bank, id);
        measureTextArea();
    }


	/**
	 * Reads records of key byte k (0 to 12), count byte, then count big-endian shorts into
	 * tables[1 + k], with tables[0] holding the 13 counts. Rows whose key never appears stay null
	 * with count 0, and a repeated key replaces the earlier row. resId -1 returns this empty
	 * skeleton without reading anything; splitTables uses it for new groups.
	 */
	public static Object[] loadTables(int resId) {
		Object[] tables = new Object[14];
		byte[] counts = new byte[13];
		tables[0] = counts;
		if (resId == -1) return tables;
		byte[] data = readResource(resId, true, false, false);
		int i = 0, n = data.length;
		while (i < n) {
			byte k = data[i++];
			counts[k] = data[i++];
			short[] row = new short[counts[k]];
			tables[1 + k] = row;
			for (int j = 0; j < counts[k]; j++) {
				// Masking stops the sign extension of each byte; for example 0x01 0x2C gives 300.
				row[j] = (short) (((data[i] & 0xFF) << 8) | (data[i + 1] & 0xFF));
				i += 2;
			}
		}
		return tables;
	}

	public static short getShort(int bank, int slot) {
		return ((short[]) bankResources[bank])[slot];
	}

	public static boolean isLocked(int listIndex) {
		return false;
	}

	public static void applyPackedTables(byte[] data, int pos) {
		storeSlot((short[]) currentGroup[5], data, 23, 0, pos, 1);
		storeSlot((short[]) currentGroup[8], data, 1, 0, pos, 1);
	}

	public static void storeSlot(short[] table, byte[] src, int srcIndex, int from, int to, int inc) {
		// A source byte of -1 means no entry, and both the table and src are left untouched.
		if (src[srcIndex] == -1) return;
		short resourceIndex = ((src[srcIndex] == -1) ? -1 : (short) (src[srcIndex] & 0xFF));
		short value = (short) (resourceSlots[resourceIndex] & 0xFF);
		int i = from;
		// The search stops at the first slot already holding value, or at index to. When value is
		// absent it is written at table[to], so the table needs at least to + 1 slots.
		for (; i < to && table[i] != value; i += inc);
		table[i] = value;
		byte index = (byte) i;
		// From here src[srcIndex] holds a slot index rather than a resourceSlots index, so a second
		// call on the same src looks up a different value.
		src[srcIndex] = index;
	}

	/**
	 * Picks a frame id for zone situation and loads its bytes into messageText. It does nothing while
	 * messageTimer is positive or the menu is open.
	 */
	public static void pickCommentary(int situation, int screenX) {
		if (messageTimer > 0 || walkInActive) return;
		// Masking to 8 bits keeps rnd in 0 to 255 even for a negative nextInt. The low bit then
		// skips half the calls, and the shift leaves 0 to 127 for the choices below.
		int rnd = cRockTheRim.random.nextInt() & 0xFF;
		if ((rnd & 0x1) != 0) return;
		rnd >>= 1;
		int textId = -1;
		switch (situation) {
			case 1: {
				switch (rnd % 6) {
					case 1: {
						textId = 176;
						break;
					}
					case 2: {
						textId = 186;
						break;
					}
					case 3: {
						textId = 202;
						break;
					}
					case 4: {
						textId = 225;
						break;
					}
					case 5: {
						textId = 233;
						break;
					}
					default: {
						textId = 155;
						break;
					}
				}
				break;
			}
			case 2: {
				switch (rnd % 21) {
					case 1: {
						textId = 155;
						break;
					}
					case 2: {
						textId = 274;
						break;
					}
					case 3: {
						textId = 289;
						break;
					}
					case 4: {
						textId = 322;
						break;
					}
					case 5: {
						textId = 176;
						break;
					}
					case 6: {
						textId = 339;
						break;
					}
					case 7: {
						textId = 360;
						break;
					}
					case 8: {
						textId = 377;
						break;
					}
					case 9: {
						textId = 392;
						break;
					}
					case 10: {
						textId = 406;
						break;
					}
					case 11: {
						textId = 447;
						break;
					}
					case 12: {
						textId = 467;
						break;
					}
					case 13: {
						textId = 474;
						break;
					}
					case 14: {
						textId = 496;
						break;
					}
					case 15: {
						textId = 508;
						break;
					}
					case 16: {
						textId = 516;
						break;
					}
					case 17: {
						textId = 545;
						break;
					}
					case 18: {
						textId = 563;
						break;
					}
					case 19: {
						textId = 225;
						break;
					}
					case 20: {
						textId = 233;
						break;
					}
					default: {
						textId = 246;
						break;
					}
				}
				break;
			}
			case 3: {
				switch (rnd % 27) {
					case 1: {
						textId = 274;
						break;
					}
					case 2: {
						textId = 289;
						break;
					}
					case 3: {
						textId = 322;
						break;
					}
					case 4: {
						textId = 176;
						break;
					}
					case 5: {
						textId = 339;
						break;
					}
					case 6: {
						textId = 360;
						break;
					}
					case 7: {
						textId = 586;
						break;
					}
					case 8: {
						textId = 202;
						break;
					}
					case 9: {
						textId = 621;
						break;
					}
					case 10: {
						textId = 639;
						break;
					}
					case 11: {
						textId = 392;
						break;
					}
					case 12: {
						textId = 621;
						break;
					}
					case 13: {
						textId = 670;
						break;
					}
					case 14: {
						textId = 406;
						break;
					}
					case 15: {
						textId = 447;
						break;
					}
					case 16: {
						textId = 467;
						break;
					}
					case 17: {
						textId = 699;
						break;
					}
					case 18: {
						textId = 742;
						break;
					}
					case 19: {
						textId = 780;
						break;
					}
					case 20: {
						textId = 496;
						break;
					}
					case 21: {
						textId = 516;
						break;
					}
					case 22: {
						textId = 545;
						break;
					}
					case 23: {
						textId = 804;
						break;
					}
					case 24: {
						textId = 804;
						break;
					}
					case 25: {
						textId = 225;
						break;
					}
					case 26: {
						textId = 233;
						break;
					}
					default: {
						textId = 155;
						break;
					}
				}
				break;
			}
			case 4: {
				switch (rnd % 3) {
					case 1: {
						textId = 225;
						break;
					}
					case 2: {
						textId = 233;
						break;
					}
					default: {
						textId = 467;
						break;
					}
				}
				break;
			}
			case 5: {
				switch (rnd % 7) {
					case 1: {
						textId = 377;
						break;
					}
					case 2: {
						textId = 840;
						break;
					}
					case 3: {
						textId = 447;
						break;
					}
					case 4: {
						textId = 847;
						break;
					}
					case 5: {
						textId = 863;
						break;
					}
					case 6: {
						textId = 889;
						break;
					}
					default: {
						textId = 813;
						break;
					}
				}
				break;
			}
			case 6: {
				switch (rnd % 6) {
					case 0: {
						textId = 813;
						break;
					}
					case 1: {
						textId = 840;
						break;
					}
					case 2: {
						textId = 889;
						break;
					}
				}
				break;
			}
			case 7: {
				switch (rnd % 8) {
					case 0: {
						textId = 813;
						break;
					}
					case 1: {
						textId = 840;
						break;
					}
					case 2: {
						textId = 903;
						break;
					}
					case 3: {
						textId = 889;
						break;
					}
				}
				break;
			}
			case 8: {
				switch (rnd % 10) {
					case 1: {
						textId = 914;
						break;
					}
					case 2: {
						textId = 813;
						break;
					}
					case 3: {
						textId = 202;
						break;
					}
					case 4: {
						textId = 377;
						break;
					}
					case 5: {
						textId = 840;
						break;
					}
					case 6: {
						textId = 447;
						break;
					}
					case 7: {
						textId = 496;
						break;
					}
					case 8: {
						textId = 932;
						break;
					}
					case 9: {
						textId = 942;
						break;
					}
					default: {
						textId = 496;
						break;
					}
				}
				break;
			}
			case 9: {
				switch (rnd % 13) {
					case 1: {
						textId = 289;
						break;
					}
					case 2: {
						textId = 322;
						break;
					}
					case 3: {
						textId = 176;
						break;
					}
					case 4: {
						textId = 956;
						break;
					}
					case 5: {
						textId = 339;
						break;
					}
					case 6: {
						textId = 496;
						break;
					}
					case 7: {
						textId = 903;
						break;
					}
					case 8: {
						textId = 508;
						break;
					}
					case 9: {
						textId = 176;
						break;
					}
					case 10: {
						textId = 545;
						break;
					}
					case 11: {
						textId = 225;
						break;
					}
					case 12: {
						textId = 233;
						break;
					}
					default: {
						textId = 274;
						break;
					}
				}
				break;
			}
			case 15: {
				switch (rnd % 7) {
					case 1: {
						textId = 972;
						break;
					}
					case 2: {
						textId = 1010;
						break;
					}
					case 3: {
						textId = 1039;
						break;
					}
					case 4: {
						textId = 1087;
						break;
					}
					case 5: {
						textId = 1114;
						break;
					}
					case 6: {
						textId = 1136;
						break;
					}
					default: {
						textId = 447;
						break;
					}
				}
				break;
			}
			case 17: {
				switch (rnd % 4) {
					case 1: {
						textId = 1171;
						break;
					}
					case 2: {
						textId = 1210;
						break;
					}
					case 3: {
						textId = 1241;
						break;
					}
					default: {
						textId = 447;
						break;
					}
				}
				break;
			}
			case 18: {
				switch (rnd % 11) {
					case 1: {
						textId = 447;
						break;
					}
					case 2: {
						textId = 972;
						break;
					}
					case 3: {
						textId = 1136;
						break;
					}
					case 4: {
						textId = 1010;
						break;
					}
					case 5: {
						textId = 1039;
						break;
					}
					case 6: {
						textId = 1273;
						break;
					}
					case 7: {
						textId = 1315;
						break;
					}
					case 8: {
						textId = 1087;
						break;
					}
					case 9: {
						textId = 1353;
						break;
					}
					case 10: {
						textId = 1368;
						break;
					}
					default: {
						textId = 639;
						break;
					}
				}
				break;
			}
			case 19: {
				// This tests bit 1 of the original draw, since bit 0 was already shifted out.
				if ((rnd & 0x1) == 0) {
					textId = 1414;
				} else {
					textId = 176;
				}
				break;
			}
			case 20: {
				switch (rnd % 3) {
					case 1: {
						textId = 1471;
						break;
					}
					case 2: {
						textId = 903;
						break;
					}
					default: {
						textId = 1442;
						break;
					}
				}
				break;
			}
		}
		// textId stays -1 for zones not listed here and for remainders 3 to 5 of zone 6 and 4 to 7
		// of zone 7. In those cases messageText and panelSide keep their earlier values.
		if (textId != -1) {
			messageText = getStringBytes(4, textId);
			panelSide = ((screenX > 88) ? 1 : 2);
		}
	}

	/**
	 * Splits a loadTables result into groups chosen by resourceBanks. groups[0..8] are per-group
	 * tables in loadTables layout, groups[9] holds each entry's index in its input row, and
	 * groups[10] keeps the input counts. For example, row 2 = [a, b, c] with groups [3, 5, 3] gives
	 * group 3 row 2 = [E(a), E(c)] with positions [0, 2].
	 */
	public static Object[] splitTables(Object[] input) {
		Object[] groups = new Object[11];
		Object[] positions = new Object[9];
		groups[10] = input[0];
		groups[9] = positions;
		byte[] counts = (byte[]) input[0];
		int i;
		byte group;
		// Count the entries of each row per record group
		for (i = 0; i < 13; i++) {
			short[] inputRow = (short[]) input[1 + i];
			int n = counts[i];
			int j = 0;
			while (j < n) {
				if (inputRow[j] == -1) {
					group = 6;
				} else {
					// resourceBanks must yield 0 to 8, and entries of -1 go to group 6.
					group = resourceBanks[inputRow[j]];
				}
				Object[] groupTables = (Object[]) groups[group];
				if (groupTables == null) {
					groupTables = loadTables(-1);
					groups[group] = groupTables;
					positions[group] = new Object[13];
				}
				((byte[]) groupTables[0])[i]++;
				j++;
			}
		}
		// Allocate the rows, marking free slots with -2
		for (i = 0; i < 9; i++) {
			Object[] groupTables = (Object[]) groups[i];
			if (groupTables != null) {
				byte[] groupCounts = (byte[]) groupTables[0];
				Object[] groupPositions = (Object[]) positions[i];
				for (int j = 0; j < 13; j++) {
					short[] groupRow = new short[groupCounts[j]];
					groupPositions[j] = new short[groupCounts[j]];
					groupTables[1 + j] = groupRow;
					for (int k = 0; k < groupCounts[j]; k++) {
						// -2 marks a free slot, and the fill pass takes the first one.
						groupRow[k] = -2;
					}
				}
			}
		}
		// Fill each entry into the first free slot of its group, remembering its original position
		for (i = 0; i < 13; i++) {
			short[] inputRow = (short[]) input[1 + i];
			int n = counts[i];
			int slot = 0;
			for (int j = 0; j < n; j++) {
				byte entryGroup;
				if (inputRow[j] == -1) {
					entryGroup = 6;
					slot = -1;
				} else {
					entryGroup = resourceBanks[inputRow[j]];
					slot = (resourceSlots[inputRow[j]] & 0xFF);
				}
				Object[] groupTables = (Object[]) groups[entryGroup];
				Object[] groupPositions = (Object[]) positions[entryGroup];
				short[] groupRow = (short[]) groupTables[1 + i];
				short[] positionRow = (short[]) groupPositions[i];
				// This loop has no bound because the counting pass reserved exactly one slot per
				// entry. Filling from slot 0 keeps each group row in input order.
				for (int k = 0; ; k++) {
					if (groupRow[k] == -2) {
						groupRow[k] = (short) slot;
						positionRow[k] = (byte) j;
						break;
					}
				}
			}
		}
		return groups;
	}

	/**
	 * Rebuilds the input rows from the split groups kept in resourceGroups, placing each entry back
	 * at its recorded position.
	 */
	public static Object[] mergeTables() {
		Object[] merged = new Object[14];
		byte[] inputCounts = (byte[]) resourceGroups[10];
		merged[0] = inputCounts;
		for (int i = 0; i < 13; i++) {
			merged[1 + i] = new Object[inputCounts[i]];
		}
		Object[] positions = (Object[]) resourceGroups[9];
		for (int i = 0; i < 9; i++) {
			Object[] groupPositions = (Object[]) positions[i];
			if (groupPositions != null) {
				Object[] groupTables = (Object[]) resourceGroups[i];
				byte[] groupCounts = (byte[]) groupTables[0];
				for (int j = 0; j < 13; j++) {
					// Rows 0, 6 and 9 are not copied back, so their entries in merged stay null.
					if (j != 0 & j != 6 && j != 9) {
						// Inner position rows have no count slot in front, hence groupPositions[j] rather than
						// groupPositions[1 + j].
						short[] positionRow = (short[]) groupPositions[j];
						Object[] groupItems = (Object[]) groupTables[1 + j];
						Object[] mergedItems = (Object[]) merged[1 + j];
						for (int k = 0; k < groupCounts[j]; k++) {
							mergedItems[positionRow[k]] = groupItems[k];
						}
					}
				}
			}
		}
		// resourceGroups is consumed here, so a second call fails on the null at the first read.
		resourceGroups = null;
		return merged;
	}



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
        if (screenState == 12) {
            itemCount = 5;
            darkBackground = true;
        } else if (screenState == 1) {
            itemCount = 8;
            title = getStringBytes(0, 53);
        } else if (screenState == 4) {
            itemCount = 2;
            title = getStringBytes(0, 545);
            boxed = true;
            darkBackground = true;
        } else if (screenState != 5 && screenState != 7 && screenState != 8 && screenState != 9 && screenState != 10) {
            if (screenState == 15) {
                itemCount = 2;
                title = getStringBytes(6, 844);
                boxed = true;
                darkBackground = true;
            } else if (screenState == 6) {
                itemCount = 2;
                title = getStringBytes(0, 580);
                boxed = true;
                darkBackground = true;
                leftSoftKeyText = getStringBytes(0, 19);
                rightSoftKeyText = getStringBytes(0, 0);
            } else if (screenState != 11 && screenState != 14) {
                if (screenState == 2) {
                    itemCount = 7;
                    title = getStringBytes(0, 78);
                } else if (screenState == 13) {
                    itemCount = 7;
                    darkBackground = true;
                } else if (screenState == 16) {
                    itemCount = 2;
                    darkBackground = true;
                }
            } else {
                itemCount = 3;
                title = getStringBytes(0, 559);
                boxed = true;
                darkBackground = true;
                leftSoftKeyText = getStringBytes(0, 19);
                rightSoftKeyText = getStringBytes(0, 0);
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
            listHeight = itemCount * 11 + getFontHeight(graphics, 1);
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
            listHeight = (visibleCount - 1) * 11 + getFontHeight(graphics, 1);
            textY = 102 - (listHeight >> 1);
            title = null;
            anchor = 1;
            highlightX = 0;
            highlightWidth = 176;
        }

        // 统计被隐藏的菜单项
        int hiddenCount = 0;
        for (int item = 0; item < itemCount; item++) {
            if (isItemHidden(item)) {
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
            if (!isItemHidden(item)) {
                shownItems[fill++] = item;
            }
        }

        // selectedRow stays 0 when selection is a hidden item, and the window is then placed as
        // if the first shown row were selected.
        for (int row = 0; row < shownCount; row++) {
            if (shownItems[row] == selection) {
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
                Object[] font = (Object[]) fonts[1];
                Image[] fontImages = (Image[]) font[2];
                // font[1] is the image the font set draws with. The title is drawn in style 2, and
                // style 0 must be restored before the list, or every item would inherit the title
                // style.
                font[1] = fontImages[2];
                drawAlignedText(graphics, 1, title, textX, textY - 2, 0x10 | anchor);
                textY += 13;
                font[1] = fontImages[0];
            } else {
                drawAlignedText(graphics, 0, title, 6, 7, 6);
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
            // up arrow moves up and the down arrow moves down by the same offset. menuFrame is
            // advanced once per call below.
            if ((menuFrame & 7) < 4) {
                arrowOffset = menuFrame & 3;
            } else {
                arrowOffset = 4 - (menuFrame & 3);
            }
            graphics.drawRegion(smallArrowImage, 0, 0, 7, 5, 0, textX, textY - 6 - arrowOffset, 0x20 | anchor);
        }

        for (int row = firstRow; row <= lastRow; row++) {
            int item = shownItems[row];
            if (gameState == 3 && screenState == 1) {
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
            } else if (gameState == 8 && screenState == 12) {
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
            } else if (screenState != 4 && screenState != 5 && screenState != 6 && screenState != 7 && screenState != 8 && screenState != 9 && screenState != 10) {
                if (screenState == 15) {
                    int textId;
                    switch (item) {
                        case 1:
                            textId = 53;
                            break;
                        default:
                            switch (gameMode) {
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
                } else if (screenState != 11 && screenState != 14) {
                    if (screenState == 16) {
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
                                    if (optionFlags[flagIndex]) {
                                        label = concatBytes(name, getStringBytes(0, 37));
                                    } else {
                                        label = concatBytes(name, getStringBytes(0, 42));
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
            boolean blinking = gameState == 3 && screenState == 1 && item == 5;
            // The blink mark on main-menu item 5 shows only while linksMarkedNew is set, for currentTime
            // values 0-499 of every 1024 ms. wrapAndDrawText is called here only to measure, and
            // the wrapped height comes back in the upper 16 bits.
            if (blinking && linksMarkedNew && (currentTime & 0x3ffL) < 500L) {
                graphics.setClip(0, 0, 176, 204);
                textHeight = wrapAndDrawText(graphics, 1, label, -1, -1, 20, 104, true, 1, getFontHeight(graphics, 1) + 2) >> 16;
                graphics.drawImage(newMarkImage, textX + 7, textY + (textHeight >> 1) - 1, 6);
            }

            int fontStyle;
            // The highlight follows selection, the real item index, not the screen row.
            if (item == selection) {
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
                        textHeight = wrapAndDrawText(graphics, 1, label, -1, -1, 20, 104, true, 1, getFontHeight(graphics, 1) + 2) >> 16;
                    }
                    // On gameState 3, labels wrap to width 104, so the highlight grows by the
                    // extra lines. A one-line label measures font height + 2 and adds nothing.
                    highlightHeight += textHeight - getFontHeight(graphics, 1) - 2;
                    highlightY++;
                }
                graphics.fillRect(highlightX, highlightY - 1, highlightWidth, highlightHeight);
                fontStyle = 1;
            } else if (blinking) {
                fontStyle = 3;
            } else {
                fontStyle = 0;
            }
            Object[] font = (Object[]) fonts[1];
            Image[] fontImages = (Image[]) font[2];
            // Style 1 is for the selected item, 3 for the blinking item and 0 otherwise. It is
            // reset to 0 right after drawing so later text is unaffected.
            font[1] = fontImages[fontStyle];
            if (gameState == 3) {
                // The step after a wrapped label is its measured height minus one line, plus the
                // usual 11 added below.
                textY += (wrapAndDrawText(graphics, 1, label, textX, textY + 1, 0x10 | anchor, 104, false, 1, getFontHeight(graphics, 1) + 2) >> 16)
                        - getFontHeight(graphics, 1) - 2;
            } else {
                drawAlignedText(graphics, 1, label, textX, textY + 1, 0x10 | anchor);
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
            graphics.drawRegion(smallArrowImage, 0, 0, 7, 5, 1, textX, textY + 1 + arrowOffset, 0x10 | anchor);
        }
        menuFrame++;

        // 软键文字
        if (screenState != 1 && screenState != 4) {
            if (screenState != 12 && screenState != 16) {
                if (screenState != 2 && screenState != 13) {
                    leftSoftKeyText = getStringBytes(0, 19);
                    rightSoftKeyText = getStringBytes(0, 0);
                } else {
                    leftSoftKeyText = getStringBytes(0, 65);
                    rightSoftKeyText = getStringBytes(0, 0);
                }
            } else {
                leftSoftKeyText = getStringBytes(0, 521);
                rightSoftKeyText = getStringBytes(0, 0);
            }
        } else {
            leftSoftKeyText = null;
            rightSoftKeyText = getStringBytes(0, 0);
        }

        boolean playSelectSound;
        // The confirm sound is dropped only for settings item 1 while optionFlags[0] is set. Toggling
        // that item stops the playing sound and then plays sound 0 itself.
        if (screenState != 2 && screenState != 13 || selection != 1) {
            playSelectSound = true;
        } else {
            playSelectSound = !optionFlags[0];
        }
        int action = handleInput(itemCount, 20500, 41280, true, playSelectSound);
        if (action == 4) {
            if (gameState == 3 && screenState == 1) {
                switch (selection) {
                    case 0:
                        {
                            // This uses only the low 8 random bits. Bit 0 picks matchSettings[1] (0 →
                            // column 11, 1 → column 3). Bits 1-2 set optionFlags[2] unless both are
                            // zero, a 3 in 4 chance. Example: random 6 gives matchSettings[1] 0,
                            // matchSettings[2] 11 and optionFlags[2] true.
                            int random = cRockTheRim.random.nextInt() & 0xff;
                            optionFlags[3] = true;
                            matchSettings[1] = (short) ((random & 1) == 0 ? 0 : 1);
                            int rest = random >> 1;
                            if (matchSettings[1] == 0) {
                                matchSettings[2] = 11;
                            } else {
                                matchSettings[2] = 3;
                            }
                            matchSettings[3] = 1;
                            optionFlags[2] = (rest & 3) != 0;
                            courtIndex = 3;
                            gameMode = 0;
                            // Once skipTutorialQuestion is set, which "no" in dialog 6 does, modes 0-2
                            // go straight back and dialog 6 is not shown again.
                            if (skipTutorialQuestion) {
                                startChosenMode();
                                break;
                            }
                            setSelection(6, 0);
                            break;
                        }
                    case 1:
                        matchSettings[1] = 0;
                        matchSettings[2] = 11;
                        gameMode = 1;
                        if (skipTutorialQuestion) {
                            startChosenMode();
                            break;
                        }
                        setSelection(6, 0);
                        break;
                    case 2:
                        matchSettings[1] = 0;
                        matchSettings[2] = 11;
                        gameMode = 2;
                        updateStageProgress();
                        if (skipTutorialQuestion) {
                            startChosenMode();
                            break;
                        }
                        setSelection(6, 0);
                        break;
                    case 3:
                        gameMode = -1;
                        courtIndex = 3;
                        // Both paths into buildGameSetup(10, null) set idleStartMillis to -1
                        // first.
                        idleStartMillis = -1L;
                        buildGameSetup(10, null);
                        break;
                    case 4:
                        setSelection(2, 0);
                        break;
                    case 5:
                        if (linksMarkedNew) {
                            linksMarkedNew = false;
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
            } else if (gameState == 8 && screenState == 12) {
                switch (selection) {
                    case 0:
                        phase = phaseBeforePause;
                        if (walkInActive) {
                            leftSoftKeyText = null;
                            rightSoftKeyText = getStringBytes(0, 164);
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
            } else if (screenState == 4) {
                // "Yes" (item 0) sets optionFlags[0] and "no" clears it. The change is marked dirty
                // before leaving.
                optionFlags[0] = selection == 0;
                markDirty();
                enterScene(2, -1, null);
            } else if (screenState == 5) {
                if (selection == 0) {
                    eraseProgress();
                }
                setSelection(2, -1);
            } else if (screenState == 6) {
                if (selection == 0) {
                    idleStartMillis = -1L;
                    buildGameSetup(10, null);
                } else {
                    skipTutorialQuestion = true;
                    markDirty();
                    startChosenMode();
                }
            } else if (screenState == 7) {
                if (selection == 0) {
                    enterScene(14, -1, null);
                } else {
                    setSelection(12, -1);
                }
            } else if (screenState == 10) {
                if (selection == 0) {
                    enterScene(14, -1, null);
                } else {
                    setSelection(1, -1);
                }
            } else if (screenState == 8) {
                if (selection == 0) {
                    enterScene(3, -1, null);
                } else if (gameState == 10) {
                    // The current phase is stored as a negative selection so that phase =
                    // -selection - 1 recovers it. Example: phase 2 gives selection -3.
                    selection = -phase - 1;
                    phase = 0;
                    rightSoftKeyText = getStringBytes(6, 0);
                    leftSoftKeyText = getStringBytes(0, 53);
                } else {
                    setSelection(12, -1);
                }
            } else if (screenState == 15) {
                switch (selection) {
                    case 1:
                        enterScene(3, -1, null);
                        break;
                    default:
                        loadResourceIndex();
                        startChosenMode();
                        break;
                }
            } else if (screenState == 9) {
                if (selection == 0) {
                    resetGame();
                } else {
                    setSelection(12, -1);
                }
            } else if (screenState == 11) {
                tournamentDifficulty = selection;
                enterScene(12, -1, null);
            } else if (screenState == 14) {
                // The chosen item is kept in matchSettings[0], and settings item 0 reopens this menu
                // with that item preselected.
                matchSettings[0] = (short) selection;
                setSelection(2, -1);
            } else if (screenState == 16) {
                if (selection == 0) {
                    phase = 0;
                } else {
                    enterScene(3, -1, null);
                }
            } else {
                switch (selection) {
                    case 0:
                        setSelection(14, matchSettings[0]);
                        break;
                    case 1:
                    case 2:
                    case 4:
                    case 5:
                        {
                            int flagIndex;
                            if (selection == 2) {
                                flagIndex = 4;
                            } else if (selection == 4) {
                                flagIndex = 5;
                            } else if (selection == 5) {
                                flagIndex = 6;
                            } else {
                                // Turning flag 0 off first stops whatever sound is playing. After
                                // any flip of flag 0, sound 0 is played.
                                flagIndex = 0;
                                if (optionFlags[flagIndex]) {
                                    stopSound(getPlayingSound());
                                }
                            }
                            optionFlags[flagIndex] = !optionFlags[flagIndex];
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
                            selection = 0;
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
            clearKeys();
        }

        if (action != 0) {
            needsRedraw = true;
        }

        // 返回键
        if ((inputFlags & 0x20000) != 0) {
            if (screenState != 6 && screenState != 11 && screenState != 10) {
                if (screenState != 14 && screenState != 5) {
                    if (screenState == 2) {
                        markDirty();
                        setSelection(1, 4);
                    } else if (screenState == 13) {
                        markDirty();
                        setSelection(12, -1);
                    } else if (screenState != 7 && screenState != 8 && screenState != 9 && screenState != 15) {
                        if (screenState == 12) {
                            phase = phaseBeforePause;
                            if (walkInActive) {
                                leftSoftKeyText = null;
                                rightSoftKeyText = getStringBytes(0, 164);
                            }
                        } else if (screenState == 16) {
                            phase = 0;
                        }
                    } else if (gameState == 10) {
                        // This is the same negative encoding of phase as on the confirm path. The
                        // right soft key depends on which dialog was left.
                        selection = -phase - 1;
                        phase = 0;
                        rightSoftKeyText = getStringBytes(6, 0);
                        if (screenState == 15) {
                            leftSoftKeyText = getStringBytes(0, 47);
                        } else {
                            leftSoftKeyText = getStringBytes(0, 53);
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
        // frame. With moveSelection false, 1 or 2 is still returned but selection is left alone.
        if ((inputFlags & upMask) != 0) {
            result = 1;
            if (moveSelection) {
                selection--;
                if (selection < 0) {
                    selection = itemCount - 1;
                }
                // The skip loops need at least one item in 0..itemCount-1 that isItemHidden
                // rejects, or they never end. Both directions wrap around, so from item 0 "up"
                // lands on the last unblocked item.
                while (isItemHidden(selection)) {
                    selection--;
                    if (selection < 0) {
                        selection = itemCount - 1;
                    }
                }
                needsRedraw = true;
            }
        } else if ((inputFlags & downMask) != 0) {
            result = 2;
            if (moveSelection) {
                selection++;
                if (selection >= itemCount) {
                    selection = 0;
                }
                while (isItemHidden(selection)) {
                    selection++;
                    if (selection >= itemCount) {
                        selection = 0;
                    }
                }
                needsRedraw = true;
            }
        } else if ((inputFlags & 0x50020) != 0) {
            result = 4;
        } else {
            result = 0;
        }

        // When sceneParam is 15, input gives no feedback. Otherwise a move sets soundPending and
        // restarts soundRequestTime, and a confirm plays sound 0 if asked.
        if (sceneParam != 15) {
            if ((result & 3) != 0) {
                soundPending = true;
                soundRequestTime = currentTime;
            } else if (result == 4 && playConfirmSound) {
                playSound(0);
            }
        }
        return result;
    }

    public void keyPressed(int keyCode) {
        // Presses are ignored while bit 1 of threadFlags is set or input is locked. Releases are
        // still taken, so a held key cannot stick.
        if ((threadFlags & THREAD_PAUSED) == 0 && !pauseHandled) {
            int mask = keyCodeToMask(keyCode);
            // The key bit is added to both heldKeys and pendingKeys and removed from releasedKeys.
            heldKeys |= mask;
            pendingKeys |= mask;
            releasedKeys &= ~mask;
            if (mask == 1 && (gameState == 8 || gameState == 10)) {
                // 统计连续快速按键次数
                if (currentTime - lastKeyTime > 500L) {
                    tapCount = 1;
                } else {
                    tapCount++;
                }
                lastKeyTime = System.currentTimeMillis() + SplashCanvas.timeOffset;
            }
        }
    }

    public void keyReleased(int keyCode) {
        int mask = keyCodeToMask(keyCode);
        releasedKeys |= mask;
        // The bit is cleared from heldKeys only, so pendingKeys still shows a press that was released
        // before it was read.
        heldKeys &= ~mask;
    }

    public static void recordSteal(byte[] stealerStats, byte[] holderStats, int side) {
        stealerStats[8]++;
        holderStats[13] = 0;
        fillMeter(side, 2);
        // Sides are 0 and 1. The given side advances with 2 and the other side with 0.
        fillMeter((side + 1) % 2, 0);
        clearSlot(side == opponentSide);
    }

    public static void clearSlot(boolean forUser) {
        // True selects sideMeters[userSide] and false selects sideMeters[opponentSide]. Element
        // 5 of that int[] is zeroed.
        int side = forUser ? userSide : opponentSide;
        ((int[]) sideMeters[side])[5] = 0;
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

    public static void selectAiTable(int row) {
        // The stored row is cut to a signed byte and widened back. Example: 200 is stored as -56,
        // while skillTables is still indexed with 200.
        matchSettings[0] = (short) (byte) row;
        currentSkills = (short[]) skillTables[row];
    }

    public static byte[] getStatRow(Object[] entry) {
        if (playerStats == null) {
            // Returns null until playerStats is loaded.
            return null;
        }
        short[] state = (short[]) entry[2];
        // state[0] is offset by 8. Example: 10 reads playerStats[2], and values below 8 give a
        // negative index.
        return (byte[]) playerStats[state[0] - 8];
    }


    public static void paintHud(Graphics g) {
        // Draws the whole HUD on the 176x204 screen. Anchor 20 is TOP|LEFT and 24 is TOP|RIGHT,
        // and these values are used throughout.
        g.setClip(0, 0, 176, 204);
        g.drawImage(hudFrameImage, 3, 3, 20);
        // Transform 2 is Sprite.TRANS_MIRROR, so the right-hand frame is a mirrored copy of
        // hudFrameImage, anchored top-right at x 173.
        g.drawRegion(hudFrameImage, 0, 0, hudFrameImage.getWidth(), hudFrameImage.getHeight(), 2, 173, 3, 24);

        // leftMeter[3] and leftMeter[4] must be nonzero or the bar division throws. While animating, the fill is
        // 40*leftMeter[2]/leftMeter[3]; for example 10 of 40 gives fill 10, clipped from x 46, so the bar
        // shrinks toward its fixed end at x 56.
        final int[] leftMeter = (int[]) sideMeters[0];
        int leftBarLength;
        if (isMeterFull(0)) {
            leftBarLength = 0;
            final int fill = 40 * leftMeter[2] / leftMeter[3];
            g.setClip(16 + (40 - fill), 14, fill, 2);
            draw(g, (Object[]) actors[0], true);
            g.setClip(0, 0, 176, 204);
            draw(g, (Object[]) actors[2], true);
        } else {
            leftBarLength = 40 * leftMeter[0] / leftMeter[4];
        }
        // The left bar always ends at x 55 and starts at 56-leftBarLength; leftBarLength 40 spans x 16..55, and leftBarLength 0
        // draws nothing.
        if (leftBarLength != 0) {
            final int barStart = 56 - leftBarLength;
            final int barEnd = 55;
            g.setColor(16740096);
            g.drawLine(barStart, 14, barEnd, 14);
            g.setColor(16466688);
            g.drawLine(barStart, 15, barEnd, 15);
        }

        int rightBarLength;
        final int[] rightMeter = (int[]) sideMeters[1];
        if (isMeterFull(1)) {
            rightBarLength = 0;
            // The animating clip starts at x 120 and grows rightward, mirroring the left clip that
            // ends at x 56.
            g.setClip(120, 14, 40 * rightMeter[2] / rightMeter[3], 2);
            draw(g, (Object[]) actors[1], true);
            g.setClip(0, 0, 176, 204);
            draw(g, (Object[]) actors[3], true);
        } else {
            rightBarLength = 40 * rightMeter[0] / rightMeter[4];
        }
        if (rightBarLength != 0) {
            final int barStart = 56 - rightBarLength;
            final int barEnd = 55;
            // Right bar is mirrored around the screen width
            final int mirroredStart = 176 - barStart - 1;
            // The mirror maps x to 175-x, so a full bar at 16..55 becomes 159..120.
            final int mirroredEnd = 176 - barEnd - 1;
            g.setColor(16740096);
            g.drawLine(mirroredStart, 14, mirroredEnd, 14);
            g.setColor(16466688);
            g.drawLine(mirroredStart, 15, mirroredEnd, 15);
        }

        final int leftScoreX = 72;
        final int rightScoreX = 175 - leftScoreX;
        // Score and count images are rebuilt only when the value differs from its cache. Resetting
        // cachedScores or cachedNameIds is what forces a redraw.
        for (int i = 0; i < 2; ++i) {
            if (scores[i] != cachedScores[i]) {
                writeIntDigits(digitBuffer, scores[i], 0, 2);
                final Graphics scoreGraphics = scoreImages[i].getGraphics();
                scoreGraphics.drawImage(hudFrameImage, -(leftScoreX - 22), -3, 20);
                if (i == 0) {
                    // The left score is right-aligned at x 22 and the right score left-aligned at
                    // x 0, so both digits sit toward the screen centre.
                    drawAlignedText(scoreGraphics, 6, digitBuffer, 22, 0, 24);
                } else {
                    drawAlignedText(scoreGraphics, 6, digitBuffer, 0, 0, 20);
                }
                cachedScores[i] = scores[i];
            }
            if (hudNameIds[i] != cachedNameIds[i]) {
                Object nameText;
                // The side in opponentSide shows a fixed string instead of its hudNameIds count.
                if (i == opponentSide) {
                    nameText = getStringBytes(4, 84);
                } else {
                    nameText = getStringBytes(1, hudNameIds[i]);
                    findLineBreak(g, (Object[]) fonts[7], (byte[]) nameText, 35, 1);
                }
                final Graphics nameGraphics = nameImages[i].getGraphics();
                nameGraphics.drawImage(hudFrameImage, -14, -2, 20);
                if (i == 0) {
                    drawAlignedText(nameGraphics, 7, (byte[]) nameText, 0, 0, 20);
                } else {
                    drawAlignedText(nameGraphics, 7, (byte[]) nameText, 35, 0, 24);
                }
                cachedNameIds[i] = hudNameIds[i];
            }
        }

        g.setClip(0, 0, 176, 204);
        g.drawImage(nameImages[0], 17, 5, 20);
        g.drawImage(nameImages[1], 159, 5, 24);
        g.drawImage(scoreImages[0], leftScoreX, 6, 24);
        g.drawImage(scoreImages[1], rightScoreX, 6, 20);

        // Picks a 10-pixel frame in the hudIndicatorImage strip: 1 when possessionSide names this side, 2 while
        // animating, otherwise 0. The image is shifted left by 10 per frame inside a 10x10 clip;
        // frame 2 draws at x -15, so strip pixels 20..29 land on x 5..14.
        final int leftIndicatorFrame = (possessionSide == 0) ? 1 : (isMeterFull(0) ? 2 : 0);
        final int leftStripOffset = -10 * leftIndicatorFrame;
        g.setClip(5, 8, 10, 10);
        g.drawImage(hudIndicatorImage, 5 + leftStripOffset, 8, 20);

        final int rightIndicatorFrame = (possessionSide == 1) ? 1 : (isMeterFull(1) ? 2 : 0);
        final int rightStripOffset = -10 * rightIndicatorFrame;
        g.setClip(161, 8, 10, 10);
        g.drawImage(hudIndicatorImage, 161 + rightStripOffset, 8, 20);

        // shotClock is in milliseconds. The banner is rebuilt only when the whole-second value
        // changes, e.g. 9999 and 9001 both show 9.
        final int shotSeconds = (int) (shotClock / 1000L);
        if (shotSeconds != shotClockSeconds) {
            final Graphics clockGraphics = shotClockImage.getGraphics();
            clockGraphics.setColor(0);
            clockGraphics.fillRect(0, 0, 16, 11);
            writeIntDigits(digitBuffer, shotSeconds, 0, 2);
            final byte[] fontBytes = (byte[]) ((Object[]) fonts[5])[0];
            drawFlaggedText(clockGraphics, 5, digitBuffer, 8, 5, 3, 0, byteLength(digitBuffer), 2);
            shotClockSeconds = shotSeconds;
        }

        // Countdown box blinks during the last seconds
        g.setClip(0, 0, 176, 204);
        // shotClock & 0x3FF is the time modulo 1024 ms. Below 11 s the box is blanked for the
        // first 333 ms of each 1024 ms window.
        if (shotClock < 11000L && (shotClock & 0x3FFL) < 333L) {
            g.setColor(0);
            g.fillRect(81, 4, 14, 9);
        } else {
            g.drawImage(shotClockImage, 80, 3, 20);
        }

        // Below 10 s the border colour switches during the other 691 ms, so it alternates with the
        // blanked box.
        if (shotClock < 10000L && (shotClock & 0x3FFL) >= 333L) {
            g.setColor(16711680);
        } else {
            g.setColor(12105912);
        }
        g.drawLine(80, 3, 95, 3);
        g.drawLine(80, 4, 80, 13);

        // Uses the same test as the top-left edges, so all four border edges change colour
        // together.
        if (shotClock < 10000L && (shotClock & 0x3FFL) >= 333L) {
            g.setColor(16711680);
        } else {
            g.setColor(10263708);
        }
        g.drawLine(80, 13, 95, 13);
        g.drawLine(95, 4, 95, 13);

        if (matchSettings[1] == 1) {
            // Time limit shown as m:ss
            final int totalSeconds = matchClock / 1000;
            final int minutes = totalSeconds / 60;
            final int seconds = totalSeconds % 60;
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
            drawFlaggedText(g, 2, digitBuffer, 88, 16, 17, 0, byteLength(digitBuffer), 1);
        }
    }

    /**
     * phaseBeforePause is stored before phase is overwritten with 3; reversing the order would
     * lose the phase to restore. Phases 5 and 7 are never switched away from here.
     */
    public static void openPauseMenu() {
        if (gameState == 8) {
            if (phase == 3) {
                if (screenState == 9 || screenState == 7 || screenState == 8) {
                    selection = 1;
                }
            } else if (phase != 5) {
                if (phase != 7) {
                    setOrigin(0, 0);
                    phaseBeforePause = phase;
                    screenState = 12;
                    phase = 3;
                    rightSoftKeyText = getStringBytes(0, 0);
                    needsRedraw = true;
                    selection = 0;
                    refreshScreen = true;
                }
            }
        } else if (gameState == 27) {
            phase = 1;
            screenState = 16;
            selection = 0;
            if (phase == 1) {
                drawBackground(bufferImage.getGraphics(), (byte)2);
            }
        } else if ((gameState == 3 && (screenState == 10 || screenState == 5)) || (gameState == 10 && screenState == 8)) {
            selection = 1;
        }
    }

    /**
     * The array holds a signed count byte followed by 9 bytes per entry, so it needs at least
     * 1+9*count bytes. A count above 127 reads as negative and the allocation throws. It is parsed
     * only on the first call; later calls only advance.
     */
    public static void loadStages(final byte[] stageData) {
        if (tournamentStages == null) {
            int n = 0;
            stageCount = stageData[n++];
            tournamentStages = new Object[stageCount];
            for (int i = 0; i < stageCount; ++i) {
                final byte[] stage = new byte[9];
                tournamentStages[i] = stage;
                stage[0] = stageData[n++];
                stage[1] = stageData[n++];
                stage[2] = stageData[n++];
                stage[3] = stageData[n++];
                stage[4] = stageData[n++];
                stage[5] = stageData[n++];
                stage[6] = stageData[n++];
                stage[7] = stageData[n++];
                stage[8] = stageData[n++];
            }
        }
        updateStageProgress();
    }

    /**
     * Requires tournamentStages loaded and stageIndex below stageCount. stage[1] is the target count:
     * reaching it with stageWins moves to the next bank, while reaching it with stageLosses only
     * restarts the current bank.
     */
    public static void updateStageProgress() {
        final byte[] stage = (byte[]) tournamentStages[stageIndex];
        if (stageWins == stage[1]) {
            stageWins = 0;
            stageLosses = 0;
            ++stageIndex;
            tournamentTeam = null;
        } else if (stageLosses == stage[1]) {
            stageWins = 0;
            stageLosses = 0;
            tournamentTeam = null;
        } else if (stageWins == 0 && stageLosses == 0) {
            tournamentTeam = null;
        }
        // bestStage keeps the highest bank reached and is updated before the wrap. With 3 banks,
        // finishing bank 2 sets bestStage to 3 and then stageIndex to 0.
        if (stageIndex > bestStage) {
            bestStage = stageIndex;
        }
        if (stageIndex >= stageCount) {
            stageIndex = 0;
            tournamentDifficulty = -1;
        }
    }

    /**
     * Only actors from index 8 to actorCount are tested, and the holder itself is skipped. Only
     * targets whose slot 18 is 32 are affected.
     */
    public static void contestBall(final Object[] holder) {
        final short[] holderState = (short[]) holder[2];
        final short[] holderInfo = (short[])((Object[]) holder[3])[0];
        for (int i = 8; i < actorCount; ++i) {
            if (actors[i] != holder) {
                final Object[] defender = (Object[]) actors[i];
                final short[] defenderState = (short[]) defender[2];
                final short[] defenderInfo = (short[])((Object[]) defender[3])[0];
                if (defenderState[18] == 32) {
                    final int roll = cRockTheRim.random.nextInt() & 0xFF;
                    final int userHolding = (controlledActor != null && (controlledSprite == holder || controlledInfo[0] == holderInfo[0])) ? 1 : 0;
                    // Shift binds after + and -, so this is (128 + attack - defence) / 2; for
                    // example 128+40-20 gives 74.
                    final int baseChance = 128 + holderInfo[18] - defenderInfo[21] >> 1;
                    // The row value is a multiplier over 64, so 64 keeps 74 unchanged. The roll
                    // below uses 0..127, making that a 74-in-128 hit chance.
                    final int hitChance = (userHolding != 0) ? (baseChance * currentSkills[31] >> 6) : (baseChance * currentSkills[30] >> 6);
                    if ((roll & 0x7F) < hitChance) {
                        hitFlag = true;
                        setState(defender, 46);
                    } else {
                        setState(defender, 34);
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
    public static void updateBanner(final Object[] banner) {
        final short[] bannerState = (short[]) banner[2];
        final short state = bannerState[18];
        final short n2 = bannerState[20];
        final short n3 = bannerState[19];
        if (n2 >= 0 || n3 >= 0) {
            switch (state) {
                case 0: {
                    setHidden(banner, true);
                    break;
                }
                case 1:
                case 5: {
                    setHidden(banner, false);
                    setPosition(banner, 0, 50, 0, 0);
                    bannerState[27] = 0;
                    bannerState[26] = 4;
                    break;
                }
                case 2:
                case 3: {
                    setPosition(banner, 88, 50, 0, 0);
                    bannerState[27] = 0;
                    bannerState[26] = 20;
                    break;
                }
                case 4: {
                    bannerState[27] = 0;
                    bannerState[26] = 4;
                    break;
                }
            }
        }
        else {
            switch (state) {
                case 1:
                case 5: {
                    if (bannerState[27] < bannerState[26]) {
                        // Slides x from 0 toward 88; with 4 steps x goes 0, 22, 44, 66, then snaps
                        // to 88.
                        setPosition(banner, bannerState[27] * 88 / bannerState[26], 50, 0, 0);
                        ++bannerState[27];
                        break;
                    }
                    setPosition(banner, 88, 50, 0, 0);
                    if (state == 5) {
                        setState(banner, 2);
                        break;
                    }
                    setState(banner, 3);
                    break;
                }
                case 2:
                case 3: {
                    if (bannerState[27] < bannerState[26]) {
                        // In state 3 the actor is hidden on steps where (step & 3) >= 2, so it
                        // blinks two frames on and two off. State 2 shows for all 20 steps.
                        if (state == 3 && (bannerState[27] & 0x3) >= 2) {
                            setHidden(banner, true);
                        }
                        else {
                            setHidden(banner, false);
                        }
                        ++bannerState[27];
                        break;
                    }
                    if (state == 3) {
                        setState(banner, 0);
                        setHidden(banner, true);
                        break;
                    }
                    setState(banner, 4);
                    break;
                }
                case 4: {
                    if (bannerState[27] < bannerState[26]) {
                        // Slides from 88 toward 176 (110, 132, 154 with 4 steps), then state 0
                        // takes over without placing the actor at 176.
                        setPosition(banner, 88 + bannerState[27] * 88 / bannerState[26], 50, 0, 0);
                        ++bannerState[27];
                        break;
                    }
                    setState(banner, 0);
                    setHidden(banner, true);
                    break;
                }
            }
        }
        // The smaller of shotClock and matchClock is compared with 7100 below.
        final long smallerClock = (shotClock < matchClock) ? shotClock : matchClock;
        if (state != 0 && (bannerState[1] == 33 || bannerState[1] == 34) && (ballOwnerState[18] == 14 || ballOwnerState[18] == 15 || ballOwnerState[18] == 16 || ballOwnerState[18] == 25 || ballOwnerState[18] == 26 || ballOwnerState[18] == 20 || ballOwnerState[18] == 21 || ballOwnerState[18] == 22 || ballOwnerState[18] == 31 || ballOwnerState[18] == 26 || smallerClock > 7100L || ballData[18] == 1 || ballData[18] == 2 || ballData[18] == 0 && (ballOwner == actors[6] || ballOwner == actors[7]) || phase == 4)) {
            setState(banner, 0);
        }
    }

    public static void drawTransition(final Graphics g) {
        // letterboxPhase 1 closes the bars in 3 steps, 2 holds them, 3 opens them in 3 steps, and 0
        // draws nothing.
        switch (letterboxPhase) {
            default: {
                break;
            }
            case 1: {
                if (barFrame < 3) {
                    // For example messagePanelHeight 40 gives steps of 16 to 48, then a snap to exactly
                    // messagePanelHeight+8.
                    letterboxHeight += (messagePanelHeight + 8) / 3;
                    ++barFrame;
                    break;
                }
                letterboxHeight = messagePanelHeight + 8;
                letterboxPhase = 2;
                barFrame = 0;
                if (bottomBarOnly == 1) {
                    playSound(18);
                    break;
                }
                break;
            }
            case 2: {
                if (phase == 1 && !jumpBallActive && !walkInActive) {
                    letterboxPhase = 3;
                    letterboxHeight = 40;
                    barFrame = 0;
                }
                letterboxHeight = messagePanelHeight;
                ++barFrame;
                break;
            }
            case 3: {
                if (barFrame < 3) {
                    // Integer division leaves a remainder; messagePanelHeight 40 steps 40, 27, 14, 1, then
                    // snaps to 0 and sets dirty.
                    letterboxHeight -= messagePanelHeight / 3;
                    ++barFrame;
                    break;
                }
                letterboxHeight = 0;
                letterboxPhase = 0;
                barFrame = 0;
                dirty = true;
                break;
            }
        }
        if (letterboxPhase != 0) {
            g.setClip(0, 0, 176, 204);
            g.setColor(0);
            if (barFrame == 0 || letterboxPhase != 2 || redrawBars || dirty) {
                // With bottomBarOnly nonzero only the bottom bar is drawn.
                if (bottomBarOnly == 0) {
                    g.fillRect(0, 0, 176, letterboxHeight);
                }
                g.fillRect(0, 204 - letterboxHeight, 176, letterboxHeight);
            }
            // On even frames of the hold, the bar edge is two thin lines; otherwise it is a
            // 2-pixel strip plus a line.
            if (letterboxPhase == 2 && (barFrame & 0x1) == 0x0) {
                final int topEdgeY = letterboxHeight;
                final int topInnerY = topEdgeY + 3;
                final int bottomEdgeY = 204 - letterboxHeight - 1;
                final int bottomInnerY = bottomEdgeY - 3;
                if (bottomBarOnly == 0) {
                    g.drawLine(0, topEdgeY, 176, topEdgeY);
                    g.drawLine(0, topInnerY, 176, topInnerY);
                }
                g.drawLine(0, bottomEdgeY, 176, bottomEdgeY);
                g.drawLine(0, bottomInnerY, 176, bottomInnerY);
            }
            else {
                final int topStripY = letterboxHeight + 1;
                final int topLineY = topStripY + 4;
                final int bottomStripY = 204 - letterboxHeight - 3;
                final int bottomLineY = bottomStripY - 3;
                if (bottomBarOnly == 0) {
                    g.fillRect(0, topStripY, 176, 2);
                    g.drawLine(0, topLineY, 176, topLineY);
                }
                g.fillRect(0, bottomStripY, 176, 2);
                g.drawLine(0, bottomLineY, 176, bottomLineY);
            }
            redrawBars = false;
        }
    }

    public static void drawBackground(Graphics g, byte mode) {
        // clipPanel runs before every mode, including the state changes in cases 0 and 3.
        clipPanel(g);
        if (mode == 2) {
            g.setClip(0, 0, 176, 204);
            final int columnCount = 22;
            final int rowCount = 25;
            // Tiles are 8x8 over 22 columns (176 px). The inner loop draws four rows per pass, so
            // 28 rows reach y 223 and rows past 204 fall outside the clip.
            for (int i = 0; i < columnCount; ++i) {
                int row = 0;
                while (row < rowCount) {
                    g.drawImage(backgroundTiles[2], i << 3, row++ << 3, 20);
                    g.drawImage(backgroundTiles[2], i << 3, row++ << 3, 20);
                    g.drawImage(backgroundTiles[2], i << 3, row++ << 3, 20);
                    g.drawImage(backgroundTiles[2], i << 3, row++ << 3, 20);
                }
            }
            return;
        }
        int shade = 0;
        // backgroundState 0 sets up and moves to 1, 1 draws every call, and 3 paints white once
        // and sets -1 so later calls draw nothing.
        switch (backgroundState) {
            case 0: {
                if (mode == 1) {
                    drawMap(g);
                    bandColors = (byte[])bandTables[0];
                    bandHeights = (byte[])bandTables[1];
                }
                backgroundFrame = 0;
                fadeStep = 0;
                backgroundState = 1;
                return;
            }
            case 1: {
                if ((mode == 0 || mode == 3)) {
                    g.setClip(0, 0, 176, 204);
                    final int fadeColumnCount = 22;
                    final int fadeRowCount = 25;
                    // Mode 0 steps tiles 0, 1, 2 and mode 3 steps 2, 1, 0. The index then stays at
                    // 2.
                    shade = ((mode == 0) ? backgroundFrame : (3 - backgroundFrame - 1));
                    for (int j = 0; j < fadeColumnCount; ++j) {
                        int fadeRow = 0;
                        while (fadeRow < fadeRowCount) {
                            g.drawImage(backgroundTiles[shade], j << 3, fadeRow++ << 3, 20);
                            g.drawImage(backgroundTiles[shade], j << 3, fadeRow++ << 3, 20);
                            g.drawImage(backgroundTiles[shade], j << 3, fadeRow++ << 3, 20);
                            g.drawImage(backgroundTiles[shade], j << 3, fadeRow++ << 3, 20);
                        }
                    }
                    if (backgroundFrame < 2) {
                        ++backgroundFrame;
                    }
                    return;
                }
                if (mode == 1) {
                    // Horizontal color bands; each band's height comes from bandHeights
                    for (int k = 0, band = 0; k < 204; ) {
                        // bandColors holds 59 codes per frame and backgroundFrame cycles 0..5, so it needs
                        // 354 entries. Codes outside 0..25 give colour 0.
                        switch (bandColors[band + backgroundFrame * 59]) {
                            default: {
                                shade = 0;
                                break;
                            }
                            case 0: {
                                shade = 6156031;
                                break;
                            }
                            case 1: {
                                shade = 12646655;
                                break;
                            }
                            case 2: {
                                shade = 6877183;
                                break;
                            }
                            case 3: {
                                shade = 2807273;
                                break;
                            }
                            case 4: {
                                shade = 13367807;
                                break;
                            }
                            case 5: {
                                shade = 9762047;
                                break;
                            }
                            case 6: {
                                shade = 15597055;
                                break;
                            }
                            case 7: {
                                shade = 3859961;
                                break;
                            }
                            case 8: {
                                shade = 1754585;
                                break;
                            }
                            case 9: {
                                shade = 3333617;
                                break;
                            }
                            case 10: {
                                shade = 7598335;
                                break;
                            }
                            case 11: {
                                shade = 14089215;
                                break;
                            }
                            case 12: {
                                shade = 5434879;
                                break;
                            }
                            case 13: {
                                shade = 2280929;
                                break;
                            }
                            case 14: {
                                shade = 11204351;
                                break;
                            }
                            case 15: {
                                shade = 8319487;
                                break;
                            }
                            case 16: {
                                shade = 9040895;
                                break;
                            }
                            case 17: {
                                shade = 14875903;
                                break;
                            }
                            case 18: {
                                shade = 3596789;
                                break;
                            }
                            case 19: {
                                shade = 4123133;
                                break;
                            }
                            case 20: {
                                shade = 2544101;
                                break;
                            }
                            case 21: {
                                shade = 11925503;
                                break;
                            }
                            case 22: {
                                shade = 3070445;
                                break;
                            }
                            case 23: {
                                shade = 4713727;
                                break;
                            }
                            case 24: {
                                shade = 10483199;
                                break;
                            }
                            case 25: {
                                shade = 2017757;
                                break;
                            }
                        }
                        final byte bandHeight;
                        // Band heights from bandHeights must reach 204 within the 59 entries of a frame;
                        // otherwise reads pass into the next frame's codes.
                        k += (bandHeight = bandHeights[band++]);
                        g.setColor(shade);
                        g.fillRect(0, k - bandHeight, 176, k);
                    }
                    // While phase is 3 the bands stop cycling.
                    if (phase != 3) {
                        if (backgroundFrame < 5) {
                            ++backgroundFrame;
                        }
                        else {
                            backgroundFrame = 0;
                        }
                        ++fadeStep;
                    }
                }
                return;
            }
            case 3: {
                g.setColor(16777215);
                g.fillRect(0, 0, 176, 204);
                backgroundState = -1;
                customBackground = false;
            }
        }
    }

    /**
     * Black 11-pixel strips frame the 8 stacked images, which start at y 11. They meet the bottom
     * strip only if their heights total 182.
     */
    public static void drawMenuBackground(final Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 176, 11);
        int y = 11;
        for (int i = 0; i < 8; ++i) {
            g.drawImage(menuBackgroundBands[i], 0, y, 20);
            y += menuBackgroundBands[i].getHeight();
        }
        g.fillRect(0, 193, 176, 11);
    }

    public static void eraseProgress() {
        totalWins = (matchesStarted = 0);
        stageIndex = 0;
        stageWins = (stageLosses = 0);
        tournamentTeam = null;
        bestStage = 0;
        tournamentDifficulty = -1;
        skipTutorialQuestion = false;
        exhibitionWins = (unlockedPlayerCount = 0);
        unlockedCourtCount = 0;
        // Persists the reset progression immediately.
        saveProgress(true);
    }

    /**
     * Returns true for buttons that must be ignored in the listed states. In gameState 5 with
     * matchSettings[1] equal to 1, only button 3 is blocked.
     */
    public static boolean isItemHidden(int buttonId) {
        if (screenState == 13 && (buttonId == 6 || buttonId == 0) && gameState == 8) {
            return true;
        }
        if (screenState == 12 && gameMode == 2 && buttonId == 1 && gameState == 8) {
            return true;
        }
        if (gameState == 5 && matchSettings[1] == 1) {
            return buttonId == 3;
        }
        return false;
    }

    public static boolean isPlayerLocked(final int playerId) {
        // unlockedPlayerCount 1 disables playerId 31, and unlockedPlayerCount 2 disables keys 31 and 32, before any bank is
        // checked.
        if (unlockedPlayerCount == 1) {
            if (playerId == 31) {
                return false;
            }
        }
        else if (unlockedPlayerCount == 2 && (playerId == 31 || playerId == 32)) {
            return false;
        }
        for (int i = 0; i < stageCount; ++i) {
            final byte[] stage = (byte[]) tournamentStages[i];
            for (int j = 0; j < 2; ++j) {
                if (stage[2 + j] == playerId) {
                    // The first bank listing the playerId decides: it stays enabled only until
                    // bestStage passes that bank. Keys listed by no bank are always disabled.
                    return bestStage <= i;
                }
            }
        }
        return false;
    }


    /**
     * When unlockedCourtCount is 0, hints 1 and 2 are allowed. When it is 1, only hint 2 is allowed.
     * Any other value allows none. advanceRound only raises this byte, so hints are only ever
     * lost.
     */
    public static boolean isCourtLocked(int court) {
        if (unlockedCourtCount == 0) {
            if (court == 1 || court == 2) {
                return true;
            }
        } else if (unlockedCourtCount == 1) {
            if (court == 2) {
                return true;
            }
        }

        return false;
    }

    public static void fillMeter(int side, int amount) {
        int[] meter = (int[]) sideMeters[side];
        // The layout is [0] current value, [4] its target, [2] a hold value that blocks further
        // steps while it is above 0, and [3] the hold value loaded on arrival.
        if (meter[2] <= 0) {
            meter[0] += amount;
            if (meter[0] >= meter[4]) {
                meter[0] = meter[4];
                meter[2] = meter[3];

                // Actor entries start at actors[8], with two per player.
                for (int i3 = 0; i3 < (playerCount << 1); ++i3) {
                    Object[] playerData = (Object[]) ((Object[]) actors[8 + i3])[3];
                    short[] playerInfo = (short[]) playerData[0];
                    // Bit 0x400 marks actors already boosted, so the boost runs once per actor.
                    // Each boost is taken from the base stats in baseStats, not from playerInfo.
                    if (playerInfo[0] == side && (playerInfo[8] & 0x400) == 0) {
                        byte[] baseStats = (byte[]) playerData[2];
                        playerInfo[18] = (short) (baseStats[0] * 115 / 100);
                        playerInfo[19] = (short) (baseStats[1] * 125 / 100);
                        playerInfo[20] = (short) (baseStats[2] * 125 / 100);
                        playerInfo[21] = (short) (baseStats[3] * 115 / 100);
                        playerInfo[22] = (short) (baseStats[4] * 110 / 100);
                        playerInfo[23] = (short) (baseStats[5] * 110 / 100);

                        // The boosted values are capped at 127, the byte maximum. For example, a
                        // base of 110 times 125/100 gives 137, which is cut to 127.
                        for (int i4 = 18; i4 <= 23; ++i4) {
                            if (playerInfo[i4] > 127) {
                                playerInfo[i4] = (short) (127);
                            }
                        }

                        playerInfo[8] |= 0x400;
                    }
                }
            }
        }

    }

    /**
     * This stays true from the moment fillMeter reaches the target until something lowers
     * [2] to 0 or below.
     */
    public static boolean isMeterFull(int side) {
        return ((int[]) sideMeters[side])[2] > 0;
    }

    public static void resetSpeeds() {
        if (tournamentTeam != null) {
            if (matchPlayerIds == null) {
                // The array is sized for two entries per player, but only the first playerCount
                // entries are written. -1 fills them when there are no saved speeds.
                matchPlayerIds = new short[playerCount << 1];
            }

            for (int i = 0; i < playerCount; ++i) {
                matchPlayerIds[i] = tournamentTeam[i];
            }

            enterScene(7, -1, null);
        } else {
            if (matchPlayerIds == null) {
                matchPlayerIds = new short[playerCount << 1];
            }

            for (int i = 0; i < playerCount; ++i) {
                matchPlayerIds[i] = -1;
            }

            enterScene(6, 7, null);
        }
    }

    public static void drawTextPages(Graphics g) {
        // The text is only redrawn when dirty is set. Input is handled on every call.
        if (dirty) {
            wrapAndDrawText(g, 2, getStringSegment(8, 0, selection), 16, 36, 20, 144, false, -1, getFontHeight(g, 2) - 1);
            byte[] text = getStringBytes(0, 282);
            if (gameState != 8) {
                drawAlignedText(g, 0, text, 6, 7, 6);
            }

            leftSoftKeyText = getStringBytes(0, 65);
            if (selection == 1) {
                rightSoftKeyText = null;
            } else {
                rightSoftKeyText = getStringBytes(0, 24);
            }

        }

        boolean confirmed = false;
        // On option 0, a press in this mask group confirms instead of moving. Likewise on option 1
        // with the next group. Leaving either end of the two options therefore selects the current
        // one.
        if ((inputFlags & 16400) != 0) {
            if (selection == 0) {
                confirmed = true;
            }

            --selection;
            needsRedraw = true;
        } else if ((inputFlags & 360544) != 0) {
            if (selection == 1) {
                confirmed = true;
            }

            ++selection;
            needsRedraw = true;
        } else if ((inputFlags & 131072) != 0) {
            confirmed = true;
        }

        if (confirmed) {
            if (gameState == 8) {
                phase = 3;
                refreshScreen = true;
                needsRedraw = true;
            } else {
                enterScene(3, -1, null);
            }

            // 3 lies outside the 0..1 range of this menu, so the cursor is parked once a choice is
            // made.
            selection = 3;
        }
    }

    public static short[] pickStoryline(int kind, int actorSlot, int targetSlot) {
        short[] storyline = new short[4];
        storyline[0] = (short) kind;
        storyline[1] = (short) actorSlot;
        storyline[2] = (short) targetSlot;
        int start;
        // nextInt() can be negative, so variant % n can come out negative. The variant > 0 test below then
        // skips the walk, and negative rolls fall back to the first entry at offset start.
        int variant = cRockTheRim.random.nextInt();
        switch (storyline[0]) {
            case 0:
                start = 0;
                variant %= 4;
                break;
            case 1:
                // The cases with "variant %= 1" always leave variant at 0, so they always point at offset start.
                start = 4043;
                variant %= 7;
                break;
            case 2:
            default:
                start = 2373;
                variant %= 15;
                break;
            case 3:
                start = 2171;
                variant %= 2;
                break;
            case 4:
                start = 0;
                variant %= 4;
                break;
            case 5:
                start = 569;
                variant %= 5;
                break;
            case 6:
                start = 1724;
                variant %= 2;
                break;
            case 7:
                start = 1372;
                variant %= 1;
                break;
            case 8:
                start = 1480;
                variant %= 2;
                break;
            case 9:
                start = 1118;
                variant %= 2;
                break;
            case 10:
                start = 469;
                variant %= 1;
        }

        byte[] textBank = (byte[]) textBanks[9];
        int pos = start;
        int count = 0;
        // step past variant zero-terminated entries starting at offset start
        if (variant > 0) {
            int l = start;

            // There is no bound on l. The table must hold at least variant zero bytes at or after start. For
            // example, start = 569 and variant = 2 gives pos one past the second zero byte found from 569.
            while (true) {
                // Because of &&, count only increases on a zero byte, so count ends equal to variant.
                if (textBank[l] == 0 && ++count == variant) {
                    pos = l + 1;
                    break;
                }

                ++l;
            }
        }

        storyline[3] = (short) pos;
        return storyline;
    }

    /**
     * The ids are 27..42, the same 16 ids that advanceRound checks as 27+i. Any other id gives 0.
     */
    public static short mapKeyIndex(int playerId) {
        byte label = 0;
        switch (playerId) {
            case 27:
                label = 101;
                break;
            case 28:
                label = 100;
                break;
            case 29:
                label = 94;
                break;
            case 30:
                label = 96;
                break;
            case 31:
                label = 93;
                break;
            case 32:
                label = 98;
                break;
            case 33:
                label = 91;
                break;
            case 34:
                label = 99;
                break;
            case 35:
                label = 88;
                break;
            case 36:
                label = 97;
                break;
            case 37:
                label = 102;
                break;
            case 38:
                label = 92;
                break;
            case 39:
                label = 87;
                break;
            case 40:
                label = 90;
                break;
            case 41:
                label = 89;
                break;
            case 42:
                label = 95;
        }

        return (short) label;
    }

    /**
     * Clears both teams' match scores before the team intro of a tournament match.
     */
    public static void resetScores() {
        scores[0] = 0;
        scores[1] = 0;
    }

    public static void loadRoundText() {
        byte[] bankInfo = (byte[]) tournamentStages[stageIndex];
        seriesText = null;
        byte[] prefix = getStringBytes(0, 948);
        byte[] part = getStringBytes(0, 957);
        byte roundCount = bankInfo[1];
        // For example, roundCount 3 gives 5.
        int totalRounds = roundCount + (roundCount - 1);
        writeIntDigits(prefix, roundCount, 7, 1);
        writeIntDigits(part, totalRounds, 3, 1);
        seriesText = concatBytes(prefix, part);
        seriesScoreText = null;
        prefix = getStringBytes(0, 962);
        part = getStringBytes(0, 972);
        byte[] suffix = getStringBytes(0, 976);
        writeIntDigits(part, stageWins, 2, 1);
        writeIntDigits(suffix, stageLosses, 2, 1);
        byte[] joined = concatBytes(prefix, part);
        seriesScoreText = concatBytes(appendString(joined, " - "), suffix);
        stageText = null;
        prefix = getStringBytes(0, 933);
        // stageIndex is shown one-based.
        writeIntDigits(prefix, stageIndex + 1, 6, 2);
        // The wording depends on which counter has reached bankInfo[1]. Otherwise the next game
        // number is shown, e.g. stageWins 1 and stageLosses 1 shows 3.
        if (stageWins == bankInfo[1]) {
            part = getStringBytes(0, 1057);
            stageText = concatBytes(appendString(prefix, " "), part);
        } else if (stageLosses == bankInfo[1]) {
            part = getStringBytes(0, 1067);
            stageText = concatBytes(appendString(prefix, " "), part);
        } else {
            byte[] countText = getStringBytes(0, 942);
            writeIntDigits(countText, stageWins + stageLosses + 1, 4, 1);
            prefix = appendString(prefix, " - ");
            stageText = concatBytes(prefix, countText);
        }

    }

    public static void advanceRound() {
        matchWon = true;
        playResultMusic();
        phase = 7;
        stateTimer = 0;
        hasNewUnlocks = false;
        newlyUnlockedPlayers = new boolean[16];
        newlyUnlockedCourts = new boolean[3];

        // remember what was locked before, to find what this round unlocks
        for (int i = 0; i < 16; ++i) {
            newlyUnlockedPlayers[i] = isPlayerLocked(27 + i);
        }

        for (int i = 0; i < 3; ++i) {
            newlyUnlockedCourts[i] = isCourtLocked(i);
        }

        // The counter updates below must come after the snapshot loops and before the comparison
        // loops, or no change is detected.
        ++totalWins;
        if (gameMode == 2) {
            ++stageWins;
            loadRoundText();
            updateStageProgress();
            if (bestStage == 1) {
                // Each counter is only raised, never lowered, so a later round cannot undo an
                // earlier one.
                if (unlockedPlayerCount < 2) {
                    unlockedPlayerCount = (byte) 2;
                }

                if (unlockedCourtCount == 0) {
                    unlockedCourtCount = (byte) 1;
                }
            } else if (bestStage == 2) {
                if (unlockedCourtCount == 1) {
                    unlockedCourtCount = (byte) 2;
                }
            }
        } else {
            // exhibitionWins counts non-gameMode-2 rounds. The values 1, 2 and 3 each trigger one step.
            exhibitionWins = (byte) (exhibitionWins + 1);
            if (exhibitionWins == 1) {
                if (unlockedPlayerCount == 0) {
                    unlockedPlayerCount = (byte) 1;
                }

                if (unlockedCourtCount == 0) {
                    unlockedCourtCount = (byte) 1;
                }
            } else if (exhibitionWins == 2) {
                if (unlockedPlayerCount == 1) {
                    unlockedPlayerCount = (byte) 2;
                }
            } else if (exhibitionWins == 3) {
                if (unlockedCourtCount == 1) {
                    unlockedCourtCount = (byte) 2;
                }
            }
        }

        // An entry stays true only where isPlayerLocked was true before the counters changed and is
        // false now. Any such entry sets hasNewUnlocks.
        for (int i = 0; i < 16; ++i) {
            newlyUnlockedPlayers[i] = newlyUnlockedPlayers[i] && !isPlayerLocked(27 + i);
            if (newlyUnlockedPlayers[i]) {
                hasNewUnlocks = true;
            }
        }

        for (int i = 0; i < 3; ++i) {
            // This marks hints that were available before this round and are not now.
            newlyUnlockedCourts[i] = newlyUnlockedCourts[i] && !isCourtLocked(i);
            if (newlyUnlockedCourts[i]) {
                hasNewUnlocks = true;
            }
        }

        markDirty();
    }

    public static void advanceAfterDefeat() {
        matchWon = false;
        playResultMusic();
        phase = 7;
        stateTimer = 0;
        if (gameMode == 2) {
            ++stageLosses;
            loadRoundText();
            updateStageProgress();
        }

        hasNewUnlocks = false;
        markDirty();
    }

    /**
     * matchWon must be set before this call, because it chooses which clip to load. Both callers
     * set it first.
     */
    public static void playResultMusic() {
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
        if (matchWon) {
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

        storeSound(SplashCanvas.readResource(resourceEnd, resourceStart, "resources9", true), soundId);
        playSound(soundId);
    }

    public static void drawTargetMarker(Graphics g, int x, int y) {
        // The clip is reset to the full 176x204 area before the early return, so it is reset even
        // after the banner has finished.
        g.setClip(0, 0, 176, 204);
        if (storyPage > 2) {
            return;
        }
        int leftOffset;
        int rightOffset;
        switch (storyPage) {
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
        // storyPage still advances when images are missing, so the banner ends after three calls
        // either way.
        if (bannerImages[0] == null) {
            storyPage++;
            return;
        }
        // Steps 0..2 use image pairs at 2*step and 2*step+1, so bannerImages needs six entries.
        // Anchor 33 is BOTTOM|HCENTER and 17 is TOP|HCENTER.
        g.drawImage(bannerImages[storyPage << 1], x + leftOffset, y, 33);
        g.drawImage(bannerImages[(storyPage << 1) + 1], x + rightOffset, y, 17);
        storyPage++;
    }

    public static int drawMatchSettings(Graphics g, int y, int rowHeight) {
        Object[] font = (Object[]) fonts[2];
        byte[] layout = (byte[]) font[0];
        int totalWidth = 0;
        int maxWidth = 0;
        int yPos = y;
        int stringIndex = -1;
        byte textBank = 0;

        // In this state font[1] is swapped for disabledFontImage for the whole call. It must be
        // restored before the method returns.
        boolean useDisabledFont = gameState == 5 && screenState == 0;
        Image originalFontImage = (Image) font[1];
        if (useDisabledFont) {
            font[1] = disabledFontImage;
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
                            textBank = 5;
                            break;
                        case 1:
                            stringIndex = 220;
                            textBank = 5;
                            break;
                        case 2:
                            stringIndex = 87;
                            textBank = 5;
                            break;
                        case 3:
                            stringIndex = 98;
                            textBank = 5;
                            break;
                        default:
                            stringIndex = -1;
                            textBank = -1;
                    }

                    label = getStringBytes(textBank, stringIndex);

                    if (i == 3 && matchSettings[1] == 1) {
                        if (disabledFontImage != null) {
                            Object savedImage = null;
                            // When the whole-call swap is already active, it is not swapped again
                            // here. This keeps originalFontImage as the value restored at the end.
                            if (!useDisabledFont) {
                                savedImage = font[1];
                                font[1] = disabledFontImage;
                            }
                            totalWidth = drawAlignedText(g, 2, label, 15, yPos, 20);
                            if (!useDisabledFont) {
                                font[1] = savedImage;
                            }
                            yPos += rowHeight;
                        }
                    } else {
                        totalWidth = drawAlignedText(g, 2, label, 15, yPos, 20);
                        yPos += rowHeight;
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
                yPos += rowHeight;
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
                    // This row is skipped, but yPos advances only when disabledFontImage exists. That
                    // matches the label pass, which also advanced only then, so the columns stay
                    // aligned.
                    if (matchSettings[1] == 1) {
                        if (disabledFontImage != null) {
                           yPos += rowHeight;
                        }
                        continue;
                    } else {
                        switch (matchSettings[i]) {
                            case 1:
                                writeIntDigits(digitBuffer, matchSettings[2], 0, 3);
                                byte[] prefix = getStringBytes(2, 112);
                                byte[] valueText = concatBytes(appendString(prefix, " "), digitBuffer);
                                if (i == 3 && matchSettings[1] == 1) {
                                    totalWidth = drawAlignedText(g, 0, appendString(prefix, " - "), 15, yPos, 20);
                                } else {
                                    totalWidth = drawAlignedText(g, 2, valueText, valueX, yPos, 17);
                                }
                                break;
                            case 2:
                                byte[] roundSuffix = getStringBytes(5, 157);
                                if (i == 3 && matchSettings[1] == 1) {
                                    totalWidth = drawAlignedText(g, 0, appendString(roundSuffix, " - "), 15, yPos, 20);
                                } else {
                                    totalWidth = drawAlignedText(g, 2, roundSuffix, valueX, yPos, 17);
                                }
                        }
                    }
                } else if (i == 0) {
                    // In gameMode 2, the first row shows tournamentDifficulty instead of the stored
                    // value.
                    int difficulty = (gameMode == 2) ? tournamentDifficulty : matchSettings[i];
                    switch (difficulty) {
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
                    switch (matchSettings[i]) {
                        case 0:
                            stringIndex = 208;
                            break;
                        case 1:
                            stringIndex = 213;
                    }

                    totalWidth = drawAlignedText(g, 2, getStringBytes(5, stringIndex), valueX, yPos, 17);
                } else if (matchSettings[1] == 0) {
                    int value = matchSettings[i];
                    if (i == 4) {
                        value /= 1000;
                    }
                    writeIntDigits(digitBuffer, value, 0, 3);
                    totalWidth = drawAlignedText(g, 2, digitBuffer, valueX, yPos, 17);
                } else {
                    writeIntDigits(digitBuffer, matchSettings[i], 0, 3);
                    byte[] valueText = concatBytes(appendString(digitBuffer, " "), getStringBytes(5, 203));
                    totalWidth = drawAlignedText(g, 2, valueText, valueX, yPos, 17);
                }


                // The returned width is the width of the value on the row that selection selects.
                if ((selection == 0 && i == 0) || (selection == 2 && i == 2) || (selection == 3 && i == 3) || (selection == 1 && i == 1)) {
                    highlightWidth = totalWidth;
                }

                yPos += rowHeight;
            }
        }

        // Fourth pass: optionFlags
        for (i = 0; i < 7; ++i) {
            if (i != 0 && i != 1 && i != 4 && i != 5 && i != 6) {
                stringIndex = (optionFlags[i]) ? 30 : 34;

                totalWidth = drawAlignedText(g, 2, getStringBytes(0, stringIndex), valueX, yPos, 17);
                if (((selection == 5) && (i == 3)) || ((selection == 4) && (i == 2))
                        || ((selection == 1) && (i == 1))) {
                    highlightWidth = totalWidth;
                }
                yPos += rowHeight;
            }
        }

        if (useDisabledFont) {
            font[1] = originalFontImage;
        }

        return highlightWidth;
    }

    public static byte[] getLabelBytes(int playerId) {
        int offset = -1;
        switch (playerId) {
            case 27:
                offset = 188;
                break;
            case 28:
                offset = 135;
                break;
            case 29:
                offset = 125;
                break;
            case 30:
                offset = 155;
                break;
            case 31:
                offset = 166;
                break;
            case 32:
                offset = 109;
                break;
            case 33:
                offset = 94;
                break;
            case 34:
                offset = 149;
                break;
            case 35:
                offset = 23;
                break;
            case 36:
                offset = 73;
                break;
            case 37:
                offset = 59;
                break;
            case 38:
                offset = 70;
                break;
            case 39:
                offset = 56;
                break;
            case 40:
                offset = 45;
                break;
            case 41:
                offset = 198;
                break;
            case 42:
                offset = 0;
        }

        // Ids outside 27..42 pass -1 here.
        return getStringBytes(1, offset);
    }

    /**
     * Levels are 0..2. Any other value leaves the previous parameters in place.
     */
    public static void setLevelParams(int court) {
        switch(court) {
            case 0:
                courtMapId = 236;
                courtTilesId = 66;
                courtNameId = 16;
                break;
            case 1:
                courtMapId = 237;
                courtTilesId = 67;
                courtNameId = 27;
                break;
            case 2:
                courtMapId = 238;
                courtTilesId = 68;
                courtNameId = 42;
        }

    }

    public static void startChosenMode() {
        switch(gameMode) {
            case 0:
                buildGameSetup(8, null);
                break;
            case 1:
                enterScene(5, -1, null);
                break;
            case 2:
                // Going back to scene 4 requires a page and some progress, meaning a bank past the
                // first or a game already counted. Otherwise selection 11 is opened at position 0.
                if (tournamentDifficulty >= 0 && (stageIndex != 0 || stageWins != 0 || stageLosses != 0)) {
                    enterScene(4, -1, null);
                } else {
                    setSelection(11, 0);
                }
        }

    }

    public static void setClipRect(Graphics g, int x, int y, int w, int h) {
        int currentClipX = g.getClipX();
        int currentClipY = g.getClipY();
        int currentClipWidth = g.getClipWidth();
        int currentClipHeight = g.getClipHeight();
        if (x < currentClipX) {
            w -= currentClipX - x;
            x = currentClipX;
        }

        if (y < currentClipY) {
            h -= currentClipY - y;
            y = currentClipY;
        }

        if (x + w > currentClipX + currentClipWidth) {
            // The result is the intersection with the current clip. For example, clip 0,0,176,204
            // and a request of 170,10,20,20 gives 170,10,6,20. Disjoint areas give a width or
            // height of zero or less.
            w = currentClipX + currentClipWidth - x;
        }

        if (y + h > currentClipY + currentClipHeight) {
            h = currentClipY + currentClipHeight - y;
        }

        g.setClip(x, y, w, h);
    }

    public static void shiftPackedIds() {
        // lower the 13-bit id in each entry by 212, keeping the upper bits
        for (int i = 0; i < mapTiles.length; i++) {
            // The low id must be at least 212 for the result to stay inside the 13-bit field. For
            // example, 0x2100 has a low id of 256, which becomes 44, giving 0x202C.
            int id = (mapTiles[i] & 0x1fff) - 212;
            mapTiles[i] &= ~0x1fff;
            mapTiles[i] |= id;
        }
    }

    public static void showBanner(int animation, int state) {
        showBanner(animation, state, false);
    }

    public static void showBanner(int animation, int state, boolean force) {
        // Outside gameState 8 nothing happens. Otherwise the third argument forces the action.
        // Without it, the action is dropped while phase is 7, or when state is 1 while inboundPending
        // is set.
        if (gameState == 8 && ((state != 1 || !inboundPending) && phase != 7 || force)) {
            if (meterType == 2) {
                resetMeter();
            }

            Object[] banner = (Object[]) actors[4];
            short[] bannerState = (short[]) banner[2];
            setAnimation(banner, animation, 0);
            // bannerState[18] is cleared after the new animation is set and before the next one is queued
            // and playback starts.
            bannerState[18] = 0;
            setState(banner, state);
            setHidden(banner, true);
        }

    }

    /**
     * When pos is -1, the saved cursor is restored. Otherwise the current cursor is saved first.
     * Only one level is kept, so two saves in a row lose the first.
     */
    public static void setSelection(int screen, int pos) {
        screenState = screen;
        if (pos == -1) {
            selection = savedSelection;
        } else {
            savedSelection = selection;
            selection = pos;
        }

        needsRedraw = true;
    }


    public static void steerBall()
    {
        if( ballTarget != null && ballData[19] == -1 && (ballData[18] == 3 || ballData[18] == 1) )
        {
            Object[] actor = (Object[])ballTarget;
            short[] actorState = (short[])actor[2];
            if( actorState[17] != 0 )
                return;
            int stepsLeft = ballData[26] - ballData[27];
            short aimX, aimY, aimZ;
            if( ballData[18] == 3 )
            {
                boolean needsReverse = (actorState[1] == 74 || actorState[1] == 73 || actorState[1] == 108 || actorState[1] == 109);
                if (actorState[18] == 30 || actorState[18] == 31)
                {
                    locatePoint(actor, 4, (short) 35, (short) 0, false);
                } else {
                    short animation = pickSpriteVariant(actor, true);
                    if (animation != 49) {
                        // Temporarily flip the sprite while the animation is set
                        if (needsReverse) {
                            actorState[21] ^= 2;
                        }

                        locatePoint(actor, 4, animation, (short) 0, false);

                        if (needsReverse) {
                            actorState[21] ^= 2;
                        }
                    } else {
                        // Facing is forced toward ballData[5] only for this call, and the whole
                        // value is restored afterwards.
                        short savedFacing = actorState[21];
                        if (ballData[5] < actorState[5]) {
                            actorState[21] |= 2;
                        } else if (ballData[5] > actorState[5]) {
                            actorState[21] &= ~2;
                        }
                        locatePoint(actor, 0, (short) 49, (short) 0, false);
                        actorState[21] = savedFacing;
                    }
                }
                short[] actorInfo = (short[]) ((Object[])actor[3])[0];
                int moveX, moveY;
                if( needsReverse )
                {
                    moveX = 0;
                    moveY = 0;
                }
                else
                {
                    moveX = actorState[5] - actorInfo[35];
                    moveY = actorState[6] - actorInfo[36];
                }

                int distance = actorState[11] + (moveX * stepsLeft) - ballData[5];
                if( distance < 0 )
                    distance = -distance;
                // Each 30 units of distance add one step to a minimum of 3.
                distance = distance / 30;
                int steps = distance + 3;
                // Shorten the remaining steps when the target is close
                if( steps < stepsLeft )
                {
                    steps--;
                    if( steps <= 0 )
                        steps = 1;
                    int travelX = ballData[8] * stepsLeft;
                    int travelY = ballData[9] * stepsLeft;
                    int travelZ = ballData[10] * stepsLeft;
                    // Keeps ballData[26] minus ballData[27] equal to the new step count.
                    ballData[26] = (short) (steps + ballData[27]);
                    stepsLeft = steps;
                    ballData[8] = (short) (travelX / stepsLeft);
                    ballData[9] = (short) (travelY / stepsLeft);
                    ballData[10] = (short) (travelZ / stepsLeft);
            
                    int remainderX = travelX - ( ballData[8] * stepsLeft );
                    int remainderY = travelY - ( ballData[9] * stepsLeft );
                    int remainderZ = travelZ - ( ballData[10] * stepsLeft );
                    setPosition(ballSprite, remainderX, remainderY, remainderZ, 1);
                }
                aimX = (short) (actorState[11] + (moveX * stepsLeft));
                aimY = actorState[12];
                aimZ = actorState[13];
            }
            else
            {
                aimX = actorState[5];
                aimY = actorState[6];
                aimZ = actorState[7];
            }

            int shiftX = aimX - targetX;
            int shiftY = aimY - targetY;
            int shiftZ = aimZ - targetZ;

            short previousX = ballData[30];
            short previousY = ballData[31];
            short previousZ = ballData[32];
            if( stepsLeft <= 0 )
            {
                if(  ballData[18] != 3 )
                    setPosition(ballSprite, shiftX, shiftY, shiftZ, 1);
            }
            else
            {
                // Spread the distance over the remaining steps, moving the remainder now
                stepsLeft++;
                int stepX = shiftX / stepsLeft;
                int stepY = shiftY / stepsLeft;
                int stepZ = shiftZ / stepsLeft;
                shiftX = shiftX - (stepX*(stepsLeft-1));
                shiftY = shiftY - (stepY*(stepsLeft-1));
                shiftZ = shiftZ - (stepZ*(stepsLeft-1));
                ballData[8] = (short) (stepX + ballData[8]);
                ballData[9] = (short) (stepY + ballData[9]);
                ballData[10] = (short) (stepZ + ballData[10]);
                setPosition(ballSprite, shiftX, shiftY, shiftZ, 1);
                targetX = aimX;
                targetY = aimY;
                targetZ = aimZ;
            }
            // Slots 30 to 32 leave this method with the values they had before the moves above.
            ballData[30] = previousX;
            ballData[31] = previousY;
            ballData[32] = previousZ;
        }
    }

    /**
     * Divide rounding to the nearest integer
     */
    public static int divideRounded(int numerator, int denominator) {

        int quotient = numerator / denominator;

        // Remainders of at least half the denominator round up: 7/2 gives 4 and 5/3 gives 2. A
        // zero denominator throws ArithmeticException.
        if ((numerator % denominator) >= ((denominator + 1) >> 1)) {
            quotient++;
        }

        return quotient;
    }

    public static void saveMatchSettings()
    {
        savedOptionFlags[2] = optionFlags[2];
        savedOptionFlags[3] = optionFlags[3];
        for( int i = 0; i < 6; i++ )
            savedMatchSettings[i] = matchSettings[i];
    }

    public static void restoreMatchSettings()
    {
        optionFlags[2] = savedOptionFlags[2];
        optionFlags[3] = savedOptionFlags[3];
        for( int i = 0; i < 6; i++ )
        {
            // Slot 0 is saved by saveMatchSettings but never restored.
            if( i == 0 ) continue;
            matchSettings[i] = savedMatchSettings[i];
        }
    }

    public static void createGradientImage()
    {
        Graphics g = bufferImage.getGraphics();
        int shade = 0;
        int shadeStep = 2560;
        int y;
        y = 0;

        // Each row adds 2560 for the first 102 rows and then subtracts it. Shifted right by 10,
        // the color peaks at 255 on row 102 and ends at 2 on row 203, so it stays within the blue
        // component.
        for( int i = 0; i < 204; i++ )
        {
            g.setColor(shade >> 10);
            g.fillRect(0, y++, 176, 1);
            if( i >= 102 )
                shade -= shadeStep;
            else
                shade += shadeStep;
        }
    }

    public GameCanvas()
    {
        initGame();
        setFullScreenMode(true);
        // Sets the loop-running bit before the thread starts; the run loop exits once the bit is
        // cleared.
        this.threadFlags |= THREAD_RUNNING;
        this.soundPlayers = new Player[22];
        this.soundData = new Object[22];
        this.pendingPlay = -1;
        this.releasingSound = -1;
        this.activeSound = -1;
        this.lastSound = -1;
        new Thread( this ).start();
    }

    public void run()
    {
        while( (this.threadFlags & THREAD_RUNNING) != 0 )
        {
            // While the pause bit is set nothing below runs; the loop keeps testing until
            // resumeGame clears the bit.
            if ((this.threadFlags & THREAD_PAUSED) != 0) 
                continue;
            if (this.activeSound != -1 && this.activeSoundDeadline < currentTime + 100L) {
                long mediaTime = this.soundPlayers[this.activeSound].getMediaTime();
                // A media time of -1, 0 or 100000000, or a state other than Player.STARTED (400),
                // is taken to mean the track has ended.
                if ((mediaTime == -1L) || (mediaTime == 100000000L) || (mediaTime == 0L) || (this.soundPlayers[this.activeSound].getState() != 400)) {
                    // The follow-up below runs only when no soundReleaseThread exists yet; otherwise the
                    // active sound is left unchanged.
                    boolean noReleaseThread = this.soundReleaseThread == null;
                    if (noReleaseThread) {
                        this.releasingSound = this.activeSound;
                        this.soundReleaseThread = new Thread(cRockTheRim.app);
                        this.soundReleaseThread.start();
                    }
                    if (noReleaseThread) {
                        // Hands the active slot to the most recently started track, or clears it
                        // when that track is the one that just ended.
                        if (this.lastSound != this.activeSound) {
                            this.activeSound = this.lastSound;
                            this.activeSoundDeadline = this.lastSoundEnd;
                        } else {
                            this.activeSound = -1;
                        }
                    }
                }
            }
            if (pausedSound != -1 )
            {
                playSound( pausedSound );
                pausedSound = -1;
            }
            // serviceRepaints blocks until paint has run, so the frame is drawn before frame time
            // is measured.
            repaint();
            serviceRepaints();
            lastTime = currentTime;
            if (gameState != 9)
            {
                // Frames are paced to 83 ms, about 12 per second. A negative elapsed time, or one
                // already past 83 ms, means no sleep. State 9 is never throttled.
                long elapsed = System.currentTimeMillis() + SplashCanvas.timeOffset - lastTime;
                try
                {
                    if (elapsed < 83L && elapsed >= 0L)
                        Thread.sleep(83L - elapsed);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
            // All game timing reads the system clock shifted by SplashCanvas.timeOffset.
            currentTime = System.currentTimeMillis() + SplashCanvas.timeOffset;
            if( (this.threadFlags & THREAD_PAUSED) != 0 )
                pauseGame();
        }
        // Reached only after renderFrame reports false and the paint bit is cleared.
        Display.getDisplay(cRockTheRim.app).setCurrent(null);
        cRockTheRim.app.destroyApp(true);
    }

    public void pauseGame()
    {
        // pauseHandled marks the pause as handled, so repeated calls while paused do nothing. paint
        // clears it only after resume, because paint returns early while the pause bit is set.
        if (!pauseHandled) {
            pauseHandled = true;
            this.openPauseMenu();
            clearKeys();
            // The stopped track stays in pausedSound, and the run loop replays it after resume.
            // Tracks 18, 20 and 21 are not replayed.
            if ((this.pausedSound = getPlayingSound()) != -1) {
                stopSound(this.pausedSound);
                if ((this.pausedSound == 21) || (this.pausedSound == 20) || (this.pausedSound == 18)) {
                    this.pausedSound = -1;
                }
            }
        }
    }

    public void resumeGame()
    {
        if ((this.threadFlags & THREAD_PAUSED ) != 0)
        {
            // The offset only grows. With currentTime 5000 and a raw clock of 4000 it rises by
            // 1000; a raw clock already past currentTime adds nothing.
            long clockGap = currentTime - System.currentTimeMillis();
            if (clockGap < 0L)
                clockGap = 0L;
            SplashCanvas.timeOffset += clockGap;
            this.threadFlags &= ~THREAD_PAUSED;
            // setCurrent(null) asks for the application to go to the background before the canvas
            // is made current again.
            Display.getDisplay(cRockTheRim.app).setCurrent(null);
            Display.getDisplay(cRockTheRim.app).setCurrent(this);
            clearKeys();
        }
        needsRedraw = true;
        this.isPainting = false;
    }

    public void releaseDisplay()
    {
        Display.getDisplay(cRockTheRim.app).setCurrent(null);
    }

    public void paint( Graphics g ) 
    {
        // Keeps paint from running again while a previous paint is still in progress.
        if( isPainting )
            return;
        this.isPainting = true;
        if( (this.threadFlags & THREAD_PAUSED) != 0 )
        {
            this.isPainting = false;
            return;
        }
        this.screenGraphics = g;
        try
        {
            // A false result stops the run loop, which then destroys the MIDlet. Exceptions are
            // printed and do not stop the loop.
            if( !paintFrame(this.screenGraphics) )
                this.threadFlags &= ~THREAD_RUNNING;
        }
        catch( Exception e ) 
        {
            e.printStackTrace();
        }
        // The first frame after resume is covered with a full 176 by 204 white fill, and a full
        // redraw is requested.
        if( pauseHandled )
        {
            g.setClip(0, 0, 176, 204);
            g.setColor(0xFFFFFF);
            g.fillRect(0, 0, 176, 204);
            pauseHandled = false;
            needsRedraw = true;
            refreshScreen = true;
        }
        this.isPainting = false;
    }

    public static void saveRecord( byte[] buffer, int expectedLength ) 
    {
        RecordStore store = null;
        try 
        {
            // The save is always the single record with id 1; addRecord on an empty store creates
            // it.
            store = RecordStore.openRecordStore("RockTheRim", true);
            if( store.getNumRecords() == 0 )
                store.addRecord(buffer, 0, buffer.length);
            else
                store.setRecord(1, buffer, 0, buffer.length);
        }
        catch( Exception e ) 
        {
            e.printStackTrace();
        }
        try
        {
            store.closeRecordStore();
        }
        catch( Exception e )
        {
            e.printStackTrace();
        }
    }

    public static byte[] loadRecord( int length )
    {
        RecordStore store = null;
        byte[] result = null;
        try 
        {
            store = RecordStore.openRecordStore("RockTheRim", true);
            if (store.getNumRecords() != 0)
                result = store.getRecord(1);
            // The store is closed first because deleteRecordStore fails while the store is open.
            store.closeRecordStore();
            store = null;
            // Discard a saved record whose size no longer matches
            if( result != null )
            {
                // A record of another length is discarded along with the whole store, and null is
                // returned as if nothing had been saved.
                if( result.length != length )
                {
                    RecordStore.deleteRecordStore("RockTheRim");
                    result = null;
                }
            }
        }
        catch( Exception e )
        {
            System.out.println("CPlatform: load: Record Store Exception");

        }
        try
        {
            if( store != null )
                store.closeRecordStore();
        }
        catch( Exception e )
        {
            e.printStackTrace();
        }
        return result;
    }

    public void showNotify( ) 
    {
        super.showNotify();
    }

    public void hideNotify()
    {
        super.hideNotify();
    }

    public void keyRepeated(int key)
    {
    }

    public static int keyCodeToMask(int key) {
        int gameAction;
        try {
            gameAction = ((Canvas) Display.getDisplay(cRockTheRim.app).getCurrent()).getGameAction(key);
        } catch (Exception e) {
            gameAction = 0;
        }
        // Keys 49, 51, 53, 55 and 57 (digits 1, 3, 5, 7, 9) always map to their digit bits, even
        // where the device gives them a game action. Other keys use their game action when one
        // exists.
        if ((gameAction == 0) || (key == 53) || (key == 55) || (key == 57)
                || (key == 49) || (key == 51)) {
            // Negative device key codes are negated, so -21 maps to 21 and bit 131072.
            if (key < 0) {
                gameAction = -key;
            } else {
                gameAction = key;
            }
        }
        // UP, LEFT, RIGHT and DOWN give bits 4096 to 32768. FIRE shares bit 65536 with raw code
        // 20. Digits 0 to 9 give bits 1 to 512, star gives 1024 and pound gives 2048. Anything
        // else gives 0.
        switch (gameAction) {
            case 1:
                return 4096;
            case 2:
                return 16384;
            case 5:
                return 32768;
            case 6:
                return 8192;
            case 48:
                return 1;
            case 49:
                return 2;
            case 50:
                return 4;
            case 51:
                return 8;
            case 52:
                return 16;
            case 53:
                return 32;
            case 54:
                return 64;
            case 55:
                return 128;
            case 56:
                return 256;
            case 57:
                return 512;
            case 35:
                return 2048;
            case 42:
                return 1024;
            case 8:
            case 20:
                return 65536;
            case 21:
                return 131072;
            case 22:
                return 262144;
            case 23:
                return 524288;
        }
        return 0;
    }

    public static int readImageHeight( byte[] imageData) {
        // Low 9 bits of bytes 1 and 2 read big-endian, range 0 to 511; bytes 0x03 and 0xFF give
        // 511.
        return 511 & (((imageData[1] & 255) << 8) | (imageData[2] & 255));
    }

    public static String readAppProperty(String key, boolean mustBeFound)
    {
        String value = ((MIDlet)cRockTheRim.app).getAppProperty(key);
        // An empty value counts as missing only when mustBeFound is true; otherwise it is returned
        // as is.
        if (mustBeFound && (value == null || value.length() == 0))
            return null;
        return value;
    }


    public static void storeSound( byte[] soundFile, int trackIndex )
    {
        soundData[trackIndex] = soundFile;
    }

    public static void loadSound( int trackIndex ) 
    {
        if( soundPlayers[trackIndex] != null ) {
            soundData[trackIndex] = null;
            return;
        }
        if( soundData[trackIndex] == null )
            return;
        Player player;
        try
        {
            String mime;
            if (soundFormat(trackIndex) == 0)
                mime = "audio/x-wav";
            else
                mime = "audio/midi";
            player = Manager.createPlayer(new ByteArrayInputStream((byte[]) soundData[trackIndex]), mime);
            configureVolume(player, trackIndex);
            soundPlayers[trackIndex] = player;
            // Raw bytes are dropped only after the player is created, so a failed attempt can be
            // retried.
            soundData[trackIndex] = null;
        }
        catch( IOException ioe )
        {
            ioe.printStackTrace();
        }
        catch( MediaException me )
        {
            me.printStackTrace();
        }
    }


    public static void configureVolume( Player player, int trackIndex ) {
        try
        {
            // Controls can be fetched only from a realized player, so realize comes first. Tracks
            // 2 and 3 play at volume 100, all others at 60.
            player.realize();
            boolean fullVolume = trackIndex == 2 || trackIndex == 3;
            if( fullVolume ) {
                ((VolumeControl) ((Controllable)player).getControl("VolumeControl")).setLevel( 100 );
            } else {
                ((VolumeControl) ((Controllable)player).getControl("VolumeControl")).setLevel( 60 );
            }
        }
        catch( Exception e ) {
            e.printStackTrace();
        }
    }

    public static void unloadSound( int playerIndex ) 
    {
        Player player = soundPlayers[playerIndex];
        if( player == null ) {
            soundData[playerIndex] = null;
            return;
        }
        try {
            // Waits for any soundReleaseThread to finish before the player is stopped.
            if( soundReleaseThread != null )
                soundReleaseThread.join();
        }
        catch( InterruptedException ie ) {
        }

        try {
            player.stop();
        }
        catch( Exception me ) 
        {
            me.printStackTrace();
        }
        try
        {
            player.close();
            soundPlayers[playerIndex] = null;
        }
        catch( Exception e ) 
        {
            System.out.println("Failed to unload sound");
            e.printStackTrace();
        }
        if( playerIndex == lastSound )
            lastSoundEnd = currentTime;
        if( playerIndex == activeSound )
            activeSound = -1;
    }

    public static void playSound( int soundIndex )
    {
        startSound(soundIndex, false, false);
    }

    public static boolean startSound( int soundIndex, boolean loop, boolean interrupt )
    {
        // Guards against re-entry; a call made while another is in progress returns false without
        // playing.
        if( startingSound )
            return false;
        startingSound = true;
        // With optionFlags[0] off the call reports success without playing anything.
        if( !optionFlags[0] ) {
            startingSound = false;
            return true;
        }
        boolean startReleaseThread = false;
        if(soundPlayers[soundIndex] == null) {
            if( soundData[soundIndex] != null )
                loadSound( soundIndex );
        }
        int playing = getPlayingSound();
        // Plays only when the track is not already playing, no track is active or loading, and any
        // vibration from startVibration has ended.
        if( soundPlayers[soundIndex] != null && playing != soundIndex && activeSound == -1 && releasingSound == -1 && vibrationEnd < currentTime )
        {
            Player player = soundPlayers[soundIndex];
            try
            {
                // State 100 is Player.UNREALIZED; such a player is realized and its volume set
                // before start.
                if( player.getState() == 100 )
                    configureVolume(player, soundIndex);
                else
                {
                    try
                    {
                        player.deallocate();
                    }
                    catch (Exception e1)
                    {
                        e1.printStackTrace();
                    }
                }
                player.start();
            } catch(Exception e) {
                e.printStackTrace();
                startingSound = false;
                return false;
            }
            lastSound = soundIndex;
            lastSoundStart = System.currentTimeMillis() + SplashCanvas.timeOffset;
            // The track counts as playing until its start time plus the length from soundDuration.
            lastSoundEnd = lastSoundStart + soundDuration(soundIndex);
            if( activeSound == -1 || activeSound == soundIndex )
            {
                activeSound = lastSound;
                activeSoundDeadline = lastSoundEnd;
            }
            if( startReleaseThread )
                soundReleaseThread.start();
            startingSound = false;
            return true;
        }
        // Only one deferred request is kept; later ones are dropped until pendingPlay is cleared.
        if( interrupt && pendingPlay == -1 )
        {
            pendingPlay = soundIndex;
        }
        startingSound = false;
        return false;
    }

    public static void clearPendingSound( int playerIndex ) {
        if( pendingPlay == playerIndex ) {
            pendingPlay = -1;
        }
    }

    public static boolean isSoundIdle(boolean wait)
    {
        // Never idle while a vibration is running.
        if( vibrationEnd >= currentTime )
            return false;
        if( wait )
        {
            if( soundReleaseThread != null ) {
                try {
                    soundReleaseThread.join();
                } catch( Exception e ) {
                    e.printStackTrace();
                }
            }
        }
        return activeSound == -1 && releasingSound == -1;
    }

    public static int getPlayingSound() {
        if (lastSound == -1 || soundPlayers[lastSound] == null) {
            return -1;
        }
        // Playing is judged only by the expected end time, not by the player's state.
        if (lastSoundEnd + 0L > currentTime) {
            return lastSound;
        }
        return -1;
    }

    public static void stopSound( int playerIndex ) {
        if( playerIndex < 0 ) {
            return;
        }
        Player player = soundPlayers[playerIndex];
        if( player == null ) {
            return;
        }
        try {
            player.stop();
        } catch( Exception me ) {
            me.printStackTrace();
        }
        // Moving the end times to now makes the track count as finished at once.
        if (playerIndex == lastSound) {
            lastSoundEnd = currentTime;
        }
        if (playerIndex == activeSound) {
            activeSoundDeadline = currentTime;
        }
    }

    public static byte[] getStringBytes( int index, int offset ) {
        return getStringSegment(index, offset, 0);
    }

    /**
     * Returns the zero-terminated segment number pos starting at offset.
     */
    public static byte[] getStringSegment( int index, int offset, int pos) {
        byte[] data;
        if (index != -1) {
            data = (byte[]) textBanks[index];
        } else {
            data = null;
        }
        int length;
        if (data != null) {
            length = data.length;
        } else {
            length = 0;
        }
        int j = 0;
        int end = offset;
        while (true) {
            if ((index != -1) && (end >= length)) {
                break;
            }
            if ((index == -1) || (data[end] == 0)) {
                if (j == pos) {
                    byte[] result = new byte[end - offset + 1];
                    int i = offset;
                    while (i < end) {
                        result[i - offset] = data[i];
                        i++;
                    }
                    result[i - offset] = 0;
                    return result;
                }
                offset = end + 1;
                j++;
            }
            end++;
        }
        return null;
    }

    public static void startVibration( int length) {
        // A vibration is skipped while a sound plays, and sounds are held back until the vibration
        // ends.
        if( optionFlags[4] ) {
            int playing = getPlayingSound();
            if( playing != -1 ) {
                return;
            }
            Display.getDisplay(cRockTheRim.app).vibrate( length );
            vibrationEnd = System.currentTimeMillis() + SplashCanvas.timeOffset + length;
        }
    }

    public static void sleepMillis(int millis) 
    {
        try {
            Thread.sleep(millis);
        } catch(InterruptedException ie) {
            ie.printStackTrace();
        }
    }

    public static void closeResourceStream()
    {
        try
        {
            // Any exception, including one from a null stream, is ignored.
            resourceStream.close();
            resourceStream = null;
            streamPosition = 0;
        } catch (Exception e) {}
    }

    public static byte[] readResource( int resourceIndex, boolean compressed, boolean sound, boolean hud ) {
        byte bank = resourceBanks[resourceIndex];
        int resourceId = resourceSlots[resourceIndex] & 0xFF;
        int[] bankEntries = (int[]) resourceOffsets[ bank ];
        int offset = bankEntries[resourceId<<1];
        int size = bankEntries[(resourceId<<1)+1];
        // Switching banks closes the old stream. Banks 0 to 10 open "resources0" to "resources10".
        if(currentBank != bank) {
            if(resourceStream != null)
                closeResourceStream();
            currentBank = bank;
        }
        if(resourceStream == null) {
            String name = null;
            switch(bank) {
                case 0:
                    name = "resources0";
                    break;
                case 1:
                    name = "resources1";
                    break;
                case 2:
                    name = "resources2";
                    break;
                case 3:
                    name = "resources3";
                    break;
                case 4:
                    name = "resources4";
                    break;
                case 5:
                    name = "resources5";
                    break;
                case 6:
                    name = "resources6";
                    break;
                case 7:
                    name = "resources7";
                    break;
                case 8:
                    name = "resources8";
                    break;
                case 9:
                    name = "resources9";
                    break;
                case 10:
                    name = "resources10";
                    break;
                default:
                    break;
            }
            resourceStream = cRockTheRim.app.getClass().getResourceAsStream(name);
            streamPosition = 0;
        }
        // Only forward seeks on the open stream are possible
        offset -= streamPosition;
        if(offset >= 0)
        {
            try {
                byte[] data = new byte[size];
                SplashCanvas.readFully(resourceStream, offset, data);


                // A compressed read closes the stream, so the next read reopens the bank from the
                // start.
                if (compressed)
                {
                    closeResourceStream();
                } else
                {
                    // At position 100, an entry at 300 of size 50 skips 200 and leaves the
                    // position at 350.
                    streamPosition += (offset + size);
                }
                return data;
            } catch (Exception e) {
                return null;
            }        
        } else
        {
            return null;
        }
    }
    
    /**
     * Builds the resource index once; later calls return at once. Exceptions are swallowed and
     * leave no index, so the next call builds it again.
     */
    private static void loadResourceIndex()
    {
        if(resourceOffsets != null) 
            return;
        try {
            resourceStream = cRockTheRim.app.getClass().getResourceAsStream("offsetsMappings");
            int resourceCount = 0;
            resourceOffsets = new int[11][];
            for(int i=0; i<11; i++) {
                // Format: for each of 11 banks, a count byte and that many 4-byte sizes; then one
                // bank byte per resource.
                int entryCount = resourceStream.read() & 0xFF;
                resourceCount += entryCount;
                int total = 0;
                int[] entries = new int[entryCount<<1];
                resourceOffsets[i] = entries;

                // Pairs of (offset, size), sizes stored big-endian
                for(int j=0; j<(entryCount<<1); j+=2) {
                    // Offsets are running sums of sizes. Sizes 10, 20 and 5 give pairs (0,10),
                    // (10,20) and (30,5).
                    entries[j] = total;
                    entries[j+1] = ((resourceStream.read() & 0xFF) << 24);
                    entries[j+1] |= ((resourceStream.read() & 0xFF) << 16);
                    entries[j+1] |= ((resourceStream.read() & 0xFF) << 8);
                    entries[j+1] |= resourceStream.read() & 0xFF;
                    total += entries[j+1];
                }
            }
            resourceBanks = new byte[ resourceCount];
            SplashCanvas.readFully(resourceStream, 0, resourceBanks);
            resourceSlots = new byte[ resourceCount ];
            bankResources = new short[ 11 ][];
            for( int i = 0; i < 11; i++ ) {
                bankResources[i] = new short[((int[]) resourceOffsets[i]).length];
            }
            byte[] nextSlot = new byte[11];
            // Each resource takes the next free slot in its bank in order of appearance, stored in
            // resourceSlots. bankResources maps bank and slot back to the resource index.
            for( int i = 0; i < resourceCount; i++ ) {
                int bank = (int) resourceBanks[i];
                ((short[]) bankResources[ bank ])[ (resourceSlots[i] = nextSlot[ bank ]++) & 0xFF ] = (short) i;
            }

            resourceStream.close();
            resourceStream = null;
        } catch( Exception e ) {
            resourceOffsets = null;
        }
    }

    // Actor component
    // An actor is {Image, frame set from decodeSprite, short[40] state, linked data}; players link
    // {short[] info, null, byte[] ratings}. Kinds (state[16]): 0 player, 1 ball, 2 hoop, 3 banner, 4 screen.
    static short[] getActorState(Object a) {
        return (short[]) ((Object[]) a)[2];
    }

    static short[] getPlayerInfo(Object a) {
        return (short[]) ((Object[]) ((Object[]) a)[3])[0];
    }

    public static Object[] createSprite(int id, int kind, Image image, Object frames, Object[] linked, int flag) {
        short[] s = new short[40];
        Object[] a = {image, frames, s, linked};
        s[0] = (short) id;
        // Slot 17 is 0 for players only: updateCamera reads a player's linked data when it is 0.
        s[16] = s[17] = (short) kind;
        s[14] = s[15] = s[19] = s[20] = -1;
        if (frames != null) {
            setAnimation(a, 0, 0);
        }
        return a;
    }

    // Player record (list 3): byte 0 body set, 1 palette, 2..11 five u16 text offsets (info 13, 14,
    // 15, 31, 32), 12 height, 13 weight, 14..19 ratings, 20 camera lift, 21 jump, 22 info 33.
    public static Object[] createPlayerSprite(int n, int idBase, boolean menuTile) {
        byte[] r = (byte[]) ((Object[]) currentGroup[4])[n];
        short[] in = new short[40];
        byte[] data = new byte[11];
        int[] textSlots = {13, 14, 15, 31, 32};
        for (int i = 0; i < 5; i++) {
            in[textSlots[i]] = (short) (((r[2 + 2 * i] & 0xFF) << 8) + (r[3 + 2 * i] & 0xFF));
        }
        in[16] = (short) (r[12] & 0xFF);
        in[17] = (short) (r[13] & 0xFF);
        for (int i = 0; i < 6; i++) {
            data[i] = r[14 + i];
            in[18 + i] = r[14 + i];
        }
        data[9] = r[20];
        data[10] = r[21];
        in[33] = r[22];
        in[0] = (short) (n < playerCount ? userSide : opponentSide);
        Image image = null;
        Object frames = null;
        if (!menuTile) {
            image = SplashCanvas.loadImage((byte[]) ((Object[]) currentGroup[5])[r[0] == 1 ? 27 : 26], (byte[]) ((Object[]) currentGroup[8])[n], 0, true, true);
            frames = decodeSprite((byte[]) ((Object[]) currentGroup[6])[4], null, -1);
        }
        return createSprite(idBase + n, 0, image, frames, new Object[] {in, null, data}, 0);
    }

    // Sub-steps without a resource of their own and the boot release have nothing left to do here.
    public static void loadExtra(int step) {
    }

    public static void release(Object first, Object second, boolean close) {
    }

    public static void setState(Object[] a, int state) {
        short[] s = getActorState(a);
        s[18] = (short) state;
        s[19] = s[20] = 0;
        s[26] = s[27] = 0;
        if (s[16] == 0 && a[1] != null) {
            setAnimation(a, state, 0);
        }
    }

    public static void setAnimation(Object[] a, int anim, int frame) {
        short[] s = getActorState(a);
        s[1] = (short) anim;
        s[3] = (short) frame;
        s[2] = ((short[]) ((Object[]) ((Object[]) a[1])[4])[anim])[0];
    }

    public static void setFacing(Object[] a, int transform) {
        short[] s = getActorState(a);
        s[21] = (short) (s[21] & ~2 | transform & 2);
    }

    public static void setHidden(Object[] a, boolean hidden) {
        short[] s = getActorState(a);
        s[21] = (short) (hidden ? s[21] | 0x10 : s[21] & ~0x10);
    }

    // 4: hold the last frame instead of looping
    public static void setHold(Object[] a, boolean hold) {
        short[] s = getActorState(a);
        s[21] = (short) (hold ? s[21] | 4 : s[21] & ~4);
    }

    public static void toLastFrame(Object[] a) {
        short[] s = getActorState(a);
        s[3] = (short) (s[2] - 1);
    }

    static boolean onCourt(short[] s) {
        return s[16] < 3 && cameraState != null && (gameState == 8 || gameState == 10);
    }

    // mode 0 places, mode 1 moves by; the previous position is kept in 30..32
    public static void setPosition(Object[] a, int x, int y, int z, int mode) {
        short[] s = getActorState(a);
        if (mode == 1) {
            x += s[5];
            y += s[6];
            z += s[7];
        } else if (s[16] == 0 && a[3] != null) {
            getPlayerInfo(a)[2] = (short) x;
            getPlayerInfo(a)[3] = (short) y;
        }
        place(s, x, y, z);
    }

    static void place(short[] s, int x, int y, int z) {
        for (int i = 0; i < 3; i++) {
            s[30 + i] = s[5 + i];
        }
        s[5] = (short) x;
        s[6] = (short) y;
        s[7] = (short) z;
        project(s);
    }

    static void project(short[] s) {
        int ox = 0, oy = 0;
        if (onCourt(s)) {
            ox = cameraState[10] + 176 >> 1;
            oy = cameraState[11] + 204 >> 1;
        }
        s[23] = (short) (ox + s[5]);
        s[24] = (short) (oy + s[6] - s[7]);
    }

    // Frames hold no point table: point k is taken above the actor's ground point (2: over the head).
    public static void locatePoint(Object[] a, int k, int anim, int frame, boolean b) {
        short[] s = getActorState(a);
        int h = k == 2 ? 32 : 14;
        boolean hidden = (s[21] & 0x10) != 0;
        s[11] = s[5];
        s[12] = s[6];
        s[13] = (short) (s[7] + h);
        s[14] = hidden ? -1 : s[23];
        s[15] = (short) (hidden ? -1 : s[24] - h);
    }

    public static void draw(Graphics g, Object[] a, boolean animate) {
        short[] s = getActorState(a);
        Object[] fs = (Object[]) a[1];
        if ((s[21] & 0x10) == 0 && a[0] != null) {
            int x = s[23], y = s[24];
            if (onCourt(s)) {
                x -= cameraState[0];
                y -= cameraState[1];
            }
            int f = ((short[]) ((Object[]) fs[4])[s[1]])[1 + s[3]];
            byte[] rects = (byte[]) fs[1], parts = (byte[]) fs[2], offsets = (byte[]) fs[3];
            int p = ((short[]) fs[5])[f];
            boolean mirror = (s[21] & 2) != 0;
            for (int j = 0; j < parts[p]; j++) {
                int r = (parts[p + 1 + 2 * j] & 0xFF) << 2, o = p - f + 2 * j;
                int w = rects[r + 2] & 0xFF;
                g.drawRegion((Image) a[0], rects[r] & 0xFF, rects[r + 1] & 0xFF, w, rects[r + 3] & 0xFF, mirror ? 2 : 0,
                        mirror ? x - offsets[o] - w : x + offsets[o], y + offsets[o + 1], 20);
            }
        }
        if (animate) {
            advanceFrame(a);
        }
    }

    public static void advanceFrame(Object[] a) {
        short[] s = getActorState(a);
        if (++s[3] >= s[2]) {
            s[3] = (short) ((s[21] & 4) != 0 ? s[2] - 1 : 0);
        }
    }

    public static void drawShadow(Graphics g, Object[] a, Image image) {
        short[] s = getActorState(a);
        if ((s[21] & 0x10) == 0) {
            g.setClip(0, 0, 176, 204);
            g.drawImage(image, s[23] - cameraState[0], s[24] + s[7] - cameraState[1], 3);
        }
    }

    public static void drawBall(Graphics g, Object[] ball, boolean animate) {
        drawShadow(g, ball, shadowImage);
        draw(g, ball, animate);
    }

    public static boolean hasIndicator(Object[] a) {
        return isMeterFull(getPlayerInfo(a)[0]);
    }

    public static void setControlled(Object[] a) {
        controlledActor = a;
        controlledSprite = a;
        controlledData = a == null ? null : getActorState(a);
        controlledInfo = a == null ? null : getPlayerInfo(a);
    }

    public static void setBallOwner(Object[] a) {
        ballOwner = a;
        ballHolder = a;
        ballOwnerState = a == null ? null : getActorState(a);
        ballHolderState = ballOwnerState;
        ballOwnerInfo = a == null ? null : getPlayerInfo(a);
        if (a != null) {
            // The camera follows the ball owner (state 10 and the state-8 load only set
            // cameraTarget themselves when there is none).
            cameraTarget = a;
            setState(ballSprite, 0);
            // The ball comes back into play: the replay and screen effect 1 hid it.
            setHidden(ballSprite, false);
            ballTarget = null;
            ballOwnerSide = ballOwnerInfo[0];
        }
    }

    public static Object[] findTeammate(Object[] a) {
        for (int i = 8; i < 8 + (playerCount << 1); i++) {
            if (actors[i] != a && getPlayerInfo(actors[i])[0] == getPlayerInfo(a)[0] && (getActorState(actors[i])[21] & 0x10) == 0) {
                return (Object[]) actors[i];
            }
        }
        return a;
    }

    public static void resetMotion(Object[] a) {
        short[] s = getActorState(a);
        s[8] = s[9] = s[10] = s[26] = s[27] = 0;
    }

    public static void clearTarget(Object[] a) {
        if (a[3] != null) {
            getPlayerInfo(a)[8] &= ~0x40;
            getPlayerInfo(a)[9] = -1;
        }
    }

    public static void updateFacing(Object[] a) {
        setFacing(a, getActorState(actors[getPlayerInfo(a)[1]])[5] < getActorState(a)[5] ? 2 : 0);
    }

    // The tutorial's staging call: side p of the court (mirrored unless toRight), depth step q.
    public static void placeActor(Object[] a, int p, int q, boolean toRight, boolean face, boolean keep, int z) {
        setPosition(a, (toRight ? 30 : -30) * p, q * 10, z, 0);
        setFacing(a, face ? 2 : 0);
        // Every lesson places one actor this way first; it holds the ball, which the camera and
        // the lesson's play need.
        if (toRight) {
            setBallOwner(a);
        }
    }

    static int random(int n) {
        return (cRockTheRim.random.nextInt() & 0x7fff) % n;
    }

    static int sign(int v) {
        return v > 0 ? 1 : v < 0 ? -1 : 0;
    }

    // Throws the ball over n steps to a point; ballTarget is the target that steerBall follows.
    static void throwBall(int state, Object target, int x, int y, int z, int n) {
        setState(ballSprite, state);
        ballTarget = target;
        targetX = (short) x;
        targetY = (short) y;
        targetZ = (short) z;
        ballData[26] = (short) n;
        ballData[8] = (short) ((x - ballData[5]) / n);
        ballData[9] = (short) ((y - ballData[6]) / n);
        ballData[10] = (short) ((z - ballData[7]) / n);
    }

    static void passBall(Object[] from, Object[] to) {
        locatePoint(to, 0, -1, 0, false);
        short[] t = getActorState(to);
        throwBall(3, to, t[11], t[12], t[13], 8);
        if (from == controlledActor && getPlayerInfo(to)[0] == controlledInfo[0]) {
            setControlled(to);
        }
    }

    static void looseBall(int vx, int vz) {
        setState(ballSprite, 5);
        ballData[8] = (short) vx;
        ballData[9] = (short) (random(5) - 2);
        ballData[10] = (short) vz;
    }

    // pass A: state timing, movement and the ball's flight
    public static void updateActor(Object[] a) {
        short[] s = getActorState(a);
        boolean entry = s[19] >= 0 || s[20] >= 0;
        short state = s[18];
        s[27]++;
        if (s[16] == 3) {
            updateBanner(a);
        } else if (s[16] == 0 && a[3] != null) {
            short[] in = getPlayerInfo(a);
            in[35] = s[5];
            in[36] = s[6];
            if ((in[8] & 0x40) != 0) {
                int dx = in[2] - s[5], dy = in[3] - s[6];
                if (dx * dx + dy * dy <= 9) {
                    place(s, in[2], in[3], 0);
                    resetMotion(a);
                    in[9] = 7;
                    in[8] &= ~0x40;
                } else {
                    s[8] = (short) (sign(dx) * Math.min(3, Math.abs(dx)));
                    s[9] = (short) (sign(dy) * Math.min(3, Math.abs(dy)));
                }
            }
            if (state == 70 && entry) {
                setBallOwner(a);
            } else if (state == 70 && s[27] > 20) {
                passBall(a, findTeammate(a));
                inboundPending = false;
                setState(a, 6);
            } else if (state == 14 && entry) {
                startMeter(a, 2, 16);
            }
            if (s[8] != 0) {
                setFacing(a, s[8] < 0 ? 2 : 0);
            }
            if (s[7] > 0 || s[10] > 0) {
                s[10]--;
            }
            place(s, Math.max(-190, Math.min(190, s[5] + s[8])), Math.max(-60, Math.min(60, s[6] + s[9])), Math.max(0, s[7] + s[10]));
            if (s[7] == 0 && s[10] < 0) {
                s[10] = 0;
            }
            if (s[7] == 0 && s[27] > 12 && (state == 15 || state == 28 || state == 32 || state == 34 || state == 46 || state == 69)) {
                setState(a, 6);
            }
        } else if (s[16] == 1) {
            updateBall(s, entry);
        }
        if (entry && s[18] == state) {
            s[19] = s[20] = -1;
        }
    }

    static void updateBall(short[] s, boolean entry) {
        // The tutorial has no result check, so contacts are always live there.
        if (gameState == 10 || phase == 1 && !walkInActive && !jumpBallActive && resultDelay < 0) {
            resolveContacts(s);
        }
        switch (s[18]) {
            case 0:
                if (ballOwner != null) {
                    short[] o = ballOwnerState;
                    place(s, o[5] + ((o[21] & 2) != 0 ? -7 : 7), o[6] + 1, o[7] + 10 + (o[8] != 0 || o[9] != 0 ? s[27] >> 1 & 3 : 2));
                }
                break;
            case 1:
            case 2:
            case 3:
                int n = s[26], t = s[27] - 1;
                int arc = s[18] == 3 ? 0 : 160 * ((t + 1) * (n - t - 1) - t * (n - t)) / (n * n);
                place(s, s[5] + s[8], s[6] + s[9], s[7] + s[10] + arc);
                if (s[27] >= n) {
                    Object target = ballTarget;
                    if (s[18] == 3) {
                        setBallOwner((Object[]) target);
                    } else if (s[18] == 2) {
                        looseBall(s[5] > 0 ? -3 : 3, 5);
                    } else {
                        Object[] shooter = lastShooter;
                        scores[getPlayerInfo(shooter)[0]] += s[28];
                        // The tutorial keeps no stat rows.
                        byte[] stats = getStatRow(shooter);
                        if (stats != null) {
                            stats[0] += s[28];
                            stats[1]++;
                            if (s[28] == 3) {
                                stats[3]++;
                            }
                        }
                        setState((Object[]) target, 9);
                        setState(shooter, 69);
                        looseBall(0, -1);
                        setState(ballSprite, 7);
                        resultDelay = 30;
                    }
                }
                break;
            case 5:
            case 7:
                s[10]--;
                place(s, s[5] + s[8], s[6] + s[9], s[7] + s[10]);
                if (s[7] <= 0) {
                    s[7] = 0;
                    s[10] = (short) (-s[10] >> 1);
                    s[8] = (short) (s[8] * 3 / 4);
                    s[9] = (short) (s[9] * 3 / 4);
                }
                break;
            case 9:
                if (entry) {
                    place(s, 0, 0, 30);
                    s[10] = 8;
                }
                s[10]--;
                place(s, 0, 0, s[7] + s[10]);
                if (s[10] == -1) {
                    for (int i = 0; i < 2; i++) {
                        setState((Object[]) jumpers[i], 28);
                        getActorState(jumpers[i])[10] = 6;
                    }
                } else if (s[10] < -4) {
                    Object[] winner = (Object[]) jumpers[random(128) + ((byte[]) ((Object[]) ((Object[]) jumpers[0])[3])[2])[10] >= random(128) + ((byte[]) ((Object[]) ((Object[]) jumpers[1])[3])[2])[10] ? 0 : 1];
                    passBall(winner, findTeammate(winner));
                    jumpBallActive = false;
                }
                break;
        }
    }

    // pass B: the players' decisions
    public static void updateAi(Object[] a) {
        short[] s = getActorState(a), in = getPlayerInfo(a);
        if (walkInActive && !jumpBallActive) {
            setupJumpBall(false);
        }
        if (jumpBallActive || walkInActive || (in[8] & 0x40) != 0 || s[7] > 0 || s[18] == 70 || s[18] == 69 || s[18] == 15 || s[18] == 46) {
            return;
        }
        short[] ball = ballData, hoop = getActorState(actors[in[1]]);
        boolean own = a == ballOwner && ball[18] == 0;
        int dx = 0, dy = 0;
        if (s[18] == 14) {
            if (a != controlledActor && meterDelay == 0 && meterValue >= 5 + random(6)) {
                meterDelay = 7;
            }
            dx = 0;
        } else if (a == controlledActor) {
            dx = ((heldKeys & 0x8040) != 0 ? 1 : 0) - ((heldKeys & 0x4010) != 0 ? 1 : 0);
            dy = ((heldKeys & 0x2100) != 0 ? 1 : 0) - ((heldKeys & 0x1004) != 0 ? 1 : 0);
            if ((inputFlags & 0x10020) != 0) {
                setState(a, own ? 14 : 32);
            } else if ((inputFlags & 0x400) != 0 && own) {
                passBall(a, findTeammate(a));
            }
        } else if (own) {
            int d = Math.abs(hoop[5] - s[5]);
            if (d < 80 + random(60) || shotClock < 4000L) {
                setState(a, 14);
            } else if (random(40) == 0) {
                passBall(a, findTeammate(a));
            } else {
                dx = sign(hoop[5] - s[5]);
                dy = -sign(s[6]);
            }
        } else if (ball[18] == 5 || ball[18] == 7) {
            dx = sign(ball[5] - s[5]);
            dy = sign(ball[6] - s[6]);
        } else if (ballOwner != null && ball[18] == 0 && ballOwnerInfo[0] != in[0]) {
            short[] o = ballOwnerState, goal = getActorState(actors[ballOwnerInfo[1]]);
            int tx = o[5] + sign(goal[5] - o[5]) * 16;
            dx = Math.abs(tx - s[5]) > 4 ? sign(tx - s[5]) : 0;
            dy = Math.abs(o[6] - s[6]) > 4 ? sign(o[6] - s[6]) : 0;
            if (Math.abs(o[5] - s[5]) < 20 && random(24) == 0) {
                setState(a, 32);
            }
        } else if (ballOwnerInfo != null && ballOwnerInfo[0] == in[0]) {
            // The holder's teammate spreads out: to the court spot two places from the one nearest the holder.
            short[] spots = (short[]) courtZones[1];
            int k = nearestPoint(false, spots, ballOwnerState[5], ballOwnerState[6]) << 2;
            int tx = sign(hoop[5]) * (spots[k] - (spots[k + 2] >> 1)), ty = spots[k + 1] + (spots[k + 3] >> 1);
            dx = Math.abs(tx - s[5]) > 4 ? sign(tx - s[5]) : 0;
            dy = Math.abs(ty - s[6]) > 4 ? sign(ty - s[6]) : 0;
        }
        int speed = 2 + (in[19] >> 6);
        s[8] = (short) (dx * speed);
        s[9] = (short) (dy * speed);
    }

    // pass C: the screen position after this step's moves
    public static void endUpdate(Object[] a) {
        project(getActorState(a));
    }

    public static void releaseShot() {
        Object[] a = (Object[]) meterActor;
        int marker = 30 * meterValue / (meterLength - 1), width = meterRange * 30 >> 7;
        boolean good = marker > 30 - width >> 1 && marker < 30 + width >> 1;
        meterType = 0;
        if (a == null || ballData[18] != 0 || ballOwner != a) {
            // The ball was taken during the wind-up: the shooter stands again.
            if (a != null && getActorState(a)[18] == 14) {
                setState(a, 6);
            }
            return;
        }
        short[] s = getActorState(a);
        Object[] hoop = (Object[]) actors[getPlayerInfo(a)[1]];
        short[] h = getActorState(hoop);
        int distance = Math.abs(h[5] - s[5]);
        byte[] stats = getStatRow(a);
        if (stats != null) {
            stats[2]++;
            if (distance > 100) {
                stats[4]++;
            }
        }
        setState(a, 15);
        s[10] = 5;
        lastShooter = a;
        hitFlag = false;
        // A block needs a defender up (state 32) beside the shooter.
        for (int i = 8; i < 8 + (playerCount << 1); i++) {
            short[] d = getActorState(actors[i]);
            if (d[18] == 32 && getPlayerInfo(actors[i])[0] != getPlayerInfo(a)[0] && Math.abs(d[5] - s[5]) + Math.abs(d[6] - s[6]) < 24) {
                contestBall(a);
                break;
            }
        }
        if (hitFlag) {
            startVibration(200);
            looseBall(sign(s[5] - h[5]) * 3, 4);
            return;
        }
        throwBall(good && random(128) < 120 - distance / 3 ? 1 : 2, hoop, h[5], h[6], h[7], 16);
        ballData[28] = (short) (distance > 100 ? 3 : 2);
    }

    // contacts: pick-ups, interceptions and steals
    static void resolveContacts(short[] b) {
        for (int i = 8; i < 8 + (playerCount << 1); i++) {
            Object[] p = (Object[]) actors[i];
            short[] s = getActorState(p);
            if ((s[21] & 0x10) != 0) {
                continue;
            }
            byte[] stats = getStatRow(p);
            int d = Math.abs(s[5] - b[5]) + Math.abs(s[6] - b[6]);
            if ((b[18] == 5 || b[18] == 7) && b[7] < 30 && d < 12) {
                if (stats != null) {
                    stats[5]++;
                }
                setBallOwner(p);
            } else if (b[18] == 3 && b[7] < 30 && d < 8 && getPlayerInfo(p)[0] != getPlayerInfo(ballTarget)[0] || b[18] == 0 && s[18] == 32 && ballOwner != null && d < 20 && getPlayerInfo(p)[0] != ballOwnerInfo[0]) {
                Object[] holder = (Object[]) ballOwner;
                hitFlag = false;
                if (b[18] == 0) {
                    contestBall(holder);
                }
                if (b[18] == 3) {
                    if (stats != null) {
                        stats[7]++;
                    }
                    setBallOwner(p);
                } else if (s[18] == 46) {
                    // A steal: the stealer's side meter and row 9 count it, the holder loses byte 13.
                    if (stats != null) {
                        recordSteal(stats, getStatRow(holder), getPlayerInfo(p)[0]);
                    }
                    startVibration(200);
                    setBallOwner(p);
                }
            }
        }
    }

    public static void updateView() {
        // The camera reads the ball owner's team, so it waits for the first possession.
        if (ballOwnerInfo != null) {
            updateCamera();
        }
        updateScrollPhysics();
    }

    public static boolean hasPossession(int team) {
        return ballOwnerSide == team;
    }
}
