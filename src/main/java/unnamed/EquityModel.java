/*
 * Estimates backgammon equity in 2^22 fixed point, where 4194304 is 1.0, from a five-entry array
 * of win and gammon figures and the score and cube stored by setState. A static block loads a
 * match table in thousandths and a list of stake weights, which equityAt, weightAt and the linear
 * helpers turn into values from -1.0 to +1.0. Each instance is also a line segment from (lowPos,
 * lowValue) to (highPos, highValue): fillChoice, fillPair and fillNode build segments, and
 * evaluate extends and interpolates them. At a zero score evaluate instead sums the array using
 * four weights set by recompute.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class EquityModel {
    /**
     * Two points of a line from win probability to equity, all in 2^22 fixed point; interpolate,
     * inverseInterpolate, clampedValue and mirror read them, and the fill methods write them.
     */
    public long lowPos;
    public long lowValue;
    public long highPos;
    public long highValue;

    /**
     * Points are counted down: the helpers subtract a cube from a side's points when that side
     * scores, and equityAt gives 1.0 once ownPoints reaches zero or below. Zero for both selects
     * the weighted-sum branch of evaluate.
     */
    private byte ownPoints;
    private byte opponentPoints;
    /**
     * Starts at 1; setState accepts only powers of two.
     */
    private byte cubeValue = 1;
    private boolean cubeAvailable;
    private boolean crawfordRule;

    /**
     * Shared by all instances and filled once by the static block; entry [r][c] is read by
     * equityAt for ownPoints r+1 and opponentPoints c+1, in thousandths.
     */
    private static short[][] equityTable;
    private static long[] stakeWeights;

    /**
     * Weights for equityInfo[1] to [4] in the zero-score branch of evaluate; the initial +1, +1,
     * -1, -1 make that branch a signed sum of the four, and recompute replaces them.
     */
    private long weightA = 4194304L;
    private long weightB = 4194304L;
    private long weightC = -4194304L;
    private long weightD = -4194304L;

    static {
        // read data from resource file into table
        DataInputStream stream = new DataInputStream((new Object()).getClass().getResourceAsStream("/data/equities"));

        // The resource holds a row count and a column count as big-endian shorts, followed by rows
        // times columns shorts read row by row.
        try {
            short rows = stream.readShort();
            short columns = stream.readShort();
            equityTable = new short[rows][columns];

            for (int r = 0; r < rows; r++) {
                for (int c = 0; c < columns; c++) {
                    equityTable[r][c] = stream.readShort();
                }
            }

            stream.close();
        } catch (IOException ex) {
        }

        // fixed-point values, 4194304 (2^22) stands for 1.0
        stakeWeights = new long[]{
                2097152,
                2034190,
                1340080,
                1267995,
                794211,
                735578,
                476846,
                438998,
                282685,
                258340,
                167280,
                154518,
                98701,
                92511,
                59994,
                53950,
                35618,
                32327,
                21358,
                19300,
                12831,
                11450,
                7642,
                6892
        };
    }

    /**
     * Index zero or below gives 1.0; indices 1 to 24 read stakeWeights, so weightAt(1) is 2097152,
     * half of 1.0.
     */
    private static final long weightAt(int idx) {
        return idx <= 0 ? 4194304 : stakeWeights[idx - 1];
    }

    /**
     * Zero or fewer own points gives 1.0, otherwise zero or fewer opponent points gives 0; else
     * the entry is scaled from thousandths, e.g. 750 gives 750 * 4194304 / 1000 = 3145728, which
     * is 0.75.
     */
    private static final long equityAt(int ownPoints, int opponentPoints) {
        return ownPoints <= 0 ? 4194304 : (opponentPoints <= 0 ? 0 : (equityTable[ownPoints - 1][opponentPoints - 1] * 4194304L) / 1000L);
    }

    /**
     * equityInfo needs at least five entries: [0] is a win probability, [1] and [2] go with that
     * side and [3] and [4] with the other. perspective true gives the stored score to the [0]
     * side; false gives it to the other side by taking 1.0 minus [0] and swapping the pairs, and
     * the result is negated at the end, so either way the value is for the [0] side.
     */
    public final long evaluate(long[] equityInfo, boolean perspective) {
        long extraEquity;
        long prob;

        if (ownPoints != 0 || opponentPoints != 0) {
            long ourProb = perspective
                ? equityInfo[0]
                : (4194304L - equityInfo[0]);

            long ourGammon = perspective
                ? equityInfo[1]
                : equityInfo[3];

            long oppProb = 4194304L - ourProb;

            long oppGammon = perspective
                ? equityInfo[3]
                : equityInfo[1];

            // Conditional rates: a side's gammon figure divided by its win probability, shifted
            // left 22 first to stay in fixed point; a zero probability gives 0 instead of dividing
            // by zero.
            long gammonOdds = ourProb > 0 ? (ourGammon << 22) / ourProb : 0L;
            long oppGammonOdds = oppProb > 0 ? (oppGammon << 22) / oppProb : 0L;

            EquityModel temp = new EquityModel();

            // A cube above 1 that cannot be turned outside the Crawford game builds the segment
            // for the other side and mirrors it back; every other case builds it directly.
            if (cubeValue != 1 && !cubeAvailable && !crawfordRule) {
                fillChoice(temp, null, opponentPoints, ownPoints, cubeValue, oppGammonOdds, gammonOdds, false);
                temp.mirror();
            } else {
                fillChoice(temp, null, ownPoints, opponentPoints, cubeValue, gammonOdds, oppGammonOdds, crawfordRule);
            }

            // With the cube at 1, a side at 1 point and no Crawford game, the gammon terms below
            // are figured as if the cube were 2.
            byte adjustedCube = (cubeValue == 1 && (ownPoints == 1 || opponentPoints == 1) && !crawfordRule)
                ? (byte) 2
                : cubeValue;

            long gammonEquity = perspective ? equityInfo[2] : equityInfo[4];
            // Ratio of equityInfo[2] (or [4]) to the side's gammon figure, again 0 when the
            // divisor is zero.
            long gammonEquityOdds = ourGammon > 0 ? (gammonEquity << 22) / ourGammon : 0L;

            long oppGammonEquity = perspective ? equityInfo[4] : equityInfo[2];
            long oppGammonEquityOdds = oppGammon > 0 ? (oppGammonEquity << 22) / oppGammon : 0L;

            // Equity change for one more step: the value after scoring three cubes minus the value
            // after two, from the match table, or from the stake weights when the opponent has 1
            // point or fewer.
            long ourScoreEquity = opponentPoints > 1
                ? linearValue(ownPoints - 3 * adjustedCube, opponentPoints) - linearValue(ownPoints - 2 * adjustedCube, opponentPoints)
                : singleEquity(ownPoints - 3 * adjustedCube) - singleEquity(ownPoints - 2 * adjustedCube);

            // The high end gains that step times both ratios; it is capped at 1.0, and the low end
            // below is floored at -1.0.
            temp.highValue += ((gammonEquityOdds * gammonOdds) >> 22) * ourScoreEquity >> 22;

            if (temp.highValue > 4194304L) {
                temp.highValue = 4194304L;
            }

            // The stake-weight case is negated so both branches give the other side's extra step
            // as a negative amount, lowering the low end.
            long oppScoreEquity = ownPoints > 1
                ? linearValue(ownPoints, opponentPoints - 3 * adjustedCube) - linearValue(ownPoints, opponentPoints - 2 * adjustedCube)
                : -(singleEquity(opponentPoints - 3 * adjustedCube) - singleEquity(opponentPoints - 2 * adjustedCube));

            temp.lowValue += ((oppGammonEquityOdds * oppGammonOdds) >> 22) * oppScoreEquity >> 22;

            if (temp.lowValue < -4194304L) {
                temp.lowValue = -4194304L;
            }

            // Keeps the segment before any sliding, for the cube-1 averaging below.
            EquityModel baseCopy = new EquityModel();
            baseCopy.copyFrom(temp);

            // When the win probability lies outside the segment, the segment slides toward it: the
            // old outer end becomes the inner end and the new outer end is pinned at 1.0 or 0 with
            // a three-way blended value, so probabilities from 0 to 1.0 interpolate inside it.
            if (ourProb > temp.highPos) {
                temp.lowPos = temp.highPos;
                temp.lowValue = temp.highValue;
                temp.highPos = 4194304L;
                temp.highValue = blendTriple(gammonOdds, gammonEquityOdds, ownPoints, opponentPoints, adjustedCube);
            } else if (ourProb < temp.lowPos) {
                temp.highPos = temp.lowPos;
                temp.highValue = temp.lowValue;
                temp.lowPos = 0L;
                temp.lowValue = negatedBlend(oppGammonOdds, oppGammonEquityOdds, ownPoints, opponentPoints, adjustedCube);
            }

            // First of the two estimates blended at the end.
            extraEquity = temp.interpolate(ourProb);

            // With a side at 1 point both estimates are equal, so the closing blend returns
            // extraEquity unchanged, as its two weights sum to 4194304.
            if (ownPoints == 1 || opponentPoints == 1) {
                prob = extraEquity;
            } else {
                // Outer end values for the second estimate: an end already slid to 1.0 or 0 is
                // reused, otherwise it is blended with the real cube rather than the adjusted one.
                long variant1Equity = temp.highPos == 4194304L
                    ? temp.highValue
                    : blendTriple(gammonOdds, gammonEquityOdds, ownPoints, opponentPoints, cubeValue);
                long variant2Equity = temp.lowPos == 0L
                    ? temp.lowValue
                    : negatedBlend(oppGammonOdds, oppGammonEquityOdds, ownPoints, opponentPoints, cubeValue);

                // At cube 1, a probability outside the base segment averages extraEquity with the
                // base segment stretched to 1.0 or 0 on that side.
                if (cubeValue == 1) {
                    if (ourProb > baseCopy.highPos) {
                        baseCopy.highPos = 4194304L;
                        baseCopy.highValue = variant1Equity;
                        prob = (baseCopy.interpolate(ourProb) + extraEquity) >> 1;
                    } else if (ourProb < baseCopy.lowPos) {
                        baseCopy.lowPos = 0L;
                        baseCopy.lowValue = variant2Equity;
                        prob = (baseCopy.interpolate(ourProb) + extraEquity) >> 1;
                    } else {
                        // Inside the base segment, g1 stretches the low end to 0 and g2 the high
                        // end to 1.0 of the same base points, and prob is their mean; e.g. g1 0.2
                        // and g2 0.4 give 0.3.
                        baseCopy.lowPos = 0L;
                        baseCopy.lowValue = variant2Equity;
                        long g1 = baseCopy.interpolate(ourProb);
                        temp.highPos = 4194304L;
                        temp.highValue = variant1Equity;
                        long g2 = temp.interpolate(ourProb);

                        prob = (g1 + g2) >> 1;
                    }
                } else {
                    // With a higher cube only one end is pushed out: to 1.0 when the cube can be
                    // turned, else to 0.
                    if (cubeAvailable) {
                        temp.highPos = 4194304L;
                        temp.highValue = variant1Equity;
                    } else {
                        temp.lowPos = 0L;
                        temp.lowValue = variant2Equity;
                    }

                    prob = temp.interpolate(ourProb);
                }
            }
        } else {
            // Both perspectives read equityInfo[0] unchanged, so e3 is 2p - 1; e.g. p 0.6 gives
            // 0.2.
            long prob1 = perspective ? equityInfo[0] : equityInfo[0];
            long e1 = prob1 << 1;
            long e3 = e1 - 4194304L;

            long e4;
            // The false perspective applies the weights to the swapped pairs and subtracts; with
            // the initial weights both give e3 + [1] + [2] - [3] - [4].
            if (perspective) {
                long ourWin = (weightA * equityInfo[1]) >> 22;
                long oppWin = (weightB * equityInfo[2]) >> 22;
                long ourDouble = (weightC * equityInfo[3]) >> 22;
                long oppDouble = (weightD * equityInfo[4]) >> 22;
                e4 = e3 + ourWin + oppWin + ourDouble + oppDouble;
            } else {
                long oppWin = (weightC * equityInfo[1]) >> 22;
                long ourWin = (weightD * equityInfo[2]) >> 22;
                long oppDouble = (weightA * equityInfo[3]) >> 22;
                long ourDouble = (weightB * equityInfo[4]) >> 22;

                e4 = e3 - oppWin - ourWin - oppDouble - ourDouble;
            }

            // Returned as is, without the closing blend or negation below.
            return e4;
        }

        // weighted mix of both estimates, about 0.78 and 0.22 in fixed point
        long result = 3271557L * extraEquity + 922747L * prob >> 22;

        // Negation turns the other side's value back to the [0] side's view.
        return perspective ? result : -result;
    }

    /**
     * Builds the segment by recursing with the cube doubled until a side's points are at or below
     * the cube, flipping positive at each level; true pins the low end at 0, false pins the high
     * end at 1.0. nodeCopy, when not null, receives the segment from one level down, or a full
     * 0-to-1.0 segment at the last level, before node's ends are replaced.
     */
    private static final void fillNode(EquityModel node, EquityModel nodeCopy, int ownPoints, int opponentPoints, short cubeValue, boolean positive, long ownGammonRate, long oppGammonRate) {
        if (cubeValue == 1) {
            // At cube 1 both doubled variants are built in turn on the same node; each gives the
            // probability where it reaches the equity after one side scores one point, and those
            // two points become node's ends.
            fillNode(node, null, ownPoints, opponentPoints, (short) (cubeValue << 1), true, ownGammonRate, oppGammonRate);

            long highEquity = linearValue(ownPoints, opponentPoints - cubeValue);
            long highProb = node.inverseInterpolate(highEquity);
            fillNode(node, null, ownPoints, opponentPoints, (short) (cubeValue << 1), false, ownGammonRate, oppGammonRate);

            long lowEquity = linearValue(ownPoints - cubeValue, opponentPoints);
            long lowProb = node.inverseInterpolate(lowEquity);

            // nodeCopy gets the false variant, the one built last.
            if (nodeCopy != null) {
                nodeCopy.copyFrom(node);
            }

            node.lowPos = highProb;
            node.lowValue = highEquity;
            node.highPos = lowProb;
            node.highValue = lowEquity;
        } else {
            long lowEquity;
            if (positive) {
                // Scoring the cube would bring this side to zero or fewer points, where equityAt
                // gives 1.0, so the high end is pinned at (1.0, 1.0) and recursion stops.
                if (ownPoints <= cubeValue) {
                    node.highPos = 4194304L;
                    node.highValue = 4194304L;
                    if (nodeCopy != null) {
                        nodeCopy.highPos = 4194304L;
                        nodeCopy.highValue = 4194304L;
                        nodeCopy.lowPos = 0L;
                        nodeCopy.lowValue = blendGrid(oppGammonRate, ownPoints, opponentPoints, (short) (cubeValue << 2));
                    }
                } else {
                    // Otherwise the doubled, flipped segment is built first, and the high end
                    // becomes the point on it whose equity matches this side scoring the cube.
                    fillNode(node, null, ownPoints, opponentPoints, (short) (cubeValue << 1), !positive, ownGammonRate, oppGammonRate);
                    lowEquity = linearValue(ownPoints - cubeValue, opponentPoints);
                    long lowProb = node.inverseInterpolate(lowEquity);

                    if (nodeCopy != null) {
                        nodeCopy.copyFrom(node);
                    }

                    node.highValue = lowEquity;
                    node.highPos = lowProb;
                }

                // In both cases above, the low end is (0, blendGrid) for the other side scoring at
                // this cube.
                node.lowValue = blendGrid(oppGammonRate, ownPoints, opponentPoints, cubeValue);
                node.lowPos = 0L;
            } else {
                // Mirror of the branch above: at or below the cube the low end is pinned at (0,
                // -1.0), otherwise it comes from the doubled segment at the equity after the other
                // side scores, and the high end is (1.0, blendPair).
                if (opponentPoints <= cubeValue) {
                    node.lowPos = 0L;
                    node.lowValue = -4194304L;
                    if (nodeCopy != null) {
                        nodeCopy.lowPos = 0L;
                        nodeCopy.lowValue = -4194304L;
                        nodeCopy.highPos = 4194304L;
                        nodeCopy.highValue = blendPair(ownGammonRate, ownPoints, opponentPoints, (short) (cubeValue << 2));
                    }
                } else {
                    fillNode(node, null, ownPoints, opponentPoints, (short) (cubeValue << 1), !positive, ownGammonRate, oppGammonRate);
                    lowEquity = linearValue(ownPoints, opponentPoints - cubeValue);
                    long lowProb = node.inverseInterpolate(lowEquity);
                    if (nodeCopy != null) {
                        nodeCopy.copyFrom(node);
                    }

                    node.lowPos = lowProb;
                    node.lowValue = lowEquity;
                }

                node.highPos = 4194304L;
                node.highValue = blendPair(ownGammonRate, ownPoints, opponentPoints, cubeValue);
            }
        }
    }

    /**
     * Fills n1, and n2 when not null, outside the Crawford game; both sides above 1 point go to
     * fillNode, and the other scores get closed-form segments over the stake weights, both sides
     * at 1 point giving the full line from (0, -1.0) to (1.0, 1.0).
     */
    public final void fillPair(EquityModel n1, EquityModel n2, int ownPoints, int opponentPoints, short cubeValue, long ownGammonRate, long oppGammonRate) {
        if (ownPoints > 1 && opponentPoints > 1) {
            fillNode(n1, n2, ownPoints, opponentPoints, cubeValue, true, ownGammonRate, oppGammonRate);
        } else {
            if (ownPoints == 1 && opponentPoints == 1) {
                n1.highPos = 4194304L;
                n1.highValue = 4194304L;
                n1.lowPos = 0L;
                n1.lowValue = -4194304L;
                if (n2 != null) {
                    n2.copyFrom(n1);
                }
            } else if (cubeValue == 1) {
                int pointsDiff = ownPoints;
                long pair = ownGammonRate;

                if (ownPoints == 1) {
                    pointsDiff = opponentPoints;
                    pair = oppGammonRate;
                }

                n1.lowPos = 0L;
                n1.lowValue = -4194304L;
                n1.highPos = 4194304L;
                n1.highValue = blendSingle(pair, pointsDiff, (short) (cubeValue << 1));
                long equity = singleEquity(pointsDiff - cubeValue);
                long prob = n1.inverseInterpolate(equity);
                if (n2 != null) {
                    n2.copyFrom(n1);
                }

                n1.highPos = prob;
                n1.highValue = equity;
                if (ownPoints == 1) {
                    n1.mirror();
                    if (n2 != null) {
                        n2.mirror();
                    }
                }
            } else if (opponentPoints == 1) {
                n1.lowPos = 0L;
                n1.lowValue = -4194304L;
                n1.highPos = 4194304L;
                n1.highValue = blendSingle(ownGammonRate, ownPoints, (short) (cubeValue << 1));
                if (n2 != null) {
                    n2.copyFrom(n1);
                }
            } else {
                n1.highPos = 4194304L;
                n1.highValue = 4194304L;
                n1.lowPos = 0L;
                n1.lowValue = -blendSingle(oppGammonRate, opponentPoints, cubeValue);
                if (n2 != null) {
                    n2.copyFrom(n1);
                    n2.lowValue = -blendSingle(oppGammonRate, opponentPoints, (short) (cubeValue << 2));
                }
            }
        }
    }

    /**
     * In the Crawford game the cube is ignored: the segment runs from (0, -1.0) to (1.0,
     * blendSingle at cube 1), built for the opponent and mirrored when ownPoints is 1, and n2
     * copies it; otherwise fillPair does the work.
     */
    public final void fillChoice(EquityModel n1, EquityModel n2, int ownPoints, int opponentPoints, short cubeValue, long ownGammonRate, long oppGammonRate, boolean crawfordRule) {
        if (!crawfordRule) {
            fillPair(n1, n2, ownPoints, opponentPoints, cubeValue, ownGammonRate, oppGammonRate);
        } else {
            if (ownPoints == 1) {
                n1.lowPos = 0L;
                n1.lowValue = -4194304L;
                n1.highPos = 4194304L;
                n1.highValue = blendSingle(oppGammonRate, opponentPoints, (short) 1);
                n1.mirror();
            } else {
                n1.lowPos = 0L;
                n1.lowValue = -4194304L;
                n1.highPos = 4194304L;
                n1.highValue = blendSingle(ownGammonRate, ownPoints, (short) 1);
            }

            if (n2 != null) {
                n2.copyFrom(n1);
            }
        }
    }

    /**
     * Maps equityAt's 0 to 1.0 onto -1.0 to +1.0 as 2e - 1; e.g. 0.75 gives 0.5.
     */
    private static final long linearValue(int ownPoints, int opponentPoints) {
        return (equityAt(ownPoints, opponentPoints) << 1) - 4194304L;
    }

    /**
     * Same mapping over weightAt, so singleEquity(0) is 1.0 and singleEquity(1) is 0.
     */
    private static final long singleEquity(int points) {
        return (weightAt(points) << 1) - 4194304L;
    }

    /**
     * gammonRate is a fraction of 1.0; the result moves linearly from the one-cube to the two-cube
     * value, e.g. 0 gives weight0 alone.
     */
    private static final long blendSingle(long gammonRate, int pointsAdvantage, short cubeValue) {
        long weight0 = singleEquity(pointsAdvantage - cubeValue);
        long weight1 = singleEquity(pointsAdvantage - (cubeValue << 1));
        long fWeight = (4194304L - gammonRate);
        long kWeight = gammonRate;
        return (fWeight * weight0 + kWeight * weight1) >> 22;
    }

    /**
     * Weighted like blendSingle but over linearValue with own points lowered by one and two steps;
     * a rate of 1.0 gives valB alone.
     */
    private static final long blendPair(long gammonRate, int ownPoints, int opponentPoints, short points) {
        long valA = linearValue(ownPoints - points, opponentPoints);
        long valB = linearValue(ownPoints - (points << 1), opponentPoints);
        long weightA = (4194304L - gammonRate);
        long weightB = gammonRate;

        long wA = weightA * valA;
        long wB = weightB * valB;
        return (wA + wB) >> 22;
    }

    /**
     * Three-way blend over one, two and three cube steps: 1.0 - gammonRate goes to one step, and
     * gammonRate is split by backgammonRate between two and three; 1 own point returns 1.0 and 1
     * opponent point uses the stake weights instead.
     */
    private final long blendTriple(long gammonRate, long backgammonRate, byte doubledOwnPoints, byte opponentPoints, short cubeValue) {
        if (doubledOwnPoints == 1) {
            return 4194304L;
        }
        if (opponentPoints == 1) {
            return blendTripleStatic(gammonRate, backgammonRate, doubledOwnPoints, cubeValue);
        }
        else {
            long p0 = linearValue(doubledOwnPoints - cubeValue, opponentPoints);
            long p1 = linearValue(doubledOwnPoints - (cubeValue << 1), opponentPoints);
            long p2 = linearValue(doubledOwnPoints - (cubeValue << 1) - cubeValue , opponentPoints); 

            return (4194304L - gammonRate) * p0 + gammonRate * ((4194304L - backgammonRate) * p1 + backgammonRate * p2 >> 22) >> 22;
        }
    }

    // straight single equity from other table
    private static final long blendTripleStatic(long gammonRate, long backgammonRate, int ownPoints, short cubeValue) {
        long g0 = singleEquity(ownPoints - cubeValue);
        long g1 = singleEquity(ownPoints - (cubeValue << 1));
        long g2 = singleEquity(ownPoints - (cubeValue << 1) - cubeValue);

        return (4194304L - gammonRate) * g0 + gammonRate * (((4194304L - backgammonRate) * g1 + (backgammonRate * g2)) >> 22) >> 22;
    }
    
    /**
     * Counterpart of blendTriple for the other side, stepping the opponent's points down and
     * giving a negative value; 1 opponent point returns -1.0.
     */
    private final long negatedBlend(long gammonRate, long backgammonRate, byte ownPoints, byte doubledOpponentPoints, short cubeValue) {
        if (doubledOpponentPoints == 1) {
            return -4194304L;
        }
        if (ownPoints == 1) {
            return -blendTripleStatic(gammonRate, backgammonRate, doubledOpponentPoints, cubeValue);
        }
        
        long i = cubeValue;
        long p0 = linearValue(ownPoints, (int) (doubledOpponentPoints - i));
        long p1 = linearValue(ownPoints, (int) (doubledOpponentPoints - (i << 1)));
        long p2 = linearValue(ownPoints, (int) (doubledOpponentPoints - (i << 1) - i));
        
        return (4194304L - gammonRate) * p0 + gammonRate * ((4194304L - backgammonRate) * p1 + backgammonRate * p2 >> 22) >> 22;
    }

    // weighted blend of the opponent's scores one and two cube steps lower
    private static final long blendGrid(long gammonRate, int ownPoints, int doubledOpponentPoints, short cubeValueFactor) {
        long i = cubeValueFactor;
        long p0 = linearValue(ownPoints, (int) (doubledOpponentPoints - i)); 
        long p1 = linearValue(ownPoints, (int) (doubledOpponentPoints - (i << 1)));

        return (4194304L - gammonRate) * p0 + gammonRate * p1 >> 22;
    }

    /**
     * The other side's blend: -1.0 when the opponent has 1 point, the negated blendSingle on the
     * opponent's points when this side has 1, else blendGrid.
     */
    public static final long blendByte(long gammonRate, byte doubledOwnPoints, byte doubledOpponentPoints, short cubeValueFactor) {
        if (doubledOpponentPoints == 1) {
            return -4194304L;
        } else {
            return doubledOwnPoints == 1
                ? -blendSingle(gammonRate, doubledOpponentPoints, cubeValueFactor)
                : blendGrid(gammonRate, doubledOwnPoints, doubledOpponentPoints, cubeValueFactor);
        }
    }

    /**
     * This side's blend: 1.0 at 1 own point, an inline blendSingle when the opponent has 1, else
     * blendPair.
     */
    public static final long blendCube(long gammonRate, byte ownPoints, byte opponentPoints, byte cubeValueFactor) {
        return ownPoints == 1
            ? 4194304L
            : opponentPoints == 1
            ? (4194304L - gammonRate) * singleEquity(ownPoints - cubeValueFactor) + gammonRate * singleEquity(ownPoints - (cubeValueFactor << 1)) >> 22
            : blendPair(gammonRate, ownPoints, opponentPoints, cubeValueFactor);
    }

    public final void copyFrom(EquityModel other) {
        this.lowPos = other.lowPos;
        this.lowValue = other.lowValue;
        this.highPos = other.highPos;
        this.highValue = other.highValue;
    }

    /**
     * E.g. (0, -1.0) to (1.0, 1.0) at 2097152 gives -4194304 + 8388608 * 2097152 / 4194304 = 0.
     * highPos must differ from lowPos or the long division throws ArithmeticException; products
     * stay near 2^45, well inside a long.
     */
    public final long interpolate(long probability) {
        return this.lowValue + (this.highValue - this.lowValue) * (probability - this.lowPos) / (this.highPos - this.lowPos);
    }

    /**
     * Probability where the line reaches the equity; needs highValue different from lowValue, and
     * the result may lie outside the segment.
     */
    public final long inverseInterpolate(long equity) {
        return this.lowPos + (equity - this.lowValue) * (this.highPos - this.lowPos) / (this.highValue - this.lowValue);
    }

    /**
     * Like interpolate but flat beyond either end.
     */
    public final long clampedValue(long prob) {
        if (prob <= this.lowPos) {
            return this.lowValue;
        }
        return prob >= this.highPos ? this.highValue : this.interpolate(prob);
    }

    /**
     * Swaps viewpoints: positions reflect as 1.0 - p with the ends exchanged, values negate; e.g.
     * (0.2, -0.5) to (0.6, 0.4) becomes (0.4, -0.4) to (0.8, 0.5).
     */
    public final void mirror() {
        long tempPos = this.lowPos;
        this.lowPos = 4194304L - this.highPos;
        this.highPos = 4194304L - tempPos;
        long lowValue = this.lowValue;
        this.lowValue = -this.highValue;
        this.highValue = -lowValue;
    }

    /**
     * A zero score or cube keeps the stored value. Returns false for a score above 25 or a cube
     * not a power of two, after storing the rejected value.
     */
    public final boolean setState(byte ownPoints, byte opponentPoints, byte cubeValue, boolean cubeAvailable, boolean crawfordRule) {
        ownPoints = ownPoints == 0 ? this.ownPoints : ownPoints;
        opponentPoints = opponentPoints == 0 ? this.opponentPoints : opponentPoints;

        // recompute runs only on a change, and a score over 25 returns before the cube is
        // examined.
        if (this.ownPoints != ownPoints || opponentPoints != this.opponentPoints) {
            this.ownPoints = ownPoints;
            this.opponentPoints = opponentPoints;
            if (this.ownPoints > 25 || this.opponentPoints > 25) {
                return false;
            }
            this.recompute();
        }

        // cubeAvailable is stored only together with a new cube value; the test clears the lowest
        // set bit, e.g. 4 & 3 is 0 but 6 & 5 is 4.
        if (cubeValue != 0 && cubeValue != this.cubeValue) {
            this.cubeValue = cubeValue;
            this.cubeAvailable = cubeAvailable;
            byte i = this.cubeValue;
            // the cube value must be a power of two
            if (i == 0 || (i & (i - 1)) != 0) {
                return false;
            }
            this.recompute();
        }

        // Stored on every call that gets this far, without a recompute.
        this.crawfordRule = crawfordRule;

        return true;
    }

    /**
     * Sets the four weights from the score and cube; the non-zero cases rescale values after one,
     * two and three cube steps so the two one-step values land on +1 and -1, then store
     * differences of the scaled values.
     */
    private final void recompute() {
        if (this.ownPoints == 0 && this.opponentPoints == 0) {
            this.weightA = 4194304L;
            this.weightB = 4194304L;
            this.weightC = -4194304L;
            this.weightD = -4194304L;
        } else if (this.ownPoints == 1 && this.opponentPoints == 1) {
            this.weightA = 0L;
            this.weightB = 0L;
            this.weightC = 0L;
            this.weightD = 0L;
        } else if (this.ownPoints == 1) {
            long w1 = 4194304L - weightAt(this.opponentPoints - this.cubeValue);
            long w2 = 4194304L - weightAt(this.opponentPoints - (this.cubeValue << 1));
            long w3 = 4194304L - weightAt(this.opponentPoints - ((this.cubeValue << 1) + this.cubeValue));

            long vals = w1 + 4194304L;
            long avg = vals >> 1;
            long avgDiff = 4194304L - avg;

            long w2_A = w2 - avg;
            long w2_B = w2_A << 22;
            long w3_C = w3 - avg;
            long w3_D = w3_C << 22;

            long d = w2_B / avgDiff;
            long e = w3_D / avgDiff;

            this.weightC = d + 4194304L;
            this.weightD = e - d;
            this.weightA = 0L;
            this.weightB = 0L;
        } else if (this.opponentPoints == 1) {
            long w1 = weightAt(this.ownPoints - this.cubeValue);
            long w2 = weightAt(this.ownPoints - (this.cubeValue << 1));
            long w3 = weightAt(this.ownPoints - ((this.cubeValue << 1) + this.cubeValue));

            long vals = w1 + 0L;
            long avg = vals >> 1;
            long avgDiff = w1 - avg;

            long w2_A = w2 - avg;
            long w2_B = w2_A << 22;
            long w3_C = w3 - avg;
            long w3_D = w3_C << 22;

            long a = w2_B / avgDiff;
            long b = w3_D / avgDiff;

            this.weightC = 0L;
            this.weightD = 0L;
            this.weightA = a - 4194304L;
            this.weightB = b - a;
        } else {
            long a = equityAt(this.ownPoints - this.cubeValue, this.opponentPoints);
            long b = equityAt(this.ownPoints, this.opponentPoints - this.cubeValue);
            long c = equityAt(this.ownPoints - (this.cubeValue << 1), this.opponentPoints);
            long d = equityAt(this.ownPoints, this.opponentPoints - (this.cubeValue << 1));
            long e = equityAt(this.ownPoints - ((this.cubeValue << 1) + this.cubeValue), this.opponentPoints);
            long f = equityAt(this.ownPoints, this.opponentPoints - ((this.cubeValue << 1) + this.cubeValue));

            // avg is the midpoint of a and b and avgDiff half their gap, so a scales to +1 and b
            // to -1; e.g. a 0.8 and b 0.2 give avg 0.5 and avgDiff 0.3, so c 0.9 scales to about
            // 1.333.
            long avg = (a + b) >> 1; // binary shift to exactly half the value
            long avgDiff = a - avg;

            long cAvg = c - avg;
            long cAy = cAvg << 22;
            long cAyAbs = cAy / avgDiff;

            long dAvg = d - avg;
            long dAy = dAvg << 22;
            long dAyAbs = dAy / avgDiff;

            long eAvg = e - avg;
            long eAy = eAvg << 22;
            long eAyAbs = eAy / avgDiff;

            long fAvg = f - avg;
            long fAy = fAvg << 22;
            long fAyAbs = fAy / avgDiff;
            
            // A is c' - 1, B is e' - c', C is d' + 1 and D is f' - d'; in the example above A is
            // about 0.333.
            this.weightB = eAyAbs - cAyAbs;
            this.weightA = cAyAbs - 4194304L;
            this.weightD = fAyAbs - dAyAbs;
            this.weightC = dAyAbs + 4194304L;
        }

    }
}
