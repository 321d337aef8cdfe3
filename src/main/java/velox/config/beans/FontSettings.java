/*
 * Holds a single UI font size, defaulting to 15, with bounds of 8 and 23 published as constants
 * for callers. The value is a public nullable Integer; getFontSize turns null into the default,
 * and the copy constructor falls back to the defaults when given null.
 */
package velox.config.beans;

public class FontSettings {
    public static final int FONT_SIZE_MIN = 8;
    public static final int FONT_SIZE_MAX = 23;
    public static final int FONT_SIZE_DEFAULT = 15;

    public Integer fontSize = FONT_SIZE_DEFAULT;

    public FontSettings() {
        this.setDefaults();
    }

    public FontSettings(FontSettings other) {
        if (other == null) {
            this.setDefaults();
        } else {
            this.fontSize = other.fontSize;
        }
    }

    public void setDefaults() {
        fontSize = FONT_SIZE_DEFAULT;
    }

    public void setFontSize(Integer fontSize) {
        this.fontSize = fontSize;
    }

    public int getFontSize() {
        if (fontSize == null) {
            return FONT_SIZE_DEFAULT;
        }
        return fontSize.intValue();
    }

    @Override
    public String toString() {
        return "FontSettings [fontSize=" + fontSize + "]";
    }
}
