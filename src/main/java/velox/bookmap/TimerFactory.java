package velox.bookmap;

import java.awt.Color;
import java.awt.Component;
import java.io.File;
import java.math.BigDecimal;
import java.net.URISyntaxException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.apache.commons.lang3.StringUtils;

import velox.api.layer1.common.Log;
import velox.api.layer1.data.ExecutionInfo;
import velox.api.layer1.data.OrderInfoUpdate;
import velox.api.layer1.data.OrderType;
import velox.common.DialogChoice;

/**
 * Static helpers shared by the program: threads and timers, dialogs, number formatting, file and
 * folder names. velox.common.Utils extends it.
 */
public class TimerFactory {

    /**
     * Unstarted thread running the task.
     */
    public static Thread newThread(Runnable task) {
        return new Thread(task);
    }

    public static Thread newNamedThread(Runnable task, String name) {
        return new Thread(task, name);
    }

    /**
     * Daemon timer, so it never keeps the process alive.
     */
    public static Timer createTimer() {
        return new Timer(true);
    }

    public static Timer createTimer(boolean daemon) {
        return new Timer(daemon);
    }

    public static Timer createTimer(String name) {
        return new Timer(name, true);
    }

    /**
     * Logs a call made off the event dispatch thread, with the caller's stack.
     */
    public static void checkEdt() {
        if (!SwingUtilities.isEventDispatchThread()) {
            Log.warn("Called outside of the event dispatch thread", new IllegalStateException());
        }
    }

    /**
     * Shows a dialog whose buttons are the given choices and returns the one pressed, or null when
     * the dialog is closed. For example KEEP_LICENSE is labelled "Keep license".
     */
    public static DialogChoice showOptionDialog(Component parent, String title, Object message, int messageType,
            int optionType, DialogChoice[] choices, DialogChoice initial) {
        String[] labels = new String[choices.length];
        for (int i = 0; i < choices.length; i++) {
            labels[i] = StringUtils.capitalize(choices[i].name().toLowerCase().replace('_', ' '));
        }
        int initialIndex = java.util.Arrays.asList(choices).indexOf(initial);
        String initialLabel = initialIndex < 0 ? null : labels[initialIndex];
        int index = JOptionPane.showOptionDialog(parent, message, title, optionType, messageType, null, labels, initialLabel);
        return index < 0 ? null : choices[index];
    }

    /**
     * True when the license does not allow the feature; the user is told so.
     */
    public static boolean isRestricted(boolean allowed) {
        if (!allowed) {
            JOptionPane.showMessageDialog(null, "This feature is not allowed by your license", "Feature not available",
                    JOptionPane.INFORMATION_MESSAGE);
        }
        return !allowed;
    }

    /**
     * Folder that holds the class folder or jar the class was loaded from, ending with a
     * separator. Native libraries, modules and installer folders lie there.
     */
    public static String getBaseDir(Class<?> cls) {
        try {
            File location = new File(cls.getProtectionDomain().getCodeSource().getLocation().toURI());
            return location.getParentFile().getAbsolutePath() + File.separator;
        } catch (URISyntaxException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Lower-case hexadecimal SHA-512 of the bytes, the same digest Utils.sha512Hex gives for a
     * file.
     */
    public static String digestHex(byte[] bytes) {
        byte[] hash;
        try {
            hash = MessageDigest.getInstance("SHA-512").digest(bytes);
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("should never happen", e);
        }
        StringBuilder result = new StringBuilder();
        for (byte b : hash) {
            result.append(String.format("%02x", b & 0xFF));
        }
        return result.toString();
    }

    public static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    public static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * base to the power exponent, cut at limit when one is given. For example 1.008 to the 997th
     * is about 2,800, so a limit of 100 gives 100.
     */
    public static double powLimited(double base, int exponent, Double limit) {
        double result = Math.pow(base, exponent);
        return limit == null ? result : Math.min(result, limit.doubleValue());
    }

    public static boolean isNotEmpty(Collection<?> collection) {
        return collection != null && !collection.isEmpty();
    }

    public static boolean isNotEmpty(Map<?, ?> map) {
        return map != null && !map.isEmpty();
    }

    /**
     * A null value removes the key.
     */
    public static <K, V> void putOrRemove(Map<K, V> map, K key, V value) {
        if (value == null) {
            map.remove(key);
        } else {
            map.put(key, value);
        }
    }

    public static String newInstanceId() {
        return UUID.randomUUID().toString();
    }

    /**
     * Unique within the process, counting from 1.
     */
    public static long IdSource() {
        return idSource.incrementAndGet();
    }

    private static final AtomicLong idSource = new AtomicLong();

    /**
     * A colour of the look and feel; null when it has none under that key.
     */
    public static Color getUiColor(String key) {
        return UIManager.getColor(key);
    }

    public static Color getColorOrDefault(String key, Color defaultColor) {
        Color color = UIManager.getColor(key);
        return color == null ? defaultColor : color;
    }

    /**
     * "#rrggbb", for example "#2ecc71".
     */
    public static String toHex(Color color) {
        return String.format("#%02x%02x%02x", color.getRed(), color.getGreen(), color.getBlue());
    }

    public static void setFontSize(JComponent component, float size) {
        component.setFont(component.getFont().deriveFont(size));
    }

    /**
     * Decimal places of the value as written: 0.25 gives 2, 5.0 gives 0.
     */
    public static int countDecimalDigits(double value) {
        return Math.max(0, BigDecimal.valueOf(value).stripTrailingZeros().scale());
    }

    /**
     * The nearest multiple of the step, without binary noise: 1062.4999 with 0.25 gives 1062.5.
     */
    public static double roundPrice(double price, double step) {
        return BigDecimal.valueOf(Math.round(price / step)).multiply(BigDecimal.valueOf(step)).doubleValue();
    }

    /**
     * At most eight decimal places and none when whole: 1500.0 gives "1500", 0.125 gives "0.125".
     */
    public static String formatNumber(double value) {
        return new DecimalFormat("0.########", DecimalFormatSymbols.getInstance(Locale.US)).format(value);
    }

    /**
     * As many decimal places as the tick size has: 1062.5 with tick 0.25 gives "1062.50".
     */
    public static String formatByTickSize(double value, double tickSize) {
        int digits = countDecimalDigits(tickSize);
        return new DecimalFormat(digits == 0 ? "0" : "0." + "0".repeat(digits), DecimalFormatSymbols.getInstance(Locale.US))
                .format(value);
    }

    /**
     * A number spinner from min to max in the given step, showing as many decimal places as one
     * unit of the scale (1 / scale) has.
     */
    public static JSpinner createSpinner(double value, double min, double max, double step, double scale) {
        JSpinner spinner = new JSpinner(new SpinnerNumberModel(value, min, max, step));
        int digits = countDecimalDigits(1 / scale);
        spinner.setEditor(new JSpinner.NumberEditor(spinner, digits == 0 ? "0" : "0." + "0".repeat(digits)));
        return spinner;
    }

    /**
     * The price an order stands at: the stop price until a stop is triggered, then the limit
     * price; NaN for a market order.
     */
    public static double resolveOrderPrice(OrderType type, double stopPrice, double limitPrice, boolean stopTriggered) {
        switch (type) {
        case STP:
            return stopPrice;
        case STP_LMT:
            return stopTriggered ? limitPrice : stopPrice;
        case LMT:
            return limitPrice;
        default:
            return Double.NaN;
        }
    }

    /**
     * Tells the user that the subscription limit of the license is reached.
     */
    public static void showLimitMessage(Component parent, int limit) {
        JOptionPane.showMessageDialog(parent, "Your license allows up to " + limit + " crypto instruments at a time.",
                "Subscription limit reached", JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * The latest reset point at or before the timestamp (nanoseconds), or null when there is
     * none. The session start point counts only while it is enabled.
     */
    public static Long resetPointAt(long timestamp, List<VwapResetPoint> points, boolean sessionStartEnabled) {
        Long result = null;
        for (VwapResetPoint point : points) {
            if (point.isSessionStart() && !sessionStartEnabled) {
                continue;
            }
            long time = TimeUnit.MILLISECONDS.toNanos(point.getStartTime());
            if (time <= timestamp && (result == null || time > result)) {
                result = time;
            }
        }
        return result;
    }

    /**
     * Creates the shared executor and scheduler the timers run on, if they do not exist yet.
     */
    public static void ensureInitialized() {
        SharedExecutor.getInstance();
        SharedScheduledExecutor.getInstance();
    }

    /**
     * Whether a user message is also passed to the strategy update generators. Order updates and
     * executions are not: the generators get those through their own callbacks.
     */
    public static boolean shouldForward(Object message) {
        return !(message instanceof OrderInfoUpdate) && !(message instanceof ExecutionInfo);
    }

    /**
     * Whether repeated depth updates are dropped for an instrument of a platform: the setting
     * "depth-filter-repeats" lists the platforms (programmatic names) and instrument aliases it is
     * on for, comma-separated, or "*" for all. Unset, nothing is dropped.
     */
    public static boolean isEnabledFor(String device, String alias) {
        String setting = SettingsStore.getSetting("depth-filter-repeats");
        if (setting == null) {
            return false;
        }
        for (String entry : setting.split(",")) {
            String name = entry.trim();
            if (name.equals("*") || name.equals(device) || name.equals(alias)) {
                return true;
            }
        }
        return false;
    }
}
