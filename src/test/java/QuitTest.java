import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

// Quit paints the screen black, saves the settings and ends the MIDlet
public class QuitTest
{

    @Test
    public void quitBlacksTheScreenSavesTheSettingsAndEndsTheMidlet() throws Exception
    {
        Phone.toMainMenu();
        while(GameCanvas.menuItems[GameCanvas.cursor] != 5)
            Phone.pressAction(Canvas.UP);
        // The header above the entries is not black while the menu shows
        assertEquals(0x4682b4, Phone.screen(88, 16));
        Phone.canvas.keyPressed(Phone.key(Canvas.FIRE));
        Phone.waitUntil("a black screen", () -> Phone.screen(88, 16) == 0);
        GameCanvas.thread.join(5000L);
        assertFalse(GameCanvas.thread.isAlive());
        assertEquals(5, Phone.state());
        assertNotNull(Draw.loadRecord("Cfg"));
        assertFalse(org.microemu.MIDletBridge.getCurrentMIDlet() instanceof Init);
    }

}
