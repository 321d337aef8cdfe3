package velox.api.layer1.layers.strategies.interfaces;

import java.util.List;

/**
 * A live value that replaces all values of an indicator at once.
 */
public class IndicatorFullValues {
    private final List<?> values;

    public IndicatorFullValues(List<?> values) {
        this.values = values;
    }

    public List<?> getValues() {
        return values;
    }
}
