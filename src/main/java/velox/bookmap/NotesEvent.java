/*
 * Event of type NOTES that holds StorageEntry maps keyed by time, grouped by type name.
 */
package velox.bookmap;

import java.util.HashMap;
import java.util.Map;

import velox.api.layer1.datastructure.events.Event;

public class NotesEvent extends Event {

    public Map<String, Map<Long, StorageEntry>> notesByType = new HashMap<>();

    /**
     * Creates an empty map for each of the seven listed type names, so those keys are present on
     * every new event.
     */
    public NotesEvent(long time) {
        super(time, EventType.NOTES);
        addType("JSNotesData");
        addType("JSNotesMapping");
        addType("JSNotesDates");
        addType("CNNotesData");
        addType("CNNotesDates");
        addType("UserIndicatorDefinition");
        addType("velox.api.level1.RAW_PLATFORM_DATA");
    }

    private void addType(String type) {
        notesByType.put(type, new HashMap<>());
    }

    @Override
    public String toString() {
        return notesByType.toString();
    }

    /**
     * The new event already has the seven empty maps; each source key, listed or not, then gets a
     * fresh map filled with copy() of every entry.
     */
    @Override
    public Object clone() {
        NotesEvent copy = new NotesEvent(time);
        for (Map.Entry<String, Map<Long, StorageEntry>> e : notesByType.entrySet()) {
            Map<Long, StorageEntry> map = new HashMap<>();
            for (Map.Entry<Long, StorageEntry> e2 : e.getValue().entrySet()) {
                map.put(e2.getKey(), e2.getValue().copy());
            }
            copy.notesByType.put(e.getKey(), map);
        }
        return copy;
    }

}
