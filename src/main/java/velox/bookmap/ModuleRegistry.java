package velox.bookmap;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

/**
 * Module files that the program's own class loader already holds.
 */
public class ModuleRegistry {

    /**
     * The jars on the program's class path: a strategy from one of them is loaded by the program's
     * own loader, not by a loader of its own, so its classes exist only once.
     */
    public static final SharedLoader sharedLoader = new SharedLoader(System.getProperty("java.class.path", ""));

    public static class SharedLoader {
        public final Set<String> jarNames = new HashSet<>();

        SharedLoader(String classPath) {
            for (String entry : classPath.split(File.pathSeparator)) {
                if (entry.endsWith(".jar")) {
                    jarNames.add(new File(entry).getName());
                }
            }
        }
    }
}
