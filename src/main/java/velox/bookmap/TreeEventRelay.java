/*
 * Copies market, order and custom text data passing up through this relay into an EventSource as
 * timestamped events keyed by instrument alias, then forwards every callback unchanged. Order
 * updates and executions are recorded whether they arrive as provider callbacks or wrapped in user
 * messages. A map from order id to alias, filled from order updates, lets executions, which carry
 * no alias, be filed under their instrument. An execution for an order never seen is logged and
 * not recorded.
 */
package velox.bookmap;

import java.util.HashMap;
import java.util.Map;

import velox.api.layer1.Layer1ApiProvider;
import velox.api.layer1.common.Log;
import velox.api.layer1.data.ExecutionInfo;
import velox.api.layer1.data.OrderInfoUpdate;
import velox.api.layer1.datastructure.events.OrderExecutedEvent;
import velox.api.layer1.datastructure.events.OrderUpdatedEvent;
import velox.bookmap.DataRequest.RequestType;

public class TreeEventRelay extends DataListenerRelay {
    private EventSource eventSink;
    private Map<String, String> orderAliases = new HashMap<>();

    public TreeEventRelay(Layer1ApiProvider provider,
                          EventSource eventSink) {
        super(provider);
        assert(eventSink != null);
        this.eventSink = eventSink;
    }

    @Override
    public void onPriceUpdate(String alias, double price, int size) {
        // Recorded with the local current time, since this callback carries no timestamp.
        eventSink.addEvent(alias, new AskEvent(getCurrentTime(), price, size), false);
        super.onPriceUpdate(alias, price, size);
    }

    @Override
    public void onTradeEvent(String alias, long time, double price, int size, boolean isTrade) {
        // Only non-trade events are recorded, as an AskEvent with the provider's time; real trades
        // are just forwarded.
        if(!isTrade)
            eventSink.addEvent(alias, new AskEvent(time, price, size), false);
        super.onTradeEvent(alias, time, price, size, isTrade);
    }

    @Override
    public void onUserMessage(Object data) {
        if (data instanceof Aggregatable) {
            // received event message!
            Aggregatable event = (Aggregatable) data;
            // Aggregatable messages are wrapped with the current time in a page update event under
            // their own alias.
            eventSink.addEvent(event.alias, new PageUpdateEvent(getCurrentTime(), event), false);
        }else if(data.getClass() == TreeClearMessage.class){
            // instruct the trees to clear
            eventSink.clearTrees(((TreeClearMessage)data).alias,false);
        } else if(data instanceof OrderInfoUpdate) {
            recordOrderUpdate((OrderInfoUpdate) data);
        } else if(data instanceof ExecutionInfo) {
            recordExecution((ExecutionInfo) data);
        } else if (data instanceof CustomDataMessage && "TextData".equals(((CustomDataMessage) data).type)
                && !((CustomDataMessage) data).skipRecording) {
            CustomDataMessage dataObj = (CustomDataMessage) data;
            long dataTime = dataObj.getTime();
            // The text payload carries its own alias, read from the bytes together with the
            // message time, and is filed with request type ORDER.
            String alias = EventsListFrame.EventRow.fromBytes(dataTime, dataObj.data).alias;
            eventSink.addEventWithType(alias, new ValueEvent(dataTime, "TextData", new ByteArrayEntry("TextData", dataObj.data)), false, RequestType.ORDER);
        }
        super.onUserMessage(data);
    }

    @Override
    public void onOrderUpdated(OrderInfoUpdate orderInfoUpdate) {
        recordOrderUpdate(orderInfoUpdate);
        super.onOrderUpdated(orderInfoUpdate);
    }

    private void recordOrderUpdate(OrderInfoUpdate orderInfoUpdate) {
        // The alias is stored before the skip check, so executions of orders whose updates aren't
        // recorded can still be resolved.
        orderAliases.put(orderInfoUpdate.orderId, orderInfoUpdate.instrumentAlias);
        if(orderInfoUpdate instanceof OrderUpdateEvent && ((OrderUpdateEvent)orderInfoUpdate).skipRecording)
            return;

        long time = getCurrentTime();
        if(orderInfoUpdate instanceof OrderUpdateEvent) {
            // Replayed events carry their own time, which replaces the current time.
            time = ((OrderUpdateEvent) orderInfoUpdate).getTime();
        }
        eventSink.addEvent(
                orderInfoUpdate.instrumentAlias,
                new OrderUpdatedEvent(time, orderInfoUpdate, orderInfoUpdate.instrumentAlias),
                false
        );
    }

    @Override
    public void onOrderExecuted(ExecutionInfo executionInfo) {
        recordExecution(executionInfo);
        super.onOrderExecuted(executionInfo);
    }

    private void recordExecution(ExecutionInfo executionInfo) {
        if(executionInfo instanceof ExecutionEvent && ((ExecutionEvent) executionInfo).skipRecording)
            return;
        
        // Needs an earlier order update for the same id; otherwise the execution can't be placed
        // under an instrument and is dropped with a warning.
        String alias = orderAliases.get(executionInfo.orderId);
        if(alias == null) {
            Log.warn("Tree Persistent Order id " + executionInfo.orderId + " not recognized!");
            return;
        }

        long time = getCurrentTime();
        if(executionInfo instanceof ExecutionEvent) {
            time = ((ExecutionEvent) executionInfo).getTime();
        }
        eventSink.addEvent(
                alias,
                new OrderExecutedEvent(time, executionInfo, alias),
                false
        );
    }
}
