package velox.api.layer1.layers.theoreticalaverage;

import velox.api.layer1.Layer1ApiProvider;
import velox.api.layer1.annotations.Layer1StrategyName;
import velox.api.layer1.layers.Layer1ApiRelay;
import velox.bookmap.DeferredAnnotation;

/**
 * The built-in "Theoretical average price" study. The program knows it by its class: the studies dialog lists it and
 * loads it as a layer of the chain.
 */
@Layer1StrategyName("Theoretical average price")
@DeferredAnnotation
public class Layer1ApiTheoreticalAveragePrice extends Layer1ApiRelay {

    public Layer1ApiTheoreticalAveragePrice(Layer1ApiProvider provider) {
        super(provider);
    }
}
