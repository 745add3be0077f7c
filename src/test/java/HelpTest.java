/*
 * Opens screen 7 from main-menu entry 3. For each section it moves focus by DOWN presses, opens
 * that section's screen from the screens table, pages to the end and back one page, then returns.
 */
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 4: the help menu's four sections from the main menu, each paged down and up. */
public class HelpTest {

    @Test
    public void helpSectionsPageDownAndUp() throws Exception {
        Phone.start();
        Phone.toMainMenu();
        Phone.press(Phone.LEFT);
        Phone.press(Phone.LEFT);
        Phone.press(Phone.LEFT);
        Phone.waitFor("focusedElement", 3);
        Phone.press(Phone.SELECT);
        Phone.waitFor("screen", 7);
        int[] screens = {9, 11, 13, 17};
        for (int section = 0; section < 4; section++) {
            // The loop expects focus to be back on entry 0 after each Back, so section 2, for
            // example, takes exactly two DOWN presses.
            for (int i = 0; i < section; i++) {
                Phone.press(Phone.DOWN);
            }
            Phone.waitFor("focusedElement", section);
            Phone.press(Phone.SELECT);
            Phone.waitFor("screen", screens[section]);
            int pages = Phone.num("pageCount");
            assertTrue("section " + section + " has pages to turn", pages > 1);
            for (int page = 1; page < pages; page++) {
                Phone.press(Phone.DOWN);
                Phone.waitFor("textPage", page);
            }
            // UP from the last page goes back one page, so with 3 pages textPage becomes 1.
            Phone.press(Phone.UP);
            Phone.waitFor("textPage", pages - 2);
            Phone.press(Phone.SOFT_RIGHT);
            Phone.waitFor("screen", 7);
        }
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor("screen", 5);
    }
}
