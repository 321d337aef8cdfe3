/*
 * Holds one table column's display settings: its type name, width, which sides and overlays are
 * shown, display mode, alignment, depth limit, colors and title. It also holds nested reset, DOM,
 * cloud-notes and JS settings objects. The type string drives most behavior: it is turned into a
 * ColumnType enum to choose defaults in loadDefaultSettings, to decide which options can be
 * toggled, and to filter the header icons. Several getters replace a null field with a default.
 * Some of them store the replacement and others return a fresh object.
 */
package velox.config.beans;

import java.awt.Color;
import java.util.Set;
import java.util.TreeSet;

import velox.bookmap.Column;
import velox.bookmap.ColorManager;
import velox.bookmap.ColumnType;
import velox.bookmap.SettingsColumn.HeaderIcon;
import velox.opengl.painter.data.Alignment;

public class ColumnSettings {
    /**
     * Default widths chosen in loadDefaultSettings for heatmap, time-and-sales and most other
     * columns.
     */
    private final static transient int HEATMAP_PREFER_COLUMN_WIDTH = 800;
    private final static transient int PREFER_COLUMN_WIDTH = 100;
    private final static transient int TNS_PREFER_COLUMN_WIDTH = 500;

    private String type;
    private int width;
    /**
     * Created here so a new column has reset settings even before loadDefaultSettings runs.
     */
    private ColumnResetSettings columnResetSettings = new ColumnResetSettings();
    private boolean showBid;
    private boolean showAsk;
    private boolean showVwap;
    private boolean showPoc;
    private boolean aggregate;
    private boolean extended;
    private String data;
    private boolean split;
    private boolean inverse;
    private String alignment;
    /**
     * Integer.MAX_VALUE means no depth limit; isDepthLimit and getHeaderIcons test for that exact
     * value.
     */
    private int depthLimit = Integer.MAX_VALUE;
    private CloudNotesSettings cloudNotesSettings;
    /**
     * Untyped and supplied by callers; getHeaderIcons casts it to TradeControlPanelSettings for
     * TCP columns.
     */
    private Object helper;
    private JsColumnSettings jsColumnSettings = new JsColumnSettings();

    private Color pocColor;
    private Color backgroundColor;
    private DomSettings domSettings;
    private String title;

    public ColumnSettings() {
    }

    /**
     * Nested settings objects are rebuilt through their copy constructors, so the copy shares no
     * mutable state with the source. A null source DomSettings becomes a default one, and helper
     * is not carried over.
     */
    public ColumnSettings(ColumnSettings settings) {
        this.type = settings.getType();
        this.columnResetSettings = new ColumnResetSettings(settings.getColumnResetSettings());
        this.width = settings.getWidth();
        this.showBid = settings.isShowBid();
        this.showAsk = settings.isShowAsk();
        this.showVwap = settings.isShowVwap();
        this.aggregate = settings.isAggregate();
        this.extended = settings.isExtended();
        this.data = settings.getData();
        this.split = settings.isSplit();
        this.inverse = settings.isInverse();
        this.alignment = settings.getAlignment();
        this.depthLimit = settings.getDepthLimit();
        this.jsColumnSettings = new JsColumnSettings(settings.getJsColumnSettings());
        this.cloudNotesSettings = new CloudNotesSettings(settings.getCloudNotesSettings());
        this.showPoc = settings.isShowPoc();
        this.pocColor = settings.getPocColor();
        // Going through the setter turns a color equal to the theme default back into null, so the
        // copy keeps following the theme.
        this.setBackgroundColor(settings.getBackgroundColor());
        this.domSettings = settings.domSettings == null ? new DomSettings() : new DomSettings(settings.domSettings);
        this.title = settings.title;
    }

    public String getType() {
        return type;
    }

    /**
     * Enum valueOf needs type to be an exact constant name; any other string throws
     * IllegalArgumentException.
     */
    public ColumnType getTypeAsType() {
        return ColumnType.valueOf(type);
    }

    /**
     * When the type really changes, 0 is added as a reset time on both sides. The nested DOM
     * settings are then told the new type, which runs after the assignment so that getTypeAsType
     * sees the new value.
     */
    public void setType(String type) {
        if (type != null && !type.equals(this.type)) {
            if (columnResetSettings != null) {
                columnResetSettings.setLastManualResetTimeBid(0L);
                columnResetSettings.setLastManualResetTimeAsk(0L);
            }
        }

        this.type = type;

        if (domSettings != null) {
            domSettings.getDomSubcolumnSettings().onTypeChanged(getTypeAsType());
        }
    }

    /**
     * A null field yields a fresh default object that is not stored, so changes made to it are
     * lost.
     */
    public ColumnResetSettings getColumnResetSettings() {
        return this.columnResetSettings == null ? new ColumnResetSettings() : this.columnResetSettings;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public boolean isShowBid() {
        return showBid;
    }

    public void setShowBid(boolean showBid) {
        this.showBid = showBid;
    }

    public boolean isShowAsk() {
        return showAsk;
    }

    public void setShowAsk(boolean showAsk) {
        this.showAsk = showAsk;
    }

    public boolean isShowVwap() {
        return showVwap;
    }

    public void setShowVwap(boolean showVwap) {
        this.showVwap = showVwap;
    }

    public boolean isShowPoc() {
        return showPoc;
    }

    public void setShowPoc(boolean showPoc) {
        this.showPoc = showPoc;
    }

    public boolean isAggregate() {
        return aggregate;
    }

    public void setAggregate(boolean aggregate) {
        this.aggregate = aggregate;
    }

    public boolean isExtended() {
        return extended;
    }

    public void setExtended(boolean extended) {
        this.extended = extended;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public boolean isSplit() {
        return split;
    }

    public void setSplit(boolean split) {
        this.split = split;
    }

    public boolean isInverse() {
        return inverse;
    }

    public void setInverse(boolean inverse) {
        this.inverse = inverse;
    }

    public String getAlignment() {
        return alignment;
    }

    public void setAlignment(String alignment) {
        this.alignment = alignment;
    }

    public int getDepthLimit() {
        return depthLimit;
    }

    public boolean isDepthLimit() {
        return depthLimit != Integer.MAX_VALUE;
    }

    public void setDepthLimit(int depthLimit) {
        this.depthLimit = depthLimit;
    }

    public JsColumnSettings getJsColumnSettings() {
        return jsColumnSettings;
    }

    /**
     * Like getColumnResetSettings, the fresh default is not stored, unlike getDomSettings.
     */
    public CloudNotesSettings getCloudNotesSettings() {
        return this.cloudNotesSettings == null ? new CloudNotesSettings() : this.cloudNotesSettings;
    }

    /**
     * Requires type to be set. Fields a case doesn't assign keep their current values; for example
     * COB leaves showVwap alone. Returns this so calls can be chained.
     */
    public ColumnSettings loadDefaultSettings() {
        columnResetSettings = new ColumnResetSettings();

        switch (ColumnType.valueOf(type)) {
        case HEATMAP:
            width = HEATMAP_PREFER_COLUMN_WIDTH;
            showBid = true;
            showAsk = true;
            data = Column.DisplayMode.bars_and_numbers.name();
            split = false;
            inverse = false;
            alignment = Alignment.left.name();
            break;
        case COB:
            width = PREFER_COLUMN_WIDTH;
            showBid = true;
            showAsk = true;
            aggregate = false;
            extended = false;
            data = Column.DisplayMode.bars_and_numbers.name();
            split = false;
            inverse = false;
            alignment = Alignment.left.name();
            break;
        case TCP:
        case SVP:
        case CVP:
        case STC:
        case CTC:
        case SQC:
        case CQC:
        case CN:
            cloudNotesSettings = new CloudNotesSettings();

            width = PREFER_COLUMN_WIDTH;
            showBid = true;
            showAsk = true;
            showVwap = true;
            showPoc = false;
            data = Column.DisplayMode.bars_and_numbers.name();
            split = true;
            inverse = false;
            alignment = Alignment.left.name();
            break;
        // TNS falls through after setting its width, so it shares the data mode and alignment of
        // the cases below and keeps its other fields.
        case TNS:
            width = TNS_PREFER_COLUMN_WIDTH;
        case DELTA:
        case CLN:
        case JS:
            data = Column.DisplayMode.bars_and_numbers.name();
            alignment = Alignment.left.name();
            break;
        case DOM_LAST_TRADE:
        case DOM_MARKET_DEPTH:
        case DOM_ORDERS:
        case DOM_PRICE_AXIS:
            width = PREFER_COLUMN_WIDTH;
            showBid = true;
            showAsk = true;
            aggregate = false;
            extended = false;
            data = Column.DisplayMode.numbers.name();
            split = false;
            inverse = false;
            alignment = Alignment.left.name();
            break;
        // Reached for any ColumnType constant not listed above, so a new type must get a case here
        // or loadDefaultSettings throws.
        default:
            throw new RuntimeException("Unknown column type: " + type);
        }

        // Runs for every type: the background returns to the theme default and DOM settings are
        // rebuilt.
        backgroundColor = null;
        domSettings = new DomSettings();
        return this;
    }

    /**
     * False for types whose display mode is fixed; any type not listed, including COB and TNS,
     * allows switching.
     */
    public boolean barsNumbersSwitchable() {
        switch (ColumnType.valueOf(type)) {
        case HEATMAP:
        case CN:
        case DOM_LAST_TRADE:
        case DOM_MARKET_DEPTH:
        case DOM_ORDERS:
        case DOM_PRICE_AXIS:
        case DELTA:
            return false;
        default:
            return true;
        }
    }

    public boolean showVwapSwitchable() {
        switch (ColumnType.valueOf(type)) {
        case SVP:
        case CVP:
        case STC:
        case CTC:
        case SQC:
        case CQC:
            return true;
        default:
            return false;
        }
    }

    public boolean extendedSwitchable() {
        switch (ColumnType.valueOf(type)) {
        case COB:
            return true;
        default:
            return false;
        }
    }

    public boolean isSplitSwitchable() {
        return !ColumnType.valueOf(type).isSplitFixed();
    }

    /**
     * Starts from every icon the column type can show, then removes those whose feature is off.
     * TCP columns are checked only for hidden panels, and heatmap columns keep the full set. The
     * TreeSet keeps icons in their natural order.
     */
    public Set<HeaderIcon> getHeaderIcons() {
        Set<HeaderIcon> ret = new TreeSet<>();
        ColumnType columnType = ColumnType.valueOf(getType());
        ret.addAll(columnType.getHeaderIconTypes());

        if (ColumnType.valueOf(getType()).equals(ColumnType.TCP)) {
            // the hidden panels icon is shown only while the panels are hidden
            TradeControlPanelSettings tcpSettings = (TradeControlPanelSettings) helper;
            // With no helper set, the icon stays in the set.
            if (tcpSettings != null && !tcpSettings.isHiddenPanels()) {
                ret.remove(HeaderIcon.HIDDEN_PANELS);
            }
        } else {
            if (!columnType.equals(ColumnType.HEATMAP)) {
                boolean depthEnabled = getDepthLimit() != Integer.MAX_VALUE;
                // Reads the field directly, not through getColumnResetSettings, so it needs a
                // non-null columnResetSettings. Either conditional or scheduled reset being on
                // keeps the icon.
                boolean scheduleResetEnabled = columnResetSettings.isResetConditionalEnabled() || columnResetSettings.isTurnedOn();
                boolean doubleClickResetEnabled = columnResetSettings.isResetOnDoubleClick();
                boolean pocEnabled = columnType.supportsPoc() && isShowPoc();

                if (!doubleClickResetEnabled) {
                    ret.remove(HeaderIcon.RESET_ON_DOUBLE_CLICK);
                }

                if (!scheduleResetEnabled) {
                    ret.remove(HeaderIcon.SCHEDULE_RESET);
                }

                if (!depthEnabled) {
                    ret.remove(HeaderIcon.DEPTH_LIMIT);
                }

                if (!pocEnabled) {
                    ret.remove(HeaderIcon.POC);
                }
            }
        }

        return ret;
    }

    public void setColumnIconsHelper(Object helper) {
        this.helper = helper;
    }

    public Object getColumnIconsHelper() {
        return helper;
    }

    @Override
    public String toString() {
        return "ColumnSettings [type=" + type + ", width=" + width + "]";
    }

    public void setPocColor(Color color) {
        this.pocColor = color;
    }

    /**
     * Null falls back to yellow without storing it.
     */
    public Color getPocColor() {
        return this.pocColor == null ? Color.YELLOW : this.pocColor;
    }

    /**
     * Null means the theme's table-column color, looked up on each call so that theme changes take
     * effect.
     */
    public Color getBackgroundColor() {
        return this.backgroundColor == null ? ColorManager.getInstance().getColor("bookmap.TABLE_COLUMNS_COLOR") : this.backgroundColor;
    }

    public void setBackgroundColor(Color color) {
        this.backgroundColor = ColorManager.isDefaultColor("bookmap.TABLE_COLUMNS_COLOR", color) ? null : color;
    }

    /**
     * Unlike the other null fallbacks, the new DomSettings is stored, so later changes to it
     * persist.
     */
    public DomSettings getDomSettings() {
        if (this.domSettings == null) {
            this.domSettings = new DomSettings();
        }
        return this.domSettings;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        // A null title falls back to the type's default title, so getTitle requires a valid type.
        return title == null ? getTypeAsType().getDefaultTitle() : title;
    }
}
