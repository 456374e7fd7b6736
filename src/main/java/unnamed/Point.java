/*
 * Holds a row and a column as two public integer fields.
 */
package unnamed;

public final class Point {
   public int row;
   public int column;
}
