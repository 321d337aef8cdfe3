/*
 * Checks the ways ReplayFile.read rejects input: a text file, an empty file, a file cut short by
 * three bytes, a header cut to eight bytes, and an unknown record code. Each test builds its file
 * in a temporary folder with RecordWriter or raw bytes. Failures are matched by the start of the
 * ReplayLoadException message. A ReplayLoadProgress with ignore-errors set lets the truncated read
 * keep the records it read before the cut.
 */
package velox.bookmap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The replay reader's failure paths: files of no known format, files cut short, unknown records.
 */
class FeedReaderErrorsReplayTest {

    /**
     * Writes two DEPTH records for loop values 1 and 2, each followed by "A", true, the loop value
     * and 5, so trimming the tail damages only the second.
     */
    private static File twoDepths(Path dir) throws Exception {
        File f = dir.resolve("f.bmf").toFile();
        try (RecordWriter w = new RecordWriter(f)) {
            for (int price = 1; price <= 2; price++) {
                w.writeRecord(RecordType.DEPTH, price);
                w.writeString("A");
                w.writeBoolean(true);
                w.writeInt(price);
                w.writeInt(5);
            }
        }
        return f;
    }

    @Test
    void unknownAndEmptyFilesAreRejected(@TempDir Path dir) throws Exception {
        File text = dir.resolve("x.bmf").toFile();
        Files.writeString(text.toPath(), "hello\n");
        // Plain text matches no known format, and the message says so.
        ReplayLoadException e = assertThrows(ReplayLoadException.class, () -> ReplayFile.read(text, null));
        assertTrue(e.getMessage().startsWith("Unknown file format"));
        File empty = dir.resolve("e.bmf").toFile();
        Files.write(empty.toPath(), new byte[0]);
        // Zero bytes fail as well; here only the exception type is checked.
        assertThrows(ReplayLoadException.class, () -> ReplayFile.read(empty, null));
    }

    @Test
    void truncatedFileFailsUnlessErrorsAreIgnored(@TempDir Path dir) throws Exception {
        File f = twoDepths(dir);
        try (RandomAccessFile raf = new RandomAccessFile(f, "rw")) {
            // Cutting three bytes breaks the last record's final int, which is four bytes, and
            // leaves the first record whole.
            raf.setLength(raf.length() - 3);
        }
        ReplayLoadException e = assertThrows(ReplayLoadException.class, () -> ReplayFile.read(f, null));
        assertTrue(e.getMessage().startsWith("File is truncated"));
        ReplayLoadProgress progress = new ReplayLoadProgress();
        progress.setIgnoreErrors(true);
        // With errors ignored, the read returns what came before the cut: one record, whose price
        // is 1.
        ReplayFile kept = ReplayFile.read(f, progress);
        assertEquals(1, kept.records.size());
        assertEquals(1, kept.records.get(0).price);
        // A header cut short fails even when errors are ignored.
        try (RandomAccessFile raf = new RandomAccessFile(f, "rw")) {
            // Eight bytes leave the header itself incomplete; that still throws with the same
            // ignoring progress.
            raf.setLength(8);
        }
        assertThrows(ReplayLoadException.class, () -> ReplayFile.read(f, progress));
    }

    @Test
    void unknownRecordCodeFails(@TempDir Path dir) throws Exception {
        File f = dir.resolve("u.bmf").toFile();
        try (RecordWriter w = new RecordWriter(f)) {
            // A raw short of 999 is written where a record code goes, followed by a long, so the
            // reader meets a code with no type.
            w.writeShort(999);
            w.writeLong(1L);
        }
        ReplayLoadException e = assertThrows(ReplayLoadException.class, () -> ReplayFile.read(f, null));
        assertTrue(e.getMessage().startsWith("Unknown record 999"));
    }
}
