package unnamed;

/**
 * One way of covering a distance with one roll: whether it repeats a single die value, the
 * intermediate landing distances, the number of dice used and the total distance.
 */
public final class MoveRecord {
   public boolean singleValue;
   public byte[] landings;
   public byte diceCount;
   public byte distance;

   public MoveRecord(boolean singleValue, byte[] landings, int diceCount, int distance) {
      this.singleValue = singleValue;
      this.landings = landings;
      this.diceCount = (byte)diceCount;
      this.distance = (byte)distance;
   }
}
