package velox.bookmap;

import velox.api.layer1.Layer1ApiProvider;
import velox.api.layer1.layers.Layer1ApiRelay;

/**
 * Optional live-chain layer for consolidated order books (setting "consolidated-books"). No
 * consolidation rule is known to this source, so updates pass unchanged through the relay.
 */
public class ConsolidatedBooksProvider extends Layer1ApiRelay {
    public ConsolidatedBooksProvider(Layer1ApiProvider provider) {
        super(provider);
    }
}
