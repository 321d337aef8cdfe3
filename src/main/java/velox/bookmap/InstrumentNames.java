package velox.bookmap;

/**
 * Names of instruments as the instrument dialog lists them.
 */
public final class InstrumentNames {

    private InstrumentNames() {
    }

    /**
     * The leaf text under the base name: the symbol, with the exchange when there is one.
     */
    public static String displayName(Instrument instrument) {
        if (instrument.exchange == null || instrument.exchange.isEmpty()) {
            return instrument.symbol;
        }
        return instrument.symbol + " (" + instrument.exchange + ")";
    }
}
