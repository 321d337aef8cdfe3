package velox.bookmap;

import java.io.File;
import java.net.URISyntaxException;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Folders the program uses. The user's data folder (settings in Config, recorded feeds in Feeds,
 * logs in Logs, workspaces in Workspaces, add-ons in API) is one folder in the user's home; the
 * install folder is the one that holds the program's jar or class folder.
 */
public class AppPaths {

    /**
     * Folder the program was started in.
     */
    public static final String workingDir = System.getProperty("user.dir");
    public static final String workingDirectory = workingDir;

    /**
     * The user's data folder.
     */
    public static final String dataDir = Paths.get(System.getProperty("user.home"), "Velox").toString();

    public static final String dir = findInstallDir();

    public static final String configDir = Paths.get(dataDir, "Config").toString();

    public static final String workspacesDir = Paths.get(dataDir, "Workspaces").toString();
    public static final String workspaceDirectory = workspacesDir;

    /**
     * Where exported or imported chart settings are looked for first.
     */
    public static final String settingsDirectory = configDir;

    /**
     * Where other file dialogs open first.
     */
    public static final String defaultDirectory = dataDir;

    private static String findInstallDir() {
        try {
            return new File(AppPaths.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toPath()
                    .getParent().normalize().toString();
        } catch (URISyntaxException | NullPointerException e) {
            return workingDir;
        }
    }

    /**
     * A path inside the user's data folder, for example resolve("Config").
     */
    public static Path resolve(String relative) {
        return Paths.get(dataDir).resolve(relative);
    }

    public static Path getPath(String relative) {
        return resolve(relative);
    }

    public static String getDataDir() {
        return dataDir;
    }

    public static String getDataPath() {
        return dataDir;
    }

    public static String getDirectory() {
        return dataDir;
    }

    public static String getBaseDirectory() {
        return dataDir;
    }

    public static String getUserFolder() {
        return dataDir;
    }

    public static String getConfigDirectory() {
        return configDir;
    }

    public static String getInstallDir() {
        return dir;
    }
}
