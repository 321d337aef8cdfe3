package velox.api.layer1.messages.indicators;

import java.util.function.Consumer;

/**
 * Asks for the interface to the stored data; the answer goes to consumer.
 */
public class Layer1ApiDataInterfaceRequestMessage {
    public final Consumer<DataStructureInterface> consumer;

    public Layer1ApiDataInterfaceRequestMessage(Consumer<DataStructureInterface> consumer) {
        this.consumer = consumer;
    }
}
