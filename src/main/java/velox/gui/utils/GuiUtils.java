package velox.gui.utils;

import java.awt.Component;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.util.concurrent.TimeUnit;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import velox.bookmap.VwapResetPoint;
import velox.common.MutablePair;

/**
 * Layout helpers shared by the settings panels.
 */
public class GuiUtils {

    /**
     * Callbacks of the reset point controls: add a point at the current time, clear them all, and
     * switch the session start point on or off.
     */
    public interface ResetControlListener {
        void onAdd(VwapResetPoint resetPoint);

        void onClear();

        /**
         * Current data time in nanoseconds.
         */
        long getCurrentTime();

        void onSessionStartToggled(boolean value);
    }

    /**
     * A cell at (x, y) spanning width columns, stretched horizontally, with a small margin.
     */
    public static GridBagConstraints getCommonGbc(int x, int y, int width) {
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = x;
        gbc.gridy = y;
        gbc.gridwidth = width;
        gbc.weightx = 1.0;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.anchor = GridBagConstraints.LINE_START;
        gbc.insets = new Insets(3, 5, 3, 5);
        return gbc;
    }

    /**
     * Enables or disables the container and everything inside it.
     */
    public static void setPanelEnabled(Container panel, boolean enabled) {
        panel.setEnabled(enabled);
        for (Component component : panel.getComponents()) {
            if (component instanceof Container) {
                setPanelEnabled((Container) component, enabled);
            } else {
                component.setEnabled(enabled);
            }
        }
    }

    /**
     * The panel that holds the reset point rows (first) and the scroll pane to lay out in its
     * place (second).
     */
    public static MutablePair<JPanel, JScrollPane> getPanelResetPoints() {
        JPanel rows = new JPanel();
        rows.setLayout(new BoxLayout(rows, BoxLayout.Y_AXIS));
        JScrollPane scrollPane = new JScrollPane(rows);
        scrollPane.setPreferredSize(new java.awt.Dimension(300, 120));
        return new MutablePair<>(rows, scrollPane);
    }

    /**
     * Buttons to add a reset point at the current time and to clear all points, and a box for the
     * session start point. The rows panel is repainted after each change.
     */
    public static JPanel getResetControlPanel(ResetControlListener listener, JPanel resetPointsPanel,
            boolean sessionStartEnabled) {
        JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEADING));

        JButton addButton = new JButton("Add reset point");
        addButton.addActionListener(e -> {
            VwapResetPoint resetPoint = new VwapResetPoint();
            // Reset points are stored in milliseconds.
            resetPoint.setStartTime(listener.getCurrentTime() / TimeUnit.MILLISECONDS.toNanos(1L));
            listener.onAdd(resetPoint);
            resetPointsPanel.revalidate();
            resetPointsPanel.repaint();
        });
        JButton clearButton = new JButton("Clear");
        clearButton.addActionListener(e -> {
            listener.onClear();
            resetPointsPanel.revalidate();
            resetPointsPanel.repaint();
        });
        JCheckBox sessionStartBox = new JCheckBox("Reset at session start", sessionStartEnabled);
        sessionStartBox.addActionListener(e -> listener.onSessionStartToggled(sessionStartBox.isSelected()));

        panel.add(addButton);
        panel.add(clearButton);
        panel.add(sessionStartBox);
        return panel;
    }
}
