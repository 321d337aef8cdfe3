package velox.bookmap;

import velox.api.layer1.data.ExecutionInfo;

/**
 * An execution stamped with its feed time (nanoseconds), with the same flags as
 * OrderUpdateEvent. recorded marks an execution that came from a recording.
 */
public class ExecutionEvent extends ExecutionInfo {
    private final long time;
    /**
     * Set on the simulator's own output, which must not be handed to the simulator again.
     */
    public boolean dispatched = false;
    public boolean suppressed = false;
    public boolean skipRecording = false;
    public boolean persistent = true;
    public boolean recorded = false;
    public boolean live = false;
    public boolean historical = false;

    public ExecutionEvent(ExecutionInfo info, long time) {
        super(info.orderId, info.size, info.price, info.executionId, info.time, info.isSimulated);
        this.time = time;
    }

    public long getTime() {
        return time;
    }
}
