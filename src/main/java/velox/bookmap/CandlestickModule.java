/*
 * Provides the mouse behaviour for a candlestick layer. Hit testing goes through the pixel scorer,
 * and a right-click menu offers candlestick settings and three colours. Hover tooltips show the
 * candle found at the pointer. Candle lookup is delegated to the CandlestickSource given in the
 * constructor, which receives chart-local x coordinates, and activation toggles highlighting on
 * the same scorer used for hit testing.
 */
package velox.bookmap;

import java.awt.event.MouseEvent;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPopupMenu;

import velox.api.layer1.common.Log;

public class CandlestickModule extends ContextMenuMouseListener {

    /**
     * Supplies the candle under a chart-local x pixel; getTooltip treats a null return as no
     * candle there.
     */
    public interface CandlestickSource {

        public CandleSeries.CandleInformation getCandlestickAtX(int x);
    }

    private final CandlesticksApi pixelScorer;
    private final CandlestickSource candlestickSource;

    public CandlestickModule(CandlesticksApi pixelScorer, SettingsNavigator chart, PixelRange axis,
            CandlestickSource candlestickSource) {
        super(chart, axis);
        this.pixelScorer = pixelScorer;
        this.candlestickSource = candlestickSource;
    }

    /**
     * The cell index is whatever score the pixel scorer gives for this point, so hit testing
     * depends on the same scorer that activation highlights.
     */
    @Override
    protected int computeCellIndex(int x, int y) {
        return pixelScorer.getPixelScore(x, y);
    }

    @Override
    protected JPopupMenu createPopupMenu(int x, int y) {
        JPopupMenu menu = new JPopupMenu();
        menu.add(chart.createSettingsMenuItem("Candlesticks"));
        // The array alternates a label with its default colour, three pairs in all.
        menu.add(chart.createColorsMenu(menu, false, new Object[] {"Candlestick up",
                ColorManager.getInstance().getColor("bookmap.DEFAULT_COLOR_CANDLE_UP"), "Candlestick down",
                ColorManager.getInstance().getColor("bookmap.DEFAULT_COLOR_CANDLE_DOWN"), "Candlestick shadow",
                ColorManager.getInstance().getColor("bookmap.DEFAULT_COLOR_CANDLE_SHADOW")}));
        addCommonItems(menu);
        return menu;
    }

    @Override
    public TooltipData getTooltip(MouseEvent e) {
        // The event x is converted with the inherited coordinates mapping before lookup, because
        // the source expects local pixels.
        CandleSeries.CandleInformation candlestickAtX = candlestickSource.getCandlestickAtX(coordinates.toLocal(e.getX()));
        if (candlestickAtX == null) {
            Log.error("Candlestick not found for tooltip, x = " + e.getX() + " | " + coordinates.toLocal(e.getX()));
            return null;
        }
        DecimalFormat format = new DecimalFormat();
        format.setMaximumFractionDigits(8);
        List<String> content = new ArrayList<>();
        // Candle fields are scaled by step, so open 12345 with step 0.25 shows as 3086.25,
        // formatted with up to eight fraction digits in the default locale's pattern.
        content.add("Candle open: " + format.format(candlestickAtX.open * candlestickAtX.step));
        content.add("Candle low: " + format.format(candlestickAtX.low * candlestickAtX.step));
        content.add("Candle high: " + format.format(candlestickAtX.high * candlestickAtX.step));
        content.add("Candle close: " + format.format(candlestickAtX.close * candlestickAtX.step));
        return new TooltipData(10, content);
    }

    @Override
    public void onActivated() {
        pixelScorer.setHighlighted(true);
    }

    @Override
    public void onDeactivated() {
        pixelScorer.setHighlighted(false);
    }
}
