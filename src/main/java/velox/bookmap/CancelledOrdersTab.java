/*
 * Shows orders reported through the hub's time listener in a sortable Swing table, with one row
 * per order id. The constructor builds a column model from every OrdersTable.Column and hands that
 * same column model to the table model, the JTable and its header. It then widens columns so each
 * header caption and its sort icon fit, and registers with the owner last. Each onOrderTimestamp
 * call is posted to the Swing event thread, where the model either adds a row or replaces the row
 * with the same order id, then fires a full data change.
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

// The Cancelled orders tab shows a list of cancelled orders. Each row in the list is an order.
public class CancelledOrdersTab implements TabPanel, WorkingOrdersHub.OrderTimeListener {
  private WorkingOrdersHub owner;
  private JComponent panel;
  private JTable table;
  private CancelledOrdersModel model;

  /**
   * Pairs an order with the timestamp it was reported with; rows are matched by the order's id, so
   * a later report for the same order replaces the earlier pair.
   */
  class CancelledOrder {
    private Order order;
    private long timestamp;

    CancelledOrder(Order order, long timestamp) {
      this.order = order;
      this.timestamp = timestamp;
    }

    public Order getOrder() {
      return order;
    }
  }

  /**
   * Column order here fixes the model column indexes: the column model creates TableColumn(i) in
   * this order, and getValueAt maps index i straight to columns[i].
   */
  private OrdersTable.Column [] columns = OrdersTable.Column.values();

  class CancelledOrdersColumns extends DefaultTableColumnModel {
    public CancelledOrdersColumns() {
      for (int i = 0; i < columns.length; i++) {
        OrdersTable.Column c = columns[i];
        TableColumn column = new TableColumn(i);
        column.setHeaderValue(c.headerValue());
        column.setResizable(c.isResizable());

        // A null width or renderer leaves the Swing default in place.
        Integer w = c.preferredWidth();
        if (w != null)
          column.setPreferredWidth(w);

        TableCellRenderer renderer = c.renderer();
        if (renderer != null)
          column.setCellRenderer(renderer);

        addColumn(column);
      }
    }
  }


  /*
   * table model that acts as a "master list". no filtering is applied. table
   * widget must be provided with a sorter for sorting/filtering.
   */
  class CancelledOrdersModel extends AbstractTableModel {
    /**
     * Shared with the JTable, so column names and count come from the same source as the displayed
     * columns.
     */
    private TableColumnModel columnModel;
    private final List<CancelledOrder> rows = new ArrayList<CancelledOrder>();

    public CancelledOrdersModel(TableColumnModel columnModel) {
      this.columnModel = columnModel;
    }

    @Override
    public String getColumnName(int column) {
      return columnModel.getColumn(column).getHeaderValue().toString();
    }

    @Override
    public int getColumnCount() {
      return columnModel.getColumnCount();
    }

    @Override
    public int getRowCount() {
      // Reads lock on rows, the same monitor addOrReplace holds while it edits the list.
      synchronized (rows) {
        return rows.size();
      }
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
      synchronized (rows) {
        // rowIndex is a model index; the row sorter converts view rows before the table asks for
        // values.
        return columns[columnIndex].valueFor(rows.get(rowIndex));
      }
    }

    void addOrReplace(CancelledOrder order) {
      synchronized (rows) {
        int indexToReplace = -1;
        // find if order exists in list.
        for (int i = 0; i < rows.size(); i++) {
          if (rows.get(i).getOrder().getOrderId() == order.getOrder().getOrderId()) {
            indexToReplace = i;
          }
        }

        if (indexToReplace == -1) {
          rows.add(order);
        } else {
          rows.set(indexToReplace, order);
        }
        // Fired for every add or replace, so the sorter re-sorts and the table repaints all rows;
        // it is fired while the lock is still held.
        fireTableDataChanged();
      }
    }
  }

  /*
   * default row sorter over the table model.
   */
  class CancelledOrdersSorter extends TableRowSorter<CancelledOrdersModel> {
    public CancelledOrdersSorter(CancelledOrdersModel model) {
      super(model);
    }
  }

  public CancelledOrdersTab(WorkingOrdersHub owner) {
    this.owner = owner;
    panel = new JPanel();

    CancelledOrdersColumns columns = new CancelledOrdersColumns();
    model = new CancelledOrdersModel(columns);
    table = new JTable(model, columns);
    // The header is built on the same column model, so header and body stay aligned.
    table.setTableHeader(new JTableHeader(columns));
    table.setRowSorter(new CancelledOrdersSorter(model));
    // With auto-resize off, the preferred widths set below are kept and the scroll pane scrolls
    // horizontally.
    table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);

    for (int i = 0; i < table.getColumnCount(); i++) {
      TableColumn column = table.getTableHeader().getColumnModel().getColumn(i);
      String caption = (String) column.getHeaderValue();
      // Example: a caption 60 px wide in the bold font, plus 20 px padding and a 10 px sort icon,
      // gives 90; a column preferring 70 is widened to 90, while one preferring 120 keeps 120.
      int headerWidth = table.getTableHeader().getFontMetrics(BookmapUiDefaults.robotoBold).stringWidth(caption) + 20 + UIManager.getIcon("Table.ascendingSortIcon").getIconWidth();
      if (headerWidth > column.getPreferredWidth())
        column.setPreferredWidth(headerWidth);
    }

    layoutPanel();
    // Registered last, so no timestamp callback can reach this object before its model and table
    // exist.
    owner.addTimeListener(this);
  }

  private void layoutPanel() {
    panel.setLayout(new BorderLayout());
    panel.add(new JScrollPane(table), BorderLayout.CENTER);
  }

  @Override
  public void addTab(JTabbedPane tabs) {
    tabs.addTab("Cancelled", panel);
  }

  @Override
  public void onOrderTimestamp(Order order, long timestamp) {
    // The row change, and the table event it fires, run on the Swing event thread whatever thread
    // delivered the callback.
    SwingUtilities.invokeLater(new Runnable() {
      @Override
      public void run() {
        model.addOrReplace(new CancelledOrder(order, timestamp));
      }
    });
  }

  @Override
  public void refresh() {
    // Repaints all rows from the current list without changing it.
    model.fireTableDataChanged();
  }
}
