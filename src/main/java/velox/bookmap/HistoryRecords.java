package velox.bookmap;

import velox.api.layer1.messages.DxFeedBboEvent;
import velox.common.MutablePair;

/**
 * One batch of historical data of an alias, as a data provider downloads it, passed up the chain
 * to be merged into the event tree.
 */
public class HistoryRecords {

    /**
     * One historical record; the kinds below say what it holds.
     */
    public abstract static class HistoryRecord {
        private final long time;

        protected HistoryRecord(long time) {
            this.time = time;
        }

        public long getTime() {
            return time;
        }
    }

    /**
     * A level of the order book at a time.
     */
    public static class TradeRecord extends HistoryRecord {
        private final boolean isBid;
        private final int price;
        private final int size;

        public TradeRecord(long time, boolean isBid, int price, int size) {
            super(time);
            this.isBid = isBid;
            this.price = price;
            this.size = size;
        }

        public boolean isBid() {
            return isBid;
        }

        public int getPrice() {
            return price;
        }

        public int getSize() {
            return size;
        }
    }

    /**
     * The range of prices the order book covers at a time.
     */
    public static class AdRecord extends HistoryRecord {
        private final int price;
        private final int size;

        public AdRecord(long time, int price, int size) {
            super(time);
            this.price = price;
            this.size = size;
        }

        public int getPrice() {
            return price;
        }

        public int getSize() {
            return size;
        }

        @Override
        public String toString() {
            return "AdRecord [time=" + getTime() + ", price=" + price + ", size=" + size + "]";
        }
    }

    /**
     * A trade; flags 1 marks a trade whose aggressor was the buyer.
     */
    public static class SnapshotRecord extends HistoryRecord {
        private final double price;
        private final long size;
        private final long flags;

        public SnapshotRecord(long time, double price, long size, long flags) {
            super(time);
            this.price = price;
            this.size = size;
            this.flags = flags;
        }

        public double getPrice() {
            return price;
        }

        public long getSize() {
            return size;
        }

        public long getFlags() {
            return flags;
        }
    }

    /**
     * An iceberg order seen at a time.
     */
    public static class IcebergRecord extends HistoryRecord {
        public IcebergRecord(long time) {
            super(time);
        }
    }

    public static class MarketModeRecord extends HistoryRecord {
        private final boolean open;

        public MarketModeRecord(long time, boolean open) {
            super(time);
            this.open = open;
        }

        public boolean isOpen() {
            return open;
        }
    }

    /**
     * Best bid and offer of the data provider.
     */
    public static class BboRecord extends HistoryRecord {
        private final DxFeedBboEvent bbo;

        public BboRecord(long time, DxFeedBboEvent bbo) {
            super(time);
            this.bbo = bbo;
        }

        public DxFeedBboEvent getBbo() {
            return bbo;
        }
    }

    private final String alias;
    private final HistoryLoadControl request;
    private final MutablePair<Long, Long>[] ranges;
    private final HistoryRecord[] levelRecords;
    private final HistoryRecord[] tradeRecords;
    private final HistoryRecord[] orderRecords;
    private final HistoryRecord[] eventRecords;
    private final HistoryRecord[] otherRecords;

    /**
     * @param ranges
     *            time spans (first inclusive, second exclusive) the batch covers completely; empty
     *            when it covers none
     */
    public HistoryRecords(String alias, HistoryLoadControl request, MutablePair<Long, Long>[] ranges,
            HistoryRecord[] levelRecords, HistoryRecord[] tradeRecords, HistoryRecord[] orderRecords,
            HistoryRecord[] eventRecords, HistoryRecord[] otherRecords) {
        this.alias = alias;
        this.request = request;
        this.ranges = ranges;
        this.levelRecords = levelRecords;
        this.tradeRecords = tradeRecords;
        this.orderRecords = orderRecords;
        this.eventRecords = eventRecords;
        this.otherRecords = otherRecords;
    }

    public String getAlias() {
        return alias;
    }

    public HistoryLoadControl getRequest() {
        return request;
    }

    public MutablePair<Long, Long>[] getRanges() {
        return ranges;
    }

    public HistoryRecord[] getLevelRecords() {
        return levelRecords;
    }

    public HistoryRecord[] getTradeRecords() {
        return tradeRecords;
    }

    public HistoryRecord[] getOrderRecords() {
        return orderRecords;
    }

    public HistoryRecord[] getEventRecords() {
        return eventRecords;
    }

    public HistoryRecord[] getOtherRecords() {
        return otherRecords;
    }
}
