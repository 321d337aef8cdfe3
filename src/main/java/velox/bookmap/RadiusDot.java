package velox.bookmap;

import java.awt.geom.Point2D;

/**
 * A cluster with the radius it is drawn with, as the calculator gives it for its volumes.
 */
public class RadiusDot extends DotCluster {

    public final double radius;

    public RadiusDot(double x, double y, int bidCount, int askCount, RadiusCalculator radiusCalculator) {
        super(x, y, bidCount, askCount);
        this.radius = radiusCalculator.computeRadius(bidCount, askCount);
    }

    public static RadiusDot merge(RadiusDot a, RadiusDot b, RadiusCalculator radiusCalculator) {
        Point2D.Double p = mergedPoint(a, b);
        return new RadiusDot(p.getX(), p.getY(), a.bidCount + b.bidCount, a.askCount + b.askCount, radiusCalculator);
    }
}
