package velox.bookmap;

import java.util.Map;

import velox.config.beans.studies.CandleSticksSettings.CandlestickMode;
import velox.config.beans.studies.ClusteringType;
import velox.config.beans.studies.HeatmapSettings;
import velox.config.beans.studies.OrderbookImbalanceSettings;

/**
 * What one heatmap model is built for: the time window, the pixel size, the study settings read
 * while sampling and the price placement. The chart makes a new one for every rebuild.
 */
public class IndicatorConfig {
    public final long startTime;
    /** End of the window, or Long.MAX_VALUE for a window that follows the current time. */
    public final long timeStep;
    /** Number of columns. */
    public final int pixelWidth;
    /** Time covered by one column. */
    public final long endTime;
    /** Height of the heatmap in pixels. */
    public final int clusterSize;
    /** True while the chart scrolls with time, so the newest column stays the last one. */
    public final boolean showLabels;
    /** Smallest trade size that makes a volume dot. */
    public final int lineWidth;
    public final HeatmapSettings heatmapSettings;
    public final OrderbookImbalanceSettings orderbookImbalanceSettings;
    /** Market order size the intrinsic price is computed for. */
    public final int levelCount;
    public final CandleInterval chartData;
    public final CandlestickMode candlestickMode;
    /** Volume dots clustering: type, differential, cluster size and smart threshold. */
    public final ClusteringType clusteringType;
    public final boolean useLogScale;
    public final double minPrice;
    public final double maxPrice;
    /** Volume bars clustering: type, differential, cluster size and smart threshold. */
    public final ClusteringType secondaryClusteringType;
    public final boolean showVolume;
    public final double minValue;
    public final double maxValue;
    /** True while the user works with orders, when leaving the price range must not rebuild. */
    public final boolean invert;
    public final ClusteringAggregator.HeatmapTimeframe clusterModel;
    public final BookConfig indicatorSettings;
    /** VWAP reset times by session id. */
    public final Map<String, VwapIndicator.TimeRange> namedSettings;

    public IndicatorConfig(long startTime, long timeStep, int pixelWidth, long endTime, int clusterSize,
            boolean showLabels, int lineWidth, HeatmapSettings heatmapSettings,
            OrderbookImbalanceSettings orderbookImbalanceSettings, int levelCount, CandleInterval chartData,
            CandlestickMode candlestickMode, ClusteringType clusteringType, boolean useLogScale, double minPrice,
            double maxPrice, ClusteringType secondaryClusteringType, boolean showVolume, double minValue,
            double maxValue, boolean invert, ClusteringAggregator.HeatmapTimeframe clusterModel,
            BookConfig indicatorSettings, Map<String, VwapIndicator.TimeRange> namedSettings) {
        this.startTime = startTime;
        this.timeStep = timeStep;
        this.pixelWidth = pixelWidth;
        this.endTime = endTime;
        this.clusterSize = clusterSize;
        this.showLabels = showLabels;
        this.lineWidth = lineWidth;
        this.heatmapSettings = heatmapSettings;
        this.orderbookImbalanceSettings = orderbookImbalanceSettings;
        this.levelCount = levelCount;
        this.chartData = chartData;
        this.candlestickMode = candlestickMode;
        this.clusteringType = clusteringType;
        this.useLogScale = useLogScale;
        this.minPrice = minPrice;
        this.maxPrice = maxPrice;
        this.secondaryClusteringType = secondaryClusteringType;
        this.showVolume = showVolume;
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.invert = invert;
        this.clusterModel = clusterModel;
        this.indicatorSettings = indicatorSettings;
        this.namedSettings = namedSettings;
    }

    /**
     * The same configuration over another window. The price placement is shared, not copied, so
     * what the build learns about the last trade stays in it.
     */
    public IndicatorConfig withTimeRange(long startTime, long timeStep) {
        return new IndicatorConfig(startTime, timeStep, pixelWidth, endTime, clusterSize, showLabels, lineWidth,
                heatmapSettings, orderbookImbalanceSettings, levelCount, chartData, candlestickMode, clusteringType,
                useLogScale, minPrice, maxPrice, secondaryClusteringType, showVolume, minValue, maxValue, invert,
                clusterModel, indicatorSettings, namedSettings);
    }
}
