package velox.api.layer1.layers.utils.mbo;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import velox.api.layer1.Layer1ApiMboDataListener;

/**
 * Market-by-order book: every order by id, and the total size per price level of each side.
 */
public class OrderBookMbo {

    private static class Order {
        final boolean isBid;
        int price;
        int size;

        Order(boolean isBid, int price, int size) {
            this.isBid = isBid;
            this.price = price;
            this.size = size;
        }
    }

    private final Map<String, Order> orders = new LinkedHashMap<>();
    private final TreeMap<Integer, Long> bidLevels = new TreeMap<>();
    private final TreeMap<Integer, Long> askLevels = new TreeMap<>();

    public OrderBookMbo() {
    }

    public OrderBookMbo(OrderBookMbo other) {
        for (Map.Entry<String, Order> e : other.orders.entrySet()) {
            Order o = e.getValue();
            send(e.getKey(), o.isBid, o.price, o.size);
        }
    }

    /**
     * @throws IllegalArgumentException if an order with this id is already in the book
     */
    public void send(String orderId, boolean isBid, int price, int size) {
        if (orders.containsKey(orderId)) {
            throw new IllegalArgumentException("Order already exists: " + orderId);
        }
        orders.put(orderId, new Order(isBid, price, size));
        addToLevel(isBid, price, size);
    }

    /**
     * @throws IllegalArgumentException if there is no order with this id
     */
    public void replace(String orderId, int price, int size) {
        Order order = getOrder(orderId);
        addToLevel(order.isBid, order.price, -order.size);
        order.price = price;
        order.size = size;
        addToLevel(order.isBid, price, size);
    }

    /**
     * @throws IllegalArgumentException if there is no order with this id
     */
    public void cancel(String orderId) {
        Order order = getOrder(orderId);
        orders.remove(orderId);
        addToLevel(order.isBid, order.price, -order.size);
    }

    /**
     * @throws java.util.NoSuchElementException if there are no bids
     */
    public int getBestBidPrice() {
        return bidLevels.lastKey();
    }

    /**
     * @throws java.util.NoSuchElementException if there are no asks
     */
    public int getBestAskPrice() {
        return askLevels.firstKey();
    }

    /**
     * Sends every order to the listener as a new order of alias.
     */
    public void sendDataToListener(String alias, Layer1ApiMboDataListener listener) {
        for (Map.Entry<String, Order> e : orders.entrySet()) {
            Order o = e.getValue();
            listener.onMboSend(alias, e.getKey(), o.isBid, o.price, o.size);
        }
    }

    private Order getOrder(String orderId) {
        Order order = orders.get(orderId);
        if (order == null) {
            throw new IllegalArgumentException("Unknown order: " + orderId);
        }
        return order;
    }

    private void addToLevel(boolean isBid, int price, long size) {
        TreeMap<Integer, Long> levels = isBid ? bidLevels : askLevels;
        long total = levels.getOrDefault(price, 0L) + size;
        if (total == 0) {
            levels.remove(price);
        } else {
            levels.put(price, total);
        }
    }
}
