package velox.bookmap;

import velox.api.layer1.data.ProviderType;

/**
 * Requests about platform types answered by the platform connections.
 */
public final class TypeRequests {

    private TypeRequests() {
    }

    /**
     * Asks through which platform the given one trades; answered with a ProviderType, or null.
     */
    public static class TypeRequest {
        public final ProviderType type;

        public TypeRequest(ProviderType type) {
            this.type = type;
        }
    }
}
