package velox.bookmap;

import velox.api.layer1.Layer1ApiProvider;
import velox.api.layer1.layers.Layer1ApiRelay;

/**
 * Optional live-chain layer for depth filtering (VersionInfo.depthFilterEnabled). No filter rule
 * is known to this source, so updates pass unchanged through the relay.
 */
public class DepthFilterProvider extends Layer1ApiRelay {
    public DepthFilterProvider(Layer1ApiProvider provider) {
        super(provider);
    }
}
