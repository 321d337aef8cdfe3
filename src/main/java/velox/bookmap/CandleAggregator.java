/*
 * Turns trades and depth deletions into per-symbol candle statistics for every CandleInterval and
 * publishes them as LevelsSnapshotEvent batches. Each event updates the running Candle per
 * interval in statsBySymbol, puts a Candle built from it into a pending snapshot for the symbol,
 * and then tries to publish that snapshot. A pending snapshot is held until its expiry, which is
 * 50 ms after it was opened or the aligned-up DEFAULT boundary, whichever comes first. Snapshots
 * are flushed by later events for the same symbol or by CurrentTimeUserMessage ticks seen in
 * accepts. Only symbols registered through onInstrument are aggregated.
 */
package velox.bookmap;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import velox.api.layer1.data.InstrumentInfo;
import velox.api.layer1.data.TradeInfo;
import velox.api.layer1.messages.CurrentTimeUserMessage;

/**
 * Generates candlestick data from events. Generates stats for each candle interval.
 */
public class CandleAggregator extends UpdateGenerator {

    /**
     * Stores a candle that will be sent once the current time reaches the specified expiry.
     */
    static class PendingCandle {
        /**
         * Time in nanoseconds at or after which the snapshot may be published.
         */
        long expiry;
        LevelsSnapshotEvent candle;

        public PendingCandle(long expiry, LevelsSnapshotEvent candle) {
            super();
            this.expiry = expiry;
            this.candle = candle;
        }

    }

    /**
     * Delay after which a candle is confirmed
     */
    private static final long candleDelayNanos = TimeUnit.MILLISECONDS.toNanos(50);

    /**
     * Running candle per interval for each symbol. An entry exists only between onInstrument and
     * onInstrumentRemoved for that symbol; trade and depth events for symbols
     * without an entry are ignored.
     */
    private final Map<String, Map<CandleInterval, Candle>> statsBySymbol = new HashMap<String, Map<CandleInterval, Candle>>();

    /**
     * Snapshot awaiting publication per symbol; a concurrent map because accepts iterates its keys
     * while publishCandle removes entries.
     */
    private final Map<String, PendingCandle> pendingCandles = new ConcurrentHashMap<String, PendingCandle>();

    /**
     * Price of the most recent trade per symbol, recorded even for unregistered symbols; depth
     * deletions use it to seed a first candle.
     */
    private Map<String, Double> lastPrices = new HashMap<String, Double>();

    public CandleAggregator(Consumer<AliasedEvent> eventConsumer, Map<String, DepthBook> orderBooks) {
        super(eventConsumer, orderBooks);
    }

    @Override
    public void applyUpdate(String symbol, Object updateObject) {
        // createUpdate hands out the instance itself, so the update object is another
        // CandleAggregator whose stats and last price for this symbol are put into this one.
        CandleAggregator s = (CandleAggregator) updateObject;
        MapHelper.put(statsBySymbol, symbol, s.getStats(symbol));
        MapHelper.put(lastPrices, symbol, s.getLastPrice(symbol));
    }

    private Map<CandleInterval, Candle> getStats(String symbol) {
        return statsBySymbol.get(symbol);
    }

    private Double getLastPrice(String symbol) {
        return lastPrices.get(symbol);
    }

    @Override
    public Object createUpdate(String symbol) {
        return this;
    }

    /**
     * Publishes the pending candle of a symbol once its expiry has passed
     */
    private void publishCandle(String symbol, long now, boolean eventsSkipped) {
        PendingCandle pendingCandle = pendingCandles.get(symbol);
        // Only a non-empty snapshot whose expiry has passed is handled; an empty one stays pending
        // and getOrCreateCandle reuses it.
        if (pendingCandle != null && !pendingCandle.candle.levels.isEmpty() && pendingCandle.expiry <= now) {
            LevelsSnapshotEvent event = pendingCandle.candle;

            // When the DEFAULT candle's time lies before now, nothing is published; a
            // DialogOptions error is thrown on a separate thread, unless the caller reports
            // skipped events, in which case the snapshot is dropped without notice.
            if (event.levels.get(CandleInterval.DEFAULT).time < now) {
                if (!eventsSkipped) {
                    RuntimeException e = new RuntimeException("Publishing candle too late, " + symbol + " " + now);
                    new Thread(() -> {
                        throw new DialogOptions(
                            "Failed to publish candle for " + symbol + "\nThis error can be a result of another error (if you have got an exception recently).",
                            DialogOptions.ErrorSeverity.ERROR,
                            e
                        );
                    }).start();
                }
            } else {
                // The snapshot is restamped with the publication time and keeps the collected
                // levels.
                LevelsSnapshotEvent restamped = new LevelsSnapshotEvent(now, event.levels);
                eventConsumer.accept(new AliasedEvent(symbol, restamped));
            }
            // Removed in both branches, so the next event opens a fresh snapshot.
            pendingCandles.remove(symbol);
        }
    }

    private LevelsSnapshotEvent getOrCreateCandle(String symbol, long now) {
        // Flushes an expired snapshot first, so new stats never land in one that is already due.
        publishCandle(symbol, now, false);
        PendingCandle pendingCandle = pendingCandles.get(symbol);
        if (pendingCandle == null) {
            LevelsSnapshotEvent levelsSnapshotEvent = new LevelsSnapshotEvent(now);
            long finalCandleAligned = Candle.alignUp(now, CandleInterval.DEFAULT.getDuration());
            // Example: now = 1_000_000_000 ns and an aligned boundary of 1_020_000_000 ns give
            // min(1_050_000_000, 1_020_000_000), so the snapshot expires at the boundary rather
            // than 50 ms later.
            long expiryTime = Math.min(now + candleDelayNanos, finalCandleAligned);
            pendingCandle = new PendingCandle(expiryTime, levelsSnapshotEvent);
            pendingCandles.put(symbol, pendingCandle);
        }
        return pendingCandle.candle;
    }

    @Override
    public void onTrade(String symbol, long now, double price, int size, TradeInfo tradeInfo) {
        super.onTrade(symbol, now, price, size, tradeInfo);
        // Stored before the registration check below, so depth events for a symbol can use a price
        // that arrived before onInstrument.
        lastPrices.put(symbol, price);

        Map<CandleInterval, Candle> statsByInterval = statsBySymbol.get(symbol);
        if (statsByInterval != null) {
            LevelsSnapshotEvent candle = getOrCreateCandle(symbol, now);

            // Every interval has its own running Candle, aligned up to that interval's duration;
            // the snapshot receives a new Candle constructed from it, not the running object.
            for (CandleInterval interval : CandleInterval.values()) {
                long aligned = Candle.alignUp(now, interval.getDuration());
                Candle stats = updateStats(statsByInterval, interval, getOrderBook(symbol), aligned, now, price, size, tradeInfo);
                candle.levels.put(interval, new Candle(stats));
            }
            // Publishes right away when the expiry is not after now.
            publishCandle(symbol, now, false);
        }
    }

    @Override
    public void onDepthDelete(String symbol, long now, boolean isBid, int absolutePrice, int size) {
        super.onDepthDelete(symbol, now, isBid, absolutePrice, size);
        Map<CandleInterval, Candle> statsByInterval = statsBySymbol.get(symbol);
        if (statsByInterval != null) {
            LevelsSnapshotEvent levelsSnapshotEvent = getOrCreateCandle(symbol, now);

            for (CandleInterval interval : CandleInterval.values()) {
                long aligned = Candle.alignUp(now, interval.getDuration());
                // Until the symbol has traded, the price is NaN, so no candle is created and null
                // comes back; that interval is then left out of the snapshot.
                Candle candle = updateDepthStats(
                        statsByInterval,
                        interval,
                        getOrderBook(symbol),
                        lastPrices.getOrDefault(symbol, Double.NaN),
                        aligned,
                        now,
                        isBid,
                        absolutePrice,
                        size
                );
                if (candle != null) {
                    levelsSnapshotEvent.levels.put(interval, new Candle(candle));
                }
            }
            publishCandle(symbol, now, false);
        }
    }

    private Candle updateStats(
        Map<CandleInterval, Candle> statsByInterval,
        CandleInterval interval,
        DepthBook orderBook,
        long aligned,
        long now,
        double price,
        int size,
        TradeInfo tradeInfo
    ) {
        // May roll the candle over to a new interval before the trade is applied.
        Candle stats = getOrCreateStats(statsByInterval, interval, aligned, price);
        stats.volume += size;
        stats.highTrade = Math.max(stats.highTrade, price);
        stats.lowTrade = Math.min(stats.lowTrade, price);
        stats.close = price;
        // Also widens the bid and ask ranges from the current book.
        updateVolume(stats, orderBook);
        stats.addTrade(price, size, tradeInfo.isBidAggressor);
        return stats;
    }

    private Candle updateDepthStats(
        Map<CandleInterval, Candle> statsByInterval,
        CandleInterval interval,
        DepthBook orderBook,
        double price,
        long aligned,
        long now,
        boolean isBid,
        int absolutePrice,
        int size
    ) {
        Candle stats = getOrCreateStats(statsByInterval, interval, aligned, price);
        updateVolume(stats, orderBook);
        return stats;
    }

    private void updateVolume(Candle stats, DepthBook orderBook) {
        if (stats != null) {
            // A null best price leaves the range of that side untouched.
            Integer bestBid = orderBook.getBestPrice(true);
            Integer bestAsk = orderBook.getBestPrice(false);
            if (bestBid != null) {
                stats.highBid = Math.max(stats.highBid, bestBid);
                stats.lowBid = Math.min(stats.lowBid, bestBid);
            }
            if (bestAsk != null) {
                stats.highAsk = Math.max(stats.highAsk, bestAsk);
                stats.lowAsk = Math.min(stats.lowAsk, bestAsk);
            }
        }
    }

    private Candle getOrCreateStats(Map<CandleInterval, Candle> statsByInterval, CandleInterval interval, long aligned, double price) {
        Candle stats = statsByInterval.get(interval);
        // A candle is created only when a price is known; a NaN price with no existing candle
        // returns null.
        if (stats == null && !Double.isNaN(price)) {
            stats = new Candle(aligned, price);
            statsByInterval.put(interval, stats);
        }
        // An event aligned to a later boundary replaces the stored candle with one at the new
        // aligned time seeded with the old close. Example: a candle at 60 s that receives an event
        // aligned to 120 s is replaced.
        if (stats != null && stats.time < aligned) {
            stats = new Candle(aligned, stats.close);
            statsByInterval.put(interval, stats);
        }
        return stats;
    }

    @Override
    public void onInstrument(String symbol, long now, InstrumentInfo instrumentInfo) {
        super.onInstrument(symbol, now, instrumentInfo);
        // Starts with an empty interval map; candles appear on the first trade or, once a price is
        // known, on a depth deletion.
        statsBySymbol.put(symbol, new HashMap<>());
        // Clears the pending snapshots of every symbol, not only this one.
        pendingCandles.clear();
    }

    @Override
    public void onInstrumentRemoved(String symbol, long now) {
        super.onInstrumentRemoved(symbol, now);
        // A removed instrument's candle is dropped: no later event confirms it in time.
        statsBySymbol.remove(symbol);
        pendingCandles.remove(symbol);
    }

    @Override
    public boolean accepts(long now, Object msg) {
        boolean accept = super.accepts(now, msg);
        if (msg instanceof CurrentTimeUserMessage) {
            for (String symbol : pendingCandles.keySet()) {
                // Each time tick flushes the expired snapshots of all symbols and forwards
                // isEventsSkipped to decide whether a late candle raises the error.
                publishCandle(symbol, now, ((CurrentTimeUserMessage) msg).isEventsSkipped);
            }
        }
        return accept;
    }

}
