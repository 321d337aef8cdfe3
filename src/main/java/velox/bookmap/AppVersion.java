package velox.bookmap;

import java.nio.file.Path;
import java.util.function.Consumer;

import velox.embedded.EmbeddedConfigurator;

/**
 * A program version (major.minor.patch and build), and the run-wide switches that the launcher,
 * the embedding application ({@link EmbeddedConfigurator}) and the debug settings
 * ({@link SettingsStore}) set.
 */
public class AppVersion {

    /**
     * This program's version as its manifest gives it, "null" when unknown.
     */
    public static final String VERSION = String.valueOf(VersionInfo.version);

    // ------------ switches ------------

    /**
     * GPU acceleration in settings created from defaults; off, as this build ships only the
     * software painter.
     */
    public static boolean GPU_ACCELERATION_ON = false;
    /**
     * Whether the OpenGL check runs on start when it has not run yet.
     */
    public static boolean runOpenglCheckOnStart = true;
    public static boolean legacyRendering = false;
    public static boolean betaFeatures = false;
    public static boolean newUi = false;
    public static boolean allowSync = true;
    public static boolean debug = false;
    /**
     * Whether dispatched events are checked for overlap and time order.
     */
    public static boolean eventsConsistencyCheck = false;
    public static boolean aggressiveMboConsistencyCheckIndicators = false;
    public static boolean aggressiveMboConsistencyCheckCore = false;
    public static boolean isMboEnabled = true;
    public static boolean skipTypeDetection = false;
    public static boolean agreementsRequired = true;
    public static boolean calloutsAvailable = true;
    public static boolean gettingStartedEnabled = false;
    public static boolean additionalHistoricalDataButtonVisible = false;
    public static boolean duplicateInstruments = false;
    public static boolean logContextSwitchTime = false;
    /**
     * Above 1, each GL context switch is slowed down by this factor (a debug aid).
     */
    public static int contextSwitchTimeMultiplier = 1;
    public static String colorSchemeName;

    /**
     * Folder of the event tree's files.
     */
    public static Path dataPath = AppPaths.resolve("Cache");
    /**
     * Folder of recorded feeds, null for none.
     */
    public static Path feedsDirectoryPath = AppPaths.resolve("Feeds");
    /**
     * Folder screenshots are saved to, null for none.
     */
    public static Path screenshotsDirectory = AppPaths.resolve("Screenshots");

    public static Runnable guideRestartHandler;
    public static Runnable gpuLagHandler;
    public static Runnable fatalErrorHandler;
    /**
     * Told the free disk space in MB when it runs low.
     */
    public static Consumer<Integer> freeSpaceHandler;
    public static Consumer<String> statisticsKeyEventListener;
    public static EmbeddedConfigurator.HeatmapMenuExtender heatmapMenuExtender;

    // ------------ version values ------------

    /**
     * The text this version was read from.
     */
    public final String source;
    public final int major;
    public final int minor;
    public final int patch;
    public final int build;
    /**
     * A beta build (a fifth number 1 in the text it was read from).
     */
    public final boolean beta;

    /**
     * Set by the update dialog for the version offered on one update channel.
     */
    public boolean updateAvailable;
    public boolean downloaded;

    private AppVersion(String source, int major, int minor, int patch, int build, boolean beta) {
        this.source = source;
        this.beta = beta;
        this.major = major;
        this.minor = minor;
        this.patch = patch;
        this.build = build;
    }

    /**
     * This program's version, 0.0.0.0 when unknown.
     */
    public static AppVersion current() {
        return VersionInfo.version == null ? new AppVersion(null, 0, 0, 0, 0, VersionInfo.beta) : parse(VersionInfo.version);
    }

    /**
     * Reads "major.minor.patch.build" or the same numbers separated by spaces, as the update
     * server sends them, optionally followed by 1 for a beta; missing trailing numbers count as 0.
     */
    public static AppVersion parse(String text) {
        String[] parts = text.trim().split("[.\\s]+");
        int[] numbers = new int[5];
        for (int i = 0; i < numbers.length && i < parts.length; i++) {
            numbers[i] = Integer.parseInt(parts[i]);
        }
        return new AppVersion(text, numbers[0], numbers[1], numbers[2], numbers[3], numbers[4] == 1);
    }

    public int getMajor() {
        return major;
    }

    public int getMinor() {
        return minor;
    }

    public int getPatch() {
        return patch;
    }

    public int getBuild() {
        return build;
    }

    public boolean isNewerThan(AppVersion other) {
        int[] mine = {major, minor, patch, build};
        int[] theirs = {other.major, other.minor, other.patch, other.build};
        for (int i = 0; i < mine.length; i++) {
            if (mine[i] != theirs[i]) {
                return mine[i] > theirs[i];
            }
        }
        return false;
    }

    public String formatWithBuild() {
        return major + "." + minor + "." + patch + " (build " + build + ")";
    }

    public String releaseNotesUrl() {
        return "https://" + BrandingUtils.websiteUrl + "/release-notes/" + major + "." + minor + "." + patch;
    }

    @Override
    public String toString() {
        return major + "." + minor + "." + patch + "." + build;
    }
}
