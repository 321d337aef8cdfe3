/*
 * Holds an active flag and two double thresholds, a level one and a total one, with a copy
 * constructor and a loader for defaults.
 */
package velox.config.beans.studies;

public class LargeLotTrackerSettings {


    private static final boolean DEFAULT_IS_ACTIVE = true;
    private static final double DEFAULT_LEVEL_THRESHOLD = .2;    // DOM percentage threshold
    private static final double DEFAULT_TOTAL_THRESHOLD = .1;   // All DOM percentage threshold

    private boolean isActive;
    private double levelThreshold;

    private double totalThreshold;

    /**
     * Leaves isActive false and both thresholds 0.0 until loadDefaultSettings runs.
     */
    public LargeLotTrackerSettings() {
    }

    /**
     * Copies through the getters; the source must be non-null.
     */
    public LargeLotTrackerSettings(LargeLotTrackerSettings settings) {
        this.isActive = settings.isActive();
        this.levelThreshold = settings.getLevelThreshold();
        this.totalThreshold = settings.getTotalThreshold();
    }

    public boolean isActive() {
        return isActive;
    }

    public void setActive(boolean isActive) {
        this.isActive = isActive;
    }

    public double getLevelThreshold() {
        return levelThreshold;
    }

    public void setLevelThreshold(double levelThreshold) {
        this.levelThreshold = levelThreshold;
    }

    public double getTotalThreshold() {
        return totalThreshold;
    }

    public void setTotalThreshold(double totalThreshold) {
        this.totalThreshold = totalThreshold;
    }

    /**
     * Sets active to true, the level threshold to 0.2 and the total threshold to 0.1, and returns
     * this for chaining.
     */
    public LargeLotTrackerSettings loadDefaultSettings() {
        isActive = DEFAULT_IS_ACTIVE;
        levelThreshold = DEFAULT_LEVEL_THRESHOLD;
        totalThreshold = DEFAULT_TOTAL_THRESHOLD;
        return this;
    }

}
