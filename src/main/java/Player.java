/*
 * A paddle driven by GameCanvas. move turns key input into a clamped step. update runs each frame
 * to apply dir, count down the timers in ms, and run the recoil, the shake and the four overlay
 * animations. draw paints the body and any overlay whose flag is set. reset clears powers after a
 * lost ball. The overlays are looping Effect2 animations created in the constructor, so they are
 * never null.
 */
import javax.microedition.lcdui.Graphics;

/**
 * A paddle. x is its centre and y its top edge in 1/256 px; it is 8 px high and width/256 px wide. The timers are in ms.
 * Flags: 1 normal, 2 catch, 4 gun, 0x20 dying, 64 timed status, 512 and 0x2000 (laser) powers.
 */
public class Player {
    public static Object cacheData, cacheTable;
    public int x, y, width, dir, flags, offsetX, animState, attackLevel, powerLevel, recoil, shakeOffset, shakeStep;
    public boolean topSide, flipped, active, shooting, hitFlash;
    public long catchCooldown, powerTime, invertTime, shieldTime, boostTime, slowTime;
    public Effect2 gunAnim, catchAnim, laserAnim, overlayAnim;
    public int type;

    // extra: the second paddle of item 7, which plays at the top of the field.
    public Player(boolean extra) {
        x = 30720;
        // The top paddle sits at 41 px and the bottom one at 282 px; the centre x 30720 is 120 px.
        y = extra ? 10496 : 72192;
        // 8192 is 32 px wide; expand and shrink change it by 8 px, keeping it between 24 and 64
        // px.
        width = 8192;
        flags = 1;
        active = true;
        topSide = flipped = extra;
        // params {0, 0, 1} give state 0 and params[2] 1, so these animations loop.
        gunAnim = new Effect2((byte) 1, 0, 0, new int[] {0, 0, 1}, (short) 53);
        catchAnim = new Effect2((byte) 1, 0, 0, new int[] {0, 0, 1}, (short) 55);
        laserAnim = new Effect2((byte) 1, 0, 0, new int[] {0, 0, 1}, (short) 61);
        overlayAnim = new Effect2((byte) 1, 0, 0, new int[] {0, 0, 1}, (short) 61);
    }

    public void setType(int t) {
        type = t;
    }

    public void setFlag(int bit) {
        flags |= bit;
    }

    public int getWidth() {
        return width >> 8;
    }

    public void expand() {
        if (width < 16384) width += 2048;
    }

    public void shrink() {
        if (width > 6144) width -= 2048;
    }

    // Keys: 6 px per tick, twice that with boost, half with slow, the other way round while inverted.
    public void move(boolean right) {
        // Step per tick in 1/256 px: 3072 (12 px) with boost, 768 with slow, 1536 otherwise. While
        // inverted, right == (invertTime > 0) holds for a right press, so the paddle moves left.
        int s = GameCanvas.scaleByRate(boostTime > 0L ? 3072 : slowTime > 0L ? 768 : 1536), h = width >> 1;
        x += right == invertTime > 0L ? -s : s;
        // Clamped so the half-width h stays inside the field's 5 to 235 px.
        if (x < 1280 + h) x = 1280 + h;
        if (x > 60160 - h) x = 60160 - h;
    }

    // dir is a speed only the end-of-level walk-off sets large; the AI sets it to -1..1.
    public void update() {
        // d is the time passed in ms: 50 per tick, scaled by rate.
        int d = GameCanvas.scaleByRate(50);
        x += GameCanvas.scaleByRate(dir);
        // When powerTime runs out, the timed-status bit 64 is cleared.
        if (powerTime > 0L && (powerTime -= d) <= 0L) flags &= ~64;
        invertTime -= invertTime > 0L ? d : 0;
        shieldTime -= shieldTime > 0L ? d : 0;
        boostTime -= boostTime > 0L ? d : 0;
        slowTime -= slowTime > 0L ? d : 0;
        catchCooldown -= catchCooldown > 0L ? d : 0;
        if (shakeOffset != 0) {
            // The shake keeps stepping while its offset is not 0; hitFlash is cleared once the
            // offset is back at 0.
            shakeOffset += shakeStep;
        } else {
            hitFlash = false;
        }
        if (recoil < 0) {
            // recoil counts back up to 0, and shooting stays on until it gets there.
            recoil++;
        } else {
            shooting = false;
        }
        if (animState > 0) animState--;
        gunAnim.update();
        catchAnim.update();
        laserAnim.update();
        overlayAnim.update();
    }

    // After a lost ball: powers, size and timers go, the dying bit stays for the death sequence.
    public void reset() {
        // 0x21 keeps only normal (1) and dying (0x20).
        flags &= 0x21;
        width = 8192;
        x = 30720 + offsetX;
        powerTime = invertTime = shieldTime = boostTime = slowTime = catchCooldown = 0L;
        shakeOffset = 0;
        hitFlash = false;
    }

    public void fire() {
        if ((flags & 4) != 0) GameCanvas.shoot(0);
        if ((flags & 0x2000) != 0) GameCanvas.shoot(2);
    }

    public void charge() {
    }

    public void release() {
    }

    public void draw(Graphics g, boolean upper) {
        // An odd animState skips the body and overlays, so the paddle blinks while animState
        // counts down.
        if ((animState & 1) != 0) return;
        Sprite s = GameCanvas.sprites[47];
        s.setPalette(upper || type != 0 ? 1 : 0);
        // Frame by width: (width - 6144) >> 11 gives 0 at 24 px, 1 at 32 px and 5 at 64 px.
        s.drawFrame(g, (width - 6144) >> 11, x >> 8, (y >> 8) + shakeOffset + recoil, 0);
        s.setPalette(0);
        if ((flags & 4) != 0) overlay(g, gunAnim);
        if ((flags & 2) != 0) overlay(g, catchAnim);
        if ((flags & 0x2000) != 0) overlay(g, laserAnim);
        if ((flags & 512) != 0) overlay(g, overlayAnim);
    }

    private void overlay(Graphics g, Effect2 e) {
        // The overlay is moved to the paddle's x, y before it is drawn.
        e.setPosition(x, y);
        e.draw(g);
    }

    // The paddle bursts into debris; called on the first frames of the death sequence.
    public void drawExplosion() {
        GameCanvas.spawnDebris(x, y, 6, 1, 2, 12, 2);
        GameCanvas.spawnDebris(x, y, 7, 1, 2, 12, 2);
    }
}
