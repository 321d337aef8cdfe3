/*
 * Holds one price bar for a time bucket: trade, bid and ask highs and lows, open, close, volume,
 * and three volume-weighted averages (all trades, bid side, ask side). Highs start at negative
 * infinity and lows at positive infinity, so any finite price compares above or below them. The
 * price constructor seeds open, close and the trade extremes from a single price. addTrade feeds
 * only the weighted averages, and alignUp is a static helper that rounds a value up to a step.
 */
package velox.bookmap;

import java.io.Serializable;

public class Candle implements Serializable {

    public long time;

    public double open = Double.NaN;

    public double close;

    public double highTrade = Double.NEGATIVE_INFINITY;

    public double lowTrade = Double.POSITIVE_INFINITY;

    public double highBid = Double.NEGATIVE_INFINITY;

    public double lowBid = Double.POSITIVE_INFINITY;

    public double highAsk = Double.NEGATIVE_INFINITY;

    public double lowAsk = Double.POSITIVE_INFINITY;

    /**
     * Left at 0 by the price constructor and not changed by addTrade.
     */
    public int volume;

    /**
     * Weighted by trade size over every trade; vwapBid and vwapAsk each receive only one side's
     * trades.
     */
    public WeightedAverage vwapTotal;

    public WeightedAverage vwapBid;

    public WeightedAverage vwapAsk;

    /**
     * Bid and ask extremes keep their infinite defaults here; only the trade fields, open and
     * close take initialPrice.
     */
    public Candle(long time, double initialPrice) {
        this.time = time;
        lowTrade = initialPrice;
        highTrade = initialPrice;
        close = initialPrice;
        open = initialPrice;
        vwapTotal = new WeightedAverage();
        vwapBid = new WeightedAverage();
        vwapAsk = new WeightedAverage();
    }

    public Candle(long time, double highTrade, double lowTrade, double highBid, double lowBid,
            double highAsk, double lowAsk, double open, double close, int volume, WeightedAverage vwapTotal, WeightedAverage vwapBid,
            WeightedAverage vwapAsk) {
        this.time = time;
        this.highTrade = highTrade;
        this.lowTrade = lowTrade;
        this.highBid = highBid;
        this.lowBid = lowBid;
        this.highAsk = highAsk;
        this.lowAsk = lowAsk;
        this.open = open;
        this.close = close;
        this.volume = volume;
        this.vwapTotal = vwapTotal.copy();
        this.vwapBid = vwapBid.copy();
        this.vwapAsk = vwapAsk.copy();
    }

    /**
     * Delegates to the full constructor, so the new candle holds the results of copy() on each
     * average instead of the source's own objects.
     */
    public Candle(Candle candle) {
        this(candle.time, candle.highTrade, candle.lowTrade, candle.highBid, candle.lowBid,
                candle.highAsk, candle.lowAsk, candle.open, candle.close, candle.volume,
                candle.vwapTotal, candle.vwapBid, candle.vwapAsk);
    }

    /**
     * Every trade goes into vwapTotal and into exactly one side average, chosen by isBid; prices,
     * extremes and volume are left unchanged.
     */
    public void addTrade(double price, int size, boolean isBid) {
        vwapTotal.accumulate(price, size);
        if (isBid) {
            vwapBid.accumulate(price, size);
        } else {
            vwapAsk.accumulate(price, size);
        }
    }

    /**
     * Rounds value up to a multiple of step with integer division: alignUp(7, 5) is (7 + 4) / 5 *
     * 5 = 10, and alignUp(10, 5) stays 10. step must be non-zero, and value + step - 1 must not
     * overflow a long.
     */
    public static long alignUp(long value, long step) {
        return (value + step - 1) / step * step;
    }

    @Override
    public String toString() {
        return "Candle [time=" + time + ", open=" + open + ", close=" + close + ", highTrade="
                + highTrade + ", lowTrade=" + lowTrade + ", highBid=" + highBid + ", lowBid="
                + lowBid + ", highAsk=" + highAsk + ", lowAsk=" + lowAsk + ", volume=" + volume
                + ", vwapTotal=" + vwapTotal + ", vwapBid=" + vwapBid + ", vwapAsk=" + vwapAsk
                + "]";
    }

}
