package velox.bookmap;

import java.net.URL;

/**
 * Loader of one layer 1 strategy file; {@link ClassTransformers} knows the strategy's error
 * handler by this loader.
 */
public class StrategyClassLoader extends ModuleClassLoader {

    public StrategyClassLoader(URL[] urls, ClassLoader parent, String entryPointClassName) {
        super(urls, parent, entryPointClassName);
    }
}
