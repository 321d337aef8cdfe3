/*
 * Keeps on/off flags for the parts drawn over the heatmap and a per-strategy enabled map. The
 * trading flag is transient and set from outside; isOrdersConsiderIsTradingEnabled combines it
 * with the orders flag, and strategies missing from the map count as enabled.
 */
package velox.config.beans.studies;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;
import java.util.Map;

public class HeatmapPartsVisiblitySettings {
    private boolean showLastPrice = false;
    private boolean bestBidAsk = true;
    private boolean orders = true;
    private boolean heatmap = true;
    /**
     * Gson reads and writes this field under the name olhc-v1 rather than the field name.
     */
    @SerializedName("olhc-v1")
    private boolean olhc = false;
    private Map<String, Boolean> strategyEnabledMap = new HashMap<>();
    /**
     * Transient, so Gson skips it; the copy constructor also leaves it false.
     */
    private transient boolean isTradingEnabled = false;

    public HeatmapPartsVisiblitySettings() {
    }

    public HeatmapPartsVisiblitySettings(HeatmapPartsVisiblitySettings heatmapSettings) {
        this.showLastPrice = heatmapSettings.showLastPrice;
        this.bestBidAsk = heatmapSettings.bestBidAsk;
        this.orders = heatmapSettings.orders;
        this.heatmap = heatmapSettings.heatmap;
        this.olhc = heatmapSettings.olhc;
        // A new map, so enabling or disabling strategies on the copy leaves the source unchanged.
        this.strategyEnabledMap = new HashMap<>(heatmapSettings.strategyEnabledMap);
    }

    public void setTradingEnabled(boolean isTradingEnabled) {
        this.isTradingEnabled = isTradingEnabled;
    }

    public boolean isShowLastPrice() {
        return showLastPrice;
    }

    public void setShowLastPrice(boolean showLastPrice) {
        this.showLastPrice = showLastPrice;
    }

    public boolean isBestBidAsk() {
        return bestBidAsk;
    }

    public void setBestBidAsk(boolean bestBidAsk) {
        this.bestBidAsk = bestBidAsk;
    }

    public boolean isOrdersConsiderIsTradingEnabled() {
        // True when either flag is set: orders false with trading enabled gives true.
        return orders | isTradingEnabled;
    }

    public boolean isOrders() {
        return orders;
    }

    public void setOrders(boolean orders) {
        this.orders = orders;
    }

    public boolean isHeatmap() {
        return heatmap;
    }

    public void setHeatmap(boolean heatmap) {
        this.heatmap = heatmap;
    }

    public boolean isOlhc() {
        return olhc;
    }

    public void setOlhc(boolean isShowOlhc) {
        this.olhc = isShowOlhc;
    }

    public Map<String, Boolean> getStrategyEnabledMap() {
        // Returns the live map; edits through it change these settings.
        return strategyEnabledMap;
    }

    public void setStrategyEnabled(String strategyName, boolean isEnabled) {
        strategyEnabledMap.put(strategyName, isEnabled);
    }

    public boolean isStrategyEnabled(String strategyName) {
        return strategyEnabledMap.getOrDefault(strategyName, true);
    }
}
