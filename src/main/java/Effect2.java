/*
 * One object type covers the game's transient things: kind selects the behaviour in update and
 * draw, and params holds per-kind data copied from the constructor's array. update runs each frame
 * to move or age the object and sets life to 0 when it ends. isDone is what tells a caller to drop
 * the object; for waves (kind 12) it ignores life and checks the member bricks instead. Waves
 * never draw themselves; tick and animate move the bricks listed in members through
 * GameCanvas.blocks. Invaders share the static GameCanvas edge flags: checkEdge sets them during
 * one pass and move acts on them in the next.
 */
import javax.microedition.lcdui.Graphics;

/**
 * A game object, by kind: 1 animation (bullet, effect, brick marker, paddle overlay; params[2] 1 = loops), 2 pick-up
 * (params[0] item, params[9] 1 = falls, 0 = rises), 3 message (params: text slot, palette, big font, direction, -, age),
 * 4 paddle shot, 6 particle (params: speed x, speed y, palette), 11 tile object (params: brick, x, y, w, h, code),
 * 12 brick wave (members: its bricks), 13 invader. x, y in 1/256 px; life 0 = finished.
 */
public class Effect2 {
    /**
     * Message strings, indexed by params[0] of a kind 3 object.
     */
    public static String[] texts;
    public static Object sharedData;
    public static int mergeTarget;
    public static short mergeSource;
    public int x, y, kind, life, state, frame;
    public int[] params = new int[16], members;
    public short sprite;

    public Effect2(byte kind, int x, int y, int[] p, short sprite) {
        this.kind = kind;
        this.x = x;
        this.y = y;
        this.sprite = sprite;
        // p is copied into this object's own 16-slot array, so p may be shorter than 16 but not
        // longer.
        System.arraycopy(p, 0, params, 0, p.length);
        // Particles live 12 updates, counted down in update; every other kind stays alive until
        // its own rule sets life to 0.
        life = kind == 6 ? 12 : 1;
        // For animations params[0] is the starting animation state.
        if (kind == 1) state = params[0];
        // Pick-ups take their falls-or-rises flag from params[1] into params[9].
        if (kind == 2) params[9] = params[1];
        if (kind == 12) {
            members = new int[32];
            for (int i = 0; i < 32; i++) members[i] = -1;
            // Member slots start at -1, meaning no brick; params[0] 2 or 4 turns on the circling
            // flag in params[15].
            params[15] = params[0] == 2 || params[0] == 4 ? 1 : 0;
        }
    }

    public void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public void setAnimation(byte a) {
        state = a;
        frame = 0;
    }

    public void nextFrame() {
        frame++;
    }

    public boolean animationDone() {
        return frame >= 8;
    }

    public void update() {
        switch (kind) {
            case 1:
                // After 8 frames a looping animation (params[2] 1) starts over; any other ends
                // with life and state set to 0.
                if (++frame >= 8) {
                    if (params[2] == 1) {
                        frame = 0;
                    } else {
                        life = state = 0;
                    }
                }
                return;
            case 2:
                // Moves 2 px per tick (512): down while params[9] is non-zero, up otherwise.
                y += GameCanvas.scaleByRate(params[9] != 0 ? 512 : -512);
                return;
            case 3:
                // params[5] is the age and rises by at least 1 per update, plus the rate-scaled
                // 50. The text rises by params[3] px per tick until the age reaches 800 and is
                // removed once it passes 1500.
                params[5] += GameCanvas.scaleByRate(50) + 1;
                if (params[5] < 800) y -= GameCanvas.scaleByRate(params[3] << 8);
                if (params[5] > 1500) life = 0;
                return;
            case 4:
                y -= GameCanvas.scaleByRate(2048);
                // Finds the shot's cell in blockMap by taking off the field origin and dividing by
                // the cell size 2560. Example: x 6400, y 12544 gives cell (2, 1).
                int c = GameCanvas.tileAt((x - 1280) / 2560, (y - 9984) / 2560, GameCanvas.blockMap);
                // A shot above the field top ends before the cell found for it is used.
                if (y < 9984) {
                    life = 0;
                } else if (c >= 0) {
                    // A brick in that cell takes one hit and the shot ends.
                    GameCanvas.updateTile(c, null, -1, 1);
                    life = 0;
                } else if (GameCanvas.miniGameActive && GameCanvas.hitInvader(x - 256, y - 1024, 512, 2048)) {
                    // On the final stage a shot also hits the invaders and the bonus ship.
                    life = 0;
                }
                return;
            case 6:
                x += GameCanvas.scaleByRate(params[0]);
                y += GameCanvas.scaleByRate(params[1]);
                // Gravity: 32 is added to the vertical speed on each update, so a particle thrown
                // up slows and then falls.
                params[1] += 32;
                life--;
                return;
            case 11:
                // The object falls once its brick is gone.
                Effect b = GameCanvas.blocks[params[0]];
                if (b == null || b.destroyed) params[2] += GameCanvas.scaleByRate(512);
        }
    }

    public void draw(Graphics g) {
        int px = x >> 8, py = y >> 8;
        switch (kind) {
            case 3:
                // Uses font sprite 2 for big text and 1 otherwise; the palette is swapped in for
                // this string only and restored afterwards.
                Sprite f = GameCanvas.sprites[params[2] != 0 ? 2 : 1];
                int c = f.palette;
                f.setPalette(params[1]);
                f.drawString(g, texts[params[0]], px, py, 3);
                f.setPalette(c);
                return;
            case 4:
                g.setColor(0xffffff);
                // A shot is a white bar 2 by 8 px, centred on its point.
                g.fillRect(px - 1, py - 4, 2, 8);
                return;
            case 6:
                GameCanvas.sprites[sprite].setPalette(params[2]);
                break;
            case 11:
                // Tile objects draw at their own box corner params[1], params[2], shifted onto the
                // screen by the 5, 39 px field origin.
                px = (params[1] >> 8) + 5;
                py = (params[2] >> 8) + 39;
                break;
            case 12:
                return;
        }
        // Frame choice: pick-ups use params[0] - 1, tile objects frame 0, invaders params[0], and
        // animations and particles their state.
        GameCanvas.sprites[sprite].drawFrame(g, kind == 2 ? params[0] - 1 : kind == 11 ? 0 : kind == 13 ? params[0] : state, px, py, 0);
    }

    // A pick-up (16 px) or an invader (20 x 10 px, x, y its top left) on paddle p.
    public boolean hits(Player p) {
        // w and h are half sizes. An invader's box is 20 by 10 px around its centre x + w, y + h;
        // a pick-up's is 16 by 16 px around x, y. The box is tested against the paddle's width
        // centred on p.x and its 8 px height below p.y.
        int w = kind == 13 ? 2560 : 2048, h = kind == 13 ? 1280 : 2048, cx = kind == 13 ? x + w : x, cy = kind == 13 ? y + h : y;
        return cx + w > p.x - (p.width >> 1) && cx - w < p.x + (p.width >> 1) && cy + h > p.y && cy - h < p.y + 2048;
    }

    // Tile objects: their box is params[1..4].
    public boolean overlaps(int l, int t, int w, int h) {
        // Strict edges: boxes that only touch do not overlap.
        return l < params[1] + params[3] && l + w > params[1] && t < params[2] + params[4] && t + h > params[2];
    }

    public boolean nearby(int l, int t, int s) {
        return overlaps(l, t, s, s);
    }

    public boolean covers(int px, int py) {
        return overlaps(px, py, 1, 1);
    }

    // A wave is done when none of its bricks is left in the field; other objects when their life ran out.
    public boolean isDone() {
        if (kind != 12) return life == 0;
        for (int i = 0; i < members.length; i++) {
            Effect b = members[i] < 0 ? null : GameCanvas.blocks[members[i]];
            // A brick moved down past y 51200 (200 px into the field) counts as gone even though
            // it is not destroyed.
            if (b != null && !b.destroyed && b.y < 51200) return false;
        }
        return true;
    }

    // Waves: the bricks move down by the speed in params[3]; circling formations (params[15]) turn by params[6].
    public void tick() {
        for (int i = 0; i < members.length; i++) {
            Effect b = members[i] < 0 ? null : GameCanvas.blocks[members[i]];
            if (b != null) {
                // y and yPos both advance by the same speed, so they stay in step.
                b.y += params[3];
                b.yPos += params[3];
            }
        }
    }

    public void animate() {
        for (int i = 0; i < members.length; i++) {
            Effect b = members[i] < 0 ? null : GameCanvas.blocks[members[i]];
            if (b != null) {
                b.angle += params[6];
                // Each brick is placed on a circle around (params[1], params[2]): the product of
                // radius and sine or cosine is shifted down 12 bits, and half the brick's size is
                // taken off so its centre, not its corner, lies on the circle.
                b.x = params[1] + (GameCanvas.sine(b.angle) * b.radius >> 12) - (b.width * 2560 >> 1);
                b.y = params[2] - (GameCanvas.cosine(b.angle) * b.radius >> 12) - (b.height * 2560 >> 1);
            }
        }
    }

    // Invaders: step sideways, and one row down when the row met an edge on the last tick.
    public void move(int step, boolean hitEdge) {
        if (hitEdge) y += 2560;
        x += step;
    }

    public void checkEdge() {
        // Edge test for a 20 px wide invader: its left edge below 1280 or its right edge (x +
        // 5120) past 60160, the field's inner bounds. The left edge sets the row moving right; the
        // right edge sets it moving left.
        if (x < 1280 || x + 5120 > 60160) {
            GameCanvas.invadersHitEdge = true;
            GameCanvas.invadersMovingRight = x < 1280;
        }
    }

    public void hit() {
        // params[1] -1 marks the invader as hit.
        params[1] = -1;
    }
}
