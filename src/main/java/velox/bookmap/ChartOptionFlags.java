package velox.bookmap;

import java.io.File;
import java.io.IOException;

public class ChartOptionFlags {

    /**
     * Options are stored as empty marker files in the config directory.
     */
    private static boolean fileExists(String name) {
        return new File(AppPaths.configDir, name).exists();
    }

    private static void setFlagFile(String name, boolean set) {
        File f = new File(AppPaths.configDir, name);
        if (set) {
            try {
                f.createNewFile();
            } catch (IOException e) {
                throw new RuntimeException("Failed to set option", e);
            }
        } else {
            f.delete();
        }
    }

    public static boolean isDirect3dEnabled() {
        // Inverted: Direct3D counts as enabled while the flag file is absent.
        return !fileExists(".enable-direct-3d");
    }

    public static void setDirect3dEnabled(boolean flag) {
        // Creating the file disables Direct3D.
        setFlagFile(".enable-direct-3d", !flag);
    }

    public static boolean isEdtChecksEnabled() {
        return fileExists(".enable-edt-checks");
    }
}
