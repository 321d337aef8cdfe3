/*
 * Wraps tagged byte payloads in value events. Every tag, the listed ones included through
 * fall-through to default, gets a ByteArrayEntry named after the tag. Only
 * OrderQueuePositionUpdate returns null after a warning, so callers must handle null.
 */
package velox.bookmap;

import velox.api.layer1.common.Log;

public class EventFactory {
	public static ValueEvent createEvent(long time, String tag, byte[] data) {
		switch (tag) {
			case "CNNotesData":
			case "CNNotesDates":
			case "JSNotesData":
			case "JSNotesMapping":
			case "JSNotesDates":
			case "velox.api.level1.RAW_PLATFORM_DATA":
			default:
				return new ValueEvent(time, tag, new ByteArrayEntry(tag, data));
			case "OrderQueuePositionUpdate":
				Log.warn("Tag " + tag + " Not implemented yet");
				return null;
		}
	}
}
