/*
 * Supplies the painter with layer objects built from classes in this same package, implementing
 * the same PainterApi as StandardLayerFactory so either factory can serve code that asks a
 * PainterApi for layers. Every method constructs a new instance on each call and returns it typed
 * as the interface the caller draws with. The factory holds no fields. Arguments, where a method
 * takes any, are forwarded unchanged and in the order received.
 */
package velox.bookmap;

import java.awt.Color;

public class AltLayerFactory implements PainterApi {

	@Override
	public BarAndTextColumnApi createBarAndTextColumnLayer(
			final double rowHeight,
			final double bidLevel,
			final long base2,
			final int x) {
		// rowHeight, bidLevel, base2 and x reach VolumeBarsLayer in the order received;
		// StandardLayerFactory hands the same four values to BarAndTextColumnLayer, so a change to
		// this signature touches both factories.
		return new VolumeBarsLayer(rowHeight, bidLevel, base2, x);
	}

	@Override
	public BookDepthApi createBookDepthLayer(final Color BidColor, final int x) {
		// The bid colour and x offset are the only setup this layer gets here;
		// StandardLayerFactory passes the same pair to BookDepthLayer.
		return new DepthLinesLayer(BidColor, x);
	}

	@Override
	public ColoredRows createCellsBackgroundLayer() {
		return new RowColorLayer();
	}

	@Override
	public BuySellRowsLayer createDomBackgroundLayer() {
		// Callers see this layer only as a BuySellRowsLayer, not as one of the Api interfaces used
		// by most other methods.
		return new OrderGridLayer();
	}

	@Override
	public DomOrdersApi createDomOrdersLayer() {
		return new OrderList();
	}

	@Override
	public ColumnsLayer createDomFramesLayer() {
		return new OrderMarkersLayer();
	}

	@Override
	public ThreeColorLayer createDomHeadersLayer() {
		return new TextLabel();
	}
	
	@Override
	public ColoredWidget createCellFrameLayer() {
		return new FrameLayer();
	}

	@Override
	public CellTextApi createCellTextLayer() {
		return new TextLayer();
	}
	
	@Override
	public VolumeHistogramLayer createCobbLayer(
			final double rowHeight,
			final double bidLevel) {
		// Only row height and bid level are passed, unlike the bar-and-text column, which also
		// takes base2 and x.
		return new VolumeHistogram(rowHeight, bidLevel);
	}

	@Override
	public AggregatedBidAskLayer createCobnLayer() {
		return new BidAskAggregation();
	}

	@Override
	public AveragePriceLayer createCurrentPricesLayer() {
		return new Java2dAveragePriceLayer();
	}

	@Override
	public HeatmapRows createHeatMapLayer() {
		return new RowHeatmap();
	}

	@Override
	public MultiColorLayer createLastTradePriceLayer() {
		return new VolumeLabels();
	}

	@Override
	public DataSeries createLineLayer() {
		return new LineSeriesLayer();
	}

	@Override
	public DotLayer createHighlightedDotLayer() {
		return new DotMarker();
	}

	@Override
	public VerticalLinesApi createVerticalLinesLayer() {
		return new LinesPainter();
	}

	@Override
	public ArbitraryLinesApi createArbitraryLinesLayer() {
		return new LinesLayer();
	}

	@Override
	public LevelLayer createMultiLevelLayer() {
		return new CombinationSeriesLayer();
	}

	@Override
	public NoteLayer createNotesLayer() {
		return new Java2dNotesLayer();
	}

	@Override
	public DataLayer createOrdersLayer() {
		return new LineSeriesPainter();
	}

	@Override
	public SubpixelContainerApi createSubpixelContainerLayer() {
		// LayerStack is the container that other layers are nested in through
		// SubpixelContainerApi.addLayer, each under an int id.
		return new LayerStack();
	}

	@Override
	public TableBackgroundApi createTableBackgroundLayer() {
		return new RowsFillLayer();
	}

	@Override
	public TimeAxisApi createTimeAxisLayer() {
		return new Java2dTimeAxisLayer();
	}

	@Override
	public TimeLineApi createTimeLineLayer(boolean b) {
		// The flag is the only argument and goes straight to BackgroundLayer, which decides what
		// it switches.
		return new BackgroundLayer(b);
	}

	@Override
	public TradeCirclesApi createTradeCirclesLayer() {
		return new VolumeDotsLayer();
	}

	@Override
	public GhostLinesApi createGhostLinesLayer() {
		return new LineSeries();
	}

	@Override
	public UserIndicatorApi createUserIndicatorLayer() {
		return new IndicatorPainter();
	}

	@Override
	public IconApi createIconLayer() {
		return new Java2dIconLayer();
	}

	@Override
	public CrosshairApi createCrosshairLayer() {
		return new Java2dCrosshairLayer();
	}

	@Override
	public GapLineLayer createHorizontalLinesLayer() {
		return new GridLines();
	}

	@Override
	public PriceAxisApi createPriceAxisLayer() {
		return new AxisLabelsPainter();
	}

	@Override
	public ColoredLayer createGradientRectangleLayer() {
		return new GradientBar();
	}

	@Override
	public ShapesApi createShapesLayer() {
		return new MarkerLayer();
	}

	@Override
	public CandlesticksApi createCandlesticksLayer() {
		return new CandleLayer();
	}

	@Override
	public ImageApi createImageLayer() {
		return new Java2dImageLayer();
	}

	@Override
	public CanvasManager createCanvasLayer() {
		// A second call yields a second, independent canvas layer, because nothing is cached
		// between calls.
		return new Java2dCanvasLayer();
	}

}
