/*
 * Names the marker statistics that can be recorded, each with a weight. getKey joins the name and
 * weight, e.g. FILE_OPEN gives FILE_OPEN-1.
 */
package velox.bookmap;

public enum StatisticKey {
    PLATFORM_CONNECT(1),
    FILE_OPEN(1),
    INSTRUMENT_SUBSCRIBE(1),
    LAUNCH_MODE(1),
    EXPERIMENTAL_SETTINGS_CHANGED(1),
    INSTRUMENTS_USAGE_MOUSE_MOVEMENT(1),
    INSTRUMENTS_USAGE_MOUSE_MOVEMENT_WITH_FOCUS(1),
    FLASHING_WINDOW(1),
    STRATEGY_ENABLE(1),
    STRATEGY_LOAD(1),
    CROSS_PLATFORM_TRADING_ENABLED(1),
    CROSS_PLATFORM_TRADING_USED(1),
    CROSS_INSTRUMENT_TRADING_STARTED(1),
    CROSS_INSTRUMENT_TRADING_AVAILABLE(1),
    HISTORICAL_DATA_ADD(1);
    
    private final int weight;

    private StatisticKey(int i) {
        this.weight = i;
    }

    /**
     * All constants here have weight 1, so each key ends in -1.
     */
    public String getKey() {
        return name() + "-" + this.weight;
    }
}
