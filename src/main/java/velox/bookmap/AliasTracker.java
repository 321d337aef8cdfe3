package velox.bookmap;

import java.util.HashMap;
import java.util.Map;

import velox.api.layer1.data.InstrumentInfo;
import velox.api.layer1.data.OrderInfoUpdate;

/**
 * Tracks which aliases, and which orders through their alias, may be shown to add-ons. An alias
 * is accessible once it is added, unless its instrument belongs to a RestrictedAccount.
 */
public class AliasTracker {
    private final Map<String, Boolean> visibleByAlias = new HashMap<>();
    private final Map<String, String> aliasByOrderId = new HashMap<>();

    public static boolean isUnrestricted(InstrumentInfo info) {
        return !((Object) info instanceof RestrictedAccount);
    }

    public static boolean isInstrumentVisible(InstrumentInfo info) {
        return isUnrestricted(info);
    }

    public synchronized void onInstrumentAdded(String alias, InstrumentInfo info) {
        visibleByAlias.put(alias, isInstrumentVisible(info));
    }

    public void register(String alias, InstrumentInfo info) {
        onInstrumentAdded(alias, info);
    }

    public synchronized void onOrderUpdated(OrderInfoUpdate update) {
        aliasByOrderId.put(update.orderId, update.instrumentAlias);
    }

    public void recordUpdate(OrderInfoUpdate update) {
        onOrderUpdated(update);
    }

    /**
     * An alias never added is not visible.
     */
    public synchronized boolean isAliasVisible(String alias) {
        return visibleByAlias.getOrDefault(alias, false);
    }

    public boolean isAccessible(String alias) {
        return isAliasVisible(alias);
    }

    public synchronized boolean isOrderVisible(String orderId) {
        String alias = aliasByOrderId.get(orderId);
        return alias != null && isAliasVisible(alias);
    }
}
