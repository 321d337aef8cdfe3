/*
 * Holds one position's reported fields, filled in through setters with no checks. getKey builds
 * its key from the current alias and sequence, so two positions with equal alias and sequence give
 * equal keys that can serve as one hash map entry.
 */
package velox.bookmap;

import java.util.Objects;

/**
 * One open position as reported by the provider's status. Positions are keyed by instrument
 * alias and sequence, so a later report for the same key replaces the earlier one.
 */
public class Position {

    /**
     * Identifies a position across reports.
     */
    public static class PositionKey {
        private final String instrumentAlias;
        private final int sequence;

        public PositionKey(String instrumentAlias, int sequence) {
            this.instrumentAlias = instrumentAlias;
            this.sequence = sequence;
        }

        @Override
        public boolean equals(Object o) {
            // A null argument fails instanceof, so equals(null) is false; an instance of a
            // subclass of PositionKey can still compare equal.
            if (!(o instanceof PositionKey)) {
                return false;
            }
            PositionKey other = (PositionKey) o;
            // Objects.equals lets two null aliases match: keys (null, 3) and (null, 3) are equal,
            // while (null, 3) and (null, 4) are not.
            return sequence == other.sequence && Objects.equals(instrumentAlias, other.instrumentAlias);
        }

        @Override
        public int hashCode() {
            // Hashes the same two fields that equals compares, so equal keys always share a hash
            // code.
            return Objects.hash(instrumentAlias, sequence);
        }
    }

    private int sequence;
    private String instrumentAlias;
    private boolean isLong;
    private int size;
    /**
     * Size multiplier of the instrument: size / time is the displayed size.
     */
    private double time = 1.0;
    /**
     * Stays NaN until a report sets it, so a missing average price reads as NaN rather than zero,
     * and any sum or product with it is NaN too.
     */
    private double averagePrice = Double.NaN;
    private String currency;
    private double unrealizedPnl;

    /**
     * A new key on every call, built from the fields as they are now; setting a new alias or
     * sequence later gives a different key, which no longer finds an entry stored under the old
     * one.
     */
    public PositionKey getKey() {
        return new PositionKey(instrumentAlias, sequence);
    }

    public void setSequence(int sequence) {
        this.sequence = sequence;
    }

    public String getInstrumentAlias() {
        return instrumentAlias;
    }

    public void setInstrumentAlias(String instrumentAlias) {
        this.instrumentAlias = instrumentAlias;
    }

    public boolean isLong() {
        return isLong;
    }

    public void setLong(boolean isLong) {
        this.isLong = isLong;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public double getTime() {
        return time;
    }

    public void setTime(double time) {
        this.time = time;
    }

    public double getAveragePrice() {
        return averagePrice;
    }

    public void setAveragePrice(double averagePrice) {
        this.averagePrice = averagePrice;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public double getUnrealizedPnl() {
        return unrealizedPnl;
    }

    public void setUnrealizedPnl(double unrealizedPnl) {
        this.unrealizedPnl = unrealizedPnl;
    }
}
