package velox.bookmap;

import java.awt.Component;
import java.awt.event.ItemListener;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.event.ChangeListener;

import velox.api.layer1.common.Log;

/**
 * Usage statistics of this session. Events are kept in memory and written to the local statistics
 * database (StatisticsDatabase) by flushLogs. Recording is a user choice stored in the
 * "diagnostics-logs" setting; events passed with force are kept whatever the choice.
 */
public final class DiagnosticsLogs {

    public static final class Session {
        private final long startTime = System.currentTimeMillis();

        public long getStartTime() {
            return startTime;
        }
    }

    public interface CrossPlatformListener {
        void recordCrossTrade(String source, String target);

        void onOpenedTarget(String alias, String account);
    }

    public static final Session session = new Session();

    public static final String databasePath = AppPaths.resolve("statistics.db").toString();

    private static final String ENABLED_SETTING = "diagnostics-logs";

    private static final List<StatisticEvent> pending = new ArrayList<>();

    /**
     * Attached by registerComponent; DateSpinner and TimeSlider detach them again.
     */
    public static final ChangeListener changeListener = e -> recordEvent(new ChangeEventRecord(e));

    /**
     * Records a slider only once the user lets it go.
     */
    public static final ChangeListener sliderChangeListener = e -> {
        if (!((JSlider) e.getSource()).getValueIsAdjusting()) {
            recordEvent(new ChangeEventRecord(e));
        }
    };

    private static final ItemListener itemListener = e -> recordEvent(new ItemEventRecord(e));

    public static final CrossPlatformListener crossPlatformListener = new CrossPlatformListener() {
        @Override
        public void recordCrossTrade(String source, String target) {
            recordKeyEvent(StatisticKey.CROSS_PLATFORM_TRADING_USED, source + " -> " + target);
        }

        @Override
        public void onOpenedTarget(String alias, String account) {
            recordKeyEvent(StatisticKey.CROSS_INSTRUMENT_TRADING_STARTED, alias + " -> " + account);
        }
    };

    private DiagnosticsLogs() {
    }

    public static boolean isEnabled() {
        return "1".equals(SettingsStore.getSetting(ENABLED_SETTING));
    }

    public static void setEnabled(boolean enabled) {
        SettingsStore.putSetting(ENABLED_SETTING, enabled ? "1" : "0");
    }

    /**
     * The embedded edition leaves the choice to its host.
     */
    public static boolean isNotRestricted() {
        return !FeatureFlags.embeddedMode;
    }

    /**
     * The user the events are stored for: the license key, null before activation.
     */
    public static byte[] getUserKey() {
        String key = FeatureFlags.licenseKey;
        return key == null ? null : key.getBytes();
    }

    public static void recordEvent(StatisticEvent event) {
        recordEvent(event, false);
    }

    public static void recordEvent(StatisticEvent event, boolean force) {
        if (force || isEnabled()) {
            synchronized (pending) {
                pending.add(event);
            }
        }
    }

    public static void recordKeyEvent(StatisticKey key, String text) {
        recordEvent(new StatisticKeyEvent(key, text));
    }

    /**
     * Writes the kept events to the statistics database. A failed write drops them with a warning.
     */
    public static void flushLogs() {
        List<StatisticEvent> events;
        synchronized (pending) {
            events = new ArrayList<>(pending);
            pending.clear();
        }
        try {
            StatisticsDatabase.insertBatch(events);
        } catch (SQLException | RuntimeException e) {
            Log.warn("Statistics were not stored", e);
        }
    }

    /**
     * Run by the shutdown hook of the statistics collector that Main adds at startup.
     */
    public static void onApplicationStart(String[] args) {
        flushLogs();
    }

    /**
     * Watches the value changes of sliders, spinners and buttons.
     */
    public static void registerComponent(JComponent component) {
        if (component instanceof JSlider) {
            ((JSlider) component).addChangeListener(sliderChangeListener);
        } else if (component instanceof JSpinner) {
            ((JSpinner) component).addChangeListener(changeListener);
        } else if (component instanceof AbstractButton) {
            ((AbstractButton) component).addItemListener(itemListener);
        }
    }

    /**
     * The component's class and name, then those of its parents, for example
     * "JButton:ok/JPanel/JDialog:offering-wnd".
     */
    public static String describeComponent(JComponent component) {
        StringBuilder result = new StringBuilder();
        for (Component c = component; c != null; c = c.getParent()) {
            if (result.length() > 0) {
                result.append('/');
            }
            result.append(c.getClass().getSimpleName());
            if (c.getName() != null) {
                result.append(':').append(c.getName());
            }
        }
        return result.toString();
    }
}
