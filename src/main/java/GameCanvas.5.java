import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

    public static String version = "x.x.x";

    public static boolean optionEnabled = true;

    public static boolean isRunning = true;

    public static int frame = 0;

    public static int frameSkip = 0;

    public static boolean[] keyFlags;

    public static boolean[] keyHeldFlags;

    public static int screenState;

    public static boolean gameOver = false;

    public static int mode = 0;

    public static int bonusCount = 0;

    public static int phase = 0;

    public static int startMode;

    public static int savedMode;

    public static Player[] players = new Player[4];

    public static int resumeFlag = 0;

    public static boolean coop = false;

    public static long lastTickTime;

    public static Enemy[] enemies;

    public static Enemy[] enemies2;

    public static int enemyTotal;

    public static int enemyCount4;

    public static byte lives;

    public static byte gameMode;

    public static boolean needsRepaint = true;

    public static long lastTick = 0L;

    public static long currentTime = 0L;

    public static int lineHeight = 16;

    public static boolean canSpend = false;

    public static boolean inputEnabled = true;

    public static long timeLimit = 90000L;

    public static boolean finished3 = false;

    public static byte difficulty2 = 1;

    public static byte difficulty3 = 0;

    public static byte bounceCount;

    public static byte cooldown4;

    public static byte cursorY2;

    public static int keyState = 0;

    public static int animCount = 0;

    public static int bestCombo = 0;

    public static int gemCount = 0;

    public static Image backBuffer2 = null;

    public static Graphics bufferGraphics = null;

    public static int cachedW = -1;

    public static int cachedH = -1;

    public static int dirtyFlags = 1;

    public static int cursorX;

    public static int redrawFlags;

    public static int cursorY;

    public static int focusIndex;

    public static int routeIndex;

    public static long[] timers;

    public static int bonusScore;

    public static int killedCount;

    public static long frameDelta;

    public static short[][][] mapLayers;

    public static short[][] blockMap;

    public static Effect[] achievements;

    public static int actorIndex;

    public static boolean firstFrame;

    public static boolean blinkOn4;

    public static int bonusTimer;

    public static int bossState;

    public static int cursorX2;

    public static int bonusLevel;

    public static int screenCols;

    public static int screenRows;

    public static Effect2[] activeWaves;

    public static Image logoImage;

    public static boolean cursorVisible;

    public static boolean cursorActive;

    public static int cursorFrame;

    public static Effect2[] effects;

    public static Effect2[] bullets;

    public static Effect2[] debris;

    public static Effect2[] enemies3;

    public static boolean hasDialog;

    public static Effect2[] hudItems;

    public static String[] labels;

    public static int[] labelX;

    public static int[] costTable;

    public static int[] labelWidth;

    public static int[] labelHeight;

    public static int[] hpTable;

    public static int firstRow;

    public static int firstCol;

    public static int labelTimer;

    public static Effect2[] particles;

    public static int cooldown2;

    public static boolean levelLoaded;

    public static int[] levelScales;

    public static int comboCount;

    public static int dataBase;

    public static byte difficulty4;

    public static int idleCounter;

    public static boolean introPending;

    public static int levelIndex;

    public static int bestLevel;

    public static int[][] tileAttrs;

    public static int[][] colorMap;

    public static int[][] itemSpawns;

    /**
     * Implements enemy movement behavior.
     */
    private static void updateSprites() {
        int bounceOffset;

        // timers[3] keeps the highest enemyTotal seen.
        if (GameCanvas.enemyTotal > GameCanvas.timers[3]) {
            GameCanvas.timers[3] = GameCanvas.enemyTotal;
        }

        if (GameCanvas.enemies[0] != null) {
            // While lastTickTime is positive it counts down by frameDelta and no speed updates
            // run. In gameMode 4 speeds are never updated here.
            if (GameCanvas.lastTickTime > 0L) {
                GameCanvas.lastTickTime -= GameCanvas.frameDelta;
            } else if (GameCanvas.gameMode != 4) {
                for (int i = 0; i < GameCanvas.enemyTotal; i++) {
                    // Sprites at the reset size 0xc00 with none of the 0x77 flag bits set keep
                    // their speed. The others recompute it.
                    if ((GameCanvas.enemies[i].size != 0xc00) || ((GameCanvas.enemies[i].flags & 0x77) != 0)) {
                        GameCanvas.enemies[i].updateSpeed();
                    }
                }
            }
        }

        for (int j = 0; j < GameCanvas.enemyTotal; j++) {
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
                GameCanvas.enemies[j].prevX = GameCanvas.enemies[j].posX;
                GameCanvas.enemies[j].prevY = GameCanvas.enemies[j].posY;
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
                        bounceOffset = ((GameCanvas.enemies[j].posX - GameCanvas.players[side].posX) * 2 * GameCanvas.enemies[j].speed) / GameCanvas.players[1].width;

                        if (GameCanvas.enemies[j].bounceOff(GameCanvas.players[side], bounceOffset, false)) {
                            GameCanvas.players[side].hitFlash = true;
                            GameCanvas.players[side].shakeOffset = 3;
                            GameCanvas.players[side].shakeStep = -1;
                        }
                    } else {
                        // Every non-top hit toggles levelLoaded and reloads cooldown2 from
                        // levelScales for the current phase, including hits that end in a catch.
                        levelLoaded = !levelLoaded;
                        cooldown2 = levelScales[GameCanvas.phase];

                        // A sprite whose top edge is already below the paddle's posY is not
                        // bounced. Its velX is flipped once, and belowPaddle stops it from
                        // flipping again on every frame it still overlaps.
                        if ((GameCanvas.enemies[j].posY - GameCanvas.enemies[j].radius) > GameCanvas.players[side].posY) {
                            if ((!GameCanvas.enemies[j].belowPaddle) && (GameCanvas.enemies[j].velY > 0)) {
                                GameCanvas.enemies[j].belowPaddle = true;
                                GameCanvas.enemies[j].velX = -GameCanvas.enemies[j].velX;
                            }
                        } else {
                            // A catch needs paddle flag bit 2, an expired catchCooldown,
                            // difficulty3 below difficulty2 and key bit 2048 clear. Each catch
                            // raises difficulty3, and resetLevel sets it to 1. While difficulty2
                            // keeps its initial 1, no catch happens.
                            if (((GameCanvas.players[side].flags & 2) != 0) && (GameCanvas.players[side].catchCooldown <= 0L) && (GameCanvas.difficulty3 < GameCanvas.difficulty2) && ((GameCanvas.keyState & 2048) == 0)) {
                                GameCanvas.players[side].hitFlash = true;
                                GameCanvas.players[side].shakeOffset = -3;
                                GameCanvas.players[side].shakeStep = 1;
                                GameCanvas.difficulty3++;
                                // While attached, velX holds the offset from the paddle's posX and
                                // velY is zero. The continue skips the bounce for this side.
                                GameCanvas.enemies[j].velX = GameCanvas.enemies[j].posX - GameCanvas.players[side].posX;
                                GameCanvas.enemies[j].velY = 0;
                                GameCanvas.enemies[j].attached = true;
                                GameCanvas.enemies[j].attachedPaddle = GameCanvas.players[side];
                                continue;
                            }

                            GameCanvas.enemies[j].belowPaddle = false;
                            bounceOffset = ((GameCanvas.enemies[j].posX - GameCanvas.players[side].posX) * 2 * GameCanvas.enemies[j].speed) / GameCanvas.players[side].width;

                            if (GameCanvas.enemies[j].bounceOff(GameCanvas.players[side], bounceOffset, true)) {
                                // A soft bounce off the outer part, farther than width/4 from posX
                                // (1000 for width 4000), halves velX.
                                if (GameCanvas.enemies[j].softBounce && (Math.abs(GameCanvas.enemies[j].posX - GameCanvas.players[side].posX) > (GameCanvas.players[side].width / 4))) {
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
                if ((GameCanvas.bounceCount > 0) && (GameCanvas.enemies[j].velY > 0) && ((GameCanvas.enemies[j].posY + GameCanvas.enemies[j].radius) > 74496)) {
                    GameCanvas.enemies[j].velY = -GameCanvas.enemies[j].velY;
                    GameCanvas.enemies[j].posY = 74496 - GameCanvas.enemies[j].radius;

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
                if ((GameCanvas.enemies[j].posY - GameCanvas.enemies[j].radius) > 81920) {
                    if (GameCanvas.gameMode == 5) {
                        GameCanvas.enemyTotal--;
                        GameCanvas.killedCount++;

                        if (GameCanvas.enemyTotal > 0) {
                            GameCanvas.enemies[j] = GameCanvas.enemies[GameCanvas.enemyTotal];
                            j--;
                        } else {
                            GameCanvas.mode++;
                            GameCanvas.dirtyFlags |= 2;
                        }

                        GameCanvas.enemies[GameCanvas.enemyTotal] = null;
                    } else {
                        GameCanvas.enemyTotal--;
                        GameCanvas.killedCount++;

                        if (GameCanvas.enemyTotal <= 0) {
                            if (GameCanvas.bossState > 0) {
                                return;
                            }

                            return;
                        }

                        GameCanvas.enemies[j] = GameCanvas.enemies[GameCanvas.enemyTotal];
                        GameCanvas.enemies[GameCanvas.enemyTotal] = null;
                        j--;
                    }
                }
            }
        }
    }

    public static void resetSpriteSizes() {
        int count = GameCanvas.enemyTotal < GameCanvas.dataBase ? GameCanvas.enemyTotal : GameCanvas.dataBase;

        for (int i = 0; i < count; i++) {
            GameCanvas.enemies[i].size = 0xc00;
            GameCanvas.enemies[i].radius = 1536;
        }
    }

    private static void updateEnemies() {
        // Links are cleared for every sprite before any of them updates, so no link survives from
        // the last frame.
        for (int i = 0; i < GameCanvas.enemyCount4; i++) {
            GameCanvas.enemies2[i].linkIndex = -1;
        }

        // A block hit more than 6 times removes its sprite. removeEnemy moves the last entry into
        // slot i, and i-- revisits that slot only when a move took place.
        for (int i = 0; i < GameCanvas.enemyCount4; i++) {
            if (GameCanvas.achievements[GameCanvas.enemies2[i].blockIndex].hits > 6) {
                removeEnemy(i);

                if (i < GameCanvas.enemyCount4) {
                    i--;
                }
            } else {
                GameCanvas.enemies2[i].updateState();
                GameCanvas.enemies2[i].effectParam = -1;
                GameCanvas.enemies2[i].effectCode = -1;
                GameCanvas.enemies2[i].slotIndex = i;
                slideActor(GameCanvas.enemies2[i]);
                GameCanvas.enemies2[i].prevX = GameCanvas.enemies2[i].posX;
                GameCanvas.enemies2[i].prevY = GameCanvas.enemies2[i].posY;
            }
        }
    }

    private static void removeEnemy(int i) {
        // A bullet of type 53 is placed at the sprite's top-left corner (pos - radius), then the
        // sprite's block slot is nulled. updateTile and triggerNeighborTiles treat that null as
        // gone.
        addBullet((short) 53, 0, 0, GameCanvas.enemies2[i].posX - GameCanvas.enemies2[i].radius, GameCanvas.enemies2[i].posY - GameCanvas.enemies2[i].radius);
        GameCanvas.achievements[GameCanvas.enemies2[i].blockIndex] = null;
        GameCanvas.enemies2[i] = null;
        GameCanvas.enemyCount4--;

        // Swap-remove keeps live entries packed in 0..enemyCount4-1. The order of entries is not
        // kept.
        if (i < GameCanvas.enemyCount4) {
            GameCanvas.enemies2[i] = GameCanvas.enemies2[GameCanvas.enemyCount4];
            GameCanvas.enemies2[GameCanvas.enemyCount4] = null;
        }
    }

    /**
     * Hits every distinct block bordering a props[0] == 2 block that has not been triggered yet,
     * with damage 30 and source 2. Returns -1 when nothing ran and 1 otherwise. grid is indexed
     * [column][row], and cells below 0 are empty.
     */
    public static int triggerNeighborTiles(int blockIndex, short[][] grid) {
        if (GameCanvas.achievements[blockIndex] == null) {
            return -1;
        }

        if (GameCanvas.achievements[blockIndex].props[0] != 2) {
            return -1;
        }

        if (GameCanvas.achievements[blockIndex].triggerState > 0) {
            return -1;
        }

        GameCanvas.achievements[blockIndex].triggerState = 0;
        int left = GameCanvas.achievements[blockIndex].tileX;
        int top = GameCanvas.achievements[blockIndex].tileY;
        int width = GameCanvas.achievements[blockIndex].tileWidth;
        int height = GameCanvas.achievements[blockIndex].tileHeight;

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

        if ((blockIndex >= 0) && (GameCanvas.achievements[blockIndex] != null)) {
            int savedHealth;
            int particleColor;

            if (enemy != null) {
                if (GameCanvas.gameMode == 0) {
                    GameCanvas.achievements[blockIndex].lastOwner = enemy.playerSide;
                }

                GameCanvas.achievements[blockIndex].onHit(enemy);
            }

            if (GameCanvas.achievements[blockIndex].layer > 0) {
                // Layer offsets lose their low 8 bits through >> 8 and the later << 8. Example:
                // 1000 >> 8 = 3, and 3 << 8 = 768.
                layerOffsetX = GameCanvas.itemSpawns[GameCanvas.achievements[blockIndex].layer - 1][13] >> 8;
                layerOffsetY = GameCanvas.itemSpawns[GameCanvas.achievements[blockIndex].layer - 1][14] >> 8;
            }

            switch (GameCanvas.achievements[blockIndex].kind) {
                case 10: // '\n'
                case 11: // '\013'
                    if (enemy != null) {
                        // Layered blocks test the enemy position moved back by the layer offset. A
                        // miss returns before any damage.
                        if (!GameCanvas.achievements[blockIndex].contains(enemy.posX - (layerOffsetX << 8), enemy.posY - (layerOffsetY << 8))) {
                            return;
                        }

                        GameCanvas.achievements[blockIndex].hitOrder = enemy.hitCount;
                        enemy.hitCount++;
                    } else if (source == 1) {
                        switch (GameCanvas.achievements[blockIndex].props[0]) {
                            case 16: // '\020'
                            case 17: // '\021'
                            case 18:
                                return;
                        }
                    }

                    // These breaks only leave the switch. Damage handling below still runs.
                    if (GameCanvas.achievements[blockIndex].props[0] == -1) {
                        if (GameCanvas.achievements[blockIndex].groupIndex >= 0) {
                            spawnParticles((GameCanvas.achievements[blockIndex].tileX + 5 * 256) + (layerOffsetX << 8) + GameCanvas.achievements[blockIndex].offsetX, (GameCanvas.achievements[blockIndex].tileY + 39 * 256) + (layerOffsetY << 8) + GameCanvas.achievements[blockIndex].offsetY, GameCanvas.colorMap[GameCanvas.levelIndex][8], blockIndex, order);
                            break;
                        }

                        // Tile position is in 1/256 units: tileX*2560 + 1280 = (tileX*10 + 5) <<
                        // 8. Example: tileX 3 gives 8960 = 35 << 8. The marker below uses the same
                        // formula.
                        spawnParticles(GameCanvas.achievements[blockIndex].tileX * 512 * 5 + 5 * 256 + (layerOffsetX << 8), GameCanvas.achievements[blockIndex].tileY * 512 * 5 + 39 * 256 + (layerOffsetY << 8), GameCanvas.colorMap[GameCanvas.levelIndex][8], blockIndex, order);
                        break;
                    }

                    // The first hit of an untriggered block sets its state: 5 for props 2, 1
                    // without an enemy, and 0 otherwise.
                    if (GameCanvas.achievements[blockIndex].triggerState < 0) {
                        if (GameCanvas.achievements[blockIndex].props[0] == 2) {
                            GameCanvas.achievements[blockIndex].triggerState = 5;
                            break;
                        }

                        if (enemy == null) {
                            GameCanvas.achievements[blockIndex].triggerState = 1;
                            break;
                        }

                        GameCanvas.achievements[blockIndex].triggerState = 0;
                    }

                    break;
            }

            if (damage == -1) {
                damage = 10;

                if ((source == 1) && (GameCanvas.comboCount > 0)) {
                    damage = 20;
                }

                if (enemy != null) {
                    damage = enemy.getDamage();
                }
            }

            GameCanvas.cursorVisible = true;
            savedHealth = GameCanvas.achievements[blockIndex].health;
            particleColor = -1;

            // Only breakable blocks lose health here. Props 19, props 22 and kind 12 blocks reach
            // the destroyed branch only if their health is already 0 or less.
            if (GameCanvas.achievements[blockIndex].props[0] == 19) {
                GameCanvas.achievements[blockIndex].triggered = true;
                checkGroupTriggers(GameCanvas.achievements[blockIndex].layer, GameCanvas.achievements[blockIndex].groupIndex);
                GameCanvas.achievements[blockIndex].activated = true;
            } else if (GameCanvas.achievements[blockIndex].props[0] == 22) {
                GameCanvas.achievements[blockIndex].hits++;
            } else if (GameCanvas.achievements[blockIndex].breakable) {
                GameCanvas.achievements[blockIndex].health -= damage;

                // With props[3] at 0, fewer than two remaining parts destroys the block outright.
                if ((GameCanvas.achievements[blockIndex].props[3] == 0) && (GameCanvas.achievements[blockIndex].remainingParts() < 2)) {
                    GameCanvas.achievements[blockIndex].health = -1;
                }
            } else if (GameCanvas.achievements[blockIndex].kind == 12) {
                GameCanvas.achievements[blockIndex].flashing = true;
            }

            if (GameCanvas.achievements[blockIndex].health <= 0) {
                // Only kinds 0 to 7 set a particle color and play the sound. Other kinds break
                // without particles.
                switch (GameCanvas.achievements[blockIndex].kind) {
                    case 0: // '\0'
                    case 1: // '\001'
                        particleColor = GameCanvas.colorMap[GameCanvas.levelIndex][8];
                        SoundPlayer.play(2, 1);
                        break;
                    case 2: // '\002'
                    case 3: // '\003'
                        particleColor = GameCanvas.colorMap[GameCanvas.levelIndex][9];
                        SoundPlayer.play(2, 1);
                        break;
                    case 4: // '\004'
                    case 5: // '\005'
                        particleColor = GameCanvas.colorMap[GameCanvas.levelIndex][8];
                        SoundPlayer.play(2, 1);
                        break;
                    case 6: // '\006'
                    case 7: // '\007'
                        particleColor = GameCanvas.colorMap[GameCanvas.levelIndex][8];
                        SoundPlayer.play(2, 1);
                        break;
                }

                if (particleColor >= 0) {
                    if (GameCanvas.achievements[blockIndex].groupIndex >= 0) {
                        spawnParticles((GameCanvas.achievements[blockIndex].tileX + 5 * 256) + (layerOffsetX << 8) + GameCanvas.achievements[blockIndex].offsetX, (GameCanvas.achievements[blockIndex].tileY + 39 * 256) + (layerOffsetY << 8) + GameCanvas.achievements[blockIndex].offsetY, particleColor, blockIndex, order);
                    } else {
                        spawnParticles(GameCanvas.achievements[blockIndex].tileX * 512 * 5 + 5 * 256 + (layerOffsetX << 8), GameCanvas.achievements[blockIndex].tileY * 512 * 5 + 39 * 256 + (layerOffsetY << 8), particleColor, blockIndex, order);
                    }
                }

                // A spawner block spawns only when it has no marker or its marker is idle. While
                // spawns remain, health and triggerState are restored below, so the block
                // survives.
                if ((GameCanvas.achievements[blockIndex].props[0] == 3) && (GameCanvas.achievements[blockIndex].spawner != null)) {
                    if ((GameCanvas.achievements[blockIndex].marker == null) || (GameCanvas.achievements[blockIndex].marker.state == 0)) {
                        spawnParticles(GameCanvas.achievements[blockIndex].tileX * 512 * 5 + 5 * 256 + (layerOffsetX << 8), GameCanvas.achievements[blockIndex].tileY * 512 * 5 + 39 * 256 + (layerOffsetY << 8), GameCanvas.colorMap[GameCanvas.levelIndex][8], blockIndex, order);
                        int enemyIdx = GameCanvas.achievements[blockIndex].nextSpawn();

                        // When the last spawn is used the block is destroyed and replaced by tile
                        // findTileCode(6, 5). Layer 0 uses blockMap and layer n uses
                        // mapLayers[n-1].
                        if (GameCanvas.achievements[blockIndex].spawnsLeft <= 0) {
                            GameCanvas.achievements[blockIndex].health = -1;
                            GameCanvas.achievements[blockIndex].spawner = null;

                            if (GameCanvas.achievements[blockIndex].layer == 0) {
                                addCell(GameCanvas.achievements[blockIndex].tileX, GameCanvas.achievements[blockIndex].tileY, GameCanvas.achievements[blockIndex].tileWidth, GameCanvas.achievements[blockIndex].tileHeight, findTileCode(6, 5), GameCanvas.blockMap, GameCanvas.achievements[blockIndex].layer);
                            } else {
                                addCell(GameCanvas.achievements[blockIndex].tileX, GameCanvas.achievements[blockIndex].tileY, GameCanvas.achievements[blockIndex].tileWidth, GameCanvas.achievements[blockIndex].tileHeight, findTileCode(6, 5), GameCanvas.mapLayers[GameCanvas.achievements[blockIndex].layer - 1], GameCanvas.achievements[blockIndex].layer);
                            }
                        }

                        if (enemyIdx > 0) {
                            // Spawn point is one tile right and one tile down in 2560 units.
                            // Example: tileX 2 gives 3*2560 = 7680.
                            spawnEnemyAt(enemyIdx, (512 * 5 * GameCanvas.achievements[blockIndex].tileX) + 256 * 5 + 256 * 5, 512 * 5 * (GameCanvas.achievements[blockIndex].tileY + 1) + 39 * 256, layerOffsetX, layerOffsetY, true);
                        }
                    }

                    if (GameCanvas.achievements[blockIndex].spawnsLeft > 0) {
                        GameCanvas.achievements[blockIndex].health = savedHealth;
                        GameCanvas.achievements[blockIndex].triggerState = -1;
                    }
                }

                // A destroyed block still untriggered is set to 0 and records the enemy's hit
                // order.
                if ((GameCanvas.achievements[blockIndex].health <= 0) && (GameCanvas.achievements[blockIndex].triggerState < 0)) {
                    GameCanvas.achievements[blockIndex].triggerState = 0;

                    if (enemy != null) {
                        GameCanvas.achievements[blockIndex].hitOrder = enemy.hitCount;
                        enemy.hitCount++;
                    }
                }
            } else {
                GameCanvas.achievements[blockIndex].onDamaged();
            }

            // A marker is made only when the tile type's attribute 12 is 0 or more and no active
            // marker exists. Its type is 67 plus attribute 8, cut to a byte.
            if ((blockIndex >= 0) && (GameCanvas.achievements[blockIndex] != null) && GameCanvas.tileAttrs[GameCanvas.achievements[blockIndex].type][12] >= 0 && ((GameCanvas.achievements[blockIndex].marker == null) || (GameCanvas.achievements[blockIndex].marker.state == 0))) {
                GameCanvas.achievements[blockIndex].marker = new Effect2((byte) 1, 0, 0, new int[] {
                    GameCanvas.tileAttrs[GameCanvas.achievements[blockIndex].type][13], 0, 0
                }, (short) (byte) (67 + (byte) GameCanvas.tileAttrs[GameCanvas.achievements[blockIndex].type][8]));
                GameCanvas.achievements[blockIndex].marker.setPosition(GameCanvas.achievements[blockIndex].tileX * 10 + 5 << 8, GameCanvas.achievements[blockIndex].tileY * 10 + 39 << 8);
            }

            GameCanvas.cursorVisible = true;
        }
    }

    /**
     * Sets triggerState 1 on all props 19 blocks once none of them is both untriggered and unset.
     * With a group it checks that wave's block ids, skipping negative ones. Otherwise it checks
     * every block on the same layer below actorIndex.
     */
    private static void checkGroupTriggers(int layer, int group) {
        int allTriggered = 1;

        if (group >= 0) {
            int[] ids = GameCanvas.activeWaves[group].blockIds;

            int n;
            Effect block;

            for (n = 0; n < ids.length; n++) {
                if (((ids[n] >= 0) && ((block = GameCanvas.achievements[ids[n]]).props[0] == 19)) && (!block.triggered) && (block.triggerState < 0)) {
                    allTriggered = 0;
                    break;
                }
            }

            if (allTriggered != 0) {
                for (n = 0; n < ids.length; n++) {
                    if ((ids[n] >= 0) && ((block = GameCanvas.achievements[ids[n]]).props[0] == 19)) {
                        block.triggerState = 1;
                    }
                }
            }
        } else {
            int n;
            Effect block;

            for (n = 0; n < GameCanvas.actorIndex; n++) {
                block = GameCanvas.achievements[n];

                if (((block != null) && (block.layer == layer)) && (block.props[0] == 19) && (!block.triggered) && (block.triggerState < 0)) {
                    allTriggered = 0;
                    break;
                }
            }

            if (allTriggered != 0) {
                for (n = 0; n < GameCanvas.actorIndex; n++) {
                    block = GameCanvas.achievements[n];

                    if (((block != null) && (block.layer == layer)) && (block.props[0] == 19)) {
                        block.triggerState = 1;
                    }
                }
            }
        }
    }

    private static void resetLevel(int stage) {
        // An empty life count is refilled to 3 before the level restarts.
        if (GameCanvas.lives <= 0) {
            System.out.println("ALl lifes are gone...22222");
            GameCanvas.lives = 3;
        }

        GameCanvas.gameOver = false;

        // Stage 56 in modes 7, 9 and 10 counts as game over. mode and bonusCount are then cleared,
        // and enterStage runs with resumeFlag.
        if (((GameCanvas.gameMode == 9) || (GameCanvas.gameMode == 10) || (GameCanvas.gameMode == 7)) && (stage == 56)) {
            GameCanvas.gameOver = true;
            GameCanvas.resumeFlag = 1;
        }

        if (GameCanvas.gameMode == 9) {
            // Must run before startMode is overwritten with the new stage.
            GameCanvas.savedMode = GameCanvas.startMode;
        }

        resetQueue();
        GameCanvas.currentTime = GameCanvas.lastTick;
        GameCanvas.redrawFlags = 0;
        GameCanvas.firstFrame = true;
        GameCanvas.blinkOn4 = false;
        GameCanvas.bonusTimer = 0;
        GameCanvas.isRunning = true;
        frame = 0;
        GameCanvas.cursorActive = true;
        GameCanvas.cursorFrame = 0;
        GameCanvas.introPending = true;
        GameCanvas.hasDialog = false;
        releaseLevelData();
        resetCounters();
        GameCanvas.bounceCount = 0;
        GameCanvas.cursorY2 = 0;
        GameCanvas.cooldown4 = 0;

        // bestLevel 1 keeps the current time limit. Any other value restores 90000.
        if (GameCanvas.bestLevel != 1) {
            GameCanvas.timeLimit = 90000L;
        }

        GameCanvas.finished3 = false;
        GameCanvas.frameSkip = 0;
        GameCanvas.startMode = stage;
        updateScale();

        if (GameCanvas.gameOver) {
            GameCanvas.mode = 0;
            GameCanvas.bonusCount = 0;
        }

        // Reset before loadStage(stage). The other pools are reallocated after it.
        GameCanvas.enemies2 = new Enemy[10];
        GameCanvas.enemyCount4 = 0;
        loadStage(stage);
        // Zero means updateSprites skips the countdown and updates speeds on the first frame.
        GameCanvas.lastTickTime = 0L;
        GameCanvas.enemies = new Enemy[32];
        GameCanvas.effects = new Effect2[50];
        GameCanvas.bullets = new Effect2[150];
        GameCanvas.debris = new Effect2[50];
        GameCanvas.enemies3 = new Effect2[50];
        GameCanvas.hudItems = new Effect2[5];
        GameCanvas.particles = new Effect2[10];
        Effect2.texts = new String[5];
        GameCanvas.labels = new String[5];
        GameCanvas.labelX = new int[5];
        GameCanvas.costTable = new int[5];
        GameCanvas.labelWidth = new int[5];
        GameCanvas.labelHeight = new int[5];
        GameCanvas.hpTable = new int[5];
        GameCanvas.firstRow = 0;
        GameCanvas.firstCol = 0;
        GameCanvas.labelTimer = 7;
        GameCanvas.canSpend = false;
        GameCanvas.inputEnabled = true;
        GameCanvas.idleCounter = -1;
        GameCanvas.players[0] = new Player(false);
        GameCanvas.difficulty3 = 1;

        if (GameCanvas.gameMode == 5) {
            initPlayer();
        } else if (GameCanvas.gameMode == 2) {
            initRoutes();
        } else if (GameCanvas.gameMode == 0) {
            GameCanvas.players[2] = new Player(false);
            GameCanvas.players[2].posY = 10496;
            GameCanvas.players[2].setType(1);
        }

        // Co-op adds players 1 and 3 at offsetX -38400 and +38400. Player 3 uses the same posY
        // 10496 as player 2.
        if (GameCanvas.coop) {
            GameCanvas.players[3] = new Player(false);
            GameCanvas.players[3].offsetX = 38400;
            GameCanvas.players[3].posY = 10496;
            GameCanvas.players[3].setType(1);
            GameCanvas.players[1] = new Player(false);
            GameCanvas.players[1].offsetX = -38400;
            GameCanvas.players[1].setType(1);
        }

        // The first sprite starts attached to player 0 at the slot enemyTotal points to, then
        // enemyTotal is raised.
        GameCanvas.enemies[GameCanvas.enemyTotal] = new Enemy(GameCanvas.players[0].posX, 0x11400, computeScrollSpeed() / 3, computeScrollSpeed(), (byte) 0);
        GameCanvas.enemies[GameCanvas.enemyTotal].attached = true;
        GameCanvas.enemies[GameCanvas.enemyTotal].attachedPaddle = GameCanvas.players[0];

        // Difficulty modifiers are never applied in gameMode 0.
        if (GameCanvas.gameMode != 0) {
            switch (GameCanvas.difficulty4) {
                case 1: // 01
                    GameCanvas.enemies[GameCanvas.enemyTotal].applyModifier(256);
                    break;
                case 2: // 02
                    GameCanvas.enemies[GameCanvas.enemyTotal].applyModifier(2);
                    break;
                case 3: // 03
                    GameCanvas.enemies[GameCanvas.enemyTotal].applyModifier(1);
                    break;
            }
        }

        GameCanvas.enemies[GameCanvas.enemyTotal].prepare();
        GameCanvas.enemyTotal++;
        GameCanvas.cursorY = -1;
        GameCanvas.focusIndex = -1;
        GameCanvas.gemCount = 0;
        animCount = 0;
        GameCanvas.bestCombo = 0;
        GameCanvas.cursorX = -1;
        SoundPlayer.stopAll();

        if (GameCanvas.gameOver) {
            enterStage(GameCanvas.resumeFlag);
            GameCanvas.cursorX2 = 3 + 19;
        } else {
            GameCanvas.cursorX2 = 15 + GameCanvas.colorMap[GameCanvas.levelIndex][11];
        }

        // A size change drops the back buffer. Otherwise the logo is redrawn at -5, -39, the same
        // 5 and 39 offsets the tile positions add.
        if ((GameCanvas.cachedW != GameCanvas.screenCols) || (GameCanvas.cachedH != GameCanvas.screenRows)) {
            GameCanvas.backBuffer2 = null;
            GameCanvas.bufferGraphics = null;
        }

        if ((GameCanvas.backBuffer2 != null) && (GameCanvas.logoImage != null) && (GameCanvas.bufferGraphics != null)) {
            GameCanvas.bufferGraphics.setClip(0, 0, GameCanvas.screenCols * 10, GameCanvas.screenRows * 10 + 2);
            GameCanvas.bufferGraphics.drawImage(GameCanvas.logoImage, -5, -39, 0);
        }

        // Requested after the pools are reallocated, so the previous level's arrays can be
        // reclaimed.
        System.gc();
    }

}
