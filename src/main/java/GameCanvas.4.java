import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable{
	
	public static String version = "x.x.x";
	
    public static boolean running = true;

    public static int frame = 0;

    public static int[] thresholds = {30, 36, 44, 54, 64, 72};

    public static long elapsedTime;
    public static Random random = new Random();
    public static int frame2;
    public static boolean gameOver = false;
    public static int mode = 0;
    public static int flushReleasedKeys = 0;
    public static int bonusTimer3;
    public static int phase2 = 0;
    public static int hits;
    public static Player[] players = new Player[4];
    public static Sprite[] sprites;
    public static long lastTickTime;
    public static int enemyCount4;
    public static byte lives;
    public static byte gameMode;
    public static long lastTick = 0L;
    public static boolean canSpend = false;
    public static long timeLimit = 90000L;
    public static int animFrame2 = 0;
    public static int animCount = 0;
    public static int statusFlags = 0;
    public static int keyState = 0;
    public static int bestCombo = 0;
    public static int gemCount = 0;
    public static int flags2;
    public static int cachedW = -1;
    public static int cachedH = -1;
    public static int dirtyFlags = 1;
    public static int pressCount;
    public static int redrawFlags;
    public static short[] flags;
    public static boolean busy = false;
    public static boolean hitBlocked = false;
    public static int collisionFlag;
    public static int elapsed;
    public static int fadeLevel;
    public static int[] slotIdsNew = {0, 0, 0, 0};
    public static int[] colors = {0, 0, 0, 0};
    public static int[] objectHits;
    public static int[][] gridA = null;
    public static int[][] gridB = null;
    public static int bossPhase;
    public static int[] overrideSlots = {0, 0, 0, 0};
    public static int[] ammoCounts = {0, 0, 0, 0};
    public static int pickupCount;
    public static int[] healthValues = {0, 0, 0, 0};
    public static int[] prevLockSlots = {0, 0, 0, 0};
    public static int bodyMask;
    public static int prevBody;
    public static int activeCount;
    public static int clipH;
    public static boolean[] inRange;
    public static boolean[] completedFlags;
    public static int doorCount;
    public static int bonus = 0;
    public static int waveIndex;
    public static boolean bossActive2;
    public static boolean bossDefeated;
    public static boolean[] dieFlags = null;
    public static boolean[] checkpointFlags = null;
    public static int hitX;
    public static int comboTimer;
    public static int comboStreak;
    public static int[] jumpCounts = {0, 0, 0, 0};
    public static int[] jumpDelays = {0, 0, 0, 0};
    public static long[] timers;
    public static int deathCount;
    public static int blockCount;
    public static int laneCount;
    public static long elapsedMs2;
    public static int pendingAd;
    public static int enemyCount2;
    public static int coinCount;
    public static int cooldown3;
    public static int killedCount;
    public static long distanceTotal;
    public static int aiTick;
    public static int distanceY;
    public static long distanceBonus;
    public static long now;
    public static long elapsedMillis;
    public static long frameDelta;
    public static long lastTick2;
    public static long focusTime;
    public static boolean drawing;
    public static boolean exitRequested;
    public static int lastStage;
    public static int endTimer;
    public static boolean introShown;
    public static boolean threadStarted;
    public static int currentPlayer;
    public static int[] queue;
    public static boolean autoFire;
    public static boolean hadDeath;
    public static boolean hasCredits;
    public static boolean hasOptions;
    public static boolean hasHelp;
    public static long maxTimer;
    public static long comboTimer2;
    public static int animFrame;
    public static short[][][] mapLayers;
    public static Effect2[] actors;
    public static int effectCount;
    public static short[][] blockMap;
    public static Effect[] achievements;
    public static int bonusTimer;
    public static int cameraY;
    public static int bossState;
    public static int cameraMin;
    public static int cursorX2;
    public static int screenCols;
    public static int screenRows;
    public static int bonusTimer2;
    public static Sprite background;
    public static int enemyCount;
    public static int activeSpriteCount;
    public static int lastAction;
    public static String[] labels;
    public static int firstCol;
    public static int labelTimer;
    public static int cooldown;
    public static int iconTimer;
    public static int[] screenPos;
    public static int iconTotal;
    public static int bossX;
    public static int cooldown2;
    public static int animTick;
    public static int dataIndex;
    public static int dataFlagA;
    public static int bossSpawnDelay;
    public static int levelIndex;
    public static int bestLevel;
    public static int[][] colorBlends;
    public static int menuChoice;
    public static int[][] colorMap;
    public static int[][] itemSpawns;
    public static int[] hudLayout;
    public static int bounceOffset;
    public static int[] backScreens;
    public static int[] currentIds;
    public static int selectedIndex;
    public static int delay;
    public static int cursorCol;
    public static int bottomIndex;
    public static int startScreenA;
    public static int gcCounter;
    public static String appKey;
    public static String activeTitle;

    private static void checkCollisions(Enemy enemy, int x, int y) {
        collisionFlag = 0;
        fadeLevel = 0;
        bodyMask = 0;
        hitX = 0;
        hitBlocked = false;
        // A nonzero mask skips every map and sprite test and the latch; only comboStreak takes the
        // new value.
        comboTimer = collisionMask(enemy);
        if (comboTimer != 0) {
            comboStreak = comboTimer;
            return;
        }
        if (!enemy.noClip) {
            if (mapLayers != null) {
                for (int idx = 0; idx < mapLayers.length; idx++) {
                    // Each layer is tested in its own coordinates: the layer offset stored in
                    // columns 13 and 14 of its itemSpawns row is subtracted from the position.
                    objectHits[idx] = collectBlockHits(enemy, x - itemSpawns[idx][13], y - itemSpawns[idx][14], mapLayers[idx]);
                    // A layer that reports no hits while setting hitBlocked ends the check at
                    // once, so the latch below is skipped and the last touching frame's results
                    // stay in place.
                    if (objectHits[idx] == 0 && hitBlocked) {
                        return;
                    }
                    hitBlocked = false;
                    if (objectHits[idx] > 0) {
                        for (int slot = 0; slot < 4; slot++) {
                            // gridA keeps, per layer, the four ids left in jumpCounts by the hit
                            // scan; -1 in every slot marks a layer with no hits.
                            gridA[idx][slot] = jumpCounts[slot];
                            if (jumpCounts[slot] >= 0) {
                                // Negative ids mean an empty slot and must not index achievements.
                                achievements[jumpCounts[slot]].frame = achievements[jumpCounts[slot]].hitFrame;
                            }
                        }
                    } else {
                        for (int slot = 0; slot < 4; slot++) {
                            gridA[idx][slot] = -1;
                        }
                    }
                    collisionFlag |= objectHits[idx];
                }
            }
            fadeLevel = collectBlockHits(enemy, x, y, blockMap);
            if (fadeLevel > 0) {
                for (int idx = 0; idx < 4; idx++) {
                    slotIdsNew[idx] = jumpCounts[idx];
                    if (jumpCounts[idx] >= 0) {
                        achievements[jumpCounts[idx]].frame = achievements[jumpCounts[idx]].hitFrame;
                    }
                }
            } else {
                for (int idx = 0; idx < 4; idx++) {
                    slotIdsNew[idx] = -1;
                }
            }
            collisionFlag |= fadeLevel;
            collectTileObjectHits(enemy, x, y);
            collisionFlag |= bossPhase;
            collectSpriteHits(enemy, x, y);
            collisionFlag |= pickupCount;
            updateEntityFlags(enemy);
            waveIndex = collectTileHits(enemy);
            collisionFlag |= waveIndex;
        }
        // Boundary hits are gathered even for noClip enemies, which skip all map tests above.
        bodyMask = enemy.boundaryHits();
        collisionFlag |= bodyMask;
        // Keep the results of the last frame that actually touched something.
        if (collisionFlag != 0 || activeCount > 0 || doorCount > 0 || hitX != 0 || comboTimer != 0) {
            elapsed = collisionFlag;
            for (int idx = 0; idx < 4; idx++) {
                colors[idx] = slotIdsNew[idx];
                ammoCounts[idx] = overrideSlots[idx];
                prevLockSlots[idx] = healthValues[idx];
            }
            clipH = activeCount;
            // completedFlags and inRange are allocated with 10 entries, so enemyCount4 must stay
            // at 10 or below.
            for (int idx = 0; idx < enemyCount4; idx++) {
                completedFlags[idx] = inRange[idx];
            }
            if (mapLayers != null) {
                for (int idx = 0; idx < mapLayers.length; idx++) {
                    for (int slot = 0; slot < 4; slot++) {
                        gridB[idx][slot] = gridA[idx][slot];
                    }
                }
            }
            prevBody = bodyMask;
            bonus = waveIndex;
            if (dieFlags != null) {
                bossDefeated = bossActive2;
                // Copies a fixed 30 entries, so dieFlags and checkpointFlags both need at least 30
                // whenever dieFlags is set.
                for (int idx = 0; idx < 30; idx++) {
                    checkpointFlags[idx] = dieFlags[idx];
                }
            }
            comboStreak = comboTimer;
        }
    }

    /**
     * Builds the final four contact slots by priority: colors first, then ammoCounts, then
     * prevLockSlots, then each layer of gridB. An override happens only when that source holds an
     * id of 0 or more, so with several layers the last one wins.
     */
    private static void mergeStates(Enemy enemy) {
        for (int index = 0; index < 4; index++) {
            jumpDelays[index] = colors[index];
            if (ammoCounts[index] >= 0) {
                jumpDelays[index] = ammoCounts[index];
            }
            if (prevLockSlots[index] >= 0) {
                jumpDelays[index] = prevLockSlots[index];
            }
        }
        if (mapLayers != null) {
            for (int index = 0; index < mapLayers.length; index++) {
                int[] ids = gridB[index];
                for (int slot = 0; slot < 4; slot++) {
                    if (ids[slot] >= 0) {
                        jumpDelays[slot] = ids[slot];
                    }
                }
            }
        }
        // contactFlags stays -1 unless at least one slot ended with an id, and then takes the
        // latched collision bits.
        enemy.contactFlags = -1;
        for (int index = 0; index < 4; index++) {
            if (jumpDelays[index] >= 0) {
                enemy.contactFlags = elapsed;
            }
        }
    }

    /**
     * -1 is the empty marker for every slot array. gridA and gridB need one row of at least four
     * entries per map layer.
     */
    private static void resetFlags() {
        elapsed = 0;
        for (int index = 0; index < 4; index++) {
            jumpDelays[index] = -1;
            colors[index] = -1;
            slotIdsNew[index] = -1;
            ammoCounts[index] = -1;
            overrideSlots[index] = -1;
            prevLockSlots[index] = -1;
            healthValues[index] = -1;
        }
        if (mapLayers != null) {
            for (int index = 0; index < mapLayers.length; index++) {
                int[] ids = gridB[index];
                int[] ids1 = gridA[index];
                for (int slot = 0; slot < 4; slot++) {
                    ids[slot] = -1;
                    ids1[slot] = -1;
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
        Object placeholder = null;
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

    private synchronized void updateGame3() {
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
        // A pending track plays once endTimer counts down to zero, one step per frame.
        if (lastStage != -1) {
            endTimer--;
            if (endTimer == 0) {
                System.out.println("Kekaaaaaa......");
                SoundPlayer.play(lastStage, -1);
                lastStage = -1;
            }
        }
        try {
            // States not listed here have no per-frame update.
            switch (dataIndex) {
                case 0:
                    runLoadingPhase();
                    break;
                case 1:
                    advanceState();
                    break;
                case 2:
                    resetScreen();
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
                    update();
                    break;
                case 15:
                    updateTimers();
                    break;
                case 16:
                    updateTransition();
                    break;
                case 17:
                    updateTimers2();
                    break;
                case 18:
                    updateGame2();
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
                    updateMenu();
                    break;
                case 29:
                    handleInput();
                    break;
                case 30:
                    updateSelect();
                    break;
                case 32:
                case 33:
                    applyPendingFlags(dataIndex);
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
        if ((statusFlags & 0x100000) != 0 || (statusFlags & 0x80000) != 0) {
            handlePause();
        }
    }

    private static void resetCounters() {
        blockCount = 0;
        deathCount = 0;
        laneCount = 0;
        elapsedMs2 = 0L;
        pendingAd = 0;
        enemyCount2 = 0;
        coinCount = 0;
        cooldown3 = 0;
        killedCount = 0;
    }

    /**
     * timers holds 57 entries, matching the allocation in initGame. Eight groups of five start at
     * index 17. In each group, slots one and three get 360000000, slots two and four get 999999,
     * and the fifth stays 0. The last group covers 52–56.
     */
    private static void initStats() {
        for (int index = 0; index < 57; index++) {
            timers[index] = 0L;
        }
        for (int index = 0; index < 8; index++) {
            timers[17 + 5 * index] = 360000000L;
            timers[19 + 5 * index] = 360000000L;
            timers[18 + 5 * index] = 999999L;
            timers[20 + 5 * index] = 999999L;
        }
    }

    private static void resetTimers() {
        distanceTotal = 0L;
        aiTick = 0;
        distanceY = 0;
        distanceBonus = 0L;
    }

    private static void updateStats() {
        timers[13] += (long) deathCount;
        // Time is rounded up to whole seconds: 1001 ms adds 2000, 1000 adds 1000, and 0 adds 0.
        timers[2] += (elapsedMs2 + 999L) / 1000L * 1000L;
        timers[12] += (long) pendingAd;
        timers[1] += (long) enemyCount2;
        // Only state 17 counts a finished round. Each gameMode keeps its best level in its own
        // slot: 0→6, 1→4, 3→7, 4→10, 5→8, 6→9, 8→11.
        if (dataIndex == 17) {
            timers[0] += 1L;
            if (gameMode == 5) {
                bestLevel++;
                if (bestLevel > timers[8]) {
                    timers[8] = bestLevel;
                }
            }
            if (gameMode == 0) {
                bestLevel++;
                if (bestLevel > timers[6]) {
                    timers[6] = bestLevel;
                }
            }
            if (gameMode == 1) {
                bestLevel++;
                if (bestLevel > timers[4]) {
                    timers[4] = bestLevel;
                }
            }
            if (gameMode == 3) {
                bestLevel++;
                if (bestLevel > timers[7]) {
                    timers[7] = bestLevel;
                }
            }
            if (gameMode == 8) {
                bestLevel++;
                if (bestLevel > timers[11]) {
                    timers[11] = bestLevel;
                }
            }
            if (gameMode == 4) {
                bestLevel++;
                if (bestLevel > timers[10]) {
                    timers[10] = bestLevel;
                }
            }
            if (gameMode == 6) {
                bestLevel++;
                if (bestLevel > timers[9]) {
                    timers[9] = bestLevel;
                }
            }
        }
        // Mode 9 also builds running totals, and adds time to distanceBonus only once gameOver is
        // set.
        if (gameMode == 9) {
            distanceTotal += (elapsedMs2 + 999L) / 1000L * 1000L;
            aiTick += deathCount;
            distanceY += pendingAd;
            if (gameOver) {
                distanceBonus += (elapsedMs2 + 999L) / 1000L * 1000L;
            }
        }
    }

    public GameCanvas() {
        ((Canvas) this).setFullScreenMode(true);
        initGame();
    }

    public final void run() {
        while (!exitRequested) {
            // The state switches before the frame is updated, so the frame that finds lives
            // exhausted already runs state 31.
            if (lives <= 0 && dataIndex == 14) {
                setState(31);
            }
            now = System.currentTimeMillis();
            frameDelta = now - lastTick2;
            // The step is capped at 50 ms. A negative step, when the clock moves back, also
            // becomes 50.
            if (frameDelta > 50L || frameDelta < 0L) {
                frameDelta = 50L;
            }
            lastTick2 = now;
            try {
                Thread.sleep(5L);
            } catch (Exception e) {}
            // While paused the loop idles at 50 ms per pass and skips update and paint. lastTick2
            // is still refreshed above, so the first step after resuming is small.
            if (introShown) {
                try {
                    Thread.sleep(50L);
                    continue;
                } catch (Exception e) {
                    continue;
                }
            }
            if (activeTitle != null) {
                openUrl(activeTitle);
                activeTitle = null;
            }
            updatePhase();
            int index = 0;
            // drawing is false only while game state is being changed.
            drawing = false;
            updateGame3();
            drawing = true;
            ((Canvas) this).repaint();
            endFrame();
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
        // Setting introShown makes the game loop idle until showNotify clears it.
        introShown = true;
        redrawFlags = -1;
        handlePause();
        try {
            if (dataIndex == 2 || currentIds == hudLayout && dataIndex == 3) {
                int slot = SoundPlayer.current();
                if (lastStage == -1 && SoundPlayer.isPlaying(slot)) {
                    if (lastStage != 14 && lastStage != 13 && lastStage != 12 && lastStage != cursorX2) {
                        lastStage = -1;
                    } else {
                        endTimer = 5;
                    }
                }
            }
            SoundPlayer.stop();
        } catch (Exception e) {}
        if (dataIndex == 3 || dataIndex == 24) {
            if (isSpecialLevel(currentIds) && delay <= 0) {
                selectedIndex = 2;
            } else if (currentIds == backScreens) {
                selectedIndex = 2;
            }
        }
        // Leaving during play triggers the final stage and preselects entry 2.
        if (dataIndex == 14) {
            triggerFinalStage();
            selectedIndex = 2;
        }
    }

    public final synchronized void hideNotify() {
        Thread.yield();
        pause();
    }

    public final synchronized void showNotify() {
        redrawFlags = -1;
        // Clearing introShown lets the game loop resume; focusTime marks when focus returned.
        introShown = false;
        focusTime = System.currentTimeMillis();
        Thread.yield();
        redrawFlags = -1;
        introShown = false;
        focusTime = System.currentTimeMillis();
    }

    public static void stopMusic() {
        SoundPlayer.stop();
    }

    private static void initGame() {
        timeLimit = 90000L;
        hits = 0;
        lastTick = 0L;
        Sprite.init();
        exitRequested = false;
        // dataIndex starts at -1, so setState(0) enters from no state.
        dataIndex = -1;
        introShown = false;
        drawing = true;
        animTick = 0;
        dataFlagA = 0;
        menuChoice = 0;
        screenPos = new int[2];
        inRange = new boolean[10];
        completedFlags = new boolean[10];
        timers = new long[57];
        flags = new short[]{0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0};
        readRecordValue(startScreenA);
        bottomIndex = readRecordValue(gcCounter);
        bottomIndex--;
        // The stored record minus one lands in bottomIndex; busy is true only when the record read
        // 0.
        busy = bottomIndex == -1;
        // appKey holds the property name on entry and the property's value afterwards.
        appKey = ((MIDlet) GloftBLB2.instance).getAppProperty(appKey);
        setState(0);
    }

    private static void resetQueue() {
        if (queue == null) {
            // The queue is allocated once with currentPlayer entries and only cleared on later
            // calls. addToQueue reads queue[1], so it needs at least two entries.
            queue = new int[currentPlayer];
        }
        for (int index = 0; index < currentPlayer; index++) {
            queue[index] = 0;
        }
        animFrame = 148;
        comboTimer2 = 0L;
        hadDeath = false;
        hasCredits = false;
        hasOptions = true;
        hasHelp = false;
        // Mode 5 hides the item queue, and paintQueue returns early there.
        if (gameMode == 5) {
            hasOptions = false;
        }
    }

    private static void applyItem() {
        // Every flag set below lies inside this mask, so a new item replaces whatever power was
        // active.
        players[0].flags &= ~0x2b8e;
        if (queue[0] > 0) {
            // Starts the item's full duration; updateTimer counts it down.
            comboTimer2 = maxTimer;
        }
        hasCredits = false;
        switch (queue[0]) {
            case 9:
                hadDeath = true;
                players[0].setFlag(4);
                players[0].auraAnim.setAction((byte) 0);
                return;
            case 11:
                players[0].setFlag(2);
                players[0].trailAnim.setAction((byte) 6);
                hadDeath = true;
                return;
            case 13:
                hadDeath = true;
                bossSpawnDelay = 0;
                players[0].setFlag(8192);
                players[0].glowAnim.setAction((byte) 0);
                return;
            case 15:
                resetSpriteSizes();
                players[0].setFlag(8);
                hadDeath = true;
                break;
            case 20:
                players[0].setFlag(512);
                players[0].powerLevel = 6;
                players[0].overlayAnim.setAction((byte) 2);
                hadDeath = true;
                return;
            default:
                break;
        }
    }

    public static void advanceQueue2() {
        // Shifts at most once per item, and never while hadDeath is set. For example, [3,5,0]
        // becomes [5,0,0].
        if (!hasCredits && !hadDeath) {
            hasCredits = true;
            if (!hadDeath) {
                for (int index = 0; index < queue.length - 1; index++) {
                    queue[index] = queue[index + 1];
                }
                queue[queue.length - 1] = 0;
            }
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
            if (!hadDeath) {
                applyItem();
            }
        } else {
            queueMessage(animFrame, 4, 26, 26, 6, null);
            queueMessage(animFrame - 16, 4, 14, 14, 7, null);
        }
        return true;
    }

    private static void updateTimer() {
        hasHelp = false;
        // The active item drains only while canSpend is set; when time is up and hadDeath is
        // clear, slot 0 is emptied.
        if (comboTimer2 > 0L && canSpend) {
            if (queue[0] > 0) {
                cursorCol = 517;
                comboTimer2 -= frameDelta;
            } else {
                comboTimer2 = 0L;
            }
        } else {
            if (queue[1] > 0 && !autoFire) {
                cursorCol = 508;
            } else {
                cursorCol = 3;
            }
            if (!hadDeath) {
                queue[0] = 0;
            }
        }
        // Blink the item icon during the last five seconds.
        if (comboTimer2 > 5000L || now % 1000L < 500L) {
            hasHelp = true;
        }
    }

    private static void paintQueue(Graphics graphics) {
        if (!hasOptions) {
            return;
        }
        // The clip is a fixed 240×320 screen.
        graphics.setClip(0, 0, 240, 320);
        sprites[64].setPalette(colorMap[levelIndex][4]);
        // Slot 0 is a 26-pixel box at animFrame. Slots 1–4 are 14-pixel boxes placed 16 pixels
        // further left each. Slots beyond the queue length are only filled.
        for (int index = 0; index < 5; index++) {
            if (index < queue.length) {
                if (index == 0) {
                    graphics.setColor(colorBlends[colorMap[levelIndex][4]][0]);
                    graphics.drawRect(animFrame, 4, 25, 25);
                    graphics.setColor(colorBlends[colorMap[levelIndex][4]][1]);
                    graphics.fillRect(animFrame + 1, 5, 24, 24);
                    if (queue[0] > 0) {
                        if (hasHelp) {
                            sprites[15].drawFrame(graphics, queue[index] - 1, animFrame + 14, 4, 0);
                        }
                    } else if (queue[1] > 0 && hasHelp) {
                        sprites[2].drawString("5", animFrame + 13, 17, 3);
                    }
                    if (comboTimer2 > 0L) {
                        long remaining;
                        // The value passed is the percentage elapsed, not remaining: with maxTimer
                        // 10000 and comboTimer2 7500 it is 25.
                        paintTimer((int) ((remaining = maxTimer - comboTimer2) * 100L / maxTimer), graphics);
                    }
                } else {
                    graphics.setColor(colorBlends[colorMap[levelIndex][4]][0]);
                    graphics.drawRect(animFrame - 16 * index, 4, 13, 13);
                    graphics.setColor(colorBlends[colorMap[levelIndex][4]][1]);
                    graphics.fillRect(animFrame - 16 * index + 1, 5, 12, 12);
                    if (queue[index] > 0) {
                        sprites[16].drawFrame(graphics, queue[index] - 1, animFrame - 16 * index, 4, 0);
                    }
                }
            } else {
                graphics.setColor(colorBlends[colorMap[levelIndex][4]][1]);
                graphics.fillRect(animFrame - 16 * index + 1, 5, 12, 12);
            }
        }
    }

    // Erases the frame border clockwise as the given percentage grows.
    private static void paintTimer(int remaining, Graphics graphics) {
        // The fill colour is painted over the part of the border not yet reached, so the border
        // colour shows only along the stretch already passed. Each 25 points covers one 25-pixel
        // side. At 30, the top and the first 5 pixels of the right side keep the border colour.
        graphics.setColor(colorBlends[colorMap[levelIndex][4]][1]);
        if (remaining < 25) {
            graphics.drawLine(animFrame + remaining, 4, animFrame + 25, 4);
            graphics.drawLine(animFrame + 25, 4, animFrame + 25, 29);
            graphics.drawLine(animFrame, 29, animFrame + 25, 29);
            graphics.drawLine(animFrame, 4, animFrame, 29);
            return;
        }
        if (remaining < 50) {
            graphics.drawLine(animFrame + 25, 4 + (remaining - 25), animFrame + 25, 29);
            graphics.drawLine(animFrame, 29, animFrame + 25, 29);
            graphics.drawLine(animFrame, 4, animFrame, 29);
            return;
        }
        if (remaining < 75) {
            graphics.drawLine(animFrame, 29, animFrame + 25 - remaining + 50, 29);
            graphics.drawLine(animFrame, 4, animFrame, 29);
            return;
        }
        graphics.drawLine(animFrame, 4, animFrame, 29 - remaining + 75);
    }
}
