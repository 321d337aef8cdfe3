/*
 * Builds provider chains and checks that events fired by the root reach a listener on top through
 * the relays, and that OtcTradeFilter drops one of two trades. Requests made at the top must reach
 * the root in call order, with return values carried back up. OrderStatusRelay is also shown
 * remembering an order update and replaying it when its instrument is added. The root fires events
 * by calling the listener lists it inherits from Layer1ApiBasicListenable, which hold the layer
 * directly above it.
 */
package velox.api.layer1;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import velox.api.layer1.common.ListenableHelper;
import velox.api.layer1.data.InstrumentInfo;
import velox.api.layer1.data.Layer1ApiProviderSupportedFeatures;
import velox.api.layer1.data.Layer1ApiProviderSupportedFeaturesBuilder;
import velox.api.layer1.data.LoginData;
import velox.api.layer1.data.OrderDuration;
import velox.api.layer1.data.OrderInfoUpdate;
import velox.api.layer1.data.OrderSendParameters;
import velox.api.layer1.data.OrderStatus;
import velox.api.layer1.data.OrderType;
import velox.api.layer1.data.OrderUpdateParameters;
import velox.api.layer1.data.SimpleOrderSendParameters;
import velox.api.layer1.data.SubscribeInfo;
import velox.api.layer1.data.TradeInfo;
import velox.bookmap.OrderStatusRelay;
import velox.bookmap.OtcTradeFilter;

/**
 * A provider chain as the program stacks it: root provider, then relays, then a listener added
 * with ListenableHelper. Events travel up, requests travel down.
 */
class RelayChainCoreTest {

    /** Root provider of the test: notifies its listeners on demand and records requests. */
    static class RootProvider extends Layer1ApiBasicListenable implements Layer1ApiProvider {
        /**
         * Holds every request that reaches the root in arrival order; close adds the marker
         * "close".
         */
        final List<Object> requests = new ArrayList<>();

        @Override
        public void login(LoginData loginData) {
            requests.add(loginData);
        }

        @Override
        public void subscribe(SubscribeInfo subscribeInfo) {
            requests.add(subscribeInfo);
        }

        @Override
        public void unsubscribe(String alias) {
            requests.add(alias);
        }

        @Override
        public void sendOrder(OrderSendParameters orderSendParameters) {
            requests.add(orderSendParameters);
        }

        @Override
        public void updateOrder(OrderUpdateParameters orderUpdateParameters) {
            requests.add(orderUpdateParameters);
        }

        @Override
        public Object sendUserMessage(Object data) {
            requests.add(data);
            // A fixed answer lets the test see that the return value travels back up through the
            // relays.
            return "answer";
        }

        @Override
        public Layer1ApiProviderSupportedFeatures getSupportedFeatures() {
            // Trading is enabled here so that the test can see the features query pass down to the
            // root.
            return new Layer1ApiProviderSupportedFeaturesBuilder().setTrading(true).build();
        }

        @Override
        public String formatPrice(String alias, double price) {
            return Double.toString(price);
        }

        @Override
        public long getCurrentTime() {
            return 42;
        }

        @Override
        public String getSource() {
            return "root";
        }

        @Override
        public void close() {
            requests.add("close");
        }
    }

    /**
     * Records only the TradeInfo of trades, order updates and user messages; every other callback
     * keeps the adapter's behaviour.
     */
    static class Recorder extends Layer1ApiAdapter {
        final List<Object> events = new ArrayList<>();

        @Override
        public void onTrade(String alias, double price, int size, TradeInfo tradeInfo) {
            events.add(tradeInfo);
        }

        @Override
        public void onOrderUpdated(OrderInfoUpdate orderInfoUpdate) {
            events.add(orderInfoUpdate);
        }

        @Override
        public void onUserMessage(Object data) {
            events.add(data);
        }
    }

    private static OrderInfoUpdate workingOrder(String alias) {
        // Builds order 7, a working limit order at 100 with 0 filled and 1 unfilled. Its flags
        // mark unfilled, status, limit price and modification time as changed, and filled as
        // unchanged.
        return new OrderInfoUpdate(alias, "7", true, OrderType.LMT, "c7", false, 0, false, 1, true, Double.NaN, false,
                OrderDuration.GTC, false, OrderStatus.WORKING, true, 100.0, true, Double.NaN, false, false, false, 5L,
                true);
    }

    @Test
    void eventsGoUpAndRequestsGoDownThroughEveryLayer() {
        RootProvider root = new RootProvider();
        // The chain from bottom to top is root, OrderStatusRelay, then OtcTradeFilter, and the
        // recorder listens at the top.
        Layer1ApiProvider top = new OtcTradeFilter(new OrderStatusRelay(root));
        Recorder recorder = new Recorder();
        ListenableHelper.addListeners(top, recorder);

        TradeInfo otc = new TradeInfo(true, false, true, true, null, null);
        TradeInfo onExchange = new TradeInfo(false, true, true, true, "a", "p");
        // Both trades go to every data listener of the root, but only onExchange is expected to
        // come out at the top.
        for (Layer1ApiDataListener listener : root.dataListeners) {
            listener.onTrade("ES", 4000, 1, otc);
            listener.onTrade("ES", 4000, 2, onExchange);
        }
        OrderInfoUpdate update = workingOrder("ES");
        for (Layer1ApiTradingListener listener : root.tradingListeners) {
            listener.onOrderUpdated(update);
        }
        for (Layer1ApiAdminListener listener : root.adminListeners) {
            listener.onUserMessage("hello");
        }
        // The order update and the user message pass through unchanged, as far as the list
        // comparison can see.
        assertEquals(List.of(onExchange, update, "hello"), recorder.events);

        SimpleOrderSendParameters order = new SimpleOrderSendParameters("ES", true, 1, OrderDuration.GTC, 4000.25,
                Double.NaN);
        top.sendOrder(order);
        assertEquals("answer", top.sendUserMessage("ping"));
        // Only the order and the ping reach the root, in call order; no other request arrived
        // during the test.
        assertEquals(List.of(order, "ping"), root.requests);
        // The root answers the time and features queries: 42 and trading enabled.
        assertEquals(42, top.getCurrentTime());
        assertTrue(top.getSupportedFeatures().trading);
    }

    @Test
    void rememberedOrderIsReplayedWithItsChangeFlagsWhenItsInstrumentIsAdded() {
        RootProvider root = new RootProvider();
        Layer1ApiProvider top = new OrderStatusRelay(root);
        Recorder recorder = new Recorder();
        ListenableHelper.addListeners(top, recorder);

        OrderInfoUpdate update = workingOrder("ES");
        for (Layer1ApiTradingListener listener : root.tradingListeners) {
            listener.onOrderUpdated(update);
        }
        for (Layer1ApiInstrumentListener listener : root.instrumentListeners) {
            // NQ is added first and no order was seen for it, so nothing is replayed. Adding ES
            // replays order 7, which makes two events in all.
            listener.onInstrumentAdded("NQ", new InstrumentInfo("NQ", "", "", 0.25, 20, null, true));
            listener.onInstrumentAdded("ES", new InstrumentInfo("ES", "", "", 0.25, 50, null, true));
        }

        assertEquals(2, recorder.events.size());
        // The first event is the live update itself, and the second is the replay, which keeps the
        // order's id, status and limit price.
        assertSame(update, recorder.events.get(0));
        OrderInfoUpdate replayed = (OrderInfoUpdate) recorder.events.get(1);
        assertEquals("7", replayed.orderId);
        assertEquals(OrderStatus.WORKING, replayed.status);
        assertEquals(100.0, replayed.limitPrice);
        // The update kept its own flags: the filled count did not change.
        assertEquals(false, replayed.filledChanged);
        assertEquals(true, replayed.unfilledChanged);
    }
}
