package velox.bookmap;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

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
}
