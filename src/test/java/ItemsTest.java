import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 9: the items' effects, hero bonuses, the first pickup's tip, and respawning. */
public class ItemsTest {

    private static int[] items() throws Exception {
        return (int[]) Phone.get("items");
    }

    private static void tip(int index) throws Exception {
        Phone.waitFor("screen", 37);
        assertEquals("the first pickup's tip", index, Phone.num("tipIndex"));
        Phone.press(Phone.SELECT);
        Phone.waitFor("screen", 25);
    }

    @Test
    public void lifePathAndTimeItemsTakeEffectAndThePathItemComesBack() throws Exception {
        Phone.start();
        Phone.toMainMenu();
        Phone.saveProgress(5);
        // hero 5 gets 30 seconds from the time item; stage 1 holds a life on 8, 12, a path item
        // on 8, 9 and a time item on 10, 6
        Phone.continueAt(1, 5);
        Phone.press(Phone.RIGHT);
        tip(1);
        assertEquals(6, Phone.num("lives"));
        assertEquals("taken", 1, items()[4]);
        Phone.press(Phone.UP);
        tip(5);
        assertEquals(6, Phone.num("pathLimit"));
        Phone.waitUntil(() -> items()[9] == 0, "the path item to come back");
        assertTrue("elsewhere", items()[6] != 8 || items()[7] != 9);
        Phone.waitFor("cellY", 6);
        int time = Phone.num("timeLeft");
        Phone.press(Phone.RIGHT);
        tip(2);
        assertTrue("30 seconds more", Phone.num("timeLeft") >= time + 25);
    }

    @Test
    public void speedItemWarnsFiveSecondsBeforeTheBoostEnds() throws Exception {
        Phone.start();
        Phone.toMainMenu();
        Phone.saveProgress(6);
        // stage 5 starts on 8, 9 and holds a speed item on 10, 11; hero 6 always gets the top speed
        Phone.continueAt(5, 6);
        Phone.press(Phone.DOWN);
        Phone.turnAt("cellY", 11, Phone.RIGHT);
        tip(3);
        assertEquals(12, Phone.num("speed"));
        // down to the wall, where the car stays blocked and heading down
        Phone.press(Phone.DOWN);
        Phone.waitFor("boostTimer", 5);
        Thread.sleep(200);
        assertEquals("the stopping sequence warns", 4 + 3, Phone.get(Phone.get("reddog"), "sequence"));
        Phone.waitFor("boostTimer", 0);
        assertEquals(4, Phone.num("speed"));
    }
}
