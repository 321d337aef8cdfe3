/*
 * Extends an order snapshot with one changed-flag for each field that can move, so listeners can
 * tell which parts of an order differ from before. Every path ends in the last private
 * constructor, which copies all fields of an OrderInfo through the superclass constructor and
 * stores the nine flags. The public wide constructor builds that OrderInfo itself, while the
 * OrderInfo constructor derives its flags from its argument. The Builder copies an update with
 * identifiers or status replaced and recomputes only the status flag.
 */
package velox.api.layer1.data;

/**
 * A new state of an order, with a flag per field telling whether that field changed.
 */
public class OrderInfoUpdate extends OrderInfo {
    public final boolean filledChanged;
    public final boolean unfilledChanged;
    public final boolean averageFillPriceChanged;
    public final boolean durationChanged;
    public final boolean statusChanged;
    public final boolean limitPriceChanged;
    public final boolean stopPriceChanged;
    public final boolean stopTriggeredChanged;
    public final boolean modificationUtcTimeChanged;

    public OrderInfoUpdate(String instrumentAlias, String orderId, boolean isBuy, OrderType type, String clientId,
            boolean doNotIncrease, int filled, boolean filledChanged, int unfilled, boolean unfilledChanged,
            double averageFillPrice, boolean averageFillPriceChanged, OrderDuration duration,
            boolean durationChanged, OrderStatus status, boolean statusChanged, double limitPrice,
            boolean limitPriceChanged, double stopPrice, boolean stopPriceChanged, boolean stopTriggered,
            boolean stopTriggeredChanged, long modificationUtcTime, boolean modificationUtcTimeChanged) {
        // Goes through the 16-argument OrderInfo constructor with isSimulated false, which in turn
        // sets isDuplicate false; neither flag can be set through this constructor.
        this(new OrderInfo(instrumentAlias, orderId, isBuy, type, clientId, doNotIncrease, filled, unfilled,
                averageFillPrice, duration, status, limitPrice, stopPrice, stopTriggered, modificationUtcTime, false),
                filledChanged, unfilledChanged, averageFillPriceChanged, durationChanged, statusChanged,
                limitPriceChanged, stopPriceChanged, stopTriggeredChanged, modificationUtcTimeChanged);
    }

    /**
     * An update carrying the given state. A plain order state counts as changed in every field;
     * an update keeps its own change flags.
     */
    public OrderInfoUpdate(OrderInfo orderInfo) {
        // The cast result is passed as a second argument because this(...) must come first in a
        // constructor, leaving no room for a local variable.
        this(orderInfo, orderInfo instanceof OrderInfoUpdate ? (OrderInfoUpdate) orderInfo : null);
    }

    private OrderInfoUpdate(OrderInfo info, OrderInfoUpdate flags) {
        // A null flags source makes each flag true; otherwise each flag is taken from the given
        // update. Passing an update as both arguments therefore copies it with its flags
        // unchanged.
        this(info, flags == null || flags.filledChanged, flags == null || flags.unfilledChanged,
                flags == null || flags.averageFillPriceChanged, flags == null || flags.durationChanged,
                flags == null || flags.statusChanged, flags == null || flags.limitPriceChanged,
                flags == null || flags.stopPriceChanged, flags == null || flags.stopTriggeredChanged,
                flags == null || flags.modificationUtcTimeChanged);
    }

    private OrderInfoUpdate(OrderInfo info, boolean filledChanged, boolean unfilledChanged,
            boolean averageFillPriceChanged, boolean durationChanged, boolean statusChanged,
            boolean limitPriceChanged, boolean stopPriceChanged, boolean stopTriggeredChanged,
            boolean modificationUtcTimeChanged) {
        // isSimulated and isDuplicate are copied from the source, so an update wrapping a
        // simulated or duplicate order keeps those marks.
        super(info.instrumentAlias, info.orderId, info.isBuy, info.type, info.clientId, info.doNotIncrease,
                info.filled, info.unfilled, info.averageFillPrice, info.duration, info.status, info.limitPrice,
                info.stopPrice, info.stopTriggered, info.modificationUtcTime, info.isSimulated, info.isDuplicate);
        this.filledChanged = filledChanged;
        this.unfilledChanged = unfilledChanged;
        this.averageFillPriceChanged = averageFillPriceChanged;
        this.durationChanged = durationChanged;
        this.statusChanged = statusChanged;
        this.limitPriceChanged = limitPriceChanged;
        this.stopPriceChanged = stopPriceChanged;
        this.stopTriggeredChanged = stopTriggeredChanged;
        this.modificationUtcTimeChanged = modificationUtcTimeChanged;
    }

    public Builder toBuilder() {
        return new Builder(this);
    }

    /**
     * Copies an update with some fields replaced; change flags are kept.
     */
    public static class Builder {
        /**
         * Supplies every field the builder can't change, together with all nine change flags.
         */
        private final OrderInfoUpdate source;
        private String instrumentAlias;
        private String orderId;
        private String clientId;
        private OrderStatus status;

        /**
         * Starts from the source's values, so build with no setter called gives an update equal to
         * the source, flags included.
         */
        private Builder(OrderInfoUpdate source) {
            this.source = source;
            this.instrumentAlias = source.instrumentAlias;
            this.orderId = source.orderId;
            this.clientId = source.clientId;
            this.status = source.status;
        }

        public Builder setInstrumentAlias(String instrumentAlias) {
            this.instrumentAlias = instrumentAlias;
            return this;
        }

        public Builder setOrderId(String orderId) {
            this.orderId = orderId;
            return this;
        }

        public Builder setClientId(String clientId) {
            this.clientId = clientId;
            return this;
        }

        public Builder setStatus(OrderStatus status) {
            this.status = status;
            return this;
        }

        /**
         * Only statusChanged is recomputed: it is true if the source already had it set or if the
         * new status differs. For example, a source with status WORKING and statusChanged false
         * gives true after setStatus(FILLED), and stays false after setStatus(WORKING). Changing
         * the alias, order id or client id sets no flag.
         */
        public OrderInfoUpdate build() {
            OrderInfoUpdate s = source;
            return new OrderInfoUpdate(new OrderInfo(instrumentAlias, orderId, s.isBuy, s.type, clientId,
                    s.doNotIncrease, s.filled, s.unfilled, s.averageFillPrice, s.duration, status, s.limitPrice,
                    s.stopPrice, s.stopTriggered, s.modificationUtcTime, s.isSimulated, s.isDuplicate),
                    s.filledChanged, s.unfilledChanged, s.averageFillPriceChanged, s.durationChanged,
                    s.statusChanged || status != s.status, s.limitPriceChanged, s.stopPriceChanged,
                    s.stopTriggeredChanged, s.modificationUtcTimeChanged);
        }
    }
}
