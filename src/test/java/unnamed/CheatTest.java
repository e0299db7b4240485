package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 11 in the demo: the about page's unlock sequence is refused, the bonus sequence works. */
public class CheatTest {

    @Test
    public void aboutPageSequences() {
        Phone.toMenu();
        about('2');
        assertTrue("sequence recognised", ((boolean[]) Phone.get("unlocked"))[0]);
        assertEquals("level select stays locked", 0, ((short[][]) Phone.get("mainMenu"))[3][1]);
        about('7');
        assertTrue("bonus flag", Phone.flag("bonusUnlocked"));
    }

    /** About page, then '#', the digit, '5': the sequence closes the page. */
    private static void about(char digit) {
        Phone.pick(8);
        Phone.waitUntil("about page", () -> Phone.is("menuMode", 2));
        Phone.key('#');
        Phone.key(digit);
        Phone.key('5');
        Phone.waitMenu();
    }
}
