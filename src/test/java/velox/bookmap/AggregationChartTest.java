package velox.bookmap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import velox.api.layer1.data.InstrumentInfo;
import velox.api.layer1.data.TradeInfo;

/**
 * Aggregation of stored pages into snapshots, as the event tree folds them per time block.
 */
class AggregationChartTest {

    static class PriceLevelsPage extends Aggregatable {
        int level;

        PriceLevelsPage(int level) {
            this.level = level;
        }
    }

    static class NotesPage extends Aggregatable {
    }

    @Test
    void laterPageOfSameKindReplacesEarlierAndMergingAddsOtherKinds() {
        Aggregator<PageUpdateEvent, PagesSnapshotEvent> aggregator = new SnapshotAggregator();
        PagesSnapshotEvent block = aggregator.create(5000);

        PriceLevelsPage first = new PriceLevelsPage(1);
        aggregator.add(block, new PageUpdateEvent(4000, first));
        aggregator.add(block, new PageUpdateEvent(4500, new PriceLevelsPage(2)));
        assertEquals(1, block.pages.size());
        PageUpdateEvent stored = block.pages.values().iterator().next();
        assertEquals(2, ((PriceLevelsPage) stored.payload).level);
        // pages take the time of the block they are folded into
        assertEquals(5000, stored.time);

        PagesSnapshotEvent other = aggregator.create(6000);
        NotesPage notes = new NotesPage();
        aggregator.add(other, new PageUpdateEvent(5500, notes));
        aggregator.mergeAll(block, other);
        assertEquals(2, block.pages.size());
        // the snapshot holds copies, not the pages it was given
        assertNotSame(notes, block.pages.get(NotesPage.class.toString()).payload);
    }

    @Test
    void candlesKeepAggregatingAcrossTimestampEvents() {
        List<AliasedEvent> published = new ArrayList<>();
        CandleAggregator candles = new CandleAggregator(published::add, Map.of("ES@CME", new DepthBook()));
        candles.onInstrument("ES@CME", 0, new InstrumentInfo("ES", "CME", "FUT", 0.25, 1, "ES", false));
        TradeInfo trade = new TradeInfo(false, true, true, true, null, null);
        candles.onTrade("ES@CME", 1_000_000, 4000, 2, trade);
        candles.onTimestamp("ES@CME", 2_000_000);
        // The next trade, past the 50 ms delay, publishes the candle of the first one.
        candles.onTrade("ES@CME", 60_000_000, 4001, 1, trade);
        assertEquals(1, published.size());
        assertEquals(4000.0, ((LevelsSnapshotEvent) published.get(0).event).levels.get(CandleInterval.DEFAULT).close);
    }
}
