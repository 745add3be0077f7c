/// Stage loading
public final class StageLoader
{
    /// Region type whose capture clears the stage
    public static int targetType;

    /// Time limit
    public static int timeLimit;

    /// Tile the car starts on, x then y
    public static int[] startCell;

    /// Regions, three values per entry
    public static int regionCount; public static int[] regions;

    /// Items, three values per entry
    public static int itemCount; public static int[] items;

    /// Allocate the start cell pair
    public static void init()
    {
        // loadStage writes into this pair without allocating it, so this must run before any
        // StageLoader is constructed.
        startCell = new int[2];
    }

    /// =========================================================================
    /// Internal
    /// =========================================================================

    /// Fill the static fields from the table of the given stage
    private static void loadStage(int id)
    {
        int[] data = null;

        // Set before the switch and cleared only by the default branch, so an unknown id leaves
        // every other field as the previous load left it.
        loaded = true;

        switch ( id )
        {
        case 1:
            // Layout: id, time limit, start cell, target type, region count and its triples, item
            // count and its triples. Stage 1 gives 60, start 5, 12, type 1, 2 regions and 3 items,
            // using 1+4+1+6+1+9 = 22 values.
            data = new int[] {
                1, 60, 5, 12, 1,
                2, 1, 5, 2, 1, 10, 2, 3,
                0, 8, 12, 4, 8, 9, 1, 10, 6,
            };
        break;
        case 2:
            data = new int[] {
                2, 120, 10, 8, 2,
                3, 2, 5, 10, 2, 9, 10, 2,
                5, 8, 2, 4, 4, 12, 4, 11, 2,
            };
        break;
        case 3:
            data = new int[] {
                3, 180, 7, 7, 3,
                7, 3, 3, 4, 3, 3, 7, 3, 9, 7, 2, 9, 4, 2, 12, 2,
                1, 12, 8, 1, 12, 11, 1, 4, 1, 1,
            };
        break;
        case 4:
            data = new int[] {
                4, 180, 7, 7, 4,
                7, 4, 11, 4, 4, 7, 6, 4, 4, 9, 2,
                3, 3, 2, 8, 1, 1, 4, 13, 1, 10, 13, 2, 4, 12,
                8, 0, 12, 2,
            };
        break;
        case 5:
            data = new int[] {
                5, 300, 8, 9, 5,
                12, 5, 4, 3, 5, 5, 6, 5, 12, 11, 5, 13, 14, 4, 11, 4, 4, 13, 4,
                4, 11, 6, 4, 13, 6, 3, 4, 11, 3, 6, 11, 3, 4, 13, 3, 6, 13,
                5, 2, 7, 3, 2, 6, 7, 2, 10, 11, 2, 14, 10, 4, 9, 8,
            };
        break;
        case 6:
            data = new int[] {
                6, 120, 14, 14, 6,
                8, 6, 1, 10, 6, 1, 2, 5, 12,
                1, 5, 10, 4, 4, 8, 11, 4, 6, 14, 3,
                5, 11, 3, 4, 5, 7, 4, 3, 1, 4, 3,
                2, 4, 3, 3, 0, 11, 14, 0, 11, 13, 0,
                11, 12, 1, 7, 10
            };
        break;
        case 7:
            data = new int[] {
                7, 360, 8, 7, 7, 11, 7, 8, 8, 7, 4, 3, 7, 13,
                3, 6, 2, 2, 6, 5, 2, 6, 2, 5, 6, 5, 5,
                4, 14, 2, 4, 11, 2, 4, 11, 5, 4, 14, 5,
                3, 4, 1, 15, 2, 15, 15, 1, 15, 1
            };
        break;
        case 8:
            data = new int[] {
                8, 300, 9, 9, 8, 12, 8, 3, 3, 8, 16, 3,
                8, 3, 16, 8, 16, 16, 7, 3, 8, 7, 7, 8, 7, 3, 10, 7, 7, 10,
                6, 13, 9, 6, 17, 9, 6, 13, 11, 6, 17, 11,
                4, 4, 11, 9, 2, 9, 11, 0,
                13, 18, 1, 10, 1,
            };
        break;
        default:
            loaded = false;
        break;
        }

        if ( loaded )
        {
            // Skip the stage id
            int pos = 1;

            timeLimit = data[pos++];
            startCell[0] = data[pos++];
            startCell[1] = data[pos++];
            targetType = data[pos++];
            
            regionCount = data[pos++];
            // With zero regions the array is not replaced and still holds an earlier stage's
            // entries, so readers must stop at regionCount rather than regions.length.
            if ( regionCount > 0 )
            {
                regions = new int[3 * regionCount];
                for ( int i = 0; i < regionCount; ++i )
                {
                    regions[3 * i + 0] = data[pos++];
                    regions[3 * i + 1] = data[pos++];
                    regions[3 * i + 2] = data[pos++];
                }
            }
            
            // Read right after the last region triple, so a wrong region count shifts every item.
            itemCount = data[pos++];
            if ( itemCount > 0 )
            {
                items = new int[3 * itemCount];
                for ( int i = 0; i < itemCount; ++i )
                {
                    items[3 * i + 0] = data[pos++];
                    items[3 * i + 1] = data[pos++];
                    items[3 * i + 2] = data[pos++];
                }
            }
        }
    }

    // True when a stage has been loaded
    public static boolean loaded = false;

    /// Load stage
    public StageLoader(int id)
    {
        loadStage(id);
    }
}
