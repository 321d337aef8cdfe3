package velox.bookmap;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import velox.api.layer1.data.InstrumentInfo;

/**
 * A queue position played from a recorded feed, as the replay player hands it on for a named
 * value and for the counters of a rewind, reaches the order it names and the order's tracker.
 */
class QueuePositionReplayTest {

    @Test
    void replayedQueuePositionOverridesTheEstimateOfTheOrder() {
        BookmapReplayProvider replay = new BookmapReplayProvider("Recorded by Bookmap");
        InstrumentTracker instrument = new InstrumentTracker("ES", new InstrumentInfo("ES", "", "", 1.0, 1.0, null, false));
        int number = replay.dataHolder.orderNumberFor("order-1");
        Order order = new LimitOrder(number, instrument, true, 10.0, Double.NaN, 5, 1.0);
        instrument.onOrder(order, 0L);
        replay.instruments.put("ES", instrument);

        replay.onCounterUpdate("order-1", 7);

        assertEquals(7, order.getEffectiveOrderQueue());
        assertEquals(7, instrument.getOrderIdMap().get(number).sequence);
    }
}
