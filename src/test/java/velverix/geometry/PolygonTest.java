/*
 * Checks Polygon.contains and PolygonBuilder on small integer shapes: a triangle, a square, a
 * concave notch and a builder reused across builds. The cases cover points inside the shape,
 * inside the bounding box but outside the shape, outside the box and on an edge, and a builder
 * with too few points.
 */
package velverix.geometry;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PolygonTest {

    private static Polygon triangle() {
        return new PolygonBuilder().addPoint(new Point(0, 0)).addPoint(new Point(10, 0)).addPoint(new Point(5, 10)).build();
    }

    @Test
    public void containsPointsInsideAndNotOutside() {
        Polygon triangle = triangle();
        assertTrue(triangle.contains(new Point(5, 3)));
        assertFalse(triangle.contains(new Point(1, 8)));   // in the box, outside the shape
        assertFalse(triangle.contains(new Point(11, 5)));  // outside the box
        assertFalse(triangle.contains(new Point(5, -1)));
    }

    @Test
    public void verticalEdgesEdgePointsAndConcaveShapes() {
        Polygon square = new PolygonBuilder().addPoint(new Point(0, 0)).addPoint(new Point(100, 0))
                .addPoint(new Point(100, 100)).addPoint(new Point(0, 100)).build();
        assertTrue(square.contains(new Point(50, 75)));
        // The square has two vertical edges, at x 0 and x 100, and (90, 10) lies close to one of
        // them.
        assertTrue(square.contains(new Point(90, 10)));
        assertTrue(square.contains(new Point(0, 50)));      // on an edge: a crossing at the ray's end counts

        Polygon notch = new PolygonBuilder().addPoint(new Point(0, 0)).addPoint(new Point(10, 0))
                .addPoint(new Point(10, 10)).addPoint(new Point(5, 3)).addPoint(new Point(0, 10)).build();
        // The notch dips from the top corners down to (5, 3). At y 4 the slanted edge from (5, 3)
        // to (0, 10) sits near x 4.3, so (2, 4) is inside. (5, 8) lies above the dip's tip in the
        // cut-out, so it is outside.
        assertTrue(notch.contains(new Point(2, 4)));
        assertFalse(notch.contains(new Point(5, 8)));
    }

    @Test
    public void buildingAgainKeepsTheShapeAndPointsAddedAfterABuildMakeANewOne() {
        PolygonBuilder builder = new PolygonBuilder().addPoint(new Point(0, 0)).addPoint(new Point(10, 0)).addPoint(new Point(5, 10));
        Polygon first = builder.build();
        // Building again from the same points gives the same triangle.
        assertTrue(builder.build().contains(new Point(5, 3)));

        // Points added after a build start a new shape. second holds only the three new points, so
        // (5, 3) from the old triangle is outside it, while first keeps its shape.
        Polygon second = builder.addPoint(new Point(20, 20)).addPoint(new Point(30, 20)).addPoint(new Point(25, 30)).build();
        assertTrue(second.contains(new Point(25, 23)));
        assertFalse(second.contains(new Point(5, 3)));
        assertTrue(first.contains(new Point(5, 3)));
    }

    @Test
    public void fewerThanThreePointsIsRefused() {
        PolygonBuilder builder = new PolygonBuilder().addPoint(new Point(0, 0)).addPoint(new Point(1, 1));
        // Two points enclose no area, so build throws. The test pins only RuntimeException, not
        // any subtype.
        assertThrows(RuntimeException.class, builder::build);
    }
}
