/*
 * Launches the emulator once and drives GameCanvas through its static state. start opens the
 * canvas; mainMenu, play, toPlay and inPlay move between screens by polling currentState; key,
 * hold and follow send input that the game thread reads in its own frames. Every wait goes through
 * until, which polls every 10 ms and checks once more at the deadline, so a timeout is an upper
 * bound, not a pause. Tests that change rules call idle first, change statics through get, set and
 * call, then call resume. Everything that uses canvas needs start to have run first.
 */
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Runs the MIDlet GloftBLB2 in MicroEmulator without a window and drives its GameCanvas as a player
 * does: keys through keyPressed/keyReleased, the game's own thread running the frames. The game's
 * state is static, so there is one game per JVM (surefire forks one per test class).
 */
final class Game {
    /**
     * Negative codes go straight to keyPressed and keyReleased; digit and symbol keys are sent as
     * their character codes instead.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LSOFT = -6, RSOFT = -7;
    /**
     * Set by start and used by every key, paint and call helper.
     */
    static GameCanvas canvas;

    /** Starts the MIDlet (the emulator once per JVM) and waits for its canvas. */
    static GameCanvas start() throws Exception {
        if (GloftBLB2.instance == null) {
            // Set before the emulator starts, so AWT runs without a display.
            System.setProperty("java.awt.headless", "true");
            org.microemu.app.Headless.main(new String[]{"--appclassloader", "system", "--resizableDevice", "240", "320",
                    "GloftBLB2", "--propertiesjad", "src/main/jad/GloftBLB2.jad"});
        }
        // A later start finds the instance already there and only waits for the canvas and fetches
        // it again, as after initMIDlet builds a new MIDlet.
        until(() -> GloftBLB2.instance != null && Display.getDisplay(GloftBLB2.instance).getCurrent() instanceof GameCanvas, 10000);
        return canvas = (GameCanvas) Display.getDisplay(GloftBLB2.instance).getCurrent();
    }

    /**
     * Lets conditions read fields by reflection, which throws checked exceptions, inside lambdas.
     */
    interface Cond { boolean ok() throws Exception; }

    /** Waits up to ms for cond; returns whether it holds. */
    static boolean until(Cond cond, long ms) throws Exception {
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(10)) {
            if (cond.ok()) return true;
        }
        // One last check after the deadline, so a condition that turns true during the final sleep
        // still counts.
        return cond.ok();
    }

    /** Waits until the game loop has run n more frames (at most a second or so). */
    static void frames(int n) throws Exception {
        int from = GameCanvas.animTick;
        // animTick falling below its start also ends the wait, so a counter reset cannot hold it
        // open; the limit is 200 ms plus 20 ms a frame, e.g. 260 ms for 3 frames.
        until(() -> GameCanvas.animTick - from >= n || GameCanvas.animTick < from, 200 + 20L * n);
    }

    /** A tap: the key goes down for a few frames, then up. */
    static void key(int code) throws Exception {
        canvas.keyPressed(code);
        // Three frames with the key down let a game frame read it before the release, and three
        // more let the game act on the release.
        frames(3);
        canvas.keyReleased(code);
        frames(3);
    }

    static void keys(int... codes) throws Exception {
        for (int c : codes) key(c);
    }

    /** Holds the key down for ms. */
    static void hold(int code, long ms) throws Exception {
        canvas.keyPressed(code);
        Thread.sleep(ms);
        canvas.keyReleased(code);
        // Two frames after the release let the game see the key go up.
        frames(2);
    }

    static boolean waitState(int state, long ms) throws Exception {
        return until(() -> GameCanvas.currentState == state, ms);
    }

    static int[] ids(String name) throws Exception {
        return (int[]) get(name);
    }

    /** Waits for the menu ids on screen (state 3 or 24) and until it takes keys (it ignores them for its first second). */
    static boolean menu(int[] ids) throws Exception {
        return menu(ids, 8000);
    }

    static boolean menu(int[] ids, long ms) throws Exception {
        // currentIds is compared by identity, so ids must be the very array the game shows, which
        // ids(name) returns; elapsedMillis and delay show that the menu has passed its ignore
        // period.
        return until(() -> (GameCanvas.currentState == 3 || GameCanvas.currentState == 24) && GameCanvas.currentIds == ids
                && (Long) get("elapsedMillis") >= 1000 && (Integer) get("delay") <= 0, ms);
    }

    /** The language kept in the record store (its position + 1, 0 for none). */
    static int savedLanguage() throws Exception {
        // languageSlot is passed as the record index, and the Byte that comes back widens to int.
        return (Byte) call("readRecordValue", get("languageSlot"));
    }

    static int item() {
        // The low 16 bits of a menu entry are its text id; the upper bits carry other flags.
        return GameCanvas.currentIds[GameCanvas.selectedIndex] & 0xffff;
    }

    /** Moves the cursor (down, then up) to the entry with text id item and selects it with fire. */
    static void pick(int item) throws Exception {
        // Tries at most 12 DOWN taps, then up to 12 UP taps, and presses fire wherever the cursor
        // ends.
        for (int i = 0; i < 24 && item() != item; i++) key(i < 12 ? DOWN : UP);
        key(FIRE);
    }

    /**
     * To the main menu: on a fresh record store through the first start (first language, no sound,
     * title); from anywhere else the way quitting a game goes, through the loader.
     */
    static void mainMenu() throws Exception {
        start();
        int[] main = ids("mainMenuEntries"), first = ids("firstRunMenu"), sound = ids("soundPromptEntries");
        // Stops once the main menu takes keys with gameCompleted false, or after 40 rounds; each
        // menu(main, 300) check spends up to 300 ms.
        for (int i = 0; i < 40 && !(menu(main, 300) && !(Boolean) get("gameCompleted")); i++) {
            int s = GameCanvas.currentState;
            int[] on = GameCanvas.currentIds;
            if (s == 3 && on == sound) {
                // Entry 23 is the sound prompt's no-sound choice.
                if (menu(on, 0)) pick(23);
            } else if (s == 3 && (on == first || on == main)) {
                // the language list, or the main menu showing its fireworks (a key ends them)
                if (menu(on, 0)) key(FIRE);
            } else if (s == 2) {
                // The title is left with fire once it has shown for 300 ms.
                if ((Long) get("elapsedMillis") > 300) key(FIRE);
            } else if (i > 3 && s != 0 && s != 1) {
                idle();
                GameCanvas.loadTarget = 2;
                call("setState", 1);
                resume();
            }
        }
    }

    /** Waits until the screen takes keys (menus and pages ignore them for their first second). */
    static void ready() throws Exception {
        until(() -> (Long) get("elapsedMillis") >= 1000, 3000);
    }

    /** From the main menu: Play, then the demo dialog's left soft key, into play. */
    static String play() throws Exception {
        pick(26);
        waitState(32, 3000);
        frames(5);
        key(LSOFT);
        return toPlay();
    }

    /** Fire through the level loader, the story, the level banner and messages into play; returns the texts of the banner and the messages. */
    static String toPlay() throws Exception {
        // Collects the text of the first banner screen (16) and of every message (27).
        String banner = "";
        for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; ) {
            int s = GameCanvas.currentState;
            // Play counts only after the level's sweep and ten more frames, so a message opening
            // at the start is not mistaken for play.
            if (s == 14) {
                until(() -> !GameCanvas.revealActive, 3000); // the level's opening sweep
                frames(10); // a message may open as play starts
                if (GameCanvas.currentState == 14) break;
            } else if ((s == 13 || s == 15 || s == 16 || s == 27) && (Long) get("elapsedMillis") >= 1200) {
                if (s == 16 && banner.isEmpty() || s == 27) banner += screen();
                key(FIRE);
                until(() -> GameCanvas.currentState != s, 300);
            } else {
                Thread.sleep(20);
            }
        }
        return banner;
    }

    /** In play (state 14): started from the main menu if not there yet. */
    static void inPlay() throws Exception {
        if (GameCanvas.currentState != 14) {
            mainMenu();
            play();
        }
    }

    static Enemy ball() {
        // The ball is enemies[0], or null while enemies is not allocated.
        return GameCanvas.enemies == null ? null : GameCanvas.enemies[0];
    }

    static Player paddle() {
        return GameCanvas.players[0];
    }

    /** Bricks still standing. */
    static int bricks() throws Exception {
        int n = 0;
        // Null slots and bricks with no health left are not counted.
        for (Effect e : (Effect[]) get("blocks")) if (e != null && e.health > 0) n++;
        return n;
    }

    static long score() throws Exception {
        return (Long) get("currentScore");
    }

    /** Fire until the ball has left the paddle. */
    static boolean launch() throws Exception {
        // Up to five fire taps while the ball is attached; it counts as launched once it is
        // detached and moving up (velY < 0).
        for (int i = 0; i < 5 && (ball() == null || ball().attached); i++) key(FIRE);
        return until(() -> ball() != null && !ball().attached && ball().velY < 0, 1000);
    }

    /**
     * Plays: keeps the paddle under the ball with the arrow keys until cond holds or ms have passed. The ball meets
     * the paddle 6 px right of its middle, so it always leaves at an angle (straight under it, it can settle into a
     * vertical bounce in a column with no brick).
     */
    static boolean follow(Cond cond, long ms) throws Exception {
        int held = 0;
        try {
            for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(10)) {
                if (cond.ok()) return true;
                Enemy b = ball();
                // Positions are in 1/256 px (1536 is 6 << 8), so dx is the ball's x shifted 6 px
                // left, minus the paddle's x; past 1024 (4 px) either way an arrow is held. E.g.
                // ball 20000, paddle 17000: dx = 1464, so RIGHT is held.
                int dx = b == null ? 0 : b.x - 1536 - paddle().x, want = dx < -1024 ? LEFT : dx > 1024 ? RIGHT : 0;
                // The held key changes only when the direction does, and the old key is released
                // before the new one is pressed.
                if (want != held) {
                    if (held != 0) canvas.keyReleased(held);
                    if (want != 0) canvas.keyPressed(want);
                    held = want;
                }
            }
            return cond.ok();
        } finally {
            // A held arrow is always released, also when cond throws.
            if (held != 0) canvas.keyReleased(held);
        }
    }

    /** Sends the ball down past the paddle, away from it. */
    static void dropBall() throws Exception {
        idle();
        Enemy b = ball();
        // 30720 is 120 << 8, the middle of the 240-px screen, so the ball is put on the half the
        // paddle is not on, at y 76800 (300 << 8), falling with no sideways speed.
        b.x = b.prevX = paddle().x < 30720 ? 50000 : 10000;
        b.y = b.prevY = 76800;
        b.velX = 0;
        b.velY = 1024;
        resume();
    }

    /** Breaks every brick of the field (their hit points run out), then plays on (past messages) to the level summary (state 20). */
    static boolean clearLevel() throws Exception {
        idle();
        // Only hit points are zeroed, while the loop is paused; the game's own frames then find
        // the field empty.
        for (Effect e : (Effect[]) get("blocks")) if (e != null) e.health = 0;
        resume();
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end && GameCanvas.currentState != 20; ) {
            int s = GameCanvas.currentState;
            // States 18, 17 and 27 get fire once they have shown for 1200 ms.
            if ((s == 18 || s == 17 || s == 27) && (Long) get("elapsedMillis") > 1200) key(FIRE);
            Thread.sleep(100);
        }
        // The summary must have shown for 300 ms, so that a fire sent right after this returns is
        // taken.
        return until(() -> GameCanvas.currentState == 20 && (Long) get("elapsedMillis") > 300, 1000);
    }

    /** The texts the current screen draws, each followed by | (painted into a recording Graphics while the loop idles). */
    static String screen() throws Exception {
        StringBuilder sb = new StringBuilder();
        // Every drawString variant records its text; the other methods only fill out Graphics,
        // with the clip fixed at the full 240 × 320.
        Graphics g = new Graphics() {
            public void drawString(String s, int x, int y, int a) { sb.append(s).append('|'); }
            public void drawSubstring(String s, int o, int n, int x, int y, int a) { drawString(s.substring(o, o + n), x, y, a); }
            public void drawChars(char[] c, int o, int n, int x, int y, int a) { drawString(new String(c, o, n), x, y, a); }
            public void setColor(int c) {}
            public int getColor() { return 0; }
            public void setFont(Font f) {}
            public void setClip(int x, int y, int w, int h) {}
            public void clipRect(int x, int y, int w, int h) {}
            public int getClipX() { return 0; }
            public int getClipY() { return 0; }
            public int getClipWidth() { return 240; }
            public int getClipHeight() { return 320; }
            // A null image still throws, so painting a missing image fails here as it does under
            // MIDP.
            public void drawImage(Image i, int x, int y, int a) { if (i == null) throw new NullPointerException(); } // as MIDP's
            public void drawRegion(Image i, int a, int b, int c, int d, int e, int f, int h, int k) {}
            public void drawRGB(int[] r, int o, int l, int x, int y, int w, int h, boolean a) {}
            public void drawLine(int a, int b, int c, int d) {}
            public void drawRect(int a, int b, int c, int d) {}
            public void fillRect(int a, int b, int c, int d) {}
            public void drawArc(int a, int b, int c, int d, int e, int f) {}
            public void fillArc(int a, int b, int c, int d, int e, int f) {}
            public void fillTriangle(int a, int b, int c, int d, int e, int f) {}
        };
        paintInto(g);
        return sb.toString();
    }

    /** The RGB colour at (x, y) of the current screen (painted into an image while the loop idles). */
    static int pixel(int x, int y) throws Exception {
        Image shot = Image.createImage(240, 320);
        paintInto(shot.getGraphics());
        int[] p = new int[1];
        shot.getRGB(p, 0, 1, x, y, 1, 1);
        // The alpha byte is masked off.
        return p[0] & 0xffffff;
    }

    static void paintInto(Graphics g) throws Exception {
        // The pause flag is saved and restored, so painting during an idle() stretch leaves the
        // loop paused.
        boolean idle = GameCanvas.loopPaused;
        GameCanvas.loopPaused = true;
        // 80 ms lets a frame in progress finish before painting starts.
        Thread.sleep(80);
        try {
            // The lock on the canvas and the swapped Sprite graphics make sprites draw into g for
            // this one paint.
            synchronized (canvas) {
                Graphics was = Sprite.currentGraphics();
                Sprite.setGraphics(g);
                set("drawing", true);
                canvas.paint(g);
                Sprite.setGraphics(was);
            }
        } finally {
            GameCanvas.loopPaused = idle;
        }
    }

    /** Stops the game loop between frames (the game's own pause flag), so a test can call the rules directly. */
    static void idle() throws Exception {
        GameCanvas.loopPaused = true;
        // 80 ms lets the frame in progress finish, so the test's changes happen between frames.
        Thread.sleep(80);
    }

    static void resume() {
        GameCanvas.loopPaused = false;
    }

    static Object get(String name) throws Exception {
        Field f = GameCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        // Only static fields can be read here: the receiver is null.
        return f.get(null);
    }

    static void set(String name, Object value) throws Exception {
        Field f = GameCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** Calls the method of GameCanvas (of the running canvas if not static) with that name and argument count. */
    static Object call(String name, Object... args) throws Exception {
        for (Method m : GameCanvas.class.getDeclaredMethods()) {
            // The first method with that name and argument count is used; among overloads with the
            // same count, getDeclaredMethods fixes no order.
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                try {
                    return m.invoke(java.lang.reflect.Modifier.isStatic(m.getModifiers()) ? null : canvas, args);
                } catch (java.lang.reflect.InvocationTargetException e) {
                    // The game's own exception is rethrown unwrapped so the test sees it; errors
                    // stay wrapped.
                    if (e.getCause() instanceof Exception) throw (Exception) e.getCause();
                    throw e;
                }
            }
        }
        throw new NoSuchMethodException(name);
    }
}
