/*
 * Catches two kinds of outgoing user message and, instead of passing them down, loops them back as
 * incoming messages through safeInject. Strategy-update generator registrations are looped back
 * only when the flag is set, history requests always, and any other message goes down normally.
 */
package velox.bookmap;

import velox.api.layer1.Layer1ApiProvider;
import velox.api.layer1.layers.Layer1ApiInjectorRelay;
import velox.api.layer1.messages.Layer1ApiUserMessageAddStrategyUpdateGenerator;

public class StrategyUpdateInjectorRelay extends Layer1ApiInjectorRelay {
    private final boolean injectStrategyUpdates;

    public StrategyUpdateInjectorRelay(Layer1ApiProvider provider, boolean injectStrategyUpdates) {
        super(provider);
        this.injectStrategyUpdates = injectStrategyUpdates;
    }

    @Override
    public Object sendUserMessage(Object data) {
        // The exact-class test means subclasses of these messages take the normal path down.
        if(data.getClass() == Layer1ApiUserMessageAddStrategyUpdateGenerator.class) {
            if(injectStrategyUpdates) {
                safeInject(() -> onUserMessage(data));
            }
            return null; // suppress response
        } else if(data.getClass() == HistoryRequestMessage.class){
            safeInject(() -> onUserMessage(data));
            return null; // suppress response
        } else {
            return super.sendUserMessage(data);
        }
    }

}
