/*
 * Holds the application's top-level settings as one mutable object: scalar flags, nested settings
 * objects for separate areas, and collections of connections, subscriptions, charts and strategy
 * entries. The constructor calls loadDefaultSettings, which gives nearly every field a fresh
 * default instance or an empty collection, so a new object is usable without further setup. Most
 * getters return the live nested object or collection, so callers change settings in place rather
 * than through setters. A few nested objects are instead created lazily in their getters. The
 * nullable Boolean flags fall back to class constants whenever the stored value is null.
 */
package velox.config.beans;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.commons.lang3.StringUtils;

import velox.bookmap.AppVersion;
import velox.bookmap.ExcludeFromSerialization;
import velox.bookmap.FieldMarker;
import velox.bookmap.HistoricalDataDepthHolder;
import velox.config.beans.strategy.StrategiesSettings;
import velox.config.beans.tradingplatformconnections.ConnectionUniqueId;
import velox.config.beans.tradingplatformconnections.TradingPlatformConnectionsSettings;

public class BookMapSettings {
    /**
     * These defaults are returned by the flag getters when a field is null, and
     * loadDefaultSettings assigns them to the flag fields.
     */
    private final static Boolean DEFAULT_IS_RESET_ZOOM_ON_SUBSCRIBE = true;
    private final static boolean DEFAULT_IS_DATA_TOOLTIP_ON = true;
    private final static boolean DEFAULT_CROSSHAIR_ON = false;
    private final static boolean DEFAULT_DIALOGS_MODALITY_DISABLED = false;

    /**
     * Free-form string settings looked up by name; the boolean lookups below treat only the value
     * "1" as on. loadDefaultSettings makes it a TreeMap, so keys stay sorted.
     */
    @ExcludeFromSerialization
    private Map<String,String> general;

    @ExcludeFromSerialization
    private boolean gpuAccelerationOn;

    @ExcludeFromSerialization
    private boolean gpuLagDetectionOn;

    /**
     * Starts false at construction, and loadDefaultSettings does not reset it.
     */
    @ExcludeFromSerialization
    private boolean gpuAccelerationCheckDone;

    @ExcludeFromSerialization
    private TimeZoneSettings timeZoneSettings;

    @ExcludeFromSerialization
    private UpdateSettings updateSettings;

    @ExcludeFromSerialization
    private BmServerDataDownloadConfig bmServerDataDownloadConfig;

    /**
     * Kept apart from the charts list; loadDefaultSettings fills it with a ChartSettings that has
     * run its own loadDefaultSettings.
     */
    @ExcludeFromSerialization
    private ChartSettings lastUsed;

    @ExcludeFromSerialization
    private FontSettings fontSettings;

    @ExcludeFromSerialization
    private ColorSettings colorSettings;

    @ExcludeFromSerialization
    private HelpSettings helpSettings;

    @ExcludeFromSerialization
    private ColorSettingsNonResetable colorSettingsNonResetable;

    @ExcludeFromSerialization
    private RestartSettings restartSettings;

    @ExcludeFromSerialization
    private NanoInstrumentDialogSettings nanoInstrumentDialogSettings;

    @ExcludeFromSerialization
    private OrdersExportSettings ordersExportSettings;

    @ExcludeFromSerialization
    private LaunchingPadSettings launchingPadSettings;

    @ExcludeFromSerialization
    private ReplaySettings replaySettings;

    @ExcludeFromSerialization
    private TradingPlatformConnectionsSettings tradingPlatformConnectionSettings;

    @ExcludeFromSerialization
    private SubscriptionDialogSettings subscriptionDialogSettings;

    @ExcludeFromSerialization
    private GeneralTradingSettings tradingSettings;

    @ExcludeFromSerialization
    private SocialSettings socialSettings;

    @ExcludeFromSerialization
    private SingleTimeNotificationSettings singleTimeNotificationSettings;

    @ExcludeFromSerialization
    private LicensingSettings licensingSettings;

    /**
     * A HashSet after loadDefaultSettings, so adding an id that is already present, by the id
     * type's equals and hashCode, leaves the set unchanged.
     */
    @FieldMarker
    private Set<ConnectionUniqueId> activeConnections;

    /**
     * Boxed so that an unset value can be told apart from false; each getter maps null to its
     * DEFAULT_ constant.
     */
    @ExcludeFromSerialization
    private Boolean isResetZoomOnSubscribe;

    @ExcludeFromSerialization
    private Boolean isDataTooltipOn;

    @ExcludeFromSerialization
    private Boolean isCrosshairOn;

    @ExcludeFromSerialization
    private Boolean isDialogsModalityDisabled;

    @FieldMarker
    private List<Subscription> subscriptions;

    /**
     * Stays 0 from construction, because loadDefaultSettings does not touch it, so only setVersion
     * changes it.
     */
    @FieldMarker
    private int version;

    /**
     * A HashMap after loadDefaultSettings, so putting a second entry under the same key replaces
     * the first.
     */
    @ExcludeFromSerialization
    private Map<String,StrategySettingsEntry> strategiesGlobalSettings;

    private List<ChartSettings> charts;
    /**
     * There is no default position: loadDefaultSettings sets this to null, so callers of
     * getMainWindowPosition must handle null.
     */
    private WindowPosition mainWindowPosition;
    private StrategiesSettings strategiesSettings;
    @FieldMarker
    private List<CrossInstrumentTradingPairState> crossInstrumentTradingPairs;

    @FieldMarker
    private LoadOrdersOptionsDialogSettings loadOrdersOptionsDialogSettings;

    private CryptoPipsMultiplierSettings cryptoPipsMultiplierSettings;

    private HistoricalDataDepthHolder.HistoricalDepthSettings historicalDataDepthSettings;

    @ExcludeFromSerialization
    private JarEntryPointsCache jarEntryPointsCache;

    public BookMapSettings() {
        loadDefaultSettings();
    }

    public Boolean isResetZoomOnSubscribe() {
        // Example: after setIsResetZoomOnSubscribe(null) this returns true, the class default,
        // rather than null.
        return isResetZoomOnSubscribe == null ? DEFAULT_IS_RESET_ZOOM_ON_SUBSCRIBE : isResetZoomOnSubscribe;
    }

    /**
     * Accepts null, which the getter then reads as the default.
     */
    public void setIsResetZoomOnSubscribe(Boolean isResetZoomOnSubscribe) {
        this.isResetZoomOnSubscribe = isResetZoomOnSubscribe;
    }

    public Boolean getIsDataTooltipOn() {
        return isDataTooltipOn == null ? DEFAULT_IS_DATA_TOOLTIP_ON : isDataTooltipOn;
    }

    public void setIsDataTooltipOn(Boolean isDataTooltipOn) {
        this.isDataTooltipOn = isDataTooltipOn;
    }

    public Boolean getIsCrosshairOn() {
        return isCrosshairOn == null ? DEFAULT_CROSSHAIR_ON : isCrosshairOn;
    }

    public void setIsCrosshairOn(Boolean isCrosshairOn) {
        this.isCrosshairOn = isCrosshairOn;
    }

    public Map<String,String> getGeneral() {
        return general;
    }

    /**
     * Only the exact string "1" counts as enabled, so a missing key gives false. With the TreeMap
     * set by loadDefaultSettings, a null name throws NullPointerException.
     */
    @Deprecated
    public boolean isEnabledInGeneral(String name) {
        return "1".equals(general.get(name));
    }

    /**
     * A missing or empty value yields defaultValue. Any other value is compared with "1", so "0"
     * or "true" returns false even when defaultValue is true.
     */
    @Deprecated
    public boolean isEnabledInGeneral(String name, boolean defaultValue) {
        String result = general.get(name);
        if( StringUtils.isNotEmpty(result) ) {
            return "1".equals(result);
        } else {
            return defaultValue;
        }
    }

    public boolean isGpuAccelerationOn() {
        return gpuAccelerationOn;
    }

    public void setGpuAccelerationOn(boolean gpuAccelerationOn) {
        this.gpuAccelerationOn = gpuAccelerationOn;
    }

    public boolean isGpuLagDetectionOn() {
        return gpuLagDetectionOn;
    }

    public void setGpuLagDetectionOn(boolean gpuLagDetectionOn) {
        this.gpuLagDetectionOn = gpuLagDetectionOn;
    }

    public boolean isGpuAccelerationCheckDone() {
        return gpuAccelerationCheckDone;
    }

    public void setGpuAccelerationCheckDone(boolean gpuAccelerationCheckDone) {
        this.gpuAccelerationCheckDone = gpuAccelerationCheckDone;
    }

    public TimeZoneSettings getTimeZoneSettings() {
        return timeZoneSettings;
    }

    public UpdateSettings getUpdateSettings() {
        return updateSettings;
    }

    public ChartSettings getLastUsedChartSettings() {
        return lastUsed;
    }

    public void setLastUsedChartSettings(ChartSettings lastUsed) {
        this.lastUsed = lastUsed;
    }

    public RestartSettings getRestartSettings() {
        return restartSettings;
    }

    public FontSettings getFontSettings() {
        return fontSettings;
    }

    public ColorSettings getColorSettings() {
        // loadDefaultSettings never assigns colorSettings, so the first call creates a default
        // instance and later calls return that same object.
        if( colorSettings == null ) {
            colorSettings = new ColorSettings().loadDefaultSettings();
        }
        return colorSettings;
    }

    public ColorSettingsNonResetable getColorSettingsNonResetable() {
        // Normally set by loadDefaultSettings with its defaults loaded; if it is null, this getter
        // creates a plain instance without calling loadDefaultSettings on it.
        if( colorSettingsNonResetable == null ) {
            colorSettingsNonResetable = new ColorSettingsNonResetable();
        }
        return colorSettingsNonResetable;
    }

    public BmServerDataDownloadConfig getBmServerDataDownloadConfig() {
        // Created on first access, as in getHelpSettings, because loadDefaultSettings leaves it
        // unset.
        if (bmServerDataDownloadConfig == null) {
            bmServerDataDownloadConfig = new BmServerDataDownloadConfig();
        }
        return bmServerDataDownloadConfig;
    }

    public HelpSettings getHelpSettings() {
        if (helpSettings == null) {
            helpSettings = new HelpSettings();
        }
        return helpSettings;
    }

    public NanoInstrumentDialogSettings getNanoInstrumentDialogSettings() {
        return nanoInstrumentDialogSettings;
    }

    public OrdersExportSettings getOrdersExportSettings() {
        return ordersExportSettings;
    }

    public LaunchingPadSettings getLaunchingPadSettings() {
        return launchingPadSettings;
    }

    public ReplaySettings getReplaySettings() {
        return replaySettings;
    }

    /**
     * Returns the live set, so a caller's changes are the stored settings.
     */
    public Set<ConnectionUniqueId> getActiveConnections() {
        return activeConnections;
    }

    public List<Subscription> getSubscriptions() {
        return subscriptions;
    }

    public List<ChartSettings> getChartsSettings() {
        return charts;
    }

    public List<CrossInstrumentTradingPairState> getCrossInstrumentTradingPairs() { return crossInstrumentTradingPairs; }

    public void setCrossInstrumentTradingPairs(List<CrossInstrumentTradingPairState> crossInstrumentTradingPairs) { this.crossInstrumentTradingPairs = crossInstrumentTradingPairs; }

    public LoadOrdersOptionsDialogSettings getLoadOrdersOptionsDialogSettings() {
        return loadOrdersOptionsDialogSettings;
    }

    public CryptoPipsMultiplierSettings getCryptoPipsMultiplierSettings() {
        return cryptoPipsMultiplierSettings;
    }

    public HistoricalDataDepthHolder.HistoricalDepthSettings getHistoricalDataDepthSettings() {
        return historicalDataDepthSettings;
    }

    public Map<String,StrategySettingsEntry> getStrategiesGlobalSettings() {
        return strategiesGlobalSettings;
    }

    public JarEntryPointsCache getJarEntryPointsCache() {
        return jarEntryPointsCache;
    }

    /**
     * Replaces the nested objects and collections with new instances instead of clearing the old
     * ones. As a result, references a caller got from getters before this call no longer belong to
     * this object afterwards. Some nested objects also run their own loadDefaultSettings, while
     * others only get a plain constructor. colorSettings, helpSettings,
     * bmServerDataDownloadConfig, version and gpuAccelerationCheckDone keep their current values.
     * Returns this so the call can be chained.
     */
    @SuppressWarnings("deprecation")
    public BookMapSettings loadDefaultSettings() {
        general = new TreeMap<>();
        // GPU acceleration starts from the build-wide AppVersion constant, whereas lag detection
        // always starts on.
        gpuAccelerationOn = AppVersion.GPU_ACCELERATION_ON;
        gpuLagDetectionOn = true;
        timeZoneSettings = new TimeZoneSettings();
        updateSettings = new UpdateSettings();
        lastUsed = new ChartSettings().loadDefaultSettings();
        restartSettings = new RestartSettings().loadDefaultSettings();
        fontSettings = new FontSettings();
        colorSettingsNonResetable = new ColorSettingsNonResetable().loadDefaultSettings();
        nanoInstrumentDialogSettings = new NanoInstrumentDialogSettings().loadDefaultSettings();
        ordersExportSettings = new OrdersExportSettings();
        launchingPadSettings = new LaunchingPadSettings().loadDefaultSettings();
        replaySettings = new ReplaySettings().loadDefaultSettings();
        tradingPlatformConnectionSettings = new TradingPlatformConnectionsSettings();
        subscriptionDialogSettings = new SubscriptionDialogSettings();
        tradingSettings = new GeneralTradingSettings().loadDefaultSettings();
        socialSettings = new SocialSettings();
        singleTimeNotificationSettings = new SingleTimeNotificationSettings();
        licensingSettings = new LicensingSettings();
        activeConnections = new HashSet<>();
        subscriptions = new ArrayList<>();
        strategiesGlobalSettings = new HashMap<>();
        charts = new ArrayList<>();
        mainWindowPosition = null;
        crossInstrumentTradingPairs = new ArrayList<>();
        strategiesSettings = new StrategiesSettings();
        loadOrdersOptionsDialogSettings = new LoadOrdersOptionsDialogSettings();
        cryptoPipsMultiplierSettings = new CryptoPipsMultiplierSettings();
        historicalDataDepthSettings = new HistoricalDataDepthHolder.HistoricalDepthSettings();
        jarEntryPointsCache = new JarEntryPointsCache();
        // The boxed flags get concrete values here, so the null fallback in their getters is
        // reached only when a field holds null, for example after a setter stored null.
        isResetZoomOnSubscribe = DEFAULT_IS_RESET_ZOOM_ON_SUBSCRIBE;
        isDataTooltipOn = DEFAULT_IS_DATA_TOOLTIP_ON;
        isCrosshairOn = DEFAULT_CROSSHAIR_ON;
        isDialogsModalityDisabled = DEFAULT_DIALOGS_MODALITY_DISABLED;
        return this;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public TradingPlatformConnectionsSettings getTradingPlatformConnectionSettings() {
        return tradingPlatformConnectionSettings;
    }

    public SubscriptionDialogSettings getSubscriptionDialogSettings() {
        return subscriptionDialogSettings;
    }

    public GeneralTradingSettings getTradingSettings() {
        return tradingSettings;
    }

    public SocialSettings getSocialSettings() {
        return socialSettings;
    }

    public SingleTimeNotificationSettings getSingleTimeNotificationSettings() {
        return singleTimeNotificationSettings;
    }

    public LicensingSettings getLicensingSettings() {
        return licensingSettings;
    }

    public WindowPosition getMainWindowPosition() {
        return mainWindowPosition;
    }

    public void setMainWindowPosition(WindowPosition mainWindowPosition) {
        this.mainWindowPosition = mainWindowPosition;
    }

    public StrategiesSettings getStrategiesSettings() {
        return strategiesSettings;
    }

    /**
     * Unlike the other flags, its setter takes a primitive boolean, so it can never store null and
     * cannot bring back the fallback once a value is set.
     */
    public boolean isDialogsModalityDisabled() {
        return isDialogsModalityDisabled == null ?
                DEFAULT_DIALOGS_MODALITY_DISABLED :
                isDialogsModalityDisabled;
    }

    public void setDialogsModalityDisabled(boolean dialogsModalityDisabled) {
        isDialogsModalityDisabled = dialogsModalityDisabled;
    }

    /**
     * Reads the "virtual_exchange" key of general with the same "1"-only rule as the deprecated
     * isEnabledInGeneral.
     */
    public boolean isVirtualExchangeEnabled() {
        return "1".equals(general.get("virtual_exchange"));
    }
}
