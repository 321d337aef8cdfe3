/*
 * Holds back depth for each newly added instrument for a fixed delay and collects it into an order
 * book. It then sends the book's levels downstream in one burst and lets later depth straight
 * through. For each alias, deadlines holds 0 while waiting for the first depth, a nanosecond
 * deadline while collecting, and no entry once flushed or for aliases never added; pendingBooks
 * holds the book while collecting. A flush happens when a depth update, a trade or a
 * CurrentTimeUserMessage finds the current time at or past the deadline.
 */
package velox.bookmap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import velox.api.layer1.Layer1ApiProvider;
import velox.api.layer1.common.Log;
import velox.api.layer1.data.InstrumentInfo;
import velox.api.layer1.data.TradeInfo;
import velox.api.layer1.layers.Layer1ApiRelay;
import velox.api.layer1.layers.utils.OrderBook;
import velox.api.layer1.messages.CurrentTimeUserMessage;

public class DelayedDepthRelay extends Layer1ApiRelay{
    
    private Map<String, OrderBook> pendingBooks = new HashMap<>();
    private Map<String, Long> deadlines = new HashMap<String, Long>();
    private final boolean alwaysForwardTrades;
    private final long delayNanos;

    public DelayedDepthRelay(Layer1ApiProvider downstream, boolean alwaysForwardTrades) {
        // The default delay is 1500000000 ns, that is 1.5 s.
        this(downstream, 1500000000L, alwaysForwardTrades);
    }

    public DelayedDepthRelay(Layer1ApiProvider downstream, long delayNanos) {
        // With this constructor, trades pass through by default.
        this(downstream, delayNanos, true);
    }

    public DelayedDepthRelay(Layer1ApiProvider downstream, long delayNanos, boolean alwaysForwardTrades) {
        super(downstream);
        this.delayNanos = delayNanos;
        this.alwaysForwardTrades = alwaysForwardTrades;
    }

    @Override
    public void onInstrumentAdded(String alias, InstrumentInfo instrumentInfo) {
        // Adding an alias again restarts the wait and throws away any half-collected book.
        deadlines.put(alias, 0L);
        pendingBooks.remove(alias);
        super.onInstrumentAdded(alias, instrumentInfo);
    }

    @Override
    public void onTrade(String alias, double price, int size, TradeInfo tradeInfo) {
        // A trade that reaches the deadline flushes the collected book first, as a depth update
        // does. With alwaysForwardTrades off, trades are dropped while the alias is still
        // collecting, including before its first depth.
        Long deadline = deadlines.get(alias);
        if(deadline != null && deadline != 0 && getCurrentTime() >= deadline)
            flushInstrument(alias);
        if(alwaysForwardTrades || !deadlines.containsKey(alias)) {
            super.onTrade(alias, price, size, tradeInfo);
        }
    }

    @Override
    public void onDepth(String alias, boolean isBid, int price, int size) {
        Long deadline = deadlines.get(alias);
        if(deadline != null) {
            long currentTime = getCurrentTime();
            // The first depth for the alias starts the clock. For example, at time 10 s with the
            // default delay the deadline is 11.5 s.
            if(deadline == 0) {
                deadline = currentTime + delayNanos;
                deadlines.put(alias, deadline);
                pendingBooks.put(alias, new OrderBook());
            }
            OrderBook orderBook = pendingBooks.get(alias);

            try {
                // Updates land in the book, so the flush sends the resulting levels rather than
                // every single update.
                orderBook.onUpdate(isBid, price, size);
            } catch(IllegalArgumentException e) {
                Log.info("alias=" + alias + " size=" + size);
                throw e;
            }
            
            // The update that reaches the deadline is already in the book, so it goes out with the
            // flush.
            if(currentTime >= deadline)
                flushInstrument(alias);
        } else {
            super.onDepth(alias, isBid, price, size);
        }
    }
    
    @Override
    public void onInstrumentRemoved(String alias) {
        super.onInstrumentRemoved(alias);
        deadlines.remove(alias);
        pendingBooks.remove(alias);
    }

    private void flushInstrument(String alias) {
        // The deadline is removed first, so depth after a flush passes straight through and trades
        // are forwarded again. Asks are replayed before bids, with sizes narrowed to int.
        deadlines.remove(alias);
        OrderBook orderBook = pendingBooks.remove(alias);
        
        for (Map.Entry<Integer, Long> askEntry : orderBook.getAskMap().entrySet()) {
            super.onDepth(alias, false, askEntry.getKey(), askEntry.getValue().intValue());
        }
        for (Map.Entry<Integer, Long> bidEntry : orderBook.getBidMap().entrySet()) {
            super.onDepth(alias, true, bidEntry.getKey(), bidEntry.getValue().intValue());
        }
    }
    
    @Override
    public void onUserMessage(Object data) {
        if(data instanceof CurrentTimeUserMessage) {
            long timestamp = getCurrentTime();
            if(!deadlines.isEmpty()) {
                // Aliases are gathered before flushing because flushInstrument removes entries
                // from deadlines, which would break the iteration.
                ArrayList<String> toFlush = new ArrayList<>();
                for(Map.Entry<String,Long> entry : deadlines.entrySet()) {
                    if(entry.getValue() != 0 && timestamp >= entry.getValue()) {
                        toFlush.add(entry.getKey());
                    }
                }
                for(String alias : toFlush) {
                    flushInstrument(alias);
                }
            }
        }
        super.onUserMessage(data);
    }
}
