package velox.bookmap;

import velox.api.layer1.data.MarketMode;

/**
 * A market mode change of one alias, queued for indicator calculators.
 */
public class QueuedMarketModeEvent {
    public final MarketMode marketMode;
    public final String alias;

    public QueuedMarketModeEvent(MarketMode marketMode, String alias) {
        this.marketMode = marketMode;
        this.alias = alias;
    }
}
