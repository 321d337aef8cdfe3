/*
 * Java front end for a native layer that draws trades as circles or dots, plus separate bars. Each
 * public method either is native or converts its arguments first: Lists go through DrawingArrays
 * into primitive arrays and Colors become packed RGB ints via getRGB, so native code sees only
 * primitives. Data enters in batches (addBars, addCircles, addVolumeDots, addColoredCircles) or
 * one item at a time through the addTradeStable and addBarStable overloads. It is removed by x
 * position or all at once with removeTradesStable and removeBarsStable. The static block runs
 * initFieldId once when the class initializes.
 */
package velox.opengl.painter.layers;

import java.awt.Color;
import java.util.List;
import java.util.stream.Collectors;

import velox.bookmap.TradeCirclesApi;
import velox.bookmap.DrawingArrays;
import velox.config.beans.studies.VolumeDotsDrawingType;

public class TradeCirclesLayer extends BufferedLayer implements TradeCirclesApi {

	private native void construct(int offsetY, int rowHeight, int bottomOffset, int horizontalOffset);

	protected TradeCirclesLayer(int offsetY, int rowHeight, int bottomOffset, int horizontalOffset) {
		construct(offsetY, rowHeight, bottomOffset, horizontalOffset);
	}
	
	public TradeCirclesLayer() {
		// Default geometry: offsetY 0, rowHeight 0, bottomOffset 1, horizontalOffset 1.
		this(0, 0, 1, 1);
	}
	
	private native void setColors(int outlineColor, int middleColor);

	@Override
	public void setColors(Color outlineColor, Color middleColor) {
		// Resolves to the private native int overload; a null color throws NullPointerException
		// here.
		setColors(outlineColor.getRGB(), middleColor.getRGB());
	}
	
	@Override
	public native void setBarsHeight(int barsHeight);
	
	@Override
	public native void setBarWidth(int barWidth);

	@Override
	public native void setBarsHeightLineVisible(boolean visible);
		
	@Override
	public native void setVisibleParts(boolean traderesVisible, boolean barresVisible);
	
	@Override
	public native void setBarsHeightLineLength(int length);
	
	@Override
	public native void setCirclesAsBars(boolean asBarss);
	
	@Override
	public native void reset(int x);
	
	@Override
	public native void removeTradesStartingFromX(int firstXToBeDeleted);

	@Override
	public native void removeBarsStartingFromX(int firstXToBeDeleted);

	private native void addTradesWithGradients(int[] x, double[] lowerPrice, double[] higherPrice, int[] color);
	
	/**
	 * Builds an int array the same length as color, one packed RGB per entry. An empty array
	 * yields an empty int array, and a null element stops with NullPointerException before the
	 * native call.
	 */
	private void addTradesWithGradientColors(int[] x, double[] lowerPrice, double[] higherPrice, Color[] color) {
		int[] rgbColors = new int[color.length];
		for (int i = 0; i < color.length; i++) {
			rgbColors[i] = color[i].getRGB();
		}
		addTradesWithGradients(x, lowerPrice, higherPrice, rgbColors);
	}
	
	private native void addTradesWithPercentages(int[] xs, double[] lowerPrices, double[] upperPrices, int[] startRgbColors, int[] endRgbColors, double[] percentages, int type);
	
	@Override
	public void addBars(List<Integer> xs, List<Double> lowerPrices, List<Double> upperPrices, List<Color> colors) {
		// Interface bars are handed to the native trade list through addTradesWithGradients, not
		// to addBarsWithGradient.
		addTradesWithGradientColors(DrawingArrays.toIntArray(xs), DrawingArrays.toDoubleArray(lowerPrices), DrawingArrays.toDoubleArray(upperPrices), colors.toArray(new Color[0]));
	}

	@Override
	public void addVolumeDots(List<Integer> startXs, List<Double> rowsCount_s, List<Double> mainColors, List<Color> contourColors, List<Color> fillingColors, List<Double> percents, VolumeDotsDrawingType visualizationType) {
		// The null test comes first, so notIn is never called on null. Any other type outside
		// SECTORS, SPHERES and TWO_COLOR is rejected before any list is converted.
		if (visualizationType == null || visualizationType.notIn(VolumeDotsDrawingType.SECTORS, VolumeDotsDrawingType.SPHERES, VolumeDotsDrawingType.TWO_COLOR)) {
			throw new IllegalArgumentException("Volume Dots type is incorrect");
		}
		// Contour and filling colors are mapped to RGB ints through a stream and then to int
		// arrays; the enum is passed as its getType code.
		addTradesWithPercentages(DrawingArrays.toIntArray(startXs), DrawingArrays.toDoubleArray(rowsCount_s), DrawingArrays.toDoubleArray(mainColors), DrawingArrays.toIntArray(contourColors.stream().map(it -> it.getRGB()).collect(Collectors.toList())), DrawingArrays.toIntArray(fillingColors.stream().map(it -> it.getRGB()).collect(Collectors.toList())), DrawingArrays.toDoubleArray(percents), visualizationType.getType());
	}
	
	private native void addTradeStable(int startX, double lowerPrice, double higherPrice, int color);
	
	@Override
	public void addTrade(int startX, double lowerPrice, double higherPrice, Color color) {
		// Four-argument overload: a single trade with a single color.
		addTradeStable(startX, lowerPrice, higherPrice, color.getRGB());
	}

	private native void addTradeStable(int startX, double lowerPrice, double higherPrice, int contourRgb, int fillingRgb, double percent, int visualizationType);
	
	@Override
	public void addTradeDot(int startX, double lowerPrice, double higherPrice, Color contourColor, Color fillingColor, double percent, VolumeDotsDrawingType visualizationType) {
		// Same type check as addVolumeDots, so a single dot accepts exactly the types a batch
		// does.
		if (visualizationType == null || visualizationType.notIn(VolumeDotsDrawingType.SECTORS, VolumeDotsDrawingType.SPHERES, VolumeDotsDrawingType.TWO_COLOR)) {
			throw new IllegalArgumentException("Volume Dots type is incorrect");
		}
		// Seven-argument overload of addTradeStable, carrying the contour and filling colors, the
		// percent and the type code.
		addTradeStable(startX, lowerPrice, higherPrice, contourColor.getRGB(), fillingColor.getRGB(), percent, visualizationType.getType());
	}

	@Override
	public native void removeTradesStable();
	
	private native void addBarsWithGradient(int[] x, int[] y, int[] color);
	
	private void addBarsWithGradientColors(int[] x, int[] y, Color[] color) {
		int[] rgbColors = new int[color.length];
		for (int i = 0; i < color.length; i++) {
			rgbColors[i] = color[i].getRGB();
		}
		addBarsWithGradient(x, y, rgbColors);
	}

	private native void addBarsWithPercentages(int[] x, int[] y, int bottomColor, int color, double[] percentage);
	
	@Override
	public void addCircles(List<Integer> x, List<Integer> y, List<Color> color) {
		// Interface circles go to the native bar list through addBarsWithGradientColors.
		addBarsWithGradientColors(DrawingArrays.toIntArray(x), DrawingArrays.toIntArray(y), color.toArray(new Color[0]));
	}

	@Override
	public void addColoredCircles(List<Integer> x, List<Integer> y, Color bottomColor, Color color, List<Double> percentage) {
		// One bottom color and one color are shared by every point; only the percentage is given
		// per point.
		addBarsWithPercentages(DrawingArrays.toIntArray(x), DrawingArrays.toIntArray(y), bottomColor.getRGB(), color.getRGB(), DrawingArrays.toDoubleArray(percentage));
	}

	private native void addBarStable(int x, int y, int color);
	
	@Override
	public void addBar(int x, int y, Color color) {
		addBarStable(x, y, color.getRGB());
	}

	private native void addBarStable(int x, int y, int bottomColor, int color, double percentage);
	
	@Override
	public void addColoredBar(int x, int y, Color bottomColor, Color color, double percentage) {
		// Five-argument overload of addBarStable, as opposed to the three-argument one that addBar
		// uses.
		addBarStable(x, y, bottomColor.getRGB(), color.getRGB(), percentage);
	}

	@Override
	public native void removeBarsStable();
	
	@Override
	public native void setFontSize(int fontSize);
	
	@Override
	public native void setHighlightByX(int x);
	
	@Override
	public native double getRowHeightPx();
	
	@Override
	public native void setMultiplier(double maxTradeSize);
	
	@Override
	public native void setHighlightedCircles(boolean value);
	
	@Override
	public native void setHighlightedBars(boolean value);
	
	@Override
	public native int getPixelScoreBar(int x, int y);
	
	@Override
	public native int getPixelScoreCircle(int x, int y);

	@Override
	public native void setBarTolerance(int tolerance);
	
	@Override
	public native void setCircleTolerance(int tolerance);

	private static native void initFieldId();
	
	static {
		initFieldId();
	}
	
}
