/*
 * Turns a Swing tree expansion event into a UiEvent record: a type tag, a description of the
 * source, and a JSON object holding the expanded path and the source's enabled state. The caller's
 * eventSource argument is kept as extraData.
 */
package velox.bookmap;

import java.util.Map;
import java.util.TreeMap;

import javax.swing.event.TreeExpansionEvent;
import javax.swing.tree.TreePath;

public class TreeExpansionEventData extends UiEvent {

	public TreeExpansionEventData(TreeExpansionEvent e, String eventSource) {
		this.type = "treeExpansionEvent";
		this.eventSource = describeSource(e.getSource());
		this.event = getEventStr(e, getSourceEnabled(e.getSource()));
		this.extraData = eventSource;
	}

	private String getEventStr(TreeExpansionEvent e, String srcState) {
		// A TreeMap sorts the keys, so the JSON always lists PATH before SOURCE_ENABLED.
		Map<String, String> eventMap = new TreeMap<String, String>();
		TreePath treePath = e.getPath();
		eventMap.put("PATH", treePath.toString());
		eventMap.put("SOURCE_ENABLED", srcState);
		return GSON.toJson(eventMap);
	}
}
