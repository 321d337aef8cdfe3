/*
 * Keeps processed copies of completed depth-grid columns for rendering. Each row is blurred by an
 * optional filter, zeroed outside the column's recorded index range and optionally turned into
 * running sums. shiftRows follows the sampler's column shifts: it moves cached rows left and
 * schedules processing of newly completed columns on a shared executor, each guarded by a
 * CountDownLatch that getRow waits on. The current column and non-default requests are built on
 * the spot from a copy of the live depthGrid row.
 */
package velox.bookmap;

import java.util.concurrent.CountDownLatch;
import java.util.function.Supplier;

import velox.api.layer1.common.Log;
import velox.bookmap.BookSampler.ForceMode;

public class DepthCache {

    private BookSampler book;
    private final int levels;
    private final int centerIndex;
    private final int[][] cache;

    private final Supplier<int[]> arraySupplier;

    /**
     * Allocated only when a filter exists, and filled by shiftRows alongside cache.
     */
    private final int[][] aggregatedCache;
    private final GaussianBlur aggregator;
    /**
     * Defaults are resolved once at construction, and the async pipeline always uses them.
     */
    private final boolean aggregateByDefault;

    private final boolean extendedByDefault;

    private final boolean extendedAllowed;
    private final CountDownLatch[] latches;

    public DepthCache(BookSampler book, Supplier<int[]> arraySupplier, boolean extendedAllowed) {
        this.book = book;
        this.levels = book.depthLevels;
        this.centerIndex = book.referenceIndex;
        this.extendedAllowed = extendedAllowed;
        this.arraySupplier = arraySupplier;
        this.cache = new int[book.sampleCount][book.depthLevels];
        this.latches = new CountDownLatch[book.sampleCount];

        this.aggregator = HeatmapPanel.createFilter(
                book.input.heatmapSettings, (float) book.input.clusterSize / levels);
        if (hasAggregator()) {
            aggregatedCache = new int[book.sampleCount][book.depthLevels];
        } else {
            aggregatedCache = null;
        }

        aggregateByDefault = isAggregateMode(ForceMode.DEFAULT);
        extendedByDefault = isExtendedMode(ForceMode.DEFAULT);
    }


    public boolean hasAggregator() {
        return aggregator != null;
    }

    private boolean isAggregateMode(BookSampler.ForceMode forceMode) {
        return forceMode == ForceMode.FORCE_ON
                ? true
                : forceMode == ForceMode.FORCE_OFF
                ? false
                : book.input.heatmapSettings.isAggregateOrderBook();
    }

    private boolean isExtendedMode(BookSampler.ForceMode forceMode) {
        return forceMode == ForceMode.FORCE_ON
                ? true
                : forceMode == ForceMode.FORCE_OFF
                ? false
                : (book.input.heatmapSettings.isShowExtended() && extendedAllowed);
    }


    public synchronized int[][] getRowsUpTo(int last) {
        int[][] rows = new int[last + 1][];
        for (int i = 0; i <= last; i++) {
            rows[i] = getRow(i, ForceMode.DEFAULT, ForceMode.DEFAULT, true);
        }
        return rows;
    }

    public synchronized int[] getRow(
            int index,
            ForceMode aggregate,
            ForceMode extended,
            boolean asImage
    ) {
        // Without a filter, asImage is forced on; aggregateRow then does nothing.
        if (aggregatedCache == null) {
            asImage = true;
        }
        boolean isExtendedMode = isExtendedMode(extended);

        // fast path
        if (asImage && aggregate == ForceMode.DEFAULT && extended == ForceMode.DEFAULT) {
            // A past column's cached row is returned once its processing finishes. The caller gets
            // the cached array itself, not a copy.
            if (index < book.currentIndex) {
                awaitRow(index);
                return cache[index];
            }

            if (aggregator == null && extendedByDefault && !aggregateByDefault) {
                // skip copying when possible
                return this.book.depthGrid.values[index];
            }
        }

        // Otherwise the steps of aggregateAsync run on a copy, in the same order: blur, trim,
        // accumulate.
        int[] row = this.book.depthGrid.values[index].clone();

        if (asImage) {
            aggregateRow(row, index);
        }
        if (!isExtendedMode) {
            zeroOutsideRange(row, index);
        }
        if (isAggregateMode(aggregate)) {
            accumulateRow(row, index);
        }
        return row;
    }

    /**
     * Keeps the rows between this column's two depthGrid indices, clamped to the grid. With 10
     * levels, lower index 3 and upper index 6, rows 0-2 and 7-9 become 0.
     */
    public void zeroOutsideRange(int[] row, int index) {
        int minTrueExtremum = Math.max(this.book.depthGrid.getIndex(false, index), 0);
        int maxTrueExtremum = Math.min(this.book.depthGrid.getIndex(true, index), levels - 1);

        for (int i = 0; i < Math.min(minTrueExtremum, levels); i++) {
            row[i] = 0;
        }
        for (int i = Math.max(0, maxTrueExtremum + 1); i < levels; i++) {
            row[i] = 0;
        }
    }

    /**
     * Turns the row into running sums moving away from the best-price rows: rows below max sum
     * toward row 0, and rows above min sum toward the last row. With 10 levels, min 5 and max 3,
     * row 0 ends up holding rows 0 to 3 and row 9 holds rows 5 to 9. If min < max, max becomes min
     * + 1 so the two sums do not overlap.
     */
    private void accumulateRow(int[] row, int index) {
        int min = Math.max(0, centerIndex - book.bestPrices.firsts[index]);
        int max = Math.min(levels - 1, centerIndex - book.bestPrices.seconds[index]);
        if (min < max) {
            max = min + 1;
        }

        for (int i = max - 1; i >= 0; i--) {
            row[i] += row[i + 1];
        }
        for (int i = min + 1; i < levels; i++) {
            row[i] += row[i - 1];
        }
    }

    public void aggregateCurrent(int[] row) {
        aggregateRow(row, book.currentIndex);
    }

    /**
     * Blurs rows 0 to aggregateEnd and aggregateStart to the last row as two separate segments. A
     * segment whose bound lies off the grid is skipped.
     */
    public void aggregateRow(int[] row, int index) {
        if (aggregator == null) {
            return;
        }

        int minTrueExtremum = aggregateStart(index);
        int maxTrueExtremum = aggregateEnd(index);
        if (maxTrueExtremum >= 0) {
            aggregator.blur(row, 0, maxTrueExtremum + 1, false, true);
        }
        if (minTrueExtremum < levels) {
            aggregator.blur(row, minTrueExtremum, levels, true, false);
        }
    }

    private void aggregateAsync(int[] row, int index) {
        // The latch is stored before the task is submitted, so awaitRow cannot miss a row that is
        // being processed.
        final CountDownLatch latch = new CountDownLatch(1);
        synchronized (latches) {
            latches[index] = latch;
        }
        SharedExecutor.getInstance().getExecutor()
                .execute(() -> {
                    aggregateRow(row, index);
                    if (!extendedByDefault) {
                        zeroOutsideRange(row, index);
                    }
                    if (aggregateByDefault) {
                        accumulateRow(row, index);
                    }
                    latch.countDown();
                });
    }

    private void awaitRow(int i) {
        CountDownLatch latch;
        synchronized (latches) {
            latch = latches[i];
        }
        // A null latch means the row was never scheduled, so there is nothing to wait for.
        if (latch != null) {
            try {
                latch.await();
            } catch (InterruptedException e) {
                // On interrupt the flag is restored and the method returns without waiting
                // further.
                Log.error("", e);
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Mirrors the sampler's shift. Entries from shift to current move left by shift along with
     * their latches; then current and count are adjusted so the refresh covers the columns that
     * just completed. For example, shift 1, current 99 and count 0 refresh row 98, the old current
     * column, while shift 0, current 40 and count 3 refresh rows 40 to 42.
     */
    public synchronized void shiftRows(int shift, int current, int count) {
        if (shift > 0) {
            synchronized (latches) {
                for (int i = shift; i <= current; i++) {
                    cache[i - shift] = cache[i];
                    if (aggregatedCache != null) {
                        aggregatedCache[i - shift] = aggregatedCache[i];
                    }
                    latches[i - shift] = latches[i];
                }
                current -= shift;
                count += shift;
            }
        }

        // The cache row goes last, so the column's latch is the one of the row getRow returns.
        for (int i = current; i < current + count; i++) {
            if (aggregatedCache != null) {
                refreshRow(i, aggregatedCache);
            }
            refreshRow(i, cache);
        }
    }

    private void refreshRow(int i, int[][] cache) {
        // Each refresh takes a fresh array from the sampler's pool, so a cached row handed out
        // earlier is not overwritten.
        cache[i] = arraySupplier.get();
        System.arraycopy(this.book.depthGrid.values[i], 0, cache[i], 0, levels);
        aggregateAsync(cache[i], i);
    }

    private int aggregateStart(int index) {
        // Row of this column's firsts price, clamped to at least 0.
        return Math.max(centerIndex - book.bestPrices.firsts[index], 0);
    }

    private int aggregateEnd(int index) {
        return Math.min(centerIndex - book.bestPrices.seconds[index], levels - 1);
    }
}
