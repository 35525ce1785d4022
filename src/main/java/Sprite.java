import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Frames of equal size cut from one image, row by row, painted one at a time at a position.
public final class Sprite
{

    public int frameCount;
    private Image image;
    private int frameWidth;
    private int frameHeight;
    private int columns;
    private int frame;
    private int x;
    private int y;

    public Sprite(Image image1, int width, int height)
    {
        image = image1;
        frameWidth = width;
        frameHeight = height;
        columns = image.getWidth() / width;
        frameCount = columns * (image.getHeight() / height);
    }

    // A frame outside 0 .. frameCount - 1 shows the nearest one
    public void setFrame(int n)
    {
        frame = n < 0 ? 0 : n < frameCount ? n : frameCount - 1;
    }

    public void setPosition(int x1, int y1)
    {
        x = x1;
        y = y1;
    }

    public void reset()
    {
        frame = 0;
    }

    public void paint(Graphics g)
    {
        g.drawRegion(image, (frame % columns) * frameWidth, (frame / columns) * frameHeight, frameWidth, frameHeight, 0, x, y, Graphics.TOP | Graphics.LEFT);
    }

}
