/*
 * Native-backed candle layer: reset, widths, colors, VWAP flags, highlighting, tolerance and the
 * pixel score query are native, while Java only converts inputs. setCandles turns a list of
 * CandleInformation objects into eight parallel primitive arrays, so the native side receives
 * columns of numbers rather than objects, and setColors packs five Colors into ARGB ints with
 * getRGB.
 */
package velox.opengl.painter.layers;

import java.awt.Color;
import java.util.List;

import velox.bookmap.CandlesticksApi;
import velox.bookmap.CandleSeries.CandleInformation;

public class CandlesticksLayer extends AbstractLayer implements CandlesticksApi {

	private native static void initFieldId();
	
	static {
		initFieldId();
	}
	
	protected CandlesticksLayer(int windowX, int windowY, int windowWidth, int windowHeight) {
		this.construct(windowX, windowY, windowWidth, windowHeight);
	}
	
	public CandlesticksLayer() {
		this(0, 0, 1, 1);
	}
	
	private native void construct(int windowX, int windowY, int windowWidth, int windowHeight);
	
	@Override
	public native void reset(int period);

	@Override
	public void setCandles(List<CandleInformation> candles, boolean keepLast) {
		// One slot per candle: index i in every array below belongs to the i-th candle in list
		// iteration order. An empty list yields zero-length arrays, and the native call still
		// happens with keepLast.
		int[] columnIndexes = new int[candles.size()];
		double[] highs = new double[columnIndexes.length];
		double[] lows = new double[columnIndexes.length];
		double[] opens = new double[columnIndexes.length];
		double[] closes = new double[columnIndexes.length];
		double[] vwapTotals = new double[columnIndexes.length];
		double[] vwapBids = new double[columnIndexes.length];
		double[] vwapAsks = new double[columnIndexes.length];
		
		int counter = 0;
		// Copies the eight fields of each candle into the same index; for example, candles at
		// columns 4 and 5 give columnIndexes {4, 5}, with highs, lows and the other arrays aligned
		// to them.
		for(CandleInformation candle : candles) {
			columnIndexes[counter] = candle.columnIndex;
			highs[counter] = candle.high;
			lows[counter] = candle.low;
			opens[counter] = candle.open;
			closes[counter] = candle.close;
			vwapTotals[counter] = candle.vwapTotal;
			vwapBids[counter] = candle.vwapBid;
			vwapAsks[counter] = candle.vwapAsk;
			counter++;
		}
		
		// keepLast is forwarded unchanged; Java does not interpret it.
		setCandles(columnIndexes, highs, lows, opens, closes, vwapTotals, vwapBids, vwapAsks, keepLast);
	}
	
	private native void setCandles(int[] columnIndexes, double[] highs, double[] lows, double[] opens, double[] closes, double[] vwapTotals,
			double[] vwapBids, double[] vwapAsks, boolean keepLast);
	
	private native void setColors(int cUp, int cDown, int cBackgroundUp, int cBackgroundDown, int cVwap);
	
	@Override
	public void setColors(Color cUp, Color cDown, Color cBackgroundUp, Color cBackgroundDown, Color cVwap) {
		this.setColors(cUp.getRGB(), cDown.getRGB(), cBackgroundUp.getRGB(), cBackgroundDown.getRGB(), cVwap.getRGB());
	}

	@Override
	public native void setCandleWidth(int candleWidth);

	@Override
	public native void setFrameWidth(int frameWidth);

	@Override
	public native void setShadowWidth(int shadowWidth);

	@Override
	public native void setShowVwap(boolean totalVwap, boolean bidAskVwap);

	@Override
	public native void setHighlighted(boolean highlighted);

	@Override
	public native int getPixelScore(int x, int y);

	@Override
	public native void setTolerance(int tolerance);

}
