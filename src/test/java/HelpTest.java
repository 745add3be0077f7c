import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 4: the help menu's sections, paged down and up, and back to the menu. */
public class HelpTest {

    @Test
    public void helpSectionPagesDownAndUp() throws Exception {
        Phone.start();
        Phone.toMainMenu();
        Phone.press(Phone.LEFT);
        Phone.press(Phone.LEFT);
        Phone.press(Phone.LEFT);
        Phone.waitFor("focusedElement", 3);
        Phone.press(Phone.SELECT);
        Phone.waitFor("screen", 7);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.SELECT);
        Phone.waitFor("screen", 13);
        int pages = Phone.num("pageCount");
        assertTrue("the guide has several pages", pages > 2);
        for (int page = 1; page < pages; page++) {
            Phone.press(Phone.DOWN);
            Phone.waitFor("textPage", page);
        }
        Phone.press(Phone.UP);
        Phone.waitFor("textPage", pages - 2);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor("screen", 7);
        assertEquals(0, Phone.num("focusedElement"));
    }
}
