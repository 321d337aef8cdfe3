/*
 * Base for chart columns: it owns a fixed array of painter layers. It registers them with the
 * chart when built and removes them from the panel on dispose. Position, size and content
 * alignment always go to all layers together. Subclasses read the shared display flags (bids,
 * asks, split, inverse, display mode) in their update(ColumnUpdate).
 */
package velox.bookmap;

import java.awt.Color;
import java.util.ArrayList;

import velox.api.layer1.common.Log;
import velox.api.layer1.messages.indicators.Layer1ApiUserMessageModifyIndicator;
import velox.config.beans.ColumnSettings;
import velox.opengl.painter.data.Alignment;

public abstract class Column {
  
  protected ColumnType host;
  
  protected BookMapChart chartContext;
 
  /**
   * Each subclass's constructor fixes what sits at each index of this array.
   */
  protected PositionedLayer[] painters;
  
  public static enum DisplayMode{
    bars, numbers, bars_and_numbers;
  }
  protected boolean showBids = true;
  protected boolean showAsks = true;
  protected boolean showTotals = false;
  private DisplayMode displayMode = DisplayMode.bars_and_numbers;
  
  protected boolean split = false;
  protected boolean inverse;
  
  protected Alignment alignment = Alignment.right;
  
  protected final ColumnSettings settings;
  
  protected Column(BookMapChart chartContext, ColumnType host, PositionedLayer[] painters, ColumnSettings settings) {
    this.host = host;
    this.chartContext = chartContext;
    this.settings = settings;
    this.painters = painters;
    

    for(PositionedLayer painter : painters) {
      // Every painter is added with the same order value.
      chartContext.addItemWithOrder(painter, Layer1ApiUserMessageModifyIndicator.a.d);
    }
    
    // Runs before subclass fields are set, so an override of setAlignment must cope with
    // unassigned fields.
    setAlignment(alignment);
    Log.debug("Column of type " + host + " created");
  }
  
  public abstract void update(ColumnUpdate u);
  
  public void setPosition(int x, int y) {
    for(PositionedLayer painter : painters) {
      painter.move(x, y);
    }
  }
  
  public void setSize(int width, int height) {
    for(PositionedLayer painter : painters) {
      painter.resize(width, height);
    }
  }
  
  public void setBounds(int x, int y, int width, int height) {
    // Moves each layer first, then resizes it.
    setPosition(x, y);
    setSize(width, height);
  }
  
  public void dispose() {
    for(PositionedLayer painter : painters) {
      chartContext.getPanel().removeLayer(painter);
    }
    Log.debug("Column of type " + host + " disposed");
  }
  
  public void onActivated() {
    
  }
  
  public ColumnType getType() {
    return host;
  }
  
  public abstract void applyTheme();
  
  /**
   * These setters only store flags; subclasses read them on their next update.
   */
  public void setShowBids(boolean showBids) {
    this.showBids = showBids;
  }
  
  public void setShowAsks(boolean showAsks) {
    this.showAsks = showAsks;
  }
  
  public void setShowTotals(boolean showTotals) {
    this.showTotals = showTotals;
  }
  
  public void setDisplayMode(DisplayMode displayMode) {
    this.displayMode = displayMode;
  }
  
  public void setSplit(boolean split) {
    this.split = split;
  }
  
  public void setInverse(boolean inverse) {
    this.inverse = inverse;
  }
  
  public void setAlignment(Alignment alignment) {
    this.alignment = alignment;
    for(PositionedLayer painter : this.painters) {
      painter.setContentAlignment(alignment);
    }
  }
  
  /**
   * bars_and_numbers makes both showsBars and showsNumbers true.
   */
  protected boolean showsBars() {
    return displayMode == DisplayMode.bars || displayMode == DisplayMode.bars_and_numbers;
  }
  
  protected boolean showsNumbers() {
    return displayMode == DisplayMode.numbers || displayMode == DisplayMode.bars_and_numbers;
  }
  
  protected Color getBackgroundColor() {
    return settings.getBackgroundColor();
  }

  public ColumnSettings getSettings() {
    return settings;
  }
  
  public abstract void setFontSize(int fontSize);
  
  /**
   * Gives every depth row the background color, except the row at the bid-side price. That row
   * gets a darker shade on light backgrounds (RGB sum over 500) and a brighter one otherwise.
   */
  protected void applyBarColors(ColoredRows grid) {
    Color basicColor = getBackgroundColor();
    ArrayList<Color> list = new ArrayList<>();
    for (int i = 0; i < chartContext.getModel().depthLevels; i++) {
      list.add(basicColor);
    }
    if (chartContext.getModel().bidSide.hasPrice()) {
      int tradePos =
        chartContext.getModel().referenceIndex - chartContext.getModel().bidSide.price.intValue();
      if (tradePos >= 0 && tradePos < chartContext.getModel().depthLevels) {
        // Converts index order into top-down row order. Example: depthLevels 10, referenceIndex
        // 100 and price 97 give index 3 and row 6.
        tradePos = chartContext.getModel().depthLevels - tradePos - 1;
        list.remove(tradePos);
        list.add(tradePos,
          basicColor.getRed() + basicColor.getGreen() + basicColor.getBlue() > 500 ? basicColor.darker() : basicColor.brighter());
      }
    }
    grid.setColors(list.toArray(new Color[list.size()]));
  }
}
