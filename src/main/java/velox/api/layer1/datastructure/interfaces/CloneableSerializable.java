package velox.api.layer1.datastructure.interfaces;

import java.io.Serializable;

/**
 * A stored value that can be copied and serialized; clone throws no checked exception.
 */
public interface CloneableSerializable extends Cloneable, Serializable {
    Object clone();
}
