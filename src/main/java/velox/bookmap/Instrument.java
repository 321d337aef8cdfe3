package velox.bookmap;

/**
 * An instrument offered in the instrument dialog: its symbol, exchange and type, and the base
 * name (the symbol without contract details) the dialog groups instruments under.
 */
public class Instrument {
    public final String symbol;
    public final String exchange;
    public final String type;
    public final String baseName;

    public Instrument(String symbol, String exchange, String type, String baseName) {
        this.symbol = symbol;
        this.exchange = exchange;
        this.type = type;
        this.baseName = baseName;
    }

    /**
     * The text the dialog's filter is matched against.
     */
    public String searchText() {
        return baseName + " " + symbol + " " + exchange + " " + type;
    }
}
