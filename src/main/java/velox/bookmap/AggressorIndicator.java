/*
 * Turns each nonzero trade into a LevelUpdateEvent for the same alias and passes it to the shared
 * event consumer. It keeps no per-alias state, so its update hooks do nothing.
 */
package velox.bookmap;

import java.util.Map;
import java.util.function.Consumer;

import velox.api.layer1.data.TradeInfo;

public class AggressorIndicator extends UpdateGenerator {

    public AggressorIndicator(Consumer<AliasedEvent> eventConsumer, Map<String, DepthBook> bookSupplier) {
        super(eventConsumer, bookSupplier);
    }

    @Override
    public void applyUpdate(String alias, Object update) {

    }

    @Override
    public Object createUpdate(String alias) {
        return null;
    }

    @Override
    public void onTrade(String alias, long time, double price, int size, TradeInfo tradeInfo) {
        // The price is rounded to the nearest integer level, and the side comes from the trade's
        // bid-aggressor flag. Zero-size trades emit nothing.
        if (size > 0) {
            eventConsumer.accept(new AliasedEvent(alias, new LevelUpdateEvent(time,
                    (int)Math.round(price), size, 1, tradeInfo.isBidAggressor)));
        }
    }

}
