package velox.config.beans.studies;

/**
 * Whether the study is shown on the chart. Off until switched on from its panel.
 */
public class IcebergDetectorSettings {

    private static final boolean DEFAULT_IS_ACTIVE = false;

    private boolean isActive;

    public IcebergDetectorSettings() {
    }

    /**
     * Copies through the getters; the argument must not be null.
     */
    public IcebergDetectorSettings(IcebergDetectorSettings settings) {
        this.isActive = settings.isActive();
    }

    public boolean isActive() {
        return isActive;
    }

    public void setActive(boolean isActive) {
        this.isActive = isActive;
    }

    public IcebergDetectorSettings loadDefaultSettings() {
        isActive = DEFAULT_IS_ACTIVE;
        return this;
    }
}
