/*
 * Stores value/color pairs and, in the content pass, draws each as a horizontal line across the
 * layer, scaled by the BarGeometry for dataCount rows. reset(int) sets the row count and clears
 * the pairs, reset() only clears them, and paint draws nothing.
 */
package velox.bookmap;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.util.ArrayList;

import velox.api.layer1.providers.data.Combination;

public class CombinationSeriesLayer extends BaseLayer implements LevelLayer {
	private final ArrayList<Combination<Double, Color>> combinations = new ArrayList<>();
	int lineWidth = 1;
	private int dataCount;


	public CombinationSeriesLayer() {
		this(0, 0, 1, 1);
	}

	private CombinationSeriesLayer(int x, int y, int w, int h) {
		super(x, y, w, h);
	}


	@Override
	public void setLineWidth(int lineWidth) {
		this.lineWidth = lineWidth;
	}

	@Override
	public void reset(int dataCount) {
		this.dataCount = dataCount;
		combinations.clear();
	}

	public void addCombination(double price, Color color, int pixelOffset) {
		// pixelOffset is subtracted from the value before scaling, so it shifts the line by
		// pixelOffset times the step width, not by pixels.
		combinations.add(new Combination<Double, Color>(price - pixelOffset, color));
	}
	
	@Override
	public void setLevelColor(int price, Color color, int pixelOffset) {
		addCombination(price, color, pixelOffset);
	}

	@Override
	public void reset() {
		combinations.clear();
	}

	@Override
	public void moveContent(int diff) {
		super.moveContent(diff);
	}


	@Override
	public void paint(Dimension dimension, Graphics2D g) {
		// no-op
	}

	@Override
	public void paintContent(Dimension dimension, Graphics2D g) {
		if (dataCount == 0 || combinations.isEmpty()) {
			return;
		}
		if (!visible) {
			return;
		}

        int x0 = x+ width;

        BarGeometry geometry = new BarGeometry(dataProvider,
        		height, dataCount);
        int x1 = geometry.indexToCenter(0);
        // stepWidth is pixels per unit value, from the centers of rows 0 and dataCount - 1; y2
        // flips it so larger values sit higher, and every line spans x 0 to x + width at
        // lineWidth.
        double stepWidth = (geometry.indexToCenter(dataCount - 1) - x1)
                / (double) (dataCount - 1);
        
        final int curHeight = dimension.height - y - 1;
		combinations.forEach(p -> {
			g.setColor(p.second);
			g.setStroke(new BasicStroke(lineWidth));
			int y2 = curHeight - (x1 + (int)(stepWidth* p.first));
			g.drawLine(
					0, y2, 
					x0, y2);
		});
	}


	@Override
	public void onChange() {
	}
	
	
}
