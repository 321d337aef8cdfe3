package velox.bookmap;

/**
 * Trades of one size merged into one event: size is their sum, totalSize the size of each trade,
 * which is what large-trade thresholds compare.
 */
public class ExtendedTradeEvent extends TradeEvent {

    public final int totalSize;

    public ExtendedTradeEvent(long time, boolean isBidAggressor, double price, int size, boolean isExecutionStart,
            boolean isExecutionEnd, int totalSize) {
        super(time, isBidAggressor, price, size, isExecutionStart, isExecutionEnd, null, null);
        this.totalSize = totalSize;
    }
}
