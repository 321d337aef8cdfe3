/*
 * Holds the per-chart settings of one instrument as a mutable bean: symbol, visibility, window
 * placement, one nested settings object per chart feature, strategy entries keyed by name,
 * time-and-sales panels, and the ordered lists of attached and detached columns. Both constructors
 * start from loadDefaultSettings. The copy constructor then replaces most fields with new objects
 * built from another instance through their copy constructors. Getters hand out the live nested
 * objects and lists. reattachDetachedColumns moves detached columns back into the main column list
 * at their preferred positions.
 */
package velox.config.beans;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import velox.bookmap.Column;
import velox.bookmap.ColumnType;
import velox.bookmap.FieldMarker;
import velox.bookmap.SettingsFieldOnly;
import velox.config.beans.studies.StudiesSettings;
import velox.opengl.painter.data.Alignment;

public class ChartSettings {

    @SettingsFieldOnly
    private Integer version;
    private String symbol;
    private String alias;
    @FieldMarker
    private boolean visible;
    @FieldMarker
    private CustomNotes customNotes;

    private Map<String, StrategySettingsEntry> strategiesSettings;

    private WindowPosition windowPosition;
    /**
     * Set here and not in loadDefaultSettings, so a later reset keeps the current value while a
     * new instance starts with true.
     */
    private boolean isInMainWindow = true;

    private TimelineSettings timeLine;
    private StudiesSettings studies;
    private TimeSlicesSettings timeSlices;
    private AutoContrastSettings autoContrast;
    private CustomNoteSettings customNoteSettings;
    private TradingSettings trading;
    private TradeControlPanelSettings tradeControlPanelSettings;

    private List<TimeAndSalePanelSettings> timeAndSaleSettingsList;

    private TradeStatusPanelSettings tradeStatusPanelSettings;
    private GlTableAndChartHolderSettings glTableAndChartHolderSettings;
    private BookmapBottomPanelSettings bookmapBottomPanelSettings;
    private BookMapGlTableSettings bookMapGlTableSettings;
    private DepthSettings depthSettings;
    private SessionStartSettings sessionStartSettings;
    private ToolbarSettings toolbarSettings;

    private CloudNotesSuggestionsSettings cloudNotesSuggestionsSettings;

    /**
     * Order matters, because reattachDetachedColumns inserts into this list by index. As a
     * CopyOnWriteArrayList, its iterators work on a snapshot and do not throw
     * ConcurrentModificationException if the list changes during iteration.
     */
    private List<ColumnSettings> columns;

    /**
     * Columns taken out of the columns list. Each entry keeps its column settings and the
     * preferred index that reattachDetachedColumns uses to put it back.
     */
    private List<DetachedColumnSettings> detachedColumns;

    /**
     * Starts fully populated with defaults, including one heatmap column and two COB columns.
     */
    public ChartSettings() {
        loadDefaultSettings();
    }

    public ChartSettings(ChartSettings other, boolean isForSaving) {
        // Runs first so that any field not assigned below still holds a default instead of null;
        // the default column lists it builds are replaced further down.
        loadDefaultSettings();
        this.version = other.getVersion();
        this.symbol = other.getSymbol();

        // Visibility and custom notes are copied only for saving; otherwise the copy keeps the
        // defaults, which are invisible and a new CustomNotes.
        if(isForSaving) {
            this.visible = other.isVisible();
            this.customNotes = new CustomNotes(other.getCustomNotes());
        }

        this.windowPosition = new WindowPosition(other.windowPosition);
        this.isInMainWindow = other.isInMainWindow;

        this.studies = new StudiesSettings(other.getStudies());
        this.timeLine = new TimelineSettings(other.getTimeLine());
	    this.timeSlices = new TimeSlicesSettings(other.getTimeSlices());
        this.autoContrast = new AutoContrastSettings(other.getAutoContrast());
        this.customNoteSettings = new CustomNoteSettings(other.getCustomNoteSettings());

        this.trading = new TradingSettings(other.getTrading());
        this.tradeControlPanelSettings = new TradeControlPanelSettings(other.getTradeControlPanelSettings());
        this.tradeStatusPanelSettings = new TradeStatusPanelSettings(other.getTradeStatusPanelSettings());
        this.glTableAndChartHolderSettings = new GlTableAndChartHolderSettings(other.getGlTableAndChartHolderSettings());
        this.bookmapBottomPanelSettings = new BookmapBottomPanelSettings(other.getBookmapBottomPanelSettings());
        this.bookMapGlTableSettings = new BookMapGlTableSettings(other.getBookMapGlTableSettings());
        this.cloudNotesSuggestionsSettings = new CloudNotesSuggestionsSettings(other.getCloudNotesSuggestionsSettings());

        this.depthSettings = new DepthSettings(other.getDepthSettings());
        this.sessionStartSettings = new SessionStartSettings(other.getSessionStartSettings());
        this.toolbarSettings = new ToolbarSettings(other.getToolbarSettings());

        // Goes through the setter, which builds a new map holding a new StrategySettingsEntry for
        // each key.
        this.setStrategiesSettings(other.getStrategiesSettings());

        // A new ArrayList of newly built panel settings, so adding or removing panels on the copy
        // leaves other's list unchanged.
        this.timeAndSaleSettingsList = new ArrayList<>();
        for(TimeAndSalePanelSettings settings : other.getTimeAndSaleSettingsList()) {
            this.timeAndSaleSettingsList.add(new TimeAndSalePanelSettings(settings));
        }

        // Replaces the default columns from loadDefaultSettings with new copies of other's
        // columns, in the same order.
        this.columns = new CopyOnWriteArrayList<>();
        for (ColumnSettings columnSettings : other.getColumns()) {
            columns.add(new ColumnSettings(columnSettings));
        }

        this.detachedColumns = new CopyOnWriteArrayList<>();
        for (DetachedColumnSettings columnSettings : other.getDetachedColumns()) {
            detachedColumns.add(new DetachedColumnSettings(columnSettings));
        }
    }

    public void setVersion(Integer version) {
        this.version = version;
    }

    public Integer getVersion() {
        return version;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public String getSymbol() {
        return symbol;
    }

    public void setSymbol(String instrument) {
        this.symbol = instrument;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public boolean isInMainWindow() {
 return isInMainWindow;
    }

    public void setInMainWindow(boolean isInMainWindow) {
        this.isInMainWindow = isInMainWindow;
    }

    public StudiesSettings getStudies() {
        return studies;
    }

    /**
     * Returns the live list, not a copy, so changes made through it change these settings.
     */
    public List<ColumnSettings> getColumns() {
        return columns;
    }

    public List<DetachedColumnSettings> getDetachedColumns() {
        return detachedColumns;
    }

    public List<TimeAndSalePanelSettings> getTimeAndSaleSettingsList() {
        return timeAndSaleSettingsList;
    }

    public TimelineSettings getTimeLine() {
        return timeLine;
    }

    public TimeSlicesSettings getTimeSlices() {
        return timeSlices;
    }

    public AutoContrastSettings getAutoContrast() {
        return autoContrast;
    }

    public CustomNoteSettings getCustomNoteSettings() {
        return customNoteSettings;
    }

    public TradingSettings getTrading() {
        return trading;
    }

    public CustomNotes getCustomNotes() {
        return customNotes;
    }

    public WindowPosition getWindowPosition() {
        return windowPosition;
    }

    public void setWindowPosition(WindowPosition windowPosition) {
        this.windowPosition = windowPosition;
    }

    public TradeControlPanelSettings getTradeControlPanelSettings() {
        return tradeControlPanelSettings;
    }

    public TradeStatusPanelSettings getTradeStatusPanelSettings() {
        return tradeStatusPanelSettings;
    }

    public GlTableAndChartHolderSettings getGlTableAndChartHolderSettings() {
        return glTableAndChartHolderSettings;
    }

    public BookmapBottomPanelSettings getBookmapBottomPanelSettings() {
        return bookmapBottomPanelSettings;
    }

    public BookMapGlTableSettings getBookMapGlTableSettings() {
        return bookMapGlTableSettings;
    }

    /**
     * Stores a new HashMap with a new StrategySettingsEntry per key, so later changes to the
     * argument map do not affect this object. A null map throws NullPointerException; an empty map
     * leaves no strategies.
     */
    public void setStrategiesSettings(Map<String, StrategySettingsEntry> strategiesSettings) {
        this.strategiesSettings = new HashMap<>();
        for(Map.Entry<String, StrategySettingsEntry> entry : strategiesSettings.entrySet()) {
            this.strategiesSettings.put(entry.getKey(), new StrategySettingsEntry(entry.getValue()));
        }
    }

    public Map<String, StrategySettingsEntry> getStrategiesSettings() {
        return strategiesSettings;
    }

	public DepthSettings getDepthSettings() {
		return depthSettings;
	}

    public SessionStartSettings getSessionStartSettings() {
        return this.sessionStartSettings;
    }

    public ToolbarSettings getToolbarSettings() {
        return toolbarSettings;
    }

    /**
     * Recreates a default instance when the field is null, so this getter never returns null.
     */
    public CloudNotesSuggestionsSettings getCloudNotesSuggestionsSettings() {
        if (cloudNotesSuggestionsSettings == null) {
            cloudNotesSuggestionsSettings = new CloudNotesSuggestionsSettings();
        }
        return cloudNotesSuggestionsSettings;
    }

    /**
     * Replaces every chart-feature field with a fresh default object and rebuilds both column
     * lists; version, symbol, alias and isInMainWindow are left untouched. Returns this so that a
     * default instance can be built in one expression.
     */
    public ChartSettings loadDefaultSettings() {

        visible = false;
        customNotes = new CustomNotes();
        windowPosition = new WindowPosition();

        studies = new StudiesSettings().loadDefaultSettings();
        timeLine = new TimelineSettings().loadDefaultSettings();
        timeSlices = new TimeSlicesSettings().loadDefaultSettings();
        autoContrast = new AutoContrastSettings().loadDefaultSettings();
        customNoteSettings = new CustomNoteSettings().loadDefaultSettings();
        trading = new TradingSettings().loadDefaultSettings();
        tradeControlPanelSettings = new TradeControlPanelSettings();
        tradeStatusPanelSettings = new TradeStatusPanelSettings();
        glTableAndChartHolderSettings = new GlTableAndChartHolderSettings();
        bookmapBottomPanelSettings = new BookmapBottomPanelSettings();
        bookMapGlTableSettings = new BookMapGlTableSettings();
        strategiesSettings = new HashMap<>();
        timeAndSaleSettingsList = new ArrayList<>();
        cloudNotesSuggestionsSettings = new CloudNotesSuggestionsSettings();

		depthSettings = new DepthSettings();

		sessionStartSettings = new SessionStartSettings();

        toolbarSettings = new ToolbarSettings();

        columns = new CopyOnWriteArrayList<>();
        detachedColumns = new CopyOnWriteArrayList<>();

        ColumnSettings columnSettings;

        // Column 0 is a heatmap column, and what gets added is the value returned by its own
        // loadDefaultSettings.
        columnSettings = new ColumnSettings();
        columnSettings.setType(ColumnType.HEATMAP.name());
        columns.add(columnSettings.loadDefaultSettings());

        //List of 2 default COB columns

        columnSettings = new ColumnSettings();
        // Column 1 is a COB column: width 100, bid and ask shown, VWAP and POC hidden, extended,
        // bars and numbers, left aligned, aggregate off.
        columnSettings.setType(ColumnType.COB.name());
        columnSettings.setWidth(100);
        columnSettings.setAggregate(false);
        columnSettings.setShowBid(true);
        columnSettings.setShowAsk(true);
        columnSettings.setShowVwap(false);
        columnSettings.setShowPoc(false);
        columnSettings.setExtended(true);
        columnSettings.setData(Column.DisplayMode.bars_and_numbers.name());
        columnSettings.setSplit(false);
        columnSettings.setInverse(false);
        columnSettings.setAlignment(Alignment.left.name());
        columns.add(columnSettings);

        // Column 2 matches column 1 in every setting except aggregate, which is on.
        columnSettings = new ColumnSettings();
        columnSettings.setType(ColumnType.COB.name());
        columnSettings.setWidth(100);
        columnSettings.setAggregate(true);
        columnSettings.setShowBid(true);
        columnSettings.setShowAsk(true);
        columnSettings.setShowVwap(false);
        columnSettings.setShowPoc(false);
        columnSettings.setExtended(true);
        columnSettings.setData(Column.DisplayMode.bars_and_numbers.name());
        columnSettings.setSplit(false);
        columnSettings.setInverse(false);
        columnSettings.setAlignment(Alignment.left.name());
        columns.add(columnSettings);

        return this;
    }

    @Override
    public String toString() {
        // Prints only the symbol followed by an ellipsis; no other field appears in the text.
        return "[symbol = " + symbol + " ...]";
    }

    /**
     * Inserts each detached column back into columns at its preferred index, following the order
     * of detachedColumns. Each insert shifts later columns to the right, so columns reattached
     * earlier affect where later ones land.
     */
    public void reattachDetachedColumns() {

        for(DetachedColumnSettings detachedColumnSettings : detachedColumns) {

            // The index is clamped only from above, so an index past the end appends. Example:
            // with 3 columns and a preferred index of 7, min(7, 3) = 3 and the column goes at the
            // end; with a preferred index of 1, it goes in at position 1 and the old column 1
            // moves to 2.
            int indexToPlace =  Math.min(detachedColumnSettings.getPrefferedIndex(), columns.size());

            ColumnSettings columnSettings = detachedColumnSettings.getColumnSettings();
            columns.add(indexToPlace, columnSettings);

        }
        // Cleared only after every column has been inserted, so a second call adds nothing.
        detachedColumns.clear();
    }
}
