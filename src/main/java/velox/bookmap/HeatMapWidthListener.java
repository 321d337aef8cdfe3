/*
 * Single no-argument callback, onHeatMapWidthChanged, for implementers to react to.
 */
package velox.bookmap;

public interface HeatMapWidthListener {
    public void onHeatMapWidthChanged();
}
