/*
 * Builds a heat map on BufferedLayer. Color rows go in through prepareData, a shift goes in
 * through update, and row geometry comes back from rowAtY, middleOfRow and getRowHeight, all
 * native. Only the background color is converted on the Java side.
 */
package velox.opengl.painter.layers;

import java.awt.Color;

import velox.bookmap.HeatmapRows;

public class HeatMapLayer extends BufferedLayer implements HeatmapRows {

	private native void construct(int x, int y, int width, int height);

	protected HeatMapLayer(int x, int y, int width, int height) {
		construct(x, y, width, height);
	}

	public HeatMapLayer() {
		this(0, 0, 1, 1);
	}

	private native void setBackgroundColor(int backgroundColor);
	@Override
	public void setColor(Color backgroundColor) {
		// The interface's single color becomes the native background color, as a packed ARGB int.
		setBackgroundColor(backgroundColor.getRGB());
	}

	@Override
	public native void clear();
	@Override
	public native void prepareData(int[][] colors);
	@Override
	public native void update(int offset);
	@Override
	public native int rowAtY(int y);
	@Override
	public native int middleOfRow(int row);
	@Override
	public native int getRowHeight();

	private static native void initFieldId();

	static {
		initFieldId();
	}
}
