/*
 * Records a Swing change event as a statistic: the JSON body holds the source's new value and
 * enabled flag, eventSource comes from the UiEvent helpers, and extraData keeps the source's class
 * name.
 */
package velox.bookmap;

import java.util.Map;
import java.util.TreeMap;

import javax.swing.JProgressBar;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.event.ChangeEvent;

public class ChangeEventRecord extends UiEvent {
    public ChangeEventRecord(ChangeEvent changeEvent) {
        this.type = "changeEvent";
        Object source = changeEvent.getSource();
        this.event = buildChangeJson(source, getSourceEnabled(source));
        this.eventSource = describeSource(source);
        this.extraData = source.getClass().getName();
    }

    private String buildChangeJson(Object obj, String str) {
        String newValue;
        Map treeMap = new TreeMap();
        // Reads the new value by component kind. A progress bar reports its display string, not
        // its number, and any other source gets the UNKNOWN_SOURCE marker.
        if (obj instanceof JProgressBar) {
            newValue = ((JProgressBar) obj).getString();
        } else if (obj instanceof JSlider) {
            newValue = String.valueOf(((JSlider) obj).getValue());
        } else if (obj instanceof JSpinner) {
            newValue = ((JSpinner) obj).getValue().toString();
        } else if (obj instanceof JTabbedPane) {
            JTabbedPane jTabbedPane = (JTabbedPane) obj;
            int selectedIndex = jTabbedPane.getSelectedIndex();
            // An index of -1 means no tab is selected, and getTitleAt would throw for it.
            newValue = selectedIndex == -1 ? "No currently selected tab" : jTabbedPane.getTitleAt(selectedIndex);
        } else {
            newValue = "UNKNOWN_SOURCE";
        }
        treeMap.put("NEW_VALUE", newValue);
        treeMap.put("SOURCE_ENABLED", str);
        return GSON.toJson(treeMap);
    }
}
