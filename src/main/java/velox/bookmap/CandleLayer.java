/*
 * Draws candlesticks supplied by setCandles: for each candle a frame rectangle, shadow lines, a
 * filled body and, when enabled, VWAP markers, centred on the candle's columnIndex. Prices are
 * turned into pixel rows with a linear mapping built from BarGeometry over the layer height and
 * period. getPixelScore reuses the same mapping to find how close a point is to any candle within
 * a tolerance. The setters only store style values that the next paint reads, and reset clears the
 * candles.
 */
package velox.bookmap;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.util.ArrayList;
import java.util.List;

import velox.common.Utils;

/**
 * To draw candles
 * Uses data from {@link CandleSeries}
 *
 */
public class CandleLayer extends BaseLayer implements CandlesticksApi {

    /**
     * Row count handed to BarGeometry; zero disables both painting and hit scoring.
     */
    protected int period;
    /**
     * Replaced by a fresh copy in setCandles, so later changes to the caller's list do not reach
     * the layer.
     */
    private List<CandleSeries.CandleInformation> candles = new ArrayList<>();
    private Color upColor = new Color(0f, 1f, 0f, 0.5f);
    private Color downColor = new Color(1f, 0f, 0f, 0.5f);
    private Color frameColor = Color.ORANGE;
    private Color vwapColor = Color.WHITE;
    private Color vwapSideColor = Color.WHITE;
    private boolean showVwap = false;
    private boolean showVwapBands = false;
    /**
     * Kept odd by setCandleWidth so the body has a centre column at columnIndex.
     */
    private int candleWidth = 51;
    private int frameWidth = 5;
    private int shadowWidth = 10;
    private boolean highlighted = false;
    /**
     * Largest distance still counted as a hit in calcScore; 0 until setTolerance is called.
     */
    private int tolerance;

    public CandleLayer() {
        this(0, 0, 1, 1);
    }

    private CandleLayer(int x, int y, int width, int height) {
        super(x, y, width, height);
    }

    @Override
    public void reset(int period) {
        this.period = period;
        candles.clear();
    }

    @Override
    public void paint(Dimension wndSize, Graphics2D g) {
        if (!visible) {
            return;
        }
        // Window row of the layer's bottom edge; prices are measured upward from it.
        int bottom = wndSize.height - this.y - 1;

        if (period == 0 || candles.isEmpty()) {
            return;
        }

        BarGeometry geometry = new BarGeometry(dataProvider, height, period);

        // zeroY is the pixel centre of row 0, and step the pixels per price unit between the
        // centres of rows 0 and period - 1; with centres 5 and 185 and period 10, step = 180 / 9 =
        // 20.0.
        int zeroY = geometry.indexToCenter(0.0);
        int rigth = (geometry.indexToCenter(period - 1) - zeroY);
        double step = rigth / (period - 1.0);

        for (CandleSeries.CandleInformation candle : candles) {
            int openY = priceToPixel(bottom, zeroY, step, candle.open);
            int closeY = priceToPixel(bottom, zeroY, step, candle.close);
            int highY = priceToPixel(bottom, zeroY, step, candle.high);
            int lowY = priceToPixel(bottom, zeroY, step, candle.low);
            // Higher prices map to smaller y, so downY is the body's upper edge on screen and upY
            // its lower edge.
            int upY = Math.max(openY, closeY);
            int downY = Math.min(openY, closeY);
            // The frame stroke is centred on the rectangle outline, so pushing the outline out by
            // half the width plus one keeps it off the body; frameWidth 5 gives 3.
            int frameDelta = frameWidth / 2 + 1;

            Integer vwapTotalY = priceToPixelOrNull(bottom, zeroY, step, candle.vwapTotal);
            Integer vwapBidY = priceToPixelOrNull(bottom, zeroY, step, candle.vwapBid);
            Integer vwapAskY = priceToPixelOrNull(bottom, zeroY, step, candle.vwapAsk);
            /// draw frame
            g.setColor(applyHighlight(frameColor));
            g.setStroke(new BasicStroke(frameWidth));
            g.drawRect(
                    candle.columnIndex - candleWidth / 2 - frameDelta,
                    downY - frameDelta,
                    candleWidth + frameDelta * 2 - 1,
                    (upY - downY) + frameDelta * 2 - 1
            );
            /// draw shadow
            g.setStroke(new BasicStroke(shadowWidth, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER));
            // One line runs from the low to the body's lower edge and the other from the high to
            // its upper edge; both are drawn before the body fill.
            g.drawLine(candle.columnIndex, lowY, candle.columnIndex, upY);
            g.drawLine(candle.columnIndex, highY, candle.columnIndex, downY);

            /// draw color
            g.setColor(applyHighlight(candle.open < candle.close ? upColor : downColor));
            g.fillRect(
                    candle.columnIndex - candleWidth / 2,
                    downY,
                    candleWidth,
                    upY - downY
            );

            // VWAP marks span the body plus one frame width on each side; 51 + 2 * 5 = 61.
            int vwapMaxSize = candleWidth + 2 * frameWidth;
            if (showVwap && vwapTotalY != null) {

                // A 3-pixel white bar is drawn first, then 1-pixel lines in vwapColor on the left
                // half and vwapSideColor on the right, leaving the centre column white. With width
                // 61 the lines cover columnIndex - 29 to - 1 and + 1 to + 29.
                g.setColor(applyHighlight(Color.WHITE));
                g.fillRect(
                        candle.columnIndex - vwapMaxSize / 2,
                        vwapTotalY - 1,
                        vwapMaxSize,
                        2 + 1
                );
                g.setColor(applyHighlight(vwapColor));
                g.fillRect(
                        candle.columnIndex - vwapMaxSize / 2 + 1,
                        vwapTotalY,
                        vwapMaxSize / 2 - 1,
                        0 + 1
                );

                g.setColor(applyHighlight(vwapSideColor));
                g.fillRect(
                        candle.columnIndex + 1,
                        vwapTotalY,
                        vwapMaxSize / 2 - 1,
                        0 + 1
                );
            }

            if (showVwapBands) {
                if (vwapBidY != null) {
                    g.setColor(applyHighlight(Color.WHITE));

                    // The bid mark is centred a quarter width left of the candle, and its width is
                    // forced odd. Width 61 gives index c - 15 and width 30, raised to 31; width 63
                    // gives width 31 and index moved to c - 16.
                    int index = candle.columnIndex - vwapMaxSize / 4;
                    int width = vwapMaxSize / 2;
                    if (width % 2 != 0) {
                        index--;
                    } else {
                        width++;
                    }

                    g.fillRect(
                            index - width / 2,
                            vwapBidY - 1,
                            width,
                            2 + 1
                    );
                    // Vertical tick rising above the bid line; the ask tick at the matching step
                    // hangs below its line.
                    g.fillRect(index - 1, vwapBidY - 6, 3, 5 + 2);

                    g.setColor(applyHighlight(vwapSideColor));
                    g.fillRect(index - width / 2 + 1, vwapBidY, width - 2, 0 + 1);
                    g.fillRect(index, vwapBidY - 5, 0 + 1, 5 + 1);
                }
                if (vwapAskY != null) {
                    g.setColor(applyHighlight(Color.WHITE));

                    // Mirror of the bid case, moved a quarter width right, with an odd width
                    // shifting the index further right.
                    int index = candle.columnIndex + vwapMaxSize / 4;
                    int width = vwapMaxSize / 2;
                    if (width % 2 != 0) {
                        index++;
                    } else {
                        width++;
                    }

                    g.fillRect(
                            index - width / 2,
                            vwapAskY - 1,
                            width,
                            2 + 1
                    );
                    g.fillRect(index - 1, vwapAskY, 2 + 1, 5 + 2);

                    g.setColor(applyHighlight(vwapColor));
                    g.fillRect(index - width / 2 + 1, vwapAskY, width - 2, 0 + 1);
                    g.fillRect(index, vwapAskY, 0 + 1, 5 + 1);
                }
            }
        }
    }

    @Override
    public void onChange() {

    }

    /**
     * NaN marks a missing VWAP value; null makes paint skip that marker.
     */
    private Integer priceToPixelOrNull(int bottom, int zeroY, double step, double price) {
        if (Double.isNaN(price)) {
            return null;
        } else {
            return priceToPixel(bottom, zeroY, step, price);
        }
    }

    /**
     * Price is in row units. Example: bottom 599, zeroY 5, step 20, price 3.5 gives 599 - (5 + 70)
     * = 524; the product is truncated toward zero.
     */
    private int priceToPixel(int bottom, int zeroY, double step, double price) {
        return bottom - (zeroY + (int) (step * price));
    }

    /**
     * Same mapping, measured from the layer height instead of a window bottom, giving the
     * layer-local rows used by the hit test.
     */
    private Integer valueToPixelOrNull(int zeroY, double step, double value) {
        if (Double.isNaN(value)) {
            return null;
        } else {
            return height - (zeroY + (int) (step * value));
        }
    }

    @Override
    public void setCandles(List<CandleSeries.CandleInformation> candleInformations, boolean full) {
        this.candles = new ArrayList<>(candleInformations);
    }

    @Override
    public void setColors(Color upColor, Color downColor, Color frameColor, Color vwapSideColor, Color vwapColor) {
        this.upColor = upColor;
        this.downColor = downColor;
        this.frameColor = frameColor;
        this.vwapSideColor = vwapSideColor;
        this.vwapColor = vwapColor;
    }

    @Override
    public void setCandleWidth(int candleWidth) {
        // An even width is raised by one, so 50 becomes 51.
        this.candleWidth = candleWidth;
        if (this.candleWidth % 2 == 0) {
            this.candleWidth++;
        }
    }

    @Override
    public void setFrameWidth(int frameWidth) {
        this.frameWidth = frameWidth;
    }

    @Override
    public void setShadowWidth(int shadowWidth) {
        this.shadowWidth = shadowWidth;
    }

    @Override
    public void setShowVwap(boolean showFullVwap, boolean showVwapBands) {
        this.showVwap = showFullVwap;
        this.showVwapBands = showVwapBands;
    }

    @Override
    public void setHighlighted(boolean highlighted) {
        this.highlighted = highlighted;
    }

    private Color applyHighlight(Color color) {
        // Highlighting brightens every colour drawn, including the white VWAP outlines.
        return highlighted ? color.brighter() : color;
    }

    private double calcStep(BarGeometry geometry, int zeroY) {
        // Same step formula as in paint, so hit testing matches the drawn geometry.
        int right = geometry.indexToCenter(period - 1) - zeroY;
        return right / (period - 1.0);
    }

    /**
     * Takes the smaller of the body and tail distances from Utils.sumDistances and turns it into a
     * score. With tolerance 5, distance 0 scores 6, distance 2 scores 4 and distance 6 scores 0.
     */
    private int calcScore(int x, int y, CandleSeries.CandleInformation candle, BarGeometry geometry, int zeroY, double step) {
        int openY = valueToPixelOrNull(zeroY, step, candle.open);
        int closeY = valueToPixelOrNull(zeroY, step, candle.close);
        int highY = valueToPixelOrNull(zeroY, step, candle.high);
        int lowY = valueToPixelOrNull(zeroY, step, candle.low);

        int vwapMaxSize = candleWidth + 2 * frameWidth;
        // The body area spans the full VWAP width horizontally and runs from open to close
        // vertically.
        int bodyDistance = Utils.sumDistances(
                candle.columnIndex - vwapMaxSize / 2,
                candle.columnIndex + vwapMaxSize / 2,
                openY,
                closeY,
                x,
                y
        );

        // The tail is a 3-pixel-wide column from high to low.
        int tailDistance = Utils.sumDistances(
                candle.columnIndex - 1,
                candle.columnIndex + 1,
                highY,
                lowY,
                x,
                y
        );

        int min = Math.min(tailDistance, bodyDistance);

        if (min > tolerance) {
            return 0;
        } else {
            return 1 + tolerance - min;
        }
    }

    @Override
    public int getPixelScore(int x, int y) {
        if (period == 0 || !visible) {
            return 0;
        }
        BarGeometry geometry = new BarGeometry(dataProvider, height, period);

        int zeroY = geometry.indexToCenter(0.0);
        double step = calcStep(geometry, zeroY);

        int max = 0;
        for (CandleSeries.CandleInformation candle : candles) {
            int score = calcScore(x, y, candle, geometry, zeroY, step);
            max = Math.max(max, score);
        }

        return max;
    }

    @Override
    public void setTolerance(int tolerance) {
        this.tolerance = tolerance;
    }

}
