import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// A block of text wrapped to an area by the widths of the font it is painted in; '\n' breaks a
// line. It scrolls by lines and by pages.
public final class MessageBox
{

    public int topLine;
    private StringBuffer text;
    private Vector lines;
    private Font wrappedFont;
    private int left;
    private int top;
    private int right;
    private int bottom;
    private int lineSpacing;
    private int linesPerPage;

    public MessageBox()
    {
        text = new StringBuffer();
        lines = new Vector();
        linesPerPage = 1;
    }

    public void clear()
    {
        text.setLength(0);
        topLine = 0;
        wrappedFont = null;
    }

    public void setText(String s)
    {
        clear();
        append(s);
    }

    public void append(String s)
    {
        text.append(s);
        wrappedFont = null;
    }

    public void setArea(int left1, int top1, int right1, int bottom1, int spacing)
    {
        left = left1;
        top = top1;
        right = right1;
        bottom = bottom1;
        lineSpacing = spacing;
        wrappedFont = null;
    }

    // Lines are centred in the width when centred is set. From topLine, the lines fill the area
    // from its top; otherwise the whole text is centred in its height.
    public void paint(Graphics g, boolean centred, boolean fromTopLine)
    {
        Font font = Draw.currentFont(g);
        if(wrappedFont != font)
            wrap(font);
        int lineHeight = Draw.fontHeight(font) + lineSpacing;
        int line = fromTopLine ? topLine : 0;
        int y = top;
        if(!fromTopLine && lines.size() * lineHeight < bottom - top)
            y += (bottom - top - lines.size() * lineHeight) / 2;
        for(; line < lines.size() && y + lineHeight <= bottom + lineSpacing; line++)
        {
            String s = (String)lines.elementAt(line);
            if(centred)
                Draw.drawString(g, s, left + (right - left - Draw.stringWidth(font, s)) / 2, y, 0);
            else
                Draw.drawString(g, s, left, y, 0);
            y += lineHeight;
        }
    }

    public void scroll(int by)
    {
        topLine += by;
        if(topLine > lines.size() - linesPerPage)
            topLine = lines.size() - linesPerPage;
        if(topLine < 0)
            topLine = 0;
    }

    public void previousPage()
    {
        scroll(-linesPerPage);
    }

    public void nextPage()
    {
        scroll(linesPerPage);
    }

    // Breaks the text at spaces so that each line fits the width; a word wider than the area is
    // broken where it reaches the edge
    private void wrap(Font font)
    {
        wrappedFont = font;
        lines.removeAllElements();
        int width = right - left;
        String s = text.toString();
        int start = 0;
        while(start <= s.length())
        {
            int end = s.indexOf('\n', start);
            if(end < 0)
                end = s.length();
            int lineStart = start;
            do
            {
                // [lineStart, lineEnd) is the longest run that fits; a line ends at the last
                // space within it when the run stops inside a word
                int lineEnd = lineStart;
                int lastSpace = -1;
                while(lineEnd < end && Draw.stringWidth(font, s.substring(lineStart, lineEnd + 1)) <= width)
                {
                    if(s.charAt(lineEnd) == ' ')
                        lastSpace = lineEnd;
                    lineEnd++;
                }
                int next = lineEnd;
                if(lineEnd < end && s.charAt(lineEnd) == ' ')
                    next = lineEnd + 1;
                else
                if(lineEnd < end && lastSpace > lineStart)
                {
                    lineEnd = lastSpace;
                    next = lastSpace + 1;
                } else
                if(lineEnd == lineStart && lineEnd < end)
                    next = ++lineEnd;
                lines.addElement(s.substring(lineStart, lineEnd));
                lineStart = next;
            } while(lineStart < end);
            start = end + 1;
        }
        linesPerPage = Math.max(1, (bottom - top + lineSpacing) / (Draw.fontHeight(font) + lineSpacing));
        scroll(0);
    }

}
