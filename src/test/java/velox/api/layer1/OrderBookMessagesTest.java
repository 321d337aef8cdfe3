/*
 * Checks that an OrderBookRelay takes its depth and order-by-order books from a rewind message,
 * dropping what it held before and keeping its own copies, and replays them to a layer attached
 * later. It also checks that OrderBook and OrderBookMbo throw on input they cannot hold. Replayed
 * turns each replayed callback into a string so that a whole replay compares as one ordered list.
 */
package velox.api.layer1;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;

import org.junit.jupiter.api.Test;

import velox.api.layer1.data.InstrumentInfo;
import velox.api.layer1.layers.Layer1ApiRelay;
import velox.api.layer1.layers.utils.OrderBook;
import velox.api.layer1.layers.utils.mbo.OrderBookMbo;
import velox.api.layer1.messages.UserMessageRewindBase;
import velox.bookmap.OrderBookRelay;

/**
 * The books the relays keep, and the rewind message that carries them.
 */
class OrderBookMessagesTest {

    /** A layer that records the depth and orders replayed into it. */
    static class Replayed extends Layer1ApiRelay {
        /**
         * Holds one entry per callback in arrival order, for example "bid 4000x2" for depth or "a
         * 4000x2" for an order.
         */
        final List<String> events = new ArrayList<>();

        Replayed() {
            super(new LayerMessagesTest.Root());
        }

        @Override
        public void onDepth(String alias, boolean isBid, int price, int size) {
            events.add((isBid ? "bid " : "ask ") + price + "x" + size);
        }

        @Override
        public void onMboSend(String alias, String orderId, boolean isBid, int price, int size) {
            events.add(orderId + " " + price + "x" + size);
        }
    }

    @Test
    void rewoundBooksAreWhatALayerAddedLaterIsReplayed() {
        // Before the rewind the relay holds a bid level 4000x7 and an order "old". The expected
        // replay holds neither, so the rewind replaces the instrument's state rather than merging
        // into it.
        OrderBookRelay relay = new OrderBookRelay(new LayerMessagesTest.Root());
        relay.onInstrumentAdded("ESZ6", new InstrumentInfo("ESZ6", "CME", "FUT", 0.25, 50, "E-mini", true));
        relay.onDepth("ESZ6", true, 4000, 7);
        relay.onMboSend("ESZ6", "old", true, 4000, 7);

        UserMessageRewindBase rewind = new UserMessageRewindBase();
        OrderBook book = new OrderBook();
        book.onUpdate(true, 3999, 5);
        book.onUpdate(true, 4000, 2);
        book.onUpdate(false, 4002, 1);
        book.onUpdate(false, 4001, 4);
        // Size zero removes the 4001 ask level set just before, which leaves 4002x1 as the only
        // ask.
        book.onUpdate(false, 4001, 0);
        rewind.aliasToOrderBooksMap.put("ESZ6", book);
        OrderBookMbo mbo = new OrderBookMbo();
        mbo.send("a", true, 4000, 2);
        rewind.aliasToOrderBooksMboMap.put("ESZ6", mbo);
        relay.onUserMessage(rewind);

        // The relay keeps copies: later changes to the message's books do not reach it.
        book.onUpdate(true, 3998, 9);
        mbo.cancel("a");

        Replayed target = new Replayed();
        relay.replayTo(target, true);
        // Expected order is asks, then bids from best to worst (4000 before 3999, though 3999 was
        // added first), then the MBO orders. Neither 3998x9 nor the cancel of "a" shows up.
        assertEquals(List.of("ask 4002x1", "bid 4000x2", "bid 3999x5", "a 4000x2"), target.events);
    }

    @Test
    void booksRejectWhatTheyCannotHold() {
        OrderBook book = new OrderBook();
        // A negative size is refused, while size zero is the removal case used above.
        assertThrows(IllegalArgumentException.class, () -> book.onUpdate(true, 100, -1));

        OrderBookMbo mbo = new OrderBookMbo();
        // With no bids there is no best bid price, so the call throws instead of returning a
        // value.
        assertThrows(NoSuchElementException.class, mbo::getBestBidPrice);
        mbo.send("a", true, 100, 5);
        mbo.send("b", true, 99, 5);
        mbo.send("c", false, 103, 2);
        // Replace moves order b from 99 to 101 with size 1, above a at 100, so b becomes the best
        // bid. Cancelling b falls back to 100.
        mbo.replace("b", 101, 1);
        assertEquals(101, mbo.getBestBidPrice());
        mbo.cancel("b");
        assertEquals(100, mbo.getBestBidPrice());
        assertEquals(103, mbo.getBestAskPrice());
        // A cancelled id is unknown afterwards, and a live id such as "a" cannot be sent again;
        // both cases throw IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> mbo.cancel("b"));
        assertThrows(IllegalArgumentException.class, () -> mbo.send("a", true, 100, 1));
    }
}
