/*
 * Loads a tile map from a binary resource and draws its grid layers. load reads image names, a
 * table of two-short pairs and the parsed layers into tiles, folds the remaining layers into
 * per-cell bit flags of the special layer, then loads images according to the constructor's mode.
 * Layer headers and cells hold indices into the pair table, which the getters resolve into anchor,
 * cell size, grid size and tile source offset. getTileAttribute reads cells with stride 3 for the
 * special layer and 2 for other grid layers. draw and isBlocked both need load to have run.
 */
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap
{

    public TileMap(byte mode)
    {

        // Mode 0 loads images, 1 also slices them into tiles, and 2 reads raw pixel files instead.
        this.mode = mode;
    }

    public final void load(String file, int layers, int parsedLayers, int special)
    {

        try
        {
            // At most 15 layers may be folded, one bit each in a short flag, and the special layer
            // must be a parsed one.
            if(layers - parsedLayers > 15 || special >= parsedLayers || layers < 0 || parsedLayers < 0
                    || special < 0)
                throw new IllegalArgumentException();
            specialIndex = special;
            totalCount = layers;
            entryCount = parsedLayers;
            // Kept in a field so the finally block can close it.
            stream = new DataInputStream(getClass().getResourceAsStream(file));
            stream.skipBytes(10);
            int imageCount = readByte(stream);
            imagePaths = new String[imageCount];
            for(int image = 0; image < imageCount; image++)
            {
                String name = "";
                stream.skipBytes(1);
                // A name record is a skipped byte, a length byte, six skipped bytes, then that
                // many 16-bit characters.
                int nameLength = readByte(stream);
                stream.skipBytes(6);
                for(int c = 0; c < nameLength; c++)
                    name += (char)readShort(stream);

                String path;
                // Every mode other than 2 expects a PNG.
                switch(mode)
                {

                default:
                    path = "/" + name + ".png";
                    break;

                case 2:
                    path = "/" + name + ".pixels";
                    break;
                }
                imagePaths[image] = path;
            }

            // Pairs are referenced by index from headers and cells; what a pair means (position,
            // size, grid dimensions or source offset) depends on the referrer.
            int tableSize = readShort(stream);
            tileTable = new short[tableSize][2];
            for(int entry = 0; entry < tileTable.length; entry++)
            {
                tileTable[entry][0] = readShort(stream);
                tileTable[entry][1] = readShort(stream);
            }

            stream.skip(1L);
            tiles = new short[entryCount][][];
            for(int layer = 0; layer < entryCount; layer++)
            {
                int kind = readByte(stream);
                tiles[layer] = new short[2][];
                // The kind's high nibble picks the layer: 0x20 grid, 0x40 type 2; for any other
                // kind both rows stay null and nothing more is read.
                if((kind & 0xf0) == 32)
                {
                    // The grid header is type 1, then pair indices for anchor, cell size and grid
                    // dimensions.
                    tiles[layer][0] = new short[4];
                    tiles[layer][0][0] = 1;
                    for(int n = 0; n < 3; n++)
                        tiles[layer][0][n + 1] = readShort(stream);

                    int cellCount = readShort(stream);
                    if(layer == specialIndex)
                    {
                        // The special layer's third short per cell, zeroed here, later collects
                        // folded-layer flags.
                        tiles[layer][1] = new short[3 * cellCount];
                        int pos = 0;
                        for(int cell = 0; cell < cellCount; cell++)
                        {
                            // A cell is a skipped byte, an image index byte (255 for empty) and a
                            // short pair index for the tile's source offset.
                            stream.skip(1L);
                            tiles[layer][1][pos++] = readByte(stream);
                            tiles[layer][1][pos++] = readShort(stream);
                            tiles[layer][1][pos++] = 0;
                        }

                    } else
                    {
                        tiles[layer][1] = new short[2 * cellCount];
                        int pos = 0;
                        for(int cell = 0; cell < cellCount; cell++)
                        {
                            stream.skip(1L);
                            tiles[layer][1][pos++] = readByte(stream);
                            tiles[layer][1][pos++] = readShort(stream);
                        }

                    }
                    continue;
                }
                if((kind & 0xf0) != 64)
                    continue;
                // The type 2 header is type 2, then pair indices read by getAnchorX/Y and
                // getWidth/getHeight.
                tiles[layer][0] = new short[3];
                tiles[layer][0][0] = 2;
                for(int n = 0; n < 2; n++)
                    tiles[layer][0][n + 1] = readShort(stream);

                int cellCount = readShort(stream);
                // Each type 2 cell keeps its byte and three shorts, four values per cell.
                tiles[layer][1] = new short[4 * cellCount];
                int pos = 0;
                for(int cell = 0; cell < cellCount; cell++)
                {
                    stream.skip(1L);
                    tiles[layer][1][pos++] = readByte(stream);
                    tiles[layer][1][pos++] = readShort(stream);
                    tiles[layer][1][pos++] = readShort(stream);
                    tiles[layer][1][pos++] = readShort(stream);
                }

            }

            // remaining layers are folded into bit flags of the special layer
            for(int folded = 0; folded < totalCount - entryCount; folded++)
            {
                // Skips the kind byte and three-short header, seven bytes, the size of a grid
                // layer header.
                stream.skip(7L);
                int cellCount = readShort(stream);
                // Cell n of a folded layer updates cell n of the special layer, matched only by
                // order.
                for(int cell = 0; cell < cellCount; cell++)
                {
                    stream.skip(1L);
                    int value = readByte(stream);
                    // In a folded layer 255 means empty, and any other value sets that layer's
                    // bit. A cell present in folded layers 0 and 2 gets 1 + 4 = 5.
                    if(value != 255)
                        tiles[specialIndex][1][cell * 3 + 2] += pow(2, folded);
                    // Skips the pair index, so a folded cell is four bytes like a grid cell.
                    stream.skip(2L);
                }

            }

            loadByMode(imagePaths);
            System.gc();
        }
        catch(IllegalArgumentException exception)
        {
            exception.printStackTrace();
        }
        catch(Exception exception)
        {
            // Any other failure, such as a missing resource or a short stream, is only logged and
            // leaves the map partly loaded.
            System.out.println("fuck, call RB");
        }
        finally
        {
            try
            {
                // Close errors are ignored.
                stream.close();
            }
            catch(Exception exception) { }
        }
    }

    /**
     * Cells outside the map count as blocked. Layer 2 is read with stride 2, so it must be a
     * non-special grid layer. For example, with 10 columns, cell (3, 4) is at 3*10*2 + 4*2 = 68.
     * Only 255, the empty-cell mark, is free; any other value blocks.
     */
    public final boolean isBlocked(int row, int col)
    {

        if(row >= 0 && col >= 0 && row < GameScreen.mapHeight / 24 && col < GameScreen.mapWidth / 24)
        {
            int cell = row * getColumns(2) * 2 + col * 2;
            if(tiles[2][1][cell] == 255)
                return false;
            return true;
        }
        return true;
    }

    public final short getWidth(int layer)
    {

        // Type 1 width is cell width times columns: 24 and 10 columns give 240. Type 2 reads its
        // size pair; other types give -1.
        switch(getType(layer))
        {
        default:
            return -1;

        case 1:
            return (short)(getCellWidth(layer) * getColumns(layer));

        case 2:
            return tileTable[tiles[layer][0][2]][0];
        }
    }

    public final short getHeight(int layer)
    {

        switch(getType(layer))
        {
        default:
            return -1;

        case 1:
            return (short)(getCellHeight(layer) * getRows(layer));

        case 2:
            return tileTable[tiles[layer][0][2]][1];
        }
    }

    /**
     * Rows come from the x of the grid dimension pair and columns from its y.
     */
    private short getRows(int layer)
    {

        if(getType(layer) == 1)
            return tileTable[tiles[layer][0][3]][0];
        else
            return -1;
    }

    private short getColumns(int layer)
    {

        if(getType(layer) == 1)
            return tileTable[tiles[layer][0][3]][1];
        else
            return -1;
    }

    private short getCellWidth(int layer)
    {

        if(getType(layer) == 1)
            return tileTable[tiles[layer][0][2]][0];
        else
            return -1;
    }

    private short getCellHeight(int layer)
    {

        if(getType(layer) == 1)
            return tileTable[tiles[layer][0][2]][1];
        else
            return -1;
    }

    private short getType(int layer)
    {

        return tiles[layer][0][0];
    }

    /**
     * Read for any layer type.
     */
    private short getAnchorX(int layer)
    {

        return tileTable[tiles[layer][0][1]][0];
    }

    private short getAnchorY(int layer)
    {

        return tileTable[tiles[layer][0][1]][1];
    }

    public final void draw(Graphics g, int layer, int originX, int originY, int viewX,
            int viewY, int viewWidth, int viewHeight)
    {
        // gx and gy turn map coordinates into screen ones: a tile at map x is drawn at x - gx.
        int gx = viewX - originX;
        int gy = viewY - originY;
        int startRow = 0;
        short anchorY = getAnchorY(layer);
        short anchorX = getAnchorX(layer);
        int endRow;
        // Only rows touching the view are drawn: anchor 0, view top 50 and height 100 give rows 2
        // to 6, covering pixels 48 to 167.
        if(anchorY < viewY)
        {
            startRow = (viewY - anchorY) / 24;
            endRow = (viewY - anchorY + viewHeight) / 24 + 1;
        } else
        {
            // When the layer starts at or below the view top, rows start at 0 and cover one view
            // height plus one row.
            endRow = viewHeight / 24 + 1;
        }
        short rows = getRows(layer);
        // The row loop is bounded by the grid pair's x and the column loop by its y. This matches
        // the row*getColumns + col indexing in getTileAttribute.
        if(endRow > rows)
            endRow = rows;
        int startCol = 0;
        int endCol;
        if(anchorX < viewX)
        {
            startCol = (viewX - anchorX) / 24;
            endCol = (viewX - anchorX + viewWidth) / 24 + 1;
        } else
        {
            endCol = viewWidth / 24 + 1;
        }
        short columns = getColumns(layer);
        if(endCol > columns)
            endCol = columns;
        // tiles are 24x24 pixels; start position of the first visible tile
        int startX = anchorX + startCol * 24;
        int startY = anchorY + startRow * 24;
        int x = startX;
        int y = startY;
        for(int row = startRow; row < endRow; row++)
        {
            for(int col = startCol; col < endCol; col++)
            {
                short curTile;
                // 255 marks an empty cell, which is not drawn.
                if((curTile = getTileAttribute(row, col, layer, 30000)) != 255)
                    drawClipped(g, images[curTile], x - gx, y - gy, getTileAttribute(row, col, layer, 30001), getTileAttribute(row, col, layer, 30002), 24, 24);
                x += 24;
            }
            x = startX;
            y += 24;
        }
    }

    /**
     * A path that throws IOException is logged and leaves a null entry.
     */
    private void loadImages(String paths[])
    {

        images = new Image[paths.length];
        for(int i = 0; i < paths.length; i++)
            try
            {
                images[i] = Image.createImage(paths[i]);
            }
            catch(IOException exception)
            {
                System.out.println("read image error : " + paths[i]);
            }

    }

    private void loadByMode(String paths[])
    {

        Image image;
        switch(mode)
        {
        case 0:
            loadImages(paths);
            return;

        case 1:
            loadImages(paths);
            // Each image is cut into tiles of the special layer's cell size, row by row: a 96 by
            // 48 image with 24 by 24 cells gives 8 slices; leftover edge pixels are dropped.
            sliceImages = new Image[paths.length][];
            for(int index = 0; index < paths.length; index++)
                try
                {
                    image = Image.createImage(paths[index]);
                    int slice = 0;
                    int width = image.getWidth();
                    int height = image.getHeight();
                    tileWidth = getCellWidth(specialIndex);
                    tileHeight = getCellHeight(specialIndex);
                    sliceImages[index] = new Image[width / tileWidth * (height / tileHeight)];
                    for(int row = 0; row < height / tileHeight; row++)
                    {
                        for(int col = 0; col < width / tileWidth; col++)
                        {
                            Image cell = Image.createImage(tileWidth, tileHeight);
                            Graphics g = cell.getGraphics();
                            // Anchor 20 is TOP | LEFT; the negative offset moves the wanted tile
                            // to the new image's origin.
                            g.drawImage(image, -(col * tileWidth), -(row * tileHeight), 20);
                            sliceImages[index][slice] = cell;
                            slice++;
                        }

                    }

                }
                catch(IOException exception) { }

            return;

        case 2:
            // Mode 2 fills tileData and does not fill images.
            tileData = new short[paths.length][][];
            for(int index = 0; index < paths.length; index++)
                tileData[index] = loadPixelData(paths[index]);
            break;

        default:
            break;
        }

    }

    private short getTileAttribute(int row, int col, int layer, int selector)
    {

        if(getType(layer) != 1)
            return -1;
        int cell = 0;
        // With 10 columns, cell (3, 4) of the special layer starts at 3*10*3 + 4*3 = 102.
        if(layer == specialIndex)
            cell = row * getColumns(layer) * 3 + col * 3;
        else
            cell = row * getColumns(layer) * 2 + col * 2;
        // 30000 gives the image index, 30001 and 30002 the source offset x and y; unknown
        // selectors give -2, non-grid layers -1.
        switch(selector)
        {
        case 30000:
            return tiles[layer][1][cell];

        case 30001:
            return tileTable[tiles[layer][1][cell + 1]][0];

        case 30002:
            return tileTable[tiles[layer][1][cell + 1]][1];
        }
        return -2;
    }

    private static short readByte(DataInputStream in)
        throws IOException
    {

        // Unsigned, so 0 to 255 and the empty mark 255 fits.
        return (short)in.readUnsignedByte();
    }

    // little-endian 16-bit value
    private static short readShort(DataInputStream in)
        throws IOException
    {

        // Bytes 0x34 then 0x12 give 0x1234; results of 0x8000 and above turn negative after the
        // cast.
        int low = in.read();
        int high = in.read();
        if(low == -1 || high == -1)
            throw new EOFException();
        return (short)(low & 0xff | high << 8);
    }

    private static int pow(int base, int exponent)
    {

        // Powers of two use a shift; otherwise base is multiplied in exponent - 1 times: pow(3, 3)
        // = 27.
        if(base == 2)
            return 1 << exponent;
        int result = base;
        if(exponent == 0)
            return 1;
        for(int n = 0; n < exponent - 1; n++)
            result *= base;

        return result;
    }

    private short[][] loadPixelData(String path)
    {

        short data[][];
        DataInputStream in = null;
        try
        {
            in = new DataInputStream("v".getClass().getResourceAsStream(path));
            int width = readShort(in);
            int height = readShort(in);
            data = new short[2][];
            data[0] = new short[2];
            data[1] = new short[width * height];
            data[0][0] = (short)width;
            data[0][1] = (short)height;
            for(int n = 0; n < data[1].length; n++)
                data[1][n] = readShort(in);

            in.close();
        }
        catch(Exception exception)
        {
            // Any failure closes the stream and returns null, leaving that tileData entry null.
            try
            {
                in.close();
            }
            catch(Exception closeException) { }
            return null;
        }
        System.gc();
        return data;
    }

    private static void drawClipped(Graphics g, Image image, int x, int y, int srcX, int srcY, int width,
            int height)
    {

        // The clip is set to the destination tile and stays set afterwards; the whole image is
        // shifted so (srcX, srcY) lands at (x, y).
        g.setClip(x, y, width, height);
        g.drawImage(image, x - srcX, y - srcY, 20);
    }

    public Image images[];
    private short tileTable[][];
    /**
     * Per layer, row 0 is the header starting with the type and row 1 the flat cell data.
     */
    private short tiles[][][];
    /**
     * Filled only in mode 1, by image then slice index.
     */
    private Image sliceImages[][];
    /**
     * Filled only in mode 2.
     */
    private short tileData[][][];
    private String imagePaths[];
    private DataInputStream stream;
    /**
     * Layers in the file; the first entryCount are kept in tiles and the rest folded into flags.
     */
    private int totalCount;
    private int entryCount;
    private int specialIndex;
    private byte mode;
    /**
     * Set only in mode 1, from the special layer's cell size.
     */
    private short tileWidth;
    private short tileHeight;
}
