/*
 * Relays market data while recording, per alias and side, when depth levels change. For aliases
 * that have an expiry interval set by DepthExpirySettingsMessage, it sends zero-size depth updates
 * downstream for each level that LevelExpiryTracker reports as expired. Expiry is checked after
 * each depth update and each onLevelSet. A flush can also be requested directly, or triggered on
 * END_OF_DAY or HALTED for aliases that enabled it. Intervals are stored in nanoseconds, and
 * provider time is the clock.
 */
package velox.bookmap;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.Range;

import velox.api.layer1.Layer1ApiProvider;
import velox.api.layer1.data.MarketMode;
import velox.api.layer1.data.TradeInfo;

public class DepthIntervalTracker extends DataListenerRelay {

    private final TimeUnit timeUnit = TimeUnit.NANOSECONDS;
    /**
     * Bid then ask, so per-side work runs for both trackers.
     */
    private final boolean[] sides = {true, false};
    /**
     * Ask-side trackers per alias; secondaryTrackers hold the bid side, as chosen in getTracker.
     */
    private final Map<String, LevelExpiryTracker> primaryTrackers = new ConcurrentHashMap<>();
    private final Map<String, LevelExpiryTracker> secondaryTrackers = new ConcurrentHashMap<>();
    /**
     * Expiry interval in nanoseconds per alias; no entry means no automatic expiry.
     */
    private final Map<String, Long> intervals = new ConcurrentHashMap<>();
    /**
     * Aliases that flush their tracked levels when the market closes or halts.
     */
    private final Set<String> activeSymbols = Collections.newSetFromMap(new ConcurrentHashMap<>());
    /**
     * Sends the zero-size updates to the same listeners the relay serves.
     */
    private final DataListenerBroadcaster collector = new DataListenerBroadcaster(dataListeners);

    public DepthIntervalTracker(Layer1ApiProvider provider) {
        super(provider);
    }

    @Override
    public void onUserMessage(Object data) {
        if (data instanceof DepthExpirySettingsMessage) {
            handleSettings((DepthExpirySettingsMessage) data);
        } else {
            super.onUserMessage(data);
        }
    }

    @Override
    public void onLevelSet(String alias, int minPrice, int maxPrice) {
        super.onLevelSet(alias, minPrice, maxPrice);
        Range<Integer> range = Range.between(minPrice, maxPrice);
        for (boolean isBid : sides) {
            LevelExpiryTracker tracker = getTracker(alias, isBid);
            Long now = provider.getCurrentTime();
            // The active range is set before expired levels are collected.
            tracker.setActiveRange(now, TimeUnit.NANOSECONDS, range.getMinimum(), range.getMaximum());

            Long currentInterval = intervals.get(alias);
            if (currentInterval != null && currentInterval > 0) {
                Collection<Integer> removed = tracker.removeExpired(now, TimeUnit.NANOSECONDS, currentInterval, timeUnit);
                emitLevels(alias, isBid, removed);
            }
        }
    }

    @Override
    public void onDepth(String alias, boolean isBid, int absolutePrice, int size) {
        super.onDepth(alias, isBid, absolutePrice, size);

        Long now = provider.getCurrentTime();
        LevelExpiryTracker tracker = getTracker(alias, isBid);
        // The level is recorded before the expiry check, so this update counts as fresh.
        tracker.updateLevel(now, TimeUnit.NANOSECONDS, absolutePrice, size);

        Long currentInterval = intervals.get(alias);
        if (currentInterval != null && currentInterval > 0) {
            Collection<Integer> removed = tracker.removeExpired(now, TimeUnit.NANOSECONDS, currentInterval, timeUnit);
            emitLevels(alias, isBid, removed);
        }
    }

    @Override
    public void onTrade(String alias, double price, int size, TradeInfo tradeInfo) {
        super.onTrade(alias, price, size, tradeInfo);
    }

    @Override
    public void unsubscribe(String alias) {
        super.unsubscribe(alias);
        // Interval and market-close settings for the alias are kept.
        primaryTrackers.remove(alias);
        secondaryTrackers.remove(alias);
    }

    /**
     * These level callbacks are swallowed: none is forwarded to super.
     */
    @Override
    public void onLevelFlag(String alias, int price, int flags, boolean isBid) {}

    @Override
    public void onLevelCleared(String alias, int minPrice, int maxPrice) {}

    @Override
    public void onLevelsChanged(String alias, int minPrice, int maxPrice, int previousMinPrice, boolean isBid) {}

    @Override
    public void onLevelRemoved(String alias, int minPrice, int maxPrice) {}

    private void handleSettings(DepthExpirySettingsMessage event) {
        String alias = event.alias;
        // A flush request leaves the stored settings unchanged.
        if (event.flushNow) {
            flushSymbol(alias);
        } else {
            if (event.flushOnMarketClose) {
                activeSymbols.add(alias);
            } else {
                activeSymbols.remove(alias);
            }
            if (event.interval > 0) {
                // Example: interval 5 with unit SECONDS is stored as 5_000_000_000.
                intervals.put(alias, timeUnit.convert(event.interval, event.intervalUnit));
            } else if (event.interval <= 0) {
                intervals.remove(alias);
            }
        }
    }

    private LevelExpiryTracker getTracker(String alias, boolean isBid) {
        LevelExpiryTracker tracker = isBid ? secondaryTrackers.get(alias) : primaryTrackers.get(alias);
        if (tracker == null) {
            // Rechecked under the lock, so two callers for the same alias and side do not both
            // create a tracker.
            synchronized (this) {
                tracker = isBid ? secondaryTrackers.get(alias) : primaryTrackers.get(alias);
                if (tracker == null) {
                    tracker = new LevelExpiryTracker();
                    (isBid ? secondaryTrackers : primaryTrackers).putIfAbsent(alias, tracker);
                }
            }
        }
        return tracker;
    }

    protected void flushSymbol(String alias) {
        for (boolean isBid : sides) {
            Long now = provider.getCurrentTime();
            LevelExpiryTracker tracker = getTracker(alias, isBid);
            // Uses an interval of one nanosecond instead of the configured one, so it also works
            // for aliases with no interval set.
            Collection<Integer> removed = tracker.removeExpired(now, TimeUnit.NANOSECONDS, 1, timeUnit);
            emitLevels(alias, isBid, removed);
        }
    }

    private void emitLevels(String alias, boolean isBid, Collection<Integer> removed) {
        // Size 0 tells listeners the level is gone.
        removed.forEach(absolutePrice -> collector.onDepth(alias, isBid, absolutePrice, 0));
    }

    @Override
    public void close() {
        super.close();
    }

    @Override
    public void onMarketMode(String alias, MarketMode marketMode) {
        super.onMarketMode(alias, marketMode);

        // Only END_OF_DAY and HALTED count as closed.
        boolean marketClosed = marketMode == MarketMode.END_OF_DAY || marketMode == MarketMode.HALTED;
        if (activeSymbols.contains(alias) && marketClosed) {
            flushSymbol(alias);
        }
    }

}
