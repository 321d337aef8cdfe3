/*
 * Turns pointer positions on a BookmapGlPanel into cells (column index and price) and sends
 * clicks, hovers and exits to one CompositeColumnActionListener per ColumnType. lastX and lastRow
 * are the shared state: clicks and moves both write them, and mouseMoved and mouseExited read them
 * to send hover-exit to the previous cell. Events on a column whose type has no registered
 * listener are dropped.
 */
package velox.bookmap;

import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.BorderFactory;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;

/**
 * Routes mouse events on a BookmapGlPanel to the listeners registered for the ColumnType of the
 * column under the pointer. It remembers the last cell so that hover-exit goes to the cell being
 * left.
 */
public class ColumnMouseListener extends MouseAdapter {
    private final BookmapGlPanel panel;
    private final JPopupMenu popupMenu;
    /**
     * Holds at most one composite per ColumnType. addListener creates it lazily.
     */
    private Map<ColumnType, CompositeColumnActionListener> listeners = new ConcurrentHashMap<>();

    /**
     * The column index and price of the last cell seen. They are volatile, so a read sees the
     * latest write from any thread.
     */
    private volatile int lastX;
    private volatile int lastRow;

    public ColumnMouseListener(BookmapGlPanel chart) {
        panel = chart;
        popupMenu = new JPopupMenu();
        popupMenu.setBorder(BorderFactory.createEtchedBorder());

        // Registering the panel with the shared ToolTipManager lets it show tooltips.
        ToolTipManager.sharedInstance().registerComponent(chart);
    }

    public void addListener(ColumnType action, ColumnActionListener listener) {
        // The first listener for a type creates that type's composite, and later listeners join
        // it.
        CompositeColumnActionListener composite = listeners.get(action);
        if (composite == null) {
            composite = new CompositeColumnActionListener();
            listeners.put(action, composite);
        }
        composite.addListener(listener);
    }

    @Override
    public void mouseClicked(MouseEvent ev) {
        Point pos = ev.getPoint();
        if (!panel.contains(pos))
            return;

        // These are stored before the column check, so a click outside any column still moves the
        // remembered cell that the next hover-exit targets.
        lastX = panel.getColumnIndexAt(pos);
        lastRow = panel.getPriceAt(pos);
        
        SettingsColumn column = panel.getColumnAt(pos);
        if (column == null)
            return;

        // valueOf throws IllegalArgumentException if the entry's type names no ColumnType
        // constant.
        ColumnType action = ColumnType.valueOf(column.getSettings().getType());
        
        CompositeColumnActionListener listener = listeners.get(action);
        if (listener != null) {
            // Middle and other buttons match neither check and are ignored.
            if(SwingUtilities.isLeftMouseButton(ev))
                listener.onLeftClick(action, lastRow, column, lastX, panel);
            else if(SwingUtilities.isRightMouseButton(ev))
                listener.onRightClick(action, lastRow, column, lastX, panel);
        }
    }

    @Override
    public void mouseMoved(MouseEvent e) {
        Point pos = e.getPoint();

        // A move over no column returns without an exit, so the old cell stays remembered until
        // the pointer reaches a column or leaves the panel.
        SettingsColumn column = panel.getColumnAt(pos);
        if (column == null) {
            return;
        }

        int x = panel.getColumnIndexAt(pos);
        int y = panel.getPriceAt(pos);
        // Moving within the same cell sends no repeated hover.
        if (x == this.lastX && y == this.lastRow) {
            return;
        }

        // The exit must go out before lastX and lastRow are overwritten. Swapping these steps
        // would send the exit to the new cell instead.
        exitCell(this.lastX, this.lastRow);

        this.lastX = x;
        this.lastRow = y;

        ColumnType type = ColumnType.valueOf(column.getSettings().getType());
        CompositeColumnActionListener composite = listeners.get(type);
        if (composite != null) {
            composite.onHover(type, this.lastRow, column, this.lastX, panel);
        }
    }

    @Override
    public void mouseExited(MouseEvent arg1) {
        exitCell(lastX, lastRow);
    }

    /**
     * The column is looked up by its stored index rather than by a point, because the pointer is
     * no longer over the cell being left.
     */
    private void exitCell(int x, int y) {
        SettingsColumn column = panel.getColumnAtIndex(x);
        if (column == null) {
            return;
        }

        ColumnType actionType = ColumnType.valueOf(column.getSettings().getType());
        CompositeColumnActionListener composite = listeners.get(actionType);
        if (composite != null) {
            composite.onHoverExit(actionType, y, column, x, panel);
        }
    }
}
