/*
 * Registers one object with a provider under every listener interface it implements, so a caller
 * need not test each kind itself.
 */
package velox.api.layer1.common;

import velox.api.layer1.Layer1ApiAdminListener;
import velox.api.layer1.Layer1ApiDataListener;
import velox.api.layer1.Layer1ApiInstrumentListener;
import velox.api.layer1.Layer1ApiMboDataListener;
import velox.api.layer1.Layer1ApiProvider;
import velox.api.layer1.Layer1ApiTradingListener;

/**
 * Adds an object to a provider as every kind of listener it implements.
 */
public class ListenableHelper {

    /**
     * The five checks are independent, not else-if: an object implementing several interfaces,
     * such as a Layer1ApiAdapter, is added once per kind, five times in all. An object
     * implementing none, or null, fails every instanceof test and is not added.
     */
    public static void addListeners(Layer1ApiProvider provider, Object listener) {
        if (listener instanceof Layer1ApiDataListener) {
            provider.addListener((Layer1ApiDataListener) listener);
        }
        if (listener instanceof Layer1ApiMboDataListener) {
            provider.addListener((Layer1ApiMboDataListener) listener);
        }
        if (listener instanceof Layer1ApiInstrumentListener) {
            provider.addListener((Layer1ApiInstrumentListener) listener);
        }
        if (listener instanceof Layer1ApiTradingListener) {
            provider.addListener((Layer1ApiTradingListener) listener);
        }
        if (listener instanceof Layer1ApiAdminListener) {
            provider.addListener((Layer1ApiAdminListener) listener);
        }
    }
}
