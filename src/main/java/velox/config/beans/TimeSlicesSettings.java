package velox.config.beans;

/**
 * Time slice width of the chart in nanoseconds; 0 means no slicing.
 */
public class TimeSlicesSettings {

    private long value;

    public TimeSlicesSettings() {
    }

    /**
     * A null source keeps the default of 0.
     */
    public TimeSlicesSettings(TimeSlicesSettings source) {
        if (source != null) {
            value = source.value;
        }
    }

    public long getValue() {
        return value;
    }

    public void setValue(long value) {
        this.value = value;
    }

    public TimeSlicesSettings loadDefaultSettings() {
        value = 0L;
        return this;
    }
}
