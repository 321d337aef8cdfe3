/*
 * Holds the client-side state of one order: side, type, limit and stop prices, and filled and
 * remaining quantities in integer units. It also tracks queue position with an optional override,
 * status, and the list of executions. getEffectivePrice combines type and stop trigger into the
 * single price the order currently rests at. getAverageExecutionPrice weights execution amounts by
 * their raw values. The formatted getters divide quantities by unitSize so integer units display
 * as instrument quantities.
 */
package velox.bookmap;

import java.text.DecimalFormat;
import java.util.ArrayList;

import velox.api.layer1.common.NanoClock;
import velox.api.layer1.data.OrderDuration;
import velox.api.layer1.data.OrderStatus;
import velox.api.layer1.data.OrderType;

public class Order {
    private int orderId;
    /**
     * Both filled and remaining count integer units; divide by unitSize for the displayed
     * quantity.
     */
    private int filled;
    private int remaining;
    private OrderType orderType;
    public static enum Side {
        BUY, SELL
    }
    /**
     * The NaN default is always replaced by the constructor argument, which may itself be NaN.
     */
    private double limitPrice = Double.NaN;
    private Side side;
    /**
     * Stop price
     */
    private double stopPrice = Double.NaN;
    private boolean stopTriggered = false;

    private int orderQueue = 0;
    /**
     * Integer.MAX_VALUE - 1 means no override is set
     */
    private int orderQueueOverride = Integer.MAX_VALUE - 1;
    private OrderStatus status;
    private Long modificationTime;
    private String chainOrderId;
    private OrderDuration duration;
    private String accountId;
    /**
     * Starts at the order's creation time and is restamped only by updateLastQueueLostTime.
     */
    private long lastQueueLostTime = NanoClock.currentTimeNanos();
    private boolean doNotIncrease = false;
    private final InstrumentTracker instrument;
    private double unitSize;
    private DecimalFormat quantityFormat;

    /**
     * In getAverageExecutionPrice each entry's raw value is the weight and its amount the price.
     */
    private ArrayList<ScaledValue> executions = new ArrayList<ScaledValue>();

    public Order(int orderId, InstrumentTracker instrument, boolean isBuy, OrderType orderType, double limitPrice, double stopPrice, int remaining, double unitSize) {
        this.orderId = orderId;
        this.instrument = instrument;
        this.side = isBuy ? Side.BUY : Side.SELL;
        this.orderType = orderType;
        this.limitPrice = limitPrice;
        this.stopPrice = stopPrice;
        this.remaining = remaining;
        this.unitSize = unitSize;
        // Up to 340 fraction digits so fractional quantities are not cut to DecimalFormat's
        // default of 3 digits; grouping separators stay on by default.
        quantityFormat = new DecimalFormat();
        quantityFormat.setMaximumFractionDigits(340);
    }

    /**
     * @return average execution price; Double.NaN if there have been no executions yet
     */
    public double getAverageExecutionPrice()  {
        // Locks the list itself; getExecutions hands out this same list, so writers must lock on
        // it too for the sums to see a consistent list.
        synchronized (executions) {
            if(executions.isEmpty())
                return Double.NaN;
            // Example: executions (raw 2, amount 10.0) and (raw 1, amount 13.0) give (20 + 13) / 3
            // = 11.0.
            int rawTotal = 0;
            double weightedTotal = 0;
            for(ScaledValue exec : executions) {
                rawTotal += exec.getRawValue();
                weightedTotal += exec.getRawValue() * exec.getAmount();
            }
            return weightedTotal / rawTotal;
        }
    }

    /**
     * @return the orderId
     */
    public int getOrderId() {
        return orderId;
    }

    /**
     * @return the filled
     */
    public int getFilled() {
        return filled;
    }

    /**
     * @param filled the filled to set
     */
    public void setFilled(int filled) {
        this.filled = filled;
    }

    /**
     * @param remaining the remaining to set
     */
    public void setRemaining(int remaining) {
        this.remaining = remaining;
    }

    /**
     * @return the remaining
     */
    public int getRemaining() {
        return remaining;
    }

    /**
     * @return the orderType
     */
    public OrderType getOrderType() {
        return orderType;
    }

    /**
     * @param orderType the orderType to set
     */
    public void setOrderType(OrderType orderType) {
        this.orderType = orderType;
    }


    /**
     * @return the limitPrice
     */
    public double getLimitPrice() {
        return limitPrice;
    }

    /**
     * @param limitPrice the limitPrice to set
     */
    public void setLimitPrice(double limitPrice) {
        this.limitPrice = limitPrice;
    }

    /**
     * @return the side
     */
    public Side getSide() {
        return side;
    }

    /**
     * @return the stopPrice
     */
    public double getStopPrice() {
        return stopPrice;
    }

    /**
     * @param stopPrice the stopPrice to set
     */
    public void setStopPrice(double stopPrice) {
        this.stopPrice = stopPrice;
    }

    /**
     * @return the stopTriggered
     */
    public boolean isStopTriggered() {
        return stopTriggered;
    }

    /**
     * @param stopTriggered the stopTriggered to set
     */
    public void setStopTriggered(boolean stopTriggered) {
        this.stopTriggered = stopTriggered;
    }

    /**
     * @param orderQueue the orderQueue to set
     */
    public void setOrderQueue(int orderQueue) {
        this.orderQueue = orderQueue;
    }

    /**
     * @return the orderQueue
     */
    public int getOrderQueue() {
        return orderQueue;
    }

    /**
     * @param orderQueueOverride the orderQueueOverride to set
     */
    public void setOrderQueueOverride(int orderQueueOverride) {
        this.orderQueueOverride = orderQueueOverride;
    }

    /**
     * @return the orderQueueOverride, if set, otherwise the orderQueue
     */
    public int getEffectiveOrderQueue() {
        // Integer.MAX_VALUE - 1 is the "no override" sentinel, so passing that value to
        // setOrderQueueOverride clears the override. Example: queue 5 with no override gives 5;
        // with override 2 it gives 2.
        return orderQueueOverride == Integer.MAX_VALUE - 1 ? orderQueue : orderQueueOverride;
    }

    /**
     * @param status the status to set
     */
    public void setStatus(OrderStatus status) {
        this.status = status;
    }

    /**
     * @return the status
     */
    public OrderStatus getStatus() {
        return status;
    }

    /**
     * @return the executions
     */
    public ArrayList<ScaledValue> getExecutions() {
        // Returns the live list, not a copy.
        return executions;
    }

    public boolean isBuy() {
        return getSide() == Side.BUY;
    }

    /**
     * Only CANCELLED, FILLED and DISCONNECTED count as inactive; any other status, including null,
     * is treated as active.
     */
    public boolean isActive() {
        if(getStatus() == OrderStatus.CANCELLED || getStatus() == OrderStatus.FILLED || getStatus() == OrderStatus.DISCONNECTED)
            return false;
        return true;
    }

    public Long getModificationTime() {
        return modificationTime;
    }

    public void setModificationTime(Long modificationTime) {
        this.modificationTime = modificationTime;
    }

    public String getChainOrderId() {
        return chainOrderId;
    }

    public void setChainOrderId(String chainOrderId) {
        this.chainOrderId = chainOrderId;
    }

    public OrderDuration getDuration() {
        return duration;
    }

    public void setDuration(OrderDuration duration) {
        this.duration = duration;
    }

    public final InstrumentTracker getInstrument() {
        return instrument;
    }

    public void updateLastQueueLostTime() {
        lastQueueLostTime = NanoClock.currentTimeNanos();
    }

    public long getLastQueueLostTime() {
        return lastQueueLostTime;
    }

    public boolean isDoNotIncrease() {
        return doNotIncrease;
    }

    public void setDoNotIncrease(boolean doNotIncrease) {
        this.doNotIncrease = doNotIncrease;
    }

    /**
     * NaN for Market Orders
     */
    public double getEffectivePrice() {
        // An order with no type is priced like a limit order.
        if(orderType == null)
            return getLimitPrice();
        switch (orderType) {
        case MKT:
            return Double.NaN;
        // A stop order rests at its stop price until triggered; after that it is a market order
        // with no price.
        case STP:
            if(isStopTriggered())
                return Double.NaN;
            return getStopPrice();
        // A stop-limit order rests at its stop price until triggered and at its limit price
        // afterwards. Example: stop 101, limit 100 gives 101 before the trigger and 100 after.
        case STP_LMT:
            if(isStopTriggered())
                return getLimitPrice();
            return getStopPrice();
        case LMT:
            return getLimitPrice();
        default:
            // The assert fires only when assertions are enabled; otherwise control falls through
            // to the limit price below.
            assert false : "unknown order type";
        }
        return getLimitPrice();
    }

    @Override
    public String toString() {
        return "Order [orderId=" + orderId + ", filled=" + filled
                + ", remaining=" + remaining + ", orderType=" + orderType
                + ", lmtPrice=" + limitPrice + ", action="
                + side + ", stopPrice=" + stopPrice
                + ", stopTriggered=" + stopTriggered + ", orderQueue=" + orderQueue + ", orderQueueOverride="
                + orderQueueOverride + ", status=" + status + ", modificationUtcTime=" + modificationTime + ", chainOrderId=" + chainOrderId + ", duration=" + duration + ", accountId=" + accountId
                + ", lastQueueLostTime=" + lastQueueLostTime + ", doNotIncrease=" + doNotIncrease + ", instrument=" + instrument
                + ", executions=" + executions + "]";
    }

    public String getRemainingFormatted() {
        // Example: remaining 250 with unitSize 100 formats as "2.5".
        return quantityFormat.format((double)remaining / unitSize);
    }

    public String getFilledFormatted() {
        return quantityFormat.format((double)filled / unitSize);
    }
}
