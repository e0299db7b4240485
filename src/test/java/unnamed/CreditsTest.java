package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Job 6 (paid) with job 11's unlock: the about page's unlock sequence opens every level; the
 * last level's end rolls the closing credits, and the right soft key leaves them for the menu.
 */
public class CreditsTest {

    @Test
    public void lastLevelEndsInCredits() {
        InputFilter.locked = false;
        Phone.toMenu();
        Phone.pick(8);
        Phone.waitUntil("about page", () -> Phone.is("menuMode", 2));
        Phone.key('#');
        Phone.key('2');
        Phone.key('5');
        Phone.waitMenu();
        assertEquals("level select unlocked", 1, ((short[][]) Phone.get("mainMenu"))[3][1]);

        Phone.pick(1);
        Phone.pick(3);
        Phone.key(Phone.UP);
        assertEquals("last level's row", 83, Phone.row());
        Phone.key(Phone.FIRE);
        Phone.waitUntil("difficulty list", () -> Phone.flag("busy"));
        Phone.key(Phone.FIRE);
        Phone.waitPlay();
        assertEquals("level 34", 33, Phone.num("levelIndex"));

        Phone.winLevel();
        Phone.waitUntil("credits", () -> Phone.flag("gameOver"));
        Phone.waitUntil("credits scrolled to the end", () -> Phone.num("creditsPhase") == 3);
        Phone.key(Phone.RSOFT);
        Phone.waitMenu();
    }
}
