package velox.api.layer1.data;

/**
 * An order with bracket children at absolute prices rather than offsets; -1 marks a child that is
 * not sent.
 */
public class AbsoluteBracketsValuesOrderSendParameters extends SimpleOrderSendParameters {
    public final double takeProfitPrice;
    public final double stopLossPrice;

    public AbsoluteBracketsValuesOrderSendParameters(SimpleOrderSendParameters order, double takeProfitPrice,
            double stopLossPrice) {
        super(order);
        this.takeProfitPrice = takeProfitPrice;
        this.stopLossPrice = stopLossPrice;
    }
}
