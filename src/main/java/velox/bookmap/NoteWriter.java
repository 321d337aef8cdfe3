/*
 * Contract for saving one symbol's notes to a file, scaling each price by the given scale.
 */
package velox.bookmap;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;

import velox.opengl.painter.data.Note;

public interface NoteWriter {

    void writeNotes(Path notesFilePath, double priceScale, String symbol, List<Note> notes) throws IOException;

}
