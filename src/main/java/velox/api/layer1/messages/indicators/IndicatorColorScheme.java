package velox.api.layer1.messages.indicators;

import java.awt.Color;

/**
 * The named colors of an indicator and which of them each value is drawn in.
 */
public interface IndicatorColorScheme {

    public static class ColorDescription {
        public final Class<?> sourceClass;
        public final String name;
        public final Color defaultColor;
        public final boolean isDisplayedInColorDialog;
        public boolean isDisplayedInIndicatorPopup;

        public ColorDescription(Class<?> sourceClass, String name, Color defaultColor,
                boolean isDisplayedInColorDialog) {
            this.sourceClass = sourceClass;
            this.name = name;
            this.defaultColor = defaultColor;
            this.isDisplayedInColorDialog = isDisplayedInColorDialog;
        }

        public ColorDescription setDisplayedInIndicatorPopup(boolean isDisplayedInIndicatorPopup) {
            this.isDisplayedInIndicatorPopup = isDisplayedInIndicatorPopup;
            return this;
        }
    }

    /**
     * The colors of a span of values: colors[i] covers the part below dots[i], the last color the
     * part above the last dot, so there is one color more than dots.
     */
    public static class ColorIntervalResponse {
        public final String[] colors;
        public final double[] dots;

        public ColorIntervalResponse(String[] colors, double[] dots) {
            this.colors = colors;
            this.dots = dots;
        }
    }

    ColorDescription[] getColors();

    String getColorFor(Double value);

    ColorIntervalResponse getColorIntervalsList(double valueFrom, double valueTo);

    /**
     * The first color is the main one.
     */
    default String getMainColorName() {
        return getColors()[0].name;
    }

    default Color getDefaultColor() {
        return getColors()[0].defaultColor;
    }
}
