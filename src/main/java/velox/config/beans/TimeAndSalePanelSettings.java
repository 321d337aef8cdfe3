/*
 * Holds the time and sale panel options: min and max trade sizes with their own enable flags,
 * exchange column visibility, a filtering type, settings block visibility and individual trade
 * events. The no-argument constructor, and the copy constructor when given null, both fill every
 * field from setDefaults. The copy constructor otherwise copies each field directly. Setters store
 * values unchecked, so a min above the max is accepted. The only read-side fallback is
 * getFilteringType, which reports BOTH when the field is null.
 */
package velox.config.beans;

/*
 * Settings of time and sale panel are stored in this bean.
 */
public class TimeAndSalePanelSettings {
    /**
     * Default bounds of 1 and 100 are paired with enable flags that default to false, so a fresh
     * instance has both bounds switched off.
     */
    private static final int MIN_TRADE_SIZE = 1;
    private static final int MAX_TRADE_SIZE = 100;

    private static final boolean IS_MIN_TRADE_SIZE_ENABLED = false;
    private static final boolean IS_MAX_TRADE_SIZE_ENABLED = false;

    private static final boolean IS_EXCHANGE_COLUMN_SHOWN_DEFAULT = true;
    
    /**
     * Choice stored in filteringType; BOTH is the default.
     */
    public static enum FilteringType {
        BID, ASK, BOTH
    };

    private static final FilteringType DEFAULT_FILTERING_TYPE = FilteringType.BOTH;

    private static final boolean IS_SETTINGS_BLOCK_SHOWN_DEFAULT = true;
    private static final boolean IS_INDIVIDUAL_TRADE_EVENTS_SHOWN_DEFAULT = false;
    
    // Filtering

    private int minTradeSize;
    private int maxTradeSize;

    private boolean isMinTradeSizeEnabled;
    private boolean isMaxTradeSizeEnabled;

    private boolean isExchangeColumnShown;

    private FilteringType filteringType;
    private boolean isSettingsBlockShown;
    
    private boolean isIndividualTradeEventsShown;

    public TimeAndSalePanelSettings() {
        setDefaults();
    }

    /**
     * Reads the source's fields directly rather than through getters, so a null filteringType is
     * copied as null; getFilteringType still reports BOTH for it.
     */
    public TimeAndSalePanelSettings(TimeAndSalePanelSettings settings) {

        if (settings == null) {
            setDefaults();
        } else {
            minTradeSize = settings.minTradeSize;
            maxTradeSize = settings.maxTradeSize;

            isMinTradeSizeEnabled = settings.isMinTradeSizeEnabled;
            isMaxTradeSizeEnabled = settings.isMaxTradeSizeEnabled;

            isExchangeColumnShown = settings.isExchangeColumnShown;

            filteringType = settings.filteringType;
            isSettingsBlockShown = settings.isSettingsBlockShown;
            isIndividualTradeEventsShown = settings.isIndividualTradeEventsShown;
        }
    }

    /**
     * Public, so it can also reset an existing instance. Every field is overwritten, including the
     * trade size values and their flags.
     */
    public void setDefaults() {
        minTradeSize = MIN_TRADE_SIZE;
        maxTradeSize = MAX_TRADE_SIZE;

        isMinTradeSizeEnabled = IS_MIN_TRADE_SIZE_ENABLED;
        isMaxTradeSizeEnabled = IS_MAX_TRADE_SIZE_ENABLED;

        isExchangeColumnShown = IS_EXCHANGE_COLUMN_SHOWN_DEFAULT;
        filteringType = DEFAULT_FILTERING_TYPE;
        isSettingsBlockShown = IS_SETTINGS_BLOCK_SHOWN_DEFAULT;
        
        isIndividualTradeEventsShown = IS_INDIVIDUAL_TRADE_EVENTS_SHOWN_DEFAULT;
    }

    public int getMinTradeSize() {
        return minTradeSize;
    }

    /**
     * No range check here or against maxTradeSize; for example, 200 is accepted even while the max
     * is 100.
     */
    public void setMinTradeSize(int minTradeSize) {
        this.minTradeSize = minTradeSize;
    }

    public int getMaxTradeSize() {
        return maxTradeSize;
    }

    /**
     * Unchecked like setMinTradeSize, so the max can be set below the current min.
     */
    public void setMaxTradeSize(int maxTradeSize) {
        this.maxTradeSize = maxTradeSize;
    }

    public boolean isMinTradeSizeEnabled() {
        return isMinTradeSizeEnabled;
    }

    public void setMinTradeSizeEnabled(boolean isMinTradeSizeEnabled) {
        this.isMinTradeSizeEnabled = isMinTradeSizeEnabled;
    }

    public boolean isMaxTradeSizeEnabled() {
        return isMaxTradeSizeEnabled;
    }

    public void setMaxTradeSizeEnabled(boolean isMaxTradeSizeEnabled) {
        this.isMaxTradeSizeEnabled = isMaxTradeSizeEnabled;
    }

    public boolean isExchangeColumnShown() {
        return isExchangeColumnShown;
    }

    public void setExchangeColumnShown(boolean isExchangeColumnShown) {
        this.isExchangeColumnShown = isExchangeColumnShown;
    }

    public FilteringType getFilteringType() {
        // Null can come from setFilteringType(null) or from a copied null. Either way BOTH is
        // returned, but the field itself stays null.
        return filteringType != null ? filteringType : DEFAULT_FILTERING_TYPE;
    }

    public void setFilteringType(FilteringType filteringType) {
        this.filteringType = filteringType;
    }

    public boolean isSettingsBlockShown() {
        return isSettingsBlockShown;
    }

    public void setSettingsBlockShown(boolean isSettingsBlockShown) {
        this.isSettingsBlockShown = isSettingsBlockShown;
    }

    public boolean isIndividualTradeEventsShown() {
        return isIndividualTradeEventsShown;
    }

    public void setIndividualTradeEventsShown(boolean isIndividualTradeEventsShown) {
        this.isIndividualTradeEventsShown = isIndividualTradeEventsShown;
    }

}
