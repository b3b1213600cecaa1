/*
 * Tests the game's lower layers one call at a time. The @Before method stops the loop in the main
 * menu, and @After clears the loaded pack and restarts the loop. Results are compared with values
 * the test derives itself: pack files read straight from src/main/resources, key codes and masks,
 * the record store, and a stage built byte by byte. Private members are reached by name through
 * Game.call, Game.get and Game.set.
 */
import static org.junit.Assert.*;

import java.util.Arrays;
import javax.microedition.rms.RecordStore;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The rules under the jobs: the pack reader, the key masks and edges, the text lookup, the record store and the stage parser. */
public class RulesTest {
    @Before
    public void stopLoop() throws Exception {
        Game.mainMenu();
        Game.idle();
    }

    @After
    public void runLoop() throws Exception {
        Game.call("clearResourceState");
        Game.resume();
    }

    static byte[] chunk(int i) throws Exception {
        // Entry i of the pack the game has loaded, or null.
        return (byte[]) Game.call("readResourceChunk", i);
    }

    /** The entries of a pack file as its header gives them: u16 LE count, count u32 LE offsets, the data. */
    static byte[][] entries(String name) throws Exception {
        // Parses the file directly rather than through the game, so the game's reader is checked
        // against a separate reading of the same bytes.
        byte[] f = java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("src/main/resources", name));
        java.nio.ByteBuffer b = java.nio.ByteBuffer.wrap(f).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        // Offsets count from the end of the header: with n = 3, the data starts at byte 2 + 12 =
        // 14.
        int n = b.getShort() & 0xffff, base = 2 + 4 * n;
        int[] off = new int[n];
        for (int i = 0; i < n; i++) off[i] = b.getInt();
        // The last offset only marks where the data ends, so n offsets give n - 1 entries, with
        // entry i running from off[i] to off[i + 1].
        byte[][] e = new byte[n - 1][];
        for (int i = 0; i < n - 1; i++) e[i] = Arrays.copyOfRange(f, base + off[i], base + off[i + 1]);
        return e;
    }

    @Test
    public void packReaderFindsEachEntryByItsOffsets() throws Exception {
        byte[][] e = entries("l");
        // Preloaded and on-demand loading must give the same entries.
        for (boolean preload : new boolean[]{true, false}) {
            Game.call("clearResourceState");
            assertTrue((Boolean) Game.call("loadResource", "/l", preload));
            for (int i = 0; i < e.length; i++) {
                if (e[i].length == 0) assertNull("entry " + i, chunk(i));
                else assertArrayEquals("entry " + i, e[i], chunk(i));
            }
            // Index e.length is the end marker, not an entry, so it reads as null, as does -1.
            assertNull("past the end", chunk(e.length));
            assertNull(chunk(-1));
        }
    }

    @Test
    public void missingPackAndEmptyEntryReadAsNothing() throws Exception {
        // Loading a missing pack must fail and leave entry 0 reading as null.
        assertFalse((Boolean) Game.call("loadResource", "/nothing", true));
        assertNull(chunk(0));
        byte[][] e = entries("l");
        // Finds the first empty entry in the file. The entry before it must still read, so only
        // the empty one is null.
        int empty = 0;
        while (e[empty].length > 0) empty++;
        assertTrue((Boolean) Game.call("loadResource", "/l", true));
        assertNull("empty entry " + empty, chunk(empty));
        assertNotNull(chunk(empty - 1));
    }

    static int mask(int key) throws Exception {
        return (Integer) Game.call("keyToMask", key);
    }

    @Test
    public void keysMapToTheirMasks() throws Exception {
        // Each row is an arrow code, a digit code and the mask the two make together. 50 to 56 are
        // the MIDP codes of digit keys 2 to 8.
        int[][] pairs = {{-1, 50, 0x101}, {-2, 56, 0x4002}, {-3, 52, 0x404}, {-4, 54, 0x1008}, {-5, 53, 0x810}};
        for (int[] p : pairs) {
            assertEquals("arrow and digit share a menu mask", p[2], mask(p[0]) | mask(p[1]));
            // The two halves must not overlap, so each key keeps its own bits.
            assertEquals(0, mask(p[0]) & mask(p[1]));
        }
        // Keys with a single mask each; 65 and -8 are unmapped and must give 0.
        int[][] one = {{-6, 0x80000}, {-7, 0x100000}, {49, 0x80}, {51, 0x200}, {55, 0x2000}, {57, 0x8000}, {48, 0x10000},
                {42, 0x20000}, {35, 0x40000}, {65, 0}, {-8, 0}};
        for (int[] p : one) assertEquals("key " + p[0], p[1], mask(p[0]));
    }

    static int field(String name) throws Exception {
        return (Integer) Game.get(name);
    }

    /**
     * One frame of key handling: updateKeyState, then flushReleasedKeys, in that order.
     */
    static void frame() throws Exception {
        Game.call("updateKeyState");
        Game.call("flushReleasedKeys");
    }

    @Test
    public void keyEdgesAreSeenOnceAndHeldKeysStay() throws Exception {
        // Key state is cleared before and after, so keys from other tests neither start nor stay
        // held.
        Game.call("resetKeyState");
        GameCanvas c = Game.canvas;
        c.keyPressed(Game.FIRE);
        frame();
        // A new press shows in keysPressed for exactly one frame, then only in keysHeld.
        assertEquals("pressed: an edge", 0x10, field("keysPressed"));
        frame();
        assertEquals("once", 0, field("keysPressed"));
        assertEquals("then held", 0x10, field("keysHeld"));
        c.keyPressed(Game.LEFT);
        frame();
        c.keyReleased(Game.FIRE);
        frame();
        // Releasing fire drops its 0x10 bit and leaves left's 0x4.
        assertEquals("the other key stays held", 0x4, field("keysHeld"));
        c.keyReleased(Game.LEFT);
        // Right is pressed and released before the frame runs, yet its 0x8 edge must still be
        // seen.
        c.keyPressed(Game.RIGHT);
        c.keyReleased(Game.RIGHT);
        frame();
        assertEquals("a tap between two frames is still seen", 0x8, field("keysPressed") & 0x8);
        frame();
        // One frame later the tap must leave no trace in either field.
        assertEquals(0, field("keysPressed") | field("keysHeld"));
        Game.call("resetKeyState");
    }

    static String text(int id) throws Exception {
        byte[] b = (byte[]) Game.call("getTextBytes", id);
        // Texts are read as UTF-8, and a null result stays null.
        return b == null ? null : new String(b, "UTF-8");
    }

    @Test
    public void textsAreFoundByIdWithTheStoredOrTheBuiltIndex() throws Exception {
        // The current language's texts are entry 2 * language of pack s, split on NUL, so text id
        // i is the i-th piece.
        String[] texts = new String(entries("s")[2 * GameCanvas.selectedLanguage], "UTF-8").split("\0");
        Object[] data = (Object[]) Game.get("packedData"), index = (Object[]) Game.get("packedIndices");
        // Slot 0 of the packed data and index is saved, so building a new index can be undone in
        // finally.
        Object body = data[0], table = index[0];
        try {
            for (boolean built : new boolean[]{false, true}) {
                // Second pass: loadTextTable is given the body and null, so it builds an index in
                // place of the stored one, and every lookup must still match.
                if (built) Game.call("loadTextTable", 0, body, null);
                for (int id : new int[]{0, 1, 30, 116, 300, texts.length - 1}) assertEquals("text " + id, texts[id], text(id));
                // Ids past the last text, and negative ids, must read as a single space rather
                // than null.
                assertEquals("unknown ids read as a space", " ", text(texts.length));
                assertEquals(" ", text(-1));
            }
        } finally {
            data[0] = body;
            index[0] = table;
        }
    }

    static int record(String slot) throws Exception {
        // Reads the one byte kept for the given slot in the record store.
        return (Byte) Game.call("readRecordValue", Game.get(slot));
    }

    @Test
    public void recordStoreKeepsTheLanguageAndCountsUses() throws Exception {
        int language = GameCanvas.selectedLanguage;
        try {
            // Language 3 must be stored as 4.
            GameCanvas.selectedLanguage = 3;
            Game.call("writeRecordValue", Game.get("languageSlot"));
            assertEquals("language + 1", 4, record("languageSlot"));
            // Each write lowers the use counter by one, and the language in the same store must
            // survive it.
            int uses = record("startScreenA");
            Game.call("writeRecordValue", Game.get("startScreenA"));
            assertEquals("a use counts down from 5", uses - 1, record("startScreenA"));
            assertEquals("the language stays", 4, record("languageSlot"));
            RecordStore rs = RecordStore.openRecordStore((String) Game.get("recordStoreName"), false);
            // Both slots live in a single record.
            assertEquals("one record", 1, rs.getNumRecords());
            rs.closeRecordStore();
        } finally {
            // The language is put back both in memory and in the store.
            GameCanvas.selectedLanguage = language;
            Game.call("writeRecordValue", Game.get("languageSlot"));
        }
    }

    @Test
    public void stageParserPlacesBricksAndHidesItems() throws Exception {
        // 5 x 4 cells, bricks (tile code 1, stored as 0) at (1,0) and (3,2); then 3 pad bytes, a skipped
        // record (1) and two hidden items: value 6 in the brick at pixel (35,25), bonus 2 (op 21) at (15,5).
        byte[] stage = new byte[4 + 20 + 3 + 3 + 9 + 9];
        // Width 5 and height 4. Cell (col, row) is byte 4 + row * 5 + col, so (1, 0) is byte 5 and
        // (3, 2) is byte 17, as set below.
        byte[] head = {5, 4, 0, 0};
        System.arraycopy(head, 0, stage, 0, 4);
        Arrays.fill(stage, 4, 24, (byte) 0xFF);
        stage[4 + 1] = 0;
        stage[4 + 3 + 2 * 5] = 0;
        // With 10 px cells, pixel (35, 25) falls in cell (3, 2) and (15, 5) in cell (1, 0). That
        // is why the items land in bricks b and a.
        byte[] cmds = {1, 9, 9, 20, 0, 35, 0, 25, 0, 0, 6, 0, 21, 0, 15, 0, 5, 0, 0, 2, 0};
        // The commands start at byte 27, after the cells and the 3 pad bytes at 24 to 26.
        System.arraycopy(cmds, 0, stage, 27, cmds.length);
        int mode = GameCanvas.gameMode;
        try {
            // The game mode is set to 9 for the load and put back afterwards.
            GameCanvas.gameMode = 9;
            // The pack is loaded first; the stage is then placed at resourceData index 2 + 40,
            // which loadStage(40) reads.
            assertTrue((Boolean) Game.call("loadResource", "/l", true));
            ((byte[][]) Game.get("resourceData"))[2 + 40] = stage;
            Game.call("loadStage", 40);
            short[][] map = (short[][]) Game.get("blockMap");
            assertEquals(5, map.length);
            assertEquals(4, map[0].length);
            assertEquals("two bricks", 2, Game.bricks());
            Effect[] bricks = (Effect[]) Game.get("blocks");
            // map holds each cell's index into blocks, with -1 where a cell is empty.
            Effect a = bricks[map[1][0]], b = bricks[map[3][2]];
            assertEquals(3, b.col);
            assertEquals(2, b.row);
            // Stored item values are shifted: item 6 is kept as 7, and bonus 2 as 53.
            assertEquals("item value + 1", 7, b.hiddenItems[0]);
            assertEquals("bonus + 51", 53, a.hiddenItems[0]);
            assertEquals(-1, map[0][0]);
        } finally {
            GameCanvas.gameMode = (byte) mode;
        }
    }
}
