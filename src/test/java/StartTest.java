import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

// The first start, the splash, the language list, the menu in the chosen language
public class StartTest
{

    @Test
    public void firstStartSeedsTheTablesAsksTheLanguageAndKeepsTheChoice()
    {
        Phone.start();
        Phone.waitForState(12);
        assertEquals(100, Phone.number(GameCanvas.class, "loadProgress"));
        assertNull(TextResources.getLanguage());
        assertEquals(2, TextResources.getLanguageCount());
        for(int mode = 0; mode < 2; mode++)
        {
            assertEquals(6, GameCanvas.scoreTables[mode].getCount());
            assertEquals(20000, new LevelSet("HiS" + mode, 6).getScore(6));
        }
        Phone.pressAction(Canvas.DOWN);
        Phone.pressAction(Canvas.FIRE);
        Phone.waitForState(1);
        assertEquals("Deutsch", TextResources.getLanguage());
        assertEquals("Hilfe", TextResources.getText("mhe"));
        // The next start reads the choice and goes to the menu without the list
        GameCanvas.selectedIndex = 0;
        assertEquals(1, ((Number)Phone.call(GameCanvas.class, "loadConfig", new Class[0])).intValue());
        assertEquals(1, GameCanvas.selectedIndex);
        // The menu entry opens the list again
        Phone.choose(12);
        Phone.waitForState(12);
        Phone.pressAction(Canvas.UP);
        Phone.pressAction(Canvas.FIRE);
        Phone.waitForState(1);
        assertEquals("English", TextResources.getLanguage());
        assertEquals("Help", TextResources.getText("mhe"));
        assertEquals(0, Draw.loadRecord("Cfg")[4]);
    }

}
