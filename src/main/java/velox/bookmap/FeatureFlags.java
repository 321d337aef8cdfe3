/*
 * Holds the program's licence and feature state as static fields of a class that cannot be
 * instantiated, grouped into nested holder classes for chart studies and other switches. The
 * licence fields are volatile. Their maps are of two kinds: read-only maps that are swapped whole,
 * and final concurrent maps that are filled in place. Either way, a reader on another thread sees
 * a complete value once a writer assigns or puts it. The embedded-configurator and other-switch
 * fields are plain statics, so a write to them on one thread is guaranteed visible on another only
 * through some other synchronisation between the two. The query methods at the end derive their
 * answers from the licence fields and store nothing.
 */
package velox.bookmap;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import velox.api.layer1.data.ProviderType;
import velox.api.layer1.providers.data.DxFeedUtils;

/**
 * What this instance may do. The license-given flags are written by LicenseActivation after a
 * successful activation (and by the embedded configurator); until then every one of them denies.
 * The others are switches the rest of the program sets or reads.
 */
public final class FeatureFlags {

    /**
     * NO_BRANDING is the value edition holds before anything assigns another kind.
     */
    public enum EditionKind {
        NO_BRANDING,
        CT,
        CTU,
        DX,
        EMBEDDED,
        EQUIPE,
        HELDENTAL,
        S5
    }

    /**
     * License terms for one provider type. A type is enabled while it has an entry in
     * providerOptions. Plain providers allow both live and demo connections.
     */
    public static class ProviderOptions {
        /**
         * Set through DxFeedOptions to the same value as demoAllowed; the public constructor
         * leaves it false.
         */
        public final boolean delayOptions;
        public final boolean demoAllowed;
        public final boolean liveAllowed;
        /**
         * The public constructor uses Integer.MAX_VALUE, the largest int, as this limit.
         */
        public final int maxInstruments;

        public ProviderOptions() {
            // Default terms: no delay options, demo and live both allowed, and the instrument
            // limit at Integer.MAX_VALUE.
            this(false, true, true, Integer.MAX_VALUE);
        }

        /**
         * Protected, so code outside this package can set another combination only through a
         * subclass such as DxFeedOptions.
         */
        protected ProviderOptions(boolean delayOptions, boolean demoAllowed, boolean liveAllowed, int maxInstruments) {
            this.delayOptions = delayOptions;
            this.demoAllowed = demoAllowed;
            this.liveAllowed = liveAllowed;
            this.maxInstruments = maxInstruments;
        }
    }

    /**
     * dxFeed terms: delayed (demo) data allowed, real-time (live) data allowed, and the instrument
     * limit.
     */
    public static class DxFeedOptions extends ProviderOptions {
        public DxFeedOptions(boolean delayedAllowed, boolean realtimeAllowed, int maxInstruments) {
            // delayedAllowed fills both delayOptions and demoAllowed, and realtimeAllowed becomes
            // liveAllowed; for example DxFeedOptions(true, false, 10) allows demo, denies live and
            // sets the limit to 10.
            super(delayedAllowed, delayedAllowed, realtimeAllowed, maxInstruments);
        }
    }

    /**
     * Chart studies and strategies the license grants.
     */
    public static final class ChartOptions {
        /**
         * Each allow flag starts false and is written as a single boolean, so volatile is enough
         * for a reader on another thread to see the latest value.
         */
        public static volatile boolean allowHidden = false;
        public static volatile boolean allowImbalance = false;
        public static volatile boolean allowLTracker = false;
        public static volatile boolean allowIntrinsic = false;
        public static volatile boolean allowVwap = false;
        public static volatile boolean allowCorrelation = false;
        public static volatile boolean allowJServices = false;
        public static volatile boolean allowStrategies = false;
        /**
         * Read-only maps, replaced as a whole: adapter name to allowed, strategy name to allowed.
         */
        public static volatile Map<String, Boolean> adapterFields = Collections.emptyMap();
        public static volatile Map<String, Boolean> strategyFields = Collections.emptyMap();

        /**
         * Unlike the allow flags above, the show switches start true and are not volatile.
         */
        public static boolean showDepth = true;
        public static boolean showTrades = true;
        public static boolean showGrid = true;
        public static boolean showLabels = true;
        public static boolean showBubbles = true;
        public static boolean showVolumeProfile = true;
        public static boolean showOrders = true;

        /**
         * Private constructor: the class is only a holder of statics.
         */
        private ChartOptions() {
        }
    }

    /**
     * Switches that all start enabled; none of them is volatile.
     */
    public static final class ChartOptionsFlags {
        public static boolean enabled = true;
        public static boolean chartEnabled = true;
        public static boolean largeLotTrackerEnabled = true;
        public static boolean intrinsicPriceEnabled = true;
        public static boolean icebergDetectorEnabled = true;

        private ChartOptionsFlags() {
        }
    }

    public static final class Flags {
        public static boolean notesEnabled = true;

        private Flags() {
        }
    }

    // License state
    public static volatile boolean activated = false;
    /**
     * Null until something assigns a key.
     */
    public static volatile String licenseKey = null;
    public static volatile EditionKind edition = EditionKind.NO_BRANDING;
    /**
     * Set on their own; nothing in this class ties them to activated.
     */
    public static volatile boolean activationFailed = false;
    public static volatile boolean deactivationFailed = false;

    // License-given flags
    public static volatile boolean allowLive = false;
    public static volatile boolean allowReplay = false;
    public static volatile boolean allowReplayInstances = false;
    public static volatile boolean allowTrading = false;
    public static volatile boolean allowCryptoTrading = false;
    public static volatile boolean allowRecording = false;
    public static volatile boolean allowOrdersRecording = false;
    public static volatile boolean allowDataExport = false;
    public static volatile boolean allowPlaintextReplay = false;
    public static volatile boolean allowQuant = false;
    public static volatile boolean allowStrategiesV2 = false;
    public static volatile boolean apiLive = false;
    public static volatile boolean hideStrategiesButton = false;
    public static volatile boolean allowMultiplatform = false;
    public static volatile boolean allowBottomPanel = false;
    public static volatile boolean enableTeasers = false;
    public static volatile boolean allowPoc = false;
    public static volatile boolean upgradeButton = false;
    public static volatile boolean eventsList = false;
    public static volatile boolean rawDataRecording = false;
    public static volatile boolean rawDataReplay = false;
    /**
     * Starts at zero, like every numeric licence field here.
     */
    public static volatile int maxCryptoInstruments = 0;
    /**
     * Regular expression of blocked versions; empty blocks nothing.
     */
    public static volatile String blockedVersions = "";
    /**
     * Starts as the immutable empty map, whose put throws UnsupportedOperationException, so a
     * writer must assign a new map rather than add to this one.
     */
    public static volatile Map<String, Integer> historicalDepthHours = Collections.emptyMap();
    public static volatile Map<String, Integer> historicalGranularity = Collections.emptyMap();
    public static volatile int historicalDepthDefault = 0;
    public static volatile int historicalDepthMax = 0;
    /**
     * Unlike the maps above, these are final concurrent collections changed in place; being a key
     * in providerOptions is all that isProviderAllowed checks.
     */
    public static final Map<ProviderType, ProviderOptions> providerOptions = new ConcurrentHashMap<>();
    public static final Set<DxFeedUtils.b> dxSources = ConcurrentHashMap.newKeySet();
    public static final Map<String, Integer> regionPermissions = new ConcurrentHashMap<>();

    // Set by the embedded configurator
    public static String instanceLabel = null;
    public static boolean embeddedMode = false;
    public static int defaultLimit = 0;
    public static final Map<String, Integer> exchangeCodes = new ConcurrentHashMap<>();
    public static final Map<String, Integer> exchangePrecisions = new ConcurrentHashMap<>();
    public static boolean liveTradingAllowed = false;
    public static boolean demoAllowed = false;
    public static boolean dxFeedEnabled = false;
    public static boolean heatmapEnabled = true;
    public static boolean gocEnabled = true;
    public static boolean cmeGroupVisible = true;
    public static boolean localHistoryEnabled = true;
    public static boolean depthHistoryEnabled = true;
    public static boolean multiProviderEnabled = true;
    public static boolean rithmicEnabled = true;
    public static boolean ctrlZEnabled = true;
    public static boolean scriptingEnabled = true;
    public static boolean alertsEnabled = true;
    public static boolean chartSharingEnabled = true;
    public static boolean legacyUi = true;
    public static boolean newsEnabled = true;

    // Other switches
    public static String token = null;
    public static String apiKey = null;
    public static String aboutDetailsText = "";
    public static String dxDemoUsername = null;
    public static final String granularityKey = "granularity";
    public static boolean allowReplayWithoutLicense = false;
    public static boolean allStrategiesAllowed = false;
    public static boolean multiConnectionEnabled = false;
    public static boolean multiConnectionTrial = false;
    public static boolean connectionsRestricted = false;
    public static boolean exportEnabled = false;
    public static boolean bottomChartPreviewEnabled = false;
    public static boolean extendedRecordingEnabled = false;
    public static boolean dataRecordingEnabled = false;
    public static boolean recordingAvailable = false;
    public static boolean pnlAndPositionChart = false;
    public static boolean pnlChartEnabled = false;
    public static boolean positionChartEnabled = false;
    public static boolean studiesAlwaysEditable = false;
    public static boolean hideApiPlugins = false;
    public static boolean hideApiPluginsConfiguration = false;
    public static boolean flaggedComponentsVisible = false;
    public static boolean subscribeDisabled = false;
    public static boolean gdaxSandboxAllowed = false;
    public static boolean extendedSlices = false;
    public static boolean fastReplay = false;
    public static boolean headless = false;
    public static boolean crosshairEnabled = true;
    public static boolean compressionEnabled = true;

    /**
     * Private constructor: FeatureFlags is only a holder of statics.
     */
    private FeatureFlags() {
    }

    /**
     * A provider type may be used while the license enables it.
     */
    public static boolean isProviderAllowed(ProviderType type) {
        // Only the presence of a key counts, so an entry whose demoAllowed and liveAllowed are
        // both false still makes the type allowed here. A null type makes ConcurrentHashMap throw
        // NullPointerException.
        return providerOptions.containsKey(type);
    }

    /**
     * External data with simulated trading needs live data.
     */
    public static boolean isExternalSimAvailable() {
        // Depends on allowLive alone, so it can be true while isExternalLiveAvailable is false.
        return allowLive;
    }

    /**
     * External data with real trading needs live data and trading.
     */
    public static boolean isExternalLiveAvailable() {
        // Both flags must be set; with allowLive true and allowTrading false, only the simulated
        // variant is available.
        return allowLive && allowTrading;
    }

    public static boolean isTabAutoOpen() {
        // Inverts BuildFlags.noAutoOpen, so tabs open automatically unless that build flag is set.
        return !BuildFlags.noAutoOpen;
    }
}
