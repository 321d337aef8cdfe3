package velox.api.layer1.data;

/**
 * State of an order as reported by the provider.
 */
public enum OrderStatus {
    PENDING_SUBMIT, WORKING, FILLED, CANCELLED, REJECTED, DISCONNECTED, INACTIVE;

    /**
     * True while the order still exists at the provider: submitted, working, or held inactive.
     */
    public boolean isActive() {
        return this == PENDING_SUBMIT || this == WORKING || this == INACTIVE;
    }
}
