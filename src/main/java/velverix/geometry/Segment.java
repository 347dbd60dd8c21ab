/*
 * Represents a line segment between two points. The constructor computes the slope and y-intercept
 * of its line once, so intersection code can use y = slope·x + intercept. A segment whose
 * endpoints share an x is flagged vertical and keeps NaN for both values.
 */
package velverix.geometry;

public class Segment {

   private final Point start;
   private final Point end;

   private float slope = Float.NaN;
   private float intercept = Float.NaN;
   private boolean vertical = false;
   
   /** Construct the segment. */
   public Segment(Point p1, Point p2) {
      start = p1;
      end = p2;
      
      // For example, (0,0) to (2,4) gives slope 4/2 = 2 and intercept 0 - 2·0 = 0.
      if(end.x - start.x != 0.0f) {
         this.slope = (end.y - start.y) / (end.x - start.x);
         this.intercept = start.y - slope*start.x;
      }
      else {
         vertical = true;
      }
   }
   
   /** Checks if a point lies within the bounding box of this segment. */
   public boolean containsPoint(Point p) {      
      float maxX = start.x > end.x ? start.x : end.x;
      float minX = start.x < end.x ? start.x : end.x;
      float maxY = start.y > end.y ? start.y : end.y;
      float minY = start.y < end.y ? start.y : end.y;
      
      // Both limits are inclusive, so endpoints and points on the box border count as contained.
      if(p.x >= minX && p.x <= maxX &&
    	 p.y >= minY && p.y <= maxY) {
         return true;
      }
      else {
         return false;
      }
   }
   
   public boolean isVertical() {
      return vertical;
   }
   
   public float getSlope() {
      return slope;
   }
   
   public float getIntercept() {
      return intercept;
   }
   
   public Point getStart() {
      return start;
   }

   public String toString() {
      return String.format("%s-%s", start.toString(), end.toString());
   }
}
