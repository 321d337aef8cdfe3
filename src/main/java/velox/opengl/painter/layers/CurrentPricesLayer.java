/*
 * Subclass of AbstractPricesLayer that adds native average price line and reset calls; its native
 * object is created through construct, with bounds 0,0 and 1x1 by default.
 */
package velox.opengl.painter.layers;

import java.awt.Color;

import velox.bookmap.AveragePriceLayer;

public class CurrentPricesLayer extends AbstractPricesLayer implements AveragePriceLayer {

	private native static void initFieldId();

	static {
		initFieldId();
	}

	protected CurrentPricesLayer(int windowX, int windowY, int windowWidth, int windowHeight) {
		this.construct(windowX, windowY, windowWidth, windowHeight);
	}
	
	public CurrentPricesLayer() {
		this(0, 0, 1, 1);
	}
	
	private native void construct(int windowX, int windowY, int windowWidth, int windowHeight);
	
	
	@Override
	public native void setAveragePriceLine(double price, boolean isLong);
	
	private native void setAveragePriceColors(int cAsk, int cBid);

	/**
	 * This two-color setColors feeds the average price line setter and sits beside the inherited
	 * four-color overload; ask comes first.
	 */
	@Override
	public void setColors(Color cAsk, Color cBid) {
		setAveragePriceColors(cAsk.getRGB(), cBid.getRGB());
	}
	
	@Override
	public native void reset(int tickCount);

}
