/*
 * Describes an indicator to add or remove as one immutable message, made through the nested
 * Builder. A Builder starts either from an owner class and user name, which fix the full name
 * through predictFullName, or from an existing message whose every value it copies. Setters then
 * change values, and build hands the Builder to the private constructor, which copies each field
 * and puts a default in place of a null line style or alias filter. The public long constructor
 * and the copy constructor both go through the same Builder path, so these defaults and
 * substitutions hold for every message.
 */
package velox.api.layer1.messages.indicators;

import java.awt.Color;

import javax.swing.JMenuItem;

import velox.api.layer1.annotations.Layer1StrategyName;
import velox.api.layer1.layers.strategies.interfaces.Layer1IndicatorColorInterface;
import velox.api.layer1.layers.strategies.interfaces.OnlineCalculatable;

/**
 * Adds (isAdd) or removes an indicator. The indicator is known by its full name: the owner class
 * name, "#", the user name, and any extension.
 */
public class Layer1ApiUserMessageModifyIndicator {

    /**
     * A Builder starts at NONE; the long constructor sets whatever it is passed, null included.
     */
    public enum GraphType {
        PRIMARY, BOTTOM, NONE
    }

    /**
     * Drawing order of chart layers, lowest drawn first: a the background, d the heatmap and
     * columns, c the lines above the heatmap. e is the order value.
     */
    public enum a {
        /**
         * With gaps of 1000 between layers, the icon priority one above a layer (1 for a, 1001 for
         * d) still stays below the next layer's value.
         */
        a(0), d(1000), c(2000);

        public final int e;

        a(int e) {
            this.e = e;
        }
    }

    /**
     * Bounds of the widget's value range; a null bound is left to the values.
     */
    public static class BoundsInfo {
        /**
         * minValue and maxValue are nullable boxes, while initialValue is a primitive and so
         * always holds a number.
         */
        public final Double minValue;
        public final Double maxValue;
        public final double initialValue;

        public BoundsInfo(Double minValue, Double maxValue, double initialValue) {
            this.minValue = minValue;
            this.maxValue = maxValue;
            this.initialValue = initialValue;
        }
    }

    /**
     * Extra items of the indicator's context menus: on its widget, and on its line at a level.
     */
    public interface IndicatorContextMenuInformation {
        JMenuItem[] getWidgetContextMenuItems();

        JMenuItem[] getGraphContextMenuItems(long level);
    }

    public final String ownerClassName;
    public final String userName;
    /**
     * Owner class name, '#', user name, then each extendFullName extension in call order; for
     * example p.Foo and Vol give p.Foo#Vol.
     */
    public final String fullName;
    public final boolean isAdd;
    public final IndicatorColorScheme indicatorColorScheme;
    public final Layer1IndicatorColorInterface colorInterface;
    public final IndicatorLineStyle indicatorLineStyle;
    /**
     * The two tooltip colours have private Builder setters, so only the long constructor sets
     * them; otherwise a Builder leaves them null or copies them from a message.
     */
    public final Color defaultTooltipTextColor;
    public final Color defaultTooltipBackgrondColor;
    /**
     * Null when the long constructor is passed null, because its setter overrides the Builder's
     * fresh empty IndicatorDisplayLogic.
     */
    public final IndicatorDisplayLogic indicatorDisplayLogic;
    /**
     * Like the tooltip colours, both margins, minLimitsRange and boundsInfo have private Builder
     * setters and are only set by the long constructor or copied by Builder(message).
     */
    public final Double indicatorMinMarginPriceOut;
    public final Double indicatorMaxMarginPriceOut;
    public final Double minLimitsRange;
    public final BoundsInfo boundsInfo;
    public final GraphType graphType;
    public final boolean isSupportWidget;
    public final WidgetDisplayInfo widgetDisplayInfo;
    public final boolean isShowColorSettings;
    public final OnlineCalculatable onlineCalculatable;
    /**
     * Never null: a null filter is replaced by one that accepts every alias.
     */
    public final AliasFilter aliasFilter;
    /**
     * Both start true in a Builder; the long constructor does not set them, so every message it
     * makes has them true.
     */
    public final boolean isWidgetEnabledByDefault;
    public final boolean isEnableSettingsFromConfigPopup;
    public final IndicatorContextMenuInformation indicatorContextMenuInformation;
    /**
     * Builder defaults are 2000 and 2001 (layer c); setGraphLayerRenderPriority changes them as a
     * pair one apart.
     */
    public final int graphLayerRenderPriority;
    public final int iconLayerRanderPriotity;

    /**
     * A null alias filter shows the indicator on every instrument.
     */
    public Layer1ApiUserMessageModifyIndicator(Class<?> ownerClass, String userName, boolean isAdd,
            IndicatorColorScheme indicatorColorScheme, Layer1IndicatorColorInterface colorInterface,
            IndicatorLineStyle indicatorLineStyle, Color defaultTooltipTextColor, Color defaultTooltipBackgrondColor,
            IndicatorDisplayLogic indicatorDisplayLogic, Double indicatorMinMarginPriceOut,
            Double indicatorMaxMarginPriceOut, Double minLimitsRange, BoundsInfo boundsInfo, GraphType graphType,
            boolean isSupportWidget, WidgetDisplayInfo widgetDisplayInfo, boolean isShowColorSettings,
            OnlineCalculatable onlineCalculatable, AliasFilter aliasFilter) {
        // Runs every argument through the Builder so the private constructor's substitutions
        // apply. Values with no argument here keep the Builder defaults: widget enabled by
        // default, settings reachable from the config popup, layer c priorities, no context menu
        // items, and an unextended full name.
        this(builder(ownerClass, userName)
                .setIsAdd(isAdd)
                .setIndicatorColorScheme(indicatorColorScheme)
                .setColorInterface(colorInterface)
                .setIndicatorLineStyle(indicatorLineStyle)
                .setDefaultTooltipTextColor(defaultTooltipTextColor)
                .setDefaultTooltipBackgrondColor(defaultTooltipBackgrondColor)
                .setIndicatorDisplayLogic(indicatorDisplayLogic)
                .setIndicatorMinMarginPriceOut(indicatorMinMarginPriceOut)
                .setIndicatorMaxMarginPriceOut(indicatorMaxMarginPriceOut)
                .setMinLimitsRange(minLimitsRange)
                .setBoundsInfo(boundsInfo)
                .setGraphType(graphType)
                .setIsSupportWidget(isSupportWidget)
                .setWidgetDisplayInfo(widgetDisplayInfo)
                .setIsShowColorSettings(isShowColorSettings)
                .setOnlineCalculatable(onlineCalculatable)
                .setAliasFiler(aliasFilter));
    }

    /**
     * The same indicator, added or removed as isAdd says.
     */
    public Layer1ApiUserMessageModifyIndicator(Layer1ApiUserMessageModifyIndicator other, boolean isAdd) {
        // Builder(other) copies every field, including the already substituted line style and
        // alias filter and any extended full name, so only isAdd can differ; turning an add
        // message into its removal keeps the same fullName.
        this(new Builder(other).setIsAdd(isAdd));
    }

    private Layer1ApiUserMessageModifyIndicator(Builder b) {
        ownerClassName = b.ownerClassName;
        userName = b.userName;
        fullName = b.fullName;
        isAdd = b.isAdd;
        indicatorColorScheme = b.indicatorColorScheme;
        colorInterface = b.colorInterface;
        // A null style (as the built-in position indicators pass) draws with the default one.
        indicatorLineStyle = b.indicatorLineStyle == null ? IndicatorLineStyle.DEFAULT : b.indicatorLineStyle;
        defaultTooltipTextColor = b.defaultTooltipTextColor;
        defaultTooltipBackgrondColor = b.defaultTooltipBackgrondColor;
        indicatorDisplayLogic = b.indicatorDisplayLogic;
        indicatorMinMarginPriceOut = b.indicatorMinMarginPriceOut;
        indicatorMaxMarginPriceOut = b.indicatorMaxMarginPriceOut;
        minLimitsRange = b.minLimitsRange;
        boundsInfo = b.boundsInfo;
        graphType = b.graphType;
        isSupportWidget = b.isSupportWidget;
        widgetDisplayInfo = b.widgetDisplayInfo;
        isShowColorSettings = b.isShowColorSettings;
        onlineCalculatable = b.onlineCalculatable;
        // This lambda is what Builder(message) later copies, so a message rebuilt from this one
        // never carries a null filter.
        aliasFilter = b.aliasFilter != null ? b.aliasFilter : alias -> true;
        isWidgetEnabledByDefault = b.isWidgetEnabledByDefault;
        isEnableSettingsFromConfigPopup = b.isEnableSettingsFromConfigPopup;
        indicatorContextMenuInformation = b.indicatorContextMenuInformation;
        graphLayerRenderPriority = b.graphLayerRenderPriority;
        iconLayerRanderPriotity = b.iconLayerRanderPriotity;
    }

    /**
     * Same as new Builder(ownerClass, userName); a null ownerClass fails there with a
     * NullPointerException from getName.
     */
    public static Builder builder(Class<?> ownerClass, String userName) {
        return new Builder(ownerClass, userName);
    }

    /**
     * The full name an indicator of ownerClass named userName gets, before any extension.
     */
    public static String predictFullName(Class<?> ownerClass, String userName) {
        // Class.getName gives the binary name, so a nested class shows '$' before its simple name,
        // as in p.Outer$Inner#Vol; a null userName is concatenated as the text null.
        return ownerClass.getName() + "#" + userName;
    }

    /**
     * The name a strategy class is shown under: its Layer1StrategyName, else its class name.
     */
    public static String getOwnerUserName(Class<?> ownerClass) {
        // Unlike predictFullName, this reads the annotation first, so the result can differ from
        // the prefix of fullName.
        Layer1StrategyName name = ownerClass.getAnnotation(Layer1StrategyName.class);
        return name != null ? name.value() : ownerClass.getName();
    }

    public static class Builder {
        private String ownerClassName;
        private String userName;
        private String fullName;
        /**
         * Starts false, so a Builder that never calls setIsAdd makes a removal message.
         */
        private boolean isAdd;
        private IndicatorColorScheme indicatorColorScheme;
        private Layer1IndicatorColorInterface colorInterface;
        /**
         * setIndicatorLineStyle(null) can still leave null here; the private constructor then puts
         * DEFAULT back in its place.
         */
        private IndicatorLineStyle indicatorLineStyle = IndicatorLineStyle.DEFAULT;
        private Color defaultTooltipTextColor;
        private Color defaultTooltipBackgrondColor;
        /**
         * Each fresh Builder gets its own instance, so setting its parts for one message leaves
         * other Builders' instances unaffected.
         */
        private IndicatorDisplayLogic indicatorDisplayLogic = new IndicatorDisplayLogic();
        private Double indicatorMinMarginPriceOut;
        private Double indicatorMaxMarginPriceOut;
        private Double minLimitsRange;
        private BoundsInfo boundsInfo;
        private GraphType graphType = GraphType.NONE;
        private boolean isSupportWidget;
        private WidgetDisplayInfo widgetDisplayInfo;
        private boolean isShowColorSettings;
        private OnlineCalculatable onlineCalculatable;
        private AliasFilter aliasFilter;
        private boolean isWidgetEnabledByDefault = true;
        private boolean isEnableSettingsFromConfigPopup = true;
        private IndicatorContextMenuInformation indicatorContextMenuInformation;
        /**
         * Lines at layer c (2000) with icons at 2001 unless setGraphLayerRenderPriority is called.
         */
        private int graphLayerRenderPriority = a.c.e;
        private int iconLayerRanderPriotity = a.c.e + 1;

        public Builder(Class<?> ownerClass, String userName) {
            // fullName is computed once here; later extendFullName calls append to it, and nothing
            // recomputes it from userName.
            this.ownerClassName = ownerClass.getName();
            this.userName = userName;
            this.fullName = predictFullName(ownerClass, userName);
        }

        /**
         * Starts from every value of message, full name included.
         */
        public Builder(Layer1ApiUserMessageModifyIndicator message) {
            ownerClassName = message.ownerClassName;
            userName = message.userName;
            fullName = message.fullName;
            isAdd = message.isAdd;
            indicatorColorScheme = message.indicatorColorScheme;
            colorInterface = message.colorInterface;
            indicatorLineStyle = message.indicatorLineStyle;
            defaultTooltipTextColor = message.defaultTooltipTextColor;
            defaultTooltipBackgrondColor = message.defaultTooltipBackgrondColor;
            indicatorDisplayLogic = message.indicatorDisplayLogic;
            indicatorMinMarginPriceOut = message.indicatorMinMarginPriceOut;
            indicatorMaxMarginPriceOut = message.indicatorMaxMarginPriceOut;
            minLimitsRange = message.minLimitsRange;
            boundsInfo = message.boundsInfo;
            graphType = message.graphType;
            isSupportWidget = message.isSupportWidget;
            widgetDisplayInfo = message.widgetDisplayInfo;
            isShowColorSettings = message.isShowColorSettings;
            onlineCalculatable = message.onlineCalculatable;
            aliasFilter = message.aliasFilter;
            isWidgetEnabledByDefault = message.isWidgetEnabledByDefault;
            isEnableSettingsFromConfigPopup = message.isEnableSettingsFromConfigPopup;
            indicatorContextMenuInformation = message.indicatorContextMenuInformation;
            graphLayerRenderPriority = message.graphLayerRenderPriority;
            iconLayerRanderPriotity = message.iconLayerRanderPriotity;
        }

        public Builder setIsAdd(boolean isAdd) {
            this.isAdd = isAdd;
            return this;
        }

        public Builder setIndicatorColorScheme(IndicatorColorScheme indicatorColorScheme) {
            this.indicatorColorScheme = indicatorColorScheme;
            return this;
        }

        public Builder setColorInterface(Layer1IndicatorColorInterface colorInterface) {
            this.colorInterface = colorInterface;
            return this;
        }

        public Builder setIndicatorLineStyle(IndicatorLineStyle indicatorLineStyle) {
            this.indicatorLineStyle = indicatorLineStyle;
            return this;
        }

        private Builder setDefaultTooltipTextColor(Color defaultTooltipTextColor) {
            this.defaultTooltipTextColor = defaultTooltipTextColor;
            return this;
        }

        private Builder setDefaultTooltipBackgrondColor(Color defaultTooltipBackgrondColor) {
            this.defaultTooltipBackgrondColor = defaultTooltipBackgrondColor;
            return this;
        }

        public Builder setIndicatorDisplayLogic(IndicatorDisplayLogic indicatorDisplayLogic) {
            this.indicatorDisplayLogic = indicatorDisplayLogic;
            return this;
        }

        private Builder setIndicatorMinMarginPriceOut(Double indicatorMinMarginPriceOut) {
            this.indicatorMinMarginPriceOut = indicatorMinMarginPriceOut;
            return this;
        }

        private Builder setIndicatorMaxMarginPriceOut(Double indicatorMaxMarginPriceOut) {
            this.indicatorMaxMarginPriceOut = indicatorMaxMarginPriceOut;
            return this;
        }

        private Builder setMinLimitsRange(Double minLimitsRange) {
            this.minLimitsRange = minLimitsRange;
            return this;
        }

        private Builder setBoundsInfo(BoundsInfo boundsInfo) {
            this.boundsInfo = boundsInfo;
            return this;
        }

        public Builder setGraphType(GraphType graphType) {
            this.graphType = graphType;
            return this;
        }

        public Builder setIsSupportWidget(boolean isSupportWidget) {
            this.isSupportWidget = isSupportWidget;
            return this;
        }

        public Builder setWidgetDisplayInfo(WidgetDisplayInfo widgetDisplayInfo) {
            this.widgetDisplayInfo = widgetDisplayInfo;
            return this;
        }

        public Builder setIsShowColorSettings(boolean isShowColorSettings) {
            this.isShowColorSettings = isShowColorSettings;
            return this;
        }

        public Builder setOnlineCalculatable(OnlineCalculatable onlineCalculatable) {
            this.onlineCalculatable = onlineCalculatable;
            return this;
        }

        /**
         * Null is allowed; the message's constructor turns it into an accept-all filter.
         */
        public Builder setAliasFiler(AliasFilter aliasFilter) {
            this.aliasFilter = aliasFilter;
            return this;
        }

        public Builder setIsWidgetEnabledByDefault(boolean isWidgetEnabledByDefault) {
            this.isWidgetEnabledByDefault = isWidgetEnabledByDefault;
            return this;
        }

        public Builder setIsEnableSettingsFromConfigPopup(boolean isEnableSettingsFromConfigPopup) {
            this.isEnableSettingsFromConfigPopup = isEnableSettingsFromConfigPopup;
            return this;
        }

        /**
         * Draws the indicator's line, and its icons just above it, at priority's order.
         */
        public Builder setGraphLayerRenderPriority(a priority) {
            // For example a.d gives 1000 for the line and 1001 for its icons; a null priority
            // throws a NullPointerException here.
            this.graphLayerRenderPriority = priority.e;
            this.iconLayerRanderPriotity = priority.e + 1;
            return this;
        }

        public Builder extendFullName(String extension) {
            // Appends to the current name, so calls stack: p.Foo#Vol extended by -1 then -2 gives
            // p.Foo#Vol-1-2. A Builder copied from a message extends that message's full name,
            // extensions included.
            this.fullName = fullName + extension;
            return this;
        }

        public Layer1ApiUserMessageModifyIndicator build() {
            return new Layer1ApiUserMessageModifyIndicator(this);
        }
    }
}
