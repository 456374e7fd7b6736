/*
 * Checks the computer player's judgement by reflection into the running MIDlet. Positions are
 * copied into game Board objects and rated by computeFeatures, whose outputs are longs in fixed
 * point. The tests that resume a saved game watch the computer's moves and cube decisions instead.
 * EquityModel is also called directly, to check a certain loss and the clearing of its Crawford
 * state.
 */
package se.melterel.bg;

import static org.junit.jupiter.api.Assertions.*;
import static se.melterel.bg.Emulator.*;

import org.junit.jupiter.api.Test;

class ComputerTest {
    /**
     * Fixed-point scale: 2^22 = 4194304 stands for 1.0, so a computeFeatures output divided by it
     * reads as a probability.
     */
    private static final double ONE = 1 << 22;
    /**
     * Indices 0 to 25 of the starting position, positive for one side and negative for the other;
     * each sign sums to 15 checkers.
     */
    static final byte[] START = {0, -2, 0, 0, 0, 0, 5, 0, 3, 0, 0, 0, -5, 5, 0, 0, 0, -3, 0, -5, 0, 0, 0, 0, 2, 0};

    /** The nets as a one-player game loads them. */
    private static Object computer() {
        start();
        // Key 5 chooses the entry selected at start, One player, so player 1 is the computer.
        keys(53);
        return player(1);
    }

    private static Object board(byte[] points) throws Exception {
        // Board lives in the MIDlet's class loader and is made by reflection; only the first 26
        // bytes of its points array are overwritten.
        Object board = type("unnamed.Board").getConstructor().newInstance();
        System.arraycopy(points, 0, (byte[]) get(board, "points"), 0, 26);
        return board;
    }

    @Test
    void theNetsRateTheStartingPositionForTheSideOnRoll() throws Exception {
        long[] out = (long[]) call(computer(), "computeFeatures", board(START));
        assertEquals(0.52, out[0] / ONE, 0.02);
        assertEquals(0.15, out[1] / ONE, 0.02);
        assertEquals(0.13, out[3] / ONE, 0.02);
    }

    @Test
    void aCertainWinInARaceRatesAsAWin() throws Exception {
        byte[] race = new byte[26];
        race[24] = -2;
        race[6] = 15;
        long[] out = (long[]) call(computer(), "computeFeatures", board(race));
        assertTrue(out[0] / ONE > 0.95, "win " + out[0] / ONE);
    }

    @Test
    void aCertainGammonIsPlayedOnNotDoubled() throws Exception {
        start();
        byte[] race = new byte[26];
        race[19] = race[20] = race[21] = 5;
        race[24] = -3;
        // Match of 5, dice 3 and 1, turn -1 so the computer moves first, against one human.
        resume(race, 5, 3, 1, -1, 1);
        // Waits for whichever comes first, a double offer or the human's turn, so a double fails
        // the assertion instead of timing out.
        await(() -> "Double?".equals(message()) || get("unnamed.BoardCanvas", "moveListener") != null);
        assertNotEquals("Double?", message());
        // With 3-1 two of the computer's three checkers on index 24 are borne off, leaving -1
        // there.
        assertEquals(-1, points()[24], "the computer bears off two");
    }

    @Test
    void atHardTheComputerPlaysTheBestOpenings() throws Exception {
        start();
        store("BgSettings", new byte[] {0, 1, 0, 2, 0});
        // Dice, then the computer's points (negative, counted from index 25 - own point) after its move.
        int[][] openings = {{3, 1, 17, -2, 19, -4, 20, -2}, {6, 1, 12, -4, 17, -2, 18, -2},
            {4, 2, 17, -2, 19, -4, 21, -2}, {5, 3, 17, -2, 19, -4, 22, -2}, {6, 5, 1, -1, 12, -6, 13, 5}};
        for (int[] opening : openings) {
            resume(START, 1, opening[0], opening[1], -1, 1);
            await(() -> get("unnamed.BoardCanvas", "moveListener") != null);
            // Pairs of index and expected count: for 3-1, index 17 goes from -3 to -2, index 19
            // from -5 to -4 and index 20 gets -2, the move 8/5 6/5 seen from the computer's side.
            for (int i = 2; i < opening.length; i += 2)
                assertEquals(opening[i + 1], points()[opening[i]], opening[0] + "-" + opening[1] + " at " + opening[i]);
        }
    }

    @Test
    void theEquityOfACertainLossIsMinusOne() throws Exception {
        start();
        // -4194304 is -ONE, an equity of exactly -1.0 in the fixed-point scale.
        assertEquals(-4194304L, call(type("unnamed.EquityModel"), "blendByte", 0L, (byte) 3, (byte) 1, (short) 1));
    }

    @Test
    void theCrawfordRuleIsClearedAfterTheCrawfordGame() throws Exception {
        long[] start = ((long[]) call(computer(), "computeFeatures", board(START))).clone();
        Object afterCrawford = type("unnamed.EquityModel").getConstructor().newInstance();
        // Setting the last flag and then clearing it must leave a model that evaluates like one on
        // which it was never set.
        call(afterCrawford, "setState", (byte) 1, (byte) 3, (byte) 1, true, true);
        call(afterCrawford, "setState", (byte) 1, (byte) 3, (byte) 1, true, false);
        Object plain = type("unnamed.EquityModel").getConstructor().newInstance();
        call(plain, "setState", (byte) 1, (byte) 3, (byte) 1, true, false);
        assertEquals(call(plain, "evaluate", start, true), call(afterCrawford, "evaluate", start, true));
    }
}
