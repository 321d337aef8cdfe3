package velox.api.layer1.data;

/**
 * A subscription that also chooses the price step and the size granularity.
 */
public class SubscribeInfoCrypto extends SubscribeInfo {
    public final double pips;
    public final double sizeMultiplier;

    public SubscribeInfoCrypto(String symbol, String exchange, String type, double pips, double sizeMultiplier) {
        super(symbol, exchange, type);
        this.pips = pips;
        this.sizeMultiplier = sizeMultiplier;
    }
}
