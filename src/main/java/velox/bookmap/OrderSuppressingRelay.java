/*
 * Relay that stops every outgoing order send and update, whatever its flag. When built with
 * suppressed set, it also stops order updates, executions, status and balance events from
 * travelling back up; with the flag clear, those events pass through unchanged.
 */
package velox.bookmap;

import velox.api.layer1.Layer1ApiProvider;
import velox.api.layer1.data.BalanceInfo;
import velox.api.layer1.data.ExecutionInfo;
import velox.api.layer1.data.OrderInfoUpdate;
import velox.api.layer1.data.OrderSendParameters;
import velox.api.layer1.data.OrderUpdateParameters;
import velox.api.layer1.data.StatusInfo;
import velox.api.layer1.layers.Layer1ApiRelay;

public class OrderSuppressingRelay extends Layer1ApiRelay {

    private final boolean suppressed;

    public OrderSuppressingRelay(Layer1ApiProvider provider, boolean suppressed) {
        super(provider);
        this.suppressed = suppressed;
    }

    /**
     * Empty bodies: requests end here and never reach the provider below, so no order is placed
     * through this relay.
     */
    @Override
    public void sendOrder(OrderSendParameters orderSendParameters) {}

    @Override
    public void updateOrder(OrderUpdateParameters orderUpdateParameters) {}

    @Override
    public void onOrderUpdated(OrderInfoUpdate orderInfoUpdate) {
        // The flag is final, so one instance either always or never passes these four kinds of
        // event on.
        if(!suppressed) {
            super.onOrderUpdated(orderInfoUpdate);
        }
    }

    @Override
    public void onOrderExecuted(ExecutionInfo executionInfo) {
        if(!suppressed) {
            super.onOrderExecuted(executionInfo);
        }
    }

    @Override
    public void onStatus(StatusInfo statusInfo) {
        if(!suppressed) {
            super.onStatus(statusInfo);
        }
    }

    @Override
    public void onBalance(BalanceInfo balanceInfo) {
        if(!suppressed) {
            super.onBalance(balanceInfo);
        }
    }


}
