/*
 * Builds each painter layer from the velox.opengl.painter.layers package, the counterpart of
 * AltLayerFactory, which answers the same calls with classes from this package. Each method
 * creates a new object, passes through any constructor arguments unchanged and returns it typed as
 * the interface the caller draws with; the factory holds no fields. Because both factories share
 * one interface, code holding a PainterApi gets these implementations or the other set depending
 * only on which factory it was given.
 */
package velox.bookmap;

import java.awt.Color;

import velox.opengl.painter.layers.ArbitraryLinesLayer;
import velox.opengl.painter.layers.BarAndTextColumnLayer;
import velox.opengl.painter.layers.BookDepthLayer;
import velox.opengl.painter.layers.CandlesticksLayer;
import velox.opengl.painter.layers.CanvasLayer;
import velox.opengl.painter.layers.CellFrameLayer;
import velox.opengl.painter.layers.CellTextLayer;
import velox.opengl.painter.layers.CellsBackgroundLayer;
import velox.opengl.painter.layers.CobbLayer;
import velox.opengl.painter.layers.CobnLayer;
import velox.opengl.painter.layers.CrosshairLayer;
import velox.opengl.painter.layers.CurrentPricesLayer;
import velox.opengl.painter.layers.DomBackgroundLayer;
import velox.opengl.painter.layers.DomFramesLayer;
import velox.opengl.painter.layers.DomHeadersLayer;
import velox.opengl.painter.layers.DomOrdersLayer;
import velox.opengl.painter.layers.GhostLinesLayer;
import velox.opengl.painter.layers.GradientRectangleLayer;
import velox.opengl.painter.layers.HeatMapLayer;
import velox.opengl.painter.layers.HighlightedDotLayer;
import velox.opengl.painter.layers.HorizontalLinesLayer;
import velox.opengl.painter.layers.IconLayer;
import velox.opengl.painter.layers.ImageLayer;
import velox.opengl.painter.layers.LastTradePriceLayer;
import velox.opengl.painter.layers.LineLayer;
import velox.opengl.painter.layers.MultiLevelLayer;
import velox.opengl.painter.layers.NotesLayer;
import velox.opengl.painter.layers.OrdersLayer;
import velox.opengl.painter.layers.PriceAxisLayer;
import velox.opengl.painter.layers.ShapesLayer;
import velox.opengl.painter.layers.SubpixelContainerLayer;
import velox.opengl.painter.layers.TableBackgroundLayer;
import velox.opengl.painter.layers.TimeAxisLayer;
import velox.opengl.painter.layers.TimeLineLayer;
import velox.opengl.painter.layers.TradeCirclesLayer;
import velox.opengl.painter.layers.UserIndicatorLayer;
import velox.opengl.painter.layers.VerticalLinesLayer;

public class StandardLayerFactory implements PainterApi {
	
	@Override
	public BarAndTextColumnApi createBarAndTextColumnLayer(
			final double rowHeight,
			final double bidLevel,
			final long base2,
			final int x) {
		// The four arguments reach BarAndTextColumnLayer in the order received; the same call on
		// AltLayerFactory builds VolumeBarsLayer from them.
		return new BarAndTextColumnLayer(rowHeight, bidLevel, base2, x);
	}

	@Override
	public BookDepthApi createBookDepthLayer(final Color BidColor, final int x) {
		// The bid colour and x offset are forwarded as given; AltLayerFactory gives the same pair
		// to DepthLinesLayer.
		return new BookDepthLayer(BidColor, x);
	}

	@Override
	public BuySellRowsLayer createDomBackgroundLayer() {
		// Returned as BuySellRowsLayer; the other factory answers this call with OrderGridLayer.
		return new DomBackgroundLayer();
	}

	@Override
	public DomOrdersApi createDomOrdersLayer() {
		return new DomOrdersLayer();
	}

	@Override
	public ColumnsLayer createDomFramesLayer() {
		return new DomFramesLayer();
	}

	@Override
	public ThreeColorLayer createDomHeadersLayer() {
		return new DomHeadersLayer();
	}
	
	@Override
	public ColoredWidget createCellFrameLayer() {
		return new CellFrameLayer();
	}

	@Override
	public CellTextApi createCellTextLayer() {
		return new CellTextLayer();
	}
	
	/**
	 * Methods here are not in AltLayerFactory's order, which does not affect overriding, but
	 * matching pairs must be found by name.
	 */
	@Override
	public ColoredRows createCellsBackgroundLayer() {
		return new CellsBackgroundLayer();
	}
	
	@Override
	public VolumeHistogramLayer createCobbLayer(
			final double rowHeight,
			final double bidLevel) {
		// Only row height and bid level are needed; AltLayerFactory passes the same pair to
		// VolumeHistogram.
		return new CobbLayer(rowHeight, bidLevel);
	}

	@Override
	public AggregatedBidAskLayer createCobnLayer() {
		return new CobnLayer();
	}

	@Override
	public AveragePriceLayer createCurrentPricesLayer() {
		return new CurrentPricesLayer();
	}

	@Override
	public HeatmapRows createHeatMapLayer() {
		return new HeatMapLayer();
	}

	@Override
	public MultiColorLayer createLastTradePriceLayer() {
		return new LastTradePriceLayer();
	}

	@Override
	public DataSeries createLineLayer() {
		return new LineLayer();
	}

	@Override
	public DotLayer createHighlightedDotLayer() {
		return new HighlightedDotLayer();
	}

	@Override
	public VerticalLinesApi createVerticalLinesLayer() {
		return new VerticalLinesLayer();
	}

	@Override
	public ArbitraryLinesApi createArbitraryLinesLayer() {
		return new ArbitraryLinesLayer();
	}

	@Override
	public LevelLayer createMultiLevelLayer() {
		return new MultiLevelLayer();
	}

	@Override
	public NoteLayer createNotesLayer() {
		return new NotesLayer();
	}

	@Override
	public DataLayer createOrdersLayer() {
		return new OrdersLayer();
	}

	@Override
	public SubpixelContainerApi createSubpixelContainerLayer() {
		// The layer other layers are nested in through SubpixelContainerApi.addLayer, each under
		// an int id.
		return new SubpixelContainerLayer();
	}

	@Override
	public TableBackgroundApi createTableBackgroundLayer() {
		return new TableBackgroundLayer();
	}

	@Override
	public TimeAxisApi createTimeAxisLayer() {
		return new TimeAxisLayer();
	}

	@Override
	public TimeLineApi createTimeLineLayer(boolean b) {
		// The boolean goes straight to the TimeLineLayer constructor; the other factory passes it
		// to BackgroundLayer.
		return new TimeLineLayer(b);
	}

	@Override
	public TradeCirclesApi createTradeCirclesLayer() {
		return new TradeCirclesLayer();
	}

	/**
	 * Ghost lines are returned as a GhostLinesApi, not as one of the other line interfaces.
	 */
	@Override
	public GhostLinesApi createGhostLinesLayer() {
		return new GhostLinesLayer();
	}

	@Override
	public UserIndicatorApi createUserIndicatorLayer() {
		return new UserIndicatorLayer();
	}

	@Override
	public IconApi createIconLayer() {
		return new IconLayer();
	}

	@Override
	public CrosshairApi createCrosshairLayer() {
		return new CrosshairLayer();
	}

	@Override
	public GapLineLayer createHorizontalLinesLayer() {
		// Returned as GapLineLayer, so callers reach horizontal lines only through that interface.
		return new HorizontalLinesLayer();
	}

	@Override
	public PriceAxisApi createPriceAxisLayer() {
		// Its result implements PriceAxisApi, so besides taking labels and a horizontal gap it is
		// placed and sized like any PositionedLayer.
		return new PriceAxisLayer();
	}

	@Override
	public ColoredLayer createGradientRectangleLayer() {
		return new GradientRectangleLayer();
	}

	@Override
	public ShapesApi createShapesLayer() {
		return new ShapesLayer();
	}

	@Override
	public CandlesticksApi createCandlesticksLayer() {
		return new CandlesticksLayer();
	}

	@Override
	public ImageApi createImageLayer() {
		return new ImageLayer();
	}

	@Override
	public CanvasManager createCanvasLayer() {
		// Each call yields a separate CanvasLayer; nothing is cached, so two requests give two
		// independent layers.
		return new CanvasLayer();
	}

}
