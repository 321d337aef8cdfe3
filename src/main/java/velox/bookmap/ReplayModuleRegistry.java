package velox.bookmap;

import java.util.ArrayList;
import java.util.List;

/**
 * Replay (layer 0) module classes allowed in this run, as found by
 * {@link ExternalModuleLoader#loadReplayModules()}.
 */
public class ReplayModuleRegistry {

    public static final List<Class<?>> moduleClasses = new ArrayList<>();
}
