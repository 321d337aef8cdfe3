/*
 * Shows a dialog where the user picks how much history to load for an instrument, limited by the
 * two durations that HistoricalDataCallbacks.getRange returns. refreshPeriods rebuilds the period
 * list from that range each time the dialog is shown. Load passes the chosen interval's duration
 * to onPeriodChosen and then only hides the dialog, so the same instance can be shown again.
 * Cancel and the window close button dispose it instead.
 */
package velox.bookmap;

import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.WindowConstants;

public class HistoricalDataDialog extends BaseDialog {
    /**
     * Supplies the loadable range and receives the choice; getRange returns two durations in
     * nanoseconds, and the larger one caps which intervals are offered.
     */
    public interface HistoricalDataCallbacks {
        void onPeriodChosen(long period);
        velox.common.MutablePair<Long, Long> getRange();
    }

    /**
     * Load is enabled only when the larger range reaches this one hour, in nanoseconds.
     */
    private static final long HOUR_NANOS = TimeUnit.HOURS.toNanos(1);

    private final HistoricalDataCallbacks callbacks;

    private JButton loadButton;
    private JComboBox<HistoricalDataDepthHolder.HistoricalDepthSetting> periodCombo;

    public HistoricalDataDialog(Frame parent, String title, HistoricalDataCallbacks callbacks) {
        super(parent, true);

        this.callbacks = callbacks;

        setTitle("Load historical data for " + title);

        // buildLayout must run first, because refreshPeriods fills periodCombo and enables or
        // disables loadButton, and both are created there.
        buildLayout();
        refreshPeriods();
        pack();

        setResizable(false);
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
    }

    @Override
    public void setVisible(boolean visible) {
        // Rebuilds the list on every show, so it reflects the range reported at that moment rather
        // than at construction.
        if (visible) {
            refreshPeriods();
        }
        super.setVisible(visible);
    }

    private void buildLayout() {
        JLabel labelDepth = new JLabel("Add historical data:");

        loadButton = new JButton("Load");
        loadButton.addActionListener(e -> onLoad());
        JButton cancelButton = new JButton("Cancel");
        cancelButton.addActionListener(e -> {dispose();});

        periodCombo = new JComboBox<>();

        setLayout(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        int y = 0;
        Insets insets = new Insets(5, 5, 5, 5);
        c.gridx = 0;
        c.gridy = y;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = insets;
        add(labelDepth, c);
        c.gridx = 1;
        c.gridy = y;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = insets;
        add(periodCombo, c);
        y++;
        c.gridx = 0;
        c.gridy = y;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = insets;
        add(loadButton, c);
        c.gridx = 1;
        c.gridy = y;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = insets;
        add(cancelButton, c);
        y++;
    }

    private void refreshPeriods() {
        final velox.common.MutablePair<Long, Long> range = callbacks.getRange();
        // Rounded to whole hours: 90 minutes (5.4e12 ns) gives 1.5, which rounds to 2. Both counts
        // are passed into every option built below.
        final int localHours = (int) Math.round((double) range.first / TimeUnit.HOURS.toNanos(1));
        final int cloudHours = (int) Math.round((double) range.second / TimeUnit.HOURS.toNanos(1));
        final long maxDuration = Math.max(range.first, range.second);
        periodCombo.removeAllItems();
        for (HistoricalDataDepthHolder.HistoricalDepthSetting.HistoryInterval interval : HistoricalDataDepthHolder.HistoricalDepthSetting.HistoryInterval.values()) {
            // Excluding values that are either 0 or too large
            if (interval.duration > 0 && interval.duration <= maxDuration) {
                SubscribeDialog.HistoricalDepthOption opt = new SubscribeDialog.HistoricalDepthOption("", "", "", interval, 0, localHours, cloudHours);
                periodCombo.addItem(opt);
            }
        }
        // When no interval fits the range, a one-hour entry is added anyway, because
        // setSelectedIndex(0) below throws on an empty combo box. With a range under an hour that
        // entry is then shown disabled.
        if (periodCombo.getItemCount() == 0) {
            periodCombo.addItem(new SubscribeDialog.HistoricalDepthOption("", "", "", HistoricalDataDepthHolder.HistoricalDepthSetting.HistoryInterval.INTERVAL_1H, 0, 1, 0));
        }
        periodCombo.setSelectedIndex(0);
        // Example: a range of (30 min, 0) gives a maxDuration below HOUR_NANOS, so the combo and
        // Load are disabled and the tooltip explains why.
        boolean loadPossible = maxDuration >= HOUR_NANOS;
        loadButton.setEnabled(loadPossible);
        periodCombo.setEnabled(loadPossible);
        periodCombo.setToolTipText(loadPossible ? null : "No more historical data is allowed by the license");

        pack();
    }

    private void onLoad() {
        // The value reported is the selected item's calculationMode.duration, not the hour counts
        // stored in the option.
        long period = ((HistoricalDataDepthHolder.HistoricalDepthSetting) periodCombo.getSelectedItem()).calculationMode.duration;
        callbacks.onPeriodChosen(period);
        setVisible(false);
    }
}
