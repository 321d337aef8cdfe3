package velox.bookmap;

import velox.api.layer1.data.InstrumentInfo;

/**
 * Instrument info of a provider whose own symbol differs from the symbol shown; aliases are built
 * around providerSymbol.
 */
public class ProviderInstrumentInfo extends InstrumentInfo {
    public final String providerSymbol;

    public ProviderInstrumentInfo(String symbol, String exchange, String type, double pips, double multiplier,
            String fullName, boolean isFullDepth, String providerSymbol) {
        super(symbol, exchange, type, pips, multiplier, fullName, isFullDepth);
        this.providerSymbol = providerSymbol;
    }
}
