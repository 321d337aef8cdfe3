/*
 * Manages charts on top of a chain of Layer1 providers. initialize wraps the base provider in many
 * relay layers and registers this object as listener of the outermost one; from then on market
 * data, order updates, executions, statuses and user messages arrive through the listener
 * callbacks and go to per-instrument trackers, chart panels and the indicator calculators of every
 * instrument. Orders travel the other way, from chart clicks and trading-panel calls through
 * confirmation dialogs into provider.sendOrder or provider.updateOrder. A FeedRecorder inside the
 * chain writes feed and orders files; the export code drains the event tree feedTree back into it,
 * and the import code reads orders files and replays them through the recorder or an OrdersLoader.
 * addInstrument must run before any system text arrives, because sendSystemText writes to the
 * dialog it creates.
 */
package velox.bookmap;

import java.awt.Component;
import java.awt.FileDialog;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.function.Function;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import velox.api.layer0.data.IndicatorDefinitionUserMessage;
import velox.api.layer1.Layer1ApiAdapter;
import velox.api.layer1.Layer1ApiListener;
import velox.api.layer1.Layer1ApiProvider;
import velox.api.layer1.common.ListenableHelper;
import velox.api.layer1.common.Log;
import velox.api.layer1.data.AbsoluteBracketsValuesOrderSendParameters;
import velox.api.layer1.data.AccountInfo;
import velox.api.layer1.data.BalanceInfo;
import velox.api.layer1.data.DisconnectionReason;
import velox.api.layer1.data.ExecutionInfo;
import velox.api.layer1.data.InstrumentInfo;
import velox.api.layer1.data.Layer1ApiProviderSupportedFeatures;
import velox.api.layer1.data.LoginFailedReason;
import velox.api.layer1.data.MarketMode;
import velox.api.layer1.data.OcoOrderSendParameters;
import velox.api.layer1.data.OrderCancelParameters;
import velox.api.layer1.data.OrderDuration;
import velox.api.layer1.data.OrderInfo;
import velox.api.layer1.data.OrderInfoUpdate;
import velox.api.layer1.data.OrderMoveParameters;
import velox.api.layer1.data.OrderMoveToMarketParameters;
import velox.api.layer1.data.OrderResizeParameters;
import velox.api.layer1.data.OrderSendParameters;
import velox.api.layer1.data.OrderStatus;
import velox.api.layer1.data.OrderType;
import velox.api.layer1.data.OsoOrderSendParameters;
import velox.api.layer1.data.ProviderType;
import velox.api.layer1.data.SimpleOrderSendParameters;
import velox.api.layer1.data.StatusInfo;
import velox.api.layer1.data.SystemTextMessageType;
import velox.api.layer1.data.TradeInfo;
import velox.api.layer1.datastructure.events.DepthAggregationEvent;
import velox.api.layer1.datastructure.events.Event;
import velox.api.layer1.datastructure.events.MboAggregationEvent;
import velox.api.layer1.datastructure.events.OrderExecutedEvent;
import velox.api.layer1.datastructure.events.OrderUpdatedEvent;
import velox.api.layer1.datastructure.events.OrderUpdatesExecutionsAggregationEvent;
import velox.api.layer1.datastructure.events.TradeAggregationEvent;
import velox.api.layer1.layers.Layer1ApiUserIndicatorsConverterLayer;
import velox.api.layer1.layers.strategies.interfaces.CustomGeneratedEvent;
import velox.api.layer1.layers.strategies.interfaces.CustomGeneratedEventAliased;
import velox.api.layer1.layers.strategies.interfaces.OnlineValueCalculatorAdapter;
import velox.api.layer1.messages.CurrentTimeUserMessage;
import velox.api.layer1.messages.Layer1ApiSoundAlertCancelMessage;
import velox.api.layer1.messages.Layer1ApiSoundAlertMessage;
import velox.api.layer1.messages.Layer1ApiUserMessageModifyActionToAllInstruments;
import velox.api.layer1.messages.Layer1ApiUserMessageModifyStrategiesMainMenu;
import velox.api.layer1.messages.Layer1ApiUserMessageReloadStrategyGui;
import velox.api.layer1.messages.Layer1ApiUserMessageSubscribeActiveDepth;
import velox.api.layer1.messages.SelectAccountMessage;
import velox.api.layer1.messages.indicators.AliasFilter;
import velox.api.layer1.messages.indicators.DataStructureInterface;
import velox.api.layer1.messages.indicators.Layer1ApiDataInterfaceRequestMessage;
import velox.api.layer1.messages.indicators.Layer1ApiUserMessageModifyIndicator;
import velox.api.layer1.messages.indicators.Layer1ApiUserMessageModifyScreenSpacePainter;
import velox.api.layer1.providers.data.ProviderSelectorMessage;
import velox.common.DialogChoice;
import velox.common.MutablePair;
import velox.common.Utils;
import velox.config.beans.ChartSettings;
import velox.config.beans.OrderConfirmations;
import velox.config.beans.ReplaySettings;
import velox.config.beans.studies.HeatmapSettings;

public abstract class LiveChart extends ChartManagerBase implements Layer1ApiListener, WorkingOrdersHub, BookmapDataListener,
        StrategyStateListener {

    /**
     * Dialog that shows system text. It is created in addInstrument, so it stays null until then,
     * and sendSystemText and the connection callbacks rely on that call having happened.
     */
    protected MessageDialog systemTextSink;
    /**
     * Handler for pending messages shown to the user; also created in addInstrument and fed on the
     * event dispatch thread by onUserMessage.
     */
    protected PendingMessage.Handler pendingMessages;
    /**
     * Outermost layer of the chain built in initialize; every outgoing order, update and user
     * message passes through it. close sets it to null, after which getCurrentTime returns 0 and
     * getAlias returns null.
     */
    protected Layer1ApiProvider provider;
    /**
     * Recording layer inside the chain. It is kept in its own field so the export and import code
     * can write to it directly; it stays null until initialize reaches it.
     */
    protected FeedRecorder recorder;
    /**
     * True only while close is shutting the provider down. The event-thread retry in
     * onInstrumentAdded stops once it is set; the field is volatile because that check runs on
     * another thread.
     */
    protected volatile boolean closing = false;
    /**
     * Listener lists fed by onBalance, onOrderInfo, onStatus, onExecutionInfo and onOrderInfo's
     * cancel branch. Only providerListeners is locked when it is added to and iterated.
     */
    private final List<ProviderEventListener> providerListeners = new ArrayList<>();
    private final List<OrderUpdateListener> orderListeners = new ArrayList<>();
    private final List<PositionListener> statusListeners = new ArrayList<>();
    private final List<OrderChangeListener> executionListeners = new ArrayList<>();
    private final List<OrderTimeListener> cancelListeners = new ArrayList<>();
    /**
     * Latest order info per provider order id, written by onOrderUpdated. Executions, moves and
     * rejections look up an order's alias, type and prices here.
     */
    protected final HashMap<String, OrderInfo> orderInfos = new HashMap<>();
    /**
     * Maps the client id of an order re-sent by applyLoadedOrders to the id that order had in the
     * loaded file. onOrderUpdated uses an entry once to link the new order to the loaded one's
     * chart number, then removes it. Guarded by its own monitor.
     */
    private HashMap<String, String> clientIdToOrderId = new HashMap<>();
    /**
     * Chart order number given to each loaded order id, so that loaded updates and executions for
     * the same id land on the same tracker entry.
     */
    private HashMap<String, Integer> orderNumbers = new HashMap<>();
    /**
     * Active-depth subscribers added and removed through user messages; onLevelSet calls each of
     * them under the list's monitor.
     */
    private List<Layer1ApiUserMessageSubscribeActiveDepth.a> depthListeners = new ArrayList<>();
    /**
     * Guards closing and reversing of positions. It reports through sendSystemText, and its
     * canClosePosition and markPositionClosing gate the orders that setDuration and removeOrders
     * send.
     */
    private PositionCloser tradeGuard = new PositionCloser(message -> sendSystemText(message.text, SystemTextMessageType.UNCLASSIFIED, message.providerType), isReady(), isReady(), type -> resolveProviderType(type));
    /**
     * Set once a recording file has been switched to. onLoginSuccessful calls updateUI, which
     * opens the first feed file, only while this is false.
     */
    private boolean firstRecordingStarted = false;
    /**
     * Event-bus subscriptions made in the constructor; close unsubscribes each of them.
     */
    private List<EventSubscription> subscriptions = new ArrayList<>();
    /**
     * Indicator and painter messages by name, kept so that an instrument added later in
     * onInstrumentAdded gets every message already announced.
     */
    private Map<String, IndicatorMessage> indicatorMessages = new HashMap<>();
    private Map<String, PainterMessage> painterMessages = new HashMap<>();
    private RecordingIndicator.RecordingHost recordingHandler;
    /**
     * Strategy runners in the order they were added. The LinkedHashSet keeps that order for the
     * replay in setOrderListener and ignores a runner that is added twice.
     */
    private Set<StrategyRunner> feedListenerSet = new LinkedHashSet<>();
    private List<StateListener> callbacks = new ArrayList<>();
    /**
     * Tracks known aliases and order updates. Its isAccessible answer restricts which aliases
     * strategies may query and which aliases filtered indicators may show on.
     */
    private AliasTracker instrumentRegistry = new AliasTracker();
    /**
     * Active indicators and screen-space painters by full name; an instrument subscribed later
     * gets each of them applied in onInstrumentAdded.
     */
    private Map<String, Layer1ApiUserMessageModifyIndicator> indicators = new HashMap<>();
    private Map<String, Layer1ApiUserMessageModifyScreenSpacePainter> screenSpacePainters = new HashMap<>();

    /**
     * Indicators and painters that removeOwnedIndicators took off with remove false, kept by full
     * name. A later call with remove true applies the stored message again and drops the entry
     * from these maps.
     */
    private Map<String, Layer1ApiUserMessageModifyIndicator> disabledIndicators = new HashMap<>();
    private Map<String, Layer1ApiUserMessageModifyScreenSpacePainter> disabledPainters = new HashMap<>();
    /**
     * Active trade records by id, shown as status messages on charts. updateTask adds and removes
     * entries under this map's monitor; getTrades hands out the map itself.
     */
    private Map<Long, TradeRecord> activeTasks = new HashMap<>();
    protected Object instrumentLock = new Object();
    /**
     * Position record given to each new tracker in onInstrumentAdded.
     */
    protected IntervalFilter eventSink = new IntervalFilter();
    /**
     * Set asynchronously by the reply to the HistoricalWidthRequest sent from initialize; until
     * that reply arrives, getRange returns (0, 0).
     */
    private HistoricalDataDepthHolder.HistoricalWidthLookup historicalInterface;
    private boolean historicalDataEnabled = false;
    /**
     * Event tree that stores the feed for queries, export and import. When its source reports it
     * has finished, the whole application exits through exit. The last argument is true exactly
     * when trading is not enabled, that is in replay.
     */
    protected EventSource feedTree = new EventSource(new EventSource.Listener() {

        @Override
        public void onFinished() {
            LiveChart.this.exit();
        }

        @Override
        public void onPaused(boolean paused) {
        }
    }, null, !isTradingEnabled());
    /**
     * Simulated broker built in the constructor. It joins the chain only when isReady is false,
     * and isLevelActive asks it about orders.
     */
    protected BrokerSimulator bracketTracker;
    /**
     * Info objects for the feed and orders files being written. switchFeedFiles swaps them, and
     * close finishes each with the current time.
     */
    protected RecordingInfo feedWriter;
    protected RecordingInfo ordersWriter;
    protected ReplayDataProvider loadController;
    /**
     * Reader for an orders file. In live mode it is created on first use by loadOrdersFile; in
     * replay it must already be set, or loading throws.
     */
    protected OrdersLoader ordersLoader;
    /**
     * Key under which switchFeedFiles stores the last used feed file in the replay settings.
     */
    protected String recordedBy = "Recorded by Bookmap";
    /**
     * Widgets managers by alias, written by setSettings and removeProvider and read by
     * onTradeEvent and onPriceUpdate; a concurrent map, so these need no extra lock.
     */
    protected Map<String, WidgetsManager> valueCalculators = new ConcurrentHashMap<>();
    /**
     * When false, showMessage refuses to open the feed export dialog; updateUI and
     * onLoginSuccessful set it back to true.
     */
    protected boolean workspaceStable = true;
    /**
     * Set when the connecting marker text arrives in onConnectionLost, and cleared by
     * onConnectionRestored after it has skipped the restored message once.
     */
    private boolean connecting = false;
    /**
     * Creation time of this chart manager, used for the status task that setBookmapVisible posts.
     */
    private final long startTime = TradeRecord.nowNanos();
    /**
     * Source provider type from the latest ProviderSelectorMessage; connection and system text
     * messages are shown under it.
     */
    protected ProviderType providerType;
    protected ConnectionType connectionType;
    protected IndicatorDefinitionRegistry indicatorsConverter = IndicatorDefinitionRegistry.getInstance();

    /**
     * Makes sure the feeds folder exists, creates the simulated broker, subscribes to order
     * clicks, builds the recording host and registers this object as strategy listener for every
     * loader mode. The provider chain is not built here; initialize is a separate step.
     */
    public LiveChart() {
        getLockedConnectionNames();
        bracketTracker = new BrokerSimulator(this, dataHolder);
        // Clicks on orders in the chart arrive as events and go to handleOrderClick; the
        // subscription is kept so close can remove it.
        EventSubscription subscription = settingsFactory.subscribe(new EventHandler<Utils.OrderClickEvent>() {

            @Override
            public void handle(Utils.OrderClickEvent event) {
                handleOrderClick(event);
            }
        }, false);
        subscriptions.add(subscription);
        recordingHandler = new RecordingIndicator.RecordingHost() {

            @Override
            public void setRecording(boolean state, String source) {
                // Stopping detaches both writers first and hands the old ones to the recorder with
                // null new files, so the current files are finished without new ones being opened.
                // Starting opens the feed export dialog in recording mode for the given source.
                if (!state) {
                    try {
                        RecordingInfo oldFeedWriter = feedWriter;
                        RecordingInfo oldOrdersWriter = ordersWriter;
                        feedWriter = null;
                        ordersWriter = null;
                        recorder.startFile(null, null, oldFeedWriter, null, null, oldOrdersWriter, null);
                    } catch (IOException e) {
                        throw new RuntimeException(e);
                    }
                } else {
                    LiveChart.this.showMessage(true, source);
                }
            }

            @Override
            public boolean isRecording() {
                return recorder.isRecording();
            }

            @Override
            public void addStateListener(Consumer<Boolean> listener) {
                recorder.addStateListener(listener);
            }

            @Override
            public boolean isOrdersRecording() {
                return recorder.isOrdersEnabled();
            }
        };
        // Each loader mode gets this object as strategy listener, so runners from all modes reach
        // setAlertHandler.
        StrategyLoader.LoaderMode[] modes = StrategyLoader.LoaderMode.values();
        for (StrategyLoader.LoaderMode mode : modes) {
            StrategyLoader.getInstance(mode).setStrategyListener(this);
        }
        // The base class layer is set to this object only when isReady is true, otherwise to null.
        super.layer = isReady() ? this : null;
    }

    /**
     * Creates the feeds directory when one is configured and missing. A failure is only logged, so
     * later writes under that path may fail instead.
     */
    private void getLockedConnectionNames() {
        Path path = getFeedDirectory();
        if (path != null && !Files.exists(path)) {
            try {
                Files.createDirectories(path);
            } catch (IOException e) {
                Log.error("Feeds folder creation failed", e);
            }
        }
    }

    /**
     * Builds the provider chain from the inside out: each assignment wraps the previous provider,
     * so the last one assigned is the outer layer this class calls and listens to. The order of
     * layers is significant: the recorder sits below the replay, sound and simulated-broker
     * layers, the provider must be the LastOrderTracker at the point it is handed to the
     * SelfTradeGuard, and the listener is attached only to the final wrapper.
     */
    protected final void initialize() {
        if (VersionInfo.enabled) {
            if (VersionInfo.depthFilterEnabled) {
                provider = new DepthFilterProvider(provider);
            }
            if ("1".equals(SettingsStore.getSetting("consolidated-books"))) {
                provider = new ConsolidatedBooksProvider(provider);
            }
            provider = new ProviderTypeRelay(provider, UsageTracker.providerMapping);
        }
        provider = new InstrumentTrackingRelay(provider);
        // The order-suppressing layer is added only in live mode with simulated trading.
        boolean z = !VersionInfo.initialized && VersionInfo.enabled;
        if (z) {
            provider = new OrderSuppressingRelay(provider, z);
        }
        if (VersionInfo.enabled) {
            // The outgoing filter returns true for provider types the feature flags do not allow,
            // and the incoming filter returns false for every type.
            Function outgoingFilter = (Function<ProviderType, Boolean>) type -> !FeatureFlags.isProviderAllowed(type);
            Function incomingFilter = (Function<ProviderType, Boolean>) type -> false;
            provider = new MultiProviderRouter(provider, incomingFilter, outgoingFilter);
            // The relay gets an interval of two seconds converted to nanoseconds, that is
            // 2,000,000,000.
            provider = new DelayedDepthRelay(provider, TimeUnit.SECONDS.toNanos(2L));
        }
        provider = new PassThroughRelay(provider);
        provider = new TimestampRelay(provider);
        try {
            if (VersionInfo.enabled) {
                provider = TimestampCheckProvider.wrapIfEnabled(provider);
                provider = ApiChainFactory.getInstance().createChain(provider, StrategyLoader.LoaderMode.LOWER);
                provider = TimestampCheckProvider.wrapIfEnabled(provider);
                // The data config carries the server download settings and the granularity
                // override read from the settings store, and is shared by the DxFeedProvider and
                // the historical depth holder built right after it.
                DxFeedConfig dxFeedConfig = DxFeedConfigFactory.create();
                dxFeedConfig.setDownloadConfig(SettingsManager.getInstance().getGeneralSettings().getBmServerDataDownloadConfig());
                dxFeedConfig.setOverride(FeatureFlags.granularityKey, SettingsStore.getSetting("force_dxfeed_granularity"));
                provider = new DxFeedProvider(provider, dxFeedConfig, 0, true);
                provider = new HistoricalDataDepthHolder(provider, dxFeedConfig,
                        "1".equals(SettingsStore.getSetting("record_dxfeed_raw_data_1")),
                        (s, s1, dateFormat) -> SettingsManager.getInstance().getWorkspaceSettings().getHistoricalDataDepthSettings().findEntry(s, s1, dateFormat),
                        FeatureFlags.historicalDepthDefault, FeatureFlags.historicalDepthMax);
            }
            // The recorder takes the data and orders recording flags from the version info, and is
            // both stored in the field and made the current provider.
            recorder = new FeedRecorder(provider, VersionInfo.dataRecording, VersionInfo.ordersRecording);
            provider = recorder;
            provider = new SessionAdapter(provider);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        provider = new ReplayStateRelay(provider);
        provider = new SourceMappingRelay(provider);
        provider = new SoundAlertRelay(provider);
        // Only when isReady is false does the simulated broker take part in the chain.
        if (!isReady()) {
            provider = new BrokerSimRelay(provider, bracketTracker, dataHolder);
        }
        // The guard is kept in a local so it can be linked to the LastOrderTracker that is built
        // further out.
        SelfTradeGuard guard = new SelfTradeGuard(provider);
        provider = guard;
        provider = new ThrottlingRelay(provider);
        if (isTradingEnabled()) {
            provider = new StrategyUpdateInjectorRelay(provider, true);
            provider = new GeneratingBookmapStrategy(provider, GeneratingBookmapStrategy.GeneratorMode.GENERATE_CUSTOM);
        }
        provider = ApiChainFactory.getInstance().createChain(provider, StrategyLoader.LoaderMode.UPPER);
        provider = new Layer1ApiUserIndicatorsConverterLayer(provider);
        if (VersionInfo.mboCheckEnabled) {
            provider = new MboConsistencyChecker(provider);
        }
        provider = new IndicatorStrategy(provider);
        provider = new LastOrderTracker(provider);
        // provider is the LastOrderTracker at this point, so the cast holds; a layer inserted
        // between its creation and this call would break it.
        guard.setOrderTracker((LastOrderTracker) provider);
        provider = new OrderBookRelay(provider);
        // Hook for subclasses, run after the order book layer and before the live-only outer
        // layers are added.
        onProviderChainBuilt();
        // In live mode the chain also gets usage tracking, the recording wrappers and the tree
        // layers that fill feedTree with events.
        if (isTradingEnabled()) {
            provider = new UsageTrackingLayer(provider, isReady());
            provider = wrapProviderForRecording(provider);
            provider = new GeneratingBookmapStrategy(provider, GeneratingBookmapStrategy.GeneratorMode.GENERATE_BOOKMAP,
                    GeneratingBookmapStrategy.GeneratorMode.GENERATE_STANDART_TREE);
            provider = new EventRecordingStrategy(provider, feedTree);
            provider = new TreeEventRelay(provider, feedTree);
        }
        provider = TimestampCheckProvider.wrapIfEnabled(provider);
        if (VersionInfo.enabled) {
            // Only the outermost layer gets this object as listener, so every callback has passed
            // through the full chain.
            ListenableHelper.addListeners(provider, this);
        }
        if (VersionInfo.enabled) {
            // The historical width lookup is requested on a separate thread, so initialize does
            // not wait for the reply; historicalInterface stays null until the callback sets it.
            new Thread(() -> {
                provider.sendUserMessage(new HistoricalWidthRequest((lookup) -> {
                    historicalInterface = lookup;
                }));
            }).start();
        }
    }

    /**
     * Adds a depth delay relay, an OTC trade filter, a crypto depth relay and a depth interval
     * tracker, innermost first. Subclasses may override it to change the wrappers used on the
     * recording side.
     */
    protected Layer1ApiProvider wrapProviderForRecording(Layer1ApiProvider provider) {
        DelayedDepthRelay delayed = new DelayedDepthRelay(provider, false);
        OtcTradeFilter otcFilter = new OtcTradeFilter(delayed);
        CryptoDepthRelay cryptoRelay = new CryptoDepthRelay(otcFilter);
        return new DepthIntervalTracker(cryptoRelay);
    }

    protected void onProviderChainBuilt() {
    }

    @Override
    public void onInstrumentRemoved(String alias) {
        removeInstrumentOnEdt(alias, false);
    }

    /**
     * Marks the workspace stable and, when the recorder is running, switches to a new pair of
     * files named with the current timestamp. The orders file is only opened when orders recording
     * is enabled.
     */
    @Override
    public void updateUI() {
        Log.info("changeFeedFile");
        workspaceStable = true;
        if (recorder != null && recorder.isRecording()) {
            firstRecordingStarted = true;
            String id = AppLogger.currentTimestamp();
            switchFeedFiles(null, feedFileFor(id, ".bmf"), recorder.isOrdersRecordingEnabled() ? feedFileFor(id, ".bmo") : null);
        }
        super.updateUI();
    }

    private File feedFileFor(String id, String ext) {
        if (getFeedDirectory() == null) {
            throw new IllegalStateException("Preparing file for recording while not feed directory provided");
        }
        File file = getFeedDirectory().toFile();
        // The result of mkdirs is not checked; a failure shows up when the file is written.
        if (!file.isDirectory()) {
            file.mkdirs();
        }
        // The unencrypted setting also sets a system property and replaces the .bmf extension
        // with .txt; orders keep .bmo, so the two files stay apart and replay finds the orders.
        // Tag "X" and id "T" give "feed_X_T.bmf", or "feed_X_T.txt" with the setting on.
        boolean equals = "1".equals(SettingsStore.getSetting("record_unencrypted"));
        if (equals) {
            System.setProperty("record_unencrypted", "1");
        }
        return new File(file, "feed_" + replaySourceName() + "_" + id + (equals && ".bmf".equals(ext) ? ".txt" : ext));
    }

    /**
     * Opens an orders-file chooser in the feed directory and passes a single existing file to a
     * load dialog. In replay with nothing started it only shows a hint. With isReady the
     * real-trading dialog is used, otherwise the import dialog with its saved options.
     */
    @Override
    public void pause() {
        if (getFeedDirectory() == null) {
            Log.warn("load orders called with no feed directory provided");
            return;
        }
        if (!isTradingEnabled() && !isStarted()) {
            SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(host.getFrame(), "Please open replay before importing orders"));
            return;
        }
        FileDialog dialog = new FileDialog(host.getFrame(), "Select orders file...", FileDialog.LOAD);
        try {
            dialog.setDirectory(getFeedDirectory().toFile().getCanonicalPath());
            Log.infoFree("feed_dir", dialog.getDirectory());
        } catch (IOException e) {
            Log.warn("", e);
        }
        // The filter string accepts .bmo, .txt and .csv files, separated by semicolons.
        dialog.setFile("*".concat(".bmo") + ";*.txt;*.csv");
        dialog.setVisible(true);
        File[] files = dialog.getFiles();
        // Zero or several selected files are logged and nothing is loaded.
        if (files.length == 1) {
            File file = files[0];
            if (file.exists()) {
                LoadOrdersDialog.LoadTask task = new LoadOrdersDialog.LoadTask() {

                    @Override
                    public void load(File file, LoadOrdersDialog.LoadMode LoadMode, boolean clear, Thread thread) {
                        loadOrdersFile(file, LoadMode, clear, thread);
                    }

                    @Override
                    public String getCutoffTime() {
                        // The cutoff is the provider's current time converted from nanoseconds to
                        // milliseconds and formatted in the default time zone; for example
                        // 1,700,000,000,000,000,000 ns becomes 1,700,000,000,000 ms before
                        // formatting.
                        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        format.setTimeZone(TimeContext.defaultTimeZone());
                        return format.format(new Date(TimeUnit.NANOSECONDS.toMillis(provider.getCurrentTime())));
                    }
                };
                LoadOrdersDialog loadDialog;
                if (isReady()) {
                    loadDialog = new RealTradingLoadDialog(host.getFrame(), task);
                } else {
                    loadDialog = new ImportOrdersDialog(host.getFrame(), !isTradingEnabled(), SettingsManager.getInstance().getGeneralSettings().getLoadOrdersOptionsDialogSettings(), task);
                }
                loadDialog.showFor(file);
            } else {
                Log.error("File " + file + " doesn't exist");
            }
        } else {
            Log.error("Selected " + files.length + " files, exptected 1");
        }
    }

    /**
     * Opens the feed export dialog. Replay must be fully loaded first, and export is refused while
     * the workspace is changing. With recording true the export name is a fresh timestamped file
     * in the feed directory; otherwise the user picks one in a save dialog.
     */
    @Override
    public void showMessage(boolean recording, String alias) {
        if (getFeedDirectory() == null) {
            Log.warn("Export feed called with no feed directory provided");
            return;
        }
        if (!isTradingEnabled() && !feedTree.isFullyLoaded()) {
            JOptionPane.showMessageDialog(host.getFrame(),
                    "<html>Feed export is not available until feed file is fully loaded<br>Please wait for feed file to load and try again</html>",
                    "Export not available", JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        if (!workspaceStable) {
            JOptionPane.showMessageDialog(host.getFrame(),
                    "<html>Feed export is not available, workspace is actively changing<br>Please wait for workspace to change and try again</html>",
                    "Export not available", JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        FeedExportDialog.ExportCallbacks callbacks = new FeedExportDialog.ExportCallbacks() {

            @Override
            public void export(FeedExportDialog.ExportSettings settings, FeedExportDialog.ExportListener listener, String filename) {
                runFeedExport(settings, listener, filename);
            }

            @Override
            public List<String> getInstrumentNames() {
                return feedTree.getAliases();
            }

            @Override
            public Set<String> getSelectedInstruments() {
                // An explicit alias wins; otherwise the active workspace name is used, and with
                // neither the selection is empty.
                String s = host.getActiveWorkspaceName();
                if (alias != null) {
                    return Collections.singleton(alias);
                } else if (s == null) {
                    return Collections.emptySet();
                }
                return Collections.singleton(s);
            }

            @Override
            public String getExportName() {
                // Recording exports need no dialog: the name comes from feedFileFor with a new
                // timestamp.
                if (recording) {
                    String id = AppLogger.currentTimestamp();
                    return feedFileFor(id, ".bmf").getAbsolutePath();
                } else {
                    FileDialog dialog = new FileDialog(host.getFrame(), "Export feed...", FileDialog.SAVE);
                    dialog.setDirectory(getFeedDirectory().toString());
                    dialog.setFile("*.bmf");
                    dialog.setVisible(true);
                    String file = dialog.getFile();
                    if (file != null) {
                        // A name typed without the extension gets .bmf appended, so day1 becomes
                        // day1.bmf. Cancelling returns null, which runFeedExport treats as an
                        // abort.
                        if (!file.endsWith(".bmf")) {
                            file = file + ".bmf";
                        }
                        return new File(dialog.getDirectory(), file).getAbsolutePath();
                    }
                    return null;
                }
            }

            // The dialog's time range: the minimum is the first time in the tree, the current
            // value the last time in the tree, and the maximum the provider's current time.
            @Override
            public long getMinTime() {
                return feedTree.getFirstTime(0L);
            }

            @Override
            public long getCurrentTime() {
                return feedTree.getLastTime(0L);
            }

            @Override
            public long getMaxTime() {
                return LiveChart.this.getCurrentTime();
            }

            @Override
            public boolean isRecording() {
                return recorder.isRecording();
            }
        };
        FeedExportDialog exportDialog = new FeedExportDialog(host.getFrame(), callbacks, recording);
        exportDialog.setVisible(true);
    }

    /**
     * Maps the start choice to nanoseconds: the provider's current time, one nanosecond before the
     * tree's first time, or the custom milliseconds times 1,000,000, so 1,500 ms gives
     * 1,500,000,000 ns.
     */
    private long resolveExportStart(FeedExportDialog.ExportSettings factoredSettings) {
        switch (factoredSettings.startType) {
            case CURRENT_TIME:
                return provider.getCurrentTime();
            case FILE:
                return feedTree.getFirstTime(0L) - 1L;
            case CUSTOM:
                return TimeUnit.MILLISECONDS.toNanos(factoredSettings.startTime);
            default:
                throw new IllegalStateException("Unknown point: " + factoredSettings.startType);
        }
    }

    /**
     * Both current-time and whole-file ends resolve to the provider's current time. The value is
     * only used to stamp held events flushed at the end of writeFeedRange; runFeedExport computes
     * its own upper bound.
     */
    private long resolveExportEnd(FeedExportDialog.ExportSettings factoredSettings) {
        switch (factoredSettings.endType) {
            case CURRENT_TIME:
            case FILE:
                return provider.getCurrentTime();
            case CUSTOM:
                return TimeUnit.MILLISECONDS.toNanos(factoredSettings.endTime);
            default:
                throw new IllegalStateException("Unknown point: " + factoredSettings.endType);
        }
    }

    /**
     * Hooks run on the export thread, the first before recording is paused and the second after
     * recording is resumed or finished.
     */
    protected void onExportStarted() {
    }

    protected void onExportFinished() {
    }

    /**
     * Opens new files in the recorder and hands it the previous writers to finish. A new orders
     * writer is made only when orders recording is on and a file is given; otherwise the old
     * orders writer stays in the field and is passed as both old and new. Afterwards the feed gets
     * its owner, the notes are written into the new file, and the file is stored as last used; an
     * IO failure becomes an unchecked exception.
     */
    private void switchFeedFiles(Long time, File feedFile, File ordersFile) {
        if (recorder != null) {
            RecordingInfo oldFeedWriter = feedWriter;
            feedWriter = new RecordingInfo();
            RecordingInfo oldOrdersWriter = ordersWriter;
            if (recorder.isOrdersRecordingEnabled() && ordersFile != null) {
                ordersWriter = new RecordingInfo();
            }
            try {
                recorder.startFile(time, feedFile, oldFeedWriter, feedWriter, ordersFile, oldOrdersWriter, ordersWriter);
                feedWriter.setOwner(replaySourceName());
                saveNotesData();
                SettingsManager.getInstance().getGeneralSettings().getReplaySettings().setLastUsedFilePath(recordedBy, new File[]{feedFile});
            } catch (IOException e) {
                throw new RuntimeException("Failed to change feed file", e);
            }
        }
    }

    /**
     * Instance name used in file names and as feed owner; a null name becomes the text null.
     */
    private String replaySourceName() {
        return BuildFlags.instanceName == null ? "null" : BuildFlags.instanceName;
    }

    /**
     * Checks preconditions on the calling thread, then exports on a new thread: recording is
     * paused, the file created, the upper bound computed, events blocked in the recorder, the
     * range written, and recording resumed or finished before events are unblocked. The listener
     * is closed on each early abort and at the end of the thread.
     */
    private void runFeedExport(FeedExportDialog.ExportSettings settings, FeedExportDialog.ExportListener listener,
                               String filename) {
        Log.info("Export feed " + settings + " to file " + filename);
        if (recorder == null) {
            Log.info("Aborting feed export: Recorded not ready");
            listener.close();
            return;
        }
        if (filename == null) {
            Log.info("Aborting feed export: Filename null");
            listener.close();
            return;
        }
        long startTime = resolveExportStart(settings);
        // The tree must be able to rewind to the start time; while historical data is still
        // loading it cannot, and the user is asked to wait.
        if (!feedTree.canRewindTo(startTime)) {
            Log.info("Export feed aborted: tree can't rewind");
            listener.close();
            JOptionPane.showMessageDialog(null,
                    "Feed export was aborted\nPlease wait until historical data loading is finished",
                    "Can't export feed",
                    JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        Utils.newThread(() -> {
            onExportStarted();
            // Live recording is switched off before the recorder is used for the export writes;
            // the 100 ms sleeps that follow only wait, and an interruption is just logged.
            recorder.setRecording(false);
            try {
                Thread.sleep(100L);
            } catch (InterruptedException e) {
                Log.warn("Export feed: prepare sleeping " + e);
            }
            File feedFile = new File(filename);
            try {
                feedFile.createNewFile();
            } catch (IOException e) {
                Log.warn("Can't crate feed file: " + e);
            }
            Long to;
            // Upper bound of the export: a current-time end is open (Long.MAX_VALUE) in live mode
            // and capped further down, and is the provider time at this moment in replay; a
            // whole-file end is open; a custom end is its milliseconds times 1,000,000.
            switch (settings.endType) {
                case CURRENT_TIME:
                    if (isTradingEnabled()) {
                        to = Long.MAX_VALUE;
                    } else {
                        to = provider.getCurrentTime();
                    }
                    break;
                case FILE:
                    to = Long.MAX_VALUE;
                    break;
                case CUSTOM:
                    to = TimeUnit.MILLISECONDS.toNanos(settings.endTime);
                    break;
                default:
                    throw new IllegalArgumentException("To: " + settings.endType);
            }
            // The block message carries a latch of one, and the export waits until the receiver
            // counts it down before reading the tree. The matching unblock at the end uses a latch
            // of zero, so nothing waits on it.
            BlockEventsMessage blockMessage = new BlockEventsMessage(true, new CountDownLatch(1));
            recorder.sendUserMessage(blockMessage);
            try {
                blockMessage.latch.await();
            } catch (InterruptedException e) {
                throw new RuntimeException("Failed to block events", e);
            }
            try {
                Thread.sleep(100L);
            } catch (InterruptedException e) {
                Log.warn("Export feed: prepare sleeping " + e);
            }
            Long end = null;
            try {
                // In live mode the bound is the smaller of the chosen end and the provider time,
                // so Long.MAX_VALUE and 5,000 give 5,000; in replay the chosen end is used as is.
                end = writeFeedRange(listener, feedFile, settings, false,
                        Long.valueOf(isTradingEnabled() ? Math.min(to.longValue(), provider.getCurrentTime()) : to.longValue()));
            } catch (BookmapStateException e2) {
                JOptionPane.showMessageDialog(null, "Export encountered error: \n" + e2.getClass() + " (more info in logs)\n"
                        + "This is OK if happened when closing/changing workspace\n", "Export error", JOptionPane.ERROR_MESSAGE);
                Log.error("Export encountered error: " + e2);
            }
            // When recording does not continue, the current feed writer is finished at the end of
            // what was exported and no new file is opened; the orders writer is passed as the old
            // one.
            feedTree.finishExport();
            // With continueRecording, recording resumes into the file writeFeedRange rotated to.
            if (settings.continueRecording) {
                firstRecordingStarted = true;
                recorder.setRecording(true);
            } else {
                try {
                    RecordingInfo oldFeedWriter = feedWriter;
                    feedWriter = null;
                    recorder.startFile(end, null, oldFeedWriter, null, null, ordersWriter, null);
                } catch (IOException e) {
                    Log.error("Error when finishing export: " + e);
                }
            }
            recorder.sendUserMessage(new BlockEventsMessage(false, new CountDownLatch(0)));
            onExportFinished();
            listener.close();
            Log.info("Export feed finished");
        }).start();
    }

    /**
     * Decides whether an event belongs to the export. A null list accepts everything; an
     * instrument-added event is matched by its own alias, and any other event by its tree alias,
     * with the global tree alias always accepted.
     */
    boolean matchesExportFilter(String alias, Event e, List<String> aliases) {
        if (aliases == null) {
            return true;
        } else if (e instanceof InstrumentAddedEvent) {
            return aliases.contains(((InstrumentAddedEvent) e).alias);
        } else {
            return aliases.contains(alias) || "TREE.GLOBAL".equals(alias);
        }
    }

    /**
     * Opens the orders export dialog rooted at the feed directory; the chosen parameters and file
     * go to runOrdersExport.
     */
    @Override
    public void resume() {
        if (getFeedDirectory() == null) {
            Log.warn("Export orders called with no feed directory provided");
            return;
        }
        ExportOrdersDialog.ExportHandler callbacks = new ExportOrdersDialog.ExportHandler() {

            @Override
            public void export(ExportOrdersDialog.ExportOrdersParams params, FeedExportDialog.ExportListener listener, File file) {
                runOrdersExport(params, listener, file);
            }
        };
        ExportOrdersDialog dialog = new ExportOrdersDialog(host.getFrame(), callbacks, getFeedDirectory().toString(),
                SettingsManager.getInstance().getGeneralSettings().getOrdersExportSettings());
        dialog.setVisible(true);
    }

    /**
     * Writes orders on a named thread. In replay the source is tagged with the replay alias. The
     * binary format also fills a RecordingInfo so writeOrdersTo can set its end time; the
     * plain-text format has none.
     */
    private void runOrdersExport(ExportOrdersDialog.ExportOrdersParams exportParams, FeedExportDialog.ExportListener listener, File file) {
        if (recorder == null) {
            Log.info("Aborting orders export: Recorded not ready");
            listener.close();
            return;
        }
        if (file == null) {
            Log.info("Aborting orders export: File null");
            listener.close();
            return;
        }
        Utils.newNamedThread(() -> {
            Log.info("Export orders " + exportParams + " to file " + file.getAbsolutePath());
            String source = null;
            if (!isTradingEnabled()) {
                source = "Replay:" + getAlias();
            }
            try {
                RecordingInfo info = null;
                Object writer;
                switch (exportParams.format) {
                    case BOOKMAP:
                        info = new RecordingInfo();
                        writer = recorder.writeOrders(file, info, source);
                        break;
                    case PLAINTEXT:
                        writer = recorder.writeOrders(file);
                        break;
                    default:
                        throw new IllegalArgumentException("Unknown export orders format: " + exportParams.format);
                }
                // writeOrdersTo closes the writer when it is done; a failed write closes it here.
                try (Closeable closing = (Closeable) writer) {
                    writeOrdersTo(writer, info);
                }
            } catch (IOException e) {
                // IO errors are only logged; the listener is closed either way.
                Log.error("Error when exporting orders: " + e);
            }
            listener.close();
            Log.info("Export orders finished");
        }, "Orders Export").start();
    }

    /**
     * Drains the event tree into the recorder until the listener cancels, the tree runs out, or
     * the end time is passed. Returns the end of what it wrote: to, or without a fixed end the
     * time of the last record written; null when it wrote none.
     */
    private Long writeFeedRange(FeedExportDialog.ExportListener listener, File feedFile,
                                FeedExportDialog.ExportSettings settings, boolean closing, Long to)
            throws BookmapStateException {
        // Instrument-added and value events seen before the first market event are held here and
        // later written with that event's time, so the file opens with snapshots; once the file
        // has started they are written at once.
        Set<Event> pendingEvents = new LinkedHashSet<>();
        boolean started = false;
        // rotated records whether the recorder already writes to feedFile; the first written
        // market event switches it at that event's own time.
        boolean rotated = false;
        Long last = null;
        while (!listener.isCancelled()) {
            EventSource.EventTreeEntry entry = feedTree.pollNext(false);
            Event event = entry == null ? null : entry.event;
            String alias = entry == null ? null : entry.alias;
            if (entry == null || event == null) {
                Log.info("Feed export finished");
                break;
            }
            // An event past the bound ends the loop; an event exactly at the bound is still
            // written.
            if (to != null && event.time > to) {
                Log.info("Feed export: time threshold (" + event.time + " " + to + ")");
                break;
            }
            if (!matchesExportFilter(alias, event, settings.aliases)) {
                continue;
            }
            switch (event.eventType) {
                case INSTRUMENT_ADDED_EVENT: {
                    InstrumentAddedEvent added = (InstrumentAddedEvent) event;
                    // After the file has started, an instrument that appears is written at once
                    // with a book snapshot taken from the tree.
                    if (started) {
                        writeSnapshot(added.time, added);
                    } else {
                        pendingEvents.add(added);
                    }
                    break;
                }
                case DEPTH: {
                    // Each market event type follows the same steps: rotate to the export file at
                    // this event's time if not done yet, mark the file started, flush held events
                    // at this time, then write the event.
                    rotated = rotateFeedIfNeeded(rotated, feedFile, event.time);
                    started = true;
                    flushPendingEvents(event.time, pendingEvents);
                    DepthEvent depth = (DepthEvent) event;
                    recorder.writeDepth(event.time, alias, depth.isBid, depth.price, depth.size);
                    break;
                }
                case MBO_SEND: {
                    rotated = rotateFeedIfNeeded(rotated, feedFile, event.time);
                    started = true;
                    flushPendingEvents(event.time, pendingEvents);
                    MboSendEvent send = (MboSendEvent) event;
                    recorder.writeMboSend(event.time, alias, send.orderId, send.isBid, send.price, send.size);
                    break;
                }
                case MBO_REPLACE: {
                    rotated = rotateFeedIfNeeded(rotated, feedFile, event.time);
                    started = true;
                    flushPendingEvents(event.time, pendingEvents);
                    MboReplaceEvent replace = (MboReplaceEvent) event;
                    recorder.writeMboReplace(event.time, alias, replace.orderId, replace.price, replace.size);
                    break;
                }
                case MBO_CANCEL: {
                    rotated = rotateFeedIfNeeded(rotated, feedFile, event.time);
                    started = true;
                    flushPendingEvents(event.time, pendingEvents);
                    MboCancelEvent cancel = (MboCancelEvent) event;
                    recorder.writeMboCancel(event.time, alias, cancel.orderId);
                    break;
                }
                case TRADE: {
                    rotated = rotateFeedIfNeeded(rotated, feedFile, event.time);
                    started = true;
                    flushPendingEvents(event.time, pendingEvents);
                    TradeEvent trade = (TradeEvent) event;
                    // Trades are rebuilt with the first TradeInfo flag false and the aggressor
                    // side, execution start and end flags and both order ids copied from the tree
                    // event.
                    recorder.writeTrade(event.time, alias, trade.price, trade.size,
                            new TradeInfo(false, trade.isBidAggressor, trade.isExecutionStart, trade.isExecutionEnd,
                                    trade.aggressorOrderId, trade.passiveOrderId));
                    break;
                }
                case OHLC: {
                    rotated = rotateFeedIfNeeded(rotated, feedFile, event.time);
                    started = true;
                    flushPendingEvents(event.time, pendingEvents);
                    OhlcEvent ohlc = (OhlcEvent) event;
                    recorder.writeOhlc(event.time, alias, ohlc.low, ohlc.close, ohlc.open, ohlc.high);
                    break;
                }
                case VALUE: {
                    ValueEvent valueEvent = (ValueEvent) event;
                    if (started) {
                        writeCustomEvent(valueEvent.time, valueEvent);
                    } else {
                        pendingEvents.add(event);
                    }
                    break;
                }
                case EXECUTION: {
                    rotated = rotateFeedIfNeeded(rotated, feedFile, event.time);
                    started = true;
                    flushPendingEvents(event.time, pendingEvents);
                    FeedExecutionEvent execution = (FeedExecutionEvent) event;
                    recorder.writeExecution(event.time, alias, execution.orderId, execution.price, execution.size);
                    break;
                }
                // Other event types are skipped and do not advance last.
                default:
                    continue;
            }
            // Only the types written above get here; held ones count once the file has started.
            if (started) {
                last = event.time;
            }
        }
        // When recording continues and the export was not cancelled, the recorder is switched to
        // feedFile now if no market event did it, so recording resumes into that file.
        if (!listener.isCancelled() && settings.continueRecording) {
            rotateFeedIfNeeded(rotated, feedFile, provider.getCurrentTime());
        }
        // Events still held, as in an export with no market events, are written at the resolved
        // end time.
        flushPendingEvents(resolveExportEnd(settings), pendingEvents);
        // With to 5,000 and last 4,900 this returns 5,000; with an open bound (null or
        // Long.MAX_VALUE) it returns 4,900; with nothing written it returns null.
        return last == null || to == null || to == Long.MAX_VALUE ? last : to;
    }

    /**
     * Switches the recorder to feedFile at the given time only when not yet rotated, leaving the
     * orders file as it is, and returns true so callers can store it as the new flag.
     */
    private boolean rotateFeedIfNeeded(boolean rotated, File feedFile, long time) {
        if (!rotated) {
            switchFeedFiles(Long.valueOf(time), feedFile, null);
        }
        return true;
    }

    /**
     * Writes held events in arrival order, all at the given time, then empties the set. Matching
     * is by exact class; an object of any other class is cleared without being written.
     */
    private void flushPendingEvents(long time, Set<Event> pendingEvents) {
        for (Event e : pendingEvents) {
            if (((Object) e).getClass() == InstrumentAddedEvent.class) {
                writeSnapshot(time, (InstrumentAddedEvent) e);
            } else if (((Object) e).getClass() == ValueEvent.class) {
                writeCustomEvent(time, (ValueEvent) e);
            }
        }
        pendingEvents.clear();
    }

    /**
     * Lets the value serialize itself; each named command it emits is written as a custom record
     * at the given time, while text messages and the end signal are ignored.
     */
    private void writeCustomEvent(long time, ValueEvent e) {
        e.value.write(new SourceListener() {

            @Override
            public void onCommand(String name, byte[] data) {
                recorder.writeCustom(time, name, data);
            }

            @Override
            public void onMessage(String text) {
            }

            public void onEnd() {
            }
        });
    }

    /**
     * Writes an instrument definition followed by its book read from the tree one nanosecond
     * before time: every ask level, every bid level, then every resting order as a send. Reading
     * at time - 1 gives the book before any event stamped exactly at time, which the export writes
     * after.
     */
    private void writeSnapshot(long time, InstrumentAddedEvent instrEvent) {
        String alias = instrEvent.alias;
        recorder.writeInstrument(time, alias, instrEvent.instrumentInfo);
        AggregationEventsBundle bundle = feedTree.queryAt(alias, time - 1L);
        DepthAggregationEvent depth = bundle.depthAggregation;
        for (Map.Entry entry : (Set<Map.Entry>) (Set) depth.asksMap.entrySet()) {
            recorder.writeDepth(time, alias, false, ((Integer) entry.getKey()).intValue(), ((Integer) entry.getValue()).intValue());
        }
        for (Map.Entry entry : (Set<Map.Entry>) (Set) depth.bidsMap.entrySet()) {
            recorder.writeDepth(time, alias, true, ((Integer) entry.getKey()).intValue(), ((Integer) entry.getValue()).intValue());
        }
        // A snapshot may hold orders only as new orders; any pending modification is treated as an
        // error and aborts the export.
        if (bundle.mboAggregation.updates.size() > 0) {
            throw new IllegalStateException("Snapshot can not contain non-empty orders modification list, but it contains " +
                    bundle.mboAggregation.updates.size() + " records");
        }
        for (Map.Entry entry : (Set<Map.Entry>) (Set) bundle.mboAggregation.newOrders.entrySet()) {
            String id = (String) entry.getKey();
            MboAggregationEvent.Order order = (MboAggregationEvent.Order) entry.getValue();
            recorder.writeMboSend(time, alias, id, order.isBid, order.price, order.size);
        }
    }

    /**
     * Collects the order updates and executions stored in the tree for each instrument up to now,
     * from both kinds of order query, restamps events that carry their own time, sorts them and
     * writes them in the chosen format. The binary writer takes every record; the text writer
     * follows each id so that a new order, updates, one cancel and one fill come out in a
     * consistent order. The writer is closed here, and the info is finished with the last event
     * time when there is one.
     */
    private void writeOrdersTo(Object format, RecordingInfo info) throws IOException {
        long to = getCurrentTime();
        List<Event> events = new ArrayList<>();
        List<Event> eventsToWrite = new ArrayList<>();
        for (InstrumentTracker instrument : instruments.values()) {
            ExecutionsPnlBundle orderBundle = (ExecutionsPnlBundle) feedTree.queryAt(new DataRequest(instrument.account, false, DataRequest.RequestType.ORDER), to);
            PnlExecutionsBundle executionBundle = (PnlExecutionsBundle) feedTree.queryAt(new DataRequest(instrument.account, true, DataRequest.RequestType.ORDER), to);
            if (orderBundle != null && orderBundle.executionsAggregation != null) {
                for (Event e : (List<Event>) (List) orderBundle.executionsAggregation.orderUpdates) {
                    events.add(e);
                }
            }
            if (executionBundle != null && executionBundle.executionsAggregation != null) {
                for (Event e : (List<Event>) (List) executionBundle.executionsAggregation.orderUpdates) {
                    events.add(e);
                }
            }
        }
        for (Event e : events) {
            if (e instanceof OrderUpdatedEvent) {
                OrderInfoUpdate update = ((OrderUpdatedEvent) e).orderInfoUpdate;
                // Updates that carry their own time are rewrapped so the event is stamped with
                // that time instead of the tree time; executions get the same treatment below.
                if (update instanceof OrderUpdateEvent) {
                    eventsToWrite.add(new OrderUpdatedEvent(((OrderUpdateEvent) update).getTime(), update, update.instrumentAlias));
                } else {
                    eventsToWrite.add(e);
                }
            } else if (e instanceof OrderExecutedEvent) {
                OrderExecutedEvent ev = (OrderExecutedEvent) e;
                ExecutionInfo execution = ev.executionInfo;
                if (execution instanceof ExecutionEvent) {
                    eventsToWrite.add(new OrderExecutedEvent(((ExecutionEvent) execution).getTime(), execution, ev.alias));
                } else {
                    eventsToWrite.add(e);
                }
            }
        }
        // Sorts by event time; Collections.sort is stable, so events with equal times keep their
        // collected order.
        Collections.sort(eventsToWrite, new Comparator() {

            public int compareTimes(Event o1, Event o2) {
                return new Long(o1.time).compareTo(Long.valueOf(o2.time));
            }

            @Override
            public int compare(Object o1, Object o2) {
                return compareTimes((Event) o1, (Event) o2);
            }
        });
        // The recording end is the time of the last event after sorting, or null with no events.
        Long recordingEnd = eventsToWrite.size() > 0 ? Long.valueOf(CollectionUtils.getLast(eventsToWrite).time) : null;
        if (format instanceof RecordWriter) {
            RecordWriter writer = (RecordWriter) format;
            for (Event e : eventsToWrite) {
                if (e instanceof OrderUpdatedEvent) {
                    writer.writeShort(RecordType.ORDER_UPDATE.code);
                    writer.writeLong(e.time);
                    writer.writeOrderUpdate(((OrderUpdatedEvent) e).orderInfoUpdate);
                } else if (e instanceof OrderExecutedEvent) {
                    writer.writeShort(RecordType.EXECUTION.code);
                    writer.writeLong(e.time);
                    writer.writeExecution(((OrderExecutedEvent) e).executionInfo);
                } else {
                    throw new IllegalArgumentException("Can't write " + e);
                }
            }
            writer.close();
        } else if (format instanceof OrdersFileWriter) {
            OrdersFileWriter writer = (OrdersFileWriter) format;
            Set<String> startedOrderIds = new HashSet<>();
            Set<String> cancelledOrderIds = new HashSet<>();
            Set<String> filledOrderIds = new HashSet<>();
            for (Event e : eventsToWrite) {
                if (e instanceof OrderUpdatedEvent) {
                    OrderUpdatedEvent ev = (OrderUpdatedEvent) e;
                    OrderInfoUpdate orderInfoUpdate = ev.orderInfoUpdate;
                    String id = orderInfoUpdate.orderId;
                    switch (orderInfoUpdate.status) {
                        // The first WORKING update for an id writes a new order and later ones
                        // write updates; after a cancel, further updates are refused with a
                        // warning.
                        case WORKING:
                            if (cancelledOrderIds.contains(id)) {
                                Log.warn("Exporting orders error: id " + id + " already cancelled, " + "can't update with status " + orderInfoUpdate.status);
                            } else if (startedOrderIds.contains(id)) {
                                writer.writeUpdate(e.time, id, orderInfoUpdate.limitPrice, orderInfoUpdate.stopPrice, orderInfoUpdate.stopTriggered, orderInfoUpdate.unfilled);
                            } else {
                                startedOrderIds.add(id);
                                writer.writeNew(e.time, id, ev.alias, orderInfoUpdate.isBuy, orderInfoUpdate.limitPrice, orderInfoUpdate.stopPrice, orderInfoUpdate.stopTriggered, orderInfoUpdate.unfilled);
                            }
                            break;
                        // Cancelled and rejected are both written as a cancel, once per id.
                        case CANCELLED:
                        case REJECTED:
                            if (!cancelledOrderIds.contains(id)) {
                                cancelledOrderIds.add(id);
                                writer.writeCancelled(e.time, id);
                            }
                            break;
                        // A fill is written once per id, and only for an order already written as
                        // new.
                        case FILLED:
                            if (cancelledOrderIds.contains(id)) {
                                Log.warn("Exporting orders error: id " + id + " already cancelled, " + "can't update with status " + orderInfoUpdate.status);
                            } else if (!filledOrderIds.contains(id)) {
                                if (startedOrderIds.contains(id)) {
                                    filledOrderIds.add(id);
                                    writer.writeFilled(e.time, id);
                                } else {
                                    Log.warn("Exporting orders error: od " + id + " is filled, but is not working yet");
                                }
                            }
                            break;
                        default:
                            break;
                    }
                } else if (e instanceof OrderExecutedEvent) {
                    OrderExecutedEvent eve = (OrderExecutedEvent) e;
                    ExecutionInfo exec = eve.executionInfo;
                    writer.writeExecution(e.time, exec.orderId, exec.price, exec.size);
                } else {
                    throw new IllegalArgumentException("Can't write " + e);
                }
            }
            writer.close();
        } else {
            throw new IllegalStateException("Can't write to " + format.getClass());
        }
        // The info is finished only when there was at least one event and the binary export
        // supplied it.
        if (recordingEnd != null && info != null) {
            info.setEndTime(recordingEnd);
            info.close();
        }
    }

    /**
     * Loader whose error handler sets the replay startup action to none before rethrowing the
     * error as unchecked.
     */
    protected OrdersLoader createOrdersLoader() {
        return new OrdersLoader(e -> {
            SettingsManager.getInstance().getGeneralSettings().getReplaySettings().setStartupAction(ReplaySettings.StartupAction.NONE);
            throw new RuntimeException(e);
        });
    }

    /**
     * In live mode the orders loader is created on first use by loading the file with errors
     * ignored; a failed load only prints the trace and leaves the loader null, which then ends in
     * the exception at the bottom. The adapter collects updates and executions for known
     * instruments plus history records into events as (time, object) pairs; with isReady the
     * orders are sent to the provider, otherwise they are imported or loaded.
     */
    private void loadOrdersFile(File file, LoadOrdersDialog.LoadMode LoadMode, boolean clear, Thread thread) {
        Log.info("Loading order from file " + file + ", mode = " + LoadMode + ", clear = " + clear);
        if (isTradingEnabled() && ordersLoader == null) {
            try {
                ReplayLoadProgress progress = new ReplayLoadProgress();
                progress.setIgnoreErrors(true);
                OrdersLoader loader = createOrdersLoader();
                loader.load(file, null, true, progress);
                ordersLoader = loader;
            } catch (IOException | ReplayLoadException e) {
                e.printStackTrace();
            }
        }
        if (ordersLoader != null) {
            final List<MutablePair<Long, Object>> events = new ArrayList<>();
            Layer1ApiAdapter adapter = new Layer1ApiAdapter() {

                // Remembers the alias of each accepted order so its executions can be matched; an
                // execution for an order not seen first is dropped with a warning.
                private Map<String, String> orderAliases = new HashMap<>();

                public void onOrderUpdated(OrderInfoUpdate orderUpdate) {
                    if (orderUpdate instanceof OrderUpdateEvent) {
                        if (instruments.containsKey(orderUpdate.instrumentAlias)) {
                            orderAliases.put(orderUpdate.orderId, orderUpdate.instrumentAlias);
                            OrderUpdateEvent upd = (OrderUpdateEvent) orderUpdate;
                            events.add(new MutablePair(Long.valueOf(upd.getTime()), upd));
                        } else {
                            Log.info("Loading orders: order id " + orderUpdate.orderId + ": alias " + orderUpdate.instrumentAlias
                                    + " not present");
                        }
                    }
                }

                public void onOrderExecuted(ExecutionInfo executionInfo) {
                    if (executionInfo instanceof ExecutionEvent) {
                        ExecutionEvent ex = (ExecutionEvent) executionInfo;
                        String alias = orderAliases.get(executionInfo.orderId);
                        if (alias == null) {
                            Log.warn("Loading orders: execution id " + executionInfo.orderId + " not recognized!");
                            return;
                        }
                        if (instruments.containsKey(alias)) {
                            events.add(new MutablePair(Long.valueOf(ex.getTime()), ex));
                        } else {
                            Log.info("Loading orders: execution id " + executionInfo.orderId + ": alias " + alias + " not present");
                        }
                    }
                }

                public void onUserMessage(Object data) {
                    if (data instanceof OrderHistoryRecord) {
                        OrderHistoryRecord record = (OrderHistoryRecord) data;
                        events.add(new MutablePair(Long.valueOf(record.getTime()), record));
                    }
                }
            };
            if (isReady()) {
                applyLoadedOrders(file, thread, events, adapter);
            } else {
                loadOrdersWithMode(file, LoadMode, clear, thread, events, adapter);
            }
            Log.info("Loading orders finished");
            refreshAllCharts();
        } else {
            throw new IllegalStateException("Reader or broker sim is not ready when loading orders");
        }
    }

    /**
     * Reads the file's source into events and, when it differs from this platform, asks for
     * confirmation with a warning that names custom-created orders separately. It then re-sends
     * each order still working at the end of the file as a new simple order, and replays the
     * updates and executions onto the chart's order trackers.
     */
    private void applyLoadedOrders(File file, Thread thread, final List<MutablePair<Long, Object>> events, Layer1ApiListener listener) {
        String src = ordersLoader.readSource(false, getCurrentTime(), file, null, listener);
        if (!getAlias().equals(src)) {
            String Message = "source.custom orders".equals(src) ?
                    "<html><b>WARNING!</b> You are loading <b>CUSTOM CREATED ORDERS</b> to <b>REAL TRADING</b> on platform <b>" + getAlias() + "</b>!<br>"
                            + "<b>THIS MAY RESULT IN INCORRECT ORDERS TRADED!!!</b></html>"
                    : "<html><b>WARNING! </b> You are loading orders from platform <b>" + (src == null ? "UNKNOWN" : src) + "</b> to platform <b>"
                    + getAlias() + "</b>!<br>"
                    + "<b>THIS MAY RESULT IN INCORRECT ORDERS TRADED!!!</b></html>";
            if (JOptionPane.showConfirmDialog(host.getFrame(), Message, "Platforms are different. Continue?",
                    JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE) != JOptionPane.YES_OPTION) {
                Log.info("Aborting orders import");
                return;
            }
        }
        // Each working order is sent again with its remaining size, duration and prices, and its
        // new client id is mapped to the old order id so onOrderUpdated can link the two. The
        // map's monitor is held for the whole loop, so an onOrderUpdated on another thread waits
        // until every order is registered.
        Map<String, OrderInfoUpdate> markerWorkingOrders = extractWorkingOrders(events);
        synchronized (clientIdToOrderId) {
            for (OrderInfoUpdate u : markerWorkingOrders.values()) {
                SimpleOrderSendParameters parameters = new SimpleOrderSendParameters(u.instrumentAlias,
                        u.isBuy, u.unfilled, u.duration, u.limitPrice, u.stopPrice);
                clientIdToOrderId.put(parameters.clientId, u.orderId);
                // Orders for instruments not currently subscribed are mapped but not sent.
                if (getInstrument(u.instrumentAlias) != null) {
                    sendSimpleOrder(parameters);
                }
            }
        }
        // An interrupted loading thread stops here, after the orders were sent but before the
        // chart trackers are filled.
        if (thread.isInterrupted()) {
            return;
        }
        Map<String, String> activeOrderInstruments = new HashMap<>();
        for (MutablePair<Long, Object> r : events) {
            Object rp = r.second;
            if (rp instanceof OrderUpdateEvent) {
                OrderUpdateEvent ou = (OrderUpdateEvent) rp;
                activeOrderInstruments.put(ou.orderId, ou.instrumentAlias);
                // A loaded id gets the next chart number from dataHolder the first time it is seen
                // and keeps it for later updates.
                if (!orderNumbers.containsKey(ou.orderId)) {
                    orderNumbers.put(ou.orderId, dataHolder.nextId());
                }
                InstrumentTracker instrument = getInstrument(ou.instrumentAlias);
                if (instrument != null && orderNumbers.containsKey(ou.orderId)) {
                    InstrumentTracker.OrderIdMap map = instrument.getOrderIdMap();
                    if (map != null) {
                        int id = orderNumbers.get(ou.orderId).intValue();
                        Utils.OrderTracker orderLifecycleTracker = map.get(id);
                        // The first update of an order creates its tracker at the resolved price;
                        // later ones record a replace and copy the stop-triggered flag.
                        if (orderLifecycleTracker == null) {
                            map.add(new Utils.OrderTracker(id, ou.getTime(), ou.isBuy, Utils.resolveOrderPrice(ou.type, ou.stopPrice, ou.limitPrice, ou.stopTriggered),
                                    ou.unfilled, ou.type), id);
                        } else {
                            orderLifecycleTracker.onReplace(ou.getTime(), Utils.resolveOrderPrice(ou.type, ou.stopPrice, ou.limitPrice, ou.stopTriggered), ou.unfilled);
                            orderLifecycleTracker.setAcknowledged(ou.stopTriggered);
                        }
                    }
                }
            } else if (rp instanceof ExecutionEvent) {
                // An execution counts only for an order whose update came earlier in the list.
                ExecutionEvent e = (ExecutionEvent) rp;
                String alias = activeOrderInstruments.get(e.orderId);
                if (alias != null) {
                    InstrumentTracker instrument = getInstrument(alias);
                    if (instrument != null && orderNumbers.containsKey(e.orderId)) {
                        InstrumentTracker.OrderIdMap map = instrument.getOrderIdMap();
                        if (map != null) {
                            Utils.OrderTracker orderLifecycleTracker = map.get(orderNumbers.get(e.orderId).intValue());
                            if (orderLifecycleTracker != null) {
                                orderLifecycleTracker.onExecution(e.getTime(), e.price, e.size);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Copies an update with l: put before its order and client ids, so order 42 becomes l:42 and
     * the copy cannot take the original's ids. The time is the update's own when it carries one,
     * else the event's.
     */
    private OrderUpdateEvent toLocalOrderUpdate(OrderUpdatedEvent ev) {
        OrderInfoUpdate orderInfoUpdate = ev.orderInfoUpdate;
        OrderInfoUpdate info = orderInfoUpdate.toBuilder()
                .setOrderId("l:" + orderInfoUpdate.orderId)
                .setClientId("l:" + orderInfoUpdate.clientId).build();
        long time = ev.time;
        if (orderInfoUpdate instanceof OrderUpdateEvent) {
            time = ((OrderUpdateEvent) orderInfoUpdate).getTime();
        }
        return new OrderUpdateEvent(info, time);
    }

    /**
     * Same as toLocalOrderUpdate for executions: execution and order ids get the l: prefix, and
     * the time comes from the execution when it carries one.
     */
    private ExecutionEvent toLocalExecution(OrderExecutedEvent ev) {
        ExecutionInfo executionInfo = ev.executionInfo;
        ExecutionInfo exec = executionInfo.toBuilder()
                .setExecutionId("l:" + executionInfo.executionId)
                .setOrderId("l:" + executionInfo.orderId).build();
        long time = ev.time;
        if (executionInfo instanceof ExecutionEvent) {
            time = ((ExecutionEvent) executionInfo).getTime();
        }
        return new ExecutionEvent(exec, time);
    }

    /**
     * Builds the list replayed into the recorder: l:-prefixed copies of the orders working at
     * from, the file's records when a file is given, all marked not live and historical, plus the
     * trade records, sorted by time. After the flags reset and context message it sends that list,
     * then the live order history up to the loader's current time, and finally a seek.
     */
    private void importOrdersLocal(File file, Thread thread, final List<MutablePair<Long, Object>> events, long from, Layer1ApiListener listener,
                                   boolean checkRisk) {
        collectWorkingOrderEvents(events, from);
        if (file != null) {
            ordersLoader.readSource(false, from, file, null, listener);
        }
        setOrdersLiveFlag(events, false);
        setOrdersHistoricalFlag(events, true);
        collectTradeEvents(events, from, false);
        sortByTime(events);
        // When interrupted, charts are told the load ended without anything being sent to the
        // recorder.
        if (thread.isInterrupted()) {
            Log.info("Interrupted");
            notifyChartsOfNotes(!checkRisk);
            return;
        }
        feedTree.setLoading(false, true);
        recorder.onUserMessage(new ResetFlags(false, true));
        setContext(new PainterSettings(instruments, dataHolder));
        events.forEach(e -> recorder.onUserMessage(e.second));
        List<MutablePair<Long, Object>> bothTimes = new ArrayList<>();
        collectOrderHistory(bothTimes, ordersLoader.getCurrentTime());
        setOrdersLiveFlag(bothTimes, true);
        sortByTime(bothTimes);
        bothTimes.forEach(e -> recorder.onUserMessage(e.second));
        // The seek moves playback one nanosecond past the load point, so from 1,000 seeks to
        // 1,001.
        recorder.onUserMessage(new SeekMessage(from + 1L));
    }

    private void loadOrdersWithMode(File file, LoadOrdersDialog.LoadMode LoadMode, boolean clear, Thread thread,
                                    final List<MutablePair<Long, Object>> events, Layer1ApiListener listener) {
        // Outside trading, checkRisk is set from isStarted() before stop(); it later decides
        // whether data is cleared.
        boolean checkRisk = false;
        // In replay the loader is paused and resumed, and the replay is stopped before order data
        // is changed.
        if (!isTradingEnabled()) {
            ordersLoader.pause();
            ordersLoader.resume();
            checkRisk = isStarted();
            stop();
        }
        if (clear) {
            feedTree.setLoading(true, true);
        }
        // Order state is wiped on this chart and the recorder is told orders are being loaded,
        // before any loaded event is sent.
        resetOrderState();
        recorder.onUserMessage(new OrdersStateMessage(true));
        long from = getCurrentTime();
        // IMPORT replays the file as historical orders at the current time. LOAD first loads the
        // file into the loader along with the live history and trade records, pushes them into it,
        // seeks the loader and the replay past their points, and then imports the orders working
        // at from on top.
        switch (LoadMode) {
            case IMPORT:
                importOrdersLocal(file, thread, events, from, listener, checkRisk);
                break;
            case LOAD:
                collectOrderHistory(events, ordersLoader.getCurrentTime());
                ordersLoader.load(true, file, null, listener);
                setOrdersLiveFlag(events, true);
                setOrdersHistoricalFlag(events, true);
                collectTradeEvents(events, ordersLoader.getCurrentTime(), true);
                sortByTime(events);
                if (thread.isInterrupted()) {
                    notifyChartsOfNotes(!checkRisk);
                    return;
                }
                feedTree.setLoading(true, false);
                ordersLoader.onUserMessage(new ResetFlags(true, false));
                for (MutablePair<Long, Object> r : events) {
                    Object rp = r.second;
                    if (rp instanceof TradeRecordMessage) {
                        ordersLoader.onUserMessage(rp);
                    } else if (rp instanceof OrderUpdateEvent) {
                        ordersLoader.addOrderUpdate((OrderUpdateEvent) rp);
                    } else if (rp instanceof ExecutionEvent) {
                        ordersLoader.addExecution((ExecutionEvent) rp);
                    } else if (rp instanceof OrderHistoryRecord) {
                        ordersLoader.onUserMessage(rp);
                    }
                }
                // The loader seeks one nanosecond past its own current time, so 2,000 becomes
                // 2,001, while the replay seeks to from + 1.
                ordersLoader.onUserMessage(new SeekMessage(ordersLoader.getCurrentTime() + 1L));
                loadController.broadcastAdminMessage(new SeekMessage(from + 1L));
                // events is emptied so importOrdersLocal can refill it; the null file keeps it
                // from reading the file a second time.
                events.clear();
                importOrdersLocal(null, thread, events, from, listener, checkRisk);
                loadController.rewindToCurrent();
                break;
            default:
                throw new IllegalArgumentException("Unknown orders load mode: " + LoadMode);
        }
        Log.info("Will unpause");
        notifyChartsOfNotes(!checkRisk);
    }

    /**
     * For each instrument, reads the order bundle without history at time to and turns its updates
     * and executions into l:-prefixed copies stamped with their own times.
     */
    private void collectWorkingOrderEvents(final List<MutablePair<Long, Object>> events, long to) {
        for (InstrumentTracker instrument : instruments.values()) {
            ExecutionsPnlBundle orderBundle = (ExecutionsPnlBundle) feedTree.queryAt(new DataRequest(instrument.account, false, DataRequest.RequestType.ORDER), to);
            if (orderBundle != null && orderBundle.executionsAggregation != null) {
                for (Event e : (List<Event>) (List) orderBundle.executionsAggregation.orderUpdates) {
                    if (e instanceof OrderUpdatedEvent) {
                        OrderUpdateEvent ou = toLocalOrderUpdate((OrderUpdatedEvent) e);
                        events.add(new MutablePair(Long.valueOf(ou.getTime()), ou));
                    } else if (e instanceof OrderExecutedEvent) {
                        ExecutionEvent execution = toLocalExecution((OrderExecutedEvent) e);
                        events.add(new MutablePair(Long.valueOf(execution.getTime()), execution));
                    }
                }
            }
        }
    }

    /**
     * Gathers each instrument's full order history from 0 to to: updates and executions as they
     * are, and value events as history records with their name, data and time.
     */
    private void collectOrderHistory(final List<MutablePair<Long, Object>> events, long to) {
        for (InstrumentTracker instrument : instruments.values()) {
            for (Event e : feedTree
                    .queryRange(new DataRequest(instrument.account, true, DataRequest.RequestType.ORDER), 0L, to, to)) {
                if (e instanceof OrderUpdatedEvent) {
                    OrderInfoUpdate orderInfoUpdate = ((OrderUpdatedEvent) e).orderInfoUpdate;
                    events.add(new MutablePair(Long.valueOf(e.time), orderInfoUpdate));
                } else if (e instanceof OrderExecutedEvent) {
                    OrderExecutedEvent ex = (OrderExecutedEvent) e;
                    ExecutionInfo executionInfo = ex.executionInfo;
                    events.add(new MutablePair(Long.valueOf(e.time), executionInfo));
                } else if (e instanceof ValueEvent) {
                    ValueEvent valueEvent = (ValueEvent) e;
                    events.add(new MutablePair(Long.valueOf(e.time), new OrderHistoryRecord(valueEvent.value.name, valueEvent.value.getData(), e.time)));
                }
            }
        }
    }

    /**
     * Ends an orders load. In replay it tells the replay that orders are no longer loading, clears
     * data when the flag is true and closes the loader; in live mode it sends the end message
     * through the provider. Callers pass the negation of the started flag, so data is cleared only
     * when the replay was not started before the load.
     */
    private void notifyChartsOfNotes(boolean checkRisk) {
        if (!isTradingEnabled()) {
            loadController.broadcastAdminMessage(new OrdersStateMessage(false));
            if (checkRisk) {
                clearData();
            }
            ordersLoader.close();
        } else {
            setContext(new OrdersStateMessage(false));
        }
    }

    /**
     * Sorts pairs by time; the sort is stable, so entries with equal times keep the order in which
     * they were collected.
     */
    private void sortByTime(final List<MutablePair<Long, Object>> events) {
        Collections.sort(events, new Comparator() {

            public int compareTimes(MutablePair<Long, Object> o1, MutablePair<Long, Object> o2) {
                return o1.first.compareTo(o2.first);
            }

            @Override
            public int compare(Object o1, Object o2) {
                return compareTimes((MutablePair) o1, (MutablePair) o2);
            }
        });
    }

    /**
     * Adds one trade record per price event in each instrument's volume profile at time to, tagged
     * with the instrument and the live flag.
     */
    private void collectTradeEvents(final List<MutablePair<Long, Object>> events, long to, boolean live) {
        for (InstrumentTracker instrument : instruments.values()) {
            VolumeProfileBundle profile = (VolumeProfileBundle) feedTree
                    .queryAt(new DataRequest(instrument.account, true, DataRequest.RequestType.TRADE), to);
            if (profile != null && profile.volumeProfile != null) {
                for (PriceEvent priceEvent : profile.volumeProfile.prices) {
                    events.add(new MutablePair(Long.valueOf(priceEvent.time), new TradeRecordMessage(priceEvent.time, instrument.account, priceEvent.price, live)));
                }
            }
        }
    }

    /**
     * Finds orders still working after the last update in the list: an id is active while its
     * latest update is WORKING with unfilled above zero, and any other update removes it. events
     * is cut down in place to the updates and executions of those orders, and the returned map
     * holds each one's last update. Updates WORKING(5) then WORKING(3) keep the order with the
     * second; WORKING(5) then FILLED drop it.
     */
    private Map<String, OrderInfoUpdate> extractWorkingOrders(final List<MutablePair<Long, Object>> events) {
        Set<String> activeOrderIds = new HashSet<>();
        Map<String, OrderInfoUpdate> markerWorkingOrders = new HashMap<>();
        for (MutablePair<Long, Object> r : events) {
            if (r.second instanceof OrderInfoUpdate) {
                OrderInfoUpdate orderInfoUpdate = (OrderInfoUpdate) r.second;
                if (orderInfoUpdate.unfilled > 0 && orderInfoUpdate.status == OrderStatus.WORKING) {
                    activeOrderIds.add(orderInfoUpdate.orderId);
                } else {
                    activeOrderIds.remove(orderInfoUpdate.orderId);
                }
            }
        }
        List<MutablePair<Long, Object>> filteredEvents = new ArrayList<>();
        for (MutablePair<Long, Object> r : events) {
            if (r.second instanceof OrderInfoUpdate) {
                OrderInfoUpdate orderInfoUpdate = (OrderInfoUpdate) r.second;
                if (activeOrderIds.contains(orderInfoUpdate.orderId)) {
                    markerWorkingOrders.put(orderInfoUpdate.orderId, orderInfoUpdate);
                    filteredEvents.add(r);
                }
            } else if (r.second instanceof ExecutionInfo) {
                if (activeOrderIds.contains(((ExecutionInfo) r.second).orderId)) {
                    filteredEvents.add(r);
                }
            }
        }
        events.clear();
        events.addAll(filteredEvents);
        return markerWorkingOrders;
    }

    /**
     * Sets the live flag on updates, executions and history records; other objects are left
     * unchanged.
     */
    private void setOrdersLiveFlag(final List<MutablePair<Long, Object>> events, boolean v) {
        for (MutablePair<Long, Object> r : events) {
            Object rp = r.second;
            if (rp instanceof OrderUpdateEvent) {
                ((OrderUpdateEvent) rp).live = v;
            } else if (rp instanceof ExecutionEvent) {
                ((ExecutionEvent) rp).live = v;
            } else if (rp instanceof OrderHistoryRecord) {
                ((OrderHistoryRecord) rp).live = v;
            }
        }
    }

    /**
     * Sets the historical flag on updates and executions; history records are left unchanged.
     */
    private void setOrdersHistoricalFlag(final List<MutablePair<Long, Object>> events, boolean v) {
        for (MutablePair<Long, Object> r : events) {
            Object rp = r.second;
            if (rp instanceof OrderUpdateEvent) {
                ((OrderUpdateEvent) rp).historical = v;
            } else if (rp instanceof ExecutionEvent) {
                ((ExecutionEvent) rp).historical = v;
            }
        }
    }

    /**
     * Forgets the known order infos and resets each instrument tracker; subclasses may extend it.
     */
    protected void resetOrderState() {
        orderInfos.clear();
        for (InstrumentTracker instrument : instruments.values()) {
            instrument.reset();
        }
    }

    /**
     * Tears down in order: base cleanup, the host window, both writers finished at the current
     * time, the subscriptions, the provider chain, then the tree. The writers are finished before
     * the provider is closed because getCurrentTime reads the provider, and closing is raised
     * around provider.close so the event-thread retry in onInstrumentAdded stops.
     */
    public void close() {
        super.finalize();
        Log.info("fini");
        host.dispose();
        if (feedWriter != null) {
            feedWriter.setEndTime(Long.valueOf(getCurrentTime()));
            feedWriter.close();
            feedWriter = null;
        }
        if (ordersWriter != null) {
            ordersWriter.setEndTime(Long.valueOf(getCurrentTime()));
            ordersWriter.close();
            ordersWriter = null;
        }
        for (EventSubscription subscription : subscriptions) {
            subscription.unsubscribe();
        }
        if (provider != null) {
            closing = true;
            try {
                provider.close();
            } finally {
                closing = false;
            }
            provider = null;
        }
        if (feedTree != null) {
            feedTree.close();
            feedTree = null;
        }
    }

    /**
     * Creates the system message dialog and the pending-message handler from the panel's frame,
     * then resets the menu and tells the panel loading is done. Accepting a pending message stores
     * its entry in both the workspace and the general crypto pips settings.
     */
    @Override
    public void addInstrument(MainPanel bg) {
        super.addInstrument(bg);
        systemTextSink = new MessageDialog(bg.getFrame(), JOptionPane.INFORMATION_MESSAGE);
        bg.setMessageDialog(systemTextSink);
        pendingMessages = new PendingMessage.Handler(bg.getFrame(), true, true, entry -> {
            SettingsManager.getInstance().getWorkspaceSettings().getCryptoPipsMultiplierSettings().setEntry(entry);
            SettingsManager.getInstance().getGeneralSettings().getCryptoPipsMultiplierSettings().setEntry(entry);
        });
        initLayout();
        bg.notifyLoaded();
    }

    protected void initLayout() {
        host.resetMenu();
    }

    /**
     * Unsubscribes the alias at the provider before removing it locally.
     */
    @Override
    public void removeInstrument(String id) {
        provider.unsubscribe(id);
        removeInstrument(id, false);
    }

    /**
     * Closes everything and ends the JVM with status 0, so it never returns; the feed tree's
     * finish callback and a cancelled account choice also lead here.
     */
    @Override
    public void exit() {
        Log.info("shut_down");
        close();
        System.exit(0);
    }

    /**
     * NaN gives an empty label. With a provider the formatting is delegated to it; without one the
     * registry's pattern for the instrument is used, or a null pattern when its type is unknown.
     */
    @Override
    protected String buildPriceLabel(String alias, double price, int size) {
        if (Double.isNaN(price)) {
            return "";
        }
        if (provider != null) {
            return provider.formatPrice(alias, price);
        } else {
            String pattern = null;
            if ( instruments.get(alias).instrumentInfo.type != null ) {
                pattern = InstrumentRegistry.getInstance().priceFormatFor(instruments.get(alias).instrumentInfo);
            }
            return PriceFormatter.format(pattern, price, size);
        }
    }

    /**
     * Writes each notes blob that is set into the recorder under its fixed key; switchFeedFiles
     * calls it so each new feed file carries them again.
     */
    protected void saveNotesData() {
        if (recorder != null) {
            if (jsNotesData != null) {
                recorder.writeNotes("JSNotesData", jsNotesData);
            }
            if (symbolMappingData != null) {
                recorder.writeNotes("JSNotesMapping", symbolMappingData);
            }
            if (jsNotesCache != null) {
                recorder.writeNotes("JSNotesDates", jsNotesCache);
            }
            if (cloudNotesCache != null) {
                recorder.writeNotes("CNNotesDates", cloudNotesCache);
            }
            if (cloudNotesData != null) {
                recorder.writeNotes("CNNotesData", cloudNotesData);
            }
        }
    }

    /**
     * Each notes setter stores the blob in the base class and records it at once when a recorder
     * exists, under the same key saveNotesData uses.
     */
    @Override
    protected void setJsNotesData(byte[] data) {
        super.setJsNotesData(data);
        if (recorder != null) {
            recorder.writeNotes("JSNotesData", data);
        }
    }

    @Override
    protected void setSymbolMapping(byte[] data) {
        super.setSymbolMapping(data);
        if (recorder != null) {
            recorder.writeNotes("JSNotesMapping", data);
        }
    }

    @Override
    protected void setJsNotesCache(byte[] data) {
        super.setJsNotesCache(data);
        if (recorder != null) {
            recorder.writeNotes("JSNotesDates", data);
        }
    }

    @Override
    protected void setCloudNotesData(byte[] data) {
        super.setCloudNotesData(data);
        if (recorder != null) {
            recorder.writeNotes("CNNotesData", data);
        }
    }

    @Override
    protected void setCloudNotesCache(byte[] data) {
        super.setCloudNotesCache(data);
        if (recorder != null) {
            recorder.writeNotes("CNNotesDates", data);
        }
    }

    /**
     * With isReady, counts the order in the instrument's buy or sell history at its price in ticks
     * before sending; every order then goes out through the provider.
     */
    protected void sendSimpleOrder(SimpleOrderSendParameters parameters) {
        InstrumentTracker instrument = getInstrument(parameters.alias);
        if (isReady() && instrument != null) {
            instrument.getHistory(parameters.isBuy).increment(Integer.valueOf(priceToTicks(instrument, parameters.stopPrice, parameters.limitPrice)));
        }
        provider.sendOrder(parameters);
    }

    /**
     * Builds an HTML summary of the bracket order, listing the stop-loss and take-profit legs when
     * their offsets are nonzero and the trailing step when positive, and asks the user. Returns
     * true without asking when bracket confirmations are off.
     */
    protected boolean confirmBracketOrder(SimpleOrderSendParameters parameters, InstrumentTracker instrument) {
        if (SettingsManager.getInstance().getGeneralSettings().getTradingSettings().isOrderConfirmationEnabled(OrderConfirmations.BRACKET)) {
            double multiplier = instrument.instrumentInfo.sizeMultiplier;
            StringBuilder builder = new StringBuilder();
            builder.append("<html><body width='400'>");
            builder.append("Please confirm sending Bracket ");
            builder.append(parameters.representation(v -> provider.formatPrice(parameters.alias, v), multiplier));
            if (parameters.stopLossOffset != 0 || parameters.takeProfitOffset != 0) {
                builder.append(", consisting of:");
                builder.append("<ul>");
            }
            if (parameters.stopLossOffset != 0) {
                builder.append("<li>");
                builder.append("SL order with offset ");
                builder.append(parameters.stopLossOffset);
                builder.append("</li>");
            }
            if (parameters.takeProfitOffset != 0) {
                builder.append("<li>");
                builder.append("TP order with offset ");
                builder.append(parameters.takeProfitOffset);
                builder.append("</li>");
            }
            if (parameters.trailingStep > 0) {
                builder.append(", trailing stop step equal to ");
                builder.append(parameters.trailingStep);
                builder.append(" ticks");
            }
            if (parameters.stopLossOffset != 0 || parameters.takeProfitOffset != 0) {
                builder.append("</ul>");
            }
            builder.append("<p><p>");
            builder.append("Hint: you can disable this confirmation dialog at \"Settings\"->\"Orders-related dialogs configuration\"");
            builder.append("</html>");
            return askOrderConfirmation(instrument, builder.toString());
        } else {
            return true;
        }
    }

    /**
     * Shows a Yes/No dialog on the event thread and waits for the answer, with the chart's zoom
     * buttons shown while it is open. Any answer other than Yes, including closing the dialog,
     * counts as No. invokeAndWait refuses to run from the event thread itself, so callers must be
     * on another thread.
     */
    private boolean askOrderConfirmation(InstrumentTracker instrument, String body) {
        ChartPanel listener = null;
        if (instrument.getListener() != null) {
            listener = instrument.getListener();
        }
        if (listener != null) {
            listener.setZoomButtonsShown(true);
        }
        final AtomicReference reference = new AtomicReference<>();
        try {
            SwingUtilities.invokeAndWait(() ->
                    reference.set(Utils.showOptionDialog(instrument.getListener(), "Order send confirmation", body,
                            3, 0, new DialogChoice[]{DialogChoice.YES, DialogChoice.NO},
                            DialogChoice.YES))
            );
        } catch (InvocationTargetException | InterruptedException e) {
            throw new RuntimeException("Failed to show order confirmation", e);
        }
        if (listener != null) {
            listener.setZoomButtonsShown(false);
        }
        return DialogChoice.YES == reference.get();
    }

    /**
     * OSO orders are sent without asking.
     */
    protected boolean confirmOsoOrder(OsoOrderSendParameters parameters) {
        return true;
    }

    /**
     * Lists each order of the OCO group in an HTML list and asks the user; returns true without
     * asking when OCO confirmations are off.
     */
    protected boolean confirmOcoOrder(OcoOrderSendParameters parameters, InstrumentTracker instrument) {
        if (SettingsManager.getInstance().getGeneralSettings().getTradingSettings().isOrderConfirmationEnabled(OrderConfirmations.OCO)) {
            double multiplier = instrument.instrumentInfo.sizeMultiplier;
            StringBuilder builder = new StringBuilder();
            builder.append("<html><body width='400'>");
            builder.append("<h3>Please confirm sending of OCO order consisting of:</h3>");
            builder.append("<ul>");
            parameters.orders.forEach(p -> {
                builder.append("<li>");
                builder.append(p.representation(v -> provider.formatPrice(p.alias, v), multiplier));
                builder.append("</li>");
            });
            builder.append("</ul>");
            builder.append("<p><p>");
            builder.append("Hint: you can disable this confirmation dialog at \"Settings\"->\"Orders-related dialogs configuration\"");
            builder.append("</html>");
            return askOrderConfirmation(instrument, builder.toString());
        } else {
            return true;
        }
    }

    /**
     * The order type comes from which prices are set. Confirmation is skipped when that type's
     * setting is off, except for orders with absolute bracket values, which are always confirmed.
     */
    protected boolean confirmSimpleOrder(SimpleOrderSendParameters parameters, InstrumentTracker instrument) {
        OrderType type = OrderType.getTypeFromPrices(parameters.stopPrice, parameters.limitPrice);
        if (!(parameters instanceof AbsoluteBracketsValuesOrderSendParameters)
                && !SettingsManager.getInstance().getGeneralSettings().getTradingSettings().isOrderConfirmationEnabledForOneOf(OrderConfirmations.valueOf(type.name()))) {
            return true;
        }
        double multiplier = instrument.instrumentInfo.sizeMultiplier;
        StringBuilder builder = new StringBuilder();
        builder.append("<html><body width='400'>");
        builder.append("Please confirm sending ");
        builder.append(parameters.representation(v -> provider.formatPrice(parameters.alias, v), multiplier));
        builder.append("<p><p>");
        builder.append("Hint: you can disable this confirmation dialog at \"Settings\"->\"Orders-related dialogs configuration\"");
        return askOrderConfirmation(instrument, builder.toString());
    }

    protected void sendOrder(OrderSendParameters parameters) {
        provider.sendOrder(parameters);
    }

    /**
     * Maps the chart's order number to the provider order id; an unknown number is logged and
     * ignored.
     */
    protected void cancelOrderById(String alias, int orderId) {
        String orderKey = dataHolder.getOrderString(orderId);
        if (orderKey == null) {
            Log.debugFree("can't find order", orderId);
            return;
        }
        OrderCancelParameters parameters = new OrderCancelParameters(orderKey);
        provider.updateOrder(parameters);
    }

    /**
     * Turns a chart click into orders. A market-with-brackets click sends the registered bracket
     * parameters; an OCO or OSO click pairs the clicked order with its linked order; a middle
     * click cancels the nearest order, or with Ctrl all nearby ones; left and right clicks place
     * one order after trailing-stop, risk and confirmation checks.
     */
    private void handleOrderClick(Utils.OrderClickEvent event) {
        InstrumentTracker instrument = instruments.get(event.alias);
        if (instrument == null) {
            Log.debugFree("onMouseClick(): instr id", event.alias, "does not exist.");
            return;
        }
        if (event.isMarketAndBracketsForTradeStation) {
            AbsoluteBracketsValuesOrderSendParameters parameters = BracketOrderRegistry.getInstance()
                    .buildBracketParameters(event.alias);
            if (confirmSimpleOrder(parameters, instrument)) {
                sendSimpleOrder(parameters);
            }
        } else if (event.isOco || event.isOso) {
            List<SimpleOrderSendParameters> simpleParams = new ArrayList<>();
            // The clicked order is the first leg and the event's linked order the second.
            simpleParams.add(createOrderParameters(instrument, event));
            simpleParams.add(createOrderParameters(instrument, event.order));
            if (event.isOco) {
                OcoOrderSendParameters ocoParameters = new OcoOrderSendParameters(simpleParams);
                if (confirmOcoOrder(ocoParameters, instrument)) {
                    sendOrder(ocoParameters);
                }
            } else if (event.isOso) {
                OsoOrderSendParameters osoParameters = new OsoOrderSendParameters(simpleParams);
                if (confirmOsoOrder(osoParameters)) {
                    sendOrder((OrderSendParameters) osoParameters);
                }
            } else {
                throw new RuntimeException("Unknown order type");
            }
        } else {
            Log.debugFree(instrument.account, event.alias, event.button, event.price);
            switch (event.button) {
                case MIDDLE:
                    ArrayList<Order> orders = new ArrayList<>();
                    // Orders to cancel are collected without the lock, as their check asks the
                    // simulator, which holds its monitor while it reports to this chart under
                    // lock. The cancel requests go out after.
                    Log.trade("canceling orders");
                    if (event.isCtrl) {
                        orders = Utils.collectNearbyOrders(instrument.ordersById, event.price, 0, instrument.tickSize, this);
                    } else {
                        Order closestOrder = Utils.findClosestOrder(instrument.ordersById, event.price, 0, instrument.tickSize, this);
                        if (closestOrder != null) {
                            orders.add(closestOrder);
                        }
                    }
                    Log.tradeFree("num orders:", instrument.ordersById.size(), "num to cancel:", orders.size());
                    for (Order workingOrder : orders) {
                        cancelOrderById(instrument.account, workingOrder.getOrderId());
                    }
                    if (orders.isEmpty()) {
                        Log.warn("no orders of " + instrument.symbol + " at " + event.price);
                    }
                    break;
                case LEFT:
                case RIGHT:
                    // A trailing step is kept only when it can protect an existing position: a
                    // left click (logged as sell) needs a short position and a right click (logged
                    // as buy) a long one. Otherwise the step is cleared and the order goes out
                    // plain, so a flat position clears it for both buttons.
                    if (event.trailingStep > 0) {
                        int position = instrument.getPosition(this);
                        switch (event.button) {
                            case LEFT:
                                if (position >= 0) {
                                    if (event.isStopOrder()) {
                                        Log.info("Can't send sell TS order with non-negative position, order send as non-TS.");
                                    }
                                    event.trailingStep = 0;
                                }
                                break;
                            case RIGHT:
                                if (position <= 0) {
                                    if (event.isStopOrder()) {
                                        Log.info("Can't send buy TS order with non-positive position, order send as non-TS.");
                                    }
                                    event.trailingStep = 0;
                                }
                                break;
                            default:
                                break;
                        }
                    }
                    SimpleOrderSendParameters parameters = createOrderParameters(instrument, event);
                    // The risk check uses the click's side and quantity; a rejection only shows a
                    // message.
                    if (isWithinMaxPosition(instrument.account, parameters.isBuy, event.quantity)) {
                        if (event.isBracket) {
                            if (confirmBracketOrder(parameters, instrument)) {
                                sendSimpleOrder(parameters);
                            }
                        } else {
                            if (confirmSimpleOrder(parameters, instrument)) {
                                sendSimpleOrder(parameters);
                            }
                        }
                    } else {
                        Utils.showInfo((Component) null, "Order was rejected by Bookmap's Risk Module");
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Cancels every active order on the chosen sides of an instrument. A single order gets a plain
     * cancel; several go as a batch where the first cancel creates the batch id, the others carry
     * it, and the last is flagged as the end, so three orders give first, middle, last.
     */
    @Override
    public void setAutoTrading(String alias, boolean bids, boolean asks) {
        InstrumentTracker instrument = getInstrument(alias);
        if (instrument == null) {
            return;
        }
        ArrayList<String> orderKeys = new ArrayList<>();
        // The keys are collected under the lock; the cancel requests go out after it is released,
        // since the provider may report back to this chart from a thread that holds its own lock.
        synchronized (lock) {
            for (Order workingOrder : instrument.ordersById.values()) {
                if (workingOrder.isActive()) {
                    Order.Side orderSide = workingOrder.getSide();
                    if ((bids && orderSide == Order.Side.BUY) || (asks && orderSide == Order.Side.SELL)) {
                        int orderId = workingOrder.getOrderId();
                        // requireNonNull stops with an exception if an active order has no
                        // provider id.
                        orderKeys.add(Objects.requireNonNull(dataHolder.getOrderString(orderId)));
                    }
                }
            }
        }
        if (orderKeys.size() == 1) {
            OrderCancelParameters parameters = new OrderCancelParameters(orderKeys.get(0));
            provider.updateOrder(parameters);
        } else {
            Long batchId = null;
            for (int i = 0; i < orderKeys.size(); i++) {
                String k = orderKeys.get(i);
                OrderCancelParameters parameters;
                if (batchId == null) {
                    parameters = new OrderCancelParameters(k, false);
                    batchId = parameters.batchId;
                } else {
                    boolean lastElement = (i == orderKeys.size() - 1);
                    parameters = new OrderCancelParameters(k, batchId.longValue(), lastElement);
                }
                provider.updateOrder(parameters);
            }
        }
    }

    /**
     * Sends a market order (both prices NaN) from the trading panel; a trailing step applies to
     * the stop-loss only when a bracket offset is set. With bracket offsets on a provider for
     * which isBracketCapable is true, nothing is sent yet: the parameters are stored and the user
     * is asked to place the attached orders on the chart.
     */
    @Override
    public void submitOrder(String account, int size, boolean isBuy, OrderDuration duration, int tpOffset, int slOffset, int trailingStep) {
        if (size <= 0) {
            return;
        }
        InstrumentTracker instrument = getInstrument(account);
        if (instrument == null) {
            return;
        }
        double stopPrice = Double.NaN;
        double limitPrice = Double.NaN;
        int stopLossTrailingStep = 0;
        if (tpOffset != 0 || slOffset != 0)
            stopLossTrailingStep = trailingStep;
        boolean canBracket = false;
        double multiplier = instrument.instrumentInfo.sizeMultiplier;
        SimpleOrderSendParameters parameters = new SimpleOrderSendParameters(account, isBuy, size, duration,
                stopPrice, limitPrice, tpOffset, slOffset, stopLossTrailingStep, trailingStep, canBracket);
        if ((tpOffset == 0 && slOffset == 0) || !isBracketCapable(account)) {
            sendSimpleOrder(parameters);
        } else {
            BracketOrderRegistry.getInstance().setOrder(account, parameters);
            // Bracket attached order type
            String orderType = null;

            if ((tpOffset != 0) && (slOffset != 0)) {
                orderType = "Take Profit and Stop Loss orders";
            } else if (tpOffset != 0) {
                orderType = "Take Profit order";
            } else if (slOffset != 0) {
                orderType = "Stop Loss order";
            }
            JOptionPane.showMessageDialog(null, "You are trying to send a bracket order. Please place your " + orderType + " on the chart to send your bracket order." +
                    " \n" + "If you do not want to send a bracket order please uncheck the bracket checkbox on the trading panel and resend your order.");
        }
    }

    private boolean isBracketCapable(String account) {
        return isTradeStation(getProviderType(account));
    }

    /**
     * Asks the provider-type relay what the given type maps to and compares the answer's text with
     * a fixed platform name; a null answer gives false.
     */
    private boolean isTradeStation(ProviderType type) {
        Object o = provider.sendUserMessage(new ProviderTypeRelay.Query(type));
        return o != null && o.toString().equals("TradeStation");
    }

    /**
     * Asks the relay to map a provider type; when it answers null, the type is kept as given.
     */
    private ProviderType resolveProviderType(ProviderType type) {
        Object o = provider.sendUserMessage(new ProviderTypeRelay.Query(type));
        return o != null ? (ProviderType) o : type;
    }

    /**
     * Sends a limit order at the best level of one book side: getBestLevel gets isBuy when
     * isCounter is set and !isBuy otherwise, and the level's row is turned into a price. Nothing
     * is sent for a non-positive size, an unknown instrument or an empty side.
     */
    @Override
    public void submitOrderWithOptions(String account, int size, boolean isBuy, boolean isCounter, OrderDuration duration, int tpOffset, int slOffset, int trailingStep) {
        if (size <= 0) {
            return;
        }
        InstrumentTracker instrument = getInstrument(account);
        if (instrument == null) {
            return;
        }
        Map.Entry bestLevel = instrument.getTickMapAlias().getBestLevel(isCounter ? isBuy : !isBuy);
        if (bestLevel == null) {
            return;
        }
        double price = instrument.getTickMapAlias().rowToPrice(((Integer) bestLevel.getKey()).intValue());
        int stopLossTrailingStep = 0;
        if (tpOffset != 0 || slOffset != 0)
            stopLossTrailingStep = trailingStep;
        sendSimpleOrder(new SimpleOrderSendParameters(account, isBuy, size, duration, price, Double.NaN, tpOffset, slOffset, stopLossTrailingStep, trailingStep, false));
    }

    /**
     * Reverses the position with a market order opposite to it for twice its size, so long 3 sends
     * a sell of 6 and ends short 3. With isReady the adapter must report the position, and the
     * guard must allow closing; the order's client id is marked so the guard can follow it.
     */
    @Override
    public void setDuration(String alias, OrderDuration duration) {
        InstrumentTracker instrument = getInstrument(alias);
        if (instrument == null) {
            sendSystemText(alias + ", instrument not recognized.", SystemTextMessageType.UNCLASSIFIED, getProviderType(alias));
            return;
        }
        if (instrument.summaryOverride == null && isReady()) {
            sendSystemText(alias + ". Adapter does not provide the position info, using values computed by bookmap is too risky.",
                    SystemTextMessageType.UNCLASSIFIED, getProviderType(alias));
            return;
        }
        int position = instrument.getPosition(this);
        if (position != 0 && tradeGuard.canClosePosition(alias, getProviderType(alias))) {
            SimpleOrderSendParameters parameters =
                    new SimpleOrderSendParameters(alias, position < 0, 2 * Math.abs(position), duration, Double.NaN, Double.NaN, 0, 0, 0, 0, false)
                            .toBuilder().setReversingPositionHint(true).build();
            tradeGuard.markPositionClosing(alias, parameters.clientId);
            sendSimpleOrder(parameters);
            Log.trade("Position reverse order sent " + alias);
        } else {
            Log.trade("Rejected attempt to reverse position " + alias);
        }
    }

    /**
     * Cancels all working orders of the alias, then, if the guard allows, flattens the position
     * with a GTC market order of its size on the opposite side, so short 2 sends a buy of 2. With
     * isReady the provider-reported position is used; otherwise the one computed by the tracker.
     */
    @Override
    public void removeOrders(String alias) {
        setAutoTrading(alias, true, true);
        if (tradeGuard.canClosePosition(alias, getProviderType(alias))) {
            InstrumentTracker instrument = getInstrument(alias);
            int position;
            if (isReady()) {
                if (instrument == null) {
                    sendSystemText(alias + ", instrument not recognized. Try to close position manually.", SystemTextMessageType.UNCLASSIFIED, getProviderType(alias));
                    return;
                }
                if (instrument.summaryOverride == null) {
                    sendSystemText(alias + ". Adapter does not provide the position info, using values computed by bookmap is too risky.",
                            SystemTextMessageType.UNCLASSIFIED, getProviderType(alias));
                    return;
                }
                position = instrument.summaryOverride.position;
            } else {
                position = instrument.getPosition(this);
            }
            if (position != 0) {
                SimpleOrderSendParameters parameters =
                        new SimpleOrderSendParameters(alias, position < 0, Math.abs(position), OrderDuration.GTC, Double.NaN, Double.NaN).toBuilder()
                                .setClosingPositionHint(true)
                                .build();
                tradeGuard.markPositionClosing(alias, parameters.clientId);
                sendSimpleOrder(parameters);
                Log.trade("Position closing order sent " + alias);
            }
        } else {
            Log.trade("Rejected attempt to close position " + alias);
        }
    }

    /**
     * Returns the time unchanged; subclasses may override it to shift provider UTC times.
     */
    public long toLocalTime(long nanotimeUtc) {
        return nanotimeUtc;
    }

    /**
     * Turns an order info into a standalone LimitOrder on an instrument with unit multipliers and
     * notifies listeners: working orders as added, any other status as removed, and cancelled ones
     * also to the time listeners with the modification time. Duplicates are ignored.
     */
    public void onOrderInfo(OrderInfo info) {
        if (info.isDuplicate) {
            return;
        }
        String alias = info.instrumentAlias;
        InstrumentTracker instrument = new InstrumentTracker(alias, new InstrumentInfo(alias, "", "", 1.0, 1.0, null, false));
        LimitOrder limitOrder = new LimitOrder(dataHolder.orderNumberFor(info.orderId), instrument, info.isBuy, info.limitPrice, info.stopPrice, info.unfilled,
                getPrice(alias));
        limitOrder.setFilled(info.filled);
        ScaledValue r = new ScaledValue(0);
        r.setAmount(info.averageFillPrice);
        r.setRawValue(info.filled);
        limitOrder.getExecutions().add(r);
        limitOrder.setOrderType(info.type);
        limitOrder.setChainOrderId(info.orderId);
        limitOrder.setStatus(info.status);
        limitOrder.setDuration(info.duration);
        // A zero modification time means none was given, and the order keeps its default.
        if (info.modificationUtcTime != 0L) {
            limitOrder.setModificationTime(Long.valueOf(toLocalTime(info.modificationUtcTime)));
        }
        if (limitOrder.getStatus() == OrderStatus.WORKING) {
            for (OrderUpdateListener e : orderListeners) {
                e.onOrderAdded(limitOrder);
            }
        } else {
            for (OrderUpdateListener e : orderListeners) {
                e.onOrderRemoved(limitOrder);
            }
        }
        if (limitOrder.getStatus() == OrderStatus.CANCELLED) {
            for (OrderTimeListener k : cancelListeners) {
                k.onOrderTimestamp(limitOrder, info.modificationUtcTime);
            }
        }
    }

    /**
     * Builds the same LimitOrder view from the stored order info and reports the execution,
     * labelled with its id and carrying its time as text, to the change listeners. It reads
     * orderInfos, which onOrderUpdated fills, so an execution arriving before its order is dropped
     * with a warning.
     */
    public void onExecutionInfo(ExecutionInfo info) {
        OrderInfo originalInfo = orderInfos.get(info.orderId);
        if (originalInfo == null) {
            Log.warn("Can't use execution info - don't have corresponding order");
            return;
        }
        if (originalInfo.isDuplicate) {
            return;
        }
        InstrumentTracker instrument = new InstrumentTracker(originalInfo.instrumentAlias, new InstrumentInfo(originalInfo.instrumentAlias, "", "", 1.0, 1.0, null, false));
        LimitOrder limitOrder = new LimitOrder(dataHolder.orderNumberFor(originalInfo.orderId), instrument, originalInfo.isBuy, originalInfo.limitPrice, originalInfo.stopPrice,
                originalInfo.unfilled, getPrice(originalInfo.instrumentAlias));
        limitOrder.setFilled(originalInfo.filled);
        ScaledValue r = new ScaledValue(0);
        r.setAmount(originalInfo.averageFillPrice);
        r.setRawValue(originalInfo.filled);
        r.setDivisor(getPrice(originalInfo.instrumentAlias));
        limitOrder.getExecutions().add(r);
        limitOrder.setOrderType(originalInfo.type);
        limitOrder.setChainOrderId(originalInfo.orderId);
        limitOrder.setStatus(originalInfo.status);
        limitOrder.setDuration(originalInfo.duration);
        ScaledValue execution = new ScaledValue(0);
        execution.setLabel(info.executionId);
        execution.setRawValue(info.size);
        execution.setDivisor(getPrice(originalInfo.instrumentAlias));
        execution.setAmount(info.price);
        execution.setDescription(Long.toString(info.time));
        for (OrderChangeListener b : executionListeners) {
            b.onOrderChange(execution, limitOrder);
        }
    }

    @Override
    public void onSystemTextMessage(String text, SystemTextMessageType type) {
        // System text from the provider is shown under the provider type of the last selector
        // message.
        sendSystemText(text, type, providerType);
    }

    public void sendSystemText(String text, SystemTextMessageType type, ProviderType providerType) {
        systemTextSink.showMessage(providerType, text);
    }

    /**
     * Re-adding a name that is already registered first applies a removal of the old entry, so the
     * new one replaces it instead of being added twice. The indicators monitor keeps concurrent
     * changes from interleaving.
     */
    public void addOrModifyIndicator(Layer1ApiUserMessageModifyIndicator indicator) {
        synchronized (indicators) {
            if (indicator.isAdd && indicators.containsKey(indicator.fullName)) {
                applyIndicator(new Layer1ApiUserMessageModifyIndicator(indicator, false));
            }
            applyIndicator(indicator);
        }
    }

    /**
     * Same as addOrModifyIndicator for screen-space painters, guarded by the painters map's
     * monitor.
     */
    public void addOrModifyPainter(Layer1ApiUserMessageModifyScreenSpacePainter painter) {
        synchronized (screenSpacePainters) {
            if (painter.isAdd && screenSpacePainters.containsKey(painter.fullName)) {
                applyPainter(new Layer1ApiUserMessageModifyScreenSpacePainter.Builder(painter).setIsAdd(false).build());
            }
            applyPainter(painter);
        }
    }

    private void applyIndicator(Layer1ApiUserMessageModifyIndicator indicator) {
        applyIndicatorWith(indicator, true);
    }

    /**
     * Updates the host's indicator list, then the instruments. With filterInstruments false the
     * indicator maps are left alone, which removeOwnedIndicators needs while it iterates those
     * same maps.
     */
    private void applyIndicatorWith(Layer1ApiUserMessageModifyIndicator indicator, boolean filterInstruments) {
        if (indicator.isAdd) {
            host.addIndicator(indicator);
        } else {
            host.removeIndicator(indicator);
        }
        applyIndicatorChange(indicator, filterInstruments);
    }

    private void applyPainter(Layer1ApiUserMessageModifyScreenSpacePainter painter) {
        applyPainterWith(painter, true);
    }

    /**
     * Painters only go to the instruments; the host is not told.
     */
    private void applyPainterWith(Layer1ApiUserMessageModifyScreenSpacePainter painter, boolean filterInstruments) {
        applyPainterChange(painter, filterInstruments);
    }

    /**
     * With remove false, every active indicator and painter of the owner class is taken off the
     * charts and moved to the disabled maps. With remove true, that owner's disabled entries are
     * applied again as stored and dropped from the disabled maps. Entries are removed through the
     * iterator because the loop walks the map it changes.
     */
    public void removeOwnedIndicators(String ownerClassName, boolean remove) {
        synchronized (indicators) {
            Iterator<Map.Entry<String, Layer1ApiUserMessageModifyIndicator>> it;
            if (remove) {
                it = disabledIndicators.entrySet().iterator();
            } else {
                it = indicators.entrySet().iterator();
            }
            while (it.hasNext()) {
                Map.Entry<String, Layer1ApiUserMessageModifyIndicator> mei = it.next();
                if (mei.getValue().ownerClassName.equals(ownerClassName)) {
                    Layer1ApiUserMessageModifyIndicator oldIndicator = mei.getValue();
                    if (remove) {
                        applyIndicatorWith(oldIndicator, false);
                    } else {
                        applyIndicatorWith(new Layer1ApiUserMessageModifyIndicator(oldIndicator, false), false);
                        disabledIndicators.put(mei.getKey(), mei.getValue());
                    }
                    it.remove();
                }
            }
        }
        synchronized (screenSpacePainters) {
            Iterator<Map.Entry<String, Layer1ApiUserMessageModifyScreenSpacePainter>> it;
            if (remove) {
                it = disabledPainters.entrySet().iterator();
            } else {
                it = screenSpacePainters.entrySet().iterator();
            }
            while (it.hasNext()) {
                Map.Entry<String, Layer1ApiUserMessageModifyScreenSpacePainter> mei = it.next();
                if (mei.getValue().ownerClassName.equals(ownerClassName)) {
                    Layer1ApiUserMessageModifyScreenSpacePainter oldPainter = mei.getValue();
                    if (remove) {
                        applyPainterWith(oldPainter, false);
                    } else {
                        applyPainterWith(new Layer1ApiUserMessageModifyScreenSpacePainter.Builder(oldPainter).setIsAdd(false).build(), false);
                        disabledPainters.put(mei.getKey(), mei.getValue());
                    }
                    it.remove();
                }
            }
        }
    }

    /**
     * Returns the map itself; updateTask changes it under its monitor.
     */
    @Override
    public Map<Long, TradeRecord> getTrades() {
        return activeTasks;
    }

    /**
     * Dispatches user messages from the chain by type. Some branches test the exact class and
     * others use instanceof, and the first match wins, so the order of branches matters where
     * types overlap. A message matched by no branch throws, so each message type sent up the chain
     * needs a branch here or must be a SilentUserMessage.
     */
    @Override
    public void onUserMessage(Object data) {
        if (data.getClass() == ProviderSelectorMessage.class) {
            providerType = ((ProviderSelectorMessage) data).sourceProviderType;
        } else if (data instanceof DepthExpirySettingsMessage) {
            Log.debug(DepthExpirySettingsMessage.class.getName() + " message is ignored by " + ((Object) this).getClass().getName());
        } else if (data instanceof CustomGeneratedEventAliased) {
            // Custom events, like current-time messages below, go to every calculator of every
            // instrument, each call under the adapter's own monitor.
            CustomGeneratedEventAliased aliased = (CustomGeneratedEventAliased) data;
            instruments.values().forEach(other -> {
                IndicatorModelManager manager = other.getIndicatorManager();
                if (manager != null) {
                    manager.forEachCalculator((Consumer<OnlineValueCalculatorAdapter>) adapter -> {
                        synchronized (adapter) {
                            adapter.onUserMessage(aliased);
                        }
                    });
                }
            });
        } else if (data instanceof SerializedEventMessage) {
            SerializedEventMessage message = (SerializedEventMessage) data;
            switch (message.name) {
                case "velox.api.level1.RAW_PLATFORM_DATA":
                    // Raw platform data is logged only when both the setting and the feature flag
                    // are on.
                    if ("1".equals(SettingsStore.getSetting("l1_api_play_raw_data")) && FeatureFlags.rawDataReplay) {
                        AppLogger.logInfo("Raw platform data: " + new String(message.data, StandardCharsets.UTF_8));
                    }
                    break;
                // Every version of the indicator definition is parsed by the converter layer and
                // registered.
                case "UserIndicatorDefinition.3":
                case "UserIndicatorDefinition.2":
                case "UserIndicatorDefinition.1":
                case "UserIndicatorDefinition": {
                    IndicatorDefinitionUserMessage definition = Layer1ApiUserIndicatorsConverterLayer.parseDefinition(message.name, message.data);
                    indicatorsConverter.register(definition);
                    break;
                }
                default:
                    break;
            }
        } else if (data instanceof OrderInfoUpdate) {
            onOrderUpdated((OrderInfoUpdate) data);
        } else if (data instanceof ExecutionInfo) {
            onOrderExecuted((ExecutionInfo) data);
        } else if (data instanceof Aggregatable) {
            // Aggregatable data becomes a page update event on its own alias at the provider's
            // current time.
            Aggregatable aggregatable = (Aggregatable) data;
            onInstrumentEvent(aggregatable.alias, new PageUpdateEvent(provider.getCurrentTime(), aggregatable));
        } else if (data instanceof Layer1ApiUserMessageModifyActionToAllInstruments) {
            host.addExtraAction((Layer1ApiUserMessageModifyActionToAllInstruments) data);
        } else if (data instanceof Layer1ApiUserMessageModifyStrategiesMainMenu) {
            host.updateStrategyMenu((Layer1ApiUserMessageModifyStrategiesMainMenu) data);
        } else if (data instanceof Layer1ApiUserMessageModifyIndicator) {
            addOrModifyIndicator(withAliasFilter((Layer1ApiUserMessageModifyIndicator) data));
        } else if (data instanceof Layer1ApiUserMessageModifyScreenSpacePainter) {
            addOrModifyPainter(withPainterAliasFilter((Layer1ApiUserMessageModifyScreenSpacePainter) data));
        } else if (data instanceof PainterMessage) {
            // Painter messages are kept by name for instruments added later; a removal drops the
            // entry only if it holds this same message.
            PainterMessage message = (PainterMessage) data;
            if (message.isAdd) {
                painterMessages.put(message.name, message);
            } else {
                painterMessages.remove(message.name, message);
            }
            broadcastPainterMessage(message);
        } else if (data instanceof Layer1ApiUserMessageSubscribeActiveDepth) {
            Layer1ApiUserMessageSubscribeActiveDepth depth = (Layer1ApiUserMessageSubscribeActiveDepth) data;
            synchronized (depthListeners) {
                // Subscribe messages add the listener and others remove it, under the list's
                // monitor that onLevelSet also takes.
                if (depth.isSubscirbe) {
                    depthListeners.add(depth.listener);
                } else {
                    depthListeners.remove(depth.listener);
                }
            }
        } else if (data instanceof Layer1ApiDataInterfaceRequestMessage) {
            serveDataRequest((Layer1ApiDataInterfaceRequestMessage) data);
        } else if (data instanceof CurrentTimeUserMessage) {
            instruments.values().forEach(other -> {
                IndicatorModelManager manager = other.getIndicatorManager();
                if (manager != null) {
                    manager.forEachCalculator((Consumer<OnlineValueCalculatorAdapter>) adapter -> {
                        synchronized (adapter) {
                            adapter.onUserMessage(data);
                        }
                    });
                }
            });
        } else if (data instanceof Layer1ApiUserMessageReloadStrategyGui) {
            for (InstrumentTracker instrument : instruments.values()) {
                ChartPanel listener = instrument.getListener();
                if (listener != null) {
                    listener.requestRedraw();
                }
            }
            if (host != null) {
                host.hideConnection();
            }
        } else if (data instanceof ShowChartMessage) {
            showChartWindow(((ShowChartMessage) data).alias);
        } else if (data.getClass() == HideChartMessage.class) {
            hideChartWindow(((HideChartMessage) data).alias);
        } else if (data instanceof IndicatorMessage) {
            IndicatorMessage message = (IndicatorMessage) data;
            if (message.isAdd) {
                indicatorMessages.put(message.name, message);
            } else {
                indicatorMessages.remove(message.name, message);
            }
            broadcastIndicatorMessage(message);
        } else if (data instanceof Layer1ApiSoundAlertMessage) {
            host.setContext(data);
        } else if (data instanceof Layer1ApiSoundAlertCancelMessage) {
            host.setContext(data);
        } else if (data.getClass() == ResetChartMessage.class) {
            ResetChartMessage reset = (ResetChartMessage) data;
            for (InstrumentTracker instrument : instruments.values()) {
                // A null alias resets every instrument.
                if (reset.getAlias() == null || reset.getAlias().equals(instrument.account)) {
                    instrument.start();
                    ChartPanel listener = instrument.getListener();
                    if (listener != null) {
                        listener.resetZoom();
                    }
                }
            }
        } else if (data instanceof SelectAccountMessage) {
            // Account selection runs later on the event thread, and the chosen index is set on the
            // message.
            SwingUtilities.invokeLater(() -> {
                SelectAccountMessage message = (SelectAccountMessage) data;
                message.set(selectAccount(message.accountsInfo));
            });
        } else if (data.getClass() == DialogRequest.class) {
            String alias = ((DialogRequest) data).alias;
            Runnable callback = ((DialogRequest) data).callback;
            BookMapChart chart = (BookMapChart) getCurrentInstrument().getChart(alias);
            ChartSettings settings = chart.getSettings();
            Runnable onApply = new Runnable() {

                @Override
                public void run() {
                    LiveChart.this.setContext(new SessionStartMessage(alias, Long.valueOf(settings.getSessionStartSettings().getSessionStartTimeNanos())));
                    if (callback != null) {
                        callback.run();
                    }
                }
            };
            SwingUtilities.invokeLater(() -> {
                new SessionStartDialog(chart.getFrame(), true, chart, onApply).setVisible(true);
            });
        } else if (data.getClass() == PendingMessage.class || data.getClass() == PendingMessage[].class) {
            // A single message or an array is accepted; the handler runs on the event thread,
            // directly when already there.
            PendingMessage[] messages = data.getClass() == PendingMessage.class ? new PendingMessage[]{(PendingMessage) data} : (PendingMessage[]) data;
            boolean edtDispatch = SwingUtilities.isEventDispatchThread();
            Runnable r = () -> {
                pendingMessages.addPendingMessages(messages);
            };
            if (edtDispatch) {
                r.run();
            } else {
                SwingUtilities.invokeLater(r);
            }
        } else if (data.getClass() == TradeRecord.class) {
            updateTask((TradeRecord) data);
        } else if (data.getClass() == HostResetMessage.class) {
            host.dispose();
            host.initialize();
        } else if (data.getClass() == IgnoredMessage.class) {
			/* Do nothing */
        } else if (data.getClass() == AlertMessage.class) {
            AlertMessage alert = (AlertMessage) data;
            SwingUtilities.invokeLater(() -> Utils.showMessageOnceKeyed(host.getFrame(), alert.message, alert.key, alert.title));
        } else if (data.getClass() == RefreshMessage.class) {
            SwingUtilities.invokeLater(() -> clearSubscriptions());
        } else if (data.getClass() == HistoricalFlagMessage.class) {
            historicalDataEnabled = ((HistoricalFlagMessage) data).enabled;
        } else if (data instanceof PriceAxisRangeMessage) {
            PriceAxisRangeMessage message = (PriceAxisRangeMessage) data;
            for (InstrumentTracker instrument : instruments.values()) {
                ChartPanel listener = instrument.getListener();
                if (listener != null) {
                    listener.addPriceAxisCalculator(message.isAdd, message.ownerClassName, message.calculatable);
                }
            }
        } else if (data instanceof WidgetRangeMessage) {
            WidgetRangeMessage message = (WidgetRangeMessage) data;
            for (InstrumentTracker instrument : instruments.values()) {
                ChartPanel listener = instrument.getListener();
                if (listener != null) {
                    listener.addWidgetRange(message.isAdd, message.ownerClassName, message.widgetRange);
                }
            }
        } else if (data instanceof SilentUserMessage) {
			/* Do nothing */
        } else {
            throw new RuntimeException("User message {" + data + "} was not handled before reaching the trader");
        }
    }

    /**
     * Keeps activeTasks in step with the record and updates the status messages of the affected charts.
     */
    private void updateTask(TradeRecord record) {
        synchronized (activeTasks) {
            // An active record is stored by id; an inactive one removes that id. The charts of the
            // record's alias, or of every instrument when the alias is null, then reload their
            // status messages from these tasks.
            if (record.active) {
                activeTasks.put(record.id, record);
            } else {
                activeTasks.remove(Long.valueOf(record.id));
            }
        }
        instruments.forEach((k, v) -> {
            if ((record.alias == null) || record.alias.equals(k)) {
                ChartPanel listener = v.getListener();
                if (listener != null) {
                    listener.fitToWindow();
                }
            }
        });
    }

    /**
     * Shows or clears a status task for all charts, built from this manager's start time.
     */
    @Override
    public void setBookmapVisible(boolean active) {
        updateTask(new TradeRecord(null, startTime, "Sending report...", active, 200, null));
    }

    /**
     * Returns the linked symbol for cross trading, or the alias itself when the instrument or its
     * link is not found; callers treat equal names as no cross trading.
     */
    private String getProviderShortName(String account) {
        InstrumentTracker instrument = instruments.get(account);
        if (instrument == null) {
            Log.warn("Requested instrument not found (getOrderAlias) " + account);
            return account;
        }
        String linkedSymbol = CrossTradeManager.getInstance().getLinkedSymbol(instrument);
        if (linkedSymbol == null) {
            Log.warn("Cross trading target was not found for " + account);
            return account;
        }
        return linkedSymbol;
    }

    /**
     * Keeps the id when both aliases are equal; otherwise id 7 with linked alias B and alias A
     * gives 7:CT:B->A.
     */
    private String makeCrossTradingId(String alias, String linkedAlias, String id) {
        if (Objects.equals(alias, linkedAlias)) {
            return id;
        }
        return id + ":CT:" + linkedAlias + "->" + alias;
    }

    /**
     * Answers a strategy's data request with an interface over feedTree. Unless the request class
     * carries IgnoreInterface, each query first checks that the alias is accessible. Order events
     * are read under the linked alias and rewritten to the requested one.
     */
    private void serveDataRequest(Layer1ApiDataInterfaceRequestMessage msg) {
        boolean restricted = ((Object) msg).getClass().getAnnotation(IgnoreInterface.class) == null;
        msg.consumer.accept(new DataStructureInterface() {

            private void checkAlias(String alias) {
                if (restricted && !instrumentRegistry.isAccessible(alias)) {
                    throw new FormatException("Alias \"" + alias + "\" not found or access to the data is restricted");
                }
            }

            @Override
            public ArrayList<DataStructureInterface.TreeResponseInterval> get(long timeFrom, long step, int intervalsNum, String alias,
                                                                              DataStructureInterface.StandardEvents[] eTypeArray) {
                checkAlias(alias);
                // With zero intervals a single point query at timeFrom is returned instead.
                if (intervalsNum == 0) {
                    Log.warn("Intervals number: " + intervalsNum + " " + timeFrom + " " + step + " " + alias);
                    ArrayList<DataStructureInterface.TreeResponseInterval> result = new ArrayList<>();
                    result.add(get(timeFrom, alias, eTypeArray));
                    return result;
                }
                String linkedAlias = LiveChart.this.getProviderShortName(alias);
                // The intervals cover timeFrom up to timeTo - 1; from 1,000 with step 100 and 3
                // intervals, timeTo is 1,300 and queries reach 1,299.
                long timeTo = timeFrom + step * intervalsNum;
                ArrayList bundles = null;
                ArrayList bundlesLocal = null;
                ArrayList bundlesLocalOrders = null;
                try {
                    bundles = LiveChart.this.hasTreeEvents(eTypeArray)
                            ? LiveChart.this.feedTree.queryTree(new DataRequest(alias, true, DataRequest.RequestType.DATA), timeFrom, timeTo - 1L, timeTo - 1L, intervalsNum,
                            LiveChart.this.getCurrentTime(), false) : null;
                    bundlesLocal = LiveChart.this.hasOrderEvent(eTypeArray)
                            ? LiveChart.this.feedTree.queryTree(new DataRequest(linkedAlias, true, DataRequest.RequestType.ORDER), timeFrom, timeTo - 1L, timeTo - 1L, intervalsNum,
                            LiveChart.this.getCurrentTime(), false) : null;
                    bundlesLocalOrders = LiveChart.this.hasOrderEvent(eTypeArray)
                            ? LiveChart.this.feedTree.queryTree(new DataRequest(linkedAlias, false, DataRequest.RequestType.ORDER), timeFrom, timeTo - 1L, timeTo - 1L, intervalsNum,
                            LiveChart.this.getCurrentTime(), false) : null;
                } catch (BookmapStateException e) {
                    // On failure the bundles stay null and each result gets only the empty events
                    // added below.
                    Log.error("Tree request from strategy failed: ", e);
                    StringBuilder typesString = new StringBuilder(", event types:");
                    for (DataStructureInterface.StandardEvents t : eTypeArray) {
                        typesString.append(" " + t);
                    }
                    Log.error("Original request: " + timeFrom + " " + step + " " + intervalsNum + " " + alias + " " + typesString.toString());
                    Log.error("Most likely, tree was already removed as instrument was unsubscribed, when request happened.");
                }
                ArrayList<DataStructureInterface.TreeResponseInterval> result = new ArrayList<>();
                // Results are built for indices 0 through intervalsNum, one more than the interval
                // count; index 0 is stamped timeFrom - 1 and index i timeFrom + step * i.
                for (int i = 0; i <= intervalsNum; i++) {
                    DataStructureInterface.TreeResponseInterval fullResponse = new DataStructureInterface.TreeResponseInterval();
                    if (bundles != null) {
                        for (DataStructureInterface.StandardEvents t : eTypeArray) {
                            LiveChart.this.putTreeEvent(t, (AggregationEventsBundle) bundles.get(i), fullResponse);
                        }
                    }
                    if (bundlesLocal != null) {
                        for (DataStructureInterface.StandardEvents t : eTypeArray) {
                            LiveChart.this.putOrderEventFromOrders(linkedAlias, alias, t, (PnlExecutionsBundle) bundlesLocal.get(i), fullResponse);
                        }
                    }
                    if (bundlesLocalOrders != null) {
                        // Position placeholder events are added only to the first result.
                        if (i == 0) {
                            LiveChart.this.addFakeOrderEvents(((ExecutionsPnlBundle) bundlesLocalOrders.get(i)).timestamp, linkedAlias, alias, fullResponse);
                        }
                        for (DataStructureInterface.StandardEvents t : eTypeArray) {
                            LiveChart.this.putOrderEventFromExecutions(linkedAlias, alias, t, (ExecutionsPnlBundle) bundlesLocalOrders.get(i), fullResponse);
                        }
                    }
                    LiveChart.this.sortOrderUpdates(fullResponse);
                    LiveChart.this.fillMissingEvents(fullResponse, eTypeArray, timeFrom + (i == 0 ? -1L : step * i));
                    result.add(fullResponse);
                }
                return result;
            }

            public ArrayList<DataStructureInterface.TreeResponseInterval> queryTreeByClass(Class<?> eventClass, String alias, long timeFrom, long step, int intervalsNum,
                                                                                           String symbol, Class<?>[] eTypeArray) {
                checkAlias(symbol);
                // Unlike the standard query, zero intervals return an empty list here.
                if (intervalsNum == 0) {
                    Log.warn("Intervals number: " + intervalsNum + " " + timeFrom + " " + step + " " + symbol + " " + eventClass + " " + alias);
                    return new ArrayList<>();
                }
                long timeTo = timeFrom + step * intervalsNum;
                String key = Layer1ApiUserMessageModifyIndicator.predictFullName(eventClass, alias);
                ArrayList bundles = null;
                try {
                    // Failures of custom queries are swallowed and give empty results.
                    bundles = LiveChart.this.feedTree.queryTree(key, symbol, timeFrom, timeTo - 1L, timeTo - 1L, intervalsNum, LiveChart.this.getCurrentTime());
                } catch (BookmapStateException e2) {
                }
                ArrayList<DataStructureInterface.TreeResponseInterval> result = new ArrayList<>();
                for (int i = 0; i <= intervalsNum; i++) {
                    DataStructureInterface.TreeResponseInterval fullResponse = new DataStructureInterface.TreeResponseInterval();
                    if (bundles != null) {
                        for (Class type : eTypeArray) {
                            putCustomEvent(type, (CustomEventMap) bundles.get(i), fullResponse);
                        }
                    }
                    result.add(fullResponse);
                }
                return result;
            }

            public List<Object> get(Class<?> eTypeClass, String alias, long timeFrom, long timeTo, String symbol)
                    throws IllegalArgumentException {
                checkAlias(symbol);
                String key = Layer1ApiUserMessageModifyIndicator.predictFullName(eTypeClass, alias);
                ArrayList bundles = null;
                try {
                    bundles = LiveChart.this.feedTree.queryTree(key, symbol, timeFrom, timeTo - 1L, timeTo - 1L, 1, LiveChart.this.getCurrentTime());
                } catch (BookmapStateException e2) {
                }
                List result = new ArrayList<>();
                if (bundles != null) {
                    // The raw events are read from the second element of the result.
                    result.addAll(((RawEventsContainer) bundles.get(1)).rawEvents);
                }
                return result;
            }

            private void putCustomEvent(Class<?> type, CustomEventMap bundle, DataStructureInterface.TreeResponseInterval fullResponse) {
                // Only custom event types present in the bundle are added, keyed by the class's
                // string form.
                CustomGeneratedEvent e = bundle.customEvents.get(type);
                if (e != null) {
                    fullResponse.events.put(type.toString(), e);
                }
            }

            public DataStructureInterface.TreeResponseInterval get(Class<?> eTypeClass, String alias, long timeFrom, String symbol,
                                                                   Class<?>[] eTypeArray) {
                checkAlias(symbol);
                DataStructureInterface.TreeResponseInterval fullResponse = new DataStructureInterface.TreeResponseInterval();
                String key = Layer1ApiUserMessageModifyIndicator.predictFullName(eTypeClass, alias);
                CustomEventMap bundle = null;
                try {
                    bundle = (CustomEventMap) LiveChart.this.feedTree.queryAt(key, symbol, timeFrom, LiveChart.this.getCurrentTime());
                } catch (BookmapStateException e2) {
                }
                if (bundle != null) {
                    for (Class type : eTypeArray) {
                        putCustomEvent(type, bundle, fullResponse);
                    }
                }
                return fullResponse;
            }

            public List<? extends CustomGeneratedEvent> get(Class<?> eTypeClass, String alias, long timeFrom,
                                                            String symbol) throws IllegalArgumentException {
                checkAlias(symbol);
                String key = Layer1ApiUserMessageModifyIndicator.predictFullName(eTypeClass, alias);
                RawEventsContainer bundle = null;
                try {
                    bundle = (RawEventsContainer) LiveChart.this.feedTree.queryAt(key, symbol, timeFrom, LiveChart.this.getCurrentTime());
                } catch (BookmapStateException e2) {
                }
                List result = new ArrayList<>();
                if (bundle != null) {
                    result.addAll(bundle.rawEvents);
                }
                return result;
            }

            @Override
            public DataStructureInterface.TreeResponseInterval get(long timeFrom, String alias, DataStructureInterface.StandardEvents[] eTypeArray) {
                checkAlias(alias);
                String linkedAlias = LiveChart.this.getProviderShortName(alias);
                DataStructureInterface.TreeResponseInterval fullResponse = new DataStructureInterface.TreeResponseInterval();
                try {
                    if (LiveChart.this.hasTreeEvents(eTypeArray)) {
                        AggregationEventsBundle bundle = LiveChart.this.feedTree.queryAt(alias, timeFrom);
                        for (DataStructureInterface.StandardEvents t : eTypeArray) {
                            LiveChart.this.putTreeEvent(t, bundle, fullResponse);
                        }
                    }
                    if (LiveChart.this.hasOrderEvent(eTypeArray)) {
                        PnlExecutionsBundle bundleLocal = (PnlExecutionsBundle) LiveChart.this.feedTree
                                .getData(new DataRequest(linkedAlias, true, DataRequest.RequestType.ORDER), timeFrom);
                        ExecutionsPnlBundle bundleLocalOrders = (ExecutionsPnlBundle) LiveChart.this.feedTree
                                .getData(new DataRequest(linkedAlias, false, DataRequest.RequestType.ORDER), timeFrom);
                        // The single-point query always includes placeholder position events, then
                        // both order sources for each requested type.
                        LiveChart.this.addFakeOrderEvents(bundleLocalOrders.timestamp, linkedAlias, alias, fullResponse);
                        for (DataStructureInterface.StandardEvents t : eTypeArray) {
                            LiveChart.this.putOrderEventFromOrders(linkedAlias, alias, t, bundleLocal, fullResponse);
                            LiveChart.this.putOrderEventFromExecutions(linkedAlias, alias, t, bundleLocalOrders, fullResponse);
                        }
                    }
                } catch (BookmapStateException e) {
                    Log.error("Tree request from strategy failed: ", e);
                    StringBuilder typesString = new StringBuilder(", event types:");
                    for (DataStructureInterface.StandardEvents t : eTypeArray) {
                        typesString.append(" " + t);
                    }
                    Log.error("Original request: " + timeFrom + " " + alias + " " + typesString.toString());
                    Log.error("Most likely, tree was already removed as instrument was unsubscribed, when request happened.");
                }
                LiveChart.this.sortOrderUpdates(fullResponse);
                LiveChart.this.fillMissingEvents(fullResponse, eTypeArray, timeFrom);
                return fullResponse;
            }

            @Override
            public List get(Class eventClass, String alias, long timeFrom, long step, int intervalsNum,
                            String symbol, Class[] eTypeArray) {
                return queryTreeByClass(eventClass, alias, timeFrom, step, intervalsNum, symbol, eTypeArray);
            }
        });
    }

    /**
     * Unless the calculator's class carries IgnoreInterface, the indicator's alias filter is
     * narrowed so it shows only for aliases the registry allows and the original filter accepts.
     */
    private Layer1ApiUserMessageModifyIndicator withAliasFilter(Layer1ApiUserMessageModifyIndicator a) {
        Layer1ApiUserMessageModifyIndicator.Builder builder = new Layer1ApiUserMessageModifyIndicator.Builder(a);
        if (a.onlineCalculatable != null) {
            if (((Object) a.onlineCalculatable).getClass().getAnnotation(IgnoreInterface.class) == null) {
                builder.setAliasFiler(new AliasFilter() {

                    @Override
                    public boolean isDisplayedForAlias(String alias) {
                        return instrumentRegistry.isAccessible(alias) && a.aliasFilter.isDisplayedForAlias(alias);
                    }
                });
            }
        }
        return builder.build();
    }

    /**
     * Same narrowing as withAliasFilter, applied to painters whose factory class lacks
     * IgnoreInterface.
     */
    private Layer1ApiUserMessageModifyScreenSpacePainter withPainterAliasFilter(Layer1ApiUserMessageModifyScreenSpacePainter a) {
        Layer1ApiUserMessageModifyScreenSpacePainter.Builder builder = new Layer1ApiUserMessageModifyScreenSpacePainter.Builder(a);
        if (a.screenSpacePainterFactory != null) {
            if (((Object) a.screenSpacePainterFactory).getClass().getAnnotation(IgnoreInterface.class) == null) {
                builder.setAliasFilter(new AliasFilter() {

                    @Override
                    public boolean isDisplayedForAlias(String alias) {
                        return instrumentRegistry.isAccessible(alias) && a.aliasFilter.isDisplayedForAlias(alias);
                    }
                });
            }
        }
        return builder.build();
    }

    /**
     * Each requested type gets an entry; a missing one gets an empty aggregation stamped with
     * timeFrom, so callers never meet an absent key.
     */
    private void fillMissingEvents(DataStructureInterface.TreeResponseInterval fullResponse, DataStructureInterface.StandardEvents[] eTypeArray,
                                   long timeFrom) {
        for (DataStructureInterface.StandardEvents s : eTypeArray) {
            if (!fullResponse.events.containsKey(s.toString())) {
                fullResponse.events.put(s.toString(), createEmptyEvent(s, timeFrom));
            }
        }
    }

    private Object createEmptyEvent(DataStructureInterface.StandardEvents s, long timeFrom) {
        switch (s) {
            case DEPTH:
                return new DepthAggregationEvent(timeFrom);
            case MBO:
                return new MboAggregationEvent(timeFrom);
            case TRADE:
                return new TradeAggregationEvent(timeFrom);
            case ORDER:
                return new OrderUpdatesExecutionsAggregationEvent(timeFrom);
            default:
                throw new IllegalArgumentException("Unknown event type: " + s.toString());
        }
    }

    /**
     * When the tracked instrument has a saved position, adds a pending placeholder order and one
     * execution of the saved size at the saved value, both under a random fake: id, to the ORDER
     * entry. Nothing is added when the saved count is zero or the alias has no entry.
     */
    private void addFakeOrderEvents(long timeFrom, String linkedAlias, String alias,
                                    DataStructureInterface.TreeResponseInterval fullResponse) {
        synchronized (throttles) {
            ChartManagerBase.ThrottleEntry trackedOrdersThrottle = throttles.get(linkedAlias);
            if (trackedOrdersThrottle != null) {
                OrderUpdatesExecutionsAggregationEvent events = (OrderUpdatesExecutionsAggregationEvent) fullResponse.events
                        .get(DataStructureInterface.StandardEvents.ORDER.toString());
                if (events == null) {
                    events = new OrderUpdatesExecutionsAggregationEvent(timeFrom);
                    fullResponse.events.put(DataStructureInterface.StandardEvents.ORDER.toString(), events);
                }
                String fakeOrderId = "fake:" + UUID.randomUUID().toString();
                if (trackedOrdersThrottle.savedCount != 0) {
                    // fake order created
                    events.orderUpdates.add(new OrderUpdatedEvent(timeFrom,
                            new OrderInfoUpdate(alias, fakeOrderId, true, OrderType.LMT, fakeOrderId, false, 0, false, 0, false, 0.0, false,
                                    OrderDuration.IOC, false, OrderStatus.PENDING_SUBMIT, false, 0.0, false, 0.0, false, false, false, timeFrom, false),
                            alias));
                    // fake executions events created to simulate position
                    events.orderUpdates.add(new OrderExecutedEvent(timeFrom,
                            new ExecutionInfo(fakeOrderId, trackedOrdersThrottle.savedCount, trackedOrdersThrottle.savedValue, fakeOrderId, timeFrom),
                            alias));
                }
            }
        }
    }

    /**
     * Sorts the merged order updates and executions by time; the sort is stable, so same-time
     * events keep their merge order. A non-event in the list throws.
     */
    private void sortOrderUpdates(DataStructureInterface.TreeResponseInterval fullResponse) {
        OrderUpdatesExecutionsAggregationEvent events = (OrderUpdatesExecutionsAggregationEvent) fullResponse.events
                .get(DataStructureInterface.StandardEvents.ORDER.toString());
        if (events != null) {
            Collections.sort(events.orderUpdates, new Comparator<Object>() {

                @Override
                public int compare(Object o1, Object o2) {
                    if ((o1 instanceof Event) && (o2 instanceof Event)) {
                        return new Long(((Event) o1).time).compareTo(Long.valueOf(((Event) o2).time));
                    }
                    throw new IllegalStateException("Should not happen");
                }
            });
        }
    }

    /**
     * True when any requested type needs market data from the tree.
     */
    private boolean hasTreeEvents(DataStructureInterface.StandardEvents[] eTypeArray) {
        for (DataStructureInterface.StandardEvents s : eTypeArray) {
            if (s == DataStructureInterface.StandardEvents.DEPTH || s == DataStructureInterface.StandardEvents.MBO
                    || s == DataStructureInterface.StandardEvents.TRADE) {
                return true;
            }
        }
        return false;
    }

    private boolean hasOrderEvent(DataStructureInterface.StandardEvents[] eTypeArray) {
        for (DataStructureInterface.StandardEvents s : eTypeArray) {
            if (s == DataStructureInterface.StandardEvents.ORDER) {
                return true;
            }
        }
        return false;
    }

    /**
     * ORDER and any other type are left to the order paths.
     */
    private void putTreeEvent(DataStructureInterface.StandardEvents t, AggregationEventsBundle eventsBundle,
                              DataStructureInterface.TreeResponseInterval result) {
        switch (t) {
            case DEPTH:
                result.events.put(t.toString(), eventsBundle.depthAggregation);
                break;
            case TRADE:
                result.events.put(t.toString(), eventsBundle.tradeAggregation);
                break;
            case MBO:
                result.events.put(t.toString(), eventsBundle.mboAggregation);
                break;
            default:
        }
    }

    /**
     * Both the history bundle and the execution bundle feed the same ORDER entry through
     * convertOrderUpdates.
     */
    private void putOrderEventFromOrders(String linkedAlias, String alias, DataStructureInterface.StandardEvents t,
                                         PnlExecutionsBundle ordersBundle, DataStructureInterface.TreeResponseInterval result) {
        switch (t) {
            case ORDER:
                convertOrderUpdates(linkedAlias, alias, ordersBundle.timestamp, ordersBundle.executionsAggregation.orderUpdates, result);
                break;
            default:
        }
    }

    private void putOrderEventFromExecutions(String linkedAlias, String alias, DataStructureInterface.StandardEvents t,
                                             ExecutionsPnlBundle executionsBundle, DataStructureInterface.TreeResponseInterval result) {
        switch (t) {
            case ORDER:
                convertOrderUpdates(linkedAlias, alias, executionsBundle.timestamp, executionsBundle.executionsAggregation.orderUpdates, result);
                break;
            default:
        }
    }

    /**
     * Appends order updates to the ORDER entry, rewriting events of the linked alias onto the
     * requested alias with cross-trading ids. With lastTimestamp at -1, as set by
     * onInstrumentAdded, the execution cutoff is EXPIRY_NANOS - 1; without an entry it is 0, so
     * only positive times pass.
     */
    private void convertOrderUpdates(String linkedAlias, String alias, long time, List<Event> orderUpdates,
                                     DataStructureInterface.TreeResponseInterval result) {
        OrderUpdatesExecutionsAggregationEvent events = (OrderUpdatesExecutionsAggregationEvent) result.events
                .get(DataStructureInterface.StandardEvents.ORDER.toString());
        if (events == null) {
            events = new OrderUpdatesExecutionsAggregationEvent(time);
            result.events.put(DataStructureInterface.StandardEvents.ORDER.toString(), events);
        }
        long lastOrdersCanceledForTrackedInstrumentTimestamp = 0L;
        synchronized (throttles) {
            ChartManagerBase.ThrottleEntry trackedOrdersThrottle = throttles.get(linkedAlias);
            if (trackedOrdersThrottle != null) {
                lastOrdersCanceledForTrackedInstrumentTimestamp = trackedOrdersThrottle.lastTimestamp + EXPIRY_NANOS;
            }
        }
        for (Event u : orderUpdates) {
            if (u instanceof OrderExecutedEvent) {
                // executions up to the last tracked timestamp are skipped
                if (u.time > lastOrdersCanceledForTrackedInstrumentTimestamp) {
                    OrderExecutedEvent ou = (OrderExecutedEvent) u;
                    ExecutionInfo executionInfo = ou.executionInfo;
                    ExecutionInfo ei = executionInfo.toBuilder()
                            .setOrderId(makeCrossTradingId(alias, linkedAlias, executionInfo.orderId))
                            .setExecutionId(makeCrossTradingId(alias, linkedAlias, executionInfo.executionId)).build();
                    // Executions keep their class: plain and wrapper events are rebuilt as the
                    // same type under the requested alias, and any other class throws.
                    if (ou.alias.equals(linkedAlias)) {
                        if (((Object) ou).getClass() == OrderExecutedEvent.class) {
                            ou = new OrderExecutedEvent(ou.time, ei, alias);
                        } else if (((Object) ou).getClass() == OrderExecutedWrapperEvent.class) {
                            ou = new OrderExecutedWrapperEvent(ou.time, ei, alias);
                        } else {
                            throw new RuntimeException("Unknown update subclass " + ((Object) ou).getClass());
                        }
                    }
                    events.orderUpdates.add(ou);
                }
            } else if (((Object) u).getClass() == OrderUpdatedEvent.class || ((Object) u).getClass() == OrderUpdatedWrapperEvent.class) {
                OrderUpdatedEvent ou = (OrderUpdatedEvent) u;
                if (ou.alias.equals(linkedAlias)) {
                    OrderInfoUpdate orderInfoUpdate = ou.orderInfoUpdate;
                    OrderInfoUpdate oi = orderInfoUpdate.toBuilder()
                            .setInstrumentAlias(alias)
                            .setOrderId(makeCrossTradingId(alias, linkedAlias, orderInfoUpdate.orderId)).build();
                    // Updates of the linked alias are rebuilt from a clone to keep their class and
                    // time, with alias and id rewritten; updates of other aliases pass unchanged.
                    OrderUpdatedEvent copy = (OrderUpdatedEvent) ou.clone();
                    if (((Object) copy).getClass() == OrderUpdatedEvent.class) {
                        ou = new OrderUpdatedEvent(copy.time, oi, alias);
                    } else if (((Object) copy).getClass() == OrderUpdatedWrapperEvent.class) {
                        ou = new OrderUpdatedWrapperEvent(copy.time, oi, alias);
                    } else {
                        throw new RuntimeException("Unknown update subclass " + ((Object) copy).getClass());
                    }
                }
                events.orderUpdates.add(ou);
            } else {
                // Events of any other class are passed through as they are.
                events.orderUpdates.add(u);
            }
        }
    }

    /**
     * Applies the message to every instrument under the shared lock; broadcastPainterMessage does
     * the same for painters.
     */
    private void broadcastIndicatorMessage(IndicatorMessage message) {
        synchronized (lock) {
            for (InstrumentTracker instrument : instruments.values()) {
                instrument.applyIndicatorMessage(message);
            }
        }
    }

    private void broadcastPainterMessage(PainterMessage message) {
        synchronized (lock) {
            for (InstrumentTracker instrument : instruments.values()) {
                instrument.applyPainterMessage(message);
            }
        }
    }

    /**
     * With filterInstruments, the name leaves the disabled map and is added to or removed from the
     * active one; then each instrument whose alias passes the filter is updated. Runs under the
     * shared lock, and subclasses may override it.
     */
    protected void applyIndicatorChange(Layer1ApiUserMessageModifyIndicator indicator, boolean filterInstruments) {
        synchronized (lock) {
            if (filterInstruments) {
                disabledIndicators.remove(indicator.fullName);
                if (indicator.isAdd) {
                    indicators.put(indicator.fullName, indicator);
                } else {
                    indicators.remove(indicator.fullName);
                }
            }
            for (InstrumentTracker instrument : instruments.values()) {
                applyIndicatorToInstrument(instrument, indicator);
            }
        }
    }

    protected void applyPainterChange(Layer1ApiUserMessageModifyScreenSpacePainter painter, boolean filterInstruments) {
        synchronized (lock) {
            if (filterInstruments) {
                disabledPainters.remove(painter.fullName);
                if (painter.isAdd) {
                    screenSpacePainters.put(painter.fullName, painter);
                } else {
                    screenSpacePainters.remove(painter.fullName);
                }
            }
            for (InstrumentTracker instrument : instruments.values()) {
                applyPainterToInstrument(instrument, painter);
            }
        }
    }

    /**
     * Instruments the filter rejects are left untouched and their chart is not notified.
     */
    private void applyIndicatorToInstrument(InstrumentTracker instrument, Layer1ApiUserMessageModifyIndicator indicator) {
        if (indicator.aliasFilter.isDisplayedForAlias(instrument.account)) {
            if (indicator.isAdd) {
                instrument.addIndicator(indicator);
            } else {
                instrument.removeIndicator(indicator);
            }
            ChartPanel listener = instrument.getListener();
            if (listener != null) {
                listener.modifyIndicator(indicator.isAdd, indicator);
            }
        }
    }

    private void applyPainterToInstrument(InstrumentTracker instrument, Layer1ApiUserMessageModifyScreenSpacePainter painter) {
        if (painter.aliasFilter.isDisplayedForAlias(instrument.account)) {
            if (painter.isAdd) {
                instrument.addPainter(painter);
            } else {
                instrument.removePainter(painter);
            }
            instrument.getListener();
        }
    }

    /**
     * Linear search by alias; returns null when no instrument matches.
     */
    private ChartPanel findChartPanel(String alias) {
        for (InstrumentTracker instrument : instruments.values()) {
            if (alias.equals(instrument.account)) {
                return instrument.getListener();
            }
        }
        return null;
    }

    private void showChartWindow(String alias) {
        ChartPanel listener = findChartPanel(alias);
        if (listener != null) {
            listener.setCrosshairShown(true);
        }
    }

    private void hideChartWindow(String alias) {
        ChartPanel listener = findChartPanel(alias);
        if (listener != null) {
            listener.zoomIn();
        }
    }

    /**
     * A null directory makes the export and import commands log a warning and return.
     */
    private Path getFeedDirectory() {
        return AppVersion.feedsDirectoryPath;
    }

    /**
     * Only provider listeners are added under a lock; the other lists are added to without one.
     */
    @Override
    public void addProviderListener(ProviderEventListener listener) {
        synchronized (providerListeners) {
            providerListeners.add(listener);
        }
    }

    @Override
    public void addOrderListener(OrderUpdateListener e) {
        orderListeners.add(e);
    }

    @Override
    public void addPositionListener(PositionListener c) {
        statusListeners.add(c);
    }

    @Override
    public void addOrderChangeListener(OrderChangeListener b) {
        executionListeners.add(b);
    }

    @Override
    public void addTimeListener(OrderTimeListener d) {
        cancelListeners.add(d);
    }

    /**
     * Cancels the given order through the provider.
     */
    @Override
    public void addOrder(Order workingOrder) {
        cancelOrderById(workingOrder.getInstrument().account, workingOrder.getOrderId());
    }

    /**
     * Sends a move-to-market update for the order; an unknown order number is logged and ignored.
     */
    @Override
    public void removeOrder(Order workingOrder) {
        String orderString = dataHolder.getOrderString(workingOrder.getOrderId());
        if (orderString == null) {
            Log.debugFree("can't find order", workingOrder.getOrderId());
            return;
        }
        OrderMoveToMarketParameters parameters = new OrderMoveToMarketParameters(orderString, 5);
        provider.updateOrder(parameters);
    }

    @Override
    public Layer1ApiProviderSupportedFeatures getFeatures(String alias) {
        return provider.getSupportedFeatures();
    }

    @Override
    public Layer1ApiProviderSupportedFeatures getFeaturesByType(ProviderType type) {
        throw new UnsupportedOperationException("Not supported");
    }

    /**
     * Moves an order so its effective price becomes the new one. For a stop or stop-limit not yet
     * triggered the effective price is the stop and both prices shift by the same difference;
     * otherwise the limit moves and the stop stays. A stop-limit with stop 100 and limit 101 moved
     * to 98 gives diff -2, stop 98, limit 99.
     */
    @Override
    public void setLevelPrice(String account, int orderId, double newLimitPrice) {
        Log.tradeFree("gui_move_order symbol=", account, " orderId=", orderId, " price=", newLimitPrice);
        String orderKey = dataHolder.getOrderString(orderId);
        if (orderKey == null) {
            Log.error("Order string not found");
            return;
        }
        OrderInfo info = orderInfos.get(orderKey);
        boolean b = info.type == OrderType.STP || info.type == OrderType.STP_LMT;
        b &= !info.stopTriggered;
        double diff = newLimitPrice - (b ? info.stopPrice : info.limitPrice);
        double movedLimitPrice = (info.limitPrice + diff);
        double movedStopPrice = info.stopPrice + (b ? diff : 0.0);
        OrderMoveParameters parameters = new OrderMoveParameters(orderKey, movedStopPrice, movedLimitPrice);
        provider.updateOrder(parameters);
    }

    /**
     * Resizes a group of orders to a new total. Orders are sorted by most recent queue loss first;
     * the difference is applied to the first order that can take it, while an order that would
     * reach zero or less is cancelled and its size added back. Orders 3 and 2 set to 1: delta -4,
     * the 3 is cancelled (delta -1), the 2 is resized to 1. Do-not-increase orders are skipped for
     * growth.
     */
    @Override
    public void setLevels(String account, int[] orderIds, int newQuantity) {
        Log.tradeFree("gui_change_order_size symbol:", account, " orderIds:", Arrays.toString(orderIds), " newSize=", newQuantity);
        InstrumentTracker instrument = getInstrument(account);
        if (instrument == null) {
            Log.warnFree("instrument for gui_change_order_size not found, symbol=", account);
            return;
        }
        Order[] orders = Arrays.stream(orderIds)
                .mapToObj(i -> instrument.ordersById.get(i))
                .sorted((o1, o2) -> Long.compare(o2.getLastQueueLostTime(), o1.getLastQueueLostTime()))
                .toArray(i -> new Order[i]);
        int delta = newQuantity - Arrays.stream(orders).mapToInt(workingOrder -> workingOrder.getRemaining()).sum();
        for (int i = 0; i < orders.length && delta != 0; i++) {
            Order workingOrder = orders[i];
            int orderId = workingOrder.getOrderId();
            int quantity = workingOrder.getRemaining();
            if (delta > -quantity) {
                if (!workingOrder.isDoNotIncrease() || delta < 0) {
                    Log.tradeFree("   modify orderId: ", orderId, " size: ", quantity, "->", quantity + delta);
                    resizeOrder(account, orderId, quantity + delta);
                    delta = 0;
                }
            } else {
                Log.tradeFree("   cancel orderId: ", orderId);
                cancelOrderById(account, orderId);
                delta += quantity;
            }
        }
    }

    @Override
    public boolean isLevelActive(int orderId) {
        return bracketTracker.hasOrder(orderId);
    }

    /**
     * Maps the chart number to the provider order id and sends a resize; an unknown number is
     * logged and ignored.
     */
    void resizeOrder(String alias, int orderId, int newQuantity) {
        String orderString = dataHolder.getOrderString(orderId);
        if (orderString == null) {
            Log.error("Order string not found");
            return;
        }
        OrderResizeParameters parameters = new OrderResizeParameters(orderString, newQuantity);
        provider.updateOrder(parameters);
    }

    /**
     * Registers the alias, resets its throttle entry and sets the size multiplier, then on the
     * event thread replaces any existing tracker with a new one, applies stored messages,
     * indicators and painters, and subscribes the chart. The format cache of the alias is cleared
     * afterwards.
     */
    @Override
    public void onInstrumentAdded(String alias, InstrumentInfo x) {
        instrumentRegistry.register(alias, x);
        synchronized (throttles) {
            throttles.putIfAbsent(alias, new ChartManagerBase.ThrottleEntry());
            ChartManagerBase.ThrottleEntry trackedOrdersThrottle = throttles.get(alias);
            trackedOrdersThrottle.lastTimestamp = -1L;
            trackedOrdersThrottle.snapshot();
        }
        estimator.setMultiplier(alias, x.sizeMultiplier);
        try {
            // The retry condition returns !closing, so retries stop once close begins.
            Utils.runOnEdtRetrying(() -> {
                if (instruments.containsKey(alias)) {
                    // A repeated add for the same alias replaces the old tracker instead of
                    // keeping two.
                    removeInstrument(alias, false);
                }
                InstrumentTracker instrument = new OverridingTracker(alias, x);
                synchronized (instrumentLock) {
                    instrument.setPositionRecord(eventSink);
                }
                registerListener(instrument);
                instrument.multiplier = x.multiplier;
                instrument.tickSize = x.pips;
                instrument.symbol = instrument.account;
                instrument.type = x.type;
                instruments.put(alias, instrument);
                for (IndicatorMessage message : indicatorMessages.values()) {
                    instrument.applyIndicatorMessage(message);
                }
                for (PainterMessage message : painterMessages.values()) {
                    instrument.applyPainterMessage(message);
                }
                selectProvider(alias);
                ChartSettings settings = SettingsManager.getInstance().findChartSettings(alias, false);
                if (SettingsManager.getInstance().getGeneralSettings().isResetZoomOnSubscribe()) {
                    settings.getTimeSlices().loadDefaultSettings();
                    settings.getBookMapGlTableSettings().getRecenterSettings().setZoomDefaults();
                }
                // The account is required before subscribing; the message lists the known aliases
                // to trace a missing one.
                Objects.requireNonNull(instrument.account, "Alias is null: " + instrument.account + " " + alias + " " + x.symbol + " " + instruments.keySet());
                host.subscribeInstrument(instrument.account);
                instrument.initTrackers(this, host, feedTree);
                synchronized (indicators) {
                    indicators.values().forEach(indicator -> {
                        applyIndicatorToInstrument(instrument, indicator);
                    });
                }
                synchronized (screenSpacePainters) {
                    screenSpacePainters.values().forEach(painter -> {
                        applyPainterToInstrument(instrument, painter);
                    });
                }
                Log.infoFree("contractDetails", instrument.account, x.pips, x.multiplier);
            }, () -> {
                return !closing;
            });
        } catch (InvocationTargetException | InterruptedException e) {
            throw new RuntimeException(e);
        }
        clearFormatCache(alias);
    }

    /**
     * Unknown aliases are logged and dropped, and a negative size throws. The tracker gets the
     * price multiplied by the tick size, so 4,000 at 0.25 gives 1,000.0, while calculators get the
     * price as received.
     */
    @Override
    public void onTrade(String alias, double price, int size, TradeInfo tradeInfo) {
        InstrumentTracker instrument = getInstrument(alias);
        if (instrument == null) {
            Log.debugFree("order_book_reset: unknown instrument: ", alias);
            return;
        }
        if (size < 0) {
            throw new IllegalArgumentException("onTrade Negative size " + alias + " " + price + " " + size + " " + tradeInfo);
        }
        instrument.onTrade(provider.getCurrentTime(), price * instrument.tickSize, size, tradeInfo);
        instruments.values().forEach(other -> {
            IndicatorModelManager manager = other.getIndicatorManager();
            if (manager != null) {
                manager.forEachCalculator((Consumer<OnlineValueCalculatorAdapter>) adapter -> adapter.onTrade(alias, price, size, tradeInfo));
            }
        });
    }

    /**
     * Same checks as onTrade, but the tracker gets the integer price unscaled, stamped with the
     * provider's current time.
     */
    @Override
    public void onDepth(String alias, boolean isBid, int price, int size) {
        InstrumentTracker instrument = getInstrument(alias);
        if (instrument == null) {
            Log.infoFree("on_depth_data: unknown instrument: ", alias);
            return;
        }
        if (size < 0) {
            throw new IllegalArgumentException("onDepth Negative size " + alias + " " + isBid + " " + price + " " + size);
        }
        instrument.onDepth(provider.getCurrentTime(), isBid, price, size);
        instruments.values().forEach(other -> {
            IndicatorModelManager manager = other.getIndicatorManager();
            if (manager != null) {
                manager.forEachCalculator((Consumer<OnlineValueCalculatorAdapter>) adapter -> adapter.onDepth(alias, isBid, price, size));
            }
        });
    }

    /**
     * MBO events are stamped with the provider's current time before they reach the tracker; the
     * replace and cancel handlers below do the same.
     */
    @Override
    public void onMboSend(String alias, String orderId, boolean isBid, int price, int size) {
        InstrumentTracker instrument = getInstrument(alias);
        if (instrument == null) {
            Log.infoFree("onMboSend: unknown instrument: ", alias);
            return;
        }
        long timestamp = provider.getCurrentTime();
        instrument.onEvent(new MboSendEvent(timestamp, orderId, isBid, price, size));
        instruments.values().forEach(other -> {
            IndicatorModelManager manager = other.getIndicatorManager();
            if (manager != null) {
                manager.forEachCalculator((Consumer<OnlineValueCalculatorAdapter>) adapter -> adapter.onMboSend(alias, orderId, isBid, price, size));
            }
        });
    }

    @Override
    public void onMboReplace(String alias, String orderId, int price, int size) {
        InstrumentTracker instrument = getInstrument(alias);
        if (instrument == null) {
            Log.infoFree("onMboReplace: unknown instrument: ", alias);
            return;
        }
        long timestamp = provider.getCurrentTime();
        instrument.onEvent(new MboReplaceEvent(timestamp, orderId, price, size));
        instruments.values().forEach(other -> {
            IndicatorModelManager manager = other.getIndicatorManager();
            if (manager != null) {
                manager.forEachCalculator((Consumer<OnlineValueCalculatorAdapter>) adapter -> adapter.onMboReplace(alias, orderId, price, size));
            }
        });
    }

    @Override
    public void onMboCancel(String alias, String orderId) {
        InstrumentTracker instrument = getInstrument(alias);
        if (instrument == null) {
            Log.infoFree("onMboCancel: unknown instrument: ", alias);
            return;
        }
        long timestamp = provider.getCurrentTime();
        instrument.onEvent(new MboCancelEvent(timestamp, orderId));
        instruments.values().forEach(other -> {
            IndicatorModelManager manager = other.getIndicatorManager();
            if (manager != null) {
                manager.forEachCalculator((Consumer<OnlineValueCalculatorAdapter>) adapter -> adapter.onMboCancel(alias, orderId));
            }
        });
    }

    @Override
    public void onMarketMode(String alias, MarketMode marketMode) {
        Log.infoFree("onMarketMode alias=" + alias + " mode = " + marketMode);
        onInstrumentEvent(alias, new MarketModeEvent(provider.getCurrentTime(), marketMode));
        instruments.values().forEach(other -> {
            IndicatorModelManager manager = other.getIndicatorManager();
            if (manager != null) {
                manager.forEachCalculator((Consumer<OnlineValueCalculatorAdapter>) adapter -> adapter.onMarketMode(alias, marketMode));
            }
        });
    }

    /**
     * Active-depth subscribers hear the range before the tracker records its event.
     */
    @Override
    public void onLevelSet(String alias, int firstPrice, int lastPrice) {
        synchronized (depthListeners) {
            for (Layer1ApiUserMessageSubscribeActiveDepth.a depthListener : depthListeners) {
                depthListener.a(alias, new ActiveDepth.Range(firstPrice, lastPrice));
            }
        }
        onInstrumentEvent(alias, new AdEvent(provider.getCurrentTime(), firstPrice, lastPrice));
    }

    @Override
    public void onLevelRemoved(String alias, int firstPrice, int lastPrice) {
        onInstrumentEvent(alias, new LevelStatisticEvent(provider.getCurrentTime(), firstPrice, lastPrice));
    }

    @Override
    public void onLevelsChanged(String alias, int price, int limitEffective, int stopEffective, boolean realUpdate) {
        onInstrumentEvent(alias, new LevelUpdateEvent(provider.getCurrentTime(), price, limitEffective, stopEffective, realUpdate));
    }

    @Override
    public void onLevelFlag(String alias, int relativeHalfSpread, int timeInMillis, boolean isBasicInterface) {
        onInstrumentEvent(alias, new PriceSizeEvent(provider.getCurrentTime(), relativeHalfSpread, timeInMillis, isBasicInterface));
    }

    @Override
    public void onLevelCleared(String alias, int price, int size) {
        onInstrumentEvent(alias, new QuotesDeltaEvent(provider.getCurrentTime(), price, size));
    }

    /**
     * Uses the time passed in rather than the provider clock. Open-interest updates become one
     * event kind and other updates a referenced level stamped with that time; the alias's widgets
     * manager also gets the volume axis values.
     */
    @Override
    public void onTradeEvent(String alias, long time, double price, int size, boolean openInterestUpdate) {
        if (openInterestUpdate) {
            onInstrumentEvent(alias, new StopLevelEvent(time, price, size));
        } else {
            ReferencedLevelEvent level = new ReferencedLevelEvent(time, price, size);
            level.referenceTime = time;
            onInstrumentEvent(alias, level);
        }
        WidgetsManager holder = valueCalculators.get(alias);
        if (holder != null) {
            holder.setVolumeAxisParams(price, size);
        }
    }

    /**
     * Price updates become referenced level events at the provider's current time, and the alias's
     * widgets manager gets the price axis values.
     */
    @Override
    public void onPriceUpdate(String alias, double price, int size) {
        onInstrumentEvent(alias, new ReferencedLevelEvent(provider.getCurrentTime(), price, size));
        WidgetsManager holder = valueCalculators.get(alias);
        if (holder != null) {
            holder.setPriceAxisParams(price, size);
        }
    }

    /**
     * An unknown alias drops the event; referenced level events log it at debug level and others
     * at info level.
     */
    protected void onInstrumentEvent(String alias, Event e) {
        InstrumentTracker instrument = getInstrument(alias);
        if (instrument == null) {
            if (e instanceof ReferencedLevelEvent) {
                Log.debug("on_data: unknown instrument: ", alias);
            } else {
                Log.infoFree("on_data: unknown instrument: ", alias);
            }
            return;
        }
        instrument.onEvent(e);
    }

    @Override
    public void onBulkUpdate(String alias, Map<CandleInterval, Candle> levelsSnapshot) {
        onInstrumentEvent(alias, new LevelsSnapshotEvent(provider.getCurrentTime(), levelsSnapshot));
    }

    @Override
    public void onTypedUpdate(String alias, int price, int volume, TradeCounters counters,
                              boolean resetSubscription) {
        onInstrumentEvent(alias, new ResetEvent(provider.getCurrentTime(), price, volume, counters, resetSubscription));
    }

    /**
     * Processes an order update in stages: links a loaded order re-sent by applyLoadedOrders,
     * informs the position guard and order listeners, stores the info, updates the chart tracker
     * under the lock, then forwards to every calculator with cross-trading copies for instruments
     * linked to this alias.
     */
    @Override
    public void onOrderUpdated(OrderInfoUpdate orderUpdate) {
        instrumentRegistry.recordUpdate(orderUpdate);
        synchronized (clientIdToOrderId) {
            // A client id registered by applyLoadedOrders links the provider's new order number to
            // the chart number the loaded order had, so the tracker history continues; the entry
            // is used once and removed.
            String orderKey = clientIdToOrderId.get(orderUpdate.clientId);
            if (orderKey != null) {
                InstrumentTracker instrument = getInstrument(orderUpdate.instrumentAlias);
                if (instrument != null) {
                    InstrumentTracker.OrderIdMap ordersMap = instrument.getOrderIdMap();
                    if (ordersMap != null) {
                        Integer remoteId = dataHolder.findOrderNumber(orderUpdate.orderId);
                        if (remoteId == null) {
                            remoteId = dataHolder.assignOrderNumber(orderUpdate.orderId);
                        }
                        Integer localId = orderNumbers.get(orderKey);
                        if (localId != null) {
                            ordersMap.alias(localId.intValue(), remoteId.intValue());
                        }
                    }
                }
                clientIdToOrderId.remove(orderUpdate.clientId);
            }
        }
        tradeGuard.onOrderUpdate(orderUpdate, getProviderType(orderUpdate.instrumentAlias));
        onOrderInfo(orderUpdate);
        String alias = orderUpdate.instrumentAlias;
        // previous holds the prior info, used below to spot a reject after pending submit and a
        // return from DISCONNECTED.
        OrderInfo previous = orderInfos.put(orderUpdate.orderId, orderUpdate);
        try {
            synchronized (lock) {
                long update = provider.getCurrentTime();
                if (orderUpdate instanceof OrderUpdateEvent) {
                    update = ((OrderUpdateEvent) orderUpdate).getTime();
                }
                InstrumentTracker instrument = getInstrument(alias);
                if (instrument == null) {
                    Log.debugFree("symbol", alias, "not found");
                    return;
                }
                // Each provider order id gets a stable chart number the first time it is seen.
                Integer remoteId = dataHolder.findOrderNumber(orderUpdate.orderId);
                if (remoteId == null) {
                    remoteId = dataHolder.assignOrderNumber(orderUpdate.orderId);
                }
                Order workingOrder = instrument.ordersById.get(remoteId);
                // Branches: a new active order is added; cancel or reject closes a known order;
                // DISCONNECTED marks it as such; a reject of an unknown order marks its price
                // level and, after pending submit, is shown as added and cancelled at once;
                // otherwise a known unfilled order is updated.
                if (workingOrder == null && orderUpdate.status.isActive()) {
                    Order newOrder = new Order(remoteId, instrument, orderUpdate.isBuy, orderUpdate.type, orderUpdate.limitPrice, orderUpdate.stopPrice,
                            orderUpdate.unfilled, getPrice(alias));
                    newOrder.setStatus(orderUpdate.status);
                    newOrder.setStopTriggered(orderUpdate.stopTriggered);
                    newOrder.setDoNotIncrease(orderUpdate.doNotIncrease);
                    instrument.onOrder(newOrder, update);
                    setPriceLevel(alias, orderUpdate.isBuy, newOrder.getEffectivePrice());
                } else if (workingOrder != null && (orderUpdate.status == OrderStatus.CANCELLED || orderUpdate.status == OrderStatus.REJECTED)) {
                    workingOrder.setStatus(OrderStatus.CANCELLED);
                    instrument.onOrderCancel(workingOrder, update);
                } else if (workingOrder != null && orderUpdate.status == OrderStatus.DISCONNECTED) {
                    workingOrder.setStatus(OrderStatus.DISCONNECTED);
                    instrument.onOrderCancel(workingOrder, update);
                } else if (orderUpdate.status == OrderStatus.REJECTED) {
                    // Stop types mark the level at the stop price, other types at the limit price.
                    double levelIdx = orderUpdate.type != OrderType.STP && orderUpdate.type != OrderType.STP_LMT ? orderUpdate.limitPrice : orderUpdate.stopPrice;
                    setPriceLevel(alias, orderUpdate.isBuy, levelIdx);
                    if (previous != null && previous.status == OrderStatus.PENDING_SUBMIT) {
                        Order newOrder = new Order(remoteId, instrument, orderUpdate.isBuy, orderUpdate.type, orderUpdate.limitPrice, orderUpdate.stopPrice,
                                orderUpdate.unfilled, getPrice(alias));
                        newOrder.setStopTriggered(orderUpdate.stopTriggered);
                        instrument.onOrder(newOrder, update);
                        newOrder.setStatus(OrderStatus.CANCELLED);
                        instrument.onOrderCancel(newOrder, update);
                    }
                } else if (workingOrder != null && workingOrder.getStatus() != OrderStatus.FILLED) {
                    double oldPrice = workingOrder.getEffectivePrice();
                    int oldRemaining = workingOrder.getRemaining();
                    workingOrder.setFilled(orderUpdate.filled);
                    workingOrder.setRemaining(orderUpdate.unfilled);
                    workingOrder.setStopPrice(orderUpdate.stopPrice);
                    workingOrder.setLimitPrice(orderUpdate.limitPrice);
                    workingOrder.setStopTriggered(orderUpdate.stopTriggered);
                    double newPrice = workingOrder.getEffectivePrice();
                    // Queue position resets when the effective price moves by more than half a
                    // tick or the size grows; with tick 0.25 a move of 0.1 keeps it and a move of
                    // 0.25 resets it.
                    if (Math.abs(oldPrice - newPrice) > instrument.tickSize / 2.0 || workingOrder.getRemaining() > oldRemaining) {
                        workingOrder.updateLastQueueLostTime();
                        workingOrder.setOrderQueue(instrument.getRowForPrice(workingOrder.isBuy(), newPrice));
                    }
                    // A known order coming back from DISCONNECTED to an active status is shown as
                    // working again.
                    if (previous != null && previous.status == OrderStatus.DISCONNECTED && orderUpdate.status.isActive()) {
                        workingOrder.setStatus(OrderStatus.WORKING);
                        instrument.onOrderAccepted(workingOrder);
                    }
                    instrument.onOrderModified(workingOrder, update);
                    if (orderUpdate.status == OrderStatus.FILLED) {
                        workingOrder.setStatus(OrderStatus.FILLED);
                        instrument.onOrderInactive(workingOrder, update);
                    }
                }
            }
        } catch (Exception e) {
            // Errors while updating the tracker are logged and the update still reaches
            // calculators; an unknown alias returns earlier and skips them.
            Log.warn("on_new_order error:", e);

        }
        instruments.values().forEach(other -> {
            IndicatorModelManager manager = other.getIndicatorManager();
            if (manager != null) {
                manager.forEachCalculator((Consumer<OnlineValueCalculatorAdapter>) adapter -> adapter.onOrderUpdated(orderUpdate));
                String linkedAlias = getProviderShortName(other.account);
                // Cross trading applies when another instrument's linked symbol is this update's
                // alias; that instrument's calculators also get a copy under its own alias and a
                // cross-trading id.
                boolean crossTrading = linkedAlias.equals(orderUpdate.instrumentAlias)
                        && !linkedAlias.equals(other.account);
                if (crossTrading) {
                    OrderInfoUpdate oi = orderUpdate
                            .toBuilder()
                            .setInstrumentAlias(other.account)
                            .setOrderId(makeCrossTradingId(other.account, linkedAlias, orderUpdate.orderId)).build();
                    manager.forEachCalculator((Consumer<OnlineValueCalculatorAdapter>) adapter -> adapter.onOrderUpdated(oi));
                }
            }
        });
    }

    /**
     * Notifies listeners first, then needs both the chart number and the stored order info; the
     * execution reaches the tracker with its own time when it carries one. Calculators get it as
     * is, plus cross-trading copies as in onOrderUpdated.
     */
    @Override
    public void onOrderExecuted(ExecutionInfo executionInfo) {
        onExecutionInfo(executionInfo);
        Integer remoteId = dataHolder.findOrderNumber(executionInfo.orderId);
        OrderInfo originalInfo = orderInfos.get(executionInfo.orderId);
        if (remoteId == null || originalInfo == null) {
            Log.warn("Order corresponding to execution not found");
            return;
        }
        InstrumentTracker instrument = getInstrument(originalInfo.instrumentAlias);
        if (instrument == null) {
            Log.debugFree("symbol", originalInfo.instrumentAlias, "not found");
            return;
        }
        ScaledValue r = new ScaledValue(remoteId);
        r.setAmount(executionInfo.price);
        r.setRawValue(executionInfo.size);
        r.setDivisor(getPrice(originalInfo.instrumentAlias));
        r.setLabel(executionInfo.executionId);
        long execution = provider.getCurrentTime();
        if (executionInfo instanceof ExecutionEvent) {
            execution = ((ExecutionEvent) executionInfo).getTime();
        }
        instrument.onExecution(remoteId.intValue(), r, execution);
        instruments.values().forEach(other -> {
            IndicatorModelManager manager = other.getIndicatorManager();
            if (manager != null) {
                manager.forEachCalculator((Consumer<OnlineValueCalculatorAdapter>) adapter -> adapter.onOrderExecuted(executionInfo));
                String linkedAlias = getProviderShortName(other.account);
                boolean crossTrading = linkedAlias.equals(originalInfo.instrumentAlias)
                        && !linkedAlias.equals(other.account);
                if (crossTrading) {
                    ExecutionInfo ei = executionInfo.toBuilder()
                            .setOrderId(makeCrossTradingId(other.account, linkedAlias, originalInfo.orderId))
                            .setExecutionId(makeCrossTradingId(other.account, linkedAlias, executionInfo.executionId)).build();
                    manager.forEachCalculator((Consumer<OnlineValueCalculatorAdapter>) adapter -> adapter.onOrderExecuted(ei));
                }
            }
        });
    }

    /**
     * Subclasses that handle logins must override this; the default throws.
     */
    @Override
    public void onLoginFailed(LoginFailedReason reason, String message) {
        throw new UnsupportedOperationException("Should be implemented by subclass if needed");
    }

    /**
     * While no recording file has been started, each successful login calls updateUI, which opens
     * one when the recorder is running.
     */
    @Override
    public void onLoginSuccessful() {
        Log.info("onLoginSuccessful, firstRecordingStarted = " + firstRecordingStarted);
        workspaceStable = true;
        if (!firstRecordingStarted) {
            updateUI();
        }
        host.setActive(true);
    }

    @Override
    public void onConnectionLost(DisconnectionReason reason, String message) {
        host.setActive(false);
        // The fixed text below marks a connection attempt rather than a loss; it sets connecting,
        // which silences the next restored message and keeps the position guard from being reset
        // then.
        if (reason == DisconnectionReason.SIMULTANEOUS_LOGIN || reason == DisconnectionReason.FATAL) {
            // Fatal and simultaneous-login reasons show the provider's own text.
            systemTextSink.showMessage(providerType, message);
        } else if ("(This is a fake message to indicate that we are in process of connecting to a platform)".equals(message)) {
            connecting = true;
        } else {
            systemTextSink.showMessage(providerType, "Connection lost. Reconnecting...");
        }
    }

    /**
     * Clears both order histories of each instrument under the lock, reactivates the host, and
     * shows the restored text and resets the position guard unless this follows the connecting
     * marker.
     */
    @Override
    public void onConnectionRestored() {
        synchronized (lock) {
            for (InstrumentTracker instrument : instruments.values()) {
                instrument.getHistory(true).clear();
                instrument.getHistory(false).clear();
            }
        }
        host.setActive(true);
        if (!connecting) {
            systemTextSink.showMessage(providerType, "Connection restored!");
            tradeGuard.reset();
        }
        connecting = false;
    }

    /**
     * A single account, or isReady being false, picks index 0 without asking. Cancelling the
     * dialog gives -1 and exits the application, so -1 is never returned.
     */
    public int selectAccount(AccountInfo[] availableAccounts) {
        if (availableAccounts.length == 1 || !isReady()) {
            return 0;
        }
        String[] accountSummaries = Arrays.stream(availableAccounts)
                .map(info -> {
                    return info.summary;
                }).toArray(i -> new String[i]);
        AccountSelectorDialog dialog = new AccountSelectorDialog(host.getFrame(), accountSummaries, false);
        dialog.setVisible(true);
        if (dialog.selectedIndex == -1) {
            exit();
        }
        dialog.dispose();
        return dialog.selectedIndex;
    }

    /**
     * For each provider listener and each currency, a currency without a rate is reported through
     * onProviderStatus and, when named, with rate 1; otherwise with its rate; six summary rows
     * follow, the total being unrealized plus realized. Equity sums balances converted to base, so
     * 100 without rate plus 50 at rate 2 gives 200.
     */
    @Override
    public void onBalance(BalanceInfo balance) {
        ProviderType defaultProvider = defaultProviderType();
        synchronized (providerListeners) {
            for (ProviderEventListener listener : providerListeners) {
                for (BalanceInfo.BalanceInCurrency currency : balance.balancesInCurrency) {
                    if (currency.rateToBase == null) {
                        listener.onProviderStatus(defaultProvider, currency.currency);
                        if ( currency.currency != null ) {
                            listener.onProviderMeasure(defaultProvider, currency.currency, 1.0);
                        }
                    } else {
                        listener.onProviderMeasure(defaultProvider, currency.currency, currency.rateToBase.doubleValue());
                    }
                    listener.onProviderValue(defaultProvider, AccountSummaryPanel.SummaryRow.accountBalance, currency.currency, currency.balance);
                    listener.onProviderValue(defaultProvider, AccountSummaryPanel.SummaryRow.unrealizedProfitLoss, currency.currency, currency.unrealizedPnl);
                    listener.onProviderValue(defaultProvider, AccountSummaryPanel.SummaryRow.realizedProfitLoss, currency.currency, currency.realizedPnl);
                    listener.onProviderValue(defaultProvider, AccountSummaryPanel.SummaryRow.totalProfitLoss, currency.currency, currency.unrealizedPnl + currency.realizedPnl);
                    listener.onProviderValue(defaultProvider, AccountSummaryPanel.SummaryRow.previousDayBalance, currency.currency, currency.previousDayBalance);
                    listener.onProviderValue(defaultProvider, AccountSummaryPanel.SummaryRow.netLiquidityValue, currency.currency, currency.netLiquidityValue);
                }
                if (balance.accountName != null) {
                    listener.onProviderMessage(defaultProvider, balance.accountName);
                }
            }
        }
        double equity = balance.balancesInCurrency.stream()
                .mapToDouble(b -> b.rateToBase == null ? b.balance : b.balance * b.rateToBase.doubleValue())
                .sum();
        providerValues.put(defaultProvider, equity);
        instruments.values().forEach(other -> {
            IndicatorModelManager manager = other.getIndicatorManager();
            if (manager != null) {
                manager.forEachCalculator((Consumer<OnlineValueCalculatorAdapter>) adapter -> adapter.onBalance(balance));
            }
        });
    }

    /**
     * Subclasses must supply the provider type under which balances are reported.
     */
    protected ProviderType defaultProviderType() {
        throw new UnsupportedOperationException("Not implemented");
    }

    /**
     * Acts only when isReady is true. The alias's throttle entry gets the position and average
     * price and is snapshotted while within its timeout; that saved position is what
     * addFakeOrderEvents replays to strategies. Then the tracker's provider summary is filled, a
     * Position goes to listeners unless duplicate, and calculators get the info.
     */
    @Override
    public void onStatus(StatusInfo info) {
        if (!isReady()) {
            return;
        }
        String alias = info.instrumentAlias;
        InstrumentTracker instrument = getInstrument(alias);
        synchronized (throttles) {
            ChartManagerBase.ThrottleEntry trackedOrdersThrottle = throttles.get(alias);
            if (trackedOrdersThrottle == null) {
                trackedOrdersThrottle = new ChartManagerBase.ThrottleEntry();
                throttles.put(alias, trackedOrdersThrottle);
            }
            trackedOrdersThrottle.count = info.position;
            trackedOrdersThrottle.value = info.averagePrice;
            if (trackedOrdersThrottle.isWithinTimeout(provider.getCurrentTime())) {
                trackedOrdersThrottle.snapshot();
            }
        }
        tradeGuard.onStatusUpdate(info);
        if (instrument != null) {
            if (instrument.summaryOverride == null) {
                instrument.summaryOverride = instrument.new PositionSummary();
            }
            instrument.summaryOverride.realizedPnl = info.unrealizedPnl + info.realizedPnl;
            instrument.summaryOverride.openPnl = info.unrealizedPnl;
            instrument.summaryOverride.position = info.position;
            instrument.summaryOverride.buyVolume = info.volume;
            instrument.summaryOverride.sellVolume = info.workingBuys;
            instrument.summaryOverride.pendingBuy = info.workingSells;
            instrument.summaryOverride.averagePrice = info.averagePrice;
            instrument.summaryOverride.setPnlText(info.averagePrice);
        }
        Position position = new Position();
        position.setSequence(0);
        position.setInstrumentAlias(info.instrumentAlias);
        position.setLong(info.position > 0);
        position.setSize(Math.abs(info.position));
        position.setTime(getPrice(alias));
        position.setAveragePrice(info.averagePrice);
        position.setCurrency(info.currency);
        position.setUnrealizedPnl(info.unrealizedPnl);
        if (!info.isDuplicate) {
            for (PositionListener c : statusListeners) {
                c.onPositionUpdate(position);
            }
        }
        instruments.values().forEach(other -> {
            IndicatorModelManager manager = other.getIndicatorManager();
            if (manager != null) {
                manager.forEachCalculator((Consumer<OnlineValueCalculatorAdapter>) adapter -> adapter.onStatus(info));
            }
        });
    }

    /**
     * Returns 0 once close has dropped the provider.
     */
    @Override
    public long getCurrentTime() {
        return provider == null ? 0L : provider.getCurrentTime();
    }

    @Override
    public String getAlias() {
        return provider == null ? null : provider.getSource();
    }

    /**
     * Sends the alias's heatmap reset settings to its tracker: the reset interval in minutes
     * counts only when interval reset is selected, so 30 becomes 0 otherwise, plus whether
     * end-of-day reset is selected.
     */
    @Override
    public void selectProvider(String zone) {
        HeatmapSettings heatmap = SettingsManager.getInstance().getChartSettings(zone).getStudies().getHeatmap();
        Set resetTypes = heatmap.getResetTypes();
        int resetInterval = heatmap.getResetInterval();
        if (!resetTypes.contains(HeatmapSettings.ResetType.INTERVAL)) {
            resetInterval = 0;
        }
        onInstrumentEvent(zone, new DepthExpirySettingsMessage(zone, resetInterval, TimeUnit.MINUTES, resetTypes.contains(HeatmapSettings.ResetType.EOD), false));
    }

    @Override
    public boolean isProviderConnected(String alias) {
        return provider.getSupportedFeatures().marketMode;
    }

    @Override
    public boolean isProviderEnabled(String alias) {
        return provider.getSupportedFeatures().trading;
    }

    /**
     * Sends any object up the provider chain as a user message.
     */
    @Override
    public void setContext(Object o) {
        provider.sendUserMessage(o);
    }

    @Override
    public void setSettings(String zone, WidgetsManager holder) {
        valueCalculators.put(zone, holder);
    }

    @Override
    public void removeProvider(String zone) {
        valueCalculators.remove(zone);
    }

    @Override
    public EventSource getWorkspace() {
        return feedTree;
    }

    @Override
    public void setTradesEnabled(boolean enabled) {
    }

    @Override
    public void setNotesEnabled(boolean enabled) {
    }

    @Override
    public RecordingIndicator.RecordingHost getPreferences() {
        return recordingHandler;
    }

    @Override
    public void setAlertHandler(StrategyRunner runner) {
        // Locks are always taken in the order callbacks, then feedListenerSet; setOrderListener
        // does the same.
        synchronized (callbacks) {
            synchronized (feedListenerSet) {
                feedListenerSet.add(runner);
            }
            for (StateListener c : callbacks) {
                c.onStateChanged(runner, false);
            }
        }
    }

    /**
     * Adds the callback once, then replays each known runner to it in insertion order; the flag is
     * true for all but the last, so three runners give true, true, false.
     */
    @Override
    public void setOrderListener(StateListener callback) {
        synchronized (callbacks) {
            if (!callbacks.contains(callback)) {
                callbacks.add(callback);
            }
            synchronized (feedListenerSet) {
                StrategyRunner[] runners = feedListenerSet.toArray(new StrategyRunner[0]);
                for (int i = 0; i < runners.length; i++) {
                    callback.onStateChanged(runners[i], i < runners.length - 1);
                }
            }
        }
    }

    @Override
    public void removeOrderListener(StateListener callback) {
        synchronized (callbacks) {
            callbacks.remove(callback);
        }
    }

    @Override
    public boolean isHistoricalDataEnabled() {
        return historicalDataEnabled;
    }

    @Override
    public void addHistoricalData(String alias, long width) {
        UsageTracker.recordKeyEvent(UsageEvent.HISTORICAL_DATA_ADD, "alias=" + alias + " width=" + width);
        provider.sendUserMessage(new HistoricalDataAddMessage(alias, width));
    }

    /**
     * Uses the historical width lookup once its reply has arrived; before that it warns and
     * returns (0, 0).
     */
    @Override
    public MutablePair<Long, Long> getRange(String alias) {
        if (historicalInterface != null) {
            return historicalInterface.lookup(alias);
        }
        Log.warn("getMaxHistoricalDataWidth with no interface to get width");
        return new MutablePair(0L, 0L);
    }

    /**
     * Asks the chain which provider type serves the account; returns null once the provider is
     * closed.
     */
    @Override
    public ProviderType getProviderType(String account) {
        AliasProviderMessage.ProviderTypeRequest request = new AliasProviderMessage.ProviderTypeRequest(account);
        return provider == null ? null : (ProviderType) provider.sendUserMessage(request);
    }

    @Override
    protected String getNotesKey(String alias) {
        return stripExchangeSuffix(alias);
    }

    /**
     * Removes a prefix made of the first character followed by .US., so A.US.XYZ becomes XYZ;
     * other aliases are returned unchanged. An empty alias throws from substring.
     */
    private String stripExchangeSuffix(String alias) {
        String pref = alias.substring(0, 1);
        String exchange = pref + ".US.";
        if (alias.startsWith(exchange)) {
            alias = alias.substring(exchange.length());
        }
        return alias;
    }

    /**
     * The provider type is found through the order's stored info when possible, else it is null;
     * the message is sent without a type. onPlaceRejected works the same way.
     */
    @Override
    public void onModifyRejected(int orderId, String reason) {
        String orderString = dataHolder.getOrderString(orderId);
        ProviderType providerType = null;
        if (orderString != null) {
            OrderInfo info = orderInfos.get(orderString);
            if (info != null) {
                providerType = getProviderType(info.instrumentAlias);
            }
        }
        sendSystemText("Order modification rejected." + "\nReason: " + reason, null, providerType);
    }

    @Override
    public void onPlaceRejected(int orderId, String reason) {
        String orderString = dataHolder.getOrderString(orderId);
        ProviderType providerType = null;
        if (orderString != null) {
            OrderInfo info = orderInfos.get(orderString);
            if (info != null) {
                providerType = getProviderType(info.instrumentAlias);
            }
        }
        sendSystemText("Order placement rejected." + "\nReason: " + reason, null, providerType);
    }
}
