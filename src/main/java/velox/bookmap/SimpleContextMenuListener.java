/*
 * A right-click menu for a labeled chart element. It holds one settings item built from the label
 * and key, followed by the common items after a separator.
 */
package velox.bookmap;

import javax.swing.JPopupMenu;

public class SimpleContextMenuListener extends HighlightingAdapter {

    private final String label;
    private final String key;

    public SimpleContextMenuListener(SettingsNavigator chart, IconApi iconLayer, String label, String key, PixelRange coordinates) {
        super(iconLayer, chart, coordinates);
        this.label = label;
        this.key = key;
    }

    @Override
    protected JPopupMenu createPopupMenu(int x, int y) {
        JPopupMenu menu = new JPopupMenu();
        menu.add(SettingsMenu.createSettingsItem(chart, label, key));
        addCommonItems(menu);
        return menu;
    }
}
