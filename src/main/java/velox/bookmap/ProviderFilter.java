package velox.bookmap;

import velox.api.layer1.Layer1ApiProvider;
import velox.api.layer1.layers.Layer1ApiRelay;

/**
 * A layer of the replay chain that relays every call and callback unchanged.
 */
public class ProviderFilter extends Layer1ApiRelay {

    public ProviderFilter(Layer1ApiProvider provider) {
        super(provider);
    }
}
