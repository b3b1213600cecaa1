import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

    // Splits each of the first j enemies into up to i copies spread around the circle.
    private static void drawStarsBlock(int i, boolean flag, int j) {
        if(enemyCount3 <= 0)
        {
            return;
        }
        int bodyAngle = 0;
        int tailAngle = 0;
        for(int i1 = j - 1; i1 >= 0; i1--)
        {
            if(flag)
            {
                enemies[i1].step();
            }
            // The vertical component is negated to turn screen y into an upward angle.
            int dist = atan2Angle(enemies[i1].velocityX, -enemies[i1].velocityY);
            int d_ang;
            // The i copies share a half turn (2048 units) with a 56-unit gap between sectors; a
            // heading in [0, 2048] gets one spare sector. For i = 3 that is (2048 - 168) / 4 = 470
            // units per sector, otherwise (2048 - 112) / 3 = 645.
            if((0 <= dist) && (dist <= 2048))
                d_ang = (2048 - i * 56) / (i + 1);
            else
                d_ang = (2048 - (i - 1) * 56) / i;
            // A large i leaves no room for sectors, so that parent produces no copies.
            if(d_ang <= 0)
                continue;
            int a_ang = 0;
            // enemyCount3 never passes 30 here, so enemies must hold at least 30 slots.
            for(int k = 0; k < i && enemyCount3 < 30; k++)
            {
                enemies[enemyCount3] = new Enemy(enemies[i1]);

                // A sector that holds the parent's own heading is skipped, so copies leave in
                // other directions.
                if(dist >= a_ang && dist < (a_ang + d_ang + 56))
                    a_ang += d_ang + 56;
                // The random offset stays inside the sector, in [0, d_ang).
                int dist1 = addAngle(a_ang, randomInt(d_ang));
                // Velocity is speed times a 12-bit sine, shifted back down; y is negated because
                // screen y grows downward.
                enemies[enemyCount3].velocityX = (enemies[enemyCount3].speed * sine(dist1)) >> 12;
                enemies[enemyCount3].velocityY = -((enemies[enemyCount3].speed * cosine(dist1)) >> 12);
                enemies[enemyCount3].applyVelocity();
                enemyCount3++;
                a_ang += d_ang + 56;
            }
        }
    }
   
    private static Image createScreen(int i)
    {
        if(backBuffer == null)
        {
            backBuffer = Image.createImage(240, 320);
            backGraphics = backBuffer.getGraphics();
        }
        backGraphics.setClip(0, 0, 240, 320);

        try
        {
            // The previously loaded resource name is saved so it can be reloaded after "/si2" is
            // loaded for sprite 99, leaving the caller's resource in place.
            String obj = null;
            if(loadedResource != null)
                obj = loadedResource;
            resetLayer();
            loadResource("/si2", true);
            loadSprite(99, 7);
            resetLayer();
            
            if(obj != null)
                loadResource(obj, true);
        }
        catch(Exception e) { }

        int bb = colorMap[levelIndex][4];
        switch(bb) 
        {
            case 5: bb = 3; break;
            case 7: bb = 4; break;
        }
        sprites[99].setPalette(bb);
        sprites[99].drawFrameOn(backGraphics, 0, 4, 38, 0);
        sprites[99].drawFrameOn(backGraphics, 1, 4, 188, 0);

        // 7440 = 240 * 31, a strip covering the bottom 31 rows, filled with black at alpha 0x7f.
        int arr[] = new int[7440];
        for(int i1 = 0; i1 < 7440; i1++)
            arr[i1] = 0x7f000000;
        backGraphics.drawRGB(arr, 0, 240, 0, 320 - 31, 240, 31, true);

        drawGradient(0, 0, 240, 38, colorPairs[colorMap[levelIndex][4]][0], colorPairs[colorMap[levelIndex][4]][1], backGraphics);
        drawLevelSelect(backGraphics, colorMap[levelIndex][4]);
        
        // drawLevelSelect needs sprites[65] loaded on entry, and it is released here. Another call
        // needs it reloaded first.
        sprites[65] = null;
        System.gc();
        return backBuffer;
    }
    
    private static void drawLevelSelect(Graphics g, int i)
    {
        Sprite.setTarget(g);
        sprites[65].setPalette(i);

        // The clip keeps the 15 top tiles, 15 px apart, inside x 15..225 so they do not overlap
        // the corners drawn later.
        g.setClip(15, 0, 210, 320);    
        for(int i1 = 0; i1 < 15; i1++)
            sprites[65].drawFrameAt(4, 15 + i1 * 15, 39, 0);
        // The side tiles are clipped to y 50..240, between the top and bottom corners.
        g.setClip(0, 50, 240, 191);
        for(int i1 = 0; i1 < 9; i1++)
        {
            sprites[65].drawFrameAt(5, 240 - 5, 50 + i1 * 20, 0);
            sprites[65].drawFrameAt(7, 5, 50 + i1 * 20, 0);
        }            
        g.setClip(0, 0, 240, 320);
        sprites[65].drawFrameAt(0, 5, 39, 0);        
        sprites[65].drawFrameAt(1, 240 - 5, 39, 0);
        sprites[65].drawFrameAt(2, 240 - 5, 320 - 90, 0);
        sprites[65].drawFrameAt(3, 5, 320 - 90, 0);        
    }
    
    public final synchronized void paint(Graphics g)
    {
        // Each paint request is consumed once; later repaints draw nothing until drawing is set
        // again.
        if(!drawing)
            return;
        drawing = false;
        try
        {
            // A dataIndex not listed paints no screen, but the overlay below still runs.
            switch(dataIndex)
            {
                case 0:
                    paintSplash2(g);
                    break;

                case 1:
                    drawLoading(g);
                    break;
                
                case 2:
                    paintSplash(g);
                    break;
                
                case 3:
                case 24:
                    drawCurrent(g);
                    break;
                
                case 6:
                    paintStatus(g);
                    break;
                
                case 11:
                    paintPage(g);
                    break;
                
                case 13:
                    drawFrame(g);
                    break;
                
                case 14:
                    paintFrame2(g);
                    break;
                
                case 15:
                    paintResult(g);
                    break;
                
                case 16:
                    drawLoadingScreen(g);
                    break;
                
                case 17:
                    drawGame2(g);
                    break;
                
                case 18:
                    paintFrame(g);
                    break;
                
                case 20:
                    drawStartScreen(g);
                    break;
                
                case 21:
                    drawResults(g);
                    break;
                
                case 27:
                    paintMessage(g);
                    break;
                
                case 28:
                    paintMenu(g);
                    break;
                
                case 29:
                    drawOutro(g);
                    break;
                
                case 30:
                    drawExtra(g);
                    break;
                
                case 32:
                case 33:
                    drawDialog(g, dataIndex);
                    break;
            }
            // The overlay runs after every screen's painter while alpha is positive.
            if(alpha > 0)
            {
                g.setColor((alpha << 24) | (0 & 0xffffff));
                g.fillRect(0, 0, 240, 320);
            }
            return;

        }
        catch(Exception e) { return; }
    }
    
    private static void updateHud()
    {
        // timeLimit is in milliseconds; cursorY keeps the ones digit of the seconds.
        int i = (int)timeLimit / 1000;
        if(cursorY != i % 10)
        {
            cursorY = i % 10;
        }
        if(focusIndex != lives)
        {
            focusIndex = lives;
        }
        // A cursor move sets both flags once, then the last position is updated so it does not
        // fire again.
        if(lastCursorCol != cursorCol || lastCursorRow != cursorRow)
        {
            redrawFlags |= 0x10;
            dirtyFlags |= 0x20;
            lastCursorCol = cursorCol;
            lastCursorRow = cursorRow;
        }
        if(cooldown > 0)
            cooldown--;
    }
    
    private static void updateCounters()
    {
        sprites[1].setPalette(colorMap[levelIndex][3]);
        sprites[2].setPalette(colorMap[levelIndex][3]);
    }
    
    private static void drawScene(Graphics g)
    {
        updateCounters();
        sprites[63].setPalette(colorMap[levelIndex][4]);

        // 0x2c covers bits 4, 8 and 0x20, the partial HUD repaints done on the back buffer.
        if((dirtyFlags & 0x2c) != 0)
        {
            Sprite.setTarget(backGraphics);
            if((dirtyFlags & 4) != 0 && gameMode != 3)
            {
                // The clip limits the repaint to the top-left 45x32 area. The gradient is still
                // given the full 240x38 band so its colours line up with the rest.
                backGraphics.setClip(0, 0, 45, 32);
                drawGradient(0, 0, 240, 38, colorPairs[colorMap[levelIndex][4]][0], colorPairs[colorMap[levelIndex][4]][1], backGraphics);
                drawStars();
            }
            drawStars();
            if((dirtyFlags & 8) != 0 && gameMode != 2 && !gameOver && gameMode != 5)
            {
                backGraphics.setClip(72, 20, 74, 12);
                drawGradient(0, 0, 240, 38, colorPairs[colorMap[levelIndex][4]][0], colorPairs[colorMap[levelIndex][4]][1], backGraphics);
                backGraphics.setClip(45, 0, 100, 32);
                drawScore();
            }
            if((dirtyFlags & 0x20) != 0)
                if(cursorRow == 57 && cursorCol == 3)
                    drawCursor(backGraphics, cursorCol, cursorRow);
            Sprite.setTarget(g);
            // Outside screen 20 a partial repaint ends here and skips the full HUD redraw.
            if(dataIndex != 20)
                return;
        }
        if((dirtyFlags & 2) != 0)
        {
            redrawFlags |= 0x50;
            g.setClip(0, 0, 240, 320);
            Sprite.setTarget(g);
            if(gameOver)
            {
                Sprite.setTarget(backGraphics);
                backGraphics.setClip(0, 0, 240, 32);
                drawGradient(0, 0, 240, 38, colorPairs[colorMap[levelIndex][4]][0], colorPairs[colorMap[levelIndex][4]][1], backGraphics);
                Sprite.setTarget(g);
                drawStageOverlay(g);
                updateCounters();
            } else
            {
                Sprite.setTarget(backGraphics);
                backGraphics.setClip(0, 0, 240, 32);
                drawGradient(0, 0, 240, 38, colorPairs[colorMap[levelIndex][4]][0], colorPairs[colorMap[levelIndex][4]][1], backGraphics);
                if(gameMode == 5)
                {
                    showScore();
                    try {
                        sprites[1].drawText(new String(getTextBytes(104), "UTF-8"), 208, 4, 17);
                    } catch(Exception c) {}
                    sprites[2].drawText((new StringBuffer()).append("").append(bestLevel).toString(), 208, 14, 17);
                } 
                else 
                if(gameMode == 2)
                    drawHud2(backGraphics);
                else
                {                
                    if(gameMode == 0)
                    {
                        try {
                            sprites[1].drawText(new String(getTextBytes(104), "UTF-8"), 208, 4, 17);
                        } catch(Exception c) {}
                        sprites[2].drawText((new StringBuffer()).append("").append(bestLevel).toString(), 208, 14, 17);
                    } 
                    else 
                    if(gameMode == 1 || gameMode == 4 || gameMode == 8 || gameMode == 6)
                    {
                        try {
                            sprites[1].drawText(new String(getTextBytes(104), "UTF-8"), 208, 4, 17);
                        } catch(Exception c) {}
                        sprites[2].drawText((new StringBuffer()).append("").append(bestLevel).toString(), 208, 14, 17);
                    } 
                    else
                    if(dataIndex == 20 || timeLimit > 0L)
                        drawTimer();
                        
                    if(gameMode == 3)
                    {
                        try {
                            sprites[1].drawText("LEVEL", 19, 2, 17);
                        } catch(Exception c) {}
                        sprites[2].drawText((new StringBuffer()).append("").append(bestLevel).toString(), 24, 14, 17);                        
                    }
                    else
                        drawStars();

                    drawScore();
                }

                Sprite.setTarget(g);
            }
            if((redrawFlags & 0x10) != 0 && dataIndex == 14 && lives > 0)
                drawCursor(g, cursorCol, cursorRow);
            redrawFlags = 0;
        }
        if(!gameOver)
        {
            if((gameMode == 10 || gameMode == 9 || gameMode == 3 || gameMode == 7) &&
                (dataIndex == 20 || timeLimit > 0L))
            {
                Sprite.setTarget(backGraphics);
                // The clip covers only the rightmost 65 px, where the timer sits.
                backGraphics.setClip(0 + 175, 0, 65, 32);
                drawGradient(0, 0, 240, 38, colorPairs[colorMap[levelIndex][4]][0], colorPairs[colorMap[levelIndex][4]][1], backGraphics);
                sprites[2].setPalette(colorMap[levelIndex][4]);
                drawTimer();
            }
            if(gameMode == 2)
            {
                Sprite.setTarget(backGraphics);
                backGraphics.setClip(0 + 175, 0, 65, 32);
                drawGradient(0, 0, 240, 38, colorPairs[colorMap[levelIndex][4]][0], colorPairs[colorMap[levelIndex][4]][1], backGraphics);
                drawHud2(backGraphics);
            }
        } else
        {
            drawStageOverlay(g);
            updateCounters();
        }
        redrawFlags = 0;
        if(cursorCol != 3 && dataIndex == 14)
            drawCursor(g, cursorCol, cursorRow);
    }
    
    private static String currentTimeText()
    {
        return formatClock(timeLimit, true);
    }

    private static String formatClock(long l, boolean flag)
    {
        // Turns milliseconds into H:MM:SS, MM:SS or, when flag is set and under a minute, 0:SS.
        // For example 3723000 gives 01:02:03, 125000 gives 02:05 and 42000 gives 0:42. Hours keep
        // only two digits.
        int i = (int)l / 1000;
        int j = i / 3600;
        i -= j * 3600;
        int k = i / 60;
        i -= k * 60;
        int l1 = i;
        int i1 = (j / 10) % 10;
        int j1 = j % 10;
        int k1 = (k / 10) % 10;
        int l1_1 = k % 10;
        int i2 = (l1 / 10) % 10;
        int j2 = l1 % 10;
        if(k1 + l1_1 == 0 && i1 + j1 == 0 && flag)
            return (new StringBuffer()).append("0:").append(i2).append(j2).toString();
        if(i1 + j1 == 0)
            return (new StringBuffer()).append(k1).append("").append(l1_1).append(":").append(i2).append(j2).toString();
        else
            return (new StringBuffer()).append(i1).append("").append(j1).append(":").append(k1).append(l1_1).append(":").append(i2).append(j2).toString();
    }
    
    private static String formatCountDefault(long l)
    {
        return formatCount(l, true);
    }

    private static String formatCount(long l, boolean flag)
    {
        return formatCountWithTier(l, flag, 0);
    }

    private static String formatCountWithTier(long l, boolean flag, int tier)
    {
        int ii = 0;
        if(l > 0L)
        {
            StringBuffer stringbuffer = new StringBuffer(String.valueOf(l));
            // Separator count for the full number: 7 digits give 2, 6 digits give 1.
            ii = stringbuffer.length() / 3 - (stringbuffer.length() % 3 == 0?1:0);
            int tier2;
            if (flag) {
                // Digit thresholds for the suffix. 12345678 (8 digits, tier 0) keeps 12345 and
                // prints as 12<sep>345K.
                if (stringbuffer.length() > 16 + tier) tier2 = 4;
                else if (stringbuffer.length() >  13 + tier) tier2 = 3;
                else if (stringbuffer.length() > 10 + tier) tier2 = 2;
                else if (stringbuffer.length() > 7 + tier) tier2 = 1;
                else tier2 = 0;
            }
            else tier2 = 0;
            // Dropping 3 * tier2 low digits is what lets the K/M/B/T suffix stand in for them.
            stringbuffer = stringbuffer.reverse().delete(0, 3 * tier2);
            for(int j = 0; j < ii - tier2; j++) {
                try {
                    // The insert index is 4j + 3, which places a separator after every third digit
                    // only if the separator is one character.
                    stringbuffer.insert((j+(j * 3))+3, new String(getTextBytes(209), "UTF-8"));
                } catch(Exception c) {}
            }
            
            stringbuffer.reverse();
            if(tier2 == 2) {
              stringbuffer = stringbuffer.append("M");
            } else
            if(tier2 == 1) {
              stringbuffer = stringbuffer.append("K");
            } else
            if(tier2 == 3) {
              stringbuffer = stringbuffer.append("B");
            } else
            if(tier2 == 4) {
              stringbuffer = stringbuffer.append("T");
            }
            return stringbuffer.toString();
        }
        // Zero and negative values print as "0".
        return "0";
    }
     
    private static void drawStars()
    {
        sprites[63].drawFrameAt(1, 0, 1, 0);
        sprites[2].drawText((new StringBuffer()).append("").append(lives).toString(), 24, 14, 17);
    }
    
    private static void drawTimer()
    {
        sprites[63].drawFrameAt(2, 240, 0, 0);

        sprites[2].drawText(currentTimeText(), 208, 14, 17);
    }
    
    private static void drawScore()
    {
        sprites[63].drawFrameAt(0, 57, 8, 0);
        sprites[1].setPalette(colorMap[levelIndex][3]);

        sprites[1].drawText((new StringBuffer()).append("").append(formatCountDefault(currentTime)).toString(), 80, 25, 6);            
    }
    
    public static void addScore(long amount)
    {
        currentTime += amount;
        cursorX += 10;
        // cursorX grows by 10 per score event, up to 30.
        if (cursorX > 30) cursorX = 30;
        // The score is held at 13 digits. timers[14] still receives the full, unclamped amount.
        if(currentTime > 9999999999999L)
            currentTime = 9999999999999L;
        
        timers[14] += amount;
        redrawFlags |= 7;
        dirtyFlags |= 8;
    }
    
    public static int computeScrollSpeed()
    {
        int ecx = 0;
        int i = baseSpeed, j = 0, k = 0;
        // The time bonus rises from 0 to 768 as timeLimit falls from 90000 to 0. At 45000 it is
        // 384.
        if((j = (int)((90000L - timeLimit) * 768L / 90000L)) < 0)
            j = 0;
        if(j > 768)
            j = 768;
        i += j;
        if(gameMode == 9 || gameMode == 10 || gameMode == 7)
        {
            if(cameraY == 0 && !gameOver)
                return i;
            if(gameOver) {
                ecx = 1920;
                if(frame != 0) {
                    // After game over the speed starts at 1920 plus the boost, kept between i and
                    // fixedWidth.
                    if((ecx = 1920 + frame * 256) < i)
                        ecx = i;
                    if(ecx > fixedWidth)
                        ecx = fixedWidth;
                    if(frame > 0)
                        frame--;
                    else
                        frame++;
                }
                return ecx;
            }

            // cameraY cannot be zero from here on, since both the zero case and the game-over case
            // have already returned.
            ecx = cameraMin - ((cameraY - cameraMin) * 4) / 5;
            k = fixedWidth - ((fixedWidth - i + j) * ecx) / cameraY;

            if(k > fixedWidth)
                k = fixedWidth;
            if(isRunning)
            {
                // Each call may raise the speed by at most (fixedWidth - i + j) / cameraY over the
                // last returned value.
                if(k - bonusCounter > (fixedWidth - i + j) / cameraY)
                    k = bonusCounter + (fixedWidth - i + j) / cameraY;
                // The frame*256 boost is applied at most once per 500 ms of now, and decays one
                // step toward zero each time.
                if(now - frameTime > 500L) {
                frameTime = now;
                if(frame != 0)
                {

                    if((k += frame * 256) < i)
                        k = i;
                    if(k > fixedWidth)
                        k = fixedWidth;
                    if(frame > 0)
                        frame--;
                    else
                        frame++;
                }
                bonusCounter = k;
                return k;
                }
                else if(bonusCounter < i)
                    bonusCounter = i;
                return bonusCounter;
            }
            // A frameTime of zero means no ramp has begun, so the plain speed is used.
            if(frameTime == 0L)
                return i;
            int k1;
            // For the first 25 s the speed ramps linearly from baseSpeed toward k. With k -
            // baseSpeed = 500 and 10 s elapsed, that gives baseSpeed + 200. The integer division
            // happens before the multiply.
            if((k1 = (int)((now - frameTime) / 1000L)) <= 25)
            {
                currentSpeed = (((k - baseSpeed) / 25) * k1) + baseSpeed;
                bonusCounter = currentSpeed;
            } else
            {
                isRunning = true;
                frameTime = now;
            }
            return currentSpeed;
        }
        if(frame != 0)
        {
            if((i += frame * 256) < i) { }
            // This path only clamps from above, at fixedWidth.
            if(i > fixedWidth)
                i = fixedWidth;
            if(frame > 0)
                frame--;
            else
                frame++;
        }
        return i;
    }

    public static int scaleByRate(int i)
    {
        // The rate is relative to 50: a frameDelta of 50 returns i unchanged and 100 doubles it.
        // The product is taken in long.
        return (int)((long)i * frameDelta / 50L);
    }
    
    private static void updateScale()
    {
        fixedWidth = 2048;
        baseSpeed = 1408;
        if(gameMode == 9 || gameMode == 10 || gameMode == 7)
        {
            fixedWidth = 2048 + (256 * difficulty5) / 32;
            baseSpeed = 1408 + (256 * difficulty5) / 32;
        } else
        if(gameMode == 5)
        {
            fixedWidth = 2560;
            baseSpeed = 1920;
        } else if(gameMode != 6)
        {
            // Each level adds 8 (256/32). Level 10 gives 2128 and 1488. Mode 6 keeps 2048 and
            // 1408.
            fixedWidth = 2048 + (bestLevel << 8) / 32;
            baseSpeed = 1408 + (bestLevel << 8) / 32;
        }
        if(baseSpeed > 2560) baseSpeed = 2560;
        if(fixedWidth > 2560) fixedWidth = 2560;
    }
    
    private static void loadTables2()
    {
        int i = 0;
        
        // Each chunk starts with a 4-byte header. Table entries are little-endian 16-bit values.
        byte abyte0[] = readResourceChunk(12);
        i = 4;
        frameTable = new short[(abyte0.length - 4) / 2];
        for(int j = 0; j < frameTable.length; j++)
            frameTable[j] = (short)((abyte0[i++] & 0xff) + ((abyte0[i++] & 0xff) << 8));

        abyte0 = readResourceChunk(13);
        i = 4;
        // arcTable is indexed up to 512, so it needs 513 entries. frameTable needs at least 1025
        // for sine.
        arcTable = new byte[abyte0.length - 4];
        for(int k = 0; k < arcTable.length; k++)
            arcTable[k] = abyte0[i++];
    }
    
    public static int randomInt(int i)
    {
        // For positive i the result lies in [0, i-1]; i must not be zero.
        return Math.abs(random.nextInt() % i);
    }
    
    /**
     * Floor square root, one result bit per step from bit 15 down. isqrt(10) is 3. Negative input
     * gives 0.
     */
    public static int isqrt(int i)
    {
        int j = 0;
        int k = 15;
        for(int l = 1 << k; k >= 0; l >>= 1)
        {
            int j1;
            if(i >= (j1 = (j + j + l) << k))
            {
                i -= j1;
                j += l;
            }
            k--;
        }

        return j;
    }
    
    public static int cosine(int i)
    {
        return sine(i - 1024);
    }

    // Angles use 4096 units per turn; the quarter-wave table holds 12-bit fixed-point values.
    public static int sine(int i)
    {
        int j = i & 0xfff;
        if(j < 0)
            j += 4096;
        // Quarter-wave symmetry: sine(1024) is frameTable[1024], and sine(3072) is its negation.
        if(j <= 1024)
            return frameTable[j];
        if(j <= 2048)
            return -frameTable[2048 - j];
        if(j <= 3072)
            return -frameTable[j - 2048];
        if(j <= 4096)
            return frameTable[4096 - j];
        else
            return 0;
    }

    // Angle of the vector (i, j) in 4096 units per turn, looked up per octant.
    public static int atan2Angle(int i, int j)
    {
        int l;
        int i1;
        // On the vertical axis, including (0, 0), the result is 1024, or 3072 when j is negative.
        if(i == 0)
            return j < 0 ? 3072 : 1024;
        if(i > 0)
        {
            if(j >= 0)
            {
                if(i >= j)
                    return (arcTable[(j * 512) / i] & 255) << 1;
                return 1024 - ((arcTable[(i * 512) / j] & 255) << 1);
            }
            if(i >= (i1 = -j))
                return 4096 - ((arcTable[(i1 * 512) / i] & 255) << 1);
            return 3072 + ((arcTable[(i * 512) / i1] & 255) << 1);
        }
        l = -i;
        if(j >= 0)
        {
            if(l >= j)
                return 2048 - ((arcTable[(j * 512) / l] & 255) << 1);
            return 1024 + ((arcTable[(l * 512) / j] & 255) << 1);
        }
        i1 = -j;
        if(l >= i1)
            return 2048 + ((arcTable[(i1 * 512) / l] & 255) << 1);
        return 3072 - ((arcTable[(l * 512) / i1] & 255) << 1);
    }
    
    private static int wrapAngle(int i)
    {
        // Adds or subtracts whole turns until |i| <= 2048. For example 3000 becomes -1096; both
        // -2048 and 2048 are kept.
        for(; ((i < 0?-i:i) > 2048); i += -1 * (i < 0?-1:1) * 4096);
        return i;
    }

    public static int addAngle(int i, int j)
    {
        return wrapAngle(i + j);
    }
    
    public static int subAngle(int i, int j)
    {
        return wrapAngle(i - j);
    }

    /**
     * The result is the wrapped difference, in [-2048, 2048].
     */
    public static int angleDiff(int i, int j)
    {
        int k;
        if((k = wrapAngle(i - j)) > 2048)
        {
            k = 4096 - k;
        }
        return k;
    }
    
    /**
     * Rectangles are given as x, y, width, height. Shared edges count as overlap: (0,0,10,10) and
     * (10,0,5,5) overlap.
     */
    public static boolean rectOverlaps(int i, int j, int k, int l, int i1, int j1, int k1, int l1)
    {
        if((i < i1?i1:i) > (i + k < i1 + k1?i + k:i1 + k1))
            return false;
        if((j < j1?j1:j) > (j + l < j1 + l1?j + l:j1 + l1))
            return false;
        else
            return true;
    }
    
    /**
     * Bit i is set when player i is hit. A removed enemy, or one without a hitbox, hits nobody.
     */
    private static int collisionMask(Enemy lf)
    {
        if(lf.hitbox == null || lf.removed)
            return 0;
        int mask = 0;
        int dy = lf.velocityY;
        for(int i = 0; i < 4; i++)
        {
            if(players[i] == null)
                continue;
            // Players 0 and 1 ignore vertical motion in one direction, chosen by flipped; players
            // 2 and 3 ignore downward motion.
            if(i < 2 ? (players[i].flipped ?
                   (dy > 0) : (dy < 0)) : (dy > 0))
                    continue;
            if(lf.collidesWith(players[i]))
                mask |= 1 << i;
        }

        return mask;
    }

    public static int currentSpeed=0;

    public static Random random = new Random();

    public static long frameTime=0L;
    public static boolean isRunning=true;
    public static int bonusCounter=0;
    public static boolean paused=false;

    public static int frame2;
    public static boolean gameOver=false;

    public static int mode = 0;

    public static int stage=0;

    public static int enemyCount3;
    public static Enemy enemies[];

    public static int enemyCount4=0;


    public static byte lives;
    public static long currentTime=0L;
    /**
     * Milliseconds; 90 s is also the span of the speed ramp.
     */
    public static long timeLimit=90000L;

    public static int dropRate=2;

    public static int frame = 0;
    public static int keyState = 0;

    public static int bestCombo = 0;
    public static String loadedResource;

    public static int pressCount = 0;

    /**
     * Top and bottom gradient colours, indexed by colorMap[level][4], which must stay in 0..8.
     */
    public static int[][] colorPairs = {
      { 0x341B75, 0x712BA6 },
      { 0xF24200, 0xFF801A },
      { 0x57248E, 0x8F3EC7 },
      { 0x296633, 0x5B8F3A },
      { 0x731679, 0xA6259C },
      { 0x193E3E, 0x2F8541 },
      { 0x903400, 0xCA7B00 },
      { 0x810F3B, 0xB11D41 },
      { 0x341B75, 0x712BA6 }
    };

    public static Image backBuffer=null;
    public static Graphics backGraphics=null;
    public static int cachedW=-1;
    public static int dirtyFlags=1;
    public static int alpha;
    public static int redrawFlags;
    public static int cursorX;
    public static int cursorY;
    public static int focusIndex;
    public static int fixedWidth=0x800;
    public static int baseSpeed=1408;
    public static short frameTable[];

    public static byte arcTable[];

    public static int elapsed = 0;

    public static int bodyMask;
    
    public static int clipH;
    public static int clipW;
    
    public static int activeCount;
    
    public static long timers[];
    
    public static int pendingAd;
    
    public static long now;
    public static long frameDelta;

    public static boolean drawing;
    
    public static int cameraY;
    public static int cameraMin;

    public static int cooldown;
    
    public static int dataIndex;
    
    public static int levelIndex;

    public static int bestLevel;

    public static int[][] colorMap;

    public static int cursorCol,cursorRow,lastCursorCol, lastCursorRow;
    
    public static String version = "x.x.x";
    
    public static int bonusScore = 0;
    public static boolean running = true;
    public static int animCount;
    public static int bestScore;
    public static int hits;
    public static int gemCount;
    public static int phases = 0;
    public static Player players[] = new Player[4];
    public static Sprite sprites[];
    public static int total;
    public static byte gameMode;
    public static int difficulty5;
    public static int baseUnit = 16;
 
}
