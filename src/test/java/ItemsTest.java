import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 9: the items' effects and their respawning. */
public class ItemsTest {

    @Test
    public void speedItemWarnsFiveSecondsBeforeTheBoostEnds() throws Exception {
        Phone.start();
        Phone.toMainMenu();
        Phone.saveProgress(5);
        // stage 5 starts on 8, 9 and holds a speed item on 10, 11
        Phone.continueAt(5, 1);
        Phone.press(Phone.DOWN);
        Phone.waitFor("cellY", 11);
        Phone.press(Phone.RIGHT);
        Phone.waitFor("screen", 37);
        assertEquals("the speed item's tip", 3, Phone.num("tipIndex"));
        Phone.press(Phone.SELECT);
        Phone.waitFor("screen", 25);
        assertEquals(8, Phone.num("speed"));
        // down to the wall, where the car stays blocked and heading down
        Phone.press(Phone.DOWN);
        Phone.waitFor("boostTimer", 5);
        Thread.sleep(200);
        assertEquals("the stopping tile warns", 4 + 3, Phone.get(Phone.get("reddog"), "frame"));
        Phone.waitFor("boostTimer", 0);
        assertEquals(4, Phone.num("speed"));
    }
}
