/*
 * Wraps a native time axis layer. The constructors pass the layout positions, the scale height and
 * a start/end time range to construct. Every setter either is native or first converts its Java
 * argument, a TimeZone to its ID string or a Color to a packed RGB int, before calling a native
 * method. Class initialization runs initFieldId, then TimeUtils.ensureLoaded, and only then reads
 * the shared millisecondsResolution constant from native code.
 */
package velox.opengl.painter.layers;

import java.awt.Color;
import java.util.TimeZone;

import velox.bookmap.TimeAxisApi;
import velox.opengl.painter.TimeUtils;

public class TimeAxisLayer extends AbstractLayer implements TimeAxisApi {
	/**
	 * Assigned exactly once, in the static block, from getResolutionWhenMillisecondsAppear, and
	 * read only after TimeUtils.ensureLoaded has run.
	 */
	public static final long millisecondsResolution;
	
	private native void construct(int rightPosition, int bottomPosition, int topPosition, int scaleHeight, long startTime, long endTime);

	protected TimeAxisLayer(int rightPosition, int bottomPosition, int topPosition, int scaleHeight, long startTime, long endTime) {
		construct(rightPosition, bottomPosition, topPosition, scaleHeight, startTime, endTime);
	}
	
	public TimeAxisLayer() {
		// Default layout: right 0, bottom 0, top 1, scale height 1, and a time range from 0 to 1.
		this(0, 0, 1, 1, 0, 1);
	}

	
	private static native long getResolutionWhenMillisecondsAppear();
	
	@Override
	public native void setScaleHeight(int scaleHeight);

	@Override
	public native void setTimeRange(long startTime, long endTime);

	@Override
	public void setTimeZone(TimeZone timeZone) {
		// Only the zone's ID string crosses to native code; a null zone throws
		// NullPointerException here.
		setTimeZone(timeZone.getID());
	}
	
	public native void setTimeZone(String timeZone);

	@Override
	public native void setShowGridLines(boolean showGridLines);

	@Override
	public native void setShowTimeTicksPanel(boolean show);
	
	private native void setColor(int triangleColor, int scaleColor, int gridLinesColor, int marksTextColor, int panelLineColor);

	@Override
	public void setColors(Color triangleColor, Color scaleColor, Color gridLinesColor, Color marksTextColor, Color panelLineColor) {
		// The five colors are packed in the same order the native setColor takes them, so swapping
		// arguments swaps the drawn roles.
		setColor(triangleColor.getRGB(), scaleColor.getRGB(), gridLinesColor.getRGB(), marksTextColor.getRGB(), panelLineColor.getRGB());
	}

	@Override
	public native void addValues(int[] marks);
	
	@Override
	public native void resetValues();

	@Override
	public native void removeLast();
	
	@Override
	public native void moveValues(int shift);

	@Override
	public native void setFontSize(int fontSize);
	
	private static native void initFieldId();
	
	static {
		initFieldId();
		TimeUtils.ensureLoaded();
		millisecondsResolution = getResolutionWhenMillisecondsAppear();
	}

}
