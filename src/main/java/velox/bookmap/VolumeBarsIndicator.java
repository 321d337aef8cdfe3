/*
 * Makes the volume bars selectable on the chart. Hit scores come from the TradeCirclesApi bar
 * scoring, and activation switches bar highlighting on while deactivation switches it off. The
 * context menu offers Volume Bars settings plus editors for the buy and sell trade circle colours,
 * seeded from ColorManager defaults.
 */
package velox.bookmap;

import javax.swing.JPopupMenu;

public class VolumeBarsIndicator extends ContextMenuMouseListener {
    private final TradeCirclesApi api;

    public VolumeBarsIndicator(TradeCirclesApi api, SettingsNavigator chartMenuManager, PixelRange coordinates) {
        super(chartMenuManager, coordinates);
        this.api = api;
    }

    @Override
    protected JPopupMenu createPopupMenu(int xInPanel, int yInPanel) {
        JPopupMenu res = new JPopupMenu();
        res.add(chart.createSettingsMenuItem("Volume Bars"));
        res.addSeparator();
        // Names and colours alternate in the array: buy name, buy colour, sell name, sell colour.
        res.add(chart.createColorsMenu(res, false, new Object[]{"Buy Trades Circles", ColorManager.getInstance().getColor("bookmap.DEFAULT_COLOR_BUY_TRADES_CIRCLES"),
                "Sell Trades Circles", ColorManager.getInstance().getColor("bookmap.DEFAULT_COLOR_SELL_TRADES_CIRCLES")}));
        addCommonItems(res);
        return res;
    }

    @Override
    protected int computeCellIndex(int x, int y) {
        return api.getPixelScoreBar(x, y);
    }

    @Override
    public void onActivated() {
        api.setHighlightedBars(true);
    }

    @Override
    public void onDeactivated() {
        api.setHighlightedBars(false);
    }
}
