/*
 * Snapshots notes as one inner list per item of a ManagedItemList, in item order. update(itemList)
 * rebuilds the outer list, adding an empty inner list before filling each one from its item. The
 * copy constructor deep-copies every note through copy().
 */
package velox.config.beans;

import java.util.ArrayList;
import java.util.List;

import velox.bookmap.ManagedItemList;
import velox.bookmap.NoteManager;
import velox.opengl.painter.data.Note;

public class CustomNotes {

	private final List<List<Note>> notes = new ArrayList<>();
	
	public CustomNotes() {
	}
	
	public CustomNotes(CustomNotes other) {
		for (List<Note> innerNotes : other.notes) {
			List<Note> notes = new ArrayList<>();
			for (Note note : innerNotes) {
				notes.add(note.copy());
			}
			this.notes.add(notes);
		}
	}
	
	public List<List<Note>> getNotes() {
		return notes;
	}
	
	public void update(ManagedItemList itemList) {
		// Clearing first makes index i line up with item i after the loop.
		notes.clear();
		for (int i = 0; i < itemList.size(); i++) {
			notes.add(new ArrayList<>());
			update(i, itemList.get(i));
		}
	}
	
	public void update(int index, NoteManager noteManager) {
		// The inner list must already exist, otherwise ArrayList.get throws
		// IndexOutOfBoundsException.
		List<Note> outerNotes = notes.get(index);
		outerNotes.clear();
		// Reads the notes while holding noteManager's monitor, the same lock any other code
		// synchronizing on it would take.
		synchronized (noteManager) {
			outerNotes.addAll(noteManager.getAllNotes());
		}
	}
}
