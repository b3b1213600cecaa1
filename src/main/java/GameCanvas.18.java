import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable
{
	private static void paintStatus(Graphics g)
	{
		if (SoundPlayer.isPlaying(12))
			SoundPlayer.stop();

		if (bottomBarShown)
		{
			g.setColor( cursorA << 24 | 0 );
			g.fillRect(0, 0, 240, 320);
		}
		else
		{
			g.drawImage(backBuffer, 0, 0, 20);
		}

		if (buttonState == 2)
		{
			drawProgressBar(g, 1, 0, 200, 150, false, false);
		}
		else if (buttonState == 1)
		{
			drawProgressBar(g, 1, 0, 204, 148, false, false);
		}
		else
		{
			drawProgressBar(g, 1, 0, 180, 160, false, false);
		}

		sprites[1].setFont(2);

		if (buttonState == 1)
		{
			buttonX = 12;
			buttonY = 114;
		}

		drawCentered(g, 53, 3);

		if (buttonState == 1)
		{
			drawPageText(g);
			return;
		}

		if (buttonState == 0)
		{
			drawLongPage(g);
			return;
		}

		drawStats(g);
	}

	private void updateTimers()
	{
		// Message positions are in 1/256 units: 0x180 reveals 1.5 more characters per update
		// (buttonWidth >> 8 is the character count).
		buttonWidth += 0x180;

		if (difficulty5 % 7 == 0 && gameMode == 9)
			cursorCol = 3;
		else if (gameMode != 9 && gameMode != 7)
			cursorCol = 47;

		if (!finished)
		{
			screenOffsetY = (int)(screenOffsetY + frameDelta / 2L);

			if (screenOffsetY > 0)
				screenOffsetY = 0;
		}

		// For the first 10 ticks the panel only slides in; text paging and key handling start
		// after that.
		if (animTick > 10)
		{
			// Keys are ignored until a full second has elapsed, so a key still held from the
			// previous screen does not skip the message.
			if (elapsedMillis < 1000L)
				return;

			if ((keyState & 0x100000) != 0)
			{
				if (gameMode != 9 && gameMode != 7)
				{
					menuChoice = 2;
					setState(1);
				}
			}
			else if ((keyState & 0x80810) != 0)
			{
				// Pages hold 10 lines and lineBreaks has two entries per line, so index page*20-1
				// is the last entry of the previous page; lineBreaks[0] is compared as the line
				// count.
				int slideEnd = 0;

				if (messageCount == 1)
					slideEnd = lastMessage.length();
				else if (Sprite.lineBreaks[0] < (messageTimer + 1) * 10)
					slideEnd = lastMessage.length() - Sprite.lineBreaks[messageTimer * 10 * 2 - 1];
				else
					slideEnd = Sprite.lineBreaks[(messageTimer + 1) * 10 * 2 - 1];

				// A confirm while text is still appearing shows all of it at once; a second
				// confirm moves to the next page.
				if (buttonWidth >> 8 < slideEnd)
				{
					buttonWidth = lastMessage.length() << 8;
				}
				else
				{
					buttonWidth = 0;
					++messageTimer;

					// After the last page the panel slides out, and it leaves no sooner than 500
					// ms.
					if (messageTimer == messageCount)
					{
						finished = true;

						if (delay <= 0)
							delay = 500;
					}
				}

				// -1 sets every flag, which paintResult's test treats as a full redraw.
				redrawFlags = -1;
			}
		}
		else
		{
			buttonHeight -= buttonCol;
			buttonRow += buttonHover;
			redrawFlags = -1;
		}

		// Finishing runs the slide-in motion backwards; once delay counts down past zero, the
		// state switches to rowHeight.
		if (finished)
		{
			buttonRow -= buttonHover;
			buttonHeight += buttonCol;
			screenOffsetY -= (int)(frameDelta / 2L);

			if (delay > 0)
			{
				delay = (int)(delay - frameDelta);

				if (delay <= 0)
					setState(rowHeight);
			}
		}
	}

	private static void paintResult(Graphics g)
	{
		// ~0 masks nothing, so any nonzero flag triggers the redraw.
		if ((redrawFlags & ~0) != 0)
		{
			g.drawImage(backBuffer, 0, 0, 20);

			drawProgressBar(g, 0, 0, 80, 60, false, true);

			paintBackdrop(g);

			if (gameMode == 9 || gameMode == 10)
			{
				g.setColor(barColor);
				g.fillRect(0, 250, 240, 53);
				sprites[5].drawFrame(g, 14, 120, 250, 0);
				sprites[2].drawText(getTextBytes(95 + levelIndex), screenOffsetY, 263, 6);
				paintSlotIcons(g, screenOffsetY + 30, levelIndex, 210);
			}

			drawCentered(g, cursorCol, cursorRow);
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
		Sprite.drawBackground(g);
		g.setClip(0, 0, 240, 320);
		// positions are kept in 1/256 pixel units
		g.drawImage(bgImage, buttonHeight >> 8, 320, 40);
	}

	private static void paintText()
	{
		try
		{
			byte[] msg = lastMessage.getBytes("UTF-8");
			sprites[1].setColor(colorMap[levelIndex][3]);
			sprites[1].setFont(3);
			Sprite.lineBreaks = sprites[1].wrapText(msg, 140);
			short offset = 0;

			if (messageTimer != 0)
				offset = Sprite.lineBreaks[messageTimer * 10 * 2 - 1];

			// Draws 10 lines starting at this page's first line, cut off after offset + revealed
			// characters.
			sprites[1].drawTextLines(msg, Sprite.lineBreaks, 10, (buttonRow >> 8) + 30, messageTimer * 10, 10, 20, offset + (buttonWidth >> 8));
		}
		catch (Exception e)
		{
			return;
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

		if (currentIds != creditsLayout && currentIds == gameScreen)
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
		sprites[1].resetStyle();
		short[] offsets = sprites[1].wrapText(cachedText, 140);
		sprites[1].setFont(1);
		// Box height is 10 plus one line pitch per wrapped line, e.g. font 12, spacing 2, 3 lines
		// gives 10 + 14*3 = 52.
		int textHeight = 10 + (sprites[1].fontHeight + sprites[1].getLineSpacing()) * offsets[0];
		drawTextBox(g, 140, textHeight);

		// Leaving out the text on every fifth tick makes it blink.
		if (animTick % 5 == 0)
			return;

		sprites[1].paintTextLines(g, cachedText, offsets, 120, 160, 0, -1, 3);
	}

	private static void checkPageEnd()
	{
		if (animTick == 1 && messageVisible)
			messageVisible = false;

		// Keys are ignored for the first 5 ticks so the key that opened the page does not close
		// it; after 100 ticks the page closes anyway.
		if (animTick < 5)
			return;

		if (keyState != 0 || animTick > 100)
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
				currentPlayer = 2 + itemState[option];
				break;
			case 2:
				if (itemState[option] == 0)
				{
					maxTimer = 25000L;
					break;
				}

				if (itemState[option] == 1)
				{
					maxTimer = 25000L;
					break;
				}

				if (itemState[option] == 2)
				{
					maxTimer = 30000L;
					break;
				}

				if (itemState[option] == 3)
					maxTimer = 1471228928L;

				break;
			case 3:
				autoFire = false;

				if (itemState[option] == 1)
					autoFire = true;

				break;
			case 5:
				comboCount = itemState[option];
				break;
			case 6:
				if (itemState[option] == 0)
				{
					dataBase = 1;
					break;
				}

				if (itemState[option] == 1)
				{
					dataBase = 2;
					break;
				}

				if (itemState[option] == 2)
				{
					dataBase = 4;
					break;
				}

				if (itemState[option] == 3)
					dataBase = 30;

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
				bonusStage = itemState[option];

				switch (bonusStage)
				{
					case 0:
						dataMode = 3;
						break;

					case 1:
						dataMode = 6;
						break;

					case 2:
					case 3:
						dataMode = 8;
						break;
				}

				break;
			case 10:
				if (itemState[option] == 0)
				{
					difficulty2 = 1;
					break;
				}

				if (itemState[option] == 1)
				{
					difficulty2 = 2;
					break;
				}

				if (itemState[option] == 2)
				{
					difficulty2 = 4;
					break;
				}

				if (itemState[option] == 3)
					difficulty2 = 30;

				break;
			case 12:
				dropRate = 2 + itemState[option];
				break;
			case 13:
				difficulty4 = itemState[option];
				break;
		}
	}

	/**
	 * Ids 14 and 15 raise currentLevel by 1 and 5, capped at 99. Other ids raise their own level
	 * up to itemStats[id][2]. lastTick works as the balance: cost is itemStats[id][3+level]*1000,
	 * and timers[15] adds up what was spent.
	 */
	private static boolean tryUnlock(int id, boolean apply)
	{
		boolean canUnlock = false;
		long costTimestamp = 0L;

		if (id == 14)
		{
			if ((costTimestamp = unlockCost(id, 0)) >= 0L)
			{
				if (currentLevel < 99)
				{
					canUnlock = true;

					if (apply)
					{
						lastTick = costTimestamp;
						++currentLevel;

						if (currentLevel > 99)
							currentLevel = 99;

						timers[15] += itemStats[id][3] * 1000;
					}
				}
			}
		}
		else if (id == 15)
		{
			if ((costTimestamp = unlockCost(id, 0)) >= 0L)
			{
				if (currentLevel < 99)
				{
					canUnlock = true;

					if (apply)
					{
						lastTick = costTimestamp;
						currentLevel += 5;

						if (currentLevel > 99)
							currentLevel = 99;

						timers[15] += itemStats[id][3] * 1000;
					}
				}
			}
		}
		else if (itemState[id] < itemStats[id][2])
		{
			if ((costTimestamp = unlockCost(id, itemState[id])) >= 0L)
			{
				canUnlock = true;

				if (apply)
				{
					lastTick = costTimestamp;
					timers[15] += itemStats[id][3 + itemState[id]] * 1000;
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
	private static long unlockCost(int option, int level)
	{
		int minUnlocked = itemStats[option][6 + level];
		int unlockedCount;

		if ((unlockedCount = countUnlocked()) < minUnlocked)
			return -1L;

		return lastTick - itemStats[option][3 + level] * 1000;
	}

	private static void updateMenu()
	{
		// creditsStep animates a slide: positive toward the previous entry, negative toward the
		// next, changing the index once its size passes 60. With frameDelta 50 it grows by 10 per
		// update and passes 60 on the seventh.
		if (creditsStep > 0)
		{
			creditsStep = (int)(creditsStep + frameDelta / 5L);

			if (creditsStep > 60)
			{
				if (introCount == 1)
				{
					// Adding length-1 steps back one with wraparound and keeps the % result from
					// going negative.
					introStep2 = (introStep2 + groupSizes.length - 1) % groupSizes.length;
				}
				else if (introCount == 2)
				{
					introTimer = (introTimer + itemIndices[introStep2].length - 1) % itemIndices[introStep2].length;
				}

				creditsStep = 0;
			}
		}

		if (creditsStep < 0)
		{
			creditsStep = (int)(creditsStep - frameDelta / 5L);

			if (creditsStep < -60)
			{
				if (introCount == 1)
				{
					introStep2 = (introStep2 + 1) % groupSizes.length;
				}
				else if (introCount == 2)
				{
					introTimer = (introTimer + 1) % itemIndices[introStep2].length;
				}

				creditsStep = 0;
			}
		}

		// introCount is the menu level: 0 intro, 1 group choice, 2 item choice, 3 purchase
		// confirm.
		switch (introCount)
		{
			case 0:
				if (creditsCount > 0)
					creditsCount = (int)(creditsCount + frameDelta / 10L * 240L / 240L);

				if (((keyState & 0x80810) != 0 || (keyState & 524288) != 0) && creditsCount == 0)
					creditsCount = (int)(creditsCount + frameDelta / 10L * 240L / 240L);

				if ((keyState & 1048576) != 0)
					setState(26);

				if (creditsCount < 30)
					return;

				creditsCount = 30;
				introCount = 1;
				break;

			case 1:
				if (creditsStep == 0)
				{
					if ((keyState & 4104) != 0)
					{
						if (introStep2 < groupSizes.length - 1)
							creditsStep = (int)(creditsStep - frameDelta / 5L);
					}

					if ((keyState & 1028) != 0)
					{
						if (introStep2 > 0)
							creditsStep = (int)(creditsStep + frameDelta / 5L);
					}

					if ((keyState & 0x80810) != 0 || (keyState & 524288) != 0)
						introCount = 2;
				}

				if ((keyState & 1048576) == 0)
					return;

				setState(26);
				break;

			case 2:
				if (creditsStep == 0)
				{
					if ((keyState & 4104) != 0)
					{
						if (introTimer < itemIndices[introStep2].length - 1)
							creditsStep = (int)(creditsStep - frameDelta / 5L);
					}

					if ((keyState & 1028) != 0)
					{
						if (introTimer > 0)
							creditsStep = (int)(creditsStep + frameDelta / 5L);
					}

					if ((keyState & 0x80810) != 0 || (keyState & 524288) != 0)
					{
						if (tryUnlock(itemIndices[introStep2][introTimer], false))
						{
							introCount = 3;
							// The confirm dialog starts on row 1, so a confirm pressed straight
							// away does not buy; only row 0 buys.
							choiceRow = 1;
						}
					}
				}

				if ((keyState & 1048576) == 0)
					return;

				introTimer = 0;
				introCount = 1;
				break;

			case 3:
				if ((keyState & 257) != 0)
					choiceRow = 0;
				else if ((keyState & 16386) != 0)
					choiceRow = 1;

				if ((keyState & 0x80810) != 0 || (keyState & 524288) != 0)
				{
					if (choiceRow == 0)
						tryUnlock(itemIndices[introStep2][introTimer], true);

					introCount = 2;
				}

				if ((keyState & 1048576) == 0)
					return;

				introCount = 2;
				break;
		}
	}

	public static String version = "x.x.x";
	public static boolean[] unlocked;
	public static int pickupCount;
	public static int iconTimer = 0;
	public static int difficulty5;
	public static Sprite[] sprites;
	public static byte currentLevel;
	public static byte gameMode;
	public static long lastTick = 0L;
	public static int rowHeight = 16;
	public static int dropRate = 2;
	public static byte difficulty2 = 1;
	public static byte stageFlag;
	public static byte maxEnergy = 1;
	public static int collisionFlag = 0;
	public static int keyState = 0;
	public static Image backBuffer = null;
	public static Graphics backGraphics = null;
	public static int redrawFlags;
	public static int bounceCount;
	public static int baseSpeed = 1408;
	public static byte[] itemState;
	public static int kills;
	public static int labelTimer;
	public static int particleCount;
	public static int elapsed;
	public static int cooldown;
	public static int cursorFrame;
	public static long[] timers;
	public static long elapsedMillis;
	public static long frameDelta;
	public static int currentPlayer;
	public static boolean autoFire;
	public static long maxTimer;
	public static Effect[] achievements;
	public static int animFrame;
	public static int backType;
	public static int frame;
	public static int phase;
	public static int frame2;
	public static int phase2;
	public static int animTick;
	public static int bonusStage;
	public static int dataMode;
	public static int comboCount;
	public static int dataBase;
	public static byte difficulty4;
	public static int levelIndex;
	public static int screenOffsetY;
	public boolean finished = false;
	public static boolean bottomBarShown;
	public static int barColor;
	public static int menuChoice;
	public static int[][] colorMap;
	public static int[][] itemStats;
	public static int[] gameScreen;
	public static int[] creditsLayout;
	public static int[] currentIds;
	public static int delay;
	public static int cursorA;
	public static int cursorCol;
	public static int cursorRow;
	public static int buttonState;
	public static int buttonX;
	public static int buttonY;
	public static int buttonWidth;
	public static int buttonHeight;
	public static int buttonRow;
	public static int buttonCol;
	public static int buttonHover;
	public static String lastMessage;
	public static int messageTimer;
	public static int messageCount;
	public static Image bgImage;
	public static byte[] cachedText;
	public static boolean messageVisible;
	public static int introStep2;
	public static int introTimer;
	public static int introCount;
	public static int creditsStep;
	public static int choiceRow;
	public static int creditsCount;
	public static int[] groupSizes;
	public static int[][] itemIndices;
	public static int difficulty;
}
