/*
 * Checks the settings record that GameCanvas writes and reads, the TextResources lookup by
 * language, and how MessageBox wraps and pages text. The settings test saves known values, clears
 * the statics and then calls the private loadConfig. Its int result is 1 when a full record was
 * read and 0 for a short or absent one. The wrap test paints a MessageBox on an off-screen image
 * so that it builds its lines.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

// The rules that the menus, language, help and sound rest on: the settings record, the text
// lookup, the wrapping and paging of the help text
public class SettingsTest
{

    static int loadConfig()
    {
        // The private method's result comes back boxed and is read through Number.
        return ((Number)Phone.call(GameCanvas.class, "loadConfig", new Class[0])).intValue();
    }

    @Test
    public void settingsAreReadBackAndABrokenOrAbsentRecordCountsAsNone() throws Exception
    {
        Phone.toMainMenu();
        GameCanvas.selectedIndex = 1;
        GameCanvas.soundOff = 1;
        Phone.set(GameCanvas.class, "playerName", "ABC");
        Phone.call(GameCanvas.class, "saveConfig", new Class[0]);
        // The statics are cleared after the save, so the values asserted below must come from the
        // record.
        GameCanvas.selectedIndex = 0;
        GameCanvas.soundOff = 0;
        Phone.set(GameCanvas.class, "playerName", "");
        assertEquals(1, loadConfig());
        assertEquals(1, GameCanvas.selectedIndex);
        assertEquals(1, GameCanvas.soundOff);
        assertEquals("ABC", Phone.get(GameCanvas.class, "playerName"));
        // Cut short after the language: that field keeps what was read, and the record fails
        Draw.saveRecord("Cfg", new byte[] {1, 0, 0, 0, 0});
        assertEquals(0, loadConfig());
        // selectedIndex ends at the 0 read from the short record, not the 1 it held before.
        assertEquals(0, GameCanvas.selectedIndex);
        RecordStore.deleteRecordStore("Cfg");
        // With the record store deleted, loadConfig reports 0.
        assertEquals(0, loadConfig());
    }

    @Test
    public void textsAnswerInTheDefaultLanguageUntilOneIsChosen()
    {
        Phone.start();
        new TextResources("/t");
        // Until setLanguage is called, getLanguage is null and lookups answer in English.
        assertNull(TextResources.getLanguage());
        assertEquals("Help", TextResources.getText("mhe"));
        assertEquals("Loading...", TextResources.getLoadingText(0));
        assertEquals("Laden...", TextResources.getLoadingText(1));
        // Past the last of the two languages, getLoadingText gives null.
        assertNull(TextResources.getLoadingText(2));
        TextResources.setLanguage("Deutsch");
        assertEquals("Deutsch", TextResources.getLanguage());
        assertEquals("Hilfe", TextResources.getText("mhe"));
        assertEquals("Qix getrennt! Multiplikator ", TextResources.getText("qsqr1"));
        // An unknown key comes back as the key itself.
        assertEquals("nokey", TextResources.getText("nokey"));
        assertTrue(TextResources.getText("qsqh").startsWith("Ab jetzt gibt es zwei Qix.\nTrenne"));
        TextResources.setLanguage("English");
        assertEquals("Help", TextResources.getText("mhe"));
    }

    @SuppressWarnings("unchecked")
    @Test
    public void textWrapsAtSpacesAndLineBreaksAndScrollsWithinItsLines()
    {
        Phone.start();
        Graphics g = Image.createImage(100, 100).getGraphics();
        Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        g.setFont(font);
        // The box is exactly as wide as "aaaa bbbb", nine characters in this monospace font.
        int width = font.stringWidth("aaaa bbbb");
        int height = font.getHeight();
        MessageBox box = new MessageBox();
        box.setText("aaaa bbbb cccc\n\nddddddddddddddddddd e");
        box.setArea(0, 0, width, 3 * height, 0);
        // Painting is what builds the wrapped lines.
        box.paint(g, true, true);
        Vector lines = (Vector)Phone.get(MessageBox.class, box, "lines");
        // The empty entry is the blank line between the two line breaks; the 19-character word is
        // cut into 9, 9 and 1, and the final d shares its line with e.
        assertEquals("[aaaa bbbb, cccc, , ddddddddd, ddddddddd, d e]", lines.toString());
        box.scroll(-1);
        assertEquals(0, box.topLine);
        box.nextPage();
        // With six lines in pages of three, nextPage reaches topLine 3 and stays there on the last
        // page.
        assertEquals(3, box.topLine);
        box.nextPage();
        assertEquals(3, box.topLine);
        box.scroll(1);
        // Scrolling past the last page keeps topLine at 3.
        assertEquals(3, box.topLine);
        box.previousPage();
        assertEquals(0, box.topLine);
        box.append(" f");
        box.paint(g, true, true);
        // The reference fetched earlier shows the new last line, so the same Vector is refilled on
        // repaint.
        assertEquals("d e f", lines.lastElement());
    }

}
