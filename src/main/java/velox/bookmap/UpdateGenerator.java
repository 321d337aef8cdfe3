/*
 * Base for turning per-alias Layer1 callbacks into update objects. Subclasses override the event
 * hooks, which do nothing here, build an update for an alias with createUpdate and apply one with
 * applyUpdate. They read the shared order books by alias and hold a consumer for AliasedEvent
 * output. By default accepts rejects everything.
 */
package velox.bookmap;

import java.util.Map;
import java.util.function.Consumer;

import velox.api.layer1.data.ExecutionInfo;
import velox.api.layer1.data.InstrumentInfo;
import velox.api.layer1.data.OrderInfoUpdate;
import velox.api.layer1.data.StatusInfo;
import velox.api.layer1.data.TradeInfo;

public abstract class UpdateGenerator {

    protected Consumer<AliasedEvent> eventConsumer;

    protected Map<String, DepthBook> orderBooks;

    public UpdateGenerator(Consumer<AliasedEvent> eventConsumer, Map<String, DepthBook> orderBooks) {
        // Only the order book map is checked; a null consumer is accepted as is.
        if (orderBooks == null) {
            throw new NullPointerException("OrderBook can't be null when creating " +
                    "UpdateGenerator");
        }

        this.eventConsumer = eventConsumer;
        this.orderBooks = orderBooks;
    }

    /**
     * Returns null for an alias with no book in the shared map.
     */
    protected DepthBook getOrderBook(String platformAlias) {
        return orderBooks.get(platformAlias);
    }

    public void onTrade(String platformAlias, long currentTimestamp, double price, int size, TradeInfo tradeInfo) {
    }

    public void onDepth(String platformAlias, long currentTimestamp, boolean isBid, int price, int size) {
    }

    public void onDepthDelete(String platformAlias, long currentTimestamp, boolean isBid, int price,
                              int size) {
    }

    public abstract Object createUpdate(String platformAlias);

    public void onExecution(String platformAlias, long timestamp, ExecutionInfo executionInfo,
                            boolean isLogged) {
    }

    public void onOrderUpdate(String platformAlias, long currentTimestamp, OrderInfoUpdate orderInfoUpdate) {
    }

    public void onStatus(String platformAlias, long currentTimestamp, StatusInfo status) {
    }

    public void onInstrument(String platformAlias, long currentTimestamp, InstrumentInfo instrumentInfo) {
    }

    public void onInstrumentRemoved(String platformAlias, long currentTimestamp) {
    }

    public void onTimestamp(String providerAlias, long timestamp) {
    }

    public abstract void applyUpdate(String fullAlias, Object u);

    /**
     * The default rejects every timestamp and key, so a subclass must override this to accept
     * anything.
     */
    public boolean accepts(long currentTimestamp, Object destinationKey) {
        return false;
    }
}
