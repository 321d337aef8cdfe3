/*
 * Draws the current order book in one column: depth bars with order-queue and large-lot marks,
 * per-level numbers, bid and ask captions and, unless extended, summed totals just outside the
 * visible window. Each update first lets BaseDepthColumn set minIndex and maxIndex. It then reads
 * rows from the BookSampler, clips them to that window when depth limit is on, and pushes them to
 * the layers built in the constructor. The order of those layers fixes their indexes, and
 * applyTheme and setFontSize restyle the same layers.
 */
package velox.bookmap;

import java.awt.Color;
import java.util.ArrayList;

import velox.api.layer1.common.Log;
import velox.common.MutablePair;
import velox.common.Utils;
import velox.config.beans.ColumnSettings;
import velox.config.beans.TradingSettings;
import velox.config.beans.studies.LargeLotTrackerSettings;
import velox.config.beans.studies.StudiesSettings;
import velox.opengl.painter.data.Alignment;

public class CobColumn extends BaseDepthColumn{
  private final ColoredRows grid;
  private final VolumeHistogramLayer depthBars;
  private final AggregatedBidAskLayer volumeNumbers;

  private final CellTextApi sellersValue;
  private final CellTextApi buyersValue;

  private final ColoredWidget sellersCaption;
  private final ColoredWidget buyersCaption;
  
  private ColorManager texts =  ColorManager.getInstance();

  public CobColumn(BookMapChart chartContext, ColumnType type, ColumnSettings settings) {
    super(
        chartContext, 
        type, 
        new PositionedLayer[]{
            chartContext.getPanelModel().createCellsBackgroundLayer(),
            chartContext.getPanelModel().createCobbLayer(0.6, 0.2),
            chartContext.getPanelModel().createCellTextLayer(),
            chartContext.getPanelModel().createCellTextLayer(),
            chartContext.getPanelModel().createCellFrameLayer(),
            chartContext.getPanelModel().createCellFrameLayer(),
            chartContext.getPanelModel().createCobnLayer()
          },
        settings
    );
    
    // Indexes follow the array order above; BaseDepthColumn adds its depth layer at index 7, after
    // these.
    grid = (ColoredRows) painters[0];
    depthBars =  (VolumeHistogramLayer) painters[1];
    
    sellersValue = (CellTextApi) painters[2];
    buyersValue = (CellTextApi) painters[3];
    sellersCaption = (ColoredWidget) painters[4];
    buyersCaption = (ColoredWidget) painters[5];
    volumeNumbers = (AggregatedBidAskLayer) painters[6];
    
    // The seller total is drawn at the top of its cell and the buyer total at the bottom.
    sellersValue.setContentVerticalAlignment(Alignment.top);
    buyersValue.setContentVerticalAlignment(Alignment.bottom);
    volumeNumbers.setShowZeroes(false);
  }
  
  @Override
  public void update(ColumnUpdate u) {
    // Must run first: it sets minIndex and maxIndex, which every clipping step below reads.
    super.update(u);
    
    double multiplier = u.scaler.getPrice(u.symbol);
    depthBars.setMultiplier(multiplier);
    volumeNumbers.setMultiplier(multiplier);

    BookSampler model = u.model;
    
    TradingSettings ts = u.chartSettings.getTrading();
    StudiesSettings ss = u.chartSettings.getStudies();
    
    ArrayList<Utils.OrderTracker> orders = u.orders;
    BookMapRecorder cursorInfo = u.cursorInfo;
         
    // Both rows use the same forced aggregate and extended modes and differ only in the last flag;
    // depth feeds the bars while levels feeds the numbers.
    int[] depth = model.getRow(model.currentIndex, settings.isAggregate() ? BookSampler.ForceMode.FORCE_ON : BookSampler.ForceMode.FORCE_OFF, settings.isExtended() ? BookSampler.ForceMode.FORCE_ON : BookSampler.ForceMode.FORCE_OFF, true);
    int[] levels = model.getRow(model.currentIndex, settings.isAggregate() ? BookSampler.ForceMode.FORCE_ON : BookSampler.ForceMode.FORCE_OFF, settings.isExtended() ? BookSampler.ForceMode.FORCE_ON : BookSampler.ForceMode.FORCE_OFF, false);
    
    // Order-queue marks are built only for non-aggregated rows; otherwise the marks are cleared.
    if (ts.isOrdersQueue() && !settings.isAggregate()) {
      ArrayList<Integer> orderIndices = new ArrayList<>();
      ArrayList<Integer> orderSizes = new ArrayList<>();
      try {
        // The list is locked while it is read, and the loop may also lower each order's sequence
        // in place.
        synchronized (orders) {
          for (int i = 0; i < orders.size(); i++) {
            Utils.OrderTracker order = orders.get(i);
            int orderPrice = Utils.scale(order.getPrice(), cursorInfo.getTickSize());
            // Rows are counted down from referenceIndex, so a higher price gives a lower row
            // index.
            int orderIndex = model.referenceIndex - orderPrice;
            if (orderIndex < 0 || orderIndex >= depth.length)
              continue;
            // Orders outside the visible window are skipped unless the column is extended.
            if ((orderIndex < minIndex || orderIndex > maxIndex) && !settings.isExtended()) 
              continue;
            if (!order.isLive() || order.sequence < 0 || order.sequence == Integer.MAX_VALUE - 2) {
              continue;
            }

            if(model.isValid()) {
              // With a valid model, a stored sequence never exceeds the current depth at its
              // level.
              order.sequence = Math.min(order.sequence, depth[orderIndex]);
            }
            
            int sequence = order.sequence;
            // displaySequence is the queue position drawn for the order, capped by sequence.
            // Example: depth 50, size 10, sequence 30 gives max(0, 40) = 40, then min(40, 30) =
            // 30. When VersionInfo.enabled is false, sequence first drops to 20, giving 20.
            int displaySequence = Math.max(0, depth[orderIndex] - order.getSize());
            
            if(!VersionInfo.enabled) {
              sequence = Math.max(0, sequence - order.getSize());
            }
            displaySequence = Math.min(displaySequence, sequence);
               
            orderIndices.add(orderIndex);
            orderSizes.add(displaySequence);
          }
          int[] orderIndicesArray = DrawingArrays.toIntArray(orderIndices);
          int[] orderSizesArray = DrawingArrays.toIntArray(orderSizes);
          depthBars.setOrderPositions(orderIndicesArray, orderSizesArray);
        }
      } catch(Exception ex) {
        Log.info("queue setting error", ex);
      }
    } else {
      depthBars.setOrderPositions(null, null);
    }
    
    int bidIndex = model.referenceIndex - model.bestPrices.firsts[model.currentIndex];
    int askIndex = model.referenceIndex - model.bestPrices.seconds[model.currentIndex];
    
    // Zeroes levels outside [minIndex, maxIndex]; the min and max keep the loops in bounds when
    // minIndex is past the end or maxIndex is negative.
    if (settings.isDepthLimit()) {
      for (int i = 0; i < Math.min(minIndex, depth.length); i++)
        depth[i] = 0;
      for (int i = Math.max(maxIndex + 1, 0); i < depth.length; i++)
        depth[i] = 0;
    }
    depthBars.setValues(depth, bidIndex);

    // Captions appear only when bars are hidden, placed at the best bid and ask rows.
    if(showsBars()){
      buyersCaption.setVisible(false);
      sellersCaption.setVisible(false);
    } else {
      buyersCaption.setVisible(true);
      sellersCaption.setVisible(true);
         
      buyersCaption.setPosition(bidIndex, model.depthLevels);
      sellersCaption.setPosition(askIndex, model.depthLevels);
    }
         
    depthBars.setHiddenVolume(null);
    LargeLotTrackerSettings lltSettings = ss.getLargeLotTracker();
    int[] hiddenSizes = null;
    // The large-lot input copies levelSizes but zeroes levels with no depth, then passes through
    // model.aggregateCurrent. Otherwise setMaxOrders receives null.
    if(lltSettings.isActive() && !settings.isAggregate()) {
      hiddenSizes = new int[model.levelSizes.length];
      for(int i = 0; i < hiddenSizes.length; i++) {
        hiddenSizes[i] = model.levelSizes[i];
        if(depth[i] == 0) {
          hiddenSizes[i] = 0;
        }
      }
      model.aggregateCurrent(hiddenSizes);
    }
    depthBars.setMaxOrders(hiddenSizes, lltSettings.getLevelThreshold(), lltSettings.getTotalThreshold());
         
    // One row height is taken off the layer's height before the label grid is computed.
    int availableHeight = volumeNumbers.getHeight() - CanvasChart.getRowHeight();
    
    if (settings.isDepthLimit()) {
      for (int i = 0; i < Math.min(minIndex, levels.length); i++)
        levels[i] = 0;
      for (int i = Math.max(maxIndex + 1, 0); i < levels.length; i++)
        levels[i] = 0;
    }
    
    // Both values of the returned pair go straight into volumeNumbers.setValues as its grid
    // arguments.
    MutablePair<Integer, Integer> grid_pars = Utils.computeLabelGrid(
        availableHeight, 
        model, 
        ts.getPriceDisplay(),
        SettingsManager.getInstance().getGeneralSettings().getFontSettings().getFontSize()
    );
    
    volumeNumbers.setValues(levels, grid_pars.first, grid_pars.second, model.referenceIndex);

    boolean showNumbers = showsNumbers();
    boolean showBars = showsBars();
    volumeNumbers.setVisible(showNumbers);
    depthBars.setVisible(showBars);
    depthBars.setShowBidAsk(showBids, showAsks);
    volumeNumbers.setShowBidAsk(showBids, showAsks, bidIndex);
    
    depthBars.setShowMaxValue(false);
    depthBars.setSplit(split);
    volumeNumbers.setSplit(split);
    
    depthBars.setInverse(inverse);
    volumeNumbers.setInverse(inverse);
         
    // Extended columns show no totals. Otherwise totals come from a third row with both modes
    // forced off, clipped the same way.
    if (settings.isExtended()) {
      sellersValue.setVisible(false);
      buyersValue.setVisible(false);
    } else {
      int[] levelsFiltered = model.getRow(model.currentIndex, BookSampler.ForceMode.FORCE_OFF, BookSampler.ForceMode.FORCE_OFF, true);

      if (settings.isDepthLimit()) {
        for (int i = 0; i < Math.min(minIndex,  levelsFiltered.length); i++)
          levelsFiltered[i] = 0;
        for (int i = Math.max(maxIndex + 1, 0); i < levelsFiltered.length; i++)
          levelsFiltered[i] = 0;
      }
      
      
      // priceSum adds rows from the best bid index to depthLevels - 1, and bidsSum adds rows 0 to
      // bidIndex - 1; the max and min keep a negative or oversized bidIndex in range. Example:
      // bidIndex 4 and depthLevels 10 give rows 4 to 9 and 0 to 3.
      int priceSum = 0;
      for (int i = Math.max(bidIndex, 0); i < model.depthLevels; i++)
        priceSum += levelsFiltered[i];
      int bidsSum = 0;
      for (int i = 0; i <= Math.min(bidIndex - 1, model.depthLevels - 1); i++)
        bidsSum += levelsFiltered[i];
         
      // priceSum sits one row past maxIndex and shows with bids; bidsSum sits one row before
      // minIndex and shows with asks. Both are divided by the same multiplier used for the bars.
      sellersValue.setPosition(maxIndex + 1, model.depthLevels);
      sellersValue.setText(Double.toString(priceSum / multiplier));
      sellersValue.setVisible(showBids);
         
      buyersValue.setPosition(minIndex - 1, model.depthLevels);
      buyersValue.setText(Double.toString(bidsSum / multiplier));
      buyersValue.setVisible(showAsks);
    }
         
    // Row count and bar colors are redone on each update because depthLevels and the traded price
    // can change.
    grid.setRowsCount(model.depthLevels);
    applyBarColors(grid);
  }
  
  @Override
  public void applyTheme() {
    // The column background is passed as the first depth-bar color.
    Color textColor = getBackgroundColor();
    applyBarColors(grid);
    depthBars.setColors(
        textColor,
        texts.getColor("Sellers"),
        texts.getColor("Buyers"),
        texts.getColor("Large Lot Tracker"),
        texts.getColor("Order Queue"),
        texts.getColor("Hidden Volume"));
    volumeNumbers.setColors(
        texts.getColor("bookmap.TEXT_FOREGROUND"),
        texts.getColor("bookmap.TEXT_FOREGROUND"));
    buyersValue.setColor(texts.getColor("bookmap.TEXT_FOREGROUND"));
    sellersValue.setColor(texts.getColor("bookmap.TEXT_FOREGROUND"));
    sellersCaption.setColor(texts.getColor("Sellers"));
    buyersCaption.setColor(texts.getColor("Buyers"));
  }
  
  /**
   * Only split mode sets the totals' alignment: sellers right and buyers left, swapped when
   * inverse. split starts false, so the call from Column's constructor does nothing before these
   * fields are assigned.
   */
  private void applyAlignments() {
    if(split){
      sellersValue.setContentAlignment(inverse ? Alignment.left : Alignment.right);
      buyersValue.setContentAlignment(inverse ? Alignment.right : Alignment.left);
    }
  }
  
  @Override
  public void setAlignment(Alignment alignment) {
    super.setAlignment(alignment);
    applyAlignments();
  }
  
  @Override
  public void setSplit(boolean split) {
    super.setSplit(split);
    applyAlignments();
  }
  
  @Override
  public void setInverse(boolean inverse) {
    super.setInverse(inverse);
    applyAlignments();
  }

  /**
   * Every text layer and the bars get the same size; only the ignoreSmallCellSize arguments differ
   * between the two totals.
   */
  @Override
  public void setFontSize(int fontSize) {
    volumeNumbers.setFontSize(fontSize);
    sellersValue.setFontSize(fontSize);
    buyersValue.setFontSize(fontSize);
    depthBars.setFontSize(fontSize);
    sellersValue.ignoreSmallCellSize(fontSize, false, 3);
    buyersValue.ignoreSmallCellSize(fontSize, true, 1);
  }
}
