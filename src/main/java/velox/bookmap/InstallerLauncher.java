/*
 * Works out the installer's folder from where the running code was loaded. It adjusts that folder
 * for the build and output layouts seen during development, then starts the installer through
 * ConnectionOptions, handing it the application's Logs path.
 */
package velox.bookmap;

import java.io.File;
import java.net.URISyntaxException;

public class InstallerLauncher {

    public static void launchInstaller() {
        String installerPath;
        try {
            // Parent folder of the code source location (the jar file or the classes folder),
            // normalized, so every suffix check below sees the containing folder.
            installerPath = new File(InstallerLauncher.class.getProtectionDomain().getCodeSource().getLocation().toURI().getPath()).toPath().getParent().normalize().toString();
            if(installerPath.endsWith("\\Main")) {
                // /build path for main folder
                installerPath = installerPath + "\\build";
            }
            // The backslash checks match only Windows-style paths; for example C:\x\Main\build
            // becomes C:\x\Installer_Single_Merged after resolving ../.. and normalizing.
            if(installerPath.endsWith("\\build") || installerPath.endsWith("\\dist") || installerPath.endsWith("\\bin")) {
                // Path is inside build folder. Go to Installer_Single_Merged which is sibling of Main
                installerPath = new File(installerPath).toPath().resolve("../../Installer_Single_Merged").normalize().toString();
            }
            // Forward slashes here, so this case matches only paths that use / as the separator.
            if(installerPath.endsWith("Main/out/production")) {
                // Running from the out/production output folder
                installerPath = installerPath.replace("Main/out/production", "Installer_Single_Merged");
            }
        } catch (URISyntaxException e) {
            throw new RuntimeException("", e);
        }
        ConnectionOptions.startInstaller(installerPath, AppPaths.getPath("Logs").toString());
    }
}
