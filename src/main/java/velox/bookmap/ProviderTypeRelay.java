package velox.bookmap;

import java.util.Map;

import velox.api.layer1.Layer1ApiProvider;
import velox.api.layer1.common.Log;
import velox.api.layer1.data.InstrumentInfo;
import velox.api.layer1.data.ProviderType;
import velox.api.layer1.layers.Layer1ApiRelay;

/**
 * Records which platform serves each instrument alias as instruments are added (the map is shared
 * with the usage tracking), and lets a Query for a platform type reach the platform connection,
 * which may answer with the actual provider behind the type.
 */
public class ProviderTypeRelay extends Layer1ApiRelay {

    /**
     * Asks for the provider actually serving a platform type; null when no layer knows.
     */
    public static class Query {
        public final ProviderType type;

        public Query(ProviderType type) {
            this.type = type;
        }
    }

    private final Map<String, ProviderType> providerMapping;

    public ProviderTypeRelay(Layer1ApiProvider provider, Map<String, ProviderType> providerMapping) {
        super(provider);
        this.providerMapping = providerMapping;
    }

    @Override
    public void onInstrumentAdded(String alias, InstrumentInfo instrumentInfo) {
        try {
            providerMapping.put(alias, AliasProviderMessage.resolveProvider(instrumentInfo.type));
        } catch (IllegalArgumentException e) {
            Log.warn("No platform in the type of " + alias + ": " + instrumentInfo.type);
        }
        super.onInstrumentAdded(alias, instrumentInfo);
    }

    @Override
    public void onInstrumentRemoved(String alias) {
        providerMapping.remove(alias);
        super.onInstrumentRemoved(alias);
    }
}
