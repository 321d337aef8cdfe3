package velox.bookmap;

import velox.api.layer1.data.TradeInfo;

/**
 * A trade of one alias, queued for indicator calculators.
 */
public class TradeEvent2 {
    public final String alias;
    public final double price;
    public final int size;
    public final TradeInfo tradeInfo;

    public TradeEvent2(String alias, double price, int size, TradeInfo tradeInfo) {
        this.alias = alias;
        this.price = price;
        this.size = size;
        this.tradeInfo = tradeInfo;
    }
}
