import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable {

  public static String version = "x.x.x";

  public static int bonusScore = 0;

  public static int phase = 0;
  public static boolean paused = false;
  public static int frameSkip = 0;

  public static boolean[] unlocked;
  public static boolean[] blocked;
  public static boolean[] cellSolid;

  public static int frame2;

  public static boolean gameOver = false;
  public static int mode = 0;
  public static int phase2 = 0;

  public static int difficulty5;
  public static int hits;

  public static Player[] players = new Player[4];

  public static Sprite[] sprites;

  public static int stage = 0;
  public static Enemy[] enemies;
  public static int enemyCount3;

  public static byte startCount, gameMode;

  public static long lastTick = 0L;
  public static long currentTime = 0L;
  public static int rowHeight = 16;
  public static long timeLimit = 90000L;
  public static int dropRate = 2;
  public static int animCount = 0;
  public static int keyState = 0;
  public static int gemCount = 0;
  public static int flags2 = 0;

  public static Image backBuffer = null;
  public static Graphics backGraphics = null;

  public static int cursorX, cursorY;

  public static short[] flags;
  public static byte[] itemState;

  public static boolean busy = false;

  public static int kills;
  public static int collisionFlag;
  public static int fadeLevel;
  public static int bossPhase;
  public static int pickupCount;
  public static long[] timers;
  public static int coinCount;
  public static int cooldown3;
  public static int killedCount;
  public static int aiTick;
  public static long frameDelta;
  public static int animFrame;

  public static short[][] mapRows;

  public static short defaultTile;
  public static short[][] blockMap;  // cada celda marca el índice del bloque que la ocupa (o -1)
  public static Effect[] achievements; // bloques

  public static boolean blinkOn4;
  public static int bonusTimer;
  public static int bulletCount;
  public static Effect2[] enemies3;
  public static int enemyCount;
  public static int animTick;
  public static int bonusColumn;
  public static long dataTime;
  public static int dataFlagA;
  public static int levelIndex;
  public static int delay2;
  public static int menuChoice;
  public static int[][] itemSpawns;

  public static int[] menuData;

  public static boolean canPush;
  public static int bottomIndex;
  public static int[] altMenuData;

  private static void advanceStep() {
    lastTick = currentTime;
    if (gameOver) ++timers[16];
    if (blinkOn4) {
      unlocked[difficulty5] = true; // nivel que se está jugando actualmente
      cellSolid[difficulty5 % 7] = true;
      blinkOn4 = false;
    }
    // bonusTimer is 1-based and 0 means none. A params value of 52 marks blocked[0].
    if (bonusTimer > 0) {
      blocked[bonusTimer - 1] = true;
      bonusTimer = 0;
    }
    // This test runs before the phase 3 test, so level 1 always goes to state 33, whatever the
    // phase.
    if(difficulty5 == 1)
    {
        Sound.stop();
        setState(33);
        return;
    }
    if (phase == 3) {
        setState(1);
        canPush = true;
        return;
    }
    // más niveles por jugar?
    if (difficulty5 < 56) {
        // Each group of 7 levels keeps its progress in flags[level / 7], which is only ever
        // raised. Example: level 9 is group 1, slot 2, so flags[1] becomes 4 if it was 3 or lower.
        if (flags[difficulty5 / 7] <= difficulty5 % 7 + 1 && gameMode == 9)
            flags[difficulty5 / 7] = (short) (difficulty5 % 7 + 2);
        // último nivel de un grupo de 7 (salvo el 55)
        if (difficulty5 % 7 == 6 && difficulty5 != 55) {
            if (stage < 7) hits = difficulty5 + 1;
            // Read before flags[group] is set to 10, so bonusColumn is the group only the first
            // time that group is completed.
            if (flags[difficulty5 / 7] < 10)
                bonusColumn = difficulty5 / 7;
            else
                bonusColumn = -1;
            flags[difficulty5 / 7] = 10;
            switch (bonusColumn) {
                // 0 .. 6
                case 0: case 1: case 2: case 3: case 4: case 5: case 6:
                    flags[bonusColumn + 1] = 1;
                    levelIndex++;
                    break;
                case 7:
                    paused = true;
            }
            // The clamp runs after the switch, so the switch still sees groups 4-6.
            if(bonusColumn >= 4)
                bonusColumn = -1;
            if (gameMode == 9) {
                setState(1);
                menuChoice = 1;
                if (paused)
                    menuChoice = 2;
            }
            return;
        }
        else
        if (difficulty5 == 55) {
            flags[difficulty5 / 7] = 10;
        }
        // Outside modes 9 and 10, play goes back to level 1 instead of continuing.
        if (gameMode != 9 && gameMode != 10)
            difficulty5 = 1;
        else
            ++difficulty5;
        setState(13);
        delay2 = 9;
        return;
    }
    if (difficulty5 == 56) {
        int column;
        // The last flag is read before it is overwritten below, so column is 8 only on the first
        // pass.
        if(flags[flags.length - 1] < 10)
            column = difficulty5 / 7;
        else
            column = -1;
        if(column == 8)
            paused = true;
        if (gameMode == 9) {
            setState(1);
            menuChoice = 1;
            if (paused)
                menuChoice = 2;
        }
        flags[flags.length - 1] = 10;
        return;
    }
    setState(1);
    menuChoice = 1;
  }

  private void updateGame2() {
    // The level ends on any key in the mask, or when all three lists are empty. Leftover items are
    // converted to score here.
    if ((keyState & 0x80810) != 0 || enemyCount3 == 0 && bulletCount == 0 && enemyCount == 0) {
      if(enemyCount3 != 0)
      {
          addScore(enemyCount3 * 1000);
      }
      for(int i = 0; i < enemyCount; i++)
      {
          if(enemies3[i].params[0] == 51)
          {
              blinkOn4 = true;
              addScore(1500L);
          } else
          if(enemies3[i].params[0] > 51)
          {
              bonusTimer = enemies3[i].params[0] - 51;
              addScore(1500L);
          } else
          {
              addScore(300L);
          }
      }
      phase = 0;
      setState(17);
    }
    // At most one entry is removed per tick. This loop fires on ticks where animTick % 3 == 0, and
    // the next one on % 3 == 2, so they never remove in the same tick.
    for(int i = enemyCount3 - 1; i >= 0; i--)
    {
        if(enemies[i] != null && animTick % 3 == 0 && animTick > 1)
        {
            enemies[i] = null;
            enemyCount3--;
            addScore(1000L);
            break;
        }
    }

    for(int i = enemyCount - 1; i >= 0; i--)
    {
        if(enemies3[i] != null && enemies3[0].params[8] == 0 && animTick % 3 == 2)
        {            
            if(enemies3[i].params[0] == 51)
            {
                blinkOn4 = true;
                addScore(1500L);
            } else
            if(enemies3[i].params[0] > 51)
            {
                bonusTimer = enemies3[i].params[0] - 51;
            } else
            {
                addScore(300L);
            }
            frameSkip--;
            coinCount++;
            enemyCount--;
            enemies3[i] = null;
            break;
        }
    }

    for(int i = 0; i < enemyCount3; i++)
    {
        if(enemies[i].active)
            enemies[i].update(i);
    }

    // Turning is skipped while bit 0x20 is set on player 0. Mask 0x404 takes precedence over
    // 0x1008.
    if((players[0].stateFlags & 0x20) == 0)
    {
        if((gemCount & 0x404) != 0)
        {
            for(int j = 0; j < 2; j++)
                if(players[j] != null)
                    players[j].turn(false);

        } else
        if((gemCount & 0x1008) != 0)
        {
            for(int k = 0; k < 2; k++)
                if(players[k] != null)
                    players[k].turn(true);

        }
    }
    for(int l = 0; l < 2; l++)
        if(players[l] != null)
            players[l].update();

    // Speed decays geometrically each tick up to tick 20. Example: 100 at tick 5 becomes 100*15/20
    // = 75. At tick 20 the factor is 0.
    if(animTick <= 20)
    {
        for(int i1 = 0; i1 < enemyCount3; i1++)
        {
            enemies[i1].speed = enemies[i1].speed * (20 - animTick) / 20;
            if(animTick >= 20)
                enemies[i1].speed = 0;
            enemies[i1].move();
        }

    }
    updateEnemies2();

    updateBullets();

    updateEffects();

    updateQueue();

    updateDust();
    updateSprites();
    updateEnemies();
  }

  private void paintFrame(Graphics g) {
    paintFrame2(g);
  }

  private void runLoadingPhase() {
    // Loading takes one step per animTick value. Values 3 and any unlisted value do nothing.
    switch (animTick) {
      case 1:
        if (sprites == null) sprites = new Sprite[115];
        loadResource("/d1", true);
        loadSprite(0, 0);
        clearSoundFlag();
        checkPlatform();
        Sound.play(26);
        version = ((MIDlet) GloftBLB2.instance).getAppProperty("MIDlet-Version");
        break;
      case 2:
        // If creating the buffer throws, the exception is swallowed and backBuffer stays null.
        try {
          backBuffer = Image.createImage(240, 320);
          backGraphics = backBuffer.getGraphics();
          backGraphics.setClip(0, 0, 240, 320);
          // setColor ignores the top byte, so only 0x0F1F4B is used.
          backGraphics.setColor(0xFF0F1F4B);
          backGraphics.fillRect(0, 0, 240, 320);
        } catch (Exception e4) { }
      break;
      case 4:
        loadSprite(1, 1);
        loadSprite(2, 2);
      break;
      case 5:
        loadSprite(3, 3);
        // Loaded between sprites 3 and 5, so this keeps the resource read order.
        Sprite.sharedData = readResourceChunk(14);
        loadSprite(5, 5);
      break;
      default:
      break;
      case 6:
        loadSprite(6, 6);
        loadTables2();
        loadLevel2(10);
        break;
      case 7:
        unlocked = new boolean[100];
        for(int i = 0; i < unlocked.length; i++)
            unlocked[i] = false;
        blocked = new boolean[40];
        for(int j = 0; j < blocked.length; j++)
            blocked[j] = false;
        startCount = 3;
        initMessages();
        itemState = new byte[18];
        initStats();
        // In busy mode the game always starts from level 0 and later shows the alternate menu. In
        // that mode the Sound flags below are left untouched.
        if (busy)
            bottomIndex = 0;
        startLevel(bottomIndex);
        dataTime = System.currentTimeMillis();
        dataFlagA = 5;
        break;
    }
    long l;
    // tras 3 segundos de carga se pasa al menú
    if (dataFlagA == 5 && (l = System.currentTimeMillis()) - dataTime > 3000L) {
      if (busy) {
          setState(3);
          showMenu(altMenuData,1);
          return;
      }
      setState(3);
      showMenu(menuData, 2);
      Sound.active = false;
      Sound.pending = false;
    }
  }

  private static void paintSplash2(Graphics g) {
    if (sprites == null) return;
    if (sprites[0] == null) return;
    g.setColor(0xFFFFFF);
    g.fillRect(0, 0, 240, 320);
    sprites[0].paint(g, 8, 120, 160, 0);
  }

  private static void moveEntity(int k) {

      int horizontal = 0;
      int vertical = 0;
      int direction = 1;

      switch(itemSpawns[k][12])
      {
      case 0:
          horizontal = itemSpawns[k][5] - itemSpawns[k][3] << 8;
          vertical = itemSpawns[k][6] - itemSpawns[k][4] << 8;
          direction = 1;
          break;

      case 1:
          horizontal = itemSpawns[k][7] - itemSpawns[k][5] << 8;
          vertical = itemSpawns[k][8] - itemSpawns[k][6] << 8;
          direction = 2;
          break;

      case 2:
          horizontal = itemSpawns[k][9] - itemSpawns[k][7] << 8;
          vertical = itemSpawns[k][10] - itemSpawns[k][8] << 8;
          direction = 3;
          break;

      case 3:
          // When the loop flag is set, the last leg heads back to the first waypoint. Otherwise it
          // turns back toward waypoint 2.
          if(itemSpawns[k][11] == 1) {
              horizontal = itemSpawns[k][3] - itemSpawns[k][9] << 8;
              vertical = itemSpawns[k][4] - itemSpawns[k][10] << 8;
              direction = 0;
              break;
          }
          horizontal = itemSpawns[k][7] - itemSpawns[k][9] << 8;
          vertical = itemSpawns[k][8] - itemSpawns[k][10] << 8;
          direction = 2;
          break;

      case 10:
          horizontal = itemSpawns[k][5] - itemSpawns[k][7] << 8;
          vertical = itemSpawns[k][6] - itemSpawns[k][8] << 8;
          direction = 1;
          break;

      case 11:
          horizontal = itemSpawns[k][3] - itemSpawns[k][5] << 8;
          vertical = itemSpawns[k][4] - itemSpawns[k][6] << 8;
          direction = 0;
          break;
      }

      // Positions in [13] and [14] are 8.8 fixed point, while waypoints [3..10] are whole units.
      // The segment ends once both axes are within 2 units of the waypoint picked by direction.
      int j5 = (itemSpawns[k][13] >> 8) - itemSpawns[k][3 + 2 * direction];
      if(j5 < 0)
          j5 = -j5;
      int l5 = (itemSpawns[k][14] >> 8) - itemSpawns[k][4 + 2 * direction];
      if(l5 < 0)
          l5 = -l5;
      // sin desplazamiento o ya en el punto: pasa al siguiente tramo
      if((horizontal == 0 && vertical == 0) || (j5 < 2 && l5 < 2))
      {
          itemSpawns[k][12]++;
          itemSpawns[k][13] = itemSpawns[k][3 + 2 * direction] << 8;
          itemSpawns[k][14] = itemSpawns[k][4 + 2 * direction] << 8;
          if(itemSpawns[k][12] == 4)
          {
              if(itemSpawns[k][11] == 1)
              {
                  itemSpawns[k][12] = 0;
                  return;
              } else
              {
                  itemSpawns[k][12] = 10;
                  return;
              }
          }
          if(itemSpawns[k][12] == 12)
          {
              itemSpawns[k][12] = 0;
              return;
          } else
          {
              return;
          }
      }
      // The longer axis moves by speed [2] per second. Example: speed 60 with frameDelta 50 ms
      // adds 60*50*256/1000 = 768, which is 3 units. Because one axis is nonzero here, the divisor
      // is never 0.
      if((horizontal < 0 ? -horizontal : horizontal) >= (vertical < 0 ? -vertical : vertical))
      {
          // Slope of the minor axis in 8.8. Example: dx 4 and dy 2 units give 512*... = 2*256/4 =
          // 128.
          int l4 = vertical / (horizontal >> 8);
          if(horizontal < 0)
          {
              int[] values = itemSpawns[k];
              values[13] -= (itemSpawns[k][2] * frameDelta << 8) / 1000L;
          } else
          {
              int[] values = itemSpawns[k];
              values[13] += (itemSpawns[k][2] * frameDelta << 8) / 1000L;
          }
          itemSpawns[k][14] += (itemSpawns[k][13] * l4);
          return;
      } else
      {
          int j4 = horizontal / (vertical >> 8);
          if(vertical < 0)
          {
              int[] values = itemSpawns[k];
              values[14] -= (itemSpawns[k][2] * frameDelta << 8) / 1000L;
          } else
          {
              int[] values = itemSpawns[k];
              values[14] += (itemSpawns[k][2] * frameDelta << 8) / 1000L;
          }
          itemSpawns[k][13] += (itemSpawns[k][14] * j4);
          return;
      }
  }

  public static int mergeBlocks(int bigOne, int other)
  {
      int big,small;
      // big is the block nearer the top-left. The merged size runs from big's corner to small's
      // far edge. Example: big at col 2 and small at col 3, each 1 wide, give width 2.
      if(achievements[bigOne].col < achievements[other].col || achievements[bigOne].row < achievements[other].row)
      {
          big = bigOne;
          small = other;
      } else
      {
          big = other;
          small = bigOne;
      }
      int x = achievements[big].col;
      int y = achievements[big].row;
      int width = ((achievements[small].col - achievements[big].col) + achievements[small].width);
      int height = ((achievements[small].row - achievements[big].row) + achievements[small].height);
      int block = achievements[big].type;
      int dimension = -1;
      // dimension stays -1 for a 1x1 result.
      if(width > 1 && height > 1)
          dimension = findTypeIndex(block / 2, 1);
      else      
      if(width > 1)
          dimension = findTypeIndex(block / 2, 3);
      else
      if(height > 1)
          dimension = findTypeIndex(block / 2, 2);
      int pattern = 0;
      if(achievements[big].pattern[0] > 0)
          pattern = achievements[big].pattern[0];
      else
      if(achievements[small].pattern[0] > 0)
          pattern = achievements[small].pattern[0];
      // The merged block reuses big's slot, and small's slot is left null. Every cell in the
      // rectangle is repointed to big, since blockMap is indexed [col][row].
      achievements[big] = null;
      achievements[small] = null;
      achievements[big] = new Effect(x, y, width, height, dimension);
      achievements[big].index = big;
      achievements[big].pattern[0] = pattern;
      if(gameMode == 9 || gameMode == 10)
          achievements[big].locked = true;
      for(int i = x; i < x + width; i++)
      {
          for(int j = y; j < y + height; j++)
              blockMap[i][j] = (short)big;

      }

      return big;
  }

  public static boolean selectTarget(int xTo, int yTo) {
      int longitudAtaque;
      switch(players[0].attackLevel)
      {
      case 1: longitudAtaque = 15; break;
      case 2: longitudAtaque = 20; break;
      case 3: longitudAtaque = 25; break;
      case 4: longitudAtaque = 30; break;
      case 5: longitudAtaque = 35; break;
      default: longitudAtaque = 25;
      }
      // xTo is 8.8 fixed point with a 5-unit offset, and columns are 10 units wide. Example: 47
      // units with reach 15 gives column 4, and the search range becomes [3, 6).
      int right = ((xTo - 1280) >> 8) / 10; // columna actual
      int sideLeft = (((xTo - 1280) >> 8) - longitudAtaque) / 10;
      if((((xTo - 1280) >> 8) - longitudAtaque) % 10 > 2)
          sideLeft++;
      int sideRight = (((xTo - 1280) >> 8) + longitudAtaque) / 10;
      if((((xTo - 1280) >> 8) + longitudAtaque) % 10 > 7)
          sideRight++;
      // Java division truncates toward zero, and the remainder is negative for a negative reach.
      // That leaves sideLeft at 0 or below, and it is then clamped.
      if(sideLeft < 0)
          sideLeft = 0;

      boolean found = false;

      if(right >= blockMap.length)
          return false;

      short foundTile = -1;
      int enemy = -1;

      if(blockMap[right][yTo] >= 0 && blockMap[right][yTo] != -1)
      {
          int center = (achievements[blockMap[right][yTo]].col * 10) >> 8; // col izquierda
          int rightEdge = ((achievements[blockMap[right][yTo]].col + achievements[blockMap[right][yTo]].width) * 10) >> 8; // col derecha
          
          int side = 1;
          if(xTo - center < rightEdge - xTo)
            side = 0;

          enemy = findNeighbor(blockMap[right][yTo], sideLeft, sideRight, side);
          foundTile = blockMap[right][yTo];
      }

      if(enemy == -1)
      {
          if(sideRight > blockMap.length)
              sideRight = blockMap.length;

          // Only blocks lying wholly inside [sideLeft, sideRight) are candidates. The column under
          // the point was already tried above, so neither branch runs for it.
          for(int x = sideLeft; x < sideRight; x++)
          {
              if(blockMap[x][yTo] >= 0)
              {
                  if(achievements[blockMap[x][yTo]].col >= sideLeft && (achievements[blockMap[x][yTo]].col + achievements[blockMap[x][yTo]].width) - 1 < sideRight)
                  {
                      if(x > right)
                          enemy = findNeighbor(blockMap[x][yTo], sideLeft, sideRight, 0);
                      else
                      if(x < right)
                          enemy = findNeighbor(blockMap[x][yTo], sideLeft, sideRight, 1);

                      if(enemy >= 0)
                      {
                          foundTile = blockMap[x][yTo];
                          found = true;
                      }
                  }
                  if(found)
                      break;
              }
          }
      }
      // The pair is returned through Effect2.mergeTarget and mergeSource, not through the return
      // value.
      if(enemy >= 0 && foundTile >= 0)
      {
          Effect2.mergeTarget = enemy;
          Effect2.mergeSource = foundTile;
          return true;
      }
      return false;
  }

  private static int findNeighbor(int side, int left, int right, int which) {
    if(side < 0)
        return -1;

    // Blocks whose kinds[0] is 6, 7, 8, 9 or 11 never merge, and only types 0, 2, 4 and 6 are
    // considered.
    if((achievements[side].kinds[0] == 7) || (achievements[side].kinds[0] == 6) || (achievements[side].kinds[0] == 8) || (achievements[side].kinds[0] == 9) || (achievements[side].kinds[0] == 11))
        return -1;

    if(achievements[side].type == 0 || achievements[side].type == 2 || achievements[side].type == 4 || achievements[side].type == 6)
    {
      int x = achievements[side].col;
      int y = achievements[side].row;
      int width = achievements[side].width;
      int height = achievements[side].height;
      // A horizontal neighbour must share row, height and type. A vertical one must share col,
      // width and type. Both must lie within [left, right]. Search order: left if which is 0,
      // right unless which is 2, left if which is 1, then above.
      if(which == 0 && x > 0)
      {
        if(blockMap[x - 1][y] >= 0)
        {
          int tmp = blockMap[x - 1][y];
          if(y == achievements[tmp].row && height == achievements[tmp].height && achievements[side].type == achievements[tmp].type && left <= achievements[tmp].col && (achievements[tmp].kinds[0] != 7) && (achievements[tmp].kinds[0] != 6) && (achievements[tmp].kinds[0] != 8) && (achievements[tmp].kinds[0] != 9) && (achievements[tmp].kinds[0] != 11))
            return tmp;
        }
      }
      if(which != 2 && x + width < blockMap.length && blockMap[x + width][y] >= 0)
      {
        int next = blockMap[x + width][y];
        if(y == achievements[next].row && height == achievements[next].height && achievements[side].type == achievements[next].type && right >= achievements[next].col + achievements[next].width && (achievements[next].kinds[0] != 7) && (achievements[next].kinds[0] != 6) && (achievements[next].kinds[0] != 8) && (achievements[next].kinds[0] != 9) && (achievements[next].kinds[0] != 11))
          return next;
      }
      if(which == 1 && x > 0 && blockMap[x - 1][y] >= 0)
      {
          int tmp = blockMap[x - 1][y];
          if(y == achievements[tmp].row && height == achievements[tmp].height && achievements[side].type == achievements[tmp].type && left <= achievements[tmp].col && (achievements[tmp].kinds[0] != 7) && (achievements[tmp].kinds[0] != 6) && (achievements[tmp].kinds[0] != 8) && (achievements[tmp].kinds[0] != 9) && (achievements[tmp].kinds[0] != 11))
              return tmp;
      }
      if(y > 0)
      {
          if(blockMap[x][y - 1] >= 0)
          {
            int above = blockMap[x][y - 1];
              if((x == achievements[above].col) && (width == achievements[above].width) && (achievements[side].type == achievements[above].type) && (left <= achievements[above].col) && (right >= achievements[above].col + achievements[above].width) && (achievements[above].kinds[0] != 7) && (achievements[above].kinds[0] != 6) && (achievements[above].kinds[0] != 8) && (achievements[above].kinds[0] != 9) && (achievements[above].kinds[0] != 11)) {
                  return above;
              }
          }
      }
    }
    return -1;
  }
  
}
