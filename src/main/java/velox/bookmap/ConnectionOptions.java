package velox.bookmap;

import java.io.File;
import java.io.IOException;

import org.apache.commons.lang3.SystemUtils;

import velox.api.layer1.common.Log;

/**
 * Connection options that come from outside the program: the platform adapters' installer and the
 * Rithmic server configurations.
 */
public final class ConnectionOptions {

    /**
     * Rithmic configurations as "system|gateway|quote mode". Only the paper-trading one is known
     * without the Rithmic adapter's own server list.
     */
    private static final String[] RITHMIC_CONFIGURATIONS = {"Rithmic Paper Trading|Default|Full"};

    private ConnectionOptions() {
    }

    public static String[] getRithmicConfigurations() {
        return RITHMIC_CONFIGURATIONS.clone();
    }

    /**
     * Starts the adapters' installer (Windows only) from the given folder, logging into logsDir.
     * Where there is no installer, as off Windows, nothing is started.
     */
    public static void startInstaller(String installerDir, String logsDir) {
        File installer = new File(installerDir, "Installer.exe");
        if (!SystemUtils.IS_OS_WINDOWS || !installer.isFile()) {
            Log.info("No adapter installer in " + installerDir);
            return;
        }
        try {
            new ProcessBuilder(installer.getAbsolutePath(), logsDir).start();
        } catch (IOException e) {
            Log.warn("Failed to start the adapter installer", e);
        }
    }
}
