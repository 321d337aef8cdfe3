/*
 * Draws the main price-by-time heatmap for one instrument and handles the user's mouse and
 * keyboard input on it. Each render pass enters through checkFontSize. It follows live time,
 * rebuilds the BookSampler model from the recorder when needsUpdate or a stale price asks for it,
 * turns book sizes into pixel columns off the event dispatch thread, and then pushes line, candle,
 * order and indicator data into the layers that initialize() creates. Mouse input reaches
 * MouseDispatcher, ChartMouseController and ChartHoverHandler, which switch CursorMode and turn
 * drags and wheel steps into zoom, scroll, timeline moves, bar resizes or order changes. Those
 * paths change shared view state such as timestamp, recenterTimeWidth, autoBoundDistance and
 * pendingRowOffset, and only flag a rebuild. Until the next pass runs, updateCanvasTransform
 * stretches the picture already painted. initialize() must run before the first pass, because the
 * pass writes to every layer it creates.
 */
package velox.bookmap;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.PointerInfo;
import java.awt.Rectangle;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;
import java.awt.event.WindowStateListener;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;
import javax.swing.table.TableColumnModel;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.SystemUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;

import velox.api.layer1.common.Log;
import velox.api.layer1.data.OrderType;
import velox.api.layer1.layers.Layer1ApiIcebergDisplayer;
import velox.api.layer1.layers.strategies.interfaces.LineBreaker;
import velox.api.layer1.layers.strategies.interfaces.OnlineCalculatable;
import velox.api.layer1.layers.strategies.interfaces.ScreenSpaceCanvas;
import velox.api.layer1.layers.strategies.interfaces.ScreenSpaceCanvasFactory;
import velox.api.layer1.messages.indicators.IndicatorColorScheme;
import velox.api.layer1.messages.indicators.IndicatorLineStyle;
import velox.api.layer1.messages.indicators.Layer1ApiUserMessageModifyIndicator;
import velox.common.Utils;
import velox.config.beans.BookMapGlTableSettings;
import velox.config.beans.BookmapBottomPanelSettings;
import velox.config.beans.ChartSettings;
import velox.config.beans.ColumnSettings;
import velox.config.beans.TradingSettings;
import velox.config.beans.studies.CandleSticksSettings;
import velox.config.beans.studies.HeatmapPartsVisiblitySettings;
import velox.config.beans.studies.HeatmapSettings;
import velox.config.beans.studies.VolumeBarSettings;
import velox.config.beans.studies.VolumeDotsSettings;
import velox.opengl.painter.data.Alignment;

public class BookMapChart extends CanvasChart implements MainWindow, StateListener, InstrumentChart,
        PriceAxisMenuModule.PriceAxisListener {
    /**
     * Horizontal position of the static timeline as a fraction of heatmapWidth. The constructor
     * loads it from settings; the timelineMove drag keeps it within 0.1 to 0.95 and saves it back.
     * With 0.8 and a 600 px heatmap the line sits 480 px right of heatmapX.
     */
    private double timelineRatio = 0.8;
    /**
     * Kept 0.01 below timelineRatio wherever that is set. With a static timeline,
     * followCurrentTime and zoomIn use it as the threshold, so the view moves slightly before the
     * current time reaches the drawn line.
     */
    private double timelineRatioOffset = 0.79;
    /**
     * Lower bound of the live tolerance in checkFontSize. The view counts as near live when
     * timestamp is within the larger of this and five percent of recenterTimeWidth of liveTime.
     */
    private static final long ONE_MINUTE_NANOS = TimeUnit.MINUTES.toNanos(1L);
    /**
     * Passed to xAxis and yAxis, so indicator models, canvas registries and their release cover
     * only PRIMARY graph types. registerIndicator applies the same limit to custom indicators.
     */
    private static final GraphTypeFilter primaryGraphFilter = new GraphTypeFilter() {
        @Override
        public boolean accepts(Layer1ApiUserMessageModifyIndicator.GraphType graphType) {
            return graphType == Layer1ApiUserMessageModifyIndicator.GraphType.PRIMARY;
        }
    };
    /**
     * Seeded from the recorder's last recenter centre time, or 0 when that is null. Every rebuild
     * passes it to the model through BookConfig and copies it into previousTimestamp afterwards.
     * restorePriceShift rolls it back, and takeSnapshot passes it to the screenshot taker.
     */
    private long lastTimestamp;
    /**
     * Value of lastTimestamp at the end of the latest rebuild. restorePriceShift copies it back,
     * so the next build starts from what the last successful one used.
     */
    private long previousTimestamp = 0L;
    /**
     * Number of price rows that automatic recentering keeps around the price, loaded from
     * settings. changePriceRows keeps it between 3 and 4000 and saves it. Outside the NONE
     * recenter mode it is also the range that scales wheel and drag zoom steps.
     */
    private int autoBoundDistance;
    /**
     * Explicit price bounds from setPriceRange or setRecenterSettings. rebuildBookmapModel hands
     * them to BookConfig once and then sets both to null, so later rebuilds use the recenter
     * settings again.
     */
    private Integer manualRangeTop;
    private Integer manualRangeBottom;
    /**
     * Undo and redo stack of view states, bound to Ctrl+Z and Ctrl+Y in initialize. saveZoomState
     * pushes the time width, start, pause flag, recenter mode, reference level, row count and
     * bound distance.
     */
    private ZoomHistory zoomHistory;
    private BookMapGlTableSettings tableSettings;
    private BookMapGlTableSettings.RecenterSettings recenterSettings;
    /**
     * Pixel tolerance around the timeline. The hit tests that choose cursor modes and detect the
     * time axis strip use it.
     */
    private int edgePadding = 3;
    /**
     * Taken from instrumentInfo.account. It keys this instrument in the provider, the order click
     * and bracket registries, the integer settings registry and the screenshot call.
     */
    private final String symbolKey;
    /**
     * The recorder. It builds each BookSampler, aligns times, supplies the tick size and is frozen
     * or released through updateOrderRefresh.
     */
    private final BookMapRecorder timeSource;
    private final SettingsNavigator contextMenuHost;
    /**
     * True when the iceberg support check in the constructor returns false or throws.
     */
    private boolean icebergsUnsupported;
    /**
     * The sampled book the chart paints. It is null until the first rebuild, and each
     * rebuildBookmapModel replaces it as a whole. getPriceAtY, getRowAtY and getHeatmapRowHeight
     * throw while it is null.
     */
    private BookSampler model;
    /**
     * Count of the leading order trackers that are finished and ended before the model start.
     * updateAggregatedOrderCount recomputes it after each rebuild and each onOrders call, and it
     * is passed to ordersLayer.buildMarkers.
     */
    private int aggregatedOrderCount = 0;
    /**
     * Order trackers delivered by onOrders. Readers lock the list first and each tracker's events
     * second, both here and in OrderSelection.
     */
    private ArrayList<Utils.OrderTracker> utilsDataList;
    private SubpixelContainerApi heatmapCanvas;
    private TableBackgroundApi rowsCanvas;
    private HeatmapRows heatmapRows;
    private AveragePriceLayer priceAxisLayer;
    private TimeLineApi timeLineLayer;
    private ObservedPainter bestBidLine;
    private ObservedPainter bestAskLine;
    private ObservedPainter olhcOpenLine;
    private ObservedPainter olhcCloseLine;
    private ObservedPainter olhcHighLine;
    private ObservedPainter olhcLowLine;
    private ObservedPainter intrinsicPriceLine;
    private ObservedPainter lastPriceLine;
    private ObservedPainter vwapLine;
    private LevelLayer gridLayer;
    private TimeAxisApi timeAxisLayer;
    private ColoredLayer edgeLayer;
    private VolumeRenderer volumeLayer;
    private OrderMarkerPainter ordersLayer;
    private MultiColorLayer tradeCirclesLayer;
    private GhostLinesApi buyOrdersLayer;
    private GhostLinesApi sellOrdersLayer;
    private GhostLinesApi pendingOrdersLayer;
    private UserIndicatorApi tradesLayer;
    private ShapesApi shapesLayer;
    private ColoredWidget drawingFrameLayer;
    private ColoredWidget lastTradeMarker;
    private CandlesticksApi candleLayer;
    private ImageApi statusImageLayer;
    private CanvasManager markerLayer;
    /**
     * markerLayer and primaryCanvasManager receive the plugin screen-space canvases. In
     * updateScreenSpaceCanvases, ScreenSpaceCanvasManager.select picks one of the two by canvas
     * type.
     */
    private CanvasManager primaryCanvasManager;
    // Layers used to improve painting behavior on macOS
    private TableBackgroundApi macOsTnsCanvas;
    private TableBackgroundApi macOsCanvasA;
    private TableBackgroundApi macOsCanvasB;
    private TableBackgroundApi macOsCanvasC;
    /**
     * Y position, in status banner image coordinates, of the mouse over the banner, or null when
     * it is elsewhere. ClickableAreas sets it under the statusMessages lock, and renderDelayBanner
     * reads it under the same lock to brighten the cross icon of the line under the mouse.
     */
    Integer highlightedRowY = null;
    /**
     * Geometry of the last painted frame: start time, sample interval, reference level, row count,
     * recenter margin and timeline x. updateCanvasTransform compares it with the requested view to
     * stretch the old picture. alignStartToModel compares its interval with getTimePerPixel.
     */
    private TimeScaleState timeScale = new TimeScaleState();
    /**
     * Row offset sent with the last rebuild that no painted frame shows yet. updateCanvasTransform
     * adds it to the vertical shift, and checkFontSize resets it to 0 after painting.
     */
    private int pendingRows = 0;
    /**
     * How far model.timeOffset moved since the previous frame. The heatmap and each line layer
     * shift their content by this amount before new columns are appended.
     */
    private int rowShift;
    private ColorManager colors = ColorManager.getInstance();
    /**
     * One Column painter per table column, in column model order. Index i matches column i of
     * columnModel and entry i of both notes lists. Every access locks the list, because the render
     * pass and the event dispatch thread both use it. Entries can be null until layoutColumns
     * creates them.
     */
    private ArrayList<Column> columnPainters = new ArrayList<>();
    private TableColumnModel columnModel;
    private ManagedItemList primaryNotes;
    private ManagedItemList secondaryNotes;
    /**
     * Synchronisation role of this chart. A MASTER publishes its time range through
     * notifyTimeRange. A FOLLOWER takes its static timeline flag from the main window and drops to
     * FREE on any local zoom or scroll.
     */
    private ChartToolbar.SyncState followMode = ChartToolbar.SyncState.FREE;
    /**
     * Width of the status banner image. It is never below 700; reloadStatusMessages widens it to
     * the widest trade record and then invalidates the layout.
     */
    private int imageWidth = 700;
    /**
     * Banner lines keyed by trade record id. The linked map keeps insertion order, so lines are
     * drawn in the order the records were read. Its monitor also guards the highlightedRowY and
     * redrawNeeded writes made by the click areas.
     */
    private Map<Long, StatusMessage> statusMessages = new LinkedHashMap<>();
    private DataProvider.Listener dataProviderListener;
    private final Map<String, SimpleContextMenuListener> contextMenuListeners = new HashMap<>();
    /**
     * Current time as aligned by the recorder. It is recomputed on tree changes and whenever
     * checkFontSize finds it still 0, and compared with timestamp to decide nearLive.
     */
    private long liveTime;
    /**
     * Near-live state of the previous frame. Only a change toggles the macOS canvas A and the
     * notes layer.
     */
    private boolean nearLive;
    /**
     * Visible time span in nanoseconds. zoom divides it by the zoom factor and saves it to the
     * recenter settings, and clampTimeWidth bounds it per heatmap pixel.
     */
    private long recenterTimeWidth;
    // Width and height of the heatmap area (in pixels), derived from layout
    private int heatmapWidth;
    private int heatmapHeight;
    // Left offset of the heatmap area
    private int heatmapX;
    /**
     * First model column the next frame must repaint. After painting it is set to the last column,
     * which is painted again because it may still grow. A reset sets it to 0 for a full repaint.
     */
    private int firstRow = 0;
    // Number of rows in the last sample (used to detect when full rebuild is needed)
    private int sampleRows = -1;
    // Flag that indicates a pending model rebuild
    private volatile boolean needsUpdate = false;
    /**
     * Set when the status banner must be rendered again; updateStatusImage clears it.
     */
    boolean redrawNeeded = true;
    /**
     * Makes the next followCurrentTime recenter on the current time, even in fixed mode or as a
     * follower.
     */
    boolean forceRecenter = false;
    /**
     * False until the first frame is painted. The mouse handlers, the wheel handler, zoomAtX,
     * zoomAroundCurrent and scroll do nothing before then, because they need model and layout
     * values that frame sets.
     */
    boolean chartReady = false;
    /**
     * Wall clock time in milliseconds of the last model rebuild. isClickAllowed rejects order
     * clicks for 500 ms after it.
     */
    private long lastUpdateTime = 0L;
    /**
     * Set when the start time had to be realigned to the model grid. The next frame then reloads
     * indicator data and repaints in full.
     */
    private boolean pendingRangeReset = false;
    /**
     * model.timeOffset of the previous frame, used to compute rowShift.
     */
    private long lastBaseTime = 0L;
    private OrderSizePopup orderSizePopup;
    private ChartHoverHandler hoverHandler;
    private ChartMouseController mouseController;
    private CursorMode cursorMode = CursorMode.none;
    /**
     * Set from the price axis menu. While it is true, updateCursorFor offers neither price zoom
     * nor price drag.
     */
    private boolean priceAxisLocked;
    /**
     * mouseInside, tradeSuppressed, windowFocused and cursorGrabbed feed needsOrderUpdate, which
     * decides whether the recorder is frozen. Each setter calls updateOrderRefresh after changing
     * one of them.
     */
    private boolean mouseInside;
    private boolean tradeSuppressed;
    private boolean windowFocused;
    private boolean cursorGrabbed;
    private IntervalFilter intervalFilter;
    /**
     * Sent to BookConfig by the next rebuild as a recenter request, then cleared there.
     */
    private boolean recenterRequested = false;
    private OrderClickStore orderClickStore = OrderClickStore.getInstance();
    // Stores per-indicator icon layers (markers, arrows) for quick lookup
    private Map<String, IconApi> iconLayers = new ConcurrentHashMap<>();
    /**
     * Kept up to date by KeyDispatcher. In the NONE recenter mode, holding Ctrl over the price
     * axis turns price zoom into vertical dragging.
     */
    private boolean controlKeyDown = false;
    /**
     * Vertical scroll in pixels, accumulated. getRecenterOffset turns it into whole rows, and each
     * rebuild subtracts the pixels those rows cover, so a fraction of a row carries over to later
     * scrolls. It is volatile because the rebuild reads it off the event dispatch thread.
     */
    private volatile double pendingRowOffset = 0.0;
    /**
     * Set by zoom, copied once into the frame view state and then cleared, so listeners see one
     * range change per zoom.
     */
    private volatile boolean rangeUpdated = false;
    private KeyEventDispatcher keyDispatcher = new KeyDispatcher();
    private final WindowFocusListener windowFocusListener;
    /**
     * Heatmap geometry handed to the mouse modules. It is built in the constructor and reads
     * heatmapX, heatmapWidth and the row-to-level mapping each time it is asked.
     */
    private final PixelRange pixelRange;
    private int candleWidth;
    private ClickableAreas clickableAreas;
    /**
     * Colour index per book size bucket, set by setColorIndexes. buildHeatmapPixels maps each
     * level's index through it to a shade; any index past its end is drawn at full shade 255.
     */
    List<Byte> colorIndexes;
    private final DrawingInputHandler drawingInputHandler;
    private final IntervalSelector intervalSelector;
    private ChartPanel chartPanel;
    private BookmapGlPanel glPanel;
    private AdvancedColormapDialog advancedColormapDialog;
    private ChartSettingsDialog settingsDialog;
    private final RangeSelectionTool rangeSelectionTool;

    /**
     * Global key hook. initialize adds it to the KeyboardFocusManager and destroy removes it, so
     * it sees keys whichever component has focus.
     */
    class KeyDispatcher implements KeyEventDispatcher {
        private KeyDispatcher() {}

        @Override
        public boolean dispatchKeyEvent(KeyEvent e) {
            if (e.getID() == KeyEvent.KEY_PRESSED) {
                if (e.getKeyCode() == KeyEvent.VK_CONTROL) {
                    controlKeyDown = true;
                    // A Ctrl change switches between price zoom and price drag. Refreshing the
                    // mouse controller replays the last event through mouseMoved, so the cursor
                    // changes without a mouse move.
                    if (recenterSettings.getRecenterMode() == BookMapGlTableSettings.RecenterSettings.RecenterMode.NONE
                            && (cursorMode == CursorMode.priceAxisDrag || cursorMode == CursorMode.priceAxisZoom)) {
                        mouseController.refresh();
                    }
                }
            } else if (e.getID() == KeyEvent.KEY_RELEASED && e.getKeyCode() == KeyEvent.VK_CONTROL) {
                controlKeyDown = false;
                if (recenterSettings.getRecenterMode() == BookMapGlTableSettings.RecenterSettings.RecenterMode.NONE
                        && (cursorMode == CursorMode.priceAxisDrag || cursorMode == CursorMode.priceAxisZoom)) {
                    mouseController.refresh();
                }
            }

            // Modifier key changes are forwarded to the mouse dispatcher
            if ((e.getID() == KeyEvent.KEY_RELEASED || e.getID() == KeyEvent.KEY_PRESSED)
                    && (e.getKeyCode() == KeyEvent.VK_CONTROL || e.getKeyCode() == KeyEvent.VK_SHIFT
                    || e.getKeyCode() == KeyEvent.VK_ALT)) {
                // MouseDispatcher is told about Ctrl, Shift and Alt presses and releases.
                painter.applyKeyModifiers(e);
            }
            // Returning false lets the focus manager dispatch the key as usual.
            return false;
        }
    }

    /** Interaction mode of the chart, each with its own cursor. */
    public enum CursorMode {
        tradingClick {
            @Override
            Cursor getCursor() {
                return BuildFlags.useDefaultCursor ? Cursor.getDefaultCursor() : CustomCursors.TRADING_CLICK;
            }
        },
        timelineMove {
            @Override
            Cursor getCursor() {
                return Cursor.getPredefinedCursor(Cursor.W_RESIZE_CURSOR);
            }
        },
        timeAxisZoom {
            @Override
            Cursor getCursor() {
                return Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR);
            }
        },
        priceAxisZoom {
            @Override
            Cursor getCursor() {
                return Cursor.getPredefinedCursor(Cursor.S_RESIZE_CURSOR);
            }
        },
        priceAxisDrag {
            // priceAxisDrag is a single enum constant, so this flag is shared by every chart that
            // uses CursorMode. mousePressed sets it and mouseReleased clears it.
            private boolean dragging;

            @Override
            Cursor getCursor() {
                return dragging ? ChartDragger.getClosedHandCursor() : ChartDragger.getOpenHandCursor();
            }

            @Override
            void setDragging(boolean dragging) {
                this.dragging = dragging;
            }
        },
        tradeBarsResize {
            @Override
            Cursor getCursor() {
                return Cursor.getPredefinedCursor(Cursor.S_RESIZE_CURSOR);
            }
        },
        orderModify {
            @Override
            Cursor getCursor() {
                return Cursor.getPredefinedCursor(Cursor.S_RESIZE_CURSOR);
            }
        },
        draw {
            @Override
            Cursor getCursor() {
                // A null cursor makes updateCursor keep whatever cursor the drawing tools have
                // set.
                return null;
            }
        },
        none {
            @Override
            Cursor getCursor() {
                return Cursor.getDefaultCursor();
            }
        };

        /**
         * Only priceAxisDrag stores the flag; the other modes ignore it.
         */
        void setDragging(boolean dragging) {}

        abstract Cursor getCursor();
    }

    // Signals that the current zoom state must be stored in the zoom history
    private boolean zoomStateDirty = true;
    private TradeSoundNotifier soundNotifier = null;
    private ChartInitListener initListener;
    /**
     * Level under an order drag, stored as model.referenceIndex minus the row. modifyAllRow is
     * used when the lowest selected order is a buy, modifySingleRow otherwise. Integer.MAX_VALUE
     * means no drag, and finishOrderModify restores that value.
     */
    int modifyAllRow = Integer.MAX_VALUE;
    int modifySingleRow = Integer.MAX_VALUE;
    /**
     * Notified from layoutColumns when the heatmap width changes. The list's lock guards both
     * adding and notifying.
     */
    private List<HeatMapWidthListener> heatMapWidthListeners = new ArrayList<>();
    private boolean windowMaximized = false;
    private WindowStateListener windowStateListener;
    /**
     * Taken from a NotesColumn painter during layout.
     */
    private int notesColumnWidth = 0;
    private boolean tradingModeEnabled = false;
    /**
     * Orders that mouseMoved found near the pointer. The orderModify drag and release act on them;
     * they are cleared when the cursor leaves that mode or the modify ends.
     */
    private final List<Order> selectedOrders = new ArrayList<>();
    /**
     * True when the instrument lacks full depth. Together with the extended heatmap setting, it
     * allows drawing outside the depth bounds.
     */
    private final boolean partialDepth;

    /**
     * Plain holder of texts and values for an info snapshot over a time span; it adds fields and
     * no logic.
     */
    public static class ChartSnapshot extends InfoPanel.TimeInfo {
        public String title;
        public String subtitle;
        public String priceText;
        public String sizeText;
        public String[] lines;
        public int lineCount;
        public String footer;
        public int highlightIndex;
        public boolean visible;
        public String label;
        public double size;
        public boolean approximate;
        public String price;
        public String bidPriceText;
        public String askPriceText;
        public int volume;
        public String volumePrice;
        public String[] comments;

        public ChartSnapshot(long startTime, long endTime, TimeZone tz) {
            super(startTime, endTime, tz);
        }
    }

    /**
     * Finds the user's own order events near a clicked time and price, for the hover info. The
     * constructor does all the work, and getLabels returns one label per matching event.
     */
    public class OrderSelection {
        private boolean hasHits;
        private String[] labels;

        public OrderSelection(ArrayList<Utils.OrderTracker> orderTrackers, BookSampler bookmap, double cursorPrice,
                Point point) {
            // Convert the click position into time (nanoseconds)
            long clickTime = bookmap.toTime((long) point.x);

            // How close in time an execution is considered a hit, and the window for recently finished orders
            long timeWindow = 10L * bookmap.sampleInterval;
            // With a 100 ms sample interval, executions within 1 s either side of the click match,
            // and a finished order still counts for 500 ms after its last event.
            long modifyWindow = 5L * bookmap.sampleInterval;

            // The price tolerance grows with the depth per cluster. Example: tickSize 0.25,
            // depthLevels 200 and clusterSize 10 give round(100) = 100, so 0.25 × 100.1 = 25.025
            // either side of the cursor price.
            double priceTolerance = bookmap.tickSize * (0.1 + Math.round(5.0 * bookmap.depthLevels / bookmap.input.clusterSize));

            Set<Utils.OrderTracker.OrderTrackedEvent> relevantEvents = new HashSet<>();

            // Locks the tracker list first and each tracker's events second, the same order
            // buildWorkingOrderLabels uses.
            synchronized (orderTrackers) {
                for (Utils.OrderTracker tracker : orderTrackers) {
                    List<Utils.OrderTracker.OrderTrackedEvent> events = tracker.events;
                    Utils.OrderTracker.OrderTrackedEvent relevantOrderEvent = null;
                    synchronized (events) {
                        // Walk the event list and pick the most recent event that precedes the click time
                        for (int i = 0; i < events.size(); i++) {
                            // Later events overwrite earlier ones, so the last qualifying event in
                            // the list wins. A non-execution event qualifies when it precedes the
                            // click. An execution qualifies only when it lies strictly within
                            // timeWindow of the click, on either side.
                            Utils.OrderTracker.OrderTrackedEvent event = events.get(i);
                            long eventTime = event.getTime();
                            if (event.getType() == Utils.OrderTracker.OrderEventType.EXECUTION) {
                                // Executions are selectable within a symmetric window around the click time
                                if (eventTime + timeWindow > clickTime && eventTime - timeWindow < clickTime) {
                                    relevantOrderEvent = event;
                                }
                            } else if (eventTime < clickTime) {
                                relevantOrderEvent = event;
                            }
                        }

                        if (relevantOrderEvent != null) {
                            // events is not empty here, since a qualifying event was found in it.
                            Utils.OrderTracker.OrderTrackedEvent lastTrackedEvent =
                                    CollectionUtils.getLast(events);
                            // Active trackers always count, finished ones only shortly after their last event
                            boolean isPending = tracker.isLive() || lastTrackedEvent.getTime() + modifyWindow > clickTime;
                            // The chosen event's price must lie within priceTolerance of the
                            // cursor price, both ends inclusive.
                            if (cursorPrice - priceTolerance <= relevantOrderEvent.getPrice()
                                    && relevantOrderEvent.getPrice() <= cursorPrice + priceTolerance && isPending) {
                                relevantEvents.add(relevantOrderEvent);
                            }
                        }
                    }
                }
            }

            // The matches are held in a hash set, so label order does not follow time.
            if (!relevantEvents.isEmpty()) {
                this.hasHits = true;
                this.labels = this.buildLabels(relevantEvents);
            }
        }

        /**
         * null means no order event matched the click.
         */
        public String[] getLabels() {
            return hasHits ? labels : null;
        }

        private String[] buildLabels(Set<Utils.OrderTracker.OrderTrackedEvent> trackedEvents) {
            String[] labels = new String[trackedEvents.size()];
            int i = 0;
            for (Utils.OrderTracker.OrderTrackedEvent event : trackedEvents) {
                // Builds "Executed order size …" for executions and "Order size …" for other
                // events. The size is divided by dataProvider.getPrice(symbolKey), the divisor
                // this class uses for other displayed sizes as well.
                labels[i] = (event.getType().equals(Utils.OrderTracker.OrderEventType.EXECUTION) ? "Executed o" : "O")
                        + "rder size " + Utils.formatNumber(event.getSize() / dataProvider.getPrice(symbolKey)) + " price " + Utils.formatNumber(event.getPrice());
                i++;
            }
            return labels;
        }
    }

    /** Shows the hover tooltip window while the mouse is over the heatmap. */
    class ChartHoverHandler extends MouseAdapter {
        /**
         * Last mouse event seen. refresh replays it after the view changes, and getHoverEvent
         * exposes it to the render pass.
         */
        public MouseEvent lastEvent = null;

        public void refresh() {
            if (lastEvent != null) {
                updateTooltip(lastEvent);
            }
        }

        @Override
        public void mouseMoved(MouseEvent event) {
            lastEvent = event;
            updateTooltip(event);
        }

        @Override
        public void mouseDragged(MouseEvent event) {
            lastEvent = event;
            updateTooltip(event);
        }

        /**
         * Shows the tooltip only when all of these hold: data is connected, the pointer is over
         * the heatmap column and left of the current time column, it is not over the time axis
         * strip, and the screen pointer is below the panel's top edge. Visibility is toggled only
         * when it changes.
         */
        private void updateTooltip(MouseEvent event) {
            if (!isAttached()) {
                return;
            }
            if (!getGlPanel().isShowing()) {
                tooltipPainter.setVisible(false);
                return;
            }
            // Returns without hiding, so a visible tooltip stays as it is while data is
            // disconnected.
            if (!intervals.isDataConnected()) {
                return;
            }
            int columnIndex = columnModel.getColumnIndexAtX(event.getX());
            if (columnIndex < 0) {
                Log.error("columnIndex = " + columnIndex + "mouse.x = " + event.getX());
                return;
            }
            ColumnType columnType = ColumnType
                    .valueOf(((SettingsColumn) columnModel.getColumn(columnIndex)).getSettings().getType());
            Point locationOnScreen = getGlPanel().getLocationOnScreen();
            PointerInfo pointerInfo;
            boolean show = cursorMode != CursorMode.timelineMove && columnType == ColumnType.HEATMAP
                    && !isOverTimeAxis(event.getPoint(), false)
                    && event.getX() < heatmapX + getCurrentTimeColumn()
                    && (pointerInfo = MouseInfo.getPointerInfo()) != null
                    && pointerInfo.getLocation().getY() > locationOnScreen.y;
            boolean visible = tooltipPainter.isVisible();
            if (!visible && show) {
                tooltipPainter.setVisible(true);
            } else if (visible && !show) {
                tooltipPainter.setVisible(false);
            }
            if (show) {
                Point point = new Point(event.getPoint());
                SwingUtilities.convertPointToScreen(point, panel);
                tooltipPainter.showAt(new Point(point.x, point.y));
            }
        }

        private boolean isOverTimeAxis(Point point, boolean ignoreX) {
            // Unlike the controller's isOverTimeAxis, this version always places the timeline at
            // the static ratio, even when the timeline is not static.
            double timeLineX = heatmapX + timelineRatio * heatmapWidth;
            // The time axis strip is the last row height above bottomOffset.
            boolean overTimeAxis = point.y >= bottomOffset - CanvasChart.getRowHeight();
            boolean beforeTimeLine = point.x < timeLineX - edgePadding && point.x > heatmapX;
            return ignoreX ? overTimeAxis : overTimeAxis && beforeTimeLine;
        }

        @Override
        public void mouseExited(MouseEvent event) {
            tooltipPainter.setVisible(false);
        }
    }

    /**
     * Computes hover info for a point and hands it to consumer. It runs now, or as a panel paint
     * task while a repaint is pending.
     */
    private void requestHoverInfo(Point point, List<String> list, Consumer<BottomInfoText> consumer) {
        // Nothing is computed before the panel has painted once.
        if (!panel.isPainted()) {
            return;
        }
        // Net effect: subtracts heatmapX, making x relative to the heatmap. The caller's Point is
        // changed in place.
        point.x += 1 - heatmapX - 1;
        Runnable runnable = () -> {
            if (isAttached()) {
                // Row to price. Example: referenceIndex 1000, tickSize 0.5 and row 10 give 495.
                double price = model.tickSize * (model.referenceIndex - heatmapRows.rowAtY(point.y));
                OrderSelection selection = new OrderSelection(utilsDataList, model, price, point);
                BottomInfoText info = layout.getInfoAt(point, this, heatmapRows, volumeLayer, model, getTimeZone(), selection, list);
                if (info != null && info.position != null) {
                    SwingUtilities.convertPointToScreen(info.position, panel);
                    // After conversion to screen coordinates, the heatmap offset is added back
                    // plus one pixel.
                    info.position.x += 1 + heatmapX;
                }
                consumer.accept(info);
            }
        };
        // When panel.isRepaintRequested() holds, the lookup is handed to panel.setPaintTask under a
        // fixed key. Otherwise it runs at once.
        if (panel.isRepaintRequested()) {
            panel.setPaintTask(new StringBuilder().append(BookmapGlPanel.class).append(".updateBottomPanelFromMouseEvent").toString(),
                    runnable);
        } else {
            runnable.run();
        }
    }

    /**
     * Serves as the dispatcher's menu choice: shows the info both in the layout panel and in the
     * tooltip.
     */
    private void showHoverInfo(BottomInfoText info) {
        layout.setInfo(info);
        tooltipPainter.show(info);
    }

    @Override
    public String toString() {
        return "Main chart";
    }

    // Checks if x-coordinate is right of the current time position
    private boolean isInPriceAxisArea(int x) {
        // Example: heatmapX 50, current time column 400 and edgePadding 3 accept x from 448 on.
        return x > heatmapX + getCurrentTimeColumn() - edgePadding;
    }

    // Checks if x-coordinate is in the main heatmap area
    private boolean isInHeatmapArea(int x) {
        // Both ends are exclusive; isInsideChart includes the left end.
        return x > heatmapX && x < heatmapX + heatmapWidth;
    }

    /**
     * Mouse state machine of the main chart. mouseMoved picks the CursorMode for the pointer.
     * mousePressed arms pressed for modes that act on drag or release, mouseDragged applies the
     * mode, and mouseReleased finishes it and calls mouseMoved again for the final position.
     */
    public class ChartMouseController extends MouseAdapter {
        /**
         * True only from a press in a dragging mode until the release or cancelPress.
         */
        private boolean pressed = false;
        private int lastX = 0;
        private int lastY = 0;
        /**
         * Price zoom drag steps already applied. Each step is 5 px of vertical movement since the
         * press.
         */
        private int lastStep = 0;
        /**
         * Column type under the last press. A price zoom drag acts only while the pointer stays
         * over a column of this type.
         */
        private ColumnType columnType;
        private boolean dragged = false;
        /**
         * Last event of any kind; refresh replays it through mouseMoved.
         */
        private MouseEvent lastEvent;

        public void refresh() {
            if (lastEvent != null) {
                mouseMoved(lastEvent);
            }
        }

        /**
         * In live mode the checks run in this order: timeline move, time axis zoom, volume bar
         * resize, price axis zoom or drag, then drawing, trading click or order modify in the
         * heatmap.
         */
        @Override
        public void mouseMoved(MouseEvent event) {
            if (!chartReady) {
                return;
            }
            InstrumentFocusTracker.markInstrumentMouseMoved(symbolKey);
            // Marks the chart as not attached on every move. In fixed time mode this attaches the
            // drag handler to the panel.
            setChartAttached(false);
            lastEvent = event;
            int x = event.getPoint().x;
            int columnIndex = columnModel.getColumnIndexAtX(x);
            if (columnIndex < 0) {
                Log.error("columnIndex = " + columnIndex + "mouse.x = " + x);
                return;
            }
            ColumnType type = ColumnType.valueOf(((SettingsColumn) columnModel.getColumn(columnIndex)).getSettings().getType());
            updateVolumeBarLine(event.getPoint());
            updateCrosshairLink(event);
            // In fixed time mode the timeline and the time axis are not offered; only volume bar
            // resize, the price axis modes and drawing remain.
            if (isTimeFixed()) {
                if (isOverTradeZone(event.getPoint(), true) && settings.getStudies().getVolumeBars().isActive()) {
                    setCursorMode(CursorMode.tradeBarsResize);
                } else if (!updateCursorFor(event, type)) {
                    if (type == ColumnType.HEATMAP && drawingInputHandler.isDrawing()) {
                        setCursorMode(CursorMode.draw);
                    } else if (cursorMode != CursorMode.none) {
                        setCursorMode(CursorMode.none);
                    }
                }
                return;
            }

            double currentTimeX = heatmapX + getCurrentTimeColumn();
            double timeLineX = heatmapX + (isStaticTimeline() ? timelineRatio * heatmapWidth : currentTimeX);
            // Within 3 px means the current time has reached the drawn line. Timeline move and
            // time axis zoom are offered only then.
            boolean nearZoneBorder = Math.abs(currentTimeX - timeLineX) <= 3.0;
            // Example: a line at x 530 with edgePadding 3 accepts x from 527 to 533.
            boolean nearTimeLine = Math.abs(x - timeLineX) <= edgePadding;
            boolean overTimeAxis = isOverTimeAxis(event.getPoint(), false, currentTimeX);

            if (nearZoneBorder && isStaticTimeline() && nearTimeLine && !pressed && !overTimeAxis) {
                setCursorMode(CursorMode.timelineMove);
            } else if (isOverTimeAxis(event.getPoint(), false, currentTimeX) && nearZoneBorder) {
                // Time axis zoom is offered over the bottom strip, left of the timeline.
                setCursorMode(CursorMode.timeAxisZoom);
            } else if (isOverTradeZone(event.getPoint(), true) && settings.getStudies().getVolumeBars().isActive()) {
                setCursorMode(CursorMode.tradeBarsResize);
            } else if (!updateCursorFor(event, type)) {
                if (type == ColumnType.HEATMAP) {
                    boolean isHeatmap = isInHeatmapArea(x);
                    boolean isPriceAxis = isInPriceAxisArea(x);
                    if (drawingInputHandler.isDrawing()) {
                        setCursorMode(CursorMode.draw);
                    } else if (isHeatmap) {
                        // Nearby orders are collected only over the heatmap area.
                        double price = getPriceAt(event.getPoint());
                        List<Order> found = Collections.emptyList();
                        // The search radius is two pixels' worth of price, measured in units of
                        // chartContext.getTickSize().
                        int searchRadius = (int) Math.round(getPricePerPixel() / chartContext.getTickSize() * 2.0);
                        // Example: 0.5 price per pixel and a 0.25 tick give a radius of 4 ticks
                        // around the cursor price.
                        found = Utils.collectNearbyOrders(CrossTradeManager.getInstance().getLinkedInstrument(chartContext).ordersById, price, searchRadius, model.tickSize, dataProvider);
                        // When orders are not shown on the heatmap, no order is selectable.
                        if (!settings.getStudies().getHeatmapPartsVisibility().isOrdersConsiderIsTradingEnabled()) {
                            found.clear();
                        }
                        selectedOrders.clear();
                        selectedOrders.addAll(found);
                        // The price axis part of the heatmap, right of the current time, is the
                        // trading click zone.
                        if (isPriceAxis) {
                            setCursorMode(CursorMode.tradingClick);
                            // While a first OCO/OSO click is stored, the row under the pointer
                            // becomes the aux counter, which the render pass draws as the pending
                            // ghost line.
                            if (OrderClickStore.getInstance().hasEvent(symbolKey)) {
                                OrderClickStore.getInstance().setAuxCounter(symbolKey, getRowAt(event.getPoint()));
                            }
                        } else if (selectedOrders.size() > 0 && isTradingEnabled(true, false)) {
                            // Dragging selected orders is offered only with chart trading enabled.
                            setCursorMode(CursorMode.orderModify);
                        } else {
                            setCursorMode(CursorMode.none);
                            selectedOrders.clear();
                        }
                    }
                } else {
                    setCursorMode(CursorMode.none);
                }
            }
        }

        /**
         * Applies the mode chosen at press time. Without an armed press, only the crosshair link
         * is updated.
         */
        @Override
        public void mouseDragged(MouseEvent event) {
            if (!chartReady) {
                return;
            }
            InstrumentFocusTracker.markInstrumentMouseMoved(symbolKey);
            lastEvent = event;
            dragged = true;
            updateCrosshairLink(event);
            if (!pressed) {
                return;
            }
            switch (cursorMode) {
                case timelineMove: {
                    // Example: heatmapX 100, heatmapWidth 800 and x 900 give 1.0, clamped to 0.95.
                    // x 150 gives 0.0625, raised to 0.1.
                    timelineRatio = Math.max(
                            Math.min((double) (event.getPoint().x - heatmapX) / heatmapWidth, 0.95), 0.1);
                    timelineRatioOffset = timelineRatio - 0.01;
                    settings.getTimeLine().setStaticPosition(timelineRatio);
                    saveSettings();
                    // The live view recenters so it follows the moved line.
                    requestForceRecenter();
                    break;
                }
                case timeAxisZoom: {
                    long currentTimeX = heatmapX + getCurrentTimeColumn();
                    // Compares the pointer's distance from the current time line now with its
                    // distance at the last event. Example: line at 700, last x 500, now 600 gives
                    // 100 / 200 = 0.5, which doubles the visible span. Moving further left, away
                    // from the line, zooms in.
                    double ratio = (double) (currentTimeX - event.getPoint().x) / (currentTimeX - lastX);
                    // A zero divisor gives ±Infinity, which fails the bound, or NaN, which fails
                    // any comparison. The pointer must also stay left of the line.
                    if (Math.abs(ratio) < Double.MAX_VALUE
                            && event.getPoint().x < heatmapX + getCurrentTimeColumn() - edgePadding) {
                        zoom(ratio, getCurrentTime());
                        lastX = event.getPoint().x;
                    }
                    break;
                }
                case priceAxisZoom: {
                    int x = event.getPoint().x;
                    int columnIndex = columnModel.getColumnIndexAtX(x);
                    if (columnIndex < 0) {
                        Log.error("columnIndex = " + columnIndex + "mouse.x = " + x);
                        break;
                    }
                    ColumnType type = ColumnType
                            .valueOf(((SettingsColumn) columnModel.getColumn(columnIndex)).getSettings().getType());
                    if (type != ColumnType.CN && (type != ColumnType.HEATMAP || isOnHeatmapPriceAxis(event))
                            && type == columnType) {
                        // Integer division: 12 px down gives step 2. Only the change since
                        // lastStep is applied, so the total follows the drag distance.
                        int step = (event.getPoint().y - lastY) / 5;
                        // The range that scales the step is model.depthLevels without automatic
                        // recentering, and autoBoundDistance otherwise.
                        int rows = scaleRowDelta(step - lastStep,
                                recenterSettings.getRecenterMode()
                                == BookMapGlTableSettings.RecenterSettings.RecenterMode.NONE ? model.depthLevels
                                : autoBoundDistance);
                        changePriceRows(rows);
                        lastStep = step;
                    }
                    break;
                }
                case priceAxisDrag: {
                    int y = event.getPoint().y;
                    // Moves by the vertical change since the last event. scroll ignores rows
                    // outside the NONE recenter mode.
                    scroll(0, y - lastY);
                    lastY = y;
                    break;
                }
                case tradeBarsResize: {
                    // The new bar height is the distance from the pointer to the top of the time
                    // axis strip.
                    int height = bottomOffset - event.getPoint().y - CanvasChart.getRowHeight();
                    settings.getStudies().getVolumeBars().setHeight(height);
                    saveSettings();
                    volumeLayer.setBarsHeight(height);
                    break;
                }
                case orderModify: {
                    int row = getRowAt(event.getPoint());
                    // The side of the lowest selected order decides which field holds the target
                    // level. The render pass draws modifyAllRow with the buy orders layer and
                    // modifySingleRow with the sell orders layer.
                    if (Utils.pickLowestOrder(selectedOrders).isBuy()) {
                        modifyAllRow = model.referenceIndex - row;
                        break;
                    }
                    modifySingleRow = model.referenceIndex - row;
                    break;
                }
                // Trading clicks act on press, so dragging does nothing.
                case tradingClick:
                    return;
                default:
                    Log.debug("Unsupported table mode: " + cursorMode);
                    break;
            }
        }

        /**
         * Records the column type, arms pressed for modes handled on drag or release, and runs the
         * press-time action. A right click on the price axis also opens the popup menu.
         */
        @Override
        public void mousePressed(MouseEvent event) {
            if (!chartReady) {
                return;
            }
            lastEvent = event;
            dragged = false;
            // draw and none are not armed, so drags and releases in those modes skip the mode
            // actions.
            pressed = cursorMode == CursorMode.timelineMove || cursorMode == CursorMode.timeAxisZoom
                    || cursorMode == CursorMode.priceAxisZoom || cursorMode == CursorMode.priceAxisDrag
                    || cursorMode == CursorMode.tradingClick || cursorMode == CursorMode.tradeBarsResize
                    || cursorMode == CursorMode.orderModify;
            int columnIndex = columnModel.getColumnIndexAtX(event.getX());
            if (columnIndex < 0) {
                Log.error("columnIndex = " + columnIndex + "mouse.x = " + event.getX());
                return;
            }
            SettingsColumn settingsColumn = (SettingsColumn) columnModel.getColumn(columnIndex);
            ColumnType type = ColumnType.valueOf(settingsColumn.getSettings().getType());
            if (columnIndex >= 0) {
                columnType = type;
            } else {
                columnType = null;
            }
            Point point = event.getPoint();
            switch (cursorMode) {
                case timeAxisZoom:
                    lastX = point.x;
                    break;
                case priceAxisZoom:
                    // A double click on the price axis also requests a recenter.
                    if (event.getClickCount() == 2) {
                        requestRecenter();
                    }
                    lastY = point.y;
                    break;
                case priceAxisDrag:
                    lastY = point.y;
                    // Shows the closed hand while the drag lasts.
                    cursorMode.setDragging(true);
                    updateCursor();
                    break;
                case tradingClick:
                    // Orders are sent only in live mode and at least 500 ms after a rebuild.
                    // pressed is then cleared, so the release does nothing more. When the click is
                    // not allowed, the method returns before the popup check.
                    if (!isTimeFixed() && isClickAllowed()) {
                        sendOrderClick(selectedOrders, event, settingsColumn, type, point, null, null);
                        pressed = false;
                        break;
                    }
                    return;
                default:
                    // A click in the heatmap clears pending order clicks
                    if (event.getX() < heatmapX + getCurrentTimeColumn() && type == ColumnType.HEATMAP) {
                        // Clearing both registries drops a half-built OCO/OSO pair and any pending
                        // bracket for this instrument.
                        OrderClickStore.getInstance().reset(symbolKey);
                        BracketOrderRegistry.getInstance().resetState(symbolKey);
                        break;
                    }
                    Log.debug("Ignored mouse press in table mode: " + cursorMode);
                    break;
            }
            if (SwingUtilities.isRightMouseButton(event) && isOnHeatmapPriceAxis(event)) {
                showPopupMenu(event);
            }
        }

        /**
         * For an armed press, completes the mode's action. The bar height line and the cursor mode
         * are then updated for the final position.
         */
        @Override
        public void mouseReleased(MouseEvent event) {
            if (!chartReady) {
                return;
            }
            lastEvent = event;
            if (pressed) {
                switch (cursorMode) {
                    case timelineMove:
                        lastX = event.getPoint().x;
                        setCursorMode(CursorMode.none);
                        break;
                    case priceAxisDrag:
                        cursorMode.setDragging(false);
                        updateCursor();
                        break;
                    case tradeBarsResize:
                        setCursorMode(CursorMode.none);
                        break;
                    case orderModify: {
                        // With Ctrl held at release every selected order moves; otherwise only the
                        // lowest one.
                        boolean atOnce = event.isControlDown();
                        moveOrders(event, atOnce, selectedOrders);
                        // A left click without dragging opens the size popup for the selected
                        // orders.
                        if (!dragged && SwingUtilities.isLeftMouseButton(event) && selectedOrders.size() > 0) {
                            showOrderSizePopup(event, selectedOrders);
                        }
                        // Ends the modify: clears the selection and resets both drag level fields
                        // to Integer.MAX_VALUE.
                        finishOrderModify();
                        break;
                    }
                    default:
                        Log.debug("Ignored mouse release in table mode: " + cursorMode);
                        break;
                }
            }
            updateVolumeBarLine(event.getPoint());
            pressed = false;
            // Replaying the release as a move picks the cursor mode for where the button was
            // released.
            mouseMoved(event);
        }

        @Override
        public void mouseEntered(MouseEvent event) {
            if (!chartReady) {
                return;
            }
            updateCursor();
            // Entering or leaving the chart changes needsOrderUpdate, so the recorder's freeze
            // state is updated.
            mouseInside = true;
            updateOrderRefresh();
        }

        @Override
        public void mouseExited(MouseEvent event) {
            if (!chartReady) {
                return;
            }
            lastEvent = event;
            // Also tells the crosshair link that the pointer left the main area.
            plugins.setAreaDefault(CrosshairLink.ChartArea.MAIN);
            updateVolumeBarLine(event.getPoint());
            mouseInside = false;
            updateOrderRefresh();
        }

        /**
         * With a static timeline the line sits at the stored ratio; otherwise currentTimeX is
         * added to heatmapX.
         */
        private boolean isOverTimeAxis(Point point, boolean ignoreX, double currentTimeX) {
            double timeLineX = heatmapX + (isStaticTimeline() ? timelineRatio * heatmapWidth : currentTimeX);
            boolean overTimeAxis = point.y >= bottomOffset - CanvasChart.getRowHeight();
            boolean beforeTimeLine = point.x < timeLineX - edgePadding && point.x > heatmapX;
            return ignoreX ? overTimeAxis : overTimeAxis && beforeTimeLine;
        }

        /**
         * Handles the price axis areas. It sets priceAxisDrag, priceAxisZoom or none and returns
         * true; it returns false when the pointer is elsewhere, leaving the choice to the caller.
         */
        private boolean updateCursorFor(MouseEvent event, ColumnType type) {
            // A point is a candidate when the axis is unlocked and the column is neither CN nor
            // TCP. For the heatmap column, only its price axis strip counts.
            boolean newCursor = !priceAxisLocked && type != ColumnType.CN
                    && (type != ColumnType.HEATMAP || isOnHeatmapPriceAxis(event)) && type != ColumnType.TCP;
            // A DOM column with configured actions keeps its clicks for those actions, so zoom is
            // not offered there. columnPainters is indexed like the column model.
            if (type.isDom()) {
                int x = event.getPoint().x;
                int columnIndex = columnModel.getColumnIndexAtX(x);
                if (!columnPainters.get(columnIndex).getSettings().getDomSettings().getDomSubcolumnSettings().getActions()
                        .isEmpty()) {
                    newCursor = false;
                }
            }
            if (newCursor) {
                // Over the bottom time axis strip the cursor falls back to none.
                if (event.getPoint().y < bottomOffset - CanvasChart.getRowHeight()) {
                    if (isOnHeatmapPriceAxis(event) && controlKeyDown
                            && recenterSettings.getRecenterMode()
                            == BookMapGlTableSettings.RecenterSettings.RecenterMode.NONE) {
                        // lastY is set only when entering drag mode, so a drag already in progress
                        // keeps its anchor.
                        if (cursorMode != CursorMode.priceAxisDrag) {
                            lastY = event.getPoint().y;
                            setCursorMode(CursorMode.priceAxisDrag);
                            cursorMode.setDragging(false);
                            updateCursor();
                        }
                    } else {
                        // Entering zoom resets the step count, so the next drag starts from zero.
                        lastY = event.getPoint().y;
                        lastStep = 0;
                        setCursorMode(CursorMode.priceAxisZoom);
                    }
                } else {
                    setCursorMode(CursorMode.none);
                }
                return true;
            }
            return false;
        }

        /**
         * Also used after a timed-out rebuild and by the size popup's cancel.
         */
        void cancelPress() {
            pressed = false;
            setCursorMode(CursorMode.none);
        }

        private void finishOrderModify() {
            // Does nothing unless an order modify press is active.
            if (pressed && cursorMode == CursorMode.orderModify) {
                cancelPress();
                selectedOrders.clear();
                modifyAllRow = Integer.MAX_VALUE;
                modifySingleRow = Integer.MAX_VALUE;
            }
        }
    }

    /**
     * Wires collaborators in a fixed order: values derived from settings first, then popups,
     * listeners, the mouse dispatcher and the pixel range. initialize creates the layers later, so
     * nothing here paints.
     */
    public BookMapChart(BookMapCanvas appContext, ChartsHub renderLoop, BookmapApi provider,
            InstrumentTracker instrumentInfo, ChartPanel chartWindow, BookmapGlPanel glPanel, InfoPanel infoPanel,
            BookMapRecorder recorder, ManagedItemList secondaryNotes, ManagedItemList primaryNotes,
            ChartInitListener initListener, ChartSettings settings, CrosshairLink crosshairLink,
            StrategiesDialog orderEntry, IntervalFilter filter, SettingsNavigator menuManager) {
        super(appContext, instrumentInfo, renderLoop, provider, crosshairLink, infoPanel, settings);
        this.contextMenuHost = menuManager;
        drawingInputHandler = new DrawingInputHandler(chartData, this);
        intervalSelector = new IntervalSelector(this);
        rangeSelectionTool = new RangeSelectionTool(this);
        this.chartPanel = chartWindow;
        this.glPanel = glPanel;
        timeSource = recorder;
        // symbolKey comes from the account field of the tracker.
        symbolKey = instrumentInfo.account;
        // partialDepth is the negation of the instrument's full depth flag.
        partialDepth = !instrumentInfo.instrumentInfo.isFullDepth;
        // Any exception from the iceberg check is logged, and icebergs are then treated as
        // unsupported.
        try {
            icebergsUnsupported = !Layer1ApiIcebergDisplayer.a(AliasProviderMessage.resolveProvider(instrumentInfo.type));
        } catch (Exception e) {
            Log.error("When checking if direct orders / icebergs supported, ", e);
            icebergsUnsupported = true;
        }
        this.primaryNotes = primaryNotes;
        this.secondaryNotes = secondaryNotes;
        this.initListener = initListener;
        dragHandler = renderLoop.getDataModel();
        intervals.setMainChart(this);
        // start requests a recenter and stop rolls back to the last price shift. The same listener
        // serves the recenter hotkeys and the recorder's reset handler.
        Lifecycle recenterListener = new Lifecycle() {
            @Override
            public void start() {
                requestRecenter();
            }

            @Override
            public void stop() {
                restorePriceShift();
            }
        };
        menuManager.setChart(this);
        menuManager.setupRecenterHotkeys(recenterListener, getFrame());
        recorder.setResetHandler(recenterListener);
        timelineRatio = settings.getTimeLine().getStaticPosition();
        timelineRatioOffset = timelineRatio - 0.01;
        tableSettings = settings.getBookMapGlTableSettings();
        recenterSettings = tableSettings.getRecenterSettings();
        recenterTimeWidth = settings.getBookMapGlTableSettings().getRecenterSettings().getTimeWidth();
        autoBoundDistance = settings.getBookMapGlTableSettings().getRecenterSettings().getAutoBoundDisatanceBase();
        // A missing centre time starts the price shift at 0.
        lastTimestamp = recorder.getLastRecenter().centerTime == null ? 0L : recorder.getLastRecenter().centerTime.longValue();
        previousTimestamp = lastTimestamp;
        zoomHistory = new ZoomHistory(this);
        orderSizePopup = new OrderSizePopup();
        // Windows uses the overlay tooltip unless simple tooltips are configured; other systems
        // use a separate window.
        if (SystemUtils.IS_OS_WINDOWS && !Utils.isSimpleTooltip()) {
            tooltipPainter = new IndicatorOverlay();
        } else {
            tooltipPainter = new TooltipWindow();
        }
        // timestamp starts at the aligned live time.
        liveTime = timeSource.alignTime(getCurrentTime());
        timestamp = liveTime;
        // initialize registers it on the window ancestor, and destroy removes it.
        windowStateListener = new WindowStateListener() {
            @Override
            public void windowStateChanged(WindowEvent event) {
                windowMaximized = (event.getNewState() & JFrame.MAXIMIZED_BOTH) == JFrame.MAXIMIZED_BOTH;
            }
        };
        panel.addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent event) {
                // On resize, columns are laid out first. The time width is then bounded for the
                // new width before the start is clamped, because clampStartTime reads
                // recenterTimeWidth.
                layoutColumns();
                clampTimeWidth();
                clampStartTime();
            }
        });
        // The setting "1" disables trade sounds.
        boolean soundDisabled = "1".equals(SettingsStore.getSetting("disable_sound"));
        soundNotifier = new TradeSoundNotifier(soundDisabled);
        mouseController = new ChartMouseController();
        painter = new MouseDispatcher(new MouseDispatcher.DispatchHost() {
            @Override
            public boolean accepts(MouseEvent event) {
                // The dispatcher takes only pointers between the current time column and the right
                // edge of the heatmap area.
                return isInPriceAxisArea(event.getX()) && isInHeatmapArea(event.getX());
            }

            @Override
            public void showMenu(Point point, List<String> list, Consumer<BottomInfoText> consumer) {
                requestHoverInfo(point, list, consumer);
            }

            @Override
            public void handleMenuChoice(BottomInfoText info) {
                showHoverInfo(info);
            }
        }, mouseController, () -> isAttached());
        // addListener gives both the dispatcher and the hover handler every mouse event.
        hoverHandler = new ChartHoverHandler();
        addListener((Object) painter);
        addListener((Object) hoverHandler);
        setIntervalFilter(filter);
        windowFocusListener = new WindowFocusListener() {
            @Override
            public void windowLostFocus(WindowEvent event) {
                windowFocused = false;
                mouseInside = false;
                updateOrderRefresh();
            }

            @Override
            public void windowGainedFocus(WindowEvent event) {
                windowFocused = true;
                updateOrderRefresh();
            }
        };
        // release removes it again.
        chartWindow.getFrame().addWindowFocusListener(windowFocusListener);
        // Exposes heatmap x, width, row and time conversions to mouse modules. Rows are turned
        // into levels as model.referenceIndex − row.
        pixelRange = new IndexedPixelRange() {
            @Override
            public int getStart() {
                return heatmapX;
            }

            @Override
            public int getLength() {
                return heatmapWidth;
            }

            @Override
            public int getOffset() {
                return topOffset;
            }

            // Example: referenceIndex 1000 and row 25 give level 975.
            @Override
            public int getPixelScore(int y) {
                int row = getRowAtY(y);
                return model.referenceIndex - row;
            }

            // x is a panel x; getTimeAtX subtracts the canvas and row layer offsets.
            @Override
            public long getValue(int x) {
                return getTimeAtX(x, false);
            }
        };
        panel.addKeyListener(drawingInputHandler);
        // A tree change re-aligns liveTime.
        dataProviderListener = new DataProvider.Listener() {
            @Override
            public void onTreeChanged(String alias) {
                liveTime = recorder.alignTime(getCurrentTime());
            }
        };
        recorder.addTreeListener(dataProviderListener);
        // Registers the chart under symbolKey with the current instrument; release removes it.
        provider.getCurrentInstrument().putChart(symbolKey, this);
    }

    /**
     * initialize calls this after every layer exists, because the modules capture layers. Each
     * lambda reads model when its tooltip is asked for, so it sees the latest rebuild.
     */
    private List<ChartMouseModule> createMouseModules() {
        List<ChartMouseModule> modules = new ArrayList<>();
        modules.add(new ValueTooltipIndicator(new PainterAdapter(tradesLayer), contextMenuHost, pixelRange, "POC", imageListener,
                "POC", null, i -> tradesLayer.getTitle()));
        modules.add(new CandlestickModule(candleLayer, contextMenuHost, pixelRange, i -> model.ticker.findNearest(i)));
        modules.add(new VolumeBarsIndicator(volumeLayer.getChart(), contextMenuHost, pixelRange));
        // The VWAP module's extra action adds a reset point at the clicked column.
        modules.add(new ResettableIndicator(vwapLine, contextMenuHost, pixelRange, "VWAP", imageListener, "VWAP Line",
                colors.getColor("bookmap.DEFAULT_COLOR_VWAP_LINE"), i -> formatScaledPrice(model.vwap.values, i, true), "VWAP",
                i -> addVwapResetPoint(i)));
        modules.add(new ValueTooltipIndicator(bestBidLine, contextMenuHost, pixelRange, "Best bid", imageListener, "Best bid line",
                colors.getColor("bookmap.DEFAULT_COLOR_BID"), i -> formatRowPrice(model.bestPrices.firsts, i)));
        modules.add(new ValueTooltipIndicator(bestAskLine, contextMenuHost, pixelRange, "Best ask", imageListener, "Best ask line",
                colors.getColor("bookmap.DEFAULT_COLOR_ASK"), i -> formatRowPrice(model.bestPrices.seconds, i)));
        modules.add(new NamedValueIndicator(intrinsicPriceLine, contextMenuHost, pixelRange, "Intrinsic market price", imageListener,
                "Intrinsic market price", colors.getColor("bookmap.DEFAUKT_COLOR_INTRINSIC_MARKET_PRICE"),
                i -> formatRowPrice(model.trackers.scrollTracker.values, i), "Intrinsic Market Price"));
        // Matches useBestPriceAsLast: when only best bid and ask are visible, the last price
        // values come from model.volumes.getPrice scaled by the tick size.
        modules.add(new ValueTooltipIndicator(lastPriceLine, contextMenuHost, pixelRange, "Last price", imageListener, "Last Price",
                colors.getColor("bookmap.DEFAULT_COLOR_LAST_PRICE"),
                i -> useBestPriceAsLast() ? formatPrice(model.volumes.getPrice(i) * model.tickSize) : formatRowPrice(model.volumes.prices, i)));
        modules.add(new ValueTooltipIndicator(olhcOpenLine, contextMenuHost, pixelRange, "OLHC open", imageListener,
                "OLHC Open price", colors.getColor("bookmap.DEFAULT_COLOR_OLHC_OPEN"), i -> formatRowPrice(model.tradeProfile.openValues, i)));
        modules.add(new ValueTooltipIndicator(olhcLowLine, contextMenuHost, pixelRange, "OLHC low", imageListener, "OLHC Low price",
                colors.getColor("bookmap.DEFAULT_COLOR_OLHC_LOW"), i -> formatRowPrice(model.tradeProfile.lowValues, i)));
        modules.add(new ValueTooltipIndicator(olhcHighLine, contextMenuHost, pixelRange, "OLHC high", imageListener,
                "OLHC High price", colors.getColor("bookmap.DEFAULT_COLOR_OLHC_HIGH"), i -> formatRowPrice(model.tradeProfile.highValues, i)));
        modules.add(new ValueTooltipIndicator(olhcCloseLine, contextMenuHost, pixelRange, "OLHC close", imageListener,
                "OLHC Close price", colors.getColor("bookmap.DEFAULT_COLOR_OLHC_CLOSE"), i -> formatRowPrice(model.tradeProfile.closeValues, i)));
        modules.add(new VolumeDotsIndicator(volumeLayer.getChart(), contextMenuHost, pixelRange));
        modules.add(new DefaultLayer(contextMenuHost, pixelRange));
        modules.add(new PriceAxisMenuModule(contextMenuHost, pixelRange, this));
        modules.add(new DomColumnMouseHandler(contextMenuHost, this, chartContext, columnPainters, () -> model, () -> columnModel));
        modules.add(new ActiveAreaMouseHandler(contextMenuHost, drawingInputHandler, pixelRange));
        modules.add(new DragMouseHandler(contextMenuHost, intervalSelector, pixelRange));
        modules.add(new ForwardingMouseArea(contextMenuHost, rangeSelectionTool, pixelRange));
        // The click area callbacks write under the statusMessages lock, which renderDelayBanner
        // holds while it reads highlightedRowY.
        clickableAreas = new ClickableAreas(contextMenuHost, pixelRange, new ClickableAreas.ClickAreaListener() {
            @Override
            public void onScroll(int y) {
                synchronized (statusMessages) {
                    highlightedRowY = y;
                    redrawNeeded = true;
                }
            }

            @Override
            public void onChanged() {
                synchronized (statusMessages) {
                    highlightedRowY = null;
                    redrawNeeded = true;
                }
            }
        });
        // clickableAreas is kept in a field because renderDelayBanner replaces its areas on each
        // render.
        modules.add(clickableAreas);
        return modules;
    }

    /**
     * Converts a stored level value to a price string. An index past the array or a NaN value
     * gives an empty string.
     */
    private String formatScaledPrice(double[] values, int index, boolean showPrecision) {
        String formatted = "";
        if (values.length > index) {
            double price = values[index] * model.tickSize;
            if (!Double.isNaN(price)) {
                // Decimals come from the recorder tick size, one place more with showPrecision.
                // Example: a 0.25 tick passes 4 to the formatter, or 40 with extra precision.
                formatted = PriceFormatter.format(null, price,
                        (int) Math.round(1.0 / (showPrecision ? timeSource.getTickSize() / 10.0 : timeSource.getTickSize())));
            }
        }
        return formatted;
    }

    /**
     * Row price helpers. The stored value is a level, multiplied by model.tickSize; an
     * out-of-range index gives "".
     */
    private String formatRowPrice(int[] rows, int index, boolean showPrecision) {
        if (rows.length > index) {
            return formatLevel((double) rows[index], showPrecision);
        }
        return "";
    }

    private String formatRowPrice(int[] rows, int index) {
        return formatRowPrice(rows, index, false);
    }

    private String formatRowPrice(double[] rows, int index, boolean showPrecision) {
        if (rows.length > index) {
            return formatLevel(rows[index], showPrecision);
        }
        return "";
    }

    private String formatRowPrice(double[] rows, int index) {
        return formatRowPrice(rows, index, false);
    }

    private String formatLevel(double level, boolean showPrecision) {
        return formatPrice(level * model.tickSize, showPrecision);
    }

    /**
     * Adds a VWAP reset point at a heatmap index. The time is stored in milliseconds, so
     * 5,000,000,000 ns becomes 5000.
     */
    private void addVwapResetPoint(int x) {
        long time = getTimeForIndex(x);
        VwapResetPoint resetPoint = new VwapResetPoint();
        resetPoint.setStartTime(time / TimeUnit.MILLISECONDS.toNanos(1L));
        settings.getStudies().getVwapSettings().addResetPoint(resetPoint);
        // Relayout and rebuild make the VWAP line restart at the new point. The VWAP panel list is
        // refreshed only if the studies dialog exists.
        relayoutAndUpdate();
        StudiesDialog registry = contextMenuHost.getStudiesDialog();
        if (registry != null) {
            registry.findItem(VwapPanel.class).refreshResetPoints();
        }
    }

    public ChartPanel getChartWindow() {
        return chartPanel;
    }

    @Override
    public ChartToolbar getToolbar() {
        return chartPanel.getTradePanel();
    }

    /**
     * Over the heatmap right of the price axis layer's x, or over a DOM column with paint data,
     * the wheel changes the number of rows. Elsewhere in the heatmap it zooms time at the pointer.
     */
    @Override
    public void mouseWheelMoved(MouseWheelEvent event) {
        super.mouseWheelMoved(event);
        if (!chartReady) {
            return;
        }
        Point point = event.getPoint();
        int columnIndex = columnModel.getColumnIndexAtX(point.x);
        if (columnIndex < 0) {
            Log.error("columnIndex = " + columnIndex + "mouse.x = " + point.x);
            return;
        }
        SettingsColumn column = (SettingsColumn) columnModel.getColumn(columnIndex);
        ColumnType columnType = ColumnType.valueOf(column.getSettings().getType());
        if (columnType == ColumnType.HEATMAP) {
            if (priceAxisLayer.getX() < event.getX()) {
                changePriceRows(scaleRowDelta(event.getWheelRotation(),
                        recenterSettings.getRecenterMode() == BookMapGlTableSettings.RecenterSettings.RecenterMode.NONE
                        ? model.depthLevels : autoBoundDistance));
            } else {
                // Shift slows the wheel zoom down
                double speed = (event.getModifiersEx() & MouseEvent.SHIFT_DOWN_MASK) != 0 ? 0.15 : 1.0;
                // Example: one notch down with Shift gives rotation 0.15 and factor 1.3^-0.15 ≈
                // 0.961, a small zoom out.
                zoomAtX(event.getX(), event.getPreciseWheelRotation() * speed);
            }
        } else if (columnType.isDom() && (DomColumn) column.getPaintData() != null) {
            changePriceRows(scaleRowDelta(event.getWheelRotation(),
                    recenterSettings.getRecenterMode() == BookMapGlTableSettings.RecenterSettings.RecenterMode.NONE
                    ? model.depthLevels : autoBoundDistance));
        }
    }

    /**
     * Undoes the constructor's registrations: PRIMARY models and canvases, the focus listener, the
     * chart entry, the tree listener and the reset handler. It also clears the callouts.
     */
    public void release() {
        xAxis.destroyModel(primaryGraphFilter, true);
        yAxis.release(primaryGraphFilter, true);
        chartPanel.getFrame().removeWindowFocusListener(windowFocusListener);
        tooltipPainter.setVisible(false);
        dataProvider.getCurrentInstrument().removeChart(symbolKey);
        timeSource.removeTreeListener(dataProviderListener);
        timeSource.setResetHandler((Lifecycle) null);
        CalloutManager.clearAll();
    }

    /**
     * Any mode other than tradingClick clears the aux counter, which removes the pending ghost
     * line. The refresh and cursor update run only on a real change, and the drawing handler is
     * enabled exactly in draw mode.
     */
    public void setCursorMode(CursorMode mode) {
        if (mode != CursorMode.tradingClick) {
            orderClickStore.setAuxCounter(symbolKey, -1);
        }
        if (this.cursorMode != mode) {
            this.cursorMode = mode;
            updateOrderRefresh();
            updateCursor();
        }
        drawingInputHandler.setEnabled(mode == CursorMode.draw);
    }

    /**
     * && binds tighter than ||: the first four conditions must all hold, while either of the last
     * two is enough alone.
     */
    private boolean needsOrderUpdate() {
        return cursorMode == CursorMode.tradingClick && tradingModeEnabled && mouseInside && windowFocused
                || tradeSuppressed || cursorGrabbed;
    }

    public void updateCursor() {
        Cursor cursor = cursorMode.getCursor();
        // The null cursor of draw mode keeps the current cursor.
        if (cursor != null) {
            setCursor(cursor);
        }
    }

    public BookmapApi getProvider() {
        return dataProvider;
    }

    public BookSampler getModel() {
        return model;
    }

    public BookmapGlPanel getGlPanel() {
        return glPanel;
    }

    /**
     * Returns a fractional price for a y inside a row. Example: row height 4, row 10 centred at y
     * 42 and y 44 give row 10.5; with referenceIndex 1000 and tick 0.25 the price is 989.5 × 0.25
     * = 247.375. Returns 0 while detached and throws while model is null.
     */
    public double getPriceAtY(int y) {
        if (model == null) {
            throw new RuntimeException("bookmap not initialized");
        }
        if (!isAttached()) {
            return 0.0;
        }
        int rowAtY = heatmapRows.rowAtY(y);
        int rowHeight = heatmapRows.getRowHeight();
        double row;
        // A zero row height skips the fraction instead of dividing by zero.
        if (rowHeight == 0) {
            row = rowAtY;
        } else {
            row = rowAtY + (double) (y - heatmapRows.middleOfRow(rowAtY)) / rowHeight;
        }
        return (model.referenceIndex - row) * model.tickSize;
    }

    public int getRowAt(Point point) {
        return getRowAtY(point.y);
    }

    /**
     * Throws while model is null, and returns row 0 while detached.
     */
    public int getRowAtY(int y) {
        if (model == null) {
            throw new RuntimeException("bookmap not initialized");
        }
        return isAttached() ? heatmapRows.rowAtY(y) : 0;
    }

    public double getPriceAt(Point point) {
        return getPriceForRow(getRowAt(point));
    }

    public double getPriceForRow(int row) {
        return model.indexToPrice(row);
    }

    public int getRowCount() {
        return model.depthLevels;
    }

    // Clicks are ignored shortly after a model rebuild
    public boolean isClickAllowed() {
        // Example: a rebuild at 10,000 ms allows clicks from 10,500 ms on.
        return lastUpdateTime + 500L <= new Date().getTime();
    }

    public boolean isAnyTradingEnabled() {
        return glPanel.getTradingMode().isAnyTradingEnabled();
    }

    public void notifyChartWindow() {
        chartPanel.requestRedraw();
    }

    /**
     * Marks the indicator's display for reload and clears its painted line and icons, sized to the
     * current row count. It needs a built model.
     */
    @Override
    protected void onIndicatorChanged(String name, IndicatorData data) {
        data.setPendingReset(false, data.display);
        synchronized (data.lock) {
            data.display.hasData = true;
            data.display.validCount = 0;
        }
        DataSeries series = indicatorCaches.get(name);
        if (series != null) {
            series.reset(model.depthLevels);
        }
        IconApi icons = iconLayers.get(name);
        if (icons != null) {
            icons.reset(model.depthLevels);
        }
    }

    /**
     * Locks the provider's trade map first and statusMessages second, then rebuilds the banner
     * lines from the map.
     */
    private void reloadStatusMessages() {
        Map<Long, TradeRecord> statuses = dataProvider.getTrades();
        synchronized (statuses) {
            synchronized (statusMessages) {
                statusMessages.clear();
                int width = 700;
                for (TradeRecord status : statuses.values()) {
                    statusMessages.put(status.id, new StatusMessage(status.text, status.action));
                    width = Math.max(width, status.width);
                }
                // A width change forces a relayout, because layoutColumns sizes the banner layer
                // by imageWidth.
                if (width != imageWidth) {
                    imageWidth = width;
                    invalidateLayout();
                }
                redrawNeeded = true;
            }
        }
    }

    private void updateStatusImage() {
        // Cleared before rendering, so a change made during the render sets it again for the next
        // frame.
        redrawNeeded = false;
        BufferedImage image = renderDelayBanner();
        statusImageLayer.setImage(image);
    }

    /**
     * One render pass, called with the semaphore. Layout runs on the event dispatch thread, then
     * the time follow and the model rebuild. Pixels are computed with the semaphore released, and
     * every layer update then runs on the event dispatch thread. The pass returns early whenever
     * the chart is detached or disabled.
     */
    @Override
    public void checkFontSize(Semaphore semaphore) throws InterruptedException {
        super.checkFontSize(semaphore);
        ChartsHub.ViewState frameInfo = new ChartsHub.ViewState();
        Utils.runNowOrWait(() -> {
            if (isAttachedAndEnabled()) {
                relayoutIfNeeded();
            }
        });
        if (!isAttachedAndEnabled()) {
            return;
        }
        // requestUpdate suspends the intervals; this pass lifts that and marks them as updating.
        if (this.intervals.isSuspended()) {
            this.intervals.setSuspended(false);
            this.intervals.setUpdating(true);
        }
        // Following the current time may itself rebuild the model; the next call rebuilds only if
        // that is still needed.
        followCurrentTime(semaphore);
        updateModelIfNeeded(semaphore);
        if (!isAttachedAndEnabled()) {
            return;
        }
        long currentTime = dataProvider.getCurrentTime();
        frameInfo.time = currentTime;
        timeSource.refreshTime(currentTime);
        // Indicators are reloaded from Z after a realignment or a pending reset, and a full
        // repaint is requested through needsRedraw.
        if (alignStartToModel() || pendingRangeReset) {
            resyncAnchor();
            pendingRangeReset = false;
            needsRedraw = true;
        }
        if (liveTime == 0L) {
            liveTime = timeSource.alignTime(getCurrentTime());
        }
        // Example: a 10 minute span is 6×10^11 ns, and five percent of it is 30 s, so the
        // one-minute bound applies.
        long liveTolerance = Math.max(ONE_MINUTE_NANOS, recenterTimeWidth / 100L * 5L);
        boolean isLive = Math.abs(timestamp - liveTime) < liveTolerance;
        if (isLive != nearLive) {
            nearLive = isLive;
            // The transparent macOS canvas A and the notes layer are shown only near live.
            if (SystemUtils.IS_OS_MAC && !BookMapCanvas.isGpuAccelerationDisabled()) {
                macOsCanvasA.setVisible(nearLive);
            }
            glPanel.setNotesLayerEnabled(nearLive);
        }
        int timelineColumn = (int) getColumnForCurrentTime(model.startTime, model.sampleInterval);
        // While idle with a static timeline, the timeline column never passes model.sampleCount.
        if (cursorMode == CursorMode.none && isStaticTimeline() && timelineColumn > model.sampleCount) {
            timelineColumn = model.sampleCount;
        }
        float subpixelOffset = this.intervals.timeToFraction(currentTime);
        // In fixed mode at the last sample column, or after a model timeout, the timeline column
        // is 0. Later steps then fall back to sampleCount − 1.
        if (model.currentIndex == model.sampleCount - 1 && isTimeFixed() || model.isTimedOut()) {
            timelineColumn = 0;
        }
        // Rows are sent to the layers relative to the lowest sampled level. For example, model.referenceIndex
        // 1000 with 200 sampled rows gives 801, and level 850 becomes 49.
        int bidAskRangeStart = model.referenceIndex - model.depthGrid.values[0].length + 1;
        int lastColumn = model.currentIndex;
        // Only the outer array is copied, and only its row count is read below.
        int[][] samples = model.depthGrid.values.clone();
        long baseTime = model.timeOffset;
        rowShift = (int) (baseTime - lastBaseTime);
        // Moves firstRow back by the amount model.timeOffset advanced since the last frame, so
        // columns already painted keep their place. For example, timeOffset moving by 3 with
        // firstRow 120 gives 117. The value is never below 0.
        firstRow -= rowShift;
        firstRow = Math.max(0, firstRow);
        lastBaseTime = baseTime;
        // A full repaint is needed when a reset was requested through needsRedraw or when the
        // sample height differs from the last painted one. sampleRows starts at -1, so the first
        // frame always takes this path.
        boolean reset = needsRedraw || sampleRows != samples[0].length;
        if (reset) {
            firstRow = 0;
        }
        // While colour indexes are unset, the contrast dialog is fetched on the event dispatch
        // thread.
        if (colorIndexes == null) {
            Utils.runNowOrWait(() -> {
                if (!isAttachedAndEnabled()) {
                    return;
                }
                advancedColormapDialog = contextMenuHost.getContrastDialog();
            });
        }
        if (!isAttachedAndEnabled()) {
            return;
        }
        if (reset) {
            firstRow = 0;
        }
        // The semaphore is released while pixels are computed and acquired again before the layers
        // are touched.
        semaphore.release();
        // Built off the event dispatch thread. The result holds one int array per column from
        // firstRow to lastColumn.
        int[][] heatmap = buildHeatmapPixels(lastColumn);
        assert heatmap.length > 0 && heatmap[0].length > 0;
        boolean stillActive;
        // The data reaches the heatmap layer under the panel lock, after a second check that the
        // chart is still attached.
        synchronized (this.panel.getLock()) {
            stillActive = isAttachedAndEnabled();
            if (stillActive) {
                heatmapRows.prepareData(heatmap);
            }
        }
        semaphore.acquire();
        if (!stillActive) {
            return;
        }
        final int leftMargin = timelineColumn;
        // The painting part runs on the event dispatch thread
        Utils.runNowOrWait(() -> {
            if (!isAttachedAndEnabled()) {
                return;
            }
            // changed tells whether colours must be reapplied; only a reset sets it.
            changed = false;
            if (reset) {
                needsRedraw = false;
                // Records the painted row count that later frames compare against.
                sampleRows = samples[0].length;
                rowShift = 0;
                changed = true;
                // Row padding follows the horizontal grid line setting.
                this.panel.setRowPadding(this.settings.getTrading().isShowHorizontalGridLines());
                rowsCanvas.setRowsCount(sampleRows);
                if (SystemUtils.IS_OS_MAC && !BookMapCanvas.isGpuAccelerationDisabled()) {
                    macOsTnsCanvas.setRowsCount(sampleRows);
                }
                heatmapRows.clear();
                bestBidLine.reset(sampleRows);
                bestAskLine.reset(sampleRows);
                olhcOpenLine.reset(sampleRows);
                olhcCloseLine.reset(sampleRows);
                olhcHighLine.reset(sampleRows);
                olhcLowLine.reset(sampleRows);
                vwapLine.reset(sampleRows);
                priceAxisLayer.reset(sampleRows);
                gridLayer.reset(sampleRows);
                intrinsicPriceLine.reset(sampleRows);
                candleLayer.reset(sampleRows);
                lastPriceLine.reset(sampleRows);
                timeAxisLayer.resetValues();
                volumeLayer.getChart().reset(sampleRows);
                tradesLayer.reset(sampleRows);
                shapesLayer.setShapesCount(sampleRows);
                priceAxisLayer.setFontSize(fontSize);
                tradeCirclesLayer.setFontSize(fontSize);
                volumeLayer.getChart().setFontSize(fontSize);
                timeLineLayer.setFontSize(fontSize);
                timeAxisLayer.setFontSize(fontSize);
                synchronized (columnPainters) {
                    for (Column column : columnPainters) {
                        column.setFontSize(fontSize);
                    }
                }
                // Every custom indicator is flagged for a full repaint.
                synchronized (customIndicators) {
                    for (IndicatorData indicatorData : indicatorStorage.indicators.values()) {
                        indicatorData.setPendingReset(true, indicatorData.display);
                    }
                }
                resetNotes();
                updateStatusImage();
            } else if (redrawNeeded) {
                updateStatusImage();
            }
            frameInfo.level = rowShift;
            // Indicators are checked every frame, before new columns are appended.
            checkIndicators(false);
            if (changed) {
                repaintLayers();
            }
            // With no new column to paint, the frame ends here, before the layer updates.
            if (firstRow > lastColumn) {
                return;
            }
            assert firstRow <= lastColumn;
            heatmapRows.moveContent(rowShift);
            heatmapRows.update(firstRow);
            // The timeline labels flip to the left when the line is closer to the right edge than
            // their width. Example: width 600, labels 80 wide and a line at 530 flip.
            boolean flipTimeLine = leftMargin >= heatmapWidth - timeLineLayer.getLastMinWidth();
            Color highlightColor = new Color(ColorManager.integerList.get(0).intValue());
            // Uses warn colours when at most one second remains before the current time passes 90
            // percent of the span. getRemainingTime never reports that with a static timeline or
            // in fixed mode.
            boolean loading = getRemainingTime() <= 1000000000L;
            priceAxisLayer.setColors(colors.getColor(loading ? "bookmap.WARN_RELOADING" : "bookmap.TABLE_GRID_ON"),
                    colors.getColor(loading ? "bookmap.WARN_RELOADING" : "Price Foreground"),
                    colors.getColor("bookmap.CURRENT_PRICES_BACKGROUND_COLOR"),
                    colors.getColor("bookmap.CURRENT_PRICES_BACKGROUND_COLOR"));
            // A layer asking for more width than it has forces a relayout on the next pass.
            if (priceAxisLayer.getLastMinWidth() > priceAxisLayer.getWidth()
                    || timeLineLayer.getLastMinWidth() > timeLineLayer.getWidth()) {
                needsLayout = true;
            }
            // The labels fill the price axis height minus one row.
            String[] labels = Utils.buildLabels(priceAxisLayer.getHeight() - getRowHeight(), this, model,
                    this.settings.getTrading().getPriceDisplay(), fontSize);
            priceAxisLayer.update(labels, true);
            InstrumentTracker.PositionSummary positionSummary = chartContext.getPositionSummary(this.dataProvider);
            int positionSize = positionSummary.getPosition();
            // Average entry price in levels, NaN when the position is flat, then shifted into
            // layer rows.
            double avgEntryPrice = positionSize == 0 ? Double.NaN : positionSummary.getAveragePrice() / model.tickSize;
            priceAxisLayer.setAveragePriceLine(avgEntryPrice - bidAskRangeStart, positionSize > 0);
            timeLineLayer.update(buildWorkingOrderLabels(), !this.settings.getTrading().isHideOrderSizeBackground());
            int newX = heatmapX + leftMargin;
            // When flipped, the line layer starts its own width left of the line.
            int updatedX = newX - (flipTimeLine ? timeLineLayer.getWidth() : 0);
            timeLineLayer.update(updatedX);
            // No subpixel offset is applied when the view is at the last sample column.
            timeLineLayer.setSubpixelXOffset(model.currentIndex == model.sampleCount - 1 ? 0.0F : subpixelOffset);
            timeLineLayer.setFlip(flipTimeLine);
            timeLineLayer.setColors(colors.getColor(loading ? "bookmap.WARN_RELOADING" : "Time Line"),
                    colors.getColor(loading ? "bookmap.WARN_RELOADING" : "Price Foreground"), highlightColor,
                    new Color(0, 0, 0, 0));
            // The icon column follows the timeline. The pending image fields are guarded by
            // imageLock.
            iconLayer.move(newX, iconLayer.getY());
            synchronized (imageLock) {
                if (imageReady) {
                    iconLayer.reset(iconLayer.getHeight());
                    iconLayer.addIcon(0, iconLayer.getHeight() - imageIndex, image, 0, -image.getHeight() / 2);
                    imageReady = false;
                }
                if (imageHidden) {
                    iconLayer.reset(iconLayer.getHeight());
                    imageHidden = false;
                }
            }
            frameInfo.count = newX;
            timeScale.timelineX = updatedX;
            frameInfo.minValue = model.currentIndex == model.sampleCount - 1 ? 0.0F : subpixelOffset;
            HeatmapPartsVisiblitySettings visibilityParts = this.settings.getStudies().getHeatmapPartsVisibility();
            boolean useBestPrice = useBestPriceAsLast();
            // The copies cover columns firstRow to lastColumn inclusive; the loop below shifts
            // them into layer rows.
            int[] bids = Arrays.copyOfRange(model.bestPrices.firsts, firstRow, lastColumn + 1);
            int[] asks = Arrays.copyOfRange(model.bestPrices.seconds, firstRow, lastColumn + 1);
            double[] open = Arrays.copyOfRange(model.tradeProfile.openValues, firstRow, lastColumn + 1);
            double[] close = Arrays.copyOfRange(model.tradeProfile.closeValues, firstRow, lastColumn + 1);
            double[] high = Arrays.copyOfRange(model.tradeProfile.highValues, firstRow, lastColumn + 1);
            double[] low = Arrays.copyOfRange(model.tradeProfile.lowValues, firstRow, lastColumn + 1);
            double[] intrinsicPrice = Arrays.copyOfRange(model.trackers.scrollTracker.values, firstRow, lastColumn + 1);
            // Last prices come from best prices when useBestPriceAsLast holds.
            double[] lastPrice = useBestPrice ? model.volumes.getPrices(firstRow, lastColumn + 1)
                    : Arrays.copyOfRange(model.volumes.prices, firstRow, lastColumn + 1);
            double[] vwap = Arrays.copyOfRange(model.vwap.values, firstRow, lastColumn + 1);
            int[] lastSizes = model.markers.getModeCodes(firstRow, lastColumn + 1);
            for (int idx = 0; idx < bids.length; idx++) {
                // Integer.MAX_VALUE marks a missing best price. It is kept as is, so
                // addDataSkipping leaves a gap there.
                bids[idx] = bids[idx] == Integer.MAX_VALUE ? bids[idx] : bids[idx] - bidAskRangeStart;
                asks[idx] = asks[idx] == Integer.MAX_VALUE ? asks[idx] : asks[idx] - bidAskRangeStart;
                intrinsicPrice[idx] -= (double) bidAskRangeStart;
                lastPrice[idx] -= (double) bidAskRangeStart;
                open[idx] -= (double) bidAskRangeStart;
                close[idx] -= (double) bidAskRangeStart;
                high[idx] -= (double) bidAskRangeStart;
                low[idx] -= (double) bidAskRangeStart;
                vwap[idx] -= (double) bidAskRangeStart;
            }
            bestBidLine.setVisible(visibilityParts.isBestBidAsk());
            bestAskLine.setVisible(visibilityParts.isBestBidAsk());
            olhcOpenLine.setVisible(visibilityParts.isOlhc());
            olhcCloseLine.setVisible(visibilityParts.isOlhc());
            olhcHighLine.setVisible(visibilityParts.isOlhc());
            olhcLowLine.setVisible(visibilityParts.isOlhc());
            lastPriceLine.setVisible(visibilityParts.isShowLastPrice() || useBestPrice);
            vwapLine.setVisible(this.settings.getStudies().getVwapSettings().isActive() && FeatureFlags.ChartOptions.allowVwap);
            intrinsicPriceLine.setVisible(
                    this.settings.getStudies().getIntrinsicMarketPrice().isActive() && FeatureFlags.ChartOptions.allowIntrinsic);
            // Each line drops its last painted column, moves by rowShift and then appends from
            // firstRow. The order matters: the last column was painted before it was complete and
            // is painted again.
            bestAskLine.removeLast();
            bestBidLine.removeLast();
            olhcOpenLine.removeLast();
            olhcCloseLine.removeLast();
            olhcHighLine.removeLast();
            olhcLowLine.removeLast();
            vwapLine.removeLast();
            intrinsicPriceLine.removeLast();
            lastPriceLine.removeLast();
            timeAxisLayer.removeLast();
            bestAskLine.moveContent(rowShift);
            bestBidLine.moveContent(rowShift);
            olhcOpenLine.moveContent(rowShift);
            olhcCloseLine.moveContent(rowShift);
            olhcHighLine.moveContent(rowShift);
            olhcLowLine.moveContent(rowShift);
            vwapLine.moveContent(rowShift);
            gridLayer.moveContent(rowShift);
            intrinsicPriceLine.moveContent(rowShift);
            lastPriceLine.moveContent(rowShift);
            timeAxisLayer.moveValues(rowShift);
            bestAskLine.addDataSkipping(asks, Integer.MAX_VALUE);
            bestBidLine.addDataSkipping(bids, Integer.MAX_VALUE);
            olhcOpenLine.addData(open);
            olhcCloseLine.addData(close);
            olhcHighLine.addData(high);
            olhcLowLine.addData(low);
            vwapLine.addData(vwap);
            model.trackers.offsetTracker.fillIndicator(tradesLayer);
            lastPriceLine.addData(lastPrice);
            intrinsicPriceLine.addData(intrinsicPrice);
            timeAxisLayer.addValues(lastSizes);
            // Paints lines for notes with notifications from CN columns.
            paintNoteLines(gridLayer, lastColumn + 1, bidAskRangeStart, ColumnType.CN);
            // The heatmap is shifted by the remaining fraction of the current sample only at the
            // last column.
            heatmapCanvas.setSubpixelXOffset(model.currentIndex == model.sampleCount - 1 ? 1.0F - subpixelOffset : 0.0F);
            frameInfo.maxValue = model.currentIndex == model.sampleCount - 1 ? 1.0F - subpixelOffset : 0.0F;
            synchronized (columnPainters) {
                for (int column = 0; column < columnPainters.size(); column++) {
                    // Column i receives the notes lists at index i.
                    columnPainters.get(column).update(new ColumnUpdate(model, utilsDataList, timeSource,
                            secondaryNotes.get(column), primaryNotes.get(column), this.dataProvider, symbolKey, this, this.settings));
                }
            }
            VolumeDotsSettings volumeDotsSettings = this.settings.getStudies().getVolumeDots();
            VolumeBarSettings volumeBarSettings = this.settings.getStudies().getVolumeBars();
            // Shown when either volume dots or volume bars are active.
            volumeLayer.getChart().setVisible(volumeBarSettings.isActive() || volumeDotsSettings.isActive());
            volumeLayer.getChart().moveContent(rowShift);
            volumeLayer.drawVolume(volumeDotsSettings, volumeBarSettings, timeSource, this, firstRow, getCurrentTime());
            // A leftMargin of 0 falls back to the full sample width.
            volumeLayer.getChart().setBarsHeightLineLength(leftMargin == 0 ? model.sampleCount - 1 : leftMargin);
            CandleSticksSettings csSettings = this.settings.getStudies().getCandleSticksSettings();
            candleLayer.setShowVwap(csSettings.isShowTotalVwap(), csSettings.isShowBidAskVwap());
            updateLastTrade();
            ordersLayer.buildMarkers(this, utilsDataList, aggregatedOrderCount, model, this.settings.getTrading(),
                    mouseController.lastEvent);
            ordersLayer.setHidden(this.settings.getStudies().getHeatmapPartsVisibility().isOrdersConsiderIsTradingEnabled(),
                    this.settings.getStudies().getHeatmapPartsVisibility().isOrdersConsiderIsTradingEnabled());
            // The drag stores model.referenceIndex − row, so this gives the row back. For the sentinel
            // Integer.MAX_VALUE, with model.referenceIndex below it, the result is negative and matches no row.
            int modifyAllIndex = model.referenceIndex - modifyAllRow;
            int modifySingleIndex = model.referenceIndex - modifySingleRow;
            // askRows feeds buyOrdersLayer and bidRows feeds sellOrdersLayer. Each holds the
            // active history levels plus the dragged level.
            ArrayList<Integer> askRows = new ArrayList<>();
            ArrayList<Integer> bidRows = new ArrayList<>();
            for (int row = 0; row < model.depthLevels; row++) {
                int level = model.referenceIndex - row;
                if (chartContext.getHistory(true).isActive(level) || row == modifyAllIndex) {
                    askRows.add(Integer.valueOf(row));
                }
                if (chartContext.getHistory(false).isActive(level) || row == modifySingleIndex) {
                    bidRows.add(Integer.valueOf(row));
                }
            }
            OrderClickStore clickStore = OrderClickStore.getInstance();
            // -1 means no first click is stored. The counter holds a level, which is converted to
            // a row here.
            if (clickStore.getCounter(symbolKey) != -1) {
                if (clickStore.isRight(symbolKey)) {
                    bidRows.add(Integer.valueOf(model.referenceIndex - clickStore.getCounter(symbolKey)));
                } else if (clickStore.isLeft(symbolKey)) {
                    askRows.add(Integer.valueOf(model.referenceIndex - clickStore.getCounter(symbolKey)));
                }
            }
            BracketOrderRegistry bracketRegistry = BracketOrderRegistry.getInstance();
            double bracketPrice = bracketRegistry.getTakeProfitPrice(symbolKey);
            // -1.0 means there is no take profit price. Example: price 101.25 with a 0.25 tick
            // gives level 405.
            if (bracketRegistry.getTakeProfitPrice(symbolKey) != -1.0) {
                int level = (int) Math.round(bracketPrice / model.tickSize);
                if (bracketRegistry.getOrder(symbolKey).isBuy) {
                    bidRows.add(Integer.valueOf(model.referenceIndex - level));
                } else {
                    askRows.add(Integer.valueOf(model.referenceIndex - level));
                }
            }
            // The ghost lines run to leftMargin + 1.
            buyOrdersLayer.setData(model.depthLevels, PrimitiveArrays.toIntArray(askRows), leftMargin + 1);
            sellOrdersLayer.setData(model.depthLevels, PrimitiveArrays.toIntArray(bidRows), leftMargin + 1);
            // The pending line shows the aux counter row, or the hovered row while a bracket is
            // active, or nothing.
            pendingOrdersLayer.setData(model.depthLevels, clickStore.getAuxCounter(symbolKey) != -1 ? new int[]{clickStore.getAuxCounter(symbolKey)}
                    : bracketRegistry.isOrderActive(symbolKey) ? new int[]{getRowAt(getHoverEvent().getPoint())} : null,
                    leftMargin + 1);
            // The model end time counts one sample per heatmap pixel.
            long endTime = getModelEndTime();
            timeAxisLayer.setTimeRange(model.startTime, endTime);
            timeAxisLayer.setShowGridLines(this.settings.getTrading().isShowVerticalGridLines());
            frameInfo.offset = model.startTime;
            frameInfo.scale = endTime;
            frameInfo.visible = rangeUpdated;
            rangeUpdated = false;
            timeAxisLayer.setTimeZone(getTimeZone());
            // Candle data is read under the candle list lock and shifted by the lowest visible
            // level. Example: referenceIndex 500 and 100 rows give 401, so a high at level 420
            // becomes 19.
            synchronized (model.ticker.candles) {
                double firstLevel = model.referenceIndex - model.depthLevels + 1;
                double candleScale = model.ticker.getScale();
                List<CandleSeries.CandleInformation> candles = model.ticker.candles.stream()
                        .map(candle -> new CandleSeries.CandleInformation(candle.columnIndex, candle.time, candle.high - firstLevel,
                        candle.low - firstLevel, candle.open - firstLevel, candle.close - firstLevel, candle.volume,
                        candle.vwapTotal - firstLevel, candle.vwapBid - firstLevel, candle.vwapAsk - firstLevel, candleScale))
                        .collect(Collectors.toList());
                boolean haveLastCandle = false;
                // The last candle is clipped to the timeline column when there is one.
                if (!candles.isEmpty() && leftMargin != 0) {
                    CandleSeries.CandleInformation last = CollectionUtils.getLast(candles);
                    last.columnIndex = Math.min(last.columnIndex, leftMargin);
                    haveLastCandle = true;
                }
                candleLayer.setCandles(candles, haveLastCandle);
                // Example: 60 s candles at 1 s samples span 60 columns, so a bar width of 30 stays
                // 30.
                int width = (int) Math.min(this.settings.getStudies().getCandleSticksSettings().getBarWidth(),
                        this.settings.getStudies().getCandleSticksSettings().getInterval() / model.sampleInterval);
                candleLayer.setCandleWidth(width);
                candleWidth = width;
            }
            tradesLayer.expand(leftMargin == 0 ? model.sampleCount - 1 : leftMargin);
            xAxis.onTime(currentTime);
            updateIndicatorVisibility();
            updateIndicatorValues(rowShift, true);
            updateScreenSpaceCanvases(newX);
            // The crosshair column is used only when it lies between 0 and leftOffset; otherwise
            // -1 is sent.
            long crosshairColumn = getColumnForTime(lastTime);
            long crosshairX = crosshairColumn >= 0L && crosshairColumn <= leftOffset ? crosshairColumn : -1L;
            popup.setCrosshairPosition((int) crosshairX, lastIndex);
            drawingInputHandler.refreshPreview();
            Set shapes = chartData.collectVisible(model.startTime, recenterTimeWidth, model.referenceIndex, model.depthLevels, model.tickSize, model.sampleInterval, getPricePerPixel());
            Set allShapes = new HashSet<>(shapes);
            allShapes.addAll(intervalSelector.getOverlays());
            allShapes.addAll(rangeSelectionTool.createSelectionItems());
            double firstPrice = (model.referenceIndex - model.depthLevels + 1) * model.tickSize;
            shapesLayer.addShapes(allShapes, firstPrice, model.tickSize, model.startTime, model.sampleInterval);
            drawingFrameLayer.setVisible(drawingInputHandler.isDrawing());
            // The next frame repaints from the last column, which may still be growing.
            firstRow = lastColumn;
            chartReady = true;
            this.intervals.setViewState(frameInfo);
            // Checked again after painting, because the start may have moved during this frame.
            pendingRangeReset = alignStartToModel() || pendingRangeReset;
            pendingRows = 0;
            // The painted geometry is stored for updateCanvasTransform and alignStartToModel.
            timeScale.startTime = model.startTime;
            timeScale.sampleInterval = model.sampleInterval;
            timeScale.referenceIndex = model.referenceIndex;
            timeScale.depthLevels = model.depthLevels;
            timeScale.recenterMargin = model.bookConfig.recenterMargin;
            updateCanvasTransform();
            // In the main window, callouts follow the last ask row. asks has an entry here because
            // firstRow ≤ lastColumn.
            if (chartPanel.isInMainWindow()) {
                CalloutManager.onCursorMove(bestAskLine.getWidth(), bestAskLine.getHeight(),
                        heatmapRows.middleOfRow(asks[asks.length - 1]));
            }
        });
    }

    /**
     * True when best bid and ask lines are shown and last price lines are not; last price data
     * then comes from best prices.
     */
    private boolean useBestPriceAsLast() {
        HeatmapPartsVisiblitySettings visiblePartsSettings = settings.getStudies().getHeatmapPartsVisibility();
        return !visiblePartsSettings.isShowLastPrice() && visiblePartsSettings.isBestBidAsk();
    }

    /**
     * Renders the banner with one 30 px line each for a data delay, for no data during a session,
     * and for each status message. Returns null when none of these applies.
     */
    private BufferedImage renderDelayBanner() {
        long delay = dataProvider.getLastTimestamp(symbolKey);
        boolean hasNoTrades = model.askSide.price == null;
        boolean noDataDuringSession = model.bestPrices.fresh && hasNoTrades;
        synchronized (statusMessages) {
            int messageCount = statusMessages.size();
            if (delay > 0L) {
                messageCount++;
            }
            if (noDataDuringSession) {
                messageCount++;
            }
            if (messageCount == 0) {
                return null;
            }
            // Example: a 90 minute delay rounds to 2 hours. 20 minutes rounds to 0 hours and is
            // shown as 20 minutes. 30 minutes rounds to 1 hour.
            long hours = Math.round((double) delay / TimeUnit.HOURS.toNanos(1L));
            long minutes = Math.round((double) delay / TimeUnit.MINUTES.toNanos(1L));
            int height = 30 * messageCount;
            BufferedImage image = new BufferedImage(imageWidth, height, BufferedImage.TYPE_INT_ARGB);
            Graphics graphics = image.getGraphics();
            graphics.setColor(new Color(55, 71, 79, 200));
            graphics.fillRect(0, 0, imageWidth, height);
            Color red = new Color(200, 0, 0);
            graphics.setColor(red);
            graphics.setFont(graphics.getFont().deriveFont(Font.BOLD, 15.0F));
            int pos = 1;
            if (delay > 0L) {
                String delayText = hours == 0L ? minutes + " minutes" : hours + " hours";
                // "trading was locked" is added only when VersionInfo is initialized and the feed
                // reports itself as delayed.
                String lockedText = VersionInfo.initialized && dataProvider.getFeatures(symbolKey).isDelayed() ? ", trading was locked!" : "";
                graphics.drawString("Data is delayed by " + delayText + lockedText, 10, 20);
                pos++;
            }
            if (noDataDuringSession) {
                graphics.drawString("No data received. Usually this means that market is currently closed.", 10,
                        pos * 30 - 10);
                pos++;
            }
            List<ClickableAreas.ClickArea> areas = new ArrayList<>();
            for (StatusMessage message : statusMessages.values()) {
                graphics.drawString(message.text, 10, pos * 30 - 10);
                if (message.action != null) {
                    int y = (pos - 1) * 30;
                    int y2 = y + 15;
                    boolean hover = false;
                    // The cross icon is highlighted while the mouse is in the top 15 px of its
                    // line.
                    if (highlightedRowY != null && highlightedRowY.intValue() >= y && highlightedRowY.intValue() <= y2) {
                        hover = true;
                    }
                    int areaX = ChartDrawing.drawCrossIcon((Graphics2D) graphics, y, imageWidth, 15, Color.BLACK,
                            hover ? red.brighter() : red, true);
                    // Click areas are in banner image coordinates, and each render replaces the
                    // previous set.
                    areas.add(new ClickableAreas.ClickArea(areaX, y, 15, 15, message.action));
                }
                pos++;
            }
            clickableAreas.setAreas(areas);
            graphics.dispose();
            return image;
        }
    }

    /**
     * Sends the current geometry to the plugin canvases and applies their queued changes. Removed
     * canvases are handled first, then new ones, and then every canvas is configured and its
     * shapes synced.
     */
    private void updateScreenSpaceCanvases(int timelineX) {
        // Two pixels narrower than the row layer.
        int visibleWidth = heatmapRows.getWidth() - 1 - 1;
        // Width left of the timeline, at most heatmapWidth − 1; RIGHT_OF_TIMELINE canvases start
        // at this offset.
        int leftWidth = Math.min(timelineX - heatmapX, heatmapWidth - 1);
        CanvasSettings params = new CanvasSettings(model.startTime, model.sampleInterval * model.currentIndex, model.sampleInterval * visibleWidth,
                model.referenceIndex - model.depthLevels + 1, model.depthLevels, heatmapRows.getX(), model.currentIndex, visibleWidth, heatmapRows.getY(),
                heatmapRows.getHeight(), leftWidth, heatmapWidth - leftWidth);
        // A missing or inactive registry is fetched again, after both managers are cleared.
        if (dataBuffer == null || !dataBuffer.isActive()) {
            primaryCanvasManager.clearCanvases();
            markerLayer.clearCanvases();
            dataBuffer = yAxis.getCanvasRegistry(primaryGraphFilter, params);
        }
        yAxis.setCanvasSettings(primaryGraphFilter, params);
        for (ScreenSpaceCanvasManager module : dataBuffer.getCanvases().values()) {
            synchronized (module.getLock()) {
                Map<Long, ScreenSpaceCanvasManager.ScreenCanvas> canvases = module.getCanvases();
                synchronized (canvases) {
                    Map<Long, ScreenSpaceCanvasManager.ScreenCanvas> removedCanvases = module.drainRemovedCanvases();
                    List<Long> createdCanvases = module.drainAddedIds();
                    for (Map.Entry<Long, ScreenSpaceCanvasManager.ScreenCanvas> entry : removedCanvases.entrySet()) {
                        ScreenSpaceCanvasManager.select(entry.getValue().getType(), primaryCanvasManager, markerLayer)
                                .removeCanvas(entry.getKey());
                    }
                    for (Long id : createdCanvases) {
                        ScreenSpaceCanvasManager.select(canvases.get(id).getType(), primaryCanvasManager, markerLayer).createCanvas(id);
                    }
                    for (Map.Entry<Long, ScreenSpaceCanvasManager.ScreenCanvas> entry : canvases.entrySet()) {
                        Long key = entry.getKey();
                        ScreenSpaceCanvasManager.ScreenCanvas value = entry.getValue();
                        ScreenSpaceCanvasFactory.ScreenSpaceCanvasType type = value.getType();
                        CanvasManager manager = ScreenSpaceCanvasManager.select(type, primaryCanvasManager, markerLayer);
                        // HEATMAP canvases start at offset 0, RIGHT_OF_TIMELINE canvases at
                        // leftWidth, and any other type throws.
                        switch (type) {
                            case HEATMAP:
                                manager.configure(key, params.heatmapPriceBottom, model.tickSize, model.depthLevels, heatmapHeight, model.startTime, model.sampleInterval,
                                        model.sampleCount);
                                manager.setCavasOffsets(key, 0L, 1, 0.0, 0);
                                break;
                            case RIGHT_OF_TIMELINE:
                                manager.configure(key, params.heatmapPriceBottom, model.tickSize, model.depthLevels, heatmapHeight, model.startTime, model.sampleInterval,
                                        model.sampleCount);
                                manager.setCavasOffsets(key, 0L, leftWidth, 0.0, 0);
                                break;
                            default:
                                throw new IllegalArgumentException("Unsupported canvas type " + type);
                        }
                        synchronized (value) {
                            Map<Long, ScreenSpaceCanvas.CanvasShape> oldShapes = value.getActiveShapes();
                            for (Long shapeId : value.getRemovedIds()) {
                                manager.linkCanvas(key.longValue(), shapeId.longValue());
                            }
                            // A new shape is set directly; a shape that already existed is passed
                            // with both its old and new versions.
                            for (Map.Entry<Long, ScreenSpaceCanvas.CanvasShape> shapeEntry : value.getReadyShapes().entrySet()) {
                                Long shapeKey = shapeEntry.getKey();
                                ScreenSpaceCanvas.CanvasShape newShape = shapeEntry.getValue();
                                ScreenSpaceCanvas.CanvasShape oldShape = oldShapes.get(shapeKey);
                                if (oldShape == null) {
                                    manager.setCanvasShape(key.longValue(), newShape);
                                    continue;
                                }
                                manager.setCanvasShapes(key, oldShape, newShape);
                            }
                            // commitRemovals is called only after all removals and updates are applied,
                            // under the same lock.
                            value.commitRemovals();
                        }
                    }
                }
            }
        }
    }

    /**
     * Applies the bottom panel visibility flags to the indicator lines that exist.
     */
    public void updateIndicatorVisibility() {
        for (BookmapBottomPanelSettings.IndicatorSettings settings : settings.getBookmapBottomPanelSettings()
                .getIndicatorSettingsList()) {
            String fullName = settings.fullName;
            DataSeries series = indicatorCaches.get(fullName);
            if (series != null) {
                series.setVisible(settings.graphIsVisible);
            }
        }
    }

    /**
     * Paints columns from to to of one indicator. Its line and icon layers must already exist from
     * addIndicator. As with the built-in lines, the last column is dropped and the content moved
     * by shift before new points are appended.
     */
    void paintIndicator(String name, IndicatorData data, int rows, int from, int to, int shift) {
        DataSeries series = indicatorCaches.get(name);
        IconApi icons = iconLayers.get(name);
        series.removeLast();
        series.moveContent(shift);
        icons.removeLastIcon();
        icons.moveContent(shift);
        double[] values;
        OnlineCalculatable.ValueBundle[] bundles;
        // Values and bundles are copied under the indicator lock.
        synchronized (data.lock) {
            values = Arrays.copyOfRange(data.display.values, from, to + 1);
            bundles = Arrays.copyOfRange(data.display.bundles, from, to + 1);
        }
        // Line breakers interrupt the line at their position
        for (int idx = 0; idx < bundles.length; idx++) {
            // Setting the value to NaN breaks the line at that column.
            if (bundles[idx] != null && bundles[idx].additionalObjects != null
                    && bundles[idx].additionalObjects.stream().anyMatch(o -> o instanceof LineBreaker)) {
                values[idx] = Double.NaN;
            }
        }
        Layer1ApiUserMessageModifyIndicator indicator = customIndicators.get(name);
        // Three parallel lists: the point, whether it continues the previous piece, and its colour
        // name.
        ArrayList<Double> points = new ArrayList<>();
        ArrayList<Boolean> continuations = new ArrayList<>();
        ArrayList<String> colorNames = new ArrayList<>();
        // Each bundle's value and extra objects are paired with their index. Markers among them
        // become icons, whether they stand alone, sit in a list or sit in a nested bundle.
        IntStream.range(0, bundles.length).mapToObj(idx -> idx).filter(index -> bundles[index.intValue()] != null)
                .flatMap(index -> Stream.concat(
                        Stream.of(new ImmutablePair<Integer, Object>(index, bundles[index.intValue()].value)),
                        (bundles[index.intValue()].additionalObjects == null ? Collections.<Object>emptyList()
                        : new ArrayList<Object>(bundles[index.intValue()].additionalObjects)).stream()
                        .map(o -> new ImmutablePair<Integer, Object>(index, o))))
                .forEach(pair -> {
                    int position = pair.left;
                    Object right = pair.right;
                    if (right instanceof OnlineCalculatable.Marker || right instanceof List
                            || right instanceof OnlineCalculatable.ValueBundle) {
                        List<?> objects;
                        if (right instanceof OnlineCalculatable.Marker) {
                            objects = Collections.singletonList(right);
                        } else if (right instanceof OnlineCalculatable.ValueBundle) {
                            objects = ((OnlineCalculatable.ValueBundle) right).additionalObjects;
                        } else {
                            if (!(right instanceof List)) {
                                throw new RuntimeException("Unsupported value type " + right.getClass());
                            }
                            objects = new ArrayList<>((List<?>) right);
                        }
                        for (Object object : objects) {
                            if (object instanceof OnlineCalculatable.Marker) {
                                OnlineCalculatable.Marker marker = (OnlineCalculatable.Marker) object;
                                // Marker y is shifted into row space the same way as the line
                                // values.
                                icons.addIcon(from + position, marker.markerY - model.referenceIndex + model.depthLevels - 1.0, marker.icon,
                                        marker.iconOffsetX, marker.iconOffsetY);
                            }
                        }
                    }
                });
        // The value just before from, or NaN at the start. A NaN is replaced by the current value,
        // so the first piece starts at that value.
        Double previous = from == 0 ? Double.NaN : data.display.values[from - 1];
        for (int idx = 0; idx < values.length; idx++) {
            if (Double.isNaN(previous.doubleValue())) {
                previous = values[idx];
            }
            // The step from previous to current is split where it crosses colour boundaries.
            // Rising example: previous 10, current 20, dots [15], colours [A, B] give A up to 15
            // and B up to 20. Falling from 20 to 10 gives B down to 15 and A down to 10.
            IndicatorColorScheme.ColorIntervalResponse colorIntervalsList = indicator.indicatorColorScheme
                    .getColorIntervalsList(Math.min(previous.doubleValue(), values[idx]),
                            Math.max(previous.doubleValue(), values[idx]));
            for (int part = 0; part < colorIntervalsList.colors.length; part++) {
                // Only the first piece of a step starts a new segment; the others continue it.
                continuations.add(Boolean.valueOf(part > 0));
                String colorName;
                double value;
                if (previous > values[idx]) {
                    colorName = colorIntervalsList.colors[colorIntervalsList.colors.length - 1 - part];
                    value = Math.min(previous.doubleValue(),
                            colorIntervalsList.dots.length - part == 0 ? values[idx]
                            : colorIntervalsList.dots[colorIntervalsList.dots.length - part - 1]);
                } else {
                    colorName = colorIntervalsList.colors[part];
                    value = Math.max(previous.doubleValue(),
                            part == colorIntervalsList.dots.length ? values[idx] : colorIntervalsList.dots[part]);
                }
                colorNames.add(colorName);
                // Values are shifted into row space with value − model.referenceIndex + model.depthLevels − 1; markers
                // above use the same shift.
                points.add(Double.valueOf(value - model.referenceIndex + model.depthLevels - 1.0));
            }
            previous = values[idx];
        }
        series.addData(PrimitiveArrays.toDoubleArray(points), PrimitiveArrays.toBooleanArray(continuations),
                colorNames.toArray(new String[0]));
    }

    /**
     * Marks every note pending, so notes are redrawn after a reset.
     */
    private void resetNotes() {
        primaryNotes.forEachItem(NoteManager::markAllPending);
        secondaryNotes.forEachItem(NoteManager::markAllPending);
    }

    public void setOrderEntryMode(TradingSettings.TradingMode mode) {
        setTradingMode(mode);
    }

    /**
     * Paints the note levels of columns of the given type. index counts all columns, not only the
     * matching ones, so getNote receives the column's position in the full list.
     */
    private void paintNoteLines(LevelLayer layer, int columns, int rowOffset, ColumnType type) {
        layer.reset();
        // The setting "1" draws notes at their notification price instead of their note price.
        boolean useNotificationPrice = "1".equals(SettingsStore.getSetting("notes_line_on_notification_level"));
        int index = 0;
        for (ColumnSettings settings : settings.getColumns()) {
            if (ColumnType.valueOf(settings.getType()).equals(type)) {
                getNote(type, index).getAllNotes().forEach(note -> {
                    if (note.isNotificationEnabled) {
                        if (useNotificationPrice) {
                            layer.setLevelColor(note.getNotificationPrice(), note.backgroundColor, rowOffset);
                        } else {
                            layer.setLevelColor(note.price, note.backgroundColor, rowOffset);
                        }
                    }
                });
            }
            index++;
        }
    }

    /**
     * One label per row for live working orders, or an empty array when the setting is off; rows
     * without orders stay null. Sizes are summed per row and divided by the provider divisor, and
     * a count above one is appended in parentheses.
     */
    private String[] buildWorkingOrderLabels() {
        if (!settings.getTrading().isWorkingOrdersConsiderIsEnabled()) {
            return new String[0];
        }
        String[] labels = new String[model.depthLevels];
        int[] counts = new int[model.depthLevels];
        int[] sizes = new int[model.depthLevels];
        synchronized (utilsDataList) {
            for (Utils.OrderTracker tracker : utilsDataList) {
                synchronized (tracker.events) {
                    int size = tracker.events.size();
                    if (size > 0 && tracker.isLive()) {
                        Utils.OrderTracker.OrderTrackedEvent last = tracker.events.get(size - 1);
                        // The last event of each live tracker gives its level. Rows outside the
                        // visible range are skipped.
                        int row = model.referenceIndex - Utils.scale(last.getPrice(), model.tickSize);
                        if (0 <= row && row < model.depthLevels) {
                            sizes[row] += tracker.getSize();
                            counts[row]++;
                        }
                    }
                }
            }
        }
        for (int row = 0; row < model.depthLevels; row++) {
            double multiplier = this.dataProvider.getPrice(symbolKey);
            if (counts[row] > 1) {
                labels[row] = Utils.formatNumber(sizes[row] / multiplier) + "(" + counts[row] + ")";
            } else if (counts[row] == 1) {
                labels[row] = Utils.formatNumber(sizes[row] / multiplier);
            }
            assert counts[row] >= 0;
        }
        return labels;
    }

    /**
     * Starts from 0 and counts nothing while the trackers or the model are missing.
     */
    private void updateAggregatedOrderCount() {
        aggregatedOrderCount = 0;
        if (utilsDataList != null && model != null) {
            int size = utilsDataList.size();
            for (int idx = 0; idx < size; idx++) {
                Utils.OrderTracker tracker = utilsDataList.get(idx);
                // Counting stops at the first tracker that is active or reaches model.getStartTime(),
                // so only the leading run of trackers is counted.
                if (tracker.isLive() || tracker.getLastTime() >= model.getStartTime()) {
                    return;
                }
                aggregatedOrderCount++;
            }
        }
    }

    /**
     * Draws the last trade circle and marker at the right edge. With aggregation it shows the
     * volumes of the bid and ask sides; without it, only the bid side's last size.
     */
    private void updateLastTrade() {
        boolean aggregateLastTrade = settings.getTrading().isAggregateLastTrade();
        int bestVolume = aggregateLastTrade ? model.bidSide.volume : model.bidSide.lastSize;
        int volume = aggregateLastTrade ? model.askSide.volume : 0;
        boolean isBuy = model.bidSide.isBid();
        // Nothing is shown once the current time passes the last sample column, or while either
        // side has no price.
        if (model.getCurrentTime() > model.toTime((long) (model.sampleCount - 1)) || model.bidSide.price == null || model.askSide.price == null) {
            bestVolume = 0;
            volume = 0;
        }
        if (bestVolume == 0 && volume == 0) {
            return;
        }
        // Row of model.bidSide.price; the column is one past the last sample.
        int row = model.referenceIndex - model.bidSide.price.intValue();
        int column = model.depthGrid.values[0].length;
        tradeCirclesLayer.setMultiplier(dataProvider.getPrice(symbolKey));
        tradeCirclesLayer.setData(column, row, bestVolume, volume, isBuy);
        boolean hasLastTrade = model.bidSide.price != null;
        lastTradeMarker.setVisible(hasLastTrade);
        if (hasLastTrade) {
            lastTradeMarker.setPosition(row, column);
            lastTradeMarker.setMinHeight(fontSize + 4);
            Color color = isBuy ? colors.getColor("Buyers") : colors.getColor("Sellers");
            lastTradeMarker.setColor(color);
        }
    }

    /**
     * Converts book sizes for columns firstRow to lastColumn into palette colours, one array per
     * column indexed by row. Rows do not depend on each other, so they can run in parallel. Each
     * row walks its columns left to right, because its shade depends on the previous column.
     */
    private int[][] buildHeatmapPixels(int lastColumn) {
        // Levels outside the depth bounds are drawn only with the extended setting on and partial
        // depth.
        boolean allowExtended = settings.getStudies().getHeatmap().isShowExtended() && partialDepth;
        boolean heatmapVisible = settings.getStudies().getHeatmapPartsVisibility().isHeatmap();
        int[][] result = new int[lastColumn - this.firstRow + 1][model.depthLevels];
        List<?> palette = ColorManager.integerList;
        int[][] levels = new int[lastColumn - this.firstRow + 1][];
        for (int column = this.firstRow; column <= lastColumn; column++) {
            levels[column - this.firstRow] = model.getRow(column, BookSampler.ForceMode.DEFAULT,
                    BookSampler.ForceMode.DEFAULT, true);
        }
        IntStream stream = IntStream.range(0, model.depthLevels);
        int parallelThreshold = 50000;
        // Example: 300 columns by 200 rows is 60,000 cells, over the 50,000 threshold, so rows run
        // in parallel. Each row writes only its own slot in every column array.
        if ((lastColumn - this.firstRow + 1) * model.depthLevels > parallelThreshold) {
            stream = stream.parallel();
        }
        stream.forEach(row -> {
            int lastIndex = -1;
            int lastShade = -1;
            for (int column = this.firstRow; column <= lastColumn; column++) {
                int[] pixels = result[column - this.firstRow];
                int bestBidRow = model.referenceIndex - model.bestPrices.firsts[column];
                int bestAskRow = model.referenceIndex - model.bestPrices.seconds[column];
                int upperBound = model.depthGrid.getIndex(true, column);
                int lowerBound = model.depthGrid.getIndex(false, column);
                int[] columnLevels = levels[column - this.firstRow];
                // A row is hidden when it is outside the depth bounds without the extended
                // setting. With the heatmap part off, it is also hidden when it lies on the book
                // side of the best bid or the best ask.
                boolean aboveUpper = row > upperBound;
                boolean belowLower = row < lowerBound;
                boolean hidden = !aboveUpper && row >= bestBidRow && !heatmapVisible
                        || !belowLower && row <= bestAskRow && !heatmapVisible
                        || aboveUpper && !allowExtended || belowLower && !allowExtended;
                int shade = 0;
                if (!hidden) {
                    int index = columnLevels[row];
                    // An index equal to the previous column's reuses the previous shade.
                    if (index == lastIndex) {
                        shade = lastShade;
                    } else {
                        int value;
                        if (index >= colorIndexes.size()) {
                            value = 255;
                        } else {
                            value = colorIndexes.get(index).byteValue() & 0xff;
                        }
                        int rawValue = value;
                        // Sharpen the transition to the previous shade
                        if (lastShade != -1) {
                            // Sharpening compares with the previous raw value. Example: previous
                            // 100 and now 120 give 140; now 80 gives 60. The result is clamped to
                            // 0–255.
                            value += value - lastShade;
                        }
                        shade = Utils.clamp(value, 0, 255);
                        lastIndex = index;
                        // The raw value is remembered, so sharpening does not compound from column
                        // to column.
                        lastShade = rawValue;
                    }
                }
                // The shade, 0 to 255, indexes the palette.
                pixels[row] = (Integer) palette.get(shade);
            }
        });
        return result;
    }

    /**
     * Sets start and span directly. The model is rebuilt on the next pass, and a master publishes
     * the range.
     */
    @Override
    public void setTimeRange(long startTime, long endTime, boolean saveZoom) {
        timestamp = startTime;
        recenterTimeWidth = endTime - startTime;
        if (saveZoom) {
            zoomStateDirty = true;
        }
        requestUpdate();
        notifyTimeRange();
    }

    /**
     * Allowed only in the NONE recenter mode. The next rebuild consumes the stored bounds once.
     */
    public void setPriceRange(int bottom, int top, boolean saveZoom) {
        if (recenterSettings.getRecenterMode() != BookMapGlTableSettings.RecenterSettings.RecenterMode.NONE) {
            throw new IllegalStateException("Price range can only be set in NONE mode");
        }
        int rows = top - bottom - 1;
        manualRangeTop = top - 2;
        manualRangeBottom = rows;
        if (saveZoom) {
            zoomStateDirty = true;
        }
        requestUpdate();
    }

    /**
     * Applies a recenter mode and optional bounds; the next rebuild uses the bounds once.
     */
    public void setRecenterSettings(BookMapGlTableSettings.RecenterSettings.RecenterMode recenterMode,
            Integer finalTop, Integer finalBottom, int autoDistance) {
        recenterSettings.setRecenterMode(recenterMode);
        this.manualRangeTop = finalTop;
        this.manualRangeBottom = finalBottom;
        this.autoBoundDistance = autoDistance;
        requestUpdate();
    }

    /**
     * The width is bounded before the start is clamped, since the clamp reads the width.
     */
    @Override
    public void relayoutAndUpdate() {
        invalidateLayout();
        requestUpdate();
        clampTimeWidth();
        clampStartTime();
        notifyTimeRange();
    }

    /**
     * Applying settings frees a follower, and a nonzero time slice marks the zoom state for
     * saving.
     */
    public void applySettings() {
        relayoutAndUpdate();
        if (isFollower()) {
            setFree();
        }
        if (settings.getTimeSlices().getValue() != 0L) {
            zoomStateDirty = true;
        }
    }

    public void saveSettings() {
        SettingsManager.getInstance().saveChartSettings(settings);
    }

    /**
     * Saves settings, rolls lastTimestamp back to the value of the last rebuild, and requests a
     * rebuild that records the zoom state.
     */
    private void restorePriceShift() {
        saveSettings();
        lastTimestamp = previousTimestamp;
        zoomStateDirty = true;
        needsUpdate = true;
    }

    public boolean areIcebergsUnsupported() {
        return icebergsUnsupported;
    }

    /**
     * The flag reaches BookConfig in the next rebuild.
     */
    private void requestRecenter() {
        recenterRequested = true;
        restorePriceShift();
    }

    /**
     * True only inside the heatmap column but outside its heatmap area, which is the price axis
     * strip on its right.
     */
    public boolean isOnHeatmapPriceAxis(MouseEvent event) {
        int x = event.getPoint().x;
        int columnIndex = columnModel.getColumnIndexAtX(x);
        if (columnIndex < 0) {
            Log.error("columnIndex = " + columnIndex + "mouse.x = " + x);
            return false;
        }
        if (ColumnType.valueOf(((SettingsColumn) columnModel.getColumn(columnIndex)).getSettings().getType())
                == ColumnType.HEATMAP) {
            return !(x > heatmapX && x < heatmapX + heatmapWidth);
        }
        return false;
    }

    // The chart's one price axis, under its own symbol, for the price axis menu. A locked axis
    // neither zooms nor drags the prices.
    @Override
    public String getSymbolAt(int x) {
        // The chart has one symbol, so x plays no part.
        return symbolKey;
    }

    @Override
    public boolean isAxisLocked(String symbol) {
        return priceAxisLocked;
    }

    /**
     * Hiding the axis makes addAxisMenuItems offer a menu item that shows it again.
     */
    @Override
    public void hidePriceAxis(String symbol) {
        setComponentVisible(priceAxisLayer, false);
    }

    @Override
    public void setAxisLocked(String symbol, boolean locked) {
        priceAxisLocked = locked;
    }

    @Override
    public void addAxisMenuItems(JMenu menu) {
        if (!priceAxisLayer.isVisible()) {
            JMenuItem item = new JMenuItem(symbolKey);
            item.addActionListener(e -> setComponentVisible(priceAxisLayer, true));
            menu.add(item);
        }
    }

    private void showPopupMenu(MouseEvent event) {
        contextMenuHost.getPopupMenu().show(event.getComponent(), event.getX(), event.getY());
    }

    public SettingsNavigator getMenuManager() {
        return contextMenuHost;
    }

    /**
     * Stores the filter and sets the nanobars flag of candles, volume bars and volume dots. When
     * the filter has an interval, each of their intervals that is shorter is raised to it.
     */
    public void setIntervalFilter(IntervalFilter intervalFilter) {
        this.intervalFilter = intervalFilter;
        CandleSticksSettings csSettings = this.settings.getStudies().getCandleSticksSettings();
        csSettings.setNanobarsActive(intervalFilter.isNanobars());
        VolumeBarSettings volumeBarSettings = this.settings.getStudies().getVolumeBars();
        volumeBarSettings.setNanobarsActive(intervalFilter.isNanobars());
        VolumeDotsSettings volumeDotsSettings = this.settings.getStudies().getVolumeDots();
        volumeDotsSettings.setNanobarsActive(intervalFilter.isNanobars());
        if (intervalFilter.isNanobars() && intervalFilter.getIntervalSeconds() != null) {
            int intervalInSeconds = intervalFilter.getIntervalSeconds();
            long interval = TimeUnit.SECONDS.toNanos(intervalFilter.getIntervalSeconds().intValue());
            CandleInterval chartData = CandleInterval.fromDuration(interval);
            TimeClusteringItem timeParam = ClusteringWidgets.forSeconds(intervalInSeconds);
            if (chartData != null) {
                // Example: a 5 s filter raises a 1 s candle interval to 5×10^9 ns.
                if (csSettings.getIntervalNanobars() < interval) {
                    Log.info("Nanobars candlestick interval " + intervalFilter.getIntervalSeconds() + ": settings overriden ("
                            + csSettings.getIntervalNanobars().longValue() / 1000000000L + ")");
                    csSettings.setIntervalNanobars(interval);
                }
                if (volumeBarSettings.getTimeClusteringItem().timeParamSeconds < intervalInSeconds) {
                    Log.info("Nanobars volume bars interval " + intervalFilter.getIntervalSeconds() + ": settgings overriden ("
                            + volumeBarSettings.getTimeClusteringItem().timeParamSeconds + ")");
                    volumeBarSettings.setTimeClusteringItem(timeParam);
                }
                if (volumeDotsSettings.getTimeClusteringItem().timeParamSeconds < intervalInSeconds) {
                    Log.info("Nanobars volume dots interval " + intervalFilter.getIntervalSeconds() + ": settgings overriden ("
                            + volumeDotsSettings.getTimeClusteringItem().timeParamSeconds + ")");
                    volumeDotsSettings.setTimeClusteringItem(timeParam);
                }
            } else {
                Log.info("Nanobars interval unknown: " + intervalFilter.getIntervalSeconds() + " " + chartData + " " + timeParam);
                // An interval that CandleInterval cannot represent is cleared on the filter.
                intervalFilter.setIntervalSeconds(null);
            }
        }
        contextMenuHost.setStudyConfig(intervalFilter);
    }

    /**
     * Replaces the tracker list and recounts the finished leading trackers.
     */
    @Override
    public void onOrders(ArrayList<Utils.OrderTracker> orderTrackers) {
        this.utilsDataList = orderTrackers;
        updateAggregatedOrderCount();
    }

    @Override
    public void onOrder(Utils.OrderTracker tracker) {
        // A sound plays only for fills, with sound enabled both in the notifier and in the trading
        // settings, and not while historical data is enabled.
        if (tracker.isFilled() && soundNotifier.isEnabled() && settings.getTrading().isEnableSound() && !dataProvider.isHistoricalDataEnabled()) {
            soundNotifier.playSound();
        }
    }

    /**
     * Zooms in by 1.5. When the current time is left of the threshold, the anchor moves right as
     * far as needed to keep the current time in view after zooming. Otherwise the zoom is centred
     * on the current sample.
     */
    public void zoomIn() {
        long now = dataProvider.getCurrentTime();
        double ratio = isStaticTimeline() ? timelineRatioOffset : 0.59;
        double visibleSpan = getEndTime() - timestamp;
        if (now - timestamp < visibleSpan * ratio) {
            // Example: ratio 0.59 and the current time at 0.5 of the span give 0.75 after zooming,
            // so the shift is (0.75 − 0.59) / 0.59 ≈ 0.27 of the span.
            double currentPart = (double) (now - timestamp) / recenterTimeWidth;
            double shift = 0.0;
            double zoomedPart = currentPart * 1.5;
            if (zoomedPart > ratio) {
                shift = (zoomedPart - ratio) / ratio;
            }
            zoom(1.5, timestamp + (long) (shift * visibleSpan));
        } else {
            zoomAroundCurrent(1.5);
        }
    }

    /**
     * Factor 2/3 widens the span by 1.5.
     */
    public void zoomOut() {
        zoomAroundCurrent(0.6666666666666666);
    }

    /**
     * A master clears the provider, a follower becomes free, and a free chart publishes its range
     * to the provider.
     */
    public void synchronizeCharts() {
        if (isMaster()) {
            dataProvider.clear();
        } else if (isFollower()) {
            setFree();
        } else {
            dataProvider.setRange(symbolKey, model.getStartTime(), timestamp + recenterTimeWidth);
        }
    }

    public void openInstrument() {
        dataProvider.setAutoTrading(symbolKey, true, true);
    }

    public void closeInstrument() {
        dataProvider.removeOrders(symbolKey);
    }

    public boolean isTradingEnabled(boolean isChartTrading, boolean isDomTrading) {
        TradingSettings.TradingMode tradingMode = glPanel.getTradingMode();
        // Uses non-short-circuit & on booleans. Each flag counts only for the kind of trading
        // asked for.
        return tradingMode.chartTradingEnabled & isChartTrading || tradingMode.domTradingEnabled & isDomTrading;
    }

    public void showSettingsDialog() {
        getSettingsDialog().toFront();
        getSettingsDialog().setVisible(true);
    }

    @Override
    public void updateSettings() {
        showSettingsDialog();
    }

    /**
     * Saves a picture of the chart panel to the screenshot folder.
     */
    @Override
    public void takeSnapshot() {
        ScreenshotTaker.takeScreenshot(glPanel, null, symbolKey, lastTimestamp);
    }

    public void setTradingEnabled(boolean enabled) {
        glPanel.setTradeControlShown(enabled);
    }

    public void setCrosshairEnabled(boolean enabled) {
        plugins.setActive(enabled);
    }

    public void showMenu() {
        contextMenuHost.showStudiesDialog();
    }

    public void activateGlPanel() {
        glPanel.showDetachedWindow();
    }

    /**
     * Turning always-on-top on also turns on auto scroll; turning it off leaves auto scroll as it
     * is.
     */
    public void setAlwaysOnTop(boolean alwaysOnTop) {
        chartPanel.getFrame().setAlwaysOnTop(alwaysOnTop);
        if (alwaysOnTop) {
            dataProvider.setAutoScroll(true);
        }
    }

    public PixelRange getPixelRange() {
        return pixelRange;
    }

    /**
     * A master passes the fixed flag to the provider, and a follower becomes free. The intervals
     * and the toolbar button follow the flag, and a rebuild is requested.
     */
    public void setFixedMode(boolean fixed, boolean saveZoom) {
        switch (followMode) {
            case MASTER:
                dataProvider.setEnabled(fixed);
                break;
            case FOLLOWER:
                setFree();
                break;
            case FREE:
                break;
            default:
                Log.debug("Unsupported drag mode: " + followMode);
                break;
        }
        intervals.setActive(fixed);
        chartPanel.getTradePanel().dragModeButton.setSelected(fixed);
        if (saveZoom) {
            zoomStateDirty = true;
        }
        requestUpdate();
    }

    /**
     * Pausing attaches the drag handler to the panel.
     */
    @Override
    public void pause() {
        super.pause();
        resetToolbarSelection();
        dragHandler.attach(panel);
    }

    @Override
    public void resume() {
        super.resume();
        dragHandler.detach(panel, true);
        // Factor 1 keeps the span but re-anchors the start around the current sample, and it does
        // not mark the zoom state for saving.
        zoomAroundCurrent(1.0);
        requestForceRecenter();
    }

    @Override
    public String getSymbol() {
        return symbolKey;
    }

    public ChartSettings getSettings() {
        return settings;
    }

    /**
     * With enableHeatmap, the heatmap part is switched on unless the extended heatmap with partial
     * depth is available. A full repaint follows.
     */
    public void setColorIndexes(List<Byte> colorIndexes, boolean enableHeatmap) {
        this.colorIndexes = colorIndexes;
        if (enableHeatmap) {
            HeatmapPartsVisiblitySettings visibilityParts = settings.getStudies().getHeatmapPartsVisibility();
            HeatmapSettings heatmap = settings.getStudies().getHeatmap();
            if (!visibilityParts.isHeatmap() && (!heatmap.isShowExtended() || !partialDepth)) {
                visibilityParts.setHeatmap(true);
            }
        }
        refresh();
    }

    public int getRowSpan() {
        return model.getBaseIndex();
    }

    @Override
    public void moveBy(boolean forward, boolean fast) {
        // Works only in fixed time mode and while no text is being typed. forward subtracts one
        // column's time from the start, or ten columns with fast.
        if (isTimeFixed() && !drawingInputHandler.isTextEntry()) {
            int columns = forward ? 1 : -1;
            if (fast) {
                columns *= 10;
            }
            scroll(columns, 0);
        }
    }

    @Override
    public void refresh() {
        needsRedraw = true;
    }

    public void updateStatusMessages() {
        reloadStatusMessages();
    }

    @Override
    public void onStateChanged(StrategyRunner state, boolean simultaneous) {
        contextMenuHost.getOrCreateStudiesDialog().addCustomStudy(state, simultaneous);
    }

    public MouseEvent getHoverEvent() {
        return hoverHandler.lastEvent;
    }

    @Override
    public void destroy() {
        super.destroy();
        // A master publishes one last synchronisation before its listeners are removed.
        if (isAttached() && isMaster()) {
            synchronizeCharts();
        }
        dataProvider.removeOrderListener(this);
        timeSource.clearModel();
        drawingInputHandler.cancel();
        plugins.bindMain(null, null);
        if (settingsDialog != null) {
            settingsDialog.dispose();
        }
        SwingUtilities.getWindowAncestor(panel).removeWindowStateListener(windowStateListener);
        KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(keyDispatcher);
    }

    /**
     * Creates every layer and stacks it. Sub-layers of heatmapCanvas get render priorities
     * relative to values from Layer1ApiUserMessageModifyIndicator.a, while the other layers are
     * added to the panel in call order. Listeners and mouse modules come last, because they use
     * the layers.
     */
    @Override
    public void initialize() {
        super.initialize();
        // Offset above the base priority for most heatmap sub-layers.
        int layerOffset = 100;
        KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(keyDispatcher);
        // Hotkey names include toString(), which returns "Main chart".
        HotkeyManager.register("UNDO " + this, getFrame(), new KeyBinding(HotkeyManager.keyCtrlZ, (binding, stroke) -> zoomHistory.undo()));
        HotkeyManager.register("REDO " + this, getFrame(), new KeyBinding(HotkeyManager.keyCtrlY, (binding, stroke) -> zoomHistory.redo()));
        rowsCanvas = getPanelModel().createTableBackgroundLayer();
        rowsCanvas.setBackgroundColor(colors.getColor("bookmap.TABLE_GRID_ON"));
        heatmapCanvas = getPanelModel().createSubpixelContainerLayer();
        heatmapCanvas.setBackgroundColor(colors.getColor("bookmap.TABLE_GRID_ON"));
        heatmapRows = getPanelModel().createHeatMapLayer();
        heatmapRows.setColor(colors.getColor("bookmap.TABLE_GRID_ON_HEATMAP"));
        timeAxisLayer = getPanelModel().createTimeAxisLayer();
        edgeLayer = getPanelModel().createGradientRectangleLayer();
        bestBidLine = new ObservedPainter(getPanelModel().createLineLayer());
        bestAskLine = new ObservedPainter(getPanelModel().createLineLayer());
        olhcOpenLine = new ObservedPainter(getPanelModel().createLineLayer());
        olhcCloseLine = new ObservedPainter(getPanelModel().createLineLayer());
        olhcHighLine = new ObservedPainter(getPanelModel().createLineLayer());
        olhcLowLine = new ObservedPainter(getPanelModel().createLineLayer());
        vwapLine = new ObservedPainter(getPanelModel().createLineLayer());
        gridLayer = getPanelModel().createMultiLevelLayer();
        intrinsicPriceLine = new ObservedPainter(getPanelModel().createLineLayer());
        candleLayer = getPanelModel().createCandlesticksLayer();
        lastPriceLine = new ObservedPainter(getPanelModel().createLineLayer());
        volumeLayer = new VolumeRenderer(getPanelModel().createTradeCirclesLayer(), dataProvider.getPrice(symbolKey));
        volumeLayer.setBarsHeight(settings.getStudies().getVolumeBars().getHeight());
        ordersLayer = new OrderMarkerPainter(getPanelModel().createOrdersLayer());
        priceAxisLayer = getPanelModel().createCurrentPricesLayer();
        timeLineLayer = getPanelModel().createTimeLineLayer(true);
        tradeCirclesLayer = getPanelModel().createLastTradePriceLayer();
        buyOrdersLayer = getPanelModel().createGhostLinesLayer();
        sellOrdersLayer = getPanelModel().createGhostLinesLayer();
        pendingOrdersLayer = getPanelModel().createGhostLinesLayer();
        tradesLayer = getPanelModel().createUserIndicatorLayer();
        // The crosshair layer starts hidden and is bound to the crosshair link.
        popup = getPanelModel().createCrosshairLayer();
        popup.setVisible(false);
        plugins.bindMain(popup, this);
        shapesLayer = getPanelModel().createShapesLayer();
        drawingFrameLayer = getPanelModel().createCellFrameLayer();
        drawingFrameLayer.setPosition(0, 1);
        lastTradeMarker = getPanelModel().createCellFrameLayer();
        statusImageLayer = getPanelModel().createImageLayer();
        iconLayer = getPanelModel().createIconLayer();
        markerLayer = getPanelModel().createCanvasLayer();
        primaryCanvasManager = getPanelModel().createCanvasLayer();
        addItemWithOrder(rowsCanvas, Layer1ApiUserMessageModifyIndicator.a.d);
        addItemWithOrder(heatmapCanvas, Layer1ApiUserMessageModifyIndicator.a.d);
        heatmapCanvas.addLayer(heatmapRows, Layer1ApiUserMessageModifyIndicator.a.d.e);
        // The best bid, intrinsic and best ask lines sit one below the base priority, under the
        // layers placed layerOffset above it.
        heatmapCanvas.addLayer(bestBidLine.getWrapped(), Layer1ApiUserMessageModifyIndicator.a.c.e - 1);
        heatmapCanvas.addLayer(intrinsicPriceLine.getWrapped(), Layer1ApiUserMessageModifyIndicator.a.c.e - 1);
        heatmapCanvas.addLayer(bestAskLine.getWrapped(), Layer1ApiUserMessageModifyIndicator.a.c.e - 1);
        heatmapCanvas.addLayer(olhcOpenLine.getWrapped(), Layer1ApiUserMessageModifyIndicator.a.c.e + layerOffset);
        heatmapCanvas.addLayer(olhcCloseLine.getWrapped(), Layer1ApiUserMessageModifyIndicator.a.c.e + layerOffset);
        heatmapCanvas.addLayer(olhcHighLine.getWrapped(), Layer1ApiUserMessageModifyIndicator.a.c.e + layerOffset);
        heatmapCanvas.addLayer(olhcLowLine.getWrapped(), Layer1ApiUserMessageModifyIndicator.a.c.e + layerOffset);
        heatmapCanvas.addLayer(lastPriceLine.getWrapped(), Layer1ApiUserMessageModifyIndicator.a.c.e + layerOffset);
        heatmapCanvas.addLayer(vwapLine.getWrapped(), Layer1ApiUserMessageModifyIndicator.a.c.e + layerOffset);
        heatmapCanvas.addLayer(tradesLayer, Layer1ApiUserMessageModifyIndicator.a.c.e + layerOffset);
        heatmapCanvas.addLayer(gridLayer, Layer1ApiUserMessageModifyIndicator.a.c.e + layerOffset);
        heatmapCanvas.addLayer(volumeLayer.getChart(), Layer1ApiUserMessageModifyIndicator.a.c.e + layerOffset);
        heatmapCanvas.addLayer(candleLayer, Layer1ApiUserMessageModifyIndicator.a.c.e + layerOffset);
        heatmapCanvas.addLayer(ordersLayer.getPlot(), Layer1ApiUserMessageModifyIndicator.a.c.e + layerOffset);
        heatmapCanvas.addLayer(buyOrdersLayer, Layer1ApiUserMessageModifyIndicator.a.c.e + layerOffset);
        heatmapCanvas.addLayer(sellOrdersLayer, Layer1ApiUserMessageModifyIndicator.a.c.e + layerOffset);
        heatmapCanvas.addLayer(pendingOrdersLayer, Layer1ApiUserMessageModifyIndicator.a.c.e + layerOffset);
        heatmapCanvas.addLayer(shapesLayer, Layer1ApiUserMessageModifyIndicator.a.c.e + layerOffset);
        heatmapCanvas.addLayer(timeAxisLayer, Layer1ApiUserMessageModifyIndicator.a.c.e + layerOffset);
        heatmapCanvas.addLayer(markerLayer, Layer1ApiUserMessageModifyIndicator.a.c.e + layerOffset);
        addItemWithOrder(primaryCanvasManager, Layer1ApiUserMessageModifyIndicator.a.d);
        addItemWithOrder(timeLineLayer, Layer1ApiUserMessageModifyIndicator.a.d);
        addItemWithOrder(iconLayer, Layer1ApiUserMessageModifyIndicator.a.d);
        addItemWithOrder(edgeLayer, Layer1ApiUserMessageModifyIndicator.a.d);
        addItemWithOrder(drawingFrameLayer, Layer1ApiUserMessageModifyIndicator.a.d);
        addItemWithOrder(priceAxisLayer, Layer1ApiUserMessageModifyIndicator.a.d);
        addItemWithOrder(lastTradeMarker, Layer1ApiUserMessageModifyIndicator.a.d);
        addItemWithOrder(tradeCirclesLayer, Layer1ApiUserMessageModifyIndicator.a.d);
        addItemWithOrder(popup, Layer1ApiUserMessageModifyIndicator.a.d);
        addItemWithOrder(statusImageLayer, Layer1ApiUserMessageModifyIndicator.a.d);
        // The extra transparent canvases exist only on macOS when BookMapCanvas.isGpuAccelerationDisabled() is false; all
        // their users check the same condition.
        if (SystemUtils.IS_OS_MAC && !BookMapCanvas.isGpuAccelerationDisabled()) {
            macOsTnsCanvas = getPanelModel().createTableBackgroundLayer();
            macOsTnsCanvas.setBackgroundColor(colors.getColor("bookmap.TRANSPARENT"));
            macOsCanvasA = getPanelModel().createTableBackgroundLayer();
            macOsCanvasA.setBackgroundColor(colors.getColor("bookmap.TRANSPARENT"));
            macOsCanvasA.setRowsCount(1);
            macOsCanvasB = getPanelModel().createTableBackgroundLayer();
            macOsCanvasB.setBackgroundColor(colors.getColor("bookmap.TRANSPARENT"));
            macOsCanvasB.setRowsCount(1);
            addItemWithOrder(macOsTnsCanvas, Layer1ApiUserMessageModifyIndicator.a.d);
            addItemWithOrder(macOsCanvasA, Layer1ApiUserMessageModifyIndicator.a.d);
            addItemWithOrder(macOsCanvasB, Layer1ApiUserMessageModifyIndicator.a.d);
        }
        // Restores the price axis width that layoutColumns saved under symbolKey, or 0 when none
        // was saved.
        priceAxisLayer.setLastMinWidth(IntSettingsRegistry.getInt(symbolKey, 0));
        bestBidLine.setLineWidth(3, 3);
        bestAskLine.setLineWidth(3, 3);
        olhcOpenLine.setLineWidth(1, 1);
        olhcCloseLine.setLineWidth(1, 1);
        olhcHighLine.setLineWidth(1, 1);
        olhcLowLine.setLineWidth(1, 1);
        vwapLine.setLineWidth(2, 2);
        gridLayer.setLineWidth(1);
        intrinsicPriceLine.setLineWidth(2, 3);
        lastPriceLine.setLineWidth(3, 3);
        popup.setLineWidth(1);
        candleLayer.setFrameWidth(1);
        candleLayer.setCandleWidth(30);
        candleWidth = 30;
        candleLayer.setShadowWidth(3);
        lastTradeMarker.setVisible(false);
        buyOrdersLayer.setLineWidth(4);
        sellOrdersLayer.setLineWidth(4);
        pendingOrdersLayer.setLineWidth(4);
        buyOrdersLayer.setStyle(0);
        sellOrdersLayer.setStyle(0);
        pendingOrdersLayer.setStyle(0);
        vwapLine.setTolerance(5);
        bestBidLine.setTolerance(5);
        bestAskLine.setTolerance(5);
        volumeLayer.getChart().setBarTolerance(5);
        volumeLayer.getChart().setCircleTolerance(5);
        candleLayer.setTolerance(5);
        olhcCloseLine.setTolerance(5);
        olhcHighLine.setTolerance(5);
        olhcLowLine.setTolerance(5);
        olhcOpenLine.setTolerance(5);
        intrinsicPriceLine.setTolerance(5);
        // Needs the window ancestor, which exists once the panel is inside a window.
        SwingUtilities.getWindowAncestor(this.panel).addWindowStateListener(windowStateListener);
        showPositionHistory();
        // Mouse modules are created last, because they capture the layers made above.
        painter.addHandlers(createMouseModules());
    }

    private boolean isColumnOfType(int columnIndex, ColumnType columnType) {
        if (columnIndex >= 0 && columnIndex < columnModel.getColumnCount()) {
            return columnType == ColumnType.valueOf(((SettingsColumn) columnModel.getColumn(columnIndex)).getSettings().getType());
        }
        return false;
    }

    /**
     * Lays out columns left to right, sizing every layer over the heatmap column and each column
     * painter. It then sets needsRedraw and clears needsLayout.
     */
    private void layoutColumns() {
        // At least one row plus one pixel.
        int height = Math.max(bottomOffset, getRowHeight() + 1);
        int x = 0;
        int painterIndex = 0;
        // Content height excludes the header row at the top.
        int contentHeight = height - getRowHeight();
        rowsCanvas.move(0, getTopOffset() + getRowHeight());
        rowsCanvas.resize(leftOffset, contentHeight);
        primaryCanvasManager.move(0, getTopOffset());
        primaryCanvasManager.resize(leftOffset, height);
        // Aligns painters with columns before indexing them by column.
        syncColumnPainters();
        boolean tnsCanvasVisible = false;
        int columnCount = columnModel.getColumnCount();
        for (int columnIndex = 0; columnIndex < columnCount; columnIndex++) {
            SettingsColumn column = (SettingsColumn) columnModel.getColumn(columnIndex);
            int width = column.getWidth();
            // Neighbouring columns share one pixel of border
            if (x != 0 && !isColumnOfType(columnIndex - 1, ColumnType.TCP)) {
                // Neighbouring columns share a border unless the left one is TCP. Example: widths
                // 300 and 200 give the second column x 301 and width 199.
                width--;
                x++;
            }
            ColumnSettings colSettings = column.getSettings();
            ColumnType colType = ColumnType.valueOf(colSettings.getType());
            if (SystemUtils.IS_OS_MAC && colType == ColumnType.TNS && !BookMapCanvas.isGpuAccelerationDisabled()) {
                macOsTnsCanvas.move(x, getTopOffset() + getRowHeight());
                macOsTnsCanvas.resize(width, contentHeight);
                tnsCanvasVisible = true;
            }
            switch (colType) {
                case HEATMAP: {
                    heatmapX = x;
                    int oldWidth = this.heatmapWidth;
                    // Example: a 600 px column with an 80 px price axis gives 521, and the result
                    // is never below 1.
                    this.heatmapWidth = width + 1;
                    this.heatmapWidth -= priceAxisLayer.getLastMinWidth();
                    this.heatmapWidth = Math.max(this.heatmapWidth, 1);
                    heatmapHeight = heatmapRows.getHeight();
                    if (oldWidth != this.heatmapWidth) {
                        notifyHeatMapWidthChanged();
                    }
                    // A change of width or height requests a model rebuild.
                    needsUpdate = needsUpdate || oldWidth != this.heatmapWidth || heatmapHeight != contentHeight;
                    heatmapCanvas.move(x - 1, getTopOffset());
                    heatmapCanvas.resize(this.heatmapWidth, height);
                    intervals.setSize(x, this.heatmapWidth);
                    statusImageLayer.resize(imageWidth, height);
                    statusImageLayer.move(x, getTopOffset());
                    priceAxisLayer.move(x + this.heatmapWidth - 1, getTopOffset() + getRowHeight());
                    timeLineLayer.move(0, getTopOffset());
                    priceAxisLayer.resize(priceAxisLayer.getLastMinWidth(), height - getRowHeight());
                    timeLineLayer.resize(timeLineLayer.getLastMinWidth(), height);
                    priceAxisLayer.setLineOnlyHeight(0);
                    timeLineLayer.setLineOnlyHeight(getRowHeight());
                    lastTradeMarker.move(x + this.heatmapWidth - 1, getTopOffset() + getRowHeight());
                    lastTradeMarker.resize(priceAxisLayer.getLastMinWidth(), height - getRowHeight());
                    // Layers inside heatmapCanvas are placed one row down, in the canvas's own
                    // coordinates.
                    List layers = new ArrayList<>();
                    layers.add(heatmapRows);
                    layers.add(bestBidLine);
                    layers.add(bestAskLine);
                    layers.add(gridLayer);
                    layers.add(intrinsicPriceLine);
                    layers.add(candleLayer);
                    layers.add(lastPriceLine);
                    layers.add(volumeLayer.getChart());
                    layers.add(ordersLayer.getPlot());
                    layers.add(buyOrdersLayer);
                    layers.add(sellOrdersLayer);
                    layers.add(pendingOrdersLayer);
                    layers.add(tradesLayer);
                    layers.add(shapesLayer);
                    layers.addAll(indicatorCaches.values());
                    layers.addAll(iconLayers.values());
                    layers.add(olhcOpenLine);
                    layers.add(olhcCloseLine);
                    layers.add(olhcHighLine);
                    layers.add(olhcLowLine);
                    layers.add(vwapLine);
                    layers.add(markerLayer);
                    layers.forEach((Consumer<PositionedLayer>) layer -> {
                        layer.move(0, getRowHeight());
                        layer.resize(this.heatmapWidth, contentHeight);
                    });
                    iconLayer.move(0, getTopOffset() + getRowHeight());
                    iconLayer.resize(this.heatmapWidth, contentHeight);
                    timeAxisLayer.move(0, 0);
                    timeAxisLayer.resize(this.heatmapWidth, height);
                    timeAxisLayer.setScaleHeight(getRowHeight());
                    // The edge gradient covers the last 20 px before the price axis.
                    edgeLayer.move(heatmapX + this.heatmapWidth - 20 - 1, getTopOffset());
                    edgeLayer.resize(20, height);
                    drawingFrameLayer.move(heatmapX, getTopOffset());
                    drawingFrameLayer.resize(this.heatmapWidth - 1, height);
                    tradeCirclesLayer.move(x, getTopOffset() + getRowHeight());
                    tradeCirclesLayer.resize(this.heatmapWidth - 1, contentHeight);
                    this.popup.move(x - 1, getTopOffset());
                    this.popup.resize(this.heatmapWidth, height);
                    break;
                }
                default:
                    break;
            }
            synchronized (columnPainters) {
                Column painter = columnPainters.get(painterIndex);
                // A new column gets a painter here, and a change of column type replaces the
                // painter.
                if (painter == null) {
                    painter = ColumnFactory.create(this, colType, this.settings, colSettings);
                    columnPainters.set(painterIndex, painter);
                }
                // A painter of the wrong type receives dispose() and is replaced, as syncColumnPainters
                // does for dropped painters.
                if (painter.getType() != colType) {
                    painter.dispose();
                    painter = ColumnFactory.create(this, colType, this.settings, colSettings);
                    columnPainters.set(painterIndex, painter);
                }
                if (painter instanceof NotesColumn) {
                    notesColumnWidth = ((NotesColumn) painter).getDeleteButtonHeight();
                }
                column.setPaintData(painter);
                painter.setShowBids(colSettings.isShowBid());
                painter.setShowAsks(colSettings.isShowAsk());
                painter.setShowTotals(colSettings.isShowVwap());
                painter.setDisplayMode(Column.DisplayMode.valueOf(colSettings.getData()));
                painter.setSplit(colSettings.isSplit());
                painter.setInverse(colSettings.isInverse());
                painter.setAlignment(Alignment.valueOf(colSettings.getAlignment()));
                if (painter instanceof BaseDepthColumn) {
                    ((BaseDepthColumn) painter).setRange(colSettings.getDepthLimit());
                }
                // Painter bounds start below the header row.
                painter.setBounds(x, getTopOffset() + getRowHeight(), width, contentHeight);
                painterIndex++;
                x += width;
            }
        }
        if (SystemUtils.IS_OS_MAC && !BookMapCanvas.isGpuAccelerationDisabled()) {
            macOsTnsCanvas.setVisible(tnsCanvasVisible);
        }
        // Saves the price axis width per instrument for the next start.
        IntSettingsRegistry.put(symbolKey, priceAxisLayer.getLastMinWidth());
        needsRedraw = true;
        needsLayout = false;
    }

    /**
     * The macOS canvas helpers act only while attached and while
     * BookMapCanvas.isGpuAccelerationDisabled() is false. Canvas C is created on first use.
     */
    public void moveMacOsCanvasA(Rectangle rectangle) {
        if (isAttached() && !BookMapCanvas.isGpuAccelerationDisabled()) {
            macOsCanvasA.move(rectangle.x, getTopOffset() + rectangle.y);
            macOsCanvasA.resize(rectangle.width, rectangle.height);
        }
    }

    public void moveMacOsCanvasB(Rectangle rectangle) {
        if (isAttached() && !BookMapCanvas.isGpuAccelerationDisabled()) {
            macOsCanvasB.move(rectangle.x, getTopOffset());
            macOsCanvasB.resize(rectangle.width, rectangle.height);
        }
    }

    public void moveMacOsCanvasC(Rectangle rectangle) {
        if (isAttached() && !BookMapCanvas.isGpuAccelerationDisabled()) {
            if (macOsCanvasC == null) {
                createMacOsCanvasC();
            }
            macOsCanvasC.move(rectangle.x, rectangle.y);
            macOsCanvasC.resize(rectangle.width, rectangle.height);
        }
    }

    public void setMacOsCanvasVisible(boolean visible) {
        if (isAttached() && !BookMapCanvas.isGpuAccelerationDisabled()) {
            if (macOsCanvasC == null) {
                createMacOsCanvasC();
            }
            macOsCanvasC.setVisible(visible);
        }
    }

    private void createMacOsCanvasC() {
        if (isAttached() && !BookMapCanvas.isGpuAccelerationDisabled()) {
            macOsCanvasC = getPanelModel().createTableBackgroundLayer();
            macOsCanvasC.setBackgroundColor(colors.getColor("bookmap.TRANSPARENT"));
            macOsCanvasC.setRowsCount(1);
            addItemWithOrder(macOsCanvasC, Layer1ApiUserMessageModifyIndicator.a.d);
        }
    }

    /**
     * While dragging, tradeSuppressed makes needsOrderUpdate true, which freezes the recorder.
     */
    public void setDragMode(boolean isDragging) {
        this.tradeSuppressed = isDragging;
        updateOrderRefresh();
    }

    /**
     * columnPainters takes each column's paint data, which may be null for columns not yet laid
     * out.
     */
    public void syncColumnPainters() {
        int columnCount = columnModel.getColumnCount();
        synchronized (columnPainters) {
            ArrayList<Column> previousPainters = new ArrayList<>();
            previousPainters.addAll(columnPainters);
            columnPainters.clear();
            for (int idx = 0; idx < columnCount; idx++) {
                Column painter = ((SettingsColumn) columnModel.getColumn(idx)).getPaintData();
                columnPainters.add(painter);
                if (painter != null) {
                    // Painters still used by a column are kept. Only those left in
                    // previousPainters receive dispose().
                    previousPainters.remove(painter);
                }
            }
            for (Column painter : previousPainters) {
                painter.dispose();
            }
        }
    }

    private void relayoutIfNeeded() {
        if (needsLayout) {
            layoutColumns();
        }
    }

    @Override
    public void invalidateLayout() {
        super.invalidateLayout();
        intervals.repaintBottomChart();
    }

    /**
     * Flags a rebuild. The intervals stay suspended until checkFontSize runs.
     */
    public void requestUpdate() {
        needsUpdate = true;
        intervals.setSuspended(true);
    }

    public boolean isTimeFixed() {
        return paused;
    }

    public void setOrderbookImbalanceActive(boolean active) {
        chartPanel.getTradePanel().setOrderbookImbalanceActive(active);
        dataProvider.setNotesEnabled(active);
    }

    /**
     * The parameter drives both the toolbar's volume imbalance and the provider's sound flag.
     */
    @Override
    public void setWindowVisible(boolean soundOn) {
        chartPanel.getTradePanel().setVolumeImbalanceActive(soundOn);
        dataProvider.setSoundEnabled(soundOn);
    }

    /**
     * Reapplies theme colours to every layer and indicator; the render pass calls it after a reset
     * frame.
     */
    @Override
    protected void repaintLayers() {
        Color highlightColor = new Color(ColorManager.integerList.get(0).intValue());
        setBackground(colors.getColor("bookmap.TIME_AXIS_BACKGROUND_COLOR"));
        chartPanel.getTradePanel().resetImbalanceStudies();
        synchronized (columnPainters) {
            for (Column column : columnPainters) {
                column.applyTheme();
            }
        }
        timeAxisLayer.setColors(colors.getColor("bookmap.TIME_AXIS_BACKGROUND_COLOR"), colors.getColor("Time Axis"),
                darken(colors.getColor("Time Axis")), colors.getColor("bookmap.TIME_AXIS_BACKGROUND_COLOR"),
                colors.getColor("Closed trading hours"));
        edgeLayer.setColors(colors.getColor("bookmap.TRANSPARENT"), colors.getColor("bookmap.TIME_AXIS_BACKGROUND_COLOR"));
        // The setting "1" hides the best bid and ask lines here.
        boolean bidAskPainting = !"1".equals(SettingsStore.getSetting("disable_bidask_painting"));
        bestBidLine.setColor(colors.getColor("Best bid line"));
        bestBidLine.setVisible(bidAskPainting);
        bestAskLine.setColor(colors.getColor("Best ask line"));
        bestAskLine.setVisible(bidAskPainting);
        olhcOpenLine.setColor(colors.getColor("OLHC Open price"));
        olhcCloseLine.setColor(colors.getColor("OLHC Close price"));
        olhcHighLine.setColor(colors.getColor("OLHC High price"));
        olhcLowLine.setColor(colors.getColor("OLHC Low price"));
        vwapLine.setColor(colors.getColor("VWAP Line"));
        gridLayer.setVisible(true);
        intrinsicPriceLine.setColor(colors.getColor("Intrinsic market price"));
        candleLayer.setColors(Utils.withAlpha(colors.getColor("Candlestick up"), 120), Utils.withAlpha(colors.getColor("Candlestick down"), 120),
                colors.getColor("Candlestick shadow"), colors.getColor("Best bid line"), colors.getColor("Best ask line"));
        lastPriceLine.setColor(colors.getColor("Last Price"));
        priceAxisLayer.setColors(colors.getColor("Buy Orders"), colors.getColor("Sell Orders"));
        tradeCirclesLayer.setColors(colors.getColor("Last Price"), colors.getColor("Buy Trades Circles"), colors.getColor("Sell Trades Circles"),
                highlightColor);
        ordersLayer.getPlot().setColors(colors.getColor("Buy Orders"), colors.getColor("Sell Orders"));
        volumeLayer.getChart().setColors(highlightColor, new Color(-1325465600, true));
        // Order highlight colors are the configured colors with fixed alpha
        Color buyColor = new Color(colors.getColor("Buy Orders").getRGB() & 0xffffff | 0xc0000000, true);
        // Keeps the low 24 colour bits and replaces the alpha byte with 0xc0.
        Color sellColor = new Color(colors.getColor("Sell Orders").getRGB() & 0xffffff | 0xc0000000, true);
        Color pendingColor = new Color(colors.getColor("Pending Orders").getRGB() & 0xffffff | 0xc0000000, true);
        buyOrdersLayer.setColor(buyColor);
        sellOrdersLayer.setColor(sellColor);
        pendingOrdersLayer.setColor(pendingColor);
        popup.setColor(colors.getColor("Crosshair"));
        // Indicators with a colour interface take their colours from it, per symbol.
        synchronized (customIndicators) {
            for (Map.Entry<String, DataSeries> entry : indicatorCaches.entrySet()) {
                Layer1ApiUserMessageModifyIndicator indicator = customIndicators.get(entry.getKey());
                if (indicator != null) {
                    if (indicator.colorInterface != null) {
                        entry.getValue().setColor(indicator.colorInterface.getColor(symbolKey,
                                indicator.indicatorColorScheme.getMainColorName()));
                        for (IndicatorColorScheme.ColorDescription description : indicator.indicatorColorScheme
                                .getColors()) {
                            entry.getValue().setLabelColor(description.name,
                                    indicator.colorInterface.getColor(symbolKey, description.name));
                        }
                        continue;
                    }
                    // Indicators without a colour interface use the chart colours, falling back to
                    // the colours their scheme gives.
                    entry.getValue().setColor(colors.getColorOrDefault(indicator.indicatorColorScheme.getMainColorName(),
                            indicator.indicatorColorScheme.getDefaultColor()));
                    for (IndicatorColorScheme.ColorDescription description : indicator.indicatorColorScheme
                            .getColors()) {
                        entry.getValue().setLabelColor(description.name, colors.getColorOrDefault(description.name, description.defaultColor));
                    }
                    continue;
                }
                Log.warn("Reload colors: mo message for " + entry.getKey());
            }
        }
        drawingFrameLayer.setColor(colors.getColor("Active drawing frame"));
    }

    /**
     * Example: a 10 minute span (6×10^11 ns) on a 600 px heatmap gives 10^9 ns per pixel. A zero
     * width returns 1, and the result is never below 1.
     */
    public long getTimePerPixel() {
        if (heatmapWidth == 0) {
            return 1L;
        }
        return Math.max(recenterTimeWidth / heatmapWidth, 1L);
    }

    public double getExactTimePerPixel() {
        return Math.max(1.0, (double) recenterTimeWidth / heatmapWidth);
    }

    /**
     * Example: tick 0.25, 200 rows and 500 px give 0.1 per pixel.
     */
    public double getPricePerPixel() {
        return model.tickSize * model.depthLevels / heatmapHeight;
    }

    public long getStartTime() {
        return timestamp;
    }

    public long getEndTime() {
        return timestamp + getTimePerPixel() * getVisibleColumns();
    }

    /**
     * Example: 600 px with a static ratio of 0.8 in live mode gives 480 columns; fixed mode uses
     * the full width.
     */
    public int getVisibleColumns() {
        double ratio = getTimelineRatio(isStaticTimeline());
        return (int) Math.round(heatmapWidth * ratio);
    }

    private double getTimelineRatio(boolean staticTimeline) {
        return !isTimeFixed() && staticTimeline ? timelineRatio : 1.0;
    }

    public long getModelEndTime() {
        return model == null ? timestamp : model.startTime + model.sampleInterval * heatmapWidth;
    }

    @Override
    public long getCurrentTime() {
        return dataProvider.getCurrentTime();
    }

    public long getCurrentTimeColumn() {
        return getColumnForCurrentTime(timestamp, getTimePerPixel());
    }

    public long getColumnForCurrentTime(long startTime, long timePerPixel) {
        return getColumn(dataProvider.getCurrentTime(), startTime, timePerPixel);
    }

    public long getColumnForTime(long time) {
        long timePerPixel = getTimePerPixel();
        return getColumn(time, timestamp, timePerPixel);
    }

    /**
     * Integer division truncates toward zero, so a time half a pixel before startTime maps to
     * column 0.
     */
    public long getColumn(long time, long startTime, long timePerPixel) {
        return (time - startTime) / timePerPixel;
    }

    public long getExactColumnForTime(long time) {
        double timePerPixel = getExactTimePerPixel();
        // The small epsilon keeps a time exactly on a boundary from landing one column too low
        // through floating error.
        return Math.round(Math.floor((time - timestamp) / timePerPixel + 1e-10));
    }

    public long getTimeAtColumn(int column) {
        return getTimeAtX(column, true);
    }

    /**
     * For panel x values, the canvas and row layer offsets are removed first.
     */
    public long getTimeAtX(int x, boolean isColumn) {
        return model.toTime((long) (x - (isColumn ? 0 : heatmapCanvas.getX() + heatmapRows.getX())));
    }

    @Override
    protected long getTimeForIndex(int x) {
        // Example: a 600 s span, a 600 px heatmap and x 150 give timestamp + 150 s. Multiplying
        // before dividing keeps precision.
        return timestamp + recenterTimeWidth * x / heatmapWidth;
    }

    public void requestForceRecenter() {
        forceRecenter = true;
        intervals.setSuspended(true);
    }

    // Moves the visible window so that the current time stays in view
    private void followCurrentTime(Semaphore semaphore) throws InterruptedException {
        // Runs when forced, or in live mode for a chart that is not a follower.
        if (forceRecenter || !isTimeFixed() && !isFollower()) {
            long currentColumn = getCurrentTimeColumn();
            boolean staticTimeline = isStaticTimeline();
            double ratio = staticTimeline ? timelineRatioOffset : 0.59;
            int timelinePosition = (int) (heatmapWidth * ratio);
            long laggedTime = timeSource.alignTime(getCurrentTime());
            // Behind means the current time is left of the threshold and the aligned time, snapped
            // to the pixel grid, differs from the start.
            boolean behindTimeline = currentColumn < timelinePosition
                    && laggedTime - laggedTime % getTimePerPixel() != timestamp && laggedTime != 0L;
            // Beyond means right of the full width with a static timeline, and right of 90 percent
            // otherwise.
            boolean beyondRightBorder = currentColumn > heatmapWidth * (staticTimeline ? 1.0 : 0.9);
            if (forceRecenter || behindTimeline || beyondRightBorder) {
                forceRecenter = false;
                double visiblePart = (staticTimeline ? 1.0 : 0.6) * getTimelineRatio(staticTimeline);
                // Example: a static ratio of 0.8 and a 10 minute span put the start 8 minutes
                // before now, unless the aligned time is later.
                timestamp = Math.max(laggedTime, dataProvider.getCurrentTime() - (long) (visiblePart * recenterTimeWidth));
                clampStartTime();
                rebuildBookmapModel(semaphore);
                notifyTimeRange();
            }
        }
    }

    /** Aligns the start time to the model when the time scale did not change. */
    private boolean alignStartToModel() {
        boolean sameTimePerPixel = timeScale.sampleInterval == getTimePerPixel();
        if (!isTimeFixed() && model != null && sameTimePerPixel) {
            long modelStart = model.startTime;
            // Reports whether the start had to move onto the model grid; the caller then reloads
            // indicator data.
            boolean offsetDiffers = modelStart % getTimePerPixel() != timestamp % getTimePerPixel();
            timestamp = modelStart;
            return offsetDiffers;
        }
        return false;
    }

    /**
     * Rebuilds when there is no model, when the price has left the model in live mode, or when a
     * rebuild was requested.
     */
    private void updateModelIfNeeded(Semaphore semaphore) throws InterruptedException {
        if (model == null || isModelStale() || needsUpdate) {
            rebuildBookmapModel(semaphore);
        }
    }

    private boolean isModelStale() {
        if (model != null) {
            // isPriceOut is ignored in fixed mode.
            return model.isPriceOut() && !isTimeFixed();
        }
        return false;
    }

    /**
     * Builds a new model with the semaphore released. The flag is cleared first, so a request
     * arriving during the build triggers another rebuild. Afterwards the zoom state, VWAP reset
     * times, indicator data, order count and colour scaling are updated.
     */
    private void rebuildBookmapModel(Semaphore semaphore) throws InterruptedException {
        Log.debug("updateBookmap (recenter)");
        needsUpdate = false;
        AtomicInteger heightHolder = new AtomicInteger();
        // The heatmap height is read on the event dispatch thread.
        Utils.runNowOrWait(() -> {
            if (!isAttachedAndEnabled()) {
                return;
            }
            heightHolder.set(heatmapRows.getHeight());
        });
        if (!isAttachedAndEnabled()) {
            return;
        }
        int pixelHeight = heightHolder.get();
        semaphore.release();
        long endTime = getEndTime();
        timeSource.clearModel();
        xAxis.destroyModel(primaryGraphFilter, false);
        int visibleColumns = getVisibleColumns();
        boolean firstBuild = model == null;
        long now = dataProvider.getCurrentTime();
        // VWAP columns in snapshot mode with a set range pass that range to the model, keyed by
        // session id.
        Map vwapRanges = new HashMap<>();
        synchronized (this.columnPainters) {
            for (int idx = 0; idx < this.columnPainters.size(); idx++) {
                Column painter = this.columnPainters.get(idx);
                if (painter instanceof VwapIndicator) {
                    VwapIndicator vwapIndicator = (VwapIndicator) painter;
                    VwapIndicator.TimeRange range = vwapIndicator.getResetTimes(now);
                    if (vwapIndicator.isSnapshotMode() && range.isSet()) {
                        vwapRanges.put(vwapIndicator.getSessionId(), range);
                    }
                }
            }
        }
        CandleInterval candleInterval = this.settings.getStudies().getCandleSticksSettings().isActive()
                ? CandleInterval.fromDuration(this.settings.getStudies().getCandleSticksSettings().getInterval()) : null;
        BookSampler newModel = null;
        int recenterOffset = getRecenterOffset();
        pendingRows = recenterOffset;
        // Example: 30 px pending with 200 rows on 600 px gives an offset of 10 rows. 10 × 600 /
        // 200 = 30 px is subtracted, leaving 0.
        pendingRowOffset -= model == null ? 0.0 : recenterOffset * pixelHeight / model.depthLevels;
        long timePerPixel = getTimePerPixel();
        // Example: distance 50 with a 10 percent tolerance gives 5, so the minimum bid-ask
        // distance is 5. It is never below 2 unless the distance itself is smaller.
        int tolerance = (int) Math.round(
                (double) autoBoundDistance * recenterSettings.getAutoPercentageToleranceValue().intValue() / 100.0);
        int minBidAskDistance = Math.min(autoBoundDistance, Math.max(tolerance, 2));
        // In fixed mode, data ends at the earlier of just before the view's end and now.
        IndicatorConfig config = new IndicatorConfig(timestamp, paused ? Math.min(endTime - 1L, dataProvider.getCurrentTime()) : Long.MAX_VALUE,
                visibleColumns, timePerPixel, pixelHeight, !isTimeFixed(),
                this.settings.getStudies().getVolumeDots().getMinTradeSize(), this.settings.getStudies().getHeatmap(),
                this.settings.getStudies().getOrderbookImbalance(),
                this.settings.getStudies().getIntrinsicMarketPrice().getMarketOrderSize(), candleInterval,
                this.settings.getStudies().getCandleSticksSettings().getMode(),
                this.settings.getStudies().getVolumeDots().getClusteringType(),
                this.settings.getStudies().getVolumeDots().isDifferential(),
                this.settings.getStudies().getVolumeDots().getSelectedTypeParam(),
                this.settings.getStudies().getVolumeDots().getSecondPassClusteringSmartParam(),
                this.settings.getStudies().getVolumeBars().getClusteringType(),
                this.settings.getStudies().getVolumeBars().isDifferential(),
                this.settings.getStudies().getVolumeBars().getSelectedTypeParam(),
                this.settings.getStudies().getVolumeBars().getSecondPassClusteringSmartParam(), needsOrderUpdate(),
                volumeLayer, new BookConfig(recenterSettings, recenterRequested, autoBoundDistance,
                minBidAskDistance, recenterOffset, lastTimestamp, manualRangeTop, manualRangeBottom), vwapRanges);
        // A manually specified range is used only once
        manualRangeTop = null;
        manualRangeBottom = null;
        try {
            boolean waiting = false;
            // Off the event dispatch thread, waits in 1 ms sleeps while
            // dataProvider.getSessionStart() exceeds 10000, logging once when the wait starts and
            // once when it ends.
            if (!SwingUtilities.isEventDispatchThread()) {
                while (this.dataProvider.getSessionStart() > 10000L) {
                    if (!waiting) {
                        Log.info("Too many events piled up, waiting for queue to clean");
                        waiting = true;
                    }
                    Thread.sleep(1L);
                }
                if (waiting) {
                    Log.info("Queue cleaned up, continuing...");
                }
            }
            // The build holds the recorder's monitor.
            synchronized (timeSource) {
                newModel = timeSource.buildModel(config, dataProvider.getCurrentTime(), this.settings);
            }
        } catch (DataException e) {
            Log.info("Tree exception " + e + ", OK if during instrument removal");
        }
        if (newModel != null) {
            model = newModel;
        } else {
            Log.info("GlTable created temporary model for " + symbolKey + ", OK if during instrument removal");
            // A one-row fallback model keeps later code working with a non-null model.
            model = new BookSampler(null, symbolKey, config, 1, 1, 1.0, 1.0, this.settings, false);
        }
        // Must run after the model is assigned, because saveZoomState reads model.referenceIndex and model.depthLevels.
        if (zoomStateDirty) {
            saveZoomState();
        }
        synchronized (this.columnPainters) {
            for (int idx = 0; idx < this.columnPainters.size(); idx++) {
                Column painter = this.columnPainters.get(idx);
                if (painter instanceof VwapIndicator) {
                    ((VwapIndicator) painter).refreshResetTimes();
                }
            }
        }
        // Indicator data is realigned to the new model's start and interval.
        updateIndicatorData(model.startTime, model.sampleInterval);
        previousTimestamp = lastTimestamp;
        if (recenterRequested) {
            recenterRequested = false;
        }
        // Only on the first build: the init listener refreshes and the toolbar controls are
        // enabled.
        if (firstBuild) {
            if (initListener != null) {
                initListener.refresh();
            }
            onFirstModelBuilt();
        }
        updateAggregatedOrderCount();
        refresh();
        // A press is cancelled only when model.isTimedOut() holds in live mode. A pending order
        // drag is always ended after a rebuild.
        if (model.isTimedOut() && !isTimeFixed()) {
            mouseController.cancelPress();
        }
        // Any order drag in progress is ended.
        mouseController.finishOrderModify();
        if (advancedColormapDialog != null) {
            advancedColormapDialog.adjustOnRecentering();
        }
        synchronized (this.columnPainters) {
            for (Column painter : this.columnPainters) {
                painter.onActivated();
            }
        }
        // Starts the 500 ms click guard.
        lastUpdateTime = new Date().getTime();
        semaphore.acquire();
    }

    private void resyncAnchor() {
        updateIndicatorData(timestamp, getTimePerPixel());
    }

    /**
     * Keeps the previous indicator storage when the request throws.
     */
    private void updateIndicatorData(long startTime, long timePerPixel) {
        synchronized (customIndicators) {
            PnlIndicatorManager indicatorData = null;
            try {
                indicatorData = this.xAxis.getOrCreateModel(primaryGraphFilter, new ModelRequest(startTime, timePerPixel,
                        getCurrentTime(), getVisibleColumns(), !isTimeFixed(), customIndicators), getCurrentTime());
            } catch (DataException e) {
                Log.info("Tree exception " + e + ", OK if during instrument removal");
            }
            if (indicatorData != null) {
                indicatorStorage = indicatorData;
            }
        }
    }

    private void onFirstModelBuilt() {
        chartPanel.getTradePanel().setControlsEnabled(true);
    }

    private void zoom(double factor, long anchor) {
        zoom(factor, anchor, getExactColumnForTime(anchor));
    }

    /**
     * Rescales the span around an anchor time that keeps its column. Example: a 600 s span on 600
     * px, anchor at column 300 and factor 2 give a 300 s span, and the start becomes anchor − 150
     * s, before the bounds apply.
     */
    private void zoom(double factor, long anchor, long anchorColumn) {
        resetToolbarSelection();
        long now = dataProvider.getCurrentTime();
        // The anchor never lies in the future.
        long anchorTime = Math.min(anchor, now);
        // An anchor column off the heatmap falls back to the middle of the span.
        if (anchorColumn < 0L || anchorColumn >= heatmapWidth) {
            anchorTime = timestamp + this.recenterTimeWidth / 2L;
            anchorColumn = getColumnForTime(anchorTime);
        }
        long oldTimeWidth = this.recenterTimeWidth;
        this.recenterTimeWidth = (long) (this.recenterTimeWidth / factor);
        // The span is limited to the time since the aligned current time, divided by the timeline
        // ratio or by 0.6.
        long maxTimeWidth = (long) ((now - timeSource.alignTime(getCurrentTime())) / (isStaticTimeline() ? timelineRatio : 0.6));
        // If the old span is already above that limit, the span may shrink but not grow.
        if (oldTimeWidth > maxTimeWidth) {
            if (this.recenterTimeWidth > oldTimeWidth) {
                this.recenterTimeWidth = oldTimeWidth;
            }
        } else {
            this.recenterTimeWidth = Math.min(maxTimeWidth, this.recenterTimeWidth);
        }
        clampTimeWidth();
        timestamp = anchorTime - this.recenterTimeWidth * anchorColumn / heatmapWidth;
        clampStartTime();
        notifyTimeRange();
        requestUpdate();
        if (isFollower()) {
            setFree();
        }
        hoverHandler.refresh();
        painter.scheduleHoverUpdate();
        // The new span is saved to settings at once.
        settings.getBookMapGlTableSettings().getRecenterSettings().setTimeWidth(this.recenterTimeWidth);
        SettingsManager.getInstance().saveChartSettings(settings);
        rangeUpdated = true;
        updateCanvasTransform();
        // Only a real zoom marks the zoom state for saving.
        if (factor != 1.0) {
            zoomStateDirty = true;
        }
    }

    /**
     * Needs a built model.
     */
    public void saveZoomState() {
        zoomStateDirty = false;
        zoomHistory.saveZoomState(recenterTimeWidth, timestamp, paused, recenterSettings.getRecenterMode(), model.referenceIndex, model.depthLevels,
                autoBoundDistance);
    }

    private void zoomAroundCurrent(double factor) {
        // Zooms around model column model.currentIndex, and does nothing before the first frame is painted.
        if (chartReady) {
            zoom(factor, model.toTime((long) model.currentIndex));
        }
    }

    public void zoomAtX(int x, double rotation) {
        if (rotation != 0.0 && chartReady) {
            // Each wheel notch scales the width by 1.3. Rotation −1 gives factor 1.3 (zoom in),
            // and +1 gives about 0.77. In fixed mode the anchor is the mouse column, and in live
            // mode it is model column model.currentIndex.
            zoom(Math.pow(1.3, -rotation), isTimeFixed() ? getTimeForIndex(x - heatmapX) : model.toTime((long) model.currentIndex),
                    isTimeFixed() ? x - heatmapX : model.currentIndex);
        }
    }

    /**
     * Changes autoBoundDistance by numRows, kept between 3 and 4000. Example: distance 5 and −4
     * would give 1, so −2 is applied and the distance becomes 3.
     */
    private void changePriceRows(int numRows) {
        lastTimestamp += (long) numRows;
        if (autoBoundDistance + numRows < 3) {
            numRows = 3 - autoBoundDistance;
        } else if (autoBoundDistance + numRows > 4000) {
            numRows = 4000 - autoBoundDistance;
        }
        autoBoundDistance += numRows;
        updateCanvasTransform();
        relayoutAndUpdate();
        settings.getBookMapGlTableSettings().getRecenterSettings().setAutoBoundDisatanceBase(autoBoundDistance);
        SettingsManager.getInstance().saveChartSettings(settings);
        zoomStateDirty = true;
    }

    // Exponential rescale to map mouse deltas to a reasonable price-range change
    private int scaleRowDelta(int delta, int rows) {
        // Example: rows 3 gives factor 1, so one step is one row; rows 103 gives about 2.22, so
        // one step becomes 2. The result is clamped to ±100.
        return (int) Utils.clamp((int) (delta * TimerFactory.powLimited(1.008, rows - 3, Double.valueOf(100.0))), -100.0, 100.0);
    }

    public int getHeatmapWidth() {
        return heatmapWidth;
    }

    public int getHeatmapHeight() {
        return heatmapHeight;
    }

    /**
     * The left end is inclusive and the right end exclusive.
     */
    public boolean isInsideChart(Point point) {
        int x = point.x;
        return heatmapX <= x && x < heatmapX + heatmapWidth;
    }

    /**
     * Positive columns move the start earlier, and rows add pixels to pendingRowOffset. The canvas
     * transform is updated even without movement, so the picture follows at once.
     */
    public void scroll(int columns, int rows) {
        if (chartReady) {
            switch (recenterSettings.getRecenterMode()) {
                case NONE:
                    break;
                default:
                    // Vertical scrolling is only possible without automatic recentering
                    rows = 0;
                    break;
            }
            if (columns != 0 || rows != 0) {
                timestamp -= columns * getTimePerPixel();
                clampStartTime();
                pendingRowOffset += (double) rows;
                zoomStateDirty = true;
                notifyTimeRange();
                requestUpdate();
                if (isFollower()) {
                    setFree();
                }
            }
            updateCanvasTransform();
        }
    }

    private int getRecenterOffset() {
        if (model == null) {
            return 0;
        }
        // Example: 30 px with 200 rows on 600 px gives 10 rows; the cast truncates toward zero.
        return (int) (pendingRowOffset * model.depthLevels / heatmapHeight);
    }

    // Moves and scales the already painted content until the model is rebuilt
    public void updateCanvasTransform() {
        // Must run on the event dispatch thread.
        Utils.checkEdt();
        if (model == null) {
            return;
        }
        double rows = timeScale.depthLevels;
        // Example: 200 painted rows, timeScale.recenterMargin 60 and a distance of 50 give 180 visible rows.
        // yScale = 200/180 ≈ 1.11 stretches the old picture until the rebuild catches up.
        double visibleRows = rows - (timeScale.recenterMargin - autoBoundDistance) * 2L;
        double timeShift = timeScale.startTime - timestamp;
        // Example: a frame painted at 10^9 ns per pixel, viewed at 2×10^9, gives 0.5, which halves
        // the old picture horizontally.
        double xScale = (double) timeScale.sampleInterval / getTimePerPixel();
        double rowShiftPixels = (double) -(getRecenterOffset() + pendingRows) * heatmapHeight / visibleRows;
        // Horizontal shift in pixels between the painted start time timeScale.startTime and the current Z.
        // It is rounded to whole pixels at the current scale.
        int xOffset = (int) Math.round(timeShift / getTimePerPixel());
        double yScale = rows / visibleRows;
        // Centres the stretched rows, moves them by the pending rows and corrects for the header
        // row.
        double yOffset = rowShiftPixels + (visibleRows - rows) / 2.0 * heatmapHeight / visibleRows
                + getRowHeight() * (1.0 - yScale);
        heatmapCanvas.addBar(xOffset, (int) Math.round(yOffset), xScale, yScale);
        // The timeline moves with the same transform.
        double timelineX = ((double) timeScale.timelineX - heatmapX) * xScale + xOffset + heatmapX;
        timeLineLayer.update((int) timelineX);
    }

    private void clampStartTime() {
        long minTime = timeSource.alignTime(getCurrentTime());
        long maxTime = dataProvider.getCurrentTime();
        long timePerPixel = getTimePerPixel();
        // The start is at most 10 percent of the span before now and at least the aligned time.
        // The lower bound is applied last, so it wins when the two conflict. The result then snaps
        // to the pixel grid.
        timestamp = Math.min(timestamp, maxTime - (long) (recenterTimeWidth * 0.1));
        timestamp = Math.max(timestamp, minTime);
        timestamp -= timestamp % timePerPixel;
    }

    private void clampTimeWidth() {
        if (heatmapWidth != 0) {
            // Example: 500 px give bounds of 10^9 ns and 1.8×10^15 ns in live mode. In fixed mode
            // the lower bound is 1 ns per pixel.
            long maxWidth = (long) (3.6E12 * heatmapWidth);
            long minWidth = (long) heatmapWidth * (long) (isTimeFixed() ? 1.0 : 2E06);
            recenterTimeWidth = Math.min(recenterTimeWidth, maxWidth);
            recenterTimeWidth = Math.max(recenterTimeWidth, minWidth);
        }
        long timeSlice = settings.getTimeSlices().getValue();
        if (timeSlice != 0L) {
            // In live mode, a slice shorter than heatmapWidth × 2E06 switches the chart to fixed
            // mode.
            if (!paused && timeSlice < heatmapWidth * 2E06) {
                setFixedMode(!paused, false);
                chartPanel.getTradePanel().setHoveredTime(timeSlice);
                settings.getTimeSlices().setValue(timeSlice);
            }
            if (paused) {
                recenterTimeWidth = timeSlice;
            } else {
                // Example: a 60 s slice with a static ratio of 0.8 gives a 75 s span. In fixed
                // mode the span equals the slice.
                recenterTimeWidth = (long) (timeSlice / (isStaticTimeline() ? timelineRatio : 0.9));
            }
        }
    }

    /**
     * Only a master publishes its range, together with the time slice.
     */
    private void notifyTimeRange() {
        if (isMaster()) {
            dataProvider.setTimeRange(symbolKey, timestamp, timestamp + recenterTimeWidth, settings.getTimeSlices().getValue());
        }
    }

    public String formatPrice(double price) {
        return formatPrice(price, false);
    }

    public String formatPrice(double price, boolean showPrecision) {
        String formatted = "";
        if (!Double.isNaN(price)) {
            // Extra precision formats with a tenth of the tick.
            formatted = dataProvider.formatPrice(symbolKey, price, showPrecision ? timeSource.getTickSize() / 10.0 : timeSource.getTickSize());
        }
        return formatted;
    }

    private long getRemainingTime() {
        // Time left until the current time passes 90 percent of the visible span. It is
        // Long.MAX_VALUE with a static timeline or in fixed mode.
        long remaining = timestamp + (long) ((getEndTime() - timestamp) * 0.9) - dataProvider.getCurrentTime();
        if (isStaticTimeline() || isTimeFixed()) {
            remaining = Long.MAX_VALUE;
        }
        return remaining;
    }

    /**
     * While attached, a new column model is laid out at once.
     */
    void setColumnModel(TableColumnModel columnModel) {
        this.columnModel = columnModel;
        if (isAttached()) {
            layoutColumns();
        }
    }

    /**
     * CN maps to the secondary list, JS and CLN to the primary list, and any other type throws.
     */
    public ManagedItemList getManagedList(ColumnType columnType) {
        switch (columnType) {
            case CN:
                return secondaryNotes;
            case JS:
            case CLN:
                return primaryNotes;
            default:
                throw new IllegalArgumentException("Should never called with incorrect BookMapColumnType");
        }
    }

    public NoteManager getNote(ColumnType columnType, int columnIndex) {
        return getManagedList(columnType).get(columnIndex);
    }

    public void addHeatMapWidthListener(HeatMapWidthListener listener) {
        synchronized (heatMapWidthListeners) {
            heatMapWidthListeners.add(listener);
        }
    }

    public void notifyHeatMapWidthChanged() {
        synchronized (heatMapWidthListeners) {
            for (HeatMapWidthListener listener : heatMapWidthListeners) {
                listener.onHeatMapWidthChanged();
            }
        }
    }

    @Override
    public void onNotesUpdated() {
        glPanel.onNotesUpdated();
    }

    @Override
    public void onParameters(ColumnType... columnTypes) {
        glPanel.onParameters(columnTypes);
    }

    public boolean isMaster() {
        return followMode == ChartToolbar.SyncState.MASTER;
    }

    public boolean isFollower() {
        return followMode == ChartToolbar.SyncState.FOLLOWER;
    }

    public void setFree() {
        followMode = ChartToolbar.SyncState.FREE;
        relayoutAndUpdate();
        chartPanel.getTradePanel().setSyncState(followMode);
    }

    /**
     * A relayout is needed only when leaving follower mode.
     */
    public void setMaster() {
        if (followMode == ChartToolbar.SyncState.FOLLOWER) {
            relayoutAndUpdate();
        }
        followMode = ChartToolbar.SyncState.MASTER;
        chartPanel.getTradePanel().setSyncState(followMode);
    }

    public void setFollower() {
        resetToolbarSelection();
        followMode = ChartToolbar.SyncState.FOLLOWER;
        chartPanel.getTradePanel().setSyncState(followMode);
    }

    public CursorMode getCursorMode() {
        return cursorMode;
    }

    @Override
    public boolean isStaticTimeline() {
        // A follower takes its static timeline setting from its main window when that is available.
        if (isFollower() && dataProvider.getMainWindow() != null) {
            return dataProvider.getMainWindow().isStaticTimeline();
        }
        return settings.getTimeLine().isStaticTimeLine();
    }

    public BookMapRecorder getTimeSource() {
        return timeSource;
    }

    private void updateVolumeBarLine(Point point) {
        if (!isAttached()) {
            return;
        }
        // The volume bar height line shows near the bar zone or during a resize, and only while
        // volume bars are active.
        boolean showVolumeBarLine = isOverTradeZone(point, false) || cursorMode == CursorMode.tradeBarsResize;
        if (!settings.getStudies().getVolumeBars().isActive()) {
            showVolumeBarLine = false;
        }
        volumeLayer.getChart().setBarsHeightLineVisible(showVolumeBarLine);
    }

    /**
     * @return true if point belongs to trade bars zone
     */
    public boolean isOverTradeZone(Point point, boolean nearLineOnly) {
        // Example: bottomOffset 600, row height 20 and bars 80 put the line at y 500. nearLineOnly
        // accepts y from 491 to 509; otherwise y from 491 to 599. In both cases x must lie between
        // heatmapX and heatmapX plus the smaller of the current time column and the width.
        boolean isInRange = point.x >= heatmapX && point.x <= heatmapX + Math.min(getCurrentTimeColumn(), heatmapWidth);
        // Within 10 px of the volume bar height line, measured from bottomOffset − getRowHeight().
        boolean isNearLine = Math.abs(point.y - (bottomOffset - getRowHeight() - volumeLayer.getBarsHeight())) < 10;
        boolean isInZone = point.y > bottomOffset - getRowHeight() - volumeLayer.getBarsHeight() - 10 && point.y < bottomOffset;
        return isInRange && (nearLineOnly ? isNearLine : isInZone);
    }

    void resetToolbarSelection() {
        chartPanel.getTradePanel().redrawChart();
    }

    /**
     * Created once, on first use.
     */
    public ChartSettingsDialog getSettingsDialog() {
        if (settingsDialog == null) {
            settingsDialog = new ChartSettingsDialog(chartPanel, this, dataProvider, settings);
            settingsDialog.setTitle(symbolKey);
            settingsDialog.setName("configuration-dialog");
            settingsDialog.updateSoundsEnabled(soundNotifier.isEnabled());
        }
        return settingsDialog;
    }

    /**
     * Whether any trading is enabled updates the heatmap visibility setting, the dialog and the
     * recorder's freeze state.
     */
    public void setTradingMode(TradingSettings.TradingMode tradingMode) {
        tradingModeEnabled = tradingMode.isAnyTradingEnabled();
        settings.getStudies().getHeatmapPartsVisibility().setTradingEnabled(tradingModeEnabled);
        getSettingsDialog().applyTradingMode(tradingMode);
        updateOrderRefresh();
    }

    /**
     * The recorder stays frozen while needsOrderUpdate holds.
     */
    private void updateOrderRefresh() {
        timeSource.setFrozen(needsOrderUpdate());
    }

    public void setCursorGrabbed(boolean cursorGrabbed) {
        this.cursorGrabbed = cursorGrabbed;
        updateOrderRefresh();
    }

    private void updateCrosshairLink(MouseEvent event) {
        // The crosshair time comes from the pointer's heatmap x.
        long mouseTime = getTimeForIndex(event.getX() - heatmapX);
        int y = event.getY();
        plugins.setArea(CrosshairLink.ChartArea.MAIN, mouseTime, y);
    }

    public boolean isInstrumentActive() {
        return dataProvider.isProviderConnected(symbolKey);
    }

    public boolean isInstrumentLocked() {
        return dataProvider.isProviderEnabled(symbolKey);
    }

    public boolean isWindowMaximized() {
        return windowMaximized;
    }

    public int getHeatmapRowHeight() {
        if (model == null) {
            throw new RuntimeException("bookmap not initialized");
        }
        return heatmapRows.getRowHeight();

    }

    /**
     * The largest order book size the chart holds, in the units shown to the user: the white
     * cut-off the contrast settings fall back to. 0 while there is no data.
     */
    public double getDefaultWhiteCutOff() {
        // Scans the rows up to the current index for the largest size and divides it by the
        // provider divisor. Example: a largest size of 5000 with a divisor of 100 gives 50.
        if (model == null) {
            return 0.0;
        }
        int largest = 0;
        for (int[] row : model.getRowsUpTo(model.currentIndex)) {
            for (int size : row) {
                largest = Math.max(largest, size);
            }
        }
        return largest / dataProvider.getPrice(symbolKey);
    }

    public int getNotesColumnWidth() {
        return notesColumnWidth;
    }

    public boolean isChartReady() {
        return chartReady;
    }

    /**
     * Only PRIMARY indicators are queued, with the tag "a.", and stored. unregisterIndicator
     * queues "r." for any indicator.
     */
    public void registerIndicator(Layer1ApiUserMessageModifyIndicator indicator) {
        if (indicator.graphType == Layer1ApiUserMessageModifyIndicator.GraphType.PRIMARY) {
            synchronized (customIndicators) {
                pendingIndicatorActions.add(new velox.common.MutablePair("a.", indicator));
                customIndicators.put(indicator.fullName, indicator);
            }
        }
    }

    public void unregisterIndicator(Layer1ApiUserMessageModifyIndicator indicator) {
        synchronized (customIndicators) {
            pendingIndicatorActions.add(new velox.common.MutablePair("r.", indicator));
            customIndicators.remove(indicator.fullName);
        }
    }

    /**
     * Creates the indicator's line painter and icon layer, each with its own mouse handler, and
     * stores them by fullName so removeIndicator can find them. A rebuild follows.
     */
    @Override
    protected void addIndicator(Layer1ApiUserMessageModifyIndicator indicator) {
        String fullName = indicator.fullName;
        ObservedPainter painter = new ObservedPainter(getPanelModel().createLineLayer());
        painter.setTolerance(10);
        IndicatorLineStyle style = indicator.indicatorLineStyle;
        painter.setLineWidth(style.mainLineWidth, style.rightLineWidth);
        painter.setLineStyle(style.mainLineStyleMask, style.mainLineStyleMultiplier, style.rightLineStyleMask,
                style.rightLineStyleMultiplier);
        indicatorCaches.put(fullName, painter);
        heatmapCanvas.addLayer(painter.getWrapped(), indicator.graphLayerRenderPriority);
        IndicatorContextMenuListener menuListener = new IndicatorContextMenuListener(painter, contextMenuHost,
                pixelRange, indicator, imageListener, new TooltipProvider(fullName, indicator, timeSource.getTickSize(),
                heatmapCanvas::getHeight), indicator.isEnableSettingsFromConfigPopup, true);
        tooltipProviders.put(fullName, menuListener);
        this.painter.addHandler(menuListener);
        IconApi icons = getPanelModel().createIconLayer();
        icons.setScoreTolerance(5);
        iconLayers.put(fullName, icons);
        heatmapCanvas.addLayer(icons, indicator.iconLayerRanderPriotity);
        SimpleContextMenuListener iconsListener = new SimpleContextMenuListener(contextMenuHost, icons,
                indicator.ownerClassName, indicator.fullName, pixelRange);
        contextMenuListeners.put(fullName, iconsListener);
        this.painter.addHandler(iconsListener);
        needsUpdate = true;
    }

    /**
     * Removes the handlers and layers that addIndicator added; any that are absent are skipped.
     */
    @Override
    protected void removeIndicator(Layer1ApiUserMessageModifyIndicator indicator) {
        String fullName = indicator.fullName;
        painter.removeHandler(tooltipProviders.remove(fullName));
        painter.removeHandler(contextMenuListeners.remove(fullName));
        DataSeries series = indicatorCaches.remove(fullName);
        IconApi icons = iconLayers.remove(fullName);
        if (series != null) {
            heatmapCanvas.removeAndDisposeLayer(((ObservedPainter) series).getWrapped());
            series.setVisible(false);
        }
        if (icons != null) {
            heatmapCanvas.removeAndDisposeLayer(icons);
            icons.setVisible(false);
        }
        needsUpdate = true;
    }

    /**
     * Attaching detaches the drag handler; detaching attaches it, but only in fixed mode.
     */
    public void setChartAttached(boolean attached) {
        if (attached) {
            dragHandler.detach(panel, false);
        } else if (isTimeFixed()) {
            dragHandler.attach(panel);
        }
        this.hovering = attached;
    }

    public boolean isChartAttached() {
        return hovering;
    }

    public DrawingInputHandler getDrawingInputHandler() {
        return drawingInputHandler;
    }

    public boolean isDrawing() {
        return drawingInputHandler.isTextEntry();
    }

    public IntervalSelector getIntervalSelector() {
        return intervalSelector;
    }

    public RangeSelectionTool getRangeSelectionTool() {
        return rangeSelectionTool;
    }

    @Override
    public void showPositionHistory() {
        if (dataProvider instanceof MultiplatformLiveChart) {
            SortedMap map = ((MultiplatformLiveChart) dataProvider).getConnectionStatuses();
            layout.setProviders(map);
        }
    }

    public String getAlias() {
        return symbolKey;
    }

    /**
     * Builds an order click from the mouse event and the trade controls. It then publishes it,
     * stores it as the first click of an OCO/OSO pair, feeds a pending bracket, or escapes when
     * there is no quantity.
     */
    public void sendOrderClick(List<Order> orders, MouseEvent e, SettingsColumn column, ColumnType columnType,
            Point clickPoint, Utils.OrderClickEvent.MouseButton btn, Boolean stop) {
        Utils.OrderClickEvent clickEvent = new Utils.OrderClickEvent();
        clickEvent.alias = CrossTradeManager.getInstance().getLinkedSymbol(chartContext);
        clickEvent.symbol = getSymbol();
        clickEvent.isCtrl = e.isControlDown();
        double price = getPriceAt(clickPoint);
        // An explicit button overrides the event. A middle click with orders uses the first
        // order's effective price.
        if (btn != null) {
            clickEvent.button = btn;
        } else if (SwingUtilities.isLeftMouseButton(e)) {
            clickEvent.button = Utils.OrderClickEvent.MouseButton.LEFT;
        } else if (SwingUtilities.isRightMouseButton(e)) {
            clickEvent.button = Utils.OrderClickEvent.MouseButton.RIGHT;
        } else if (SwingUtilities.isMiddleMouseButton(e)) {
            clickEvent.button = Utils.OrderClickEvent.MouseButton.MIDDLE;
            if (orders.size() != 0) {
                price = orders.get(0).getEffectivePrice();
            }
        }
        clickEvent.price = CrossTradeManager.getInstance().computeOrderPrice(chartContext, price, glPanel.getTradeControlAccount(), model.bestPrices.firsts[model.currentIndex], model.bestPrices.seconds[model.currentIndex],
                getRowAt(clickPoint), e, null);
        clickEvent.quantity = glPanel.getTradeControlQuantity();
        String order = String.format("Pressed %s at %s",
                clickEvent.button == Utils.OrderClickEvent.MouseButton.MIDDLE ? "CANCEL"
                : clickEvent.button == Utils.OrderClickEvent.MouseButton.LEFT ? "BUY" : "SELL",
                formatPrice(clickEvent.price));
        OrderType orderType = glPanel.getTradeControlOrderType();
        // The stop flag comes from the argument, or from Shift when the argument is null.
        boolean isStop = ObjectUtils.firstNonNull(stop, e.isShiftDown());
        if (orderType != null) {
            assert !isStop || orderType == OrderType.MKT || orderType == OrderType.LMT;
            // A stop becomes STP for a market order type and STP_LMT otherwise; a non-stop is
            // always LMT.
            clickEvent.orderType = isStop ? orderType == OrderType.MKT ? OrderType.STP : OrderType.STP_LMT
                    : OrderType.LMT;
            clickEvent.stopOrderOffset = glPanel.getTradeControlLimitPrice();
        }
        clickEvent.duration = isStop ? glPanel.getTradeControlExpiry() : glPanel.getTradeControlDuration();
        clickEvent.isBracket = glPanel.isTradeControlAutoSend();
        clickEvent.profitOffset = glPanel.getTradeControlTicks();
        clickEvent.lossOffset = glPanel.getTradeControlOffset();
        // Profit or loss offsets send the size to the stop loss trailing step; otherwise it goes
        // to the trailing step.
        boolean isStopLossTrailing = clickEvent.profitOffset > 0 || clickEvent.lossOffset > 0;
        if (isStopLossTrailing) {
            clickEvent.stopLossTrailingStep = glPanel.getTradeControlSize();
        } else {
            clickEvent.trailingStep = glPanel.getTradeControlSize();
        }
        if (clickEvent.isCtrl) {
            order = order + " all";
        }
        Log.debug(order);
        clickEvent.isTradingEnabled = isTradingEnabled(columnType == ColumnType.HEATMAP, columnType.isDom());
        // The quantity is zeroed when trading is off for this column type or the quantity is not
        // positive.
        if (!clickEvent.isTradingEnabled || clickEvent.quantity <= 0) {
            clickEvent.quantity = 0;
        }
        // A cancel click does not need a quantity
        if (clickEvent.quantity == 0 && (!clickEvent.isTradingEnabled
                || clickEvent.button != Utils.OrderClickEvent.MouseButton.MIDDLE)) {
            // A zero quantity escapes, unless it is a cancel click with trading enabled.
            Utils.handleEscape(chartContext, columnType.isDom());
            return;
        } else if ((glPanel.isTradeControlReduceOnly() || glPanel.isTradeControlConfirm()) && clickEvent.button != Utils.OrderClickEvent.MouseButton.MIDDLE) {
            // OCO / OSO orders are built from two clicks
            OrderClickStore ocs = OrderClickStore.getInstance();
            if (ocs.hasEvent(symbolKey)) {
                // Second click: the stored first click takes this one as its order, this one takes
                // the first click's quantity, and the first click is published.
                Utils.OrderClickEvent firstClickEvent = ocs.getEvent(symbolKey);
                firstClickEvent.order = clickEvent;
                clickEvent.quantity = firstClickEvent.quantity;
                ocs.reset(symbolKey);
                EventBusProvider.getBus().publish(firstClickEvent);
            } else {
                // First click: stored together with the OCO and OSO flags from the controls.
                ocs.reset(symbolKey);
                clickEvent.isOco = glPanel.isTradeControlReduceOnly();
                clickEvent.isOso = glPanel.isTradeControlConfirm();
                ocs.setEvent(symbolKey, clickEvent);
                // First click of a pair: it is stored with its level rounded to whole rows of
                // model.tickSize, so the pending row can be shown.
                ocs.setCounter(symbolKey, (int) Math.round(clickEvent.price / model.tickSize));
            }
        } else if (isBracketPending() && clickEvent.button != Utils.OrderClickEvent.MouseButton.MIDDLE) {
            BracketOrderRegistry registry = BracketOrderRegistry.getInstance();
            registry.setPrice(symbolKey, clickEvent.price);
            // Once both bracket prices are set, a bracket event is published.
            if (registry.isBracketComplete(symbolKey)) {
                Utils.OrderClickEvent bracketEvent = new Utils.OrderClickEvent();
                bracketEvent.isMarketAndBracketsForTradeStation = true;
                bracketEvent.alias = symbolKey;
                EventBusProvider.getBus().publish(bracketEvent);
            }
        } else {
            EventBusProvider.getBus().publish(clickEvent);
        }
    }

    private boolean isBracketPending() {
        return glPanel.isTradeControlAutoSend() && BracketOrderRegistry.getInstance().isOrderActive(symbolKey);
    }

    /**
     * After confirmation, opens the size popup for the orders' total remaining size. Increases are
     * allowed when any order permits them.
     */
    public void showOrderSizePopup(MouseEvent event, List<Order> orders) {
        if (Utils.confirmOrderModification(chartPanel, orders)) {
            int[] orderIds = orders.stream().mapToInt(order -> order.getOrderId()).toArray();
            int totalSize = orders.stream().mapToInt(order -> order.getRemaining()).sum();
            boolean anyMatch = orders.stream().anyMatch(order -> !order.isDoNotIncrease());
            int lotSize = 1;
            // Lot size is 1 unless the instrument info carries one.
            if ((Object) chartContext.instrumentInfo instanceof LotSizeInfo) {
                lotSize = ((LotSizeInfo) (Object) chartContext.instrumentInfo).unitsPerLot;
            }
            int columnIndex = columnModel.getColumnIndexAtX(event.getX());
            ColumnType columnType = ColumnType
                    .valueOf(((SettingsColumn) columnModel.getColumn(columnIndex)).getSettings().getType());
            orderSizePopup.show(getPanel(), event.getX(), event.getY(), orderIds, totalSize, lotSize, anyMatch,
                    new OrderSizePopup.Callback() {
                        @Override
                        public void onSizeSelected(int[] ids, int size) {
                            dataProvider.setLevels(CrossTradeManager.getInstance().getLinkedSymbol(chartContext), ids, size);
                        }

                        @Override
                        public void onCancel() {
                            if (cursorMode == CursorMode.tradingClick) {
                                mouseController.cancelPress();
                            }
                        }
                    }, dataProvider.getPrice(symbolKey), columnType.isDom());
        }
    }

    /**
     * Moves orders to the row under the pointer when that price differs from the lowest order's
     * effective price by more than half a tick. With all, every order moves after confirmation;
     * otherwise only the lowest order moves.
     */
    public void moveOrders(MouseEvent event, boolean all, List<Order> orders) {
        Order order = Utils.pickLowestOrder(orders);
        double price = getPriceForRow(getRowAt(event.getPoint()));
        if (Math.abs(price - order.getEffectivePrice()) / model.tickSize > 0.5) {
            double newPrice = CrossTradeManager.getInstance().computeOrderPrice(chartContext, price, glPanel.getTradeControlAccount(), model.bestPrices.firsts[model.currentIndex], model.bestPrices.seconds[model.currentIndex],
                    getRowAt(event.getPoint()), null, order);
            if (all) {
                if (Utils.confirmOrderModification(chartPanel, orders)) {
                    orders.forEach(item -> dataProvider.setLevelPrice(CrossTradeManager.getInstance().getLinkedSymbol(chartContext), item.getOrderId(), newPrice));
                }
            } else {
                dataProvider.setLevelPrice(CrossTradeManager.getInstance().getLinkedSymbol(chartContext), order.getOrderId(), newPrice);
            }
        }
    }

    public JFrame getFrame() {
        return chartPanel.getFrame();
    }

    /**
     * Reloads the VWAP panel when the studies dialog exists.
     */
    public void openVwapModule() {
        StudiesDialog registry = contextMenuHost.getStudiesDialog();
        if (registry != null) {
            registry.findItem(VwapPanel.class).reload();

        }
    }
}
