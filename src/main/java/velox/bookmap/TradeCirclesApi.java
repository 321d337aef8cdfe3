/*
 * Positioned layer contract for trade marks drawn as circles, dots and bars. They are supplied as
 * lists or one at a time, can be removed from an x onward or by the Stable removals, and have
 * separate pixel-scoring and highlight switches for bars and circles.
 */
package velox.bookmap;

import java.awt.Color;
import java.util.List;

import velox.config.beans.studies.VolumeDotsDrawingType;

public interface TradeCirclesApi extends PositionedLayer {

    /**
     * Positions and colours arrive as separate lists rather than as one list of records.
     */
    void addCircles(final List<Integer> xl, final List<Integer> yl, final List<Color> colors);

    /**
     * The two colours are shared by the whole batch, while the ratios come as a list.
     */
    void addColoredCircles(final List<Integer> xl, final List<Integer> yl, final Color color1, final Color color2, final List<Double> ratios);

    void addBar(int t, int y, Color color);

    void addColoredBar(int t, int h, Color bidClr, Color askClr, double ratio);

    void removeBarsStable();

    void addBars(
            final List<Integer> xl,
            final List<Double> yl1,
            final List<Double> yl2,
            final List<Color> colors);

    /**
     * Bid colours, ask colours and ratios are given as lists here, and one VolumeDotsDrawingType
     * covers the whole batch.
     */
    void addVolumeDots(
            List<Integer> xl,
            List<Double> y1l,
            List<Double> y2l,
            List<Color> bidColorList,
            List<Color> askColorList,
            List<Double> ratioList,
            VolumeDotsDrawingType circlesAsBars);

    void addTrade(int t, double y, double rad, Color color);

    void addTradeDot(
            int x,
            double y,
            double radius,
            Color bidColor,
            Color askColor,
            double bidRatio,
            VolumeDotsDrawingType circlesAsBars);

    void removeTradesStable();

    /**
     * The StartingFromX removals take an x coordinate, unlike the Stable removals, which take no
     * argument.
     */
    void removeBarsStartingFromX(int t);

    void removeTradesStartingFromX(int t);

    void reset(int n);

    void setBarsHeight(int h);

    void setBarWidth(int n);

    void setBarsHeightLineLength(int n);

    void setBarsHeightLineVisible(boolean b);

    void setCirclesAsBars(boolean b);

    void setColors(Color c1, Color c2);

    void setHighlightByX(int x);

    void setVisibleParts(boolean bars, boolean circles);

    double getRowHeightPx();

    void setMultiplier(double mult);

    void setHighlightedCircles(boolean b);

    void setHighlightedBars(boolean b);

    /**
     * Bars and circles have their own scoring methods and their own tolerance setters.
     */
    int getPixelScoreBar(int x, int y);

    int getPixelScoreCircle(int x, int y);

    void setBarTolerance(int n);

    void setCircleTolerance(int n);

    void setFontSize(final int height);
}
