/*
 * Load dialog for real trading orders: a warning row sits above the base rows, the load always
 * runs in IMPORT mode and currently displayed orders are never cleared.
 */
package velox.bookmap;

import java.awt.Frame;
import java.awt.GridBagConstraints;

import javax.swing.JLabel;

public class RealTradingLoadDialog extends LoadOrdersDialog {
    private JLabel realTradingLabel = new JLabel("<html>You are loading orders in <b> REAL TRADING</b>. Loaded orders will be traded.</html>");

    public RealTradingLoadDialog(Frame parent, LoadTask loadTask) {
        super(parent, loadTask);
        buildLayout();
        setTitle("Loading REAL TRADING orders");
    }

    @Override
    protected void buildLayout() {
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = rowIndex;
        rowIndex++;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        // The warning takes the first row, before super.buildLayout adds the base rows.
        add(realTradingLabel, gridBagConstraints);
        super.buildLayout();
    }

    @Override
    protected boolean isImport() {
        return true;
    }

    @Override
    protected boolean isClearCurrent() {
        return false;
    }
}
