/*
 * Holds one immutable, serializable snapshot of an instrument's position: average price, realized
 * and unrealized profit in a named currency, traded volume and working order counts. It has a
 * one-line toString for logs.
 */
package velox.api.layer1.data;

import java.io.Serializable;

/**
 * Position and profit of an instrument as reported by the provider. A duplicate repeats a status
 * already reported.
 */
public class StatusInfo implements Serializable {
    public final String instrumentAlias;
    public final double unrealizedPnl;
    public final double realizedPnl;
    public final String currency;
    public final int position;
    public final double averagePrice;
    public final int volume;
    public final int workingBuys;
    public final int workingSells;
    public final boolean isDuplicate;

    public StatusInfo(String instrumentAlias, double unrealizedPnl, double realizedPnl, String currency,
            int position, double averagePrice, int volume, int workingBuys, int workingSells,
            boolean isDuplicate) {
        this.instrumentAlias = instrumentAlias;
        this.unrealizedPnl = unrealizedPnl;
        this.realizedPnl = realizedPnl;
        this.currency = currency;
        this.position = position;
        this.averagePrice = averagePrice;
        this.volume = volume;
        this.workingBuys = workingBuys;
        this.workingSells = workingSells;
        this.isDuplicate = isDuplicate;
    }

    @Override
    public String toString() {
        // Working orders print as buys/sells, so 3 working buys and 1 working sell read
        // working=3/1. The word duplicate appears only when the flag is set.
        return "[" + instrumentAlias + " position=" + position + " avg=" + averagePrice + " unrealized="
                + unrealizedPnl + " realized=" + realizedPnl + " " + currency + " volume=" + volume
                + " working=" + workingBuys + "/" + workingSells + (isDuplicate ? " duplicate" : "") + "]";
    }
}
