/*
 * Tests drive the broker simulator through BrokerSimRelay with market events fed straight into the
 * relay, and check what reaches the relay's trading listeners. Before each test, connect builds a
 * listener-only feed and a simulator, and gives one IdSource to both the simulator and the relay.
 * It collects order updates, executions and rejection reasons into lists, then adds the
 * instrument, a one-level book on each side and one trade. Tests send, modify and cancel orders
 * and move the market with trade(), then read the newest state of each order through last() and
 * lastOf().
 */
package velox.bookmap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import velox.api.layer1.Layer1ApiAdapter;
import velox.api.layer1.Layer1ApiBasicListenable;
import velox.api.layer1.Layer1ApiProvider;
import velox.api.layer1.Layer1ApiTradingListener;
import velox.api.layer1.data.ExecutionInfo;
import velox.api.layer1.data.InstrumentInfo;
import velox.api.layer1.data.Layer1ApiProviderSupportedFeatures;
import velox.api.layer1.data.LoginData;
import velox.api.layer1.data.OcoOrderSendParameters;
import velox.api.layer1.data.OrderCancelParameters;
import velox.api.layer1.data.OrderDuration;
import velox.api.layer1.data.OrderInfoUpdate;
import velox.api.layer1.data.OrderMoveParameters;
import velox.api.layer1.data.OrderResizeParameters;
import velox.api.layer1.data.OrderSendParameters;
import velox.api.layer1.data.OrderStatus;
import velox.api.layer1.data.OrderUpdateParameters;
import velox.api.layer1.data.ProviderType;
import velox.api.layer1.data.SimpleOrderSendParameters;
import velox.api.layer1.data.StatusInfo;
import velox.api.layer1.data.SubscribeInfo;
import velox.api.layer1.data.TradeInfo;
import velox.common.Utils;

/**
 * Orders sent to the built-in broker simulator the way the chart sends them: through
 * BrokerSimRelay on top of a market data feed, with the simulator matching against the feed's
 * book and trades.
 */
class BrokerSimulatorTradingTest {
    static final String ALIAS = "ESZ6";
    /**
     * Prices in orders are in price units while book and trade events are in ticks: tick 4000 is
     * 4000 × 0.25 = 1000.00.
     */
    static final double PIPS = 0.25;

    /**
     * Stand-in for the data feed below the relay: it only carries listeners.
     */
    static class Feed extends Layer1ApiBasicListenable implements Layer1ApiProvider {
        /**
         * Every provider call does nothing or returns a fixed value; only the listener plumbing
         * from Layer1ApiBasicListenable is used.
         */
        public void login(LoginData loginData) {}
        public void subscribe(SubscribeInfo subscribeInfo) {}
        public void unsubscribe(String alias) {}
        public void sendOrder(OrderSendParameters orderSendParameters) {}
        public void updateOrder(OrderUpdateParameters orderUpdateParameters) {}
        public Object sendUserMessage(Object data) { return null; }
        public Layer1ApiProviderSupportedFeatures getSupportedFeatures() { return null; }
        public String formatPrice(String alias, double price) { return "" + price; }
        public long getCurrentTime() { return 0; }
        public String getSource() { return "feed"; }
        public void close() {}
    }

    /**
     * Appended in arrival order, so the newest state of an order is its last entry.
     */
    final List<OrderInfoUpdate> updates = new ArrayList<>();
    final List<ExecutionInfo> executions = new ArrayList<>();
    /**
     * Both reject callbacks add to this one list, so place and modify rejections cannot be told
     * apart here.
     */
    final List<String> rejections = new ArrayList<>();
    /**
     * Rebuilt before each test by connect, so no order or book state carries over between tests.
     */
    BrokerSimRelay relay;

    @BeforeEach
    void connect() {
        IdSource ids = new IdSource();
        // Only the reason is kept; the order id passed to the callbacks is dropped.
        BrokerSimulator simulator = new BrokerSimulator(new BrokerSimulator.OrderRejectListener() {
            public void onModifyRejected(int orderId, String reason) { rejections.add(reason); }
            public void onPlaceRejected(int orderId, String reason) { rejections.add(reason); }
        }, ids);
        relay = new BrokerSimRelay(new Feed(), simulator, ids);
        // The cast picks the trading-listener type the adapter is registered as, which is the type
        // that carries order updates and executions.
        relay.addListener((Layer1ApiTradingListener) new Layer1ApiAdapter() {
            public void onOrderUpdated(OrderInfoUpdate update) { updates.add(update); }
            public void onOrderExecuted(ExecutionInfo execution) { executions.add(execution); }
        });
        // Tick size 0.25 and multiplier 50; the instrument is added before any depth or trade for
        // the alias.
        relay.onInstrumentAdded(ALIAS, new InstrumentInfo("ESZ6", "CME", "FUT", PIPS, 50, "E-mini S&P", false));
        // Book: 5 bid at 1000.00 (tick 4000), 3 ask at 1000.25; last trade at 1000.00.
        relay.onDepth(ALIAS, true, 4000, 5);
        relay.onDepth(ALIAS, false, 4001, 3);
        // Last trade at 1000.00, the reference that stop validity and triggering are checked
        // against.
        trade(4000, 1);
    }

    void trade(int priceTicks, int size) {
        relay.onTrade(ALIAS, priceTicks, size, new TradeInfo(false, true, true, true, null, null));
    }

    /**
     * NaN for limit or stop means that price is absent, so both NaN is a market order; the id
     * comes from the newest update, which relies on sendOrder reporting before it returns.
     */
    String send(boolean isBuy, int size, double limit, double stop) {
        relay.sendOrder(new SimpleOrderSendParameters(ALIAS, isBuy, size, OrderDuration.GTC, limit, stop));
        return last().orderId;
    }

    /**
     * Throws IndexOutOfBoundsException when nothing has been reported yet.
     */
    OrderInfoUpdate last() {
        return updates.get(updates.size() - 1);
    }

    /**
     * Scans backwards so the newest update of the order wins; returns null when the order never
     * appeared.
     */
    OrderInfoUpdate lastOf(String orderId) {
        for (int i = updates.size() - 1; i >= 0; i--) {
            if (updates.get(i).orderId.equals(orderId)) {
                return updates.get(i);
            }
        }
        return null;
    }

    @Test
    void limitOrderFillsBehindTheQueueWhenTradesCrossIt_andPositionAndPnlFollow() {
        // 1000.0 is tick 4000, the bid level with 5 already resting, so the order queues behind
        // them.
        String id = send(true, 2, 1000.0, Double.NaN);
        assertEquals(OrderStatus.WORKING, last().status);
        // 5 are ahead at 1000.00: a trade of 6 leaves 1 for the order, a trade above does nothing.
        trade(4002, 10);
        assertTrue(executions.isEmpty());
        // 6 traded at 4000: 5 go to the queue ahead, 1 to the order.
        trade(4000, 6);
        assertEquals(1, executions.size());
        assertEquals(1000.0, executions.get(0).price);
        assertEquals(1, lastOf(id).unfilled);
        // A trade below the limit fills the order's whole remainder regardless of trade size or
        // queue.
        trade(3999, 4);
        assertEquals(OrderStatus.FILLED, lastOf(id).status);
        assertEquals(2, executions.stream().mapToInt(e -> e.size).sum());

        // The chart's tracker books the executions into its position; at 1001.00 the long 2 at
        // 1000.00 is up 2 points of 50.
        InstrumentTracker tracker = new InstrumentTracker(ALIAS, new InstrumentInfo("ESZ6", "CME", "FUT", PIPS, 50, "E-mini S&P", false));
        // Set directly, so the P&L below uses 50 regardless of what the tracker derives from the
        // instrument.
        tracker.multiplier = 50;
        // The simulator's string id must parse as an int for the tracker's order.
        Order order = Utils.createOrder(null, Integer.parseInt(id), true, 1000.0, Double.NaN, 2, OrderDuration.GTC, tracker);
        tracker.onOrder(order, 0);
        // Each execution becomes a ScaledValue carrying its price as amount, its size as raw value
        // and its id as label.
        for (ExecutionInfo e : executions) {
            ScaledValue value = new ScaledValue(order.getOrderId());
            value.setAmount(e.price);
            value.setRawValue(e.size);
            value.setLabel(e.executionId);
            tracker.onExecution(order.getOrderId(), value, 0);
        }
        tracker.pnlData.lastPrice = 1001.0;
        // Only getPrice is answered, with 1.0; every other call on the proxy returns null.
        BookmapApi host = (BookmapApi) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { BookmapApi.class },
                (proxy, method, args) -> method.getName().equals("getPrice") ? 1.0 : null);
        InstrumentTracker.PositionSummary summary = tracker.getPositionSummary(host);
        assertEquals(2, summary.getPosition());
        assertEquals(1000.0, summary.getAveragePrice());
        // 2 contracts × (1001.00 − 1000.00) × 50 = 100.
        assertEquals(100.0, summary.realizedPnl);
    }

    @Test
    void stopTriggersWhenTheLastPriceReachesIt_andFillsAsMarket() {
        // A sell stop at 999.0 is tick 3996, below the last trade at 4000.
        String id = send(false, 1, Double.NaN, 999.0);
        assertEquals(OrderStatus.WORKING, last().status);
        // 3997 is 999.25, still above the stop, so nothing triggers.
        trade(3997, 1);
        assertEquals(OrderStatus.WORKING, lastOf(id).status);
        // The trade at 999.00 triggers it, and it sells into the displayed bid.
        trade(3996, 1);
        assertEquals(OrderStatus.FILLED, lastOf(id).status);
        // The fill price is the bid of 1000.00, not the 999.00 stop.
        assertEquals(1000.0, executions.get(0).price);
        assertEquals(1, executions.size());
        // A sell stop placed at or above the last price would trigger at once and is rejected.
        String rejected = send(false, 1, Double.NaN, 1000.0);
        assertEquals(OrderStatus.CANCELLED, lastOf(rejected).status);
        assertEquals(List.of("Invalid stop price."), rejections);
    }

    @Test
    void restingMarketOrderFillsAtTheBestBid() {
        // Adds 4 at tick 3995 (998.75) as a second bid level.
        relay.onDepth(ALIAS, true, 3995, 4);
        // 5 at 1000.00 and 4 at 998.75 fill at once; the last 1 rests until the next trade.
        String id = send(false, 10, Double.NaN, Double.NaN);
        assertEquals(1, lastOf(id).unfilled);
        trade(3999, 1);
        assertEquals(OrderStatus.FILLED, lastOf(id).status);
        assertEquals(1000.0, executions.get(executions.size() - 1).price);
    }

    @Test
    void cancelResizeAndMoveAWorkingOrder() {
        // 999.0 is tick 3996, below the bid, so it rests.
        String id = send(true, 3, 999.0, Double.NaN);
        relay.updateOrder(new OrderResizeParameters(id, 2));
        assertEquals(2, lastOf(id).unfilled);
        // Moving the buy up to the ask fills it against the displayed 3.
        relay.updateOrder(new OrderMoveParameters(id, Double.NaN, 1000.25));
        assertEquals(OrderStatus.FILLED, lastOf(id).status);
        assertEquals(1000.25, executions.get(0).price);

        // 998.0 is tick 3992, the price of the trade sent after the cancel.
        String other = send(true, 1, 998.0, Double.NaN);
        relay.updateOrder(new OrderCancelParameters(other));
        assertEquals(OrderStatus.CANCELLED, lastOf(other).status);
        // Had the cancel not taken effect, this trade would have filled it; the count stays at the
        // one earlier execution.
        trade(3992, 100);
        assertEquals(1, executions.size());
    }

    @Test
    void ocoLegFillCancelsTheOtherLeg() {
        // A sell limit at 1001.00 (tick 4004) and a sell stop at 999.00 (tick 3996) on either side
        // of the last trade.
        relay.sendOrder(new OcoOrderSendParameters(Arrays.asList(
                new SimpleOrderSendParameters(ALIAS, false, 1, OrderDuration.GTC, 1001.0, Double.NaN),
                new SimpleOrderSendParameters(ALIAS, false, 1, OrderDuration.GTC, Double.NaN, 999.0))));
        // Takes the first reported update as the limit leg, relying on the legs being reported in
        // the order they were sent.
        String limitLeg = updates.get(0).orderId;
        String stopLeg = updates.stream().map(u -> u.orderId).filter(o -> !o.equals(limitLeg)).findFirst().get();
        trade(4004, 1);
        assertEquals(OrderStatus.FILLED, lastOf(limitLeg).status);
        assertEquals(OrderStatus.CANCELLED, lastOf(stopLeg).status);
        // Falls through the stop's price; no second execution shows the stop leg is gone.
        trade(3990, 1);
        assertEquals(1, executions.size());
    }

    @Test
    void ocoOfTwoSameSideLimitsIsRejected() {
        relay.sendOrder(new OcoOrderSendParameters(Arrays.asList(
                new SimpleOrderSendParameters(ALIAS, true, 1, OrderDuration.GTC, 999.0, Double.NaN),
                new SimpleOrderSendParameters(ALIAS, true, 1, OrderDuration.GTC, 998.0, Double.NaN))));
        assertTrue(rejections.get(0).startsWith("This type of OCO is not supported."));
        // At least one cancelled update is required; how many legs are reported is left open.
        assertTrue(updates.stream().filter(u -> u.status == OrderStatus.CANCELLED).count() >= 1);
    }

    @Test
    void bracketLegsAreSpawnedPerFillAroundTheFillPrice() {
        // Take profit 1000.25 + 8 × 0.25 = 1002.25 and stop loss 1000.25 − 4 × 0.25 = 999.25.
        relay.sendOrder(new SimpleOrderSendParameters(ALIAS, true, 1, OrderDuration.GTC, 1000.25, Double.NaN, 8, 4, 0, 0, false));
        // The buy fills against the ask at once: take profit 8 ticks above, stop loss 4 below.
        assertEquals(1000.25, executions.get(0).price);
        List<OrderInfoUpdate> legs = new ArrayList<>();
        // Keeps the first update of each sell order, which are only the spawned legs since the
        // entry is a buy.
        for (OrderInfoUpdate u : updates) {
            if (!u.isBuy && legs.stream().noneMatch(l -> l.orderId.equals(u.orderId))) {
                legs.add(u);
            }
        }
        assertEquals(2, legs.size());
        assertTrue(legs.stream().anyMatch(l -> l.limitPrice == 1002.25));
        assertTrue(legs.stream().anyMatch(l -> l.stopPrice == 999.25));
        // The stop leg triggers; the take-profit leg is cancelled with it.
        trade(3997, 1);
        assertEquals(2, executions.size());
        assertTrue(legs.stream().allMatch(l -> !lastOf(l.orderId).status.isActive()));
    }

    @Test
    void partialFillsAtAMovedLevelAndFillOrKill() {
        // 3 are shown at the ask: an immediate buy of 5 takes those and rests with 2.
        String id = send(true, 5, 1000.25, Double.NaN);
        assertEquals(3, executions.get(0).size);
        assertEquals(2, lastOf(id).unfilled);
        assertEquals(OrderStatus.WORKING, lastOf(id).status);
        // A fill-or-kill for more than the book shows fills nothing and is cancelled.
        relay.sendOrder(new SimpleOrderSendParameters(ALIAS, true, 10, OrderDuration.FOK, 1000.25, Double.NaN));
        assertEquals(OrderStatus.CANCELLED, last().status);
        // Still only the first order's execution of 3.
        assertEquals(1, executions.size());
    }

    @Test
    void closingMarketOrderFillsAtTheBidAndTheCloseGuardWaitsForThePosition() {
        List<String> notices = new ArrayList<>();
        PositionCloser guard = new PositionCloser(n -> notices.add(n.text), true, true, t -> t);
        // The guard sees every relayed order update, tagged as coming from the Rithmic provider
        // type.
        relay.addListener((Layer1ApiTradingListener) new Layer1ApiAdapter() {
            public void onOrderUpdated(OrderInfoUpdate update) { guard.onOrderUpdate(update, ProviderType.RITHMIC); }
        });
        // A long 2 is closed with a market sell, as the toolbar's Close position sends it.
        SimpleOrderSendParameters close = new SimpleOrderSendParameters(ALIAS, false, 2, OrderDuration.GTC, Double.NaN, Double.NaN);
        assertTrue(guard.canClosePosition(ALIAS, ProviderType.RITHMIC));
        // Marked with the order's client id before sending, so the guard can match the later
        // update to this close.
        guard.markPositionClosing(ALIAS, close.clientId);
        assertFalse(guard.canClosePosition(ALIAS, ProviderType.RITHMIC));
        relay.sendOrder(close);
        // 2 is within the 5 bid at 1000.00, so the market sell fills completely and at once.
        assertEquals(OrderStatus.FILLED, last().status);
        assertEquals(1000.0, executions.get(0).price);
        assertEquals(2, executions.get(0).size);
        // The fill answers the market order; a second close waits until the position is reported.
        assertFalse(guard.canClosePosition(ALIAS, ProviderType.RITHMIC));
        assertTrue(notices.get(1).contains("previous position closing attempt"));
        // A status update for the alias is what releases the guard, not the fill itself.
        guard.onStatusUpdate(new StatusInfo(ALIAS, 0, 0, "USD", 0, Double.NaN, 2, 0, 0, false));
        assertTrue(guard.canClosePosition(ALIAS, ProviderType.RITHMIC));
    }
}
