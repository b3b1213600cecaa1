import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every piece of game state is a static field, so all methods here share one game. Positions use
 * world units where 2560 is one tile, as damageTiles divides by it.
 */
public final class GameCanvas extends Canvas implements Runnable {
    public static String version = "x.x.x";
    public static int bonus = 0;
    public static boolean enabled = true;
    public static int selection = 0;
    public static boolean started = false;
    public static long lastFrameNanos = 0L;
    public static int frameCount = 0;
    public static int[] durations = {30, 36, 44, 54, 64, 72};
    public static long frameNanos;
    public static boolean[] switches;
    public static int stage;
    public static boolean gameStateRedraw = false;
    public static int selectedItem = 0;
    public static int scrollOffset = 0;
    public static int gameState;
    public static int flushReleasedKeys = 0;
    public static int lastKeyState;
    public static int itemCount;
    public static Player[] players = new Player[4];
    public static Sprite[] allSprites;
    public static int gameLoadingState = 0;
    public static Actor[] heldActors;
    public static Actor[] actors;
    public static int actorCount;
    public static long eventTime = 0L;
    public static boolean miniGameStarted = false;
    public static long timerValue;
    public static Image cachedImage;
    public static byte[][] resourceData;
    public static int redrawFlags;
    public static boolean ready = false;
    public static int offsetX;
    public static int offsetY;
    public static int limitX;
    public static int limitY;
    public static int stepCount;
    public static int tickCount;
    public static int waitCount;
    public static int extraCount = 0;
    public static int lastIndex;
    public static boolean bonusShipHit;
    public static boolean[] invaderFlags = null;
    public static boolean[] invaderHitPending = null;
    public static boolean[] invaderHitShown = null;
    public static int eventCounter;
    public static long currentTime;
    public static short[][][] layerMaps;
    public static Entity[] triggers;
    public static int triggerCount;
    public static short[][] tileMap;
    public static Block[] blocks;
    public static Entity[] blockGroups;
    public static Entity[] messages;
    public static int messageCount;
    public static String[] queuedTexts;
    public static int[] queuedValues;
    public static int[] queuedFlags;
    public static int[] queuedX;
    public static int[] queuedY;
    public static int[] queuedDirections;
    public static int queuedCount;
    public static int messageDelay;
    public static int messagePriority;
    public static Entity[] particles;
    public static int particleCount;
    public static Image lockImage;
    public static boolean invadersMovingRight;
    public static boolean invadersHitEdge;
    public static int invaderCount;
    public static Entity[][] invaders;
    public static Entity ambientSprite;
    public static long nextAmbientTime;
    public static Entity bonusShip;
    public static long nextBonusShipTime;
    public static int bonusShipX;
    public static int bonusShipSpeed;
    public static boolean bonusShipActive;
    public static int[] invaderRewards;
    public static int[] bonusShipRewards;
    public static int[] invaderRowTypes;
    public static boolean[] screenFlags;
    public static int paletteIndex;
    public static int[][] palettes;
    public static int[][] layerOffsets;

    public static void showMessage(String text, int value, int priority, boolean highlighted, Player player) {
        // Unhighlighted messages are filtered. Text equal to one showing is dropped, and so is a
        // priority number above messagePriority, so smaller numbers win.
        if (messageCount > 0 && !highlighted) {
            for (int i = 0; i < messageCount; i++) {
                if (Entity.messageTexts[i].equals(text)) {
                    return;
                }
            }
            if (priority > messagePriority) {
                return;
            }
            // drop messages that have not started yet to make room for this one
            for (int i = 0; i < messageCount; i++) {
                if (messages[i].params[5] == 0) {
                    // This is a swap-remove: the last message moves into slot i, its params[0] is
                    // renumbered, and i is revisited. messages, params[0] and Entity.messageTexts
                    // must stay in step by index.
                    messageCount--;
                    messages[i] = messages[messageCount];
                    messages[i].params[0] = i;
                    Entity.messageTexts[i] = Entity.messageTexts[messageCount];
                    messages[messageCount] = null;
                    Entity.messageTexts[messageCount] = null;
                    i--;
                }
            }
            messagePriority = priority;
            // A delay of 10 lets the new message show at once.
            messageDelay = 10;
        }
        // At most five messages show, at least 10 updates apart. Otherwise up to five wait in the
        // queue and further ones are dropped. With five showing, even a highlighted message is
        // dropped.
        if (messageCount < 5) {
            for (int i = 0; i < messageCount; i++) {
                // This compares references, so it only catches the same String object. It also
                // applies to highlighted messages.
                if (Entity.messageTexts[i] == text) {
                    return;
                }
            }
            if (messageDelay >= 10) {
                Entity.messageTexts[messageCount] = text;
                int flag = 0;
                if (highlighted) {
                    flag = 1;
                }
                int y = player.y + 18176;
                int direction = -1;
                // Messages for players[0] start 2560 + 18176 above the player with direction 1;
                // others start 18176 below with direction -1. The queued branch repeats this
                // placement.
                if (player == players[0]) {
                    y = player.y - 2560 - 18176;
                    direction = 1;
                }
                Entity message = new Entity((byte) 3, players[0].x, y, new int[]{messageCount, value, flag, direction}, (short) -1);
                messages[messageCount] = message;
                messageCount++;
                messageDelay = 0;
                return;
            }
            if (queuedCount < 5) {
                queuedTexts[queuedCount] = text;
                queuedValues[queuedCount] = value;
                queuedFlags[queuedCount] = 0;
                queuedX[queuedCount] = player.x;
                if (player == players[0]) {
                    queuedY[queuedCount] = player.y - 2560 - 18176;
                    queuedDirections[queuedCount] = 1;
                } else {
                    queuedY[queuedCount] = player.y + 18176;
                    queuedDirections[queuedCount] = -1;
                }
                if (highlighted) {
                    queuedFlags[queuedCount] = 1;
                }
                queuedCount++;
                return;
            }
        } else if (!highlighted) {
            // A full display resets messagePriority to 7 for unhighlighted messages.
            messagePriority = 7;
        }
    }

    private static void updateMessages() {
        messageDelay++;
        // The queue is first-in first-out: entry 0 shows and the rest shift down.
        if (messageDelay >= 10 && queuedCount > 0 && messageCount < 5) {
            Entity.messageTexts[messageCount] = queuedTexts[0];
            Entity message = new Entity((byte) 3, queuedX[0], queuedY[0], new int[]{messageCount, queuedValues[0], queuedFlags[0], queuedDirections[0]}, (short) -1);
            messages[messageCount] = message;
            messageCount++;
            messageDelay = 0;
            queuedCount--;
            for (int i = 0; i < queuedCount; i++) {
                queuedTexts[i] = queuedTexts[i + 1];
                queuedValues[i] = queuedValues[i + 1];
                queuedFlags[i] = queuedFlags[i + 1];
                queuedX[i] = queuedX[i + 1];
                queuedY[i] = queuedY[i + 1];
                queuedDirections[i] = queuedDirections[i + 1];
            }
            queuedTexts[queuedCount] = null;
            queuedValues[queuedCount] = 0;
            queuedFlags[queuedCount] = 0;
        }
        for (int i = 0; i < messageCount; i++) {
            messages[i].update();
            if (messages[i].life == 0) {
                messageCount--;
                messages[i] = messages[messageCount];
                messages[i].params[0] = i;
                Entity.messageTexts[i] = Entity.messageTexts[messageCount];
                messages[messageCount] = null;
                Entity.messageTexts[messageCount] = null;
                i--;
            }
        }
    }

    private static void drawMessages(Graphics graphics) {
        for (int i = 0; i < messageCount; i++) {
            messages[i].drawText(graphics);
        }
    }

    public static void spawnDebris(int x, int y, int direction, int color, int frame, int frameRange, int count) {
        int startX = x;
        int startY = y;
        int baseAngle = 0;
        switch (direction) {
            case 3:
                baseAngle = 3072;
                startY += 2560;
                break;
            case 4:
                baseAngle = 2560;
                startX -= 1280;
                startY += 2560;
                break;
            case 5:
                baseAngle = 3584;
                startX += 1280;
                startY += 2560;
                break;
            case 6:
                baseAngle = 2048;
                startX -= 2560;
                break;
            case 7:
                baseAngle = 0;
                startX += 2560;
                break;
            default:
                break;
        }
        for (int i = 0; i < count; i++) {
            // Particles are capped at nine across all spawners; extras are skipped.
            if (particleCount >= 9) {
                return;
            }
            // The shift applies to the sum: a random value of 1 gives (1 + 1) << 8 = 512, and
            // odd-numbered particles add 256 for 768.
            int speed = (random(2) < 0 ? -random(2) : random(2)) + 1 << 8;
            if ((i & 1) != 0) {
                speed += 256;
            }
            int angle = addAngle(baseAngle, random(1024) - 512);
            // sin and cos are scaled by 4096, hence the >> 12. The vertical part is negated, so a
            // positive sine moves toward smaller y.
            int speedX = speed * cos(angle) >> 12;
            int speedY = -(speed * sin(angle) >> 12);
            Entity particle = new Entity((byte) 6, startX, startY, new int[]{speedX, speedY, color, 2}, (short) 62);
            if (frameRange <= 0) {
                particle.setAnimation((byte) frame);
            } else {
                particle.setAnimation((byte) (frame + random(frameRange)));
            }
            particles[particleCount] = particle;
            particleCount++;
        }
    }

    private static void spawnBlockParticles(int x, int y, int color, int blockIndex, int amount) {
        int count = 0;
        Block block = null;
        if (blockIndex < 0) {
            count = amount;
        } else if ((block = blocks[blockIndex]) != null) {
            count = (block.width * block.height + random(5) + amount) * 4;
        }
        // For example, a 2x1 block with random 3 and amount 0 gives (2 + 3) * 4 = 20, which is cut
        // to 12.
        if (count < 4) {
            count = 4;
        } else if (count > 12) {
            count = 12;
        }
        int centerX = x + 1280;
        int centerY = y + 1280;
        for (int i = 0; i < count; i++) {
            if (particleCount >= 9) {
                return;
            }
            int speed = random(2) + 1 << 8;
            if ((i & 1) != 0) {
                speed += 256;
            }
            // The directions spread evenly over 4096 angle units; eight particles lie 512 apart.
            int speedX = speed * sin(4096 * i / count) >> 12;
            int speedY = speed * cos(4096 * i / count) >> 12;
            // Particles are only created while lastKeyState is non-negative; the loop still runs.
            if (lastKeyState >= 0) {
                // blockIndex -2 means no block, the palette's slot-8 colour and frames from 20. -1
                // keeps the given colour.
                if (blockIndex == -2) {
                    color = palettes[paletteIndex][8];
                }
                Entity particle = new Entity((byte) 6, centerX, centerY, new int[]{speedX, speedY, color, 2}, (short) 62);
                particles[particleCount] = particle;
                particleCount++;
                int frame = random(5) + 14;
                if (block != null) {
                    if (block.materials[0] >= 6 && block.materials[0] <= 9) {
                        frame = random(12) + 2;
                    } else if (block.type == 10) {
                        frame = random(4) + 20;
                    }
                } else if (blockIndex == -2) {
                    frame = random(4) + 20;
                }
                particle.setAnimation((byte) frame);
                if ((random(2) & 1) != 0) {
                    particle.nextFrame();
                }
            }
        }
    }

    private static void updateParticles() {
        for (int i = 0; i < particleCount; i++) {
            if (particles[i] != null) {
                particles[i].updateParticle();
                if (particles[i].life == 0) {
                    particleCount--;
                    particles[i] = particles[particleCount];
                    particles[particleCount] = null;
                    i--;
                }
            }
        }
    }

    private static void drawParticles(Graphics graphics) {
        // This resets a clip narrowed by other drawing, such as drawInvaders.
        graphics.setClip(0, 0, 240, 320);
        for (int i = 0; i < particleCount; i++) {
            if (particles[i] != null) {
                particles[i].drawParticle(graphics);
            }
        }
    }

    private static void drawLock(Graphics graphics, int x, int y, int anchor) {
        try {
            if (lockImage == null) {
                lockImage = Image.createImage("/lock.png");
            }
            // The anchor bits are the MIDP Graphics constants (HCENTER 1, VCENTER 2, RIGHT 8,
            // BOTTOM 32). They are converted to a top-left position, hence anchor 0 below.
            if ((anchor & 1) != 0) {
                x -= lockImage.getWidth() >> 1;
            }
            if ((anchor & 8) != 0) {
                x -= lockImage.getWidth();
            }
            if ((anchor & 2) != 0) {
                y -= lockImage.getHeight() >> 1;
            }
            if ((anchor & 0x20) != 0) {
                y -= lockImage.getHeight();
            }
            if (lockImage != null) {
                graphics.drawImage(lockImage, x, y, 0);
            }
            return;
        } catch (Exception e) {
            lockImage = null;
            return;
        }
    }

    /**
     * drawMiniGameScreen uses panel 54 + gameLoadingState. Update and draw dispatch on
     * gameLoadingState, so it must hold the id passed here. Only id 1 has a game.
     */
    private static void startMiniGame(int game) {
        for (int i = 54; i < 59; i++) {
            screenFlags[i] = false;
        }
        switch (game) {
            case 1:
                loadInvaders();
                break;
            default:
                break;
        }
    }

    private static void updateMiniGame() {
        switch (gameLoadingState) {
            case 1:
                updateInvaders();
                break;
            default:
                break;
        }
    }

    private static void drawMiniGameScreen(Graphics graphics) {
        if (!gameStateRedraw) {
            return;
        }
        drawPanel(0, 0, 0, 0, 54 + gameLoadingState, null);
        switch (gameLoadingState) {
            case 1:
                drawInvaders(graphics);
                break;
            default:
                break;
        }
    }

    private static void drawMiniGameStatus(Graphics graphics) {
        switch (gameLoadingState) {
            case 1:
                drawInvadersStatus(graphics);
                break;
            default:
                break;
        }
    }

    private static void endMiniGame() {
        unloadInvaders();
    }

    private static void updateInvaders() {
        redrawFlags |= 7;
        // Flag 0x20 pauses play, but redraw flags are still set every tick.
        if ((players[0].flags & 0x20) != 0) {
            return;
        }
        ambientSprite.nextFrame();
        bonusShip.nextFrame();
        if (currentTime > nextAmbientTime) {
            nextAmbientTime = currentTime + (5000 + random(5000));
            ambientSprite.setAnimation((byte) (0 + random(3)));
        }
        // With no held actor, nothing starts or advances.
        Actor actor = heldActors[0];
        switch (gameState) {
            case 0:
                if (actor == null) {
                    return;
                }
                if (allInvadersGone()) {
                    gameState = 2;
                    return;
                }
                if (miniGameStarted) {
                    gameState = 1;
                    // The first bonus ship comes 10000 after the start on the currentTime clock.
                    nextBonusShipTime = currentTime + 10000L;
                    return;
                }
                break;
            case 1:
                if (actor == null) {
                    return;
                }
                updateBonusShip();
                moveInvaders();
                return;
            case 2:
                unloadInvaders();
                selection = 0;
                setState(17);
                break;
            default:
                break;
        }
    }

    private static void updateBonusShip() {
        if (bonusShipActive) {
            // State 7 is the hit animation. The reward appears only when it finishes, at the
            // ship's last x.
            if (bonusShip.state == 7) {
                if (bonusShip.animationDone()) {
                    bonusShipActive = false;
                    bonusShip.startAnimation((byte) (5 + random(2)));
                    int reward = random(bonusShipRewards.length);
                    spawnReward(bonusShipRewards[reward], bonusShipX, 16384, true);
                }
            } else if (bonusShipHit) {
                bonusShip.setAnimation((byte) 7);
            } else {
                bonusShipX += bonusShipSpeed;
                // the ship is gone once it leaves the screen on the far side
                if (bonusShipSpeed < 0 && bonusShipX < -5120 || bonusShipSpeed > 0 && 66560 < bonusShipX) {
                    bonusShipActive = false;
                }
            }
            // bonusShipHit lasts one update and is cleared whether used or not.
            bonusShipHit = false;
            return;
        }
        // This is only checked while no ship flies, and the delay counts from the spawn. If a
        // crossing outlasts it, the next ship starts as soon as this one is gone. A crossing from
        // -5120 to 66560 at 512 per tick takes about 140 ticks.
        if (currentTime > nextBonusShipTime) {
            nextBonusShipTime = currentTime + random(10000);
            bonusShipActive = true;
            if ((random(2) & 1) == 0) {
                bonusShipX = -5120;
                bonusShipSpeed = 512;
            } else {
                bonusShipX = 66560;
                bonusShipSpeed = -512;
            }
            bonusShip.startAnimation((byte) (5 + random(2)));
        }
    }

    private static void moveInvaders() {
        boolean cleared = true;
        // fewer invaders left move faster
        int speed = 256;
        // invaderCount still holds last tick's total here and is recounted below.
        if (invaderCount < 10) {
            speed = 512;
        } else if (invaderCount < 20) {
            speed = 384;
        }
        int step;
        if (invadersMovingRight) {
            step = scaleSpeed(speed);
        } else {
            step = -scaleSpeed(speed);
        }
        // index flattens the 5x6 grid as row * 6 + col to match the 30-entry flag arrays. For
        // example, row 2, col 3 is index 15.
        int index = -1;
        invaderCount = 0;
        for (int row = 0; row < 5; row++) {
            for (int col = 0; col < 6; col++) {
                index++;
                if (invaders[row][col] != null) {
                    invaders[row][col].move(step, invadersHitEdge);
                    // Only invaders with params[1] >= 0 can touch the player. A touch costs that
                    // invader, sets player flag 0x20 (which pauses updateInvaders) and returns to
                    // waiting state 0.
                    if (invaders[row][col].params[1] >= 0 && invaders[row][col].touches(players[0])) {
                        invaders[row][col] = null;
                        players[0].setFlag(32);
                        clearKeys();
                        resetScreen();
                        gameState = 0;
                        miniGameStarted = false;
                    } else {
                        invaderCount++;
                        // A hit pending on consecutive ticks takes effect only every other tick.
                        // The first plays the sound and calls hit(); the next only clears
                        // invaderHitShown. A tick without a pending hit also clears it.
                        if (invaderHitPending[index]) {
                            invaderHitPending[index] = false;
                            if (!invaderHitShown[index]) {
                                Effects.play(2, 1);
                                invaderHitShown[index] = true;
                                invaders[row][col].hit();
                            } else {
                                invaderHitShown[index] = false;
                            }
                        } else {
                            invaderHitShown[index] = false;
                        }
                        // A negative params[1] marks a destroyed invader. It drops a reward when
                        // random(2) returns 1 and is removed. Past y 81920 invaders vanish without
                        // reward.
                        if (invaders[row][col].params[1] < 0) {
                            if (random(2) == 1) {
                                int reward = random(invaderRewards.length);
                                spawnReward(invaderRewards[reward], invaders[row][col].x, invaders[row][col].y, true);
                            }
                            invaders[row][col] = null;
                        } else if (invaders[row][col].y > 81920) {
                            invaders[row][col] = null;
                        }
                        // cleared turns false for every invader reaching this branch, even one
                        // nulled just above, so state 2 follows one tick after the last invader
                        // goes. An invader removed by touching the player does not count.
                        cleared = false;
                    }
                }
            }
        }
        if (cleared) {
            gameState = 2;
            return;
        }
        // The edge flag is rebuilt after moving and read by move() on the next tick, so the
        // reaction lags one tick. Scanning stops at the first invader that sets it.
        invadersHitEdge = false;
        for (int row = 0; row < 5; row++) {
            for (int col = 0; col < 6; col++) {
                if (invaders[row][col] != null) {
                    invaders[row][col].checkEdge();
                    if (invadersHitEdge) {
                        break;
                    }
                }
            }
            if (invadersHitEdge) {
                return;
            }
        }
    }

    private static boolean allInvadersGone() {
        for (int row = 0; row < 5; row++) {
            for (int col = 0; col < 6; col++) {
                if (invaders[row][col] != null) {
                    return false;
                }
            }
        }
        return true;
    }

    public static boolean hitInvader(int x, int y, int width, int height) {
        // The ship's box is a 5120 square centred on (bonusShipX, 16384), where drawInvaders
        // places it: 16384 - 2560 = 13824. A ship hit returns without testing invaders, and at
        // most one invader is hit per call.
        if (bonusShipActive && intersects(x, y, width, height, bonusShipX - 2560, 13824, 5120, 5120)) {
            if (bonusShip.state != 7) {
                bonusShip.setAnimation((byte) 7);
            }
            return true;
        }
        for (int row = 0; row < 5; row++) {
            for (int col = 0; col < 6; col++) {
                if (invaders[row][col] != null && intersects(x, y, width, height, invaders[row][col].x, invaders[row][col].y, 5120, 2560)) {
                    invaders[row][col].hit();
                    return true;
                }
            }
        }
        return false;
    }

    private static void drawInvadersStatus(Graphics graphics) {
        drawStatusBar();
    }

    private static void drawInvaders(Graphics graphics) {
        graphics.setClip(5, 39, 230, 257);
        if (bonusShipActive) {
            bonusShip.setPosition(bonusShipX, 16384);
            bonusShip.draw(graphics);
        }
        for (int row = 0; row < 5; row++) {
            for (int col = 0; col < 6; col++) {
                if (invaders[row][col] != null) {
                    invaders[row][col].drawInvader(graphics);
                }
            }
        }
        if (heldActors[0] != null) {
            heldActors[0].highlighted = true;
            heldActors[0].draw(graphics);
            heldActors[0].highlighted = false;
        }
    }

    /**
     * allSprites[109] doubles as the loaded marker. The grid and the three 30-entry flag arrays
     * are only allocated while it is null, so unloadInvaders must keep clearing it or a reload
     * would reuse nulled flag arrays.
     */
    private static void loadInvaders() {
        if (allSprites[109] == null) {
            loadResources("/sb", true);
            loadSprite(109, 9);
            finishLoading();
            ambientSprite = new Entity((byte) 1, 0, 0, new int[]{0, 0, 1}, (short) 109);
            invaders = new Entity[5][6];
            bonusShip = new Entity((byte) 1, 0, 0, new int[]{0, 0, 1}, (short) 109);
            invaderFlags = new boolean[30];
            invaderHitPending = new boolean[30];
            invaderHitShown = new boolean[30];
        }
        resetInvaders();
    }

    private static void resetInvaders() {
        gameState = 0;
        invadersMovingRight = true;
        invadersHitEdge = false;
        int y = 20224;
        // Invaders start at (12160, 20224), columns 6400 and rows 5120 apart, so the last sits at
        // (44160, 40704). invaderRowTypes needs five entries.
        for (int row = 0; row < 5; row++) {
            for (int col = 0; col < 6; col++) {
                invaders[row][col] = new Entity((byte) 13, 12160 + col * 6400, y, new int[]{invaderRowTypes[row]}, (short) 109);
            }
            y += 5120;
        }
        for (int i = 0; i < 30; i++) {
            invaderHitShown[i] = false;
        }
        bonusShipActive = false;
        nextAmbientTime = currentTime + (5000 + random(5000));
        ambientSprite.setAnimation((byte) (0 + random(3)));
        invaderCount = 30;
    }

    /**
     * The invaders grid stays allocated. Everything else is rebuilt by the next loadInvaders
     * because allSprites[109] is null again.
     */
    private static void unloadInvaders() {
        allSprites[109] = null;
        allSprites[110] = null;
        ambientSprite = null;
        invaderFlags = null;
        invaderHitPending = null;
        invaderHitShown = null;
        bonusShip = null;
        System.gc();
    }

    public static void explode(int x, int y) {
        damageTiles(x, y);
        damageBlocks(x, y);
        pushActors(x, y);
        triggerSwitches(x, y);
        // The sound position is given in tiles.
        playSound((short) 67, 0, x / 2560, y / 2560, 0);
    }

    /**
     * Layer 0 is tileMap. Each further layer is layerMaps[layer - 1], shifted by entries 13 and 14
     * of its offsets. Maps are indexed [x][y], and negative entries hold no block.
     */
    private static void damageTiles(int x, int y) {
        int layers = 1;
        if (layerMaps != null) {
            layers = layerMaps.length + 1;
        }
        short[][] map = tileMap;
        for (int layer = 0; layer < layers; layer++) {
            int localX = x;
            int localY = y;
            if (layer > 0) {
                map = layerMaps[layer - 1];
                localX -= layerOffsets[layer - 1][13];
                localY -= layerOffsets[layer - 1][14];
            }
            int tileX = localX / 2560;
            int tileY = localY / 2560;
            // This covers a 5x5 tile square: damage is 40 at the centre and 20 at the corners (40
            // - 10 - 10).
            for (int tx = tileX - 2; tx <= tileX + 2; tx++) {
                if (tx >= 0 && tx < map.length) {
                    for (int ty = tileY - 2; ty <= tileY + 2; ty++) {
                        if (ty >= 0 && ty < map[0].length && map[tx][ty] >= 0) {
                            // damage falls off with the distance from the blast tile
                            applyDamage(map[tx][ty], null,
                                    40 - Math.abs(tx - tileX) * 5
                                    - Math.abs(ty - tileY) * 5, 2);
                        }
                    }
                }
            }
            // This runs once per layer at the unshifted position. The 16 is clamped to 12, and the
            // cap of nine still applies.
            spawnBlockParticles(x, y, palettes[paletteIndex][8], -1, 16);
        }
    }

    private static void damageBlocks(int x, int y) {
        if (blockGroups != null) {
            for (int i = 0; i < blockGroups.length; i++) {
                Entity group;
                if ((group = blockGroups[i]) != null && group.blockIndices != null) {
                    for (int k = 0; k < group.blockIndices.length; k++) {
                        int blockIndex;
                        if ((blockIndex = group.blockIndices[k]) >= 0 && blocks[blockIndex] != null) {
                            damageBlock(blockIndex, x, y);
                        }
                    }
                }
            }
        }
    }

    private static void damageBlock(int blockIndex, int x, int y) {
        Block block = blocks[blockIndex];
        int damage = 0;
        int left = x - 6400;
        int top = y - 6400;
        int width = 12800;
        int height = 12800;
        // The squares are 5, 3 and 1 tiles wide (12800, 7680, 2560), centred on the blast. Once
        // one misses the block, the smaller ones miss too. Applied damage is 20, 30 or 40.
        int ring = 0;
        // every smaller square around the blast that still overlaps the block adds damage
        while (ring <= 2 && intersects(left, top, width, height, block.x + block.offsetX, block.y + block.offsetY, block.width * 2560, block.height * 2560)) {
            damage += 10;
            left += 2560;
            top += 2560;
            width -= 5120;
            height -= 5120;
            ring++;
        }
        if (damage > 0) {
            applyDamage(blockIndex, null, 10 + damage, 2);
        }
    }

    private static void pushActors(int x, int y) {
        // Squared distances are divided by 256 on both sides of each comparison.
        int centerX = x + 1280;
        int centerY = y + 9984;
        for (int i = 0; i < actorCount; i++) {
            Actor actor;
            int blockIndex = (actor = actors[i]).blockIndex;
            int radius = actor.radius;
            int dx = actor.x - centerX;
            int dy = actor.y - centerY;
            int distance;
            if ((distance = (dx * dx >> 8) + (dy * dy >> 8)) <= (radius + 7680) * (radius + 7680) >> 8) {
                int force = scaleSpeed(1280);
                // The rings lie at radius plus 1, 2 and 3 tiles. Inner gives full force and 7
                // damage, middle 2/3 and 6, outer 1/3 and 5. Damage above 6 removes instead of
                // pushing, so the inner ring always removes when damage starts at 0 or more.
                if (distance > (radius + 5120) * (radius + 5120) >> 8) {
                    force /= 3;
                    blocks[blockIndex].damage += 5;
                } else if (distance > (radius + 2560) * (radius + 2560) >> 8) {
                    force = (force << 1) / 3;
                    blocks[blockIndex].damage += 6;
                } else {
                    blocks[blockIndex].damage += 7;
                }
                if (blocks[blockIndex].damage > 6) {
                    // Slot i is revisited, as after the swap-removals elsewhere here.
                    removeActor(i);
                    i--;
                } else {
                    actor.push(centerX, centerY, force);
                }
            }
        }
    }

    private static void triggerSwitches(int x, int y) {
        // This is the same 12800 square as damageBlock's outer ring. Only triggers in state 2
        // fire, and params[0] names their block.
        int left = x - 6400;
        int top = y - 6400;
        for (int i = 0; i < triggerCount; i++) {
            Entity trigger;
            if ((trigger = triggers[i]).state == 2 && trigger.overlaps(left, top, 12800, 12800)) {
                blocks[trigger.params[0]].triggered = true;
            }
        }
    }
}
