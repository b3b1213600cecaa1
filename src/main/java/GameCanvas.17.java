import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
	public static String version = "x.x.x";
	public static boolean introSequence = false;
	public static boolean[] unlocked;
	public static int gameMode;
	public static int frameCounter = 0;
	public static int subState = 0;
	public static Sprite[] sprites;
	public static int defaultCount = 2;
	public static byte selectedOption = 0;
	public static int keyState = 0;
	public static Image backBuffer = null;
	public static Graphics bufferGraphics = null;
	public static Image cachedImage = null;
	public static int offsetX;
	public static int offsetY;
	public static int limitX;
	public static int limitY;
	public static int worldWidth = 2048;
	public static int worldHeight = 1408;
	public static int scrollX;
	public static int scrollY;
	public static int[] bounds = { 0, 0, 0, 0 };
	public static int tick;
	public static long[] timers;
	public static long menuTime;
	public static Actor[] actors;
	public static int commandCode;
	public static int pendingAction;
	public static int scrollDelay;
	public static Actor[] titleActors;
	public static int titleActorCount;
	public static boolean hasHint;
	public static int loadedBank;
	public static int animTick;
	public static int statusBarColor;
	public static boolean loadingPending;
	public static int[] hudLayout;
	public static int[] helpIds;
	public static int bounceOffset;
	public static int arrowPress;
	public static int[] gameScreen;
	public static int hudTimer;
	public static int direction;
	public static int[] currentIds;
	public static int selectedIndex;
	public static int firstLine;
	public static int hudSize;
	public static int itemCount;
	public static int fadeTimer;
	public static boolean canPush;
	public static boolean creditsShown;
	public static int cursorCol;
	public static int cursorRow;
	public static int levelMarks;
	public static int buttonCount;
	public static int buttonIndex;
	public static int buttonState;
	public static int buttonX;
	public static int buttonY;

	/**
	 * Draws one menu frame from the id list in currentIds. Slot 0 holds the title id, slots 1 to
	 * length-3 hold the entries, and the last two slots are not drawn as entries.
	 */
	private static void drawScreen(Graphics g, boolean useBuffer) {
		handleCommand();

		// While a load is pending on the first tick, only the status bar is drawn and the rest of
		// the frame is skipped.
		if (animTick == 0 && loadingPending) {
			g.setColor(statusBarColor);
			g.fillRect(0, 305, 240, 15);
			sprites[5].paintFrame(g, 14, 120, 305, 0);
			sprites[1].drawString(getTextBytes(110), 120, 312, 3);
			return;
		}

		if (useBuffer) {
			// The title menu repaints a flat background instead of copying the back buffer.
			if (currentIds != hudLayout) {
				g.drawImage(backBuffer, 0, 0, 20);
			} else {
				g.setClip(0, 0, 240, 320);
				g.setColor(0x120845);
				g.fillRect(0, 0, 240, 320);
			}
		}

		g.setClip(0, 0, 240, 320);

		Sprite.clearBackground(g);

		int text_color = getColorIndex();
		int menu_center = getDifficulty();
		sprites[1].setSpacing(10);
		int item_height = sprites[1].spacing + sprites[1].getHeight() + 3;
		// Example: with spacing 10 and a font height of 12, each row is 25 px, so 4 rows make
		// 4*25-10 = 90 px.
		int list_height = itemCount * item_height - sprites[1].spacing;

		if (itemCount > hudSize) {
			list_height = hudSize * item_height - sprites[1].spacing;
		}
		// A title id of 3 means the menu has no title, so no 10 px gap and no title height are
		// added.
		if ((currentIds[0] & 0xffff) != 3) {
			list_height += 10;
		}

		int rowY = menu_center - list_height / 2;
		int other_height = 0;
		if ((currentIds[0] & 0xffff) != 3) {
			other_height = sprites[1].layoutText(loadStringBytes(currentIds[0]), 120)[0]
					* (sprites[1].spacing + sprites[1].getHeight());
		}

		// title sequence, timed by menuTime
		if (currentIds == hudLayout) {
			// The frame of sprite 6 is changed for the title pieces and restored afterwards, so
			// other users of sprite 6 keep their frame.
			int savedFrame = sprites[6].currentFrame;
			sprites[6].setFrame(10);
			if (menuTime < 1000L) {
				// During the first second the offset is negative. At menuTime 0, piece 30 starts
				// at x -100 and piece 31 at x 340, and both reach 0 and 240 at 1000 ms. Piece 32
				// moves twice as fast, from x 320 to 120.
				sprites[6].paintFrame(g, 30, 0 + (int) ((menuTime - 1000L) / 10L), 55, 0);
				sprites[6].paintFrame(g, 31, 240 - (int) ((menuTime - 1000L) / 10L), 55, 0);
				if (!introSequence) {
					sprites[6].paintFrame(g, 32, 120 - (int) ((menuTime - 1000L) / 5L), 320, 0);
				}
			} else {
				sprites[6].paintFrame(g, 30, 0, 55, 0);
				sprites[6].paintFrame(g, 31, 240, 55, 0);
				if (!introSequence) {
					sprites[6].paintFrame(g, 32, 120, 320, 0);
				}
			}
			sprites[6].setFrame(savedFrame);
		}

		if (currentIds == hudLayout) {
			if (introSequence) {
				if (titleActors != null) {
					for (int i = 0; i < titleActorCount; i++) {
						titleActors[i].draw(g);
					}
				}
				if (menuTime > 1000L) {
					// Text 153 is steady from 1 to 2 s and then only drawn in the second half of
					// each 500 ms here. The later block draws it in the first half, so it
					// alternates between lying under and over the menu frame.
					if (menuTime <= 2000L || menuTime % 500L >= 250L) {
						sprites[2].drawString(getTextBytes(153), 120, 145, 3);
					}
					// Texts 560 and 522 show under the frame only during their own one-second
					// window. After that the later block draws them on top.
					if (menuTime <= 3000L && menuTime > 2000L) {
						short[] lines = sprites[1].layoutText(loadStringBytes(560), 220);
						sprites[1].drawText(g, loadStringBytes(560), lines, 120, 165, 0, -1, 17);
					}
					if (menuTime <= 4000L && menuTime > 3000L) {
						sprites[2].drawString(getTextBytes(522), 120, 215, 3);
					}
				}
				// In the intro the frame is 60 px taller and centred 30 px lower, to hold the
				// intro texts.
				drawMenuFrame(g, -2, -2, list_height + 34 + other_height + 60, menu_center + 30, false, false);
				if (menuTime > 1000L) {
					drawCursor(g, 3, 29);
				}
			} else {
				drawMenuFrame(g, -2, -2, list_height + 34 + other_height, menu_center, false, false);
			}
		} else if (currentIds == helpIds) {
			drawMenuFrame(g, 1, 0, 240, 150, false, false);
		} else {
			drawMenuFrame(g, 1, 0, list_height + 34 + other_height, menu_center, false, false);
		}

		if (currentIds == hudLayout) {
			if (menuTime < 1000L) {
				// The logo drops from y -50 to 0 over the first second (1000 / 20 = 50).
				sprites[19].paintFrame(g, 0, 120, (int) (-50L + menuTime / 20L), 0);
			} else {
				sprites[19].paintFrame(g, 0, 120, 0, 0);
			}
		}

		// Titles and entries appear only once the fade is over and the first second has passed.
		if (fadeTimer <= 0 && menuTime >= 1000L) {
			if (currentIds == hudLayout && introSequence) {
				if (menuTime > 2000L && menuTime % 500L < 250L) {
					sprites[2].drawString(getTextBytes(153), 120, 145, 3);
				}
				try {
					if (menuTime > 3000L) {
						short[] lines = sprites[1].layoutText(loadStringBytes(560), 220);
						sprites[1].drawText(g, loadStringBytes(560), lines, 120, 165, 0, -1, 17);
					}
					if (menuTime > 4000L) {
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
				sprites[2].setSpacing(10);
				byte[] titleBytes = loadStringBytes(currentIds[0]);
				Sprite.clearBackground(g);
				short[] lines = sprites[2].layoutText(titleBytes, 120);
				int title_height = lines[0] * (sprites[2].spacing + sprites[2].getHeight());
				rowY -= title_height / 2;
				sprites[2].drawText(titleBytes, lines, text_color, rowY, 0, -1, 3);
				rowY += title_height;
				rowY += 10;
			}
			rowY += sprites[1].getHeight() / 2;
			int c = 1;
			// When there are more entries than hudSize, only a window of hudSize entries starting
			// at firstLine is shown. For example, firstLine 3 and hudSize 4 give entries 3 to 6.
			int max_line_length = currentIds.length - 3;
			if (itemCount > hudSize) {
				c = firstLine;
				max_line_length = c + hudSize - 1;
			}

			maxTextWidth(1, currentIds);

			hasHint = false;

			// sg counts drawn rows, so hidden entries leave no gap in the list.
			int sg = 1;
			String e2Text = null;

			for (int i = c; i <= max_line_length; ++i) {
				// entries flagged 0x20000 are not shown
				if ((currentIds[i] & 0x20000) != 0) {
					// Each hidden entry in a scrolled list widens the window by one, so hudSize
					// entries still show. It does this without checking the end of the array.
					if (itemCount > hudSize) {
						++max_line_length;
					}
				} else {
					int savedFrame = sprites[8].currentFrame;
					if (i == selectedIndex) {
						// Entries flagged 0x10000 use alternate sprite frames and a red marker.
						if ((currentIds[selectedIndex] & 0x10000) != 0) {
							sprites[8].setFrame(9);
						}
						sprites[8].paintFrame(g, 0, text_color, rowY + (sg - 1) * item_height, 0);

						sprites[8].setFrame(savedFrame);

						int upY = rowY + (sg - 1) * item_height - (item_height >> 1);
						if (arrowPress >= 0 && direction == -1) {
							sprites[8].paintFrame(g, 13, 210, upY, 0);
						} else {
							sprites[8].paintFrame(g, 9, 210, upY - bounceOffset, 0);
						}
						int downY = rowY + (sg - 1) * item_height + (item_height >> 1);
						if (arrowPress >= 0 && direction == 1) {
							sprites[8].paintFrame(g, 14, 210, downY, 0);
						} else {
							sprites[8].paintFrame(g, 10, 210, downY + bounceOffset - 2, 0);
						}
					}

					if (i == selectedIndex) {
						// The selected label appears only after hudTimer passes 4.
						if (hudTimer > 4) {
							sprites[2].setFrame(8);
							if ((currentIds[selectedIndex] & 0x10000) != 0) {
								sprites[2].setFrame(11);
							}
							sprites[2].drawText(g, loadStringBytes(currentIds[i] & 0xffff), 21,
									rowY + (sg - 1) * item_height,
									Graphics.LEFT | Graphics.VCENTER);
							// These comparisons use the full value, flags included, so a flagged
							// entry never gets the lock icon.
							if (currentIds[i] == 27 || currentIds[i] == 395 || currentIds[i] == 518 || currentIds[i] == 39
									|| currentIds[i] == 43 || currentIds[i] == 42 || currentIds[i] == 59
									|| currentIds[i] == 40) {
								drawLock(g, 217, rowY + (sg - 1) * item_height - 8, 24);
								hasHint = true;
							}
						}
					} else {
						sprites[1].drawText(g, loadStringBytes(currentIds[i] & 0xffff), 160,
								rowY + (sg - 1) * item_height,
								Graphics.RIGHT | Graphics.VCENTER);

						sprites[8].paintFrame(g, 3, 180, rowY + (sg - 1) * item_height, 0);

						if ((currentIds[i] & 0x10000) != 0) {
							g.setColor(0xbb1111);
							g.fillRect(172, rowY + (sg - 1) * item_height - 4, 16, 8);
						}

						if (currentIds[i] == 27 || currentIds[i] == 395 || currentIds[i] == 518 || currentIds[i] == 39
								|| currentIds[i] == 43 || currentIds[i] == 42 || currentIds[i] == 59
								|| currentIds[i] == 40) {
							drawLock(g, 174, rowY + (sg - 1) * item_height - 7, 20);
						}
					}

					++sg;
				}
			}

			if (currentIds == helpIds) {
				sprites[5].paintFrame(g, 14, 120, 183, 0);
				try {
					byte[] text_to_modify;
					// Maps the selected help row to a hint text at 491 + 2 * index. Rows 4 and 5
					// jump to indexes 5 and 8. For example, selectedIndex 6 gives index 8 and text
					// 507.
					int hint_index = selectedIndex - 1;
					sprites[1].setSpacing(2);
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
					short[] line_widths = sprites[1].layoutText(text_to_modify, 220);
					sprites[1].drawText(g, e2Text.getBytes("UTF-8"), line_widths, 120, 187, 0, -1, 17);
				} catch (Exception e) {
				}
			}
			drawCursor(g, cursorCol, cursorRow);

			if (currentIds == hudLayout) {
				drawHud(g);
			}
		}
	}

	private static void drawCurrent(Graphics g) {
		// The credits take priority over every menu list.
		if (creditsShown) {
			paintGame(g);
			return;
		}
		if (isActorScreen(currentIds)) {
			paintSelectionScreen(g);
			return;
		}
		if (currentIds == gameScreen) {
			paintGrid(g);
			return;
		}
		paintOverlay(g);
	}

	private static void drawCentered(Graphics g, int height, int width) {
		drawPanel(g, 120, 160, height, width, 0x44005a, true);
	}

	private static void drawPanel(Graphics g, int centerX, int centerY, int height, int width, int colour,
			boolean drawBorder) {
		// A colour or border forces alpha 0xa0 into the top byte. Only a zero colour with no
		// border stays unchanged.
		if (colour != 0 || drawBorder) {
			colour |= 0xa0000000;
		}
		// x is centred with the third argument and y with the fourth.
		int x = centerX - (height >> 1);
		int y = centerY - (width >> 1);
		Sprite.clearBackground(g);
		g.setColor(colour);
		g.fillRect(x + 1, y + 1, height - 1, width - 1);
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
		}
	}

	// Measures the widest label among the entries of a menu id list.
	private static int maxTextWidth(int fontIDForSpacing, int[] localString) {
		// The first entry is measured with the given font and the rest with font 1. Any exception
		// returns the widest width found so far.
		int maxTextWidth2 = 0;
		try {
			int lastIndex = localString.length - 3;

			String e2Text = new String(loadStringBytes(localString[1] & 0xffff), "UTF-8");
			maxTextWidth2 = sprites[fontIDForSpacing].measureString(e2Text);

			for (int k = 2; k <= lastIndex; ++k) {
				e2Text = new String(loadStringBytes(localString[k] & 0xffff), "UTF-8");
				if (maxTextWidth2 < sprites[1].measureString(
						new String(loadStringBytes(localString[k] & 0xffff), "UTF-8"))) {
					maxTextWidth2 = sprites[1].measureString(
							new String(loadStringBytes(localString[k] & 0xffff), "UTF-8"));
				}
			}
		} catch (Exception e) {
		}
		return maxTextWidth2;
	}

	private static String padText(String text) {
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

	private static void resetUnlocks() {
		// Assumes unlocked holds at least 50 slots.
		for (int i = 0; i < 50; ++i) {
			unlocked[i] = true;
		}
	}

	private static void startLevel(int id) {
		levelMarks = id;
		// The old tile set 0 is released before "/s" is loaded. Level id selects chunks id*2 and
		// id*2+1; for example, id 3 reads chunks 6 and 7.
		unloadTileSet(0);
		loadResource("/s", true);
		loadTileSet(0, readResourceChunk(id * 2), readResourceChunk(id * 2 + 1));
		loadStageAssets();
		loadStrings();
	}

	/**
	 * Opens a paged text screen and counts its pages.
	 */
	private static void initPage(int pageSet, int option) {
		setState(6);
		animTick = 1;
		buttonCount = 0; // current page (0-based)
		buttonIndex = 1; // number of pages
		buttonState = pageSet;

		// Page count equals separators plus one. For example, two '*' lines in 114..125 give 3
		// pages. Set 0 always has 16 pages and any other set has 7.
		if (pageSet == 1) {
			// one more page for each "*" line among texts 114..125
			for (int i = 0; i < 12; i++) {
				byte[] candidate = getTextBytes(114 + i);
				if (candidate != null && candidate.length == 1 && candidate[0] == '*') {
					buttonIndex++;
				}
			}
		} else if (pageSet == 0) {
			buttonIndex = 17;
			buttonIndex--;
		} else {
			buttonIndex = 7;
		}
	}

	/**
	 * Handles paging input on the text screens.
	 */
	private static void handleScroll() {
		// Paging is clamped to 0..buttonIndex-1, so repeated presses at either end do nothing.
		if ((keyState & 0x404) != 0) { // previous page
			buttonCount--;
			if (buttonCount < 0)
				buttonCount = 0;
		}
		if ((keyState & 0x1008) != 0) { // next page
			buttonCount++;
			if (buttonCount >= buttonIndex)
				buttonCount = buttonIndex - 1;
		}
		if ((keyState & 0x100000) != 0) { // leave the text pages
			canPush = false;
			setState(3);
		}
	}

	/**
	 * Draws one page of the statistics screen with the page indicator.
	 */
	private static void drawStats(Graphics g) {
		sprites[1].setSpacing(1);

		// Page 0 shows overall totals, pages 1 to 5 show one record set each, and page 6 on shows
		// the other counters.
		if (buttonCount < 1) {
			short[] widths = sprites[2].layoutText(getTextBytes(151), 198);
			sprites[2].drawText(getTextBytes(151), widths, 120, 68, 0, -1, Graphics.HCENTER | Graphics.VCENTER);
			sprites[1].drawString(getTextBytes(551), 10, 95, Graphics.LEFT | Graphics.VCENTER);
			sprites[1].drawString(getTextBytes(545), 10, 113, Graphics.LEFT | Graphics.VCENTER);
			sprites[1].drawString(getTextBytes(552), 10, 131, Graphics.LEFT | Graphics.VCENTER);
			sprites[1].drawString(getTextBytes(553), 10, 149, Graphics.LEFT | Graphics.VCENTER);
			sprites[1].drawString(getTextBytes(547), 10, 167, Graphics.LEFT | Graphics.VCENTER);
			sprites[1].drawString(getTextBytes(546), 10, 185, Graphics.LEFT | Graphics.VCENTER);
			sprites[1].drawString(getTextBytes(556), 10, 203, Graphics.LEFT | Graphics.VCENTER);
			sprites[1].drawString(getTextBytes(554), 10, 221, Graphics.LEFT | Graphics.VCENTER);
			sprites[1].drawString(getTextBytes(555), 10, 239, Graphics.LEFT | Graphics.VCENTER);
			sprites[1].drawString(new StringBuffer().append("").append(timers[0]).toString(), 230, 95,
					Graphics.RIGHT | Graphics.VCENTER);
			sprites[1].drawString(formatClock(timers[2], false), 230, 113,
					Graphics.RIGHT | Graphics.VCENTER);
			sprites[1].drawString(new StringBuffer().append("").append(timers[1]).toString(), 230, 131,
					Graphics.RIGHT | Graphics.VCENTER);
			sprites[1].drawString(new StringBuffer().append("").append(timers[3]).toString(), 230, 149,
					Graphics.RIGHT | Graphics.VCENTER);
			sprites[1].drawString(new StringBuffer().append("").append(formatCountDefault(timers[12])).toString(), 230,
					167, Graphics.RIGHT | Graphics.VCENTER);
			sprites[1].drawString(new StringBuffer().append("").append(timers[13]).toString(), 230, 185,
					Graphics.RIGHT | Graphics.VCENTER);
			sprites[1].drawString(padText(formatCountDefault(timers[14])), 230, 203,
					Graphics.RIGHT | Graphics.VCENTER);
			sprites[1].drawString(padText(formatCountDefault(timers[15])), 230, 221,
					Graphics.RIGHT | Graphics.VCENTER);
			sprites[1].drawString(new StringBuffer().append("").append(timers[16]).toString(), 230, 239,
					Graphics.RIGHT | Graphics.VCENTER);
		} else if (buttonCount < 6) {
			int pageIndex = buttonCount - 1;
			// The fifth record page reads set 7 instead of set 4. Each set spans 5 timers starting
			// at 17 + 5 * set; set 7 uses timers 52 to 55.
			if (pageIndex == 4) {
				pageIndex = 7;
			}
			short[] widths = sprites[2].layoutText(getTextBytes(151), 198);
			sprites[2].drawText(getTextBytes(151), widths, 120, 68, 0, -1, Graphics.HCENTER | Graphics.VCENTER);
			sprites[2].drawString(getTextBytes(95 + pageIndex), 120, 95, Graphics.HCENTER | Graphics.VCENTER);
			sprites[1].drawString(getTextBytes(545), 10, 135,
					Graphics.LEFT | Graphics.VCENTER);
			// 360000000 and 999999 mark an empty record and show as "-".
			if (timers[17 + 5 * pageIndex] == 360000000L) {
				sprites[1].drawString("-", 230, 135, Graphics.RIGHT | Graphics.VCENTER);
			} else {
				sprites[1].drawString(formatClock(timers[17 + 5 * pageIndex], false), 230, 135,
						Graphics.RIGHT | Graphics.VCENTER);
			}
			sprites[1].drawString(getTextBytes(546), 10, 153, Graphics.LEFT | Graphics.VCENTER);
			if (timers[18 + 5 * pageIndex] == 999999L) {
				sprites[1].drawString("-", 230, 153, Graphics.RIGHT | Graphics.VCENTER);
			} else {
				sprites[1].drawString(new StringBuffer().append("").append(timers[18 + 5 * pageIndex]).toString(),
						230, 153, Graphics.RIGHT | Graphics.VCENTER);
			}
			sprites[1].drawString(getTextBytes(547), 10, 171, Graphics.LEFT | Graphics.VCENTER);
			if (timers[20 + 5 * pageIndex] == 999999L) {
				sprites[1].drawString("-", 230, 171, Graphics.RIGHT | Graphics.VCENTER);
			} else {
				sprites[1].drawString(new StringBuffer().append("")
						.append(formatCountDefault(timers[20 + 5 * pageIndex])).toString(), 230, 171,
						Graphics.RIGHT | Graphics.VCENTER);
			}
			// Only set 7 has the extra row from timer 19 + 5 * set.
			if (pageIndex == 7) {
				sprites[1].drawString(getTextBytes(548), 10, 189, Graphics.LEFT | Graphics.VCENTER);
				if (timers[19 + 5 * pageIndex] == 360000000L) {
					sprites[1].drawString("-", 230, 189, Graphics.RIGHT | Graphics.VCENTER);
				} else {
					sprites[1].drawString(formatClock(timers[19 + 5 * pageIndex], false), 230, 189,
							Graphics.RIGHT | Graphics.VCENTER);
				}
			}
		} else {
			short[] widths = sprites[2].layoutText(getTextBytes(151), 198);
			sprites[2].drawText(getTextBytes(151), widths, 120, 68, 0, -1, Graphics.HCENTER | Graphics.VCENTER);
			sprites[1].drawString(getTextBytes(395), 10, 95, Graphics.LEFT | Graphics.VCENTER);
			sprites[1].drawString(getTextBytes(397), 10, 113, Graphics.LEFT | Graphics.VCENTER);
			sprites[1].drawString(getTextBytes(394), 10, 131, Graphics.LEFT | Graphics.VCENTER);
			sprites[1].drawString(getTextBytes(393), 10, 149, Graphics.LEFT | Graphics.VCENTER);
			sprites[1].drawString(getTextBytes(399), 10, 167, Graphics.LEFT | Graphics.VCENTER);
			sprites[1].drawString(getTextBytes(398), 10, 185, Graphics.LEFT | Graphics.VCENTER);
			sprites[1].drawString(getTextBytes(522), 10, 203, Graphics.LEFT | Graphics.VCENTER);
			sprites[1].drawString(getTextBytes(557), 230, 95, Graphics.RIGHT | Graphics.VCENTER);
			sprites[1].drawString(new StringBuffer().append("").append(timers[4]).toString(), 230, 113,
					Graphics.RIGHT | Graphics.VCENTER);
			sprites[1].drawString(new StringBuffer().append("").append(timers[6]).toString(), 230, 131,
					Graphics.RIGHT | Graphics.VCENTER);
			sprites[1].drawString(new StringBuffer().append("").append(timers[7]).toString(), 230, 149,
					Graphics.RIGHT | Graphics.VCENTER);
			sprites[1].drawString(new StringBuffer().append("").append(timers[8]).toString(), 230, 167,
					Graphics.RIGHT | Graphics.VCENTER);
			sprites[1].drawString(new StringBuffer().append("").append(timers[5]).toString(), 230, 185,
					Graphics.RIGHT | Graphics.VCENTER);
			sprites[1].drawString(new StringBuffer().append("").append(timers[11]).toString(), 230, 203,
					Graphics.RIGHT | Graphics.VCENTER);
		}

		// Page indicator and paging arrows.
		String e2Text = "";
		try {
			e2Text.getBytes("UTF-8");
			sprites[1].drawString(new StringBuffer().append(buttonCount + 1).append("/").append(buttonIndex).toString(),
					120, 292, 3);
			if (buttonCount > 0) {
				sprites[8].paintFrame(g, 12, 120 - (Sprite.cellWidth >> 1) - bounceOffset, 292, 0);
			}
			if (buttonCount < buttonIndex - 1) {
				sprites[8].paintFrame(g, 11, 120 + (Sprite.cellWidth >> 1) + bounceOffset, 292, 0);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Draws the current page of the text that starts at text id {@code buttonY}
	 * and spans {@code buttonX} lines; lines holding a single '*' separate pages.
	 */
	private static void drawPageText(Graphics g) {
		sprites[1].setSpacing(1);

		// Find the first line of the current page.
		int j2 = 0; // first line index to render
		int k = 0;
		if (buttonCount != 0) {
			for (int i = 0; i < buttonX; ++i) {
				byte[] text_to_modify = getTextBytes(buttonY + i);

				if (text_to_modify != null && text_to_modify.length == 1 && text_to_modify[0] == '*') {
					k++;

					if (k == buttonCount) {
						j2 = i + 1;
						break;
					}
				}
			}
		}

		int k2 = buttonX; // one-past last line index
		// The page ends at the next '*' after its first line, or at buttonX.
		for (int l = j2 + 1; l < buttonX; ++l) {
			byte[] text_to_modify = getTextBytes(buttonY + l);

			if (text_to_modify != null && text_to_modify.length == 1 && text_to_modify[0] == '*') {
				k2 = l;
				break;
			}
		}

		String e2Text = "";
		try {
			// --- Body text assembly (append the lines of this page, '\n'-separated) ---
			byte[] text_to_modify = e2Text.getBytes();

			for (int l = j2; l < k2; l++) {
				// Every line, the first included, is preceded by "\n".
				text_to_modify = concatBytesLine(concatString(text_to_modify, "\n"), getTextBytes(buttonY + l));

				// The version string follows the first line of text 114.
				if (l == 0 && buttonY == 114) {
					text_to_modify = concatString(text_to_modify, version);
				}
			}
			// Page title on the first page.
			if (buttonCount == 0) {
				// The title is the text just before buttonY.
				short[] widths = sprites[2].layoutText(getTextBytes(buttonY - 1), 240);
				sprites[2].setFrame(8);
				sprites[2].drawText(getTextBytes(buttonY - 1), widths, 120, 96, 0, -1,
						Graphics.HCENTER | Graphics.VCENTER);
			}

			// Render the accumulated body.
			byte tempSpacing = sprites[1].spacing;
			sprites[1].setSpacing(3);
			short[] widths = sprites[1].layoutText(text_to_modify, 198);

			sprites[1].drawText(text_to_modify, widths, 120, 143, 0, -1, Graphics.HCENTER | Graphics.VCENTER);

			sprites[1].setSpacing(tempSpacing);

			sprites[1].drawString(new StringBuffer().append(buttonCount + 1).append("/").append(buttonIndex).toString(),
					120, 292, 3);
			if (buttonCount > 0) {
				sprites[8].paintFrame(g, 12, 120 - (Sprite.cellWidth >> 1) - bounceOffset, 292, 0);
			}
			if (buttonCount < buttonIndex - 1) {
				sprites[8].paintFrame(g, 11, 120 + (Sprite.cellWidth >> 1) + bounceOffset, 292, 0);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Draws one single-text page (texts from id 127 on, skipping 137) and the
	 * shared "N/M" page indicator with the paging arrows.
	 */
	private static void drawLongPage(Graphics g) {
		sprites[1].setSpacing(1);

		String e2Text = "";
		try {
			int pageNum = 0;
			// From page 10 on, the text id moves up by one. So id 137 is never shown, and page 10
			// reads text 138.
			if (buttonCount >= 10) {
				pageNum = 1;
			}
			e2Text = new String(getTextBytes(127 + buttonCount + pageNum), "UTF-8");
			byte[] text_to_modify = e2Text.getBytes("UTF-8");

			byte tempSpacing = sprites[1].spacing;
			sprites[1].setSpacing(5);

			short[] widths = sprites[1].layoutText(text_to_modify, 198);
			sprites[1].drawText(text_to_modify, widths, 21, 158, 0, -1, Graphics.LEFT | Graphics.VCENTER);

			sprites[1].setSpacing(tempSpacing);

			sprites[1].drawString(
					new StringBuffer().append(buttonCount + 1).append("/").append(buttonIndex).toString(), 120, 292, 3);
			if (buttonCount > 0) {
				sprites[8].paintFrame(g, 12, 120 - (Sprite.cellWidth >> 1) - bounceOffset, 292, 0);
			}
			if (buttonCount < buttonIndex - 1) {
				sprites[8].paintFrame(g, 11, 120 + (Sprite.cellWidth >> 1) + bounceOffset, 292, 0);
			}

		} catch (Exception e) {
		}

	}
}
