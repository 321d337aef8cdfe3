package velox.bookmap;

import velox.api.layer1.data.OrderInfoUpdate;

/**
 * An order update stamped with its feed time (nanoseconds), with the flags that steer it through
 * the broker simulator, the recorder and the order loaders.
 */
public class OrderUpdateEvent extends OrderInfoUpdate {
    private final long time;
    /**
     * Set on the simulator's own output, which must not be handed to the simulator again.
     */
    public boolean dispatched = false;
    public boolean suppressed = false;
    public boolean skipRecording = false;
    public boolean persistent = true;
    public boolean live = false;
    public boolean historical = false;

    public OrderUpdateEvent(OrderInfoUpdate update, long time) {
        super(update);
        this.time = time;
    }

    public long getTime() {
        return time;
    }
}
