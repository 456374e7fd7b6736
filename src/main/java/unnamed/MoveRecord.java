package unnamed;

/**
 * One recorded move: its from and to points, a move list and a forced flag.
 */
public final class MoveRecord {
   public boolean forced;
   public byte[] moves;
   public byte from;
   public byte to;

   public MoveRecord(boolean forced, byte[] moves, int from, int to) {
      this.forced = forced;
      this.moves = moves;
      this.from = (byte)from;
      this.to = (byte)to;
   }
}
