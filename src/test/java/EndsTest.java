/*
 * Drives games to each way they end and checks what follows, using the Game helper to get into
 * play and then forcing the end by clearing levels, dropping the ball or cutting the time limit.
 * Every path is expected to reach state 33, the end screen, whose soft-key labels endScreen
 * checks. The last test then drives that screen's two soft keys.
 */
import static org.junit.Assert.*;

import java.util.Vector;
import org.junit.Test;

/** The ends of a level (its gem caught in play is won) and of a game (after the second level, which opens with its sweep too, the last ball lost, the clock run out), and the end screen. */
public class EndsTest {
    static void endScreen() throws Exception {
        // State 33 must come within 5 s, and the drawn texts must then carry both soft-key labels.
        assertTrue("the end screen", Game.waitState(33, 5000));
        String s = Game.screen();
        assertTrue(s, s.contains("Buy") && s.contains("Back"));
    }

    @Test
    public void demoEndsAfterTheSecondLevel() throws Exception {
        Game.inPlay();
        assertTrue("first level cleared", Game.clearLevel());
        Game.key(Game.FIRE);
        String banner = Game.toPlay();
        assertTrue(banner, banner.contains("Level 2"));
        assertEquals("the second level is played", 14, GameCanvas.currentState);
        assertTrue(Game.bricks() > 0);
        // revealRow one past screenRows means the sweep ran past the last row, so the second level
        // did open with it.
        assertEquals("it opened with the sweep down all its rows", GameCanvas.screenRows + 1, GameCanvas.revealRow);
        assertTrue(Game.clearLevel());
        Game.key(Game.FIRE);
        endScreen();
    }

    @Test
    public void theGemCaughtInPlayIsTheLevelsAtItsEnd() throws Exception {
        Game.inPlay();
        int level = GameCanvas.difficulty5;
        // The level's flag is cleared first so the later wait sees it become true, not find it
        // already set.
        GameCanvas.unlocked[level] = false;
        Game.idle();
        // With the loop paused, spawnItem is expected to return 51, the type it dropped, at the
        // paddle's x and y 150 << 8.
        assertEquals("the level's gem drops", 51, Game.call("spawnItem", 51, Game.paddle().x, 150 << 8, 0, 0, true));
        Game.resume();
        assertTrue("the paddle catches it", Game.until(() -> GameCanvas.gemPending, 6000));
        assertTrue(Game.clearLevel());
        Game.key(Game.FIRE);
        assertTrue("the level's gem is won", Game.until(() -> GameCanvas.unlocked[level], 3000));
    }

    @Test
    public void losingTheLastBallEndsTheGame() throws Exception {
        Game.inPlay();
        GameCanvas.lives = 1;
        Game.launch();
        Game.dropBall();
        endScreen();
    }

    @Test
    public void clockRunningOutEndsTheGame() throws Exception {
        Game.inPlay();
        Game.launch();
        // A small limit makes the clock run out soon after the launch.
        GameCanvas.timeLimit = 1000;
        endScreen();
    }

    @Test
    public void endScreenLeftSoftOpensThePurchaseLinkRightGoesToTheMainMenu() throws Exception {
        Game.inPlay();
        Game.launch();
        GameCanvas.timeLimit = 0;
        assertTrue(Game.waitState(33, 5000));
        Vector<String> requests = new Vector<>();
        // Collects the text of every MicroEmulator message, which is where the left soft key's
        // platformRequest is expected to show.
        org.microemu.app.ui.Message.addListener((level, title, text, t) -> requests.add(text));
        // Thirty frames let the end screen start taking keys before the soft key is tapped.
        Game.frames(30);
        Game.key(Game.LSOFT);
        assertTrue("platformRequest", Game.until(() -> requests.toString().contains("http://localhost/buy"), 2000));
        Game.key(Game.RSOFT);
        assertTrue("the main menu", Game.menu(Game.ids("mainMenuEntries"), 10000));
    }
}
