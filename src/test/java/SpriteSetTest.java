import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Image;

import org.junit.Test;

import com.nokia.mid.ui.DirectUtils;

/** SpriteSet's drawing: a part's own flip combined with its frame's flip. */
public class SpriteSetTest {

    @Test
    public void partMirroredInAFrameFlippedBothWaysIsFlippedVertically() throws Exception {
        // the emulator's device makes the images
        Phone.start();
        // a 2 x 2 image: red, green over blue, white
        GameScreen.img = new Image[] {Image.createRGBImage(new int[] {0xFFFF0000, 0xFF00FF00, 0xFF0000FF,
                0xFFFFFFFF}, 2, 2, false)};
        Image screen = Image.createImage(8, 8);
        GameScreen.g = screen.getGraphics();
        GameScreen.dg = DirectUtils.getDirectGraphics(GameScreen.g);
        SpriteSet set = new SpriteSet();
        // one sequence flipped both ways (3), one step on sprite 0, whose one part (the whole image)
        // is mirrored (1)
        set.setData(new short[][] {{0, 0, 1, 0, 0}}, new short[][] {{1, 3}}, new byte[][] {{0, 0, 0, 1, 0, 0}},
                new short[][] {{1, 2, 2}}, new short[][] {{0, 0, 2, 2}});
        set.paint(2, 2);
        int[] pixels = new int[4];
        screen.getRGB(pixels, 0, 2, 2, 2, 2, 2);
        assertEquals("blue", 0x0000FF, pixels[0] & 0xFFFFFF);
        assertEquals("white", 0xFFFFFF, pixels[1] & 0xFFFFFF);
        assertEquals("red", 0xFF0000, pixels[2] & 0xFFFFFF);
        assertEquals("green", 0x00FF00, pixels[3] & 0xFFFFFF);
    }
}
