/*
 * Checks focus wrapping on the main menu in both directions from entry 0, then opens four entries,
 * returning with SOFT_RIGHT each time.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 3: the main menu wraps both ways and opens each entry; Back returns to it. */
public class MainMenuTest {

    /**
     * Steps right until focus reaches the entry, opens it and goes back. Focus must be reset to 0
     * afterwards, so each later call starts counting from entry 0.
     */
    private static void openAndBack(int entry, int screen) throws Exception {
        while (Phone.num("focusedElement") != entry) {
            Phone.press(Phone.RIGHT);
        }
        Phone.press(Phone.SELECT);
        Phone.waitFor("screen", screen);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor("screen", 5);
        assertEquals(0, Phone.num("focusedElement"));
    }

    @Test
    public void menuWrapsAndOpensEachEntry() throws Exception {
        Phone.start();
        Phone.toMainMenu();
        Phone.press(Phone.LEFT);
        Phone.waitFor("focusedElement", 5);
        Phone.press(Phone.DOWN);
        Phone.waitFor("focusedElement", 0);
        Phone.press(Phone.UP);
        Phone.waitFor("focusedElement", 5);
        Phone.press(Phone.RIGHT);
        Phone.waitFor("focusedElement", 0);
        openAndBack(0, 20);
        openAndBack(1, 23);
        openAndBack(3, 7);
        openAndBack(4, 15);
    }
}
