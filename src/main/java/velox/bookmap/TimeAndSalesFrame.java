/*
 * Hosts a given TimeAndSalesPanel in a resizable window titled with the symbol; closing the window
 * disposes it, and disposal first calls reattach on the panel.
 */
package velox.bookmap;

import java.awt.Dimension;
import java.awt.Frame;

import javax.swing.JDialog;

public class TimeAndSalesFrame extends BaseDialog {
    private final String symbol;
    private final TimeAndSalesPanel tradesPanel;

    public TimeAndSalesFrame(Frame owner, String symbol, TimeAndSalesPanel tradesPanel) {
        super(owner, false);

        this.symbol = symbol;
        this.tradesPanel = tradesPanel;
        setTitle("Time and sales (" + symbol + ")");

        setMinimumSize(new Dimension(290, 400));

        setResizable(true);

        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

        add(tradesPanel);
    }

    @Override
    public void dispose() {
        // Runs before super.dispose(), while this window still holds the panel.
        tradesPanel.reattach();

        super.dispose();
    }
}
