/*
 * Runs an area-claiming game on a pixel playfield. The player steps 5 pixels at a time along
 * walkable lines and may leave them to draw a trail; closing the trail fills the side without a
 * qix and raises the claimed percentage toward the level target. All state is static.
 * setScreenSize and loadResources must run before resetLevel, which allocates the four
 * one-bit-per-pixel maps, the arrays, the offscreen image and the sprites, then calls startLevel
 * to build a level. The caller passes keys to onKeyPressed, and each frame calls updateFrame to
 * advance a byte state machine (0 drawing a trail, 1 on a walkable line, 2 level intro, 3 death, 4
 * level cleared, 5 game over, 6 message screen, 7 paused) and render to paint it. closeCut turns a
 * finished trail into fill through extendTrail, pointInside and countTrailArea, which also paint
 * the new shape into the offscreen image that render copies to the screen.
 */
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class QixGame {

    /**
     * Score table taken from GameCanvas; seedHighScores fills it, and resetLevel reads entry 1 of
     * it into bestScore.
     */
    private static LevelSet highScores;
    private static TextResources texts;
    private static AudioPlayer audio;
    private static MessageBox messageBox;
    /**
     * Shared by qix jitter, chase rolls, sparx turns and burst offsets. nextInt() % n can be
     * negative, so code that needs an index wraps it in Math.abs.
     */
    private static Random random = new Random();

    /**
     * Set by setScreenSize and read by layoutHud, resetLevel and the painting code, so it must be
     * set before resetLevel lays out the field.
     */
    private static int screenWidth;
    private static int screenHeight;


    /**
     * Requests a garbage collection and sleeps 50 ms. Used after loading and after level and death
     * transitions; an interrupted sleep is ignored.
     */
    private static void pause() {
        System.gc();
        try {
            Thread.sleep(50L);
        } catch (Exception e) {
        }
    }

    /**
     * Only stores the size; nothing is laid out until resetLevel or resumeGame runs.
     */
    public static void setScreenSize(int width, int height) {
        screenWidth = width;
        screenHeight = height;
    }

    /**
     * Loads the table, adds one entry per seedNames name with scores falling by 2000 from 30000
     * (30000, 28000 … 20000 for six names), then saves it.
     */
    public static void seedHighScores() {
        highScores = GameCanvas.scoreTable;
        highScores.load();
        for (int i = 0; i < seedNames.length; i++) {
            highScores.add(seedNames[i], 30000 - i * 2000);
        }
        highScores.save();
    }

    /**
     * Takes the shared audio player, texts and message box from GameCanvas, reports load progress
     * 70, 85 and 100, and loads the music for track set 71. showMessage, called from resetLevel,
     * uses messageBox, so this must run first.
     */
    public static void loadResources() {
        audio = GameCanvas.musicPlayer;
        texts = GameCanvas.textResources;
        messageBox = GameCanvas.aboutText;
        GameCanvas.setLoadProgress(70);
        GameCanvas.setLoadProgress(85);
        // levelId 71 is the only set loadMusicTracks knows, and every play or stop call elsewhere
        // checks for it.
        levelId = 71;
        loadMusicTracks(levelId);
        pause();
        GameCanvas.setLoadProgress(100);
    }

    /**
     * Computes HUD columns from text widths and from iconX, logoWidth, livesWidth, border and the
     * field box, which resetLevel sets first. It runs again from resumeGame after a possible
     * screen size change.
     */
    private static void layoutHud() {
        short hiWidth = (short) Draw.stringWidth(GameCanvas.smallFont, TextResources.getText("qhi"));
        short scoreWidth = (short) Draw.stringWidth(GameCanvas.smallFont, TextResources.getText("qsc"));
        short widest = scoreWidth > hiWidth ? scoreWidth : hiWidth;
        short clearedWidth = (short) Draw.stringWidth(GameCanvas.smallFont, TextResources.getText("qcl"));
        // labelWidth is the widest of the three labels minus one; hudValueWidth fits seven digits.
        labelWidth = (short) ((clearedWidth > widest ? clearedWidth : widest) - 1);
        hudValueWidth = (short) Draw.stringWidth(GameCanvas.smallFont, "0000000");
        // The width left over after both borders, logo, labels, values and lives is split into
        // four gaps, never negative. Example: screen 176, logo 39, labels 30, values 42, lives 3
        // gives (176 - 122) / 4 = 13, so infoX = 4 + 39 + 1 + 13 = 57, livesX = 169 and hudRightX
        // = 169 - 42 - 1 - 13 = 113.
        short gap = (short) Math.max((screenWidth - (2 * border + logoWidth + labelWidth + hudValueWidth + livesWidth)) / 4, 0);
        infoX = (short) (iconX + logoWidth + 1 + gap);
        livesX = (short) (screenWidth - border - livesWidth);
        hudRightX = (short) (livesX - hudValueWidth - 1 - gap);

        // When three small-font rows are shorter than the 21-pixel HUD minimum, lineGap spreads
        // them; a font of 6 gives (21 - 18) / 2 = 1. Otherwise lineGap keeps its previous value, 0
        // at start.
        short textBlockHeight = (short) (3 * Draw.fontHeight(GameCanvas.smallFont));
        if (textBlockHeight < 21)
            lineGap = (short) ((21 - textBlockHeight) / 2);

        // Game-over box: text width plus 4 by font height plus 4, centred in the field, with the
        // text inset by 2 on each side.
        boxWidth = (short) Draw.stringWidth(GameCanvas.smallFont, TextResources.getText("qgo"));
        boxHeight = (short) Draw.fontHeight((Font) null);
        boxWidth += 4;
        boxHeight += 4;
        boxX = (short) (fieldX + (fieldWidth - boxWidth) / 2);
        boxY = (short) (fieldY + (fieldHeight - boxHeight) / 2);
        textX = (short) (boxX + 2);
        textY = (short) (boxY + 2);
    }

    /**
     * Starts a new game. Any mode other than 0 becomes 1, and mode selects the row of every
     * per-level table.
     */
    public static void resetLevel(int levelMode) {
        mode = levelMode == 0 ? (byte) 0 : (byte) 1;
        cheatActive = 0;
        invincible = false;
        highScores = GameCanvas.scoreTable;
        // The high score shown in the HUD starts from entry 1 of the table and is raised by
        // updateProgress and the level-end bonus.
        bestScore = highScores.getScore(1);

        scoreRowY = border;
        valueRowY = border;
        iconX = border;
        // The HUD is at least 21 pixels tall, the height that iconY centres the logo in; a taller
        // font makes the HUD taller.
        hudHeight = (short) Math.max(3 * Draw.fontHeight(GameCanvas.smallFont), 21);
        livesHeight = 11;
        iconY = (short) (border + Math.max(0, (hudHeight - 21) / 2));
        // The timer bar sits 2 pixels under the HUD and the field starts 3 pixels under the bar.
        topBarY = (short) (scoreRowY + hudHeight + 2);
        livesY = (short) (border + (hudHeight - livesHeight) / 2);
        livesWidth = 3;
        logoWidth = 39;
        fieldX = border;
        fieldY = (short) (topBarY + 3);

        // the playfield is trimmed to a multiple of the 5 pixel move step plus one
        fieldWidth = (short) (screenWidth - 2 * border);
        // The player moves 5 pixels per step, so width - 1 must be a multiple of 5 for both sides
        // of the frame to lie on the step grid. Example: screen 176 gives 168; 167 % 5 = 2, so the
        // width becomes 168 / 5 * 5 + 1 = 166 and fieldX moves right by 1 to keep it centred.
        if ((fieldWidth - 1) % 5 != 0) {
            short trimmed = (short) (fieldWidth / 5 * 5 + 1);
            fieldX += (fieldWidth - trimmed) / 2;
            fieldWidth = trimmed;
        }

        fieldHeight = (short) (screenHeight - border - fieldY);
        if ((fieldHeight - 1) % 5 != 0) {
            short trimmed = (short) (fieldHeight / 5 * 5 + 1);
            fieldY += (fieldHeight - trimmed) / 2;
            fieldHeight = trimmed;
        }
        // Centre of the field, around which drawTimerBar draws its shrinking bar.
        sparxBarX = (short) (fieldX + fieldWidth / 2);

        short stepYBase;
        short stepXBase;
        // The longer side divided by 6 is its base and the other axis gets two thirds of it; a 166
        // by 181 field gives stepY 30 and stepX 20. moveQix uses stepX and stepY as the largest
        // allowed gap between a qix's two ends on each axis.
        if (fieldHeight > fieldWidth) {
            stepYBase = (short) (fieldHeight / 6);
            stepXBase = (short) (2 * stepYBase / 3);
        } else {
            stepXBase = (short) (fieldWidth / 6);
            stepYBase = (short) (2 * stepXBase / 3);
        }
        // Columns are difficulties. Row 0 serves mode 0 with the same gap at every difficulty; row
        // 1 adds a sixth of the base for difficulties 0 to 2 and a quarter for 3 to 5, so a base
        // of 20 gives 23 and then 25.
        stepXTable = new short[][] {
                {stepXBase, stepXBase, stepXBase, stepXBase, stepXBase, stepXBase},
                {
                (short) (stepXBase + stepXBase / 6), (short) (stepXBase +
                stepXBase / 6), (short) (stepXBase + stepXBase / 6),
                (short) (stepXBase + stepXBase / 4), (short) (stepXBase +
                stepXBase / 4), (short) (stepXBase + stepXBase / 4)}
                };

        stepYTable = new short[][] {
                {stepYBase, stepYBase, stepYBase, stepYBase, stepYBase, stepYBase},
                {
                (short) (stepYBase + stepYBase / 6), (short) (stepYBase +
                stepYBase / 6), (short) (stepYBase + stepYBase / 6),
                (short) (stepYBase + stepYBase / 4), (short) (stepYBase +
                stepYBase / 4), (short) (stepYBase + stepYBase / 4)}
                };

        // tickRate, the qix speed in thousandths of a step per frame.
        tickRateTable = new int[][] {
                {2000, 2500, 3000, 2000, 2500, 3000}, {3000, 3500, 4000, 3000, 3500, 4000}
                };

        // Fresh game: score, difficulty, three lives and a multiplier of 1.
        score = 0;
        difficulty = 0;
        lives = 3;
        showMessage(0);
        scoreMultiplier = 1;
        // The four maps hold one bit per field pixel, rounded up to whole bytes; 166 by 181 is
        // 30046 pixels, which needs 3755 full bytes plus one for the last 6 bits, 3756 in all.
        totalArea = fieldWidth * fieldHeight;
        int bytesNeeded = totalArea / 8;
        if (totalArea % 8 != 0)
            bytesNeeded++;

        fillMap = new byte[bytesNeeded];
        trailMap = new byte[bytesNeeded];
        edgeMap = new byte[bytesNeeded];
        visitedMap = new byte[bytesNeeded];
        // Sparx walk sparkStep one-pixel steps per frame; smart sparx on the trail jump lineStep
        // pixels; the fuse jumps trailStep pixels per advance.
        sparkStep = 4;
        lineStep = sparkStep;
        trailStep = 6;
        qixBox = new short[2][4];
        qixSegments = new short[2][2][2];
        qixTrails = new short[2][4][2][2];
        qixColors = new byte[2][4];
        qixVelocity = new byte[2][2][2];
        chaseDelay = new byte[2];
        enemyPos = new short[4][2];
        enemyPrev = new short[4][2];
        sparxDir = new byte[4];
        sparxSegment = new byte[4];
        sparxSteps = new byte[4];
        enemyMode = new byte[4];
        sparkLatch = new byte[2];
        // trailPoints holds interleaved x, y pairs (100 points); snapshotPoints holds the outline
        // of the open region (200 points).
        trailPoints = new short[200];
        snapshotPoints = new short[400];
        particles = new short[4][8][2][2];
        // Offscreen copy of the playfield (frame, outlines and fills); drawPanel copies parts of
        // it to the screen.
        frameImage = Image.createImage(fieldWidth, fieldHeight);
        frameGraphics = frameImage.getGraphics();
        logoImage = Draw.loadImage("/qix.png");
        // All four sprites use 7 by 7 frames, which is why positions are drawn at -3 and 7-pixel
        // areas are erased around them.
        sparxSprite = new Sprite(Draw.loadImage("sparx"), 7, 7);
        smartSparxSprite = new Sprite(Draw.loadImage("ssparx"), 7, 7);
        fuseSprite = new Sprite(Draw.loadImage("fuse"), 7, 7);
        explosionSprite = new Sprite(Draw.loadImage("explosion"), 7, 7);
        bitIndex = new int[2];
        directionBuffer = new byte[4];
        // Builds level 0; startLevel leaves the game paused in state 7 until a key is pressed.
        startLevel(difficulty);
        pause();
        // Clears the held-key bits that movePlayer tests, so no step is taken before a new key
        // press.
        Flags.pressed = 0;
        score = 0;
        // Runs last because it needs fieldX, fieldY, iconX, logoWidth and livesWidth set above.
        layoutHud();

    }

    /**
     * Fills messageBox with text type 0, or type 1 that embeds scoreMultiplier, as in "…3X …";
     * other types leave it empty. The area is the field width and six small-font lines tall,
     * centred vertically in the field.
     */
    private static void showMessage(int type) {
        messageBox.clear();
        switch (type) {
        case 0:
            messageBox.setText(TextResources.getText("qsqh"));
            break;

        case 1:
            messageBox.setText(TextResources.getText("qsqr1") +
                    scoreMultiplier + "X " +
                    TextResources.getText("qsqr2"));
            break;

        default:
            break;
        }
        byte charH = (byte) Draw.fontHeight(GameCanvas.smallFont);
        messageBox.setArea(fieldX,
                           fieldY + (fieldHeight - 6 * charH) / 2,
                           fieldX + fieldWidth,
                           fieldY + (fieldHeight + 6 * charH) / 2, 0);
    }

    /**
     * Stops playback with stopTrack(-1), then loads five tracks only for set 71; for any other set
     * the handles keep their previous values, -1 at start.
     */
    private static void loadMusicTracks(int trackSet) {
        audio.stopTrack(-1);
        switch (trackSet) {
        case 71:
            musicA = audio.loadTrack("/s04.amr");
            musicB = audio.loadTrack("/s05.amr");
            musicC = audio.loadTrack("/s03.amr");
            musicD = audio.loadTrack("/s02.amr");
            musicE = audio.loadTrack("/s06.amr");
            break;

        default:
            break;
        }
    }

    /**
     * Same state: nothing happens. While paused (7), any call leaves the pause by restoring
     * previousState, whatever newState is, and does not set stateChanged or run any entry action.
     * Otherwise it records the old state, sets stateChanged so updateFrame runs one-time entry
     * work, and clears overlayDrawn so render repaints.
     */
    private static void setState(byte newState) {
        if (newState == state)
            return;
        if (state == 7) {
            cancelPending = false;
            state = previousState;
            overlayDrawn = false;
            return;
        }
        previousState = state;
        state = newState;
        stateChanged = true;
        overlayDrawn = false;
        // Entry actions: 0 sets trailCount to 1 so the start point that commitTrail stored in
        // trailPoints counts; 1 resets the fuse and selects colorIndex 1; 2 and 3 start a 20-frame
        // countdown.
        switch (state) {
        case 0:
            trailCount = 1;
            return;

        case 1:
            fusePhase = 0;
            colorIndex = 1;
            break;

        case 2:
            stateTimer = 20;
            return;

        case 3:
            stateTimer = 20;
            return;

        default:
            break;
        }
    }

    /**
     * Always returns -1.
     */
    public static int stopAudio() {
        if (audio != null)
            audio.stop();
        return -1;
    }

    /**
     * Pauses a running level (states 0 and 1); in any other state it only forces the overlay to
     * repaint. Layout is redone and a full redraw is requested either way.
     */
    public static void resumeGame() {
        if ((state != 1) && (state != 0))
            overlayDrawn = false;
        else
            setState((byte) 7);
        layoutHud();
        needsRedraw = true;
        Flags.pressed = 0;
        pause();
    }

    /**
     * Builds the level for difficulty clamped into 0..5: repaints the offscreen field, resets
     * every map bit, places player, qix and sparx, and leaves the game paused with the intro to
     * follow.
     */
    private static void startLevel(int level) {
        difficulty = clampIndex(level, 6);
        // The offscreen field becomes black with a one-pixel frame in paletteColors[0].
        Draw.setColor(frameGraphics, 0);
        frameGraphics.fillRect(0, 0, fieldWidth, fieldHeight);
        Draw.setColor(frameGraphics, paletteColors[0]);
        frameGraphics.drawLine(0, 0, fieldWidth - 1, 0);
        frameGraphics.drawLine(fieldWidth - 1, 0, fieldWidth - 1, fieldHeight - 1);
        frameGraphics.drawLine(fieldWidth - 1, fieldHeight - 1, 0, fieldHeight - 1);
        frameGraphics.drawLine(0, fieldHeight - 1, 0, 0);
        // qixCount comes from qixCountTable (1 or 2 qix), and chaseRate from chaseRateTable.
        // chaseRate feeds the chase chance.
        qixCount = qixCountTable[mode][difficulty];
        // chaseRate enters the chase chance 30 + 10 * chaseRate percent in moveQix, and can rise
        // later when the sparx timer expires.
        chaseRate = chaseRateTable[mode][difficulty];
        tickRate = tickRateTable[mode][difficulty];
        // nextInt() % qixJitter spans +-(qixJitter - 1). A tickRate of 4000 gives 4, so the
        // jitter is +-3.
        qixJitter = Math.max(2, tickRate / 1000);
        tickAccumulator = 0;
        // Largest gap between a qix's two ends on each axis, enforced in moveQix.
        stepX = stepXTable[mode][difficulty];
        stepY = stepYTable[mode][difficulty];
        percent = 0;
        cutArea = 0;
        // Every stepLimits entry is 75, so each level ends at 75 percent claimed.
        targetPercent = stepLimits[mode][difficulty];
        // Each frame pixel is marked filled, walkable (trailMap) and edge, so the player and sparx
        // can walk it and the qix bounces off it; inner pixels are cleared in all three maps, and
        // every visited bit is cleared.
        for (int w = 0; w < fieldWidth; w++) {
            for (int h = 0; h < fieldHeight; h++) {
                setCell(w, h, fieldWidth);
                if ((w != 0) && (w != fieldWidth - 1) && (h != 0) &&
                    (h != fieldHeight - 1)) {
                    clearBit(fillMap, bitIndex[1], bitIndex[0]);
                    clearBit(trailMap, bitIndex[1], bitIndex[0]);
                    clearBit(edgeMap, bitIndex[1], bitIndex[0]);
                } else {
                    setBit(fillMap, bitIndex[1], bitIndex[0]);
                    setBit(trailMap, bitIndex[1], bitIndex[0]);
                    setBit(edgeMap, bitIndex[1], bitIndex[0]);
                }
                clearBit(visitedMap, bitIndex[1], bitIndex[0]);
            }
        }

        // Length of the frame loop in pixels: 2 * 166 + 2 * 179 = 690 for a 166 by 181 field.
        // computeTrailBounds later replaces it with the open region's outline length.
        trailPerimeter = (short) (2 * fieldWidth + 2 * (fieldHeight - 2));
        // Start at the bottom edge, x rounded down to the 5-pixel grid: 166 / 2 = 83 becomes 80.
        playerX = (short) (fieldWidth / 2 / 5 * 5);
        playerY = (short) (fieldHeight - 1);

        targetX = 0;
        targetY = 0;
        prevX = playerX;
        prevY = playerY;
        // Direction 3 is (0, 1), down the screen; the first turn on the bottom edge is then left
        // or right, not a reversal.
        lastDirection = 3;
        moveDirection = lastDirection;
        // turnTable[1] is 0, so the first step can happen on the first frame.
        moveTimer = turnTable[1];
        // Qix 0 starts around the quarter point and qix 1 around the three-quarter point, each a
        // horizontal segment stepX / 2 long; with width 166 and stepX 20, qix 0 spans x 36 to 46.
        qixSegments[0][0][0] = (short) (fieldWidth / 4 - stepX / 4);
        qixSegments[0][0][1] = (short) (fieldHeight / 4);
        qixSegments[0][1][0] = (short) (fieldWidth / 4 + stepX / 4);
        qixSegments[0][1][1] = (short) (fieldHeight / 4);
        qixSegments[1][0][0] = (short) (3 * fieldWidth / 4 - stepX / 4);
        qixSegments[1][0][1] = (short) (3 * fieldHeight / 4);
        qixSegments[1][1][0] = (short) (3 * fieldWidth / 4 + stepX / 4);
        qixSegments[1][1][1] = (short) (3 * fieldHeight / 4);
        // nextSegment is scratch storage for a qix's candidate segment in moveQix.
        nextSegment[0][0] = qixSegments[0][0][0];
        nextSegment[0][1] = qixSegments[0][0][1];
        nextSegment[1][0] = qixSegments[0][1][0];
        nextSegment[1][1] = qixSegments[0][1][1];

        // All four history slots of each qix start as its current segment, so the first bounding
        // box in moveQix is just that segment.
        for (int i = 0; i < 2; i++)
            for (int s = 0; s < 4; s++) {
                qixTrails[i][s][0][0] = qixSegments[i][0][0];
                qixTrails[i][s][0][1] = qixSegments[i][0][1];
                qixTrails[i][s][1][0] = qixSegments[i][1][0];
                qixTrails[i][s][1][1] = qixSegments[i][1][1];
            }

        for (int s = 0; s < 4; s++) {
            qixColors[0][s] = 0;
            qixColors[1][s] = 0;
        }
        // End 0 moves 2 pixels per step and end 1 moves 1 on each axis; qix 1 starts with the
        // opposite signs of qix 0.
        qixVelocity[0][0][0] = endSpeeds[0];
        qixVelocity[0][0][1] = (byte) (-endSpeeds[0]);
        qixVelocity[0][1][0] = (byte) (-endSpeeds[1]);
        qixVelocity[0][1][1] = endSpeeds[1];
        qixVelocity[1][0][0] = (byte) (-endSpeeds[0]);
        qixVelocity[1][0][1] = endSpeeds[0];
        qixVelocity[1][1][0] = endSpeeds[1];
        qixVelocity[1][1][1] = (byte) (-endSpeeds[1]);
        // qixWait stays 0, so the qix moves every frame; colorTimer counts the history shifts
        // before the next colour change.
        qixWait = 0;
        colorTimer = 8;
        // Each qix waits 25 frames before its first chase roll.
        chaseDelay[0] = 25;
        chaseDelay[1] = 25;
        chaseTimer[0] = 0;
        chaseTimer[1] = 0;

        // All sparx start at the top middle; even ones head left (2) and odd ones right (0), so
        // each pair splits.
        for (int i = 0; i < 4; i++) {
            enemyPos[i][0] = (short) (fieldWidth / 2);
            enemyPos[i][1] = 0;
            enemyPrev[i][0] = enemyPos[i][0];
            enemyPrev[i][1] = enemyPos[i][1];
        }
        sparxDir[0] = 2;
        sparxDir[1] = 0;
        sparxDir[2] = 2;
        sparxDir[3] = 0;

        for (int i = 0; i < 4; i++) {
            enemyMode[i] = 0;
            sparxSegment[i] = 0;
            sparxSteps[i] = 0;
        }
        enemyWait = 0;

        // Counted down by 100 per frame in states 0 and 1, so one period is 350 frames;
        // drawTimerBar shows what is left.
        sparxTimer = 35000;
        sparxSpawns = 0;
        stage = 0;
        sparkLatch[0] = 0;
        sparkLatch[1] = 0;
        trailCooldown = 8;
        fusePhase = 0;
        // State is forced to 2 so that setState(7) stores 2 as previousState: the first key leaves
        // the pause straight into the intro. stateChanged stays true across the pause, so the
        // intro's entry work still runs.
        state = 2;

        previousState = state;
        stateChanged = true;
        colorIndex = 1;
        setState((byte) 7);
        // Set here because setState(7) does not set it and leaving the pause does not run the
        // state 2 entry action.
        stateTimer = 20;
        overlayTimer = 0;
        trailCount = 0;
        // The open-region outline starts as the frame, with the fifth point repeating the first to
        // close it.
        snapshotPoints[0] = 0;
        snapshotPoints[1] = 0;
        snapshotPoints[2] = (short) (fieldWidth - 1);
        snapshotPoints[3] = 0;
        snapshotPoints[4] = (short) (fieldWidth - 1);
        snapshotPoints[5] = (short) (fieldHeight - 1);
        snapshotPoints[6] = 0;
        snapshotPoints[7] = (short) (fieldHeight - 1);
        snapshotPoints[8] = snapshotPoints[0];
        snapshotPoints[9] = snapshotPoints[1];
        snapshotCount = 5;
        scanLines = null;
        // Room for stepX + stepY points. moveQix keeps a qix's ends within stepX and stepY of
        // each other, and plotLine writes at most one point per unit of the longer axis.
        scanLines = new short[2 * (stepX + stepY)];
        scanCount = 0;
        // Three explosion offsets per death, filled by startDeath.
        burstOffsets = new byte[3][2];
        // Places the intro lines far out around the player; updateParticles(0) then pulls them in.
        initParticles((byte) 0);
        // The mask bit must match moveDirection: onKeyPressed pairs left 4 with 2, right 8 with 0,
        // up 1 with 1 and down 2 with 3.
        playerDirectionMask = 2;
        needsRedraw = true;
        scoreDirty = true;
        timerDirty = true;
        levelScore = 0;
        autoCut = false;
        showBurst = false;
        cancelPending = false;
        // Ten warm-up moves fill each qix's trail history with distinct segments before the first
        // frame. The state is 7 here, so qixTouchesTrail cannot start a death.
        moveQix();
        moveQix();
        moveQix();
        moveQix();
        moveQix();
        moveQix();
        moveQix();
        moveQix();
        moveQix();
        moveQix();
        pause();

    }

    /**
     * Resets the clip to the whole screen and always returns 0.
     */
    public static int resetClip(Graphics g, boolean flush) {
        g.setClip(0, 0, screenWidth, screenHeight);
        return 0;
    }

    /**
     * Paints the given area black and then the part of the playfield image that falls inside it.
     */
    public static void paintOverlay(Graphics g, int x, int y,
                                    int width, int height) {
        drawPanel(g,
                  x,
                  y,
                  width,
                  height, true);
    }

    /**
     * Stops audio and reports the final score; after a cheat code that sets cheatActive, the
     * reported score is 0.
     */
    private static void endGame() {
        if (audio != null)
            audio.stop();
        int finalScore;
        if (cheatActive == 1)
            finalScore = 0;
        else
            finalScore = score;
        GameCanvas.finishGame(true,
                               finalScore);
    }

    // restores the background of an area: black, optionally with the playfield image on top
    private static void drawPanel(Graphics g, int x, int y,
                                  int width, int height,
                                  boolean withField) {
        // The caller's clip is saved, widened to the whole screen for the black fill and restored
        // at the end, so the fill covers the area even outside the current clip.
        int oldClipX = g.getClipX();
        int oldClipY = g.getClipY();
        int oldClipWidth = g.getClipWidth();
        int oldClipHeight = g.getClipHeight();
        g.setClip(0, 0, screenWidth, screenHeight);
        Draw.setColor(g, 0);
        Draw.fillRect(g, x, y, width, height);
        if (withField) {
            // Clipping to the area and drawing the whole image at the field origin copies only the
            // part of the field that overlaps the area; the rest of the area stays black.
            g.setClip(x, y, width, height);
            Draw.drawImage(g, frameImage, fieldX, fieldY, 0);
        }
        g.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
    }


    // keeps the last key codes and compares their tail with every cheat sequence
    private static void sendCheatCode(int keyCode) {
        // The 11-entry buffer shifts left and the newest key code, cast to a byte, goes at the
        // end.
        int i;
        for (i = 0; i < cheatBuffer.length - 1; i++)
            cheatBuffer[i] = cheatBuffer[i + 1];
        cheatBuffer[i] = (byte) keyCode;
        // Each sequence is compared with the last n buffered codes, where n is its length; a full
        // match runs its effect. Effect 0 toggles invincible, 1 starts the next difficulty (which
        // pauses), 2 sets the score to 30000 and 3 empties the sparx timer; only effects 0 and 1
        // set cheatActive.
        for (int c = 0; c < cheatCodes.length; c++) {
            int matched;
            for (matched = 0;
                 matched < cheatCodes[c].length &&
                 cheatCodes[c][matched] ==
                 cheatBuffer[cheatBuffer.length - cheatCodes[c].length +
                 matched]; matched++)
                ;
            if (matched == cheatCodes[c].length)
                switch (c) {
                case 0:
                    invincible = !invincible;
                    cheatActive = 1;
                    break;

                case 1:
                    startLevel(difficulty + 1);
                    cheatActive = 1;
                    break;

                case 2:
                    score = 30000;
                    break;

                case 3:
                    sparxTimer = 0;
                    break;

                default:
                    break;
                }
        }
    }

    /**
     * During the pause any key only sets cancelPending, which updateFrame turns into leaving the
     * pause. Otherwise the key goes to the cheat buffer first, then to direction or speed
     * handling.
     */
    public static void onKeyPressed(int keyCode) {
        if (state == 7) {
            cancelPending = true;
            return;
        }
        sendCheatCode(keyCode);
        // A direction key only chooses direction and mask; movement happens in movePlayer while
        // Flags.pressed holds that mask bit.
        if (Flags.isLeft(keyCode)) {
            playerDirectionMask = 4;
            moveDirection = 2;
            return;
        }
        if (Flags.isRight(keyCode)) {
            playerDirectionMask = 8;
            moveDirection = 0;
            return;
        }
        if (Flags.isUp(keyCode)) {
            playerDirectionMask = 1;
            moveDirection = 1;
            return;
        }
        if (Flags.isDown(keyCode)) {
            playerDirectionMask = 2;
            moveDirection = 3;
            return;
        }
        // Key codes 55 and 57 act like fire. On a line (state 1) they toggle colorIndex; while
        // drawing (state 0) they only switch 0 to 1. colorIndex picks the trail colour, the step
        // rate through turnTable and, through closeCut, the score factor.
        if ((keyCode == 55) || (keyCode == 57) || Flags.isFire(keyCode)) {
            byte newColor;
            if (state == 1)
                newColor = colorIndex == 1 ? (byte) 0 : (byte) 1;
            else {
                if (state != 0 || colorIndex != 0)
                    return;
                newColor = 1;
            }
            colorIndex = newColor;
        }
    }

    /**
     * One game frame. States 2 to 6 run their timers and transitions and return; states 0 and 1
     * move sparx, player and qix and handle the fuse.
     */
    public static void updateFrame() {
        // Paused: nothing moves until a key has set cancelPending; setState then restores the
        // saved state.
        if (state == 7) {
            if (cancelPending)
                setState((byte) -1);
            return;
        }
        // Intro: on entry, play musicA and reset the contracting lines, then let the qix move for
        // the countdown (20 down to 0, 21 calls) before switching to state 1.
        if (state == 2) {
            if (stateChanged) {
                stateChanged = false;
                if (levelId == 71)
                    audio.playTrack(musicA, 1);
                initParticles((byte) 0);
            }
            // The qix keeps moving during the intro. No collision applies, since qixTouchesTrail
            // acts only in state 0.
            moveQix();
            if (stateTimer <= 0) {
                pause();
                setState((byte) 1);
                return;
            }
            stateTimer--;
            return;
        }
        // Death: wait out the 20-frame countdown while render plays the burst, then reset
        // positions, sparx and timer and take a life.
        if (state == 3) {
            if (stateChanged) {
                stateChanged = false;
                if (levelId == 71)
                    audio.playTrack(musicB, 1);
            }
            if (stateTimer <= 0) {
                colorIndex = 1;
                // trailPoints[0..1] is where the trail left the line, so an unfinished trail sends
                // the player back there.
                if (trailCount > 0) {
                    playerX = trailPoints[0];
                    playerY = trailPoints[1];
                    trailCount = 0;
                }
                // Must run after the player is moved, because it places the sparx half the outline
                // away from the player's position.
                resetAfterDeath();
                fusePhase = 0;
                sparxSpawns = 0;
                sparxTimer = 35000;
                // While invincible is set, no life is lost.
                if (!invincible)
                    lives--;
                pause();
                // After the life is taken, zero lives means game over.
                if (lives <= 0) {
                    setState((byte) 5);
                    return;
                }
                timerDirty = true;
                // Sleeps a whole second on the thread that calls updateFrame.
                try {
                    Thread.sleep(1000L);
                } catch (Exception e) {
                }
                // updateProgress with area 0 adds nothing but re-tests percent against the target
                // and refreshes the high score; if the target is met, the level ends.
                if (updateProgress(0,
                                   (byte) -1)) {
                    setState((byte) 4);
                    return;
                }
                // Back to the intro; stateChanged is true, so its entry plays the music and resets
                // the lines again.
                setState((byte) 2);
                return;
            }
            stateTimer--;
            return;
        }
        // Level cleared. The one-time entry sets a 30-frame wait, sleeps a second and computes the
        // bonus: a two-qix split (autoCut) raises scoreMultiplier and gives no bonus, otherwise
        // 1000 per percent above target, so 82 against 75 gives 7000.
        if (state == 4) {
            if (stateChanged) {
                stateChanged = false;
                overlayTimer = 30;
                try {
                    Thread.sleep(1000L);
                } catch (Exception e) {
                }
                int levelBonus;
                if (autoCut) {
                    scoreMultiplier++;
                    levelBonus = 0;
                } else {
                    levelScore = Math.max(0, percent - targetPercent);
                    levelBonus = levelScore * 1000;
                }
                // levelScore now holds the bonus that is added when the wait ends.
                levelScore = levelBonus;
            }
            // The wait ends only once render has drawn the overlay and overlayTimer has run out;
            // overlayTimer also counts down before the overlay is drawn.
            if ((overlayDrawn) && (overlayTimer <= 0)) {
                autoCut = false;
                byte nextLevel;
                score += levelScore;
                bestScore = Math.max(score, bestScore);
                // clampIndex keeps the difficulty at 5 at most, so difficulty 5 repeats. Leaving
                // difficulty 2 (next index 3) goes through the state 6 message before difficulty
                // 3.
                if ((nextLevel = (byte) clampIndex(difficulty + 1, 6)) == 3) {
                    setState((byte) 6);
                    return;
                }
                startLevel(nextLevel);
                return;
            }
            overlayTimer--;
            return;
        }
        // Game over: after the overlay is drawn and 30 frames pass, endGame reports the score.
        if (state == 5) {
            if (stateChanged) {
                stateChanged = false;
                overlayTimer = 30;
            }
            if ((overlayDrawn) && (overlayTimer <= 0)) {
                endGame();
                return;
            }
            overlayTimer--;
            return;

        } else if (state == 6) {
            // State 6 shows message 0 for 20 frames once drawn, then starts the next difficulty
            // wrapped into 0..5; from difficulty 2 that is 3.
            if (stateChanged) {
                stateChanged = false;
                overlayTimer = 20;
            }
            if ((overlayDrawn) && (overlayTimer <= 0)) {
                startLevel((byte) wrapIndex(difficulty + 1, 6));
                return;
            }
            overlayTimer--;
            return;
        } else {

            // When the sparx timer runs out, the first time adds two more sparx (stage 1) and the
            // second makes them follow the trail (stage 2). Later expiries raise chaseRate, which
            // makes qix chases likelier.
            if (sparxTimer <= 0) {
                if (sparxSpawns < 2) {
                    switch (stage) {
                    case 0:
                        // resetEnemies puts sparx 2 and 3 at the top middle and also sets stage to
                        // 0, which the stage++ after it turns into 1. At stage 1 the switch does
                        // nothing and stage++ makes it 2.
                        resetEnemies(2, 3);
                        break;

                    default:
                        break;
                    }
                    stage++;
                } else
                    chaseRate++;
                // sparxSpawns counts expiries. From the third on, each raises chaseRate by one,
                // adding 10 points to the chase chance.
                sparxTimer = 35000;
                sparxSpawns++;
            } else
                sparxTimer -= 100;
            // moveSparx sets enemyWait back to 0, so the sparx move every frame.
            if (enemyWait <= 0)
                moveSparx();
            else
                enemyWait--;
            byte isFireHeld;
            // With colorIndex 0 the reload is turnTable[0] = 1, so the player steps every second
            // frame; with 1 it reloads 0 and steps every frame. Between steps the value passed on
            // only tells whether the direction key is still held.
            if (moveTimer <= 0) {
                isFireHeld = movePlayer();
                moveTimer = turnTable[colorIndex];
            } else {
                isFireHeld = (Flags.pressed & playerDirectionMask) != 0 ? (byte) 1 : (byte) 0;
                moveTimer--;
            }
            // qixWait is reset to 0, so moveQix runs every frame.
            if (qixWait <= 0) {
                moveQix();
                qixWait = 0;
            } else
                qixWait--;
            // moveWait stays 0 in the shown code, so handleFire runs each frame.
            if (moveWait <= 0) {
                handleFire(isFireHeld);
                return;
            }
            moveWait--;
        }

    }

    /**
     * Tries one 5-pixel step in moveDirection while that key bit is held. Returns 1 if the player
     * moved and 0 otherwise; the result drives the fuse in handleFire.
     */
    private static byte movePlayer() {
        int isMoving = 1;
        int isDiagonal = 0;
        byte targetCellFlags = 0;

        if ((Flags.pressed & playerDirectionMask) != 0) {
            short nextX = (short) (playerX +
                                   DIRECTIONS[2 * moveDirection] * 5);
            short nextY = (short) (playerY +
                                   DIRECTIONS[2 * moveDirection + 1] * 5);
            // The target is clamped into the field. At an edge the clamp returns the current cell,
            // which counts as no move: at x 165 in a 166-wide field, moving right gives 170,
            // clamped back to 165.
            short wrappedX = (short) clampIndex(nextX, fieldWidth);
            short wrappedY = (short) clampIndex(nextY, fieldHeight);
            if ((wrappedX == playerX) && (wrappedY == playerY)) {
                isMoving = 0;
            } else {
                targetCellFlags = cellFlags(wrappedX, wrappedY);
            }

            // While drawing, a step straight back along lastDirection is refused; any other change
            // of direction is a turn, and the current position becomes a trail corner.
            if (state == 0 && isMoving != 0) {
                if (moveDirection != lastDirection) {
                    if (moveDirection == (lastDirection + 2) % 4)
                        isMoving = 0;
                    else
                        isDiagonal = 1;
                }

                // Reaching a walkable line closes the trail; the turn's corner is stored before
                // closeCut adds the end point.
                if ((targetCellFlags & 1) != 0 && isMoving != 0) {
                    if (isDiagonal != 0) {
                        trailPoints[trailCount * 2] = playerX;
                        trailPoints[trailCount * 2 + 1] = playerY;
                        trailCount++;
                    }
                    closeCut(wrappedX, wrappedY);
                } else if ((targetCellFlags & 2) == 0) {
                    if (distanceToTrail(wrappedX, wrappedY) >= 1) {
                        if (isDiagonal != 0) {
                            trailPoints[trailCount * 2] = playerX;
                            trailPoints[trailCount * 2 + 1] = playerY;
                            trailCount++;
                        }
                    } else
                        isMoving = 0;
                } else
                    isMoving = 0;
            } else if ((state == 1) && (isMoving != 0)) {
                // On a line and stepping to another walkable cell: the midpoint 2 or 3 pixels
                // along tells which case applies. A walkable midpoint is a plain move along the
                // line. A midpoint that is neither walkable nor filled means the step crosses open
                // space between two lines, so a one-step trail is started and closed at once. A
                // filled midpoint blocks.
                if ((targetCellFlags & 1) != 0) {
                    byte midCellFlags = cellFlags((short) ((playerX + wrappedX)
                                                        / 2),
                                                  (short) ((playerY +
                            wrappedY) / 2));
                    if ((midCellFlags & 1) == 0) {
                        if ((midCellFlags & 2) == 0) {
                            commitTrail();
                            closeCut(wrappedX, wrappedY);
                        } else
                            isMoving = 0;
                    }
                } else if ((targetCellFlags & 2) == 0) {
                    // Stepping from a line into open space starts drawing from the current
                    // position (commitTrail sets state 0).
                    commitTrail();
                } else
                    isMoving = 0;
            }

            // A sparx on the 6 pixels from the old position toward the new one starts a death, and
            // the player still moves to the new position.
            if (isMoving != 0) {
                prevX = playerX;
                prevY = playerY;
                byte hitIndex;
                if ((hitIndex = findSparxOnMove(playerX, playerY, wrappedX,
                                               wrappedY)) >= 0)
                    startDeath((byte) 0, hitIndex);
                playerX = wrappedX;
                playerY = wrappedY;
                lastDirection = moveDirection;
            }
        } else
            isMoving = 0;
        return (byte) isMoving;
    }

    /**
     * The qix moves tickRate / 1000 steps per frame with the remainder carried over: 2500 gives 2
     * and 3 steps on alternate frames, 3000 gives 3 every frame.
     */
    private static void moveQix() {
        tickAccumulator += tickRate;
        byte stepsThisFrame = (byte) (tickAccumulator / 1000);
        tickAccumulator %= 1000;

        for (int q = 0; q < qixCount; q++) {
            // Bounding box of all four history segments, which render erases each frame; width and
            // height count both end pixels.
            short minWorldX = fieldWidth;
            short minWorldY = fieldHeight;
            short maxWorldX = 0;
            short maxWorldY = 0;
            for (int t = 0; t < 4; t++)
                for (int j = 0; j < 2; j++) {
                    minWorldX = qixTrails[q][t][j][0] < minWorldX ?
                            qixTrails[q][t][j][0] : minWorldX;
                    maxWorldX = qixTrails[q][t][j][0] > maxWorldX ?
                            qixTrails[q][t][j][0] : maxWorldX;
                    minWorldY = qixTrails[q][t][j][1] < minWorldY ?
                            qixTrails[q][t][j][1] : minWorldY;
                    maxWorldY = qixTrails[q][t][j][1] > maxWorldY ?
                            qixTrails[q][t][j][1] : maxWorldY;
                }
            qixBox[q][0] = minWorldX;
            qixBox[q][1] = minWorldY;
            qixBox[q][2] = (short) (maxWorldX - minWorldX + 1);
            qixBox[q][3] = (short) (maxWorldY - minWorldY + 1);
            // When the delay runs out the qix starts a chase with a chance of 30 + 10 * chaseRate
            // percent. The chase lasts 20 frames, or 10 from difficulty 3.
            if (chaseDelay[q] <= 0) {
                if (Math.abs(random.nextInt() % 100) <
                    (30 + chaseRate * 10)) {
                    chaseTimer[q] = difficulty >= 3 ?
                                       chaseLengths[1] : chaseLengths[0];
                }
                // The next roll comes after 25 + nextInt() % 6 frames, so 20 to 30; the countdown
                // only runs while no chase is active.
                chaseDelay[q] = (byte) (25 + random.nextInt() % 6);
            } else if (chaseTimer[q] <= 0)
                chaseDelay[q]--;

            for (int end = 0; end < 2; end++) {
                if (chaseTimer[q] > 0) {
                    // while chasing, each end heads towards the player
                    short l1dx = (short) (playerX - qixSegments[q][end][0]);
                    short l1dy = (short) (playerY - qixSegments[q][end][1]);
                    short absDx = (short) Math.abs(l1dx);
                    short absDy = (short) Math.abs(l1dy);
                    qixVelocity[q][end][0] = (byte)
                            (l1dx < 0 ?
                             2 * absDx < absDy ? 0 : -endSpeeds[end] :
                             2 * absDx < absDy ? 0 : endSpeeds[end]);
                    qixVelocity[q][end][1] = (byte)
                            (l1dy < 0 ?
                             2 * absDy < absDx ? 0 : -endSpeeds[end] :
                             2 * absDy < absDx ? 0 : endSpeeds[end]);
                }
                // New end = old end + steps * velocity, plus one extra step while chasing, plus
                // jitter within +-(qixJitter - 1).
                for (int k = 0; k < 2; k++)
                    nextSegment[end][k] = (short)
                            (qixSegments[q][end][k] +
                             stepsThisFrame * qixVelocity[q][end][k] +
                             (chaseTimer[q] > 0 ?
                              qixVelocity[q][end][k] : (byte) 0) +
                             random.nextInt() % qixJitter);
            }
            // Counted down once per qix per frame and kept at least 0.
            chaseTimer[q]--;
            chaseTimer[q] = chaseTimer[q] < 0 ? (byte) 0 : chaseTimer[q];

            // Each coordinate is clamped to 1..size-2, inside the frame, and ends any chase. A
            // coordinate whose gap to the other end exceeds stepX or stepY keeps its old value. An
            // end landing on a filled pixel keeps both old values. Every clipped axis reverses its
            // velocity, which makes the qix bounce.
            for (int end = 0; end < 2; end++) {
                for (int axis = 0; axis < 2; axis++) {
                    clipFlags[end][axis] = false;
                    short oppositeBound = (short) ((axis == 0 ? fieldWidth :
                                                    fieldHeight) - 2);
                    if (nextSegment[end][axis] < 1) {
                        clipFlags[end][axis] = true;
                        nextSegment[end][axis] = 1;
                        chaseTimer[q] = 0;
                    } else if (nextSegment[end][axis] > oppositeBound) {
                        clipFlags[end][axis] = true;
                        nextSegment[end][axis] = oppositeBound;
                        chaseTimer[q] = 0;
                    }
                    short selfDistance = (short) (nextSegment[end][axis] -
                                                  nextSegment[(end + 1) % 2][axis]);
                    short absDistance = selfDistance < 0 ? (short) -selfDistance : selfDistance;
                    if (absDistance > (axis == 0 ? stepX : stepY)) {
                        clipFlags[end][axis] = true;
                        nextSegment[end][axis] = qixSegments[q][end][axis];
                    }
                }
                if ((cellFlags(nextSegment[end][0], nextSegment[end][1]) & 2) != 0) {
                    for (int axis = 0; axis < 2; axis++) {
                        clipFlags[end][axis] = true;
                        nextSegment[end][axis] = qixSegments[q][end][axis];
                    }
                    chaseTimer[q] = 0;
                }
                for (int axis = 0; axis < 2; axis++)
                    if (clipFlags[end][axis])
                        qixVelocity[q][end][axis] *= -1;
            }

            // If the new segment crosses any filled pixel, both ends stay where they were. Clipped
            // axes keep the reversal already applied and unclipped axes reverse now, so all four
            // velocity components end up reversed.
            if (crossesFill(nextSegment[0][0],
                             nextSegment[0][1],
                             nextSegment[1][0],
                             nextSegment[1][1])) {
                for (int end = 0; end < 2; end++) {
                    for (int k = 0; k < 2; k++) {
                        qixVelocity[q][end][k] *= clipFlags[end][k] ? 1 : -1;
                        nextSegment[end][k] = qixSegments[q][end][k];
                    }
                }
                chaseTimer[q] = 0;
            }

            // The checked candidate becomes the current segment.
            for (int end = 0; end < 2; end++)
                for (int j = 0; j < 2; j++)
                    qixSegments[q][end][j] = nextSegment[end][j];

            // History only shifts on frames with at least one step: slots 0 to 2 take 1 to 3 with
            // their colours, and slot 3 receives the current segment.
            if (stepsThisFrame > 0) {
                int t;
                for (t = 0; t < 3; t++) {
                    for (int i = 0; i < 2; i++)
                        for (int j = 0; j < 2; j++) {
                            qixTrails[q][t][i][j] = qixTrails[q][t + 1][i][j];
                            qixColors[q][t] = qixColors[q][t + 1];
                        }
                }
                for (int i = 0; i < 2; i++)
                    for (int j = 0; j < 2; j++)
                        qixTrails[q][t][i][j] = qixSegments[q][i][j];
                // On every ninth shift the newest slot takes the next of the three fillColors.
                // colorTimer is shared by both qix.
                if (colorTimer <= 0) {
                    qixColors[q][t] = (byte) ((qixColors[q][t] + 1) % 3);
                    colorTimer = 8;
                } else
                    colorTimer--;
            }
            // Only tests while drawing; a hit ends in a type 1 death, the only type that shows the
            // burst.
            if (qixTouchesTrail((byte) q))
                startDeath((byte) 1, (byte) -1);
        }
    }

    /**
     * Moves the sparx active at this stage (2, then 4). Mode 0 walks walkable lines, mode 1
     * wanders over edge pixels after its line stopped being walkable, and mode 2 follows the
     * player's trail. Any catch starts a single death after the loop.
     */
    private static void moveSparx() {
        boolean caught = false;
        byte hitTrailIndex = -1;

        for (int i = 0; i < sparxCountByLevel[stage]; i++) {
            if (enemyMode[i] == 0) {
                // closeCut can toggle the pixel under a sparx off the walkable map; that sparx
                // switches to mode 1 and does not move this frame.
                if ((cellFlags(enemyPos[i][0], enemyPos[i][1]) & 1) == 0) {
                    enemyMode[i] = 1;
                    continue;
                }
                short newX = enemyPos[i][0];
                short newY = enemyPos[i][1];
                // Up to sparkStep one-pixel steps. A non-walkable next pixel, or a clamp that
                // leaves it in place, picks a new direction with findNextDirection and ends this
                // frame's walk.
                for (int step = 0; step < sparkStep; step++) {
                    short targetX = (short) (newX + DIRECTIONS[2 * sparxDir[i]]);
                    short targetY = (short) (newY + DIRECTIONS[2 * sparxDir[i] + 1]);
                    short wrappedX = (short) clampIndex(targetX, fieldWidth);
                    short wrappedY = (short) clampIndex(targetY, fieldHeight);
                    if ((cellFlags(wrappedX, wrappedY) & 1) == 0 ||
                        (wrappedX == newX) && (wrappedY == newY)) {
                        sparxDir[i] = findNextDirection(trailMap, sparxDir[i],
                                                        enemyPos[i][0], enemyPos[i][1]);
                        break;
                    }
                    newX = wrappedX;
                    newY = wrappedY;
                    // Landing exactly on the player is a catch.
                    if ((newX == playerX) && (newY == playerY)) {
                        caught = true;
                        hitTrailIndex = (byte) i;
                        break;
                    }
                    // From stage 2, a sparx that reaches the trail's start point while the player
                    // draws switches to mode 2 and chases along the trail.
                    if ((state == 0) && (stage == 2) &&
                        (newX == trailPoints[0]) &&
                        (newY == trailPoints[1])) {
                        enemyMode[i] = 2;
                        break;
                    }
                }

                enemyPrev[i][0] = enemyPos[i][0];
                enemyPrev[i][1] = enemyPos[i][1];
                enemyPos[i][0] = newX;
                enemyPos[i][1] = newY;
                if (enemyMode[i] != 2)
                    continue;
                // The chase starts at segment 0, with direction and step count toward
                // trailPoints[2..3] unpacked from the record.
                sparxSegment[i] = 0;
                // sparxSteps takes the step count and sparxDir the direction from the packed
                // record.
                int motionRecord = stepsToNextPoint(enemyPos[i][0], enemyPos[i][1],
                                                     sparxSegment[i], lineStep, lineStep);
                sparxDir[i] = (byte) extractBits(motionRecord, 65535, (short) 0);
                sparxSteps[i] = (byte) extractBits(motionRecord, 65535, (short) 16);
            } else if (enemyMode[i] == 1) {
                // Mode 1: moving back onto a walkable pixel returns the sparx to mode 0. Edge
                // pixels are walked, and any other or out-of-field target makes it pick a new
                // direction from the edge pixels around it without moving.
                short newX = enemyPos[i][0];
                short newY = enemyPos[i][1];
                for (int step = 0; step < sparkStep; step++) {
                    short targetX = (short) (newX + DIRECTIONS[2 * sparxDir[i]]);
                    short targetY = (short) (newY + DIRECTIONS[2 * sparxDir[i] + 1]);
                    byte dirCount;
                    // dirCount is always assigned before its use below, because each branch that
                    // reaches it calls collectDirections.
                    if (inBounds(targetX, fieldWidth) &&
                        inBounds(targetY, fieldHeight)) {
                        byte targetCellFlags = cellFlags(targetX, targetY);
                        if ((targetCellFlags & 1) != 0) {
                            newX = targetX;
                            newY = targetY;
                            if ((newX == playerX) && (newY == playerY)) {
                                caught = true;
                                hitTrailIndex = (byte) i;
                                break;
                            }
                            enemyMode[i] = 0;
                            break;
                        }
                        if ((targetCellFlags & 4) == 0) {
                            dirCount = collectDirections(edgeMap, directionBuffer,
                                                         newX, newY, (byte) 4, sparxDir[i], true);
                        } else {
                            newX = targetX;
                            newY = targetY;
                            if ((newX == playerX) && (newY == playerY)) {
                                caught = true;
                                hitTrailIndex = (byte) i;
                                break;
                            }
                            dirCount = collectDirections(edgeMap, directionBuffer,
                                                         newX, newY, (byte) 4, sparxDir[i], true);
                            // nextInt() % 100 lies in -99..99, so this test is true for 133 of 199
                            // values, about two thirds; then the sparx keeps its direction,
                            // otherwise it picks at random among edge neighbours that are not a
                            // reversal.
                            if (random.nextInt() % 100 <= 33)
                                continue;
                        }
                    } else {
                        dirCount = collectDirections(edgeMap, directionBuffer,
                                                     newX, newY, (byte) 4, sparxDir[i], true);
                    }
                    // Math.abs keeps the index within 0..dirCount-1; dirCount must be positive
                    // here, since % by zero would throw.
                    sparxDir[i] = directionBuffer[Math.abs(random.nextInt() % dirCount)];
                }

                enemyPrev[i][0] = enemyPos[i][0];
                enemyPrev[i][1] = enemyPos[i][1];
                enemyPos[i][0] = newX;
                enemyPos[i][1] = newY;
                // Checked again after the walk, since a step that stops early can still end on the
                // player.
                if ((enemyPos[i][0] == playerX) &&
                    (enemyPos[i][1] == playerY)) {
                    caught = true;
                    hitTrailIndex = (byte) i;
                }
            } else if (enemyMode[i] == 2) {
                // the smart sparx follows the trail that is being drawn
                boolean advance = false;
                // sparxSteps counts the remaining lineStep-pixel steps on the current trail
                // segment.
                if (sparxSteps[i] != 0) {
                    advance = true;
                } else if (sparxSegment[i] == trailCount - 1) {
                    // On the last segment the target is the player's current position, which
                    // stepsToNextPoint appends for the call; zero steps means the sparx has
                    // reached the player.
                    int motionRecord = stepsToNextPoint(enemyPos[i][0], enemyPos[i][1],
                                                         sparxSegment[i], lineStep, lineStep);
                    sparxDir[i] = (byte) extractBits(motionRecord, 65535, (short) 0);
                    sparxSteps[i] = (byte) extractBits(motionRecord, 65535, (short) 16);
                    if (sparxSteps[i] != 0)
                        advance = true;
                    else {
                        caught = true;
                        hitTrailIndex = (byte) i;
                    }
                } else {
                    // Not on the last segment and no steps left: the sparx jumps to the next
                    // corner and starts the segment after it.
                    enemyPrev[i][0] = enemyPos[i][0];
                    enemyPrev[i][1] = enemyPos[i][1];
                    enemyPos[i][0] = trailPoints[2 * (sparxSegment[i] + 1)];
                    enemyPos[i][1] = trailPoints[2 * (sparxSegment[i] + 1) + 1];
                    sparxSegment[i]++;
                    int motionRecord = stepsToNextPoint(enemyPos[i][0], enemyPos[i][1],
                                                         sparxSegment[i], lineStep, lineStep);
                    sparxDir[i] = (byte) extractBits(motionRecord, 65535, (short) 0);
                    sparxSteps[i] = (byte) extractBits(motionRecord, 65535, (short) 16);
                }
                if (!advance)
                    continue;
                // One move of lineStep pixels. Landing on a walkable line (for example the frame)
                // returns it to mode 0.
                enemyPrev[i][0] = enemyPos[i][0];
                enemyPrev[i][1] = enemyPos[i][1];
                enemyPos[i][0] = (short) (enemyPos[i][0] +
                                          DIRECTIONS[2 * sparxDir[i]] * lineStep);
                enemyPos[i][1] = (short) (enemyPos[i][1] +
                                          DIRECTIONS[2 * sparxDir[i] + 1] * lineStep);
                if ((enemyPos[i][0] == playerX) &&
                    (enemyPos[i][1] == playerY)) {
                    caught = true;
                    hitTrailIndex = (byte) i;
                } else if ((cellFlags(enemyPos[i][0], enemyPos[i][1]) & 1) != 0)
                    enemyMode[i] = 0;
                sparxSteps[i]--;
            }
        }

        // If several sparx caught the player, the last index found decides where the death burst
        // is placed.
        if (caught)
            startDeath((byte) 0, hitTrailIndex);
        enemyWait = 0;
    }

    /**
     * Fuse logic, only while drawing. Moving or holding a direction key resets the 8-frame idle
     * count and pauses a burning fuse. Standing still lets the count run down, then lights or
     * resumes the fuse, which advances every ninth frame while burning.
     */
    private static void handleFire(byte isFireHeld) {
        if (state == 0) {
            // A burning fuse (phase 1) pauses in phase 2 at its position and the audio stops.
            if (isFireHeld != 0) {
                if (fusePhase == 1) {
                    fusePhase = 2;
                    if (levelId == 71)
                        audio.stop();
                    fusePrevX = fuseX;
                    fusePrevY = fuseY;
                }
                trailCooldown = 8;
            } else if (fusePhase == 1) {
                // trailStepCount is reloaded to 8 after each advance, so the fuse advances every 9
                // frames.
                if (trailStepCount <= 0) {
                    advanceFuse();
                    trailStepCount = 8;
                } else
                    trailStepCount--;
            } else if (trailCooldown <= 0) {
                // After 9 idle frames the fuse lights at the trail start, or resumes where it
                // paused if fusePhase is 2.
                trailStepCount = 8;
                // Phase 0 lights at the trail's start point; phase 2 resumes from the stored fuse
                // position and segment.
                if (fusePhase == 0) {
                    fuseSegment = 0;
                    fuseX = trailPoints[0];
                    fuseY = trailPoints[1];
                    fusePrevX = fuseX;
                    fusePrevY = fuseY;
                }
                // The first leg toward the next corner, or toward the player on the last segment.
                int motionRecord = stepsToNextPoint(fuseX, fuseY, fuseSegment,
                                                     trailStep, trailStep);
                fuseDirection = (byte) extractBits(motionRecord, 65535, (short) 0);
                fuseSteps = (short) extractBits(motionRecord, 65535, (short) 16);
                if (levelId == 71)
                    audio.playTrack(musicE, 0);
                fusePhase = 1;
            } else
                trailCooldown--;
            // Keeps handleFire running on the next frame.
            moveWait = 0;
        }
    }

    // returns the index of a sparx within five cells along the move, or -1
    private static byte findSparxOnMove(short x1, short y1, short x2,
                                       short y2) {
        // A player step changes one axis only, so one of the two unit steps is 0.
        int stepX = x1 == x2 ? 0 : x1 > x2 ? -1 : 1;
        int stepY = y1 == y2 ? 0 : y1 > y2 ? -1 : 1;
        // Offsets 0 to 5 cover both ends of a 5-pixel step: a move from (80, 180) to (80, 175)
        // checks y 180 down to 175. The lowest offset wins, and within it the lowest sparx index.
        for (int scanOffset = 0; scanOffset <= 5; scanOffset++) {
            short scanX = (short) (x1 + scanOffset * stepX);
            short scanY = (short) (y1 + scanOffset * stepY);
            for (byte k = 0; k < sparxCountByLevel[stage]; k++) {
                if ((scanX == enemyPos[k][0]) &&
                    (scanY == enemyPos[k][1]))
                    return k;
            }

        }
        return -1;
    }


    // Bresenham line into scanLines; scanCount gets the number of points
    private static void plotLine(short x1, short y1, short x2,
                                 short y2) {
        // Plots the line for scanCount points, from the lower end of the longer axis up to but not
        // including the far end. (0, 0) to (4, 2) gives (0, 0), (1, 1), (2, 1), (3, 2).
        scanCount = 0;
        // A line steeper than 45 degrees swaps x and y, so the loop always runs along the longer
        // axis and steps the other one.
        int swapped = Math.abs(y2 - y1) > Math.abs(x2 - x1) ? 1 : 0;
        short tmp;
        if (swapped != 0) {
            tmp = x1;
            x1 = y1;
            y1 = tmp;
            tmp = x2;
            x2 = y2;
            y2 = tmp;
        }
        // Ordering the ends makes x increase through the loop; ys carries the sign for the other
        // axis.
        if (x1 > x2) {
            tmp = x1;
            x1 = x2;
            x2 = tmp;
            tmp = y1;
            y1 = y2;
            y2 = tmp;
        }
        int ys = y1 < y2 ? 1 : -1;
        short dx = (short) (x2 - x1);
        short dy = (short) Math.abs(y2 - y1);
        short d = 0;
        short y = y1;
        // Any exception, such as a write past scanLines, ends the plot silently with the points
        // written so far.
        try {

            for (short x = x1; x < x2; x++) {
                if (swapped != 0) {
                    scanLines[2 * scanCount] = y;
                    scanLines[2 * scanCount + 1] = x;
                } else {
                    scanLines[2 * scanCount] = x;
                    scanLines[2 * scanCount + 1] = y;
                }
                scanCount++;
                d += dy;
                if (2 * d >= dx) {
                    y += ys;
                    d -= dx;
                }
            }

        } catch (Exception e) {
        }
    }

    // packs the step count (high 16 bits) and direction (low bits) towards the next trail point
    private static int stepsToNextPoint(short x, short y, short segment,
                                         byte stepWidth, byte stepHeight) {
        // The player's position is appended as a temporary last trail point, so on the last
        // segment the target is the player; trailCount is restored before every return.
        trailPoints[2 * trailCount] = playerX;
        trailPoints[2 * trailCount + 1] = playerY;
        trailCount++;
        // Already at the target: the record is 0, which means 0 steps in direction 0.
        if (x == trailPoints[2 * (segment + 1)] && y == trailPoints[2 * (segment + 1) + 1]) {
            trailCount--;
            return 0;
        }
        // Segments are axis-aligned, so the Manhattan distance is the length along the one moving
        // axis, and only one direction test below applies.
        short distance = (short) (Math.abs(x - trailPoints[2 * (segment + 1)]) +
                                  Math.abs(y - trailPoints[2 * (segment + 1) + 1]));
        int direction = 0;
        if (x < trailPoints[2 * (segment + 1)]) {
            direction = 0;
        } else if (x > trailPoints[2 * (segment + 1)]) {
            direction = 2;
        }
        if (y < trailPoints[2 * (segment + 1) + 1]) {
            direction = 3;
        } else if (y > trailPoints[2 * (segment + 1) + 1]) {
            direction = 1;
        }
        // The step count is distance / stepWidth on the moving axis. Example: from (80, 180) to
        // (80, 150) with stepWidth 6 gives direction 1 (up) and 30 / 6 = 5 steps, packed as 5 <<
        // 16 | 1 = 327681.
        int steps = Math.abs(DIRECTIONS[2 * direction] * (distance / stepWidth)) +
                    Math.abs(DIRECTIONS[2 * direction + 1] * (distance / stepHeight));
        trailCount--;
        // High 16 bits hold the step count and the low bits the direction; callers unpack them
        // with extractBits and mask 65535.
        return 0 | steps << 16 | direction;
    }

    /**
     * Advances the fuse one trailStep along the trail. Corners are handled like the smart sparx,
     * and the last segment leads to the player; reaching the player, either with zero steps left
     * or by landing on the player's position, starts a type 2 death.
     */
    private static void advanceFuse() {
        boolean advance = false;
        // Steps remaining on this segment: just move.
        if (fuseSteps != 0) {
            advance = true;
        } else if (fuseSegment == trailCount - 1) {
            // On the last segment the step count is taken to the player's current position, since
            // the player may have moved.
            int motionRecord = stepsToNextPoint(fuseX, fuseY, fuseSegment, trailStep, trailStep);
            fuseDirection = (byte) extractBits(motionRecord, 65535, (short) 0);
            fuseSteps = (short) extractBits(motionRecord, 65535, (short) 16);
            if (fuseSteps <= 0) {
                startDeath((byte) 2, (byte) -1);
            } else {
                advance = true;
            }
        } else {
            // Jump to the next corner and compute the next leg; fusePrev keeps the old spot so
            // render can erase it.
            fusePrevX = fuseX;
            fusePrevY = fuseY;
            fuseX = trailPoints[2 * (fuseSegment + 1)];
            fuseY = trailPoints[2 * (fuseSegment + 1) + 1];
            fuseSegment++;
            int motionRecord = stepsToNextPoint(fuseX, fuseY, fuseSegment, trailStep, trailStep);
            fuseDirection = (byte) extractBits(motionRecord, 65535, (short) 0);
            fuseSteps = (short) extractBits(motionRecord, 65535, (short) 16);
        }
        // Each move lands on exact multiples of trailStep, so the player test only matches an
        // exact landing.
        if (advance) {
            fusePrevX = fuseX;
            fusePrevY = fuseY;
            fuseX += DIRECTIONS[2 * fuseDirection] * trailStep;
            fuseY += DIRECTIONS[2 * fuseDirection + 1] * trailStep;
            if (fuseX == playerX && fuseY == playerY) {
                startDeath((byte) 2, (byte) -1);
            }
            fuseSteps--;
        }
    }

    /**
     * True if any plotted point of the segment, excluding its far end, is filled.
     */
    private static boolean crossesFill(short x1, short y1, short x2, short y2) {
        plotLine(x1, y1, x2, y2);
        for (int i = 0; i < scanCount; i++) {
            if ((cellFlags(scanLines[2 * i], scanLines[2 * i + 1]) & 2) != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * While drawing, appends the player position temporarily so the live segment counts, then
     * tests the four history segments and a line joining the midpoints of the oldest and newest
     * ones. The temporary point is removed before returning.
     */
    private static boolean qixTouchesTrail(byte q) {
        if (state == 0) {
            trailPoints[2 * trailCount] = playerX;
            trailPoints[2 * trailCount + 1] = playerY;
            trailCount++;
            boolean hit = false;
            // Stops at the first hit so hitX and hitY keep that crossing; the midpoint line is
            // tested even after a hit.
            for (int t = 0; t < 4 && !hit; t++) {
                hit |= hitsTrail(qixTrails[q][t][0][0], qixTrails[q][t][0][1],
                                 qixTrails[q][t][1][0], qixTrails[q][t][1][1]);
            }
            hit |= hitsTrail((short) ((qixTrails[q][0][0][0] + qixTrails[q][0][1][0]) / 2),
                             (short) ((qixTrails[q][0][0][1] + qixTrails[q][0][1][1]) / 2),
                             (short) ((qixTrails[q][3][0][0] + qixTrails[q][3][1][0]) / 2),
                             (short) ((qixTrails[q][3][0][1] + qixTrails[q][3][1][1]) / 2));
            trailCount--;
            return hit;
        }
        return false;
    }

    // tests a line against the trail segments; the crossing point goes to hitX/hitY
    private static boolean hitsTrail(short x1, short y1, short x2, short y2) {
        // Box around the test line, used to skip trail segments that cannot meet it.
        short lowX = x1;
        short lowY = y1;
        short highX = x2;
        short highY = y2;
        if (x2 < x1) {
            lowX = x2;
            highX = x1;
        }
        if (y2 < y1) {
            lowY = y2;
            highY = y1;
        }
        plotLine(x1, y1, x2, y2);
        // This uses trailPoints with the player appended by qixTouchesTrail, so the live segment to
        // the player counts too.
        for (int i = 0; i < trailCount - 1; i++) {
            // Coarse reject: a segment is skipped only when both of its ends lie on the same
            // outside side of the box.
            if ((trailPoints[2 * i] >= lowX || trailPoints[2 * (i + 1)] >= lowX)
                    && (trailPoints[2 * i] <= highX || trailPoints[2 * (i + 1)] <= highX)
                    && (trailPoints[2 * i + 1] >= lowY || trailPoints[2 * (i + 1) + 1] >= lowY)
                    && (trailPoints[2 * i + 1] <= highY || trailPoints[2 * (i + 1) + 1] <= highY)) {
                // A vertical trail segment meets the line where a plotted point has its x and lies
                // between its ends: the product of the two y differences is at most 0, for example
                // (100 - 120) * (150 - 120) = -600. Horizontal segments use the same test with
                // axes swapped.
                if (trailPoints[2 * i] == trailPoints[2 * (i + 1)]) {
                    for (int k = 0; k < scanCount; k++) {
                        if (scanLines[2 * k] == trailPoints[2 * i] && (trailPoints[2 * i + 1] - scanLines[2 * k + 1])
                                * (trailPoints[2 * (i + 1) + 1] - scanLines[2 * k + 1]) <= 0) {
                            hitX = scanLines[2 * k];
                            hitY = scanLines[2 * k + 1];
                            return true;
                        }
                    }
                } else {
                    for (int k = 0; k < scanCount; k++) {
                        if (scanLines[2 * k + 1] == trailPoints[2 * i + 1]
                                && (trailPoints[2 * i] - scanLines[2 * k]) * (trailPoints[2 * (i + 1)] - scanLines[2 * k]) <= 0) {
                            hitX = scanLines[2 * k];
                            hitY = scanLines[2 * k + 1];
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Wraps into 0..size-1; callers pass values from -1 upward, and -1 with size 4 gives 3.
     */
    private static int wrapIndex(int value, int size) {
        if (value >= size) {
            return value % size;
        }
        if (value < 0) {
            return size - -value % size;
        }
        return value;
    }

    /**
     * Clamps into 0..size-1.
     */
    private static int clampIndex(int value, int size) {
        if (value >= size) {
            return size - 1;
        }
        if (value < 0) {
            return 0;
        }
        return value;
    }

    // bit 1: trail map, bit 2: filled, bit 4: edge
    private static byte cellFlags(int x, int y) {
        setCell(x, y, fieldWidth);
        byte flags = 0;
        if (testBit(trailMap, bitIndex[1], bitIndex[0])) {
            flags = 1;
        }
        if (testBit(edgeMap, bitIndex[1], bitIndex[0])) {
            flags |= 4;
        }
        if (testBit(fillMap, bitIndex[1], bitIndex[0])) {
            flags |= 2;
        }
        return flags;
    }

    /**
     * True for 0 <= value < size.
     */
    private static boolean inBounds(int value, int size) {
        if (value >= 0 && value < size) {
            return true;
        }
        return false;
    }

    /**
     * Always returns false.
     */
    public static boolean isDisabled() {
        return false;
    }

    /**
     * The current position becomes the trail's start; entering state 0 sets trailCount to 1 so it
     * counts as the first point.
     */
    private static void commitTrail() {
        trailPoints[0] = playerX;
        trailPoints[1] = playerY;
        setState((byte) 0);
    }

    /**
     * Finishes a trail at (x, y): builds the two outlines the trail makes with the walkable lines,
     * picks the one to fill by where the qix is, fills it and updates progress. It then either
     * ends the level or returns the player to state 1 with the trail cleared. With two qix on
     * opposite sides the level ends at once as an autoCut.
     */
    private static void closeCut(short x, short y) {
        if (levelId == 71)
            audio.playTrack(colorIndex ==
                            0 ? musicC : musicD, 1);
        trailPoints[2 * trailCount] = x;
        trailPoints[2 * trailCount + 1] = y;
        trailCount++;
        // The first two directions, in index order, whose neighbour is walkable; trail pixels are
        // not walkable until countTrailArea marks them, so these lead along the line, one each
        // way.
        collectDirections(trailMap, directionBuffer,
                          x, y, (byte) 2, (byte) -1, false);
        // Room for the trail plus a walk around the whole frame, which is the longest outline
        // extendTrail can add.
        short[] tmp = new short[2 * trailCount + 4 * (fieldWidth + fieldHeight) + 2];
        System.arraycopy(trailPoints, 0, tmp, 0,
                         2 * trailCount);
        short mergedPointCount = trailCount;
        // Closing on the start point makes the trail a loop by itself, so no walk is added and
        // both candidate directions are made equal.
        if ((x == trailPoints[0]) && (y == trailPoints[1])) {
            if (directionBuffer[1] == lastDirection)
                directionBuffer[1] = directionBuffer[0];
            else
                directionBuffer[0] = directionBuffer[1];
        } else
            mergedPointCount = extendTrail(tmp,
                                           mergedPointCount, x, y,
                                           directionBuffer[0]);
        byte[] sideMarkers = new byte[2];
        // Each qix's segment midpoint is tested against outline A (trail plus walk in the first
        // direction): 1 inside, -1 outside. With one qix, sideMarkers[1] stays 0, so sideProduct
        // is 0 and no split is detected.
        for (int i = 0; i < qixCount; i++) {
            sideMarkers[i] = pointInside((qixSegments[i][0][0] +
                                          qixSegments[i][1][0]) / 2,
                                         (qixSegments[i][0][1] +
                                          qixSegments[i][1][1]) / 2, tmp,
                                         mergedPointCount) ? (byte) 1 : (byte) -1;
        }
        byte sideProduct = (byte) (sideMarkers[0] * sideMarkers[1]);
        // No qix inside A: A is filled and the outline with the other walk direction is kept as
        // the open region. Otherwise A is kept open and tmp is rebuilt with the other direction to
        // be filled. Either way snapshotPoints ends up holding the outline that still contains the
        // qix.
        if ((sideMarkers[0] != 1) && (sideMarkers[1] != 1)) {
            System.arraycopy(trailPoints, 0, snapshotPoints, 0,
                             2 * trailCount);
            snapshotCount = trailCount;
            snapshotCount = extendTrail(snapshotPoints,
                                        snapshotCount, x, y,
                                        directionBuffer[1]);
        } else {
            if ((qixCount > 1) && (sideProduct < 0)) {
                endLevelWith(true);
                return;
            }
            System.arraycopy(tmp, 0, snapshotPoints, 0,
                             2 * mergedPointCount);
            snapshotCount = mergedPointCount;
            mergedPointCount = extendTrail(tmp, trailCount, x, y,
                                           directionBuffer[1]);
        }

        // Fast drawing (colorIndex 1) fills with fuseColors[0] and slow with fuseColors[1]; the
        // return counts newly filled pixels.
        int coveredArea = countTrailArea(tmp, mergedPointCount,
                                         colorIndex == 1 ? (byte) 0 : (byte) 1);
        // A loop closed on its own start sets the visited bit there, which extendTrail and
        // countTrailArea read.
        if ((x == trailPoints[0]) && (y == trailPoints[1])) {
            setCell(x, y, fieldWidth);
            setBit(visitedMap, bitIndex[1], bitIndex[0]);
        }
        // Reaching the target ends the level without autoCut.
        if (updateProgress(coveredArea, colorIndex)) {
            endLevelWith(false);
        } else {
            // qix ends caught in the filled area are moved back onto free cells
            for (int i = 0; i < qixCount; i++) {
                // A qix end left inside new fill moves along its own segment to the first free
                // pixel from the other end; end 1 searches from its own end backward. An end with
                // no free pixel on the segment stays put.
                if ((cellFlags(qixSegments[i][0][0],
                               qixSegments[i][0][1]) & 2) != 0) {
                    plotLine(qixSegments[i][0][0],
                             qixSegments[i][0][1],
                             qixSegments[i][1][0],
                             qixSegments[i][1][1]);
                    for (int k = 1; k < scanCount; k++) {
                        if ((cellFlags(scanLines[2 * k], scanLines[2 * k + 1]) & 2) == 0) {
                            qixSegments[i][0][0] = scanLines[2 * k];
                            qixSegments[i][0][1] = scanLines[2 * k + 1];
                            break;
                        }
                    }

                }
                if ((cellFlags(qixSegments[i][1][0],
                               qixSegments[i][1][1]) & 2) != 0) {
                    plotLine(qixSegments[i][0][0],
                             qixSegments[i][0][1],
                             qixSegments[i][1][0],
                             qixSegments[i][1][1]);
                    for (int k = scanCount - 1; k >= 0; k--) {
                        if ((cellFlags(scanLines[2 * k], scanLines[2 * k + 1]) & 2) == 0) {
                            qixSegments[i][1][0] = scanLines[2 * k];
                            qixSegments[i][1][1] = scanLines[2 * k + 1];
                            break;
                        }
                    }

                }
            }

            // Back to moving along the lines; trailCount is cleared after this.
            setState((byte) 1);
        }
        trailCount = 0;
        pause();
    }

    // walks along the border from (x, y) until the trail start, appending corner points
    private static short extendTrail(short[] trail, short count, short x,
                                     short y, byte direction) {
        // Walks one pixel at a time from (x, y) along the walkable lines, appending corners to
        // trail, and returns the new point count once it steps onto the trail's start point. That
        // point is the only exit, so the walk must reach it.
        while (true) {
            boolean blocked = false;
            boolean onVisited = false;
            x += DIRECTIONS[2 * direction];
            y += DIRECTIONS[2 * direction + 1];
            // The start point is appended to close the outline.
            if ((x == trailPoints[0]) && (y == trailPoints[1])) {
                trail[2 * count] = trailPoints[0];
                trail[2 * count + 1] = trailPoints[1];
                return (short) (count + 1);
            }
            // Looks two pixels ahead: a non-walkable or out-of-field pixel there means a corner
            // here.
            short secondStepX = (short) (x + DIRECTIONS[2 * direction]);
            short secondStepY = (short) (y + DIRECTIONS[2 * direction + 1]);
            if (inBounds(secondStepX, fieldWidth) &&
                inBounds(secondStepY, fieldHeight)) {
                setCell(secondStepX, secondStepY, fieldWidth);
                if (!testBit(trailMap, bitIndex[1], bitIndex[0]))
                    blocked = true;
                if (testBit(visitedMap, bitIndex[1], bitIndex[0]))
                    onVisited = true;
            } else
                blocked = true;
            // A visited pixel ahead marks a junction. DIRECTIONS * 5 / 2 probes 2 pixels to the
            // side given by direction + 1, or direction - 1 when that is off the field. An
            // unfilled probe turns that way, otherwise the opposite way; the walk jumps two pixels
            // and records the point.
            if (onVisited) {
                byte rightTurn = (byte) wrapIndex(direction + 1, 4);
                short pipeX = (short) (x + DIRECTIONS[2 * rightTurn] * 5 / 2);
                short pipeY = (short) (y + DIRECTIONS[2 * rightTurn + 1] * 5 / 2);
                if (!inBounds(pipeX, fieldWidth) ||
                    !inBounds(pipeY, fieldHeight)) {
                    rightTurn = (byte) wrapIndex(direction - 1, 4);
                    pipeX = (short) (x + DIRECTIONS[2 * rightTurn] * 5 / 2);
                    pipeY = (short) (y + DIRECTIONS[2 * rightTurn + 1] * 5 / 2);
                }
                setCell(pipeX, pipeY, fieldWidth);
                direction = !testBit(fillMap, bitIndex[1], bitIndex[0]) ?
                            rightTurn : (byte) ((rightTurn + 2) % 4);
                x = secondStepX;
                y = secondStepY;
                trail[2 * count] = x;
                trail[2 * count + 1] = y;
                count++;
                continue;
            }
            // The corner is recorded and findNextDirection picks the next walkable way that is not
            // a reversal.
            if (blocked) {
                trail[2 * count] = x;
                trail[2 * count + 1] = y;
                count++;
                direction = findNextDirection(trailMap, direction, x, y);
            }
        }
    }

    /**
     * Sums the Manhattan lengths of the open-region outline; the initial frame rectangle of a 166
     * by 181 field gives 165 + 180 + 165 + 180 = 690.
     */
    private static void computeTrailBounds() {
        short totalLength = 0;
        for (int i = 0; i < snapshotCount - 1; i++) {
            totalLength +=
                    Math.abs(snapshotPoints[2 * i] -
                             snapshotPoints[2 * (i + 1)]) +
                    Math.abs(snapshotPoints[2 * i + 1] -
                             snapshotPoints[2 * (i + 1) + 1]);
        }
        trailPerimeter = totalLength;
    }

    /**
     * Paints the screen for the current state and always returns false. Overlay states (7, 6, 4,
     * 5) paint once per entry using overlayDrawn; intro and death repaint everything each frame;
     * play states repaint only changed areas unless partial or needsRedraw asks for a full
     * repaint.
     */
    public static boolean render(Graphics g, boolean partial) {
        // Every text of the field and the HUD is measured in the small font.
        Draw.setFont(g, GameCanvas.smallFont);
        // Pause screen: the full scene under a bordered two-line notice centred in the field, plus
        // a boxed "m" label in the bottom-right corner.
        if (state == 7) {
            if (!overlayDrawn) {
                String line1 = TextResources.getText("qpb1");
                String line2 = TextResources.getText("qpb2");
                drawPanel(g, 0, 0, screenWidth, screenHeight, true);
                drawHud(g);
                drawQix(g);
                drawSparx(g);
                if (trailCount > 0) {
                    drawTrail(g);
                }
                drawPlayerMarker(g);
                short width1 = (short) Draw.stringWidth(GameCanvas.smallFont, line1);
                short width2 = (short) Draw.stringWidth(GameCanvas.smallFont, line2);
                short textWidth = (short) Math.max(width1, width2);
                short lineHeight = (short) Draw.fontHeight(GameCanvas.smallFont);
                // Black box 2 pixels larger than the text on each side, with a one-pixel frame
                // drawn over its edge.
                drawPanel(g, fieldX + (fieldWidth - textWidth) / 2 - 2, fieldY + (fieldHeight - 2 * lineHeight) / 2 - 2,
                          textWidth + 4, 2 * lineHeight + 4 + 1, false);
                Draw.setColor(g, paletteColors[0]);
                Draw.drawRect(g, fieldX + (fieldWidth - textWidth) / 2 - 2, fieldY + (fieldHeight - 2 * lineHeight) / 2 - 2,
                              textWidth + 4, 2 * lineHeight + 5);
                Draw.setColor(g, paletteColors[1]);
                Draw.drawString(g, line1, fieldX + (fieldWidth - width1) / 2, fieldY + (fieldHeight - 2 * lineHeight) / 2, 0);
                Draw.drawString(g, line2, fieldX + (fieldWidth - width2) / 2,
                              fieldY + (fieldHeight - 2 * lineHeight) / 2 + lineHeight, 0);
                String menuLabel = TextResources.getText("m");
                short menuWidth = (short) Draw.stringWidth(GameCanvas.smallFont, menuLabel);
                short menuHeight = (short) Draw.fontHeight((Font) null);
                drawPanel(g, fieldX + fieldWidth - menuWidth - 5, fieldY + fieldHeight - menuHeight - 5,
                          menuWidth + 4, menuHeight + 4, false);
                Draw.setColor(g, paletteColors[0]);
                Draw.drawRect(g, fieldX + fieldWidth - menuWidth - 4, fieldY + fieldHeight - menuHeight - 4,
                              menuWidth + 2, menuHeight + 2);
                Draw.setColor(g, paletteColors[1]);
                Draw.drawString(g, menuLabel, fieldX + fieldWidth - menuWidth - 3, fieldY + fieldHeight - menuHeight - 3, 0);
                overlayDrawn = true;
            }
        } else if (state == 2) {
            // Intro: full repaint with the contracting lines, advanced here once per painted
            // frame.
            drawPanel(g, 0, 0, screenWidth, screenHeight, true);
            drawHud(g);
            drawQix(g);
            drawSparx(g);
            updateParticles((byte) 0);
            drawParticles(g);
        } else if (state == 6) {
            // Message screen between levels: HUD, an empty framed field and message 0, painted
            // once.
            if (!overlayDrawn) {
                drawPanel(g, 0, 0, screenWidth, screenHeight, false);
                needsRedraw = true;
                drawHud(g);
                Draw.setColor(g, paletteColors[0]);
                Draw.drawRect(g, fieldX, fieldY, fieldWidth, fieldHeight);
                showMessage(0);
                Draw.setColor(g, paletteColors[1]);
                messageBox.paint(g, true, false);
                overlayDrawn = true;
            }
        } else if (state == 3) {
            // Death: full repaint each frame; the trail stays visible and the burst expands while
            // stateTimer is above 0.
            drawPanel(g, 0, 0, screenWidth, screenHeight, true);
            drawHud(g);
            if (trailCount > 0) {
                drawTrail(g);
            }
            drawQix(g);
            drawSparx(g);
            if (stateTimer > 0) {
                updateParticles((byte) 1);
                drawParticles(g);
            }
        } else if (state == 4 && !stateChanged) {
            // Waits until updateFrame has run the level-end entry, so percent, autoCut and
            // multiplier are final before painting.
            if (!overlayDrawn) {
                drawPanel(g, 0, 0, screenWidth, screenHeight, false);
                int lineHeight = Draw.fontHeight((Font) null);
                // A split shows message 1 with the new multiplier; a normal end shows a table of
                // claimed percent, target and surplus times 1000, then the bonus.
                if (autoCut) {
                    needsRedraw = true;
                    drawHud(g);
                    Draw.setColor(g, paletteColors[0]);
                    Draw.drawRect(g, fieldX, fieldY, fieldWidth, fieldHeight);
                    showMessage(1);
                    Draw.setColor(g, paletteColors[1]);
                    messageBox.paint(g, true, false);
                } else {
                    // Both columns fit in tableWidth: the widest label plus the width of " 00 x
                    // 1000", centred in the field.
                    int labelColumn = Math.max(Math.max(Draw.stringWidth(null, TextResources.getText("qpc")),
                                                        Draw.stringWidth(null, TextResources.getText("qthr"))),
                                               Draw.stringWidth(null, TextResources.getText("qbo")));
                    int tableWidth = labelColumn + Draw.stringWidth(null, " 00 x 1000");
                    short surplus = (short) (percent - targetPercent);
                    short bonus = (short) (surplus * 1000);
                    needsRedraw = true;
                    drawHud(g);
                    short left = fieldX;
                    short top = fieldY;
                    short width = fieldWidth;
                    short height = fieldHeight;
                    Draw.setColor(g, paletteColors[0]);
                    Draw.drawRect(g, left, top, width, height);
                    Draw.setColor(g, paletteColors[1]);
                    Draw.drawString(g, TextResources.getText("qpc"), left + (width - tableWidth) / 2, top + (height - 3 * lineHeight) / 2, 0);
                    Draw.drawString(g, TextResources.getText("qthr"), left + (width - tableWidth) / 2,
                                  top + (height - 3 * lineHeight) / 2 + lineHeight, 0);
                    Draw.drawString(g, TextResources.getText("qbo"), left + (width - tableWidth) / 2,
                                  top + (height - 3 * lineHeight) / 2 + 2 * lineHeight, 0);
                    Draw.drawString(g, "" + percent + "%",
                                  left + (width + tableWidth) / 2 - Draw.stringWidth(null, percent + "%x 1000"),
                                  top + (height - 3 * lineHeight) / 2, 0);
                    Draw.drawString(g, "" + targetPercent + "%",
                                  left + (width + tableWidth) / 2 - Draw.stringWidth(null, targetPercent + "%x 1000"),
                                  top + (height - 3 * lineHeight) / 2 + lineHeight, 0);
                    Draw.drawString(g, surplus + " X 1000",
                                  left + (width + tableWidth) / 2 - Draw.stringWidth(null, surplus + " x 1000"),
                                  top + (height - 3 * lineHeight) / 2 + 2 * lineHeight, 0);
                    // A surplus of 0 shows the "qnb" text instead of a bonus of 0; 82 against 75
                    // shows "7 X 1000" and then 7000.
                    if (surplus == 0) {
                        Draw.drawString(g, TextResources.getText("qnb"),
                                      left + (width - Draw.stringWidth(null, TextResources.getText("qnb"))) / 2,
                                      top + (height - 3 * lineHeight) / 2 + 3 * lineHeight, 0);
                    } else {
                        Draw.drawString(g, "" + bonus,
                                      left + (width - Draw.stringWidth(null, "" + bonus)) / 2,
                                      top + (height - 3 * lineHeight) / 2 + 3 * lineHeight, 0);
                    }
                }
                overlayDrawn = true;
            }
        } else if (state == 5) {
            // Game over: the full scene with the boxed text laid out by layoutHud, painted once.
            if (!overlayDrawn) {
                drawPanel(g, 0, 0, screenWidth, screenHeight, true);
                drawHud(g);
                Draw.setColor(g, 0);
                Draw.fillRect(g, boxX, boxY, boxWidth, boxHeight);
                Draw.setColor(g, paletteColors[0]);
                Draw.drawRect(g, boxX + 1, boxY + 1, boxWidth - 2, boxHeight - 2);
                Draw.drawString(g, TextResources.getText("qgo"), textX, textY, 0);
                overlayDrawn = true;
            }
        } else if (!partial && !needsRedraw) {
            // only the areas that changed since the last frame are restored
            drawPanel(g, (short) (prevX + fieldX - 3), (short) (prevY + fieldY - 3), 7, 7, true);
            // One extra pixel on each qix box covers the last column and row of its lines.
            for (int q = 0; q < qixCount; q++) {
                drawPanel(g, fieldX + qixBox[q][0], fieldY + qixBox[q][1], qixBox[q][2] + 1, qixBox[q][3] + 1, true);
            }
            // Matches sparxCountByLevel: two sparx at stage 0, four after.
            int enemyCount = stage == 0 ? 2 : 4;
            for (int i = 0; i < enemyCount; i++) {
                drawPanel(g, enemyPrev[i][0] - 3 + fieldX, enemyPrev[i][1] - 3 + fieldY, 7, 7, true);
            }
            drawPanel(g, fusePrevX - 3 + fieldX, fusePrevY - 3 + fieldY, 7, 7, true);
            drawHud(g);
            // The trail is drawn while drawing, and also in state 1 if points remain.
            if (state == 0 || trailCount > 0) {
                drawTrail(g);
            }
            drawPlayerMarker(g);
            drawQix(g);
            drawSparx(g);
            if (fusePhase == 1) {
                drawFuse(g);
            }
        } else {
            // Full repaint, also used when partial is true; clearing needsRedraw lets the next
            // frames repaint only changed areas.
            drawPanel(g, 0, 0, screenWidth, screenHeight, true);
            drawHud(g);
            if (state == 0) {
                drawTrail(g);
            }
            drawPlayerMarker(g);
            drawQix(g);
            drawSparx(g);
            if (fusePhase == 1) {
                drawFuse(g);
            }
            needsRedraw = false;
        }
        return false;
    }

    /**
     * Paints the HUD above the field with the clip limited to that band. Labels need needsRedraw,
     * numbers also scoreDirty, lives also timerDirty; the timer bar is painted every call.
     */
    private static void drawHud(Graphics g) {
        g.setClip(0, 0, screenWidth, fieldY);
        if (needsRedraw) {
            drawPanel(g, 0, 0, screenWidth, fieldY - 1, false);
        }
        if (needsRedraw) {
            Draw.drawImage(g, logoImage, iconX, iconY, 0);
            Draw.setColor(g, paletteColors[1]);
            Draw.drawString(g, TextResources.getText("qhi"), infoX, scoreRowY, 0);
            Draw.setColor(g, paletteColors[0]);
            Draw.drawString(g, TextResources.getText("qsc"), infoX, scoreRowY + Draw.fontHeight(GameCanvas.smallFont) + lineGap, 0);
            Draw.drawString(g, TextResources.getText("qcl"), infoX, scoreRowY + 2 * Draw.fontHeight(GameCanvas.smallFont) + 2 * lineGap, 0);
        }
        if (needsRedraw || scoreDirty) {
            Draw.setColor(g, paletteColors[1]);
            // Right-aligned to hudRightX + hudValueWidth by subtracting the text's width.
            Draw.drawString(g, "" + bestScore,
                          hudRightX + hudValueWidth - Draw.stringWidth(GameCanvas.smallFont, "" + bestScore), valueRowY, 0);
            Draw.setColor(g, paletteColors[0]);
            Draw.drawString(g, "" + score,
                          hudRightX + hudValueWidth - Draw.stringWidth(GameCanvas.smallFont, "" + score),
                          valueRowY + Draw.fontHeight(GameCanvas.smallFont) + lineGap, 0);
            // The claimed percent sits at the left of the value column and the target at its
            // right, both on the third row.
            Draw.drawString(g, "" + percent + "%", hudRightX,
                          valueRowY + 2 * Draw.fontHeight(GameCanvas.smallFont) + 2 * lineGap, 0);
            Draw.drawString(g, "" + targetPercent + "%",
                          hudRightX + hudValueWidth - Draw.stringWidth(GameCanvas.smallFont, "" + targetPercent + "%"),
                          valueRowY + 2 * Draw.fontHeight(GameCanvas.smallFont) + 2 * lineGap, 0);
            scoreDirty = false;
        }
        if (needsRedraw || timerDirty) {
            // one small diamond per life; lost lives use the other color
            for (int i = 0; i < 3; i++) {
                // The first 3 - lives rows are the lives lost: lives 2 marks row 0.
                Draw.setColor(g, i < 3 - lives ? panelColors[1] : panelColors[0]);
                // Each life is a four-pixel diamond 3 pixels wide, with rows 4 pixels apart (3 * i
                // + i): row 2 starts at livesY + 8.
                Draw.fillRect(g, livesX + 1, livesY + 3 * i + i, 1, 1);
                Draw.fillRect(g, livesX + 2, livesY + 3 * i + 1 + i, 1, 1);
                Draw.fillRect(g, livesX, livesY + 3 * i + 1 + i, 1, 1);
                Draw.fillRect(g, livesX + 1, livesY + 3 * i + 2 + i, 1, 1);
            }
            timerDirty = false;
        }
        // The timer bar lies outside the HUD clip set above, which stops at fieldY; the clip is
        // reset to the whole screen afterwards.
        drawTimerBar(g);
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Draws the trail polyline and the live segment to the player in the current trail colour,
     * then marks the start point.
     */
    private static void drawTrail(Graphics g) {
        int fromX;
        short fromY;
        // With a lit fuse, the trail up to the fuse is drawn in the burnt colour and the rest from
        // the fuse onward in the trail colour.
        if (fusePhase != 0) {
            // the part already burnt by the fuse is drawn grey
            Draw.setColor(g, 7372944);
            for (short i = 0; i < fuseSegment; i++)
                g.drawLine(trailPoints[2 * i] + fieldX,
                           trailPoints[2 * i + 1] + fieldY,
                           trailPoints[2 * (i + 1)] + fieldX,
                           trailPoints[2 * (i + 1) + 1] + fieldY);

            g.drawLine(trailPoints[2 * fuseSegment] + fieldX,
                       trailPoints[2 * fuseSegment + 1] + fieldY,
                       fuseX + fieldX, fuseY + fieldY);
            Draw.setColor(g, trailColors[colorIndex]);
            // With the fuse on the last segment, the player segment starts at the fuse; otherwise
            // at the last corner. fromY is kept without fieldY, which is added when the last line
            // is drawn.
            if (fuseSegment == trailCount - 1) {
                fromX = fuseX + fieldX;
                fromY = fuseY;
            } else {
                g.drawLine(fuseX + fieldX,
                           fuseY + fieldY,
                           trailPoints[2 * (fuseSegment + 1)] + fieldX,
                           trailPoints[2 * (fuseSegment + 1) + 1] + fieldY);

                for (short s = (short) (fuseSegment + 1); s < trailCount - 1; s++)
                    g.drawLine(trailPoints[2 * s] + fieldX,
                               trailPoints[2 * s + 1] + fieldY,
                               trailPoints[2 * (s + 1)] + fieldX,
                               trailPoints[2 * (s + 1) + 1] + fieldY);

                fromX = trailPoints[2 * (trailCount - 1)] + fieldX;
                fromY = trailPoints[2 * (trailCount - 1) + 1];
            }
        } else {
            Draw.setColor(g, trailColors[colorIndex]);
            for (int i = 0; i < trailCount - 1; i++) {
                int offset = i * 2;
                g.drawLine(trailPoints[offset] + fieldX,
                           trailPoints[offset + 1] + fieldY,
                           trailPoints[offset + 2] + fieldX,
                           trailPoints[offset + 3] + fieldY);
            }
            int last = 2 * (trailCount - 1);
            fromX = trailPoints[last] + fieldX;
            fromY = trailPoints[last + 1];
        }

        g.drawLine(fromX, fromY + fieldY, playerX + fieldX,
                   playerY + fieldY);
        // A zero-length line plots one pixel: the start point in paletteColors[0].
        Draw.setColor(g, paletteColors[0]);
        g.drawLine(trailPoints[0] + fieldX,
                   trailPoints[1] + fieldY,
                   trailPoints[0] + fieldX,
                   trailPoints[1] + fieldY);
    }

    /**
     * A diamond joining the midpoints of the 7 by 7 square's sides, centred on the player.
     */
    private static void drawPlayerMarker(Graphics g) {
        short playerMarkerX = (short) (playerX + fieldX - 3);
        short playerMarkerY = (short) (playerY + fieldY - 3);
        Draw.setColor(g,
                      paletteColors[2]);
        g.drawLine(playerMarkerX + 3,
                   playerMarkerY,
                   playerMarkerX + 7 - 1,
                   playerMarkerY + 3);
        g.drawLine(playerMarkerX + 7 - 1,
                   playerMarkerY +
                   3,
                   playerMarkerX + 3,
                   playerMarkerY + 7 - 1);
        g.drawLine(playerMarkerX + 3,
                   playerMarkerY + 7 - 1,
                   playerMarkerX,
                   playerMarkerY + 3);
        g.drawLine(playerMarkerX,
                   playerMarkerY + 3,
                   playerMarkerX + 3,
                   playerMarkerY);
    }

    /**
     * Each history slot gets the colour of its qixColors index.
     */
    private static void drawQix(Graphics g) {
        for (int i = 0; i < qixCount; i++) {
            for (int j = 0; j < 4; j++) {
                Draw.setColor(g,
                              fillColors[qixColors[i][j]]);
                g.drawLine(qixTrails[i][j][0][0] + fieldX,
                           qixTrails[i][j][0][1] + fieldY,
                           qixTrails[i][j][1][0] + fieldX,
                           qixTrails[i][j][1][1] + fieldY);
            }
        }
    }

    /**
     * One sprite object per kind is positioned and painted once per sparx; smart sparx use their
     * own image from stage 2.
     */
    private static void drawSparx(Graphics g) {
        (stage == 2 ? smartSparxSprite : sparxSprite).reset();
        int cnt = stage == 0 ? 2 : 4;
        for (int i = 0; i < cnt; i++) {
            Sprite spr;
            if (stage == 2) {
                smartSparxSprite.setPosition(fieldX + (enemyPos[i][0] - 3),
                                             fieldY + (enemyPos[i][1] - 3));
                spr = smartSparxSprite;
            } else {
                sparxSprite.setPosition(fieldX + (enemyPos[i][0] - 3),
                                        fieldY + (enemyPos[i][1] - 3));
                spr = sparxSprite;
            }
            spr.paint(g);
        }
    }

    /**
     * The fuse sprite is centred on the fuse point.
     */
    private static void drawFuse(Graphics g) {
        Draw.setColor(g,
                      paletteColors[1]);
        fuseSprite.reset();
        fuseSprite.setPosition(fieldX + fuseX - 3,
                               fieldY + fuseY - 3);
        fuseSprite.paint(g);
    }

    /**
     * The bar is centred on sparxBarX with a half width proportional to sparxTimer, rounded up. A
     * 166-wide field gives 421 timer units per pixel; the full 35000 gives 83, rounded up to 84, a
     * width of 2 * 84 - 2 = 166 and a start at fieldX.
     */
    private static void drawTimerBar(Graphics g) {
        drawPanel(g, 0, topBarY, screenWidth, 1, false);
        // Division by the half field width; an odd width draws one pixel fewer off the doubled
        // half width than an even one, keeping the bar within the field.
        int timePerPixel = 35000 / (fieldWidth / 2);
        int halfWidth = sparxTimer / timePerPixel;
        if (halfWidth * timePerPixel < sparxTimer)
            halfWidth++;
        Draw.setColor(g,
                      paletteColors[2]);
        Draw.fillRect(g, sparxBarX - halfWidth + 1, topBarY,
                      2 * halfWidth - ((fieldWidth & 1) > 0 ? 1 : 2), 1);
    }

    // counts crossings of vertical outline segments right of (x, y)
    private static boolean pointInside(int x, int y, short[] points,
                                       int count) {
        // Only vertical outline segments at or right of x are counted.
        byte crossings = 0;
        for (int i = 0; i < count - 1; i++) {
            if ((points[2 * i] == points[2 * (i + 1)]) && (x <= points[2 * i])) {
                short minY;
                int bottomIndex;
                if (points[2 * i + 1] < points[2 * (i + 1) + 1]) {
                    minY = points[2 * i + 1];
                    bottomIndex = i + 1;
                } else {
                    minY = points[2 * (i + 1) + 1];
                    bottomIndex = i;
                }
                // The y test is half open, from the top end through the bottom end minus 1, so a
                // corner shared by two vertical segments counts once. A segment from 10 to 50
                // counts for y 10 ((10 - 10) * 39 = 0) but not for y 50 ((-40) * (-1) = 40).
                if ((minY - y) * (points[2 * bottomIndex + 1] - 1 - y) <= 0)
                    crossings++;
            }
        }
        // An odd count means inside.
        if (crossings % 2 != 0)
            return true;
        return false;
    }

    // scanline fill of the outline; each edge record packs x << 22 | top y << 12 | index or length
    private static int countTrailArea(short[] trail, int pointCount, byte parity) {
        // Fills the closed outline row by row. Vertical segments become packed records; each row
        // collects the edges that span it, sorts them by x and fills between them. Afterwards the
        // outline is drawn on the offscreen field and its pixels are updated in the walkable,
        // visited and edge maps. Coordinates must fit in 10 bits (below 1024), and indices and
        // lengths in 12.
        int totalChange = 0;
        int[] activeRecords = new int[pointCount];
        int activeCount = 0;
        // Record example: x 40, top 20, index 3 gives 40 << 22 | 20 << 12 | 3 = 167854083.
        for (int i = 0; i < pointCount - 1; i++) {
            if (trail[2 * i] == trail[2 * (i + 1)]) {
                short topY;
                int xIndex;
                if (trail[2 * i + 1] < trail[2 * (i + 1) + 1]) {
                    topY = trail[2 * i + 1];
                    xIndex = i;
                } else {
                    topY = trail[2 * (i + 1) + 1];
                    xIndex = i + 1;
                }
                short edgeX = trail[2 * xIndex];
                // The slot is cleared before its fields are ORed in.
                activeRecords[activeCount] &= 0;
                activeRecords[activeCount] |= edgeX << 22;
                activeRecords[activeCount] |= topY << 12;
                activeRecords[activeCount] |= i;
                activeCount++;
            }
        }
        // Sorted by top y (10 bits at shift 12); activeCount 0 passes an empty range.
        sortByKey(activeRecords, 0, activeCount - 1, 1023, (short) 12);
        // The low 12 bits change from segment index to segment length, so a segment from y 20 to
        // 70 stores 50.
        for (int j = 0; j < activeCount; j++) {
            int segmentIndex = extractBits(activeRecords[j], 4095, (short) 0);
            activeRecords[j] = activeRecords[j] >> 12 << 12;
            int dy = trail[2 * segmentIndex + 1] - trail[2 * (segmentIndex + 1) + 1];
            activeRecords[j] |= dy < 0 ? -dy : dy;
        }
        // Reused per row for the edges spanning that row; at most activeCount entries.
        int[] startRecByX = new int[activeCount];
        // An edge spans row y when top <= y <= top + length, ends included.
        for (int y = 0; y < fieldHeight; y++) {
            short sameYCount = 0;
            for (int j = 0; j < activeCount; j++) {
                if (extractBits(activeRecords[j], 1023, (short) 12) <= y &&
                    extractBits(activeRecords[j], 1023, (short) 12) + extractBits(activeRecords[j], 4095, (short) 0) >= y) {
                    startRecByX[sameYCount++] = activeRecords[j];
                }
            }
            if (sameYCount > 0)
                sortByKey(startRecByX, 0, sameYCount - 1, 1023, (short) 22);
            boolean inside = false;
            boolean cornerPair = false;
            // Adjacent edges are taken in pairs. At a row where one edge ends and the next starts,
            // or both start, or both end, the run between them is filled and the next pair is
            // skipped. Otherwise inside flips and the run is filled on entering.
            for (int k = 0; k < sameYCount - 1; k++) {
                int prevStart = extractBits(startRecByX[k], 1023, (short) 12);
                int nextStart = extractBits(startRecByX[k + 1], 1023, (short) 12);
                int prevEnd = extractBits(startRecByX[k], 1023, (short) 12) +
                              extractBits(startRecByX[k], 4095, (short) 0);
                int nextEnd = extractBits(startRecByX[k + 1], 1023, (short) 12) +
                              extractBits(startRecByX[k + 1], 4095, (short) 0);
                if (!cornerPair && (prevStart == y && nextEnd == y || nextStart == y && prevEnd == y)) {
                    totalChange += fillSegment(extractBits(startRecByX[k], 1023, (short) 22), y,
                                               extractBits(startRecByX[k + 1], 1023, (short) 22) -
                                               extractBits(startRecByX[k], 1023, (short) 22) + 1, 1, parity);
                    cornerPair = true;
                } else if (!cornerPair && (prevStart == y && nextStart == y || prevEnd == y && nextEnd == y)) {
                    // Two edges that both start, or both end, here make a horizontal outline
                    // piece; inside flips as for a normal crossing and the piece itself is filled.
                    inside = !inside;
                    totalChange += fillSegment(extractBits(startRecByX[k], 1023, (short) 22), y,
                                               extractBits(startRecByX[k + 1], 1023, (short) 22) -
                                               extractBits(startRecByX[k], 1023, (short) 22) + 1, 1, parity);
                    cornerPair = true;
                } else {
                    // An ordinary crossing; fillSegment covers both edge pixels, since its run
                    // length includes them.
                    cornerPair = false;
                    inside = !inside;
                    if (inside) {
                        totalChange += fillSegment(extractBits(startRecByX[k], 1023, (short) 22), y,
                                                   extractBits(startRecByX[k + 1], 1023, (short) 22) -
                                                   extractBits(startRecByX[k], 1023, (short) 22) + 1, 1, parity);
                    }
                }
            }
            // Any fill requests a full repaint on the next render.
            needsRedraw = true;
        }
        // The outline itself is drawn onto the offscreen field in paletteColors[0].
        Draw.setColor(frameGraphics,
                      paletteColors[0]);
        // Updates the maps along every outline segment, skipping each segment's first pixel, which
        // is the previous segment's last.
        for (int i = 0; i < pointCount - 1; i++) {
            frameGraphics.drawLine(trail[2 * i],
                                   trail[2 * i + 1],
                                   trail[2 * (i + 1)],
                                   trail[2 * (i + 1) + 1]);
            int dx = trail[2 * i] - trail[2 * (i + 1)];
            int dxAbs = dx < 0 ? -dx : dx;
            // dxSign and dySign are -1, 0 or 1, pointing from the segment's first point toward the
            // second.
            int dxSign = dx == 0 ? 0 : -dx / dxAbs;
            int dy = trail[2 * i + 1] - trail[2 * (i + 1) + 1];
            int dyAbs = dy < 0 ? -dy : dy;
            int dySign = dy == 0 ? 0 : -dy / dyAbs;
            int segmentLength = dxAbs + dyAbs;
            // The last trail segment and the last outline segment also skip their end pixel.
            int drawLength = i != trailCount - 2 && i != pointCount - 2 ? segmentLength : segmentLength - 1;
            for (int x = 1; x <= drawLength; x++) {
                setCell(trail[2 * i] + x * dxSign,
                        trail[2 * i + 1] + x * dySign,
                        fieldWidth);
                // A visited pixel becomes walkable. Any other pixel flips, so new trail pixels
                // become walkable and the part of an old line now walled in by the new trail stops
                // being walkable. Every outline pixel is marked as edge.
                if (testBit(visitedMap, bitIndex[1], bitIndex[0]))
                    setBit(trailMap, bitIndex[1], bitIndex[0]);
                else
                    toggleBit(trailMap, bitIndex[1], bitIndex[0]);
                clearBit(visitedMap, bitIndex[1], bitIndex[0]);
                setBit(edgeMap, bitIndex[1], bitIndex[0]);
            }
        }
        return totalChange;
    }

    /**
     * Paints a run on the offscreen field and sets its filled bits; returns how many were not
     * filled before, so refilled pixels add no area or score.
     */
    private static short fillSegment(int startX, int startY, int lineW, int lineH,
                                     byte fillColorIndex) {
        short pixelsGained = 0;
        Draw.setColor(frameGraphics, fuseColors[fillColorIndex]);
        frameGraphics.drawLine(startX,
                               startY,
                               startX + lineW - 1,
                               startY + lineH - 1);

        for (int i = startX; i < startX + lineW; i++) {
            setCell(i, startY, fieldWidth);
            if (!testBit(fillMap, bitIndex[1], bitIndex[0]))
                pixelsGained++;
            setBit(fillMap, bitIndex[1], bitIndex[0]);
        }
        return pixelsGained;
    }

    /**
     * Stores the array for partitionSort, which sorts it in place between low and high.
     */
    private static void sortByKey(int[] keys, int low, int high,
                                  int keyMask,
                                  short keyOffset) {
        sortKeys = keys;
        partitionSort(low,
                      high,
                      keyMask,
                      keyOffset);
    }

    // quicksort of sortKeys by the bit field (value >> keyOffset) & keyMask
    private static void partitionSort(int low, int high, int keyMask, short keyOffset) {
        // Quicksort that compares only the extracted bit field, so records with equal keys can end
        // up in any order.
        int pivot = sortKeys[(low + high) / 2];
        int i = low;
        int j = high;
        while (i <= j) {
            while (extractBits(sortKeys[i], keyMask, keyOffset) < extractBits(pivot, keyMask, keyOffset))
                i++;
            while (extractBits(sortKeys[j], keyMask, keyOffset) > extractBits(pivot, keyMask, keyOffset))
                j--;
            if (i <= j) {
                int swap = sortKeys[j];
                sortKeys[j] = sortKeys[i];
                sortKeys[i] = swap;
                i++;
                j--;
            }
        }
        if (low < j) {
            partitionSort(low, j, keyMask, keyOffset);
        }
        if (i < high) {
            partitionSort(i, high, keyMask, keyOffset);
        }
    }


    /**
     * The level ends on the next updateFrame, which reads autoCut on entry to choose between
     * multiplier and bonus.
     */
    private static void endLevelWith(boolean autoCutMode) {
        setState((byte) 4);
        autoCut = autoCutMode;
    }

    /**
     * Type 0 is a sparx catch and centres the burst on that sparx; types 1 (qix) and 2 (fuse)
     * centre it on the player. Only type 1 shows explosion sprites, at hitX and hitY.
     */
    private static void startDeath(byte deathType, byte enemyIndex) {
        setState((byte) 3);
        if (deathType == 0) {
            targetX = enemyPos[enemyIndex][0];
            targetY = enemyPos[enemyIndex][1];
        } else {
            targetX = playerX;
            targetY = playerY;
        }
        showBurst = deathType == 1;
        initParticles((byte) 1);
        for (int i = 0; i < 3; i++) {
            // nextInt() % 7 lies in -6..6, so each offset lies in -9..3 pixels.
            burstOffsets[i][0] = (byte) (random.nextInt() % 7 - 3);
            burstOffsets[i][1] = (byte) (random.nextInt() % 7 - 3);
        }
        // Ends both chases and clears held keys and the pressed-key bits, so no chase or step
        // carries into the restart.
        chaseTimer[0] = 0;
        chaseTimer[1] = 0;
        Flags.pressed = 0;
        needsRedraw = true;
    }

    /**
     * Arithmetic shift then mask; the mask drops any sign bits the shift brings in.
     */
    private static int extractBits(int value, int mask, short shift) {
        return (value >> shift) & mask;
    }

    /**
     * Smallest perpendicular distance from (x, y) to the earlier trail segments, divided by 5. The
     * segment ending at the newest corner is left out, and so is the live segment to the player,
     * which trailPoints does not hold.
     */
    private static short distanceToTrail(int x, int y) {
        short nearest = fieldWidth;
        for (int i = 0; i < trailCount - 2; i++) {
            if (trailPoints[2 * i] == trailPoints[2 * (i + 1)]) {
                short diff = (short) (trailPoints[2 * i] - x);
                short distance = diff < 0 ? (short) -diff : diff;
                // Only counts a segment when the point lies between its ends along it; the product
                // of the two differences is then at most 0.
                if ((y - trailPoints[2 * i + 1]) * (y - trailPoints[2 * (i + 1) + 1]) <= 0) {
                    nearest = distance < nearest ? distance : nearest;
                }
            } else {
                short diff = (short) (trailPoints[2 * i + 1] - y);
                short distance = diff < 0 ? (short) -diff : diff;
                if ((x - trailPoints[2 * i]) * (x - trailPoints[2 * (i + 1)]) <= 0) {
                    nearest = distance < nearest ? distance : nearest;
                }
            }
        }
        // Measured in whole 5-pixel steps: a distance of 4 gives 0 and blocks the step in
        // movePlayer, while 5 gives 1.
        return (short) (nearest / 5);
    }

    /**
     * Adds area to the claimed total and scores it. Area is worth hundredths of a percent, at
     * least 1, times 1 for fillColor 1 or 2 otherwise, times the multiplier. Example: 3000 of
     * 30046 pixels gives 998, so 998 points for fast fill or 1996 for slow. Returns true once
     * percent reaches the target.
     */
    private static boolean updateProgress(int area, byte fillColor) {
        if (area > 0) {
            cutArea += area;
            // Integer percent, rounded down.
            percent = (short) (cutArea * 100 / totalArea);
            short gained = (short) Math.max(1, area * 10000 / totalArea);
            int factor;
            if (fillColor == 1) {
                factor = 100;
            } else {
                factor = 200;
            }
            score = score + gained * factor * scoreMultiplier / 100;
        }
        // The best score follows the score upward, and the HUD numbers are marked for repainting.
        bestScore = score > bestScore ? score : bestScore;
        scoreDirty = true;
        if (percent >= targetPercent) {
            return true;
        }
        return false;
    }

    /**
     * Kind 0 places every intro line at reach 12 along its diagonal; with a scale of 100 / 12 = 8,
     * diagonal (-1, -1) starts at (px - 192, py - 96) and (px - 96, py - 192). Kind 1 collapses
     * every line onto the death point. Both reset the explosion to frame 0.
     */
    private static void initParticles(byte kind) {
        switch (kind) {
        case 0: {
            byte scale = (byte) (burstScale / 12);
            for (int d = 0; d < 4; d++) {
                for (int i = 0; i < 8; i++) {
                    particles[d][i][0][0] = (short) (fieldX + playerX + 12 * scale * 2 * diagonals[d][0]);
                    particles[d][i][0][1] = (short) (fieldY + playerY + 12 * scale * diagonals[d][1]);
                    particles[d][i][1][0] = (short) (fieldX + playerX + 12 * scale * diagonals[d][0]);
                    particles[d][i][1][1] = (short) (fieldY + playerY + 12 * scale * 2 * diagonals[d][1]);
                }
            }
            break;
        }
        case 1:
            for (int d = 0; d < 4; d++) {
                for (int i = 0; i < 8; i++) {
                    particles[d][i][0][0] = (short) (fieldX + targetX);
                    particles[d][i][0][1] = (short) (fieldY + targetY);
                    particles[d][i][1][0] = (short) (fieldX + targetX);
                    particles[d][i][1][1] = (short) (fieldY + targetY);
                }
            }
            break;

        default:
            break;
        }
        // Every kind resets the explosion frame, including kind 0.
        explosionSprite.setFrame(0);
    }

    // shifts the particle history and adds the newest lines; kind 0 contracts on the player, kind 1 expands from the death point
    private static void updateParticles(byte kind) {
        // Each diagonal keeps eight lines; the older ones shift down and slot 7 gets the newest,
        // leaving a trail of lines behind.
        for (int d = 0; d < 4; d++) {
            for (int i = 0; i < 7; i++) {
                for (int j = 0; j < 2; j++) {
                    for (int k = 0; k < 2; k++) {
                        particles[d][i][j][k] = particles[d][i + 1][j][k];
                    }
                }
            }
            byte scale;
            byte reach;
            switch (kind) {
            case 0:
                scale = (byte) (burstScale / 12);
                // Intro lines close in from reach 12 at stateTimer 20 to 0 at 8, then stay on the
                // player.
                reach = (byte) Math.max(0, stateTimer - 8);
                particles[d][7][0][0] = (short) (fieldX + playerX + reach * scale * 2 * diagonals[d][0]);
                particles[d][7][0][1] = (short) (fieldY + playerY + reach * scale * diagonals[d][1]);
                particles[d][7][1][0] = (short) (fieldX + playerX + reach * scale * diagonals[d][0]);
                particles[d][7][1][1] = (short) (fieldY + playerY + reach * scale * 2 * diagonals[d][1]);
                break;

            case 1:
                scale = (byte) (burstScale / 12);
                // Death lines grow from reach 0 at stateTimer 20 to at most 12.
                reach = (byte) Math.min(20 - stateTimer, 12);
                particles[d][7][0][0] = (short) (fieldX + targetX + reach * scale * 2 * diagonals[d][0]);
                particles[d][7][0][1] = (short) (fieldY + targetY + reach * scale * diagonals[d][1]);
                particles[d][7][1][0] = (short) (fieldX + targetX + reach * scale * diagonals[d][0]);
                particles[d][7][1][1] = (short) (fieldY + targetY + reach * scale * 2 * diagonals[d][1]);
                break;

            default:
                break;
            }
        }
        // The explosion frame advances as stateTimer falls, one frame per 20 / frameCount ticks.
        if (kind == 1) {
            byte framesPerStep = (byte) (20 / explosionSprite.frameCount);
            explosionSprite.setFrame(explosionSprite.frameCount - stateTimer / framesPerStep);
        }
    }

    /**
     * Draws all 32 particle lines, and during a qix death three explosion sprites around the hit
     * point.
     */
    private static void drawParticles(Graphics g) {
        Draw.setColor(g, paletteColors[0]);
        for (int d = 0; d < 4; d++) {
            for (int i = 0; i < 8; i++) {
                g.drawLine(particles[d][i][0][0], particles[d][i][0][1], particles[d][i][1][0], particles[d][i][1][1]);
            }
        }
        if (state == 3 && showBurst) {
            for (int i = 0; i < 3; i++) {
                explosionSprite.setPosition(fieldX + hitX + burstOffsets[i][0], fieldY + hitY + burstOffsets[i][1]);
                explosionSprite.paint(g);
            }
        }
    }

    /**
     * Sets one bit of a packed map; index and bit come from setCell.
     */
    private static void setBit(byte[] map, int index, int bit) {
        map[index] |= (byte) (1 << bit);
    }

    private static void clearBit(byte[] map, int index, int bit) {
        map[index] &= ~(byte) (1 << bit);
    }

    private static void toggleBit(byte[] map, int index, int bit) {
        map[index] ^= (byte) (1 << bit);
    }

    /**
     * True when the bit is set.
     */
    private static boolean testBit(byte[] map, int index, int bit) {
        if ((byte) (map[index] >> bit & 1) != 0) {
            return true;
        }
        return false;
    }

    // stores the byte index of cell (x, y) in bitIndex[1] and its bit in bitIndex[0]
    private static void setCell(int x, int y, int width) {
        // Cells are numbered from 1 in row order and packed eight per byte, first cell in bit 7:
        // (0, 0) is cell 1, byte 0 bit 7; (7, 0) is cell 8, byte 0 bit 0; (8, 0) is cell 9, byte 1
        // bit 7. Callers read bitIndex right after the call, before any other setCell.
        int cell = x + y * width + 1;
        int fullBytes = cell / 8;
        int bytes = cell % 8 != 0 ? fullBytes + 1 : fullBytes;
        bitIndex[0] = bytes * 8 - cell;
        bitIndex[1] = bytes - 1;
    }


    /**
     * Returns the first direction, in index order, that is not the reverse of directionToSkip and
     * has a neighbour set in map. Returns 0 if none qualifies.
     */
    private static byte findNextDirection(byte[] map, byte directionToSkip,
                                          short x, short y) {
        byte foundDir = 0;
        for (byte candidateDir = 0; candidateDir < 4; candidateDir++) {
            // (d + 2) % 4 is the reverse of d in DIRECTIONS.
            if (candidateDir == (directionToSkip + 2) % 4)
                continue;
            short nx = (short) (x + DIRECTIONS[2 * candidateDir]);
            short ny = (short) (y + DIRECTIONS[2 * candidateDir + 1]);
            if ((inBounds(nx, fieldWidth)) &&
                (inBounds(ny, fieldHeight))) {
                setCell(nx, ny, fieldWidth);
                if (testBit(map, bitIndex[1], bitIndex[0]))
                    return candidateDir;
            }
        }
        return foundDir;

    }

    /**
     * Writes up to limit directions, in index order, whose in-field neighbour is set in map, and
     * returns the count. The reverse of skipDir is left out only when avoidTrail is true.
     */
    private static byte collectDirections(byte[] map, byte[] resultDirs,
                                          short x, short y,
                                          byte limit, byte skipDir,
                                          boolean avoidTrail) {
        byte collected = 0;
        byte candidateDir = 0;
        while ((candidateDir < 4) && (collected < limit)) {
            short nx = (short) (x + DIRECTIONS[2 * candidateDir]);
            short ny = (short) (y + DIRECTIONS[2 * candidateDir + 1]);
            if ((inBounds(nx, fieldWidth)) &&
                (inBounds(ny, fieldHeight))) {
                setCell(nx, ny, fieldWidth);
                if (testBit(map, bitIndex[1], bitIndex[0]) &&
                    ((candidateDir != (skipDir + 2) % 4) || (!avoidTrail)))
                    resultDirs[collected++] = candidateDir;
            }
            candidateDir++;
        }
        return collected;
    }

    /**
     * Label text for option ids within a group; unknown ids and groups give "undef".
     */
    public static String getOptionLabel(int id, int group) {
        switch (group) {
        case -1:
            switch (id) {
            case 71:
                return TextResources.getText("qmsfx");
            default:
                return "undef";
            }
        case 1:
            if (id == 80) {
                return TextResources.getText("mst");
            }
            break;
        case 80:
            switch (id) {
            case 81:
                return TextResources.getText("mmo0");
            case 82:
                return TextResources.getText("mmo1");
            case 83:
                return TextResources.getText("mba");
            default:
                return "undef";
            }
        default:
            break;
        }
        return "undef";
    }

    /**
     * Returns its argument.
     */
    public static int identityInt(int a) {
        return a;
    }

    /**
     * Returns its argument.
     */
    public static int sameValue(int a) {
        return a;
    }

    /**
     * Puts sparx fromIndex..toIndex at the top middle, even indices heading left and odd right, in
     * mode 0 with no trail progress. It also resets stage to 0, so only two sparx move until the
     * timer expires again.
     */
    private static void resetEnemies(int fromIndex, int toIndex) {
        stage = 0;
        for (int i = fromIndex; i <= toIndex; i++) {
            enemyPos[i][0] = (short) (fieldWidth / 2);
            enemyPos[i][1] = 0;
            sparxDir[i] = (i % 2 == 0) ? (byte) 2 : (byte) 0;
            enemyMode[i] = 0;
            sparxSegment[i] = 0;
            sparxSteps[i] = 0;
        }
    }

    // places the sparx half the border length away from the player
    private static void resetAfterDeath() {
        // Resetting stage to 0 leaves two active sparx, which are placed below.
        resetEnemies(0, 3);

        // trailPerimeter becomes the length of the open region's outline, and the walk below
        // covers half of it: 690 gives 345 pixels.
        computeTrailBounds();
        short photoX = playerX;
        short photoY = playerY;
        collectDirections(trailMap, directionBuffer, photoX, photoY,
                          (byte) 4, lastDirection, true);
        byte nextDirection = directionBuffer[0];
        // Walks one pixel per step along the walkable lines. With more than one way onward, it
        // probes one pixel to the side given by direction + 1 (or - 1 at the field's edge) and
        // turns that way if the probe is unfilled, otherwise the opposite way.
        for (int l = 0; l < trailPerimeter / 2; l++) {
            byte chosen;
            if (collectDirections(trailMap, directionBuffer, photoX, photoY,
                                  (byte) 4, nextDirection, true) > 1) {
                byte rightTurn = (byte) wrapIndex(nextDirection + 1, 4);
                short pipeX = (short) (photoX + DIRECTIONS[2 * rightTurn]);
                short pipeY = (short) (photoY + DIRECTIONS[2 * rightTurn + 1]);
                if (!inBounds(pipeX, fieldWidth) ||
                    !inBounds(pipeY, fieldHeight)) {
                    rightTurn = (byte) wrapIndex(nextDirection - 1, 4);
                    pipeX = (short) (photoX + DIRECTIONS[2 * rightTurn]);
                    pipeY = (short) (photoY + DIRECTIONS[2 * rightTurn + 1]);
                }
                setCell(pipeX, pipeY, fieldWidth);
                chosen = !testBit(fillMap, bitIndex[1], bitIndex[0]) ?
                         rightTurn : (byte) ((rightTurn + 2) % 4);
            } else
                chosen = directionBuffer[0];
            nextDirection = chosen;
            photoX += DIRECTIONS[2 * nextDirection];
            photoY += DIRECTIONS[2 * nextDirection + 1];
        }
        // The first two walkable directions at the end point are stored, so the two sparx start
        // there heading opposite ways.
        collectDirections(trailMap, directionBuffer, photoX, photoY,
                          (byte) 4, (byte) 0, false);


        for (int j = 0; j < sparxCountByLevel[stage]; j++) {
            enemyPos[j][0] = photoX;
            enemyPos[j][1] = photoY;
            sparxDir[j] = directionBuffer[j % 2];
        }
    }


    /**
     * Current score; endGame reports it unless cheatActive is 1.
     */
    private static int score;
    private static int bestScore;
    /**
     * Raised by one per two-qix split and applied to every later score gain.
     */
    private static byte scoreMultiplier;
    /**
     * Column index 0..5 into every per-level table.
     */
    private static int difficulty;
    private static int lives;
    private static int totalArea;
    private static boolean invincible;
    /**
     * 0 for slow drawing (step every second frame, double score), 1 for fast.
     */
    private static byte colorIndex;
    /**
     * State machine value; 7 is the pause, which always returns to previousState.
     */
    private static byte state;
    private static byte previousState;
    private static boolean stateChanged;
    private static byte sparkStep, lineStep, trailStep;
    /**
     * Row index into the per-level tables: 0 or 1.
     */
    public static byte mode = 0;
    /**
     * Four (dx, dy) pairs: 0 right, 1 up (y falls), 2 left, 3 down; the reverse of d is (d + 2) %
     * 4.
     */
    private static final byte[] DIRECTIONS = {
            1, 0, 0, -1, -1, 0, 0, 1
    };
    private static Sprite sparxSprite, smartSparxSprite, fuseSprite,
            explosionSprite;
    private static byte[][] burstOffsets;

    /**
     * fieldX and fieldY are screen coordinates; positions such as playerX and enemyPos are
     * relative to the field's top-left pixel.
     */
    private static short livesX, livesY, fieldX, fieldY, sparxBarX, topBarY,
            infoX, scoreRowY, hudRightX, valueRowY, iconX, iconY,
            fieldWidth, fieldHeight;
    private static short border = 4;
    private static short labelWidth, hudHeight, hudValueWidth, logoWidth,
            livesWidth, livesHeight, lineGap, boxX, boxY, textX, textY,
            boxWidth, boxHeight;

    private static boolean needsRedraw, scoreDirty, timerDirty;
    private static boolean overlayDrawn = false;
    /**
     * Frames to wait between player steps, indexed by colorIndex.
     */
    private static final byte[] turnTable = {
            1, 0, 0
    };
    /**
     * One bit per field pixel, with row-major addressing from setCell: filled, walkable, edge and
     * visited.
     */
    private static byte[] fillMap, trailMap, edgeMap, visitedMap;
    /**
     * trailColors is indexed by colorIndex, fillColors by qix colour index 0..2, fuseColors by the
     * fill parity and panelColors by lost or kept life. paletteColors[0] is outlines and text, [1]
     * highlights and [2] the player marker and timer bar.
     */
    private static final int[] trailColors = {
            11674146, 4620980
    };
    private static final int[] fillColors = {
            65280, 255, 16711680
    };
    private static final int[] fuseColors = {
            4620980, 11674146
    };
    private static final int[] panelColors = {
            11674146, 16777215
    };
    private static final int[] paletteColors = {
            16777215, 16776960, 16711680
    };
    private static int[] bitIndex;
    /**
     * Interleaved x, y pairs; trailCount is the number of points, and stepsToNextPoint and
     * qixTouchesTrail append the player temporarily.
     */
    private static short[] trailPoints;
    private static short trailCount;
    private static short[] snapshotPoints;
    /**
     * Outline of the open region and its length, used by resetAfterDeath to place the sparx.
     */
    private static short snapshotCount, trailPerimeter;
    /**
     * Output of plotLine: interleaved points, scanCount of them.
     */
    private static short[] scanLines;
    private static short scanCount;
    /**
     * Candidate segment for the qix being moved; overwritten for each qix in moveQix.
     */
    private static short[][] nextSegment = new short[2][2];
    private static final byte[][] stepLimits = {
            {75, 75, 75, 75, 75, 75}, {75, 75, 75, 75, 75, 75}};
    private static final byte[][] qixCountTable = {
            {1, 1, 1, 2, 2, 2}, {1, 1, 1, 2, 2, 2}};
    private static final byte[][] chaseRateTable = {
            {1, 2, 3, 1, 2, 3}, {3, 4, 5, 3, 4, 5}};
    /**
     * Qix speed in thousandths of a step per frame, indexed like the other tables.
     */
    private static int[][] tickRateTable;
    private static short[][] stepXTable, stepYTable;
    private static boolean cancelPending;
    private static int levelId;
    /**
     * Track handles; -1 until loadMusicTracks loads set 71.
     */
    private static int musicA = -1;
    private static int musicB = -1;
    private static int musicC = -1;
    private static int musicD = -1;
    private static int musicE = -1;
    /**
     * burstScale / 12 is the pixel scale of the particle lines, 8 here.
     */
    private static short burstScale = 100;
    /**
     * Indexed [diagonal][history slot][end][axis]; slot 7 is newest.
     */
    private static short[][][][] particles;
    /**
     * Directions of the four particle lines.
     */
    private static final byte[][] diagonals = {
            {-1, -1}, {1, -1}, {1, 1}, {-1, 1}};
    private static boolean showBurst;
    private static byte qixCount, chaseRate;
    private static int tickAccumulator, tickRate, qixJitter;
    private static short stepX, stepY, targetPercent, percent;
    private static int cutArea;
    private static Image frameImage;
    private static Graphics frameGraphics;
    private static Image logoImage;
    /**
     * fusePhase 0 unlit, 1 burning, 2 paused; stage 0 to 2 rises with sparx timer expiries and
     * picks the sparx count.
     */
    private static byte fusePhase, stage;
    private static byte[] enemyMode;
    /**
     * Counts down from 35000 by 100 per frame.
     */
    private static int sparxTimer;
    private static byte sparxSpawns, stateTimer, overlayTimer;
    /**
     * Active sparx per stage.
     */
    private static final byte[] sparxCountByLevel = {
            2, 4, 4};
    /**
     * targetX and targetY centre the death lines; hitX and hitY are set by hitsTrail; prevX and
     * prevY are the player's last position, for erasing.
     */
    private static short playerX, playerY, targetX, targetY, hitX, hitY,
            prevX, prevY;
    private static byte lastDirection, moveDirection, moveTimer;
    private static int playerDirectionMask;
    /**
     * True when a split of two qix ended the level.
     */
    private static boolean autoCut;
    private static int levelScore;
    private static byte[] directionBuffer;
    /**
     * Per qix: x, y, width and height of its history's bounding box.
     */
    private static short[][] qixBox;
    /**
     * Indexed [qix][end][axis].
     */
    private static short[][][] qixSegments;
    private static byte[][][] qixVelocity;
    /**
     * Speed of end 0 and end 1.
     */
    private static final byte[] endSpeeds = {
            2, 1};
    private static byte[] chaseDelay;
    /**
     * Indexed [qix][slot][end][axis]; slot 3 is newest, and render draws all four.
     */
    private static short[][][][] qixTrails;
    private static byte[][] qixColors;
    /**
     * Frames left in each qix's chase; 0 means not chasing.
     */
    private static byte[] chaseTimer = new byte[2];
    /**
     * Per end and axis: whether the last candidate was corrected, which decides the velocity
     * reversal.
     */
    private static boolean[][] clipFlags = new boolean[2][2];
    /**
     * Chase length below difficulty 3, then from 3 on.
     */
    private static final byte[] chaseLengths = {
            20, 10};
    private static byte qixWait, colorTimer;
    private static short fuseX, fuseY, fusePrevX, fusePrevY;
    private static byte fuseDirection;
    private static byte[] sparkLatch;
    private static short fuseSteps, fuseSegment;
    /**
     * trailStepCount times fuse advances, trailCooldown counts idle frames before lighting and
     * moveWait gates handleFire.
     */
    private static byte trailStepCount, trailCooldown, moveWait;
    private static short[][] enemyPos, enemyPrev;
    private static byte[] sparxDir, sparxSteps, sparxSegment;
    private static byte enemyWait;
    /**
     * Array being sorted by partitionSort.
     */
    private static int[] sortKeys;

    /**
     * One seed entry per name.
     */
    private static final String[] seedNames = {
            "QIX", "QIX", "QIX", "QIX", "QIX", "QIX"};
    /**
     * Key-code sequences compared against the tail of cheatBuffer; the row index selects the
     * effect in sendCheatCode.
     */
    private static final byte[][] cheatCodes = {
            {51, 48, 49, 48, 55, 57}, {48, 51, 48, 50, 56, 49},
            {51, 54, 50, 51, 48, 50}, {48, 57, 48, 55, 48, 54}};
    /**
     * Holds the last 11 key codes, newest at the end.
     */
    private static byte[] cheatBuffer = new byte[11];
    /**
     * Set to 1 by cheat effects 0 and 1; endGame then reports 0.
     */
    private static byte cheatActive;
}
