/*
 * Converts single CSV cells into typed note values; null input yields null from the Boolean and
 * Integer parsers, 0 from parseDelay, and an IllegalArgumentException from parseDouble.
 */
package velox.bookmap;

import java.awt.Color;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

import velox.opengl.painter.data.Alignment;

public class NoteValueParser {

    public Alignment parseAlignment(String string) {
        return Alignment.byAlias(StringUtils.trim(string));
    }

    public String parseSoundKey(String string) {
        return string;
    }

    public int parseDelay(String string) throws ParseException {
        if (string == null) {
            return 0;
        }
        // Non-numeric text throws NumberFormatException, and negatives are rejected with
        // ParseException.
        int parsedInt = Integer.valueOf(string);
        if (parsedInt < 0) {
            throw new ParseException("note nofitication dealy can not be below zero", 0);
        }
        return parsedInt;
    }

    public double parseDouble(String string) throws ParseException {
        checkNotNull(string, "check");

        NumberFormat usFormat = NumberFormat.getInstance(Locale.US);
        NumberFormat localeFormat = NumberFormat.getInstance(Locale.getDefault());

        Number result = null;

        try {
            // NumberFormat.parse reads the longest numeric prefix, so the default-locale format is
            // tried only when the US format finds no number at the start.
            result = usFormat.parse(string);
        } catch (ParseException e) {
            // ignored
        }

        if (result == null) {
            result = localeFormat.parse(string);
        }

        return result.doubleValue();
    }

    public String parseText(String string) {
        return string;
    }

    public Color parseColor(String string) {
        // The null fallback lets the caller apply its own default color.
        return AppConfig.defaultStyle.parseColor(string, null);
    }

    public Boolean parseBoolean(String string) {
        if (string == null) {
            return null;
        } else {
            // "yes" and "true" in any case are true; every other non-null text is false.
            return "yes".equalsIgnoreCase(string) || "true".equalsIgnoreCase(string);
        }

    }

    public Integer parseInteger(String string) {
        Integer result = null;
        if (string != null) {
            // Non-numeric text throws NumberFormatException.
            result = Integer.parseInt(string);
        }
        return result;
    }

    private void checkNotNull(Object obj, String name) {
        if (obj == null) {
            throw new IllegalArgumentException("Value of " + name + " can not be null");
        }

    }
}
