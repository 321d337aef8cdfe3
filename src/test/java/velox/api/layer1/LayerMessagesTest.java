package velox.api.layer1;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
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
import velox.api.layer1.layers.Layer1ApiUserIndicatorsConverterLayer;
import velox.api.layer1.messages.CurrentTimeUserMessage;
import velox.api.layer1.messages.Layer1ApiRequestCurrentTimeEvents;
import velox.api.layer1.messages.Layer1ApiUserMessageAddStrategyUpdateGenerator;
import velox.api.layer1.messages.UserMessageLayersChainCreatedTargeted;
import velox.api.layer1.messages.indicators.Layer1ApiDataInterfaceRequestMessage;
import velox.api.layer1.messages.indicators.Layer1ApiUserMessageModifyIndicator;
import velox.api.layer1.messages.indicators.StrategyUpdateGenerator;
import velox.bookmap.SerializedEventMessage;
import velox.bookmap.StrategyUpdateInjectorRelay;

/**
 * Layers passing on, answering and turning back messages, as the program stacks them.
 */
class LayerMessagesTest {

    /** Root provider: records what reaches it and sends user messages up at a set time. */
    static class Root extends Layer1ApiBasicListenable implements Layer1ApiProvider {
        final List<Object> messages = new ArrayList<>();
        long time;

        void fireUserMessage(Object data) {
            for (Layer1ApiAdminListener listener : adminListeners) {
                listener.onUserMessage(data);
            }
        }

        @Override
        public Object sendUserMessage(Object data) {
            messages.add(data);
            return "root answer";
        }

        @Override
        public long getCurrentTime() {
            return time;
        }

        @Override
        public void login(LoginData loginData) {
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
        final CountDownLatch received = new CountDownLatch(1);

        @Override
        public void onUserMessage(Object data) {
            messages.add(data);
            received.countDown();
        }
    }

    private static byte[] definition(int id, String name, String alias, boolean showOnMainChart) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(id);
        for (String s : new String[] { name, alias }) {
            byte[] b = s.getBytes(StandardCharsets.UTF_8);
            out.writeInt(b.length);
            out.write(b);
        }
        out.writeShort(0xFFFF);
        out.writeShort(1);
        out.writeInt(2);
        out.writeInt(0xFF00FF00);
        out.writeShort(0xFFFF);
        out.writeShort(1);
        out.writeInt(1);
        out.writeBoolean(showOnMainChart);
        out.writeInt(-1); // no icon
        out.writeInt(0);
        out.writeInt(0);
        return bytes.toByteArray();
    }

    @Test
    void echoLayerTurnsProgramMessagesBackUpAndPassesTheRestDown() {
        Root root = new Root();
        Layer1ApiStrategiesEchoMessagesLayer echo = new Layer1ApiStrategiesEchoMessagesLayer(root);
        Top top = new Top();
        ListenableHelper.addListeners(echo, top);

        Layer1ApiUserMessageModifyIndicator indicator = Layer1ApiUserMessageModifyIndicator
                .builder(LayerMessagesTest.class, "x").setIsAdd(true).build();
        assertNull(echo.sendUserMessage(indicator));
        assertEquals(List.of(indicator), top.messages);
        assertTrue(root.messages.isEmpty());

        Layer1ApiRequestCurrentTimeEvents request = new Layer1ApiRequestCurrentTimeEvents(true, 0, 1);
        assertEquals("root answer", echo.sendUserMessage(request));
        assertEquals(List.of(request), root.messages);
    }

    @Test
    void userIndicatorDefinitionBecomesIndicatorOnceCurrentTimeReachesIt() throws IOException {
        Root root = new Root();
        Layer1ApiUserIndicatorsConverterLayer converter = new Layer1ApiUserIndicatorsConverterLayer(
                new Layer1ApiStrategiesEchoMessagesLayer(root));
        Top top = new Top();
        ListenableHelper.addListeners(converter, top);

        // A message targeted at one strategy does not set the layer up.
        UserMessageLayersChainCreatedTargeted targeted = new UserMessageLayersChainCreatedTargeted(
                LayerMessagesTest.class, false);
        converter.sendUserMessage(targeted);
        assertEquals(List.of(targeted), root.messages);

        UserMessageLayersChainCreatedTargeted created = new UserMessageLayersChainCreatedTargeted(true);
        converter.sendUserMessage(created);
        assertTrue(top.messages.get(0) instanceof Layer1ApiDataInterfaceRequestMessage);
        assertTrue(root.messages.get(1) instanceof Layer1ApiRequestCurrentTimeEvents);
        Layer1ApiUserMessageAddStrategyUpdateGenerator registration =
                (Layer1ApiUserMessageAddStrategyUpdateGenerator) root.messages.get(2);
        assertTrue(registration.isAdd);
        assertEquals(created, root.messages.get(3));

        StrategyUpdateGenerator generator = registration.generator;
        generator.setGeneratedEventsConsumer(event -> {
        });
        generator.setTime(100);
        generator.onUserMessage(new SerializedEventMessage("UserIndicatorDefinition.2",
                definition(7, "Delta", "ESZ6", false)));

        root.time = 99;
        root.fireUserMessage(new CurrentTimeUserMessage(99));
        assertFalse(top.messages.stream().anyMatch(m -> m instanceof Layer1ApiUserMessageModifyIndicator));

        root.time = 100;
        root.fireUserMessage(new CurrentTimeUserMessage(100));
        Layer1ApiUserMessageModifyIndicator indicator = (Layer1ApiUserMessageModifyIndicator) top.messages.stream()
                .filter(m -> m instanceof Layer1ApiUserMessageModifyIndicator).findFirst().get();
        assertTrue(indicator.isAdd);
        assertEquals(Layer1ApiUserIndicatorsConverterLayer.class.getName() + "#Delta#7", indicator.fullName);
        assertEquals(Layer1ApiUserMessageModifyIndicator.GraphType.BOTTOM, indicator.graphType);
        assertTrue(indicator.aliasFilter.isDisplayedForAlias("ESZ6"));
        assertFalse(indicator.aliasFilter.isDisplayedForAlias("NQZ6"));
        assertEquals(2, indicator.indicatorLineStyle.mainLineWidth);
    }

    @Test
    void injectorRelayTurnsGeneratorRegistrationBackUpInsteadOfDown() throws InterruptedException {
        Root root = new Root();
        StrategyUpdateInjectorRelay relay = new StrategyUpdateInjectorRelay(root, true);
        Top top = new Top();
        ListenableHelper.addListeners(relay, top);

        Layer1ApiUserMessageAddStrategyUpdateGenerator registration = new Layer1ApiUserMessageAddStrategyUpdateGenerator(
                LayerMessagesTest.class, "generator", true, false, null);
        assertNull(relay.sendUserMessage(registration));
        assertTrue(top.received.await(5, TimeUnit.SECONDS));
        assertEquals(List.of(registration), top.messages);
        assertTrue(root.messages.isEmpty());
    }
}
