/*
 * Picks the computer's moves, cube actions and resignation answers for backgammon by scoring
 * positions with one of two neural nets. Boards are split into per-side checker arrays and encoded
 * into 22-bit fixed-point inputs, where 1L << 22 stands for 1.0. computeFeatures sends them to the
 * race or contact net, adds difficulty noise and forces the outputs into consistent bounds.
 * pickBestMove, applyResult, offerDouble and offerResignation build on computeFeatures and pass
 * its output to EquityModel or CubeBounds before reporting through GameState. The dice tables are
 * built once in the static initializer, and every scratch array is static, so all instances write
 * the same buffers and an encoded array is valid only until the next encoding call.
 */
package unnamed;

import java.util.Random;
import java.util.Vector;

import se.melterel.bg.Backgammon;

/**
 * Works through currentMove and startBoard, which are inherited from GameController and set by
 * applyResult and pickBestMove.
 */
public final class ComputerPlayer extends GameController {
    // Best equity found by the last move search.
    public static long bestScore;
    // Neural-net evaluators, one each for contact and race positions, loaded on first construction.
    private static NeuralNet contactNet;
    /**
     * Assigned together with contactNet, so the constructor's null check on contactNet alone
     * covers both nets.
     */
    private static NeuralNet raceNet;
    // Scratch feature buffer reused across calls.
    private static long[] features = new long[250];
    // Open dice combinations for each 12-bit mask of blocked points; built by buildPairTable().
    private static byte[] pairTable = new byte[4096];
    /**
     * Per-instance model that scoreNetwork and pickBestMove reconfigure with setState before every
     * evaluate call.
     */
    private EquityModel equityModel = new EquityModel();
    // Per-difficulty noise weights for the win estimate.
    private static final long[] noiseWeights = new long[] { 1258290L, 419430L, 0L };
    /**
     * Shared source of the random term used for difficulty noise in computeFeatures.
     */
    private static Random random = new Random();
    // Like pairTable, but only counting combinations that land beyond the first blocked point.
    private static byte[] pairCounts = new byte[4096];
    static {
        // countPairs and pairCountFor read these tables, so they are filled before any instance
        // exists; the arrays above are already allocated because static initializers run in
        // textual order.
        buildPairTable();
        buildPairCounts();
    }
    // Indices into moveTemplates of the templates that cover each distance 1..24, -1 terminated.
    private static final byte[][] pointSlots = new byte[][] {
            new byte[] { 0, -1, -1, -1, -1 },
            new byte[] { 1, 2, -1, -1, -1 },
            new byte[] { 3, 4, 5, -1, -1 },
            new byte[] { 6, 7, 8, 9, -1 },
            new byte[] { 10, 11, 12, -1, -1 },
            new byte[] { 13, 14, 15, 16, 17 },
            new byte[] { 18, 19, 20, -1, -1 },
            new byte[] { 21, 22, 23, 24, -1 },
            new byte[] { 25, 26, 27, -1, -1 },
            new byte[] { 28, 29, -1, -1, -1 },
            new byte[] { 30, -1, -1, -1, -1 },
            new byte[] { 31, 32, 33, -1, -1 },
            new byte[] { -1, -1, -1, -1, -1 },
            new byte[] { -1, -1, -1, -1, -1 },
            new byte[] { 34, -1, -1, -1, -1 },
            new byte[] { 35, -1, -1, -1, -1 },
            new byte[] { -1, -1, -1, -1, -1 },
            new byte[] { 36, -1, -1, -1, -1 },
            new byte[] { -1, -1, -1, -1, -1 },
            new byte[] { 37, -1, -1, -1, -1 },
            new byte[] { -1, -1, -1, -1, -1 },
            new byte[] { -1, -1, -1, -1, -1 },
            new byte[] { -1, -1, -1, -1, -1 },
            new byte[] { 38, -1, -1, -1, -1 }
    };
    // Every way of covering a distance with one roll: whether it uses a single die value (a single
    // die or a double) rather than two different dice, the intermediate landing distances (zero when
    // unused), the number of dice used and the total distance.
    private static final MoveRecord[] moveTemplates = new MoveRecord[] {
            new MoveRecord(true, new byte[] { 0, 0, 0 }, 1, 1),
            new MoveRecord(true, new byte[] { 0, 0, 0 }, 1, 2),
            new MoveRecord(true, new byte[] { 1, 0, 0 }, 2, 2),
            new MoveRecord(true, new byte[] { 0, 0, 0 }, 1, 3),
            new MoveRecord(false, new byte[] { 1, 2, 0 }, 2, 3),
            new MoveRecord(true, new byte[] { 1, 2, 0 }, 3, 3),
            new MoveRecord(true, new byte[] { 0, 0, 0 }, 1, 4),
            new MoveRecord(false, new byte[] { 1, 3, 0 }, 2, 4),
            new MoveRecord(true, new byte[] { 2, 0, 0 }, 2, 4),
            new MoveRecord(true, new byte[] { 1, 2, 3 }, 4, 4),
            new MoveRecord(true, new byte[] { 0, 0, 0 }, 1, 5),
            new MoveRecord(false, new byte[] { 1, 4, 0 }, 2, 5),
            new MoveRecord(false, new byte[] { 2, 3, 0 }, 2, 5),
            new MoveRecord(true, new byte[] { 0, 0, 0 }, 1, 6),
            new MoveRecord(false, new byte[] { 1, 5, 0 }, 2, 6),
            new MoveRecord(false, new byte[] { 2, 4, 0 }, 2, 6),
            new MoveRecord(true, new byte[] { 3, 0, 0 }, 2, 6),
            new MoveRecord(true, new byte[] { 2, 4, 0 }, 3, 6),
            new MoveRecord(false, new byte[] { 1, 6, 0 }, 2, 7),
            new MoveRecord(false, new byte[] { 2, 5, 0 }, 2, 7),
            new MoveRecord(false, new byte[] { 3, 4, 0 }, 2, 7),
            new MoveRecord(false, new byte[] { 2, 6, 0 }, 2, 8),
            new MoveRecord(false, new byte[] { 3, 5, 0 }, 2, 8),
            new MoveRecord(true, new byte[] { 4, 0, 0 }, 2, 8),
            new MoveRecord(true, new byte[] { 2, 4, 6 }, 4, 8),
            new MoveRecord(false, new byte[] { 3, 6, 0 }, 2, 9),
            new MoveRecord(false, new byte[] { 4, 5, 0 }, 2, 9),
            new MoveRecord(true, new byte[] { 3, 6, 0 }, 3, 9),
            new MoveRecord(false, new byte[] { 4, 6, 0 }, 2, 10),
            new MoveRecord(true, new byte[] { 5, 0, 0 }, 2, 10),
            new MoveRecord(false, new byte[] { 5, 6, 0 }, 2, 11),
            new MoveRecord(true, new byte[] { 6, 0, 0 }, 2, 12),
            new MoveRecord(true, new byte[] { 4, 8, 0 }, 3, 12),
            new MoveRecord(true, new byte[] { 3, 6, 9 }, 4, 12),
            new MoveRecord(true, new byte[] { 5, 10, 0 }, 3, 15),
            new MoveRecord(true, new byte[] { 4, 8, 12 }, 4, 16),
            new MoveRecord(true, new byte[] { 6, 12, 0 }, 3, 18),
            new MoveRecord(true, new byte[] { 5, 10, 15 }, 4, 20),
            new MoveRecord(true, new byte[] { 6, 12, 18 }, 4, 24)
    };
    // The templates usable with each of the 21 distinct dice rolls; rows with four entries are doubles.
    private static final byte[][] pointGroups = new byte[][] {
            new byte[] { 0, 2, 5, 9 },
            new byte[] { 0, 1, 4, -1 },
            new byte[] { 1, 8, 17, 24 },
            new byte[] { 0, 3, 7, -1 },
            new byte[] { 1, 3, 12, -1 },
            new byte[] { 3, 16, 27, 33 },
            new byte[] { 0, 6, 11, -1 },
            new byte[] { 1, 6, 15, -1 },
            new byte[] { 3, 6, 20, -1 },
            new byte[] { 6, 23, 32, 35 },
            new byte[] { 0, 10, 14, -1 },
            new byte[] { 1, 10, 19, -1 },
            new byte[] { 3, 10, 22, -1 },
            new byte[] { 6, 10, 26, -1 },
            new byte[] { 10, 29, 34, 37 },
            new byte[] { 0, 13, 18, -1 },
            new byte[] { 1, 13, 21, -1 },
            new byte[] { 3, 13, 25, -1 },
            new byte[] { 6, 13, 28, -1 },
            new byte[] { 10, 13, 30, -1 },
            new byte[] { 13, 31, 36, 38 }
    };
    // Bit mask per template of the own points from which it can hit an opponent blot.
    private static int[] templateMask = new int[39];
    // Hit count and furthest reach for each dice roll.
    private static Point[] groupStates;
    // Checker counts per point, each from its own player's perspective.
    private static byte[] ownPoints = new byte[25];
    /**
     * Index 24 holds the bar; fillBoardArrays refills both arrays from Board.points before each
     * encoding.
     */
    private static byte[] opponentPoints = new byte[25];
    /**
     * Only the first construction loads the nets from their resources; later instances reuse the
     * static ones.
     */
    public ComputerPlayer() {
        if (contactNet == null) {
            contactNet = new NeuralNet("/contact/nn");
            raceNet = new NeuralNet("/race/nn");
        }
    }
    // Encodes the board into the inputs of the race network.
    public final long[] encodeBoard(Board board) {
        // Refills the shared ownPoints and opponentPoints, which are the only input the encoder
        // reads.
        fillBoardArrays(board);
        return encodeFeatures(ownPoints, opponentPoints);
    }
    /**
     * Writes 107 entries per side into the static 250-entry features buffer, side one at 0 and
     * side two at 107, and returns that same buffer: four inputs for each of points 0 to 22, a
     * 14-entry one-hot, and one weighted-distance entry. totalCount starts at 15 and subtracts
     * only points 0 to 22, so one-hot entry i fires when that remainder is i + 1; a remainder of 0
     * or 15 leaves all 14 entries at zero.
     */
    public final long[] encodeFeatures(byte[] board1, byte[] board2) {
        for (int iBoard = 0; iBoard < 2; iBoard++) {
            byte[] boardPoints = iBoard == 0 ? board1 : board2;
            int iFeature = iBoard * 107;
            int totalCount = 15;
            for (byte iPoint = 0; iPoint < 23; iPoint++) {
                byte pointValue = boardPoints[iPoint];
                features[iFeature++] = pointValue == 1 ? (1L << 22) : 0;
                features[iFeature++] = pointValue == 2 ? (1L << 22) : 0;
                features[iFeature++] = pointValue >= 3 ? (1L << 22) : 0;
                // (n - 3) << 22 >> 1 is half of the excess over three in fixed point; five
                // checkers give 1 << 22, which is 1.0.
                features[iFeature++] = pointValue > 3 ? (pointValue - 3) << 22 >> 1 : 0;
                totalCount -= pointValue;
            }
            for (byte i = 0; i < 14; i++) {
                features[iFeature++] = totalCount == i + 1 ? (1L << 22) : 0;
            }
            int count = 0;
            // Checkers outside the home board, weighted by which six-point block they are in
            for (int i = 1; i < 4; i++) {
                // Points 6 to 11 weigh 1, points 12 to 17 weigh 2 and points 18 to 23 weigh 3.
                for (int p2 = 6 * i; p2 < 6 * i + 6; p2++) {
                    if (boardPoints[p2] != 0) {
                        count += boardPoints[p2] * i;
                    }
                }
            }
            // Three checkers on point 20 give count 9 and an input of 0.9 in fixed point.
            features[iFeature] = (count << 22) / 10;
        }
        return features;
    }
    /// Writes the per-point inputs of both sides into outputs.
    ///
    /// Points are zero-indexed from each player's own perspective, with index 24 the bar.
    public static final void encodeInputs(byte[] board1, byte[] board2, long[] outputs) {
        for (int iBoard = 0; iBoard < 2; iBoard++) {
            byte[] boardPoints = iBoard == 0 ? board1 : board2;
            // Side one fills entries 0 to 99 and side two 100 to 199: 24 points of four inputs
            // each, then four bar inputs.
            int iFeature = iBoard * 25 * 4;
            for (int i = 0; i < 24; i++) {
                byte pointValue = boardPoints[i];
                // Exactly one, exactly two, at least three, and half of the checkers beyond three.
                outputs[iFeature++] = pointValue == 1 ? (1L << 22) : 0;
                outputs[iFeature++] = pointValue == 2 ? (1L << 22) : 0;
                outputs[iFeature++] = pointValue >= 3 ? (1L << 22) : 0;
                outputs[iFeature++] = pointValue > 3 ? (pointValue - 3) << 22 >> 1 : 0;
            }
            // The bar: at least one, two and three checkers, and half of the checkers beyond three.
            outputs[iFeature++] = boardPoints[24] >= 1 ? (1L << 22) : 0;
            outputs[iFeature++] = boardPoints[24] >= 2 ? (1L << 22) : 0;
            outputs[iFeature++] = boardPoints[24] >= 3 ? (1L << 22) : 0;
            outputs[iFeature] = boardPoints[24] > 3 ? (boardPoints[24] - 3) << 22 >> 1 : 0;
        }
    }
    /// Builds a table giving, for each 12-bit mask of blocked points, how many of the 36 dice
    /// rolls can move the sum of both dice: the landing point must be open, and so must at least
    /// one of the intermediate points.
    private static final void buildPairTable() {
        // Bit b of the mask marks distance b + 1 as blocked; dice of value die1 + 1 and die2 + 1
        // land on bit die1 + die2 + 1. An empty mask counts all 21 combinations, six doubles once
        // and fifteen others twice, for 36. With mask 4 (distance 3 blocked), 2-1 lands on the
        // block and 3-3 has no open first step, so the entry is 33.
        for (short mask = 0; mask < 4096; mask++) {
            byte count = 0;
            for (byte die1 = 0; die1 <= 5; die1++) {
                for (byte die2 = 0; die2 <= die1; die2++) {
                    // For a double, die1 and die2 name the same bit, so only its first step and
                    // the two-dice landing are tested.
                    if ((mask & (1 << (die1 + die2 + 1))) == 0 && ((mask & (1 << die1)) == 0 || (mask & (1 << die2)) == 0)) {
                        // Doubles occur once in 36 rolls, other combinations twice
                        count += die1 == die2 ? 1 : 2;
                    }
                }
            }
            pairTable[mask] = count;
        }
    }
    /// Configures the equity model from the game state and evaluates the given network outputs.
    public final long scoreNetwork(GameState gameState, long[] features,
            boolean cubeQuestion) {
        equityModel.setState(gameState.pointsLeftB, gameState.pointsLeftA, gameState.stake, !gameState.cubeOffered,
                gameState.crawford);
        return equityModel.evaluate(features, cubeQuestion);
    }
    /// Picks the move whose resulting position has the highest equity and reports progress.
    /// The moves are removed from the vector as they are evaluated.
    public final MoveSequence pickBestMove(Vector moves, GameState gameState,
            boolean cubeQuestion) {
        // Stays null only when the vector is empty; applyResult then substitutes an empty
        // MoveSequence.
        MoveSequence bestMove = null;
        Board tempBoard1 = new Board();
        Board tempBoard2 = new Board();
        // Each pass copies the starting board, applies the move and mirrors the result, so
        // computeFeatures scores the position from the opposite side.
        for (int i = 0; i < moves.size(); i++) {
            currentMove = (MoveSequence) moves.elementAt(i);
            // The slot is set to null rather than removed, so size() stays fixed and the progress
            // percentage keeps its denominator.
            moves.setElementAt(null, i);
            tempBoard1.copyFrom(gameState.board);
            tempBoard1.applyMove(currentMove, false);
            tempBoard2.mirrorFrom(tempBoard1);
            long[] features = computeFeatures(tempBoard2);
            // Turns the other side's outputs back to this side: entry 0 becomes 1.0 minus it, and
            // entries 3 and 4 swap places with entries 1 and 2. An opponent win share of 0.75
            // becomes 0.25 here.
            long[] mirrored = new long[] { (1L << 22) - features[0], features[3], features[4],
                    features[1], features[2] };
            equityModel.setState(gameState.pointsLeftB, gameState.pointsLeftA, gameState.stake, !gameState.cubeOffered,
                    gameState.crawford);
            long eq = equityModel.evaluate(mirrored, cubeQuestion);
            // bestScore is static, but the null test lets the first move set it whatever value an
            // earlier search left; on a tie the earlier move is kept.
            if (eq > bestScore || bestMove == null) {
                bestMove = currentMove;
                bestScore = eq;
            }
            // With four moves the reported values are 0, 25, 50 and 75; -1 is sent once the loop
            // ends.
            BoardCanvas.setTimerProgress((byte) (i * 100 / moves.size()));
        }
        BoardCanvas.setTimerProgress((byte) -1);
        return bestMove;
    }
    /// Plays the computer's turn: possibly turns the cube first, otherwise chooses a move for
    /// the current dice, shows it and applies it.
    public final void applyResult(boolean allowDouble,
            GameState gameState, Board lastMoveBoard,
            MoveSequence lastMove) {
        // Consider turning the cube before moving.
        if (allowDouble && gameState.matchLength - gameState.stake > 0) {
            // Only considered while matchLength exceeds stake; the bounds object is passed as its
            // own first argument to updateWindow, and aboveThreshold is read afterwards.
            CubeBounds threshold = new CubeBounds();
            threshold.updateWindow(threshold, computeFeatures(gameState.board), gameState.board, false, gameState);
            // When the cube check clears its threshold, the turn goes to GameState.offerDouble() and
            // no move is chosen here.
            if (threshold.aboveThreshold) {
                GameState.offerDouble();
                return;
            }
        }
        // Cleared first, so a race position where findBearOffMove gives no move falls through to
        // the network search.
        currentMove = null;
        // Copy of the board taken before GameState.applyMove changes it, used as the start of the
        // animation.
        startBoard = new Board(gameState.board);
        BoardCanvas.setDice(gameState.dice);
        BoardCanvas.showBoard(startBoard);
        MoveFilter moves = gameState.board.findMoves(gameState.dice);
        // Where board.isRace() holds, findBearOffMove gets the first choice, and the network
        // search runs only if it returns null.
        if (gameState.board.isRace()) {
            currentMove = findBearOffMove(moves);
        }
        // Otherwise pick the move with the best score.
        if (currentMove == null) {
            // If the move list is empty, pickBestMove returns null, and the empty MoveSequence
            // below means GameState.applyMove always receives a move.
            currentMove = pickBestMove(moves, gameState, true);
        }
        if (currentMove == null) {
            currentMove = new MoveSequence();
        }
        if (Backgammon.animationEnabled) {
            BoardCanvas.animateMove(startBoard, currentMove);
        }
        BoardCanvas.refresh(true);
        GameState.applyMove(currentMove);
    }
    /**
     * Returns the net's outputs in fixed point. The caps below keep entry 1 within entry 0, entry
     * 2 within entry 1, entry 3 within 1.0 minus entry 0, and entry 4 within entry 3.
     */
    public final long[] computeFeatures(Board board) {
        long[] wins;
        // Race and contact positions use different encoders and nets, and board.isRace()
        // selects the race one.
        boolean isRace = board.isRace();
        if (isRace) {
        	wins = raceNet.evaluate(encodeBoard(board));
        } else {
        	wins = contactNet.evaluate(encodeBoardFeatures(board));
        }
        // Add random noise to the win estimate depending on the difficulty level.
        if (noiseWeights[Backgammon.difficulty] != 0 && wins[0] != 0) {
            // The modulus keeps the random term between -wins[0] and wins[0], so the shift stays
            // under the weight's 22-bit fraction of wins[0]. The zero test above prevents a
            // modulus by zero, which would throw ArithmeticException.
            wins[0] = wins[0]
                    + ((wins[0] * (random.nextInt() % wins[0] * noiseWeights[Backgammon.difficulty] >> 22)) >> 22);
            // The noisy value is clamped back into 0 to 1.0.
            if (wins[0] < 0) {
                wins[0] = 0;
            } else if (wins[0] > 1L << 22) {
                wins[0] = 1L << 22;
            }
        }
        // positiveCount and negativeCount are the checkers still on the board for each sign of
        // Board.points.
        int positiveCount = 0, negativeCount = 0, positiveBack = 0, negativeBack = 0;
        byte[] arr = board.points;
        for (int i = 0; i < 26; i++) {
            if (arr[i] > 0) {
                positiveCount += arr[i];
                // positiveBack becomes 1 once any own checker sits above index 18 and then stays 1.
                // negativeBack does the same for any opponent checker below index 7.
                positiveBack = positiveBack == 0 && i <= 18 ? 0 : 1;
            } else if (arr[i] < 0) {
                negativeCount += -arr[i];
                negativeBack = negativeBack == 0 && i >= 7 ? 0 : 1;
            }
        }
        // A side with fewer than 15 checkers left has borne off, so it cannot lose a gammon.
        // negativeCount clears entries 3 and 4, and positiveCount clears entries 1 and 2.
        if (negativeCount < 15) {
            wins[3] = 0;
            wins[4] = 0;
        } else if (isRace && negativeBack == 0) {
            wins[4] = 0;
        }
        if (positiveCount < 15) {
            wins[1] = 0;
            wins[2] = 0;
        } else if (isRace && positiveBack == 0) {
            wins[2] = 0;
        }
        // The caps run in this order, so entry 2 is limited by entry 1 after entry 1 has been
        // limited by entry 0.
        if (wins[1] > wins[0]) {
            wins[1] = wins[0];
        }
        if (wins[3] > (1L << 22) - wins[0]) {
            wins[3] = (1L << 22) - wins[0];
        }
        if (wins[2] > wins[1]) {
            wins[2] = wins[1];
        }
        if (wins[4] > wins[3]) {
            wins[4] = wins[3];
        }
        // Runs after the caps, so tiny leftovers below 419 are dropped too; the next check depends
        // on entry 1 having been zeroed here.
        for (byte i = 1; i < 5; i++) {
            if (wins[i] < 419) {
                wins[i] = 0;
            }
        }
        // With almost no win share, entry 1 at zero and all 15 positive checkers on the board,
        // entry 0 is reset to 0x200000, which is half of 1.0.
        if (wins[0] < 419 && wins[1] == 0 && positiveCount == 15) {
            wins[0] = 0x200000;
        }
        return wins;
    }
    /**
     * Bit b of the mask is set when point 24 - h + b holds two or more checkers, for up to 12
     * points upward from 24 - h; pairTable then gives the roll count. With h of zero or less the
     * mask stays 0 and the result is 36, the same as when none of those points is made.
     */
    public static final byte countPairs(byte[] board, int h) {
        short mask = 0;
        for (byte bit = 0; bit < 12 && bit < h; bit++) {
            if (board[24 - h + bit] > 1) {
                mask |= 1 << bit;
            }
        }
        return pairTable[mask];
    }
    /// Builds pairCounts: like buildPairTable(), but only counting combinations whose total
    /// distance lies beyond the first blocked point of the mask.
    public static final void buildPairCounts() {
        // Mask 0 is set directly because the search for its first set bit would never end; its
        // count is 0, unlike pairTable[0], which is 36.
        pairCounts[0] = 0;
        for (short mask = 1; mask < 4096; mask++) {
            byte count = 0, firstBlocked = 0;
            // Index of the first blocked point in the mask
            for (; (mask & (1 << firstBlocked)) == 0; firstBlocked++)
                ;
            for (byte die1 = 0; die1 <= 5; die1++) {
                for (byte die2 = 0; die2 <= die1; die2++) {
                    // With mask 4 the first blocked bit is 2, so 1-1, which lands on bit 1 and
                    // counts in pairTable, is dropped here, and the entry is 32 rather than 33.
                    if (die1 + die2 + 1 > firstBlocked) {
                        if ((mask & (1 << (die1 + die2 + 1))) == 0 && ((mask & (1 << die1)) == 0 || (mask & (1 << die2)) == 0)) {
                            count += die1 == die2 ? 1 : 2;
                        }
                    }
                }
            }
            pairCounts[mask] = count;
        }
    }
    /**
     * Builds the same mask as countPairs but reads pairCounts, so a stretch with no made point
     * returns 0 rather than 36.
     */
    private static final byte pairCountFor(byte[] board, int h) {
        short mask = 0;
        for (byte bit = 0; bit < 12 && bit < h; bit++) {
            if (board[24 - h + bit] > 1) {
                mask |= 1 << bit;
            }
        }
        return pairCounts[mask];
    }
    /**
     * Writes entries offset to offset + 24 describing board1 against board2, each in its own point
     * order with index 24 as the bar. These cover the opponent's borne-off count, pips behind and
     * past the opponent's rearmost checker, spare pips, the highest checker and made point, hit
     * chances found from the opponent's blots, blocking counts from countPairs, bar-entry
     * difficulty, gaps between made points, and anchors. Each call overwrites the static
     * templateMask and groupStates.
     */
    public static final void encodePoints(byte[] board1, byte[] board2, long[] features, int offset) {
        // Opponent checkers already borne off.
        int holds = 15;
        for (byte point = 0; point < 25; point++) {
            holds -= board2[point];
        }
        // The borne-off count fills three entries of five checkers each: 12 off gives 1.0, 1.0 and
        // 2/5, while 7 off gives 1.0, 2/5 and 0.
        if (holds > 10) {
            features[offset + 0] = 0x400000;
            features[offset + 1] = 0x400000;
            features[offset + 2] = ((long) (holds - 10) << 22) / 5;
        } else if (holds > 5) {
            features[offset + 0] = 0x400000;
            features[offset + 1] = ((long) (holds - 5) << 22) / 5;
            features[offset + 2] = 0;
        } else {
            features[offset + 0] = ((long) holds << 22) / 5;
            features[offset + 1] = 0;
            features[offset + 2] = 0;
        }
        // Highest point still holding an opponent checker.
        int highestOpponent;
        // Ends at -1 when board2 has no checker, making rearmostOpponent 24; an opponent checker
        // on the bar makes it -1.
        for (highestOpponent = 24; highestOpponent >= 0 && board2[highestOpponent] <= 0; highestOpponent--)
            ;
        // The same point seen from this side of the board.
        int rearmostOpponent = 23 - highestOpponent;
        // Pips of own checkers still behind the opponent's rearmost checker.
        int pipsBehind = 0;
        for (int point = rearmostOpponent + 1; point < 25; point++) {
            if (board1[point] > 0) {
                // Each checker counts its distance past the rearmost opponent plus one; a checker
                // on point 10 with the opponent's rearmost at 7 adds 4 per checker.
                pipsBehind += (point + 1 - rearmostOpponent) * board1[point];
            }
        }
        features[offset + 3] = ((long) pipsBehind << 22) / 167;
        // Pips of own checkers already past it.
        int pipsPast = 0;
        for (int point = 0; point < rearmostOpponent; point++) {
            if (board1[point] > 0) {
                pipsPast += (point + 1) * board1[point];
            }
        }
        features[offset + 23] = ((long) pipsPast << 22) / 100;
        // Pips of checkers not needed to hold points, less those needed to make the home points.
        int sparePips = 24 * board1[24];
        int spareCheckers = board1[24];
        int scan;
        for (scan = 23; scan >= 12 && scan > rearmostOpponent; scan--) {
            if (board1[scan] > 0 && board1[scan] != 2) {
                int extra = board1[scan] > 2 ? board1[scan] - 2 : 1;
                spareCheckers += extra;
                sparePips += scan * extra;
            }
        }
        for (; scan >= 6; scan--) {
            if (board1[scan] > 0) {
                byte checkers = board1[scan];
                spareCheckers += checkers;
                sparePips += scan * checkers;
            }
        }
        // Home points with fewer than two checkers take spares to fill them, at that point's pips
        // each. If point 3 is empty and two spares exist, sparePips drops by 6; a point that
        // cannot be filled in full takes nothing.
        for (int home = 5; home >= 0; home--) {
            if (board1[home] > 2) {
                sparePips += home * (board1[home] - 2);
                spareCheckers += board1[home] - 2;
            } else if (board1[home] < 2) {
                int missing = 2 - board1[home];
                if (spareCheckers >= missing) {
                    sparePips -= home * missing;
                    spareCheckers -= missing;
                }
            }
        }
        if (sparePips < 0) {
            sparePips = 0;
        }
        features[offset + 19] = ((long) sparePips << 22) / 100;
        // Highest point holding an own checker.
        int point;
        // Ends at -1 when board1 has no checker left.
        for (point = 24; point >= 0 && board1[point] <= 0; point--)
            ;
        features[offset + 4] = ((long) point << 22) / 24;
        // Highest made point at or below it, not counting the bar.
        for (point = point == 24 ? 23 : point; point >= 0 && board1[point] < 2; point--)
            ;
        features[offset + 5] = ((long) point << 22) / 24;
        // Searches from 18 up to the highest made point first, then from 17 down to 12, and
        // records 24 - j. A made point at 20 gives 4 and an entry of 4/6; no made point in either
        // range gives 0x800000, which is twice 1.0.
        int deepest = 0;
        for (int j = 18; j <= point; j++) {
            if (board1[j] >= 2) {
                deepest = 24 - j;
                break;
            }
        }
        if (deepest == 0) {
            for (int j = 17; j >= 12; j--) {
                if (board1[j] >= 2) {
                    deepest = 24 - j;
                    break;
                }
            }
        }
        features[offset + 6] = (deepest == 0) ? 0x800000 : ((long) deepest << 22) / 6;
        // Occupied points in the home board.
        int homePoints = 0;
        // More than two occupied home points let the blot search below start at opponent index 23
        // instead of 21.
        for (int i2 = 0; i2 < 6; i2++) {
            if (board1[i2] > 0) {
                homePoints++;
            }
        }
        // Cleared on every call, because bits accumulate across all blots within a call.
        for (int t = 0; t < 39; t++) {
            templateMask[t] = 0;
        }
        // For each opponent blot, mark the templates with which own checkers can hit it.
        for (int blotPoint = homePoints > 2 ? 23 : 21; blotPoint >= 0; blotPoint--) {
            if (board2[blotPoint] == 1) {
                // j runs over own points that lie j - 23 + blotPoint pips from the blot, so
                // pointSlots row j - 24 + blotPoint lists the templates for that distance. For
                // blotPoint 20 and j = 5 the distance is 2.
                for (int j = 24 - blotPoint; j < 25; j++) {
                    // A home-board point holding exactly two checkers is not used as a hitter.
                    if (board1[j] > 0 && (j >= 6 || board1[j] != 2)) {
                        for (int k = 0; k < 5; k++) {
                            if (pointSlots[j - 24 + blotPoint][k] != -1) {
                                MoveRecord template;
                                // Single-value templates with several dice need every intermediate
                                // stop open. A template with two different dice needs only one of
                                // its two stops open, since either die can be played first.
                                if ((template = moveTemplates[pointSlots[j - 24 + blotPoint][k]]).singleValue) {
                                    if (template.diceCount > 1) {
                                        // Every intermediate landing point must be open.
                                        boolean safe = true;
                                        for (int k2 = 0; k2 < 3 && template.landings[k2] > 0; k2++) {
                                            if (board2[blotPoint - template.landings[k2]] > 1) {
                                                safe = false;
                                            }
                                        }
                                        if (safe) {
                                            // Bit j records that own point j can hit with this
                                            // template; bit 24 stands for the bar.
                                            templateMask[pointSlots[j - 24 + blotPoint][k]] |= 1 << j;
                                        }
                                    } else {
                                        templateMask[pointSlots[j - 24 + blotPoint][k]] |= 1 << j;
                                    }
                                } else if (board2[blotPoint - template.landings[0]] <= 1 || board2[blotPoint - template.landings[1]] <= 1) {
                                    templateMask[pointSlots[j - 24 + blotPoint][k]] |= 1 << j;
                                }
                            } else {
                                break;
                            }
                        }
                    }
                }
            }
        }
        // Allocated once and reset on every call; row tracks one more than the own-side index of
        // the highest blot hit, and column counts hits for each of the 21 rolls.
        if (groupStates == null) {
            groupStates = new Point[21];
            for (int group = 0; group < 21; group++) {
                groupStates[group] = new Point();
            }
        }
        for (int group = 0; group < 21; group++) {
            groupStates[group].row = 0;
            groupStates[group].column = 0;
        }
        // Three cases by bar count: none on the bar, exactly one, or more, in which case only
        // direct hits while entering count.
        if (board1[24] == 0) {
            for (int group = 0; group < 21; group++) {
                int lastSeen = -1;
                for (int k = 0; k < 4; k++) {
                    byte s;
                    if ((s = pointGroups[group][k]) >= 0) {
                        if (templateMask[s] != 0) {
                            MoveRecord template;
                            if ((template = moveTemplates[s]).diceCount == 1) {
                                // Takes only the highest hitter for the template. A second
                                // single-die template hitting from that same point counts only if
                                // the point holds more than one checker.
                                for (int j = 23; j > 0; j--) {
                                    if ((templateMask[s] & (1 << j)) > 0) {
                                        if (lastSeen != j || board1[j] > 1) {
                                            groupStates[group].column++;
                                        }
                                        lastSeen = j;
                                        if ((j - template.distance + 1) > groupStates[group].row) {
                                            groupStates[group].row = j - template.distance + 1;
                                        }
                                        // For doubles, where row entry 3 is set, another point
                                        // able to hit with the same die adds one more hit.
                                        if (pointGroups[group][3] >= 0
                                                && (templateMask[s] & (~(1 << j))) > 0) {
                                            groupStates[group].column++;
                                        }
                                        break;
                                    }
                                }
                            } else {
                                // A multi-die template makes at least one hit; a blot on any
                                // intermediate stop, read at opponent index 23 - j + landing, adds
                                // a second.
                                if (groupStates[group].column == 0) {
                                    groupStates[group].column = 1;
                                }
                                int j;
                                for (j = 23; j >= 0; j--) {
                                    if ((templateMask[s] & 1 << j) > 0) {
                                        break;
                                    }
                                }
                                if ((j - template.distance + 1) > groupStates[group].row) {
                                    groupStates[group].row = j - template.distance + 1;
                                }
                                for (int k2 = 0; k2 < 3; k2++) {
                                    if (template.landings[k2] <= 0) {
                                        break;
                                    }
                                    if (board2[23 - j + template.landings[k2]] == 1) {
                                        groupStates[group].column++;
                                        break;
                                    }
                                }
                            }
                        }
                    } else {
                        break;
                    }
                }
            }
        } else if (board1[24] == 1) {
            for (int group = 0; group < 21; group++) {
                boolean hitFromBoard = false;
                for (int k = 0; k < 4; k++) {
                    byte s;
                    if ((s = pointGroups[group][k]) >= 0) {
                        if (templateMask[s] != 0) {
                            MoveRecord template;
                            if ((template = moveTemplates[s]).diceCount == 1) {
                                for (int j = 24; j > 0; j--) {
                                    if ((templateMask[s] & 1 << j) > 0) {
                                        // After one single-die hit from a board point, further
                                        // board hitters are skipped, while hits from the bar
                                        // itself always count.
                                        if (!hitFromBoard || j == 24) {
                                            if (j != 24) {
                                                // The checker on the bar must be able to enter with the other die.
                                                if (board2[moveTemplates[pointGroups[group][1 - k]].distance - 1] > 1) {
                                                    break;
                                                }
                                                hitFromBoard = true;
                                            }
                                            groupStates[group].column++;
                                            if ((j - template.distance + 1) > groupStates[group].row) {
                                                groupStates[group].row = j - template.distance + 1;
                                            }
                                        } else {
                                            break;
                                        }
                                    }
                                }
                            } else if ((templateMask[s] & 1 << 24) != 0) {
                                if (groupStates[group].column == 0) {
                                    groupStates[group].column = 1;
                                }
                                if ((25 - template.distance) > groupStates[group].row) {
                                    groupStates[group].row = 25 - template.distance;
                                }
                                for (int k2 = 0; k2 < 3; k2++) {
                                    if (template.landings[k2] <= 0) {
                                        break;
                                    }
                                    if (board2[template.landings[k2] - 1] == 1) {
                                        groupStates[group].column++;
                                        break;
                                    }
                                }
                            }
                        }
                    } else {
                        break;
                    }
                }
            }
        } else {
            // With two or more on the bar, only the first two row entries are tried, and only
            // single-die hits from the bar count.
            for (int group = 0; group < 21; group++) {
                for (int k = 0; k < 2; k++) {
                    byte s;
                    if ((templateMask[s = pointGroups[group][k]] & 1 << 24) != 0) {
                        MoveRecord template;
                        if ((template = moveTemplates[s]).diceCount == 1) {
                            groupStates[group].column++;
                            if ((25 - template.distance) > groupStates[group].row) {
                                groupStates[group].row = 25 - template.distance;
                            }
                        }
                    }
                }
            }
        }
        // Each roll is weighted by its chance out of 36; reachSum's divisor of 432 is 36 times 12.
        int reachSum = 0;
        int h = 0;
        int multipleHits = 0;
        for (int group = 0; group < 21; group++) {
            // Doubles come up once in 36 rolls, other rolls twice.
            int rollWeight = (pointGroups[group][3] > 0) ? 1 : 2;
            int checkers = groupStates[group].column;
            reachSum += groupStates[group].row * rollWeight;
            if (checkers > 0) {
                h += rollWeight;
                if (checkers > 1) {
                    multipleHits += rollWeight;
                }
            }
        }
        features[offset + 7] = ((long) reachSum << 22) / 432;
        features[offset + 8] = ((long) h << 22) / 36;
        features[offset + 9] = ((long) multipleHits << 22) / 36;
        // Both counts begin at point rearmostOpponent + 1, the first point beyond the opponent's
        // rearmost checker.
        features[offset + 10] = ((long) countPairs(board1, 23 - rearmostOpponent) << 22) / 36;
        features[offset + 24] = ((long) pairCountFor(board1, 23 - rearmostOpponent) << 22) / 36;
        byte minPairs = 36;
        int c;
        // Finds the lowest countPairs value for c from 15 up to 23 - rearmostOpponent. An empty
        // range leaves 36, which gives entry 11 a value of 0; entry 12 is the square of entry 11.
        for (c = 15; c < 24 - rearmostOpponent; c++) {
            byte pairs;
            if ((pairs = countPairs(board1, c)) < minPairs) {
                minPairs = pairs;
            }
        }
        features[offset + 11] = ((long) (36 - minPairs) << 22) / 36;
        features[offset + 12] = features[offset + 11] * features[offset + 11] >> 22;
        // With an opponent on the bar, the first loop also covered c = 24, and this reset removes
        // it. Otherwise minPairs carries over, so in every case entry 13 ends as the lowest value
        // over c = 15 to 23.
        if (rearmostOpponent < 0) {
            c = 15;
            minPairs = 36;
        }
        for (; c < 24; c++) {
            byte pairs;
            if ((pairs = countPairs(board1, c)) < minPairs) {
                minPairs = pairs;
            }
        }
        features[offset + 13] = (1L << 22) * (36 - minPairs) / 36;
        features[offset + 14] = features[offset + 13] * features[offset + 13] >> 22;
        int risk = 0;
        // Each own checker on points 6 to 24 adds (c2 - 5) times the number of rolls countPairs
        // finds on board2 at that depth.
        for (int c2 = 6; c2 < 25; c2++) {
            if (board1[c2] > 0) {
                risk += (c2 - 5) * board1[c2] * countPairs(board2, c2);
            }
        }
        features[offset + 15] = (1L << 22) * risk / 3600;
        // Mean position of own checkers, rounded up.
        int total = 0;
        int mean = 0;
        for (int point2 = 0; point2 < 25; point2++) {
            byte checkers;
            if ((checkers = board1[point2]) > 0) {
                total += checkers;
                mean += point2 * checkers;
            }
        }
        if (total > 0) {
            // Rounded up: checkers on points 1, 2 and 2 give (5 + 2) / 3 = 2.
            mean = (mean + total - 1) / total;
        }
        // Spread of the checkers behind the mean.
        int farCount = 0;
        int spread = 0;
        for (int point2 = mean + 1; point2 < 25; point2++) {
            byte checkers;
            if ((checkers = board1[point2]) > 0) {
                farCount += checkers;
                spread += checkers * (point2 - mean) * (point2 - mean);
            }
        }
        if (farCount > 0) {
            // Mean of the squared distances beyond the mean, also rounded up.
            spread = (spread + farCount - 1) / farCount;
        }
        features[offset + 16] = (1L << 22) * spread / 400;
        // How hard it is to enter from the bar.
        if (board1[24] > 0) {
            // Each made opponent home point adds 4 times its pip, each pair of made points adds
            // twice their pip sum, and with several checkers on the bar, open points paired with
            // made ones add twice a pip. All six made gives 84 + 210 = 294, so the entry reaches
            // 1.0.
            int entryScore = 0;
            boolean severalOnBar = board1[24] > 1;
            for (int point2 = 0; point2 < 6; point2++) {
                if (board2[point2] > 1) {
                    entryScore += 4 * (point2 + 1);
                    for (int point3 = point2 + 1; point3 < 6; point3++) {
                        if (board2[point3] > 1) {
                            entryScore += (point2 + point3 + 2) << 1;
                        } else if (severalOnBar) {
                            entryScore += (point2 + 1) << 1;
                        }
                    }
                } else if (severalOnBar) {
                    for (int point3 = point2 + 1; point3 < 6; point3++) {
                        if (board2[point3] > 1) {
                            entryScore += (point3 + 1) << 1;
                        }
                    }
                }
            }
            features[offset + 17] = (1L << 22) * entryScore / 294;
        } else {
            features[offset + 17] = 0;
        }
        int madeHome = 0;
        for (int p = 0; p < 6; p++) {
            madeHome += (board2[p] > 1) ? 1 : 0;
        }
        // Six made points give 1.0, none gives 0, and three give (36 - 9) / 36.
        features[offset + 18] = (1L << 22) * (36 - (madeHome - 6) * (madeHome - 6)) / 36;
        // Distance of each made point from the highest made point.
        int previous = -1;
        int gapScore = 0;
        int gapCount = 0;
        // previous is set only once, at the highest made point, so every gap is measured from it
        // and weighted by that point's checker count. Gaps up to 6 score 11, gaps of 7 to 11 score
        // 13 - gap, and longer gaps score 0.
        for (int p = 23; p > 0; p--) {
            if (board1[p] >= 2) {
                if (previous == -1) {
                    previous = p;
                } else {
                    int gap = previous - p;
                    int gapValue = 0;
                    if (gap <= 6) {
                        gapValue = 11;
                    } else if (gap <= 11) {
                        gapValue = 13 - gap;
                    }
                    gapScore += gapValue * board1[previous];
                    gapCount += board1[previous];
                }
            }
        }
        if (gapCount > 0) {
            // No gap scores more than 11, so the entry stays between 0 and 1.0, and it is 0 when
            // every gap is within 6.
            features[offset + 20] = (1L << 22) - (1L << 22) * gapScore / (gapCount * 11);
        } else {
            features[offset + 20] = 0;
        }
        // Anchors in the opponent's home board.
        int anchors = 0;
        for (int p = 18; p < 24; p++) {
            if (board1[p] > 1) {
                anchors++;
            }
        }
        features[offset + 21] = features[offset + 22] = 0;
        // backCheckers includes the bar. Two or more anchors store (backCheckers - 3) / 4 in entry
        // 21 and return; a single anchor stores backCheckers / 8 in entry 22.
        if (anchors >= 1) {
            int backCheckers = 0;
            for (int p = 18; p < 25; p++) {
                backCheckers += board1[p];
            }
            if (anchors > 1) {
                features[offset + 21] = (1L << 22) * (backCheckers - 3) >> 2;
                return;
            }
            if (anchors == 1) {
                features[offset + 22] = (1L << 22) * backCheckers >> 3;
            }
        }
    }
    /**
     * A positive Board.points value at index i, for i from 1 to 25, becomes own index i - 1, and a
     * negative value at 25 - i becomes opponent index i - 1. Opponent index 24 is then overwritten
     * with -points[0], so points[25] and points[0] fill the two bar slots.
     */
    private final void fillBoardArrays(Board board) {
        byte[] points = board.points;
        for (int index = 1; index < 26; index++) {
            byte value = points[index];
            ownPoints[index - 1] = value > 0 ? value : 0;
            opponentPoints[index - 1] = points[25 - index] < 0 ? (byte) -points[25 - index] : 0;
        }
        opponentPoints[24] = (byte) -points[0];
    }
    // Encodes the board into the inputs of the contact network.
    public final long[] encodeBoardFeatures(Board board) {
        fillBoardArrays(board);
        encodeInputs(ownPoints, opponentPoints, features);
        // The opponent's block is written first at 200, then this side's at 225, completing all
        // 250 entries of the buffer.
        encodePoints(opponentPoints, ownPoints, features, 200);
        encodePoints(ownPoints, opponentPoints, features, 225);
        return features;
    }
    /**
     * Evaluates the position from the other side (Board(board, true)) and takes the double when
     * CubeBounds finds double/take below double/pass.
     */
    public final void offerDouble(Board board, GameState gameState) {
        CubeBounds threshold = new CubeBounds();
        // The swapped board makes computeFeatures score the position from the side being offered
        // the cube.
        Board swapped = new Board(board, true);
        threshold.updateWindow(threshold, computeFeatures(swapped),
                swapped, false, gameState);
        GameState.answerDouble(threshold.belowThreshold);
    }
    /**
     * Answers a resignation at the given level through GameState.answerResignation.
     */
    public final void offerResignation(Board board, GameState gameState, byte level) {
        // Equity margin by which taking may fall short of passing.
        int equityFloor = 4194;
        // In a race, any positive-sign checker already borne off means acceptance at once.
        // Otherwise, a positive checker on points 7 to 25 rejects the offer when level is below 2,
        // or when level is 2 and the checker is above point 18.
        if (board.isRace()) {
            int remainingCheckers = 15;
            for (int index = 0; index < 26; index++) {
                if (board.pointAt(index) > 0) {
                    remainingCheckers -= board.pointAt(index);
                }
            }
            if (remainingCheckers != 0) {
                GameState.answerResignation(true, level);
                return;
            }
            for (int index = 25; index >= 7; index--) {
                if (board.pointAt(index) > 0 && (level < 3 && index > 18 || level < 2)) {
                    GameState.answerResignation(false, level);
                    return;
                }
            }
        }
        // When there is no early answer, the net decides: entries 1 and 3 are converted into
        // shares of the win and loss chances before EquityModel uses them.
        long[] featureVector = computeFeatures(board);
        long pWin = featureVector[0];
        long pGammon = featureVector[1];
        long loseChance = (1L << 22) - pWin; // loss chance;
        long pLoss = featureVector[3];
        // Division is in fixed point, so a win of 0.5 with entry 1 at 0.1 gives 0.2; a zero
        // denominator leaves the share at 0 instead of dividing.
        if (pWin > 0) {
            pGammon = (pGammon << 22) / pWin;
        } else {
            pGammon = 0;
        }
        if (loseChance > 0) {
            pLoss = (pLoss << 22) / loseChance;
        } else {
            pLoss = 0;
        }
        EquityModel model = new EquityModel();
        model.fillChoice(model, null, gameState.pointsLeftB, gameState.pointsLeftA, gameState.stake, pGammon, pLoss, gameState.crawford);
        if (pWin > model.highPos) {
            GameState.answerResignation(false, level);
            return;
        }
        pWin = model.clampedValue(pWin);
        // Compare with the equity at the raised cube value.
        model.fillChoice(model, null, gameState.pointsLeftB, gameState.pointsLeftA, (byte) (gameState.stake * (level)), 0, 0, gameState.crawford);
        pLoss = model.clampedValue(1 << 22);
        // Accepts when that equity is at most equityFloor below the clamped equity of playing on.
        GameState.answerResignation(pLoss >= pWin - equityFloor, level);
    }
}
