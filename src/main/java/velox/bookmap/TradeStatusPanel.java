/*
 * Shows a one-row strip of trading values under a header. The user can hide columns through a
 * right-click checkbox menu and reorder them by dragging. Column names come from a static list of
 * nine fixed names plus one account balance column per ProviderType. Visibility and order live in
 * columnEntries, which is loaded from and written back to TradeStatusPanelSettings, while the
 * displayed text lives in valueByColumn, keyed by column name. Callers push text through
 * setColumnValue, setAccountBalanceValues or updateValue, and each width pass also sets the
 * panel's own size.
 */
package velox.bookmap;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TableColumnModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import velox.api.layer1.data.ProviderType;
import velox.common.Utils;
import velox.config.beans.TradeStatusPanelSettings;
import velox.config.beans.TradeStatusPanelSettings.ColumnState;
import velox.gui.laf.newbookmap.enums.Placement;

public class TradeStatusPanel extends JPanel {
    private static final String[] columnNames;
    private static final boolean[] defaultVisible;
    // whether a column gets its own entry in the popup menu
    private static final boolean[] menuEnabled;
    static {
        // The first nine names match SummaryColumn through toColumnName; balance columns are found
        // elsewhere by their "Acc. balance" prefix.
        List<String> columnNamesList = new ArrayList<>();
        columnNamesList.addAll(Arrays.asList(
                "Position",
                "Avg. Price",
                "Buy",
                "Sell",
                "Volume",
                "P&L",
                "Unreal. P&L",
                "Real. P&L",
                "Acc. balance"
        ));

        // Only the first seven columns start visible; "Real. P&L" and "Acc. balance" start hidden.
        List<Boolean> defaultVisibleList = new ArrayList<>();
        defaultVisibleList.addAll(Arrays.asList(
                true, true, true, true, true, true, true, false, false
        ));

        List<Boolean> menuEnabledList = new ArrayList<>();
        menuEnabledList.addAll(Arrays.asList(
                true, true, true, true, true, true, true, true, true
        ));

        // per-provider account balance columns, toggled together with "Acc. balance"
        for(ProviderType type: ProviderType.values()) {
            // A provider whose short name is X yields "Acc. balance(X)", the same form that
            // setAccountBalanceValues builds.
            columnNamesList.add("Acc. balance(" + type.getShortName() + ")");
            defaultVisibleList.add(false);
            menuEnabledList.add(false);
        }
        // The three arrays stay parallel by index, and the constructor asserts their lengths are
        // equal.
        columnNames = columnNamesList.toArray(new String[0]);
        defaultVisible = DrawingArrays.toBooleanArray(defaultVisibleList);
        menuEnabled = DrawingArrays.toBooleanArray(menuEnabledList);

    }

    /**
     * The constants follow the order of the first nine column names; toColumnName maps each one to
     * its name.
     */
    public enum SummaryColumn {
        POSITION,
        AVG_PRICE,
        BUY_SIZE,
        SELL_SIZE,
        VOLUME,
        PNL,
        UNREALIZED_PNL,
        REALISED_PNL,
        ACCOUNT_BALANCE;
    }

    private JTableHeader header;
    private JTable table;
    private SummaryTableModel tableModel;
    private TradeStatusPanelSettings settings;
    /**
     * Holds column order and visibility; its order is both the model's column order and the saved
     * order. It also serves as the lock object for edits.
     */
    private List<NamedFlag> columnEntries;
    /**
     * Displayed text per column name; initMenu sets every known name to "0".
     */
    private HashMap<String, String> valueByColumn;
    private JPopupMenu columnMenu;
    /**
     * Sum of the visible column widths; the 350 set in the constructor is replaced by the first
     * width pass in initTable.
     */
    private int preferredWidth;


    private int rowHeight = 20;
    private int minColumnWidth = 60;

    class HeaderWithTooltips extends JTableHeader {
        public HeaderWithTooltips(TableColumnModel columnModel) {
            super(columnModel);
        }
        /**
         * Tooltip text comes from describeColumn, which gives per-provider balance columns an
         * empty string; a point outside any column gives null.
         */
        public String getToolTipText(MouseEvent e) {
            int index = columnAtPoint(e.getPoint());
            if(index != -1) {
                TableColumn col = getTableColumn(index);
                String columnName = (String)col.getHeaderValue();
                return describeColumn(columnName);
            }
            return null;
        }
    }

    /**
     * Always one row, with columns in columnEntries order; the "0" from getValueAt is overwritten
     * by the renderer, which reads valueByColumn by header name.
     */
    class SummaryTableModel extends AbstractTableModel {
        @Override
        public int getRowCount() {
            return 1;
        }
        @Override
        public int getColumnCount() {
            return columnEntries.size();
        }
        @Override
        public String getColumnName(int column) {
            return columnEntries.get(column).getName();
        }
        @Override
        public Object getValueAt(int row, int column) {
            return "0";
        }
        @Override
        public boolean isCellEditable(int row, int col) {
            return false;
        }
    }

    public void setColumnValue(SummaryColumn type, String text, boolean updateRightNow) {
        updateValue(toColumnName(type), text, updateRightNow);
    }

    public void setAccountBalanceValues(SummaryColumn type, SortedMap<ProviderType, String> values, boolean updateRightNow) {
        String baseColumnName = toColumnName(type);
        List<String> accBalances = new ArrayList<>();
        // A single provider's value goes into the base column; two or more go into per-provider
        // columns. Example: one entry for a provider sets "Acc. balance", while two entries with
        // short names A and B set "Acc. balance(A)" and "Acc. balance(B)".
        if(values.size() == 1) {
            updateValue(baseColumnName, values.values().iterator().next(), updateRightNow);
            accBalances.add(baseColumnName);
        } else {
            for(Map.Entry<ProviderType, String> entry : values.entrySet()) {
                String col = baseColumnName + "(" + entry.getKey().getShortName() + ")";
                updateValue(col, entry.getValue(), updateRightNow);
                accBalances.add(col);
            }
        }
        // If no balance column was visible, all stay hidden. Otherwise exactly the columns just
        // written become visible and every other balance column is hidden. An empty map hides them
        // all.
        if(hasAccountBalanceVisible() == false) {
            accBalances.clear();
        }

        for(NamedFlag entry: columnEntries) {
            String colName = entry.getName();
            if(colName.startsWith("Acc. balance")) {
                entry.setEnabled(accBalances.contains(colName));
            }
        }
    }

    public void updateValue(String colName, String value, boolean updateRightNow) {
        // The value is stored at once; without updateRightNow it appears at the next repaint, and
        // widths are not recomputed.
        valueByColumn.put(colName, value);
        if(updateRightNow) {
            // The width recompute and the repaint are passed as one task to Utils.runOnEdt.
            Utils.runOnEdt(() -> {
                updateColumnWidths();
                repaint();
            });
        }
    }

    /**
     * True during construction; applyMenuChanges ignores item events then, because the setSelected
     * calls in refreshMenu fire the item listeners.
     */
    private boolean initializing;

    public TradeStatusPanel(TradeStatusPanelSettings settings) {
        assert columnNames.length == defaultVisible.length;
        assert columnNames.length == menuEnabled.length;

        initializing = true;
        this.settings = settings;
        preferredWidth = 350;

        // Order matters: initMenu creates columnEntries and valueByColumn, which loadColumnEntries
        // and the cell renderer need; refreshMenu then reads the loaded visibility to check the
        // menu items.
        initMenu();
        initTable();
        refreshMenu();

        setLayout(new BorderLayout());

        // Only a renderer that is a JComponent can be handed to placementBinder.
        if(header.getDefaultRenderer() instanceof JComponent) {
            BuildFlags.placementBinder.accept((JComponent) header.getDefaultRenderer(), Placement.GL_TABLE);
        }

        // The header is added by hand because the table isn't inside a scroll pane, which would
        // otherwise place it.
        add(header, BorderLayout.NORTH);
        add(table, BorderLayout.CENTER);

        updateSize();
        initializing = false;
    }

    private void updateSize() {
        // Height covers two rows: the header and the single data row.
        setPreferredSize(new Dimension(preferredWidth, rowHeight * 2));
        setMaximumSize(new Dimension(preferredWidth, rowHeight * 2));
    }

    private void initMenu() {
        columnEntries = new ArrayList<>();
        valueByColumn = new HashMap<>();

        for(String col: columnNames) {
            valueByColumn.put(col, "0");
        }

        columnMenu = new JPopupMenu();
        JCheckBoxMenuItem accMenu = null;
        // Only the nine fixed columns get menu items; per-provider balance columns have none and
        // follow the "Acc. balance" item.
        for(int i = 0; i < columnNames.length; i++) {
            if(menuEnabled[i] == true) {
                String entry = columnNames[i];
                JCheckBoxMenuItem menuItem = new JCheckBoxMenuItem(entry);
                menuItem.addItemListener(new ItemListener() {
                    @Override
                    public void itemStateChanged(ItemEvent e) {
                        // Unchecking the last checked item re-checks it, so at least one item
                        // stays checked. The re-check fires this listener again, and that call
                        // applies the changes.
                        if (noMenuItemSelected()) {
                            ((JCheckBoxMenuItem) e.getItem()).setSelected(true);
                        } else {
                            applyMenuChanges();
                        }
                    }
                });
                columnMenu.add(menuItem);
                // Kept for the popup listener, which re-syncs this item's check mark each time the
                // menu opens.
                if(entry.equals("Acc. balance")) {
                    accMenu = menuItem;
                }
            }
        }
        JCheckBoxMenuItem accountBalanceMenu = accMenu;
        if(accountBalanceMenu == null) {
            // The popup listener depends on the "Acc. balance" item, so building the menu fails if
            // that item is missing.
            throw new NullPointerException();
        }
        columnMenu.addPopupMenuListener(new PopupMenuListener() {
            @Override
            public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
                // Before the menu shows, the balance item is checked if any balance column, base
                // or per-provider, is visible, since setAccountBalanceValues may have changed
                // them.
                boolean hasAccountBalance = hasAccountBalanceVisible();
                accountBalanceMenu.setSelected(hasAccountBalance);
            }

            @Override
            public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {

            }

            @Override
            public void popupMenuCanceled(PopupMenuEvent e) {

            }
        });
    }

    private boolean noMenuItemSelected() {
        Component[] components = columnMenu.getComponents();
        boolean noneSelected = true;
        for(Component comp : components) {
            if((comp instanceof JCheckBoxMenuItem) && ((JCheckBoxMenuItem)comp).isSelected()) {
                noneSelected = false;
                break;
            }
        }
        return noneSelected;
    }

    private void refreshMenu() {
        syncMenuCheckStates();
    }

    private void syncMenuCheckStates() {
        for(Component comp: columnMenu.getComponents()) {
            if(comp instanceof JCheckBoxMenuItem) {
                JCheckBoxMenuItem checkBoxMenuItem = (JCheckBoxMenuItem) comp;
                // For "Acc. balance" this reflects only the base column; the popup listener
                // corrects the check mark when the menu opens.
                boolean isSelected = isColumnVisible(checkBoxMenuItem.getText());
                checkBoxMenuItem.setSelected(isSelected);
            }
        }
    }

    /**
     * Copies the checkbox states into columnEntries, recomputes widths, and then saves.
     */
    private void applyMenuChanges() {
        if(initializing == true) {
            return;
        }

        applyMenuSelections();
        updateColumnWidths();
        saveColumnEntries();

        table.revalidate();
        table.repaint();
    }

    private void initTable() {
        loadColumnEntries();
        tableModel = new SummaryTableModel();
        // setModel replaces these columns with the ones built from tableModel.
        table = new JTable(1, columnNames.length);
        table.setAutoResizeMode(JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS);
        // Disabled, so cells can't be selected or edited.
        table.setEnabled(false);
        table.setModel(tableModel);

        DefaultTableCellRenderer cellRenderer = new DefaultTableCellRenderer(){
            @Override
            public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
                Component component = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
                // Every cell is drawn black with white 12 pt text. The text is looked up by the
                // column's header name, so each value follows its column after reordering.
                setBackground(Color.black);
                setForeground(Color.white);
                setFont(component.getFont().deriveFont(12f));
                String columnName = (String) header.getColumnModel().getColumn(column).getHeaderValue();
                setText(valueByColumn.get(columnName));
                return this;
            }
        };
        cellRenderer.setHorizontalAlignment(JLabel.CENTER);
        table.setDefaultRenderer(Object.class, cellRenderer);
        table.setRowHeight(0, rowHeight);

        // The header is created after the renderer that reads it; the renderer only reads it while
        // painting.
        header = new HeaderWithTooltips(table.getColumnModel());
        header.setReorderingAllowed(false);
        // The header height is forced to one row height to match the panel's two-row size.
        header.setPreferredSize(new Dimension(header.getPreferredSize().width, rowHeight));

        table.setTableHeader(header);

        table.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                if(SwingUtilities.isRightMouseButton(e)) {
                    showPopup(e);
                }
            }
        });

        // Only column moves matter here; the other column model events are ignored.
        table.getColumnModel().addColumnModelListener(new TableColumnModelListener() {
            @Override
            public void columnAdded(TableColumnModelEvent e) {
            }

            @Override
            public void columnRemoved(TableColumnModelEvent e) {
            }

            @Override
            public void columnMoved(TableColumnModelEvent e) {
                // Reorders columnEntries to the view order by header name, so the saved order
                // matches the displayed order.
                syncColumnOrder();
                // Each move is saved at once.
                saveColumnEntries();
            }

            @Override
            public void columnMarginChanged(ChangeEvent e) {

            }

            @Override
            public void columnSelectionChanged(ListSelectionEvent e) {

            }
        });

        updateColumnWidths();
        // Reordering is turned on only now, and resizing stays off because updateColumnWidths pins
        // each column's minimum and maximum widths.
        header.setReorderingAllowed(true);
        header.setResizingAllowed(false);
    }

    private void showPopup(MouseEvent mouseEvent) {
        columnMenu.show(table, mouseEvent.getX(), mouseEvent.getY());
    }

    /**
     * Saved entries come first, in saved order and with saved visibility, and names no longer in
     * columnNames are dropped. Any missing known column is appended with its default, and the list
     * is saved back if anything was appended. Example: saved [Buy hidden, Old visible] yields Buy
     * hidden, followed by Position, Avg. Price and the rest in static order.
     */
    private void loadColumnEntries() {
        boolean hasNewEntries = false;
        synchronized (columnEntries) {
            columnEntries.clear();
            for(ColumnState columnState: settings.getColumnStateList()) {
                String columnName = columnState.getName();
                if(isKnownColumn(columnName)) {
                    columnEntries.add(new NamedFlag(columnState.getName(), columnState.isVisible()));
                }
            }
            for(int i = 0; i < columnNames.length; i++) {
                if(hasColumnEntry(columnNames[i]) == false) {
                    columnEntries.add(new NamedFlag(columnNames[i], defaultVisible[i]));
                    hasNewEntries = true;
                }
            }
        }
        if(hasNewEntries == true) {
            saveColumnEntries();
        }
    }

    private boolean isKnownColumn(String name) {
        for(String known: columnNames) {
            if(known.equals(name)) {
                return true;
            }
        }
        return false;
    }

    private boolean hasColumnEntry(String name) {
        if(name == null) {
            return false;
        }
        for(NamedFlag columnEntry: columnEntries) {
            if(name.equals(columnEntry.getName()) == true) {
                return true;
            }
        }
        return false;
    }

    /**
     * Moves each view column's entry into the same index. Example: view [B, A, C] and entries [A,
     * B, C]: at i=0, B is found at j=1 and swapped, giving [B, A, C].
     */
    private void syncColumnOrder() {
        synchronized (columnEntries) {
            for (int i = 0; i < getViewColumnCount(); i++) {
                TableColumn column = header.getColumnModel().getColumn(i);
                String columnName = (String) column.getHeaderValue();
                // The search starts at i because positions before i are already settled.
                for (int j = i; j < columnEntries.size(); j++) {
                    if (columnEntries.get(j).getName().equals(columnName)) {
                        Collections.swap(columnEntries, i, j);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Rewrites the settings' own list in place, in the current column order.
     */
    private void saveColumnEntries() {
        List<ColumnState> columnStateList = settings.getColumnStateList();
        synchronized (columnEntries) {
            columnStateList.clear();
            for (NamedFlag columnEntry : columnEntries) {
                columnStateList.add(new ColumnState(columnEntry.getName(), columnEntry.isEnabled()));
            }
        }

    }

    private void applyMenuSelections() {
        for(Component comp: columnMenu.getComponents()) {
            if(comp instanceof JCheckBoxMenuItem) {
                JCheckBoxMenuItem checkBoxMenuItem = (JCheckBoxMenuItem) comp;
                String columnName = checkBoxMenuItem.getText();
                boolean isSelected = checkBoxMenuItem.isSelected();
                if(columnName.startsWith("Acc. balance") == true) {
                    // The balance item acts only when its check state differs from the current
                    // state of any balance column being visible.
                    if(isSelected != hasAccountBalanceVisible()) {
                        for (NamedFlag columnEntry : columnEntries) {
                            if(columnEntry.getName().startsWith("Acc. balance")) {
                                columnEntry.setEnabled(isSelected);

                                // Net effect: checking shows only the balance columns whose value
                                // isn't "0", and unchecking hides them all. Example: base "0" and
                                // "Acc. balance(X)" at "150", checked, shows only the X column. If
                                // every balance value is "0", nothing shows, and the item appears
                                // unchecked at the next opening.
                                if (isSelected && valueByColumn.get(columnEntry.getName()).equals("0") == false) {
                                    columnEntry.setEnabled(true);
                                } else {
                                    columnEntry.setEnabled(false);
                                }
                            }
                        }
                    }
                } else {
                    // Every other item maps to the column with the same name.
                    setColumnVisible(columnName, isSelected);
                }
            }
        }
    }

    private void setColumnVisible(String columnName, boolean visible) {
        synchronized (columnEntries) {
            for(NamedFlag column: columnEntries) {
                if(column.getName().equals(columnName)) {
                    column.setEnabled(visible);
                }
            }
        }
    }

    /**
     * Width is the header text width plus 10, at least 1.5 times the value's text width, and at
     * least 60. Example: header 40 px gives 50, value 30 px gives 45, so the minimum gives 60.
     * Hidden columns are pinned to zero width rather than removed, so the model's column set and
     * the saved order stay unchanged.
     */
    private void updateColumnWidths() {
        preferredWidth = 0;
        for (int i = 0; i < getViewColumnCount(); i++) {
            TableColumn column = header.getColumnModel().getColumn(i);
            String columnName = (String) column.getHeaderValue();
            DefaultTableCellRenderer cellRenderer = (DefaultTableCellRenderer)table.getCellRenderer(0, i);
            if(isColumnVisible(columnName)) {
                int width = header.getFontMetrics(BookmapUiDefaults.robotoBold).stringWidth(columnName) + 10;
                width = Math.max(width, (int)(cellRenderer.getFontMetrics(cellRenderer.getFont()).stringWidth(valueByColumn.get(header.getColumnModel().getColumn(i).getHeaderValue())) * 1.5));
                width = Math.max(width, minColumnWidth);
                preferredWidth += width;
                column.setPreferredWidth(width);
                column.setMinWidth(width);
                column.setMaxWidth(width);
            } else {
                column.setPreferredWidth(0);
                column.setMinWidth(0);
                column.setMaxWidth(0);
            }
        }
        updateSize();
    }

    /**
     * Names with no entry report hidden.
     */
    private boolean isColumnVisible(String columnName) {
        synchronized (columnEntries) {
            for(NamedFlag entry: columnEntries) {
                if(entry.getName().equals(columnName) == true) {
                    return entry.isEnabled();
                }
            }
        }
        return false;
    }

    private String toColumnName(SummaryColumn type) {
        switch (type) {
            case POSITION:
                return "Position";
            case AVG_PRICE:
                return "Avg. Price";
            case BUY_SIZE:
                return "Buy";
            case SELL_SIZE:
                return "Sell";
            case VOLUME:
                return "Volume";
            case PNL:
                return "P&L";
            case UNREALIZED_PNL:
                return "Unreal. P&L";
            case REALISED_PNL:
                return "Real. P&L";
            case ACCOUNT_BALANCE:
                return "Acc. balance";
        }
        // Reached only if a constant has no case above.
        throw new IllegalStateException("Unknown column type: " + type.toString());
    }

    private String describeColumn(String columnName) {
        switch (columnName) {
            case "Position":
                return "Accumulated position";
            case "Avg. Price":
                return "Average position's price";
            case "Buy":
                return "Total size of all active BUY orders";
            case "Sell":
                return "Total size of all active SELL orders";
            case "Volume":
                return "Number of traded contracts";
            case "P&L":
                return "Total P&L";
            case "Unreal. P&L":
                return "Unrealized P&L";
            case "Real. P&L":
                return "Realised P&L";
            case "Acc. balance":
                return "Account balance";
        }
        // Names without a description, including per-provider balance columns, get an empty
        // tooltip text.
        return "";
    }

    private int getViewColumnCount() {
        return table.getColumnCount();
    }

    private TableColumn getTableColumn(int index) {
        return table.getColumnModel().getColumn(index);
    }

    /**
     * True when any enabled entry, base or per-provider, has the "Acc. balance" prefix.
     */
    public boolean hasAccountBalanceVisible() {
        long count =
                columnEntries
                    .stream()
                        .filter(NamedFlag::isEnabled)
                        .map(NamedFlag::getName)
                        .filter(name -> name.startsWith("Acc. balance"))
                        .count();
        return count > 0;
    }
}
