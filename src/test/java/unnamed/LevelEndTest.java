/*
 * Drives a whole level end through the headless phone. It starts a new game on difficulty 0 with
 * the demo lock lifted and finishes level 1 through Phone.winLevel. It then checks the score
 * bonuses, the level's stored best score and date, the "TNK1" record written when the next level
 * starts, the level-select rows and continue. The steps depend on order: the record is read only
 * after level 2 has loaded, and the menu rows only after leaving play.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Calendar;
import org.junit.Test;

/**
 * Job 5 (paid, so the next level follows): level end adds time and lives bonus, keeps best
 * score and date per level in "TNK1" with the progress; continue resumes from it.
 */
public class LevelEndTest {

    @Test
    public void levelEndSavesScoreAndProgress() {
        InputFilter.locked = false;
        Phone.toMenu();
        Phone.newGame(0);
        Phone.winLevel();
        int score = Phone.num("score");
        long played = ((Long) Phone.get("nowTime")) - ((Long) Phone.get("startTime"));
        // The time bonus is 5,000,000 divided by the milliseconds played, capped at 5000; 2000 ms
        // gives 2500. The check uses >= because kills during play add to the score too.
        assertTrue("time bonus + 500 lives bonus in " + score, score >= Math.min(5000, 5000000 / played) + 500);
        assertEquals("best score of level 1", score, GameScreen.getRecordScore(0));
        Calendar now = Calendar.getInstance();
        // Only the "dd/mm/yyyy " prefix is compared, since the stored hour and minute can differ
        // from the moment of this check.
        String today = String.format("%02d/%02d/%d ", now.get(Calendar.DAY_OF_MONTH),
                now.get(Calendar.MONTH) + 1, now.get(Calendar.YEAR));
        assertTrue("date " + GameScreen.getRecordDate(0), GameScreen.getRecordDate(0).startsWith(today));

        // The right soft key on the level-end screen starts the next level, which writes the
        // store.
        Phone.key(Phone.RSOFT);
        Phone.waitPlay();
        assertEquals("level 2", 1, Phone.num("levelIndex"));
        byte[] saved = Phone.record("TNK1");
        // Byte 0 holds the reached level index, so 1 means level 2.
        assertEquals("progress: level 2 reached", 1, saved[0]);
        assertArrayEquals("level records saved", (byte[]) Phone.get("monsterSlots"), saved);

        Phone.pause();
        Phone.pick(6);
        Phone.waitMenu();
        Phone.pick(1);
        short[][] menu = (short[][]) Phone.get("mainMenu");
        // Column 1 of a mainMenu row is read as its enabled flag; rows 12 to 14 follow the
        // level-select row 3.
        assertEquals("level select offers levels 1 and 2 only", "[1, 1, 1, 0]",
                Arrays.toString(new int[] {menu[3][1], menu[12][1], menu[13][1], menu[14][1]}));
        // Row 22 continues from the saved progress.
        Phone.pick(22);
        Phone.waitPlay();
        assertEquals("continued at level 2", 1, Phone.num("levelIndex"));
        assertEquals("difficulty kept", 0, Phone.num("difficulty"));
    }
}
