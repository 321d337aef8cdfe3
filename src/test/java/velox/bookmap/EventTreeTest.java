/*
 * Builds an EventSource holding one instrument's events and checks how it answers the chart and
 * the replay: point and interval queries against the replay clock, sequential reads with peeks and
 * rewinds, the end-of-data signal, and export polling under a class filter. Each test builds its
 * own tree through replayTree, so nothing is shared between them. The last test checks that two
 * buffered FileStorage kinds keep an earlier write that sits in the buffer at close.
 */
package velox.bookmap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import velox.api.layer1.data.InstrumentInfo;

/**
 * The session's event tree as the chart and the replay use it.
 */
class EventTreeTest {

    /**
     * Shared by replayTree and by the rewind check, which expects this exact object back from the
     * tree's state.
     */
    private static final InstrumentInfo ES = new InstrumentInfo("ES", "CME", "FUT", 0.25, 1, "ES", false);

    /** A replay tree holding a book of one instrument built between 1000 and 4000. */
    private static EventSource replayTree(List<String> heard) {
        // The listener records "finished", so the replay test can check that onFinished fires
        // exactly once.
        EventSource tree = new EventSource(new EventSource.Listener() {
            @Override
            public void onFinished() {
                heard.add("finished");
            }
        }, null, true);
        // Events at 1000, 2000, 3000 and 4000: the instrument, a bid of 7 at level 16000, a trade
        // at 16001, then that bid removed with size 0.
        tree.addGlobalEvent(new InstrumentAddedEvent(1000, "ES@CME", ES));
        tree.addEvent("ES@CME", new DepthEvent(2000, true, 16000, 7), true);
        tree.addEvent("ES@CME", new TradeEvent(3000, true, 16001, 2, true, true, null, null), true);
        tree.addEvent("ES@CME", new DepthEvent(4000, true, 16000, 0), true);
        return tree;
    }

    @Test
    void chartQueriesSeeTheBookAsOfTheirTimeAndNothingAfterTheCurrentTime() throws Exception {
        EventSource tree = replayTree(new ArrayList<>());
        assertEquals(Map.of(16000, 7), tree.queryAt("ES@CME", 3500).depthAggregation.bidsMap);
        // The query time is inclusive: at 4000 the removal is already applied, so the bids are
        // empty.
        assertEquals(Map.of(), tree.queryAt("ES@CME", 4000).depthAggregation.bidsMap);
        // Back in time after a later query: the running state starts over.
        assertEquals(Map.of(16000, 7), tree.queryAt("ES@CME", 2000).depthAggregation.bidsMap);

        // State before 2500, then two intervals; the replay clock is at 3000, so the removal at
        // 4000 is not seen yet.
        ArrayList<AggregationEventsBundle> bundles = tree.queryTree(
                new DataRequest("ES@CME", true, DataRequest.RequestType.DATA), 2500, 4499, 4499, 2, 3000, false);
        // One bundle for the state before 2500, plus one for each of the two requested intervals.
        assertEquals(3, bundles.size());
        assertEquals(Map.of(16000, 7), bundles.get(0).depthAggregation.bidsMap);
        // The trade at 3000 falls into the first interval.
        assertEquals(2, bundles.get(1).tradeAggregation.lastSize);
        assertTrue(bundles.get(2).depthAggregation.bidsMap.isEmpty());

        DataRequest unknown = new DataRequest("NQ@CME", true, DataRequest.RequestType.DATA);
        // For an unknown alias the last flag chooses the outcome: true returns null, false throws.
        assertNull(tree.queryTree(unknown, 0, 10, 10, 1, 10, true));
        assertThrows(BookmapStateException.class, () -> tree.queryTree(unknown, 0, 10, 10, 1, 10, false));
    }

    @Test
    void replayReadsInOrderRewindsAndEndsOnceEverythingIsLoadedAndRead() {
        List<String> heard = new ArrayList<>();
        EventSource tree = replayTree(heard);
        // Each read consumes one event, so the second read returns the depth event at 2000 with
        // its alias.
        assertEquals(1000, tree.read(false).event.time);
        assertEquals("ES@CME", tree.read(false).alias);

        tree.rewindTo(3000);
        // The state just before the rewind point holds the instrument added at 1000.
        InstrumentBundle state = tree.stateAt(2999);
        assertEquals(ES, state.instruments.instrumentInfos.get("ES@CME"));
        AggregationRewindMessage rewind = new AggregationRewindMessage(3000);
        tree.applyRewind(rewind, true);
        assertEquals(Map.of(16000, 7L), rewind.aliasToOrderBooksMap.get("ES@CME").getBidMap());
        // After the rewind the last trade price, 16001, is stored under the alias.
        assertEquals(16001.0, rewind.valuesByKey.get("ES@CME"));

        // A peek, as for the replay clock, leaves the event to be played.
        assertEquals(3000, tree.read(true).event.time);
        assertEquals(3000, tree.read(false).event.time);
        assertEquals(4000, tree.read(false).event.time);
        // More may still come while the loader runs.
        assertNull(tree.read(false));
        // Null with the tree not finished means the reader should wait for more events, not stop.
        assertFalse(tree.isFinished());

        tree.publish(new MarkerEvent(5000));
        assertEquals(5000, tree.read(false).event.time);
        assertNull(tree.read(false));
        // A null read alone does not end the replay; the tree reports finished only after the
        // second one.
        assertNull(tree.read(false));
        assertTrue(tree.isFinished());
        assertEquals(List.of("finished"), heard);
    }

    @Test
    void exportPollsFromTheRewindPointAndIsRefusedWhileLoading() {
        EventSource tree = replayTree(new ArrayList<>());
        tree.setLoading(true, false);
        // Rewinding is refused while loading and allowed once loading has stopped.
        assertFalse(tree.canRewindTo(2500));
        tree.setLoading(false, true);
        assertTrue(tree.canRewindTo(2500));
        // Polling starts at the first event at or after 2500, which is the trade at 3000; the true
        // flag peeks without consuming it.
        assertEquals(3000, tree.pollNext(true).event.time);
        assertEquals(3000, tree.pollNext(false).event.time);
        assertEquals(4000, tree.pollNext(false).event.time);
        assertNull(tree.pollNext(false));
        tree.finishExport();
        // After finishExport, polling starts over from the beginning and passes only instrument
        // events, so it gives the one at 1000.
        tree.setClassFilter(c -> c == InstrumentAddedEvent.class);
        assertEquals(1000, tree.pollNext(false).event.time);
        assertNull(tree.pollNext(false));
    }

    @Test
    void bufferedLevelFileKeepsAnEarlierWriteThatIsStillBufferedAtClose(@TempDir Path dir) throws Exception {
        File mapped = dir.resolve("mapped.dat").toFile();
        File plain = dir.resolve("plain.dat").toFile();
        // Both buffered stores a level file can be given.
        for (FileStorage store : List.of(new CachedMappedFile(mapped, 16), new BufferedWriteFile(plain, 16))) {
            store.write(100, new byte[] {1, 2});
            // Below the write buffer's offset, so the buffer moves back to it.
            store.write(0, new byte[] {3, 4});
            // close has to flush the buffer, or the write still held in it would be lost.
            store.close();
        }
        for (File file : List.of(mapped, plain)) {
            byte[] stored = Files.readAllBytes(file.toPath());
            assertEquals(3, stored[0]);
            assertEquals(4, stored[1]);
            // Both writes are in the file: the later one at 0 and the earlier one at 100.
            assertEquals(1, stored[100]);
        }
    }
}
