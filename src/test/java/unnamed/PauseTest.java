/*
 * Runs the pause menu on a level 1 game in order: resume, then the sound and vibration toggles,
 * restart, a refused exit, and return to the main menu. The start position taken first is used
 * twice: moving away from it shows that play resumed, and getting back to it shows that restart
 * reset the level.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 4: the pause menu in play: resume, toggles, restart, exit refused, main menu. */
public class PauseTest {

    @Test
    public void pauseMenu() {
        Phone.toMenu();
        Phone.newGame(0);
        short x0 = ((short[]) Phone.get("posX"))[0];
        Phone.pause();
        // Row 1 resumes; state 8 is play and state 4 the pause menu.
        Phone.pick(1);
        Phone.waitUntil("resumed", () -> Phone.is("nextState", 8));
        Phone.hold(Phone.LEFT, 10);
        assertNotEquals("playing again", x0, ((short[]) Phone.get("posX"))[0]);

        Phone.pause();
        boolean sound = Phone.flag("soundEnabled");
        boolean vibrate = Phone.flag("vibrate");
        // Rows 5 and 4 toggle sound and vibration without leaving the menu.
        Phone.pick(5);
        Phone.pick(4);
        assertEquals("sound toggled", !sound, Phone.flag("soundEnabled"));
        assertEquals("vibration toggled", !vibrate, Phone.flag("vibrate"));

        // Row 2 restarts the level, running the loading bar again.
        Phone.pick(2);
        Phone.waitPlay();
        assertEquals("restarted at the start", x0, ((short[]) Phone.get("posX"))[0]);

        Phone.pause();
        Phone.pick(7);
        Phone.waitUntil("exit confirm", () -> Phone.flag("inLoop"));
        // The right soft key refuses the exit, and the game stays in the pause menu.
        Phone.key(Phone.RSOFT);
        Phone.waitUntil("still paused", () -> !Phone.flag("inLoop"));
        assertTrue(Phone.is("nextState", 4));
        Phone.pick(6);
        Phone.waitMenu();
    }
}
