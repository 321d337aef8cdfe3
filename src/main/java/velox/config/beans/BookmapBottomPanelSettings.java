/*
 * Stores how the bottom panel shows indicators: one IndicatorSettings entry per indicator full
 * name, plus the gap between horizontal lines, the widget display mode and a map of message
 * priorities. The no-argument constructor seeds five built-in indicator entries. The copy
 * constructor instead deep-copies another instance's entries and priority map. Writes go through
 * setIndicatorSettings, which updates the entry with a matching name or appends a new one. Reads
 * go through getIndicatorSettingsCopy, which returns a clone; both methods lock on the list
 * itself. The Gson SerializedName annotations fix the JSON keys for the widget mode and the
 * priority map.
 */
package velox.config.beans;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import velox.api.layer1.messages.indicators.Layer1ApiUserMessageModifyIndicator;

public class BookmapBottomPanelSettings {

    /**
     * The value -1 is stored in priceAxisPosition by every default entry, and by the constructor
     * when no position is given.
     */
    public static final int PRICE_AXIS_POSITION_AUTO = -1;
    private static final int DEFAULT_HORIZONTAL_LINE_GAP = 20;

    public enum WidgetType {CIRCLE, VERTICAL_BAR, HORIZONTAL_BAR, TEXT}
    private static final WidgetType DEFAULT_WIDGET_MODE = WidgetType.CIRCLE;

    /**
     * Ordered list that is searched linearly by fullName, so the first entry with a given name is
     * the one updated and copied. The list itself also serves as the lock for updates and lookups.
     */
    private ArrayList<IndicatorSettings> indicatorSettingsList = new ArrayList<>();
    private Integer horizontalLinesGap;
    /**
     * May hold null, for example after setWidgetsMode(null); getWidgetsMode then returns CIRCLE.
     */
    @SerializedName("widgetsMode-v2")
    private BookmapBottomPanelSettings.WidgetType widgetsMode;

    @SerializedName("messagesPrioritiesMap-v1")
    private Map<String, Long> messagesPrioritiesMap;

    public BookmapBottomPanelSettings() {
        setDefaults();
    }

    /**
     * A null source gives the same result as the no-argument constructor. Otherwise each entry is
     * cloned, so edits to the copy do not reach the source, and a null gap or mode in the source
     * becomes the default 20 or CIRCLE.
     */
    public BookmapBottomPanelSettings(BookmapBottomPanelSettings settingsToClone) {
        if (settingsToClone == null) {
            setDefaults();
        } else {
            for (IndicatorSettings s : settingsToClone.getIndicatorSettingsList()) {
               indicatorSettingsList.add(s.clone());
            }
            horizontalLinesGap = settingsToClone.horizontalLinesGap == null ?
                    DEFAULT_HORIZONTAL_LINE_GAP :
                    settingsToClone.horizontalLinesGap;

            widgetsMode = settingsToClone.widgetsMode == null ?
                    DEFAULT_WIDGET_MODE :
                    settingsToClone.widgetsMode;

            messagesPrioritiesMap = new HashMap<>();
            // getMessagesPrioritiesMap creates an empty map when the source's map is null, so
            // putAll never receives null. Long values are immutable, so the new map is independent
            // of the source.
            messagesPrioritiesMap.putAll(settingsToClone.getMessagesPrioritiesMap());
        }
    }

    /**
     * Appends to indicatorSettingsList without clearing it, so it expects an empty list, which
     * both constructors provide. Each entry's arguments are graph, widget, price axis visibility,
     * axis position and axis lock, in that order. So Book and Volume Imbalance start with a widget
     * but no graph, the high frequency entry starts with both, and Position and P&L start with
     * neither.
     */
    public void setDefaults() {
        horizontalLinesGap = DEFAULT_HORIZONTAL_LINE_GAP;

        widgetsMode = DEFAULT_WIDGET_MODE;

        IndicatorSettings iSettings = new IndicatorSettings(
                "velox.indicator.Book Imbalance",
                false, true, true,
                PRICE_AXIS_POSITION_AUTO,false);
        indicatorSettingsList.add(iSettings);

        iSettings = new IndicatorSettings(
                "velox.indicator.Volume Imbalance",
                false, true, true,
                PRICE_AXIS_POSITION_AUTO, false);
        indicatorSettingsList.add(iSettings);

        iSettings = new IndicatorSettings(
                "velox.indicator.High frequency trading",
                true, true, true,
                PRICE_AXIS_POSITION_AUTO,false);
        indicatorSettingsList.add(iSettings);

        iSettings = new IndicatorSettings(
                "velox.api.layer1.layers.bmupdategenerators.OrdersStatisticsGenerator#Position",
                false, false, true,
                PRICE_AXIS_POSITION_AUTO, false);
        indicatorSettingsList.add(iSettings);

        iSettings = new IndicatorSettings(
                "velox.api.layer1.layers.bmupdategenerators.OrdersStatisticsGenerator#P&L",
                false, false, true,
                PRICE_AXIS_POSITION_AUTO,false);
        indicatorSettingsList.add(iSettings);

        messagesPrioritiesMap = new HashMap<>();
    }

    public ArrayList<IndicatorSettings> getIndicatorSettingsList() {
        return indicatorSettingsList;
    }

    /**
     * Creates the map when the field is null, so callers always get a non-null, live map.
     */
    public Map<String, Long> getMessagesPrioritiesMap() {
        if (messagesPrioritiesMap == null) {
            messagesPrioritiesMap = new HashMap<>();
        }
        return messagesPrioritiesMap;
    }

    /**
     * Updates or inserts by fullName while holding the list lock. For an existing entry, a null
     * argument leaves that field unchanged; for a new entry, nulls take the constructor defaults.
     * Example: for an unknown "X", passing (null, true, null, null, null) stores graph true,
     * widget true, axis visible true, position -1 and unlocked. A null fullName matches nothing,
     * and the constructor then throws NullPointerException.
     */
    public void setIndicatorSettings(
            String fullName,
            Boolean graphIsVisible,
            Boolean widgetIsVisible,
            Boolean priceAxisIsVisible,
            Integer priceAxisPosition,
            Boolean priceAxisIsLocked
    ) {
        synchronized (indicatorSettingsList) {
            for (IndicatorSettings iSettings : indicatorSettingsList) {
                if (iSettings.fullName.equals(fullName)) {
                    iSettings.apply(graphIsVisible, widgetIsVisible, priceAxisIsVisible, priceAxisPosition, priceAxisIsLocked);
                    // Returns after the first match, so any later entry with the same name is left
                    // untouched.
                    return;
                }
            }
            IndicatorSettings iSettings = new IndicatorSettings(
                    fullName, graphIsVisible, widgetIsVisible,
                    priceAxisIsVisible, priceAxisPosition, priceAxisIsLocked);
            indicatorSettingsList.add(iSettings);
        }
    }

    /**
     * Passes the argument's field values to the update instead of storing the argument itself, so
     * later changes to the argument do not affect this list.
     */
    public void setIndicatorSettings(IndicatorSettings indicatorSettings) {
        setIndicatorSettings(
                indicatorSettings.fullName,
                indicatorSettings.graphIsVisible,
                indicatorSettings.widgetIsVisible,
                indicatorSettings.priceAxisIsVisible,
                indicatorSettings.priceAxisPosition,
                indicatorSettings.priceAxisIsLocked
        );
    }

    public Integer getHorizontalLinesGap() {
        return horizontalLinesGap;
    }

    public void setHorizontalLinesGap(Integer horizontalLinesGap) {
        this.horizontalLinesGap = horizontalLinesGap;
    }

    public WidgetType getWidgetsMode() {
        return widgetsMode == null ? DEFAULT_WIDGET_MODE : widgetsMode;
    }

    public void setWidgetsMode(WidgetType widgetsMode) {
        this.widgetsMode = widgetsMode;
    }

    public IndicatorSettings getIndicatorSettingsCopy(String fullName) {
        return getIndicatorSettingsCopy(fullName, null);
    }

    /**
     * Returns a clone, so a caller's edits reach the stored entry only when passed back through
     * setIndicatorSettings. For a name not in the list it builds a default entry and does not
     * store it. That entry's widget is visible only when a message is given that both supports
     * widgets and enables them by default.
     */
    public IndicatorSettings getIndicatorSettingsCopy(String fullName, Layer1ApiUserMessageModifyIndicator message) {
        synchronized (indicatorSettingsList) {
            for (BookmapBottomPanelSettings.IndicatorSettings iSettings : indicatorSettingsList) {
                if (iSettings.fullName.equals(fullName)) {
                    return iSettings.clone();
                }
            }
        }
        IndicatorSettings result = new IndicatorSettings(fullName);
        result.widgetIsVisible = message != null && message.isSupportWidget && message.isWidgetEnabledByDefault;
        return result;
    }

    /**
     * The fields are public and mutable. The public constructors replace every null argument with
     * a default, so entries made through them have no null fields, whereas the private no-argument
     * constructor leaves every field null.
     */
    public static class IndicatorSettings {
        public String fullName;
        public Boolean graphIsVisible;
        public Boolean widgetIsVisible;
        public Boolean priceAxisIsVisible;
        public Integer priceAxisPosition;
        public Boolean priceAxisIsLocked;

        private IndicatorSettings() {
        }

        /**
         * Defaults: graph and price axis visible, widget hidden, axis position -1 and axis
         * unlocked.
         */
        public IndicatorSettings(String fullName) {
            this(fullName, true, false, true, PRICE_AXIS_POSITION_AUTO, false);
        }

        public IndicatorSettings(
                String fullName, Boolean graphIsVisible, Boolean widgetIsVisible,
                Boolean priceAxisIsVisible, Integer priceAxisPosition, Boolean priceAxisIsLocked
        ) {
            // Rejects a null name up front, because lookups call fullName.equals on stored
            // entries.
            if (fullName == null) {
                throw new NullPointerException("Name can't be null");
            }
            this.fullName = fullName;
            this.graphIsVisible = graphIsVisible == null ? true : graphIsVisible;
            this.widgetIsVisible = widgetIsVisible == null ? false : widgetIsVisible;
            this.priceAxisIsVisible = priceAxisIsVisible == null ? true : priceAxisIsVisible;
            this.priceAxisPosition = priceAxisPosition == null ? PRICE_AXIS_POSITION_AUTO : priceAxisPosition;
            this.priceAxisIsLocked = priceAxisIsLocked == null ? false : priceAxisIsLocked;
        }

        /**
         * A null argument keeps the current value, so callers can change one field and pass null
         * for the rest.
         */
        public void apply(Boolean graphIsVisible, Boolean widgetIsVisible, Boolean priceAxisIsVisible, Integer priceAxisPosition, Boolean priceAxisIsLocked) {
            if (graphIsVisible != null) {
                this.graphIsVisible = graphIsVisible;
            }
            if (widgetIsVisible != null) {
                this.widgetIsVisible = widgetIsVisible;
            }
            if (priceAxisIsVisible != null) {
                this.priceAxisIsVisible = priceAxisIsVisible;
            }
            if (priceAxisPosition != null) {
                this.priceAxisPosition = priceAxisPosition;
            }
            if (priceAxisIsLocked != null) {
                this.priceAxisIsLocked = priceAxisIsLocked;
            }
        }

        /**
         * Builds a new instance through the full constructor instead of Object.clone. Boolean and
         * Integer are immutable, so the copy shares no mutable state with the original.
         */
        @Override
        public IndicatorSettings clone() {
            return new IndicatorSettings(fullName, graphIsVisible, widgetIsVisible, priceAxisIsVisible, priceAxisPosition, priceAxisIsLocked);
        }
    }
}
