/*
 * Models one brick of the playfield grid. The constructor reads the brick's row of
 * GameCanvas.tileAttrs. attach and detach write or clear its slot in a short map over every cell
 * it covers. update runs each frame: it counts down the hit flash, advances the marker and, once
 * health is at most zero, removes the brick a single time and hands out score and drops. Hit tests
 * compare a point or square in 1/256 px against the box at x+offsetX, y+offsetY, width*2560 by
 * height*2560, and draw turns that box into pixels. detach(null) and update both pick the map by
 * layer, so layer decides which map the brick leaves.
 */
import javax.microedition.lcdui.Graphics;

/**
 * A brick. col, row, width and height are in cells of 2560 (10 px); x, y are its place in the field (origin at 5, 39 px)
 * in 1/256 px, moved by offsetX, offsetY; tileX, tileY is its cell in the drawing template (-1: search it).
 * From its GameCanvas.tileAttrs row: [0] kind, [3] hit points (0 = unbreakable), [4] code (props[0]), [5] required,
 * [9] props[3], [10] category, [11] spawns.
 */
public class Effect {
    public int col, row, width, height, x, y, offsetX, offsetY, tileX, tileY, type, kind, category, layer, groupIndex, slot;
    public int health, hits, hitOrder, lastOwner, triggerState, frame, hitFrame, spawnsLeft, angle, radius, scale, timer, yPos;
    public boolean triggered, activated, breakable, flashing, locked, touched, ready, destroyed, required, preserve_mem;
    public int[] props, hiddenItems = new int[4];
    public Effect2 marker;
    public Object spawner, resource, frames;

    public Effect(int col, int row, int width, int height, int type) {
        this.col = col;
        this.row = row;
        this.width = width;
        this.height = height;
        this.type = type;
        // Cell to 1/256 px: one cell is 2560, so col 3 gives x 7680, which is 30 px from the field
        // origin.
        x = col * 2560;
        y = row * 2560;
        tileX = tileY = groupIndex = triggerState = -1;
        hitFrame = 4;
        // A negative type has no attribute row, so a zeroed array of 12 stands in: kind 0,
        // unbreakable, health 1.
        int[] a = type < 0 ? new int[12] : GameCanvas.tileAttrs[type];
        kind = a[0];
        breakable = a[3] > 0;
        // Unbreakable bricks get health 1, so update, which only removes a brick at health 0 or
        // below, leaves them alone unless something lowers it.
        health = breakable ? a[3] : 1;
        props = new int[] {a[4], 0, 0, a[9]};
        required = breakable && a[5] != 0;
        category = a[10];
        spawnsLeft = a[11];
        // Code 3 with spawns left marks a spawner, and spawner then refers to this brick's props
        // array.
        if (props[0] == 3 && spawnsLeft > 0) spawner = props;
    }

    public boolean nearby(int px, int py, int s) {
        // Checks whether the s-by-s square at (px, py) overlaps the brick's moved box. The edges
        // are strict, so squares that only touch do not count: a 1-wide brick at x 0 and a square
        // at px 2560 gives 2560 < 2560, which is false.
        return px < x + offsetX + width * 2560 && px + s > x + offsetX && py < y + offsetY + height * 2560 && py + s > y + offsetY;
    }

    public boolean containsCell(int px, int py) {
        return nearby(px, py, 1);
    }

    // The point in screen coordinates.
    public boolean contains(int px, int py) {
        // The field origin sits at 5, 39 px, so 1280 (5*256) and 9984 (39*256) are taken off to
        // turn screen units into field units.
        return nearby(px - 1280, py - 9984, 1);
    }

    public boolean isUnbreakable() {
        return !breakable;
    }

    public int remainingParts() {
        return width * height;
    }

    public int nextSpawn() {
        spawnsLeft--;
        return hiddenItems[0];
    }

    public void onHit(Enemy e) {
        // Starts the hit flash: draw highlights the piece while frame is above 0 and update counts
        // it down, so hitFrame 4 lasts four updates.
        frame = hitFrame;
    }

    public void onDamaged() {
        SoundPlayer.play(2, 1);
    }

    private short[][] map() {
        // Layer 0 is the main blockMap; layer n uses mapLayers[n-1].
        return layer > 0 ? GameCanvas.mapLayers[layer - 1] : GameCanvas.blockMap;
    }

    public void attach(short[][] m) {
        for (int c = col; c < col + width; c++) {
            // Every covered cell, indexed [column][row], stores this brick's slot; attaching
            // another brick over the same cells overwrites them.
            for (int r = row; r < row + height; r++) m[c][r] = (short) slot;
        }
    }

    // null: the map of the brick's layer. Cells another brick took over stay.
    public void detach(short[][] m) {
        if (m == null) m = map();
        for (int c = col; c < col + width; c++) {
            for (int r = row; r < row + height; r++) {
                if (m[c][r] == slot) m[c][r] = -1;
            }
        }
    }

    // A brick whose health ran out leaves the map, scores, and drops what it hides (a bomb hits its neighbours instead);
    // drawSprites then drops it.
    public void update() {
        if (frame > 0) frame--;
        if (marker != null) marker.update();
        // The destroyed flag makes the removal below run once, although health stays at 0 on later
        // frames.
        if (health > 0 || destroyed) return;
        destroyed = true;
        health = 0;
        detach(null);
        GameCanvas.addScore(100L);
        if (props[0] == 2) {
            // Code 2 passes its slot and map to triggerNeighborTiles instead of dropping items;
            // code 3 drops nothing here.
            GameCanvas.triggerNeighborTiles(slot, map());
        } else if (props[0] != 3) {
            for (int s = 0; s < 4; s++) {
                // Items appear at the brick's centre in screen units: x + width*1280 is the middle
                // in field units, and 1280, 9984 shift it to the screen. For a 2-wide brick at x 0
                // that gives 2560 + 1280 = 3840.
                if (hiddenItems[s] > 0) GameCanvas.spawnItem(hiddenItems[s], x + width * 1280 + 1280, y + height * 1280 + 9984, 0, 0, true);
            }
        }
    }

    public void draw(Graphics g) {
        // A negative type has no tileAttrs row to draw from.
        if (destroyed || type < 0) return;
        int[] a = GameCanvas.tileAttrs[type];
        // The shift applies after the addition, so offsets are included before 1/256 px becomes
        // pixels; the field origin 5, 39 is then added.
        int px = (x + offsetX >> 8) + 5, py = (y + offsetY >> 8) + 39;
        GameCanvas.drawPiece(g, a[1], a[2], px, py, width, height, tileX, tileY);
        // While the flash counter runs, a highlight of strength 96 is laid over the piece.
        if (frame > 0) GameCanvas.highlightPiece(g, a[1], a[2], px, py, width, height, 96);
        if (marker != null && marker.life != 0) marker.draw(g);
    }
}
