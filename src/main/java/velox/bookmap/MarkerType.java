/*
 * Enum with a single constant, MANUAL_MARKER.
 */
package velox.bookmap;

public enum MarkerType {
    MANUAL_MARKER
}
