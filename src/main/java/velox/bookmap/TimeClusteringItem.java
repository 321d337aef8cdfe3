package velox.bookmap;

/**
 * A time interval for clustering volume dots and bars, shown in the interval combo by its label.
 */
public class TimeClusteringItem implements Cloneable {
    public final int timeParamSeconds;
    public final String label;

    /**
     * For the settings files, which need a no-argument constructor for every class they hold; the
     * fields are then filled in from the file.
     */
    private TimeClusteringItem() {
        this(0, "");
    }

    public TimeClusteringItem(int timeParamSeconds, String label) {
        this.timeParamSeconds = timeParamSeconds;
        this.label = label;
    }

    @Override
    public TimeClusteringItem clone() {
        return new TimeClusteringItem(timeParamSeconds, label);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof TimeClusteringItem && ((TimeClusteringItem) o).timeParamSeconds == timeParamSeconds;
    }

    @Override
    public int hashCode() {
        return timeParamSeconds;
    }

    @Override
    public String toString() {
        return label;
    }
}
