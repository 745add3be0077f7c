/*
 * Pauses play with POUND and checks that the clock stops, and that the time left falls again after
 * Back. It then uses the pause menu's sound entry, the entry that leads to screen 38 and its help,
 * and finally the entry that leads to the main menu.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 12: '#' or the left soft key pauses; resume, sound, help, main menu, and Back. */
public class PauseTest {

    @Test
    public void pauseMenuChoicesAndBackResumeTheClock() throws Exception {
        Phone.start();
        Phone.toMainMenu();
        Phone.newGame();
        Phone.press(Phone.POUND);
        Phone.waitFor("screen", 35);
        assertEquals("the clock stops", 0, Phone.num("timerOn"));
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor("screen", 25);
        int time = Phone.num("timeLeft");
        Phone.waitUntil(() -> Phone.num("timeLeft") < time, "the time left to fall after Back");

        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor("screen", 35);
        // One DOWN then SELECT sets music to 0 while staying on screen 35; a second DOWN reaches
        // the entry that opens screen 38.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.SELECT);
        Phone.waitFor("music", 0);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.SELECT);
        Phone.waitFor("screen", 38);
        Phone.press(Phone.SELECT);
        Phone.waitFor("screen", 9);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor("screen", 38);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor("screen", 35);
        Phone.press(Phone.SELECT);
        Phone.waitFor("screen", 25);
        assertEquals("resumed", 1, Phone.num("timerOn"));

        Phone.press(Phone.POUND);
        Phone.waitFor("screen", 35);
        // UP moves focus to entry 3, whose SELECT leads to screen 5.
        Phone.press(Phone.UP);
        Phone.waitFor("focusedElement", 3);
        Phone.press(Phone.SELECT);
        Phone.waitFor("screen", 5);
    }
}
