/*
 * Round-trips two price-level notes through the CSV writer and parser, checking that every field
 * survives, including quotes and commas in the text and a default the export omits. Hand-made CSV
 * is then fed to the parser to check symbol filtering and rejection of malformed input. The native
 * painter is loaded once for the class, before any test runs.
 */
package velox.bookmap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.io.StringReader;
import java.nio.file.Path;
import java.text.ParseException;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import velox.config.beans.CustomNoteSettings;
import velox.opengl.painter.data.Alignment;
import velox.opengl.painter.data.Note;

/**
 * Custom price-level notes written to CSV by the export and read back by the import, and the
 * import's handling of bad files.
 */
class NotesCsvUiTest {

    @BeforeAll
    static void loadPainter() {
        NativeLoader.initialize();
    }

    @Test
    void notesExportedToCsvAreImportedBack(@TempDir Path dir) throws Exception {
        // The text holds a comma and double quotes, so the round trip exercises CSV quoting of
        // both.
        Note alert = new Note(18001, "Support, \"strong\"", Alignment.right, new Color(0x11, 0x22, 0x33),
                new Color(0xaa, 0xbb, 0xcc));
        alert.isNotificationEnabled = true;
        alert.shouldRepeatNotification = true;
        alert.delayBeforeRepeatingMs = 5000;
        alert.subscribingOffset = 2;
        alert.isSoundNotificationEnabled = false;
        // Built with the short constructor, so alignment, colours and the remaining fields keep
        // their defaults.
        Note plain = new Note(17990, "Round number");
        plain.isNotificationEnabled = true;

        Path file = dir.resolve("ES.csv");
        // Writer and parser are given the same 0.25 and ESZ6, and the prices 18001 and 17990 are
        // expected back unchanged.
        new CsvNoteWriter(new CustomNoteSettings().loadDefaultSettings()).writeNotes(file, 0.25, "ESZ6", List.of(alert, plain));
        List<SymbolNote> read = new CsvNoteParser().readNotes(file, 0.25, "ESZ6");

        // Notes come back in the order they were written: alert first, plain second.
        assertEquals(2, read.size());
        SymbolNote first = read.get(0);
        assertEquals(18001, first.price);
        assertEquals("Support, \"strong\"", first.note);
        assertEquals(Alignment.right, first.alignment);
        assertEquals(new Color(0x11, 0x22, 0x33).getRGB(), first.textColor.getRGB());
        assertEquals(new Color(0xaa, 0xbb, 0xcc).getRGB(), first.backgroundColor.getRGB());
        assertTrue(first.isNotificationEnabled);
        assertTrue(first.shouldRepeatNotification);
        assertEquals(5000, first.delayBeforeRepeatingMs);
        assertEquals(2, first.subscribingOffset);
        assertFalse(first.isSoundNotificationEnabled);
        SymbolNote second = read.get(1);
        assertEquals(17990, second.price);
        assertEquals("Round number", second.note);
        // Sound is on for a new note; the export leaves that default out and the import restores it.
        assertTrue(second.isSoundNotificationEnabled);
    }

    @Test
    void rowsOfOtherSymbolsAreSkippedAndEmptySymbolAppliesToAll() throws Exception {
        // Three data rows: NQZ6 is another symbol and is dropped, the empty symbol applies to any
        // symbol, and esz6 matches ESZ6, so the symbol match ignores case.
        String csv = "Symbol,Price_Level,Note\nNQZ6,100,other\n,101,any\nesz6,102,mine\n";
        List<SymbolNote> notes = new CsvNoteParser().parseNotes(new StringReader(csv), 1.0, "ESZ6");
        assertEquals(List.of("any", "mine"), notes.stream().map(n -> n.note).toList());
    }

    @Test
    void badFilesAreRejected() {
        // Each case is a small CSV read through a StringReader, and each must end in
        // ParseException rather than a partly read list.
        CsvNoteParser parser = new CsvNoteParser();
        // no price column
        assertThrows(ParseException.class, () -> parser.parseNotes(new StringReader("Note\nhello\n"), 1.0, "ES"));
        // price that is no number
        assertThrows(ParseException.class, () -> parser.parseNotes(new StringReader("Price_Level\nabc\n"), 1.0, "ES"));
        // negative repeat delay
        assertThrows(ParseException.class, () -> parser.parseNotes(
                new StringReader("Price_Level,Notification_Enabled,Delay_Before_Repeating\n10,true,-1\n"), 1.0, "ES"));
    }
}
