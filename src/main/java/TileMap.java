import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Loads a tile map from a binary resource and draws its 24x24 tiles. Each layer has a header in
 * tiles[layer][0]: grid layers are [1, anchor, cell size, grid size] and type 2 layers are [2,
 * anchor, size], each value an index into tileTable.
 */
public final class TileMap
{

    public TileMap(byte mode)
    {

        this.mode = mode;
    }

    public final void load(String s, int i, int j, int k)
    {

        try
        {
            // The special layer must be one of the parsed layers, and at most 15 layers may fold
            // into it. Their flags are bits 0 to 14, which sum to at most 32767 and so fit in a
            // short.
            if(i - j > 15 || k >= j || i < 0 || j < 0 || k < 0)
                throw new IllegalArgumentException();
            specialIndex = k;
            totalCount = i;
            entryCount = j;
            stream = new DataInputStream(getClass().getResourceAsStream(s));
            stream.skipBytes(10);
            int i1 = (int)readByte(stream);
            imagePaths = new String[i1];
            for(int j1 = 0; j1 < i1; j1++)
            {
                String s1 = "";
                stream.skipBytes(1);
                // The name length counts 16-bit little-endian characters, not bytes.
                int k1 = (int)readByte(stream);
                stream.skipBytes(6);
                for(int l1 = 0; l1 < k1; l1++)
                    s1 = String.valueOf(s1) + (char)readShort(stream);

                String path;
                switch(mode)
                {

                default:
                    path = "/" + s1 + ".png";
                    break;

                case 2: // '\002'
                    path = "/" + s1 + ".pixels";
                    break;
                }
                imagePaths[j1] = path;
            }

            // Shared table of (x, y) pairs. Layer headers and cells store indices into it rather
            // than the pairs themselves.
            int k2 = (int)readShort(stream);
            tileTable = new short[k2][2];
            for(int l2 = 0; l2 < tileTable.length; l2++)
            {
                tileTable[l2][0] = readShort(stream);
                tileTable[l2][1] = readShort(stream);
            }

            stream.skip(1L);
            tiles = new short[entryCount][][];
            for(int i3 = 0; i3 < entryCount; i3++)
            {
                int j3 = (int)readByte(stream);
                tiles[i3] = new short[2][];
                // A high nibble of 0x20 marks a grid layer and 0x40 a type 2 layer. Any other kind
                // leaves both arrays of that layer null.
                if((j3 & 0xf0) == 32)
                {
                    tiles[i3][0] = new short[4];
                    tiles[i3][0][0] = 1;
                    for(int k3 = 0; k3 < 3; k3++)
                        tiles[i3][0][k3 + 1] = readShort(stream);

                    int j4 = readShort(stream);
                    if(i3 == specialIndex)
                    {
                        // The special layer uses 3 shorts per cell (tile, source-offset index,
                        // flag bits), so cell n starts at 3n. The flags start at 0.
                        tiles[i3][1] = new short[3 * j4];
                        int l4 = 0;
                        for(int i5 = 0; i5 < j4; i5++)
                        {
                            stream.skip(1L);
                            tiles[i3][1][l4++] = (short)readByte(stream);
                            tiles[i3][1][l4++] = readShort(stream);
                            tiles[i3][1][l4++] = 0;
                        }

                    } else
                    {
                        // Other grid layers use 2 shorts per cell, so cell n starts at 2n.
                        tiles[i3][1] = new short[2 * j4];
                        int i4 = 0;
                        for(int j5 = 0; j5 < j4; j5++)
                        {
                            stream.skip(1L);
                            tiles[i3][1][i4++] = (short)readByte(stream);
                            tiles[i3][1][i4++] = readShort(stream);
                        }

                    }
                    continue;
                }
                if((j3 & 0xf0) != 64)
                    continue;
                tiles[i3][0] = new short[3];
                tiles[i3][0][0] = 2;
                for(int l3 = 0; l3 < 2; l3++)
                    tiles[i3][0][l3 + 1] = readShort(stream);

                int k4 = readShort(stream);
                tiles[i3][1] = new short[4 * k4];
                int j5 = 0;
                for(int l5 = 0; l5 < k4; l5++)
                {
                    stream.skip(1L);
                    tiles[i3][1][j5++] = (short)readByte(stream);
                    tiles[i3][1][j5++] = readShort(stream);
                    tiles[i3][1][j5++] = readShort(stream);
                    tiles[i3][1][j5++] = readShort(stream);
                }

            }

            // remaining layers are folded into bit flags of the special layer
            for(int j2 = 0; j2 < totalCount - entryCount; j2++)
            {
                stream.skip(7L);
                int l1 = (int)readShort(stream);
                for(int i2 = 0; i2 < l1; i2++)
                {
                    stream.skip(1L);
                    int i4 = (int)readByte(stream);
                    // In a folded layer 255 means empty, and any other value sets bit j2. A cell
                    // present in folded layers 0 and 2 gets 1 + 4 = 5.
                    if(i4 != 255)
                        tiles[specialIndex][1][i2 * 3 + 2] += pow(2, j2);
                    stream.skip(2L);
                }

            }

            // Images are loaded only after parsing, because mode 1 slices them by the special
            // layer's cell size.
            loadByMode(imagePaths);
            System.gc();
        }
        catch(IllegalArgumentException illegalargumentexception)
        {
            illegalargumentexception.printStackTrace();
        }
        catch(Exception exception)
        {
            // Any other failure, including a missing resource, is swallowed and leaves the map
            // partly loaded.
            System.out.println("fuck, call RB");
        }
        finally
        {
            try
            {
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
    public final boolean isBlocked(int i, int j)
    {

        if(i >= 0 && j >= 0 && i < GameScreen.mapHeight / 24 && j < GameScreen.mapWidth / 24)
        {
            int k = i * getColumns(2) * 2 + j * 2;
            int l;
            if((l = tiles[2][1][k]) == 255)
                return false;
            return true;
        }
        return true;
    }

    /**
     * For a grid layer this is the cell pair's x times the grid pair's y, so 24 * 20 gives 480.
     * Type 2 layers return their stored size, and other types return -1.
     */
    public final short getWidth(int i)
    {

        switch(getType(i))
        {
        default:
            return -1;

        case 1: // '\001'
            return (short)(getCellWidth(i) * getColumns(i));

        case 2: // '\002'
            return tileTable[tiles[i][0][2]][0];
        }
    }

    public final short getHeight(int i)
    {

        switch(getType(i))
        {
        default:
            return -1;

        case 1: // '\001'
            return (short)(getCellHeight(i) * getRows(i));

        case 2: // '\002'
            return tileTable[tiles[i][0][2]][1];
        }
    }

    /**
     * header[3] indexes the grid-size pair. Non-grid layers get -1.
     */
    private short getRows(int i)
    {

        if(getType(i) == 1)
            return tileTable[tiles[i][0][3]][0];
        else
            return -1;
    }

    private short getColumns(int i)
    {

        if(getType(i) == 1)
            return tileTable[tiles[i][0][3]][1];
        else
            return -1;
    }

    private short getCellWidth(int i)
    {

        if(getType(i) == 1)
            return tileTable[tiles[i][0][2]][0];
        else
            return -1;
    }

    private short getCellHeight(int i)
    {

        if(getType(i) == 1)
            return tileTable[tiles[i][0][2]][1];
        else
            return -1;
    }

    private short getType(int i)
    {

        return tiles[i][0][0];
    }

    private short getAnchorX(int i)
    {

        return tileTable[tiles[i][0][1]][0];
    }

    private short getAnchorY(int i)
    {

        return tileTable[tiles[i][0][1]][1];
    }

    /**
     * Anchors and view are in map pixels, and subtracting the origin gives screen pixels. With
     * viewY - anchorY = 50 and viewHeight 128, rows run from 50/24 = 2 up to 178/24 + 1 = 8.
     */
    public final void draw(Graphics g, int layer, int originX, int originY, int viewX,
            int viewY, int viewWidth, int viewHeight)
    {
        int gx = viewX - originX;
        int gy = viewY - originY;
        int startRow = 0;
        short anchorY = getAnchorY(layer);
        short anchorX = getAnchorX(layer);
        int endRow;
        if(anchorY < viewY)
        {
            startRow = (viewY - anchorY) / 24;
            endRow = (viewY - anchorY + viewHeight) / 24 + 1;
        } else
        {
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
                // 255 marks an empty cell. The selectors 30000 to 30002 return the image index and
                // the source x and y.
                if((curTile = getTileAttribute(row, col, layer, 30000)) != 255)
                    drawClipped(g, images[curTile], x - gx, y - gy, getTileAttribute(row, col, layer, 30001), getTileAttribute(row, col, layer, 30002), 24, 24);
                x += 24;
            }
            // x returns to the first visible column for each row.
            x = startX;
            y += 24;
        }
    }

    private void loadImages(String paths[])
    {

        images = new Image[paths.length];
        for(int i = 0; i < paths.length; i++)
            try
            {
                images[i] = Image.createImage(paths[i]);
            }
            catch(IOException ioexception)
            {
                System.out.println((new StringBuffer()).append("read image error : ").append(paths[i]).toString());
            }

    }

    /**
     * Mode 0 loads PNG images. Mode 1 also cuts each image into cell-sized slices in row-major
     * order. Mode 2 keeps raw pixel arrays and creates no Image. A failed slice leaves that entry
     * null.
     */
    private void loadByMode(String paths[])
    {

        Image image;
        switch(mode)
        {
        case 0: // '\0'
            loadImages(paths);
            return;

        case 1: // '\001'
            loadImages(paths);
            sliceImages = new Image[paths.length][];
            for(int j = 0; j < paths.length; j++)
                try
                {
                    image = Image.createImage(paths[j]);
                    int i = 0;
                    int width = image.getWidth();
                    int height = image.getHeight();
                    tileWidth = getCellWidth(specialIndex);
                    tileHeight = getCellHeight(specialIndex);
                    // A 96x48 image with 24x24 cells gives 4 * 2 = 8 slices.
                    sliceImages[j] = new Image[width / tileWidth * (height / tileHeight)];
                    for(int k = 0; k < height / tileHeight; k++)
                    {
                        for(int l = 0; l < width / tileWidth; l++)
                        {
                            Image image1 = Image.createImage(tileWidth, tileHeight);
                            Graphics g = image1.getGraphics();
                            g.drawImage(image, -(l * tileWidth), -(k * tileHeight), 20);
                            sliceImages[j][i] = image1;
                            i++;
                        }

                    }

                }
                catch(IOException ioexception1) { }

            return;

        case 2: // '\002'
            tileData = new short[paths.length][][];
            for(int i1 = 0; i1 < paths.length; i1++)
                tileData[i1] = loadPixelData(paths[i1]);
            break;

        default:
            break;
        }

    }

    /**
     * Returns -1 for non-grid layers and -2 for an unknown selector.
     */
    private short getTileAttribute(int i, int j, int k, int l)
    {

        if(getType(k) != 1)
            return -1;
        int i1 = 0;
        if(k == specialIndex)
            i1 = i * getColumns(k) * 3 + j * 3;
        else
            i1 = i * getColumns(k) * 2 + j * 2;
        switch(l)
        {
        case 30000:
            return tiles[k][1][i1];

        case 30001:
            return tileTable[tiles[k][1][i1 + 1]][0];

        case 30002:
            return tileTable[tiles[k][1][i1 + 1]][1];
        }
        return -2;
    }

    private static short readByte(DataInputStream datainputstream)
        throws IOException
    {

        return (short)datainputstream.readUnsignedByte();
    }

    // little-endian 16-bit value
    private static short readShort(DataInputStream datainputstream)
        throws IOException
    {

        // The low byte comes first, so 0x34 0x12 gives 0x1234. Values above 0x7FFF come back
        // negative.
        int i = datainputstream.read();
        int j = datainputstream.read();
        if(i == -1 || j == -1)
            throw new EOFException();
        return (short)(i & 0xff | j << 8);
    }

    /**
     * Base 2 uses a shift. Otherwise it multiplies, so pow(3, 3) = 27 and any exponent 0 gives 1.
     */
    private static int pow(int i, int j)
    {

        if(i == 2)
            return 1 << j;
        int k = i;
        if(j == 0)
            return 1;
        for(int l = 0; l < j - 1; l++)
            k *= i;

        return k;
    }

    /**
     * The layout is width and height, then width*height little-endian shorts. data[0] holds
     * {width, height}, and any failure returns null.
     */
    private short[][] loadPixelData(String s)
    {

        Object obj = null;
        short data[][];
        DataInputStream datainputstream = null;
        try
        {
            datainputstream = new DataInputStream("v".getClass().getResourceAsStream(s));
            int i = (int)readShort(datainputstream);
            int j = (int)readShort(datainputstream);
            data = new short[2][];
            data[0] = new short[2];
            data[1] = new short[i * j];
            data[0][0] = (short)i;
            data[0][1] = (short)j;
            for(int k = 0; k < data[1].length; k++)
                data[1][k] = readShort(datainputstream);

            datainputstream.close();
        }
        catch(Exception exception)
        {
            try
            {
                datainputstream.close();
            }
            catch(Exception exception1) { }
            return null;
        }
        System.gc();
        return data;
    }

    private static void drawClipped(Graphics g, Image image, int i, int j, int k, int l, int i1,
            int j1)
    {

        // The clip stays set to this cell after the call.
        g.setClip(i, j, i1, j1);
        g.drawImage(image, i - k, j - l, 20);
    }

    public Image images[];
    private short tileTable[][];
    private short tiles[][][];
    private Image sliceImages[][];
    private short tileData[][][];
    private String imagePaths[];
    private DataInputStream stream;
    private int totalCount;
    private int entryCount;
    private int specialIndex;
    private byte mode;
    private short tileWidth;
    private short tileHeight;
}
