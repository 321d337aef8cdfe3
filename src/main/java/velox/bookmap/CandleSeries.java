/*
 * Builds a list of chart candles from level snapshots of one CandleInterval source, placing each
 * at column (time - baseTime) / interval. onSnapshot and onEvent turn each source candle into a
 * CandleInformation and replace the newest entry when its time matches. Before that, fillUntil
 * pads gaps with flat candles that repeat the last known price, high and low. advance scrolls by
 * whole columns, shifting every column index and dropping candles that fall off the left. All
 * changes to candles, and findNearest, run inside synchronized(candles).
 */
package velox.bookmap;

import java.util.ArrayList;
import java.util.List;

import velox.config.beans.studies.CandleSticksSettings.CandlestickMode;

public class CandleSeries {
    public static class CandleInformation {
        public int columnIndex;
        public final long time;
        public final double high;
        public final double low;
        public final double open;
        public final double close;
        public final double step;
        public int volume;
        public final double vwapTotal;
        public final double vwapBid;
        public final double vwapAsk;
        /**
         * Builds a filler candle: open and close both take price, volume stays 0 and the three
         * VWAP values are NaN. Callers here pass the series scale as step.
         */
        public CandleInformation(long time, int columnIndex, double price, double high, double low, double step) {
            this.columnIndex = columnIndex;
            this.time = time;
            this.close = price;
            this.open = price;
            this.high = high;
            this.low = low;
            this.vwapTotal = Double.NaN;
            this.vwapBid = Double.NaN;
            this.vwapAsk = Double.NaN;
            this.step = step;
        }
        public CandleInformation(int x, long time, double high, double low, double open, double close,  int volume,
                final double vwapTotal, final double vwapBid, final double vwapAsk, double step) {
            this.columnIndex = x;
            this.time = time;
            this.high = high;
            this.low = low;
            this.open = open;
            this.close = close;
            this.volume = volume;
            this.vwapTotal = vwapTotal;
            this.vwapBid = vwapBid;
            this.vwapAsk = vwapAsk;
            this.step = step;
        }
        @Override
        public String toString() {
            return "CandleInformation [x=" + columnIndex + ", time=" + time + ", high=" + high + ", low=" + low + ", open=" + open
                    + ", close=" + close + ", volume=" + volume + ", vwapTotal=" + vwapTotal + ", vwapBid=" + vwapBid + ", vwapAsk=" + vwapAsk + "]";
        }
    }

    /**
     * Public and changed by several methods under synchronized(candles). Entries follow append
     * order, so the last element is the newest candle.
     */
    public final List<CandleInformation> candles = new ArrayList<>();

    private long baseTime;
    private final long interval;
    private final int columnCount;
    private final CandlestickMode candlestickMode;
    private final CandleInterval source;

    /**
     * Stays NaN until onSnapshot or onEvent sees a source candle, and while it is NaN fillUntil
     * adds nothing. lastHigh and lastLow are always set together with it.
     */
    private double lastPrice = Double.NaN;
    private double lastHigh;
    private double lastLow;
    private double scale;
    public CandleSeries(long baseTime, long interval, int columnCount, CandlestickMode candlestickMode,
                        CandleInterval source, double scale) {
        this.baseTime = baseTime;
        this.interval = interval;
        this.columnCount = columnCount;
        this.candlestickMode = candlestickMode;
        this.source = source;
        this.scale = scale;
    }
    /**
     * Does nothing when there is no source. Example: delta 3 with interval 100 raises baseTime by
     * 300, a candle at column 5 moves to 2, and one at column 1 becomes -2 and is removed. Gaps up
     * to currentTime are then filled.
     */
    public void advance(long delta, long currentTime) {
        if(source == null) {
            return;
        }
        baseTime += delta * interval;
        synchronized(candles) {
            candles.forEach(candle -> candle.columnIndex -= delta);
            candles.removeIf(candle -> candle.columnIndex < 0);
            fillUntil(currentTime);
        }
    }
    /**
     * On an empty list, adds the first filler at baseTime. It then keeps appending one aligned
     * candle after the newest until the newest time reaches currentTime.
     */
    private void fillUntil(long currentTime) {
        if(Double.isNaN(lastPrice)) {
            return;
        }
        synchronized(candles) {
            if(candles.isEmpty()) {
                appendCandle(baseTime, lastPrice, lastHigh, lastLow);
            }
            while(CollectionUtils.getLast(candles).time < currentTime) {
                appendCandle(CollectionUtils.getLast(candles).time + 1, lastPrice, lastHigh,  lastLow);
            }
        }
    }
    private void appendCandle(final long time, final double newPrice, final double newHigh, final double newLow) {
        // The start time comes from Candle.alignUp with the source duration. The column is the
        // whole number of intervals since baseTime: baseTime 1000, interval 100 and start 1250
        // give column 2.
        long startTime = Candle.alignUp(time, source.getDuration());
        final int x = (int) ((startTime - baseTime) / interval);
        final CandleInformation newEntry = new CandleInformation(startTime, x, newPrice, newHigh, newLow, scale);
        synchronized(candles) {
            candles.add(newEntry);
        }
    }
    public void onSnapshot(LevelsEvent ss) {
        // Sets the last price, high and low before handing off. Any gap fill inside onEvent
        // therefore already repeats this snapshot's values.
        Candle q = ss.levels.get(source);
        if(q == null) return;
        lastPrice = q.close;
        lastHigh = getHighPrice(q);
        lastLow = getLowPrice(q);
        onEvent(new LevelsSnapshotEvent(ss.time, ss.levels));
    }
    public void onEvent(LevelsSnapshotEvent e) {
        Candle q = e.levels.get(source);
        if(q == null) {
            return;
        }
        // Fills gaps with the previous candle's values first, and only then takes this candle's
        // values as the new last ones.
        fillUntil(q.time);
        lastPrice = q.close;
        lastHigh = getHighPrice(q);
        lastLow = getLowPrice(q);
        // A candle older than baseTime still updates the carried-forward prices but is not
        // plotted.
        if(q.time < baseTime) {
            return;
        }
        CandleInformation newEntry = new CandleInformation(
                (int) ((q.time - baseTime) / interval),
                q.time, getHighPrice(q), getLowPrice(q), q.open, q.close, q.volume,
                q.vwapTotal.average(), q.vwapBid.average(), q.vwapAsk.average(), scale
        );
        synchronized(candles) {
            if(candles.isEmpty()) {
                candles.add(newEntry);
            } else {
                // A candle with the same time as the newest one replaces it. Repeated updates of a
                // forming candle, or a filler made at that time, therefore leave a single entry.
                if(CollectionUtils.getLast(candles).time == newEntry.time) {
                    candles.remove(candles.size() - 1);
                }
                candles.add(newEntry);
            }
        }
    }

    private double getHighPrice(Candle q) {
        // The ask/bid modes take opposite sides for the high and the low, matching the choices in
        // getLowPrice.
        switch(candlestickMode) {
        case TRADES:
            return q.highTrade;
        case BBO_HIGH_ASK_LOW_BID:
            return q.highAsk;
        case BBO_HIGH_BID_LOW_ASK:
            return q.highBid;
        default:
            throw new IllegalStateException("Unknown candle mode: " + candlestickMode);
        }
    }

    private double getLowPrice(Candle q) {
        switch(candlestickMode) {
        case TRADES:
            return q.lowTrade;
        case BBO_HIGH_ASK_LOW_BID:
            return q.lowBid;
        case BBO_HIGH_BID_LOW_ASK:
            return q.lowAsk;
        default:
            throw new IllegalStateException("Unknown candle mode: " + candlestickMode);
        }
    }
    /**
     * A candle right of columnCount counts as sitting at columnCount, and an empty list gives
     * null. Ties go to the earlier candle: with x 10, candles at 8 and 12 both have distance 2, so
     * the one earlier in the list wins.
     */
    public CandleInformation findNearest(int x) {
        synchronized(candles) {
            CandleInformation result = null;
            int bestDist = Integer.MAX_VALUE;
            for(CandleInformation candle: candles) {
                int candleX = Math.min(candle.columnIndex, columnCount);
                int dist = Math.abs(candleX - x);
                if(dist < bestDist) {
                    bestDist = dist;
                    result = candle;
                }
            }
            return result;
        }
    }
    public double getScale(){
        return scale;
    }
}
