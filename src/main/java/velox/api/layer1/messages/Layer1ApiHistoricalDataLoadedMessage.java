package velox.api.layer1.messages;

import velox.bookmap.SilentUserMessage;

/**
 * Sent down when historical data for alias has been loaded; it comes back up to the strategies,
 * and the program itself does nothing with it.
 */
public class Layer1ApiHistoricalDataLoadedMessage implements SilentUserMessage {
    public final String alias;

    public Layer1ApiHistoricalDataLoadedMessage(String alias) {
        this.alias = alias;
    }
}
