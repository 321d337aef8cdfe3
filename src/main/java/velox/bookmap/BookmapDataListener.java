/*
 * Extends the Layer1 data listener with extra callbacks, each keyed by an alias string.
 * DataListenerRelay forwards each of them only to registered listeners that also implement this
 * interface.
 */
package velox.bookmap;

import java.util.Map;

import velox.api.layer1.Layer1ApiDataListener;

public interface BookmapDataListener extends Layer1ApiDataListener {

  void onLevelSet(String alias, int level, int price);

  void onLevelRemoved(String alias, int level, int price);

  void onLevelsChanged(String alias, int index1, int index2, int direction, boolean eff);

  void onLevelFlag(String alias, int index, int flag, boolean shiftDirection);

  void onLevelCleared(String alias, int index, int newIndex);

  void onTradeEvent(String alias, long time, double priceStep, int index, boolean shiftDirection);

  void onPriceUpdate(String alias, double time, int price);

  /**
   * Receives a whole map of candles, keyed by interval, in one call.
   */
  void onBulkUpdate(String alias, Map<CandleInterval, Candle> bulkUpdateMap);

  void onTypedUpdate(String alias, int elementIndex, int value, TradeCounters counters, boolean count);

}
