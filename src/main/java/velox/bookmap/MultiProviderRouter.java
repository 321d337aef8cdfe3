/*
 * Sits between several providers and later layers and gates traffic by provider. The provider
 * named in the latest ProviderSelectorMessage becomes current, and status, balance and order
 * updates are attributed to it. Each order id remembers the provider that was current when its
 * update arrived. Incoming events pass only when incomingFilter returns false for their provider,
 * and order modifications only when outgoingFilter returns false for the order's recorded
 * provider. New orders pass only when outgoingFilter did not block the instrument's provider at
 * onInstrumentAdded, which must come before sendOrder for that alias.
 */
package velox.bookmap;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import velox.api.layer1.Layer1ApiProvider;
import velox.api.layer1.data.BalanceInfo;
import velox.api.layer1.data.ExecutionInfo;
import velox.api.layer1.data.InstrumentInfo;
import velox.api.layer1.data.OcoOrderSendParameters;
import velox.api.layer1.data.OrderInfoUpdate;
import velox.api.layer1.data.OrderSendParameters;
import velox.api.layer1.data.OrderUpdateParameters;
import velox.api.layer1.data.OsoOrderSendParameters;
import velox.api.layer1.data.ProviderType;
import velox.api.layer1.data.SimpleOrderSendParameters;
import velox.api.layer1.data.StatusInfo;
import velox.api.layer1.layers.Layer1ApiRelay;
import velox.api.layer1.providers.data.ProviderSelectorMessage;

/**
 * Routes messages from/to multiple providers. Status, balance and order updates are attributed
 * to the latest selected provider.
 */
public class MultiProviderRouter extends Layer1ApiRelay {
    /**
     * Returns true for providers whose incoming updates should be ignored
     */
    private final Function<ProviderType, Boolean> incomingFilter;

    /**
     * Returns true for providers on which it is prohibited to modify and send orders
     */
    private final Function<ProviderType, Boolean> outgoingFilter;

    /**
     * Per alias, outgoingFilter's result for the instrument's provider; true means sendOrder drops
     * orders for it.
     */
    private Map<String, Boolean> instrumentEnabled = new HashMap<String, Boolean>();

    /**
     * Provider recorded for each order id at its latest onOrderUpdated.
     */
    private Map<String, ProviderType> orderProviders = new HashMap<String, ProviderType>();

    /**
     * The provider with which we are currently communicating
     */
    private ProviderType currentProvider = null;

    public MultiProviderRouter(
        Layer1ApiProvider provider,
        Function<ProviderType, Boolean> incomingFilter,
        Function<ProviderType, Boolean> outgoingFilter
    ) {
        super(provider);
        this.incomingFilter = incomingFilter;
        this.outgoingFilter = outgoingFilter;
    }

    /**
     * Checks that all orders of an OCO/OSO order are on the same instrument.
     */
    @Override
    public void sendOrder(OrderSendParameters orderSendParameters) {
        String alias;
        // Exact class comparison, so subclasses of these types go to the branches below instead.
        if (orderSendParameters.getClass() == OcoOrderSendParameters.class || orderSendParameters.getClass() == OsoOrderSendParameters.class) {
            List<SimpleOrderSendParameters> list = orderSendParameters.getClass() == OcoOrderSendParameters.class
                    ? ((OcoOrderSendParameters) orderSendParameters).orders
                    : ((OsoOrderSendParameters) orderSendParameters).orders;

            // The first order's alias stands for the whole group; an empty list fails here with
            // IndexOutOfBoundsException.
            alias = list.get(0).alias;
            if (!list.stream().allMatch(o -> o.alias.equals(alias))) {
                throw new RuntimeException("OCO/OSO with orders on different instruments not supported");
            }
        } else if (orderSendParameters instanceof SimpleOrderSendParameters) {
            alias = ((SimpleOrderSendParameters) orderSendParameters).alias;
        } else {
            throw new RuntimeException("Order types not supported by multiplatform provider");
        }

        // Unboxing a missing entry throws NullPointerException, so an order for an alias that was
        // never added fails here.
        if (!instrumentEnabled.get(alias)) {
            super.sendOrder(orderSendParameters);
        }
    }

    @Override
    public void updateOrder(OrderUpdateParameters orderUpdateParameters) {
        // An order never seen in onOrderUpdated yields null, which is passed to the filter as it
        // is.
        ProviderType sourceProvider = orderProviders.get(orderUpdateParameters.orderId);
        if (!outgoingFilter.apply(sourceProvider)) {
            super.updateOrder(orderUpdateParameters);
        }
    }

    @Override
    public void onOrderUpdated(OrderInfoUpdate orderInfoUpdate) {
        // Recorded before filtering, so even suppressed orders keep their provider for later
        // modifications and executions.
        orderProviders.put(orderInfoUpdate.orderId, currentProvider);
        if (!incomingFilter.apply(currentProvider)) {
            super.onOrderUpdated(orderInfoUpdate);
        }
    }

    @Override
    public void onOrderExecuted(ExecutionInfo executionInfo) {
        ProviderType sourceProvider = orderProviders.get(executionInfo.orderId);
        if (!incomingFilter.apply(sourceProvider)) {
            super.onOrderExecuted(executionInfo);
        }
    }

    @Override
    public void onStatus(StatusInfo statusInfo) {
        if (!incomingFilter.apply(currentProvider)) {
            super.onStatus(statusInfo);
        }
    }

    @Override
    public void onBalance(BalanceInfo balanceInfo) {
        if (!incomingFilter.apply(currentProvider)) {
            super.onBalance(balanceInfo);
        }
    }

    @Override
    public void onUserMessage(Object data) {
        // Exact class match; the message is forwarded either way.
        if (data.getClass() == ProviderSelectorMessage.class) {
            this.currentProvider = ((ProviderSelectorMessage) data).sourceProviderType;
        }
        super.onUserMessage(data);
    }

    @Override
    public void onInstrumentAdded(String symbol, InstrumentInfo i) {
        ProviderType providerType = AliasProviderMessage.resolveProvider(i.type);
        instrumentEnabled.put(symbol, this.outgoingFilter.apply(providerType));
        super.onInstrumentAdded(symbol, i);
    }
}
