/*
 * Loads each stage's map through TileMap and checks isBlocked against the map's edges and the
 * stage's objects, then loads a small map with more columns than rows to pin down which argument
 * is the row. Width and height are copied into GameScreen's mapWidth and mapHeight before any
 * isBlocked call, and tiles are 24 pixels across, so 120 by 72 pixels means 5 columns by 3 rows.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** TileMap's loading and collision, on each stage's map with the stage's objects on it. */
public class TileMapTest {

    @Test
    public void everyMapIsSquareWalledAndFreeUnderItsStagesObjects() throws Exception {
        // the emulator's device makes the fonts and images that GameScreen and TileMap need
        Phone.start();
        StageLoader.init();
        for (int stage = 1; stage <= 8; stage++) {
            TileMap map = new TileMap((byte) 0);
            map.load("/" + stage + ".m10", 3, 3, 0);
            GameScreen.mapWidth = map.getWidth(0);
            GameScreen.mapHeight = map.getHeight(0);
            assertEquals(GameScreen.mapWidth, GameScreen.mapHeight);
            int n = GameScreen.mapWidth / 24;
            assertTrue(n > 2);
            // Index -1 and index n lie just outside the map on each side, and both count as
            // blocked.
            assertTrue("outside the map", map.isBlocked(-1, 1) && map.isBlocked(1, -1) && map.isBlocked(n, 1)
                    && map.isBlocked(1, n));
            for (int i = 0; i < n; i++) {
                assertTrue("walled round", map.isBlocked(0, i) && map.isBlocked(n - 1, i) && map.isBlocked(i, 0)
                        && map.isBlocked(i, n - 1));
            }
            new StageLoader(stage);
            // isBlocked takes the row first, as the wide map shows, so each StageLoader pair,
            // column then row, is passed swapped.
            assertFalse(map.isBlocked(StageLoader.startCell[1], StageLoader.startCell[0]));
            for (int i = 0; i < StageLoader.regionCount; i++) {
                assertFalse(map.isBlocked(StageLoader.regions[i * 3 + 2], StageLoader.regions[i * 3 + 1]));
            }
            for (int i = 0; i < StageLoader.itemCount; i++) {
                assertFalse(map.isBlocked(StageLoader.items[i * 3 + 2], StageLoader.items[i * 3 + 1]));
            }
        }
    }

    @Test
    public void wideMapReadsRowsDownAndColumnsAcross() throws Exception {
        Phone.start();
        // 3 rows of 5 columns, all free but the wall in the bottom right corner
        TileMap map = new TileMap((byte) 0);
        map.load("/wide.m10", 3, 3, 0);
        GameScreen.mapWidth = map.getWidth(0);
        GameScreen.mapHeight = map.getHeight(0);
        assertEquals(120, GameScreen.mapWidth);
        assertEquals(72, GameScreen.mapHeight);
        assertFalse("the last column", map.isBlocked(1, 4));
        assertTrue("the wall", map.isBlocked(2, 4));
        // Row 3 is past the last of the 3 rows, and column 5 is past the last of the 5 columns.
        assertTrue("below the map", map.isBlocked(3, 0));
        assertTrue("right of the map", map.isBlocked(0, 5));
    }
}
