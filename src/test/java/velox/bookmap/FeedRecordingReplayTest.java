/*
 * Exercises FeedRecorder placed between a fake provider and a listener above it. The first test
 * records instrument, depth, trade, MBO, order and execution events into a feed file and an orders
 * file. It then rotates to a second feed file and stops. ReplayFile.read checks each file's record
 * types, times and fields, and the test checks that depth events still reached the listener above.
 * The second test copies the chart's feed export: block live events, write a range through the
 * recorder's write methods, finish the file, unblock. Both tests open, rotate and close files
 * through startFile, passing null for whatever is not being opened or finished.
 */
package velox.bookmap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import velox.api.layer1.Layer1ApiAdapter;
import velox.api.layer1.Layer1ApiBasicListenable;
import velox.api.layer1.Layer1ApiDataListener;
import velox.api.layer1.Layer1ApiInstrumentListener;
import velox.api.layer1.Layer1ApiMboDataListener;
import velox.api.layer1.Layer1ApiProvider;
import velox.api.layer1.Layer1ApiTradingListener;
import velox.api.layer1.common.ListenableHelper;
import velox.api.layer1.data.ExecutionInfo;
import velox.api.layer1.data.InstrumentInfo;
import velox.api.layer1.data.Layer1ApiProviderSupportedFeatures;
import velox.api.layer1.data.LoginData;
import velox.api.layer1.data.OrderDuration;
import velox.api.layer1.data.OrderInfo;
import velox.api.layer1.data.OrderInfoUpdate;
import velox.api.layer1.data.OrderSendParameters;
import velox.api.layer1.data.OrderStatus;
import velox.api.layer1.data.OrderType;
import velox.api.layer1.data.OrderUpdateParameters;
import velox.api.layer1.data.SubscribeInfo;
import velox.api.layer1.data.TradeInfo;

/**
 * Live recording: data passing up through the FeedRecorder layer lands in the feed and orders
 * files the chart rotates to, and ReplayFile reads every record back.
 */
class FeedRecordingReplayTest {

    /** Stands in for the data feed below the recorder: it only emits events at a set time. */
    static class Feed extends Layer1ApiBasicListenable implements Layer1ApiProvider {
        /**
         * The value getCurrentTime reports; tests set it before each event, and recorded records
         * carry it as their time (for example 1000 for the instrument).
         */
        long time;

        /**
         * Each helper calls every listener in the matching inherited list, synchronously, on the
         * caller's thread.
         */
        void instrument(String alias, InstrumentInfo info) {
            for (Layer1ApiInstrumentListener l : instrumentListeners) l.onInstrumentAdded(alias, info);
        }
        void depth(String alias, boolean isBid, int price, int size) {
            for (Layer1ApiDataListener l : dataListeners) l.onDepth(alias, isBid, price, size);
        }
        void trade(String alias, double price, int size, TradeInfo info) {
            for (Layer1ApiDataListener l : dataListeners) l.onTrade(alias, price, size, info);
        }
        void mboSend(String alias, String id, boolean isBid, int price, int size) {
            for (Layer1ApiMboDataListener l : mboDataListeners) l.onMboSend(alias, id, isBid, price, size);
        }
        void order(OrderInfoUpdate u) {
            for (Layer1ApiTradingListener l : tradingListeners) l.onOrderUpdated(u);
        }
        void execution(ExecutionInfo e) {
            for (Layer1ApiTradingListener l : tradingListeners) l.onOrderExecuted(e);
        }
        /**
         * Request methods do nothing and most queries return null; only getCurrentTime and
         * getSource give values.
         */
        @Override public void login(LoginData loginData) { }
        @Override public void subscribe(SubscribeInfo subscribeInfo) { }
        @Override public void unsubscribe(String alias) { }
        @Override public void sendOrder(OrderSendParameters orderSendParameters) { }
        @Override public void updateOrder(OrderUpdateParameters orderUpdateParameters) { }
        @Override public Object sendUserMessage(Object data) { return null; }
        @Override public Layer1ApiProviderSupportedFeatures getSupportedFeatures() { return null; }
        @Override public String formatPrice(String alias, double price) { return null; }
        @Override public long getCurrentTime() { return time; }
        @Override public String getSource() { return "feed"; }
        @Override public void close() { }
    }

    /**
     * Pips of 0.25 and the full name "E-mini" are the fields the first test reads back from the
     * file.
     */
    static final InstrumentInfo ES = new InstrumentInfo("ES", "CME", "FUT", 0.25, 50, "E-mini", true);

    /**
     * Only the id and the status vary; 4000.25 comes back as the update's limit price.
     */
    static OrderInfoUpdate order(String id, OrderStatus status) {
        return new OrderInfoUpdate(new OrderInfo("ES@CME", id, true, OrderType.LMT, id, false, 0, 1, Double.NaN,
                OrderDuration.GTC, status, 4000.25, Double.NaN, false, 0L, false));
    }

    @Test
    void recordedFeedAndOrdersAreReadBackWholeAndEachRotatedFileHasItsInstruments(@TempDir Path dir) throws Exception {
        // The launch pad choices a licence allows: record data and orders.
        Feed feed = new Feed();
        // The two flags choose data and orders recording; the export test passes false for orders,
        // and isOrdersEnabled then reports false.
        FeedRecorder recorder = new FeedRecorder(feed, true, true);
        List<String> above = new ArrayList<>();
        // A listener above the recorder shows that events are passed up as well as recorded.
        ListenableHelper.addListeners(recorder, new Layer1ApiAdapter() {
            @Override
            public void onDepth(String alias, boolean isBid, int price, int size) {
                above.add("depth " + price);
            }
        });
        File bmf = dir.resolve("feed_1.bmf").toFile();
        File bmo = dir.resolve("feed_1.bmo").toFile();
        RecordingInfo feedInfo = new RecordingInfo();
        RecordingInfo ordersInfo = new RecordingInfo();
        // Across the three calls the arguments read as: the time, then for the feed and then the
        // orders, the new file, the info being finished, and the info for the new file. Here
        // nothing is finished and both files open at 100.
        recorder.startFile(100L, bmf, null, feedInfo, bmo, null, ordersInfo);
        // The owner is set after the file is open, yet it comes back as the file's source and as
        // its first record, OWNER.
        feedInfo.setOwner("instance-1");

        feed.time = 1_000;
        feed.instrument("ES@CME", ES);
        feed.time = 2_000;
        feed.depth("ES@CME", true, 16000, 7);
        feed.time = 3_000;
        // TradeInfo's second flag comes back as isBidAggressor and its last string as
        // passiveOrderId.
        feed.trade("ES@CME", 16001, 2, new TradeInfo(false, true, true, false, "a1", "p1"));
        feed.mboSend("ES@CME", "m1", false, 16002, 3);
        // Orders and executions go only to the .bmo file; the feed file's record list below has
        // neither.
        feed.order(order("o1", OrderStatus.WORKING));
        feed.execution(new ExecutionInfo("o1", 1, 4000.25, "x1", 3_000, false));

        // Rotation: the next file gets the instrument before its first data, the orders file goes on.
        File bmf2 = dir.resolve("feed_2.bmf").toFile();
        RecordingInfo feedInfo2 = new RecordingInfo();
        // feedInfo ends here at 4000, which is read back as the first file's endTime. ordersInfo
        // is passed as both old and new, so the orders file carries on.
        recorder.startFile(4_000L, bmf2, feedInfo, feedInfo2, null, ordersInfo, ordersInfo);
        feed.time = 5_000;
        // The second file's INSTRUMENT record is stamped 5000, the time of this first data after
        // rotation, not the original 1000.
        feed.depth("ES@CME", true, 16000, 0);
        // No new files, so both recordings end, the orders file at 6000, and isRecording turns
        // false.
        recorder.startFile(6_000L, null, feedInfo2, null, null, ordersInfo, null);
        assertFalse(recorder.isRecording());

        // Both depth events went up, the one before rotation and the one after.
        assertEquals(List.of("depth 16000", "depth 16000"), above);

        ReplayFile first = ReplayFile.read(bmf, null);
        assertEquals(4_000L, first.endTime);
        assertEquals("instance-1", first.getSource());
        // OWNER comes first, then the events in the order they were sent.
        assertEquals(List.of(RecordType.OWNER, RecordType.INSTRUMENT, RecordType.DEPTH, RecordType.TRADE,
                RecordType.MBO_SEND), first.records.stream().map(r -> r.type).collect(Collectors.toList()));
        ReplayFile.Record instrument = first.records.get(1);
        assertEquals(1_000L, instrument.time);
        assertEquals("ES@CME", instrument.alias);
        assertEquals(0.25, instrument.instrumentInfo.pips);
        assertEquals("E-mini", instrument.instrumentInfo.fullName);
        ReplayFile.Record trade = first.records.get(3);
        assertEquals(16001.0, trade.tradePrice);
        assertTrue(trade.tradeInfo.isBidAggressor);
        assertEquals("p1", trade.tradeInfo.passiveOrderId);
        assertEquals("m1", first.records.get(4).text);

        ReplayFile second = ReplayFile.read(bmf2, null);
        assertEquals(List.of(RecordType.INSTRUMENT, RecordType.DEPTH),
                second.records.stream().map(r -> r.type).collect(Collectors.toList()));
        assertEquals(5_000L, second.records.get(0).time);
        assertEquals(0, second.records.get(1).size);

        ReplayFile orders = ReplayFile.read(bmo, null);
        assertEquals(6_000L, orders.endTime);
        // One order update and one execution, in the order they were sent.
        assertEquals(2, orders.records.size());
        assertEquals(OrderStatus.WORKING, orders.records.get(0).orderUpdate.status);
        assertEquals(4000.25, orders.records.get(0).orderUpdate.limitPrice);
        assertEquals("x1", orders.records.get(1).execution.executionId);
    }

    @Test
    void feedExportWritesItsRangeWhileLiveDataIsHeld(@TempDir Path dir) throws Exception {
        Feed feed = new Feed();
        // Data only; the orders flag is false, and no orders file is asked for below either.
        FeedRecorder recorder = new FeedRecorder(feed, true, false);
        List<Integer> above = new ArrayList<>();
        ListenableHelper.addListeners(recorder, new Layer1ApiAdapter() {
            @Override
            public void onDepth(String alias, boolean isBid, int price, int size) {
                above.add(price);
            }
        });
        feed.instrument("ES@CME", ES);
        // As the chart's feed export runs: recording off, feed blocked, the range written into
        // the export file, then the file finished and the feed unblocked.
        recorder.setRecording(false);
        BlockEventsMessage block = new BlockEventsMessage(true, new CountDownLatch(1));
        // Handling the block message counts its latch down, so a caller can wait on the latch
        // until events are held.
        recorder.sendUserMessage(block);
        assertEquals(0, block.latch.getCount());
        feed.depth("ES@CME", true, 1, 1);
        feed.depth("ES@CME", true, 2, 1);
        // Depths sent while blocked have not reached the listener above.
        assertTrue(above.isEmpty());

        File export = dir.resolve("export.bmf").toFile();
        RecordingInfo exportInfo = new RecordingInfo();
        // Only the export feed file is opened, with no earlier info and no orders arguments.
        recorder.startFile(10L, export, null, exportInfo, null, null, null);
        // The write calls take their time explicitly; the feed's clock is never set in this test,
        // and the last trade is read back at 12.
        recorder.writeInstrument(10L, "ES@CME", ES);
        recorder.writeDepth(10L, "ES@CME", false, 16004, 9);
        recorder.writeMboSend(10L, "ES@CME", "m7", true, 16000, 2);
        recorder.writeTrade(12L, "ES@CME", 16001.5, 4, new TradeInfo(false, false, true, true, null, null));
        // A null time and a null new file finish the export, with exportInfo passed as the info to
        // end.
        recorder.startFile(null, null, exportInfo, null, null, null, null);
        // Unblocking lets held depths 1 and 2 through ahead of the new depth 3, in order, as the
        // assertion below shows.
        recorder.sendUserMessage(new BlockEventsMessage(false, new CountDownLatch(0)));
        feed.depth("ES@CME", true, 3, 1);

        assertEquals(List.of(1, 2, 3), above);
        ReplayFile read = ReplayFile.read(export, null);
        assertEquals(List.of(RecordType.INSTRUMENT, RecordType.DEPTH, RecordType.MBO_SEND, RecordType.TRADE),
                read.records.stream().map(r -> r.type).collect(Collectors.toList()));
        assertEquals(16004, read.records.get(1).price);
        assertEquals("m7", read.records.get(2).text);
        assertEquals(12L, read.records.get(3).time);
        // Orders recording was not chosen, so no orders file is opened.
        assertFalse(recorder.isOrdersEnabled());
        assertFalse(recorder.isRecording());
    }
}
