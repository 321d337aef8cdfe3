package velox.bookmap;

/**
 * Range of indicator values seen, min to max. An empty range has min above max, so every value
 * is outside it.
 */
public class IndicatorStats {
    public double min = Double.POSITIVE_INFINITY;
    public double max = Double.NEGATIVE_INFINITY;

    public IndicatorStats() {
    }

    public IndicatorStats(IndicatorStats other) {
        this.min = other.min;
        this.max = other.max;
    }

    public void add(double value) {
        min = Math.min(min, value);
        max = Math.max(max, value);
    }

    public boolean isOutside(double value) {
        return value < min || value > max;
    }

    public boolean isContainedIn(IndicatorStats other) {
        return min >= other.min && max <= other.max;
    }

    public double getRange() {
        return max - min;
    }

    /**
     * An empty range becomes NaN to NaN, so its width is NaN too.
     */
    public void markEmptyAsNaN() {
        if (min > max) {
            min = Double.NaN;
            max = Double.NaN;
        }
    }
}
