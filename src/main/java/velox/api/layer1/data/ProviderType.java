package velox.api.layer1.data;

/**
 * Data and trading platforms. Settings store a type by its programmatic name. The EXTERNAL types
 * are slots for data modules loaded from outside the program, one slot per loaded module.
 */
public enum ProviderType {
    IB("Interactive Brokers", "IB"),
    CQG("CQG", "CQG"),
    RITHMIC("Rithmic", "Rithmic"),
    DELAYED_RITHMIC("Rithmic (delayed)", "Rithmic delayed"),
    IQFEED("IQFeed", "IQFeed"),
    S5("S5", "S5"),
    GAIN("GAIN", "GAIN"),
    TRANSACT("Transact", "Transact"),
    NINJA("NinjaTrader", "NT"),
    XTRADER("X_TRADER", "TT"),
    CEDRO("Cedro", "Cedro"),
    GDAX("GDAX", "GDAX"),
    OKCOIN("OKCoin", "OKCoin"),
    DXFEED("dxFeed", "dxFeed"),
    DXDEMO("dxFeed demo", "dxDemo"),
    DXFEED_CME("dxFeed CME", "dxCME"),
    DXFEED_ICE("dxFeed ICE", "dxICE"),
    DXFEED_INDEXES("dxFeed indexes", "dxIndexes"),
    DXFEED_INDICATORS("dxFeed indicators", "dxIndicators"),
    TPITCH("TPITCH", "TPITCH"),
    NANOTICK("Nanotick", "Nanotick"),
    RANDOM("Random data", "Random"),
    VE("Virtual exchange", "VE"),
    UNKNOWN("Unknown", "Unknown"),
    EXTERNAL_1("External 1", "Ext1"),
    EXTERNAL_2("External 2", "Ext2"),
    EXTERNAL_3("External 3", "Ext3"),
    EXTERNAL_4("External 4", "Ext4");

    private static final ProviderType[] EXTERNAL = {EXTERNAL_1, EXTERNAL_2, EXTERNAL_3, EXTERNAL_4};

    private final String displayName;
    private final String shortName;

    private ProviderType(String displayName, String shortName) {
        this.displayName = displayName;
        this.shortName = shortName;
    }

    /**
     * The stable name settings store; external slots are prefixed with "EXT:".
     */
    public String getProgrammaticName() {
        return isExternal() ? "EXT:" + name() : name();
    }

    /**
     * @throws IllegalArgumentException when no type has this programmatic name
     */
    public static ProviderType valueOfProgrammaticName(String programmaticName) {
        for (ProviderType type : values()) {
            if (type.getProgrammaticName().equals(programmaticName)) {
                return type;
            }
        }
        throw new IllegalArgumentException("Unknown provider type " + programmaticName);
    }

    public String getShortName() {
        return shortName;
    }

    public boolean isExternal() {
        for (ProviderType type : EXTERNAL) {
            if (type == this) {
                return true;
            }
        }
        return false;
    }

    public static int getExternalProvidersCount() {
        return EXTERNAL.length;
    }

    public static ProviderType getExternalByIndex(int index) {
        return EXTERNAL[index];
    }

    /**
     * True for every type a connection can be made to.
     */
    public boolean isLive() {
        return this != UNKNOWN;
    }

    public boolean isCrypto() {
        return this == GDAX || this == OKCOIN;
    }

    public boolean isDxFeed() {
        return this == DXDEMO || isDxFeedLive();
    }

    /**
     * The dxFeed types with a licensed live feed, that is every dxFeed type but the demo.
     */
    public boolean isDxFeedLive() {
        return this == DXFEED || this == DXFEED_CME || this == DXFEED_ICE || isDxFeedIndexesOrIndicators();
    }

    public boolean isDxFeedIndexesOrIndicators() {
        return this == DXFEED_INDEXES || this == DXFEED_INDICATORS;
    }

    @Override
    public String toString() {
        return displayName;
    }
}
