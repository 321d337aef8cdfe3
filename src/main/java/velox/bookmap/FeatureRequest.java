package velox.bookmap;

import java.util.function.Function;

import velox.api.layer1.Layer1ApiProvider;
import velox.api.layer1.data.Layer1ApiProviderSupportedFeatures;

/**
 * Asks for the supported features of an alias; whoever answers applies featuresFunction to its
 * provider.
 */
public class FeatureRequest {
    public final String alias;
    public final Function<Layer1ApiProvider, Layer1ApiProviderSupportedFeatures> featuresFunction;

    public FeatureRequest(String alias, Function<Layer1ApiProvider, Layer1ApiProviderSupportedFeatures> featuresFunction) {
        this.alias = alias;
        this.featuresFunction = featuresFunction;
    }
}
