package velox.bookmap;

/**
 * Fixed copy of a cluster as it is drawn; highlighted marks the trailing, still-open cluster.
 */
public class DotSnapshot {

    public final double x;
    public final double y;
    public final int bidCount;
    public final int askCount;
    public final boolean highlighted;

    public DotSnapshot(DotCluster cluster) {
        this(cluster, false);
    }

    public DotSnapshot(DotCluster cluster, boolean highlighted) {
        this.x = cluster.getPoint().getX();
        this.y = cluster.getPoint().getY();
        this.bidCount = cluster.getBidCount();
        this.askCount = cluster.getAskCount();
        this.highlighted = highlighted;
    }
}
