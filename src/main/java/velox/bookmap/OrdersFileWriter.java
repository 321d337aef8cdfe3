/*
 * Opens the file, writes the header at once, and turns each write call into one line through a
 * shared helper; the caller must close it.
 */
package velox.bookmap;

import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Writes orders as plain text, one comma separated line an event after a header line:
 * time,NEW,id,alias,isBuy,limitPrice,stopPrice,stopTriggered,unfilled;
 * time,UPDATE,id,limitPrice,stopPrice,stopTriggered,unfilled; time,CANCELLED,id;
 * time,FILLED,id; time,EXECUTION,id,price,size. ReplayFile reads it back.
 */
public class OrdersFileWriter implements Closeable {

    /**
     * Written by the constructor, so even a file closed without events holds this line.
     */
    public static final String HEADER = "ORDERS,1";

    private final BufferedWriter out;

    public OrdersFileWriter(File file) throws IOException {
        // FileWriter replaces any existing file and uses the platform's default charset.
        out = new BufferedWriter(new FileWriter(file));
        out.write(HEADER);
        out.newLine();
    }

    private void line(Object... values) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (Object v : values) {
            if (sb.length() > 0) {
                sb.append(',');
            }
            // Values go through String.valueOf, so line(5, "FILLED", "a1") writes 5,FILLED,a1 and
            // booleans appear as true or false.
            sb.append(v);
        }
        out.write(sb.toString());
        out.newLine();
    }

    public void writeNew(long time, String id, String alias, boolean isBuy, double limitPrice, double stopPrice,
            boolean stopTriggered, int unfilled) throws IOException {
        line(time, "NEW", id, alias, isBuy, limitPrice, stopPrice, stopTriggered, unfilled);
    }

    public void writeUpdate(long time, String id, double limitPrice, double stopPrice, boolean stopTriggered,
            int unfilled) throws IOException {
        line(time, "UPDATE", id, limitPrice, stopPrice, stopTriggered, unfilled);
    }

    public void writeCancelled(long time, String id) throws IOException {
        line(time, "CANCELLED", id);
    }

    public void writeFilled(long time, String id) throws IOException {
        line(time, "FILLED", id);
    }

    public void writeExecution(long time, String id, double price, int size) throws IOException {
        line(time, "EXECUTION", id, price, size);
    }

    public void close() throws IOException {
        // Closing flushes the buffer; until then written lines may not have reached the file.
        out.close();
    }
}
