import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

    public static String version = "x.x.x";

    public static boolean paused = false;
    public static long elapsedTime;

    public static boolean[] unlocked;
    public static boolean[] cellSolid;
    public static Random random = new Random();

    public static int frame2;
    public static int bonusTimer3;
    public static int hits;

    public static Player[] players = new Player[4];
    public static Sprite[] sprites;
    public static Enemy[] enemies;
    public static int enemyCount3;

    public static byte gameMode;
    public static byte difficulty3 = 0;
    public static int animFrame2 = 0;
    public static int keyState = 0;
    public static Image backBuffer = null;
    public static Graphics backGraphics = null;
    public static Image backBuffer2 = null;
    public static int alpha;
    public static int redrawFlags;
    public static int cursorX;
    public static int cursorY;
    public static int focusIndex;
    public static short[] flags;
    public static int[] colors = new int[]{0, 0, 0, 0};
    public static int pickupCount;
    public static long elapsedMillis;
    public static int lastStage;
    public static Effect2[] actors;
    public static int lastCommand;
    public static int dustCount;
    public static int activeSpriteCount;
    public static int lastAction;
    public static Effect2[] particles;
    public static int animTick;
    public static int dataIndex;
    public static boolean blinkOn;
    public static int barColor;
    public static boolean loadingPending;
    public static boolean menuVisible;
    public static int[] hudLayout;
    public static int bounceOffset;
    public static int cameraTargetY;
    public static int[] gameScreen;
    public static int[] _ITEMS_SELECTION;
    public static int hudTimer;
    public static int direction;
    public static int[] currentIds;
    public static int selectedIndex;
    public static int hudScroll;
    public static int delay;
    public static int cursorA;
    public static int cursorB;
    public static int cursorCol;
    public static int cursorRow;
    public static byte[] cachedText;

    /**
     * This is per-tick title logic. While loadingPending is set, each tick stops the sound and
     * marks the title sound for restart; level data loads while animTick is at most 1.
     */
    private static void updateTitle() {
        hudTimer++;
        if (loadingPending) {
            menuVisible = true;
            lastStage = -1;
            SoundPlayer.stop();
        }

        // Once loading is done the flag is cleared, and menuVisible makes title sound 12 start
        // exactly once.
        if (animTick <= 1 && loadingPending) {
            loadLevel2(10);
        } else {
            loadingPending = false;
            if (menuVisible) {
                sprites[1].drawString("_paintLoading ===" + loadingPending, 10, 10, 3);
                System.out.println("Title sound is playing....333333333333333333");
                SoundPlayer.play(12, 1);
                menuVisible = false;
            }
        }
        // Outside the item selection screen, any cached page text is shown again on every tick.
        if (currentIds != _ITEMS_SELECTION) {
            if (cachedText != null) {
                showPage(cachedText, false);
            }
        }
        // The particle display runs only on the hudLayout screen while paused; every other case
        // advances the state.
        if (currentIds == hudLayout && paused) {
            if (elapsedMillis > 1000) {
                // random spawn position in fixed-point coordinates
                int spawnX = 30720 + random.nextInt() % 29440;
                int spawnY = 37888 + random.nextInt() % 32896;
                // There are two spawn rates driven by animTick, one every 4th tick and one every
                // 10th. Both fire on ticks divisible by 20.
                if (animTick % 4 == 0) {
                    spawnParticles(spawnX, spawnY, randomInt(4), -1, 16);
                }
                if (animTick % 10 == 0) {
                    spawnParticles(30720 + random.nextInt() % 29440, 37888 + random.nextInt() % 32896, randomInt(4), -2, 10);
                }
                updateEffects();
                // Any key in mask 0x80810 leaves the paused display and drops the particle array.
                if ((keyState & 0x80810) != 0) {
                    paused = false;
                    particles = null;
                }
            }
        } else {
            advanceState();
        }
    }

    /**
     * cursorA rises by 24 and stops once it reaches 128 or more, so from 0 it ends at 144 after 6
     * ticks. cursorB counts up to 10; from 9 on, advanceState runs on every call, first on the 9th
     * tick when starting at 0.
     */
    private static void updateFade() {
        hudTimer++;
        if (cursorA < 128) {
            cursorA += 24;
        }
        if (cursorB < 10) {
            cursorB++;
        }
        if (cursorB >= 9) {
            advanceState();
        }
    }

    private static void drawProgressBar(Graphics starth, int leftIndex, int rightIndex, int height, int centerY, boolean wrapOnTime, boolean wrapOnDelay) {
        starth.setColor(barColor);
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
                    sprites[5].drawFrame(starth, 13, 120, centerY, 0);
                    sprites[5].drawFrame(starth, 14, 120, centerY, 0);
                }
                // The end pieces meet at the centre as delay nears 200. At delay 100, 16000 / 100
                // = 160 puts the left piece at x 200 and the right at x 40; at 199 both land on x
                // 120. Frames 13 and 14 repeat those positions shifted by the 240 pixel width.
                sprites[5].drawFrame(starth, 13, 200 - 16000 / delay + 240, centerY, 0);
                sprites[5].drawFrame(starth, 14, 40 + 16000 / delay - 240, centerY, 0);
                if (firstStyle) {
                    sprites[5].drawFrame(starth, 23, 40 + 16000 / delay, centerY, 0);
                } else if (secondStyle) {
                    sprites[5].drawFrame(starth, 25, 40 + 16000 / delay, centerY, 0);
                } else {
                    sprites[5].drawFrame(starth, 1 + leftIndex, 40 + 16000 / delay, centerY, 0);
                }
                if (firstStyle) {
                    sprites[5].drawFrame(starth, 24, 200 - 16000 / delay, centerY, 0);
                } else if (secondStyle) {
                    sprites[5].drawFrame(starth, 26, 200 - 16000 / delay, centerY, 0);
                } else {
                    sprites[5].drawFrame(starth, 7 + rightIndex, 200 - 16000 / delay, centerY, 0);
                }
            } else if (delay <= 500) {
                if (firstStyle) {
                    sprites[5].drawFrame(starth, 23, 120, centerY - ((delay - 200) * (height >> 1)) / 300, 0);
                } else if (secondStyle) {
                    sprites[5].drawFrame(starth, 25, 120, centerY - ((delay - 200) * (height >> 1)) / 300, 0);
                } else {
                    sprites[5].drawFrame(starth, 1 + leftIndex, 120, centerY - ((delay - 200) * (height >> 1)) / 300, 0);
                }
                // Step frame n slides in from the right and settles at x 120 once delay reaches
                // 300 + 100 * n. In all, leftIndex + 1 step frames are drawn.
                for (int step = 0; step <= leftIndex; step++) {
                    if (delay < 200 + 100 * (step + 1)) {
                        sprites[6].drawFrame(starth, step, 120 - delay + (200 + 100 * (step + 1)), centerY - ((delay - 200) * (height >> 1)) / 300, 0);
                    } else {
                        sprites[6].drawFrame(starth, 12 + step, 120, centerY - ((delay - 200) * (height >> 1)) / 300, 0);
                    }
                }
                if (firstStyle) {
                    sprites[5].drawFrame(starth, 24, 120, centerY + ((delay - 200) * (height >> 1)) / 300, 0);
                    sprites[6].drawFrame(starth, 26, 120 + delay - 300, centerY + ((delay - 200) * (height >> 1)) / 300, 0);
                    sprites[6].drawFrame(starth, 28, -delay + 300, centerY - ((delay - 200) * (height >> 1)) / 300, 0);
                } else if (secondStyle) {
                    sprites[5].drawFrame(starth, 26, 120, centerY + ((delay - 200) * (height >> 1)) / 300, 0);
                    if (delay < 300) {
                        sprites[6].drawFrame(starth, 33, 120 + delay - 300, centerY + ((delay - 200) * (height >> 1)) / 300, 0);
                        sprites[6].drawFrame(starth, 35, 120 - delay + 300, centerY - ((delay - 200) * (height >> 1)) / 300, 0);
                    } else {
                        sprites[6].drawFrame(starth, 33, 120, centerY + ((delay - 200) * (height >> 1)) / 300, 0);
                        sprites[6].drawFrame(starth, 35, 120, centerY - ((delay - 200) * (height >> 1)) / 300, 0);
                    }
                } else {
                    sprites[5].drawFrame(starth, 7 + rightIndex, 120, centerY + ((delay - 200) * (height >> 1)) / 300, 0);
                }
                for (int step = 0; step <= rightIndex; step++) {
                    if (delay < 200 + 100 * (step + 1)) {
                        sprites[6].drawFrame(starth, 6 + step, 120 + delay - (200 + 100 * (step + 1)), centerY + ((delay - 200) * (height >> 1)) / 300, 0);
                    } else {
                        sprites[6].drawFrame(starth, 18 + step, 120, centerY + ((delay - 200) * (height >> 1)) / 300, 0);
                    }
                }
                // The band height is rounded down to an even number so it spreads equally about
                // centerY. It starts one pixel below the top edge.
                starth.fillRect(0, (centerY - ((delay - 200) * (height >> 1)) / 300) + 1, 240, ((((delay - 200) * height) / 300) >> 1) << 1);
            } else {
                if (firstStyle) {
                    sprites[5].drawFrame(starth, 23, 120, centerY - (height >> 1), 0);
                    sprites[5].drawFrame(starth, 24, 120, centerY + (height >> 1), 0);
                    sprites[6].drawFrame(starth, 27, 120, centerY + (height >> 1), 0);
                    sprites[6].drawFrame(starth, 29, 120, centerY - (height >> 1), 0);
                } else if (secondStyle) {
                    sprites[5].drawFrame(starth, 25, 120, centerY - (height >> 1), 0);
                    sprites[5].drawFrame(starth, 26, 120, centerY + (height >> 1), 0);
                    sprites[6].drawFrame(starth, 34, 120, centerY + (height >> 1), 0);
                    sprites[6].drawFrame(starth, 36, 120, centerY - (height >> 1), 0);
                } else {
                    sprites[5].drawFrame(starth, 1 + leftIndex, 120, centerY - (height >> 1), 0);
                    sprites[5].drawFrame(starth, 7 + rightIndex, 120, centerY + (height >> 1), 0);
                }
                for (int step = 0; step <= leftIndex; step++) {
                    sprites[6].drawFrame(starth, 12 + step, 120, centerY - (height >> 1), 0);
                }
                for (int step = 0; step <= rightIndex; step++) {
                    sprites[6].drawFrame(starth, 18 + step, 120, centerY + (height >> 1), 0);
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
                sprites[5].drawFrame(starth, 13, 120, centerY, 0);
                sprites[5].drawFrame(starth, 14, 120, centerY, 0);
            }
            sprites[5].drawFrame(starth, 13, (int) (200L - 48000L / elapsedMillis) + 240, centerY, 0);
            sprites[5].drawFrame(starth, 14, (int) (40L + 48000L / elapsedMillis) - 240, centerY, 0);
            if (firstStyle) {
                sprites[5].drawFrame(starth, 23, (int) (40L + 48000L / elapsedMillis), centerY, 0);
                sprites[5].drawFrame(starth, 24, (int) (200L - 48000L / elapsedMillis), centerY, 0);
            } else if (secondStyle) {
                sprites[5].drawFrame(starth, 25, (int) (40L + 48000L / elapsedMillis), centerY, 0);
                sprites[5].drawFrame(starth, 26, (int) (200L - 48000L / elapsedMillis), centerY, 0);
            } else {
                sprites[5].drawFrame(starth, 1 + leftIndex, (int) (40L + 48000L / elapsedMillis), centerY, 0);
                sprites[5].drawFrame(starth, 7 + rightIndex, (int) (200L - 48000L / elapsedMillis), centerY, 0);
            }
        } else if (elapsedMillis < 1000L) {
            if (firstStyle) {
                sprites[5].drawFrame(starth, 23, 120, (int) (centerY - ((elapsedMillis - 600L) * (height >> 1)) / 400L), 0);
                sprites[5].drawFrame(starth, 24, 120, (int) (centerY + ((elapsedMillis - 600L) * (height >> 1)) / 400L), 0);
                // Between 600 and 700 ms the corner frames slide 100 pixels, from x 220 at 600 ms
                // to x 120 at 700 ms.
                if (elapsedMillis < 700L) {
                    sprites[6].drawFrame(starth, 28, (int) (120L - elapsedMillis + 700L), (int) (centerY - ((elapsedMillis - 600L) * (height >> 1)) / 400L), 0);
                    sprites[6].drawFrame(starth, 26, (int) (120L + elapsedMillis - 700L), (int) (centerY + ((elapsedMillis - 600L) * (height >> 1)) / 400L), 0);
                } else {
                    sprites[6].drawFrame(starth, 27, 120, (int) (centerY + ((elapsedMillis - 600L) * (height >> 1)) / 400L), 0);
                    sprites[6].drawFrame(starth, 29, 120, (int) (centerY - ((elapsedMillis - 600L) * (height >> 1)) / 400L), 0);
                }
            } else if (secondStyle) {
                sprites[5].drawFrame(starth, 25, 120, (int) (centerY - ((elapsedMillis - 600L) * (height >> 1)) / 400L), 0);
                sprites[5].drawFrame(starth, 26, 120, (int) (centerY + ((elapsedMillis - 600L) * (height >> 1)) / 400L), 0);
                if (elapsedMillis < 700L) {
                    sprites[6].drawFrame(starth, 35, (int) (120L - elapsedMillis + 700L), (int) (centerY - ((elapsedMillis - 600L) * (height >> 1)) / 400L), 0);
                    sprites[6].drawFrame(starth, 33, (int) (120L + elapsedMillis - 700L), (int) (centerY + ((elapsedMillis - 600L) * (height >> 1)) / 400L), 0);
                } else {
                    sprites[6].drawFrame(starth, 34, 120, (int) (centerY + ((elapsedMillis - 600L) * (height >> 1)) / 400L), 0);
                    sprites[6].drawFrame(starth, 36, 120, (int) (centerY - ((elapsedMillis - 600L) * (height >> 1)) / 400L), 0);
                }
            } else {
                sprites[5].drawFrame(starth, 1 + leftIndex, 120, (int) (centerY - ((elapsedMillis - 600L) * (height >> 1)) / 400L), 0);
                sprites[5].drawFrame(starth, 7 + rightIndex, 120, (int) (centerY + ((elapsedMillis - 600L) * (height >> 1)) / 400L), 0);
            }
            for (int step = 0; step <= leftIndex; step++) {
                if (elapsedMillis < 600 + 100 * (step + 1)) {
                    sprites[6].drawFrame(starth, step, (int) (120L - elapsedMillis + (600 + 100 * (step + 1))), (int) (centerY - ((elapsedMillis - 600L) * (height >> 1)) / 400L), 0);
                } else {
                    sprites[6].drawFrame(starth, 12 + step, 120, (int) (centerY - ((elapsedMillis - 600L) * (height >> 1)) / 400L), 0);
                }
            }
            for (int step = 0; step <= rightIndex; step++) {
                if (elapsedMillis < 600 + 100 * (step + 1)) {
                    sprites[6].drawFrame(starth, 6 + step, (int) (120L + elapsedMillis - (600 + 100 * (step + 1))), (int) (centerY + ((elapsedMillis - 600L) * (height >> 1)) / 400L), 0);
                } else {
                    sprites[6].drawFrame(starth, 18 + step, 120, (int) (centerY + ((elapsedMillis - 600L) * (height >> 1)) / 400L), 0);
                }
            }
            // This is the same even-rounded band as in the delay branch, here spread over 400 ms.
            starth.fillRect(0, (int) (centerY - ((elapsedMillis - 600L) * (height >> 1)) / 400L) + 1, 240, (int) (((((elapsedMillis - 600L) * height) / 400L) >> 1) << 1));
        } else {
            if (firstStyle) {
                sprites[5].drawFrame(starth, 23, 120, centerY - (height >> 1), 0);
                sprites[5].drawFrame(starth, 24, 120, centerY + (height >> 1), 0);
                sprites[6].drawFrame(starth, 27, 120, centerY + (height >> 1), 0);
                sprites[6].drawFrame(starth, 29, 120, centerY - (height >> 1), 0);
            } else if (secondStyle) {
                sprites[5].drawFrame(starth, 25, 120, centerY - (height >> 1), 0);
                sprites[5].drawFrame(starth, 26, 120, centerY + (height >> 1), 0);
                sprites[6].drawFrame(starth, 34, 120, centerY + (height >> 1), 0);
                sprites[6].drawFrame(starth, 36, 120, centerY - (height >> 1), 0);
            } else {
                sprites[5].drawFrame(starth, 1 + leftIndex, 120, centerY - (height >> 1), 0);
                sprites[5].drawFrame(starth, 7 + rightIndex, 120, centerY + (height >> 1), 0);
            }
            for (int step = 0; step <= leftIndex; step++) {
                sprites[6].drawFrame(starth, 12 + step, 120, centerY - (height >> 1), 0);
            }
            for (int step = 0; step <= rightIndex; step++) {
                sprites[6].drawFrame(starth, 18 + step, 120, centerY + (height >> 1), 0);
            }
            starth.fillRect(0, centerY - (height >> 1) + 1, 240, (height >> 1) << 1);
        }
    }

    /**
     * This draws the world, then the fill coloured from cursorA, then exactly one foreground
     * screen chosen by currentIds.
     */
    private static void paintGame(Graphics starth) {
        updateEffects2();
        paintWorld(starth);
        starth.setClip(0, 0, 240, 320);
        starth.setColor((cursorA << 24) | 0);
        starth.fillRect(0, 0, 240, 320);
        starth.setClip(0, 0, 240, 320);
        if (currentIds == gameScreen) {
            paintGrid(starth);
        } else if (isListScreen(currentIds)) {
            paintSelectionList(starth, false);
        } else {
            drawScreen(starth, false);
        }
    }

    /**
     * Drawing goes from back to front: back buffer, sprites, queue, enemies, stage, mode layer,
     * player, then scene. Reordering these changes what overlaps what.
     */
    private static void paintWorld(Graphics starth) {
        starth.setClip(0, 0, 240, 320);
        starth.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        drawSprites(starth, false);
        starth.setClip(0, 0, 240, 320);
        paintQueue(starth);
        for (int idx = 0; idx < enemyCount3; idx++) {
            enemies[idx].paint(starth, idx);
        }
        drawEnemies(starth);
        drawStage(starth);
        if (gameMode == 5) {
            drawSpecialLayer(starth);
        } else if (gameMode == 0) {
            drawAllies(starth);
        }
        players[0].paint(starth, false);
        if (players[1] != null && players[1].active) {
            players[0].paint(starth, true);
        }
        // The low three redraw bits are set on every world paint, before drawScene runs.
        redrawFlags |= 7;
        drawScene(starth);
    }

    private static void paintSelectionScreen(Graphics starth) {
        paintSelectionList(starth, true);
    }

    private static void paintSelectionList(Graphics starth, boolean flag) {
        starth.setClip(0, 0, 240, 320);
        if (flag) {
            starth.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
        Sprite.setGraphics(starth);
        int listX = getListX();
        int listY = getListY();
        sprites[1].setLineSpacing(10);
        sprites[1].setLineSpacing(10);
        // This is the row pitch. For example, spacing 10 and a line height of 12 give 29; with
        // hudScroll 4 the list is 4 * 29 - 10 = 106 tall, centred on listY.
        int lineHeight = sprites[1].lineSpacing + sprites[1].getLineHeight() + 7;
        int scrollOffset = 0;
        int listHeight = hudScroll * lineHeight - sprites[1].lineSpacing;
        int listTop = listY - listHeight / 2;
        // The frame is 40 pixels taller than the list and centred 10 pixels above listY.
        drawProgressBar(starth, 2, 3, listHeight + 40, listY - 10, false, false);
        // Rows are drawn only once the bar is open, which means delay is not positive and at least
        // 1000 ms have elapsed.
        if (delay > 0 || elapsedMillis < 1000L) {
        } else {
            int titleY = listTop + (sprites[1].getLineHeight() / 2 - 7);
            // The low 16 bits of currentIds[0] give the title text id, and id 3 shows no title.
            if ((currentIds[0] & 0xFFFF) != 3) {
                sprites[1].setLineSpacing(2);
                byte[] titleText = getText(currentIds[0]);
                Sprite.setGraphics(starth);
                short[] titleLines = sprites[1].wrapLines(titleText, 120);
                sprites[1].setStyle(0);
                sprites[1].drawWrapped(titleText, titleLines, 60, titleY, 0, -1, 3);
            }
            int firstY = titleY - (lineHeight >> 1);
            int rowOffset = 0;
            // Entries 1 to length - 3 are drawn as rows, and the last two entries are not.
            // scrollOffset is 0 here, so each row index maps directly to its screen position.
            int lastRow = currentIds.length - 3;
            maxTextWidth(1, currentIds);
            for (int row = 1; row <= lastRow; row++) {
                int itemId = currentIds[row];
                if (row == selectedIndex - scrollOffset) {
                    sprites[8].drawFrame(starth, 6, listX, firstY + (row - 1 - scrollOffset) * lineHeight, 0);
                    sprites[2].drawText(starth, getText(itemId & 0xFFFF), listX, firstY + (row - 1 - scrollOffset) * lineHeight, 3);
                    // The selected row carries one arrow: above it when it is not the first row,
                    // below it otherwise. The static frame shows while cameraTargetY is
                    // non-negative and direction points that way; otherwise the bouncing frame
                    // shows.
                    if (row - scrollOffset > 1) {
                        if (cameraTargetY >= 0 && direction == -1) {
                            sprites[8].drawFrame(starth, 13, 210, firstY + (row - 1 - scrollOffset) * lineHeight - (lineHeight >> 1), 0);
                        } else {
                            sprites[8].drawFrame(starth, 9, 210, firstY + (row - 1 - scrollOffset) * lineHeight - (lineHeight >> 1) - bounceOffset, 0);
                        }
                    } else if (cameraTargetY >= 0 && direction == 1) {
                        sprites[8].drawFrame(starth, 14, 210, firstY + (row - 1 - scrollOffset) * lineHeight + (lineHeight >> 1), 0);
                    } else {
                        sprites[8].drawFrame(starth, 10, 210, firstY + (row - 1 - scrollOffset) * lineHeight + (lineHeight >> 1) + bounceOffset, 0);
                    }
                } else {
                    sprites[8].drawFrame(starth, 25, listX, firstY + (row - 1 - scrollOffset) * lineHeight, 0);
                    sprites[1].drawText(starth, getText(itemId & 0xFFFF), listX, firstY + (row - 1 - scrollOffset) * lineHeight, 3);
                }
            }
            paintCursor(starth, cursorCol, cursorRow);
        }
    }

    private static void paintGrid(Graphics starth) {
        // The 240x320 back buffer is created on first use and reused after that.
        if (backBuffer == null) {
            backBuffer = Image.createImage(240, 320);
            backGraphics = backBuffer.getGraphics();
        }

        backGraphics.setClip(0, 0, 240, 320);
        Sprite.setGraphics(starth);

        starth.setColor(0);
        starth.fillRect(0, 0, 240, 320);

        for (int col = 0; col < 9; col++) {
            for (int row = 0; row < 10; row++) {
                // The cell index is row * 10 + col with col below 9, so a selectedIndex ending in
                // 9 highlights no cell.
                if (row * 10 + col == selectedIndex) {
                    starth.setColor(65280);
                    // Rows are 15 pixels apart but cells are 20 tall, so a highlight overlaps the
                    // next row by 5 pixels.
                    starth.fillRect(40 + 20 * col, 10 + 15 * row, 20, 20);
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
        paintSlotIcons(starth, 0, selectedIndex / 10, 210);

        starth.setClip(0, 0, 240, 320);
        Sprite.setGraphics(starth);
        paintCursor(starth, cursorCol, cursorRow);
    }

    private static void paintSlotIcons(Graphics starth, int offsetX, int slot, int y) {
        int shift = 0;

        // Two dataIndex values shift the icons sideways, and the clip starts at the shifted x as
        // well.
        if (dataIndex == 26) {
            shift = 13;
        }
        if (dataIndex == 15) {
            shift = -20;
        }
        starth.setClip(offsetX + shift, 0, 240, 320);
        int iconShift = 0;
        sprites[10].paintFrame(9, 112 + offsetX + shift, y, 0);
        sprites[10].paintFrame(17 + flags[slot], 112 + offsetX + shift, y, 0);
        sprites[10].paintFrame(0, 112 + offsetX + shift, y, 0);
        // unlocked icons blink while blinking is on and the cell is solid
        for (int icon = 0; icon < 7; icon++) {
            // The icon bits for slot s are unlocked[s * 7] to unlocked[s * 7 + 6], so unlocked
            // needs (s + 1) * 7 entries, while cellSolid is indexed by icon alone. When blinking
            // applies, an icon shows for 251 to 499 ms of every 500.
            if (unlocked[slot * 7 + icon] && (elapsedMillis % 500L > 250L || !blinkOn || !cellSolid[icon])) {
                sprites[10].paintFrame(1 + icon, 112 + offsetX + shift, y, 0);
            }
        }

        starth.setClip(0, 0, 240, 320);
    }

    private static void paintOverlay(Graphics starth) {
        drawScreen(starth, true);
    }

}
