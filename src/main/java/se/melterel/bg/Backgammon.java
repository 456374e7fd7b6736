/*
 * Runs a backgammon MIDlet. On its first start it loads the interface strings from /lang/<locale>,
 * checks whether audio can play, restores the saved settings and draws a text menu of CanvasItems
 * on a GameCanvas. Keys arrive through onKey, and pointer taps arrive through handlePointer, which
 * turns a hit into FIRE. Arrow keys pass to navigate, which moves the bold selection within the
 * main entries 0–5 or the settings entries 8–14 and changes the settings. FIRE starts a GameState,
 * switches to the settings or statistics views, or quits. The menu position, the statistics page
 * and the settings live in static fields, and the settings are saved in the "BgSettings" record
 * store.
 */
package se.melterel.bg;

import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;

import unnamed.BgStats;
import unnamed.CanvasItem;
import unnamed.ComputerPlayer;
import unnamed.GameCanvas;
import unnamed.GameState;
import unnamed.HumanPlayer;
import unnamed.KeyListener;

public class Backgammon extends MIDlet implements KeyListener
{ 
    public static final Backgammon getInstance() { return instance; }
    public static final GameCanvas getCanvas() { return instance.canvas; }
    /**
     * Opens "BgResume" without the create flag only to test whether it exists, and closes it
     * again. Any exception, such as the store not being found, counts as having no saved game.
     */
    private final boolean hasResume()
    {
        try
        {
            RecordStore rs = RecordStore.openRecordStore("BgResume", false);
            rs.closeRecordStore();
            return true;
        } catch (Exception e)
        {
            return false;
        }
    }
    /**
     * Drops the running game and builds a new canvas. The selection is reset to 0 first, and
     * buildMenu moves it to 1 when there is no saved game to continue.
     */
    public final void restart()
    {
        currentGame = null;
        canvas = new GameCanvas();
        selectedItem = 0;
        buildMenu();
        canvas.repaint();
    }
    /**
     * The main entries stack downward from y=25, one font height apart. The settings entries 8–14
     * restart at y=25 and share that area, and they are shown only after Settings is chosen. Slots
     * 6 and 7 are never filled, and navigate uses them as the wrap points between the two groups.
     */
    public final void buildMenu()
    {
        int y = 25;
        final int spacing = Font.getDefaultFont().getHeight();
        try {
            canvas.addWidget(new CanvasItem(Image.createImage("/media/bg.png"), 0, canvas.getHeight(), Graphics.BOTTOM | Graphics.LEFT));            
            canvas.addWidget(new CanvasItem(languageStrings[15], 30, 5, Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE)));            
            menuItems[0] = new CanvasItem(languageStrings[16], 40, y, true);
            // The Continue entry takes up space only when a saved game exists. With font height h,
            // One player sits at y=25+h when a saved game exists and at y=25 when it does not; in
            // the second case Continue is hidden and the selection starts on One player.
            if (hasResume()) y+=spacing;
            else { selectedItem = 1; menuItems[0].visible = false; }
            for (int i=1; i<6; i++)
            {
                menuItems[i] = new CanvasItem(languageStrings[i + 16], 40, y, true);
                y+=spacing;
            }

            // Settings entries; the difficulty line takes the sound line's place when audio is unavailable
            menuItems[8] = new CanvasItem(languageStrings[22] + (rotateBoard ? languageStrings[0] : languageStrings[1]), 40, y=25, false);
            menuItems[9] = new CanvasItem(languageStrings[23] + matchLength, 40, y+=spacing, false);
            menuItems[10] = new CanvasItem(languageStrings[24] + (animationEnabled ? languageStrings[0] : languageStrings[1]), 40, y+=spacing, false);
            menuItems[11] = new CanvasItem(languageStrings[25] + (soundEnabled ? languageStrings[0] : languageStrings[1]), 40, y+=spacing, false);
            // With spacing h, the sound line sits at 25+3h. Difficulty sits at 25+4h when audio is
            // available, or reuses 25+3h when it is not.
            menuItems[12] = new CanvasItem(languageStrings[49] + (difficulty == 0 ? languageStrings[50] : difficulty == 1 ? languageStrings[51] : languageStrings[52]), 40, y+= audioAvailable ? spacing : 0, false);
            menuItems[13] = new CanvasItem(languageStrings[53] + (warningsEnabled ? languageStrings[0] : languageStrings[1]), 40, y+=spacing, false );
            menuItems[14] = new CanvasItem(languageStrings[21], 40, y+=spacing, false);

            // selectedItem is 0 or 1 here, set by the field default or by restart and adjusted
            // above.
            menuItems[selectedItem].bold = true;
            int i = 0;
            while (i<menuItems.length)
            {
                canvas.addWidget(menuItems[i++]);
            }

            GameCanvas.setGame(this);
            y=25;
            // Six blank lines from y=25 onward, filled in by the statistics pages in onKey.
            for (i=0; i<6; i++)
            {
                infoItems[i] = new CanvasItem("", 40, y, false);
                y+=spacing;
                canvas.addWidget(infoItems[i]);
            }
        } catch (Exception ex)
        {
            // If the background image or any later step throws, the widgets not yet added are
            // skipped and nothing is reported.
            ;
        }
    }
    /**
     * Handles three cases: a game is running and its menu is shown; this MIDlet was already
     * started and the existing canvas is shown again; or a full first start is made.
     */
    public final void startApp() throws MIDletStateChangeException
    {
        if (Backgammon.currentGame != null)
        {
            currentGame.showMenu();
            return;
        }
        // Resumed with no game running, the menu that is already built is shown again.
        if (instance == this)
        {
            display.setCurrent(canvas);
            return;
        }
        // The strings must be loaded before buildMenu, which reads them for every entry.
        loadStrings();
        try
        {
            // If the MMAPI Player class is missing, or the dice sound cannot be made into a
            // player, audioAvailable stays false, and the sound setting is hidden and skipped.
            Class.forName("javax.microedition.media.Player");
            dicePlayer = Manager.createPlayer(new Object().getClass().getResourceAsStream("/media/dice.amr"), "audio/amr");
            audioAvailable = true;
        }
        catch (Exception ex)
        {
             ;
        }
        // Setting instance here makes later startApp calls take the early return above, and it
        // gives handlePointer its target.
        instance = this;
        display = Display.getDisplay(this);
 
        loadSettings();
        buildMenu();
        display.setCurrent(canvas);
        canvas.repaint();
        BgStats.load();
        canvas.serviceRepaints();
        canvas.repaint(2,2,1,1);
        canvas.repaint(5,5,1,1);
        canvas.serviceRepaints();
    }
    public final void pauseApp(){}
    public final void destroyApp(boolean unconditional) throws MIDletStateChangeException
    {
    }
    /**
     * Up and down move the selection only while no statistics page is open. The entry that loses
     * the selection is repainted before and after, so both the old and the new entries get
     * redrawn. The left/right blocks below run for any key, but only when their entry is selected.
     */
    private final void navigate(final int key)
    {
        boolean repaint = false;
        if ((key == Canvas.UP || key == Canvas.DOWN) && infoPage == 0)
        {
            if (menuItems[selectedItem] != null)
            {
                menuItems[selectedItem].repaint(canvas);
                menuItems[selectedItem].bold = false;
            }
            selectedItem += (key == Canvas.UP) ? -1 : 1;
            // Wrapping upward: going up from Continue, or from One player when Continue is hidden
            // (landing on 0), moves the selection to Quit (5).
            if (selectedItem < 0 || (selectedItem == 0 && !hasResume()))
            {
                repaint = true;
                selectedItem = 5;
                canvas.repaint();
            }
            else if (selectedItem == 6)
            {
                repaint = true;
                selectedItem = (byte)(hasResume() ? 0 : 1);
                canvas.repaint();
            }
            else if (selectedItem == 7)
            {
                repaint = true;
                selectedItem = 14;
                canvas.repaint();
            }
            else if (selectedItem == 15)
            {
                repaint = true;
                selectedItem = 8;
                canvas.repaint();                
            }
            else if (selectedItem == 11 && !audioAvailable)
            {
                navigate(key);
                return;
            }
            menuItems[selectedItem].bold = true;
            menuItems[selectedItem].repaint(canvas);
            if (repaint) { canvas.serviceRepaints(); canvas.repaint(); }
        }
        if (selectedItem == 8 && (key == Canvas.LEFT || key == Canvas.RIGHT))
        {
            rotateBoard = !rotateBoard;
            menuItems[8].repaint(canvas);
            menuItems[8].content = languageStrings[22] + (rotateBoard ? languageStrings[0] : languageStrings[1]);
            menuItems[8].repaint(canvas);
        }
        // Match length cycles through the odd values 1 to 13. Left from 1 gives -1, which wraps to
        // 13; right from 13 gives 15, which wraps to 1. Moving onto this entry with up or down
        // leaves the value as it is and only redraws the text.
        if (selectedItem == 9)
        {
            if (key == Canvas.LEFT)
            {
                matchLength -= 2;
                if (matchLength < 0)
                    matchLength = 13;
            } else if (key == Canvas.RIGHT)
            {
                matchLength += 2;
                if (matchLength > 13)
                    matchLength = 1;
            }
            menuItems[9].repaint(canvas);
            menuItems[9].content = languageStrings[23] + matchLength;
            menuItems[9].repaint(canvas);
        }
        if (selectedItem == 10 && (key == Canvas.LEFT || key == Canvas.RIGHT))
        {
            animationEnabled = !animationEnabled;
            menuItems[10].repaint(canvas);
            menuItems[10].content = languageStrings[24] + (animationEnabled ? languageStrings[0] : languageStrings[1]);
            menuItems[10].repaint(canvas);
        }
        if (selectedItem == 11 && (key == Canvas.LEFT || key == Canvas.RIGHT))
        {
            soundEnabled = !soundEnabled;
            menuItems[11].repaint(canvas);
            menuItems[11].content = languageStrings[25] + (soundEnabled ? languageStrings[0] : languageStrings[1]);
            menuItems[11].repaint(canvas);
        }
        if (selectedItem == 13 && (key == Canvas.LEFT || key == Canvas.RIGHT))
        {
            warningsEnabled = !warningsEnabled;
            menuItems[13].repaint(canvas);
            menuItems[13].content = languageStrings[53] + (warningsEnabled ? languageStrings[0] : languageStrings[1]);
            menuItems[13].repaint(canvas);
        }
        // Difficulty cycles through 0, 1 and 2 in both directions, so left from 0 gives 2 and
        // right from 2 gives 0.
        if (selectedItem == 12)
        {
            if (key == Canvas.LEFT)
            {
                --difficulty;
                if (difficulty < 0)
                    difficulty = 2;
            }
            if (key == Canvas.RIGHT)
            {
                ++difficulty;
                if (difficulty > 2)
                    difficulty = 0;
            }
            menuItems[12].repaint(canvas);
            menuItems[12].content = languageStrings[49] + (difficulty == 0 ? languageStrings[50] : difficulty == 1 ? languageStrings[51] : languageStrings[52]);
            menuItems[12].repaint(canvas);
        }
        canvas.serviceRepaints();
    }
    /**
     * FIRE acts on the selected entry. On a settings entry other than Back, the default branch
     * treats FIRE as a right key press.
     */
    public final void onKey(final int key)
    {       
        if (key == Canvas.FIRE)
        {
            switch (selectedItem)
            {
                case 0: // Continue
                    // Continuing builds GameState with no arguments, while new games pass both
                    // players and the match length.
                    currentGame = new GameState();
                    currentGame.startTurn();
                    break;
                case 1: // One player
                    // Hides every main entry except index 3, which from here on shows the progress
                    // text.
                    setProgress((byte)0);
                    currentGame = new GameState(this, new HumanPlayer(), new ComputerPlayer(), matchLength);
                    currentGame.startTurn();
                    break;
                case 2: // Two players
                    currentGame = new GameState(this, new HumanPlayer(), new HumanPlayer(), matchLength);
                    currentGame.startTurn();
                    break;
                case 3: // Settings
                    canvas.serviceRepaints();
                    menuItems[3].bold = false;
                    for (int i = 0; i < 6; i++)
                        menuItems[i].visible = false;
                    for (int j = 8; j < 15; j++)
                        menuItems[j].visible = true;
                    if (!audioAvailable)
                        menuItems[11].visible = false;
                    // Starting from 7 and moving down goes through navigate's normal path, so the
                    // selection lands on 8 and that entry is made bold.
                    selectedItem = 7;
                    navigate(Canvas.DOWN);
                    canvas.repaint();
                    break;
                case 4: // Statistics
                    // Each FIRE press while on Statistics advances infoPage through 0, 1, 2 and
                    // back to 0. While a page is shown, selectedItem stays 4, up/down are ignored
                    // and any tap is treated as FIRE.
                    switch (infoPage)
                    {
                        case 0: // Display game statistics
                            infoItems[0].content = languageStrings[26] + BgStats.wins;
                            infoItems[1].content = languageStrings[27] + BgStats.losses;
                            infoItems[2].content = languageStrings[28];
                            infoItems[3].content = languageStrings[29] + BgStats.pointsScored;
                            infoItems[4].content = languageStrings[30] + BgStats.pointsLost;
                            infoItems[5].content = languageStrings[31];
                            infoItems[5].bold = true;
                            infoPage++;
                            break;
                        case 1: // Display win/loss streaks
                            infoItems[4].content = "";
                            infoItems[0].content = languageStrings[32];
                            infoItems[1].content = languageStrings[33] + BgStats.bestWinStreak;
                            // n moves the loss lines down one row when a current win streak is
                            // shown.
                            byte n = 2;
                            if (BgStats.winStreak > 0)
                            {
                                infoItems[n].content = languageStrings[34] + BgStats.winStreak;
                                n++;
                            }
                            infoItems[n].content = languageStrings[35];
                            n++;
                            infoItems[n].content = languageStrings[33] + BgStats.bestLossStreak;
                            n++;
                            if (BgStats.lossStreak > 0)
                                infoItems[n].content = languageStrings[34] + BgStats.lossStreak;
                            infoItems[5].content = languageStrings[21];
                            infoPage++;
                            break;
                        case 2: // Exit from statistics
                            infoPage = 0;
                            for (int k = 0; k < 6; k++)
                                infoItems[k].visible = false;
                            menuItems[4].bold = false;
                            // Closing the statistics reuses the Back branch, which saves the
                            // settings, restores the main entries and wraps the selection from 5
                            // to Continue or One player. infoPage is reset first so that navigate
                            // accepts the move.
                            selectedItem = 14;
                            onKey(Canvas.FIRE);
                            return;
                        default:
                            break;
                    }
                    for (int l = 0; l < 6; l++)
                    {
                        menuItems[l].visible = false;
                        infoItems[l].visible = true;
                    }
                    canvas.repaint();
                    break;
                case 5: // Quit
                    notifyDestroyed();
                    break;
                case 14: // Back
                    saveSettings();
                    menuItems[14].bold = false;
                    if (hasResume())
                        menuItems[0].visible = true;
                    for (int i1 = 1; i1 < 6; i1++)
                        menuItems[i1].visible = true;
                    for (int j1 = 8; j1 < 15; j1++)
                        menuItems[j1].visible = false;
                    // From 5, moving down wraps to Continue when a saved game exists, or to One
                    // player when it does not.
                    selectedItem = 5;
                    navigate(Canvas.DOWN);
                    canvas.repaint();
                    break;
                default:
                    navigate(Canvas.RIGHT);
                    break;
            }
        }
        else
            navigate(key);
    }

    /**
     * Reuses the Settings line to show "<text> N %". The main entries are hidden only when
     * progress is 0, so later calls just update the text and repaint.
     */
    public final void setProgress(final byte progress)
    {
        if (progress == 0)
        {
            menuItems[0].visible = false;
            menuItems[1].visible = false;
            menuItems[2].visible = false;
            menuItems[4].visible = false;
            menuItems[5].visible = false;
        }
        menuItems[3].content = languageStrings[36] + progress + " %";
        canvas.repaint();
        canvas.serviceRepaints();
    }
    /**
     * Reads the 5-byte settings record: rotate board, match length, animation, difficulty,
     * warnings. If the store is missing, unreadable or of a different length, the current defaults
     * are written back. soundEnabled is not stored.
     */
    private final void loadSettings()
    {
        RecordStore rs = null;
        // Stays true unless a full 5-byte record is read, so a store that is missing, short or
        // unreadable gets overwritten with the current values.
        boolean store = true;
        try
        {
            if ((rs = RecordStore.openRecordStore("BgSettings", false)) != null)
            {
                byte[] rec;
                if ((rec = rs.getRecord(1)) != null && rec.length == 5)
                {
                    Backgammon.rotateBoard = (rec[0] == 1);
                    this.matchLength = rec[1];
                    Backgammon.animationEnabled = (rec[2] == 1);
                    Backgammon.difficulty = rec[3];
                    Backgammon.warningsEnabled = (rec[4] == 1);
                    store = false;
                }
                rs.closeRecordStore();
            }
        } catch (Exception ex)
        {
            try { if (rs != null) rs.closeRecordStore(); } catch (Exception e) {}
        }
        if (store)
            saveSettings();
    }
    /**
     * The byte order must match loadSettings. The record store numbers its first record 1, so the
     * first addRecord creates the record id that setRecord and getRecord use later. Failures are
     * ignored after closing the store.
     */
    public final void saveSettings()
    {
        RecordStore rs = null;
        try
        {
            rs = RecordStore.openRecordStore("BgSettings", true);
            final byte[] rec = new byte[]
            {
                (byte)(rotateBoard ? 1 : 0),
                matchLength,
                (byte)(animationEnabled ? 1 : 0),
                difficulty,
                (byte)(warningsEnabled ? 1 : 0)
            };
            if (rs.getNumRecords() > 0)
                rs.setRecord(1, rec, 0, rec.length);
            else
                rs.addRecord(rec, 0, rec.length);
            rs.closeRecordStore();
        } catch (Exception ex)
        {
            try { if (rs != null) rs.closeRecordStore(); } catch (Exception e) {}
            return;
        }
    }
    private static Backgammon instance;
    private GameCanvas canvas = new GameCanvas();
    /**
     * Slots 0–5 hold the main entries and 8–14 the settings entries. Slots 6 and 7 stay empty, and
     * handlePointer skips null slots.
     */
    private static CanvasItem[]  menuItems = new CanvasItem[15],
                                 infoItems = new CanvasItem[6];
    /**
     * The index into menuItems of the bold entry that FIRE acts on.
     */
    private static byte selectedItem;
    private static GameState currentGame;
    public static boolean rotateBoard, animationEnabled = true;
    /**
     * Odd values from 1 to 13, changed in steps of 2 by navigate and saved as one byte.
     */
    private byte matchLength = 1;
    public static byte difficulty = 2;
    public static Display display;
    public static boolean audioAvailable = false;
    /**
     * Not part of the saved record, so every start begins with sound off.
     */
    public static boolean soundEnabled = false;
    public static boolean warningsEnabled = false;
    /**
     * 0 while the menu is shown; 1 and 2 are the two statistics pages.
     */
    private static byte infoPage;
    public static Object dicePlayer;
    public static boolean fullRepaints = false;
    /*
     * Extract and load language strings.
     */
    public static final String[] languageStrings = new String[58];
    /**
     * Takes the first two letters of the locale in lower case, so "sv-SE" becomes "sv"; a locale
     * of two letters or fewer is used as given. If that resource is missing it falls back to "en".
     * Each of the 58 entries is one line ending in CR or LF. A leading LF is skipped, so CRLF
     * endings work: after "abc\r", the next read returns '\n' and is dropped. Each byte becomes
     * one char, and entries past the end of the stream become empty strings.
     */
    private static final void loadStrings()
    {
        String locale = System.getProperty("microedition.locale");
        if (locale == null)
            locale = "en";
        else if (locale.length() > 2)
            locale = locale.substring(0, 2).toLowerCase();
        InputStream stream = (new Object().getClass().getResourceAsStream("/lang/" + locale));
        if (stream == null)
        {
            locale = "en";
            stream = new Object().getClass().getResourceAsStream("/lang/" + locale);
        }
        try
        {
            for (int i = 0; i < languageStrings.length; i++)
            { 
                StringBuffer out = new StringBuffer();
                int key;
                if ((key = stream.read()) == '\n')
                    key = stream.read();
                while (key != '\r' && key != '\n' && key != -1)
                {
                    out.append((char)key);
                    key = stream.read();
                }
                languageStrings[i] = out.toString();
            }
            stream.close();
        } catch (Exception ex)
        {
           return;
        }
    }
    /*
     * Handle pointer event:
     *
     * Handle click on menu -> Enter.
     */
    public static final void handlePointer(final int x, final int y)
    {
        // While statistics are shown, a tap anywhere advances the page just as FIRE does.
        if (infoPage != 0)
        {
            instance.onKey(Canvas.FIRE);
            return;
        }
        for (int i=0; i<menuItems.length; i++)
        {
            // Only visible entries can be hit. The selection moves to the tapped entry before
            // FIRE, so onKey acts on that entry, and a tap that hits nothing does nothing.
            if (menuItems[i] != null && menuItems[i].visible && menuItems[i].contains(x, y))
            {
                menuItems[selectedItem].repaint(instance.canvas);
                menuItems[selectedItem].bold = false;
                selectedItem = (byte)i;
                menuItems[selectedItem].bold = true;
                menuItems[selectedItem].repaint(instance.canvas);
                instance.onKey(Canvas.FIRE);
                return;
            }
        }
    }
}
