/*
 * Checks play rules one step at a time instead of watching whole games. Most tests stop the loop
 * with Game.idle, set fields such as the ball's position or a brick's health directly, and call
 * private steps (updateSprites, updateTile, moveLayer, addScore) by name. Every such test puts
 * back what it changed and resumes the loop in a finally block, so a failed assertion cannot leave
 * the shared game stopped. The letter prefixes set the run order, since the runner sorts methods
 * by name.
 */
import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The rules of play: the ball's turns off walls, bricks and paddle, brick damage, scoring and the level clock. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayRulesTest {
    /**
     * Frees the game's one ball from the paddle and moves it to x, y in 1/256 px, setting both
     * current and previous coordinates. It returns the ball so callers can watch its velocity.
     */
    static Enemy place(int x, int y, int vx, int vy) {
        Enemy b = Game.ball();
        b.attached = false;
        b.x = b.prevX = x;
        b.y = b.prevY = y;
        b.velX = vx;
        b.velY = vy;
        return b;
    }

    /** Runs the ball's move and collision step (the loop stopped) until cond or 6 steps. */
    static boolean step(Game.Cond cond) throws Exception {
        // The condition is checked before each step, so no step runs once it holds. The method
        // returns whether it held after at most 6 steps.
        for (int i = 0; i < 6 && !cond.ok(); i++) Game.call("updateSprites");
        return cond.ok();
    }

    @Test
    public void b_ballTurnsOffWallsBricksAndPaddle() throws Exception {
        Game.inPlay();
        Game.idle();
        try {
            // the field starts at 5, 39 px and has cells of 10 px; positions are in 1/256 px, the ball's radius is 6 px
            short[][] map = (short[][]) Game.get("blockMap");
            // Searches from column 2 for the first column whose top two rows are empty, so a ball
            // placed there reaches the top wall without meeting a brick.
            int c = 0, r = 0, top = 2;
            while (map[top][0] >= 0 || map[top][1] >= 0) top++;
            // Finds a brick (map is indexed column then row) with two empty cells under it,
            // leaving room for the ball to sit just below it and move up into it.
            find:
            for (c = 0; c < map.length; c++) for (r = 0; r < map[c].length - 2; r++) if (map[c][r] >= 0 && map[c][r + 1] < 0 && map[c][r + 2] < 0) break find;
            // 1280 + 1800 is about 12 px, 7 px right of the wall at 5 px. With a 6 px radius that
            // leaves about a 1 px gap, and the ball is moving left.
            Enemy b = place(1280 + 1800, 150 << 8, -1024, -256);
            assertTrue("left wall", step(() -> b.velX > 0));
            // 60160 is 235 px, the right wall; the ball again starts about 1 px from it.
            place(60160 - 1800, 150 << 8, 1024, -256);
            assertTrue("right wall", step(() -> b.velX < 0));
            // x is the middle of column top (5 + top * 10 + 5 px), and y is about 7 px below the
            // field's top at 39 px.
            place(1280 + top * 2560 + 1280, 9984 + 1800, 0, -1024);
            assertTrue("top", step(() -> b.velY > 0));
            Effect brick = ((Effect[]) Game.get("blocks"))[map[c][r]];
            int health = brick.health;
            place(1280 + c * 2560 + 1280, 9984 + (r + 1) * 2560 + 1800, 0, -1024); // 1 px under it (the ball is 12 px)
            assertTrue("brick", step(() -> b.velY > 0));
            assertTrue("which takes the hit", brick.health < health);
            Player p = Game.paddle();
            // The assertions take p.x as the paddle's middle. A quarter width to the right is
            // right of centre, and the ball starts about 7 px above p.y, falling.
            place(p.x + p.width / 4, p.y - 1800, 0, 1024);
            assertTrue("paddle", step(() -> b.velY < 0));
            assertTrue("right of its middle: to the right", b.velX > 0);
            place(p.x - p.width / 4, p.y - 1800, 0, 1024);
            assertTrue(step(() -> b.velY < 0));
            assertTrue("left of its middle: to the left", b.velX < 0);
        } finally {
            Game.resume();
        }
    }

    @Test
    public void c_bricksLoseHitPointsByDamage() throws Exception {
        Game.inPlay();
        Game.idle();
        Effect[] bricks = (Effect[]) Game.get("blocks");
        // The last slot of blocks is borrowed for test bricks and emptied again in finally.
        int k = bricks.length - 1;
        try {
            Effect wide = bricks[k] = new Effect(20, 15, 2, 1, 0);
            wide.health = 40;
            // Damage -1 with no ball means the default of 10, so health goes from 40 to 30.
            Game.call("updateTile", k, null, -1, 0);
            assertEquals("default damage 10", 30, wide.health);
            // An explicit damage of 15 takes the brick from 30 to 15.
            Game.call("updateTile", k, null, 15, 2);
            assertEquals("given damage", 15, wide.health);
            Enemy ball = Game.ball();
            // With the ball as the hitter, the ball's own getDamage value is taken off instead.
            Game.call("updateTile", k, ball, -1, 0);
            assertEquals("the ball's damage", 15 - ball.getDamage(), wide.health);
            // This brick differs from the wide one only by 1 instead of 2 in the third argument,
            // and it must break on the first hit even with 40 health.
            Effect small = bricks[k] = new Effect(20, 15, 1, 1, 0);
            small.health = 40;
            Game.call("updateTile", k, null, -1, 0);
            assertTrue("a one-cell brick breaks on the first hit", small.health <= 0);
            Effect hard = bricks[k] = new Effect(20, 15, 2, 1, 0);
            hard.breakable = false;
            int h = hard.health;
            // Even 30 damage must leave an unbreakable brick's health as it was.
            Game.call("updateTile", k, null, 30, 2);
            assertEquals("unbreakable", h, hard.health);
        } finally {
            bricks[k] = null;
            Game.resume();
        }
    }

    @Test
    public void e_movingLayersKeepToTheLineBetweenWaypoints() throws Exception {
        Game.inPlay();
        Game.idle();
        Object spawns = Game.get("itemSpawns");
        long delta = GameCanvas.frameDelta;
        try {
            // 60 units/s (3 units a 50 ms step) from waypoint (0, 0) to (40, 20), then a leg mostly up to (50, -20)
            int[] layer = {0, 0, 60, 0, 0, 40, 20, 50, -20, 0, 0, 1, 0, 0, 0};
            // Swaps in this one layer. As the assertions use it, index 12 is the current leg and
            // 13 and 14 are the position in 1/256 units.
            Game.set("itemSpawns", new int[][]{layer});
            // A 50 ms frame turns 60 units/s into 3 units per call.
            GameCanvas.frameDelta = 50;
            // Five calls move 15 units along x, the leg's longer axis. y moves 20/40 of that
            // distance, 7.5 units.
            for (int i = 0; i < 5; i++) Game.call("moveLayer", 0);
            assertEquals("x: 5 steps of 3 units", 15 << 8, layer[13]);
            assertEquals("y: half as far, as the leg is", layer[13] / 2, layer[14]);
            // Places the layer at waypoint (40, 20) on the second leg, whose longer axis is y (-40
            // against 10).
            layer[12] = 1;
            layer[13] = 40 << 8;
            layer[14] = 20 << 8;
            // Four calls move y up 12 units, from 20 to 8, and x 10/40 of that distance, 3 units.
            for (int i = 0; i < 4; i++) Game.call("moveLayer", 0);
            assertEquals("up 4 steps", 8 << 8, layer[14]);
            assertEquals("and a quarter as far right, as the leg is", (40 << 8) + (3 << 8), layer[13]);
        } finally {
            Game.set("itemSpawns", spawns);
            GameCanvas.frameDelta = delta;
            Game.resume();
        }
    }

    @Test
    public void d_scoreAddsUpToThirteenDigits() throws Exception {
        Game.inPlay();
        Game.idle();
        long s = Game.score();
        try {
            Game.call("addScore", 1234L);
            assertEquals(s + 1234, Game.score());
            // Just under thirteen nines: adding 5000 would pass 9999999999999, and the score must
            // be held there.
            Game.set("currentScore", 9999999999000L);
            Game.call("addScore", 5000L);
            assertEquals(9999999999999L, Game.score());
        } finally {
            Game.set("currentScore", s);
            Game.resume();
        }
    }

    @Test
    public void a_clockRunsInPlayPaysTenPointsASecondAndRestartsEachLevel() throws Exception {
        Game.inPlay();
        // 90 s in milliseconds. The ball is not launched yet, so 600 ms of play must leave the
        // clock as it is.
        GameCanvas.timeLimit = 90000;
        Game.follow(() -> false, 600);
        assertEquals("stopped until the ball is launched", 90000, GameCanvas.timeLimit);
        Game.launch();
        long t = System.currentTimeMillis();
        // A condition that never holds lets play run for the whole 1.5 s.
        Game.follow(() -> false, 1500);
        long ran = 90000 - GameCanvas.timeLimit, took = System.currentTimeMillis() - t;
        // The clock must have lost what the wall clock shows, within 400 ms less or 100 ms more.
        assertTrue("runs with the wall clock: " + ran + " in " + took, ran > took - 400 && ran <= took + 100);
        assertTrue(Game.clearLevel());
        GameCanvas.timeLimit = 42000;
        long s = Game.score();
        // Firing on the cleared level must leave state 20 and pay 10 points per second left: 42 s
        // gives 420.
        Game.key(Game.FIRE);
        assertTrue(Game.until(() -> GameCanvas.currentState != 20, 2000));
        assertEquals("42 s left: 420 points", s + 420, Game.score());
        Game.toPlay();
        assertEquals("the next level", 14, GameCanvas.currentState);
        assertEquals("starts with 90 s", 90000, GameCanvas.timeLimit);
    }
}
