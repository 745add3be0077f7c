import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/** Job 16: hidden during play, the game shows "press 5", then returns to the pause menu. */
public class HiddenTest {

    @Test
    public void hiddenInPlayReturnsToThePauseMenu() throws Exception {
        Phone.start();
        Phone.toMainMenu();
        Phone.newGame();
        Display display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
        Displayable game = display.getCurrent();
        // a call takes the screen, and the phone pauses the MIDlet, then starts it again
        display.setCurrent(new Form("call"));
        Phone.waitFor("screen", 39);
        MIDletAccess access = MIDletBridge.getMIDletAccess();
        access.pauseApp();
        access.startApp();
        Phone.waitUntil(() -> display.getCurrent() == game, "the game to be shown again");
        Phone.press(Phone.UP);
        Thread.sleep(300);
        assertEquals("only 5 or the left soft key returns", 39, Phone.num("screen"));
        Phone.press('5');
        Phone.waitFor("screen", 35);
    }
}
