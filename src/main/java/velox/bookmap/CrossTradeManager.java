/*
 * Groups cross-instrument trading state by provider type: one CrossInstrumentTradingManager is
 * kept per ProviderType, and every InstrumentTracker request is routed to the manager for the
 * provider type of the tracker's account alias. refreshInstruments runs on a daemon thread. It
 * reads all registry entries, builds a symbol-to-exchange map per provider type, and registers
 * each symbol's linked symbols as targets. Provider types are looked up once per alias through
 * apiProvider and then cached, so setApiProvider must be called before any tracker-based call.
 * After a refresh, state listeners get onStop then onStart; enabled listeners get a copy of the
 * enabled types whenever one is added or removed.
 */
package velox.bookmap;

import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import velox.api.layer1.Layer1ApiProvider;
import velox.api.layer1.common.Log;
import velox.api.layer1.data.InstrumentCoreInfo;
import velox.api.layer1.data.InstrumentInfo;
import velox.api.layer1.data.ProviderType;
import velox.common.Utils;

public class CrossTradeManager {
    /**
     * Created lazily inside the synchronized getInstance, so concurrent first calls share one
     * instance.
     */
    private static CrossTradeManager instance;

    public static synchronized CrossTradeManager getInstance() {
        if (instance == null) {
            instance = new CrossTradeManager();
        }
        return instance;
    }

    /**
     * Volatile because it is read from the refresh thread and any caller thread; getProviderType
     * throws if it is still null.
     */
    private volatile Layer1ApiProvider apiProvider;

    public void setApiProvider(Layer1ApiProvider apiProvider) {
        this.apiProvider = apiProvider;
    }

    /**
     * Guarded by synchronizing on this map. The same lock also guards pendingResets.
     */
    private Map<ProviderType, CrossInstrumentTradingManager> providerCaches = new HashMap<>();

    public static interface StateListener {
        public void onStop();
        public void onStart();
    }

    public void init() {
    }

    public void refreshInstruments() {
        // The registry scan and pair building run off the calling thread. The thread is daemon
        // (set below), so it does not keep the JVM alive.
        Thread thread = Utils.newThread(() -> {

            // =========== 1 Retrieve list of all instruments =======================
            List<InstrumentRegistry.InstrumentEntry> all = InstrumentRegistry.getInstance().getEntries();
            // =============== 2 Build map of alias -> entry ===========================
            Map<String, InstrumentRegistry.InstrumentEntry> byAlias = new HashMap<>();
            // =============== 3 Collect exchanges for each provider type ===========================
            Map<ProviderType, Map<String, String>> exchanges = new HashMap<>();
            for (ProviderType providerType : ProviderType.values()) {
                exchanges.put(providerType, new HashMap<>());
            }
            // An entry with a repeated alias replaces the earlier one in byAlias. A symbol seen
            // twice for one provider keeps the last exchange.
            for (InstrumentRegistry.InstrumentEntry instrumentEntry : all) {
                byAlias.put(instrumentEntry.alias, instrumentEntry);
                for (Map.Entry<ProviderType, InstrumentCoreInfo> entry : instrumentEntry.infos.entrySet()) {
                    ProviderType providerType = entry.getKey();
                    InstrumentCoreInfo coreInfo = entry.getValue();
                    String symbol = coreInfo.symbol;
                    String exchange = coreInfo.exchange;
                    exchanges.get(providerType).put(symbol, exchange);
                }
            }
            // Published before pairs are built, so managers created later by getOrCreateCache
            // receive these maps. Managers already in providerCaches are not rebuilt here.
            symbolExchanges = exchanges;
            // =============== 4 Infer trading pairs from linked aliases ===========================
            for (InstrumentRegistry.InstrumentEntry entry : all) {
                Set<String> linkedAliases = entry.linkedAliases;
                if (linkedAliases == null) {
                    continue;
                }
                for (Map.Entry<ProviderType, InstrumentCoreInfo> providerInfo : entry.infos.entrySet()) {
                    ProviderType providerType = providerInfo.getKey();
                    // XTRADER entries only contribute exchanges; no trading pairs are built for
                    // them.
                    if (providerType == ProviderType.XTRADER) {
                        continue;
                    }
                    String symbol = providerInfo.getValue().symbol;
                    Set<String> linkedSymbols = new HashSet<>();
                    for (String linkedAlias : linkedAliases) {
                        InstrumentRegistry.InstrumentEntry linked = byAlias.get(linkedAlias);
                        InstrumentCoreInfo ici = linked.infos.get(providerType);
                        if (ici != null && ici.symbol != null) {
                            linkedSymbols.add(ici.symbol);
                        }
                    }
                    // For example, alias A with linkedAliases {B, C}, where for provider P alias B
                    // has symbol "b" and C has no P info, calls putTargets(A's P symbol, {"b"}).
                    // Nothing is registered when no linked alias has a symbol for that provider.
                    if (!linkedSymbols.isEmpty()) {
                        synchronized (providerCaches) {
                            CrossInstrumentTradingManager ctm = providerCaches.get(providerType);
                            if (ctm == null) {
                                ctm = new CrossInstrumentTradingManager(callbacks, exchanges.get(providerType));
                                providerCaches.put(providerType, ctm);
                            }
                            ctm.putTargets(symbol, linkedSymbols);
                        }
                    }
                }
            }
            // =============== 5. Listeners: =================================================
            notifyStopped();
            notifyStarted();
        });
        thread.setDaemon(true);
        thread.start();
    }


    private Set<StateListener> stateListeners = new HashSet<>();

    public void addStateListener(StateListener listener) {
        synchronized (stateListeners) {
            stateListeners.add(listener);
        }
    }

    public void removeStateListener(StateListener listener) {
        synchronized (stateListeners) {
            stateListeners.remove(listener);
        }
    }

    private void notifyStopped() {
        for (StateListener listener : snapshotStateListeners()) {
            listener.onStop();
        }
    }

    private void notifyStarted() {
        for (StateListener listener : snapshotStateListeners()) {
            listener.onStart();
        }
    }

    /**
     * Listeners are called on a copy outside the lock, so a callback may add or remove listeners
     * without blocking or breaking iteration.
     */
    private List<StateListener> snapshotStateListeners() {
        synchronized (stateListeners) {
            return new ArrayList<>(stateListeners);
        }
    }

    public static interface EnabledListener {
        public void onEnabledChanged(Collection<ProviderType> activeTypes);
    }

    private List<EnabledListener> enabledListeners = new ArrayList<>();

    /**
     * The enabled types are copied under their own lock, then delivered while enabledListeners is
     * locked. Listeners therefore receive a set that later changes cannot alter.
     */
    private void notifyEnabledListeners() {
        Set<ProviderType> enabled;
        synchronized (enabledTypes) {
            enabled = new HashSet<>(enabledTypes);
        }
        synchronized (enabledListeners) {
            for (EnabledListener listener : enabledListeners) {
                listener.onEnabledChanged(enabled);
            }
        }
    }

    /**
     * Caches every resolved alias, including UNKNOWN results from failed lookups, so a failing
     * alias is not queried again.
     */
    private Map<String, ProviderType> providerTypesBySymbol = new HashMap<>();

    /**
     * Shared by every manager created here. A change of pairs triggers a stop notification. An
     * enabled pair shows the show-once "currently trading" notice (enabled is false).
     */
    private final CrossInstrumentTradingManager.CrossTradingListener callbacks = new CrossInstrumentTradingManager.CrossTradingListener() {

        @Override
        public void onTradingPairsChanged() {
            notifyStopped();
        }

        @Override
        public void onTradingPairEnabled(String source, String target) {
            showCrossTradeNotice(source, target, false);
        }
    };

    public ArrayList<String> getSymbols(InstrumentTracker it) {
        return getCache(it).getOpenedTargets(it.account);
    }

    public ArrayList<String> getExchanges(InstrumentTracker it) {
        return getCache(it).getTargets(it.account);
    }

    public void addInstrument(InstrumentTracker it) {
        getCache(it).closeTradesFrom(it);
    }

    public boolean containsSymbol(InstrumentTracker it, String symbol) {
        return getCache(it).startTrading(it.account, symbol);
    }

    private Set<ProviderType> enabledTypes = new HashSet<>();

    /**
     * The provider type is recorded and listeners are notified before the null check, so a null
     * tracker still enables its alias's provider type.
     */
    public void enableCrossTrading(InstrumentTracker it, String alias) {
        ProviderType providerType = getProviderType(alias);

        synchronized (enabledTypes) {
            enabledTypes.add(providerType);
        }
        notifyEnabledListeners();
        if (it == null) {
            Log.info("CIT: enabling instrument that is null");
            return;
        }
        getCache(it).addOpenChart(it);
        notifyStopped();
    }

    /**
     * Removes the whole provider type from the enabled set, even if other trackers of that type
     * remain enabled.
     */
    public void disableCrossTrading(InstrumentTracker it) {
        ProviderType providerType = getProviderType(it.account);
        synchronized (enabledTypes) {
            enabledTypes.remove(providerType);
        }
        notifyEnabledListeners();
        getCache(it).onInstrumentRemoved(it.account);
    }

    public void removeInstrument(InstrumentTracker it) {
        getCache(it).markPending(it.account);
    }

    public boolean isLinked(InstrumentTracker it, String symbol) {
        return getCache(it).isPairActive(it.account, symbol);
    }

    public boolean isActive(InstrumentTracker it) {
        return getCache(it).isHostAlias(it.account);
    }

    public boolean isTrading(InstrumentTracker it) {
        CrossInstrumentTradingManager trader = getCache(it);
        return trader.isHostAlias(it.account) || trader.isTargetAlias(it.account);
    }

    /**
     * Null trackers return null here instead of reaching getCache, which dereferences the tracker.
     */
    public InstrumentTracker getLinkedInstrument(InstrumentTracker it) {
        if (it == null) {
            return null;
        }
        return getCache(it).getTargetChart(it);
    }

    public String getLinkedSymbol(InstrumentTracker it) {
        if (it == null || it.account == null) {
            return null;
        }
        return getCache(it).getTargetAlias(it.account);
    }

    public String getAlias(InstrumentTracker it) {
        return getCache(it).getRouteLabel(it);
    }

    /**
     * A null source tracker gives a price of 0 rather than an exception.
     */
    public double computeOrderPrice(InstrumentTracker from, double price, String toSymbol, int fromStart, int fromEnd,
                                    int toStart, MouseEvent e, Order order) {
        if (from == null) {
            return 0;
        }
        return getCache(from).roundOrderPrice(from, price, toSymbol, fromStart, fromEnd, toStart, e, order);
    }

    public ArrayList<Utils.OrderTracker> getTradeLevels(InstrumentTracker it) {
        return getCache(it).getTargetItems(it);
    }

    public void startTrading(InstrumentTracker it) {
        getCache(it).enableHost(it);
    }

    public void stopTrading(InstrumentTracker it) {
        getCache(it).disableHost(it);
    }

    /**
     * The dialog is built and shown on the Swing event thread. enabled=false goes through
     * showMessageOnce; enabled=true shows a modal dialog and is also recorded through
     * DiagnosticsLogs on the calling thread.
     */
    public void showCrossTradeNotice(String source, String target, boolean enabled) {
        SwingUtilities.invokeLater(() -> {
            String message = (enabled ? "You have activated cross-trading trading on instrument"
                    : "Cross-trading is active, you are currently trading") + " " + target
                    + "\nfrom chart of instrument " + source;
            if (!enabled) {
                Utils.showMessageOnce(null, message, null);
            } else {
                JOptionPane.showMessageDialog(null, message);
            }
        });
        if (enabled) {
            DiagnosticsLogs.crossPlatformListener.recordCrossTrade(source, target);
        }
    }

    /**
     * Each call resolves the provider type and re-registers the tracker's alias with that manager
     * (see getOrCreateCache).
     */
    private CrossInstrumentTradingManager getCache(InstrumentTracker it) {
        ProviderType providerType = getProviderType(it.account);
        return getOrCreateCache(providerType, it.account, it.instrumentInfo);
    }

    /**
     * The lock is held through sendUserMessage, so lookups for different aliases are serialized.
     * When skipTypeDetection is set or the request throws, the alias is stored as UNKNOWN.
     */
    private ProviderType getProviderType(String alias) {
        Objects.requireNonNull(apiProvider, "Provider not initialized before CIT request");
        synchronized (providerTypesBySymbol) {
            ProviderType providerType = providerTypesBySymbol.get(alias);
            if (providerType == null) {
                try {
                    if (AppVersion.skipTypeDetection) {
                        providerType = ProviderType.UNKNOWN;
                        Log.debug("CIT: skipping instrument type detection");
                    } else {
                        AliasProviderMessage.ProviderTypeRequest request = new AliasProviderMessage.ProviderTypeRequest(alias);
                        providerType = (ProviderType) apiProvider.sendUserMessage(request);
                    }
                } catch (Exception e) {
                    Log.warn("CIT: Couldn't determine provider type for " + alias, e);
                    providerType = ProviderType.UNKNOWN;
                }
                providerTypesBySymbol.put(alias, providerType);
            }
            return providerType;
        }
    }

    /**
     * Before the first refresh finishes step 3, symbolExchanges is the empty map, so a manager
     * created then receives null for its exchange map.
     */
    public CrossInstrumentTradingManager getOrCreateCache(ProviderType providerType, String alias,
                                                          InstrumentInfo instrumentInfo) {
        synchronized (providerCaches) {
            CrossInstrumentTradingManager ctm = providerCaches.get(providerType);
            if (ctm == null) {
                ctm = new CrossInstrumentTradingManager(callbacks, symbolExchanges.get(providerType));
                providerCaches.put(providerType, ctm);
            }
            // A reset requested through markForReset is applied lazily on the next access for that
            // type and then cleared, so it runs once.
            if (pendingResets.contains(providerType)) {
                ctm.reloadPairs();
                pendingResets.remove(providerType);
            }
            // Registers the alias on every call, with a listener that forwards the manager's start
            // and stop events to this class's state listeners.
            if (alias != null) {
                ctm.registerTargets(alias, new StateListener() {

                    @Override
                    public void onStart() {
                        notifyStarted();
                    }

                    @Override
                    public void onStop() {
                        notifyStopped();
                    }
                }, instrumentInfo, providerType);
            }
            return ctm;
        }
    }

    /**
     * Replaced as a whole by refreshInstruments rather than modified in place.
     */
    private Map<ProviderType, Map<String, String>> symbolExchanges = Collections.emptyMap();

    public Set<ProviderType> getProviderTypes() {
        return providerCaches.keySet();
    }

    private Set<ProviderType> pendingResets = new HashSet<>();

    /**
     * Locks providerCaches because getOrCreateCache reads and clears pendingResets under that
     * lock.
     */
    public void markForReset(ProviderType providerType) {
        synchronized (providerCaches) {
            pendingResets.add(providerType);
        }
    }
}
