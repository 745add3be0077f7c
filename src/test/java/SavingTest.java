import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 15: progress, tips and best scores read back from the record on the next start, and saved again. */
public class SavingTest {

    @Test
    public void recordKeptAcrossStarts() throws Exception {
        Phone.start();
        Phone.toMainMenu();
        byte[] saved = new byte[40];
        saved[0] = 4;
        saved[1] = 1;
        saved[12] = 1;
        saved[13] = 23;
        saved[14] = 45;
        saved[15] = 67;
        Phone.saveRecord(saved);

        Phone.start(false);
        Phone.toMainMenu();
        assertEquals(4, Phone.num("unlockedStage"));
        boolean[] tips = (boolean[]) Phone.get("pendingTips");
        assertFalse("tip 0 was shown", tips[0]);
        assertTrue(tips[1]);
        assertEquals(1234567, ((int[]) Phone.get("highScores"))[1]);

        // stage 1, whose shown tip stays away; its loading saves the record again
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.SELECT);
        Phone.waitFor("screen", 23);
        Phone.press(Phone.SELECT);
        Phone.waitFor("screen", 20);
        Phone.press(Phone.SELECT);
        Phone.waitFor("screen", 22);
        Phone.press(Phone.SELECT);
        Phone.waitFor("screen", 34);
        Phone.waitFor("screen", 25);
        Thread.sleep(300);
        assertEquals("no tip", 25, Phone.num("screen"));
        assertEquals(1, Phone.num("currentStage"));
        assertArrayEquals(saved, Phone.record());
    }
}
