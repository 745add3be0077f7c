/*
 * Reads the sound object's state field by reflection. The test expects 0 while a tune plays and 1
 * once it stops, and toggles music with main-menu entry 2.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 2: sound chosen on before the main menu, then toggled off and on from the main menu. */
public class SoundTest {

    private static int tuneState() throws Exception {
        return (Integer) Phone.get(Phone.get("sound"), "state");
    }

    @Test
    public void soundChosenOnThenToggledFromTheMainMenu() throws Exception {
        Phone.start();
        Phone.toMainMenu();
        assertEquals(1, Phone.num("music"));
        Phone.waitUntil(() -> tuneState() == 0, "the title tune to play");
        // Two RIGHT presses move focus from 0 to 2; each SELECT there flips music while the menu
        // stays shown.
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.RIGHT);
        Phone.waitFor("focusedElement", 2);
        Phone.press(Phone.SELECT);
        Phone.waitFor("music", 0);
        assertEquals("the tune stops", 1, tuneState());
        Phone.press(Phone.SELECT);
        Phone.waitFor("music", 1);
        Phone.waitUntil(() -> tuneState() == 0, "the tune to play again");
    }
}
