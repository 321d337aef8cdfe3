/*
 * Hands order data to native code. setData takes packed queries with price, size, side, id and
 * color arrays. setColors also uploads eight icons from a class-wide OrderIconCache as pixel
 * arrays with their sizes.
 */
package velox.opengl.painter.layers;

import java.awt.Color;
import java.awt.image.BufferedImage;

import velox.bookmap.DataLayer;
import velox.bookmap.ImageUtils;
import velox.bookmap.OrderIconCache;

public class OrdersLayer extends AbstractLayer implements DataLayer {

	private native void construct(int x, int y, int width, int height);

	protected OrdersLayer(int x, int y, int width, int height) {
		construct(x, y, width, height);
	}

	public OrdersLayer() {
		this(0, 0, 1, 1);
	}

	@Override
	public void setColors(Color buyColor, Color sellColor) {
		setColors(buyColor.getRGB(), sellColor.getRGB());
		// Slots 0–3 get the true variant of the cancel, place, execute and side-dot icons, and
		// slots 4–7 get the false variant in the same order. The slot number is the queryId that
		// native code receives.
		applyIcon(0, iconSet.cancelIcon(true));
		applyIcon(1, iconSet.placeIcon(true));
		applyIcon(2, iconSet.executeIcon(true));
		applyIcon(3, iconSet.sideDot(true));
		applyIcon(4, iconSet.cancelIcon(false));
		applyIcon(5, iconSet.placeIcon(false));
		applyIcon(6, iconSet.executeIcon(false));
		applyIcon(7, iconSet.sideDot(false));
	}

	private void applyIcon(int queryId, BufferedImage icon) {
		// A null icon throws NullPointerException at getWidth, before setIcon runs.
		setIcon(queryId, icon.getWidth(), icon.getHeight(), ImageUtils.toPixels(icon));
	}
	private native void setIcon(int queryId, int width, int height, int[] iconBytes);

	@Override
	public native void setLineWidth(int width);
	@Override
	public native void setData(int packedQueries, int[][] prices, int[][] sizes, boolean[] buy, int[] ids, boolean[] brightOrders, int[] canceledColors, int[] dimColors, int[] brightColors);
	private native void setColors(int buyColor, int sellColor);

	/**
	 * Shared by all instances. It is declared before the static block, so it exists before
	 * initFieldId runs.
	 */
	static OrderIconCache iconSet = new OrderIconCache();

	private static native void initFieldId();

	static {
		initFieldId();
	}
}
