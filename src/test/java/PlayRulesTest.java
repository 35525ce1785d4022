/*
 * Drives a running game through the Phone helper and checks the play rules by reading, writing and
 * calling QixGame's private members through reflection. Each test starts a game in mode 0 with
 * Phone.newGame, then presses or holds keys and waits frame by frame for a field to reach a value
 * before asserting. Several tests freeze the qix with Phone.stillQix before drawing, so a cut
 * cannot be disturbed. Others plant values straight into the trail, qix history, enemy or timer
 * arrays to reach a case quickly. Fill colours and cell flags are read from the game's own frame
 * image and cellFlags method, so the checks see what the game sees.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Test;

// The rules that play rests on: fills and their area, scoring and bonus, trail and move rules,
// the dangers and the changes of state
public class PlayRulesTest
{

    /**
     * Short alias for Phone.game, which returns the named QixGame field as an int, so the
     * assertions stay readable.
     */
    static int game(String field)
    {
        return Phone.game(field);
    }

    /**
     * Reads one pixel of the game's frame image, in the same coordinates as playerX and playerY.
     */
    static int fieldPixel(int x, int y)
    {
        // getRGB writes into an array, so a one-element buffer with scan length 1 fetches a single
        // pixel.
        int pixel[] = new int[1];
        ((Image)Phone.get(QixGame.class, "frameImage")).getRGB(pixel, 0, 1, x, y, 1, 1);
        // The 0xffffff mask drops the alpha byte, so the value compares with plain RGB colours
        // such as the entries of trailColors.
        return pixel[0] & 0xffffff;
    }

    static int cellFlags(int x, int y)
    {
        // The private method's int comes back boxed, so it is read through Number; the tests below
        // use bit value 2 as filled and bit value 1 as outline.
        return ((Number)Phone.call(QixGame.class, "cellFlags", new Class[] {int.class, int.class}, x, y)).intValue();
    }

    @Test
    public void slowFillScoresDoubleAndTakesTheTrailColourWhileTheQixSideStaysOpen()
    {
        Phone.newGame(0);
        // FIRE before the cut is what the test expects to make the fill slow; colorIndex must stay
        // 0, the trailColors entry that the pixel check compares against.
        Phone.pressAction(Canvas.FIRE);
        assertEquals(0, game("colorIndex"));
        int x = game("playerX");
        int y = game("playerY");
        Phone.cutBox(4);
        // The doubling comes after the integer division: with a totalArea of 30000, 420 * 10000 /
        // 30000 = 140, so the score is 280.
        assertEquals(2 * (420 * 10000 / game("totalArea")), game("score"));
        assertEquals(((int[])Phone.get(QixGame.class, "trailColors"))[0], fieldPixel(x + 10, y - 10));
        // A cell up and right of the start lies inside the cut box and is filled, while the same
        // offset to the left is on the qix side and stays open.
        assertEquals(2, cellFlags(x + 10, y - 10) & 2);
        assertEquals(0, cellFlags(x - 10, y - 10) & 2);
        // The trail became outline, and the enclosed part of the old outline did not stay
        assertEquals(1, cellFlags(x, y - 10) & 1);
        // The cell right of the start lay on the old bottom outline inside the box, and its
        // outline bit is gone.
        assertEquals(0, cellFlags(x + 10, y) & 1);
    }

    @Test
    public void movesStopAtTheEdgeAtFilledCellsAtReversalAndNearTheTrail()
    {
        // Traces a hook: up 20, right 5, then down to 15 above the start, five short of the
        // trail's top line.
        Phone.newGame(0);
        Phone.stillQix();
        int x = game("playerX");
        int y = game("playerY");
        // The player starts on the bottom edge, so DOWN leaves playerY unchanged.
        Phone.pressAction(Canvas.DOWN);
        assertEquals(y, game("playerY"));
        Phone.hold(Canvas.UP, () -> game("playerY") <= y - 20);
        Phone.hold(Canvas.RIGHT, () -> game("playerX") >= x + 5);
        Phone.hold(Canvas.DOWN, () -> game("playerY") >= y - 15);
        // State 0 holds while the cut is still open.
        assertEquals(0, game("state"));
        // Back up the way it came, and left onto the first line of the trail, are refused
        Phone.pressAction(Canvas.UP);
        Phone.pressAction(Canvas.LEFT);
        // Both refused moves leave the position at x + 5, y - 15.
        assertEquals(x + 5, game("playerX"));
        assertEquals(y - 15, game("playerY"));
        Phone.hold(Canvas.RIGHT, () -> game("playerX") >= x + 10);
        // Running down from x + 10 meets the bottom outline and closes the cut, which shows as
        // state 1.
        Phone.hold(Canvas.DOWN, () -> game("state") == 1);
        // The old outline under the fill is filled now and cannot be entered
        assertEquals(x + 10, game("playerX"));
        // LEFT from the closing point would enter cells just filled, so playerX stays at x + 10.
        Phone.pressAction(Canvas.LEFT);
        assertEquals(x + 10, game("playerX"));
    }

    @Test
    public void aTrailOfMoreThan64CornersIsDrawnWhole()
    {
        Phone.newGame(0);
        // The trail array is filled directly, which is faster than drawing 70 corners by hand.
        short trail[] = (short[])Phone.get(QixGame.class, "trailPoints");
        // Corners at x 10 and 60 in turn, two at each height: from corner 68 the trail runs
        // across at y 78
        for(int k = 0; k < 70; k++)
        {
            trail[2 * k] = (short)(k % 2 == 0 ? 10 : 60);
            // k - k % 2 gives two corners per height: k = 69 gives 69 - 1 = 68, so corners 68 and
            // 69 both sit at y 78.
            trail[2 * k + 1] = (short)(10 + k - k % 2);
        }
        // trailCount is a short field, so the value is boxed as Short for the reflective set.
        Phone.set(QixGame.class, "trailCount", new Short((short)70));
        Image image = Image.createImage(game("screenWidth"), game("screenHeight"));
        // The finally puts trailCount back to 0 even if drawing throws, so the planted corners do
        // not reach later frames of the running game.
        try
        {
            Phone.call(QixGame.class, "drawTrail", new Class[] {javax.microedition.lcdui.Graphics.class}, image.getGraphics());
        }
        finally
        {
            Phone.set(QixGame.class, "trailCount", new Short((short)0));
        }
        int pixel[] = new int[1];
        // Trail points are relative to the field, so the sample is offset by fieldX and fieldY; x
        // 35 lies midway on the last segment, from 10 to 60.
        image.getRGB(pixel, 0, 1, game("fieldX") + 35, game("fieldY") + 78, 1, 1);
        assertEquals(((int[])Phone.get(QixGame.class, "trailColors"))[game("colorIndex")], pixel[0] & 0xffffff);
    }

    @Test
    public void reachingTheTargetPaysTheBonusAndStartsTheNextLevel()
    {
        Phone.newGame(0);
        // Setting cutArea 100 cells short of three quarters of the field lets the 420-cell cut
        // lift percent past targetPercent, as the surplus check confirms.
        Phone.set(QixGame.class, "cutArea", new Integer(game("totalArea") * 3 / 4 - 100));
        Phone.cutBox(4);
        Phone.waitUntil("the result", () -> game("state") == 4);
        int score = game("score");
        int surplus = game("percent") - game("targetPercent");
        assertTrue(surplus > 0);
        Phone.waitUntil("the next level", () -> game("difficulty") == 1);
        // A new level waits in state 7 until FIRE.
        assertEquals(7, game("state"));
        // The bonus is 1000 per percent over the target: percent 76 against a target of 75 would
        // add 1000.
        assertEquals(score + surplus * 1000, game("score"));
        assertEquals(0, game("percent"));
    }

    @Test
    public void afterTheThirdLevelTheMessageAndTwoQixOneCutBetweenThemRaisesTheMultiplier()
    {
        Phone.newGame(0);
        for(int level = 1; level <= 2; level++)
        {
            Phone.pressAction(Canvas.FIRE);
            Phone.waitUntil("play", () -> game("state") != 7);
            // The same typed code that raises difficulty by one in PlayTest skips each of the
            // first two levels; FIRE first leaves the wait that opens each level.
            Phone.type("030281");
        }
        assertEquals(2, game("difficulty"));
        Phone.pressAction(Canvas.FIRE);
        Phone.waitUntil("play", () -> game("state") == 1);
        // cutArea of exactly three quarters plus the 420-cell cut finishes level 3, which leads to
        // the message in state 6 before level 4.
        Phone.set(QixGame.class, "cutArea", new Integer(game("totalArea") * 3 / 4));
        Phone.cutBox(4);
        Phone.waitUntil("the message", () -> game("state") == 6);
        Phone.waitUntil("level 4", () -> game("difficulty") == 3);
        // From difficulty 3 on, two qix are in play.
        assertEquals(2, game("qixCount"));
        Phone.pressAction(Canvas.FIRE);
        Phone.waitUntil("play", () -> game("state") == 1);
        Phone.stillQix();
        int score = game("score");
        // With both qix still, drawing up from the start and past y 100 is what the test expects
        // to split them; the score taken just before shows below that the split adds nothing to
        // it.
        Phone.hold(Canvas.UP, () -> game("state") != 0 && game("playerY") < 100);
        Phone.waitUntil("the split", () -> game("state") == 4);
        Phone.waitUntil("the multiplier", () -> game("scoreMultiplier") == 2);
        Object message = Phone.get(QixGame.class, "messageBox");
        // The message text names the new multiplier, here 2X.
        assertTrue(Phone.get(MessageBox.class, message, "text").toString().startsWith("Qix split! Multiplier 2X from"));
        Phone.waitUntil("level 5", () -> game("difficulty") == 4);
        assertEquals(score, game("score"));
    }

    @Test
    public void standingStillWhileDrawingLightsTheFuseThatBurnsToThePlayer()
    {
        Phone.newGame(0);
        Phone.stillQix();
        int y = game("playerY");
        Phone.hold(Canvas.UP, () -> game("playerY") <= y - 30);
        // Holding UP 30 pixels and then releasing leaves the player still on an open trail, which
        // lights the fuse in phase 1.
        Phone.waitUntil("the fuse", () -> game("fusePhase") == 1);
        // It steps once every 9 frames
        Phone.waitUntil("the fuse's first step", () -> game("fuseY") != y);
        long firstStep = System.currentTimeMillis();
        // The first step left the fuse 6 pixels up, at y - 6; the time to the next step must
        // exceed 600 ms.
        Phone.waitUntil("the fuse's second step", () -> game("fuseY") != y - 6);
        assertTrue(System.currentTimeMillis() - firstStep > 600);
        // Moving pauses it
        Phone.hold(Canvas.RIGHT, () -> game("fusePhase") == 2);
        // Paused and lit again while it stands on the corner, it adds no point to the trail
        Phone.waitUntil("the fuse at the corner", () -> game("fuseY") == y - 30);
        // One press right moves the player again and pauses the fuse while it waits on the corner
        // at y - 30.
        Phone.pressAction(Canvas.RIGHT);
        Phone.waitUntil("the fuse lit again", () -> game("fusePhase") == 1);
        // The two points are the start and the corner.
        Phone.waitUntil("a trail of two points", () -> game("trailCount") == 2);
        Phone.waitUntil("death by the fuse", () -> game("state") == 3);
        Phone.waitUntil("a life lost", () -> game("lives") == 2);
        // The death clears the trail and puts the player back at the start height.
        assertEquals(0, game("trailCount"));
        assertEquals(y, game("playerY"));
    }

    @Test
    public void theQixTouchingTheTrailKills()
    {
        Phone.newGame(0);
        Phone.stillQix();
        int x = game("playerX");
        int y = game("playerY");
        Phone.hold(Canvas.UP, () -> game("playerY") <= y - 20);
        short history[][][][] = (short[][][][])Phone.get(QixGame.class, "qixTrails");
        for(int t = 0; t < 4; t++)
        {
            // Each of the four history lines of qix 0 becomes a level segment from x - 10 to x +
            // 10 at y - 10, crossing the trail's vertical line at x.
            history[0][t][0][0] = (short)(x - 10);
            history[0][t][1][0] = (short)(x + 10);
            history[0][t][0][1] = history[0][t][1][1] = (short)(y - 10);
        }
        Phone.waitUntil("death by the qix", () -> game("state") == 3);
        // The qix death sets showBurst.
        assertTrue(((Boolean)Phone.get(QixGame.class, "showBurst")).booleanValue());
    }

    @Test
    public void theTimerBarBringsTwoMoreSparxThenTrailFollowersThenFasterQix()
    {
        Phone.newGame(0);
        // Zeroing sparxTimer makes the timer run out at once; the first two runs raise stage to 1,
        // then 2.
        Phone.set(QixGame.class, "sparxTimer", new Integer(0));
        Phone.waitUntil("stage 1", () -> game("stage") == 1);
        Phone.set(QixGame.class, "sparxTimer", new Integer(0));
        Phone.waitUntil("stage 2", () -> game("stage") == 2);
        int chaseRate = game("chaseRate");
        Phone.set(QixGame.class, "sparxTimer", new Integer(0));
        // A third run-out at stage 2 raises chaseRate by one and leaves stage at 2.
        Phone.waitUntil("a higher chase chance", () -> game("chaseRate") == chaseRate + 1);
        assertEquals(2, game("stage"));
        // A sparx that reaches the start of a trail follows it
        Phone.stillQix();
        int x = game("playerX");
        int y = game("playerY");
        Phone.hold(Canvas.UP, () -> game("playerY") <= y - 10);
        short enemyPos[][] = (short[][])Phone.get(QixGame.class, "enemyPos");
        byte sparxDir[] = (byte[])Phone.get(QixGame.class, "sparxDir");
        // Sparx 1 is put 8 pixels left of the trail's start on the same line, with sparxDir 0,
        // which the test expects to carry it into the trail; enemyMode 2 marks it following.
        enemyPos[1][0] = (short)(x - 8);
        enemyPos[1][1] = (short)y;
        sparxDir[1] = 0;
        Phone.waitUntil("a trail follower", () -> ((byte[])Phone.get(QixGame.class, "enemyMode"))[1] == 2);
        Phone.waitUntil("the follower's catch", () -> game("state") == 3);
    }

}
