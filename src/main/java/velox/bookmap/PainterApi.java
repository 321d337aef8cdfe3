/*
 * Factory for the layer objects a painter can draw; each method creates one layer type, some with
 * starting sizes or value ranges. BookMapCanvas.getPainterApi forwards to its painter, and
 * BufferStrategyPainter answers with a new AltLayerFactory on each call.
 */
package velox.bookmap;

import java.awt.Color;

public interface PainterApi {
    BarAndTextColumnApi createBarAndTextColumnLayer(double maxCellValue, double topRowValue,
            long maxRadius, int rowHeight);

    BookDepthApi createBookDepthLayer(Color color, int size);

    ColoredRows createCellsBackgroundLayer();

    BuySellRowsLayer createDomBackgroundLayer();

    DomOrdersApi createDomOrdersLayer();

    ColumnsLayer createDomFramesLayer();

    ThreeColorLayer createDomHeadersLayer();

    ColoredWidget createCellFrameLayer();

    CellTextApi createCellTextLayer();

    VolumeHistogramLayer createCobbLayer(
            double minVisibleValue, double maxVisibleValue);

    AggregatedBidAskLayer createCobnLayer();

    AveragePriceLayer createCurrentPricesLayer();

    HeatmapRows createHeatMapLayer();

    MultiColorLayer createLastTradePriceLayer();

    DataSeries createLineLayer();

    DotLayer createHighlightedDotLayer();

    VerticalLinesApi createVerticalLinesLayer();

    ArbitraryLinesApi createArbitraryLinesLayer();

    LevelLayer createMultiLevelLayer();

    NoteLayer createNotesLayer();

    DataLayer createOrdersLayer();

    SubpixelContainerApi createSubpixelContainerLayer();

    TableBackgroundApi createTableBackgroundLayer();

    TimeAxisApi createTimeAxisLayer();

    TimeLineApi createTimeLineLayer(boolean quotePrecedence);

    TradeCirclesApi createTradeCirclesLayer();

    GhostLinesApi createGhostLinesLayer();

    UserIndicatorApi createUserIndicatorLayer();

    IconApi createIconLayer();

    CrosshairApi createCrosshairLayer();

    GapLineLayer createHorizontalLinesLayer();
    
    PriceAxisApi createPriceAxisLayer();

	ColoredLayer createGradientRectangleLayer();

	ShapesApi createShapesLayer();

	CandlesticksApi createCandlesticksLayer();

	ImageApi createImageLayer();

    CanvasManager createCanvasLayer();
}
