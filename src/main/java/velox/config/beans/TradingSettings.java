/*
 * Keeps display preferences: which order categories to show, price display mode, grid lines,
 * volume and sound options, plus a TradingMode that is not persisted. Defaults come from the
 * DEFAULT_ constants through loadDefaultSettings, which the no-argument constructor calls. The
 * ConsiderIsEnabled getters combine a stored flag with the current mode, so while chart or DOM
 * trading is on they report true whatever the flag says. The mode starts as OFF in every new
 * object and changes only through setTradingMode.
 */
package velox.config.beans;

public class TradingSettings {

    /**
     * Pairs each mode with two flags: CHART enables chart trading only, DOM enables DOM trading
     * only, BOTH enables both and OFF neither.
     */
    public enum TradingMode {
        OFF(false, false),
        CHART(true, false),
        DOM(false, true),
        BOTH(true, true);

        public final boolean chartTradingEnabled;
        public final boolean domTradingEnabled;

        TradingMode(boolean chartTradingEnabled, boolean domTradingEnabled) {
            this.chartTradingEnabled = chartTradingEnabled;
            this.domTradingEnabled = domTradingEnabled;
        }

        /**
         * False only for OFF; every other mode has at least one flag set.
         */
        public boolean isAnyTradingEnabled() {
            return chartTradingEnabled || domTradingEnabled;
        }
    }

    /**
     * The Boolean constants are unboxed into primitive booleans when the class loads.
     */
    private static final boolean DEFAULT_SHOW_ALL = Boolean.TRUE;
    private static final boolean DEFAULT_SHOW_WORKING_ORDERS = Boolean.TRUE;
    private static final boolean DEFAULT_SHOW_EXECUTED_ORDERS = Boolean.TRUE;
    private static final boolean DEFAULT_SHOW_CANCELLED_ORDERS = Boolean.TRUE;
    private static final boolean DEFAULT_SHOW_EXECUTIONS = Boolean.TRUE;
    private static final boolean DEFAULT_SHOW_ORDERS_QUEUE = Boolean.TRUE;
    private static final int DEFAULT_PRICE_DISPLAY = 0;
    private static final boolean DEFAULT_HIDE_ORDER_SIZE_BACKGROUND = Boolean.FALSE;
    private static final boolean DEFAULT_AGGREGATE_LAST_TRADE = Boolean.TRUE;
    private static final boolean DEFAULT_SEPARATE_VOLUMES = Boolean.TRUE;
    private static final boolean DEFAULT_SHOW_PRICES_ON_TIMELINE = Boolean.FALSE;
    private static final boolean DEFAULT_SHOW_VERTICAL_GRIDLINES = Boolean.TRUE;
    private static final boolean DEFAULT_SHOW_HORIZONTAL_GRIDLINES = Boolean.TRUE;
    private static final boolean DEFAULT_ENABLE_SOUND = Boolean.FALSE;

    private boolean showAllOrders;
    private boolean workingOrders;
    private boolean executedOrders;
    private boolean cancelledOrders;
    private boolean executions;
    private boolean ordersQueue;
    /**
     * Transient, so it is left out of serialized output; the copy constructor also skips it, so a
     * copy starts as OFF from this initializer.
     */
    private transient TradingSettings.TradingMode tradingMode = TradingMode.OFF;

    private int priceDisplay;
    private boolean hideOrderSizeBackground;
    private boolean aggregateLastTrade;
    private boolean separateVolumes;
    private boolean showPriceOnTimeline;
    private boolean showVerticalGridLines;
    private boolean showHorizontalGridLines;
    private boolean enableSound;

    public TradingSettings() {
        loadDefaultSettings();
    }

    /**
     * Copies every persisted flag and priceDisplay from the source, mixing direct field reads and
     * getters to the same effect. The source is read without a null check, so passing null throws.
     */
    public TradingSettings(TradingSettings tradingSettings) {
        showAllOrders = tradingSettings.showAllOrders;
        workingOrders = tradingSettings.workingOrders;
        executedOrders = tradingSettings.executedOrders;
        cancelledOrders = tradingSettings.isCancelledOrders();
        executions = tradingSettings.executions;
        ordersQueue = tradingSettings.isOrdersQueue();
        priceDisplay = tradingSettings.getPriceDisplay();
        hideOrderSizeBackground = tradingSettings.isHideOrderSizeBackground();
        aggregateLastTrade = tradingSettings.isAggregateLastTrade();
        separateVolumes = tradingSettings.isSeparateVolumes();
        showPriceOnTimeline = tradingSettings.isShowPriceOnTimeline();
        showVerticalGridLines = tradingSettings.isShowVerticalGridLines();
        showHorizontalGridLines = tradingSettings.isShowHorizontalGridLines();
        enableSound = tradingSettings.isEnableSound();
    }

    public void setTradingMode(TradingMode tradingMode) {
        this.tradingMode = tradingMode;
    }

    /**
     * True when any trading mode is active, otherwise the stored showAllOrders flag. For example,
     * in CHART mode with showAllOrders false the result is true, while in OFF mode it is false.
     * Both sides of the non-short-circuit | are evaluated, so a null tradingMode throws even when
     * the flag is true.
     */
    public boolean isShowAllOrdersConsiderIsEnabled() {
        return tradingMode.isAnyTradingEnabled() | showAllOrders;
    }

    public void setShowAllOrders(boolean showAllOrders) {
        this.showAllOrders = showAllOrders;
    }

    /**
     * Same rule as isShowAllOrdersConsiderIsEnabled, applied to workingOrders.
     */
    public boolean isWorkingOrdersConsiderIsEnabled() {
        return tradingMode.isAnyTradingEnabled() | workingOrders;
    }

    public void setWorkingOrders(boolean workingOrders) {
        this.workingOrders = workingOrders;
    }

    /**
     * Same rule as isShowAllOrdersConsiderIsEnabled, applied to executedOrders.
     */
    public boolean isExecutedOrdersConsiderIsEnabled() {
        return tradingMode.isAnyTradingEnabled() | executedOrders;
    }

    public void setExecutedOrders(boolean executedOrders) {
        this.executedOrders = executedOrders;
    }

    /**
     * Returns the stored flag as is; unlike the ConsiderIsEnabled getters, it ignores the trading
     * mode.
     */
    public boolean isCancelledOrders() {
        return cancelledOrders;
    }

    public void setCancelledOrders(boolean cancelledOrders) {
        this.cancelledOrders = cancelledOrders;
    }

    /**
     * Same rule as isShowAllOrdersConsiderIsEnabled, applied to executions.
     */
    public boolean isExecutionsConsiderIsEnabled() {
        return tradingMode.isAnyTradingEnabled() | executions;
    }

    public void setExecutions(boolean executions) {
        this.executions = executions;
    }

    /**
     * Returns the stored flag unchanged, with no trading-mode override.
     */
    public boolean isOrdersQueue() {
        return ordersQueue;
    }

    public void setOrdersQueue(boolean ordersQueue) {
        this.ordersQueue = ordersQueue;
    }

    public int getPriceDisplay() {
        return priceDisplay;
    }

    public void setPriceDisplay(int priceDisplay) {
        this.priceDisplay = priceDisplay;
    }

    public boolean isHideOrderSizeBackground() {
        return hideOrderSizeBackground;
    }

    public void setHideOrderSizeBackground(boolean hideOrderSizeBackground) {
        this.hideOrderSizeBackground = hideOrderSizeBackground;
    }

    public boolean isAggregateLastTrade() {
        return aggregateLastTrade;
    }

    public void setAggregateLastTrade(boolean aggregateLastTrade) {
        this.aggregateLastTrade = aggregateLastTrade;
    }

    public boolean isSeparateVolumes() {
        return separateVolumes;
    }

    public void setSeparateVolumes(boolean separateVolumes) {
        this.separateVolumes = separateVolumes;
    }

    public boolean isShowPriceOnTimeline() {
        return showPriceOnTimeline;
    }

    public void setShowPriceOnTimeline(boolean showPriceOnTimeline) {
        this.showPriceOnTimeline = showPriceOnTimeline;
    }

    public boolean isShowVerticalGridLines() {
        return showVerticalGridLines;
    }

    public void setShowVerticalGridLines(boolean showVerticalGridLines) {
        this.showVerticalGridLines = showVerticalGridLines;
    }

    public boolean isShowHorizontalGridLines() {
        return showHorizontalGridLines;
    }

    public void setShowHorizontalGridLines(boolean showHorizontalGridLines) {
        this.showHorizontalGridLines = showHorizontalGridLines;
    }

    public boolean isEnableSound() {
        return enableSound;
    }

    public void setEnableSound(boolean enableSound) {
        this.enableSound = enableSound;
    }

    /**
     * Overwrites every persisted preference with its DEFAULT_ constant and returns this so calls
     * can be chained, as in new TradingSettings(other).loadDefaultSettings(). tradingMode keeps
     * whatever value it had.
     */
    public TradingSettings loadDefaultSettings() {
        showAllOrders = DEFAULT_SHOW_ALL;
        workingOrders = DEFAULT_SHOW_WORKING_ORDERS;
        executedOrders = DEFAULT_SHOW_EXECUTED_ORDERS;
        cancelledOrders = DEFAULT_SHOW_CANCELLED_ORDERS;
        executions = DEFAULT_SHOW_EXECUTIONS;
        ordersQueue = DEFAULT_SHOW_ORDERS_QUEUE;
        priceDisplay = DEFAULT_PRICE_DISPLAY;
        hideOrderSizeBackground = DEFAULT_HIDE_ORDER_SIZE_BACKGROUND;
        aggregateLastTrade = DEFAULT_AGGREGATE_LAST_TRADE;
        separateVolumes = DEFAULT_SEPARATE_VOLUMES;
        showPriceOnTimeline = DEFAULT_SHOW_PRICES_ON_TIMELINE;
        showVerticalGridLines = DEFAULT_SHOW_VERTICAL_GRIDLINES;
        showHorizontalGridLines = DEFAULT_SHOW_HORIZONTAL_GRIDLINES;
        enableSound = DEFAULT_ENABLE_SOUND;
        return this;
    }
}
