package velox.bookmap;

public class DotScorers {

    /** Scores by radius overlap, with distance along both axes weighted alike by the given size. */
    public static DotScorer createRadiusScorer(Double size) {
        return createPairScorer(size, size);
    }

    /** Scores by radius overlap, with the x and y distances weighted separately. */
    public static DotScorer createPairScorer(Double xWeight, Double yWeight) {
        return new RadiusDistanceMetric(xWeight, yWeight);
    }
}
