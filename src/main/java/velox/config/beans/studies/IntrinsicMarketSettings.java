/*
 * Holds an active flag and a market order size, with a copy constructor and a loader for defaults.
 */
package velox.config.beans.studies;

public class IntrinsicMarketSettings {


    private static final boolean DEFAULT_IS_ACTIVE = false;
    private static final int DEFAULT_MARKET_ORDER_SIZE = 1;

    private boolean isActive;


    private int marketOrderSize;

    /**
     * Leaves isActive false and marketOrderSize 0; call loadDefaultSettings to get the default
     * size of 1.
     */
    public IntrinsicMarketSettings() {

    }

    public IntrinsicMarketSettings(IntrinsicMarketSettings settings) {
        this.isActive = settings.isActive();
        this.marketOrderSize = settings.getMarketOrderSize();
    }

    public boolean isActive() {
        return isActive;
    }

    public void setActive(boolean isActive) {
        this.isActive = isActive;
    }

    public int getMarketOrderSize() {
        return marketOrderSize;
    }

    public void setMarketOrderSize(int marketOrderSize) {
        this.marketOrderSize = marketOrderSize;
    }


    /**
     * Returns this so it can be chained, as in new
     * IntrinsicMarketSettings().loadDefaultSettings().
     */
    public IntrinsicMarketSettings loadDefaultSettings() {
        isActive = DEFAULT_IS_ACTIVE;
        marketOrderSize = DEFAULT_MARKET_ORDER_SIZE;
        return this;
    }

}
