/*
 * Runs one turn step on its own thread: phase 1 hands the side on turn to its controller without
 * the cube, phase 2 starts a new turn, and phase 3 allows the cube when canDouble permits.
 */
package unnamed;

public final class TurnThread extends Thread {
	private byte phase;

	public TurnThread(byte phase) {
		this.phase = phase;
	}

	public final void run() {
		switch (phase) {
			case 1:
				GameState.current.players[GameState.current.board.turn == 1 ? 0 : 1].applyResult(false, GameState.current, null, null);
				break;
			case 2:
				GameState.current.startTurn();
				break;
			case 3:
				GameState.current.players[GameState.current.board.turn == 1 ? 0 : 1].applyResult(GameState.current.canDouble(), GameState.current, null, null);
				break;
			default:
				break;
		}
	}
}
