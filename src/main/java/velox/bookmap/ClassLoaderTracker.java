package velox.bookmap;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import velox.api.layer1.common.Log;

/**
 * Keeps track of module class loaders that were closed, so the log tells when closed modules are
 * still held in memory.
 */
public class ClassLoaderTracker {

    private static final ClassLoaderTracker instance = new ClassLoaderTracker();

    private final List<WeakReference<ModuleClassLoader>> closedLoaders = new ArrayList<>();

    public static ClassLoaderTracker getInstance() {
        return instance;
    }

    public synchronized void onClosed(ModuleClassLoader loader) {
        closedLoaders.removeIf(ref -> ref.get() == null);
        closedLoaders.add(new WeakReference<>(loader));
        Log.info("Closed " + loader + ", closed module loaders still in memory: " + closedLoaders.size());
    }
}
