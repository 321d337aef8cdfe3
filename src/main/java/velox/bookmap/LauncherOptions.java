/*
 * Loads launcher options from a whitespace-separated key/value file in the config directory when
 * the class is first used, and writes the whole map back whenever the heap size option changes.
 * Options keep their file order.
 */
package velox.bookmap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintStream;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Scanner;

import org.apache.commons.lang3.ObjectUtils;

import velox.api.layer1.common.Log;

public class LauncherOptions {
    private static final File optionsFile = new File(AppPaths.configDir, "launcher-options.conf").getAbsoluteFile();
    private static final Map<String, String> options = Collections.synchronizedMap(new LinkedHashMap<>());

    static {
        // Tokens are read in pairs; a final key without a value is dropped, and a missing file
        // leaves the map empty after a warning.
        try (Scanner s = new Scanner(optionsFile)) {
            while (s.hasNext()) {
                String key = s.next();
                if (s.hasNext()) {
                    String value = s.next();
                    options.put(key, value);
                }
            }
        } catch (FileNotFoundException e) {
            Log.warn("Launcher options file not found", e);
        }
    }

    public static Map<String, String> getOptions() {
        return options;
    }

    /**
     * Returns -1 when no xmx option is set; a non-numeric value throws NumberFormatException.
     */
    public static int getXmx() {
        return Integer.parseInt(ObjectUtils.firstNonNull(new String[]{options.get("xmx"), "-1"}));
    }

    public static void setXmx(int xmx) {
        options.put("xmx", "" + xmx);
        save();
    }

    private static void save() {
        synchronized (options) {
            // Rewrites the file with one "key value" line per entry while holding the map's lock;
            // failure to open the file becomes a RuntimeException.
            try (PrintStream ps = new PrintStream(optionsFile)) {
                for (Map.Entry<String, String> e : options.entrySet()) {
                    ps.println(e.getKey() + " " + e.getValue());
                }
            } catch (FileNotFoundException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
