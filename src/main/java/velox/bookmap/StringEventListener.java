/*
 * Pairs register and unregister calls, each keyed by a symbol string.
 */
package velox.bookmap;

public interface StringEventListener {
    void register(String symbol);

    void unregister(String symbol);
}
