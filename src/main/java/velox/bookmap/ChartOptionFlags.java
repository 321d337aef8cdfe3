/*
 * Stores boolean options as empty marker files in the configuration directory. An option is on
 * when its file exists, and changing it creates or deletes that file.
 */
package velox.bookmap;

import java.io.File;
import java.io.IOException;

public class ChartOptionFlags {

    private static boolean fileExists(String name) {
        return new File(AppPaths.configDir, name).exists();
    }

    private static void setFlagFile(String name, boolean set) {
        File f = new File(AppPaths.configDir, name);
        if (set) {
            try {
                f.createNewFile();
            } catch (IOException e) {
                // A failed creation is rethrown unchecked, so callers such as setDirect3dDisabled
                // do not declare IOException.
                throw new RuntimeException("Failed to set option", e);
            }
        } else {
            f.delete();
        }
    }

    public static boolean isDirect3dDisabled() {
        // Direct3D stays disabled until the flag file exists.
        return !fileExists(".enable-direct-3d");
    }

    public static void setDirect3dDisabled(boolean flag) {
        // Creating the file enables Direct3D.
        setFlagFile(".enable-direct-3d", !flag);
    }

    public static boolean isEdtChecksEnabled() {
        // EDT checks are off unless the file exists, and nothing shown here creates that file.
        return fileExists(".enable-edt-checks");
    }
}
