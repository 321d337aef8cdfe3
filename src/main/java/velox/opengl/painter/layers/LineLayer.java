/*
 * Wraps a native data series. reset takes a capacity, addData passes values (optionally with buy
 * flags and legend strings), removeLast drops the last entry, and width, style, tolerance and
 * highlight go to native setters. The line color is the one value also kept in Java, so getColor
 * answers without a native call.
 */
package velox.opengl.painter.layers;

import java.awt.Color;

import velox.bookmap.DataSeries;

public class LineLayer extends AbstractLayer implements DataSeries {

	private native void construct(int x, int y, int width, int height);

	protected LineLayer(int x, int y, int width, int height) {
		construct(x, y, width, height);
	}

	public LineLayer() {
		this(0, 0, 1, 1);
	}

	@Override
	public native void reset(int capacity);
	@Override
	public native void addData(double[] data);
	@Override
	public native void removeLast();

	private native void setColor(String label, int color);
	@Override
	public void setLabelColor(String label, Color color) {
		// Label colors go to a separate native overload and leave the cached lineColor unchanged.
		setColor(label, color.getRGB());
	}

	@Override
	public native int getLeftLineWidth();
	@Override
	public native int getRightLineWidth();
	@Override
	public native void setLineWidth(int lineWidth, int backgroundLineWidth);

	@Override
	public native void setLineStyle(short lineType, short gapLength, short dashLength, short scale);

	@Override
	public void setColor(Color lineColor) {
		// The color is cached before the native call, so getColor returns the last color given
		// here.
		this.lineColor = lineColor;

		setColor(lineColor.getRGB());
	}

	private native void setColor(int lineColor);
	/**
	 * Null until setColor(Color) runs, and only that method writes it.
	 */
	private Color lineColor;

	@Override
	public Color getColor() {
		return lineColor;
	}

	@Override
	public native void addData(double[] y, boolean[] buy, String[] legend);
	@Override
	public native int getDataInPixelScore(int x, int y);
	@Override
	public native void setTolerance(int turnOffTolerance);
	@Override
	public native void setHighlighted(boolean highlighted);
	@Override
	public native int getLastYPixel();

	private static native void initFieldId();

	static {
		initFieldId();
	}
}
