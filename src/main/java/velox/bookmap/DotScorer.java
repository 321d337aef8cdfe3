package velox.bookmap;

/**
 * Scores how much two dots should be merged; higher scores merge first.
 */
public interface DotScorer {

    double distance2(DotCluster dot1, DotCluster dot2);
}
