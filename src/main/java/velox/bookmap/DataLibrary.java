package velox.bookmap;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.commons.io.FileUtils;

/**
 * The folder of stored market data. initialize runs once at startup; a failure stops startup.
 */
public final class DataLibrary {

    private DataLibrary() {
    }

    /**
     * Creates the library folder (BuildFlags.dataLibraryPath) when it is missing.
     */
    public static void initialize() throws IOException {
        Path path = BuildFlags.dataLibraryPath;
        if (!Files.isDirectory(path)) {
            Files.createDirectories(path);
        }
    }

    /**
     * Deletes the library's stored data; the folder itself stays.
     */
    public static void clear() throws IOException {
        initialize();
        FileUtils.cleanDirectory(BuildFlags.dataLibraryPath.toFile());
    }
}
