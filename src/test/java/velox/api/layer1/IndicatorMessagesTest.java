/*
 * Tests that indicator messages keep their full name through a name extension, a removal copy and
 * a builder copy; that an indicator built without an alias filter still shows on an alias; that
 * render priorities keep their order; and how current-time requests match and chain-created
 * messages target.
 */
package velox.api.layer1;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

import velox.api.layer1.messages.Layer1ApiRequestCurrentTimeEvents;
import velox.api.layer1.messages.UserMessageLayersChainCreatedTargeted;
import velox.api.layer1.messages.indicators.IndicatorDisplayLogic;
import velox.api.layer1.messages.indicators.Layer1ApiUserMessageModifyIndicator;
import velox.api.layer1.messages.indicators.Layer1ApiUserMessageModifyIndicator.GraphType;

/**
 * Building the messages strategies send: indicator identity, copies, defaults and the requests
 * the layers match.
 */
class IndicatorMessagesTest {

    @Test
    void fullNameIsOwnerAndNameWithExtensionAndCopiesKeepIt() {
        Layer1ApiUserMessageModifyIndicator added = Layer1ApiUserMessageModifyIndicator
                .builder(IndicatorMessagesTest.class, "NBBO bid")
                .setIsAdd(true)
                .setGraphType(GraphType.PRIMARY)
                .extendFullName("#NBBO bid")
                .build();

        // The full name is the owner class name, then the given name after '#', then the extension
        // exactly as passed, which is why the name appears twice here.
        assertEquals(IndicatorMessagesTest.class.getName() + "#NBBO bid#NBBO bid", added.fullName);
        // predictFullName gives the name before building, without the extension.
        assertEquals(Layer1ApiUserMessageModifyIndicator.predictFullName(IndicatorMessagesTest.class, "NBBO bid")
                + "#NBBO bid", added.fullName);
        assertEquals(IndicatorMessagesTest.class.getName(), added.ownerClassName);

        // The removal the chart makes of an indicator must name the same indicator.
        Layer1ApiUserMessageModifyIndicator removed = new Layer1ApiUserMessageModifyIndicator(added, false);
        // The copy constructor with false turns the add into a removal but keeps its identity and
        // graph type.
        assertFalse(removed.isAdd);
        assertEquals(added.fullName, removed.fullName);
        assertSame(added.graphType, removed.graphType);
        // A Builder started from a message must also rebuild the same full name.
        assertEquals(added.fullName, new Layer1ApiUserMessageModifyIndicator.Builder(removed).build().fullName);
    }

    @Test
    void indicatorWithoutAliasFilterIsShownEverywhereAndIconsDrawAboveTheLine() {
        // The alias filter argument is null, yet the message carries a filter, and it accepts the
        // alias checked below.
        Layer1ApiUserMessageModifyIndicator position = new Layer1ApiUserMessageModifyIndicator(
                IndicatorMessagesTest.class, "Position", true, null, null, null, null, null,
                new IndicatorDisplayLogic(), 0.1, 0.3, 2.0, null, GraphType.BOTTOM, false, null, false, null, null);

        assertTrue(position.aliasFilter.isDisplayedForAlias("ESZ6"));

        Layer1ApiUserMessageModifyIndicator line = Layer1ApiUserMessageModifyIndicator
                .builder(IndicatorMessagesTest.class, "Line")
                .setGraphLayerRenderPriority(Layer1ApiUserMessageModifyIndicator.a.c)
                .build();
        // The stored priority is field e of the value passed, and the icon priority ends up above
        // it.
        assertEquals(Layer1ApiUserMessageModifyIndicator.a.c.e, line.graphLayerRenderPriority);
        assertTrue(line.iconLayerRanderPriotity > line.graphLayerRenderPriority);
        // Lines above the heatmap are drawn over it, the background under everything.
        assertTrue(Layer1ApiUserMessageModifyIndicator.a.a.e < Layer1ApiUserMessageModifyIndicator.a.d.e);
        // The gap must be more than one, not just positive.
        assertTrue(Layer1ApiUserMessageModifyIndicator.a.d.e < Layer1ApiUserMessageModifyIndicator.a.c.e - 1);
    }

    @Test
    void removalOfCurrentTimeRequestsMatchesTheRequestAndChainMessageTargets() {
        Set<Layer1ApiRequestCurrentTimeEvents> requests = new HashSet<>();
        requests.add(new Layer1ApiRequestCurrentTimeEvents(true, 0, 50_000_000L));
        requests.add(new Layer1ApiRequestCurrentTimeEvents(true, 0, 10_000_000L));
        // Removing with false finds the stored request with true and the same interval, so the
        // flag is left out of equality and hashing; the other interval stays.
        requests.remove(new Layer1ApiRequestCurrentTimeEvents(false, 0, 50_000_000L));
        assertEquals(1, requests.size());
        assertEquals(10_000_000L, requests.iterator().next().interval);

        // Built from a flag alone the message is untargeted; built with a class it is targeted.
        assertFalse(new UserMessageLayersChainCreatedTargeted(true).isTargeted());
        assertTrue(new UserMessageLayersChainCreatedTargeted(IndicatorMessagesTest.class, false).isTargeted());
    }
}
