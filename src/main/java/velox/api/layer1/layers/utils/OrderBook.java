package velox.api.layer1.layers.utils;

import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

/**
 * Depth of an instrument: size per price level, bids from the best (highest) price down, asks from
 * the best (lowest) price up. Size 0 removes a level.
 */
public class OrderBook {
    private final TreeMap<Integer, Long> bidMap = new TreeMap<>(Collections.reverseOrder());
    private final TreeMap<Integer, Long> askMap = new TreeMap<>();

    public OrderBook() {
    }

    public OrderBook(OrderBook other) {
        bidMap.putAll(other.bidMap);
        askMap.putAll(other.askMap);
    }

    /**
     * @throws IllegalArgumentException for a negative size
     */
    public void onUpdate(boolean isBid, int price, long size) {
        if (size < 0) {
            throw new IllegalArgumentException("Negative size " + size + " at price " + price);
        }
        Map<Integer, Long> side = isBid ? bidMap : askMap;
        if (size == 0) {
            side.remove(price);
        } else {
            side.put(price, size);
        }
    }

    public Map<Integer, Long> getBidMap() {
        return bidMap;
    }

    public Map<Integer, Long> getAskMap() {
        return askMap;
    }
}
