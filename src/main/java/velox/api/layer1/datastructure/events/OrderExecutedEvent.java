package velox.api.layer1.datastructure.events;

import velox.api.layer1.data.ExecutionInfo;
import velox.bookmap.EventType;

/**
 * An execution stored in the event tree under the alias of its instrument.
 */
public class OrderExecutedEvent extends Event {
    public final ExecutionInfo executionInfo;
    public final String alias;

    public OrderExecutedEvent(long time, ExecutionInfo executionInfo, String alias) {
        super(time, EventType.ORDER_EXECUTED);
        this.executionInfo = executionInfo;
        this.alias = alias;
    }

    @Override
    public String toString() {
        return "[order executed t = " + time + ", " + alias + ": " + executionInfo + "]";
    }
}
