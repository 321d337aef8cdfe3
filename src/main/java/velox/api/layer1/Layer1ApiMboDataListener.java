package velox.api.layer1;

/**
 * Market-by-order data: individual orders in the book. Prices are in ticks.
 */
public interface Layer1ApiMboDataListener {

    void onMboSend(String alias, String orderId, boolean isBid, int price, int size);

    void onMboReplace(String alias, String orderId, int price, int size);

    void onMboCancel(String alias, String orderId);
}
