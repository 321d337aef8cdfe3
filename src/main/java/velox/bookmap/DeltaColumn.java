/*
 * Draws per-price values from the model's sample series as summed numbers. Seller and buyer
 * captions mark rows derived from the series' center, start and end, and a total sits on each side
 * of the visible window. BaseDepthColumn supplies minIndex, maxIndex and the book-depth layer.
 * This class clips a copy of the series to that window and feeds it to the layers made in its
 * constructor, whose array order fixes their indexes.
 */
package velox.bookmap;

import velox.common.MutablePair;
import velox.common.Utils;
import velox.config.beans.ColumnSettings;
import velox.opengl.painter.data.Alignment;

public class DeltaColumn extends BaseDepthColumn{
  private final AggregatedBidAskLayer volumeNumbers;

  private final CellTextApi sellersValue;
  private final CellTextApi buyersValue;

  private final ColoredWidget sellersCaption;
  private final ColoredWidget buyersCaption;

  private final ColoredRows grid;
  
  private ColorManager texts = ColorManager.getInstance();
  
  public DeltaColumn(BookMapChart chartContext, ColumnType type, ColumnSettings settings) {
    super(
        chartContext, 
        type, 
        new PositionedLayer[]{
          chartContext.getPanelModel().createCellsBackgroundLayer(),
          chartContext.getPanelModel().createCellFrameLayer(),
          chartContext.getPanelModel().createCellFrameLayer(),
          chartContext.getPanelModel().createCellTextLayer(),
          chartContext.getPanelModel().createCellTextLayer(),
          chartContext.getPanelModel().createCobnLayer()
        },
        settings
    );

    // Indexes follow the constructor's array order; the inherited depth layer follows at index 6.
    grid =  (ColoredRows) painters[0];
    
    sellersCaption = (ColoredWidget) painters[1];
    buyersCaption = (ColoredWidget) painters[2];
    sellersValue = (CellTextApi) painters[3];
    buyersValue = (CellTextApi) painters[4];
    sellersValue.setContentVerticalAlignment(Alignment.top);
    buyersValue.setContentVerticalAlignment(Alignment.bottom);
    
    volumeNumbers = (AggregatedBidAskLayer) painters[5];
    volumeNumbers.setShowZeroes(false);
    // The numbers layer is set to the SUM aggregation.
    volumeNumbers.setAggregation(AggregatedBidAskLayer.Aggregation.SUM);
  }
  
  @Override
  public void update(ColumnUpdate u) {
    // Sets minIndex and maxIndex, which the clipping and total placement below use.
    super.update(u);
    
    BookSampler model = u.model;
    
    double multiplier = u.scaler.getPrice(u.symbol);
    volumeNumbers.setMultiplier(multiplier);

    // Cloned so that zeroing outside the window leaves the model's series untouched. Unlike
    // CobColumn, clipping here does not depend on the depth-limit setting.
    int[] priceDeltas = model.display.sampleSeries.values.clone();

    for (int i = 0; i < Math.min(minIndex, priceDeltas.length); i++)
      priceDeltas[i] = 0;
    for (int i = Math.max(maxIndex+1, 0); i < priceDeltas.length; i++)
      priceDeltas[i] = 0;
         
    // The best bid row splits the numbers into bid and ask sides.
    int centerIndex = model.referenceIndex - model.bestPrices.firsts[model.currentIndex];
         
    int availableHeight = volumeNumbers.getHeight() - CanvasChart.getRowHeight();
    MutablePair<Integer, Integer> ls = Utils.computeLabelGrid(
        availableHeight,
        model, 
        u.chartSettings.getTrading().getPriceDisplay(),
        SettingsManager.getInstance().getGeneralSettings().getFontSettings().getFontSize()
    );
    volumeNumbers.setValues(priceDeltas, ls.first, ls.second, model.referenceIndex);

    // Caption rows come from the series' center, start and end rather than from the best prices.
    // Example: center 50, start 40, end 60 give sellersIndex 10 and buyersIndex -10.
    int rows = model.display.sampleSeries.values.length; 
    int sellersIndex = model.display.sampleSeries.center - model.display.sampleSeries.start;
    int buyersIndex = model.display.sampleSeries.center - model.display.sampleSeries.end;
         
    sellersCaption.setPosition(sellersIndex, rows);
    buyersCaption.setPosition(buyersIndex, rows);
    sellersCaption.setVisible(showAsks);
    buyersCaption.setVisible(showBids);
         
    volumeNumbers.setShowBidAsk(showBids, showAsks, centerIndex);
         
    volumeNumbers.setSplit(split);
    volumeNumbers.setInverse(inverse);
         
    grid.setRowsCount(rows);

    // priceSellers sums from buyersIndex (0 if negative) to the end, and priceBuyers from 0
    // through sellersIndex. With the example above these are the whole array and rows 0 to 10.
    int priceSellers = 0;
    for (int i = Math.max(buyersIndex, 0); i < priceDeltas.length; i++)
      priceSellers += priceDeltas[i];
    int priceBuyers = 0;
    for (int i = 0; i <= Math.min(sellersIndex, priceDeltas.length - 1); i++)
      priceBuyers += priceDeltas[i];
         
    // Totals sit one row past maxIndex and one row before minIndex, divided by the same multiplier
    // as the numbers.
    sellersValue.setPosition(maxIndex + 1, rows);
    sellersValue.setText(Double.toString(priceSellers / multiplier));
    sellersValue.setVisible(showBids);
    
    buyersValue.setPosition(minIndex - 1, rows);
    buyersValue.setText(Double.toString(priceBuyers / multiplier));
    buyersValue.setVisible(showAsks);
         
    applyBarColors(grid);
  }
  
  @Override
  public void applyTheme() {
    applyBarColors(grid);
    sellersCaption.setColor(texts.getColor("Sellers"));
    buyersCaption.setColor(texts.getColor("Buyers"));
    buyersValue.setColor(texts.getColor("bookmap.TEXT_FOREGROUND"));
    sellersValue.setColor(texts.getColor("bookmap.TEXT_FOREGROUND"));
    volumeNumbers.setColors(
        texts.getColor("bookmap.TEXT_FOREGROUND"),
        texts.getColor("bookmap.TEXT_FOREGROUND"));
  }
  
  
  /**
   * As in CobColumn, only split mode changes the totals' alignment. split is false while Column's
   * constructor calls setAlignment, before these fields exist.
   */
  private void applyAlignments(){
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
   * The size goes to the numbers and both totals; the captions are not resized here.
   */
  @Override
  public void setFontSize(int fontSize) {
    volumeNumbers.setFontSize(fontSize);
    sellersValue.setFontSize(fontSize);
    buyersValue.setFontSize(fontSize);
    sellersValue.ignoreSmallCellSize(fontSize, false, 3);
    buyersValue.ignoreSmallCellSize(fontSize, true, 1);
  }
}
