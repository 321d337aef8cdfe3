/*
 * A highlightable indicator that also supplies a one-line tooltip and a context menu. The tooltip
 * is the label followed by the value a ValueProvider returns at the mouse's local X. The menu
 * starts with a colours editor for one named colour. Subclasses add entries through
 * addExtraMenuItems, which runs between the colours menu and the common items.
 */
package velox.bookmap;

import java.awt.Color;
import java.awt.event.MouseEvent;

import javax.swing.JPopupMenu;

public class ValueTooltipIndicator extends HighlightableIndicator {
    protected final String colorName;
    protected final Color color;
    private final ValueProvider valueProvider;

    public interface ValueProvider {
        String getValueAt(int localX);
    }

    public ValueTooltipIndicator(ObservedPainter painter, SettingsNavigator chartMenuManager, PixelRange coordinates, String label, LayerIconListener iconListener,
                                 String colorName,
                                 Color color,
                                 ValueProvider valueProvider) {
        super(painter, chartMenuManager, coordinates, label, iconListener);
        this.colorName = colorName;
        this.color = color;
        this.valueProvider = valueProvider;
    }

    public ValueTooltipIndicator(PainterAdapter painter, SettingsNavigator chartMenuManager, PixelRange coordinates, String label, LayerIconListener iconListener,
                                 String colorName,
                                 Color color,
                                 ValueProvider valueProvider) {
        super(painter, chartMenuManager, coordinates, label, iconListener);
        this.colorName = colorName;
        this.color = color;
        this.valueProvider = valueProvider;
    }

    @Override
    public JPopupMenu createPopupMenu(int xInPanel, int yInPanel) {
        JPopupMenu res = new JPopupMenu();
        // The array pairs the display name with the colour currently held.
        res.add(chart.createColorsMenu(res, false, new Object[]{colorName, color}));
        addExtraMenuItems(res);
        addCommonItems(res, true);
        return res;
    }

    /**
     * Empty by default; overriding it places items after the colours menu and before the common
     * items.
     */
    protected void addExtraMenuItems(JPopupMenu res) {
    }

    @Override
    public TooltipData getTooltip(MouseEvent e) {
        String text = null;
        // No tooltip is produced when X is outside the range, the provider is null, or the
        // provider returns null. For example, a range starting at 100, the mouse at 130, label
        // Delta and value 5 give "Delta: 5" at priority 10.
        if (coordinates.containsPixel(e.getX())) {
            int localX = coordinates.toLocal(e.getX());
            text = valueProvider == null ? null : valueProvider.getValueAt(localX);
        }
        if (text != null) {
            text = label + ": " + text;
            return new TooltipData(10, text);
        }
        return null;
    }

}
