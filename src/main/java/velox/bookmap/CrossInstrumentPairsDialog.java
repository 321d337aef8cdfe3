/*
 * Shows a non-editable dialog with one tab per provider, each holding a sortable two-column table
 * of host instruments and their comma-joined target instruments. Rows are read from the
 * CrossTradeManager cache for that provider. All tables are rebuilt once when the dialog is built
 * and again each time the manager reports a start.
 */
package velox.bookmap;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

import velox.api.layer1.data.ProviderType;

public class CrossInstrumentPairsDialog extends BaseDialog {
    private JTabbedPane tabs = new JTabbedPane();

    /**
     * Holds the table created for each provider in the constructor, so refreshTables can reach its
     * model.
     */
    private Map<ProviderType, JTable> tablesByProvider = new HashMap<>();
    private Set<ProviderType> providers;

    public CrossInstrumentPairsDialog(Frame owner, Set<ProviderType> providers) {
        super(owner, false, true);

        this.providers = providers;

        setTitle("List of cross instrument trading pairs");

        setSize(new Dimension(800, 500));

        GridBagLayout gridBagLayout = new GridBagLayout();
        gridBagLayout.columnWidths = new int[] { 0, 0 };
        gridBagLayout.rowHeights = new int[] { 0, 0 };
        gridBagLayout.columnWeights = new double[] { 1.0, Double.MIN_VALUE };
        gridBagLayout.rowWeights = new double[] { 1.0, Double.MIN_VALUE };
        getContentPane().setLayout(gridBagLayout);

        JScrollPane scrollPane = new JScrollPane();
        GridBagConstraints gbc_scrollPane = new GridBagConstraints();
        gbc_scrollPane.fill = GridBagConstraints.BOTH;
        gbc_scrollPane.gridx = 0;
        gbc_scrollPane.gridy = 0;
        getContentPane().add(scrollPane, gbc_scrollPane);

        scrollPane.setViewportView(tabs);

        for (ProviderType provider : providers) {
            JTable table = new JTable();

            // Disabling the table blocks cell editing and selection, which keeps the view
            // read-only.
            table.setEnabled(false);
            // Lets the user sort rows by clicking a column header.
            table.setAutoCreateRowSorter(true);
            table.setModel(new DefaultTableModel(
                    new Object[][] {
                    },
                    new String[] {
                            "Host instrument", "Target instrument(s)"
                    }
                    ));
            table.getColumnModel().getColumn(0).setPreferredWidth(125);
            table.getColumnModel().getColumn(1).setPreferredWidth(280);

            tabs.addTab(provider.toString(), table);
            tablesByProvider.put(provider, table);
        }

        refreshTables();

        // Each manager start may change the pairs, so the tables are rebuilt; a stop leaves the
        // last listing in place.
        CrossTradeManager.getInstance().addStateListener(new CrossTradeManager.StateListener() {
            @Override
            public void onStart() {
                refreshTables();
            }

            @Override
            public void onStop() {}
        });
    }

    private void refreshTables() {
        // Queued on the Swing event thread because onStart may be called from another thread, and
        // table models must only change on that thread.
        SwingUtilities.invokeLater(() -> {
            synchronized (this) {
                for (ProviderType provider : providers) {
                    DefaultTableModel model = (DefaultTableModel) tablesByProvider.get(provider).getModel();
                    // Rows are removed straight from the data vector, which sends no event; the
                    // fireTableDataChanged call below tells the table to redraw.
                    model.getDataVector().removeAllElements();

                    synchronized (providers) {
                        Map<String, Set<String>> targetsMap = CrossTradeManager.getInstance().getOrCreateCache(provider, null, null).getTargetsMap();

                        // Holds the map's monitor while iterating, so other code that locks the
                        // same map cannot change it during the rebuild.
                        synchronized (targetsMap) {
                            // When the map has any pairs, the first row shows the provider name
                            // with an empty target cell.
                            if (targetsMap.size() > 0) {
                                model.addRow(new String[] { provider.toString(), "" });
                            }

                            for (Map.Entry<String, Set<String>> entry : targetsMap.entrySet()) {
                                String key = entry.getKey();
                                StringBuilder targetsBuilder = new StringBuilder();

                                // Joins targets in the set's iteration order, with a comma only
                                // between items; for example, targets "A" and "B" give "A, B".
                                boolean isFirst = true;
                                for (String target : entry.getValue()) {
                                    if (!isFirst) targetsBuilder.append(", ");
                                    targetsBuilder.append(target);
                                    if (isFirst) isFirst = false;
                                }

                                model.addRow(new String[] { key, targetsBuilder.toString() });
                            }
                        }

                        model.fireTableDataChanged();
                    }
                }
            }
        });
    }
}
