/*
 * Drives a human turn on the board canvas: applyResult decides whether the player first faces roll
 * or double, a replay of the opponent's move, or move entry, and sets the commands for that stage.
 * Move entry is a two-click cycle kept by computeSelectable, moveCursor and confirmMove.
 * candidateMoves is narrowed to the sequences that contain every step entered so far, marked holds
 * the points that may be picked next, and confirmMove first fixes an origin, then adds the step
 * and rebuilds previewBoard from startBoard. Keys arrive through onKey and taps through
 * onPointSelected, both leading to confirmMove. commandAction commits the move through
 * GameState.applyMove, warning first about a weak move when checks apply, and forwards cube and
 * resignation answers to GameState.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

import se.melterel.bg.Backgammon;

public final class HumanPlayer extends GameController implements CommandListener, KeyListener {
	public static final Command autoCommand = new Command(Backgammon.languageStrings[10], Command.SCREEN, 3);
	public static final Command okCommand = new Command(Backgammon.languageStrings[2], Command.SCREEN, 0);
	public static final Command lastMoveCommand = new Command(Backgammon.languageStrings[9], Command.SCREEN, 6);
	private static final Command undoCommand = new Command(Backgammon.languageStrings[3], Command.SCREEN, 2);
	private static final Command rollCommand = new Command(Backgammon.languageStrings[4], Command.SCREEN, 1);
	private static final Command doubleCommand = new Command(Backgammon.languageStrings[5], Command.SCREEN, 2);
	private static final Command resignSingleCommand = new Command(Backgammon.languageStrings[6], Command.SCREEN, 3);
	private static final Command resignGammonCommand = new Command(Backgammon.languageStrings[7], Command.SCREEN, 4);
	private static final Command resignBackgammonCommand = new Command(Backgammon.languageStrings[8], Command.SCREEN, 5);
	private static final Command acceptDoubleCommand = new Command(Backgammon.languageStrings[11], Command.SCREEN, 1);
	private static final Command declineDoubleCommand = new Command(Backgammon.languageStrings[12], Command.SCREEN, 2);
	private static final Command acceptResignationCommand = new Command(Backgammon.languageStrings[11], Command.SCREEN, 1);
	private static final Command rejectResignationCommand = new Command(Backgammon.languageStrings[13], Command.SCREEN, 2);
	private static final Command quitCommand = new Command(Backgammon.languageStrings[14], Command.SCREEN, 10);
	private static final Command backCommand = new Command(Backgammon.languageStrings[55], Command.SCREEN, 1);
	private static final Command playCommand = new Command(Backgammon.languageStrings[56], Command.SCREEN, 0);
	private static final Command hintCommand = new Command(Backgammon.languageStrings[57], Command.SCREEN, 3);
	/**
	 * Points that may be picked by the current click; slots 0..25 are points, and slot 26 stands
	 * for destination point 0.
	 */
	private boolean[] marked = new boolean[27];
	/**
	 * Count of true entries in marked; 0 means the move is complete.
	 */
	private byte selectableCount;
	/**
	 * Highlighted slot, -1 before any choice; moveCursor compares it with 12 to tell which row it
	 * is in.
	 */
	private byte cursor = -1;
	/**
	 * Origin fixed by the first click, read while firstMove is false.
	 */
	private byte fromPoint = -1;
	/**
	 * Legal full sequences for the dice, narrowed after each step by computeSelectable.
	 */
	private Vector candidateMoves;
	public MoveSequence lastMove;
	public Board lastMoveBoard;
	/**
	 * True while the next click picks an origin, false while it picks a destination.
	 */
	private boolean firstMove = true;
	/**
	 * Set by applyResult when the player may double before rolling; a confirm then rolls.
	 */
	private boolean awaitingRoll;
	private boolean autoPlay = false;
	/**
	 * The engine's best move for this turn and the score a played move must reach to avoid a
	 * warning; applyResult clears hintMove, so both are computed once per turn.
	 */
	private MoveSequence hintMove;
	private long hintThreshold;
	private ComputerPlayer computer;
	/**
	 * True while the weak-move warning is up, so the next confirm plays anyway.
	 */
	private boolean warningShown;
	private byte resignationLevel;

	private final void computeSelectable() {
		Vector newCandidates = new Vector();
		for (byte i = 0; i < marked.length; i++) {
			marked[i] = false;
		}
		final byte moveCount = currentMove.moveCount();
		final Enumeration e = candidateMoves.elements();
		MoveSequence ms;
		selectableCount = 0;
		// for each move count how many die matches candidate moves   eg: 1. 5 (move) 2. 5 x 5 x 5  = 3 matches
		final byte[] moveSteps = currentMove.steps;
		while (e.hasMoreElements()) {
			// Holds up to four steps, as with doubles; the flags keep one candidate step from
			// matching two entered steps, so two entered 6-steps need two matching 6-steps.
			final boolean[] usedCandidates = new boolean[4];
			ms = (MoveSequence) e.nextElement();
			int matches = 0;
			final byte[] candidateSteps = ms.steps;
			for (byte i = 0; i < moveCount; i++) {
				for (byte j = 0; j < ms.moveCount(); j++) {
					// Steps are stored in pairs, with the origin at 2j and the destination at
					// 2j+1; setting j to moveCount ends the inner loop at the first match.
					if (!usedCandidates[j] && candidateSteps[j << 1] == moveSteps[i << 1] && candidateSteps[(j << 1) + 1] == moveSteps[(i << 1) + 1]) {
						matches++;
						usedCandidates[j] = true;
						j = ms.moveCount();
					}
				}
			}
			// Example: entered [24→18] against candidate [24→18, 18→13] gives 1 match, so the
			// candidate stays. In the origin phase, the unused step's origin 18 is then marked if
			// the preview board holds one of the player's checkers there.
			if (matches == moveCount) {									// if all moves match
				newCandidates.addElement(ms);
				if (firstMove) {								// eg: selecting origin point
					for (byte i = 0; i < ms.moveCount(); i++) {				// for all moves (max 4 - double dice)
						byte origin = ms.steps[i << 1];
						if (!marked[origin] && !usedCandidates[i] && previewBoard.pointAt(origin) * previewBoard.turn > 0) {	// if not already marked and point actually has one of playes checkers
							selectableCount++;
							marked[origin] = true;
						}
					}
				} else {
					for (byte i = 0; i < ms.moveCount(); i++) {
						if (!usedCandidates[i] && fromPoint == ms.steps[i << 1]) {
							byte destination = ms.steps[(i << 1) + 1];
							// Destination 0 is kept in slot 26; confirmMove turns cursor 26 back
							// into point 0.
							if (destination == 0) {
								destination = 26;
							}
							if (!marked[destination]) {
								selectableCount++;
								marked[destination] = true;
							}
						}
					}
				}
			}
		}
		// Only sequences consistent with the entered steps survive, so each later call narrows the
		// list further; undo rebuilds it from startBoard.
		candidateMoves = newCandidates;
	}
	
	/**
	 * If allowDouble is true, the player is first offered the choice to act on the cube. A
	 * non-null last-move pair lets the player replay the opponent's move before playing.
	 */
	public synchronized final void applyResult(boolean allowDouble, GameState g, Board lastMoveBoard, MoveSequence lastMove) {
		// Automatic play stays on only while the game is a race.
		if (autoPlay && !g.board.isRace()) {
			autoPlay = false;
		}
		hintMove = null;
		// previewBoard is a working copy showing the steps entered so far; startBoard keeps the
		// untouched position for rebuilding it.
		previewBoard = new Board(g.board);
		game = g;
		awaitingRoll = allowDouble;
		this.lastMoveBoard = lastMoveBoard;
		this.lastMove = lastMove;
		BoardCanvas.getInstance().setCommandListener(this);
		BoardCanvas.setMoveListener(this);
		BoardCanvas.setGame(this);
		removeAllCommands();
		// Resignation and quit are offered only before move entry: at the roll stage or while
		// viewing the last move.
		if (allowDouble || lastMoveBoard != null) {
			BoardCanvas.getInstance().addCommand(resignSingleCommand);
			BoardCanvas.getInstance().addCommand(resignGammonCommand);
			BoardCanvas.getInstance().addCommand(resignBackgammonCommand);
			BoardCanvas.getInstance().addCommand(quitCommand);
		}
		if (allowDouble) {
			BoardCanvas.getInstance().addCommand(rollCommand);
			BoardCanvas.getInstance().addCommand(doubleCommand);
			if (lastMoveBoard != null && lastMove != null) { // view last move
				BoardCanvas.getInstance().addCommand(lastMoveCommand);
			}
		} else {
			if (lastMoveBoard != null && lastMove != null) { // view last move
				BoardCanvas.getInstance().addCommand(lastMoveCommand);
				BoardCanvas.getInstance().addCommand(okCommand);
			} else {
				// Move-entry stage: no doubling and nothing to replay.
				BoardCanvas.setDice(game.dice);
				currentMove = new MoveSequence();
				startBoard = new Board(g.board);
				candidateMoves = previewBoard.findMoves(game.dice);
				// With no legal move, only OK is offered, and it commits currentMove while it is
				// still empty.
				if (candidateMoves.size() == 0) { // no moves left
					BoardCanvas.refresh(true);
					BoardCanvas.getInstance().addCommand(okCommand);
				} else {
					BoardCanvas.getInstance().addCommand(undoCommand);
					// offer automatic play once no checker is left outside the home board
					if (!autoPlay && g.board.isRace()) {
						boolean noCheckersBehind6 = true;
						// Scans points 7..24 when turn is 1 and 0..17 otherwise; any of the
						// player's own checkers there keeps the auto command hidden.
						for (int i = previewBoard.turn == 1 ? 7 : 0; i < (previewBoard.turn == 1 ? 25 : 18); i++) {
							if (previewBoard.pointAt(i) * previewBoard.turn > 0) {
								noCheckersBehind6 = false;
							}
						}
						if (noCheckersBehind6) {
							BoardCanvas.getInstance().addCommand(autoCommand);
						}
					}
					BoardCanvas.showBoard(previewBoard);
					firstMove = true;
					computeSelectable();
					moveCursor(0);
					if (!playAuto()) {
						// A single legal sequence or a single selectable point is taken without a
						// key press.
						if (candidateMoves.size() == 1 || selectableCount == 1) {
							confirmMove();
						}
					}
				}
			}
		}
	}
	
	/**
	 * Moves the cursor to a marked slot in a direction and highlights it; when nothing fits, the
	 * cursor stays put. Slots 0..12 and 13..25 form two rows, and 26 counts with the upper row.
	 * Direction 0 lets every marked slot overwrite the choice, so the highest one wins; direction
	 * 5 keeps the closest. Example: cursor 8 with 6 and 11 marked gives 6.
	 */
	private final void moveCursor(int direction) {
		byte selection = -1;
		// 100 exceeds any gap between slots 0..26, so the first marked slot always beats it.
		byte distance = 100;
		for (byte i = 0; i < 27; i++) {
			if (marked[i]) {
				if (cursor <= 12) {
					if (direction == 0
							|| (direction == 1 && i > cursor && i <= 12 && selection == -1)
							|| (direction == 2 && (i < cursor || i == 26))
							|| (direction == 3 && i > 12 && i != 26)
							|| (direction == 5 && distance > Math.abs(cursor - i))) {
						selection = i;
						distance = (byte) Math.abs(i - cursor);
					}
				} else {
					if (direction == 0
							|| (direction == 1 && ((i < cursor && i > 12) || (cursor == 26 && selection == -1)))
							|| ((direction == 2 && i > cursor && selection == -1))
							|| (direction == 4 && i <= 12 && cursor != 26)
							|| (direction == 5 && distance > Math.abs(cursor - i))) {
						selection = i;
						distance = (byte) Math.abs(i - cursor);
					}
				}
			}
		}
		if (selection == -1) {
			return;
		}
		cursor = selection;
		BoardCanvas.highlightPoint(cursor, !firstMove);
	}
	
	/**
	 * Handles one confirm: a roll while awaitingRoll, otherwise an origin or destination click,
	 * and when nothing is selectable, committing the finished move.
	 */
	private final void confirmMove() {
		if (awaitingRoll) {
			commandAction(rollCommand, BoardCanvas.getInstance());
		} else if (selectableCount > 0) {
			if (firstMove) {
				fromPoint = cursor;
				firstMove = false;
				computeSelectable();
				moveCursor(0);
			} else {
				final byte toPoint = cursor == 26 ? (byte) 0 : cursor;
				currentMove.addStep(fromPoint, toPoint);
				BoardCanvas.repaintPoint(fromPoint);
				BoardCanvas.repaintPoint(toPoint);
				// A lone opposing checker on the target is hit, so point 0 is repainted as well.
				if (startBoard.points[toPoint] == -startBoard.turn) {
					BoardCanvas.repaintPoint((byte) 0);
				}
				// The preview is rebuilt from startBoard with the whole sequence, not stepped
				// forward, so it always matches currentMove.
				previewBoard.copyFrom(startBoard);
				previewBoard.applyMove(currentMove, false);
				firstMove = true;
				computeSelectable();
				if (selectableCount == 0) {
					BoardCanvas.clearHighlight();
					BoardCanvas.getInstance().addCommand(okCommand);
					BoardCanvas.refresh(true);
				} else {
					// The next cursor is the marked slot nearest the origin just used.
					cursor = fromPoint;
					moveCursor(5);
				}
			}
			// Each recursive call uses up one choice, so the chain stops at the first step that
			// leaves zero or several choices.
			if (selectableCount == 1 || (candidateMoves.size() == 1 && selectableCount > 0)) { // continue automatically while only one choice is left
				confirmMove();
			}
		} else {
			// With nothing selectable, a confirm commits; once the warning is up it goes through
			// playCommand, which skips the check.
			commandAction(warningShown ? playCommand : okCommand, BoardCanvas.getInstance());
		}
	}

	public void onKey(int keyCode) {
		// Backgammon.rotateBoard swaps the arrow mapping for rotated layouts.
		if (keyCode == Canvas.LEFT) {
			moveCursor(Backgammon.rotateBoard ? 4 : 1);
		} else if (keyCode == Canvas.RIGHT) {
			moveCursor(Backgammon.rotateBoard ? 3 : 2);
		} else if (keyCode == Canvas.UP) {
			moveCursor(Backgammon.rotateBoard ? 1 : 3);
		} else if (keyCode == Canvas.DOWN) {
			moveCursor(Backgammon.rotateBoard ? 2 : 4);
		} else if (keyCode == Canvas.FIRE) {
			confirmMove();
		}
	}

	public final void removeAllCommands() {
		BoardCanvas.getInstance().removeCommand(okCommand);
		BoardCanvas.getInstance().removeCommand(autoCommand);
		BoardCanvas.getInstance().removeCommand(lastMoveCommand);
		BoardCanvas.getInstance().removeCommand(undoCommand);
		BoardCanvas.getInstance().removeCommand(rollCommand);
		BoardCanvas.getInstance().removeCommand(resignSingleCommand);
		BoardCanvas.getInstance().removeCommand(resignGammonCommand);
		BoardCanvas.getInstance().removeCommand(resignBackgammonCommand);
		BoardCanvas.getInstance().removeCommand(doubleCommand);
		BoardCanvas.getInstance().removeCommand(acceptDoubleCommand);
		BoardCanvas.getInstance().removeCommand(declineDoubleCommand);
		BoardCanvas.getInstance().removeCommand(acceptResignationCommand);
		BoardCanvas.getInstance().removeCommand(rejectResignationCommand);
		BoardCanvas.getInstance().removeCommand(quitCommand);
		BoardCanvas.getInstance().removeCommand(playCommand);
		BoardCanvas.getInstance().removeCommand(backCommand);
		BoardCanvas.getInstance().removeCommand(hintCommand);
	}

	public final void commandAction(Command command, Displayable displayable) {
		// Back clears the warning and menu, then also enters the undo branch below, because this
		// if stands apart from the chain.
		if (command == backCommand) {
			warningShown = false;
			BoardCanvas.setMessage(null);
			removeAllCommands();
			BoardCanvas.getInstance().addCommand(undoCommand);
		}
		if (command == okCommand || command == playCommand) {
			BoardCanvas.setMessage(null);
			// A set lastMoveBoard means the player was viewing the opponent's move, and OK moves
			// on to move entry.
			if (lastMoveBoard != null) {
				applyResult(false, game, null, null);
			} else {
				// Before the move is committed it is checked against the engine's best move, but
				// only with warnings on, no race, and the computer as opponent. A move
				// scoring below the threshold shows a warning that can be cancelled.
				if (command == playCommand || !Backgammon.warningsEnabled || game.board.isRace() || currentMove == null || !(game.players[1] instanceof ComputerPlayer)) {
					warningShown = false;
					BoardCanvas.setMoveListener(null);
					BoardCanvas.setGame(null);
					removeAllCommands();
					GameState.applyMove(currentMove);
				} else {
					// The engine scores the copy seen from the other side, and the move it returns
					// is mirrored.
					GameState g = new GameState(game);
					if (computer == null) {
						computer = new ComputerPlayer();
					}
					if (hintMove == null) {
						hintMove = computer.pickBestMove(g.board.findMoves(game.dice), g, false);
						if (hintMove != null) {
							hintMove.mirror();
						}
						// A played move may score up to 32768 below the engine's best before the
						// warning shows.
						hintThreshold = ComputerPlayer.bestScore - 32768L;
					}
					final long[] boardInputs = computer.computeFeatures(previewBoard);
					// The preview position's inputs are rearranged for the copy: the first becomes
					// 4194304 minus itself, and entries 1 and 2 swap with 3 and 4.
					long[] mirroredBoardInputs = new long[] {4194304 - boardInputs[0], boardInputs[3], boardInputs[4], boardInputs[1], boardInputs[2]};
					if (hintMove != null && computer.scoreNetwork(g, mirroredBoardInputs, false) < hintThreshold) {
						BoardCanvas.setMessage(Backgammon.languageStrings[54]);
						removeAllCommands();
						BoardCanvas.getInstance().addCommand(playCommand);
						BoardCanvas.getInstance().addCommand(backCommand);
						warningShown = true;
					} else {
						warningShown = false;
						BoardCanvas.setMoveListener(null);
						BoardCanvas.setGame(null);
						removeAllCommands();
						GameState.applyMove(currentMove);
					}
				}
			}
		} else if (command == undoCommand || command == backCommand) {			// undo
			// Undo returns to startBoard with an empty sequence and the full candidate list; the
			// hint command appears once the warning check has computed a hint.
			displayable.removeCommand(okCommand);
			if (hintMove != null) {
				BoardCanvas.getInstance().addCommand(hintCommand);
			}
			currentMove.reset();
			previewBoard.copyFrom(startBoard);
			firstMove = true;
			BoardCanvas.showBoard(previewBoard);
			BoardCanvas.refresh(false);
			candidateMoves = startBoard.findMoves(game.dice);
			computeSelectable();
			moveCursor(0);
		} else if (command == rollCommand) {
			removeAllCommands();
			applyResult(false, game, null, null);
		} else if (command == doubleCommand) {
			removeAllCommands();
			GameState.offerDouble();
		} else if (command == resignSingleCommand) {
			removeAllCommands();
			GameState.offerResignation((byte) 1);
		} else if (command == resignGammonCommand) {
			removeAllCommands();
			GameState.offerResignation((byte) 2);
		} else if (command == resignBackgammonCommand) {
			removeAllCommands();
			GameState.offerResignation((byte) 3);
		} else if (command == acceptDoubleCommand) {
			removeAllCommands();
			BoardCanvas.setMessage(null);
			Backgammon.display.setCurrent(BoardCanvas.getInstance());
			GameState.answerDouble(true);
		} else if (command == declineDoubleCommand) {
			removeAllCommands();
			BoardCanvas.setMessage(null);
			Backgammon.display.setCurrent(BoardCanvas.getInstance());
			GameState.answerDouble(false);
		} else if (command == rejectResignationCommand) {
			BoardCanvas.setMessage(null);
			GameState.answerResignation(false, resignationLevel);
		} else if (command == acceptResignationCommand) {
			BoardCanvas.setMessage(null);
			GameState.answerResignation(true, resignationLevel);
		} else if (command == lastMoveCommand) {
			// Replays the opponent's move, then shows the current position again.
			BoardCanvas.animateMove(lastMoveBoard, lastMove);
			BoardCanvas.showBoard(game.board);
		} else if (command == quitCommand) {
			// Quitting drops the active match; the BgResume record isn't touched here.
			GameState.current = null;
			Backgammon.getInstance().restart();
			Backgammon.display.setCurrent(Backgammon.getCanvas());
		} else if (command == autoCommand) {
			BoardCanvas.getInstance().removeCommand(autoCommand);
			autoPlay = true;
			playAuto();
		} else if (command == hintCommand) {
			// After the hint is shown, the candidates are emptied, so nothing stays selectable and
			// OK commits.
			showMove(hintMove);
			candidateMoves.removeAllElements();
			BoardCanvas.getInstance().addCommand(okCommand);
			selectableCount = 0;
		}
	}

	/**
	 * Returns true when automatic play found a bear-off move and showed it with only OK left, so
	 * applyResult skips its own auto-confirm.
	 */
	private final boolean playAuto() {
		if (autoPlay) {
			MoveSequence move;
			if ((move = findBearOffMove(candidateMoves)) != null) {
				candidateMoves.removeAllElements();
				BoardCanvas.getInstance().addCommand(okCommand);
				selectableCount = 0;
				showMove(move);
				return true;
			}
		}
		return false;
	}

	/**
	 * While the opponent's move is on view, any tap goes on to rolling or move entry. Point -1
	 * triggers the current default action, and a tap on a marked point acts like FIRE there.
	 */
	public final void onPointSelected(byte point) {
		if (lastMoveBoard != null) {
			commandAction(awaitingRoll ? rollCommand : okCommand, BoardCanvas.getInstance());
		} else if (point == -1) {
			if (warningShown) {
				commandAction(playCommand, BoardCanvas.getInstance());
			} else if (awaitingRoll) {
				commandAction(rollCommand, BoardCanvas.getInstance());
			} else if (selectableCount == 0) {
				commandAction(okCommand, BoardCanvas.getInstance());
			}
		} else if (marked[point]) {
			this.cursor = point;
			onKey(Canvas.FIRE);
		} else if ((point == 0 && marked[25]) || (point == 25 && marked[0])) {
			this.cursor = (byte) (25 - point);
			onKey(Canvas.FIRE);
		}
	}
	
	/**
	 * Called on the opponent's controller; the answer comes back through the accept and decline
	 * commands.
	 */
	public final void offerDouble(Board board, GameState g) {
		BoardCanvas.setMessage(Backgammon.languageStrings[5] + "?");
		BoardCanvas.getInstance().addCommand(acceptDoubleCommand);
		BoardCanvas.getInstance().addCommand(declineDoubleCommand);
		BoardCanvas.getInstance().setCommandListener(this);
	}

	public final void offerResignation(Board board, GameState g, byte level) {
		resignationLevel = level;
		// Levels 1..3 pick strings 6..8, the same texts as the three resign commands.
		BoardCanvas.setMessage(Backgammon.languageStrings[5 + level] + "?");
		BoardCanvas.getInstance().addCommand(acceptResignationCommand);
		BoardCanvas.getInstance().addCommand(rejectResignationCommand);
		BoardCanvas.getInstance().setCommandListener(this);
	}
}
