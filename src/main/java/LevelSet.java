import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

// A high-score table of one game mode, kept in an RMS record: names and scores from the best
// down, ranks counted from 1.
public final class LevelSet
{

    private String record;
    private String names[];
    private int scores[];
    private int count;

    public LevelSet(String record1, int capacity)
    {
        record = record1;
        names = new String[capacity];
        scores = new int[capacity];
        load();
    }

    public int getCount()
    {
        return count;
    }

    public String getName(int rank)
    {
        return names[rank - 1];
    }

    public int getScore(int rank)
    {
        return scores[rank - 1];
    }

    // The rank the score would take, below the equal scores already in the table; 0 when it
    // makes no place
    public int rankOf(int score)
    {
        int rank = 0;
        while(rank < count && scores[rank] >= score)
            rank++;
        return rank < names.length ? rank + 1 : 0;
    }

    // Inserts the score at its rank; the last row drops out of a full table
    public void add(String name, int score)
    {
        int rank = rankOf(score);
        if(rank == 0)
            return;
        if(count < names.length)
            count++;
        for(int i = count - 1; i >= rank; i--)
        {
            names[i] = names[i - 1];
            scores[i] = scores[i - 1];
        }
        names[rank - 1] = name;
        scores[rank - 1] = score;
    }

    public void save()
    {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(output);
        try
        {
            data.writeInt(count);
            for(int i = 0; i < count; i++)
            {
                data.writeUTF(names[i]);
                data.writeInt(scores[i]);
            }
            Draw.saveRecord(record, output.toByteArray());
        }
        catch(Exception ignored) { }
    }

    // Reads the table back from its record; rows up to a damaged one are kept
    public void load()
    {
        count = 0;
        byte bytes[] = Draw.loadRecord(record);
        if(bytes == null)
            return;
        DataInputStream data = new DataInputStream(new ByteArrayInputStream(bytes));
        try
        {
            int rows = data.readInt();
            while(count < rows && count < names.length)
            {
                names[count] = data.readUTF();
                scores[count] = data.readInt();
                count++;
            }
        }
        catch(Exception ignored) { }
    }

}
