/*
 * Declares a scorable positioned series taking rows of double data, optionally with visibility
 * flags and labels, plus reset, line width and style, colors and tolerance.
 */
package velox.bookmap;

import java.awt.Color;

public interface DataSeries extends PixelScorable, PositionedLayer {
	void reset(int i);

	void addData(double[] data);
	
	/**
	 * Converts ints to doubles, marking each entry equal to gapIndicator as NaN; e.g. [5,-1,7]
	 * with -1 gives [5.0,NaN,7.0].
	 */
	default void addDataSkipping(int[] data, int gapIndicator) {
		double[] result = new double[data.length];
		for (int i = 0; i < data.length; i++) {
			result[i] = data[i] == gapIndicator ? Double.NaN : data[i];
		}
		addData(result);
	}

	void removeLast();

	void setLineWidth(int width, int shadowWidth);
	int getLeftLineWidth();
	int getRightLineWidth();

	void setLineStyle(short leftPattern, short leftPatternScale, short rightPattern, short rightPatternScale);

	void setColor(Color color);

	void setLabelColor(String letter, Color lineColor);

	void addData(double[] values, boolean[] visability, String[] labels);
	
	void setTolerance(int tolerance);
}
