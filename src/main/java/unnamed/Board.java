/*
 * Holds a backgammon position as 26 signed counts plus the side to move, and lists that side's
 * candidate plays for a roll. findMoves orders the dice and passes a copy of the board to
 * generateMoves. generateMoves grows a tree of sequences that start with the larger die, using
 * legalMoves and the recursive expandMoves, then addSpecialMoves adds smaller-die-first and
 * bear-off combinations; every candidate, complete or partial, goes to one MoveFilter. expandMoves
 * changes points while it recurses and restores them before returning, so findMoves leaves the
 * board as it found it. White (positive counts, turn 1) moves toward point 1 and black toward
 * point 24.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Represents a backgammon board state. P:1..24 are navigation points,
 * and P:0 and P:25 are black's and white's bar.
 */
public final class Board
{
	/**
	 * navigation points: the value is the number of white stones if N > 0,
	 * or abs(N) is the number of black stones if N < 0. N = 0 if there are
	 * no stones at a particular navigation point.
	 */
	public byte[] points = new byte[26];
	/**
	 * Side to move: 1 for white, -1 for black; it is also the signed unit that applyMove and
	 * expandMoves add to or take from a point.
	 */
	public byte turn = 1;

	/**
	 * Starting layout, copied into each board built with the no-argument constructor.
	 */
	private static final byte[] initialPoints;
	
	static {
		initialPoints = new byte[26];
		
		initialPoints[1] = -2;
		initialPoints[6] = 5;
		initialPoints[8] = 3;
		initialPoints[12] = -5;
		initialPoints[13] = 5;
		initialPoints[17] = -3;
		initialPoints[19] = -5;
		initialPoints[24] = 2;
	}
	
	public Board()
	{
		System.arraycopy(initialPoints, 0, points, 0, initialPoints.length);
	}

	public Board(Board b)
	{
		this(b, false);
	}

	public Board(byte[] points)
	{
		// Keeps the caller's array itself, so later changes on either side show in both; turn
		// stays 1.
		this.points = points;
	}

	public Board(Board b, boolean mirror)
	{
		// With mirror set, colours and direction are swapped through mirrorFrom; otherwise this is
		// an exact copy that includes turn.
		if (mirror) {
			mirrorFrom(b);
		} else {
			System.arraycopy(b.points, 0, points, 0, b.points.length);
			turn = b.turn;
		}
	}

	public final void mirrorFrom(Board b)
	{
		// Point i takes the negated count of point 25 - i, so the bars swap as well: 5 white
		// stones on 6 become -5 (black) on 19.
		for (int i = 0; i <= 25; i++)
			points[i] = (byte) -b.points[25 - i];
		turn = (byte) -b.turn;
	}

	public final byte pointAt(int n)
	{
		return points[n];
	}

	/**
	 * Plays the (from, to) pairs of seq in order; the boolean only decides whether the side to
	 * move flips afterwards, while the field turn supplies the mover's sign.
	 */
	public final void applyMove(MoveSequence seq, boolean turn)
	{
		byte[] pointData = seq.steps;
		byte target;

		for (byte i = 0; i < seq.moveCount(); i++) {
			target = pointData[(i << 1) + 1];
			points[pointData[i << 1]] -= this.turn;
			// A destination of 0 is a bear-off, so the stone is added nowhere.
			if (target != 0) {
				// A lone opposing stone is hit: it goes to its owner's bar (black's bar 0 gains
				// -1, white's bar 25 gains +1) and the point becomes one stone of the mover.
				if (points[target] == -this.turn) {
					if (this.turn == 1) {
						points[0]--;
					} else {
						points[25]++;
					}
					points[target] = this.turn;
				} else points[target] += this.turn;
			}
		}

		if (turn)
			this.turn = (byte) -this.turn;
	}

	/**
	 * Returns 3, 4 or 5 when white has no stones left, 0, 1 or 2 when black has none, and -1
	 * otherwise; within each triple, the outer value needs the other side to hold all 15 stones
	 * with flag set, the middle value just the 15.
	 */
	public final byte gameResult()
	{
		byte total = 0;
		byte otherTotal = 0;
		// flag ends as set by the last non-empty point scanned: with no white stones it is 1
		// exactly when a black stone sits on 0..6, and with no black stones it is 1 exactly when
		// white's highest point is above 18. Example: white gone, black holding all 15 with one on
		// point 3, gives 5.
		byte flag = 0;

		for (int i = 0; i < 26; i++) {
			if (points[i] > 0) {
				total += points[i];
				flag = (byte) (i > 18 ? 1 : 0);
			} else if (points[i] < 0) {
				otherTotal -= points[i];
				if (i < 7) flag = 1;
			}
		}

		if (total == 0) {
			if ((flag != 0) && (otherTotal == 15)) return 5;
			if (otherTotal == 15) return 4;
			return 3;
		}

		if (otherTotal == 0) {
			if ((flag != 0) && (total == 15)) return 0;
			if (total == 15) return 1;
			return 2;
		}

		return -1;
	}

	/**
	 * Lists single-die moves for the side to move as {from, to} byte pairs, with 0 as the bear-off
	 * destination. Bars are scanned like other points, so entering from 25 (white) or 0 (black)
	 * comes out of the same loop.
	 */
	public final Vector legalMoves(byte die, byte lowerBound, boolean bearOff)
	{
		Vector vec = new Vector();

		for (byte i = 0; i <= 25; i++) {
			// lowerBound is set only for doubles: white then takes sources at or below it and
			// black at or above, so a later stone of a double never starts ahead of an earlier one
			// and one play is not produced in several orders.
			if (lowerBound != -1) {
				if ((turn == 1) && (i > lowerBound)) {
					break;
				} else if ((turn == -1) && (i < lowerBound)) {
					continue;
				}
			}

			if ((points[i] * turn) > 0) {
				byte dir = (byte) (i - die * turn);

				if (dir < 1 || dir > 24) continue;
				// Only a point holding two or more opposing stones blocks; e.g. white on 13 with a
				// 5 reaches 8 unless 8 holds -2 or fewer.
				if ((points[dir] == 0) || (points[dir] == -turn) ||
					((points[dir] * turn) > 0))
				{
					vec.addElement(new byte[]{ i, dir });
				}
			}
		}

		if (bearOff) {

			if (turn == 1) {

				// An exact bear-off from point die returns at once, together with the board moves
				// already found.
				if (points[die] > 0) {
					vec.addElement(new byte[]{ die, 0 });
					return vec;
				}

				// Otherwise only the highest occupied home point may bear off, and only if the die
				// covers its distance: a 6 with white's highest stone on 4 bears off from 4.
				for (byte i = 6; i >= 1; i--) {
					if (points[i] > 0) {
						if (die >= i) vec.addElement(new byte[]{ i, 0 });
						break;
					}
				}

			} else {

				// Black's counterpart: the exact point is 25 - die, and home is scanned from 19
				// upward with distance 25 - i.
				if (points[25 - die] < 0) {
					vec.addElement(new byte[]{ (byte) (25 - die), 0 });
					return vec;
				}

				for (byte i = 19; i <= 24; i++) {
					if (points[i] < 0) {
						if (die >= 25 - i)
							vec.addElement(new byte[]{ i, 0 });
						break;
					}
				}
			}
		}

		return vec;
	}

	/**
	 * Depth-first: applies the last step of seq to this board, then extends seq with every legal
	 * move for dice[depth]; depth equal to dice.length means every die is used. outside is passed
	 * by value, so each branch counts its own stones still outside home.
	 */
	private final void expandMoves(MoveSequence seq, MoveFilter res,
		byte[] dice, byte depth, byte outside, Board before)
	{
		if (dice.length == depth) {
			res.addMove(seq, dice, before);
			return;
		}

		// Snapshot restored at the end, since each caller up the recursion expects the board
		// unchanged.
		byte[] prev = new byte[points.length];

		System.arraycopy(points, 0, prev, 0, points.length);
		byte[] lastStep = seq.lastStep();

		points[lastStep[0]] -= turn;

		if (lastStep[1] != 0) {
			points[lastStep[1]] = ((points[lastStep[1]] * turn) == -1) ?
				turn : (byte) (points[lastStep[1]] + turn);
		}

		// A step from outside home (above 6 for white, below 19 for black) into it lowers outside;
		// bear-offs are allowed once it reaches 0.
		if ((lastStep[0] > 6) && (lastStep[1] <= 6) &&
			(turn == 1))
		{
			outside--;
		} else if ((lastStep[0] < 19) && (lastStep[1] >= 19) &&
			(turn == -1))
		{
			outside--;
		}

		Vector moves = legalMoves(dice[depth], (dice[0] == dice[1]) ?
			lastStep[0] : (byte) -1, outside == 0);
		Enumeration en = moves.elements();

		while (en.hasMoreElements()) {
			MoveSequence next = new MoveSequence(seq);
			byte[] step = (byte[]) en.nextElement();
			next.addStep(step[0], step[1]);
			expandMoves(next, res, dice, (byte) (depth + 1),outside
				, before);
		}

		// The partial sequence is offered too, covering plays where no further die can be used.
		res.addMove(seq, dice, before);

		System.arraycopy(prev, 0, points, 0, points.length);
	}

	/**
	 * Supplies plays the main tree cannot reach because it always starts with dice[0], the larger
	 * die: entering or moving with dice[1] first, optionally followed by dice[0], and two-step
	 * bear-offs. Doubles need none of this.
	 */
	private final void addSpecialMoves(MoveFilter res, byte[] dice, byte outside)
	{
		if (dice[0] == dice[1]) return;

		if ((turn == 1) && (points[25] > 0)) {
			byte point1 = (byte) (25 - dice[1]);
			// A value of -1 or more admits an empty point, a white point or a black blot.
			if (points[point1] >= -1) {
				MoveSequence seq1 = new MoveSequence();
				seq1.addStep((byte) 25, point1);
				res.addMove(seq1, dice, this);
			}

			byte point12 = (byte) (point1 - dice[0]);

			if (((points[point1] == 0) || (points[point1] == -1)) &&
				(points[point12] >= -1))
			{
				MoveSequence seq1 = new MoveSequence();
				seq1.addStep((byte) 25, point1);
				seq1.addStep(point1, point12);
				res.addMove(seq1, dice, this);
			}
		}

		// Black's counterpart: enters on point dice[1] and may continue to dice[1] + dice[0].
		if ((turn == -1) && (points[0] < 0)) {
			if (points[dice[1]] <= 1) {
				MoveSequence seq1 = new MoveSequence();
				seq1.addStep((byte) 0, dice[1]);
				res.addMove(seq1, dice, this);
			}

			byte point2 = (byte) (dice[1] + dice[0]);

			if (((points[dice[1]] == 0) || (points[dice[1]] == 1)) &&
				(points[point2] <= 1))
			{
				MoveSequence seq1 = new MoveSequence();
				seq1.addStep((byte) 0, dice[1]);
				seq1.addStep(dice[1], point2);
				res.addMove(seq1, dice, this);
			}
		}

		byte sum = (byte) (dice[0] + dice[1]);

		for (byte i = 0; i < 25; i++) {
			if ((points[i] * turn) > 0) {
				byte dest = (byte) (i - (turn * dice[1]));

				// A smaller-die bear-off needs every stone home, and for white is refused while a
				// white stone sits on a point between the source and 6.
				if (((dest <= 0) || (dest >= 25)) && (outside == 0)) {
					boolean ok = true;

					if (dest < 0) {
						for (byte j = 6; j > i; j--) {
							if (points[j] > 0) ok = false;
						}
					} else if (dest > 25) {
						for (byte j = 19; j < i; j++) {
							if (points[j] < 0) ok = false;
						}
					}

					if (ok) {
						MoveSequence seq1 = new MoveSequence();
						seq1.addStep(i, (byte) 0);
						res.addMove(seq1, dice, this);
					}
				}

				if ((dest > 0) && (dest < 25)) {
					if ((points[dest] * turn) >= -1) {
						MoveSequence seq1 = new MoveSequence();
						seq1.addStep(i, dest);
						res.addMove(seq1, dice, this);
					}

					// destination after moving both dice, clamped to the bars
					byte farDest;

					if ((farDest = (byte) (i - (turn * sum))) > 25) {
						farDest = 25;
					} else if (farDest < 0) {
						farDest = 0;
					}

					// farDest is the landing point for both dice; when clamped to a bar it counts
					// as a bear-off and needs every stone home.
					if (((farDest > 0) && (farDest < 25)) || (outside == 0)) {
						if (((points[farDest] * turn) >= -1) ||
							(farDest == 0) || (farDest == 25))
						{
							if ((points[dest] * turn) >= -1) {
								boolean ok = true;

								// For a two-step bear-off no own stone may remain on a point above
								// dest for white (below dest for black), the mover's own point
								// excepted, where the j == i threshold allows its one stone.
								if ((farDest == 0) || (farDest == 25)) {
									byte target;

									if ((target = (byte) (i - (turn * sum))) > 25) {
										for (byte j = 19; j < dest; j++) {
											if (pointAt(j) < (byte)
												((j == i) ? -1 : 0))
											{
												ok = false;
											}
										}
									}

									if (target < 0) {
										for (byte j = (byte) (dest + 1);
											j <= 6; j++)
										{
											if (pointAt(j) > ((j == i) ? 1 : 0))
												ok = false;
										}
									}
								}

								if (ok) {
									MoveSequence seq1 = new MoveSequence();
									seq1.addStep(i, dest);
									seq1.addStep(dest, (byte) ((farDest == 25) ?
										0 : farDest));
									res.addMove(seq1, dice, this);
								}
							}
						}
					}
				}
			}
		}

		// With exactly one stone outside, tries bringing a lone stone home with the smaller die
		// and then bearing off with the larger; once a landing point is open the method returns,
		// whether or not a play was added.
		if (outside == 1) {
			for (byte i = 7; i < 19; i++) {
				if (points[i] == turn) {
					byte dest = (byte) (i - (turn * dice[1]));

					if ((turn == 1) && (dest <= 6) &&
						(points[dest] >= -1))
					{
						byte depth = 6;
						byte f = -1;
						// f is the point to bear off from: point dice[0] if it is occupied or just
						// reached, otherwise the highest occupied or reached home point; any stone
						// above dice[0] leaves the larger die unable to bear off, so nothing is
						// added.
						f = (points[dice[0]] <= 0 && dest != dice[0])
							? (byte) -1 : dice[0];
						while ((depth >= 1) && (f == -1)) {
							if ((points[depth] > 0) && (dice[0] < depth))
								return;
							if ((points[depth] > 0) || dest == depth)
								f = depth;
							depth--;
						}

						if ((f != -1) && (f <= dice[0])) {
							MoveSequence seq1 = new MoveSequence();
							seq1.addStep(i, dest);
							seq1.addStep((byte) f, (byte) 0);
							res.addMove(seq1, dice, this);
						}
						return;
					} else if ((turn == -1) &&
						(dest >= 19) && (points[dest] <= 1))
					{
						byte depth = 19;
						byte f = -1;
						f = (points[25 - dice[0]] >= 0) && (25 - dest != dice[0]) ?
							(byte) -1 : (byte) (25 - dice[0]);
						while ((depth <= 24) && (f == -1)) {
							if ((points[depth] < 0) && (25 - dice[0] > depth))
								return;
							if ((points[depth] < 0) || 25 - dest == depth)
								f = depth;
							depth++;
						}

						if ((f != -1) && (25 - f <= dice[0])) {
							MoveSequence seq1 = new MoveSequence();
							seq1.addStep(i, dest);
							seq1.addStep((byte) f, (byte) 0);
							res.addMove(seq1, dice, this);
						}
						return;
					}
				}
			}
		}
	}

	/**
	 * Counts the mover's stones outside home, its bar included, then starts the tree from every
	 * dice[0] move before adding the special cases.
	 */
	private final MoveFilter generateMoves(byte[] dice, Board before)
	{
		byte outside = 0;

		for (byte i = 0; i <= 25; i++) {
			if ((i > 6) && (turn == 1) && (points[i] > 0)) {
				outside += points[i];
			} else if ((i < 19) && (turn == -1) && (points[i] < 0)) {
				outside -= points[i];
			}
		}

		MoveFilter res = new MoveFilter((dice[0] == dice[1]) ? 300 : 50);

		Vector moves = legalMoves(dice[0], (byte) -1, outside == 0);
		Enumeration en = moves.elements();

		while (en.hasMoreElements()) {
			byte[] p = (byte[]) en.nextElement();
			MoveSequence seq = new MoveSequence();
			seq.addStep(p[0], p[1]);
			expandMoves(seq, res, dice, (byte) 1, outside, before);
		}

		addSpecialMoves(res, dice, outside);
		return res;
	}

	/**
	 * The copy b is the before board handed to addMove by expandMoves. A double becomes four equal
	 * dice ({4,4} gives {4,4,4,4}); otherwise the larger die goes first ({3,5} gives {5,3}), which
	 * addSpecialMoves relies on.
	 */
	public final MoveFilter findMoves(byte[] dice)
	{
		byte[] d = dice;
		Board b = new Board(this);

		if (dice[0] == dice[1]) {
			d = new byte[]{ dice[0], dice[0], dice[0], dice[0] };
		} else if (dice[1] > dice[0]) {
			d = new byte[2];
			d[0] = dice[1];
			d[1] = dice[0];
		}

		return generateMoves(d, b);
	}

	public final void copyFrom(Board b)
	{
		System.arraycopy(b.points, 0, points, 0, points.length);
		turn = b.turn;
	}

	/**
	 * True when every black stone sits on a higher index than white's highest stone: white topping
	 * out at 12 with black only on 13..24 gives true, and a black stone on 12 gives false. With no
	 * white stone the scan stops at 0.
	 */
	public final boolean isRace()
	{
		int highestPoint;

		for (highestPoint = 25; highestPoint > 0; highestPoint--)
			if (points[highestPoint] > 0) break;

		for (int i = highestPoint; i >= 0; i--)
			if (points[i] < 0) return false;
		return true;
	}
}
