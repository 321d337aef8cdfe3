/*
 * Loads a whole replay file into memory as a list of Records. read checks the first four bytes.
 * The RecordWriter magic selects the binary path: a short version, a long end time, then records,
 * each led by a short type code and read field by field by readRecord. Any other start sends the
 * file to readText, which needs the OrdersFileWriter header and rebuilds each order's state line
 * by line. Both paths give the same Record list, and a ReplayLoadProgress with ignoreErrors on
 * turns damage into the end of reading.
 */
package velox.bookmap;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import velox.api.layer1.data.ExecutionInfo;
import velox.api.layer1.data.InstrumentInfo;
import velox.api.layer1.data.OrderDuration;
import velox.api.layer1.data.OrderInfo;
import velox.api.layer1.data.OrderInfoUpdate;
import velox.api.layer1.data.OrderStatus;
import velox.api.layer1.data.OrderType;
import velox.api.layer1.data.TradeInfo;

/**
 * A feed or orders file read whole: the records RecordWriter wrote, or the lines OrdersFileWriter
 * wrote turned into the same order records.
 */
public class ReplayFile {

    /**
     * One record; only the fields of its type are set.
     */
    public static class Record {
        /**
         * type selects which of the fields below are filled; time is read first in every binary
         * record and is the first column of every text line.
         */
        public final RecordType type;
        public final long time;
        public String alias;
        public String text;
        public boolean isBid;
        public int price;
        public int size;
        public double tradePrice;
        /**
         * Read from OHLC records in the order low, close, open, high, as declared here.
         */
        public double low, close, open, high;
        public byte[] data;
        public InstrumentInfo instrumentInfo;
        public TradeInfo tradeInfo;
        public OrderInfoUpdate orderUpdate;
        public ExecutionInfo execution;

        public Record(RecordType type, long time) {
            this.type = type;
            this.time = time;
        }
    }

    public final File file;
    /**
     * Text files always get version 1 and endTime -1, since they store neither.
     */
    public final int version;
    /**
     * -1 when the recording was never finished.
     */
    public final long endTime;
    public final List<Record> records;

    private ReplayFile(File file, int version, long endTime, List<Record> records) {
        this.file = file;
        this.version = version;
        this.endTime = endTime;
        this.records = records;
    }

    /**
     * Text of the first OWNER record, or null.
     */
    public String getSource() {
        // A linear scan, so if several OWNER records exist only the first counts.
        for (Record r : records) {
            if (r.type == RecordType.OWNER) {
                return r.text;
            }
        }
        return null;
    }

    /**
     * A file that starts with neither the binary magic nor the orders text header is an unknown
     * format. A file cut inside a record fails unless progress ignores errors, which keeps the
     * records read before the cut.
     */
    public static ReplayFile read(File file, ReplayLoadProgress progress) throws IOException, ReplayLoadException {
        // A null progress means strict reading.
        boolean ignoreErrors = progress != null && progress.isIgnoreErrors();
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)))) {
            int magic;
            try {
                // A file shorter than four bytes can't hold the magic, so this EOF counts as an
                // unknown format rather than a truncated file.
                magic = in.readInt();
            } catch (EOFException e) {
                throw new ReplayLoadException("Unknown file format: " + file.getName());
            }
            if (magic != RecordWriter.MAGIC) {
                // readText opens the file again from its start, so the four bytes already consumed
                // here don't matter; this stream stays open until the text path returns.
                return readText(file, ignoreErrors);
            }
            int version;
            long endTime;
            try {
                version = in.readShort();
                endTime = in.readLong();
            } catch (EOFException e) {
                throw new ReplayLoadException("File is truncated: " + file.getName(), e);
            }
            List<Record> records = new ArrayList<>();
            // Reading ends cleanly only when EOF falls exactly before a type code, that is,
            // between records.
            while (true) {
                short code;
                try {
                    code = in.readShort();
                } catch (EOFException e) {
                    break;
                }
                RecordType type = RecordType.fromCode(code);
                // A code fromCode doesn't know has no body length to skip, so the rest can't be
                // read; with ignoreErrors the records before it are kept.
                if (type == null) {
                    if (ignoreErrors) {
                        break;
                    }
                    throw new ReplayLoadException("Unknown record " + code + " in " + file.getName());
                }
                try {
                    // A record cut short by EOF is not added, so the list holds only complete
                    // records.
                    records.add(readRecord(in, type));
                } catch (EOFException e) {
                    if (ignoreErrors) {
                        break;
                    }
                    throw new ReplayLoadException("File is truncated: " + file.getName(), e);
                }
            }
            return new ReplayFile(file, version, endTime, records);
        }
    }

    private static String readString(DataInputStream in) throws IOException {
        // A string is stored as a presence flag followed, when true, by DataInput's
        // length-prefixed modified UTF-8; a false flag reads as null.
        return in.readBoolean() ? in.readUTF() : null;
    }

    private static <E extends Enum<E>> E enumOf(Class<E> type, String name) {
        // A null name gives null; a name not in the enum makes Enum.valueOf throw
        // IllegalArgumentException.
        return name == null ? null : Enum.valueOf(type, name);
    }

    /**
     * Java evaluates constructor arguments left to right, so the reads inside each new ...(...)
     * call take place in argument order; every case must read exactly what the writer wrote, in
     * the same order, or every later record is misread.
     */
    private static Record readRecord(DataInputStream in, RecordType type) throws IOException {
        Record r = new Record(type, in.readLong());
        switch (type) {
        case OWNER:
            r.text = readString(in);
            break;
        case INSTRUMENT:
            r.alias = readString(in);
            // Reads three strings, two doubles, a string, a boolean and a double, in that order.
            r.instrumentInfo = new InstrumentInfo(readString(in), readString(in), readString(in), in.readDouble(),
                    in.readDouble(), readString(in), in.readBoolean(), in.readDouble());
            break;
        case DEPTH:
            r.alias = readString(in);
            r.isBid = in.readBoolean();
            r.price = in.readInt();
            r.size = in.readInt();
            break;
        case TRADE:
            r.alias = readString(in);
            r.tradePrice = in.readDouble();
            r.size = in.readInt();
            // Four booleans then two strings.
            r.tradeInfo = new TradeInfo(in.readBoolean(), in.readBoolean(), in.readBoolean(), in.readBoolean(),
                    readString(in), readString(in));
            break;
        case MBO_SEND:
            r.alias = readString(in);
            r.text = readString(in);
            r.isBid = in.readBoolean();
            r.price = in.readInt();
            r.size = in.readInt();
            break;
        case MBO_REPLACE:
            r.alias = readString(in);
            r.text = readString(in);
            r.price = in.readInt();
            r.size = in.readInt();
            break;
        case MBO_CANCEL:
            r.alias = readString(in);
            r.text = readString(in);
            break;
        // The order on disk is low, close, open, high, not the order the field names suggest.
        case OHLC:
            r.alias = readString(in);
            r.low = in.readDouble();
            r.close = in.readDouble();
            r.open = in.readDouble();
            r.high = in.readDouble();
            break;
        case FEED_EXECUTION:
            r.alias = readString(in);
            r.text = readString(in);
            r.tradePrice = in.readDouble();
            r.size = in.readInt();
            break;
        case USER_DATA:
            r.text = readString(in);
            // An int length comes first, then exactly that many bytes; readFully throws
            // EOFException if the file ends sooner, which read handles as truncation.
            r.data = new byte[in.readInt()];
            in.readFully(r.data);
            break;
        case ORDER_UPDATE:
            // Sixteen values in argument order; the three enums are stored by name and may be
            // null.
            r.orderUpdate = new OrderInfoUpdate(new OrderInfo(readString(in), readString(in), in.readBoolean(),
                    enumOf(OrderType.class, readString(in)), readString(in), in.readBoolean(), in.readInt(), in.readInt(),
                    in.readDouble(), enumOf(OrderDuration.class, readString(in)), enumOf(OrderStatus.class, readString(in)),
                    in.readDouble(), in.readDouble(), in.readBoolean(), in.readLong(), in.readBoolean()));
            // Copied from the order so ORDER_UPDATE records carry an alias like the feed records
            // do.
            r.alias = r.orderUpdate.instrumentAlias;
            break;
        case EXECUTION:
            r.execution = new ExecutionInfo(readString(in), in.readInt(), in.readDouble(), readString(in),
                    in.readLong(), in.readBoolean());
            break;
        }
        return r;
    }

    /**
     * Orders text: each line updates the order's last known state, which becomes the record's
     * order update. Executions get ids numbered per file.
     */
    private static ReplayFile readText(File file, boolean ignoreErrors) throws IOException, ReplayLoadException {
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            // An empty file makes readLine return null, which never equals the header, so it
            // counts as an unknown format.
            if (!OrdersFileWriter.HEADER.equals(reader.readLine())) {
                throw new ReplayLoadException("Unknown file format: " + file.getName());
            }
            List<Record> records = new ArrayList<>();
            Map<String, OrderInfoUpdate> orders = new HashMap<>();
            int executions = 0;
            String line;
            while ((line = reader.readLine()) != null) {
                // Columns are time, kind and order id, then fields that depend on the kind. For
                // example "100,NEW,o1,ES,true,4500.5,0.0,false,2" becomes a WORKING buy o1 on ES
                // with limit 4500.5, stop 0.0, not triggered, 2 unfilled, at time 100. split drops
                // trailing empty fields, so a short line fails on the index.
                String[] f = line.split(",");
                try {
                    long time = Long.parseLong(f[0]);
                    String id = f[2];
                    // last is null for an id with no earlier NEW; UPDATE, CANCELLED and FILLED
                    // then fail on last's fields.
                    OrderInfoUpdate last = orders.get(id);
                    OrderInfoUpdate next;
                    switch (f[1]) {
                    case "NEW":
                        next = order(f[3], id, Boolean.parseBoolean(f[4]), Double.parseDouble(f[5]),
                                Double.parseDouble(f[6]), Boolean.parseBoolean(f[7]), Integer.parseInt(f[8]),
                                OrderStatus.WORKING, time);
                        break;
                    case "UPDATE":
                        // UPDATE keeps the alias and side of the last state and takes new prices,
                        // trigger flag and unfilled size.
                        next = order(last.instrumentAlias, id, last.isBuy, Double.parseDouble(f[3]),
                                Double.parseDouble(f[4]), Boolean.parseBoolean(f[5]), Integer.parseInt(f[6]),
                                OrderStatus.WORKING, time);
                        break;
                    case "CANCELLED":
                        // A cancel keeps the unfilled size of the last state, while FILLED below
                        // sets it to 0.
                        next = order(last.instrumentAlias, id, last.isBuy, last.limitPrice, last.stopPrice,
                                last.stopTriggered, last.unfilled, OrderStatus.CANCELLED, time);
                        break;
                    case "FILLED":
                        next = order(last.instrumentAlias, id, last.isBuy, last.limitPrice, last.stopPrice,
                                last.stopTriggered, 0, OrderStatus.FILLED, time);
                        break;
                    case "EXECUTION":
                        Record exec = new Record(RecordType.EXECUTION, time);
                        // f[3] is the price and f[4] the size. The execution id is the order id
                        // plus a counter over the whole file, not per order: if an execution of o2
                        // comes first, the next one on o1 becomes "o1-2".
                        exec.execution = new ExecutionInfo(id, Integer.parseInt(f[4]), Double.parseDouble(f[3]),
                                id + "-" + (++executions), time, false);
                        records.add(exec);
                        // Executions are stored as their own records and leave the order's stored
                        // state unchanged.
                        continue;
                    default:
                        // ReplayLoadException is not a RuntimeException, so it escapes the catch
                        // below and fails the load even with ignoreErrors.
                        throw new ReplayLoadException("Unknown line \"" + line + "\" in " + file.getName());
                    }
                    // Only the latest state per id is kept; a second NEW with the same id replaces
                    // it.
                    orders.put(id, next);
                    Record r = new Record(RecordType.ORDER_UPDATE, time);
                    r.orderUpdate = next;
                    r.alias = next.instrumentAlias;
                    records.add(r);
                } catch (RuntimeException e) {
                    // A short line, a bad number or an update of an order never started.
                    if (ignoreErrors) {
                        // Stops at the first bad line and keeps the records of the lines before
                        // it.
                        break;
                    }
                    throw new ReplayLoadException("Bad line \"" + line + "\" in " + file.getName(), e);
                }
            }
            return new ReplayFile(file, 1, -1L, records);
        }
    }

    /**
     * Fills the order fields the text doesn't carry with fixed values: duration GTC, zeros, false
     * flags, one NaN double and the order id repeated in a second string slot. The order type
     * comes from the stop and limit prices through OrderType.getTypeFromPrices.
     */
    private static OrderInfoUpdate order(String alias, String id, boolean isBuy, double limitPrice, double stopPrice,
            boolean stopTriggered, int unfilled, OrderStatus status, long time) {
        return new OrderInfoUpdate(new OrderInfo(alias, id, isBuy, OrderType.getTypeFromPrices(stopPrice, limitPrice),
                id, false, 0, unfilled, Double.NaN, OrderDuration.GTC, status, limitPrice, stopPrice, stopTriggered,
                time, false));
    }
}
