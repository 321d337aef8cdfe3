/*
 * Paints one horizontal volume bar per row, scaled against maxVolume, then overlays vertical lines
 * for large orders and order markers, hidden-volume text and an optional scale label. Setters only
 * record state; bar, hidden-volume and max-order arrays are stored reversed, while order marker
 * rows stay in caller order and are flipped in paint. setValues also moves the scale, but only
 * when the visible maximum leaves a band around it. Rows at or below splitIndex form one side and
 * the rest form the other.
 */
package velox.bookmap;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.util.ArrayList;

import velox.opengl.painter.data.Alignment;

public class VolumeHistogram extends BaseLayer implements VolumeHistogramLayer {
	class OrderMarker {
		int volume;
		int row;

		private OrderMarker() {}
	}
	
	private final ArrayList<Integer> volumes = new ArrayList<>();
	private final ArrayList<Integer> hiddenVolumes = new ArrayList<Integer>();
	private final ArrayList<OrderMarker> orderMarkers = new ArrayList<>();
	/**
	 * Full-width volume for bars; starts at 5, and setValues floors it at 5 before rounding.
	 */
	private int maxVolume;
	private int splitIndex;
	private boolean showBid = true;
	private boolean showAsk = true;
	private boolean showMaxValue = false;
	private boolean split = false;
	private boolean inverse = false;
	private int fontSize = 8;

	private final ArrayList<Integer> maxOrders = new ArrayList<>();
	private double maxOrderRatio;
	private double maxOrderMinRatio;
	private double minScaleFactor;
	private double maxScaleFactor;
	
	private Color maxValueColor = Color.BLACK;
	private Color bidColor;
	private Color askColor;
	private Color maxOrderColor;
	private Color orderMarkerColor;
	private Color hiddenVolumeColor;
	private TextRenderer painter = null;
	private double multiplier = 1;
	
	private VolumeHistogram(int x, int y, int width, int height, double minScaleFactor, double maxScaleFactor) {
		super(x, y, width, height);
		this.minScaleFactor = minScaleFactor;
		this.maxScaleFactor = maxScaleFactor;
		maxVolume = 5;
	}
	
	public VolumeHistogram(double minScaleFactor, double maxScaleFactor) {
		this(0, 0, 1, 1, minScaleFactor, maxScaleFactor);
	}
	
	/**
	 * When split, rows up to splitIndex align right and the rest align left, swapped by inverse
	 * (the comparison binds before ^); otherwise every row uses contentAlignment.
	 */
	private Alignment alignmentOf(int i) {
		Alignment bidAlignment = Alignment.left;
		if (split) {
			return i <= splitIndex ^ inverse ? Alignment.right : Alignment.left;
		} else {
			return contentAlignment;
		}		
	}
	
	/**
	 * Gives a marker's x offset for volume size in row i; e.g. width 100, maxVolume 200, row
	 * volume 120 and size 40 give 20 for left, 79 for right and 40 for center. Long products keep
	 * volume*width from overflowing int.
	 */
	private int barOffset(int i, int size) {
		Alignment alignment = alignmentOf(i);
		int totalWidth = Math.min((int)((long)volumes.get(i) * width / maxVolume), width);
		int wOffset = Math.min((int)((long)size * width / maxVolume), width);
		switch (alignment) {
		case left:
			return wOffset;
		case right:
			return width - wOffset - 1;
		case center:
			return wOffset + (width - totalWidth) / 2;
		default:
			throw new RuntimeException("unknown row alignment");
		}
	}
	
	@Override
	protected void initPaint(Graphics2D context) {
		super.initPaint(context);
		// Text in paint uses this renderer, so initPaint must run before paint draws hidden
		// volumes or the scale label.
		painter = new TextRenderer(context);
	}
	
	@Override
	public void setColors(Color maxValueColor, Color bidColor, Color askColor, Color maxOrderColor, Color orderMarkerColor, Color hiddenVolumeColor) {
		this.maxValueColor = maxValueColor;
		this.bidColor = bidColor;
		this.askColor = askColor;
		this.maxOrderColor = maxOrderColor;
		this.orderMarkerColor = orderMarkerColor;
		this.hiddenVolumeColor = hiddenVolumeColor;
	}
	
	@Override
	public void setValues(int[] values, int firstAskIndex) {
		// e.g. 10 values with firstAskIndex 4 give 5, so reversed rows 0..5 hold inputs 9 down to
		// 4.
		splitIndex = values.length - firstAskIndex - 1;

		volumes.clear();

		int visibleMax = 0;
		for (int i = 0; i < values.length; i++) {
			int volume = values[values.length - i - 1];
			visibleMax = Math.max(volume, visibleMax);
			volumes.add(volume);
		}
		
		// The visible maximum starts from 0, so only positive volumes count. When it drops below
		// minScaleFactor times the scale or exceeds it, the scale becomes that maximum plus
		// maxScaleFactor headroom, at least 5, rounded by roundToNiceStep; e.g. with scale 100 and
		// factors 0.25 and 0.2, a maximum of 120 gives 144, 20 gives 24, and 60 keeps 100.
		if (visibleMax < maxVolume * minScaleFactor || visibleMax > maxVolume) {
			maxVolume = Math.max((int)(visibleMax * (1 + maxScaleFactor)), 5);
			maxVolume = ChartDrawing.roundToNiceStep(maxVolume);
		}
	}
	
	@Override
	public void setHiddenVolume(int[] values) {
		if (values == null) {
			values = new int[0];
		}
		hiddenVolumes.clear();
		
		for (int i = 0; i < values.length; i++) {
			int j = values.length - i - 1;
			hiddenVolumes.add(values[j]);
		}
	}
	
	@Override
	public void setMaxOrders(int[] maxOrders, double minRatio, double minRatioOfMax) {
		if (maxOrders == null) {
			maxOrders = new int[0];
		}
		// paint draws an order only if it exceeds minRatio times its row volume and minRatioOfMax
		// times maxVolume.
		maxOrderRatio = minRatio;
		maxOrderMinRatio = minRatioOfMax;
		
		this.maxOrders.clear();
		for (int i = 0; i < maxOrders.length; i++) {
			int j = maxOrders.length - i - 1;
			this.maxOrders.add(maxOrders[j]);
		}
	}
	
	@Override
	public void setOrderPositions(int[] rows, int[] volumes) {
		if (rows == null) {
			rows = new int[0];
		}
		if (volumes == null) {
			volumes = new int[0];
		}
		
		// Rows and volumes pair by index and stay in caller order; paint flips each row to the
		// reversed bar index.
		assert rows.length == volumes.length;
		
		this.orderMarkers.clear();
		for (int i = 0; i < rows.length; i++) {
			OrderMarker marker = new OrderMarker();
			marker.volume = volumes[i];
			marker.row = rows[i];
			orderMarkers.add(marker);
		}
	}
	
	@Override
	public void setShowBidAsk(boolean showBid, boolean showAsk) {
		this.showBid = showBid;
		this.showAsk = showAsk;
	}

	@Override
	public void setShowMaxValue(boolean showMaxValue) {
		this.showMaxValue = showMaxValue;
	}
	
	@Override
	public void setSplit(boolean split) {
		this.split = split;
	}
	
	@Override
	public void setInverse(boolean inverse) {
		this.inverse = inverse;
	}

	@Override
	public void paint(Dimension panelSize, Graphics2D context) {
		// Invisible layers skip even base painting; empty volumes paint only the base.
		if (!visible) {
			return;
		}
		super.paint(panelSize, context);
		if (volumes.isEmpty()) {
			return;
		}
		// Flips the layer's y to the top-down coordinate of its bottom edge; geometry positions
		// are subtracted from it.
		int actualY = panelSize.height - y - 1;
		int rows = volumes.size();
		BarGeometry geometry = new BarGeometry(dataProvider, height, rows);
		
		for (int i = 0; i < rows; i++) {
			int startY = actualY - geometry.indexToPixel(i);
			int endY = actualY - geometry.barEnd(i);
			int height = startY - endY + 1;
			
			boolean isAsk = i <= splitIndex;
			
			Color color = isAsk ? askColor : bidColor;
			// Bar length is scaled to the layer width and clamped; e.g. volume 300, width 80 and
			// maxVolume 200 give 120, clamped to 80.
			int w = Math.min((int)((long)volumes.get(i) * this.width / maxVolume), this.width);
			int actualW = isAsk ? (showBid ? w : 0) : (showAsk ? w : 0);
			int wOffset = 0;
			if (alignmentOf(i) == Alignment.center) {
				wOffset = (this.width - actualW) / 2;
			} else if (alignmentOf(i) == Alignment.right) {
				wOffset = this.width - actualW;
			}
			context.setColor(color);
			context.fillRect(x + wOffset, startY - height, actualW, height);
		}
		
		context.setStroke(new BasicStroke(1));
		
		assert (maxOrders.isEmpty() || maxOrders.size() == volumes.size());
		if (maxOrders.size() > 0 && maxOrders.size() == volumes.size()) {
			context.setColor(maxOrderColor);
			for (int i = 0; i < rows; i++) {
				int maxOrder = maxOrders.get(i);
				if (maxOrder > 0) {
					int startY = actualY - geometry.indexToPixel(i) - 1;
					int endY = actualY - geometry.barEnd(i) - 1;

					// e.g. row volume 100, minRatio 0.3, maxVolume 200 and minRatioOfMax 0.1: an
					// order of 40 beats 30 and 20, so a line is drawn at barOffset for 40.
					boolean checkRatio = maxOrder > maxOrderRatio * volumes.get(i) && maxOrder > maxOrderMinRatio * maxVolume;
					boolean isAsk = i <= splitIndex;
					boolean checkVisibility = checkRatio && (isAsk ? showBid : showAsk);
					
					if (checkVisibility) {
						int wOffset = barOffset(i, maxOrder);
						context.drawLine(x + wOffset, startY, x + wOffset, endY);
					}
				}
			}
		}
		
		assert (hiddenVolumes.isEmpty() || hiddenVolumes.size() == volumes.size()); 
		if (hiddenVolumes.size() > 0 && hiddenVolumes.size() == volumes.size()) {
			painter.setFontSize(context, fontSize, fontSize);
			context.setColor(hiddenVolumeColor);
			for (int i = 0; i < rows; i++) {
				Alignment alignment = alignmentOf(i);
				// text goes to the side opposite to the bar alignment
				if (alignment == Alignment.right) {
					alignment = Alignment.left;
				} else {
					alignment = Alignment.right;
				}
				painter.setAlignment(alignment);
				
				// Centers text of fontSize height within the bar thickness; e.g. a 14-pixel bar
				// with font 8 gives 3.
				int offset = (geometry.getBarWidthInt() - fontSize) / 2;
				
				int endY = actualY - geometry.barEnd(i) - 1 + offset;
				int value = hiddenVolumes.get(i);

				boolean isAsk = i <= splitIndex;
				boolean checkVisibility = value > 0 && (isAsk ? showBid : showAsk);
				if (checkVisibility) {
					painter.drawText(context, ValueFormatter.format(value / multiplier), x, endY, this.width - 1, fontSize);
				}
			}
		}
		

		context.setColor(orderMarkerColor);
		for (int i = 0; i < orderMarkers.size(); i++) {
			int row = orderMarkers.get(i).row;
			int volume = orderMarkers.get(i).volume;
			
			// e.g. 10 rows and marker row 2 give bar index 7.
			int convertedRow = rows - row - 1;
			
			
			boolean isAsk = convertedRow <= splitIndex;
			boolean checkVisibility = isAsk ? showBid : showAsk;

			if (checkVisibility) {
				int startY = actualY - geometry.indexToPixel(convertedRow) - 1;
				int endY = actualY - geometry.barEnd(convertedRow) - 1;
				int wOffset = barOffset(convertedRow, volume);
				context.drawLine(x + wOffset, startY, x + wOffset, endY);
			}
		}
		
		// The scale label sits in the layer's top-right corner, in white on a filled box two
		// pixels larger than the text.
		if (showMaxValue) {
			context.setColor(maxValueColor);
			painter.setFontSize(context, fontSize, fontSize);
			String text = ValueFormatter.format(maxVolume / multiplier);
			int width = painter.stringWidth(context, text) + 2;
			int height = painter.getHeight() + 2;
			
			context.fillRect(x + this.width - width, actualY - (this.height - 1), width, height);
			context.setColor(Color.WHITE);
			painter.drawText(context, text, x + this.width - width, actualY - (this.height - 1), width, height);
		}
	}
	
	@Override
	public void onChange() {
	}

	@Override
	public void setMultiplier(double multiplier) {
		this.multiplier = multiplier;
	}
	
	@Override
	public void setFontSize(int fontSize) {
		this.fontSize = fontSize;
	}
}
