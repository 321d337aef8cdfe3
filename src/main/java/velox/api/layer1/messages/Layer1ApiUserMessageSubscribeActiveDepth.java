package velox.api.layer1.messages;

import velox.bookmap.ActiveDepth;

/**
 * Subscribes (isSubscirbe) or unsubscribes listener to the range of prices that hold depth.
 */
public class Layer1ApiUserMessageSubscribeActiveDepth {

    public interface a {
        void a(String alias, ActiveDepth.Range range);
    }

    public final a listener;
    public final boolean isSubscirbe;

    public Layer1ApiUserMessageSubscribeActiveDepth(a listener, boolean isSubscirbe) {
        this.listener = listener;
        this.isSubscirbe = isSubscirbe;
    }
}
