import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 13 through stage 1: capture its target type, clear it, and go on to hero selection. */
public class StageClearTest {

    @Test
    public void stageOnePlayedToItsClear() throws Exception {
        Phone.start();
        Phone.toMainMenu();
        Phone.newGame();
        // the two type-1 regions are at 5, 2 and 10, 2: up from the start tile 5, 12, then right
        Phone.press(Phone.UP);
        Phone.waitFor("cellY", 2);
        Phone.press(Phone.RIGHT);
        Phone.waitFor("screen", 26);
        Phone.waitFor("screen", 27);
        Phone.waitFor("screen", 37);
        assertEquals("the tip of a hero unlocked by stage 1", 7, Phone.num("tipIndex"));
        assertTrue("time left is scored", Phone.num("score") > 100);
        Phone.press(Phone.SELECT);
        Phone.waitFor("screen", 20);
        assertEquals(2, Phone.num("currentStage"));
        assertEquals(2, Phone.num("unlockedStage"));
        assertEquals("hero 0 unlocked", 0, ((int[]) Phone.get("locked_stage"))[0]);
        assertEquals("the captured hero drives on", 0, Phone.num("selectedHero"));
    }
}
