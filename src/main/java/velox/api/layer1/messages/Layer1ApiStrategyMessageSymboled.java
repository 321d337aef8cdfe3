package velox.api.layer1.messages;

/**
 * A message for the strategy of class target about the instrument alias, telling it that its
 * action name was chosen there.
 */
public class Layer1ApiStrategyMessageSymboled {
    public final Class<?> target;
    public final String name;
    public final String alias;

    public Layer1ApiStrategyMessageSymboled(Class<?> target, String name, String alias) {
        this.target = target;
        this.name = name;
        this.alias = alias;
    }
}
