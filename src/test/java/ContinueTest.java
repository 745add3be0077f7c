/*
 * Saves progress up to stage 2 before opening the stage list. Selecting the third entry must leave
 * screen 23 unchanged, while the second entry must lead through hero selection to play with stage
 * 2's values.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 14: the stage list refuses locked stages and leads an unlocked one to heroes and play. */
public class ContinueTest {

    @Test
    public void lockedStageRefusedUnlockedOnePlayed() throws Exception {
        Phone.start();
        Phone.toMainMenu();
        Phone.saveProgress(2);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.SELECT);
        Phone.waitFor("screen", 23);
        // UP wraps focus to entry 7, so the three DOWN presses then wrap through 0 and 1 to entry
        // 2.
        Phone.press(Phone.UP);
        Phone.waitFor("focusedElement", 7);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.waitFor("focusedElement", 2);
        Phone.press(Phone.SELECT);
        // A refused stage changes nothing that can be waited for, so a fixed sleep gives the key
        // time to be handled before the screen is read.
        Thread.sleep(300);
        assertEquals("stage 3 is locked", 23, Phone.num("screen"));
        Phone.press(Phone.UP);
        Phone.press(Phone.SELECT);
        Phone.waitFor("screen", 20);
        int[] locked = (int[]) Phone.get("lockedHeroes");
        assertEquals("stage 2 unlocks hero 0", 0, locked[0]);
        assertEquals(1, locked[3]);
        Phone.press(Phone.SELECT);
        Phone.waitFor("screen", 22);
        Phone.press(Phone.SELECT);
        Phone.toPlay();
        assertEquals(2, Phone.num("currentStage"));
        assertEquals(2, Phone.num("StageLoader.targetType"));
        assertEquals(120, Phone.num("timeLeft"));
    }
}
