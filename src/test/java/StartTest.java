import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

// Job 1 and 2: the start, the splash, the language list and the menu in the chosen language
public class StartTest
{

    @Test
    public void splashLeadsToLanguageListAndChoiceToMainMenu()
    {
        Phone.start();
        Phone.waitForState(12);
        assertEquals(2, TextResources.getLanguageCount());
        Phone.pressAction(Canvas.DOWN);
        Phone.pressAction(Canvas.FIRE);
        Phone.waitForState(1);
        assertEquals("Deutsch", TextResources.getLanguage());
        assertEquals("Hilfe", TextResources.getText("mhe"));
    }

}
