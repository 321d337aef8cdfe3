/*
 * Keeps an instrument's history as a single LevelSet and, in loadHistory, rebuilds it by merging a
 * time-ordered list of historical records with the events already in that level set. Merged events
 * are fed to indicator generators, whose output goes into the new level set alongside them, while
 * the provider's current storage is copied into a replacement storage that gains an
 * instrument-added marker at the merged start time. When the merge ends, the new level set and
 * storage replace the old ones, which are then closed. Most accessors delegate to the current
 * level set, synchronized on this object.
 */
package velox.bookmap;

import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.apache.commons.lang3.SerializationUtils;

import velox.api.layer1.common.Log;
import velox.api.layer1.data.InstrumentInfo;
import velox.api.layer1.data.MarketMode;
import velox.api.layer1.data.TradeInfo;
import velox.api.layer1.datastructure.events.Event;
import velox.api.layer1.datastructure.interfaces.CloneableSerializable;
import velox.api.layer1.messages.CurrentTimeUserMessage;
import velox.common.Utils;

public class TreeStructHistory<V extends Event, A extends CloneableSerializable> extends HistoryBase<V, A> {

    /**
     * Has no initialiser, so the value stored by setHistory during the superclass constructor
     * survives; an initialiser would wipe it when this class's fields are set up.
     */
    private LevelSet<V, A> history;

    /**
     * Shared by both drainEvents calls of one load, so the marker is written at most once and this
     * instrument's first existing marker is dropped at most once.
     */
    static class LoadFlags {
        boolean startWritten = false;
        boolean endWritten = false;

        private LoadFlags() {
        }
    }

    public TreeStructHistory(LevelSet<V, A> levelSet, String name, long time) {
        super(levelSet, name, time);
    }

    @Override
    public synchronized LevelSet<V, A> getHistoryAt(long time) {
        // Ignores the time and returns whichever level set is current.
        return history;
    }

    @Override
    public synchronized void setHistory(LevelSet<V, A> levelSet, long time) {
        // The previous level set is closed with false before being replaced; on the first call,
        // from the superclass constructor, history is still null.
        if (history != null) {
            history.close(false);
        }
        this.history = levelSet;
    }

    @Override
    public synchronized void replaceHistory(LevelSet<V, A> levelSet, long time) {
        setHistory(levelSet, time);
    }

    @Override
    public synchronized void setPersistent(boolean persistent) {
        // The same level set stays referenced after being closed.
        history.close(persistent);
    }

    @Override
    public synchronized Object getRawData() {
        return history.rawLevel;
    }

    @Override
    public synchronized void truncateTo(long moment) {
        history.truncate(moment);
    }

    @Override
    public synchronized void persist() {
        // Only a TimeSeries-backed history supports this; any other level set makes it throw
        // ClassCastException.
        if (history instanceof TimeSeries) {
            ((TimeSeries) history).reset();
        } else {
            throw new ClassCastException("Tree history can't cast to not persistent");
        }
    }

    @Override
    public synchronized long getTime() {
        return history.getTime();
    }

    @Override
    public synchronized Event getNextEvent(boolean keepPosition) {
        // The edge goes through toEvent, so a null edge yields null and a CustomGeneratedEvent is
        // wrapped.
        return toEvent(history.peekEdge(keepPosition));
    }

    @Override
    public void restoreIndex(HistoryBase<V, A>.HistoryIndex next) {
        // Index saving and restoring are unsupported here; both methods always throw.
        throw new UnsupportedOperationException("Available only in replay");
    }

    @Override
    public HistoryBase<V, A>.HistoryIndex getIndex() {
        throw new UnsupportedOperationException("Available only in replay");
    }

    /**
     * Waits until the current history can be acquired, then merges records and stored events; an
     * interrupt, a failed copy, an unknown record type or a cancellation ends it before the swap,
     * leaving history and storage as they were.
     */
    @Override
    public void loadHistory(List<HistoryRecords.HistoryRecord> historicalRecords,
            IndicatorFactoryHolder.IndicatorFactory factory,
            HistoryBase.LoadProgress progress,
            InstrumentInfo instrumentInfo, DataProvider dataProvider) {
        // Flips once, calling onReady, when no stored event is pending and the next record time,
        // Long.MAX_VALUE once records run out, is at or after the target.
        boolean targetReached = false;
        // Retries every 100 ms until the storage is acquired. An interrupt during sleep is logged
        // and loading stops with the interrupt flag kept.
        while (!dataProvider.tryAcquire(0L, false, new IndexedStorage[]{history})) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                Log.warn(e.toString());
                Thread.currentThread().interrupt();
                return;
            }
        }
        // The provider's current storage; it is copied into tmpToReplace and closed once the new
        // storage is installed.
        IndexedStorage tmp = dataProvider.getStorage();
        dataProvider.tryAcquire(0L, true, new IndexedStorage[]{tmp});
        long targetTime = progress.getTargetTime();

        // Reports zero of the total before anything is read.
        progress.onProgress(0, historicalRecords.size());

        int historyRecordsIndex = 0;
        // nextRecord is null for an empty list, which makes its time Long.MAX_VALUE below.
        HistoryRecords.HistoryRecord nextRecord = historyRecordsIndex >= historicalRecords.size() ? null
                : historicalRecords.get(historyRecordsIndex);

        // Example: history starting at 1000 and a first record at 800 give 800; with no records
        // the history start is kept.
        long startTime = Math.min(history.startTime, nextRecord == null ? Long.MAX_VALUE : nextRecord.getTime());

        LevelSet<V, A> newLevelSet = null;
        try {
            // If the new level set can't be created, the load ends after logging, with history
            // unchanged.
            newLevelSet = history.copyWithStart(startTime);
        } catch (FileNotFoundException e) {
            Log.error("Error while loading historical data: " + e);
            return;
        }

        // Generator output carrying an event is appended to the new level set as it is produced,
        // so indicator events sit among the loaded ones.
        final LevelSet finalLS = newLevelSet;
        DepthBook depthUpdate = new DepthBook();
        // Generators find the depth book by instrument name; processLoadedEvent keeps it current
        // with each depth event.
        Map depthStorage = new HashMap<>();
        depthStorage.put(name, depthUpdate);
        List<UpdateGenerator> generators = factory.createIndicators(indicatorResponse -> {
            if (indicatorResponse.event != null) {
                finalLS.add(indicatorResponse.event);
            }
        }, depthStorage);

        // Every generator learns the instrument before any event, stamped with the merged start
        // time.
        generators.forEach(g -> g.onInstrument(name, startTime, instrumentInfo));

        // Example: startTime 800 and tmp starting at 950 give a replacement storage starting at
        // 800.
        IndexedStorage tmpToReplace =
                dataProvider.createStorage(Math.min(startTime, tmp.getStartTime()));
        LoadFlags flags = new LoadFlags();

        // The first drain copies what tmp already holds; the second, after the merge, picks up
        // what arrived meanwhile.
        drainEvents(tmp, tmpToReplace, flags, startTime, instrumentInfo);

        int roundsCounter = 0;
        // Zero marks that no event has been processed, so no time ticks are emitted before the
        // first one.
        long lastTime = 0L;

        Event nextEvent = history.peekEdge(false);

        while (true) {
            // Cancellation is checked on rounds 0, 100, 200 and so on; cancelling returns before
            // the swap.
            if (roundsCounter++ % 100 == 0) {
                if (progress.isCancelled()) {
                    Log.info("Cancelling loading history for " + name + " based on user action");
                    return;
                }
            }

            long nextRecordTime = nextRecord == null ? Long.MAX_VALUE : nextRecord.getTime();
            long nextEventTime = nextEvent == null ? Long.MAX_VALUE : nextEvent.time;

            if (!targetReached && nextEvent == null && nextRecordTime >= targetTime) {
                targetReached = true;
                progress.onReady();
            }

            // Once the target is reached, an empty edge is polled again each round while records
            // remain, so events added to history later are still merged.
            if (targetReached && nextEvent == null) {
                nextEvent = history.peekEdge(false);
            }

            // Ends only when both sources are empty.
            if (nextEvent == null && historyRecordsIndex >= historicalRecords.size()) {
                Log.info("Finish reading historical events");
                break;
            }

            Event eventToProcess = null;

            // Strict comparison: on equal times the stored event goes first, e.g. a record and an
            // event both at 500 process the event now and the record next round.
            if (nextRecordTime < nextEventTime) {
                HistoryRecords.HistoryRecord record = nextRecord;
                if (record instanceof HistoryRecords.TradeRecord) {
                    HistoryRecords.TradeRecord r = (HistoryRecords.TradeRecord) record;
                    eventToProcess = new DepthEvent(r.getTime(), r.isBid(), r.getPrice(), r.getSize());
                } else if (record instanceof HistoryRecords.AdRecord) {
                    HistoryRecords.AdRecord r = (HistoryRecords.AdRecord) record;
                    if (Utils.isDepthLogActive()) {
                        Log.info("TreeStructHistoryLive: add AD " + r);
                    }
                    eventToProcess = new AdEvent(r.getTime(), r.getPrice(), r.getSize());
                } else if (record instanceof HistoryRecords.SnapshotRecord) {
                    HistoryRecords.SnapshotRecord r = (HistoryRecords.SnapshotRecord) record;
                    // The record size is cast to int, so values above Integer.MAX_VALUE wrap.
                    eventToProcess = new TradeEvent(record.getTime(), isSnapshotFlagSet(r), r.getPrice(), (int) r.getSize(), true,
                            true, null, null);
                } else if (record instanceof HistoryRecords.IcebergRecord) {
                    // No event is produced for this record, yet it is still consumed below.
                    HistoryRecords.IcebergRecord r = (HistoryRecords.IcebergRecord) record;
                    Log.warn("Loading icebergs events from historical data not implemented");
                } else if (record instanceof HistoryRecords.MarketModeRecord) {
                    HistoryRecords.MarketModeRecord r = (HistoryRecords.MarketModeRecord) record;
                    eventToProcess = new MarketModeEvent(record.getTime(),
                            r.isOpen() ? MarketMode.OPEN : MarketMode.END_OF_DAY);
                } else if (record instanceof HistoryRecords.BboRecord) {
                    HistoryRecords.BboRecord r = (HistoryRecords.BboRecord) record;

                    // The BBO object is Java-serialized with commons-lang SerializationUtils and
                    // carried as bytes under the same key as the ValueEvent.
                    ByteArrayEntry byteArrayEntry = new ByteArrayEntry("DXFEED_BBO_EVENT.1",
                            SerializationUtils.serialize(r.getBbo()));

                    eventToProcess = new ValueEvent(r.getTime(), "DXFEED_BBO_EVENT.1", byteArrayEntry);
                } else {
                    // Any other record type aborts the load with an exception.
                    throw new IllegalStateException("Unknown historical event: " + record.getClass());
                }
                historyRecordsIndex++;
                nextRecord = historyRecordsIndex >= historicalRecords.size() ? null
                        : historicalRecords.get(historyRecordsIndex);
            } else {
                eventToProcess = nextEvent;
                nextEvent = history.peekEdge(false);
            }

            // lastTime moves only for processed events, so ticks always start at the last real
            // event.
            if (eventToProcess != null) {
                processLoadedEvent(eventToProcess, generators, newLevelSet, depthUpdate, lastTime);
                lastTime = eventToProcess.time;
            }
            // Progress counts consumed records; stored events don't advance it.
            progress.onProgress(historyRecordsIndex, historicalRecords.size());
        }

        // Indicators are updated once, with the final depth book, after all events are merged.
        factory.updateIndicators(name, generators, depthUpdate);

        drainEvents(tmp, tmpToReplace, flags, startTime, instrumentInfo);

        // If no drained event was later than startTime, the marker is appended at the end so the
        // storage still gets one.
        if (!flags.startWritten) {
            tmpToReplace.add(new InstrumentAddedEvent(startTime, name, instrumentInfo));
        }
        // The new level set and storage take over before the old level set and tmp are closed with
        // true.
        LevelSet<V, A> tempHistory = history;
        history = newLevelSet;
        dataProvider.setStorage(tmpToReplace);
        tempHistory.close(true);
        tmp.close(true);
    }

    /**
     * Moves every event from tmp into tmpToReplace in order, inserting the instrument-added marker
     * at startTime just before the first event later than startTime and leaving out this
     * instrument's first existing marker.
     */
    private void drainEvents(IndexedStorage<? extends Event, ?> tmp, IndexedStorage<Event, InstrumentBundle> tmpToReplace,
            LoadFlags flags, long startTime, InstrumentInfo instrumentInfo) {
        Event nextEvent;
        while ((nextEvent = tmp.peekEdge(false)) != null) {
            // Example: startTime 800 and events at 700 and 900 write 700, then the marker at 800,
            // then 900.
            if (nextEvent.time > startTime && !flags.startWritten) {
                flags.startWritten = true;
                tmpToReplace.add(new InstrumentAddedEvent(startTime, name, instrumentInfo));
            }
            if (nextEvent.getClass() == InstrumentAddedEvent.class) {
                if (((InstrumentAddedEvent) nextEvent).alias.equals(name) && !flags.endWritten) {
                    flags.endWritten = true;
                } else {
                    tmpToReplace.add(nextEvent);
                }
            } else {
                tmpToReplace.add(nextEvent);
            }
        }

    }

    /**
     * Sends the event to the generators according to its type and stores it in the new level set;
     * types outside the listed cases are neither sent nor stored.
     */
    private void processLoadedEvent(Event eventToProcess, List<UpdateGenerator> generators,
            LevelSet newLevelSet, DepthBook depthUpdate, long lastTime) {
        // Skipped for the first event; otherwise each tick forEachTick yields between the previous
        // and current times reaches every generator as a CurrentTimeUserMessage.
        if (lastTime != 0L) {
            ReplayEventDispatcher.forEachTick(lastTime, eventToProcess.time, TimeUpdateInterval.DEFAULT,
                    (Long t) -> generators.forEach(g -> g
                            .accepts(t, new CurrentTimeUserMessage(t))));
        }
        switch (eventToProcess.eventType) {
            case TRADE: {
                TradeEvent tEvent = (TradeEvent) eventToProcess;
                for (UpdateGenerator generator : generators) {
                    generator.onTrade(name, tEvent.time, tEvent.price, tEvent.size,
                            new TradeInfo(false, tEvent.isBidAggressor, tEvent.isExecutionStart, tEvent.isExecutionEnd,
                                    tEvent.aggressorOrderId, tEvent.passiveOrderId));
                }
                newLevelSet.add(eventToProcess);
                break;
            }
            case DEPTH: {
                DepthEvent dEvent = (DepthEvent) eventToProcess;
                for (UpdateGenerator generator : generators) {
                    generator.onDepth(name, dEvent.time, dEvent.isBid, dEvent.price, dEvent.size);
                }
                // Generators get onDepth before the shared book changes and onDepthDelete after
                // it.
                depthUpdate.updateLevel(dEvent);
                for (UpdateGenerator generator : generators) {
                    generator.onDepthDelete(name, dEvent.time, dEvent.isBid, dEvent.price, dEvent.size);
                }
                newLevelSet.add(eventToProcess);
                break;
            }
            // These types are stored without being passed to the generators.
            case CONNECTED:
            case VALUE:
            case CUSTOM_GENERATED_EVENT_HOLDER:
            case ADD:
            case AD:
            case INSTRUMENT_ADDED_EVENT:
            case REMOVE:
            case MARKET_MODE:
                newLevelSet.add(eventToProcess);
                break;
            // Any other type is dropped.
            default:
                break;
        }
    }

    private boolean isSnapshotFlagSet(HistoryRecords.SnapshotRecord r) {
        // Only a flags value of exactly 1 counts; 3, for example, gives false.
        return r.getFlags() == 1L;
    }

    @Override
    public String toString() {
        // Concatenation prints "null" when no level set is held.
        return history + "";
    }

    @Override
    public long getCount() {
        return history.getCount();
    }

    @Override
    public void filterClasses(Predicate<Class<?>> f) {
        history.filterClasses(f);
    }

}
