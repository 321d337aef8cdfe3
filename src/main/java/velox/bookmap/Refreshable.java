/*
 * Can be refreshed on request and reports a size.
 */
package velox.bookmap;

public interface Refreshable extends DimensionProvider {
    void refresh();
}
