/*
 * Scores pairs of radiused dots by how much they overlap, using a distance enlarged by a weighted
 * coordinate term; other dot types are rejected.
 */
package velox.bookmap;

import java.awt.geom.Point2D;

class RadiusDistanceMetric implements DotScorer {

    private final double xWeight;
    private final double yWeight;
    
    public RadiusDistanceMetric(double xWeight, double yWeight) {
        this.xWeight = xWeight;
        this.yWeight = yWeight;
    }
    
    @Override
    public double score(DotCluster dot1, DotCluster dot2) {
        // 0 when the dots just touch, growing the more they overlap; decides if they should be merged
        
        if (!(dot1 instanceof RadiusDot && dot2 instanceof RadiusDot)) {
            throw new IllegalArgumentException("Score only applicable to radiused dots!");
        }
        
        RadiusDot rd1 = (RadiusDot) dot1;
        RadiusDot rd2 = (RadiusDot) dot2;
        
        double r1 = rd1.radius;
        double r2 = rd2.radius;
        
        if (r1 == 0 || r2 == 0) {
            return 0;
        }

        Point2D p1 = rd1.getPoint();
        Point2D p2 = rd2.getPoint();
        double dx = Math.abs(p1.getX() - p2.getX());
        double dy = Math.abs(p1.getY() - p2.getY());
        
        double aggregatedCoordinatesDistance = dx * xWeight + dy * yWeight;

        // Adds the squared weighted term to the squared distance, signed so a negative term
        // shrinks it, and clamps the sum at 0 before taking the root.
        double r3 = Math.sqrt(Math.max(0, dx * dx + dy * dy + aggregatedCoordinatesDistance * aggregatedCoordinatesDistance * Math.signum(aggregatedCoordinatesDistance)));
        if (r1 > r2) {
            double t = r1;
            r1 = r2;
            r2 = t;
        }

        double radiusSum = r1 + r2;
        // The denominator equals -2·r1, which is why a zero radius returns early, so the score is
        // (r1 + r2 - r3) / (2·r1) and reaches 1 when the small dot is internally tangent to the
        // large one; for example, r1 = 1, r2 = 3, r3 = 3 gives 0.5.
        return (r3 - radiusSum) / (r2 - r1 - radiusSum);
    }

}
