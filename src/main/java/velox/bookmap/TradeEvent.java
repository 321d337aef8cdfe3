/*
 * Immutable record of one trade: the constructor passes the time with the TRADE event type to
 * Event and stores each remaining argument unchanged in a final field.
 */
package velox.bookmap;

import velox.api.layer1.datastructure.events.Event;

/**
 * One trade at price (in level units) with its aggressor side and execution flags.
 */
public class TradeEvent extends Event {

    public final boolean isBidAggressor;
    public final double price;
    public final int size;
    public final boolean isExecutionStart;
    public final boolean isExecutionEnd;
    /**
     * Both order ids are kept exactly as passed; the constructor does no checking or defaulting of
     * them.
     */
    public final String aggressorOrderId;
    public final String passiveOrderId;

    public TradeEvent(long time, boolean isBidAggressor, double price, int size, boolean isExecutionStart,
            boolean isExecutionEnd, String aggressorOrderId, String passiveOrderId) {
        super(time, EventType.TRADE);
        this.isBidAggressor = isBidAggressor;
        this.price = price;
        this.size = size;
        this.isExecutionStart = isExecutionStart;
        this.isExecutionEnd = isExecutionEnd;
        this.aggressorOrderId = aggressorOrderId;
        this.passiveOrderId = passiveOrderId;
    }
}
