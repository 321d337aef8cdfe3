package velox.api.layer1.messages;

/**
 * Adds (isAdd) or removes the action name in every instrument's menu. Choosing it sends the owner
 * a Layer1ApiStrategyMessageSymboled for that instrument.
 */
public class Layer1ApiUserMessageModifyActionToAllInstruments {
    public final Class<?> ownerClass;
    public final String name;
    public final boolean isAdd;

    public Layer1ApiUserMessageModifyActionToAllInstruments(Class<?> ownerClass, String name, boolean isAdd) {
        this.ownerClass = ownerClass;
        this.name = name;
        this.isAdd = isAdd;
    }

    public Layer1ApiStrategyMessageSymboled getActionPerformedMessage(String alias) {
        return new Layer1ApiStrategyMessageSymboled(ownerClass, name, alias);
    }
}
