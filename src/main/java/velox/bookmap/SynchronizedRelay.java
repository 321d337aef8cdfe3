package velox.bookmap;

import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import velox.api.layer1.Layer1ApiProvider;
import velox.api.layer1.data.BalanceInfo;
import velox.api.layer1.data.DisconnectionReason;
import velox.api.layer1.data.ExecutionInfo;
import velox.api.layer1.data.InstrumentInfo;
import velox.api.layer1.data.LoginFailedReason;
import velox.api.layer1.data.MarketMode;
import velox.api.layer1.data.OrderInfoUpdate;
import velox.api.layer1.data.StatusInfo;
import velox.api.layer1.data.SystemTextMessageType;
import velox.api.layer1.data.TradeInfo;

/**
 * Data relay in which every overridden callback takes one shared lock before forwarding. Events
 * arriving on different threads therefore reach listeners one at a time, and never interleave
 * inside a listener. runSerially queues work on a single background thread that takes the same
 * lock, so a subclass can run a task that no overridden callback overlaps. The extra Bookmap
 * callbacks go through DataListenerRelay's fan-out, and the standard Layer1 callbacks go through
 * the inherited Layer1ApiRelay forwarding.
 */
public class SynchronizedRelay extends DataListenerRelay {

  /**
   * A single worker thread, so tasks from runSerially run one at a time in submission order. It
   * ends after a second without work and is started again for the next task, so a discarded relay
   * leaves no thread behind.
   */
  private final ThreadPoolExecutor executor =
      new ThreadPoolExecutor(1, 1, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<>(), r -> {
        Thread t = new Thread(r);
        t.setDaemon(true);
        return t;
      });
  {
    // Without this call, the one-second keep-alive would apply only to threads beyond the core
    // size of one, and the single core thread would never end.
    executor.allowCoreThreadTimeOut(true);
  }
  /**
   * This lock is shared by every callback and by queued tasks. As a Java monitor it is reentrant,
   * so a callback that triggers another callback on the same thread does not deadlock.
   */
  private final Object lock = new Object();

  public SynchronizedRelay(Layer1ApiProvider provider) {
    super(provider);
  }

  protected void runSerially(Runnable r) {
    // The returned Future is dropped, so an exception thrown by r is captured in that Future
    // rather than thrown. A queued task waits for the lock while a callback runs, and callbacks
    // wait while a task runs.
    executor.submit(() -> {
      synchronized (lock) {
        r.run();
      }
    });
  }

  @Override
  public void onLevelSet(String alias, int elementIndex1,
      int elementIndex2) {
    // Holding the lock across super means the whole fan-out for one event finishes before any
    // other locked callback or queued task starts.
    synchronized (lock) {
      super.onLevelSet(alias, elementIndex1, elementIndex2);
    }
  }

  @Override
  public void onLevelRemoved(String alias, int elementIndex1,
      int elementIndex2) {
    synchronized (lock) {
      super.onLevelRemoved(alias, elementIndex1, elementIndex2);
    }
  }

  @Override
  public void onLevelsChanged(String alias, int indexFrom, int indexTo,
      int step, boolean isAsk) {
    synchronized (lock) {
      super.onLevelsChanged(alias, indexFrom, indexTo, step, isAsk);
    }
  }

  @Override
  public void onLevelFlag(String alias, int swapIndex1,
      int swapIndex2, boolean isAsk) {
    synchronized (lock) {
      super.onLevelFlag(alias, swapIndex1, swapIndex2, isAsk);
    }
  }

  @Override
  public void onLevelCleared(String alias, int indexFrom,
      int indexTo) {
    synchronized (lock) {
      super.onLevelCleared(alias, indexFrom, indexTo);
    }
  }

  @Override
  public void onTradeEvent(String alias, long timeNanos, double price,
      int size, boolean b) {
    synchronized (lock) {
      super.onTradeEvent(alias, timeNanos, price, size, b);
    }
  }

  @Override
  public void onPriceUpdate(String alias, double price, int index) {
    synchronized (lock) {
      super.onPriceUpdate(alias, price, index);
    }
  }

  @Override
  public void onBulkUpdate(String instrumentAlias,
      Map<CandleInterval, Candle> bulkUpdateMap) {
    synchronized (lock) {
      // The lock also covers the time listeners spend on the map, so a slow listener delays every
      // other event on this relay.
      super.onBulkUpdate(instrumentAlias, bulkUpdateMap);
    }
  }

  @Override
  public void onTypedUpdate(String alias, int index, int offset,
      TradeCounters counters, boolean countTrade) {
    synchronized (lock) {
      super.onTypedUpdate(alias, index, offset, counters, countTrade);
    }
  }

  @Override
  public void onInstrumentAdded(String alias,
      InstrumentInfo instrumentInfo) {
    synchronized (lock) {
      // DataListenerRelay does not override the standard Layer1 callbacks from here on, so these
      // methods lock around the inherited Layer1ApiRelay forwarding.
      super.onInstrumentAdded(alias, instrumentInfo);
    }
  }

  @Override
  public void onInstrumentRemoved(String alias) {
    synchronized (lock) {
      super.onInstrumentRemoved(alias);
    }
  }

  @Override
  public void onInstrumentNotFound(String symbol, String exchange,
      String type) {
    synchronized (lock) {
      super.onInstrumentNotFound(symbol, exchange, type);
    }
  }

  @Override
  public void onInstrumentAlreadySubscribed(String symbol,
      String exchange, String type) {
    synchronized (lock) {
      super.onInstrumentAlreadySubscribed(symbol, exchange, type);
    }
  }

  @Override
  public void onTrade(String alias, double price, int size,
      TradeInfo tradeInfo) {
    synchronized (lock) {
      super.onTrade(alias, price, size, tradeInfo);
    }
  }

  @Override
  public void onDepth(String alias, boolean isBid, int price,
      int size) {
    synchronized (lock) {
      // Depth updates take the same lock as trades and order updates, so listeners see them in the
      // order in which threads acquired the lock.
      super.onDepth(alias, isBid, price, size);
    }
  }

  @Override
  public void onMboSend(String symbol, String orderId, boolean isBid,
      int price, int size) {
    synchronized (lock) {
      super.onMboSend(symbol, orderId, isBid, price, size);
    }
  }

  @Override
  public void onMboReplace(String symbol, String orderId, int price,
      int size) {
    synchronized (lock) {
      super.onMboReplace(symbol, orderId, price, size);
    }
  }

  @Override
  public void onMboCancel(String symbol, String orderId) {
    synchronized (lock) {
      super.onMboCancel(symbol, orderId);
    }
  }

  @Override
  public void onMarketMode(String alias, MarketMode marketMode) {
    synchronized (lock) {
      super.onMarketMode(alias, marketMode);
    }
  }

  @Override
  public void onOrderUpdated(OrderInfoUpdate orderInfoUpdate) {
    // Order and execution updates are locked like market data. A listener therefore never gets one
    // while still handling a data event from another thread.
    synchronized (lock) {
      super.onOrderUpdated(orderInfoUpdate);
    }
  }

  @Override
  public void onOrderExecuted(ExecutionInfo executionInfo) {
    synchronized (lock) {
      super.onOrderExecuted(executionInfo);
    }
  }

  @Override
  public void onStatus(StatusInfo statusInfo) {
    synchronized (lock) {
      super.onStatus(statusInfo);
    }
  }

  @Override
  public void onBalance(BalanceInfo balanceInfo) {
    synchronized (lock) {
      super.onBalance(balanceInfo);
    }
  }

  @Override
  public void onLoginFailed(LoginFailedReason reason, String message) {
    synchronized (lock) {
      super.onLoginFailed(reason, message);
    }
  }

  @Override
  public void onLoginSuccessful() {
    synchronized (lock) {
      super.onLoginSuccessful();
    }
  }

  @Override
  public void onConnectionLost(DisconnectionReason reason,
      String message) {
    synchronized (lock) {
      super.onConnectionLost(reason, message);
    }
  }

  @Override
  public void onConnectionRestored() {
    synchronized (lock) {
      super.onConnectionRestored();
    }
  }

  @Override
  public void onSystemTextMessage(String text,
      SystemTextMessageType type) {
    synchronized (lock) {
      super.onSystemTextMessage(text, type);
    }
  }

  @Override
  public void onUserMessage(Object data) {
    // User messages carry an arbitrary object and take the lock too, so they cannot overlap queued
    // tasks either.
    synchronized (lock) {
      super.onUserMessage(data);
    }
  }

}
