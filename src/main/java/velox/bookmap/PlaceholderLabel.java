package velox.bookmap;

import javax.swing.JLabel;
import javax.swing.SwingConstants;
import javax.swing.UIManager;

/**
 * Centered, dimmed text that stands in an empty or still loading list.
 */
public class PlaceholderLabel extends JLabel {
    private static final long serialVersionUID = 1L;

    public PlaceholderLabel(String text) {
        super(text, SwingConstants.CENTER);
        setForeground(UIManager.getColor("Label.disabledForeground"));
    }
}
