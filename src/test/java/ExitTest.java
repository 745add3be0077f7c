/*
 * Moves focus to entry 5 with one LEFT press and selects it, then waits until the emulator's
 * current MIDlet is no longer GTSMIDlet and checks that running is false.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Job 17: the main menu's exit ends the MIDlet. */
public class ExitTest {

    @Test
    public void exitEndsTheMidlet() throws Exception {
        Phone.start();
        Phone.toMainMenu();
        Phone.press(Phone.LEFT);
        Phone.waitFor("focusedElement", 5);
        Phone.press(Phone.SELECT);
        Phone.waitUntil(() -> !MIDletBridge.getCurrentMIDlet().getClass().getName().equals("GTSMIDlet"),
                "the MIDlet to end");
        assertEquals(0, Phone.num("running"));
    }
}
