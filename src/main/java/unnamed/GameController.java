package unnamed;

import java.util.Vector;

 public abstract  class  GameController
{
    public GameController()
    {
    }

    public MoveSequence currentMove;
    public GameState board;
    public Board humanPlayer;
    public Board computerPlayer;

    public abstract void offerResignation(Board board, GameState moves, byte dieIndex);
    public abstract void offerDouble(Board board, GameState moves);

    // Returns the first sequence whose steps all have a zero second byte
    public final MoveSequence findMatchingMove(Vector moves)
    {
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

    public final void startTurn(MoveSequence moves)
    {
        // Keeps a copy so later changes to the given sequence do not affect the current turn.
        currentMove = new MoveSequence(moves);
        // The displayed board is rebuilt from humanPlayer each time, so repeated calls never stack
        // moves.
        computerPlayer.copyFrom(humanPlayer);
        computerPlayer.applyMove(moves, false);
        BoardCanvas.showBoard(computerPlayer);
        BoardCanvas.clearHighlight();
        BoardCanvas.refresh(true);
    }

    public abstract void applyResult(boolean player, GameState result, Board board, MoveSequence result2);
}
