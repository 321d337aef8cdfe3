/*
 * Remembers the last order-send and order-update parameter objects that pass down through this
 * relay, then forwards them unchanged. Other code, such as SelfTradeGuard, can then ask whether a
 * given request object is that same instance.
 */
package velox.bookmap;

import velox.api.layer1.Layer1ApiProvider;
import velox.api.layer1.data.OrderSendParameters;
import velox.api.layer1.data.OrderUpdateParameters;
import velox.api.layer1.layers.Layer1ApiRelay;

public class LastOrderTracker extends Layer1ApiRelay {
    private OrderSendParameters lastSendParameters = null;
    private OrderUpdateParameters lastUpdateParameters = null;

    public LastOrderTracker(Layer1ApiProvider provider) {
        super(provider);
    }

    @Override
    public void sendOrder(OrderSendParameters orderSendParameters_) {
        // Recorded before forwarding, so the reference is already set while the downstream call
        // runs.
        lastSendParameters = orderSendParameters_;
        super.sendOrder(orderSendParameters_);
    }

    @Override
    public void updateOrder(OrderUpdateParameters orderUpdateParameters_) {
        lastUpdateParameters = orderUpdateParameters_;
        super.updateOrder(orderUpdateParameters_);
    }

    /**
     * Compares by reference, not content: an equal but distinct parameters object gives false, and
     * before any send only a null argument matches.
     */
    public boolean isLastSendParameters(OrderSendParameters orderSendParameters_) {
        return orderSendParameters_ == lastSendParameters;
    }

    public boolean isLastUpdateParameters(OrderUpdateParameters orderUpdateParameters_) {
        return orderUpdateParameters_ == lastUpdateParameters;
    }
}
