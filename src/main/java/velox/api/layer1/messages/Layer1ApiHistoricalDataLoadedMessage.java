package velox.api.layer1.messages;

/**
 * Sent when historical data for alias has been loaded.
 */
public class Layer1ApiHistoricalDataLoadedMessage {
    public final String alias;

    public Layer1ApiHistoricalDataLoadedMessage(String alias) {
        this.alias = alias;
    }
}
