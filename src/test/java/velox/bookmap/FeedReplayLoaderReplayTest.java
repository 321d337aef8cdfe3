/*
 * Records a short session with FeedRecorder and reads it back through OrdersLoader. The record
 * method writes the feed and orders files the tests share, including a notes command. The first
 * test loads both files, checks the options and source the feed file gives, then starts playback.
 * It compares each played event, prefixed with the loader's current time, with the expected
 * sequence. The second test builds an orders export with RecordWriter and imports it up to a
 * cut-off time. The third test gives readSource a text file and expects the failure to reach the
 * error handler rather than be thrown.
 */
package velox.bookmap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import velox.api.layer1.Layer1ApiAdapter;
import velox.api.layer1.common.ListenableHelper;
import velox.api.layer1.data.ExecutionInfo;
import velox.api.layer1.data.InstrumentInfo;
import velox.api.layer1.data.OrderInfoUpdate;
import velox.api.layer1.data.OrderStatus;
import velox.api.layer1.data.TradeInfo;

/**
 * A feed and its orders recorded by the program's recorder are opened as a replay by the feed
 * reader, which plays every recorded event with its time; an orders file is imported from it.
 */
class FeedReplayLoaderReplayTest {

    /** Collects what the reader plays, each with the reader's time at that moment. */
    static class Seen extends Layer1ApiAdapter implements SourceListener {
        /**
         * Synchronized, because playback adds events while the test thread polls the size.
         */
        final List<String> events = Collections.synchronizedList(new ArrayList<>());
        /**
         * Left null when an orders file is read directly, so those events carry no time prefix.
         */
        OrdersLoader loader;

        private void add(String s) {
            events.add((loader == null ? "" : loader.getCurrentTime() + " ") + s);
        }
        @Override public void onInstrumentAdded(String alias, InstrumentInfo info) { add("instrument " + alias + " " + info.pips); }
        @Override public void onDepth(String alias, boolean isBid, int price, int size) { add("depth " + price + " " + size); }
        @Override public void onTrade(String alias, double price, int size, TradeInfo t) { add("trade " + price + " " + size); }
        @Override public void onMboSend(String alias, String id, boolean isBid, int price, int size) { add("send " + id); }
        /**
         * The cast assumes the loader plays OrderUpdateEvent instances; any other type throws
         * ClassCastException. The "@" part is the event's own time.
         */
        @Override public void onOrderUpdated(OrderInfoUpdate u) {
            add("order " + u.orderId + " " + u.status + " @" + ((OrderUpdateEvent) u).getTime());
        }
        @Override public void onOrderExecuted(ExecutionInfo e) {
            // The recorded flag is printed too, and the first test expects true for the replayed
            // execution.
            add("execution " + e.executionId + " @" + ((ExecutionEvent) e).getTime() + " " + ((ExecutionEvent) e).recorded);
        }
        /**
         * The command bytes are decoded with the platform charset, the same one getBytes uses in
         * record.
         */
        @Override public void onCommand(String name, byte[] data) { add("command " + name + " " + new String(data)); }
        @Override public void onMessage(String message) { add("message " + message); }
    }

    /** Records the small session the replay tests open: a feed with notes, and its orders. */
    static void record(File bmf, File bmo) throws Exception {
        // Recording data and orders, as the launch pad passes them when the licence allows it.
        FeedRecordingReplayTest.Feed feed = new FeedRecordingReplayTest.Feed();
        FeedRecorder recorder = new FeedRecorder(feed, true, true);
        RecordingInfo feedInfo = new RecordingInfo();
        RecordingInfo ordersInfo = new RecordingInfo();
        // Both files open at time 0, with null where an earlier info would be finished.
        recorder.startFile(0L, bmf, null, feedInfo, bmo, null, ordersInfo);
        feedInfo.setOwner("instance-1");
        feed.time = 1_000;
        feed.instrument("ES@CME", FeedRecordingReplayTest.ES);
        feed.time = 2_000;
        feed.depth("ES@CME", true, 16000, 7);
        // Notes are written at the feed's current time, 2000, and play back as a command named
        // JSNotesData.
        recorder.writeNotes("JSNotesData", "n1".getBytes());
        feed.time = 3_000;
        // At 3000 the order is sent before the trade and the MBO event, yet the expected playback
        // lists it after both, at the same time.
        feed.order(FeedRecordingReplayTest.order("o1", OrderStatus.WORKING));
        feed.trade("ES@CME", 16001, 2, new TradeInfo(false, true, true, true, null, null));
        feed.mboSend("ES@CME", "m1", false, 16002, 3);
        feed.time = 4_000;
        feed.execution(new ExecutionInfo("o1", 1, 4000.25, "x1", 4_000, false));
        feed.order(FeedRecordingReplayTest.order("o1", OrderStatus.FILLED));
        // Ends both files at 5000 and opens no new ones.
        recorder.startFile(5_000L, null, feedInfo, null, null, ordersInfo, null);
    }

    @Test
    void recordedFeedIsReplayedWithEveryEventAndItsInstrument(@TempDir Path dir) throws Exception {
        File bmf = dir.resolve("feed.bmf").toFile();
        File bmo = dir.resolve("feed.bmo").toFile();
        record(bmf, bmo);

        // As the replay provider opens a file: the file with options, then its .bmo sibling.
        OrdersLoader loader = new OrdersLoader(e -> {
            throw new RuntimeException(e);
        });
        ReplayFileOptions options = new ReplayFileOptions();
        // The feed file fills the options with the items checked below: a version item whose
        // payload is 1, and the alias. The .bmo file gets null options.
        loader.loadReplayFile(bmf, options, true);
        loader.loadReplayFile(bmo, null, true);
        assertEquals(List.of("1", "ES@CME"),
                options.getItems().stream().map(i -> i.getPayload().toString()).collect(Collectors.toList()));
        assertEquals(FeedVersionItem.class, options.getItems().get(0).getClass());
        assertEquals("instance-1", loader.getSource());

        Seen seen = new Seen();
        seen.loader = loader;
        ListenableHelper.addListeners(loader, seen);
        // Seen is registered both ways the loader takes it: as a listener and as the handler.
        loader.setHandler(seen);
        loader.startLoading();
        long deadline = System.currentTimeMillis() + 5_000;
        // Waits for all nine expected events or five seconds, whichever comes first; a short list
        // then fails the equality check.
        while (seen.events.size() < 9 && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
        }
        // The source message comes first at time 0; every other event follows at its recorded
        // time.
        assertEquals(List.of(
                "0 message instance-1",
                "1000 instrument ES@CME 0.25",
                "2000 depth 16000 7",
                "2000 command JSNotesData n1",
                "3000 trade 16001.0 2",
                "3000 send m1",
                "3000 order o1 WORKING @3000",
                "4000 execution x1 @4000 true",
                "4000 order o1 FILLED @4000"), seen.events);
        loader.close();
    }

    @Test
    void ordersFileIsImportedUpToTheLoadTimeWithItsSource(@TempDir Path dir) throws Exception {
        File bmf = dir.resolve("feed.bmf").toFile();
        File bmo = dir.resolve("feed.bmo").toFile();
        record(bmf, bmo);
        File exported = dir.resolve("orders.bmo").toFile();
        // An export of the replay's orders in the binary format, owned by the replay.
        RecordingInfo info = new RecordingInfo();
        // A recorder with both flags off is used only to create the orders file with its owner
        // string.
        RecordWriter writer = new FeedRecorder(new FeedRecordingReplayTest.Feed(), false, false)
                .writeOrders(exported, info, "Replay:ES@CME");
        // Copies each record of the recorded .bmo: type code and time, then the update body or the
        // execution body.
        for (ReplayFile.Record r : ReplayFile.read(bmo, null).records) {
            writer.writeShort(r.type.code);
            writer.writeLong(r.time);
            if (r.orderUpdate != null) {
                writer.writeOrderUpdate(r.orderUpdate);
            } else {
                writer.writeExecution(r.execution);
            }
        }
        writer.close();
        // The end time set on the info before it is closed comes back as the file's endTime.
        info.setEndTime(4_000L);
        info.close();
        assertEquals(4_000L, ReplayFile.read(exported, null).endTime);

        OrdersLoader loader = new OrdersLoader(e -> {
            throw new RuntimeException(e);
        });
        Seen seen = new Seen();
        // A cut-off of 3500 keeps the WORKING update at 3000 and drops the execution and the
        // FILLED update at 4000. The returned source is the owner string written above.
        String source = loader.readSource(true, 3_500L, exported, null, seen);
        assertEquals("Replay:ES@CME", source);
        assertEquals(List.of("order o1 WORKING @3000"), seen.events);
    }

    @Test
    void unreadableOrdersFileGoesToTheErrorHandler(@TempDir Path dir) throws Exception {
        File junk = dir.resolve("junk.bmo").toFile();
        Files.writeString(junk.toPath(), "not orders");
        List<Exception> errors = new ArrayList<>();
        OrdersLoader loader = new OrdersLoader(errors::add);
        // On a file it can't read, readSource returns null and hands the ReplayLoadException to
        // the handler.
        assertNull(loader.readSource(false, Long.MAX_VALUE, junk, null, new Seen()));
        assertEquals(1, errors.size());
        assertTrue(errors.get(0) instanceof ReplayLoadException);
    }
}
