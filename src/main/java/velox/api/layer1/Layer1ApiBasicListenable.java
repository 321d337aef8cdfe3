/*
 * Holds one list per listener kind for a provider that notifies them itself: callers fill the
 * lists through the addListener overloads, and a subclass walks the protected lists when it fires
 * events. The lists are copy-on-write, so a listener added during delivery does not disturb an
 * iteration already running.
 */
package velox.api.layer1;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps the listeners of each kind for a provider that notifies them itself.
 */
public class Layer1ApiBasicListenable {
    protected final List<Layer1ApiDataListener> dataListeners = new CopyOnWriteArrayList<>();
    protected final List<Layer1ApiMboDataListener> mboDataListeners = new CopyOnWriteArrayList<>();
    protected final List<Layer1ApiInstrumentListener> instrumentListeners = new CopyOnWriteArrayList<>();
    protected final List<Layer1ApiTradingListener> tradingListeners = new CopyOnWriteArrayList<>();
    protected final List<Layer1ApiAdminListener> adminListeners = new CopyOnWriteArrayList<>();

    public void addListener(Layer1ApiDataListener listener) {
        // Duplicates are not checked, so the same listener added twice is called twice per event.
        dataListeners.add(listener);
    }

    public void addListener(Layer1ApiMboDataListener listener) {
        mboDataListeners.add(listener);
    }

    public void addListener(Layer1ApiInstrumentListener listener) {
        instrumentListeners.add(listener);
    }

    public void addListener(Layer1ApiTradingListener listener) {
        tradingListeners.add(listener);
    }

    public void addListener(Layer1ApiAdminListener listener) {
        adminListeners.add(listener);
    }
}
