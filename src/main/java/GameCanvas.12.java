import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
	public static String version = "x.x.x";
	public static int menuSelection = 0;
	public static boolean vibrationOn = true;
	public static int frameDelta = 0;
	public static boolean isPaused = false;
	public static int bonusCounter = 0;
	public static int currentSpeed = 0;
	public static boolean running = true;
	public static long frameTime = 0L;
	public static int frame = 0;
	public static byte[] resourceData;
	public static boolean[] unlocked;
	public static int speedUpTimer;
	public static boolean gameOver = false;
	public static int menuCursor = 0;
	public static int scrollOffset = 0;
	public static int keyState;
	public static int stateTimer = 0;
	public static int prevState;
	public static int nextState;
	public static Player[] players = new Player[4];
	public static Sprite[] sprites;
	public static int stage = 0;
	public static boolean gameOver2 = false;
	public static long pauseStart;
	public static Enemy[] enemies;
	public static Enemy[] enemies2;
	public static int enemyCount;
	public static int _enemyCount;
	public static byte lives;
	public static byte gameMode;
	public static boolean soundOn = true;
	public static boolean canSpend = false;
	public static boolean inputEnabled = true;
	public static long time3 = 90000L;
	public static boolean finished3 = false;
	public static byte difficulty = 1;
	public static byte spawnCount = 0;
	public static byte powerLevel;
	public static byte flickerTimer;
	public static byte powerDecayTimer;
	public static int barFrame = 0;
	public static int[][] barColors = { { 3182832, 53488, 15790320, 53488, 3182832 },
			{ 9870080, 13686786, 16776960, 13686786, 9870080 }, { 6767616, 11367168, 16755203, 11367168, 6767616 },
			{ 7602176, 12387075, 16711680, 12387075, 7602176 } };
	public static int keyBits = 0;
	/** Keys pressed this frame */
	public static int keyPressed = 0;
	/** Keys released this frame */
	public static int keyReleased = 0;
	/** Keys held down */
	public static int keyHeld = 0;
	public static String statusText;
	public static Graphics backGraphics = null;
	public static Image image = null;
	public static int repaintFlags = 1;
	public static int bonusPoints;
	public static int redrawFlags;
	public static int shakeTimer;
	public static int gridOffset;
	public static short[] textOffsets;
	public static int scoreDisplay;
	public static int comboTimer;
	public static int bonusMultiplier;
	public static int flashTimer;
	public static int targetScore;
	public static int demoTimer;
	public static int deathCount;
	public static int levelTime;
	public static long totalPlayTime;
	public static int selectionIndex;
	public static long lastTickTime;
	public static int inputDelay;
	public static int lastStage;
	public static int stageCount;
	public static int stageTarget;
	public static int[] queue;
	public static boolean autoPause;
	public static boolean hadDeath;
	public static boolean dying;
	public static long idleTime;
	public static int loadProgress;
	public static short[][][] levelData;
	public static short defaultTile;
	public static Effect[] effects;
	public static int effectCount;
	public static Block[] texts;
	public static int textCount;
	public static int bestCombo;
	public static int bossState;
	public static int combo;
	public static int bonusTimer;
	public static Effect[] bonusEffects;
	public static boolean cursorActive;
	public static int quakeFrame;
	public static long shotTime;
	public static int activeShots;
	public static Effect[] markers;
	public static int markerCount;
	public static int activeSpriteCount;
	public static boolean itemCaught;
	public static int blinkTimer;
	public static int bonusStage;
	public static int laserLevel;
	public static int shotLimit;
	public static int shotsFired;
	public static int gunLevel;
	public static int idleCounter;
	public static int endReason;
	public static byte fadeStep;
	public static int queueSize;
	public static int[][] messageStats;
	public static boolean[] lockedKeys;
	public static Effect[] messageSources;
	public static String[] messageText;
	public static boolean hasDialog;
	public static boolean dialogShown;
	public static int levelIndex;
	public static int[][] colorMap;
	public static int[][] rows;
	public static boolean cheatsEnabled;
	public static int[] backScreens;
	public static int musicTrack;

	private void updateGame() {
		// The countdown stops at -1. It reaches 0 on exactly one frame, which is the frame the
		// final-stage check at the main condition runs without a key press.
		if (inputDelay >= 0) {
			inputDelay--;
		}
		if (shakeTimer > 0) {
			shakeTimer--;
		}
		// The pause key also resets the idle time, but mode 8 cannot be paused.
		if ((keyPressed & 0x100000) != 0) {
			if (gameMode != 8) {
				pauseGame();
			}
			idleTime = 0L;
		}
		if (cheatsEnabled && (keyPressed & 0x10000) != 0) {
			if (powerLevel < 10) {
				powerLevel = 10;
			} else {
				powerLevel = 0;
			}
		}
		// The game pauses once every allowed shot is fired and none is still in flight.
		if ((players[0].flags & 0x2000) != 0 && shotsFired >= shotLimit && activeShots == 0) {
			pauseGame();
		}
		// The block runs unless the final stage is triggered. Through short-circuiting,
		// triggerFinalStage is only evaluated when key 0x80000 is pressed or inputDelay is exactly
		// 0. When it returns true the state has already switched, so only updateOverlay runs.
		if ((keyPressed & 0x80000) == 0 && inputDelay != 0 || !triggerFinalStage()) {
			if (showQueuedMessages()) {
				updateOverlay();
				return;
			}
			if (showQueuedMessages()) {
				updateOverlay();
				return;
			}
			if (cheatsEnabled) {
				if ((keyPressed & 0x40000) != 0) {
					setState(17);
				}
				if ((keyPressed & 0x200) != 0 && lives < 99) {
					lives++;
				} else if ((keyPressed & 0x8000) != 0) {
					addScore(1000000L);
				} else if ((keyPressed & 0x10000) != 0 && canSpend) {
					bossState = 0;
				}
			}
			if (time3 < 0L) {
				SoundPlayer.stopAll();
				setState(33);
				time3 = 0L;
			}
			if (!canSpend) {
				// Play starts with key 0x810 unless the reveal is running. Clearing inputEnabled
				// hides the start prompt.
				if (!cursorActive && (keyPressed & 0x810) != 0) {
					inputEnabled = false;
					canSpend = true;
					lastTickTime = System.currentTimeMillis();
				}
			} else {
				// frameDelta is wall-clock milliseconds since the previous tick. lastTickTime is
				// first set when play starts, so time spent before play is never counted.
				long now = System.currentTimeMillis();
				frameDelta = (int) (now - lastTickTime);
				time3 -= (long) frameDelta;
				// The clock is capped at 599000 ms, which is 9 minutes 59 seconds.
				if (time3 > 599000L) {
					time3 = 599000L;
				}
				levelTime += frameDelta;
				totalPlayTime += (long) frameDelta;
				lastTickTime = now;
			}
			// The counter is incremented before the test, so every 129 frames outside stage 1 each
			// free ball gains 64 speed.
			if (stage != 1 && ++speedUpTimer > 128) {
				if (players[0] != null) {
					for (int i = 0; i < enemyCount; i++) {
						if (!enemies[i].attached) {
							enemies[i].speed += 64;
						}
					}
				}
				speedUpTimer = 0;
			}
			if (combo > bestCombo) {
				bestCombo = combo;
			}
			for (int i = 0; i < enemyCount; i++) {
				if (enemies[i] != null && !enemies[i].attached) {
					enemies[i].maxSpeed = computeScrollSpeed();
				}
			}
			updateInput();
			if ((players[0].flags & 0x20) == 0) {
				if (gameMode != 0) {
					if ((keyHeld & 0x404) != 0) {
						for (int i = 0; i < 2; i++) {
							if (players[i] != null) {
								players[i].move(false);
							}
						}
					} else if ((keyHeld & 0x1008) != 0) {
						for (int i = 0; i < 2; i++) {
							if (players[i] != null) {
								players[i].move(true);
							}
						}
					}
				}
				if ((players[0].flags & 4) != 0 && gunLevel == 3 && System.currentTimeMillis() - shotTime > 300L) {
					prepareShot(0);
					spawnShot(0, 3840);
					if (gunLevel >= 2) {
						spawnShot(0, 1);
						spawnShot(0, 3840);
					}
				}
				if ((players[0].flags & 0x2000) != 0 && laserLevel == 3) {
					spawnShot(2, 0);
				}
				if (canSpend && (keyPressed & 0x810) != 0) {
					// Only the first launch press is recorded. 0 means no press yet.
					if (frameTime == 0L) {
						frameTime = System.currentTimeMillis();
					}
					boolean launched = false;
					// Attached balls are launched first. The player fires only when no ball was
					// attached.
					for (int i = 0; i < enemyCount; i++) {
						if (enemies[i].attached) {
							launched = true;
							enemies[i].launch();
						}
					}
					if (!launched) {
						players[0].fire();
					}
				}
				if (canSpend && (keyHeld & 0x810) != 0) {
					players[0].charge();
				}
				if (canSpend && (keyReleased & 0x810) != 0) {
					players[0].release();
				}
			} else {
				redrawFlags |= 0x50;
				queue[0] = 0;
				idleTime = 0L;
				fadeStep++;
				if (fadeStep == 9) {
					// loseLife sets endReason 3 when lives run out, which ends the game here
					// instead of respawning.
					if (endReason == 3) {
						setState(33);
					} else {
						// 30720 is 120 in 8-bit fixed point, the centre of the 240-pixel screen.
						// The new ball starts attached to player 0 with a third of the scroll
						// speed horizontally.
						enemies[enemyCount] = new Enemy(30720, 68608, computeScrollSpeed() / 3, computeScrollSpeed(), (byte) 0);
						enemies[enemyCount].attached = true;
						enemies[enemyCount].owner = players[0];
						enemies[enemyCount].init();
						spawnCount++;
						enemyCount++;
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
			for (int i = 0; i < enemyCount; i++) {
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
			updateCollisions();
			updatePickups();
			if (gameMode == 8 && players[0] != null && (players[0].flags & 0x20) == 0) {
				boolean hasAttached = false;
				for (int i = 0; i < enemyCount; i++) {
					if (enemies[i].attached) {
						hasAttached = true;
					}
				}
				if (queue[0] == 0 && !hasAttached) {
					// Event 20 is listed for two of the six outcomes, so it is twice as likely as
					// each of the others.
					switch (random(6)) {
						case 0 :
							triggerEvent(20);
							break;
						case 1 :
							triggerEvent(11);
							break;
						case 2 :
							triggerEvent(20);
							break;
						case 3 :
							triggerEvent(9);
							break;
						case 4 :
							triggerEvent(13);
							break;
						case 5 :
							triggerEvent(15);
							break;
						default :
							break;
					}
				}
			}
			if (dying && !hadDeath) {
				updateDeathSequence();
			}
			updateEffects();
			if (gameMode == 8) {
				musicTrack = 3;
			}
			if (!cursorActive && canSpend) {
				updateLasers();
				updateBullets();
				if (bonusEffects != null) {
					for (int i = 0; i < bonusEffects.length; i++) {
						if (bonusEffects[i] != null) {
							bonusEffects[i].tick();
						}
					}
				}
				if (rows != null) {
					for (int i = 0; i < rows.length; i++) {
						updateRow(i);
					}
				}
				updateBonuses();
				updateScore();
				updateFallingEffects();
			}
			// The opening dialog is queued once, as ids 0 and 1. The second message is placed from
			// the first ball's screen row.
			if (!cursorActive && !dialogShown && hasDialog && enemies[0] != null) {
				hasDialog = false;
				queueMessage(5, 103, 230, 192, 0, null);
				queueMessage(5, 280 - (enemies[0].screenY >> 8), 230, 10 + (enemies[0].screenY >> 8), 1, null);
			}
			// This is a swap-remove. The last effect fills the freed slot and i steps back so the
			// moved effect is checked too. Effect order is not kept.
			if (fadeStep == 3) {
				for (int i = 0; i < effectCount; i++) {
					if (effects[i].isFinished()) {
						// The effect's data[0] is an index into texts, so the linked text is
						// cleared along with the effect.
						texts[effects[i].data[0]] = null;
						effects[i] = null;
						effectCount--;
						// move the last effect into the freed slot
						if (i < effectCount) {
							effects[i] = effects[effectCount];
							effects[effectCount] = null;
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
			for (int i = 0; i < enemyCount; i++) {
				if (enemies[i].attached) {
					hasAttached = true;
				}
			}
			if (autoPause && queue[0] == 0 && queue[1] > 0 && !hasAttached) {
				pauseGame();
			}
			// The idle counter is re-armed only when it was disarmed (-1) and few sprites remain.
			if (activeSpriteCount <= 3 && idleCounter < 0 && levelData == null && gameMode != 5) {
				idleCounter = 0;
			}
			if (idleCounter >= 0 && !hasAttached && queue[0] == 0 && queue[1] == 0 && activeSpriteCount > 0) {
				idleCounter++;
				// After 300 idle frames with no attached ball and an empty queue, one item is
				// spawned. Setting the counter to -1 disarms it.
				if (idleCounter >= 300) {
					activeSpriteCount = 2;
					spawnItem(13, 28160, 22784, true);
					idleCounter = -1;
				}
			}
			if (gameOver) {
				updateGameOver();
			}
			if (gameMode == 5) {
				updateStoryMode();
			} else if (gameMode == 2) {
				updateBikeMode();
			} else if (gameMode == 0) {
				updateSecondPaddle();
			}
			if (!cursorActive) {
				for (int i = 0; i < textCount; i++) {
					if (texts[i] != null) {
						texts[i].update();
					}
				}
			}
			if (bonusEffects != null) {
				for (int i = 0; i < bonusEffects.length; i++) {
					if (bonusEffects[i] != null && bonusEffects[i].data[15] != 0) {
						bonusEffects[i].animate();
					}
				}
			}
			// A value of 0 or more is a pending level load. -1 means none is pending.
			if (defaultTile >= 0) {
				loadLevel(defaultTile);
				defaultTile = -1;
			}
			updateScroll();
			return;
		}
		updateOverlay();
	}

	private static void updateSecondPaddle() {
		if (players[2] != null) {
			if ((keyHeld & 0x200080) != 0) {
				players[2].move(false);
			} else if ((keyHeld & 0x400200) != 0) {
				players[2].move(true);
			}
			if ((keyHeld & 0x20000) != 0) {
				players[0].move(false);
			} else if ((keyHeld & 0x40000) != 0) {
				players[0].move(true);
			}
			players[2].update();
			if (enemyCount > 0) {
				for (int i = 0; i < enemyCount; i++) {
					if (enemies[i] != null && enemies[i].dy < 0) {
						if (enemies[i].hitSides[2]
								&& enemies[i].bounceOff(players[2], (enemies[i].x - players[2].x) * 2 * enemies[i].maxSpeed / players[2].width, false)) {
							players[2].hit = true;
							players[2].hitFrames = 3;
							players[2].dir = -1;
						}
						// A ball whose bottom edge is above 9984 is removed by moving the last
						// ball into its slot. Stepping i back re-checks the moved ball.
						if (enemies[i].y + enemies[i].size < 9984) {
							enemies[i] = null;
							enemies[i] = enemies[enemyCount - 1];
							i--;
							enemyCount--;
						}
					}
				}
			}
			// The round ends only once all balls are gone and neither paddle is already in its
			// death sequence.
			if (enemyCount == 0 && (players[0].flags & 0x20) == 0 && (players[2].flags & 0x20) == 0) {
				players[2].addFlag(32);
				players[0].addFlag(32);
				resetLevel();
				loseLife();
				finished3 = true;
				canSpend = false;
				return;
			}
			if ((players[2].flags & 0x20) != 0 && fadeStep == 9) {
				players[2].reset();
				players[2].flags = 1;
				players[2].x = 30720;
				players[2].animState = 3;
			}
		}
	}

	private static void updateFallingEffects() {
		itemCaught = false;
		for (int i = 0; i < effectCount; i++) {
			effects[i].update();
			// 81920 is 320 in 8-bit fixed point, so effects are dropped once they pass the bottom
			// of the 320-pixel screen.
			if (effects[i].data[2] > 81920) {
				texts[effects[i].data[0]] = null;
				effects[i] = null;
				effectCount--;
				// move the last effect into the freed slot
				if (i < effectCount) {
					effects[i] = effects[effectCount];
					effects[effectCount] = null;
					i--;
				}
			}
		}
		if (itemCaught) {
			showPopup(getText(565), 10, 0, false, players[0]);
		}
	}

	private static void drawSecondPaddles(Graphics g) {
		if ((players[2].flags & 0x20) != 0) {
			if (fadeStep < 3) {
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
		drawBackground(g);
		g.setClip(0, 0, 240, 320);
		// The prompt is visible on 4 of every 8 frames while input is still enabled.
		if (inputEnabled && !cursorActive && blinkTimer % 8 < 4) {
			try {
				sprites[1].drawString(new String(getTextBytes(105), "UTF-8"), 120, 305, 3);
			} catch (Exception e) {}
		}
		drawSprites(g, false);
		drawBorder(g);
		drawHud(g);
		g.setClip(0, 0, 240, 320);
		drawScore(g);
		drawLives(g);
		drawTimer(g);
		if (gameMode == 5) {
			drawStoryLayer(g);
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
				if (flickerTimer % (random(4) + 1) < 1) {
					alpha = 96 + random(64);
				}
			}
			if (barFrame % 20 == 2 && random(2) == 1) {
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
		// Paddles, balls, foreground and messages are drawn after the HUD, so they appear on top
		// of it.
		if ((players[0].flags & 0x20) != 0) {
			if (fadeStep < 3) {
				players[0].drawExplosion();
			}
		} else {
			for (int i = 0; i < 2; i++) {
				if (players[i] != null) {
					players[i].draw(g, false);
				}
			}
		}
		for (int i = 0; i < enemyCount; i++) {
			if (enemies[i] != null) {
				enemies[i].draw(g, i);
			}
		}
		g.setClip(0, 0, 240, 320);
		drawForeground(g);
		drawMessages(g);
		repaintFlags = 1;
	}

	private static boolean isFinalStage() {
		// The final stage is bonus stage 14, reached with lives left.
		if (bonusStage == 14 && lives > 0) {
			return true;
		}
		return false;
	}

	private static boolean triggerFinalStage() {
		if (!isFinalStage()) {
			return false;
		}
		lastStage = -1;
		SoundPlayer.stopAll();
		sprites[1].setColor(colorMap[levelIndex][3]);
		sprites[2].setColor(colorMap[levelIndex][3]);
		switchScreen(backScreens);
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
		if (gameMode != 0 && gameMode != 5 && enemyCount == 0 && (players[0].flags & 0x20) == 0) {
			if (gameOver) {
				if (stage != 7) {
					players[0].addFlag(32);
					resetLevel();
					keyState = 0;
					if (gameMode == 3) {
						// In mode 3 a lost ball costs 10 seconds instead of a life.
						time3 -= 10000L;
						if (time3 < 0L) {
							setState(33);
							time3 = 0L;
						}
					} else {
						loseLife();
					}
				}
			} else {
				if (bossState != 0) {
					repaintFlags |= 4;
					if (gameMode == 3) {
						time3 -= 10000L;
						if (time3 <= 0L) {
							setState(33);
							time3 = 0L;
						}
					} else {
						loseLife();
					}
					frame = 0;
					bonusCounter = computeScrollSpeed();
					running = false;
					currentSpeed = 1408;
					frameTime = 0L;
				}
				finished3 = true;
				players[0].flags &= ~0x2b8e;
				players[0].addFlag(32);
				resetLevel();
				canSpend = false;
			}
			// Lives are checked after loseLife, so the last life ends the game on this same frame.
			if (lives <= 0) {
				System.out.println("ALl lifes are gone...");
				resetLevel();
				setState(33);
				return;
			}
			if (gameMode == 3 && time3 <= 0L) {
				endReason = 3;
			}
		}
	}

	private static void updateActiveCount() {
		if (!gameOver && gameMode != 2) {
			activeSpriteCount = 0;
			for (int i = 0; i < textCount; i++) {
				if (texts[i] != null && texts[i].required) {
					activeSpriteCount++;
				}
			}
			if (activeSpriteCount == 0 && defaultTile < 0 && gameMode != 5) {
				boolean hasMarker = false;
				for (int i = 0; i < markerCount; i++) {
					if (markers[i] != null && markers[i].data[0] >= 51) {
						hasMarker = true;
					}
				}
				if (!hasMarker) {
					setState(18);
				}
			}
			return;
		}
		activeSpriteCount = 5;
	}

	public static void resetLevel() {
		endReason = -1;
		fadeStep = 0;
		hadDeath = false;
		finished3 = true;
		for (int i = 0; i < enemies.length; i++) {
			if (enemies[i] != null) {
				enemies[i] = null;
			}
		}
		enemyCount = 0;
		players[0].reset();
		if (!gameOver2) {
			// The second player survives a reset only while gameOver2 is set.
			players[1] = null;
		}
	}

	public static void loseLife() {
		deathCount++;
		canSpend = false;
		lives--;
		repaintFlags |= 4;
		if (lives <= 0) {
			System.out.println("ALl lifes are gone...11111111111111");
			endReason = 3;
		}
		SoundPlayer.play(10, 1);
	}

	private static void drawSprites(Graphics g, boolean drawTrails) {
		g.setClip(0, 0, 240, 320);
		if (cursorActive && bonusStage != 24) {
			try {
				backGraphics.setClip(0, 0, 240, 49 + quakeFrame * 10);
				backGraphics.drawImage(image, 5, 39, 0);
				backGraphics.setClip(0, 0, 240, 320);
			} catch (Exception e) {}
		}
		if (drawTrails) {
			for (int i = 0; i < textCount; i++) {
				if (texts[i] != null) {
					texts[i].preserve_mem = true;
					texts[i].draw(g);
					// Destroyed texts are nulled here without lowering textCount, so every loop
					// over texts must skip nulls.
					if (texts[i].hitPoints == 0 && texts[i].destroyed) {
						texts[i] = null;
					}
				}
			}
		} else {
			for (int i = 0; i < textCount; i++) {
				if (texts[i] != null) {
					texts[i].draw(g);
					if (texts[i].hitPoints == 0 && texts[i].destroyed) {
						texts[i] = null;
					}
				}
			}
			for (int i = 0; i < effectCount; i++) {
				effects[i].draw(g);
			}
		}
		if (cursorActive) {
			// The reveal grows 10 pixels per frame while quakeFrame rises. It ends once quakeFrame
			// exceeds bonusTimer. In bonus stage 24 quakeFrame does not advance.
			backGraphics.setClip(0, 0, 240, 39 + quakeFrame * 10);
			g.setClip(0, 0, 240, 39 + quakeFrame * 10);
		}
		for (int i = 0; i < _enemyCount; i++) {
			enemies2[i].draw(g);
		}
		if (cursorActive) {
			for (int i = 0; i < textCount; i++) {
				if (texts[i] != null) {
					texts[i].preserve_mem = true;
				}
			}
			g.setClip(5, 0, 230, 320);
			sprites[54].drawFrame(0, 120, 39 + quakeFrame * 10, 0);
			if (bonusStage != 24) {
				quakeFrame++;
			}
			if (quakeFrame > bonusTimer) {
				cursorActive = false;
			}
		}
		g.setClip(0, 0, 240, 320);
		backGraphics.setClip(0, 0, 240, 320);
	}

	public static void initMessages() {
		queueSize = 0;
		hasDialog = true;
		// There are 59 message ids, and the queue holds at most 10 messages at a time.
		messageStats = new int[10][];
		lockedKeys = new boolean[59];
		messageSources = new Effect[59];
		messageText = new String[59];
		for (int i = 0; i < 59; i++) {
			lockedKeys[i] = false;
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

	public static void queueMessage(int style, int top, int width, int height, int messageId, Effect source) {
		// Messages are only queued in mode 9. Each id is queued at most once, because lockedKeys
		// marks it.
		if (!lockedKeys[messageId] && gameMode == 9) {
			// Ids below 54 are dropped while a game over or a dialog is pending or shown.
			if (messageId < 54 && (gameOver || hasDialog || dialogShown)) {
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
			messageStats[queueSize] = new int[5];
			messageStats[queueSize][0] = style;
			messageStats[queueSize][1] = top;
			messageStats[queueSize][2] = width;
			messageStats[queueSize][3] = height;
			try {
				short[] lines = sprites[1].wrapText(messageText[queueSize].getBytes("UTF-8"), 230);
				sprites[1].reset();
				// total text height: line count times line pitch
				messageStats[queueSize][4] = lines[0] * (sprites[1].getLineHeight() + sprites[1].lineSpacing);
			} catch (Exception e) {}
			messageSources[queueSize] = source;
			lockedKeys[messageId] = true;
			queueSize++;
			return;
		}
	}
}
