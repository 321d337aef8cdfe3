/*
 * Picks a suffix by the magnitude of the value and formats the scaled number with a US-locale
 * pattern, so the decimal separator is always a dot whatever the default locale.
 */
package velox.bookmap;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * Short volume labels for bars: 950, 12.5K, 3.1M; fractions keep up to two decimals.
 */
public class ValueFormatter {

    private static final DecimalFormat FORMAT = new DecimalFormat("0.##", DecimalFormatSymbols.getInstance(Locale.US));
    private static final DecimalFormat SHORT_FORMAT = new DecimalFormat("0.#", DecimalFormatSymbols.getInstance(Locale.US));

    /**
     * Synchronized because the shared DecimalFormat instances are not thread-safe. The absolute
     * value chooses the branch and the sign is kept, e.g. -12500 gives "-12.5K". Values under
     * 10,000 get no suffix, e.g. 9999 gives "9999".
     */
    public static synchronized String format(double value) {
        double abs = Math.abs(value);
        if (abs >= 1_000_000_000) {
            return SHORT_FORMAT.format(value / 1_000_000_000) + "B";
        }
        if (abs >= 1_000_000) {
            return SHORT_FORMAT.format(value / 1_000_000) + "M";
        }
        if (abs >= 10_000) {
            return SHORT_FORMAT.format(value / 1_000) + "K";
        }
        return FORMAT.format(value);
    }
}
