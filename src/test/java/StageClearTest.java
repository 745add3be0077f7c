import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 13: clearing a stage scores, unlocks, saves and goes on; clearing stage 8 shows the ending. */
public class StageClearTest {

    @Test
    public void stageOnePlayedToItsClear() throws Exception {
        Phone.start();
        Phone.toMainMenu();
        Phone.newGame();
        // the two type-1 regions are at 5, 2 and 10, 2: up from the start tile 5, 12, then right
        Phone.press(Phone.UP);
        Phone.turnAt("cellY", 2, Phone.RIGHT);
        Phone.waitFor("screen", 26);
        Phone.waitFor("screen", 37);
        assertEquals("the tip of a hero unlocked by stage 1", 7, Phone.num("tipIndex"));
        int score = Phone.num("score");
        assertTrue("100 for the capture and 10 a second left", score > 100 && score % 10 == 0);
        Phone.press(Phone.SELECT);
        Phone.waitFor("screen", 20);
        assertEquals(2, Phone.num("currentStage"));
        assertEquals(2, Phone.num("unlockedStage"));
        assertEquals("hero 0 unlocked", 0, ((int[]) Phone.get("lockedHeroes"))[0]);
        assertEquals("the captured hero drives on", 0, Phone.num("selectedHero"));

        byte[] record = Phone.record();
        assertEquals(40, record.length);
        assertEquals("stage 2 unlocked", 2, record[0]);
        assertEquals("tip 0 shown", 1, record[1]);
        assertEquals("stage 1's best score", score,
                record[8] * 1000000 + record[9] * 10000 + record[10] * 100 + record[11]);
    }

    @Test
    public void clearingStageEightShowsTheEnding() throws Exception {
        Phone.start();
        Phone.toMainMenu();
        Phone.saveProgress(8);
        Phone.continueAt(8, 1);
        // the four type-8 regions stand in the corners 3 and 16; the game's test switch ('*' with
        // unlockAll) gives a trail long enough to link them all
        Phone.set("unlockAll", Boolean.TRUE);
        Phone.press(Phone.STAR);
        Phone.waitFor("pathLimit", 800);
        Phone.press(Phone.UP);
        Phone.turnAt("cellY", 3, Phone.RIGHT);
        Phone.turnAt("cellX", 16, Phone.DOWN);
        Phone.turnAt("cellY", 16, Phone.LEFT);
        Phone.turnAt("cellX", 2, Phone.UP);
        Phone.turnAt("cellY", 3, Phone.RIGHT);
        Phone.waitFor("screen", 26);
        Phone.waitFor("screen", 30);
        assertEquals(9, Phone.num("unlockedStage"));
        Phone.press(Phone.SELECT);
        Phone.waitFor("screen", 5);
    }
}
