/*
 * OrderExecutedEvent subtype that hands timestamp, execution info and owner straight to its parent
 * and adds no state of its own.
 */
package velox.bookmap;

import velox.api.layer1.data.ExecutionInfo;
import velox.api.layer1.datastructure.events.OrderExecutedEvent;

public class OrderExecutedWrapperEvent extends OrderExecutedEvent {
	
	public OrderExecutedWrapperEvent(long timestamp, ExecutionInfo executionInfo, String owner) {
        super(timestamp, executionInfo, owner);
    }
}
