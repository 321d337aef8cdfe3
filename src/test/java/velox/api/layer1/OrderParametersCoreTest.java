/*
 * Checks how order requests and order states are built, copied through toBuilder and converted.
 * Copies keep every field they do not override, new requests and cancel batches draw fresh ids,
 * and the order type follows from which of the stop and limit prices are set. Order updates carry
 * a changed flag for each field. The fields and flags helpers flatten the compared values so that
 * a whole copy is checked with one assertion.
 */
package velox.api.layer1;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import velox.api.layer1.data.ExecutionInfo;
import velox.api.layer1.data.Layer1ApiProviderSupportedFeatures;
import velox.api.layer1.data.Layer1ApiProviderSupportedFeaturesBuilder;
import velox.api.layer1.data.OrderCancelParameters;
import velox.api.layer1.data.OrderDuration;
import velox.api.layer1.data.OrderInfo;
import velox.api.layer1.data.OrderInfoUpdate;
import velox.api.layer1.data.OrderStatus;
import velox.api.layer1.data.OrderType;
import velox.api.layer1.data.SimpleOrderSendParameters;

/**
 * Order requests and order states as the chart and the relays build and copy them.
 */
class OrderParametersCoreTest {

    @Test
    void closingHintCopyIsTheSameOrderAndNewOrdersGetTheirOwnClientIds() {
        // NaN for both prices marks them as unset, which by the type test below makes this a
        // market order.
        SimpleOrderSendParameters order = new SimpleOrderSendParameters("ES", false, 3, OrderDuration.GTC, Double.NaN,
                Double.NaN);
        SimpleOrderSendParameters closing = order.toBuilder().setClosingPositionHint(true).build();

        assertTrue(closing.closingPositionHint);
        assertFalse(order.closingPositionHint);
        // The closing copy keeps the client id, so it names the same order, while the fresh object
        // built below gets a different one.
        assertEquals(order.clientId, closing.clientId);
        assertEquals("ES", closing.alias);
        assertEquals(3, closing.size);
        assertFalse(closing.isBuy);
        assertNotEquals(order.clientId,
                new SimpleOrderSendParameters("ES", false, 3, OrderDuration.GTC, Double.NaN, Double.NaN).clientId);
    }

    @Test
    void typeFollowsWhichPricesAreSet() {
        // The first argument is the stop price and the second the limit price, and NaN means
        // unset. For example, (NaN, 10) has only a limit and gives LMT, while both set gives
        // STP_LMT.
        assertEquals(OrderType.MKT, OrderType.getTypeFromPrices(Double.NaN, Double.NaN));
        assertEquals(OrderType.LMT, OrderType.getTypeFromPrices(Double.NaN, 10));
        assertEquals(OrderType.STP, OrderType.getTypeFromPrices(10, Double.NaN));
        assertEquals(OrderType.STP_LMT, OrderType.getTypeFromPrices(10, 11));
    }

    @Test
    void cancelsOfOneBatchShareItsIdAndANewBatchGetsAnother() {
        // The one-argument form belongs to no batch, so its batchId is null.
        OrderCancelParameters single = new OrderCancelParameters("1");
        // The two-argument form starts a batch with a new id. The three-argument form joins the
        // batch id it is given, and its true marks the batch's last cancel.
        OrderCancelParameters first = new OrderCancelParameters("2", false);
        OrderCancelParameters last = new OrderCancelParameters("3", first.batchId, true);
        OrderCancelParameters nextBatch = new OrderCancelParameters("4", false);

        assertNull(single.batchId);
        assertEquals(first.batchId, last.batchId);
        assertTrue(last.isBatchEnd);
        assertNotEquals(first.batchId, nextBatch.batchId);
    }

    @Test
    void copiesWithNewIdsKeepTheRestAndAStatusChangeIsMarked() {
        // Arguments come in pairs of a value and its changed flag. Here filled, average fill
        // price, stop price and stop-triggered are marked changed and the rest are not.
        OrderInfoUpdate update = new OrderInfoUpdate("ES", "9", true, OrderType.STP, "c9", true, 1, true, 2, false, 99.5,
                true, OrderDuration.IOC, false, OrderStatus.WORKING, false, Double.NaN, false, 98.0, true, true, true,
                77L, false);
        // Only the two ids are replaced, so every other field and all nine flags must match the
        // source.
        OrderInfoUpdate local = update.toBuilder().setOrderId("l:9").setClientId("l:c9").build();
        OrderInfoUpdate rejected = update.toBuilder().setStatus(OrderStatus.REJECTED).build();

        assertEquals("l:9", local.orderId);
        assertEquals("l:c9", local.clientId);
        assertEquals(Arrays.asList("ES", true, OrderType.STP, true, 1, 2, 99.5, OrderDuration.IOC, OrderStatus.WORKING,
                98.0, true, 77L), fields(local));
        assertEquals(Arrays.asList(true, false, true, false, false, false, true, true, false), flags(local));
        assertEquals(OrderStatus.REJECTED, rejected.status);
        // The source had statusChanged false, and setting a new status through the builder marks
        // it changed.
        assertTrue(rejected.statusChanged);

        ExecutionInfo execution = new ExecutionInfo("9", 2, 99.5, "e1", 5L, true);
        // The execution copy likewise keeps size, price, time and the simulated mark while both
        // ids are swapped.
        ExecutionInfo copy = execution.toBuilder().setOrderId("l:9").setExecutionId("l:e1").build();
        assertEquals(Arrays.asList("l:9", 2, 99.5, "l:e1", 5L, true),
                Arrays.asList(copy.orderId, copy.size, copy.price, copy.executionId, copy.time, copy.isSimulated));
    }

    @Test
    void plainOrderStateBecomesAnUpdateChangedInEveryField() {
        OrderInfo info = new OrderInfo("ES", "5", false, OrderType.LMT, "c5", false, 0, 1, Double.NaN,
                OrderDuration.GTC, OrderStatus.WORKING, 100, Double.NaN, false, 0L, true);
        // A plain OrderInfo has no change flags, so the update built from it marks every field
        // changed. isSimulated comes over from the last constructor argument; isDuplicate, which
        // OrderInfo does not take, is false.
        OrderInfoUpdate update = new OrderInfoUpdate(info);

        assertTrue(update.isSimulated);
        assertFalse(update.isDuplicate);
        assertEquals(Arrays.asList(true, true, true, true, true, true, true, true, true), flags(update));
    }

    @Test
    void featuresCopyKeepsWhatItDoesNotOverride() {
        Layer1ApiProviderSupportedFeatures base = new Layer1ApiProviderSupportedFeaturesBuilder().setOco(true)
                .setSupportedOrderDurations(Arrays.asList(OrderDuration.GTC)).build();
        Layer1ApiProviderSupportedFeatures changed = base.toBuilder().setTrading(true)
                .setSupportedStopOrders(Arrays.asList(OrderType.MKT)).build();

        // toBuilder leaves its source untouched: trading stays false in base even though the copy
        // sets it.
        assertFalse(base.trading);
        assertTrue(changed.trading);
        // oco and the durations come from base, while oso was set by neither builder and keeps its
        // default of false.
        assertTrue(changed.oco);
        assertFalse(changed.oso);
        assertEquals(Arrays.asList(OrderDuration.GTC), changed.supportedOrderDurations);
        assertEquals(Arrays.asList(OrderType.MKT), changed.supportedStopOrders);
    }

    /**
     * Returns the value fields in a fixed order, leaving out orderId and clientId so that a copy
     * with new ids compares equal on the rest. It also accepts an OrderInfoUpdate, which the calls
     * above rely on.
     */
    private static java.util.List<Object> fields(OrderInfo o) {
        return Arrays.asList(o.instrumentAlias, o.isBuy, o.type, o.doNotIncrease, o.filled, o.unfilled,
                o.averageFillPrice, o.duration, o.status, o.stopPrice, o.stopTriggered, o.modificationUtcTime);
    }

    /**
     * Returns the nine changed flags in one order, to be matched against lists of nine booleans.
     */
    private static java.util.List<Boolean> flags(OrderInfoUpdate u) {
        return Arrays.asList(u.filledChanged, u.unfilledChanged, u.averageFillPriceChanged, u.durationChanged,
                u.statusChanged, u.limitPriceChanged, u.stopPriceChanged, u.stopTriggeredChanged,
                u.modificationUtcTimeChanged);
    }
}
