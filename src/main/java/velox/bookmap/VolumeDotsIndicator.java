/*
 * Works like the volume bars indicator, but for trade circles: it uses circle hit scores and
 * toggles circle highlighting. Its menu gains a Large trades alerts item, which opens the large
 * trades alerter's study dialog. That item appears only when the feature flag map holds true for
 * the key read from the alerter class's licensing annotation.
 */
package velox.bookmap;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

import velox.api.layer1.annotations.Layer1StrategyDateLicensed;
import velox.api.layer1.layers.Layer1ApiLargeTradesAlerter;

public class VolumeDotsIndicator extends ContextMenuMouseListener {
    private final TradeCirclesApi api;

    public VolumeDotsIndicator(TradeCirclesApi api, SettingsNavigator chartMenuManager, PixelRange coordinates) {
        super(chartMenuManager, coordinates);
        this.api = api;
    }

    @Override
    protected JPopupMenu createPopupMenu(int xInPanel, int yInPanel) {
        JPopupMenu res = new JPopupMenu();
        // Built on every menu creation but added only when the flag check below passes.
        JMenuItem largeTradesAlertsMenuItem = new JMenuItem("Large trades alerts");
        largeTradesAlertsMenuItem.addActionListener(e -> {
            chart.openStudyDialog(Layer1ApiLargeTradesAlerter.class.getName(), "Large trades alert");
        });
        res.add(chart.createSettingsMenuItem("Volume Dots"));
        // The annotation's value on the alerter class is the lookup key, and getOrDefault with
        // false hides the item when that key is missing.
        if (FeatureFlags.ChartOptions.strategyFields
                .getOrDefault(Layer1ApiLargeTradesAlerter.class.getAnnotation(Layer1StrategyDateLicensed.class).value(),
                false).booleanValue()) {
            res.add(largeTradesAlertsMenuItem);
        }
        res.addSeparator();
        res.add(chart.createColorsMenu(res, false, new Object[]{"Buy Trades Circles", ColorManager.getInstance().getColor("bookmap.DEFAULT_COLOR_BUY_TRADES_CIRCLES"),
                "Sell Trades Circles", ColorManager.getInstance().getColor("bookmap.DEFAULT_COLOR_SELL_TRADES_CIRCLES")}));
        addCommonItems(res);
        return res;
    }

    @Override
    protected int computeCellIndex(int x, int y) {
        // Circle scoring here mirrors the bar scoring in VolumeBarsIndicator, so each indicator
        // claims only its own marks.
        return api.getPixelScoreCircle(x, y);
    }

    @Override
    public void onActivated() {
        api.setHighlightedCircles(true);
    }

    @Override
    public void onDeactivated() {
        api.setHighlightedCircles(false);
    }
}
