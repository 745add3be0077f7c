/*
 * Follows a new game from the main menu's first entry to play: hero selection on screen 20, the
 * intro on 22, screens 24 and 34, the tip on 37 and play on 25. At the end it checks the stage,
 * the hero and the time limit.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 6: hero selection skips locked heroes; the intro scrolls; loading, banner, then play. */
public class NewGameTest {

    @Test
    public void heroSelectionIntroLoadingBannerAndPlay() throws Exception {
        Phone.start();
        Phone.toMainMenu();
        Phone.press(Phone.SELECT);
        Phone.waitFor("screen", 20);
        assertEquals("hero 0 is locked", 1, Phone.num("focusedElement"));
        Phone.press(Phone.LEFT);
        Phone.waitFor("focusedElement", 2);
        Phone.press(Phone.RIGHT);
        Phone.waitFor("focusedElement", 1);
        // DOWN would reach hero 5, which is locked, so focus must stay on 1; the sleep gives the
        // key time to be handled before focus is read.
        Phone.press(Phone.DOWN);
        Thread.sleep(200);
        assertEquals("hero 5 is locked", 1, Phone.num("focusedElement"));
        Phone.press(Phone.SELECT);
        Phone.waitFor("screen", 22);
        // The offset is sampled only once scrollTick passes 22, and a later reading must be
        // larger.
        Phone.waitUntil(() -> Phone.num("scrollTick") > 22, "the intro to start scrolling");
        int offset = Phone.num("scrollOffset");
        Phone.waitUntil(() -> Phone.num("scrollOffset") > offset, "the intro to scroll");
        Phone.press(Phone.SELECT);
        Phone.waitFor("screen", 24);
        Phone.waitFor("screen", 34);
        assertEquals(480, Phone.num("mapWidth"));
        Phone.waitFor("screen", 37);
        // Two SELECT presses page past the tip on screen 37.
        Phone.press(Phone.SELECT);
        Phone.press(Phone.SELECT);
        Phone.waitFor("screen", 25);
        assertEquals(1, Phone.num("currentStage"));
        assertEquals(1, Phone.num("selectedHero"));
        assertEquals(60, Phone.num("StageLoader.timeLimit"));
    }
}
