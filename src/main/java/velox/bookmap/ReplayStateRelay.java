package velox.bookmap;

import velox.api.layer1.Layer1ApiProvider;
import velox.api.layer1.layers.Layer1ApiRelay;

/**
 * A layer of the trader's provider chain that relays every call and callback unchanged.
 */
public class ReplayStateRelay extends Layer1ApiRelay {

    public ReplayStateRelay(Layer1ApiProvider provider) {
        super(provider);
    }
}
