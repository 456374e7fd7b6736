/*
 * Holds one backgammon match: board, two controllers, dice, cube stake, the points each side still
 * needs and the Crawford flags, with the static current pointing at the active match. A turn
 * begins in startTurn, and the controller on turn reports its move through applyMove. applyMove
 * either rolls the next dice, saves the position and hands control to the controller picked by the
 * board's turn, or scores the finished game and calls finishGame. Cube and resignation offers go
 * to the opponent through offerDouble and offerResignation and come back through answerDouble and
 * answerResignation. saveGame writes the match to the BgResume record store, and the no-argument
 * constructor reads it back, so their byte layouts must stay in step.
 */
package unnamed;

import java.util.Random;
import java.util.Timer;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import se.melterel.bg.Backgammon;

public final class GameState {
	public Board board;
	public Board previousBoard;	// board at start of players turn
	public GameController[] players;
	/**
	 * Active match used by the static methods and by countHumans; set by the new-match constructor
	 * and by a successful restore, and cleared by the quit command.
	 */
	public static GameState current;
	/**
	 * Set from a saved record by the restore constructor; startTurn uses it instead of an opening
	 * roll and then clears it.
	 */
	public byte[] presetDice;	// optional dice roll
	public byte[] dice;	// dice of the current turn
	public byte matchLength;
	/**
	 * Points side A still needs; A is the side with turn 1, and its wins (results 3 to 5) subtract
	 * here. Starts at the match length, or at 0 in a one-point match, and may go below 0.
	 */
	public byte pointsLeftA;
	public byte pointsLeftB;
	/**
	 * Cube value: 1 at the start of each game and doubled on each accepted double; canDouble stops
	 * offers once it reaches 64.
	 */
	public byte stake;
	/**
	 * After an accepted double, true when the doubler was the side whose turn is not 1; canDouble
	 * compares it with the side on turn, so only the side that took the cube may redouble.
	 */
	public boolean cubeOffered;
	/**
	 * crawford marks the current game as the Crawford game, with doubling off; crawfordUsed limits
	 * the match to one such game.
	 */
	public boolean crawford;
	public boolean crawfordUsed;
	private static final Random random = new Random();

	public static final byte[] rollDice() {
		// The absolute remainder is 0..5, so each die is 1..6.
		final byte dice1 = (byte) (Math.abs(random.nextInt() % 6) + 1);
		final byte dice2 = (byte) (Math.abs(random.nextInt() % 6) + 1);
		return new byte[] {dice1, dice2};
	}
	
	public static final byte countHumans() {
		// Counts controllers that aren't ComputerPlayer, giving 0, 1 or 2; statistics are saved
		// only when it is 1.
		return (byte) (2 - (current.players[0] instanceof ComputerPlayer ? 1 : 0) - (current.players[1] instanceof ComputerPlayer ? 1 : 0));
	}
	
	public final boolean canDouble() {
		// can't double until opponent accepted earlier double
		if (matchLength != 1 && !crawford && (stake == 1 || (board.turn == 1) == cubeOffered) && stake < 64) {
			return true;
		}
		return false;
	}
	
	/**
	 * Copy seen from the other side: the board is copied with the flag set, the points-left values
	 * swap and cubeOffered flips. HumanPlayer hands it to the engine when checking a move. Players
	 * and crawfordUsed are not copied, and dice is the same array object.
	 */
	public GameState(GameState g) {
		this.board = new Board(g.board, true);
		this.pointsLeftA = g.pointsLeftB;
		this.pointsLeftB = g.pointsLeftA;
		this.stake = g.stake;
		this.crawford = g.crawford;
		this.cubeOffered = !g.cubeOffered;
		this.matchLength = g.matchLength;
		this.dice = g.dice;
	}

	public GameState(MIDlet midlet, GameController player1, GameController player2, byte length) {
		current = this;
		this.board = new Board();
		this.players = new GameController[] {player1, player2};
		this.matchLength = length;
		this.stake = 1;
		this.crawford = false;
		// A one-point match starts both sides at 0, so any result takes them to 0 or below, and
		// finishGame ends the match either way.
		if (matchLength == 1) {
			this.pointsLeftA = this.pointsLeftB = 0;
		} else {
			this.pointsLeftA = this.pointsLeftB = length;
		}
	}
	
	public final void showMenu() {
		Backgammon.display.setCurrent(BoardCanvas.getInstance());
	}
	
	public final void startTurn() {
		Backgammon.display.setCurrent(BoardCanvas.getInstance());
		dice = presetDice;
		// A preset roll from a restored game is used as is, and the turn stays as saved. Otherwise
		// the opening roll is repeated until the dice differ, and dice[0] < dice[1] gives turn -1
		// (e.g. 2 and 5); in all other cases the board's turn is kept.
		if (presetDice == null) {
			while (dice == null || dice[0] == dice[1]) {	// make sure first move is with different dice (find out who starts)
				dice = rollDice();
			}
			if (dice[0] < dice[1]) {
				board.turn = -1;
			}
		}
		// Animation kind 1 for a fresh opening roll, 3 for resumed dice; clearing presetDice keeps
		// later turns from reusing it.
		BoardCanvas.getInstance().pendingAnimation = (byte) (presetDice == null ? 1 : 3);
		presetDice = null;
		BoardCanvas.showBoard(board);
		// Snapshot at the start of the turn; applyMove passes it on so the next controller can
		// replay this move.
		previousBoard = new Board(board);
	}
	
	public static final void offerDouble() {
		// The offer goes to the opponent of the side on turn: players[1] when turn is 1, while
		// that side plays with players[0].
		current.players[current.board.turn == 1 ? 1 : 0].offerDouble(current.board, current);
	}
	
	public static final void offerResignation(byte level) {
		current.players[current.board.turn == 1 ? 1 : 0].offerResignation(current.board, current, level);
	}
	
	public static final void answerDouble(boolean accept) {
		if (accept) {
			current.stake *= 2;
			// Records which side doubled, so canDouble lets only the other side redouble.
			current.cubeOffered = current.board.turn != 1;
			BoardCanvas.getInstance().pendingAnimation = 1;
			BoardCanvas.setMessage(Backgammon.languageStrings[37]);
			new Timer().schedule(new RepaintTask(), 3000);
		} else {
			BoardCanvas.setMessage(null);
			// A decline with turn 1 means the doubling side A wins the current stake. Example:
			// stake 4 takes 4 off pointsLeftA and ends the game with result 3, a single win for A.
			if (current.board.turn == 1) {
				current.pointsLeftA -= current.stake;
				if (countHumans() == 1) {
					BgStats.save(false, false, current.stake, 0);
				}
			} else {
				current.pointsLeftB -= current.stake;
				if (countHumans() == 1) {
					BgStats.save(false, false, 0, current.stake);
				}
			}
			current.finishGame(current.board.turn == 1 ? 3 : 2);
		}
	}

	/**
	 * result runs from 0 to 5: 3, 4 and 5 are wins for side A, and 2, 1 and 0 are wins for side B;
	 * 3 and 2 are single, 4 and 1 gammon, 5 and 0 backgammon, as applyMove scores them. Points are
	 * already deducted when this is called.
	 */
	public final void finishGame(int result) {
		boolean matchOver = false;
		if (matchLength == 1) {
			matchOver = true;
			if (countHumans() == 1) {
				BgStats.save(result >= 3, result <= 2, 0, 0);
			}
		} else {
			// Runs after the deduction: ending the Crawford game marks it used; otherwise a side
			// at exactly 1 point left makes the next game the Crawford game. Example: in a match
			// of 5, A wins 4 points, pointsLeftA becomes 1, and crawford is set.
			if (crawford) {
				crawfordUsed = true;
				crawford = false;
			} else if (!crawfordUsed && (pointsLeftA == 1 || pointsLeftB == 1)) {
				crawford = true;
			}
			if (pointsLeftA <= 0) {
				matchOver = true;
				if (countHumans() == 1) {
					BgStats.save(true, false, 0, 0);
				}
			}
			if (pointsLeftB <= 0) {
				matchOver = true;
				if (countHumans() == 1) {
					BgStats.save(false, true, 0, 0);
				}
			}
		}
		// The message is winner text, then match-over or continuing text, then a gammon or
		// backgammon suffix, then the points won per side. Example: match 5 with pointsLeftA 1 and
		// pointsLeftB 3 shows 4:2(5).
		String result2 = Backgammon.languageStrings[41] + (matchOver ? Backgammon.languageStrings[42] : Backgammon.languageStrings[43]);
		if (result >= 3) {
			result2 = Backgammon.languageStrings[39] + result2;
		} else {
			result2 = Backgammon.languageStrings[40] + result2;
		}
		if (result == 5 || result == 0) {
			result2 += Backgammon.languageStrings[44];
		} else if (result == 4 || result == 1) {
			result2 += Backgammon.languageStrings[45];
		}
		if (matchLength != 1) {
			result2 += ". " + Backgammon.languageStrings[46] + (matchLength - pointsLeftA) + ":" + (matchLength - pointsLeftB)+ "(" + matchLength + ")";
		} else {
			result2 += ".";
		}
		GameCanvas cvs = null;
		if (matchOver) {
			try {
				// Removing the resume record keeps a finished match from being restored; a missing
				// store throws, and that is ignored.
				RecordStore.deleteRecordStore("BgResume");
			} catch (Exception e) {
			}
			Backgammon.getInstance().restart();
			GameCanvas.setGame(null);
			cvs = Backgammon.getCanvas();
		} else {
			// Next game of the match: the cube goes back to 1, the board is fresh, and the dice
			// are cleared before the repaint.
			stake = 1;
			BoardCanvas.setDice(null);
			current.board = new Board();
			BoardCanvas.getInstance().serviceRepaints();
			BoardCanvas.getInstance().pendingAnimation = 2;
		}
		BoardCanvas.setMessage(result2);
		new Timer().schedule(new RepaintTask(cvs), 3000);
	}
	
	/**
	 * level is 1, 2 or 3 for a single, gammon or backgammon. On acceptance the resigning side,
	 * which is the one not on turn, loses stake*level points.
	 * For example, stake 4 and level 2 take 8 points.
	 */
	public static final void answerResignation(boolean accept, byte level) {
		// The repaint is scheduled first, for acceptance and rejection alike.
		new Timer().schedule(new RepaintTask(), 3000);
		if (accept) {
			BoardCanvas.setMessage(Backgammon.languageStrings[47]);
			if (current.board.turn == 1) {
				current.pointsLeftB -= (current.stake * level);
				if (countHumans() == 1) {
					BgStats.save(false, false, 0, (current.stake * level));
				}
			} else {
				current.pointsLeftA -= (current.stake * level);
				if (countHumans() == 1) {
					BgStats.save(false, false, (current.stake * level), 0);
				}
			}
			// With turn 1 the final result is 3 - level, so B wins at levels 2, 1 and 0;
			// otherwise it is 2 + level.
			current.finishGame(current.board.turn == 1 ? 3 - level : 2 + level);
		} else {
			BoardCanvas.setMessage(Backgammon.languageStrings[48]);
			// On rejection, the side on turn resumes through applyResult with allowDouble set to
			// true.
			current.players[current.board.turn == 1 ? 0 : 1].applyResult(true, current, null, null);
		}
	}
	
	public static final void applyMove(MoveSequence ms) {
		current.board.applyMove(ms, true);
		BoardCanvas.showBoard(current.board);
		// The board from before this move, together with the move, goes to the next controller so
		// it can replay the move.
		Board rollBoard = current.previousBoard;
		current.previousBoard = new Board(current.board);
		byte result;
		if ((result = current.board.gameResult()) == -1) { // if game isn't over
			// The next turn's dice are rolled before saveGame, so a restored game resumes with
			// them as presetDice.
			current.dice = GameState.rollDice();
			current.saveGame();
			try {
				// board.turn, as left by Board.applyMove, picks the next controller; anything that
				// call throws is swallowed.
				current.players[current.board.turn == 1 ? 0 : 1].applyResult(current.canDouble(), current, rollBoard, ms);
			} catch (Exception e) {
			}
		} else {
			// Game points are 1 for results 3 and 2, 2 for results 4 and 1, and 3 for results 5
			// and 0, all times the stake. Example: result 4 with stake 2 takes 4 off pointsLeftA.
			int gamePoints = 1;
			if (result == 4 || result == 1) {
				gamePoints = 2;
			} else if (result == 5 || result == 0) {
				gamePoints = 3;
			}
			if (result >= 3) {
				current.pointsLeftA -= gamePoints * current.stake;
				if (countHumans() == 1) {
					BgStats.save(false, false, gamePoints * current.stake, 0);
				}
			} else {
				current.pointsLeftB -= gamePoints * current.stake;
				if (countHumans() == 1) {
					BgStats.save(false, false, 0, gamePoints * current.stake);
				}
			}
			current.finishGame(result);
		}
	}
	
	/**
	 * Record layout: the board points, then one byte each for matchLength, pointsLeftB,
	 * pointsLeftA, stake, crawford, crawfordUsed, the two dice, turn, human count and cubeOffered.
	 * The 37-byte array fits exactly when points has 26 entries. Once record 1 exists it is
	 * overwritten. Returns false on any failure after closing the store.
	 */
	public final boolean saveGame() {
		RecordStore r = null;
		try {
			r = RecordStore.openRecordStore("BgResume", true);
			final byte[] b = new byte[37];
			int offset = board.points.length;
			System.arraycopy(board.points, 0, b, 0, offset);
			b[offset++] = matchLength;
			b[offset++] = pointsLeftB;
			b[offset++] = pointsLeftA;
			b[offset++] = stake;
			b[offset++] = (byte) (crawford ? 1 : 0);
			b[offset++] = (byte) (crawfordUsed ? 1 : 0);
			b[offset++] = dice[0];
			b[offset++] = dice[1];
			b[offset++] = board.turn;
			b[offset++] = countHumans();
			b[offset] = (byte) (cubeOffered ? 1 : 0);
			if (r.getNumRecords() > 0) {
				r.setRecord(1, b, 0, b.length);
			} else {
				r.addRecord(b, 0, b.length);
			}
			r.closeRecordStore();
			return true;
		} catch (Exception e) {
			try { if (r != null) r.closeRecordStore(); } catch (Exception e2) {}
		}
		return false;
	}
	
	/**
	 * Reads the layout saveGame writes, in the same order; the saved dice become presetDice. A
	 * human count of 1 rebuilds human against computer, with the human as players[0]; 2 rebuilds
	 * two humans; any other value leaves players null. current is set only when the whole read
	 * succeeds, and any failure is swallowed.
	 */
	public GameState() {
		try {
			RecordStore r = RecordStore.openRecordStore("BgResume", false);
			byte[] b = r.getRecord(1);
			byte[] b2 = new byte[(new Board()).points.length];
			System.arraycopy(b, 0, b2, 0, b2.length);
			board = new Board(b2);
			int offset = b2.length;
			matchLength = b[offset++];
			pointsLeftB = b[offset++];
			pointsLeftA = b[offset++];
			stake = b[offset++];
			crawford = b[offset++] == 1;
			crawfordUsed = b[offset++] == 1;
			presetDice = new byte[] {b[offset++], b[offset++]};
			board.turn = b[offset++];
			if (b[offset] == 1) {
				Backgammon.getInstance().setProgress((byte) 0);
				players = new GameController[2];
				players[0] = new HumanPlayer();
				players[1] = new ComputerPlayer();
			} else if (b[offset] == 2) {
				players = new GameController[2];
				players[0] = new HumanPlayer();
				players[1] = new HumanPlayer();
			}
			offset++;
			cubeOffered = b[offset] == 1;
			r.closeRecordStore();
			current = this;
		} catch (Exception e) {
		}
	}
}
