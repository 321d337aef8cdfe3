/*
 * Native-backed column layer that inherits subpixel offsetting from BufferedLayer; Java only
 * builds the native object and converts colors, while the value, visibility, multiplier and font
 * setters are native. Class initialization runs the initFieldId of AbstractLayer, then
 * BufferedLayer, then this class.
 */
package velox.opengl.painter.layers;

import java.awt.Color;

import velox.bookmap.BarAndTextColumnApi;

/**
 * Column of volume bars and numbers
 *
 */
public class BarAndTextColumnLayer extends BufferedLayer implements BarAndTextColumnApi {

	private static native void initFieldId();
	
	static {
		initFieldId();
	}
	
	/**
	 * Every sizing argument goes unchanged to the native construct; levelHeightInMm, absTickSize,
	 * aoiHeightPx and levelsNumber are neither checked nor stored in Java.
	 */
	protected BarAndTextColumnLayer(int x, int y, int width, int height, double levelHeightInMm, double absTickSize,
			long aoiHeightPx, int levelsNumber) {
		construct(x, y, width, height, levelHeightInMm, absTickSize, aoiHeightPx, levelsNumber);
	}

	/**
	 * Starts at 0,0 with size 1x1; the inherited native resize and move can change that
	 * afterwards.
	 */
	public BarAndTextColumnLayer(double levelHeightInMm, double absTickSize, long aoiHeightPx, int levelsNumber) {
		this(0, 0, 1, 1, levelHeightInMm, absTickSize, aoiHeightPx, levelsNumber);
	}
	
	private native void construct(int x, int y, int width, int height, double levelHeightInMm, double absTickSize,
			long aoiHeightPx, int levelsNumber);
	
	private native void setColors(int cBid, int cAsk, int cColdest, int cHot, int cHottest, int cText);
	
	/**
	 * Packs each Color into an ARGB int with getRGB, keeping argument order; a null color throws
	 * NullPointerException before the native call.
	 */
	@Override
	public void setColors(Color cBid, Color cAsk, Color cColdest, Color cHot, Color cHottest, Color cText) {
		setColors(cBid.getRGB(), cAsk.getRGB(), cColdest.getRGB(), cHot.getRGB(), cHottest.getRGB(), cText.getRGB());
	}
	
	@Override
	public native void setValues(int[] left, int[] right, int cycleOffset, int cycleLength, double markerPosition, int lastIndex, boolean clear);
	
	@Override
	public native void setSeparateVolumes(boolean separateVolumes);
	
	@Override
	public native void setShowZeroes(boolean showZeroes);
	
	@Override
	public native void showLeft(boolean showLeft);
	
	@Override
	public native void showRight(boolean showRight);
	
	@Override
	public native void showBars(boolean showBars);

	@Override
	public native void showNumbers(boolean showNumbers);
	
	@Override
	public native void showMaxValue(boolean showMaxValue);

	@Override
	public native void setMultiplier(double multiplier);

	@Override
	public native void setFontSize(int fontSize);

}
