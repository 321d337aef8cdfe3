package velox.api.layer1.layers.strategies.interfaces;

import java.awt.image.BufferedImage;
import java.util.List;
import java.util.function.Consumer;

/**
 * Calculates an indicator's values: first for a range of intervals, then live through the adapter
 * it creates.
 */
public interface OnlineCalculatable {

    /**
     * A value drawn with an icon at markerY, the icon shifted by the offsets.
     */
    public static class Marker {
        public final double markerY;
        public final int iconOffsetX;
        public final int iconOffsetY;
        public final BufferedImage icon;

        public Marker(double markerY, int iconOffsetX, int iconOffsetY, BufferedImage icon) {
            this.markerY = markerY;
            this.iconOffsetX = iconOffsetX;
            this.iconOffsetY = iconOffsetY;
            this.icon = icon;
        }
    }

    /**
     * A value with the objects drawn at its position (markers, line breakers).
     */
    public static class ValueBundle {
        public Object value;
        public List<Object> additionalObjects;

        public ValueBundle(Object value, List<Object> additionalObjects) {
            this.value = value;
            this.additionalObjects = additionalObjects;
        }
    }

    /**
     * Provides intervalsNumber values, one per interval of intervalWidth from t0, then completes.
     */
    void calculateValuesInRange(String indicatorName, String alias, long t0, long intervalWidth, int intervalsNumber,
            CalculatedResultListener listener);

    /**
     * Creates the adapter that turns live events after time into values for the consumer.
     */
    OnlineValueCalculatorAdapter createOnlineValueCalculator(String indicatorName, String alias, long time,
            Consumer<Object> listener, InvalidateInterface invalidateInterface);

    /**
     * Asked when a range calculation completes while time has moved on by timeMissing: true makes
     * the missing part be calculated too. It is, when at least one whole interval is missing.
     */
    default boolean shouldRepeatCalculateValuesInRange(String indicatorName, String alias, long intervalWidth,
            long timeMissing) {
        return timeMissing >= intervalWidth;
    }

    /**
     * True when only the missing intervals may be calculated; otherwise the whole range is
     * calculated again.
     */
    default boolean allowPartialUpdates(String indicatorName, String alias) {
        return false;
    }
}
