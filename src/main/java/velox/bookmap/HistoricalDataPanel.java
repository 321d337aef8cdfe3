/*
 * Shows a button that creates one HistoricalDataDialog on first click and shows it; later clicks
 * reuse that dialog until closeDialog disposes it. lock guards the shared dialog field between the
 * click handler and closeDialog.
 */
package velox.bookmap;

import java.awt.BorderLayout;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;

public class HistoricalDataPanel extends JPanel {
    private Object lock = new Object();
    private HistoricalDataDialog dialog;

    public HistoricalDataPanel(JFrame owner, String title, HistoricalDataDialog.HistoricalDataCallbacks callbacks) {
        setLayout(new BorderLayout());

        JButton showDialogButton = new JButton("<");
        showDialogButton.addActionListener(e -> {
            synchronized (lock) {
                if (dialog == null) {
                    dialog = new HistoricalDataDialog(owner, title, callbacks);
                }
                dialog.setVisible(true);
            }
        });

        add(showDialogButton);
    }

    public void closeDialog() {
        synchronized (lock) {
            if (dialog != null) {
                dialog.dispose();
                // Clearing the field makes the next click build a fresh dialog instead of showing
                // a disposed one.
                dialog = null;
            }
        }
    }

}
