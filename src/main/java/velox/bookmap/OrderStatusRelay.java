/*
 * Forwards order and status updates while remembering the latest update of each order and the
 * latest status of each alias. When an instrument is added, it replays the remembered orders and
 * status for that alias, so listeners attached later see the current state. A rewind message
 * clears the remembered orders but keeps the statuses.
 */
package velox.bookmap;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import velox.api.layer1.Layer1ApiProvider;
import velox.api.layer1.data.InstrumentInfo;
import velox.api.layer1.data.OrderInfo;
import velox.api.layer1.data.OrderInfoUpdate;
import velox.api.layer1.data.StatusInfo;
import velox.api.layer1.layers.Layer1ApiRelay;

public class OrderStatusRelay extends Layer1ApiRelay {
    private Map<String, OrderInfo> ordersById = new ConcurrentHashMap<>();
    private HashMap<String, StatusInfo> statusByAlias = new HashMap<>();

    public OrderStatusRelay(Layer1ApiProvider baseProvider) {
        super(baseProvider);
    }

    @Override
    public void onOrderUpdated(OrderInfoUpdate orderInfo) {
        super.onOrderUpdated(orderInfo);
        // Keyed by order id, so a newer update replaces the older one.
        ordersById.put(orderInfo.orderId, orderInfo);
    }

    @Override
    public void onStatus(StatusInfo status) {
        super.onStatus(status);
        statusByAlias.put(status.instrumentAlias, status);
    }

    @Override
    public void onInstrumentAdded(String alias, InstrumentInfo instrumentInfo) {
        super.onInstrumentAdded(alias, instrumentInfo);

        // Replayed after the instrument itself has been forwarded; each stored order is wrapped in
        // a new OrderInfoUpdate.
        for (OrderInfo orderInfo : ordersById.values()) {
            if (orderInfo.instrumentAlias.equals(alias)) {
                super.onOrderUpdated(new OrderInfoUpdate(orderInfo));
            }
        }

        StatusInfo statusInfo = statusByAlias.get(alias);
        if (statusInfo != null) {
            super.onStatus(statusInfo);
        }
    }

    @Override
    public void onUserMessage(Object data) {
        if (data instanceof AggregationRewindMessage) {
            // Only orders are cleared here; remembered statuses survive the rewind.
            ordersById.clear();
        }

        super.onUserMessage(data);
    }
}
