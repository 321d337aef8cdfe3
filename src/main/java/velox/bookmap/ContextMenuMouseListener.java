/*
 * A chart mouse module for one horizontal pixel strip. A right click asks the subclass for a popup
 * menu, appends extension items to it and shows it at the click point. getHitIndex turns a click
 * inside the strip into a cell index through the subclass's computeCellIndex.
 */
package velox.bookmap;

import java.awt.event.MouseEvent;

import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

public abstract class ContextMenuMouseListener extends ChartMouseModule {

    protected final PixelRange coordinates;

    public ContextMenuMouseListener(SettingsNavigator chart, PixelRange coordinates) {
        super(chart);
        this.coordinates = coordinates;
    }

    @Override
    public void mouseClicked(MouseEvent e) {
        if (SwingUtilities.isRightMouseButton(e)) {
            // The default createPopupMenu returns null, so no menu appears unless a subclass
            // builds one. super.mouseClicked runs for every click, whichever button was pressed.
            JPopupMenu menu = createPopupMenu(e.getX(), e.getY());
            if (menu != null) {
                PopupMenuModule.addExtensionItems(e.getX(), e.getY(), menu, coordinates, this.chart.getAlias());
                menu.show(e.getComponent(), e.getX(), e.getY());
            }
        }

        super.mouseClicked(e);
    }

    @Override
    public int getHitIndex(MouseEvent e) {

        // A click outside the strip yields hit index 0. Inside it, x is made local to the strip
        // and y is converted through toOffsetRelative.
        if (this.coordinates.containsPixel(e.getX())) {
            int cellIndex = this.computeCellIndex(this.coordinates.toLocal(e.getX()), this.coordinates.toOffsetRelative(e.getY())); return cellIndex;
        } else {
            return 0;
        }

    }

    /** Gets cell index for current mouse coordinates */

    protected abstract int computeCellIndex(int x, int y);

    protected JPopupMenu createPopupMenu(int x, int y) {
        return null;
    }

    /**
     * Appends the chart's visible-components menu, with a separator first when requested. The
     * one-argument overload always adds the separator.
     */
    protected void addCommonItems(JPopupMenu menu, boolean separator) {

        if (separator) {
            menu.addSeparator();
        }

        menu.add(this.chart.getVisibleComponentsMenu());
    }

    protected void addCommonItems(JPopupMenu menu) {
        addCommonItems(menu, true);
    }

}
