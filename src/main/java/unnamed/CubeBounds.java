/*
 * Computes three cube-decision bounds and two flags in 22-bit fixed point, where 1 << 22 stands
 * for 1.0. updateWindow takes each side's pointsLeft and the stake from GameState. updateBounds
 * turns the win and gammon chances into conditional gammon rates and a pair of EquityModel lines.
 * computeCubeBounds reads those lines at the win chance, blends the readings, quantizes them and
 * stores them in the bounds object; updateFlags then compares this object's stored bounds.
 * estimateCubeEquity supplies the blend weights, a fixed value unless the board is a race.
 */
package unnamed;

public final class CubeBounds
{
	public boolean aboveThreshold;
	public boolean belowThreshold;
	/**
	 * Each bound is stored mapped from [-1, 1] into [0, 1]; see the end of computeCubeBounds.
	 */
	private long upperBound;
	private long middleBound;
	private long lowerBound;



	/**
	 * Truncates a 22-bit fixed-point value to four decimal places.
	 */
	public static final long quantize(long input)
	{
		// Example: 0.5 (1 << 21) times 10000, shifted down, gives 5000 ten-thousandths, which maps
		// back to exactly 1 << 21; any finer remainder is dropped.
		return ((((input * 10000) >> 22) << 22) / 10000);
	}

	/**
	 * Weighs the checkers on the bars and on the first five points
	 * of each side of the given board.
	 */
	public static final long evaluateBoard(Board b)
	{
		int positiveSum = 0;
		int negativeSum = 0;

		for (byte i = 1; i < 25; i++) {
			positiveSum += Math.max(b.pointAt(i), 0);
			negativeSum += Math.min(b.pointAt(25 - i), 0);
		}

		// Each side's figure starts from its bar count times 25 and is doubled below; black's
		// counts are negative, so its weight is zero or below.
		negativeSum = 25 * b.pointAt(0);
		positiveSum = 25 * b.pointAt(25);

		int positiveWeight = (positiveSum << 1);
		int negativeWeight = (negativeSum << 1);

		// Home stones are weighted 5 on the edge point down to 1 on the fifth: points 1..5 for
		// white, 24..20 for black. Three white stones on point 1 add 15.
		for (byte i = 0; i < 5; i++) {
			positiveWeight +=
				Math.max(b.pointAt(1 + i), 0) * (5 - i);

			negativeWeight +=
				Math.min(b.pointAt(24 - i), 0) * (5 - i);
		}

		return Math.min(negativeWeight, positiveWeight) / 68451041;
	}

	private static final long estimateCubeEquity(byte ourPosition,
		byte theirPosition, byte lastCube, long ownGammonRate,
		long oppGammonRate, Board b)
	{
		// Fallback used when the position is not a race; in 22-bit fixed point this is about 0.7 of
		// one unit.
		long estimate = 0x2ccccc;

		// For a race, the lines are built with the players swapped and the cube doubled. With r =
		// dPrime / delta in integer division the estimate is 2r / (r + 1), e.g. r = 3 gives 1.5,
		// then scaled by the board weight; delta of 0 gives exactly 1.0.
		if (b.isRace()) {
			EquityModel upper = new EquityModel();
			EquityModel lower = new EquityModel();
			upper.fillPair(upper, lower, theirPosition, ourPosition,
				(short) (lastCube << 1), oppGammonRate, ownGammonRate);
			long crossPoint = Math.min(upper.lowPos, lower.lowPos);

			long dPrime = lower.highValue - upper.highValue;
			long delta = upper.clampedValue(crossPoint) -
				lower.clampedValue(crossPoint);

			if (delta != 0) {
				estimate = (dPrime / delta << 1 << 22) /
					((dPrime / delta) + 1);
				estimate *= evaluateBoard(b) * 254418 >> 22;
				estimate >>= 22;
			} else {
				estimate = (1L << 22);
			}
		}

		return estimate;
	}

	private static final long computeCubeBounds(
		EquityModel upper, EquityModel hull, long upperWindow,
		long ownGammonRate, long oppGammonRate, byte lastCube, boolean m,
		byte ourPosition, byte theirPosition, long divisor,
		Board b, CubeBounds bounds)
	{
		long pCrossPt;

		// With a cube of 1, a best-case line runs from 0 to 1.0. upperValue and lowerValue come
		// from lines joining upper's low or high end to that line's other end, and midValue comes
		// from upper itself, or from such a spliced line when upperWindow lies outside upper's
		// range.
		if (lastCube == 1) {
			EquityModel bestCaseline = new EquityModel();
			EquityModel across = new EquityModel();
			long upperValue;
			long lowerValue;
			long midValue;

			bestCaseline.lowPos = 0;
			bestCaseline.lowValue = EquityModel.blendByte(oppGammonRate,
				ourPosition, theirPosition, lastCube);
			bestCaseline.highPos = (1L << 22);
			bestCaseline.highValue = EquityModel.blendCube(ownGammonRate,
				ourPosition, theirPosition, lastCube);

			upperValue = 0;

			if (upperWindow >= upper.lowPos) {
				across.copyFrom(bestCaseline);
				across.lowPos = upper.lowPos;
				across.lowValue = upper.lowValue;
				upperValue = across.interpolate(upperWindow);
			}

			lowerValue = 0;

			if (upperWindow <= upper.highPos) {
				across.copyFrom(bestCaseline);
				across.highPos = upper.highPos;
				across.highValue = upper.highValue;
				lowerValue = across.interpolate(upperWindow);
			}

			if (upperWindow > upper.highPos) {
				across.copyFrom(bestCaseline);
				across.lowPos = upper.highPos;
				across.lowValue = upper.highValue;
				lowerValue = midValue = across.interpolate(upperWindow);
			} else if (upperWindow < upper.lowPos) {
				across.copyFrom(bestCaseline);
				across.highPos = upper.lowPos;
				across.highValue = upper.lowValue;
				upperValue = midValue = across.interpolate(upperWindow);
			} else {
				midValue = upper.interpolate(upperWindow);
			}

			// The whole sum is shifted by 22: divisor weights midValue and the remainder is split
			// evenly between lowerValue and upperValue.
			pCrossPt = ((divisor * midValue) +
				(((1L << 22) - divisor) >> 1) *
				(lowerValue + upperValue) >> 22);
		} else {
			// Otherwise upper is extended to 1.0 with the cube-level value, which changes the
			// caller's object, and its readings are blended by crossWeight.
			upper.highPos = (1L << 22);
			upper.highValue = EquityModel.blendCube(ownGammonRate,
				ourPosition, theirPosition, lastCube);
			long secondLower = upper.interpolate(upperWindow);
			long firstUpper;

			if (upperWindow <= upper.highPos) {
				firstUpper = upper.interpolate(upperWindow);
			} else {
				upper.lowPos = upper.highPos;
				upper.lowValue = upper.highValue;
				firstUpper = upper.interpolate(upperWindow);
			}

			long crossWeight = estimateCubeEquity(ourPosition,
				theirPosition, lastCube, ownGammonRate,
				oppGammonRate, b);
			pCrossPt = ((crossWeight * firstUpper) +
				((1L << 22) - crossWeight) * secondLower >> 22);
		}

		// hullLine is anchored at 0 with the value for a doubled cube; below hull's low end the
		// redoubled reading comes from the segment joining that anchor to hull's low point.
		EquityModel hullLine = new EquityModel();
		hullLine.copyFrom(hull);
		hullLine.lowPos = 0;
		hullLine.lowValue = EquityModel.blendByte(oppGammonRate,
			ourPosition, theirPosition, (short) (lastCube << 1));

		long uCurrentCube = hullLine.interpolate(upperWindow);
		long uRedoubledCube;

		if (upperWindow < hull.lowPos) {
			hullLine.highPos = hull.lowPos;
			hullLine.highValue = hull.lowValue;
			uRedoubledCube = hullLine.interpolate(upperWindow);
		} else {
			uRedoubledCube = hull.interpolate(upperWindow);
		}

		pCrossPt = quantize(pCrossPt);
		long cubeWeight = estimateCubeEquity(ourPosition, theirPosition,
			lastCube, ownGammonRate, oppGammonRate, b);
		// If twice lastCube reaches ourPosition, the redoubled reading is used as it is; otherwise
		// it is blended with the current-cube reading by cubeWeight.
		uCurrentCube = quantize(
			(lastCube << 1) >= ourPosition ?
			(uRedoubledCube) : ((uRedoubledCube *
			cubeWeight +
			(((1L << 22) - cubeWeight) *
			uCurrentCube)) >> 22));
		upperWindow = quantize(upper.highValue);

		// The addition happens before the shift, so a value of 0 is stored as 1 << 21 and 1.0 as
		// 1.0. A null bounds stores nothing.
		if (bounds != null) {
			bounds.lowerBound = pCrossPt + (1L << 22) >> 1;
			bounds.middleBound = uCurrentCube + (1L << 22) >> 1;
			bounds.upperBound = upperWindow + (1L << 22) >> 1;
		}

		if (uCurrentCube >= upperWindow) {
			return Math.max(pCrossPt, upperWindow);
		} else {
			return Math.max(uCurrentCube, pCrossPt);
		}
	}

	/**
	 * Sets the upper and lower bounds of the cube action double window.
	 */
	public final void updateBounds(CubeBounds bounds, Board b,
		long[] boardEvalValues, byte ourPosition, byte theirPosition,
		byte lastCube, boolean m)
	{
		long ownGammonRate;
		long oppGammonRate;

		// Only indices 0, 1 and 3 of boardEvalValues are read, each as a fraction of 1 << 22.
		long winChance = boardEvalValues[0];
		long winGammon = boardEvalValues[1];
		long loseChance = (1L << 22) - winChance;
		long loseGammon = boardEvalValues[3];

		// Guarded so a zero denominator yields 0 instead of an ArithmeticException; the same guard
		// follows for ownGammonRate.
		oppGammonRate = loseChance > 0 ?
			(loseGammon << 22) / loseChance : 0;

		ownGammonRate = winChance > 0 ?
			(winGammon << 22) / winChance : 0;

		EquityModel upperEquityModel = new EquityModel();
		EquityModel lowerEquityModel = new EquityModel();
		upperEquityModel.fillPair(upperEquityModel, lowerEquityModel,
			ourPosition, theirPosition, lastCube, ownGammonRate,
			oppGammonRate);

		// The lines are read at winChance, and the results go into the bounds argument, which need
		// not be this object.
		computeCubeBounds(upperEquityModel, lowerEquityModel,
			winChance, ownGammonRate, oppGammonRate, lastCube,
			true, ourPosition, theirPosition, 2726297L,
			b, bounds);
	}

	private final void updateFlags(long[] boardEvalValues)
	{
		// Reads this object's own bounds, so updateWindow's flags reflect its updateBounds call
		// only when bounds is this object.
		belowThreshold = middleBound < upperBound;

		if (belowThreshold) {
			aboveThreshold = middleBound >= lowerBound;
		} else {
			// When middle is not below upper, aboveThreshold holds if boardEvalValues[1] is zero
			// or upper exceeds lower.
			aboveThreshold = (boardEvalValues[1] == 0) ||
				(upperBound > lowerBound);
		}
	}

	/**
	 * Sets the windows and the cube flags for the current board state.
	 */
	public final void updateWindow(CubeBounds bounds,
		long[] boardEvalValues, Board b, boolean turn,
		GameState gameState)
	{
		// turn picks whose pointsLeft counts as ours; the stake serves as lastCube.
		updateBounds(bounds, b, boardEvalValues,
			turn ? gameState.pointsLeftA : gameState.pointsLeftB,
			turn ? gameState.pointsLeftB : gameState.pointsLeftA,
			gameState.stake, true);

		updateFlags(boardEvalValues);
	}
}
