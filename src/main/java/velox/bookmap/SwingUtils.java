/*
 * Static Swing helpers. They provide a recursive focus setup that leaves spinners focusable,
 * spinner formatter settings that reject invalid keystrokes and commit every valid edit, and a
 * width fix that keeps the current heights.
 */
package velox.bookmap;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;

import javax.swing.JFormattedTextField;
import javax.swing.JSpinner;
import javax.swing.text.DefaultFormatter;

public class SwingUtils {

    /**
     * Walks children depth-first and marks each container unfocusable. The first JSpinner found in
     * a container is made focusable and that container's remaining children are skipped, while
     * outer levels keep iterating. Components that are not Containers are left unchanged.
     */
    public static void configureFocus(Container root) {
        for (Component component: root.getComponents()) {
            if (component instanceof JSpinner) {
                component.setFocusable(true);
                return;

            } else if (component instanceof Container) {
                component.setFocusable(false);
                configureFocus((Container) component);
            }
        }
    }

    /**
     * The casts assume the default spinner editor and a DefaultFormatter; any other editor or
     * formatter throws ClassCastException.
     */
    public static void setDisallowInvalidInput(JSpinner spinner) {
        JFormattedTextField tf = ((JSpinner.DefaultEditor) spinner.getEditor()).getTextField();
        DefaultFormatter formatter = (DefaultFormatter) tf.getFormatter();
        formatter.setAllowsInvalid(false);
    }

    public static void setCommitOnValidEdit(JSpinner spinner) {
        JFormattedTextField f = (JFormattedTextField) spinner.getEditor().getComponent(0);
        DefaultFormatter formatter = (DefaultFormatter)f.getFormatter();
        formatter.setCommitsOnValidEdit(true);
    }

    public static void configureSpinner(JSpinner spinner) {
        setCommitOnValidEdit(spinner);
        setDisallowInvalidInput(spinner);
    }

    /**
     * Only the width changes: the preferred and maximum heights are kept.
     */
    public static void setFixedWidth(int width, Component component) {
        final Dimension preferredSize = component.getPreferredSize();
        component.setPreferredSize(new Dimension(width, preferredSize.height));
        final Dimension maximumSize = component.getMaximumSize();
        component.setMaximumSize(new Dimension(width, maximumSize.height));
    }
}
