import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All state is static, so every method here shares one set of fields and only one game can exist
 * at a time.
 */
public final class GameCanvas extends Canvas implements Runnable {

    public static String version = "x.x.x";
    
    public static boolean paused = false;
    public static long elapsedTime;
    
    public static boolean[] unlocked;
    public static boolean[] levelCleared;
    
    public static boolean[] bonusFlags;
    public static int frame2;
    
    public static int queued = 0;
    public static int phase2 = 0;
    public static int selectedLevel;
    public static int levelProgress;
    public static Sprite[] sprites;
    
    public static byte lives;
    public static byte currentLevel;
    public static byte gameMode;
    
    public static boolean soundOn = true;
    public static long lastTick = 0L;
    public static long currentTime = 0L;
    
    public static int rowHeight = 16;
    public static int dropRate = 2;
    public static byte difficulty3 = 0;
    public static int animCount = 0;
    
    public static int keyState = 0;
    public static int[] keyCodesPressed;
    
    public static Graphics backGraphics = null;
    public static Image backBuffer2 = null;
    
    public static int dirtyFlags = 1;
    public static int redrawFlags;
    
    public static short[] flags;
    public static boolean busy = false;
    
    public static int[] colors = {0, 0, 0, 0};
    public static long elapsedMillis;
    public static long frameDelta;
    
    public static boolean exitRequested;
    public static int lastStage;
    
    public static short defaultTile;
    public static Effect2[] actors;
    public static int actorIndex;
    
    public static int activeWaveCount;
    public static int cursorFrame;
    public static int bulletCount;
    
    public static int lastCommand;
    public static int bulletCount2;
    public static int dustCount;
    public static int enemyCount;
    
    public static int firstRow;
    public static boolean hasHint;
    public static int dataIndex;
    
    public static boolean dataReady;
    public static int levelIndex;
    public static boolean bottomBarShown;
    public static int barColor;
    
    public static int delay2;
    public static int menuChoice;
    public static boolean needsRedraw;
    
    public static final int[] keyMap;
    public static final int[] downSequence;
    public static byte keyAxisX;
    
    public static byte downStep;
    public static boolean blinkOn3;
    public static byte blinkTimer;
    
    public static byte armorCode;
    
    public static boolean jumpHeld;
    public static int[] hudLayout;
    
    public static int[] helpIds;
    public static int[] levelSelectParentMenu;
    public static int[] startMenu;
    
    public static int scrollDelay;
    public static int[] levelSelectMenu;
    public static int[] creditsLayout;
    
    public static int[] storyPage;
    public static int[] settingsMenu;
    public static int[] infoMenu;
    
    public static int[] rulesPage;
    public static int[] controlsPage;
    public static int[] exitMenu;
    
    public static int[] tipsPage;
    public static int[] gameMenu;
    public static int[] scoresPage;
    
    public static int[] creditsMenu;
    public static int hudTimer;
    public static int direction;
    
    public static int[] currentIds;
    public static int selectedIndex;
    public static int hudIndex;
    
    public static int firstLine;
    public static int[] hudSlots;
    public static int hudSize;
    
    public static int hudScroll;
    public static int hudMaxScroll;
    public static int delay;
    
    public static boolean canPush;
    public static boolean creditsShown;
    public static boolean finished2;
    
    public static int cursorCol;
    public static int cursorRow;
    public static int bottomIndex;
    
    public static Image bgImage;
    public static byte[] cachedText;
    
    public static int[] groupItemIds;
    public static int[] extrasMenu;
    public static int[] firstRunMenu;
    
    public static int gcCounter;
    public static String storedKey;
    public static String appKey;

    // Private methods
    private static void setMenu(int[] menu, int startIndex) {
        hudTimer = 8;
        direction = 0;
        
        if (menu == creditsLayout) {
            menu[indexOfValue(menu, 59)] &= ~589824;
        }
        
        if (menu == hudLayout) {
            // finished2 is set by the back actions in activateItem, so returning from those
            // screens keeps the title sound as it is instead of restarting it. It is cleared
            // straight after.
            if (!SoundPlayer.isPlaying(12) && !finished2) {
                lastStage = -1;
                SoundPlayer.stop();
                System.out.println("Title sound is playing....22222222");
                SoundPlayer.play(12, 1);
            }
            finished2 = false;
            int i2 = indexOfValue(menu, 29);
            int i3 = indexOfValue(menu, 510);
            int i4 = indexOfValue(menu, 27);
            
            // Only one of the two groups is shown: when flags[0] is 0, entries 29 and 27 are
            // hidden and 510 is shown. The shown entry replaces the default start index 1, so the
            // cursor lands on it.
            if (flags[0] == 0) {
                if (i2 >= 0) {
                    menu[i2] |= 131072;
                }
                if (i4 >= 0) {
                    menu[i4] |= 131072;
                }
                if (i3 >= 0) {
                    menu[i3] &= ~131072;
                    if (startIndex == 1) {
                        startIndex = i3;
                    }
                }
            } else {
                if (i4 >= 0) {
                    menu[i4] &= ~131072;
                }
                if (i3 >= 0) {
                    menu[i3] |= 131072;
                }
                if (i2 >= 0) {
                    menu[i2] &= ~131072;
                    if (startIndex == 1) {
                        startIndex = i2;
                    }
                }
            }
        } else if (menu == gameMenu) {
            int i5 = indexOfValue(menu, 27);
            int i6 = indexOfValue(menu, 40);
            int i7 = indexOfValue(menu, 43);
            int i8 = indexOfValue(menu, 47);
            
            // All four entries are unhidden first, then three are hidden again unless gameMode is
            // 9. Entry 47 always stays visible.
            menu[i5] &= ~131072;
            menu[i6] &= ~131072;
            menu[i7] &= ~131072;
            menu[i8] &= ~131072;
            
            if (gameMode != 9) {
                menu[i5] |= 131072;
                menu[i6] |= 131072;
                menu[i7] |= 131072;
            }
        } else if (menu == helpIds) {
            // Group i9 covers levelCleared[i9*4] to [i9*4+3]. For example, group 2 checks indexes
            // 8 to 11. Its entry gets bit 65536, which makes activateItem ignore it, unless all
            // four are set.
            for (int i9 = 0; i9 < 5; i9++) {
                int i10;
                if ((i10 = indexOfValue(menu, groupItemIds[i9])) >= 0) {
                    boolean allSet = true;
                    for (int i11 = 0; i11 < 4; i11++) {
                        if (!levelCleared[i9 * 4 + i11]) {
                            allSet = false;
                        }
                    }
                    
                    if (allSet) {
                        menu[i10] &= ~65536;
                    } else {
                        menu[i10] |= 65536;
                    }
                }
            }
            
            int i12 = indexOfValue(menu, 522);
            // Entry 522 is usable only when flags[7] is exactly 10.
            if (flags[7] == 10) {
                menu[i12] &= ~65536;
            } else {
                menu[i12] |= 65536;
            }
        }
        
        // Make this the current menu
        currentIds = menu;
        selectedIndex = startIndex;
        hudScroll = 0;
        hudMaxScroll = 0;
        
        // hudScroll counts the visible items. hudMaxScroll counts only those that also lack bit
        // 524288, which are the ones the cursor may rest on.
        for (int i13 = 1; i13 <= currentIds.length - 3; i13++) {
            if ((currentIds[i13] & 131072) == 0) {
                hudScroll++;
                if ((currentIds[i13] & 524288) == 0) {
                    hudMaxScroll++;
                }
            }
        }
        
        // Every entry counted in hudMaxScroll lacks both bits of 655360, so this loop always finds
        // one. With hudMaxScroll at 0 it is skipped, because it could otherwise loop forever.
        if (hudMaxScroll > 0) {
            while ((currentIds[selectedIndex] & 655360) != 0) {
                selectedIndex++;
                if (selectedIndex > currentIds.length - 3) {
                    selectedIndex = 1;
                }
            }
        }
        
        hudSize = pageSize();
        updateWindow();
        // -1 sets every redraw bit, so the whole screen is repainted.
        redrawFlags = -1;
        
        // The last two entries hold the soft key labels
        cursorCol = currentIds[currentIds.length - 2];
        cursorRow = currentIds[currentIds.length - 1];
    }
    
    /**
     * i2 is drawn right-aligned at x 235 and i3 left-aligned at x 5, both on the bottom edge of
     * the 240x320 screen. A code of 3 draws no label. The text colour of sprites[1] is the same on
     * return as on entry.
     */
    private static void drawBottomBar(Graphics graphics, int i2, int i3) {
        if (hasHint) {
            i3 = -1;
        }
        
        int i4 = i2;
        int i5 = i3;
        int i6 = i4;
        
        int savedColor;
        // When bottomBarShown is set and dataIndex is 14, the bar background is not painted and
        // only the labels are drawn over whatever is there.
        if (bottomBarShown) {
            savedColor = sprites[1].textColor;
            if (dataIndex != 14) {
                graphics.setColor(barColor);
                graphics.fillRect(0, 305, 240, 15);
                sprites[5].drawFrame(graphics, 14, 120, 305, 0);
            }
        } else {
            graphics.setColor(barColor);
            graphics.fillRect(0, 305, 240, 15);
            sprites[5].drawFrame(graphics, 14, 120, 305, 0);
            savedColor = sprites[1].textColor;
        }
        
        if (i5 != 3) {
            sprites[1].drawText(graphics, getTextBytes(i5), 5, 320, 36);
        }
        if (i6 != 3) {
            sprites[1].drawText(graphics, getTextBytes(i6), 235, 320, 40);
        }
        sprites[1].setTextColor(savedColor);
    }
    
    /**
     * Number of visible items shown at once. 100 is larger than any list here, so those menus
     * never scroll.
     */
    private static int pageSize() {
        if (currentIds == hudLayout || currentIds == helpIds || currentIds == creditsLayout) {
            return 4;
        } else if (currentIds == gameMenu) {
            return gameMode == 9 ? 9 : 6;
        } else if (currentIds == firstRunMenu || currentIds == extrasMenu) {
            return currentIds.length - 3;
        } else {
            return 100;
        }
    }
    
    private static int menuHeight() {
        if (currentIds == hudLayout || currentIds == creditsLayout) {
            return 120;
        } else if (isTextMenu(currentIds)) {
            return 176;
        } else {
            return 120;
        }
    }
    
    private static int menuOffset() {
        return currentIds == hudLayout ? 200 : 
               currentIds == creditsLayout ? 180 : 
               currentIds == gameMenu ? 166 : 
               currentIds == helpIds ? 106 : 160;
    }
    
    private static boolean isTextMenu(int[] menu) {
        return menu == startMenu || menu == storyPage || menu == scoresPage || 
               menu == exitMenu || menu == tipsPage || menu == infoMenu ||
               menu == controlsPage || menu == rulesPage || menu == settingsMenu ||
               menu == creditsMenu;
    }
    
    /**
     * Codes 42, 43 and 44 get a suffix showing a setting's state. For 43 the suffix is reversed
     * compared with the other two: true selects 33.
     */
    private static byte[] textFor(int code) {
        if (code == 44) {
            return concatBytes(getTextBytes(code), 
                             getTextBytes(SoundPlayer.enabled ? 32 : 33));
        }
        if (code == 43) {
            return concatBytes(getTextBytes(code), 
                             getTextBytes(dataReady ? 33 : 32));
        }
        if (code == 42) {
            return concatBytes(getTextBytes(code), 
                             getTextBytes(soundOn ? 32 : 33));
        }
        // Every call with 107 also resets lastTick to currentTime. The timing line appears only
        // when elapsedTime is non-zero. If building the text throws, the plain text of 107 is
        // returned instead.
        if (code == 107) {
            lastTick = currentTime;
            try {
                String text = "";
                if (elapsedTime != 0L) {
                    text += new String(getTextBytes(106), "UTF-8") + "\n";
                    text += new String(getTextBytes(145), "UTF-8") + " " + padText(formatCountDefault(elapsedTime)) + "\n\n";
                } else {
                    text += new String(getTextBytes(563), "UTF-8") + "\n";
                }
                text += new String(getTextBytes(107), "UTF-8");
                return text.getBytes("UTF-8");
            } catch (Exception ex) {
                // Fall through to default case
            }
        }
        return getTextBytes(code);
    }
    
    /**
     * On an entry with bit 65536, a soft key code of 54 becomes 3, which hides that label and
     * makes the key do nothing.
     */
    private static void updateCursor() {
        cursorCol = currentIds[currentIds.length - 2];
        cursorRow = currentIds[currentIds.length - 1];
        
        if ((currentIds[selectedIndex] & 65536) != 0) {
            if (cursorCol == 54) {
                cursorCol = 3;
            }
            if (cursorRow == 54) {
                cursorRow = 3;
            }
        }
    }
    
    /**
     * Picks firstLine so the selection sits mid-page. Example with hudSize 4 and items 1 to 6 all
     * visible: selecting 5 gives firstLine 3. Selecting 6 finds only one item after it, so the
     * window is pulled back by one, and firstLine is still 3, showing 3 to 6.
     */
    private static void updateWindow() {
        int i14 = hudSize / 2;
        
        if (hudScroll > hudSize) {
            int i15 = 0;
            int i16 = selectedIndex - 1;
            while (i16 > 0 && i15 < i14) {
                if ((currentIds[i16] & 131072) == 0) {
                    i15++;
                }
                i16--;
            }
            
            int i17 = i16 + 1;
            int i18 = 0;
            // For an odd page size the forward count starts one past the selection, so the extra
            // row goes before it.
            int i19 = selectedIndex + hudSize % 2;
            while (i19 <= currentIds.length - 3 && i18 < i14) {
                if ((currentIds[i19] & 131072) == 0) {
                    i18++;
                }
                i19++;
            }
            
            int i20;
            if ((i20 = i17 - (i14 - i18)) != firstLine) {
                firstLine = i20;
            }
        } else {
            firstLine = 1;
        }
    }
    
    /**
     * Runs once per tick. Input is ignored for the first 1000 ms. While delay is positive or
     * canPush is false, no keys are read; the delay counts down by frameDelta and then the
     * selected item fires.
     */
    private static void updateMenu() {
        if (elapsedMillis < 1000L) {
            return;
        }
        
        if (delay <= 0 && canPush) {
            if (blinkTimer > 0) {
                blinkTimer--;
            }
            if (armorCode > 0) {
                armorCode--;
            }
            
            if (currentIds == hudLayout) {
                // keyAxisX and downStep track two key sequences on the title menu. Advancing one
                // resets the other. A non-matching key resets keyAxisX but not downStep.
                if ((keyState & keyMap[keyAxisX]) != 0) {
                    keyAxisX++;
                    downStep = 0;
                    
                    if (keyAxisX == keyMap.length) {
                        blinkOn3 = !blinkOn3;
                        keyAxisX = 0;
                        if (blinkOn3) {
                            blinkTimer = 60;
                        }
                    }
                } else if ((keyState & downSequence[downStep]) != 0) {
                    downStep++;
                    keyAxisX = 0;
                    
                    if (downStep == downSequence.length) {
                        resetUnlocks();
                        downStep = 0;
                        armorCode = 60;
                    }
                } else if (keyState != 0) {
                    keyAxisX = 0;
                }
            }
            
            int i21 = selectedIndex;
            int i22 = hudIndex;
            
            // The level grid uses selectedIndex 0 to 99, with the tens digit as the row and the
            // units digit as the column. Up and down move by 10 and wrap around the 100 cells.
            if (currentIds == levelSelectMenu) {
                if ((keyState & 257) != 0) {
                    selectedIndex = (selectedIndex + 90) % 100;
                } else if ((keyState & 16386) != 0) {
                    selectedIndex = (selectedIndex + 10) % 100;
                } else if ((keyState & 1028) != 0) {
                    selectedIndex = (selectedIndex + 99) % 100;
                    // Left from column 0 lands on column 9, which is turned into column 7 of the
                    // same row. For example, 10 becomes 9, then 17. Right from column 7 wraps back
                    // to column 0.
                    if (selectedIndex % 10 == 9) {
                        selectedIndex += 8;
                        selectedIndex %= 100;
                    }
                } else if ((keyState & 4104) != 0) {
                    selectedIndex = (selectedIndex + 1) % 100;
                    if (selectedIndex % 10 == 8) {
                        selectedIndex -= 8;
                    }
                }
            } else if (hudMaxScroll > 0) {
                // Each slot moves by 2 per tick, toward 12 for the selected position and toward 0
                // for the others, with one slot per position up to 14.
                for (int i23 = 0; i23 < 14; i23++) {
                    if (i23 != selectedIndex && hudSlots[i23] > 0) {
                        hudSlots[i23] -= 2;
                    } else if (i23 == selectedIndex && hudSlots[i23] < 12) {
                        hudSlots[i23] += 2;
                    }
                }
                
                if ((keyState & 257) != 0) {
                    // A move is armed only when scrollDelay is below 0. It runs when scrollDelay
                    // is 0 and then drops to -1, so there is at most one step per tick.
                    if (scrollDelay < 0) {
                        direction = -1;
                        scrollDelay = 0;
                    }
                } else if ((keyState & 16386) != 0) {
                    if (scrollDelay < 0) {
                        direction = 1;
                        scrollDelay = 0;
                    }
                }
            }
            
            if ((keyState & 1048576) != 0) {
                if (cursorCol != 3) {
                    activateItem(cursorCol);
                }
            } else if ((keyState & 526352) != 0) {
                redrawFlags |= 32;
                if ((currentIds[selectedIndex] & 65536) == 0) {
                    if (currentIds == levelSelectMenu) {
                        bgImage = null;
                        int i24 = 0;
                        int i25;
                        
                        // Row and column become a level number at 7 per row. For example, cell 23
                        // gives level 2*7+3 = 17 and levelIndex 17/7 = 2.
                        selectedLevel = i25 = selectedIndex / 10 * 7 + selectedIndex % 10;
                        levelIndex = selectedIndex / 10;
                        canPush = false;
                        levelIndex = i25 / 7;
                        gameMode = 9;
                        initLevel();
                        setState(13);
                    } else if (hudMaxScroll > 0 && delay <= 0 && !isActionKey(currentIds[selectedIndex])) {
                        // These items act at once. Any other item starts a 500 ms delay and fires
                        // when it ends, through the countdown branch.
                        switch (currentIds[selectedIndex]) {
                            case 6:
                            case 8:
                            case 9:
                            case 12:
                            case 15:
                            case 18:
                            case 25:
                            case 30:
                            case 35:
                            case 36:
                            case 37:
                            case 44:
                            case 46:
                            case 47:
                                canPush = false;
                                activateItem(currentIds[selectedIndex]);
                                break;
                            default:
                                delay = 500;
                                break;
                        }
                    }
                }
            } else if ((keyState & 524288) != 0 && cursorRow != 3) {
                activateItem(cursorRow);
            }
            
            if (scrollDelay == 0) {
                if (direction == 1) {
                    // Bit 1703936 adds 1048576 to the hidden and 524288 bits, so the entry marked
                    // by the extras actions is also skipped. Text menus stop at either end instead
                    // of wrapping.
                    do {
                        selectedIndex++;
                        if (selectedIndex > currentIds.length - 3) {
                            if (isTextMenu(currentIds)) {
                                selectedIndex--;
                            } else {
                                selectedIndex = 1;
                            }
                        }
                    } while ((currentIds[selectedIndex] & 1703936) != 0);
                    
                    updateWindow();
                } else if (direction == -1) {
                    do {
                        selectedIndex--;
                        if (selectedIndex <= 0) {
                            if (isTextMenu(currentIds)) {
                                selectedIndex++;
                            } else {
                                selectedIndex = currentIds.length - 3;
                            }
                        }
                    } while ((currentIds[selectedIndex] & 1703936) != 0);
                    
                    updateWindow();
                }
                
                // Any change of selection restarts hudTimer at 5 and requests redraw bit 32.
                if (i21 != selectedIndex || i22 != hudIndex) {
                    hudTimer = 5;
                    redrawFlags |= 32;
                }
            }
            
            if (scrollDelay >= 0) {
                scrollDelay--;
            }
        } else {
            delay = (int)((long)delay - frameDelta);
            if (delay <= 0 || !canPush) {
                activateItem(currentIds[selectedIndex]);
            }
        }
    }
    
    private static void drawFooter(Graphics graphics) {
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(barColor);
        graphics.fillRect(0, 305, 240, 15);
        sprites[5].drawFrame(graphics, 14, 120, 305, 0);
        sprites[1].queueText(getTextBytes(110), 120, 312, 3);
    }
    
    private static void leaveMenu() {
        SoundPlayer.stop();
        prepare(8);
        setState(26);
    }
    
    /**
     * An entry carrying bit 65536 does nothing. Only the low 16 bits pick the action. Every path
     * that gets past that check leaves canPush true.
     */
    private static void activateItem(int code) {
        if ((code & 65536) != 0) {
            return;
        }
        
        switch (code &= 65535) {
            case 6:
            case 12:
            case 15:
            case 18:
            case 2:
            case 21:
            case 53:
                if (currentIds == helpIds || currentIds == creditsLayout) {
                    finished2 = true;
                    canPush = false;
                }
                if (currentIds == creditsMenu && !creditsShown || currentIds == infoMenu) {
                    finished2 = true;
                }
                popState();
                break;
            case 11:
                if (gameMode == 9 && bottomBarShown) {
                    currentLevel = lives;
                }
                menuChoice = 1;
                setState(1);
                break;
            case 1:
                popState();
                cachedText = null;
                // currentIds is tested after popState, so this applies to the screen being
                // returned to.
                if (currentIds == levelSelectMenu) {
                    try {
                        String text = new String(getTextBytes(145), "UTF-8");
                        text += " " + formatCount(1000000L, false);
                        showPage(text.getBytes("UTF-8"), false);
                    } catch (Exception ex) {}
                }
                break;
            case 5:
                if (gameMode == 9 && bottomBarShown) {
                    currentLevel = lives;
                }
                setState(1);
                break;
            case 17:
                if (lives > currentLevel) {
                    lives = currentLevel;
                }
                setState(13);
                delay2 = 9;
                needsRedraw = true;
                break;
            case 9:
                soundOn = false;
                switchScreen(settingsMenu);
                break;
            case 8:
                soundOn = true;
                switchScreen(settingsMenu);
                break;
            case 41:
                popState();
                redrawFlags = -1;
                break;
            case 29:
                gameMode = 9;
                SoundPlayer.stop();
                bgImage = null;
                // Progress from 28 to 48 is moved on by 21. For example, 30 becomes 51, and 51/7 =
                // 7. levelIndex is capped at 7.
                if (levelProgress >= 28 && levelProgress < 49) {
                    levelProgress += 21;
                }
                levelIndex = levelProgress / 7;
                if (levelIndex > 7) {
                    levelIndex = 7;
                }
                initLevel();
                selectedLevel = levelProgress;
                setState(13);
                break;
            case 393:
                gameMode = 3;
                SoundPlayer.stop();
                int i2;
                // A result of 4 is replaced by 7. selectedLevel is then stage*7, the first level
                // of that stage, which is 49 in that case.
                if ((i2 = randomInt(4)) == 4) {
                    i2 = 7;
                }
                levelIndex = i2;
                initLevel();
                selectedLevel = i2 * 7;
                setState(13);
                break;
            case 397:
                gameMode = 1;
                SoundPlayer.stop();
                int i3;
                if ((i3 = randomInt(4)) == 4) {
                    i3 = 7;
                }
                levelIndex = i3;
                selectedLevel = i3 * 7;
                initLevel();
                setState(13);
                break;
            case 394:
                gameMode = 0;
                SoundPlayer.stop();
                int i4;
                if ((i4 = randomInt(4)) == 4) {
                    i4 = 7;
                }
                levelIndex = i4;
                selectedLevel = i4 * 7;
                initLevel();
                setState(13);
                break;
            case 399:
                gameMode = 5;
                SoundPlayer.stop();
                int i5;
                if ((i5 = randomInt(4)) == 4) {
                    i5 = 7;
                }
                levelIndex = i5;
                selectedLevel = i5 * 7;
                initLevel();
                setState(13);
                break;
            case 398:
                gameMode = 2;
                SoundPlayer.stop();
                int i6;
                if ((i6 = randomInt(4)) == 4) {
                    i6 = 7;
                }
                levelIndex = i6;
                selectedLevel = i6 * 7;
                initLevel();
                setState(13);
                break;
            case 34:
                gameMode = 10;
                SoundPlayer.stop();
                int i7 = 0;
                int i8 = 0;
                
                // Highest stage that has any progress
                while (i8 < 7) {
                    if (flags[i8] > 0) {
                        i7 = i8;
                    }
                    i8++;
                }
                levelIndex = (i8 = randomInt(6) + randomInt(i7 + 1) * 7) / 7;
                initLevel();
                selectedLevel = i8;
                setState(13);
                break;
            case 25:
                appKey = storedKey;
                break;
            case 20:
                popState();
                cachedText = getTextBytes(60);
                break;
            case 22:
                SoundPlayer.enabled = true;
                SoundPlayer.ready = true;
                resetStateStack();
                setState(1);
                break;
            case 23:
                SoundPlayer.enabled = false;
                SoundPlayer.ready = false;
                resetStateStack();
                setState(1);
                break;
            case 211:
                // Unlocks every level and sets every flag to 10, which also makes entry 522 usable
                // the next time setMenu builds helpIds.
                for (int i9 = 0; i9 < unlocked.length; i9++) {
                    unlocked[i9] = true;
                }
                for (int i10 = 0; i10 < flags.length; i10++) {
                    flags[i10] = 10;
                }
                lastTick = 50000000L;
                switchScreen(levelSelectMenu);
                break;
            case 57:
                if (currentIds == levelSelectMenu) {
                    switchScreen(levelSelectParentMenu);
                } else {
                    popState();
                }
                break;
            case 30:
                switchScreen(creditsLayout);
                break;
            case 513:
                dataReady = false;
                setState(30);
                break;
            case 514:
                dataReady = true;
                setState(30);
                break;
            case 44:
                SoundPlayer.enabled = !SoundPlayer.enabled;
                if (!SoundPlayer.ready && SoundPlayer.enabled) {
                    SoundPlayer.ready = true;
                }
                if (SoundPlayer.enabled) {
                    SoundPlayer.play(4, 1);
                } else {
                    SoundPlayer.stop();
                }
                break;
            case 35:
                setPageVersions(0, 35);
                break;
            case 36:
                setPageVersions(1, 36);
                break;
            case 26:
                SoundPlayer.stop();
                setState(32);
                break;
            case 108:
                if (gameMode == 9) {
                    // With no lives left, currentLevel restarts at 3. Otherwise it takes the
                    // remaining lives.
                    if (lives <= 0) {
                        currentLevel = 3;
                    } else {
                        currentLevel = lives;
                    }
                }
                lastTick = currentTime;
                initLevel();
                resetLevel(selectedLevel);
                setState(16);
                // lastTick is taken both before and after initLevel and the state change. The
                // later value is the one left.
                lastTick = currentTime;
                break;
            case 109:
                if (gameMode == 9) {
                    if (lives <= 0) {
                        currentLevel = 3;
                    } else {
                        currentLevel = lives;
                    }
                }
                lastTick = currentTime;
                setState(1);
                break;
            case 47:
                if (bottomBarShown) {
                    switchScreen(exitMenu);
                    break;
                } else {
                    setMenu(hudLayout, 2);
                    setState(3);
                    break;
                }
            case 14:
                if (gameMode == 9 && bottomBarShown) {
                    currentLevel = lives;
                }
                SoundPlayer.stop();
                setState(31);
                break;
            case 522:
                jumpHeld = true;
                if (jumpHeld) {
                    gameMode = 8;
                    SoundPlayer.stop();
                    int i11;
                    if ((i11 = randomInt(4)) == 4) {
                        i11 = 7;
                    }
                    levelIndex = i11;
                    initLevel();
                    selectedLevel = i11 * 7;
                    setState(13);
                }
                break;
            case 37:
                exitRequested = true;
                break;
            case 54:
                if (hudMaxScroll > 0 && delay <= 0) {
                    if (isActionKey(currentIds[selectedIndex])) {
                        pushState();
                        setState(34);
                    } else {
                        switch (currentIds[selectedIndex]) {
                            case 6:
                            case 8:
                            case 9:
                            case 12:
                            case 15:
                            case 18:
                            case 25:
                            case 30:
                            case 35:
                            case 36:
                            case 37:
                            case 44:
                            case 46:
                            case 47:
                                canPush = false;
                                activateItem(currentIds[selectedIndex]);
                                break;
                            default:
                                delay = 500;
                                break;
                        }
                    }
                }
                break;
            case 578:
                // Only the entry at bottomIndex+1 keeps bits 1114112. That makes it ignored by
                // activateItem and skipped by navigation, so the current choice cannot be picked
                // again.
                for (int i12 = 1; i12 <= extrasMenu.length - 3; i12++) {
                    extrasMenu[i12] &= ~1114112;
                }
                extrasMenu[bottomIndex + 1] |= 1114112;
                switchScreen(extrasMenu);
                selectedIndex = 1 + bottomIndex;
                break;
            case 579:
            case 580:
            case 581:
            case 582:
            case 583:
                // selectedIndex-1 is the chosen position. startLevel runs only when it differs
                // from bottomIndex.
                if (selectedIndex - 1 != bottomIndex) {
                    startLevel(selectedIndex - 1);
                    redrawFlags = -1;
                }
                for (int i13 = 1; i13 <= extrasMenu.length - 3; i13++) {
                    extrasMenu[i13] &= ~1114112;
                }
                extrasMenu[bottomIndex + 1] |= 1114112;
                // Picking from firstRunMenu moves on to startMenu with the cursor at 2 and sound
                // turned off.
                if (currentIds == firstRunMenu) {
                    setMenu(startMenu, 2);
                    SoundPlayer.enabled = false;
                    SoundPlayer.ready = false;
                }
                busy = false;
                writeRecordValue(gcCounter);
                System.gc();
                break;
        }
        canPush = true;
    }
    
}
