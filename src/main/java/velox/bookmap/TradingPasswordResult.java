package velox.bookmap;

/**
 * Outcome of a TradingPasswordMessage; reason may explain a failure and may be null.
 */
public class TradingPasswordResult {
    public final boolean success;
    public final String reason;

    public TradingPasswordResult(boolean success, String reason) {
        this.success = success;
        this.reason = reason;
    }
}
