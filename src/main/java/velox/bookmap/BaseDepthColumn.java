/*
 * Base for depth-driven columns: it appends one book-depth layer after the subclass's layers. On
 * each update it narrows the visible index window to the depth grid's bounds and to at most range
 * rows past the best ask and bid, then hands that window to the depth layer.
 */
package velox.bookmap;

import java.awt.Color;

import velox.config.beans.ColumnSettings;

public abstract class BaseDepthColumn extends Column {
  
  final BookDepthApi bookDepth;
  
  protected int minIndex;
  protected int maxIndex;
  protected int range = Integer.MAX_VALUE;
  
  BaseDepthColumn(BookMapChart chart, ColumnType type, PositionedLayer[] painters, ColumnSettings settings) {
    super(chart, type,
        DrawingArrays.concat(
            painters,
            new PositionedLayer[][] {{
                chart.getPanelModel().createBookDepthLayer(Color.WHITE, 1)
            }}
        ),
        settings
    );
    // The appended layer sits right after the subclass's own layers, so its index equals their
    // count.
    bookDepth = (BookDepthApi)this.painters[painters.length];
  }
  
  @Override
  public void update(ColumnUpdate u) {
    BookSampler model = u.model;
    minIndex = model.depthGrid.getIndex(false, model.currentIndex);
    maxIndex = model.depthGrid.getIndex(true, model.currentIndex);

    int bidIndex = model.referenceIndex - model.bestPrices.firsts[model.currentIndex];
    // Long arithmetic keeps the default range of Integer.MAX_VALUE from overflowing. Example: ask
    // index 5 with range 3 gives a floor of 5 - 3 + 1 = 3.
    minIndex = (int) Math.max(model.referenceIndex - model.bestPrices.seconds[model.currentIndex] - (long) range + 1, minIndex);
    maxIndex = (int) Math.min(bidIndex + (long) range - 1, maxIndex);

    // A hidden side is passed as -1 instead of its bound.
    bookDepth.setBookDepth(showAsks ? minIndex : -1, showBids ? maxIndex : -1, model.depthGrid.values[model.currentIndex].length);
  }
  
  public void setRange(int range) {
    this.range = range;
  }
}
