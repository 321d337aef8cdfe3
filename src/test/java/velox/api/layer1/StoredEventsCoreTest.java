/*
 * Checks three stored-event behaviours. A QuotesDeltaEvent and a ten-byte trailer written at the
 * end of its byte array must both read back unchanged. A TradeAggregationEvent sums size times
 * count per price and clones its maps, and Combination keys with equal values collide in a
 * HashMap.
 */
package velox.api.layer1;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import velox.api.layer1.datastructure.events.TradeAggregationEvent;
import velox.api.layer1.datastructure.treestruct.serializers.SerializerUtils;
import velox.api.layer1.providers.data.Combination;
import velox.bookmap.QuotesDeltaEvent;
import velox.datastructure.treestruct.serializers.QuotesDeltaEventSerializer;

/**
 * Events as the event tree stores, copies and serializes them.
 */
class StoredEventsCoreTest {

    @Test
    void customSerializedEventAndTrailerSurviveTheRoundTrip() {
        QuotesDeltaEventSerializer serializer = new QuotesDeltaEventSerializer();
        byte[] data = serializer.a(new QuotesDeltaEvent(1L, -5, 70000), 10);
        // The trailer as the page store writes it: class id, then time.
        SerializerUtils.a(data, data.length - 10, (short) -2);
        SerializerUtils.a(data, data.length - 8, 1_700_000_000_123_456_789L);

        // The restored event's time is expected to be this 99 argument.
        QuotesDeltaEvent back = (QuotesDeltaEvent) serializer.a(data, 99L);
        assertEquals(-5, back.bidDelta);
        assertEquals(70000, back.askDelta);
        assertEquals(99L, back.time);
        // The trailer still reads back from the last ten bytes: the short at length-10 takes two
        // bytes and the long at length-8 takes the other eight.
        assertEquals(-2, SerializerUtils.b(data, data.length - 10));
        assertEquals(1_700_000_000_123_456_789L, SerializerUtils.d(data, data.length - 8));
    }

    @Test
    void tradeAggregationCountsVolumeAndItsCopyIsIndependent() {
        TradeAggregationEvent aggregation = new TradeAggregationEvent(1L);
        Map<Integer, Integer> bySize = new HashMap<>();
        bySize.put(5, 2);
        bySize.put(1, 3);
        aggregation.bidAggressorMap.put(100.25, bySize);
        aggregation.askAggressorMap.put(100.5, new HashMap<>(Map.of(4, 1)));

        // The copy is taken before bySize changes, so it must keep the old counts.
        TradeAggregationEvent copy = (TradeAggregationEvent) aggregation.clone();
        bySize.put(5, 10);

        // Totals are sums of size times count. After the change the bid side is 5·10 + 1·3 = 53,
        // while the copy still has 5·2 + 1·3 = 13, and its ask side is 4·1 = 4.
        assertEquals(53, aggregation.getBidTradeSize());
        assertEquals(13, copy.getBidTradeSize());
        assertEquals(4, copy.getAskTradeSize());
        // The copy has its own outer map, and, as the 13 shows, its own inner maps too.
        assertNotSame(aggregation.bidAggressorMap, copy.bidAggressorMap);
    }

    @Test
    void combinationsWithEqualValuesAreOneMapKey() {
        Map<Combination<String, Integer>, String> byCombination = new HashMap<>();
        byCombination.put(new Combination<>("ES", 3), "first");
        // Equal values make an equal key, so this put replaces "first" instead of adding an entry.
        byCombination.put(new Combination<>("ES", 3), "second");
        byCombination.put(new Combination<>("ES", 4), "other");

        assertEquals(2, byCombination.size());
        assertEquals("second", byCombination.get(new Combination<>("ES", 3)));
    }
}
