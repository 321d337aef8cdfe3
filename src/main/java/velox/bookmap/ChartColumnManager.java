/*
 * Keeps per-side chart column statistics and routes market updates into them. Plain columns
 * (ColumnSet) and segmented ones (TradeStatsBundle) live in separate maps for each side, keyed by
 * their ColumnSettings, with the ask side in the primary maps; a built-in volume column sits under
 * the null key. Construction builds all columns from the chart settings, after which callers feed
 * trades, quote changes, reset events and time steps; each time step shifts every column and then
 * clears those whose reset times fall into newly received bars. rewindTo re-seeds segmented
 * columns from the snapshot at their latest reset, and imbalance queries go to a separate tracker.
 */
package velox.bookmap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import velox.config.beans.ChartSettings;
import velox.config.beans.ColumnResetSettings;
import velox.config.beans.ColumnSettings;
import velox.config.beans.studies.OrderbookImbalanceSettings;

public class ChartColumnManager {

    /**
     * Chooses which range of a column addColumnPart initialises: VOLUME the primary, TRADES the
     * secondary and QUOTES the tertiary.
     */
    enum ColumnKind {
        VOLUME, TRADES, QUOTES;
    }

    /**
     * Plain columns, ask side here and bid side below; both hold the built-in column under the
     * null key.
     */
    private Map<ColumnSettings, ColumnSet> primaryColumns = new HashMap<>();
    private Map<ColumnSettings, ColumnSet> secondaryColumns = new HashMap<>();

    /**
     * Trade volume per level is accumulated here by onTradeUpdate, into primaryStore when
     * isPrimary is true.
     */
    public WeightedAverage primaryStore;
    public WeightedAverage secondaryStore;

    /**
     * Fed by onTradeUpdate only for secondary trades, and trimmed at the given timestamp on every
     * time update.
     */
    public RollingVolumeAggregator volumeTracker;
    public RollingVolumeAggregator tradeTracker;

    /**
     * Segmented columns by side; unlike the plain maps they never hold a null key, because only
     * configured column settings are built segmented.
     */
    private Map<ColumnSettings, TradeStatsBundle> primaryTrees = new HashMap<>();
    private Map<ColumnSettings, TradeStatsBundle> secondaryTrees = new HashMap<>();

    /**
     * Samples per time index, sized from barCount and levelCount; addSample drops indices outside
     * 0..barCount-1 while setSample passes them through.
     */
    public CenteredIntWindow sampleSeries;

    // Other configuration
    private OrderbookImbalanceTracker imbalanceTracker;

    // Settings
    private final OrderbookImbalanceSettings imbalanceSettings;
    private final int barCount;
    private final int binSize;
    private final int levelCount;
    private final BookSampler config;

    public ChartColumnManager(BookSampler config, ChartSettings chartSettings) {
        this.config = config;
        this.barCount = config.depthLevels;
        this.binSize = config.sampleCount;
        this.levelCount = config.referenceIndex;
        this.imbalanceSettings = config.input.orderbookImbalanceSettings;
        this.imbalanceTracker = new OrderbookImbalanceTracker(imbalanceSettings, true);

        // buildColumns reads barCount, binSize and levelCount, so they must be assigned first;
        // otherwise every column would be built with size 0.
        buildColumns(chartSettings);
        this.primaryStore = new WeightedAverage();
        this.secondaryStore = new WeightedAverage();
        this.volumeTracker = new RollingVolumeAggregator();
        this.tradeTracker = new RollingVolumeAggregator();
        this.sampleSeries = new CenteredIntWindow(barCount, levelCount);
    }

    // ------------ Init / State Setup ------------
    private void buildColumns(ChartSettings chartSettings) {
        // The built-in column: non-segmented volume under a null key on both sides, read by
        // getImbalanceRatio.
        addColumn(null, false, ColumnKind.VOLUME, barCount, binSize);

        List<ColumnSettings> columns = chartSettings.getColumns();

        for (ColumnSettings columnSettings : columns) {
            // An unknown type string makes valueOf throw IllegalArgumentException; known types not
            // listed in the switch add no column.
            ColumnType columnType = ColumnType.valueOf(columnSettings.getType());

            switch (columnType) {
                // Types starting with S are built segmented and their C counterparts plain, each
                // with the matching range kind.
                case SVP -> addColumn(columnSettings, true, ColumnKind.VOLUME, barCount, binSize);
                case CVP -> addColumn(columnSettings, false, ColumnKind.VOLUME, barCount, binSize);
                case STC -> addColumn(columnSettings, true, ColumnKind.TRADES, barCount, binSize);
                case CTC -> addColumn(columnSettings, false, ColumnKind.TRADES, barCount, binSize);
                case SQC -> addColumn(columnSettings, true, ColumnKind.QUOTES, barCount, binSize);
                case CQC -> addColumn(columnSettings, false, ColumnKind.QUOTES, barCount, binSize);
            }
        }
    }



    // ------------ Registration ------------

    private void addColumn(ColumnSettings columnSettings, boolean isSegmented, ColumnKind columnKind, int barCount, int binSize) {
        // Each column is created on both sides: ask into the primary maps, bid into the secondary
        // ones.
        addColumnPart(columnSettings, isSegmented, columnKind, barCount, binSize, true);
        addColumnPart(columnSettings, isSegmented, columnKind, barCount, binSize, false);
    }

    private void addColumnPart(ColumnSettings columnSettings, boolean isSegmented, ColumnKind columnKind, int barCount, int binSize,
                               boolean isAsk) {
        // A raw map lets one code path serve both value types; the cast further down relies on
        // both being AbstractColumn.
        Map columnMap = isSegmented ? (isAsk ? primaryTrees : secondaryTrees) :
                (isAsk ? primaryColumns : secondaryColumns);

        // Initialize column if not already present
        if (!columnMap.containsKey(columnSettings)) {
            if (isSegmented) {
                columnMap.put(columnSettings, new TradeStatsBundle(levelCount, barCount, binSize, isAsk, columnSettings));
            } else {
                columnMap.put(columnSettings, new ColumnSet(barCount, binSize, isAsk, columnSettings));
            }
        }

        // Equal settings share one entry, so a repeated registration only initialises another
        // range on the existing column.
        AbstractColumn columnSet = (AbstractColumn) columnMap.get(columnSettings);

        // Initialize the corresponding range type
        switch (columnKind) {
            case VOLUME -> columnSet.initPrimary();
            case TRADES -> columnSet.initSecondary();
            case QUOTES -> columnSet.initTertiary();
            default -> throw new IllegalArgumentException("Unknown column type: " + columnKind);
        }
    }

    // ------------ Time / State Updates ------------

    public void onTimeUpdate(long timestamp, int timeIndex, int rightEdgeOld, int scrollOffset, boolean isActive) {
        // Both trackers are trimmed at the timestamp before any column is shifted.
        volumeTracker.evictBefore(timestamp);
        tradeTracker.evictBefore(timestamp);

        updateColumns(timeIndex, rightEdgeOld, scrollOffset);
    }

    private void updateColumns(int timeIndex, int rightEdgeOld, int scrollOffset) {
        // Update current bar data
        updateColumnMap(primaryColumns, timeIndex, rightEdgeOld, scrollOffset, true);
        // The four maps are handled independently; within each, a column is shifted before its
        // reset check, so a triggered reset clears it after the shift.
        updateColumnMap(secondaryColumns, timeIndex, rightEdgeOld, scrollOffset, false);
        updateTreeColumns(secondaryTrees, timeIndex, rightEdgeOld, scrollOffset, false);
        updateTreeColumns(primaryTrees, timeIndex, rightEdgeOld, scrollOffset, true);
    }

    private void updateTreeColumns(Map<ColumnSettings, TradeStatsBundle> trees, int timeIndex, int rightEdgeOld, int scrollOffset,
                                   boolean isAsk) {
        // Raw entry type, so key and value are cast where used.
        for (Map.Entry e : trees.entrySet()) {
            // Always apply shift
            ((TradeStatsBundle) e.getValue()).shiftIndicators(timeIndex, scrollOffset);

            // Only reset if triggered
            if (e.getKey() != null &&   // DEAL WITH NULL
                    hasResetInRange(((ColumnSettings) e.getKey()).getColumnResetSettings().getResets(isAsk), timeIndex,
                            rightEdgeOld, scrollOffset)) {

                TradeStatsBundle stats = (TradeStatsBundle) e.getValue();
                stats.resetIndicators();
            }
        }
    }

    private void updateColumnMap(Map<ColumnSettings, ColumnSet> columns, int timeIndex, int rightEdgeOld, int scrollOffset,
                                 boolean isAsk) {
        // The built-in null-keyed column is shifted but never reset, as it has no reset settings.
        for (Map.Entry<ColumnSettings, ColumnSet> entry : columns.entrySet()) {
            // Always apply shift
            entry.getValue().resizeColumns(timeIndex, scrollOffset);

            // Only reset if triggered
            if (entry.getKey() != null) {
                // Only this side's resets are tested, against the bars newly received past the old
                // right edge.
                if (hasResetInRange(entry.getKey().getColumnResetSettings().getResets(isAsk), timeIndex, rightEdgeOld, scrollOffset)) {
                    entry.getValue().resetColumns();
                }
            }
        }
    }

    // ---- Build ColumnCounts Methods ----
    private ColumnCounts buildColumnCounts(ColumnType columnType, long timestamp, boolean useAskSide) {
        // Builds per-row totals from the aggregation snapshot for one side: secondaryCounts always
        // sums the spread counts, while primaryCounts holds the same counts for SVP, spread
        // volumes for STC and order-book counters for SQC. Any other type throws
        // UnsupportedOperationException.
        ColumnCounts columnCounts = new ColumnCounts();

        // The argument goes through config.toTime before the snapshot lookup.
        long now = config.toTime(timestamp);
        AggregationEventsBundle events = config.getSnapshot(now);

        Map<Integer, Integer> temp = new HashMap<>();
        Map<Integer, Integer> tempMap = new HashMap<>();

        // Example: prices 100 and 101 both mapping to row 5 with counts 2 and 3 give row 5 the
        // value 5.
        for (Map.Entry<Integer, VolumePair> entry : events.spreadStats.levels.entrySet()) {
            // Levels with no counter on this side are skipped.
            CountVolume counters = useAskSide ? entry.getValue().first : entry.getValue().second;

            if (counters != null) {
                // Several prices can map to one row. merge sums the values of all prices for that
                // row.
                tempMap.merge(config.rowOfPrice(entry.getKey()), counters.count, Integer::sum);
            }
        }

        switch (columnType) {
            case SVP -> temp.putAll(tempMap);
            case STC -> {
                for (Map.Entry<Integer, VolumePair> entry : events.spreadStats.levels.entrySet()) {
                    CountVolume v = useAskSide ? entry.getValue().first : entry.getValue().second;

                    if (v != null) {
                        temp.merge(config.rowOfPrice(entry.getKey()), v.volume, Integer::sum);
                    }
                }
            }
            case SQC -> {
                for (Map.Entry<Integer, CounterPair> entry : events.orderBookStats.levels.entrySet()) {
                    IntCounter c = useAskSide ? entry.getValue().first : entry.getValue().second;

                    if (c != null) {
                        temp.merge(config.rowOfPrice(entry.getKey()), c.value, Integer::sum);
                    }
                }
            }
            default -> throw new UnsupportedOperationException("unknown column");
        }

        // temp already has one entry per row, so this loop copies it, with getOrDefault starting
        // each row at 0.
        Map<Integer, Integer> primaryCounts = new HashMap<>();

        // Combine all trade counts at the same level by the same trade counter
        for (Map.Entry<Integer, Integer> entry : temp.entrySet()) {
            int level = entry.getKey();
            primaryCounts.put(
                    level,
                    primaryCounts.getOrDefault(level, 0) + entry.getValue());
        }

        Map<Integer, Integer> spreadCounts = new HashMap<>();

        // Combine all trade counts at the same level by the counter

        for (Map.Entry<Integer, Integer> entry : tempMap.entrySet()) {
            int level = entry.getKey();
            spreadCounts.put(
                    level,
                    spreadCounts.getOrDefault(level, 0) + entry.getValue());
        }

        // Both maps are keyed by row, not by price.
        columnCounts.primaryCounts = primaryCounts;
        columnCounts.secondaryCounts = spreadCounts;

        return columnCounts;
    }

    /**
     * Returns the largest reset index that is zero or negative, skipping zero timestamps and
     * positive indices; Long.MIN_VALUE means none qualify. Example: indices -5, -2 and 3 give -2.
     */
    private long latestTime(Set<Long> resets) {
        long latestTime = Long.MIN_VALUE;
        for (long resetTime : resets) {
            if (resetTime == 0L) continue;
            long ind = config.toIndex(resetTime);
            if (ind > 0) continue;
            latestTime = Math.max(ind, latestTime);
        }

        return latestTime;
    }

    /**
     * Example: rightEdgeOld 100, timeIndex 3 and scrollOffset 2 accept reset indices 101 to 105;
     * 100 and 106 do not count.
     */
    private boolean hasResetInRange(Set<Long> resets, int timeIndex, int rightEdgeOld, int scrollOffset) {
        for (long reset : resets) {
            long ind = config.toIndex(reset);

            // A reset counts when it falls into the bars received past the old right edge
            if (ind > rightEdgeOld &&
                    ind <= rightEdgeOld + timeIndex + scrollOffset) return true;
        }
        return false;
    }

    /**
     * Result holder for buildColumnCounts; the private constructor keeps creation inside the
     * enclosing class.
     */
    class ColumnCounts {
        public Map<Integer, Integer> primaryCounts;
        public Map<Integer, Integer> secondaryCounts;

        private ColumnCounts() {}
    }

    /**
     * true selects the primary maps; getTreeMap and getStore follow the same mapping, and
     * getTracker returns volumeTracker for true.
     */
    private Map<ColumnSettings, ColumnSet> getColumnMap(boolean isSecondary) {
        return isSecondary ? primaryColumns : secondaryColumns;
    }

    private Map<ColumnSettings, TradeStatsBundle> getTreeMap(boolean isSecondary) {
        return isSecondary ? primaryTrees : secondaryTrees;
    }

    private WeightedAverage getStore(boolean isSecondary) {
        return isSecondary ? primaryStore : secondaryStore;
    }

    private RollingVolumeAggregator getTracker(boolean isSecondary) {
        return isSecondary ? volumeTracker : tradeTracker;
    }

    /**
     * Quote updates: with isSecondary true every plain column on the side gets the volume in its
     * tertiary range, otherwise only calls with timestamp 0 reach them. Segmented columns always
     * receive it through their quote-count indicator.
     */
    public void notifyColumns(int level, int volume, boolean isPrimary, long timestamp,
                              boolean isSecondary) {
        if (isSecondary) {
            getColumnMap(isPrimary).values().forEach(stats -> {
                if (stats.getTertiary() != null) {
                    stats.getTertiary().addVolume(level, volume, timestamp, isSecondary);
                }
            });
        } else {
            if (timestamp == 0L) {
                getColumnMap(isPrimary).values().forEach(stats -> {
                    if (stats.getTertiary() != null) {
                        stats.getTertiary().addVolume(level, volume, timestamp, isSecondary);
                    }
                });
            }
        }

        getTreeMap(isPrimary).values().forEach(stats -> {
            if (stats.getQuotesCountIndicator() != null) {
                stats.getQuotesCountIndicator().addVolume(level, volume, timestamp, isSecondary);
            }
        });
    }

    /**
     * Volume always goes into the side's weighted average, and into the rolling tracker only when
     * isSecondary is true. Plain columns take volume in their primary range and count in their
     * secondary under the same rule as notifyColumns; segmented columns always take both plus
     * updateLevel.
     */
    public void onTradeUpdate(int level, int timeIndex, int volume, int count, boolean isPrimary, long timestamp,
                              boolean isSecondary) {
        getStore(isPrimary).accumulate(level, volume);

        if (isSecondary) {
            getTracker(isPrimary).addAt(timeIndex, volume, timestamp);
        }

        if (isSecondary) {
            getColumnMap(isPrimary).values().forEach(stats -> {
                if (stats.getPrimary() != null) {
                    stats.getPrimary().addVolume(timeIndex, volume, timestamp, isSecondary);
                }

                if (stats.getSecondary() != null) {
                    stats.getSecondary().addVolume(timeIndex, count, timestamp, isSecondary);
                }

                // addValues runs for every column, even one with neither range initialised.
                stats.addValues(timeIndex, volume, timestamp, isSecondary);
            });
        } else {
            if (timestamp == 0) {
                getColumnMap(isPrimary).values().forEach(stats -> {
                    if (stats.getPrimary() != null) {
                        stats.getPrimary().addVolume(timeIndex, volume, timestamp, isSecondary);
                    }

                    if (stats.getSecondary() != null) {
                        stats.getSecondary().addVolume(timeIndex, count, timestamp, isSecondary);
                    }

                    stats.addValues(timeIndex, volume, timestamp, isSecondary);
                });
            }
        }

        getTreeMap(isPrimary).values().forEach(stats -> {
            if (stats.getVolumeIndicator() != null) {
                stats.getVolumeIndicator().addVolume(timeIndex, volume, timestamp, isSecondary);
            }

            if (stats.getTradeCountIndicator() != null) {
                stats.getTradeCountIndicator().addVolume(timeIndex, count, timestamp, isSecondary);
            }

            stats.updateLevel(timeIndex, volume, timestamp, isSecondary);
        });
    }

    /**
     * Each event is dispatched twice, first to the primary maps and then to the secondary ones, so
     * matching columns on both sides are reached.
     */
    public void onMarketEvent(int resetType, ResetEvent event, boolean isAsk, long timestamp, boolean isReset) {
        dispatchEvent(true, resetType, event, isAsk, timestamp, isReset);
        dispatchEvent(false, resetType, event, isAsk, timestamp, isReset);
    }

    // Unified dispatcher
    private void dispatchEvent(boolean isSecondary, int resetType, ResetEvent event,
                               boolean isAsk, long timestamp, boolean isReset) {
        // Columns are matched by comparing their conditional reset time with the event's
        // resetIndex.
        int targetId = event.resetIndex;

        // Plain columns react only when isReset is set; segmented ones are visited on every event.
        if (isReset) {
            List<ColumnSet> columns = findColumnsAt(targetId, isSecondary);
            for (ColumnSet column : columns) {
                // APPLY ONLY IF RESET FLAG IS EQUAL TO FLAG TYPE OR NOT FLAG TYPE;
                // BY AGGRESSOR RESETS ONLY AFFECT THE COLUMN OF THEIR OWN SIDE
                if (column.isResetOnAggressor() == event.aggregatorSpecific
                        && (isAsk == !column.bySide || !event.aggregatorSpecific)) {
                    // Example: for an aggressor-specific event with isAsk true, a column with
                    // aggressor resets on and bySide false is updated, while one with bySide true
                    // is not.
                    column.applyUpdate(resetType, isAsk, event, timestamp);
                }
            }
        }

        List<TradeStatsBundle> trees = findTreesAt(targetId, isSecondary);
        for (TradeStatsBundle bundle : trees) {
            // APPLY ONLY IF RESET FLAG IS EQUAL TO FLAG TYPE OR NOT FLAG TYPE
            if (bundle.isResetOnAggressor() == event.aggregatorSpecific) {
                // Segmented columns check only the aggressor flag, not the side.
                bundle.onTrade(event, isAsk, timestamp);
            }
        }
    }

    // Unified finder
    private List<ColumnSet> findColumnsAt(int conditionSet, boolean isSecondary) {
        // Null-keyed columns are skipped because they have no reset settings.
        Map<ColumnSettings, ColumnSet> source = isSecondary ? primaryColumns : secondaryColumns;
        List<ColumnSet> matches = new ArrayList<>();
        for (Map.Entry<ColumnSettings, ColumnSet> entry : source.entrySet()) {
            if (entry.getKey() != null) {
                ColumnResetSettings reset = entry.getKey().getColumnResetSettings();
                // Only columns with conditional reset enabled and an equal reset time match.
                if (reset.isResetConditionalEnabled() && reset.getResetConditionalTime().equals(conditionSet)) {
                    matches.add(entry.getValue());
                }
            }
        }
        return matches;
    }

    // Unified finder for segmented (TradeStatsBundle)
    private List<TradeStatsBundle> findTreesAt(int conditionSet, boolean isSecondary) {
        Map<ColumnSettings, TradeStatsBundle> source = isSecondary ? primaryTrees : secondaryTrees;
        List<TradeStatsBundle> matches = new ArrayList<>();
        for (Map.Entry<ColumnSettings, TradeStatsBundle> entry : source.entrySet()) {
            ColumnResetSettings reset = entry.getKey().getColumnResetSettings();
            if (reset.isResetConditionalEnabled() && reset.getResetConditionalTime().equals(conditionSet)) {
                matches.add(entry.getValue());
            }
        }
        return matches;
    }

    public void addSample(int timeIndex, int sample) {
        // CHECK FOR -1 IN INDEX
        if (!isValidIndex(timeIndex)) return;

        // Indices outside 0..barCount-1, including -1, are dropped before reaching the window.
        sampleSeries.add(timeIndex, sample);
    }

    public void setSample(int timeIndex, int sample) {
        // Unlike addSample, no index check is made here.
        sampleSeries.setWindow(timeIndex, sample);
    }

    // ------------ Getters / Accessors ------------

    private boolean isValidIndex(int timeIndex) {
        return timeIndex >= 0 && timeIndex < barCount;
    }

    public double getImbalance() {
        return imbalanceTracker.getImbalance();
    }

    public double getImbalanceRatio() {
        // Sums the built-in column's primary volumes on each side. Example: ask 30 and bid 10 give
        // (30-10)/40 = 0.5; with non-negative volumes the result lies in -1..1, and it is 0 when
        // both sides are empty, which also avoids dividing by zero.
        ColumnSet normalAsk = getColumn(null, true);
        ColumnSet normalBid = getColumn(null, false);
        int totalAskDepth = 0;
        int totalBidDepth = 0;

        Collection<Integer> asks = normalAsk.getPrimary().getVolumes().values();

        for (int e : normalBid.getPrimary().getVolumes().values()) {
            totalBidDepth += e;
        }

        for (int e : asks) {
            totalAskDepth += e;
        }

        if (totalAskDepth == 0 && totalBidDepth == 0) return 0;

        return (double) (totalAskDepth - totalBidDepth) / (totalAskDepth + totalBidDepth);
    }

    public TradeStatsBundle getTree(ColumnSettings stats, boolean isSecondary) {
        // true returns the primary (ask-side) entry; an unregistered key gives null.
        return isSecondary ? primaryTrees.get(stats) : secondaryTrees.get(stats);
    }

    public ColumnSet getColumn(ColumnSettings stats, boolean isSecondary) {
        return isSecondary ? primaryColumns.get(stats) : secondaryColumns.get(stats);
    }

    /**
     * With a non-zero timestamp every column's reset settings get checkRewind first. Segmented
     * columns that have a qualifying latest reset then get offsets and limits rebuilt from the
     * snapshot at that reset, the ask side from primaryTrees and the bid side from secondaryTrees.
     * Plain columns only get checkRewind, and a timestamp of 0 skips every checkRewind but still
     * rebuilds.
     */
    public void rewindTo(long timestamp) {
        for (Map.Entry<ColumnSettings, TradeStatsBundle> e : primaryTrees.entrySet()) {
            if (e.getKey() != null) {
                if (timestamp != 0L) e.getKey().getColumnResetSettings().checkRewind(timestamp);
                // Read after checkRewind, so the reset set already reflects the rewind.
                long lastAsk = latestTime(e.getKey().getColumnResetSettings().getResets(true));

                boolean hasAsk = lastAsk != Long.MIN_VALUE;

                if (hasAsk) {
                    ColumnCounts counts = buildColumnCounts(ColumnType.valueOf(e.getKey().getType()),
                            lastAsk, true);
                    TradeStatsBundle stats = e.getValue();
                    // Primary counts become offsets and the spread counts become limits.
                    stats.applyOffsets(counts.primaryCounts);
                    stats.applyLimits(counts.secondaryCounts);
                }
            }
        }
        for (Map.Entry<ColumnSettings, TradeStatsBundle> e : secondaryTrees.entrySet()) {
            if (e.getKey() != null) {
                if (timestamp != 0L) e.getKey().getColumnResetSettings().checkRewind(timestamp);
                long lastBid = latestTime(e.getKey().getColumnResetSettings().getResets(false));

                boolean hasBid = lastBid != Long.MIN_VALUE;

                if (hasBid) {
                    ColumnCounts counts = buildColumnCounts(ColumnType.valueOf(e.getKey().getType()),
                            lastBid, false);
                    TradeStatsBundle stats = e.getValue();
                    stats.applyOffsets(counts.primaryCounts);
                    stats.applyLimits(counts.secondaryCounts);
                }
            }
        }

        if (timestamp != 0L) {
            for (Map.Entry<ColumnSettings, ColumnSet> e : secondaryColumns.entrySet()) {
                if (e.getKey() != null) e.getKey().getColumnResetSettings().checkRewind(timestamp);
            }
            for (Map.Entry<ColumnSettings, ColumnSet> e : primaryColumns.entrySet()) {
                if (e.getKey() != null) e.getKey().getColumnResetSettings().checkRewind(timestamp);
            }
        }
    }

    public void processEvent(DepthEvent e) {
        // Depth events only update the imbalance tracker; the columns are untouched.
        imbalanceTracker.update(e);
    }

    public void processUpdate(MboEventProcessor mboEventProcessor) {
        imbalanceTracker.setOrderBook(mboEventProcessor.book);
    }
}
