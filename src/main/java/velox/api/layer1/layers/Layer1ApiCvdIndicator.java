package velox.api.layer1.layers;

import velox.api.layer1.Layer1ApiProvider;
import velox.api.layer1.annotations.Layer1StrategyName;
import velox.bookmap.DeferredAnnotation;

/**
 * The built-in "CVD" study. The program knows it by its class: the studies dialog lists it and
 * loads it as a layer of the chain.
 */
@Layer1StrategyName("CVD")
@DeferredAnnotation
public class Layer1ApiCvdIndicator extends Layer1ApiRelay {

    public Layer1ApiCvdIndicator(Layer1ApiProvider provider) {
        super(provider);
    }
}
