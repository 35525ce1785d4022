/*
 * Checks the name entry shown after a game whose score makes a table, and the LevelSet score
 * tables themselves. The game tests type a code worth 30000 points, lose every life and wait for
 * state 41, the name entry. Letters are then edited with the direction keys and confirmed or
 * cancelled with the soft keys. Results are checked in the in-memory tables, in a LevelSet read
 * fresh from its record store, and in playerName after loadConfig reads the settings back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

// Name entry for a score that makes the table, and the score tables
public class ScoreTest
{

    @Test
    public void aScoreThatMakesTheTableIsNamedAndSavedToTheTableOfTheModePlayed()
    {
        // The saved name is set before the game, so the entry starts from it.
        Phone.set(GameCanvas.class, "playerName", "QIX");
        Phone.newGame(1);
        Phone.type("362302");
        Phone.loseAllLives();
        Phone.waitForState(41);
        Phone.frames(2);
        // The saved name QIX: up on Q gives R, then the second slot down from I gives H
        Phone.pressAction(Canvas.UP);
        Phone.pressAction(Canvas.RIGHT);
        Phone.pressAction(Canvas.DOWN);
        // The left soft key confirms the name and opens the table screen, state 40.
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitForState(40);
        LevelSet table = GameCanvas.scoreTables[1];
        assertEquals("RHX", table.getName(2));
        assertEquals(30000, table.getScore(2));
        assertEquals(6, table.getCount());
        // 30000 goes in at rank 2 of the six seeded rows and pushes the row that held rank 5 down
        // to rank 6 at 22000, dropping the old last row.
        assertEquals(22000, table.getScore(6));
        // highlightRow counts from 0, so 1 is rank 2; highlightTable 1 is the mode played, and
        // mode 0's table keeps 28000 at rank 2.
        assertEquals(1, Phone.number(GameCanvas.class, "highlightRow"));
        assertEquals(1, Phone.number(GameCanvas.class, "highlightTable"));
        assertEquals(28000, GameCanvas.scoreTables[0].getScore(2));
        // Kept: what the next start reads
        assertEquals("RHX", new LevelSet("HiS1", 6).getName(2));
        Phone.set(GameCanvas.class, "playerName", "");
        // Clearing playerName and calling loadConfig shows that the confirmed name was saved with
        // the settings.
        Phone.call(GameCanvas.class, "loadConfig", new Class[0]);
        assertEquals("RHX", Phone.get(GameCanvas.class, "playerName"));
    }

    @Test
    public void cancelLeavesNameEntryForTheMenuAndANameOutsideTheLettersStartsFromTheFirst()
    {
        Phone.newGame(0);
        Phone.type("362302");
        Phone.set(GameCanvas.class, "playerName", "?");
        Phone.loseAllLives();
        Phone.waitForState(41);
        Phone.frames(2);
        // The array is fetched once; the asserts below see each key's edit in it, so the entry
        // edits this same array.
        char name[] = (char[])Phone.get(GameCanvas.class, "nameChars");
        // A character outside the letters is kept as it is, and the places it lacks are filled
        // with A.
        assertEquals("?AA", new String(name));
        Phone.pressAction(Canvas.UP);
        assertEquals("BAA", new String(name));
        Phone.pressAction(Canvas.LEFT);
        // LEFT on the first slot stays there, so DOWN turns B back to A; the next DOWN wraps from
        // A to '9'.
        Phone.pressAction(Canvas.DOWN);
        assertEquals("AAA", new String(name));
        Phone.pressAction(Canvas.DOWN);
        assertEquals('9', name[0]);
        // The right soft key cancels to the menu without saving: table 0 still holds 28000 at rank
        // 2.
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForState(1);
        assertEquals(28000, GameCanvas.scoreTables[0].getScore(2));
    }

    @Test
    public void tablesSwitchLeftAndRightStoppingAtEachEndScrollAndReturn()
    {
        Phone.toMainMenu();
        Phone.choose(40);
        Phone.waitForState(40);
        int index = Phone.number(GameCanvas.class, "tableIndex");
        // The table screen opens on the table of the mode last played.
        assertEquals(Phone.number(GameCanvas.class, "playedTableIndex"), index);
        Phone.pressAction(Canvas.RIGHT);
        Phone.pressAction(Canvas.RIGHT);
        // The second RIGHT is held at the last table, so two presses end on index 1, whichever
        // table opened.
        assertEquals(1, Phone.number(GameCanvas.class, "tableIndex"));
        assertEquals(GameCanvas.scoreTables[1], GameCanvas.scoreTable);
        Phone.pressAction(Canvas.LEFT);
        Phone.pressAction(Canvas.LEFT);
        assertEquals(0, Phone.number(GameCanvas.class, "tableIndex"));
        int offset = Phone.number(GameCanvas.class, "scrollOffset");
        Phone.frames(3);
        // scrollOffset changes within three frames with no key pressed.
        assertNotEquals(offset, Phone.number(GameCanvas.class, "scrollOffset"));
        Phone.pressAction(Canvas.FIRE);
        Phone.waitForState(1);
    }

    @Test
    public void theHighlightedRowStandsOutFromEveryRowColour()
    {
        for(int i = 0; i < GameCanvas.palette.length; i++)
            assertNotEquals(GameCanvas.palette[i], 0xffffff | GameCanvas.palette[i]);
    }

    @Test
    public void aTableRanksInsertsDropsTheLastRowAndIsReadBack()
    {
        Phone.start();
        LevelSet table = new LevelSet("test", 3);
        assertEquals(0, table.getCount());
        // An empty table ranks any score first, even 0.
        assertEquals(1, table.rankOf(0));
        table.add("AAA", 100);
        table.add("BBB", 300);
        table.add("CCC", 200);
        assertEquals(1, table.rankOf(301));
        // Ranks count from 1: 301 beats 300 for rank 1, and 101 beats only 100, landing at rank 3.
        assertEquals(3, table.rankOf(101));
        // A tie ranks below the score already there: with the table full it makes no place
        assertEquals(0, table.rankOf(100));
        // DDD ties CCC at 200 and goes below it; in a table of 3, AAA at 100 drops out.
        table.add("DDD", 200);
        assertEquals(3, table.getCount());
        assertEquals("BBB", table.getName(1));
        assertEquals("CCC", table.getName(2));
        assertEquals("DDD", table.getName(3));
        // 50 ranks below every row of a full table, so it is not added.
        table.add("EEE", 50);
        assertEquals("DDD", table.getName(3));
        table.save();
        // A new LevelSet with the same name and size reads back what save wrote.
        LevelSet read = new LevelSet("test", 3);
        assertEquals(3, read.getCount());
        assertEquals("DDD", read.getName(3));
        assertEquals(200, read.getScore(3));
    }

}
