package velox.api.layer1.messages;

/**
 * Tells the layers that the chain is built: to all of them, or only to the strategy of class
 * targetClass when it is targeted.
 */
public class UserMessageLayersChainCreatedTargeted {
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
