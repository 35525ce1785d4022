import javax.microedition.lcdui.Display;

// The sound switch of the device, kept with its display. The game creates it and turns it on;
// nothing else asks it.
public final class SoundManager
{

    private static boolean enabled;
    private Display display;

    public SoundManager(Display display1)
    {
        display = display1;
    }

    public static void setEnabled(boolean on)
    {
        enabled = on;
    }

}
