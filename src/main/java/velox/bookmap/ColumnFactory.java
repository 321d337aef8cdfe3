/*
 * Maps each column type to the class that draws it. Several types share one class, which then
 * receives the type as its host.
 */
package velox.bookmap;

import velox.config.beans.ChartSettings;
import velox.config.beans.ColumnSettings;

public class ColumnFactory {
  public static Column create(BookMapChart application, ColumnType host, ChartSettings chartSettings, ColumnSettings settings) {
    switch(host) {
    case HEATMAP:
    case TCP:
    case TNS:
      return new ColumnPanel(application, host, settings);
    case COB:
      return new CobColumn(application, host, settings);
    case SVP:
    case CVP:
    case STC:
    case CTC:
    case SQC:
    case CQC:
      // Only these types also get the chart settings.
      return new VwapIndicator(application, host, chartSettings, settings);
    case CN:
    case JS:
    case CLN:
      return new NotesColumn(application, host, settings);
    case DELTA:
      return new DeltaColumn(application, host, settings);
    case DOM_LAST_TRADE:
    case DOM_MARKET_DEPTH:
    case DOM_ORDERS:
    case DOM_PRICE_AXIS:
      return new DomColumn(application, host, settings);
    default:
      // Any type not listed above throws instead of returning null.
      throw new IllegalStateException("Can not instantiate unknown column type: " + host.name());
    }
  }
}
