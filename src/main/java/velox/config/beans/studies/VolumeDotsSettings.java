/*
 * Holds the user-editable settings for the volume dots study and exposes them through getters and
 * setters, several of which serve ClusterableSettings. Circle size, circle transparency and the
 * smart clustering slider value are kept per drawing type in a map, and the "Current" accessors go
 * through getDrawingType so they act on whichever type is selected. The no-argument constructor
 * fills every field through loadDefaultSettings, and the copy constructor copies them field by
 * field. Several getters fall back to defaults when a field is null, and the transient nanobars
 * flag decides which of two time clustering items is read or written.
 */
package velox.config.beans.studies;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import velox.bookmap.ClusteringWidgets;
import velox.bookmap.VolumeDotsPanel;
import velox.bookmap.TimeClusteringItem;

public class VolumeDotsSettings implements ClusterableSettings {
	/**
	 * One block of values per drawing type, so switching types brings back that type's own size,
	 * transparency and slider position.
	 */
	public static class RenderingDependentVolumeDotsSettings {
		private int circleSize;
		private int circleAlpha;
		private int clusteringSmartParamSliderValue;
		
		private RenderingDependentVolumeDotsSettings() {}
		
		public RenderingDependentVolumeDotsSettings(VolumeDotsDrawingType drawingType) {
			circleSize = DEFAULT_CIRCLE_SIZE_FACTOR;
			circleAlpha = DEFAULT_CIRCLE_TRANSPARENCY;
			clusteringSmartParamSliderValue = DEFAULT_CLUSTERING_SMART_PARAM_SLIDER_VALUE;
		}
		
		/**
		 * Copies the three values so the new block can be changed without affecting the source.
		 */
		public RenderingDependentVolumeDotsSettings(RenderingDependentVolumeDotsSettings other) {
			circleSize = other.circleSize;
			circleAlpha = other.circleAlpha;
			clusteringSmartParamSliderValue = other.clusteringSmartParamSliderValue;
		}
	}

	private static final boolean DEFAULT_IS_ACTIVE = Boolean.TRUE;

	private static final int DEFAULT_MIN_SIZE = 1;

	private static final int DEFAULT_MIN_VOLUME = 1;

	public static final int DEFAULT_CIRCLE_SIZE_FACTOR = 40;

	private static final boolean DEFAULT_SHOW_CIRCLE_SIZE_ON_TOOLBAR = true;

	private static final int DEFAULT_CIRCLE_TRANSPARENCY = 41;

	/**
	 * Held as a Supplier, so getDrawingType obtains the default from it each time it finds the
	 * field null.
	 */
	public static final Supplier<VolumeDotsDrawingType> DEFAULT_VOLUME_DOTS_DRAWING_TYPE = () -> VolumeDotsDrawingType.SPHERES;

	private static final ClusteringType DEFAULT_VOLUME_DOTS_CLUSTERING_TYPE = ClusteringType.SMART;

	private static final boolean DEFAULT_VOLUME_DOTS_DIFFERENTIAL = true;

	private static final int DEFAULT_CLUSTERING_SMART_PARAM_SLIDER_VALUE = 52;
	/**
	 * Computed from the default slider position through the panel's conversion, so the default
	 * parameter and the default slider value describe the same setting.
	 */
	private static final double DEFAULT_CLUSTERING_SMART_PARAM = VolumeDotsPanel.smartParamFromSlider(DEFAULT_CLUSTERING_SMART_PARAM_SLIDER_VALUE);
	
	private static final int DEFAULT_CLUSTERING_VOLUME_PARAM = 50;
	private static final int DEFAULT_CLUSTERING_VOLUME_HISTORY_SIZE = 3;
	
	private static final boolean DEFAULT_APPLY_SMART_CLUSTERING_ON_TOP = true;
	
	private boolean isActive;

	private int minTradeSize;
	private int minPixelVolume;
	private boolean showCircleSizeOnToolbar;
	
	@SerializedName("renderingDependentSettings-v2")
	private Map<VolumeDotsDrawingType, RenderingDependentVolumeDotsSettings> renderingDependentSettings;

	@SerializedName("drawingType-v2")
	private VolumeDotsDrawingType drawingType;

	private ClusteringType clusteringType;

	private boolean differential;

	private double clusteringSmartParam;
	
	@SerializedName("timeClusteringItemDefault-v1")
	private TimeClusteringItem timeClusteringItemDefault;
	
	@SerializedName("timeClusteringItemNanobars-v1")
	private TimeClusteringItem timeClusteringItemNanobars;
	
	private Integer clusteringVolumeParam;
	
	private Integer[] clusteringVolumeHistory;
	
	private boolean applySmartClusteringOnTop;

	/**
	 * Transient, so Gson and Java serialization skip it: it is never saved and starts false on
	 * each new instance.
	 */
	private transient boolean isNanobarsActive = false;

	public VolumeDotsSettings() {
		loadDefaultSettings();
	}

	public VolumeDotsSettings(VolumeDotsSettings toClone) {
		isActive = toClone.isActive;
		minTradeSize = toClone.minTradeSize;
		minPixelVolume = toClone.minPixelVolume;
		showCircleSizeOnToolbar = toClone.showCircleSizeOnToolbar;
		// Builds a new map with a new inner block for each drawing type, so per-type values are
		// not shared with the source; the source map must be non-null.
		renderingDependentSettings = toClone.renderingDependentSettings.entrySet().stream().collect(
				Collectors.toMap(k -> k.getKey(), v -> new RenderingDependentVolumeDotsSettings(v.getValue())));
		drawingType = toClone.drawingType;
		clusteringType = toClone.clusteringType;
		differential = toClone.differential;
		this.clusteringSmartParam = toClone.clusteringSmartParam;
		// The time clustering items are shared references here; their getters return clones.
		timeClusteringItemDefault = toClone.timeClusteringItemDefault;
		timeClusteringItemNanobars = toClone.timeClusteringItemNanobars;
		clusteringVolumeParam = toClone.clusteringVolumeParam;
		// Cloned because addClusteringVolumeHistoryEntry writes into the array in place, which
		// would otherwise change both copies.
		clusteringVolumeHistory = toClone.clusteringVolumeHistory == null ? null : toClone.clusteringVolumeHistory.clone();
		applySmartClusteringOnTop = toClone.applySmartClusteringOnTop;
	}

	public boolean isActive() {
		return isActive;
	}

	public void setActive(boolean isActive) {
		this.isActive = isActive;
	}

	public int getMinTradeSize() {
		return minTradeSize;
	}

	public void setMinTradeSize(int minTradeSize) {
		this.minTradeSize = minTradeSize;
	}

	public int getMinPixelVolume() {
		return minPixelVolume;
	}

	public void setMinPixelVolume(int minPixelVolume) {
		this.minPixelVolume = minPixelVolume;
	}

	public int getCircleSize(VolumeDotsDrawingType drawingType) {
		// loadDefaultSettings puts an entry for every enum value; a type with no entry makes this
		// lookup throw NullPointerException.
		return renderingDependentSettings.get(drawingType).circleSize;
	}
	
	public int getCurrentCircleSize() {
		// getDrawingType never returns null, so after a reset this reads the SPHERES entry.
		return getCircleSize(getDrawingType());
	}

	public void setCircleSize(VolumeDotsDrawingType drawingType, int circleSize) {
		renderingDependentSettings.get(drawingType).circleSize = circleSize;
	}
	
	public void setCurrentCircleSize(int circleSize) {
		setCircleSize(getDrawingType(), circleSize);
	}

	public boolean isShowCircleSizeOnToolbar() {
		return showCircleSizeOnToolbar;
	}

	public void setShowCircleSizeOnToolbar(boolean showCircleSizeOnToolbar) {
		this.showCircleSizeOnToolbar = showCircleSizeOnToolbar;
	}

	public int getCircleAlpha(VolumeDotsDrawingType drawingType) {
		return renderingDependentSettings.get(drawingType).circleAlpha;
	}
	
	public int getCurrentCircleAlpha() {
		return getCircleAlpha(getDrawingType());
	}

	public void setCircleAlpha(VolumeDotsDrawingType drawingType, int circleAlpha) {
		renderingDependentSettings.get(drawingType).circleAlpha = circleAlpha;
	}
	
	public void setCurrentCircleAlpha(int circleAlpha) {
		setCircleAlpha(getDrawingType(), circleAlpha);
	}

	public VolumeDotsSettings loadDefaultSettings() {
		isActive = DEFAULT_IS_ACTIVE;
		minTradeSize = DEFAULT_MIN_SIZE;
		minPixelVolume = DEFAULT_MIN_VOLUME;

		showCircleSizeOnToolbar = DEFAULT_SHOW_CIRCLE_SIZE_ON_TOOLBAR;
		// Recreates the map with one default block for every drawing type, which all per-type
		// accessors rely on.
		renderingDependentSettings = new HashMap<>();
		for (VolumeDotsDrawingType drawingType : VolumeDotsDrawingType.values()) {
			RenderingDependentVolumeDotsSettings rds = new RenderingDependentVolumeDotsSettings(drawingType);
			renderingDependentSettings.put(drawingType, rds);
		}
		// Cleared rather than set; getDrawingType fills in the default on the next read.
		drawingType = null;
		clusteringType = DEFAULT_VOLUME_DOTS_CLUSTERING_TYPE;
		differential = DEFAULT_VOLUME_DOTS_DIFFERENTIAL;
		clusteringSmartParam = DEFAULT_CLUSTERING_SMART_PARAM;
		timeClusteringItemDefault = ClusteringWidgets.DEFAULT;
		timeClusteringItemNanobars = ClusteringWidgets.DEFAULT;
		clusteringVolumeParam = DEFAULT_CLUSTERING_VOLUME_PARAM;
		// Three empty slots, which addClusteringVolumeHistoryEntry fills from index 0.
		clusteringVolumeHistory = new Integer[DEFAULT_CLUSTERING_VOLUME_HISTORY_SIZE];
		applySmartClusteringOnTop = DEFAULT_APPLY_SMART_CLUSTERING_ON_TOP;
		return this;
	}

	public VolumeDotsDrawingType getDrawingType() {
		// Replaces null with the default and stores it, so later calls return the same concrete
		// type.
		if (drawingType == null) {
			drawingType = DEFAULT_VOLUME_DOTS_DRAWING_TYPE.get();
		}

		return drawingType;
	}

	public void setDrawingType(VolumeDotsDrawingType drawingType) {
		this.drawingType = drawingType;
	}

	@Override
	public ClusteringType getClusteringType() {
		// Unlike getDrawingType, the null fallback is not written back to the field.
		return clusteringType == null ? DEFAULT_VOLUME_DOTS_CLUSTERING_TYPE : clusteringType;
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

	public int getClusteringSmartParamSliderValue(VolumeDotsDrawingType drawingType) {
		return renderingDependentSettings.get(drawingType).clusteringSmartParamSliderValue;
	}
	
	public int getCurrentClusteringSmartParamSliderValue() {
		return getClusteringSmartParamSliderValue(getDrawingType());
	}

	public void setClusteringSmartParamSliderValue(VolumeDotsDrawingType drawingType, int clusteringSmartParamSliderValue) {
		this.renderingDependentSettings.get(drawingType).clusteringSmartParamSliderValue = clusteringSmartParamSliderValue;
	}
	
	public void setCurrentClusteringSmartParamSliderValue(int clusteringSmartParamSliderValue) {
		this.setClusteringSmartParamSliderValue(getDrawingType(), clusteringSmartParamSliderValue);
	}

	@Override
	public double getClusteringSmartParam() {
		return clusteringSmartParam;
	}

	public void setClusteringSmartParam(double clusteringSmartParam) {
		this.clusteringSmartParam = clusteringSmartParam;
	}

	@Override
	public TimeClusteringItem getTimeClusteringItem() {
		// The transient nanobars flag picks which stored item is used, and setTimeClusteringItem
		// makes the same choice, so with the flag unchanged a read after a write returns a clone
		// of the item just written.
		return isNanobarsActive ? getTimeClusteringItemNanobars() : getTimeClusteringItemDefault();
	}

	public void setTimeClusteringItem(TimeClusteringItem timeClusteringItem) {
		if (isNanobarsActive) {
			setTimeClusteringItemNanobars(timeClusteringItem);
		} else {
			setTimeClusteringItemDefault(timeClusteringItem);
		}
	}

	public TimeClusteringItem getTimeClusteringItemDefault() {
		// Returns a clone so callers cannot change the stored item; when none is stored, the
		// shared default is returned as is.
		return timeClusteringItemDefault == null ? ClusteringWidgets.DEFAULT : timeClusteringItemDefault.clone();
	}

	public void setTimeClusteringItemDefault(TimeClusteringItem timeClusteringItem) {
		timeClusteringItemDefault = timeClusteringItem;
	}

	public TimeClusteringItem getTimeClusteringItemNanobars() {
		return timeClusteringItemNanobars == null ? ClusteringWidgets.DEFAULT : timeClusteringItemNanobars.clone();
	}

	public void setTimeClusteringItemNanobars(TimeClusteringItem timeClusteringItem) {
		timeClusteringItemNanobars = timeClusteringItem;
	}

	public boolean isNanobarsActive() {
		return isNanobarsActive;
	}

	public void setNanobarsActive(boolean isNanobarsActive) {
		this.isNanobarsActive = isNanobarsActive;
	}

	@Override
	public Integer getClusteringVolumeParam() {
		// A null value falls back to 50 without being written back.
		return clusteringVolumeParam == null ? DEFAULT_CLUSTERING_VOLUME_PARAM : clusteringVolumeParam;
	}

	public void setClusteringVolumeParam(Integer clusteringVolumeParam) {
		this.clusteringVolumeParam = clusteringVolumeParam;
	}

	@Override
	public Integer[] getClusteringVolumeHistory() {
		// Returns a copy, or a new array of three nulls when none is stored, so callers cannot
		// edit the history in place.
		return clusteringVolumeHistory == null ? new Integer[DEFAULT_CLUSTERING_VOLUME_HISTORY_SIZE] : clusteringVolumeHistory.clone();
	}
	
	// Keeps the most recent distinct volumes, newest first
	@Override
	public void addClusteringVolumeHistoryEntry(Integer entry) {
		// Uses Objects.equals, so a null entry matches an empty slot and leaves the array
		// unchanged, and a value already present keeps its position instead of moving to the
		// front; the array needs at least three slots.
		for(int i = 0; i < DEFAULT_CLUSTERING_VOLUME_HISTORY_SIZE; i += 1) {
			if(Objects.equals(clusteringVolumeHistory[i], entry)) {
				return;
			}
		}
		
		// Shifts from the end so each slot is read before it is overwritten, and the value in the
		// last slot is dropped. Example: [5, 7, null] with 9 added becomes [9, 5, 7], then adding
		// 4 gives [4, 9, 5].
		for(int i = DEFAULT_CLUSTERING_VOLUME_HISTORY_SIZE - 1; i > 0; i -= 1) {
			clusteringVolumeHistory[i] = clusteringVolumeHistory[i - 1];
		}
		
		clusteringVolumeHistory[0] = entry;
	}
	
	public void setClusteringVolumeHistory(Integer[] clusteringVolumeHistory) {
		// Stores a copy, so later changes to the caller's array have no effect; a null argument
		// throws NullPointerException, and an array shorter than three makes
		// addClusteringVolumeHistoryEntry throw.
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
