import javax.microedition.lcdui.Graphics;

/// An animation position
public final class Sprite
{
    // Frame data
    public int action = 0, frame = 0; public boolean visible;

    // Animation progress
    public int cycle = 0, cycleLength = 0, tickLength = 0, tick = 0;

    /// Constructor
    public Sprite(int typeIn)
    {
        action = typeIn; visible = true;
    }

    // Tile of a capture animation cell; mode is set by the capture code and read nowhere
    public int tileX, tileY, mode;

    /// Reset the animation
    public final void setTile(int frameIn)
    {
        frame = frameIn;
        // Both lengths start at zero, so call this before doAnim.
        cycleLength = GameScreen.spriteSets[action].getFrameCount(frame);
        cycle = 0;
        tickLength = GameScreen.spriteSets[action].getCount(frame);
        tick = 0;
    }
    
    /// Next frame in animation
    public final void doAnim()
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
    public final boolean atEnd()
    {
        if ( cycle >= (cycleLength - 1) )
            return true;
        else return false;
    }

    /// Looping; types 11 to 18 hold on their last frame
    private void dispose()
    {
        if ( action < 11 || action > 18 )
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
        GameScreen.spriteSets[action].currentSeq = frame;
        GameScreen.spriteSets[action].setFrame(cycle);
        GameScreen.spriteSets[action].paint( x, y );
    }
}
