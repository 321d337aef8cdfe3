/*
 * Runs trading through a simulated broker instead of passing it to the provider below. Send and
 * update requests become simulated orders handed to the BrokerSimulator, while trades and depth
 * from upstream give it prices and book sizes. Events meant for downstream leave through
 * dispatchOrderInfoUpdate and dispatchExecutionInfo, which call the parent directly so they are
 * not fed to the broker again. The per-alias InstrumentTracker entries made in onInstrumentAdded
 * hold tick size and last price. Order requests for aliases not yet added are logged and dropped.
 */
package velox.bookmap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import velox.api.layer1.Layer1ApiProvider;
import velox.api.layer1.common.Log;
import velox.api.layer1.data.ExecutionInfo;
import velox.api.layer1.data.InstrumentInfo;
import velox.api.layer1.data.Layer1ApiProviderSupportedFeatures;
import velox.api.layer1.data.Layer1ApiProviderSupportedFeaturesBuilder;
import velox.api.layer1.data.OcoOrderSendParameters;
import velox.api.layer1.data.OrderCancelParameters;
import velox.api.layer1.data.OrderDuration;
import velox.api.layer1.data.OrderInfoUpdate;
import velox.api.layer1.data.OrderMoveParameters;
import velox.api.layer1.data.OrderResizeParameters;
import velox.api.layer1.data.OrderSendParameters;
import velox.api.layer1.data.OrderStatus;
import velox.api.layer1.data.OrderType;
import velox.api.layer1.data.OrderUpdateParameters;
import velox.api.layer1.data.SimpleOrderSendParameters;
import velox.api.layer1.data.TradeInfo;
import velox.api.layer1.layers.Layer1ApiInjectorRelay;
import velox.common.Utils;

public class BrokerSimRelay extends Layer1ApiInjectorRelay{
    
    private BrokerSimulator broker;
    
    /**
     * Keyed by alias; onTrade uses it to decide whether the broker sees a trade at all.
     */
    private Map<String, InstrumentInfo> instrumentInfos = new HashMap<>();
    
    /**
     * Concurrent and keyed by alias; each tracker's tickSize turns tick prices into lastPrice,
     * which trades and rewind snapshots both update.
     */
    public final ConcurrentHashMap<String, InstrumentTracker> instrumentStates = new ConcurrentHashMap<>();
    
    /**
     * Maps external order ids to the simulator's integer ids and gives out a new id for each
     * simulated order.
     */
    private final IdSource idMapper;

    public BrokerSimRelay(Layer1ApiProvider provider, BrokerSimulator broker, IdSource idMapper) {
        super(provider);
        this.broker = broker;
        this.idMapper = idMapper;
        // Registers this relay with the broker as its sink.
        broker.setSink(this);
    }
    
    @Override
    public void onUserMessage(Object data) {
        
        // An exact class match, so subclasses of AggregationRewindMessage skip this branch. The
        // broker loads the snapshot, then each known alias gets its last price as ticks times tick
        // size, e.g. 4012 × 0.25 = 1003.0. The message is still forwarded afterwards.
        if(data.getClass() == AggregationRewindMessage.class) {
            AggregationRewindMessage message = (AggregationRewindMessage) data;
            if(broker != null) {
                broker.loadSnapshot(message);
                for(Map.Entry<String, Double> entry : message.valuesByKey.entrySet()) {
                    InstrumentTracker instrumentState = instrumentStates.get(entry.getKey());
                    if(instrumentState != null)
                        instrumentState.pnlData.lastPrice = entry.getValue() * instrumentState.tickSize;
                }
            }
        } else if(data instanceof OrderInfoUpdate) {
            OrderInfoUpdate update = (OrderInfoUpdate)data;
            // The broker gets undispatched OrderUpdateEvent messages, and only dispatched ones
            // continue downstream, so any other OrderInfoUpdate sent as a user message stops here.
            sendOrderUpdateToBroker((OrderInfoUpdate)data);
            if(update instanceof OrderUpdateEvent && ((OrderUpdateEvent)update).dispatched )
                super.onUserMessage(data);
            return;
        } else if(data instanceof ExecutionInfo) {
            ExecutionInfo info = (ExecutionInfo)data;
            // Same rule as for order updates: the broker gets undispatched ExecutionEvent messages
            // and only dispatched ones are forwarded.
            sendExecutionToBroker((ExecutionInfo)data);
            if(info instanceof ExecutionEvent && ((ExecutionEvent)info).dispatched )
                super.onUserMessage(data);
            return;
        } else if(data.getClass() == FlagMessage.class) {
            FlagMessage message = (FlagMessage) data;
            // The import flag is consumed here and never forwarded.
            if(broker != null)
                broker.setOngoingImport(message.flag);
            return;
        }
        super.onUserMessage(data);
    }

    @Override
    public Object sendUserMessage(Object data) {
        if (data instanceof PainterSettings) {
            if (broker != null) {
                // Painter settings are consumed when a broker exists; otherwise they go upstream
                // like any other message.
                broker.setContext((PainterSettings) data);
                return null;
            }
        }
        else if(data instanceof AliasProviderMessage.FeaturesByAlias || data instanceof AliasProviderMessage.FeaturesByType) {
            // Whoever answers the request, the simulated trading features are reported.
            return enableSimFeatures((Layer1ApiProviderSupportedFeatures) super.sendUserMessage(data));
        }
            
        return super.sendUserMessage(data);
    }

    @Override
    public void onOrderUpdated(OrderInfoUpdate orderInfoUpdate) { 
        // The broker sees the update before the chain below does.
        sendOrderUpdateToBroker(orderInfoUpdate);
        super.onOrderUpdated(orderInfoUpdate);
    }

    private void sendOrderUpdateToBroker(OrderInfoUpdate orderInfoUpdate) {
        // Plain OrderInfoUpdate objects and events already marked dispatched are ignored, so a
        // dispatched event is never handed back to the broker.
        if(orderInfoUpdate instanceof OrderUpdateEvent) {
            if(!((OrderUpdateEvent)orderInfoUpdate).dispatched)
                broker.onOrderUpdate(orderInfoUpdate);
        }
    }

    @Override
    public void onInstrumentAdded(String alias, InstrumentInfo instrumentInfo) {
        instrumentInfos.put(alias, instrumentInfo);

        // A new tracker replaces any earlier one for the alias. Its tickSize comes from pips, the
        // same factor onTrade uses for broker prices.
        InstrumentTracker instrumentState = new OverridingTracker(alias, instrumentInfo);
        instrumentState.multiplier = instrumentInfo.multiplier;
        instrumentState.tickSize = instrumentInfo.pips;
        instrumentState.symbol = instrumentState.account;
        instrumentState.type = instrumentInfo.type;
        instrumentStates.put(alias, instrumentState);

        super.onInstrumentAdded(alias, instrumentInfo);
    }
    
    /**
     * Calls the parent directly and skips this class's overrides, so the update goes downstream
     * without passing through sendOrderUpdateToBroker again. userMessage chooses between the
     * user-message and order-update channels.
     */
    public void dispatchOrderInfoUpdate(OrderInfoUpdate data, boolean userMessage) {
        if(userMessage)
            super.onUserMessage(data);
        else
            super.onOrderUpdated(data);
    }
    
    @Override
    public void onOrderExecuted(ExecutionInfo executionInfo) {
        sendExecutionToBroker(executionInfo);
        super.onOrderExecuted(executionInfo);
    }

    public void sendExecutionToBroker(ExecutionInfo executionInfo) {
        if(executionInfo instanceof ExecutionEvent) {
            if(!((ExecutionEvent)executionInfo).dispatched)
                broker.onExecution(executionInfo);
        }
    }
    
    /**
     * The execution counterpart of dispatchOrderInfoUpdate, with the same bypass of the overrides.
     */
    public void dispatchExecutionInfo(ExecutionInfo data, boolean userMessage) {
        if(userMessage)
            super.onUserMessage(data);
        else
            super.onOrderExecuted(data);
    }
    
    @Override
    public void sendOrder(OrderSendParameters parameters) {
        // Never forwarded upstream; processing is queued through the injector relay's inject call.
        inject(() -> processSendOrder(parameters));
    }

    private void processSendOrder(OrderSendParameters parameters) {
        // An exact class test for OCO. Every leg is looked up under the first leg's alias, and
        // each leg gets its own internal id.
        if(parameters.getClass() == OcoOrderSendParameters.class) {
            OcoOrderSendParameters oco = (OcoOrderSendParameters)parameters;
            
            InstrumentTracker instrumentState = instrumentStates.get(oco.orders.get(0).alias);
            
            if(instrumentState != null) {
                ArrayList<Order> orders = new ArrayList<>();
                for(SimpleOrderSendParameters parameter : oco.orders) {
                    Order order = createSimOrder(
                            parameter.clientId, parameter.isBuy, 
                            parameter.limitPrice, parameter.stopPrice, 
                            parameter.size, parameter.duration, instrumentState);
                    orders.add(order);
                }
                
                boolean parentOrdersDispatched = false;
                
                // Each leg is placed with the other legs as its siblings. The flag argument stays
                // true until a placed leg comes back CANCELLED. For example, with legs A and B, if
                // A is cancelled on placement, B is placed with false.
                for(Order order : orders) {
                    ArrayList<Order> list = new ArrayList<>(orders);
                    list.remove(order);
                    broker.placeOrder(order, -1, null, null, 0, list.toArray(new Order[0]), !parentOrdersDispatched, null);
                    if(order.getStatus() == OrderStatus.CANCELLED)
                        parentOrdersDispatched = true;
                }
            } else {
                Log.info("Broker sim send order: unknown alias " + oco.orders.get(0).alias);
            }

        }
        else if(parameters instanceof SimpleOrderSendParameters) {
            SimpleOrderSendParameters simpleOrderSendParameters = (SimpleOrderSendParameters)parameters;

            InstrumentTracker instrumentState = instrumentStates.get(simpleOrderSendParameters.alias);
            
            if(instrumentState != null) {

                Order order = createSimOrder(
                        simpleOrderSendParameters.clientId, simpleOrderSendParameters.isBuy, 
                        simpleOrderSendParameters.limitPrice, simpleOrderSendParameters.stopPrice, 
                        simpleOrderSendParameters.size, simpleOrderSendParameters.duration, instrumentState);
                // Zero offsets mean no bracket. When either offset is set, a zero on the other
                // side becomes null, e.g. takeProfitOffset 8 with stopLossOffset 0 passes 8 and
                // null.
                if(simpleOrderSendParameters.stopLossOffset == 0 && simpleOrderSendParameters.takeProfitOffset == 0)
                    broker.placeOrder(order, simpleOrderSendParameters.trailingStep, null, null, 0, null,null);
                else
                    broker.placeOrder(order, simpleOrderSendParameters.trailingStep, 
                            simpleOrderSendParameters.takeProfitOffset == 0 ? null : simpleOrderSendParameters.takeProfitOffset, 
                            simpleOrderSendParameters.stopLossOffset == 0 ? null : simpleOrderSendParameters.stopLossOffset, 
                            simpleOrderSendParameters.stopLossTrailingStep,null,null);
            } else {
                Log.info("Broker sim send order: unknown alias " + simpleOrderSendParameters.alias);
            }
        }
    }
    
    @Override
    public void updateOrder(OrderUpdateParameters parameters) {
        inject(() -> processUpdateOrder(parameters));
    }

    private void processUpdateOrder(OrderUpdateParameters parameters) {
        // Requests are keyed by the external order id. Ids the mapper doesn't know are logged and
        // dropped, whatever the request type, and update types other than cancel, move and resize
        // do nothing.
        Integer id = idMapper.getInternalId(parameters.orderId);
        if(id != null) {
            if(parameters instanceof OrderCancelParameters) {
                broker.cancelOrder(id, null);
            } else if(parameters instanceof OrderMoveParameters) {
                OrderMoveParameters moveParameters = (OrderMoveParameters)parameters;
                broker.updateOrderPrice(id, moveParameters.limitPrice, moveParameters.stopPrice, null);
            } else if(parameters instanceof OrderResizeParameters) {
                OrderResizeParameters resizeParameters = (OrderResizeParameters)parameters;
                broker.modifyOrder(id, null, resizeParameters.size, null);
            }
        } else {
            Log.info("Broker sim cancel order: unknown id " + parameters.orderId);
        }
    }

    private Order createSimOrder(String alias, boolean isBuy, double limit, double stop, int size,OrderDuration duration, InstrumentTracker instrumentState) {
        // Each call draws the next id from idMapper, so each OCO leg and each simple order gets a
        // new one.
        return Utils.createOrder(alias, idMapper.nextId(), isBuy, limit, stop, size, duration, instrumentState);
    }
    
    @Override
    public void onTrade(String alias, double price, int size, TradeInfo tradeInfo) {
        
        // Trades for aliases that were never added still go downstream but never reach the broker.
        InstrumentInfo instrumentInfo = instrumentInfos.get(alias);
        if(instrumentInfo != null) {
            InstrumentTracker instrumentTracker = instrumentStates.get(alias);
            if(instrumentTracker != null)
                instrumentTracker.pnlData.lastPrice = price * instrumentTracker.tickSize;
            else
                Log.info("Broker sim on trade: unknown alias for instrument " + alias);
            // Trade prices arrive in ticks and the broker receives them scaled. Example: 4012 ×
            // pips 0.25 = 1003.0. The last price is set first, so stops trigger on this trade.
            broker.onMarketPrice(alias, price * instrumentInfo.pips, size);
        } else 
            Log.info("Broker sim on trade: unknown alias " + alias);

        super.onTrade(alias, price, size, tradeInfo);
    }

    @Override
    public void onDepth(String alias, boolean isBid, int price, int size) {
        // Depth goes to the broker in raw ticks, unlike trade prices, before it goes downstream.
        broker.setBookSize(alias, isBid, price, size);
        super.onDepth(alias, isBid, price, size);
    }
    
    @Override
    public Layer1ApiProviderSupportedFeatures getSupportedFeatures() {
        // Whatever the provider below reports, trading support is switched on here.
        return enableSimFeatures(super.getSupportedFeatures());
    }

    private Layer1ApiProviderSupportedFeatures enableSimFeatures(Layer1ApiProviderSupportedFeatures supportedFeatures) {
        // A null from below stays null instead of becoming a feature set.
        if (supportedFeatures == null)
            return null;
        
        Layer1ApiProviderSupportedFeaturesBuilder builder = supportedFeatures.toBuilder();
        builder.setTrading(true);
        builder.setOco(true);
        builder.setOso(true);
        builder.setTrailingStopsAsIndependentOrders(true);
        builder.setTrailingStopsAsBracketChildren(true);
        builder.setBrackets(true);
        // Replaces the provider's lists: durations become exactly GTC, FOK and IOC, and stop order
        // types become MKT and LMT.
        builder.setSupportedOrderDurations(Arrays.asList(
                OrderDuration.GTC, 
                OrderDuration.FOK, 
                OrderDuration.IOC));
        builder.setSupportedStopOrders(Arrays.asList(
                OrderType.MKT,
                OrderType.LMT));
        builder.setNegativeStopLimitOffset(true);
        
        supportedFeatures = builder.build();
        return supportedFeatures;
    }
}
