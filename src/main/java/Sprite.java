/*
 * Draws frames and text without images. load reads a sprite chunk's palette colours and frame
 * boxes, and drawFrame outlines a frame's box in the current palette colour, keeping the Graphics
 * colour unchanged. Text uses a system font chosen in load. wrapText splits UTF-8 bytes into lines
 * stored as a count followed by each line's end offset and width, and drawWrapped draws a range of
 * those lines as one anchored block. Methods without a Graphics argument use the one given to
 * setGraphics, and every draw does nothing while it is null.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A picture with frames and palettes, loaded from a sprite chunk (see the README's Data
 * section); sprites 1 and 2 are the fonts. The game ships no art: a frame is drawn as an empty
 * box of its size in the palette's colour, and text with a system Font in that colour.
 */
public final class Sprite {
    // scratch for getFrameBounds: left, top, right, bottom
    public static int[] bounds;
    // width of the string drawn or measured last
    public static int lastTextWidth;
    // result of the last wrapText: [0] line count, then per line its end offset and its width
    public static short[] lastLines;
    public static int textStyle;
    public static byte[] sharedData;
    public static Object blockers;
    public static Object cache;
    // the Graphics of the draw calls that take none
    private static Graphics target;

    public int frameCount;
    // ox, oy, w, h per frame
    public short[] frames;
    public boolean marked;
    public Image[][] paletteImages;
    public int palette;
    public int fontHeight;
    public byte lineSpacing;
    private byte baseSpacing;
    private int[] colors;
    private Font font;

    public static void init() {
        bounds = new int[4];
    }

    public static void setGraphics(Graphics g) {
        target = g;
    }

    public static Graphics currentGraphics() {
        return target;
    }

    public void load(byte[] d, int o) {
        boolean isFont = (d[o] & 1) != 0;
        // Header: bit 1 of byte 0 marks a font, byte 1 is the frame count and byte 2 the colour
        // count.
        frameCount = d[o + 1] & 0xff;
        colors = new int[d[o + 2] & 0xff];
        o += 3;
        for (int i = 0; i < colors.length; i++, o += 4) {
            // Four bytes per colour: the first three form the colour with the low byte first, and
            // the fourth is skipped.
            colors[i] = (d[o] & 0xff) | (d[o + 1] & 0xff) << 8 | (d[o + 2] & 0xff) << 16;
        }
        frames = new short[frameCount * 4];
        for (int i = 0; i < frames.length; i++, o += 2) {
            // Signed 16-bit little-endian values: the high byte is not masked, so it keeps its
            // sign. Bytes 0x10, 0xff give -240.
            frames[i] = (short) ((d[o] & 0xff) | d[o + 1] << 8);
        }
        if (isFont) {
            // Fonts follow with the line height and base spacing; other sprites keep their old
            // fontHeight, which is 0 on a new sprite.
            fontHeight = d[o] & 0xff;
            lineSpacing = baseSpacing = d[o + 1];
        }
        // the largest system font that fits the line height
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
        // Each smaller size is tried only while the larger one is too tall, and SIZE_SMALL is kept
        // even if it still does not fit.
        if (font.getHeight() > fontHeight) font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        if (font.getHeight() > fontHeight) font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    }

    public void free() {
        frames = null;
        colors = null;
        paletteImages = null;
    }

    // Frames and palettes have no images to build, as there are no pixels.
    public void prepareFrame(int f, int pal, int a, int b) {
    }

    public void finishLoad() {
    }

    public void loadPalette(int p) {
    }

    // A palette the chunk does not have falls back to palette 0.
    public void setPalette(int p) {
        // The palette indexes the colour array directly.
        palette = p < colors.length ? p : 0;
    }

    public int getFrameWidth(int f) {
        return frames[f * 4 + 2];
    }

    public int getFrameHeight(int f) {
        return frames[f * 4 + 3];
    }

    // Flags: 1 mirrors x and 2 mirrors y about the anchor, then 4 swaps the axes.
    public void getFrameBounds(int[] b, int f, int x, int y, int fl) {
        int w = frames[f * 4 + 2], h = frames[f * 4 + 3];
        // Mirroring moves the box to the other side of the anchor: an offset of 2 and a width of
        // 10 become -12, spanning -12 to -2.
        int l = (fl & 1) != 0 ? -frames[f * 4] - w : frames[f * 4];
        int t = (fl & 2) != 0 ? -frames[f * 4 + 1] - h : frames[f * 4 + 1];
        if ((fl & 4) != 0) {
            // Axes are swapped after mirroring, so the mirror flags act on the unswapped axes.
            int c = l; l = t; t = c;
            c = w; w = h; h = c;
        }
        b[0] = x + l;
        b[1] = y + t;
        b[2] = x + l + w;
        b[3] = y + t + h;
    }

    public void drawFrame(int f, int x, int y, int fl) {
        drawFrame(target, f, x, y, fl);
    }

    public void drawFrame(Graphics g, int f, int x, int y, int fl) {
        if (g == null) return;
        getFrameBounds(bounds, f, x, y, fl);
        // As a picture would, the box leaves the caller's colour as it was.
        int c = g.getColor();
        g.setColor(colors[palette]);
        // drawRect covers width + 1 pixels, so 1 is taken off to outline exactly the frame's box.
        g.drawRect(bounds[0], bounds[1], bounds[2] - bounds[0] - 1, bounds[3] - bounds[1] - 1);
        g.setColor(c);
    }

    public void setLineSpacing(int s) {
        lineSpacing = (byte) s;
    }

    public void reset() {
        lineSpacing = baseSpacing;
    }

    public void setStyle(int s) {
        textStyle = s;
    }

    public int measureString(String s) {
        return lastTextWidth = font.stringWidth(s);
    }

    public void drawString(String s, int x, int y, int a) {
        drawString(target, s, x, y, a);
    }

    public void drawString(byte[] t, int x, int y, int a) {
        drawString(target, t, x, y, a);
    }

    public void drawString(Graphics g, byte[] t, int x, int y, int a) {
        drawString(g, t == null ? "" : str(t, 0, t.length), x, y, a);
    }

    public void drawString(Graphics g, String s, int x, int y, int a) {
        // top shifts y for VCENTER or BOTTOM, and line handles the horizontal anchor using the
        // measured width.
        line(g, s, x, top(y, a, fontHeight), a, measureString(s));
    }

    // Breaks at spaces and '\n' so no line is wider than w (a longer word is cut).
    public short[] wrapText(byte[] t, int w) {
        int n = 0, s = 0, len = t == null ? 0 : t.length;
        // There are at most len lines, each taking two shorts, plus the count.
        short[] r = new short[len * 2 + 1];
        while (s < len) {
            int e = s, sp = -1;
            // A line grows while the next byte is not a newline and is either the line's first
            // byte, a UTF-8 continuation byte (so characters are not split), or still fits in w.
            // The first byte is always taken, so every pass makes progress.
            while (e < len && t[e] != '\n' && (e == s || (t[e] & 0xc0) == 0x80 || width(t, s, e + 1) <= w)) {
                if (t[e] == ' ') sp = e;
                e++;
            }
            int next = e;
            // A newline or space at the break is skipped. Otherwise the line goes back to its last
            // space and skips that; with no space, a long word is cut at e.
            if (e < len && (t[e] == '\n' || t[e] == ' ')) next = e + 1;
            else if (e < len && sp > s) next = (e = sp) + 1;
            r[n * 2 + 1] = (short) next;
            // The stored width covers the line without its break character.
            r[n * 2 + 2] = (short) width(t, s, e);
            n++;
            s = next;
        }
        r[0] = (short) n;
        return lastLines = r;
    }

    public void drawWrapped(byte[] t, short[] l, int x, int y, int first, int count, int a) {
        drawWrapped(target, t, l, x, y, first, count, a, 0x7fff);
    }

    public void drawWrapped(Graphics g, byte[] t, short[] l, int x, int y, int first, int count, int a) {
        drawWrapped(g, t, l, x, y, first, count, a, 0x7fff);
    }

    // The lines stop at offset max (text appearing a character at a time).
    public void drawWrapped(byte[] t, short[] l, int x, int y, int first, int count, int a, int max) {
        drawWrapped(target, t, l, x, y, first, count, a, max);
    }

    // Lines first.. of wrapText result l (count -1: all), anchored as one block.
    private void drawWrapped(Graphics g, byte[] t, short[] l, int x, int y, int first, int count, int a, int max) {
        // Limits the count to the lines that exist; count -1, or too many, draws from first to the
        // last line.
        int n = count < 0 || first + count > l[0] ? l[0] - first : count;
        // The block height is n lines minus the spacing after the last one, so anchoring uses the
        // text's own height.
        y = top(y, a, n * (fontHeight + lineSpacing) - lineSpacing);
        for (int i = first; i < first + n; i++, y += fontHeight + lineSpacing) {
            int s = i > 0 ? l[i * 2 - 1] : 0, e = l[i * 2 + 1];
            // Lines that start at or past max are skipped, and the line holding max is cut there.
            // The stored width is still that of the whole line, so centred text does not shift as
            // it appears.
            if (s < max) line(g, str(t, s, e < max ? e : max), x, y, a, l[i * 2 + 2]);
        }
    }

    private static int top(int y, int a, int h) {
        // VCENTER lifts y by half the height, BOTTOM by all of it, and any other anchor leaves y
        // unchanged.
        return (a & Graphics.VCENTER) != 0 ? y - h / 2 : (a & Graphics.BOTTOM) != 0 ? y - h : y;
    }

    private void line(Graphics g, String s, int x, int y, int a, int w) {
        if (g == null) return;
        int c = g.getColor();
        g.setFont(font);
        g.setColor(colors[palette]);
        // Drawn TOP|LEFT after x is placed here: HCENTER takes off half the width and RIGHT all of
        // it.
        g.drawString(s, (a & Graphics.HCENTER) != 0 ? x - w / 2 : (a & Graphics.RIGHT) != 0 ? x - w : x, y, Graphics.TOP | Graphics.LEFT);
        g.setColor(c);
    }

    private int width(byte[] t, int s, int e) {
        return font.stringWidth(str(t, s, e));
    }

    // UTF-8 bytes s..e as a line: codes 1 and 2 and the byte after them, and other control
    // characters, are not drawn.
    private static String str(byte[] t, int s, int e) {
        String r = "";
        try {
            // Bytes that fail to decode leave the line empty.
            r = new String(t, s, e - s, "UTF-8");
        } catch (Exception x) {
        }
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < r.length(); i++) {
            char c = r.charAt(i);
            if (c == 1 || c == 2) i++;
            else if (c >= ' ') b.append(c);
        }
        return b.toString();
    }
}
