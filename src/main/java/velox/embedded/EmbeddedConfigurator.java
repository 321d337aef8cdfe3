/*
 * Configures and runs an embedded chart engine inside a host Swing application through static
 * methods that write into global flag classes (FeatureFlags, BuildFlags, AppVersion,
 * RuntimeFlags). The host first passes storage, paths and callbacks through setters, then calls
 * initialize to check activation and fill provider options and chart defaults. start loads the
 * workspace, opens the data library once and builds the chart core and launcher on the host frame.
 * connect, disconnect, getProvider, loadAdditionalHistoricalData and stop all work on the core
 * that start stores, so they throw NullPointerException if called before start.
 */
package velox.embedded;

import com.dxfeed.ipf.InstrumentProfile;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JMenuItem;

import velox.api.layer1.InstrumentAddButtonListener;
import velox.api.layer1.Layer1ApiProvider;
import velox.api.layer1.common.Log;
import velox.api.layer1.data.ProviderType;
import velox.api.layer1.data.SubscribeInfo;
import velox.api.layer1.layers.Layer1ApiRelay;
import velox.api.layer1.providers.data.DxFeedUtils;
import velox.api.layer1.utils.PriceRangeCalculationHelper;
import velox.bookmap.BuildFlags;
import velox.bookmap.AppVersion;
import velox.bookmap.ActivationChecker;
import velox.bookmap.ColorManager;
import velox.bookmap.DataLibrary;
import velox.bookmap.FeatureFlags;
import velox.bookmap.HistoricalDataAddMessage;
import velox.bookmap.HistoricalDataDepthHolder.HistoricalDepthSetting;
import velox.bookmap.MsvcrtLoader;
import velox.bookmap.MultiplatformLiveChart;
import velox.bookmap.OpenGlChecker;
import velox.bookmap.RuntimeFlags;
import velox.bookmap.SecureKeyStore;
import velox.bookmap.SettingsManager;
import velox.bookmap.SubscribePanel;
import velox.bookmap.TimerFactory;
import velox.bookmap.WindowContentPanel;
import velox.config.beans.tradingplatformconnections.TradingPlatformConnection;
import velox.gui.laf.newbookmap.enums.Placement;
import velox.opengl.painter.data.Alignment;

public class EmbeddedConfigurator {

	/**
	 * Set only after DataLibrary.initialize succeeds, so a failed attempt is retried on the next
	 * start.
	 */
	private static boolean dataLibraryInitialized = false;

	/**
	 * Assigned by start; each later call to start replaces it.
	 */
	private static MultiplatformLiveChart bookmapCore;

	static SubscribePanel bookmapLauncher;

	/**
	 * Built lazily by getProvider and then reused on every later call.
	 */
	private static Layer1ApiProvider provider = null;

	/**
	 * Activation tier: DX_A and DX_B lift the exchange restriction on the dxFeed providers, DX_C
	 * keeps it, and only DX_A also adds GDAX and sets defaultLimit in initialize.
	 */
	public static enum FeaturePackage {

		DX_A("DX-A"),
		DX_B("DX-B"),
		DX_C("DX-C");

		private final String id;

		FeaturePackage(String id) {
			this.id = id;
		}

		public String getId() {
			return id;
		}
	}

	/**
	 * Stored by extendHeatmapRightClickMenu; it gets the instrument alias and a start and end time
	 * and returns the menu items to add.
	 */
	@FunctionalInterface
	public static interface HeatmapMenuExtender {
		Collection<JMenuItem> createMenuItems(String alias, long timeStart, long timeEnd);
	}

	/**
	 * Hands the same storage object to both SettingsManager and SecureKeyStore, so general
	 * settings and secure keys share one key space.
	 */
	public static void setSettingsStorrage(SettingsStorage settingsStorage) {
		SettingsManager.init(settingsStorage);
		SecureKeyStore.initialize(settingsStorage);
	}

	public static void saveSettings() {
		SettingsManager.getInstance().saveGeneralSettings();
	}

	/**
	 * Writes a static default flag; setGpuAccelerationState instead changes the stored general
	 * settings.
	 */
	public static void setGpuAccelerationDefault(boolean value) {
		AppVersion.GPU_ACCELERATION_ON = value;
	}

	public static void setGpuAccelerationState(boolean value) {
		SettingsManager.getInstance().getGeneralSettings().setGpuAccelerationOn(value);
	}

	public static boolean getGpuAccelerationState() {
		return SettingsManager.getInstance().getGeneralSettings().isGpuAccelerationOn();
	}

	/**
	 * Shorthand for the full overload with the dark scheme and a listener that ignores the
	 * activation result.
	 */
	public static void initialize(FeaturePackage fp, String info, String info2, long expMillis, byte[] serverResponse) {
		initialize(fp, info, info2, expMillis, serverResponse, true, result -> {});
	}

	public static void initialize(FeaturePackage fp, String info, String info2, long expMillis, byte[] serverResponse,
			boolean darkScheme, ActivationStatusListener listener) {

		Alignment.initFieldId();

		// instantiated only for its class initialization
		new PriceRangeCalculationHelper();

		RuntimeFlags.tradingEnabled = true;
		AppVersion.legacyRendering = false;
		AppVersion.betaFeatures = false;
		AppVersion.newUi = true;

		// Runs early so that ColorManager.initColors has its colors ready before activation and
		// the remaining setup.
		enableDarkMode(darkScheme);

		BuildFlags.embedded = true;

		// The listener goes straight to the activation check; the flags below are set whatever the
		// check reports.
		ActivationChecker.checkActivation(fp, info, info2, expMillis, serverResponse, listener);

		applyDefaultSettings();
		// Runs after applyDefaultSettings, and the package-specific steps below run after both.
		applyFeaturePackage(fp);

		FeatureFlags.instanceLabel = "EMBEDDED-" + info + "-" + info2;
		FeatureFlags.edition = FeatureFlags.EditionKind.EMBEDDED;

		FeatureFlags.embeddedMode = true;
		// Copies the current map, adds one entry and stores an unmodifiable view, so any later
		// direct put on strategyFields throws UnsupportedOperationException; calling initialize
		// again only rewrites the same key.
		Map extraOptions = new HashMap<>(FeatureFlags.ChartOptions.strategyFields);
		extraOptions.put("TimeAndSaleWindow", true);
		FeatureFlags.ChartOptions.strategyFields = Collections.unmodifiableMap(extraOptions);

		FeatureFlags.providerOptions.put(ProviderType.RANDOM, new FeatureFlags.ProviderOptions());

		FeatureFlags.dxSources.add(DxFeedUtils.b.b);
		FeatureFlags.dxSources.add(DxFeedUtils.b.c);
		FeatureFlags.dxSources.add(DxFeedUtils.b.d);
		FeatureFlags.dxSources.add(DxFeedUtils.b.e);
		FeatureFlags.dxSources.add(DxFeedUtils.b.f);
		FeatureFlags.dxSources.add(DxFeedUtils.b.g);

		// Both exchange keys get the same code and precision values.
		FeatureFlags.exchangeCodes.put("US", 36);
		FeatureFlags.exchangeCodes.put("CME", 36);

		FeatureFlags.exchangePrecisions.put("US", 1);
		FeatureFlags.exchangePrecisions.put("CME", 1);

		// Checked after applyFeaturePackage, so DX_A also gets GDAX provider options and a
		// defaultLimit of 5.
		if(fp == FeaturePackage.DX_A) {
			FeatureFlags.providerOptions.put(ProviderType.GDAX, new FeatureFlags.ProviderOptions());
			FeatureFlags.defaultLimit = 5;
		}
	}

	/**
	 * Puts DxFeedOptions for three provider types with a symbol limit of 20. Example: DX_B gives
	 * DXFEED and DXFEED_CME noExchangeRestriction true, while DXDEMO always gets false.
	 */
	private static void applyFeaturePackage(FeaturePackage fp) {

		boolean noExchangeRestriction = false;
		int symbolsLimit = 10 * 2;

		// A null package throws NullPointerException here; for each enum constant a case is
		// matched, so default is not reached.
		switch(fp) {
			case DX_C:
				noExchangeRestriction = false;
				break;
			case DX_A:
				noExchangeRestriction = true;
				break;
			case DX_B:
				noExchangeRestriction = true;
				break;
			default:
				break;
		}

		FeatureFlags.providerOptions.put(
				ProviderType.DXFEED,
				new FeatureFlags.DxFeedOptions(true, noExchangeRestriction, symbolsLimit));
		FeatureFlags.providerOptions.put(
				ProviderType.DXFEED_CME,
				new FeatureFlags.DxFeedOptions(true, noExchangeRestriction, symbolsLimit));
		FeatureFlags.providerOptions.put(
				ProviderType.DXDEMO,
				new FeatureFlags.DxFeedOptions(true, false, symbolsLimit));
	}

	/**
	 * Repeats the activation check and the provider options, but does not touch the GDAX entry or
	 * defaultLimit that initialize sets for DX_A.
	 */
	public static void changeFeaturePackage(
			FeaturePackage featurePackage,
			String key,
			String accountId,
			long timestamp,
			byte[] permission,
			ActivationStatusListener listener) {

		ActivationChecker.checkActivation(featurePackage, key, accountId, timestamp, permission, listener);

		applyFeaturePackage(featurePackage);
	}

	/**
	 * Turns chart layers, trading, demo, heatmap and dxFeed on, and switches off a fixed set of
	 * optional features such as recording, scripting, alerts and news.
	 */
	private static void applyDefaultSettings() {

		FeatureFlags.ChartOptions.showDepth = true;
		FeatureFlags.ChartOptions.showTrades = true;
		FeatureFlags.ChartOptions.showGrid = true;
		FeatureFlags.ChartOptions.showLabels = true;
		FeatureFlags.ChartOptions.showBubbles = true;
		FeatureFlags.ChartOptions.showVolumeProfile = true;

		FeatureFlags.liveTradingAllowed = true;
		FeatureFlags.demoAllowed = true;
		FeatureFlags.heatmapEnabled = true;
		FeatureFlags.dxFeedEnabled = true;

		BuildFlags.offlineMode = true;
		FeatureFlags.gocEnabled = false;
		FeatureFlags.cmeGroupVisible = false;
		RuntimeFlags.workspaceAutoSave = false;
		FeatureFlags.localHistoryEnabled = false;
		FeatureFlags.ChartOptions.showOrders = false;
		FeatureFlags.depthHistoryEnabled = false;
		FeatureFlags.allowRecording = false;
		FeatureFlags.multiProviderEnabled = false;
		FeatureFlags.rithmicEnabled = false;
		FeatureFlags.ctrlZEnabled = false;
		FeatureFlags.scriptingEnabled = false;
		FeatureFlags.alertsEnabled = false;
		RuntimeFlags.orderPanelHidden = false;
		FeatureFlags.chartSharingEnabled = false;
		RuntimeFlags.chartTradingHidden = false;
		FeatureFlags.legacyUi = false;
		RuntimeFlags.multiMonitor = false;
		FeatureFlags.newsEnabled = false;
	}

	public static void setInstrumentAddListener(InstrumentAddButtonListener listener) {
		BuildFlags.addButtonHandler = listener;
	}

	public static void setDxfeedServerAddress(String dxfeedServerAddress) {
		BuildFlags.dxfeedServerAddress = dxfeedServerAddress;
	}

	public static void setDxfeedTokenGenerationFunction(Function<String, String> tokenGenerator) {
		BuildFlags.dxfeedTokenGenerator = tokenGenerator;
	}

	/**
	 * Fails fast on null, unlike the sound, feeds and screenshots setters, which store null as
	 * given.
	 */
	public static void setCachePath(Path cacheDirPath) {
		Objects.requireNonNull(cacheDirPath, "Cache directory path can not be null");
		AppVersion.dataPath = cacheDirPath;
	}

	public static void setDataLibraryPath(Path dataLibDirPath) {
		Objects.requireNonNull(dataLibDirPath, "Data library directory path can not be null");
		BuildFlags.dataLibraryPath = dataLibDirPath;
	}

	public static void setSoundDirectoryPath(Path soundDirPath) {
		BuildFlags.soundsDirectory = soundDirPath;
	}

	public static void setFeedsDirectoryPath(Path feedsDirPath) {
		AppVersion.feedsDirectoryPath = feedsDirPath;
	}

	public static void setTemporaryFilesDirectoryPath(Path tempDirPath) {
		Objects.requireNonNull(tempDirPath);
		BuildFlags.tempDirectory = tempDirPath;
	}

	public static void setScreenshotsDirectoryPath(Path screenshotsDirPath) {
		AppVersion.screenshotsDirectory = screenshotsDirPath;
	}

	public static void setInstrumentDuplicationEnabled(boolean value) {
		AppVersion.duplicateInstruments = value;
	}

	/**
	 * Runs the OpenGL check when no earlier check is recorded or when mandatory is true. Example:
	 * check done and mandatory false means nothing runs.
	 */
	public static void blockingCheckGpuAccelerationAvailability(String vendor, String renderer, boolean mandatory) {
		boolean runCheck =
				!SettingsManager.getInstance().getGeneralSettings().isGpuAccelerationCheckDone() || mandatory;

		if(runCheck) {
			OpenGlChecker openGlChecker = new OpenGlChecker();
			Log.info("Running blocking GPU acceleration check");
			openGlChecker.checkOpenGlAsync(vendor, renderer);
			boolean olGlResult = openGlChecker.isOpenGlAvailable();
			Log.info("GPU acceleration check result: " + olGlResult);
			// A failed check only turns acceleration off; a passing check leaves the stored
			// setting as it is.
			if(!olGlResult) {
				SettingsManager.getInstance().getGeneralSettings().setGpuAccelerationOn(false);
			}
			// Recorded whatever the result, so later non-mandatory calls skip the check.
			SettingsManager.getInstance().getGeneralSettings().setGpuAccelerationCheckDone(true);
		} else {
			Log.info("Not running GPU acceleration check as it was already run");
		}
	}

	/**
	 * The order is timers, then workspace, then data library, and only then the chart core and the
	 * launcher that wraps it.
	 */
	public static void start(JFrame frame) {

		TimerFactory.ensureInitialized();

		SettingsManager.getInstance().loadWorkspace(null, null, false);

		initDataLibrary();

		WindowContentPanel windowContentPanel = new WindowContentPanel(false, frame);
		bookmapCore = new MultiplatformLiveChart();
		bookmapLauncher = new SubscribePanel(bookmapCore, windowContentPanel);
	}

	/**
	 * Provider types with no options entry are ignored without error; GDAX, for example, gets an
	 * entry only under DX_A. Connections made here are never demo.
	 */
	public static void connect(ProviderType providerType) {
		if(FeatureFlags.providerOptions.containsKey(providerType)) {
			TradingPlatformConnection tradingPlatformConnection = new TradingPlatformConnection();
			tradingPlatformConnection.setProviderType(providerType);
			tradingPlatformConnection.setDemo(false);

			bookmapCore.connect(tradingPlatformConnection, true, null);
		}
	}

	public static void disconnect(ProviderType providerType) {
		bookmapCore.isTradeStation(providerType);
	}

	public static void stop() {
		TimerFactory.ensureInitialized();
		bookmapCore.close();
	}

	/**
	 * Wraps the core's Layer1 provider in a relay whose subscribe calls read the static
	 * bookmapCore field each time they run.
	 */
	public static Layer1ApiProvider getProvider() {

		if(provider == null) {

			provider = new Layer1ApiRelay(bookmapCore.getLayer1Provider()) {
				@Override
				public void subscribe(SubscribeInfo subscribeInfo) {
					bookmapCore.subscribe(subscribeInfo);
				}

				public void subscribe(String alias, String exchange, String type) {
					bookmapCore.subscribe(new SubscribeInfo(alias, exchange, type));
				}
			};
		}

		return provider;
	}

	/**
	 * Idempotent: after one success, later calls return at once. The checked IOException is
	 * rethrown unchecked, so start fails with it.
	 */
	private static void initDataLibrary() {
		if(dataLibraryInitialized) {
			return;
		}

		try {
			DataLibrary.initialize();
		} catch (IOException e) {
			throw new RuntimeException("Failed to initialize data library manager", e);
		}

		dataLibraryInitialized = true;
	}

	private static void setInstanceName(String instanceName) {
		BuildFlags.instanceName = instanceName;
	}

	/**
	 * Indexes profiles by symbol; with duplicate symbols the last profile wins, an empty list
	 * stores an empty map and a null list throws NullPointerException. The new map replaces any
	 * earlier one.
	 */
	public static void setInstrumentProfiles(List<InstrumentProfile> ip) {
		HashMap<String, InstrumentProfile> map = new HashMap<>();
		for(InstrumentProfile i : ip) {
			map.put(i.getSymbol(), i);
		}
		BuildFlags.instrumentProfiles = map;
	}

	/**
	 * Stores a fixed JSON color-mapping string as the default mappings, replacing any previous
	 * value.
	 */
	public static void applyTosColorMaps() {
		final String guid =
				"[{\"keyPoints\":[{\"r\":0.10588235408067703,\"g\":0.10588235408067703,\"b\":0.10588235408067703,\"x\":0.0},{\"r\":0.0,\"g\":0.5490196347236633,\"b\":0.800000011920929,\"x\":0.42242242242242245},{\"r\":0.929411768913269,\"g\":0.929411768913269,\"b\":0.929411768913269,\"x\":0.7227227227227228},{\"r\":1.0,\"g\":1.0,\"b\":0.0,\"x\":0.8778778778778779},{\"r\":1.0,\"g\":0.6078431606292725,\"b\":0.0,\"x\":1.0}],\"useSplines\":false},{\"keyPoints\":[{\"r\":0.10588235408067703,\"g\":0.10588235408067703,\"b\":0.10588235408067703,\"x\":0.0},{\"r\":0.0,\"g\":0.5490196347236633,\"b\":0.800000011920929,\"x\":0.45045045045045046},{\"r\":0.929411768913269,\"g\":0.929411768913269,\"b\":0.929411768913269,\"x\":0.6246246246246246},{\"r\":1.0,\"g\":1.0,\"b\":0.0,\"x\":0.7687687687687688},{\"r\":1.0,\"g\":0.6078431606292725,\"b\":0.0,\"x\":0.8778778778778779},{\"r\":1.0,\"g\":0.0,\"b\":0.0,\"x\":0.958958958958959},{\"r\":0.5882353186607361,\"g\":0.0,\"b\":0.0,\"x\":1.0000200000000001}],\"useSplines\":false}]";
		BuildFlags.defaultColorMappings = guid;
	}

	/**
	 * A null orderBookId becomes "AUTO".
	 */
	public static void setHistoricalDataSettings(String alias, String orderBookId, String type, long timeMs) {

		if(orderBookId == null) {
			orderBookId = "AUTO";
		}

		HistoricalDepthSetting entry =
				new HistoricalDepthSetting(alias, orderBookId, type, null, 0, timeMs);

		// The same entry object goes into both the workspace settings and the general settings.
		SettingsManager.getInstance().getWorkspaceSettings().getHistoricalDataDepthSettings().setEntry(entry);
		SettingsManager.getInstance().getGeneralSettings().getHistoricalDataDepthSettings().setEntry(entry);
	}

	public static void setGettingStartedGuideEnabled(boolean enabled) {
		AppVersion.gettingStartedEnabled = enabled;
	}

	/**
	 * System.setProperty throws NullPointerException for a null path.
	 */
	public static void setPainterDllForcedPath(String painterDllPath) {
		System.setProperty("velox.opengl.painter.PainterDllForcedPath", painterDllPath);
	}

	public static void loadMsvcrt(String path) {
		MsvcrtLoader.loadLibraries(path);
	}

	public static void setStructuredExceptionHookForcedPath(String path) {
		System.setProperty("velox.structuredexceptionhook.StructuredExceptionHookHelperForcedPath", path);
	}

	public static void setAdditionalHistoricalDataButtonVisible(boolean visible) {
		AppVersion.additionalHistoricalDataButtonVisible = visible;
	}

	public static void loadAdditionalHistoricalData(String alias, long timeMs) {
		// Converts milliseconds to nanoseconds, e.g. 1500 ms becomes 1_500_000_000; values above
		// about 9.2e12 ms overflow the long.
		getProvider().sendUserMessage(new HistoricalDataAddMessage(alias, timeMs * 1_000_000L));
	}

	public static void setChartReopenRequestListener(Runnable chartReopenRequestListener) {
		AppVersion.guideRestartHandler = chartReopenRequestListener;
	}

	public static void setContextSwitchLagDetectedListener(Runnable contextSwitchLagDetectedListener) {
		AppVersion.gpuLagHandler = contextSwitchLagDetectedListener;
	}

	public static void setRemainingFreeSpaceForCacheListener(Consumer<Integer> remainingFreeSpaceForCacheListener) {
		AppVersion.freeSpaceHandler = remainingFreeSpaceForCacheListener;
	}

	public static void extendHeatmapRightClickMenu(HeatmapMenuExtender heatmapMenuExtender) {
		AppVersion.heatmapMenuExtender = heatmapMenuExtender;
	}

	public static void setStatisticsKeyEventListener(Consumer<String> statisticsKeyEventListener) {
		AppVersion.statisticsKeyEventListener = statisticsKeyEventListener;
	}

	public static void addComponentPlacementHandler(BiConsumer<JComponent, Placement> binder) {
		// Chains onto the existing binder with andThen, so handlers run in the order they were
		// added; a null binder throws NullPointerException.
		BuildFlags.placementBinder = BuildFlags.placementBinder.andThen(binder);
	}

	public static void enableDarkMode(boolean darkMode) {
		// Picks the scheme from the flag: true gives "TOS_DARK", false gives "TOS_LIGHT".
		enableDarkMode(darkMode, darkMode ? "TOS_DARK" : "TOS_LIGHT");
	}

	public static void enableDarkMode(boolean darkMode, String colorScheme) {
		BuildFlags.iconColor = darkMode;
		AppVersion.colorSchemeName = colorScheme;
		// Called after both fields are set, so colors are built from the new scheme.
		ColorManager.initColors();
	}

	public static MultiplatformLiveChart getBookmapCore() {
		return bookmapCore;
	}

}
