package velox.bookmap;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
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
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableRowSorter;

import velox.bookmap.OrderTableColumns.Column;

/**
 * Swing tab that lists working orders in a sortable table and lets clicks in the MKT and CXL
 * columns act on them through the hub. The constructor builds a column model, a table model and a
 * row sorter that all follow the Column enum order, then registers with the hub as an order
 * listener. Hub callbacks are passed to the Swing event thread, where the table model adds,
 * replaces or removes rows matched by chain order id. Cell values are computed on demand from each
 * Order and the hub.
 */
public class OrdersPanel implements TabPanel,
    WorkingOrdersHub.OrderUpdateListener {

  private WorkingOrdersHub hub;
  private JComponent panel;
  private JTable table;
  private TableModel tableModel;

  /**
   * Enum order is column order: model index i is columns[i], and ColumnModel and RowSorter
   * build their columns in this same order. View indices are converted to model indices first.
   */
  private Column[] columns = Column.values();

  @Override
  public void addTab(JTabbedPane tp) {
    tp.addTab("Working Orders", panel);

  }

  public OrdersPanel(WorkingOrdersHub hub) {
    this.hub = hub;
    panel = new JPanel();

    ColumnModel columnModel = new ColumnModel();
    tableModel = new TableModel(columnModel);
    table = new JTable(tableModel, columnModel);
    table.setTableHeader(new JTableHeader(columnModel));
    table.setRowSorter(new RowSorter(tableModel));
    table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
    // Widens a column so its header text plus a sort icon fits. For example, a 40-pixel bold
    // header with a 10-pixel icon needs 40 + 20 + 10 = 70, which is applied only if it is larger
    // than the width set by the Column. Empty headers are left alone.
    for (int i = 0; i < table.getColumnCount(); i++) {
      TableColumn column =
          table.getTableHeader().getColumnModel().getColumn(i);
      if (!column.getHeaderValue().equals("")) {
        String columnName = (String) column.getHeaderValue();
        int width =
            table.getTableHeader().getFontMetrics(BookmapUiDefaults.robotoBold)
                .stringWidth(columnName) + 20
                + UIManager.getIcon("Table.ascendingSortIcon").getIconWidth();
        if (width > column.getPreferredWidth())
          column.setPreferredWidth(width);
      }
    }

    table.addMouseListener(new MouseAdapter() {
      @Override
      public void mouseClicked(MouseEvent e) {
        // Acts on the selected cell rather than the click point. With no selection either index is
        // -1, and the click is ignored.
        int row = table.getSelectedRow();
        int column = table.getSelectedColumn();
        if (row < 0 || column < 0) {
          return;
        }

        Column columnModel = columns[table.convertColumnIndexToModel(column)];
        // Column -1 passes through view-to-model conversion unchanged, so TableModel.getValueAt
        // returns the row's Order itself. The row index is converted from sorted view order to
        // model order.
        Order order = (Order) table.getValueAt(row, -1);

        switch (columnModel) {
          case MKT:
            if (columnModel.isActionable()
                && Column.MKT.canApply(order)) {
              amendOrder(order);
            }
            break;
          case CXL:
            if (Column.CXL.canApply(order)) {
              cancelOrder(order);
            }
            break;
          default:
            break;
        }
      }

      @Override
      public void mouseExited(MouseEvent e) {
        table.setCursor(Cursor.getDefaultCursor());
      }
    });

    table.addMouseMotionListener(new MouseAdapter() {
      @Override
      public void mouseMoved(MouseEvent e) {
        int columnIndex = table.columnAtPoint(e.getPoint());
        Column column = columns[table.convertColumnIndexToModel(columnIndex)];
        Cursor cursor = Cursor.getDefaultCursor();
        // Shows a hand cursor over CXL, and over MKT only when that column is actionable. Whether
        // the order itself allows the action is not checked here.
        if (column == Column.CXL
            || column.isActionable() && column == Column.MKT) {
          cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);
        }
        table.setCursor(cursor);
      }
    });

    buildPanel();
    // Registering last means a hub callback always finds tableModel already set.
    hub.addOrderListener(this);

  }

  /** puts components in panel and lays them out */
  private void buildPanel() {
    panel.setLayout(new BorderLayout());
    panel.add(new JScrollPane(table), BorderLayout.CENTER);
  }

  /**
   * Creates one TableColumn per Column constant, with a model index equal to its ordinal. A null
   * width or renderer from the Column keeps the Swing default.
   */
  class ColumnModel extends DefaultTableColumnModel {

    public ColumnModel() {
      super();
      int i = 0;
      for (Column column : Column.values()) {
        TableColumn newColumn = new TableColumn(i++);
        newColumn.setHeaderValue(column.getHeader());
        newColumn.setResizable(column.isResizable());
        Integer width = column.getPreferredWidth();
        if (width != null) {
          newColumn.setPreferredWidth(width);
        }
        TableCellRenderer renderer = column.getRenderer();
        if (renderer != null) {
          newColumn.setCellRenderer(renderer);
        }
        this.addColumn(newColumn);
      }
    }

  }

  @Override
  public void refresh() {
    // Redraws every row, so values that a Column derives from the hub are read again even when no
    // order changed.
    tableModel.fireTableDataChanged();

  }


  class TableModel extends AbstractTableModel {

    private TableColumnModel columnModel;
    private List<Order> rows = new ArrayList<>();

    public TableModel(TableColumnModel columnModel) {
      super();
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
      return rows.size();
    }

    @Override
    public Object getValueAt(int i, int j) {
      // A negative column index returns the row's Order, which the click handler relies on.
      // Otherwise, columns[j] derives the cell value from the order and the hub.
      return j < 0 ? rows.get(i)
          : columns[j].getValue(rows.get(i), hub);
    }

    private boolean containsOrder(Order o) {

      for (Order ok : rows) {
        // Rows match by chain order id, not by object identity, so a new Order object for the same
        // chain counts as present.
        if (ok.getChainOrderId().equals(o.getChainOrderId())) {
          return true;
        }
      }
      return false;
    }

    void addOrder(Order order) {
      // The lock keeps the duplicate check and the add together. A duplicate id is ignored and
      // fires no event.
      synchronized (rows) {
        if (!containsOrder(order)) {
          rows.add(order);
          fireTableDataChanged();
        }
      }
    }

    void removeOrder(Order order) {
      synchronized (rows) {
        ListIterator<Order> it = rows.listIterator();
        // Only the first row with the same chain id is removed, and a null order removes nothing.
        while (it.hasNext() && order != null) {
          if (it.next().getChainOrderId().equals(order.getChainOrderId())) {
            it.remove();
            fireTableDataChanged();
            return;
          }
        }
      }
    }

    /**
     * Replaces the first row with the same chain id in place, so the row keeps its position. With
     * no match it falls back to addOrder, which checks for a duplicate again under the lock.
     */
    void replaceOrder(Order order) {
      boolean found = false;
      synchronized (rows) {
        ListIterator<Order> it = rows.listIterator();
        while (it.hasNext() && order != null) {
          if (it.next().getChainOrderId().equals(order.getChainOrderId())) {
            it.set(order);
            found = true;
            fireTableDataChanged();
            break;
          }
        }
      }
      if (!found) {
        addOrder(order);
      }
    }
  }


  class RowSorter extends TableRowSorter<TableModel> {

    public RowSorter(TableModel model) {
      super(model);
      for (int i = 0; i < columns.length; i++) {
        // Sorting is off for the CXL and MKT action columns. Index i is both the model index and
        // the Column ordinal.
        setSortable(i, columns[i] != Column.CXL
            && columns[i] != Column.MKT);
      }
    }

  }




  @Override
  public void onOrderAdded(Order order) {
    SwingUtilities.invokeLater(new Runnable() {

      @Override
      public void run() {
        // Replacing rather than adding means a repeated notice for the same chain updates its row
        // instead of adding a second one.
        tableModel.replaceOrder(order);

      }
    });

  }

  @Override
  public void onOrderRemoved(Order order) {
    SwingUtilities.invokeLater(new Runnable() {

      @Override
      public void run() {
        tableModel.removeOrder(order);

      }
    });

  }

  private void cancelOrder(Order order) {
    hub.addOrder(order);

  }

  private void amendOrder(Order order) {
    hub.removeOrder(order);
  }

}
