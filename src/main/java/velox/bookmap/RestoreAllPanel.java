/*
 * A panel holding a single RESTORE ALL button that calls back through the listener given to its
 * constructor; the caller decides what restoring means.
 */
package velox.bookmap;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JPanel;

class RestoreAllPanel extends JPanel {

    public interface RestoreAllListener {
        void onRestoreAll();
    }
    
    public RestoreAllPanel(RestoreAllListener restoreAllListener) {
        final JButton restoreAllButton = new JButton("RESTORE ALL");
        restoreAllButton.setPreferredSize(UiSizes.BUTTON_SIZE);
        setLayout(new GridBagLayout());
        Insets insets = new Insets(20, 10, 20, 10);
        GridBagConstraints c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = 0;
        c.insets = insets;
        c.anchor = GridBagConstraints.LINE_START;
        add(restoreAllButton, c);
        setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        // The lambda captures the listener and calls it on every click; the panel keeps no other
        // reference to it.
        restoreAllButton.addActionListener((e) -> restoreAllListener.onRestoreAll());
    }
}
