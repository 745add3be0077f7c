import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 1 and the sound choice: the splash, the title screen, any key, then the main menu. */
public class StartTest {

    @Test
    public void splashTitleAndSoundChoiceLeadToTheMainMenu() throws Exception {
        Phone.start();
        Phone.waitFor("screen", 1);
        Phone.waitFor("screen", 2);
        assertTrue("title and footer loaded", Phone.get("gameLogo") != null && Phone.get("logoFooter") != null);
        Phone.press(Phone.STAR);
        Phone.waitFor("screen", 3);
        Phone.press(Phone.DOWN);
        Phone.waitFor("focusedElement", 1);
        Phone.press(Phone.SELECT);
        Phone.waitFor("screen", 5);
        assertEquals("sound off chosen", 0, Phone.num("music"));
    }
}
