/*
 * Sits in the provider chain and writes each incoming instrument, depth, trade, MBO and order
 * event to the open files before passing it on. Each feed-data writer goes through writeFeedRecord
 * under this object's lock. That path first makes sure the file carries the alias's instrument
 * record, then writes type, time and alias, then the event's own fields. startFile swaps files
 * under the same lock, so no write interleaves with a file change. The blocked flag and heldEvents
 * are guarded by a separate lock: while blocked, hold queues each callback as a Runnable, and
 * unblocking replays the queue in arrival order. A write error turns recording off and notifies
 * the state listeners.
 */
package velox.bookmap;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import velox.api.layer1.Layer1ApiProvider;
import velox.api.layer1.common.Log;
import velox.api.layer1.data.ExecutionInfo;
import velox.api.layer1.data.InstrumentInfo;
import velox.api.layer1.data.OrderInfoUpdate;
import velox.api.layer1.data.TradeInfo;
import velox.api.layer1.layers.Layer1ApiRelay;

/**
 * Layer that records what passes up through it into feed files (.bmf) and orders files (.bmo),
 * in the RecordWriter layout, and writes export ranges handed to it. Live data is recorded only
 * while recording is on and a feed file is open; orders only when orders recording was chosen.
 * While a BlockEventsMessage blocks it, data from below is held and passed on, in order, once
 * unblocked.
 */
public class FeedRecorder extends Layer1ApiRelay {

    /**
     * Fixed at construction; recordOrderUpdate and recordExecution check only ordersOut, not this
     * flag.
     */
    private final boolean ordersRecordingEnabled;
    /**
     * Read without the lock in every callback, so volatile makes a change by setRecording or
     * failed visible there.
     */
    private volatile boolean recording;
    /**
     * Null while no file is open; every writer checks for null first, and all access happens under
     * this object's lock.
     */
    private RecordWriter feedOut;
    private RecordWriter ordersOut;
    /**
     * Every instrument currently added, keyed by alias and kept whether or not recording is on, so
     * ensureInstrument can write its record into a file opened later.
     */
    private final Map<String, InstrumentInfo> instruments = new LinkedHashMap<>();
    /**
     * Aliases whose instrument record the open feed file holds.
     */
    private final Set<String> writtenAliases = new HashSet<>();
    private final List<Consumer<Boolean>> stateListeners = new ArrayList<>();

    private boolean blocked = false;
    /**
     * Guarded, together with blocked, by the heldEvents monitor rather than by this.
     */
    private final List<Runnable> heldEvents = new ArrayList<>();

    /**
     * dataRecording and ordersRecording are the launch choices to record live data and orders.
     */
    public FeedRecorder(Layer1ApiProvider provider, boolean dataRecording, boolean ordersRecording) throws IOException {
        super(provider);
        this.recording = dataRecording;
        this.ordersRecordingEnabled = ordersRecording;
    }

    public boolean isRecording() {
        return recording;
    }

    /**
     * Notifies the listeners even when the value does not change.
     */
    public void setRecording(boolean recording) {
        this.recording = recording;
        notifyState();
    }

    public boolean isOrdersRecordingEnabled() {
        return ordersRecordingEnabled;
    }

    /**
     * True while orders go into an open orders file.
     */
    public synchronized boolean isOrdersEnabled() {
        return ordersOut != null;
    }

    public void addStateListener(Consumer<Boolean> listener) {
        synchronized (stateListeners) {
            stateListeners.add(listener);
        }
    }

    /**
     * Copies the list under its lock and calls the listeners outside it, so a listener may add
     * another listener without a ConcurrentModificationException. Each listener gets the value of
     * recording read at the moment it is called.
     */
    private void notifyState() {
        List<Consumer<Boolean>> listeners;
        synchronized (stateListeners) {
            listeners = new ArrayList<>(stateListeners);
        }
        for (Consumer<Boolean> listener : listeners) {
            listener.accept(recording);
        }
    }

    /**
     * Finishes the old files at time (the current time if null) and opens the new ones. A null
     * feedFile stops recording. An orders writer passed as both old and new keeps its file open.
     */
    public void startFile(Long time, File feedFile, RecordingInfo oldFeedInfo, RecordingInfo newFeedInfo,
            File ordersFile, RecordingInfo oldOrdersInfo, RecordingInfo newOrdersInfo) throws IOException {
        // The time is taken before the lock, so waiting for the lock does not shift the end time
        // stamped on the old files.
        long t = time != null ? time : getCurrentTime();
        synchronized (this) {
            // The old file gets its end time and is closed before feedOut is dropped.
            if (oldFeedInfo != null) {
                oldFeedInfo.setEndTime(t);
                oldFeedInfo.close();
            }
            feedOut = null;
            // Cleared even when no new file opens, so the next file starts with no alias marked
            // and gets each instrument record again before that alias's first data.
            writtenAliases.clear();
            if (feedFile != null) {
                feedOut = new RecordWriter(feedFile);
                // A non-null feedFile needs a non-null newFeedInfo.
                newFeedInfo.bind(feedOut, t);
            }
            // Reference comparison: the same RecordingInfo as old and new leaves ordersOut and its
            // file untouched. Two nulls skip this block as well.
            if (oldOrdersInfo != newOrdersInfo) {
                if (oldOrdersInfo != null) {
                    oldOrdersInfo.setEndTime(t);
                    oldOrdersInfo.close();
                }
                ordersOut = null;
                // An orders file opens only when both file and info are given; otherwise ordersOut
                // stays null and orders go unrecorded.
                if (ordersFile != null && newOrdersInfo != null) {
                    ordersOut = new RecordWriter(ordersFile);
                    newOrdersInfo.bind(ordersOut, t);
                }
            }
        }
        // Outside the lock, so listeners notified by setRecording do not run while holding this.
        if (feedFile == null) {
            setRecording(false);
        }
    }

    /**
     * A write failure stops recording rather than the data flow.
     */
    private void failed(IOException e) {
        // Called from inside the synchronized writers, so the listeners notified here run while
        // this object's lock is held.
        Log.error("Recording failed", e);
        setRecording(false);
    }

    public synchronized void writeInstrument(long time, String alias, InstrumentInfo info) {
        if (feedOut != null) {
            // The alias is marked before the write, so if the write fails it stays marked and
            // ensureInstrument will not try it again for this file.
            writtenAliases.add(alias);
            try {
                feedOut.writeRecord(RecordType.INSTRUMENT, time);
                feedOut.writeString(alias);
                feedOut.writeInstrumentInfo(info);
            } catch (IOException e) {
                failed(e);
            }
        }
    }

    /**
     * A file opened after an instrument was added gets its instrument record before its first
     * data, so every file can be replayed on its own.
     */
    private void ensureInstrument(long time, String alias) {
        // Does nothing for an alias that was never added, so that alias's data is written with no
        // instrument record before it.
        if (!writtenAliases.contains(alias) && instruments.containsKey(alias)) {
            writeInstrument(time, alias, instruments.get(alias));
        }
    }

    /**
     * Writes one record of the live feed: its type, time and instrument, then its own fields. The
     * instrument's record goes first when the file has none for it yet.
     */
    private void writeFeedRecord(RecordType type, long time, String alias, RecordFields fields) {
        if (feedOut != null) {
            // Runs under the same lock as the record that follows, so the instrument record and
            // the data that needs it go out together.
            ensureInstrument(time, alias);
            try {
                feedOut.writeRecord(type, time);
                feedOut.writeString(alias);
                fields.write(feedOut);
            } catch (IOException e) {
                failed(e);
            }
        }
    }

    private interface RecordFields {
        void write(RecordWriter out) throws IOException;
    }

    public synchronized void writeDepth(long time, String alias, boolean isBid, int price, int size) {
        // Field order is the file layout: after the common header come isBid, price and size, and
        // a reader must read them back in that order.
        writeFeedRecord(RecordType.DEPTH, time, alias, out -> {
            out.writeBoolean(isBid);
            out.writeInt(price);
            out.writeInt(size);
        });
    }

    public synchronized void writeTrade(long time, String alias, double price, int size, TradeInfo tradeInfo) {
        writeFeedRecord(RecordType.TRADE, time, alias, out -> {
            out.writeDouble(price);
            out.writeInt(size);
            out.writeTradeInfo(tradeInfo);
        });
    }

    public synchronized void writeMboSend(long time, String alias, String orderId, boolean isBid, int price, int size) {
        writeFeedRecord(RecordType.MBO_SEND, time, alias, out -> {
            out.writeString(orderId);
            out.writeBoolean(isBid);
            out.writeInt(price);
            out.writeInt(size);
        });
    }

    public synchronized void writeMboReplace(long time, String alias, String orderId, int price, int size) {
        writeFeedRecord(RecordType.MBO_REPLACE, time, alias, out -> {
            out.writeString(orderId);
            out.writeInt(price);
            out.writeInt(size);
        });
    }

    public synchronized void writeMboCancel(long time, String alias, String orderId) {
        writeFeedRecord(RecordType.MBO_CANCEL, time, alias, out -> {
            out.writeString(orderId);
        });
    }

    public synchronized void writeOhlc(long time, String alias, double low, double close, double open, double high) {
        // The order low, close, open, high is what a reader of this record must follow, not the
        // usual open-high-low-close order.
        writeFeedRecord(RecordType.OHLC, time, alias, out -> {
            out.writeDouble(low);
            out.writeDouble(close);
            out.writeDouble(open);
            out.writeDouble(high);
        });
    }

    public synchronized void writeExecution(long time, String alias, String orderId, double price, int size) {
        writeFeedRecord(RecordType.FEED_EXECUTION, time, alias, out -> {
            out.writeString(orderId);
            out.writeDouble(price);
            out.writeInt(size);
        });
    }

    /**
     * Tied to no instrument, so no instrument record goes before it. The length goes ahead of the
     * bytes so a reader knows how many follow; an empty array writes a length of zero and no
     * payload.
     */
    public synchronized void writeCustom(long time, String name, byte[] data) {
        if (feedOut != null) {
            try {
                feedOut.writeRecord(RecordType.USER_DATA, time);
                feedOut.writeString(name);
                feedOut.writeInt(data.length);
                feedOut.write(data);
            } catch (IOException e) {
                failed(e);
            }
        }
    }

    /**
     * Notes go into the feed as user data at the current time.
     */
    public void writeNotes(String name, byte[] data) {
        // Written whenever a feed file is open, whether or not recording is on, because
        // writeCustom checks only feedOut.
        writeCustom(getCurrentTime(), name, data);
    }

    /**
     * Opens a binary orders file; source, when given, is written as its owner.
     */
    public RecordWriter writeOrders(File file, RecordingInfo info, String source) throws IOException {
        // The writer is returned to the caller and not stored in ordersOut, so orders passing
        // through this layer do not go into it.
        RecordWriter writer = new RecordWriter(file);
        info.bind(writer, getCurrentTime());
        if (source != null) {
            info.setOwner(source);
        }
        return writer;
    }

    /**
     * Opens a plain text orders file.
     */
    public OrdersFileWriter writeOrders(File file) throws IOException {
        return new OrdersFileWriter(file);
    }

    /**
     * Updates and executions flagged skipRecording are passed on unrecorded.
     */
    private synchronized void recordOrderUpdate(OrderInfoUpdate update) {
        // Only an OrderUpdateEvent can carry skipRecording; any other OrderInfoUpdate is written.
        // Orders are written whenever ordersOut is set, regardless of recording, and take the
        // current time rather than a time from the update.
        if (ordersOut != null && !(update instanceof OrderUpdateEvent && ((OrderUpdateEvent) update).skipRecording)) {
            try {
                ordersOut.writeRecord(RecordType.ORDER_UPDATE, getCurrentTime());
                ordersOut.writeOrderUpdate(update);
            } catch (IOException e) {
                failed(e);
            }
        }
    }

    private synchronized void recordExecution(ExecutionInfo execution) {
        if (ordersOut != null && !(execution instanceof ExecutionEvent && ((ExecutionEvent) execution).skipRecording)) {
            try {
                ordersOut.writeRecord(RecordType.EXECUTION, getCurrentTime());
                ordersOut.writeExecution(execution);
            } catch (IOException e) {
                failed(e);
            }
        }
    }

    /**
     * Holds the event while blocked; true when held.
     */
    private boolean hold(Runnable event) {
        // The check and the add happen under the same monitor that unblocking holds while it
        // copies and replays, so no event is added after the copy and then left behind.
        synchronized (heldEvents) {
            if (blocked) {
                heldEvents.add(event);
                return true;
            }
        }
        return false;
    }

    @Override
    public Object sendUserMessage(Object data) {
        // A BlockEventsMessage is handled here and returns null; any other message goes to super.
        if (data instanceof BlockEventsMessage) {
            BlockEventsMessage message = (BlockEventsMessage) data;
            synchronized (heldEvents) {
                blocked = message.block;
                if (!blocked) {
                    // The replay runs while this thread still holds the heldEvents monitor and
                    // blocked is false. Each re-entered callback therefore passes through hold,
                    // which is reentrant for this thread. Events from other threads wait in hold
                    // until the replay ends, which keeps arrival order.
                    List<Runnable> events = new ArrayList<>(heldEvents);
                    heldEvents.clear();
                    events.forEach(Runnable::run);
                }
            }
            // The catch-up resume passes no latch.
            if (message.latch != null) {
                // Counted down after any replay, so a thread released by the latch finds the held
                // events already passed on.
                message.latch.countDown();
            }
            return null;
        }
        return super.sendUserMessage(data);
    }

    @Override
    public void onInstrumentAdded(String alias, InstrumentInfo instrumentInfo) {
        if (hold(() -> onInstrumentAdded(alias, instrumentInfo))) {
            return;
        }
        synchronized (this) {
            // Updated under this lock because ensureInstrument reads the map from inside the
            // synchronized writers.
            instruments.put(alias, instrumentInfo);
        }
        // When recording is off, no record is written now; ensureInstrument writes it later,
        // before this alias's first data.
        if (recording) {
            writeInstrument(getCurrentTime(), alias, instrumentInfo);
        }
        super.onInstrumentAdded(alias, instrumentInfo);
    }

    @Override
    public void onInstrumentRemoved(String alias) {
        if (hold(() -> onInstrumentRemoved(alias))) {
            return;
        }
        synchronized (this) {
            // Removal writes nothing to the file and does not unmark the alias in writtenAliases.
            instruments.remove(alias);
        }
        super.onInstrumentRemoved(alias);
    }

    @Override
    public void onDepth(String alias, boolean isBid, int price, int size) {
        if (hold(() -> onDepth(alias, isBid, price, size))) {
            return;
        }
        if (recording) {
            // The record takes the time at which the callback runs, so an event held while blocked
            // is stamped with its replay time, not its arrival time.
            writeDepth(getCurrentTime(), alias, isBid, price, size);
        }
        super.onDepth(alias, isBid, price, size);
    }

    @Override
    public void onTrade(String alias, double price, int size, TradeInfo tradeInfo) {
        if (hold(() -> onTrade(alias, price, size, tradeInfo))) {
            return;
        }
        if (recording) {
            writeTrade(getCurrentTime(), alias, price, size, tradeInfo);
        }
        super.onTrade(alias, price, size, tradeInfo);
    }

    @Override
    public void onMboSend(String alias, String orderId, boolean isBid, int price, int size) {
        if (hold(() -> onMboSend(alias, orderId, isBid, price, size))) {
            return;
        }
        if (recording) {
            writeMboSend(getCurrentTime(), alias, orderId, isBid, price, size);
        }
        super.onMboSend(alias, orderId, isBid, price, size);
    }

    @Override
    public void onMboReplace(String alias, String orderId, int price, int size) {
        if (hold(() -> onMboReplace(alias, orderId, price, size))) {
            return;
        }
        if (recording) {
            writeMboReplace(getCurrentTime(), alias, orderId, price, size);
        }
        super.onMboReplace(alias, orderId, price, size);
    }

    @Override
    public void onMboCancel(String alias, String orderId) {
        if (hold(() -> onMboCancel(alias, orderId))) {
            return;
        }
        if (recording) {
            writeMboCancel(getCurrentTime(), alias, orderId);
        }
        super.onMboCancel(alias, orderId);
    }

    @Override
    public void onOrderUpdated(OrderInfoUpdate orderInfoUpdate) {
        if (hold(() -> onOrderUpdated(orderInfoUpdate))) {
            return;
        }
        // Passed to recordOrderUpdate whether or not recording is on; only ordersOut decides.
        recordOrderUpdate(orderInfoUpdate);
        super.onOrderUpdated(orderInfoUpdate);
    }

    @Override
    public void onOrderExecuted(ExecutionInfo executionInfo) {
        if (hold(() -> onOrderExecuted(executionInfo))) {
            return;
        }
        recordExecution(executionInfo);
        super.onOrderExecuted(executionInfo);
    }
}
