/*
 * Holds volume bar display options and their clustering parameters, and implements the
 * ClusterableSettings methods marked with @Override. Two time-clustering items are stored, and the
 * transient isNanobarsActive flag decides which one getTimeClusteringItem and
 * setTimeClusteringItem use. Most getters substitute a default for a null field or hand out
 * clones. The copy constructor reads through those getters, so it ends up with defaults in place
 * of nulls and its own history array.
 */
package velox.config.beans.studies;

import java.util.Objects;

import com.google.gson.annotations.SerializedName;

import velox.bookmap.ClusteringWidgets;
import velox.bookmap.VolumeDotsPanel;
import velox.bookmap.TimeClusteringItem;

public class VolumeBarSettings implements ClusterableSettings {

    private static final boolean DEFAULT_IS_ACTIVE = true;
    private static final int DEFAULT_VOLUME_BAR_HEIGHT = 80;
    private static final int DEFAULT_VOLUME_BAR_WIDTH = 15;
    private static final VolumeBarDrawingType DEFAULT_VOLUME_BAR_DRAWING_TYPE = VolumeBarDrawingType.TWO_COLOR;
    private static final ClusteringType DEFAULT_VOLUME_BARS_CLUSTERING_TYPE = ClusteringType.NONE;
    private static final boolean DEFAULT_VOLUME_BARS_DIFFERENTIAL = false;
    private static final int DEFAULT_CLUSTERING_SMART_PARAM_SLIDER_VALUE = 0;
    /**
     * Computed once at class initialization from the default slider position through
     * VolumeDotsPanel, so the default smart parameter and the default slider value describe the
     * same setting.
     */
    private static final double DEFAULT_CLUSTERING_SMART_PARAM = VolumeDotsPanel.smartParamFromSlider(DEFAULT_CLUSTERING_SMART_PARAM_SLIDER_VALUE);
    private static final int DEFAULT_CLUSTERING_VOLUME_PARAM = 50;
    private static final int DEFAULT_CLUSTERING_VOLUME_HISTORY_SIZE = 3;
    private static final boolean DEFAULT_APPLY_SMART_CLUSTERING_ON_TOP = true;

    private boolean isActive;
    private int height;
    private int width;
    private VolumeBarDrawingType drawingType;
    private ClusteringType clusteringType;
    private boolean differential;
    private int clusteringSmartParamSliderValue;
    private double clusteringSmartParam;
    /**
     * Gson reads and writes this field and the nanobars one below under these keys instead of the
     * field names; values saved under any other key would not be read into them.
     */
    @SerializedName("timeClusteringItemDefault-v1")
    private TimeClusteringItem timeClusteringItemDefault;
    @SerializedName("timeClusteringItemNanobars-v1")
    private TimeClusteringItem timeClusteringItemNanobars;
    private Integer clusteringVolumeParam;
    private Integer[] clusteringVolumeHistory;
    private boolean applySmartClusteringOnTop;

    // flag to choose between timeClusteringItemDefault and timeClusteringItemNanobars
    private transient boolean isNanobarsActive = false;

    public VolumeBarSettings() {
        loadDefaultSettings();
    }

    /**
     * isNanobarsActive is not copied, so the copy starts with the default time-clustering item
     * selected. Null drawing type, clustering type and volume parameter arrive as their defaults,
     * and the history array is a fresh clone.
     */
    public VolumeBarSettings(VolumeBarSettings other) {
        isActive = other.isActive();
        height = other.getHeight();
        width = other.getWidth();
        drawingType = other.getDrawingType();
        clusteringType = other.getClusteringType();
        differential = other.isDifferential();
        clusteringSmartParamSliderValue = other.getClusteringSmartParamSliderValue();
        clusteringSmartParam = other.getClusteringSmartParam();
        clusteringVolumeParam = other.getClusteringVolumeParam();
        clusteringVolumeHistory = other.getClusteringVolumeHistory();
        timeClusteringItemDefault = other.getTimeClusteringItemDefault();
        timeClusteringItemNanobars = other.getTimeClusteringItemNanobars();
        applySmartClusteringOnTop = other.isApplySmartClusteringOnTop();
    }

    public boolean isActive() {
        return isActive;
    }

    public void setActive(boolean active) {
        isActive = active;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    /**
     * Resets the persisted settings and returns this; isNanobarsActive is left alone. The history
     * becomes three null slots, and both time-clustering fields point at the shared
     * ClusteringWidgets.ONE_MINUTE object.
     */
    public VolumeBarSettings loadDefaultSettings() {
        isActive = DEFAULT_IS_ACTIVE;
        height = DEFAULT_VOLUME_BAR_HEIGHT;
        width = DEFAULT_VOLUME_BAR_WIDTH;
        drawingType = DEFAULT_VOLUME_BAR_DRAWING_TYPE;
        clusteringType = DEFAULT_VOLUME_BARS_CLUSTERING_TYPE;
        differential = DEFAULT_VOLUME_BARS_DIFFERENTIAL;
        clusteringSmartParamSliderValue = DEFAULT_CLUSTERING_SMART_PARAM_SLIDER_VALUE;
        clusteringSmartParam = DEFAULT_CLUSTERING_SMART_PARAM;
        timeClusteringItemDefault = ClusteringWidgets.ONE_MINUTE;
        timeClusteringItemNanobars = ClusteringWidgets.ONE_MINUTE;
        clusteringVolumeParam = DEFAULT_CLUSTERING_VOLUME_PARAM;
        clusteringVolumeHistory = new Integer[DEFAULT_CLUSTERING_VOLUME_HISTORY_SIZE];
        applySmartClusteringOnTop = DEFAULT_APPLY_SMART_CLUSTERING_ON_TOP;
        return this;
    }

    /**
     * Unlike the other getters, this one writes the default back into the field when it finds
     * null.
     */
    public VolumeBarDrawingType getDrawingType() {
        if (drawingType == null)
            drawingType = DEFAULT_VOLUME_BAR_DRAWING_TYPE;
        return drawingType;
    }

    public void setDrawingType(VolumeBarDrawingType drawingType) {
        this.drawingType = drawingType;
    }

    /**
     * Null reads back as NONE; the field is not changed.
     */
    @Override
    public ClusteringType getClusteringType() {
        return clusteringType == null ? DEFAULT_VOLUME_BARS_CLUSTERING_TYPE : clusteringType;
    }

    public void setClusteringType(ClusteringType clusteringType) {
        this.clusteringType = clusteringType;
    }

    public boolean isDifferential() {
        return differential;
    }

    public void setDifferential(boolean differential) {
        this.differential = differential;
    }

    public int getClusteringSmartParamSliderValue() {
        return clusteringSmartParamSliderValue;
    }

    public void setClusteringSmartParamSliderValue(int clusteringSmartParamSliderValue) {
        this.clusteringSmartParamSliderValue = clusteringSmartParamSliderValue;
    }

    @Override
    public double getClusteringSmartParam() {
        return clusteringSmartParam;
    }

    public void setClusteringSmartParam(double clusteringSmartParam) {
        this.clusteringSmartParam = clusteringSmartParam;
    }

    public boolean isNanobarsActive() {
        return isNanobarsActive;
    }

    public void setNanobarsActive(boolean nanobarsActive) {
        isNanobarsActive = nanobarsActive;
    }

    /**
     * Uses whichever stored item the nanobars flag selects. The flag is transient, so it is not
     * saved, and after a reload or a copy it is false until setNanobarsActive is called.
     */
    @Override
    public TimeClusteringItem getTimeClusteringItem() {
        return isNanobarsActive ? getTimeClusteringItemNanobars() : getTimeClusteringItemDefault();
    }

    public void setTimeClusteringItem(TimeClusteringItem item) {
        if (isNanobarsActive) {
            setTimeClusteringItemNanobars(item);
        } else {
            setTimeClusteringItemDefault(item);
        }
    }

    /**
     * Hands out the stored item's clone() instead of the field itself; when the field is null it
     * returns the ClusteringWidgets.ONE_MINUTE object directly.
     */
    public TimeClusteringItem getTimeClusteringItemDefault() {
        return timeClusteringItemDefault == null ? ClusteringWidgets.ONE_MINUTE : timeClusteringItemDefault.clone();
    }

    public void setTimeClusteringItemDefault(TimeClusteringItem timeClusteringItemDefault) {
        this.timeClusteringItemDefault = timeClusteringItemDefault;
    }

    public TimeClusteringItem getTimeClusteringItemNanobars() {
        return timeClusteringItemNanobars == null ? ClusteringWidgets.ONE_MINUTE : timeClusteringItemNanobars.clone();
    }

    public void setTimeClusteringItemNanobars(TimeClusteringItem timeClusteringItemNanobars) {
        this.timeClusteringItemNanobars = timeClusteringItemNanobars;
    }

    @Override
    public Integer getClusteringVolumeParam() {
        return clusteringVolumeParam == null ? DEFAULT_CLUSTERING_VOLUME_PARAM : clusteringVolumeParam;
    }

    public void setClusteringVolumeParam(Integer clusteringVolumeParam) {
        this.clusteringVolumeParam = clusteringVolumeParam;
    }

    /**
     * Returns a shallow clone so callers cannot reorder the stored history; a null field yields a
     * new array of three nulls.
     */
    @Override
    public Integer[] getClusteringVolumeHistory() {
        return clusteringVolumeHistory == null
                ? new Integer[DEFAULT_CLUSTERING_VOLUME_HISTORY_SIZE]
                : clusteringVolumeHistory.clone();
    }

    /**
     * Keeps up to three distinct volumes, newest first. It works on the field directly, so it
     * needs a non-null array of at least three slots. A volume already present anywhere leaves the
     * array unchanged and is not moved to the front. Example: [50, 20, null] plus 30 becomes [30,
     * 50, 20] as the trailing null falls off; adding 20 then changes nothing, and adding 70 gives
     * [70, 30, 50]. A null volume is ignored while any slot is still null, since Objects.equals
     * treats two nulls as equal.
     */
    @Override
    public void addClusteringVolumeHistoryEntry(Integer volume) {
        for (int i = 0; i < DEFAULT_CLUSTERING_VOLUME_HISTORY_SIZE; ++i) {
            if (Objects.equals(clusteringVolumeHistory[i], volume)) {
                return;
            }
        }

        for (int i = DEFAULT_CLUSTERING_VOLUME_HISTORY_SIZE - 1; i > 0; --i) {
            clusteringVolumeHistory[i] = clusteringVolumeHistory[i - 1];
        }
        clusteringVolumeHistory[0] = volume;
    }

    /**
     * Stores a clone so later changes to the caller's array do not reach this object; a null
     * argument throws NullPointerException.
     */
    public void setClusteringVolumeHistory(Integer[] clusteringVolumeHistory) {
        this.clusteringVolumeHistory = clusteringVolumeHistory.clone();
    }

    @Override
    public boolean isApplySmartClusteringOnTop() {
        return applySmartClusteringOnTop;
    }

    public void setApplySmartClusteringOnTop(boolean applySmartClusteringOnTop) {
        this.applySmartClusteringOnTop = applySmartClusteringOnTop;
    }

}
