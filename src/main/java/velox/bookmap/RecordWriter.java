package velox.bookmap;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import velox.api.layer1.data.ExecutionInfo;
import velox.api.layer1.data.InstrumentInfo;
import velox.api.layer1.data.OrderInfoUpdate;
import velox.api.layer1.data.TradeInfo;

/**
 * Writes a recorded feed or orders file: a header (magic, version, end time slot), then records
 * of a RecordType code, a time and a payload. ReplayFile reads the same layout back.
 */
public class RecordWriter extends DataOutputStream {

    public static final int MAGIC = 0x424D4652;
    public static final short VERSION = 1;
    /**
     * Offset of the end time in the header; RecordingInfo fills it in when the file is finished.
     */
    public static final int END_TIME_OFFSET = 6;

    public final File file;

    public RecordWriter(File file) throws IOException {
        super(new BufferedOutputStream(new FileOutputStream(file)));
        this.file = file;
        writeInt(MAGIC);
        writeShort(VERSION);
        writeLong(-1L);
    }

    public synchronized void writeRecord(RecordType type, long time) throws IOException {
        writeShort(type.code);
        writeLong(time);
    }

    /**
     * A string that may be null: a presence flag, then the text.
     */
    public void writeString(String s) throws IOException {
        writeBoolean(s != null);
        if (s != null) {
            writeUTF(s);
        }
    }

    public void writeInstrumentInfo(InstrumentInfo info) throws IOException {
        writeString(info.symbol);
        writeString(info.exchange);
        writeString(info.type);
        writeDouble(info.pips);
        writeDouble(info.multiplier);
        writeString(info.fullName);
        writeBoolean(info.isFullDepth);
        writeDouble(info.sizeMultiplier);
    }

    public void writeTradeInfo(TradeInfo tradeInfo) throws IOException {
        writeBoolean(tradeInfo.isOtc);
        writeBoolean(tradeInfo.isBidAggressor);
        writeBoolean(tradeInfo.isExecutionStart);
        writeBoolean(tradeInfo.isExecutionEnd);
        writeString(tradeInfo.aggressorOrderId);
        writeString(tradeInfo.passiveOrderId);
    }

    public void writeOrderUpdate(OrderInfoUpdate u) throws IOException {
        writeString(u.instrumentAlias);
        writeString(u.orderId);
        writeBoolean(u.isBuy);
        writeString(u.type == null ? null : u.type.name());
        writeString(u.clientId);
        writeBoolean(u.doNotIncrease);
        writeInt(u.filled);
        writeInt(u.unfilled);
        writeDouble(u.averageFillPrice);
        writeString(u.duration == null ? null : u.duration.name());
        writeString(u.status == null ? null : u.status.name());
        writeDouble(u.limitPrice);
        writeDouble(u.stopPrice);
        writeBoolean(u.stopTriggered);
        writeLong(u.modificationUtcTime);
        writeBoolean(u.isSimulated);
    }

    public void writeExecution(ExecutionInfo e) throws IOException {
        writeString(e.orderId);
        writeInt(e.size);
        writeDouble(e.price);
        writeString(e.executionId);
        writeLong(e.time);
        writeBoolean(e.isSimulated);
    }
}
