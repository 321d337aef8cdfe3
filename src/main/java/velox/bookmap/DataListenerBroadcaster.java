package velox.bookmap;

import java.util.List;

import velox.api.layer1.Layer1ApiDataListener;

/**
 * Sends data callbacks straight to every listener of a list (read at each call), bypassing the
 * relay that holds the list.
 */
public class DataListenerBroadcaster {

    private final List<?> listeners;

    public DataListenerBroadcaster(List<?> listeners) {
        this.listeners = listeners;
    }

    public void onDepth(String alias, boolean isBid, int price, int size) {
        for (Object listener : listeners) {
            ((Layer1ApiDataListener) listener).onDepth(alias, isBid, price, size);
        }
    }
}
