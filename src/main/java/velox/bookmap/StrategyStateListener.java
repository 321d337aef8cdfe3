package velox.bookmap;

/**
 * Told by {@link StrategyLoader} when a strategy's indicators and painters have to leave the
 * charts (unload) or come back (load again).
 */
public interface StrategyStateListener {
    void removeOwnedIndicators(String ownerClassName, boolean remove);
}
