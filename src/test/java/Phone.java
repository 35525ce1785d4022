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

    // From the start or any screen to the main menu, choosing the default language when asked
    static void toMainMenu()
    {
        start();
        waitUntil("the end of the splash", () -> state() != 0);
        for(int tries = 0; state() != 1 && tries < 5; tries++)
            if(state() == 20)
                choose(90);
            else
                press(state() == 40 || state() == 12 || state() == 3 ? key(Canvas.FIRE) : RIGHT_SOFT);
        waitForState(1);
    }

    // Moves the menu cursor to the entry that opens state target, and opens it
    static void choose(int target)
    {
        byte items[] = (byte[])get(GameCanvas.class, state() == 20 ? "modeItems" : "menuItems");
        for(int tries = 0; items[GameCanvas.cursor] != target && tries < items.length; tries++)
            pressAction(Canvas.DOWN);
        pressAction(Canvas.FIRE);
    }

    // A new game of mode 0 or 1 from the main menu, past the pause box and the intro, with the
    // player on the outline
    static void newGame(int mode)
    {
        toMainMenu();
        choose(2);
        waitForState(20);
        choose(mode);
        waitForState(2);
        waitUntil("the pause box", () -> game("state") == 7);
        pressAction(Canvas.FIRE);
        waitUntil("play", () -> game("state") == 1);
    }

    // Puts a sparx on the outline just before the player, heading for it
    static void catchPlayer()
    {
        short enemyPos[][] = (short[][])get(QixGame.class, "enemyPos");
        byte sparxDir[] = (byte[])get(QixGame.class, "sparxDir");
        enemyPos[0][0] = (short)(game("playerX") - 4);
        enemyPos[0][1] = (short)game("playerY");
        sparxDir[0] = 0;
    }

    // Lets the sparx catch the player until the game is over
    static void loseAllLives()
    {
        while(state() == 2)
        {
            waitUntil("play", () -> state() != 2 || game("state") == 1 || game("state") == 7);
            if(state() == 2 && game("state") == 7)
                pressAction(Canvas.FIRE);
            else
            if(state() == 2)
            {
                catchPlayer();
                waitUntil("death", () -> game("state") != 1);
                waitUntil("the death's end", () -> game("state") != 3);
            }
        }
    }

    static int game(String field)
    {
        return number(QixGame.class, field);
    }

    // Holds a key down until the condition holds
    static void hold(int gameAction, Condition condition)
    {
        int keyCode = key(gameAction);
        canvas.keyPressed(keyCode);
        try
        {
            waitUntil("a move " + gameAction, condition);
        }
        finally
        {
            canvas.keyReleased(keyCode);
        }
    }

    // Keeps the qix from chasing and moving, and puts them, with the history of places that the
    // trail is tested against, in the top corners, so that a cut is not cut short
    static void stillQix()
    {
        set(QixGame.class, "chaseDelay", new byte[] {127, 127});
        set(QixGame.class, "tickRate", new Integer(0));
        short qix[][][] = (short[][][])get(QixGame.class, "qixSegments");
        short history[][][][] = (short[][][][])get(QixGame.class, "qixTrails");
        for(int q = 0; q < 2; q++)
            for(int end = 0; end < 2; end++)
            {
                qix[q][end][0] = (short)(q == 0 ? 10 + end : game("fieldWidth") - 12 + end);
                qix[q][end][1] = 20;
                for(int t = 0; t < 4; t++)
                {
                    history[q][t][end][0] = qix[q][end][0];
                    history[q][t][end][1] = qix[q][end][1];
                }
            }
    }

    // Draws a box of side steps * 5 from the player's place on the bottom line: up, right, down
    static void cutBox(int steps)
    {
        stillQix();
        int x = game("playerX");
        int y = game("playerY");
        hold(Canvas.UP, () -> game("playerY") <= y - steps * 5);
        hold(Canvas.RIGHT, () -> game("playerX") >= x + steps * 5);
        hold(Canvas.DOWN, () -> game("state") != 0);
        frames(1);
    }

    // The pixel at (x, y) of the phone's screen as the emulator last painted it
    static int screen(int x, int y)
    {
        try
        {
            Object display = org.microemu.device.DeviceFactory.getDevice().getDeviceDisplay();
            Field context = display.getClass().getDeclaredField("context");
            context.setAccessible(true);
            org.microemu.device.MutableImage image = ((org.microemu.EmulatorContext)context.get(display)).getDisplayComponent().getDisplayImage();
            return ((java.awt.image.BufferedImage)((org.microemu.device.j2se.J2SEMutableImage)image).getImage()).getRGB(x, y) & 0xffffff;
        }
        catch(Exception e)
        {
            throw new RuntimeException(e);
        }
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

    // Taps the keys, each shorter than a frame, so that a digit that is also a direction does not
    // move the player
    static void type(String digits)
    {
        for(int i = 0; i < digits.length(); i++)
        {
            canvas.keyPressed(digits.charAt(i));
            canvas.keyReleased(digits.charAt(i));
            frames(2);
        }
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
        return get(type, null, name);
    }

    // A field of an object
    static Object get(Class type, Object object, String name)
    {
        try
        {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(object);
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
