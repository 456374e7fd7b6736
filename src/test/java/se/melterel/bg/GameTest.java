/*
 * Plays whole games through the emulator as a user would: one or two players are chosen from the
 * menu, or a position is saved and resumed with given dice, turn and match length. Human turns are
 * played with key 5 and soft-key commands, and the computer plays in between. Each step waits with
 * awaitHuman for the next turn before it reads game state by reflection. The tests cover the cube,
 * resignations, a Crawford match, save and continue, last-move replay, quit and exit, auto
 * bear-off, the weak-move warning with hint, and the dice sound.
 */
package se.melterel.bg;

import static org.junit.jupiter.api.Assertions.*;
import static se.melterel.bg.ComputerTest.START;
import static se.melterel.bg.Emulator.*;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.junit.jupiter.api.Test;
import org.microemu.MIDletBridge;

class GameTest {
    private static final String MIDLET = "se.melterel.bg.Backgammon";

    /** Whether the checkers of the side of the given sign stand elsewhere than at the start. */
    private static boolean moved(int sign) {
        // A point counts if either the current or the starting position has the side's checkers
        // there and the two differ; points() is read again for each access.
        for (int i = 0; i < 26; i++)
            if ((points()[i] * sign > 0 || START[i] * sign > 0) && points()[i] != START[i])
                return true;
        return false;
    }

    @Test
    void onePlayerLoadsTheNetsAndBothSidesPlay() throws Exception {
        start();
        keys(53);
        // While the nets load, menu entry 3 shows a text starting with Loading.
        assertTrue(((String) content(menuItem(3))).startsWith("Loading "));
        assertEquals("unnamed.ComputerPlayer", player(1).getClass().getName());
        // A watcher thread polls inFlight through three human turns; the computer's turns run
        // between them.
        assertTrue(seenDuring(GameTest::inFlight, () -> {
            for (int turn = 0; turn < 3; turn++)
                playHumanTurn();
        }), "the computer's moves are animated");
        assertTrue(moved(1) && moved(-1));
    }

    @Test
    void twoPlayersTakeTurnsOnOneDevice() throws Exception {
        start();
        // Key 8 moves down to Two players and 5 chooses it, so both players are of the same human
        // class.
        keys(56, 53);
        assertEquals(player(0).getClass(), player(1).getClass());
        playHumanTurn();
        playHumanTurn();
        assertTrue(moved(1) && moved(-1));
    }

    private static boolean inFlight() {
        // dragX is -1 except while a checker is drawn in flight.
        return (Integer) get("unnamed.BoardCanvas", "dragX") != -1;
    }

    private static int left(String side) {
        // Reads pointsLeftA or pointsLeftB, the points a side still needs in the match.
        return (Byte) get(game(), "pointsLeft" + side);
    }

    @Test
    void theDoublingCubeIsTakenPassedAndTurnedByTheComputer() throws Exception {
        start();
        // Match of 3, dice 3-1, turn 1 so the human is on roll against one computer.
        resume(START, 3, 3, 1, 1, 1);
        awaitHuman();
        command("doubleCommand");
        assertEquals("Double accepted", message());
        assertEquals((byte) 2, get(game(), "stake"));
        assertFalse((Boolean) get(game(), "cubeOffered"), "the cube goes to the computer");

        byte[] lost = new byte[26];
        // The human has two checkers on index 1 against fifteen computer checkers on 19; the
        // computer passes the double, so the human wins one point and A needs 3 - 1 = 2.
        lost[1] = 2;
        lost[19] = -15;
        resume(lost, 3, 3, 1, 1, 1);
        awaitHuman();
        command("doubleCommand");
        assertEquals("Black wins the game. Score: 1:0(3)", message());
        assertEquals(2, left("A"));

        byte[] won = new byte[26];
        // Here the computer (turn -1) is on roll and far ahead, so it offers the double and the
        // human takes.
        won[22] = won[23] = won[24] = -4;
        won[3] = won[4] = won[5] = won[6] = 3;
        resume(won, 3, 3, 1, -1, 1);
        await(() -> "Double?".equals(message()));
        command("acceptDoubleCommand");
        assertEquals((byte) 2, get(game(), "stake"));
        assertTrue((Boolean) get(game(), "cubeOffered"), "the cube goes to the human");
    }

    @Test
    void resignationsAreAcceptedOrRejected() throws Exception {
        start();
        byte[] behind = new byte[26];
        // A race where the computer, ahead, rejects a single resignation.
        behind[20] = 1;
        behind[6] = 14;
        behind[21] = behind[22] = behind[23] = -4;
        behind[24] = -3;
        resume(behind, 3, 3, 1, 1, 1);
        awaitHuman();
        command("resignSingleCommand");
        assertEquals("Resignation rejected", message(), "the computer sees its gammon chances");
        assertTrue(shows("rollCommand"), "play goes on");
        resume(START, 3, 3, 1, 1, 1);
        awaitHuman();
        command("resignSingleCommand");
        assertEquals("White wins the game. Score: 0:1(3)", message());
        // The accepted resignation is recorded in BgStats as one point lost.
        assertEquals(1, get("unnamed.BgStats", "pointsLost"));

        // With two humans the other human answers, through the accept and reject commands.
        resume(START, 3, 3, 1, 1, 2);
        awaitHuman();
        command("resignGammonCommand");
        assertEquals("Resign gammon?", message());
        command("rejectResignationCommand");
        assertEquals("Resignation rejected", message());
        command("resignSingleCommand");
        assertEquals("Resign single?", message());
        command("acceptResignationCommand");
        assertEquals("White wins the game. Score: 0:1(3)", message());
    }

    @Test
    void aMatchOfThreePlaysTheCrawfordGameOnceAndEndsInTheMenu() throws Exception {
        start();
        resume(START, 3, 3, 1, 1, 2);
        awaitHuman();
        command("resignGammonCommand");
        // handOver clears moveListener first, so the following awaitHuman waits for the next
        // game's turn instead of returning on the old one.
        handOver("acceptResignationCommand");
        assertEquals("White wins the game with a gammon. Score: 0:2(3)", message());

        playHumanTurn();
        awaitHuman();
        // Plays turn 1's move when that side is on roll, so the resignation below comes from the
        // side of turn -1.
        if ((Byte) get(get(game(), "board"), "turn") == 1)
            playHumanTurn();
        awaitHuman();
        assertTrue((Boolean) get(game(), "crawford"));
        assertFalse(shows("doubleCommand"), "no double in the Crawford game");
        command("resignSingleCommand");
        handOver("acceptResignationCommand");
        assertEquals("Black wins the game. Score: 1:2(3)", message());

        playHumanTurn();
        awaitHuman();
        // The mirror of the step above: the resignation below comes from the side of turn 1.
        if ((Byte) get(get(game(), "board"), "turn") == -1)
            playHumanTurn();
        awaitHuman();
        assertTrue(shows("doubleCommand"), "the cube is back after the Crawford game");
        command("resignSingleCommand");
        command("acceptResignationCommand");
        assertEquals("White wins the match. Score: 1:3(3)", message());
        // Once the match ends no saved game remains.
        assertFalse((Boolean) call(get(MIDLET, "instance"), "hasResume"));
        await(() -> current().getClass().getName().equals("unnamed.GameCanvas"));
        assertTrue(visible(menuItem(1)));
    }

    @Test
    void aSavedGameContinuesWithItsBoardDiceAndScores() throws Exception {
        start();
        // Stored before restart so the restarted MIDlet reads these settings.
        store("BgSettings", new byte[] {0, 3, 0, 2, 0});
        restart();
        keys(56, 53);
        playHumanTurn();
        awaitHuman();
        byte[] board = points().clone();
        byte[] dice = ((byte[]) get(game(), "dice")).clone();
        command("quitCommand");
        assertTrue(visible(menuItem(0)), "Continue");
        // After quit Continue is the selected entry, so key 5 resumes the saved game.
        keys(53);
        awaitHuman();
        assertArrayEquals(board, points());
        assertArrayEquals(dice, (byte[]) get(game(), "dice"));
        assertEquals(3, left("A"));
        assertEquals(3, left("B"));
    }

    @Test
    void lastMoveReplaysTheOpponentsMove() throws Exception {
        start();
        keys(56, 53);
        playHumanTurn();
        awaitHuman();
        byte[] board = points().clone();
        // Replaying the last move animates checkers on the canvas; afterwards its board must again
        // match the game's.
        assertTrue(seenDuring(GameTest::inFlight, () -> command("lastMoveCommand")));
        assertArrayEquals(board, (byte[]) get(get(get("unnamed.BoardCanvas", "instance"), "board"), "points"));
    }

    @Test
    void quitReturnsToTheMenuAndExitEndsTheMidlet() throws Exception {
        start();
        keys(56, 53);
        playHumanTurn();
        awaitHuman();
        command("quitCommand");
        assertEquals("unnamed.GameCanvas", current().getClass().getName());
        assertNull(game());
        // Key 2 from the first entry wraps to Exit; the 5 is sent without settle and the test
        // waits for the emulator's current MIDlet to change.
        keys(50);
        display().keyPressed(53);
        await(() -> !MIDLET.equals(MIDletBridge.getCurrentMIDlet().getClass().getName()));
    }

    private static boolean bearsOff(int... steps) {
        // Steps are stored as pairs, from and to; a step bears off when its target byte is 0.
        byte[] move = (byte[]) get(get(player(0), "currentMove"), "steps");
        for (int step : steps)
            if (move[step * 2 + 1] != 0)
                return false;
        return true;
    }

    @Test
    void autoPlaysTheBearOffOnceAllCheckersAreHome() throws Exception {
        start();
        byte[] home = new byte[26];
        home[6] = 1;
        home[1] = 7;
        home[22] = home[23] = home[24] = -5;
        // Match of 1, dice 6-5, the human on roll with every checker at home: one on index 6 and
        // seven on index 1.
        resume(home, 1, 6, 5, 1, 1);
        awaitHuman();
        command("autoCommand");
        assertTrue(shows("okCommand") && bearsOff(0, 1));
        playHumanTurn();
        awaitHuman();
        command("okCommand");
        assertTrue(shows("okCommand") && bearsOff(0, 1), "the next turn is chosen by itself");
    }

    @Test
    void aWeakMoveIsWarnedOfAndHintShowsTheBest() throws Exception {
        start();
        store("BgSettings", new byte[] {0, 1, 0, 2, 1});
        resume(START, 1, 3, 1, 1, 1);
        awaitHuman();
        // Key 5 picks checkers and targets until a full move is made and OK appears.
        while (!shows("okCommand"))
            keys(53);
        command("okCommand");
        assertEquals("This move looks weak", message());
        assertTrue(shows("backCommand") && shows("playCommand"));
        command("backCommand");
        keys(53);
        command("hintCommand");
        byte[] hint = (byte[]) get(get(player(0), "currentMove"), "steps");
        // The hint's first two steps are 8 to 5 and 6 to 5.
        assertArrayEquals(new byte[] {8, 5, 6, 5}, Arrays.copyOf(hint, 4));

        ((Random) get("unnamed.GameState", "random")).setSeed(1);
        handOver("okCommand");
        awaitHuman();
        command("okCommand");
        boolean[] marked = (boolean[]) get(player(0), "marked");
        // Only points holding the human's checkers (positive counts) may be marked when the next
        // turn starts.
        for (int i = 0; i < 26; i++)
            assertTrue(!marked[i] || points()[i] > 0, "the next turn offers the human's checkers, not targets of the checker picked before the hint");
    }

    @Test
    void withSoundOnARollStartsTheDicePlayer() throws Exception {
        start();
        assertTrue((Boolean) get(MIDLET, "audioAvailable"));
        // The flag shows audio support, yet no dice player exists, so the test installs a proxy
        // for it.
        assertNull(get(MIDLET, "dicePlayer"), "this host makes no player for audio/amr");
        // Opens Settings, moves down three entries to Sound and turns it on.
        keys(56, 56, 53, 56, 56, 56, 53);
        assertEquals("Sound: On", content(menuItem(11)));
        // Down to Back and out of Settings.
        keys(56, 56, 56, 53);
        List<String> calls = new ArrayList<>();
        Class<?> type = type("javax.microedition.media.Player");
        set(type(MIDLET), "dicePlayer", Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
            (proxy, method, args) -> calls.add(method.getName()) ? null : null));
        // Starting a two-player game rolls the dice, which must start the proxy player.
        keys(56, 53);
        awaitHuman();
        assertTrue(calls.contains("start"));
    }
}
