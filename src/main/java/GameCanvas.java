import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

/**
 * All game state is held in static fields, so it is shared by every reference to the class rather
 * than kept per instance. inputLocked, pendingPlay, frameRate, isCacheReady and isThreadActive are
 * volatile so that writes from one thread become visible to the others.
 */
public final class GameCanvas extends Canvas implements Runnable {
    public static int gameState;
    public static int pendingScene;
    public static long currentTime;
    public static long lastTime;
    public static boolean dirty;
    public static boolean needsRedraw;
    public static int coins;
    public static int levelIndex;
    public static int cursor;
    public static int inputFlags;
    public static int cardCount;
    public static int cursorX;
    public static int animFrame3;
    public static Object levelData;
    public static long lastTickTime;
    public static byte[] bannerBytes;
    public static byte[] boardBytes;
    public static int animFrame4;
    public static int cursorIndex;
    public static boolean hasUpdate;
    public static long startTime;
    public static int subState2;
    public static int cameraY;
    public static int mapWidth;
    public static int mapHeight;
    public static Object bufferA;
    public static int lineIndex;
    public static int cursor2;
    public static int rowCount;
    public static Image titleImage;
    public static Image[] buttonImages;
    public static Image backgroundImage;
    public static short[] animShorts;
    public static byte[] keyBuffer;
    public static boolean bonusEnabled;
    public static Image[] buttonImages2;
    public static Image[] bannerImages;
    public static Object[] cacheA;
    public static boolean autoSave;
    public static boolean compact;
    public static int hudX;
    public static Object[] hudData;
    public static byte[] byteTableD;
    public static byte[] byteTableE;
    public static Object[] cacheC;
    public static int currentBank;
    public static int checkpointX;
    public static int checkpointY;
    public static short[] cameraState;
    public static int columnCount;
    public static int cursorY;
    public static int cursorX2;
    public static int bossX;
    public static int boardLeft;
    public static int boardTop;
    public static int gridHalf;
    public static int gridCenter;
    public static int gridMid;
    public static int clipX;
    public static int clipY;
    public static Object activeLayer;
    public static int highScoreIndex;
    public static boolean paused;
    public static int nameCursor;
    public static int mapCols;
    public static int mapRows;
    public static Image background;
    public static short[] cursorShorts;
    public static int screenWidth;
    public static int screenHeight;
    public static int halfScreenWidth;
    public static int halfScreenHeight;
    public static Image backBuffer2;
    public static int[] levelValues;
    public static int[] offsetsB;
    public static int[] offsetsC;
    public static int[] heights;
    public static Object[] cardSlots;
    public static byte[] digitBuffer;
    public static byte[] helpText;
    public static byte[] bulletBytes;
    public static Object[] spriteSets;
    public static byte[] activeSpriteData;
    public static int cachedSize;
    public static short[] clipRects;
    public static int clipCount;
    public static Image cursorImage;
    public static Image blinkImage;
    public static Object[] enemyObjects;
    public static Object[] bulletObjects;
    public static byte[] commandBuffer;
    public static int regionCount;
    public static int commandCode;
    public static int commandParam;
    public static boolean gcToggle;
    public static int comboCount;
    public static int comboTimer;
    public static int bonusCount;
    public static int bonusTimer;
    public static short[] currentShorts;
    public static Object[] currentObjects;
    public static int delayFrames;
    public static short cardSetId;
    public static short backgroundId;
    public static Object[] groupCache;
    public static short[] shortsF;
    public static short[] routeShorts;
    public static short[] effectData;
    public static short[] cellTypes;
    public static Image[] doorImages;
    public static Image[] bgImages;
    public static Image buttonImage;
    public static Image buttonPressed;
    public static Image cursorImage2;
    public static Image coinImage;
    public static Object[] stageData;
    public static Object[] bundleData;
    public static int itemCount;
    public static int scrollSpeed;
    public static byte[] byteDataK;
    public static byte[] byteDataL;
    public static byte[] byteDataM;
    public static int flagAb;
    public static int itemHeight;
    public static byte[] buttonImage2;
    public static Image blankImage;
    public static short pendingSwap;
    public static Object[] menuItems;
    public static Object[] effectObjects;
    public static Image arrowImage;
    public static byte[] byteDataO;
    public static String linkUrl;
    public static int nameScrollX;
    public static int phase;
    public static short[] activeSpriteRow;
    public static boolean isNameValid;
    public static boolean menuOpen;
    public static Object[] actorSets;
    public static int spriteCount;
    public static Object[] tempData;
    public static int playerCount;
    public static int chosenOption;
    public static int opponentSide;
    public static int inputDir;
    public static Object[] cacheA2;
    public static Object[] ballSet;
    public static short[] actorStats;
    public static int pendingAction;
    public static int lastMoveX;
    public static Object activeMenu;
    public static Object[] cursorRef;
    public static short[] flagData;
    public static Object[] submenuObjects;
    public static short[] config;
    public static byte[] submenuBytes;
    public static Object currentDialog;
    public static Object[] dialogObjects;
    public static short[] dialogShorts;
    public static Object[] messageObjects;
    public static short[] effectFlags;
    public static byte[] messageBytes;
    public static Object currentMessage;
    public static Object[] choiceObjects;
    public static short[] choiceShorts;
    public static Object[] optionObjects;
    public static short[] optionShorts;
    public static byte[] optionBytes;
    public static int lastMoveY;
    public static Image helpImage;
    public static Image bottomBarImage;
    public static Image iconLeft;
    public static int clipActive;
    public static int clampTopEnabled;
    public static int clipOffset;
    public static int livesY;
    public static Image iconRight;
    public static Object[] frameObjects;
    public static int frameCount;
    public static byte[] frameBytes;
    public static boolean flagK;
    public static boolean flagL;
    public static boolean isFrameFlipped;
    public static int frameIndex;
    public static boolean[] flags;
    public static short[] bonusPos;
    public static boolean[] savedFlags;
    public static short[] statsCheckpoint;
    public static Object[] bodyParts;
    public static byte[] musicData;
    public static boolean isToggled;
    public static Object activeSound2;
    public static int soundVolumeX;
    public static int soundVolumeY;
    public static Object[] listZ;
    public static Object[] listA;
    public static Object[] listB;
    public static boolean flagO;
    public static Object[] cellSets;
    public static Object cacheObjA;
    public static Object cacheObjB;
    public static short lastX;
    public static short lastY;
    public static short ambientTrackShort;
    public static int mapOffsetX;
    public static int mapOffsetY;
    public static int mapScrollSpeed;
    public static int mapScrollLimit;
    public static int mapCellWidth;
    public static int mapCellHeight;
    public static short[] mapCellShorts;
    public static int[] scores;
    public static Image imageQ;
    public static Image imageR;
    public static Image imageS;
    public static Image imageT;
    public static byte cardFactory;
    public static long frameDelay;
    public static int timeLimit;
    public static boolean blocked;
    public static int mapColumnCount;
    public static Object[] frameSets;
    public static short[] coordTable;
    public static int frameA;
    public static int frameB;
    public static int mapExitIndex;
    public static boolean dirtyFrame;
    public static int delayTicks;
    public static int layoutStyle;
    public static byte[] activeData;
    public static Image imageU;
    public static Image imageV;
    public static Image imageW;
    public static Image imageX;
    public static boolean isLadderActive;
    public static int ladderIndex;
    public static Object[] byteTable;
    public static boolean isPlatformActive;
    public static Object[] ballSetFront;
    public static short platformShort;
    public static Image imageY;
    public static Image imageZ;
    public static Object[] animTable;
    public static boolean flagT;
    public static short[] bombShorts;
    public static int bombTimer;
    public static short[] cachedValues;
    public static int[] cachedCounts;
    public static Image bannerImage;
    public static Image[] imageSetA;
    public static Image[] explosionImages;
    public static int explosionIndex;
    public static boolean hitFlag;
    public static int explosionTimer;
    public static Object[] animSets;
    public static int bankIndex;
    public static int matchCount;
    public static int bonusCount2;
    public static short[] baseSpeeds;
    public static int difficulty;
    public static int currentPageId;
    public static byte[] dataE;
    public static byte[] dataF;
    public static byte[] dataG;
    public static int waveIndex;
    public static int subState;
    public static boolean flagV;
    public static int turnLimit;
    public static byte colorR;
    public static byte colorG;
    public static byte ambientCodeByte;
    public static boolean changed;
    public static boolean controlsInverted;
    public static long lastFrameMillis;
    public static Image[] buttonImages3;
    public static Image imageB;
    public static Image imageC;
    public static int animFrame;
    public static boolean isSmallImageShown;
    public static int bigImageIndex;
    public static Image[] bigImages;
    public static Image bigImageA;
    public static Image bigImageB;
    public static int animFrame2;
    public static Image bigImageC;
    public static boolean flagZ;
    public static Image bigImageD;
    public static boolean clearScreen;
    public static int bigImageLockIndex;
    public static byte[] dataH;
    public static byte[] dataI;
    public static int paletteIndex;
    public static int fadeStep;
    public static Object[] graphicsData;
    public static byte actionPhase;
    public static boolean isLocked;
    public static boolean isPaletteFading;
    public static long paletteSeedLong;
    public static int fadeStep2;
    public static int cardCount2;
    public static int comboCount2;
    public static int clipX2;
    public static int clipTop;
    public static int clipWidth;
    public static int clipHeight;
    public static int fadeRepeat;
    public static boolean isFadeDone;
    public static int tickCounter;
    public static short[] chosenLayout;
    public static Object[] dataSets;
    public static int tickIndex;
    public static long tickStartLong;
    public static int tapCount;
    public static long lastKeyTime;
    public static boolean[] flagsC;
    public static boolean[] flagsD;
    public static boolean isKeyRepeat;
    public static Image[] icons;
    public static int keyCodeX;
    public static int imageSeq;
    public static boolean gameOver;
    public static int bodyIndex;
    public static volatile boolean inputLocked;
    public static boolean flagH;
    public static boolean drawingOverlay;
    public static int winCount;
    public static InputStream resourceStream = null;
    private static long cacheStartTime;
    private static Object[] cacheObjects;
    public static Player[] players;
    private static int cacheCount;
    private static int cacheIndex;
    private static long cacheTimeLong;
    private static volatile boolean isCacheReady;
    private static long cacheSizeLong;
    public static int activeSound;
    public static long activeSoundDeadline;
    public static Thread gameThread;
    public static int loadingSound;
    public static volatile int pendingPlay;
    public static Graphics screenGraphics = null;
    public static Image backBuffer = null;
    public static volatile int frameRate = 0;
    private static volatile boolean isThreadActive;

    // Per-resource type flag (0 or 1), -1 for an unknown index
    public static int resourceType(int index) {
        // Valid indices are 0 to 21, the same range resourceSize covers. A new resource needs a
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
    public static int resourceSize(int index) {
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
        frameObjects = new Object[4];
        for (int i = 0; i < 4; i++) {
            // Each row is eight bytes, zero-filled by Java. The explicit assignments below still
            // write every slot, so the contents do not depend on that default.
            frameObjects[i] = new byte[8];
        }
        // --- 以下、テーブル展開処理 ---
        byte[] byteData = (byte[]) frameObjects[0];
        // Raw per-entry amounts, turned into running totals by the loop below. Any edit to a row
        // must keep its nonzero entries first and its sum at or below 127.
        byteData[0] = 90;
        byteData[1] = 5;
        byteData[2] = 5;
        byteData[3] = 0;
        byteData[4] = 0;
        byteData[5] = 0;
        byteData[6] = 0;
        byteData[7] = 0;
        byte[] byteData2 = (byte[]) frameObjects[1];
        byteData2[0] = 50;
        byteData2[1] = 5;
        byteData2[2] = 5;
        byteData2[3] = 10;
        byteData2[4] = 10;
        byteData2[5] = 20;
        byteData2[6] = 0;
        byteData2[7] = 0;
        byte[] byteData3 = (byte[]) frameObjects[2];
        byteData3[0] = 20;
        byteData3[1] = 5;
        byteData3[2] = 5;
        byteData3[3] = 15;
        byteData3[4] = 15;
        byteData3[5] = 15;
        byteData3[6] = 25;
        byteData3[7] = 0;
        byte[] byteData4 = (byte[]) frameObjects[3];
        byteData4[0] = 5;
        byteData4[1] = 5;
        byteData4[2] = 5;
        byteData4[3] = 10;
        byteData4[4] = 10;
        byteData4[5] = 20;
        byteData4[6] = 20;
        byteData4[7] = 25;
        // 各行を累積和に
        for (int i = 0; i < 4; i++) {
            byte[] row = (byte[]) frameObjects[i];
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
        actorSets = new Object[12];
        spriteCount = 12;
        lastMoveX = -1;
        cursorX2 = 220;
        boardLeft = 16;
        boardTop = 197;
        gridHalf = 48;
        gridCenter = 57;
        // Shift binds looser than addition, so this is (48 + 57) >> 1 = 105 >> 1 = 52, which is
        // the floor of the mean. Writing gridCenter >> 1 alone would need parentheses to mean
        // something else.
        gridMid = gridHalf + gridCenter >> 1;
        clipActive = 0;
        scores = new int[2];
        bodyParts = new Object[4];
        graphicsData = new Object[2];
        cellSets = new Object[2];
        // Fresh arrays start zeroed, or null for object arrays. Slots not set below begin as 0,
        // false or null.
        animShorts = new short[10];
        keyBuffer = new byte[5];
        heights = new int[2];
        activeSound2 = null;
        isToggled = true;
        soundVolumeX = 0;
        soundVolumeY = 0;
        screenWidth = 184;
        screenHeight = 216;
        // >> 3 divides by 8, not 2: 184 >> 3 = 23 and 216 >> 3 = 27. These are derived from
        // screenWidth and screenHeight, so they must be recomputed if those two change.
        halfScreenWidth = screenWidth >> 3;
        halfScreenHeight = screenHeight >> 3;
        mapCellShorts = new short[40];
        cardSlots = new Object[13];
        spriteSets = new Object[9];
        flags = new boolean[7];
        bonusPos = new short[6];
        savedFlags = new boolean[7];
        statsCheckpoint = new short[6];
        // Indices 0 and 6 are left at Java's default of false. Only 1 to 5 start true.
        flags[1] = true;
        flags[2] = true;
        flags[3] = true;
        flags[4] = true;
        flags[5] = true;
        // Slot 1 is not assigned and keeps its zero default.
        bonusPos[5] = 0;
        bonusPos[0] = 0;
        // 24000 fits in a short, whose maximum is 32767. A larger value here would need a wider
        // type.
        bonusPos[4] = 24000;
        bonusPos[2] = 11;
        bonusPos[3] = 1;
        digitBuffer = new byte[10];
        buttonImages = new Image[4];
        explosionTimer = 0;
        animSets = null;
        bankIndex = 0;
        matchCount = 0;
        bonusCount2 = 0;
        baseSpeeds = null;
        difficulty = 0;
        currentPageId = -1;
        waveIndex = 0;
        subState = -1;
        flagV = false;
        buttonImages3 = null;
        imageB = null;
        imageC = null;
        buttonImages2 = new Image[3];
        bannerImages = new Image[6];
        animFrame = 0;
        isSmallImageShown = false;
        clearScreen = false;
        bigImageLockIndex = -1;
        dataH = null;
        dataI = null;
        paletteIndex = 0;
        actionPhase = 0;
        isLocked = false;
        controlsInverted = false;
        lastFrameMillis = 0L;
        isPaletteFading = false;
        paletteSeedLong = 0L;
        fadeStep2 = -1;
        animTable = new Object[2];
        for (int i = 0; i < 2; i++) {
            // Two zero-filled rows of six ints each. Code that indexes these rows must stay within
            // 0 to 5.
            animTable[i] = new int[6];
        }
        cardCount2 = 0;
        comboCount2 = 0;
        clipX2 = -1;
        clipTop = -1;
        clipWidth = -1;
        clipHeight = -1;
        fadeRepeat = 0;
        isFadeDone = false;
        tickCounter = 0;
        chosenLayout = null;
        tickIndex = 0;
        tickStartLong = 0L;
        tapCount = 0;
        lastKeyTime = 0L;
        isKeyRepeat = false;
        inputLocked = false;
        flagH = false;
        drawingOverlay = false;
        // These calls run only after every default above is assigned. If any of them loads or
        // changes these fields, moving them earlier would let the defaults overwrite what they
        // set.
        loadProgress();
        saveStats();
        loadResourceIndex();
        // Entering the scene is the last step, so it sees every table and value prepared above.
        enterScene(28, -1, null);
    }
}
