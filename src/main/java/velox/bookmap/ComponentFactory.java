/*
 * Creates the CSV note parser as a NoteReader, and a CSV note writer built from the given custom
 * note settings.
 */
package velox.bookmap;

import velox.config.beans.CustomNoteSettings;

public class ComponentFactory {

    public static NoteReader create() {
        return new CsvNoteParser();
    }

    public static NoteWriter createWithSettings(CustomNoteSettings settings) {
        return new CsvNoteWriter(settings);
    }

}
