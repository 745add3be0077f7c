import javax.microedition.lcdui.Graphics;

/// An animation position
public final class SpriteAnimator
{
    // Frame data
    public int typeIndex = 0, frame = 0; public boolean visible;

    // Animation progress
    public int cycle = 0, cycleLength = 0, tickLength = 0, tick = 0;

    /// Constructor
    public SpriteAnimator(int typeIn)
    {
        typeIndex = typeIn; visible = true;
    }

    public int originX, originY;

    /// Reset the animation
    public final void setFrame(int frameIn)
    {
        frame = frameIn;
        // Both lengths start at zero, so call this before advance.
        cycleLength = GameScreen.spriteSets[typeIndex].getFrameIndex(frame);
        cycle = 0;
        tickLength = GameScreen.spriteSets[typeIndex].getCount(frame);
        tick = 0;
    }
    
    /// Next frame in animation
    public final void advance()
    {
        // Each cycle step lasts tickLength + 1 calls. With tickLength 2, tick runs 0, 1, 2 before
        // the step.
        if ( tick >= tickLength )
        {
            // Next anim. frame
            if ( ++cycle >= cycleLength )
                dispose();
            tick = 0;
        }
        else
        {
            // Delay next anim. proc.
            ++tick;
        }
    }
    
    /// Check if reached the end
    public final boolean isAtEnd()
    {
        if ( cycle >= (cycleLength - 1) )
            return true;
        else return false;
    }

    /// Looping; types 11 to 18 hold on their last frame
    private void dispose()
    {
        if ( typeIndex < 11 || typeIndex > 18 )
            cycle = 0;
        else cycle = cycleLength - 1;
    }

    /// Draw
    public final void paint( int x, int y, Graphics g )
    {
        // Do not draw when hidden
        if ( visible == false )
            return;
        // Every animator of this type shares the sprite set, so sequence and frame are set again
        // on each paint.
        GameScreen.spriteSets[typeIndex].currentSeq = frame;
        GameScreen.spriteSets[typeIndex].setFrame(cycle);
        GameScreen.spriteSets[typeIndex].paint( x, y );
    }
}
