/*
 * Java side of a native layer that draws user indicators, each keyed by an int id. addIndicator
 * configures the indicator through updateIndicator and then records its name in a Java map.
 * getTitle reads that map for the id that native code last scored highest. The highlighted flag
 * lives only in Java and is applied when updateIndicator runs, so changing it does not restyle an
 * indicator until that indicator is updated again.
 */
package velox.opengl.painter.layers;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import velox.bookmap.UserIndicatorApi;
import velox.bookmap.DrawingArrays;
import velox.bookmap.ImageUtils;

public class UserIndicatorLayer extends AbstractLayer implements UserIndicatorApi {

	private native void construct(int x, int bid1X, int ask1X, int bid);

	protected UserIndicatorLayer(int x, int bid1X, int ask1X, int bid) {
		construct(x, bid1X, ask1X, bid);
	}
	
	public UserIndicatorLayer() {
		this(0, 0, 1, 1);
	}
	
	
	@Override
	public native void reset(int size);

	@Override
	public native void expand(int size);
	
	private native void configureIndicator(int realId, short yScale, short yOffset, int lineWidth, int positiveColor, short yScaleAlt, short yOffsetAlt, int lineWidthAlt, int negativeColor, int[] rgbImage, int imageWidth, int imageHeight, int yPositionNative, int xPositionNative);

	public void updateIndicator(int realId, short yScale, short yOffset, int lineWidth, Color positiveColor, short yScaleAlt, short yOffsetAlt, int lineWidthAlt, Color negativeColor, BufferedImage image, int yPosition, int xPosition) {
		// A null image is sent as a null array with width and height 0.
		int[] imageData = image == null ? null : ImageUtils.toRgbArray(image);
		int imageWidth = image == null ? 0 : image.getWidth();
		int imageHeight = image == null ? 0 : image.getHeight();
		// The highlighted indicator is drawn thicker and brighter
		if (realId == getLastHighScoredIndicatorId() && highlighted) {
			// Worked example: lineWidth 2 becomes 3 and lineWidthAlt becomes 4, whatever alt width
			// was passed in.
			lineWidth++;
			lineWidthAlt = lineWidth + 1;
			positiveColor = positiveColor.brighter();
			negativeColor = negativeColor.brighter();
		}
		configureIndicator(realId, yScale, yOffset, lineWidth, positiveColor.getRGB(), yScaleAlt, yOffsetAlt, lineWidthAlt, negativeColor.getRGB(), imageData, imageWidth, imageHeight, yPosition, xPosition);
	}

	private native void setIndicatorPoints(int indicatorId, int[] periods, double[] values);
	
	@Override
	public void setIndicatorPoints(int indicatorId, ArrayList<Integer> periods, ArrayList<Double> values) {
		// Both lists are converted to primitive arrays before the private native overload is
		// called.
		setIndicatorPoints(indicatorId, DrawingArrays.toIntArray(periods), DrawingArrays.toDoubleArray(values));
	}

	@Override
	public native void resetIndicatorPoints();

	private native int getColorNative();
	
	@Override
	public Color getColor() {
		// Color(int) ignores the top byte, so the returned color is always opaque.
		return new Color(getColorNative());
	}

	private boolean highlighted;

	@Override
	public void setHighlighted(boolean state) {
		this.highlighted = state;
	}

	private Map<Integer, String> indicatorNames = new HashMap<Integer, String>();

	@Override
	public String getTitle() {
		// Returns null when no name was recorded for that id.
		return indicatorNames.get(getLastHighScoredIndicatorId());
	}

	@Override
	public void addIndicator(int id, short yScale, short yOffset, int lineWidth, Color positiveColor, short yScaleAlt, short yOffsetAlt, int lineWidthAlt, Color negativeColor, BufferedImage image, int yPosition, int xPosition, String strategyName) {
		updateIndicator(id, yScale, yOffset, lineWidth, positiveColor, yScaleAlt, yOffsetAlt, lineWidthAlt, negativeColor, image, yPosition, xPosition);
		// The indicator is configured before its name is stored; a repeated id replaces the
		// earlier name.
		indicatorNames.put(id, strategyName);
	}

	@Override
	public native int getDataInPixelScore(int pixelScore, int spaceLeft);

	@Override
	public native int getLastHighScoredIndicatorId();

	@Override
	public native int getLastYPixel();
	
	private static native void initFieldId();
	
	static {
		initFieldId();
	}
	
}
