package velox.bookmap;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import velox.api.layer1.common.Log;

/**
 * The recording of one file: who recorded it and until when. The recorder binds it to the file it
 * opens; close stamps the end time into the file's header.
 */
public class RecordingInfo {

    private RecordWriter writer;
    private File file;
    private long endTime = -1L;
    private long startTime;

    void bind(RecordWriter writer, long startTime) {
        this.writer = writer;
        this.file = writer.file;
        this.startTime = startTime;
    }

    public File getFile() {
        return file;
    }

    /**
     * Written as an OWNER record stamped with the file's start time, so a reader meets it before
     * any event; no effect once the file is closed.
     */
    public void setOwner(String owner) throws IOException {
        if (writer != null) {
            synchronized (writer) {
                writer.writeRecord(RecordType.OWNER, startTime);
                writer.writeString(owner);
            }
        }
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public long getEndTime() {
        return endTime;
    }

    /**
     * Closes the writer if still open, then writes the end time into the header. A second call
     * does nothing; a failure is logged, as the recording is over either way.
     */
    public void close() {
        if (file == null) {
            return;
        }
        try {
            if (writer != null) {
                writer.close();
                writer = null;
            }
            try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
                raf.seek(RecordWriter.END_TIME_OFFSET);
                raf.writeLong(endTime);
            }
        } catch (IOException e) {
            Log.error("Failed to finish recording " + file, e);
        }
        file = null;
    }
}
