package velox.bookmap;

/**
 * A single callback asking the implementer to refresh itself.
 */
public interface Refreshable4 {
    public void refresh();
}
