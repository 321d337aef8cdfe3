/*
 * Decides whether a close-position request may go ahead, and tells the user why when it may not.
 * markPositionClosing records the client id of the closing order and the instrument alias.
 * canClosePosition checks both against the two blocking flags. onOrderUpdate clears the client id
 * when that order ends, and onStatusUpdate clears the alias once the reported position changes.
 * Notices go to the supplied consumer, and reset drops all pending state.
 */
package velox.bookmap;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.function.Function;

import velox.api.layer1.common.Log;
import velox.api.layer1.data.OrderInfoUpdate;
import velox.api.layer1.data.OrderStatus;
import velox.api.layer1.data.ProviderType;
import velox.api.layer1.data.StatusInfo;

public class PositionCloser {
    private Consumer<Notice> notifier;

    /**
     * Close position functionality should wait for an order update; do not send another market order or close request.
     */
    private final boolean blockOnMarketOrder;
    /**
     * When set, a close is refused while the alias is still in pendingInstruments, that is until a
     * status update shows its position changed or the closing order is rejected or cancelled.
     */
    private final boolean blockOnPendingClose;

    /**
     * Only one pending order id is kept; a new markPositionClosing call overwrites the previous
     * one.
     */
    protected String pendingClientId = null;
    protected Set<String> pendingInstruments = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
    /**
     * Last StatusInfo per alias, kept so onStatusUpdate can tell whether the position moved.
     */
    protected Map<String, StatusInfo> statusInfos = new ConcurrentHashMap<String, StatusInfo>();

    /**
     * Maps the reported provider type to the one used to pick which notice to show.
     */
    private Function<ProviderType, ProviderType> providerResolver;

    public static class Notice {
        public final String text;
        public final ProviderType providerType;

        public Notice(String text, ProviderType providerType) {
            this.text = text;
            this.providerType = providerType;
        }
    }

    public PositionCloser(Consumer<Notice> notifierRunnable, boolean blockOnMarketOrder, boolean blockOnPendingClose,
            Function<ProviderType, ProviderType> providerResolver) {
        this.notifier = notifierRunnable;
        this.blockOnMarketOrder = blockOnMarketOrder;
        this.blockOnPendingClose = blockOnPendingClose;
        this.providerResolver = providerResolver;
    }

    public void markPositionClosing(String alias, String clientId) {
        pendingClientId = clientId;
        pendingInstruments.add(alias);
    }

    public boolean canClosePosition(String alias, ProviderType providerType) {
        // The market-order check comes first, so at most one notice is sent per refused request.
        if(blockOnMarketOrder && pendingClientId != null) {
            notifier.accept(new Notice(
                            "Can't close position for " + alias + ".\nBookmap did not receive update for previously sent market order.",
                            providerType));
            return false;
        }
        if(blockOnPendingClose && pendingInstruments.contains(alias)) {
            notifier.accept(new Notice(
                            "Can't close position for " + alias + ".\nBookmap did not receive update for previous position closing attempt.",
                            providerType));
            return false;
        }
        return true;
    }

    public void onOrderUpdate(OrderInfoUpdate orderInfoUpdate, ProviderType providerType) {
        if(pendingClientId != null) {
            if(pendingClientId.equals(orderInfoUpdate.clientId)
                    && (orderInfoUpdate.status == OrderStatus.FILLED
                    || orderInfoUpdate.status == OrderStatus.REJECTED
                    || orderInfoUpdate.status == OrderStatus.CANCELLED)) {
                // FILLED clears only the order id; the alias stays pending until a status update
                // shows the new position.
                pendingClientId = null;
                if(orderInfoUpdate.status == OrderStatus.REJECTED
                        || orderInfoUpdate.status == OrderStatus.CANCELLED) {
                    pendingInstruments.remove(orderInfoUpdate.instrumentAlias);
                    String action = "";
                    if (orderInfoUpdate.status == OrderStatus.REJECTED) {
                        action = "rejected";
                    } else if (orderInfoUpdate.status == OrderStatus.CANCELLED) {
                        action = "cancelled";
                    }
                    // IB cancellations get a specific notice about simulated market orders.
                    if (providerResolver.apply(providerType) == ProviderType.IB && orderInfoUpdate.status == OrderStatus.CANCELLED) {
                        notifier.accept(new Notice(
                                "Attempt to close position was cancelled.\nIf you are using the simulation, market orders may be delayed and the repeated attempt to close the position may cancel such market orders.",
                                providerType));
                    } else if (providerType == null
                            || !providerResolver.apply(providerType).toString().equals("TradeStation")) {
                        notifier.accept(new Notice("Attempt to close position was " + action
                                + " (risk module?).\nTry closing position manually with smaller orders.",
                                providerType));
                    }
                }
                // Logged for all three terminal statuses, including FILLED.
                Log.trade("Position closing order complete");
            }
        }
    }

    public void onStatusUpdate(StatusInfo statusInfo) {
        String alias = statusInfo.instrumentAlias;
        // The first status for an alias (prev is null) always clears it. Afterwards only a change
        // in position does, e.g. 0 to 1, not 1 to 1.
        StatusInfo prev = statusInfos.put(alias, statusInfo);
        if(prev == null || prev.position != statusInfo.position) {
            pendingInstruments.remove(alias);
        }
    }

    /**
     * Clears the pending order id and all pending aliases but keeps the stored StatusInfo values.
     */
    public void reset() {
        pendingClientId = null;
        pendingInstruments.clear();
    }
}
