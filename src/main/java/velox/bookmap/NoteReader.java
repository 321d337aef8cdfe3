/*
 * Contract for loading notes for one symbol from a file, given an optional price scale.
 */
package velox.bookmap;

import java.io.IOException;
import java.nio.file.Path;
import java.text.ParseException;
import java.util.List;

public interface NoteReader {

    List<SymbolNote> readNotes(Path notesFilePath, Double priceScale, String symbol) throws ParseException, IOException;

}
