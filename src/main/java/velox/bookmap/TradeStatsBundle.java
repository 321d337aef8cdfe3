/*
 * Holds up to three expiring histograms, for trade volume, trade count and quote count, and
 * forwards shifts, resets, offsets, limits and level updates to whichever exist. onTrade turns a
 * reset event into per-counter deltas and removes them at the event's mirrored index.
 */
package velox.bookmap;

import java.util.HashMap;
import java.util.Map;

import velox.common.Utils;
import velox.config.beans.ColumnSettings;

public class TradeStatsBundle extends AbstractColumn {
  private ExpiringVolumeHistogram tradeVolume;
  private ExpiringVolumeHistogram tradeCount;
  private ExpiringVolumeHistogram quotesCount;
  /**
   * Mirrors reset indices: the histogram index is lastIndex minus the reset index.
   */
  private final int lastIndex;
  private Map<Integer, Utils.TradeCounters> tradesByPrice = new HashMap<>();
  private Map<Integer, Utils.TradeCounters> quotesByPrice = new HashMap<>();
  private Map<Integer, Long> bidVolumes = new HashMap<>();
  private Map<Integer, Long> askVolumes = new HashMap<>();

  /**
   * Histograms stay null until initPrimary, initSecondary or initTertiary runs, which is why every
   * method checks for null.
   */
  public TradeStatsBundle(int lastIndex, int minIndex, int maxIndex, boolean bySide, ColumnSettings settings) {
    super(bySide, minIndex, maxIndex, settings);
    this.lastIndex = lastIndex;
  }

  @Override
  public void initTertiary() {
    quotesCount = new ExpiringVolumeHistogram(minIndex, maxIndex, false);
  }

  @Override
  public void initSecondary() {
    tradeCount = new ExpiringVolumeHistogram(minIndex, maxIndex, false);
  }

  @Override
  public void initPrimary() {
    tradeVolume = new ExpiringVolumeHistogram(minIndex, maxIndex, false);
  }

  public ExpiringVolumeHistogram getVolumeIndicator() {
    return tradeVolume;
  }

  public ExpiringVolumeHistogram getTradeCountIndicator() {
    return tradeCount;
  }

  public ExpiringVolumeHistogram getQuotesCountIndicator() {
    return quotesCount;
  }

  public void onTrade(ResetEvent resetEvent, boolean zap, long index) {
    Map<Integer, Long> volumes = (resetEvent.resetInfo.isBid) ? bidVolumes : askVolumes;
    // Keeps the latest trade volume per reset index for the event's side, replacing any earlier
    // value for that index.
    volumes.put(resetEvent.resetIndex, (long) resetEvent.resetInfo.tradeVolume);
    // Example: lastIndex 200 and resetIndex 150 give index 50.
    int actualIndex = lastIndex - resetEvent.resetIndex;

    // All three deltas read this one context, and updateCounters runs only after them.
    Utils.CounterContext counters = new Utils.CounterContext(tradesByPrice, quotesByPrice, resetEvent, index);
    int tradeVolumeDelta = selectVolume(Utils.computeDelta(counters, Utils.CounterType.TRADE_VOLUME));
    if (tradeVolume != null) {
      tradeVolume.removeVolume(actualIndex, tradeVolumeDelta);
      tradeVolume.forwardRemoveVolume(actualIndex, tradeVolumeDelta);
    }
    if (tradeCount != null) {
      tradeCount.removeVolume(actualIndex, selectVolume(Utils.computeDelta(counters, Utils.CounterType.TRADE_COUNT)));
      tradeCount.forwardRemoveVolume(actualIndex, tradeVolumeDelta);
    }
    if (quotesCount != null) {
      quotesCount.removeVolume(actualIndex, selectVolume(Utils.computeDelta(counters, Utils.CounterType.QUOTES_COUNT)));
      quotesCount.forwardRemoveVolume(actualIndex, tradeVolumeDelta);
    }
    Utils.updateCounters(counters);
  }

  /**
   * shiftX and index pass unchanged to each histogram's shiftBuckets.
   */
  public void shiftIndicators(int shiftX, int index) {
    if (tradeVolume != null) {
      tradeVolume.shiftBuckets(shiftX, index);
    }
    if (tradeCount != null) {
      tradeCount.shiftBuckets(shiftX, index);
    }
    if (quotesCount != null) {
      quotesCount.shiftBuckets(shiftX, index);
    }
  }

  /**
   * Calls expireAll on each existing histogram and leaves the price maps here as they are.
   */
  public void resetIndicators() {
    if (tradeVolume != null) {
      tradeVolume.expireAll();
    }
    if (tradeCount != null) {
      tradeCount.expireAll();
    }
    if (quotesCount != null) {
      quotesCount.expireAll();
    }
  }

  /**
   * applyOffsets passes the map to applyDelta, and applyLimits passes it to forwardDelta, on each
   * existing histogram.
   */
  public void applyOffsets(Map<Integer, Integer> shiftMap) {
    if (tradeVolume != null) {
      tradeVolume.applyDelta(shiftMap);
    }
    if (tradeCount != null) {
      tradeCount.applyDelta(shiftMap);
    }
    if (quotesCount != null) {
      quotesCount.applyDelta(shiftMap);
    }
  }

  public void applyLimits(Map<Integer, Integer> forwardShiftMap) {
    if (tradeVolume != null) {
      tradeVolume.forwardDelta(forwardShiftMap);
    }
    if (tradeCount != null) {
      tradeCount.forwardDelta(forwardShiftMap);
    }
    if (quotesCount != null) {
      quotesCount.forwardDelta(forwardShiftMap);
    }
  }

  /**
   * The same value and side are recorded into every existing histogram.
   */
  public void updateLevel(int x2, int x, long value, boolean bid) {
    if (tradeVolume != null) {
      tradeVolume.recordVolume(x2, x, value, bid);
    }
    if (tradeCount != null) {
      tradeCount.recordVolume(x2, x, value, bid);
    }
    if (quotesCount != null) {
      quotesCount.recordVolume(x2, x, value, bid);
    }
  }
}
