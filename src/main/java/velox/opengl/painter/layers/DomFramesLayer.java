/*
 * Passes row count, columns, visibility switches, price display and font size for a frame layer
 * directly to native methods. The one piece of Java logic turns the five frame colors into packed
 * ARGB ints. initFieldId runs once at class load, before any construct call.
 */
package velox.opengl.painter.layers;

import java.awt.Color;

import velox.bookmap.ColumnsLayer;

public class DomFramesLayer extends AbstractLayer implements ColumnsLayer {

	private native void construct(int x, int y, int width, int height);

	public DomFramesLayer() {
		// Initial bounds are a 1×1 rectangle at the origin.
		construct(0, 0, 1, 1);
	}

	@Override
	public native void setRowsCount(int rowsCount, int rowHeight, String emptyString);
	@Override
	public native void setColumns(int[] columns, int beforeSpread, int beforeCancel, int cancelWidth, int lastIsBuy);

	private native void setColors(int largeFrameBuy, int largeFrameSell, int largeFrameCancel, int largeFrameCommon, int smallFrameColor);

	@Override
	public void setColors(Color largeFrameBuy, Color largeFrameSell, Color largeFrameCancel, Color largeFrameCommon, Color smallFrameColor) {
		// Arguments keep their order. Any null Color throws NullPointerException, and then the
		// native setter is not reached.
		setColors(largeFrameBuy.getRGB(), largeFrameSell.getRGB(), largeFrameCancel.getRGB(), largeFrameCommon.getRGB(), smallFrameColor.getRGB());
	}

	@Override
	public native void setCancelFrameVisible(boolean visible);
	@Override
	public native void setBidAskFramesVisible(boolean visibleForBid, boolean visibleForAsk);
	@Override
	public native void setPriceVisible(boolean visible);

	private static native void initFieldId();

	static {
		initFieldId();
	}
	@Override
	public native void setFontSize(int fontSize);
}
