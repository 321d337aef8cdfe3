/*
 * Holds the setup of a layer whose rows, columns, order rows and last trade price are handed
 * straight to native methods. The Color overload of setColors is the only method with a Java body,
 * and it packs its seven colors into ARGB ints. Class loading runs initFieldId once, before any
 * constructor calls construct.
 */
package velox.opengl.painter.layers;

import java.awt.Color;

import velox.bookmap.BuySellRowsLayer;

public class DomBackgroundLayer extends AbstractLayer implements BuySellRowsLayer {

	private native void construct(int x, int y, int width, int height);

	public DomBackgroundLayer() {
		// Starts with 1×1 bounds at the origin.
		construct(0, 0, 1, 1);
	}

	@Override
	public native void setRowsCount(int rowsCount, int rowHeight, int buyRowNumber, int sellRowNumber);

	@Override
	public native void setColumns(int[] columns, int rowsCount, int widthBeforeSpread, int spreadWidth);

	private native void setColors(int outerBorderColor, int innerBorderColor, int outerBuyColor, int innerBuyColor, int outerSellColor, int innerSellColor, int spreadColor);

	@Override
	public native void setBuySellOrderRows(int[] buy, int[] sell);

	@Override
	public void setColors(Color outerBorderColor, Color innerBorderColor, Color outerBuyColor, Color innerBuyColor, Color outerSellColor, Color innerSellColor, Color spreadColor) {
		// getRGB packs alpha, red, green and blue into one int. A null argument throws
		// NullPointerException here, before the native setter runs.
		setColors(outerBorderColor.getRGB(), innerBorderColor.getRGB(), outerBuyColor.getRGB(), innerBuyColor.getRGB(), outerSellColor.getRGB(), innerSellColor.getRGB(), spreadColor.getRGB());
	}

	private static native void initFieldId();

	static {
		initFieldId();
	}
	@Override
	public native void setLastTrade(int price);
}
