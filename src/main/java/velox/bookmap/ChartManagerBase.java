/*
 * Base for chart managers: it keeps the instrument trackers keyed by alias and applies chart-wide
 * actions to all of them, such as redraws, color refreshes and time-range syncing through master
 * and follower roles. addInstrument has to run first, because it stores the host panel and creates
 * the notes registry that most later methods use. Notes bytes come back from the registry through
 * onDelete, onUpdate and onReset, and a refresh of every chart is then posted to the Swing event
 * thread. Per-symbol lists of JS and cloud note handlers live in two stores that are filled lazily
 * and closed when an instrument is removed. Changes to the tracker map go through `lock`, and
 * subclasses supply setContext and buildPriceLabel.
 */
package velox.bookmap;

import java.lang.reflect.InvocationTargetException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;

import org.apache.commons.lang3.NotImplementedException;
import org.apache.commons.lang3.StringUtils;

import velox.api.layer1.common.Log;
import velox.api.layer1.common.NanoClock;
import velox.api.layer1.data.OrderType;
import velox.api.layer1.data.ProviderType;
import velox.api.layer1.data.SimpleOrderSendParameters;
import velox.api.layer1.data.SubscribeInfo;
import velox.api.layer1.messages.UserMessageLayersChainCreatedTargeted;
import velox.bookmap.FeatureFlags.ChartOptionsFlags;
import velox.bookmap.NotesSessionRegistry.NoteSource;
import velox.common.DialogChoice;
import velox.common.Utils;
import velox.config.beans.ChartSettings;
import velox.config.beans.CloudNotesSettings;
import velox.config.beans.ColumnSettings;
import velox.config.beans.JsColumnSettings;
import velox.config.beans.TradeControlPanelSettings;
import velox.opengl.painter.data.Note;

public abstract class ChartManagerBase implements InstrumentTracker.ActivityListener, BrokerSimulator.OrderRejectListener, NotesSessionRegistry.NoteListener, BookmapApi {
    /**
     * Five seconds in nanoseconds, compared against NanoClock differences in
     * ThrottleEntry.isWithinTimeout.
     */
    protected static final long EXPIRY_NANOS = TimeUnit.SECONDS.toNanos(5);

    /**
     * Fallback JS notes refresh period of 30 minutes, which is 1,800,000 ms, used when the
     * interval setting is empty.
     */
    private static final int DEFAULT_LOAD_INTERVAL_MS = (int) TimeUnit.MINUTES.toMillis(30);

    /**
     * Trackers keyed by instrument alias; removal and the redraw loops run under `lock`, while
     * several range and notes loops iterate it without the lock.
     */
    public final ConcurrentHashMap<String, InstrumentTracker> instruments = new ConcurrentHashMap<>();

    protected final IdSource dataHolder = new IdSource();
    /**
     * Formatted price labels cached per alias, then per integer level from Utils.scale, so each
     * level is formatted only once until clearFormatCache drops the alias.
     */
    private final HashMap<String, HashMap<Integer, String>> formattedPriceCache = new HashMap<>();
    /**
     * Throttle state per symbol; onActive updates it while holding this map's monitor, so other
     * writers should lock the same map.
     */
    protected Map<String, ThrottleEntry> throttles = new HashMap<>();
    protected MainPanel host;
    /**
     * Guards tracker lookup, removal, refreshAllCharts and the notes redraw pass.
     */
    final Object lock = new Object();
    protected MultiplierMap estimator = new MultiplierMap();
    /**
     * Stays null unless set elsewhere, and while it is null isRunning is false and addInstrument
     * registers no JS notes session.
     */
    protected ConnectionType notesSource = null;
    protected NotesSessionRegistry notesLoader;

    protected WorkingOrdersHub layer;
    protected final EventBus settingsFactory = EventBusProvider.getBus();
    /**
     * Raw notes and symbol-mapping bytes, overwritten by the registry callbacks onDelete, onUpdate
     * and onReset.
     */
    protected byte[] jsNotesData = null;
    protected byte[] symbolMappingData = null;
    protected byte[] jsNotesCache = null;
    protected byte[] cloudNotesData = null;
    protected byte[] cloudNotesCache = null;
    protected DecimalFormat priceFormat = new DecimalFormat("#.00");
    /**
     * Values per provider in enum order, shown by getProviderNames using priceFormat.
     */
    protected volatile SortedMap<ProviderType, Double> providerValues = new TreeMap<>();
    /**
     * Handler lists per symbol: JS lists are created by setChartSettings and cloud lists by
     * putChartSettings, and removeNotes closes both.
     */
    private final Map<String, ManagedItemList> jsNotesStore = new ConcurrentHashMap<>();
    private final Map<String, ManagedItemList> cloudNotesStore = new ConcurrentHashMap<>();

    /**
     * Registers this instance with the settings manager and the callout manager as soon as it is
     * constructed.
     */
    public ChartManagerBase() {
        registerListeners();
    }

    @Override
    public WorkingOrdersHub getCallback() {
        return layer;
    }

    @Override
    public SortedMap<ProviderType, String> getProviderNames() {
        // Uses a TreeMap so the names come out in enum order; an empty value map gives the single
        // entry UNKNOWN mapped to "N/A", and otherwise a value of 1.5 is formatted as "1.50".
        SortedMap<ProviderType, String> res = new TreeMap<>();
        if (providerValues.isEmpty()) {
            res.put(ProviderType.UNKNOWN, "N/A");
        } else {
            for (Map.Entry<ProviderType, Double> entry : providerValues.entrySet()) {
                ProviderType tag = entry.getKey();
                Double value = entry.getValue();
                res.put(tag, priceFormat.format(value));
            }
        }
        return res;
    }

    private void registerListeners() {
        final ChartSettingsManager sm = ChartSettingsManager.getInstance();
        sm.setTrader(this);
        CalloutManager.setHost(this);
    }

    @Override
    public void setSoundEnabled(boolean enabled) {
    }

    @Override
    public void updateUI() {
        // empty
    }

    @Override
    public void finalize() {
        // Detaches from the notes registry so its callbacks no longer reach this object; anything
        // thrown by super.finalize is swallowed.
        if (notesLoader != null) {
            notesLoader.removeListener(this);
        }
        try {
            super.finalize();
        } catch (Throwable ignored) {
        }
    }

    /**
     * Returns true when no "max_position" setting exists and false when the instrument is unknown.
     * A buy adds sellVolume and quantity to the position, so with a limit of 10, position 3,
     * sellVolume 2 and quantity 4 the total of 9 is allowed. A sell subtracts pendingBuy and
     * quantity and must stay at or above -10. A setting that is not numeric makes parseInt throw.
     */
    protected final boolean isWithinMaxPosition(final String instrument, final boolean isBuy, int quantity) {
        String msize = SettingsStore.getSetting("max_position");
        if (msize == null) {
            return true;
        }
        int maxPosition = Integer.parseInt(msize);

        InstrumentTracker instrumentData = getInstrument(instrument);

        if (instrumentData != null) {
            final InstrumentTracker.PositionSummary summary = instrumentData.getPositionSummary(this);
            return isBuy ? summary.position + summary.sellVolume + quantity <= maxPosition : summary.position - summary.pendingBuy - quantity >= -maxPosition;
        }
        return false;
    }

    /**
     * A NaN price falls back to pitch before the conversion; adding 0.5 and truncating rounds, so
     * 100.26 with a 0.25 tick gives 401.04 + 0.5 = 401.54, which becomes tick 401.
     */
    protected int priceToTicks(InstrumentTracker instrumentData, double rawPrice, double pitch) {
        rawPrice = Double.isNaN(rawPrice) ? pitch : rawPrice;
        return (int) (0.5 + rawPrice / instrumentData.tickSize);
    }

    /**
     * Increments the bid or ask history counter at the price rounded to ticks, for example 4500.10
     * / 0.25 + 0.5 = 18000.9, which becomes 18000; it does nothing before VersionInfo.initialized
     * or for an unknown instrument.
     */
    public void setPriceLevel(String instrument, boolean isBid, double price) {
        final InstrumentTracker instrumentData = getInstrument(instrument);

        if (isReady() && instrumentData != null) {
            int priceTicks = (int) (0.5 + price / instrumentData.tickSize);
            instrumentData.getHistory(isBid).increment(priceTicks);
        }
    }

    @Override
    public void onColorsChanged() {
        // Each chart is refreshed inside its own try, so an exception from one chart is only
        // logged and the remaining charts still repaint.
        for (InstrumentTracker data : instruments.values()) {
            if (data != null && data.orderListener != null) {
                try {
                    data.orderListener.refresh();
                    data.getListener().requestRedraw();
                } catch (Exception e) {
                    Log.debug("cannot repaint " + data.account, e);
                }
            }
        }
    }

    @Override
    public InstrumentTracker getInstrument(String instrument) {
        synchronized (lock) {
            return instruments.get(instrument);
        }
    }

    /**
     * Blocks until removal has finished on the event thread; invokeAndWait throws an Error if it
     * is called from that thread, so callers must already be off it, and both checked exceptions
     * are rethrown as RuntimeException.
     */
    public void removeInstrumentOnEdt(String alias, boolean clear) {
        try {
            SwingUtilities.invokeAndWait(() -> removeInstrument(alias, clear));
        } catch (InvocationTargetException | InterruptedException e) {
            throw new RuntimeException("This should not happen", e);
        }
    }

    /**
     * Must run on the event thread. The host unsubscribes before the tracker leaves the map and is
     * stopped, and the notes lists for the alias are closed even when no tracker exists.
     */
    protected void removeInstrument(String alias, boolean clear) {
        Utils.checkEdt();
        synchronized (lock) {
            InstrumentTracker data = instruments.get(alias);

            if (data != null) {
                host.unsubscribeInstrument(alias, clear);
                instruments.remove(alias);

                data.stop();
            }

            removeNotes(alias);
        }
    }

    private void removeNotes(String alias) {
        removeNotesFrom(alias, jsNotesStore);
        removeNotesFrom(alias, cloudNotesStore);
    }

    /**
     * Drops the alias from the given store and closes the removed list; an absent alias does
     * nothing.
     */
    private void removeNotesFrom(String alias, Map<String, ManagedItemList> jsNotesStore) {
        ManagedItemList removed = jsNotesStore.remove(alias);
        if (removed != null) {
            removed.close();
        }
    }

    @Override
    public void clearSubscriptions() {
        host.exitChart();
    }

    public void applyChartSettings(String symbol, ChartSettings settings) {
        host.setChartSettings(symbol, settings);
    }

    @Override
    abstract public void setContext(Object context);

    /**
     * Each chart with a listener is invalidated before the redraw request, so the redraw repaints
     * from scratch.
     */
    public void refreshAllCharts() {
        synchronized (lock) {
            for (InstrumentTracker data : instruments.values()) {
                if (data.getListener() != null) {
                    data.getListener().invalidate();
                    data.getListener().requestRedraw();
                }
            }
        }
    }

    @Override
    public void setRange(String alias, long startTime, long endTime) {
        long tslice = 0;
        boolean heatmapOnly = false;
        // Every chart other than alias follows. The matching one becomes the master and
        // supplies the time slice and heatmap mode.
        for (InstrumentTracker data : instruments.values()) {
            if (!data.account.equals(alias)) {
                if (data.orderListener != null) {
                    ((BookMapChart) data.orderListener).setFollower();
                }
                continue;
            }
            if (data.orderListener == null) {
                continue;
            }
            BookMapChart orderList = (BookMapChart) data.orderListener;
            orderList.setMaster();
            tslice = orderList.getSettings().getTimeSlices().getValue();
            heatmapOnly = orderList.isTimeFixed();
        }

        // Followers get the range first, and then their time-fixed mode is aligned with the
        // master's.
        setTimeRange(alias, startTime, endTime, tslice);
        setEnabled(heatmapOnly);
    }

    @Override
    public void clear() {
        for (InstrumentTracker data : instruments.values()) {
            if (data.orderListener != null) {
                ((BookMapChart) data.orderListener).setFree();
            }
        }
    }

    @Override
    public void setTimeRange(String symbol, long startTime, long endTime, long slices) {
        for (InstrumentTracker data : instruments.values()) {
            if (!data.account.equals(symbol) && data.orderListener != null && ((BookMapChart) data.orderListener).isFollower()) {
                data.orderListener.setTimeRange(startTime, endTime, true);
                data.fills.setHoveredTime(slices);
            }
        }
    }

    @Override
    public void setEnabled(boolean heatmapOnly) {
        for (InstrumentTracker data : instruments.values()) {
            if (data.orderListener != null &&
                    ((BookMapChart) data.orderListener).isFollower() &&
                    ((BookMapChart) data.orderListener).isTimeFixed() != heatmapOnly) {
                // doClick(0) toggles the move button with no press delay. The chart is then set to
                // follow again.
                data.fills.dragModeButton.doClick(0);
                ((BookMapChart) data.orderListener).setFollower();
            }
        }
    }

    @Override
    public MainWindow getMainWindow() {
        for (InstrumentTracker data : instruments.values()) {
            if (data.orderListener != null && ((BookMapChart) data.orderListener).isMaster()) {
                return data.orderListener;
            }
        }
        return null;
    }

    @Override
    public boolean isReady() {
        return VersionInfo.initialized;
    }

    @Override
    public boolean isTradingEnabled() {
        // Replay providers are the only case reported as not allowing trading, which in turn skips
        // the layers-chain message in addInstrument.
        return !(this instanceof BookmapReplayProvider);
    }

    protected void registerListener(InstrumentTracker data) {
        data.setActivityListener(this);
    }

    public String getStatusText() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void subscribe(SubscribeInfo subscribeInfo) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public void clearSubscriptions2() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void removeInstrument(String symbol) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Stores the host, then creates a notes registry whose refresh callback redraws the charts and
     * subscribes this object to its data callbacks. The JS session is added only when isRunning,
     * and its interval comes from getJsNotesLoadIntervalMs.
     */
    @Override
    public void addInstrument(MainPanel instrument) {
        host = instrument;

        notesLoader = new NotesSessionRegistry(this::notifyNotesUpdated);
        notesLoader.addListener(this);

        if (isRunning()) {
            notesLoader.addSession(NoteSource.JS,
                    new NoteRequest(MainPanel.getDefaultPlatformName(), null, notesSource, null,
                            "https://api.example/api/v1/jsnotes/download.php?type=%s&lkey=%s&time=%d&signature=%s",
                            "https://api.example/api/v1/jsnotes/symbol-mapping.csv.gz",
                            getJsNotesLoadIntervalMs()));
        }

        if (isTradingEnabled()) {
            setContext(new UserMessageLayersChainCreatedTargeted(true));
        }
    }

    /**
     * A left click means buy and a right click means sell, and any other button throws. NaN marks
     * a price that is not used: market orders set neither price, limit orders set only the limit
     * price and stop orders set only the stop. Profit and loss offsets are sent only for brackets
     * and are 0 otherwise.
     */
    protected static SimpleOrderSendParameters createOrderParameters(InstrumentTracker data, Utils.OrderClickEvent event) {
        boolean isBuy;
        switch (event.button) {
            case LEFT: {
                isBuy = true;
                break;
            }
            case RIGHT: {
                isBuy = false;
                break;
            }
            default:
                throw new RuntimeException("Unsupported mouse button");
        }

        double price = Double.NaN;
        double stopPrice = Double.NaN;

        if (event.orderType == OrderType.MKT) {

        } else if (event.orderType == OrderType.LMT) {
            price = event.price;
        } else if (event.orderType == OrderType.STP) {
            stopPrice = event.price;
        } else if (event.orderType == OrderType.STP_LMT) {
            // For a stop-limit the limit is placed stopOrderOffset ticks beyond the stop: a buy
            // stop at 100 with offset 2 calls priceFromTicks(100, 2), and a sell calls it with -2.
            stopPrice = event.price;
            int offset = isBuy ? event.stopOrderOffset : -event.stopOrderOffset;
            price = data.priceFromTicks(event.price, offset);
        } else {
            throw new RuntimeException("Unsupported order type " + event.orderType);
        }

        boolean isBracket = event.isBracket;

        return new SimpleOrderSendParameters(
                data.account,
                isBuy,
                event.quantity,
                event.duration,
                price,
                stopPrice,
                isBracket ? event.profitOffset : 0,
                isBracket ? event.lossOffset : 0,
                event.stopLossTrailingStep,
                event.trailingStep,
                false);
    }

    @Override
    public boolean isStarted() {
        throw new UnsupportedOperationException("Not supported");
    }

    @Override
    public void start() {
        throw new UnsupportedOperationException("Not supported");
    }

    @Override
    public void stop() {
        throw new UnsupportedOperationException("Not supported");
    }

    @Override
    public void reset() {
        throw new UnsupportedOperationException("Not supported");
    }

    @Override
    public void clearData() {
        throw new UnsupportedOperationException("Not supported");
    }

    public boolean isMultiInstrument() {
        throw new UnsupportedOperationException("Not supported");
    }

    @Override
    public void setProperty(String name, Object value) {
        // Unknown instrument names are ignored. Otherwise this object must be a LiveChart, because
        // the cast throws ClassCastException if it is not.
        if (getInstrument(name) == null) {
            return;
        }

        ((LiveChart) this).provider.sendUserMessage(value);
    }

    @Override
    public void refresh() {
        throw new UnsupportedOperationException("Not supported");
    }

    @Override
    public void save() {
        throw new UnsupportedOperationException("Not supported");
    }

    @Override
    public void load() {
        throw new UnsupportedOperationException("Not supported");
    }

    @Override
    public void setTime(long time) {
        throw new UnsupportedOperationException("Rewind is available only in replay mode.");
    }

    @Override
    public void pause() {
        throw new UnsupportedOperationException("Loading orders implemented only in L1");
    }

    @Override
    public void showMessage(boolean isOut, String message) {
        throw new UnsupportedOperationException("Exporting feed implemented only in L1");
    }

    @Override
    public void resume() {
        throw new UnsupportedOperationException("Exporting orders implemented only in L1");
    }

    @Override
    public long getCurrentTime() {
        return NanoClock.currentTimeNanos();
    }

    @Override
    public void open() {
        // Asks before resetting anything; only YES clears every stored setting and reopens each
        // current instrument's chart with a fresh settings holder.
        DialogChoice choice = Utils.showOptionDialog(host.getFrame(),
                "Restore charts settings", "Restore default chart settings?",
                3, 2,
                new DialogChoice[]{DialogChoice.YES, DialogChoice.NO},
                DialogChoice.YES);
        if (choice == DialogChoice.YES) {
            SettingsManager.getInstance().clearSettings();

            instruments.keySet().forEach(instr -> {
                final SettingsManager.ChartSettingsHolder settingsHolder = SettingsManager.getInstance().getChartSettingsHolder(instr, null);
                ChartSettingsManager.getInstance().openChart(settingsHolder, false);
                setConnectionVisible(false);
            });
        }
    }

    @Override
    public void setAutoScroll(boolean visible) {
        host.setAutoScroll(visible);
    }

    @Override
    public void dispose() {
        reloadNotes();
    }

    /**
     * Refreshes every registered notes session and does nothing before addInstrument has created
     * the registry.
     */
    protected void reloadNotes() {
        if (notesLoader != null) {
            notesLoader.refreshAll();
        }
    }

    @Override
    public void exit() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void onActive(String symbol) {
        // The host adds the symbol first, and only an existing throttle entry gets its timestamp
        // restamped with the current time.
        host.addInstrument(symbol);
        synchronized (throttles) {
            ThrottleEntry entry = throttles.get(symbol);
            if (entry != null) {
                entry.lastTimestamp = getCurrentTime();
            }
        }
    }

    @Override
    public void onInactive(String symbol) {
        host.removeInstrument(symbol);
    }

    /**
     * Counters used to throttle a symbol, together with a copy of them saved by snapshot.
     */
    public static class ThrottleEntry {
        /**
         * -1 means never stamped, and isWithinTimeout treats that case as within the timeout.
         */
        public long lastTimestamp = -1;
        public int savedCount;
        public double savedValue;
        public int count;
        public double value;

        protected ThrottleEntry() {

        }

        public boolean isWithinTimeout(long timestamp) {
            // For example, a stamp at 1,000,000,000 ns checked at 5,500,000,000 ns differs by 4.5
            // s, which is under 5 s, so the result is true.
            return lastTimestamp == -1 || timestamp - lastTimestamp < EXPIRY_NANOS;
        }

        /**
         * Copies the live count and value into the saved fields, overwriting the previous
         * snapshot.
         */
        public void snapshot() {
            savedCount = count;
            savedValue = value;
        }
    }

    @Override
    public String formatPrice(String alias, double price, double pitch) {
        // A NaN price or pitch gives an empty string and touches no cache.
        if (Double.isNaN(price) || Double.isNaN(pitch)) {
            return "";
        }

        HashMap<Integer, String> priceToText = formattedPriceCache.get(alias);
        if (priceToText == null) {
            priceToText = new HashMap<>();
            formattedPriceCache.put(alias, priceToText);
        }

        int levels = Utils.scale(price, pitch);
        String result = priceToText.get(levels);
        if (result == null) {
            try {
                // The level is turned back into a price on the pitch grid, and the inverse pitch
                // is rounded, so a pitch of 0.25 passes 4. A failed format is not cached, which
                // means the next call tries again.
                result = buildPriceLabel(alias, levels * pitch, (int) Math.round(1.0 / pitch));
                priceToText.put(levels, result);
            } catch (FormatException exc) {
                Log.warn("Failed to format price. Ok if it happened while closing tab.", exc);
                result = "<?>";
            }
        }

        // Catches a null label from buildPriceLabel; the "<?>" placeholder is never stored in the
        // cache.
        if (result == null) {
            Log.warn("Failed to format price. Ok if it happened while closing tab.");
            result = "<?>";
        }

        return result;
    }

    protected void setJsNotesData(byte[] jsNotesData) {
        this.jsNotesData = jsNotesData;
    }

    protected void setSymbolMapping(byte[] symbolMapping) {
        this.symbolMappingData = symbolMapping;
    }

    protected void setJsNotesCache(byte[] jsNotesCache) {
        this.jsNotesCache = jsNotesCache;
    }

    protected void setCloudNotesData(byte[] cloudNotesData) {
        this.cloudNotesData = cloudNotesData;
    }

    protected void setCloudNotesCache(byte[] cloudNotesCache) {
        this.cloudNotesCache = cloudNotesCache;
    }

    abstract protected String buildPriceLabel(String alias, double price, int tickSizeInv) throws FormatException;

    @Override
    public boolean isRunning() {
        // Needs both the feature flag and a notes source; addInstrument checks it before
        // registering the JS session.
        return ChartOptionsFlags.enabled && notesSource != null;
    }

    @Override
    public boolean isLoaded() {
        return true;
    }

    /**
     * This class's getProviderType returns null, so the default platform name is used unless a
     * subclass returns a type.
     */
    private String getProviderShortName(String symbol) {
        ProviderType type = getProviderType(symbol);
        return type != null ? type.getShortName() : MainPanel.getDefaultPlatformName();
    }

    @Override
    public List<velox.opengl.painter.data.Note> getJsNotes(String symbol, JsColumnSettings settings) {
        final InstrumentTracker tracker = getInstrument(symbol);

        if (notesLoader != null && tracker != null) {
            String indicatorSymbol = getNotesKey(tracker.baseSymbol);

            return notesLoader.getNotes(NoteSource.JS, tracker.instrumentInfo, getProviderShortName(symbol), indicatorSymbol, symbol, settings,
                    "https://api.example/api/v1/jsnotes/download.php?type=%s&lkey=%s&time=%d&signature=%s", null);
        }
        return null;
    }

    @Override
    public List<velox.opengl.painter.data.Note> getCloudNotes(String symbol, String indicatorFormat, CloudNotesSettings settings) {
        final InstrumentTracker data = getInstrument(symbol);
        if (notesLoader == null || data == null) {
            return null;
        }

        String notesSymbol = getCloudNotesKey(data.baseSymbol, data.type);
        if (notesSymbol != null) {
            return notesLoader.getNotes(NoteSource.CLOUD, data.instrumentInfo, getProviderShortName(data.account),
                    notesSymbol, data.account, null, indicatorFormat, settings);

        } else {
            return new ArrayList<>();
        }
    }

    @Override
    public FeedStatus getIndicator(String symbol, String indicatorFormat) {
        final InstrumentTracker tracker = getInstrument(symbol);

        if (notesLoader != null && tracker != null) {
            String indicatorSymbol = getNotesKey(tracker.baseSymbol);
            return notesLoader.getStatus(tracker.instrumentInfo, getProviderShortName(symbol), indicatorSymbol, symbol, NoteSource.JS, indicatorFormat);
        }

        return FeedStatus.NOT_LOADED;
    }

    @Override
    public FeedStatus createIndicator(String symbol, String indicatorFormat) {
        if (notesLoader == null) {
            return FeedStatus.NOT_LOADED;
        }

        InstrumentTracker tracker = getInstrument(symbol);
        if (tracker == null) {
            return FeedStatus.NOT_LOADED;
        }
        String notesSymbol = getCloudNotesKey(tracker.baseSymbol, tracker.type);
        if (notesSymbol != null) {
            return notesLoader.getStatus(tracker.instrumentInfo, getProviderShortName(symbol), notesSymbol, symbol, NoteSource.CLOUD, indicatorFormat);
        } else {
            return FeedStatus.NOT_LOADED;
        }
    }

    protected String getNotesKey(String symbol) {
        return symbol;
    }

    protected String getCloudNotesKey(String symbol, String type) {
        // strip the "@suffix" taken from the last part of the type out of the symbol
        if (type != null && type.contains("@")) {
            String[] parts = type.split("@");
            symbol = symbol.replace("@" + parts[parts.length - 1], "");
        }
        return Utils.removeLastTwoChars(symbol);
    }

    protected void notifyNotesUpdated() {
        notifyChartsOfNotes(true);
    }

    /**
     * Runs later on the event thread under `lock`. The host is asked about notes values only when
     * enabled is true; every chart with a listener is told the notes changed, and the JS column
     * parameters are reapplied only when the host reported values.
     */
    private void notifyChartsOfNotes(boolean enabled) {
        SwingUtilities.invokeLater(() -> {
            synchronized (lock) {
                boolean hasValues = false;
                if (enabled) {
                    hasValues = host.markNotesUpdated(isTradingEnabled());
                }

                for (InstrumentTracker data : instruments.values()) {
                    if (data.orderListener != null) {
                        data.orderListener.onNotesUpdated();
                        if (hasValues) {
                            data.orderListener.onParameters(ColumnType.JS);
                        }
                    }
                }
            }
        });
    }

    @Override
    public void onDelete(byte[] notesData, NoteSource noteSource) {
        switch (noteSource) {
            case JS -> setJsNotesData(notesData);
            case CLOUD -> setCloudNotesData(notesData);
            default -> throw new NotImplementedException();
        }
    }

    @Override
    public void onReset(byte[] symbolMapping) {
        setSymbolMapping(symbolMapping);
    }

    @Override
    public void onUpdate(byte[] notesCache, NoteSource noteSource) {
        switch (noteSource) {
            case JS -> setJsNotesCache(notesCache);
            case CLOUD -> setCloudNotesCache(notesCache);
            default -> throw new NotImplementedException();
        }
    }

    @Override
    public List<NoteAlias> getNoteKeys() {
        // Null until addInstrument has created the registry.
        return notesLoader == null ? null : notesLoader.getNoteKeys();
    }

    @Override
    public String getAlias() {
        throw new RuntimeException("Not supported");
    }

    @Override
    public void selectProvider(String symbol) {
        throw new RuntimeException("Not supported");
    }

    @Override
    public void flush() {

    }

    @Override
    public void setSettings(String alias, WidgetsManager settings) {
        throw new RuntimeException("Not supported");
    }

    @Override
    public void removeProvider(String symbol) {
        throw new RuntimeException("Not supported");
    }

    @Override
    public EventSource getWorkspace() {
        throw new RuntimeException("Not supported");
    }

    @Override
    public ManagedItemList getChartSettings(String symbol) {
        return jsNotesStore.get(symbol);
    }

    @Override
    public ManagedItemList getDefaultChartSettings(String symbol) {
        return cloudNotesStore.get(symbol);
    }

    @Override
    public ManagedItemList setChartSettings(String symbol, ChartSettings settings) {
        ManagedItemList list = getChartSettings(symbol);
        if (list == null) {
            list = new ManagedItemList();
            jsNotesStore.put(symbol, list);
        }
        return list;
    }

    @Override
    public ManagedItemList putChartSettings(String symbol, ChartSettings settings) {
        ManagedItemList list = getDefaultChartSettings(symbol);
        if (list == null) {
            list = new ManagedItemList();
            // The list must be in the store before the loop, because createCloudNotesHandler looks
            // it up and throws if it is missing.
            cloudNotesStore.put(symbol, list);


            int index = 0;
            for (List<Note> notes : settings.getCustomNotes().getNotes()) {
                // Keyed by price, so if two notes share a price the later one wins in this lookup.
                TreeMap<Integer, Note> uiNotes = new TreeMap<>();
                notes.forEach(note -> uiNotes.put(note.price, note));

                // reuse default note holders
                final NoteManager handler;
                // Creates a handler when none exists at this index; createCloudNotesHandler
                // appends it, so index n ends up holding the handler for group n.
                if (list.size() <= index) {
                    handler = createCloudNotesHandler(symbol);
                } else {
                    handler = list.get(index);
                }

                // make sure to erase old notes, keep only from UI
                List<Note> copy = handler.copyAllNotes();
                copy.forEach(note -> {
                    if (!uiNotes.containsKey(note.price)) {
                        handler.removeNote(note.price);
                    }
                });

                // create/put/replace new UI notes
                for (Note note : notes) {
                    handler.putNote(note, true);
                }

                index++;
            }
        }
        return list;
    }

    @Override
    public void removeChart(String symbol) {
        createJsNotesHandler(symbol);
        createCloudNotesHandler(symbol);
    }

    /**
     * The listener forwards note additions, removals and range-listener registrations through
     * setContext, each tagged with the id last passed to onIdCreated, which is null until that
     * call.
     */
    NoteManager createCloudNotesHandler(final String symbol) {
        ManagedItemList currentList = getDefaultChartSettings(symbol);
        if (currentList == null) {
            throw new IllegalStateException("should be reloaded from settings");
        }
        final NoteManager.NoteListener noteListener = new NoteManager.NoteListener() {
            private Integer currentId = null;

            @Override
            public void onNoteAdded(Note note) {
                ChartManagerBase.this.setContext(new NotificationRequest(currentId, symbol, note, true));
            }

            @Override
            public void onNoteRemoved(Note note) {
                ChartManagerBase.this.setContext(new NotificationRequest(currentId, symbol, note, false));
            }

            @Override
            public void onIdCreated(Integer id) {
                this.currentId = id;
            }

            @Override
            public void registerListener(IntRangeListener listener) {
                ChartManagerBase.this.setContext(new ListenerEntry(currentId, listener, symbol));
            }
        };

        final NoteManager handler = new NoteManager(noteListener);
        currentList.add(handler);
        return handler;
    }

    /**
     * Adds a handler whose listener ignores every event, so JS note changes are not forwarded
     * anywhere; the symbol's list must already exist.
     */
    public NoteManager createJsNotesHandler(final String symbol) {
        ManagedItemList currentList = getChartSettings(symbol);
        if (currentList == null) {
            throw new IllegalStateException("should be initialized from settings");
        }

        final NoteManager.NoteListener noteListener = new NoteManager.NoteListener() {
            @Override
            public void onNoteAdded(Note note) {
            }


            @Override
            public void onNoteRemoved(Note note) {

            }

            @Override
            public void onIdCreated(Integer id) {

            }

            @Override
            public void registerListener(IntRangeListener listener) {

            }
        };

        final NoteManager handler = new NoteManager(noteListener);
        currentList.add(handler);
        return handler;
    }

    @Override
    public void setColumnSettings(String symbol, ColumnSettings settings, boolean enableDemo) {
        String providerName = getProviderShortName(symbol);

        CloudNotesSettings notesSettings = settings.getCloudNotesSettings();
        if (enableDemo) {
            notesLoader.removeSession(providerName, symbol, settings.getCloudNotesSettings().getActiveDownloadUrl());
        } else {
            notesLoader.addSession(NoteSource.CLOUD,
                    new NoteRequest(
                            providerName,
                            symbol,
                            null,
                            notesSettings.getNotesTypes(),
                            notesSettings.getActiveDownloadUrl(),
                            null,
                            (int) TimeUnit.MINUTES.toMillis(notesSettings.getUpdateIntervalMinutes())));
        }
    }

    @Override
    public void setNotesEnabled(boolean enabled) {
    }

    @Override
    public void setTradesEnabled(boolean enabled) {
    }

    public void setConnectionVisible(boolean enabled) {
        host.setConnectionVisible(enabled);
    }

    /**
     * The setting is read in minutes, so "10" gives 600,000 ms; a null or empty value falls back
     * to the default, and a value that is not numeric makes Integer.valueOf throw.
     */
    protected int getJsNotesLoadIntervalMs() {
        final String intervalString = SettingsStore.getSetting("js_notes_load_interval_min");
        return StringUtils.isNotEmpty(intervalString) ?
                (int) TimeUnit.MINUTES.toMillis(Integer.valueOf(intervalString)) :
                DEFAULT_LOAD_INTERVAL_MS;
    }

    @Override
    public RecordingIndicator.RecordingHost getPreferences() {
        return null;
    }

    @Override
    public MainPanel getCurrentInstrument() {
        return host;
    }

    @Override
    public void setAlertHandler(StrategyRunner r) {
        throw new RuntimeException("Not supported");
    }

    @Override
    public void setOrderListener(StateListener listener) {
        throw new RuntimeException("Not supported");
    }

    @Override
    public void removeOrderListener(StateListener listener) {
        throw new RuntimeException("Not supported");
    }

    @Override
    public String getAccountName() {
        return null;
    }

    @Override
    public long getLastTimestamp(String symbol) {
        return 0;
    }

    @Override
    public ProviderType getProviderType(String symbol) {
        return null;
    }

    @Override
    public TradeControlPanelSettings.SizesType getSizesType(String symbol) {
        return TradeControlPanelSettings.SizesType.FUTURES;
    }

    @Override
    public double getPrice(String symbol) {
        // Returns the estimator's multiplier for the symbol.
        return estimator.getMultiplier(symbol);
    }

    @Override
    public Set<String> getInstruments() {
        // Returns a copy of the keys, so callers can keep it while instruments are added or
        // removed.
        return new HashSet<>(instruments.keySet());
    }

    public void clearFormatCache(String alias) {
        formattedPriceCache.remove(alias);
    }
}
