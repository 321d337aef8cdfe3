/*
 * Builds a menu item that takes the given frame out of the maximized state, then moves and resizes
 * it to the window position held by a newly created ChartSettings, so the frame returns to that
 * default placement.
 */
package velox.bookmap;

import java.awt.Frame;

import javax.swing.JFrame;
import javax.swing.JMenuItem;

import velox.config.beans.ChartSettings;
import velox.config.beans.WindowPosition;

public class ChartPositionResetMenu {
    private final JFrame frame;

    public ChartPositionResetMenu(JFrame frame) {

        this.frame = frame;
    }

    public JMenuItem createResetPositionItem() {
        JMenuItem resetPositionItem = new JMenuItem("Reset chart position");
        resetPositionItem.addActionListener(e -> {
            // Clears only the horizontal and vertical maximized bits and keeps any other state
            // bits. This happens before the location and size are set below.
            frame.setExtendedState(frame.getExtendedState() & ~Frame.MAXIMIZED_BOTH);

            ChartSettings settings = new ChartSettings();
            WindowPosition position = settings.getWindowPosition();
            frame.setLocation(position.getLocation().getValueX(), position.getLocation().getValueY());
            frame.setSize(position.getSize().getWidth(), position.getSize().getHeight());
        });

        return resetPositionItem;
    }
}
