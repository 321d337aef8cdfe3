package velox.bookmap;

import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.jar.Manifest;

import velox.api.layer1.common.Log;

public class VersionInfo extends Platform {
    /**
     * Read once at class load. Null means the version is unknown.
     */
    public static final String version = readVersion();
    /**
     * A missing attribute yields false.
     */
    public static final boolean beta = "1".equals(readManifestAttribute("BookMap-version-beta"));
    public static boolean enabled = true;
    public static String buildLabel;

    public static boolean initialized = false;
    public static boolean loggingEnabled = false;
    public static boolean trading = false;
    public static boolean demo = false;
    public static boolean legacy = false;

    /**
     * Set by Main from the launch pad choice: whether live data and orders are recorded.
     */
    public static boolean dataRecording = false;
    public static boolean ordersRecording = false;
    /**
     * Optional layers of the live provider chain: the depth filter and the order-book consistency
     * check.
     */
    public static boolean depthFilterEnabled = false;
    public static boolean mboCheckEnabled = false;
    /**
     * Whether a launcher applies the heap size written to its options file; lists the memory
     * allocation item in the settings menu.
     */
    public static boolean memoryAllocationAvailable = false;

    private final static String readVersion() {
        String result = readManifestAttribute("BookMap-version");
        // Versions ending in "9999" are treated as unknown.
        if(result != null && result.endsWith("9999"))
            result = null;
        return result;
    }

    private final static String readManifestAttribute(String key) {
        try {
            // Every manifest on the context class loader is scanned. The first one holding the key
            // wins, and ones without it are skipped.
            Enumeration<URL> resources = Thread.currentThread().getContextClassLoader().getResources("META-INF/MANIFEST.MF");
            while(resources.hasMoreElements()) {
                try (InputStream openStream = resources.nextElement().openStream()) {
                    if(openStream != null) {
                        String value = new Manifest(openStream).getMainAttributes().getValue(key);
                        if(value != null)
                            return value;
                    } else {
                        Log.error("MANIFEST.MF not found.");
                    }
                }
            }
            return null;
        } catch (Exception e) {
            Log.error("Reading \"" + key + "\" from manifest with error.", e);
            return null;
        }
    }

    /***
     * @return data on whether current Bookmap is beta version
     */
    public static boolean isBeta() {
        return beta;
    }

    /***
     * @return data on whether current version of Bookmap is not fully up to date
     */
    public static boolean isOutdated() {
        // An unknown version always counts as outdated.
        return isVersionUnknown() || !isUpToDate();
    }

    /***
     * @return data on whether current version of Bookmap is known
     */
    public static boolean isVersionUnknown() {
        return version == null;
    }

    /***
     * @return data on whether current version of Bookmap is fully up to date: has no missing patches
     */
    public static boolean isUpToDate() {
        // False whenever the version is unknown, whatever AppVersion reports.
        return version != null && AppVersion.current().getPatch() == 0;
    }
}
