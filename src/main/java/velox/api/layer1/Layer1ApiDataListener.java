package velox.api.layer1;

import velox.api.layer1.data.MarketMode;
import velox.api.layer1.data.TradeInfo;

/**
 * Market data of subscribed instruments. Prices are in ticks of the instrument's pips.
 */
public interface Layer1ApiDataListener {

    void onTrade(String alias, double price, int size, TradeInfo tradeInfo);

    /**
     * Size at a price level of one side; size 0 removes the level.
     */
    void onDepth(String alias, boolean isBid, int price, int size);

    void onMarketMode(String alias, MarketMode marketMode);
}
