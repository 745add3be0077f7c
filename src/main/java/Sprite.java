import javax.microedition.lcdui.Graphics;

/// An animation position
public final class Sprite
{
    // Sprite set and sequence
    public int type = 0, sequence = 0; public boolean visible;

    // Animation progress
    public int cycle = 0, cycleLength = 0, tickLength = 0, tick = 0;

    /// Constructor
    public Sprite(int typeIn)
    {
        type = typeIn; visible = true;
    }

    // Tile of a capture animation cell; mode is set by the capture code and read nowhere
    public int tileX, tileY, mode;

    /// Reset the animation
    public final void setSequence(int sequenceIn)
    {
        sequence = sequenceIn;
        // Both lengths start at zero, so call this before doAnim.
        cycleLength = GameScreen.spriteSets[type].getFrameCount(sequence);
        cycle = 0;
        tickLength = GameScreen.spriteSets[type].getCount(sequence);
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
                loopOrHold();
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
    private void loopOrHold()
    {
        if ( type < 11 || type > 18 )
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
        GameScreen.spriteSets[type].currentSeq = sequence;
        GameScreen.spriteSets[type].setFrame(cycle);
        GameScreen.spriteSets[type].paint( x, y );
    }
}
