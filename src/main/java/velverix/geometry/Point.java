/*
 * Holds a mutable 2D point; toString prints both coordinates with two decimals, for example
 * (1.50,2.00).
 */
package velverix.geometry;

public class Point {
   
   public float x;
   public float y;
   
   public Point(float x, float y) {
      this.x = x;
      this.y = y;
   }

   public String toString() {
      return String.format("(%.2f,%.2f)", x, y);
   }
}
