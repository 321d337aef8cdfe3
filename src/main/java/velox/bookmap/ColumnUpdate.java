/*
 * Immutable bundle of the inputs one column update reads: the sampled book, the order list, cursor
 * info, two note managers, the price scaler, the symbol, and the chart with its settings.
 */
package velox.bookmap;

import java.util.ArrayList;

import velox.common.Utils;
import velox.config.beans.ChartSettings;

public class ColumnUpdate {
  public final BookSampler model;
  public final ArrayList<Utils.OrderTracker> orders;
  public final BookMapRecorder cursorInfo;
  public final NoteManager bids;
  public final NoteManager asks;
  public final BookmapApi scaler;
  public final String symbol;
  
  public final BookMapChart context;
  public final ChartSettings chartSettings;
  
  /**
   * asks comes before bids here, the reverse of the field order; both are NoteManager, so swapped
   * arguments still compile.
   */
  public ColumnUpdate(BookSampler model, ArrayList<Utils.OrderTracker> orders, BookMapRecorder cursorInfo, NoteManager asks, NoteManager bids, BookmapApi scaler,
      String symbol, BookMapChart context, ChartSettings chartSettings) {
    this.model = model;
    this.orders = orders;
    this.cursorInfo = cursorInfo;
    this.bids = bids;
    this.asks = asks;
    this.scaler = scaler;
    this.symbol = symbol;
    this.chartSettings = chartSettings;
    this.context = context;
  }
}
