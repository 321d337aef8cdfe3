package velox.bookmap;

/**
 * An event that travels through the chain as bytes, with the name of its format (for example
 * "UserIndicatorDefinition.3"), so that code in another language can produce it.
 */
public class SerializedEventMessage {
    public final String name;
    public final byte[] data;

    public SerializedEventMessage(String name, byte[] data) {
        this.name = name;
        this.data = data;
    }
}
