/*
 * Aggregates one settings object per chart study plus the name of the last selected study item.
 * The no-argument constructor and loadDefaultSettings both build a fresh instance for every study.
 * The copy constructor gives the new aggregate its own instance of each through the per-study copy
 * constructors, so replacing a sub-setting on one aggregate does not touch the other's objects.
 * Getters return the held objects themselves, so changes made through them act on this aggregate.
 */
package velox.config.beans.studies;

public class StudiesSettings {

    /**
     * Initial value of lastSelectedStudyItem, applied again by loadDefaultSettings.
     */
    private static final String SELECTED_STUDY_DEFAULT = "Volume Dots";

    private IcebergDetectorSettings icebergDetector;
    private IntrinsicMarketSettings intrinsicMarketPrice;
    private LargeLotTrackerSettings largeLotTracker;
    private OrderbookImbalanceSettings orderbookImbalance;
    private VolumeImbalanceSettings volumeImbalance;
    private VolumeDotsSettings volumeDots;
    private VolumeBarSettings volumeBars;
    private CandleSticksSettings candleSticksSettings;
    private VwapSettings vwapSettings;
    private HeatmapSettings heatmap;
    private HeatmapPartsVisiblitySettings heatmapPartsVisibility;
    /**
     * The field initializer runs before the constructor body, and the default constructor then
     * sets the same value again through loadDefaultSettings.
     */
    private String lastSelectedStudyItem = SELECTED_STUDY_DEFAULT;

    public StudiesSettings() {
        loadDefaultSettings();
    }

    /**
     * Requires every sub-setting of the source to be non-null, because the copy constructors shown
     * for the order-book imbalance and volume bar settings read their argument right away. The
     * study name is shared by reference, which is enough because Java strings are immutable.
     */
    public StudiesSettings(StudiesSettings otherSettings) {
        this.icebergDetector = new IcebergDetectorSettings(otherSettings.getIcebergDetector());
        this.intrinsicMarketPrice = new IntrinsicMarketSettings(otherSettings.getIntrinsicMarketPrice());
        this.largeLotTracker = new LargeLotTrackerSettings(otherSettings.getLargeLotTracker());
        this.orderbookImbalance = new OrderbookImbalanceSettings(otherSettings.getOrderbookImbalance());
        this.volumeImbalance = new VolumeImbalanceSettings(otherSettings.getVolumeImbalance());
        this.volumeDots = new VolumeDotsSettings(otherSettings.getVolumeDots());
        this.volumeBars = new VolumeBarSettings(otherSettings.getVolumeBars());
        this.candleSticksSettings = new CandleSticksSettings(otherSettings.getCandleSticksSettings());
        this.vwapSettings = new VwapSettings(otherSettings.getVwapSettings());
        this.heatmap = new HeatmapSettings(otherSettings.getHeatmap());
        this.heatmapPartsVisibility = new HeatmapPartsVisiblitySettings(otherSettings.getHeatmapPartsVisibility());
        this.lastSelectedStudyItem = otherSettings.lastSelectedStudyItem;
    }

    /**
     * Like every accessor here, this returns or stores the object itself without copying, so a
     * caller keeping the reference can still change this aggregate. Use the copy constructor for
     * an independent snapshot.
     */
    public IcebergDetectorSettings getIcebergDetector() {
        return icebergDetector;
    }

    public void setIcebergDetector(IcebergDetectorSettings icebergDetector) {
        this.icebergDetector = icebergDetector;
    }

    public IntrinsicMarketSettings getIntrinsicMarketPrice() {
        return intrinsicMarketPrice;
    }

    public void setIntrinsicMarketPrice(IntrinsicMarketSettings intrinsicMarketPrice) {
        this.intrinsicMarketPrice = intrinsicMarketPrice;
    }

    public LargeLotTrackerSettings getLargeLotTracker() {
        return largeLotTracker;
    }

    public void setLargeLotTracker(LargeLotTrackerSettings largeLotTracker) {
        this.largeLotTracker = largeLotTracker;
    }

    public OrderbookImbalanceSettings getOrderbookImbalance() {
        return orderbookImbalance;
    }

    public void setOrderbookImbalance(OrderbookImbalanceSettings orderbookImbalance) {
        this.orderbookImbalance = orderbookImbalance;
    }

    public VolumeImbalanceSettings getVolumeImbalance() {
        return volumeImbalance;
    }

    public void setVolumeImbalance(VolumeImbalanceSettings volumeImbalance) {
        this.volumeImbalance = volumeImbalance;
    }

    public VolumeDotsSettings getVolumeDots() {
        return volumeDots;
    }

    public void setVolumeDotsSettings(VolumeDotsSettings volumeDots) {
        this.volumeDots = volumeDots;
    }

    public VolumeBarSettings getVolumeBars() {
        return volumeBars;
    }

    public void setVolumeBars(VolumeBarSettings volumeBars) {
        this.volumeBars = volumeBars;
    }

    public CandleSticksSettings getCandleSticksSettings() {
        return candleSticksSettings;
    }

    public void setCandleSticksSettings(CandleSticksSettings candleSticksSettings) {
        this.candleSticksSettings = candleSticksSettings;
    }

    public VwapSettings getVwapSettings() {
        return vwapSettings;
    }

    public void setVwapSettings(VwapSettings vwapSettings) {
        this.vwapSettings = vwapSettings;
    }

    public void setHeatmap(HeatmapSettings heatmap) {
        this.heatmap = heatmap;
    }

    public HeatmapSettings getHeatmap() {
        return heatmap;
    }

    public HeatmapPartsVisiblitySettings getHeatmapPartsVisibility() {
        return heatmapPartsVisibility;
    }

    public void setHeatmapPartsVisibility(HeatmapPartsVisiblitySettings heatmapPartsVisibility) {
        this.heatmapPartsVisibility = heatmapPartsVisibility;
    }

    public String getLastSelectedStudyItem() {
        return lastSelectedStudyItem;
    }

    public void setLastSelectedStudyItem(String lastSelectedStudyItem) {
        this.lastSelectedStudyItem = lastSelectedStudyItem;
    }

    /**
     * Replaces every sub-setting with a new object and returns this for chaining. References
     * handed out earlier keep their old values and no longer belong to this aggregate. Most
     * studies get loadDefaultSettings on the new instance; vwapSettings and heatmapPartsVisibility
     * rely on their constructors alone.
     */
    public StudiesSettings loadDefaultSettings() {
        icebergDetector = new IcebergDetectorSettings().loadDefaultSettings();
        intrinsicMarketPrice = new IntrinsicMarketSettings().loadDefaultSettings();
        largeLotTracker = new LargeLotTrackerSettings().loadDefaultSettings();
        orderbookImbalance = new OrderbookImbalanceSettings().loadDefaultSettings();
        volumeImbalance = new VolumeImbalanceSettings().loadDefaultSettings();
        volumeDots = new VolumeDotsSettings().loadDefaultSettings();
        volumeBars = new VolumeBarSettings().loadDefaultSettings();
        candleSticksSettings = new CandleSticksSettings().loadDefaultSettings();
        vwapSettings = new VwapSettings();
        heatmap = new HeatmapSettings().loadDefaultSettings();
        heatmapPartsVisibility = new HeatmapPartsVisiblitySettings();
        // Also restores the selected study item, so a reset forgets the last selection too.
        lastSelectedStudyItem = SELECTED_STUDY_DEFAULT;
        return this;
    }

}
