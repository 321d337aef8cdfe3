package velox.bookmap;

import velox.api.layer1.layers.strategies.interfaces.Layer1PriceAxisRangeCalculatable;

/**
 * Sent up the chain when a strategy that computes the chart's price axis range is loaded
 * (isAdd true) or unloaded (isAdd false).
 */
public class PriceAxisRangeMessage {
    public final boolean isAdd;
    public final String ownerClassName;
    public final Layer1PriceAxisRangeCalculatable calculatable;

    public PriceAxisRangeMessage(boolean isAdd, String ownerClassName, Layer1PriceAxisRangeCalculatable calculatable) {
        this.isAdd = isAdd;
        this.ownerClassName = ownerClassName;
        this.calculatable = calculatable;
    }
}
