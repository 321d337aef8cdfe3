/*
 * Declares the callbacks a generator is fed and the consumer it hands its generated events to. A
 * caller sets the consumer, then before each update calls setTime, followed by the matching on
 * method.
 */
package velox.api.layer1.messages.indicators;

import java.util.function.Consumer;

import velox.api.layer1.data.BalanceInfo;
import velox.api.layer1.data.ExecutionInfo;
import velox.api.layer1.data.InstrumentInfo;
import velox.api.layer1.data.MarketMode;
import velox.api.layer1.data.OrderInfoUpdate;
import velox.api.layer1.data.StatusInfo;
import velox.api.layer1.data.TradeInfo;
import velox.api.layer1.layers.strategies.interfaces.CustomGeneratedEventAliased;

/**
 * Turns the data it is fed, live or replayed from history, into generated events for its consumer.
 * setTime gives the time of each following call.
 */
public interface StrategyUpdateGenerator {

    void setGeneratedEventsConsumer(Consumer<CustomGeneratedEventAliased> consumer);

    Consumer<CustomGeneratedEventAliased> getGeneratedEventsConsumer();

    void setTime(long time);

    void onStatus(StatusInfo statusInfo);

    void onOrderUpdated(OrderInfoUpdate orderInfoUpdate);

    void onOrderExecuted(ExecutionInfo executionInfo);

    void onBalance(BalanceInfo balanceInfo);

    void onTrade(String alias, double price, int size, TradeInfo tradeInfo);

    void onMarketMode(String alias, MarketMode marketMode);

    /**
     * Unlike onTrade, the depth and MBO callbacks take price as an int, not a double.
     */
    void onDepth(String alias, boolean isBid, int price, int size);

    /**
     * The three MBO callbacks default to doing nothing, so only a generator that handles
     * order-level depth needs to override them; every other callback has no default and must be
     * implemented.
     */
    default void onMboSend(String alias, String orderId, boolean isBid, int price, int size) {
    }

    default void onMboReplace(String alias, String orderId, int price, int size) {
    }

    default void onMboCancel(String alias, String orderId) {
    }

    void onInstrumentAdded(String alias, InstrumentInfo instrumentInfo);

    void onInstrumentRemoved(String alias);

    void onInstrumentNotFound(String symbol, String exchange, String type);

    void onInstrumentAlreadySubscribed(String symbol, String exchange, String type);

    void onUserMessage(Object data);
}
