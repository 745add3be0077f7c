import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 10: the clock runs out, a life is lost and the stage restarts; with none left, game over. */
public class TimeOutTest {

    /** Lets the clock run out from one second left. */
    private static void runOut() throws Exception {
        Phone.waitUntil(() -> {
            if (Phone.num("timeLeft") > 1) {
                Phone.set("timeLeft", 1);
            }
            return Phone.num("screen") != 25;
        }, "the time to run out");
    }

    @Test
    public void timeOutCostsALifeAndRestartsThenEndsTheGame() throws Exception {
        Phone.start();
        Phone.toMainMenu();
        Phone.newGame();
        Phone.press(Phone.LEFT);
        Phone.waitFor("cellX", 3);
        runOut();
        assertEquals(31, Phone.num("screen"));
        assertEquals(4, Phone.num("lives"));
        Phone.waitFor("screen", 25);
        assertEquals("the stage restarts", 60, Phone.num("timeLeft"));
        assertEquals(5, Phone.num("cellX"));
        assertEquals(12, Phone.num("cellY"));

        Phone.set("lives", 1);
        runOut();
        assertEquals("game over", 32, Phone.num("screen"));
        assertEquals(0, Phone.num("lives"));
        Phone.press(Phone.SELECT);
        Phone.waitFor("screen", 5);
    }
}
