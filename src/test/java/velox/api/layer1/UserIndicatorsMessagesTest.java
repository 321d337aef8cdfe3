/*
 * Checks that Layer1ApiUserIndicatorsConverterLayer, stacked on the echo layer, sets itself up
 * only on an untargeted chain-created message, registering a strategy update generator. An
 * indicator definition fed to that generator must become an add-indicator message once the root's
 * current time reaches the definition's time. The definition helper writes a definition in the
 * byte layout the generator reads.
 */
package velox.api.layer1;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.Test;

import velox.api.layer1.common.ListenableHelper;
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

/**
 * The user indicators layer as the program stacks it over the echo layer: recorded indicator
 * definitions become indicators on the chart.
 */
class UserIndicatorsMessagesTest {

    /**
     * Writes with DataOutputStream, so integers are big-endian. The id comes first, then the name
     * and alias, each as a byte length followed by its UTF-8 bytes, then fixed style fields and
     * the showOnMainChart flag.
     */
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
    void userIndicatorDefinitionBecomesIndicatorOnceCurrentTimeReachesIt() throws IOException {
        LayerMessagesTest.Root root = new LayerMessagesTest.Root();
        Layer1ApiUserIndicatorsConverterLayer converter = new Layer1ApiUserIndicatorsConverterLayer(
                new Layer1ApiStrategiesEchoMessagesLayer(root));
        LayerMessagesTest.Top top = new LayerMessagesTest.Top();
        ListenableHelper.addListeners(converter, top);

        // A message targeted at one strategy does not set the layer up.
        UserMessageLayersChainCreatedTargeted targeted = new UserMessageLayersChainCreatedTargeted(
                UserIndicatorsMessagesTest.class, false);
        // The targeted message passes straight down and is the only thing the root receives.
        converter.sendUserMessage(targeted);
        assertEquals(List.of(targeted), root.messages);

        UserMessageLayersChainCreatedTargeted created = new UserMessageLayersChainCreatedTargeted(true);
        // The untargeted message sets the layer up in order. It asks the layer above for the data
        // interface, asks the root for current-time events, registers a generator, and only then
        // passes the message on, so the root receives it at index 3.
        converter.sendUserMessage(created);
        assertTrue(top.messages.get(0) instanceof Layer1ApiDataInterfaceRequestMessage);
        assertTrue(root.messages.get(1) instanceof Layer1ApiRequestCurrentTimeEvents);
        Layer1ApiUserMessageAddStrategyUpdateGenerator registration =
                (Layer1ApiUserMessageAddStrategyUpdateGenerator) root.messages.get(2);
        assertTrue(registration.isAdd);
        assertEquals(created, root.messages.get(3));

        StrategyUpdateGenerator generator = registration.generator;
        // An empty consumer is set because this test watches the messages at the top, not the
        // generated events.
        generator.setGeneratedEventsConsumer(event -> {
        });
        // The definition below is fed at time 100, so it must not appear while the root's time is
        // 99.
        generator.setTime(100);
        generator.onUserMessage(new SerializedEventMessage("UserIndicatorDefinition.2",
                definition(7, "Delta", "ESZ6", false)));

        // For each step, root.time and the fired CurrentTimeUserMessage are kept equal.
        root.time = 99;
        root.fireUserMessage(new CurrentTimeUserMessage(99));
        assertFalse(top.messages.stream().anyMatch(m -> m instanceof Layer1ApiUserMessageModifyIndicator));

        root.time = 100;
        root.fireUserMessage(new CurrentTimeUserMessage(100));
        Layer1ApiUserMessageModifyIndicator indicator = (Layer1ApiUserMessageModifyIndicator) top.messages.stream()
                .filter(m -> m instanceof Layer1ApiUserMessageModifyIndicator).findFirst().get();
        assertTrue(indicator.isAdd);
        // The full name joins the converter's class name, the indicator name and its id with '#'.
        assertEquals(Layer1ApiUserIndicatorsConverterLayer.class.getName() + "#Delta#7", indicator.fullName);
        // showOnMainChart was written as false, so the indicator is expected on the bottom panel.
        assertEquals(Layer1ApiUserMessageModifyIndicator.GraphType.BOTTOM, indicator.graphType);
        // The alias written into the definition limits the indicator to ESZ6.
        assertTrue(indicator.aliasFilter.isDisplayedForAlias("ESZ6"));
        assertFalse(indicator.aliasFilter.isDisplayedForAlias("NQZ6"));
        assertEquals(2, indicator.indicatorLineStyle.mainLineWidth);
    }
}
