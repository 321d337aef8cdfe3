package velox.bookmap;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JLabel;

/**
 * Shown while order requests are held back by the rate limit; ThrottlingRelay hides it when the
 * queue is empty again.
 */
public class ThrottlingDialog extends JDialog {

    public ThrottlingDialog() {
        setTitle("Orders throttled");
        setModal(false);
        setAlwaysOnTop(true);
        setDefaultCloseOperation(HIDE_ON_CLOSE);
        JLabel label = new JLabel("<html>Too many order requests were sent in a short time.<br>"
                + "The remaining requests are queued and sent gradually.</html>");
        label.setBorder(BorderFactory.createEmptyBorder(15, 20, 15, 20));
        getContentPane().add(label, BorderLayout.CENTER);
        pack();
        setLocationRelativeTo(null);
    }
}
