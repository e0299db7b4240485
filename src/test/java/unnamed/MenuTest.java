/*
 * Walks the main menu of a fresh phone in a fixed order: cursor moves, the options submenu with
 * its toggles, volume and the progress reset, both text pages, and finally exit. Each step waits
 * on GameScreen fields such as pressedIndex, menuMode or inLoop before pressing the next key. Exit
 * comes last because confirming it ends the game thread, and no later step could run after that.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 2: the main menu: move, submenus and back, toggles, volume, text pages, reset, exit. */
public class MenuTest {

    @Test
    public void menuTree() {
        Phone.toMenu();
        assertEquals(1, Phone.row());
        Phone.key(Phone.DOWN);
        // DOWN skips the disabled rows 2 and 3 and lands on row 4.
        assertEquals("next enabled row (buy)", 4, Phone.row());
        Phone.key(Phone.UP);
        assertEquals(1, Phone.row());

        Phone.pick(6);
        assertEquals("options open", 6, Phone.num("menuCursor"));
        // Rows 10, 11 and 26 each flip one flag, and column 2 of each row follows it as its label
        // index.
        Phone.pick(10);
        assertFalse("vibration off", Phone.flag("vibrate"));
        Phone.pick(11);
        assertTrue("sound on", Phone.flag("soundEnabled"));
        Phone.pick(26);
        assertTrue("music instead of effects", Phone.flag("musicMode"));
        short[][] menu = (short[][]) Phone.get("mainMenu");
        assertEquals("labels follow", "0 1 0", menu[10][2] + " " + menu[11][2] + " " + menu[26][2]);
        Phone.moveTo(25);
        // One LEFT press on the volume row moves SoundPlayer.volume to 90.
        Phone.key(Phone.LEFT);
        assertEquals("volume one step down", 90, SoundPlayer.volume);

        Phone.pick(27);
        // pressedIndex 0 is the reset question and 1 the done page; -1 means back in the options
        // list.
        Phone.waitUntil("reset page", () -> Phone.is("pressedIndex", 0));
        Phone.key(Phone.RSOFT);
        Phone.waitUntil("reset cancelled", () -> Phone.is("pressedIndex", -1));
        // A fresh in-memory store starts with byte 0 at -1, so this shows that the cancel wrote
        // nothing.
        assertEquals("progress kept", -1, ((byte[]) Phone.get("monsterSlots"))[0]);
        Phone.pick(27);
        Phone.waitUntil("reset page", () -> Phone.is("pressedIndex", 0));
        Phone.key(Phone.LSOFT);
        Phone.waitUntil("reset done page", () -> Phone.is("pressedIndex", 1));
        assertEquals("progress reset and saved", 0, Phone.record("TNK1")[0]);
        Phone.key(Phone.LSOFT);
        Phone.waitUntil("back in options", () -> Phone.is("pressedIndex", -1));
        Phone.key(Phone.RSOFT);
        Phone.waitMenu();

        // Rows 7 and 8 open text pages; only row 8, the about page, is centred.
        for (int page = 7; page <= 8; page++) {
            Phone.pick(page);
            Phone.waitUntil("text page", () -> Phone.is("menuMode", 2));
            assertEquals("about centred", page == 8, Phone.flag("centerMessage"));
            Phone.key(Phone.DOWN);
            assertEquals("scrolled", 1, Phone.num("firstVisible"));
            Phone.key(Phone.UP);
            assertEquals("scrolled back", 0, Phone.num("firstVisible"));
            Phone.key(Phone.RSOFT);
            Phone.waitMenu();
        }

        Phone.pick(9);
        Phone.waitUntil("exit confirm", () -> Phone.flag("inLoop"));
        Phone.key(Phone.RSOFT);
        Phone.waitMenu();
        Phone.pick(9);
        Phone.waitUntil("exit confirm", () -> Phone.flag("inLoop"));
        Phone.key(Phone.LSOFT);
        // The left soft key confirms exit, and the test ends once the game thread has stopped.
        Phone.waitUntil("game ended", () -> !((Thread) Phone.get("gameThread")).isAlive());
    }
}
