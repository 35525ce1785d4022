/*
 * Runs the game's screens as a numbered state machine on a full-screen canvas. The constructor
 * starts a worker thread. That thread loads fonts, settings, audio, score tables and text, then
 * loops every frameDelay milliseconds. Each pass hands the most recent key to a per-state handler,
 * steps QixGame while play is active, and repaints, and paint draws the splash, menus, language
 * list, about text, play, name entry or score tables for the same state. The state field is
 * assigned only inside changeState, which also resets the bottom-corner toast, loads per-screen
 * assets and picks the frame timing. The painting and updating bytes keep key handling and
 * painting from running over each other, and settings persist in a "Cfg" record.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas
    implements Runnable
{

    /**
     * Graphics of the paint call in progress; it is set on each paint and used only during that
     * call.
     */
    private static Graphics screenGraphics;
    public static Init midlet;
    /**
     * Key code from the latest keyPressed, with 0 meaning none waiting; a newer press overwrites
     * one not yet read, and handleInput clears it when it takes it.
     */
    private static int pendingKey;
    /**
     * Set in the constructor so the static methods can repaint and read the canvas size.
     */
    private static GameCanvas instance;
    public static Thread thread;
    public static Font bodyFont;
    public static Font smallFont;
    /**
     * Holds two tables, selected by index 0 or 1; each table's name is "HiS" followed by its
     * index, and the same index picks the play mode in startGame.
     */
    public static LevelSet scoreTables[];
    /**
     * The table being played or shown; it always refers to one of the scoreTables entries.
     */
    public static LevelSet scoreTable;
    public static SoundManager soundManager;
    public static AudioPlayer musicPlayer;
    public static TextResources textResources;
    public static MessageBox aboutText;
    public Display display;
    public static int canvasWidth;
    public static int canvasHeight;
    /**
     * Target length of one run-loop pass in milliseconds: 100 while playing and 80 on every other
     * screen.
     */
    private static int frameDelay;
    /**
     * Percentage shown by the splash bar; setLoadProgress only raises it and caps it at 100.
     */
    private static int loadProgress;
    /**
     * Colour cycle shared by the name entry, score table and marquee bars; indices into it are
     * always reduced modulo its length.
     */
    public static final int palette[];
    /**
     * Index into the language list; it is saved in the config record and may be out of range after
     * loading, which is checked before use.
     */
    public static int selectedIndex;
    /**
     * Top line of the about text at its last paint; -1 forces the next paint to redraw.
     */
    private static int lastRenderedIndex;
    /**
     * Lets the loading text show on one paint before the slow text layout runs on the next.
     */
    private static byte aboutDrawn;
    /**
     * Main-menu entries as codes, and each code is also the state handed to changeState; negative
     * codes are separators that the cursor and painter skip.
     */
    public static byte menuItems[];
    public static int chosenMode;
    /**
     * Mode submenu, built in loadResources as -1, 0, 1, 90, -1: two play modes, a back entry (90)
     * and negative ends.
     */
    private static byte modeItems[];
    /**
     * Index into the item array of the menu being shown; outside menus it is only set ahead of the
     * next menu visit.
     */
    public static int cursor;
    /**
     * Main-menu cursor saved when leaving the menu for a state that QixGame maps through
     * identityInt, restored when returning to the menu from a state above 50.
     */
    public static int returnCursor;
    /**
     * Table index of the last started game; resume and the score screen reopen this table.
     */
    private static int playedTableIndex;
    private static int tableIndex;
    private static String currentLabel;
    /**
     * Text of the toast in the bottom-right corner; changeState resets it on each state change.
     */
    public static String softKeyLabel;
    private static String okLabel;
    private static String cancelLabel;
    /**
     * Current screen code: 0 splash, 1 main menu, 2 play, 3 about, 5 exit, 12 language list, 20
     * mode submenu, 40 score table, 41 name entry; other codes are passed to QixGame.
     */
    private static int state = 0;
    private static byte loaded;
    /**
     * 1 while paint is running; the run loop waits on it and handleInput does nothing while it is
     * set.
     */
    private static byte painting;
    /**
     * 0 while play is active; handleBack sets it to 1 so play is not paused twice.
     */
    private static byte subState;
    public static byte soundOff;
    public static byte vibrateOn;
    /**
     * 1 after a game starts and until finishGame; it makes the resume entry (code 4) appear in the
     * main menu.
     */
    public static byte continueAvailable;
    /**
     * 1 once a config record was read or written; it decides whether the saved sound and language
     * settings apply.
     */
    private static byte hasConfig;
    /**
     * Set by every real state change so paintAbout rebuilds its text on the next visit.
     */
    private static byte resetAbout;
    /**
     * This byte and the next split a language change across two paints: loading text first, then
     * the switch.
     */
    private static byte showLoadingText;
    private static byte applyLanguage;
    /**
     * True before the canvas size is known and while handleInput runs; paint returns at once while
     * it is set.
     */
    public static boolean updating;
    /**
     * Requests a full-screen repaint; each painter clears it after drawing everything.
     */
    public static boolean needsRedraw;
    /**
     * Nonzero ends the run loop at the top of its next pass.
     */
    private static byte exitRequested;
    /**
     * Set when back is pressed during a paint; paintGame completes the stop on its next call.
     */
    private static byte pendingStop;
    private static Image logoTop;
    private static Image logoBottom;
    /**
     * Time loading finished; the splash closes one second later.
     */
    private static long splashStart;
    /**
     * Track number for musicPlayer after the splash; the initial -1 means none is played.
     */
    private static int musicSetting;
    private static Font listFont;
    private static String titleText;
    /**
     * Rendered score-table rows, built on the first paint after being set to null.
     */
    private static StringBuffer menuRows[];
    private static int titleX;
    private static int titleY;
    private static int titleRight;
    private static int colorPhase;
    private static int listWidth;
    private static int listHeight;
    /**
     * Vertical shift of the score list inside its area; it starts at listBottom so the rows enter
     * from below.
     */
    private static int scrollOffset;
    /**
     * Score list scroll direction: 0 moves rows up, 1 moves them down.
     */
    private static int scrollDirection;
    private static int rowHeight;
    private static int listX;
    private static int headerHeight;
    private static int listBottom;
    private static int rowTextLength;
    private static int wWidthDiff;
    /**
     * Digit count of the top score; lower scores are padded with leading spaces to this width.
     */
    private static int labelWidth;
    /**
     * Select in name entry sets this; the next paint turns it into selectConfirmed, and the paint
     * after that stores the score.
     */
    private static byte selectRequested;
    private static byte selectConfirmed;
    /**
     * Characters allowed in a name; null makes paintNameEntry redo its layout.
     */
    private static String charSet;
    private static String selectedTitle;
    private static String gradeLine;
    private static String playerName;
    private static Font gameFont;
    /**
     * Row and table of the score just entered; that row is drawn in white until another score is
     * entered.
     */
    private static int highlightRow;
    private static int highlightTable;
    private static int titleLineX;
    private static int gradeLineX;
    private static int titleLineY;
    private static int gradeY;
    private static int newScore;
    /**
     * Which of the three name characters is being edited, from 0 to 2.
     */
    private static int charSlot;
    /**
     * Position in charSet of the character in the current slot; up and down wrap it around
     * charSet.
     */
    private static int charCursor;
    private static int charCellWidth;
    private static int fontHeight;
    private static int charGap;
    private static int nameStartX;
    private static int nameRowY;
    private static int cellSize;
    private static int blinkCounter;
    private static char nameChars[];
    /**
     * selectedIndex at the last full language-list paint, so moving the selection forces a full
     * redraw.
     */
    private static int lastTopIndex;
    private static int listStartY;
    /**
     * Pixel gap between language rows; -1 until first computed, then kept.
     */
    private static int lineGap;
    public static Image headerImage;
    public static Image footerImage;
    public static int visibleItemCount;
    private static int paletteTick;
    private static int smallFontHeight;
    private static int spaceWidth;
    private static int messageWidth;
    private static int okWidth;
    private static int cancelWidth;
    /**
     * Time the toast timer started; 0 means it has not started yet.
     */
    private static long messageStart;
    /**
     * How far the toast has slid down in pixels; -1 hides it until the next state change sets 0.
     */
    private static int messageOffset;
    private static int barWidth;
    private static int scrollAccum;
    /**
     * Left x of the label the marquee bars surround; it is set only when paintMarquee is called
     * with measure 1.
     */
    private static int barOriginX;
    /**
     * Rotating start index into the colour array, advanced once per paintMarquee call.
     */
    private static int barPhase;

    static
    {
        // No key is waiting at start; cursor 2 points at the start entry of the main menu, and -1
        // values mean not yet set or no highlight.
        pendingKey = 0;
        aboutText = new MessageBox();
        frameDelay = 80;
        // The cycling colours; none is white, so a white row stands out among them.
        palette = (new int[] {
            0xff0000, 0xff8c00, 0xffff00, 0x00ff00, 0x00ffff, 0xff00ff
        });
        lastRenderedIndex = -1;
        cursor = 2;
        resetAbout = 1;
        updating = true;
        needsRedraw = true;
        musicSetting = -1;
        scrollOffset = -1;
        playerName = "QIX";
        highlightRow = -1;
        highlightTable = -1;
        lineGap = -1;
        scrollAccum = 0;
    }

    public GameCanvas(Init midlet1, Display display1)
    {
        // Draw and Flags are set up before any image load or key event uses them.
        Draw.init(this);
        Flags.init(this);
        midlet = midlet1;
        display = display1;
        display.setCurrent(this);
        logoTop = Draw.loadImage("/de1.png");
        logoBottom = Draw.loadImage("/de2.png");
        nameChars = new char[3];
        // instance is set before the thread starts because loading calls setLoadProgress, which
        // repaints through it.
        instance = this;
        System.gc();
        thread = new Thread(this);
        thread.start();
    }

    public final void hideNotify()
    {
        // When the canvas is hidden during active play, play is paused first; pressed keys are
        // cleared and music stops, and any state change is applied last.
        int i = -1;
        needsRedraw = true;
        if(state == 2 && subState == 0)
            i = handleBack();
        Flags.pressed = 0;
        stopAudio();
        if(i != -1)
            changeState(i);
    }

    public final void showNotify()
    {
        // Shown again while in play, handleBack moves to the menu or to the state
        // QixGame.stopAudio returns.
        int i = -1;
        needsRedraw = true;
        if(state == 2)
            i = handleBack();
        Flags.pressed = 0;
        if(i != -1)
            changeState(i);
    }

    public final void paint(Graphics graphics)
    {
        // After an exit request nothing is drawn, and painting is cleared so the run loop is not
        // stuck waiting.
        if(exitRequested == 1)
        {
            painting = 0;
            return;
        }
        // A paint during handleInput or inside another paint is dropped, so a screen never sees a
        // half-changed state.
        if(painting == 1 || updating)
            return;
        painting = 1;
        screenGraphics = graphics;
        if(bodyFont != null)
            Draw.setFont(screenGraphics, bodyFont);
        screenGraphics.setClip(0, 0, canvasWidth, canvasHeight);
        // Dispatches on state; states 1 and 20 share the framed menu layout below.
        if(state != -1)
        {
            if(state == 0)
                paintSplash(screenGraphics);
            else
            if(state == 12)
                paintLanguageList(screenGraphics);
            else
            if(state != 1 && state != 20)
            {
                if(state == 3)
                {
                    paintAbout(screenGraphics);
                } else
                if(state == 2)
                {
                    if(subState == 0)
                        paintGame(screenGraphics);
                } else
                if(state == 41)
                {
                    paintNameEntry(screenGraphics);
                } else
                if(state == 40)
                {
                    paintScoreTable(screenGraphics);
                } else
                {
                    if(state == 5)
                    {
                        // Exit blacks out the screen once and sets exitRequested, so the run loop
                        // ends on its next pass.
                        if(needsRedraw)
                        {
                            Draw.setColorRgb(screenGraphics, 0, 0, 0);
                            Draw.fillRect(screenGraphics, 0, 0, canvasWidth, canvasHeight);
                        }
                        exitRequested = 1;
                        return;
                    }
                    // Other numbered states draw nothing here except the toast, and that only when
                    // QixGame.isDisabled() returns true.
                    if(QixGame.isDisabled())
                        paintToast(graphics);
                }
            } else
            {
                // Menu frame: header image 6 px from the top and footer 6 px from the bottom; the
                // entries are fitted into the height left between them.
                screenGraphics.setClip(0, 0, canvasWidth, canvasHeight);
                Draw.setColor(screenGraphics, 0);
                Draw.fillRect(screenGraphics, 0, 0, canvasWidth, canvasHeight);
                drawImageRow(screenGraphics, 0, 6, canvasWidth, headerImage.getHeight(), headerImage, 0, 0, headerImage.getWidth(), headerImage.getHeight(), null, 0, 2);
                drawImageRow(screenGraphics, 0, (canvasHeight - footerImage.getHeight()) - 6, canvasWidth, footerImage.getHeight(), footerImage, 0, 0, footerImage.getWidth(), footerImage.getHeight(), null, 0, 6);
                // The submenu is limited to 3 rows; the main menu may show every visible entry.
                if(state == 20)
                    paintMenuItems(screenGraphics, modeItems, 0, 6 + headerImage.getHeight(), canvasWidth, (canvasHeight - (6 + headerImage.getHeight())) - footerImage.getHeight() - 6, 0xffffff, 0x4682b4, 3);
                else
                    paintMenuItems(screenGraphics, menuItems, 0, 6 + headerImage.getHeight(), canvasWidth, (canvasHeight - (6 + headerImage.getHeight())) - footerImage.getHeight() - 6, 0xffffff, 0x4682b4, visibleItemCount);
            }
        }
        painting = 0;
    }

    public final void keyPressed(int i)
    {
        // Flags tracks the held key state for every code; only a nonzero code is queued for
        // handleInput.
        Flags.press(i);
        if(i == 0)
            return;
        else
        {
            pendingKey = i;
            return;
        }
    }

    public final void keyReleased(int i)
    {
        Flags.release(i);
    }

    public final void run()
    {
        // While updating is still true this first repaint draws nothing; the size is read only
        // after it.
        pendingStop = 0;
        repaint();
        serviceRepaints();
        canvasWidth = getWidth();
        canvasHeight = getHeight();
        QixGame.setScreenSize(canvasWidth, canvasHeight);
        // Clearing updating here lets the splash repaints from setLoadProgress draw during
        // loading.
        updating = false;
        loadResources();
        do
        {
            if(exitRequested != 0)
                break;
            long l = System.currentTimeMillis();
            // Waits for a paint in progress so input and game stepping never overlap it.
            while(painting == 1) 
                Thread.yield();
            handleInput();
            if(state == 2 && subState == 0)
                QixGame.updateFrame();
            repaint();
            serviceRepaints();
            // Sleeps the rest of the frame; for example a 30 ms pass with frameDelay 80 sleeps 50
            // ms, and a pass longer than the delay does not sleep.
            if((l = System.currentTimeMillis() - l) < (long)frameDelay)
                try
                {
                    Thread.sleep((long)frameDelay - l);
                }
                catch(Exception ignored) { }
        } while(true);
        // After the loop, audio stops and settings are saved before the MIDlet is destroyed.
        stopAudio();
        saveConfig();
        midlet.destroyApp(false);
    }

    private static void handleInput()
    {
        int i = -1;
        // A key arriving while painting or updating stays queued for the next pass.
        if(pendingKey == 0 || painting == 1 || updating)
            return;
        int j = pendingKey;
        pendingKey = 0;
        // Setting updating makes paint calls during this handler return without drawing.
        updating = true;
        // The toast's hide timer starts on the first key pressed in play, the score table or the
        // about screen.
        if((state == 2 || state == 40 || state == 3) && messageStart == 0L)
            messageStart = System.currentTimeMillis();
        switch(state)
        {
        case 0:
            handleSplashKey(j);
            break;

        case 2:
            handleGameKey(j);
            break;

        case 3:
            handleAboutKey(j);
            break;

        case 12:
            handleLanguageKey(j);
            break;

        case 1:
            moveMenuCursor(j, menuItems, (byte)0);
            break;

        case 20:
            moveMenuCursor(j, modeItems, (byte)0);
            break;

        case 40:
            handleScoreTableKey(j);
            break;

        case 41:
            handleNameKey(j);
            break;

        // Exit leaves updating set, so later paints return while the loop ends.
        case 5:
            exitRequested = 1;
            return;

        case 4:
        case 6:
        case 7:
        case 8:
        case 9:
        case 10:
        case 11:
        case 13:
        case 14:
        case 15:
        case 16:
        case 17:
        case 18:
        case 19:
        default:
            // For other states QixGame returns the next state, or a negative value to stay.
            i = QixGame.sameValue(state);
            break;
        }
        // Only values of 0 or more start a transition.
        if(i > -1)
            changeState(i);
        updating = false;
    }

    public static void setLoadProgress(int i)
    {
        // Lower or equal values are ignored, so the bar never moves back; for example 15 then 14
        // leaves it at 15.
        if(i <= loadProgress)
            return;
        loadProgress = i <= 100 ? i : 100;
        // Forces the splash to repaint at once, because loading blocks the run loop.
        instance.repaint();
        instance.serviceRepaints();
    }

    private static void loadResources()
    {
        // Runs once; loaded is set only after everything below has finished.
        if(loaded == 1)
            return;
        smallFont = Draw.getFont(0, 0, 8);
        spaceWidth = Draw.charWidth(smallFont, ' ');
        smallFontHeight = smallFont.getHeight();
        int i;
        int j;
        int k;
        // Font sets by screen size: both sides above 230 px, both above 120 px, or smaller
        // screens.
        if(canvasHeight > 120 && canvasWidth > 120)
        {
            int l;
            int m;
            int n;
            if(canvasHeight > 230 && canvasWidth > 230)
            {
                bodyFont = Draw.getFont(0, 1, 16);
                l = 32;
                m = 1;
                n = 16;
            } else
            {
                bodyFont = Draw.getFont(0, 1, 0);
                l = 32;
                m = 1;
                n = 0;
            }
            listFont = Draw.getFont(l, m, n);
            i = 0;
            j = 1;
            k = 16;
        } else
        {
            bodyFont = Draw.getFont(0, 0, 8);
            listFont = Draw.getFont(32, 0, 8);
            i = 0;
            j = 1;
            k = 0;
        }
        gameFont = Draw.getFont(i, j, k);
        setLoadProgress(0);
        softKeyLabel = "Stop";
        setLoadProgress(5);
        hasConfig = loadConfig();
        setLoadProgress(10);
        musicPlayer = new AudioPlayer(8);
        musicPlayer.setVolume(60);
        // Music starts muted only when a saved config says sound is off.
        if(hasConfig == 1 && soundOff == 1)
            musicPlayer.setMuted(true);
        setLoadProgress(15);
        setLoadProgress(14);
        soundManager = new SoundManager(instance.display);
        SoundManager.setEnabled(true);
        setLoadProgress(17);
        setLoadProgress(21);
        modeItems = new byte[5];
        // Fills the middle two entries with modes 0 and 1, giving -1, 0, 1, 90, -1.
        for(int l = 1; l < modeItems.length - 2; l++)
            modeItems[l] = (byte)(l - 1);

        modeItems[0] = -1;
        modeItems[modeItems.length - 2] = 90;
        modeItems[modeItems.length - 1] = -1;
        scoreTables = new LevelSet[2];
        for(int i1 = 0; i1 < 2; i1++)
            scoreTables[i1] = new LevelSet((new StringBuffer()).append("HiS").append(i1).toString(), 6);

        scoreTable = scoreTables[0];
        setLoadProgress(28);
        // Each empty table is made current before QixGame.seedHighScores runs, so scoreTable may
        // end on table 1 here.
        for(int j1 = 0; j1 < 2; j1++)
            if(scoreTables[j1].getCount() == 0)
            {
                setLoadProgress(35);
                scoreTable = scoreTables[j1];
                QixGame.seedHighScores();
            }

        setLoadProgress(38);
        Draw.loadFont("/font.png");
        Draw.setCustomFont(true);
        Draw.setCustomFontMetrics(true);
        // Small-font metrics are measured again after the custom font is turned on.
        spaceWidth = Draw.charWidth(smallFont, ' ');
        smallFontHeight = Draw.fontHeight(smallFont);
        setLoadProgress(42);
        textResources = new TextResources("/t");
        setLoadProgress(49);
        // A saved language applies only if its index is still within the loaded list.
        if(hasConfig == 1 && selectedIndex < TextResources.getLanguageCount())
            TextResources.setLanguage((String)TextResources.getLanguages().elementAt(selectedIndex));
        setLoadProgress(56);
        setLoadProgress(59);
        setLoadProgress(70);
        QixGame.loadResources();
        setLoadProgress(100);
        System.gc();
        // Loading is done: the one-second splash countdown starts now.
        splashStart = System.currentTimeMillis();
        loaded = 1;
    }

    private static void changeState(int i)
    {
        boolean restore = false;
        // Returning to the menu from a state above 50 restores the cursor saved on leaving the
        // menu.
        if(state > 50 && i == 1)
            cursor = returnCursor;
        // Start from the main menu opens the mode submenu with the cursor on its first mode,
        // without the usual reset.
        if(i == 2 && state == 1)
        {
            state = 20;
            cursor = 1;
            return;
        }
        // From the submenu, 90 returns to the main menu on entry 2. Any other choice starts play
        // with chosenMode = cursor - 1, so entry 1 gives 0 and entry 2 gives 1, and
        // startGame then runs below.
        if(state == 20)
            if(i == 90)
            {
                i = 1;
                cursor = 2;
            } else
            {
                i = 2;
                chosenMode = cursor - 1;
            }
        // Sound toggle: the state stays the same, the setting is saved, and the entry's label is
        // rebuilt to show on or off.
        if(i == 10)
        {
            if(soundOff == 1)
            {
                soundOff = 0;
                musicPlayer.setMuted(false);
                musicPlayer.setVolume(60);
            } else
            {
                musicPlayer.setVolume(0);
                soundOff = 1;
                musicPlayer.setMuted(true);
            }
            saveConfig();
            currentLabel = menuLabel(menuItems[cursor]);
            return;
        }
        // Selecting the current state again does nothing, so the toast and redraw flags keep their
        // values.
        if(state == i)
            return;
        // Every real transition restarts the toast with the text for key "m" and forces a full
        // redraw below.
        messageStart = 0L;
        messageOffset = 0;
        resetAbout = 1;
        softKeyLabel = TextResources.getText("m");
        messageWidth = Draw.stringWidth(smallFont, softKeyLabel);
        if(i == 5)
            stopAudio();
        else
        if(i == 1)
            loadMenuAssets();
        else
        if(i == 4)
        {
            // Resume enters play as state 2 without startGame, so the running level is
            // kept.
            scoreTable = scoreTables[playedTableIndex];
            QixGame.resumeGame();
            subState = 0;
            i = 2;
        } else
        if(i == 40)
        {
            // The score screen opens on the table of the last played game and rebuilds its rows.
            tableIndex = playedTableIndex;
            scoreTable = scoreTables[tableIndex];
            menuRows = null;
        } else
        if(i == 41)
            loadButtonLabels();
        else
        if(i == 12)
        {
            // With no language chosen yet, the toast reads "ok".
            if(TextResources.getLanguage() == null)
            {
                softKeyLabel = "ok";
                messageWidth = Draw.stringWidth(smallFont, softKeyLabel);
            }
            initListMetrics();
        } else
        if(i != 3)
        {
            if(i != 2)
            {
                // Other targets are mapped by QixGame.identityInt; when that yields 2, a fresh
                // game starts.
                if(state == 1)
                    returnCursor = cursor;
                i = QixGame.identityInt(i);
                if(i == 2)
                    restore = true;
            } else
            {
                restore = true;
            }
        }
        state = i;
        needsRedraw = true;
        // Play runs at 100 ms frames; startGame runs only for a new game and not for a resume.
        if(i == 2)
        {
            collectGarbage();
            frameDelay = 100;
            if(restore)
                startGame();
        } else
        {
            frameDelay = 80;
        }
        System.gc();
    }

    private static void paintGame(Graphics graphics)
    {
        // QixGame.render reports whether the toast should be drawn over the playfield this frame.
        boolean flag = QixGame.render(graphics, needsRedraw);
        if(state == 2)
        {
            needsRedraw = false;
            frameDelay = 100;
        }
        if(flag)
        {
            // While the toast is sliding, QixGame repaints the strip behind it so its old position
            // is erased.
            if(messageOffset > 0 && messageStart != 0L)
                QixGame.paintOverlay(graphics, (canvasWidth - messageWidth) - spaceWidth, canvasHeight - smallFontHeight, messageWidth + spaceWidth, smallFontHeight);
            paintToast(graphics);
        }
        // Completes a back press that arrived during a paint; a state returned by
        // QixGame.stopAudio replaces the current one.
        if(pendingStop == 1)
        {
            int i = QixGame.stopAudio();
            pendingStop = 0;
            if(i != -1)
                changeState(i);
        }
    }

    private static void startGame()
    {
        // chosenMode selects both the score set and the level, so it must be 0 or 1 to index
        // scoreTables.
        playedTableIndex = chosenMode;
        // continueAvailable set below adds the resume entry to the main menu.
        tableIndex = playedTableIndex;
        scoreTable = scoreTables[tableIndex];
        QixGame.resetLevel(chosenMode);
        subState = 0;
        continueAvailable = 1;
    }

    private static int handleBack()
    {
        // Only the first call during play stops the game; when a paint is running the stop is
        // deferred to paintGame through pendingStop.
        if(subState == 0)
        {
            subState = 1;
            if(painting == 1)
            {
                pendingStop = 1;
            } else
            {
                int i = QixGame.stopAudio();
                // A state returned by QixGame.stopAudio goes back to the caller instead of the
                // menu.
                if(i != -1)
                    return i;
            }
        }
        // Otherwise it goes to the main menu with the cursor on index 1, the resume entry, and
        // returns -1 because the state has already changed.
        cursor = 1;
        changeState(1);
        return -1;
    }

    public static void finishGame(boolean flag, int i)
    {
        // Ends the run: the resume entry goes away and the menu cursor returns to start.
        continueAvailable = 0;
        cursor = 2;
        byte nextState;
        if(flag)
        {
            // flag true with rank 0 goes straight to the score table; any other rank opens name
            // entry with that rank shown.
            if(scoreTable.rankOf(i) == 0)
            {
                nextState = 40;
            } else
            {
                // Name-entry fields are reset so paintNameEntry redoes its layout for the new
                // score.
                charSlot = 0;
                charSet = null;
                selectConfirmed = 0;
                selectRequested = 0;
                newScore = i;
                nextState = 41;
            }
        } else
        {
            loadMenuAssets();
            nextState = 1;
        }
        changeState(nextState);
    }

    private static void handleGameKey(int i)
    {
        if(Flags.isBack(i))
        {
            int j = handleBack();
            if(j != -1)
                changeState(j);
            return;
        } else
        {
            QixGame.onKeyPressed(i);
            return;
        }
    }

    // Leaves the splash screen: language list when a choice is still needed, else the main menu
    private static void finishSplash()
    {
        int i;
        // The language list opens when more than one language exists and there is no valid saved
        // choice; for example with 3 languages and a saved index of 5 it opens on the default.
        if(TextResources.getLanguageCount() > 1 && (hasConfig != 1 || selectedIndex >= TextResources.getLanguageCount()))
        {
            selectedIndex = TextResources.defaultLanguage;
            i = 12;
        } else
        {
            i = 1;
        }
        changeState(i);
        // Splash images are dropped after use to free memory.
        logoTop = null;
        logoBottom = null;
        if(musicSetting >= 0)
            musicPlayer.play(musicSetting);
        System.gc();
    }

    private static void handleSplashKey(int i)
    {
        if(Flags.isBack(i))
        {
            stopAudio();
            exitRequested = 1;
            return;
        }
        // Any other key skips the splash, but only once loading has finished.
        if(loaded == 1)
            finishSplash();
    }

    private static void paintSplash(Graphics graphics)
    {
        handleInput();
        Draw.setColor(graphics, 0xffffff);
        int i = instance.getWidth();
        int j = instance.getHeight();
        // Splash closes one second after loading finished.
        if(splashStart != 0L && splashStart + 1000L < System.currentTimeMillis())
        {
            finishSplash();
            return;
        } else
        {
            Draw.fillRect(graphics, 0, 0, i, j);
            if(logoTop != null)
                Draw.drawImage(graphics, logoTop, 0, (j - (logoTop.getHeight() + logoBottom.getHeight() + 3)) / 2, 1);
            if(logoBottom != null && loadProgress != 0)
            {
                int k = logoBottom.getWidth();
                // Reveals the lower logo from the centre outwards: for example width 100 at 40%
                // gives l = 30, so white boxes 30 px wide cover each side and the middle 40 px
                // show.
                int l = (k - (k * loadProgress) / 100) / 2;
                int i1 = (j - (logoTop.getHeight() + logoBottom.getHeight() + 3)) / 2 + logoTop.getHeight() + 3;
                int j1 = (i - logoBottom.getWidth()) / 2;
                Draw.drawImage(graphics, logoBottom, j1, i1, 0);
                if(loadProgress < 100)
                {
                    Draw.setColor(graphics, 0xffffff);
                    Draw.fillRect(graphics, j1, i1, l, logoBottom.getHeight());
                    Draw.setColor(graphics, 0xffffff);
                    Draw.fillRect(graphics, (j1 + logoBottom.getWidth()) - l, i1, l, logoBottom.getHeight());
                }
            }
            return;
        }
    }

    private static int indexOfChar(char c)
    {
        for(int i = 0; i < charSet.length(); i++)
            if(charSet.charAt(i) == c)
                return i;

        // A character not in charSet maps to index 0.
        return 0;
    }

    private static void clearScreen(Graphics graphics)
    {
        Draw.setColor(graphics, 0);
        Draw.fillRect(graphics, 0, 0, canvasWidth, canvasHeight);
    }

    private static void loadButtonLabels()
    {
        okLabel = TextResources.getText("mok");
        cancelLabel = TextResources.getText("mca");
        okWidth = Draw.stringWidth(smallFont, okLabel);
        cancelWidth = Draw.stringWidth(smallFont, cancelLabel);
    }

    private static void paintLoadingText(Graphics graphics)
    {
        String s = TextResources.getLoadingText(selectedIndex);
        if(s == null)
            s = "...";
        Draw.setFont(graphics, smallFont);
        Draw.drawString(graphics, s, 0, 0, 131);
    }

    private static void paintNameEntry(Graphics graphics)
    {
        Draw.setFont(graphics, gameFont);
        if(charSet == null)
        {
            charSet = TextResources.getText("sch");
            selectedTitle = TextResources.getText("sti");
            gradeLine = (new StringBuffer()).append(TextResources.getText("sgr")).append(" ").append(scoreTable.rankOf(newScore)).toString();
            int i;
            // Prefills from the saved name, then pads with the first charSet character.
            for(i = 0; i < nameChars.length && i < playerName.length(); i++)
                nameChars[i] = playerName.charAt(i);

            for(; i < nameChars.length; i++)
                nameChars[i] = charSet.charAt(0);
            charCursor = indexOfChar(nameChars[0]);

            charCellWidth = 0;
            for(int j = 0; j < charSet.length(); j++)
            {
                int k = Draw.charWidth(gameFont, charSet.charAt(j));
                if(k > charCellWidth)
                    charCellWidth = k;
            }

            // Cell width is the widest charSet glyph rounded up to even; for example 7 becomes 8.
            if((charCellWidth & 1) != 0)
                charCellWidth++;
            fontHeight = Draw.fontHeight(gameFont);
            cellSize = charCellWidth;
            cellSize &= -2;
            // Space left after the three cells and two cells of margin is shared between the two
            // gaps, capped at one cell; for example 128 px wide with 8 px cells gives (128 - 24 -
            // 16) / 2 = 44, cut to 8.
            charGap = (canvasWidth - charCellWidth * nameChars.length) - charCellWidth * 2;
            if(charGap > 0)
            {
                charGap /= nameChars.length - 1;
                if(charGap > charCellWidth)
                    charGap = charCellWidth;
            } else
            {
                charGap = 0;
            }
            // Centres the row of cells with their gaps; the example above gives (128 - 24 - 16) /
            // 2 = 44.
            nameStartX = (canvasWidth - charCellWidth * nameChars.length - charGap * (nameChars.length - 1)) / 2;
            titleLineX = (canvasWidth - Draw.stringWidth(bodyFont, selectedTitle)) / 2;
            gradeLineX = (canvasWidth - Draw.stringWidth(bodyFont, gradeLine)) / 2;
            nameRowY = (canvasHeight * 2) / 3;
            titleLineY = (nameRowY - 2 * fontHeight) / 2;
            gradeY = ((nameRowY - titleLineY) - fontHeight) / 2 + titleLineY;
        }
        // First paint after select shows the loading text; the commit happens on the paint after
        // that.
        if(selectRequested == 1)
        {
            selectRequested = 0;
            selectConfirmed = 1;
            clearScreen(graphics);
            Draw.setColor(graphics, 0xffffff);
            paintLoadingText(graphics);
            return;
        }
        if(selectConfirmed == 1)
        {
            selectConfirmed = 0;
            // Records the new row for highlighting, saves the name in config, adds the trimmed
            // name with the score to the table and saves the table.
            highlightRow = scoreTable.rankOf(newScore) - 1;
            highlightTable = tableIndex;
            playerName = new String(nameChars);
            saveConfig();
            scoreTable.add(playerName.trim(), newScore);
            scoreTable.save();
            changeState(40);
            return;
        }
        // After one full paint, only the band around the name row is repainted.
        if(needsRedraw)
        {
            needsRedraw = false;
            graphics.setClip(0, 0, canvasWidth, canvasHeight);
        } else
        {
            graphics.setClip(nameStartX - charCellWidth, nameRowY - fontHeight, charCellWidth * (nameChars.length + 2) + (nameChars.length - 1) * charGap, 3 * Draw.fontHeight(gameFont));
        }
        clearScreen(graphics);
        Draw.setColor(graphics, 0xffffff);
        for(int i1 = 0; i1 < nameChars.length; i1++)
        {
            int l = 1 + (charCellWidth - Draw.charWidth(gameFont, nameChars[i1])) / 2;
            Draw.setColor(graphics, 0xffffff);
            Draw.drawChar(graphics, nameChars[i1], nameStartX + i1 * charCellWidth + i1 * charGap + l, nameRowY, 128);
        }

        if(++colorPhase >= palette.length)
            colorPhase = 0;
        Draw.setFont(graphics, bodyFont);
        Draw.setColor(graphics, 0xffffff);
        Draw.drawString(graphics, selectedTitle, titleLineX, titleLineY, 128);
        Draw.drawString(graphics, gradeLine, gradeLineX, gradeY, 128);
        Draw.setFont(graphics, gameFont);
        Draw.setColor(graphics, palette[colorPhase]);
        // blinkCounter cycles from 2 up to cellSize / 4 + 2; for example cellSize 8 gives 3, 4, 2,
        // 3, and so on, moving the chevrons in and out.
        if(blinkCounter++ >= cellSize / 4 + 2)
            blinkCounter = 2;
        int j1 = 1 + (charCellWidth - Draw.charWidth(gameFont, nameChars[charSlot])) / 2;
        int k1 = nameStartX + charSlot * charCellWidth + charSlot * charGap;
        // Each chevron is drawn three times at x offsets -1, 0 and 1 to make it 3 px thick; one
        // points up above the cell and one points down below it.
        for(int l1 = -1; l1 < 2; l1++)
        {
            graphics.drawLine((-1 + k1 + l1), (-3 + nameRowY - blinkCounter), (-1 + k1 + cellSize / 2 + l1), (-3 + nameRowY - blinkCounter - cellSize / 2));
            graphics.drawLine((-1 + k1 + cellSize / 2 + l1), (-3 + nameRowY - blinkCounter - cellSize / 2), (-1 + k1 + cellSize + l1), (-3 + nameRowY - blinkCounter));
            graphics.drawLine((-1 + k1 + l1), (-3 + nameRowY + blinkCounter + fontHeight), (-1 + k1 + cellSize / 2 + l1), (-3 + nameRowY + blinkCounter + fontHeight + cellSize / 2));
            graphics.drawLine((-1 + k1 + cellSize / 2 + l1), (-3 + nameRowY + blinkCounter + fontHeight + cellSize / 2), (-1 + k1 + cellSize + l1), (-3 + nameRowY + blinkCounter + fontHeight));
        }

        Draw.setColor(graphics, palette[colorPhase]);
        Draw.drawChar(graphics, nameChars[charSlot], k1 + j1, nameRowY, 128);
        // Both soft-key boxes use the wider label's width plus a space: cancel at bottom right, ok
        // at bottom left.
        int i2 = (cancelWidth <= okWidth ? okWidth : cancelWidth) + spaceWidth;
        Draw.setFont(graphics, smallFont);
        smallFontHeight = Draw.fontHeight(smallFont);
        Draw.setColor(graphics, 0);
        graphics.fillRoundRect(canvasWidth - i2, canvasHeight - smallFontHeight, i2, smallFontHeight, 0, 0);
        Draw.setColor(graphics, 0xffffff);
        Draw.drawString(graphics, cancelLabel, (canvasWidth - i2) + (i2 - cancelWidth) / 2, canvasHeight - smallFontHeight, 0);
        Draw.setColor(graphics, 0);
        graphics.fillRoundRect(0, canvasHeight - smallFontHeight, i2, smallFontHeight, 0, 0);
        Draw.setColor(graphics, 0xffffff);
        Draw.drawString(graphics, okLabel, (i2 - okWidth) / 2, canvasHeight - smallFontHeight, 0);
    }

    private static void handleNameKey(int i)
    {
        // Back leaves for the menu without storing the score.
        if(Flags.isBack(i))
        {
            changeState(1);
            return;
        }
        if(Flags.isLeft(i))
        {
            if(charSlot > 0)
                charSlot--;
            charCursor = indexOfChar(nameChars[charSlot]);
            return;
        }
        if(Flags.isRight(i))
        {
            // Slot stays within 0 to 2, matching the three name characters.
            if(++charSlot >= 3)
                charSlot = 2;
            charCursor = indexOfChar(nameChars[charSlot]);
            return;
        }
        if(Flags.isDown(i))
        {
            // Down steps back through charSet and wraps; for example from 0 with 27 characters it
            // goes to 26.
            charCursor = (charCursor <= 0 ? charSet.length() : charCursor) - 1;
            nameChars[charSlot] = charSet.charAt(charCursor);
            return;
        }
        if(Flags.isUp(i))
        {
            if(++charCursor >= charSet.length())
                charCursor = 0;
            nameChars[charSlot] = charSet.charAt(charCursor);
            return;
        }
        if(Flags.isSelect(i) || Flags.isFire(i))
            selectRequested = 1;
    }

    private static void paintScoreTable(Graphics graphics)
    {
        Draw.setFont(graphics, listFont);
        if(menuRows == null)
        {
            wWidthDiff = Draw.charWidth(listFont, 'W') - Draw.charWidth(listFont, '.');
            scrollDirection = 0;
            // Each row is the name cut or padded to 3 characters followed by the score; lower
            // scores get leading spaces up to the top score's digit count, so with a top score of
            // 12500 the score 900 becomes "  900".
            StringBuffer nameBuffer = new StringBuffer(16);
            StringBuffer scoreBuffer = new StringBuffer(16);
            menuRows = new StringBuffer[scoreTable.getCount()];
            for(int i = 0; i < menuRows.length; i++)
                menuRows[i] = new StringBuffer(20);

            for(int j = 1; j <= scoreTable.getCount(); j++)
            {
                nameBuffer.setLength(0);
                nameBuffer.append(scoreTable.getName(j));
                for(int i2 = nameBuffer.length(); i2 < 3; i2++)
                    nameBuffer.append(' ');

                nameBuffer.setLength(3);
                scoreBuffer.setLength(0);
                scoreBuffer.append(scoreTable.getScore(j));
                if(j == 1)
                {
                    labelWidth = scoreBuffer.length();
                } else
                {
                    for(int j2 = scoreBuffer.length(); j2 < labelWidth; j2++)
                        scoreBuffer.insert(0, ' ');

                }
                menuRows[j - 1].append((Object)nameBuffer);
                for(int k2 = 0; k2 < 0; k2++)
                    menuRows[j - 1].append(' ');

                menuRows[j - 1].append((Object)scoreBuffer);
            }

            titleText = TextResources.getText((new StringBuffer()).append("mmo").append(tableIndex).toString());
            titleX = (canvasWidth - Draw.stringWidth(listFont, titleText)) / 2;
            titleRight = titleX + Draw.stringWidth(listFont, titleText);
            rowHeight = Draw.fontHeight(listFont);
            if(wWidthDiff == 0)
                Draw.charWidth(listFont, 'W');
            else
                Draw.charWidth(listFont, 'W');
            // The list area lies below a header three font heights tall and ends 10 px above the
            // bottom.
            listHeight = menuRows.length * rowHeight;
            listWidth = canvasWidth - 14;
            listX = (canvasWidth - listWidth) / 2;
            rowTextLength = menuRows[0].length();
            headerHeight = 3 * rowHeight;
            listBottom = (canvasHeight - headerHeight) - 10;
            // Rows are 1.5 times the font height, then stretched to fill the area when they fit;
            // for example font 10, 6 rows and height 160 give area 120 and row 15, stretched to 15
            // + 29 / 6 = 19.
            rowHeight += rowHeight / 2;
            listHeight = menuRows.length * rowHeight;
            if(listHeight < listBottom)
            {
                rowHeight += ((listBottom - listHeight) - 1) / menuRows.length;
                listHeight = menuRows.length * rowHeight;
            }
            // Starts just below the area, so the list slides in from the bottom.
            scrollOffset = listBottom;
            titleY = (headerHeight - rowHeight) / 2;
            if(titleY <= 0)
                titleY = 1;
        }
        // While the toast is still or hidden only the list area is cleared; otherwise the whole
        // screen is cleared once, then the clip returns to the list.
        if(!needsRedraw && (messageOffset <= 0 || messageStart == 0L))
        {
            graphics.setClip(0, headerHeight - 1, canvasWidth, listBottom + 1);
            clearScreen(graphics);
        } else
        {
            needsRedraw = false;
            graphics.setClip(0, 0, canvasWidth, canvasHeight);
            clearScreen(graphics);
            graphics.setClip(0, headerHeight - 1, canvasWidth, listBottom + 1);
        }
        if(++colorPhase >= palette.length)
            colorPhase = 0;
        // Scroll the table back and forth, reversing at either end
        if(scrollDirection == 0)
        {
            // A list that fits slides up to offset 0 and stops there, because the downward branch
            // needs a list taller than the area. A taller list bounces between 0 and just past
            // listBottom - listHeight.
            if(listBottom - listHeight <= 0)
            {
                if(--scrollOffset < listBottom - listHeight)
                    scrollDirection ^= 1;
            } else
            if(--scrollOffset <= 0)
                scrollDirection ^= 1;
        } else
        if(listBottom - listHeight < 0 && ++scrollOffset >= 0)
            scrollDirection ^= 1;
        int k = 0;
        int l = colorPhase;
        // Rows outside the list area are skipped; each drawn row is one palette step from the
        // previous one, in the scroll direction.
        for(int i1 = 0; i1 < menuRows.length; i1++)
        {
            int l3 = scrollOffset + headerHeight + i1 * rowHeight;
            if(headerHeight > l3 + rowHeight || headerHeight + listBottom < l3)
                continue;
            String s = menuRows[i1].toString();
            if(scrollDirection == 0)
            {
                if(--l < 0)
                    l = palette.length - 1;
            } else
            if(++l >= palette.length)
                l = 0;
            // The score part starts after the 3 name characters; leading spaces are skipped before
            // it is drawn right-aligned.
            int k1 = rowTextLength - labelWidth;
            for(; k1 < labelWidth && s.charAt(k1) == ' '; k1++);
            int l1 = listX;
            // ORing with white always gives white, so the new entry shows as a steady white row
            // among the coloured ones.
            if(i1 == highlightRow && highlightTable == tableIndex)
                Draw.setColor(graphics, 0xffffff | palette[l]);
            else
                Draw.setColor(graphics, palette[l]);
            Draw.drawSubstring(graphics, s, 0, 3, l1, l3, 0);
            Draw.drawSubstring(graphics, s, k1, s.length() - k1, l1 + listWidth - Draw.stringWidth(listFont, s.substring(k1, k1 + (s.length() - k1))), l3, 0);
        }

        graphics.setClip(0, 0, canvasWidth, canvasHeight);
        // Arrow offset bounces from 0 up to the width of '>'.
        if(blinkCounter++ >= Draw.charWidth(listFont, '>'))
            blinkCounter = 0;
        graphics.setClip(0, titleY, canvasWidth, Draw.fontHeight(listFont));
        clearScreen(graphics);
        graphics.setClip(0, 0, canvasWidth, canvasHeight);
        Draw.setColor(graphics, 0xffffff);
        Draw.drawString(graphics, titleText, titleX, titleY, 128);
        // '<' appears when table 0 can be reached, and '>' when table 1 can.
        if(tableIndex > 0)
            Draw.drawChar(graphics, '<', (titleX - Draw.charWidth(listFont, '<')) - 3 - blinkCounter, titleY, 128);
        if(tableIndex < 1)
            Draw.drawChar(graphics, '>', titleRight + 3 + blinkCounter, titleY, 128);
        paintToast(graphics);
    }

    private static void handleScoreTableKey(int i)
    {
        // Select, back or fire returns to the menu; left and right switch between the two tables
        // and rebuild the rows.
        if(Flags.isSelect(i) || Flags.isBack(i) || Flags.isFire(i))
        {
            changeState(1);
            menuRows = null;
            System.gc();
        } else
        if(Flags.isLeft(i))
        {
            if(tableIndex <= 0)
                return;
            needsRedraw = true;
            tableIndex--;
            scoreTable = scoreTables[tableIndex];
            menuRows = null;
        } else
        if(Flags.isRight(i))
        {
            if(tableIndex + 1 >= 2)
                return;
            needsRedraw = true;
            tableIndex++;
            scoreTable = scoreTables[tableIndex];
            menuRows = null;
        }
    }

    private static void paintAbout(Graphics graphics)
    {
        // A sliding toast forces a full redraw so its old position is erased.
        if(messageOffset > 0 && messageStart != 0L)
            needsRedraw = true;
        // First paint after a reset shows the loading text; the second fills and lays out the
        // text.
        if(resetAbout == 1)
        {
            if(aboutDrawn == 0)
            {
                aboutDrawn = 1;
                Draw.setColor(graphics, 0);
                Draw.fillRect(graphics, 0, 0, canvasWidth, canvasHeight);
                Draw.setColor(graphics, 0xffffff);
                paintLoadingText(graphics);
                return;
            }
            aboutDrawn = 0;
            lastRenderedIndex = -1;
            resetAbout = 0;
            aboutText.clear();
            aboutText.append(TextResources.getText("h"));
            aboutText.append("\n\nAbout\n\n%b\u00A7\n$%b\n\n@ Example Games\n\n2006\n\n\nV1.4.0");
            Draw.layout(aboutText, canvasWidth, canvasHeight);
        }
        // Redrawn only on request or after scrolling changes the top line.
        if(needsRedraw || lastRenderedIndex != aboutText.topLine)
        {
            lastRenderedIndex = aboutText.topLine;
            needsRedraw = false;
            Draw.setColor(graphics, 0);
            Draw.fillRect(graphics, 0, 0, canvasWidth, canvasHeight);
            Draw.setColor(graphics, 0xffffff);
            aboutText.paint(graphics, true, true);
        }
        paintToast(graphics);
    }

    private static void handleAboutKey(int i)
    {
        if(Flags.isUp(i))
            aboutText.scroll(-1);
        else
        if(Flags.isDown(i))
            aboutText.scroll(1);
        else
        if(Flags.isLeft(i))
            aboutText.previousPage();
        else
        if(Flags.isRight(i))
            aboutText.nextPage();
        else
        {
            // Any other key closes the screen and clears the text.
            aboutText.clear();
            changeState(1);
        }
    }

    private static void initListMetrics()
    {
        barWidth = Math.max(Draw.charWidth(bodyFont, '|'), Draw.charWidth(bodyFont, '|'));
    }

    private static void handleLanguageKey(int i)
    {
        if(Flags.isUp(i))
        {
            if(selectedIndex > 0)
                selectedIndex--;
        } else
        if(Flags.isDown(i))
        {
            if(++selectedIndex >= TextResources.getLanguageCount())
            {
                selectedIndex = TextResources.getLanguageCount() - 1;
                return;
            }
        } else
        if(Flags.isSelect(i) || Flags.isFire(i) || Flags.isBack(i))
        {
            // Choosing the language already in use, with a saved config, returns to the menu
            // without reloading.
            if(hasConfig != 0 && TextResources.getLanguage() != null && TextResources.getLanguage().compareTo((String)TextResources.getLanguages().elementAt(selectedIndex)) == 0)
            {
                changeState(1);
                return;
            }
            // handleInput runs with updating set, so this repaint is skipped. Later frames of
            // paintLanguageList pick up the flags, showing the loading text first and then switching
            // language.
            applyLanguage = 1;
            showLoadingText = 1;
            instance.repaint();
            instance.serviceRepaints();
            try
            {
                Thread.sleep(10L);
            }
            catch(Exception ignored) { }
        }
    }

    private static void paintLanguageList(Graphics graphics)
    {
        if(showLoadingText == 1)
        {
            showLoadingText = 0;
            Draw.setColor(graphics, 0);
            Draw.fillRect(graphics, 0, 0, canvasWidth, canvasHeight);
            Draw.setColor(graphics, 0xffffff);
            String s = TextResources.getLoadingText(selectedIndex);
            if(s == null)
                s = "...";
            Draw.drawString(graphics, s, 0, 0, 3);
        } else
        if(applyLanguage == 1)
        {
            applyLanguage = 0;
            TextResources.setLanguage((String)TextResources.getLanguages().elementAt(selectedIndex));
            changeState(1);
            saveConfig();
        } else
        {
            Font font;
            // Full list redraw on request, after the selection moves, or while the toast slides.
            if(needsRedraw || selectedIndex != lastTopIndex || messageOffset > 0 && messageStart != 0L)
            {
                font = Draw.currentFont(graphics);
                int i = font.getHeight();
                int j = TextResources.getLanguageCount();
                Vector vector = TextResources.getLanguages();
                lastTopIndex = selectedIndex;
                needsRedraw = false;
                // The row gap is computed once. paintLanguageList is reached only with two or more
                // languages, so j - 1 is never 0. For example, a 160px height, 16px font and 4
                // languages give (160 - 64) / 3 = 32, capped to 16, and a start of (160 - 64 - 48)
                // / 2 = 24.
                if(lineGap < 0)
                {
                    lineGap = (canvasHeight - i * j) / (j - 1);
                    if(lineGap > i)
                        lineGap = i;
                    else
                    if(lineGap < 0)
                        lineGap = 0;
                }
                // Centres the block of rows, never above the top; for example 160 px high, 4 rows
                // of 16 px and a gap of 16 give (160 - 64 - 48) / 2 = 24.
                listStartY = ((canvasHeight - i * j) - (j - 1) * lineGap) / 2;
                if(listStartY < 0)
                    listStartY = 0;
                Draw.setColor(graphics, 0);
                Draw.fillRect(graphics, 0, 0, canvasWidth, canvasHeight);
                Draw.setColor(graphics, 0xffffff);
                for(int k = 0; k < j; k++)
                {
                    String s2 = (String)vector.elementAt(k);
                    if(k == selectedIndex)
                    {
                        // Measures the label here so later frames reuse the same bar position.
                        paintMarquee(graphics, 1, '|', '|', listStartY + k * (i + lineGap), 4, s2, palette, false, (byte)1);
                        currentLabel = s2;
                    }
                    Draw.setColor(graphics, 0xffffff);
                    Draw.drawString(graphics, s2, 0, listStartY + k * (i + lineGap), 129);
                }

                // listStartY now points at the selected row, so later frames redraw only that row.
                listStartY += selectedIndex * (i + lineGap);
            }
            paletteTick++;
            paletteTick %= palette.length;
            Draw.setColor(graphics, 0x4682b4);
            Draw.drawString(graphics, currentLabel, 0, listStartY, 129);
            paintMarquee(graphics, 1, '|', '|', listStartY, 4, currentLabel, palette, false, (byte)0);
            paintToast(graphics);
        }
    }

    private static void loadMenuAssets()
    {
        barWidth = Math.max(Draw.charWidth(bodyFont, '|'), Draw.charWidth(bodyFont, '|'));
        // Entry codes in menu order; the negative ends let moveMenuCursor detect the edges and
        // wrap around.
        menuItems = (new byte[] {
            -1, 4, 2, 40, 3, -1, 10, -1, 12, 5, 
            -1
        });
        visibleItemCount = 0;
        // Counts the entries shown: resume only after a game started, languages only when more
        // than one exists. For example no game and one language leaves 5.
        for(int i = 0; i < menuItems.length; i++)
            if(menuItems[i] >= 0 && (menuItems[i] != 4 || continueAvailable != 0) && (menuItems[i] != 12 || TextResources.getLanguageCount() > 1))
                visibleItemCount++;

        // Images are loaded once and kept.
        if(headerImage == null)
            headerImage = Draw.loadImage("/b.png");
        if(footerImage == null)
            footerImage = Draw.loadImage("/f");
    }

    private static void collectGarbage()
    {
        System.gc();
    }

    // Draws as many visible menu entries as fit, keeping the cursor roughly centred
    private static void paintMenuItems(Graphics graphics, byte items[], int x, int y, int width, int height, int color, int selectedColor, 
            int maxVisible)
    {
        if(height == 0)
            height = canvasHeight - y;
        int lineHeight = Draw.fontHeight(Draw.currentFont(graphics));
        // Drops rows until the rows plus 2 px gaps fit the height.
        for(; maxVisible * lineHeight + (maxVisible - 1) * 2 > height; maxVisible--);
        int top = y + (height - (maxVisible * lineHeight + (maxVisible - 1) * 2)) / 2;
        int below = 0;
        int index = 0;
        // index is set one before the first entry to draw, because the loop below advances before
        // drawing.
        if(maxVisible == 1)
        {
            index = cursor - 1;
        } else
        if(maxVisible != visibleItemCount)
        {
            // When not all entries fit, the visible entries below the cursor are counted; walking
            // up from the cursor then picks the first entry so the cursor sits near the middle.
            // For example with room for 3 and the cursor on the last entry, the two entries above
            // it and the cursor are drawn.
            for(int k3 = cursor + 1; k3 < items.length; k3++)
                if(items[k3] >= 0 && (items[k3] != 4 || continueAvailable != 0) && (items[k3] != 12 || TextResources.getLanguageCount() > 1))
                    below++;

            int i3;
            if(below < maxVisible - maxVisible / 2)
                i3 = maxVisible / 2 - below;
            else
                i3 = 0;
            int k4 = i3 + (maxVisible - maxVisible / 2 - 1);
            for(int i5 = cursor; i5 >= 0; i5--)
                if(items[i5] >= 0 && (items[i5] != 4 || continueAvailable != 0) && (items[i5] != 12 || TextResources.getLanguageCount() > 1))
                {
                    if(k4 == 0)
                    {
                        index = i5 - 1;
                        break;
                    }
                    k4--;
                }

        }
        QixGame.resetClip(graphics, needsRedraw);
        for(int l3 = 0; l3 < maxVisible; l3++)
        {
            do
                index++;
            while(items[index] < 0 || items[index] == 4 && continueAvailable == 0 || items[index] == 12 && TextResources.getLanguageCount() <= 1);
            // The cursor row gets the highlight colour and the marquee bars.
            int itemColor = index != cursor ? color : selectedColor;
            Draw.setFont(graphics, bodyFont);
            Draw.setColor(graphics, itemColor);
            Draw.drawString(graphics, menuLabel(items[index]), x + width / 2, top + l3 * (2 + lineHeight), 133);
            if(index == cursor)
                paintMarquee(graphics, 1, '|', '|', top + l3 * (2 + lineHeight), 4, menuLabel(items[index]), palette, false, (byte)1);
        }

    }

    private static void drawImageRow(Graphics graphics, int x, int y, int width, int height, Image image, int srcX, int srcY, 
            int srcWidth, int srcHeight, String text, int color, int gap)
    {
        Draw.setColor(graphics, color);
        if(image != null)
        {
            if(srcWidth == 0)
                srcWidth = image.getWidth();
            if(srcHeight == 0)
                srcHeight = image.getHeight();
            // Zero sizes mean: use the image's size, and for the box width the canvas width or the
            // width of image plus gap plus text.
            if(height == 0)
                height = srcHeight;
            // Without text the image is centred in the box and clipped to its source size; with
            // text the image sits at the left and the text is right-aligned in the box.
            if(text == null)
            {
                if(width == 0)
                    width = canvasWidth;
                graphics.setClip(x + (width - srcWidth) / 2, y + (height - srcHeight) / 2, srcWidth, srcHeight);
                Draw.drawImage(graphics, image, x + width / 2, y + height / 2, 7);
                // The clip is reset to the full canvas after drawing.
                graphics.setClip(0, 0, canvasWidth, canvasHeight);
                return;
            }
            if(width == 0)
            {
                width = srcWidth + gap + Draw.stringWidth(bodyFont, text);
                x += (canvasWidth - width) / 2;
            }
            graphics.setClip(x, y, srcWidth, srcHeight);
            Draw.drawImage(graphics, image, x - srcX, y - srcY, 0);
            graphics.setClip(0, 0, canvasWidth, canvasHeight);
            Draw.drawString(graphics, text, (x + width) - Draw.stringWidth(bodyFont, text), y + srcHeight / 2, 134);
        } else
        if(text != null)
            Draw.drawString(graphics, text, x, y, 135);
    }

    private static void moveMenuCursor(int i, byte items[], byte horizontal)
    {
        // Moves to the next usable entry, skipping negatives and, in the main menu, hidden
        // entries; the negative first and last entries trigger the wrap. For example down from the
        // last entry lands on the end -1, wraps to 0 and stops at the first usable entry.
        if(Flags.isDown(i) || horizontal == 1 && Flags.isRight(i))
        {
            while(items[++cursor] < 0 || state == 1 && items[cursor] == 4 && continueAvailable == 0 || state == 1 && items[cursor] == 12 && TextResources.getLanguageCount() <= 1)
                if(cursor == items.length - 1)
                    cursor = 0;
            return;
        }
        if(Flags.isUp(i) || horizontal == 1 && Flags.isLeft(i))
        {
            while(items[--cursor] < 0 || state == 1 && items[cursor] == 4 && continueAvailable == 0 || state == 1 && items[cursor] == 12 && TextResources.getLanguageCount() <= 1)
                if(cursor == 0)
                    cursor = items.length - 1;
            return;
        }
        // Select passes the entry's code to changeState as the target state.
        if(Flags.isSelect(i) || Flags.isFire(i))
            changeState(items[cursor]);
    }

    private static String menuLabel(int i)
    {
        if(state == 1)
        {
            if(i == -1)
                return "n/a";
            if(i == 4)
            {
                // With no game to resume this entry is blank, and the cursor is moved to start.
                if(continueAvailable == 1)
                    return TextResources.getText("mre");
                cursor = 2;
                return "";
            }
            if(i == 2)
                return TextResources.getText("mst");
            if(i == 3)
                return TextResources.getText("mhe");
            if(i == 10)
                return (new StringBuffer(TextResources.getText("mso"))).append(" ").append(TextResources.getText(soundOff != 1 ? "on" : "off")).toString();
            if(i == 40)
                return TextResources.getText("msc");
            if(i == 12)
                return TextResources.getText("mla");
            if(i == 5)
                return TextResources.getText("mqu");
            else
                return QixGame.getOptionLabel(i, state);
        }
        // Submenu modes read text key "mmo" plus the mode number, the same keys the score table
        // uses for its titles.
        if(state == 20)
        {
            if(i < 90)
                return TextResources.getText((new StringBuffer()).append("mmo").append(i).toString());
            else
                return TextResources.getText("mba");
        } else
        {
            return QixGame.getOptionLabel(i, state);
        }
    }

    private static void paintToast(Graphics graphics)
    {
        // Hidden after sliding away, until the next state change.
        if(messageOffset < 0)
            return;
        // The caller's clip is saved here and restored at the end.
        int i = graphics.getClipX();
        int j = graphics.getClipY();
        int k = graphics.getClipWidth();
        int l = graphics.getClipHeight();
        graphics.setClip(0, 0, canvasWidth, canvasHeight);
        if(messageStart != 0L)
        {
            long l1;
            // Stays for 2.5 s, then slides down 1 px every 125 ms and hides once fully off screen;
            // for example with a 12 px font it hides at 4 s. Before the timer starts it stays in
            // place.
            if((l1 = System.currentTimeMillis() - messageStart) > 2500L)
                messageOffset = (int)((System.currentTimeMillis() - messageStart - 2500L) / 125L);
            if(messageOffset >= smallFontHeight)
            {
                messageOffset = -1;
                messageStart = 0L;
                return;
            }
        }
        Draw.setFont(graphics, smallFont);
        Draw.setColor(graphics, 0);
        graphics.fillRoundRect((canvasWidth - messageWidth) - spaceWidth, (canvasHeight - smallFontHeight) + messageOffset, messageWidth + spaceWidth, smallFontHeight, 0, 0);
        Draw.setColor(graphics, 0xffffff);
        Draw.drawString(graphics, softKeyLabel, (canvasWidth - messageWidth) - spaceWidth / 2, (canvasHeight - smallFontHeight) + messageOffset, 0);
        graphics.setClip(i, j, k, l);
    }

    private static byte loadConfig()
    {
        int i = 0;
        byte bytes[] = Draw.loadRecord("Cfg");
        // No record means defaults and a return of 0.
        if(bytes == null)
            return 0;
        ByteArrayInputStream input = new ByteArrayInputStream(bytes);
        DataInputStream data = new DataInputStream(input);
        try
        {
            // Record layout is a nonzero flag byte, int language index, sound byte, vibrate byte,
            // then the UTF name. A failed read returns 0, though fields read before the failure
            // stay set.
            if(data.readByte() != 0)
            {
                selectedIndex = data.readInt();
                soundOff = data.readByte();
                vibrateOn = data.readByte();
                playerName = data.readUTF();
                i = 1;
            }
        }
        catch(Exception ignored) { }
        try
        {
            data.close();
        }
        catch(Exception ignored) { }
        try
        {
            input.close();
        }
        catch(Exception ignored) { }
        return (byte)i;
    }

    private static void saveConfig()
    {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(output);
        try
        {
            // Writes the layout loadConfig expects; hasConfig is set only when saveRecord returns
            // without an exception.
            data.writeByte(1);
            data.writeInt(selectedIndex);
            data.writeByte(soundOff);
            data.writeByte(vibrateOn);
            data.writeUTF(playerName);
            Draw.saveRecord("Cfg", output.toByteArray());
            hasConfig = 1;
        }
        catch(Exception ignored) { }
        try
        {
            data.close();
        }
        catch(Exception ignored) { }
        try
        {
            output.close();
        }
        catch(Exception ignored) { }
    }

    // Draws two rows of cycling coloured bars moving in from both sides of a label
    private static void paintMarquee(Graphics graphics, int count, char left, char right, int y, 
            int inset, String text, int colors[], boolean swap, byte measure)
    {
        if(barWidth == 0)
            barWidth = Math.max(Draw.charWidth(bodyFont, left), Draw.charWidth(bodyFont, right));
        if(measure == 1)
            barOriginX = (canvasWidth - Draw.stringWidth(Draw.currentFont(graphics), text)) / 2;
        // A count of 0 fills from the label edge to the screen edge.
        if(count == 0)
            count = (barOriginX / barWidth) + 1;
        barPhase++;
        barPhase %= colors.length;
        if(swap)
        {
            char c = left;
            left = right;
            right = c;
        }
        // forward steps up the palette and backward steps down it, so the left and right bars
        // cycle in opposite directions; swap exchanges both the characters and the colour order.
        int forward = barPhase;
        int backward;
        for(backward = barPhase + count; backward >= colors.length; backward -= colors.length);
        int offset = barOriginX - inset + scrollAccum;
        for(int n = 0; n < count; n++)
        {
            forward++;
            forward %= colors.length;
            if(--backward < 0)
                backward = colors.length - 1;
            int leftColor;
            int rightColor;
            if(swap)
            {
                leftColor = backward;
                rightColor = forward;
            } else
            {
                leftColor = forward;
                rightColor = backward;
            }
            // Left bars end inset px before the label and right bars mirror them from the right
            // edge; for example canvas 128 with a 40 px label gives origin 44, offset 40 and a
            // right bar at 88, 4 px past the label's end at 84.
            int leftX = offset + (n - count) * barWidth;
            int rightX = canvasWidth + n * barWidth - offset;
            Draw.setColor(graphics, colors[leftColor]);
            Draw.drawChar(graphics, left, leftX, y, 0);
            Draw.setColor(graphics, colors[rightColor]);
            Draw.drawChar(graphics, right, rightX, y, 0);
        }

    }

    private static void stopAudio()
    {
        // Does nothing before loadResources has created the player.
        if(musicPlayer != null)
            musicPlayer.stop();
    }

}
