package velox.api.layer0.data;

/**
 * A value of a user indicator, sent by a data module; the indicator is named by its id.
 */
public class IndicatorPointUserMessage {
    public final int id;
    public final double price;

    public IndicatorPointUserMessage(int id, double price) {
        this.id = id;
        this.price = price;
    }
}
