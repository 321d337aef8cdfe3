package velox.bookmap;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Named on/off switches for parts of the user interface; a missing name means the caller's
 * default.
 */
public class FeatureToggles {

    public static class Config {
        public static final Map<String, Boolean> flags = new ConcurrentHashMap<>();
    }
}
