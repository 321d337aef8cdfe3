/*
 * Feeds depth updates into an imbalance tracker and reads its value after changing the shared
 * settings object between reads, so each read uses the settings current at that moment. The value
 * is (bid − ask) / (bid + ask) over the levels the settings choose. The second test hands one book
 * to two trackers: the copying tracker keeps the book as it was, while the sharing one sees later
 * changes.
 */
package velox.bookmap;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import velox.config.beans.studies.OrderbookImbalanceSettings;

/**
 * The order book imbalance the chart column and the voice alert read, over the range the study's
 * settings choose.
 */
class OrderbookImbalanceTradingTest {

    @Test
    void imbalanceOverTheChosenRangeAndWeights() {
        OrderbookImbalanceSettings settings = new OrderbookImbalanceSettings();
        OrderbookImbalanceTracker tracker = new OrderbookImbalanceTracker(settings, false);
        // An empty book gives 0 rather than dividing by zero.
        assertEquals(0.0, tracker.getImbalance());
        // Bids 10 at 4000 and 10 at 3999; asks 5 at 4001 and 100 at 4005.
        tracker.update(new DepthEvent(0, true, 4000, 10));
        tracker.update(new DepthEvent(0, true, 3999, 10));
        tracker.update(new DepthEvent(0, false, 4001, 5));
        tracker.update(new DepthEvent(0, false, 4005, 100));

        settings.setLimitMode(OrderbookImbalanceSettings.LimitMode.NUMBER_OF_LEVELS);
        settings.setNumberOfLevels(1);
        settings.setCheckExponentialOfLevels(false);
        // One level per side: bid 10 and ask 5, so (10 − 5) / (10 + 5) = 5/15.
        assertEquals(5.0 / 15, tracker.getImbalance(), 1e-9);

        settings.setLimitMode(OrderbookImbalanceSettings.LimitMode.ALL);
        // All levels: bids 20 and asks 105, so (20 − 105) / 125.
        assertEquals(-85.0 / 125, tracker.getImbalance(), 1e-9);

        // Within 0.05% of the best price, 2 ticks here: the far ask is left out.
        settings.setLimitMode(OrderbookImbalanceSettings.LimitMode.PERCENTAGE_OF_PRICE);
        settings.setPercentLevels(0.05);
        // Bids 20 and ask 5 remain: (20 − 5) / 25 = 15/25.
        assertEquals(15.0 / 25, tracker.getImbalance(), 1e-9);

        // The weight halves every level: bid 10 + 5, ask 5 + 50.
        settings.setLimitMode(OrderbookImbalanceSettings.LimitMode.NUMBER_OF_LEVELS);
        settings.setNumberOfLevels(2);
        settings.setCheckExponentialOfLevels(true);
        settings.setExponentialOfLevels(1);
        // (15 − 55) / (15 + 55) = −40/70.
        assertEquals(-40.0 / 70, tracker.getImbalance(), 1e-9);

        // A removed level no longer counts.
        tracker.update(new DepthEvent(0, false, 4005, 0));
        // Size 0 removes the ask at 4005; weighted bids 15 against ask 5 give 10/20.
        assertEquals(10.0 / 20, tracker.getImbalance(), 1e-9);
    }

    @Test
    void aBookHandedOverIsCopiedOnlyWhenAsked() {
        OrderbookImbalanceSettings settings = new OrderbookImbalanceSettings();
        settings.setLimitMode(OrderbookImbalanceSettings.LimitMode.ALL);
        DepthBook book = new DepthBook();
        // The book starts with bid 30 and ask 10.
        book.updateLevel(new DepthEvent(0, true, 4000, 30));
        book.updateLevel(new DepthEvent(0, false, 4001, 10));
        OrderbookImbalanceTracker copying = new OrderbookImbalanceTracker(settings, true);
        OrderbookImbalanceTracker sharing = new OrderbookImbalanceTracker(settings, false);
        copying.setOrderBook(book);
        sharing.setOrderBook(book);
        // The ask at 4001 grows to 30 only after both trackers received the book.
        book.updateLevel(new DepthEvent(0, false, 4001, 30));
        // The copy still sees 30 against 10: (30 − 10) / 40 = 0.5.
        assertEquals(0.5, copying.getImbalance(), 1e-9);
        // The shared book now holds 30 against 30, giving 0.
        assertEquals(0.0, sharing.getImbalance(), 1e-9);
    }
}
