package velverix.geometry;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects vertices in order, making an edge for each consecutive pair and tracking the bounding
 * box.
 */
public class PolygonBuilder {

   private List<Point> points = new ArrayList<Point>();
   private List<Segment> edges = new ArrayList<Segment>();
   private Bounds bounds = null;
   private boolean first = true;
   private boolean needsReset = false;
   
   /** Add a vertex to the polygon. Points must be added in sequence. */
   public PolygonBuilder addPoint(Point p) {
      if(needsReset) {
         // Previously built. Clear out for new build.
         points = new ArrayList<Point>();
         edges = new ArrayList<Segment>();
         first = true;
         needsReset = false;
      }
      
      updateBounds(p);
      
      points.add(p);
      // From the second point on, each new point joins the previous one. Three points give two
      // edges here, and build adds the third.
      if(points.size() > 1) {
         Point prev = points.get(points.size() - 2);
         edges.add(new Segment(prev, p));
      }
      return this;
   }
   
   /** Build the polygon */
   public Polygon build() {
      checkPointCount();
        
      // The closing edge runs from the last added point back to the first.
      if(!needsReset) {
         Point lastPoint = points.get(points.size() - 1);
         Point firstPoint = points.get(0);
         edges.add(new Segment(lastPoint, firstPoint));
         needsReset = true;
      }
      // Building again gives the same edges; a later addPoint starts a new polygon with new
      // lists, so this one keeps its edges.
      return new Polygon(edges, bounds);
   }

   private void updateBounds(Point p) {
      if(first) {
         bounds = new Bounds();
         bounds.maxX = p.x;
         bounds.minX = p.x;
         bounds.maxY = p.y;
         bounds.minY = p.y;
         first = false;
      }
      else {
         // The else-if is enough because minX <= maxX holds from the first point on, so a value
         // cannot pass both.
         if(p.x > bounds.maxX) {
            bounds.maxX = p.x;
         }
         else if(p.x < bounds.minX) {
            bounds.minX = p.x;
         }
         if(p.y > bounds.maxY) {
            bounds.maxY = p.y;
         }
         else if(p.y < bounds.minY) {
            bounds.minY = p.y;
         }
      }
   }
   
   private void checkPointCount() {
      // Fewer than three points cannot enclose an area.
      if(points.size() < 3) {
         throw new RuntimeException("Polygon must have at least 3 points");
      }
   }
}
