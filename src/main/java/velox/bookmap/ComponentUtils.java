/*
 * Swing helpers: one walks a component tree and recolors panels and check boxes, the others
 * compute row bounds of a PanelWrapper and round halves up.
 */
package velox.bookmap;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

class ComponentUtils {

    /**
     * Recurses into every child container, so nested panels and check boxes at any depth get the
     * color. Other components keep their own color, but their children are still visited.
     */
    public static void setBackgroundColor(Container container, Color color) {
        if (container instanceof JPanel) {
            container.setBackground(color);
        }

        for (Component c : container.getComponents()) {

            if ((c instanceof JPanel) || (c instanceof JCheckBox))
                c.setBackground(color);

            if (c instanceof Container)
                setBackgroundColor((Container) c, color);
        }
    }

    // UI layout helpers
    public static int getEndIndex(PanelWrapper panel) {
        // Gives the inclusive last row: a panel at y 10 with height 5 ends at 14.
        return panel.getY() + panel.getHeight() - 1;
    }

    public static int getStartIndex(PanelWrapper panel) {
        return panel.getY();
    }

    /**
     * Example: 7 gives 3 + 1 = 4, and 6 gives 3.
     */
    public static int ceilHalf(int toSplit) {
        if (toSplit % 2 == 0) {
            return toSplit / 2;
        } else {
            return toSplit / 2 + 1;
        }
    }

    /**
     * For a visible panel this returns its start row. For a hidden one it returns the container's
     * height, held at zero or above.
     */
    public static int getPanelHeight(PanelWrapper panel, Container c) {
        if (panel.isVisible()) {
            return getStartIndex(panel);
        } else {
            return Math.max(0, c.getHeight());
        }
    }
}
