/*
 * Records a mouse event with a type and extraData supplied by the caller. The source is described
 * from the event's component, and the JSON body holds the AWT event id, its parameter string and
 * whether that component is enabled.
 */
package velox.bookmap;

import java.awt.event.MouseEvent;
import java.util.Map;
import java.util.TreeMap;

public class MouseEventRecord extends UiEvent {
    public MouseEventRecord(MouseEvent mouseEvent, String type, String extraData) {
        this.type = type;
        this.extraData = extraData;
        this.eventSource = describeSource(mouseEvent.getComponent());
        this.event = buildMouseJson(mouseEvent, getSourceEnabled(mouseEvent.getComponent()));
    }

    private String buildMouseJson(MouseEvent mouseEvent, String str) {
        Map treeMap = new TreeMap();
        treeMap.put("AWT_EVENT_ID", String.valueOf(mouseEvent.getID()));
        treeMap.put("PARAM_STRING", mouseEvent.paramString());
        treeMap.put("SOURCE_ENABLED", str);
        return GSON.toJson(treeMap);
    }
}
