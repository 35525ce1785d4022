/*
 * Drives the running game through Phone, pressing keys and waiting for canvas states. It checks
 * GameCanvas's static menu fields, the help MessageBox, the sound byte in the Cfg record and the
 * music player's private fields read by reflection. Menu entries are the numbers of the states
 * they open, so entry() reads the state under the cursor.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

// The main menu, help, sound and music
public class MenuTest
{

    static int entry()
    {
        return GameCanvas.menuItems[GameCanvas.cursor];
    }

    @Test
    public void theMenuWrapsOverTheVisibleEntriesAndSelectOpensOne()
    {
        // Opening the mode menu (2) and backing out with its entry 90 returns to the main menu
        // with the cursor still on 2.
        Phone.toMainMenu();
        Phone.choose(2);
        Phone.choose(90);
        Phone.waitForState(1);
        assertEquals(2, entry());
        // Continue (4) shows once a game has been started
        String visible = GameCanvas.continueAvailable == 1 ? "40 3 10 12 5 4 2 " : "40 3 10 12 5 2 ";
        StringBuffer seen = new StringBuffer();
        // One down per expected entry; the last one read is 2 again, so the list wraps from its
        // end to its start.
        while(seen.length() < visible.length())
        {
            Phone.pressAction(Canvas.DOWN);
            seen.append(entry()).append(' ');
        }
        assertEquals(visible, seen.toString());
        // Up from 2 wraps to the last visible entry.
        Phone.pressAction(Canvas.UP);
        assertEquals(GameCanvas.continueAvailable == 1 ? 4 : 5, entry());
        // On a screen with room for one row, that row is the entry under the cursor, the last
        // one too
        Image image = Image.createImage(176, 220);
        Graphics graphics = image.getGraphics();
        Draw.setFont(graphics, GameCanvas.bodyFont);
        Draw.setColor(graphics, 0);
        Draw.fillRect(graphics, 0, 0, 176, 220);
        // Paints the menu into a box one body-font row high, with white text and 0x4682b4 as the
        // selection colour, through the private paintMenuItems.
        Phone.call(GameCanvas.class, "paintMenuItems", new Class[] {Graphics.class, byte[].class, int.class, int.class, int.class, int.class, int.class, int.class, int.class},
            graphics, GameCanvas.menuItems, 0, 0, 176, Draw.fontHeight(GameCanvas.bodyFont), 0xffffff, 0x4682b4, GameCanvas.visibleItemCount);
        int row[] = new int[176 * Draw.fontHeight(GameCanvas.bodyFont)];
        image.getRGB(row, 0, 176, 0, 0, 176, Draw.fontHeight(GameCanvas.bodyFont));
        boolean selected = false;
        // Any pixel in the selection colour shows the cursor row was drawn.
        for(int i = 0; i < row.length; i++)
            selected |= (row[i] & 0xffffff) == 0x4682b4;
        assertTrue(selected);
        // From 4 or 5, two downs pass 2 and land on 40, which the left soft key opens as the score
        // table; fire returns to the menu.
        Phone.pressAction(Canvas.DOWN);
        Phone.pressAction(Canvas.DOWN);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitForState(40);
        Phone.pressAction(Canvas.FIRE);
        Phone.waitForState(1);
    }

    @Test
    public void continueShowsOnlyWhileAGameCanBeContinued()
    {
        Phone.newGame(0);
        // Leaving play with the right soft key lands the cursor on Continue.
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForState(1);
        assertEquals(4, entry());
        Phone.pressAction(Canvas.UP);
        assertEquals(5, entry());
        // Seven entries: 2, 40, 3, 10, 12, 5 and 4.
        assertEquals(7, GameCanvas.visibleItemCount);
    }

    @Test
    public void helpScrollsByLineAndPageWithinTheTextAndAnyOtherKeyReturns()
    {
        Phone.toMainMenu();
        Phone.choose(3);
        Phone.waitForState(3);
        // Waits for resetAbout to reach 0 and one frame more before aboutText is read.
        Phone.waitUntil("the text", () -> Phone.number(GameCanvas.class, "resetAbout") == 0);
        Phone.frames(1);
        MessageBox text = GameCanvas.aboutText;
        Phone.pressAction(Canvas.UP);
        // scroll clamps at 0, so up at the top does nothing.
        assertEquals(0, text.topLine);
        Phone.pressAction(Canvas.DOWN);
        assertEquals(1, text.topLine);
        Phone.pressAction(Canvas.RIGHT);
        int page = text.topLine - 1;
        assertTrue(page > 5);
        Phone.pressAction(Canvas.LEFT);
        assertEquals(1, text.topLine);
        int last = -1;
        // Paging right until topLine stops changing reaches the last page, where scroll clamps to
        // the line count minus the page size.
        while(last != text.topLine)
        {
            last = text.topLine;
            Phone.pressAction(Canvas.RIGHT);
        }
        Phone.pressAction(Canvas.DOWN);
        assertEquals(last, text.topLine);
        Phone.pressAction(Canvas.FIRE);
        Phone.waitForState(1);
    }

    @Test
    public void soundTogglesItsLabelMutesTheMusicAndIsSaved()
    {
        Phone.toMainMenu();
        // Choosing 10 turns sound off: the flag, the label, the music player's mute and byte 5 of
        // the Cfg record all follow; fire on the same entry turns it back on.
        Phone.choose(10);
        assertEquals(1, GameCanvas.soundOff);
        assertEquals("Sound off", Phone.get(GameCanvas.class, "currentLabel"));
        assertTrue(((Boolean)Phone.get(AudioPlayer.class, GameCanvas.musicPlayer, "muted")).booleanValue());
        assertEquals(1, Draw.loadRecord("Cfg")[5]);
        Phone.pressAction(Canvas.FIRE);
        assertEquals(0, GameCanvas.soundOff);
        assertEquals("Sound on", Phone.get(GameCanvas.class, "currentLabel"));
        assertFalse(((Boolean)Phone.get(AudioPlayer.class, GameCanvas.musicPlayer, "muted")).booleanValue());
        assertEquals(0, Draw.loadRecord("Cfg")[5]);
    }

    @Test
    public void theFiveTracksAreLoadedAndWithoutAnAmrPlayerPlayNothing()
    {
        Phone.newGame(0);
        assertEquals(5, ((Number)Phone.get(AudioPlayer.class, GameCanvas.musicPlayer, "trackCount")).intValue());
        assertEquals("0 1 2 3 4", Phone.game("musicA") + " " + Phone.game("musicB") + " " + Phone.game("musicC") + " " + Phone.game("musicD") + " " + Phone.game("musicE"));
        // No track started, so playing keeps -1.
        assertEquals(-1, ((Number)Phone.get(AudioPlayer.class, GameCanvas.musicPlayer, "playing")).intValue());
    }

}
