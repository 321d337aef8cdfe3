/*
 * Builds and maintains the Open Positions tab, a sortable Swing table of every non-zero position,
 * driven by updates from WorkingOrdersHub. onPositionUpdate runs on the caller's thread and, under
 * a lock, updates positionsByKey at once, while the matching table change is queued to the Swing
 * event thread. Each queued task carries the position it replaces, and invokeLater runs tasks in
 * order. So the table replays the same add, replace and remove sequence the map went through.
 * Table rows are matched by object identity, never by equals.
 */
package velox.bookmap;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableRowSorter;

/**
 * Implements the Open Positions tab.
 */
public class OpenPositionsPanel implements TabPanel, WorkingOrdersHub.PositionListener {

    private WorkingOrdersHub hub;

    private JComponent panel;
    private JTable table;
    private PositionTableModel model;

    private OrderTableColumns.PositionColumn[] columnDefs = OrderTableColumns.PositionColumn.values();

    // latest non-zero position per key
    private final HashMap<Position.PositionKey, Position> positionsByKey = new HashMap<Position.PositionKey, Position>();

    /**
     * Column model.
     *
     */
    class PositionColumnModel extends DefaultTableColumnModel {

        public PositionColumnModel() {
            for (int i = 0; i < columnDefs.length; i++) {
                OrderTableColumns.PositionColumn def = columnDefs[i];
                // Model index i links this column to columnDefs[i], the entry that getValueAt
                // reads from.
                TableColumn tc = new TableColumn(i);
                tc.setHeaderValue(def.getTitle());
                Integer preferredWidth = def.getPreferredWidth();
                if (preferredWidth != null) {
                    tc.setPreferredWidth(preferredWidth);
                }
                addColumn(tc);
            }
        }
    }

    /**
     * Table model.
     *
     */
    class PositionTableModel extends AbstractTableModel {

        private TableColumnModel columns;
        private List<Position> positions = new ArrayList<Position>();

        public PositionTableModel(TableColumnModel columnModel) {
            this.columns = columnModel;
        }

        @Override
        public String getColumnName(int column) {
            return columns.getColumn(column).getHeaderValue().toString();
        }

        @Override
        public int getColumnCount() {
            return columns.getColumnCount();
        }

        @Override
        public int getRowCount() {
            return positions.size();
        }

        @Override
        public Object getValueAt(int row, int column) {
            // A negative column returns the whole Position instead of a cell value; otherwise the
            // enum entry for the model column extracts the field.
            return column < 0 ? positions.get(row) : columnDefs[column].getValue(positions.get(row));
        }

        void addPosition(Position position) {
            // Appends without a duplicate check; onPositionUpdate calls this only when its map had
            // no position for the key.
            synchronized (positions) {
                positions.add(position);
                fireTableDataChanged();
            }
        }

        void removePosition(Position position) {
            synchronized (positions) {
                ListIterator<Position> iter = positions.listIterator();
                while (iter.hasNext()) {
                    // Identity (==) comparison removes exactly the instance recorded in the map,
                    // even if another Position equals it; if none matches, nothing changes and no
                    // event fires.
                    if (iter.next() == position) {
                        iter.remove();
                        fireTableDataChanged();
                        break;
                    }
                }
            }
        }

        /**
         * Swaps in place so the row keeps its list slot; an old position that is not found is
         * silently ignored.
         */
        void replacePosition(Position oldPosition, Position newPosition) {
            synchronized (positions) {
                ListIterator<Position> iter = positions.listIterator();
                while (iter.hasNext()) {
                    if (iter.next() == oldPosition) {
                        iter.set(newPosition);
                        fireTableDataChanged();
                        break;
                    }
                }
            }
        }
    }

    /**
     * Row sorter.
     *
     */
    class PositionRowSorter extends TableRowSorter<PositionTableModel> {

        public PositionRowSorter(PositionTableModel model) {
            super(model);
        }

    }

    /**
     * Instantiates a new panel.
     *
     * @param hub the working orders hub
     */
    public OpenPositionsPanel(WorkingOrdersHub hub) {

        this.hub = hub;

        panel = new JPanel();

        PositionColumnModel columns = new PositionColumnModel();
        model = new PositionTableModel(columns);
        table = new JTable(model, columns);
        table.setTableHeader(new JTableHeader(columns));
        table.setRowSorter(new PositionRowSorter(model));
        table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);

        // adjusting the initial column widths considering header strings
        for (int i = 0; i < table.getColumnCount(); i++) {
            TableColumn column = table.getTableHeader().getColumnModel().getColumn(i);
            String columnName = (String) column.getHeaderValue();
            // Header text width in the bold font, plus 30 px padding, plus the sort-icon width.
            // For example, 70 px of text and an 8 px icon give 108, which replaces the preferred
            // width only if it is larger.
            int width = table.getTableHeader().getFontMetrics(BookmapUiDefaults.robotoBold).stringWidth(columnName) + 30 + UIManager.getIcon("Table.ascendingSortIcon").getIconWidth();
            if (width > column.getPreferredWidth()) {
                column.setPreferredWidth(width);
            }
        }

        buildPanel();

        // Listening starts only after the model and table exist.
        hub.addPositionListener(this);
    }

    /**
     * Builds the UI panel.
     */
    private void buildPanel() {
        panel.setLayout(new BorderLayout());
        panel.add(new JScrollPane(table), BorderLayout.CENTER);
    }

    @Override
    public void addTab(JTabbedPane tabbedPane) {
        tabbedPane.addTab("Open Positions", panel);
    }

    /**
     * Handles changes in positions
     *
     * @param position the updated position (either a new one or a replacement of an existing position)
     */
    @Override
    public void onPositionUpdate(final Position position) {
        // The lock makes the map read and write one atomic step, so two concurrent updates for one
        // key cannot both see the same existing position.
        synchronized (positionsByKey) {

            final Position.PositionKey positionKey = position.getKey();
            // Captured now rather than inside the queued task, so each task targets the row as it
            // stood when this update arrived. For one key: size 5 (P1) adds P1, size 3 (P2)
            // replaces P1 with P2, and size 0 (P3) removes P2 and clears the key.
            final Position existingPosition = positionsByKey.get(positionKey);

            // zero positions are removed
            if (position.getSize() == 0) {
                // A zero update for a key with no recorded position does nothing, so no empty rows
                // appear.
                if (existingPosition != null) {
                    SwingUtilities.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            model.removePosition(existingPosition);
                        }
                    });
                    // The map changes immediately while the row removal is still queued. A later
                    // update for this key sees no existing position and queues an add, which runs
                    // after the removal.
                    positionsByKey.remove(positionKey);
                }
            } else {
                // non-zero positions are added or replaced on the Swing event queue
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        if (existingPosition == null) {
                            model.addPosition(position);
                        } else {
                            model.replacePosition(existingPosition, position);
                        }
                    }
                });
                // Recorded before the queued add or replace runs, so the next update already
                // chains from this position.
                positionsByKey.put(positionKey, position);
            }
        }
    }

    /**
     * Repaints the table.
     */
    @Override
    public void refresh() {
        // Refires a full change event so cells redraw from the current Position objects without
        // changing which rows exist.
        model.fireTableDataChanged();
    }

}
