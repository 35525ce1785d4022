/*
 * Starts the MIDlet, presses the right soft key on the splash, and checks that the game thread
 * ends within five seconds, state stays 0 and the MIDlet has ended.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

// The right soft key on the splash exits
public class SplashExitTest
{

    @Test
    public void theRightSoftKeyOnTheSplashEndsTheMidlet() throws Exception
    {
        Phone.start();
        Phone.canvas.keyPressed(Phone.RIGHT_SOFT);
        GameCanvas.thread.join(5000L);
        assertFalse(GameCanvas.thread.isAlive());
        assertEquals(0, Phone.state());
        assertFalse(org.microemu.MIDletBridge.getCurrentMIDlet() instanceof Init);
    }

}
