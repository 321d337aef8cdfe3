/*
 * A value tooltip indicator that appends a settings item, titled through the chart's
 * createSettingsMenuItem with menuItemText, after the colours menu. Only the ObservedPainter
 * constructor exists, so its tag is always kept current by painter listeners.
 */
package velox.bookmap;

import java.awt.Color;

import javax.swing.JPopupMenu;

public class NamedValueIndicator extends ValueTooltipIndicator {
    protected final String menuItemText;

    public NamedValueIndicator(ObservedPainter painter, SettingsNavigator chartMenuManager, PixelRange coordinates, String label, LayerIconListener iconListener, String colorName, Color color,
                               ValueProvider valueProvider, String menuItemText) {
        super(painter, chartMenuManager, coordinates, label, iconListener, colorName, color, valueProvider);
        this.menuItemText = menuItemText;
    }

    @Override
    protected void addExtraMenuItems(JPopupMenu res) {
        super.addExtraMenuItems(res);
        res.add(chart.createSettingsMenuItem(menuItemText));
    }

}
