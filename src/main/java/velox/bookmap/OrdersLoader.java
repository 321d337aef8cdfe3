package velox.bookmap;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import velox.api.layer1.Layer1ApiAdminListener;
import velox.api.layer1.Layer1ApiDataListener;
import velox.api.layer1.Layer1ApiInstrumentListener;
import velox.api.layer1.Layer1ApiListener;
import velox.api.layer1.Layer1ApiMboDataListener;
import velox.api.layer1.Layer1ApiProvider;
import velox.api.layer1.Layer1ApiTradingListener;
import velox.api.layer1.common.Log;
import velox.api.layer1.data.InstrumentInfo;
import velox.api.layer1.data.Layer1ApiProviderSupportedFeatures;
import velox.api.layer1.data.Layer1ApiProviderSupportedFeaturesBuilder;
import velox.api.layer1.data.LoginData;
import velox.api.layer1.data.OrderSendParameters;
import velox.api.layer1.data.OrderUpdateParameters;
import velox.api.layer1.data.SubscribeInfo;
import velox.api.layer1.messages.CurrentTimeUserMessage;

/**
 * Bottom of the replay chain: reads recorded feed and orders files (ReplayFile) and, once loading
 * starts, plays their records in time order to its listeners, with the current time set to each
 * record's time and ticked (CurrentTimeUserMessage) on the whole seconds between them. Notes and
 * custom data go to the handler as commands, the file's owner as its message. Orders files can
 * also be read straight into a listener for an import.
 */
public class OrdersLoader extends ListenerRegistry implements Layer1ApiProvider, ReplayLoader {

    private final Consumer<Exception> errorHandler;
    private final List<ReplayFile.Record> records = new ArrayList<>();
    private final Map<String, InstrumentInfo> instruments = new ConcurrentHashMap<>();
    private SourceListener handler;
    private String source = "";
    private volatile long currentTime = 0;
    private volatile boolean noRemovals = false;
    private volatile boolean paused = false;
    private volatile boolean held = false;
    private volatile boolean running = true;
    private Thread loadingThread;

    /**
     * errorHandler takes the failures of the methods that report none to their caller.
     */
    public OrdersLoader(Consumer<Exception> errorHandler) {
        this.errorHandler = errorHandler;
    }

    public void setHandler(SourceListener handler) {
        this.handler = handler;
    }

    /**
     * While set, depth records that remove a level (size 0) are not played.
     */
    public void setNoRemovals(boolean noRemovals) {
        this.noRemovals = noRemovals;
    }

    /**
     * Reads the whole file and queues its records for startLoading. The options, when given,
     * receive the file's version and one item per instrument.
     */
    public ReplayFile loadReplayFile(File file, ReplayFileOptions options, boolean loadSettings)
            throws IOException, ReplayLoadException {
        return load(file, options, loadSettings, null);
    }

    public ReplayFile load(File file, ReplayFileOptions options, boolean loadSettings, ReplayLoadProgress progress)
            throws IOException, ReplayLoadException {
        ReplayFile replayFile = ReplayFile.read(file, progress);
        if (options != null) {
            options.addItem(new FeedVersionItem(Integer.toString(replayFile.version)));
            for (ReplayFile.Record r : replayFile.records) {
                if (r.type == RecordType.INSTRUMENT) {
                    options.addItem(new InstrumentItem(r.alias));
                }
            }
        }
        synchronized (records) {
            records.addAll(replayFile.records);
        }
        if (replayFile.getSource() != null) {
            source = replayFile.getSource();
        }
        return replayFile;
    }

    /**
     * Reads the file's orders into listener as it would have seen them: updates and executions
     * up to time to, stamped with their recorded times. Returns the file's owner (null if none or
     * if reading failed; failures go to the error handler).
     */
    public String readSource(boolean live, long to, File file, ReplayFileOptions options, Layer1ApiListener listener) {
        ReplayFile replayFile;
        try {
            replayFile = ReplayFile.read(file, null);
        } catch (IOException | ReplayLoadException e) {
            errorHandler.accept(e);
            return null;
        }
        for (ReplayFile.Record r : replayFile.records) {
            if (r.time > to) {
                continue;
            }
            if (r.type == RecordType.INSTRUMENT && options != null) {
                options.addItem(new InstrumentItem(r.alias));
            } else if (r.type == RecordType.ORDER_UPDATE) {
                OrderUpdateEvent update = new OrderUpdateEvent(r.orderUpdate, r.time);
                update.live = live;
                listener.onOrderUpdated(update);
            } else if (r.type == RecordType.EXECUTION) {
                ExecutionEvent execution = new ExecutionEvent(r.execution, r.time);
                execution.recorded = true;
                execution.live = live;
                listener.onOrderExecuted(execution);
            }
        }
        return replayFile.getSource();
    }

    public void load(boolean live, File file, ReplayFileOptions options, Layer1ApiListener listener) {
        readSource(live, Long.MAX_VALUE, file, options, listener);
    }

    /**
     * Plays the queued records on a thread of its own, ordered by time (records of equal time keep
     * file order), then tells the handler the source is finished.
     */
    @Override
    public void startLoading() {
        List<ReplayFile.Record> sorted;
        synchronized (records) {
            sorted = new ArrayList<>(records);
            records.clear();
        }
        sorted.sort(Comparator.comparingLong(r -> r.time));
        running = true;
        loadingThread = new Thread(() -> {
            try {
                for (ReplayFile.Record r : sorted) {
                    if (!awaitPlaying()) {
                        return;
                    }
                    play(r);
                }
                if (awaitPlaying() && handler instanceof StrategyEventHandler) {
                    ((StrategyEventHandler) handler).finish();
                }
            } catch (InterruptedException e) {
                Log.info("Replay loading interrupted");
            } catch (RuntimeException e) {
                errorHandler.accept(e);
            }
        }, "Replay loader");
        loadingThread.start();
    }

    /**
     * Waits while paused or held; false once closed.
     */
    private synchronized boolean awaitPlaying() throws InterruptedException {
        while ((paused || held) && running) {
            wait();
        }
        return running;
    }

    /**
     * While the layers above hold what comes up from below (as a catch-up does), the loader holds
     * too, between records: what it plays next keeps its own time and comes before its end.
     */
    public synchronized void setHeld(boolean held) {
        this.held = held;
        notifyAll();
    }

    private void play(ReplayFile.Record r) {
        // The ticks confirm the candles and gathered books of the layers above in time.
        if (currentTime != 0L) {
            ReplayEventDispatcher.forEachTick(currentTime, r.time, TimeUpdateInterval.DEFAULT, t -> {
                currentTime = t;
                onUserMessage(new CurrentTimeUserMessage(t));
            });
        }
        if (r.time > currentTime) {
            currentTime = r.time;
        }
        switch (r.type) {
        case OWNER:
            source = r.text;
            if (handler != null) {
                handler.onMessage(r.text);
            }
            break;
        case INSTRUMENT:
            instruments.put(r.alias, r.instrumentInfo);
            for (Layer1ApiInstrumentListener listener : instrumentListeners) {
                listener.onInstrumentAdded(r.alias, r.instrumentInfo);
            }
            break;
        case DEPTH:
            if (noRemovals && r.size == 0) {
                break;
            }
            for (Layer1ApiDataListener listener : dataListeners) {
                listener.onDepth(r.alias, r.isBid, r.price, r.size);
            }
            break;
        case TRADE:
            for (Layer1ApiDataListener listener : dataListeners) {
                listener.onTrade(r.alias, r.tradePrice, r.size, r.tradeInfo);
            }
            break;
        case MBO_SEND:
            for (Layer1ApiMboDataListener listener : mboDataListeners) {
                listener.onMboSend(r.alias, r.text, r.isBid, r.price, r.size);
            }
            break;
        case MBO_REPLACE:
            for (Layer1ApiMboDataListener listener : mboDataListeners) {
                listener.onMboReplace(r.alias, r.text, r.price, r.size);
            }
            break;
        case MBO_CANCEL:
            for (Layer1ApiMboDataListener listener : mboDataListeners) {
                listener.onMboCancel(r.alias, r.text);
            }
            break;
        case OHLC:
            onUserMessage(new ReplayCustomEventWrapper(r.alias, r.low, r.open, r.high, r.close));
            break;
        case USER_DATA:
            if (handler != null) {
                handler.onCommand(r.text, r.data);
            }
            break;
        case ORDER_UPDATE:
            addOrderUpdate(new OrderUpdateEvent(r.orderUpdate, r.time));
            break;
        case EXECUTION:
            ExecutionEvent execution = new ExecutionEvent(r.execution, r.time);
            execution.recorded = true;
            addExecution(execution);
            break;
        case FEED_EXECUTION:
            onUserMessage(new ExecutionEventMessage(r.alias, r.text, r.tradePrice, r.size));
            break;
        }
    }

    public void addOrderUpdate(OrderUpdateEvent update) {
        for (Layer1ApiTradingListener listener : tradingListeners) {
            listener.onOrderUpdated(update);
        }
    }

    public void addExecution(ExecutionEvent execution) {
        for (Layer1ApiTradingListener listener : tradingListeners) {
            listener.onOrderExecuted(execution);
        }
    }

    /**
     * Passes a message up to the layers above.
     */
    public void onUserMessage(Object data) {
        for (Layer1ApiAdminListener listener : adminListeners) {
            listener.onUserMessage(data);
        }
    }

    public synchronized void pause() {
        paused = true;
    }

    public synchronized void resume() {
        paused = false;
        notifyAll();
    }

    @Override
    public void close() {
        running = false;
        synchronized (this) {
            notifyAll();
        }
        if (loadingThread != null) {
            loadingThread.interrupt();
        }
    }

    @Override
    public long getCurrentTime() {
        return currentTime;
    }

    @Override
    public String getSource() {
        return source;
    }

    @Override
    public void subscribe(SubscribeInfo subscribeInfo) {
        throw new IllegalStateException("Not supported in replay");
    }

    @Override
    public void unsubscribe(String alias) {
        throw new IllegalStateException("Not supported in replay");
    }

    @Override
    public void sendOrder(OrderSendParameters orderSendParameters) {
        throw new IllegalStateException("Not supported in replay");
    }

    @Override
    public void updateOrder(OrderUpdateParameters orderUpdateParameters) {
        throw new IllegalStateException("Not supported in replay");
    }

    @Override
    public void login(LoginData loginData) {
        throw new IllegalStateException("Not supported in replay");
    }

    /**
     * pipsSize is the number of pips per unit, as in ReplayDataProvider.
     */
    @Override
    public String formatPrice(String alias, double price) {
        InstrumentInfo info = instruments.get(alias);
        if (info == null) {
            throw new FormatException("Can't format price: unknown instrument " + alias);
        }
        return PriceFormatter.format(null, price, (int) Math.round(1 / info.pips));
    }

    @Override
    public Layer1ApiProviderSupportedFeatures getSupportedFeatures() {
        return new Layer1ApiProviderSupportedFeaturesBuilder().build();
    }

    /**
     * Nothing below the loader answers messages.
     */
    @Override
    public Object sendUserMessage(Object message) {
        return null;
    }
}
