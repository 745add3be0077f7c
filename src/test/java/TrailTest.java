import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Job 8, the trail and capture, then the rules that cut the trail and break a chain. */
public class TrailTest {

    private static int carColour() throws Exception {
        int[] pixel = new int[1];
        ((Image[]) Phone.get("img"))[0].getRGB(pixel, 0, 1, 0, 0, 1, 1);
        return pixel[0] & 0xFFFFFF;
    }

    private static int regionState(int region) throws Exception {
        return ((int[]) Phone.get("regionState"))[region];
    }

    @Test
    public void trailLimitChainAndCaptureTurnTheCarIntoTheCapturedHero() throws Exception {
        Phone.start();
        Phone.toMainMenu();
        Phone.saveProgress(3);
        Phone.continueAt(3, 1);
        assertEquals("hero 1's colours", 0x522473, carColour());
        // stage 3 starts on 7, 7; its two type-1 regions (5 and 6) stand on 12, 8 and 12, 11
        Phone.press(Phone.UP);
        Phone.turnAt("cellY", 5, Phone.RIGHT);
        Phone.waitFor("cellX", 11);
        Thread.sleep(100);
        int[] path = (int[]) Phone.get("path");
        assertEquals("the trail holds its limit", 5, Phone.num("pathLength"));
        assertEquals("the oldest cell went", 6, path[1]);
        Phone.turnAt("cellX", 12, Phone.DOWN);
        Phone.waitFor("chaining", 1);
        assertEquals(1, regionState(5));
        Phone.waitFor("screen", 26);
        assertEquals(2, regionState(6));
        Phone.waitUntil(() -> Phone.num("trailIndex") == Phone.num("pathLength"), "each trail cell's burst");
        Phone.waitFor("screen", 27);
        Phone.waitUntil(() -> (Integer) Phone.get(Phone.get("reddog"), "type") == 11, "the car to turn into hero 0");
        Phone.waitFor("screen", 25);
        assertEquals(0, Phone.num("selectedHero"));
        assertEquals("hero 0's colours", 0xBD0042, carColour());
        assertEquals("type 1 is not stage 3's target", 3, Phone.num("currentStage"));
        assertEquals(10, Phone.num("pathLimit"));
    }

    @Test
    public void regionOfAnotherTypeBreaksTheChain() throws Exception {
        Phone.start();
        Phone.toMainMenu();
        Phone.saveProgress(3);
        Phone.continueAt(3, 1);
        // right to the type-3 region 2 on 9, 7, then up to the type-2 region on 9, 4
        Phone.press(Phone.RIGHT);
        Phone.turnAt("cellX", 9, Phone.UP);
        Phone.waitFor("chaining", 1);
        assertEquals(1, regionState(2));
        Phone.waitFor("chaining", 0);
        assertEquals(4, Phone.num("cellY"));
        assertEquals("the car stops", -1, Phone.num("direction"));
        assertEquals(0, regionState(2));
        assertEquals(0, Phone.num("pathLength"));
    }

    @Test
    public void chainBreaksWhenItsFirstRegionLeavesTheTrail() throws Exception {
        Phone.start();
        Phone.toMainMenu();
        Phone.newGame();
        // from the region on 5, 2 left to the wall, then down until the trail drops it
        Phone.press(Phone.UP);
        Phone.turnAt("cellY", 2, Phone.LEFT);
        Phone.waitFor("chaining", 1);
        Phone.waitFor("cellX", 1);
        Thread.sleep(500);
        assertEquals("blocked, the chain holds", 1, Phone.num("chaining"));
        Phone.press(Phone.DOWN);
        Phone.waitFor("chaining", 0);
        assertEquals(4, Phone.num("cellY"));
        assertEquals(-1, Phone.num("direction"));
        assertEquals(0, regionState(0));
    }

    @Test
    public void drivingOntoTheTrailCutsItLowersTheLimitAndShowsTheBrokenTrailEachTime() throws Exception {
        Phone.start();
        Phone.toMainMenu();
        Phone.newGame();
        // a loop from 5, 12: up two, right one, down one, then left onto the trail at 5, 11
        Phone.press(Phone.UP);
        Phone.turnAt("cellY", 10, Phone.RIGHT);
        Phone.turnAt("cellX", 6, Phone.DOWN);
        Phone.turnAt("cellY", 11, Phone.LEFT);
        Phone.waitFor("direction", -1);
        assertEquals(5, Phone.num("cellX"));
        assertEquals("the cells up to the cut are gone", 3, Phone.num("pathLength"));
        assertEquals(5, ((int[]) Phone.get("path"))[0]);
        assertEquals(10, ((int[]) Phone.get("path"))[1]);
        assertTrue("the limit falls by the two cells cut", Phone.num("pathLimit") < 5);
        Phone.waitFor("showBroken", 1);
        Phone.waitFor("showBroken", 0);
        // right onto 6, 11, still on the trail: a second cut shows the broken trail again
        Phone.press(Phone.RIGHT);
        Phone.waitFor("showBroken", 1);
        assertEquals(6, Phone.num("cellX"));
    }
}
