import java.io.DataInputStream;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

// Game canvas: shared static game state, key handling and the packed resource reader.
public final class GameCanvas extends Canvas implements Runnable {
    public static String version = "x.x.x";
    public static int invaderState = 0;
    public static boolean firstRun = true;
    public static int subState = 0;
    public static int nextState = 0;
    public static boolean gameCompleted = false;
    public static int menuIndex = 0;
    public static int menuOffset = 0;
    public static boolean storyOn = true;
    public static long speedRampTime = 0L;
    public static int frameCount = 0;
    public static int[] stepTable = {30, 36, 44, 54, 64, 72};
    public static long lastTickTime;
    public static int tickCounter = 0;
    public static byte[] saveData;
    public static boolean[] unlockedFlags;
    public static boolean[] overlapping;
    public static boolean[] bonusFlags;
    public static Random random = new Random();
    public static int levelNumber;
    public static boolean aiAimFlipped = false;
    public static int score = 0;
    public static int displayedScore = 0;
    public static int bonusScore = 0;
    public static int levelCount;
    public static int stageIndex;
    public static Player[] players = new Player[4];
    public static int worldIndex = 0;
    public static boolean levelComplete = false;
    public static long levelStartTime;
    public static Enemy[] enemies;
    public static Enemy[] spareEnemies;
    public static int ballCount;
    public static int spareCount;
	public static byte difficulty = 1;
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
	public static byte selectedOption = 0;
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
    public static int prevKeysHeld = 0;
    public static int keysPressed = 0;
    public static int keysReleased = 0;
    public static int keysHeld = 0;
    public static int pendingReleases = 0;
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
    public static int[][] paddleShapes = null;
    public static int[][] paddleHitboxes = null;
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
    public static int gunLevel;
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
    public static long[] stats;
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
    public static int selectedItem = 0;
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
    public static int particleCount;
    public static short[][] gameMap;
    public static short[][] mapOverlay;
    public static byte[] mapFlags;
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
    public static Effect2[] sparks;
    public static int sparkCount;
    public static int[] sparkLife;
    public static Image sparkImage;
    public static boolean sparksActive;
    public static boolean sparksPaused;
    public static int actorCount;
    public static int effectTimer;
    public static int secondEffectCount;
    public static Effect2[] Effects2;
    public static int debrisCount;
    public static long debrisTime;
    public static boolean debrisActive;
    public static int trailCount;
    public static Effect2[] trails;
    public static int starCount;
    public static int starTarget;
    public static boolean starsActive;
    public static Effect2[] stars;
    public static int messageCount;
    public static int[] messageX;
    public static int[] messageY;
    public static int[] messageColors;
    public static int[] messageTimers;
    public static int[] messageStyles;
    public static int bannerX;
    public static int bannerY;
    public static int bannerTimer;
    public static Effect2[] banners;
    public static int bannerCount;
    public static Image bannerImage;
    public static boolean bannerVisible;
    public static int bonusIndex;
    public static int[] waveParams;
    public static int bonusTotal;
    public static int[] bonusCounts;
    public static boolean bonusCounting;
    public static boolean bonusFinished;
    public static int bonusStep;
    public static long cursorTime;
    public static int cursorX;
    public static int cursorY;
    public static boolean blocksChanged;
    public static int[] invaderRewards;
    public static int[] bonusShipRewards;
    public static int[] invaderRowTypes;
    public static int levelSetIndex;
    public static boolean levelSetLocked;
    public static int[] speedTable;
    public static int[] aiReactionDelays;
    public static int[] aiAimOffsets;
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
    public static int loadStepCount;
    public static int loadingTipIndex;
    public static int introFrame;
    public static int introFrameCount;
    public static byte introMode;
    public static int titleX;
    public static int titleY;
    public static byte titleMode;
    public static int titleFrame;
    public static int[][] titleLayout;
    public static boolean[] itemVisible;
    public static Effect2[] titleEffects;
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
    public static int[][] queueBoxColors;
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
    public static int[] gameModeMenuEntries;
    public static int[] levelSelectParentMenu;
    public static int[] soundPromptEntries;
	public static int menuSelection = 0;
    public static int menuScroll;
    public static int[] levelSelectMenu;
    public static int[] settingsMenuEntries;
    public static int[] helpMenuEntries;
    public static int[] tutorialPromptEntries;
    public static int[] storyPromptEntries;
    public static int[] retryPromptEntries;
    public static int[] restartPromptEntries;
    public static int[] quitPromptEntries;
    public static int[] leavePromptEntries;
    public static int[] ingameMenuEntries;
    public static int[] quitMenuEntries;
    public static int[] giveUpPromptEntries;
    public static int menuFirstVisible;
    public static int menuVisibleCount;
    public static int[] menuItemY;
    public static int menuWidth;
    public static int menuHeight;
    public static int menuLeft;
    public static int[] hudSlots;
    public static int textX;
    public static int textY;
    public static int textLineHeight;
    public static int textScroll;
    public static int[] savedStates;
    public static int[][] savedMenus;
    public static int[] savedCursors;
    public static int stateStackTop;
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
    public static byte[] recordData;
    public static boolean recordSaved;
    public static int highScore;
    public static int highScoreLevel;
    public static int rankIndex;
    public static int rankCount;
    public static int nameCursor;
    public static int nameLength;
    public static int[] shopCategories;
    public static int[] itemTextIds;
    public static int[][] itemIndices;
    public static int helpSectionCount;
    public static int helpPage;
    public static int helpSection;
    public static int helpScroll;
    public static int[] optionLabels;
    public static int[] languageMenuEntries;
    public static int[] firstRunMenu;
    public static int recordKeyA;
    public static int startScreenA;
    public static int languageSlot;
    public static int recordSize;
    public static String recordStoreName;
    public static String urlProperty;
    public static String purchaseUrl;
    public static Image playScreenImage;
    public static Image splashImage;
    public static final Font smallFont;
    public static final Font boldFont;
    public static int[] creditLines;
    public static String[] textLines;

    static {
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
        mapLoaded = true;
        scrollY = 0;
        scrollLimit = -1;
        sparks = null;
        sparkCount = 0;
        debrisTime = 0L;
        debrisActive = false;
        trailCount = 0;
        starCount = 0;
        starTarget = -1;
        starsActive = false;
        messageCount = 0;
        bannerImage = null;
        bannerVisible = false;
        bonusIndex = 0;
        waveParams = null;
        bonusTotal = 0;
        invaders = null;
        ambientSprite = null;
        bonusShip = null;
        invaderRewards = new int[]{2, 3, 4, 5, 6, 9, 10, 10, 13, 16, 17, 18, 24, 10, 28, 29, 30, 31};
        bonusShipRewards = new int[]{10, 13, 9, 6};
        invaderRowTypes = new int[]{3, 3, 2, 2, 1};
        levelSetIndex = 0;
        levelSetLocked = true;
        speedTable = new int[]{768, 768, 768, 768, 1024};
        aiReactionDelays = new int[]{8, 7, 7, 6, 6};
        aiAimOffsets = new int[]{512, 768, 1024, 1280, 1536};
        packedData = new byte[2][];
        packedIndices = new short[2][];
        loadedEntry = -1;
        loadStartTime = 0L;
        loadProgress = 0;
        loadStepCount = 3;
        loadingTipIndex = 0;
        introFrame = 0;
        introFrameCount = 3;
        menuDirty = true;
        menuSlide = 0;
        logoOffset = -76800;
        logoY = -240;
        splashDone = false;
        // The first and last entries are equal, matching the nine gradient pairs below plus a
        // repeat of the first.
        backgroundColors = new int[]{1114197, 10175753, 4203374, -1120972799, -1122792302, 163085, -1116588543, 9119877, 2431077,
                1114197};
        queueBoxColors = new int[][]{{-3368449, -12707990}, {-540672, -6606323}, {-5855489, -12248986}, {-4654514, -13416902},
                {-3243777, -10021525}, {-13502719, -15779545}, {-328850, -9032420}, {-28241, -11665371},
                {-16718593, -10021525}};
        backgroundLoaded = -1;
        backgroundScroll = 0;
        effectsOn = false;
        effectsPaused = false;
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
        gameModeMenuEntries = new int[]{3, 394, 397, 398, 393, 522, 53, 54};
        levelSelectParentMenu = new int[]{3, 27, 211, 3, 54};
        soundPromptEntries = new int[]{31, 22, 23, 3, 54};
        settingsMenuEntries = new int[]{3, 578, 43, 44, 42, 59, 53, 54};
        helpMenuEntries = new int[]{19, 20, 21, 53, 54};
        tutorialPromptEntries = new int[]{511, 513, 514, 53, 54};
        storyPromptEntries = new int[]{7, 8, 9, 53, 54};
        retryPromptEntries = new int[]{107, 108, 109, 3, 54};
        restartPromptEntries = new int[]{16, 17, 18, 53, 54};
        quitPromptEntries = new int[]{4, 5, 6, 53, 54};
        leavePromptEntries = new int[]{10, 11, 12, 53, 54};
        ingameMenuEntries = new int[]{3, 25, 41, 40, 43, 44, 35, 27, 47, 37, 53, 54};
        quitMenuEntries = new int[]{0, 1, 2, 3, 54};
        giveUpPromptEntries = new int[]{13, 14, 15, 53, 54};
        hudSlots = new int[14];
        textScroll = 0;
        playTransitions = true;
        savedStates = new int[8];
        savedMenus = new int[8][];
        savedCursors = new int[8];
        stateStackTop = -1;
        textScrolling = false;
        popupTextId = -1;
        scoreText = null;
        loadPhase = -2;
        shopCategories = new int[]{0, 1, 2, 3};
        itemTextIds = new int[]{283, 289, 295, 301, 305, 311, 317, 323, 329, 335, 341, 347, 353, 359, 365, 369};
        itemIndices = new int[][]{{0, 1, 2, 3}, {5, 6, 7, 8, 10}, {12, 13}, {14, 15}};
        helpSectionCount = 4;
        optionLabels = new int[]{394, 397, 398, 393, 399};
        languageMenuEntries = new int[]{3, 579, 581, 580, 582, 583, 53, 54};
        firstRunMenu = new int[]{3, 579, 581, 580, 582, 583, 3, 54};
        recordKeyA = 0;
        startScreenA = 1;
        languageSlot = 2;
        recordSize = 3;
        recordStoreName = "BLB2Demo.sav";
        urlProperty = "Vodafone-Url";
        purchaseUrl = null;
        playScreenImage = null;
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
        keysHeld |= keyToMask(key);
    }

    /**
     * A repeat counts as a press, so the held bit stays set while the key is down.
     */
    public final void keyRepeated(int key) {
        keysHeld |= keyToMask(key);
    }

    /**
     * If the key was in the last snapshot (prevKeysHeld), it has already been seen and is cleared at
     * once. Otherwise it went down and up between updates. It then stays held and is queued in
     * pendingReleases for flushReleasedKeys, so the press can still be seen once.
     */
    public final void keyReleased(int key) {
    	int mask = keyToMask(key);
        if ((prevKeysHeld & mask) != 0) {
            keysHeld &= ~mask;
        } else {
            pendingReleases |= mask;
        }
        // releasing the centre key or 5 clears every held flag
        if ((mask & 0x810) != 0) {
            // Only the first ballCount entries of enemies are touched, so that array must hold
            // at least ballCount elements.
            for (int index = 0; index < ballCount; ++index) {
                enemies[index].held = false;
            }
        }
    }

    /**
     * keysPressed gets the keys down now that were up at the last call, and keysReleased the keys up now
     * that were down. Example: prevKeysHeld 0x11 and keysHeld 0x14 give keysPressed 0x04 and keysReleased
     * 0x01, and the snapshot becomes 0x14.
     */
    private static void updateKeyState() {
        keysPressed = ~prevKeysHeld & keysHeld;
        keysReleased = prevKeysHeld & ~keysHeld;
        prevKeysHeld = keysHeld;
    }

    /**
     * This drops keys whose release was deferred in keyReleased. If it ran before updateKeyState,
     * a press released within the same update would never reach keysPressed.
     */
    private static void flushReleasedKeys() {
        keysHeld &= ~pendingReleases;
        pendingReleases = 0;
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
        prevKeysHeld = 0;
        keysPressed = 0;
        keysReleased = 0;
        keysHeld = 0;
        pendingReleases = 0;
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
            DataInputStream in = new DataInputStream("a".getClass().getResourceAsStream(resourceName));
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
                    int entryLength;
                    if ((entryLength = resourceOffsets[index + 1] - resourceOffsets[index]) > 0) {
                        resourceData[index] = new byte[entryLength];
                        // A stream may return fewer bytes than asked in one read.
                        in.readFully(resourceData[index]);
                    }
                }
            }

            in.close();
            System.gc();
            return true;
        } catch (Exception ex) {
            // A failed load is not kept, so the next call for this name reads again.
            clearResourceState();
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
        resourceData = null;
        resourceCount = 0;
        System.gc();
    }

    /**
     * Valid indices run from 0 to resourceCount - 2. Any other index, or an entry of length 0,
     * returns null. This reads from currentResourceName, so loadResource must have run first.
     */
    private static byte[] readResourceChunk(int index) {
        if (index >= 0 && index < resourceCount - 1) {
            byte[] chunk = null;
            int length;
            if ((length = resourceOffsets[index + 1] - resourceOffsets[index]) == 0) {
                return null;
            } else {
                if (resourceData != null) {
                    // Preloaded data is returned as the very array held in resourceData, so a
                    // caller that changes it changes what later calls get.
                    chunk = resourceData[index];
                } else {
                    try {
                        DataInputStream in;
                        (in = new DataInputStream("a".getClass().getResourceAsStream(currentResourceName))).skipBytes(2 + 4 * resourceCount + resourceOffsets[index]);
                        chunk = new byte[length];
                        in.readFully(chunk);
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

    // Splits each of the first j enemies into up to i copies spread around the circle.
    private static void splitBalls(int i, boolean stepFirst, int j) {
        if(ballCount <= 0)
        {
            return;
        }
        for(int enemyIdx = j - 1; enemyIdx >= 0; enemyIdx--)
        {
            if(stepFirst)
            {
                enemies[enemyIdx].step();
            }
            // The vertical component is negated to turn screen y into an upward angle.
            int parentHeading = atan2Angle(enemies[enemyIdx].velX, -enemies[enemyIdx].velY);
            int sectorSize;
            // The i copies share a half turn (2048 units) with a 56-unit gap between sectors; a
            // heading in [0, 2048] gets one spare sector. For i = 3 that is (2048 - 168) / 4 = 470
            // units per sector, otherwise (2048 - 112) / 3 = 645.
            if((0 <= parentHeading) && (parentHeading <= 2048))
                sectorSize = (2048 - i * 56) / (i + 1);
            else
                sectorSize = (2048 - (i - 1) * 56) / i;
            // A large i leaves no room for sectors, so that parent produces no copies.
            if(sectorSize <= 0)
                continue;
            int sectorStart = 0;
            // ballCount never passes 30 here, so enemies must hold at least 30 slots.
            for(int k = 0; k < i && ballCount < 30; k++)
            {
                enemies[ballCount] = new Enemy(enemies[enemyIdx]);

                // A sector that holds the parent's own heading is skipped, so copies leave in
                // other directions.
                if(parentHeading >= sectorStart && parentHeading < (sectorStart + sectorSize + 56))
                    sectorStart += sectorSize + 56;
                // The random offset stays inside the sector, in [0, sectorSize).
                int copyAngle = addAngle(sectorStart, randomInt(sectorSize));
                // Velocity is speed times a 12-bit sine, shifted back down; y is negated because
                // screen y grows downward.
                enemies[ballCount].velX = (enemies[ballCount].speed * sine(copyAngle)) >> 12;
                enemies[ballCount].velY = -((enemies[ballCount].speed * cosine(copyAngle)) >> 12);
                enemies[ballCount].applySpeed();
                ballCount++;
                sectorStart += sectorSize + 56;
            }
        }
    }
   
    private static Image createScreen(int i)
    {
        if(backBuffer == null)
        {
            backBuffer = Image.createImage(240, 320);
            backGraphics = backBuffer.getGraphics();
        }
        backGraphics.setClip(0, 0, 240, 320);

        try
        {
            // The previously loaded resource name is saved so it can be reloaded after "/si2" is
            // loaded for sprite 99, leaving the caller's resource in place.
            String savedResource = currentResourceName;
            clearResourceState();
            loadResource("/si2", true);
            loadSprite(99, 7);
            clearResourceState();
            
            if(savedResource != null)
                loadResource(savedResource, true);
        }
        catch(Exception e) { }

        int palette = colorMap[worldIndex][4];
        switch(palette) 
        {
            case 5: palette = 3; break;
            case 7: palette = 4; break;
        }
        sprites[99].setPalette(palette);
        sprites[99].drawFrame(backGraphics, 0, 4, 38, 0);
        sprites[99].drawFrame(backGraphics, 1, 4, 188, 0);

        // 7440 = 240 * 31, a strip covering the bottom 31 rows, filled with black at alpha 0x7f.
        int shadePixels[] = new int[7440];
        for(int k = 0; k < 7440; k++)
            shadePixels[k] = 0x7f000000;
        backGraphics.drawRGB(shadePixels, 0, 240, 0, 320 - 31, 240, 31, true);

        drawGradient(0, 0, 240, 38, colorPairs[colorMap[worldIndex][4]][0], colorPairs[colorMap[worldIndex][4]][1], backGraphics);
        drawBoardBorder(backGraphics, colorMap[worldIndex][4]);
        
        // drawBoardBorder needs sprites[65] loaded on entry, and it is released here. Another call
        // needs it reloaded first.
        sprites[65] = null;
        System.gc();
        return backBuffer;
    }
    
    private static void drawBoardBorder(Graphics g, int i)
    {
        Sprite.setGraphics(g);
        sprites[65].setPalette(i);

        // The clip keeps the 15 top tiles, 15 px apart, inside x 15..225 so they do not overlap
        // the corners drawn later.
        g.setClip(15, 0, 210, 320);    
        for(int k = 0; k < 15; k++)
            sprites[65].drawFrame(4, 15 + k * 15, 39, 0);
        // The side tiles are clipped to y 50..240, between the top and bottom corners.
        g.setClip(0, 50, 240, 191);
        for(int k = 0; k < 9; k++)
        {
            sprites[65].drawFrame(5, 240 - 5, 50 + k * 20, 0);
            sprites[65].drawFrame(7, 5, 50 + k * 20, 0);
        }            
        g.setClip(0, 0, 240, 320);
        sprites[65].drawFrame(0, 5, 39, 0);        
        sprites[65].drawFrame(1, 240 - 5, 39, 0);
        sprites[65].drawFrame(2, 240 - 5, 320 - 90, 0);
        sprites[65].drawFrame(3, 5, 320 - 90, 0);        
    }
    
    public final synchronized void paint(Graphics g)
    {
        // Each paint request is consumed once; later repaints draw nothing until drawing is set
        // again.
        if(!drawing)
            return;
        drawing = false;
        // The draw calls that take no Graphics draw to this frame's.
        Sprite.setGraphics(g);
        try
        {
            // A currentState not listed paints no screen, but the overlay below still runs.
            switch(currentState)
            {
                case 0:
                    paintBootLogo(g);
                    break;

                case 1:
                    drawIntro(g);
                    break;
                
                case 2:
                    paintSplash(g);
                    break;
                
                case 3:
                case 24:
                    drawCurrent(g);
                    break;
                
                case 6:
                    paintStatus(g);
                    break;
                
                case 11:
                    paintPage(g);
                    break;
                
                case 13:
                    drawFrame(g);
                    break;
                
                case 14:
                    drawGame(g);
                    break;
                
                case 15:
                    paintLevelIntro(g);
                    break;
                
                case 16:
                    drawLoadingScreen(g);
                    break;
                
                case 17:
                    drawLevelClear(g);
                    break;
                
                case 18:
                    paintFrame(g);
                    break;
                
                case 20:
                    drawLevelBonus(g);
                    break;
                
                case 21:
                    drawResults(g);
                    break;
                
                case 27:
                    paintMessage(g);
                    break;
                
                case 28:
                    paintShop(g);
                    break;
                
                case 29:
                    paintUpgrades(g);
                    break;
                
                case 30:
                    drawFooter(g);
                    break;
                
                case 32:
                case 33:
                    drawPromoScreen(g, currentState);
                    break;
            }
            // The overlay runs after every screen's painter while alpha is positive.
            if(alpha > 0)
            {
                fillAlpha(g, alpha << 24, 0, 0, 240, 320);
                // Nothing else lowers alpha: the overlay fades out over five frames.
                alpha -= 51;
            }
        }
        catch(Exception e) { }
    }
    
    private static void updateHud()
    {
        // timeLimit is in milliseconds; cursorY keeps the ones digit of the seconds.
        int i = (int)timeLimit / 1000;
        if(cursorY != i % 10)
        {
            cursorY = i % 10;
        }
        if(lastLives != lives)
        {
            lastLives = lives;
        }
        // A cursor move sets both flags once, then the last position is updated so it does not
        // fire again.
        if(lastRightSoftKey != rightSoftKey || lastLeftSoftKey != leftSoftKey)
        {
            redrawFlags |= 0x10;
            dirtyFlags |= 0x20;
            lastRightSoftKey = rightSoftKey;
            lastLeftSoftKey = leftSoftKey;
        }
        if(cooldown > 0)
            cooldown--;
    }
    
    private static void setFontPalettes()
    {
        sprites[1].setPalette(colorMap[worldIndex][3]);
        sprites[2].setPalette(colorMap[worldIndex][3]);
    }
    
    private static void drawHudPanel(Graphics g)
    {
        setFontPalettes();
        sprites[63].setPalette(colorMap[worldIndex][4]);

        // 0x2c covers bits 4, 8 and 0x20, the partial HUD repaints done on the back buffer.
        if((dirtyFlags & 0x2c) != 0)
        {
            Sprite.setGraphics(backGraphics);
            if((dirtyFlags & 4) != 0 && gameMode != 3)
            {
                // The clip limits the repaint to the top-left 45x32 area. The gradient is still
                // given the full 240x38 band so its colours line up with the rest.
                backGraphics.setClip(0, 0, 45, 32);
                drawGradient(0, 0, 240, 38, colorPairs[colorMap[worldIndex][4]][0], colorPairs[colorMap[worldIndex][4]][1], backGraphics);
                drawLives();
            }
            if((dirtyFlags & 8) != 0 && gameMode != 2 && !miniGameActive && gameMode != 5)
            {
                backGraphics.setClip(72, 20, 74, 12);
                drawGradient(0, 0, 240, 38, colorPairs[colorMap[worldIndex][4]][0], colorPairs[colorMap[worldIndex][4]][1], backGraphics);
                backGraphics.setClip(45, 0, 100, 32);
                drawScore();
            }
            if((dirtyFlags & 0x20) != 0)
                if(leftSoftKey == 57 && rightSoftKey == 3)
                    drawBottomBar(backGraphics, rightSoftKey, leftSoftKey);
            Sprite.setGraphics(g);
            // The parts are drawn once; nothing else clears these bits.
            dirtyFlags &= ~0x2c;
            // Outside screen 20 a partial repaint ends here and skips the full HUD redraw.
            if(currentState != 20)
                return;
        }
        if((dirtyFlags & 2) != 0)
        {
            dirtyFlags &= ~2;
            redrawFlags |= 0x50;
            g.setClip(0, 0, 240, 320);
            Sprite.setGraphics(g);
            if(miniGameActive)
            {
                Sprite.setGraphics(backGraphics);
                backGraphics.setClip(0, 0, 240, 32);
                drawGradient(0, 0, 240, 38, colorPairs[colorMap[worldIndex][4]][0], colorPairs[colorMap[worldIndex][4]][1], backGraphics);
                Sprite.setGraphics(g);
                drawMiniGameStatus(g);
                setFontPalettes();
            } else
            {
                Sprite.setGraphics(backGraphics);
                backGraphics.setClip(0, 0, 240, 32);
                drawGradient(0, 0, 240, 38, colorPairs[colorMap[worldIndex][4]][0], colorPairs[colorMap[worldIndex][4]][1], backGraphics);
                if(gameMode == 5)
                {
                    showScore();
                    try {
                        sprites[1].drawString(new String(getTextBytes(104), "UTF-8"), 208, 4, 17);
                    } catch(Exception c) {}
                    sprites[2].drawString(String.valueOf(roundNumber), 208, 14, 17);
                } 
                else 
                if(gameMode == 2)
                    drawWaveHud(backGraphics);
                else
                {                
                    if(gameMode == 0)
                    {
                        try {
                            sprites[1].drawString(new String(getTextBytes(104), "UTF-8"), 208, 4, 17);
                        } catch(Exception c) {}
                        sprites[2].drawString(String.valueOf(roundNumber), 208, 14, 17);
                    } 
                    else 
                    if(gameMode == 1 || gameMode == 4 || gameMode == 8 || gameMode == 6)
                    {
                        try {
                            sprites[1].drawString(new String(getTextBytes(104), "UTF-8"), 208, 4, 17);
                        } catch(Exception c) {}
                        sprites[2].drawString(String.valueOf(roundNumber), 208, 14, 17);
                    } 
                    else
                    if(currentState == 20 || timeLimit > 0L)
                        drawTimer();
                        
                    if(gameMode == 3)
                    {
                        try {
                            sprites[1].drawString("LEVEL", 19, 2, 17);
                        } catch(Exception c) {}
                        sprites[2].drawString(String.valueOf(roundNumber), 24, 14, 17);                        
                    }
                    else
                        drawLives();

                    drawScore();
                }

                Sprite.setGraphics(g);
            }
            if((redrawFlags & 0x10) != 0 && currentState == 14 && lives > 0)
                drawBottomBar(g, rightSoftKey, leftSoftKey);
            redrawFlags = 0;
        }
        if(!miniGameActive)
        {
            if((gameMode == 10 || gameMode == 9 || gameMode == 3 || gameMode == 7) &&
                (currentState == 20 || timeLimit > 0L))
            {
                Sprite.setGraphics(backGraphics);
                // The clip covers only the rightmost 65 px, where the timer sits.
                backGraphics.setClip(175, 0, 65, 32);
                drawGradient(0, 0, 240, 38, colorPairs[colorMap[worldIndex][4]][0], colorPairs[colorMap[worldIndex][4]][1], backGraphics);
                sprites[2].setPalette(colorMap[worldIndex][4]);
                drawTimer();
            }
            if(gameMode == 2)
            {
                Sprite.setGraphics(backGraphics);
                backGraphics.setClip(175, 0, 65, 32);
                drawGradient(0, 0, 240, 38, colorPairs[colorMap[worldIndex][4]][0], colorPairs[colorMap[worldIndex][4]][1], backGraphics);
                drawWaveHud(backGraphics);
            }
        } else
        {
            drawMiniGameStatus(g);
            setFontPalettes();
        }
        // As the other paths do, the target goes back to the screen.
        Sprite.setGraphics(g);
        redrawFlags = 0;
        if(rightSoftKey != 3 && currentState == 14)
            drawBottomBar(g, rightSoftKey, leftSoftKey);
    }
    
    private static String currentTimeText()
    {
        return formatClock(timeLimit, true);
    }

    private static String formatClock(long millis, boolean shortForm)
    {
        // Turns milliseconds into H:MM:SS, MM:SS or, when shortForm is set and under a minute, 0:SS.
        // For example 3723000 gives 01:02:03, 125000 gives 02:05 and 42000 gives 0:42. Hours keep
        // only two digits.
        int i = (int)millis / 1000;
        int j = i / 3600;
        i -= j * 3600;
        int k = i / 60;
        i -= k * 60;
        int seconds = i;
        int hourTens = (j / 10) % 10;
        int hourOnes = j % 10;
        int minuteTens = (k / 10) % 10;
        int minuteOnes = k % 10;
        int secondTens = (seconds / 10) % 10;
        int secondOnes = seconds % 10;
        if(minuteTens + minuteOnes == 0 && hourTens + hourOnes == 0 && shortForm)
            return (new StringBuffer()).append("0:").append(secondTens).append(secondOnes).toString();
        if(hourTens + hourOnes == 0)
            return (new StringBuffer()).append(minuteTens).append(minuteOnes).append(":").append(secondTens).append(secondOnes).toString();
        else
            return (new StringBuffer()).append(hourTens).append(hourOnes).append(":").append(minuteTens).append(minuteOnes).append(":").append(secondTens).append(secondOnes).toString();
    }
    
    private static String formatCountDefault(long value)
    {
        return formatCount(value, true);
    }

    private static String formatCount(long value, boolean withSuffix)
    {
        return formatCountWithTier(value, withSuffix, 0);
    }

    private static String formatCountWithTier(long value, boolean withSuffix, int tier)
    {
        int separatorCount = 0;
        if(value > 0L)
        {
            StringBuffer text = new StringBuffer(String.valueOf(value));
            // Separator count for the full number: 7 digits give 2, 6 digits give 1.
            separatorCount = text.length() / 3 - (text.length() % 3 == 0?1:0);
            int suffixTier;
            if (withSuffix) {
                // Digit thresholds for the suffix. 12345678 (8 digits, tier 0) keeps 12345 and
                // prints as 12<sep>345K.
                if (text.length() > 16 + tier) suffixTier = 4;
                else if (text.length() >  13 + tier) suffixTier = 3;
                else if (text.length() > 10 + tier) suffixTier = 2;
                else if (text.length() > 7 + tier) suffixTier = 1;
                else suffixTier = 0;
            }
            else suffixTier = 0;
            // Dropping 3 * suffixTier low digits is what lets the K/M/B/T suffix stand in for them.
            text = text.reverse().delete(0, 3 * suffixTier);
            for(int j = 0; j < separatorCount - suffixTier; j++) {
                try {
                    // The insert index is 4j + 3, which places a separator after every third digit
                    // only if the separator is one character.
                    text.insert((j+(j * 3))+3, new String(getTextBytes(209), "UTF-8"));
                } catch(Exception c) {}
            }
            
            text.reverse();
            if(suffixTier == 2) {
              text = text.append("M");
            } else
            if(suffixTier == 1) {
              text = text.append("K");
            } else
            if(suffixTier == 3) {
              text = text.append("B");
            } else
            if(suffixTier == 4) {
              text = text.append("T");
            }
            return text.toString();
        }
        // Zero and negative values print as "0".
        return "0";
    }
     
    private static void drawLives()
    {
        sprites[63].drawFrame(1, 0, 1, 0);
        sprites[2].drawString(String.valueOf(lives), 24, 14, 17);
    }
    
    private static void drawTimer()
    {
        sprites[63].drawFrame(2, 240, 0, 0);

        sprites[2].drawString(currentTimeText(), 208, 14, 17);
    }
    
    private static void drawScore()
    {
        sprites[63].drawFrame(0, 57, 8, 0);
        sprites[1].setPalette(colorMap[worldIndex][3]);

        sprites[1].drawString(formatCountDefault(currentScore), 80, 25, 6);            
    }
    
    // The final stage shows only the lives and the score.
    private static void drawStatusBar()
    {
        drawLives();
        drawScore();
    }

    public static void addScore(long amount)
    {
        currentScore += amount;
        cursorX += 10;
        // cursorX grows by 10 per score event, up to 30.
        if (cursorX > 30) cursorX = 30;
        // The score is held at 13 digits. stats[14] still receives the full, unclamped amount.
        if(currentScore > 9999999999999L)
            currentScore = 9999999999999L;
        
        stats[14] += amount;
        redrawFlags |= 7;
        dirtyFlags |= 8;
    }
    
    public static int computeBallSpeed()
    {
        int ecx = 0;
        int i = baseSpeed, j = 0, k = 0;
        // The time bonus rises from 0 to 768 as timeLimit falls from 90000 to 0. At 45000 it is
        // 384.
        if((j = (int)((90000L - timeLimit) * 768L / 90000L)) < 0)
            j = 0;
        if(j > 768)
            j = 768;
        i += j;
        if(gameMode == 9 || gameMode == 10 || gameMode == 7)
        {
            if(blockTotal == 0 && !miniGameActive)
                return i;
            if(miniGameActive) {
                ecx = 1920;
                if(frame != 0) {
                    // After game over the speed starts at 1920 plus the boost, kept between i and
                    // maxBallSpeed.
                    if((ecx = 1920 + frame * 256) < i)
                        ecx = i;
                    if(ecx > maxBallSpeed)
                        ecx = maxBallSpeed;
                    if(frame > 0)
                        frame--;
                    else
                        frame++;
                }
                return ecx;
            }

            // blockTotal cannot be zero from here on, since both the zero case and the game-over case
            // have already returned.
            ecx = blocksLeft - ((blockTotal - blocksLeft) * 4) / 5;
            k = maxBallSpeed - ((maxBallSpeed - i + j) * ecx) / blockTotal;

            if(k > maxBallSpeed)
                k = maxBallSpeed;
            if(speedRampDone)
            {
                // Each call may raise the speed by at most (maxBallSpeed - i + j) / blockTotal over the
                // last returned value.
                if(k - lastMaxSpeed > (maxBallSpeed - i + j) / blockTotal)
                    k = lastMaxSpeed + (maxBallSpeed - i + j) / blockTotal;
                // The frame*256 boost is applied at most once per 500 ms of now, and decays one
                // step toward zero each time.
                if(now - speedRampTime > 500L) {
                speedRampTime = now;
                if(frame != 0)
                {

                    if((k += frame * 256) < i)
                        k = i;
                    if(k > maxBallSpeed)
                        k = maxBallSpeed;
                    if(frame > 0)
                        frame--;
                    else
                        frame++;
                }
                lastMaxSpeed = k;
                return k;
                }
                else if(lastMaxSpeed < i)
                    lastMaxSpeed = i;
                return lastMaxSpeed;
            }
            // A speedRampTime of zero means no ramp has begun, so the plain speed is used.
            if(speedRampTime == 0L)
                return i;
            int elapsedSecs;
            // For the first 25 s the speed ramps linearly from baseSpeed toward k. With k -
            // baseSpeed = 500 and 10 s elapsed, that gives baseSpeed + 200. The integer division
            // happens before the multiply.
            if((elapsedSecs = (int)((now - speedRampTime) / 1000L)) <= 25)
            {
                currentSpeed = (((k - baseSpeed) / 25) * elapsedSecs) + baseSpeed;
                lastMaxSpeed = currentSpeed;
            } else
            {
                speedRampDone = true;
                speedRampTime = now;
            }
            return currentSpeed;
        }
        if(frame != 0)
        {
            i += frame * 256;
            // This path only clamps from above, at maxBallSpeed.
            if(i > maxBallSpeed)
                i = maxBallSpeed;
            if(frame > 0)
                frame--;
            else
                frame++;
        }
        return i;
    }

    public static int scaleByRate(int i)
    {
        // The rate is relative to 50: a frameDelta of 50 returns i unchanged and 100 doubles it.
        // The product is taken in long.
        return (int)(i * frameDelta / 50L);
    }
    
    private static void updateSpeedLimits()
    {
        maxBallSpeed = 2048;
        baseSpeed = 1408;
        if(gameMode == 9 || gameMode == 10 || gameMode == 7)
        {
            maxBallSpeed = 2048 + (256 * difficulty5) / 32;
            baseSpeed = 1408 + (256 * difficulty5) / 32;
        } else
        if(gameMode == 5)
        {
            maxBallSpeed = 2560;
            baseSpeed = 1920;
        } else if(gameMode != 6)
        {
            // Each level adds 8 (256/32). Level 10 gives 2128 and 1488. Mode 6 keeps 2048 and
            // 1408.
            maxBallSpeed = 2048 + (roundNumber << 8) / 32;
            baseSpeed = 1408 + (roundNumber << 8) / 32;
        }
        if(baseSpeed > 2560) baseSpeed = 2560;
        if(maxBallSpeed > 2560) maxBallSpeed = 2560;
    }
    
    private static void loadTrigTables()
    {
        int i = 0;
        
        // Each chunk starts with a 4-byte header. Table entries are little-endian 16-bit values.
        byte tableChunk[] = readResourceChunk(12);
        i = 4;
        sineTable = new short[(tableChunk.length - 4) / 2];
        for(int j = 0; j < sineTable.length; j++)
            sineTable[j] = (short)((tableChunk[i++] & 0xff) + ((tableChunk[i++] & 0xff) << 8));

        tableChunk = readResourceChunk(13);
        i = 4;
        // arcTable is indexed up to 512, so it needs 513 entries. sineTable needs at least 1025
        // for sine.
        arcTable = new byte[tableChunk.length - 4];
        for(int k = 0; k < arcTable.length; k++)
            arcTable[k] = tableChunk[i++];
    }
    
    public static int randomInt(int i)
    {
        // For positive i the result lies in [0, i-1]; i must not be zero.
        return Math.abs(random.nextInt() % i);
    }
    
    /**
     * Floor square root, one result bit per step from bit 15 down. isqrt(10) is 3. Negative input
     * gives 0.
     */
    public static int isqrt(int i)
    {
        int j = 0;
        int k = 15;
        for(int l = 1 << k; k >= 0; l >>= 1)
        {
            int trial;
            if(i >= (trial = (j + j + l) << k))
            {
                i -= trial;
                j += l;
            }
            k--;
        }

        return j;
    }
    
    public static int cosine(int i)
    {
        return sine(i - 1024);
    }

    // Angles use 4096 units per turn; the quarter-wave table holds 12-bit fixed-point values.
    public static int sine(int i)
    {
        int j = i & 0xfff;
        if(j < 0)
            j += 4096;
        // Quarter-wave symmetry: sine(1024) is sineTable[1024], and sine(3072) is its negation.
        if(j <= 1024)
            return sineTable[j];
        if(j <= 2048)
            return -sineTable[2048 - j];
        if(j <= 3072)
            return -sineTable[j - 2048];
        if(j <= 4096)
            return sineTable[4096 - j];
        else
            return 0;
    }

    // Angle of the vector (i, j) in 4096 units per turn, looked up per octant.
    public static int atan2Angle(int i, int j)
    {
        int negX;
        int negY;
        // On the vertical axis, including (0, 0), the result is 1024, or 3072 when j is negative.
        if(i == 0)
            return j < 0 ? 3072 : 1024;
        if(i > 0)
        {
            if(j >= 0)
            {
                if(i >= j)
                    return (arcTable[(j * 512) / i] & 255) << 1;
                return 1024 - ((arcTable[(i * 512) / j] & 255) << 1);
            }
            if(i >= (negY = -j))
                return 4096 - ((arcTable[(negY * 512) / i] & 255) << 1);
            return 3072 + ((arcTable[(i * 512) / negY] & 255) << 1);
        }
        negX = -i;
        if(j >= 0)
        {
            if(negX >= j)
                return 2048 - ((arcTable[(j * 512) / negX] & 255) << 1);
            return 1024 + ((arcTable[(negX * 512) / j] & 255) << 1);
        }
        negY = -j;
        if(negX >= negY)
            return 2048 + ((arcTable[(negY * 512) / negX] & 255) << 1);
        return 3072 - ((arcTable[(negX * 512) / negY] & 255) << 1);
    }
    
    private static int wrapAngle(int i)
    {
        // Adds or subtracts whole turns until |i| <= 2048. For example 3000 becomes -1096; both
        // -2048 and 2048 are kept.
        for(; ((i < 0?-i:i) > 2048); i -= (i < 0?-1:1) * 4096);
        return i;
    }

    public static int addAngle(int i, int j)
    {
        return wrapAngle(i + j);
    }
    
    public static int subAngle(int i, int j)
    {
        return wrapAngle(i - j);
    }

    /**
     * The result is the wrapped difference, in [-2048, 2048].
     */
    public static int angleDiff(int i, int j)
    {
        int k;
        if((k = wrapAngle(i - j)) > 2048)
        {
            k = 4096 - k;
        }
        return k;
    }
    
    /**
     * Rectangles are given as x, y, width, height. Shared edges count as overlap: (0,0,10,10) and
     * (10,0,5,5) overlap.
     */
    public static boolean rectOverlaps(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2)
    {
        if((x1 < x2?x2:x1) > (x1 + w1 < x2 + w2?x1 + w1:x2 + w2))
            return false;
        return (y1 < y2?y2:y1) <= (y1 + h1 < y2 + h2?y1 + h1:y2 + h2);
    }
    
    /**
     * Bit i is set when player i is hit. A removed enemy, or one without a hitbox, hits nobody.
     */
    private static int collisionMask(Enemy enemy)
    {
        if(enemy.hitbox == null || enemy.removed)
            return 0;
        int mask = 0;
        int dy = enemy.velY;
        for(int i = 0; i < 4; i++)
        {
            if(players[i] == null)
                continue;
            // Players 0 and 1 ignore vertical motion in one direction, chosen by flipped; players
            // 2 and 3 ignore downward motion.
            if(i < 2 ? (players[i].flipped ?
                   (dy > 0) : (dy < 0)) : (dy > 0))
                    continue;
            if(enemy.collidesWith(players[i]))
                mask |= 1 << i;
        }

        return mask;
    }

    public static int currentSpeed=0;
    public static boolean speedRampDone=true;
    public static int lastMaxSpeed=0;

    public static int frame2;
    public static boolean miniGameActive=false;

    public static int mode = 0;

    public static int miniGameId=0;

    public static int movableBlockCount=0;


    public static byte lives;
    public static long currentScore=0L;

    public static int multiballCopies=2;

    public static int frame = 0;

    public static int pressCount = 0;

    /**
     * Top and bottom gradient colours, indexed by colorMap[level][4], which must stay in 0..8.
     */
    public static int[][] colorPairs = {
      { 0x341B75, 0x712BA6 },
      { 0xF24200, 0xFF801A },
      { 0x57248E, 0x8F3EC7 },
      { 0x296633, 0x5B8F3A },
      { 0x731679, 0xA6259C },
      { 0x193E3E, 0x2F8541 },
      { 0x903400, 0xCA7B00 },
      { 0x810F3B, 0xB11D41 },
      { 0x341B75, 0x712BA6 }
    };
    public static int dirtyFlags=1;
    public static int alpha;
    public static int redrawFlags = 0;

   public static int lastLives = 0;
    public static int maxBallSpeed=0x800;
    public static int baseSpeed=1408;
    public static short[] sineTable;

    public static byte[] arcTable;
    public static int clipW;
    
    public static int pendingAd;
    
    public static long now;
    public static long frameDelta;

    public static boolean drawing;
    
    public static int blockTotal;
    public static int blocksLeft;

    public static int cooldown;
    
    public static int currentState;

    public static int roundNumber;

    public static int[][] colorMap;

    public static int rightSoftKey;

    public static int leftSoftKey;

    public static int lastRightSoftKey;

    public static int lastLeftSoftKey;
    public static boolean running = true;
    public static int bestScore;
    public static int hits;
    public static int phases = 0;
    public static Sprite[] sprites;
    public static int total;
    public static int difficulty5;
    public static int baseUnit = 16;
    public static int[] sizeSteps = new int[] { 30, 36, 44, 54, 64, 72 };
    public static long timestamp;
    public static byte[] data;
    public static boolean[] options;
      public static int tick = 0;
    public static Enemy[] movableBlocks;
    public static int timer = 0;
    public static boolean oneWayBlocked = false;
    /**
     * Shared scratch with corner bits: 8 top-left, 4 top-right, 2 bottom-left, 1 bottom-right.
     * cornersInRect and collectBlockHits overwrite it, and collectTileObjectHits zeroes it for
     * each object.
     */
    public static int hitMask;
    public static int blockHits;
    public static int contactFlags;
    public static int objectHitMask;
    public static int[] objectHitIds = new int[]{0, 0, 0, 0};
    public static int effectHitMask;
    public static int[] effectHitIds = new int[]{0, 0, 0, 0};
    public static int wallHits;
    public static int lastWallHits;
    public static int touchCount;
    public static int overlapCount;
    public static boolean[] touching;
    public static int triggerCount;
    public static int lastInvaderHits = 0;
    public static int invaderHits;
    public static boolean bonusShipTouched;
    /**
     * When this is null, collectInvaderHits returns 0 and leaves bonusShipTouched unchanged. Otherwise both
     * arrays need 30 entries, indexed row*6+col over the 5x6 grid.
     */
    public static boolean[] invaderFlags = null;
    public static boolean[] invaderHitPending = null;
    public static int markerHits;
    public static int paddleHits;
    public static int blockedSides;
    public static int[] tileHitIds = new int[]{0, 0, 0, 0};
    public static int[] sideTiles = new int[]{0, 0, 0, 0};
    public static int[] pointTiles = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * This is scratch shared by all three collectors. collectBlockHits divides it in place, so
     * after that call it holds tile coordinates.
     */
    public static int[] pointX = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0};
    public static int[] pointY = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0};
    // Indices into the 3x3 probe grid that belong to each corner of the actor's box
    public static byte[] topLeftPoints = new byte[]{0, 1, 3, 3};
    /**
     * Each list holds the corner probe first, then the two edge midpoints beside it. The repeated
     * last index pads the list to four, and a second check of the same point changes nothing.
     */
    public static byte[] topRightPoints = new byte[]{2, 1, 5, 5};
    public static byte[] bottomLeftPoints = new byte[]{6, 7, 3, 3};
    public static byte[] bottomRightPoints = new byte[]{8, 5, 7, 7};
    /**
     * Index 0 is a fixed inset of 256. Indices 1 and 2 are overwritten by each collector with the
     * actor's offset and size.
     */
    public static int[] probeOffsets = new int[]{256, 0, 0};
    public static int[] projectedPoint = new int[3];
    public static Effect2[] actors;
    public static Effect[] blocks;
    public static Effect2[] activeWaves;
    public static Effect2[][] invaders;
    public static int bonusShipX;
    public static boolean bonusShipActive;

    private static int collectInvaderHits(Enemy actor) {
        int hits = 0;
        int cell = -1;
        if(invaderFlags == null) {
            return 0;
        } else {
            bonusShipTouched = false;
            // The exit zone is a 5120-square centred horizontally on bonusShipX, with its top at 13824.
            if(bonusShipActive && cornersInRect(actor, bonusShipX - 2560, 13824, 5120, 5120)) {
                // hitMask here is the corner mask that cornersInRect has just written.
                hits |= hitMask;
                bonusShipTouched = true;
            }

            for(int row = 0; row < 5; ++row) {
                for(int col = 0; col < 6; ++col) {
                    ++cell;
                    invaderFlags[cell] = false;
                    if(invaders[row][col] != null && cornersInRect(actor, invaders[row][col].x, invaders[row][col].y, 5120, 2560)) {
                        if(invaders[row][col].params[2] == 2) {
                            // invaderHitPending is only ever set here, never cleared.
                            invaderHitPending[cell] = true;
                        } else {
                            // cornersInRect rewrote hitMask, so only this cell's corners are ORed
                            // in.
                            hits |= hitMask;
                        }

                        invaderFlags[cell] = true;
                    }
                }
            }

            return hits;
        }
    }

    private static void updateEntityFlags(Enemy actor) {
        touchCount = 0;
        if(movableBlockCount > 0) {
            if(actor.moveMode == 2) {
                touching[actor.slotIndex] = false;

                // In moveMode 2, entities before the actor are cleared without testing. Among them
                // only the linked target counts.
                for(int i = 0; i < actor.slotIndex; ++i) {
                    touching[i] = false;
                }

                if(actor.targetIndex >= 0) {
                    ++touchCount;
                    touching[actor.targetIndex] = true;
                }

                for(int i = actor.slotIndex + 1; i < movableBlockCount; ++i) {
                    touching[i] = false;
                    if(!actor.touches(movableBlocks[i])) {
                        continue;
                    }

                    touching[i] = true;
                    ++touchCount;
                }
            } else {
                for(int i = 0; i < movableBlockCount; ++i) {
                    touching[i] = false;
                    if(actor.touches(movableBlocks[i])) {
                        touching[i] = true;
                        ++touchCount;
                    }
                }
            }

        }
    }

    private static int collectWaveHits(Enemy actor, int left, int top) {
        int point = -1;
        effectHitMask = 0;

        for(int i = 0; i < 4; ++i) {
            effectHitIds[i] = -1;
        }

        if(activeWaves == null) {
            return effectHitMask;
        } else {
            probeOffsets[1] = actor.radius;
            probeOffsets[2] = actor.size;

            // 3x3 grid of probe points over the actor's box
            for(int row = 0; row < 3; ++row) {
                for(int col = 0; col < 3; ++col) {
                    ++point;
                    // Points are numbered row*3+col, so 4 is the centre and 0, 2, 6 and 8 are the
                    // corners.
                    pointX[point] = left + probeOffsets[col];
                    pointY[point] = top + probeOffsets[row];
                }
            }

            // Each corner probe is moved to the midpoint of its two neighbouring edge probes,
            // cutting the box's corners. The + binds before >>, so this is (a+b)>>1. With
            // left 1000, offset 1280 and size 2560, the columns are 1256, 2280 and 3560, and
            // pointX[0] becomes (2280+1256)>>1 = 1768.
            pointX[0] = pointX[1] + pointX[3] >> 1;
            pointY[0] = pointY[1] + pointY[3] >> 1;
            pointX[2] = pointX[1] + pointX[5] >> 1;
            pointY[2] = pointY[1] + pointY[5] >> 1;
            pointX[6] = pointX[3] + pointX[7] >> 1;
            pointY[6] = pointY[3] + pointY[7] >> 1;
            pointX[8] = pointX[5] + pointX[7] >> 1;
            pointY[8] = pointY[5] + pointY[7] >> 1;

            // A later group or entry that matches the same corner overwrites effectHitIds, so the
            // last match wins. Negative ids are skipped.
            for(int group = 0; group < activeWaves.length; ++group) {
                if(activeWaves[group] != null && activeWaves[group].members != null) {
                    for(int entry = 0; entry < activeWaves[group].members.length; ++entry) {
                        if(activeWaves[group].members[entry] >= 0 && blocks[activeWaves[group].members[entry]] != null) {
                            int idx = activeWaves[group].members[entry];
                            if(blocks[idx].nearby(left, top, actor.size)) {
                                for(int r = 0; r < 4; ++r) {
                                    byte p = topLeftPoints[r];
                                    if(blocks[idx].containsCell(pointX[p], pointY[p])) {
                                        effectHitIds[0] = idx;
                                        effectHitMask |= 8;
                                        break;
                                    }
                                }

                                for(int r = 0; r < 4; ++r) {
                                    byte p = topRightPoints[r];
                                    if(blocks[idx].containsCell(pointX[p], pointY[p])) {
                                        effectHitIds[1] = idx;
                                        effectHitMask |= 4;
                                        break;
                                    }
                                }

                                for(int r = 0; r < 4; ++r) {
                                    byte p = bottomLeftPoints[r];
                                    if(blocks[idx].containsCell(pointX[p], pointY[p])) {
                                        effectHitIds[2] = idx;
                                        effectHitMask |= 2;
                                        break;
                                    }
                                }

                                for(int r = 0; r < 4; ++r) {
                                    byte p = bottomRightPoints[r];
                                    if(blocks[idx].containsCell(pointX[p], pointY[p])) {
                                        effectHitIds[3] = idx;
                                        effectHitMask |= 1;
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            return effectHitMask;
        }
    }

    private static int collectTileObjectHits(Enemy actor, int left, int top) {
        int point = -1;
        objectHitMask = 0;

        for(int i = 0; i < 4; ++i) {
            objectHitIds[i] = -1;
        }

        if(actorCount <= 0) {
            return objectHitMask;
        } else {
            probeOffsets[1] = actor.radius;
            probeOffsets[2] = actor.size;

            for(int row = 0; row < 3; ++row) {
                for(int col = 0; col < 3; ++col) {
                    ++point;
                    pointX[point] = left + probeOffsets[col];
                    pointY[point] = top + probeOffsets[row];
                }
            }

            pointX[0] = pointX[1] + pointX[3] >> 1;
            pointY[0] = pointY[1] + pointY[3] >> 1;
            pointX[2] = pointX[1] + pointX[5] >> 1;
            pointY[2] = pointY[1] + pointY[5] >> 1;
            pointX[6] = pointX[3] + pointX[7] >> 1;
            pointY[6] = pointY[3] + pointY[7] >> 1;
            pointX[8] = pointX[5] + pointX[7] >> 1;
            pointY[8] = pointY[5] + pointY[7] >> 1;

            for(int obj = 0; obj < actorCount; ++obj) {
                hitMask = 0;
                if(actors[obj].nearby(left, top, actor.size)) {
                    // The stored id is states[0], not the object's index. A later object that
                    // covers the same corner replaces it.
                    int id = actors[obj].params[0];

                    for(int r = 0; r < 4; ++r) {
                        byte p = topLeftPoints[r];
                        if(actors[obj].covers(pointX[p], pointY[p])) {
                            objectHitIds[0] = id;
                            objectHitMask |= 8;
                            break;
                        }
                    }

                    for(int r = 0; r < 4; ++r) {
                        byte p = topRightPoints[r];
                        if(actors[obj].covers(pointX[p], pointY[p])) {
                            objectHitIds[1] = id;
                            objectHitMask |= 4;
                            break;
                        }
                    }

                    for(int r = 0; r < 4; ++r) {
                        byte p = bottomLeftPoints[r];
                        if(actors[obj].covers(pointX[p], pointY[p])) {
                            objectHitIds[2] = id;
                            objectHitMask |= 2;
                            break;
                        }
                    }

                    for(int r = 0; r < 4; ++r) {
                        byte p = bottomRightPoints[r];
                        if(actors[obj].covers(pointX[p], pointY[p])) {
                            objectHitIds[3] = id;
                            objectHitMask |= 1;
                            break;
                        }
                    }
                }
            }

            return objectHitMask;
        }
    }

    private static int collectBlockHits(Enemy entity, int left, int top, short[][] map) {
        int point = -1;
        hitMask = 0;
        probeOffsets[1] = entity.radius;
        probeOffsets[2] = entity.size;

        for(int row = 0; row < 3; ++row) {
            for(int col = 0; col < 3; ++col) {
                ++point;
                pointX[point] = left + probeOffsets[col];
                pointY[point] = top + probeOffsets[row];
            }
        }

        pointX[0] = pointX[1] + pointX[3] >> 1;
        pointY[0] = pointY[1] + pointY[3] >> 1;
        pointX[2] = pointX[1] + pointX[5] >> 1;
        pointY[2] = pointY[1] + pointY[5] >> 1;
        pointX[6] = pointX[3] + pointX[7] >> 1;
        pointY[6] = pointY[3] + pointY[7] >> 1;
        pointX[8] = pointX[5] + pointX[7] >> 1;
        pointY[8] = pointY[5] + pointY[7] >> 1;

        boolean anyTile = false;

        for(int i = 0; i < 9; ++i) {
            // From here on pointX and pointY hold tile coordinates. Integer division truncates
            // toward zero, so -100 maps to tile 0, the same as 100.
            pointX[i] /= 2560;
            pointY[i] /= 2560;
            pointTiles[i] = tileAt(pointX[i], pointY[i], map);
            int tile;
            // Sloped and one-way tiles only count when the actor really touches them
            if((tile = pointTiles[i]) >= 0 && 4 <= blocks[tile].props[0] && blocks[tile].props[0] <= 9) {
                // Every probe passes the same point (position plus offset) rather than its own, so
                // all probes landing on one slope tile get the same verdict. The call can also set
                // oneWayBlocked.
                int result = checkSlope(entity, left + entity.radius, top + entity.radius, entity.radius, tile);
                if(result == 0) {
                    pointTiles[i] = -1;
                }
            }

            if(pointTiles[i] >= 0) {
                anyTile = true;
            }
        }

        // This early return leaves tileHitIds holding the previous call's values.
        if(!anyTile) {
            return hitMask;
        } else {
            for(int i = 0; i < 4; ++i) {
                byte p = topLeftPoints[i];
                // The assignment sits inside the test, so when no probe of a corner hits,
                // tileHitIds keeps the last, negative, probe value.
                if((tileHitIds[0] = pointTiles[p]) >= 0) {
                    hitMask = 8;
                    break;
                }
            }

            for(int i = 0; i < 4; ++i) {
                byte p = topRightPoints[i];
                if((tileHitIds[1] = pointTiles[p]) >= 0) {
                    hitMask |= 4;
                    break;
                }
            }

            for(int i = 0; i < 4; ++i) {
                byte p = bottomLeftPoints[i];
                if((tileHitIds[2] = pointTiles[p]) >= 0) {
                    hitMask |= 2;
                    break;
                }
            }

            for(int i = 0; i < 4; ++i) {
                byte p = bottomRightPoints[i];
                if((tileHitIds[3] = pointTiles[p]) >= 0) {
                    hitMask |= 1;
                    break;
                }
            }

            return hitMask;
        }
    }

    /**
     * Returns 0 when the tile is to be ignored, 1 when it counts as a full block, and 2 when the
     * point lies on a diagonal's surface. Types outside 4 to 9 always return 1.
     */
    private static int checkSlope(Enemy entity, int pointX, int pointY, int radius, int tileIndex) {
        Effect tile = blocks[tileIndex];
        int left = tile.col * 2560;
        int top = tile.row * 2560;
        int width = tile.width * 2560;
        int height = tile.height * 2560;
        int startX;
        int startY;
        int endX;
        int endY;
        switch(tile.props[0]) {
            // Type 4 is passed through while moving left and type 5 while moving right. Both set
            // oneWayBlocked, which this code only ever sets, never clears.
            case 4:
                if(entity.velX < 0) {
                    oneWayBlocked = true;
                    return 0;
                }

                return 1;
            case 5:
                if(entity.velX > 0) {
                    oneWayBlocked = true;
                    return 0;
                }

                return 1;
            // Types 6 to 9 name the diagonal by its start and end corners. Type 8 runs along the
            // same diagonal as 6 and type 9 along the same one as 7, only reversed.
            case 6:
                startX = left;
                startY = top;
                endX = left + width;
                endY = top + height;
                break;
            case 7:
                startX = left + width;
                startY = top;
                endX = left;
                endY = top + height;
                break;
            case 8:
                startX = left + width;
                startY = top + height;
                endX = left;
                endY = top;
                break;
            case 9:
                startX = left;
                startY = top + height;
                endX = left + width;
                endY = top;
                break;
            default:
                return 1;
        }

        tile.touched = false;
        // A point outside the tile counts as solid. Inside, it counts only within (radius>>8)+1 of
        // the diagonal, in >>8 units, and returns 2. Farther away it is ignored on either side of
        // the line.
        if(tile.containsCell(pointX, pointY)) {
            int distance = projectPointOnLine(startX >> 8, startY >> 8, 0, endX >> 8, endY >> 8, 0, pointX >> 8, pointY >> 8, 0);
            if((distance < 0?-distance:distance) < (radius >> 8) + 1) {
                tile.touched = true;
                return 2;
            } else {
                return 0;
            }
        } else {
            return 1;
        }
    }

    // Returns the distance of the point from the line and stores the foot point in projectedPoint
    private static int projectPointOnLine(int x1, int y1, int z1, int x2, int y2, int z2, int pointX, int pointY, int pointZ) {
        int dx = x2 - x1;
        int dy = y2 - y1;
        int dz = z2 - z1;
        int length = isqrt(dx * dx + dy * dy + dz * dz);
        float t = (float)((pointX - x1) * (x2 - x1) + (pointY - y1) * (y2 - y1) + (pointZ - z1) * (z2 - z1)) / (length * length);
        int footX = (int)(x1 + t * (x2 - x1));
        int footY = (int)(y1 + t * (y2 - y1));
        int footZ = (int)(z1 + t * (z2 - z1));
        int offX = pointX - footX;
        int offY = pointY - footY;
        int offZ = pointZ - footZ;
        // Example in the shifted units: line (0,0)-(10,0) and point (4,3) give length 10, t 0.4,
        // foot (4,0) and a return of 3. For a zero-length line t is 0f/0, which is NaN; (int)NaN
        // is 0, so the foot becomes (0,0,0) and nothing throws.
        int distance = isqrt(offX * offX + offY * offY + offZ * offZ);
        projectedPoint[0] = footX;
        projectedPoint[1] = footY;
        projectedPoint[2] = footZ;
        return distance;
    }

    /**
     * The rectangle is shrunk by 1 on each side, so bare edge contact is not an overlap. Corners
     * are then tested inclusively against the full rectangle. A box that overlaps without any
     * corner inside, for example one wider than the rectangle, returns false. The corner bits are
     * left in hitMask.
     */
    private static boolean cornersInRect(Enemy entity, int x, int y, int width, int height) {
        hitMask = 0;
        int x1 = entity.x - entity.radius;
        int y1 = entity.y - entity.radius;
        if(!rectOverlaps(x1, y1, entity.size, entity.size, x + 1, y + 1, width - 2, height - 2)) {
            return false;
        } else {
            boolean topLeft = x1 >= x && x1 <= x + width && y1 >= y && y1 <= y + height;
            hitMask = topLeft?8:0;
            boolean topRight = x1 + entity.size >= x && x1 + entity.size <= x + width && y1 >= y && y1 <= y + height;
            hitMask |= topRight?4:0;
            boolean bottomLeft = x1 >= x && x1 <= x + width && y1 + entity.size >= y && y1 + entity.size <= y + height;
            hitMask |= bottomLeft?2:0;
            boolean bottomRight = x1 + entity.size >= x && x1 + entity.size <= x + width && y1 + entity.size >= y && y1 + entity.size <= y + height;
            hitMask |= bottomRight?1:0;
            return hitMask != 0;
        }
    }

    private static int slideActor(Enemy actor) {
        actor.nextWaveIndex = -1;
        int lastHitMask = 0;
        if(actor.needsReset) {
            resetFlags();
        }

        blockHits = 0;
        touchCount = 0;
        triggerCount = 0;
        markerHits = 0;
        paddleHits = 0;
        int prevX = actor.prevX;
        int prevY = actor.prevY;
        int oldX = actor.x;
        int oldY = actor.y;
        int left = actor.x - actor.radius - 1280;
        int top = actor.y - actor.radius - 9984;
        // Example: dirX 6000 and dirY -1000 give moveX 2, moveY 0 and maxMove 3. The steps are
        // then 2000 and -333, which leave a remainder of 0 and -1 that the rest step below
        // applies.
        int dirX = actor.x - prevX;
        int dirY = actor.y - prevY;
        int moveX = dirX / 2560 < 0?-(dirX / 2560):dirX / 2560;
        int moveY = dirY / 2560 < 0?-(dirY / 2560):dirY / 2560;
        int maxMove = moveX;
        if(moveX < moveY) {
            maxMove = moveY;
        }

        boolean hit = false;
        int totalX = dirX;
        int totalY = dirY;
        int movedX = 0;
        int movedY = 0;
        // The actor is rewound to its previous position and the move is replayed in steps, so a
        // thin obstacle is not skipped.
        actor.x -= dirX;
        actor.y -= dirY;
        int probeLeft = left - dirX;
        int probeTop = top - dirY;
        maxMove++;
        int stepX = dirX / maxMove;
        int stepY = dirY / maxMove;

        // Move in tile-sized steps until something is hit
        for(int step = 0; step < maxMove; ++step) {
            actor.x += stepX;
            actor.y += stepY;
            probeLeft += stepX;
            probeTop += stepY;
            movedX += stepX;
            movedY += stepY;
            checkCollisions(actor, probeLeft, probeTop);
            if(blockHits != 0 || touchCount > 0 || triggerCount > 0 || markerHits != 0 || paddleHits != 0) {
                hit = true;
                break;
            }
        }

        if(!hit) {
            if(totalX == movedX && totalY == movedY) {
                actor.moveFollow = -1;
                actor.moveJoin = -1;
                return -1;
            }

            int restX = totalX - movedX;
            int restY = totalY - movedY;
            actor.x += restX;
            actor.y += restY;
            probeLeft += restX;
            probeTop += restY;
            checkCollisions(actor, probeLeft, probeTop);
            if(blockHits == 0 && touchCount <= 0 && triggerCount <= 0 && markerHits == 0 && paddleHits == 0) {
                actor.moveFollow = -1;
                actor.moveJoin = -1;
                return -1;
            }

            movedX = totalX;
            movedY = totalY;
        }

        int halfX = movedX;
        int halfY = movedY;
        boolean canStop;
        // The binary search runs only when canStopHere agrees. Otherwise the actor stays at the
        // first colliding position, or at the full move.
        if(canStop = canStopHere(actor)) {
            // Binary search for the last free position
            while(halfX != 0 || halfY != 0) {
                // The halves shrink before use, so the first correction is half the move. The loop
                // ends once both halves reach zero, which takes at most about 32 passes, and it
                // re-probes after every step.
                halfX /= 2;
                halfY /= 2;
                if(blockHits == 0 && touchCount <= 0 && triggerCount <= 0 && markerHits == 0 && paddleHits == 0) {
                    actor.x += halfX;
                    actor.y += halfY;
                    probeLeft += halfX;
                    probeTop += halfY;
                } else {
                    // lastHitMask keeps the last collision whose blockHits differs from
                    // actor.ignoreHits. If there was none it stays 0.
                    if(blockHits != actor.ignoreHits) {
                        lastHitMask = blockHits;
                    }

                    actor.x -= halfX;
                    actor.y -= halfY;
                    probeLeft -= halfX;
                    probeTop -= halfY;
                }

                checkCollisions(actor, probeLeft, probeTop);
            }

            if((blockHits != 0 || touchCount > 0 || triggerCount > 0 || markerHits != 0 || paddleHits != 0) && blockHits != actor.ignoreHits) {
                lastHitMask = blockHits;
            }
        }

        // blocked[] is only set here, never cleared. Returning early skips all contact handling.
        if(blockedSides != 0) {
            for(int side = 0; side < 4; ++side) {
                if((blockedSides & 1 << side) != 0) {
                    actor.blocked[side] = true;
                }
            }

            actor.moveFollow = -1;
            return actor.moveFollow;
        }

        if((actor.flags & 8) != 0) {
            actor.moveCounter--;
        }

        mergeStates(actor);
        if(overlapCount > 0) {
            boolean linked = false;

            for(int i = 0; i < movableBlockCount; ++i) {
                if(overlapping[i]) {
                    if(i == actor.targetIndex) {
                        linked = true;
                    } else if(actor.moveJoin != movableBlocks[i].blockIndex) {
                        linked = true;
                        updateTile(movableBlocks[i].blockIndex, actor, -1, 0);
                        actor.turnAwayFrom(movableBlocks[i]);
                        actor.moveJoin = movableBlocks[i].blockIndex;
                        // This links the other entity back, so updateEntityFlags counts this actor
                        // as its target in moveMode 2.
                        movableBlocks[i].targetIndex = actor.slotIndex;
                    }
                }
            }

            if(contactFlags == 0) {
                if(!linked) {
                    // oldX and oldY are the position on entry, not prevX and prevY. They are
                    // restored only when nothing was linked.
                    actor.x = oldX;
                    actor.y = oldY;
                }

                actor.moveFollow = -1;
                return actor.moveFollow;
            }
        }

        if(lastWallHits > 0) {
            boolean free = true;

            for(int i = 0; i < 4; ++i) {
                if(sideTiles[i] >= 0) {
                    free = false;
                }
            }

            if(lastInvaderHits > 0) {
                free = false;
            }

            // A push is tried only when there is no side tile and no bounce. A failed push
            // restores the entry position.
            if(free) {
                if(!actor.tryPush(lastWallHits)) {
                    actor.x = oldX;
                    actor.y = oldY;
                }

                actor.moveFollow = -1;
                return actor.moveFollow;
            }
        }

        if(lastInvaderHits > 0) {
            actor.moveTo(lastHitMask, 2560, 2560, -1);
            actor.moveFollow = -1;
            return actor.moveFollow;
        }

        if((actor.flags & 64) != 0) {
            for(int i = 0; i < 4; ++i) {
                if(sideTiles[i] >= 0 && blocks[sideTiles[i]].isUnbreakable()) {
                    actor.idleTime = 0;
                }
            }
        }

        int hitTile = actor.moveFollow;
        // Reorder the side tiles to match the actor's facing
        switch(actor.nextTurn()) {
            // Case 1 reverses all four entries, case 2 swaps 0 with 2 and 1 with 3, and case 4
            // swaps 0 with 1 and 2 with 3. Other values keep the order.
            case 1:
                {
                    int swap = sideTiles[0];
                    sideTiles[0] = sideTiles[3];
                    sideTiles[3] = swap;
                    swap = sideTiles[1];
                    sideTiles[1] = sideTiles[2];
                    sideTiles[2] = swap;
                    break;
                }
            case 2:
                {
                    int swap = sideTiles[0];
                    sideTiles[0] = sideTiles[2];
                    sideTiles[2] = swap;
                    swap = sideTiles[1];
                    sideTiles[1] = sideTiles[3];
                    sideTiles[3] = swap;
                    break;
                }
            case 4:
                {
                    int swap = sideTiles[0];
                    sideTiles[0] = sideTiles[1];
                    sideTiles[1] = swap;
                    swap = sideTiles[3];
                    sideTiles[3] = sideTiles[2];
                    sideTiles[2] = swap;
                    break;
                }
            default:
                break;
        }

        if(sideTiles[1] >= 0 && sideTiles[2] >= 0) {
            sideTiles[0] = -1;
        }

        // Duplicates are removed so that updateTile runs once per tile.
        for(int i = 0; i < 3; ++i) {
            if(sideTiles[i] != -1) {
                for(int j = i + 1; j < 4; ++j) {
                    if(sideTiles[i] == sideTiles[j]) {
                        sideTiles[j] = -1;
                    }
                }
            }
        }

        if(sideTiles[0] >= 0) {
            if(sideTiles[2] >= 0 && blocks[sideTiles[0]].props[0] != blocks[sideTiles[2]].props[0]) {
                blocks[sideTiles[2]].locked = false;
            }

            if(sideTiles[1] >= 0 && blocks[sideTiles[0]].props[0] != blocks[sideTiles[1]].props[0]) {
                blocks[sideTiles[1]].locked = false;
            }
        }

        for(int i = 0; i < 4; ++i) {
            if(sideTiles[i] >= 0) {
                int tile;
                // hitTile ends up as the last non-negative side tile.
                updateTile(tile = sideTiles[i], actor, -1, 0);
                actor.cooldown = 5;
                hitTile = tile;
            }
        }

        if(canStop) {
            actor.moveFollow = hitTile;
            // nextWaveIndex was reset to -1 on entry, so moveTo receives -1 unless a call above
            // changed it.
            actor.moveTo(actor.nextWaveIndex, 2560, 2560, hitTile);
            return hitTile;
        }

        return -1;
    }

    /**
     * Actors with neither flag bit 1 nor 8 can always stop, and so can any actor after a non-wall
     * hit. Otherwise the actor stops only against an active side tile. The mergeStates
     * call refreshes the contact state that slideActor reads later.
     */
    private static boolean canStopHere(Enemy actor) {
        if((actor.flags & 9) != 0) {
            if(wallHits == 0 && paddleHits == 0 && touchCount <= 0 && triggerCount <= 0 && markerHits == 0 && invaderHits == 0) {
                mergeStates(actor);

                for(int i = 0; i < 4; ++i) {
                    if(sideTiles[i] >= 0 && blocks[sideTiles[i]].isUnbreakable()) {
                        if((actor.flags & 8) != 0) {
                            actor.moveCounter = 0;
                        }

                        return true;
                    }
                }

                return false;
            }

            return true;
        }

        return true;
    }

    public static int[] thresholds = {30, 36, 44, 54, 64, 72};

    public static long elapsedTime;
    public static int roundsWon = 0;
    public static int bonusTimer3;
    public static int aiLevel = 0;
    public static long bankedScore = 0L;
    public static boolean playRunning = false;
    public static int animFrame2 = 0;
    public static short[] flags;
    public static boolean busy = false;
    public static int baseHitMask;
    public static int[] baseHitIds = {0, 0, 0, 0};
    public static int[] lastBaseHitIds = {0, 0, 0, 0};
    public static int[] layerHitMasks;
    public static int[][] layerHitIds = null;
    public static int[][] lastLayerHitIds = null;
    public static int[] lastObjectHitIds = {0, 0, 0, 0};
    public static int[] lastEffectHitIds = {0, 0, 0, 0};
    public static boolean bonusShipHit;
    public static int deathCount;
    public static int blockCount;
    public static int laneCount;
    public static long stageTimeMs;
    public static int enemyCount2;
    public static int coinCount;
    public static int cooldown3;
    public static int killedCount;
    public static long runTime;
    public static int runDeaths;
    public static int distanceY;
    public static long miniGameTime;
    public static long elapsedMillis;
    public static long lastLoopTime;
    public static boolean exitRequested;
    public static int resumeTrack;
    public static int resumeDelay;
    public static boolean loopPaused;
    public static boolean threadStarted;
    public static int itemQueueSize;
    public static int[] queue;
    public static boolean autoFire;
    public static boolean itemApplied;
    public static boolean queueShifted;
    public static boolean queueShown;
    public static boolean itemIconShown;
    public static long itemDuration;
    public static long itemTimeLeft;
    public static int queueX;
    public static short[][][] mapLayers;
    public static short[][] blockMap;
    public static int bonusItem;
    public static int requiredBlocks;
    public static int stageMusic;
    public static int screenCols;
    public static int screenRows;
    public static int layerACount;
    public static int fallingItemCount;
    public static int requiredLeft;
    public static String[] queuedTexts;
    public static int messageDelay;
    public static int messagePriority;
	public static int iconFrameCount = 0;
    public static int[] screenPos;
    public static int iconTotal;
    public static int bossX;
    public static int aiDelay;
    public static int animTick;
    public static int bootPhase;
    public static int laserShots;
    public static int loadTarget;
    public static int[][] itemSpawns;
    public static int bounceOffset;
    public static int[] currentIds;
    public static int selectedIndex;
    public static int delay;
    public static int selectedLanguage;

    private static void checkCollisions(Enemy enemy, int x, int y) {
        blockHits = 0;
        baseHitMask = 0;
        wallHits = 0;
        markerHits = 0;
        oneWayBlocked = false;
        // A nonzero mask skips every map and sprite test and the latch; only blockedSides takes the
        // new value.
        paddleHits = collisionMask(enemy);
        if (paddleHits != 0) {
            blockedSides = paddleHits;
            return;
        }
        if (!enemy.noClip) {
            if (mapLayers != null) {
                for (int idx = 0; idx < mapLayers.length; idx++) {
                    // Each layer is tested in its own coordinates: the layer offset stored in
                    // columns 13 and 14 of its itemSpawns row is subtracted from the position.
                    layerHitMasks[idx] = collectBlockHits(enemy, x - itemSpawns[idx][13], y - itemSpawns[idx][14], mapLayers[idx]);
                    // A layer that reports no hits while setting oneWayBlocked ends the check at
                    // once, so the latch below is skipped and the last touching frame's results
                    // stay in place.
                    if (layerHitMasks[idx] == 0 && oneWayBlocked) {
                        return;
                    }
                    oneWayBlocked = false;
                    if (layerHitMasks[idx] > 0) {
                        for (int slot = 0; slot < 4; slot++) {
                            // layerHitIds keeps, per layer, the four ids left in tileHitIds by the hit
                            // scan; -1 in every slot marks a layer with no hits.
                            layerHitIds[idx][slot] = tileHitIds[slot];
                            if (tileHitIds[slot] >= 0) {
                                // Negative ids mean an empty slot and must not index blocks.
                                blocks[tileHitIds[slot]].frame = blocks[tileHitIds[slot]].hitFrame;
                            }
                        }
                    } else {
                        for (int slot = 0; slot < 4; slot++) {
                            layerHitIds[idx][slot] = -1;
                        }
                    }
                    blockHits |= layerHitMasks[idx];
                }
            }
            baseHitMask = collectBlockHits(enemy, x, y, blockMap);
            if (baseHitMask > 0) {
                for (int idx = 0; idx < 4; idx++) {
                    baseHitIds[idx] = tileHitIds[idx];
                    if (tileHitIds[idx] >= 0) {
                        blocks[tileHitIds[idx]].frame = blocks[tileHitIds[idx]].hitFrame;
                    }
                }
            } else {
                for (int idx = 0; idx < 4; idx++) {
                    baseHitIds[idx] = -1;
                }
            }
            blockHits |= baseHitMask;
            collectTileObjectHits(enemy, x, y);
            blockHits |= objectHitMask;
            collectWaveHits(enemy, x, y);
            blockHits |= effectHitMask;
            updateEntityFlags(enemy);
            invaderHits = collectInvaderHits(enemy);
            blockHits |= invaderHits;
        }
        // Boundary hits are gathered even for noClip enemies, which skip all map tests above.
        wallHits = enemy.boundaryHits();
        blockHits |= wallHits;
        // Keep the results of the last frame that actually touched something.
        if (blockHits != 0 || touchCount > 0 || triggerCount > 0 || markerHits != 0 || paddleHits != 0) {
            contactFlags = blockHits;
            for (int idx = 0; idx < 4; idx++) {
                lastBaseHitIds[idx] = baseHitIds[idx];
                lastObjectHitIds[idx] = objectHitIds[idx];
                lastEffectHitIds[idx] = effectHitIds[idx];
            }
            overlapCount = touchCount;
            // overlapping and touching are allocated with 10 entries, so movableBlockCount must stay
            // at 10 or below.
            for (int idx = 0; idx < movableBlockCount; idx++) {
                overlapping[idx] = touching[idx];
            }
            if (mapLayers != null) {
                for (int idx = 0; idx < mapLayers.length; idx++) {
                    for (int slot = 0; slot < 4; slot++) {
                        lastLayerHitIds[idx][slot] = layerHitIds[idx][slot];
                    }
                }
            }
            lastWallHits = wallHits;
            lastInvaderHits = invaderHits;
            if (invaderFlags != null) {
                bonusShipHit = bonusShipTouched;
                // Copies a fixed 30 entries, so invaderFlags and invaderHitPending both need at least 30
                // whenever invaderFlags is set.
                for (int idx = 0; idx < 30; idx++) {
                    invaderHitPending[idx] = invaderFlags[idx];
                }
            }
            blockedSides = paddleHits;
        }
    }

    /**
     * Builds the final four contact slots by priority: lastBaseHitIds first, then lastObjectHitIds, then
     * lastEffectHitIds, then each layer of lastLayerHitIds. An override happens only when that source holds an
     * id of 0 or more, so with several layers the last one wins.
     */
    private static void mergeStates(Enemy enemy) {
        for (int index = 0; index < 4; index++) {
            sideTiles[index] = lastBaseHitIds[index];
            if (lastObjectHitIds[index] >= 0) {
                sideTiles[index] = lastObjectHitIds[index];
            }
            if (lastEffectHitIds[index] >= 0) {
                sideTiles[index] = lastEffectHitIds[index];
            }
        }
        if (mapLayers != null) {
            for (int index = 0; index < mapLayers.length; index++) {
                int[] ids = lastLayerHitIds[index];
                for (int slot = 0; slot < 4; slot++) {
                    if (ids[slot] >= 0) {
                        sideTiles[slot] = ids[slot];
                    }
                }
            }
        }
        // contactFlags stays -1 unless at least one slot ended with an id, and then takes the
        // latched collision bits.
        enemy.contactFlags = -1;
        for (int index = 0; index < 4; index++) {
            if (sideTiles[index] >= 0) {
                enemy.contactFlags = contactFlags;
            }
        }
    }

    /**
     * -1 is the empty marker for every slot array. layerHitIds and lastLayerHitIds need one row of at least four
     * entries per map layer.
     */
    private static void resetFlags() {
        contactFlags = 0;
        for (int index = 0; index < 4; index++) {
            sideTiles[index] = -1;
            lastBaseHitIds[index] = -1;
            baseHitIds[index] = -1;
            lastObjectHitIds[index] = -1;
            objectHitIds[index] = -1;
            lastEffectHitIds[index] = -1;
            effectHitIds[index] = -1;
        }
        if (mapLayers != null) {
            for (int index = 0; index < mapLayers.length; index++) {
                int[] idsB = lastLayerHitIds[index];
                int[] idsA = layerHitIds[index];
                for (int slot = 0; slot < 4; slot++) {
                    idsB[slot] = -1;
                    idsA[slot] = -1;
                }
            }
        }
    }

    /**
     * The grid is indexed [x][y]. Bounds are checked against the screen size, not the grid's own
     * length; any point outside gives -1.
     */
    public static short tileAt(int x, int y, short[][] grid) {
        if (x >= 0 && x < screenCols && y >= 0 && y < screenRows) {
            return grid[x][y];
        }
        return -1;
    }

    private static void clearSoundFlag() {
        SoundPlayer.enabled = false;
    }

    // Device-specific workarounds.
    private static void checkPlatform() {
        String property;
        try {
            property = System.getProperty("microedition.platform");
        } catch (Exception e) {
            property = null;
        }
        if (property != null) {
            if (property.startsWith("SonyEricssonK770")) {
                SoundPlayer.enabled = false;
                return;
            }
            if (property.startsWith("SonyEricssonT650")) {
                SoundPlayer.enabled = false;
                return;
            }
            if (property.startsWith("SonyEricssonK850")) {
                running = false;
            }
        }
    }

    private synchronized void updateFrame() {
        // lives is a byte; capping at 99 keeps it in range.
        if (lives > 99) {
            lives = 99;
        }
        // The bounce clock restarts whenever animTick has been reset to zero.
        if (animTick == 0) {
            elapsedMillis = 0L;
        }
        elapsedMillis += frameDelta;
        animTick++;
        int phase;
        // 500 ms cycle: 0–149 gives 0, 150–249 gives -1, 250–399 gives -2, 400–499 gives -1. At
        // 1320 ms the phase is 320, so the offset is -2.
        if ((phase = (int) (elapsedMillis % 500L)) < 150) {
            bounceOffset = 0;
        } else if (phase < 250 || phase >= 400) {
            bounceOffset = -1;
        } else {
            bounceOffset = -2;
        }
        // A pending track plays once resumeDelay counts down to zero, one step per frame.
        if (resumeTrack != -1) {
            resumeDelay--;
            if (resumeDelay == 0) {
                System.out.println("Kekaaaaaa......");
                SoundPlayer.play(resumeTrack, -1);
                resumeTrack = -1;
            }
        }
        try {
            // States not listed here have no per-frame update.
            switch (currentState) {
                case 0:
                    runLoadingPhase();
                    break;
                case 1:
                    advanceState();
                    break;
                case 2:
                    updateSplash();
                    break;
                case 3:
                    updateTitle();
                    break;
                case 6:
                    handleScroll();
                    break;
                case 11:
                    checkPageEnd();
                    break;
                case 13:
                    runStateMachine();
                    break;
                case 14:
                    updateGame();
                    break;
                case 15:
                    updateLevelIntro();
                    break;
                case 16:
                    updateTransition();
                    break;
                case 17:
                    updateLevelClear();
                    break;
                case 18:
                    tallyLeftovers();
                    break;
                case 20:
                    updateCountdown();
                    break;
                case 21:
                    recordBest();
                    break;
                case 24:
                    updateFade();
                    break;
                case 27:
                    advanceQueue();
                    break;
                case 28:
                    updateShop();
                    break;
                case 29:
                    updateUpgrades();
                    break;
                case 30:
                    leaveMenu();
                    break;
                case 32:
                case 33:
                    applyPendingFlags(currentState);
                    break;
                default:
                    break;
            }
            // Skipped if the state update throws, because the exception is swallowed before this
            // point.
            if (pressCount > 0) {
                pressCount -= 40;
                redrawFlags = -1;
            }
        } catch (Exception e) {}
        // The pause check sits outside the try, so it still runs after a failed update.
        if ((keysPressed & 0x100000) != 0 || (keysPressed & 0x80000) != 0) {
            resetKeyState();
        }
    }

    private static void resetCounters() {
        blockCount = 0;
        deathCount = 0;
        laneCount = 0;
        stageTimeMs = 0L;
        pendingAd = 0;
        enemyCount2 = 0;
        coinCount = 0;
        cooldown3 = 0;
        killedCount = 0;
    }

    /**
     * stats holds 57 entries, matching the allocation in initGame. Eight groups of five start at
     * index 17. In each group, slots one and three get 360000000, slots two and four get 999999,
     * and the fifth stays 0. The last group covers 52–56.
     */
    private static void initStats() {
        for (int index = 0; index < 57; index++) {
            stats[index] = 0L;
        }
        for (int index = 0; index < 8; index++) {
            stats[17 + 5 * index] = 360000000L;
            stats[19 + 5 * index] = 360000000L;
            stats[18 + 5 * index] = 999999L;
            stats[20 + 5 * index] = 999999L;
        }
    }

    private static void resetTimers() {
        runTime = 0L;
        runDeaths = 0;
        distanceY = 0;
        miniGameTime = 0L;
    }

    private static void updateStats() {
        stats[13] += deathCount;
        // Time is rounded up to whole seconds: 1001 ms adds 2000, 1000 adds 1000, and 0 adds 0.
        stats[2] += (stageTimeMs + 999L) / 1000L * 1000L;
        stats[12] += pendingAd;
        stats[1] += enemyCount2;
        // Only state 17 counts a finished round. Each gameMode keeps its best level in its own
        // slot: 0→6, 1→4, 3→7, 4→10, 5→8, 6→9, 8→11.
        if (currentState == 17) {
            stats[0] += 1L;
            if (gameMode == 5) {
                roundNumber++;
                if (roundNumber > stats[8]) {
                    stats[8] = roundNumber;
                }
            }
            if (gameMode == 0) {
                roundNumber++;
                if (roundNumber > stats[6]) {
                    stats[6] = roundNumber;
                }
            }
            if (gameMode == 1) {
                roundNumber++;
                if (roundNumber > stats[4]) {
                    stats[4] = roundNumber;
                }
            }
            if (gameMode == 3) {
                roundNumber++;
                if (roundNumber > stats[7]) {
                    stats[7] = roundNumber;
                }
            }
            if (gameMode == 8) {
                roundNumber++;
                if (roundNumber > stats[11]) {
                    stats[11] = roundNumber;
                }
            }
            if (gameMode == 4) {
                roundNumber++;
                if (roundNumber > stats[10]) {
                    stats[10] = roundNumber;
                }
            }
            if (gameMode == 6) {
                roundNumber++;
                if (roundNumber > stats[9]) {
                    stats[9] = roundNumber;
                }
            }
        }
        // Mode 9 also builds running totals, and adds time to miniGameTime only once miniGameActive is
        // set.
        if (gameMode == 9) {
            runTime += (stageTimeMs + 999L) / 1000L * 1000L;
            runDeaths += deathCount;
            distanceY += pendingAd;
            if (miniGameActive) {
                miniGameTime += (stageTimeMs + 999L) / 1000L * 1000L;
            }
        }
    }

    public GameCanvas() {
        setFullScreenMode(true);
        initGame();
    }

    public final void run() {
        while (!exitRequested) {
            // The state switches before the frame is updated, so the frame that finds lives
            // exhausted already runs the end screen, 33, as every other game over in this build.
            if (lives <= 0 && currentState == 14) {
                setState(33);
            }
            now = System.currentTimeMillis();
            frameDelta = now - lastLoopTime;
            // The step is capped at 50 ms. A negative step, when the clock moves back, also
            // becomes 50.
            if (frameDelta > 50L || frameDelta < 0L) {
                frameDelta = 50L;
            }
            lastLoopTime = now;
            try {
                Thread.sleep(5L);
            } catch (Exception e) {}
            // While paused the loop idles at 50 ms per pass and skips update and paint. lastLoopTime
            // is still refreshed above, so the first step after resuming is small.
            if (loopPaused) {
                try {
                    Thread.sleep(50L);
                    continue;
                } catch (Exception e) {
                    continue;
                }
            }
            if (purchaseUrl != null) {
                openUrl(purchaseUrl);
                purchaseUrl = null;
            }
            updateKeyState();
            // drawing is false only while game state is being changed.
            drawing = false;
            updateFrame();
            drawing = true;
            repaint();
            flushReleasedKeys();
            SoundPlayer.update();
        }
        // Runs once the loop exits, before the MIDlet is destroyed.
        if (SoundPlayer.player != null) {
            SoundPlayer.stop();
        }
        releaseResources();
        GloftBLB2.instance.destroyApp(true);
    }

    public final void startThread() {
        // A second call does nothing once the thread has started.
        if (!threadStarted) {
            new Thread(this).start();
            threadStarted = true;
        }
    }

    public final void pause() {
        // Setting loopPaused makes the game loop idle until showNotify clears it.
        loopPaused = true;
        redrawFlags = -1;
        resetKeyState();
        try {
            if (currentState == 2 || currentIds == mainMenuEntries && currentState == 3) {
                int slot = SoundPlayer.current();
                if (resumeTrack == -1 && SoundPlayer.isPlaying(slot)) {
                    resumeTrack = slot;
                    if (resumeTrack != 14 && resumeTrack != 13 && resumeTrack != 12 && resumeTrack != stageMusic) {
                        resumeTrack = -1;
                    } else {
                        resumeDelay = 5;
                    }
                }
            }
            SoundPlayer.stop();
        } catch (Exception e) {}
        if (currentState == 3 || currentState == 24) {
            if (isTextMenu(currentIds) && delay <= 0) {
                selectedIndex = 2;
            } else if (currentIds == ingameMenuEntries) {
                selectedIndex = 2;
            }
        }
        // Leaving during play opens the in-game menu and preselects entry 2.
        if (currentState == 14) {
            openIngameMenu();
            selectedIndex = 2;
        }
    }

    public final synchronized void hideNotify() {
        Thread.yield();
        pause();
    }

    public final synchronized void showNotify() {
        redrawFlags = -1;
        // Clearing loopPaused lets the game loop resume; lastTickTime marks when focus returned.
        loopPaused = false;
        lastTickTime = System.currentTimeMillis();
        Thread.yield();
        redrawFlags = -1;
        loopPaused = false;
        lastTickTime = System.currentTimeMillis();
    }

    public static void stopMusic() {
        SoundPlayer.stop();
    }

    private static void initGame() {
        timeLimit = 90000L;
        hits = 0;
        bankedScore = 0L;
        Sprite.init();
        exitRequested = false;
        // currentState starts at -1, so setState(0) enters from no state.
        currentState = -1;
        loopPaused = false;
        drawing = true;
        animTick = 0;
        bootPhase = 0;
        loadTarget = 0;
        screenPos = new int[2];
        touching = new boolean[10];
        overlapping = new boolean[10];
        stats = new long[57];
        flags = new short[]{0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0};
        readRecordValue(startScreenA);
        selectedLanguage = readRecordValue(languageSlot);
        selectedLanguage--;
        // The stored record minus one lands in selectedLanguage; busy is true only when the record read
        // 0.
        busy = selectedLanguage == -1;
        // urlProperty holds the property name on entry and the property's value afterwards.
        urlProperty = ((MIDlet) GloftBLB2.instance).getAppProperty(urlProperty);
        setState(0);
    }

    private static void resetQueue() {
        if (queue == null) {
            // The queue is allocated once with itemQueueSize entries and only cleared on later
            // calls. addToQueue reads queue[1], so it needs at least two entries.
            queue = new int[itemQueueSize];
        }
        for (int index = 0; index < itemQueueSize; index++) {
            queue[index] = 0;
        }
        queueX = 148;
        itemTimeLeft = 0L;
        itemApplied = false;
        queueShifted = false;
        queueShown = true;
        itemIconShown = false;
        // Mode 5 hides the item queue, and paintQueue returns early there.
        if (gameMode == 5) {
            queueShown = false;
        }
    }

    private static void applyItem() {
        // Every flag set below lies inside this mask, so a new item replaces whatever power was
        // active.
        players[0].flags &= ~0x2b8e;
        if (queue[0] > 0) {
            // Starts the item's full duration; updateTimer counts it down.
            itemTimeLeft = itemDuration;
        }
        queueShifted = false;
        switch (queue[0]) {
            case 9:
                itemApplied = true;
                players[0].setFlag(4);
                players[0].gunAnim.setAnimation((byte) 0);
                return;
            case 11:
                players[0].setFlag(2);
                players[0].catchAnim.setAnimation((byte) 6);
                itemApplied = true;
                return;
            case 13:
                itemApplied = true;
                laserShots = 0;
                players[0].setFlag(8192);
                players[0].laserAnim.setAnimation((byte) 0);
                return;
            case 15:
                resetSpriteSizes();
                players[0].setFlag(8);
                itemApplied = true;
                break;
            case 20:
                players[0].setFlag(512);
                players[0].powerLevel = 6;
                players[0].overlayAnim.setAnimation((byte) 2);
                itemApplied = true;
                return;
            default:
                break;
        }
    }

    public static void shiftItemQueue() {
        // Shifts at most once per item, and never while itemApplied is set. For example, [3,5,0]
        // becomes [5,0,0].
        if (!queueShifted && !itemApplied) {
            queueShifted = true;
            for (int index = 0; index < queue.length - 1; index++) {
                queue[index] = queue[index + 1];
            }
            queue[queue.length - 1] = 0;
        }
    }

    private static boolean addToQueue(int item) {
        SoundPlayer.play(8, 1);
        int slot = -1;
        // Scanning downward leaves slot as the lowest free index. Slot 0 is taken only when slot 1
        // is also empty, so a waiting item is never skipped over. For example, [0,7,0] puts the
        // new item in slot 2.
        for (int idx = queue.length - 1; idx >= 0; idx--) {
            if (queue[idx] == 0 && (idx != 0 || queue[1] == 0)) {
                slot = idx;
            }
        }
        // A full queue rejects the item, but the pickup sound has already played.
        if (slot == -1) {
            return false;
        }
        queue[slot] = item;
        if (slot == 0) {
            if (!itemApplied) {
                applyItem();
            }
        } else {
            queueMessage(queueX, 4, 26, 26, 6, null);
            queueMessage(queueX - 16, 4, 14, 14, 7, null);
        }
        return true;
    }

    private static void updateTimer() {
        itemIconShown = false;
        // The active item drains only while playRunning is set; when time is up and itemApplied is
        // clear, slot 0 is emptied.
        if (itemTimeLeft > 0L && playRunning) {
            if (queue[0] > 0) {
                rightSoftKey = 517;
                itemTimeLeft -= frameDelta;
            } else {
                itemTimeLeft = 0L;
            }
        } else {
            if (queue[1] > 0 && !autoFire) {
                rightSoftKey = 508;
            } else {
                rightSoftKey = 3;
            }
            if (!itemApplied) {
                queue[0] = 0;
            }
        }
        // Blink the item icon during the last five seconds.
        if (itemTimeLeft > 5000L || now % 1000L < 500L) {
            itemIconShown = true;
        }
    }

    private static void paintQueue(Graphics graphics) {
        if (!queueShown) {
            return;
        }
        // The clip is a fixed 240×320 screen.
        graphics.setClip(0, 0, 240, 320);
        sprites[64].setPalette(colorMap[worldIndex][4]);
        // Slot 0 is a 26-pixel box at queueX. Slots 1–4 are 14-pixel boxes placed 16 pixels
        // further left each. Slots beyond the queue length are only filled.
        for (int index = 0; index < 5; index++) {
            if (index < queue.length) {
                if (index == 0) {
                    graphics.setColor(queueBoxColors[colorMap[worldIndex][4]][0]);
                    graphics.drawRect(queueX, 4, 25, 25);
                    graphics.setColor(queueBoxColors[colorMap[worldIndex][4]][1]);
                    graphics.fillRect(queueX + 1, 5, 24, 24);
                    if (queue[0] > 0) {
                        if (itemIconShown) {
                            sprites[15].drawFrame(graphics, queue[index] - 1, queueX + 14, 4, 0);
                        }
                    } else if (queue[1] > 0 && itemIconShown) {
                        sprites[2].drawString("5", queueX + 13, 17, 3);
                    }
                    if (itemTimeLeft > 0L) {
                        // The value passed is the percentage elapsed, not remaining: with itemDuration
                        // 10000 and itemTimeLeft 7500 it is 25.
                        paintTimer((int) ((itemDuration - itemTimeLeft) * 100L / itemDuration), graphics);
                    }
                } else {
                    graphics.setColor(queueBoxColors[colorMap[worldIndex][4]][0]);
                    graphics.drawRect(queueX - 16 * index, 4, 13, 13);
                    graphics.setColor(queueBoxColors[colorMap[worldIndex][4]][1]);
                    graphics.fillRect(queueX - 16 * index + 1, 5, 12, 12);
                    if (queue[index] > 0) {
                        sprites[16].drawFrame(graphics, queue[index] - 1, queueX - 16 * index, 4, 0);
                    }
                }
            } else {
                graphics.setColor(queueBoxColors[colorMap[worldIndex][4]][1]);
                graphics.fillRect(queueX - 16 * index + 1, 5, 12, 12);
            }
        }
    }

    // Erases the frame border clockwise as the given percentage grows.
    private static void paintTimer(int remaining, Graphics graphics) {
        // The fill colour is painted over the part of the border not yet reached, so the border
        // colour shows only along the stretch already passed. Each 25 points covers one 25-pixel
        // side. At 30, the top and the first 5 pixels of the right side keep the border colour.
        graphics.setColor(queueBoxColors[colorMap[worldIndex][4]][1]);
        if (remaining < 25) {
            graphics.drawLine(queueX + remaining, 4, queueX + 25, 4);
            graphics.drawLine(queueX + 25, 4, queueX + 25, 29);
            graphics.drawLine(queueX, 29, queueX + 25, 29);
            graphics.drawLine(queueX, 4, queueX, 29);
            return;
        }
        if (remaining < 50) {
            graphics.drawLine(queueX + 25, 4 + (remaining - 25), queueX + 25, 29);
            graphics.drawLine(queueX, 29, queueX + 25, 29);
            graphics.drawLine(queueX, 4, queueX, 29);
            return;
        }
        if (remaining < 75) {
            graphics.drawLine(queueX, 29, queueX + 25 - remaining + 50, 29);
            graphics.drawLine(queueX, 4, queueX, 29);
            return;
        }
        graphics.drawLine(queueX, 4, queueX, 29 - remaining + 75);
    }

    public static boolean optionEnabled = true;

    public static int uncaughtItemCount = 0;

    public static boolean[] keyFlags;

    public static boolean[] keyHeldFlags;

    public static int screenState;

    public static int bonusCount = 0;

    public static int loadedStage;

    public static int previousStage;

    public static boolean coop = false;


    public static boolean needsRepaint = true;

    public static int lineHeight = 16;

    public static boolean startPromptShown = true;

    public static boolean ballLost = false;

    public static byte catchLimit = 1;

    public static byte catchCount = 0;

    public static byte bounceCount;

    public static byte cooldown4;

    public static byte cursorY2;

    public static Image boardBuffer = null;

    public static Graphics bufferGraphics = null;

    public static int routeIndex;

    public static int blockSlotCount;

    public static boolean firstFrame;

    public static boolean gemPending;

    public static int stageBonusId;

    public static boolean revealActive;

    public static Effect2[] effects;

    public static Effect2[] bullets;

    public static Effect2[] paddleShots;

    public static Effect2[] pickups;

    public static boolean openingDialogPending;

    public static Effect2[] messages;

    public static int[] queuedPalettes;

    public static int[] queuedFlags;

    public static int[] queuedX;

    public static int[] queuedY;

    public static int[] queuedDirections;

    public static int queuedCount;

    public static Effect2[] particles;

    public static int sizeResetLimit;

    public static byte startBallUpgrade;

    public static int idleCounter;

    public static boolean introPending;

    public static int[][] tileAttrs;

    /**
     * Implements enemy movement behavior.
     */
    private static void updateSprites() {
        int bounceOffset;

        // stats[3] keeps the highest ballCount seen.
        if (GameCanvas.ballCount > GameCanvas.stats[3]) {
            GameCanvas.stats[3] = GameCanvas.ballCount;
        }

        if (GameCanvas.enemies[0] != null) {
            // While speedPauseLeft is positive it counts down by frameDelta and no speed updates
            // run. In gameMode 4 speeds are never updated here.
            if (GameCanvas.speedPauseLeft > 0L) {
                GameCanvas.speedPauseLeft -= GameCanvas.frameDelta;
            } else if (GameCanvas.gameMode != 4) {
                for (int i = 0; i < GameCanvas.ballCount; i++) {
                    // Sprites at the reset size 0xc00 with none of the 0x77 flag bits set keep
                    // their speed. The others recompute it.
                    if ((GameCanvas.enemies[i].size != 0xc00) || ((GameCanvas.enemies[i].flags & 0x77) != 0)) {
                        GameCanvas.enemies[i].applySpeed();
                    }
                }
            }
        }

        for (int j = 0; j < GameCanvas.ballCount; j++) {
            // All four hit flags are cleared before checkCollisions sets them again. Only sides 0
            // and 1 are read below.
            for (int k = 0; k < 4; k++) {
                GameCanvas.enemies[j].hitFlags[k] = false;
            }

            if (!GameCanvas.enemies[j].attached) {
                GameCanvas.enemies[j].updatePosition(j);
                slideActor(GameCanvas.enemies[j]);
                // The previous position is taken after the move and slide but before collision
                // checks.
                GameCanvas.enemies[j].prevDirection = GameCanvas.enemies[j].direction;
                GameCanvas.enemies[j].prevX = GameCanvas.enemies[j].x;
                GameCanvas.enemies[j].prevY = GameCanvas.enemies[j].y;
                GameCanvas.enemies[j].checkCollisions(j);
                GameCanvas.enemies[j].updateTrail();

                for (int side = 0; side < 2; side++) {
                    if (!GameCanvas.enemies[j].hitFlags[side]) {
                        continue;
                    }

                    if (GameCanvas.players[side].topSide) {
                        // Offset scales the hit distance from the paddle's posX into
                        // -speed..+speed for hits within width/2. Example: distance 1000, speed
                        // 600, width 4000 gives 1000*2*600/4000 = 300.
                        bounceOffset = ((GameCanvas.enemies[j].x - GameCanvas.players[side].x) * 2 * GameCanvas.enemies[j].speed) / GameCanvas.players[1].width;

                        if (GameCanvas.enemies[j].bounceOff(GameCanvas.players[side], bounceOffset, false)) {
                            GameCanvas.players[side].hitFlash = true;
                            GameCanvas.players[side].shakeOffset = 3;
                            GameCanvas.players[side].shakeStep = -1;
                        }
                    } else {
                        // Every non-top hit toggles aiAimFlipped and reloads aiDelay from
                        // aiReactionDelays for the current aiLevel, including hits that end in a catch.
                        aiAimFlipped = !aiAimFlipped;
                        aiDelay = aiReactionDelays[GameCanvas.aiLevel];

                        // A sprite whose top edge is already below the paddle's posY is not
                        // bounced. Its velX is flipped once, and belowPaddle stops it from
                        // flipping again on every frame it still overlaps.
                        if ((GameCanvas.enemies[j].y - GameCanvas.enemies[j].radius) > GameCanvas.players[side].y) {
                            if ((!GameCanvas.enemies[j].belowPaddle) && (GameCanvas.enemies[j].velY > 0)) {
                                GameCanvas.enemies[j].belowPaddle = true;
                                GameCanvas.enemies[j].velX = -GameCanvas.enemies[j].velX;
                            }
                        } else {
                            // A catch needs paddle flag bit 2, an expired catchCooldown,
                            // catchCount below catchLimit and key bit 2048 clear. Each catch
                            // raises catchCount, and setupStage sets it to 1. While catchLimit
                            // keeps its initial 1, no catch happens.
                            if (((GameCanvas.players[side].flags & 2) != 0) && (GameCanvas.players[side].catchCooldown <= 0L) && (GameCanvas.catchCount < GameCanvas.catchLimit) && ((GameCanvas.keysPressed & 2048) == 0)) {
                                GameCanvas.players[side].hitFlash = true;
                                GameCanvas.players[side].shakeOffset = -3;
                                GameCanvas.players[side].shakeStep = 1;
                                GameCanvas.catchCount++;
                                // While attached, velX holds the offset from the paddle's posX and
                                // velY is zero. The continue skips the bounce for this side.
                                GameCanvas.enemies[j].velX = GameCanvas.enemies[j].x - GameCanvas.players[side].x;
                                GameCanvas.enemies[j].velY = 0;
                                GameCanvas.enemies[j].attached = true;
                                GameCanvas.enemies[j].attachedPaddle = GameCanvas.players[side];
                                continue;
                            }

                            GameCanvas.enemies[j].belowPaddle = false;
                            bounceOffset = ((GameCanvas.enemies[j].x - GameCanvas.players[side].x) * 2 * GameCanvas.enemies[j].speed) / GameCanvas.players[side].width;

                            if (GameCanvas.enemies[j].bounceOff(GameCanvas.players[side], bounceOffset, true)) {
                                // A soft bounce off the outer part, farther than width/4 from posX
                                // (1000 for width 4000), halves velX.
                                if (GameCanvas.enemies[j].softBounce && (Math.abs(GameCanvas.enemies[j].x - GameCanvas.players[side].x) > (GameCanvas.players[side].width / 4))) {
                                    GameCanvas.enemies[j].velX /= 2;
                                }

                                GameCanvas.players[side].hitFlash = true;
                                GameCanvas.players[side].shakeOffset = -3;
                                GameCanvas.players[side].shakeStep = 1;
                            }
                        }
                    }
                }

                // Floor bounce applies only while bounceCount > 0, the sprite moves down and its
                // bottom edge passes 74496. It reflects velY and clamps the sprite to touch 74496
                // exactly, so it cannot stay past the line for a second frame.
                if ((GameCanvas.bounceCount > 0) && (GameCanvas.enemies[j].velY > 0) && ((GameCanvas.enemies[j].y + GameCanvas.enemies[j].radius) > 74496)) {
                    GameCanvas.enemies[j].velY = -GameCanvas.enemies[j].velY;
                    GameCanvas.enemies[j].y = 74496 - GameCanvas.enemies[j].radius;

                    // Only values 1 to 3 are used up per bounce. At 4 or above the count is never
                    // lowered, so the floor keeps bouncing.
                    if (GameCanvas.bounceCount < 4) {
                        GameCanvas.bounceCount--;
                    }

                    GameCanvas.enemies[j].onBounce();
                    GameCanvas.enemies[j].effectCode = 1007;
                }

                // Once the top edge (posY - radius) passes 81920 the whole sprite is past that
                // line and it is removed by moving the last live entry into slot j. The j-- makes
                // the moved entry get processed in this same pass.
                if ((GameCanvas.enemies[j].y - GameCanvas.enemies[j].radius) > 81920) {
                    if (GameCanvas.gameMode == 5) {
                        GameCanvas.ballCount--;
                        GameCanvas.killedCount++;

                        if (GameCanvas.ballCount > 0) {
                            GameCanvas.enemies[j] = GameCanvas.enemies[GameCanvas.ballCount];
                            j--;
                        } else {
                            GameCanvas.mode++;
                            GameCanvas.dirtyFlags |= 2;
                        }

                        GameCanvas.enemies[GameCanvas.ballCount] = null;
                    } else {
                        GameCanvas.ballCount--;
                        GameCanvas.killedCount++;

                        if (GameCanvas.ballCount <= 0) {
                            return;
                        }

                        GameCanvas.enemies[j] = GameCanvas.enemies[GameCanvas.ballCount];
                        GameCanvas.enemies[GameCanvas.ballCount] = null;
                        j--;
                    }
                }
            }
        }
    }

    public static void resetSpriteSizes() {
        int count = GameCanvas.ballCount < GameCanvas.sizeResetLimit ? GameCanvas.ballCount : GameCanvas.sizeResetLimit;

        for (int i = 0; i < count; i++) {
            GameCanvas.enemies[i].size = 0xc00;
            GameCanvas.enemies[i].radius = 1536;
        }
    }

    private static void updateMovableBlocks() {
        // Links are cleared for every sprite before any of them updates, so no link survives from
        // the last frame.
        for (int i = 0; i < GameCanvas.movableBlockCount; i++) {
            GameCanvas.movableBlocks[i].linkIndex = -1;
        }

        // A block hit more than 6 times removes its sprite. removeMovableBlock moves the last entry into
        // slot i, and i-- revisits that slot only when a move took place.
        for (int i = 0; i < GameCanvas.movableBlockCount; i++) {
            if (GameCanvas.blocks[GameCanvas.movableBlocks[i].blockIndex].hits > 6) {
                removeMovableBlock(i);

                if (i < GameCanvas.movableBlockCount) {
                    i--;
                }
            } else {
                GameCanvas.movableBlocks[i].updateState();
                GameCanvas.movableBlocks[i].effectParam = -1;
                GameCanvas.movableBlocks[i].effectCode = -1;
                GameCanvas.movableBlocks[i].slotIndex = i;
                slideActor(GameCanvas.movableBlocks[i]);
                GameCanvas.movableBlocks[i].prevX = GameCanvas.movableBlocks[i].x;
                GameCanvas.movableBlocks[i].prevY = GameCanvas.movableBlocks[i].y;
            }
        }
    }

    private static void removeMovableBlock(int i) {
        // A bullet of type 53 is placed at the sprite's top-left corner (pos - radius), then the
        // sprite's block slot is nulled. updateTile and triggerNeighborTiles treat that null as
        // gone.
        spawnBullet((short) 53, 0, 0, GameCanvas.movableBlocks[i].x - GameCanvas.movableBlocks[i].radius, GameCanvas.movableBlocks[i].y - GameCanvas.movableBlocks[i].radius);
        GameCanvas.blocks[GameCanvas.movableBlocks[i].blockIndex] = null;
        GameCanvas.movableBlocks[i] = null;
        GameCanvas.movableBlockCount--;

        // Swap-remove keeps live entries packed in 0..movableBlockCount-1. The order of entries is not
        // kept.
        if (i < GameCanvas.movableBlockCount) {
            GameCanvas.movableBlocks[i] = GameCanvas.movableBlocks[GameCanvas.movableBlockCount];
            GameCanvas.movableBlocks[GameCanvas.movableBlockCount] = null;
        }
    }

    /**
     * Hits every distinct block bordering a props[0] == 2 block that has not been triggered yet,
     * with damage 30 and source 2. Returns -1 when nothing ran and 1 otherwise. grid is indexed
     * [column][row], and cells below 0 are empty.
     */
    public static int triggerNeighborTiles(int blockIndex, short[][] grid) {
        if (GameCanvas.blocks[blockIndex] == null) {
            return -1;
        }

        if (GameCanvas.blocks[blockIndex].props[0] != 2) {
            return -1;
        }

        if (GameCanvas.blocks[blockIndex].triggerState > 0) {
            return -1;
        }

        GameCanvas.blocks[blockIndex].triggerState = 0;
        int left = GameCanvas.blocks[blockIndex].col;
        int top = GameCanvas.blocks[blockIndex].row;
        int width = GameCanvas.blocks[blockIndex].width;
        int height = GameCanvas.blocks[blockIndex].height;

        // ids of neighbouring blocks already hit, so each is hit once
        int[] visited = new int[20];

        for (int n = 0; n < visited.length; n++) {
            visited[n] = -1;
        }

        int cell;
        int found;

        // First pass covers the row above and the row below, from column left-1 to left+width, so
        // the corners are included. The second pass covers only the side columns for rows
        // top..top+height-1.
        for (int enemyIdx = left - 1; enemyIdx <= (left + width); enemyIdx++) {
            if ((enemyIdx < 0) || (enemyIdx >= grid.length)) {
                continue;
            }

            if (((top - 1) >= 0) && ((top - 1) < grid[0].length) && (grid[enemyIdx][top - 1] > -1)) {
                cell = grid[enemyIdx][top - 1];
                found = 0;

                for (int n = 0; n < visited.length; n++) {
                    if (cell == visited[n]) {
                        found = 1;
                    }
                }

                if (found == 0) {
                    for (int n = 0; n < visited.length; n++) {
                        if (visited[n] == -1) {
                            visited[n] = cell;
                            break;
                        }
                    }

                    updateTile(cell, null, 30, 2);
                }
            }

            if (((top + height) >= 0) && ((top + height) < grid[0].length) && (grid[enemyIdx][top + height] > -1)) {
                cell = grid[enemyIdx][top + height];
                found = 0;

                for (int n = 0; n < visited.length; n++) {
                    if (cell == visited[n]) {
                        found = 1;
                    }
                }

                if (found == 0) {
                    for (int n = 0; n < visited.length; n++) {
                        if (visited[n] == -1) {
                            visited[n] = cell;
                            break;
                        }
                    }

                    updateTile(cell, null, 30, 2);
                }
            }
        }

        for (int enemyIdx = top; enemyIdx < (top + height); enemyIdx++) {
            if ((enemyIdx < 0) || (enemyIdx >= grid[0].length)) {
                continue;
            }

            if (((left - 1) >= 0) && ((left - 1) < grid.length) && (grid[left - 1][enemyIdx] > -1)) {
                cell = grid[left - 1][enemyIdx];
                found = 0;

                for (int n = 0; n < visited.length; n++) {
                    if (cell == visited[n]) {
                        found = 1;
                    }
                }

                if (found == 0) {
                    for (int n = 0; n < visited.length; n++) {
                        if (visited[n] == -1) {
                            visited[n] = cell;
                            break;
                        }
                    }

                    updateTile(cell, null, 30, 2);
                }
            }

            if (((left + width) >= 0) && ((left + width) < grid.length) && (grid[left + width][enemyIdx] > -1)) {
                cell = grid[left + width][enemyIdx];
                found = 0;

                for (int n = 0; n < visited.length; n++) {
                    if (cell == visited[n]) {
                        found = 1;
                    }
                }

                if (found == 0) {
                    for (int n = 0; n < visited.length; n++) {
                        if (visited[n] == -1) {
                            visited[n] = cell;
                            break;
                        }
                    }

                    updateTile(cell, null, 30, 2);
                }
            }
        }

        return 1;
    }

    /**
     * damage -1 selects the default: 10, or 20 for source 1 while a combo runs, or
     * enemy.getDamage() when an enemy is given. order is the enemy's hitCount before this hit
     * raises it.
     */
    public static void updateTile(int blockIndex, Enemy enemy, int damage, int source) {
        int layerOffsetY = 0;
        int layerOffsetX = 0;
        int order = 0;

        if (enemy != null) {
            order = enemy.hitCount;
        }

        if ((blockIndex >= 0) && (GameCanvas.blocks[blockIndex] != null)) {
            int savedHealth;
            int particleColor;

            if (enemy != null) {
                if (GameCanvas.gameMode == 0) {
                    GameCanvas.blocks[blockIndex].lastOwner = enemy.playerSide;
                }

                GameCanvas.blocks[blockIndex].onHit(enemy);
            }

            if (GameCanvas.blocks[blockIndex].layer > 0) {
                // Layer offsets lose their low 8 bits through >> 8 and the later << 8. Example:
                // 1000 >> 8 = 3, and 3 << 8 = 768.
                layerOffsetX = GameCanvas.itemSpawns[GameCanvas.blocks[blockIndex].layer - 1][13] >> 8;
                layerOffsetY = GameCanvas.itemSpawns[GameCanvas.blocks[blockIndex].layer - 1][14] >> 8;
            }

            switch (GameCanvas.blocks[blockIndex].kind) {
                case 10:
                case 11:
                    if (enemy != null) {
                        // Layered blocks test the enemy position moved back by the layer offset. A
                        // miss returns before any damage.
                        if (!GameCanvas.blocks[blockIndex].contains(enemy.x - (layerOffsetX << 8), enemy.y - (layerOffsetY << 8))) {
                            return;
                        }

                        GameCanvas.blocks[blockIndex].hitOrder = enemy.hitCount;
                        enemy.hitCount++;
                    } else if (source == 1) {
                        switch (GameCanvas.blocks[blockIndex].props[0]) {
                            case 16:
                            case 17:
                            case 18:
                                return;
                        }
                    }

                    // These breaks only leave the switch. Damage handling below still runs.
                    if (GameCanvas.blocks[blockIndex].props[0] == -1) {
                        if (GameCanvas.blocks[blockIndex].groupIndex >= 0) {
                            spawnBlockParticles((GameCanvas.blocks[blockIndex].col + 5 * 256) + (layerOffsetX << 8) + GameCanvas.blocks[blockIndex].offsetX, (GameCanvas.blocks[blockIndex].row + 39 * 256) + (layerOffsetY << 8) + GameCanvas.blocks[blockIndex].offsetY, GameCanvas.colorMap[GameCanvas.worldIndex][8], blockIndex, order);
                            break;
                        }

                        // Tile position is in 1/256 units: tileX*2560 + 1280 = (tileX*10 + 5) <<
                        // 8. Example: tileX 3 gives 8960 = 35 << 8. The marker below uses the same
                        // formula.
                        spawnBlockParticles(GameCanvas.blocks[blockIndex].col * 512 * 5 + 5 * 256 + (layerOffsetX << 8), GameCanvas.blocks[blockIndex].row * 512 * 5 + 39 * 256 + (layerOffsetY << 8), GameCanvas.colorMap[GameCanvas.worldIndex][8], blockIndex, order);
                        break;
                    }

                    // The first hit of an untriggered block sets its state: 5 for props 2, 1
                    // without an enemy, and 0 otherwise.
                    if (GameCanvas.blocks[blockIndex].triggerState < 0) {
                        if (GameCanvas.blocks[blockIndex].props[0] == 2) {
                            GameCanvas.blocks[blockIndex].triggerState = 5;
                            break;
                        }

                        if (enemy == null) {
                            GameCanvas.blocks[blockIndex].triggerState = 1;
                            break;
                        }

                        GameCanvas.blocks[blockIndex].triggerState = 0;
                    }

                    break;
            }

            if (damage == -1) {
                damage = 10;

                if ((source == 1) && (GameCanvas.gunLevel > 0)) {
                    damage = 20;
                }

                if (enemy != null) {
                    damage = enemy.getDamage();
                }
            }

            GameCanvas.blocksChanged = true;
            savedHealth = GameCanvas.blocks[blockIndex].health;
            particleColor = -1;

            // Only breakable blocks lose health here. Props 19, props 22 and kind 12 blocks reach
            // the destroyed branch only if their health is already 0 or less.
            if (GameCanvas.blocks[blockIndex].props[0] == 19) {
                GameCanvas.blocks[blockIndex].triggered = true;
                checkGroupTriggers(GameCanvas.blocks[blockIndex].layer, GameCanvas.blocks[blockIndex].groupIndex);
                GameCanvas.blocks[blockIndex].activated = true;
            } else if (GameCanvas.blocks[blockIndex].props[0] == 22) {
                GameCanvas.blocks[blockIndex].hits++;
            } else if (GameCanvas.blocks[blockIndex].breakable) {
                GameCanvas.blocks[blockIndex].health -= damage;

                // With props[3] at 0, fewer than two remaining parts destroys the block outright.
                if ((GameCanvas.blocks[blockIndex].props[3] == 0) && (GameCanvas.blocks[blockIndex].remainingParts() < 2)) {
                    GameCanvas.blocks[blockIndex].health = -1;
                }
            } else if (GameCanvas.blocks[blockIndex].kind == 12) {
                GameCanvas.blocks[blockIndex].flashing = true;
            }

            if (GameCanvas.blocks[blockIndex].health <= 0) {
                // Only kinds 0 to 7 set a particle color and play the sound. Other kinds break
                // without particles.
                switch (GameCanvas.blocks[blockIndex].kind) {
                    case 0:
                    case 1:
                        particleColor = GameCanvas.colorMap[GameCanvas.worldIndex][8];
                        SoundPlayer.play(2, 1);
                        break;
                    case 2:
                    case 3:
                        particleColor = GameCanvas.colorMap[GameCanvas.worldIndex][9];
                        SoundPlayer.play(2, 1);
                        break;
                    case 4:
                    case 5:
                        particleColor = GameCanvas.colorMap[GameCanvas.worldIndex][8];
                        SoundPlayer.play(2, 1);
                        break;
                    case 6:
                    case 7:
                        particleColor = GameCanvas.colorMap[GameCanvas.worldIndex][8];
                        SoundPlayer.play(2, 1);
                        break;
                }

                if (particleColor >= 0) {
                    if (GameCanvas.blocks[blockIndex].groupIndex >= 0) {
                        spawnBlockParticles((GameCanvas.blocks[blockIndex].col + 5 * 256) + (layerOffsetX << 8) + GameCanvas.blocks[blockIndex].offsetX, (GameCanvas.blocks[blockIndex].row + 39 * 256) + (layerOffsetY << 8) + GameCanvas.blocks[blockIndex].offsetY, particleColor, blockIndex, order);
                    } else {
                        spawnBlockParticles(GameCanvas.blocks[blockIndex].col * 512 * 5 + 5 * 256 + (layerOffsetX << 8), GameCanvas.blocks[blockIndex].row * 512 * 5 + 39 * 256 + (layerOffsetY << 8), particleColor, blockIndex, order);
                    }
                }

                // A spawner block spawns only when it has no marker or its marker is idle. While
                // spawns remain, health and triggerState are restored below, so the block
                // survives.
                if ((GameCanvas.blocks[blockIndex].props[0] == 3) && (GameCanvas.blocks[blockIndex].spawner != null)) {
                    if ((GameCanvas.blocks[blockIndex].marker == null) || (GameCanvas.blocks[blockIndex].marker.state == 0)) {
                        spawnBlockParticles(GameCanvas.blocks[blockIndex].col * 512 * 5 + 5 * 256 + (layerOffsetX << 8), GameCanvas.blocks[blockIndex].row * 512 * 5 + 39 * 256 + (layerOffsetY << 8), GameCanvas.colorMap[GameCanvas.worldIndex][8], blockIndex, order);
                        int enemyIdx = GameCanvas.blocks[blockIndex].nextSpawn();

                        // When the last spawn is used the block is destroyed and replaced by tile
                        // findTileCode(6, 5). Layer 0 uses blockMap and layer n uses
                        // mapLayers[n-1].
                        if (GameCanvas.blocks[blockIndex].spawnsLeft <= 0) {
                            GameCanvas.blocks[blockIndex].health = -1;
                            GameCanvas.blocks[blockIndex].spawner = null;

                            if (GameCanvas.blocks[blockIndex].layer == 0) {
                                addCell(GameCanvas.blocks[blockIndex].col, GameCanvas.blocks[blockIndex].row, GameCanvas.blocks[blockIndex].width, GameCanvas.blocks[blockIndex].height, findTileCode(6, 5), GameCanvas.blockMap, GameCanvas.blocks[blockIndex].layer);
                            } else {
                                addCell(GameCanvas.blocks[blockIndex].col, GameCanvas.blocks[blockIndex].row, GameCanvas.blocks[blockIndex].width, GameCanvas.blocks[blockIndex].height, findTileCode(6, 5), GameCanvas.mapLayers[GameCanvas.blocks[blockIndex].layer - 1], GameCanvas.blocks[blockIndex].layer);
                            }
                        }

                        if (enemyIdx > 0) {
                            // Spawn point is one tile right and one tile down in 2560 units.
                            // Example: tileX 2 gives 3*2560 = 7680.
                            spawnItem(enemyIdx, (512 * 5 * GameCanvas.blocks[blockIndex].col) + 256 * 5 + 256 * 5, 512 * 5 * (GameCanvas.blocks[blockIndex].row + 1) + 39 * 256, layerOffsetX, layerOffsetY, true);
                        }
                    }

                    if (GameCanvas.blocks[blockIndex].spawnsLeft > 0) {
                        GameCanvas.blocks[blockIndex].health = savedHealth;
                        GameCanvas.blocks[blockIndex].triggerState = -1;
                    }
                }

                // A destroyed block still untriggered is set to 0 and records the enemy's hit
                // order.
                if ((GameCanvas.blocks[blockIndex].health <= 0) && (GameCanvas.blocks[blockIndex].triggerState < 0)) {
                    GameCanvas.blocks[blockIndex].triggerState = 0;

                    if (enemy != null) {
                        GameCanvas.blocks[blockIndex].hitOrder = enemy.hitCount;
                        enemy.hitCount++;
                    }
                }
            } else {
                GameCanvas.blocks[blockIndex].onDamaged();
            }

            // A marker is made only when the tile type's attribute 12 is 0 or more and no active
            // marker exists. Its type is 67 plus attribute 8, cut to a byte.
            if ((blockIndex >= 0) && (GameCanvas.blocks[blockIndex] != null) && GameCanvas.tileAttrs[GameCanvas.blocks[blockIndex].type][12] >= 0 && ((GameCanvas.blocks[blockIndex].marker == null) || (GameCanvas.blocks[blockIndex].marker.state == 0))) {
                GameCanvas.blocks[blockIndex].marker = new Effect2((byte) 1, 0, 0, new int[] {
                    GameCanvas.tileAttrs[GameCanvas.blocks[blockIndex].type][13], 0, 0
                }, (byte) (67 + (byte) GameCanvas.tileAttrs[GameCanvas.blocks[blockIndex].type][8]));
                GameCanvas.blocks[blockIndex].marker.setPosition(GameCanvas.blocks[blockIndex].col * 10 + 5 << 8, GameCanvas.blocks[blockIndex].row * 10 + 39 << 8);
            }

            GameCanvas.blocksChanged = true;
        }
    }

    /**
     * Sets triggerState 1 on all props 19 blocks once none of them is both untriggered and unset.
     * With a group it checks that wave's block ids, skipping negative ones. Otherwise it checks
     * every block on the same layer below blockSlotCount.
     */
    private static void checkGroupTriggers(int layer, int group) {
        int allTriggered = 1;

        if (group >= 0) {
            int[] ids = GameCanvas.activeWaves[group].members;

            int n;
            Effect block;

            for (n = 0; n < ids.length; n++) {
                if (((ids[n] >= 0) && ((block = GameCanvas.blocks[ids[n]]).props[0] == 19)) && (!block.triggered) && (block.triggerState < 0)) {
                    allTriggered = 0;
                    break;
                }
            }

            if (allTriggered != 0) {
                for (n = 0; n < ids.length; n++) {
                    if ((ids[n] >= 0) && ((block = GameCanvas.blocks[ids[n]]).props[0] == 19)) {
                        block.triggerState = 1;
                    }
                }
            }
        } else {
            int n;
            Effect block;

            for (n = 0; n < GameCanvas.blockSlotCount; n++) {
                block = GameCanvas.blocks[n];

                if (((block != null) && (block.layer == layer)) && (block.props[0] == 19) && (!block.triggered) && (block.triggerState < 0)) {
                    allTriggered = 0;
                    break;
                }
            }

            if (allTriggered != 0) {
                for (n = 0; n < GameCanvas.blockSlotCount; n++) {
                    block = GameCanvas.blocks[n];

                    if (((block != null) && (block.layer == layer)) && (block.props[0] == 19)) {
                        block.triggerState = 1;
                    }
                }
            }
        }
    }

    private static void setupStage(int stage) {
        // An empty life count is refilled to 3 before the level restarts.
        if (GameCanvas.lives <= 0) {
            System.out.println("ALl lifes are gone...22222");
            GameCanvas.lives = 3;
        }

        GameCanvas.miniGameActive = false;

        // Stage 56 in modes 7, 9 and 10 counts as game over. mode and bonusCount are then cleared,
        // and startMiniGame runs with miniGameId.
        if (((GameCanvas.gameMode == 9) || (GameCanvas.gameMode == 10) || (GameCanvas.gameMode == 7)) && (stage == 56)) {
            GameCanvas.miniGameActive = true;
            GameCanvas.miniGameId = 1;
        }

        if (GameCanvas.gameMode == 9) {
            // Must run before loadedStage is overwritten with the new stage.
            GameCanvas.previousStage = GameCanvas.loadedStage;
        }

        resetQueue();
        GameCanvas.currentScore = GameCanvas.bankedScore;
        GameCanvas.redrawFlags = 0;
        GameCanvas.firstFrame = true;
        GameCanvas.gemPending = false;
        GameCanvas.bonusItem = 0;
        GameCanvas.speedRampDone = true;
        frame = 0;
        GameCanvas.revealActive = true;
        GameCanvas.revealRow = 0;
        GameCanvas.introPending = true;
        GameCanvas.itemCaught = false;
        releaseLevelData();
        resetCounters();
        GameCanvas.bounceCount = 0;
        GameCanvas.cursorY2 = 0;
        GameCanvas.cooldown4 = 0;

        // roundNumber 1 (the first stage of a run, and every campaign stage) restores 90000; later
        // stages keep the clock.
        if (GameCanvas.roundNumber == 1) {
            GameCanvas.timeLimit = 90000L;
        }

        GameCanvas.ballLost = false;
        GameCanvas.uncaughtItemCount = 0;
        GameCanvas.loadedStage = stage;
        updateSpeedLimits();

        if (GameCanvas.miniGameActive) {
            GameCanvas.mode = 0;
            GameCanvas.bonusCount = 0;
        }

        // Reset before loadStage(stage). The other pools are reallocated after it.
        GameCanvas.movableBlocks = new Enemy[10];
        GameCanvas.movableBlockCount = 0;
        loadStage(stage);
        // Zero means updateSprites skips the countdown and updates speeds on the first frame.
        GameCanvas.speedPauseLeft = 0L;
        GameCanvas.enemies = new Enemy[32];
        GameCanvas.effects = new Effect2[50];
        GameCanvas.bullets = new Effect2[150];
        GameCanvas.paddleShots = new Effect2[50];
        GameCanvas.pickups = new Effect2[50];
        GameCanvas.messages = new Effect2[5];
        GameCanvas.particles = new Effect2[10];
        Effect2.texts = new String[5];
        GameCanvas.queuedTexts = new String[5];
        GameCanvas.queuedPalettes = new int[5];
        GameCanvas.queuedFlags = new int[5];
        GameCanvas.queuedX = new int[5];
        GameCanvas.queuedY = new int[5];
        GameCanvas.queuedDirections = new int[5];
        GameCanvas.queuedCount = 0;
        GameCanvas.messageDelay = 0;
        GameCanvas.messagePriority = 7;
        GameCanvas.playRunning = false;
        GameCanvas.startPromptShown = true;
        GameCanvas.idleCounter = -1;
        GameCanvas.players[0] = new Player(false);
        GameCanvas.catchCount = 1;

        if (GameCanvas.gameMode == 5) {
            initPlayer();
        } else if (GameCanvas.gameMode == 2) {
            initWaves();
        } else if (GameCanvas.gameMode == 0) {
            GameCanvas.players[2] = new Player(false);
            GameCanvas.players[2].y = 10496;
            GameCanvas.players[2].setType(1);
        }

        // Co-op adds players 1 and 3 at offsetX -38400 and +38400. Player 3 uses the same posY
        // 10496 as player 2.
        if (GameCanvas.coop) {
            GameCanvas.players[3] = new Player(false);
            GameCanvas.players[3].offsetX = 38400;
            GameCanvas.players[3].y = 10496;
            GameCanvas.players[3].setType(1);
            GameCanvas.players[1] = new Player(false);
            GameCanvas.players[1].offsetX = -38400;
            GameCanvas.players[1].setType(1);
        }

        // The first sprite starts attached to player 0 at the slot ballCount points to, then
        // ballCount is raised.
        GameCanvas.enemies[GameCanvas.ballCount] = new Enemy(GameCanvas.players[0].x, 0x11400, computeBallSpeed() / 3, computeBallSpeed(), (byte) 0);
        GameCanvas.enemies[GameCanvas.ballCount].attached = true;
        GameCanvas.enemies[GameCanvas.ballCount].attachedPaddle = GameCanvas.players[0];

        // Difficulty modifiers are never applied in gameMode 0.
        if (GameCanvas.gameMode != 0) {
            switch (GameCanvas.startBallUpgrade) {
                case 1:
                    GameCanvas.enemies[GameCanvas.ballCount].setStatus(256);
                    break;
                case 2:
                    GameCanvas.enemies[GameCanvas.ballCount].setStatus(2);
                    break;
                case 3:
                    GameCanvas.enemies[GameCanvas.ballCount].setStatus(1);
                    break;
            }
        }

        GameCanvas.enemies[GameCanvas.ballCount].prepare();
        GameCanvas.ballCount++;
        GameCanvas.cursorY = -1;
        GameCanvas.lastLives = -1;
        GameCanvas.keysHeld = 0;
        prevKeysHeld = 0;
        GameCanvas.keysReleased = 0;
        GameCanvas.cursorX = -1;
        SoundPlayer.stop();

        if (GameCanvas.miniGameActive) {
            startMiniGame(GameCanvas.miniGameId);
            GameCanvas.stageMusic = 3 + 19;
        } else {
            GameCanvas.stageMusic = 15 + GameCanvas.colorMap[GameCanvas.worldIndex][11];
        }

        // A size change drops the back buffer. Otherwise the logo is redrawn at -5, -39, the same
        // 5 and 39 offsets the tile positions add.
        if ((GameCanvas.cachedW != GameCanvas.screenCols) || (GameCanvas.cachedH != GameCanvas.screenRows)) {
            GameCanvas.boardBuffer = null;
            GameCanvas.bufferGraphics = null;
        }

        if ((GameCanvas.boardBuffer != null) && (GameCanvas.playScreenImage != null) && (GameCanvas.bufferGraphics != null)) {
            GameCanvas.bufferGraphics.setClip(0, 0, GameCanvas.screenCols * 10, GameCanvas.screenRows * 10 + 2);
            GameCanvas.bufferGraphics.drawImage(GameCanvas.playScreenImage, -5, -39, 0);
        }

        // Requested after the pools are reallocated, so the previous level's arrays can be
        // reclaimed.
        System.gc();
    }

	public static short[][][] pendingLayers;

	public static byte[] packedTiles;

	public static short[][] templateMap;

	public static int[] pageTable;

	// Tile codes pack the group into the high nibble and the index into the low nibble.
	public static void drawPiece(Graphics g, int low, int high, int x, int y, int cols,
			int rows, int tileX, int tileY) {
		// Group in the high nibble, index in the low, so high 7 and low 3 give 0x73; XOR matches
		// OR only while low is below 16.
		byte code = (byte) (((byte) high << 4) ^ (byte) low);
		// A negative coordinate asks for a search; the last matching map cell in scan order wins.
		if (tileX < 0 || tileY < 0) {
			for (int m = 0; m < templateMap.length; m++) {
				for (int n = 0; n < templateMap[0].length; n++) {
					// Map values are 1-based indexes into packedTiles; 0 marks an empty cell.
					if ((templateMap[m][n] & 255) > 0
							&& (packedTiles[(templateMap[m][n] & 255) - 1] & 255) == (code & 255)) {
						tileX = m;
						tileY = n;
					}
				}

			}

		}
		if (tileX < 0) {
			return;
		}
		// Groups 7 to 10 with a low index under 5 always draw as two 10 px cells, the found cell
		// and its right neighbour, ignoring cols and rows.
		if (high >= 7 && high <= 10 && low < 5) {
			sprites[49].drawFrame(g, templateMap[tileX][tileY] - 1, x, y, 0);
			sprites[49].drawFrame(g, templateMap[tileX + 1][tileY] - 1, x + 10, y, 0);
			return;
		}
		// Nine-slice stretch from a 3x3 template at tileX, tileY: cols 4 gives template columns 0,
		// 1, 1, 2; cols 1 uses only column 0.
		for (int col = 0; col < cols; col++) {
			for (int row = 0; row < rows; row++) {
				int dx;
				if (col == 0) {
					dx = 0;
				} else if (col == cols - 1) {
					dx = 2;
				} else {
					dx = 1;
				}
				int dy;
				if (row == 0) {
					dy = 0;
				} else if (row == rows - 1) {
					dy = 2;
				} else {
					dy = 1;
				}
				// Empty template cells are skipped, leaving holes in the piece.
				if (templateMap[tileX + dx][tileY + dy] > 0) {
					sprites[49].drawFrame(g, templateMap[tileX + dx][tileY + dy] - 1,
							x + col * 10, y + row * 10, 0);
				}
			}

		}
	}

	public static void highlightPiece(Graphics g, int low, int high, int x, int y,
			int cols, int rows, int alpha) {
		int tileX = -1;
		int tileY = -1;
		// Same lookup and layout as drawPiece, but fills plain 10 px squares instead of drawing
		// frames.
		byte code = (byte) (((byte) high << 4) ^ (byte) low);
		for (int m = 0; m < templateMap.length; m++) {
			for (int n = 0; n < templateMap[0].length; n++) {
				if ((templateMap[m][n] & 255) > 0
						&& (packedTiles[(templateMap[m][n] & 255) - 1] & 255) == (code & 255)) {
					tileX = m;
					tileY = n;
				}
			}

		}

		if (tileX < 0) {
			return;
		}
		int colour = (alpha << 24) | 0xffffff;
		if (high >= 7 && high <= 10 && low < 5) {
			fillAlpha(g, colour, x, y, 10, 10);
			fillAlpha(g, colour, x + 10, y, 10, 10);
			return;
		}
		for (int col = 0; col < cols; col++) {
			for (int row = 0; row < rows; row++) {
				int dx;
				if (col == 0) {
					dx = 0;
				} else if (col == cols - 1) {
					dx = 2;
				} else {
					dx = 1;
				}
				int dy;
				if (row == 0) {
					dy = 0;
				} else if (row == rows - 1) {
					dy = 2;
				} else {
					dy = 1;
				}
				if (templateMap[tileX + dx][tileY + dy] > 0) {
					fillAlpha(g, colour, x + col * 10, y + row * 10, 10, 10);
				}
			}

		}
	}

	private static void addCell(int x, int y, int width, int height, int code,
			short[][] blockMap, int layerCode) {
		if (blockMap == null) {
			return;
		}
		int slot = 0;
		if (blocks == null) {
			return;
		}
		// first free slot
		for (slot = 0; slot < blocks.length && blocks[slot] != null; slot++) {
			;
		}
		int type;
		if ((type = findTypeIndex(packedTiles[code - 1] & 15,
				(packedTiles[code - 1] & 255) >> 4)) >= 0) {
			blocks[slot] = new Effect(x, y, width, height, type);
			// Categories up to 10 add one block unless attrs[0] is 2; 11 to 40 add two when larger
			// than one cell; higher categories add none.
			if (blocks[slot].category <= 10) {
				if (blocks[slot].props[0] != 2) {
					blockCount++;
				}
			} else if (blocks[slot].category <= 40) {
				if (width > 1 || height > 1) {
					blockCount += 2;
				} else {
					blockCount++;
				}
			}
			blocks[slot].slot = slot;
			blocks[slot].layer = layerCode;
			// A negative layerCode selects a variant instead of a value: -1 gives variant 0, -3 gives
			// variant 2.
			if (layerCode < 0) {
				blocks[slot].groupIndex = -layerCode - 1;
				blocks[slot].layer = 0;
			}
		}
		int tileCode = packedTiles[code - 1] & 0xff;
		for (int m = 0; m < templateMap.length; m++) {
			for (int n = 0; n < templateMap[0].length; n++) {
				if ((templateMap[m][n] & 255) > 0
						&& (packedTiles[(templateMap[m][n] & 255) - 1] & 255) == (tileCode & 255)) {
					blocks[slot].tileX = m;
					blocks[slot].tileY = n;
				}
			}

		}

		if (blocks[slot].type == 13) {
			// At most 10 enemies and 30 actors; past the cap the cell exists but spawns nothing.
			if (movableBlockCount < 10) {
				// Positions use 2560 units per tile plus fixed offsets; x 2 and width 1 give 1280
				// + 5120 + 1280 = 7680.
				movableBlocks[movableBlockCount] = new Enemy(1280 + x * 2560 + (width * 2560 >> 1), 9984
						+ y * 2560 + (height * 2560 >> 1), 0, 0, (byte) 2);

				movableBlocks[movableBlockCount].blockIndex = slot;

				movableBlocks[movableBlockCount].state = 0;

				movableBlockCount++;
			}
		} else if (blocks[slot].type == 12) {
			if (actorCount < 30) {
				actors[actorCount++] = new Effect2((byte) 11, 0, 0, new int[] {
						slot, x * 2560, y * 2560, width * 2560, height * 2560,
						blocks[slot].props[0] }, (short) 59);
			}
		} else {
			blocks[slot].attach(blockMap);
		}
		// Keeps blockSlotCount one past the highest slot ever filled.
		if (slot >= blockSlotCount) {
			blockSlotCount = slot + 1;
		}
	}

	/**
	 * Returns the first tileAttrs row whose columns 1 and 2 hold the low and high nibbles, or -1.
	 */
	public static int findTypeIndex(int low, int high) {
		for (int index = 0; index < tileAttrs.length; index++) {
			if (low == tileAttrs[index][1] && high == tileAttrs[index][2]) {
				return index;
			}
		}

		return -1;
	}

	private static int findTileCode(int low, int high) {
		for (int index = 0; index < packedTiles.length; index++) {
			if (packedTiles[index] == (byte) (((byte) high << 4) ^ (byte) low)) {
				// 1-based, matching the map convention where 0 is empty.
				return index + 1;
			}
		}

		return -1;
	}

	private static void mergePendingLayer(int level) {
		if (pendingLayers == null || level >= pendingLayers.length || pendingLayers[level] == null) {
			return;
		}
		for (int j = 0; j < actorCount; j++) {
			actors[j] = null;
		}

		actorCount = 0;
		// No increment: the loop ends only because removeMovableBlock lowers movableBlockCount.
		for (int k = 0; k < movableBlockCount;) {
			removeMovableBlock(k);
		}

		// Row-major scan, so each region is met first at its top-left cell.
		for (int y = 0; y < pendingLayers[level][0].length; y++) {
			for (int x = 0; x < pendingLayers[level].length; x++) {
				int code;
				int type;
				if ((code = (pendingLayers[level][x][y] & 255) - 1) >= 0
						&& (type = findTypeIndex(packedTiles[code] & 15,
								(packedTiles[code] & 255) >> 4)) >= 0) {
					int endX;
					int endY;
					// without a fixed size, scan for the group 14 (right) and group 15 (bottom) edge markers
					if (tileAttrs[type][6] == 0 && tileAttrs[type][7] == 0) {
						for (endX = x; endX < pendingLayers[level].length
								&& (pendingLayers[level][endX][y] <= 0 || (packedTiles[pendingLayers[level][endX][y] - 1] & 255) >> 4 != 14); endX++) {
							;
						}
						for (endY = y; endY < pendingLayers[level][0].length
								&& (pendingLayers[level][x][endY] <= 0 || (packedTiles[pendingLayers[level][x][endY] - 1] & 255) >> 4 != 15); endY++) {
							;
						}
					} else if (tileAttrs[type][6] == 0) {
						endX = x;
						endY = y;
						for (; endX < pendingLayers[level].length
								&& (pendingLayers[level][endX][y] <= 0 || (packedTiles[pendingLayers[level][endX][y] - 1] & 255) >> 4 != 14); endX++) {
							;
						}
					} else if (tileAttrs[type][7] == 0) {
						endX = x;
						endY = y;
						for (; endY < pendingLayers[level][0].length
								&& (pendingLayers[level][x][endY] <= 0 || (packedTiles[pendingLayers[level][x][endY] - 1] & 255) >> 4 != 15); endY++) {
							;
						}
					} else {
						endX = (x + tileAttrs[type][6]) - 1;
						endY = (y + tileAttrs[type][7]) - 1;
					}
					// A low index of 15 removes the cell at x, y and any wave whose origin lies on
					// that tile.
					if ((packedTiles[code] & 15) == 15) {
						if (blockMap[x][y] >= 0) {
							removeCell(blockMap[x][y], 0);
						}
						for (int w = 0; w < activeWaves.length; w++) {
							if (activeWaves[w] != null
									&& activeWaves[w].params[1] / 2560 == x
									&& activeWaves[w].params[2] / 2560 == y) {
								removeWave(w);
							}
						}

					} else {
						// Older cells overlapping the new extent are removed before it is placed.
						clearRegion(x, y, endX + 1, endY + 1);
						addCell(x, y, (endX - x) + 1, (endY - y) + 1,
								pendingLayers[level][x][y] & 0xff, blockMap, 0);
					}
				}
			}

		}

		// Four ints per entry: 1-based level, x, y and page value, stored in the first empty of
		// the cell's four page slots; dropped when all four are full.
		for (int p = 0; p < pageTable.length / 4; p++) {
			if (pageTable[p * 4] == level + 1
					&& blockMap[pageTable[p * 4 + 1]][pageTable[p * 4 + 2]] >= 0) {
				for (int s = 0; s < 4; s++) {
					if (blocks[blockMap[pageTable[p * 4 + 1]][pageTable[p * 4 + 2]]].hiddenItems[s] == 0) {
						blocks[blockMap[pageTable[p * 4 + 1]][pageTable[p * 4 + 2]]].hiddenItems[s] = (short) pageTable[p * 4 + 3];
						break;
					}
				}

			}
		}
		// Each level loads once; when every level is consumed pendingLayers becomes null and later calls
		// return at once.
		pendingLayers[level] = null;
		boolean allConsumed = true;
		for (int n = 0; n < pendingLayers.length; n++) {
			if (pendingLayers[n] != null) {
				allConsumed = false;
			}
		}
		if (allConsumed) {
			pendingLayers = null;
		}

	}

	private static void clearRegion(int fromX, int fromY, int toX, int toY) {
		for (int x = fromX; x < toX; x++) {
			for (int y = fromY; y < toY; y++) {
				if (blockMap[x][y] >= 0) {
					removeCell(blockMap[x][y], 0);
				}
			}

		}
	}

	private static void removeWave(int index) {
		if (activeWaves[index] == null || activeWaves[index].members == null) {
			return;
		}
		for (int j = 0; j < activeWaves[index].members.length; j++) {
			if (activeWaves[index].members[j] >= 0) {
				removeCell(activeWaves[index].members[j], -1);
			}
		}

		activeWaves[index] = null;
	}

	private static void removeCell(int index, int mode) {
		if (index >= 0 && blocks[index] != null) {
			blocks[index].detach(null);
			blocks[index].resource = null;
			blocks[index].frames = null;
			blocks[index] = null;
		}
		// Mode 0 also clears every blockMap reference to the index; other modes leave the map
		// untouched.
		if (mode == 0) {
			for (int x = 0; x < blockMap.length; x++) {
				for (int y = 0; y < blockMap[0].length; y++) {
					if (blockMap[x][y] == index) {
						blockMap[x][y] = -1;
					}
				}

			}

		}
	}

	/**
	 * Same extent rules as mergePendingLayer, but reads the blockMap parameter and writes cells into
	 * cellMap with no removal pass.
	 */
	private static void buildCells(short[][] blockMap, short[][] cellMap, int value) {
		for (int y = 0; y < blockMap[0].length; y++) {
			for (int x = 0; x < blockMap.length; x++) {
				int code;
				int type;
				if ((code = (blockMap[x][y] & 255) - 1) >= 0
						&& (type = findTypeIndex(packedTiles[code] & 15,
								(packedTiles[code] & 255) >> 4)) >= 0) {
					int endX;
					int endY;
					if (tileAttrs[type][6] == 0 && tileAttrs[type][7] == 0) {
						for (endX = x; endX < blockMap.length
								&& (blockMap[endX][y] <= 0 || (packedTiles[blockMap[endX][y] - 1] & 255) >> 4 != 14); endX++) {
							;
						}
						for (endY = y; endY < blockMap[0].length
								&& (blockMap[x][endY] <= 0 || (packedTiles[blockMap[x][endY] - 1] & 255) >> 4 != 15); endY++) {
							;
						}
					} else if (tileAttrs[type][6] == 0) {
						endX = x;
						endY = y;
						for (; endX < blockMap.length
								&& (blockMap[endX][y] <= 0 || (packedTiles[blockMap[endX][y] - 1] & 255) >> 4 != 14); endX++) {
							;
						}
					} else if (tileAttrs[type][7] == 0) {
						endX = x;
						endY = y;
						for (; endY < blockMap[0].length
								&& (blockMap[x][endY] <= 0 || (packedTiles[blockMap[x][endY] - 1] & 255) >> 4 != 15); endY++) {
							;
						}
					} else {
						endX = (x + tileAttrs[type][6]) - 1;
						endY = (y + tileAttrs[type][7]) - 1;
					}
					addCell(x, y, (endX - x) + 1, (endY - y) + 1,
							blockMap[x][y] & 0xff, cellMap, value);
				}
			}

		}

	}
   public static boolean active = true;
   public static int stepScale = 2048;
    public static int scrollOffset = 0;

   public static short[][] mapRows;
   public static short[][] baseMap;
   public static short[][][] backLayers;
   public static short pendingLayerIndex;
   public static int backLayerCount;

   public static int[] hiddenItemPool;
   public static int activeWaveCount;

   public static int[] iconFrames;
   public static boolean[] blocked;

    private static void loadStage(int stage){
        stageBonusId = 0;

        iconFrames = null;
        activeWaves = null;
        activeWaveCount = 0;
        requiredBlocks = 1;


        // Clip is reset to 240x320 before the draw so an earlier clip cannot cut the image.
        if(boardBuffer!=null){
            backGraphics.setClip(0,0, 240, 320);
            backGraphics.drawImage(boardBuffer, 5, 39, 0);
        }
        bufferGraphics = null;

        revealActive = true;
        revealRow = 0;

        blocks = null;
        // This one table holds every cell entry and wave member for the stage; 1000 is the cap.
        blocks = new Effect[1000];

        blockSlotCount = 0;
        mapRows = null;
        blockMap = null;
        backLayers = null;
        mapLayers = null;
        layerHitMasks = null;
        layerHitIds = null;
        lastLayerHitIds = null;
        actors = new Effect2[30];
        actorCount = 0;

        loadResource("/l", false);

        // The tile table and template map load once and are kept across stages.
        if (packedTiles == null || templateMap == null){
                packedTiles =readResourceChunk(0);

                for (int idx = 0; idx < packedTiles.length; ++idx) {
                    packedTiles[idx] = (byte)(packedTiles[idx] & 255);
                }


                byte[] resource = readResourceChunk(59 );
                int width;
                int height;
                byte[] cells;
                // Chunk 59 header: byte 0 is the first dimension, byte 1 the second, bytes 2-3
                // unused; cells start at offset 4.
                templateMap = new short[height = resource[0]][width = resource[1]];
                cells = new byte[height * width];
                System.arraycopy(resource, 4, cells, 0, height * width);

                for (int row = 0; row < width; ++row) {
                    for (int col = 0; col < height; ++col) {
                        templateMap[col][row] = (short) (nextByte(cells[col + row * height]) & 255);
                    }
                }

        }

        // Modes 0 and 5 use loadAltStage, 2 uses loadWaveStage, 1, 3, 4, 6 and 8 use
        // loadVariantStage; every other mode reads stage chunk 2 + stage.
        if (gameMode != 0 && gameMode != 5) {
            if (gameMode == 2) {
                loadWaveStage();
            } else if (gameMode != 3 && gameMode != 8 && gameMode != 1 && gameMode != 4 && gameMode != 6) {
                try {

                    layerACount = 0;
                    backLayerCount = 0;

                    byte[] readArray;
                    byte[] mapData;

                    // Stage chunk layout: [cols, rows, layer A count, layer B count], then
                    // cols*rows bytes per grid (base, all A, all B), stored row by row as col +
                    // row * cols.
                    screenCols = (readArray = readResourceChunk(2 + stage))[0];
                    screenRows = readArray[1];


                    layerACount = readArray[2];
                    backLayerCount = readArray[3];


                    byte[] tileBytes = new byte[screenCols * screenRows];
                    System.arraycopy(readArray, 4, tileBytes, 0,screenCols * screenRows);

                    mapRows = new short[screenCols][screenRows];
                    blockMap = new short[screenCols][screenRows];

                    for (int col = 0; col < blockMap.length; col++) {
                        for (int row = 0; row < blockMap[0].length; row++) {
                            blockMap[col][row] = -1;
                        }
                    }

                    blockTotal = 0;
                    for (int row = 0; row < screenRows; row++) {
                        for (int col = 0; col < screenCols; col++) {
                            mapRows[col][row] = (short) (nextByte(tileBytes[col + row * screenCols]) & 255);
                            if (mapRows[col][row] != 0) {
                                ++blockTotal;
                            }
                        }
                    }


                    int length  = readArray.length;

                    pendingLayers = null;
                    backLayers = null;

                    pendingLayerIndex = -1;

                    // Layer arrays are made only for positive counts and otherwise stay null.
                    if (layerACount > 0) {
                        pendingLayers = new short[layerACount][][];
                    }

                    if (backLayerCount > 0) {
                        backLayers = new short[backLayerCount][][];
                    }



                    for (int lay = 0; lay < layerACount + backLayerCount; lay++) {
                        // Layer lay starts after the base grid, hence lay + 1; layer A grids come
                        // first, then layer B. Example: 10x20 map gives grids at 4, 204, 404, ...
                        int layStart = 4 + screenCols * screenRows * (lay + 1);
                        byte[] layerBytes = new byte[screenCols * screenRows];
                        System.arraycopy(readArray, layStart, layerBytes, 0, screenCols * screenRows);

                        if (lay < layerACount) {
                            pendingLayers[lay] = new short[screenCols][screenRows];
                        } else {
                            backLayers[lay - layerACount] = new short[screenCols][screenRows];
                        }

                        for (int row = 0; row < screenRows; row++) {
                            for (int col = 0; col < screenCols; col++) {
                                if (lay < layerACount) {
                                    pendingLayers[lay][col][row] = (short) (nextByte(layerBytes[col + row * screenCols]) & 255);
                                } else {
                                    backLayers[lay - layerACount][col][row] = (short) (nextByte(layerBytes[col + row * screenCols])  & 255);
                                }
                            }
                        }

                    }

                    buildCells(mapRows, blockMap, 0);
                    // Four ints per spill entry, so at most 25 entries.
                    pageTable = new int[100];


                    if(backLayerCount > 0) {

                          mapLayers = new short[backLayerCount][][];
                          layerHitMasks = new int[4];
                          layerHitIds = new int[backLayerCount][4];
                          lastLayerHitIds = new int[backLayerCount][4];

                          for (int lay = 0; lay < backLayerCount; lay++) {
                              mapLayers[lay] = new short[screenCols][screenRows];
                              for (int col = 0; col < screenCols; col++) {
                                  for (int row = 0; row < screenRows; row++) {
                                      mapLayers[lay][col][row] = -1;
                                  }
                              }
                              buildCells(backLayers[lay], mapLayers[lay], lay + 1);
                          }
                    }



                    int spawnCount = 0;
                    activeWaves = new Effect2[10];

                    int itemCount = 0;
                    if (backLayers != null && backLayers.length > 0) {
                        itemSpawns = new int[backLayers.length][];
                    }


                    // Command stream starts after every grid plus three bytes. Example: 10x20 map,
                    // 1 A and 2 B layers gives 4 + 200 * 4 + 3 = 807.
                    int dataStart = 4 + screenCols * screenRows * (layerACount + backLayerCount + 1) + 3;
                    if (dataStart < length) {
                        mapData = new byte[length - dataStart];
                        System.arraycopy(readArray, dataStart, mapData, 0, length - dataStart);
                        int pos = 0;

                        // Commands: 20/21 are 9-byte spawn records, 8 is an item list, 1 is a
                        // 3-byte record skipped; 30, 22 and 31 are parsed by helpers that return
                        // the next position.
                        while (pos < mapData.length) {
                            if (mapData[pos] != 20 && mapData[pos] != 21) {
                                if (mapData[pos] == 30) {
                                    pos = readIconPosition(mapData, pos);
                                } else if (mapData[pos] == 22) {
                                    pos = readWave(mapData, pos);
                                } else if (mapData[pos] == 31) {
                                    pos = readIconFrames(mapData, pos);
                                } else if (mapData[pos] == 8) {
                                    ++pos;
                                    int count =  mapData[pos++] & 255;
                                    // Indexes 13 and 14 are written, so a record needs count >=
                                    // 12. There is one itemSpawns row per back layer, so type-8
                                    // records must not outnumber back layers.
                                    itemSpawns[itemCount] = new int[count + 3];

                                    for (int k = 0; k < count; ++k) {
                                        // The short cast sign-extends, so 0xFFFF is stored as -1.
                                        itemSpawns[itemCount][k] = (short)((mapData[pos++] & 255) + ((mapData[pos++] & 255) << 8));

                                    }

                                    // Entries 3 and 4 are scaled by 256 into 13 and 14. Example: 5
                                    // becomes 1280.
                                    itemSpawns[itemCount][13] = itemSpawns[itemCount][3] << 8;
                                    itemSpawns[itemCount][14] = itemSpawns[itemCount][4] << 8;
                                    ++itemCount;
                                } else if (mapData[pos] == 1) {
                                    pos += 3;
                                }

                            } else {
                                int zone = 0;
                                if (mapData[pos] == 21) {
                                    zone = 1;
                                }

                                pos += 2;
                                // signed 16-bit little-endian coordinates
                                int rawX = (mapData[pos++] & 255) + ((mapData[pos++] & 255) << 8);
                                int rawY = (mapData[pos++] & 255) + ((mapData[pos++] & 255) << 8);
                                // Converts the unsigned 16-bit value to signed. 65535 becomes -1;
                                // 32768 itself stays positive.
                                if (rawX > 32768) {
                                    rawX -= 65536;
                                }

                                if (rawY > 32768) {
                                    rawY -= 65536;
                                }

                                int level = 0;
                                // Raw units are divided by 10 per cell; Java truncates toward
                                // zero, so -5 becomes cell 0 and still passes the >= 0 check
                                // below.
                                int col = rawX / 10;
                                int row = rawY / 10;
                                ++pos;
                                // Value is stored plus one, plus 50 for opcode 21, so 0 stays free
                                // for the slot test below. Example: raw 3 under 21 gives 54.
                                int hp = (mapData[pos++] & 255) + ((mapData[pos++] & 255) << 8) + 1 + zone * 50;
                                if (zone == 1 && hp > 51) {
                                    // Bonus n checks blocked[n - 1]; a blocked bonus leaves the
                                    // value at 0, so it fills no slot.
                                    if (!blocked[hp - 51 - 1]) {
                                        stageBonusId = hp - 51;
                                    } else {
                                        hp = 0;
                                    }
                                }

                                if (row >= 0 && col >= 0) {
                                    if (row >= screenRows) {
                                        // Rows past the map height are kept in pageTable as (page,
                                        // col, row, value). Example: 20 rows, row 47 gives page 2,
                                        // row 7.
                                        int page = row / screenRows;
                                        row %= screenRows;
                                        pageTable[spawnCount * 4] = page;
                                        pageTable[spawnCount * 4 + 1] = col;
                                        pageTable[spawnCount * 4 + 2] = row;
                                        pageTable[spawnCount * 4 + 3] = hp;
                                        ++spawnCount;
                                    } else {
                                        // Columns past the width pick a back layer: level 0 is the
                                        // base map, level n uses mapLayers[n - 1]. Example: 10
                                        // columns, col 23 gives level 2, col 3.
                                        if (col >= screenCols) {
                                            level = col / screenCols;
                                            col %= screenCols;
                                        }

                                        if (level == 0) {
                                            // Non-negative entries of blockMap and mapLayers are
                                            // indexes into blocks; -1 means no entry.
                                            if (blockMap[col][row] >= 0) {
                                                // Each cell holds up to four values in its first
                                                // zero slot; a fifth value for the same cell is
                                                // dropped.
                                                for (int s = 0; s < 4; s++) {
                                                    if (blocks[blockMap[col][row]].hiddenItems[s] == 0) {
                                                        blocks[blockMap[col][row]].hiddenItems[s] = hp;
                                                        break;
                                                    }
                                                }

                                            }
                                        } else if (mapLayers != null && mapLayers[level - 1] != null && mapLayers[level - 1][col][row] >= 0) {
                                            for (int s = 0; s < 4; s++) {
                                                if (blocks[mapLayers[level - 1][col][row]].hiddenItems[s] == 0) {
                                                    blocks[mapLayers[level - 1][col][row]].hiddenItems[s] = hp;
                                                    break;
                                                }
                                            }

                                        }
                                    }
                                }
                            }
                        }
                    }


                    // First null after the base and layer cells are built. Wave members are
                    // searched from here; if the table is full it stays 0.
                    int freeSlot = 0;

                    for (int idx = 0; idx < blocks.length; idx++) {
                        if (blocks[idx] == null) {
                            freeSlot = idx;
                            break;
                        }
                    }


                    for (int w = 0; w < activeWaveCount; ++w) {
                        if (activeWaves[w] != null) {
                            byte[] waveData;
                            // Wave grid comes from chunk 60 + params[8]; width and height are read
                            // unsigned, unlike the stage chunk.
                            int waveW = (waveData = readResourceChunk(60 + activeWaves[w].params[8]))[0] & 255;
                            int waveH = waveData[1] & 255;
                            short[][] waveCells = new short[waveW][waveH];
                            short[][] waveCellMap = new short[waveW][waveH];
                            byte[] waveBytes = new byte[waveW * waveH];
                            System.arraycopy(waveData, 4, waveBytes, 0, waveW * waveH);

                            for (int row = 0; row < waveH; ++row) {
                                for (int col = 0; col < waveW; ++col) {
                                    waveCells[col][row] = (short) (nextByte(waveBytes[col + row * waveW]) & 255);
                                }
                            }

                            // Level tag -(w + 1) keeps wave cells apart from the base (0) and back
                            // layers (lay + 1).
                            buildCells(waveCells, waveCellMap, -(w + 1));
                            int waveLength = waveData.length;

                            int waveStart;
                            if ((waveStart = 4 + waveW * waveH) < waveLength) {
                                byte[] waveScript = new byte[waveLength - waveStart];
                                System.arraycopy(waveData, waveStart, waveScript, 0, waveLength - waveStart);
                                int pos = 0;

                                while (pos < waveScript.length) {

                                    if (waveScript[pos] != 20 && waveScript[pos] != 21) {
                                        if (waveScript[pos] == 1) {
                                            pos += 3;
                                        }

                                    } else {
                                        int zone = 0;
                                        if (waveScript[pos] == 21) {
                                            zone = 1;
                                        }

                                        pos += 2;
                                        int rawX = (waveScript[pos++] & 255) + ((waveScript[pos++] & 255) << 8);
                                        int rawY = (waveScript[pos++] & 255) + ((waveScript[pos++] & 255) << 8);
                                        if (rawX > 32768) {
                                            rawX -= 65536;
                                        }

                                        if (rawY > 32768) {
                                            rawY -= 65536;
                                        }


                                        int col = rawX / 10;
                                        int row = rawY / 10;
                                        ++pos;
                                        int tileValue = (waveScript[pos++] & 255) + ((waveScript[pos++] & 255) << 8) + 1 + zone * 50;

                                        if (row >= 0 && col >= 0 && waveCellMap[col][row] >= 0) {
                                            for (int s = 0; s < 4; s++) {
                                                if (blocks[waveCellMap[col][row]].hiddenItems[s] == 0) {
                                                    blocks[waveCellMap[col][row]].hiddenItems[s] = tileValue;
                                                    break;
                                                }
                                            }

                                        }
                                    }
                                }

                            }


                            int slotIdx  = 0;
                            int offset  = 0;

                            for (int j = freeSlot; j < blocks.length; ++j) {
                                if (blocks[j] != null) {
                                    // Entries past the wave's member count params[9] are removed
                                    // and blockCount drops: 1 for value <= 10, 1 or 2 (by size)
                                    // for value <= 40, none above or for type 14.
                                    if (slotIdx >= activeWaves[w].params[9]) {
                                        if (blocks[j].type != 14) {
                                            if (blocks[j].category <= 10) {
                                                blockCount--;
                                            } else if (blocks[j].category<=40) {
                                                if (blocks[j].width == 1 && blocks[j].height == 1) {
                                                    blockCount--;
                                                } else {
                                                    blockCount -= 2;
                                                }

                                            }
                                        }

                                        blocks[j] = null;
                                    } else if (activeWaves[w].params[0] == 0) {
                                        if (blocks[j].type != 14) {
                                            // Size is scaled by 2560 per unit and halved to
                                            // center. Example: sizeX 2 moves x left by 2560.
                                            blocks[j].x = activeWaves[w].params[1] - (blocks[j].width * 2560 >> 1);
                                            if (activeWaves[w].params[12] >= 0)
                                                blocks[j].y = activeWaves[w].params[2] + offset * 2560;
                                            else
                                                blocks[j].y = activeWaves[w].params[2] - offset * 2560;
                                             // The step counts every index from freeSlot, null
                                             // gaps included, not just members.
                                             blocks[j].y += (j - freeSlot) * activeWaves[w].params[12];
                                            activeWaves[w].members[slotIdx] = j;
                                        }

                                        offset += blocks[j].height;
                                        // Type 14 entries take a slot and advance offset, but are
                                        // removed and recorded as member -1.
                                        if (blocks[j].type == 14) {
                                            blocks[j] = null;
                                            activeWaves[w].members[slotIdx] = -1;
                                        }

                                        ++slotIdx;
                                    } else if (activeWaves[w].params[0] == 1) {
                                        if (blocks[j].type != 14) {
                                            blocks[j].x = activeWaves[w].params[1] + offset * 2560;
                                            blocks[j].y = activeWaves[w].params[2] + slotIdx * activeWaves[w].params[12] - (blocks[j].height * 2560 >> 1);
                                            activeWaves[w].members[slotIdx] = j;
                                        }

                                        offset += blocks[j].width;
                                        if (blocks[j].type == 14) {
                                            blocks[j] = null;
                                            activeWaves[w].members[slotIdx] = -1;
                                        }

                                        ++slotIdx;
                                    } else if (activeWaves[w].params[0] == 2 || activeWaves[w].params[0] == 4) {
                                        // members spread evenly around a circle
                                        if (blocks[j].type != 14) {
                                            // Members are spread evenly. Example: 4 members give
                                            // angles 0, 1024, 2048, 3072; 3 members step by 1365
                                            // after integer division.
                                            blocks[j].angle = 4096 / activeWaves[w].params[9] * slotIdx;
                                            blocks[j].radius = activeWaves[w].params[12];
                                            blocks[j].x = activeWaves[w].params[1] + (sine(blocks[j].angle) * blocks[j].radius >> 12) - (blocks[j].width * 2560 >> 1);
                                            blocks[j].y = activeWaves[w].params[2] - (cosine(blocks[j].angle) * blocks[j].radius >> 12) - (blocks[j].height * 2560 >> 1);
                                            activeWaves[w].members[slotIdx] = j;
                                        } else {
                                            activeWaves[w].members[slotIdx] = -1;
                                            blocks[j] = null;
                                        }

                                        ++slotIdx;
                                    }
                                }
                            }

                            // The next wave's scan starts past this wave's member slots, the ones
                            // removed (type 14) included, so it claims none of the entries kept here.
                            freeSlot += slotIdx;

                        }
                    }




                } catch (Exception e) {
                    // Any failure while parsing leaves mapRows null as the signal; fields set
                    // earlier keep their partial values.
                    mapRows = null;
                }


            } else {
                loadVariantStage();
            }
        } else {
            loadAltStage();
        }
        // Runs for every mode, also after a failed parse.
        clearResourceState();

        if (stageBonusId > 0) {
           loadResource("/sm",true);

            // Bonuses above 16 shift down by 12. Example: 18 becomes 6, loading sprite 27 with 15.
            if (stageBonusId > 16) {
                stageBonusId -= 12;
            }

           loadSprite(22 + stageBonusId - 1, 10 + stageBonusId - 1);
           clearResourceState();
        }

        System.gc();

   }
   /**
    * Adds one with byte wrap: stored -1 (0xFF) becomes tile 0, and 127 wraps to -128, which
    * callers mask to 128.
    */
   private static byte nextByte(byte value) {
       if (value == 255)
           return 0;

       return (byte) (value + 1);
   }

   /**
    * Same mapping as nextByte, read from a row-major grid at offset + x + y * width.
    */
   private static short decodeTile(byte[] data, int offset, int x, int y, int width) {
       byte value;
       if ((value = data[offset + x + y * width]) == 255)
           return 0;

       return (short) (value + 1 & 255);
   }

   /**
    * Picks the value pool for the mode, then builds a 20-row map from random three-row strips of
    * chunk 79.
    */
   private static void loadVariantStage() {
        switch (gameMode) {
            case 1:
            case 6:
                hiddenItemPool = new int[]{1, 2, 3, 4, 5, 6, 7, 9, 10, 10, 13, 15, 16, 17, 18, 20, 10, 22, 23, 24, 10, 20, 28, 29,
                        30, 31, 1, 1, 6, 6, 6, 6, 6, 6, 22, 22, 22, 22, 9, 9, 9};
                break;
            case 3:
                hiddenItemPool = new int[]{32, 2, 3, 4, 5, 6, 7, 9, 10, 10, 13, 15, 16, 17, 18, 20, 10, 22, 23, 24, 20, 10, 28, 29,
                        30, 31, 32, 32, 6, 6, 6, 6, 6, 6, 22, 22, 22, 22, 9, 9, 9};
                break;
            case 4:
                hiddenItemPool = new int[]{1, 4, 5, 7, 9, 10, 10, 13, 20, 10, 29, 30, 31, 1, 1, 9, 9, 9};
                break;
            case 8:
                hiddenItemPool = new int[]{10, 10, 4, 4, 4, 10, 10, 2, 3, 10, 10, 5, 6, 6, 6, 10, 10, 12, 16, 10, 22, 24, 10, 27,
                        28, 29, 30, 31, 12, 10, 10};
                break;
            default:
                hiddenItemPool = new int[]{1, 2, 3, 4, 5, 6, 7, 9, 10, 10, 13, 15, 16, 17, 18, 20, 10, 22, 23, 24, 10, 20, 28, 29,
                        30, 31, 1, 1, 6, 6, 6, 6, 6, 6, 22, 22, 22, 22, 9, 9, 9};
                break;
        }

        try {
            byte[] readArray;

            layerACount = 0;
            backLayerCount = 0;

            screenCols = (readArray = readResourceChunk(79))[0] & 255;
            screenRows = readArray[1] & 255;

            byte[] tileBytes = new byte[screenCols * screenRows];
            System.arraycopy(readArray,4, tileBytes, 0, screenCols * screenRows);


            baseMap = new short[screenCols][screenRows];
            mapRows = new short[screenCols][20];
            blockMap = new short[screenCols][20];

            for (int col = 0; col < blockMap.length; col++){
                for (int row = 0; row < blockMap[0].length; row++) {
                    blockMap[col][row] = -1;
                }
            }

            blockTotal = 0;
            for (int row = 0; row < screenRows; row++) {
                for (int col = 0; col < screenCols; col++) {
                    baseMap[col][row] = (short) (nextByte(tileBytes[col + row * screenCols]) & 255);
                }
            }

            // Commands follow the base grid directly here, with no layers and no three-byte gap.
            scanCommands(readArray, 4 + screenCols * screenRows);

            pendingLayers = null;
            backLayers = null;
            int newRow;

            // copy up to four randomly chosen three-row strips from the base map
            int blockSet = 1;
            boolean blockDone = false;

            for (int segment = 0; segment < 4; ++segment) {
                // Later segments draw from 85 until one draw reaches 75; after that only 75 is
                // used, so at most one strip comes from 75 and up.
                if (segment != 0 && !blockDone) {
                    newRow = randomInt(85);
                } else {
                    newRow = randomInt(75);
                }

                if (newRow >= 75) {
                    blockDone = true;
                }

                if ((blockSet += randomInt(3)) < 17) {
                    for (int dy = 0; dy < 3; ++dy) {
                        for (int x = 0; x < screenCols; ++x) {
                            // Source rows are newRow * 3 + dy, so the base map must be tall enough
                            // for every value randomInt can return.
                            mapRows[x][blockSet + dy] = baseMap[x][newRow * 3 + dy];
                            if (mapRows[x][dy] != 0) {
                                ++blockTotal;
                            }
                        }
                    }

                    blockSet += 3;
                }
            }

            // Height is set to the built map's 20 rows after chunk 79's own height has been used.
            screenRows = 20;
            buildCells(mapRows, blockMap, 0);

            for(int idx = 0; idx < blocks.length; ++idx) {
                if (blocks[idx] != null && blocks[idx].props[0] == 20) {
                    // A random pick from hiddenItemPool; values listed several times are chosen more
                    // often.
                    blocks[idx].hiddenItems[0] = hiddenItemPool[randomInt(hiddenItemPool.length)];
                }
            }

        } catch (Exception e) {
            mapRows = null;
        }

    }

    /**
     * Modes 0 and 5: a fixed-height map with two strips from chunk 80 and one from chunk 81
     * between them.
     */
    private static void loadAltStage() {
        hiddenItemPool = new int[]{
                2,3,6,16,17,18,2,22,23,24,2,28,4,5,29,30,31,27,12,4,5,29,30,31,27,12,
                4,5,29,30,31,27,12};
        try {
            pendingLayers = null;
            backLayers = null;
            byte[] readArray;


            layerACount  = 0;
            backLayerCount  = 0;


            screenCols = (readArray = readResourceChunk(80 ))[0] & 255;
            screenRows = readArray[1] & 255;


            mapRows = new short[screenCols][20];
            blockMap = new short[screenCols][20];

            for (int col = 0; col < blockMap.length; ++col) {
                for (int row = 0; row < blockMap[0].length; ++row) {
                    blockMap[col][row] =-1;
                }
            }

            blockTotal = 0;
            // Gap layout. Example: rowShift 0 gives strips at rows 8-10 and 14-16 with chunk 81 at
            // 11-13; rowShift 2 gives 6-8 and 14-16 with 10-12.
            int rowShift = 2 * randomInt(2);
            int topRow  = 8 - rowShift;
            // A multiple of 6, so both chunk 80 strips come from the same six-row block.
            int srcRow  = randomInt(screenRows / 6) * 6;

            for (int dy = 0; dy < 3; ++dy) {
                for (int x = 0; x < screenCols; ++x) {
                    mapRows[x][topRow + dy] = decodeTile(readArray, 4, x, srcRow + dy, screenCols);
                    mapRows[x][topRow + rowShift + 6 + dy] = decodeTile(readArray, 4, x, 3 + srcRow + dy, screenCols);
                    if (mapRows[x][dy] != 0) {
                        blockTotal += 2;
                    }
                }
            }

            byte[] middleData = readResourceChunk(81 );
            int middleRow = topRow + (3 + rowShift / 2);
            // Chunk 81 is decoded with chunk 80's width, and its strip index uses chunk 80's
            // height.
            int middleSrcRow = randomInt(screenRows / 3) * 3;

            for (int dy = 0; dy < 3; ++dy) {
                for (int x = 0; x < screenCols; ++x) {
                    mapRows[x][middleRow + dy] = decodeTile(middleData, 4, x, middleSrcRow + dy, screenCols);
                    if (mapRows[x][dy] != 0) {
                        ++blockTotal;
                    }
                }
            }

            screenRows = 20;
            buildCells(mapRows, blockMap, 0);

            for(int idx = 0; idx < blocks.length; ++idx) {
                if (blocks[idx] != null && blocks[idx].props[0] == 20) {
                    blocks[idx].hiddenItems[0] = hiddenItemPool[randomInt(hiddenItemPool.length)];
                }
            }
        } catch (Exception e) {
            mapRows = null;
        }
    }


    /**
     * Only opcodes 1 (3-byte record) and 32 (parsed by readBonusValues) move pos; the stream is
     * expected to hold nothing else.
     */
    private static void scanCommands(byte[] data, int pos) {
        int length = data.length;

        while (pos < length) {
            switch (data[pos]) {
                case 1:
                    pos += 3;
                    break;
                case 32:
                    pos = readBonusValues(data, pos);
                    break;
                default:
                    break;
            }
        }
    }
    public static boolean[] unlocked;
    public static int updateCount;
    public static byte maxEnergy = 1;
    /**
     * Each ramp holds five colours, symmetric about its brightest middle entry.
     */
    public static int[][] colorRamps = {
        {
            0x3091f0, 0x00d0f0, 0xf0f0f0, 0x00d0f0, 0x3091f0
        }, {
            0x969b00, 0xd0d702, 0xffff00, 0xd0d702, 0x969b00
        }, {
            0x674400, 0xad7400, 0xffa803, 0xad7400, 0x674400
        }, {
            0x740000, 0xbd0303, 0xff0000, 0xbd0303, 0x740000
        }
    };
    public static int kills;
    public static int activeEffectCount;
    public static int ticksSinceEffect;
    public static int activeBulletCount;
    public static long lastShotTime;
    public static boolean flip;
    public static int shotCount;
    public static int wavesCleared;

	// Reads five little-endian 16-bit values into waveParams.
	private static int readBonusValues(byte data[], int i) {
            // Consumes 17 bytes: a 7-byte skip, then five unsigned values in the range 0 to 65535.
            i += 7;
            waveParams = new int[5];
            int score = data[i++] & 0xff;
            score += ((data[i++] & 0xff) << 8);
            int value = data[i++] & 0xff;
            value += ((data[i++] & 0xff) << 8);
            int duration = data[i++] & 0xff;
            duration += ((data[i++] & 0xff) << 8);
            int speedBoost = data[i++] & 0xff;
            speedBoost += ((data[i++] & 0xff) << 8);
            int fireRate = data[i++] & 0xff;
            fireRate += ((data[i++] & 0xff) << 8);
            waveParams[0] = score;
            waveParams[1] = value;
            waveParams[2] = duration;
            waveParams[3] = speedBoost;
            waveParams[4] = fireRate;
            return i;
        }

	// Reads a signed position and appends it, in fixed point, to iconFrames.
	private static int readIconPosition(byte data[], int i) {
            // Consumes 11 bytes: a 2-byte skip, two 16-bit values, then five unused bytes.
            i += 2;
            int j = data[i++] & 0xff;
         	j += ((data[i++] & 0xff) << 8);
         	int k = data[i++] & 0xff;
            k += ((data[i++] & 0xff) << 8);
            // Only raw values above 32768 turn negative; 32768 itself stays positive.
            if(j > 32768) j -= 65536;
            if(k > 32768) k -= 65536;
            j <<= 8;
        	k <<= 8;
            // 1280 and 9984 are 5 and 39 pixels in 8.8, the same board origin spawnEffectAt uses.
            // A raw 0xFFFE becomes -2, then -512, then 768.
            j += 1280;
            k += 9984;
            // skip unused bytes
            i += 5;
            // Entries go at iconFrameCount, which advances by two per call. iconFrameCount is reset when
            // iconFrames is null, and the array grows by one pair when full.
            if(iconFrames == null)
            {
                iconFrameCount = 0;
                iconFrames = new int[2];
            }
            else if(iconFrameCount + 2 > iconFrames.length)
            {
                int[] grown = new int[iconFrameCount + 2];
                System.arraycopy(iconFrames, 0, grown, 0, iconFrames.length);
                iconFrames = grown;
            }
            iconFrames[iconFrameCount++] = j;
            iconFrames[iconFrameCount++] = k;
            return i;
        }

	private static int readIconFrames(byte data[], int i) {
            // Each call replaces any previous iconFrames with a fresh 11-entry array; the record
            // is 25 bytes long.
            iconFrames = new int[11];
        	i += 2;
            int j = data[i++] & 0xff;
            j += ((data[i++] & 0xff) << 8);
         	int k = data[i++] & 0xff;
            k += ((data[i++] & 0xff) << 8);
            if(j > 32768) j -= 65536;
            if(k > 32768) k -= 65536;
            // Only entries 0 and 1 are sign-converted. Entries 0, 1, 6, 7 and 8 end up in 8.8
            // fixed point, and the rest stay raw unsigned values.
            iconFrames[0] = j;
            iconFrames[0] <<= 8;
            iconFrames[1] = k;
            iconFrames[1] <<= 8;
        	i++;
            iconFrames[2] = (data[i++] & 0xff) + ((data[i++] & 0xff) << 8);
            iconFrames[3] = (data[i++] & 0xff) + ((data[i++] & 0xff) << 8);
            iconFrames[4] = (data[i++] & 0xff) + ((data[i++] & 0xff) << 8);
            iconFrames[5] = (data[i++] & 0xff) + ((data[i++] & 0xff) << 8);
            iconFrames[6] = (data[i++] & 0xff) + ((data[i++] & 0xff) << 8);
            iconFrames[6] <<= 8;
            iconFrames[7] = (data[i++] & 0xff) + ((data[i++] & 0xff) << 8);
            iconFrames[7] <<= 8;
            iconFrames[8] = (data[i++] & 0xff) + ((data[i++] & 0xff) << 8);
            iconFrames[8] <<= 8;
            iconFrames[9] = (data[i++] & 0xff) + ((data[i++] & 0xff) << 8);
            iconFrames[10] = (data[i++] & 0xff) + ((data[i++] & 0xff) << 8);
            return i;
  		}

	private static int readWave(byte data[], int i) {
            i += 2;
            int animType = data[i++] & 0xff;
         	animType += ((data[i++] & 0xff) << 8);
         	int halt = data[i++] & 0xff;
            halt += ((data[i++] & 0xff) << 8);
         	i++;
         	int effectSkip = data[i++] & 0xff;
         	effectSkip += ((data[i++] & 0xff) << 8);
            int rot = data[i++] & 0xff;
         	rot += ((data[i++] & 0xff) << 8);
         	int hSpin = data[i++] & 0xff;
         	hSpin += ((data[i++] & 0xff) << 8);
         	int vSpin = data[i++] & 0xff;
         	vSpin += ((data[i++] & 0xff) << 8);
            int rate = data[i++] & 0xff;
         	rate += ((data[i++] & 0xff) << 8);
         	int x1 = data[i++] & 0xff;
         	x1 += ((data[i++] & 0xff) << 8);
         	int y1 = data[i++] & 0xff;
         	y1 += ((data[i++] & 0xff) << 8);
         	int x2 = data[i++] & 0xff;
         	x2 += ((data[i++] & 0xff) << 8);
         	int y2 = data[i++] & 0xff;
         	y2 += ((data[i++] & 0xff) << 8);
            // Values above 32768 are taken as negative 16-bit numbers, so 0xFFF6 becomes -10. x1 is
            // neither sign-converted nor shifted, while y1, x2 and y2 go on into 8.8 fixed point.
            if(y1 > 32768) y1 -= 65536;
            if(x2 > 32768) x2 -= 65536;
            if(y2 > 32768) y2 -= 65536;
            if(rot > 32768) rot -= 65536;
        	y1 <<= 8;
        	x2 <<= 8;
        	y2 <<= 8;
            // Every call consumes 29 bytes whether or not the wave is kept. Past ten waves the
            // record is read and dropped, so activeWaves needs room for ten entries.
            if(activeWaveCount < 10)
            {
                // params[6] starts out holding vSpin. It is replaced only when params[0] is 2 or 4
                // and rot is nonzero. The division truncates toward zero, so rot 90 gives 1024 and
                // -45 gives -512.
                activeWaves[activeWaveCount] = new Effect2((byte)12, 0, 0, new int[]{
                    effectSkip, animType, halt, rot, 1024, x1, vSpin, rate,
                    hSpin, y1, x2, y2
                }, (short)0);
                // rotation in degrees converted to 4096 units per turn
                if(activeWaves[activeWaveCount].params[0] == 2 || activeWaves[activeWaveCount].params[0] == 4)
                	if(rot != 0) activeWaves[activeWaveCount].params[6] = (rot << 12) / 360;
                activeWaveCount++;
            }
            return i;
        }

	// Draws count horizontal lines, fading from fromColor to toColor.
	private static void drawGradient(int x, int y, int width, int count, int fromColor, int toColor, Graphics g) {
		int r, gVal, b,
            rd, gd, bd;
		// Each channel is kept with 8 fractional bits so that small per-line steps still add up; a
		// red of 0xff is held as 0xff00.
		r = (fromColor & 0xff0000) >> 8;
		gVal = fromColor & 0xff00;
		b = (fromColor & 0xff) << 8;
		// count must be above zero or these divisions throw. Fading from black to 0xff0000 over 4
		// lines gives a red step of 0x3fc0 and reds 0, 63, 127 and 191, so the last line stops one
		// step short of toColor.
		rd = (((toColor & 0xff0000) >> 8) - r) / count;
		gd = ((toColor & 0xff00) - gVal) / count;
		bd = (((toColor & 0xff) << 8) - b) / count;
		for(int n = 0; n < count; n++)
		{
		g.setColor((r & 0xff00) << 8 | gVal & 0xff00 | b >> 8);
		// drawLine includes both end points, so each line is width + 1 pixels long.
		g.drawLine(x, y, x + width, y);
		r += rd;
		gVal += gd;
		b += bd;
		y++;
		}
	}

	private static void drawBoard(Graphics graphics) {
            if(revealActive)
            {
                // The buffer is built only while null, and later changes to screenCols or
                // screenRows do not resize it. cachedW and cachedH record the size it was built
                // for.
                if(boardBuffer == null)
                {
                    boardBuffer = Image.createImage(screenCols * 10, screenRows * 10 + 2);
                    bufferGraphics = boardBuffer.getGraphics();
                    bufferGraphics.setClip(0, 0, screenCols * 10, screenRows * 10 + 2);
                    // The offset (-5, -39) makes the buffer's origin match the board origin at
                    // pixel (5, 39).
                    bufferGraphics.drawImage(playScreenImage, -5, -39, 0);
                    cachedW = screenCols;
                    cachedH = screenRows;
                }
                // -1 marks the counts as unknown. They stay that way when blocks is null,
                // because countBlocks then changes nothing.
                requiredBlocks = -1;
                blocksLeft = -1;
                blockTotal = 0;
                countBlocks(true);
                blocksChanged = false;
                // With miniGameActive set, the full redraw runs once; otherwise it repeats every
                // frame.
                if(miniGameActive) revealActive = false;
            }
            else
			if(blocksChanged)
            {
                Sprite.setGraphics(backGraphics);
                countBlocks(false);
                blocksChanged = false;
            }
            Sprite.setGraphics(graphics);
            // The logo is drawn after the sprites, so it covers them where they overlap.
            graphics.drawImage(playScreenImage, 0, 0, 0);
  		}

	/**
	 * Scans the first blockSlotCount slots, skipping nulls. requiredBlocks counts the required ones and
	 * blocksLeft counts all non-null ones. blockTotal copies blocksLeft only when flag is set.
	 */
	private static void countBlocks(boolean flag) {
            if(blocks != null)
            {
                requiredBlocks = 0;
                blocksLeft = 0;
                for(int i = 0; i < blockSlotCount; i++)
                {
                    if(blocks[i] == null)
                        continue;
                    if(blocks[i].required) requiredBlocks++;
                    blocksLeft++;
                }
                if(flag) blockTotal = blocksLeft;
            }
        }

	public static void spawnBullet(short type, int animation, int param2, int x, int y) {
            // At 150 bullets new ones are dropped silently, so bullets must hold at least 150
            // entries.
            if(activeBulletCount >= 150)
                return;
            Effect2 item = new Effect2((byte)1, x, y, new int[] {
                animation, param2, 0
            }, type);
            bullets[activeBulletCount++] = item;
  		}

	private static void updateBullets() {
            for(int i = 0; i < activeBulletCount; i++)
            {
                if(bullets[i] == null)
                    continue;
                bullets[i].update();
                if(bullets[i].life == 0)
                {
                    // Swap-with-last removal keeps live entries packed in 0..count-1 without
                    // keeping their order; i-- re-checks the moved entry.
                    activeBulletCount--;
                    bullets[i] = bullets[activeBulletCount];
                    bullets[activeBulletCount] = null;
                    i--;
                }
            }
  		}

	private static void drawBullets(Graphics g) {
            for(int i = 0; i < activeBulletCount; i++)
                bullets[i].draw(g);
  		}

	public static void spawnEffect(short modifier, int animation, int p1, int x, int y) {
            // Modifier 60 never spawns. Modifier 55 skips the ticksSinceEffect gate, so only the cap of
            // 50 limits it.
            if(modifier == 60) return;
            if(modifier == 55) {
                if(activeEffectCount >= 50)
                    return;
            } else {
                if(activeEffectCount >= 50)
                    return;
                // updateEffects raises ticksSinceEffect every tick, so setting it negative holds back
                // other effects until it counts back up to zero.
                if(ticksSinceEffect < 0) return;
                ticksSinceEffect = 0;
            }

            Effect2 item = new Effect2((byte)1, x, y, new int[] {
                animation, p1, 0
            }, modifier);
            effects[activeEffectCount] = item;
            activeEffectCount++;
  		}

	// Spawns an effect at a grid cell.
	public static void spawnEffectAt(short modifier, int animation, int column, int row, int p3) {
            // Cells are 10 pixels (2560 in 8.8 fixed point) and the grid origin is pixel (5, 39).
            // Column 3, row 2 lands at 8960, 15104, which is pixel (35, 59). p3 is passed on in
            // spawnEffect's p1 slot.
            spawnEffect(modifier, animation, p3, column * 2560 + 0x500, row * 2560 + 0x2700);
        }

	private static void updateEffects() {
            updateBullets();
            ticksSinceEffect++;
            for(int i = 0; i < activeEffectCount; i++)
            {
                if(effects[i] == null)
                    continue;
                effects[i].update();
                if(effects[i].life == 0)
                {
                    activeEffectCount--;
                    effects[i] = effects[activeEffectCount];
                    effects[activeEffectCount] = null;
                    i--;
                }
            }
  		}

	private static void drawEffects(Graphics g) {
            g.setClip(0, 0, 240, 320);
            drawBullets(g);
            for(int i = 0; i < activeEffectCount; i++)
                effects[i].draw(g);

            if(effects[49] != null) {
                effects[49].draw(g);
            }

            // Leaves the clip on the area below the top 32 rows for whatever draws next.
            g.setClip(0, 32, 240, 268);
  		}

	public static void shoot(int shotType) {
            shootWithOffset(shotType, 0);
  		}

	public static void shootWithOffset(int shotType, int yOffset) {
            // At most 20 shots fly at once, and type 2 is refused while any shot is in flight.
            if(shotCount >= 20) return;
            if(shotType == 2)
            {
                if(shotCount > 0) return;
                laserShots++;
            }
            if(shotType != 2) SoundPlayer.play(0x01, 1);
            lastShotTime = System.currentTimeMillis();
            // flip alternates the side that type-0 shots come from; an offset above 1 keeps the
            // current side.
            if(yOffset <= 1) flip = !flip;
            int x = 0;
            if(shotType == 0)
            {
                if(flip)
                {
                    // Type 0 starts 5 pixels inside the player's right or left edge: x at 100
                    // pixels with width 30 gives 110 or 90. Types other than 0 to 2 start at x 0.
                    x = (players[0].x >> 8) + (players[0].getWidth() >> 1);
                    x = (x - 5) << 8;
                } else
                {
                    x = (players[0].x >> 8) - (players[0].getWidth() >> 1);
                    x = (x + 5) << 8;
                }
            } else
            if(shotType == 1)
                x = players[0].x;
            else
            if(shotType == 2)
                x = players[0].x;
            int y = players[0].y;
            players[0].shooting = true;
            players[0].recoil = -3;
            // Type-0 shots start 10 pixels higher. yOffset is added in 1/256-pixel units.
            if(shotType == 0) y -= 2560;
            Effect2 item = new Effect2((byte)4, x, y + yOffset, new int[] {
                shotType
            }, (short)-1);
            paddleShots[shotCount++] = item;
  		}

	private static void updateShots() {
            for(int i = 0; i < shotCount; i++)
            {
                paddleShots[i].update();
                if(paddleShots[i].life == 0)
                {
                    shotCount--;
                    paddleShots[i] = paddleShots[shotCount];
                    paddleShots[shotCount] = null;
                    i--;
                }
            }
  		}

	private static void drawShots(Graphics g) {
            g.setClip(5, 39, 230, 257);
            for(int i = 0; i < shotCount; i++)
                paddleShots[i].draw(g);
  		}

	private static void clearShots() {
            for(int i = 0; i < shotCount; i++)
                paddleShots[i] = null;
            // paddleShots must be reassigned before shootWithOffset runs again, since that method
            // writes into it.
            paddleShots = null;
            shotCount = 0;
  		}

   private static int dropItem(int itemId, int x, int y, boolean falls) {
            return spawnItem(itemId, x, y, 0, 0, falls);
  		}

	public static int spawnItem(int itemId, int baseX, int baseY, int dx, int dy,
			boolean flag) {
            // Returns -1 when nothing spawns, otherwise the spawned id, which is 8 when an extra
            // life was swapped. Ids 34 to 50 pass every check but spawn nothing and return 0.
            if(itemId == 0) return -1;
            if(requiredLeft < 2 && itemId < 51) return -1;
            if(itemId >= 51 && gameMode != 9) return -1;
            // Maps difficulty5, in rows of seven, to four flags per row with two columns per flag.
            // For example, 16 gives 2 * 4 + 2 / 2 = 9. Results of 28 or more drop by 12, so 49
            // maps to 16.
            int i = (difficulty5 / 7) * 4 + (difficulty5 % 7) / 2;
            if(i >= 28) i -= 12;
            if(itemId > 51 && blocked[i]) return -1;
            if(itemId == 51 && unlocked[difficulty5]) return -1;
            int effectId = 0;
            int param = 0;
            if(flag) param = 1;
            if(itemId == 1)
            {
                int maxLives = lives;
                for(int j = 0; j < fallingItemCount; j++)
                    if(pickups[j].params[0] == 1)
                        maxLives++;

                // Lives plus extra-life items still on screen stop at 99; beyond that the drop
                // becomes item 8 instead.
                if(maxLives >= 99) itemId = 8;
            }
            if(itemId <= 33)
            {
                // baseX and baseY are fixed-point positions, while dx and dy add whole-pixel offsets.
                int x = baseX + (dx << 8);
                int y = baseY + (dy << 8);
                effectId = itemId;
                Effect2 item = new Effect2((byte)2, x, y, new int[] {
                    effectId, param
                }, (short)17);
                pickups[fallingItemCount++] = item;
                uncaughtItemCount++;
            } else
            if(itemId >= 51)
            {
                effectId = itemId;
                Effect2 item = new Effect2((byte)2, baseX, baseY, new int[] {
                    effectId, param
                }, (short)18);
                pickups[fallingItemCount++] = item;
            }

            return effectId;
 		}

	private static void updateItems() {
            int ordinal = 0;
            for(int i = 0; i < fallingItemCount; i++)
            {
                pickups[i].update();
                if(pickups[i].params[9] == 0)
                {
                    // Items whose params[9] is 0 are dropped once above pixel 39 less params[6].
                    // Only players[2] can collect them.
                    if((pickups[i].y >> 8) < (39 - pickups[i].params[6]))
                    {
                        fallingItemCount--;
                        pickups[i] = pickups[fallingItemCount];
                        pickups[fallingItemCount] = null;
                        i--;
                        continue;
                    }
                    if(players[2] != null && (players[2].flags & 0x20) == 0)
                    {
                        ordinal = i;
                        boolean collided = pickups[i].hits(players[2]);
                        if(collided)
                        {
                            // collectItem swap-removes index i, so i steps back to examine the
                            // item moved into that slot.
                            collectItem(ordinal, players[2]);
                            i--;
                        }
                    }
                    continue;
                }
                // Other items are dropped below pixel 368 less params[6]. players[0] can collect
                // them only while y is under 320 pixels (0x14000).
                if((pickups[i].y >> 8) > (296 - pickups[i].params[6] + 72))
                {
                    fallingItemCount--;
                    pickups[i] = pickups[fallingItemCount];
                    pickups[fallingItemCount] = null;
                    i--;
                    continue;
                }
                if((players[0].flags & 0x20) == 0)
                {
                    ordinal = i;
                    boolean collided = pickups[i].hits(players[0]);
                    if(collided && pickups[i].y < 0x14000)
                    {
                        collectItem(ordinal, players[0]);
                        i--;
                    }
                }
            }
  		}

    private static void collectItem(int i, Player player) {
		int item = pickups[i].params[0];
        int actionType = item;
        if(pickups[i].kind == 2) SoundPlayer.play(0x09, 1);
        // From worldIndex 4 on, items above 51 use text ids shifted by 12; item 51 never does.
        if(item >= 51) {
        	if(worldIndex > 3) {
        		if(item == 51) {
        			showTextPopup(0x68 + item, colorMap[worldIndex][3], 1, true, player);
        		} else {
        			showTextPopup(0x68 + item + 12, colorMap[worldIndex][3], 1, true, player);
        		}
        	} else {
        		showTextPopup(0x68 + item, colorMap[worldIndex][3], 1, true, player);
        	}
        } else {
        	switch(actionType) {
	        case 7:
	        case 9:
	        case 11:
	        case 13:
	        case 15:
	        case 20:
	            showTextPopup(0x3f + actionType - 1, colorMap[worldIndex][3], 3, true, player);
	            break;

	        case 8:
	            try
	            {
	                // This must match the award in case 8 below. With wavesCleared 2 both the popup
	                // and the award are 1500, on top of the 300 added after this switch.
	                int scoreBonus = 500 * (wavesCleared + 1);
	                if(gameMode == 9 || gameMode == 10 || gameMode == 7)
	                    scoreBonus = 500 * (difficulty5 + 1);
	                else
	                {
	                    if(gameMode == 2)
	                        scoreBonus = 500 * (roundNumber + 1);
	                }
	                // A failure while formatting skips only the popup; the award below still
	                // happens.
	                showMessage(formatMoney(formatCountDefault(scoreBonus)), colorMap[worldIndex][3], 5, true, player);
	            }
	            catch(Exception e) { }
	            break;

	        default:
	            showTextPopup(0x3f + actionType - 1, colorMap[worldIndex][3], 5, true, player);
	            break;
	        }
        	addScore(300L);
        }
        uncaughtItemCount--;
        // Items with no case here, such as 14 or 19, only show the popup and score 300.
        switch(actionType)
        {
        case 1:
            if(lives < 99)
            {
                // Lives are capped at 99, and dirtyFlags bit 4 marks the change.
                lives++;
                dirtyFlags |= 4;
            }
            break;

        case 2:
            // Every enemy's speed moves by 256; frame tracks the net count of such steps, and case
            // 3 undoes one.
            for(int ball = 0; ball < ballCount; ball++)
            {
                enemies[ball].speed += 256;
                enemies[ball].applySpeed();
            }

            frame++;
            break;

        case 3:
            for(int ball = 0; ball < ballCount; ball++)
            {
                enemies[ball].speed -= 256;
                enemies[ball].applySpeed();
            }

            frame--;
            break;

        case 4:
            player.expand();
            SoundPlayer.play(0x06, 1);
            break;

        case 5:
            SoundPlayer.play(0x07, 1);
            player.shrink();
            break;

        case 6:
            for(int ball = 0; ball < ballCount; ball++)
                if(enemies[ball].held)
                    enemies[ball].launch();

            splitBalls(multiballCopies, false, 1);
            break;

        case 7:
            players[1] = new Player(true);
            break;

        case 8:
            if(gameMode == 9 || gameMode == 10 || gameMode == 7)
                addScore(500 * (difficulty5 + 1));
            else
            if(gameMode == 2)
                addScore(500 * (roundNumber + 1));
            else
                addScore(500 * (wavesCleared + 1));
            break;

        case 9:
            addToQueue(9);
            break;

        case 10:
            // Below maxEnergy, and outside mode 8, energy jumps to maxEnergy, restarting cooldown4
            // and animFrame2 only if it was empty. Otherwise it rises by one, up to 4.
            if(bounceCount < maxEnergy && gameMode != 8)
            {
                if(bounceCount <= 0)
                {
                    cooldown4 = 14;
                    animFrame2 = 0;
                }
                bounceCount = maxEnergy;
                break;
            }
            if(bounceCount < 4)
                bounceCount++;
            break;

        case 11:
            addToQueue(11);
            break;

        case 12:
            player.powerTime = 10000L;
            player.setFlag(64);
            break;

        case 13:
            addToQueue(13);
            break;

        case 15:
            addToQueue(15);
            break;

        case 16:
            for(int ball = 0; ball < ballCount; ball++)
                if(enemies[ball].mode == 0)
                    enemies[ball].setStatus(128);

            break;

        case 17:
            if(ballCount > 0 && enemies[0].y > 2048)
            {
                for(int ball = 0; ball < ballCount; ball++)
                    if(enemies[ball].held)
                        enemies[ball].launch();

                splitBalls(2, true, ballCount);
            }
            break;

        case 18:
            for(int ball = 0; ball < ballCount; ball++)
                if(enemies[ball].mode == 0)
                    enemies[ball].setStatus(256);

            break;

        case 20:
            addToQueue(20);
            break;

        case 22:
            for(int ball = 0; ball < ballCount; ball++)
                enemies[ball].setStatus(1);

            break;

        case 23:
            for(int ball = 0; ball < ballCount; ball++)
                enemies[ball].setStatus(2);

            break;

        case 24:
            for(int ball = 0; ball < ballCount; ball++)
                enemies[ball].setStatus(4);

            break;

        case 27:
            // Collecting this item again while it is active cancels it.
            if(player.invertTime > 0L)
                player.invertTime = 0L;
            else
                player.invertTime = 10000L;
            break;

        case 28:
            for(int ball = 0; ball < ballCount; ball++)
                enemies[ball].setStatus(64);

            break;

        case 29:
            player.shieldTime = 10000L;
            break;

        case 30:
            player.boostTime = 1000L;
            break;

        case 31:
            player.slowTime = 10000L;
            break;

        case 32:
            timeLimit += 10000L;
            break;

        case 51:
            gemPending = true;
            addScore(1500L);
            break;

        case 52:
        case 53:
        case 54:
        case 55:
        case 56:
        case 57:
        case 58:
        case 59:
        case 60:
        case 61:
        case 62:
        case 63:
        case 64:
        case 65:
        case 66:
        case 67:
        case 68:
        case 69:
        case 70:
        case 71:
        case 72:
        case 73:
        case 74:
        case 75:
        case 76:
        case 77:
        case 78:
        case 79:
        case 80:
        case 81:
        case 82:
        case 83:
            SoundPlayer.play(0x0b, 1);
            // pickups[i] is read before the swap-removal below. Items 52 to 83 give bonusItem
            // values 1 to 32.
            bonusItem = pickups[i].params[0] - 51;
            addScore(1500L);
            break;
        }
        // Afterwards index i holds the former last item, so the caller must revisit it. coinCount
        // counts every collection.
        fallingItemCount--;
        pickups[i] = pickups[fallingItemCount];
        pickups[fallingItemCount] = null;
        coinCount++;
  	}

	private static void drawItems(Graphics g) {
            // Limits item drawing to the board area, then restores the full screen.
            g.setClip(5, 39, 230, 250);
            for(int i = 0; i < fallingItemCount; i++)
            {
                pickups[i].draw(g);
            }
            g.setClip(0, 0, 240, 320);
  		}

	// Shows a popup with the UTF-8 text resource textId.
	private static void showTextPopup(int textId, int color, int priority, boolean highlighted, Player player) {
            try
            {
                // Any exception from loading or decoding skips the popup silently.
                showMessage(new String(getTextBytes(textId), "UTF-8"), color, priority, highlighted, player);
            }
            catch(Exception e) { }
        }
    public static boolean enabled = true;
    public static int selection = 0;
    public static boolean started = false;
    public static long lastFrameNanos = 0L;
    public static int[] durations = {30, 36, 44, 54, 64, 72};
    public static long frameNanos;
    public static boolean[] switches;
    public static int lastKeyState;
    public static int itemCount;
    public static long eventTime = 0L;
    public static long timerValue;
	public static Image cachedImage = null;
    public static boolean ready = false;
    public static int offsetX;
    public static int offsetY;
    public static int limitX;
    public static int limitY;
    public static int stepCount;
    public static int tickCount = 0;
    public static int waitCount;
    public static int extraCount = 0;
    public static int lastIndex;
    public static boolean[] invaderHitShown = null;
    public static int eventCounter;
    public static Image lockImage;
    public static boolean invadersMovingRight;
    public static boolean invadersHitEdge;
    public static int invaderCount;
    public static Effect2 ambientSprite;
    public static long nextAmbientTime;
    public static Effect2 bonusShip;
    public static long nextBonusShipTime;
    public static int bonusShipSpeed;
    public static boolean[] messageQueued;

    public static void showMessage(String text, int palette, int priority, boolean highlighted, Player player) {
        // Unhighlighted messages are filtered. Text equal to one showing is dropped, and so is a
        // priority number above messagePriority, so smaller numbers win.
        if (messageCount > 0 && !highlighted) {
            for (int i = 0; i < messageCount; i++) {
                if (Effect2.texts[i].equals(text)) {
                    return;
                }
            }
            if (priority > messagePriority) {
                return;
            }
            // drop messages that have not started yet to make room for this one
            for (int i = 0; i < messageCount; i++) {
                if (messages[i].params[5] == 0) {
                    // This is a swap-remove: the last message moves into slot i, its params[0] is
                    // renumbered, and i is revisited. messages, params[0] and Effect2.texts
                    // must stay in step by index.
                    messageCount--;
                    messages[i] = messages[messageCount];
                    messages[i].params[0] = i;
                    Effect2.texts[i] = Effect2.texts[messageCount];
                    messages[messageCount] = null;
                    Effect2.texts[messageCount] = null;
                    i--;
                }
            }
            messagePriority = priority;
            // A delay of 10 lets the new message show at once.
            messageDelay = 10;
        }
        // At most five messages show, at least 10 updates apart. Otherwise up to five wait in the
        // queue and further ones are dropped. With five showing, even a highlighted message is
        // dropped.
        if (messageCount < 5) {
            for (int i = 0; i < messageCount; i++) {
                // This compares references, so it only catches the same String object. It also
                // applies to highlighted messages.
                if (Effect2.texts[i] == text) {
                    return;
                }
            }
            if (messageDelay >= 10) {
                Effect2.texts[messageCount] = text;
                int bigFont = 0;
                if (highlighted) {
                    bigFont = 1;
                }
                int y = player.y + 18176;
                int direction = -1;
                // Messages for players[0] start 2560 + 18176 above the player with direction 1;
                // others start 18176 below with direction -1. The queued branch repeats this
                // placement.
                if (player == players[0]) {
                    y = player.y - 2560 - 18176;
                    direction = 1;
                }
                Effect2 message = new Effect2((byte) 3, player.x, y, new int[]{messageCount, palette, bigFont, direction}, (short) -1);
                messages[messageCount] = message;
                messageCount++;
                messageDelay = 0;
                return;
            }
            if (queuedCount < 5) {
                queuedTexts[queuedCount] = text;
                queuedPalettes[queuedCount] = palette;
                queuedFlags[queuedCount] = 0;
                queuedX[queuedCount] = player.x;
                if (player == players[0]) {
                    queuedY[queuedCount] = player.y - 2560 - 18176;
                    queuedDirections[queuedCount] = 1;
                } else {
                    queuedY[queuedCount] = player.y + 18176;
                    queuedDirections[queuedCount] = -1;
                }
                if (highlighted) {
                    queuedFlags[queuedCount] = 1;
                }
                queuedCount++;
                return;
            }
        } else if (!highlighted) {
            // A full display resets messagePriority to 7 for unhighlighted messages.
            messagePriority = 7;
        }
    }

    private static void updateMessages() {
        messageDelay++;
        // The queue is first-in first-out: entry 0 shows and the rest shift down.
        if (messageDelay >= 10 && queuedCount > 0 && messageCount < 5) {
            Effect2.texts[messageCount] = queuedTexts[0];
            Effect2 message = new Effect2((byte) 3, queuedX[0], queuedY[0], new int[]{messageCount, queuedPalettes[0], queuedFlags[0], queuedDirections[0]}, (short) -1);
            messages[messageCount] = message;
            messageCount++;
            messageDelay = 0;
            queuedCount--;
            for (int i = 0; i < queuedCount; i++) {
                queuedTexts[i] = queuedTexts[i + 1];
                queuedPalettes[i] = queuedPalettes[i + 1];
                queuedFlags[i] = queuedFlags[i + 1];
                queuedX[i] = queuedX[i + 1];
                queuedY[i] = queuedY[i + 1];
                queuedDirections[i] = queuedDirections[i + 1];
            }
            queuedTexts[queuedCount] = null;
            queuedPalettes[queuedCount] = 0;
            queuedFlags[queuedCount] = 0;
        }
        for (int i = 0; i < messageCount; i++) {
            messages[i].update();
            if (messages[i].life == 0) {
                messageCount--;
                messages[i] = messages[messageCount];
                messages[i].params[0] = i;
                Effect2.texts[i] = Effect2.texts[messageCount];
                messages[messageCount] = null;
                Effect2.texts[messageCount] = null;
                i--;
            }
        }
    }

    private static void drawMessages(Graphics graphics) {
        for (int i = 0; i < messageCount; i++) {
            messages[i].draw(graphics);
        }
    }

    public static void spawnDebris(int x, int y, int direction, int color, int frame, int frameRange, int count) {
        int startX = x;
        int startY = y;
        int baseAngle = 0;
        switch (direction) {
            case 3:
                baseAngle = 3072;
                startY += 2560;
                break;
            case 4:
                baseAngle = 2560;
                startX -= 1280;
                startY += 2560;
                break;
            case 5:
                baseAngle = 3584;
                startX += 1280;
                startY += 2560;
                break;
            case 6:
                baseAngle = 2048;
                startX -= 2560;
                break;
            case 7:
                baseAngle = 0;
                startX += 2560;
                break;
            default:
                break;
        }
        for (int i = 0; i < count; i++) {
            // Particles are capped at nine across all spawners; extras are skipped.
            if (particleCount >= 9) {
                return;
            }
            // The shift applies to the sum: a random value of 1 gives (1 + 1) << 8 = 512, and
            // odd-numbered particles add 256 for 768.
            int speed = (randomInt(2) < 0 ? -randomInt(2) : randomInt(2)) + 1 << 8;
            if ((i & 1) != 0) {
                speed += 256;
            }
            int angle = addAngle(baseAngle, randomInt(1024) - 512);
            // sin and cos are scaled by 4096, hence the >> 12. The vertical part is negated, so a
            // positive sine moves toward smaller y.
            int speedX = speed * sine(angle) >> 12;
            int speedY = -(speed * cosine(angle) >> 12);
            Effect2 particle = new Effect2((byte) 6, startX, startY, new int[]{speedX, speedY, color, 2}, (short) 62);
            if (frameRange <= 0) {
                particle.setAnimation((byte) frame);
            } else {
                particle.setAnimation((byte) (frame + randomInt(frameRange)));
            }
            particles[particleCount] = particle;
            particleCount++;
        }
    }

    private static void spawnBlockParticles(int x, int y, int color, int blockIndex, int amount) {
        int count = 0;
        Effect block = null;
        if (blockIndex < 0) {
            count = amount;
        } else if ((block = blocks[blockIndex]) != null) {
            count = (block.width * block.height + randomInt(5) + amount) * 4;
        }
        // For example, a 2x1 block with random 3 and amount 0 gives (2 + 3) * 4 = 20, which is cut
        // to 12.
        if (count < 4) {
            count = 4;
        } else if (count > 12) {
            count = 12;
        }
        int centerX = x + 1280;
        int centerY = y + 1280;
        for (int i = 0; i < count; i++) {
            if (particleCount >= 9) {
                return;
            }
            int speed = randomInt(2) + 1 << 8;
            if ((i & 1) != 0) {
                speed += 256;
            }
            // The directions spread evenly over 4096 angle units; eight particles lie 512 apart.
            int speedX = speed * cosine(4096 * i / count) >> 12;
            int speedY = speed * sine(4096 * i / count) >> 12;
            // Particles are only created while lastKeyState is non-negative; the loop still runs.
            if (lastKeyState >= 0) {
                // blockIndex -2 means no block, the palette's slot-8 colour and frames from 20. -1
                // keeps the given colour.
                if (blockIndex == -2) {
                    color = colorMap[worldIndex][8];
                }
                Effect2 particle = new Effect2((byte) 6, centerX, centerY, new int[]{speedX, speedY, color, 2}, (short) 62);
                particles[particleCount] = particle;
                particleCount++;
                int frame = randomInt(5) + 14;
                if (block != null) {
                    if (block.props[0] >= 6 && block.props[0] <= 9) {
                        frame = randomInt(12) + 2;
                    } else if (block.type == 10) {
                        frame = randomInt(4) + 20;
                    }
                } else if (blockIndex == -2) {
                    frame = randomInt(4) + 20;
                }
                particle.setAnimation((byte) frame);
                if ((randomInt(2) & 1) != 0) {
                    particle.nextFrame();
                }
            }
        }
    }

    private static void updateParticles() {
        for (int i = 0; i < particleCount; i++) {
            if (particles[i] != null) {
                particles[i].update();
                if (particles[i].life == 0) {
                    particleCount--;
                    particles[i] = particles[particleCount];
                    particles[particleCount] = null;
                    i--;
                }
            }
        }
    }

    private static void drawParticles(Graphics graphics) {
        // This resets a clip narrowed by other drawing, such as drawInvaders.
        graphics.setClip(0, 0, 240, 320);
        for (int i = 0; i < particleCount; i++) {
            if (particles[i] != null) {
                particles[i].draw(graphics);
            }
        }
    }

    private static void drawLock(Graphics graphics, int x, int y, int anchor) {
        try {
            if (lockImage == null) {
                lockImage = Image.createImage("/lock.png");
            }
            // The anchor bits are the MIDP Graphics constants (HCENTER 1, VCENTER 2, RIGHT 8,
            // BOTTOM 32). They are converted to a top-left position, hence anchor 0 below.
            if ((anchor & 1) != 0) {
                x -= lockImage.getWidth() >> 1;
            }
            if ((anchor & 8) != 0) {
                x -= lockImage.getWidth();
            }
            if ((anchor & 2) != 0) {
                y -= lockImage.getHeight() >> 1;
            }
            if ((anchor & 0x20) != 0) {
                y -= lockImage.getHeight();
            }
            if (lockImage != null) {
                graphics.drawImage(lockImage, x, y, 0);
            }
        } catch (Exception e) {
            lockImage = null;
        }
    }

    /**
     * drawMiniGameScreen uses panel 54 + miniGameId. Update and draw dispatch on
     * miniGameId, so it must hold the id passed here. Only id 1 has a game.
     */
    private static void startMiniGame(int game) {
        for (int i = 54; i < 59; i++) {
            messageQueued[i] = false;
        }
        switch (game) {
            case 1:
                loadInvaders();
                break;
            default:
                break;
        }
    }

    private static void updateMiniGame() {
        switch (miniGameId) {
            case 1:
                updateInvaders();
                break;
            default:
                break;
        }
    }

    private static void drawMiniGameScreen(Graphics graphics) {
        if (!miniGameActive) {
            return;
        }
        queueMessage(0, 0, 0, 0, 54 + miniGameId, null);
        switch (miniGameId) {
            case 1:
                drawInvaders(graphics);
                break;
            default:
                break;
        }
    }

    private static void drawMiniGameStatus(Graphics graphics) {
        switch (miniGameId) {
            case 1:
                drawInvadersStatus(graphics);
                break;
            default:
                break;
        }
    }

    private static void endMiniGame() {
        unloadInvaders();
    }

    private static void updateInvaders() {
        redrawFlags |= 7;
        // Flag 0x20 pauses play, but redraw flags are still set every tick.
        if ((players[0].flags & 0x20) != 0) {
            return;
        }
        ambientSprite.nextFrame();
        bonusShip.nextFrame();
        if (elapsedMillis > nextAmbientTime) {
            nextAmbientTime = elapsedMillis + (5000 + randomInt(5000));
            ambientSprite.setAnimation((byte) randomInt(3));
        }
        // With no held actor, nothing starts or advances.
        Enemy actor = enemies[0];
        switch (invaderState) {
            case 0:
                if (actor == null) {
                    return;
                }
                if (allInvadersGone()) {
                    invaderState = 2;
                    return;
                }
                if (playRunning) {
                    invaderState = 1;
                    // The first bonus ship comes 10000 after the start on the elapsedMillis clock.
                    nextBonusShipTime = elapsedMillis + 10000L;
                    return;
                }
                break;
            case 1:
                if (actor == null) {
                    return;
                }
                updateBonusShip();
                moveInvaders();
                return;
            case 2:
                unloadInvaders();
                selection = 0;
                setState(17);
                break;
            default:
                break;
        }
    }

    private static void updateBonusShip() {
        if (bonusShipActive) {
            // State 7 is the hit animation. The reward appears only when it finishes, at the
            // ship's last x.
            if (bonusShip.state == 7) {
                if (bonusShip.animationDone()) {
                    bonusShipActive = false;
                    bonusShip.setAnimation((byte) (5 + randomInt(2)));
                    int reward = randomInt(bonusShipRewards.length);
                    dropItem(bonusShipRewards[reward], bonusShipX, 16384, true);
                }
            } else if (bonusShipHit) {
                bonusShip.setAnimation((byte) 7);
            } else {
                bonusShipX += bonusShipSpeed;
                // the ship is gone once it leaves the screen on the far side
                if (bonusShipSpeed < 0 && bonusShipX < -5120 || bonusShipSpeed > 0 && 66560 < bonusShipX) {
                    bonusShipActive = false;
                }
            }
            // bonusShipHit lasts one update and is cleared whether used or not.
            bonusShipHit = false;
            return;
        }
        // This is only checked while no ship flies, and the delay counts from the spawn. If a
        // crossing outlasts it, the next ship starts as soon as this one is gone. A crossing from
        // -5120 to 66560 at 512 per tick takes about 140 ticks.
        if (elapsedMillis > nextBonusShipTime) {
            nextBonusShipTime = elapsedMillis + randomInt(10000);
            bonusShipActive = true;
            if ((randomInt(2) & 1) == 0) {
                bonusShipX = -5120;
                bonusShipSpeed = 512;
            } else {
                bonusShipX = 66560;
                bonusShipSpeed = -512;
            }
            bonusShip.setAnimation((byte) (5 + randomInt(2)));
        }
    }

    private static void moveInvaders() {
        boolean cleared = true;
        // fewer invaders left move faster
        int speed = 256;
        // invaderCount still holds last tick's total here and is recounted below.
        if (invaderCount < 10) {
            speed = 512;
        } else if (invaderCount < 20) {
            speed = 384;
        }
        int step;
        if (invadersMovingRight) {
            step = scaleByRate(speed);
        } else {
            step = -scaleByRate(speed);
        }
        // index flattens the 5x6 grid as row * 6 + col to match the 30-entry flag arrays. For
        // example, row 2, col 3 is index 15.
        int index = -1;
        invaderCount = 0;
        for (int row = 0; row < 5; row++) {
            for (int col = 0; col < 6; col++) {
                index++;
                if (invaders[row][col] != null) {
                    invaders[row][col].move(step, invadersHitEdge);
                    // Only invaders with params[1] >= 0 can touch the player. A touch costs that
                    // invader, sets player flag 0x20 (which pauses updateInvaders) and returns to
                    // waiting state 0.
                    if (invaders[row][col].params[1] >= 0 && invaders[row][col].hits(players[0])) {
                        invaders[row][col] = null;
                        players[0].setFlag(32);
                        resetKeyState();
                        resetRound();
                        invaderState = 0;
                        playRunning = false;
                    } else {
                        invaderCount++;
                        // A hit pending on consecutive ticks takes effect only every other tick.
                        // The first plays the sound and calls hit(); the next only clears
                        // invaderHitShown. A tick without a pending hit also clears it.
                        if (invaderHitPending[index]) {
                            invaderHitPending[index] = false;
                            if (!invaderHitShown[index]) {
                                SoundPlayer.play(2, 1);
                                invaderHitShown[index] = true;
                                invaders[row][col].hit();
                            } else {
                                invaderHitShown[index] = false;
                            }
                        } else {
                            invaderHitShown[index] = false;
                        }
                        // A negative params[1] marks a destroyed invader. It drops a reward when
                        // randomInt(2) returns 1 and is removed. Past y 81920 invaders vanish without
                        // reward.
                        if (invaders[row][col].params[1] < 0) {
                            if (randomInt(2) == 1) {
                                int reward = randomInt(invaderRewards.length);
                                dropItem(invaderRewards[reward], invaders[row][col].x, invaders[row][col].y, true);
                            }
                            invaders[row][col] = null;
                        } else if (invaders[row][col].y > 81920) {
                            invaders[row][col] = null;
                        }
                        // cleared turns false for every invader reaching this branch, even one
                        // nulled just above, so state 2 follows one tick after the last invader
                        // goes. An invader removed by touching the player does not count.
                        cleared = false;
                    }
                }
            }
        }
        if (cleared) {
            invaderState = 2;
            return;
        }
        // The edge flag is rebuilt after moving and read by move() on the next tick, so the
        // reaction lags one tick. Scanning stops at the first invader that sets it.
        invadersHitEdge = false;
        for (int row = 0; row < 5; row++) {
            for (int col = 0; col < 6; col++) {
                if (invaders[row][col] != null) {
                    invaders[row][col].checkEdge();
                    if (invadersHitEdge) {
                        break;
                    }
                }
            }
            if (invadersHitEdge) {
                return;
            }
        }
    }

    private static boolean allInvadersGone() {
        for (int row = 0; row < 5; row++) {
            for (int col = 0; col < 6; col++) {
                if (invaders[row][col] != null) {
                    return false;
                }
            }
        }
        return true;
    }

    public static boolean hitInvader(int x, int y, int width, int height) {
        // The ship's box is a 5120 square centred on (bonusShipX, 16384), where drawInvaders
        // places it: 16384 - 2560 = 13824. A ship hit returns without testing invaders, and at
        // most one invader is hit per call.
        if (bonusShipActive && rectOverlaps(x, y, width, height, bonusShipX - 2560, 13824, 5120, 5120)) {
            if (bonusShip.state != 7) {
                bonusShip.setAnimation((byte) 7);
            }
            return true;
        }
        for (int row = 0; row < 5; row++) {
            for (int col = 0; col < 6; col++) {
                if (invaders[row][col] != null && rectOverlaps(x, y, width, height, invaders[row][col].x, invaders[row][col].y, 5120, 2560)) {
                    invaders[row][col].hit();
                    return true;
                }
            }
        }
        return false;
    }

    private static void drawInvadersStatus(Graphics graphics) {
        drawStatusBar();
    }

    private static void drawInvaders(Graphics graphics) {
        graphics.setClip(5, 39, 230, 257);
        if (bonusShipActive) {
            bonusShip.setPosition(bonusShipX, 16384);
            bonusShip.draw(graphics);
        }
        for (int row = 0; row < 5; row++) {
            for (int col = 0; col < 6; col++) {
                if (invaders[row][col] != null) {
                    invaders[row][col].draw(graphics);
                }
            }
        }
        if (enemies[0] != null) {
            enemies[0].highlighted = true;
            enemies[0].draw(graphics);
            enemies[0].highlighted = false;
        }
    }

    /**
     * sprites[109] doubles as the loaded marker. The grid and the three 30-entry flag arrays
     * are only allocated while it is null, so unloadInvaders must keep clearing it or a reload
     * would reuse nulled flag arrays.
     */
    private static void loadInvaders() {
        if (sprites[109] == null) {
            loadResource("/sb", true);
            loadSprite(109, 9);
            clearResourceState();
            ambientSprite = new Effect2((byte) 1, 0, 0, new int[]{0, 0, 1}, (short) 109);
            invaders = new Effect2[5][6];
            bonusShip = new Effect2((byte) 1, 0, 0, new int[]{0, 0, 1}, (short) 109);
            invaderFlags = new boolean[30];
            invaderHitPending = new boolean[30];
            invaderHitShown = new boolean[30];
        }
        resetInvaders();
    }

    private static void resetInvaders() {
        invaderState = 0;
        invadersMovingRight = true;
        invadersHitEdge = false;
        int y = 20224;
        // Invaders start at (12160, 20224), columns 6400 and rows 5120 apart, so the last sits at
        // (44160, 40704). invaderRowTypes needs five entries.
        for (int row = 0; row < 5; row++) {
            for (int col = 0; col < 6; col++) {
                invaders[row][col] = new Effect2((byte) 13, 12160 + col * 6400, y, new int[]{invaderRowTypes[row]}, (short) 109);
            }
            y += 5120;
        }
        for (int i = 0; i < 30; i++) {
            invaderHitShown[i] = false;
        }
        bonusShipActive = false;
        nextAmbientTime = elapsedMillis + (5000 + randomInt(5000));
        ambientSprite.setAnimation((byte) randomInt(3));
        invaderCount = 30;
    }

    /**
     * The invaders grid stays allocated. Everything else is rebuilt by the next loadInvaders
     * because sprites[109] is null again.
     */
    private static void unloadInvaders() {
        sprites[109] = null;
        sprites[110] = null;
        ambientSprite = null;
        invaderFlags = null;
        invaderHitPending = null;
        invaderHitShown = null;
        bonusShip = null;
        System.gc();
    }

    public static void explode(int x, int y) {
        damageTiles(x, y);
        damageBlocks(x, y);
        pushActors(x, y);
        triggerSwitches(x, y);
        // The effect cell is given in tiles.
        spawnEffectAt((short) 67, 0, x / 2560, y / 2560, 0);
    }

    /**
     * Layer 0 is blockMap. Each further layer is mapLayers[layer - 1], shifted by entries 13 and 14
     * of its offsets. Maps are indexed [x][y], and negative entries hold no block.
     */
    private static void damageTiles(int x, int y) {
        int layers = 1;
        if (mapLayers != null) {
            layers = mapLayers.length + 1;
        }
        short[][] map = blockMap;
        for (int layer = 0; layer < layers; layer++) {
            int localX = x;
            int localY = y;
            if (layer > 0) {
                map = mapLayers[layer - 1];
                localX -= itemSpawns[layer - 1][13];
                localY -= itemSpawns[layer - 1][14];
            }
            int tileX = localX / 2560;
            int tileY = localY / 2560;
            // This covers a 5x5 tile square: damage is 40 at the centre and 20 at the corners (40
            // - 10 - 10).
            for (int tx = tileX - 2; tx <= tileX + 2; tx++) {
                if (tx >= 0 && tx < map.length) {
                    for (int ty = tileY - 2; ty <= tileY + 2; ty++) {
                        if (ty >= 0 && ty < map[0].length && map[tx][ty] >= 0) {
                            // damage falls off with the distance from the blast tile
                            updateTile(map[tx][ty], null,
                                    40 - Math.abs(tx - tileX) * 5
                                    - Math.abs(ty - tileY) * 5, 2);
                        }
                    }
                }
            }
            // This runs once per layer at the unshifted position. The 16 is clamped to 12, and the
            // cap of nine still applies.
            spawnBlockParticles(x, y, colorMap[worldIndex][8], -1, 16);
        }
    }

    private static void damageBlocks(int x, int y) {
        if (activeWaves != null) {
            for (int i = 0; i < activeWaves.length; i++) {
                Effect2 group;
                if ((group = activeWaves[i]) != null && group.members != null) {
                    for (int k = 0; k < group.members.length; k++) {
                        int blockIndex;
                        if ((blockIndex = group.members[k]) >= 0 && blocks[blockIndex] != null) {
                            damageBlock(blockIndex, x, y);
                        }
                    }
                }
            }
        }
    }

    private static void damageBlock(int blockIndex, int x, int y) {
        Effect block = blocks[blockIndex];
        int damage = 0;
        int left = x - 6400;
        int top = y - 6400;
        int width = 12800;
        int height = 12800;
        // The squares are 5, 3 and 1 tiles wide (12800, 7680, 2560), centred on the blast. Once
        // one misses the block, the smaller ones miss too. Applied damage is 20, 30 or 40.
        int ring = 0;
        // every smaller square around the blast that still overlaps the block adds damage
        while (ring <= 2 && rectOverlaps(left, top, width, height, block.x + block.offsetX, block.y + block.offsetY, block.width * 2560, block.height * 2560)) {
            damage += 10;
            left += 2560;
            top += 2560;
            width -= 5120;
            height -= 5120;
            ring++;
        }
        if (damage > 0) {
            updateTile(blockIndex, null, 10 + damage, 2);
        }
    }

    private static void pushActors(int x, int y) {
        // Squared distances are divided by 256 on both sides of each comparison.
        int centerX = x + 1280;
        int centerY = y + 9984;
        for (int i = 0; i < movableBlockCount; i++) {
            Enemy actor;
            int blockIndex = (actor = movableBlocks[i]).blockIndex;
            int radius = actor.radius;
            int dx = actor.x - centerX;
            int dy = actor.y - centerY;
            int distance;
            if ((distance = (dx * dx >> 8) + (dy * dy >> 8)) <= (radius + 7680) * (radius + 7680) >> 8) {
                int force = scaleByRate(1280);
                // The rings lie at radius plus 1, 2 and 3 tiles. Inner gives full force and 7
                // damage, middle 2/3 and 6, outer 1/3 and 5. Damage above 6 removes instead of
                // pushing, so the inner ring always removes when damage starts at 0 or more.
                if (distance > (radius + 5120) * (radius + 5120) >> 8) {
                    force /= 3;
                    blocks[blockIndex].hits += 5;
                } else if (distance > (radius + 2560) * (radius + 2560) >> 8) {
                    force = (force << 1) / 3;
                    blocks[blockIndex].hits += 6;
                } else {
                    blocks[blockIndex].hits += 7;
                }
                if (blocks[blockIndex].hits > 6) {
                    // Slot i is revisited, as after the swap-removals elsewhere here.
                    removeWave(i);
                    i--;
                } else {
                    actor.push(centerX, centerY, force);
                }
            }
        }
    }

    private static void triggerSwitches(int x, int y) {
        // This is the same 12800 square as damageBlock's outer ring. Only actors in state 2
        // fire, and params[0] names their block.
        int left = x - 6400;
        int top = y - 6400;
        for (int i = 0; i < actorCount; i++) {
            Effect2 trigger;
            if ((trigger = actors[i]).state == 2 && trigger.overlaps(left, top, 12800, 12800)) {
                blocks[trigger.params[0]].triggered = true;
            }
        }
    }
    public static int phase = 0;
    public static byte savedLives;
    public static long levelEndStart;
    public static byte[] wavePatternData;
    public static short[][] waveTiles;
    public static short[][] waveCellIds;
    public static int[] waveMembers;
    public static int waveMemberCount;
    public static int waveColumns;
    public static int waveVariantCount;
    public static int[] waveItemIds;
    public static int slideStep;
    public static int slidePause;
    public static int slidePausesLeft;
    public static int dataLimit;
    public static int dataMark;
    public static int endReason;
    public static int screenOffset;
    public static boolean blinkVisible;
    public static long lastBlinkTime;
    public static boolean loadingPending;
    public static boolean playTransitions;
    public static int overlayAlpha;
    public static int overlayTicks;
    public static int revealedChars;
    public static int backdropX;
    public static int messageTextY;
    public static int backdropStep;
    public static int messageTextStep;
    public static String lastMessage;
    public static int currentMessagePage;
    public static int messagePages;
    public static Image bgImage;

    private static void loadWaveStage() {
        try {
            pendingLayers = null;
            backLayers = null;
            layerACount = 0;
            backLayerCount = 0;
            // Candidate targets for members of type 20; one is picked at random in createWave.
            waveItemIds = new int[]{4, 4, 4, 1, 2, 3, 5, 6, 6, 6, 9, 9, 11, 12, 13, 15, 16, 1, 22, 24, 1, 1, 27, 28, 29, 30, 31, 1, 12, 15, 15, 10, 10};
            wavePatternData = readResourceChunk(82);
            // Header byte 0 is the column count and byte 1 the number of variants; & 0xff reads
            // them unsigned. Tile data starts at byte 4 and fills waveColumns * waveVariantCount bytes,
            // which is where the commands begin.
            waveColumns = wavePatternData[0] & 0xff;
            waveVariantCount = wavePatternData[1] & 0xff;
            screenCols = waveColumns;
            screenRows = 20;
            mapRows = new short[waveColumns][screenRows];
            blockMap = new short[waveColumns][screenRows];
            for (int i = 0; i < blockMap.length; i++) {
                for (int j = 0; j < blockMap[0].length; j++) {
                    // -1 marks an empty cell.
                    blockMap[i][j] = -1;
                }
            }
            scanCommands(wavePatternData, 4 + waveColumns * waveVariantCount);
        } catch (Exception e) {
            // Any read or parse failure leaves mapRows null.
            mapRows = null;
        }
    }

    private static void initWaves() {
        waveTiles = new short[waveColumns][1];
        waveCellIds = new short[waveColumns][1];
        waveMembers = new int[waveColumns];
        activeWaves = new Effect2[25];
        activeWaveCount = 0;
        blockTotal = 0;
        // Waves are placed 2560 apart counting down to 0; with waveParams[0] = 3 they spawn at
        // 5120, 2560 and 0.
        int n = waveParams[0] * 2560;
        for (int i = 0; i < waveParams[0]; i++) {
            spawnWave(n -= 2560);
        }
    }

    private static void updateWaves() {
        if (enemies[0] == null) {
            return;
        }
        if (activeWaveCount == 0) {
            spawnWave(0);
        } else {
            for (int i = 0; i < activeWaveCount; i++) {
                if (activeWaves[i].isDone()) {
                    wavesCleared++;
                    if (gameMode == 2 && wavesCleared > stats[5]) {
                        stats[5] = wavesCleared;
                    }
                    activeWaves[i] = null;
                    for (int k = i; k < activeWaveCount - 1; k++) {
                        activeWaves[k] = activeWaves[k + 1];
                        // Shifted waves take their new index as group, so every member's group
                        // always equals its wave's slot in activeWaves.
                        assignGroup(activeWaves[k], k);
                    }
                    // Step back so the wave just shifted into slot i is checked too.
                    i--;
                    activeWaveCount--;
                    activeWaves[activeWaveCount] = null;
                }
            }
            if (activeWaveCount > 0) {
                // Spawn a new wave once the first member of the newest one has moved far enough
                int[] ptActs = activeWaves[activeWaveCount - 1].members;
                for (int n = 0; n < ptActs.length; n++) {
                    if (ptActs[n] < 0) {
                        continue;
                    }
                    if (blocks[ptActs[n]].yPos > 2560) {
                        spawnWave(0);
                    }
                    break;
                }
            }
        }
        int a = 0;
        // Without playRunning the speed stays 0, so waves stand still.
        if (playRunning) {
            // Speed grows with goals cleared and is capped at waveParams[3], then scaled by frame
            // time. With 100 + 50 * 4 / 2 = 200 and a 50 ms frame, each wave moves 10 units this
            // frame. waveParams[4] must not be zero.
            int rawSpeed = waveParams[1] + waveParams[2] * wavesCleared / waveParams[4];
            a = (int) (frameDelta * (rawSpeed > waveParams[3] ? waveParams[3] : rawSpeed) / 1000L);
        }
        for (int i = 0; i < activeWaveCount; i++) {
            activeWaves[i].params[3] = a;
        }
    }

    private static void assignGroup(Effect2 wave, int g) {
        int[] ptActs = wave.members;
        for (int i = 0; i < ptActs.length; i++) {
            if (ptActs[i] < 0) {
                continue;
            }
            blocks[ptActs[i]].groupIndex = g;
        }
    }

    private static void spawnWave(int offsetY) {
        // At most 25 waves exist; further spawns are dropped.
        if (activeWaveCount >= activeWaves.length) {
            return;
        }
        int offsetX = randomInt(waveVariantCount);
        for (int i = 0; i < waveColumns; i++) {
            waveCellIds[i][0] = -1;
            waveTiles[i][0] = decodeTile(wavePatternData, 4, i, offsetX, waveColumns);
        }
        // Cells are tagged with a negative id derived from the wave index, so slot 0 still gets a
        // tag distinct from the -1 that marks an empty cell.
        buildCells(waveTiles, waveCellIds, -(activeWaveCount + 1));
        waveMemberCount = 0;
        short a = -1;
        for (int i = 0; i < screenCols; i++) {
            // Only consecutive repeats are merged; the same id in two separate runs is recorded
            // twice.
            if (waveCellIds[i][0] >= 0 && waveCellIds[i][0] != a) {
                a = waveCellIds[i][0];
                waveMembers[waveMemberCount++] = a;
            }
            // waveCellIds is cleared as it is read, so the next spawn starts from all -1.
            waveCellIds[i][0] = -1;
        }
        if (waveMemberCount > 0) {
            createWave(offsetY);
        }
    }

    private static void createWave(int offsetY) {
        Effect block = null;
        activeWaves[activeWaveCount] = new Effect2((byte) 12, 0, 0, new int[]{3, 0, 0, 0, 8, 0, 0, waveMemberCount, 0, 0, 0, 0}, (short) 0);
        // Computed before activeWaveCount is incremented, so the offset comes from the previous
        // newest wave.
        int baseY = offsetY + getWaveOffset();
        for (int i = 0; i < waveMemberCount; i++) {
            activeWaves[activeWaveCount].members[i] = waveMembers[i];
            block = blocks[waveMembers[i]];
            block.groupIndex = activeWaveCount;
            block.timer = 0;
            // Scale and row position are converted to the same 2560-per-row units used for yPos
            // everywhere else.
            block.scale *= 2560;
            block.yPos = block.yPos * 2560 + baseY;
            block.ready = false;
            if (block.props[0] == 20) {
                block.hiddenItems[0] = waveItemIds[randomInt(waveItemIds.length)];
            }
        }
        activeWaveCount++;
    }

    private static int getWaveOffset() {
        if (activeWaveCount > 0) {
            int[] ptActs = activeWaves[activeWaveCount - 1].members;
            for (int i = 0; i < ptActs.length; i++) {
                if (ptActs[i] < 0) {
                    continue;
                }
                // Only the fraction below 256 of the newest wave's first live member is kept, so a
                // new wave keeps the same sub-unit alignment as the one before it.
                return blocks[ptActs[i]].yPos % 256;
            }
        }
        return 0;
    }

    public static void forfeitRound() {
        // The 0x20 check and addFlags(32) use the same bit, so this runs at most once until the
        // bit is cleared.
        if ((players[0].flags & 0x20) == 0) {
            players[0].setFlag(32);
            resetRound();
            loseLife();
            endReason = 3;
            playRunning = false;
        }
    }

    private static void drawWaveHud(Graphics g) {
        drawLives();
        try {
            // A decoding failure only skips the label; the counter below is still drawn.
            sprites[1].drawString(new String(getTextBytes(519), "UTF-8"), 208, 4, 17);
        } catch (Exception e) {
        }
        sprites[2].drawString(String.valueOf(wavesCleared), 208, 14, 17);
    }

    private static void clearLevelData() {
        wavePatternData = null;
        waveItemIds = null;
        activeWaves = null;
        activeWaveCount = 0;
        waveTiles = null;
        waveCellIds = null;
        waveMembers = null;
        waveParams = null;
    }

    private static void updatePlayers() {
        if (players[2] != null) {
            if ((players[2].flags & 0x20) != 0) {
                enemies[ballCount] = new Enemy(30720, 70144, computeBallSpeed() / 3, computeBallSpeed(), (byte) 0);
                enemies[ballCount].active = true;
                enemies[ballCount].attachedPaddle = players[0];
                catchCount++;
                ballCount++;
                // Setting flags to 1 clears the 0x20 bit, so one enemy is spawned per flag.
                players[2].flags = 1;
                players[2].x = 30720;
                players[0].x = 30720;
            }
            for (int i = 2; i < 4; i++) {
                if (players[i] != null) {
                    players[i].update();
                }
            }
            if (playRunning) {
                if (aiDelay <= 0 && ballCount > 0) {
                    if (players[2].flags != 32) {
                        int targetX = players[2].x + aiAimOffsets[aiLevel];
                        if (aiAimFlipped) {
                            targetX = players[2].x - aiAimOffsets[aiLevel];
                        }
                        // A 512-unit dead zone on each side keeps players[2] from jittering once
                        // it is close to the first enemy.
                        if (targetX - enemies[0].x > 512) {
                            players[2].x -= speedTable[aiLevel];
                            players[2].dir = -1;
                        } else if (targetX - enemies[0].x < -512) {
                            players[2].x += speedTable[aiLevel];
                            players[2].dir = 1;
                        }
                        // Read as 8-bit fixed point the bounds are 5 and 235, the same horizontal
                        // limits as the play-area clip in drawLevelClear.
                        if (players[2].x - (players[2].width >> 1) < 1280) {
                            players[2].x = 1280 + (players[2].width >> 1);
                            players[2].dir = 0;
                        } else if (players[2].x + (players[2].width >> 1) > 60160) {
                            players[2].x = 60160 - (players[2].width >> 1);
                            players[2].dir = 0;
                        }
                    }
                    if (players[3] != null) {
                        // players[3] always follows players[2] exactly.
                        players[3].x = players[2].x;
                        players[3].dir = players[2].dir;
                    }
                } else {
                    aiDelay--;
                }
            }
            if (ballCount > 0) {
                for (int i = 0; i < ballCount; i++) {
                    if (enemies[i].hp > 0) {
                        continue;
                    }
                    for (int k = 2; k < 4; k++) {
                        if (players[k] == null) {
                            continue;
                        }
                        if (enemies[i].hitFlags[k] && enemies[i].bounceOff(players[k], (enemies[i].x - players[k].x) * 2 * enemies[i].speed / players[k].width, false)) {
                            players[k].hitFlash = true;
                            players[k].shakeOffset = 3;
                            players[k].shakeStep = -1;
                        }
                    }
                }
            }
        }
        if (ballCount > 0) {
            for (int i = 0; i < ballCount; i++) {
                // 9984 is 39 << 8; read as 8-bit fixed point that is the top of the play area
                // clipped in drawLevelClear, so an enemy goes once it is fully above it.
                if (enemies[i].y + enemies[i].size < 9984) {
                    // Removal swaps the last enemy into slot i and rechecks that slot; with none
                    // left there is nothing to swap.
                    ballCount--;
                    if (ballCount > 0) {
                        enemies[i] = enemies[ballCount];
                        i--;
                    }
                    enemies[ballCount] = null;
                }
            }
            if (ballCount == 0) {
                playRunning = false;
                roundsWon++;
                dirtyFlags |= 2;
                players[2].setFlag(32);
                // The return skips the check below, so the switch to state 17 after the third
                // round happens on a later frame.
                return;
            }
        } else {
            playRunning = false;
            if ((players[2].flags & 0x20) != 0) {
                for (int i = 0; i < 2; i++) {
                    if (players[i] != null) {
                        players[i].x = 30720;
                    }
                }
            } else if ((players[0].flags & 0x20) == 0) {
                players[0].setFlag(32);
                resetRound();
                if (mode >= 3) {
                    endReason = 3;
                }
            }
        }
        if (roundsWon >= 3) {
            levelEndStart = 0L;
            phase = 0;
            setState(17);
        }
    }

    private static void showScore() {
        sprites[1].drawString(new StringBuffer().append(roundsWon).append(" : ").append(mode).toString(), 120, 19, 3);
    }

    private static void drawTopPaddles(Graphics g) {
        for (int i = 2; i < 4; i++) {
            if (players[i] == null) {
                continue;
            }
            players[i].draw(g, true);
        }
    }

    private static void initPlayer() {
        // players[2] is created once and kept; the counters are reset on every call.
        if (players[2] == null) {
            players[2] = new Player(false);
            players[2].y = 10496;
            players[2].setFlag(1);
        }
        mode = 0;
        roundsWon = 0;
    }

    private static void loadTextTable(int i, byte[] tiles, byte[] table) {
        packedData[i] = tiles;
        if (table != null) {
            // The table is little-endian: two count bytes, then count 16-bit offsets; bytes 03 00
            // give three entries read from bytes 2 to 7.
            int count = (table[0] & 0xff) | ((table[1] & 0xff) << 8);
            packedIndices[i] = new short[count];
            for (int k = 0; k < count; k++) {
                packedIndices[i][k] = (short) ((table[k * 2 + 2] & 0xff) + ((table[k * 2 + 3] & 0xff) << 8));
            }
        } else {
            buildTextIndex(i);
        }
    }

    private static void unloadTextTable(int i) {
        packedIndices[i] = null;
        packedData[i] = null;
        // Only a hint; the chunk is released once no other references remain.
        System.gc();
    }

    // Records the offset after every 0 terminator; codes 1 and 2 skip the byte that follows them
    private static void buildTextIndex(int i) {
        int len = packedData[i].length;
        int count = 0;
        // First pass only counts terminators so the table can be sized exactly before the second
        // pass fills it.
        for (int pos = 0; pos < len; pos++) {
            byte a;
            if ((a = packedData[i][pos]) == 1 || a == 2) {
                pos++;
            } else if (a == 0) {
                count++;
            }
        }
        packedIndices[i] = new short[count];
        int slot = 0;
        for (int pos = 0; pos < len; pos++) {
            byte a;
            if ((a = packedData[i][pos]) == 1 || a == 2) {
                pos++;
            } else if (a == 0) {
                // The stored offset points past the terminator, at the start of the next entry.
                // Storing it as a short limits a chunk to 65535 bytes before offsets wrap.
                packedIndices[i][slot++] = (short) (pos + 1);
            }
        }
    }

    private static byte[] concatBytes(byte[] first, byte[] second) {
        int firstLength = 0;
        int secondLength = 0;
        // A null input counts as empty; two nulls give a zero-length array.
        if (first != null) {
            firstLength = first.length;
        }
        if (second != null) {
            secondLength = second.length;
        }
        byte[] buffer = new byte[firstLength + secondLength];
        if (first != null) {
            System.arraycopy(first, 0, buffer, 0, firstLength);
        }
        if (second != null) {
            System.arraycopy(second, 0, buffer, firstLength, secondLength);
        }
        return buffer;
    }

    private static byte[] concatString(byte[] prefix, String suffix) {
        try {
            // Returns null on failure, including a null string.
            return concatBytes(prefix, suffix.getBytes("UTF-8"));
        } catch (Exception e) {
            return null;
        }
    }

    // Returns entry i of the text table, or a single space when it is unavailable
    public static byte[] getTextBytes(int i) {
        if (packedData[0] == null || i < 0 || i >= packedIndices[0].length) {
            byte[] space = new byte[1];
            space[0] = (byte) ' ';
            return space;
        }
        int start = (i == 0 ? 0 : packedIndices[0][i - 1] & 0xFFFF);
        // Entries in packedIndices[0] hold the offset just past each terminator, so entry i runs from
        // the previous entry's offset up to its own, minus the terminator byte. The 0xFFFF mask
        // reads offsets above 32767 as unsigned.
        int len = (packedIndices[0][i] & 0xFFFF) - start - 1;
        // An empty entry returns null rather than an empty array; getText then fails in the String
        // constructor and yields "???".
        if (len == 0) {
            return null;
        }
        byte[] s = new byte[len];
        System.arraycopy(packedData[0], start, s, 0, len);
        return s;
    }

    private static String getText(int i) {
        try {
            return new String(getTextBytes(i), "UTF-8");
        } catch (Exception e) {
            return "???";
        }
    }

    private static void setState(int newState) {
        // Re-entering the current state is ignored, so none of the resets below run.
        if (newState == currentState) {
            return;
        }
        int oldState = currentState;
        currentState = newState;
        loadingPending = false;
        blinkVisible = false;
        lastBlinkTime = 0L;
        redrawFlags = -1;
        animTick = 0;
        elapsedMillis = 0L;
        // When playTransitions is off, the timers start at 5000 so time-based intros count as already
        // finished.
        if (!playTransitions) {
            animTick = 5000;
            elapsedMillis = 5000L;
            playTransitions = true;
        }
        alpha = 0;
        switch (newState) {
            case 1:
            case 13: {
                SoundPlayer.stop();
                resumeTrack = -1;
                resetStateStack();
                elapsedMillis = 5000L;
                animTick = 1;
                playTransitions = false;
                rightSoftKey = 3;
                leftSoftKey = 3;
                loadPhase = -1;
                dirtyFlags |= 2;
                return;
            }
            case 2: {
                if (!SoundPlayer.isPlaying(12)) {
                    SoundPlayer.stop();
                    System.out.println("Title sound is playing....11111111111");
                    SoundPlayer.play(12, 1);
                }
                break;
            }
            case 3: {
                if (currentIds != null) {
                    // The cursor is restored from the last two entries of currentIds.
                    rightSoftKey = currentIds[currentIds.length - 2];
                    leftSoftKey = currentIds[currentIds.length - 1];
                }
                if (currentIds == mainMenuEntries && oldState == 26) {
                    loadingPending = true;
                    return;
                }
                break;
            }
            case 6: {
                elapsedMillis = 5000L;
                return;
            }
            case 14: {
                if (!SoundPlayer.isPlaying(stageMusic)) {
                    SoundPlayer.stop();
                    SoundPlayer.play(stageMusic, 0);
                }
                lastTickTime = System.currentTimeMillis();
                rightSoftKey = 3;
                leftSoftKey = 57;
                dirtyFlags |= 0x20;
                return;
            }
            case 15: {
                revealedChars = 0;
                // Precedence makes this (240 + width) << 8, not 240 + (width << 8); with a
                // 100-pixel-wide image it gives 340 << 8 = 87040.
                backdropX = 240 + bgImage.getWidth() << 8;
                backdropStep = (bgImage.getWidth() << 8) / 10;
                messageTextY = -19456;
                messageTextStep = 1996;
                try {
                    byte[] message = lastMessage.getBytes("UTF-8");
                    sprites[1].setLineSpacing(3);
                    // If wrapping throws, lastLines keeps whatever it held before.
                    Sprite.lastLines = sprites[1].wrapText(message, 140);
                } catch (Exception e) {
                }
                currentMessagePage = 0;
                // Rounds up to whole groups of ten: 25 gives 3, 30 gives 3.
                messagePages = Sprite.lastLines[0] / 10 + 1;
                if (Sprite.lastLines[0] % 10 == 0) {
                    messagePages--;
                }
                leftSoftKey = 61;
                return;
            }
            case 16: {
                screenOffset = -76800;
                playTransitions = true;
                rightSoftKey = 3;
                leftSoftKey = 55;
                return;
            }
            case 17: {
                if (gameMode == 9) {
                    savedLives = lives;
                }
                rightSoftKey = 3;
                leftSoftKey = 3;
                slideStep = 0;
                slidePause = -1;
                dataLimit = -180;
                dataMark = 420;
                slidePausesLeft = 2;
                levelEndStart = 0L;
                keysPressed = 0;
                SoundPlayer.play(21, 1);
                return;
            }
            case 19: {
                rightSoftKey = 3;
                leftSoftKey = 55;
                return;
            }
            case 20:
            case 21: {
                elapsedMillis = 5000L;
                animTick = 1;
                rightSoftKey = 3;
                leftSoftKey = 55;
                bonusScore = 0;
                // 15 points when ballLost is false, plus 45 or 23 by mode; in mode 9 with
                // gemPending the 45 requires the unlock.
                if (!ballLost) {
                    bonusScore += 15;
                }
                if (gameMode == 9) {
                    if (gemPending) {
                        if (unlocked[difficulty5]) {
                            bonusScore += 45;
                        }
                    } else {
                        bonusScore += 45;
                    }
                } else {
                    bonusScore += 23;
                }
                levelEndStart = System.currentTimeMillis();
                return;
            }
            case 24: {
                overlayAlpha = 0;
                overlayTicks = 0;
                return;
            }
            case 26: {
                resetStateStack();
                if (flags[0] == 0) {
                    flags[0] = 1;
                }
                if ((oldState == 3 || oldState == 4) && currentIds == mainMenuEntries) {
                    loadingPending = true;
                }
                SoundPlayer.stop();
                SoundPlayer.play(4, 1);
                SoundPlayer.play(13, -1);
                resumeTrack = -1;
                return;
            }
            case 27: {
                dirtyFlags |= 2;
                overlayAlpha = 0;
                overlayTicks = 0;
                return;
            }
            case 28: {
                resumeTrack = -1;
                // paintShop draws bgImage, which the menu loader releases.
                loadBackground(0);
                System.out.println(" GAMESTATE.SHOP:..");
                SoundPlayer.stop();
                SoundPlayer.play(4, 1);
                SoundPlayer.play(14, -1);
                return;
            }
            case 29: {
                // paintUpgrades draws the icons of all 20 slots, sprites 22 to 41 (the chunks
                // loadStage takes a level's one icon from).
                loadResource("/sm", true);
                for (int i = 0; i < 20; i++) {
                    loadSprite(22 + i, 10 + i);
                }
                clearResourceState();
                return;
            }
            case 32:
            case 33: {
                loadBackgroundImage(newState);
                return;
            }
            default:
                break;
        }
    }

    private void updateLevelClear() {
        itemTimeLeft = 0L;
        if (slidePause == -1) {
            slideStep++;
            // dataLimit climbs 30 per step from -150 at slideStep = 1 and reaches 120 at slideStep = 10;
            // dataMark falls from 690 and reaches 120 at slideStep = 20.
            dataLimit = 120 - (10 - slideStep) * 30;
            dataLimit = dataLimit > 120 ? 120 : dataLimit;
            dataMark = 120 + (20 - slideStep) * 30;
            dataMark = dataMark < 120 ? 120 : dataMark;
            // At slideStep 10 and 20 there is an 11-frame pause and slidePausesLeft drops, taking it from 2
            // to 0.
            if (slideStep != 0 && slideStep < 30 && slideStep % 10 == 0) {
                slidePause = 11;
                slidePausesLeft--;
            }
        } else {
            slidePause--;
        }
        // A key press after the first second jumps straight to the final values; if they are
        // already final, levelEndStart is moved back so the 4000 ms window ends at once.
        if (keysPressed != 0 && elapsedMillis > 1000L) {
            if (slidePausesLeft == 0 && slidePause == -1) {
                levelEndStart = System.currentTimeMillis() - 5000L;
            } else {
                slideStep = 30;
                dataLimit = 120;
                dataMark = 120;
                slidePausesLeft = 0;
                slidePause = -1;
            }
            keysPressed = 0;
        }
        // A levelEndStart below 1000 means it was cleared to 0, so the window starts now.
        if (levelEndStart < 1000L) {
            levelEndStart = System.currentTimeMillis();
        } else if (System.currentTimeMillis() - levelEndStart < 4000L) {
            // levelEndStart also serves as a frame counter for the particle cadence below, moving the
            // window end by 1 ms per frame.
            levelEndStart++;
            // nextInt() % n can be negative, so positions spread on both sides of the centre
            // value.
            int x = 30720 + random.nextInt() % 29440;
            int y = 37888 + random.nextInt() % 32896;
            if (levelEndStart % 4L == 0L) {
                spawnBlockParticles(x, y, colorMap[worldIndex][9], -1, 16);
            }
            if (levelEndStart % 10L == 0L) {
                spawnBlockParticles(30720 + random.nextInt() % 29440, 37888 + random.nextInt() % 32896, colorMap[worldIndex][8], -2, 10);
            }
            if (System.currentTimeMillis() - levelEndStart < 1000L && players != null && players[0] != null && elapsedMillis > 3000L) {
                players[0].dir = 5000;
                players[0].update();
            }
        } else if (players != null && players[0] != null && players[0].x <= 87040) {
            players[0].dir = 5000;
            players[0].update();
        } else {
            if (gameMode == 10) {
                phase = 3;
            } else if (gameMode != 9) {
                phase = 4;
            } else {
                phase = 0;
            }
            switch (phase) {
                case 0: {
                    updateStats();
                    // A difficulty5 with remainder 6 mod 7 leads to state 21, except for 55.
                    if (!miniGameActive && (difficulty5 == 55 || difficulty5 % 7 != 6)) {
                        setState(20);
                    } else {
                        setState(21);
                    }
                    if (!ballLost) {
                        addScore(2000 * (worldIndex + 1));
                    }
                    break;
                }
                case 3:
                case 4: {
                    updateStats();
                    advanceStep();
                    break;
                }
                default:
                    break;
            }
            levelEndStart = System.currentTimeMillis();
        }
        updateBullets();
        updateParticles();
    }

    private static void drawLevelClear(Graphics g) {
        applyClip(g);
        // The background and map use the full screen; sprites and effects are clipped to the play
        // area 5 to 235 wide below the HUD.
        g.setClip(0, 0, 240, 320);
        drawBoard(g);
        drawSprites(g, false);
        g.setClip(5, 39, 230, 257);
        players[0].draw(g, false);
        drawBullets(g);
        drawParticles(g);
        g.setClip(0, 39, 240, 257);
        Sprite.textStyle = 0;
        g.setClip(0, 0, 240, 320);
        drawHudPanel(g);
        if (miniGameActive) {
            drawOpeningBand(g, 1, 0, 180, 160, false, false);
        } else {
            drawOpeningBand(g, 1, 0, 130, 160, false, false);
        }
        // Texts and cursor stay hidden for the first second of the state.
        if (elapsedMillis < 1000L) {
            return;
        }
        try {
            sprites[2].drawString(new String(getTextBytes(153), "UTF-8"), 120, 145, 3);
            if (miniGameActive) {
                sprites[1].drawString(new String(getTextBytes(206), "UTF-8"), 120, 175, 3);
            } else {
                String t = "";
                try {
                    if (gameMode == 9) {
                        // In mode 9 the shown number is difficulty5 % 7 + 1, giving 1 to 7.
                        t = new StringBuffer().append(new String(getTextBytes(104), "UTF-8")).append(" ").append(difficulty5 % 7 + 1).append(" ").append(new String(getTextBytes(562), "UTF-8")).toString();
                    } else {
                        t = new StringBuffer().append(new String(getTextBytes(104), "UTF-8")).append(" ").append(roundNumber).append(" ").append(new String(getTextBytes(562), "UTF-8")).toString();
                    }
                } catch (Exception e) {
                }
                sprites[1].drawString(t, 120, 175, 3);
            }
        } catch (Exception e) {
        }
        drawBottomBar(g, rightSoftKey, leftSoftKey);
    }
  public static boolean[] newlyUnlocked;

  public static byte startCount;
  public static int stateAfterMessage = 16;
  public static byte[] itemState;
  public static int clearedGroup;
  public static long loadEndTime;

  private static void advanceStep() {
    bankedScore = currentScore;
    if (miniGameActive) ++stats[16];
    if (gemPending) {
      unlocked[difficulty5] = true; // nivel que se está jugando actualmente
      newlyUnlocked[difficulty5 % 7] = true;
      gemPending = false;
    }
    // bonusItem is 1-based and 0 means none. A params value of 52 marks blocked[0].
    if (bonusItem > 0) {
      blocked[bonusItem - 1] = true;
      bonusItem = 0;
    }
    // This test runs before the phase 3 test, so level 1 always goes to state 33, whatever the
    // phase.
    if(difficulty5 == 1)
    {
        SoundPlayer.stop();
        setState(33);
        return;
    }
    if (phase == 3) {
        setState(1);
        playTransitions = true;
        return;
    }
    // más niveles por jugar?
    if (difficulty5 < 56) {
        // Each group of 7 levels keeps its progress in flags[level / 7], which is only ever
        // raised. Example: level 9 is group 1, slot 2, so flags[1] becomes 4 if it was 3 or lower.
        if (flags[difficulty5 / 7] <= difficulty5 % 7 + 1 && gameMode == 9)
            flags[difficulty5 / 7] = (short) (difficulty5 % 7 + 2);
        // último nivel de un grupo de 7 (salvo el 55)
        if (difficulty5 % 7 == 6 && difficulty5 != 55) {
            if (miniGameId < 7) hits = difficulty5 + 1;
            // Read before flags[group] is set to 10, so clearedGroup is the group only the first
            // time that group is completed.
            if (flags[difficulty5 / 7] < 10)
                clearedGroup = difficulty5 / 7;
            else
                clearedGroup = -1;
            flags[difficulty5 / 7] = 10;
            switch (clearedGroup) {
                // 0 .. 6
                case 0: case 1: case 2: case 3: case 4: case 5: case 6:
                    flags[clearedGroup + 1] = 1;
                    worldIndex++;
                    break;
                case 7:
                    gameCompleted = true;
            }
            // The clamp runs after the switch, so the switch still sees groups 4-6.
            if(clearedGroup >= 4)
                clearedGroup = -1;
            if (gameMode == 9) {
                setState(1);
                loadTarget = 1;
                if (gameCompleted)
                    loadTarget = 2;
            }
            return;
        }
        else
        if (difficulty5 == 55) {
            flags[difficulty5 / 7] = 10;
        }
        // Outside modes 9 and 10, play goes back to level 1 instead of continuing.
        if (gameMode != 9 && gameMode != 10)
            difficulty5 = 1;
        else
            ++difficulty5;
        setState(13);
        loadPhase = 9;
        return;
    }
    if (difficulty5 == 56) {
        int column;
        // The last flag is read before it is overwritten below, so column is 8 only on the first
        // pass.
        if(flags[flags.length - 1] < 10)
            column = difficulty5 / 7;
        else
            column = -1;
        if(column == 8)
            gameCompleted = true;
        if (gameMode == 9) {
            setState(1);
            loadTarget = 1;
            if (gameCompleted)
                loadTarget = 2;
        }
        flags[flags.length - 1] = 10;
        return;
    }
    setState(1);
    loadTarget = 1;
  }

  private void tallyLeftovers() {
    // The level ends on any key in the mask, or when all three lists are empty. Leftover items are
    // converted to score here.
    if ((keysPressed & 0x80810) != 0 || ballCount == 0 && activeEffectCount == 0 && fallingItemCount == 0) {
      if(ballCount != 0)
      {
          addScore(ballCount * 1000);
      }
      for(int i = 0; i < fallingItemCount; i++)
      {
          if(pickups[i].params[0] == 51)
          {
              gemPending = true;
              addScore(1500L);
          } else
          if(pickups[i].params[0] > 51)
          {
              bonusItem = pickups[i].params[0] - 51;
              addScore(1500L);
          } else
          {
              addScore(300L);
          }
      }
      phase = 0;
      setState(17);
    }
    // At most one entry is removed per tick. This loop fires on ticks where animTick % 3 == 0, and
    // the next one on % 3 == 2, so they never remove in the same tick.
    for(int i = ballCount - 1; i >= 0; i--)
    {
        if(enemies[i] != null && animTick % 3 == 0 && animTick > 1)
        {
            enemies[i] = null;
            ballCount--;
            addScore(1000L);
            break;
        }
    }

    for(int i = fallingItemCount - 1; i >= 0; i--)
    {
        if(pickups[i] != null && pickups[0].params[8] == 0 && animTick % 3 == 2)
        {            
            if(pickups[i].params[0] == 51)
            {
                gemPending = true;
                addScore(1500L);
            } else
            if(pickups[i].params[0] > 51)
            {
                bonusItem = pickups[i].params[0] - 51;
                addScore(1500L);
            } else
            {
                addScore(300L);
            }
            uncaughtItemCount--;
            coinCount++;
            fallingItemCount--;
            pickups[i] = null;
            break;
        }
    }

    for(int i = 0; i < ballCount; i++)
    {
        if(enemies[i].active)
            enemies[i].update(i);
    }

    // Turning is skipped while bit 0x20 is set on player 0. Mask 0x404 takes precedence over
    // 0x1008.
    if((players[0].flags & 0x20) == 0)
    {
        if((keysHeld & 0x404) != 0)
        {
            for(int j = 0; j < 2; j++)
                if(players[j] != null)
                    players[j].move(false);

        } else
        if((keysHeld & 0x1008) != 0)
        {
            for(int k = 0; k < 2; k++)
                if(players[k] != null)
                    players[k].move(true);

        }
    }
    for(int l = 0; l < 2; l++)
        if(players[l] != null)
            players[l].update();

    // Speed decays geometrically each tick up to tick 20. Example: 100 at tick 5 becomes 100*15/20
    // = 75. At tick 20 the factor is 0.
    if(animTick <= 20)
    {
        for(int n = 0; n < ballCount; n++)
        {
            enemies[n].speed = enemies[n].speed * (20 - animTick) / 20;
            if(animTick >= 20)
                enemies[n].speed = 0;
            enemies[n].move();
        }

    }
    updateItems();

    updateBullets();

    updateEffects();

    updateTimer();

    updateShots();
    updateSprites();
    updateMovableBlocks();
  }

  private void paintFrame(Graphics g) {
    drawGame(g);
  }

  private void runLoadingPhase() {
    // Loading takes one step per animTick value. Values 3 and any unlisted value do nothing.
    switch (animTick) {
      case 1:
        if (sprites == null) sprites = new Sprite[115];
        loadResource("/d1", true);
        loadSprite(0, 0);
        clearSoundFlag();
        checkPlatform();
        SoundPlayer.play(26, 1);
        version = GloftBLB2.instance.getAppProperty("MIDlet-Version");
        break;
      case 2:
        // If creating the buffer throws, the exception is swallowed and backBuffer stays null.
        try {
          backBuffer = Image.createImage(240, 320);
          backGraphics = backBuffer.getGraphics();
          backGraphics.setClip(0, 0, 240, 320);
          // setColor ignores the top byte, so only 0x0F1F4B is used.
          backGraphics.setColor(0xFF0F1F4B);
          backGraphics.fillRect(0, 0, 240, 320);
        } catch (Exception e4) { }
      break;
      case 4:
        loadSprite(1, 1);
        loadSprite(2, 2);
      break;
      case 5:
        loadSprite(3, 3);
        // Loaded between sprites 3 and 5, so this keeps the resource read order.
        Sprite.sharedData = readResourceChunk(14);
        loadSprite(5, 5);
      break;
      default:
      break;
      case 6:
        loadSprite(6, 6);
        loadTrigTables();
        loadColorTheme(10);
        break;
      case 7:
        unlocked = new boolean[100];
        for(int i = 0; i < unlocked.length; i++)
            unlocked[i] = false;
        blocked = new boolean[40];
        for(int j = 0; j < blocked.length; j++)
            blocked[j] = false;
        startCount = 3;
        initMessages();
        itemState = new byte[18];
        initStats();
        // In busy mode the game always starts from level 0 and later shows the alternate menu. In
        // that mode the sound flags below are left untouched.
        if (busy)
            selectedLanguage = 0;
        loadLanguage(selectedLanguage);
        loadEndTime = System.currentTimeMillis();
        bootPhase = 5;
        break;
    }
    // tras 3 segundos de carga se pasa al menú
    if (bootPhase == 5 && System.currentTimeMillis() - loadEndTime > 3000L) {
      if (busy) {
          setState(3);
          setMenu(firstRunMenu,1);
          return;
      }
      setState(3);
      setMenu(soundPromptEntries, 2);
      SoundPlayer.enabled = false;
      SoundPlayer.ready = false;
    }
  }

  private static void paintBootLogo(Graphics g) {
    if (sprites == null) return;
    if (sprites[0] == null) return;
    g.setColor(0xFFFFFF);
    g.fillRect(0, 0, 240, 320);
    sprites[0].drawFrame(g, 8, 120, 160, 0);
  }

  private static void moveLayer(int k) {

      int horizontal = 0;
      int vertical = 0;
      int direction = 1;

      switch(itemSpawns[k][12])
      {
      case 0:
          horizontal = itemSpawns[k][5] - itemSpawns[k][3] << 8;
          vertical = itemSpawns[k][6] - itemSpawns[k][4] << 8;
          direction = 1;
          break;

      case 1:
          horizontal = itemSpawns[k][7] - itemSpawns[k][5] << 8;
          vertical = itemSpawns[k][8] - itemSpawns[k][6] << 8;
          direction = 2;
          break;

      case 2:
          horizontal = itemSpawns[k][9] - itemSpawns[k][7] << 8;
          vertical = itemSpawns[k][10] - itemSpawns[k][8] << 8;
          direction = 3;
          break;

      case 3:
          // When the loop flag is set, the last leg heads back to the first waypoint. Otherwise it
          // turns back toward waypoint 2.
          if(itemSpawns[k][11] == 1) {
              horizontal = itemSpawns[k][3] - itemSpawns[k][9] << 8;
              vertical = itemSpawns[k][4] - itemSpawns[k][10] << 8;
              direction = 0;
              break;
          }
          horizontal = itemSpawns[k][7] - itemSpawns[k][9] << 8;
          vertical = itemSpawns[k][8] - itemSpawns[k][10] << 8;
          direction = 2;
          break;

      case 10:
          horizontal = itemSpawns[k][5] - itemSpawns[k][7] << 8;
          vertical = itemSpawns[k][6] - itemSpawns[k][8] << 8;
          direction = 1;
          break;

      case 11:
          horizontal = itemSpawns[k][3] - itemSpawns[k][5] << 8;
          vertical = itemSpawns[k][4] - itemSpawns[k][6] << 8;
          direction = 0;
          break;
      }

      // Positions in [13] and [14] are 8.8 fixed point, while waypoints [3..10] are whole units.
      // The segment ends once both axes are within 2 units of the waypoint picked by direction.
      int distX = (itemSpawns[k][13] >> 8) - itemSpawns[k][3 + 2 * direction];
      if(distX < 0)
          distX = -distX;
      int distY = (itemSpawns[k][14] >> 8) - itemSpawns[k][4 + 2 * direction];
      if(distY < 0)
          distY = -distY;
      // sin desplazamiento o ya en el punto: pasa al siguiente tramo
      if((horizontal == 0 && vertical == 0) || (distX < 2 && distY < 2))
      {
          itemSpawns[k][12]++;
          itemSpawns[k][13] = itemSpawns[k][3 + 2 * direction] << 8;
          itemSpawns[k][14] = itemSpawns[k][4 + 2 * direction] << 8;
          if(itemSpawns[k][12] == 4)
          {
              if(itemSpawns[k][11] == 1)
              {
                  itemSpawns[k][12] = 0;
                  return;
              } else
              {
                  itemSpawns[k][12] = 10;
                  return;
              }
          }
          if(itemSpawns[k][12] == 12)
          {
              itemSpawns[k][12] = 0;
              return;
          } else
          {
              return;
          }
      }
      // The longer axis moves by speed [2] per second. Example: speed 60 with frameDelta 50 ms
      // adds 60*50*256/1000 = 768, which is 3 units. Because one axis is nonzero here, the divisor
      // is never 0.
      if((horizontal < 0 ? -horizontal : horizontal) >= (vertical < 0 ? -vertical : vertical))
      {
          // Slope of the minor axis in 8.8. Example: dx 4 and dy 2 units give 512*... = 2*256/4 =
          // 128.
          int slopeY = vertical / (horizontal >> 8);
          if(horizontal < 0)
          {
              itemSpawns[k][13] -= (itemSpawns[k][2] * frameDelta << 8) / 1000L;
          } else
          {
              itemSpawns[k][13] += (itemSpawns[k][2] * frameDelta << 8) / 1000L;
          }
          // The minor axis moves by this tick's step times the slope.
          itemSpawns[k][14] += (int) ((itemSpawns[k][2] * frameDelta << 8) / 1000L) * (horizontal < 0 ? -slopeY : slopeY) >> 8;
          return;
      } else
      {
          int slopeX = horizontal / (vertical >> 8);
          if(vertical < 0)
          {
              itemSpawns[k][14] -= (itemSpawns[k][2] * frameDelta << 8) / 1000L;
          } else
          {
              itemSpawns[k][14] += (itemSpawns[k][2] * frameDelta << 8) / 1000L;
          }
          itemSpawns[k][13] += (int) ((itemSpawns[k][2] * frameDelta << 8) / 1000L) * (vertical < 0 ? -slopeX : slopeX) >> 8;
          return;
      }
  }

  public static int mergeBlocks(int first, int other)
  {
      int big,small;
      // big is the block nearer the top-left. The merged size runs from big's corner to small's
      // far edge. Example: big at col 2 and small at col 3, each 1 wide, give width 2.
      if(blocks[first].col < blocks[other].col || blocks[first].row < blocks[other].row)
      {
          big = first;
          small = other;
      } else
      {
          big = other;
          small = first;
      }
      int x = blocks[big].col;
      int y = blocks[big].row;
      int width = ((blocks[small].col - blocks[big].col) + blocks[small].width);
      int height = ((blocks[small].row - blocks[big].row) + blocks[small].height);
      int block = blocks[big].type;
      int mergedType = -1;
      // mergedType stays -1 for a 1x1 result.
      if(width > 1 && height > 1)
          mergedType = findTypeIndex(block / 2, 1);
      else      
      if(width > 1)
          mergedType = findTypeIndex(block / 2, 3);
      else
      if(height > 1)
          mergedType = findTypeIndex(block / 2, 2);
      int hiddenItem = 0;
      if(blocks[big].hiddenItems[0] > 0)
          hiddenItem = blocks[big].hiddenItems[0];
      else
      if(blocks[small].hiddenItems[0] > 0)
          hiddenItem = blocks[small].hiddenItems[0];
      // The merged block reuses big's slot, and small's slot is left null. Every cell in the
      // rectangle is repointed to big, since blockMap is indexed [col][row].
      blocks[big] = null;
      blocks[small] = null;
      blocks[big] = new Effect(x, y, width, height, mergedType);
      blocks[big].slot = big;
      blocks[big].hiddenItems[0] = hiddenItem;
      if(gameMode == 9 || gameMode == 10)
          blocks[big].locked = true;
      for(int i = x; i < x + width; i++)
      {
          for(int j = y; j < y + height; j++)
              blockMap[i][j] = (short)big;

      }

      return big;
  }

  public static boolean findMergePair(int xTo, int yTo) {
      int attackReach;
      switch(players[0].attackLevel)
      {
      case 1: attackReach = 15; break;
      case 2: attackReach = 20; break;
      case 3: attackReach = 25; break;
      case 4: attackReach = 30; break;
      case 5: attackReach = 35; break;
      default: attackReach = 25;
      }
      // xTo is 8.8 fixed point with a 5-unit offset, and columns are 10 units wide. Example: 47
      // units with reach 15 gives column 4, and the search range becomes [3, 6).
      int pointCol = ((xTo - 1280) >> 8) / 10; // columna actual
      int sideLeft = (((xTo - 1280) >> 8) - attackReach) / 10;
      if((((xTo - 1280) >> 8) - attackReach) % 10 > 2)
          sideLeft++;
      int sideRight = (((xTo - 1280) >> 8) + attackReach) / 10;
      if((((xTo - 1280) >> 8) + attackReach) % 10 > 7)
          sideRight++;
      // Java division truncates toward zero, and the remainder is negative for a negative reach.
      // That leaves sideLeft at 0 or below, and it is then clamped.
      if(sideLeft < 0)
          sideLeft = 0;

      boolean found = false;

      if(pointCol >= blockMap.length)
          return false;

      short foundTile = -1;
      int neighbor = -1;

      if(blockMap[pointCol][yTo] >= 0)
      {
          int leftEdge = ((blocks[blockMap[pointCol][yTo]].col * 10) << 8) + 1280; // col izquierda
          int rightEdge = (((blocks[blockMap[pointCol][yTo]].col + blocks[blockMap[pointCol][yTo]].width) * 10) << 8) + 1280; // col derecha
          
          int side = 1;
          if(xTo - leftEdge < rightEdge - xTo)
            side = 0;

          neighbor = findNeighbor(blockMap[pointCol][yTo], sideLeft, sideRight, side);
          foundTile = blockMap[pointCol][yTo];
      }

      if(neighbor == -1)
      {
          if(sideRight > blockMap.length)
              sideRight = blockMap.length;

          // Only blocks lying wholly inside [sideLeft, sideRight) are candidates. The column under
          // the point was already tried above, so neither branch runs for it.
          for(int x = sideLeft; x < sideRight; x++)
          {
              if(blockMap[x][yTo] >= 0)
              {
                  if(blocks[blockMap[x][yTo]].col >= sideLeft && (blocks[blockMap[x][yTo]].col + blocks[blockMap[x][yTo]].width) - 1 < sideRight)
                  {
                      if(x > pointCol)
                          neighbor = findNeighbor(blockMap[x][yTo], sideLeft, sideRight, 0);
                      else
                      if(x < pointCol)
                          neighbor = findNeighbor(blockMap[x][yTo], sideLeft, sideRight, 1);

                      if(neighbor >= 0)
                      {
                          foundTile = blockMap[x][yTo];
                          found = true;
                      }
                  }
                  if(found)
                      break;
              }
          }
      }
      // The pair is returned through Effect2.mergeTarget and mergeSource, not through the return
      // value.
      if(neighbor >= 0 && foundTile >= 0)
      {
          Effect2.mergeTarget = neighbor;
          Effect2.mergeSource = foundTile;
          return true;
      }
      return false;
  }

  private static int findNeighbor(int block, int left, int right, int which) {
    if(block < 0)
        return -1;

    // Blocks whose kinds[0] is 6, 7, 8, 9 or 11 never merge, and only types 0, 2, 4 and 6 are
    // considered.
    if((blocks[block].props[0] == 7) || (blocks[block].props[0] == 6) || (blocks[block].props[0] == 8) || (blocks[block].props[0] == 9) || (blocks[block].props[0] == 11))
        return -1;

    if(blocks[block].type == 0 || blocks[block].type == 2 || blocks[block].type == 4 || blocks[block].type == 6)
    {
      int x = blocks[block].col;
      int y = blocks[block].row;
      int width = blocks[block].width;
      int height = blocks[block].height;
      // A horizontal neighbour must share row, height and type. A vertical one must share col,
      // width and type. Both must lie within [left, right]. Search order: left if which is 0,
      // right unless which is 2, left if which is 1, then above.
      if(which == 0 && x > 0)
      {
        if(blockMap[x - 1][y] >= 0)
        {
          int prev = blockMap[x - 1][y];
          if(y == blocks[prev].row && height == blocks[prev].height && blocks[block].type == blocks[prev].type && left <= blocks[prev].col && (blocks[prev].props[0] != 7) && (blocks[prev].props[0] != 6) && (blocks[prev].props[0] != 8) && (blocks[prev].props[0] != 9) && (blocks[prev].props[0] != 11))
            return prev;
        }
      }
      if(which != 2 && x + width < blockMap.length && blockMap[x + width][y] >= 0)
      {
        int next = blockMap[x + width][y];
        if(y == blocks[next].row && height == blocks[next].height && blocks[block].type == blocks[next].type && right >= blocks[next].col + blocks[next].width && (blocks[next].props[0] != 7) && (blocks[next].props[0] != 6) && (blocks[next].props[0] != 8) && (blocks[next].props[0] != 9) && (blocks[next].props[0] != 11))
          return next;
      }
      if(which == 1 && x > 0 && blockMap[x - 1][y] >= 0)
      {
          int prev = blockMap[x - 1][y];
          if(y == blocks[prev].row && height == blocks[prev].height && blocks[block].type == blocks[prev].type && left <= blocks[prev].col && (blocks[prev].props[0] != 7) && (blocks[prev].props[0] != 6) && (blocks[prev].props[0] != 8) && (blocks[prev].props[0] != 9) && (blocks[prev].props[0] != 11))
              return prev;
      }
      if(y > 0)
      {
          if(blockMap[x][y - 1] >= 0)
          {
            int above = blockMap[x][y - 1];
              if((x == blocks[above].col) && (width == blocks[above].width) && (blocks[block].type == blocks[above].type) && (left <= blocks[above].col) && (right >= blocks[above].col + blocks[above].width) && (blocks[above].props[0] != 7) && (blocks[above].props[0] != 6) && (blocks[above].props[0] != 8) && (blocks[above].props[0] != 9) && (blocks[above].props[0] != 11)) {
                  return above;
              }
          }
      }
    }
    return -1;
  }
	public static int tickDelta = 0;
	public static boolean isPaused = false;
	public static int speedUpTimer;
	public static int stateTimer = 0;
	public static int prevState;
	public static long speedPauseLeft;
	public static byte spawnCount = 0;
	public static byte powerLevel;
	public static byte flickerTimer;
	public static byte powerDecayTimer;
	public static int barFrame = 0;
	public static int[][] barColors = { { 3182832, 53488, 15790320, 53488, 3182832 },
			{ 9870080, 13686786, 16776960, 13686786, 9870080 }, { 6767616, 11367168, 16755203, 11367168, 6767616 },
			{ 7602176, 12387075, 16711680, 12387075, 7602176 } };
	public static String statusText;
	public static int bonusPoints;
	public static int shakeTimer;
	public static int gridOffset;
	public static short[] textOffsets;
	public static int scoreDisplay;
	public static int bonusMultiplier;
	public static int targetScore;
	public static int demoTimer;
	public static int levelTime;
	public static int selectionIndex;
	public static int inputDelay;
	public static int stageCount;
	public static int stageTarget;
	public static boolean dying;
	public static long idleTime;
	public static int revealRow;
	public static boolean itemCaught;
	public static int laserLevel;
	public static int laserShotLimit;
	public static byte deathStep;
	public static int queueSize;
	public static int[][] messageBoxes;
	public static String[] messageText;
	public static boolean debugMode;
	public static int musicTrack;

	private void updateGame() {
		// The countdown stops at -1. It reaches 0 on exactly one frame, which is the frame the
		// in-game menu check at the main condition runs without a key press.
		if (inputDelay >= 0) {
			inputDelay--;
		}
		if (shakeTimer > 0) {
			shakeTimer--;
		}
		// The pause key also resets the idle time, but mode 8 cannot be paused.
		if ((keysPressed & 0x100000) != 0) {
			if (gameMode != 8) {
				forfeitRound();
			}
			idleTime = 0L;
		}
		if (debugMode && (keysPressed & 0x10000) != 0) {
			if (powerLevel < 10) {
				powerLevel = 10;
			} else {
				powerLevel = 0;
			}
		}
		// The round is forfeited once every allowed shot is fired and none is still in flight.
		if ((players[0].flags & 0x2000) != 0 && laserShots >= laserShotLimit && shotCount == 0) {
			forfeitRound();
		}
		// The block runs unless the in-game menu opens. Through short-circuiting,
		// openIngameMenu is only evaluated when key 0x80000 is pressed or inputDelay is exactly
		// 0. When it returns true the state has already switched, so only updateOverlay runs.
		if ((keysPressed & 0x80000) == 0 && inputDelay != 0 || !openIngameMenu()) {
			if (showQueuedMessages()) {
				updateOverlay();
				return;
			}
			if (debugMode) {
				if ((keysPressed & 0x40000) != 0) {
					setState(17);
				}
				if ((keysPressed & 0x200) != 0 && lives < 99) {
					lives++;
				} else if ((keysPressed & 0x8000) != 0) {
					addScore(1000000L);
				} else if ((keysPressed & 0x10000) != 0 && playRunning) {
					requiredBlocks = 0;
				}
			}
			if (timeLimit < 0L) {
				SoundPlayer.stop();
				setState(33);
				timeLimit = 0L;
			}
			if (!playRunning) {
				// Play starts with key 0x810 unless the reveal is running. Clearing startPromptShown
				// hides the start prompt.
				if (!revealActive && (keysPressed & 0x810) != 0) {
					startPromptShown = false;
					playRunning = true;
					lastTickTime = System.currentTimeMillis();
				}
			} else {
				// tickDelta is wall-clock milliseconds since the previous tick. lastTickTime is
				// first set when play starts, so time spent before play is never counted.
				long now = System.currentTimeMillis();
				tickDelta = (int) (now - lastTickTime);
				timeLimit -= tickDelta;
				// The clock is capped at 599000 ms, which is 9 minutes 59 seconds.
				if (timeLimit > 599000L) {
					timeLimit = 599000L;
				}
				levelTime += tickDelta;
				stageTimeMs += tickDelta;
				lastTickTime = now;
			}
			// The counter is incremented before the test, so every 129 frames outside stage 1 each
			// free ball gains 64 speed.
			if (miniGameId != 1 && ++speedUpTimer > 128) {
				if (players[0] != null) {
					for (int i = 0; i < ballCount; i++) {
						if (!enemies[i].attached) {
							enemies[i].speed += 64;
						}
					}
				}
				speedUpTimer = 0;
			}
			if (blocksLeft > blockTotal) {
				blockTotal = blocksLeft;
			}
			for (int i = 0; i < ballCount; i++) {
				if (enemies[i] != null && !enemies[i].attached) {
					enemies[i].maxSpeed = computeBallSpeed();
				}
			}
			updateTimer();
			if ((players[0].flags & 0x20) == 0) {
				if (gameMode != 0) {
					if ((keysHeld & 0x404) != 0) {
						for (int i = 0; i < 2; i++) {
							if (players[i] != null) {
								players[i].move(false);
							}
						}
					} else if ((keysHeld & 0x1008) != 0) {
						for (int i = 0; i < 2; i++) {
							if (players[i] != null) {
								players[i].move(true);
							}
						}
					}
				}
				if ((players[0].flags & 4) != 0 && gunLevel == 3 && System.currentTimeMillis() - lastShotTime > 300L) {
					shoot(0);
					shootWithOffset(0, 3840);
					if (gunLevel >= 2) {
						shootWithOffset(0, 1);
						shootWithOffset(0, 3840);
					}
				}
				if ((players[0].flags & 0x2000) != 0 && laserLevel == 3) {
					shootWithOffset(2, 0);
				}
				if (playRunning && (keysPressed & 0x810) != 0) {
					// Only the first launch press is recorded. 0 means no press yet.
					if (speedRampTime == 0L) {
						speedRampTime = System.currentTimeMillis();
					}
					boolean launched = false;
					// Attached balls are launched first. The player fires only when no ball was
					// attached.
					for (int i = 0; i < ballCount; i++) {
						if (enemies[i].attached) {
							launched = true;
							enemies[i].launch();
						}
					}
					if (!launched) {
						players[0].fire();
					}
				}
				if (playRunning && (keysHeld & 0x810) != 0) {
					players[0].charge();
				}
				if (playRunning && (keysReleased & 0x810) != 0) {
					players[0].release();
				}
			} else {
				redrawFlags |= 0x50;
				queue[0] = 0;
				idleTime = 0L;
				deathStep++;
				if (deathStep == 9) {
					// loseLife sets endReason 3 when lives run out, which ends the game here
					// instead of respawning.
					if (endReason == 3) {
						setState(33);
					} else {
						// 30720 is 120 in 8-bit fixed point, the centre of the 240-pixel screen.
						// The new ball starts attached to player 0 with a third of the scroll
						// speed horizontally.
						enemies[ballCount] = new Enemy(30720, 68608, computeBallSpeed() / 3, computeBallSpeed(), (byte) 0);
						enemies[ballCount].attached = true;
						enemies[ballCount].attachedPaddle = players[0];
						enemies[ballCount].prepare();
						spawnCount++;
						ballCount++;
						players[0].flags = 1;
						for (int i = 0; i < 2; i++) {
							if (players[i] != null) {
								players[i].x = 30720;
							}
						}
					}
					players[0].x = 30720;
					players[0].animState = 3;
				}
			}
			for (int i = 0; i < ballCount; i++) {
				if (enemies[i].attached) {
					enemies[i].update(i);
					enemies[i].checkCollisions(i);
				}
			}
			for (int i = 0; i < 2; i++) {
				if (players[i] != null) {
					players[i].update();
				}
			}
			updateSprites();
			updateItems();
			if (gameMode == 8 && players[0] != null && (players[0].flags & 0x20) == 0) {
				boolean hasAttached = false;
				for (int i = 0; i < ballCount; i++) {
					if (enemies[i].attached) {
						hasAttached = true;
					}
				}
				if (queue[0] == 0 && !hasAttached) {
					// Event 20 is listed for two of the six outcomes, so it is twice as likely as
					// each of the others.
					switch (randomInt(6)) {
						case 0 :
							addToQueue(20);
							break;
						case 1 :
							addToQueue(11);
							break;
						case 2 :
							addToQueue(20);
							break;
						case 3 :
							addToQueue(9);
							break;
						case 4 :
							addToQueue(13);
							break;
						case 5 :
							addToQueue(15);
							break;
						default :
							break;
					}
				}
			}
			if (dying && !itemApplied) {
				shiftItemQueue();
			}
			updateEffects();
			if (gameMode == 8) {
				musicTrack = 3;
			}
			if (!revealActive && playRunning) {
				updateShots();
				updateBullets();
				if (activeWaves != null) {
					for (int i = 0; i < activeWaves.length; i++) {
						if (activeWaves[i] != null) {
							activeWaves[i].tick();
						}
					}
				}
				if (itemSpawns != null) {
					for (int i = 0; i < itemSpawns.length; i++) {
						moveLayer(i);
					}
				}
				updateMovableBlocks();
				updateMessages();
				updateFallingEffects();
			}
			// The opening dialog is queued once, as ids 0 and 1. The second message is placed from
			// the first ball's screen row.
			if (!revealActive && !tutorialOff && openingDialogPending && enemies[0] != null) {
				openingDialogPending = false;
				queueMessage(5, 103, 230, 192, 0, null);
				queueMessage(5, 280 - (enemies[0].y >> 8), 230, 10 + (enemies[0].y >> 8), 1, null);
			}
			// This is a swap-remove. The last effect fills the freed slot and i steps back so the
			// moved effect is checked too. Effect2 order is not kept.
			if (deathStep == 3) {
				for (int i = 0; i < actorCount; i++) {
					if (actors[i].isDone()) {
						// The effect's data[0] is an index into blocks, so the linked text is
						// cleared along with the effect.
						blocks[actors[i].params[0]] = null;
						actors[i] = null;
						actorCount--;
						// move the last effect into the freed slot
						if (i < actorCount) {
							actors[i] = actors[actorCount];
							actors[actorCount] = null;
							i--;
						}
					}
				}
			}
			if (powerLevel == 4) {
				powerDecayTimer++;
				// Power level 4 drops to 3 after 101 frames.
				if (powerDecayTimer > 100) {
					powerDecayTimer = 0;
					powerLevel--;
				}
			}
			checkGameOver();
			updateActiveCount();
			boolean hasAttached = false;
			for (int i = 0; i < ballCount; i++) {
				if (enemies[i].attached) {
					hasAttached = true;
				}
			}
			if (autoFire && queue[0] == 0 && queue[1] > 0 && !hasAttached) {
				forfeitRound();
			}
			// The idle counter is re-armed only when it was disarmed (-1) and few sprites remain.
			if (requiredLeft <= 3 && idleCounter < 0 && pendingLayers == null && gameMode != 5) {
				idleCounter = 0;
			}
			if (idleCounter >= 0 && !hasAttached && queue[0] == 0 && queue[1] == 0 && requiredLeft > 0) {
				idleCounter++;
				// After 300 idle frames with no attached ball and an empty queue, one item is
				// spawned. Setting the counter to -1 disarms it.
				if (idleCounter >= 300) {
					requiredLeft = 2;
					dropItem(13, 28160, 22784, true);
					idleCounter = -1;
				}
			}
			if (miniGameActive) {
				updateMiniGame();
			}
			if (gameMode == 5) {
				updatePlayers();
			} else if (gameMode == 2) {
				updateWaves();
			} else if (gameMode == 0) {
				updateSecondPaddle();
			}
			if (!revealActive) {
				for (int i = 0; i < blockSlotCount; i++) {
					if (blocks[i] != null) {
						blocks[i].update();
					}
				}
			}
			if (activeWaves != null) {
				for (int i = 0; i < activeWaves.length; i++) {
					if (activeWaves[i] != null && activeWaves[i].params[15] != 0) {
						activeWaves[i].animate();
					}
				}
			}
			// A value of 0 or more is a pending level load. -1 means none is pending.
			if (pendingLayerIndex >= 0) {
				mergePendingLayer(pendingLayerIndex);
				pendingLayerIndex = -1;
			}
			updateHud();
			return;
		}
		updateOverlay();
	}

	private static void updateSecondPaddle() {
		if (players[2] != null) {
			if ((keysHeld & 0x200080) != 0) {
				players[2].move(false);
			} else if ((keysHeld & 0x400200) != 0) {
				players[2].move(true);
			}
			if ((keysHeld & 0x20000) != 0) {
				players[0].move(false);
			} else if ((keysHeld & 0x40000) != 0) {
				players[0].move(true);
			}
			players[2].update();
			if (ballCount > 0) {
				for (int i = 0; i < ballCount; i++) {
					if (enemies[i] != null && enemies[i].velY < 0) {
						if (enemies[i].hitFlags[2]
								&& enemies[i].bounceOff(players[2], (enemies[i].x - players[2].x) * 2 * enemies[i].maxSpeed / players[2].width, false)) {
							players[2].hitFlash = true;
							players[2].shakeOffset = 3;
							players[2].shakeStep = -1;
						}
						// A ball whose bottom edge is above 9984 is removed by moving the last
						// ball into its slot. Stepping i back re-checks the moved ball.
						if (enemies[i].y + enemies[i].size < 9984) {
							enemies[i] = enemies[ballCount - 1];
							i--;
							ballCount--;
						}
					}
				}
			}
			// The round ends only once all balls are gone and neither paddle is already in its
			// death sequence.
			if (ballCount == 0 && (players[0].flags & 0x20) == 0 && (players[2].flags & 0x20) == 0) {
				players[2].setFlag(32);
				players[0].setFlag(32);
				resetRound();
				loseLife();
				ballLost = true;
				playRunning = false;
				return;
			}
			if ((players[2].flags & 0x20) != 0 && deathStep == 9) {
				players[2].reset();
				players[2].flags = 1;
				players[2].x = 30720;
				players[2].animState = 3;
			}
		}
	}

	private static void updateFallingEffects() {
		itemCaught = false;
		for (int i = 0; i < actorCount; i++) {
			actors[i].update();
			// 81920 is 320 in 8-bit fixed point, so actors are dropped once they pass the bottom
			// of the 320-pixel screen.
			if (actors[i].params[2] > 81920) {
				blocks[actors[i].params[0]] = null;
				actors[i] = null;
				actorCount--;
				// move the last effect into the freed slot
				if (i < actorCount) {
					actors[i] = actors[actorCount];
					actors[actorCount] = null;
					i--;
				}
			}
		}
		if (itemCaught) {
			showMessage(getText(565), 10, 0, false, players[0]);
		}
	}

	private static void drawSecondPaddles(Graphics g) {
		if ((players[2].flags & 0x20) != 0) {
			if (deathStep < 3) {
				players[2].drawExplosion();
				return;
			}
		} else {
			for (int i = 2; i < 4; i++) {
				if (players[i] != null) {
					players[i].draw(g, true);
				}
			}
		}
	}

	private void drawGame(Graphics g) {
		redrawFlags |= 0x50;
		drawBoard(g);
		g.setClip(0, 0, 240, 320);
		// The prompt is visible on 4 of every 8 frames while input is still enabled.
		if (startPromptShown && !revealActive && animTick % 8 < 4) {
			try {
				sprites[1].drawString(new String(getTextBytes(105), "UTF-8"), 120, 305, 3);
			} catch (Exception e) {}
		}
		drawSprites(g, false);
		paintQueue(g);
		drawEffects(g);
		g.setClip(0, 0, 240, 320);
		drawItems(g);
		drawShots(g);
		drawMiniGameScreen(g);
		if (gameMode == 5) {
			drawTopPaddles(g);
		} else if (gameMode == 0) {
			drawSecondPaddles(g);
		}
		if (powerLevel > 0) {
			int left;
			if (barFrame < 8) {
				// The bar opens from the centre. Frame 0 gives left = 120 (no width), frame 7
				// gives 15, and from frame 8 on it stays at 5. Each line runs symmetrically from
				// left to 240 - left.
				left = 120 - barFrame * 15;
			} else {
				left = 5;
			}
			int alpha = 255;
			if (flickerTimer > 0) {
				flickerTimer--;
				if (flickerTimer % (randomInt(4) + 1) < 1) {
					alpha = 96 + randomInt(64);
				}
			}
			if (barFrame % 20 == 2 && randomInt(2) == 1) {
				flickerTimer = 9;
			}
			for (int line = 0; line < 5; line++) {
				if (powerLevel < 10) {
					// powerLevel picks row powerLevel - 1 of barColors. Levels of 10 and above use
					// the last row.
					g.setColor(alpha << 24 | barColors[powerLevel - 1][line]);
				} else {
					g.setColor(alpha << 24 | barColors[3][line]);
				}
				g.drawLine(left, 289 + line, 240 - left, 289 + line);
			}
			barFrame++;
		}
		// Paddles and balls are drawn before the HUD (drawHudPanel) and the messages, so those appear
		// on top of them.
		if ((players[0].flags & 0x20) != 0) {
			if (deathStep < 3) {
				players[0].drawExplosion();
			}
		} else {
			for (int i = 0; i < 2; i++) {
				if (players[i] != null) {
					players[i].draw(g, false);
				}
			}
		}
		for (int i = 0; i < ballCount; i++) {
			if (enemies[i] != null) {
				enemies[i].draw(g, i);
			}
		}
		g.setClip(0, 0, 240, 320);
		drawHudPanel(g);
		drawMessages(g);
		dirtyFlags = 1;
	}

	private static boolean canOpenIngameMenu() {
		// The menu opens only during play (state 14) with lives left.
		return currentState == 14 && lives > 0;
	}

	private static boolean openIngameMenu() {
		if (!canOpenIngameMenu()) {
			return false;
		}
		resumeTrack = -1;
		SoundPlayer.stop();
		sprites[1].setPalette(colorMap[worldIndex][3]);
		sprites[2].setPalette(colorMap[worldIndex][3]);
		switchScreen(ingameMenuEntries);
		setState(24);
		return true;
	}

	public static void applyClip(Graphics g) {
		// When all bits of 0x57 are set, the whole screen is redrawn. Bits 0-2 alone give the top
		// 300 rows. Either 0x40 or 0x10 gives rows 32 to 320. Otherwise only rows 32 to 300 are
		// redrawn.
		if ((redrawFlags & 0x57) == 87) {
			g.setClip(0, 0, 240, 320);
			return;
		}
		if ((redrawFlags & 7) == 7) {
			g.setClip(0, 0, 240, 300);
			return;
		}
		if ((redrawFlags & 0x50) != 0) {
			g.setClip(0, 32, 240, 288);
			return;
		}
		g.setClip(0, 32, 240, 268);
	}

	private static void checkGameOver() {
		// Modes 0 and 5 handle running out of balls themselves. This check only acts when no balls
		// remain and the player is not already in a death sequence.
		if (gameMode != 0 && gameMode != 5 && ballCount == 0 && (players[0].flags & 0x20) == 0) {
			if (miniGameActive) {
				if (miniGameId != 7) {
					players[0].setFlag(32);
					resetRound();
					invaderState = 0;
					if (gameMode == 3) {
						// In mode 3 a lost ball costs 10 seconds instead of a life.
						timeLimit -= 10000L;
						if (timeLimit < 0L) {
							setState(33);
							timeLimit = 0L;
						}
					} else {
						loseLife();
					}
				}
			} else {
				if (requiredBlocks != 0) {
					dirtyFlags |= 4;
					if (gameMode == 3) {
						timeLimit -= 10000L;
						if (timeLimit <= 0L) {
							setState(33);
							timeLimit = 0L;
						}
					} else {
						loseLife();
					}
					frame = 0;
					lastMaxSpeed = computeBallSpeed();
					running = false;
					currentSpeed = 1408;
					speedRampTime = 0L;
				}
				ballLost = true;
				players[0].flags &= ~0x2b8e;
				players[0].setFlag(32);
				resetRound();
				playRunning = false;
			}
			// Lives are checked after loseLife, so the last life ends the game on this same frame.
			if (lives <= 0) {
				System.out.println("ALl lifes are gone...");
				resetRound();
				setState(33);
				return;
			}
			if (gameMode == 3 && timeLimit <= 0L) {
				endReason = 3;
			}
		}
	}

	private static void updateActiveCount() {
		if (!miniGameActive && gameMode != 2) {
			requiredLeft = 0;
			for (int i = 0; i < blockSlotCount; i++) {
				if (blocks[i] != null && blocks[i].required) {
					requiredLeft++;
				}
			}
			if (requiredLeft == 0 && pendingLayerIndex < 0 && gameMode != 5) {
				boolean hasMarker = false;
				for (int i = 0; i < fallingItemCount; i++) {
					if (pickups[i] != null && pickups[i].params[0] >= 51) {
						hasMarker = true;
					}
				}
				if (!hasMarker) {
					setState(18);
				}
			}
			return;
		}
		requiredLeft = 5;
	}

	public static void resetRound() {
		endReason = -1;
		deathStep = 0;
		itemApplied = false;
		ballLost = true;
		for (int i = 0; i < enemies.length; i++) {
			if (enemies[i] != null) {
				enemies[i] = null;
			}
		}
		ballCount = 0;
		players[0].reset();
		if (!coop) {
			// The second player survives a reset only while coop is set.
			players[1] = null;
		}
	}

	public static void loseLife() {
		deathCount++;
		playRunning = false;
		lives--;
		dirtyFlags |= 4;
		if (lives <= 0) {
			System.out.println("ALl lifes are gone...11111111111111");
			endReason = 3;
		}
		SoundPlayer.play(10, 1);
	}

	private static void drawSprites(Graphics g, boolean drawTrails) {
		g.setClip(0, 0, 240, 320);
		if (revealActive && currentState != 24) {
			try {
				backGraphics.setClip(0, 0, 240, 49 + revealRow * 10);
				backGraphics.drawImage(boardBuffer, 5, 39, 0);
				backGraphics.setClip(0, 0, 240, 320);
			} catch (Exception e) {}
		}
		if (drawTrails) {
			for (int i = 0; i < blockSlotCount; i++) {
				if (blocks[i] != null) {
					blocks[i].preserve_mem = true;
					blocks[i].draw(g);
					// Destroyed blocks are nulled here without lowering blockSlotCount, so every loop
					// over blocks must skip nulls.
					if (blocks[i].health == 0 && blocks[i].destroyed) {
						blocks[i] = null;
					}
				}
			}
		} else {
			for (int i = 0; i < blockSlotCount; i++) {
				if (blocks[i] != null) {
					blocks[i].draw(g);
					if (blocks[i].health == 0 && blocks[i].destroyed) {
						blocks[i] = null;
					}
				}
			}
			for (int i = 0; i < actorCount; i++) {
				actors[i].draw(g);
			}
		}
		if (revealActive) {
			// The reveal grows 10 pixels (one row) per frame while revealRow rises. It ends once revealRow
			// exceeds screenRows. In bonus stage 24 revealRow does not advance.
			backGraphics.setClip(0, 0, 240, 39 + revealRow * 10);
			g.setClip(0, 0, 240, 39 + revealRow * 10);
		}
		for (int i = 0; i < movableBlockCount; i++) {
			movableBlocks[i].draw(g);
		}
		if (revealActive) {
			for (int i = 0; i < blockSlotCount; i++) {
				if (blocks[i] != null) {
					blocks[i].preserve_mem = true;
				}
			}
			g.setClip(5, 0, 230, 320);
			sprites[54].drawFrame(0, 120, 39 + revealRow * 10, 0);
			if (currentState != 24) {
				revealRow++;
			}
			if (revealRow > screenRows) {
				revealActive = false;
			}
		}
		g.setClip(0, 0, 240, 320);
		backGraphics.setClip(0, 0, 240, 320);
	}

	public static void initMessages() {
		queueSize = 0;
		openingDialogPending = true;
		// There are 59 message ids, and the queue holds at most 10 messages at a time.
		messageBoxes = new int[10][];
		messageQueued = new boolean[59];
		messageSources = new Effect2[59];
		messageText = new String[59];
		for (int i = 0; i < 59; i++) {
			messageQueued[i] = false;
			messageSources[i] = null;
			messageText[i] = null;
		}
	}

	private static boolean showQueuedMessages() {
		if (queueSize <= 0) {
			return false;
		}
		// Any queued message switches to state 27, and the rest of the game frame is skipped.
		setState(27);
		return true;
	}

	// Play stops here for the message or pause screen. Nothing is left to record: entering state
	// 14 again (setState) restarts the play clock from the current time.
	private static void updateOverlay() {
	}

	// The message view closes; setState(14), called next, re-syncs the play clock.
	private static void closeMessageQueue() {
	}

	public static void queueMessage(int style, int top, int width, int height, int messageId, Effect2 source) {
		// Messages are only queued in mode 9. Each id is queued at most once, because messageQueued
		// marks it.
		if (!messageQueued[messageId] && gameMode == 9) {
			// Ids below 54 are dropped while a game over or the opening dialog is pending, or while the
			// tutorial is off (tutorialOff, set by answer 514).
			if (messageId < 54 && (miniGameActive || openingDialogPending || tutorialOff)) {
				return;
			}
			// When the queue is full, new messages are dropped rather than replacing older ones.
			if (queueSize == 10) {
				return;
			}
			try {
				// The text for message id n is text entry 212 + n.
				messageText[queueSize] = new String(getTextBytes(212 + messageId), "UTF-8");
			} catch (Exception e) {}
			messageBoxes[queueSize] = new int[5];
			messageBoxes[queueSize][0] = style;
			messageBoxes[queueSize][1] = top;
			messageBoxes[queueSize][2] = width;
			messageBoxes[queueSize][3] = height;
			try {
				short[] lines = sprites[1].wrapText(messageText[queueSize].getBytes("UTF-8"), 230);
				sprites[1].reset();
				// total text height: line count times line pitch
				messageBoxes[queueSize][4] = lines[0] * (sprites[1].fontHeight + sprites[1].lineSpacing);
			} catch (Exception e) {}
			messageSources[queueSize] = source;
			messageQueued[messageId] = true;
			queueSize++;
		}
	}
   public static Effect2[] messageSources;
   public static int levelTitleX;
   public boolean finished = false;
   public static boolean levelPaletteLoaded;

   public static int barColor;
   public static boolean showLoadProgress;
   public static boolean levelStarted;
   public static byte bgIndex;

   //////////////////////////////
   // Message Queue Methods
   //////////////////////////////

   private void advanceQueue() {
      // overlayAlpha rises by 24 per call until it passes 128, stopping at 144 when it starts at 0.
      if (overlayAlpha < 128) {
         overlayAlpha += 24;
      }
      if (elapsedMillis < 1000) {
         return;
      }
      if (overlayTicks < 10) overlayTicks++;
      if (overlayTicks >= 9) {
         // Input is taken only after the first second and once overlayTicks has counted nine calls. A
         // press while a countdown runs does not restart it, so the message leaves 500 ms after
         // the first press.
         if ((keysPressed & 0x80810) != 0 && delay <= 0) {
            delay = 500;
         }
      }
      // delay falls by the frame time. The frame where it reaches zero or below removes the head
      // entry.
      if (delay > 0) {
         delay = (int) (delay - frameDelta);
         if (delay <= 0) {
            // drop the shown message and shift the rest of the queue forward
            messageBoxes[0] = null;
            messageSources[0] = null;
            messageText[0] = null;
            // Only indices below queueSize are live. After the shift, the old last slot still
            // holds a copy of its neighbour and is ignored once queueSize drops.
            for (int i = 0; i < queueSize - 1; i++) {
               messageBoxes[i] = messageBoxes[i + 1];
               messageSources[i] = messageSources[i + 1];
               messageText[i] = messageText[i + 1];
            }
            queueSize--;
            // An empty queue closes the message view and moves to state 14.
            if (queueSize == 0) {
               closeMessageQueue();
               setState(14);
            }
         }
      }
   }

   /**
    * Needs at least one queued message, because entry 0 of messageBoxes is read without a null
    * check.
    */
   private void paintMessage(Graphics g) {
      paintWorld(g);
      g.setClip(0, 0, 240, 320);
      // Entry fields are [0] x, [1] y, [2] width and [3] height of the highlighted area, plus [4]
      // added to the 48 px box size. Dialog placement uses only y and height.
      drawDialog(g, messageBoxes[0][1], messageBoxes[0][3], messageText[0], messageBoxes[0][4]);
      drawBorder(g, messageBoxes[0][0], messageBoxes[0][1], messageBoxes[0][2], messageBoxes[0][3]);
      g.setClip(0, 0, 240, 320);
      if (messageSources[0] != null) messageSources[0].draw(g);
      // The continue marker uses the same condition as the text in drawDialog, so both appear
      // together.
      if (delay <= 0 && elapsedMillis >= 1000) {
         drawBottomBar(g, 3, 29);
      }
   }

   /**
    * Frames the rectangle with tiles of frame 24 on sprite 6 and corners of frame 25. A zero width
    * or height draws nothing.
    */
   private static void drawBorder(Graphics g, int sx, int sy, int w, int h) {
      if (w == 0 || h == 0) return;
      int s = sprites[6].getFrameWidth(24);
      int t = sprites[6].getFrameHeight(24);
      g.setClip(sx, sy - t, w, t);
      // Each edge draws w / s + 1 tiles and lets the clip cut the overrun. Example: w 100 with 16
      // px tiles draws 7 tiles covering 112 px, clipped to 100. The clip strips lie just outside
      // the rectangle.
      for (int i = 0, ii = w / s + 1; i < ii; i++) sprites[6].drawFrame(g, 24, sx + s * i, sy - t, 0);
      g.setClip(sx - t, sy, t, h);
      for (int i = 0, ii = h / s + 1; i < ii; i++) sprites[6].drawFrame(g, 24, sx, sy + s * i, 6);
      g.setClip(sx, sy + h, w, t);
      for (int i = 0, ii = w / s + 1; i < ii; i++) sprites[6].drawFrame(g, 24, sx + s * i, sy + h + t, 2);
      g.setClip(sx + w, sy, t, h);
      for (int i = 0, ii = h / s + 1; i < ii; i++) sprites[6].drawFrame(g, 24, sx + w, sy + s * (i + 1), 5);
      // The full 240 by 320 clip is restored before the corners, so the last edge strip does not
      // cut them.
      g.setClip(0, 0, 240, 320);
      // corners
      sprites[6].drawFrame(g, 25, sx, sy, 0);
      sprites[6].drawFrame(g, 25, sx, sy + h, 2);
      sprites[6].drawFrame(g, 25, sx + w, sy + h, 3);
      sprites[6].drawFrame(g, 25, sx + w, sy, 1);
   }

   private static void drawDialog(Graphics g, int top, int areaHeight, String s, int textHeight) {
      int boxHeight = 48 + textHeight;
      int centerY;
      // place the text box above or below the highlighted area
      if (top + areaHeight < (300 - boxHeight >> 1) - 10) centerY = 160;
      else if (top > (300 + boxHeight >> 1) + 10) centerY = 160;
      else if (top + (areaHeight >> 1) > 160) centerY = top - (boxHeight >> 1) - 10;
      else if ((centerY = top + areaHeight + (boxHeight >> 1) + 10) + (boxHeight >> 1) > 302) centerY = 302 - (boxHeight >> 1);
      drawOpeningBand(g, 0, 0, textHeight, centerY, false, false);
      // Text appears only after the first second and while no dismiss countdown runs. Any
      // exception while drawing it skips the text and leaves only what was drawn before.
      if (delay <= 0 && elapsedMillis >= 1000) {
         try {
            {
               // Text wraps at 230 px. A first entry above 1 takes the multi-line path.
               short[] lines = sprites[1].wrapText(s.getBytes("UTF-8"), 230);
               sprites[1].reset();
               if (lines[0] > 1) sprites[1].drawWrapped(g, s.getBytes("UTF-8"), lines, 120, centerY, 0, -1, Graphics.HCENTER | Graphics.VCENTER);
               else sprites[1].drawString(s.getBytes("UTF-8"), 120, centerY, Graphics.HCENTER | Graphics.VCENTER);
            }
         } catch (Exception e) {
         }
      }
   }

   ///////////////////////////////////
   // State Methods
   ///////////////////////////////////

   private static void initNewGame() {
      busy = true;
      // The shop levels (all 0 in the demo) give the settings: queue size, item time, shots...
      for (int i = 0; i < itemState.length; i++) applyOption(i);
      roundNumber = 1;
      wavesCleared = 0;

      newlyUnlocked = new boolean[7];
      for (int i = 0; i < newlyUnlocked.length; i++) newlyUnlocked[i] = false;

      // Modes without a case, such as 4, 6 and 7, keep lives from before. Mode 9 takes lives from
      // savedLives.
      switch (gameMode) {
         case 0:
            lives = 5;
            break;
         case 1:
            lives = 10;
            break;
         case 2:
            lives = 10;
            break;
         case 3:
            lives = 10;
            break;
         case 5:
            lives = 10;
            break;
         case 8:
            lives = 1;
            break;
         case 9:
            lives = savedLives;
            break;
         case 10:
            lives = 5;
            break;
      }
   }

   private void recordBest() {
      // After ten seconds the records are overwritten on every call, so drawResults stops blinking
      // a new record once this has run. A key press also stores them before advanceStep and
      // resetTimers.
      if (elapsedMillis > 10000) {
         // Records live at 17 + 5 * worldIndex: +0 runTime, +1 runDeaths, +2 miniGameTime, +3
         // distanceY, all lower-is-better. Level 2 uses slots 27 to 30.
         if (runTime < stats[17 + 5 * worldIndex]) {
            stats[17 + 5 * worldIndex] = runTime;
         }
         if (runDeaths < stats[18 + 5 * worldIndex]) {
            stats[18 + 5 * worldIndex] = runDeaths;
         }
         if (distanceY < stats[20 + 5 * worldIndex]) {
            stats[20 + 5 * worldIndex] = distanceY;
         }
         if (miniGameTime < stats[19 + 5 * worldIndex]) {
            stats[19 + 5 * worldIndex] = miniGameTime;
         }
      }
      if ((keysPressed & 0x80810) != 0) {
         if (runTime < stats[17 + 5 * worldIndex]) {
            stats[17 + 5 * worldIndex] = runTime;
         }
         if (runDeaths < stats[18 + 5 * worldIndex]) {
            stats[18 + 5 * worldIndex] = runDeaths;
         }
         if (distanceY < stats[20 + 5 * worldIndex]) {
            stats[20 + 5 * worldIndex] = distanceY;
         }
         if (miniGameTime < stats[19 + 5 * worldIndex]) {
            stats[19 + 5 * worldIndex] = miniGameTime;
         }
         advanceStep();
         resetTimers();
      }
   }

   private static void drawResults(Graphics g) {
      // new records blink in palette 11
      Sprite.setGraphics(g);
      drawBoard(g);
      drawSprites(g, false);
      g.setClip(0, 0, 240, 320);
      drawOpeningBand(g, 1, 0, 180, 160, false, false);
      {
         byte[] titleBytes = getTextBytes(544);
         short[] lines = sprites[2].wrapText(titleBytes, 196);
         sprites[2].drawWrapped(Sprite.currentGraphics(), getTextBytes(544), lines, 120, 95, 0, -1, Graphics.HCENTER | Graphics.VCENTER);
         Sprite.textStyle = 0;
         try {
            int savedPalette = sprites[1].palette;
            {
               byte[] currentHeading = getTextBytes(549);
               sprites[1].drawString(new String(currentHeading, "UTF-8"), 140, 125, Graphics.HCENTER | Graphics.VCENTER);
               byte[] recordHeading = getTextBytes(550);
               sprites[1].drawString(new String(recordHeading, "UTF-8"), 200, 125, Graphics.HCENTER | Graphics.VCENTER);

               sprites[1].drawString(new String(getTextBytes(111), "UTF-8"), 10, 140, Graphics.VCENTER | Graphics.LEFT);
               if (runTime < stats[17 + 5 * worldIndex]) {
                  // Palette 11 is used for 250 ms of every 500 while the value beats the record.
                  // The palette in savedPalette is restored after the value, so only this row blinks.
                  if (elapsedMillis % 500 < 250) sprites[1].setPalette(11);
               }
               sprites[1].drawString(new String(getTextBytes(557), "UTF-8"), 20, 155, Graphics.VCENTER | Graphics.LEFT);
               String s = formatClock(runTime, false);
               sprites[1].drawString(s, 140, 155, Graphics.HCENTER | Graphics.VCENTER);
               sprites[1].setPalette(savedPalette);
               // 360000000 ms (100 hours) marks a level with no stored time and prints "-". The
               // record test is strictly less than, so any real time replaces it.
               if (stats[17 + 5 * worldIndex] == 360000000L) sprites[1].drawString("-", 200, 155, Graphics.HCENTER | Graphics.VCENTER);
               else {
                  s = formatClock(stats[17 + 5 * worldIndex], false);
                  sprites[1].drawString(s, 200, 155, Graphics.HCENTER | Graphics.VCENTER);
               }
               // The extra time row appears only when difficulty5 is 56.
               if (difficulty5 == 56) {
                  if (miniGameTime < stats[19 + 5 * worldIndex]) {
                     if (elapsedMillis % 500 < 250) sprites[1].setPalette(11);
                  }
                  sprites[1].drawString(new String(getTextBytes(566), "UTF-8"), 20, 170, Graphics.VCENTER | Graphics.LEFT);
                  s = formatClock(miniGameTime, false);
                  sprites[1].drawString(s, 140, 170, Graphics.HCENTER | Graphics.VCENTER);
                  sprites[1].setPalette(savedPalette);
                  if (stats[19 + 5 * worldIndex] == 360000000L) sprites[1].drawString("-", 200, 170, Graphics.HCENTER | Graphics.VCENTER);
                  else {
                     s = formatClock(stats[19 + 5 * worldIndex], false);
                     sprites[1].drawString(s, 200, 170, Graphics.HCENTER | Graphics.VCENTER);
                  }
               }
               sprites[1].setPalette(savedPalette);

               if (runDeaths < stats[18 + 5 * worldIndex]) {
                  if (elapsedMillis % 500 < 250) sprites[1].setPalette(11);
               }
               byte[] deathsLabel = getTextBytes(546);

               short[] deathsLines = sprites[1].wrapText(deathsLabel, 95);
               sprites[1].drawWrapped(Sprite.currentGraphics(), getTextBytes(546), deathsLines, 10, 192, 0, -1, Graphics.VCENTER | Graphics.LEFT);

               sprites[1].drawString("" + runDeaths, 140, 192, Graphics.HCENTER | Graphics.VCENTER);
               sprites[1].setPalette(savedPalette);
               // 999999 is the empty marker for the count records and must stay above any
               // reachable count.
               if (stats[18 + 5 * worldIndex] == 999999L) sprites[1].drawString("-", 200, 192, Graphics.HCENTER | Graphics.VCENTER);
               else sprites[1].drawString("" + stats[18 + 5 * worldIndex], 200, 192, Graphics.HCENTER | Graphics.VCENTER);


               if (distanceY < stats[20 + 5 * worldIndex]) {
                  if (elapsedMillis % 500 < 250) sprites[1].setPalette(11);
               }
               {
                  short[] q3 = sprites[1].wrapText(getTextBytes(547), 90);
                  sprites[1].drawWrapped(Sprite.currentGraphics(), getTextBytes(547), q3, 10, 222, 0, -1, Graphics.VCENTER | Graphics.LEFT);
               }
               sprites[1].drawString(formatCountDefault(distanceY), 140, 222, Graphics.HCENTER | Graphics.VCENTER);
               sprites[1].setPalette(savedPalette);
               if (stats[20 + 5 * worldIndex] == 999999L) sprites[1].drawString("-", 200, 222, Graphics.HCENTER | Graphics.VCENTER);
               else sprites[1].drawString("" + stats[20 + 5 * worldIndex], 200, 222, Graphics.HCENTER | Graphics.VCENTER);
            }
         } catch (Exception e) {
         }
         drawBottomBar(g, rightSoftKey, leftSoftKey);
      }
      drawHudPanel(g);
   }

   private void updateCountdown() {
      if ((keysPressed & 0x80810) != 0) {
         // The bonus is 10 points per whole second left: the default 90000 ms gives 900, and 1999
         // ms gives 10. drawLevelBonus shows the same figure, so keep both formulas alike.
         if (timeLimit > 0) addScore(10 * (int) (timeLimit / 1000));
         advanceStep();
      }
   }

   private static void drawLevelBonus(Graphics g) {
      Sprite.setGraphics(g);
      g.setClip(0, 0, 240, 320);
      drawBoard(g);
      drawSprites(g, false);
      g.setClip(0, 0, 240, 320);
      drawOpeningBand(g, 1, 0, 130, 160, false, false);
      {
         byte[] titleBytes = getTextBytes(48);
         short[] lines = sprites[2].wrapText(titleBytes, 196);
         sprites[2].drawWrapped(Sprite.currentGraphics(), getTextBytes(48), lines, 120, 115, 0, -1, Graphics.HCENTER | Graphics.VCENTER);
         Sprite.textStyle = 0;
         try {
            {
               String ls = formatClock(stageTimeMs
                     + 999, false);
               String bonusText = " " + (timeLimit / 1000 * 10);
               {
                  byte[] timeLabel = getTextBytes(111);
                  sprites[1].drawString(new String(timeLabel, "UTF-8") + ls, 60, 145, Graphics.HCENTER | Graphics.TOP);
               }
               {
                  byte[] bonusLabel = getTextBytes(564);
                  sprites[1].drawString(new String(bonusLabel, "UTF-8") + bonusText, 240 - 60, 145, Graphics.HCENTER | Graphics.TOP);
               }
               if (!ballLost) {
                  byte[] targetLabel = getTextBytes(49);
                  // The target grows by 2000 per level, so worldIndex 3 shows 8000.
                  ls = formatMoney(formatCountDefault(2000 * (worldIndex + 1)));
                  sprites[1].drawString(new String(targetLabel, "UTF-8") + " " + ls, 120, 160, Graphics.HCENTER | Graphics.TOP);
               }
            }
         } catch (Exception e) {
         }
      }
      if (gameMode == 9) {
         int n = 0;
         if (bonusItem > 0) {
            // stageBonusId must be at least 1 whenever bonusItem is positive. The bonus icon pushes
            // the lock 30 px to the right.
            sprites[22 + stageBonusId - 1].drawFrame(g, 0, 90, 175, 0);
            n = 30;
         }
         // A locked entry blinks its overlay frame 29 only when gemPending is set. An unlocked entry
         // shows the overlay steadily.
         if (!unlocked[difficulty5]) {
            if (gemPending) {
               sprites[10].drawFrame(g, 28, 120 + n, 175, 0);
               if (elapsedMillis % 500 < 250) sprites[10].drawFrame(g, 29, 120 + n, 175, 0);
            } else {
               sprites[10].drawFrame(g, 28, 120 + n, 175, 0);
            }
         } else {
            sprites[10].drawFrame(g, 28, 120 + n, 175, 0);
            sprites[10].drawFrame(g, 29, 120 + n, 175, 0);
         }
      }
      drawBottomBar(g, rightSoftKey, leftSoftKey);
      drawHudPanel(g);
      showLoadProgress = true;
   }

   private static void updateTransition() {
      // The background image is released on every call.
      bgImage = null;
      dirtyFlags = 2;
      if (elapsedMillis < 1000) {
         return;
      }
      if ((keysPressed & 0x80810) != 0) {
         if (delay <= 0) {
            delay = 500;
         }
      }
      if (delay > 0 || !playTransitions) {
         // Each call moves screenOffset by 2560 and keeps going until it is above -1280, so from
         // -10240 it takes four calls. Without playTransitions this runs with no key press.
         screenOffset += 2560;
         delay = (int) (delay - frameDelta);
         if (delay <= 0 || !playTransitions) {
            if (screenOffset > -1280) {
               setState(14);
            } else {
               // A delay of 1 keeps the next call inside this block.
               delay = 1;
            }
         }
      }
   }

   private static void drawLoadingScreen(Graphics g) {
      g.setClip(0, 0, 240, 320);
      g.drawImage(backBuffer, 0, 0, 0);
      if (lastMessage != null && elapsedMillis < 600) {
         // The bar slides from 123 to 160 over the first 600 ms, since (600 - 0) / 16 = 37.
         // Clearing lastMessage afterwards stops the slide from replaying.
         drawOpeningBand(g, 1, 0, 100, (int) (160L - (600 - elapsedMillis) / 16), true, false);
      } else {
         lastMessage = null;
         drawOpeningBand(g, 1, 0, 100, 160, false, false);
      }
      if (delay > 0) players[0].draw(g, false);
      drawHudPanel(g);
      paintQueue(g);
      if (delay <= 0 && elapsedMillis >= 1000) {
         Sprite.setGraphics(g);
         if (gameMode != 9 && gameMode != 10) {
            Sprite.textStyle = 0;
            try {
               {
                  // 152 is the title for modes without their own case.
                  int i = 152;
                  switch (gameMode) {
                     case 0:
                        i = 394;
                        break;
                     case 1:
                        i = 397;
                        break;
                     case 2:
                        i = 398;
                        break;
                     case 3:
                        i = 393;
                        break;
                     case 5:
                        i = 399;
                        break;
                     case 8:
                        i = 522;
                        break;
                  }
                  byte[] titleBytes = getTextBytes(i);
                  sprites[2].drawString(new String(titleBytes, "UTF-8"), 120, 160, Graphics.VCENTER | Graphics.HCENTER);
               }
            } catch (Exception e) {
            }
            Sprite.textStyle = 0;
         } else {
            Sprite.textStyle = 0;
            sprites[2].setStyle(0);
            try {
               {
                  // Modes 9 and 10 show a level name, one text per worldIndex starting at 95.
                  byte[] titleBytes = getTextBytes(95 + worldIndex);
                  String s = new String(titleBytes, "UTF-8");
                  short[] lines = sprites[2].wrapText(titleBytes = s.getBytes("UTF-8"), 200);
                  sprites[2].drawWrapped(g, titleBytes, lines, 120, 151, 0, -1, Graphics.HCENTER | Graphics.VCENTER);
                  Sprite.textStyle = 0;

                  if (difficulty5 == 56) {
                     byte[] stageLabel = getTextBytes(104);
                     sprites[1].drawString(new String(stageLabel, "UTF-8") + " " + 8, 120, 169, Graphics.HCENTER | Graphics.VCENTER);
                  } else {
                     byte[] stageLabel = getTextBytes(104);
                     // difficulty5 % 7 + 1 gives stage 1 to 7. Level 56 would give 1, so it is shown as
                     // stage 8 instead.
                     sprites[1].drawString(new String(stageLabel, "UTF-8") + " " + (difficulty5 % 7 + 1), 120, 169, Graphics.HCENTER | Graphics.VCENTER);
                  }
               }
            } catch (Exception e) {
            }
         }
         drawBottomBar(g, rightSoftKey, leftSoftKey);
      }
   }

   private static void loadColorTheme(int theme) {
      // Level 10 uses palettes 8 to 10 and the first colour. Level 8 keeps font sprite 2 on
      // palette 8. Only other levels show the bottom bar and repaint sprite 1. backgroundColors needs an
      // entry for every theme value other than 10.
      if (theme == 10) {
         levelPaletteLoaded = false;
         // paletteImages is cleared before loading, so the previous theme's palette images are
         // dropped.
         sprites[2].paletteImages = null;
         sprites[2].loadPalette(8);
         sprites[2].loadPalette(9);
         sprites[2].setPalette(8);
         barColor = backgroundColors[0];

         sprites[5].paletteImages = null;
         sprites[5].loadPalette(9);
         sprites[5].setPalette(9);
         sprites[6].paletteImages = null;
         sprites[6].loadPalette(9);
         sprites[6].loadPalette(10);
         sprites[6].setPalette(9);

         {
            loadResource("/d1", true);
         }

         sprites[8] = null;
         loadSprite(8, 8);
         sprites[8].setPalette(10);

         sprites[10] = null;
         loadSprite(10, 10);
         sprites[10].setPalette(8);
      } else if (theme == 8) {
         levelPaletteLoaded = false;
         sprites[2].paletteImages = null;
         sprites[2].loadPalette(8);
         sprites[2].setPalette(8);
         barColor = backgroundColors[theme];

         sprites[5].paletteImages = null;
         sprites[5].loadPalette(theme);
         sprites[5].setPalette(theme);
         sprites[6].paletteImages = null;
         sprites[6].loadPalette(theme);
         sprites[6].setPalette(theme);

         {
            loadResource("/d1", true);
         }

         sprites[8] = null;
         loadSprite(8, 8);
         sprites[8].setPalette(theme);

         sprites[10] = null;
         loadSprite(10, 10);
         sprites[10].setPalette(8);
      } else {
         levelPaletteLoaded = true;
         sprites[1].paletteImages = null;
         sprites[1].loadPalette(theme);
         sprites[1].setPalette(theme);
         sprites[2].paletteImages = null;
         sprites[2].loadPalette(theme);
         sprites[2].setPalette(theme);
         barColor = backgroundColors[theme];

         sprites[5].paletteImages = null;
         sprites[5].loadPalette(theme);
         sprites[5].setPalette(theme);
         sprites[6].paletteImages = null;
         sprites[6].loadPalette(theme);
         sprites[6].setPalette(theme);

         {
            loadResource("/d1", true);
         }

         sprites[8] = null;
         loadSprite(8, 8);
         sprites[8].setPalette(theme);

         sprites[10] = null;
         loadSprite(10, 10);
         // Levels 5 and 7 borrow palettes 3 and 4 for sprite 10.
         if (theme == 5) sprites[10].setPalette(3);
         else if (theme == 7) sprites[10].setPalette(4);
         else sprites[10].setPalette(theme);
      }
      clearResourceState();
   }

   // loads the level one step per call; step 15 waits for the player to continue
   private void runStateMachine() {
      // loadPhase is incremented before the switch, so it must start at -1 for case 0 to run. Steps
      // 12 and 13 have no case and each use up one call. Case 14 runs after 11 even though it is
      // written first. Once at 15 the step no longer advances.
      if (loadPhase != 15) {
         loadPhase++;
      }
      switch (loadPhase) {

         case 0:
            loadingTipIndex = -1;
            mode = worldIndex;
            levelTitleX = -240;
            finished = false;
            lockImage = null;
            showLoadProgress = true;
            return;

         case 14:

            // Mode 10, and mode 9 with sound off, skip the intro message and mark the level
            // finished.
            if (gameMode != 10 && (gameMode != 9 || storyOn)) {
               int i = -1;
               switch (difficulty5 % 7) {
                  case 0:
                     // Three messages per colour group: group 2 gives 408, 409 and 410. Other
                     // modes use 490 + 2 * gameMode, for example 496 in mode 3.
                     if (gameMode == 9 || gameMode == 10) i = 402 + colorMap[worldIndex][0] * 3;
                     else i = 490 + gameMode * 2;
                     break;
                  case 3:
                     i = 402 + colorMap[worldIndex][0] * 3 + 1;
                     break;
                  case 6:
                     if (gameMode == 9) i = 402 + colorMap[worldIndex][0] * 3 + 2;
                     else if (worldIndex == 0) i = 490 + gameMode * 2;
                     break;
               }
               // finished stays true when no message was chosen. Without a loaded background it is
               // forced true even when one was chosen.
               finished = true;
               if (i >= 0) {
                  lastMessage = getText(i);
                  finished = false;
               }
               if (bgImage == null) finished = true;
            } else {
               finished = true;
            }
            levelStarted = true;
            System.gc();
            return;

         case 1:
            releaseMenuSprites();
            releaseCredits();
            unloadSounds(0);

            sprites[62] = null;
            // Column 3 of the colorMap row picks the level passed to loadColorTheme. Column 0 picks
            // the message group in step 14.
            loadColorTheme(colorMap[worldIndex][3]);
            showLoadProgress = true;

            loadResource("/si", true);
            sprites[63] = null;
            loadSprite(63, 16);

            clearResourceState();
            return;

         case 2:
            loadResource("/si", true);
            loadSprite(15, 3);
            loadSprite(16, 4);
            loadSprite(53, 6);
            loadSprite(59, 12);
            loadingTipIndex = randomInt(33);

            return;

         case 3:
            loadSprite(47, 0);
            loadSprite(48, 1);
            loadSprite(49, 2);
            loadSprite(53, 6);
            loadSprite(55, 8);

            loadSprite(54, 7);
            return;

         case 4:
            loadSprite(61, 14);
            return;
         case 5:
            loadSprite(64, 17);
            loadSprite(62, 15);
            return;
         case 6:
            loadSprite(65, 18);
            playScreenImage = createScreen(mode);
            return;

         case 7:
            clearResourceState();
            {
               loadResource("/si1", true);
               loadSprite(69, 2);

               loadSprite(76, 9);
               loadSprite(71, 4);
               loadSprite(78, 10);
               loadSprite(67, 0);
               loadSprite(68, 1);
               loadSprite(73, 6);
               loadSprite(75, 8);

               loadSprite(77, 10);
               loadSprite(80, 13);

               loadSprite(81, 14);
               loadSprite(83, 16);

               loadSprite(86, 19);
               loadSprite(87, 20);
               loadSprite(88, 21);
            }

            return;

         case 8:
            clearResourceState();
            {
               loadResource("/si2", true);
            }
            return;

         case 9:
            loadSprite(97, 5);
            loadSprite(98, 6);
            clearResourceState();
            loadSounds(2);
            return;

         case 10:
            if (bgImage == null && storyOn) {
               loadBackground(0);
            }
            break;

         case 11:
            setupStage(difficulty5);
            return;

         case 15:
            // While debugMode is set, the two keys step loadingTipIndex through 0 to 37, wrapping at both
            // ends.
            if (debugMode) {
               if ((keysPressed & 0x80) != 0) {
                  loadingTipIndex--;
                  if (loadingTipIndex < 0) {
                     loadingTipIndex = 37;
                  }
               }
               if ((keysPressed & 0x200) != 0) {
                  loadingTipIndex++;
                  if (loadingTipIndex >= 38) {
                     loadingTipIndex = 0;
                  }
               }
            }
            if (loadingTipIndex >= 0) {
               // Either key in 0x810 sets -1, which lets the block below leave the loader.
               if ((keysPressed & 0x810) != 0) {
                  loadingTipIndex = -1;
               }
            }
            if (loadingTipIndex == -1) {
               showLoadProgress = false;
               // finished leads to state 16. Otherwise play starts in state 15, loading the
               // background first if step 10 skipped it.
               if (finished) {
                  setState(16);
               } else {
                  stateAfterMessage = 16;
                  playTransitions = true;
                  if (bgImage == null) loadBackground(0);
                  setState(15);
               }
               alpha = 255;
               SoundPlayer.play(stageMusic, -1);
            }
            break;

      }
   }

   private static void loadBackground(int index) {
      boolean g = false;
      // A new index forces a reload only below 7. A higher index loads only when no image is
      // present. The index is stored even when loading fails, and a null image retries on the next
      // call. Index 3 loads "/h3".
      if (bgIndex != index && index < 7) g = true;
      if (g || bgImage == null) {
         bgImage = null;
         try {
            bgImage = Image.createImage("/" + 'h' + index);
         } catch (Exception e) {
         }
         bgIndex = (byte) index;
      }
   }
    public static byte[] buffer;
    public static int toggleAlpha;
    public static int alphaSpeed;
    public static int loadPhase;
    public static int[][] enemyData;
    public static int[][] itemData;
    public static int[][] pathData;
    public static int[][] mapData;
    public static int[][] eventData;
    public static int[][] soundData;
    public static int[][] hitData;
    public static int[][] scriptData;
    public static int[][] itemStats;
    public static int hudTimer;
    public static int direction;

    /**
     * Nothing is drawn until loading has started; a negative loadPhase leaves the previous frame
     * untouched.
     */
    private static void drawFrame(Graphics g) {
        if (loadPhase < 0) {
            return;
        }
        g.setClip(0, 0, 240, 320);
        g.setColor(0x020523);
        g.fillRect(0, 0, 240, 320);
        if (loadingTipIndex >= 0) {
            drawLoading(g);
        }
        // Once loading ends at phase 15 the prompt text blinks on a 500 ms period in place of the
        // progress bar.
        if (loadingTipIndex >= 0 && loadPhase == 15) {
            if (blinkEvery(500L)) {
                sprites[1].drawString(getText(105), 120, 300, 3);
            }
        } else if (showLoadProgress) {
            drawProgress(g, loadPhase, 14);
        }
    }

    // toggles blinkVisible each time at least ms have passed
    private static boolean blinkEvery(long ms) {
        // Uses the shared clock in now, so the blink only advances when now is updated elsewhere.
        if (now - lastBlinkTime >= ms) {
            blinkVisible = !blinkVisible;
            lastBlinkTime = now;
        }
        return blinkVisible;
    }

    /**
     * Level data and pooled resources are released before the individual sprite slots are dropped.
     */
    private static void releaseScreenAssets() {
        clearLevelData();
        releaseLevelData();
        clearResourceState();
        playScreenImage = null;
        boardBuffer = null;
        bufferGraphics = null;
        sprites[64] = null;
        sprites[55] = null;
        sprites[18] = null;
        sprites[47] = null;
        sprites[77] = null;
        sprites[63] = null;
        sprites[94] = null;
        sprites[53] = null;
        sprites[68] = null;
        sprites[60] = null;
        sprites[61] = null;
        sprites[56] = null;
        sprites[57] = null;
        sprites[58] = null;
        sprites[59] = null;
        sprites[71] = null;
        sprites[76] = null;
        sprites[75] = null;
        sprites[73] = null;
        sprites[48] = null;
        sprites[69] = null;
        sprites[49] = null;
        sprites[62] = null;
        sprites[80] = null;
        sprites[81] = null;
        sprites[97] = null;
        sprites[98] = null;
        sprites[83] = null;
        sprites[92] = null;
        sprites[82] = null;
        sprites[86] = null;
        sprites[87] = null;
        sprites[88] = null;
        sprites[78] = null;
    }

    // Drops the players and every object pool used by a level.
    private static void releaseLevelData() {
        // Players are always cleared, even when no level pools were allocated.
        for (int i = 0; i < 4; i++) {
            players[i] = null;
        }
        if (enemies != null) {
            for (int i = 0; i < ballCount; i++) {
                enemies[i] = null;
            }
            enemies = null;
        }
        if (movableBlocks != null) {
            for (int i = 0; i < movableBlockCount; i++) {
                movableBlocks[i] = null;
            }
            movableBlocks = null;
        }
        if (effects != null) {
            for (int i = 0; i < activeEffectCount; i++) {
                effects[i] = null;
            }
            effects = null;
        }
        // The counters are zeroed even when their arrays were already null, so a second call is
        // harmless.
        activeEffectCount = 0;
        if (bullets != null) {
            for (int i = 0; i < 150; i++) {
                bullets[i] = null;
            }
            bullets = null;
        }
        activeBulletCount = 0;
        clearShots();
        if (pickups != null) {
            for (int i = 0; i < fallingItemCount; i++) {
                pickups[i] = null;
            }
            pickups = null;
        }
        // The label and cost tables are dropped only together with messages; if messages is null
        // they are kept.
        if (messages != null) {
            for (int i = 0; i < messageCount; i++) {
                messages[i] = null;
            }
            messages = null;
            Effect2.sharedData = null;
            queuedTexts = null;
            queuedPalettes = null;
            queuedFlags = null;
            queuedX = null;
            queuedY = null;
            queuedDirections = null;
        }
        if (particles != null) {
            for (int i = 0; i < particleCount; i++) {
                particles[i] = null;
            }
            particles = null;
        }
        ballCount = 0;
        fallingItemCount = 0;
        messageCount = 0;
        particleCount = 0;
        actors = null;
        actorCount = 0;
        Player.cacheData = null;
        Player.cacheTable = null;
    }

    private static void releaseCredits() {
        sprites[44] = null;
        sprites[46] = null;
    }

    // Reads the packed record tables. Each record is a type byte (type 9 adds four header
    // bytes), a length byte and then little-endian shorts.
    private static void loadTables() {
        int pos = 0;
        int count = 0;
        int[][] counts = new int[15][2];
        byte[] data = readResourceChunk(1);
        // first pass: number of records and longest row per type
        while (pos < data.length) {
            int type;
            if ((type = data[pos++] & 0xff) == 9) {
                pos += 4;
            }
            int length = data[pos++] & 0xff;
            counts[type][0]++;
            if (length > counts[type][1]) {
                counts[type][1] = length;
            }
            pos += length * 2;
            count++;
        }
        int readPos = 0;
        // The two header values of a type 9 record are stored at columns 0 and 1, so its rows need
        // two extra columns.
        counts[9][1] += 2;

        tileAttrs = new int[counts[2][0]][counts[2][1]];
        enemyData = new int[counts[3][0]][counts[3][1]];
        itemData = new int[counts[5][0]][counts[5][1]];
        colorMap = new int[counts[6][0]][counts[6][1]];
        pathData = new int[counts[7][0]][counts[7][1]];
        mapData = new int[counts[9][0]][counts[9][1]];
        eventData = new int[counts[10][0]][counts[10][1]];
        soundData = new int[counts[11][0]][counts[11][1]];
        hitData = new int[counts[12][0]][counts[12][1]];
        scriptData = new int[counts[13][0]][counts[13][1]];
        itemStats = new int[counts[14][0]][counts[14][1]];

        // counts[][0] is reused as the write cursor of each table
        for (int i = 0; i < counts.length; i++) {
            counts[i][0] = 0;
        }
        for (int record = 0; record < count; record++) {
            int length;
            switch (data[readPos++] & 0xff) {
                case 2:
                    length = data[readPos++] & 0xff;
                    for (int i = 0; i < length; i++) {
                        // Two bytes, low first, cast to short and sign-extended: 0x34 0x12 gives
                        // 4660, while 0xFF 0xFF gives -1.
                        tileAttrs[counts[2][0]][i] = (short) ((data[readPos++] & 0xff) + ((data[readPos++] & 0xff) << 8));
                    }
                    counts[2][0]++;
                    break;
                case 3:
                    length = data[readPos++] & 0xff;
                    for (int i = 0; i < length; i++) {
                        enemyData[counts[3][0]][i] = (short) ((data[readPos++] & 0xff) + ((data[readPos++] & 0xff) << 8));
                    }
                    counts[3][0]++;
                    break;
                case 5:
                    length = data[readPos++] & 0xff;
                    for (int i = 0; i < length; i++) {
                        itemData[counts[5][0]][i] = (short) ((data[readPos++] & 0xff) + ((data[readPos++] & 0xff) << 8));
                    }
                    counts[5][0]++;
                    break;
                case 6:
                    length = data[readPos++] & 0xff;
                    for (int i = 0; i < length; i++) {
                        colorMap[counts[6][0]][i] = (short) ((data[readPos++] & 0xff) + ((data[readPos++] & 0xff) << 8));
                    }
                    counts[6][0]++;
                    break;
                case 7:
                    length = data[readPos++] & 0xff;
                    for (int i = 0; i < length; i++) {
                        pathData[counts[7][0]][i] = (short) ((data[readPos++] & 0xff) + ((data[readPos++] & 0xff) << 8));
                    }
                    counts[7][0]++;
                    break;
                case 9:
                    // two header values come before the length byte
                    mapData[counts[9][0]][0] = (short) ((data[readPos++] & 0xff) + ((data[readPos++] & 0xff) << 8));
                    mapData[counts[9][0]][1] = (short) ((data[readPos++] & 0xff) + ((data[readPos++] & 0xff) << 8));
                    length = data[readPos++] & 0xff;
                    for (int i = 2; i < length + 2; i++) {
                        mapData[counts[9][0]][i] = (short) ((data[readPos++] & 0xff) + ((data[readPos++] & 0xff) << 8));
                    }
                    counts[9][0]++;
                    break;
                case 10:
                    length = data[readPos++] & 0xff;
                    for (int i = 0; i < length; i++) {
                        eventData[counts[10][0]][i] = (short) ((data[readPos++] & 0xff) + ((data[readPos++] & 0xff) << 8));
                    }
                    counts[10][0]++;
                    break;
                case 11:
                    length = data[readPos++] & 0xff;
                    for (int i = 0; i < length; i++) {
                        soundData[counts[11][0]][i] = (short) ((data[readPos++] & 0xff) + ((data[readPos++] & 0xff) << 8));
                    }
                    counts[11][0]++;
                    break;
                case 12:
                    length = data[readPos++] & 0xff;
                    for (int i = 0; i < length; i++) {
                        hitData[counts[12][0]][i] = (short) ((data[readPos++] & 0xff) + ((data[readPos++] & 0xff) << 8));
                    }
                    counts[12][0]++;
                    break;
                case 13:
                    length = data[readPos++] & 0xff;
                    for (int i = 0; i < length; i++) {
                        scriptData[counts[13][0]][i] = (short) ((data[readPos++] & 0xff) + ((data[readPos++] & 0xff) << 8));
                    }
                    counts[13][0]++;
                    break;
                case 14:
                    length = data[readPos++] & 0xff;
                    for (int i = 0; i < length; i++) {
                        itemStats[counts[14][0]][i] = (short) ((data[readPos++] & 0xff) + ((data[readPos++] & 0xff) << 8));
                    }
                    counts[14][0]++;
                    break;
                default:
                    break;
            }
        }
        // Three bytes per itemStats row, taken from columns 6, 7 and 8, so every row needs at
        // least 9 columns. Values are narrowed to signed bytes.
        buffer = new byte[itemStats.length * 3];
        for (int i = 0; i < buffer.length; i++) {
            buffer[i] = (byte) itemStats[i / 3][6 + i % 3];
        }
        // sort ascending
        for (int end = buffer.length - 1; end > 0; end--) {
            for (int i = 0; i < end; i++) {
                if (buffer[i + 0] > buffer[i + 1]) {
                    byte swap = buffer[i + 0];
                    buffer[i + 0] = buffer[i + 1];
                    buffer[i + 1] = swap;
                }
            }
        }
    }

    private static void unloadSounds(int idx) {
        SoundPlayer.stop();
        // Group 2 is cleared by the fixed slots 15 to 21 rather than by its group table, because
        // loadSounds shifts group 2 ids by a per-level offset.
        if (idx == 2) {
            for (int i = 15; i <= 21; i++) {
                SoundPlayer.sounds[i] = null;
                // Collecting after every slot keeps only one freed sound pending at a time.
                System.gc();
            }
        } else {
            for (int i = 0; i < LoadPlan.groups[idx].length; i++) {
                SoundPlayer.sounds[LoadPlan.groups[idx][i]] = null;
                System.gc();
            }
        }
    }

    private static void loadSounds(int idx) {
        loadResource("/snd", true);
        for (int i = 0; i < LoadPlan.groups[idx].length; i++) {
            int id;
            if (idx == 2) {
                // Group 2 ids depend on the current level, so colorMap must be loaded before this
                // group.
                id = LoadPlan.groups[idx][i] + colorMap[worldIndex][11];
            } else {
                id = LoadPlan.groups[idx][i];
            }
            // A negative id selects load mode 1; every other id uses mode 2.
            SoundPlayer.load(readResourceChunk(id), id, id < 0 ? 1 : 2, SoundPlayer.defaultMode);
            System.gc();
        }
        clearResourceState();
    }

    // Runs the next step of the loading sequence; step 15 finishes it.
    private void advanceState() {
        // loadPhase stops at 15, so each later call runs the final step again.
        if (loadPhase != 15) {
            loadPhase++;
        }
        switch (loadPhase) {
            case 0:
                return;
            case 1:
                // The two trailing entries sit past the range indexOfValue searches, so a lookup
                // never matches them.
                levelSelectMenu = new int[102];
                levelSelectMenu[100] = 57;
                levelSelectMenu[101] = 54;
                // The previous screen's assets are freed before the next ones load, so both sets
                // are never held at once.
                releaseScreenAssets();
                if (loadTarget == 1) {
                    loadColorTheme(8);
                } else {
                    loadColorTheme(10);
                }
                System.gc();
                return;
            case 2:
                // The background image is dropped before sounds and tables are read.
                bgImage = null;
                loadSounds(0);
                loadSounds(1);
                loadResource("/l", true);
                // Tables must be read here, before the sprite phases, because loadSprite takes
                // palettes from colorMap.
                loadTables();
                loadResource("/sm", true);
                return;
            case 3:
                loadSprite(12, 0);
                return;
            case 4:
                return;
            case 5:
                loadSprite(15, 3);
                loadSprite(16, 4);
                loadSprite(17, 5);
                return;
            case 6:
                return;
            case 7:
                return;
            case 8:
                loadResource("/sm", true);
                loadSprite(19, 7);
                loadSprite(21, 9);
                loadSprite(42, 30);
                loadSprite(43, 31);
                return;
            case 9:
                loadSprite(18, 6);
                return;
            case 10:
                clearResourceState();
                return;
            case 11:
                // The lock image is loaded at most once and only for choice 0; if it fails it
                // stays null and nothing is reported.
                if (lockImage == null && loadTarget == 0) {
                    try {
                        lockImage = Image.createImage("/sp");
                        return;
                    } catch (Exception e) {
                        return;
                    }
                }
                break;
            case 12:
                return;
            case 13:
                return;
            case 14:
                switch (loadTarget) {
                    case 1:
                    case 2:
                    case 3:
                        // Choices 1 to 3 swap the level sounds out for group 0 and clear the back
                        // buffer, so backGraphics must exist by this phase.
                        unloadSounds(2);
                        loadSounds(0);
                        backGraphics.setClip(0, 0, 240, 320);
                        backGraphics.setColor(991051);
                        backGraphics.fillRect(0, 0, 240, 320);
                        break;
                    default:
                        break;
                }
                return;
            case 15:
                switch (loadTarget) {
                    case 0:
                        setState(2);
                        break;
                    case 1:
                        setState(26);
                        break;
                    case 2:
                        playTransitions = true;
                        setMenu(mainMenuEntries, 1);
                        if (gameCompleted) {
                            particles = new Effect2[10];
                            loadResource("/si", true);
                            loadSprite(62, 15);
                            sprites[62].prepareFrame(0, 0, -1, -1);
                            clearResourceState();
                        }
                        setState(3);
                        break;
                    case 4:
                        setState(22);
                        break;
                    default:
                        break;
                }
                // Whatever was chosen, the next loading run defaults to choice 2.
                loadTarget = 2;
                levelStarted = false;
                alpha = 255;
                break;
            default:
                break;
        }
    }

    private static void drawIntro(Graphics g) {
        // Unlike drawFrame, this clears the screen before the loadPhase check.
        g.setColor(0x020523);
        g.setClip(0, 0, 240, 320);
        g.fillRect(0, 0, 240, 320);
        if (loadPhase < 0) {
            return;
        }
        drawProgress(g, loadPhase, 14);
    }

    // draw a bottom progress bar plus localized header
    private static void drawProgress(Graphics g, int loaded, int total) {
        drawOpeningBand(g, 0, 0, 50, 0xF0, false, false);
        int w;
        // Example: 7 of 14 gives w = 110 and a clip 120 wide; phase 15 gives 235, which is capped
        // at 220.
        if ((w = 220 * loaded / total) > 220) {
            w = 220;
        }
        g.setColor(0x020523);
        g.fillRect(20, 230, 200, 20);
        // The clip reveals only the loaded share of the bar sprite, counted from the left edge.
        g.setClip(0, 0, 10 + w, 320);
        sprites[8].drawFrame(g, 0, 120, 240, 0);
        g.setClip(0, 0, 240, 320);
        // If the text cannot be decoded as UTF-8, the header is skipped and the bar is still
        // shown.
        try {
            sprites[2].drawString(g, new String(getTextBytes(110), "UTF-8"), 120, 240, 3);
        } catch (Exception e) {
            // ignore
        }
    }

    private static void drawLoading(Graphics g) {
        if (loadingTipIndex < 1) {
            drawLabeledBlock(g, 1, -1, -1, 543, 127 + loadingTipIndex);
        } else if (loadingTipIndex < 33) {
            // Steps 1 to 32 map to frame and text index n; 18 moves on to 19, and six steps fall
            // back to 10.
            int n = loadingTipIndex - 1;
            if (n == 18) {
                n++;
            }
            if (n == 24 || n == 25 || n == 20 || n == 13 || n == 6 || n == 30) {
                // The remapped n also picks the text ids, so these steps repeat the texts of index
                // 10.
                n = 10;
            }
            drawLabeledBlock(g, 1, 15, n, 426 + n, 458 + n);
        } else {
            // Steps 33 to 37 use fixed blocks; later steps draw nothing.
            switch (loadingTipIndex - 33) {
                case 0:
                    drawLabeledBlock(g, 1, 69, 2, 542, 222);
                    break;
                case 1:
                    drawLabeledBlock(g, 1, 71, 0, 541, 225);
                    break;
                case 2:
                    drawLabeledBlock(g, 1, 59, 6, 540, 227);
                    break;
                case 3:
                    drawLabeledBlock(g, 1, 76, 6, 539, 228);
                    break;
                case 4:
                    drawLabeledBlock(g, 1, 53, 0, 538, 230);
                    break;
                default:
                    break;
            }
        }
    }

    // vertically-centered { title text + icon + body text } block. Negative arg means "skip".
    private static void drawLabeledBlock(Graphics g, int fontSprite, int imageSprite, int index, int titleId, int bodyId) {
        sprites[fontSprite].reset();
        int cx = 0, cy = 0, w2 = 0, h2 = 0;
        int totalH = 0;
        short[] lines = null;
        if (titleId >= 0) {
            totalH += sprites[fontSprite].fontHeight + 10;
        }
        if (imageSprite >= 0) {
            // Sprite.bounds is shared scratch space, so it is read straight after the call.
            sprites[imageSprite].getFrameBounds(Sprite.bounds, index, 0, 0, 0);
            cx = Sprite.bounds[0];
            cy = Sprite.bounds[1];
            w2 = Sprite.bounds[2] - cx;
            h2 = Sprite.bounds[3] - cy;
            totalH += h2 + 10;
        }
        if (bodyId >= 0) {
            lines = sprites[fontSprite].wrapText(getTextBytes(bodyId), 230);
            // lines[0] is the number of wrapped lines.
            totalH += (sprites[fontSprite].fontHeight + sprites[fontSprite].lineSpacing) * lines[0];
        }

        // Centres the block in a 200 pixel tall area. Example: totalH 120 starts at 40; if totalH
        // exceeds 200 the start is negative.
        int cursor = (200 - totalH) >> 1;
        if (titleId >= 0) {
            // Anchor 17 is TOP | HCENTER, so x = 120 centres text on the 240 pixel screen.
            sprites[fontSprite].drawString(g, getText(titleId), 120, cursor, 17);
            cursor += sprites[fontSprite].fontHeight + 10;
        }
        if (imageSprite >= 0) {
            // Subtracts the frame's own offset so the frame's visible box is centred at x = 120
            // and its top sits at cursor.
            sprites[imageSprite].drawFrame(g, index, 120 - cx - (w2 >> 1), cursor - cy, 0);
            cursor += h2 + 10;
        }
        if (bodyId >= 0) {
            sprites[fontSprite].drawWrapped(g, getTextBytes(bodyId), lines, 120, cursor, 0, -1, 17);
        }
    }

    // Loads sprite slot from resource chunk once; some slots get their frames prepared or a palette set.
    private static void loadSprite(int slot, int chunk) {
        // A filled slot is kept as it is, so repeat calls cost nothing and do not reapply the
        // palette.
        if (sprites[slot] == null) {
            sprites[slot] = new Sprite();
            sprites[slot].load(readResourceChunk(chunk), 0);
            if (slot == 75 || slot == 62 || slot == 17 || slot == 6 || slot == 5 || slot == 63 || slot == 19 || slot == 44 || slot == 54 || slot == 109 || slot == 46 || slot == 10) {
                if (slot != 63 && slot != 10) {
                    for (int i = 0; i < sprites[slot].frameCount; i++) {
                        sprites[slot].prepareFrame(i, 0, -1, -1);
                    }
                } else if (slot == 10) {
                    // For these currentState values slot 10 gets the fixed palette 8 instead of the
                    // level palette.
                    if (currentState == 0 || currentState == 1 || currentState == 26 || currentState == 3) {
                        sprites[slot].setPalette(8);
                    } else {
                        sprites[slot].setPalette(colorMap[worldIndex][4]);
                    }
                } else {
                    sprites[slot].setPalette(colorMap[worldIndex][4]);
                }
                // Slots 6 and 5 get their frames prepared but skip finishLoad.
                if (slot != 77 && slot != 6 && slot != 5) {
                    sprites[slot].finishLoad();
                }
            } else if (slot == 47 || slot == 48 || slot == 55 || slot == 15 || slot == 76 || slot == 44 || slot == 69 || slot == 53 || slot == 73 || slot == 77 || slot == 64 || slot == 59 || slot == 49 || slot == 68 || slot == 81 || slot == 97 || slot == 98 || slot == 83 || slot == 86) {
                sprites[slot].marked = true;
            }
        }
    }

    // release the menu sprites (slots 12, 13, 19, 21 and 22-43)
    private static void releaseMenuSprites() {
        if (sprites == null) {
            return;
        }
        sprites[19] = null;
        sprites[21] = null;
        sprites[42] = null;
        sprites[43] = null;
        sprites[12] = null;
        sprites[13] = null;
        // Covers slots 22 to 41; 42 and 43 are cleared above.
        for (int i = 0; i < 20; i++) {
            sprites[22 + i] = null;
        }
    }

    // Saves the current state, screen and selectedIndex on the screen stack.
    private static void pushState() {
        // stateStackTop is -1 when the stack is empty, so the first push writes slot 0.
        stateStackTop++;
        savedStates[stateStackTop] = currentState;
        savedMenus[stateStackTop] = currentIds;
        savedCursors[stateStackTop] = selectedIndex;
        selectedIndex = 1;
        animTick = 0;
        elapsedMillis = 0L;
        // Without playTransitions, both timers start at 5000 instead of 0.
        if (!playTransitions) {
            animTick = 5000;
            elapsedMillis = 5000L;
        }
        hudTimer = 8;
        direction = 0;
    }

    // Restores the state saved by the last pushState.
    private static void popState() {
        // A saved state of 14 is restored without showing its screen again.
        if (savedStates[stateStackTop] != 14) {
            setMenu(savedMenus[stateStackTop], savedCursors[stateStackTop]);
        }
        // Needs stateStackTop >= 0, meaning a matching earlier push.
        setState(savedStates[stateStackTop]);
        stateStackTop--;
        animTick = 0;
        elapsedMillis = 0L;
        lastLives = -1;
        // Returning to these two screens always takes the 5000 timer path.
        if (currentIds == ingameMenuEntries || currentIds == mainMenuEntries) {
            playTransitions = false;
        }
        if (!playTransitions) {
            animTick = 5000;
            elapsedMillis = 5000L;
            // playTransitions is always true after a pop.
            playTransitions = true;
        }
    }

    private static void resetStateStack() {
        // Only the index and the texts are reset; old savedStates entries stay but are unreachable
        // while stateStackTop is -1.
        stateStackTop = -1;
        animTick = 0;
        elapsedMillis = 0L;
        for (int i = 0; i < 8; i++) {
            savedMenus[i] = null;
            savedCursors[i] = 0;
        }
    }

    private static void switchScreen(int[] newScreen) {
        // Stopping sound is best effort here; any failure is ignored so that the screen change
        // still happens.
        if (newScreen == ingameMenuEntries || newScreen == settingsMenuEntries) {
            try {
                SoundPlayer.stop();
            } catch (Exception e) {
            }
        }
        // mainMenuEntries and levelSelectMenu are base screens and are not pushed, so popState never returns
        // to the screen below them.
        if (newScreen != mainMenuEntries && newScreen != levelSelectMenu) {
            pushState();
        } else {
            animTick = 0;
            elapsedMillis = 0L;
        }
        // Overlays are shown with mode 2, except giveUpPromptEntries, which uses mode 1 like the rest.
        if (isTextMenu(newScreen) && newScreen != giveUpPromptEntries) {
            setMenu(newScreen, 2);
        } else {
            setMenu(newScreen, 1);
        }
        if (!playTransitions) {
            animTick = 5000;
            elapsedMillis = 5000L;
        }
    }

    // index of the entry whose low 16 bits equal v, searching from 1 to length - 3; -1 if none
    private static int indexOfValue(int[] a, int v) {
        // Index 0 and the last two entries are never compared. Only the low 16 bits count, so
        // 0x10039 matches 57.
        for (int i = 1; i < a.length - 2; i++) {
            if ((a[i] & 0xffff) == v) {
                return i;
            }
        }
        return -1;
    }
    
    public static int queued = 0;
    public static boolean hasHint;
    
    public static boolean tutorialOff;
    public static byte keySequenceStep;
    
    public static byte shortSequenceStep;
    public static byte blinkTimer;
    
    public static byte unlockSequenceTimer;
    
    public static boolean jumpHeld;
    
    public static int scrollDelay;
    public static int hudIndex;
    
    public static int firstLine;
    public static int windowSize;
    
    public static int shownEntries;
    public static int selectableEntries;
    public static boolean keepTitleSound;
    public static byte[] cachedText;

    // Private methods
    private static void setMenu(int[] menu, int startIndex) {
        hudTimer = 8;
        direction = 0;
        
        if (menu == settingsMenuEntries) {
            menu[indexOfValue(menu, 59)] &= ~589824;
        }
        
        if (menu == mainMenuEntries) {
            // keepTitleSound is set by the back actions in activateItem, so returning from those
            // screens keeps the title sound as it is instead of restarting it. It is cleared
            // straight after.
            if (!SoundPlayer.isPlaying(12) && !keepTitleSound) {
                resumeTrack = -1;
                SoundPlayer.stop();
                System.out.println("Title sound is playing....22222222");
                SoundPlayer.play(12, 1);
            }
            keepTitleSound = false;
            int i2 = indexOfValue(menu, 29);
            int i3 = indexOfValue(menu, 510);
            int i4 = indexOfValue(menu, 27);
            
            // Only one of the two groups is shown: when flags[0] is 0, entries 29 and 27 are
            // hidden and 510 is shown. The shown entry replaces the default start index 1, so the
            // cursor lands on it.
            if (flags[0] == 0) {
                if (i2 >= 0) {
                    menu[i2] |= 131072;
                }
                if (i4 >= 0) {
                    menu[i4] |= 131072;
                }
                if (i3 >= 0) {
                    menu[i3] &= ~131072;
                    if (startIndex == 1) {
                        startIndex = i3;
                    }
                }
            } else {
                if (i4 >= 0) {
                    menu[i4] &= ~131072;
                }
                if (i3 >= 0) {
                    menu[i3] |= 131072;
                }
                if (i2 >= 0) {
                    menu[i2] &= ~131072;
                    if (startIndex == 1) {
                        startIndex = i2;
                    }
                }
            }
        } else if (menu == ingameMenuEntries) {
            int i5 = indexOfValue(menu, 27);
            int i6 = indexOfValue(menu, 40);
            int i7 = indexOfValue(menu, 43);
            int i8 = indexOfValue(menu, 47);
            
            // All four entries are unhidden first, then three are hidden again unless gameMode is
            // 9. Entry 47 always stays visible.
            menu[i5] &= ~131072;
            menu[i6] &= ~131072;
            menu[i7] &= ~131072;
            menu[i8] &= ~131072;
            
            if (gameMode != 9) {
                menu[i5] |= 131072;
                menu[i6] |= 131072;
                menu[i7] |= 131072;
            }
        } else if (menu == gameModeMenuEntries) {
            // Group page covers blocked[page*4] to [page*4+3]. For example, group 2 checks indexes
            // 8 to 11. Its entry gets bit 65536, which makes activateItem ignore it, unless all
            // four are set.
            for (int page = 0; page < 5; page++) {
                int pos;
                if ((pos = indexOfValue(menu, optionLabels[page])) >= 0) {
                    boolean allSet = true;
                    for (int slot = 0; slot < 4; slot++) {
                        if (!blocked[page * 4 + slot]) {
                            allSet = false;
                        }
                    }
                    
                    if (allSet) {
                        menu[pos] &= ~65536;
                    } else {
                        menu[pos] |= 65536;
                    }
                }
            }
            
            int i12 = indexOfValue(menu, 522);
            // Entry 522 is usable only when flags[7] is exactly 10.
            if (flags[7] == 10) {
                menu[i12] &= ~65536;
            } else {
                menu[i12] |= 65536;
            }
        }
        
        // Make this the current menu
        currentIds = menu;
        selectedIndex = startIndex;
        shownEntries = 0;
        selectableEntries = 0;
        
        // shownEntries counts the visible items. selectableEntries counts only those that also lack bit
        // 524288, which are the ones the cursor may rest on.
        for (int item = 1; item <= currentIds.length - 3; item++) {
            if ((currentIds[item] & 131072) == 0) {
                shownEntries++;
                if ((currentIds[item] & 524288) == 0) {
                    selectableEntries++;
                }
            }
        }
        
        // Every entry counted in selectableEntries lacks both bits of 655360, so this loop always finds
        // one. With selectableEntries at 0 it is skipped, because it could otherwise loop forever.
        if (selectableEntries > 0) {
            while ((currentIds[selectedIndex] & 655360) != 0) {
                selectedIndex++;
                if (selectedIndex > currentIds.length - 3) {
                    selectedIndex = 1;
                }
            }
        }
        
        windowSize = pageSize();
        updateWindow();
        // -1 sets every redraw bit, so the whole screen is repainted.
        redrawFlags = -1;
        
        // The last two entries hold the soft key labels
        rightSoftKey = currentIds[currentIds.length - 2];
        leftSoftKey = currentIds[currentIds.length - 1];
    }
    
    /**
     * rightLabel is drawn right-aligned at x 235 and leftLabel left-aligned at x 5, both on the bottom edge of
     * the 240x320 screen. A code of 3 draws no label. The text colour of sprites[1] is the same on
     * return as on entry.
     */
    private static void drawBottomBar(Graphics graphics, int rightLabel, int leftLabel) {
        if (hasHint) {
            leftLabel = -1;
        }
        
        
        int savedColor;
        // When levelPaletteLoaded is set and currentState is 14, the bar background is not painted and
        // only the labels are drawn over whatever is there.
        if (levelPaletteLoaded) {
            savedColor = sprites[1].palette;
            if (currentState != 14) {
                graphics.setColor(barColor);
                graphics.fillRect(0, 305, 240, 15);
                sprites[5].drawFrame(graphics, 14, 120, 305, 0);
            }
        } else {
            graphics.setColor(barColor);
            graphics.fillRect(0, 305, 240, 15);
            sprites[5].drawFrame(graphics, 14, 120, 305, 0);
            savedColor = sprites[1].palette;
        }
        
        if (leftLabel != 3) {
            sprites[1].drawString(graphics, getTextBytes(leftLabel), 5, 320, 36);
        }
        if (rightLabel != 3) {
            sprites[1].drawString(graphics, getTextBytes(rightLabel), 235, 320, 40);
        }
        sprites[1].setPalette(savedColor);
    }
    
    /**
     * Number of visible items shown at once. 100 is larger than any list here, so those menus
     * never scroll.
     */
    private static int pageSize() {
        if (currentIds == mainMenuEntries || currentIds == gameModeMenuEntries || currentIds == settingsMenuEntries) {
            return 4;
        } else if (currentIds == ingameMenuEntries) {
            return gameMode == 9 ? 9 : 6;
        } else if (currentIds == firstRunMenu || currentIds == languageMenuEntries) {
            return currentIds.length - 3;
        } else {
            return 100;
        }
    }
    
    private static int menuListX() {
        if (currentIds == mainMenuEntries || currentIds == settingsMenuEntries) {
            return 120;
        } else if (isTextMenu(currentIds)) {
            return 176;
        } else {
            return 120;
        }
    }
    
    private static int menuListY() {
        return currentIds == mainMenuEntries ? 200 : 
               currentIds == settingsMenuEntries ? 180 : 
               currentIds == ingameMenuEntries ? 166 : 
               currentIds == gameModeMenuEntries ? 106 : 160;
    }
    
    private static boolean isTextMenu(int[] menu) {
        return menu == soundPromptEntries || menu == helpMenuEntries || menu == quitMenuEntries || 
               menu == quitPromptEntries || menu == leavePromptEntries || menu == storyPromptEntries ||
               menu == restartPromptEntries || menu == retryPromptEntries || menu == tutorialPromptEntries ||
               menu == giveUpPromptEntries;
    }
    
    /**
     * Codes 42, 43 and 44 get a suffix showing a setting's state. For 43 the suffix is reversed
     * compared with the other two: true selects 33.
     */
    private static byte[] textFor(int code) {
        if (code == 44) {
            return concatBytes(getTextBytes(code), 
                             getTextBytes(SoundPlayer.enabled ? 32 : 33));
        }
        if (code == 43) {
            return concatBytes(getTextBytes(code), 
                             getTextBytes(tutorialOff ? 33 : 32));
        }
        if (code == 42) {
            return concatBytes(getTextBytes(code), 
                             getTextBytes(storyOn ? 32 : 33));
        }
        // Every call with 107 also resets bankedScore to currentScore. The timing line appears only
        // when elapsedTime is non-zero. If building the text throws, the plain text of 107 is
        // returned instead.
        if (code == 107) {
            bankedScore = currentScore;
            try {
                String text = "";
                if (elapsedTime != 0L) {
                    text += new String(getTextBytes(106), "UTF-8") + "\n";
                    text += new String(getTextBytes(145), "UTF-8") + " " + formatMoney(formatCountDefault(elapsedTime)) + "\n\n";
                } else {
                    text += new String(getTextBytes(563), "UTF-8") + "\n";
                }
                text += new String(getTextBytes(107), "UTF-8");
                return text.getBytes("UTF-8");
            } catch (Exception ex) {
                // Fall through to default case
            }
        }
        return getTextBytes(code);
    }
    
    /**
     * On an entry with bit 65536, a soft key code of 54 becomes 3, which hides that label and
     * makes the key do nothing.
     */
    private static void updateSoftKeys() {
        rightSoftKey = currentIds[currentIds.length - 2];
        leftSoftKey = currentIds[currentIds.length - 1];
        
        if ((currentIds[selectedIndex] & 65536) != 0) {
            if (rightSoftKey == 54) {
                rightSoftKey = 3;
            }
            if (leftSoftKey == 54) {
                leftSoftKey = 3;
            }
        }
    }
    
    /**
     * Picks firstLine so the selection sits mid-page. Example with windowSize 4 and items 1 to 6 all
     * visible: selecting 5 gives firstLine 3. Selecting 6 finds only one item after it, so the
     * window is pulled back by one, and firstLine is still 3, showing 3 to 6.
     */
    private static void updateWindow() {
        int half = windowSize / 2;
        
        if (shownEntries > windowSize) {
            int shownBefore = 0;
            int prevIndex = selectedIndex - 1;
            while (prevIndex > 0 && shownBefore < half) {
                if ((currentIds[prevIndex] & 131072) == 0) {
                    shownBefore++;
                }
                prevIndex--;
            }
            
            int windowStart = prevIndex + 1;
            int shownAfter = 0;
            // For an odd page size the forward count starts one past the selection, so the extra
            // row goes before it.
            int nextIndex = selectedIndex + windowSize % 2;
            while (nextIndex <= currentIds.length - 3 && shownAfter < half) {
                if ((currentIds[nextIndex] & 131072) == 0) {
                    shownAfter++;
                }
                nextIndex++;
            }
            
            int newFirst;
            if ((newFirst = windowStart - (half - shownAfter)) != firstLine) {
                firstLine = newFirst;
            }
        } else {
            firstLine = 1;
        }
    }
    
    /**
     * Runs once per tick. Input is ignored for the first 1000 ms. While delay is positive or
     * playTransitions is false, no keys are read; the delay counts down by frameDelta and then the
     * selected item fires.
     */
    private static void updateMenu() {
        if (elapsedMillis < 1000L) {
            return;
        }
        
        if (delay <= 0 && playTransitions) {
            if (blinkTimer > 0) {
                blinkTimer--;
            }
            if (unlockSequenceTimer > 0) {
                unlockSequenceTimer--;
            }
            
            if (currentIds == mainMenuEntries) {
                // keySequenceStep and shortSequenceStep track two key sequences on the title menu, each on its own
                // (both begin and end with #). A key that does not continue a sequence starts it again.
                if ((keysPressed & keySequence[keySequenceStep]) != 0) {
                    keySequenceStep++;
                    
                    if (keySequenceStep == keySequence.length) {
                        debugMode = !debugMode;
                        keySequenceStep = 0;
                        if (debugMode) {
                            blinkTimer = 60;
                        }
                    }
                } else if (keysPressed != 0) {
                    keySequenceStep = (byte) ((keysPressed & keySequence[0]) != 0 ? 1 : 0);
                }
                if ((keysPressed & shortKeySequence[shortSequenceStep]) != 0) {
                    shortSequenceStep++;
                    
                    if (shortSequenceStep == shortKeySequence.length) {
                        unlockLevels();
                        shortSequenceStep = 0;
                        unlockSequenceTimer = 60;
                    }
                } else if (keysPressed != 0) {
                    shortSequenceStep = (byte) ((keysPressed & shortKeySequence[0]) != 0 ? 1 : 0);
                }
            }
            
            int oldSelected = selectedIndex;
            int oldHudIndex = hudIndex;
            
            // The level grid uses selectedIndex 0 to 99, with the tens digit as the row and the
            // units digit as the column. Up and down move by 10 and wrap around the 100 cells.
            if (currentIds == levelSelectMenu) {
                if ((keysPressed & 257) != 0) {
                    selectedIndex = (selectedIndex + 90) % 100;
                } else if ((keysPressed & 16386) != 0) {
                    selectedIndex = (selectedIndex + 10) % 100;
                } else if ((keysPressed & 1028) != 0) {
                    selectedIndex = (selectedIndex + 99) % 100;
                    // Left from column 0 lands on column 9, which is turned into column 7 of the
                    // same row. For example, 10 becomes 9, then 17. Right from column 7 wraps back
                    // to column 0.
                    if (selectedIndex % 10 == 9) {
                        selectedIndex += 8;
                        selectedIndex %= 100;
                    }
                } else if ((keysPressed & 4104) != 0) {
                    selectedIndex = (selectedIndex + 1) % 100;
                    if (selectedIndex % 10 == 8) {
                        selectedIndex -= 8;
                    }
                }
            } else if (selectableEntries > 0) {
                // Each slot moves by 2 per tick, toward 12 for the selected position and toward 0
                // for the others, with one slot per position up to 14.
                for (int pos = 0; pos < 14; pos++) {
                    if (pos != selectedIndex && hudSlots[pos] > 0) {
                        hudSlots[pos] -= 2;
                    } else if (pos == selectedIndex && hudSlots[pos] < 12) {
                        hudSlots[pos] += 2;
                    }
                }
                
                if ((keysPressed & 257) != 0) {
                    // A move is armed only when scrollDelay is below 0. It runs when scrollDelay
                    // is 0 and then drops to -1, so there is at most one step per tick.
                    if (scrollDelay < 0) {
                        direction = -1;
                        scrollDelay = 0;
                    }
                } else if ((keysPressed & 16386) != 0) {
                    if (scrollDelay < 0) {
                        direction = 1;
                        scrollDelay = 0;
                    }
                }
            }
            
            if ((keysPressed & 1048576) != 0) {
                if (rightSoftKey != 3) {
                    activateItem(rightSoftKey);
                }
            } else if ((keysPressed & 526352) != 0) {
                redrawFlags |= 32;
                if ((currentIds[selectedIndex] & 65536) == 0) {
                    if (currentIds == levelSelectMenu) {
                        bgImage = null;
                        int chosenLevel;
                        
                        // Row and column become a level number at 7 per row. For example, cell 23
                        // gives level 2*7+3 = 17 and worldIndex 17/7 = 2.
                        difficulty5 = chosenLevel = selectedIndex / 10 * 7 + selectedIndex % 10;
                        worldIndex = selectedIndex / 10;
                        playTransitions = false;
                        worldIndex = chosenLevel / 7;
                        gameMode = 9;
                        initNewGame();
                        setState(13);
                    } else if (selectableEntries > 0 && delay <= 0 && !isActionKey(currentIds[selectedIndex])) {
                        // These items act at once. Any other item starts a 500 ms delay and fires
                        // when it ends, through the countdown branch.
                        switch (currentIds[selectedIndex]) {
                            case 6:
                            case 8:
                            case 9:
                            case 12:
                            case 15:
                            case 18:
                            case 25:
                            case 30:
                            case 35:
                            case 36:
                            case 37:
                            case 44:
                            case 46:
                            case 47:
                                playTransitions = false;
                                activateItem(currentIds[selectedIndex]);
                                break;
                            default:
                                delay = 500;
                                break;
                        }
                    }
                }
            } else if ((keysPressed & 524288) != 0 && leftSoftKey != 3) {
                activateItem(leftSoftKey);
            }
            
            if (scrollDelay == 0) {
                if (direction == 1) {
                    // Bit 1703936 adds 1048576 to the hidden and 524288 bits, so the entry marked
                    // by the extras actions is also skipped. Text menus stop at either end instead
                    // of wrapping.
                    do {
                        selectedIndex++;
                        if (selectedIndex > currentIds.length - 3) {
                            if (isTextMenu(currentIds)) {
                                selectedIndex--;
                            } else {
                                selectedIndex = 1;
                            }
                        }
                    } while ((currentIds[selectedIndex] & 1703936) != 0);
                    
                    updateWindow();
                } else if (direction == -1) {
                    do {
                        selectedIndex--;
                        if (selectedIndex <= 0) {
                            if (isTextMenu(currentIds)) {
                                selectedIndex++;
                            } else {
                                selectedIndex = currentIds.length - 3;
                            }
                        }
                    } while ((currentIds[selectedIndex] & 1703936) != 0);
                    
                    updateWindow();
                }
                
                // Any change of selection restarts hudTimer at 5 and requests redraw bit 32.
                if (oldSelected != selectedIndex || oldHudIndex != hudIndex) {
                    hudTimer = 5;
                    redrawFlags |= 32;
                }
            }
            
            if (scrollDelay >= 0) {
                scrollDelay--;
            }
        } else {
            delay = (int)(delay - frameDelta);
            if (delay <= 0 || !playTransitions) {
                activateItem(currentIds[selectedIndex]);
            }
        }
    }
    
    private static void drawFooter(Graphics graphics) {
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(barColor);
        graphics.fillRect(0, 305, 240, 15);
        sprites[5].drawFrame(graphics, 14, 120, 305, 0);
        sprites[1].drawString(getTextBytes(110), 120, 312, 3);
    }
    
    private static void leaveMenu() {
        SoundPlayer.stop();
        loadColorTheme(8);
        setState(26);
    }
    
    /**
     * An entry carrying bit 65536 does nothing. Only the low 16 bits pick the action. Every path
     * that gets past that check leaves playTransitions true.
     */
    private static void activateItem(int code) {
        if ((code & 65536) != 0) {
            return;
        }
        
        switch (code &= 65535) {
            case 6:
            case 12:
            case 15:
            case 18:
            case 2:
            case 21:
            case 53:
                if (currentIds == gameModeMenuEntries || currentIds == settingsMenuEntries) {
                    keepTitleSound = true;
                    playTransitions = false;
                }
                if (currentIds == giveUpPromptEntries && !levelStarted || currentIds == storyPromptEntries) {
                    keepTitleSound = true;
                }
                popState();
                break;
            case 11:
                if (gameMode == 9 && levelPaletteLoaded) {
                    savedLives = lives;
                }
                loadTarget = 1;
                setState(1);
                break;
            case 1:
                popState();
                cachedText = null;
                // currentIds is tested after popState, so this applies to the screen being
                // returned to.
                if (currentIds == levelSelectMenu) {
                    try {
                        String text = new String(getTextBytes(145), "UTF-8");
                        text += " " + formatCount(1000000L, false);
                        showPage(text.getBytes("UTF-8"), false);
                    } catch (Exception ex) {}
                }
                break;
            case 5:
                if (gameMode == 9 && levelPaletteLoaded) {
                    savedLives = lives;
                }
                setState(1);
                break;
            case 17:
                if (lives > savedLives) {
                    lives = savedLives;
                }
                setState(13);
                loadPhase = 9;
                showLoadProgress = true;
                break;
            case 9:
                storyOn = false;
                switchScreen(tutorialPromptEntries);
                break;
            case 8:
                storyOn = true;
                switchScreen(tutorialPromptEntries);
                break;
            case 41:
                popState();
                redrawFlags = -1;
                break;
            case 29:
                gameMode = 9;
                SoundPlayer.stop();
                bgImage = null;
                // Progress from 28 to 48 is moved on by 21. For example, 30 becomes 51, and 51/7 =
                // 7. worldIndex is capped at 7.
                if (hits >= 28 && hits < 49) {
                    hits += 21;
                }
                worldIndex = hits / 7;
                if (worldIndex > 7) {
                    worldIndex = 7;
                }
                initNewGame();
                difficulty5 = hits;
                setState(13);
                break;
            case 393:
                gameMode = 3;
                SoundPlayer.stop();
                int i2;
                // A result of 4 is replaced by 7. difficulty5 is then stage*7, the first level
                // of that stage, which is 49 in that case.
                if ((i2 = randomInt(4)) == 4) {
                    i2 = 7;
                }
                worldIndex = i2;
                initNewGame();
                difficulty5 = i2 * 7;
                setState(13);
                break;
            case 397:
                gameMode = 1;
                SoundPlayer.stop();
                int i3;
                if ((i3 = randomInt(4)) == 4) {
                    i3 = 7;
                }
                worldIndex = i3;
                difficulty5 = i3 * 7;
                initNewGame();
                setState(13);
                break;
            case 394:
                gameMode = 0;
                SoundPlayer.stop();
                int i4;
                if ((i4 = randomInt(4)) == 4) {
                    i4 = 7;
                }
                worldIndex = i4;
                difficulty5 = i4 * 7;
                initNewGame();
                setState(13);
                break;
            case 399:
                gameMode = 5;
                SoundPlayer.stop();
                int i5;
                if ((i5 = randomInt(4)) == 4) {
                    i5 = 7;
                }
                worldIndex = i5;
                difficulty5 = i5 * 7;
                initNewGame();
                setState(13);
                break;
            case 398:
                gameMode = 2;
                SoundPlayer.stop();
                int i6;
                if ((i6 = randomInt(4)) == 4) {
                    i6 = 7;
                }
                worldIndex = i6;
                difficulty5 = i6 * 7;
                initNewGame();
                setState(13);
                break;
            case 34:
                gameMode = 10;
                SoundPlayer.stop();
                int highestStage = 0;
                int i8 = 0;
                
                // Highest stage that has any progress
                while (i8 < 7) {
                    if (flags[i8] > 0) {
                        highestStage = i8;
                    }
                    i8++;
                }
                worldIndex = (i8 = randomInt(6) + randomInt(highestStage + 1) * 7) / 7;
                initNewGame();
                difficulty5 = i8;
                setState(13);
                break;
            case 25:
                purchaseUrl = urlProperty;
                break;
            case 20:
                popState();
                cachedText = getTextBytes(60);
                break;
            case 22:
                SoundPlayer.enabled = true;
                SoundPlayer.ready = true;
                resetStateStack();
                setState(1);
                break;
            case 23:
                SoundPlayer.enabled = false;
                SoundPlayer.ready = false;
                resetStateStack();
                setState(1);
                break;
            case 211:
                // Unlocks every level and sets every flag to 10, which also makes entry 522 usable
                // the next time setMenu builds gameModeMenuEntries.
                for (int j = 0; j < unlocked.length; j++) {
                    unlocked[j] = true;
                }
                for (int k = 0; k < flags.length; k++) {
                    flags[k] = 10;
                }
                bankedScore = 50000000L;
                switchScreen(levelSelectMenu);
                break;
            case 57:
                if (currentIds == levelSelectMenu) {
                    switchScreen(levelSelectParentMenu);
                } else {
                    popState();
                }
                break;
            case 30:
                switchScreen(settingsMenuEntries);
                break;
            case 513:
                tutorialOff = false;
                setState(30);
                break;
            case 514:
                tutorialOff = true;
                setState(30);
                break;
            case 44:
                SoundPlayer.enabled = !SoundPlayer.enabled;
                if (!SoundPlayer.ready && SoundPlayer.enabled) {
                    SoundPlayer.ready = true;
                }
                if (SoundPlayer.enabled) {
                    SoundPlayer.play(4, 1);
                } else {
                    SoundPlayer.stop();
                }
                break;
            case 35:
                initPage(0, 35);
                break;
            case 36:
                initPage(1, 36);
                break;
            case 26:
                SoundPlayer.stop();
                setState(32);
                break;
            case 108:
                if (gameMode == 9) {
                    // With no lives left, savedLives restarts at 3. Otherwise it takes the
                    // remaining lives.
                    if (lives <= 0) {
                        savedLives = 3;
                    } else {
                        savedLives = lives;
                    }
                }
                bankedScore = currentScore;
                initNewGame();
                setupStage(difficulty5);
                setState(16);
                // bankedScore is taken both before and after initNewGame and the state change. The
                // later value is the one left.
                bankedScore = currentScore;
                break;
            case 109:
                if (gameMode == 9) {
                    if (lives <= 0) {
                        savedLives = 3;
                    } else {
                        savedLives = lives;
                    }
                }
                bankedScore = currentScore;
                setState(1);
                break;
            case 47:
                if (levelPaletteLoaded) {
                    switchScreen(quitPromptEntries);
                    break;
                } else {
                    setMenu(mainMenuEntries, 2);
                    setState(3);
                    break;
                }
            case 14:
                if (gameMode == 9 && levelPaletteLoaded) {
                    savedLives = lives;
                }
                SoundPlayer.stop();
                setState(31);
                break;
            case 522:
                jumpHeld = true;
                if (jumpHeld) {
                    gameMode = 8;
                    SoundPlayer.stop();
                    int i11;
                    if ((i11 = randomInt(4)) == 4) {
                        i11 = 7;
                    }
                    worldIndex = i11;
                    initNewGame();
                    difficulty5 = i11 * 7;
                    setState(13);
                }
                break;
            case 37:
                exitRequested = true;
                break;
            case 54:
                if (selectableEntries > 0 && delay <= 0) {
                    if (isActionKey(currentIds[selectedIndex])) {
                        pushState();
                        setState(34);
                    } else {
                        switch (currentIds[selectedIndex]) {
                            case 6:
                            case 8:
                            case 9:
                            case 12:
                            case 15:
                            case 18:
                            case 25:
                            case 30:
                            case 35:
                            case 36:
                            case 37:
                            case 44:
                            case 46:
                            case 47:
                                playTransitions = false;
                                activateItem(currentIds[selectedIndex]);
                                break;
                            default:
                                delay = 500;
                                break;
                        }
                    }
                }
                break;
            case 578:
                // Only the entry at selectedLanguage+1 keeps bits 1114112. That makes it ignored by
                // activateItem and skipped by navigation, so the current choice cannot be picked
                // again.
                for (int m = 1; m <= languageMenuEntries.length - 3; m++) {
                    languageMenuEntries[m] &= ~1114112;
                }
                languageMenuEntries[selectedLanguage + 1] |= 1114112;
                switchScreen(languageMenuEntries);
                selectedIndex = 1 + selectedLanguage;
                break;
            case 579:
            case 580:
            case 581:
            case 582:
            case 583:
                // selectedIndex-1 is the chosen position. loadLanguage runs only when it differs
                // from selectedLanguage.
                if (selectedIndex - 1 != selectedLanguage) {
                    loadLanguage(selectedIndex - 1);
                    redrawFlags = -1;
                }
                for (int n = 1; n <= languageMenuEntries.length - 3; n++) {
                    languageMenuEntries[n] &= ~1114112;
                }
                languageMenuEntries[selectedLanguage + 1] |= 1114112;
                // Picking from firstRunMenu moves on to soundPromptEntries with the cursor at 2 and sound
                // turned off.
                if (currentIds == firstRunMenu) {
                    setMenu(soundPromptEntries, 2);
                    SoundPlayer.enabled = false;
                    SoundPlayer.ready = false;
                }
                busy = false;
                writeRecordValue(languageSlot);
                System.gc();
                break;
        }
        playTransitions = true;
    }
    public static boolean blinkOn;
    public static boolean titleSoundPending;
    public static int[] _ITEMS_SELECTION;

    /**
     * This is per-tick title logic. While loadingPending is set, each tick stops the sound and
     * marks the title sound for restart; level data loads while animTick is at most 1.
     */
    private static void updateTitle() {
        hudTimer++;
        if (loadingPending) {
            titleSoundPending = true;
            resumeTrack = -1;
            SoundPlayer.stop();
        }

        // Once loading is done the flag is cleared, and titleSoundPending makes title sound 12 start
        // exactly once.
        if (animTick <= 1 && loadingPending) {
            loadColorTheme(10);
        } else {
            loadingPending = false;
            if (titleSoundPending) {
                sprites[1].drawString("_paintLoading ===" + loadingPending, 10, 10, 3);
                System.out.println("Title sound is playing....333333333333333333");
                SoundPlayer.play(12, 1);
                titleSoundPending = false;
            }
        }
        // Outside the item selection screen, any cached page text is shown again on every tick.
        if (currentIds != _ITEMS_SELECTION) {
            if (cachedText != null) {
                showPage(cachedText, false);
            }
        }
        // The particle display runs only on the mainMenuEntries screen while gameCompleted; every other case
        // advances the state.
        if (currentIds == mainMenuEntries && gameCompleted) {
            if (elapsedMillis > 1000) {
                // random spawn position in fixed-point coordinates
                int spawnX = 30720 + random.nextInt() % 29440;
                int spawnY = 37888 + random.nextInt() % 32896;
                // There are two spawn rates driven by animTick, one every 4th tick and one every
                // 10th. Both fire on ticks divisible by 20.
                if (animTick % 4 == 0) {
                    spawnBlockParticles(spawnX, spawnY, randomInt(4), -1, 16);
                }
                if (animTick % 10 == 0) {
                    spawnBlockParticles(30720 + random.nextInt() % 29440, 37888 + random.nextInt() % 32896, randomInt(4), -2, 10);
                }
                updateParticles();
                // Any key in mask 0x80810 leaves the gameCompleted display and drops the particle array.
                if ((keysPressed & 0x80810) != 0) {
                    gameCompleted = false;
                    particles = null;
                }
            }
        } else {
            updateMenu();
        }
    }

    /**
     * overlayAlpha rises by 24 and stops once it reaches 128 or more, so from 0 it ends at 144 after 6
     * ticks. overlayTicks counts up to 10; from 9 on, updateMenu runs on every call, first on the 9th
     * tick when starting at 0.
     */
    private static void updateFade() {
        hudTimer++;
        if (overlayAlpha < 128) {
            overlayAlpha += 24;
        }
        if (overlayTicks < 10) {
            overlayTicks++;
        }
        if (overlayTicks >= 9) {
            updateMenu();
        }
    }

    private static void drawOpeningBand(Graphics g, int leftIndex, int rightIndex, int height, int centerY, boolean wrapOnTime, boolean wrapOnDelay) {
        g.setColor(barColor);
        boolean firstStyle = false;
        boolean secondStyle = false;
        // The pairs -1/-1 and -2/-2 pick the two fixed frame sets. For them the step loops below
        // never run, because their bounds are negative.
        if (leftIndex == -1 && rightIndex == -1) {
            firstStyle = true;
        }
        if (leftIndex == -2 && rightIndex == -2) {
            secondStyle = true;
        }
        // A positive delay overrides elapsedMillis, which is read only when delay is zero or
        // negative. Below delay 200 the end pieces slide toward x 120, from 200 to 500 the bar
        // opens vertically, and above 500 it is drawn fully open.
        if (delay > 0) {
            if (delay < 200) {
                // 200 - 16000 / delay drops below -120 only when 16000 / delay exceeds 320. With
                // integer division, these centre copies appear for delay 1 to 49; at 50 the value
                // is exactly -120.
                if (200 - 16000 / delay < -120 && wrapOnDelay) {
                    sprites[5].drawFrame(g, 13, 120, centerY, 0);
                    sprites[5].drawFrame(g, 14, 120, centerY, 0);
                }
                // The end pieces meet at the centre as delay nears 200. At delay 100, 16000 / 100
                // = 160 puts the left piece at x 200 and the right at x 40; at 199 both land on x
                // 120. Frames 13 and 14 repeat those positions shifted by the 240 pixel width.
                sprites[5].drawFrame(g, 13, 200 - 16000 / delay + 240, centerY, 0);
                sprites[5].drawFrame(g, 14, 40 + 16000 / delay - 240, centerY, 0);
                if (firstStyle) {
                    sprites[5].drawFrame(g, 23, 40 + 16000 / delay, centerY, 0);
                } else if (secondStyle) {
                    sprites[5].drawFrame(g, 25, 40 + 16000 / delay, centerY, 0);
                } else {
                    sprites[5].drawFrame(g, 1 + leftIndex, 40 + 16000 / delay, centerY, 0);
                }
                if (firstStyle) {
                    sprites[5].drawFrame(g, 24, 200 - 16000 / delay, centerY, 0);
                } else if (secondStyle) {
                    sprites[5].drawFrame(g, 26, 200 - 16000 / delay, centerY, 0);
                } else {
                    sprites[5].drawFrame(g, 7 + rightIndex, 200 - 16000 / delay, centerY, 0);
                }
            } else if (delay <= 500) {
                if (firstStyle) {
                    sprites[5].drawFrame(g, 23, 120, centerY - ((delay - 200) * (height >> 1)) / 300, 0);
                } else if (secondStyle) {
                    sprites[5].drawFrame(g, 25, 120, centerY - ((delay - 200) * (height >> 1)) / 300, 0);
                } else {
                    sprites[5].drawFrame(g, 1 + leftIndex, 120, centerY - ((delay - 200) * (height >> 1)) / 300, 0);
                }
                // Step frame n slides in from the right and settles at x 120 once delay reaches
                // 300 + 100 * n. In all, leftIndex + 1 step frames are drawn.
                for (int step = 0; step <= leftIndex; step++) {
                    if (delay < 200 + 100 * (step + 1)) {
                        sprites[6].drawFrame(g, step, 120 - delay + (200 + 100 * (step + 1)), centerY - ((delay - 200) * (height >> 1)) / 300, 0);
                    } else {
                        sprites[6].drawFrame(g, 12 + step, 120, centerY - ((delay - 200) * (height >> 1)) / 300, 0);
                    }
                }
                if (firstStyle) {
                    sprites[5].drawFrame(g, 24, 120, centerY + ((delay - 200) * (height >> 1)) / 300, 0);
                    if (delay < 300) {
                        sprites[6].drawFrame(g, 26, 120 + delay - 300, centerY + ((delay - 200) * (height >> 1)) / 300, 0);
                        sprites[6].drawFrame(g, 28, 120 - delay + 300, centerY - ((delay - 200) * (height >> 1)) / 300, 0);
                    } else {
                        sprites[6].drawFrame(g, 27, 120, centerY + ((delay - 200) * (height >> 1)) / 300, 0);
                        sprites[6].drawFrame(g, 29, 120, centerY - ((delay - 200) * (height >> 1)) / 300, 0);
                    }
                } else if (secondStyle) {
                    sprites[5].drawFrame(g, 26, 120, centerY + ((delay - 200) * (height >> 1)) / 300, 0);
                    if (delay < 300) {
                        sprites[6].drawFrame(g, 33, 120 + delay - 300, centerY + ((delay - 200) * (height >> 1)) / 300, 0);
                        sprites[6].drawFrame(g, 35, 120 - delay + 300, centerY - ((delay - 200) * (height >> 1)) / 300, 0);
                    } else {
                        sprites[6].drawFrame(g, 33, 120, centerY + ((delay - 200) * (height >> 1)) / 300, 0);
                        sprites[6].drawFrame(g, 35, 120, centerY - ((delay - 200) * (height >> 1)) / 300, 0);
                    }
                } else {
                    sprites[5].drawFrame(g, 7 + rightIndex, 120, centerY + ((delay - 200) * (height >> 1)) / 300, 0);
                }
                for (int step = 0; step <= rightIndex; step++) {
                    if (delay < 200 + 100 * (step + 1)) {
                        sprites[6].drawFrame(g, 6 + step, 120 + delay - (200 + 100 * (step + 1)), centerY + ((delay - 200) * (height >> 1)) / 300, 0);
                    } else {
                        sprites[6].drawFrame(g, 18 + step, 120, centerY + ((delay - 200) * (height >> 1)) / 300, 0);
                    }
                }
                // The band height is rounded down to an even number so it spreads equally about
                // centerY. It starts one pixel below the top edge.
                g.fillRect(0, (centerY - ((delay - 200) * (height >> 1)) / 300) + 1, 240, ((((delay - 200) * height) / 300) >> 1) << 1);
            } else {
                if (firstStyle) {
                    sprites[5].drawFrame(g, 23, 120, centerY - (height >> 1), 0);
                    sprites[5].drawFrame(g, 24, 120, centerY + (height >> 1), 0);
                    sprites[6].drawFrame(g, 27, 120, centerY + (height >> 1), 0);
                    sprites[6].drawFrame(g, 29, 120, centerY - (height >> 1), 0);
                } else if (secondStyle) {
                    sprites[5].drawFrame(g, 25, 120, centerY - (height >> 1), 0);
                    sprites[5].drawFrame(g, 26, 120, centerY + (height >> 1), 0);
                    sprites[6].drawFrame(g, 34, 120, centerY + (height >> 1), 0);
                    sprites[6].drawFrame(g, 36, 120, centerY - (height >> 1), 0);
                } else {
                    sprites[5].drawFrame(g, 1 + leftIndex, 120, centerY - (height >> 1), 0);
                    sprites[5].drawFrame(g, 7 + rightIndex, 120, centerY + (height >> 1), 0);
                }
                for (int step = 0; step <= leftIndex; step++) {
                    sprites[6].drawFrame(g, 12 + step, 120, centerY - (height >> 1), 0);
                }
                for (int step = 0; step <= rightIndex; step++) {
                    sprites[6].drawFrame(g, 18 + step, 120, centerY + (height >> 1), 0);
                }
            }
        } else if (elapsedMillis < 600L) {
            // This guards the division below, and it writes 1 back into the shared elapsedMillis.
            if (elapsedMillis == 0L) {
                elapsedMillis = 1;
            }
            // 48000 / elapsedMillis exceeds 320 only below 150 ms, so the centre copies show from
            // 1 to 149 ms. At 400 ms the pieces sit at x 160 and x 80; at 599 ms both sit at x
            // 120.
            if ((int) (200L - 48000L / elapsedMillis) < -120 && wrapOnTime) {
                sprites[5].drawFrame(g, 13, 120, centerY, 0);
                sprites[5].drawFrame(g, 14, 120, centerY, 0);
            }
            sprites[5].drawFrame(g, 13, (int) (200L - 48000L / elapsedMillis) + 240, centerY, 0);
            sprites[5].drawFrame(g, 14, (int) (40L + 48000L / elapsedMillis) - 240, centerY, 0);
            if (firstStyle) {
                sprites[5].drawFrame(g, 23, (int) (40L + 48000L / elapsedMillis), centerY, 0);
                sprites[5].drawFrame(g, 24, (int) (200L - 48000L / elapsedMillis), centerY, 0);
            } else if (secondStyle) {
                sprites[5].drawFrame(g, 25, (int) (40L + 48000L / elapsedMillis), centerY, 0);
                sprites[5].drawFrame(g, 26, (int) (200L - 48000L / elapsedMillis), centerY, 0);
            } else {
                sprites[5].drawFrame(g, 1 + leftIndex, (int) (40L + 48000L / elapsedMillis), centerY, 0);
                sprites[5].drawFrame(g, 7 + rightIndex, (int) (200L - 48000L / elapsedMillis), centerY, 0);
            }
        } else if (elapsedMillis < 1000L) {
            if (firstStyle) {
                sprites[5].drawFrame(g, 23, 120, (int) (centerY - ((elapsedMillis - 600L) * (height >> 1)) / 400L), 0);
                sprites[5].drawFrame(g, 24, 120, (int) (centerY + ((elapsedMillis - 600L) * (height >> 1)) / 400L), 0);
                // Between 600 and 700 ms the corner frames slide 100 pixels, from x 220 at 600 ms
                // to x 120 at 700 ms.
                if (elapsedMillis < 700L) {
                    sprites[6].drawFrame(g, 28, (int) (120L - elapsedMillis + 700L), (int) (centerY - ((elapsedMillis - 600L) * (height >> 1)) / 400L), 0);
                    sprites[6].drawFrame(g, 26, (int) (120L + elapsedMillis - 700L), (int) (centerY + ((elapsedMillis - 600L) * (height >> 1)) / 400L), 0);
                } else {
                    sprites[6].drawFrame(g, 27, 120, (int) (centerY + ((elapsedMillis - 600L) * (height >> 1)) / 400L), 0);
                    sprites[6].drawFrame(g, 29, 120, (int) (centerY - ((elapsedMillis - 600L) * (height >> 1)) / 400L), 0);
                }
            } else if (secondStyle) {
                sprites[5].drawFrame(g, 25, 120, (int) (centerY - ((elapsedMillis - 600L) * (height >> 1)) / 400L), 0);
                sprites[5].drawFrame(g, 26, 120, (int) (centerY + ((elapsedMillis - 600L) * (height >> 1)) / 400L), 0);
                if (elapsedMillis < 700L) {
                    sprites[6].drawFrame(g, 35, (int) (120L - elapsedMillis + 700L), (int) (centerY - ((elapsedMillis - 600L) * (height >> 1)) / 400L), 0);
                    sprites[6].drawFrame(g, 33, (int) (120L + elapsedMillis - 700L), (int) (centerY + ((elapsedMillis - 600L) * (height >> 1)) / 400L), 0);
                } else {
                    sprites[6].drawFrame(g, 34, 120, (int) (centerY + ((elapsedMillis - 600L) * (height >> 1)) / 400L), 0);
                    sprites[6].drawFrame(g, 36, 120, (int) (centerY - ((elapsedMillis - 600L) * (height >> 1)) / 400L), 0);
                }
            } else {
                sprites[5].drawFrame(g, 1 + leftIndex, 120, (int) (centerY - ((elapsedMillis - 600L) * (height >> 1)) / 400L), 0);
                sprites[5].drawFrame(g, 7 + rightIndex, 120, (int) (centerY + ((elapsedMillis - 600L) * (height >> 1)) / 400L), 0);
            }
            for (int step = 0; step <= leftIndex; step++) {
                if (elapsedMillis < 600 + 100 * (step + 1)) {
                    sprites[6].drawFrame(g, step, (int) (120L - elapsedMillis + (600 + 100 * (step + 1))), (int) (centerY - ((elapsedMillis - 600L) * (height >> 1)) / 400L), 0);
                } else {
                    sprites[6].drawFrame(g, 12 + step, 120, (int) (centerY - ((elapsedMillis - 600L) * (height >> 1)) / 400L), 0);
                }
            }
            for (int step = 0; step <= rightIndex; step++) {
                if (elapsedMillis < 600 + 100 * (step + 1)) {
                    sprites[6].drawFrame(g, 6 + step, (int) (120L + elapsedMillis - (600 + 100 * (step + 1))), (int) (centerY + ((elapsedMillis - 600L) * (height >> 1)) / 400L), 0);
                } else {
                    sprites[6].drawFrame(g, 18 + step, 120, (int) (centerY + ((elapsedMillis - 600L) * (height >> 1)) / 400L), 0);
                }
            }
            // This is the same even-rounded band as in the delay branch, here spread over 400 ms.
            g.fillRect(0, (int) (centerY - ((elapsedMillis - 600L) * (height >> 1)) / 400L) + 1, 240, (int) (((((elapsedMillis - 600L) * height) / 400L) >> 1) << 1));
        } else {
            if (firstStyle) {
                sprites[5].drawFrame(g, 23, 120, centerY - (height >> 1), 0);
                sprites[5].drawFrame(g, 24, 120, centerY + (height >> 1), 0);
                sprites[6].drawFrame(g, 27, 120, centerY + (height >> 1), 0);
                sprites[6].drawFrame(g, 29, 120, centerY - (height >> 1), 0);
            } else if (secondStyle) {
                sprites[5].drawFrame(g, 25, 120, centerY - (height >> 1), 0);
                sprites[5].drawFrame(g, 26, 120, centerY + (height >> 1), 0);
                sprites[6].drawFrame(g, 34, 120, centerY + (height >> 1), 0);
                sprites[6].drawFrame(g, 36, 120, centerY - (height >> 1), 0);
            } else {
                sprites[5].drawFrame(g, 1 + leftIndex, 120, centerY - (height >> 1), 0);
                sprites[5].drawFrame(g, 7 + rightIndex, 120, centerY + (height >> 1), 0);
            }
            for (int step = 0; step <= leftIndex; step++) {
                sprites[6].drawFrame(g, 12 + step, 120, centerY - (height >> 1), 0);
            }
            for (int step = 0; step <= rightIndex; step++) {
                sprites[6].drawFrame(g, 18 + step, 120, centerY + (height >> 1), 0);
            }
            g.fillRect(0, centerY - (height >> 1) + 1, 240, (height >> 1) << 1);
        }
    }

    /**
     * This draws the world, then the fill coloured from overlayAlpha, then exactly one foreground
     * screen chosen by currentIds.
     */
    private static void paintGame(Graphics g) {
        updateHud();
        paintWorld(g);
        g.setClip(0, 0, 240, 320);
        fillAlpha(g, overlayAlpha << 24, 0, 0, 240, 320);
        g.setClip(0, 0, 240, 320);
        if (currentIds == levelSelectMenu) {
            paintGrid(g);
        } else if (isTextMenu(currentIds)) {
            paintSelectionList(g, false);
        } else {
            drawScreen(g, false);
        }
    }

    // Fills a rectangle in an ARGB colour, blended by its alpha byte, which setColor drops.
    private static void fillAlpha(Graphics g, int argb, int x, int y, int w, int h) {
        int[] row = new int[w];
        for (int i = 0; i < w; i++)
            row[i] = argb;
        Image line = Image.createRGBImage(row, w, 1, true);
        for (int j = 0; j < h; j++)
            g.drawImage(line, x, y + j, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Drawing goes from back to front: back buffer, sprites, queue, enemies, stage, mode layer,
     * player, then scene. Reordering these changes what overlaps what.
     */
    private static void paintWorld(Graphics g) {
        g.setClip(0, 0, 240, 320);
        g.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        drawSprites(g, false);
        g.setClip(0, 0, 240, 320);
        paintQueue(g);
        for (int idx = 0; idx < ballCount; idx++) {
            enemies[idx].draw(g, idx);
        }
        drawItems(g);
        drawMiniGameScreen(g);
        if (gameMode == 5) {
            drawTopPaddles(g);
        } else if (gameMode == 0) {
            drawSecondPaddles(g);
        }
        players[0].draw(g, false);
        if (players[1] != null && players[1].active) {
            players[1].draw(g, false);
        }
        // The low three redraw bits are set on every world paint, before drawHudPanel runs.
        redrawFlags |= 7;
        drawHudPanel(g);
    }

    private static void paintSelectionScreen(Graphics g) {
        paintSelectionList(g, true);
    }

    private static void paintSelectionList(Graphics g, boolean useBuffer) {
        g.setClip(0, 0, 240, 320);
        if (useBuffer) {
            g.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
        Sprite.setGraphics(g);
        int listX = menuListX();
        int listY = menuListY();
        sprites[1].setLineSpacing(10);
        // This is the row pitch. For example, spacing 10 and a line height of 12 give 29; with
        // shownEntries 4 the list is 4 * 29 - 10 = 106 tall, centred on listY.
        int lineHeight = sprites[1].lineSpacing + sprites[1].fontHeight + 7;
        int scrollOffset = 0;
        int listHeight = shownEntries * lineHeight - sprites[1].lineSpacing;
        int listTop = listY - listHeight / 2;
        // The frame is 40 pixels taller than the list and centred 10 pixels above listY.
        drawOpeningBand(g, 2, 3, listHeight + 40, listY - 10, false, false);
        // Rows are drawn only once the bar is open, which means delay is not positive and at least
        // 1000 ms have elapsed.
        if (delay <= 0 && elapsedMillis >= 1000L) {
            int titleY = listTop + (sprites[1].fontHeight / 2 - 7);
            // The low 16 bits of currentIds[0] give the title text id, and id 3 shows no title.
            if ((currentIds[0] & 0xFFFF) != 3) {
                sprites[1].setLineSpacing(2);
                byte[] titleText = textFor(currentIds[0]);
                Sprite.setGraphics(g);
                short[] titleLines = sprites[1].wrapText(titleText, 120);
                sprites[1].setStyle(0);
                sprites[1].drawWrapped(titleText, titleLines, 60, titleY, 0, -1, 3);
            }
            int firstY = titleY - (lineHeight >> 1);
            // Entries 1 to length - 3 are drawn as rows, and the last two entries are not.
            // scrollOffset is 0 here, so each row index maps directly to its screen position.
            int lastRow = currentIds.length - 3;
            maxTextWidth(1, currentIds);
            for (int row = 1; row <= lastRow; row++) {
                int itemId = currentIds[row];
                if (row == selectedIndex - scrollOffset) {
                    sprites[8].drawFrame(g, 6, listX, firstY + (row - 1 - scrollOffset) * lineHeight, 0);
                    sprites[2].drawString(g, textFor(itemId & 0xFFFF), listX, firstY + (row - 1 - scrollOffset) * lineHeight, 3);
                    // The selected row carries one arrow: above it when it is not the first row,
                    // below it otherwise. The static frame shows while scrollDelay is
                    // non-negative and direction points that way; otherwise the bouncing frame
                    // shows.
                    if (row - scrollOffset > 1) {
                        if (scrollDelay >= 0 && direction == -1) {
                            sprites[8].drawFrame(g, 13, 210, firstY + (row - 1 - scrollOffset) * lineHeight - (lineHeight >> 1), 0);
                        } else {
                            sprites[8].drawFrame(g, 9, 210, firstY + (row - 1 - scrollOffset) * lineHeight - (lineHeight >> 1) - bounceOffset, 0);
                        }
                    } else if (scrollDelay >= 0 && direction == 1) {
                        sprites[8].drawFrame(g, 14, 210, firstY + (row - 1 - scrollOffset) * lineHeight + (lineHeight >> 1), 0);
                    } else {
                        sprites[8].drawFrame(g, 10, 210, firstY + (row - 1 - scrollOffset) * lineHeight + (lineHeight >> 1) + bounceOffset, 0);
                    }
                } else {
                    sprites[8].drawFrame(g, 25, listX, firstY + (row - 1 - scrollOffset) * lineHeight, 0);
                    sprites[1].drawString(g, textFor(itemId & 0xFFFF), listX, firstY + (row - 1 - scrollOffset) * lineHeight, 3);
                }
            }
            drawBottomBar(g, rightSoftKey, leftSoftKey);
        }
    }

    private static void paintGrid(Graphics g) {
        // The 240x320 back buffer is created on first use and reused after that.
        if (backBuffer == null) {
            backBuffer = Image.createImage(240, 320);
            backGraphics = backBuffer.getGraphics();
        }

        backGraphics.setClip(0, 0, 240, 320);
        Sprite.setGraphics(g);

        g.setColor(0);
        g.fillRect(0, 0, 240, 320);

        for (int col = 0; col < 9; col++) {
            for (int row = 0; row < 10; row++) {
                // The cell index is row * 10 + col with col below 9, so a selectedIndex ending in
                // 9 highlights no cell.
                if (row * 10 + col == selectedIndex) {
                    g.setColor(65280);
                    // Rows are 15 pixels apart but cells are 20 tall, so a highlight overlaps the
                    // next row by 5 pixels.
                    g.fillRect(40 + 20 * col, 10 + 15 * row, 20, 20);
                }
                if (col == 7) {
                    sprites[1].drawString("B", 50 + 20 * col, 20 + 15 * row, 3);
                } else if (col == 8) {
                    sprites[1].drawString("C", 50 + 20 * col, 20 + 15 * row, 3);
                } else {
                    sprites[1].drawString("" + (col + 1), 50 + 20 * col, 20 + 15 * row, 3);
                }
            }
        }
        // The slot is the selected row, selectedIndex / 10.
        paintSlotIcons(g, 0, selectedIndex / 10, 210);

        g.setClip(0, 0, 240, 320);
        Sprite.setGraphics(g);
        drawBottomBar(g, rightSoftKey, leftSoftKey);
    }

    private static void paintSlotIcons(Graphics g, int offsetX, int slot, int y) {
        int shift = 0;

        // Two currentState values shift the icons sideways, and the clip starts at the shifted x as
        // well.
        if (currentState == 26) {
            shift = 13;
        }
        if (currentState == 15) {
            shift = -20;
        }
        g.setClip(offsetX + shift, 0, 240, 320);
        sprites[10].drawFrame(9, 112 + offsetX + shift, y, 0);
        sprites[10].drawFrame(17 + flags[slot], 112 + offsetX + shift, y, 0);
        sprites[10].drawFrame(0, 112 + offsetX + shift, y, 0);
        // unlocked icons blink while blinking is on and the cell is solid
        for (int icon = 0; icon < 7; icon++) {
            // The icon bits for slot s are unlocked[s * 7] to unlocked[s * 7 + 6], so unlocked
            // needs (s + 1) * 7 entries, while newlyUnlocked is indexed by icon alone. When blinking
            // applies, an icon shows for 251 to 499 ms of every 500.
            if (unlocked[slot * 7 + icon] && (elapsedMillis % 500L > 250L || !blinkOn || !newlyUnlocked[icon])) {
                sprites[10].drawFrame(1 + icon, 112 + offsetX + shift, y, 0);
            }
        }

        g.setClip(0, 0, 240, 320);
    }

    private static void paintOverlay(Graphics g) {
        drawScreen(g, true);
    }
	public static int frameCounter = 0;
	public static int defaultCount = 2;
	public static int worldWidth = 2048;
	public static int worldHeight = 1408;
	public static int[] bounds = { 0, 0, 0, 0 };
	public static int commandCode;
	public static int pendingAction;
	public static int loadedBank;
	public static int currentPage;
	public static int pageCount;
	public static int textPageSet;
	public static int textLineCount;
	public static int firstTextId;

	/**
	 * Draws one menu frame from the id list in currentIds. Slot 0 holds the title id, slots 1 to
	 * length-3 hold the entries, and the last two slots are not drawn as entries.
	 */
	private static void drawScreen(Graphics g, boolean useBuffer) {
		updateSoftKeys();

		// While a load is pending on the first tick, only the status bar is drawn and the rest of
		// the frame is skipped.
		if (animTick == 0 && loadingPending) {
			g.setColor(barColor);
			g.fillRect(0, 305, 240, 15);
			sprites[5].drawFrame(g, 14, 120, 305, 0);
			sprites[1].drawString(getTextBytes(110), 120, 312, 3);
			return;
		}

		if (useBuffer) {
			// The title menu repaints a flat background instead of copying the back buffer.
			if (currentIds != mainMenuEntries) {
				g.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
			} else {
				g.setClip(0, 0, 240, 320);
				g.setColor(0x120845);
				g.fillRect(0, 0, 240, 320);
			}
		}

		g.setClip(0, 0, 240, 320);

		Sprite.setGraphics(g);

		int listX = menuListX();
		int listY = menuListY();
		sprites[1].setLineSpacing(10);
		int item_height = sprites[1].lineSpacing + sprites[1].fontHeight + 3;
		// Example: with spacing 10 and a font height of 12, each row is 25 px, so 4 rows make
		// 4*25-10 = 90 px.
		int list_height = shownEntries * item_height - sprites[1].lineSpacing;

		if (shownEntries > windowSize) {
			list_height = windowSize * item_height - sprites[1].lineSpacing;
		}
		// A title id of 3 means the menu has no title, so no 10 px gap and no title height are
		// added.
		if ((currentIds[0] & 0xffff) != 3) {
			list_height += 10;
		}

		int rowY = listY - list_height / 2;
		int other_height = 0;
		if ((currentIds[0] & 0xffff) != 3) {
			other_height = sprites[1].wrapText(textFor(currentIds[0]), 120)[0]
					* (sprites[1].lineSpacing + sprites[1].fontHeight);
		}

		// title sequence, timed by elapsedMillis
		if (currentIds == mainMenuEntries) {
			// The palette of sprite 6 is changed for the title pieces and restored afterwards, so
			// other users of sprite 6 keep their palette.
			int savedPalette = sprites[6].palette;
			sprites[6].setPalette(10);
			if (elapsedMillis < 1000L) {
				// During the first second the offset is negative. At elapsedMillis 0, piece 30 starts
				// at x -100 and piece 31 at x 340, and both reach 0 and 240 at 1000 ms. Piece 32
				// moves twice as fast, from x 320 to 120.
				sprites[6].drawFrame(g, 30, (int) ((elapsedMillis - 1000L) / 10L), 55, 0);
				sprites[6].drawFrame(g, 31, 240 - (int) ((elapsedMillis - 1000L) / 10L), 55, 0);
				if (!gameCompleted) {
					sprites[6].drawFrame(g, 32, 120 - (int) ((elapsedMillis - 1000L) / 5L), 320, 0);
				}
			} else {
				sprites[6].drawFrame(g, 30, 0, 55, 0);
				sprites[6].drawFrame(g, 31, 240, 55, 0);
				if (!gameCompleted) {
					sprites[6].drawFrame(g, 32, 120, 320, 0);
				}
			}
			sprites[6].setPalette(savedPalette);
		}

		if (currentIds == mainMenuEntries) {
			if (gameCompleted) {
				if (particles != null) {
					for (int i = 0; i < particleCount; i++) {
						particles[i].draw(g);
					}
				}
				if (elapsedMillis > 1000L) {
					// Text 153 is steady from 1 to 2 s and then only drawn in the second half of
					// each 500 ms here. The later block draws it in the first half, so it
					// alternates between lying under and over the menu frame.
					if (elapsedMillis <= 2000L || elapsedMillis % 500L >= 250L) {
						sprites[2].drawString(getTextBytes(153), 120, 145, 3);
					}
					// Texts 560 and 522 show under the frame only during their own one-second
					// window. After that the later block draws them on top.
					if (elapsedMillis <= 3000L && elapsedMillis > 2000L) {
						short[] lines = sprites[1].wrapText(textFor(560), 220);
						sprites[1].drawWrapped(g, textFor(560), lines, 120, 165, 0, -1, 17);
					}
					if (elapsedMillis <= 4000L && elapsedMillis > 3000L) {
						sprites[2].drawString(getTextBytes(522), 120, 215, 3);
					}
				}
				// In the intro the frame is 60 px taller and centred 30 px lower, to hold the
				// intro texts.
				drawOpeningBand(g, -2, -2, list_height + 34 + other_height + 60, listY + 30, false, false);
				if (elapsedMillis > 1000L) {
					drawBottomBar(g, 3, 29);
				}
			} else {
				drawOpeningBand(g, -2, -2, list_height + 34 + other_height, listY, false, false);
			}
		} else if (currentIds == gameModeMenuEntries) {
			drawOpeningBand(g, 1, 0, 240, 150, false, false);
		} else {
			drawOpeningBand(g, 1, 0, list_height + 34 + other_height, listY, false, false);
		}

		if (currentIds == mainMenuEntries) {
			if (elapsedMillis < 1000L) {
				// The logo drops from y -50 to 0 over the first second (1000 / 20 = 50).
				sprites[19].drawFrame(g, 0, 120, (int) (-50L + elapsedMillis / 20L), 0);
			} else {
				sprites[19].drawFrame(g, 0, 120, 0, 0);
			}
		}

		// Titles and entries appear only once the fade is over and the first second has passed.
		if (delay <= 0 && elapsedMillis >= 1000L) {
			if (currentIds == mainMenuEntries && gameCompleted) {
				if (elapsedMillis > 2000L && elapsedMillis % 500L < 250L) {
					sprites[2].drawString(getTextBytes(153), 120, 145, 3);
				}
				try {
					if (elapsedMillis > 3000L) {
						short[] lines = sprites[1].wrapText(textFor(560), 220);
						sprites[1].drawWrapped(g, textFor(560), lines, 120, 165, 0, -1, 17);
					}
					if (elapsedMillis > 4000L) {
						sprites[2].drawString(getTextBytes(522), 120, 215, 3);
					}
					// The intro title screen ends here on success or on any exception, so it never
					// draws entries, the cursor or the HUD.
					return;
				} catch (Exception e) {
					return;
				}
			}

			if ((currentIds[0] & 0xffff) != 3) {
				sprites[2].setLineSpacing(10);
				byte[] titleBytes = textFor(currentIds[0]);
				Sprite.setGraphics(g);
				short[] lines = sprites[2].wrapText(titleBytes, 120);
				int title_height = lines[0] * (sprites[2].lineSpacing + sprites[2].fontHeight);
				rowY -= title_height / 2;
				sprites[2].drawWrapped(titleBytes, lines, listX, rowY, 0, -1, 3);
				rowY += title_height;
				rowY += 10;
			}
			rowY += sprites[1].fontHeight / 2;
			int firstRow = 1;
			// When there are more entries than windowSize, only a window of windowSize entries starting
			// at firstLine is shown. For example, firstLine 3 and windowSize 4 give entries 3 to 6.
			int lastRow = currentIds.length - 3;
			if (shownEntries > windowSize) {
				firstRow = firstLine;
				lastRow = firstRow + windowSize - 1;
			}

			maxTextWidth(1, currentIds);

			hasHint = false;

			// drawnRow counts drawn rows, so hidden entries leave no gap in the list.
			int drawnRow = 1;
			String e2Text = null;

			for (int i = firstRow; i <= lastRow; ++i) {
				// entries flagged 0x20000 are not shown
				if ((currentIds[i] & 0x20000) != 0) {
					// Each hidden entry in a scrolled list widens the window by one, so windowSize
					// entries still show, up to the last entry.
					if (shownEntries > windowSize && lastRow < currentIds.length - 3) {
						++lastRow;
					}
				} else {
					int savedPalette = sprites[8].palette;
					if (i == selectedIndex) {
						// Entries flagged 0x10000 use palette 9 and a red marker.
						if ((currentIds[selectedIndex] & 0x10000) != 0) {
							sprites[8].setPalette(9);
						}
						sprites[8].drawFrame(g, 0, listX, rowY + (drawnRow - 1) * item_height, 0);

						sprites[8].setPalette(savedPalette);

						int upY = rowY + (drawnRow - 1) * item_height - (item_height >> 1);
						if (scrollDelay >= 0 && direction == -1) {
							sprites[8].drawFrame(g, 13, 210, upY, 0);
						} else {
							sprites[8].drawFrame(g, 9, 210, upY - bounceOffset, 0);
						}
						int downY = rowY + (drawnRow - 1) * item_height + (item_height >> 1);
						if (scrollDelay >= 0 && direction == 1) {
							sprites[8].drawFrame(g, 14, 210, downY, 0);
						} else {
							sprites[8].drawFrame(g, 10, 210, downY + bounceOffset - 2, 0);
						}
					}

					if (i == selectedIndex) {
						// The selected label appears only after hudTimer passes 4.
						if (hudTimer > 4) {
							sprites[2].setPalette(8);
							if ((currentIds[selectedIndex] & 0x10000) != 0) {
								sprites[2].setPalette(11);
							}
							sprites[2].drawString(g, textFor(currentIds[i] & 0xffff), 21,
									rowY + (drawnRow - 1) * item_height,
									Graphics.LEFT | Graphics.VCENTER);
							// These comparisons use the full value, flags included, so a flagged
							// entry never gets the lock icon.
							if (currentIds[i] == 27 || currentIds[i] == 395 || currentIds[i] == 518 || currentIds[i] == 39
									|| currentIds[i] == 43 || currentIds[i] == 42 || currentIds[i] == 59
									|| currentIds[i] == 40) {
								drawLock(g, 217, rowY + (drawnRow - 1) * item_height - 8, 24);
								hasHint = true;
							}
						}
					} else {
						sprites[1].drawString(g, textFor(currentIds[i] & 0xffff), 160,
								rowY + (drawnRow - 1) * item_height,
								Graphics.RIGHT | Graphics.VCENTER);

						sprites[8].drawFrame(g, 3, 180, rowY + (drawnRow - 1) * item_height, 0);

						if ((currentIds[i] & 0x10000) != 0) {
							g.setColor(0xbb1111);
							g.fillRect(172, rowY + (drawnRow - 1) * item_height - 4, 16, 8);
						}

						if (currentIds[i] == 27 || currentIds[i] == 395 || currentIds[i] == 518 || currentIds[i] == 39
								|| currentIds[i] == 43 || currentIds[i] == 42 || currentIds[i] == 59
								|| currentIds[i] == 40) {
							drawLock(g, 174, rowY + (drawnRow - 1) * item_height - 7, 20);
						}
					}

					++drawnRow;
				}
			}

			if (currentIds == gameModeMenuEntries) {
				sprites[5].drawFrame(g, 14, 120, 183, 0);
				try {
					byte[] text_to_modify;
					// Maps the selected help row to a hint text at 491 + 2 * index. Rows 4 and 5
					// jump to indexes 5 and 8. For example, selectedIndex 6 gives index 8 and text
					// 507.
					int hint_index = selectedIndex - 1;
					sprites[1].setLineSpacing(2);
					switch (hint_index) {
						case 4:
							hint_index += 1;
							break;

						case 5:
							hint_index += 3;
							break;

						default:
							break;
					}
					e2Text = new String(getTextBytes(491 + hint_index * 2), "UTF-8");
					text_to_modify = e2Text.getBytes("UTF-8");
					short[] line_widths = sprites[1].wrapText(text_to_modify, 220);
					sprites[1].drawWrapped(g, e2Text.getBytes("UTF-8"), line_widths, 120, 187, 0, -1, 17);
				} catch (Exception e) {
				}
			}
			drawBottomBar(g, rightSoftKey, leftSoftKey);

			if (currentIds == mainMenuEntries) {
				drawHud(g);
			}
		}
	}

	private static void drawCurrent(Graphics g) {
		// The credits take priority over every menu list.
		if (levelStarted) {
			paintGame(g);
			return;
		}
		if (isTextMenu(currentIds)) {
			paintSelectionScreen(g);
			return;
		}
		if (currentIds == levelSelectMenu) {
			paintGrid(g);
			return;
		}
		paintOverlay(g);
	}

	private static void drawCentered(Graphics g, int w, int h) {
		drawPanel(g, 120, 160, w, h, 0x44005a, true);
	}

	private static void drawPanel(Graphics g, int centerX, int centerY, int w, int h, int colour,
			boolean drawBorder) {
		// A colour or border forces alpha 0xa0 into the top byte. Only a zero colour with no
		// border stays unchanged.
		if (colour != 0 || drawBorder) {
			colour |= 0xa0000000;
		}
		// x is centred with the third argument and y with the fourth.
		int x = centerX - (w >> 1);
		int y = centerY - (h >> 1);
		Sprite.setGraphics(g);
		g.setColor(colour);
		g.fillRect(x + 1, y + 1, w - 1, h - 1);
		for (int i = 0; i < 3; i++) {
			switch (i) {
				case 0:
					g.setColor(0x7b4cfe);
					break;
				case 1:
					g.setColor(0x38d2ff);
					break;
				case 2:
					g.setColor(0x974cc4);
					break;
				default:
					break;
			}
			// Three rings outward from the fill, one in each colour.
			if (drawBorder)
				g.drawRect(x - i, y - i, w + 2 * i, h + 2 * i);
		}
	}

	// Measures the widest label among the entries of a menu id list.
	private static int maxTextWidth(int fontIDForSpacing, int[] menu) {
		// The first entry is measured with the given font and the rest with font 1. Any exception
		// returns the widest width found so far.
		int maxWidth = 0;
		try {
			int lastIndex = menu.length - 3;

			String e2Text = new String(textFor(menu[1] & 0xffff), "UTF-8");
			maxWidth = sprites[fontIDForSpacing].measureString(e2Text);

			for (int k = 2; k <= lastIndex; ++k) {
				e2Text = new String(textFor(menu[k] & 0xffff), "UTF-8");
				if (maxWidth < sprites[1].measureString(
						new String(textFor(menu[k] & 0xffff), "UTF-8"))) {
					maxWidth = sprites[1].measureString(
							new String(textFor(menu[k] & 0xffff), "UTF-8"));
				}
			}
		} catch (Exception e) {
		}
		return maxWidth;
	}

	private static String formatMoney(String text) {
		try {
			// Text 208 is a pattern with an "X" marker. A leading X makes the rest a suffix.
			// Otherwise the last character is dropped and the rest becomes a prefix, whatever that
			// character is. On an exception the text is returned unchanged.
			String pattern = new String(getTextBytes(208), "UTF-8");
			int markerPos = pattern.indexOf("X");
			if (markerPos == 0) {
				text = text.concat(pattern.substring(1));
			} else {
				text = pattern.substring(0, pattern.length() - 1).concat(text);
			}
		} catch (Exception e) {
		}

		return text;
	}

	private static void unlockLevels() {
		// Assumes unlocked holds at least 50 slots.
		for (int i = 0; i < 50; ++i) {
			unlocked[i] = true;
		}
	}

	private static void loadLanguage(int id) {
		selectedLanguage = id;
		// The old tile set 0 is released before "/s" is loaded. Level id selects chunks id*2 and
		// id*2+1; for example, id 3 reads chunks 6 and 7.
		unloadTextTable(0);
		loadResource("/s", true);
		loadTextTable(0, readResourceChunk(id * 2), readResourceChunk(id * 2 + 1));
		clearResourceState();
		loadStrings();
	}

	/**
	 * Opens a paged text screen and counts its pages.
	 */
	private static void initPage(int pageSet, int option) {
		setState(6);
		animTick = 1;
		currentPage = 0; // current page (0-based)
		pageCount = 1; // number of pages
		textPageSet = pageSet;

		// Page count equals separators plus one. For example, two '*' lines in 114..125 give 3
		// pages. Set 0 always has 16 pages and any other set has 7.
		if (pageSet == 1) {
			// one more page for each "*" line among texts 114..125
			for (int i = 0; i < 12; i++) {
				byte[] candidate = getTextBytes(114 + i);
				if (candidate != null && candidate.length == 1 && candidate[0] == '*') {
					pageCount++;
				}
			}
		} else if (pageSet == 0) {
			pageCount = 16;
		} else {
			pageCount = 7;
		}
	}

	/**
	 * Handles paging input on the text screens.
	 */
	private static void handleScroll() {
		// Paging is clamped to 0..pageCount-1, so repeated presses at either end do nothing.
		if ((keysPressed & 0x404) != 0) { // previous page
			currentPage--;
			if (currentPage < 0)
				currentPage = 0;
		}
		if ((keysPressed & 0x1008) != 0) { // next page
			currentPage++;
			if (currentPage >= pageCount)
				currentPage = pageCount - 1;
		}
		if ((keysPressed & 0x100000) != 0) { // leave the text pages
			playTransitions = false;
			setState(3);
		}
	}

	/**
	 * Draws one page of the statistics screen with the page indicator.
	 */
	private static void drawStats(Graphics g) {
		sprites[1].setLineSpacing(1);

		// Page 0 shows overall totals, pages 1 to 5 show one record set each, and page 6 on shows
		// the other counters.
		if (currentPage < 1) {
			short[] widths = sprites[2].wrapText(getTextBytes(151), 198);
			sprites[2].drawWrapped(getTextBytes(151), widths, 120, 68, 0, -1, Graphics.HCENTER | Graphics.VCENTER);
			sprites[1].drawString(getTextBytes(551), 10, 95, Graphics.LEFT | Graphics.VCENTER);
			sprites[1].drawString(getTextBytes(545), 10, 113, Graphics.LEFT | Graphics.VCENTER);
			sprites[1].drawString(getTextBytes(552), 10, 131, Graphics.LEFT | Graphics.VCENTER);
			sprites[1].drawString(getTextBytes(553), 10, 149, Graphics.LEFT | Graphics.VCENTER);
			sprites[1].drawString(getTextBytes(547), 10, 167, Graphics.LEFT | Graphics.VCENTER);
			sprites[1].drawString(getTextBytes(546), 10, 185, Graphics.LEFT | Graphics.VCENTER);
			sprites[1].drawString(getTextBytes(556), 10, 203, Graphics.LEFT | Graphics.VCENTER);
			sprites[1].drawString(getTextBytes(554), 10, 221, Graphics.LEFT | Graphics.VCENTER);
			sprites[1].drawString(getTextBytes(555), 10, 239, Graphics.LEFT | Graphics.VCENTER);
			sprites[1].drawString(String.valueOf(stats[0]), 230, 95,
					Graphics.RIGHT | Graphics.VCENTER);
			sprites[1].drawString(formatClock(stats[2], false), 230, 113,
					Graphics.RIGHT | Graphics.VCENTER);
			sprites[1].drawString(String.valueOf(stats[1]), 230, 131,
					Graphics.RIGHT | Graphics.VCENTER);
			sprites[1].drawString(String.valueOf(stats[3]), 230, 149,
					Graphics.RIGHT | Graphics.VCENTER);
			sprites[1].drawString(formatCountDefault(stats[12]), 230,
					167, Graphics.RIGHT | Graphics.VCENTER);
			sprites[1].drawString(String.valueOf(stats[13]), 230, 185,
					Graphics.RIGHT | Graphics.VCENTER);
			sprites[1].drawString(formatMoney(formatCountDefault(stats[14])), 230, 203,
					Graphics.RIGHT | Graphics.VCENTER);
			sprites[1].drawString(formatMoney(formatCountDefault(stats[15])), 230, 221,
					Graphics.RIGHT | Graphics.VCENTER);
			sprites[1].drawString(String.valueOf(stats[16]), 230, 239,
					Graphics.RIGHT | Graphics.VCENTER);
		} else if (currentPage < 6) {
			int pageIndex = currentPage - 1;
			// The fifth record page reads set 7 instead of set 4. Each set spans 5 stats entries starting
			// at 17 + 5 * set; set 7 uses stats 52 to 55.
			if (pageIndex == 4) {
				pageIndex = 7;
			}
			short[] widths = sprites[2].wrapText(getTextBytes(151), 198);
			sprites[2].drawWrapped(getTextBytes(151), widths, 120, 68, 0, -1, Graphics.HCENTER | Graphics.VCENTER);
			sprites[2].drawString(getTextBytes(95 + pageIndex), 120, 95, Graphics.HCENTER | Graphics.VCENTER);
			sprites[1].drawString(getTextBytes(545), 10, 135,
					Graphics.LEFT | Graphics.VCENTER);
			// 360000000 and 999999 mark an empty record and show as "-".
			if (stats[17 + 5 * pageIndex] == 360000000L) {
				sprites[1].drawString("-", 230, 135, Graphics.RIGHT | Graphics.VCENTER);
			} else {
				sprites[1].drawString(formatClock(stats[17 + 5 * pageIndex], false), 230, 135,
						Graphics.RIGHT | Graphics.VCENTER);
			}
			sprites[1].drawString(getTextBytes(546), 10, 153, Graphics.LEFT | Graphics.VCENTER);
			if (stats[18 + 5 * pageIndex] == 999999L) {
				sprites[1].drawString("-", 230, 153, Graphics.RIGHT | Graphics.VCENTER);
			} else {
				sprites[1].drawString(String.valueOf(stats[18 + 5 * pageIndex]),
						230, 153, Graphics.RIGHT | Graphics.VCENTER);
			}
			sprites[1].drawString(getTextBytes(547), 10, 171, Graphics.LEFT | Graphics.VCENTER);
			if (stats[20 + 5 * pageIndex] == 999999L) {
				sprites[1].drawString("-", 230, 171, Graphics.RIGHT | Graphics.VCENTER);
			} else {
				sprites[1].drawString(formatCountDefault(stats[20 + 5 * pageIndex]), 230, 171,
						Graphics.RIGHT | Graphics.VCENTER);
			}
			// Only set 7 has the extra row from timer 19 + 5 * set.
			if (pageIndex == 7) {
				sprites[1].drawString(getTextBytes(548), 10, 189, Graphics.LEFT | Graphics.VCENTER);
				if (stats[19 + 5 * pageIndex] == 360000000L) {
					sprites[1].drawString("-", 230, 189, Graphics.RIGHT | Graphics.VCENTER);
				} else {
					sprites[1].drawString(formatClock(stats[19 + 5 * pageIndex], false), 230, 189,
							Graphics.RIGHT | Graphics.VCENTER);
				}
			}
		} else {
			short[] widths = sprites[2].wrapText(getTextBytes(151), 198);
			sprites[2].drawWrapped(getTextBytes(151), widths, 120, 68, 0, -1, Graphics.HCENTER | Graphics.VCENTER);
			sprites[1].drawString(getTextBytes(395), 10, 95, Graphics.LEFT | Graphics.VCENTER);
			sprites[1].drawString(getTextBytes(397), 10, 113, Graphics.LEFT | Graphics.VCENTER);
			sprites[1].drawString(getTextBytes(394), 10, 131, Graphics.LEFT | Graphics.VCENTER);
			sprites[1].drawString(getTextBytes(393), 10, 149, Graphics.LEFT | Graphics.VCENTER);
			sprites[1].drawString(getTextBytes(399), 10, 167, Graphics.LEFT | Graphics.VCENTER);
			sprites[1].drawString(getTextBytes(398), 10, 185, Graphics.LEFT | Graphics.VCENTER);
			sprites[1].drawString(getTextBytes(522), 10, 203, Graphics.LEFT | Graphics.VCENTER);
			sprites[1].drawString(getTextBytes(557), 230, 95, Graphics.RIGHT | Graphics.VCENTER);
			sprites[1].drawString(String.valueOf(stats[4]), 230, 113,
					Graphics.RIGHT | Graphics.VCENTER);
			sprites[1].drawString(String.valueOf(stats[6]), 230, 131,
					Graphics.RIGHT | Graphics.VCENTER);
			sprites[1].drawString(String.valueOf(stats[7]), 230, 149,
					Graphics.RIGHT | Graphics.VCENTER);
			sprites[1].drawString(String.valueOf(stats[8]), 230, 167,
					Graphics.RIGHT | Graphics.VCENTER);
			sprites[1].drawString(String.valueOf(stats[5]), 230, 185,
					Graphics.RIGHT | Graphics.VCENTER);
			sprites[1].drawString(String.valueOf(stats[11]), 230, 203,
					Graphics.RIGHT | Graphics.VCENTER);
		}

		// Page indicator and paging arrows.
		try {
			sprites[1].drawString(new StringBuffer().append(currentPage + 1).append("/").append(pageCount).toString(),
					120, 292, 3);
			if (currentPage > 0) {
				sprites[8].drawFrame(g, 12, 120 - (Sprite.lastTextWidth >> 1) - bounceOffset, 292, 0);
			}
			if (currentPage < pageCount - 1) {
				sprites[8].drawFrame(g, 11, 120 + (Sprite.lastTextWidth >> 1) + bounceOffset, 292, 0);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Draws the current page of the text that starts at text id {@code firstTextId}
	 * and spans {@code textLineCount} lines; lines holding a single '*' separate pages.
	 */
	private static void drawPageText(Graphics g) {
		sprites[1].setLineSpacing(1);

		// Find the first line of the current page.
		int pageStart = 0; // first line index to render
		int k = 0;
		if (currentPage != 0) {
			for (int i = 0; i < textLineCount; ++i) {
				byte[] text_to_modify = getTextBytes(firstTextId + i);

				if (text_to_modify != null && text_to_modify.length == 1 && text_to_modify[0] == '*') {
					k++;

					if (k == currentPage) {
						pageStart = i + 1;
						break;
					}
				}
			}
		}

		int pageEnd = textLineCount; // one-past last line index
		// The page ends at the next '*' after its first line, or at textLineCount.
		for (int l = pageStart + 1; l < textLineCount; ++l) {
			byte[] text_to_modify = getTextBytes(firstTextId + l);

			if (text_to_modify != null && text_to_modify.length == 1 && text_to_modify[0] == '*') {
				pageEnd = l;
				break;
			}
		}

		try {
			// --- Body text assembly (append the lines of this page, '\n'-separated) ---
			byte[] text_to_modify = new byte[0];

			for (int l = pageStart; l < pageEnd; l++) {
				// Every line, the first included, is preceded by "\n".
				text_to_modify = concatBytes(concatString(text_to_modify, "\n"), getTextBytes(firstTextId + l));

				// The version string follows the first line of text 114.
				if (l == 0 && firstTextId == 114) {
					text_to_modify = concatString(text_to_modify, version);
				}
			}
			// Page title on the first page.
			if (currentPage == 0) {
				// The title is the text just before firstTextId.
				short[] widths = sprites[2].wrapText(getTextBytes(firstTextId - 1), 240);
				sprites[2].setPalette(8);
				sprites[2].drawWrapped(getTextBytes(firstTextId - 1), widths, 120, 96, 0, -1,
						Graphics.HCENTER | Graphics.VCENTER);
			}

			// Render the accumulated body.
			byte tempSpacing = sprites[1].lineSpacing;
			sprites[1].setLineSpacing(3);
			short[] widths = sprites[1].wrapText(text_to_modify, 198);

			sprites[1].drawWrapped(text_to_modify, widths, 120, 143, 0, -1, Graphics.HCENTER | Graphics.VCENTER);

			sprites[1].setLineSpacing(tempSpacing);

			sprites[1].drawString(new StringBuffer().append(currentPage + 1).append("/").append(pageCount).toString(),
					120, 292, 3);
			if (currentPage > 0) {
				sprites[8].drawFrame(g, 12, 120 - (Sprite.lastTextWidth >> 1) - bounceOffset, 292, 0);
			}
			if (currentPage < pageCount - 1) {
				sprites[8].drawFrame(g, 11, 120 + (Sprite.lastTextWidth >> 1) + bounceOffset, 292, 0);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Draws one single-text page (texts from id 127 on, skipping 137) and the
	 * shared "N/M" page indicator with the paging arrows.
	 */
	private static void drawLongPage(Graphics g) {
		sprites[1].setLineSpacing(1);

		String e2Text = "";
		try {
			int pageNum = 0;
			// From page 10 on, the text id moves up by one. So id 137 is never shown, and page 10
			// reads text 138.
			if (currentPage >= 10) {
				pageNum = 1;
			}
			e2Text = new String(getTextBytes(127 + currentPage + pageNum), "UTF-8");
			byte[] text_to_modify = e2Text.getBytes("UTF-8");

			byte tempSpacing = sprites[1].lineSpacing;
			sprites[1].setLineSpacing(5);

			short[] widths = sprites[1].wrapText(text_to_modify, 198);
			sprites[1].drawWrapped(text_to_modify, widths, 21, 158, 0, -1, Graphics.LEFT | Graphics.VCENTER);

			sprites[1].setLineSpacing(tempSpacing);

			sprites[1].drawString(
					new StringBuffer().append(currentPage + 1).append("/").append(pageCount).toString(), 120, 292, 3);
			if (currentPage > 0) {
				sprites[8].drawFrame(g, 12, 120 - (Sprite.lastTextWidth >> 1) - bounceOffset, 292, 0);
			}
			if (currentPage < pageCount - 1) {
				sprites[8].drawFrame(g, 11, 120 + (Sprite.lastTextWidth >> 1) + bounceOffset, 292, 0);
			}

		} catch (Exception e) {
		}

	}
	private static void paintStatus(Graphics g)
	{
		if (SoundPlayer.isPlaying(12))
			SoundPlayer.stop();

		if (levelPaletteLoaded)
		{
			fillAlpha(g, overlayAlpha << 24, 0, 0, 240, 320);
		}
		else
		{
			g.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
		}

		if (textPageSet == 2)
		{
			drawOpeningBand(g, 1, 0, 200, 150, false, false);
		}
		else if (textPageSet == 1)
		{
			drawOpeningBand(g, 1, 0, 204, 148, false, false);
		}
		else
		{
			drawOpeningBand(g, 1, 0, 180, 160, false, false);
		}

		sprites[1].setLineSpacing(2);

		if (textPageSet == 1)
		{
			textLineCount = 12;
			firstTextId = 114;
		}

		drawBottomBar(g, 53, 3);

		if (textPageSet == 1)
		{
			drawPageText(g);
			return;
		}

		if (textPageSet == 0)
		{
			drawLongPage(g);
			return;
		}

		drawStats(g);
	}

	private void updateLevelIntro()
	{
		// Message positions are in 1/256 units: 0x180 reveals 1.5 more characters per update
		// (revealedChars >> 8 is the character count).
		revealedChars += 0x180;

		if (difficulty5 % 7 == 0 && gameMode == 9)
			rightSoftKey = 3;
		else if (gameMode != 9 && gameMode != 7)
			rightSoftKey = 47;

		if (!finished)
		{
			levelTitleX = (int)(levelTitleX + frameDelta / 2L);

			if (levelTitleX > 0)
				levelTitleX = 0;
		}

		// For the first 10 ticks the panel only slides in; text paging and key handling start
		// after that.
		if (animTick > 10)
		{
			// Keys are ignored until a full second has elapsed, so a key still held from the
			// previous screen does not skip the message.
			if (elapsedMillis < 1000L)
				return;

			if ((keysPressed & 0x100000) != 0)
			{
				if (gameMode != 9 && gameMode != 7)
				{
					loadTarget = 2;
					setState(1);
				}
			}
			else if ((keysPressed & 0x80810) != 0)
			{
				// Pages hold 10 lines and lastLines has two entries per line, so index page*20-1
				// is the last entry of the previous page; lastLines[0] is compared as the line
				// count. slideEnd counts the characters of this page, as revealedChars does.
				int slideEnd = 0;

				if (messagePages == 1)
					slideEnd = lastMessage.length();
				else if (Sprite.lastLines[0] < (currentMessagePage + 1) * 10)
					slideEnd = lastMessage.length() - Sprite.lastLines[currentMessagePage * 10 * 2 - 1];
				else
					slideEnd = Sprite.lastLines[(currentMessagePage + 1) * 10 * 2 - 1] - (currentMessagePage == 0 ? 0 : Sprite.lastLines[currentMessagePage * 10 * 2 - 1]);

				// A confirm while text is still appearing shows all of it at once; a second
				// confirm moves to the next page.
				if (revealedChars >> 8 < slideEnd)
				{
					revealedChars = lastMessage.length() << 8;
				}
				else
				{
					revealedChars = 0;
					++currentMessagePage;

					// After the last page the panel slides out, and it leaves no sooner than 500
					// ms.
					if (currentMessagePage == messagePages)
					{
						finished = true;

						if (delay <= 0)
							delay = 500;
					}
				}

				// -1 sets every flag, which paintLevelIntro's test treats as a full redraw.
				redrawFlags = -1;
			}
		}
		else
		{
			backdropX -= backdropStep;
			messageTextY += messageTextStep;
			redrawFlags = -1;
		}

		// Finishing runs the slide-in motion backwards; once delay counts down past zero, the
		// state switches to stateAfterMessage.
		if (finished)
		{
			messageTextY -= messageTextStep;
			backdropX += backdropStep;
			levelTitleX -= (int)(frameDelta / 2L);

			if (delay > 0)
			{
				delay = (int)(delay - frameDelta);

				if (delay <= 0)
					setState(stateAfterMessage);
			}
		}
	}

	private static void paintLevelIntro(Graphics g)
	{
		if (redrawFlags != 0)
		{
			g.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);

			drawOpeningBand(g, 0, 0, 80, 60, false, true);

			paintBackdrop(g);

			if (gameMode == 9 || gameMode == 10)
			{
				g.setColor(barColor);
				g.fillRect(0, 250, 240, 53);
				sprites[5].drawFrame(g, 14, 120, 250, 0);
				sprites[2].drawString(getTextBytes(95 + worldIndex), levelTitleX, 263, 6);
				paintSlotIcons(g, levelTitleX + 30, worldIndex, 210);
			}

			drawBottomBar(g, rightSoftKey, leftSoftKey);
		}

		// Text is drawn only after the exit delay has run out and a second has elapsed.
		if (delay > 0)
			return;

		if (elapsedMillis < 1000L)
			return;

		paintText();
	}

	private static void paintBackdrop(Graphics g)
	{
		Sprite.setGraphics(g);
		g.setClip(0, 0, 240, 320);
		// positions are kept in 1/256 pixel units
		g.drawImage(bgImage, backdropX >> 8, 320, 40);
	}

	private static void paintText()
	{
		try
		{
			byte[] msg = lastMessage.getBytes("UTF-8");
			sprites[1].setPalette(colorMap[worldIndex][3]);
			sprites[1].setLineSpacing(3);
			Sprite.lastLines = sprites[1].wrapText(msg, 140);
			short offset = 0;

			if (currentMessagePage != 0)
				offset = Sprite.lastLines[currentMessagePage * 10 * 2 - 1];

			// Draws 10 lines starting at this page's first line, cut off after offset + revealed
			// characters.
			sprites[1].drawWrapped(msg, Sprite.lastLines, 10, (messageTextY >> 8) + 30, currentMessagePage * 10, 10, 20, offset + (revealedChars >> 8));
		}
		catch (Exception e)
		{
		}
	}

	private static void showPage(byte[] data, boolean show)
	{
		// Saves the current state so checkPageEnd can return to it with popState.
		pushState();
		cachedText = data;
		messageVisible = show;
		setState(11);
	}

	private static void paintPage(Graphics g)
	{
		g.drawImage(backBuffer, 0, 0, 0);

		if (currentIds == levelSelectMenu)
		{
			try
			{
				paintGrid(g);
			}
			catch (Exception e)
			{
			}
		}

		g.setClip(0, 0, 240, 320);
		sprites[1].reset();
		short[] offsets = sprites[1].wrapText(cachedText, 140);
		sprites[1].setLineSpacing(1);
		// Box height is 10 plus one line pitch per wrapped line, e.g. font 12, spacing 2, 3 lines
		// gives 10 + 14*3 = 52.
		int textHeight = 10 + (sprites[1].fontHeight + sprites[1].lineSpacing) * offsets[0];
		drawCentered(g, 140, textHeight);

		// Leaving out the text on every fifth tick makes it blink.
		if (animTick % 5 == 0)
			return;

		sprites[1].drawWrapped(g, cachedText, offsets, 120, 160, 0, -1, 3);
	}

	private static void checkPageEnd()
	{
		if (animTick == 1 && messageVisible)
			messageVisible = false;

		// Keys are ignored for the first 5 ticks so the key that opened the page does not close
		// it; after 100 ticks the page closes anyway.
		if (animTick < 5)
			return;

		if (keysPressed != 0 || animTick > 100)
		{
			cachedText = null;
			popState();
		}
	}

	/**
	 * Each option's level in itemState becomes a game setting; levels outside the ones listed
	 * leave the setting unchanged.
	 */
	private static void applyOption(int option)
	{
		switch (option)
		{
			case 0:
				maxEnergy = (byte)(itemState[option] + 1);
				break;
			case 1:
				itemQueueSize = 2 + itemState[option];
				break;
			case 2:
				if (itemState[option] == 0)
				{
					itemDuration = 25000L;
					break;
				}

				if (itemState[option] == 1)
				{
					itemDuration = 25000L;
					break;
				}

				if (itemState[option] == 2)
				{
					itemDuration = 30000L;
					break;
				}

				if (itemState[option] == 3)
					itemDuration = 1471228928L;

				break;
			case 3:
				autoFire = false;

				if (itemState[option] == 1)
					autoFire = true;

				break;
			case 5:
				gunLevel = itemState[option];
				break;
			case 6:
				if (itemState[option] == 0)
				{
					sizeResetLimit = 1;
					break;
				}

				if (itemState[option] == 1)
				{
					sizeResetLimit = 2;
					break;
				}

				if (itemState[option] == 2)
				{
					sizeResetLimit = 4;
					break;
				}

				if (itemState[option] == 3)
					sizeResetLimit = 30;

				break;
			case 7:
				if (itemState[option] == 0)
				{
					difficulty = 4;
					break;
				}

				if (itemState[option] == 1)
				{
					difficulty = 5;
					break;
				}

				if (itemState[option] == 2)
				{
					difficulty = 6;
					break;
				}

				if (itemState[option] == 3)
					difficulty = 100;

				break;
			case 8:
				laserLevel = itemState[option];

				switch (laserLevel)
				{
					case 0:
						laserShotLimit = 3;
						break;

					case 1:
						laserShotLimit = 6;
						break;

					case 2:
					case 3:
						laserShotLimit = 8;
						break;
				}

				break;
			case 10:
				if (itemState[option] == 0)
				{
					catchLimit = 1;
					break;
				}

				if (itemState[option] == 1)
				{
					catchLimit = 2;
					break;
				}

				if (itemState[option] == 2)
				{
					catchLimit = 4;
					break;
				}

				if (itemState[option] == 3)
					catchLimit = 30;

				break;
			case 12:
				multiballCopies = 2 + itemState[option];
				break;
			case 13:
				startBallUpgrade = itemState[option];
				break;
		}
	}

	/**
	 * Ids 14 and 15 raise savedLives by 1 and 5, capped at 99. Other ids raise their own level
	 * up to itemStats[id][2]. bankedScore works as the balance: cost is itemStats[id][3+level]*1000,
	 * and stats[15] adds up what was spent.
	 */
	private static boolean tryUnlock(int id, boolean apply)
	{
		boolean canUnlock = false;
		long balance = 0L;

		if (id == 14)
		{
			if ((balance = balanceAfterBuying(id, 0)) >= 0L)
			{
				if (savedLives < 99)
				{
					canUnlock = true;

					if (apply)
					{
						bankedScore = balance;
						++savedLives;

						if (savedLives > 99)
							savedLives = 99;

						stats[15] += itemStats[id][3] * 1000;
					}
				}
			}
		}
		else if (id == 15)
		{
			if ((balance = balanceAfterBuying(id, 0)) >= 0L)
			{
				if (savedLives < 99)
				{
					canUnlock = true;

					if (apply)
					{
						bankedScore = balance;
						savedLives += 5;

						if (savedLives > 99)
							savedLives = 99;

						stats[15] += itemStats[id][3] * 1000;
					}
				}
			}
		}
		else if (itemState[id] < itemStats[id][2])
		{
			if ((balance = balanceAfterBuying(id, itemState[id])) >= 0L)
			{
				canUnlock = true;

				if (apply)
				{
					bankedScore = balance;
					stats[15] += itemStats[id][3 + itemState[id]] * 1000;
					++itemState[id];
				}
			}
		}

		// Runs whenever apply is set, even if nothing was bought, so the current level is applied
		// again.
		if (apply)
			applyOption(id);

		return canUnlock;
	}

	private static int countUnlocked()
	{
		int count = 0;

		for (int i = 0; i < unlocked.length; ++i)
		{
			if (unlocked[i])
				++count;
		}

		return count;
	}

	/**
	 * Returns -1 when fewer than itemStats[option][6+level] entries are unlocked. Otherwise it
	 * returns the balance left after paying, which is negative when the cost is too high.
	 */
	private static long balanceAfterBuying(int option, int level)
	{
		int minUnlocked = itemStats[option][6 + level];
		int unlockedCount;

		if ((unlockedCount = countUnlocked()) < minUnlocked)
			return -1L;

		return bankedScore - itemStats[option][3 + level] * 1000;
	}

	private static void updateShop()
	{
		// shopSlide animates a slide: positive toward the previous entry, negative toward the
		// next, changing the index once its size passes 60. With frameDelta 50 it grows by 10 per
		// update and passes 60 on the seventh.
		if (shopSlide > 0)
		{
			shopSlide = (int)(shopSlide + frameDelta / 5L);

			if (shopSlide > 60)
			{
				if (shopStep == 1)
				{
					// Adding length-1 steps back one with wraparound and keeps the % result from
					// going negative.
					shopGroup = (shopGroup + shopCategories.length - 1) % shopCategories.length;
				}
				else if (shopStep == 2)
				{
					shopItem = (shopItem + itemIndices[shopGroup].length - 1) % itemIndices[shopGroup].length;
				}

				shopSlide = 0;
			}
		}

		if (shopSlide < 0)
		{
			shopSlide = (int)(shopSlide - frameDelta / 5L);

			if (shopSlide < -60)
			{
				if (shopStep == 1)
				{
					shopGroup = (shopGroup + 1) % shopCategories.length;
				}
				else if (shopStep == 2)
				{
					shopItem = (shopItem + 1) % itemIndices[shopGroup].length;
				}

				shopSlide = 0;
			}
		}

		// shopStep is the menu level: 0 intro, 1 group choice, 2 item choice, 3 purchase
		// confirm.
		switch (shopStep)
		{
			case 0:
				// The step is rounded up: with frames shorter than 10 ms it was 0 and the intro
				// never opened.
				if (shopOpening > 0)
					shopOpening = (int)(shopOpening + (frameDelta + 9L) / 10L);

				if (((keysPressed & 0x80810) != 0 || (keysPressed & 524288) != 0) && shopOpening == 0)
					shopOpening = (int)(shopOpening + (frameDelta + 9L) / 10L);

				if ((keysPressed & 1048576) != 0)
					setState(26);

				if (shopOpening < 30)
					return;

				shopOpening = 30;
				shopStep = 1;
				break;

			case 1:
				if (shopSlide == 0)
				{
					if ((keysPressed & 4104) != 0)
					{
						if (shopGroup < shopCategories.length - 1)
							shopSlide = (int)(shopSlide - frameDelta / 5L);
					}

					if ((keysPressed & 1028) != 0)
					{
						if (shopGroup > 0)
							shopSlide = (int)(shopSlide + frameDelta / 5L);
					}

					if ((keysPressed & 0x80810) != 0 || (keysPressed & 524288) != 0)
						shopStep = 2;
				}

				if ((keysPressed & 1048576) == 0)
					return;

				setState(26);
				break;

			case 2:
				if (shopSlide == 0)
				{
					if ((keysPressed & 4104) != 0)
					{
						if (shopItem < itemIndices[shopGroup].length - 1)
							shopSlide = (int)(shopSlide - frameDelta / 5L);
					}

					if ((keysPressed & 1028) != 0)
					{
						if (shopItem > 0)
							shopSlide = (int)(shopSlide + frameDelta / 5L);
					}

					if ((keysPressed & 0x80810) != 0 || (keysPressed & 524288) != 0)
					{
						if (tryUnlock(itemIndices[shopGroup][shopItem], false))
						{
							shopStep = 3;
							// The confirm dialog starts on row 1, so a confirm pressed straight
							// away does not buy; only row 0 buys.
							choiceRow = 1;
						}
					}
				}

				if ((keysPressed & 1048576) == 0)
					return;

				shopItem = 0;
				shopStep = 1;
				break;

			case 3:
				if ((keysPressed & 257) != 0)
					choiceRow = 0;
				else if ((keysPressed & 16386) != 0)
					choiceRow = 1;

				if ((keysPressed & 0x80810) != 0 || (keysPressed & 524288) != 0)
				{
					if (choiceRow == 0)
						tryUnlock(itemIndices[shopGroup][shopItem], true);

					shopStep = 2;
				}

				if ((keysPressed & 1048576) == 0)
					return;

				shopStep = 2;
				break;
		}
	}
	public static byte stageFlag;
	public static int backType;
	public static boolean messageVisible;
	public static int shopGroup;
	public static int shopItem;
	public static int shopStep;
	public static int shopSlide;
	public static int choiceRow;
	public static int shopOpening;
    public static int counter;
    public static byte speed = 1;
    public static int offsetZ;
    public static int timerStart;
    public static int menuCount;
    public static int upgradePage;
    public static int upgradeSlot;
    public static int affordableSlots;

    /**
     * Shop and menu painter, chosen by shopStep: 0 intro text, 1 group carousel, 2 item carousel
     * within group shopGroup, 3 two-row choice. Nothing past the background and progress bar is
     * drawn until elapsedMillis reaches 1000.
     */
    private static void paintShop(Graphics g) {  
        byte nextLevel = -1;
        int canBuy = 1;
        long price = 0L;
        int gemsNeeded = 0;
        int iconY;
        // Saved so the temporary colour changes on sprites[1] and sprites[2] below can be undone
        // before returning.
        int textPalette = sprites[1].palette;
        int titlePalette = sprites[2].palette;
        g.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        if (shopStep == 3) {
            drawOpeningBand(g, 1, 0, 100, 160, false, false);
        } else {
            drawOpeningBand(g, -1, -1, 90 + 4 * shopOpening, 130 - shopOpening, false, false);
        }
        switch (shopStep) {
            case 1:
                // Graphics.setColor uses only the low 24 bits as RGB, so the upper byte of this
                // constant does not make the band translucent.
                g.setColor(-579285981);
                g.fillRect(0, 90, 240, 18);
                break;
            case 2:
                // Column 2 of itemStats is the item type. nextLevel becomes the index of the next level
                // to buy, or -1 when nothing can be bought: type 0 is always level 0, type 1 only
                // while its state is 0, type 3 follows itemState until it reaches 3.
                switch (itemStats[itemIndices[shopGroup][shopItem]][2]) {
                    case 0:
                        nextLevel = 0;
                        break;
                    case 1:
                        if (itemState[itemIndices[shopGroup][shopItem]] == 0) {
                            nextLevel = 0;
                        } else {
                            nextLevel = -1;
                        }
                        break;
                    case 3:
                        if (itemState[itemIndices[shopGroup][shopItem]] == 3) {
                            nextLevel = -1;
                        } else {
                            nextLevel = itemState[itemIndices[shopGroup][shopItem]];
                        }
                        break;
                    default:
                        break;
                }
                // On level 99, type 0 items are shown as not for sale.
                if (itemStats[itemIndices[shopGroup][shopItem]][2] == 0 && savedLives == 99) {
                    nextLevel = -1;
                    canBuy = 0;
                }
                // Price column is 3 + nextLevel, scaled by 1000 (5 becomes 5000). The product is
                // computed in int and then widened to long.
                price = itemStats[itemIndices[shopGroup][shopItem]][3 + nextLevel] * 1000;
                g.setColor(-579285981);
                g.fillRect(0, 30, 240, 18);
                g.fillRect(0, 137, 240, 18);
                if (nextLevel >= 0) {
                    sprites[8].drawFrame(g, 20, 240 - 105, 163, 0);
                    sprites[8].drawFrame(g, 21, 245 - 220, 163, 0);
                }
                break;
            default:
                break;
        }
        g.drawImage(bgImage, (backdropX >> 8) + shopOpening, 320, 40);
        // Both sides of the condition need elapsedMillis >= 1000, so delay has no effect here.
        if (delay <= 0 && elapsedMillis >= 1000L || elapsedMillis >= 1000L) {
            int unlockedGems = countUnlocked();
            if (shopOpening == 30) {
                sprites[8].drawFrame(g, 22, 0, 0, 0);
                sprites[8].drawFrame(g, 19, 120, 0, 0);
                sprites[1].setPalette(1);
                sprites[1].drawString(formatMoney(formatCountDefault(bankedScore)), 220, 13, 10);
                sprites[21].drawFrame(g, 0, 20, 13, 0);
                sprites[1].drawString("X " + unlockedGems, 30, 13, 6);
                sprites[1].setPalette(textPalette);
            }
            if (shopStep != 3) {
                // Neighbour markers sit 70 px apart around the centre slot at x 100, e.g. -40, 30,
                // 170, 240, 310, 380, each shifted by shopSlide while scrolling. A marker is
                // drawn only if a group or item exists that many places away.
                if (shopStep == 1 && shopGroup > 1) {
                    sprites[8].drawFrame(g, 4, -40 + shopSlide, 240 + 30, 0);
                } else if (shopStep == 2 && shopItem > 1) {
                    sprites[8].drawFrame(g, 4, -40 + shopSlide, 240 - 20, 0);
                }
                if (shopStep == 1 && shopGroup > 0) {
                    sprites[8].drawFrame(g, 4, 30 + shopSlide, 240 + 30, 0);
                } else if (shopStep == 2 && shopItem > 0) {
                    sprites[8].drawFrame(g, 4, 30 + shopSlide, 240 - 20, 0);
                }
                if (shopStep == 1 && shopGroup < shopCategories.length - 1) {
                    sprites[8].drawFrame(g, 4, 170 + shopSlide, 240 + 30, 0);
                } else if (shopStep == 2 && shopItem < itemIndices[shopGroup].length - 1) {
                    sprites[8].drawFrame(g, 4, 170 + shopSlide, 240 - 20, 0);
                }
                if (shopStep == 1 && shopGroup < shopCategories.length - 2) {
                    sprites[8].drawFrame(g, 4, 240 + shopSlide, 240 + 30, 0);
                } else if (shopStep == 2 && shopItem < itemIndices[shopGroup].length - 2) {
                    sprites[8].drawFrame(g, 4, 240 + shopSlide, 240 - 20, 0);
                }
                if (shopStep == 1 && shopGroup < shopCategories.length - 3) {
                    sprites[8].drawFrame(g, 4, 310 + shopSlide, 240 + 30, 0);
                } else if (shopStep == 2 && shopItem < itemIndices[shopGroup].length - 3) {
                    sprites[8].drawFrame(g, 4, 310 + shopSlide, 240 - 20, 0);
                }
                if (shopStep == 1 && shopGroup < shopCategories.length - 4) {
                    sprites[8].drawFrame(g, 4, 380 + shopSlide, 240 + 30, 0);   
                } else if (shopStep == 2 && shopItem < itemIndices[shopGroup].length - 4) {
                    sprites[8].drawFrame(g, 4, 380 + shopSlide, 240 - 20, 0);
                }
                if (shopStep == 1) {
                    // While still (shopSlide 0) the centre gets frame 1 and arrows that bob with
                    // bounceOffset, each shown only if there is a neighbour on that side; while
                    // scrolling it is drawn as a plain marker.
                    if (shopSlide == 0) {
                        sprites[8].drawFrame(g, 1, 100 + shopSlide, 240 + 30, 0);
                        if (shopGroup > 0) {
                            sprites[8].drawFrame(g, 12, 70 - bounceOffset, 240 + 30, 0);
                        }
                        if (shopGroup < shopCategories.length - 1) {
                            sprites[8].drawFrame(g, 11, 130 + bounceOffset, 240 + 30, 0);
                        }
                    } else {
                        sprites[8].drawFrame(g, 4, 100 + shopSlide, 240 + 30, 0);
                    }
                } else if (shopStep == 2) {
                    if (shopSlide == 0) {
                        sprites[8].drawFrame(g, 1, 100 + shopSlide, 240 - 20, 0);
                         if (shopItem > 0) {
                            sprites[8].drawFrame(g, 12, 70 - bounceOffset, 240 - 20, 0);
                        }
                        if (shopItem < itemIndices[shopGroup].length - 1) {
                            sprites[8].drawFrame(g, 11, 130 + bounceOffset, 240 - 20, 0);
                        }
                    } else {
                        sprites[8].drawFrame(g, 4, 100 + shopSlide, 240 - 20, 0);
                    }
                }
            }
            if (shopStep == 0) {
                if (shopOpening == 0) {
                    sprites[1].setLineSpacing(3);
                    sprites[1].wrapText(getTextBytes(144), 240 - 90);
                    // The String(byte[], String) constructor declares
                    // UnsupportedEncodingException; on any failure the text is skipped for this
                    // frame.
                    try {
                        sprites[1].drawWrapped(g, new String(getTextBytes(144), "UTF-8").getBytes("UTF-8"), Sprite.lastLines, 10, 130, 0, -1, 6);
                    } catch (Exception e) {
                    }
                }
            } else if (shopStep == 2) {
                try {
                    sprites[2].setPalette(10);
                    sprites[2].drawString(getTextBytes(373 + itemIndices[shopGroup][shopItem]), 8, 240 - 200, 6);
                    sprites[2].drawString(new String(getTextBytes(523), "UTF-8"), 8, 240 - 94, 6);
                    sprites[2].setPalette(titlePalette);
                } catch (Exception e) {
                }
                sprites[1].setLineSpacing(3);
                sprites[1].wrapText(getTextBytes(itemTextIds[itemIndices[shopGroup][shopItem]]), 240 - 50);
                try {
                    sprites[1].drawWrapped(g, new String(getTextBytes(itemTextIds[itemIndices[shopGroup][shopItem]]), "UTF-8").getBytes("UTF-8"), Sprite.lastLines, 10, 60, 0, -1, 20);
                } catch (Exception e) {
                }
                if (nextLevel >= 0) {
                    // The description for the next level is stored right after the item's base
                    // text id, at offset nextLevel + 1.
                    sprites[1].wrapText(getTextBytes(itemTextIds[itemIndices[shopGroup][shopItem]] + nextLevel + 1), (240 + shopOpening) - 90);
                    try {
                        sprites[1].drawWrapped(g, new String(getTextBytes(itemTextIds[itemIndices[shopGroup][shopItem]] + nextLevel + 1), "UTF-8").getBytes("UTF-8"), Sprite.lastLines,
                            10, 110, 0, -1, 20);
                    } catch (Exception e) {
                    }
                    // canBuy is cleared by too small a bankedScore, too few unlocked gems (column 6 +
                    // nextLevel), or nextLevel < 0. It picks frames and the prompt further down.
                    if (price > bankedScore) {
                        sprites[1].setPalette(8);
                        canBuy = 0;
                    } else {
                        sprites[1].setPalette(1);
                    }
                    sprites[1].drawString(formatMoney(formatCountDefault(itemStats[itemIndices[shopGroup][shopItem]][3 + nextLevel] * 1000)), 100, 240 - 60, 6);
                    sprites[1].setPalette(textPalette);
                    gemsNeeded = itemStats[itemIndices[shopGroup][shopItem]][6 + nextLevel];
                    if (unlockedGems < gemsNeeded) {
                        sprites[21].drawFrame(g, 1, 15, 240 - 60, 0);
                        sprites[1].setPalette(8);
                        canBuy = 0;
                    } else {
                        sprites[21].drawFrame(g, 0, 15, 240 - 60, 0);
                        sprites[1].setPalette(1);
                    }
                    sprites[1].drawString("X " + gemsNeeded, 25, 240 - 60, 6);
                    sprites[1].setPalette(textPalette);
                } else {
                    canBuy = 0;
                    if (itemStats[itemIndices[shopGroup][shopItem]][2] == 0) {
                        try {
                            sprites[1].wrapText(getTextBytes(154), (240 + shopOpening) - 90);
                            sprites[1].drawWrapped(g, new String(getTextBytes(154), "UTF-8").getBytes("UTF-8"), Sprite.lastLines, 10, 240 - 75, 0, -1, 20);
                        } catch (Exception e) {
                        }
                    } else {
                        sprites[1].drawString(getTextBytes(146), 10, 240 - 75, 20);
                    }
                }
                // Eight slots, 70 px apart; slot 2 lands on x 100 (-40 + 140) and shows the
                // current item. Slot i shows item i - 2 + shopItem, e.g. shopItem 0 puts item
                // 0 in slot 2 and leaves slots 0 and 1 empty.
                for (int i = 0; i < 8; i++) {
                    // Out-of-range slots are skipped, so the modulo below never wraps; adding the
                    // length keeps its dividend non-negative.
                    if (i - 2 + shopItem >= 0 && i - 2 + shopItem < itemIndices[shopGroup].length) {
                        iconY = 220;
                        if (i == 2 && shopSlide == 0 && itemStats[itemIndices[shopGroup][shopItem]][2] > 0) {
                            iconY = 220 - 5;
                        }
                        sprites[43].drawFrame(g, 4 + itemIndices[shopGroup][(i + shopItem + itemIndices[shopGroup].length - 2) % itemIndices[shopGroup].length], -40 + 70 * i + shopSlide, iconY, 0);
                    }
                }
                if (shopSlide == 0) {
                    // Type 1 has one marker: frame 0 once owned, 1 if buyable, 4 otherwise. Type 3
                    // has three markers at x 83, 100 and 117: bought levels use frame 0, the next
                    // level 1 to 3 when canBuy is set or 4 to 6 when not, later levels 5 or 6.
                    switch (itemStats[itemIndices[shopGroup][shopItem]][2]) {
                        case 1:
                            if (itemState[itemIndices[shopGroup][shopItem]] == 1) {
                                sprites[42].drawFrame(g, 0, 100, 220, 0);
                            } else if (canBuy != 0) {
                                sprites[42].drawFrame(g, 1, 100, 220, 0);
                            } else {
                                sprites[42].drawFrame(g, 4, 100, 220, 0);
                            }
                            break;
                        case 3:
                            if (itemState[itemIndices[shopGroup][shopItem]] == 3) {
                                sprites[42].drawFrame(g, 0, 83, 220, 0);
                                sprites[42].drawFrame(g, 0, 100, 220, 0);
                                sprites[42].drawFrame(g, 0, 117, 220, 0);
                            } else if (itemState[itemIndices[shopGroup][shopItem]] == 2) {
                                sprites[42].drawFrame(g, 0, 83, 220, 0);
                                sprites[42].drawFrame(g, 0, 100, 220, 0);
                                if (canBuy != 0) {
                                    sprites[42].drawFrame(g, 3, 117, 220, 0);
                                } else {
                                    sprites[42].drawFrame(g, 6, 117, 220, 0);
                                }
                            } else if (itemState[itemIndices[shopGroup][shopItem]] == 1) {
                                sprites[42].drawFrame(g, 0, 83, 220, 0);
                                sprites[42].drawFrame(g, 6, 117, 220, 0);
                                if (canBuy != 0) {
                                    sprites[42].drawFrame(g, 2, 100, 220, 0);
                                } else {
                                    sprites[42].drawFrame(g, 5, 100, 220, 0);
                                }
                            } else if (itemState[itemIndices[shopGroup][shopItem]] == 0) {
                                sprites[42].drawFrame(g, 5, 100, 220, 0);
                                sprites[42].drawFrame(g, 6, 117, 220, 0);
                                if (canBuy != 0) {
                                    sprites[42].drawFrame(g, 1, 83, 220, 0);
                                } else {
                                    sprites[42].drawFrame(g, 4, 83, 220, 0);
                                }
                            }
                            break;
                        default:
                            break;
                    }
                }
                g.setColor(-579285981);
                // Clears the centre slot of the group row before the current group icon is drawn
                // over it.
                g.fillRect(74, 248, 52, 44);
                sprites[43].drawFrame(g, shopGroup, 100, 240 + 30, 0);
            } else if (shopStep == 1) {
                try {
                    sprites[1].setLineSpacing(3);
                    sprites[1].wrapText(getTextBytes(274), 240 - 50);
                    sprites[1].drawWrapped(g, new String(getTextBytes(274), "UTF-8").getBytes("UTF-8"), Sprite.lastLines, 10, 30, 0, -1, 20);
                    sprites[1].wrapText(getTextBytes(279 + shopGroup), 240 - 70);
                    sprites[1].drawWrapped(g, new String(getTextBytes(279 + shopGroup), "UTF-8").getBytes("UTF-8"), Sprite.lastLines, 10, 120, 0, -1, 20);
                } catch (Exception e) {
                }
                sprites[2].setPalette(10);
                sprites[2].drawString(getTextBytes(275 + shopGroup), 8, 100, 6);
                sprites[2].setPalette(titlePalette);
                for (int i = 0; i < 8; i++) {
                    if (i - 2 + shopGroup >= 0 && i - 2 + shopGroup < shopCategories.length) {
                        sprites[43].drawFrame(g, (i + shopGroup + shopCategories.length - 2) % shopCategories.length, -40 + 70 * i + shopSlide, 240 + 30, 0);
                    }
                }
            }
            if (shopStep == 3) {
                sprites[1].drawString(getTextBytes(0), 70, 120, 17);
                // The two rows are 25 px apart.
                sprites[8].drawFrame(g, 6, 76, 240 - 80 + choiceRow * 25, 0);
                sprites[8].drawFrame(g, 25, 76, 240 - 55 - choiceRow * 25, 0);
                if (choiceRow == 0) {
                    sprites[8].drawFrame(g, 10, 110, 240 - 71 + choiceRow * 25 + bounceOffset, 0);
                } else {
                    sprites[8].drawFrame(g, 9, 110, 240 - 90 + choiceRow * 25 - bounceOffset, 0);
                }
                if (choiceRow == 0) {
                    sprites[2].drawString(getTextBytes(1), 76, 240 - 80, 3);
                    sprites[1].drawString(getTextBytes(2), 76, 240 - 55, 3);
                } else {
                    sprites[2].drawString(getTextBytes(2), 76, 240 - 55, 3);
                    sprites[1].drawString(getTextBytes(1), 76, 240 - 80, 3);
                }
            }
            if (shopStep == 2) {
                // The confirm prompt depends on the item type; without a buyable level the text
                // with id 3 is shown.
                if (nextLevel >= 0 && canBuy != 0) {
                    switch (itemStats[itemIndices[shopGroup][shopItem]][2]) {
                        case 0:
                            drawBottomBar(g, 53, 392);
                            break;
                        case 1:
                        case 3:
                            drawBottomBar(g, 53, 391);
                            break;
                        default:
                            break;
                    }
                } else {
                    drawBottomBar(g, 53, 3);
                }
            } else if (shopStep == 1) {
                drawBottomBar(g, 53, 54);
            } else if (shopStep == 3) {
                drawBottomBar(g, 53, 54);
            } else if (shopStep == 0) {
                drawBottomBar(g, 53, 55);
            }
            sprites[1].drawString(getTextBytes(103), 120, 240 + 80, 33);  
        }
    }

    /**
     * Upgrade page input. Five pages of four slots: the global index is slot + upgradePage * 4
     * (0 to 19), so blocked needs at least 20 entries. Cost is 100000 + 25000 * index, e.g. page 1
     * slot 2 gives index 6 and costs 250000.
     */
    private static void updateUpgrades() {
        affordableSlots = 0;
        for (int i = 0; i < 4; i++) {
            int idx = i + upgradePage * 4;
            if (!blocked[idx] && bankedScore >= 100000 + 25000 * idx) {
                affordableSlots++;
            }
        }
        // Counted before any page change below, so in the same call blockedCount still refers to
        // the page at entry.
        int blockedCount = 0;
        for (int i = 0; i < 4; i++) {
            if (blocked[i + upgradePage * 4]) {
                blockedCount++;
            }
        }
        if ((keysPressed & 0x100000) != 0) {
            keepTitleSound = true;
            playTransitions = false;
            // The remaining key tests still run in this call.
            popState();
        }
        // Next page
        if ((keysPressed & 0x1008) != 0) {
            upgradePage = (upgradePage + 1) % 5;
            // Setting -1 first makes nextAvailableSlot scan from slot 0 of the new page.
            upgradeSlot = -1;
            // Select the first available option
            upgradeSlot = nextAvailableSlot();
        }
        // This test runs after the next-page test, so with both bits set the purchase applies to
        // the new page.
        if ((keysPressed & 0x80810) != 0 || (keysPressed & 0x80000) != 0) {
            if (upgradeSlot >= 0) {
                // Buy the selected upgrade
                blocked[upgradeSlot + upgradePage * 4] = true;
                // The cost is deducted from bankedScore and added to stats[15]; blocked marks the
                // slot as bought, so it is never offered again.
                bankedScore -= 100000 + 25000 * (upgradeSlot + upgradePage * 4);
                stats[15] += 100000 + 25000 * (upgradeSlot + upgradePage * 4);
                upgradeSlot = nextAvailableSlot();
                // The first search only looks after the bought slot. With upgradeSlot now -1 the
                // second search restarts from slot 0.
                if (upgradeSlot == -1) {
                    upgradeSlot = nextAvailableSlot();
                }
            } else if (blockedCount == 4) {
                // When all four slots on the page are bought, confirming calls activateItem with
                // the page title text id instead.
                activateItem(optionLabels[upgradePage]);
            }
        }
        // Previous page
        if ((keysPressed & 0x404) != 0) {
            upgradePage = (upgradePage + 5 - 1) % 5;
            upgradeSlot = -1;
            // Select the first available option
            upgradeSlot = nextAvailableSlot();
        }
        if ((keysPressed & 0x4002) != 0) {
            int next = nextAvailableSlot();
            if (next >= 0) {
                upgradeSlot = next;
            }
        }
        if ((keysPressed & 0x101) != 0) {
            int prev = prevAvailableSlot();
            if (prev >= 0) {
                upgradeSlot = prev;
            }
        }
    }

    /**
     * Returns the page-local slot (0 to 3) of the next unbought, affordable slot after
     * upgradeSlot, or -1. With upgradeSlot -1 the scan starts at slot 0.
     */
    private static int nextAvailableSlot() {
        int curr = upgradeSlot;
        for (int i = curr + 1; i < 4; i++) {
            int idx = i + upgradePage * 4;
            if (!blocked[idx] && bankedScore >= 100000 + 25000 * idx) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Mirror of nextAvailableSlot scanning downward; -1 is treated as 4 so the scan starts at slot
     * 3.
     */
    private static int prevAvailableSlot() {
        int curr = upgradeSlot;
        if (curr < 0) {
            curr = 4;
        }
        for (int i = curr - 1; i >= 0; i--) {
            int idx = i + upgradePage * 4;
            if (!blocked[idx] && bankedScore >= 100000 + 25000 * idx) {
                return i;
            }
        }
        return -1;
    }

    private static void paintUpgrades(Graphics g) {
        g.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        drawOpeningBand(g, 0, 0, 260, 145, false, false);
        // Only the background and progress bar are drawn during the first second.
        if (elapsedMillis < 1000L) {
            return;
        }
        g.setColor(-16752489);
        g.fillRect(20, 20, 200, 21);
        // Page 4 uses title text 102; pages 0 to 3 use 95 to 98.
        sprites[2].drawString(getTextBytes(upgradePage == 4 ? 102 : (95 + upgradePage)), 240 / 2, 30, 3);
        sprites[8].drawFrame(g, 12, 20 - bounceOffset, 30, 0);
        sprites[8].drawFrame(g, 11, 220 + bounceOffset, 30, 0);
        sprites[8].drawFrame(g, 19, 160, -3, 0);
        sprites[1].drawString(formatMoney(formatCountDefault(bankedScore)), 230, 10, 10);
        for (int i = 0; i < 4; i++) {
            // Page 4 adds 12 to the description text id, so its slots 16 to 19 read texts 184 to
            // 187, while pages 0 to 3 read 156 to 171.
            int typeVal = (upgradePage == 4 ? 3 : 0) * 4;
            int idx = upgradePage * 4 + i;
            if (blocked[idx]) {
                // Rows are 48 px apart, at y 67, 115, 163 and 211.
                sprites[8].drawFrame(g, 1, 30, 67 + i * 48, 0);
                g.setColor(-16752489);
                g.fillRect(12, 67 + i * 48 - 15, 36, 30);
                sprites[22 + idx].drawFrame(g, 0, 30, 67 + i * 48 - 21, 0);
            } else {
                g.setColor(-14611390);
                g.fillRect(7, 67 + i * 48 - 21, 46, 42);
                sprites[22 + idx].drawFrame(g, 0, 30, 67 + i * 48 - 21, 0);
            }
            if (i == upgradeSlot) {
                g.setColor(-16752489);
                g.fillRect(63, 52 + i * 48, 176, 33);
                // The up and down arrows appear only if another available slot exists in that
                // direction.
                if (prevAvailableSlot() != -1) {
                    sprites[8].drawFrame(g, 9, 214, 52 + i * 48 - bounceOffset, 0);
                }
                if (nextAvailableSlot() != -1) {
                    sprites[8].drawFrame(g, 10, 214, 52 + i * 48 + 33 - 1 + bounceOffset, 0);
                }
            }
            // Set on every pass, so the last pass decides the value; when all four slots are
            // bought, 28 replaces it below.
            leftSoftKey = upgradeSlot >= 0 ? 392 : 3;
            sprites[1].setLineSpacing(2);
            short[] lines = sprites[1].wrapText(getTextBytes(156 + idx + typeVal), 166);
            sprites[1].drawWrapped(getTextBytes(156 + idx + typeVal), lines, 68, 52 + i * 48 + 16 + 2, 0, -1, 6);
            if (blocked[idx]) {
                sprites[1].drawString(getTextBytes(527), 68, 52 + i * 48 + 33 - 3, 36);
            } else if (i == upgradeSlot) {
                try {
                    sprites[2].drawString(new String(getTextBytes(528), "UTF-8"), 234, 52 + i * 48 + 33, 40);
                } catch (Exception e) {
                }
                sprites[1].drawString(formatMoney(formatCountDefault(100000 + 25000 * idx)), 68, 52 + i * 48 + 33 - 3, 36);
            } else {
                sprites[1].drawString(formatMoney(formatCountDefault(100000 + 25000 * idx)), 68, 52 + i * 48 + 33 - 3, 36);
            }
        }
        sprites[2].drawString(getTextBytes(optionLabels[upgradePage]), 120, 245, 3);
        int blockedCount = 0;
        for (int i = 0; i < 4; i++) {
            if (blocked[i + 4 * upgradePage]) {
                blockedCount++;
            }
        }
        if (blockedCount == 4) {
            try {
                sprites[1].drawString(new String(getTextBytes(525), "UTF-8"), 120, 265, 3);
            } catch (Exception e) {
            }
            leftSoftKey = 28;
        } else {
            int savedPalette = sprites[2].palette;
            try {
                sprites[2].setPalette(11);
                sprites[2].drawString(new String(getTextBytes(521), "UTF-8"), 120, 265, 3);
                sprites[2].setPalette(savedPalette);
            } catch (Exception e) {
            }
        }
        sprites[1].drawString((upgradePage + 1) + " / " + 5, 200, 290, 3);
        drawBottomBar(g, rightSoftKey, leftSoftKey);
    }

    /**
     * Resizes srcImg to w2 by h2 pixels with scalePixels; alpha is kept because processAlpha is
     * true.
     */
    public static Image scaleImage(Image srcImg, int w2, int h2) {
        int w1 = srcImg.getWidth();
        int h1 = srcImg.getHeight();
        int[] srcData = new int[w1 * h1];
        srcImg.getRGB(srcData, 0, w1, 0, 0, w1, h1);
        return Image.createRGBImage(scalePixels(srcData, w1, h1, w2, h2), w2, h2, true);
    }
    /**
     * Nearest-neighbour sampling: each target pixel copies the source pixel at the proportional
     * position, e.g. w1 100 to w2 50 takes every second column. x1 stays below w1 because x2 < w2.
     * A zero w2 or h2 runs no loop and returns an empty array.
     */
    public static int[] scalePixels(int[] src, int w1, int h1, int w2, int h2) {
        int[] out = new int[w2 * h2];
        for (int y2 = 0; y2 < h2; y2++) {
            for (int x2 = 0; x2 < w2; x2++) {
                int x1 = x2 * w1 / w2;
                int y1 = y2 * h1 / h2;
                out[x2 + y2 * w2] = src[x1 + y1 * w1];
            }
        }
        return out;
    }

    private static void updateSplash() {
        if ((keysPressed & 0x810) != 0) {
            setMenu(mainMenuEntries, 1);
            setState(3);
            // Releases the splash image once the screen is left.
            lockImage = null;
        }
    }

    private static void paintSplash(Graphics g) {
        // Clip reset first so the black fill and the prompt box cover the whole 240 by 320 screen.
        g.setClip(0, 0, 240, 320);
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        // Anchor 3 (HCENTER | VCENTER) centres the image at the screen middle.
        g.drawImage(lockImage, 120, 160, 3);
        // Blinking prompt box
        if (blinkEvery(500L)) {
            try {
                String text = getText(105);
                // A failure while measuring does not stop the prompt from drawing.
                try {
                    sprites[1].measureString(text);
                } catch (Throwable t) {
                }
                short[] wrapped = sprites[1].wrapText(text.getBytes("UTF-8"), 240 - 20);
                // wrapped[0] is used as the line count. Height is lines * lineHeight + 4 plus spacing
                // between lines, e.g. 2 lines at 12 px with spacing 2 gives 24 + 4 + 2 = 30; the
                // box is centred on y 275.
                int boxHeight = sprites[1].fontHeight * wrapped[0] + 4 + (wrapped[0] - 1) * sprites[1].lineSpacing;
                g.setColor(-1727526797);
                g.setClip(0, 0, 240, 320);
                g.fillRect(10, 275 - boxHeight / 2, 240 - 20, boxHeight);
                sprites[1].setPalette(0);
                sprites[1].drawWrapped(g, text.getBytes("UTF-8"), wrapped, 240 / 2, 275, 0, -1, 3);
            } catch (Throwable t) {
            }
        }
    }
      public static int heldKeys = 0;
      public static int[] values;
      public static int stageTimer;
      public static int itemIndex;
      public static int itemOffset;
      public static String[] texts;
      public static int[] cheatBuffer;
      public static int scrollPos;
      public static int scrollMax;
      public static int scrollStep;
      public static Image backgroundVoda1;
      public static Image backgroundVoda2;


      private static void resetState() {
        worldIndex = 0;
        playTransitions = true;
        gameMode = 9;
        initNewGame();
        timeLimit = 90000L;
        resetTimers();
        hits = difficulty5 = 0;
        flags[0] = 0;
        backgroundVoda2 = null;
        // lives and savedLives both start at 3. The other branch of applyPendingFlags later
        // copies lives back into savedLives.
        lives = savedLives = 3;
        currentScore = bankedScore = 0L;
        // The state changes only after every counter above has been reset.
        setState(13);
    }


     // Slots other than the two special indices are stored as a count subtracted from 5.
     private static byte readRecordValue(int index) {
      try {
       RecordStore rs = RecordStore.openRecordStore(recordStoreName, true);
        if (rs.getNumRecords() <= 0) {
         rs.closeRecordStore();
        if ((index == languageSlot) || (index == recordKeyA)) return 0;
         return 5;
        }
      byte[] record = rs.getRecord(1);
      rs.closeRecordStore();
         if (index == languageSlot || index == recordKeyA) {
         return record[index];
        }

       // For example, a stored count of 2 reads back as 3.
       return (byte)(5 - record[index]);

        } catch (Exception e) {
     return 0;
    }
  }



     /**
      * The first write creates a zeroed record of recordSize bytes and sets only this slot. Later
      * writes update record 1 in place, and failures are ignored. Other slots are byte counts, so
      * a count past 127 wraps to negative.
      */
     private static void writeRecordValue(int index) {
        RecordStore rs = null;
        try {
          rs = RecordStore.openRecordStore(recordStoreName, true);
           if (rs.getNumRecords() <= 0) {
              byte[] record = new byte[recordSize];
             if (index == languageSlot) {
              // The languageSlot slot stores selectedLanguage + 1 rather than a count.
              record[index] = (byte)(selectedLanguage + 1);
             } else {
               record[index] = 1;
             }
            rs.addRecord(record, 0, record.length);
        }
            else {
              byte[] record = rs.getRecord(1);
              if (index == languageSlot) {
                   record[index] = (byte)(selectedLanguage + 1);
                } else {
                   ++record[index];
                 }
            rs.setRecord(1, record, 0, record.length);
            }
           rs.closeRecordStore();
        } catch (Exception e) {
           // A write that fails (storage full) still closes the store.
           try { rs.closeRecordStore(); } catch (Exception e2) {}
        }
     }

      private static void openUrl(String url1) {
          final String url2 = url1;
          try {
        ((MIDlet) GloftBLB2.instance).platformRequest(url2);
         } catch (Exception unused) {
          }
      }

      private static void releaseResources() {
      releaseLevelData();
      releaseMenuSprites();

      if (sprites != null) {
      for (int i = 0; i < sprites.length; i++) {
        if (sprites[i] != null) {
         // Frames are dropped and free() is called before the slot is cleared, so each sprite
         // releases its data before losing its reference.
         sprites[i].frames = null;
         sprites[i].free();
         sprites[i] = null;
        }
      }
      }
       sprites = null;
       backBuffer = null;
       backGraphics = null;
      Sprite.blockers = null;
      cheatBuffer = null;
      touching = null;
      overlapping = null;
      stats = null;
      boardBuffer = null;
      bufferGraphics = null;
      playScreenImage = null;
      Sprite.cache = null;
      }


      private static boolean isActionKey(int keyCode) {
          switch (keyCode) {
              case 27:
              case '\'':
              case 40:
              case '*':
              case '+':
              case 59:
              case 395:
              case 518:
                  return true;
              default:
                  return false;
          }
      }

       private static void drawHud(Graphics g) {
         sprites[1].drawString(g, getTextBytes(24), 2, 126, 20);
      }

     private static void loadStrings() {
     if (textLines == null) {
      textLines = new String[11];
     }

     // creditLines needs at least textLines.length (11) entries. A string that fails to decode
     // keeps its previous value, which is null on the first load.
     for (int i = 0; i < textLines.length; ++i) {
      try {
     textLines[i] = new String(getTextBytes(creditLines[i]), "UTF-8");
      } catch (Exception e) {
     e.printStackTrace();
      }

     }

      }

      /**
       * Images load once and are kept until a caller sets the field back to null. Indices other
       * than 32 and 33 load nothing but still return true. The result is false only when loading
       * throws.
       */
      private static boolean loadBackgroundImage(int index) {
      try {
        resumeTrack = -1;
        SoundPlayer.stop();
        if (index == 32) {
            if (backgroundVoda1 == null) {
            backgroundVoda1 = Image.createImage("/voda1.png");
            }
        } else if (index == 33) {
                if (backgroundVoda2 == null){
                backgroundVoda2 = Image.createImage("/voda2.png");
                }
        }
         return true;
      } catch (Exception e) {
             return false;
        }
      }

      private static void drawPromoImage(Graphics g, int index) {
        // The clip is reset to the full 240x320 screen first, so an earlier narrower clip cannot
        // cut the image off. Nothing is drawn if the image is not loaded.
        g.setClip(0, 0, 240, 320);
        if (backgroundVoda1 != null && index == 32) {
         g.drawImage(backgroundVoda1, 0, 0, 20);
        } else if (backgroundVoda2 != null && index == 33) {
        g.drawImage(backgroundVoda2, 0, 0, 20);
         }
        }

      private static void drawPromoScreen(Graphics g, int index) {
           drawPromoImage(g, index);
           int titleY = 35;
           g.setColor(90, 90, 90);
           g.setFont(boldFont);
           String titleFirst = textLines[0];
           String titleSecond = textLines[1];
          String title = (new StringBuffer()).append(titleFirst).append(" ").append(titleSecond).toString();
          
          // Title too wide for one line: split it over two lines
          if (boldFont.stringWidth(title) > 215) {
            title = null;
            titleY = 35 - boldFont.getHeight() / 2;
          }
          if (title == null) {
           g.drawString(titleFirst, 120, titleY, 17);
           g.drawString(titleSecond, 120, titleY + boldFont.getHeight() + 1, 17);
          } else {
         g.drawString(title, 120, 35, 17);
        }

      g.setFont(smallFont);
      String leftCommand;
      String rightCommand;
      if (index == 32) {
     g.drawString(textLines[8], 120, 205 - boldFont.getHeight() / 2, 17);
     g.drawString(textLines[9], 120, 252 - boldFont.getHeight() / 2, 17);
     leftCommand = textLines[6];
     rightCommand = textLines[7];
         } else {
         g.drawString(textLines[8], 120, 205 - boldFont.getHeight(), 17);
         g.drawString(textLines[10], 120, 205, 17);
     String messageFirst = textLines[2];
     String messageSecond = textLines[3];
     String message = (new StringBuffer()).append(messageFirst).append(" ").append(messageSecond).toString();
     // The lower text pair uses a narrower 168 px limit and the small font.
     if (smallFont.stringWidth(message) > 168) {
                message = null;
         }

     if (message == null) {
        g.drawString(messageFirst, 120, 252 - smallFont.getHeight(), 17);
        g.drawString(messageSecond, 120, 253, 17);
     } else {
     g.drawString(message, 120, 252 - smallFont.getHeight() / 2, 17);
         }

      leftCommand = textLines[4];
      rightCommand = textLines[5];
     }

     g.setFont(boldFont);
     // The anchors 36 and 40 are BOTTOM|LEFT and BOTTOM|RIGHT, pinning the two commands to the
     // lower screen corners.
     g.drawString(leftCommand, 4, 318, 36);
     g.drawString(rightCommand, 236, 318, 40);
      }


      /**
       * Only the first matching bit acts: 0x80000 is tested before 0x100000. The other bit is
       * ignored for this call.
       */
      private static void applyPendingFlags(int index) {
       if (index == 32) {
       if ((keysPressed & 0x80000) != 0) {
         resetState();
         backgroundVoda1 = null;
         return;
      }

      if ((keysPressed & 0x100000) != 0) {
         exitRequested = true;
         backgroundVoda1 = null;
         return;
      }
     } else {
         if ((keysPressed & 0x80000) != 0) {
          purchaseUrl = urlProperty;
          return;
       }
      if ((keysPressed & 0x100000) != 0) {
          timeLimit = 90000L;
          hits = difficulty5 = 0;
      if (flags != null && flags.length > 1) {
          flags[0] = 0;
      }
          backgroundVoda2 = null;
          savedLives = lives;
          setState(1);
           }
      }
      }
}
