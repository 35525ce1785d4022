import javax.microedition.lcdui.Canvas;

// Reads the keys: the canvas's game actions and the keypad, the two soft keys, and the
// directions held down.
public final class Flags
{

    // The held directions as bits: up 1, down 2, left 4, right 8
    public static int pressed;
    private static Canvas canvas;

    public static void init(Canvas canvas1)
    {
        canvas = canvas1;
    }

    public static void press(int key)
    {
        pressed |= direction(key);
    }

    public static void release(int key)
    {
        pressed &= ~direction(key);
    }

    private static int direction(int key)
    {
        if(isUp(key))
            return 1;
        if(isDown(key))
            return 2;
        if(isLeft(key))
            return 4;
        return isRight(key) ? 8 : 0;
    }

    private static int gameAction(int key)
    {
        try
        {
            return canvas.getGameAction(key);
        }
        catch(Exception e)
        {
            return 0;
        }
    }

    public static boolean isUp(int key)
    {
        return key == Canvas.KEY_NUM2 || gameAction(key) == Canvas.UP;
    }

    public static boolean isDown(int key)
    {
        return key == Canvas.KEY_NUM8 || gameAction(key) == Canvas.DOWN;
    }

    public static boolean isLeft(int key)
    {
        return key == Canvas.KEY_NUM4 || gameAction(key) == Canvas.LEFT;
    }

    public static boolean isRight(int key)
    {
        return key == Canvas.KEY_NUM6 || gameAction(key) == Canvas.RIGHT;
    }

    public static boolean isFire(int key)
    {
        return key == Canvas.KEY_NUM5 || gameAction(key) == Canvas.FIRE;
    }

    // The left soft key
    public static boolean isSelect(int key)
    {
        return key == -6;
    }

    // The right soft key
    public static boolean isBack(int key)
    {
        return key == -7;
    }

}
