package velox.bookmap;

import velox.config.beans.BookmapBottomPanelSettings;

/**
 *	Receives the selected widget display mode.
 */
public interface WidgetModeSetter {
    /**
     * Called by the style radio buttons of IndicatorsConfigMenu with the chosen mode.
     */
    void setWidgetMode(BookmapBottomPanelSettings.WidgetType mode);
}
