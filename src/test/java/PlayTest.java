/*
 * Plays whole games through the Phone helper: starting a mode from the menu, cutting a box, losing
 * lives to sparx, pausing to the menu and typing codes. Each test begins with Phone.newGame and
 * then checks QixGame fields and GameCanvas statics after each step. Waits on state values let the
 * game thread catch up before an assertion.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

// A game from the menu, cuts and fills, dangers, pause, the typed codes
public class PlayTest
{

    /**
     * Short alias for Phone.game, which returns the named QixGame field as an int.
     */
    static int game(String field)
    {
        return Phone.game(field);
    }

    @Test
    public void modeMenuStartsALevelOfThatModeWithItsTable()
    {
        Phone.newGame(1);
        assertEquals(1, game("mode"));
        // assertSame checks that the current table is the very object for mode 1, not a copy.
        assertSame(GameCanvas.scoreTables[1], GameCanvas.scoreTable);
        // bestScore is taken from the first row of that mode's table.
        assertEquals(GameCanvas.scoreTables[1].getScore(1), game("bestScore"));
        assertEquals(0, game("difficulty"));
        assertEquals(3, game("lives"));
    }

    @Test
    public void closedCutFillsTheSideWithoutQixAndRaisesPercentAndScore()
    {
        Phone.newGame(0);
        Phone.cutBox(4);
        assertEquals(1, game("state"));
        // A 21 by 21 box on the bottom line: 420 new cells of the field
        int area = 420;
        // With a totalArea of 30000, 420 cells give 420 * 100 / 30000 = 1 percent and 420 * 10000
        // / 30000 = 140 points.
        assertEquals(area * 100 / game("totalArea"), game("percent"));
        assertEquals(area * 10000 / game("totalArea"), game("score"));
        // A finished fill clears the trail.
        assertEquals(0, game("trailCount"));
    }

    @Test
    public void aSparxCatchCostsALifeAndTheThirdEndsTheGame()
    {
        Phone.newGame(0);
        for(int life = 3; life > 0; life--)
        {
            Phone.waitUntil("play", () -> game("state") == 1);
            assertEquals(life, game("lives"));
            // The HUD shows one diamond a life, the lost ones in the other colour
            Phone.frames(2);
            for(int row = 0; row < 3; row++)
                assertEquals(row < 3 - life ? 0xffffff : 0xb22222, Phone.screen(game("livesX") + 1, game("livesY") + 4 * row));
            Phone.catchPlayer();
            Phone.waitUntil("death", () -> game("state") == 3);
            Phone.waitUntil("a life lost", () -> game("state") != 3);
        }
        Phone.waitUntil("the end of the game", () -> Phone.state() == 40);
        assertEquals(0, game("lives"));
        // After the last life the game ends on screen 40 and offers no continue.
        assertEquals(0, GameCanvas.continueAvailable);
    }

    @Test
    public void backPausesToTheMenuAndContinueBringsTheSameLevelBackPaused()
    {
        Phone.newGame(0);
        Phone.cutBox(4);
        int score = game("score");
        // The right soft key leaves play for the menu, with the cursor on entry 4, which brings
        // the game back.
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForState(1);
        assertEquals(1, GameCanvas.cursor);
        assertEquals(4, GameCanvas.menuItems[GameCanvas.cursor]);
        Phone.pressAction(Canvas.FIRE);
        Phone.waitForState(2);
        // The game comes back waiting in state 7 with its score kept, and FIRE resumes play.
        assertEquals(7, game("state"));
        assertEquals(score, game("score"));
        Phone.pressAction(Canvas.FIRE);
        Phone.waitUntil("play", () -> game("state") == 1);
        assertEquals(score, game("score"));
        // Hiding the canvas in play does the same
        Phone.canvas.hideNotify();
        assertEquals(1, Phone.state());
        Phone.canvas.showNotify();
        Phone.choose(4);
        Phone.waitForState(2);
        assertEquals(7, game("state"));
        assertEquals(score, game("score"));
    }

    @Test
    public void typedCodesChangeTheGame()
    {
        Phone.newGame(0);
        // Each code is typed as key presses; the assertions give its effect: 30000 points, more
        // sparx, one level up, and a death that leaves lives at 3 with cheatActive 1.
        Phone.type("362302");
        assertEquals(30000, game("score"));
        Phone.type("090706");
        Phone.waitUntil("more sparx", () -> game("stage") == 1);
        Phone.type("030281");
        assertEquals(1, game("difficulty"));
        Phone.pressAction(Canvas.FIRE);
        Phone.waitUntil("play", () -> game("state") == 1);
        Phone.type("301079");
        Phone.catchPlayer();
        Phone.waitUntil("death", () -> game("state") == 3);
        Phone.waitUntil("play", () -> game("state") == 1);
        assertEquals(3, game("lives"));
        assertEquals(1, game("cheatActive"));
    }

}
