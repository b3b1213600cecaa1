/*
 * Plays the real game inside the emulator. Tests press, hold and release keys, then wait on live
 * GameCanvas fields through the Game helper, so checks are bounded by timeouts rather than exact
 * frames. As the assertions name them, state 14 is play and 6 is a help page. Methods run in name
 * order, so a0_ comes before a_ ('0' sorts before '_'), and z_, which destroys the MIDlet, always
 * runs last.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/** Play (with its opening tutorial boxes), the in-game menu, pause/resume and Exit (last: it ends the MIDlet). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {
    @Test
    public void a0_theFirstLevelOpensWithTwoTutorialBoxes() throws Exception {
        Game.mainMenu();
        // The text returned for the opening of play must hold both tutorial box texts, and play
        // must still be going afterwards.
        String s = Game.play();
        assertTrue("both boxes (state 27) opened as play started, fire closed them: " + s, s.contains("Text 212|") && s.contains("Text 213|"));
        assertEquals("play goes on", 14, GameCanvas.currentState);
    }

    @Test
    public void b_paddleMovesBallLaunchesAndBounces() throws Exception {
        Game.inPlay();
        assertEquals(14, GameCanvas.currentState);
        assertTrue("the ball waits on the paddle", Game.ball().attached);
        int lives = GameCanvas.lives;
        int x = Game.paddle().x;
        // Holding left for 300 ms moves the paddle, and the still-attached ball must keep the
        // paddle's x.
        Game.hold(Game.LEFT, 300);
        assertTrue("left", Game.paddle().x < x);
        assertEquals("the ball rides along", Game.paddle().x, Game.ball().x);
        x = Game.paddle().x;
        Game.hold(Game.RIGHT, 300);
        assertTrue("right", Game.paddle().x > x);
        assertTrue("fire launches it upwards", Game.launch());
        int y = Game.ball().y;
        // Five frames after launch the ball must have moved up, so y shrinks.
        Game.frames(5);
        assertTrue(Game.ball().y < y);
        // Each wait needs a turn in velY: down after a brick or the top, then up after the paddle.
        // Unchanged lives afterwards show the paddle sent it back rather than a lost ball.
        assertTrue("it comes back down off a brick or the top", Game.follow(() -> Game.ball().velY > 0, 6000));
        assertTrue("and goes up again off the paddle", Game.follow(() -> Game.ball().velY < 0, 8000));
        assertEquals(lives, GameCanvas.lives);
    }

    @Test
    public void c_bricksBreakAndScore() throws Exception {
        Game.inPlay();
        Game.launch();
        int n = Game.bricks();
        long s = Game.score();
        assertTrue("a brick breaks", Game.follow(() -> Game.bricks() < n, 20000));
        // Each broken brick must pay at least 100 points. Other points may come on top, so the
        // check is >= rather than ==.
        assertTrue("and scores", Game.score() >= s + 100L * (n - Game.bricks()));
    }

    @Test
    public void a_itemsFallAndAct() throws Exception {
        Game.inPlay();
        int lives = GameCanvas.lives;
        long s = Game.score();
        // The loop is stopped while spawnItem runs, and the call must return 1. The item starts
        // above the paddle's x so it can fall onto it.
        Game.idle();
        assertEquals("an extra life drops", 1, Game.call("spawnItem", 1, Game.paddle().x, 150 << 8, 0, 0, true));
        Game.resume();
        // The new item sits in the first pickups slot.
        Effect2 item = GameCanvas.pickups[0];
        int y = item.y;
        Game.frames(5);
        assertTrue("it falls", item.y > y);
        assertTrue("the paddle catches it", Game.until(() -> GameCanvas.lives == lives + 1, 6000));
        // Catching the extra life must also pay at least 300 points.
        assertTrue(Game.score() >= s + 300);
    }

    @Test
    public void d_clockRunsAndALostBallCostsALife() throws Exception {
        Game.inPlay();
        Game.launch();
        long c = GameCanvas.timeLimit;
        // The clock text is read before 1.5 s of play, so a change can be checked on screen as
        // well as in timeLimit.
        String shown = (String) Game.call("currentTimeText");
        Game.follow(() -> false, 1500);
        assertTrue("the clock runs", GameCanvas.timeLimit <= c - 1000);
        assertNotEquals("on screen too", shown, Game.call("currentTimeText"));
        int lives = GameCanvas.lives;
        // A 45 x 32 px block at the top left of the back buffer is read before and after the lost
        // ball. It must differ, because the lives shown there are redrawn.
        int[] hud = new int[45 * 32], was = new int[hud.length];
        GameCanvas.backBuffer.getRGB(was, 0, 45, 0, 0, 45, 32);
        Game.dropBall();
        assertTrue("a life is gone", Game.until(() -> GameCanvas.lives == lives - 1, 3000));
        // After the life is taken, a new ball must wait on the paddle with play still in state 14.
        assertTrue("a new ball waits on the paddle", Game.until(() -> Game.ball() != null && Game.ball().attached, 5000));
        assertEquals(14, GameCanvas.currentState);
        GameCanvas.backBuffer.getRGB(hud, 0, 45, 0, 0, 45, 32);
        assertFalse("the HUD's lives are redrawn", java.util.Arrays.equals(was, hud));
    }

    @Test
    public void e_inGameMenuResumesSoundHelpAndQuitsWithConfirm() throws Exception {
        Game.inPlay();
        int[] menu = Game.ids("ingameMenuEntries");
        int bricks = Game.bricks();
        Game.key(Game.LSOFT);
        assertTrue("left soft opens the in-game menu", Game.menu(menu));
        // A non-zero pixel at (100, 5) shows the HUD is still drawn under the menu's shade.
        assertNotEquals("the HUD shows through the menu's shade", 0, Game.pixel(100, 5));
        Game.pick(41);
        assertTrue("resume", Game.waitState(14, 2000));
        // Resuming must leave the bricks untouched.
        assertEquals(bricks, Game.bricks());
        Game.key(Game.LSOFT);
        assertTrue(Game.menu(menu));
        boolean sound = SoundPlayer.enabled;
        Game.pick(44);
        assertTrue("sound", Game.until(() -> SoundPlayer.enabled != sound, 2000));
        // The menu stays open after the sound pick, so help is picked from it next. Right soft
        // from help must return to the same menu.
        Game.pick(35);
        assertTrue("help", Game.waitState(6, 2000));
        Game.key(Game.RSOFT);
        assertTrue("back from help to the in-game menu", Game.menu(menu));
        Game.pick(47);
        assertTrue("quit asks first", Game.menu(Game.ids("quitPromptEntries")));
        // Quit asks first; as the assertions name them, 6 declines and 5 accepts.
        Game.pick(6);
        assertTrue("no: back to the in-game menu", Game.menu(menu));
        Game.pick(47);
        assertTrue(Game.menu(Game.ids("quitPromptEntries")));
        Game.pick(5);
        // Reaching the main menu gets a 10 s wait instead of the default.
        assertTrue("yes: the main menu", Game.menu(Game.ids("mainMenuEntries"), 10000));
    }

    @Test
    public void f_pauseAndResume() throws Exception {
        Game.inPlay();
        Game.launch();
        Display display = Display.getDisplay(GloftBLB2.instance);
        MIDletAccess app = MIDletBridge.getMIDletAccess(GloftBLB2.instance);
        // A call takes the screen; then the window is minimised and restored (pauseApp, startApp).
        for (int i = 0; i < 2; i++) {
            // Round 0 covers the screen with a Form, as an incoming call would. Round 1 calls
            // pauseApp and then startApp through MicroEmulator's MIDlet access.
            if (i == 0) display.setCurrent(new Form("Incoming call")); else app.pauseApp();
            assertTrue("the game stops", Game.until(() -> GameCanvas.loopPaused, 1000));
            int tick = GameCanvas.animTick;
            long c = GameCanvas.timeLimit;
            // animTick must not move during 1.5 s of pause.
            Thread.sleep(1500);
            assertEquals(tick, GameCanvas.animTick);
            // Giving the screen back, or restarting, must start the loop again, which shows as
            // more than 5 new ticks.
            if (i == 0) display.setCurrent(Game.canvas); else app.startApp();
            assertTrue("and runs again", Game.until(() -> GameCanvas.animTick > tick + 5, 2000));
            // A paused game comes back in the in-game menu with the cursor on Resume, id 41.
            assertTrue("in the in-game menu, on Resume", Game.menu(Game.ids("ingameMenuEntries")));
            assertEquals(41, Game.item());
            Game.key(Game.FIRE);
            assertTrue(Game.waitState(14, 2000));
            Game.frames(5);
            // The clock may lose under 1 s over the resume and five frames, not the 1.5 s spent
            // paused.
            assertTrue("the pause took no time off the clock", GameCanvas.timeLimit > c - 1000);
        }
    }

    @Test
    public void z_exitFromTheInGameMenu() throws Exception {
        Game.inPlay();
        Game.key(Game.LSOFT);
        assertTrue(Game.menu(Game.ids("ingameMenuEntries")));
        GloftBLB2 midlet = GloftBLB2.instance;
        // Exit is id 37. The emulator's current MIDlet must change, which shows the old one was
        // destroyed.
        Game.pick(37);
        assertTrue("the MIDlet is destroyed", Game.until(() -> MIDletBridge.getCurrentMIDlet() != midlet, 3000));
    }
}
