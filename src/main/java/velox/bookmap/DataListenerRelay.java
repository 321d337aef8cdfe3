package velox.bookmap;

import java.util.List;
import java.util.Map;

import velox.api.layer1.Layer1ApiDataListener;
import velox.api.layer1.Layer1ApiProvider;
import velox.api.layer1.layers.Layer1ApiRelay;

/**
 * Relay layer that fans the extra BookmapDataListener callbacks out to its registered data
 * listeners. Each callback walks the inherited dataListeners list in order and calls the same
 * method, with unchanged arguments, on every listener that also implements BookmapDataListener.
 * Plain Layer1ApiDataListener entries are skipped, so they get none of these events.
 * SynchronizedRelay builds on this class by wrapping each callback in a shared lock.
 */
public class DataListenerRelay extends Layer1ApiRelay implements BookmapDataListener {

  public DataListenerRelay(Layer1ApiProvider provider) {
    super(provider);
  }

  @Override
  public void addListener(Layer1ApiDataListener listener) {
    // Adds nothing to the parent registration: any data listener is accepted, and the instanceof
    // checks in the callbacks decide which extra events it receives.
    super.addListener(listener);
  }

  @Override
  public void onLevelSet(String alias, int elementIndex1, int elementIndex2) {
    // The cast through raw List lets the inherited list be iterated as data listeners. A listener
    // that throws stops delivery to the listeners after it.
    for (Layer1ApiDataListener dl : (List<Layer1ApiDataListener>) (List) dataListeners) {
      if (dl instanceof BookmapDataListener) {
        ((BookmapDataListener) dl).onLevelSet(alias, elementIndex1, elementIndex2);
      }
    }
  }

  @Override
  public void onLevelRemoved(String alias, int elementIndex1, int elementIndex2) {
    for (Layer1ApiDataListener dl : (List<Layer1ApiDataListener>) (List) dataListeners) {
      if (dl instanceof BookmapDataListener) {
        ((BookmapDataListener) dl).onLevelRemoved(alias, elementIndex1, elementIndex2);
      }
    }
  }

  @Override
  public void onLevelsChanged(String alias, int indexFrom, int indexTo, int step, boolean isAsk) {
    for (Layer1ApiDataListener dl : (List<Layer1ApiDataListener>) (List) dataListeners) {
      if (dl instanceof BookmapDataListener) {
        ((BookmapDataListener) dl).onLevelsChanged(alias, indexFrom, indexTo, step, isAsk);
      }
    }
  }

  @Override
  public void onLevelFlag(String alias, int swapIndex1, int swapIndex2, boolean isAsk) {
    for (Layer1ApiDataListener dl : (List<Layer1ApiDataListener>) (List) dataListeners) {
      if (dl instanceof BookmapDataListener) {
        ((BookmapDataListener) dl).onLevelFlag(alias, swapIndex1, swapIndex2, isAsk);
      }
    }
  }

  @Override
  public void onLevelCleared(String alias, int indexFrom, int indexTo) {
    for (Layer1ApiDataListener dl : (List<Layer1ApiDataListener>) (List) dataListeners) {
      if (dl instanceof BookmapDataListener) {
        ((BookmapDataListener) dl).onLevelCleared(alias, indexFrom, indexTo);
      }
    }
  }

  @Override
  public void onTradeEvent(String alias, long timeNanos, double price, int size, boolean b) {
    for (Layer1ApiDataListener dl : (List<Layer1ApiDataListener>) (List) dataListeners) {
      if (dl instanceof BookmapDataListener) {
        ((BookmapDataListener) dl).onTradeEvent(alias, timeNanos, price, size, b);
      }
    }
  }

  @Override
  public void onPriceUpdate(String alias, double price, int index) {
    for (Layer1ApiDataListener dl : (List<Layer1ApiDataListener>) (List) dataListeners) {
      if (dl instanceof BookmapDataListener) {
        ((BookmapDataListener) dl).onPriceUpdate(alias, price, index);
      }
    }
  }

  @Override
  public void onBulkUpdate(String instrumentAlias, Map<CandleInterval, Candle> bulkUpdateMap) {
    // The same map object goes to every listener, so a change one listener makes to it is seen by
    // the listeners after it.
    for (Layer1ApiDataListener dl : (List<Layer1ApiDataListener>) (List) dataListeners) {
      if (dl instanceof BookmapDataListener) {
        ((BookmapDataListener) dl).onBulkUpdate(instrumentAlias, bulkUpdateMap);
      }
    }
  }

  @Override
  public void onTypedUpdate(String alias, int index, int offset, TradeCounters counters,
      boolean countTrade) {
    // The counters object is likewise shared by all listeners in the loop.
    for (Layer1ApiDataListener dl : (List<Layer1ApiDataListener>) (List) dataListeners) {
      if (dl instanceof BookmapDataListener) {
        ((BookmapDataListener) dl).onTypedUpdate(alias, index, offset, counters, countTrade);
      }
    }
  }

}
