package velox.api.layer1.layers;

import velox.api.layer1.Layer1ApiProvider;
import velox.api.layer1.annotations.Layer1StrategyDateLicensed;
import velox.api.layer1.annotations.Layer1StrategyName;
import velox.bookmap.DeferredAnnotation;

/**
 * The built-in "Large trades alert" study. The program knows it by its class and by the licence
 * feature it needs; the volume dots menu opens its settings.
 */
@Layer1StrategyName("Large trades alert")
@DeferredAnnotation
@Layer1StrategyDateLicensed("Layer1ApiLargeTradesAlerter")
public class Layer1ApiLargeTradesAlerter extends Layer1ApiRelay {

    public Layer1ApiLargeTradesAlerter(Layer1ApiProvider provider) {
        super(provider);
    }
}
