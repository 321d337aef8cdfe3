package velox.api.layer1.data;

/**
 * One result of an instrument lookup, shown to the user as description; a disabled result can't
 * be picked.
 */
public class LookupSubscribeInfo extends SubscribeInfo {
    public final String description;
    public final boolean enabled;

    public LookupSubscribeInfo(String symbol, String exchange, String type, String description, boolean enabled) {
        super(symbol, exchange, type);
        this.description = description;
        this.enabled = enabled;
    }
}
