/*
 * Turns a Swing tree selection event into a UiEvent record: a type tag, a description of the
 * source, and a JSON object built from the event's paths and the source's enabled state.
 */
package velox.bookmap;

import java.util.Map;
import java.util.TreeMap;

import javax.swing.event.TreeSelectionEvent;
import javax.swing.tree.TreePath;

public class TreeSelectionEventData extends UiEvent {

	public TreeSelectionEventData(TreeSelectionEvent e) {
		this.type = "treeSelectionEvent";
		this.eventSource = describeSource(e.getSource());
		this.event = getEventStr(e, getSourceEnabled(e.getSource()));
	}

	private String getEventStr(TreeSelectionEvent e, String srcState) {
		// A TreeMap sorts the keys, so the JSON lists PATH, when any path was present, before
		// SOURCE_ENABLED.
		Map<String, String> eventMap = new TreeMap<String, String>();
		TreePath[] treePaths = e.getPaths();
		for (int idx = 0; idx < treePaths.length; idx++) {
			eventMap.put("PATH", treePaths[idx].toString());
		}
		eventMap.put("SOURCE_ENABLED", srcState);
		return GSON.toJson(eventMap);
	}
}
