package velox.api.layer1.messages.indicators;

/**
 * How a widget ranges its values: DEFAULT from min to max, SYMMETRIC evenly around centerValue.
 */
public class WidgetDisplayInfo {

    public enum Type {
        DEFAULT, SYMMETRIC
    }

    public final Type type;
    public final double centerValue;

    public WidgetDisplayInfo(Type type, double centerValue) {
        this.type = type;
        this.centerValue = centerValue;
    }
}
