/*
 * A named value indicator whose context menu opens with a Reset here item. That item reports the
 * clicked X, made local to the range, to a ResetListener. Because the whole menu is built here,
 * the parent's addExtraMenuItems hook is not called; colours and settings follow the reset item
 * and a separator.
 */
package velox.bookmap;

import java.awt.Color;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

public class ResettableIndicator extends NamedValueIndicator {
    public interface ResetListener {
        void onResetAtPixel(int localX);
    }

    private final ResetListener resetListener;

    public ResettableIndicator(ObservedPainter painter, SettingsNavigator chartMenuManager, PixelRange coordinates, String label, LayerIconListener iconListener, String colorName, Color color,
                               ValueProvider valueProvider, String menuItemText, ResetListener resetListener) {
        super(painter, chartMenuManager, coordinates, label, iconListener, colorName, color, valueProvider, menuItemText);
        this.resetListener = resetListener;
    }

    @Override
    public JPopupMenu createPopupMenu(int xInPanel, int yInPanel) {
        JPopupMenu res = new JPopupMenu();
        JMenuItem resetMenu = new JMenuItem("Reset here");
        resetMenu.addActionListener(e -> {
            // xInPanel is captured when the menu is built, so the reset applies where the right
            // click happened. For example, a range starting at 100 and a click at 130 report
            // localX 30.
            resetListener.onResetAtPixel(coordinates.toLocal(xInPanel));
        });
        res.add(resetMenu);
        res.addSeparator();
        res.add(chart.createColorsMenu(res, false, new Object[]{colorName, color}));
        res.add(chart.createSettingsMenuItem(menuItemText));
        addCommonItems(res, true);

        return res;
    }

}
