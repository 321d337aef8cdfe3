/*
 * Base for chart mouse modules: it holds the shared settings navigator, gives no-op activation and
 * modifier hooks to override, and requires each subclass to report a hit index for a mouse event.
 */
package velox.bookmap;

import java.awt.event.MouseEvent;

public abstract class ChartMouseModule extends TooltipMouseAdapter {

    protected final SettingsNavigator chart;

    public ChartMouseModule(SettingsNavigator chart) {
        this.chart = chart;
    }

    public void onActivated() {
    }

    public void onDeactivated() {
    }

    public void onModifiersChanged(boolean zoomIn, boolean zoomOut, boolean snapToTop) {
    }

    public abstract int getHitIndex(MouseEvent e);

}
