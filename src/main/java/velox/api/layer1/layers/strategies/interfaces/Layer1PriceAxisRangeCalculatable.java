package velox.api.layer1.layers.strategies.interfaces;

/**
 * Marks a strategy that calculates the range of a bottom chart's price axis; the loader registers
 * it with the charts.
 */
public interface Layer1PriceAxisRangeCalculatable {
}
