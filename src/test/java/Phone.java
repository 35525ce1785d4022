import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

// Test helper: starts the MIDlet in headless MicroEmulator inside this JVM, presses keys on the
// GameCanvas and reads the game's private state.
final class Phone
{

    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;
    static GameCanvas canvas;

    // Starts the MIDlet once per JVM and waits for the canvas
    static GameCanvas start()
    {
        if(canvas == null)
        {
            org.microemu.app.Headless.main(new String[] {"--appclassloader", "system", "Init"});
            waitUntil("the canvas", () -> GameCanvas.midlet != null && Display.getDisplay(GameCanvas.midlet).getCurrent() instanceof GameCanvas);
            canvas = (GameCanvas)Display.getDisplay(GameCanvas.midlet).getCurrent();
        }
        return canvas;
    }

    static int key(int gameAction)
    {
        return canvas.getKeyCode(gameAction);
    }

    // Presses and releases a key, then lets the frame loop handle it
    static void press(int keyCode)
    {
        canvas.keyPressed(keyCode);
        frames(2);
        canvas.keyReleased(keyCode);
        frames(1);
    }

    static void pressAction(int gameAction)
    {
        press(key(gameAction));
    }

    static void type(String digits)
    {
        for(int i = 0; i < digits.length(); i++)
            press(digits.charAt(i));
    }

    static void frames(int n)
    {
        sleep(n * 110L);
    }

    static void sleep(long ms)
    {
        try
        {
            Thread.sleep(ms);
        }
        catch(InterruptedException e)
        {
            throw new RuntimeException(e);
        }
    }

    interface Condition
    {
        boolean holds() throws Exception;
    }

    static void waitUntil(String what, Condition condition)
    {
        long end = System.currentTimeMillis() + 20000L;
        while(true)
        {
            try
            {
                if(condition.holds())
                    return;
            }
            catch(Exception e)
            {
                if(System.currentTimeMillis() > end)
                    throw new AssertionError("waiting for " + what, e);
            }
            if(System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting for " + what);
            sleep(20L);
        }
    }

    static Object get(Class type, String name)
    {
        try
        {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(null);
        }
        catch(Exception e)
        {
            throw new RuntimeException(e);
        }
    }

    static int number(Class type, String name)
    {
        return ((Number)get(type, name)).intValue();
    }

    static void set(Class type, String name, Object value)
    {
        try
        {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, value);
        }
        catch(Exception e)
        {
            throw new RuntimeException(e);
        }
    }

    static Object call(Class type, String name, Class parameters[], Object... arguments)
    {
        try
        {
            Method method = type.getDeclaredMethod(name, parameters);
            method.setAccessible(true);
            return method.invoke(null, arguments);
        }
        catch(Exception e)
        {
            throw new RuntimeException(e);
        }
    }

    // The canvas's state: 0 splash, 1 main menu, 2 play, 3 help, 5 quit, 12 language list,
    // 20 mode menu, 40 score table, 41 name entry
    static int state()
    {
        return number(GameCanvas.class, "state");
    }

    static void waitForState(int state)
    {
        waitUntil("canvas state " + state + " (now " + state() + ")", () -> state() == state);
    }

}
