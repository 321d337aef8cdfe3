package velox.api.layer1.data;

import java.io.Serializable;

/**
 * What names an instrument on a platform: symbol, exchange and type.
 */
public class InstrumentCoreInfo implements Serializable {
    public final String symbol;
    public final String exchange;
    public final String type;

    public InstrumentCoreInfo(String symbol, String exchange, String type) {
        this.symbol = symbol;
        this.exchange = exchange;
        this.type = type;
    }

    @Override
    public String toString() {
        return symbol + "@" + exchange + "@" + type;
    }
}
