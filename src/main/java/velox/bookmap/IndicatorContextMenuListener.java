/*
 * Builds the right-click menu and tooltip for one indicator strip. LevelLookup maps a strip-local
 * pixel to a level value and a display label. The menu is assembled in a fixed order: the
 * indicator's own items for the level under the cursor, then an optional settings item, then a
 * colors submenu, then the common items. A non-null selection set through setSelection takes
 * priority over the indicator's own color scheme for the colors submenu.
 */
package velox.bookmap;

import java.awt.Color;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

import velox.api.layer1.messages.indicators.IndicatorColorScheme;
import velox.api.layer1.messages.indicators.Layer1ApiUserMessageModifyIndicator;

public class IndicatorContextMenuListener extends HighlightableIndicator {

    private final Layer1ApiUserMessageModifyIndicator indicator;
    private final String ownerClassName;
    private final String indicatorFullName;
    private final LevelLookup levelLookup;
    private final boolean showOwnerItem;
    private final boolean showSeparator;
    /**
     * These stay null until setSelection is called. The selection is used only when all three are
     * non-null.
     */
    private String selectedName;
    private String selectedOwner;
    private Color selectedColor;

    public IndicatorContextMenuListener(ObservedPainter iconLayer, SettingsNavigator chart, PixelRange coordinates,
            Layer1ApiUserMessageModifyIndicator indicator, LayerIconListener layer, LevelLookup levelLookup, boolean showOwnerItem,
            boolean showSeparator) {
        super(iconLayer, chart, coordinates, indicator.userName, layer);
        this.indicator = indicator;
        this.ownerClassName = indicator.ownerClassName;
        this.indicatorFullName = indicator.fullName;
        this.levelLookup = levelLookup;
        this.showOwnerItem = showOwnerItem;
        this.showSeparator = showSeparator;
    }

    //used for colors panel generation
    public void setSelection(String name, String owner, Color color) {
        this.selectedName = name;
        this.selectedOwner = owner;
        this.selectedColor = color;
    }

    @Override
    protected JPopupMenu createPopupMenu(int x, int y) {

        // The level under the cursor comes from the strip-local x, not the raw component
        // coordinate.
        long level = this.levelLookup.getValue(this.coordinates.toLocal(x));
        boolean ownerItemAdded = false;
        JPopupMenu menu = new JPopupMenu();
        addIndicatorMenuItems(menu, level, indicator);
        if (this.showOwnerItem) {
            menu.add(SettingsMenu.createSettingsItem(chart, this.ownerClassName, this.indicatorFullName));
            ownerItemAdded = true;
        }

        // When no full selection is set, the scheme's colors are used, limited to those flagged
        // isDisplayedInIndicatorPopup. They are flattened into name and default-color pairs, so
        // two colors give [name1, color1, name2, color2]. If none are flagged, no colors submenu
        // is added.
        if (selectedName != null && selectedOwner != null && selectedColor != null) {
            menu.add(chart.createColorsMenu(menu, true, new Object[] { selectedName, selectedOwner, selectedColor }));
            ownerItemAdded = true;
        } else if (indicator.isShowColorSettings && indicator.indicatorColorScheme != null) {
            List<Object> colorObjects = new ArrayList<>();
            for (IndicatorColorScheme.ColorDescription colorDescription : indicator.indicatorColorScheme.getColors()) {
                if (colorDescription.isDisplayedInIndicatorPopup) {
                    colorObjects.add(colorDescription.name);
                    colorObjects.add(colorDescription.defaultColor);
                }
            }
            if (!colorObjects.isEmpty()) {
                menu.add(chart.createColorsMenuWithIndicators(menu, indicator.colorInterface, false, colorObjects.toArray()));
                ownerItemAdded = true;
            }
        }
        // ownerItemAdded decides whether a separator comes before the common items. The common
        // items are added only when showSeparator is set.
        if (this.showSeparator) {
            addCommonItems(menu, ownerItemAdded);
        }
        return menu;
    }

    /**
     * Adds the items the indicator supplies for this level, followed by a separator. Null menu
     * information, a null array or an empty array adds nothing.
     */
    private void addIndicatorMenuItems(JPopupMenu menu, long level, Layer1ApiUserMessageModifyIndicator indicator) {

        if (indicator.indicatorContextMenuInformation == null) {
            return;
        }

        JMenuItem[] items = indicator.indicatorContextMenuInformation.getGraphContextMenuItems(level);
        if (items != null && items.length > 0) {
            for (JMenuItem item : items) {
                menu.add(item);
            }
            menu.addSeparator();
        }
    }

    /**
     * Returns null outside the strip or when the lookup has no label for the pixel. Otherwise the
     * text is this indicator's label, a colon and the lookup's label.
     */
    @Override
    public TooltipData getTooltip(MouseEvent e) {
        if (this.coordinates.containsPixel(e.getX())) {
            int localXPixel = this.coordinates.toLocal(e.getX());
            String text = this.levelLookup.getLabel(localXPixel);
            if (text != null) {
                text = this.label + ": " + text;
                return new TooltipData(10, text);
            }
        }

        return null;
    }

    public interface LevelLookup {

        long getValue(int screenPixel);

        String getLabel(int screenPixel);

    }
}
