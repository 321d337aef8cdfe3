/*
 * Holds the settings of one DOM column as a single DomSubcolumnSettings object, built from a
 * numbered preset or copied from another DomSettings. The nested OrderAction enum lists the order
 * operations a click can start, and ClickTrigger describes a mouse button plus modifier keys.
 * DomSubcolumnSettings maps triggers to actions and also holds display flags, alignments, width
 * share and background color. Callers pick the actions for a click through
 * getActionsWithModifiers, and call onTypeChanged when the column's ColumnType changes so that
 * flags which do not fit the new type are cleared. Copy constructors give independent action maps
 * with fresh trigger keys.
 */
package velox.config.beans;

import com.google.gson.annotations.SerializedName;

import java.awt.Color;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import velox.bookmap.ColorManager;
import velox.bookmap.ColumnType;
import velox.gui.colors.Colors;
import velox.opengl.painter.data.Alignment;

public class DomSettings {
    /**
     * Short group labels, stored as the label of each OrderAction; getValuesFor groups actions by
     * this text.
     */
    public static final String BUY = "Buy", SELL = "Sell", RESIZE = "Resize", MOVE = "Move", CANCEL = "Cancel";
    /**
     * Longer descriptions matching the short labels above, stored as each action's bigLabel.
     */
    public static final String BIG_BUY = "Sending a new Buy order", BIG_SELL = "Sending a new Sell order", BIG_RESIZE = "Changing the size of order(s)",
            BIG_MOVE = "Changing the price of order(s)", BIG_CANCEL = "Canceling order(s)";

    /**
     * Each constant carries its toString text, short and long group labels, an action group
     * number, a cursor code and a details text. It also sets exactly one of four flags: placement,
     * size change, price change or cancellation. The constructor's first argument becomes
     * toString, so SEND_BUY_LIMIT prints as Limit and MODIFY_PRICE_ALL prints as All.
     */
    public static enum OrderAction {
        SEND_BUY_AUTO("Mixed", BUY, BIG_BUY, 0, true, false, false, false, "${B}", "Mixed: Buy Stop above Last Trade. Buy limit otherwise"),
        SEND_BUY_LIMIT("Limit", BUY, BIG_BUY, 0, true, false, false, false, "${B}L", ""),
        SEND_BUY_STOP("Stop", BUY, BIG_BUY, 0, true, false, false, false, "${B}S", ""),
        SEND_SELL_AUTO("Mixed", SELL, BIG_SELL, 0, true, false, false, false, "${S}", "Mixed: Buy Stop above Last Trade. Buy limit otherwise"),
        SEND_SELL_LIMIT("Limit", SELL, BIG_SELL, 0, true, false, false, false, "${S}L", ""),
        SEND_SELL_STOP("Stop", SELL, BIG_SELL, 0, true, false, false, false, "${S}S", ""),
        MODIFY_SIZE_SINGLE("Last", RESIZE, BIG_RESIZE, 0, false, true, false, false, "E", "Your latest order at that price level"),
        MODIFY_SIZE_ALL("Mixed", RESIZE, BIG_RESIZE, 0, false, true, false, false, "E\u0347", "Changes the total size and may cancel order(s) if needed"),
        /**
         * Only the two MOVE actions use action group 2; every other constant uses 0.
         */
        MODIFY_PRICE_SINGLE("Last", MOVE, BIG_MOVE, 2, false, false, true, false, "\u2195", "Your latest order at that price level"),
        MODIFY_PRICE_ALL("All", MOVE, BIG_MOVE, 2, false, false, true, false, "\u2195\u0347", "All your orders at that price level"),
        CANCEL_SINGLE("Last", CANCEL, BIG_CANCEL, 0, false, false, false, true, "X", "Your latest order at that price level"),
        CANCEL_ALL("All", CANCEL, BIG_CANCEL, 0, false, false, false, true, "X\u0347", "All your orders at that price level");
        public final String label;
        public final String bigLabel;
        public final String details;
        /**
         * Holds the constructor's orderCode argument, which toString returns instead of the
         * constant name.
         */
        private final String toStringValue;
        private final String cursorActionCode;
        private final int actionGroup;
        private final boolean orderPlacement;
        private final boolean orderSizeModification;
        private final boolean orderPriceModification;
        private final boolean orderCancellation;

        private OrderAction(String orderCode, String label, String bigLabel, int actionGroup, boolean orderPlacement, boolean orderSizeModification,
                boolean orderPriceModification, boolean orderCancellation, String cursorActionCode, String details) {
            this.toStringValue = orderCode;
            this.cursorActionCode = cursorActionCode;
            this.actionGroup = actionGroup;
            this.orderPlacement = orderPlacement;
            this.orderSizeModification = orderSizeModification;
            this.orderPriceModification = orderPriceModification;
            this.orderCancellation = orderCancellation;
            this.label = label;
            this.bigLabel = bigLabel;
            this.details = details;
        }

        @Override
        public String toString() {
            return this.toStringValue;
        }

        public String getCursorActionCode() {
            return this.cursorActionCode;
        }

        public int getActionGroup() {
            return this.actionGroup;
        }

        public boolean isOrderPlacement() {
            return this.orderPlacement;
        }

        public boolean isOrderSizeModification() {
            return this.orderSizeModification;
        }

        public boolean isOrderPriceModification() {
            return this.orderPriceModification;
        }

        public boolean isOrderCancellation() {
            return this.orderCancellation;
        }

        /**
         * Collects every constant whose label equals the given action's label, in declaration
         * order. For CANCEL_SINGLE that gives CANCEL_SINGLE and CANCEL_ALL, and for SEND_BUY_LIMIT
         * it gives the three SEND_BUY constants. The given action is always part of the result,
         * and a null argument fails when type.label is read.
         */
        public static OrderAction[] getValuesFor(OrderAction type) {
            List<OrderAction> result = new ArrayList<>();
            for (OrderAction oa : OrderAction.values()) {
                if (oa.label.equals(type.label)) {
                    result.add(oa);
                }
            }
            return result.toArray(new OrderAction[result.size()]);
        }

        /**
         * @return the details
         */
        public String getDetails() {
            return details;
        }
    }

    /**
     * Describes a click: the button, the Shift, Ctrl and Alt state, whether it fires on release,
     * and whether it targets an icon. The class does not override equals or hashCode, so as a map
     * key each instance is distinct even when all its fields match; isSameAs is the field-by-field
     * comparison.
     */
    static public class ClickTrigger {
        /**
         * Left button unless a constructor or setMouseButton changes it.
         */
        private int mouseButton = MouseEvent.BUTTON1;
        private boolean shiftPressed;
        private boolean controlPressed;
        private boolean altPressed;
        private boolean onRelease;
        private boolean byIcon;

        public ClickTrigger() {}

        public ClickTrigger(int mouseButton, boolean shiftPressed, boolean controlPressed, boolean altPressed) {
            this(mouseButton, shiftPressed, controlPressed, altPressed, false, false);
        }

        public ClickTrigger(int mouseButton, boolean shiftPressed, boolean controlPressed, boolean altPressed, boolean onRelease, boolean byIcon) {
            // Any button other than BUTTON1, including BUTTON2, is stored as BUTTON3.
            this.mouseButton = (mouseButton == MouseEvent.BUTTON1 ? MouseEvent.BUTTON1 : MouseEvent.BUTTON3);
            this.shiftPressed = shiftPressed;
            this.controlPressed = controlPressed;
            this.altPressed = altPressed;
            this.onRelease = onRelease;
            this.byIcon = byIcon;
        }

        public ClickTrigger(ClickTrigger other) {
            // Applies the same normalization on copy, so a BUTTON2 set through setMouseButton
            // becomes BUTTON3 in the copy.
            this.mouseButton = (other.mouseButton == MouseEvent.BUTTON1 ? MouseEvent.BUTTON1 : MouseEvent.BUTTON3);
            this.controlPressed = other.controlPressed;
            this.shiftPressed = other.shiftPressed;
            this.altPressed = other.altPressed;
            this.onRelease = other.onRelease;
            this.byIcon = other.byIcon;
        }

        /**
         * Decodes a packed code, lowest bit first. Bit 0 picks the button (0 gives BUTTON1, 1
         * gives BUTTON3), and the next three bits set Shift, Ctrl and Alt. For 5 (binary 101) the
         * result is BUTTON3 with only Ctrl held. onRelease and byIcon stay false.
         */
        public ClickTrigger(int code) {
            this.setMouseButton((code % 2) + 1 == MouseEvent.BUTTON1 ? MouseEvent.BUTTON1 : MouseEvent.BUTTON3);
            code /= 2;
            this.shiftPressed = ((code % 2) == 1);
            code /= 2;
            this.controlPressed = ((code % 2) == 1);
            code /= 2;
            this.altPressed = ((code % 2) == 1);
            code /= 2;
            // A value left over after the four bits are read means the code was 16 or more, and
            // such codes are rejected.
            if (code != 0) {
                throw new IllegalArgumentException(code + " is above highest possible trigger code");
            }
        }

        public int getMouseButton() {
            return this.mouseButton;
        }

        /**
         * Unlike the constructors, this setter accepts BUTTON2 and stores it unchanged; any other
         * value throws.
         */
        public void setMouseButton(int mouseButton) {
            if ((mouseButton == MouseEvent.BUTTON1) || (mouseButton == MouseEvent.BUTTON2) || (mouseButton == MouseEvent.BUTTON3)) {
            } else {
                throw new IllegalArgumentException("Unknown button code");
            }

            this.mouseButton = mouseButton;
        }

        public boolean isShiftPressed() {
            return this.shiftPressed;
        }

        public void setShiftPressed(boolean shiftPressed) {
            this.shiftPressed = shiftPressed;
        }

        public boolean isControlPressed() {
            return this.controlPressed;
        }

        public void setControlPressed(boolean controlPressed) {
            this.controlPressed = controlPressed;
        }

        public boolean isAltPressed() {
            return this.altPressed;
        }

        public void setAltPressed(boolean altPressed) {
            this.altPressed = altPressed;
        }

        /**
         * Compares button, modifiers and byIcon but not onRelease, so two triggers that differ
         * only in onRelease count as the same. other must be non-null.
         */
        public boolean isSameAs(ClickTrigger other) {
            boolean isSameMouseBtn = (this.mouseButton == other.mouseButton);
            boolean isSameShift = (this.shiftPressed == other.shiftPressed);
            boolean isSameControl = (this.controlPressed == other.controlPressed);
            boolean isSameAlt = (this.altPressed == other.altPressed);
            boolean isSameIconBy = (this.byIcon == other.byIcon);
            return isSameMouseBtn && isSameShift && isSameControl && isSameAlt && isSameIconBy;
        }

        /**
         * @return the onRelease
         */
        public boolean isOnRelease() {
            return onRelease;
        }

        /**
         * @param onRelease the onRelease to set
         */
        public void setOnRelease(boolean onRelease) {
            this.onRelease = onRelease;
        }

        /**
         * @return the byIcon
         */
        public boolean isByIcon() {
            return byIcon;
        }

        /**
         * @param byIcon the byIcon to set
         */
        public void setByIcon(boolean byIcon) {
            this.byIcon = byIcon;
        }
    }

    /**
     * Display and click setup of a DOM column: which order kinds and depth bars or numbers are
     * shown, how bid and ask content is aligned, the column's width share, its background color,
     * and the mapping from click triggers to order actions.
     */
    public static class DomSubcolumnSettings {
        private boolean showBidOrders;

        private boolean showAskOrders;

        private boolean showLimits = true;

        private boolean showStops = true;

        private boolean showCobBidBars;
        private boolean showCobAskBars;
        private boolean showCobBidNumbers;
        private boolean showCobAskNumbers;

        private Alignment bidsAlignment = Alignment.left;
        private Alignment asksAlignment = Alignment.left;

        private boolean coloredBackground = true;
        /**
         * Default share of 0.2; every preset in loadDefaultSettings raises it to 1.0.
         */
        private double widthPart = 0.2;

        /**
         * Keeps insertion order. Keys are ClickTrigger instances matched by identity. The map is
         * handed out directly by getActions, so callers and loadDefaultSettings add entries in
         * place.
         */
        private final Map<ClickTrigger, OrderAction> actions = new LinkedHashMap<>();
        private boolean cancelIconVisible = true;
        private boolean isLastTradeHighlighted;
        /**
         * null means no custom color; getBackgroundColor then uses the theme color.
         */
        private Color backgroundColor;
        private boolean isExtended;

        public DomSubcolumnSettings() {
        }

        /**
         * Trigger keys are copied into new ClickTrigger objects, so the two action maps never
         * share keys, while the enum values are shared. The background color passes through
         * setBackgroundColor again, so a null value stays null.
         */
        public DomSubcolumnSettings(DomSubcolumnSettings other) {
            this.showBidOrders = other.showBidOrders;
            this.showAskOrders = other.showAskOrders;
            this.showLimits = other.showLimits;
            this.showStops = other.showStops;

            this.showCobBidBars = other.showCobBidBars;
            this.showCobAskBars = other.showCobAskBars;
            this.showCobBidNumbers = other.showCobBidNumbers;
            this.showCobAskNumbers = other.showCobAskNumbers;

            this.bidsAlignment = other.bidsAlignment;
            this.asksAlignment = other.asksAlignment;

            this.coloredBackground = other.coloredBackground;
            this.widthPart = other.widthPart;
            for (Map.Entry<ClickTrigger, OrderAction> entry : other.actions.entrySet()) {
                this.actions.put(new ClickTrigger(entry.getKey()), entry.getValue());
            }

            this.cancelIconVisible = other.cancelIconVisible;
            this.isLastTradeHighlighted = other.isLastTradeHighlighted;
            this.setBackgroundColor(other.backgroundColor);
            this.isExtended = other.isExtended;
        }

        public boolean isShowBidOrders() {
            return this.showBidOrders;
        }

        public void setShowBidOrders(boolean showBidOrders) {
            this.showBidOrders = showBidOrders;
        }

        public boolean isShowAskOrders() {
            return this.showAskOrders;
        }

        public void setShowAskOrders(boolean showAskOrders) {
            this.showAskOrders = showAskOrders;
        }

        public boolean isShowLimits() {
            return this.showLimits;
        }

        public void setShowLimits(boolean showLimits) {
            this.showLimits = showLimits;
        }

        public boolean isShowStops() {
            return this.showStops;
        }

        public void setShowStops(boolean showStops) {
            this.showStops = showStops;
        }

        public boolean isShowCobBidBars() {
            return this.showCobBidBars;
        }

        public void setShowCobBidBars(boolean showCobBidBars) {
            this.showCobBidBars = showCobBidBars;
        }

        public boolean isShowCobAskBars() {
            return this.showCobAskBars;
        }

        public void setShowCobAskBars(boolean showCobAskBars) {
            this.showCobAskBars = showCobAskBars;
        }

        public boolean isShowCobBidNumbers() {
            return this.showCobBidNumbers;
        }

        public void setShowCobBidNumbers(boolean showCobBidNumbers) {
            this.showCobBidNumbers = showCobBidNumbers;
        }

        public boolean isShowCobAskNumbers() {
            return this.showCobAskNumbers;
        }

        public void setShowCobAskNumbers(boolean showCobAskNumbers) {
            this.showCobAskNumbers = showCobAskNumbers;
        }

        public Alignment getBidsAlignment() {
            return this.bidsAlignment;
        }

        public void setBidsAlignment(Alignment bidsAlignment) {
            this.bidsAlignment = bidsAlignment;
        }

        public Alignment getAsksAlignment() {
            return this.asksAlignment;
        }

        public void setAsksAlignment(Alignment asksAlignment) {
            this.asksAlignment = asksAlignment;
        }

        public boolean isColoredBackground() {
            return this.coloredBackground;
        }

        public void setColoredBackground(boolean coloredBackground) {
            this.coloredBackground = coloredBackground;
        }

        public double getWidthPart() {
            return this.widthPart;
        }

        public void setWidthPart(double widthPart) {
            this.widthPart = widthPart;
        }

        /**
         * Returns the live map, so changes made through it change these settings.
         */
        public Map<ClickTrigger, OrderAction> getActions() {
            return this.actions;
        }

        /**
         * Returns a new map holding only the actions whose trigger's Alt, Shift and Ctrl state
         * equals the event's extended modifier flags. Button, onRelease and byIcon are not
         * compared here, so the caller still has to match them. For example, a Shift+click keeps
         * only triggers with Shift set and with Alt and Ctrl clear. The result's order is not
         * guaranteed, and changing it leaves the stored map untouched.
         */
        public Map<ClickTrigger, OrderAction> getActionsWithModifiers(MouseEvent mouseEvent) {
            boolean altPressed = (mouseEvent.getModifiersEx() & MouseEvent.ALT_DOWN_MASK) != 0;
            boolean shiftPressed = (mouseEvent.getModifiersEx() & MouseEvent.SHIFT_DOWN_MASK) != 0;
            boolean ctrlPressed = (mouseEvent.getModifiersEx() & MouseEvent.CTRL_DOWN_MASK) != 0;
            return this.getActions().entrySet().stream().filter(e -> e.getKey().isAltPressed() == altPressed).filter(e -> e.getKey().isShiftPressed() == shiftPressed)
                    .filter(e -> e.getKey().isControlPressed() == ctrlPressed).collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
        }

        /**
         * Always false for this class.
         */
        public boolean isRestrictMenuToSubheaders() {
            return false;
        }

        public void setCancelIconVisible(boolean cancelIconVisible) {
            this.cancelIconVisible = cancelIconVisible;
        }

        public boolean isCancelIconVisible() {
            return this.cancelIconVisible;
        }

        public void setLastTradeHighlighted(boolean isLastTradeHighlighted) {
            this.isLastTradeHighlighted = isLastTradeHighlighted;
        }

        public boolean isLastTradeHighlighted() {
            return this.isLastTradeHighlighted;
        }

        /**
         * A null field means no custom color, so each call returns the current
         * bookmap.TABLE_COLUMNS_COLOR from ColorManager.
         */
        public Color getBackgroundColor() {
            return this.backgroundColor == null ? ColorManager.getInstance().getColor("bookmap.TABLE_COLUMNS_COLOR") : this.backgroundColor;
        }

        /**
         * Stores null when ColorManager reports the color as the default for that key, so the
         * column keeps following the theme color instead of holding a fixed copy of it.
         */
        public void setBackgroundColor(Color backgroundColor) {
            this.backgroundColor = ColorManager.isDefaultColor("bookmap.TABLE_COLUMNS_COLOR", backgroundColor) ? null : backgroundColor;
        }

        public boolean isExtended() {
            return this.isExtended;
        }

        public void setExtended(boolean isExtended) {
            this.isExtended = isExtended;
        }

        /**
         * Adjusts the flags to fit the column's new type; types other than the four listed leave
         * everything unchanged. Order flags survive only for DOM_ORDERS and are forced on for
         * DOM_LAST_TRADE. Depth bar and number flags survive only for DOM_MARKET_DEPTH, and last
         * trade highlighting survives only for DOM_PRICE_AXIS. For example, switching to
         * DOM_LAST_TRADE turns bid, ask, limit and stop display on and clears every depth flag and
         * the highlight.
         */
        public void onTypeChanged(ColumnType columnType) {
            switch (columnType) {
                case DOM_MARKET_DEPTH:
                case DOM_ORDERS:
                case DOM_PRICE_AXIS:
                case DOM_LAST_TRADE:
                    boolean isOrders = columnType == ColumnType.DOM_ORDERS;
                    boolean isLastTrade = columnType == ColumnType.DOM_LAST_TRADE;
                    boolean isDepth = columnType == ColumnType.DOM_MARKET_DEPTH;
                    boolean isPriceAxis = columnType == ColumnType.DOM_PRICE_AXIS;

                    // For depth, a side counts when its bars or numbers are on. Each per-flag
                    // value below therefore equals the original flag for DOM_MARKET_DEPTH and is
                    // false for every other type.
                    boolean isAskCob = isDepth && (this.isShowCobAskBars() || this.isShowCobAskNumbers());
                    boolean isBidCob = isDepth && (this.isShowCobBidBars() || this.isShowCobBidNumbers());
                    boolean isBidBarsCob = isBidCob && this.isShowCobBidBars();
                    boolean isAskBarsCob = isAskCob && this.isShowCobAskBars();
                    boolean isBidNumbersCob = isBidCob && this.isShowCobBidNumbers();
                    boolean isAskNumbersCob = isAskCob && this.isShowCobAskNumbers();

                    this.setLastTradeHighlighted(isPriceAxis && this.isLastTradeHighlighted());
                    this.setShowBidOrders((isOrders && this.isShowBidOrders()) || (isLastTrade));
                    this.setShowAskOrders((isOrders && this.isShowAskOrders()) || (isLastTrade));
                    this.setShowLimits((isOrders && this.isShowLimits()) || (isLastTrade));
                    this.setShowStops((isOrders && this.isShowStops()) || (isLastTrade));
                    this.setShowCobBidBars(isBidBarsCob);
                    this.setShowCobAskBars(isAskBarsCob);
                    this.setShowCobBidNumbers(isBidNumbersCob);
                    this.setShowCobAskNumbers(isAskNumbersCob);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Gson reads and writes this field under the JSON name domSubcolumnSettings-v3.
     */
    @SerializedName("domSubcolumnSettings-v3")
    private DomSubcolumnSettings domSubcolumnSettings;

    /**
     * Preset 0 has no case in loadDefaultSettings, so a new instance ends up with preset 1.
     */
    public DomSettings() {
        this.loadDefaultSettings(0);
    }

    /**
     * Deep copy of the subcolumn settings; other and its subcolumn settings must be non-null.
     */
    public DomSettings(DomSettings other) {
        domSubcolumnSettings = new DomSubcolumnSettings(other.domSubcolumnSettings);
    }

    /**
     * Replaces the subcolumn settings with a new object for the given preset and returns this for
     * chaining. Preset 1 shows bid orders, 2 ask orders, 3 bid depth bars and numbers, and 4 a
     * centered price axis. Preset 5 shows ask depth bars and numbers, and 6 keeps the defaults
     * with full width. Any other number falls back to preset 1. Settings a preset does not name
     * keep the DomSubcolumnSettings defaults.
     */
    public DomSettings loadDefaultSettings(int preset) {
        switch (preset) {
            case 1: {
                DomSubcolumnSettings presetBuyOrders = new DomSubcolumnSettings();
                presetBuyOrders.setShowBidOrders(true);
                // The two plain left-click entries are separate ClickTrigger objects, so both stay
                // in the identity-keyed map; the third trigger differs by byIcon.
                presetBuyOrders.actions.put(new ClickTrigger(MouseEvent.BUTTON1, false, false, false), OrderAction.MODIFY_PRICE_SINGLE);
                presetBuyOrders.actions.put(new ClickTrigger(MouseEvent.BUTTON1, false, false, false), OrderAction.MODIFY_SIZE_SINGLE);
                presetBuyOrders.actions.put(new ClickTrigger(MouseEvent.BUTTON1, false, false, false, false, true), OrderAction.CANCEL_SINGLE);
                presetBuyOrders.setWidthPart(1.0);
                this.domSubcolumnSettings = presetBuyOrders;
                break;
            }

            case 2: {
                DomSubcolumnSettings presetSellOrders = new DomSubcolumnSettings();
                presetSellOrders.setShowAskOrders(true);
                presetSellOrders.actions.put(new ClickTrigger(MouseEvent.BUTTON1, false, false, false), OrderAction.MODIFY_PRICE_SINGLE);
                presetSellOrders.actions.put(new ClickTrigger(MouseEvent.BUTTON1, false, false, false), OrderAction.MODIFY_SIZE_SINGLE);
                presetSellOrders.actions.put(new ClickTrigger(MouseEvent.BUTTON1, false, false, false, false, true), OrderAction.CANCEL_SINGLE);
                presetSellOrders.setWidthPart(1.0);
                this.domSubcolumnSettings = presetSellOrders;
                break;
            }

            case 3: {
                DomSubcolumnSettings presetBidSell = new DomSubcolumnSettings();
                presetBidSell.setShowCobBidBars(true);
                presetBidSell.setShowCobBidNumbers(true);
                // A plain left click sends a Mixed buy; Shift plus left click sends a Buy limit.
                presetBidSell.actions.put(new ClickTrigger(MouseEvent.BUTTON1, false, false, false), OrderAction.SEND_BUY_AUTO);
                presetBidSell.actions.put(new ClickTrigger(MouseEvent.BUTTON1, true, false, false), OrderAction.SEND_BUY_LIMIT);
                presetBidSell.setWidthPart(1.0);
                presetBidSell.setBidsAlignment(Alignment.right);
                // Kept as a custom color unless ColorManager treats it as the column default.
                presetBidSell.setBackgroundColor(Colors.DEFAULT_COLOR_BID.darker());
                presetBidSell.setColoredBackground(false);
                this.domSubcolumnSettings = presetBidSell;
                break;
            }

            case 4: {
                DomSubcolumnSettings priceAxis = new DomSubcolumnSettings();
                // Centers both sides.
                priceAxis.bidsAlignment = Alignment.center;
                priceAxis.asksAlignment = Alignment.center;
                priceAxis.setWidthPart(1.0);
                this.domSubcolumnSettings = priceAxis;
                break;
            }

            case 5: {
                DomSubcolumnSettings presetAskSell = new DomSubcolumnSettings();
                presetAskSell.setShowCobAskBars(true);
                presetAskSell.setShowCobAskNumbers(true);
                // Mirrors preset 3 for the sell side: a plain left click sends a Mixed sell, and
                // Shift plus left click sends a Sell limit.
                presetAskSell.actions.put(new ClickTrigger(MouseEvent.BUTTON1, false, false, false), OrderAction.SEND_SELL_AUTO);
                presetAskSell.actions.put(new ClickTrigger(MouseEvent.BUTTON1, true, false, false), OrderAction.SEND_SELL_LIMIT);
                presetAskSell.setWidthPart(1.0);
                presetAskSell.setBackgroundColor(Colors.DEFAULT_COLOR_ASK.darker());
                presetAskSell.setColoredBackground(false);
                this.domSubcolumnSettings = presetAskSell;
                break;
            }

            // Changes only the width from the defaults; no actions and no order or depth flags are
            // set.
            case 6:
                DomSubcolumnSettings presetOrders = new DomSubcolumnSettings();
                presetOrders.setWidthPart(1.0);
                this.domSubcolumnSettings = presetOrders;
                break;
            default:
                // Recurses with 1, which always has a case, so this ends after one step.
                this.loadDefaultSettings(1);
                break;
        }
        return this;
    }

    public DomSubcolumnSettings getDomSubcolumnSettings() {
        return this.domSubcolumnSettings;
    }
}
