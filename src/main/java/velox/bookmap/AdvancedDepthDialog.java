/*
 * Edits a chart's depth-limit settings. There is a checkbox to limit the heatmap to levels near
 * the best bid and ask, and a spinner for how many levels. Control changes go through
 * applySettings: it writes the shared DepthSettings object and then notifies the listener.
 * updateFromSettings goes the other way and raises the loading flag, so filling the controls is
 * not taken for a user edit. restoreDefaults reloads defaults into the same object and notifies
 * the listener itself.
 */
package velox.bookmap;

import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

import velox.config.beans.ChartSettings;
import velox.config.beans.DepthSettings;

/**
 * Market depth settings of a chart: whether the heatmap shows only the levels within a number of
 * ticks from the best bid and ask, and that number. Every change is written to the chart's depth
 * settings and reported to the listener.
 */
public class AdvancedDepthDialog extends BaseDialog {

    public interface SettingsListener {
        void onSettingsChanged();
    }

    private final DepthSettings depthSettings;
    private final JCheckBox limitDepthBox = new JCheckBox("Show only levels near the best bid and ask");
    /**
     * Starts at 1 and steps by 1 between 1 and 10000; updateFromSettings replaces the value with
     * the stored depth.
     */
    private final JSpinner depthSpinner = new JSpinner(new SpinnerNumberModel(1, 1, 10000, 1));
    private SettingsListener listener;
    /**
     * True only while updateFromSettings writes to the controls, so the change events this causes
     * are ignored.
     */
    private boolean loading = false;

    public AdvancedDepthDialog(Frame owner, BookMapChart chart, ChartSettings chartSettings, boolean notFullDepth) {
        super(owner, false);
        this.depthSettings = chartSettings.getDepthSettings();
        setTitle("Market depth settings");

        JPanel panel = new JPanel(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        c.insets = new Insets(4, 6, 4, 6);
        c.anchor = GridBagConstraints.WEST;
        c.gridx = 0;
        c.gridy = 0;
        c.gridwidth = 2;
        panel.add(limitDepthBox, c);
        c.gridy = 1;
        c.gridwidth = 1;
        panel.add(new JLabel("Levels on each side:"), c);
        c.gridx = 1;
        panel.add(depthSpinner, c);
        // The extra note row is added only for instruments whose data source sends limited depth.
        if (notFullDepth) {
            c.gridx = 0;
            c.gridy = 2;
            c.gridwidth = 2;
            panel.add(new JLabel("The data source of this instrument sends limited depth."), c);
        }
        add(panel);

        // Any user change to either control is written back at once; there is no OK or Apply step.
        limitDepthBox.addActionListener(e -> applySettings());
        depthSpinner.addChangeListener(e -> applySettings());

        // The stored values are loaded before pack so the window is sized with them in place.
        updateFromSettings();
        pack();
        setLocationRelativeTo(owner);
    }

    public void setListener(SettingsListener listener) {
        this.listener = listener;
    }

    /** Loads the stored settings into the controls. */
    public void updateFromSettings() {
        loading = true;
        limitDepthBox.setSelected(depthSettings.isEnabled());
        // This fires the spinner's change listener, which loading turns into a no-op.
        depthSpinner.setValue(depthSettings.getDepth());
        // The spinner can be used only while limiting is on, matching what applySettings sets
        // after each change.
        depthSpinner.setEnabled(depthSettings.isEnabled());
        loading = false;
    }

    public void restoreDefaults() {
        // Changes the settings object itself, so other holders of it see the defaults too.
        depthSettings.loadDefaultSettings();
        updateFromSettings();
        // Called directly because the loading guard suppressed the notice applySettings would
        // send.
        notifyListener();
    }

    private void applySettings() {
        if (loading) {
            return;
        }
        depthSettings.setEnabled(limitDepthBox.isSelected());
        // The cast holds because the model was built from int arguments, so its values are
        // Integer.
        depthSettings.setDepth((Integer) depthSpinner.getValue());
        depthSpinner.setEnabled(limitDepthBox.isSelected());
        notifyListener();
    }

    private void notifyListener() {
        // With no listener set, changes are still stored but nobody is told.
        if (listener != null) {
            listener.onSettingsChanged();
        }
    }
}
