package velox.bookmap;

import java.awt.geom.Point2D;

/**
 * A group of traded volume placed at one point: x is the sample index, y the (volume-weighted)
 * price.
 */
public class DotCluster {

    protected final Point2D.Double point;
    protected int bidCount;
    protected int askCount;

    public DotCluster() {
        this(0, 0.0, 0, 0);
    }

    public DotCluster(double x, double y, int bidCount, int askCount) {
        this.point = new Point2D.Double(x, y);
        this.bidCount = bidCount;
        this.askCount = askCount;
    }

    public Point2D getPoint() {
        return point;
    }

    public void setX(double x) {
        point.setLocation(x, point.getY());
    }

    public int getBidCount() {
        return bidCount;
    }

    public int getAskCount() {
        return askCount;
    }

    public int getSize() {
        return bidCount + askCount;
    }

    /** Point of two clusters weighted by their volumes; an empty cluster yields the other's point. */
    protected static Point2D.Double mergedPoint(DotCluster a, DotCluster b) {
        int sizeA = a.getSize();
        int sizeB = b.getSize();
        if (sizeA + sizeB == 0) {
            return new Point2D.Double(b.point.getX(), b.point.getY());
        }
        double x = (a.point.getX() * sizeA + b.point.getX() * sizeB) / (sizeA + sizeB);
        double y = (a.point.getY() * sizeA + b.point.getY() * sizeB) / (sizeA + sizeB);
        return new Point2D.Double(x, y);
    }

    public static DotCluster merge(DotCluster a, DotCluster b) {
        Point2D.Double p = mergedPoint(a, b);
        return new DotCluster(p.getX(), p.getY(), a.bidCount + b.bidCount, a.askCount + b.askCount);
    }
}
