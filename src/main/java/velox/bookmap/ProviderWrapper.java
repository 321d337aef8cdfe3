package velox.bookmap;

import velox.api.layer1.Layer1ApiProvider;

/**
 * What the program above a strategy stack sees of it: the stack's outermost layer, without the
 * means to re-point or dispose of it.
 */
public class ProviderWrapper extends AdapterLayer {

    public ProviderWrapper(Layer1ApiProvider provider) {
        super(provider);
    }
}
