package velox.api.layer1.data;

import java.util.List;

/**
 * The values a setting may take, and the one it takes by default.
 */
public class DefaultAndList<T> {
    public final T valueDefault;
    public final List<T> valueOptions;

    public DefaultAndList(T valueDefault, List<T> valueOptions) {
        this.valueDefault = valueDefault;
        this.valueOptions = valueOptions;
    }
}
