package velox.api.layer1.data;

/**
 * Trading state of an instrument's market.
 */
public enum MarketMode {
    OPEN, HALTED, END_OF_DAY
}
