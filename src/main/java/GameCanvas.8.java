import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

    public static String version = "x.x.x";
    public static int bonusScore = 0;
    public static int frame = 0;
    public static int frameSkip = 0;
    public static boolean[] levelFlags;
    public static boolean[] block;
    public static int updateCount;
    public static boolean singleRedraw = false;
    public static int difficulty5;
    public static Player players[] = new Player[4];
    public static Sprite sprites[];
    public static Enemy enemies[];
    public static int enemyCount3;
    public static byte lives;
    public static byte gameMode;
    public static long timeLimit = 90000L;
    public static int dropRate = 2;
    public static byte bounceCount;
    public static byte maxEnergy = 1;
    public static byte cooldown4;
    public static int animFrame2 = 0;
    /**
     * Each ramp holds five colours, symmetric about its brightest middle entry.
     */
    public static int colorRamps[][] = {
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
    public static Graphics backGraphics = null;
    public static Image backBuffer2 = null;
    public static Graphics bufferGraphics = null;
    public static int cachedW = -1;
    public static int cachedH = -1;
    public static int dirtyFlags = 1;
    public static int baseSpeed = 1408;
    public static int kills;
    public static int collisionFlag;
    public static int elapsed;
    public static int fadeLevel;
    public static int coinCount;
    public static Effect achievements[];
    public static int actorIndex;
    public static boolean bossFlag;
    public static int bonusTimer;
    public static int cameraY;
    public static int bossState;
    public static int cameraMin;
    public static int screenCols;
    public static int screenRows;
    public static Effect2 activeWaves[];
    public static int activeWaveCount;
    public static Image logoImage;
    public static boolean cursorVisible;
    public static boolean fullRedraw;
    public static Effect2 effects[];
    public static int bulletCount;
    public static int lastCommand;
    public static Effect2 bullets[];
    public static int bulletCount2;
    public static long lastActionTime;
    public static boolean flip;
    public static Effect2 debris[];
    public static int dustCount;
    public static Effect2 enemies3[];
    public static int enemyCount;
    public static int activeSpriteCount;
    public static int iconFrames[];
    public static int iconTimer;
    public static int goalCount;
    public static int bonusValues[];
    public static int bossSpawnDelay;
    public static int levelIndex;
    public static int bestLevel;
    public static int levelColors[][];

	// Reads five little-endian 16-bit values into bonusValues.
	private static int readBonusValues(byte data[], int i) {
            // Consumes 17 bytes: a 7-byte skip, then five unsigned values in the range 0 to 65535.
            i += 7;
            bonusValues = new int[5];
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
            bonusValues[0] = score;
            bonusValues[1] = value;
            bonusValues[2] = duration;
            bonusValues[3] = speedBoost;
            bonusValues[4] = fireRate;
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
            i++;
            i++;
            i++;
            i++;
            i++;
            // Entries go at iconTimer, which advances by two per call. The array gets room for a
            // single pair, and iconTimer is reset, only when iconFrames is null.
            if(iconFrames == null)
            {
                iconTimer = 0;
                iconFrames = new int[2];
            }
            iconFrames[iconTimer++] = j;
            iconFrames[iconTimer++] = k;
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
            // Values of 256 or more are taken as negative 16-bit numbers here, so 0xFFF6 becomes
            // -10. x1 is neither sign-converted nor shifted, while y1, x2 and y2 go on into 8.8
            // fixed point.
            if(y1 >= 256) y1 -= 65536;
            if(x2 >= 256) x2 -= 65536;
            if(y2 >= 256) y2 -= 65536;
            if(rot >= 256) rot -= 65536;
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
            if(fullRedraw)
            {
                // The buffer is built only while null, and later changes to screenCols or
                // screenRows do not resize it. cachedW and cachedH record the size it was built
                // for.
                if(backBuffer2 == null)
                {
                    backBuffer2 = Image.createImage(screenCols * 10, screenRows * 10 + 2);
                    bufferGraphics = backBuffer2.getGraphics();
                    bufferGraphics.setClip(0, 0, screenCols * 10, screenRows * 10 + 2);
                    // The offset (-5, -39) makes the buffer's origin match the board origin at
                    // pixel (5, 39).
                    bufferGraphics.drawImage(logoImage, -5, -39, 0);
                    cachedW = screenCols;
                    cachedH = screenRows;
                }
                // -1 marks the counts as unknown. They stay that way when achievements is null,
                // because countAchievements then changes nothing.
                bossState = -1;
                cameraMin = -1;
                cameraY = 0;
                countAchievements(true);
                cursorVisible = false;
                // With singleRedraw set, the full redraw runs once; otherwise it repeats every
                // frame.
                if(singleRedraw) fullRedraw = false;
            }
            else
			if(cursorVisible)
            {
                Sprite.drawAll(backGraphics);
                countAchievements(false);
                cursorVisible = false;
            }
            Sprite.drawAll(graphics);
            // The logo is drawn after the sprites, so it covers them where they overlap.
            graphics.drawImage(logoImage, 0, 0, 0);
  		}

	/**
	 * Scans the first actorIndex slots, skipping nulls. bossState counts the unlocked ones and
	 * cameraMin counts all non-null ones. cameraY copies cameraMin only when flag is set.
	 */
	private static void countAchievements(boolean flag) {
            if(achievements != null)
            {
                bossState = 0;
                cameraMin = 0;
                for(int i = 0; i < actorIndex; i++)
                {
                    if(achievements[i] == null)
                        continue;
                    if(achievements[i].unlocked) bossState++;
                    cameraMin++;
                }
                if(flag) cameraY = cameraMin;
            }
        }

	public static void spawnBullet(short type, int param1, int param2, int x, int y) {
            // At 150 bullets new ones are dropped silently, so bullets must hold at least 150
            // entries.
            if(bulletCount2 >= 150)
                return;
            Effect2 item = new Effect2((byte)1, x, y, new int[] {
                param1, param2, 0
            }, type);
            bullets[bulletCount2++] = item;
  		}

	private static void updateBullets() {
            for(int i = 0; i < bulletCount2; i++)
            {
                if(bullets[i] == null)
                    continue;
                bullets[i].update();
                if(bullets[i].life == 0)
                {
                    // Swap-with-last removal keeps live entries packed in 0..count-1 without
                    // keeping their order; i-- re-checks the moved entry.
                    bulletCount2--;
                    bullets[i] = bullets[bulletCount2];
                    bullets[bulletCount2] = null;
                    i--;
                }
            }
  		}

	private static void drawBullets(Graphics g) {
            for(int i = 0; i < bulletCount2; i++)
                bullets[i].draw(g);
  		}

	public static void spawnEffect(short modifier, int xy_param, int p1, int p2, int p3) {
            // Modifier 60 never spawns. Modifier 55 skips the lastCommand gate, so only the cap of
            // 50 limits it.
            if(modifier == 60) return;
            if(modifier == 55) {
                if(bulletCount >= 50)
                    return;
            } else {
                if(bulletCount >= 50)
                    return;
                // updateEffects raises lastCommand every tick, so setting it negative holds back
                // other effects until it counts back up to zero.
                if(lastCommand < 0) return;
                lastCommand = 0;
            }

            Effect2 item = new Effect2((byte)1, p2, p3, new int[] {
                xy_param, p1, 0
            }, modifier);
            effects[bulletCount] = item;
            bulletCount++;
  		}

	// Spawns an effect at a grid cell.
	public static void spawnEffectAt(short modifier, int xy_param, int column, int row, int p3) {
            // Cells are 10 pixels (2560 in 8.8 fixed point) and the grid origin is pixel (5, 39).
            // Column 3, row 2 lands at 8960, 15104, which is pixel (35, 59). p3 is passed on in
            // spawnEffect's p1 slot.
            spawnEffect(modifier, xy_param, p3, column * 2560 + 0x500, row * 2560 + 0x2700);
        }

	private static void updateEffects() {
            updateBullets();
            lastCommand++;
            for(int i = 0; i < bulletCount; i++)
            {
                if(effects[i] == null)
                    continue;
                effects[i].update();
                if(effects[i].life == 0)
                {
                    bulletCount--;
                    effects[i] = effects[bulletCount];
                    effects[bulletCount] = null;
                    i--;
                }
            }
  		}

	private static void drawEffects(Graphics g) {
            g.setClip(0, 0, 240, 320);
            drawBullets(g);
            for(int i = 0; i < bulletCount; i++)
                effects[i].draw(g);

            if(effects[49] != null) {
                effects[49].draw(g);
            }

            // Leaves the clip on the area below the top 32 rows for whatever draws next.
            g.setClip(0, 32, 240, 268);
  		}

	public static void shoot(int i_x) {
            shootWithOffset(i_x, 0);
  		}

	public static void shootWithOffset(int i_x, int i_y) {
            // At most 20 shots fly at once, and type 2 is refused while any shot is in flight.
            if(dustCount >= 20) return;
            if(i_x == 2)
            {
                if(dustCount > 0) return;
                bossSpawnDelay++;
            }
            if(i_x != 2) SoundPlayer.play(0x01, 1);
            lastActionTime = System.currentTimeMillis();
            // flip alternates the side that type-0 shots come from; an offset above 1 keeps the
            // current side.
            if(i_y <= 1) flip = !flip;
            int x = 0;
            if(i_x == 0)
            {
                if(flip)
                {
                    // Type 0 starts 5 pixels inside the player's right or left edge: x at 100
                    // pixels with width 30 gives 110 or 90. Types other than 0 to 2 start at x 0.
                    x = (players[0].x >> 8) + (players[0].getWidth() >> 1);
                    x = (x -= 5) << 8;
                } else
                {
                    x = (players[0].x >> 8) - (players[0].getWidth() >> 1);
                    x = (x += 5) << 8;
                }
            } else
            if(i_x == 1)
                x = players[0].x;
            else
            if(i_x == 2)
                x = players[0].x;
            int y = players[0].y;
            players[0].shooting = true;
            players[0].recoil = -3;
            // Type-0 shots start 10 pixels higher. i_y is added in 1/256-pixel units.
            if(i_x == 0) y -= 2560;
            Effect2 item = new Effect2((byte)4, x, y + i_y, new int[] {
                i_x
            }, (short)-1);
            debris[dustCount++] = item;
  		}

	private static void updateShots() {
            for(int i = 0; i < dustCount; i++)
            {
                debris[i].updateShot();
                if(debris[i].life == 0)
                {
                    dustCount--;
                    debris[i] = debris[dustCount];
                    debris[dustCount] = null;
                    i--;
                }
            }
  		}

	private static void drawShots(Graphics g) {
            g.setClip(5, 39, 230, 257);
            for(int i = 0; i < dustCount; i++)
                debris[i].drawShot(g);
  		}

	private static void clearShots() {
            for(int i = 0; i < dustCount; i++)
                debris[i] = null;
            // debris must be reassigned before shootWithOffset runs again, since that method
            // writes into it.
            debris = null;
            dustCount = 0;
  		}

   private static int dropItem(int i_x, int i_y, int p1, boolean flag) {
            return spawnItem(i_x, i_y, p1, 0, 0, flag);
  		}

	public static int spawnItem(int i_x, int i_y, int p1, int p2, int p3,
			boolean flag) {
            // Returns -1 when nothing spawns, otherwise the spawned id, which is 8 when an extra
            // life was swapped. Ids 34 to 50 pass every check but spawn nothing and return 0.
            if(i_x == 0) return -1;
            if(activeSpriteCount < 2 && i_x < 51) return -1;
            if(i_x >= 51 && gameMode != 9) return -1;
            // Maps difficulty5, in rows of seven, to four flags per row with two columns per flag.
            // For example, 16 gives 2 * 4 + 2 / 2 = 9. Results of 28 or more drop by 12, so 49
            // maps to 16.
            int i = (difficulty5 / 7) * 4 + (difficulty5 - (difficulty5 / 7) * 7) / 2;
            if(i >= 28) i -= 12;
            if(i_x > 51 && block[i]) return -1;
            if(i_x == 51 && levelFlags[difficulty5]) return -1;
            int effectId = 0;
            int param = 0;
            if(flag) param = 1;
            if(i_x == 1)
            {
                int maxLives = lives;
                for(int j = 0; j < enemyCount; j++)
                    if(enemies3[j].params[0] == 1)
                        maxLives++;

                // Lives plus extra-life items still on screen stop at 99; beyond that the drop
                // becomes item 8 instead.
                if(maxLives >= 99) i_x = 8;
            }
            if(i_x <= 33)
            {
                // i_y and p1 are fixed-point positions, while p2 and p3 add whole-pixel offsets.
                int x = i_y + (p2 << 8);
                int y = p1 + (p3 << 8);
                effectId = i_x;
                Effect2 item = new Effect2((byte)2, x, y, new int[] {
                    effectId, param
                }, (short)17);
                enemies3[enemyCount++] = item;
                frameSkip++;
            } else
            if(i_x >= 51)
            {
                effectId = i_x;
                Effect2 item = new Effect2((byte)2, i_y, p1, new int[] {
                    effectId, param
                }, (short)18);
                enemies3[enemyCount++] = item;
            }

            return effectId;
 		}

	private static void updateItems() {
            int ordinal = 0;
            for(int i = 0; i < enemyCount; i++)
            {
                enemies3[i].updateItem();
                if(enemies3[i].params[9] == 0)
                {
                    // Items whose params[9] is 0 are dropped once above pixel 39 less params[6].
                    // Only players[2] can collect them.
                    if((enemies3[i].y >> 8) < (39 - enemies3[i].params[6]))
                    {
                        enemyCount--;
                        enemies3[i] = enemies3[enemyCount];
                        enemies3[enemyCount] = null;
                        i--;
                        continue;
                    }
                    if(players[2] != null && (players[2].flags & 0x20) == 0)
                    {
                        ordinal = i;
                        boolean collided = enemies3[i].hits(players[2]);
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
                if((enemies3[i].y >> 8) > (296 - enemies3[i].params[6] + 72))
                {
                    enemyCount--;
                    enemies3[i] = enemies3[enemyCount];
                    enemies3[enemyCount] = null;
                    i--;
                    continue;
                }
                if((players[0].flags & 0x20) == 0)
                {
                    ordinal = i;
                    boolean collided = enemies3[i].hits(players[0]);
                    if(collided && enemies3[i].y < 0x14000)
                    {
                        collectItem(ordinal, players[0]);
                        i--;
                    }
                }
            }
  		}

    private static void collectItem(int i, Player player) {
		int item = enemies3[i].params[0];
        int actionType = item;
        if(enemies3[i].kind == 2) SoundPlayer.play(0x09, 1);
        // From levelIndex 4 on, items above 51 use text ids shifted by 12; item 51 never does.
        if(item >= 51) {
        	if(levelIndex > 3) {
        		if(item == 51) {
        			showTextPopup(0x68 + item, levelColors[levelIndex][3], 1, true, player);
        		} else {
        			showTextPopup(0x68 + item + 12, levelColors[levelIndex][3], 1, true, player);
        		}
        	} else {
        		showTextPopup(0x68 + item, levelColors[levelIndex][3], 1, true, player);
        	}
        } else {
        	switch(actionType) {
	        case 7: // '\007'
	        case 9: // '\t'
	        case 11: // '\013'
	        case 13: // '\r'
	        case 15: // '\017'
	        case 20: // '\024'
	            showTextPopup(0x3f + actionType - 1, levelColors[levelIndex][3], 3, true, player);
	            break;

	        case 8: // '\b'
	            try
	            {
	                // This must match the award in case 8 below. With goalCount 2 both the popup
	                // and the award are 1500, on top of the 300 added after this switch.
	                int coin_value = 500 * (goalCount + 1);
	                if(gameMode == 9 || gameMode == 10 || gameMode == 7)
	                    coin_value = 500 * (difficulty5 + 1);
	                else
	                {
	                    if(gameMode == 2)
	                        coin_value = 500 * (bestLevel + 1);
	                }
	                // A failure while formatting skips only the popup; the award below still
	                // happens.
	                showPopup(formatText(formatNumber((long)coin_value)), levelColors[levelIndex][3], 5, true, player);
	            }
	            catch(Exception e) { }
	            break;

	        default:
	            showTextPopup(0x3f + actionType - 1, levelColors[levelIndex][3], 5, true, player);
	            break;
	        }
        	addScore(300L);
        }
        frameSkip--;
        // Items with no case here, such as 14 or 19, only show the popup and score 300.
        switch(actionType)
        {
        case 1: // '\001'
            if(lives < 99)
            {
                // Lives are capped at 99, and dirtyFlags bit 4 marks the change.
                lives++;
                dirtyFlags |= 4;
            }
            break;

        case 2: // '\002'
            // Every enemy's speed moves by 256; frame tracks the net count of such steps, and case
            // 3 undoes one.
            for(int i2 = 0; i2 < enemyCount3; i2++)
            {
                enemies[i2].speed += 256;
                enemies[i2].applySpeed();
            }

            frame++;
            break;

        case 3: // '\003'
            for(int i2 = 0; i2 < enemyCount3; i2++)
            {
                enemies[i2].speed -= 256;
                enemies[i2].applySpeed();
            }

            frame--;
            break;

        case 4: // '\004'
            player.expand();
            SoundPlayer.play(0x06, 1);
            break;

        case 5: // '\005'
            SoundPlayer.play(0x07, 1);
            player.shrink();
            break;

        case 6: // '\006'
            for(int i3 = 0; i3 < enemyCount3; i3++)
                if(enemies[i3].held)
                    enemies[i3].release();

            spawnEnemies(dropRate, false, 1);
            break;

        case 7: // '\007'
            players[1] = new Player(true);
            break;

        case 8: // '\b'
            if(gameMode == 9 || gameMode == 10 || gameMode == 7)
                addScore(500 * (difficulty5 + 1));
            else
            if(gameMode == 2)
                addScore(500 * (bestLevel + 1));
            else
                addScore(500 * (goalCount + 1));
            break;

        case 9: // '\t'
            activatePowerUp(9);
            break;

        case 10: // '\n'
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

        case 11: // '\013'
            activatePowerUp(11);
            break;

        case 12: // '\f'
            player.powerTime = 10000L;
            player.addStatus(64);
            break;

        case 13: // '\r'
            activatePowerUp(13);
            break;

        case 15: // '\017'
            activatePowerUp(15);
            break;

        case 16: // '\020'
            for(int i1 = 0; i1 < enemyCount3; i1++)
                if(enemies[i1].mode == 0)
                    enemies[i1].setStatus(128);

            break;

        case 17: // '\021'
            if(enemyCount3 > 0 && enemies[0].posY > 2048)
            {
                for(int i2 = 0; i2 < enemyCount3; i2++)
                    if(enemies[i2].held)
                        enemies[i2].release();

                spawnEnemies(2, true, enemyCount3);
            }
            break;

        case 18: // '\022'
            for(int i1 = 0; i1 < enemyCount3; i1++)
                if(enemies[i1].mode == 0)
                    enemies[i1].setStatus(256);

            break;

        case 20: // '\024'
            activatePowerUp(20);
            break;

        case 22: // '\026'
            for(int k2 = 0; k2 < enemyCount3; k2++)
                enemies[k2].setStatus(1);

            break;

        case 23: // '\027'
            for(int j1 = 0; j1 < enemyCount3; j1++)
                enemies[j1].setStatus(2);

            break;

        case 24: // '\030'
            for(int l2 = 0; l2 < enemyCount3; l2++)
                enemies[l2].setStatus(4);

            break;

        case 27: // '\033'
            // Collecting this item again while it is active cancels it.
            if(player.invertTime > 0L)
                player.invertTime = 0L;
            else
                player.invertTime = 10000L;
            break;

        case 28: // '\034'
            for(int l2 = 0; l2 < enemyCount3; l2++)
                enemies[l2].setStatus(64);

            break;

        case 29: // '\035'
            player.shieldTime = 10000L;
            break;

        case 30: // '\036'
            player.boostTime = 1000L;
            break;

        case 31: // '\037'
            player.slowTime = 10000L;
            break;

        case 32: // ' '
            timeLimit += 10000L;
            break;

        case 51: // '3'
            bossFlag = true;
            addScore(1500L);
            break;

        case 52: // '4'
        case 53: // '5'
        case 54: // '6'
        case 55: // '7'
        case 56: // '8'
        case 57: // '9'
        case 58: // ':'
        case 59: // ';'
        case 60: // '<'
        case 61: // '='
        case 62: // '>'
        case 63: // '?'
        case 64: // '@'
        case 65: // 'A'
        case 66: // 'B'
        case 67: // 'C'
        case 68: // 'D'
        case 69: // 'E'
        case 70: // 'F'
        case 71: // 'G'
        case 72: // 'H'
        case 73: // 'I'
        case 74: // 'J'
        case 75: // 'K'
        case 76: // 'L'
        case 77: // 'M'
        case 78: // 'N'
        case 79: // 'O'
        case 80: // 'P'
        case 81: // 'Q'
        case 82: // 'R'
        case 83: // 'S'
            SoundPlayer.play(0x0b, 1);
            // enemies3[i] is read before the swap-removal below. Items 52 to 83 give bonusTimer
            // values 1 to 32.
            bonusTimer = enemies3[i].params[0] - 51;
            addScore(1500L);
            break;
        }
        // Afterwards index i holds the former last item, so the caller must revisit it. coinCount
        // counts every collection.
        enemyCount--;
        enemies3[i] = enemies3[enemyCount];
        enemies3[enemyCount] = null;
        coinCount++;
  	}

	private static void drawItems(Graphics g) {
            // Limits item drawing to the board area, then restores the full screen.
            g.setClip(5, 39, 230, 250);
            for(int i = 0; i < enemyCount; i++)
            {
                enemies3[i].drawItem(g);
            }
            g.setClip(0, 0, 240, 320);
  		}

	// Shows a popup with the UTF-8 text resource textId.
	private static void showTextPopup(int textId, int color, int mode, boolean flag, Player player) {
            try
            {
                // Any exception from loading or decoding skips the popup silently.
                showPopup(new String(loadText(textId), "UTF-8"), color, mode, flag, player);
            }
            catch(Exception e) { }
        }

}
