package velox.bookmap;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * A connection settings area that only shows a message (HTML allowed) instead of fields.
 */
public class InfoMessagePanel extends JPanel {
    public InfoMessagePanel(String message) {
        super(new BorderLayout());
        setBorder(BorderFactory.createEmptyBorder(10, 20, 10, 20));
        add(new JLabel(message), BorderLayout.NORTH);
    }
}
