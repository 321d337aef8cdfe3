/*
 * A text-free label that shows the given icon left-aligned, with a 12-point bold font.
 */
package velox.bookmap;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

class IconLabel extends JLabel {

    IconLabel(Icon icon){
        super("", icon, SwingConstants.LEFT);
        setFont(BookmapUiDefaults.robotoBold.deriveFont(12f));
    }

}
