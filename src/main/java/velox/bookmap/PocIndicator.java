/*
 * Computes and publishes point-of-control lines, one for each chart column that supports
 * accumulation and POC, has POC display on, and shows the bid side, the ask side or both.
 * recalculate runs under this object's lock. For each column it reads level counts from the
 * display's trade statistics, picks the level with the largest nonzero count, shifts the existing
 * points left and appends new ones. fillIndicator pushes each column's points to the indicator
 * API. Point lists are changed and read only while holding that column's own lock.
 */
package velox.bookmap;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import velox.api.layer1.common.Log;
import velox.api.layer1.messages.indicators.IndicatorLineStyle;
import velox.config.beans.ColumnSettings;

public class PocIndicator {

    private BookSampler source;

    /**
     * Per-column state: drawing settings plus parallel lists of point indices and values that
     * always change together.
     */
    class PocColumn {
        private Color color;
        private String title;
        private ColumnSettings settings;
        private ArrayList<Integer> levelIndices;
        private ArrayList<Double> levelValues;

        public PocColumn(Color color, String name, ColumnSettings settings) {
            this.color = color;
            this.title = name;
            this.settings = settings;
        }
    }

    private List<PocColumn> columns;

    public static final IndicatorLineStyle lineStyle = IndicatorLineStyle.DEFAULT;

    public PocIndicator(BookSampler source) {
        this.source = source;
        this.columns = buildColumns();
    }

    private List<PocColumn> buildColumns() {
        List<PocColumn> result = new ArrayList<>();

        List<ColumnSettings> cols = new ArrayList<>();
        for (ColumnSettings col : source.chartSettings.getColumns()) {

            ColumnType columnType = ColumnType.valueOf(col.getType());
            final boolean isColumnAggregated = columnType.supportsAccumulation();
            final boolean isColumnPocCapable = columnType.supportsPoc();
            final boolean isPocDrawn = col.isShowPoc();
            // True when neither side is shown; such columns get no line.
            final boolean isDrawBoth = !col.isShowAsk() && !col.isShowBid();
            if (isColumnAggregated && isColumnPocCapable && isPocDrawn && !isDrawBoth) {
                cols.add(col);
            }
        }

        for (ColumnSettings col : cols) {
            PocColumn calc = new PocColumn(col.getPocColor(), col.getType(), col);
            ArrayList<Integer> levels = new ArrayList<>();
            ArrayList<Double> values = new ArrayList<>();
            calc.levelIndices = levels;
            calc.levelValues = values;
            result.add(calc);
        }

        return result;
    }

    public void fillIndicator(UserIndicatorApi rh) {

        final List<PocColumn> cols = getColumns();
        // Clears all points before re-adding every column as indicator i, so indicator ids follow
        // the column order.
        rh.resetIndicatorPoints();

        for (int i = 0; i < cols.size(); i++) {
            final PocColumn prof = cols.get(i);

            rh.addIndicator(i,

                    lineStyle.mainLineStyleMask,
                    lineStyle.mainLineStyleMultiplier,
                    lineStyle.mainLineWidth,
                    prof.color,
                    lineStyle.rightLineStyleMask,
                    lineStyle.rightLineStyleMultiplier,
                    lineStyle.rightLineWidth,
                    prof.color,
                    null, 0, 0,

                    prof.title);

                // Holds the same lock that recalculate takes while changing these lists, so the
                // API never sees them half updated.
                synchronized (prof) {
                    rh.setIndicatorPoints(i, prof.levelIndices, prof.levelValues);
            }
        }
    }

    private synchronized List<PocColumn> getColumns() {
        return this.columns;
    }

    int lastIndex = 0;
    /**
     * shift is how far the sample axis moved left, lastEnd is the newest index, and newItemsNext
     * is the number of points to add at lastEnd. lastIndex keeps the previous lastEnd, which is
     * used for reset detection.
     */
    public synchronized void recalculate(int shift, int lastEnd, int newItemsNext) {

        for (int i = 0; i < this.columns.size(); i++) {
            PocColumn calc = this.columns.get(i);

            ColumnType columnType = ColumnType.valueOf(calc.settings.getType());

            // With both sides shown, the ask and bid counts are summed per level. With one side
            // shown, only that side's tree is read.
            boolean isBoth =  calc.settings.isShowAsk() && calc.settings.isShowBid();
            boolean isEither = calc.settings.isShowAsk() || calc.settings.isShowBid();

            boolean isReset = false;

            boolean isUnsupported = false;

            Map<Integer, Integer> map = new HashMap<>();

            if (isBoth) {
                Map<Integer,Integer> bidMap = new HashMap<>();
                Map<Integer,Integer> askMap = new HashMap<>();

                switch (columnType) {
                    case SVP:
                        TradeStatsBundle askSv = source.display.getTree(calc.settings, true);
                        if (askSv != null) {
                            ExpiringVolumeHistogram vh = askSv.getVolumeIndicator();
                            if (vh != null) {
                                askMap.putAll(vh.getTotalsView());
                            }
                        }

                        TradeStatsBundle bidSv = source.display.getTree(calc.settings, false);
                        if (bidSv != null) {
                            ExpiringVolumeHistogram vh = bidSv.getVolumeIndicator();
                            if (vh != null) {
                                bidMap.putAll(vh.getTotalsView());
                            }
                        }
                        break;

                    case STC:
                        TradeStatsBundle askSt = source.display.getTree(calc.settings, true);
                        if (askSt != null) {
                            ExpiringVolumeHistogram vh = askSt.getTradeCountIndicator();
                            if (vh != null) {
                                askMap.putAll(vh.getTotalsView());
                            }
                        }

                        TradeStatsBundle bidSt = source.display.getTree(calc.settings, false);
                        if (bidSt != null) {
                            ExpiringVolumeHistogram th = bidSt.getTradeCountIndicator();
                            if (th != null) {
                                bidMap.putAll(th.getTotalsView());
                            }
                        }
                        break;

                    case SQC:
                        TradeStatsBundle askSq = source.display.getTree(calc.settings, true);
                        if (askSq != null) {
                            ExpiringVolumeHistogram vh = askSq.getQuotesCountIndicator();
                            if (vh != null) {
                                askMap.putAll(vh.getTotalsView());
                            }
                        }

                        TradeStatsBundle bidSq = source.display.getTree(calc.settings, false);
                        if (bidSq != null) {
                            ExpiringVolumeHistogram th = bidSq.getQuotesCountIndicator();
                            if (th != null) {
                                bidMap.putAll(th.getTotalsView());
                            }
                        }

                        // Only quote-count columns check for a reset between the previous and the
                        // current end index.
                        isReset = hasResetInRange(
                                calc.settings.getColumnResetSettings().getResets(calc.settings.isShowBid()),
                                this.lastIndex,
                                lastEnd);
                        break;

                    default:
                        // An unknown type clears the column's points further below instead of
                        // drawing stale ones.
                        Log.error("PocIndicator unknown column " + columnType);
                        isUnsupported = true;
                }

                // For an unsupported type both maps are empty, so the merged map is empty and the
                // POC stays NaN.
                map = mergeMaps(askMap, bidMap);
            } else if (isEither) {
                boolean showBid = calc.settings.isShowBid();

                switch (columnType) {
                    case SVP:
                        TradeStatsBundle volumeStats = source.display.getTree(calc.settings, showBid);
                        if (volumeStats != null) {
                            ExpiringVolumeHistogram vh = volumeStats.getVolumeIndicator();
                            if (vh != null) {
                                map.putAll(vh.getTotalsView());
                            }
                        }
                        break;

                    case STC:
                        TradeStatsBundle tradeStats = source.display.getTree(calc.settings, showBid);
                        if (tradeStats != null) {
                            ExpiringVolumeHistogram th = tradeStats.getTradeCountIndicator();
                            if (th != null) {
                                map.putAll(th.getTotalsView());
                            }
                        }
                        break;

                    case SQC:
                        TradeStatsBundle quoteStats = source.display.getTree(calc.settings, showBid);
                        if (quoteStats != null) {
                            ExpiringVolumeHistogram qh = quoteStats.getQuotesCountIndicator();
                            if (qh != null) {
                                map.putAll(qh.getTotalsView());
                            }
                        }

                        isReset = hasResetInRange(
                                calc.settings.getColumnResetSettings().getResets(calc.settings.isShowBid()),
                                this.lastIndex,
                                lastEnd);
                        break;

                    default:
                        Log.error("PocIndicator unknown column " + columnType);
                        isUnsupported = true;
                }
            }

            double poc = Double.NaN;
            int pv = -1;
            for (Map.Entry<Integer,Integer> e : map.entrySet()) {
                int volume = e.getValue();
                // Strict > keeps the first of equal maxima in iteration order, and zero counts
                // never win.
                if (volume != 0 && volume > pv) {
                    pv = (volume);
                    // Keys run opposite to display levels. With depthLevels 100, key 7 becomes
                    // level 92.
                    poc = source.depthLevels - e.getKey() - 1;
                }
            }

            synchronized (calc) {
                if (isUnsupported) {
                    calc.levelIndices.clear();
                    calc.levelValues.clear();
                } else {
                    // Moves every existing point left by the same shift as the sample axis.
                    for (int k = 0; k < calc.levelIndices.size(); k++) {
                        calc.levelIndices.set(k, calc.levelIndices.get(k) - shift);
                    }

                    if (isReset) {
                        // A NaN point just after the previous end breaks the line at the reset.
                        calc.levelIndices.add(this.lastIndex + 1);
                        calc.levelValues.add(Double.NaN);
                    }

                    for (int k = 0; k < newItemsNext; k++) {
                        calc.levelIndices.add(lastEnd);
                        // Each column is offset by 0.03 times its position plus one. Column 2 at
                        // level 92 is drawn at 92.09.
                        calc.levelValues.add(Double.isNaN(poc) ? poc : poc + 0.03 * (i + 1));
                    }

                    // Adds one point per shifted slot, and after each one drops the oldest point
                    // if its index went below zero. At most one point is removed per step.
                    for (int k = 0; k < shift; k++) {
                        calc.levelIndices.add(lastEnd);
                        calc.levelValues.add(Double.isNaN(poc) ? poc : poc + 0.03 * (i+1));
                        if (calc.levelIndices.get(0) < 0) {
                            calc.levelIndices.remove(0);
                            calc.levelValues.remove(0);
                        }
                    }
                }
            }
        }

        // Updated only after all columns have been processed, so each of them tested resets over
        // the same range.
        this.lastIndex = lastEnd;
    }

    private boolean hasResetInRange(Set<Long> resets, int from, int to) {
        // Converts the index range to times; both ends are inclusive.
        long fromTime = source.toTime(from);
        long toTime = source.toTime(to);
        for(long reset : resets) {
            if (reset >= fromTime && reset <= toTime) {
                return true;
            }
        }
        return false;
    }

    /**
     * Adds each source count into target, changing target in place. Ask {5:10} merged with bid
     * {5:3, 6:4} gives {5:13, 6:4}.
     */
    private Map<Integer, Integer> mergeMaps(Map<Integer, Integer> target, Map<Integer, Integer> source) {
        for (Map.Entry<Integer,Integer> e : source.entrySet()) {
            target.put(e.getKey(), target.getOrDefault(e.getKey(), 0) + e.getValue());
        }
        return target;
    }
}
