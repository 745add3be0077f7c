/*
 * Goes through three selects to screen 37 for tip 0, pages down and up, then checks that leaving
 * clears its pending flag for good.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** Job 11: stage 1's tip pages down and up and shows once (ItemsTest sees the items' tips). */
public class TipsTest {

    @Test
    public void tipsShowOnceWithPaging() throws Exception {
        Phone.start();
        Phone.toMainMenu();
        Phone.press(Phone.SELECT);
        Phone.waitFor("screen", 20);
        Phone.press(Phone.SELECT);
        Phone.waitFor("screen", 22);
        Phone.press(Phone.SELECT);
        Phone.waitFor("screen", 37);
        assertEquals(0, Phone.num("tipIndex"));
        assertEquals(2, Phone.num("pageCount"));
        Phone.press(Phone.DOWN);
        Phone.waitFor("textPage", 1);
        Phone.press(Phone.UP);
        Phone.waitFor("textPage", 0);
        // Select turns the page first; only the select on the last page leaves.
        Phone.press(Phone.SELECT);
        Phone.waitFor("textPage", 1);
        Phone.press(Phone.SELECT);
        Phone.waitFor("screen", 25);
        assertFalse(((boolean[]) Phone.get("pendingTips"))[0]);
        // Half a second to let the tip reappear, if it would.
        Thread.sleep(500);
        assertEquals("shown once", 25, Phone.num("screen"));
    }
}
