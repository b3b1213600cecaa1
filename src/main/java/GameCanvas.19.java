import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Screen logic and shared state live in static fields, so every paint and input method below reads
 * and writes the same values; this class is not meant to have more than one independent instance.
 */
public final class GameCanvas extends Canvas implements Runnable
{
    public static String version = "x.x.x";
    public static boolean[] blocked;
    public static int counter;
    public static int tickCount = 0;
    public static Sprite[] sprites;
    public static byte currentLevel;
    public static long lastTick = 0L;
    public static int rowHeight = 16;
    public static boolean inputEnabled = true;
    public static byte subState;
    public static byte speed = 1;
    public static Image lockImage;
    public static int keyState = 0;
    public static Image backBuffer = null;
    public static Graphics backGraphics = null;
    public static short[] textOffsets;
    public static byte[] itemState;
    public static int offsetX;
    public static int offsetY;
    public static int offsetZ;
    public static long[] timers;
    public static long elapsedMillis;
    public static short[][][] layerA;
    public static short defaultTile;
    public static int timerStart;
    public static int menuIndex;
    public static int menuCount;
    public static int[][] itemStats;
    public static int[] hudLayout;
    public static int bounceOffset;
    public static int delay;
    public static boolean canPush;
    public static boolean finished2;
    public static int cursorCol;
    public static int cursorRow;
    public static int buttonHeight;
    public static Image bgImage;
    public static int introStep2;
    public static int introTimer;
    public static int introCount;
    public static int creditsStep;
    public static int choiceRow;
    public static int creditsCount;
    public static int[] groupSizes;
    public static int[] groupTextIds;
    public static int[][] itemIndices;
    public static int optionSelected;
    public static int optionFocus;
    public static int availableCount2;
    public static int[] pageTitleIds;

    /**
     * Shop and menu painter, chosen by introCount: 0 intro text, 1 group carousel, 2 item carousel
     * within group introStep2, 3 two-row choice. Nothing past the background and progress bar is
     * drawn until elapsedMillis reaches 1000.
     */
    private static void paintMenu(Graphics g) {  
        byte rimp = -1;
        int canBuy = 1;
        long price = 0L;
        int aff = 0;
        int col;
        // Saved so the temporary colour changes on sprites[1] below can be undone before
        // returning.
        int prev_index = sprites[1].colorIndex;
        g.drawImage(backBuffer, 0, 0, 20);
        if (introCount == 3) {
            drawProgressBar(g, 1, 0, 100, 160, false, false);
        } else {
            drawProgressBar(g, -1, -1, 90 + 4 * creditsCount, 130 - creditsCount, false, false);
        }
        switch (introCount) {
            case 1:
                // Graphics.setColor uses only the low 24 bits as RGB, so the upper byte of this
                // constant does not make the band translucent.
                g.setColor(-579285981);
                g.fillRect(0, 90, 240, 18);
                break;
            case 2:
                // Column 2 of itemStats is the item type. rimp becomes the index of the next level
                // to buy, or -1 when nothing can be bought: type 0 is always level 0, type 1 only
                // while its state is 0, type 3 follows itemState until it reaches 3.
                switch (itemStats[itemIndices[introStep2][introTimer]][2]) {
                    case 0:
                        rimp = 0;
                        break;
                    case 1:
                        if (itemState[itemIndices[introStep2][introTimer]] == 0) {
                            rimp = 0;
                        } else {
                            rimp = -1;
                        }
                        break;
                    case 3:
                        if (itemState[itemIndices[introStep2][introTimer]] == 3) {
                            rimp = -1;
                        } else {
                            rimp = itemState[itemIndices[introStep2][introTimer]];
                        }
                        break;
                    default:
                        break;
                }
                // On level 99, type 0 items are shown as not for sale.
                if (itemStats[itemIndices[introStep2][introTimer]][2] == 0 && currentLevel == 99) {
                    rimp = -1;
                    canBuy = 0;
                }
                // Price column is 3 + rimp, scaled by 1000 (5 becomes 5000). The product is
                // computed in int before the cast to long.
                price = (long) (itemStats[itemIndices[introStep2][introTimer]][3 + rimp] * 1000);
                g.setColor(-579285981);
                g.fillRect(0, 30, 240, 18);
                g.fillRect(0, 137, 240, 18);
                if (rimp >= 0) {
                    sprites[8].drawFrame(g, 20, 240 - 105, 163, 0);
                    sprites[8].drawFrame(g, 21, 245 - 220, 163, 0);
                }
                break;
            default:
                break;
        }
        g.drawImage(bgImage, (buttonHeight >> 8) + creditsCount, 320, 40);
        // Both sides of the condition need elapsedMillis >= 1000, so delay has no effect here.
        if (delay <= 0 && elapsedMillis >= 1000L || elapsedMillis >= 1000L) {
            int gems_num = countUnlocked();
            if (creditsCount == 30) {
                sprites[8].drawFrame(g, 22, 0, 0, 0);
                sprites[8].drawFrame(g, 19, 120, 0, 0);
                sprites[1].setColorIndex(1);
                sprites[1].drawString("" + padText(formatCountDefault(lastTick)), 220, 13, 10);
                sprites[21].drawFrame(g, 0, 20, 13, 0);
                sprites[1].drawString("X " + gems_num, 30, 13, 6);
                sprites[1].setColorIndex(prev_index);
            }
            if (introCount != 3) {
                // Neighbour markers sit 70 px apart around the centre slot at x 100, e.g. -40, 30,
                // 170, 240, 310, 380, each shifted by creditsStep while scrolling. A marker is
                // drawn only if a group or item exists that many places away.
                if (introCount == 1 && introStep2 > 1) {
                    sprites[8].drawFrame(g, 4, -40 + creditsStep, 240 + 30, 0);
                } else if (introCount == 2 && introTimer > 1) {
                    sprites[8].drawFrame(g, 4, -40 + creditsStep, 240 - 20, 0);
                }
                if (introCount == 1 && introStep2 > 0) {
                    sprites[8].drawFrame(g, 4, 30 + creditsStep, 240 + 30, 0);
                } else if (introCount == 2 && introTimer > 0) {
                    sprites[8].drawFrame(g, 4, 30 + creditsStep, 240 - 20, 0);
                }
                if (introCount == 1 && introStep2 < groupSizes.length - 1) {
                    sprites[8].drawFrame(g, 4, 170 + creditsStep, 240 + 30, 0);
                } else if (introCount == 2 && introTimer < itemIndices[introStep2].length - 1) {
                    sprites[8].drawFrame(g, 4, 170 + creditsStep, 240 - 20, 0);
                }
                if (introCount == 1 && introStep2 < groupSizes.length - 2) {
                    sprites[8].drawFrame(g, 4, 240 + creditsStep, 240 + 30, 0);
                } else if (introCount == 2 && introTimer < itemIndices[introStep2].length - 2) {
                    sprites[8].drawFrame(g, 4, 240 + creditsStep, 240 - 20, 0);
                }
                if (introCount == 1 && introStep2 < groupSizes.length - 3) {
                    sprites[8].drawFrame(g, 4, 310 + creditsStep, 240 + 30, 0);
                } else if (introCount == 2 && introTimer < itemIndices[introStep2].length - 3) {
                    sprites[8].drawFrame(g, 4, 310 + creditsStep, 240 - 20, 0);
                }
                if (introCount == 1 && introStep2 < groupSizes.length - 4) {
                    sprites[8].drawFrame(g, 4, 380 + creditsStep, 240 + 30, 0);   
                } else if (introCount == 2 && introTimer < itemIndices[introStep2].length - 4) {
                    sprites[8].drawFrame(g, 4, 380 + creditsStep, 240 - 20, 0);
                }
                if (introCount == 1) {
                    // While still (creditsStep 0) the centre gets frame 1 and arrows that bob with
                    // bounceOffset, each shown only if there is a neighbour on that side; while
                    // scrolling it is drawn as a plain marker.
                    if (creditsStep == 0) {
                        sprites[8].drawFrame(g, 1, 100 + creditsStep, 240 + 30, 0);
                        if (introStep2 > 0) {
                            sprites[8].drawFrame(g, 12, 70 - bounceOffset, 240 + 30, 0);
                        }
                        if (introStep2 < groupSizes.length - 1) {
                            sprites[8].drawFrame(g, 11, 130 + bounceOffset, 240 + 30, 0);
                        }
                    } else {
                        sprites[8].drawFrame(g, 4, 100 + creditsStep, 240 + 30, 0);
                    }
                } else if (introCount == 2) {
                    if (creditsStep == 0) {
                        sprites[8].drawFrame(g, 1, 100 + creditsStep, 240 - 20, 0);
                         if (introTimer > 0) {
                            sprites[8].drawFrame(g, 12, 70 - bounceOffset, 240 - 20, 0);
                        }
                        if (introTimer < itemIndices[introStep2].length - 1) {
                            sprites[8].drawFrame(g, 11, 130 + bounceOffset, 240 - 20, 0);
                        }
                    } else {
                        sprites[8].drawFrame(g, 4, 100 + creditsStep, 240 - 20, 0);
                    }
                }
            }
            if (introCount == 0) {
                if (creditsCount == 0) {
                    sprites[1].setLineSpacing(3);
                    sprites[1].wrapText(getTextBytes(144), 240 - 90);
                    // The String(byte[], String) constructor declares
                    // UnsupportedEncodingException; on any failure the text is skipped for this
                    // frame.
                    try {
                        sprites[1].drawWrapped(g, new String(getTextBytes(144), "UTF-8").getBytes("UTF-8"), Sprite.lastLines, 10, 130, 0, -1, 6);
                    } catch (Exception e) {
                    }
                }
            } else if (introCount == 2) {
                try {
                    sprites[2].setColorIndex(10);
                    sprites[2].drawText(getTextBytes(373 + itemIndices[introStep2][introTimer]), 8, 240 - 200, 6);
                    sprites[2].drawString(new String(getTextBytes(523), "UTF-8"), 8, 240 - 94, 6);
                    sprites[2].setColorIndex(prev_index);
                } catch (Exception e) {
                }
                sprites[1].setLineSpacing(3);
                sprites[1].wrapText(getTextBytes(groupTextIds[itemIndices[introStep2][introTimer]]), 240 - 50);
                try {
                    sprites[1].drawWrapped(g, new String(getTextBytes(groupTextIds[itemIndices[introStep2][introTimer]]), "UTF-8").getBytes("UTF-8"), Sprite.lastLines, 10, 60, 0, -1, 20);
                } catch (Exception e) {
                }
                if (rimp >= 0) {
                    // The description for the next level is stored right after the item's base
                    // text id, at offset rimp + 1.
                    sprites[1].wrapText(getTextBytes(groupTextIds[itemIndices[introStep2][introTimer]] + rimp + 1), (240 + creditsCount) - 90);
                    try {
                        sprites[1].drawWrapped(g, new String(getTextBytes(groupTextIds[itemIndices[introStep2][introTimer]] + rimp + 1), "UTF-8").getBytes("UTF-8"), Sprite.lastLines,
                            10, 110, 0, -1, 20);
                    } catch (Exception e) {
                    }
                    // canBuy is cleared by too small a lastTick, too few unlocked gems (column 6 +
                    // rimp), or rimp < 0. It picks frames and the prompt further down.
                    if (price > lastTick) {
                        sprites[1].setColorIndex(8);
                        canBuy = 0;
                    } else {
                        sprites[1].setColorIndex(1);
                    }
                    sprites[1].drawString("" + padText(formatCountDefault((long) (itemStats[itemIndices[introStep2][introTimer]][3 + rimp] * 1000))), 100, 240 - 60, 6);
                    sprites[1].setColorIndex(prev_index);
                    aff = itemStats[itemIndices[introStep2][introTimer]][6 + rimp];
                    if (gems_num < aff) {
                        sprites[21].drawFrame(g, 1, 15, 240 - 60, 0);
                        sprites[1].setColorIndex(8);
                        canBuy = 0;
                    } else {
                        sprites[21].drawFrame(g, 0, 15, 240 - 60, 0);
                        sprites[1].setColorIndex(1);
                    }
                    sprites[1].drawString("X " + aff, 25, 240 - 60, 6);
                    sprites[1].setColorIndex(prev_index);
                } else {
                    canBuy = 0;
                    if (itemStats[itemIndices[introStep2][introTimer]][2] == 0) {
                        try {
                            sprites[1].wrapText(getTextBytes(154), (240 + creditsCount) - 90);
                            sprites[1].drawWrapped(g, new String(getTextBytes(154), "UTF-8").getBytes("UTF-8"), Sprite.lastLines, 10, 240 - 75, 0, -1, 20);
                        } catch (Exception e) {
                        }
                    } else {
                        sprites[1].drawText(getTextBytes(146), 10, 240 - 75, 20);
                    }
                }
                // Eight slots, 70 px apart; slot 2 lands on x 100 (-40 + 140) and shows the
                // current item. Slot i shows item i - 2 + introTimer, e.g. introTimer 0 puts item
                // 0 in slot 2 and leaves slots 0 and 1 empty.
                for (int i = 0; i < 8; i++) {
                    // Out-of-range slots are skipped, so the modulo below never wraps; adding the
                    // length keeps its dividend non-negative.
                    if (i - 2 + introTimer >= 0 && i - 2 + introTimer < itemIndices[introStep2].length) {
                        col = 220;
                        if (i == 2 && creditsStep == 0 && itemStats[itemIndices[introStep2][introTimer]][2] > 0) {
                            col = 220 - 5;
                        }
                        sprites[43].drawFrame(g, 4 + itemIndices[introStep2][(i + introTimer + itemIndices[introStep2].length - 2) % itemIndices[introStep2].length], -40 + 70 * i + creditsStep, col, 0);
                    }
                }
                if (creditsStep == 0) {
                    // Type 1 has one marker: frame 0 once owned, 1 if buyable, 4 otherwise. Type 3
                    // has three markers at x 83, 100 and 117: bought levels use frame 0, the next
                    // level 1 to 3 when canBuy is set or 4 to 6 when not, later levels 5 or 6.
                    switch (itemStats[itemIndices[introStep2][introTimer]][2]) {
                        case 1:
                            if (itemState[itemIndices[introStep2][introTimer]] == 1) {
                                sprites[42].drawFrame(g, 0, 100, 220, 0);
                            } else if (canBuy != 0) {
                                sprites[42].drawFrame(g, 1, 100, 220, 0);
                            } else {
                                sprites[42].drawFrame(g, 4, 100, 220, 0);
                            }
                            break;
                        case 3:
                            if (itemState[itemIndices[introStep2][introTimer]] == 3) {
                                sprites[42].drawFrame(g, 0, 83, 220, 0);
                                sprites[42].drawFrame(g, 0, 100, 220, 0);
                                sprites[42].drawFrame(g, 0, 117, 220, 0);
                            } else if (itemState[itemIndices[introStep2][introTimer]] == 2) {
                                sprites[42].drawFrame(g, 0, 83, 220, 0);
                                sprites[42].drawFrame(g, 0, 100, 220, 0);
                                if (canBuy != 0) {
                                    sprites[42].drawFrame(g, 3, 117, 220, 0);
                                } else {
                                    sprites[42].drawFrame(g, 6, 117, 220, 0);
                                }
                            } else if (itemState[itemIndices[introStep2][introTimer]] == 1) {
                                sprites[42].drawFrame(g, 0, 83, 220, 0);
                                sprites[42].drawFrame(g, 6, 117, 220, 0);
                                if (canBuy != 0) {
                                    sprites[42].drawFrame(g, 2, 100, 220, 0);
                                } else {
                                    sprites[42].drawFrame(g, 5, 100, 220, 0);
                                }
                            } else if (itemState[itemIndices[introStep2][introTimer]] == 0) {
                                sprites[42].drawFrame(g, 5, 100, 220, 0);
                                sprites[42].drawFrame(g, 6, 117, 220, 0);
                                if (canBuy != 0) {
                                    sprites[42].drawFrame(g, 1, 83, 220, 0);
                                } else {
                                    sprites[42].drawFrame(g, 4, 83, 220, 0);
                                }
                            }
                            break;
                        default:
                            break;
                    }
                }
                g.setColor(-579285981);
                // Clears the centre slot of the group row before the current group icon is drawn
                // over it.
                g.fillRect(74, 248, 52, 44);
                sprites[43].drawFrame(g, introStep2, 100, 240 + 30, 0);
            } else if (introCount == 1) {
                try {
                    sprites[1].setLineSpacing(3);
                    sprites[1].wrapText(getTextBytes(274), 240 - 50);
                    sprites[1].drawWrapped(g, new String(getTextBytes(274), "UTF-8").getBytes("UTF-8"), Sprite.lastLines, 10, 30, 0, -1, 20);
                    sprites[1].wrapText(getTextBytes(279 + introStep2), 240 - 70);
                    sprites[1].drawWrapped(g, new String(getTextBytes(279 + introStep2), "UTF-8").getBytes("UTF-8"), Sprite.lastLines, 10, 120, 0, -1, 20);
                } catch (Exception e) {
                }
                sprites[2].setColorIndex(10);
                sprites[2].drawText(getTextBytes(275 + introStep2), 8, 100, 6);
                sprites[2].setColorIndex(prev_index);
                for (int i = 0; i < 8; i++) {
                    if (i - 2 + introStep2 >= 0 && i - 2 + introStep2 < groupSizes.length) {
                        sprites[43].drawFrame(g, (i + introStep2 + groupSizes.length - 2) % groupSizes.length, -40 + 70 * i + creditsStep, 240 + 30, 0);
                    }
                }
            }
            if (introCount == 3) {
                sprites[1].drawText(getTextBytes(0), 70, 120, 17);
                // choiceRow * 25 * 320 / 320 equals choiceRow * 25 while the product fits in an
                // int; the two rows are 25 px apart.
                sprites[8].drawFrame(g, 6, 76, 240 - 80 + choiceRow * 25 * 320 / 320, 0);
                sprites[8].drawFrame(g, 25, 76, 240 - 55 - choiceRow * 25 * 320 / 320, 0);
                if (choiceRow == 0) {
                    sprites[8].drawFrame(g, 10, 110, 240 - 71 + choiceRow * 25 * 320 / 320 + bounceOffset, 0);
                } else {
                    sprites[8].drawFrame(g, 9, 110, 240 - 90 + choiceRow * 25 * 320 / 320 - bounceOffset, 0);
                }
                if (choiceRow == 0) {
                    sprites[2].drawText(getTextBytes(1), 76, 240 - 80, 3);
                    sprites[1].drawText(getTextBytes(2), 76, 240 - 55, 3);
                } else {
                    sprites[2].drawText(getTextBytes(2), 76, 240 - 55, 3);
                    sprites[1].drawText(getTextBytes(1), 76, 240 - 80, 3);
                }
            }
            if (introCount == 2) {
                // The confirm prompt depends on the item type; without a buyable level the text
                // with id 3 is shown.
                if (rimp >= 0 && canBuy != 0) {
                    switch (itemStats[itemIndices[introStep2][introTimer]][2]) {
                        case 0:
                            drawCentered(g, 53, 392);
                            break;
                        case 1:
                        case 3:
                            drawCentered(g, 53, 391);
                            break;
                        default:
                            break;
                    }
                } else {
                    drawCentered(g, 53, 3);
                }
            } else if (introCount == 1) {
                drawCentered(g, 53, 54);
            } else if (introCount == 3) {
                drawCentered(g, 53, 54);
            } else if (introCount == 0) {
                drawCentered(g, 53, 55);
            }
            sprites[1].drawText(getTextBytes(103), 120, 240 + 80, 33);  
            return;
        }
    }

    /**
     * Upgrade page input. Five pages of four slots: the global index is slot + optionSelected * 4
     * (0 to 19), so blocked needs at least 20 entries. Cost is 100000 + 25000 * index, e.g. page 1
     * slot 2 gives index 6 and costs 250000.
     */
    private static void handleInput() {
        availableCount2 = 0;
        for (int i = 0; i < 4; i++) {
            int idx = i + optionSelected * 4;
            if (!blocked[idx] && lastTick >= (long) (100000 + 25000 * idx)) {
                availableCount2++;
            }
        }
        // Counted before any page change below, so in the same call blockedCount still refers to
        // the page at entry.
        int blockedCount = 0;
        for (int i = 0; i < 4; i++) {
            if (blocked[i + optionSelected * 4]) {
                blockedCount++;
            }
        }
        if ((keyState & 0x100000) != 0) {
            finished2 = true;
            canPush = false;
            // The remaining key tests still run in this call.
            popState();
        }
        // Next page
        if ((keyState & 0x1008) != 0) {
            optionSelected = (optionSelected + 1) % 5;
            // Setting -1 first makes nextAvailableSlot scan from slot 0 of the new page.
            optionFocus = -1;
            // Select the first available option
            optionFocus = nextAvailableSlot();
        }
        // This test runs after the next-page test, so with both bits set the purchase applies to
        // the new page.
        if ((keyState & 0x80810) != 0 || (keyState & 0x80000) != 0) {
            if (optionFocus >= 0) {
                // Buy the selected upgrade
                blocked[optionFocus + optionSelected * 4] = true;
                // The cost is deducted from lastTick and added to timers[15]; blocked marks the
                // slot as bought, so it is never offered again.
                lastTick -= (long) (100000 + 25000 * (optionFocus + optionSelected * 4));
                timers[15] += (long) (100000 + 25000 * (optionFocus + optionSelected * 4));
                optionFocus = nextAvailableSlot();
                // The first search only looks after the bought slot. With optionFocus now -1 the
                // second search restarts from slot 0.
                if (optionFocus == -1) {
                    optionFocus = nextAvailableSlot();
                }
            } else if (blockedCount == 4) {
                // When all four slots on the page are bought, confirming calls purchaseItem with
                // the page title text id instead.
                purchaseItem(pageTitleIds[optionSelected]);
            }
        }
        // Previous page
        if ((keyState & 0x404) != 0) {
            optionSelected = (optionSelected + 5 - 1) % 5;
            optionFocus = -1;
            // Select the first available option
            optionFocus = nextAvailableSlot();
        }
        if ((keyState & 0x4002) != 0) {
            int next = nextAvailableSlot();
            if (next >= 0) {
                optionFocus = next;
            }
        }
        if ((keyState & 0x101) != 0) {
            int prev = prevAvailableSlot();
            if (prev >= 0) {
                optionFocus = prev;
            }
        }
    }

    /**
     * Returns the page-local slot (0 to 3) of the next unbought, affordable slot after
     * optionFocus, or -1. With optionFocus -1 the scan starts at slot 0.
     */
    private static int nextAvailableSlot() {
        int curr = optionFocus;
        for (int i = curr + 1; i < 4; i++) {
            int idx = i + optionSelected * 4;
            if (!blocked[idx] && lastTick >= (long) (100000 + 25000 * idx)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Mirror of nextAvailableSlot scanning downward; -1 is treated as 4 so the scan starts at slot
     * 3.
     */
    private static int prevAvailableSlot() {
        int curr = optionFocus;
        if (curr < 0) {
            curr = 4;
        }
        for (int i = curr - 1; i >= 0; i--) {
            int idx = i + optionSelected * 4;
            if (!blocked[idx] && lastTick >= (long) (100000 + 25000 * idx)) {
                return i;
            }
        }
        return -1;
    }

    private static void paintUpgrades(Graphics g) {
        g.drawImage(backBuffer, 0, 0, 20);
        drawProgressBar(g, 0, 0, 260, 145, false, false);
        // Only the background and progress bar are drawn during the first second.
        if (elapsedMillis < (long) 1000) {
            return;
        }
        g.setColor(-16752489);
        g.fillRect(20, 20, 200, 21);
        // Page 4 uses title text 102; pages 0 to 3 use 95 to 98.
        sprites[2].drawText(getTextBytes(optionSelected == 4 ? 102 : (95 + optionSelected)), 240 / 2, 30, 3);
        sprites[8].drawFrame(g, 12, 20 - bounceOffset, 30, 0);
        sprites[8].drawFrame(g, 11, 220 + bounceOffset, 30, 0);
        sprites[8].drawFrame(g, 19, 160, -3, 0);
        sprites[1].drawString(padText(formatCountDefault(lastTick)), 230, 10, 10);
        for (int i = 0; i < 4; i++) {
            // Page 4 adds 12 to the description text id, so its slots 16 to 19 read texts 184 to
            // 187, while pages 0 to 3 read 156 to 171.
            int typeVal = (optionSelected == 4 ? 3 : 0) * 4;
            int idx = optionSelected * 4 + i;
            if (blocked[idx]) {
                // i * 48 * 320 / 320 is i * 48, giving rows at y 67, 115, 163 and 211.
                sprites[8].drawFrame(g, 1, 30, 67 + i * 48 * 320 / 320, 0);
                g.setColor(-16752489);
                g.fillRect(12, 67 + i * 48 * 320 / 320 - 15, 36, 30);
                sprites[22 + idx].drawFrame(g, 0, 30, 67 + i * 48 * 320 / 320 - 21, 0);
            } else {
                g.setColor(-14611390);
                g.fillRect(7, 67 + i * 48 * 320 / 320 - 21, 46, 42);
                sprites[22 + idx].drawFrame(g, 0, 30, 67 + i * 48 * 320 / 320 - 21, 0);
            }
            if (i == optionFocus) {
                g.setColor(-16752489);
                g.fillRect(63, 52 + i * 48 * 320 / 320, 176, 33);
                // The up and down arrows appear only if another available slot exists in that
                // direction.
                if (prevAvailableSlot() != -1) {
                    sprites[8].drawFrame(g, 9, 214, 52 + i * 48 * 320 / 320 - bounceOffset, 0);
                }
                if (nextAvailableSlot() != -1) {
                    sprites[8].drawFrame(g, 10, 214, 52 + i * 48 * 320 / 320 + 33 - 1 + bounceOffset, 0);
                }
            }
            // Set on every pass, so the last pass decides the value; when all four slots are
            // bought, 28 replaces it below.
            cursorRow = optionFocus >= 0 ? 392 : 3;
            sprites[1].setLineSpacing(2);
            short[] lines = sprites[1].wrapText(getTextBytes(156 + idx + typeVal), 166);
            sprites[1].drawLines(getTextBytes(156 + idx + typeVal), lines, 68, 52 + i * 48 * 320 / 320 + 16 + 2, 0, -1, 6);
            if (blocked[idx]) {
                sprites[1].drawText(getTextBytes(527), 68, 52 + i * 48 * 320 / 320 + 33 - 3, 36);
            } else if (i == optionFocus) {
                try {
                    sprites[2].drawString(new String(getTextBytes(528), "UTF-8"), 234, 52 + i * 48 * 320 / 320 + 33, 40);
                } catch (Exception e) {
                }
                sprites[1].drawString(padText(formatCountDefault((long) (100000 + 25000 * idx))), 68, 52 + i * 48 * 320 / 320 + 33 - 3, 36);
            } else {
                sprites[1].drawString(padText(formatCountDefault((long) (100000 + 25000 * idx))), 68, 52 + i * 48 * 320 / 320 + 33 - 3, 36);
            }
        }
        sprites[2].drawText(getTextBytes(pageTitleIds[optionSelected]), 120, 245, 3);
        int blockedCount2 = 0;
        for (int i = 0; i < 4; i++) {
            if (blocked[i + 4 * optionSelected]) {
                blockedCount2++;
            }
        }
        if (blockedCount2 == 4) {
            try {
                sprites[1].drawString(new String(getTextBytes(525), "UTF-8"), 120, 265, 3);
            } catch (Exception e) {
            }
            cursorRow = 28;
        } else {
            int prevM = sprites[2].colorIndex;
            try {
                sprites[2].setColorIndex(11);
                sprites[2].drawString(new String(getTextBytes(521), "UTF-8"), 120, 265, 3);
                sprites[2].setColorIndex(prevM);
            } catch (Exception e) {
            }
        }
        sprites[1].drawString((optionSelected + 1) + " / " + 5, 200, 290, 3);
        drawCentered(g, cursorCol, cursorRow);
    }

    /**
     * Resizes srcImg to w by w2 pixels with scalePixels; alpha is kept because processAlpha is
     * true.
     */
    public static Image scaleImage(Image srcImg, int w, int w2) {
        int w1 = srcImg.getWidth();
        int h1 = srcImg.getHeight();
        int[] srcData = new int[w1 * h1];
        srcImg.getRGB(srcData, 0, w1, 0, 0, w1, h1);
        return Image.createRGBImage(scalePixels(srcData, w1, h1, w, w2), w, w2, true);
    }
    /**
     * Nearest-neighbour sampling: each target pixel copies the source pixel at the proportional
     * position, e.g. w1 100 to w2 50 takes every second column. x1 stays below w1 because x2 < w2.
     * A zero w2 or h2 runs no loop and returns an empty array.
     */
    public static int[] scalePixels(int[] src, int w1, int h1, int w2, int h2) {
        int[] out = new int[w2 * h2];
        for (int y2 = 0; y2 < h2; y2++) {
            for (int x2 = 0; x2 < w2; x2++) {
                int x1 = x2 * w1 / w2;
                int y1 = y2 * h1 / h2;
                out[x2 + y2 * w2] = src[x1 + y1 * w1];
            }
        }
        return out;
    }

    private static void resetScreen() {
        if ((keyState & 0x810) != 0) {
            fillLayout(hudLayout, 1);
            setState(3);
            // Releases the splash image once the screen is left.
            lockImage = null;
        }
    }

    private static void paintSplash(Graphics g) {
        // Clip reset first so the black fill and the prompt box cover the whole 240 by 320 screen.
        g.setClip(0, 0, 240, 320);
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        // Anchor 3 (HCENTER | VCENTER) centres the image at the screen middle.
        g.drawImage(lockImage, 120, 160, 3);
        // Blinking prompt box
        if (blinkEvery(500L)) {
            try {
                String text = getText(105);
                // A failure while caching does not stop the prompt from drawing.
                try {
                    sprites[1].cacheText(text.getBytes("UTF-8"));
                } catch (Throwable t) {
                }
                short[] temp = sprites[1].wrapText(text.getBytes("UTF-8"), 240 - 20);
                // temp[0] is used as the line count. Height is lines * lineHeight + 4 plus spacing
                // between lines, e.g. 2 lines at 12 px with spacing 2 gives 24 + 4 + 2 = 30; the
                // box is centred on y 275.
                int boxHeight = Sprite.lineHeight * temp[0] + 4 + (temp[0] - 1) * sprites[1].lineSpacing;
                g.setColor(-1727526797);
                g.setClip(0, 0, 240, 320);
                g.fillRect(10, 275 - boxHeight / 2, 240 - 20, boxHeight);
                sprites[1].setColorIndex(0);
                sprites[1].drawWrapped(g, text.getBytes("UTF-8"), temp, 240 / 2, 275, 0, -1, 3);
            } catch (Throwable t) {
            }
        }
    }
}
