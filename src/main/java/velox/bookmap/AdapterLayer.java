/*
 * Joins two levels of the strategy stack. Events from the provider below pass through the listener
 * callbacks and fan out to this layer's own listeners. Requests from above go down to the current
 * source. set swaps the source at run time: it detaches from the old provider and registers with
 * the new one. dispose stops the fan-out. setFiltered holds back targeted chain messages, and
 * disableTrading blocks orders. The source and the three flags are volatile, so a change made on
 * one thread is seen by calls and events running on others.
 */
package velox.bookmap;

import java.util.List;

import velox.api.layer1.Layer1ApiAdminListener;
import velox.api.layer1.Layer1ApiBasicListenable;
import velox.api.layer1.Layer1ApiDataListener;
import velox.api.layer1.Layer1ApiInstrumentListener;
import velox.api.layer1.Layer1ApiListener;
import velox.api.layer1.Layer1ApiMboDataListener;
import velox.api.layer1.Layer1ApiProvider;
import velox.api.layer1.Layer1ApiTradingListener;
import velox.api.layer1.common.ListenableHelper;
import velox.api.layer1.common.Log;
import velox.api.layer1.data.BalanceInfo;
import velox.api.layer1.data.DisconnectionReason;
import velox.api.layer1.data.ExecutionInfo;
import velox.api.layer1.data.InstrumentInfo;
import velox.api.layer1.data.Layer1ApiProviderSupportedFeatures;
import velox.api.layer1.data.LoginData;
import velox.api.layer1.data.LoginFailedReason;
import velox.api.layer1.data.MarketMode;
import velox.api.layer1.data.OrderInfoUpdate;
import velox.api.layer1.data.OrderSendParameters;
import velox.api.layer1.data.OrderUpdateParameters;
import velox.api.layer1.data.StatusInfo;
import velox.api.layer1.data.SubscribeInfo;
import velox.api.layer1.data.SystemTextMessageType;
import velox.api.layer1.data.TradeInfo;
import velox.api.layer1.messages.UserMessageLayersChainCreatedTargeted;

/**
 * A joint of the strategy stack: reads events from one provider below and passes them to its own
 * listeners, and passes calls from above down to that provider. {@link #set} re-points it to
 * another provider below, so strategies can be spliced in and out of a running chain.
 */
public class AdapterLayer extends Layer1ApiBasicListenable implements Layer1ApiProvider, Layer1ApiListener {

    /**
     * Read anew on every forwarded call, so a call made after set goes to the new provider.
     */
    protected volatile Layer1ApiProvider source;

    /**
     * Once true it is never reset, so a disposed layer delivers nothing again.
     */
    private volatile boolean disposed;

    private volatile boolean filtered;

    private volatile boolean tradingDisabled;

    public AdapterLayer(Layer1ApiProvider source) {
        this.source = source;
        // Registers this layer for every kind of event the source offers, so events start flowing
        // as soon as construction ends.
        ListenableHelper.addListeners(source, this);
    }

    /**
     * Stops reading from the current provider and reads from the given one from now on.
     */
    public void set(Layer1ApiProvider newSource) {
        // The old provider is detached first, so events from it no longer reach this layer's
        // listeners. Only an AdapterLayer below can be detached; any other provider is left as it
        // is.
        detachFrom(source);
        source = newSource;
        ListenableHelper.addListeners(newSource, this);
    }

    /**
     * Stops reading events for good.
     */
    public void dispose() {
        // The flag is set before detaching, so an event still arriving from the source while
        // detaching runs is dropped by the disposed checks.
        disposed = true;
        detachFrom(source);
    }

    /**
     * In filtered mode a message meant for one strategy class ({@link UserMessageLayersChainCreatedTargeted}
     * with a target) is not passed on unless {@link #acceptsTargetedMessage} allows it.
     */
    public void setFiltered(boolean filtered) {
        this.filtered = filtered;
    }

    /**
     * Orders sent or updated through this layer from now on are refused.
     */
    public void disableTrading() {
        tradingDisabled = true;
    }

    /**
     * Only an AdapterLayer is handled, because it is the only provider here with a removeListener
     * that takes any object.
     */
    private void detachFrom(Layer1ApiProvider provider) {
        if (provider instanceof AdapterLayer) {
            ((AdapterLayer) provider).removeListener(this);
        }
    }

    /**
     * The listener is removed from all five lists, whatever kind it was added as. A list that
     * never held it is left unchanged.
     */
    private void removeListener(Object listener) {
        dataListeners.remove(listener);
        mboDataListeners.remove(listener);
        instrumentListeners.remove(listener);
        tradingListeners.remove(listener);
        adminListeners.remove(listener);
    }

    /**
     * Locks the list so the check and the add happen as one step against other addOnce calls. A
     * listener added twice is stored once, so each event still reaches it once. This matters when
     * set points back to a layer this one was registered with before.
     */
    private static <T> void addOnce(List<T> listeners, T listener) {
        synchronized (listeners) {
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    /**
     * Every addListener overload goes through addOnce and so drops duplicates.
     */
    @Override
    public void addListener(Layer1ApiDataListener listener) {
        addOnce(dataListeners, listener);
    }

    @Override
    public void addListener(Layer1ApiMboDataListener listener) {
        addOnce(mboDataListeners, listener);
    }

    @Override
    public void addListener(Layer1ApiInstrumentListener listener) {
        addOnce(instrumentListeners, listener);
    }

    @Override
    public void addListener(Layer1ApiTradingListener listener) {
        addOnce(tradingListeners, listener);
    }

    @Override
    public void addListener(Layer1ApiAdminListener listener) {
        addOnce(adminListeners, listener);
    }

    /**
     * Passes one event to one listener. Subclasses guard the listeners they call.
     */
    protected void deliver(Runnable event) {
        // The default runs the event at once on the thread that delivered it, so a listener that
        // throws stops delivery to the listeners after it.
        event.run();
    }

    protected boolean acceptsTargetedMessage(Class<?> targetClass) {
        // The default refuses every targeted message, so a filtered layer passes one on only when
        // a subclass accepts its target class.
        return false;
    }

    // ------------ calls from above ------------

    @Override
    public void login(LoginData loginData) {
        // Calls from above are forwarded unchanged to whatever source is current at the time of
        // the call.
        source.login(loginData);
    }

    @Override
    public void subscribe(SubscribeInfo subscribeInfo) {
        source.subscribe(subscribeInfo);
    }

    @Override
    public void unsubscribe(String alias) {
        source.unsubscribe(alias);
    }

    @Override
    public void sendOrder(OrderSendParameters orderSendParameters) {
        // A refused order is only logged. The caller gets no exception and no listener is told
        // about it.
        if (tradingDisabled) {
            Log.warn("Order refused, trading is not allowed from this layer: " + orderSendParameters);
            return;
        }
        source.sendOrder(orderSendParameters);
    }

    @Override
    public void updateOrder(OrderUpdateParameters orderUpdateParameters) {
        // Checked the same way as sendOrder, so after disableTrading neither new orders nor
        // updates reach the source.
        if (tradingDisabled) {
            Log.warn("Order update refused, trading is not allowed from this layer: " + orderUpdateParameters);
            return;
        }
        source.updateOrder(orderUpdateParameters);
    }

    @Override
    public Object sendUserMessage(Object data) {
        // User messages and the queries below are not affected by disableTrading or filtering.
        return source.sendUserMessage(data);
    }

    @Override
    public Layer1ApiProviderSupportedFeatures getSupportedFeatures() {
        return source.getSupportedFeatures();
    }

    @Override
    public String formatPrice(String alias, double price) {
        return source.formatPrice(alias, price);
    }

    @Override
    public long getCurrentTime() {
        return source.getCurrentTime();
    }

    @Override
    public String getSource() {
        return source.getSource();
    }

    @Override
    public void close() {
        source.close();
    }

    // ------------ events from below ------------

    @Override
    public void onTrade(String alias, double price, int size, TradeInfo tradeInfo) {
        // Every event callback checks disposed first, so after dispose nothing is fanned out even
        // if the source still calls in.
        if (!disposed) {
            // Each data listener is called in list order, each through deliver so that subclasses
            // can guard it.
            dataListeners.forEach(l -> deliver(() -> l.onTrade(alias, price, size, tradeInfo)));
        }
    }

    @Override
    public void onDepth(String alias, boolean isBid, int price, int size) {
        if (!disposed) {
            dataListeners.forEach(l -> deliver(() -> l.onDepth(alias, isBid, price, size)));
        }
    }

    @Override
    public void onMarketMode(String alias, MarketMode marketMode) {
        if (!disposed) {
            dataListeners.forEach(l -> deliver(() -> l.onMarketMode(alias, marketMode)));
        }
    }

    @Override
    public void onMboSend(String alias, String orderId, boolean isBid, int price, int size) {
        if (!disposed) {
            // Market-by-order events go only to the listeners added as Layer1ApiMboDataListener.
            mboDataListeners.forEach(l -> deliver(() -> l.onMboSend(alias, orderId, isBid, price, size)));
        }
    }

    @Override
    public void onMboReplace(String alias, String orderId, int price, int size) {
        if (!disposed) {
            mboDataListeners.forEach(l -> deliver(() -> l.onMboReplace(alias, orderId, price, size)));
        }
    }

    @Override
    public void onMboCancel(String alias, String orderId) {
        if (!disposed) {
            mboDataListeners.forEach(l -> deliver(() -> l.onMboCancel(alias, orderId)));
        }
    }

    @Override
    public void onInstrumentAdded(String alias, InstrumentInfo instrumentInfo) {
        if (!disposed) {
            // Instrument events go only to the listeners added as Layer1ApiInstrumentListener.
            instrumentListeners.forEach(l -> deliver(() -> l.onInstrumentAdded(alias, instrumentInfo)));
        }
    }

    @Override
    public void onInstrumentRemoved(String alias) {
        if (!disposed) {
            instrumentListeners.forEach(l -> deliver(() -> l.onInstrumentRemoved(alias)));
        }
    }

    @Override
    public void onInstrumentNotFound(String symbol, String exchange, String type) {
        if (!disposed) {
            instrumentListeners.forEach(l -> deliver(() -> l.onInstrumentNotFound(symbol, exchange, type)));
        }
    }

    @Override
    public void onInstrumentAlreadySubscribed(String symbol, String exchange, String type) {
        if (!disposed) {
            instrumentListeners.forEach(l -> deliver(() -> l.onInstrumentAlreadySubscribed(symbol, exchange, type)));
        }
    }

    @Override
    public void onOrderUpdated(OrderInfoUpdate orderInfoUpdate) {
        if (!disposed) {
            // Order, execution, status and balance events go only to the trading listeners.
            tradingListeners.forEach(l -> deliver(() -> l.onOrderUpdated(orderInfoUpdate)));
        }
    }

    @Override
    public void onOrderExecuted(ExecutionInfo executionInfo) {
        if (!disposed) {
            tradingListeners.forEach(l -> deliver(() -> l.onOrderExecuted(executionInfo)));
        }
    }

    @Override
    public void onStatus(StatusInfo statusInfo) {
        if (!disposed) {
            tradingListeners.forEach(l -> deliver(() -> l.onStatus(statusInfo)));
        }
    }

    @Override
    public void onBalance(BalanceInfo balanceInfo) {
        if (!disposed) {
            tradingListeners.forEach(l -> deliver(() -> l.onBalance(balanceInfo)));
        }
    }

    @Override
    public void onLoginFailed(LoginFailedReason reason, String message) {
        if (!disposed) {
            // Login, connection and system text events go only to the admin listeners.
            adminListeners.forEach(l -> deliver(() -> l.onLoginFailed(reason, message)));
        }
    }

    @Override
    public void onLoginSuccessful() {
        if (!disposed) {
            adminListeners.forEach(l -> deliver(() -> l.onLoginSuccessful()));
        }
    }

    @Override
    public void onConnectionLost(DisconnectionReason reason, String message) {
        if (!disposed) {
            adminListeners.forEach(l -> deliver(() -> l.onConnectionLost(reason, message)));
        }
    }

    @Override
    public void onConnectionRestored() {
        if (!disposed) {
            adminListeners.forEach(l -> deliver(() -> l.onConnectionRestored()));
        }
    }

    @Override
    public void onSystemTextMessage(String message, SystemTextMessageType messageType) {
        if (!disposed) {
            adminListeners.forEach(l -> deliver(() -> l.onSystemTextMessage(message, messageType)));
        }
    }

    @Override
    public void onUserMessage(Object data) {
        // Checked before the filter, so a disposed layer drops a message before it is inspected.
        if (disposed) {
            return;
        }
        // The filter applies only in filtered mode and only to this message type. Any other user
        // message always passes.
        if (filtered && data instanceof UserMessageLayersChainCreatedTargeted) {
            UserMessageLayersChainCreatedTargeted message = (UserMessageLayersChainCreatedTargeted) data;
            // A message without a target passes even in filtered mode; only a targeted one is
            // checked against acceptsTargetedMessage.
            if (message.isTargeted() && !acceptsTargetedMessage(message.targetClass)) {
                return;
            }
        }
        // A message that passes goes to the admin listeners, as the other admin events do.
        adminListeners.forEach(l -> deliver(() -> l.onUserMessage(data)));
    }
}
