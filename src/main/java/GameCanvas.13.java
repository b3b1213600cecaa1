import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
   public static String version = "x.x.x";
   public static int bonusScore = 0;

   public static boolean paused = false;
   public static boolean[] unlocked;
   public static boolean[] cellSolid;
   public static int frame2;
   public static int stage = 0;
   public static int bonusTimer3;
   public static int phase2 = 0;
   public static int hits;
   public static int difficulty5;
   public static Player[] players
         = new Player[4];
   public static Sprite[] sprites;
   public static int mode = 0;
   public static int enemyCount3;
   public static int enemyCount4;
   public static byte lives;
   public static byte currentLevel;
   public static byte gameMode;
   public static boolean soundOn = true;
   public static int rowHeight = 16;
   public static long timeLimit = 90000L;
   public static long deadline;
   public static boolean finished3 = false;
   public static Image lockImage;
   public static int keyState = 0;
   public static int bestCombo = 0;
   public static int gemCount = 0;
   public static int flags2 = 0;
   public static int pressCount;
   public static Image backBuffer = null;
   public static Graphics backGraphics = null;
   public static int dirtyFlags = 1;
   public static int alpha;
   public static int redrawFlags;
   public static short[] flags;
   public static long[] timers;  // per-level records, five entries per level starting at index 17
   public static long elapsedMs2;
   public static int cooldown3;
   public static long distanceTotal;
   public static int aiTick;
   public static int distanceY;
   public static long distanceBonus;
   public static long elapsedMillis;
   public static long frameDelta;
   public static int effectCount;
   public static int actorIndex;
   public static boolean blinkOn4;
   public static int bonusTimer;
   public static int cameraY;
   public static int bossState;
   public static int cameraMin;
   public static int cursorX2;
   public static int bonusLevel;
   public static int screenCols;
   public static int backLayerCount;
   public static Image logoImage;
   public static int goalCount;
   public static int queueSize;
   /**
    * The three message arrays are parallel queues, with the shown entry at index 0 and queueSize
    * live entries.
    */
   public static int[][] messageStats;
   public static Effect2[] messageSources;
   public static String[] messageText;

   public static boolean busy;
   public static int levelIndex;

   public static int screenOffset;
   public static int screenOffsetY;
   public boolean finished = false;
   public static boolean bottomBarShown;

   public static int bestLevel;

   public static int[] colorTable;

   public static int barColor;

   public static int loadStep;
   public static boolean needsRedraw;

   public static int introStep;

   public static int[][] colorMap;

   public static boolean blinkOn3;
   public static int delay;
   public static boolean canPush;
   public static boolean creditsShown;

   public static int cursorA;
   public static int cursorB;
   public static int cursorCol;
   public static int cursorRow;

   public static String lastMessage;

   public static Image bgImage;
   public static byte bgIndex;

   //////////////////////////////
   // Message Queue Methods
   //////////////////////////////

   private void advanceQueue() {
      // cursorA rises by 24 per call until it passes 128, stopping at 144 when it starts at 0.
      if (cursorA < 128) {
         cursorA += 24;
      }
      if (elapsedMillis < 1000) {
         return;
      }
      if (cursorB < 10) cursorB++;
      if (cursorB >= 9) {
         // Input is taken only after the first second and once cursorB has counted nine calls. A
         // press while a countdown runs does not restart it, so the message leaves 500 ms after
         // the first press.
         if ((keyState & 0x80810) != 0 && delay <= 0) {
            delay = 500;
         }
      }
      // delay falls by the frame time. The frame where it reaches zero or below removes the head
      // entry.
      if (delay > 0) {
         delay = (int) (delay - frameDelta);
         if (delay <= 0) {
            // drop the shown message and shift the rest of the queue forward
            messageStats[0] = null;
            messageSources[0] = null;
            messageText[0] = null;
            // Only indices below queueSize are live. After the shift, the old last slot still
            // holds a copy of its neighbour and is ignored once queueSize drops.
            for (int i = 0; i < queueSize - 1; i++) {
               messageStats[i] = messageStats[i + 1];
               messageSources[i] = messageSources[i + 1];
               messageText[i] = messageText[i + 1];
            }
            queueSize--;
            // An empty queue closes the message view and moves to state 14.
            if (queueSize == 0) {
               closeMessageQueue();
               setState(14);
            }
         }
      }
   }

   /**
    * Needs at least one queued message, because entry 0 of messageStats is read without a null
    * check.
    */
   private void paintMessage(Graphics g) {
      paintWorld(g);
      g.setClip(0, 0, 240, 320);
      // Entry fields are [0] x, [1] y, [2] width and [3] height of the highlighted area, plus [4]
      // added to the 48 px box size. Dialog placement uses only y and height.
      drawDialog(g, messageStats[0][1], messageStats[0][3], messageText[0], messageStats[0][4]);
      drawBorder(g, messageStats[0][0], messageStats[0][1], messageStats[0][2], messageStats[0][3]);
      g.setClip(0, 0, 240, 320);
      if (messageSources[0] != null) messageSources[0].paint(g);
      // The continue marker uses the same condition as the text in drawDialog, so both appear
      // together.
      if (delay <= 0 && elapsedMillis >= 1000) {
         drawCentered(g, 3, 29);
      }
   }

   /**
    * Frames the rectangle with tiles of frame 24 on sprite 6 and corners of frame 25. A zero width
    * or height draws nothing.
    */
   private static void drawBorder(Graphics g, int sx, int sy, int w, int h) {
      if (w == 0 || h == 0) return;
      int s = sprites[6].getFrameWidth(24);
      int t = sprites[6].getFrameHeight(24);
      g.setClip(sx, sy - t, w, t);
      // Each edge draws w / s + 1 tiles and lets the clip cut the overrun. Example: w 100 with 16
      // px tiles draws 7 tiles covering 112 px, clipped to 100. The clip strips lie just outside
      // the rectangle.
      for (int i = 0, ii = w / s + 1; i < ii; i++) sprites[6].drawFrame(g, 24, sx + s * i, sy - t, 0);
      g.setClip(sx - t, sy, t, h);
      for (int i = 0, ii = h / s + 1; i < ii; i++) sprites[6].drawFrame(g, 24, sx, sy + s * i, 6);
      g.setClip(sx, sy + h, w, t);
      for (int i = 0, ii = w / s + 1; i < ii; i++) sprites[6].drawFrame(g, 24, sx + s * i, sy + h + t, 2);
      g.setClip(sx + w, sy, t, h);
      for (int i = 0, ii = h / s + 1; i < ii; i++) sprites[6].drawFrame(g, 24, sx + w, sy + s * (i + 1), 5);
      // The full 240 by 320 clip is restored before the corners, so the last edge strip does not
      // cut them.
      g.setClip(0, 0, 240, 320);
      // corners
      sprites[6].drawFrame(g, 25, sx, sy, 0);
      sprites[6].drawFrame(g, 25, sx, sy + h, 2);
      sprites[6].drawFrame(g, 25, sx + w, sy + h, 3);
      sprites[6].drawFrame(g, 25, sx + w, sy, 1);
   }

   private static void drawDialog(Graphics g, int sx, int max, String s, int w) {
      int x = 48 + w;
      int x1;
      // place the text box above or below the highlighted area
      if (sx + max < (300 - x >> 1) - 10) x1 = 160;
      else if (sx > (300 + x >> 1) + 10) x1 = 160;
      else if (sx + (max >> 1) > 160) x1 = sx - (x >> 1) - 10;
      else if ((x1 = sx + max + (x >> 1) + 10) + (x >> 1) > 302) x1 = 302 - (x >> 1);
      drawProgressBar(g, 0, 0, w, x1, false, false);
      // Text appears only after the first second and while no dismiss countdown runs. Any
      // exception while drawing it skips the text and leaves only what was drawn before.
      if (delay <= 0 && elapsedMillis >= 1000) {
         try {
            {
               byte[] b = s.getBytes("UTF-8");
               // Text wraps at 230 px. A first entry above 1 takes the multi-line path.
               short[] q = sprites[1].wrapLines(b, 230);
               sprites[1].resetLayout();
               if (q[0] > 1) sprites[1].drawLines(g, s.getBytes("UTF-8"), q, 120, x1, 0, -1, Graphics.HCENTER | Graphics.VCENTER);
               else sprites[1].drawBytes(s.getBytes("UTF-8"), 120, x1, Graphics.HCENTER | Graphics.VCENTER);
            }
         } catch (Exception e) {
         }
      }
   }

   ///////////////////////////////////
   // State Methods
   ///////////////////////////////////

   private static void initLevel() {
      busy = true;
      bestLevel = 1;
      goalCount = 0;

      cellSolid = new boolean[7];
      for (int i = 0; i < cellSolid.length; i++) cellSolid[i] = false;

      // Modes without a case, such as 4, 6 and 7, keep lives from before. Mode 9 takes lives from
      // currentLevel.
      switch (gameMode) {
         case 0:
            lives = 5;
            break;
         case 1:
            lives = 10;
            break;
         case 2:
            lives = 10;
            break;
         case 3:
            lives = 10;
            break;
         case 5:
            lives = 10;
            break;
         case 8:
            lives = 1;
            break;
         case 9:
            lives = currentLevel;
            break;
         case 10:
            lives = 5;
            break;
      }
   }

   private void recordBest() {
      // After ten seconds the records are overwritten on every call, so drawResults stops blinking
      // a new record once this has run. A key press also stores them before advanceStep and
      // resetTimers.
      if (elapsedMillis > 10000) {
         // Records live at 17 + 5 * levelIndex: +0 distanceTotal, +1 aiTick, +2 distanceBonus, +3
         // distanceY, all lower-is-better. Level 2 uses slots 27 to 30.
         if (distanceTotal < timers[17 + 5 * levelIndex]) {
            timers[17 + 5 * levelIndex] = distanceTotal;
         }
         if (aiTick < timers[18 + 5 * levelIndex]) {
            timers[18 + 5 * levelIndex] = aiTick;
         }
         if (distanceY < timers[20 + 5 * levelIndex]) {
            timers[20 + 5 * levelIndex] = distanceY;
         }
         if (distanceBonus < timers[19 + 5 * levelIndex]) {
            timers[19 + 5 * levelIndex] = distanceBonus;
         }
      }
      if ((keyState & 0x80810) != 0) {
         if (distanceTotal < timers[17 + 5 * levelIndex]) {
            timers[17 + 5 * levelIndex] = distanceTotal;
         }
         if (aiTick < timers[18 + 5 * levelIndex]) {
            timers[18 + 5 * levelIndex] = aiTick;
         }
         if (distanceY < timers[20 + 5 * levelIndex]) {
            timers[20 + 5 * levelIndex] = distanceY;
         }
         if (distanceBonus < timers[19 + 5 * levelIndex]) {
            timers[19 + 5 * levelIndex] = distanceBonus;
         }
         advanceStep();
         resetTimers();
      }
   }

   private static void drawResults(Graphics g) {
      // new records blink in palette 11
      Sprite.setGraphics(g);
      drawBackground(g);
      drawSprites(g, false);
      g.setClip(0, 0, 240, 320);
      drawProgressBar(g, 1, 0, 180, 160, false, false);
      {
         byte[] b = getTextBytes(544);
         short[] q = sprites[2].wrapLines(b, 196);
         sprites[2].drawLines(Sprite.currentGraphics(), getTextBytes(544), q, 120, 95, 0, -1, Graphics.HCENTER | Graphics.VCENTER);
         Sprite.textStyle = 0;
         try {
            int c = sprites[1].palette;
            {
               byte[] b1 = getTextBytes(549);
               sprites[1].drawString(new String(b1, "UTF-8"), 140, 125, Graphics.HCENTER | Graphics.VCENTER);
               byte[] b2 = getTextBytes(550);
               sprites[1].drawString(new String(b2, "UTF-8"), 200, 125, Graphics.HCENTER | Graphics.VCENTER);

               byte[] b3 = getTextBytes(111);
               sprites[1].drawString(new String(b3, "UTF-8"), 10, 140, Graphics.VCENTER | Graphics.LEFT);
               if (distanceTotal < timers[17 + 5 * levelIndex]) {
                  // Palette 11 is used for 250 ms of every 500 while the value beats the record.
                  // Palette c is restored after the value, so only this row blinks.
                  if (elapsedMillis % 500 < 250) sprites[1].setPalette(11);
               }
               byte[] b4 = getTextBytes(557);
               sprites[1].drawString(new String(b4, "UTF-8"), 20, 155, Graphics.VCENTER | Graphics.LEFT);
               String s = formatClock(distanceTotal, false);
               sprites[1].drawString(s, 140, 155, Graphics.HCENTER | Graphics.VCENTER);
               sprites[1].setPalette(c);
               // 360000000 ms (100 hours) marks a level with no stored time and prints "-". The
               // record test is strictly less than, so any real time replaces it.
               if (timers[17 + 5 * levelIndex] == 360000000L) sprites[1].drawString("-", 200, 155, Graphics.HCENTER | Graphics.VCENTER);
               else {
                  s = formatClock(timers[17 + 5 * levelIndex], false);
                  sprites[1].drawString(s, 200, 155, Graphics.HCENTER | Graphics.VCENTER);
               }
               // The extra time row appears only when hits is 56.
               if (hits == 56) {
                  if (distanceBonus < timers[19 + 5 * levelIndex]) {
                     if (elapsedMillis % 500 < 250) sprites[1].setPalette(11);
                  }
                  byte[] b5 = getTextBytes(566);
                  sprites[1].drawString(new String(b5, "UTF-8"), 20, 170, Graphics.VCENTER | Graphics.LEFT);
                  s = formatClock(distanceBonus, false);
                  sprites[1].drawString(s, 140, 170, Graphics.HCENTER | Graphics.VCENTER);
                  sprites[1].setPalette(c);
                  if (timers[19 + 5 * levelIndex] == 360000000L) sprites[1].drawString("-", 200, 170, Graphics.HCENTER | Graphics.VCENTER);
                  else {
                     s = formatClock(timers[19 + 5 * levelIndex], false);
                     sprites[1].drawString(s, 200, 170, Graphics.HCENTER | Graphics.VCENTER);
                  }
               }
               sprites[1].setPalette(c);

               if (aiTick < timers[18 + 5 * levelIndex]) {
                  if (elapsedMillis % 500 < 250) sprites[1].setPalette(11);
               }
               byte[] b6 = getTextBytes(546);

               short[] q2 = sprites[1].wrapLines(b6, 95);
               sprites[1].drawLines(Sprite.currentGraphics(), getTextBytes(546), q2, 10, 192, 0, -1, Graphics.VCENTER | Graphics.LEFT);

               sprites[1].drawString("" + aiTick, 140, 192, Graphics.HCENTER | Graphics.VCENTER);
               sprites[1].setPalette(c);
               // 999999 is the empty marker for the count records and must stay above any
               // reachable count.
               if (timers[18 + 5 * levelIndex] == 999999L) sprites[1].drawString("-", 200, 192, Graphics.HCENTER | Graphics.VCENTER);
               else sprites[1].drawString("" + timers[18 + 5 * levelIndex], 200, 192, Graphics.HCENTER | Graphics.VCENTER);


               if (distanceY < timers[20 + 5 * levelIndex]) {
                  if (elapsedMillis % 500 < 250) sprites[1].setPalette(11);
               }
               {
                  byte[] b7 = getTextBytes(547);
                  short[] q3 = sprites[1].wrapLines(b7, 90);
                  sprites[1].drawLines(Sprite.currentGraphics(), getTextBytes(547), q3, 10, 222, 0, -1, Graphics.VCENTER | Graphics.LEFT);
               }
               sprites[1].drawString("" + formatCountDefault((long) distanceY), 140, 222, Graphics.HCENTER | Graphics.VCENTER);
               sprites[1].setPalette(c);
               if (timers[20 + 5 * levelIndex] == 999999L) sprites[1].drawString("-", 200, 222, Graphics.HCENTER | Graphics.VCENTER);
               else sprites[1].drawString("" + timers[20 + 5 * levelIndex], 200, 222, Graphics.HCENTER | Graphics.VCENTER);
            }
         } catch (Exception e) {
         }
         drawCentered(g, cursorCol, cursorRow);
      }
      drawScene(g);
   }

   private void updateCountdown() {
      if (System.currentTimeMillis() - deadline > 1000L) {
         if (System.currentTimeMillis() - deadline <= 21000L) {
            System.currentTimeMillis();
         }
      }
      if ((keyState & 0x80810) != 0) {
         // The bonus is 10 points per whole second left: the default 90000 ms gives 900, and 1999
         // ms gives 10. drawStartScreen shows the same figure, so keep both formulas alike.
         if (timeLimit > 0) addScore(10 * (int) (timeLimit / 1000));
         advanceStep();
      }
   }

   private static void drawStartScreen(Graphics g) {
      Sprite.setGraphics(g);
      g.setClip(0, 0, 240, 320);
      drawBackground(g);
      drawSprites(g, false);
      g.setClip(0, 0, 240, 320);
      drawProgressBar(g, 1, 0, 130, 160, false, false);
      {
         byte[] b = getTextBytes(48);
         short[] q10 = sprites[2].wrapLines(b, 196);
         sprites[2].drawLines(Sprite.currentGraphics(), getTextBytes(48), q10, 120, 115, 0, -1, Graphics.HCENTER | Graphics.VCENTER);
         Sprite.textStyle = 0;
         try {
            {
               String ls = formatClock(elapsedMs2
                     + 999, false);
               String s1 = " " + (timeLimit / 1000 * 10);
               {
                  byte[] b2 = getTextBytes(111);
                  sprites[1].drawString(new String(b2, "UTF-8") + ls, 60, 145, Graphics.HCENTER | Graphics.TOP);
               }
               {
                  byte[] b4 = getTextBytes(564);
                  sprites[1].drawString(new String(b4, "UTF-8") + s1, 240 - 60, 145, Graphics.HCENTER | Graphics.TOP);
               }
               if (!finished3) {
                  byte[] b5 = getTextBytes(49);
                  // The target grows by 2000 per level, so levelIndex 3 shows 8000.
                  ls = "" + formatCountText(formatCountDefault((long) (2000 * (levelIndex + 1))));
                  sprites[1].drawString(new String(b5, "UTF-8") + " " + ls, 120, 160, Graphics.HCENTER | Graphics.TOP);
               }
            }
         } catch (Exception e) {
         }
      }
      if (gameMode == 9) {
         int n = 0;
         if (bonusTimer > 0) {
            // bonusLevel must be at least 1 whenever bonusTimer is positive. The bonus icon pushes
            // the lock 30 px to the right.
            sprites[22 + bonusLevel - 1].drawFrame(g, 0, 90, 175, 0);
            n = 30;
         }
         // A locked entry blinks its overlay frame 29 only when blinkOn4 is set. An unlocked entry
         // shows the overlay steadily.
         if (!unlocked[hits]) {
            if (blinkOn4) {
               sprites[10].drawFrame(g, 28, 120 + n, 175, 0);
               if (elapsedMillis % 500 < 250) sprites[10].drawFrame(g, 29, 120 + n, 175, 0);
            } else {
               sprites[10].drawFrame(g, 28, 120 + n, 175, 0);
            }
         } else {
            sprites[10].drawFrame(g, 28, 120 + n, 175, 0);
            sprites[10].drawFrame(g, 29, 120 + n, 175, 0);
         }
      }
      drawCentered(g, cursorCol, cursorRow);
      drawScene(g);
      needsRedraw = true;
   }

   private static void updateTransition() {
      // The background image is released on every call.
      bgImage = null;
      dirtyFlags = 2;
      if (elapsedMillis < 1000) {
         return;
      }
      if ((keyState & 0x80810) != 0) {
         if (delay <= 0) {
            delay = 500;
         }
      }
      if (delay > 0 || !canPush) {
         // Each call moves screenOffset by 2560 and keeps going until it is above -1280, so from
         // -10240 it takes four calls. Without canPush this runs with no key press.
         screenOffset += 2560;
         delay = (int) (delay - frameDelta);
         if (delay <= 0 || !canPush) {
            if (screenOffset > -1280) {
               setState(14);
            } else {
               // A delay of 1 keeps the next call inside this block.
               delay = 1;
            }
         }
      }
   }

   private static void drawLoadingScreen(Graphics g) {
      g.setClip(0, 0, 240, 320);
      g.drawImage(backBuffer, 0, 0, 0);
      if (lastMessage != null && elapsedMillis < 600) {
         // The bar slides from 123 to 160 over the first 600 ms, since (600 - 0) / 16 = 37.
         // Clearing lastMessage afterwards stops the slide from replaying.
         drawProgressBar(g, 1, 0, 100, (int) (160L - (600 - elapsedMillis) / 16), true, false);
      } else {
         lastMessage = null;
         drawProgressBar(g, 1, 0, 100, 160, false, false);
      }
      if (delay > 0) players[0].draw(g, false);
      drawScene(g);
      paintQueue(g);
      if (delay <= 0 && elapsedMillis >= 1000) {
         Sprite.setGraphics(g);
         if (gameMode != 9 && gameMode != 10) {
            Sprite.textStyle = 0;
            try {
               {
                  // 152 is the title for modes without their own case.
                  int i = 152;
                  switch (gameMode) {
                     case 0:
                        i = 394;
                        break;
                     case 1:
                        i = 397;
                        break;
                     case 2:
                        i = 398;
                        break;
                     case 3:
                        i = 393;
                        break;
                     case 5:
                        i = 399;
                        break;
                     case 8:
                        i = 522;
                        break;
                  }
                  byte[] b1 = getTextBytes(i);
                  sprites[2].drawString(new String(b1, "UTF-8"), 120, 160, Graphics.VCENTER | Graphics.HCENTER);
               }
            } catch (Exception e) {
            }
            Sprite.textStyle = 0;
         } else {
            Sprite.textStyle = 0;
            sprites[2].setTextMode(0);
            try {
               {
                  // Modes 9 and 10 show a level name, one text per levelIndex starting at 95.
                  byte[] b1 = getTextBytes(95 + levelIndex);
                  String s = new String(b1, "UTF-8");
                  short[] q3 = sprites[2].wrapLines(b1 = s.getBytes("UTF-8"), 200);
                  sprites[2].drawLines(g, b1, q3, 120, 151, 0, -1, Graphics.HCENTER | Graphics.VCENTER);
                  Sprite.textStyle = 0;

                  if (hits == 56) {
                     byte[] b2 = getTextBytes(104);
                     sprites[1].drawString(new String(b2, "UTF-8") + " " + 8, 120, 169, Graphics.HCENTER | Graphics.VCENTER);
                  } else {
                     byte[] b2 = getTextBytes(104);
                     // hits % 7 + 1 gives stage 1 to 7. Hits 56 would give 1, so it is shown as
                     // stage 8 instead.
                     sprites[1].drawString(new String(b2, "UTF-8") + " " + (hits % 7 + 1), 120, 169, Graphics.HCENTER | Graphics.VCENTER);
                  }
               }
            } catch (Exception e) {
            }
         }
         drawCentered(g, cursorCol, cursorRow);
      }
   }

   private static void loadLevel2(int level) {
      // Level 10 uses palettes 8 to 10 and the first colour. Level 8 keeps font sprite 2 on
      // palette 8. Only other levels show the bottom bar and repaint sprite 1. colorTable needs an
      // entry for every level value other than 10.
      if (level == 10) {
         bottomBarShown = false;
         // paletteImages is cleared before loading, so the previous level's palette images are
         // dropped.
         sprites[2].paletteImages = (Image[][]) null;
         sprites[2].loadPalette(8);
         sprites[2].loadPalette(9);
         sprites[2].setPalette(8);
         barColor = colorTable[0];

         sprites[5].paletteImages = (Image[][]) null;
         sprites[5].loadPalette(9);
         sprites[5].setPalette(9);
         sprites[6].paletteImages = (Image[][]) null;
         sprites[6].loadPalette(9);
         sprites[6].loadPalette(10);
         sprites[6].setPalette(9);

         {
            loadResource("/d1", true);
         }

         sprites[8] = null;
         loadSprite(8, 8);
         sprites[8].setPalette(10);

         sprites[10] = null;
         loadSprite(10, 10);
         sprites[10].setPalette(8);
      } else if (level == 8) {
         bottomBarShown = false;
         sprites[2].paletteImages = (Image[][]) null;
         sprites[2].loadPalette(8);
         sprites[2].setPalette(8);
         barColor = colorTable[level];

         sprites[5].paletteImages = (Image[][]) null;
         sprites[5].loadPalette(level);
         sprites[5].setPalette(level);
         sprites[6].paletteImages = (Image[][]) null;
         sprites[6].loadPalette(level);
         sprites[6].setPalette(level);

         {
            loadResource("/d1", true);
         }

         sprites[8] = null;
         loadSprite(8, 8);
         sprites[8].setPalette(level);

         sprites[10] = null;
         loadSprite(10, 10);
         sprites[10].setPalette(8);
      } else {
         bottomBarShown = true;
         sprites[1].paletteImages = (Image[][]) null;
         sprites[1].loadPalette(level);
         sprites[1].setPalette(level);
         sprites[2].paletteImages = (Image[][]) null;
         sprites[2].loadPalette(level);
         sprites[2].setPalette(level);
         barColor = colorTable[level];

         sprites[5].paletteImages = (Image[][]) null;
         sprites[5].loadPalette(level);
         sprites[5].setPalette(level);
         sprites[6].paletteImages = (Image[][]) null;
         sprites[6].loadPalette(level);
         sprites[6].setPalette(level);

         {
            loadResource("/d1", true);
         }

         sprites[8] = null;
         loadSprite(8, 8);
         sprites[8].setPalette(level);

         sprites[10] = null;
         loadSprite(10, 10);
         // Levels 5 and 7 borrow palettes 3 and 4 for sprite 10.
         if (level == 5) sprites[10].setPalette(3);
         else if (level == 7) sprites[10].setPalette(4);
         else sprites[10].setPalette(level);
      }
      refreshLoading();
   }

   // loads the level one step per call; step 15 waits for the player to continue
   private void runStateMachine() {
      // loadStep is incremented before the switch, so it must start at -1 for case 0 to run. Steps
      // 12 and 13 have no case and each use up one call. Case 14 runs after 11 even though it is
      // written first. Once at 15 the step no longer advances.
      if (loadStep != 15) {
         loadStep++;
      }
      switch (loadStep) {

         case 0:
            introStep = -1;
            mode = levelIndex;
            screenOffsetY = -240;
            finished = false;
            lockImage = null;
            needsRedraw = true;
            return;

         case 14:

            // Mode 10, and mode 9 with sound off, skip the intro message and mark the level
            // finished.
            if (gameMode != 10 && (gameMode != 9 || soundOn)) {
               int i = -1;
               switch (hits % 7) {
                  case 0:
                     // Three messages per colour group: group 2 gives 408, 409 and 410. Other
                     // modes use 490 + 2 * gameMode, for example 496 in mode 3.
                     if (gameMode == 9 || gameMode == 10) i = 402 + colorMap[levelIndex][0] * 3;
                     else i = 490 + gameMode * 2;
                     break;
                  case 3:
                     i = 402 + colorMap[levelIndex][0] * 3 + 1;
                     break;
                  case 7:
                     if (gameMode == 9) i = 402 + colorMap[levelIndex][0] * 3 + 2;
                     else if (levelIndex == 0) i = 490 + gameMode * 2;
                     break;
               }
               // finished stays true when no message was chosen. Without a loaded background it is
               // forced true even when one was chosen.
               finished = true;
               if (i >= 0) {
                  lastMessage = getText(i);
                  finished = false;
               }
               if (bgImage == null) finished = true;
            } else {
               finished = true;
            }
            creditsShown = true;
            System.gc();
            return;

         case 1:
            releaseMenuSprites();
            clearHudSprites();
            unloadSounds(0);

            sprites[62] = null;
            // Column 3 of the colorMap row picks the level passed to loadLevel2. Column 0 picks
            // the message group in step 14.
            loadLevel2(colorMap[levelIndex][3]);
            needsRedraw = true;

            loadResource("/si", true);
            sprites[63] = null;
            loadSprite(63, 16);

            refreshLoading();
            return;

         case 2:
            loadResource("/si", true);
            loadSprite(15, 3);
            loadSprite(16, 4);
            loadSprite(53, 6);
            loadSprite(59, 12);
            introStep = randomInt(33);

            return;

         case 3:
            loadSprite(47, 0);
            loadSprite(48, 1);
            loadSprite(49, 2);
            loadSprite(53, 6);
            loadSprite(55, 8);

            loadSprite(54, 7);
            return;

         case 4:
            loadSprite(61, 14);
            return;
         case 5:
            loadSprite(64, 17);
            loadSprite(62, 15);
            return;
         case 6:
            loadSprite(65, 18);
            logoImage = createScreen(mode);
            return;

         case 7:
            refreshLoading();
            {
               loadResource("/si1", true);
               loadSprite(69, 2);

               loadSprite(76, 9);
               loadSprite(71, 4);
               loadSprite(78, 10);
               loadSprite(67, 0);
               loadSprite(68, 1);
               loadSprite(73, 6);
               loadSprite(75, 8);

               loadSprite(77, 10);
               loadSprite(80, 13);

               loadSprite(81, 14);
               loadSprite(83, 16);

               loadSprite(86, 19);
               loadSprite(87, 20);
               loadSprite(88, 21);
            }

            return;

         case 8:
            refreshLoading();
            {
               loadResource("/si2", true);
            }
            return;

         case 9:
            loadSprite(97, 5);
            loadSprite(98, 6);
            refreshLoading();
            loadSounds(2);
            return;

         case 10:
            if (bgImage == null && soundOn) {
               loadBackground(0);
            }
            break;

         case 11:
            resetLevel(hits);
            return;

         case 15:
            // While blinkOn3 is set, the two keys step introStep through 0 to 37, wrapping at both
            // ends.
            if (blinkOn3) {
               if ((keyState & 0x80) != 0) {
                  introStep--;
                  if (introStep < 0) {
                     introStep = 37;
                  }
               }
               if ((keyState & 0x200) != 0) {
                  introStep++;
                  if (introStep >= 38) {
                     introStep = 0;
                  }
               }
            }
            if (introStep >= 0) {
               // Either key in 0x810 sets -1, which lets the block below leave the loader.
               if ((keyState & 0x810) != 0) {
                  introStep = -1;
               }
            }
            if (introStep == -1) {
               needsRedraw = false;
               // finished leads to state 16. Otherwise play starts in state 15, loading the
               // background first if step 10 skipped it.
               if (finished) {
                  setState(16);
               } else {
                  rowHeight = 16;
                  canPush = true;
                  if (bgImage == null) loadBackground(0);
                  setState(15);
               }
               alpha = 255;
               SoundPlayer.play(cursorX2, -1);
            }
            break;

      }
   }

   private static void loadBackground(int index) {
      boolean g = false;
      // A new index forces a reload only below 7. A higher index loads only when no image is
      // present. The index is stored even when loading fails, and a null image retries on the next
      // call. Index 3 loads "/h3".
      if (bgIndex != index && index < 7) g = true;
      if (g || bgImage == null) {
         bgImage = null;
         try {
            bgImage = Image.createImage("/" + 'h' + index);
         } catch (Exception e) {
         }
         bgIndex = (byte) index;
      }
   }
}
