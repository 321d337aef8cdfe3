package velox.bookmap;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import velox.api.layer1.common.Log;
import velox.api.layer1.data.ProviderType;

/**
 * Keeps which provider type serves each alias and writes key user actions to the log.
 */
public class UsageTracker {

    public static final Map<String, ProviderType> providerMapping = new ConcurrentHashMap<>();

    public static void recordKeyEvent(UsageEvent event, String details) {
        Log.info("Usage: " + event + " " + details);
    }
}
