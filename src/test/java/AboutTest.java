/*
 * Drives the game through Phone from the main menu. Two LEFT presses move focus to entry 4, and
 * every key press is followed by a wait on the game's own fields rather than by a fixed delay.
 */
import org.junit.Test;

/** Job 5: the about page, paged down, wrapping to its first page, and up. */
public class AboutTest {

    @Test
    public void aboutPagesDownAndUp() throws Exception {
        Phone.start();
        Phone.toMainMenu();
        Phone.press(Phone.LEFT);
        Phone.press(Phone.LEFT);
        Phone.waitFor("focusedElement", 4);
        Phone.press(Phone.SELECT);
        Phone.waitFor("screen", 15);
        // With two pages, the second SELECT has to wrap from page 1 back to page 0.
        Phone.waitFor("pageCount", 2);
        Phone.press(Phone.DOWN);
        Phone.waitFor("textPage", 1);
        Phone.press(Phone.UP);
        Phone.waitFor("textPage", 0);
        Phone.press(Phone.SELECT);
        Phone.waitFor("textPage", 1);
        Phone.press(Phone.SELECT);
        Phone.waitFor("textPage", 0);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor("screen", 5);
    }
}
