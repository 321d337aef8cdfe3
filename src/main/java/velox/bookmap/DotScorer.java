package velox.bookmap;

/**
 * Scores how much two dots should be merged; higher scores merge first.
 */
public interface DotScorer {

    double score(DotCluster dot1, DotCluster dot2);
}
