import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

    public static String version = "x.x.x";
    public static boolean paused = false;
    public static byte[] buffer;
    public static int tick;
    public static int mode = 0;
    public static int redrawFlags = 0;
    public static int pressCount;
    public static Player[] players = new Player[4];
    public static Sprite[] sprites;
    public static Enemy[] enemies;
    public static Enemy[] enemies2;
    public static int enemyCount3;
    public static int enemyCount4;
    public static Image lockImage;
    public static int toggleAlpha;
    public static Graphics backGraphics = null;
    public static Image backBuffer2 = null;
    public static Graphics bufferGraphics = null;
    public static int cachedW = -1;
    public static int cachedH = -1;
    public static int alpha;
    public static int cursorX2;
    public static short[] flags;
    public static int elapsed;
    public static int stepCount;
    public static int blockCount;
    public static long now;
    public static long elapsedMillis;
    public static short[][][] layerA;
    public static short defaultTile;
    public static Effect2[] actors;
    public static int effectCount;
    public static int bonusLevel;
    public static int screenCols;
    public static int screenRows;
    public static int bonusTimer2;
    public static int backLayerCount;
    public static int activeWaveCount;
    public static Sprite background;
    public static int cursorFrame;
    public static Image logoImage;
    public static int alphaSpeed;
    public static Effect2[] effects;
    public static int bulletCount;
    public static Effect2[] bullets;
    public static int bulletCount2;
    public static Effect2[] enemies3;
    public static int enemyCount;
    public static Effect2[] hudItems;
    public static int lastAction;
    public static String[] labels;
    public static int[] labelX;
    public static int[] costTable;
    public static int[] labelWidth;
    public static int[] labelHeight;
    public static int[] hpTable;
    public static Effect2[] particles;
    public static int particleCount;
    public static int animTick;
    public static int dataIndex;
    public static int levelIndex;
    public static boolean blinkOn2;
    public static long elapsed2;
    public static int loadPhase;
    public static int menuChoice;
    public static boolean needsRedraw;
    public static int introStep;
    public static int[][] tileAttrs;
    public static int[][] enemyData;
    public static int[][] itemData;
    public static int[][] colorMap;
    public static int[][] pathData;
    public static int[][] mapData;
    public static int[][] eventData;
    public static int[][] soundData;
    public static int[][] hitData;
    public static int[][] scriptData;
    public static int[][] itemStats;
    public static int[] hudLayout;
    public static int[] gameScreen;
    public static int[] creditsLayout;
    public static int[] creditsMenu;
    public static int[] backScreens;
    public static int hudTimer;
    public static int hudFocus;
    public static int[] currentIds;
    public static int direction;
    public static boolean canPush;
    public static int[] hudSlotIds;
    public static int[][] hudSlotTexts;
    public static int[] flagStack;
    public static int selectedIndex;
    public static boolean creditsShown;
    public static Image bgImage;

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
        if (introStep >= 0) {
            drawLoading(g);
        }
        // Once loading ends at phase 15 the prompt text blinks on a 500 ms period in place of the
        // progress bar.
        if (introStep >= 0 && loadPhase == 15) {
            if (blinkEvery(500L)) {
                sprites[1].queueString(getText(105), 120, 300, 3);
            }
        } else if (needsRedraw) {
            drawProgress(g, loadPhase, 14);
        }
    }

    // toggles blinkOn2 each time at least ms have passed
    private static boolean blinkEvery(long ms) {
        // Uses the shared clock in now, so the blink only advances when now is updated elsewhere.
        if (now - elapsed2 >= ms) {
            blinkOn2 = !blinkOn2;
            elapsed2 = now;
        }
        return blinkOn2;
    }

    /**
     * Level data and pooled resources are released before the individual sprite slots are dropped.
     */
    private static void releaseScreenAssets() {
        clearLevelData();
        releaseLevelData();
        releaseResources();
        logoImage = null;
        backBuffer2 = null;
        bufferGraphics = null;
        sprites[64] = null;
        background = null;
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
        sprites[77] = null;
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
            for (int i = 0; i < enemyCount3; i++) {
                enemies[i] = null;
            }
            enemies = null;
        }
        if (enemies2 != null) {
            for (int i = 0; i < enemyCount4; i++) {
                enemies2[i] = null;
            }
            enemies2 = null;
        }
        if (effects != null) {
            for (int i = 0; i < bulletCount; i++) {
                effects[i] = null;
            }
            effects = null;
        }
        // The counters are zeroed even when their arrays were already null, so a second call is
        // harmless.
        bulletCount = 0;
        if (bullets != null) {
            for (int i = 0; i < 150; i++) {
                bullets[i] = null;
            }
            bullets = null;
        }
        bulletCount2 = 0;
        clearDust();
        if (enemies3 != null) {
            for (int i = 0; i < enemyCount; i++) {
                enemies3[i] = null;
            }
            enemies3 = null;
        }
        // The label and cost tables are dropped only together with hudItems; if hudItems is null
        // they are kept.
        if (hudItems != null) {
            for (int i = 0; i < lastAction; i++) {
                hudItems[i] = null;
            }
            hudItems = null;
            Effect2.sharedData = null;
            labels = null;
            labelX = null;
            costTable = null;
            labelWidth = null;
            labelHeight = null;
            hpTable = null;
        }
        if (particles != null) {
            for (int i = 0; i < particleCount; i++) {
                particles[i] = null;
            }
            particles = null;
        }
        enemyCount3 = 0;
        enemyCount = 0;
        lastAction = 0;
        particleCount = 0;
        actors = null;
        effectCount = 0;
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
                    for (int i = 2; i < length; i++) {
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
                id = LoadPlan.groups[idx][i] + colorMap[levelIndex][11];
            } else {
                id = LoadPlan.groups[idx][i];
            }
            byte[] data;
            // A negative id selects load mode 1; every other id uses mode 2.
            SoundPlayer.load(data = readResourceChunk(id), id, id < 0 ? 1 : 2, SoundPlayer.defaultMode);
            System.gc();
        }
        flushLoads();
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
                gameScreen = new int[102];
                gameScreen[100] = 57;
                gameScreen[101] = 54;
                // The previous screen's assets are freed before the next ones load, so both sets
                // are never held at once.
                releaseScreenAssets();
                if (menuChoice == 1) {
                    loadLevel2(8);
                } else {
                    loadLevel2(10);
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
                flushLoads();
                return;
            case 11:
                // The lock image is loaded at most once and only for choice 0; if it fails it
                // stays null and nothing is reported.
                if (lockImage == null && menuChoice == 0) {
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
                switch (menuChoice) {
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
                switch (menuChoice) {
                    case 0:
                        setState(2);
                        break;
                    case 1:
                        setState(26);
                        break;
                    case 2:
                        canPush = true;
                        showScreen(hudLayout, 1);
                        if (paused) {
                            particles = new Effect2[10];
                            loadResource("/si", true);
                            loadSprite(62, 15);
                            sprites[62].prepareFrame(0, 0, -1, -1);
                            flushLoads();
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
                menuChoice = 2;
                creditsShown = false;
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
        drawProgressBar(g, 0, 0, 50, 0xF0, false, false);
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
        sprites[8].paintFrame(g, 0, 120, 240, 0);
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
        int idx;
        if (introStep < 1) {
            drawLabeledBlock(g, 1, -1, -1, 543, 127 + introStep);
        } else if (introStep < 33) {
            // Steps 1 to 32 map to frame and text index n; 18 moves on to 19, and six steps fall
            // back to 10.
            int n = introStep - 1;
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
            switch (idx = introStep - 33) {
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
    private static void drawLabeledBlock(Graphics g, int spr, int spr1, int index, int titleId, int bodyId) {
        sprites[spr].prepareText();
        int cx = 0, cy = 0, w2 = 0, h2 = 0;
        int totalH = 0;
        short[] lines = null;
        if (titleId >= 0) {
            totalH += sprites[spr].getLineHeight() + 10;
        }
        if (spr1 >= 0) {
            // Sprite.bounds is shared scratch space, so it is read straight after the call.
            sprites[spr1].getFrameBounds(Sprite.bounds, index, 0, 0, 0);
            cx = Sprite.bounds[0];
            cy = Sprite.bounds[1];
            w2 = Sprite.bounds[2] - cx;
            h2 = Sprite.bounds[3] - cy;
            totalH += h2 + 10;
        }
        if (bodyId >= 0) {
            lines = sprites[spr].wrapText(getTextBytes(bodyId), 230);
            // lines[0] + 1 is taken as the number of wrapped lines.
            totalH += (sprites[spr].getLineHeight() + sprites[spr].lineSpacing) * (lines[0] + 1);
        }

        // Centres the block in a 200 pixel tall area. Example: totalH 120 starts at 40; if totalH
        // exceeds 200 the start is negative.
        int cursor = (200 - totalH) >> 1;
        if (titleId >= 0) {
            // Anchor 17 is TOP | HCENTER, so x = 120 centres text on the 240 pixel screen.
            sprites[spr].drawString(g, getText(titleId), 120, cursor, 17);
            cursor += sprites[spr].getLineHeight() + 10;
        }
        if (spr1 >= 0) {
            // Subtracts the frame's own offset so the frame's visible box is centred at x = 120
            // and its top sits at cursor.
            sprites[spr1].paintFrame(g, index, 120 - cx - (w2 >> 1), cursor - cy, 0);
            cursor += h2 + 10;
        }
        if (bodyId >= 0) {
            sprites[spr].drawWrappedText(g, getTextBytes(bodyId), lines, 120, cursor, 0, -1, 17);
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
                    // For these dataIndex values slot 10 gets the fixed palette 8 instead of the
                    // level palette.
                    if (dataIndex == 0 || dataIndex == 1 || dataIndex == 26 || dataIndex == 3) {
                        sprites[slot].setPalette(8);
                    } else {
                        sprites[slot].setPalette(colorMap[levelIndex][4]);
                    }
                } else {
                    sprites[slot].setPalette(colorMap[levelIndex][4]);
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

    // Saves the current state, screen and direction on the screen stack.
    private static void pushState() {
        // selectedIndex is -1 when the stack is empty, so the first push writes slot 0.
        selectedIndex++;
        hudSlotIds[selectedIndex] = dataIndex;
        hudSlotTexts[selectedIndex] = currentIds;
        flagStack[selectedIndex] = direction;
        direction = 1;
        animTick = 0;
        elapsedMillis = 0L;
        // Without canPush, both timers start at 5000 instead of 0.
        if (!canPush) {
            animTick = 5000;
            elapsedMillis = 5000L;
        }
        hudTimer = 8;
        hudFocus = 0;
    }

    // Restores the state saved by the last pushState.
    private static void popState() {
        // A saved state of 14 is restored without showing its screen again.
        if (hudSlotIds[selectedIndex] != 14) {
            showScreen(hudSlotTexts[selectedIndex], flagStack[selectedIndex]);
        }
        // Needs selectedIndex >= 0, meaning a matching earlier push.
        setState(hudSlotIds[selectedIndex]);
        selectedIndex--;
        animTick = 0;
        elapsedMillis = 0L;
        cursorX2 = -1;
        // Returning to these two screens always takes the 5000 timer path.
        if (currentIds == backScreens || currentIds == hudLayout) {
            canPush = false;
        }
        if (!canPush) {
            animTick = 5000;
            elapsedMillis = 5000L;
            // canPush is always true after a pop.
            canPush = true;
        }
    }

    private static void resetStateStack() {
        // Only the index and the texts are reset; old hudSlotIds entries stay but are unreachable
        // while selectedIndex is -1.
        selectedIndex = -1;
        animTick = 0;
        elapsedMillis = 0L;
        for (int i = 0; i < 8; i++) {
            hudSlotTexts[i] = null;
            flagStack[i] = 0;
        }
    }

    private static void switchScreen(int[] newScreen) {
        // Stopping sound is best effort here; any failure is ignored so that the screen change
        // still happens.
        if (newScreen == backScreens || newScreen == creditsLayout) {
            try {
                SoundPlayer.stop();
            } catch (Exception e) {
            }
        }
        // hudLayout and gameScreen are base screens and are not pushed, so popState never returns
        // to the screen below them.
        if (newScreen != hudLayout && newScreen != gameScreen) {
            pushState();
        } else {
            animTick = 0;
            elapsedMillis = 0L;
        }
        // Overlays are shown with mode 2, except creditsMenu, which uses mode 1 like the rest.
        if (isOverlay(newScreen) && newScreen != creditsMenu) {
            showScreen(newScreen, 2);
        } else {
            showScreen(newScreen, 1);
        }
        if (!canPush) {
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
}
