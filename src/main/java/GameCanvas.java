import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Game canvas: shared static game state, key handling and the packed resource reader.
public final class GameCanvas extends Canvas implements Runnable {
    public static String version = "x.x.x";
    public static int gameState = 0;
    public static boolean firstRun = true;
    public static int subState = 0;
    public static int nextState = 0;
    public static boolean paused = false;
    public static int menuIndex = 0;
    public static int menuOffset = 0;
    public static boolean soundOn = true;
    public static long frameTime = 0L;
    public static int frameCount = 0;
    public static int[] stepTable = {30, 36, 44, 54, 64, 72};
    public static long lastTickTime;
    public static int tickCounter = 0;
    public static byte[] saveData;
    public static boolean[] unlockedFlags;
    public static boolean[] completedFlags;
    public static boolean[] bonusFlags;
    public static Random random = new Random();
    public static int levelNumber;
    public static boolean levelLoaded = false;
    public static int score = 0;
    public static int displayedScore = 0;
    public static int lives;
    public static int bonusScore = 0;
    public static int levelCount;
    public static int stageIndex;
    public static Player[] players = new Player[4];
    public static Level[] levels;
    public static int levelIndex = 0;
    public static boolean levelComplete = false;
    public static long levelStartTime;
    public static Enemy[] enemies;
    public static Enemy[] spareEnemies;
    public static int pickupCount;
    public static int spareCount;
    public static byte difficulty;
    public static byte gameMode;
    public static byte controlMode;
    public static boolean vibrationOn = true;
    public static long pauseStartTime = 0L;
    public static long pausedDuration = 0L;
    public static int tileSize = 16;
    public static boolean timerRunning = false;
    public static boolean showHints = true;
    public static long timeLimit = 90000L;
    public static long timeRemaining;
    public static boolean timeUp = false;
    public static int speedLevel = 2;
    public static byte musicVolume = 1;
    public static byte languageIndex = 0;
    public static byte selectedOption;
    public static byte soundVolume = 1;
    public static byte menuCursor;
    public static byte menuTop;
    public static int flashTimer = 0;
    /**
     * Each palette is symmetric: entries 0 and 4 are equal, as are 1 and 3. A palette therefore
     * reads the same from either end.
     */
    public static int[][] glowPalettes = {{3182832, 53488, 15790320, 53488, 3182832},
            {9870080, 13686786, 16776960, 13686786, 9870080}, {6767616, 11367168, 16755203, 11367168, 6767616},
            {7602176, 12387075, 16711680, 12387075, 7602176}};
    public static Image fontImage;
    public static int animCount = 0;
    public static int keyState = 0;
    public static int bestCombo = 0;
    public static int gemCount = 0;
    public static int flags2 = 0;
    public static String currentResourceName;
    public static int[] resourceOffsets;
    public static int resourceCount;
    public static byte[][] resourceData;
    /**
     * The first and last pairs are the same values, so either end of the table gives the same
     * gradient.
     */
    public static int[][] gradientColors = {{3414901, 7416742}, {15876608, 16744474}, {5710990, 9387719}, {2713139, 6000442},
            {7542393, 10888604}, {1654334, 3114305}, {9450496, 13269760}, {8458043, 11607361}, {3414901, 7416742}};
    public static Image backBuffer = null;
    public static Graphics backGraphics = null;
    public static Image overlayImage = null;
    public static Graphics overlayGraphics = null;
    public static int cachedW = -1;
    public static int cachedH = -1;
    public static int scaleFactor = 1;
    public static int viewWidth;
    public static int viewHeight;
    public static int viewX;
    public static int viewY;
    public static int fieldHeight;
    public static int fieldWidthFixed = 0x800;
    public static int fieldHeightFixed = 1408;
    public static short[] brickValues;
    public static byte[] brickTypes;
    public static boolean bricksChanged = false;
    public static short[] savedBrickValues;
    public static byte[] savedBrickTypes;
    public static boolean bricksSaved = false;
    public static int brickColumns;
    public static int brickRows;
    public static int brickWidth;
    public static int brickHeight;
    public static int[] paddleX = {0, 0, 0, 0};
    public static int[] paddleY = {0, 0, 0, 0};
    public static int[] paddleWidths;
    public static int[][] paddleShapes = (int[][])null;
    public static int[][] paddleHitboxes = (int[][])null;
    public static int paddleSpeed;
    public static int[] paddleTargetX = {0, 0, 0, 0};
    public static int[] paddleTargetY = {0, 0, 0, 0};
    public static int paddleCount;
    public static int[] paddleVelX = {0, 0, 0, 0};
    public static int[] paddleVelY = {0, 0, 0, 0};
    public static int brickCount;
    public static int bricksLeft;
    public static int hardBrickCount;
    public static int bricksHit;
    public static boolean[] brickVisible;
    public static boolean[] brickDirty;
    public static int comboCount;
    public static int comboTimer = 0;
    public static int maxCombo;
    public static boolean comboActive;
    public static boolean comboShown;
    public static boolean[] rowCleared = null;
    public static boolean[] columnCleared = null;
    public static boolean[] cellLocked = null;
    public static int shakeX;
    public static int shakeY;
    public static int shakeTime;
    public static int[] playerScores = {0, 0, 0, 0};
    public static int[] playerLives = {0, 0, 0, 0};
    public static int[] cellX = {0, 0, 0, 0, 0, 0, 0, 0, 0};
    public static int[] cellY = {0, 0, 0, 0, 0, 0, 0, 0, 0};
    public static int[] cellState = {0, 0, 0, 0, 0, 0, 0, 0, 0};
    public static byte[] leftNeighbors = {0, 1, 3, 3};
    public static byte[] rightNeighbors = {2, 1, 5, 5};
    public static byte[] topNeighbors = {6, 7, 3, 3};
    public static byte[] bottomNeighbors = {8, 5, 7, 7};
    public static int[] directionVector = {256, 0, 0};
    public static int[] rotatedVector = new int[3];
    public static long[] timers;
    public static int ballSpeed;
    public static int ballMinSpeed;
    public static int ballMaxSpeed;
    public static long speedUpTime;
    public static int powerUpType;
    public static int powerUpX;
    public static int powerUpY;
    public static int powerUpTimer;
    public static int activePowerUp;
    public static long powerUpEndTime;
    public static int laserCount;
    public static int laserTimer;
    public static long lastFireTime;
    public static long lastMoveTime;
    public static long lastDrawTime;
    public static long lastSoundTime;
    public static long lastBonusTime;
    public static long lastHitTime;
    public static boolean bonusVisible;
    public static boolean bonusTaken;
    public static int selectedItem;
    public static int highlightedItem;
    public static int pendingItem;
    public static boolean itemChosen;
    public static boolean itemConfirmed;
    public static int transitionSpeed;
    public static int[] transitionSteps;
    public static boolean transitionActive;
    public static boolean fadingIn;
    public static boolean fadingOut;
    public static boolean redrawAll;
    public static boolean redrawHud;
    public static long demoDuration;
    public static long demoStartTime;
    public static int demoStep;
    public static short[][] pathPoints;
    public static short[][] pathSegments;
    public static short[][][] animationFrames;
    public static short frameIndex;
    public static short[][][] spriteFrames;
    public static short[][][] spriteOffsets;
    public static Effect[] particles;
    public static int particleCount;
    public static short[][] gameMap;
    public static short[][] mapOverlay;
    public static byte[] mapFlags;
    public static Map3[] Map3s;
    public static int mapCount;
    public static boolean mapLoaded;
    public static boolean mapScrolling;
    public static int scrollX;
    public static int scrollY;
    public static int scrollSpeed;
    public static int scrollTarget;
    public static int scrollLimit;
    public static int viewLeft;
    public static int viewTop;
    public static int viewRight;
    public static int viewBottom;
    public static int viewDepth;
    public static int[] layerOffsets;
    public static Level currentLevel;
    public static Effect[] sparks;
    public static int sparkCount;
    public static int[] sparkLife;
    public static Image sparkImage;
    public static boolean sparksActive;
    public static boolean sparksPaused;
    public static int effectCount;
    public static Effect[] Effects;
    public static int effectTimer;
    public static int secondEffectCount;
    public static Effect[] Effects2;
    public static int debrisCount;
    public static long debrisTime;
    public static boolean debrisActive;
    public static Effect[] debris;
    public static int trailCount;
    public static Effect[] trails;
    public static int starCount;
    public static int starTarget;
    public static boolean starsActive;
    public static Effect[] stars;
    public static int messageCount;
    public static String[] messages;
    public static int[] messageX;
    public static int[] messageY;
    public static int[] messageColors;
    public static int[] messageTimers;
    public static int[] messageStyles;
    public static int bannerX;
    public static int bannerY;
    public static int bannerTimer;
    public static Effect[] banners;
    public static int bannerCount;
    public static Image bannerImage;
    public static boolean bannerVisible;
    public static int bonusIndex;
    public static int[] bonusValues;
    public static int bonusTotal;
    public static int[] bonusCounts;
    public static boolean bonusCounting;
    public static boolean bonusFinished;
    public static int bonusStep;
    public static Effect[][] effectGroups;
    public static Effect focusEffect;
    public static long focusTime;
    public static Effect cursorEffect;
    public static long cursorTime;
    public static int cursorX;
    public static int cursorY;
    public static boolean cursorVisible;
    public static int[] menuItems;
    public static int[] pauseItems;
    public static int[] livesTable;
    public static int levelSetIndex;
    public static boolean levelSetLocked;
    public static int[] speedTable;
    public static int[] accelTable;
    public static int[] maxSpeedTable;
    public static byte[] levelData;
    public static short[][] brickLayouts;
    public static short[][] brickLayoutExtras;
    public static int[] layoutOffsets;
    public static int layoutWidth;
    public static int layoutHeight;
    public static int layoutIndex;
    public static int[] rowOffsets;
    public static int rowCount;
    public static int[] columnOffsets;
    public static byte[][] packedData;
    public static short[][] packedIndices;
    public static int packIndex;
    public static int packSize;
    public static int entryIndex;
    public static int entryCount;
    public static int entryOffset;
    public static int entrySize;
    public static int entryType;
    public static int loadedEntry;
    public static long loadStartTime;
    public static int loadProgress;
    public static int loadStep;
    public static int loadStepCount;
    public static int introStep;
    public static int introFrame;
    public static int introFrameCount;
    public static byte introMode;
    public static int titleX;
    public static int titleY;
    public static byte titleMode;
    public static int titleFrame;
    public static int[][] titleLayout;
    public static boolean[] itemVisible;
    public static Effect[] titleEffects;
    public static String[] menuLabels;
    public static boolean menuOpen;
    public static boolean menuDirty;
    public static boolean menuAnimating;
    public static int menuSlide;
    public static int logoOffset;
    public static boolean logoShown;
    public static long logoTime;
    public static int logoY;
    public boolean initialized = false;
    public static boolean splashDone;
    public static int splashFrame;
    public static int[] backgroundColors;
    public static int[][] backgroundGradients;
    public static int backgroundIndex;
    public static int backgroundLoaded;
    public static int backgroundScroll;
    public static boolean backgroundAnimated;
    public static int backgroundFrame;
    public static int[][] trailPoints;
    public static int[][] ringPoints;
    public static int[][] starPoints;
    public static int[][] flarePoints;
    public static int[][] sparkPoints;
    public static int[][] burstPoints;
    public static int[][] wavePoints;
    public static int[][] glowPoints;
    public static int[][] arcPoints;
    public static int[][] beamPoints;
    public static int[][] pulsePoints;
    public static int[][] swirlPoints;
    public static boolean effectsOn;
    public static boolean effectsPaused;
    public static final int[] keySequence;
    public static final int[] shortKeySequence;
    public static byte sequencePos;
    public static byte sequenceTimer;
    public static boolean sequenceDone;
    public static byte shortSequencePos;
    public static byte shortSequenceTimer;
    public static boolean shortSequenceDone;
    public static int[] mainMenuEntries;
    public static int[] optionsMenuEntries;
    public static int[] pauseMenuEntries;
    public static int[] confirmMenuEntries;
    public static int menuSelection;
    public static int menuScroll;
    public static int[] menuEntries;
    public static int[] soundMenuEntries;
    public static int[] helpMenuEntries;
    public static int[] aboutMenuEntries;
    public static int[] controlsMenuEntries;
    public static int[] bonusMenuEntries;
    public static int[] powerUpMenuEntries;
    public static int[] brickMenuEntries;
    public static int[] scoreMenuEntries;
    public static int[] ingameMenuEntries;
    public static int[] quitMenuEntries;
    public static int[] tipsMenuEntries;
    public static int menuFirstVisible;
    public static int menuVisibleCount;
    public static int[] menuItemY;
    public static int menuWidth;
    public static int menuHeight;
    public static int menuLeft;
    public static int[] textWidths;
    public static int textX;
    public static int textY;
    public static int textLineHeight;
    public static int textScroll;
    public static boolean textDirty;
    public static int[] lineStarts;
    public static int[][] lineBreaks;
    public static int[] lineLengths;
    public static int activeTextId;
    public static boolean textWrapped;
    public static boolean textScrolling;
    public static int popupX;
    public static int popupY;
    public static int popupWidth;
    public static int popupHeight;
    public static int popupTimer;
    public static int popupType;
    public static int popupTextId;
    public static int hudX;
    public static int hudY;
    public static int hudWidth;
    public static int hudHeight;
    public static int timeX;
    public static int timeY;
    public static int levelLabelX;
    public static int levelLabelY;
    public static int scoreX;
    public static int scoreY;
    public static String scoreText;
    public static int scoreWidth;
    public static int livesX;
    public static Image livesIcon;
    public static byte loadPhase;
    public static byte[] recordData;
    public static boolean recordSaved;
    public static int highScore;
    public static int highScoreLevel;
    public static int rankIndex;
    public static int rankCount;
    public static int nameCursor;
    public static int nameLength;
    public static int[] rankOrder;
    public static int[] helpPages;
    public static int[][] helpSections;
    public static int helpSectionCount;
    public static int helpPage;
    public static int helpSection;
    public static int helpScroll;
    public static int[] optionLabels;
    public static int[] gameOverMenuEntries;
    public static int[] retryMenuEntries;
    public static int menuGame;
    public static int menuOptions;
    public static int menuHelp;
    public static int menuExit;
    public static String saveFileName;
    public static String urlProperty;
    public static String purchaseUrl;
    public static Image logoImage;
    public static Image splashImage;
    public static final Font smallFont;
    public static final Font boldFont;
    public static int[] creditLines;
    public static String[] textLines;

    static {
        int[][] pairs = {{1, 2}, {2, 4}, {3, 4}, {11, 8}, {5, 4}, {6, 25}, {4, 5}, {15, 5}, {10, 1}, {12, 5}, {8, 2},
                {9, 13}, {33, 10}};
        new Random();
        lastMoveTime = 0L;
        lastDrawTime = 0L;
        lastSoundTime = 0L;
        lastBonusTime = 0L;
        lastHitTime = 0L;
        bonusTaken = false;
        selectedItem = -1;
        highlightedItem = -1;
        pendingItem = -1;
        itemChosen = false;
        itemConfirmed = false;
        transitionSpeed = 2;
        transitionActive = false;
        demoDuration = 20000L;
        (new int[1])[0] = 5;
        (new int[1])[0] = 5;
        mapLoaded = true;
        scrollY = 0;
        scrollLimit = -1;
        currentLevel = null;
        sparks = null;
        sparkCount = 0;
        debrisTime = 0L;
        debrisActive = false;
        trailCount = 0;
        starCount = 0;
        starTarget = -1;
        starsActive = false;
        messageCount = 0;
        int[] flashColors = {16711680, 16773120, 255};
        bannerImage = null;
        bannerVisible = false;
        bonusIndex = 0;
        bonusValues = null;
        bonusTotal = 0;
        effectGroups = (Effect[][]) null;
        focusEffect = null;
        cursorEffect = null;
        menuItems = new int[]{2, 3, 4, 5, 6, 9, 10, 10, 13, 16, 17, 18, 24, 10, 28, 29, 30, 31};
        pauseItems = new int[]{10, 13, 9, 6};
        livesTable = new int[]{3, 3, 2, 2, 1};
        levelSetIndex = 0;
        levelSetLocked = true;
        speedTable = new int[]{768, 768, 768, 768, 1024};
        accelTable = new int[]{8, 7, 7, 6, 6};
        maxSpeedTable = new int[]{512, 768, 1024, 1280, 1536};
        packedData = new byte[2][];
        packedIndices = new short[2][];
        loadedEntry = -1;
        loadStartTime = 0L;
        loadProgress = 0;
        loadStep = 0;
        loadStepCount = 3;
        introStep = 0;
        introFrame = 0;
        introFrameCount = 3;
        menuDirty = true;
        int[] offsets = {-26, 10, 67, -26, 10, 67};
        menuSlide = 0;
        int[] order = {0, 1, 2, 5, 4, 3, 6, 7, 8};
        int[][] layouts = {{115, 105, 40, 0, -8}, {190, 90, 80, 0, -15}, {200, 44, 70, -3, -5}, {40, -60, 120, 0, -10},
                {40, 0, 0, 5, 0, -5}, {120, 25, 25, 0, -4}, {110, -70, 105, 0, -10}, {195, -65, 60, 0, -15},
                {40, 90, 100, 8, 10}};
        logoOffset = -76800;
        logoY = -240;
        splashDone = false;
        // The first and last entries are equal, matching the nine gradient pairs below plus a
        // repeat of the first.
        backgroundColors = new int[]{1114197, 10175753, 4203374, -1120972799, -1122792302, 163085, -1116588543, 9119877, 2431077,
                1114197};
        backgroundGradients = new int[][]{{-3368449, -12707990}, {-540672, -6606323}, {-5855489, -12248986}, {-4654514, -13416902},
                {-3243777, -10021525}, {-13502719, -15779545}, {-328850, -9032420}, {-28241, -11665371},
                {-16718593, -10021525}};
        backgroundLoaded = -1;
        backgroundScroll = 0;
        effectsOn = false;
        effectsPaused = false;
        int[] rampValues = {-175, -160, -145, -130, -115, -100, -85, -70, -55, -40};
        int[] rampIndices = {7, 8, 9, 10, 11, 12, 13, 14, 15, 16};
        // Entries use the same bits that keyToMask returns. For example, 262144 is 0x40000, the
        // bit for key code 35, and 128 is 0x80, the bit for key code 49.
        keySequence = new int[]{262144, 131072, 128, 512, 8192, 32768, 262144};
        shortKeySequence = new int[]{262144, 512, 128, 8192, 32768, 262144};
        sequencePos = 0;
        sequenceTimer = 0;
        sequenceDone = false;
        shortSequencePos = 0;
        shortSequenceTimer = 0;
        shortSequenceDone = false;
        mainMenuEntries = new int[]{3, 25, 26, 27, 395, 30, 518, 35, 39, 36, 37, 3, 54};
        optionsMenuEntries = new int[]{3, 394, 397, 398, 393, 522, 53, 54};
        pauseMenuEntries = new int[]{3, 27, 211, 3, 54};
        confirmMenuEntries = new int[]{31, 22, 23, 3, 54};
        soundMenuEntries = new int[]{3, 578, 43, 44, 42, 59, 53, 54};
        helpMenuEntries = new int[]{19, 20, 21, 53, 54};
        aboutMenuEntries = new int[]{511, 513, 514, 53, 54};
        controlsMenuEntries = new int[]{7, 8, 9, 53, 54};
        bonusMenuEntries = new int[]{107, 108, 109, 3, 54};
        powerUpMenuEntries = new int[]{16, 17, 18, 53, 54};
        brickMenuEntries = new int[]{4, 5, 6, 53, 54};
        scoreMenuEntries = new int[]{10, 11, 12, 53, 54};
        ingameMenuEntries = new int[]{3, 25, 41, 40, 43, 44, 35, 27, 47, 37, 53, 54};
        quitMenuEntries = new int[]{0, 1, 2, 3, 54};
        tipsMenuEntries = new int[]{13, 14, 15, 53, 54};
        textWidths = new int[14];
        textScroll = 0;
        textDirty = true;
        lineStarts = new int[8];
        lineBreaks = new int[8][];
        lineLengths = new int[8];
        activeTextId = -1;
        textScrolling = false;
        popupTextId = -1;
        scoreText = null;
        loadPhase = -2;
        rankOrder = new int[]{0, 1, 2, 3};
        helpPages = new int[]{283, 289, 295, 301, 305, 311, 317, 323, 329, 335, 341, 347, 353, 359, 365, 369};
        helpSections = new int[][]{{0, 1, 2, 3}, {5, 6, 7, 8, 10}, {12, 13}, {14, 15}};
        helpSectionCount = 4;
        optionLabels = new int[]{394, 397, 398, 393, 399};
        int[] shifts = {-50, -58, -15, -33, -58};
        gameOverMenuEntries = new int[]{3, 579, 581, 580, 582, 583, 53, 54};
        retryMenuEntries = new int[]{3, 579, 581, 580, 582, 583, 3, 54};
        menuGame = 0;
        menuOptions = 1;
        menuHelp = 2;
        menuExit = 3;
        saveFileName = "BLB2Demo.sav";
        urlProperty = "Vodafone-Url";
        purchaseUrl = null;
        logoImage = null;
        splashImage = null;
        // Font constants are face 32 (monospace), style 0 (plain) and size 0 (medium).
        smallFont = Font.getFont(32, 0, 0);
        // Font constants are face 64 (proportional), style 1 (bold) and size 16 (large).
        boldFont = Font.getFont(64, 1, 16);
        creditLines = new int[]{567, 568, 569, 570, 571, 572, 573, 574, 575, 576, 577};
        textLines = null;
    }

    /**
     * This only sets the held bit. Edges are worked out later in updateKeyState. Unmapped keys add
     * 0 and change nothing.
     */
    public final void keyPressed(int key) {
        gemCount |= keyToMask(key);
    }

    /**
     * A repeat counts as a press, so the held bit stays set while the key is down.
     */
    public final void keyRepeated(int key) {
        gemCount |= keyToMask(key);
    }

    /**
     * If the key was in the last snapshot (animCount), it has already been seen and is cleared at
     * once. Otherwise it went down and up between updates. It then stays held and is queued in
     * flags2 for flushReleasedKeys, so the press can still be seen once.
     */
    public final void keyReleased(int key) {
    	int mask = keyToMask(key);
        if ((animCount & mask) != 0) {
            gemCount &= ~mask;
        } else {
            flags2 |= mask;
        }
        // releasing the centre key or 5 clears every held flag
        if ((mask & 0x810) != 0) {
            // Only the first pickupCount entries of enemies are touched, so that array must hold
            // at least pickupCount elements.
            for (int index = 0; index < pickupCount; ++index) {
                enemies[index].held = false;
            }
        }

        // Every release ends with a full reset. This drops all held, edge and queued bits,
        // including those of other keys still down.
        resetKeyState();
    }

    /**
     * keyState gets the keys down now that were up at the last call, and bestCombo the keys up now
     * that were down. Example: animCount 0x11 and gemCount 0x14 give keyState 0x04 and bestCombo
     * 0x01, and the snapshot becomes 0x14.
     */
    private static void updateKeyState() {
        keyState = ~animCount & gemCount;
        bestCombo = animCount & ~gemCount;
        animCount = gemCount;
    }

    /**
     * This drops keys whose release was deferred in keyReleased. If it ran before updateKeyState,
     * a press released within the same update would never reach keyState.
     */
    private static void flushReleasedKeys() {
        gemCount &= ~flags2;
        flags2 = 0;
    }

    /**
     * Codes 48 to 57 are the characters '0' to '9', 35 is '#' and 42 is '*'. The negative codes
     * are device key codes. Each key gets its own bit: '1' to '9' take 0x80 up to 0x8000 in order,
     * and '0' takes 0x10000. Any other code gives 0, which leaves every mask unchanged.
     */
    private static int keyToMask(int key) {
        switch(key) {
        case -1:
            return 0x1;
        case 50:
            return 0x100;
        case -2:
            return 0x2;
        case 56:
            return 0x4000;
        case -3:
            return 0x4;
        case 52:
            return 0x400;
        case 53:
            return 0x800;
        case -5:
            return 0x10;
        case -7:
            return 0x100000;
        case 51:
            return 0x200;
        case 54:
            return 0x1000;
        case -4:
            return 0x8;
        case -6:
            return 0x80000;
        case 55:
            return 0x2000;
        case -10:
            return 0x20;
        case 49:
            return 0x80;
        case 57:
            return 0x8000;
        case 35:
            return 0x40000;
        case 48:
            return 0x10000;
        case 42:
            return 0x20000;
        case -13:
            return 0x200000;
        case -14:
            return 0x400000;
        default:
            return 0;
        }
    }

    /**
     * All five masks are cleared together, so no stale edge or queued release survives.
     */
    private static void resetKeyState() {
        animCount = 0;
        keyState = 0;
        bestCombo = 0;
        gemCount = 0;
        flags2 = 0;
    }

    // Resource pack layout: 2-byte entry count, then one 4-byte little-endian offset per entry,
    // then the entry data; offsets are relative to the start of the data.
    private static boolean loadResource(String resourceName, boolean withData) {
        // The pack is cached by name, ignoring case. A repeat call returns true without reading,
        // even when withData differs from the earlier load. A pack first loaded without data
        // therefore stays without it.
        if (currentResourceName != null && resourceName.equalsIgnoreCase(currentResourceName)) {
            return true;
        }
        // The previous arrays are dropped before reading, so their memory can be reclaimed before
        // the new ones are allocated.
        clearResourceState();
        currentResourceName = resourceName;

        try {
            System.gc();
            // This resolves through String's class, so a name without a leading '/' is looked up
            // relative to the java.lang package. A missing resource gives null, and the exception
            // on the first read then makes this return false.
            InputStream in = "a".getClass().getResourceAsStream(resourceName);
            System.gc();
            // The count is two bytes, low byte first. Example: 0x05 0x00 gives 5 entries.
            resourceCount = (in.read() & 255) + ((in.read() & 255) << 8);
            resourceOffsets = new int[resourceCount];
            for(int index = 0; index < resourceCount; ++index) {
                // Each offset is four bytes, little-endian. Example: 0x10 0x01 0x00 0x00 gives
                // 272.
                resourceOffsets[index] = (in.read() & 255) + ((in.read() & 255) << 8) + ((in.read() & 255) << 16) + ((in.read() & 255) << 24);
            }

            if (withData) {
                resourceData = new byte[resourceCount][];
                // An entry's size is the next offset minus its own. The last offset only marks
                // where the previous entry ends, so just resourceCount - 1 entries get data and
                // the final slot stays null. Reading is sequential, so entries must follow the
                // header in offset order with no gaps. Zero-length entries stay null.
                for(int index = 0; index < resourceCount - 1; ++index) {
                    int bytes_read;
                    if ((bytes_read = resourceOffsets[index + 1] - resourceOffsets[index]) > 0) {
                        resourceData[index] = new byte[bytes_read];
                        in.read(resourceData[index]);
                    }
                }
            }

            in.close();
            System.gc();
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Afterwards resourceCount is 0, so readResourceChunk returns null for every index, and the
     * next loadResource reads again even for the same name.
     */
    private static void clearResourceState() {
        currentResourceName = null;
        resourceOffsets = null;
        resourceData = (byte[][])null;
        resourceCount = 0;
        System.gc();
    }

    /**
     * Valid indices run from 0 to resourceCount - 2. Any other index, or an entry of length 0,
     * returns null. This reads from currentResourceName, so loadResource must have run first.
     */
    private static byte[] readResourceChunk(int bonusColumn) {
        if (bonusColumn >= 0 && bonusColumn < resourceCount - 1) {
            byte[] chunk = null;
            int length;
            if ((length = resourceOffsets[bonusColumn + 1] - resourceOffsets[bonusColumn]) == 0) {
                return null;
            } else {
                if (resourceData != null) {
                    // Preloaded data is returned as the very array held in resourceData, so a
                    // caller that changes it changes what later calls get.
                    chunk = resourceData[bonusColumn];
                } else {
                    try {
                        InputStream in;
                        (in = "a".getClass().getResourceAsStream(currentResourceName)).skip((long)(2 + 4 * resourceCount + resourceOffsets[bonusColumn]));
                        chunk = new byte[length];
                        in.read(chunk);
                        in.close();
                    } catch (Exception ex) {
                        // read errors are ignored; the caller gets whatever was read
                    }

                    System.gc();
                }

                return chunk;
            }
        } else {
            return null;
        }
    }

}
