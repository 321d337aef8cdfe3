package velox.bookmap;

import java.awt.event.ItemEvent;
import java.util.Map;
import java.util.TreeMap;

public class ItemEventRecord extends UiEvent {
    public ItemEventRecord(ItemEvent itemEvent) {
        this.type = "itemEvent";
        this.eventSource = describeSource(itemEvent.getItemSelectable());
        // State change 1 is ItemEvent.SELECTED, and any other value is recorded as DESELECTED.
        this.extraData = itemEvent.getStateChange() == 1 ? "SELECTED" : "DESELECTED";
        // Must run after extraData is set, because STATE_CHANGE copies it.
        this.event = buildItemJson(itemEvent, getSourceEnabled(itemEvent.getSource()));
    }

    private String buildItemJson(ItemEvent itemEvent, String str) {
        Map treeMap = new TreeMap();
        treeMap.put("AWT_EVENT_ID", String.valueOf(itemEvent.getID()));
        treeMap.put("ITEM", itemEvent.getItem().toString());
        treeMap.put("STATE_CHANGE", this.extraData);
        treeMap.put("SOURCE_ENABLED", str);
        return GSON.toJson(treeMap);
    }
}
