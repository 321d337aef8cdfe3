/*
 * Writes one symbol's notes to a CSV file whose header is the display names of the exported
 * NoteColumns, quoting every field. Each value equal to its default (theme colors, configured
 * alignment, the Note constructor's notification settings) is written as an empty cell. Values are
 * added by header name, so each lands in its header's column whatever order addValue is called in.
 */
package velox.bookmap;

import com.univocity.parsers.csv.CsvWriter;
import com.univocity.parsers.csv.CsvWriterSettings;

import java.io.IOException;
import java.io.Writer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.List;

import velox.common.Utils;
import velox.config.beans.CustomNoteSettings;
import velox.opengl.painter.data.Alignment;
import velox.opengl.painter.data.Note;

public class CsvNoteWriter implements NoteWriter {

    private final Charset charset;
    private final CsvWriterSettings writerSettings = new CsvWriterSettings();
    private final CustomNoteSettings noteSettings;

    public CsvNoteWriter(CustomNoteSettings customNoteSettings) {
        this(StandardCharsets.UTF_8, customNoteSettings);
    }

    public CsvNoteWriter(Charset charset, CustomNoteSettings customNoteSettings) {
        // Null and empty values both come out as empty strings, so a default passed as null
        // becomes an empty cell.
        writerSettings.setNullValue("");
        writerSettings.setEmptyValue("");
        writerSettings.setQuoteAllFields(true);
        // Headers are fixed once per writer, and the non-exported diameter column is never
        // written.
        writerSettings.setHeaders(buildHeaders());

        this.charset = charset;
        this.noteSettings = customNoteSettings;
    }

    @Override
    public void writeNotes(Path notesFilePath, double priceScale, String symbol, List<Note> notes) throws IOException {

        // CREATE with TRUNCATE_EXISTING makes a new file or replaces the old contents; notes are
        // never appended.
        try (Writer fileWriter = Files.newBufferedWriter(notesFilePath, charset, StandardOpenOption.TRUNCATE_EXISTING,
                StandardOpenOption.CREATE)) {
            CsvWriter csv = new CsvWriter(fileWriter, writerSettings);
            csv.writeHeaders();
            notes.forEach(rawNote -> {
                // The symbol argument goes into every row, whatever symbol a note may carry.
                csv.addValue(NoteColumn.SYMBOL.getDisplayName(), symbol);
                csv.addValue(NoteColumn.PRICE_LEVEL.getDisplayName(), Utils.scale(rawNote.price, priceScale));
                csv.addValue(NoteColumn.NOTE.getDisplayName(), rawNote.note);
                // Colors are compared by getRGB, alpha included, against the current theme
                // defaults.
                if (rawNote.textColor == null
                        || rawNote.textColor.getRGB() == ColorManager.getInstance().getColor("bookmap.TEXT_FOREGROUND").getRGB()) {
                    csv.addValue(NoteColumn.FOREGROUND_COLOR.getDisplayName(), null);
                } else {
                    csv.addValue(NoteColumn.FOREGROUND_COLOR.getDisplayName(), ColorFormat.toHexString(rawNote.textColor));
                }
                if (rawNote.backgroundColor == null
                        || rawNote.backgroundColor.getRGB() == ColorManager.getInstance().getColor("bookmap.TEXT_BACKGROUND").getRGB()) {
                    csv.addValue(NoteColumn.BACKGROUND_COLOR.getDisplayName(), null);
                } else {
                    csv.addValue(NoteColumn.BACKGROUND_COLOR.getDisplayName(), ColorFormat.toHexString(rawNote.backgroundColor));
                }
                // The default alignment comes from the note settings alias; any other alignment is
                // written by its enum name.
                if (rawNote.alignment == null || rawNote.alignment.equals(Alignment.byAlias(noteSettings.getAlign()))) {
                    csv.addValue(NoteColumn.TEXT_ALIGNMENT.getDisplayName(), null);
                } else {
                    csv.addValue(NoteColumn.TEXT_ALIGNMENT.getDisplayName(), rawNote.alignment.name());
                }
                // This Note is built only to read the constructor's defaults for the notification
                // fields compared below.
                Note defaultNote = new Note(rawNote.price, rawNote.note, rawNote.alignment, rawNote.textColor,
                        rawNote.backgroundColor);
                // The enabled flag is written only when it is true and differs from the default; a
                // false flag always gives an empty cell.
                if (!rawNote.isNotificationEnabled || rawNote.isNotificationEnabled == defaultNote.isNotificationEnabled) {
                    csv.addValue(NoteColumn.NOTIFICATION_ENABLED.getDisplayName(), null);
                } else {
                    csv.addValue(NoteColumn.NOTIFICATION_ENABLED.getDisplayName(), rawNote.isNotificationEnabled);
                }
                if (rawNote.isSoundNotificationEnabled == defaultNote.isSoundNotificationEnabled) {
                    csv.addValue(NoteColumn.SOUND_NOTIFICATION_ENABLED.getDisplayName(), null);
                } else {
                    csv.addValue(NoteColumn.SOUND_NOTIFICATION_ENABLED.getDisplayName(), rawNote.isSoundNotificationEnabled);
                }
                if (rawNote.subscribingOffset == defaultNote.subscribingOffset) {
                    csv.addValue(NoteColumn.SUBSCRIBING_OFFSET.getDisplayName(), null);
                } else {
                    csv.addValue(NoteColumn.SUBSCRIBING_OFFSET.getDisplayName(), rawNote.subscribingOffset);
                }
                if (rawNote.shouldRepeatNotification == defaultNote.shouldRepeatNotification) {
                    csv.addValue(NoteColumn.NOTIFICATION_IS_REPEATABLE.getDisplayName(), null);
                } else {
                    csv.addValue(NoteColumn.NOTIFICATION_IS_REPEATABLE.getDisplayName(), rawNote.shouldRepeatNotification);
                }
                // soundKey must be non-null here, since equals is called on it.
                if (rawNote.soundKey.equals(defaultNote.soundKey)) {
                    csv.addValue(NoteColumn.NOTIFICATION_SOUND.getDisplayName(), null);
                } else {
                    csv.addValue(NoteColumn.NOTIFICATION_SOUND.getDisplayName(), rawNote.soundKey);
                }
                // Integer division truncates, so 1500 ms is written as 1 and read back as 1000 ms.
                if ((rawNote.delayBeforeRepeatingMs) == (defaultNote.delayBeforeRepeatingMs)) {
                    csv.addValue(NoteColumn.DELAY_BEFORE_REPEATING.getDisplayName(), null);
                } else {
                    //TODO тут мы храним время уведомления в милисеундах, а записываем его секундах.
                    csv.addValue(NoteColumn.DELAY_BEFORE_REPEATING.getDisplayName(),
                            rawNote.delayBeforeRepeatingMs / 1000);
                }
                // Emits the values added since the last row as one row and starts the next.
                csv.writeValuesToRow();
            });
        }
    }

    private String[] buildHeaders() {
        // PRICE_LEVEL yields the header "Price Level", which NoteColumn.fromHeader maps back.
        return Arrays.stream(NoteColumn.values()).filter(NoteColumn::isExported).map(NoteColumn::getDisplayName)
                .toArray(String[]::new);
    }


}
