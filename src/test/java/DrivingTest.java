import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 7: turning without reversing, moving on, stopped by walls, the camera, and the HUD. */
public class DrivingTest {

    /** The HUD's digits and hearts are cut from daoju.png's cells, each its own colour. */
    private static final int[] DIGIT = {0x000000, 0x800000, 0x008000, 0x000080, 0x808000, 0x800080,
            0x008080, 0x404040, 0xC04000, 0x0040C0};

    private static int mapX() throws Exception {
        return Phone.num("reddog_x") + Phone.num("originX");
    }

    @Test
    public void carTurnsMovesOnStopsAtWallsAndTheCameraFollows() throws Exception {
        Phone.start();
        Phone.toMainMenu();
        Phone.newGame();
        // five lives: two full hearts, a half, two empty; path limit 005; stage 1's time
        Phone.waitUntil(() -> Phone.shows(8, 119, 0xFF2020) && Phone.shows(35, 119, 0xFF2020)
                && Phone.shows(44, 119, 0x602020) && Phone.shows(72, 119, 0x602020), "the hearts");
        Phone.waitUntil(() -> Phone.shows(104, 118, DIGIT[0]) && Phone.shows(122, 118, DIGIT[5]), "the path limit");
        Phone.waitUntil(() -> Phone.shows(32, 34, DIGIT[Phone.num("timeLeft") / 10 % 10]), "the time left");
        Phone.waitUntil(() -> Phone.shows(12, 13, 0xFF4040) || Phone.shows(12, 13, 0x7F2020), "the target's badge");

        assertEquals(-1, Phone.num("direction"));
        int originX = Phone.num("originX");
        Phone.press(Phone.LEFT);
        Phone.waitFor("cellX", 4);
        assertEquals(0, Phone.num("direction"));
        Phone.press(Phone.RIGHT);
        assertEquals("no reversing", 0, Phone.num("direction"));
        Phone.waitFor("cellX", 3);
        assertTrue("the camera follows", Phone.num("originX") < originX);
        Phone.waitFor("cellX", 1);
        Thread.sleep(600);
        int stopped = mapX();
        Thread.sleep(500);
        assertEquals("the wall stops the car", stopped, mapX());
        assertEquals(1, Phone.num("cellX"));

        int originY = Phone.num("originY");
        Phone.press(Phone.UP);
        Phone.waitFor("cellY", 10);
        assertEquals(2, Phone.num("direction"));
        assertTrue("the camera follows up", Phone.num("originY") < originY);
    }
}
