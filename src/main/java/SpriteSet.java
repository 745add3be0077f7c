/**
 * Plays frames from shared tables. Each frame takes 5 shorts in frameData[seq]: x, y, a count
 * value, flip and sprite index.
 */
public final class SpriteSet
{

    public SpriteSet()
    {

        // Starts on sequence 0 and frame 0, enabled, with zero offset.
        reset(0, 0, true);
    }

    public final void setData(short frameData[][], short frameInfo[][], byte spriteBytes[][], short sizes[][], short clipRects[][])
    {

        this.frameData = frameData;
        this.frameInfo = frameInfo;
        this.spriteBytes = spriteBytes;
        this.sizes = sizes;
        this.clipRects = clipRects;
    }

    private void reset(int i, int j, boolean flag)
    {

        currentSeq = 0;
        enabled = flag;
        setOffset(i, j);
        resetFrame();
    }

    private void setOffset(int i, int j)
    {

        offsetX = i;
        offsetY = j;
    }

    /**
     * There is no range check. The frame is multiplied by 5 to index frameData.
     */
    public final void setFrame(int i)
    {

        currentFrame = (short)i;
    }

    public final int getFrameIndex(int i)
    {

        return frameInfo[i][0];
    }

    private void resetFrame()
    {

        currentFrame = 0;
    }

    public final short getCount(int i)
    {

        // Uses the third short of the sequence's first frame, minus one.
        return (short)(frameData[i][2] - 1);
    }

    public final void paint(int i, int j)
    {

        if(!enabled)
            return;
        short frame = currentFrame;
        short frameX = frameData[currentSeq][frame * 5 + 0];
        short frameY = frameData[currentSeq][frame * 5 + 1];
        short spriteIndex = frameData[currentSeq][frame * 5 + 4];
        // The frame flip is ORed with the sequence flip. Bit 1 mirrors horizontally and bit 2
        // vertically.
        int flip = frameData[currentSeq][frame * 5 + 3] | frameInfo[currentSeq][1];
        byte parts[] = spriteBytes[spriteIndex];
        short size[] = sizes[spriteIndex];
        short partCount = size[0];
        short spriteWidth = size[1];
        short spriteHeight = size[2];
        int i2 = 0;
        int j2 = 0;
        int transform = 0;
        int j3 = 0;
        int k3 = 0;
        int count = partCount;
        for(int i5 = 0; i5 < count; i5++)
        {
            // Each part is 6 bytes, and byte 0 is not read here. Positions are signed, from -128
            // to 127.
            byte imageIndex = parts[i5 * 6 + 1];
            byte clipIndex = parts[i5 * 6 + 2];
            byte partFlip = parts[i5 * 6 + 3];
            byte partX = parts[i5 * 6 + 4];
            byte partY = parts[i5 * 6 + 5];
            short clipX = clipRects[clipIndex][0];
            short clipY = clipRects[clipIndex][1];
            short clipWidth = clipRects[clipIndex][2];
            short clipHeight = clipRects[clipIndex][3];
            int dx = partX;
            int dy = partY;
            switch(flip)
            {
            case 1: // '\001'
                // Mirroring keeps the part inside the sprite box. With width 40, partX 5 and clip
                // width 10, dx is 25.
                dx = (spriteWidth - partX) - clipWidth;
                break;
            case 2: // '\002'
                dy = (spriteHeight - partY) - clipHeight;
                break;
            case 3: // '\003'
                dx = (spriteWidth - partX) - clipWidth;
                dy = (spriteHeight - partY) - clipHeight;
                break;
            }
            int screenX = dx + (offsetX + i + frameX);
            int screenY = dy + (offsetY + j + frameY);
            // Parts lying wholly outside the 128x128 area are skipped.
            if(screenX < 128 && screenY < 128 && screenX + clipWidth > 0 && screenY + clipHeight > 0)
            {
                // combine the frame's flip with the part's own flip
                // Each bit is one flip, so equal flips cancel, 0 keeps the other, and two different
                // flips apply both: 1 and 2 give 3, 3 and 1 give 2.
                int combinedFlip = flip ^ partFlip;
                switch(combinedFlip)
                {
                case 0: // '\0'
                    transform = 0;
                    break;
                case 1: // '\001'
                    transform = 8192;
                    break;
                case 2: // '\002'
                    transform = 16384;
                    break;
                case 3: // '\003'
                    transform = 180;
                    break;
                }
                GameScreen.drawImagePart(GameScreen.img[imageIndex], clipX, clipY, clipWidth, clipHeight, screenX, screenY, transform);
            }
        }

    }

    public int currentSeq;
    public int offsetX;
    public int offsetY;
    public boolean enabled;
    private short frameData[][];
    private short frameInfo[][];
    private byte spriteBytes[][];
    private short sizes[][];
    private short clipRects[][];
    private short currentFrame;
}
