/*
 * A ball or a pushable block moves in 1/256 px with a velocity that applySpeed rescales to length
 * pace(), so speed changes keep its direction. While attached, a ball rides its paddle through
 * update until launch bounces it off, with a horizontal speed taken from where it sat.
 * checkCollisions fills hitFlags for the paddles ahead of the ball and bounceOff turns it away
 * from a paddle. The bounce helper turns it from field edges and bricks using four corner bits.
 * Block sprites use the same movement but stop on contact, are thrown by push and are slowed in
 * updateState.
 */
import javax.microedition.lcdui.Graphics;

/**
 * A ball (kind 0) or a movable block sprite (kind 2). Positions are the centre in 1/256 px on the screen, velocities are
 * 1/256 px per 50 ms tick (GameCanvas.scaleByRate). GameCanvas.slideActor stops the move at the first obstacle and then
 * calls tryPush (walls) or moveTo (bricks), which turn the ball.
 */
public class Enemy {
    public int x, y, prevX, prevY, radius, size, velX, velY, speed, maxSpeed, direction, prevDirection;
    public int flags, mode, state, hp, hitCount, playerSide, blockIndex, linkIndex, slotIndex, effectCode, effectParam;
    public int targetIndex, moveMode, moveFollow, moveJoin, nextWaveIndex, ignoreHits, moveCounter, idleTime, cooldown, contactFlags;
    public boolean attached, held, active, belowPaddle, softBounce, noClip, needsReset, removed, highlighted;
    public boolean[] hitFlags = new boolean[4], blocked = new boolean[4];
    public Player attachedPaddle;
    public Object hitbox;
    public int kind;

    public Enemy(int x, int y, int speed, int maxSpeed, byte kind) {
        this.x = prevX = x;
        this.y = prevY = y;
        this.speed = speed;
        this.maxSpeed = maxSpeed;
        this.kind = kind;
        velY = -speed;
        // 0xc00 is the normal 12 px ball with a 6 px radius; status 2 makes it 0x1000 and status 4
        // makes it 0x800.
        size = 0xc00;
        radius = 1536;
        // -1 marks these links as unset.
        moveFollow = moveJoin = targetIndex = nextWaveIndex = linkIndex = effectCode = effectParam = -1;
    }

    // A split ball: same place, size, speed and status, and free even when the original sits on a paddle.
    public Enemy(Enemy e) {
        this(e.x, e.y, e.speed, e.maxSpeed, (byte) e.kind);
        velX = e.velX;
        velY = e.velY;
        size = e.size;
        radius = e.radius;
        flags = e.flags;
        mode = e.mode;
        active = e.active;
    }

    // Puts a ball made attached onto its paddle.
    public void prepare() {
        velX = 0;
        velY = 0;
        update(0);
    }

    public void setStatus(int bit) {
        flags |= bit;
        if (bit == 2) {
            // Statuses 2 and 4 exclude each other: setting one clears the other and sets size.
            // radius then follows size, so a big ball has a radius of 2048 (8 px).
            flags &= ~4;
            size = 0x1000;
        } else if (bit == 4) {
            flags &= ~2;
            size = 0x800;
        }
        radius = size >> 1;
        applySpeed();
    }

    public int getDamage() {
        // Damage per hit is 100 with status 1, otherwise 20 with bit 0x80 or 0x100, otherwise 10.
        return (flags & 1) != 0 ? 100 : (flags & 0x180) != 0 ? 20 : 10;
    }

    // The speed the ball moves at: speed, from a third of the cap maxSpeed up to it, slower with status 64 or when big.
    private int pace() {
        // Example: maxSpeed 1536 and speed 300 give 512; status 64 makes that 341, and a big ball
        // then moves at 298.
        int v = speed < maxSpeed / 3 ? maxSpeed / 3 : speed;
        if ((flags & 64) != 0) v = v * 2 / 3;
        return size > 0xc00 ? v * 7 / 8 : v;
    }

    public void applySpeed() {
        // 256 is the lowest speed allowed, and it is enforced even for an attached ball.
        if (speed < 256) speed = 256;
        if (attached) return;
        // The speed-ups and a faster item reach the cap and stop there, so a slower item is felt.
        if (speed > maxSpeed) speed = maxSpeed;
        // Rescales the velocity to length v using isqrt of the squared length; a zero velocity is
        // sent straight up. Example: velX 300, velY -400 gives m 500, so v 1000 yields 600, -800.
        int v = pace(), m = GameCanvas.isqrt(velX * velX + velY * velY);
        if (m == 0) {
            velY = -v;
        } else {
            velX = velX * v / m;
            velY = velY * v / m;
        }
    }

    // speed and maxSpeed change while the ball flies: it keeps its direction at the current pace.
    public void updatePosition(int i) {
        applySpeed();
        // scaleByRate turns the per-tick velocity into this frame's step.
        x += GameCanvas.scaleByRate(velX);
        y += GameCanvas.scaleByRate(velY);
    }

    public void step() {
        // Moves by one unscaled velocity, unlike updatePosition.
        x += velX;
        y += velY;
    }

    public void move() {
        if (!attached) {
            updatePosition(0);
        }
    }

    // An attached ball rides on its paddle, velX being its offset from the paddle's centre.
    public void update(int i) {
        if (!attached) return;
        Player p = attachedPaddle;
        // prevX and prevY follow too, so the previous and current places match while the ball
        // rides the paddle.
        x = prevX = p.x + velX;
        // Placed below a top paddle (its y plus 8 px height) or resting on a bottom paddle's top
        // edge.
        y = prevY = p.topSide ? p.y + 2048 + radius : p.y - radius;
    }

    public void launch() {
        Player p = attachedPaddle;
        attached = false;
        // The offset from centre becomes a horizontal speed equal to pace() at the paddle's edge
        // (velX = width/2). Example: width 8192, offset 2048 and pace 1024 give 512. When off
        // works out to 0, pace/3 is used instead, so the ball does not leave straight up.
        int off = velX * 2 * pace() / p.width;
        bounceOff(p, off == 0 ? pace() / 3 : off, !p.topSide);
        // Puts 500 ms on the paddle's catchCooldown, which Player.update counts down.
        p.catchCooldown = 500L;
    }

    public boolean collidesWith(Player p) {
        return x + radius > p.x - (p.width >> 1) && x - radius < p.x + (p.width >> 1) && y + radius > p.y && y - radius < p.y + 2048;
    }

    // Marks the paddles the ball meets while moving towards them; a shield throws the ball back up from the floor line.
    public void checkCollisions(int i) {
        for (int s = 0; s < 4; s++) {
            Player p = GameCanvas.players[s];
            // Only paddles the ball heads for count: top paddles and slots 2 and 3 while it moves
            // up, the others while it moves down.
            hitFlags[s] = p != null && (p.topSide || s > 1 ? velY < 0 : velY > 0) && collidesWith(p);
        }
        // 74496 is 291 px on screen. With a shield on paddle 0, a falling ball past that line
        // turns back up.
        if (velY > 0 && y + radius > 74496 && GameCanvas.players[0] != null && GameCanvas.players[0].shieldTime > 0L) {
            velY = -velY;
        }
    }

    // off is the new horizontal speed, -speed..speed from where the paddle was hit; bottom is the lower paddle.
    public boolean bounceOff(Player p, int off, boolean bottom) {
        // A ball already moving away from this paddle is left alone, and the method returns false.
        if (bottom ? velY < 0 : velY > 0) return false;
        int v = pace(), m = v * 7 / 8;
        // off is clamped to 7/8 of the pace, and the vertical speed restores the full pace length.
        // Example with pace 1024: m is 896, off 1000 becomes 896, and velY is isqrt(1048576 -
        // 802816), which is 495.
        velX = off > m ? m : off < -m ? -m : off;
        velY = GameCanvas.isqrt(v * v - velX * velX);
        if (bottom) {
            velY = -velY;
            // The ball is placed just outside the paddle face it left from.
            y = p.y - radius;
        } else {
            y = p.y + 2048 + radius;
        }
        for (int s = 0; s < 4; s++) {
            // playerSide records the slot of the paddle that bounced the ball.
            if (GameCanvas.players[s] == p) playerSide = s;
        }
        hitCount = 0;
        return true;
    }

    public void onBounce() {
        hitCount = 0;
    }

    // Screen edges touched, as corner bits (8 top-left, 4 top-right, 2 bottom-left, 1 bottom-right); the bottom is open.
    public int boundaryHits() {
        int m = 0;
        // The left edge sets both left corners (8 | 2), the right edge both right corners (4 | 1),
        // and the top edge both top corners (8 | 4).
        if (x - radius < 1280) m |= 10;
        if (x + radius > 60160) m |= 5;
        if (y - radius < 9984) m |= 12;
        return m;
    }

    private boolean solid(int px, int py) {
        // Points outside the field bounds, or on an occupied blockMap cell, count as solid.
        return px < 1280 || px >= 60160 || py < 9984 || GameCanvas.tileAt((px - 1280) / 2560, (py - 9984) / 2560, GameCanvas.blockMap) >= 0;
    }

    // Turns the ball away from the touched corners; a block sprite stops.
    private void bounce(int m) {
        if (kind != 0) {
            velX = velY = 0;
            return;
        }
        // With no bits given, the four corners of the ball's next position are probed; k from 0 to
        // 3 maps to bits 8, 4, 2 and 1.
        if (m <= 0) {
            int px = x + velX, py = y + velY;
            for (int k = 0; k < 4; k++) {
                if (solid(px + ((k & 1) == 0 ? -radius : radius - 1), py + (k < 2 ? -radius : radius - 1))) m |= 8 >> k;
            }
        }
        // A side counts first when both of its corners are hit, so a flat wall reverses one axis.
        // Only when no full side is touched does a single corner count, and it reverses both axes:
        // m 8 alone sets l and t.
        boolean l = (m & 10) == 10, r = (m & 5) == 5, t = (m & 12) == 12, b = (m & 3) == 3;
        if (!(l || r || t || b)) {
            l = (m & 10) != 0;
            r = (m & 5) != 0;
            t = (m & 12) != 0;
            b = (m & 3) != 0;
        }
        // Speed is reversed only when moving into that side, so a repeated hit does not flip it
        // back.
        if (l && velX < 0 || r && velX > 0) velX = -velX;
        if (t && velY < 0 || b && velY > 0) velY = -velY;
    }

    public void moveTo(int hits, int w, int h, int tile) {
        bounce(hits);
    }

    public boolean tryPush(int hits) {
        bounce(hits);
        return true;
    }

    // Order of the four contact slots: the corner the ball moves towards first.
    public int nextTurn() {
        return velX > 0 ? (velY > 0 ? 1 : 4) : velY > 0 ? 2 : 0;
    }

    public boolean touches(Enemy e) {
        int d = radius + e.radius;
        // Box test on the summed radii; the ball never counts as touching itself.
        return e != this && x - e.x < d && e.x - x < d && y - e.y < d && e.y - y < d;
    }

    public void turnAwayFrom(Enemy e) {
        if (kind != 0) return;
        // The larger gap picks the axis, and the ball's speed on that axis is pointed away from e.
        if (Math.abs(x - e.x) > Math.abs(y - e.y)) {
            velX = x < e.x ? -Math.abs(velX) : Math.abs(velX);
        } else {
            velY = y < e.y ? -Math.abs(velY) : Math.abs(velY);
        }
    }

    // A block sprite thrown away from a blast at (cx, cy).
    public void push(int cx, int cy, int force) {
        // The gap is shifted down 4 bits before squaring so the sum stays within int range, then
        // scaled back up. A blast at the sprite's own centre throws it straight up.
        int dx = x - cx, dy = y - cy, d = GameCanvas.isqrt((dx >> 4) * (dx >> 4) + (dy >> 4) * (dy >> 4)) << 4;
        velX = d == 0 ? 0 : dx * force / d;
        velY = d == 0 ? -force : dy * force / d;
    }

    // A block sprite drifts by what a push gave it, slowing down.
    public void updateState() {
        updatePosition(0);
        // Keeps 7/8 of the speed each update: 800 becomes 700, then 612.
        velX = velX * 7 / 8;
        velY = velY * 7 / 8;
    }

    public void updateTrail() {
    }

    public void draw(Graphics g, int i) {
        // Frame 1 for a big ball, 2 for a small one, 3 for status 1 at normal size, and 0
        // otherwise.
        GameCanvas.sprites[48].drawFrame(g, size > 0xc00 ? 1 : size < 0xc00 ? 2 : (flags & 1) != 0 ? 3 : 0, x >> 8, y >> 8, 0);
    }

    public void draw(Graphics g) {
        Sprite s = GameCanvas.sprites[48];
        // Block sprites draw frame 4 in palette 1 while highlighted, then palette 0 is restored.
        s.setPalette(highlighted ? 1 : 0);
        s.drawFrame(g, 4, x >> 8, y >> 8, 0);
        s.setPalette(0);
    }
}
