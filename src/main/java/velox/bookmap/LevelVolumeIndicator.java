/*
 * Accumulates size per alias and integer price and emits QuotesDeltaEvents as levels change.
 * onDepth stores, per alias, the gap between an incoming size and the size the book currently
 * holds at that price. onDepthDelete adds that stored gap to the level, first zeroing tracked
 * levels on one side when the best bid or ask has moved. onTrade adds traded size directly. The
 * three per-alias maps pass between instances through createUpdate and applyUpdate.
 */
package velox.bookmap;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.function.Consumer;

import velox.api.layer1.data.TradeInfo;

public class LevelVolumeIndicator extends UpdateGenerator {
    private Map<String, Map<Integer, Integer>> levels = new HashMap<>();

    /**
     * Last best bid and ask seen per alias, compared with the book to detect a move.
     */
    private Map<String, BestLevels> bestLevels = new HashMap<>();

    /**
     * Last gap from onDepth per alias; onDepthDelete reads it and defaults to 0.
     */
    private Map<String, Integer> offsets = new HashMap<>();

    public LevelVolumeIndicator(Consumer<AliasedEvent> eventConsumer, Map<String, DepthBook> bookSupplier) {
        super(eventConsumer, bookSupplier);
    }

    @Override
    public void applyUpdate(String alias, Object update) {
        // Takes this alias's entries from the given indicator's maps, so the argument must be a
        // LevelVolumeIndicator.
        LevelVolumeIndicator levelVolumeIndicator = (LevelVolumeIndicator) update;
        TimerFactory.putOrRemove(levels, alias, levelVolumeIndicator.getLevels(alias));
        TimerFactory.putOrRemove(bestLevels, alias, levelVolumeIndicator.getBestLevels(alias));
        TimerFactory.putOrRemove(offsets, alias, levelVolumeIndicator.getOffset(alias));
    }

    @Override
    public Object createUpdate(String alias) {
        // Returns the live indicator rather than a snapshot, so applyUpdate reads its state as it
        // is at that moment.
        return this;
    }

    private Map<Integer, Integer> getLevels(String alias) {
        return levels.get(alias);
    }

    private BestLevels getBestLevels(String alias) {
        return bestLevels.get(alias);
    }

    private Integer getOffset(String alias) {
        return offsets.get(alias);
    }

    @Override
    public void onDepthDelete(String alias, long time, boolean isBid, int price, int size) {
        DepthBook orderBook = getOrderBook(alias);
        Map<Integer, Integer> levelMap = getLevelMap(alias);
        int offset = offsets.getOrDefault(alias, 0);
        BestLevels best = getOrCreateBestLevels(alias);
        // Either side may be null when the book has nothing on it. Then no clearing happens and
        // only the offset is applied.
        Map.Entry<Integer, Integer> bestBid = orderBook.getBestEntry(true);
        Map.Entry<Integer, Integer> bestAsk = orderBook.getBestEntry(false);

        int newSize;
        int oldSize = levelMap.getOrDefault(price, 0);

        // prices lying strictly between the two best entries are skipped
        if (bestAsk == null || bestBid == null || (price <= bestBid.getKey() || price >= bestAsk.getKey())) {
            boolean isAtPrice = false;
            boolean isIgnored = false;
            if (bestBid == null || bestAsk == null) {
                // pass through
            } else if (isBid && best.bestBid != bestBid.getKey()) {
                // best bid moved: clear tracked levels at or below the lower of the new and previous best bid
                Iterator<Map.Entry<Integer, Integer>> iterator = levelMap.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry<Integer, Integer> entry = iterator.next();
                    // For example, a tracked best bid of 100 and a new best of 98 give a min of
                    // 98. Each level at 98 or below gets a size-0 event and is dropped.
                    if (entry.getKey() <= Math.min(bestBid.getKey(), best.bestBid)) {
                        // A price cleared here does not receive the offset afterwards.
                        if (entry.getKey() == price) {
                            isAtPrice = true;
                        }
                        eventConsumer.accept(new AliasedEvent(alias, new QuotesDeltaEvent(time, entry.getKey(), 0)));
                        putLevel(levelMap, entry.getKey(), 0);
                        iterator.remove();
                    }
                }
                // The first move from the initial -1 clears only levels at or below -1, then
                // records the real best.
                best.bestBid = bestBid.getKey();
            } else if (!isBid && best.bestAsk != bestAsk.getKey()) {
                // best ask moved: clear tracked levels at or above the higher of the new and previous best ask
                Iterator<Map.Entry<Integer, Integer>> iterator = levelMap.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry<Integer, Integer> entry = iterator.next();
                    if (entry.getKey() >= Math.max(bestAsk.getKey(), best.bestAsk)) {
                        if (entry.getKey() == price) {
                            isAtPrice = true;
                        }
                        eventConsumer.accept(new AliasedEvent(alias, new QuotesDeltaEvent(time, entry.getKey(), 0)));
                        putLevel(levelMap, entry.getKey(), 0);
                        iterator.remove();
                    }
                }
                best.bestAsk = bestAsk.getKey();
            }
            newSize = oldSize;
            // Otherwise the stored gap is added and emitted as the delta; for example, old 5 with
            // offset -2 stores 3 and emits -2.
            if (!isAtPrice) {
                newSize += offset;
                if (!isIgnored) {
                    eventConsumer.accept(new AliasedEvent(alias, new QuotesDeltaEvent(time, price, offset)));
                    putLevel(levelMap, price, newSize);
                }
            }
        }
    }

    @Override
    public void onDepth(String alias, long time, boolean isBid, int price, int size) {
        DepthBook orderBook = getOrderBook(alias);
        // For example, a book size of 10 and a new size of 4 store an offset of -6.
        offsets.put(alias, size - orderBook.getSize(price));
    }

    @Override
    public void onTrade(String alias, long time, double price, int size, TradeInfo tradeInfo) {
        if (size == 0) {
            return;
        }

        Map<Integer, Integer> levelMap = getLevelMap(alias);
        // For example, 100.4 maps to level 100; an existing 5 plus size 3 stores 8 and emits a
        // delta of 3.
        int absolutePrice = (int) Math.round(price);
        int oldSize = levelMap.getOrDefault(absolutePrice, 0);
        int newSize = oldSize + size;
        putLevel(levelMap, absolutePrice, newSize);
        eventConsumer.accept(new AliasedEvent(alias, new QuotesDeltaEvent(time, absolutePrice, size)));
    }

    private void putLevel(Map<Integer, Integer> levelMap, int price, int size) {
        // price 0 is never stored
        if (price != 0) {
            levelMap.put(price, size);
        }
    }

    private Map<Integer, Integer> getLevelMap(String alias) {
        Map<Integer, Integer> levelMap = levels.get(alias);
        if (levelMap == null) {
            levelMap = new HashMap<>();
            levels.put(alias, levelMap);
        }

        return levelMap;
    }

    private BestLevels getOrCreateBestLevels(String alias) {
        BestLevels result = bestLevels.get(alias);
        if (result == null) {
            result = new BestLevels();
            bestLevels.put(alias, result);
        }

        return result;
    }

    static class BestLevels {
        /**
         * -1 means no best seen yet, so the first comparison always detects a move.
         */
        int bestBid = -1;

        int bestAsk = -1;

        private BestLevels() {}
    }
}
