/*
 * Native-backed bid and ask layer built on BufferedLayer, so it also takes a subpixel x offset.
 * Java converts only two inputs, the two colors to ARGB ints and the aggregation choice to an int
 * mode; every other setter is native.
 */
package velox.opengl.painter.layers;

import java.awt.Color;

import velox.bookmap.AggregatedBidAskLayer;

public class CobnLayer extends BufferedLayer implements AggregatedBidAskLayer {
	
	private static native void initFieldId();

	static {
		initFieldId();
	}

	protected CobnLayer(int windowX, int windowY, int windowWidth, int windowHeight) {
		this.construct(windowX, windowY, windowWidth, windowHeight);
	}

	public CobnLayer() {
		this(0, 0, 1, 1);
	}

	private native void construct(int windowX, int windowY, int windowWidth, int windowHeight);

	@Override
	public native void setValues(int[] values, int currentIndex, int period, int totalLength);
	
	@Override
	public native void setShowZeroes(boolean showZeroes);

	@Override
	public native void setShowBidAsk(boolean showBid, boolean showAsk, int method);

	@Override
	public native void setSplit(boolean split);

	@Override
	public native void setInverse(boolean inverse);

	@Override
	public native void setMultiplier(double multiplier);
	
	private native void setColors(int bidColor, int askColor);

	@Override
	public void setColors(Color bidColor, Color askColor) {
		this.setColors(bidColor.getRGB(), askColor.getRGB());
	}
	
	private native void setAggregationMode(int mode);
	
	@Override
	public void setAggregation(Aggregation aggregation) {
		// The native side receives aggregation.getValue(), not the enum itself, so the mode
		// follows that value rather than declaration order.
		setAggregationMode(aggregation.getValue());
	}

	@Override
	public native void setFontSize(int fontSize);

}
