/*
 * Turns the sampled order-book data into the trade-volume dots and the volume bars of a chart, and
 * hands them to a TradeCirclesApi in batches. drawVolume sets the bar sizes, then drawDots and
 * drawBars each rebuild their columns from an offset. They put the live column in a separate set
 * from the stable ones. Dot diameters follow a power of volume with a floor of 6, and above 150
 * they grow only logarithmically. The constants for that log curve are found once by bisection in
 * the static block. The CircleState made by the last drawDots is shared with the aggregator
 * callbacks computeCircleRadius and setMinRadius.
 */
package velox.bookmap;

import java.awt.Color;
import java.util.ArrayList;

import velox.api.layer1.common.Log;
import velox.config.beans.studies.ClusteringType;
import velox.config.beans.studies.VolumeBarDrawingType;
import velox.config.beans.studies.VolumeBarSettings;
import velox.config.beans.studies.VolumeDotsDrawingType;
import velox.config.beans.studies.VolumeDotsSettings;

public class VolumeRenderer implements ClusteringAggregator.HeatmapTimeframe {

    private int barsHeight = 40;
    private int barWidth = 5;

    /**
     * Read once from the setting "circles_as_bars" in the constructor and passed on to the chart.
     */
    private final boolean circlesAsBars;

    protected static boolean useLegacyCircleSize = true;

    private final TradeCirclesApi chart;
    private VolumeRenderer.CircleState currentCircleState;

    private ColorManager colorPalette = ColorManager.getInstance();

    /**
     * transitionPoint and softClipBase are the dx and base arguments of softClip, fixed once when
     * the class loads.
     */
    private static final double transitionPoint;
    private static final double softClipBase;

    static {
        double small = 0;
        double big = -100000;
        double answer = 0;
        double shift = 0;

        // Bisection for the offset where the soft-clipped diameter keeps a non-negative slope at 150
        for (int i = 0; i < 200; i++) {
            // Each step searches over shift between 0 and -100000. It takes the base that makes
            // the curve pass through 150 at value 150, and measures the forward-difference slope
            // just above 150. A shift is kept when that slope is non-negative, and answer holds
            // the last such shift.
            shift = (small + big) / 2.0d;
            double base = findClipOffset(shift);
            double val = ((softClip(150 + 0.01d, shift, base) - 150d)) / 0.01d;
            if (val < 0) {
                big = shift;
            } else {
                small = shift;
                answer = shift;
            }
        }
        double base = findClipOffset(answer);
        Log.debug("Circle diameter derivative near the transition point=" +
            ((softClip(150 + 0.01d, answer, base) - 150d)) / 0.01d);

        Log.debug("Circles soft clipping offset=" + big);
        Log.debug("Circles soft clipping base=" + base);

        transitionPoint = answer;
        softClipBase = base;
    }

    /**
     * Bisects base between 150 and -100000 over 200 steps so that softClip(150, threshold, base)
     * comes out at 150. This makes the clipped curve meet the unclipped value where clipping
     * starts. Because base stays below 150, the logarithm argument 150-base stays positive.
     */
    private static double findClipOffset(double threshold) {
        double small = 150;
        double big = -100000;

        for (int i = 0; i < 200; i++) {
            double shift = (small + big) / 2.0d;
            double base = softClip(150, threshold, shift);
            double val = 150 - base;
            if (val < 0) {
                small = shift;
            } else {
                big = shift;
            }
        }
        return big;
    }

    /**
     * The multiplier is handed straight to the chart, and this class does not read it again.
     */
    public VolumeRenderer(TradeCirclesApi chart, double multiplier) {
        chart.setMultiplier(multiplier);

        this.chart = chart;

        circlesAsBars = "1".equals(SettingsStore.getSetting("circles_as_bars"));
        chart.setCirclesAsBars(circlesAsBars);
    }

    public TradeCirclesApi getChart() {
        return chart;
    }

    public void drawVolume(
        VolumeDotsSettings volumeDotsSettings, VolumeBarSettings volumeBarSettings,
        BookMapRecorder recorder, BookMapChart bookMapChart, int offset, long timeMicros) {

        // The bar width is read from the settings on every call, and bars are regrouped at that
        // width.
        this.barWidth = volumeBarSettings.getWidth();

        // The bar height is clamped from 20 up to 80% of the chart height; for a chart under 25
        // pixels high the upper bound wins and the result is below 20.
        barsHeight = Math.max(barsHeight, 20);
        barsHeight = Math.min(barsHeight, (int) (0.8 * chart.getHeight()));
        chart.setBarsHeight(barsHeight);
        chart.setBarWidth(barWidth);

        BookSampler sampler = bookMapChart.getModel();

        Color buyColor = colorPalette.getColor("Buy Trades Circles");
        Color sellColor = colorPalette.getColor("Sell Trades Circles");

        // Dots are drawn before bars, and setVisibleParts runs last to pick which of the two kinds
        // shows.
        drawDots(
            volumeDotsSettings, bookMapChart, recorder, sampler, offset, buyColor, sellColor,
            volumeDotsSettings.getDrawingType(), timeMicros);

        drawBars(
            volumeBarSettings, bookMapChart, recorder, sampler, offset, buyColor, sellColor,
            volumeBarSettings.getDrawingType(), timeMicros);

        chart.setVisibleParts(volumeBarSettings.isActive(), volumeDotsSettings.isActive());
    }

    private void drawDots(VolumeDotsSettings volumeDotsSettings,
        BookMapChart bookMapChart, BookMapRecorder recorder, BookSampler sampler,
        int offset, Color buyColor, Color sellColor,
        VolumeDotsDrawingType drawingType, long timeMicros) {

        // With any clustering type other than NONE, every column is rebuilt from index 0, because
        // clustered values can change across all columns.
        if(sampler.bidLevels.clusteringType != ClusteringType.NONE) {
            offset = 0;
        }
        // Dots from the offset onward are removed first and then rebuilt below, so columns before
        // the offset keep what they had.
        chart.removeTradesStartingFromX(offset);

        ArrayList<Integer> posX = new ArrayList<>();
        ArrayList<Double> posY = new ArrayList<>();
        ArrayList<Double> height = new ArrayList<>();
        ArrayList<Color> color = new ArrayList<>();
        ArrayList<Double> ratios = new ArrayList<>();
        ArrayList<Color> colorBase = new ArrayList<>();

        ArrayList<Integer> livePosX = new ArrayList<>();
        ArrayList<Double> livePosY = new ArrayList<>();
        ArrayList<Double> liveHeight = new ArrayList<>();
        ArrayList<Color> liveColor = new ArrayList<>();
        ArrayList<Double> liveRatios = new ArrayList<>();
        ArrayList<Color> liveColorBase = new ArrayList<>();

        CircleState circleState = new CircleState(drawingType);

        circleState.buyColor = buyColor;
        circleState.sellColor = sellColor;
        circleState.minPixelVolume = volumeDotsSettings.getMinPixelVolume();
        // The alpha setting is a percentage raised to the power 1.5; for example 25 gives 0.25^1.5
        // = 0.125, and 100 gives 1.
        circleState.alphaPower = Math.pow(0.01d * volumeDotsSettings.getCurrentCircleAlpha(), 1.5d);
        circleState.circleSize = circleDiameterFromSize(volumeDotsSettings.getCurrentCircleSize());
        circleState.exponent = getDotsExponent(volumeDotsSettings);

        // Published before the aggregator's recalculate below, which can call setMinRadius and
        // computeCircleRadius on this state; until the first drawDots this field is null.
        currentCircleState = circleState;

        sampler.bidLevels.setTargetHeight(circleState.circleSize);

        // Only the non-legacy sizing gives the aggregator a threshold, taken from the size
        // setting, the dot exponent and the sampler's price offset.
        if(!useLegacyCircleSize) {
            sampler.bidLevels.setThreshold(computeRawCircleSize(
                volumeDotsSettings.getCurrentCircleSize(),
                getDotsExponent(volumeDotsSettings),
                sampler
            ));
        }

        sampler.bidLevels.recalculate();

        // Empty columns are skipped, so addSet never divides by a zero total. Each y position is
        // the dot's distance from the sampler's reference index.
        for (int i = offset; i <= sampler.currentIndex; i ++) {
            if (sampler.bidLevels.volumes[i] != 0) {
                double center = sampler.bidLevels.averages[i];
                int totalVolume = sampler.bidLevels.volumes[i];
                int buyVolume = sampler.bidLevels.bidVolumes[i];
                double distance = sampler.referenceIndex - center;
                // the live column is drawn separately from the stable ones
                if (sampler.bidLevels.anchorIndex == i) {
                    addSet(center, totalVolume, buyVolume, i, distance, sampler, circleState,
                        livePosX, livePosY, liveHeight, liveColor, liveRatios, liveColorBase);
                } else {
                    addSet(center, totalVolume, buyVolume, i, distance, sampler, circleState,
                        posX, posY, height, color, ratios, colorBase);
                }
            }
        }

        // Only the first live entry is drawn. When there is no live dot, removeTradesStable is
        // called in place of a live draw.
        boolean circleExists = false;

        if (VolumeDotsDrawingType.GRADIENT == drawingType) {
            chart.addBars(posX, posY, height, color);
            if (livePosX.size() > 0) {
                circleExists = true;
                chart.addTrade(livePosX.get(0), livePosY.get(0), liveHeight.get(0), liveColor.get(0));
            }
        } else {
            chart.addVolumeDots(posX, posY, height, color, colorBase, ratios, drawingType);
            if (livePosX.size() > 0) {
                circleExists = true;
                chart.addTradeDot(livePosX.get(0), livePosY.get(0), liveHeight.get(0), liveColor.get(0),
                    liveColorBase.get(0), liveRatios.get(0), drawingType);
            }
        }

        if (!circleExists) {
            chart.removeTradesStable();
        }

        if(CalloutManager.isEnabled()) {
            CalloutManager.highlightPeak(posX, posY, height, chart.getRowHeightPx());
        }
    }

    private double getDotsExponent(VolumeDotsSettings volumeDotsSettings) {
        // The dot diameter follows the cube root of volume for spheres and the square root for all
        // other drawing types.
        return volumeDotsSettings.getDrawingType() == VolumeDotsDrawingType.SPHERES ? 0.3333333333333333d : 0.5d;
    }

    /**
     * Maps a size percentage to a diameter through a squared curve, then truncates it to an
     * integer. For example 0 gives 4, 50 gives (0.6^2)*100 = 36, and 100 gives 100.
     */
    private double circleDiameterFromSize(int size /* percentage */ ) {
        return (int) (100 * (Math.pow(size / 100d * 0.8d + 0.2d, 2)));
    }

    /**
     * For example, size 50 gives a base of 25, which is then scaled by 0.6 and by
     * (centerOffset*tickSize) raised to the exponent.
     */
    private double computeRawCircleSize(int size, double exponent, BookSampler sampler) {
        double tickOffset = sampler.centerOffset * sampler.tickSize;

        double baseValue = Math.pow(size / 100d, 2) * 100;

        return baseValue * 0.6 * Math.pow(tickOffset, exponent);
    }

    private void addSet(double center, int totalVolume, int buyVolume, int i, double distance, BookSampler sampler,
        VolumeRenderer.CircleState circleState, ArrayList<Integer> posX, ArrayList<Double> posY,
        ArrayList<Double> height, ArrayList<Color> color, ArrayList<Double> ratios, ArrayList<Color> colorBase) {

        double circleSize = computeCircleSize(totalVolume, circleState);

        // Opacity falls linearly as the diameter grows from 6 to 40, and diameters past 40 count
        // as 40. For a diameter of 6 alpha is 255, and for 40 it is 255*(1-alphaPower); with
        // alphaPower 1 that is 0. The result is then clamped to 0..255.
        int alpha = (int) Math.round(255 * ( 1 - circleState.alphaPower * (Math.min(circleSize, 40) - 6) / 34.0d));
        alpha = Math.min(Math.max(alpha, 0), 255);

        // A zero size means the volume was below the minimum, so that column gets no dot at all.
        if (circleSize > 0) {
            posX.add(i);
            posY.add(distance);
            // The height list stores half the diameter.
            height.add(circleSize / 2.0);

            // Gradient dots mix buy and sell into one color by buy share. Other types keep a pure
            // buy color, a pure sell color and the buy ratio for the chart to split the dot.
            if (VolumeDotsDrawingType.GRADIENT == circleState.drawingType) {
                color.add(blendColor(circleState.buyColor, circleState.sellColor, alpha, buyVolume, totalVolume));
            } else {
                ratios.add((double) buyVolume / totalVolume);
                color.add(blendColor(circleState.buyColor, circleState.buyColor, alpha, buyVolume, totalVolume));
                colorBase.add(blendColor(circleState.sellColor, circleState.sellColor, alpha, buyVolume, totalVolume));
            }
        }
    }

    private void drawBars(VolumeBarSettings volumeBarSettings, BookMapChart bookMapChart,
        BookMapRecorder recorder, BookSampler sampler, int offset, Color buyColor, Color sellColor,
        VolumeBarDrawingType drawingType, long timeMicros) {

        // The offset is updated before firstIndex is computed, so bar edges shift together with
        // the sampled time window.
        updateBarOffset(sampler);

        if(sampler.bidLevels.clusteringType != ClusteringType.NONE) {
            offset = 0;
        }

        ArrayList<Integer> barX = new ArrayList<>();
        ArrayList<Integer> barHeight = new ArrayList<>();
        ArrayList<Color> color = new ArrayList<>();
        ArrayList<Double> ratios = new ArrayList<>();

        ArrayList<Integer> liveBarX = new ArrayList<>();
        ArrayList<Integer> liveBarHeight = new ArrayList<>();
        ArrayList<Color> liveColor = new ArrayList<>();
        ArrayList<Double> liveRatios = new ArrayList<>();

        // Moves the start back onto the bar grid, where (index + barOffset) is a multiple of
        // barWidth. For example, offset 13, barOffset 3 and width 5 give 13 - (16 % 5) = 12.
        int firstIndex = offset - (int) ((barOffset + offset) % barWidth);
        chart.removeBarsStartingFromX(firstIndex);

        if (firstIndex < 0) {
            firstIndex += barWidth;
        }
        // The ask levels are given a fixed target height equal to the diameter for size 40, which
        // is 57.
        sampler.askLevels.setTargetHeight(circleDiameterFromSize(40));
        sampler.askLevels.recalculate();

        for (int i = firstIndex; i <= sampler.currentIndex; i += barWidth) {
            int total = 0;
            int buy = 0;

            // A bar sums up to barWidth columns but stops at currentIndex, so the newest bar may
            // cover fewer columns.
            for (int k = 0; k < barWidth && i + k <= sampler.currentIndex; k++) {
                total += sampler.askLevels.volumes[i + k];
                buy += sampler.askLevels.bidVolumes[i + k];
            }

            // Differential mode cancels matched buy and sell volume. With buy 7 and total 10 (sell
            // 3), the matched part 3 leaves buy 4 and total 4.
            if (volumeBarSettings.isDifferential()) {
                int matchPart = Math.min(buy, total - buy);
                buy -= matchPart;
                total -= 2 * matchPart;
            }

            if (total != 0) {
                // The bar that holds the anchor column becomes the live bar, centered near the
                // newest column. With width 5 and currentIndex 100 it sits at x = 99.
                if (sampler.askLevels.anchorIndex >= i && sampler.askLevels.anchorIndex < i + barWidth) {
                    addBar(sampler.currentIndex - barWidth / 2 + 1, buy, total - buy, buyColor, sellColor,
                        drawingType, liveBarX, liveBarHeight, liveColor, liveRatios);
                } else {
                    addBar(i, buy, total - buy, buyColor, sellColor, drawingType,
                        barX, barHeight, color, ratios);
                }
            }
        }

        boolean barExists = false;
        if (VolumeBarDrawingType.GRADIENT == drawingType) {
            chart.addCircles(barX, barHeight, color);

            if (liveBarX.size() > 0) {
                barExists = true;
                chart.addBar(liveBarX.get(0), liveBarHeight.get(0), liveColor.get(0));
            }
        } else {
            // Non-gradient bars use the raw buy and sell colors at a fixed alpha of 180, and the
            // per-bar ratio sets the split.
            Color baseColor1 = new Color(buyColor.getRed(), buyColor.getGreen(), buyColor.getBlue(), 180);
            Color baseColor2 = new Color(sellColor.getRed(), sellColor.getGreen(), sellColor.getBlue(), 180);

            chart.addColoredCircles(barX, barHeight, baseColor1, baseColor2, ratios);

            if (liveBarX.size() > 0) {
                barExists = true;
                chart.addColoredBar(liveBarX.get(0), liveBarHeight.get(0), baseColor1, baseColor2,
                    liveRatios.get(0));
            }
        }

        if (!barExists) {
            chart.removeBarsStable();
        }
    }

    private long barOffset = 0;
    private long lastBarTimeA = 0;
    private long lastBarTimeB = 0;

    /**
     * When the sample interval is unchanged, the shift is the change in start time, converted into
     * whole columns and reduced modulo barWidth. When the interval changes, a different formula
     * mixes the previous and new start and interval. On the very first call both stored values are
     * 0, so for a non-zero interval the delta comes out 0.
     */
    private void updateBarOffset(BookSampler sampler) {
        long bareOffsetDelta;
        if (lastBarTimeB != sampler.sampleInterval) {
            bareOffsetDelta = (long) ((-lastBarTimeA * (double) sampler.sampleInterval + lastBarTimeB * (double) sampler.startTime)
                / (lastBarTimeB - sampler.sampleInterval) / sampler.sampleInterval);
        } else {
            bareOffsetDelta = sampler.startTime - lastBarTimeA;
        }
        barOffset += (bareOffsetDelta / sampler.sampleInterval) % barWidth;
        lastBarTimeA = sampler.startTime;
        lastBarTimeB = sampler.sampleInterval;
    }

    private void addBar(int offset, int buy, int sell, Color buyColor, Color sellColor,
        VolumeBarDrawingType drawingType, ArrayList<Integer> barX,
        ArrayList<Integer> barHeight, ArrayList<Color> color, ArrayList<Double> ratios) {
        barX.add(offset);
        barHeight.add(buy + sell);

        if (VolumeBarDrawingType.GRADIENT == drawingType) {
            color.add(blendColor(buyColor, sellColor, 180, buy, buy + sell));
        } else {
            // The caller only adds bars with a non-zero total, so this ratio has a non-zero
            // denominator.
            ratios.add((double) buy / (sell + buy));
        }
    }

    /**
     * When the two colors are equal, only alpha is applied. Otherwise color1 takes the share
     * value/max: for value 3 and max 4 the result is 75% color1 and 25% color2, with each channel
     * clamped to 0..255.
     */
    private static Color blendColor(Color color1, Color color2, int alpha, int value, int max) {
        Color color;
        if(color1.equals(color2)) {
            color = new Color(color1.getRed(), color1.getGreen(), color1.getBlue(), alpha);
        } else {
            double valueRatio = value / (double)max;
            int red = (int) Math.round(color1.getRed() * valueRatio + color2.getRed() * (1 - valueRatio));
            int green = (int) Math.round(color1.getGreen() * valueRatio + color2.getGreen() * (1 - valueRatio));
            int blue = (int) Math.round(color1.getBlue() * valueRatio + color2.getBlue() * (1 - valueRatio));
            red = Math.min(255, Math.max(0, red));
            green = Math.min(255, Math.max(0, green));
            blue = Math.min(255, Math.max(0, blue));
            color = new Color(red, green, blue, alpha);
        }
        return color;
    }

    public int getBarsHeight() {
        return barsHeight;
    }

    public void setBarsHeight(int barsHeight) {
        this.barsHeight = barsHeight;
    }

    public static class CircleState {
        /**
         * Stays 0 until setMinRadius is called. With a radius of 0, every volume at or above the
         * minimum gets the floor diameter of 6.
         */
        public double minRadius = 0;
        public double circleSize = 0;
        public double exponent = 0;
        public double alphaPower;
        public int minPixelVolume;
        public final VolumeDotsDrawingType drawingType;
        public Color buyColor;
        public Color sellColor;

        public CircleState(VolumeDotsDrawingType dotsType) {
            this.drawingType = dotsType;
        }
    }

    public CircleState getCurrentCircleState() {
        return currentCircleState;
    }

    public double computeCircleSize(int volume, VolumeRenderer.CircleState circleState) {

        return computeCircleSizeWith(volume, circleState.minRadius,
            circleState.exponent, circleState.minPixelVolume);
    }

    /**
     * Volumes below minPixelVolume give 0. Otherwise the size is radius*volume^powerMod with a
     * floor of 6, so radius 2, exponent 0.5 and volume 100 give 20. Values above 150 pass through
     * softClip.
     */
    public double computeCircleSizeWith(int volume, double radius, double powerMod,
        int minPixelVolume) {

        double value;
        if (volume < minPixelVolume) {
            value = 0;
        } else {
            value = Math.max(radius * Math.pow(volume, powerMod), 6);

            if (value > 150) {
                value = softClip(value, transitionPoint, softClipBase);
            }
        }
        return value;
    }

    /**
     * Requires value > base for the logarithm. This holds here because base is below 150 and the
     * function is only applied to values above 150.
     */
    private static double softClip(double value, double dx, double base) {
        return base + Math.log(value - base) * 30 + dx;
    }

    @Override
    public double getRowHeightPx() {
        return chart.getRowHeightPx();
    }

    @Override
    public double computeCircleRadius(int volume, double radius) {
        // Uses the exponent and minimum volume of the state from the last drawDots, with the
        // radius given by the caller, and returns half the diameter.
        return computeCircleSizeWith(volume, radius, currentCircleState.exponent,
            currentCircleState.minPixelVolume) / 2d;
    }

    @Override
    public void setMinRadius(double rawCircleSize) {
        currentCircleState.minRadius = rawCircleSize;
    }
}
