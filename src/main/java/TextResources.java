import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

// The texts of every language, read from one UTF-8 resource: a line "[name]" starts a language,
// "key=value" lines follow, with "\n" in a value for a line break and '#' starting a comment.
// Lookups answer in the current language, which is the default one until setLanguage.
public final class TextResources
{

    // The key of each language's loading text
    private static final String LOADING = "ld";
    public static int defaultLanguage;
    private static Vector languages = new Vector();
    private static Vector tables = new Vector();
    private static String language;
    private static Hashtable texts;

    public TextResources(String path)
    {
        languages.removeAllElements();
        tables.removeAllElements();
        Hashtable table = null;
        String lines = read(path);
        int start = 0;
        while(start < lines.length())
        {
            int end = lines.indexOf('\n', start);
            if(end < 0)
                end = lines.length();
            String line = lines.substring(start, end);
            start = end + 1;
            if(line.endsWith("\r"))
                line = line.substring(0, line.length() - 1);
            int equals = line.indexOf('=');
            if(line.startsWith("[") && line.endsWith("]"))
            {
                table = new Hashtable();
                languages.addElement(line.substring(1, line.length() - 1));
                tables.addElement(table);
            } else
            if(table != null && equals > 0 && !line.startsWith("#"))
                table.put(line.substring(0, equals), unescape(line.substring(equals + 1)));
        }
        defaultLanguage = 0;
        language = null;
        texts = tables.isEmpty() ? new Hashtable() : (Hashtable)tables.elementAt(defaultLanguage);
    }

    private static String read(String path)
    {
        try
        {
            InputStream input = TextResources.class.getResourceAsStream(path);
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte buffer[] = new byte[512];
            for(int n; (n = input.read(buffer)) > 0;)
                output.write(buffer, 0, n);
            input.close();
            return new String(output.toByteArray(), "UTF-8");
        }
        catch(Exception e)
        {
            return "";
        }
    }

    private static String unescape(String s)
    {
        StringBuffer buffer = new StringBuffer(s.length());
        for(int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            if(c == '\\' && i + 1 < s.length())
            {
                c = s.charAt(++i);
                if(c == 'n')
                    c = '\n';
            }
            buffer.append(c);
        }
        return buffer.toString();
    }

    // The text of key in the current language; a key without one answers itself
    public static String getText(String key)
    {
        String s = (String)texts.get(key);
        return s != null ? s : key;
    }

    public static void setLanguage(String name)
    {
        int index = languages.indexOf(name);
        if(index < 0)
            return;
        language = name;
        texts = (Hashtable)tables.elementAt(index);
    }

    public static String getLanguage()
    {
        return language;
    }

    public static Vector getLanguages()
    {
        return languages;
    }

    public static int getLanguageCount()
    {
        return languages.size();
    }

    // The loading text of language index, shown before switching to it; null when there is none
    public static String getLoadingText(int index)
    {
        if(index < 0 || index >= tables.size())
            return null;
        return (String)((Hashtable)tables.elementAt(index)).get(LOADING);
    }

}
