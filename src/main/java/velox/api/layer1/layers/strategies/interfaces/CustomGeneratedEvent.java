package velox.api.layer1.layers.strategies.interfaces;

import velox.api.layer1.datastructure.interfaces.CloneableSerializable;

/**
 * An event a strategy generates and the event tree stores: it has its own time in nanoseconds and
 * copies itself.
 */
public interface CustomGeneratedEvent extends CloneableSerializable {
    long getTime();
}
