/*
 * Stacks a layer over a stub root provider, with a recording listener on top, and checks which
 * user messages the layer sends down to the root and which it turns back up. The echo layer turns
 * an indicator message up and returns null, but sends a current-time request down and returns the
 * root's answer. The injector relay turns a generator registration up; since that may arrive after
 * the send returns, the test waits on a latch.
 */
package velox.api.layer1;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import velox.api.layer1.common.ListenableHelper;
import velox.api.layer1.data.Layer1ApiProviderSupportedFeatures;
import velox.api.layer1.data.LoginData;
import velox.api.layer1.data.OrderSendParameters;
import velox.api.layer1.data.OrderUpdateParameters;
import velox.api.layer1.data.SubscribeInfo;
import velox.api.layer1.layers.Layer1ApiStrategiesEchoMessagesLayer;
import velox.api.layer1.messages.Layer1ApiRequestCurrentTimeEvents;
import velox.api.layer1.messages.Layer1ApiUserMessageAddStrategyUpdateGenerator;
import velox.api.layer1.messages.indicators.Layer1ApiUserMessageModifyIndicator;
import velox.bookmap.StrategyUpdateInjectorRelay;

/**
 * Layers passing on, answering and turning back messages, as the program stacks them.
 */
class LayerMessagesTest {

    /** Root provider: records what reaches it and sends user messages up at a set time. */
    static class Root extends Layer1ApiBasicListenable implements Layer1ApiProvider {
        /**
         * Each message that reaches the root, in arrival order.
         */
        final List<Object> messages = new ArrayList<>();
        long time;

        /**
         * Sends data up to each admin listener registered on the root.
         */
        void fireUserMessage(Object data) {
            for (Layer1ApiAdminListener listener : adminListeners) {
                listener.onUserMessage(data);
            }
        }

        @Override
        public Object sendUserMessage(Object data) {
            messages.add(data);
            // A fixed answer shows that a call went all the way down to the root.
            return "root answer";
        }

        @Override
        public long getCurrentTime() {
            // Returns the time field, 0 unless a test sets it.
            return time;
        }

        @Override
        public void login(LoginData loginData) {
            // Trading calls throw, so any path that reached them would fail the test.
            throw new UnsupportedOperationException();
        }

        @Override
        public void subscribe(SubscribeInfo subscribeInfo) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void unsubscribe(String alias) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void sendOrder(OrderSendParameters orderSendParameters) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void updateOrder(OrderUpdateParameters orderUpdateParameters) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Layer1ApiProviderSupportedFeatures getSupportedFeatures() {
            throw new UnsupportedOperationException();
        }

        @Override
        public String formatPrice(String alias, double price) {
            throw new UnsupportedOperationException();
        }

        @Override
        public String getSource() {
            return "test";
        }

        @Override
        public void close() {
        }
    }

    /** What reaches the top of the chain. */
    static class Top extends Layer1ApiAdapter {
        final List<Object> messages = new ArrayList<>();
        /**
         * Counted down on the first message, so a test can wait for delivery that may come later
         * than the send.
         */
        final CountDownLatch received = new CountDownLatch(1);

        @Override
        public void onUserMessage(Object data) {
            messages.add(data);
            received.countDown();
        }
    }

    @Test
    void echoLayerTurnsProgramMessagesBackUpAndPassesTheRestDown() {
        Root root = new Root();
        Layer1ApiStrategiesEchoMessagesLayer echo = new Layer1ApiStrategiesEchoMessagesLayer(root);
        Top top = new Top();
        // Makes top a listener of echo, so what echo sends up lands in top.messages.
        ListenableHelper.addListeners(echo, top);

        Layer1ApiUserMessageModifyIndicator indicator = Layer1ApiUserMessageModifyIndicator
                .builder(LayerMessagesTest.class, "x").setIsAdd(true).build();
        // The indicator message is turned back up: the send returns null, top gets it, the root
        // gets nothing.
        assertNull(echo.sendUserMessage(indicator));
        assertEquals(List.of(indicator), top.messages);
        assertTrue(root.messages.isEmpty());

        Layer1ApiRequestCurrentTimeEvents request = new Layer1ApiRequestCurrentTimeEvents(true, 0, 1);
        // The request goes down, so the root's answer comes back unchanged.
        assertEquals("root answer", echo.sendUserMessage(request));
        assertEquals(List.of(request), root.messages);
    }

    @Test
    void injectorRelayTurnsGeneratorRegistrationBackUpInsteadOfDown() throws InterruptedException {
        Root root = new Root();
        StrategyUpdateInjectorRelay relay = new StrategyUpdateInjectorRelay(root, true);
        Top top = new Top();
        ListenableHelper.addListeners(relay, top);

        Layer1ApiUserMessageAddStrategyUpdateGenerator registration = new Layer1ApiUserMessageAddStrategyUpdateGenerator(
                LayerMessagesTest.class, "generator", true, false, null);
        // Returns null instead of the root's answer, showing the registration was not passed down.
        assertNull(relay.sendUserMessage(registration));
        // Waits up to five seconds for the registration to reach top; a timeout fails the test.
        assertTrue(top.received.await(5, TimeUnit.SECONDS));
        assertEquals(List.of(registration), top.messages);
        assertTrue(root.messages.isEmpty());
    }
}
