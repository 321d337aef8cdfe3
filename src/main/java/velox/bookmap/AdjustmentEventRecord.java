/*
 * Turns an AWT adjustment event, such as a scrollbar move, into a statistic record with a
 * description of the adjustable source and a JSON body.
 */
package velox.bookmap;

import java.awt.event.AdjustmentEvent;
import java.util.Map;
import java.util.TreeMap;

public class AdjustmentEventRecord extends UiEvent {
    public AdjustmentEventRecord(AdjustmentEvent adjustmentEvent) {
        this.type = "adjustmentEvent";
        this.eventSource = describeSource(adjustmentEvent.getAdjustable());
        this.event = buildAdjustmentJson(adjustmentEvent, getSourceEnabled(adjustmentEvent.getAdjustable()));
    }

    private String buildAdjustmentJson(AdjustmentEvent adjustmentEvent, String str) {
        // A TreeMap keeps the keys sorted, so the JSON key order stays the same for every record.
        Map treeMap = new TreeMap();
        treeMap.put("AWT_EVENT_ID", String.valueOf(adjustmentEvent.getID()));
        treeMap.put("PARAM_STRING", adjustmentEvent.paramString());
        treeMap.put("SOURCE_ENABLED", str);
        return GSON.toJson(treeMap);
    }
}
