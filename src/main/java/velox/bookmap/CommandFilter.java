package velox.bookmap;

/**
 * Source commands that are not kept as events: everything but the stored custom event types
 * ({@link CustomEvents}) and order queue positions.
 */
public class CommandFilter {

    public static boolean isIgnored(String commandName) {
        return !CustomEvents.isSupported(commandName) && !"OrderQueuePositionUpdate".equals(commandName);
    }
}
