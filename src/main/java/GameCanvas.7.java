import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Level loading: reads stage data from resources, builds the tile and layer grids, places
// the items and wave formations, and generates the layouts used by the other game modes.
public final class GameCanvas extends Canvas implements Runnable {

   public static String version = "x.x.x";

   public static int frame2, phase2 = 0, focusIndex = 0;

   public static boolean paused = false;
   public static boolean active = true;

   public static Image backBuffer2 = null;

   public static Graphics backGraphics = null, bufferGraphics = null;
   public static Enemy[] enemies;

   public static byte gameMode;
   public static int tickCounter;
   public static int stepScale = 2048;
   public static int scrollOffset;
   public static int blockCount;
   public static int[][] gridA = (int[][]) null, gridB = (int[][]) null;

   public static short[][] mapRows;
   public static short[][] baseMap;
   public static short[][] collisionMap, blockMap;
   public static short[][][] layerA, layerB;
   public static short defaultTile;
   public static short[][][] mapLayers;
   public static byte[] packedTiles;

   public static int cameraY;
   public static int bossState;
   public static int bonusLevel;
   public static int screenCols, screenRows;
   public static int backLayerCount;
   public static int bonusTimer2;

   public static int[] childOffsets;
   public static Effect2[] actors;
   public static Effect[] achievements;
   public static int effectCount;
   public static int actorIndex;
   public static Effect2[] activeWaves;
   public static int activeWaveCount;
   public static int[][] itemSpawns;
   public static int[] objectHits;
   public static int[] pageTable;
   public static boolean cursorActive;
   public static int cursorFrame;

   public static int[] iconFrames;
   public static boolean[] blocked;

    private static void loadStage(int stage){
        bonusLevel = 0;

        iconFrames = null;
        activeWaves = null;
        activeWaveCount = 0;
        bossState = 1;


        // Clip is reset to 240x320 before the draw so an earlier clip cannot cut the image.
        if(backBuffer2!=null){
            backGraphics.setClip(0,0, 240, 320);
            backGraphics.drawImage(backBuffer2, 5, 39, 0);
        }
        bufferGraphics = null;

        cursorActive = true;
        cursorFrame = 0;

        achievements = null;
        // This one table holds every cell entry and wave member for the stage; 1000 is the cap.
        achievements = new Effect[1000];

        actorIndex = 0;
        mapRows = (short[][]) null;
        blockMap = (short[][]) null;
        layerB = (short[][][]) null;
        mapLayers = (short[][][]) null;
        objectHits = null;
        gridA = (int[][]) null;
        gridB = (int[][]) null;
        actors = new Effect2[30];
        effectCount = 0;

        loadResource("/l", false);

        // The tile table and collision map load once and are kept across stages.
        if (packedTiles == null || collisionMap == null){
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
                collisionMap = new short[height = resource[0]][width = resource[1]];
                cells = new byte[height * width];
                System.arraycopy(resource, 4, cells, 0, height * width);

                for (int row = 0; row < width; ++row) {
                    for (int col = 0; col < height; ++col) {
                        collisionMap[col][row] = (short) (nextByte(cells[col + row * height]) & 255);
                    }
                }

        }

        // Modes 0 and 5 use loadAltStage, 2 uses initBuffers, 1, 3, 4, 6 and 8 use
        // loadVariantStage; every other mode reads stage chunk 2 + stage.
        if (gameMode != 0 && gameMode != 5) {
            if (gameMode == 2) {
                initBuffers();
            } else if (gameMode != 3 && gameMode != 8 && gameMode != 1 && gameMode != 4 && gameMode != 6) {
                try {

                    bonusTimer2 = 0;
                    backLayerCount = 0;

                    byte[] readArray;
                    byte[] mapData;

                    // Stage chunk layout: [cols, rows, layer A count, layer B count], then
                    // cols*rows bytes per grid (base, all A, all B), stored row by row as col +
                    // row * cols.
                    screenCols = (readArray = readResourceChunk(2 + stage))[0];
                    screenRows = readArray[1];


                    bonusTimer2 = readArray[2];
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

                    cameraY = 0;
                    for (int row = 0; row < screenRows; row++) {
                        for (int col = 0; col < screenCols; col++) {
                            mapRows[col][row] = (short) (nextByte(tileBytes[col + row * screenCols]) & 255);
                            if (mapRows[col][row] != 0) {
                                ++cameraY;
                            }
                        }
                    }


                    int length  = readArray.length;

                    layerA = (short[][][]) null;
                    layerB = (short[][][]) null;

                    defaultTile = -1;

                    // Layer arrays are made only for positive counts and otherwise stay null.
                    if (bonusTimer2 > 0) {
                        layerA = new short[bonusTimer2][][];
                    }

                    if (backLayerCount > 0) {
                        layerB = new short[backLayerCount][][];
                    }



                    for (int lay = 0; lay < bonusTimer2 + backLayerCount; lay++) {
                        // Layer lay starts after the base grid, hence lay + 1; layer A grids come
                        // first, then layer B. Example: 10x20 map gives grids at 4, 204, 404, ...
                        int layStart = 4 + screenCols * screenRows * (lay + 1);
                        byte[] layerBytes = new byte[screenCols * screenRows];
                        System.arraycopy(readArray, layStart, layerBytes, 0, screenCols * screenRows);

                        if (lay < bonusTimer2) {
                            layerA[lay] = new short[screenCols][screenRows];
                        } else {
                            layerB[lay - bonusTimer2] = new short[screenCols][screenRows];
                        }

                        for (int row = 0; row < screenRows; row++) {
                            for (int col = 0; col < screenCols; col++) {
                                if (lay < bonusTimer2) {
                                    layerA[lay][col][row] = (short) (nextByte(layerBytes[col + row * screenCols]) & 255);
                                } else {
                                    layerB[lay - bonusTimer2][col][row] = (short) (nextByte(layerBytes[col + row * screenCols])  & 255);
                                }
                            }
                        }

                    }

                    buildCells(mapRows, blockMap, 0);
                    // Four ints per spill entry, so at most 25 entries.
                    pageTable = new int[100];


                    if(backLayerCount > 0) {

                          mapLayers = new short[backLayerCount][][];
                          objectHits = new int[4];
                          gridA = new int[backLayerCount][4];
                          gridB = new int[backLayerCount][4];

                          for (int lay = 0; lay < backLayerCount; lay++) {
                              mapLayers[lay] = new short[screenCols][screenRows];
                              for (int col = 0; col < screenCols; col++) {
                                  for (int row = 0; row < screenRows; row++) {
                                      mapLayers[lay][col][row] = -1;
                                  }
                              }
                              buildCells(layerB[lay], mapLayers[lay], lay + 1);
                          }
                    }



                    int spawnCount = 0;
                    activeWaves = new Effect2[10];

                    int itemCount = 0;
                    if (layerB != null && layerB.length > 0) {
                        itemSpawns = new int[layerB.length][];
                    }


                    // Command stream starts after every grid plus three bytes. Example: 10x20 map,
                    // 1 A and 2 B layers gives 4 + 200 * 4 + 3 = 807.
                    int dataStart = 4 + screenCols * screenRows * (bonusTimer2 + backLayerCount + 1) + 3;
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
                                    pos = readWaypoints(mapData, pos);
                                } else if (mapData[pos] == 22) {
                                    pos = readStaticSprites(mapData, pos);
                                } else if (mapData[pos] == 31) {
                                    pos = readPlayerData(mapData, pos);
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
                                        bonusLevel = hp - 51;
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
                                            // indexes into achievements; -1 means no entry.
                                            if (blockMap[col][row] >= 0) {
                                                // Each cell holds up to four values in its first
                                                // zero slot; a fifth value for the same cell is
                                                // dropped.
                                                for (int s = 0; s < 4; s++) {
                                                    if (achievements[blockMap[col][row]].slots[s] == 0) {
                                                        achievements[blockMap[col][row]].slots[s] = hp;
                                                        break;
                                                    }
                                                }

                                            }
                                        } else if (mapLayers != null && mapLayers[level - 1] != null && mapLayers[level - 1][col][row] >= 0) {
                                            for (int s = 0; s < 4; s++) {
                                                if (achievements[mapLayers[level - 1][col][row]].slots[s] == 0) {
                                                    achievements[mapLayers[level - 1][col][row]].slots[s] = hp;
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

                    for (int idx = 0; idx < achievements.length; idx++) {
                        if (achievements[idx] == null) {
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
                            short[][] waveCells2 = new short[waveW][waveH];
                            byte[] waveBytes = new byte[waveW * waveH];
                            System.arraycopy(waveData, 4, waveBytes, 0, waveW * waveH);

                            for (int row = 0; row < waveH; ++row) {
                                for (int col = 0; col < waveW; ++col) {
                                    waveCells[col][row] = (short) (nextByte(waveBytes[col + row * waveW]) & 255);
                                }
                            }

                            // Level tag -(w + 1) keeps wave cells apart from the base (0) and back
                            // layers (lay + 1).
                            buildCells(waveCells, waveCells2, -(w + 1));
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

                                        if (row >= 0 && col >= 0 && waveCells2[col][row] >= 0) {
                                            for (int s = 0; s < 4; s++) {
                                                if (achievements[waveCells2[col][row]].slots[s] == 0) {
                                                    achievements[waveCells2[col][row]].slots[s] = tileValue;
                                                    break;
                                                }
                                            }

                                        }
                                    }
                                }

                            }


                            int slotIdx  = 0;
                            int activeCount  = 0;
                            int offset  = 0;

                            for (int j = freeSlot; j < achievements.length; ++j) {
                                if (achievements[j] != null) {
                                    // Entries past the wave's member count params[9] are removed
                                    // and blockCount drops: 1 for value <= 10, 1 or 2 (by size)
                                    // for value <= 40, none above or for type 14.
                                    if (slotIdx >= activeWaves[w].params[9]) {
                                        if (achievements[j].type != 14) {
                                            if (achievements[j].value <= 10) {
                                                blockCount--;
                                            } else if (achievements[j].value<=40) {
                                                if (achievements[j].sizeX == 1 && achievements[j].sizeY == 1) {
                                                    blockCount--;
                                                } else {
                                                    blockCount -= 2;
                                                }

                                            }
                                        }

                                        achievements[j] = null;
                                    } else if (activeWaves[w].params[0] == 0) {
                                        if (achievements[j].type != 14) {
                                            // Size is scaled by 2560 per unit and halved to
                                            // center. Example: sizeX 2 moves x left by 2560.
                                            achievements[j].x = activeWaves[w].params[1] - (achievements[j].sizeX * 2560 >> 1);
                                            if (activeWaves[w].params[12] >= 0)
                                                achievements[j].y = activeWaves[w].params[2] + offset * 2560;
                                            else
                                                achievements[j].y = activeWaves[w].params[2] - offset * 2560;
                                             // The step counts every index from freeSlot, null
                                             // gaps included, not just members.
                                             achievements[j].y += (j - freeSlot) * activeWaves[w].params[12];
                                            activeWaves[w].members[slotIdx] = j;
                                        }

                                        offset += achievements[j].sizeY;
                                        // Type 14 entries take a slot and advance offset, but are
                                        // removed and recorded as member -1.
                                        if (achievements[j].type == 14) {
                                            achievements[j] = null;
                                            activeWaves[w].members[slotIdx] = -1;
                                        }

                                        if (achievements[j] != null) {
                                            ++activeCount;
                                        }

                                        ++slotIdx;
                                    } else if (activeWaves[w].params[0] == 1) {
                                        if (achievements[j].type != 14) {
                                            achievements[j].x = activeWaves[w].params[1] + offset * 2560;
                                            achievements[j].y = activeWaves[w].params[2] + slotIdx * activeWaves[w].params[12] - (achievements[j].sizeY * 2560 >> 1);
                                            activeWaves[w].members[slotIdx] = j;
                                        }

                                        offset += achievements[j].sizeX;
                                        if (achievements[j].type == 14) {
                                            achievements[j] = null;
                                            activeWaves[w].members[slotIdx] = -1;
                                        }

                                        if (achievements[j] != null) {
                                            ++activeCount;
                                        }

                                        ++slotIdx;
                                    } else if (activeWaves[w].params[0] == 2 || activeWaves[w].params[0] == 4) {
                                        // members spread evenly around a circle
                                        if (achievements[j].type != 14) {
                                            // Members are spread evenly. Example: 4 members give
                                            // angles 0, 1024, 2048, 3072; 3 members step by 1365
                                            // after integer division.
                                            achievements[j].angle = 4096 / activeWaves[w].params[9] * slotIdx;
                                            achievements[j].radius = activeWaves[w].params[12];
                                            achievements[j].x = activeWaves[w].params[1] + (sine(achievements[j].angle) * achievements[j].radius >> 12) - (achievements[j].sizeX * 2560 >> 1);
                                            achievements[j].y = activeWaves[w].params[2] - (cosine(achievements[j].angle) * achievements[j].radius >> 12) - (achievements[j].sizeY * 2560 >> 1);
                                            activeWaves[w].members[slotIdx] = j;
                                        } else {
                                            activeWaves[w].members[slotIdx] = -1;
                                            achievements[j] = null;
                                        }

                                        if (achievements[j] != null) {
                                            ++activeCount;
                                        }

                                        ++slotIdx;
                                    }
                                }
                            }

                            // The next wave's scan starts past the entries kept here; removed ones
                            // are null and get skipped.
                            freeSlot += activeCount;

                        }
                    }




                } catch (Exception e) {
                    // Any failure while parsing leaves mapRows null as the signal; fields set
                    // earlier keep their partial values.
                    mapRows = (short[][]) null;
                }


            } else {
                loadVariantStage();
            }
        } else {
            loadAltStage();
        }
        // Runs for every mode, also after a failed parse.
        finishLoad();

        if (bonusLevel > 0) {
           loadResource("/sm",true);

            // Bonuses above 16 shift down by 12. Example: 18 becomes 6, loading sprite 27 with 15.
            if (bonusLevel > 16) {
                bonusLevel -= 12;
            }

           loadSprite(22 + bonusLevel - 1, 10 + bonusLevel - 1);
           finishLoad();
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
                childOffsets = new int[]{1, 2, 3, 4, 5, 6, 7, 9, 10, 10, 13, 15, 16, 17, 18, 20, 10, 22, 23, 24, 10, 20, 28, 29,
                        30, 31, 1, 1, 6, 6, 6, 6, 6, 6, 22, 22, 22, 22, 9, 9, 9};
                break;
            case 3:
                childOffsets = new int[]{32, 2, 3, 4, 5, 6, 7, 9, 10, 10, 13, 15, 16, 17, 18, 20, 10, 22, 23, 24, 20, 10, 28, 29,
                        30, 31, 32, 32, 6, 6, 6, 6, 6, 6, 22, 22, 22, 22, 9, 9, 9};
                break;
            case 4:
                childOffsets = new int[]{1, 4, 5, 7, 9, 10, 10, 13, 20, 10, 29, 30, 31, 1, 1, 9, 9, 9};
                break;
            case 8:
                childOffsets = new int[]{10, 10, 4, 4, 4, 10, 10, 2, 3, 10, 10, 5, 6, 6, 6, 10, 10, 12, 16, 10, 22, 24, 10, 27,
                        28, 29, 30, 31, 12, 10, 10};
                break;
            default:
                childOffsets = new int[]{1, 2, 3, 4, 5, 6, 7, 9, 10, 10, 13, 15, 16, 17, 18, 20, 10, 22, 23, 24, 10, 20, 28, 29,
                        30, 31, 1, 1, 6, 6, 6, 6, 6, 6, 22, 22, 22, 22, 9, 9, 9};
                break;
        }

        try {
            byte[] readArray;

            bonusTimer2 = 0;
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

            cameraY = 0;
            for (int row = 0; row < screenRows; row++) {
                for (int col = 0; col < screenCols; col++) {
                    baseMap[col][row] = (short) (nextByte(tileBytes[col + row * screenCols]) & 255);
                }
            }

            // Commands follow the base grid directly here, with no layers and no three-byte gap.
            scanCommands(readArray, 4 + screenCols * screenRows);

            layerA = (short[][][]) null;
            layerB = (short[][][]) null;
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
                                ++cameraY;
                            }
                        }
                    }

                    blockSet += 3;
                }
            }

            // Height is set to the built map's 20 rows after chunk 79's own height has been used.
            screenRows = 20;
            buildCells(mapRows, blockMap, 0);

            for(int idx1 = 0; idx1 < achievements.length; ++idx1) {
                if (achievements[idx1] != null && achievements[idx1].typeInfo[0] == 20) {
                    // A random pick from childOffsets; values listed several times are chosen more
                    // often.
                    achievements[idx1].slots[0] = childOffsets[randomInt(childOffsets.length)];
                }
            }

        } catch (Exception e) {
            mapRows = (short[][]) null;
        }

    }

    /**
     * Modes 0 and 5: a fixed-height map with two strips from chunk 80 and one from chunk 81
     * between them.
     */
    private static void loadAltStage() {
        childOffsets = new int[]{
                2,3,6,16,17,18,2,22,23,24,2,28,4,5,29,30,31,27,12,4,5,29,30,31,27,12,
                4,5,29,30,31,27,12};
        try {
            layerA = (short[][][]) null;
            layerB = (short[][][]) null;
            byte[] readArray;


            bonusTimer2  = 0;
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

            cameraY = 0;
            // Gap layout. Example: leftCol 0 gives strips at rows 8-10 and 14-16 with chunk 81 at
            // 11-13; leftCol 2 gives 6-8 and 14-16 with 10-12.
            int leftCol = 2 * randomInt(2);
            int topRow  = 8 - leftCol;
            // A multiple of 6, so both chunk 80 strips come from the same six-row block.
            int srcRow  = randomInt(screenRows / 6) * 6;

            for (int dy = 0; dy < 3; ++dy) {
                for (int x = 0; x < screenCols; ++x) {
                    mapRows[x][topRow + dy] = decodeTile(readArray, 4, x, srcRow + dy, screenCols);
                    mapRows[x][topRow + leftCol + 6 + dy] = decodeTile(readArray, 4, x, 3 + srcRow + dy, screenCols);
                    if (mapRows[x][dy] != 0) {
                        cameraY += 2;
                    }
                }
            }

            byte[] data2 = readResourceChunk(81 );
            int bottomRow = topRow + (3 + leftCol / 2);
            // Chunk 81 is decoded with chunk 80's width, and its strip index uses chunk 80's
            // height.
            int srcRow2 = randomInt(screenRows / 3) * 3;

            for (int dy = 0; dy < 3; ++dy) {
                for (int x = 0; x < screenCols; ++x) {
                    mapRows[x][bottomRow + dy] = decodeTile(data2, 4, x, srcRow2 + dy, screenCols);
                    if (mapRows[x][dy] != 0) {
                        ++cameraY;
                    }
                }
            }

            screenRows = 20;
            buildCells(mapRows, blockMap, 0);

            for(int idx = 0; idx < achievements.length; ++idx) {
                if (achievements[idx] != null && achievements[idx].typeInfo[0] == 20) {
                    achievements[idx].slots[0] = childOffsets[randomInt(childOffsets.length)];
                }
            }
        } catch (Exception e) {
            mapRows = (short[][]) null;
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


}
