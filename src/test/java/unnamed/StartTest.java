/*
 * Drives one start-up through Phone: it waits for the splash loading bar to grow, then for the
 * title prompt (strings entry 45) to show, vanish and show again. It then presses FIRE and answers
 * the sound question with the left soft key, ending at the menu.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 1: splash with loading bar, title with blinking prompt, sound yes/no prompt. */
public class StartTest {

    @Test
    public void splashTitleSoundPromptMenu() {
        Phone.start();
        Phone.waitUntil("loading bar growing", () -> Phone.is("nextState", 1)
                && Phone.get("loadingImage") != null && Phone.num("barW") > 20);
        String prompt = ((String[]) Phone.get("strings"))[45];
        Phone.waitUntil("title prompt", () -> prompt.equals(Phone.get("message2")));
        // This is read only after the prompt first appears, so the bar must already be at its full
        // 240 by then.
        assertEquals("bar filled", 240, Phone.num("barW"));
        Phone.waitUntil("prompt blinks off", () -> Phone.get("message2") == null);
        Phone.waitUntil("prompt blinks on", () -> prompt.equals(Phone.get("message2")));

        Phone.key(Phone.FIRE);
        Phone.waitUntil("sound prompt", () -> Phone.is("nextState", 9));
        // The left soft key answers yes, which the soundEnabled check below relies on.
        Phone.key(Phone.LSOFT);
        Phone.waitMenu();
        assertTrue("sound chosen on", Phone.flag("soundEnabled"));
        assertEquals("240x320 layout", 9, Phone.num("cellWidth"));
        assertTrue("menu drawn", Phone.colours() > 4);
    }
}
