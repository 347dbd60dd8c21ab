/*
 * Holds an axis-aligned bounding box as public mutable float limits.
 */
package velverix.geometry;

class Bounds {
   public float maxX = Float.NEGATIVE_INFINITY;
   public float minX = Float.NEGATIVE_INFINITY;
   public float maxY = Float.NEGATIVE_INFINITY;
   public float minY = Float.NEGATIVE_INFINITY;
}
