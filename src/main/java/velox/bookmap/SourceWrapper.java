package velox.bookmap;

import velox.api.layer1.Layer1ApiProvider;
import velox.api.layer1.layers.Layer1ApiRelay;

/**
 * A layer of the replay chain, wrapping the feed reader, that relays every call and callback unchanged.
 */
public class SourceWrapper extends Layer1ApiRelay {

    public SourceWrapper(Layer1ApiProvider provider) {
        super(provider);
    }
}
