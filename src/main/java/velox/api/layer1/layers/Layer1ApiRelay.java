/*
 * Forms one link between a provider below and listeners above. Each request method forwards its
 * arguments to the wrapped provider unchanged. Each event callback loops over the matching
 * listener collection inherited from Layer1ApiBasicListenable and passes the same arguments on.
 * The relay keeps no state beyond the provider reference, so a subclass changes one call in one
 * direction by overriding it and calling super for the default.
 */
package velox.api.layer1.layers;

import velox.api.layer1.Layer1ApiAdminListener;
import velox.api.layer1.Layer1ApiBasicListenable;
import velox.api.layer1.Layer1ApiDataListener;
import velox.api.layer1.Layer1ApiFinishable;
import velox.api.layer1.Layer1ApiInstrumentListener;
import velox.api.layer1.Layer1ApiListener;
import velox.api.layer1.Layer1ApiMboDataListener;
import velox.api.layer1.Layer1ApiProvider;
import velox.api.layer1.Layer1ApiTradingListener;
import velox.api.layer1.common.ListenableHelper;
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

/**
 * A layer stacked on a provider. Requests pass down to the provider and the provider's events pass
 * up to the listeners added here; a subclass overrides what it changes and calls super for the
 * rest.
 */
public class Layer1ApiRelay extends Layer1ApiBasicListenable
        implements Layer1ApiProvider, Layer1ApiListener, Layer1ApiFinishable {

    /**
     * The next layer down. It is final, so a relay stays bound to one provider for its whole life.
     */
    protected final Layer1ApiProvider provider;

    public Layer1ApiRelay(Layer1ApiProvider provider) {
        this.provider = provider;
        // The provider field is set before this call, so request methods already have a target. If
        // the provider delivers an event during this call, a subclass's own fields are still
        // unset, because its constructor body has not run yet.
        ListenableHelper.addListeners(provider, this);
    }

    // Requests, passed down

    @Override
    public void login(LoginData loginData) {
        // Login, subscription and order requests are passed down without checks or copies; a null
        // argument reaches the provider as is.
        provider.login(loginData);
    }

    @Override
    public void subscribe(SubscribeInfo subscribeInfo) {
        provider.subscribe(subscribeInfo);
    }

    @Override
    public void unsubscribe(String alias) {
        provider.unsubscribe(alias);
    }

    @Override
    public void sendOrder(OrderSendParameters orderSendParameters) {
        provider.sendOrder(orderSendParameters);
    }

    @Override
    public void updateOrder(OrderUpdateParameters orderUpdateParameters) {
        provider.updateOrder(orderUpdateParameters);
    }

    @Override
    public Object sendUserMessage(Object data) {
        // Returns the provider's reply unchanged. The echo layer overrides this to answer its own
        // message types and calls super only for the rest.
        return provider.sendUserMessage(data);
    }

    @Override
    public Layer1ApiProviderSupportedFeatures getSupportedFeatures() {
        return provider.getSupportedFeatures();
    }

    @Override
    public String formatPrice(String alias, double price) {
        return provider.formatPrice(alias, price);
    }

    @Override
    public long getCurrentTime() {
        // Time, source and price formatting come from the bottom of the chain, with each layer
        // asking the next.
        return provider.getCurrentTime();
    }

    @Override
    public String getSource() {
        return provider.getSource();
    }

    @Override
    public void close() {
        // Closing passes straight down, so closing the top relay closes each layer below it whose
        // close calls super.
        provider.close();
    }

    /**
     * Holds nothing to release: the provider offers no way to remove a listener, and on unload
     * the loader disposes the adapter this relay listens to, so no event reaches it afterwards. A
     * subclass that holds more overrides this.
     */
    @Override
    public void finish() {
    }

    // Events, passed up

    @Override
    public void onTrade(String alias, double price, int size, TradeInfo tradeInfo) {
        // Listeners are called in the collection's iteration order on the caller's thread. An
        // exception from one ends the loop, so listeners after it miss that event.
        for (Layer1ApiDataListener listener : dataListeners) {
            listener.onTrade(alias, price, size, tradeInfo);
        }
    }

    @Override
    public void onDepth(String alias, boolean isBid, int price, int size) {
        // Depth is relayed one price level at a time, as the provider sends it; nothing here
        // aggregates or filters it.
        for (Layer1ApiDataListener listener : dataListeners) {
            listener.onDepth(alias, isBid, price, size);
        }
    }

    @Override
    public void onMarketMode(String alias, MarketMode marketMode) {
        for (Layer1ApiDataListener listener : dataListeners) {
            listener.onMarketMode(alias, marketMode);
        }
    }

    @Override
    public void onMboSend(String alias, String orderId, boolean isBid, int price, int size) {
        // MBO callbacks go only to mboDataListeners, not to the dataListeners used for trades and
        // depth.
        for (Layer1ApiMboDataListener listener : mboDataListeners) {
            listener.onMboSend(alias, orderId, isBid, price, size);
        }
    }

    @Override
    public void onMboReplace(String alias, String orderId, int price, int size) {
        for (Layer1ApiMboDataListener listener : mboDataListeners) {
            listener.onMboReplace(alias, orderId, price, size);
        }
    }

    @Override
    public void onMboCancel(String alias, String orderId) {
        for (Layer1ApiMboDataListener listener : mboDataListeners) {
            listener.onMboCancel(alias, orderId);
        }
    }

    @Override
    public void onInstrumentAdded(String alias, InstrumentInfo instrumentInfo) {
        for (Layer1ApiInstrumentListener listener : instrumentListeners) {
            listener.onInstrumentAdded(alias, instrumentInfo);
        }
    }

    @Override
    public void onInstrumentRemoved(String alias) {
        for (Layer1ApiInstrumentListener listener : instrumentListeners) {
            listener.onInstrumentRemoved(alias);
        }
    }

    @Override
    public void onInstrumentNotFound(String symbol, String exchange, String type) {
        for (Layer1ApiInstrumentListener listener : instrumentListeners) {
            listener.onInstrumentNotFound(symbol, exchange, type);
        }
    }

    @Override
    public void onInstrumentAlreadySubscribed(String symbol, String exchange, String type) {
        for (Layer1ApiInstrumentListener listener : instrumentListeners) {
            listener.onInstrumentAlreadySubscribed(symbol, exchange, type);
        }
    }

    @Override
    public void onOrderUpdated(OrderInfoUpdate orderInfoUpdate) {
        // Order updates, executions, status and balance reach tradingListeners as the provider's
        // own objects, not copies.
        for (Layer1ApiTradingListener listener : tradingListeners) {
            listener.onOrderUpdated(orderInfoUpdate);
        }
    }

    @Override
    public void onOrderExecuted(ExecutionInfo executionInfo) {
        for (Layer1ApiTradingListener listener : tradingListeners) {
            listener.onOrderExecuted(executionInfo);
        }
    }

    @Override
    public void onStatus(StatusInfo statusInfo) {
        for (Layer1ApiTradingListener listener : tradingListeners) {
            listener.onStatus(statusInfo);
        }
    }

    @Override
    public void onBalance(BalanceInfo balanceInfo) {
        for (Layer1ApiTradingListener listener : tradingListeners) {
            listener.onBalance(balanceInfo);
        }
    }

    @Override
    public void onLoginFailed(LoginFailedReason reason, String message) {
        // Login, connection and message events go to adminListeners.
        for (Layer1ApiAdminListener listener : adminListeners) {
            listener.onLoginFailed(reason, message);
        }
    }

    @Override
    public void onLoginSuccessful() {
        for (Layer1ApiAdminListener listener : adminListeners) {
            listener.onLoginSuccessful();
        }
    }

    @Override
    public void onConnectionLost(DisconnectionReason reason, String message) {
        for (Layer1ApiAdminListener listener : adminListeners) {
            listener.onConnectionLost(reason, message);
        }
    }

    @Override
    public void onConnectionRestored() {
        for (Layer1ApiAdminListener listener : adminListeners) {
            listener.onConnectionRestored();
        }
    }

    @Override
    public void onSystemTextMessage(String message, SystemTextMessageType messageType) {
        for (Layer1ApiAdminListener listener : adminListeners) {
            listener.onSystemTextMessage(message, messageType);
        }
    }

    @Override
    public void onUserMessage(Object data) {
        // The echo layer also calls onUserMessage to send a message back up. Every admin listener
        // receives the same untyped instance.
        for (Layer1ApiAdminListener listener : adminListeners) {
            listener.onUserMessage(data);
        }
    }
}
