package velox.bookmap;

/**
 * Key user actions written to the log.
 */
public enum UsageEvent {
    HISTORICAL_DATA_ADD
}
