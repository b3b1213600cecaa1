import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable {
      public static int frameCount;
      public static int tick = 0;
      public static int difficulty5;
      public static int hits;
      public static Sprite[] sprites;
      public static byte lives;
      public static byte currentLevel;
      public static byte gameMode;
      public static long currentTime = 0L;
      public static long lastTick = 0L;
      public static long timeLimit = 90000L;
      public static int heldKeys = 0;
      public static int keyState = 0;
      public static int[] values;
      public static int selection;
      public static Image backBuffer = null;
      public static Graphics backGraphics = null;
      public static Image backBuffer2 = null;
      public static Graphics bufferGraphics = null;
      public static short[] flags;
      public static byte arcTable[];
      public static int stageTimer;
      public static boolean[] inRange;
      public static boolean[] completedFlags;
      public static long[] timers;
      public static boolean exitRequested;
      public static int lastStage;
      public static int itemIndex;
      public static int itemCount;
      public static int itemOffset;
      public static Sprite background;
      public static Image logoImage;
      public static String[] texts;
      public static int[] cheatBuffer;
      public static int scrollPos;
      public static int scrollMax;
      public static int scrollStep;
      public static int levelIndex;
      public static boolean canPush;
      public static int bottomIndex;
      public static int recordKeyA;
      public static int gcCounter;
      public static int recordSize;
      public static String recordStoreName;
      public static String appKey;
      public static String activeTitle;
      public static Image backgroundVoda1;
      public static Image backgroundVoda2;
      public static final Font smallFont;
      public static final Font mainFont;
      public static int[] keyCodesPressed;
      public static String[] labels;


      private static void resetState() {
        levelIndex = 0;
        canPush = true;
        gameMode = 9;
        initLevel();
        timeLimit = 90000L;
        resetTimers();
        hits = difficulty5 = 0;
        flags[0] = 0;
        backgroundVoda2 = null;
        // lives and currentLevel both start at 3. The other branch of applyPendingFlags later
        // copies lives back into currentLevel.
        lives = currentLevel = 3;
        currentTime = lastTick = 0L;
        // The state changes only after every counter above has been reset.
        setState(13);
    }


     // Slots other than the two special indices are stored as a count subtracted from 5.
     private static byte readRecordValue(int index) {
      try {
       RecordStore rs = RecordStore.openRecordStore(recordStoreName, true);
        if (rs.getNumRecords() <= 0) {
         rs.closeRecordStore();
        if ((index == gcCounter) || (index == recordKeyA)) return 0;
         return 5;
        }
      byte[] record = rs.getRecord(1);
      rs.closeRecordStore();
         if (index == gcCounter || index == recordKeyA) {
         return record[index];
        }

       // For example, a stored count of 2 reads back as 3.
       return (byte)(5 - record[index]);

        } catch (Exception e) {
     return 0;
    }
  }



     /**
      * The first write creates a zeroed record of recordSize bytes and sets only this slot. Later
      * writes update record 1 in place, and failures are ignored. Other slots are byte counts, so
      * a count past 127 wraps to negative.
      */
     private static void writeRecordValue(int index) {
        try {
          RecordStore rs = RecordStore.openRecordStore(recordStoreName, true);
           if (rs.getNumRecords() <= 0) {
              byte[] record = new byte[recordSize];
             if (index == gcCounter) {
              // The gcCounter slot stores bottomIndex + 1 rather than a count.
              record[index] = (byte)(bottomIndex + 1);
             } else {
               record[index] = 1;
             }
            rs.addRecord(record, 0, record.length);
        }
            else {
              byte[] record = rs.getRecord(1);
              if (index == gcCounter) {
                   record[index] = (byte)(bottomIndex + 1);
                } else {
                   ++record[index];
                 }
            rs.setRecord(1, record, 0, record.length);
            }
           rs.closeRecordStore();
        } catch (Exception e) {}
     }

      private static void openUrl(String url1) {
          final String url2 = url1;
          try {
        ((MIDlet) GloftBLB2.instance).platformRequest(url2);
         } catch (Exception unused) {
          }
      }

      private static void releaseResources() {
      releaseLevelData();
      releaseMenuSprites();

      if (sprites != null) {
      for (int i = 0; i < sprites.length; i++) {
        if (sprites[i] != null) {
         // Frames are dropped and free() is called before the slot is cleared, so each sprite
         // releases its data before losing its reference.
         sprites[i].frames = null;
         sprites[i].free();
         sprites[i] = null;
        }
      }
      }
       sprites = null;
       backBuffer = null;
       backGraphics = null;
      Sprite.blockers = null;
      cheatBuffer = null;
      inRange = null;
      completedFlags = null;
      timers = null;
      backBuffer2 = null;
      bufferGraphics = null;
      logoImage = null;
      background = null;
      Sprite.cache = null;
      }


      private static boolean isActionKey(int keyCode) {
          switch (keyCode) {
              case 27:
              case '\'':
              case 40:
              case '*':
              case '+':
              case 59:
              case 395:
              case 518:
                  return true;
              default:
                  return false;
          }
      }

       private static void drawHud(Graphics g) {
         sprites[1].draw(g, getTextBytes(24), 2, 126, 20);
      }

     private static void loadStrings() {
     if (labels == null) {
      labels = new String[11];
     }

     // keyCodesPressed needs at least labels.length (11) entries. A string that fails to decode
     // keeps its previous value, which is null on the first load.
     for (int i = 0; i < labels.length; ++i) {
      try {
     labels[i] = new String(getTextBytes(keyCodesPressed[i]), "UTF-8");
      } catch (Exception e) {
     e.printStackTrace();
      }

     }

      }

      /**
       * Images load once and are kept until a caller sets the field back to null. Indices other
       * than 32 and 33 load nothing but still return true. The result is false only when loading
       * throws.
       */
      private static boolean loadBackgroundImage(int index) {
      try {
        lastStage = -1;
        SoundPlayer.stop();
        if (index == 32) {
            if (backgroundVoda1 == null) {
            backgroundVoda1 = Image.createImage("/voda1.png");
            }
        } else if (index == 33) {
                if (backgroundVoda2 == null){
                backgroundVoda2 = Image.createImage("/voda2.png");
                }
        }
         return true;
      } catch (Exception e) {
             return false;
        }
      }

      private static void drawBackground(Graphics g, int index) {
        // The clip is reset to the full 240x320 screen first, so an earlier narrower clip cannot
        // cut the image off. Nothing is drawn if the image is not loaded.
        g.setClip(0, 0, 240, 320);
        if (backgroundVoda1 != null && index == 32) {
         g.drawImage(backgroundVoda1, 0, 0, 20);
        } else if (backgroundVoda2 != null && index == 33) {
        g.drawImage(backgroundVoda2, 0, 0, 20);
         }
        }

      private static void drawDialog(Graphics g, int index) {
           drawBackground(g, index);
           int titleY = 35;
           g.setColor(90, 90, 90);
           g.setFont(mainFont);
           String line1 = labels[0];
           String line2 = labels[1];
          String combined = (new StringBuffer()).append(line1).append(" ").append(line2).toString();
          
          // Title too wide for one line: split it over two lines
          if (mainFont.stringWidth(combined) > 215) {
            combined = null;
            titleY = 35 - mainFont.getHeight() / 2;
          }
          if (combined == null) {
           g.drawString(line1, 120, titleY, 17);
           g.drawString(line2, 120, titleY + mainFont.getHeight() + 1, 17);
          } else {
         g.drawString(combined, 120, 35, 17);
        }

      g.setFont(smallFont);
      String cmd1;
      String cmd2;
      if (index == 32) {
     g.drawString(labels[8], 120, 205 - mainFont.getHeight() / 2, 17);
     g.drawString(labels[9], 120, 252 - mainFont.getHeight() / 2, 17);
     cmd1 = labels[6];
     cmd2 = labels[7];
         } else {
         g.drawString(labels[8], 120, 205 - mainFont.getHeight(), 17);
         g.drawString(labels[10], 120, 205, 17);
     String line3 = labels[2];
     String line4 = labels[3];
     String combined2 = (new StringBuffer()).append(line3).append(" ").append(line4).toString();
     // The lower text pair uses a narrower 168 px limit and the small font.
     if (smallFont.stringWidth(combined2) > 168) {
                combined2 = null;
         }

     if (combined2 == null) {
        g.drawString(line3, 120, 252 - smallFont.getHeight(), 17);
        g.drawString(line4, 120, 253, 17);
     } else {
     g.drawString(combined2, 120, 252 - smallFont.getHeight() / 2, 17);
         }

      cmd1 = labels[4];
      cmd2 = labels[5];
     }

     g.setFont(mainFont);
     // The anchors 36 and 40 are BOTTOM|LEFT and BOTTOM|RIGHT, pinning the two commands to the
     // lower screen corners.
     g.drawString(cmd1, 4, 318, 36);
     g.drawString(cmd2, 236, 318, 40);
      }


      /**
       * Only the first matching bit acts: 0x80000 is tested before 0x100000. The other bit is
       * ignored for this call.
       */
      private static void applyPendingFlags(int index) {
       if (index == 32) {
       if ((keyState & 0x80000) != 0) {
         resetState();
         backgroundVoda1 = null;
         return;
      }

      if ((keyState & 0x100000) != 0) {
         exitRequested = true;
         backgroundVoda1 = null;
         return;
      }
     } else {
         if ((keyState & 0x80000) != 0) {
          activeTitle = appKey;
          return;
       }
      if ((keyState & 0x100000) != 0) {
          timeLimit = 90000L;
          hits = difficulty5 = 0;
      if (flags != null && flags.length > 1) {
          flags[0] = 0;
      }
          backgroundVoda2 = null;
          currentLevel = lives;
          setState(1);
           }
      }
      }


}
