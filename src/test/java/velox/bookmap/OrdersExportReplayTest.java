/*
 * Writes one order's full life and a second order's cancellation through the recorder's orders
 * writer. The file is then read back with the replay reader, and each record's type and order
 * state are checked. The second test writes a file with a malformed line and checks that the
 * reader throws unless its progress object is told to ignore errors, in which case the valid line
 * is still kept.
 */
package velox.bookmap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import velox.api.layer1.data.OrderStatus;
import velox.api.layer1.data.OrderType;

/**
 * Orders export in its plain text form, read back by the orders reader as order updates.
 */
class OrdersExportReplayTest {

    @Test
    void plainTextOrdersReadBackAsUpdatesWithTheirState(@TempDir Path dir) throws Exception {
        File f = dir.resolve("orders.txt").toFile();
        // What the chart's orders export writes through the recorder for one order.
        OrdersFileWriter w = new FeedRecorder(new FeedRecordingReplayTest.Feed(), false, false).writeOrders(f);
        w.writeNew(10, "o1", "ES@CME", true, 4000.5, Double.NaN, false, 3);
        w.writeUpdate(20, "o1", 4001.0, Double.NaN, false, 2);
        // An execution becomes a record with no order update, hence the null status at index 2
        // below.
        w.writeExecution(25, "o1", 4001.0, 1);
        w.writeFilled(30, "o1");
        w.writeNew(40, "o2", "ES@CME", false, Double.NaN, 3990.0, false, 1);
        w.writeCancelled(50, "o2");
        // Closed before reading so everything written reaches the file.
        w.close();

        ReplayFile file = ReplayFile.read(f, null);
        List<ReplayFile.Record> r = file.records;
        // Six writes give six records, one per write and in write order.
        assertEquals(6, r.size());
        assertEquals(Arrays.asList(OrderStatus.WORKING, OrderStatus.WORKING, null, OrderStatus.FILLED, OrderStatus.WORKING,
                OrderStatus.CANCELLED), r.stream().map(x -> x.orderUpdate == null ? null : x.orderUpdate.status)
                        .collect(Collectors.toList()));
        assertEquals(4001.0, r.get(1).orderUpdate.limitPrice);
        assertEquals(2, r.get(1).orderUpdate.unfilled);
        assertEquals("ES@CME", r.get(3).orderUpdate.instrumentAlias);
        // The fill line carries only the id, yet the record still has the alias from the new-order
        // line, with unfilled at 0.
        assertEquals(0, r.get(3).orderUpdate.unfilled);
        assertEquals(OrderType.LMT, r.get(0).orderUpdate.type);
        // o2 has a NaN limit and a stop price, so it reads back as a stop order; o1 reads back as
        // a limit order.
        assertEquals(OrderType.STP, r.get(4).orderUpdate.type);
        assertEquals(RecordType.EXECUTION, r.get(2).type);
        assertEquals("o1", r.get(2).execution.orderId);
        assertEquals(1, r.get(2).execution.size);
    }

    @Test
    void badLinesFailUnlessErrorsAreIgnored(@TempDir Path dir) throws Exception {
        File f = dir.resolve("bad.txt").toFile();
        // A valid NEW line follows the header, then an UPDATE line that the reader rejects.
        Files.writeString(f.toPath(), OrdersFileWriter.HEADER + "\n10,NEW,o1,A,true,1.0,NaN,false,1\n20,UPDATE,zz,1.0,NaN,false,1\n");
        // A null progress object means errors are not ignored.
        assertThrows(ReplayLoadException.class, () -> ReplayFile.read(f, null));
        ReplayLoadProgress progress = new ReplayLoadProgress();
        progress.setIgnoreErrors(true);
        // With errors ignored the bad line is dropped and the valid one kept, leaving one record.
        assertEquals(1, ReplayFile.read(f, progress).records.size());
    }
}
