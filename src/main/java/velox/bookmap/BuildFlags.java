package velox.bookmap;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Function;

import javax.swing.JComponent;

import com.dxfeed.ipf.InstrumentProfile;

import velox.api.layer1.InstrumentAddButtonListener;
import velox.gui.laf.newbookmap.enums.Placement;

/**
 * How this build and this process run: the interface variant, folders, debug switches read from
 * settings by SettingsStore, and what a program embedding the chart sets through the embedded
 * configurator.
 */
public final class BuildFlags {

    // Interface
    /**
     * Icons for a dark background (dark colour scheme).
     */
    public static boolean iconColor = false;
    /**
     * Marks where a component sits, as a client property the look and feel reads. The embedded
     * configurator chains its own handlers after it.
     */
    public static BiConsumer<JComponent, Placement> placementBinder = (component, placement) -> component
            .putClientProperty(Placement.class, placement);
    public static boolean simplifiedUi = false;
    public static boolean restrictedMode = false;
    public static boolean limitedFeatures = false;
    public static boolean toolbarMode = false;
    public static boolean useDefaultBorders = false;
    public static boolean useDefaultCursor = false;
    public static boolean hideOrders = false;
    public static boolean hideTradingStatus = false;
    public static boolean hideDetachButton = false;
    public static boolean hotkeysDisabled = false;
    public static boolean noAutoOpen = false;
    public static boolean alertsDisabled = false;
    public static boolean soundAlertsHidden = false;
    public static boolean soundSettingsHidden = false;
    public static boolean muteSoundAlerts = false;
    public static final boolean SOUND_DISABLED = false;
    public static boolean useBrandingLogo = false;
    public static String defaultColorMappings = null;
    public static InstrumentAddButtonListener addButtonHandler = null;

    // Embedding
    public static boolean embedded = false;
    public static boolean offlineMode = false;
    public static volatile boolean stopRequested = false;
    public static String instanceName = null;
    public static Map<String, InstrumentProfile> instrumentProfiles = Collections.emptyMap();
    public static String dxfeedServerAddress = null;
    public static Function<String, String> dxfeedTokenGenerator = null;

    // Folders
    public static Path dataLibraryPath = AppPaths.resolve("DataLibrary");
    public static Path soundsDirectory = null;
    public static Path tempDirectory = Paths.get(System.getProperty("java.io.tmpdir"));

    // Recording and data
    /**
     * Narrowed by the license: stays allowed only while the license grants raw data recording.
     */
    public static boolean recordingAllowed = true;
    public static boolean skipRecordedStatistics = false;
    public static boolean trimTrailerBeforeDecode = false;
    public static boolean l1ApiRecordRawData = false;
    public static String rawDataReplayParameters = null;
    public static boolean cacheCompression = false;
    public static boolean processingSpeedBenchmark = false;
    public static int throttleQueueSize;
    public static Integer randomDataInterval = null;
    public static Integer randomDataLevels = null;
    public static boolean generateMbpFromMbo = false;
    public static Double throwExceptionOnRithmicMbo = 0.0;

    // Connections
    public static String[] cedroHosts = new String[0];
    public static int[] cedroPorts = new int[0];
    public static boolean recordCedroFixData = false;
    public static boolean useCedroDemoTrading = false;
    public static boolean transactUseSimulated = false;
    public static String okexCurrencyPairsFile = null;
    public static String symbolsMapperUrl = null;
    public static boolean dxfeedNbbo = false;
    public static String dxfeedCustomIpf = null;
    public static String dxfeedCustomAddress = null;
    public static String dxfeedTokenScope = null;
    public static String dxfeedCustomAuthServer = null;
    public static boolean disableDxFeedForNoBranding = false;

    private BuildFlags() {
    }
}
