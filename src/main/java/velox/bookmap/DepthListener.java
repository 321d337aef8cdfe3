package velox.bookmap;

/**
 * Receives the depth updates a DepthHandler lets through.
 */
public interface DepthListener {

    void passDepth(String alias, boolean asBid, int price, int size);
}
