/*
 * Drives the running game through its side screens off the main menu, using the Game helper. Each
 * test starts at the main menu, picks an entry by id, and checks the menu, state or screen text it
 * reaches. It then backs out with the right soft key until the main-menu entries show again. All
 * tests share one live MIDlet, so each one must end in the main menu for the next one to start
 * from there.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Options (language, sound), help pages and about pages, each from the main menu and back. */
public class MenusTest {
    @Test
    public void optionsChangeTheLanguageAndSaveIt() throws Exception {
        Game.mainMenu();
        Game.pick(30);
        assertTrue(Game.menu(Game.ids("settingsMenuEntries")));
        Game.pick(578);
        int[] list = Game.ids("languageMenuEntries");
        assertTrue("the language list", Game.menu(list));
        // The list opens with the cursor on the current language, id 579. Moving down and firing
        // then picks the next language.
        assertEquals("the cursor on the current language", 579, Game.item());
        assertTrue("which is greyed", (list[GameCanvas.selectedIndex] & 0x10000) != 0);
        Game.key(Game.DOWN);
        Game.key(Game.FIRE);
        // The store keeps the language index plus one (see the record-store test in RulesTest), so
        // 2 is stored while selectedLanguage becomes 1.
        assertTrue("saved", Game.until(() -> Game.savedLanguage() == 2, 2000));
        assertEquals(1, GameCanvas.selectedLanguage);
        Game.key(Game.RSOFT);
        assertTrue("back in the options", Game.menu(Game.ids("settingsMenuEntries")));
        Game.key(Game.RSOFT);
        assertTrue("back in the main menu", Game.menu(Game.ids("mainMenuEntries")));
    }

    @Test
    public void optionsTurnTheSoundOnAndOff() throws Exception {
        Game.mainMenu();
        Game.pick(30);
        assertTrue(Game.menu(Game.ids("settingsMenuEntries")));
        boolean was = SoundPlayer.enabled;
        Game.pick(44);
        // Picking the sound entry flips the flag and leaves the cursor on it. Firing again flips
        // it back, and the label follows each time.
        assertTrue(Game.until(() -> SoundPlayer.enabled != was, 2000));
        assertTrue(Game.screen().contains(was ? "Sound: off" : "Sound: on"));
        Game.key(Game.FIRE);
        assertTrue(Game.until(() -> SoundPlayer.enabled == was, 2000));
        assertTrue(Game.screen().contains(was ? "Sound: on" : "Sound: off"));
        Game.key(Game.RSOFT);
        assertTrue(Game.menu(Game.ids("mainMenuEntries")));
    }

    @Test
    public void helpHasSixteenPages() throws Exception {
        Game.mainMenu();
        Game.pick(35);
        assertTrue(Game.waitState(6, 3000));
        String page = Game.screen();
        assertTrue(page, page.contains("Help page 1|") && page.contains("1/16"));
        Game.key(Game.RIGHT);
        assertTrue(Game.screen().contains("Help page 2|"));
        Game.key(Game.LEFT);
        // Two presses left from page 2 try to go before page 1, and the page must stay at 1/16.
        Game.key(Game.LEFT);
        assertTrue("stops at the first page", Game.screen().contains("1/16"));
        // Seventeen presses right from page 1 would reach page 18, so the pager must stop at 16.
        for (int i = 0; i < 17; i++) Game.key(Game.RIGHT);
        page = Game.screen();
        assertTrue(page, page.contains("Help page 16|") && page.contains("16/16"));
        Game.key(Game.RSOFT);
        assertTrue(Game.menu(Game.ids("mainMenuEntries")));
    }

    @Test
    public void aboutShowsTheVersionAndPages() throws Exception {
        Game.mainMenu();
        Game.pick(36);
        assertTrue(Game.waitState(6, 3000));
        String page = Game.screen();
        assertTrue(page, page.contains("About") && page.contains("Version 1.0.0") && page.contains("1/3"));
        Game.key(Game.RIGHT);
        page = Game.screen();
        // The second page replaces the first: it holds the controls text and no longer the version
        // line.
        assertTrue(page, page.contains("Move: 4/6 or left/right") && page.contains("2/3") && !page.contains("Version"));
        Game.key(Game.RSOFT);
        assertTrue(Game.menu(Game.ids("mainMenuEntries")));
    }
}
