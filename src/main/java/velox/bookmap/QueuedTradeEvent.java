/*
 * Immutable trade event: unlike depth events its price is a double, and tradeInfo is stored by
 * reference exactly as passed in.
 */
package velox.bookmap;

import velox.api.layer1.data.TradeInfo;

/**
 * A trade of one alias, queued for indicator calculators.
 */
public class QueuedTradeEvent {
    public final String alias;
    public final double price;
    public final int size;
    public final TradeInfo tradeInfo;

    public QueuedTradeEvent(String alias, double price, int size, TradeInfo tradeInfo) {
        this.alias = alias;
        this.price = price;
        this.size = size;
        this.tradeInfo = tradeInfo;
    }
}
