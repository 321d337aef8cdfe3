/*
 * Describes one outgoing order as an immutable value and renders it as text. Both public
 * constructors end in the package-private full one. The long public constructor draws a random
 * UUID as client id and sets both position hints false. The short one also passes zero for every
 * offset and step. The copying constructor and the builder reached by toBuilder reuse the existing
 * client id, so a copy with changed hints carries the same client id.
 */
package velox.api.layer1.data;

import java.util.UUID;
import java.util.function.DoubleFunction;

/**
 * A request to send one order, optionally with bracket children at the given tick offsets.
 * Prices are absolute; NaN means the price is not set (both NaN is a market order). Each request
 * gets its own client id, which the provider's updates of the order carry back.
 */
public class SimpleOrderSendParameters extends OrderSendParameters {
    public final String alias;
    public final boolean isBuy;
    public final int size;
    public final OrderDuration duration;
    public final double limitPrice;
    public final double stopPrice;
    public final int takeProfitOffset;
    public final int stopLossOffset;
    public final int stopLossTrailingStep;
    public final int trailingStep;
    public final boolean doNotIncrease;
    public final String clientId;
    public final boolean closingPositionHint;
    public final boolean reversingPositionHint;

    public SimpleOrderSendParameters(String alias, boolean isBuy, int size, OrderDuration duration,
            double limitPrice, double stopPrice, int takeProfitOffset, int stopLossOffset,
            int stopLossTrailingStep, int trailingStep, boolean doNotIncrease) {
        // A fresh random UUID on each call gives two requests built from identical arguments
        // different client ids.
        this(alias, isBuy, size, duration, limitPrice, stopPrice, takeProfitOffset, stopLossOffset,
                stopLossTrailingStep, trailingStep, doNotIncrease, UUID.randomUUID().toString(), false, false);
    }

    public SimpleOrderSendParameters(String alias, boolean isBuy, int size, OrderDuration duration,
            double limitPrice, double stopPrice) {
        // Passes zero for takeProfitOffset, stopLossOffset, stopLossTrailingStep and trailingStep,
        // and false for doNotIncrease.
        this(alias, isBuy, size, duration, limitPrice, stopPrice, 0, 0, 0, 0, false);
    }

    /**
     * Package-private, so only code in this package, such as the builder, can choose the client
     * id. No argument is checked.
     */
    SimpleOrderSendParameters(String alias, boolean isBuy, int size, OrderDuration duration, double limitPrice,
            double stopPrice, int takeProfitOffset, int stopLossOffset, int stopLossTrailingStep,
            int trailingStep, boolean doNotIncrease, String clientId, boolean closingPositionHint,
            boolean reversingPositionHint) {
        this.alias = alias;
        this.isBuy = isBuy;
        this.size = size;
        this.duration = duration;
        this.limitPrice = limitPrice;
        this.stopPrice = stopPrice;
        this.takeProfitOffset = takeProfitOffset;
        this.stopLossOffset = stopLossOffset;
        this.stopLossTrailingStep = stopLossTrailingStep;
        this.trailingStep = trailingStep;
        this.doNotIncrease = doNotIncrease;
        this.clientId = clientId;
        this.closingPositionHint = closingPositionHint;
        this.reversingPositionHint = reversingPositionHint;
    }

    /**
     * Same order, same client id.
     */
    protected SimpleOrderSendParameters(SimpleOrderSendParameters other) {
        this(other.alias, other.isBuy, other.size, other.duration, other.limitPrice, other.stopPrice,
                other.takeProfitOffset, other.stopLossOffset, other.stopLossTrailingStep, other.trailingStep,
                other.doNotIncrease, other.clientId, other.closingPositionHint, other.reversingPositionHint);
    }

    public SimpleOrderSendParametersBuilder toBuilder() {
        return new SimpleOrderSendParametersBuilder(this);
    }

    /**
     * Text for the user, e.g. "BUY 2 STP_LMT stop 4200.25 limit 4200.50 GTC". The size is shown
     * divided by the instrument's size multiplier; prices go through the formatter.
     */
    public String representation(DoubleFunction<String> priceFormatter, double sizeMultiplier) {
        // Derives the shown type from which prices are set: both NaN gives MKT, only a stop gives
        // STP, only a limit gives LMT, and both give STP_LMT.
        OrderType type = OrderType.getTypeFromPrices(stopPrice, limitPrice);
        StringBuilder text = new StringBuilder();
        text.append(isBuy ? "BUY " : "SELL ");
        // This is double division because the multiplier is a double. A size of 20 with multiplier
        // 10 gives 2.0, printed as 2; a size of 3 with multiplier 2 gives 1.5, printed as 1.5.
        double shownSize = size / sizeMultiplier;
        text.append(shownSize == Math.rint(shownSize) ? Long.toString((long) shownSize) : Double.toString(shownSize));
        // The alias follows the size, so the text reads like BUY 2 ES STP_LMT stop 4200.25 limit
        // 4200.50 GTC.
        text.append(' ').append(alias).append(' ').append(type);
        if (!Double.isNaN(stopPrice)) {
            text.append(" stop ").append(priceFormatter.apply(stopPrice));
        }
        if (!Double.isNaN(limitPrice)) {
            text.append(" limit ").append(priceFormatter.apply(limitPrice));
        }
        text.append(' ').append(duration);
        return text.toString();
    }

    @Override
    public String toString() {
        // Unlike representation, this prints the raw size and every offset and step, including
        // zeros and NaN prices.
        return "[" + alias + " client=" + clientId + " " + (isBuy ? "buy" : "sell") + " " + size + " " + duration
                + " limit=" + limitPrice + " stop=" + stopPrice + " tp=" + takeProfitOffset + " sl=" + stopLossOffset
                + " slTrailing=" + stopLossTrailingStep + " trailing=" + trailingStep + "]";
    }
}
