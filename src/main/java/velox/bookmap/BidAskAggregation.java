/*
 * Draws per-row bid, ask or total volume numbers as text in a scrolling buffered layer, redrawing
 * only the cells whose values changed. setValues stores the input reversed, and a change in
 * length, period or current index marks rowKeys for refilling and forces a full redraw.
 * drawContent refills rowKeys when dirty and groups each run of equal keys into a BidAskTotal by
 * sum or max. It then compares each result with the cached lastValues and clears and repaints only
 * the cells that differ. Entries at or below splitIndex count as bid, the rest as ask.
 */
package velox.bookmap;

import java.awt.Color;
import java.awt.Graphics2D;
import java.util.ArrayList;
import java.util.Collections;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;

import velox.opengl.painter.data.Alignment;

public class BidAskAggregation extends BufferedScrollLayer implements AggregatedBidAskLayer {
	/**
	 * Immutable triple for one cell; sameAs compares all three fields so that an unchanged cell is
	 * skipped on the next draw.
	 */
	static class BidAskTotal {
		public final int bid, ask, total;
		
		public BidAskTotal(int bid, int ask, int total) {
			super();
			this.bid = bid;
			this.ask = ask;
			this.total = total;
		}
		
		public boolean sameAs(BidAskTotal other) {
			return this.bid == other.bid && this.ask == other.ask && this.total == other.total;
		}

		@Override
		public String toString() {
			return "Value [bid=" + bid + ", ask=" + ask + ", total=" + total + "]";
		}
	}

	private int[] volumes = new int[0];
	/**
	 * Display-row key per entry, filled by ChartDrawing.fillNearestValues; runs of equal keys are
	 * aggregated together, and a key indexes lastValues, so keys must lie in 0..n-1, while entries
	 * keyed -1 are dropped.
	 */
	private int[] rowKeys = new int[0];
	/**
	 * Value last drawn for each row key; reset to n zeros on every full redraw.
	 */
	private final ArrayList<BidAskTotal> lastValues = new ArrayList<>(); 
	private boolean dirty = false;
	
	private int period = 1;
	private int currentIndex = -1;
	private boolean showZeroes = true;
	private boolean showBid = true;
	private boolean showAsk = true;
	private int offset = 0;
	private int totalLength;
	private int startIndex;
	private int fontSize = 8;
	private boolean split = false;
	private boolean inverse = false;
	private Aggregation aggregation = Aggregation.MAX;
	
	private Color bidColor = Color.WHITE;
	private Color askColor = Color.WHITE;
	private TextRenderer painter;
	private double multiplier = 1;
	private boolean redrawAll = true;
	
	
	
	@Override
	protected void drawContent(Graphics2D context, boolean keepContent) {
		painter.setFontSize(context, fontSize, contentAlignment, fontSize);
		int n = volumes.length;
		// Entries at or below this index are bid side; e.g. n=10 and offset=2 give 7, so entries
		// 0..7 are bid and 8..9 are ask.
		int splitIndex = n - offset - 1;
		
		ArrayList<Pair<Integer, BidAskTotal>> addedEntries = new ArrayList<>();
		
		// A full redraw is also needed when the buffer is not kept or the cache size no longer
		// matches the entry count, since addEntry indexes the cache by key.
		this.redrawAll = this.redrawAll || !keepContent || this.lastValues.size() != volumes.length;
		
		// drawing clear background
		context.setBackground(new Color(0, 0, 0, 0));

		// clearRect paints with the background color, so the transparent color set above wipes the
		// area; the zeroed cache makes every cell count as new.
		if (redrawAll) {
			context.clearRect(0, 0, width, height);
			this.lastValues.clear();
			this.lastValues.addAll(Collections.nCopies(n, new BidAskTotal(0, 0, 0)));
		}
		
		// Refill happens before aggregate reads rowKeys; the fill depends on currentIndex, period,
		// bar geometry and the painter.
		if (dirty) {
			ChartDrawing.fillNearestValues(currentIndex, period, rowKeys, new BarGeometry(dataProvider, height, volumes.length), painter);
			dirty = false;
		}
		
		if (currentIndex != -1) {
			aggregate(n, splitIndex, addedEntries);
			
			if (!addedEntries.isEmpty() && volumes.length > 0) {
				BarGeometry geometry = new BarGeometry(dataProvider, height, volumes.length);
				int textHeight = painter.getHeight();
				int cellHeight = textHeight + 2;
				
				// Every changed cell is cleared before any is drawn, so clearing one cell cannot
				// erase text just drawn in a neighbor whose cell overlaps it.
				for (Pair<Integer, BidAskTotal> addedEntry : addedEntries) {
					// clear the cells that are about to be redrawn
					context.clearRect(0, height - 1 - geometry.centeredX(addedEntry.getKey(), textHeight) - cellHeight, width, cellHeight);
				}
				
				for (Pair<Integer, BidAskTotal> addedEntry : addedEntries) {
					int index = addedEntry.getKey();
					BidAskTotal value = addedEntry.getValue();
					if (split) {
						drawValue(context, value.bid, index, true, geometry, cellHeight);
						drawValue(context, value.ask, index, false, geometry, cellHeight);
					} else {
						drawValue(context, value.total, index, index <= splitIndex, geometry, cellHeight);
					}
				}
			}
		}
		

		// Reset only after drawing, because addEntry reads this flag to add every group during a
		// full redraw.
		this.redrawAll = false;
	}
	
	/**
	 * Sums volumes per run of equal row keys, bid up to splitIndex and ask after it; e.g. keys
	 * [0,0,1,1], volumes [3,4,5,6] and splitIndex 1 give key 0 (bid 7, total 7) and key 1 (ask 11,
	 * total 11). The first key change emits for key -1, which addEntry ignores, and the last run
	 * is emitted after the loop.
	 */
	private void aggregateSum(int n, int splitIndex, ArrayList<Pair<Integer, BidAskTotal>> addedEntries) {
		int lastRowKey = -1;
		int bid = 0;
		int ask = 0;
		for (int i = 0; i < n; i++) {
			if (lastRowKey != rowKeys[i]) {
				addEntry(lastRowKey, bid, ask, bid + ask, addedEntries);
				lastRowKey = rowKeys[i];
				bid = 0;
				ask = 0;
			}
			
			if (i <= splitIndex) {
				bid += volumes[i];
			} else {
				ask += volumes[i];
			}
		}
		
		addEntry(lastRowKey, bid, ask, bid + ask, addedEntries);
	}
	
	/**
	 * Same grouping, keeping maxima: amax is passed as bid, bmax as ask, and total is the larger
	 * one. A side with no entries keeps Integer.MIN_VALUE, which addEntry turns into 0; e.g. a run
	 * [2,9] entirely on the bid side gives bid 9, ask 0, total 9.
	 */
	private void aggregateMax(int n, int splitIndex, ArrayList<Pair<Integer, BidAskTotal>> addedEntries) {
		int lastRowKey = -1;
		int amax = Integer.MIN_VALUE;
		int bmax = Integer.MIN_VALUE;
		for (int i = 0; i < n; i++) {
			if (lastRowKey != rowKeys[i]) {
				addEntry(lastRowKey, amax, bmax, Math.max(amax, bmax), addedEntries);
				lastRowKey = rowKeys[i];
				amax = Integer.MIN_VALUE;
				bmax = Integer.MIN_VALUE;
			}
			
			if (i <= splitIndex) {
				amax = Math.max(amax, volumes[i]);
			} else {
				bmax = Math.max(bmax, volumes[i]);
			}
		}
		
		addEntry(lastRowKey, amax, bmax, Math.max(amax, bmax), addedEntries);	
	}
	
	private void aggregate(int n, int splitIndex, ArrayList<Pair<Integer, BidAskTotal>> addedEntries) {
		switch (aggregation) {
		case SUM:
			aggregateSum(n, splitIndex, addedEntries);
			break;
		case MAX:
			aggregateMax(n, splitIndex, addedEntries);
			break;
		default:
			throw new IllegalStateException("Unknown aggregation type: " + aggregation);
		}	
	}
	
	private void drawValue(Graphics2D context, int value, int index, boolean isBid, BarGeometry geometry, int cellHeight) {
		int bottomY = height - 1 - geometry.centeredX(index, cellHeight);
		int left = 1;
		int width = this.width - 2;
		
		context.setColor(isBid ? bidColor : askColor);
		if (split) {
			painter.setAlignment(isBid ^ inverse ? Alignment.right : Alignment.left);
		}
		
		// Zeros are skipped unless showZeroes is set, and hidden sides are skipped; 1500 with
		// multiplier 100 passes 15.0 to ValueFormatter.
		if ((value != 0 || showZeroes) && (isBid ? showBid : showAsk)) {
			painter.drawText(context, ValueFormatter.format(value / multiplier), left, bottomY - cellHeight, width, cellHeight);
		}
	}
	
	/**
	 * Adds a group only during a full redraw or when it differs from the cache, then updates the
	 * cache so the next draw compares against it.
	 */
	private void addEntry(int index, int bid, int ask, int total, ArrayList<Pair<Integer, BidAskTotal>> addedEntries) {
		if (index == -1) {
			return;
		}
		
		if (bid == Integer.MIN_VALUE) {
			bid = 0;
		}
		if (ask == Integer.MIN_VALUE) {
			ask = 0;
		}
		if (total == Integer.MIN_VALUE) {
			ask = 0;
		}
		BidAskTotal value = new BidAskTotal(bid, ask, total);
		if (this.redrawAll || !this.lastValues.get(index).sameAs(value)) {
			addedEntries.add(new ImmutablePair<Integer, BidAskTotal>(index, value));
			this.lastValues.set(index, value);
		}
	}
	
	/**
	 * drawContent uses this renderer, so this must run first; the size 10 is replaced by fontSize
	 * at the start of each draw.
	 */
	@Override
	protected void initPaint(Graphics2D context) {
		super.initPaint(context);
		painter = new TextRenderer(context);
		painter.setFontSize(context, 10, contentAlignment);
	}
	
	@Override
	public void setValues(int[] values, int currentIndex, int period, int totalLength) {
		if (volumes.length != values.length) {
			volumes = new int[values.length];
			rowKeys = new int[values.length];
			this.dirty = true;
		}
		
		for (int i = 0; i < values.length; i++) {
			// values are stored in reverse order
			volumes[i] = values[values.length - i - 1];
		}
		this.totalLength = totalLength;
		this.startIndex = this.totalLength - values.length + 1;
		
		// The converted value replaces the parameter before the change check; e.g. length 10,
		// index 2 and period 4 give (10-2-1)%4 = 3.
		if (currentIndex != -1) {
			// index in the reversed order, reduced modulo the period
			currentIndex = (values.length - currentIndex - 1) % period;
		}
		
		if (period != this.period || currentIndex != this.currentIndex) {
			this.period = period;
			this.currentIndex = currentIndex;
			this.dirty = true;
		}

		if (this.dirty) {
			this.redrawAll = true;
		}
		invalidate();
	}
	
	@Override
	public void setShowZeroes(boolean showZeroes) {
		// Display setters act only on a real change, then force a full redraw because cached cells
		// were drawn with the old setting.
		if (this.showZeroes != showZeroes) {
			this.redrawAll = true;
			invalidate();
			this.showZeroes = showZeroes;
		}
	}
	
	@Override
	public void setShowBidAsk(boolean showBid, boolean showAsk, int method) {
		if (this.showBid != showBid || this.showAsk != showAsk || this.offset != method) {
			this.redrawAll = true;
			invalidate();
			this.showBid = showBid;
			this.showAsk = showAsk;
			this.offset = method;
		}
	}

	@Override
	public void setSplit(boolean split) {
		if (this.split != split) {
			this.redrawAll = true;
			invalidate();
			this.split = split;
		}
	}
	
	@Override
	public void setInverse(boolean inverse) {
		if (this.inverse != inverse) {
			this.redrawAll = true;
			invalidate();
			this.inverse = inverse;
		}
	}
	
	@Override
	public void onChange() {
	}

	@Override
	public void setMultiplier(double multiplier) {
		if (this.multiplier != multiplier) {
			this.multiplier = multiplier;
			this.redrawAll = true;
			invalidate();
		}
	}
	
	@Override
	public void setColors(Color bidColor, Color askColor) {
		if (bidColor.getRGB() != this.bidColor.getRGB() || askColor.getRGB() != this.askColor.getRGB()) {
			this.bidColor = bidColor;
			this.askColor = askColor;
			this.redrawAll = true;
			invalidate();
		}
	}
	@Override
	public void setAggregation(Aggregation aggregation) {
		this.aggregation = aggregation;
	}

	@Override
	public void setFontSize(int fontSize) {
		// Always refills keys and redraws everything, since the cell height and the key fill both
		// use the painter's font.
		this.fontSize = fontSize;
		this.redrawAll = true;
		this.dirty = true;
		invalidate();
	}
}
