package velox.bookmap;

import java.awt.Component;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.JComponent;

public abstract class UiEvent extends StatisticEvent {
    protected String describeSource(Object obj) {
        return obj instanceof JComponent ? describeComponent((JComponent) obj) : obj.getClass().getName();
    }

    /**
     * Returns null for sources that are not AWT Components.
     */
    protected String getSourceEnabled(Object obj) {
        return obj instanceof Component ? String.valueOf(((Component) obj).isEnabled()) : null;
    }

    private String describeComponent(JComponent jComponent) {
        String str = (String) jComponent.getClientProperty(UiMarkers.MANUAL_MARKER);
        Map treeMap = new TreeMap();
        treeMap.put("AUTO_GENERATED_MARKER", DiagnosticsLogs.describeComponent(jComponent));
        treeMap.put("MANUAL_MARKER", str);
        return GSON.toJson(treeMap);
    }
}
