/*
 * Collects candidate move sequences for one roll as a Vector and applies backgammon's forced-move
 * rules while moves are added. It keeps only the sequences that use the most dice, only those that
 * first enter every checker from the bar, and, for single moves with unequal dice, the larger die
 * where possible. The state kept between calls means one instance serves one roll and one
 * position.
 */
package unnamed;

import java.util.Vector;

 public final  class  MoveFilter extends Vector
{
    private  byte mostDice;
    private  boolean largerDieUsed;

    public MoveFilter(int size)
    {
        super(size);
    }

    public final synchronized void addMove(MoveSequence move, byte[] dice, Board board)
    {
        byte count = move.moveCount();

        if (count < mostDice) return;

        // Bar point of the side to move
        byte bar = (byte) (board.turn == 1 ? 25 : 0);

        // If checkers are on the bar, a move is rejected when it moves another checker before all
        // bar checkers have entered. The check stops once the count reaches zero.
        if (board.pointAt(bar) != 0)
        {
            byte checkers = (byte)Math.abs(board.pointAt(bar));
            boolean canBeUsed = false;

            for (byte i = 0; i < move.moveCount() && checkers != 0; i++)
            {
                if (move.steps[i << 1] == bar)
                    checkers -= 1;
                else
                    canBeUsed = true;
            }

            if (checkers != 0 && canBeUsed) return;
        }

        if (count > mostDice)
        {
            removeAllElements();
            mostDice = count;
        }

        // Example: dice 5 and 2 with move 13→8 gives a difference of 5, which is greater than 2.
        // The list is cleared and later moves that use only the 2 are rejected.
        if (count == 1 && dice[0] != dice[1])
        {
            byte minimum = (byte)Math.min(dice[0], dice[1]);
            byte difference;

            if ((difference = (byte)Math.abs(move.steps[0] - move.steps[1])) == minimum
                && largerDieUsed)
                return;
            else
            if (difference  > minimum && !largerDieUsed)
            {
                largerDieUsed = true;
                removeAllElements();
            }
        }

        addElement(move);
    }
}
