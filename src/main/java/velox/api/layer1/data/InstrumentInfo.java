/*
 * Adds tick size, multipliers, full name and depth flag to the symbol, exchange and type of
 * InstrumentCoreInfo. Prices in events are counts of pips: with pips 0.25, a depth price of 400
 * stands for 100.0.
 */
package velox.api.layer1.data;

/**
 * An instrument as the provider describes it. Prices travel in ticks of size pips.
 */
public class InstrumentInfo extends InstrumentCoreInfo {
    public final double pips;
    public final double multiplier;
    public final String fullName;
    public final boolean isFullDepth;
    public final double sizeMultiplier;

    public InstrumentInfo(String symbol, String exchange, String type, double pips, double multiplier,
            String fullName, boolean isFullDepth, double sizeMultiplier) {
        super(symbol, exchange, type);
        this.pips = pips;
        this.multiplier = multiplier;
        this.fullName = fullName;
        this.isFullDepth = isFullDepth;
        this.sizeMultiplier = sizeMultiplier;
    }

    public InstrumentInfo(String symbol, String exchange, String type, double pips, double multiplier,
            String fullName, boolean isFullDepth) {
        // For instruments whose sizes need no scaling: sizeMultiplier is set to 1.0.
        this(symbol, exchange, type, pips, multiplier, fullName, isFullDepth, 1.0);
    }

    @Override
    public String toString() {
        // Prefixes the symbol@exchange@type text of the parent, then every added field.
        return super.toString() + " pips=" + pips + " multiplier=" + multiplier + " sizeMultiplier=" + sizeMultiplier
                + " fullName=" + fullName + " isFullDepth=" + isFullDepth;
    }
}
