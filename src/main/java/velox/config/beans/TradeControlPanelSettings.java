/*
 * Holds the saved state of a trade control panel: visibility, column placement and width, target
 * instrument, order option toggles and spinner values, six preset order sizes with their sizing
 * scheme, the P&L unit, and per-block panel visibility lists. The default constructor always runs
 * setDefaults, and the copy constructor does so only when its source is null. setDefaults fills
 * the order sizes from the chosen SizesType's six-entry table. Gson annotations write the current
 * key names but still read older spellings. Order sizes are read and written one slot at a time
 * under a lock on the array, and an out-of-range slot gives a fallback instead of an exception.
 */
package velox.config.beans;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class TradeControlPanelSettings {

    /**
     * Marker that setDefaults stores in tradeControlPanelColumnIndex, meaning no column has been
     * assigned yet.
     */
    public static final int NOT_INITIALIZED = -1;

    /**
     * Fixed number of order-size slots: orderSizes is created at this length, setDefaultOrderSizes
     * copies exactly this many entries, and SizesType checks every default table against it when
     * the enum loads.
     */
    private static final int ORDER_SIZES_COUNT = 6;

    /**
     * Boxed so it can be null; setDefaults never sets it, so a freshly built object has no version
     * until setVersion or deserialization supplies one.
     */
    private Integer version;

    private boolean isTradeControlPanelShown;

    private TradingSettings.TradingMode pinnedTradingMode;

    private int tradeControlPanelColumnIndex;

    private int tradeControlPanelWidth;

    private boolean isWidthWithScrollbar;

    private String combobTargetInstrument;

    private boolean isTglBtnCrossInstrumentTradingSelected;
    private int indCombobRoundCrossOrder;
    private boolean isCbResetOrderSizeSelected;
    private boolean isCbBracketsSelected;
    /**
     * Gson writes the key isCbTpSelected and, when reading, also accepts isCbTPSelected; the other
     * fields with alternate names below follow the same scheme.
     */
    @SerializedName(value = "isCbTpSelected", alternate = {"isCbTPSelected"})
    private boolean isCbTpSelected;
    @SerializedName(value = "isCbSlSelected", alternate = {"isCbSLSelected"})
    private boolean isCbSlSelected;
    private boolean isCbTsSelected;
    private int valSpinnerStopOrderOffset;
    private int indCombobOrderDuration;
    private int indCombobStopOrderDuration;
    private int indCombobStopOrderType;
    @SerializedName(value = "valSpinnerSl", alternate = {"valSpinnerSL"})
    private int valSpinnerSl;
    @SerializedName(value = "valSpinnerTp", alternate = {"valSpinnerTP"})
    private int valSpinnerTp;
    @SerializedName(value = "isCbOcoSelected", alternate = {"isCbOCOSelected"})
    private boolean isCbOcoSelected;
    @SerializedName(value = "isCbOsoSelected", alternate = {"isCbOSOSelected"})
    private boolean isCbOsoSelected;
    @SerializedName(value = "valSpinnerTs", alternate = {"valSpinnerTS"})
    private int valSpinnerTs;
    /**
     * Six preset order sizes indexed from 0, filled from the active SizesType by
     * setDefaultOrderSizes; the array itself is the monitor that getOrderSize and setOrderSizes
     * lock on.
     */
    private int[] orderSizes;

    private SizesType sizesType;

    /**
     * Defaults to 1; this class only stores and returns it and never applies it to orderSizes.
     */
    private double sizesTypeMultiplier;

    private ArrayList<BlockPanelState> blockPanelsStateList;
    private ArrayList<InfoBlockPanelState> infoBlockStateList;

    private boolean hiddenPanels;

    /**
     * Set to CURRENCY both here and in setDefaults, so every construction path that does not copy
     * a source starts with CURRENCY.
     */
    private PnlType pnlType = PnlType.CURRENCY;

    public TradeControlPanelSettings() {
        setDefaults();
    }

    /**
     * Copies every field from the given settings, or applies defaults when it is null. Fields are
     * assigned directly, so the orderSizes array and both panel-state lists are shared with the
     * source, not duplicated: setOrderSizes on the copy, or adding to its lists, also changes the
     * source.
     */
    public TradeControlPanelSettings(TradeControlPanelSettings tradeControlPanelSettings) {
        if (tradeControlPanelSettings == null) {
            setDefaults();
        } else {
            version = tradeControlPanelSettings.version;
            combobTargetInstrument = tradeControlPanelSettings.combobTargetInstrument;
            isTglBtnCrossInstrumentTradingSelected = tradeControlPanelSettings.isTglBtnCrossInstrumentTradingSelected;
            indCombobRoundCrossOrder = tradeControlPanelSettings.indCombobRoundCrossOrder;
            isTradeControlPanelShown = tradeControlPanelSettings.isTradeControlPanelShown;
            pinnedTradingMode = tradeControlPanelSettings.pinnedTradingMode;
            tradeControlPanelColumnIndex = tradeControlPanelSettings.tradeControlPanelColumnIndex;
            tradeControlPanelWidth = tradeControlPanelSettings.tradeControlPanelWidth;
            isWidthWithScrollbar = tradeControlPanelSettings.isWidthWithScrollbar;
            valSpinnerStopOrderOffset = tradeControlPanelSettings.valSpinnerStopOrderOffset;
            indCombobOrderDuration = tradeControlPanelSettings.indCombobOrderDuration;
            indCombobStopOrderDuration = tradeControlPanelSettings.indCombobStopOrderDuration;
            indCombobStopOrderType = tradeControlPanelSettings.indCombobStopOrderType;
            isCbResetOrderSizeSelected = tradeControlPanelSettings.isCbResetOrderSizeSelected;
            isCbBracketsSelected = tradeControlPanelSettings.isCbBracketsSelected;
            isCbTpSelected = tradeControlPanelSettings.isCbTpSelected;
            isCbSlSelected = tradeControlPanelSettings.isCbSlSelected;
            isCbTsSelected = tradeControlPanelSettings.isCbTsSelected;
            valSpinnerSl = tradeControlPanelSettings.valSpinnerSl;
            valSpinnerTp = tradeControlPanelSettings.valSpinnerTp;
            isCbOcoSelected = tradeControlPanelSettings.isCbOcoSelected;
            isCbOsoSelected = tradeControlPanelSettings.isCbOsoSelected;
            valSpinnerTs = tradeControlPanelSettings.valSpinnerTs;
            orderSizes = tradeControlPanelSettings.orderSizes;
            sizesType = tradeControlPanelSettings.sizesType;
            sizesTypeMultiplier = tradeControlPanelSettings.sizesTypeMultiplier;
            blockPanelsStateList = tradeControlPanelSettings.blockPanelsStateList;
            infoBlockStateList = tradeControlPanelSettings.infoBlockStateList;
            pnlType = tradeControlPanelSettings.pnlType;
            hiddenPanels = tradeControlPanelSettings.hiddenPanels;
        }
    }

    /**
     * Resets every field except version. The order of steps matters: orderSizes must be allocated
     * before setDefaultOrderSizes runs, because that method copies into the existing array instead
     * of creating one. Both state lists are replaced with new empty lists, so lists handed out
     * earlier by the getters are no longer linked to this object.
     */
    public void setDefaults() {
        combobTargetInstrument = "<NONE>";
        isTglBtnCrossInstrumentTradingSelected = false;
        indCombobRoundCrossOrder = 0;

        this.isTradeControlPanelShown = false;
        pinnedTradingMode = TradingSettings.TradingMode.OFF;
        this.tradeControlPanelColumnIndex = NOT_INITIALIZED;
        this.tradeControlPanelWidth = 160;

        this.indCombobOrderDuration = 0;
        this.indCombobStopOrderDuration = 0;
        this.indCombobStopOrderType = 0;

        this.valSpinnerStopOrderOffset = 0;

        this.valSpinnerSl = 4;
        this.valSpinnerTp = 6;

        this.isCbBracketsSelected = false;
        this.isCbTpSelected = false;
        this.isCbSlSelected = false;
        this.isCbTsSelected = false;
        this.isCbResetOrderSizeSelected = false;
        this.isCbOsoSelected = false;
        this.isCbOcoSelected = false;

        this.valSpinnerTs = 1;

        this.orderSizes = new int[ORDER_SIZES_COUNT];

        this.sizesType = SizesType.FUTURES;
        this.sizesTypeMultiplier = 1;

        // Fills the six slots from FUTURES, giving 1, 5, 10, 20, 50, 100.
        setDefaultOrderSizes(sizesType);
        this.pnlType = PnlType.CURRENCY;

        blockPanelsStateList = new ArrayList<>();
        infoBlockStateList = new ArrayList<>();
    }

    /**
     * Switches the sizing scheme and overwrites all six slots with that scheme's defaults; for
     * EQUITIES the array becomes 1, 10, 100, 500, 1000, 5000. Copying into orderSizes, instead of
     * assigning the enum's array, keeps later setOrderSizes edits out of the shared default table.
     * It needs a non-null scheme and a non-null orderSizes of at least six entries, or
     * System.arraycopy throws.
     */
    public void setDefaultOrderSizes(SizesType currentSizesType) {
        this.sizesType = currentSizesType;
        System.arraycopy(this.sizesType.defaultSizes, 0, orderSizes, 0, ORDER_SIZES_COUNT);
    }

    public Integer getVersion() {
        return version;
    }

    public void setVersion(Integer version) {
        this.version = version;
    }

    public String getCombobTargetInstrument() {
        return combobTargetInstrument;
    }

    public void setCombobTargetInstrument(String combobTargetInstrument) {
        this.combobTargetInstrument = combobTargetInstrument;
    }

    public boolean isTglBtnCrossInstrumentTradingSelected() {
        return isTglBtnCrossInstrumentTradingSelected;
    }

    public void setTglBtnCrossInstrumentTradingSelected(boolean tglBtnCrossInstrumentTradingSelected) {
        isTglBtnCrossInstrumentTradingSelected = tglBtnCrossInstrumentTradingSelected;
    }

    public int getIndCombobRoundCrossOrder() {
        return indCombobRoundCrossOrder;
    }

    public void setIndCombobRoundCrossOrder(int indCombobRoundCrossOrder) {
        this.indCombobRoundCrossOrder = indCombobRoundCrossOrder;
    }

    public boolean isTradeControlPanelShown() {
        return isTradeControlPanelShown;
    }

    public void setTradeControlPanelShown(boolean tradePanelTabShown) {
        isTradeControlPanelShown = tradePanelTabShown;
    }

    public TradingSettings.TradingMode getPinnedTradingMode() {
        return pinnedTradingMode;
    }

    public void setPinnedTradingMode(TradingSettings.TradingMode pinnedTradingMode) {
        this.pinnedTradingMode = pinnedTradingMode;
    }

    public int getTradeControlPanelColumnIndex() {
        return tradeControlPanelColumnIndex;
    }

    public void setTradeControlPanelColumnIndex(int tradeControlPanelColumnIndex) {
        this.tradeControlPanelColumnIndex = tradeControlPanelColumnIndex;
    }

    public int getTradeControlPanelWidth() {
        return tradeControlPanelWidth;
    }

    public void setTradeControlPanelWidth(int tradePanelWidth) {
        this.tradeControlPanelWidth = tradePanelWidth;
    }

    public boolean isWidthWithScrollbar() {
        return isWidthWithScrollbar;
    }

    public void setWidthWithScrollbar(boolean widthWithScrollbar) {
        isWidthWithScrollbar = widthWithScrollbar;
    }

    public int getValSpinnerStopOrderOffset() {
        return valSpinnerStopOrderOffset;
    }

    public void setValSpinnerStopOrderOffset(int valSpinnerStopOrderOffset) {
        this.valSpinnerStopOrderOffset = valSpinnerStopOrderOffset;
    }

    public int getIndCombobOrderDuration() {
        return indCombobOrderDuration;
    }

    public void setIndCombobOrderDuration(int indCombobTimeInForce) {
        this.indCombobOrderDuration = indCombobTimeInForce;
    }

    public int getIndCombobStopOrderDuration() {
        return indCombobStopOrderDuration;
    }

    public void setIndCombobStopOrderDuration(int indCombobStopOrderDuration) {
        this.indCombobStopOrderDuration = indCombobStopOrderDuration;
    }

    public int getIndCombobStopOrderType() {
        return indCombobStopOrderType;
    }

    public void setIndCombobStopOrderType(int indCombobStopOrderType) {
        this.indCombobStopOrderType = indCombobStopOrderType;
    }

    public boolean isCbResetOrderSizeSelected() {
        return isCbResetOrderSizeSelected;
    }

    public void setCbResetOrderSizeSelected(boolean cbResetOrderSizeSelected) {
        isCbResetOrderSizeSelected = cbResetOrderSizeSelected;
    }

    public boolean isCbBracketsSelected() {
        return isCbBracketsSelected;
    }

    public void setCbBracketsSelected(boolean cbBracketsSelected) {
        isCbBracketsSelected = cbBracketsSelected;
    }

    public boolean isCbTpSelected() {
        return isCbTpSelected;
    }

    public void setCbTpSelected(boolean cbTpSelected) {
        isCbTpSelected = cbTpSelected;
    }

    public boolean isCbSlSelected() {
        return isCbSlSelected;
    }

    public void setCbSlSelected(boolean cbSlSelected) {
        isCbSlSelected = cbSlSelected;
    }

    public boolean isCbTsSelected() {
        return isCbTsSelected;
    }

    public void setCbTsSelected(boolean cbTsSelected) {
        isCbTsSelected = cbTsSelected;
    }

    public int getValSpinnerSl() {
        return valSpinnerSl;
    }

    public void setValSpinnerSl(int valSpinnerSl) {
        this.valSpinnerSl = valSpinnerSl;
    }

    public int getValSpinnerTp() {
        return valSpinnerTp;
    }

    public void setValSpinnerTp(int valSpinnerTp) {
        this.valSpinnerTp = valSpinnerTp;
    }

    public boolean isCbOcoSelected() {
        return isCbOcoSelected;
    }

    public void setCbOcoSelected(boolean cbOcoSelected) {
        isCbOcoSelected = cbOcoSelected;
    }

    public boolean isCbOsoSelected() {
        return isCbOsoSelected;
    }

    public void setCbOsoSelected(boolean cbOsoSelected) {
        isCbOsoSelected = cbOsoSelected;
    }

    public int getValSpinnerTs() {
        return valSpinnerTs;
    }

    public void setValSpinnerTs(int valSpinnerTs) {
        this.valSpinnerTs = valSpinnerTs;
    }

    /**
     * Returns the live list, not a copy; there is no setter, so the list is changed in place
     * through this reference.
     */
    public ArrayList<BlockPanelState> getBlockPanelsStateList() {
        return blockPanelsStateList;
    }

    public ArrayList<InfoBlockPanelState> getInfoBlockStateList() {
        return infoBlockStateList;
    }

    /**
     * Returns the size in slot i, or 1 when the array is null or i is outside its bounds (0 to 5
     * for the default six-slot array); for example getOrderSize(6) and getOrderSize(-1) both give
     * 1. The read is synchronized on the array, the same lock setOrderSizes takes.
     */
    public int getOrderSize(int i) {
        if (orderSizes != null) {
            synchronized (orderSizes) {
                try {
                    return orderSizes[i];
                } catch (ArrayIndexOutOfBoundsException ex) {
                    return 1;
                }
            }
        }
        return 1;
    }

    /**
     * Stores value in slot i under the same lock as getOrderSize; an out-of-range index or a null
     * array changes nothing and raises no error, so a later getOrderSize on that index still
     * returns 1.
     */
    public void setOrderSizes(int i, int value) {
        if (orderSizes != null) {
            synchronized (orderSizes) {
                try {
                    orderSizes[i] = value;
                } catch (ArrayIndexOutOfBoundsException ignore) {
                }
            }
        }
    }

    public SizesType getSizesType() {
        return sizesType;
    }

    public double getSizesTypeMultiplier() {
        return sizesTypeMultiplier;
    }

    public void setSizesTypeMultiplier(double sizesTypeMultiplier) {
        this.sizesTypeMultiplier = sizesTypeMultiplier;
    }

    /**
     * Named presets of six default order sizes; DYNAMIC carries the same table as FUTURES. The
     * tables are public arrays whose contents can be changed, so writing into one would alter the
     * defaults for every later setDefaultOrderSizes call with that scheme.
     */
    public enum SizesType {
        FUTURES(new int[]{1, 5, 10, 20, 50, 100}),
        EQUITIES(new int[]{1, 10, 100, 500, 1000, 5000}),
        SIZE_MULT_100(new int[]{100, 500, 1000, 2000, 5000, 10000}),
        DYNAMIC(new int[]{1, 5, 10, 20, 50, 100});

        public final int[] defaultSizes;

        static {
            //noinspection ForLoopReplaceableByForEach
            SizesType[] values = values();
            // Runs once when the enum loads, after all constants are built, and checks that each
            // table has exactly ORDER_SIZES_COUNT entries; a wrong length makes class
            // initialization fail, so a bad table shows up on first use of the enum rather than as
            // a short copy later.
            for (int i = 0, valuesLength = values.length; i < valuesLength; i++) {
                if (values[i].defaultSizes.length != ORDER_SIZES_COUNT) {
                    throw new AssertionError("length invalid");
                }
            }
        }

        SizesType(int[] defaultSizes) {
            this.defaultSizes = defaultSizes;
        }

        /**
         * Returns 10,000 for any instrument name ending in _BTC and 1 for all others; for example
         * ABC_BTC gives 10000 and ABC_USD gives 1. The suffix match is case-sensitive, and a null
         * name throws.
         */
        public static double getExpectedBaseUnitValue(String targetInstrument) {
            if (targetInstrument.endsWith("_BTC")) {
                return 10_000;
            }
            return 1;
        }
    }

    public PnlType getPnlType() {
        return pnlType;
    }

    public void setPnlType(PnlType pnlType) {
        this.pnlType = pnlType;
    }

    public enum PnlType {
        CURRENCY,
        TICKS,
        POINTS
    }

    /**
     * Saved layout of one block panel, keyed by tag: visibility, a weight and a vertical position.
     * The public no-argument constructor gives Gson a constructor to use when reading.
     */
    public static class BlockPanelState {
        String tag;
        boolean isVisible;
        double weight;
        /**
         * Written as valueY; the older key y is still accepted when reading.
         */
        @SerializedName(value = "valueY", alternate = {"y"})
        int valueY;

        public BlockPanelState() {
        }

        public BlockPanelState(String tag, boolean isVisible, double weight, int valueY) {
            this.tag = tag;
            this.isVisible = isVisible;
            this.weight = weight;
            this.valueY = valueY;
        }

        public boolean isVisible() {
            return isVisible;
        }

        public void setVisible(boolean visible) {
            isVisible = visible;
        }

        public double getWeight() {
            return weight;
        }

        public void setWeight(double weight) {
            this.weight = weight;
        }

        public String getTag() {
            return tag;
        }

        public void setTag(String tag) {
            this.tag = tag;
        }

        public int getValueY() {
            return valueY;
        }

        public void setValueY(int valueY) {
            this.valueY = valueY;
        }
    }

    /**
     * Saved visibility of one info block, identified by name.
     */
    public static class InfoBlockPanelState {
        boolean isVisible;
        String name;

        /**
         * Callable only from the enclosing class or reflectively, as Gson can do when reading
         * saved settings.
         */
        private InfoBlockPanelState() {
        }

        public InfoBlockPanelState(String name, boolean isVisible) {
            this.isVisible = isVisible;
            this.name = name;
        }

        public boolean isVisible() {
            return isVisible;
        }

        public void setVisible(boolean visible) {
            isVisible = visible;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }
    }

    public void setHiddenPanels(boolean hiddenPanels) {
        this.hiddenPanels = hiddenPanels;
    }

    public boolean isHiddenPanels() {
        return hiddenPanels;
    }
}
