/*
 * Drives the game through Phone: menu entry 4 shows a notice that fire closes, and winning level 1
 * leads to a notice that returns to the menu with the level index unchanged.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 9: buy shows the stand-in's notice; the demo lock stays, also at the end of level 1. */
public class BuyTest {

    @Test
    public void buyNoticeAndLockStays() {
        Phone.toMenu();
        Phone.pick(4);
        Phone.waitUntil("notice", InputFilter::isBusy);
        Phone.frames(2);
        Phone.key(Phone.FIRE);
        Phone.waitUntil("notice closed", () -> !InputFilter.isBusy() && Phone.flag("drawHud"));
        assertTrue("still the demo", Phone.flag("gameOver2"));
        short[][] menu = (short[][]) Phone.get("mainMenu");
        assertEquals("buy still offered, level select and records not", "1 0 0",
                menu[4][1] + " " + menu[3][1] + " " + menu[117][1]);

        Phone.newGame(0);
        Phone.winLevel();
        // The right soft key after the win leads to the demo end notice instead of level 2.
        Phone.key(Phone.RSOFT);
        Phone.waitUntil("demo end notice", InputFilter::isBusy);
        Phone.key(Phone.FIRE);
        Phone.waitMenu();
        assertEquals("no level 2", 0, Phone.num("levelIndex"));
    }
}
