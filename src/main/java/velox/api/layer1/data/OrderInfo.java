/*
 * Holds one immutable snapshot of an order on an instrument: identifiers, side, type, fill counts,
 * average fill price, duration, status, prices and flags. Every field is public and final and is
 * set once in the constructor. The shorter constructor fills in isDuplicate as false. The class is
 * Serializable, and toString gives a one-line summary for logs.
 */
package velox.api.layer1.data;

import java.io.Serializable;

/**
 * State of an order. Prices are absolute; NaN means the price is not set. A simulated order comes
 * from the broker simulator; a duplicate repeats an order state already reported.
 */
public class OrderInfo implements Serializable {
    public final String instrumentAlias;
    public final String orderId;
    public final boolean isBuy;
    public final OrderType type;
    public final String clientId;
    public final boolean doNotIncrease;
    public final int filled;
    public final int unfilled;
    public final double averageFillPrice;
    public final OrderDuration duration;
    public final OrderStatus status;
    public final double limitPrice;
    public final double stopPrice;
    public final boolean stopTriggered;
    public final long modificationUtcTime;
    public final boolean isSimulated;
    public final boolean isDuplicate;

    public OrderInfo(String instrumentAlias, String orderId, boolean isBuy, OrderType type, String clientId,
            boolean doNotIncrease, int filled, int unfilled, double averageFillPrice, OrderDuration duration,
            OrderStatus status, double limitPrice, double stopPrice, boolean stopTriggered,
            long modificationUtcTime, boolean isSimulated, boolean isDuplicate) {
        this.instrumentAlias = instrumentAlias;
        this.orderId = orderId;
        this.isBuy = isBuy;
        this.type = type;
        this.clientId = clientId;
        this.doNotIncrease = doNotIncrease;
        this.filled = filled;
        this.unfilled = unfilled;
        this.averageFillPrice = averageFillPrice;
        this.duration = duration;
        this.status = status;
        this.limitPrice = limitPrice;
        this.stopPrice = stopPrice;
        this.stopTriggered = stopTriggered;
        this.modificationUtcTime = modificationUtcTime;
        this.isSimulated = isSimulated;
        this.isDuplicate = isDuplicate;
    }

    /**
     * Delegates to the full constructor with isDuplicate set to false; every other argument is
     * passed through unchanged.
     */
    public OrderInfo(String instrumentAlias, String orderId, boolean isBuy, OrderType type, String clientId,
            boolean doNotIncrease, int filled, int unfilled, double averageFillPrice, OrderDuration duration,
            OrderStatus status, double limitPrice, double stopPrice, boolean stopTriggered,
            long modificationUtcTime, boolean isSimulated) {
        this(instrumentAlias, orderId, isBuy, type, clientId, doNotIncrease, filled, unfilled, averageFillPrice,
                duration, status, limitPrice, stopPrice, stopTriggered, modificationUtcTime, isSimulated, false);
    }

    @Override
    public String toString() {
        // The buy/sell word is chosen from isBuy. The triggered, simulated and duplicate words
        // appear only when their flags are true, and unset prices print as NaN. For example, a
        // working two-lot limit buy reads [ES id=7 client=c1 buy LMT WORKING GTC filled=0
        // unfilled=2 avg=NaN limit=4200.5 stop=NaN modified=0].
        return "[" + instrumentAlias + " id=" + orderId + " client=" + clientId + " " + (isBuy ? "buy" : "sell")
                + " " + type + " " + status + " " + duration + " filled=" + filled + " unfilled=" + unfilled
                + " avg=" + averageFillPrice + " limit=" + limitPrice + " stop=" + stopPrice
                + (stopTriggered ? " triggered" : "") + " modified=" + modificationUtcTime
                + (isSimulated ? " simulated" : "") + (isDuplicate ? " duplicate" : "") + "]";
    }
}
