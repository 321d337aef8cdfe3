/*
 * Adds two option checkboxes above the progress and Load rows of LoadOrdersDialog, and answers
 * that class's isImport and isClearCurrent queries from their state. The constructor stores its
 * arguments before calling buildLayout, which adds its own rows first and then hands over to the
 * superclass, so the base rows follow at the next rowIndex. Each checkbox change is written
 * straight back into the settings bean. When trading is not allowed, the trading box is never
 * added to the layout and is forced selected, so loading always runs in IMPORT mode.
 */
package velox.bookmap;

import java.awt.Frame;
import java.awt.GridBagConstraints;

import javax.swing.JCheckBox;
import javax.swing.JOptionPane;

import velox.config.beans.LoadOrdersOptionsDialogSettings;

public class ImportOrdersDialog extends LoadOrdersDialog {
    private LoadOrdersOptionsDialogSettings settings;
    private final boolean allowTrading;

    private JCheckBox allowTradingBox, clearOrdersBox;

    /**
     * The superclass captures the task only inside its loader thread, so this reference is kept
     * for the cutoff-time warnings.
     */
    private LoadOrdersDialog.LoadTask loadTask;

    public ImportOrdersDialog(Frame parent, boolean allowTrading, LoadOrdersOptionsDialogSettings settings,
            LoadOrdersDialog.LoadTask loadTask) {
        super(parent, loadTask);
        setTitle("Loading orders...");
        this.allowTrading = allowTrading;
        this.settings = settings;
        this.loadTask = loadTask;

        // Must run after the assignments above, because buildLayout reads allowTrading, settings
        // and loadTask.
        buildLayout();
    }

    @Override
    protected void buildLayout() {
        {
            allowTradingBox = new JCheckBox("Allow trading loaded orders");
            allowTradingBox.setName("import-orders-allow-trading-cb");
            allowTradingBox.setEnabled(allowTrading);

            // The box only becomes a visible row when trading is allowed; otherwise it stays out
            // of the layout but its selection still drives isImport.
            if (allowTrading) {
                GridBagConstraints gridBagConstraints = new GridBagConstraints();
                gridBagConstraints.gridx = 0;
                gridBagConstraints.gridy = rowIndex;
                rowIndex++;
                gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;

                add(allowTradingBox, gridBagConstraints);
                allowTradingBox.setToolTipText("Orders will be loaded for current time and can be modified after");
                allowTradingBox.setSelected(settings.isAllowTrading());
                // The warning appears during construction if the saved setting is already on, not
                // only when the user ticks the box.
                if (allowTradingBox.isSelected()) {
                    JOptionPane.showMessageDialog(this,
                            "All orders and order updates that are older then " + loadTask.getCutoffTime()
                            + " will not be applied because  \"Allow trading loaded orders\" option is checked");
                }
                // Each toggle is saved at once and repeats the cutoff warning whenever the box
                // ends up ticked.
                allowTradingBox.addActionListener(event -> {
                    settings.setAllowTrading(allowTradingBox.isSelected());
                    if (allowTradingBox.isSelected()) {
                        JOptionPane
                        .showMessageDialog(this,
                                "All orders and order updates that are older then " + loadTask.getCutoffTime()
                                + " will not be applied because  \"Allow trading loaded orders\" option is checked");
                    }
                });
            } else {
                // Forced on so that isImport reports true and the load uses IMPORT mode.
                allowTradingBox.setSelected(true);
            }
        }

        {
            clearOrdersBox = new JCheckBox("Remove currently displayed orders");
            clearOrdersBox.setName("import-orders-remove-current-cb");

            GridBagConstraints gridBagConstraints = new GridBagConstraints();
            gridBagConstraints.gridx = 0;
            gridBagConstraints.gridy = rowIndex;
            rowIndex++;
            gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;

            add(clearOrdersBox, gridBagConstraints);
            clearOrdersBox.setToolTipText("Clear all previously loaded orders");
            clearOrdersBox.setSelected(settings.isClearOrders());
            clearOrdersBox.addActionListener(e -> settings.setClearOrders(clearOrdersBox.isSelected()));
        }
        // Base rows go below these; with trading allowed the two boxes take rows 0 and 1 and the
        // progress bar lands on row 2.
        super.buildLayout();
    }

    @Override
    protected void onLoadingStarted() {
        // Locked once loading starts, so the values the loader thread reads through isImport and
        // isClearCurrent cannot change after Load is pressed.
        allowTradingBox.setEnabled(false);
        clearOrdersBox.setEnabled(false);
        super.onLoadingStarted();
    }

    @Override
    protected boolean isImport() {
        // A selected box maps to LoadMode.IMPORT in the loader thread, an unselected one to LOAD.
        return allowTradingBox.isSelected();
    }

    @Override
    protected boolean isClearCurrent() {
        return clearOrdersBox.isSelected();
    }
}
