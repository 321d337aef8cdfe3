/*
 * Generates synthetic market data on a single daemon thread that login starts and that runs update
 * every UPDATE_PERIOD_MS. Subscribe, unsubscribe and close queue their work on that same thread,
 * so the per-instrument size arrays are changed only there. Calls made before login are logged and
 * dropped. Time requests arrive through sendUserMessage, are served inside update, and advance
 * currentTime, which getCurrentTime reports.
 */
package velox.bookmap;

import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import velox.api.layer1.Layer1ApiAdminListener;
import velox.api.layer1.Layer1ApiBasicListenable;
import velox.api.layer1.Layer1ApiDataListener;
import velox.api.layer1.Layer1ApiInstrumentListener;
import velox.api.layer1.Layer1ApiProvider;
import velox.api.layer1.common.Log;
import velox.api.layer1.data.InstrumentInfo;
import velox.api.layer1.data.Layer1ApiProviderSupportedFeatures;
import velox.api.layer1.data.Layer1ApiProviderSupportedFeaturesBuilder;
import velox.api.layer1.data.LoginData;
import velox.api.layer1.data.OrderSendParameters;
import velox.api.layer1.data.OrderUpdateParameters;
import velox.api.layer1.data.ProviderType;
import velox.api.layer1.data.SubscribeInfo;
import velox.api.layer1.data.TradeInfo;
import velox.api.layer1.messages.Layer1ApiRequestCurrentTimeEvents;

/**
 * The platform connection of the RANDOM and VE types: it makes its market data itself, so any
 * symbol can be subscribed. Each instrument has an order book of DEPTH levels a side around a
 * price that walks at random, and trades at the best bid or ask.
 */
public class GeneratedDataProvider extends Layer1ApiBasicListenable implements Layer1ApiProvider {

    /**
     * Levels per side; index 0 of each size array is the best level.
     */
    static final int DEPTH = 10;
    /**
     * Price step given to InstrumentInfo; prices sent to listeners are whole tick counts.
     */
    static final double PIPS = 0.25;
    static final long UPDATE_PERIOD_MS = 50;

    /**
     * One generated instrument; prices are in ticks.
     */
    static class GeneratedInstrument {
        final String alias;
        /**
         * Index i holds the size at bestBid - i for bids and at bestAsk() + i for asks.
         */
        final int[] bidSizes = new int[DEPTH];
        final int[] askSizes = new int[DEPTH];
        int bestBid;

        GeneratedInstrument(String alias, int bestBid) {
            this.alias = alias;
            this.bestBid = bestBid;
        }

        /**
         * The spread is always one tick, so the two sides never overlap.
         */
        int bestAsk() {
            return bestBid + 1;
        }
    }

    private final ProviderType providerType;
    private final Random random = new Random();
    private final Map<String, GeneratedInstrument> instruments = new ConcurrentHashMap<>();
    /**
     * Null while logged out; login, execute and close read and replace it under this object's
     * lock.
     */
    private ScheduledExecutorService executor;
    /**
     * Added from the caller's thread in sendUserMessage and read on the data thread, hence a
     * concurrent set.
     */
    private final Set<Layer1ApiRequestCurrentTimeEvents> timeRequests = ConcurrentHashMap.newKeySet();
    /**
     * The data clock: a time tick is sent with its own time, the data after it with the wall clock.
     */
    private volatile long currentTime = System.currentTimeMillis() * 1_000_000L;

    public GeneratedDataProvider(ProviderType providerType) {
        this.providerType = providerType;
    }

    /**
     * The data is local, so any login data is accepted.
     */
    @Override
    public synchronized void login(LoginData loginData) {
        // The first login starts the scheduler; later logins reuse it and only repeat the success
        // notice.
        if (executor == null) {
            executor = Executors.newSingleThreadScheduledExecutor(r -> {
                Thread thread = new Thread(r, providerType + " data");
                thread.setDaemon(true);
                return thread;
            });
            // The first update runs one period after login.
            executor.scheduleAtFixedRate(this::update, UPDATE_PERIOD_MS, UPDATE_PERIOD_MS, TimeUnit.MILLISECONDS);
        }
        // Queued on the data thread, so the notice is ordered with the generated events.
        executor.execute(() -> {
            for (Layer1ApiAdminListener listener : adminListeners) {
                listener.onLoginSuccessful();
            }
        });
    }

    /**
     * The alias is the symbol: the exchange is not used for subscribing here.
     */
    @Override
    public void subscribe(SubscribeInfo subscribeInfo) {
        String alias = subscribeInfo.symbol;
        execute(() -> {
            // A duplicate subscription is reported, and the existing book is kept unchanged.
            if (instruments.containsKey(alias)) {
                for (Layer1ApiInstrumentListener listener : instrumentListeners) {
                    listener.onInstrumentAlreadySubscribed(subscribeInfo.symbol, subscribeInfo.exchange, subscribeInfo.type);
                }
                return;
            }
            // The start price depends on the symbol only, so a symbol starts where it did before.
            GeneratedInstrument instrument = new GeneratedInstrument(alias, 1000 + Math.floorMod(subscribeInfo.symbol.hashCode(), 8000));
            InstrumentInfo info = new InstrumentInfo(subscribeInfo.symbol, subscribeInfo.exchange, subscribeInfo.type,
                    PIPS, 1, subscribeInfo.symbol + " (" + providerType + ")", false);
            for (Layer1ApiInstrumentListener listener : instrumentListeners) {
                // Listeners learn of the instrument before any of its depth arrives.
                listener.onInstrumentAdded(alias, info);
            }
            // Sends a full book, e.g. for bestBid 1000 the bids run 1000 down to 991 and the asks
            // 1001 up to 1010. The start bid is 1000 to 8999, because floorMod maps negative hash
            // codes into 0..7999.
            for (int i = 0; i < DEPTH; i++) {
                instrument.bidSizes[i] = randomSize();
                instrument.askSizes[i] = randomSize();
                sendDepth(alias, true, instrument.bestBid - i, instrument.bidSizes[i]);
                sendDepth(alias, false, instrument.bestAsk() + i, instrument.askSizes[i]);
            }
            // Added last; update runs on the same thread, so it never sees a half-filled book.
            instruments.put(alias, instrument);
        });
    }

    @Override
    public void unsubscribe(String alias) {
        execute(() -> {
            // Only a subscribed alias gets a removal notice; its levels are not zeroed with depth
            // updates.
            if (instruments.remove(alias) != null) {
                for (Layer1ApiInstrumentListener listener : instrumentListeners) {
                    listener.onInstrumentRemoved(alias);
                }
            }
        });
    }

    /**
     * One step of every instrument: a trade at the best bid or ask, which may take the level and
     * move the price one tick, and size changes at a few levels.
     */
    void update() {
        long now = System.currentTimeMillis() * 1_000_000L;
        // The callback sets currentTime to each tick's time before passing the tick to admin
        // listeners, so getCurrentTime matches the tick being delivered.
        ReplayEventDispatcher.dispatch(currentTime, now, timeRequests, tick -> {
            currentTime = tick.time;
            for (Layer1ApiAdminListener listener : adminListeners) {
                listener.onUserMessage(tick);
            }
        });
        // After the ticks, the clock moves to the wall time used for this step's trades.
        currentTime = now;
        for (GeneratedInstrument instrument : instruments.values()) {
            // True means a buyer takes the best ask; false means a seller hits the best bid.
            boolean isBidAggressor = random.nextBoolean();
            int[] passive = isBidAggressor ? instrument.askSizes : instrument.bidSizes;
            int price = isBidAggressor ? instrument.bestAsk() : instrument.bestBid;
            // Size is 1 to passive[0], so a trade never exceeds the level: with 5 at the level it
            // is 1 to 5, and 5 empties it. The level is at least 1 here, because an emptied level
            // is always replaced.
            int size = 1 + random.nextInt(Math.max(1, passive[0]));
            TradeInfo tradeInfo = new TradeInfo(false, isBidAggressor, true, true, null, null);
            for (Layer1ApiDataListener listener : dataListeners) {
                listener.onTrade(instrument.alias, price, size, tradeInfo);
            }
            passive[0] -= size;
            // An emptied level shifts the book; otherwise only the reduced size is sent at the
            // same price.
            if (passive[0] <= 0) {
                move(instrument, isBidAggressor);
            } else {
                sendDepth(instrument.alias, !isBidAggressor, price, passive[0]);
            }
            // One random level per step gets a fresh size, on either side.
            int level = random.nextInt(DEPTH);
            boolean isBid = random.nextBoolean();
            int[] sizes = isBid ? instrument.bidSizes : instrument.askSizes;
            sizes[level] = randomSize();
            sendDepth(instrument.alias, isBid, isBid ? instrument.bestBid - level : instrument.bestAsk() + level, sizes[level]);
        }
    }

    /**
     * The best level of the aggressed side is gone: prices move one tick towards it, the level
     * that leaves the book's far end is cleared and a new one is made at the other end.
     */
    private void move(GeneratedInstrument instrument, boolean up) {
        int[] bids = instrument.bidSizes;
        int[] asks = instrument.askSizes;
        // Up: the best ask was taken. For bestBid 1000, ask 1001 and bid 991 are zeroed, bestBid
        // becomes 1001, and the new levels are bid 1001 and ask 1011. The other levels keep their
        // prices, so their sizes need no new depth events.
        if (up) {
            sendDepth(instrument.alias, false, instrument.bestAsk(), 0);
            sendDepth(instrument.alias, true, instrument.bestBid - DEPTH + 1, 0);
            System.arraycopy(asks, 1, asks, 0, DEPTH - 1);
            asks[DEPTH - 1] = randomSize();
            System.arraycopy(bids, 0, bids, 1, DEPTH - 1);
            bids[0] = randomSize();
            instrument.bestBid++;
            sendDepth(instrument.alias, true, instrument.bestBid, bids[0]);
            sendDepth(instrument.alias, false, instrument.bestAsk() + DEPTH - 1, asks[DEPTH - 1]);
        } else {
            // Down: for bestBid 1000, bid 1000 and ask 1010 are zeroed, bestBid becomes 999, and
            // the new levels are ask 1000 and bid 990.
            sendDepth(instrument.alias, true, instrument.bestBid, 0);
            sendDepth(instrument.alias, false, instrument.bestAsk() + DEPTH - 1, 0);
            System.arraycopy(bids, 1, bids, 0, DEPTH - 1);
            bids[DEPTH - 1] = randomSize();
            System.arraycopy(asks, 0, asks, 1, DEPTH - 1);
            asks[0] = randomSize();
            instrument.bestBid--;
            sendDepth(instrument.alias, false, instrument.bestAsk(), asks[0]);
            sendDepth(instrument.alias, true, instrument.bestBid - DEPTH + 1, bids[DEPTH - 1]);
        }
    }

    private int randomSize() {
        // Sizes are 1 to 50.
        return 1 + random.nextInt(50);
    }

    private void sendDepth(String alias, boolean isBid, int price, int size) {
        for (Layer1ApiDataListener listener : dataListeners) {
            listener.onDepth(alias, isBid, price, size);
        }
    }

    /**
     * Locked with login and close, so after close a call is logged and dropped.
     */
    private synchronized void execute(Runnable task) {
        if (executor == null) {
            Log.warn(providerType + ": not logged in");
            return;
        }
        executor.execute(task);
    }

    @Override
    public void sendOrder(OrderSendParameters orderSendParameters) {
        throw new UnsupportedOperationException(providerType + " data has no trading");
    }

    @Override
    public void updateOrder(OrderUpdateParameters orderUpdateParameters) {
        throw new UnsupportedOperationException(providerType + " data has no trading");
    }

    @Override
    public Object sendUserMessage(Object data) {
        // Only time requests are used; every message gets null back.
        if (data instanceof Layer1ApiRequestCurrentTimeEvents) {
            ReplayEventDispatcher.register(timeRequests, (Layer1ApiRequestCurrentTimeEvents) data);
        }
        return null;
    }

    @Override
    public Layer1ApiProviderSupportedFeatures getSupportedFeatures() {
        // A default builder, so no trading or other extra features are declared.
        return new Layer1ApiProviderSupportedFeaturesBuilder().build();
    }

    @Override
    public String formatPrice(String alias, double price) {
        // The alias is not used; all instruments format alike.
        return TimerFactory.formatNumber(price);
    }

    @Override
    public long getCurrentTime() {
        // Nanoseconds, as set in update.
        return currentTime;
    }

    @Override
    public String getSource() {
        return providerType.toString();
    }

    /**
     * Logs out: the instruments are removed and generation stops.
     */
    @Override
    public synchronized void close() {
        // Closing before login or a second time does nothing.
        if (executor == null) {
            return;
        }
        // Queued before shutdown, which still runs queued tasks, so removal notices are sent from
        // the data thread. With the default executor settings, the periodic update stops after
        // shutdown.
        executor.execute(() -> {
            for (String alias : instruments.keySet()) {
                instruments.remove(alias);
                for (Layer1ApiInstrumentListener listener : instrumentListeners) {
                    listener.onInstrumentRemoved(alias);
                }
            }
        });
        executor.shutdown();
        // Lets a later login start a new scheduler.
        executor = null;
    }
}
