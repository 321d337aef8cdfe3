/*
 * An order fixed to the LMT type; every other argument goes unchanged to the Order constructor.
 */
package velox.bookmap;

import velox.api.layer1.data.OrderType;

public class LimitOrder extends Order {

    public LimitOrder(int orderId, InstrumentTracker instrument, boolean isBuy, double price, double stopPrice, int remaining, double unitSize) {
        super(orderId, instrument, isBuy, OrderType.LMT, price, stopPrice, remaining, unitSize);
    }

}
