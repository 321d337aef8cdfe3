package velox.api.layer1.data;

/**
 * A request to subscribe to an instrument.
 */
public class SubscribeInfo extends InstrumentCoreInfo {

    public SubscribeInfo(String symbol, String exchange, String type) {
        super(symbol, exchange, type);
    }
}
