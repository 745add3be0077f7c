/*
 * Draws the current frame of a sprite animation by stacking parts cut from images held by
 * GameScreen. setData must be called before paint. paint reads a five-short frame record, then
 * each six-byte part of the sprite that frame names, and then each part's source rectangle. A flip
 * from the frame and its sequence mirrors part positions inside the sprite box and is combined
 * with each part's own flip to pick the draw transform. Parts wholly outside a 128 by 128 area are
 * skipped.
 */
import com.nokia.mid.ui.DirectGraphics;

public final class SpriteSet
{

    public SpriteSet()
    {

        // A new set starts enabled, at sequence 0 and frame 0, with no offset.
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

    private void reset(int x, int y, boolean enable)
    {

        currentSeq = 0;
        enabled = enable;
        setOffset(x, y);
        resetFrame();
    }

    private void setOffset(int x, int y)
    {

        offsetX = x;
        offsetY = y;
    }

    public final void setFrame(int frame)
    {

        currentFrame = (short)frame;
    }

    /**
     * Index 0 of a sequence's frameInfo row is returned here, and index 1 is ORed into the flip in
     * paint.
     */
    public final int getFrameCount(int seq)
    {

        return frameInfo[seq][0];
    }

    private void resetFrame()
    {

        currentFrame = 0;
    }

    /**
     * Index 2 of the row is the third value of frame 0's record.
     */
    public final short getCount(int seq)
    {

        return (short)(frameData[seq][2] - 1);
    }

    public final void paint(int x, int y)
    {

        // While disabled nothing is drawn, and the frame and data are kept.
        if(!enabled)
            return;
        short frame = currentFrame;
        // Frame records are five shorts: x, y, a third value not read here, flip and sprite index,
        // so frame 2 starts at 10.
        short frameX = frameData[currentSeq][frame * 5 + 0];
        short frameY = frameData[currentSeq][frame * 5 + 1];
        short spriteIndex = frameData[currentSeq][frame * 5 + 4];
        // OR, not XOR: a frame flip of 1 in a sequence with flip 2 gives 3, both mirrors.
        int flip = frameData[currentSeq][frame * 5 + 3] | frameInfo[currentSeq][1];
        byte parts[] = spriteBytes[spriteIndex];
        short size[] = sizes[spriteIndex];
        // The sizes row holds the part count, then the sprite box width and height used for
        // mirroring.
        short partCount = size[0];
        short spriteWidth = size[1];
        short spriteHeight = size[2];
        int transform = 0;
        for(int part = 0; part < partCount; part++)
        {
            // Byte 0 of each six-byte part is skipped; partX and partY are signed.
            byte imageIndex = parts[part * 6 + 1];
            byte clipIndex = parts[part * 6 + 2];
            byte partFlip = parts[part * 6 + 3];
            byte partX = parts[part * 6 + 4];
            byte partY = parts[part * 6 + 5];
            short clipX = clipRects[clipIndex][0];
            short clipY = clipRects[clipIndex][1];
            short clipWidth = clipRects[clipIndex][2];
            short clipHeight = clipRects[clipIndex][3];
            int dx = partX;
            int dy = partY;
            switch(flip)
            {
            // Mirroring keeps the part as far from the opposite edge: width 32, partX 4 and clip
            // width 10 give dx 18. Other flip values keep the plain offset.
            case 1:
                dx = (spriteWidth - partX) - clipWidth;
                break;
            case 2:
                dy = (spriteHeight - partY) - clipHeight;
                break;
            case 3:
                dx = (spriteWidth - partX) - clipWidth;
                dy = (spriteHeight - partY) - clipHeight;
                break;
            }
            int screenX = dx + (offsetX + x + frameX);
            int screenY = dy + (offsetY + y + frameY);
            // Culls against a fixed 128-pixel area.
            if(screenX < 128 && screenY < 128 && screenX + clipWidth > 0 && screenY + clipHeight > 0)
            {
                // combine the frame's flip with the part's own flip
                // Each bit is one flip, so equal flips cancel, 0 keeps the other, and two different
                // flips apply both: 1 and 2 give 3, 3 and 1 give 2.
                int combinedFlip = flip ^ partFlip;
                // A combined flip outside 0 to 3 keeps transform from an earlier part, or 0 for
                // the first.
                switch(combinedFlip)
                {
                case 0:
                    transform = 0;
                    break;
                case 1:
                    transform = DirectGraphics.FLIP_HORIZONTAL;
                    break;
                case 2:
                    transform = DirectGraphics.FLIP_VERTICAL;
                    break;
                case 3:
                    transform = DirectGraphics.ROTATE_180;
                    break;
                }
                GameScreen.drawImagePart(GameScreen.img[imageIndex], clipX, clipY, clipWidth, clipHeight, screenX, screenY, transform);
            }
        }

    }

    /**
     * Row of frameData and frameInfo used by paint; nothing checks its range.
     */
    public int currentSeq;
    public int offsetX;
    public int offsetY;
    public boolean enabled;
    private short frameData[][];
    private short frameInfo[][];
    private byte spriteBytes[][];
    private short sizes[][];
    private short clipRects[][];
    /**
     * Frame within the current sequence; setFrame stores it without a range check.
     */
    private short currentFrame;
}
