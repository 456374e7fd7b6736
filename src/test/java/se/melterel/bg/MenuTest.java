/*
 * Tests the start menu, the settings screen and the statistics pages by keys and taps, and one
 * paint detail. Menu entries are read by reflection from the MIDlet's menuItems and infoItems
 * arrays: their text, visibility and bold selection. Settings and statistics come from record
 * stores written beforehand, and restart makes the MIDlet read them again.
 */
package se.melterel.bg;

import static org.junit.jupiter.api.Assertions.*;
import static se.melterel.bg.Emulator.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.jupiter.api.Test;
import org.microemu.MIDletBridge;

class MenuTest {
    private static final String MIDLET = "se.melterel.bg.Backgammon";

    @Test
    void startShowsTheMenuWhoseEntriesKeysMoveAndTapsChoose() throws Exception {
        start();
        // The widget count is taken before pause and start, so a menu rebuilt on resume would show
        // as a larger count.
        int widgets = ((Vector<?>) get(current(), "widgets")).size();
        MIDletBridge.getMIDletAccess().pauseApp();
        MIDletBridge.getMIDletAccess().startApp();
        assertEquals(widgets, ((Vector<?>) get(current(), "widgets")).size(), "a resumed menu is not built again");
        assertEquals("Backgammon", ((String[]) get(MIDLET, "languageStrings"))[15]);
        assertFalse(visible(menuItem(0)), "Continue shows only with a saved game");
        String[] entries = {"One player", "Two players", "Settings", "Statistics", "Exit"};
        for (int i = 1; i <= 5; i++) {
            assertEquals(entries[i - 1], content(menuItem(i)));
            assertTrue(visible(menuItem(i)));
        }
        assertTrue((Boolean) get(menuItem(1), "bold"));
        // Entry 1 starts selected; 8, 8 moves down to entry 3 and 2 back up to entry 2.
        keys(56, 56, 50);
        assertTrue((Boolean) get(menuItem(2), "bold"));
        keys(50, 50);
        assertTrue((Boolean) get(menuItem(5), "bold"), "up from the first entry wraps to Exit");
        // The tap lands one pixel inside the entry's top left corner.
        tapOn(menuItem(3));
        assertTrue(visible(menuItem(8)), "a tap on Settings opens them");
        assertTrue((Boolean) get(menuItem(8), "bold"));
        assertEquals("Animation: On", content(menuItem(10)), "the tap changes no setting");
    }

    @Test
    void settingsChangeAndBackStoresThemForTheNextStart() throws Exception {
        start();
        // Key 8 twice and 5 open Settings, whose first entry, 8, is selected.
        keys(56, 56, 53);
        // Key 6 changes Rotate board, 8 and two 6s set Match length, 8 and 5 toggle Animation, two
        // 8s reach Difficulty and 4 changes it.
        keys(54, 56, 54, 54, 56, 53, 56, 56, 52);
        assertEquals("Rotate board: On", content(menuItem(8)));
        assertEquals("Match length: 5", content(menuItem(9)));
        assertEquals("Animation: Off", content(menuItem(10)));
        assertEquals("Difficulty: Medium", content(menuItem(12)));
        tapOn(menuItem(14));
        assertTrue(visible(menuItem(1)), "a tap on Back leaves the settings");
        assertFalse(visible(menuItem(14)));

        // The restarted MIDlet reads the settings that leaving them stored.
        restart();
        assertEquals("Rotate board: On", content(menuItem(8)));
        assertEquals("Match length: 5", content(menuItem(9)));
        assertEquals("Animation: Off", content(menuItem(10)));
        assertEquals("Difficulty: Medium", content(menuItem(12)));
        keys(56, 53);
        assertTrue((Boolean) get("unnamed.BoardCanvas", "vertical"), "the board is drawn turned");
        playHumanTurn();
        awaitHuman();
        command("quitCommand");
        // With a saved game the menu starts on Continue, so three downs reach Settings and 6 turns
        // rotation off again; Continue then redraws the board unturned.
        keys(56, 56, 56, 53, 54);
        tapOn(menuItem(14));
        keys(53);
        await(() -> !(Boolean) get("unnamed.BoardCanvas", "vertical"));
    }

    @Test
    void statisticsShowTheStoredRecordOverThreePages() throws Exception {
        start();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Eight ints in the order the pages show: wins 3, losses 2, points won 7, lost 4, best
        // winning streak 2, current 1, best losing streak 1, and a last 0 that no page shows.
        for (int n : new int[] {3, 2, 7, 4, 2, 1, 1, 0})
            out.writeInt(n);
        store("BgStats", bytes.toByteArray());
        restart();
        keys(56, 56, 56, 53);
        Object[] lines = (Object[]) get(MIDLET, "infoItems");
        String[] first = {"Wins: 3", "Losses: 2", "Points", "Points won: 7", "Points lost: 4", "More"};
        for (int i = 0; i < 6; i++)
            assertEquals(first[i], content(lines[i]));
        // Key 5 on More turns to the second page.
        keys(53);
        String[] second = {"Winning streaks", "Best: 2", "Current: 1", "Losing streaks", "Best: 1", "Exit"};
        for (int i = 0; i < 6; i++)
            assertEquals(second[i], content(lines[i]));
        // Key 5 on Exit leaves the statistics and hides their lines.
        keys(53);
        assertFalse(visible(lines[0]));
        assertTrue(visible(menuItem(1)));
    }

    @Test
    void anEntryRepaintedAroundAFullPaintIsStillDrawn() {
        start();
        Canvas canvas = (Canvas) current();
        Object entry = menuItem(3);
        int x = (Integer) get(entry, "x"), y = (Integer) get(entry, "y");
        Image screen = Image.createImage(canvas.getWidth(), canvas.getHeight());
        Graphics graphics = screen.getGraphics();
        // Run on the event thread so the emulator's own paints cannot come between the repaint,
        // the full paint and the clipped paint.
        onEventThread(() -> {
            call(entry, "repaint", canvas);
            call(canvas, "paint", graphics);
            graphics.setClip(x, y, 40, 10);
            call(canvas, "paint", graphics);
        });
        int[] pixels = new int[400];
        screen.getRGB(pixels, 0, 40, x, y, 40, 10);
        // At least one pixel in the entry's 40 by 10 box must differ from that colour, so the
        // entry's text was drawn.
        assertTrue(Arrays.stream(pixels).anyMatch(p -> (p & 0xffffff) != 2197016), "the entry's text");
    }
}
