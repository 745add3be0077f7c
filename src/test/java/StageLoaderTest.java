/*
 * Loads stages 1 to 8 through StageLoader's constructor and checks the static tables it fills:
 * target type equals the stage number, and every region and item sits on a tile of its own. A
 * second test loads stage 2 then stage 9 and expects stage 2's values to survive.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

/** StageLoader's tables: each stage's regions and items read whole, and an unknown stage refused. */
public class StageLoaderTest {

    @Test
    public void everyStageHoldsItsTargetTypeAndItsObjectsOnTilesOfTheirOwn() {
        StageLoader.init();
        for (int stage = 1; stage <= 8; stage++) {
            new StageLoader(stage);
            assertTrue(StageLoader.loaded);
            assertEquals("stage n captures type n", stage, StageLoader.targetType);
            Set<Integer> tiles = new HashSet<Integer>();
            // Each tile becomes one int, first coordinate times 100 plus second, so add returns
            // false on a repeat; 12, 8 gives 1208, distinct while the second coordinate stays
            // below 100.
            tiles.add(StageLoader.startCell[0] * 100 + StageLoader.startCell[1]);
            int targets = 0;
            for (int i = 0; i < StageLoader.regionCount; i++) {
                // Regions and items are flat triples: type, then the two coordinates.
                int type = StageLoader.regions[i * 3];
                assertTrue("stage " + stage + " region type " + type, type >= 1 && type <= 8);
                assertTrue("one object a tile", tiles.add(StageLoader.regions[i * 3 + 1] * 100 + StageLoader.regions[i * 3 + 2]));
                if (type == stage) {
                    targets++;
                }
            }
            assertTrue(targets > 0);
            for (int i = 0; i < StageLoader.itemCount; i++) {
                int type = StageLoader.items[i * 3];
                assertTrue("stage " + stage + " item type " + type, type >= 0 && type <= 4);
                assertTrue("one object a tile", tiles.add(StageLoader.items[i * 3 + 1] * 100 + StageLoader.items[i * 3 + 2]));
            }
        }
    }

    @Test
    public void unknownStageIsRefusedAndKeepsTheLastOne() {
        StageLoader.init();
        new StageLoader(2);
        // Stage 9 is refused, so loaded turns false while targetType and timeLimit keep stage 2's
        // 2 and 120.
        new StageLoader(9);
        assertFalse(StageLoader.loaded);
        assertEquals(2, StageLoader.targetType);
        assertEquals(120, StageLoader.timeLimit);
    }
}
