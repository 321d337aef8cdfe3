package velox.api.layer1.messages;

import velox.bookmap.NoOpUserMessage;
import velox.bookmap.SilentUserMessage;

/**
 * Tells the layers that the chain is built: to all of them, or only to the strategy of class
 * targetClass when it is targeted. It asks nothing of the provider below the layers, and the
 * program above them does nothing with it.
 */
public class UserMessageLayersChainCreatedTargeted extends NoOpUserMessage implements SilentUserMessage {
    public final Class<?> targetClass;
    public final boolean isOnStartup;

    public UserMessageLayersChainCreatedTargeted(boolean isOnStartup) {
        this(null, isOnStartup);
    }

    public UserMessageLayersChainCreatedTargeted(Class<?> targetClass, boolean isOnStartup) {
        this.targetClass = targetClass;
        this.isOnStartup = isOnStartup;
    }

    public boolean isTargeted() {
        return targetClass != null;
    }
}
