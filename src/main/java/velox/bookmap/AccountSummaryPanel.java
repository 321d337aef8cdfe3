/*
 * Shows one provider type's account figures as a Swing table tab, with a fixed row per SummaryRow,
 * a Total column and one extra column per secondary name (currency). Hub callbacks for other
 * provider types are ignored, and the rest are handed to the event thread with invokeLater. There,
 * values are formatted into the table and stored raw in valuesByRow, and each row's total is
 * recomputed from those raw values times the rates kept in prices. Status callbacks switch
 * currency conversion on or off, which shows or hides the Currency Rate row and retitles the Total
 * column, while message callbacks retitle the tab. The constructor registers with the hub and then
 * queues a null status, so once that task runs conversion is off until a status with a currency
 * arrives.
 */
package velox.bookmap;

import java.awt.BorderLayout;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.RowFilter;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableRowSorter;

import velox.api.layer1.data.ProviderType;

public class AccountSummaryPanel implements TabPanel, WorkingOrdersHub.ProviderEventListener {

    private final JTable table;
    private final WorkingOrdersHub summaryHost;
    private final ProviderType providerType;
    private final JComponent panel;
    /**
     * Precision is set in the constructor from the provider type; the minimum is always two
     * fraction digits.
     */
    private final DecimalFormat valueFormat = new DecimalFormat();
    private final DecimalFormat rateFormat = new DecimalFormat();
    /**
     * Rate per secondary name, filled only by onProviderMeasure; a name with no rate counts as 0
     * when totals are summed.
     */
    private final HashMap<String, Double> prices = new HashMap<>();
    /**
     * Latest raw value per row and per secondary name, used to rebuild totals; the constructor
     * puts a map for every row, so get never returns null.
     */
    private final HashMap<SummaryRow, HashMap<String, Double>> valuesByRow = new HashMap<>();
    /**
     * Starts true but is turned off by the null status the constructor queues; it is read and
     * written only inside event-thread tasks.
     */
    boolean currencyEnabled = true;
    private final DefaultTableCellRenderer rightRenderer = new DefaultTableCellRenderer();
    /**
     * Last currency passed to onProviderMessage; it is read by addTab, so a tab added later still
     * gets the suffix.
     */
    private String currencyName = null;
    /** Header text of the Total column, reapplied whenever JTable rebuilds its view columns. */
    private String totalHeaderValue = "Total";

    public enum SummaryRow {
        accountBalance {
            public String toString() {
                return "Account Balance";
            }
        },
        realizedProfitLoss {
            public String toString() {
                return "Realized Profit/Loss";

            }
        },
        unrealizedProfitLoss {
            public String toString() {
                return "Unrealized Profit/Loss";

            }
        },
        totalProfitLoss {
            public String toString() {
                return "Total Profit/Loss";

            }
        },
        previousDayBalance {
            public String toString() {
                return "Previous Day Balance";
            }
        },
        netLiquidityValue {
            public String toString() {
                return "Net Liquidity Value";
            }
        },
        currencyRate {
            public String toString() {
                return "Currency Rate";
            }
        };
    }

    /**
     * Model rows are indexed by SummaryRow ordinal, and column 0 holds the enum constant itself,
     * which the sorter's filter matches against excludedRows to hide rows.
     */
    class SummaryTableModel extends DefaultTableModel {

        private HashSet<SummaryRow> excludedRows = new HashSet<>();
        private TableRowSorter<SummaryTableModel> sorter;

        public SummaryTableModel() {
            // Two columns, the label column with an empty header and Total, and one row per
            // SummaryRow constant.
            super(new String[]{"", "Total"}, SummaryRow.values().length);
            for (SummaryRow row : SummaryRow.values()) {
                setValueAt(row, row.ordinal(), 0);
            }

            sorter = new TableRowSorter<>(this);

            sorter.setRowFilter(new RowFilter<SummaryTableModel, Object>() {
                public boolean include(javax.swing.RowFilter.Entry<? extends SummaryTableModel, ? extends Object> entry) {
                    Object first = entry.getValue(0);
                    return !(excludedRows.contains(first));
                }
            });

            // Makes the sorter re-run the row filter when the model fires updates, which is how a
            // change in excludedRows reaches the view.
            sorter.setSortsOnUpdates(true);
        }

        @Override
        public boolean isCellEditable(int row, int column) {
            return false;
        }

        /**
         * A true flag makes the row visible by removing it from excludedRows, and false hides it.
         * The early return skips the data-changed event when the set did not change, for example
         * when hiding a row that is already hidden.
         */
        public void setRowExcluded(SummaryRow row, boolean set) {
            boolean added;
            if (set) {
                added = excludedRows.remove(row);
            } else {
                added = excludedRows.add(row);
            }

            if (!added) {
                return;
            }

            fireTableDataChanged();
        }
    }

    public AccountSummaryPanel(WorkingOrdersHub summaryHost, ProviderType providerType) {
        this.summaryHost = summaryHost;
        this.providerType = providerType;

        panel = new JPanel();
        table = new JTable(new SummaryTableModel());

        SummaryTableModel stm = (SummaryTableModel) table.getModel();
        // The sorter is created inside the model, so it must be attached here for the exclusion
        // filter to affect the view.
        table.setRowSorter(stm.sorter);

        table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        // Each column's width is the header text measured in the bold font, plus 50, plus the sort
        // icon's width, raised to at least 150; for example, text of 40 and an icon of 10 give
        // 100, which becomes 150.
        int goodth = 150;
        for (int column = 0; column < table.getColumnCount(); column++) {
            TableColumn col = table.getTableHeader().getColumnModel().getColumn(column);
            String headerName = (String) col.getHeaderValue();
            int width = table.getTableHeader().getFontMetrics(BookmapUiDefaults.robotoBold).stringWidth(headerName);
            width += 50;
            Icon ascIcon = UIManager.getIcon("Table.ascendingSortIcon");

            width += ascIcon.getIconWidth();
            if (width < goodth) {
                width = goodth;
            }
            col.setPreferredWidth(width);
        }

        // Filled before any callback can arrive, because onProviderValue and updateRowTotal call
        // get on this map without a null check.
        for (SummaryRow row : SummaryRow.values()) {
            valuesByRow.put(row, new HashMap<String, Double>());
        }
        // Then narrows column 0 to 180 and applies a floor of 130 with right alignment to the
        // other columns.
        applyColumnWidths();

        // Crypto values and rates show up to 8 decimals; otherwise values show up to 2 and rates
        // up to 6.
        if (providerType.isCrypto()) {
            valueFormat.setMaximumFractionDigits(8);
            rateFormat.setMaximumFractionDigits(8);
        } else {
            valueFormat.setMaximumFractionDigits(2);
            rateFormat.setMaximumFractionDigits(6);
        }

        valueFormat.setMinimumFractionDigits(2);
        rateFormat.setMinimumFractionDigits(2);
        rightRenderer.setHorizontalAlignment(DefaultTableCellRenderer.RIGHT);
        table.getTableHeader().setReorderingAllowed(false);
        initLayout();

        // Registers first and then queues a status with a null currency, which turns conversion
        // off and hides the Currency Rate row.
        summaryHost.addProviderListener(this);
        onProviderStatus(providerType, null);

    }

    /**
     * Must be rerun whenever columns are added, because the view columns are rebuilt with default
     * widths and renderers; column 0 gets 180, every column gets at least 130, and all but column
     * 0 are right-aligned.
     */
    private void applyColumnWidths() {
        table.getColumnModel().getColumn(0).setPreferredWidth(180);
        for (int column = 0; column < table.getColumnModel().getColumnCount(); column++) {
            TableColumn widthColumn = table.getColumnModel().getColumn(column);
            widthColumn.setPreferredWidth(Math.max(130, widthColumn.getPreferredWidth()));
            if (column != 0) {
                table.getColumnModel().getColumn(column).setCellRenderer(rightRenderer);
            }
        }
    }

    private void initLayout() {
        panel.setLayout(new BorderLayout());
        //center
        JScrollPane pane = new JScrollPane(table);
        panel.add(pane, BorderLayout.CENTER);
    }

    @Override
    public void addTab(JTabbedPane tabbedPane) {
        tabbedPane.addTab(buildTitle(currencyName), panel);
    }

    private String buildTitle(final String currency) {
        // With provider type X and currency USD the title is "Account Summary (X/USD)"; a null
        // currency leaves out the slash part.
        return "Account Summary (" + providerType + (currency == null ? "" : "/" + currency) + ")";
    }

    public void removeTab(JTabbedPane tabbedPane) {
        tabbedPane.remove(panel);
    }

    @Override
    public void refresh() {
    }

    @Override
    public void onProviderMessage(ProviderType providerType, final String currency) {
        // Reference comparison, so each panel reacts only to its own provider type; the same check
        // opens every hub callback here.
        if (this.providerType != providerType) {
            return;
        }

        // Stored right away on the calling thread so that a tab added later is titled with this
        // currency even if the queued retitle finds no tab.
        this.currencyName = currency;

        SwingUtilities.invokeLater(() -> {
            String newTitle = buildTitle(currency);
            // The parent is null until addTab has placed the panel, and in that case the retitle
            // is skipped.
            JTabbedPane pane = (JTabbedPane) panel.getParent();
            if (pane == null) {
                return;
            }

            // The tab is found by component identity, because its index can change as other tabs
            // are added or removed.
            for (int i = 0; i < pane.getTabCount(); i++) {
                if (pane.getComponentAt(i) != panel) {
                    continue;
                }

                pane.setTitleAt(i, newTitle);
                break;
            }
        });

    }

    @Override
    public void onProviderValue(ProviderType providerType, final SummaryRow summaryRow, final String secondaryName, final double value) {
        if (this.providerType != providerType) {
            return;
        }

        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                SummaryTableModel model = ((SummaryTableModel) table.getModel());
                int column = 1;

                if (currencyEnabled) {
                    column = model.findColumn(secondaryName);

                    if (column == -1) {
                        // addColumn appends to the model, and JTable rebuilds its view columns in
                        // model order, so Total is back at view index 1. Moving it to the last
                        // index keeps it rightmost: for example, model ["", Total, USD] becomes
                        // view ["", USD, Total].
                        model.addColumn(secondaryName);
                        column = model.findColumn(secondaryName);
                        int totalColumn = table.getColumnModel().getColumnCount() - 1;
                        table.getColumnModel().moveColumn(1, totalColumn);
                        table.getColumnModel().getColumn(totalColumn).setHeaderValue(totalHeaderValue);
                        applyColumnWidths();
                        // Fills the Currency Rate cell of the new column if a rate for this name
                        // already arrived.
                        updateCurrencyRate(secondaryName);
                    }
                }
                // Model row index; the sorter maps it to the view, so hidden rows do not shift it.
                int row = summaryRow.ordinal();

                String text;
                // NaN is shown as "--" instead of being formatted.
                if (Double.isNaN(value)) {
                    text = "--";
                } else {
                    text = valueFormat.format(value);
                }

                model.setValueAt(text, row, column);

                // The raw value is kept even while conversion is off, so totals can be rebuilt
                // when a status later turns it on.
                valuesByRow.get(summaryRow).put(secondaryName, value);

                if (currencyEnabled) {
                    updateRowTotal(summaryRow);
                }
            }
        });
    }

    /**
     * Sums value times rate over every secondary name recorded for the row, with a missing rate
     * counting as 0. For example, USD 100 at rate 1.0 plus EUR 50 at rate 1.1 gives 155. If the
     * row has no values, the Total cell is set to null, and a NaN anywhere in the sum shows "--".
     */
    private void updateRowTotal(SummaryRow summaryRow) {
        HashMap<String, Double> values = valuesByRow.get(summaryRow);
        Double total = 0.0;
        boolean present = false;
        for (Map.Entry<String, Double> entry : values.entrySet()) {
            double value = entry.getValue();
            String currName = entry.getKey();
            Double rate = prices.get(currName);
            if (rate == null) {
                rate = 0.0;
            }
            total += value * rate;
            present = true;
        }

        int row = summaryRow.ordinal();
        // Stays null when the row has no entries, which clears the Total cell instead of showing
        // 0.
        String text = null;

        Double tval = null;
        if (present) {
            tval = total;
        }
        if (tval != null) {
            if (Double.isNaN(tval)) {
                text = "--";
            } else {
                text = valueFormat.format(tval);
            }
        }

        table.getModel().setValueAt(text, row, 1);
    }

    @Override
    public void onProviderStatus(ProviderType providerType, final String currency) {
        if (this.providerType != providerType) {
            return;
        }

        // Written and read on the event thread, in order with queued value tasks. A null currency
        // turns conversion off.
        final boolean enabled = currency != null;

        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                currencyEnabled = enabled;
                // The Currency Rate row is visible only while conversion is on.
                setSummaryRowExcluded(SummaryRow.currencyRate, currencyEnabled);

                String headerValue = "";
                if (currencyEnabled) {
                    // For example, currency USD gives "Total (USD)"; with conversion off the
                    // header is blank. The text is also stored so it can be restored after columns
                    // are rebuilt.
                    headerValue = String.format("Total (%s)", currency);
                }
                totalHeaderValue = headerValue;
                // Targets the last view column, which is where onProviderValue keeps Total.
                table.getColumnModel().getColumn(table.getColumnCount() - 1).setHeaderValue(headerValue);
                // Recomputes every row so totals reflect the new state.
                updateAllTotals();
            }
        });
    }

    @Override
    public void onProviderMeasure(ProviderType providerType, final String name, final double value) {
        if (this.providerType != providerType) {
            return;
        }

        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                prices.put(name, value);
                updateAllTotals();
                updateCurrencyRate(name);
            }
        });
    }

    /**
     * Despite the parameter name, true shows the row and false hides it; onProviderStatus passes
     * currencyEnabled.
     */
    public void setSummaryRowExcluded(SummaryRow filteredRow, boolean filtered) {
        SummaryTableModel model = (SummaryTableModel) table.getModel();
        model.setRowExcluded(filteredRow, filtered);
    }

    private void updateAllTotals() {
        for (SummaryRow row : SummaryRow.values()) {
            updateRowTotal(row);
        }
    }

    /**
     * Writes the formatted rate into the Currency Rate row of the column named after the secondary
     * name, or null if no rate is known. Nothing is written when the name has no column, which is
     * the case while conversion is off.
     */
    private void updateCurrencyRate(final String name) {
        DefaultTableModel model = (DefaultTableModel) table.getModel();
        Double rate = prices.get(name);

        int column = model.findColumn(name);
        if (column != -1) {
            String strVal = rate == null ? null : rateFormat.format(rate);
            table.getModel().setValueAt(strVal, SummaryRow.currencyRate.ordinal(), column);
        }
    }
}
