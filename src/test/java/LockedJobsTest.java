/*
 * Reaches the screens the demo locks by calling the game's own state methods while the loop is
 * paused, then drives them with keys and checks what they draw and change. open wraps that pause,
 * call and resume pattern; t turns a text id into the form Game.screen records; invaders counts
 * the live grid. Each test first sets the statics it needs, such as banked score, ownership flags
 * or game mode, so results can be checked as exact numbers.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The jobs behind the demo's locks, entered by setting the state the locked entry would (the locks stay). */
public class LockedJobsTest {
    /** Opens the screen a locked entry would, from the main menu. */
    static void open(String method, Object... args) throws Exception {
        Game.mainMenu();
        Game.idle();
        try {
            // The call runs between frames, and resume in finally keeps the loop from staying
            // paused if the method throws.
            Game.call(method, args);
        } finally {
            Game.resume();
        }
    }

    /** Text id as Game.screen() records it. */
    static String t(int id) throws Exception {
        // getText gives the text for the id, and the | matches the ending screen() puts after each
        // drawn string.
        return Game.call("getText", id) + "|";
    }

    static int invaders() throws Exception {
        int n = 0;
        // Null cells are invaders already gone; every other cell counts.
        for (Effect2[] row : (Effect2[][]) Game.get("invaders")) for (Effect2 e : row) if (e != null) n++;
        return n;
    }

    @Test
    public void gameModesAndQuickPlayStartTheirPlay() throws Exception {
        Game.mainMenu();
        // What unlocks the modes: every upgrade page bought, the last world done.
        for (int i = 0; i < 20; i++) GameCanvas.blocked[i] = true;
        GameCanvas.flags[7] = 10;
        open("switchScreen", Game.ids("gameModeMenuEntries"));
        assertTrue(Game.menu(Game.ids("gameModeMenuEntries")));
        Game.pick(394);
        // one mode a loader and update path (1 loads and plays as 3 does): two paddles, waves, time attack, versus,
        // survival, quick play
        int[][] modes = {{394, 0}, {398, 2}, {393, 3}, {399, 5}, {522, 8}, {34, 10}};
        // Each pair is a mode's entry text id and the gameMode value expected once it plays.
        for (int[] m : modes) {
            // The first mode came from the menu pick above; the rest are activated from play by
            // calling activateItem directly while the loop is paused.
            if (m[0] != 394) {
                // the next mode's entry, picked from play (quick play has no entry on screen)
                Game.idle();
                Game.call("activateItem", m[0]);
                Game.resume();
            }
            Game.toPlay();
            assertEquals("mode " + m[1] + " plays", 14, GameCanvas.currentState);
            assertEquals(m[1], GameCanvas.gameMode);
            assertTrue("mode " + m[1] + " has bricks", Game.bricks() > 0);
            // launch must detach the ball and send it upward in every mode.
            assertTrue("mode " + m[1] + " launches", Game.launch());
        }
    }

    @Test
    public void shopSellsAnItemForItsPrice() throws Exception {
        Game.mainMenu();
        Game.idle();
        // 50000 banked with item 0 unowned gives a known balance: buying the 10,000 item must
        // leave 40000.
        GameCanvas.bankedScore = 50000;
        GameCanvas.itemState[0] = 0;
        Game.call("setState", 28);
        Game.resume();
        Game.ready();
        Game.key(Game.FIRE);
        assertTrue("the groups", Game.until(() -> GameCanvas.shopStep == 1, 3000));
        String s = Game.screen();
        assertTrue(s, s.contains("Shop|") && s.contains(t(275)) && s.contains("50,000") && s.contains("Select|"));
        Game.key(Game.FIRE);
        assertTrue("the items of the first group", Game.until(() -> GameCanvas.shopStep == 2, 2000));
        s = Game.screen();
        assertTrue(s, s.contains(t(373)) && s.contains("10,000"));
        Game.key(Game.FIRE);
        assertTrue("buy it?", Game.until(() -> GameCanvas.shopStep == 3, 2000));
        // UP moves the prompt's cursor to Yes, so the fire below buys.
        Game.key(Game.UP);
        s = Game.screen();
        assertTrue(s, s.contains("Buy this?|") && s.contains("Yes|") && s.contains("No|"));
        Game.key(Game.FIRE);
        assertTrue("bought", Game.until(() -> GameCanvas.itemState[0] == 1, 2000));
        assertEquals("for its price", 40000, GameCanvas.bankedScore);
        // Once bought, the screen is expected to show 20,000, the price of the item's next level.
        assertTrue("the next level's price", Game.screen().contains("20,000"));
        // Two right soft keys back out of the item list and then out of the shop.
        Game.key(Game.RSOFT);
        Game.key(Game.RSOFT);
        assertTrue("the shop is left", Game.until(() -> GameCanvas.currentState != 28, 2000));
    }

    @Test
    public void upgradesAreBoughtPageByPage() throws Exception {
        Game.mainMenu();
        Game.idle();
        // 200000 banked, page 0, no slot selected and the first eight upgrades unbought: from -1
        // the first DOWN is expected to land on slot 0.
        GameCanvas.bankedScore = 200000;
        GameCanvas.upgradePage = 0;
        GameCanvas.upgradeSlot = -1;
        for (int i = 0; i < 8; i++) GameCanvas.blocked[i] = false;
        // pushState comes before setState so that the right soft key later returns to the main
        // menu.
        Game.call("pushState");
        Game.call("setState", 29);
        Game.resume();
        Game.ready();
        String s = Game.screen();
        assertTrue(s, s.contains(t(156)) && s.contains("100,000") && s.contains(t(159)) && s.contains("175,000"));
        Game.key(Game.DOWN);
        assertEquals("the first affordable upgrade", 0, GameCanvas.upgradeSlot);
        Game.key(Game.FIRE);
        assertTrue("bought", GameCanvas.blocked[0]);
        // 200000 - 100000 leaves 100000.
        assertEquals("for 100000", 100000, GameCanvas.bankedScore);
        assertTrue("owned", Game.screen().contains(t(527)));
        Game.key(Game.RIGHT);
        assertEquals("next page", 1, GameCanvas.upgradePage);
        s = Game.screen();
        assertTrue(s, s.contains(t(160)) && s.contains(t(163)) && s.contains("275,000") && s.contains("2 / 5"));
        Game.key(Game.RSOFT);
        assertTrue("back", Game.menu(Game.ids("mainMenuEntries")));
    }

    @Test
    public void statisticsShowTheCountsOnSevenPages() throws Exception {
        Game.mainMenu();
        // stats[0] is set to 12 so the first page's Rounds count can be found as 12|.
        GameCanvas.stats[0] = 12;
        open("initPage", 2, 39);
        assertTrue(Game.waitState(6, 1000));
        String page = Game.screen();
        assertTrue(page, page.contains("Statistics") && page.contains("Rounds") && page.contains("12|") && page.contains("1/7"));
        // Seven presses are one more than the six from 1/7 to 7/7, so paging is expected to stop
        // at the last page.
        for (int i = 0; i < 7; i++) Game.key(Game.RIGHT);
        assertTrue(Game.screen().contains("7/7"));
        Game.key(Game.RSOFT);
        assertTrue(Game.menu(Game.ids("mainMenuEntries")));
    }

    @Test
    public void levelGridStartsThePickedLevel() throws Exception {
        open("switchScreen", Game.ids("levelSelectParentMenu"));
        assertTrue(Game.menu(Game.ids("levelSelectParentMenu")));
        Game.pick(211);
        int[] grid = Game.ids("levelSelectMenu");
        assertTrue("the grid", Game.until(() -> GameCanvas.currentIds == grid, 2000));
        Game.ready();
        // The grid is read as rows of ten: selectedIndex / 10 is the row and % 10 the column, so
        // row 1, column 2 is index 12.
        for (int i = 0; i < 10 && GameCanvas.selectedIndex / 10 != 1; i++) Game.key(Game.DOWN);
        for (int i = 0; i < 10 && GameCanvas.selectedIndex % 10 != 2; i++) Game.key(GameCanvas.selectedIndex % 10 < 2 ? Game.RIGHT : Game.LEFT);
        assertEquals("row 2, column 3", 12, GameCanvas.selectedIndex);
        Game.key(Game.FIRE);
        String banner = Game.toPlay();
        // Grid index 12 must start the level whose banner names world 2, level 3.
        assertTrue("level 7 + 2 = world 2, level 3: " + banner, banner.contains("World 2") && banner.contains("Level 3"));
        assertEquals(14, GameCanvas.currentState);
    }

    @Test
    public void invadersAppearMoveAndFallToTheBall() throws Exception {
        Game.mainMenu();
        Game.idle();
        // Mode 9 and difficulty5 56 are set before initNewGame, so the new game is built for them;
        // state 13 then enters the path toPlay fires through.
        GameCanvas.gameMode = 9;
        GameCanvas.difficulty5 = 56;
        Game.call("initNewGame");
        Game.call("setState", 13);
        Game.resume();
        Game.toPlay();
        assertEquals("in play", 14, GameCanvas.currentState);
        assertEquals("a grid of 30 invaders", 30, invaders());
        Effect2 first = ((Effect2[][]) Game.get("invaders"))[0][0];
        int x = first.x;
        assertTrue(Game.launch());
        // follow keeps the ball in play while waiting; the first invader's x changing shows the
        // grid moves.
        assertTrue("they move", Game.follow(() -> first.x != x, 3000));
        assertTrue("the ball takes one out", Game.follow(() -> invaders() < 30, 15000));
        // The 12 s wait covers the ship's 10 s after the launch.
        assertTrue("the bonus ship comes (10 s after the launch)", Game.follow(() -> GameCanvas.bonusShipActive, 12000));
    }

    @Test
    public void keySequencesToggleTheDebugFlagAndUnlockAllLevels() throws Exception {
        Game.mainMenu();
        boolean debug = GameCanvas.debugMode;
        // Keys go as character codes: 35 #, 42 *, 49 1, 51 3, 55 7, 57 9; the same sequence twice
        // must set debugMode and then restore it.
        Game.keys(35, 42, 49, 51, 55, 57, 35);
        assertEquals("# * 1 3 7 9 #", !debug, GameCanvas.debugMode);
        Game.keys(35, 42, 49, 51, 55, 57, 35);
        assertEquals("again", debug, GameCanvas.debugMode);
        // Level 7 is locked again so the unlock sequence has something to change; all 50 levels
        // are then checked.
        GameCanvas.unlocked[7] = false;
        Game.keys(35, 51, 49, 55, 57, 35);
        for (int i = 0; i < 50; i++) assertTrue("# 3 1 7 9 #: level " + i, GameCanvas.unlocked[i]);
        // The sequences are taken on the main menu without leaving it.
        assertEquals("still on the main menu", 3, GameCanvas.currentState);
    }
}
