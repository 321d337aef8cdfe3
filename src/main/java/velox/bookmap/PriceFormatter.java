package velox.bookmap;

import java.text.DecimalFormat;

/**
 * Formats prices for labels.
 */
public class PriceFormatter {

    /**
     * With a pattern, the price is formatted by it. Without one, it gets the fewest decimals that
     * show every multiple of a pip exactly: pipsSize 4 (pips 0.25) gives 2 decimals, 8 gives 3,
     * 100 gives 2, 1 gives none. A pip no decimal count shows exactly (e.g. 1/3) gets one decimal
     * more than the digits of pipsSize.
     */
    public static String format(String pattern, double price, int pipsSize) {
        if (pattern != null) {
            return new DecimalFormat(pattern).format(price);
        }
        int decimals = -1;
        long power = 1;
        for (int d = 0; d <= 10 && pipsSize > 0; d++, power *= 10) {
            if (power % pipsSize == 0) {
                decimals = d;
                break;
            }
        }
        if (decimals < 0) {
            decimals = Integer.toString(Math.abs(pipsSize)).length() + 1;
        }
        return String.format("%." + decimals + "f", price);
    }
}
