/*
 * OrderUpdatedEvent subtype that hands timestamp, order update and owner straight to its parent
 * and adds no state of its own.
 */
package velox.bookmap;

import velox.api.layer1.data.OrderInfoUpdate;
import velox.api.layer1.datastructure.events.OrderUpdatedEvent;

public class OrderUpdatedWrapperEvent extends OrderUpdatedEvent {
	
	public OrderUpdatedWrapperEvent(long timestamp, OrderInfoUpdate orderInfoUpdate, String owner) {
        super(timestamp, orderInfoUpdate, owner);
    }
}
