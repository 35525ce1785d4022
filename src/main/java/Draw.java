/*
 * Wraps the Graphics calls the game makes so that the small plain system font can be replaced by a
 * bitmap strip tinted per colour. init must get the canvas first, since placement centres on its
 * width and height. loadFont reads the strip into an ARGB mask, and the two custom-font switches
 * only turn on once that mask exists. drawString measures with the same metric functions
 * MessageBox wraps by, then draws through the system font or cell by cell from a cached tinted
 * strip.
 */
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

// Static drawing helper over Graphics: fonts and their metrics, the custom glyph font, colours,
// placement by the game's own anchors, images and RMS records.
public final class Draw
{

    // The game's anchors: 1 centres horizontally and 2 vertically, about the point (x, y) when 4
    // is set and about the screen otherwise. 0 places the top-left corner at (x, y).
    private static final int CENTRE_X = 1;
    private static final int CENTRE_Y = 2;
    private static final int ABOUT_POINT = 4;
    // The glyph strip holds the characters 32 to 255 side by side in cells of equal width.
    private static final int FIRST_GLYPH = 32;
    private static final int GLYPH_COUNT = 224;
    private static Canvas canvas;
    private static int glyphMask[];
    private static int glyphWidth;
    private static int glyphHeight;
    /**
     * Tinted strips keyed by RGB; loadFont clears them because they were cut from the previous
     * mask.
     */
    private static Hashtable glyphStrips = new Hashtable();
    /**
     * Drawing and measuring switch separately; each is on only if a strip had loaded when it was
     * set.
     */
    private static boolean customFont;
    private static boolean customFontMetrics;

    public static void init(Canvas canvas1)
    {
        canvas = canvas1;
    }

    public static Image loadImage(String name)
    {
        try
        {
            // Names without a leading slash are made absolute resource names; a missing resource
            // raises IOException and gives null.
            return Image.createImage(name.charAt(0) == '/' ? name : "/" + name);
        }
        catch(IOException e)
        {
            return null;
        }
    }

    public static Font getFont(int face, int style, int size)
    {
        return Font.getFont(face, style, size);
    }

    public static void setFont(Graphics g, Font font)
    {
        g.setFont(font);
    }

    public static Font currentFont(Graphics g)
    {
        return g.getFont();
    }

    public static void setColor(Graphics g, int rgb)
    {
        g.setColor(rgb);
    }

    public static void setColorRgb(Graphics g, int red, int green, int blue)
    {
        g.setColor(red, green, blue);
    }

    public static void fillRect(Graphics g, int x, int y, int width, int height)
    {
        g.fillRect(x, y, width, height);
    }

    public static void drawRect(Graphics g, int x, int y, int width, int height)
    {
        g.drawRect(x, y, width, height);
    }

    // Loads the glyph strip; its opaque pixels are the glyphs
    public static void loadFont(String path)
    {
        Image strip = loadImage(path);
        if(strip == null)
            return;
        // Integer division: a strip 1344 pixels wide gives cells of 6 pixels.
        glyphWidth = strip.getWidth() / GLYPH_COUNT;
        glyphHeight = strip.getHeight();
        glyphMask = new int[strip.getWidth() * glyphHeight];
        strip.getRGB(glyphMask, 0, strip.getWidth(), 0, 0, strip.getWidth(), glyphHeight);
        glyphStrips.clear();
    }

    public static void setCustomFont(boolean on)
    {
        // Turning it on before loadFont has succeeded leaves it off, and a later load does not
        // turn it on.
        customFont = on && glyphMask != null;
    }

    public static void setCustomFontMetrics(boolean on)
    {
        customFontMetrics = on && glyphMask != null;
    }

    // The custom font stands in for the small system font
    private static boolean isSmall(Font font)
    {
        return font != null && font.getSize() == Font.SIZE_SMALL && font.getFace() == Font.FACE_SYSTEM && font.getStyle() == Font.STYLE_PLAIN;
    }

    public static int fontHeight(Font font)
    {
        if(customFontMetrics && isSmall(font))
            return glyphHeight;
        return (font != null ? font : Font.getDefaultFont()).getHeight();
    }

    public static int charWidth(Font font, char c)
    {
        if(customFontMetrics && isSmall(font))
            return glyphWidth;
        return (font != null ? font : Font.getDefaultFont()).charWidth(c);
    }

    public static int stringWidth(Font font, String s)
    {
        // Every glyph cell has the same width, so five characters in 6-pixel cells measure 30.
        if(customFontMetrics && isSmall(font))
            return glyphWidth * s.length();
        return (font != null ? font : Font.getDefaultFont()).stringWidth(s);
    }

    /**
     * Without the centre bit the position is kept. With ABOUT_POINT it is the middle: x 88, width
     * 40 gives 68. Otherwise it is an offset from screen centring: x 0, screen 176, width 40 gives
     * 68.
     */
    private static int place(int position, int size, int anchor, int centre, int screenSize)
    {
        if((anchor & centre) == 0)
            return position;
        if((anchor & ABOUT_POINT) != 0)
            return position - size / 2;
        return position + (screenSize - size) / 2;
    }

    public static void drawString(Graphics g, String s, int x, int y, int anchor)
    {
        Font font = g.getFont();
        x = place(x, stringWidth(font, s), anchor, CENTRE_X, canvas.getWidth());
        y = place(y, fontHeight(font), anchor, CENTRE_Y, canvas.getHeight());
        // Anchors are already resolved by place, so the system font always draws from the
        // top-left.
        if(!customFont || !isSmall(font))
        {
            g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
            return;
        }
        Image strip = glyphStrip(g.getColor());
        for(int i = 0; i < s.length(); i++)
        {
            int glyph = s.charAt(i) - FIRST_GLYPH;
            // Characters outside 32 to 255 show the '?' cell.
            if(glyph < 0 || glyph >= GLYPH_COUNT)
                glyph = '?' - FIRST_GLYPH;
            // Cells sit side by side: 'A' (65) is cell 33, read from x 198 with 6-pixel cells.
            g.drawRegion(strip, glyph * glyphWidth, 0, glyphWidth, glyphHeight, 0, x + i * glyphWidth, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    // The glyph strip in one colour, made once per colour
    private static Image glyphStrip(int rgb)
    {
        // Alpha is masked off so colours that differ only in alpha share one strip.
        Integer key = new Integer(rgb & 0xffffff);
        Image strip = (Image)glyphStrips.get(key);
        if(strip == null)
        {
            int pixels[] = new int[glyphMask.length];
            for(int i = 0; i < pixels.length; i++)
                pixels[i] = (glyphMask[i] & 0xff000000) | key.intValue();
            strip = Image.createRGBImage(pixels, glyphWidth * GLYPH_COUNT, glyphHeight, true);
            glyphStrips.put(key, strip);
        }
        return strip;
    }

    public static void drawChar(Graphics g, char c, int x, int y, int anchor)
    {
        drawString(g, String.valueOf(c), x, y, anchor);
    }

    public static void drawSubstring(Graphics g, String s, int offset, int length, int x, int y, int anchor)
    {
        // length counts characters from offset, not an end index.
        drawString(g, s.substring(offset, offset + length), x, y, anchor);
    }

    public static void drawImage(Graphics g, Image image, int x, int y, int anchor)
    {
        x = place(x, image.getWidth(), anchor, CENTRE_X, canvas.getWidth());
        y = place(y, image.getHeight(), anchor, CENTRE_Y, canvas.getHeight());
        g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
    }

    // Lays the text out over the whole screen
    public static void layout(MessageBox box, int width, int height)
    {
        // With origin 0, width and height serve as the right and bottom edges; spacing 0 adds no
        // gap between lines.
        box.setArea(0, 0, width, height, 0);
    }

    // The one record of RMS store name, or null when there is none
    public static byte[] loadRecord(String name)
    {
        RecordStore store = null;
        try
        {
            // Opened without creating, so a missing store throws and gives null; record 1 is the
            // first record a store gets.
            store = RecordStore.openRecordStore(name, false);
            return store.getRecord(1);
        }
        catch(Exception e)
        {
            return null;
        }
        finally
        {
            // Runs after the return value is computed, so the store closes on both paths.
            close(store);
        }
    }

    public static void saveRecord(String name, byte bytes[])
        throws RecordStoreException
    {
        RecordStore store = RecordStore.openRecordStore(name, true);
        try
        {
            // An empty store's first addRecord gets id 1, which loadRecord reads; after that,
            // record 1 is overwritten.
            if(store.getNumRecords() == 0)
                store.addRecord(bytes, 0, bytes.length);
            else
                store.setRecord(1, bytes, 0, bytes.length);
        }
        finally
        {
            close(store);
        }
    }

    private static void close(RecordStore store)
    {
        try
        {
            if(store != null)
                store.closeRecordStore();
        }
        catch(Exception ignored) { }
    }

}
