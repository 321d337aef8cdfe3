package velox.bookmap;

import javax.swing.JLabel;

/**
 * A small label, such as "?", that shows its help text as a tooltip.
 */
public class HelpIcon extends JLabel {

    public HelpIcon(String text, String helpText) {
        super(text);
        setToolTipText(helpText);
    }
}
