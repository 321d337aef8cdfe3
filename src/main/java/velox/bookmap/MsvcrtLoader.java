/*
 * Loads every file in a directory as a native library and records the directory in a system
 * property so loadConfiguredLibraries can repeat the load later in the same JVM. Files are sorted
 * by path and tried in up to three passes. A file that throws UnsatisfiedLinkError is retried on
 * the next pass, which lets a library whose dependencies sort later still load. Files still
 * failing after the third pass are dropped, with only debug logging.
 */
package velox.bookmap;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import velox.api.layer1.common.Log;

public class MsvcrtLoader {
 public static void loadLibraries(String dir) {
  Log.info("Loading MSVCRT from " + dir);
  System.setProperty("velox.embedded.MsvcrtLoader.Path", dir);
  // If dir is not a readable directory, listFiles returns null and this line throws.
  List<File> files = Arrays.asList(new File(dir).listFiles());
  Collections.sort(files);
  
  // Libraries that failed to load are retried on the next pass
  for (int i = 0; i < 3 && !files.isEmpty(); i++) {
      Log.debug("Pass " + i + ", " + files.size() + " libraries remaining");
      List<File> newFiles = new ArrayList<>();
      for (File file : files) {
          try {
              System.load(file.getAbsolutePath());
              Log.debug("Loaded " + file);
          } catch (UnsatisfiedLinkError e) {
              newFiles.add(file);
              Log.debug("Library loading failed, queuing for next attempt ", new RuntimeException(e));
          }
      }
      files = newFiles;
  }
  
 }

    public static void loadConfiguredLibraries() {
        // Does nothing unless the property was set, either by an earlier loadLibraries call or at
        // startup.
        String path = System.getProperty("velox.embedded.MsvcrtLoader.Path");
        if (path != null) {
            loadLibraries(path);
        }
    }
}
