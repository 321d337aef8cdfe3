/*
 * Records the use of a keyboard shortcut. The JSON body holds the shortcut name, the bound key,
 * how many actions the binding has and its enabled flag, while extraData repeats the key and
 * eventSource describes the given component.
 */
package velox.bookmap;

import java.awt.Component;
import java.util.Map;
import java.util.TreeMap;

public class ShortcutEvent extends UiEvent {
    private final String shortcutName;

    public ShortcutEvent(String str, KeyBinding keyBinding, Component component) {
        // Must be set before buildShortcutJson runs, because that method reads the name.
        this.shortcutName = str;
        this.type = "shortcut";
        this.event = buildShortcutJson(keyBinding, getSourceEnabled(keyBinding));
        this.eventSource = describeSource(component);
        this.extraData = keyBinding.getKey().toString();
    }

    private String buildShortcutJson(KeyBinding keyBinding, String str) {
        Map treeMap = new TreeMap();
        treeMap.put("NAME", this.shortcutName);
        treeMap.put("KEY", keyBinding.getKey().toString());
        treeMap.put("ACTIONS_NUM", String.valueOf(keyBinding.getActions().size()));
        treeMap.put("SOURCE_ENABLED", str);
        return GSON.toJson(treeMap);
    }
}
