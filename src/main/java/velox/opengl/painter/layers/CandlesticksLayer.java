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
	public native void reset(int arg0);

	@Override
	public void setCandles2(List<CandleInformation> candles, boolean showVwap) {
		// The native call takes primitive arrays, so the candle list is flattened into eight
		// parallel arrays of equal length. For example, 3 candles give eight arrays of length 3.
		int[] arg0 = new int[candles.size()];
		double[] arg1 = new double[arg0.length];
		double[] arg2 = new double[arg0.length];
		double[] arg3 = new double[arg0.length];
		double[] arg4 = new double[arg0.length];
		double[] arg5 = new double[arg0.length];
		double[] arg6 = new double[arg0.length];
		double[] arg7 = new double[arg0.length];
		
		// The same index addresses one candle in every array, in list iteration order.
		int counter = 0;
		for(CandleInformation candle : candles) {
			// Field order is column, high, low, open, close, vwapTotal, vwapBid, vwapAsk. It must
			// match the native setCandles parameters.
			arg0[counter] = candle.columnIndex;
			arg1[counter] = candle.high;
			arg2[counter] = candle.low;
			arg3[counter] = candle.open;
			arg4[counter] = candle.close;
			arg5[counter] = candle.vwapTotal;
			arg6[counter] = candle.vwapBid;
			arg7[counter] = candle.vwapAsk;
			counter++;
		}
		
		// An empty list passes eight empty arrays.
		setCandles(arg0, arg1, arg2, arg3, arg4, arg5, arg6, arg7, showVwap);
	}
	
	private native void setCandles(int[] arg0, double[] arg1, double[] arg2, double[] arg3, double[] arg4, double[] arg5,
			double[] arg6, double[] arg7, boolean arg8);
	
	private native void setColors(int cUp, int cDown, int cBackgroundUp, int cBackgroundDown, int cVwap);
	
	@Override
	public void setColors4(Color cUp, Color cDown, Color cBackgroundUp, Color cBackgroundDown, Color cVwap) {
		// Packed ARGB in the order up, down, backgroundUp, backgroundDown, vwap.
		this.setColors(cUp.getRGB(), cDown.getRGB(), cBackgroundUp.getRGB(), cBackgroundDown.getRGB(), cVwap.getRGB());
	}

	@Override
	public native void setCandleWidth(int arg0);

	@Override
	public native void setFrameWidth(int arg0);

	@Override
	public native void setShadowWidth(int arg0);

	@Override
	public native void setShowVwap(boolean totalVwap, boolean bidAskVwap);

	@Override
	public native void setHighlighted(boolean arg0);

	@Override
	public native int getPixelScore(int arg0, int arg1);

	@Override
	public native void setTolerance(int arg0);

}
