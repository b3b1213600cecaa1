/*
 * Plays the first launch on an empty record store, then Quit, then a relaunch on that same store,
 * relying on name order so each test starts where the last one stopped. The first test picks a
 * language and sound. The second checks that the MIDlet and its game loop stop. The third builds a
 * new MIDlet to check that the saved language skips the list.
 */
import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** The first start, Quit from the main menu, and the next start on the same record store (in this order). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FirstStartTest {
    @Test
    public void a_firstStartAsksLanguageThenSoundThenShowsTitleAndMainMenu() throws Exception {
        Game.start();
        assertTrue("the language list comes first", Game.menu(Game.ids("firstRunMenu")));
        assertEquals("nothing saved yet", 0, Game.savedLanguage());
        Game.key(Game.DOWN);
        // One DOWN from the top lands on the second language, whose text id is 581.
        assertEquals(581, Game.item());
        Game.key(Game.FIRE);
        assertTrue("then the sound prompt", Game.menu(Game.ids("soundPromptEntries")));
        // The store keeps position + 1, so the second language (position 1) is stored as 2, while
        // selectedLanguage below holds the position itself.
        assertTrue("the second language is saved", Game.until(() -> Game.savedLanguage() == 2, 2000));
        assertEquals(1, GameCanvas.selectedLanguage);
        // Entry 22 on the sound prompt turns sound on, as the SoundPlayer check after the loader
        // shows.
        Game.pick(22);
        assertTrue("the loader", Game.waitState(1, 2000));
        assertTrue("sound on", SoundPlayer.enabled);
        assertTrue("the title", Game.waitState(2, 10000));
        Game.frames(5);
        Game.key(Game.FIRE);
        assertTrue("the main menu", Game.menu(Game.ids("mainMenuEntries")));
    }

    @Test
    public void b_quitEndsTheMidlet() throws Exception {
        Game.mainMenu();
        GloftBLB2 midlet = GloftBLB2.instance;
        Game.pick(37);
        assertTrue("the MIDlet is destroyed", Game.until(() -> MIDletBridge.getCurrentMIDlet() != midlet, 3000));
        // Once the loop has ended, animTick no longer moves, so it must be unchanged 200 ms later.
        int tick = GameCanvas.animTick;
        Thread.sleep(200);
        assertEquals("the game loop has ended", tick, GameCanvas.animTick);
    }

    @Test
    public void c_nextStartSkipsTheLanguageList() throws Exception {
        // A new start as the phone does it: a new MIDlet on the same record store (the flag is a fresh VM's).
        Game.set("threadStarted", false);
        // The old instance is kept to prove that initMIDlet made a new one.
        GloftBLB2 old = GloftBLB2.instance;
        ((org.microemu.app.Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        assertNotSame(old, GloftBLB2.instance);
        Game.start();
        assertTrue(Game.until(() -> GameCanvas.currentState == 3, 10000));
        // Compared by identity, as Game.menu does, so any other array on screen passes.
        assertNotSame("no language list", Game.ids("firstRunMenu"), GameCanvas.currentIds);
        assertTrue("straight to the sound prompt", Game.menu(Game.ids("soundPromptEntries")));
        assertEquals("the saved language", 1, GameCanvas.selectedLanguage);
    }
}
