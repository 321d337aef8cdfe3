package velox.bookmap;

import java.util.Map;

import velox.config.beans.studies.OrderbookImbalanceSettings;

/**
 * Order book imbalance over the range the settings select: (bid - ask) / (bid + ask) of the
 * weighted sizes, in [-1, 1], positive when bids dominate and 0 for an empty book. With the
 * exponential option, the weight of a level halves every exponentialOfLevels levels from the
 * best price.
 */
public class OrderbookImbalanceTracker {
    private OrderbookImbalanceSettings settings;
    /**
     * When set, a book handed to setOrderBook is copied, so later changes to it are not seen.
     */
    private final boolean copyBook;
    private DepthBook book = new DepthBook();

    public OrderbookImbalanceTracker(OrderbookImbalanceSettings settings, boolean copyBook) {
        this.settings = settings;
        this.copyBook = copyBook;
    }

    public synchronized void update(DepthEvent event) {
        book.updateLevel(event);
    }

    public synchronized void setOrderBook(DepthBook book) {
        this.book = copyBook ? new DepthBook(book) : book;
    }

    public synchronized void setSettings(OrderbookImbalanceSettings settings) {
        this.settings = settings;
    }

    public synchronized double getImbalance() {
        double bid = weightedSize(true);
        double ask = weightedSize(false);
        if (bid + ask == 0) {
            return 0;
        }
        return (bid - ask) / (bid + ask);
    }

    private double weightedSize(boolean isBid) {
        Integer bestPrice = book.getBestPrice(isBid);
        if (bestPrice == null) {
            return 0;
        }
        double total = 0;
        int level = 0;
        for (Map.Entry<Integer, Integer> entry : book.getSide(isBid).entrySet()) {
            if (!isInRange(level, bestPrice, entry.getKey())) {
                break;
            }
            double weight = settings.isCheckExponentialOfLevels()
                    ? Math.pow(0.5, (double) level / settings.getExponentialOfLevels())
                    : 1.0;
            total += weight * entry.getValue();
            level++;
        }
        return total;
    }

    /**
     * Levels come best first, so the first level out of range ends the side.
     */
    private boolean isInRange(int level, int bestPrice, int price) {
        switch (settings.getLimitMode()) {
            case NUMBER_OF_LEVELS:
                return level < settings.getNumberOfLevels();
            case PERCENTAGE_OF_PRICE:
                return Math.abs(price - bestPrice) <= Math.abs(bestPrice) * settings.getPercentLevels() / 100.0;
            case ALL:
            default:
                return true;
        }
    }
}
