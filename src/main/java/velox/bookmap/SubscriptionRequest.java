/*
 * Immutable request to subscribe or unsubscribe a range listener for an alias; exactly one of the
 * two flags is true.
 */
package velox.bookmap;

public class SubscriptionRequest implements InjectionMessageBase {

    private final boolean subscribe;

    private final boolean unsubscribe;

    private final String alias;

    private final IntRangeListener listener;

    public SubscriptionRequest(String alias, boolean subscribe, IntRangeListener listener) {
        this.subscribe = subscribe;
        unsubscribe = !subscribe;
        this.alias = alias;
        this.listener = listener;
    }

    /**
     * Unsubscribe-only form with no listener; passing false throws IllegalArgumentException.
     */
    public SubscriptionRequest(String alias, boolean unsubscribe) {
        if (!unsubscribe) {
            throw new IllegalArgumentException("Only for unsubscribe");
        }
        subscribe = false;
        this.unsubscribe = true;
        this.alias = alias;
        listener = null;
    }

    public boolean isSubscribe() {
        return subscribe;
    }

    public String getAlias() {
        return alias;
    }

    public IntRangeListener getListener() {
        return listener;
    }

    /**
     * Only the alias counts, so a subscribe and an unsubscribe for the same alias are equal and
     * collide in sets and maps.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        } else if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        SubscriptionRequest that = (SubscriptionRequest) obj;
        return alias != null ? alias.equals(that.alias) : that.alias == null;
    }

    @Override
    public int hashCode() {
        return alias != null ? alias.hashCode() : 0;
    }
}
