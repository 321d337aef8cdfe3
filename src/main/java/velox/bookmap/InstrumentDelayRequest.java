package velox.bookmap;

import velox.api.layer1.data.ProviderType;

/**
 * Messages about the delay of an instrument's data on dxFeed platforms.
 */
public final class InstrumentDelayRequest {

    private InstrumentDelayRequest() {
    }

    /**
     * Asks the platform for the delay of its data; null when the platform does not answer.
     */
    public static class Query {
        public final ProviderType type;

        public Query(ProviderType type) {
            this.type = type;
        }
    }

    /**
     * Tells the platform, right after login, whether the license gives it delayed data.
     */
    public static class Options {
        public final boolean delayed;
        public final ProviderType type;

        public Options(boolean delayed, ProviderType type) {
            this.delayed = delayed;
            this.type = type;
        }
    }
}
