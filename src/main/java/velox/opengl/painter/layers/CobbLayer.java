/*
 * Native-backed histogram layer configured at construction with binSizeInMm and maxVolumeMm, which
 * Java passes to native construct without storing them. Values, hidden volume, order markers,
 * display flags, multiplier and font size go straight to native methods; setColors is the only
 * Java logic.
 */
package velox.opengl.painter.layers;

import java.awt.Color;

import velox.bookmap.VolumeHistogramLayer;

public class CobbLayer extends AbstractLayer implements VolumeHistogramLayer {

	private native static void initFieldId();
	
	static {
		initFieldId();
	}
	
	protected CobbLayer(int x, int y, int width, int height, double binSizeInMm, double maxVolumeMm) {
		construct(x, y, width, height, binSizeInMm, maxVolumeMm);
	}

	/**
	 * Default bounds are 0,0 and 1x1; the two sizing arguments are still required.
	 */
	public CobbLayer(double binSizeInMm, double maxVolumeMm) {
		this(0, 0, 1, 1, binSizeInMm, maxVolumeMm);
	}
	
	private native void construct(int x, int y, int width, int height, double binSizeInMm, double maxVolumeMm);
	
	@Override
	public void setColors(Color cBid, Color cAsk, Color cDiff, Color cText, Color cMax, Color cMaxText) {
		setColors(cBid.getRGB(), cAsk.getRGB(), cDiff.getRGB(), cText.getRGB(), cMax.getRGB(), cMaxText.getRGB());
	}
	
	private native void setColors(int cBid, int cAsk, int cDiff, int cText, int cMax, int cMaxText);
	
	@Override
	public native void setValues(int[] values, int firstAskIndex);
	
	@Override
	public native void setHiddenVolume(int[] values);

	@Override
	public native void setMaxOrders(int[] maxOrders, double minPx, double maxPx);

	@Override
	public native void setOrderPositions(int[] rows, int[] volumes);

	@Override
	public native void setShowBidAsk(boolean showBid, boolean showAsk);

	@Override
	public native void setShowMaxValue(boolean showMaxValue);

	@Override
	public native void setSplit(boolean split);

	@Override
	public native void setInverse(boolean inverse);

	@Override
	public native void setMultiplier(double multiplier);

	@Override
	public native void setFontSize(int fontSize);

}
