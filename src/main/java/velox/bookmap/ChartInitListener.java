/*
 * Callback interface whose one method, refresh, takes no arguments and returns nothing.
 */
package velox.bookmap;

public interface ChartInitListener {
    public void refresh();
}
