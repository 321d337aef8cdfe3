package velox.api.layer1.data;

/**
 * A request to send a new order or group of orders.
 */
public abstract class OrderSendParameters {
}
