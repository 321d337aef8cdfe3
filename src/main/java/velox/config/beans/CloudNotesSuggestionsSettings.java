/*
 * Keeps a most-recent-first list of at most ten distinct links per cloud-notes type. addSuggestion
 * feeds the lists, and getSuggestions reads them back as copies.
 */
package velox.config.beans;

import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import velox.api.layer1.common.Log;

public class CloudNotesSuggestionsSettings {

    private static final int MAX_SUGGESTIONS_SIZE = 10;

    private Map<CloudNotesSettings.CloudNotesTypes, LinkedList<String>> suggestions = new HashMap<>();

    /**
     * Seeds both types with empty lists so that lookups for either type find a list.
     */
    public CloudNotesSuggestionsSettings() {
        suggestions.put(CloudNotesSettings.CloudNotesTypes.Bookmap, new LinkedList<>());
        suggestions.put(CloudNotesSettings.CloudNotesTypes.FT71, new LinkedList<>());
    }

    /**
     * Copies only the types present in other, each into a new list.
     */
    public CloudNotesSuggestionsSettings(CloudNotesSuggestionsSettings other) {
        other.suggestions.forEach((type, l) -> suggestions.put(type, new LinkedList<>(l)));
    }

    public void addSuggestion(CloudNotesSettings.CloudNotesTypes type, String linkValue) {
        if (linkValue.isEmpty()) { //prevent empty links from being added to the list of recent links
            return;
        }
        LinkedList<String> list = suggestions.get(type);
        if (list != null) {
            // Walks backwards so that a removal does not shift the indices still to be checked;
            // every earlier copy of the link is dropped.
            for (int i = list.size() - 1; i >= 0; i--) {
                if (list.get(i).equals(linkValue)) {
                    list.remove(i);
                }
            }
            // Trims to nine before inserting, so the list never exceeds ten. Example: with ten
            // links, a new link drops the last one and goes first. Re-adding the third link moves
            // it to the front and the size stays ten.
            while (list.size() >= MAX_SUGGESTIONS_SIZE) {
                list.removeLast();
            }
            list.addFirst(linkValue);
        } else {
            Log.warn("Can't find link suggestions for " + type + ": " + suggestions.keySet());
        }
    }

    public List<String> getSuggestions(CloudNotesSettings.CloudNotesTypes type) {
        Deque<String> result = suggestions.get(type);
        if (result != null) {
            // Returns a copy, so callers cannot change the stored history.
            return new ArrayList<>(result);
        } else {
            Log.warn("Can't find link suggestions for " + type + ": " + suggestions.keySet());
            return new LinkedList<>();
        }
    }
}
