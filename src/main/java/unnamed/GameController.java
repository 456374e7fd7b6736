/*
 * Shared base for whoever decides moves, doubles and resignations, with the concrete choices left
 * to subclasses. It keeps the game state and two boards: startBoard holds the position before a
 * move, and previewBoard shows that position with a candidate move applied. findBearOffMove picks
 * an all-bear-off sequence from a list of candidates, and showMove displays one of them.
 */
package unnamed;

import java.util.Vector;

 public abstract  class  GameController
{
    public GameController()
    {
    }

    public MoveSequence currentMove;
    public GameState game;
    public Board startBoard;
    public Board previewBoard;

    public abstract void offerResignation(Board board, GameState game, byte level);
    public abstract void offerDouble(Board board, GameState game);

    // Returns the first sequence whose steps all bear a checker off (destination 0)
    public final MoveSequence findBearOffMove(Vector moves)
    {
        // Steps are stored as (from, to) pairs, so the destination of move n is at index 2n+1. A
        // sequence with zero moves counts as a match, and an empty vector gives null.
        int index = 0;
        do
        {
            if (index >= moves.size())
                break;
            MoveSequence moveSequence = (MoveSequence)moves.elementAt(index);
            byte matches = 0;
            for (byte n = 0; n < moveSequence.moveCount(); n++)
                matches += moveSequence.steps[(n << 1) + 1] == 0 ? 1 : 0;

            if (matches == moveSequence.moveCount())
                return moveSequence;
            index++;
        } while (true);
        return null;
    }

    public final void showMove(MoveSequence moves)
    {
        // Copies the sequence so that later changes to the caller's object do not alter
        // currentMove.
        currentMove = new MoveSequence(moves);
        // The displayed board is rebuilt from startBoard each time, so repeated calls never stack
        // moves.
        previewBoard.copyFrom(startBoard);
        previewBoard.applyMove(moves, false);
        BoardCanvas.showBoard(previewBoard);
        BoardCanvas.clearHighlight();
        BoardCanvas.refresh(true);
    }

    public abstract void applyResult(boolean allowDouble, GameState game, Board lastMoveBoard, MoveSequence lastMove);
}
