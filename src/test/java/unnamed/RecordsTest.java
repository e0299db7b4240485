package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 7 (records show when paid): the records sub-screen lists each level's best score and date. */
public class RecordsTest {

    @Test
    public void recordsListLevelScoreAndDate() {
        InputFilter.locked = false;
        Phone.toMenu();
        Phone.pick(117);
        Phone.pick(118);
        int before = lightInFirstRows();
        Phone.key(Phone.RSOFT);
        Phone.waitUntil("records closed", () -> !open());

        // Level 1's record as a level end leaves it (LevelEndTest plays one): 12345 on a date.
        byte[] slots = (byte[]) Phone.get("monsterSlots");
        String date = "01/02/2024 10:00";
        slots[2] = 12345 >> 8;
        slots[3] = (byte) 12345;
        slots[4] = (byte) date.length();
        for (int i = 0; i < date.length(); i++) {
            slots[5 + i] = (byte) date.charAt(i);
        }
        Phone.pick(119);
        assertTrue("level 1's score and date drawn", lightInFirstRows() > before + 100);
        Phone.key(Phone.DOWN);
        assertEquals("scrolls", 1, ((Number) Phone.get(MenuController.class, "first")).intValue());
        Phone.key(Phone.RSOFT);
        Phone.waitUntil("records closed", () -> !open());
        assertEquals("back in the records menu", 117, Phone.num("menuCursor"));
    }

    private static boolean open() {
        return (Boolean) Phone.get(MenuController.class, "open");
    }

    /** Light (text) pixels in the first level's two lines of the records screen. */
    private static int lightInFirstRows() {
        Phone.waitUntil("records open", RecordsTest::open);
        Phone.frames(2);
        int top = ((Number) Phone.get(MenuController.class, "top")).intValue();
        int[] px = Phone.frame();
        int n = 0;
        for (int i = top * 240; i < (top + 2 * BitmapFont.getInstance().getSpacing()) * 240; i++) {
            n += (px[i] & 0x808080) == 0x808080 ? 1 : 0;
        }
        return n;
    }
}
