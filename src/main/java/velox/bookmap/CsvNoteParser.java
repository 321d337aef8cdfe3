/*
 * Reads notes from CSV text whose first row is a header, using univocity, and turns each data row
 * into a SymbolNote. readNotes opens the file and hands it to parseNotes, which drops rows for
 * other symbols and calls parseNote per row. parseNote maps each header through NoteColumn,
 * converts cells with NoteValueParser, then fills defaults for columns the header lacks. The one
 * parserSettings object gets a new row processor on every parse, so an instance must not run two
 * parses at once.
 */
package velox.bookmap;

import com.univocity.parsers.common.processor.RowListProcessor;
import com.univocity.parsers.csv.CsvParser;
import com.univocity.parsers.csv.CsvParserSettings;

import java.awt.Color;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.ParseException;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

import velox.api.layer1.common.Log;
import velox.common.Utils;
import velox.opengl.painter.data.Alignment;

public class CsvNoteParser implements NoteReader {

    private final Charset charset;
    private final CsvParserSettings parserSettings = new CsvParserSettings();

    public CsvNoteParser() {
        this(StandardCharsets.UTF_8);
    }

    public CsvNoteParser(Charset charset) {
        // Separator detection accepts both LF and CRLF input; header extraction makes the first
        // row the headers rather than data; parsing on the calling thread means all rows are
        // collected when parse returns.
        parserSettings.setLineSeparatorDetectionEnabled(true);
        parserSettings.setHeaderExtractionEnabled(true);
        parserSettings.setReadInputOnSeparateThread(false);

        this.charset = charset;
    }

    @Override
    public List<SymbolNote> readNotes(Path notesFilePath, Double priceScale, String symbol) throws ParseException, IOException {
        // try-with-resources closes the reader even when parsing throws.
        try (Reader fileReader = Files.newBufferedReader(notesFilePath, charset)) {
            return parseNotes(fileReader, priceScale, symbol);
        }
    }

    /**
     * The string argument is parsed as whole CSV text with a header row, and rowNumber is a
     * zero-based index into the data rows, so 0 is the first row under the header. Returns null
     * when there is no header or no symbol column; an index past the last row makes get throw.
     */
    public String readValue(String symbol, int rowNumber) throws ParseException, IOException {
        StringReader fileReader = new StringReader(symbol);
        RowListProcessor rowProcessor = new RowListProcessor();
        parserSettings.setRowProcessor(rowProcessor);
        CsvParser parser = new CsvParser(parserSettings);
        parser.parse(fileReader);
        String[] headers = rowProcessor.getHeaders();
        if (headers != null) {
            int symbolColumnIdx = findSymbolColumn(headers);
            if (symbolColumnIdx >= 0) {
                String[] row = rowProcessor.getRows().get(rowNumber);
                return row[symbolColumnIdx];
            }
        }
        return null;
    }

    public List<SymbolNote> parseNotes(Reader fileReader, Double priceScale, String symbol)
            throws ParseException, IOException {
        RowListProcessor rowProcessor = new RowListProcessor();
        parserSettings.setRowProcessor(rowProcessor);
        CsvParser parser = new CsvParser(parserSettings);
        parser.parse(fileReader);
        String[] headers = rowProcessor.getHeaders();
        List<SymbolNote> notes = new LinkedList<>();
        // Empty input yields no headers, so the result is an empty list rather than an exception.
        if (headers != null) {
            List<String[]> rows = rowProcessor.getRows();
            int symbolColumnIdx = findSymbolColumn(headers);
            for (String[] row : rows) {
                boolean isApplicable = true;
                if (symbolColumnIdx >= 0) {
                    String symbolValue = row[symbolColumnIdx];
                    // A row is kept when there is no symbol column, its cell is empty, or it
                    // matches ignoring case: requesting "abc" keeps rows with "ABC" or a blank
                    // cell and skips "xyz".
                    if (!StringUtils.isEmpty(symbolValue) && !symbol.equalsIgnoreCase(symbolValue)) {
                        isApplicable = false;
                    }
                }
                if (isApplicable) {
                    notes.add(parseNote(headers, row, priceScale));
                }
            }
        }
        return notes;
    }

    /**
     * Returns the first header that resolves to SYMBOL, or -1, in which case parseNotes keeps
     * every row.
     */
    private int findSymbolColumn(String[] headers) {
        for (int i = 0; i < headers.length; i++) {
            if (headers[i] != null && NoteColumn.SYMBOL.equals(NoteColumn.fromHeader(headers[i]))) {
                return i;
            }
        }
        return -1;
    }

    public SymbolNote parseNote(String[] headers, String[] values, Double priceScale) throws ParseException {
        // Values may outnumber headers, since extra cells are ignored, but not the reverse,
        // because cells are read by header position.
        if (headers == null || values == null || !(headers.length <= values.length)) {
            throw new IllegalArgumentException("Headers array should be less or equal to size of values array");

        }
        SymbolNote note = new SymbolNote();
        NoteNotification gettedNotification = new NoteNotification();
        NoteValueParser parser = new NoteValueParser();

        // Records which known columns appeared, so the defaults after the loop fill only columns
        // absent from the header.
        Set<NoteColumn> foundFields = new HashSet<>();
        for (int i = 0; i < headers.length; i++) {
            NoteColumn field = NoteColumn.fromHeader(headers[i]);
            String val = values[i];
            // Unknown headers are logged, skipped, and not counted as found.
            if (field == null) {
                Log.warn("input columns contains unknown fields:" + headers[i]);
                continue;
            }
            foundFields.add(field);
            switch (field) {
            case PRICE_LEVEL:
                // An empty cell leaves the field as the constructor set it, and since the column
                // is already in foundFields the defaults after the loop do not touch it. A null
                // cell passes this check and reaches the parser.
                if (val != null && val.isEmpty()) {
                    continue;
                } 
                // With a scale the text is parsed as a number and passed through Utils.scale;
                // without one the raw text goes to textPrice and price is left as constructed.
                if (priceScale != null) {
                    note.price = Utils.scale(parser.parseDouble(val), priceScale.doubleValue());
                } else {
                    note.textPrice = val;
                }
                break;
            case TEXT_ALIGNMENT:
                if (val != null && val.isEmpty()) {
                    continue;
                }
                // Unrecognised values fall back to a default: left alignment here, the theme text
                // colors below, and an empty string for the text.
                note.alignment = ObjectUtils.firstNonNull(parser.parseAlignment(val), Alignment.left);
                break;
            case FOREGROUND_COLOR:
                if (val != null && val.isEmpty()) {
                    continue;
                }
                note.textColor = ObjectUtils.firstNonNull(parser.parseColor(val),
                        ColorManager.getInstance().getColor("bookmap.TEXT_FOREGROUND"));
                break;
            case BACKGROUND_COLOR:
                if (val != null && val.isEmpty()) {
                    continue;
                } 
                note.backgroundColor = ObjectUtils.firstNonNull(parser.parseColor(val),
                        ColorManager.getInstance().getColor("bookmap.TEXT_BACKGROUND"));
                break;
            case NOTE:
                if (val != null && val.isEmpty()) {
                    continue;
                } 
                note.note = ObjectUtils.firstNonNull(parser.parseText(val), "");
                break;
            case SYMBOL:
                if (val != null && val.isEmpty()) {
                    continue;
                } 
                note.symbol = val;
                break;
            case NOTIFICATION_ENABLED:
                if (val != null && val.isEmpty()) {
                    continue;
                } 
                // Notification values go into gettedNotification, falling back to the note's
                // current values, and reach the note only if notificationEnabled ends up true.
                gettedNotification.notificationEnabled = ObjectUtils.firstNonNull(parser.parseBoolean(val),
                        note.isNotificationEnabled);
                break;
            case SOUND_NOTIFICATION_ENABLED:
                if (val != null && val.isEmpty()) {
                    continue;
                } 
                gettedNotification.soundNotificationEnabled = ObjectUtils.firstNonNull(parser.parseBoolean(val),
                        note.isSoundNotificationEnabled);
                break;
            case NOTIFICATION_IS_REPEATABLE:
                if (val != null && val.isEmpty()) {
                    continue;
                } 
                gettedNotification.shouldRepeat = ObjectUtils.firstNonNull(parser.parseBoolean(val), note.shouldRepeatNotification);
                break;
            case NOTIFICATION_SOUND:
                if (val != null && val.isEmpty()) {
                    continue;
                } 
                gettedNotification.soundKey = ObjectUtils.firstNonNull(parser.parseSoundKey(val), note.soundKey);
                break;
            case DELAY_BEFORE_REPEATING:
                if (val != null && val.isEmpty()) {
                    continue;
                } 
                gettedNotification.delayBeforeRepeatingMs = ObjectUtils.firstNonNull(parser.parseDelay(val),
                        note.delayBeforeRepeatingMs);
                break;
            case SUBSCRIBING_OFFSET:
                if (val != null && val.isEmpty()) {
                    continue;
                } 
                gettedNotification.subscribingOffset = ObjectUtils.firstNonNull(parser.parseInteger(val), note.subscribingOffset);
                break;
            case DIAMETER:
                if (val != null && val.isEmpty()) {
                    continue;
                } 
                // Diameter is set on the note directly, whether or not notifications are on; a
                // null cell falls back to 1, while non-numeric text throws NumberFormatException.
                note.diameter = ObjectUtils.firstNonNull(parser.parseInteger(val), 1);
                break;
            }
        }
        // A header without a price column fails the row with error offset 0.
        if (!foundFields.contains(NoteColumn.PRICE_LEVEL)) {
            throw new ParseException("Price for note can not be found, it is mandatory field", 0);
        }
        if (!foundFields.contains(NoteColumn.BACKGROUND_COLOR)) {
            note.backgroundColor = ColorManager.getInstance().getColor("bookmap.TEXT_BACKGROUND");
        }
        if (!foundFields.contains(NoteColumn.FOREGROUND_COLOR)) {
            note.textColor = ColorManager.getInstance().getColor("bookmap.TEXT_FOREGROUND");
        }
        if (!foundFields.contains(NoteColumn.TEXT_ALIGNMENT)) {
            note.alignment = Alignment.left;
        }
        if (!foundFields.contains(NoteColumn.NOTE)) {
            note.note = "";
        }

        // When notifications are off, every other notification column in the row is ignored.
        if (gettedNotification.notificationEnabled) {
            note.isNotificationEnabled = true;
            note.subscribingOffset = gettedNotification.subscribingOffset;
            note.shouldRepeatNotification = gettedNotification.shouldRepeat;
            // The file holds the delay in seconds and the note in milliseconds, so a cell of 5
            // becomes 5000.
            note.delayBeforeRepeatingMs = 1000 * gettedNotification.delayBeforeRepeatingMs;
            note.isSoundNotificationEnabled = gettedNotification.soundNotificationEnabled;
            note.soundKey = gettedNotification.soundKey;
        } else {
            note.isNotificationEnabled = false;
        }
        return note;
    }

    /**
     * Holds one row's notification settings and their defaults until parseNote decides whether to
     * copy them to the note.
     */
    class NoteNotification {
        public boolean notificationEnabled = false;
        public boolean shouldRepeat = false;
        public int delayBeforeRepeatingMs = 0;
        public int subscribingOffset = 0;
        public boolean soundNotificationEnabled = false;
        public String soundKey = "Notes notification default";

        private NoteNotification() {
        }
    }
}
