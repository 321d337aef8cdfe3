package velox.api.layer1.correlationtracker;

import velox.api.layer1.Layer1ApiProvider;
import velox.api.layer1.annotations.Layer1StrategyName;
import velox.api.layer1.layers.Layer1ApiRelay;
import velox.bookmap.DeferredAnnotation;

/**
 * The built-in "Correlation tracker" study. The program knows it by its class: the studies dialog lists it and
 * loads it as a layer of the chain.
 */
@Layer1StrategyName("Correlation tracker")
@DeferredAnnotation
public class StrategyCorrelationTracker extends Layer1ApiRelay {

    public StrategyCorrelationTracker(Layer1ApiProvider provider) {
        super(provider);
    }
}
