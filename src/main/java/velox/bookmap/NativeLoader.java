/*
 * Loads the native rendering libraries once per process from lib/ under the base directory,
 * choosing files by operating system, then initializes the AWT toolkit and Alignment's field id.
 * On Windows it loads the C++ runtime DLLs (debug builds when the "debug" system property is set),
 * jawt, and a painter DLL whose name depends on settings or is given by a system property. Linux
 * and macOS load fixed library files, and other systems load nothing. initialized is set only
 * after loading succeeds, so a load failure leaves later calls free to retry.
 */
package velox.bookmap;

import java.awt.Toolkit;
import java.io.File;

import org.apache.commons.lang3.SystemUtils;

import velox.api.layer1.common.Log;
import velox.opengl.painter.data.Alignment;

public class NativeLoader {
    private static boolean initialized = false;

    public static void initialize() {
        if(initialized) {
            return;
        }
        loadNativeLibraries();
        initialized = true;

        // Forces AWT to be initialized after the native libraries are loaded
        Toolkit.getDefaultToolkit();

        Alignment.initFieldId();
    }

    private static void loadNativeLibraries() {
        String baseDir = TimerFactory.getBaseDir(NativeLoader.class);

        if (SystemUtils.IS_OS_WINDOWS) {
            // Platform.is64Bit picks the x64 or x86 subdirectory for every Windows library.
            String arch = Platform.is64Bit ? "x64" : "x86";
            boolean debugDlls = System.getProperty("debug") != null;
            boolean detectErrors = "1".equals(SettingsStore.getSetting("opengl_check_errors"));

            try {
                if (debugDlls) {
                    System.load(new File(baseDir + "lib/" + arch + "/msvcr120d.dll").getAbsolutePath());
                    System.load(new File(baseDir + "lib/" + arch + "/msvcp120d.dll").getAbsolutePath());
                } else {
                    System.load(new File(baseDir + "lib/" + arch + "/msvcr120.dll").getAbsolutePath());
                    System.load(new File(baseDir + "lib/" + arch + "/msvcp120.dll").getAbsolutePath());
                }
            } catch (UnsatisfiedLinkError e) {
                // A runtime DLL failure is only logged and loading goes on; a failure to load the
                // painter DLL below is not caught and propagates.
                Log.info("Failed to load MSVCRT DLLs, might be ok if installed separately", new RuntimeException(e));
            }

            try {
                System.loadLibrary("jawt");
            } catch (UnsatisfiedLinkError e) {
                Log.warn("Can't load jawt. Maybe it's already loaded, but let's log it anyway:", new Exception(e));
            }

            String forcedLibraryPath = System.getProperty("velox.opengl.painter.PainterDllForcedPath");
            // A forced path replaces the computed name completely, suffixes included, and is
            // passed to System.load as given.
            if (forcedLibraryPath != null) {
                Log.debug("Loading PainterDll file: " + forcedLibraryPath);
                System.load(forcedLibraryPath);
            } else {
                // With error checking on and debug set, the name is PainterDll_oc_d.dll; with
                // neither it is PainterDll.dll.
                String dllFileName = "PainterDll"
                        + (detectErrors ? "_oc" : "")
                        + (debugDlls ? "_d" : "")
                        + ".dll";
                Log.debug("Loading PainterDll file: " + dllFileName);
                System.load(new File(baseDir + "lib/" + arch + "/" + dllFileName).getAbsolutePath());
            }

        } else if(SystemUtils.IS_OS_LINUX) {
            System.load(new File(baseDir + "lib/linux/libpainter.so").getAbsolutePath());
        } else if(SystemUtils.IS_OS_MAC) {
            System.load(new File(baseDir + "lib/mac/libpainter.dylib").getAbsolutePath());
            System.load(new File(baseDir + "lib/mac/libmacscreenshot.dylib").getAbsolutePath());
        }
    }
}
