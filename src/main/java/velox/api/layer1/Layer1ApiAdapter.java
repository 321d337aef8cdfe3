/*
 * Gives every callback of the combined listener an empty body, so a subclass overrides only the
 * events it handles and the rest are ignored. The admin callbacks come from the inherited
 * Layer1ApiAdminAdapter, and this class adds the data, market-by-order, instrument and trading
 * ones. Because it implements the full Layer1ApiListener, ListenableHelper.addListeners registers
 * one instance under all five listener kinds at once.
 */
package velox.api.layer1;

import velox.api.layer1.data.BalanceInfo;
import velox.api.layer1.data.ExecutionInfo;
import velox.api.layer1.data.InstrumentInfo;
import velox.api.layer1.data.MarketMode;
import velox.api.layer1.data.OrderInfoUpdate;
import velox.api.layer1.data.StatusInfo;
import velox.api.layer1.data.TradeInfo;

/**
 * Listener that ignores every event; subclasses override the ones they need.
 */
public class Layer1ApiAdapter extends Layer1ApiAdminAdapter implements Layer1ApiListener {

    @Override
    public void onTrade(String alias, double price, int size, TradeInfo tradeInfo) {
    }

    /**
     * Ignored here, including size 0, which removes the level; a subclass that keeps its own book
     * must handle that case itself.
     */
    @Override
    public void onDepth(String alias, boolean isBid, int price, int size) {
    }

    @Override
    public void onMarketMode(String alias, MarketMode marketMode) {
    }

    @Override
    public void onMboSend(String alias, String orderId, boolean isBid, int price, int size) {
    }

    @Override
    public void onMboReplace(String alias, String orderId, int price, int size) {
    }

    @Override
    public void onMboCancel(String alias, String orderId) {
    }

    @Override
    public void onInstrumentAdded(String alias, InstrumentInfo instrumentInfo) {
    }

    @Override
    public void onInstrumentRemoved(String alias) {
    }

    @Override
    public void onInstrumentNotFound(String symbol, String exchange, String type) {
    }

    @Override
    public void onInstrumentAlreadySubscribed(String symbol, String exchange, String type) {
    }

    @Override
    public void onOrderUpdated(OrderInfoUpdate orderInfoUpdate) {
    }

    @Override
    public void onOrderExecuted(ExecutionInfo executionInfo) {
    }

    @Override
    public void onStatus(StatusInfo statusInfo) {
    }

    @Override
    public void onBalance(BalanceInfo balanceInfo) {
    }
}
