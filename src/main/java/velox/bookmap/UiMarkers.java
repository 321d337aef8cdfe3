package velox.bookmap;

/**
 * Client property keys that tag components for the UI event log.
 */
public class UiMarkers {
    /** A name given by hand to a component, logged with its events. */
    public static final String MANUAL_MARKER = "MANUAL_MARKER";
}
