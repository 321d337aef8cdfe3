package velox.bookmap;

import java.util.function.Consumer;

import velox.api.layer1.messages.indicators.DataStructureInterface;
import velox.api.layer1.messages.indicators.Layer1ApiDataInterfaceRequestMessage;

/**
 * Data interface request of the program's own indicators: it is answered for every alias, since
 * the program's indicators are not limited to the instruments a user's add-on may see.
 */
@IgnoreInterface
public class CurrentTimeMessage extends Layer1ApiDataInterfaceRequestMessage {

    public CurrentTimeMessage(Consumer<DataStructureInterface> consumer) {
        super(consumer);
    }
}
