/*
 * Fans each onLower and onUpper call out to every registered range listener.
 */
package velox.bookmap;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

public class MulticastListener implements IntRangeListener {

    /**
     * A concurrent set: duplicates are ignored, and listeners can be added while a notification
     * iterates without ConcurrentModificationException.
     */
    private final Set<IntRangeListener> listeners = Collections.newSetFromMap(new ConcurrentHashMap<IntRangeListener, Boolean>());

    public void addListener(IntRangeListener rangeListener) {
        listeners.add(rangeListener);
    }

    @Override
    public void onLower(int lower) {
        notifyAll(l -> l.onLower(lower));
    }

    @Override
    public void onUpper(int upper) {
        notifyAll(l -> l.onUpper(upper));
    }

    /**
     * Overloads Object.notifyAll with a parameter, so it only runs the consumer and wakes no
     * waiting threads.
     */
    private void notifyAll(Consumer<IntRangeListener> consumer) {
        listeners.forEach(consumer::accept);
    }
}
