/*
 * Holds one image region and the grid of frames laid over it, and copies a single frame to the
 * screen's Graphics with an optional transform.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One image, or one region of a shared image, cut into equal frames: x across and y down.
 */
public class Sprite
{
    public int width;
    public int height;
    public Image image;
    public int index;
    public int imageIndex;
    // 1 marks a tile set: 16-pixel tiles stacked in one column.
    public int type;
    // How many drawn variants each frame has: 2, 4 or 8 (see GameScreen.drawMap).
    public int depth;
    private GameScreen screen;
    private int srcX;
    private int srcY;
    private int columns;

    public Sprite(GameScreen screen, int w, int h, int x, int y, int type, int depth, Image image, int srcX, int srcY, boolean hasMask, int index, int imageIndex, boolean flipH)
    {
        // MIDP images carry their own transparency, so hasMask needs nothing more here.
        this.screen = screen;
        // x and y are the counts across and down and must be at least 1. The frame size is the
        // region size divided by them, so a 64 by 32 region with x 4 and y 2 has 16-pixel frames.
        this.columns = x;
        this.width = w / x;
        this.height = h / y;
        this.type = type;
        // depth arrives as a power of two: 1, 2 and 3 give 2, 4 and 8.
        this.depth = 1 << depth;
        this.image = image;
        this.srcX = srcX;
        this.srcY = srcY;
        this.index = index;
        this.imageIndex = imageIndex;
    }

    public void drawFrame(int x, int y, int frame, int variant)
    {
        drawAt(x, y, frame, variant);
    }

    public void drawAt(int x, int y, int frame, int variant)
    {
        // Variants 0 to 7 are the MIDP transforms: 0 as it is, the others mirrored or turned.
        screen.graphics.drawRegion(image, srcX + frame % columns * width, srcY + frame / columns * height, width, height, variant, x, y, Graphics.TOP | Graphics.LEFT);
    }
}
