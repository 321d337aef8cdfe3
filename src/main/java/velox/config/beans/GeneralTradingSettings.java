/*
 * Keeps the set of order confirmation kinds that are switched on, starting with every
 * OrderConfirmations value enabled. initCollections creates the set lazily as a concurrent set,
 * and the query, enable and disable methods all work on it directly.
 */
package velox.config.beans;

import java.util.Arrays;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class GeneralTradingSettings {

    private static final OrderConfirmations[] DEFAULT_CONFIRMATIONS = OrderConfirmations.values();

    private Set<OrderConfirmations> confirmations;

    public GeneralTradingSettings() {
        this.loadDefaultSettings();
    }

    /**
     * initCollections creates an empty set here, so clear has nothing to remove; other's set must
     * be non-null.
     */
    public GeneralTradingSettings(GeneralTradingSettings other) {
        this.initCollections();
        this.confirmations.clear();
        this.confirmations.addAll(other.confirmations);

    }

    public GeneralTradingSettings loadDefaultSettings() {
        this.initCollections();
        this.confirmations.addAll(Arrays.asList(DEFAULT_CONFIRMATIONS));
        return this;
    }

    public boolean isOrderConfirmationEnabled(OrderConfirmations oc) {
        return this.confirmations.contains(oc);
    }

    /**
     * Returns true as soon as one given kind is enabled; with no arguments the result is false.
     */
    public boolean isOrderConfirmationEnabledForOneOf(OrderConfirmations... ocs) {
        boolean result = false;
        for (OrderConfirmations oc : ocs) {
            if (this.confirmations.contains(oc)) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Returns true when the kind was already enabled, which is the opposite of what Set.add
     * returns.
     */
    public boolean enableOrderConfirmation(OrderConfirmations oc) {
        return !this.confirmations.add(oc);
    }

    /**
     * Returns true only if the kind was enabled before the call.
     */
    public boolean disableOrderConfirmation(OrderConfirmations oc) {
        return this.confirmations.remove(oc);
    }

    synchronized private void initCollections() {
        if (this.confirmations == null) {
            this.confirmations = Collections.newSetFromMap(new ConcurrentHashMap<>());
        }
    }
}
