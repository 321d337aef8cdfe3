package velox.bookmap;

import velox.api.layer1.common.Log;

/**
 * Represents a cross-instrument <i>trading pair</i> between two {@link InstrumentTracker}s.
 */
public class TradingPair {

    public TradingPair(InstrumentTracker source, InstrumentTracker target) {
        from = source;
        to = target;
    }

    public InstrumentTracker from, to;

    /**
     * Determines whether both sides of this pair are non-null.
     */
    public boolean isComplete() {
        return from != null && to != null;
    }

    /**
     * Logs the closing of this pair and, if the source has an order listener, updates its chart.
     */
    public void close() {
        // Closing an incomplete pair does nothing.
        if (!isComplete()) {
            return;
        }
        Log.info("Trading from " + from.account + " to " + to.account + " closed.");
        if (from.orderListener != null) {
            // A non-null order listener must be a BookMapChart, or this cast throws.
            BookMapChart chart = (BookMapChart) from.orderListener;
            chart.onOrders(from.getBuyOrders());
            chart.getGlPanel().setInstrument(from);
            chart.refresh();
        }
    }

    @Override
    public boolean equals(Object other) {
        if (other instanceof TradingPair) {
            TradingPair that = (TradingPair) other;
            // A pair with a null side never equals anything, itself included. from is compared
            // with equals(), but to only by identity.
            return from == null || to == null ? false : from.equals(that.from) && to == that.to;
        }
        return false;
    }

    public boolean matches(String sourceAlias, String targetAlias) {
        if (from == null || to == null) {
            return false;
        }
        // Matches on account strings, not on tracker identity.
        return from.account.equals(sourceAlias) && to.account.equals(targetAlias);
    }
}
