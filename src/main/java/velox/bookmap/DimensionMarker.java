package velox.bookmap;

/**
 * Marker interface with no members of its own.
 */
public interface DimensionMarker extends DimensionProvider {

}
