package velox.api.layer1.data;

/**
 * Copies a simple order request with hints set for the provider.
 */
public class SimpleOrderSendParametersBuilder {
    private final SimpleOrderSendParameters source;
    private boolean closingPositionHint;
    private boolean reversingPositionHint;

    SimpleOrderSendParametersBuilder(SimpleOrderSendParameters source) {
        this.source = source;
        this.closingPositionHint = source.closingPositionHint;
        this.reversingPositionHint = source.reversingPositionHint;
    }

    /**
     * Marks the order as one that flattens the position.
     */
    public SimpleOrderSendParametersBuilder setClosingPositionHint(boolean closingPositionHint) {
        this.closingPositionHint = closingPositionHint;
        return this;
    }

    /**
     * Marks the order as one that reverses the position.
     */
    public SimpleOrderSendParametersBuilder setReversingPositionHint(boolean reversingPositionHint) {
        this.reversingPositionHint = reversingPositionHint;
        return this;
    }

    public SimpleOrderSendParameters build() {
        SimpleOrderSendParameters s = source;
        return new SimpleOrderSendParameters(s.alias, s.isBuy, s.size, s.duration, s.limitPrice, s.stopPrice,
                s.takeProfitOffset, s.stopLossOffset, s.stopLossTrailingStep, s.trailingStep, s.doNotIncrease,
                s.clientId, closingPositionHint, reversingPositionHint);
    }
}
