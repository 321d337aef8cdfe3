package velox.api.layer1;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import org.junit.jupiter.api.Test;

import velox.api.layer1.layers.utils.OrderBook;
import velox.api.layer1.layers.utils.mbo.OrderBookMbo;

/**
 * The books the relays keep and send with rewind messages.
 */
class OrderBookMessagesTest {

    @Test
    void depthBookKeepsLevelsBestFirstAndCopiesIndependently() {
        OrderBook book = new OrderBook();
        book.onUpdate(true, 100, 5);
        book.onUpdate(true, 101, 3);
        book.onUpdate(false, 103, 4);
        book.onUpdate(false, 102, 1);
        book.onUpdate(false, 102, 0);

        assertEquals(List.of(101, 100), List.copyOf(book.getBidMap().keySet()));
        assertEquals(Map.of(103, 4L), book.getAskMap());
        assertThrows(IllegalArgumentException.class, () -> book.onUpdate(true, 100, -1));

        OrderBook copy = new OrderBook(book);
        copy.onUpdate(true, 101, 0);
        assertEquals(3L, book.getBidMap().get(101));
    }

    @Test
    void mboBookTracksBestPricesThroughReplaceAndCancel() {
        OrderBookMbo book = new OrderBookMbo();
        assertThrows(NoSuchElementException.class, book::getBestBidPrice);
        book.send("a", true, 100, 5);
        book.send("b", true, 99, 5);
        book.send("c", false, 103, 2);
        assertEquals(100, book.getBestBidPrice());
        assertEquals(103, book.getBestAskPrice());

        book.replace("b", 101, 1);
        assertEquals(101, book.getBestBidPrice());
        OrderBookMbo copy = new OrderBookMbo(book);
        book.cancel("b");
        assertEquals(100, book.getBestBidPrice());
        assertEquals(101, copy.getBestBidPrice());
        assertThrows(IllegalArgumentException.class, () -> book.cancel("b"));
        assertThrows(IllegalArgumentException.class, () -> book.send("a", true, 100, 1));
    }
}
