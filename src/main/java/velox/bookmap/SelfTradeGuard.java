/*
 * Blocks limit orders and limit-order moves that would cross the account's own working orders on
 * the same instrument. onOrderUpdated learns working limit prices and stores them per instrument
 * as whole-pip levels, using pip sizes from onInstrumentAdded. sendOrder and updateOrder compare
 * the requested price with the opposite side's levels under one shared lock. A rejected send is
 * answered upstream with a synthetic pending-then-rejected order update instead of being
 * forwarded, while a rejected move is dropped. setOrderTracker must be called before the first
 * send or update.
 */
package velox.bookmap;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import velox.api.layer1.Layer1ApiProvider;
import velox.api.layer1.common.Log;
import velox.api.layer1.data.InstrumentInfo;
import velox.api.layer1.data.OcoOrderSendParameters;
import velox.api.layer1.data.OrderInfoUpdate;
import velox.api.layer1.data.OrderMoveParameters;
import velox.api.layer1.data.OrderSendParameters;
import velox.api.layer1.data.OrderStatus;
import velox.api.layer1.data.OrderType;
import velox.api.layer1.data.OrderUpdateParameters;
import velox.api.layer1.data.SimpleOrderSendParameters;
import velox.api.layer1.layers.Layer1ApiRelay;

public class SelfTradeGuard extends Layer1ApiRelay {

    /**
     * Working limit levels of one instrument, keyed by order id with the price in whole pips; buys
     * and sells are kept apart so a check scans only the side it could trade against.
     */
    static class PriceLevels {
        private Map<String, Integer> buyPrices = new HashMap<>();
        private Map<String, Integer> sellPrices = new HashMap<>();

        private PriceLevels() {}
    }

    /**
     * Guards all five maps below; every read and write of them happens inside a synchronized block
     * on this object.
     */
    private Object lock = new Object();
    private Map<String, Double> pipSizes = new HashMap<>();
    /**
     * Order id to instrument alias and to side, filled for working limit orders so that a move
     * request, which carries only the order id, can be checked.
     */
    private Map<String, String> orderAliases = new HashMap<>();
    private Map<String, Boolean> orderIsBuy = new HashMap<>();
    private Map<String, PriceLevels> levelsByAlias = new HashMap<>();
    private LastOrderTracker orderTracker;

    public SelfTradeGuard(Layer1ApiProvider provider) {
        super(provider);
    }

    public void setOrderTracker(LastOrderTracker orderTracker) {
        this.orderTracker = orderTracker;
    }

    @Override
    public void sendOrder(OrderSendParameters orderSendParameters_) {
        OrderInfoUpdate rejectCandidate = null;

        // Requests whose parameters are the very instance the tracker last recorded skip the check
        // and are forwarded as they are.
        if(!orderTracker.isLastSendParameters(orderSendParameters_)) {
            synchronized (lock) {
                if(orderSendParameters_ instanceof SimpleOrderSendParameters) {
                    if(rejectIfSelfTrade((SimpleOrderSendParameters)orderSendParameters_)) {
                        rejectCandidate = toOrderInfoUpdate((SimpleOrderSendParameters) orderSendParameters_);
                    }
                } else if(orderSendParameters_ instanceof OcoOrderSendParameters) {
                    // Every OCO leg is checked; if any leg would self-trade, the whole group is
                    // rejected, and the synthetic rejection describes the last failing leg.
                    for(SimpleOrderSendParameters params: (List<SimpleOrderSendParameters>) (List) ((OcoOrderSendParameters)orderSendParameters_).orders) {
                        if(rejectIfSelfTrade(params)) {
                            rejectCandidate = toOrderInfoUpdate(params);
                        }
                    }
                }
            }
        }

        if(rejectCandidate == null) {
            super.sendOrder(orderSendParameters_);
            return;
        }

        // Two updates are sent, pending first and then rejected, so listeners above see the order
        // appear and then fail although it never reached the provider.
        OrderInfoUpdate pending = rejectCandidate.toBuilder().setStatus(OrderStatus.PENDING_SUBMIT).build();
        OrderInfoUpdate rejected = rejectCandidate.toBuilder().setStatus(OrderStatus.REJECTED).build();

        // Calling super sends these straight upward, bypassing this class's own onOrderUpdated, so
        // the rejected order is never stored as a level.
        super.onOrderUpdated(pending);
        super.onOrderUpdated(rejected);
    }

    private boolean rejectIfSelfTrade(SimpleOrderSendParameters parameters) {
        // Only plain limit orders are checked: a missing limit price or any stop price, stop-limit
        // included, lets the order through.
        if(Double.isNaN(parameters.limitPrice) || !Double.isNaN(parameters.stopPrice)) return false;

        PriceLevels priceLevels = getLevels(parameters.alias);
        Double pipSize = pipSizes.get(parameters.alias);
        if(pipSize == null) {
            // Without a pip size the price can't be converted to a level, so the order is allowed
            // rather than blocked.
            Log.info("Can't find pips for " + parameters.alias);
            return false;
        }

        // Example: limit 100.25 with pip 0.25 gives 401; rounding absorbs floating error such as
        // 100.2499999.
        Integer intPrice = (int) Math.round(parameters.limitPrice / pipSize);

        if(!isPriceAllowed(intPrice, priceLevels, parameters.isBuy)) {
            Log.warn("Self trading order send with price " + parameters.limitPrice + " rejected");
            return true;
        }

        return false;
    }

    /**
     * Builds the order description for the synthetic rejection from the request fields, using the
     * client id as identifier, zero filled, no average price and the current time; callers then
     * set the status.
     */
    private OrderInfoUpdate toOrderInfoUpdate(SimpleOrderSendParameters parameters) {
        return new OrderInfoUpdate(
                parameters.alias,
                parameters.clientId,
                parameters.isBuy,
                OrderType.getTypeFromPrices(parameters.stopPrice,parameters.limitPrice),
                parameters.clientId,
                parameters.doNotIncrease,
                0,
                false,
                parameters.size,
                false,
                Double.NaN,
                false,
                parameters.duration,
                false,
                OrderStatus.PENDING_SUBMIT,
                false,
                parameters.limitPrice,
                false,
                parameters.stopPrice,
                false,
                false,
                false,
                getCurrentTime(),
                false
        );
    }

    @Override
    public void updateOrder(OrderUpdateParameters parameters) {
        boolean reject = false;

        if(!orderTracker.isLastUpdateParameters(parameters)) {
            synchronized (lock) {
                // Only price moves are checked; any other kind of update is forwarded untouched.
                if(parameters instanceof OrderMoveParameters) {
                    OrderMoveParameters moveParameters = (OrderMoveParameters)parameters;

                    String alias = orderAliases.get(moveParameters.orderId);
                    Double pipSize = pipSizes.get(alias);
                    Boolean isBuy = orderIsBuy.get(moveParameters.orderId);
                    // An order this guard never saw working, or whose instrument has no pip size,
                    // can't be checked and is moved without one.
                    if(pipSize != null && alias != null && isBuy != null) {
                        int intPrice = (int) Math.round(moveParameters.limitPrice / pipSize);
                        PriceLevels priceLevels = getLevels(alias);

                        if(!isPriceAllowed(intPrice, priceLevels, isBuy)) {
                            Log.warn("Self trading order modification to price " + moveParameters.limitPrice + " rejected");
                            reject = true;
                        }
                    }
                }
            }
        }

        if(!reject) {
            super.updateOrder(parameters);
        }
    }

    /**
     * A buy is refused if its pip price is at or above any working sell level, and a sell if it is
     * at or below any working buy level. Example: a working sell at 401 rejects a buy at 401 or
     * 402 but allows 400.
     */
    private boolean isPriceAllowed(Integer intPrice, PriceLevels priceLevels, boolean isBuy) {

        Map<String, Integer> levelsMapping = isBuy ? priceLevels.sellPrices : priceLevels.buyPrices;
        for(Integer level: levelsMapping.values()) {
            if (isBuy && intPrice >= level) {
                return false;
            }
            if (!isBuy && intPrice <= level) {
                return false;
            }
        }

        return true;
    }

    @Override
    public void onOrderUpdated(OrderInfoUpdate orderInfoUpdate) {
        synchronized (lock) {
            // Only limit updates with a price touch the levels; stop and market updates are
            // forwarded with nothing recorded or removed.
            if (orderInfoUpdate.type == OrderType.LMT && !Double.isNaN(orderInfoUpdate.limitPrice)) {
                PriceLevels priceLevels = getLevels(orderInfoUpdate.instrumentAlias);

                Double pipSize = pipSizes.get(orderInfoUpdate.instrumentAlias);

                if(pipSize != null) {
                    int intPrice = (int) Math.round(orderInfoUpdate.limitPrice / pipSize);
                    Map<String, Integer> levelsMapping = orderInfoUpdate.isBuy ? priceLevels.buyPrices : priceLevels.sellPrices;

                    // A working order with size left is stored or re-priced under its id; any
                    // other status, or no size left, drops it from all three order maps, which
                    // covers fills, cancels and rejects alike.
                    if (orderInfoUpdate.status == OrderStatus.WORKING && orderInfoUpdate.unfilled != 0) {
                        orderAliases.put(orderInfoUpdate.orderId, orderInfoUpdate.instrumentAlias);
                        orderIsBuy.put(orderInfoUpdate.orderId, orderInfoUpdate.isBuy);
                        levelsMapping.put(orderInfoUpdate.orderId, intPrice);
                    } else {
                        levelsMapping.remove(orderInfoUpdate.orderId);
                        orderAliases.remove(orderInfoUpdate.orderId);
                        orderIsBuy.remove(orderInfoUpdate.orderId);
                    }
                }
            }
        }
        // Forwarded outside the lock, so listeners above run while it is not held.
        super.onOrderUpdated(orderInfoUpdate);
    }

    /**
     * Creates the per-instrument entry on first use; every caller already holds the lock.
     */
    private PriceLevels getLevels(String alias) {
        PriceLevels priceLevels = levelsByAlias.get(alias);
        if(priceLevels == null) {
            priceLevels = new PriceLevels();
            levelsByAlias.put(alias, priceLevels);
        }
        return priceLevels;
    }

    @Override
    public void onUserMessage(Object data) {
        if(data instanceof AggregationRewindMessage) {
            // Clear tracked working order levels
            synchronized (lock) {
                // Only the price levels are cleared; the id-to-alias and id-to-side maps keep
                // their entries, so moves of those orders are checked against empty levels and
                // pass until fresh working updates rebuild them.
                levelsByAlias.clear();
            }
        }

        super.onUserMessage(data);
    }

    @Override
    public void onInstrumentAdded(String alias, InstrumentInfo instrumentInfo) {
        synchronized (lock) {
            // Stored before forwarding, so orders on the new instrument can be checked from then
            // on.
            pipSizes.put(alias, instrumentInfo.pips);
        }
        super.onInstrumentAdded(alias, instrumentInfo);
    }

    @Override
    public void onInstrumentRemoved(String alias) {
        synchronized (lock) {
            pipSizes.remove(alias);
        }
        super.onInstrumentRemoved(alias);
    }

}
