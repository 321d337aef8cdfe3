package velox.bookmap;

/**
 * Receives what a data source says besides market data: named commands with a binary payload, and
 * text messages.
 */
public interface SourceListener {

    void onCommand(String commandName, byte[] data);

    void onMessage(String message);
}
