package velox.bookmap;

import java.io.Serializable;

/**
 * A user message addressed to one alias that is stored in that alias's event tree as a page, so
 * it can be aggregated and replayed.
 */
public abstract class Aggregatable implements Serializable, Cloneable {
    public String alias;

    /**
     * An independent copy, for a snapshot that must not change with the original.
     */
    public Object copy() {
        return clone();
    }

    @Override
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException(e);
        }
    }
}
