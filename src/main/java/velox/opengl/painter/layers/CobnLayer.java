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
		// Starts at the origin with size 1x1. Use move and resize to place it.
		this(0, 0, 1, 1);
	}

	private native void construct(int windowX, int windowY, int windowWidth, int windowHeight);

	@Override
	public native void setValues(int[] arg0, int arg1, int arg2, int arg3);
	
	@Override
	public native void setShowZeroes(boolean arg0);

	@Override
	public native void setShowBidAsk(boolean arg0, boolean arg1, int arg2);

	@Override
	public native void setSplit(boolean arg0);

	@Override
	public native void setInverse(boolean arg0);

	@Override
	public native void setMultiplier(double arg0);
	
	private native void setColors(int arg0, int arg1);

	@Override
	public void setColors7(Color arg0, Color arg1) {
		// Two packed ARGB colors, passed in argument order.
		this.setColors(arg0.getRGB(), arg1.getRGB());
	}
	
	private native void setAggregationMode(int arg0);
	
	@Override
	public void setAggregation(Aggregation arg0) {
		// Native code receives the enum's integer value, not the enum itself.
		setAggregationMode(arg0.getValue());
	}

	@Override
	public native void setFontSize(int arg0);

}
