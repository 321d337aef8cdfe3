package velox.bookmap;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

import velox.bookmap.SettingsColumn.HeaderIcon;

/**
 * Kinds of chart columns. Settings keep a column's kind by its name. The session accumulated
 * counters and their chart range accumulated twins are each other's alternate type.
 */
public enum ColumnType {
    HEATMAP("Heatmap", "Heatmap"),
    COB("Current order book", "COB"),
    SVP("Volume (session accumulated)", "Volume"),
    CVP("Volume (chart range accumulated)", "Volume"),
    STC("Trades counter (session accumulated)", "Trades"),
    CTC("Trades counter (chart range accumulated)", "Trades"),
    SQC("Quotes counter (session accumulated)", "Quotes"),
    CQC("Quotes counter (chart range accumulated)", "Quotes"),
    DELTA("Quotes delta", "Quotes delta"),
    TNS("Time and sales", "Time and sales"),
    CN("Custom notes", "Notes"),
    JS("Expert notes", "Expert notes"),
    CLN("Cloud notes", "Cloud notes"),
    TCP("Trade control panel", "Trading"),
    DOM_ORDERS("DoM orders", "Orders"),
    DOM_MARKET_DEPTH("DoM market depth", "Depth"),
    DOM_LAST_TRADE("DoM last trade", "Last trade"),
    DOM_PRICE_AXIS("DoM price axis", "Price");

    private final String displayName;
    private final String defaultTitle;

    ColumnType(String displayName, String defaultTitle) {
        this.displayName = displayName;
        this.defaultTitle = defaultTitle;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getDefaultTitle() {
        return defaultTitle;
    }

    /**
     * The name of the type shown as displayName.
     */
    public static String fromDisplayName(String displayName) {
        for (ColumnType type : values()) {
            if (type.displayName.equals(displayName)) {
                return type.name();
            }
        }
        throw new IllegalArgumentException("No column type shown as " + displayName);
    }

    /**
     * The same counter accumulated the other way, or null for types that accumulate nothing.
     */
    public ColumnType getAlternateType() {
        switch (this) {
        case SVP:
            return CVP;
        case CVP:
            return SVP;
        case STC:
            return CTC;
        case CTC:
            return STC;
        case SQC:
            return CQC;
        case CQC:
            return SQC;
        default:
            return null;
        }
    }

    /**
     * Whether the column accumulates its counter over a span, either the session or the chart range.
     */
    public boolean supportsAccumulation() {
        return getAlternateType() != null;
    }

    /**
     * Whether the column accumulates over the session, so its resets are kept with the session.
     */
    public boolean isSessionAccumulated() {
        return this == SVP || this == STC || this == SQC;
    }

    public boolean isDom() {
        return this == DOM_ORDERS || this == DOM_MARKET_DEPTH || this == DOM_LAST_TRADE || this == DOM_PRICE_AXIS;
    }

    /**
     * Whether the column can sum the book's levels instead of showing each one (the COB column).
     */
    public boolean supportsAggregate() {
        return this == COB;
    }

    /**
     * Columns that show and act on the user's orders.
     */
    public boolean isOrdersRelated() {
        return this == DOM_ORDERS;
    }

    /**
     * Whether the column shows a point of control (the level with the most volume).
     */
    public boolean supportsPoc() {
        return this == SVP || this == CVP;
    }

    /**
     * Whether bid and ask can not be split into separate halves of the column.
     */
    public boolean isSplitFixed() {
        return getAlternateType() == null && this != COB;
    }

    /**
     * The header icons a column of this type can show; the column's settings drop those whose
     * feature is off.
     */
    public Set<HeaderIcon> getHeaderIconTypes() {
        if (this == TCP) {
            return EnumSet.of(HeaderIcon.HIDDEN_PANELS);
        } else if (this == COB) {
            return EnumSet.of(HeaderIcon.DEPTH_LIMIT);
        } else if (getAlternateType() != null || this == DELTA) {
            return EnumSet.of(HeaderIcon.DEPTH_LIMIT, HeaderIcon.RESET_ON_DOUBLE_CLICK, HeaderIcon.SCHEDULE_RESET,
                    HeaderIcon.POC);
        }
        return Collections.emptySet();
    }
}
