package velox.api.layer1.layers.absorption;

import velox.api.layer1.Layer1ApiProvider;
import velox.api.layer1.annotations.Layer1StrategyName;
import velox.api.layer1.layers.Layer1ApiRelay;
import velox.bookmap.DeferredAnnotation;

/**
 * The built-in "Absorption indicator" study. The program knows it by its class: the studies dialog lists it and
 * loads it as a layer of the chain.
 */
@Layer1StrategyName("Absorption indicator")
@DeferredAnnotation
public class Layer1ApiAbsorptionIndicator extends Layer1ApiRelay {

    public Layer1ApiAbsorptionIndicator(Layer1ApiProvider provider) {
        super(provider);
    }
}
