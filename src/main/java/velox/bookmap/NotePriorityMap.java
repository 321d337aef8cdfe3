package velox.bookmap;

import java.util.List;
import java.util.TreeMap;
import java.util.stream.Collectors;

import velox.opengl.painter.data.Note;

/**
 * Keeps one note per text and price pair, choosing the lowest priority value.
 */
class NotePriorityMap {
	private final TreeMap<String, Note> notesByKey = new TreeMap<>();
	private final TreeMap<String, Long> priorityByKey = new TreeMap<>();
	
	void add(Note note, VolumeMode source, long time) {
		String key = note.textPrice + "-" + note.price;
		
		long oldPriority = priorityByKey.getOrDefault(key, Long.MAX_VALUE);

		// The source code dominates the priority; the time only orders notes of the same source.
		// A note replaces the stored one only when its priority value is lower.
		long priority = source.getCode() * 1_000_000_000_000L + time;
		// E.g. code 1 at time 500 gives 1_000_000_000_500, beating any code 2 note. On equal
		// priority the first note stays.
		if (priority < oldPriority) {
			notesByKey.put(key, note);
			priorityByKey.put(key, priority);
		}
	}
	
	public List<Note> getNotes() {
		return notesByKey.entrySet().stream()
			.map(entry -> {
				// Each returned note gets its stored priority, in key order.
				Note note = entry.getValue().copy();
				note.priority = priorityByKey.get(entry.getKey());
				return note;
			})
			.collect(Collectors.toList());
	}
}
