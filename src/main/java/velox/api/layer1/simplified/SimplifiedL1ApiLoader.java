package velox.api.layer1.simplified;

import velox.api.layer1.Layer1ApiProvider;
import velox.api.layer1.layers.Layer1ApiRelay;

/**
 * Loads a module written against the simplified API: creates it with its no-argument constructor
 * and stands in the chain for it.
 */
public class SimplifiedL1ApiLoader<T> extends Layer1ApiRelay {
    private final T module;

    public SimplifiedL1ApiLoader(Layer1ApiProvider provider, Class<T> moduleClass) {
        super(provider);
        try {
            this.module = moduleClass.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("Can't create " + moduleClass.getName(), e);
        }
    }
}
