/*
 * Checks that locked entries stay inert and that play stops after two levels even with both cheats
 * on. lockedEntriesDoNothing fires each locked entry of a menu and requires the menu to stay as it
 * was. The second test, which runs after the first by name order, forces the step after each
 * mode's level and expects the end screen.
 */
import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The demo's locks stay: the locked menu entries open nothing, and play ends after the second level. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LocksTest {
    /**
     * Text ids of the locked entries; isActionKey must answer true for exactly these.
     */
    static final int[] LOCKED = {27, 39, 40, 42, 43, 59, 395, 518};

    /** Fire on every visible locked entry of the menu on screen: nothing opens, nothing is armed. */
    static void lockedEntriesDoNothing(int[] menu) throws Exception {
        assertTrue(Game.menu(menu));
        int found = 0;
        // The first slot and the last two of the array are skipped.
        for (int i = 1; i < menu.length - 2; i++) {
            int id = menu[i] & 0xffff;
            boolean locked = false;
            for (int l : LOCKED) locked |= l == id;
            assertEquals("id " + id, locked, (Boolean) Game.call("isActionKey", id));
            // Entries with bit 0x20000 set are still checked against isActionKey but are not
            // fired.
            if (!locked || (menu[i] & 0x20000) != 0) continue;
            found++;
            for (int k = 0; k < 12 && GameCanvas.selectedIndex != i; k++) Game.key(Game.DOWN);
            assertEquals(i, GameCanvas.selectedIndex);
            Game.key(Game.FIRE);
            // Forty frames give a screen opened by mistake time to show before the state, ids and
            // delay are checked.
            Game.frames(40);
            assertEquals("id " + id, 3, GameCanvas.currentState);
            assertSame("id " + id, menu, GameCanvas.currentIds);
            assertTrue("id " + id, (Integer) Game.get("delay") <= 0);
        }
        // At least one locked entry must have been fired, so the check cannot pass on a menu with
        // none.
        assertTrue(found > 0);
    }

    @Test
    public void a_lockedEntriesOpenNothing() throws Exception {
        Game.mainMenu();
        lockedEntriesDoNothing(Game.ids("mainMenuEntries"));
        Game.pick(30);
        lockedEntriesDoNothing(Game.ids("settingsMenuEntries"));
        Game.key(Game.RSOFT);
    }

    @Test
    public void b_playEndsAfterTheSecondLevelWhateverTheModeOrCheats() throws Exception {
        Game.mainMenu();
        // The two cheat sequences back to back: the debug flag, then every level unlocked.
        Game.keys(35, 42, 49, 51, 55, 57, 35, 35, 51, 49, 55, 57, 35);
        assertTrue("debug flag on", (Boolean) Game.get("debugMode"));
        Game.idle();
        try {
            for (int mode : new int[]{9, 10, 3}) {
                Game.call("setState", 3);
                GameCanvas.gameMode = (byte) mode;
                GameCanvas.difficulty5 = 1;
                // With the loop paused, advanceStep runs the step after the level at once and must
                // land on state 33, the end screen, for each of modes 9, 10 and 3.
                Game.call("advanceStep");
                assertEquals("mode " + mode, 33, GameCanvas.currentState);
            }
        } finally {
            Game.resume();
        }
    }
}
