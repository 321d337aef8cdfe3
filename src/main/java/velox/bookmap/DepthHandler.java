package velox.bookmap;

import java.util.HashMap;
import java.util.Map;

/**
 * Per-alias depth filter in front of a DepthListener. With filtering on, an update that repeats the
 * size a level already has is dropped; a size of 0 removes the level.
 */
public class DepthHandler {

    private final DepthListener listener;
    private final boolean filterRepeats;
    private final boolean trackLevels;
    private final Map<Integer, Integer> bids = new HashMap<>();
    private final Map<Integer, Integer> asks = new HashMap<>();

    public DepthHandler(DepthListener listener, boolean filterRepeats, boolean trackLevels) {
        this.listener = listener;
        this.filterRepeats = filterRepeats;
        this.trackLevels = trackLevels;
    }

    public void onDepth(String alias, boolean isBid, int price, int size) {
        if (trackLevels) {
            Map<Integer, Integer> side = isBid ? bids : asks;
            Integer previous = size == 0 ? side.remove(price) : side.put(price, size);
            if (filterRepeats && (previous == null ? size == 0 : previous == size)) {
                return;
            }
        }
        listener.passDepth(alias, isBid, price, size);
    }
}
