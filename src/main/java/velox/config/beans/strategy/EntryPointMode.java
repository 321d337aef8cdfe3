package velox.config.beans.strategy;

/**
 * Part of EntryPoint equality: the same class under another mode is a different entry point.
 */
public enum EntryPointMode {
    ATTACH, // after all indicators, below chart
    INJECT_UPPER,
    INJECT_LOWER
}
