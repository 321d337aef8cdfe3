/*
 * Builds and maintains the Executions tab, a sortable Swing table with one row per trade label,
 * fed by order-change callbacks from WorkingOrdersHub. The constructor builds a column model from
 * the ExecutionColumn enum, wraps it in ExecutionTableModel, widens columns to fit their headers,
 * and only then registers as a listener. Each callback is moved onto the Swing event thread. There
 * upsertRow either appends a row or overwrites the row whose trade label matches. Cell values come
 * from the enum entry at the column's model index, so both models rely on the same enum order.
 */
package velox.bookmap;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.List;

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
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableRowSorter;

/**
 * Implements the Executions tab.
 */
public class ExecutionsPanel implements TabPanel, WorkingOrdersHub.OrderChangeListener {

    private WorkingOrdersHub hub;

    private JComponent panel;
    private JTable table;
    private ExecutionTableModel model;

    private OrderTableColumns.ExecutionColumn[] columnDefs = OrderTableColumns.ExecutionColumn.values();

    /**
     * Row of the table.
     *
     */
    public class ExecutionRow {

        private Order order;
        private ScaledValue trade;

        public ExecutionRow(ScaledValue newTrade, Order newOrder) {
            order = newOrder;
            trade = newTrade;
        }

        Order getOrder() {
            return order;
        }

        ScaledValue getTrade() {
            return trade;
        }
    }

    /**
     * Column model.
     *
     */
    class ExecutionColumnModel extends DefaultTableColumnModel {

        public ExecutionColumnModel() {
            for (int i = 0; i < columnDefs.length; i++) {
                OrderTableColumns.ExecutionColumn def = columnDefs[i];
                // Model index i ties this column to columnDefs[i], which getValueAt uses to pull
                // the cell value.
                TableColumn tc = new TableColumn(i);
                tc.setHeaderValue(def.getTitle());
                tc.setResizable(def.isResizable());
                Integer preferredWidth = def.getPreferredWidth();
                // A null width or renderer leaves the TableColumn defaults in place.
                if (preferredWidth != null) {
                    tc.setPreferredWidth(preferredWidth);
                }
                TableCellRenderer r = def.getCellRenderer();
                if (r != null) {
                    tc.setCellRenderer(r);
                }
                addColumn(tc);
            }
        }
    }

    /**
     * Table model.
     *
     */
    class ExecutionTableModel extends AbstractTableModel {

        private final TableColumnModel columns;
        private final List<ExecutionRow> rows = new ArrayList<>();

        public ExecutionTableModel(TableColumnModel columnModel) {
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
            return rows.size();
        }

        @Override
        public Object getValueAt(int row, int column) {
            // JTable converts view indices before calling this, so row is a model row, not a
            // sorted view row, and column is a model index that stays correct after the user drags
            // columns.
            return columnDefs[column].getValue(rows.get(row));
        }

        void upsertRow(ExecutionRow row) {
            synchronized (rows) {
                int foundIndex = -1;
                // Labels are compared with equals, and the loop does not stop at a hit, so with
                // duplicates the last match is replaced; for rows labelled A, B, A an incoming A
                // overwrites index 2.
                for (int i = 0; i < rows.size(); i++) {
                    if (rows.get(i).getTrade().getLabel().equals(row.getTrade().getLabel())) {
                        foundIndex = i;
                    }
                }
                if (foundIndex == -1) {
                    rows.add(row);
                } else {
                    rows.set(foundIndex, row);
                }
                // A full data-changed event covers both the append and the replace case and makes
                // the row sorter re-sort.
                fireTableDataChanged();
            }
        }
    }

    /**
     * Row sorter.
     *
     */
    class ExecutionRowSorter extends TableRowSorter<ExecutionTableModel> {

        public ExecutionRowSorter(ExecutionTableModel model) {
            super(model);
        }

    }

    /**
     * Instantiates a new panel.
     *
     * @param hub the working orders hub
     */
    public ExecutionsPanel(WorkingOrdersHub hub) {

        this.hub = hub;

        panel = new JPanel();

        ExecutionColumnModel columns = new ExecutionColumnModel();
        model = new ExecutionTableModel(columns);
        // The same column model instance goes to the table and its header, so header labels and
        // cell columns stay aligned.
        table = new JTable(model, columns);
        table.setTableHeader(new JTableHeader(columns));
        table.setRowSorter(new ExecutionRowSorter(model));
        // With auto-resize off, columns keep their preferred widths and the scroll pane scrolls
        // horizontally instead of squeezing them.
        table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);

        // adjusting the initial column widths considering header strings
        for (int i = 0; i < table.getColumnCount(); i++) {
            TableColumn column = table.getTableHeader().getColumnModel().getColumn(i);
            String columnName = (String) column.getHeaderValue();
            // Needed width is the header text measured in the bold font, plus 20 px padding, plus
            // the sort-arrow icon width. For example, 62 px of text and an 8 px icon give 90: a
            // column preferring 100 keeps 100, while one preferring 75 grows to 90.
            int width = table.getTableHeader().getFontMetrics(BookmapUiDefaults.robotoBold).stringWidth(columnName) + 20 + UIManager.getIcon("Table.ascendingSortIcon").getIconWidth();
            if (width > column.getPreferredWidth()) {
                column.setPreferredWidth(width);
            }
        }

        buildPanel();

        // Registration comes last so the model and table already exist when the hub first calls
        // back.
        hub.addOrderChangeListener(this);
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
        tabbedPane.addTab("Executions", panel);
    }

    /**
     * Handles order state changes and adds to the Executions tab accordingly.
     *
     * @param trade the trade
     * @param order the affected order
     */
    @Override
    public void onOrderChange(ScaledValue trade, Order order) {
        // scheduled to the Swing event queue
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                // The row is built and upserted on the event thread, so model changes and their
                // events reach the table in callback order.
                model.upsertRow(new ExecutionRow(trade, order));
            }
        });
    }

    /**
     * Repaints the table.
     */
    @Override
    public void refresh() {
        // Refires a full change event so cells redraw from current row data without altering the
        // row list.
        model.fireTableDataChanged();
    }

}
