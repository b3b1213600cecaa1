import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    public static String version = "x.x.x";
    public static int bonusScore = 0;
    public static boolean running = true;
    public static int phase = 0;
    public static boolean paused = false;
    public static boolean isRunning = true;
    public static int frame = 0;
    public static boolean[] unlocked;
    public static Random random = new Random();
    public static int frame2;
    public static boolean gameOver = false;
    public static int mode = 0;
    public static int flushReleasedKeys = 0;
    public static int bonusTimer3;
    public static int phase2 = 0;
    public static int difficulty5;
    public static Player[] players = new Player[4];
    public static BitmapFont[] sprites;
    public static int stage = 0;
    public static Enemy[] enemies;
    public static int enemyCount3;
    public static int enemyCount4;
    public static byte lives;
    public static byte currentLevel;
    public static byte gameMode;
    public static boolean canSpend = false;
    public static long deadline;
    public static boolean finished3 = false;
    public static byte difficulty3 = 0;
    public static int keyState = 0;
    public static Graphics backGraphics = null;
    public static int cachedW = -1;
    public static int dirtyFlags = 1;
    public static int alpha;
    public static int redrawFlags;
    public static short[] flags;
    public static byte[] arcTable;
    public static int kills;
    public static int pickupCount;
    public static int comboTimer;
    public static int comboStreak;
    public static long[] timers;
    public static int deathCount;
    public static int blockCount;
    public static int laneCount;
    public static int pendingAd;
    public static int enemyCount2;
    public static int coinCount;
    public static int cooldown3;
    public static long elapsedMillis;
    public static long frameDelta;
    public static long focusTime;
    public static int lastStage;
    public static long comboTimer2;
    public static short[][] mapRows;
    public static short[][][] layerA;
    public static short[][][] layerB;
    public static short[][] blockMap;
    public static Effect[] achievements;
    public static boolean blinkOn4;
    public static int cameraY;
    public static int cursorX2;
    public static int screenCols;
    public static int screenRows;
    public static int bonusTimer2;
    public static int backLayerCount;
    public static Effect2[] activeWaves;
    public static int activeWaveCount;
    public static int bulletCount;
    public static int cooldown2;
    public static boolean levelLoaded;
    public static int[] levelWidths;
    public static int[] levelHeights;
    public static byte[] levelBytes;
    public static short[][] levelSprites;
    public static short[][] levelMaps;
    public static int[] levelFlags;
    public static int levelMarks;
    public static int levelExits;
    public static int levelStarts;
    public static int[] levelCoords;
    public static int goalCount;
    public static int[] bonusValues;
    public static byte[][] dataChunks;
    public static short[][] dataTables;
    public static int animTick;
    public static int dataIndex;
    public static int countA;
    public static int countB;
    public static int dataPos;
    public static int dataLimit;
    public static int dataMark;
    public static int endReason;
    public static int levelIndex;
    public static int screenOffset;
    public static boolean blinkOn2;
    public static long elapsed2;
    public static int bestLevel;
    public static int delay2;
    public static int[][] colorMap;
    public static boolean loadingPending;
    public static int[] hudLayout;
    public static int[] currentIds;
    public static boolean canPush;
    public static int cursorA;
    public static int cursorB;
    public static int cursorCol;
    public static int cursorRow;
    public static int buttonWidth;
    public static int buttonHeight;
    public static int buttonRow;
    public static int buttonCol;
    public static int buttonHover;
    public static String lastMessage;
    public static int messageTimer;
    public static int messageCount;
    public static Image bgImage;

    private static void initBuffers() {
        try {
            layerA = (short[][][]) null;
            layerB = (short[][][]) null;
            bonusTimer2 = 0;
            backLayerCount = 0;
            // Candidate targets for members of type 20; one is picked at random in createWave.
            levelCoords = new int[]{4, 4, 4, 1, 2, 3, 5, 6, 6, 6, 9, 9, 11, 12, 13, 15, 16, 1, 22, 24, 1, 1, 27, 28, 29, 30, 31, 1, 12, 15, 15, 10, 10};
            levelBytes = readResourceChunk(82);
            // Header byte 0 is the column count and byte 1 the number of variants; & 0xff reads
            // them unsigned. Tile data starts at byte 4 and fills levelExits * levelStarts bytes,
            // which is where the commands begin.
            levelExits = levelBytes[0] & 0xff;
            levelStarts = levelBytes[1] & 0xff;
            screenCols = levelExits;
            screenRows = 20;
            mapRows = new short[levelExits][screenRows];
            blockMap = new short[levelExits][screenRows];
            for (int i = 0; i < blockMap.length; i++) {
                for (int j = 0; j < blockMap[0].length; j++) {
                    // -1 marks an empty cell.
                    blockMap[i][j] = -1;
                }
            }
            scanCommands(levelBytes, 4 + levelExits * levelStarts);
        } catch (Exception e) {
            // Any read or parse failure leaves mapRows null.
            mapRows = (short[][]) null;
        }
    }

    private static void initRoutes() {
        levelSprites = new short[levelExits][1];
        levelMaps = new short[levelExits][1];
        levelFlags = new int[levelExits];
        activeWaves = new Effect2[25];
        activeWaveCount = 0;
        cameraY = 0;
        // Waves are placed 2560 apart counting down to 0; with bonusValues[0] = 3 they spawn at
        // 5120, 2560 and 0.
        int n = bonusValues[0] * 2560;
        for (int i = 0; i < bonusValues[0]; i++) {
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
                    goalCount++;
                    if (gameMode == 2 && goalCount > timers[5]) {
                        timers[5] = goalCount;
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
                    if (achievements[ptActs[n]].yPos > 2560) {
                        spawnWave(0);
                    }
                    break;
                }
            }
        }
        int a = 0;
        // Without canSpend the speed stays 0, so waves stand still.
        if (canSpend) {
            // Speed grows with goals cleared and is capped at bonusValues[3], then scaled by frame
            // time. With 100 + 50 * 4 / 2 = 200 and a 50 ms frame, each wave moves 10 units this
            // frame. bonusValues[4] must not be zero.
            int val = bonusValues[1] + bonusValues[2] * goalCount / bonusValues[4];
            a = (int) (frameDelta * (val > bonusValues[3] ? bonusValues[3] : val) / 1000L);
        }
        for (int i = 0; i < activeWaveCount; i++) {
            activeWaves[i].stats[3] = a;
        }
    }

    private static void assignGroup(Effect2 wave, int g) {
        int[] ptActs = wave.members;
        for (int i = 0; i < ptActs.length; i++) {
            if (ptActs[i] < 0) {
                continue;
            }
            achievements[ptActs[i]].group = g;
        }
    }

    private static void spawnWave(int offsetY) {
        // At most 25 waves exist; further spawns are dropped.
        if (activeWaveCount >= activeWaves.length) {
            return;
        }
        int offsetX = randomInt(levelStarts);
        for (int i = 0; i < levelExits; i++) {
            levelMaps[i][0] = -1;
            levelSprites[i][0] = decodeTile(levelBytes, 4, i, offsetX, levelExits);
        }
        // Cells are tagged with a negative id derived from the wave index, so slot 0 still gets a
        // tag distinct from the -1 that marks an empty cell.
        buildCells(levelSprites, levelMaps, -(activeWaveCount + 1));
        levelMarks = 0;
        short a = -1;
        for (int i = 0; i < screenCols; i++) {
            // Only consecutive repeats are merged; the same id in two separate runs is recorded
            // twice.
            if (levelMaps[i][0] >= 0 && levelMaps[i][0] != a) {
                a = levelMaps[i][0];
                levelFlags[levelMarks++] = a;
            }
            // levelMaps is cleared as it is read, so the next spawn starts from all -1.
            levelMaps[i][0] = -1;
        }
        if (levelMarks > 0) {
            createWave(offsetY);
        }
    }

    private static void createWave(int offsetY) {
        Effect a = null;
        activeWaves[activeWaveCount] = new Effect2((byte) 12, 0, 0, new int[]{3, 0, 0, 0, 8, 0, 0, levelMarks, 0, 0, 0, 0}, (short) 0);
        // Computed before activeWaveCount is incremented, so the offset comes from the previous
        // newest wave.
        int num = offsetY + getWaveOffset();
        for (int i = 0; i < levelMarks; i++) {
            activeWaves[activeWaveCount].members[i] = levelFlags[i];
            a = achievements[levelFlags[i]];
            a.group = activeWaveCount;
            a.timer = 0;
            // Scale and row position are converted to the same 2560-per-row units used for yPos
            // everywhere else.
            a.scale *= 2560;
            a.yPos = a.yPos * 2560 + num;
            a.ready = false;
            if (a.types[0] == 20) {
                a.targets[0] = levelCoords[randomInt(levelCoords.length)];
            }
        }
        activeWaveCount++;
    }

    private static int getWaveOffset() {
        int add = 0;
        if (activeWaveCount > 0) {
            int[] ptActs = activeWaves[activeWaveCount - 1].members;
            for (int i = 0; i < ptActs.length; i++) {
                if (ptActs[i] < 0) {
                    continue;
                }
                // Only the fraction below 256 of the newest wave's first live member is kept, so a
                // new wave keeps the same sub-unit alignment as the one before it.
                return achievements[ptActs[i]].yPos % 256;
            }
        }
        return add;
    }

    public static void pauseGame() {
        // The 0x20 check and addFlags(32) use the same bit, so this runs at most once until the
        // bit is cleared.
        if ((players[0].flags & 0x20) == 0) {
            players[0].addFlags(32);
            resetLevel();
            loseLife();
            endReason = 3;
            canSpend = false;
        }
    }

    private static void drawHud2(Graphics g) {
        drawStars();
        try {
            // A decoding failure only skips the label; the counter below is still drawn.
            sprites[1].drawText(new String(getTextBytes(519), "UTF-8"), 208, 4, 17);
        } catch (Exception e) {
        }
        sprites[2].drawText(new StringBuffer().append("").append(goalCount).toString(), 208, 14, 17);
    }

    private static void clearLevelData() {
        levelBytes = null;
        levelCoords = null;
        activeWaves = null;
        activeWaveCount = 0;
        levelSprites = (short[][]) null;
        levelMaps = (short[][]) null;
        levelFlags = null;
        bonusValues = null;
    }

    private static void updatePlayers() {
        if (players[2] != null) {
            if ((players[2].flags & 0x20) != 0) {
                enemies[enemyCount3] = new Enemy(30720, 70144, computeScrollSpeed() / 3, computeScrollSpeed(), (byte) 0);
                enemies[enemyCount3].active = true;
                enemies[enemyCount3].owner = players[0];
                difficulty3++;
                enemyCount3++;
                // Setting flags to 1 clears the 0x20 bit, so one enemy is spawned per flag.
                players[2].flags = 1;
                players[2].posX = 30720;
                players[0].posX = 30720;
            }
            for (int i = 2; i < 4; i++) {
                if (players[i] != null) {
                    players[i].update();
                }
            }
            if (canSpend) {
                if (cooldown2 <= 0 && enemyCount3 > 0) {
                    if (players[2].flags != 32) {
                        int val = players[2].posX + levelHeights[phase2];
                        if (levelLoaded) {
                            val = players[2].posX - levelHeights[phase2];
                        }
                        // A 512-unit dead zone on each side keeps players[2] from jittering once
                        // it is close to the first enemy.
                        if (val - enemies[0].posX > 512) {
                            players[2].posX += -levelWidths[phase2];
                            players[2].dir = -1;
                        } else if (val - enemies[0].posX < -512) {
                            players[2].posX += levelWidths[phase2];
                            players[2].dir = 1;
                        }
                        // Read as 8-bit fixed point the bounds are 5 and 235, the same horizontal
                        // limits as the play-area clip in drawGame2.
                        if (players[2].posX - (players[2].width >> 1) < 1280) {
                            players[2].posX = 1280 + (players[2].width >> 1);
                            players[2].dir = 0;
                        } else if (players[2].posX + (players[2].width >> 1) > 60160) {
                            players[2].posX = 60160 - (players[2].width >> 1);
                            players[2].dir = 0;
                        }
                    }
                    if (players[3] != null) {
                        // players[3] always follows players[2] exactly.
                        players[3].posX = players[2].posX;
                        players[3].dir = players[2].dir;
                    }
                } else {
                    cooldown2--;
                }
            }
            if (enemyCount3 > 0) {
                for (int i = 0; i < enemyCount3; i++) {
                    if (enemies[i].hp > 0) {
                        continue;
                    }
                    for (int k = 2; k < 4; k++) {
                        if (players[k] == null) {
                            continue;
                        }
                        if (enemies[i].canHit[k] && enemies[i].tryHit(players[k], (enemies[i].posX - players[k].posX) * 2 * enemies[i].scale / players[k].width, false)) {
                            players[k].hurt = true;
                            players[k].hurtFrames = 3;
                            players[k].hurtDir = -1;
                        }
                    }
                }
            }
        }
        if (enemyCount3 > 0) {
            for (int i = 0; i < enemyCount3; i++) {
                // 9984 is 39 << 8; read as 8-bit fixed point that is the top of the play area
                // clipped in drawGame2, so an enemy goes once it is fully above it.
                if (enemies[i].posY + enemies[i].height < 9984) {
                    // Removal swaps the last enemy into slot i and rechecks that slot; with none
                    // left there is nothing to swap.
                    enemyCount3--;
                    if (enemyCount3 > 0) {
                        enemies[i] = enemies[enemyCount3];
                        i--;
                    }
                    enemies[enemyCount3] = null;
                }
            }
            if (enemyCount3 == 0) {
                canSpend = false;
                flushReleasedKeys++;
                dirtyFlags |= 2;
                players[2].addFlags(32);
                // The return skips the check below, so the switch to state 17 after the third
                // round happens on a later frame.
                return;
            }
        } else {
            canSpend = false;
            if ((players[2].flags & 0x20) != 0) {
                for (int i = 0; i < 2; i++) {
                    if (players[i] != null) {
                        players[i].posX = 30720;
                    }
                }
            } else if ((players[0].flags & 0x20) == 0) {
                players[0].addFlags(32);
                resetLevel();
                if (mode >= 3) {
                    endReason = 3;
                }
            }
        }
        if (flushReleasedKeys >= 3) {
            deadline = 0L;
            phase = 0;
            setState(17);
        }
    }

    private static void showScore() {
        sprites[1].drawText(new StringBuffer().append("").append(flushReleasedKeys).append(" : ").append(mode).toString(), 120, 19, 3);
    }

    private static void drawSprites(Graphics g) {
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
            players[2].posY = 10496;
            players[2].addFlags(1);
        }
        mode = 0;
        flushReleasedKeys = 0;
    }

    private static void loadTileSet(int i, byte[] tiles, byte[] table) {
        dataChunks[i] = tiles;
        if (table != null) {
            // The table is little-endian: two count bytes, then count 16-bit offsets; bytes 03 00
            // give three entries read from bytes 2 to 7.
            int count = (table[0] & 0xff) | ((table[1] & 0xff) << 8);
            dataTables[i] = new short[count];
            for (int k = 0; k < count; k++) {
                dataTables[i][k] = (short) ((table[k * 2 + 2] & 0xff) + ((table[k * 2 + 3] & 0xff) << 8));
            }
        } else {
            buildTileIndex(i);
        }
    }

    private static void unloadTileSet(int i) {
        dataTables[i] = null;
        dataChunks[i] = null;
        // Only a hint; the chunk is released once no other references remain.
        System.gc();
    }

    // Records the offset after every 0 terminator; codes 1 and 2 skip the byte that follows them
    private static void buildTileIndex(int i) {
        int len = dataChunks[i].length;
        int count = 0;
        // First pass only counts terminators so the table can be sized exactly before the second
        // pass fills it.
        for (int pos = 0; pos < len; pos++) {
            byte a;
            if ((a = dataChunks[i][pos]) == 1 || a == 2) {
                pos++;
            } else if (a == 0) {
                count++;
            }
        }
        dataTables[i] = new short[count];
        int slot = 0;
        for (int pos = 0; pos < len; pos++) {
            byte a;
            if ((a = dataChunks[i][pos]) == 1 || a == 2) {
                pos++;
            } else if (a == 0) {
                // The stored offset points past the terminator, at the start of the next entry.
                // Storing it as a short limits a chunk to 65535 bytes before offsets wrap.
                dataTables[i][slot++] = (short) (pos + 1);
            }
        }
    }

    private static byte[] concatBytes(byte[] bs1, byte[] bs2) {
        int len1 = 0;
        int len2 = 0;
        // A null input counts as empty; two nulls give a zero-length array.
        if (bs1 != null) {
            len1 = bs1.length;
        }
        if (bs2 != null) {
            len2 = bs2.length;
        }
        byte[] buffer = new byte[len1 + len2];
        if (bs1 != null) {
            System.arraycopy(bs1, 0, buffer, 0, len1);
        }
        if (bs2 != null) {
            System.arraycopy(bs2, 0, buffer, len1, len2);
        }
        return buffer;
    }

    private static byte[] concatString(byte[] bs1, String s1) {
        try {
            // Returns null on failure, including a null string.
            return concatBytes(bs1, s1.getBytes("UTF-8"));
        } catch (Exception e) {
            return null;
        }
    }

    // Returns entry i of the text table, or a single space when it is unavailable
    public static byte[] getTextBytes(int i) {
        if (dataChunks[0] == null || i < 0 || i >= dataTables[0].length) {
            byte[] space = new byte[1];
            space[0] = (byte) ' ';
            return space;
        }
        int start = (i == 0 ? 0 : dataTables[0][i - 1] & 0xFFFF);
        // Entries in dataTables[0] hold the offset just past each terminator, so entry i runs from
        // the previous entry's offset up to its own, minus the terminator byte. The 0xFFFF mask
        // reads offsets above 32767 as unsigned.
        int len = (dataTables[0][i] & 0xFFFF) - start - 1;
        // An empty entry returns null rather than an empty array; getText then fails in the String
        // constructor and yields "???".
        if (len == 0) {
            return null;
        }
        byte[] s = new byte[len];
        System.arraycopy(dataChunks[0], start, s, 0, len);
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
        if (newState == dataIndex) {
            return;
        }
        int oldState = dataIndex;
        dataIndex = newState;
        loadingPending = false;
        blinkOn2 = false;
        elapsed2 = 0L;
        redrawFlags = -1;
        animTick = 0;
        elapsedMillis = 0L;
        // When pushing is off, the timers start at 5000 so time-based intros count as already
        // finished.
        if (!canPush) {
            animTick = 5000;
            elapsedMillis = 5000L;
            canPush = true;
        }
        alpha = 0;
        switch (newState) {
            case 1:
            case 13: {
                SoundPlayer.stop();
                lastStage = -1;
                resetStateStack();
                elapsedMillis = 5000L;
                animTick = 1;
                canPush = false;
                cursorCol = 3;
                cursorRow = 3;
                delay2 = -1;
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
                    cursorCol = currentIds[currentIds.length - 2];
                    cursorRow = currentIds[currentIds.length - 1];
                }
                if (currentIds == hudLayout && oldState == 26) {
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
                if (!SoundPlayer.isPlaying(cursorX2)) {
                    SoundPlayer.stop();
                    SoundPlayer.play(cursorX2, 0);
                }
                focusTime = System.currentTimeMillis();
                cursorCol = 3;
                cursorRow = 57;
                dirtyFlags |= 0x20;
                return;
            }
            case 15: {
                buttonWidth = 0;
                // Precedence makes this (240 + width) << 8, not 240 + (width << 8); with a
                // 100-pixel-wide image it gives 340 << 8 = 87040.
                buttonHeight = 240 + bgImage.getWidth() << 8;
                buttonCol = (bgImage.getWidth() << 8) / 10;
                buttonRow = -19456;
                buttonHover = 1996;
                try {
                    byte[] message = lastMessage.getBytes("UTF-8");
                    sprites[1].setAlign(3);
                    // If wrapping throws, wrapWidths keeps whatever it held before.
                    BitmapFont.wrapWidths = sprites[1].wrapText(message, 140);
                } catch (Exception e) {
                }
                messageTimer = 0;
                // Rounds up to whole groups of ten: 25 gives 3, 30 gives 3.
                messageCount = BitmapFont.wrapWidths[0] / 10 + 1;
                if (BitmapFont.wrapWidths[0] % 10 == 0) {
                    messageCount--;
                }
                cursorRow = 61;
                return;
            }
            case 16: {
                screenOffset = -76800;
                canPush = true;
                cursorCol = 3;
                cursorRow = 55;
                return;
            }
            case 17: {
                if (gameMode == 9) {
                    currentLevel = lives;
                }
                cursorCol = 3;
                cursorRow = 3;
                countA = 0;
                countB = -1;
                dataLimit = -180;
                dataMark = 420;
                dataPos = 2;
                deadline = 0L;
                keyState = 0;
                SoundPlayer.play(21, 1);
                return;
            }
            case 19: {
                cursorCol = 3;
                cursorRow = 55;
                int score = 0;
                return;
            }
            case 20:
            case 21: {
                elapsedMillis = 5000L;
                animTick = 1;
                cursorCol = 3;
                cursorRow = 55;
                bonusScore = 0;
                // 15 points when finished3 is false, plus 45 or 23 by mode; in mode 9 with
                // blinkOn4 the 45 requires the unlock.
                if (!finished3) {
                    bonusScore += 15;
                }
                if (gameMode == 9) {
                    if (blinkOn4) {
                        if (unlocked[difficulty5]) {
                            bonusScore += 45;
                        }
                    } else {
                        bonusScore += 45;
                    }
                } else {
                    bonusScore += 23;
                }
                deadline = System.currentTimeMillis();
                return;
            }
            case 24: {
                cursorA = 0;
                cursorB = 0;
                return;
            }
            case 26: {
                resetStateStack();
                if (flags[0] == 0) {
                    flags[0] = 1;
                }
                if ((oldState == 3 || oldState == 4) && currentIds == hudLayout) {
                    loadingPending = true;
                }
                SoundPlayer.stop();
                SoundPlayer.play(4, 1);
                SoundPlayer.play(13, -1);
                lastStage = -1;
                return;
            }
            case 27: {
                dirtyFlags |= 2;
                cursorA = 0;
                cursorB = 0;
                return;
            }
            case 28: {
                lastStage = -1;
                System.out.println(" GAMESTATE.SHOP:..");
                SoundPlayer.stop();
                SoundPlayer.play(4, 1);
                SoundPlayer.play(14, -1);
                return;
            }
            case 29: {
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

    private void updateTimers2() {
        comboTimer2 = 0L;
        if (countB == -1) {
            countA++;
            // dataLimit climbs 30 per step from -150 at countA = 1 and reaches 120 at countA = 10;
            // dataMark falls from 690 and reaches 120 at countA = 20.
            dataLimit = 120 - (10 - countA) * 30;
            dataLimit = dataLimit > 120 ? 120 : dataLimit;
            dataMark = 120 + (20 - countA) * 30;
            dataMark = dataMark < 120 ? 120 : dataMark;
            // At countA 10 and 20 there is an 11-frame pause and dataPos drops, taking it from 2
            // to 0.
            if (countA != 0 && countA < 30 && countA % 10 == 0) {
                countB = 11;
                dataPos--;
            }
        } else {
            countB--;
        }
        // A key press after the first second jumps straight to the final values; if they are
        // already final, deadline is moved back so the 4000 ms window ends at once.
        if (keyState != 0 && elapsedMillis > 1000L) {
            if (dataPos == 0 && countB == -1) {
                deadline = System.currentTimeMillis() - 5000L;
            } else {
                countA = 30;
                dataLimit = 120;
                dataMark = 120;
                dataPos = 0;
                countB = -1;
            }
            keyState = 0;
        }
        // A deadline below 1000 means it was cleared to 0, so the window starts now.
        if (deadline < 1000L) {
            int x = 0;
            deadline = System.currentTimeMillis();
        } else if (System.currentTimeMillis() - deadline < 4000L) {
            // deadline also serves as a frame counter for the particle cadence below, moving the
            // window end by 1 ms per frame.
            deadline++;
            // nextInt() % n can be negative, so positions spread on both sides of the centre
            // value.
            int x = 30720 + random.nextInt() % 29440;
            int y = 37888 + random.nextInt() % 32896;
            if (deadline % 4L == 0L) {
                spawnParticles(x, y, colorMap[levelIndex][9], -1, 16);
            }
            if (deadline % 10L == 0L) {
                spawnParticles(30720 + random.nextInt() % 29440, 37888 + random.nextInt() % 32896, colorMap[levelIndex][8], -2, 10);
            }
            if (System.currentTimeMillis() - deadline < 1000L && players != null && players[0] != null && elapsedMillis > 3000L) {
                players[0].dir = 5000;
                players[0].update();
            }
        } else if (players != null && players[0] != null && players[0].posX <= 87040) {
            if (players != null && players[0] != null) {
                players[0].dir = 5000;
                players[0].update();
            }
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
                    if (!gameOver && (difficulty5 == 55 || difficulty5 % 7 != 6)) {
                        setState(20);
                    } else {
                        setState(21);
                    }
                    if (!finished3) {
                        addScore(2000 * (levelIndex + 1));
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
            deadline = System.currentTimeMillis();
        }
        updateBullets();
        updateEffects();
    }

    private static void drawGame2(Graphics g) {
        applyClip(g);
        // The background and map use the full screen; sprites and effects are clipped to the play
        // area 5 to 235 wide below the HUD.
        g.setClip(0, 0, 240, 320);
        drawBackground(g);
        drawMap(g, false);
        g.setClip(5, 39, 230, 257);
        players[0].draw(g, false);
        drawBullets(g);
        drawEffects(g);
        g.setClip(0, 39, 240, 257);
        BitmapFont.scroll = 0;
        BitmapFont.scroll = 0;
        g.setClip(0, 0, 240, 320);
        drawScene(g);
        if (gameOver) {
            drawProgressBar(g, 1, 0, 180, 160, false, false);
        } else {
            drawProgressBar(g, 1, 0, 130, 160, false, false);
        }
        // Texts and cursor stay hidden for the first second of the state.
        if (elapsedMillis < 1000L) {
            return;
        }
        try {
            sprites[2].drawText(new String(getTextBytes(153), "UTF-8"), 120, 145, 3);
            if (gameOver) {
                sprites[1].drawText(new String(getTextBytes(206), "UTF-8"), 120, 175, 3);
            } else {
                String t = "";
                try {
                    int bestString = 0;
                    if (gameMode == 9) {
                        // In mode 9 the shown number is difficulty5 % 7 + 1, giving 1 to 7.
                        t = new StringBuffer().append(new String(getTextBytes(104), "UTF-8")).append(" ").append(difficulty5 % 7 + 1).append(" ").append(new String(getTextBytes(562), "UTF-8")).toString();
                    } else {
                        t = new StringBuffer().append(new String(getTextBytes(104), "UTF-8")).append(" ").append(bestLevel).append(" ").append(new String(getTextBytes(562), "UTF-8")).toString();
                    }
                } catch (Exception e) {
                }
                sprites[1].drawText(t, 120, 175, 3);
            }
        } catch (Exception e) {
        }
        drawCursor(g, cursorCol, cursorRow);
    }
}
