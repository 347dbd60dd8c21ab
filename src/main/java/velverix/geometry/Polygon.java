/*
 * Tests whether a point lies inside a polygon by ray casting over its edges. A bounding-box check
 * rejects outside points first. Otherwise a segment from just left of the box to the point is
 * intersected with every edge, and an odd number of hits means inside. Edges and bounds come from
 * the package constructor and are used as given.
 */
package velverix.geometry;

import java.util.List;

public class Polygon {
   
   private final Bounds bounds;
   private final List<Segment> edges;
   
   Polygon(List<Segment> edges, Bounds bounds) {
      this.edges = edges;
      this.bounds = bounds;
   }
   
   /** Test whether a point lies inside the polygon. */
   public boolean contains(Point p) {
      if(!isInBounds(p)) {
         return false;
      }
      
      Segment ray = buildRay(p);
      
      int intersections = 0;
      for (Segment edge : edges) {
          if(segmentsIntersect(ray, edge)) {
             intersections++;
          }
       }
      
      return intersections % 2 == 1;
   }

   private boolean segmentsIntersect(Segment ray, Segment edge) {
      Point intersection = null;
      if(!ray.isVertical() && !edge.isVertical()) {
         if(ray.getSlope() - edge.getSlope() == 0.0f) {
            return false;
         }
         // Solves slope1·x + b1 = slope2·x + b2; for example, ray y = x and edge y = -x + 4 give x
         // = 4 / 2 = 2 and y = 2.
         float x = (edge.getIntercept() - ray.getIntercept()) / (ray.getSlope() - edge.getSlope());
         float y = edge.getSlope() * x + edge.getIntercept();
         intersection = new Point(x, y);
      }
      else if(ray.isVertical() && !edge.isVertical()) {
         float x = ray.getStart().x;
         float y = edge.getSlope() * x + edge.getIntercept();
         intersection = new Point(x, y);
      }
      else if(!ray.isVertical() && edge.isVertical()) {
         float x = edge.getStart().x;
         float y = ray.getSlope() * x + ray.getIntercept();
         intersection = new Point(x, y);
      }
      else {
         return false;
      }
      
      // The crossing of the two infinite lines counts only if it falls inside both segments'
      // bounding boxes.
      if(edge.containsPoint(intersection) &&
         ray.containsPoint(intersection))  {
         return true;
      }
      
      return false;
   }

   private Segment buildRay(Point p) {
      // The ray starts left of minX by one hundredth of the box width, so minX 0 and maxX 10 put
      // it at x = -0.1. With zero width the offset is 0 and the ray is vertical.
      float rayOutside = (bounds.maxX - bounds.minX) / 100f;
      Point rayStart = new Point(bounds.minX - rayOutside, bounds.minY);
      return new Segment(rayStart, p);
   }

   private boolean isInBounds(Point p) {
      if(p.x < bounds.minX ||
         p.x > bounds.maxX ||
         p.y < bounds.minY ||
         p.y > bounds.maxY) {
         return false;
      }
      return true;
   }
}
