/*
 * Runs a step-by-step guide of help bubbles, each identified by an integer id from 0 to 15 and
 * built from static tables of body text, HTML title, HTML link and an ordered list of screen
 * placements. Callers ask for a step with an anchor component; the request becomes a CalloutHolder
 * that is queued in pendingCallouts. showNextPending later promotes one ready holder into the
 * single activeCallout slot and runs it. The holder's CalloutWindow is a transparent always-on-top
 * window that tries its placements in order until one fits the screen, then paints a rounded
 * bubble whose arrow points at the anchor. Finished ids are appended to shownIds and persisted
 * through the help settings so they are not offered again; the NEXT, SKIP/close and PREV buttons
 * advance, disable or step back through this shared static state.
 */
package velox.bookmap;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Desktop;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.Arc2D;
import java.awt.geom.Area;
import java.awt.geom.Path2D;
import java.awt.geom.RoundRectangle2D;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextPane;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TableColumnModelListener;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

import velox.api.layer1.common.Log;
import velox.common.Utils;

public class CalloutManager {
    /**
     * Read from a classpath image in the static initializer; an IOException is rethrown unchecked,
     * so if the image cannot be read the class fails to initialize and no callout can be shown.
     */
    private static final ImageIcon closeIcon;
    /**
     * Plain body text per id. Its size also drives the window buttons and index label: the id
     * equal to size minus one gets a CLOSE button, and the "n of m" totals are derived from it.
     */
    private static final Map<Integer, String> bodyTexts = new HashMap<>();
    /**
     * HTML with an h1 heading per id, rendered by the title pane through an HTML editor kit.
     */
    private static final Map<Integer, String> titles = new HashMap<>();
    /**
     * HTML anchor per id shown in the link pane; activating any of them opens the same fixed
     * address with the id as fragment, so the href inside these strings is not what is followed.
     */
    private static final Map<Integer, String> linkTexts = new HashMap<>();
    /**
     * Ordered candidate placements per id; placeCallout and the peak and cursor tracking try them
     * first to last and stop at the first whose place returns true. The first entry is also what
     * CalloutWindow.getPlacement reports before any placement has been set.
     */
    private static final Map<Integer, List<CalloutPlacement>> placements = new HashMap<>();
    /**
     * Holders waiting to be shown, keyed by id, so at most one request per id waits; a newer
     * request for the same id replaces the older one and closes its window.
     */
    private static final Map<Integer, CalloutHolder> pendingCallouts = new HashMap<>();
    /**
     * Ids whose step the user has completed, loaded from settings at startup and appended by
     * recordShown. Order matters: PREV removes the last element to make the most recent step
     * eligible again.
     */
    private static final List<Integer> shownIds = new ArrayList<>();
    /**
     * The one holder currently shown or being shown; while non-null, showNextPending and isReady
     * promote nothing else.
     */
    private static CalloutHolder activeCallout;
    /**
     * Master switch checked by the show methods, isReady, highlightPeak and onCursorMove;
     * setEnabledFlag persists it inverted as the help settings' disabled flag.
     */
    private static boolean enabled;
    /**
     * Position of the largest volume dot reported by highlightPeak, in pane coordinates; id 6 is
     * only ready once this is non-null, and PREV resets it.
     */
    private static Point lastPeak;
    /**
     * Receives clearSubscriptions from restart and from PREV when not in toolbar mode, so setHost
     * must have been called before either runs in that mode.
     */
    private static BookmapApi host;
    /**
     * Returns the very Point it is given, so placement uses the computed anchor location
     * unchanged.
     */
    private static final PointTransform identityTransform;
    static {
        try {
            closeIcon = new ImageIcon(ImageIO.read(CalloutManager.class.getResourceAsStream("/resources/icons/buttons/closeIcon.png")));
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
        // Seeds the in-memory list from the persisted one so steps completed in earlier sessions
        // are skipped by the show methods.
        shownIds.addAll(SettingsManager.getInstance().getGeneralSettings().getHelpSettings().getCalloutsAlreadyShown());
        // Both conditions are required: the edition must offer callouts and the user must not have
        // disabled the guide.
        enabled = AppVersion.calloutsAvailable && !SettingsManager.getInstance().getGeneralSettings().getHelpSettings().isDisabled();
        // Body texts for every id from 0 to 15; keep these keys in step with titles, linkTexts and
        // placements, because CalloutHolder reads all four tables by the same id without checks.
        bodyTexts.put(0, "The getting started guide will provide you with information on few basic features" +
                " of Orderscope. For more detailed information you can use Orderscope wiki, or simply send us an " +
                "email to support@orderscope.example" + "\n\nYou can run this getting started guide whenever you want " +
                "from the Help menu.");
        bodyTexts.put(1, "Choose one of 3 run modes:\n" + "  - Replay recoded data files for debriefing; \n" + "  - " +
                "Run Orderscope with real time data and simulated trading; \n" + "  - Run " +
                "Orderscope with real time data and real trading.\n" + "\n" + "Tick Record Live Data and Record Order " +
                "to record your live session information.");
        bodyTexts.put(2, "Orderscope supports parallel connectivity to Futures, Equities and Digital Currencies markets through various different data sources and platforms or APIs. \n" + "\n" + "Through the Connections menu you can configure your active data connections.. ");
        bodyTexts.put(3, "Once you configured your active connections click the + sign to subscribe to an instrument. You can subscribe to instruments from various data sources in parallel. Double click an instrument to detach it from the main window. \n ");
        bodyTexts.put(4, "At the core of Orderscope is the market depth visualization. Orderscope displays the continuous state of liquidity at different price levels using colored (or gray scale) heatmap. The different colors or gray shade of the price level indicate the relative size of the pending orders resting at each level. This visualization allows quick understanding of the real liquidity state of the Book. \n ");
        bodyTexts.put(5, "Best bid and ask lines representing the current highest buying bid and lowest sell offer for the relevant instrument. The difference between the bid and offer is the current spread.\n ");
        bodyTexts.put(6, "The volume dots illustrate the relative size of traded volume at any given time. The volume dots color split represents the aggressor side of the trades allowing users to easily observe more buying or selling pressure for every single dot. Configure dots filtering rules and clustering methods on the studies panel (or by right clicking any dot).\n ");
        bodyTexts.put(7, "Market depth visualization is at the core of Orderscope capabilities. Orderscope provides you with full control over the display of the market depth heat map through various contrast settings. You can define size filtering thresholds, smoothing methods and levels as well as contrast and brightness.\n" + "\n" + "For quick contrast adjustment use the contrast slider. For more advanced settings right click on the heatmap or click the contrast icon for the full configuration panel.\n ");
        bodyTexts.put(8, "Orderscope provides various unique studies to help you analyze the activity in the market. Available studies include Iceberg Detector, Large Lot Tracker, Imbalance Indicators, Volume Dots and more.\n" + "\n" + "To control the different available configurations for each study open the studies panel and select the relevant study you want to configure. \n ");
        bodyTexts.put(9, "Orderscope allows you to sync multiple charts where one chart is considered as a master chart with which all subordinates charts are synched. When synching charts make sure that all charts are aligned and use the same range and columns width. Any change you make in the master chart will automatically apply to all synched charts. \n ");
        bodyTexts.put(10, "Use the drawing menu to apply various types of drawings onto the Orderscope chart, like trend lines, vertical lines and text boxes.\n" + "\n" + "Drawing allows you to augment the data on the chart with your own analysis and ideas and helps you find better trading opportunities.\n ");
        bodyTexts.put(11, "Click the visible elements menu to quickly configure what to include in your Orderscope chart.\n" + "\n" + "All chart elements can be shown or hidden, including bid and ask lines," + " volume dots, orders, candlesticks and even the heat map itself. " + "Quickly adjust your chart to your needs.\n ");
        bodyTexts.put(12, "Orderscope provides various column types such as DOM," + " time and sale, volume, trade and quote counters. Add any columns you like by right clicking on any column and select your desired column type. \n" + "\n" + "Most columns can display the information based on session duration or visible chart range. ");
        bodyTexts.put(13, "Click the panel arrow to display or hide the bottom widget and indicator panel.\n" + "\n" + "The widget panel includes indications such a Cumulative Volume Delta for both buyers and sellers, P&L and position.");
        bodyTexts.put(14, "Orderscope allows you to place trades quickly and with ease with one-click directly from the chart. You can also trade with a more traditional DOM column. To enable and configure various trading elements, simply click the lock icon to open the trading column. Use the column to configure trading method (from chart or DOM or both), trade size, order types, bracket orders and more.\n " + "\n" + " ");
        bodyTexts.put(15, "Easily adjust the vertical scaling of the chart by left clicking and hold over the price ladder and sliding upwards or downwards to adjust your chart view. The same can be done on the time axis for horizontal chart range.\n ");
        // Link HTML per id, read by the CalloutHolder constructor into the link pane.
        linkTexts.put(0, "");
        linkTexts.put(1, "<html><a href=\"\"><font color=\"#FFFFFF\">Click here to learn more</font></a></html>");
        linkTexts.put(2, "<html><a href=\"\"><font color=\"#FFFFFF\">Click here to learn more</font></a></html>");
        linkTexts.put(3, "<html><a href=\"\"><font color=\"#FFFFFF\">Click here to learn more</font></a></html>");
        linkTexts.put(4, "<html><a href=\"\"><font color=\"#FFFFFF\">Click here to learn more</font></a></html>");
        linkTexts.put(5, "<html><a href=\"\"><font color=\"#FFFFFF\">Click here to learn more</font></a></html>");
        linkTexts.put(6, "<html><a href=\"\"><font color=\"#FFFFFF\">Click here to learn more</font></a></html>");
        linkTexts.put(7, "<html><a href=\"\"><font color=\"#FFFFFF\">Click here to learn more</font></a></html>");
        linkTexts.put(8, "<html><a href=\"\"><font color=\"#FFFFFF\">Click here to learn more</font></a></html>");
        linkTexts.put(9, "<html><a href=\"\"><font color=\"#FFFFFF\">Click here to learn more</font></a></html>");
        linkTexts.put(10, "<html><a href=\"\"><font color=\"#FFFFFF\">Click here to learn more</font></a></html>");
        linkTexts.put(11, "<html><a href=\"\"><font color=\"#FFFFFF\">Click here to learn more</font></a></html>");
        linkTexts.put(12, "<html><a href=\"\"><font color=\"#FFFFFF\">Click here to learn more</font></a></html>");
        linkTexts.put(13, "<html><a href=\"\"><font color=\"#FFFFFF\">Click here to learn more</font></a></html>");
        linkTexts.put(14, "<html><a href=\"\"><font color=\"#FFFFFF\">Click here to learn more</font></a></html>");
        linkTexts.put(15, "<html><a href=\"\"><font color=\"#FFFFFF\">Click here to learn more</font></a></html>");
        // Titles per id; paintCallout treats text containing h1 as a title when it is drawn.
        titles.put(0, "<html><h1>Welcome to Orderscope</h1></html>");
        titles.put(1, "<html><h1>Orderscope Run Modes</h1></html>");
        titles.put(2, "<html><h1>Multiple Data Connectivity Options</h1></html>");
        titles.put(3, "<html><h1>Instrument Subscription</h1></html>");
        titles.put(4, "<html><h1>Orderscope Chart - Heatmap</h1></html>");
        titles.put(5, "<html><h1>BBO Lines</h1></html>");
        titles.put(6, "<html><h1>Volume Dots</h1></html>");
        titles.put(7, "<html><h1>Contrast Configuration</h1></html>");
        titles.put(8, "<html><h1>Studies</h1></html>");
        titles.put(9, "<html><h1>Chart Synchronization</h1></html>");
        titles.put(10, "<html><h1>Drawing Tools</h1></html>");
        titles.put(11, "<html><h1>Visible Elements</h1></html>");
        titles.put(12, "<html><h1>Columns</h1></html>");
        titles.put(13, "<html><h1>Widget Pane and Indicator Panel?</h1></html>");
        titles.put(14, "<html><h1>Trading</h1></html>");
        titles.put(15, "<html><h1>Vertical Scaling</h1></html>");
        // Id 0 is only centered; ids 1, 12 and 15 sit beside the anchor; the rest try the four
        // corners. Ids 5 and 6 end with WINDOWCENTER, whose place always returns true, so those
        // two always land somewhere; for the others, if no corner fits, the window keeps its
        // previous location.
        placements.put(0, Arrays.asList(CalloutPlacement.WINDOWCENTER));
        placements.put(1, Arrays.asList(CalloutPlacement.LEFT, CalloutPlacement.RIGHT));
        placements.put(2, Arrays.asList(CalloutPlacement.BOT_LEFT, CalloutPlacement.TOP_LEFT, CalloutPlacement.TOP_RIGHT, CalloutPlacement.BOT_RIGHT));
        placements.put(3, Arrays.asList(CalloutPlacement.BOT_LEFT, CalloutPlacement.TOP_LEFT, CalloutPlacement.TOP_RIGHT, CalloutPlacement.BOT_RIGHT));
        placements.put(4, Arrays.asList(CalloutPlacement.BOT_LEFT, CalloutPlacement.TOP_LEFT, CalloutPlacement.TOP_RIGHT, CalloutPlacement.BOT_RIGHT));
        placements.put(5, Arrays.asList(CalloutPlacement.BOT_LEFT, CalloutPlacement.TOP_LEFT, CalloutPlacement.TOP_RIGHT, CalloutPlacement.BOT_RIGHT, CalloutPlacement.WINDOWCENTER));
        placements.put(6, Arrays.asList(CalloutPlacement.BOT_LEFT, CalloutPlacement.TOP_LEFT, CalloutPlacement.TOP_RIGHT, CalloutPlacement.BOT_RIGHT, CalloutPlacement.WINDOWCENTER));
        placements.put(7, Arrays.asList(CalloutPlacement.BOT_LEFT, CalloutPlacement.TOP_LEFT, CalloutPlacement.TOP_RIGHT, CalloutPlacement.BOT_RIGHT));
        placements.put(8, Arrays.asList(CalloutPlacement.BOT_LEFT, CalloutPlacement.TOP_LEFT, CalloutPlacement.TOP_RIGHT, CalloutPlacement.BOT_RIGHT));
        placements.put(9, Arrays.asList(CalloutPlacement.BOT_LEFT, CalloutPlacement.TOP_LEFT, CalloutPlacement.TOP_RIGHT, CalloutPlacement.BOT_RIGHT));
        placements.put(10, Arrays.asList(CalloutPlacement.BOT_LEFT, CalloutPlacement.TOP_LEFT, CalloutPlacement.TOP_RIGHT, CalloutPlacement.BOT_RIGHT));
        placements.put(11, Arrays.asList(CalloutPlacement.BOT_LEFT, CalloutPlacement.TOP_LEFT, CalloutPlacement.TOP_RIGHT, CalloutPlacement.BOT_RIGHT));
        placements.put(12, Arrays.asList(CalloutPlacement.LEFT, CalloutPlacement.RIGHT));
        placements.put(13, Arrays.asList(CalloutPlacement.BOT_LEFT, CalloutPlacement.TOP_LEFT, CalloutPlacement.TOP_RIGHT, CalloutPlacement.BOT_RIGHT));
        placements.put(14, Arrays.asList(CalloutPlacement.BOT_LEFT, CalloutPlacement.TOP_LEFT, CalloutPlacement.TOP_RIGHT, CalloutPlacement.BOT_RIGHT));
        placements.put(15, Arrays.asList(CalloutPlacement.LEFT, CalloutPlacement.RIGHT));
        // Shared by every holder that needs no coordinate change; it does not copy the point.
        identityTransform = new PointTransform() {
            @Override
            public Point transform(Point point) {
                return point;
            }
        };
    }
    /**
     * Whether the guide's callouts are shown at all: available in this edition and not disabled in
     * the help settings.
     */
    public static boolean isEnabled() {
        return enabled;
    }

    /**
     * Convenience form with no column. Ids 4, 12 and 15 cast the anchor to JTable, and id 4 also
     * reads the column's width in its transform, so id 4 needs showColumnCallout with a non-null
     * column.
     */
    public static void showCallout(int id, JComponent anchor) {
        showColumnCallout(id, anchor, null);
    }
    public static void showColumnCallout(int id, JComponent anchor, SettingsColumn column) {
        // Requests for ids already in shownIds, or while the guide is disabled, are dropped here
        // rather than queued.
        if (!shownIds.contains(id) && enabled) {
            // Closes the visible window of the same id before its replacement is built;
            // activateCallout then decides whether the new holder takes over immediately.
            if (activeCallout != null && activeCallout.getId() == id) {
                activeCallout.window.close();
            }
            PointTransform pointTransform = identityTransform;
            // For table-column steps the anchor must be a JTable whose columns are all
            // SettingsColumn instances, since each visited column is cast.
            if (isTableColumnCallout(id)) {
                // Moves the point from the table origin into the heatmap or the column next to it
                pointTransform = new PointTransform() {
                    @Override
                    public Point transform(Point pointInTable) {
                        TableColumnModel columnModel = ((JTable) anchor).getColumnModel();
                        SettingsColumn heatmap = null;
                        int xShift = 0;
                        Enumeration<TableColumn> columns = columnModel.getColumns();
                        // Ids 4 and 15 add up the widths of the columns left of the first heatmap
                        // column. Afterwards heatmap holds that column, or the last column if no
                        // heatmap column exists. Example: widths DOM 80, heatmap 300 give xShift
                        // 80.
                        if (id == 4 || id == 15) {
                            while (columns.hasMoreElements()) {
                                heatmap = (SettingsColumn) columns.nextElement();
                                if (heatmap.getColumnType() == ColumnType.HEATMAP) {
                                    break;
                                }
                                xShift += heatmap.getWidth();
                            }
                        } else if (id == 12) {
                            while (columns.hasMoreElements()) {
                                heatmap = (SettingsColumn) columns.nextElement();
                                if (heatmap.getColumnType() != ColumnType.HEATMAP) {
                                    break;
                                }
                                xShift += heatmap.getWidth();
                            }
                        }
                        // Edits the passed point in place; placeCallout hands over a fresh point
                        // from getLocationOnScreen, so nothing else sees the change.
                        pointInTable.x += xShift;
                        // Skips the header so y starts at the first row.
                        pointInTable.y += ((JTable) anchor).getTableHeader().getHeight();
                        // All three ids land halfway down the preferred viewport height.
                        // Horizontally, id 4 uses half of the given column's width, id 12 half of
                        // the found column, and id 15 sits 20 px inside the heatmap's right edge.
                        // Example for id 15: table at (100,200), header 25, viewport height 400,
                        // heatmap offset 80 and width 300 give (460,425).
                        if (id == 4) {
                            pointInTable.x += column.getWidth() / 2;
                            pointInTable.y += ((JTable) anchor).getPreferredScrollableViewportSize().height / 2;
                        } else if (id == 12) {
                            pointInTable.x += heatmap.getWidth() / 2;
                            pointInTable.y += ((JTable) anchor).getPreferredScrollableViewportSize().height / 2;
                        } else if (id == 15) {
                            pointInTable.x += heatmap.getWidth() - 20;
                            pointInTable.y += ((JTable) anchor).getPreferredScrollableViewportSize().height / 2;
                        }
                        return pointInTable;
                    }
                };
            }
            // Resolves the anchor's top-level window on every call, so it follows re-parenting and
            // returns null while the anchor is in no window.
            CalloutHolder holder = new CalloutHolder(id, anchor, () -> {
                return (Window) anchor.getTopLevelAncestor();
            }, true, pointTransform) {
                @Override
                public void run() {
                    // dismissed must be cleared first because CalloutWindow.setVisible ignores
                    // every call while it is true, and the holder constructor sets it true.
                    window.dismissed = false;
                    window.setVisible(true);
                    window.setVisible(false);
                    window.setVisible(true);
                    // Positioning runs after the window is visible; positionCallout does nothing
                    // if the anchor is not on screen.
                    positionCallout(anchor, windowSupplier.get(), window, id);
                    // The welcome step turns on the owner's glass pane, which needs the owner to
                    // be a JDialog; NEXT and skip turn it off again.
                    if (id == 0) {
                        ((JDialog) window.getOwnerWindow()).getGlassPane().setVisible(true);
                    }
                }
            };
            // If the anchor is not yet in a window, isReady would reject most ids, so a one-shot
            // listener retries promotion when the anchor gains an ancestor and then removes
            // itself.
            if (anchor.getTopLevelAncestor() == null) {
                anchor.addAncestorListener(new AncestorListener() {
                    @Override
                    public void ancestorRemoved(AncestorEvent event) {
                    }

                    @Override
                    public void ancestorMoved(AncestorEvent event) {
                    }

                    @Override
                    public void ancestorAdded(AncestorEvent event) {
                        anchor.removeAncestorListener(this);
                        showNextPending();
                    }
                });
            }
            activateCallout(holder, anchor);
        }
    }
    /**
     * Same id set as CalloutHolder.isTableColumnCallout; these ids use the column-aware transform
     * and skip the anchor-centre shift in placeCallout.
     */
    private static boolean isTableColumnCallout(int id) {
        return id == 4 || id == 12 || id == 15;
    }
    /**
     * Synchronized on the class, the same lock as clearAll.
     */
    private synchronized static void activateCallout(CalloutHolder holder, JComponent anchor) {
        // replace stores the holder only if this id already waits, and the displaced holder's
        // window is closed.
        CalloutHolder oldHolder = pendingCallouts.replace(holder.getId(), holder);
        if (oldHolder != null) {
            oldHolder.window.close();
        }
        // A step already on screen for this id is swapped at once: the old holder's listeners and
        // window go, and the new holder runs without waiting for showNextPending.
        if (activeCallout != null && activeCallout.getId() == holder.getId()) {
            activeCallout.detachListeners();
            activeCallout.window.close();
            activeCallout = holder;
            activeCallout.run();
        } else {
            CalloutHolder prevHolder = pendingCallouts.put(holder.getId(), holder);
            if (prevHolder != null && prevHolder != holder) {
                prevHolder.window.close();
            }
            showNextPending();
        }
    }
    /**
     * Anchors a step to a single table column. It passes false for shouldReposition, so the
     * component listeners show and hide it but do not move it, and it overrides toScreenPoint for
     * the peak and cursor tracking.
     */
    public static void showTableCallout(int id, JTable table, SettingsColumn column) {
        if (!shownIds.contains(id) && enabled) {
            if (activeCallout != null && activeCallout.getId() == id) {
                activeCallout.window.close();
            }
            activateCallout(new CalloutHolder(id, table, () -> {
                return (Window) table.getTopLevelAncestor();
            }, false, identityTransform) {
                @Override
                public void run() {
                    window.dismissed = false;
                    window.setVisible(true);
                    window.setVisible(false);
                    window.setVisible(true);
                    // Positions against the table's current top-level window rather than through
                    // windowSupplier, though both resolve the same window.
                    positionCallout(anchor, (Window) anchor.getTopLevelAncestor(), window, id);
                }
                @Override
                public Point toScreenPoint(int x, int y) {
                    Point point = anchor.getLocationOnScreen();
                    point.x += x;
                    point.y += y;
                    Enumeration<TableColumn> columns = table.getColumnModel().getColumns();
                    int xShift = 0;
                    while (columns.hasMoreElements()) {
                        TableColumn tableColumn = columns.nextElement();
                        if (tableColumn == column) {
                            break;
                        }
                        xShift += tableColumn.getWidth();
                    }
                    point.x += xShift;
                    point.y += column.getHeader().getHeight();
                    return point;
                }
            }, table);
        }
    }
    public static void showNextPending() {
        // Without callout support nothing is scheduled at all, even after enable or restart.
        if (!AppVersion.calloutsAvailable) {
            return;
        }
        // State is read when the scheduled task runs, not when it is requested; several calls may
        // schedule several tasks, but the activeCallout check lets only the first one promote a
        // holder.
        Utils.runOnEdtDelayed(() -> {
            if (activeCallout == null) {
                CalloutHolder holderToShow = null;
                // Picks the first ready holder in HashMap iteration order, which is not the order
                // in which the requests were made.
                for (CalloutHolder holder : pendingCallouts.values()) {
                    if (isReady(holder)) {
                        holderToShow = holder;
                        break;
                    }
                }
                if (holderToShow != null) {
                    pendingCallouts.remove(holderToShow.getId());
                    activeCallout = holderToShow;
                    activeCallout.run();
                }
            }
        }, 600L);
    }
    /**
     * Also rechecks enabled and activeCallout, so a holder is never promoted while the guide is
     * off or another step is active.
     */
    private static boolean isReady(CalloutHolder holder) {
        if (!enabled || activeCallout != null || holder == null) {
            return false;
        }
        // The welcome step is centered and needs no anchor; id 6 waits for a dot peak; every other
        // id waits until its anchor is showing on screen.
        switch (holder.getId()) {
            case 0:
                return true;
            case 6:
                return CalloutManager.lastPeak != null;
            default:
                return holder.anchor.isShowing();
        }
    }
    private static void positionCallout(JComponent anchor, Window wnd, CalloutWindow calloutWnd, int id) {
        // getLocationOnScreen throws IllegalComponentStateException for a component that is not
        // showing, so placement is skipped until the anchor is visible.
        if (anchor.isShowing()) {
            placeCallout(calloutWnd, anchor, wnd, id);
        }
    }
    public static void placeCallout(CalloutWindow calloutWnd, JComponent anchor, Window wnd, int id) {
        // Tries placements in list order and stops at the first that fits; if none fits, the
        // window keeps its earlier location and placement.
        List<CalloutPlacement> placements = calloutWnd.getPlacements();
        for (CalloutPlacement placement : placements) {
            // Recomputed for each placement because the branches below change it.
            Point location = anchor.getLocationOnScreen();
            // LEFT and RIGHT aim at the anchor's mid height plus half the callout height;
            // placeLeft and placeRight then subtract the full callout height, which centers the
            // callout on the anchor. Example: anchor y 100, height 40, callout height 200 give aim
            // y 220 and top 20, so both centers sit at 120.
            if (placement == CalloutPlacement.LEFT || placement == CalloutPlacement.RIGHT) {
                int height = anchor.getHeight();
                int calloutHeight = calloutWnd.getHeight();
                location = new Point(anchor.getLocationOnScreen().x, anchor.getLocationOnScreen().y + height / 2 + calloutHeight / 2);
            } else if (placement == CalloutPlacement.BOT_LEFT || placement == CalloutPlacement.BOT_RIGHT || placement == CalloutPlacement.TOP_LEFT || placement == CalloutPlacement.TOP_RIGHT) {
                // Corner placements aim at the anchor's centre, except table-column steps, which
                // keep the table origin for their transform.
                if (!isTableColumnCallout(id)) {
                    location.x += anchor.getWidth() / 2;
                    location.y += anchor.getHeight() / 2;
                }
            }
            // For ids 12 and 15, whose lists are LEFT and RIGHT, the transform is applied on top
            // of the vertical centering offset computed above.
            if (isTableColumnCallout(id)) {
                location = calloutWnd.pointTransform.transform(location);
            }
            if (placement.place(calloutWnd, location.x, location.y)) {
                break;
            }
        }
    }
    /**
     * Candidate puts the callout's top-right corner at (x, y); the window is moved only when
     * TooltipManager.fitsScreen accepts those bounds. Example: a 300x150 callout with x 800 and y
     * 400 is tried at (500,400).
     */
    private static boolean placeBotLeft(CalloutWindow calloutWnd, int x, int y) {
        Rectangle boundsWithPlacement = calloutWnd.getBounds();
        boundsWithPlacement.x = x - boundsWithPlacement.width;
        boundsWithPlacement.y = y;
        boolean fits = TooltipManager.fitsScreen(boundsWithPlacement);
        if (fits) {
            boundsWithPlacement = calloutWnd.getBounds();
            boundsWithPlacement.x = x - calloutWnd.getWidth();
            boundsWithPlacement.y = y;
            calloutWnd.setLocation(boundsWithPlacement.x, boundsWithPlacement.y);
            // Records the placement that fit; on a change setPlacement hides and re-shows the
            // window, and repaint redraws the arrow for the new side.
            CalloutPlacement currentPlacement = calloutWnd.getPlacement();
            if (currentPlacement == null) {
                calloutWnd.setPlacement(CalloutPlacement.BOT_LEFT);
            } else if (!currentPlacement.equals(CalloutPlacement.BOT_LEFT)) {
                calloutWnd.setPlacement(CalloutPlacement.BOT_LEFT);
                calloutWnd.repaint();
            }
        }
        return fits;
    }
    /**
     * Candidate puts the callout's top-left corner at (x, y); otherwise the same as placeBotLeft.
     */
    private static boolean placeBotRight(CalloutWindow calloutWnd, int x, int y) {
        Rectangle boundsWithPlacement = calloutWnd.getBounds();
        boundsWithPlacement.x = x;
        boundsWithPlacement.y = y;
        boolean fits = TooltipManager.fitsScreen(boundsWithPlacement);
        if (fits) {
            boundsWithPlacement = calloutWnd.getBounds();
            boundsWithPlacement.x = x;
            boundsWithPlacement.y = y;
            calloutWnd.setLocation(boundsWithPlacement.x, boundsWithPlacement.y);
            CalloutPlacement currentPlacement = calloutWnd.getPlacement();
            if (currentPlacement == null) {
                calloutWnd.setPlacement(CalloutPlacement.BOT_RIGHT);
            } else if (!currentPlacement.equals(CalloutPlacement.BOT_RIGHT)) {
                calloutWnd.setPlacement(CalloutPlacement.BOT_RIGHT);
                calloutWnd.repaint();
            }
        }
        return fits;
    }
    /**
     * Puts the bottom-right corner at (x, y), the same bounds as placeTopLeft; only the stored
     * placement differs, and it makes paintBubble draw a side arrow instead of a corner arrow.
     */
    private static boolean placeLeft(CalloutWindow calloutWnd, int x, int y) {
        Rectangle boundsWithPlacement = calloutWnd.getBounds();
        boundsWithPlacement.x = x - boundsWithPlacement.width;
        boundsWithPlacement.y = y - boundsWithPlacement.height;
        boolean fits = TooltipManager.fitsScreen(boundsWithPlacement);
        if (fits) {
            boundsWithPlacement = calloutWnd.getBounds();
            boundsWithPlacement.x = x - calloutWnd.getWidth();
            boundsWithPlacement.y = y - calloutWnd.getHeight();
            calloutWnd.setLocation(boundsWithPlacement.x, boundsWithPlacement.y);
            CalloutPlacement currentPlacement = calloutWnd.getPlacement();
            if (currentPlacement == null) {
                calloutWnd.setPlacement(CalloutPlacement.LEFT);
            } else if (!currentPlacement.equals(CalloutPlacement.LEFT)) {
                calloutWnd.setPlacement(CalloutPlacement.LEFT);
                calloutWnd.repaint();
            }
        }
        return fits;
    }
    /**
     * Bottom-right corner at (x, y), so the bubble sits above and to the left of the target.
     */
    private static boolean placeTopLeft(CalloutWindow calloutWnd, int x, int y) {
        Rectangle boundsWithPlacement = calloutWnd.getBounds();
        boundsWithPlacement.x = x - boundsWithPlacement.width;
        boundsWithPlacement.y = y - boundsWithPlacement.height;
        boolean fits = TooltipManager.fitsScreen(boundsWithPlacement);
        if (fits) {
            boundsWithPlacement = calloutWnd.getBounds();
            boundsWithPlacement.x = x - calloutWnd.getWidth();
            boundsWithPlacement.y = y - calloutWnd.getHeight();
            calloutWnd.setLocation(boundsWithPlacement.x, boundsWithPlacement.y);
            CalloutPlacement currentPlacement = calloutWnd.getPlacement();
            if (currentPlacement == null) {
                calloutWnd.setPlacement(CalloutPlacement.TOP_LEFT);
            } else if (!currentPlacement.equals(CalloutPlacement.TOP_LEFT)) {
                calloutWnd.setPlacement(CalloutPlacement.TOP_LEFT);
                calloutWnd.repaint();
            }
        }
        return fits;
    }
    /**
     * Puts the bottom-left corner at (x, y), the same bounds as placeTopRight, with a side arrow.
     */
    private static boolean placeRight(CalloutWindow calloutWnd, int x, int y) {
        Rectangle boundsWithPlacement = calloutWnd.getBounds();
        boundsWithPlacement.x = x;
        boundsWithPlacement.y = y - boundsWithPlacement.height;
        boolean fits = TooltipManager.fitsScreen(boundsWithPlacement);
        if (fits) {
            boundsWithPlacement = calloutWnd.getBounds();
            boundsWithPlacement.x = x;
            boundsWithPlacement.y = y - calloutWnd.getHeight();
            calloutWnd.setLocation(boundsWithPlacement.x, boundsWithPlacement.y);
            CalloutPlacement currentPlacement = calloutWnd.getPlacement();
            if (currentPlacement == null) {
                calloutWnd.setPlacement(CalloutPlacement.RIGHT);
            } else if (!currentPlacement.equals(CalloutPlacement.RIGHT)) {
                calloutWnd.setPlacement(CalloutPlacement.RIGHT);
                calloutWnd.repaint();
            }
        }
        return fits;
    }
    /**
     * Bottom-left corner at (x, y), so the bubble sits above and to the right of the target.
     */
    private static boolean placeTopRight(CalloutWindow calloutWnd, int x, int y) {
        Rectangle boundsWithPlacement = calloutWnd.getBounds();
        boundsWithPlacement.x = x;
        boundsWithPlacement.y = y - boundsWithPlacement.height;
        boolean fits = TooltipManager.fitsScreen(boundsWithPlacement);
        if (fits) {
            boundsWithPlacement = calloutWnd.getBounds();
            boundsWithPlacement.x = x;
            boundsWithPlacement.y = y - calloutWnd.getHeight();
            calloutWnd.setLocation(boundsWithPlacement.x, boundsWithPlacement.y);
            CalloutPlacement currentPlacement = calloutWnd.getPlacement();
            if (currentPlacement == null) {
                calloutWnd.setPlacement(CalloutPlacement.TOP_RIGHT);
            } else if (!currentPlacement.equals(CalloutPlacement.TOP_RIGHT)) {
                calloutWnd.setPlacement(CalloutPlacement.TOP_RIGHT);
                calloutWnd.repaint();
            }
        }
        return fits;
    }
    public static void paintCallout(CalloutWindow calloutWnd, Graphics2D gr, Color textColor, Color bgColor,
                                    Font font, String fullText, boolean italic) {
        // SRC replaces the destination pixels, alpha included, instead of blending, so the
        // previous frame is wiped to the transparent color before the bubble is drawn; the
        // original composite is restored afterwards.
        Composite orig = gr.getComposite();
        gr.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC, 1f));
        gr.setColor(BookmapUiDefaults.transparentColor);
        gr.fillRect(0, 0, calloutWnd.getWidth(), calloutWnd.getHeight());
        gr.setComposite(orig);
        // With no text only the transparent clear happens, and no bubble is drawn.
        if (fullText == null) {
            return;
        }
        boolean isTitle = false;
        List<String> textParts;
        // HTML text is split by GenericTypeParser.parseTypeArguments and flagged as a title when
        // it has an h1; plain text is passed on as one part.
        if (fullText.contains("<html>")) {
            isTitle = fullText.contains("<h1>");
            textParts = GenericTypeParser.parseTypeArguments(fullText);
        } else {
            textParts = new ArrayList<>();
            textParts.add(fullText);
        }
        CalloutManager.paintCalloutText(calloutWnd, gr, textColor, bgColor, font, textParts, italic, isTitle);
    }
    public static void paintCalloutText(CalloutWindow calloutWnd, Graphics2D gr, Color textColor, Color bgColor,
                                        Font font, List<String> textParts, boolean italic, boolean isTitle) {
        if (textParts == null) {
            return;
        }
        gr.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        // A missing background falls back to one of two shared defaults, chosen by italic;
        // CalloutWindow.paint always passes null and true.
        if (bgColor == null) {
            bgColor = italic ? BookmapUiDefaults.midSlateAlt : BookmapUiDefaults.charcoalAlt;
        }
        Insets i = calloutWnd.getCalloutInsets();
        // The bubble box is the preferred size plus the callout insets. The window only grows to
        // fit it, never shrinks: insets of 10 on every side and a preferred size of 480x300 turn a
        // 480x300 window into 500x320.
        int boxWidth = i.left + i.right + calloutWnd.getPreferredSize().width;
        int boxHeight = i.top + i.bottom + calloutWnd.getPreferredSize().height;
        if (boxWidth > calloutWnd.getWidth() || boxHeight > calloutWnd.getHeight()) {
            calloutWnd.setSize(boxWidth, boxHeight);
        }
        CalloutPlacement placement = calloutWnd.getPlacement();
        gr.setColor(bgColor);
        // The arrow offset fills paintBubble's cornerRadius parameter, which sets both the box
        // inset and the depth of the side arrow.
        paintBubble(calloutWnd, gr, calloutWnd.getArrowOffset(), boxWidth, boxHeight, calloutWnd.getArrowSize(), placement);
    }

    // Fills a rounded box with an arrow, mirrored or rotated to match the placement
    public static void paintBubble(CalloutWindow calloutWnd, Graphics2D gr, int cornerRadius, int width, int height, int arrowSize, CalloutPlacement placement) {
        int arrowLength = arrowSize;
        // Corner arc size of the rounded box; half of it, 17 in integer division, also lifts the
        // corner arrow's lower end.
        int arcRadius = 35;
        int arcHeight = arrowLength;
        int arcWidth = arrowLength * 4;
        int x = 0;
        int y = -arrowLength;
        // Corner arrow: the open arc lies in an ellipse box 4 arrows wide and 2 arrows high,
        // centered on y 0. With arrowSize 20 the box is (0,-20,80,40); from 190 degrees over 80
        // degrees the arc runs from about (0.6,3.5) to (40,20). It is then closed to (20,
        // height-37) and back to (0,6), giving a tip near the top-left corner.
        double startAngle = 190;
        double arcAngle = 80;
        Arc2D.Double roundTip = new Arc2D.Double(x, y, arcWidth, arcHeight * 2, startAngle, arcAngle, Arc2D.OPEN);
        Point point1 = new Point(x, arrowSize / 3);
        Point point3 = new Point(x + arrowSize, height - arrowSize - arcRadius / 2);
        Path2D.Double path = new Path2D.Double();
        path.setWindingRule(Path2D.WIND_EVEN_ODD);
        path.moveTo(point1.x, point1.y);
        path.append(roundTip, true);
        path.lineTo(point3.x, point3.y);
        path.lineTo(point1.x, point1.y);
        Area arrowVerticalShape = new Area(path);
        // Side arrow: a triangle with its tip on the left edge at half the window height and its
        // base at x = cornerRadius + arrowSize. With 0, 20 and height 300 the points are (20,170),
        // (0,150) and (20,130).
        Point point1Hor = new Point(cornerRadius + arrowSize, calloutWnd.getHeight() / 2 + cornerRadius + arrowSize);
        Point point2Hor = new Point(0, calloutWnd.getHeight() / 2);
        Point point3Hor = new Point(cornerRadius + arrowSize, calloutWnd.getHeight() / 2 - cornerRadius - arrowSize);
        Path2D.Double pathHor = new Path2D.Double();
        pathHor.setWindingRule(Path2D.WIND_EVEN_ODD);
        pathHor.moveTo(point1Hor.x, point1Hor.y);
        pathHor.lineTo(point2Hor.x, point2Hor.y);
        pathHor.lineTo(point3Hor.x, point3Hor.y);
        pathHor.lineTo(point1Hor.x, point1Hor.y);
        Area arrowHorizontalShape = new Area(pathHor);
        RoundRectangle2D.Double rectangle = new RoundRectangle2D.Double();
        // The box is inset by cornerRadius + arrowSize on every side, leaving room for the arrow.
        // Example: 500x320 with 0 and 20 gives a 460x280 box at (20,20).
        rectangle.setRoundRect(cornerRadius + arrowSize, cornerRadius + arrowSize,
                width - 2 * cornerRadius - arrowSize * 2,
                height - 2 * cornerRadius - arrowSize * 2,
                arcRadius, arcRadius);
        Area rectangleArea = new Area(rectangle);
        Area resultArea = new Area();
        // Corner placements get the corner arrow, LEFT and RIGHT the side arrow, and WINDOWCENTER
        // none.
        if (placement.verticalAnchor) {
            resultArea.add(arrowVerticalShape);
        } else if (placement.horizontalAnchor) {
            resultArea.add(arrowHorizontalShape);
        }
        resultArea.add(rectangleArea);
        Shape finalResultArea = resultArea;
        // The shapes are built for BOT_RIGHT, whose top-left corner sits at the target. TOP_LEFT
        // is rotated 180 degrees about the window centre, moving the tip to the bottom-right
        // corner at its target. TOP_RIGHT is flipped vertically to the bottom-left, and BOT_LEFT
        // and LEFT are flipped horizontally to the right side, each matching the corner placed at
        // (x, y).
        if (placement.equals(CalloutPlacement.TOP_LEFT)) {
            AffineTransform symmetry = new AffineTransform();
            symmetry.translate(calloutWnd.getWidth(), calloutWnd.getHeight());
            symmetry.rotate(Math.toRadians(180));
            finalResultArea = symmetry.createTransformedShape(resultArea);
        } else if (placement.equals(CalloutPlacement.TOP_RIGHT)) {
            AffineTransform symmetry = new AffineTransform();
            symmetry.translate(0, calloutWnd.getHeight());
            symmetry.scale(1, -1);
            finalResultArea = symmetry.createTransformedShape(resultArea);
        } else if (placement == CalloutPlacement.BOT_LEFT || placement == CalloutPlacement.LEFT) {
            AffineTransform symmetry = new AffineTransform();
            symmetry.translate(calloutWnd.getWidth(), 0);
            symmetry.scale(-1, 1);
            finalResultArea = symmetry.createTransformedShape(resultArea);
        } else if (placement == CalloutPlacement.BOT_RIGHT || placement == CalloutPlacement.RIGHT) {
        }
        gr.fill(finalResultArea);
    }
    // Moves the volume dots callout to the largest dot, or centers it when there is none
    public static void highlightPeak(ArrayList<Integer> listX, ArrayList<Double> listY, ArrayList<Double> listSize, double paneYCoef) {
        // While the guide is off, peaks are ignored and lastPeak is not updated.
        if (!enabled) {
            return;
        }
        // Finds the first index of the largest size, counting only sizes above zero. Example:
        // [2.0, 5.0, 5.0, 1.0] gives index 1; an empty list or only non-positive sizes give -1.
        double maxSize = 0;
        int maxIndex = -1;
        for (int i = 0; i < listSize.size(); i++) {
            double size = listSize.get(i);
            if (size > maxSize) {
                maxSize = size;
                maxIndex = i;
            }
        }
        if (maxIndex != -1) {
            int x = listX.get(maxIndex);
            // Only y is scaled by paneYCoef and then truncated; the point is stored even when no
            // dot step is active, and that stored point is what makes id 6 ready.
            int y = (int) (listY.get(maxIndex) * paneYCoef);
            lastPeak = new Point(x, y);
            // Moves an on-screen dot step to the new peak through the holder's toScreenPoint; its
            // placement list ends in WINDOWCENTER, so some placement always succeeds.
            if (activeCallout != null && activeCallout.isVolumeDotsCallout()) {
                if (activeCallout.anchor.isShowing()) {
                    Point point = activeCallout.toScreenPoint(x, y);
                    List<CalloutPlacement> pl = placements.get(activeCallout.getId());
                    for (CalloutPlacement placement : pl) {
                        if (placement.place(activeCallout.window, point.x, point.y)) {
                            break;
                        }
                    }
                }
            } else if (activeCallout == null && hasVolumeDotsCallout()) {
                showNextPending();
            }
        } else if (activeCallout != null && activeCallout.isVolumeDotsCallout()) {
            boolean hiding = false;
            if (activeCallout.window.getPlacement() != CalloutPlacement.WINDOWCENTER) {
                activeCallout.window.setVisible(false);
                hiding = true;
            }
            CalloutPlacement.WINDOWCENTER.place(activeCallout.window, 0, 0);
            if (hiding) {
                activeCallout.window.setVisible(true);
            }
        }
    }
    public static void onCursorMove(int x, int y, int top) {
        if (!enabled) {
            return;
        }
        // Makes y relative to the pane top before mapping: y 340 with top 40 becomes 300.
        y -= top;
        // An on-screen range step follows the cursor using its own placement list, which ends in
        // WINDOWCENTER; with no active step, a waiting range step is promoted instead.
        if (activeCallout != null && activeCallout.isChartRangeCallout()) {
            if (activeCallout.anchor.isShowing()) {
                Point point = activeCallout.toScreenPoint(x, y);
                List<CalloutPlacement> pl = placements.get(activeCallout.getId());
                for (CalloutPlacement placement : pl) {
                    if (placement.place(activeCallout.window, point.x, point.y)) {
                        break;
                    }
                }
            }
        } else if (activeCallout == null && hasChartRangeCallout()) {
            showNextPending();
        }
    }
    /**
     * Scans waiting holders for the range step, id 5.
     */
    private static boolean hasChartRangeCallout() {
        for (CalloutHolder holder : pendingCallouts.values()) {
            if (holder.isChartRangeCallout()) {
                return true;
            }
        }
        return false;
    }
    /**
     * Scans waiting holders for the dot step, id 6.
     */
    private static boolean hasVolumeDotsCallout() {
        for (CalloutHolder holder : pendingCallouts.values()) {
            if (holder.isVolumeDotsCallout()) {
                return true;
            }
        }
        return false;
    }
    /**
     * Every column model change repositions an active table-column step, including width drags,
     * which arrive as margin changes; the column argument is not used.
     */
    public static void addColumnListener(JTable anchor, SettingsColumn column) {
        anchor.getColumnModel().addColumnModelListener(new TableColumnModelListener() {
            @Override
            public void columnSelectionChanged(ListSelectionEvent e) {
                repositionActive();
            }
            @Override
            public void columnRemoved(TableColumnModelEvent e) {
                repositionActive();
            }
            @Override
            public void columnMoved(TableColumnModelEvent e) {
                repositionActive();
            }
            @Override
            public void columnMarginChanged(ChangeEvent e) {
                repositionActive();
            }
            @Override
            public void columnAdded(TableColumnModelEvent e) {
                repositionActive();
            }
            private void repositionActive() {
                if (activeCallout != null && activeCallout.isTableColumnCallout()) {
                    activeCallout.reposition();
                }
            }
        });
    }
    /**
     * Updates memory and the persisted list together so the step stays done across sessions.
     */
    private static void recordShown(int calloutId) {
        shownIds.add(calloutId);
        SettingsManager.getInstance().getGeneralSettings().getHelpSettings().calloutWasShown(calloutId);
    }
    /**
     * Persists the inverse as the help settings' disabled flag.
     */
    private static void setEnabledFlag(boolean enabled) {
        CalloutManager.enabled = enabled;
        SettingsManager.getInstance().getGeneralSettings().getHelpSettings().setDisabled(!CalloutManager.enabled);
    }
    /**
     * Closes whatever step is active, whichever id it has, and records calloutId as done.
     */
    public static void dismiss(int calloutId) {
        if (activeCallout != null) {
            activeCallout.window.close();
            activeCallout = null;
        }
        recordShown(calloutId);
    }
    /**
     * Re-enables the guide and schedules promotion of any waiting step, including one put back by
     * skip.
     */
    public static void enable() {
        setEnabledFlag(true);
        showNextPending();
    }
    /**
     * Forgets all completed steps and resets the help settings. In toolbar mode it runs the
     * restart handler if one is set; otherwise the host's subscriptions are cleared. Promotion is
     * scheduled, so it runs after the rest of this method.
     */
    public static void restart() {
        setEnabledFlag(true);
        shownIds.clear();
        showNextPending();
        SettingsManager.getInstance().getGeneralSettings().getHelpSettings().loadDefaultSettings();
        if (BuildFlags.toolbarMode && AppVersion.guideRestartHandler != null) {
            AppVersion.guideRestartHandler.run();
        } else if (!BuildFlags.toolbarMode) {
            host.clearSubscriptions();
        }
    }
    public static void setHost(BookmapApi host) {
        CalloutManager.host = host;
    }
    /**
     * Holds the same lock as activateCallout. It strips this class's marker-typed listeners before
     * closing each window, because close clears the owner and anchor that removeListeners needs.
     */
    public synchronized static void clearAll() {
        for (CalloutHolder holder : pendingCallouts.values()) {
            holder.window.removeListeners();
            holder.window.close();
        }
        pendingCallouts.clear();
        if (activeCallout != null) {
            activeCallout.window.removeListeners();
            activeCallout.window.close();
            activeCallout = null;
        }
    }
    /**
     * Package-level entry points used by the window's buttons.
     */
    static void markShown(int calloutId) {
        recordShown(calloutId);
    }
    static void setEnabledState(boolean enabled) {
        setEnabledFlag(enabled);
    }
    /**
     * May edit and return the same point, as the table-column transform does.
     */
    public interface PointTransform {
        Point transform(Point point);
    }
    /**
     * Resolves the owner lazily, so the result may be null until the anchor is placed in a window.
     */
    public interface WindowSupplier {
        Window get();
    }
    /**
     * Marker interfaces that let removeListeners pick out this class's listeners with instanceof.
     */
    public interface CalloutAncestorListener extends AncestorListener {
    }
    public interface CalloutComponentListener extends ComponentListener {
    }
    public interface CalloutFocusListener extends WindowFocusListener {
    }
    /**
     * Pairs one step id with its anchor, owner supplier and window, and keeps the window following
     * the anchor through component and focus listeners. Subclasses supply run to show and position
     * the window, and may override toScreenPoint.
     */
    abstract static class CalloutHolder implements Runnable {
        protected final CalloutWindow window;
        protected final JComponent anchor;
        protected final WindowSupplier windowSupplier;
        protected final ComponentListener componentListener;
        protected final WindowFocusListener focusListener;
        private final int id;
        /**
         * Used only when the owner or anchor was missing at construction; it attaches the real
         * listeners later.
         */
        private CalloutAncestorListener ancestorListener;

        public CalloutHolder(int id, JComponent anchor, WindowSupplier windowSupplier, boolean shouldReposition,
                             PointTransform pointTransform) {
            this.anchor = anchor;
            this.windowSupplier = windowSupplier;
            this.id = id;
            // The id must be a key of all four tables; the body text is dereferenced unchecked
            // while the window is built.
            window = new CalloutWindow(id, bodyTexts.get(id), titles.get(id), linkTexts.get(id),
                    placements.get(id));
            window.setOwner(windowSupplier);
            window.setAnchor(anchor);
            window.setPointTransform(pointTransform);
            // Starts dismissed so listener events before run cannot make the window appear.
            window.dismissed = true;
            // Registered on both the owner window and the anchor. Moves and resizes reposition
            // only when shouldReposition is set, and show or hide mirrors the anchor's visibility.
            componentListener = new CalloutComponentListener() {
                @Override
                public void componentResized(ComponentEvent e) {
                    if (shouldReposition) {
                        positionCallout(anchor, windowSupplier.get(), window, id);
                    }
                }

                @Override
                public void componentMoved(ComponentEvent e) {
                    if (shouldReposition) {
                        positionCallout(anchor, windowSupplier.get(), window, id);
                    }
                }

                @Override
                public void componentShown(ComponentEvent e) {
                    window.setVisible(true);
                    if (shouldReposition) {
                        positionCallout(anchor, windowSupplier.get(), window, id);
                    }
                }

                @Override
                public void componentHidden(ComponentEvent e) {
                    window.setVisible(false);
                }

                ;
            };
            // Hides the bubble when the owner loses focus and shows it again on regain; the
            // dismissed gate keeps closed windows hidden.
            focusListener = new CalloutFocusListener() {

                @Override
                public void windowLostFocus(WindowEvent e) {
                    window.setVisible(false);
                }

                @Override
                public void windowGainedFocus(WindowEvent e) {
                    window.setVisible(true);
                }

                ;
            };
            ancestorListener = new CalloutAncestorListener() {

                @Override
                public void ancestorRemoved(AncestorEvent event) {
                }

                @Override
                public void ancestorMoved(AncestorEvent event) {
                }

                // Attaches the same listeners once the anchor has a window, then removes itself;
                // it waits for a later event if the owner still cannot be resolved.
                @Override
                public void ancestorAdded(AncestorEvent event) {
                    if (windowSupplier.get() == null || anchor == null) {
                        return;
                    }
                    windowSupplier.get().addComponentListener(componentListener);
                    anchor.addComponentListener(componentListener);
                    windowSupplier.get().addWindowFocusListener(focusListener);
                    anchor.removeAncestorListener(this);
                }
            };
            // Attaches at once when the owner is resolvable, otherwise defers to the ancestor
            // listener.
            if (windowSupplier.get() != null && anchor != null) {
                windowSupplier.get().addComponentListener(componentListener);
                anchor.addComponentListener(componentListener);
                windowSupplier.get().addWindowFocusListener(focusListener);
            } else {
                anchor.addAncestorListener(ancestorListener);
            }
        }
        /**
         * Decides from the current state, not from what was attached at construction; once the
         * owner resolves, it removes the component and focus listeners, otherwise the ancestor
         * listener.
         */
        public void detachListeners() {
            if (windowSupplier.get() != null && anchor != null) {
                windowSupplier.get().removeComponentListener(componentListener);
                anchor.removeComponentListener(componentListener);
                windowSupplier.get().removeWindowFocusListener(focusListener);
            } else {
                anchor.removeAncestorListener(ancestorListener);
            }
        }

        public int getId() {
            return this.id;
        }
        /**
         * Default treats pane coordinates as screen coordinates; showTableCallout's holder
         * overrides it with a column offset.
         */
        public Point toScreenPoint(int x, int y) {
            return new Point(x, y);
        }
        /**
         * Used by the column model listener to follow column moves and resizes.
         */
        public void reposition() {
            positionCallout(anchor, windowSupplier.get(), window, this.getId());
        }
        public boolean isTableColumnCallout() {
            return this.getId() == 4 || this.getId() == 12 || this.getId() == 15;
        }
        public boolean isChartRangeCallout() {
            return this.getId() == 5;
        }
        public boolean isVolumeDotsCallout() {
            return this.getId() == 6;
        }
    }
    /**
     * Each constant moves the window relative to a target point and reports whether it fit; the
     * two flags choose the arrow shape in paintBubble.
     */
    enum CalloutPlacement {
        WINDOWCENTER(false, false) {
            @Override
            public boolean place(CalloutWindow calloutWnd, int x, int y) {
                // Ignores x and y and centers in the owner window's bounds, so the owner must be
                // resolvable. Example: owner (0,0,1200,800) and a 500x320 callout give (350,240).
                // Always reports success.
                calloutWnd.setPlacement(WINDOWCENTER);
                Rectangle bounds = calloutWnd.getOwnerWindow().getBounds();
                Rectangle calloutBounds = calloutWnd.getBounds();
                int fullWidth = bounds.width - calloutBounds.width;
                int fullHeight = bounds.height - calloutBounds.height;
                calloutWnd.setLocation(bounds.x + fullWidth / 2, bounds.y + fullHeight / 2);
                return true;
            }
        },
        LEFT(false, true) {
            @Override
            public boolean place(CalloutWindow calloutWnd, int x, int y) {
                return placeLeft(calloutWnd, x, y);
            }
        },
        RIGHT(false, true) {
            @Override
            public boolean place(CalloutWindow calloutWnd, int x, int y) {
                return placeRight(calloutWnd, x, y);
            }
        },
        TOP_LEFT(true, false) {
            @Override
            public boolean place(CalloutWindow calloutWnd, int x, int y) {
                return placeTopLeft(calloutWnd, x, y);
            }
        },
        TOP_RIGHT(true, false) {
            @Override
            public boolean place(CalloutWindow calloutWnd, int x, int y) {
                return placeTopRight(calloutWnd, x, y);
            }
        },
        BOT_LEFT(true, false) {
            @Override
            public boolean place(CalloutWindow calloutWnd, int x, int y) {
                return placeBotLeft(calloutWnd, x, y);
            }
        },
        BOT_RIGHT(true, false) {
            @Override
            public boolean place(CalloutWindow calloutWnd, int x, int y) {
                return placeBotRight(calloutWnd, x, y);
            }
        };
        /**
         * True for the corner placements, whose arrow sits at a corner.
         */
        public final boolean verticalAnchor;
        /**
         * True for LEFT and RIGHT, whose arrow sits on a side at mid height.
         */
        public final boolean horizontalAnchor;
        CalloutPlacement(boolean verticalAnchor, boolean horizontalAnchor) {
            this.verticalAnchor = verticalAnchor;
            this.horizontalAnchor = horizontalAnchor;
        }
        public abstract boolean place(CalloutWindow calloutWnd, int x, int y);
    }
    /**
     * Ownerless, non-focusable, always-on-top window; its owner is tracked through the supplier
     * instead of AWT ownership, and its content is the painted bubble plus child components.
     */
    public static class CalloutWindow extends Window {
        /**
         * When true, setVisible does nothing; run clears it and close sets it.
         */
        private boolean dismissed;
        /**
         * Null until a placement first succeeds; getPlacement then falls back to the first
         * candidate.
         */
        private CalloutPlacement placement;
        private List<CalloutPlacement> placements;
        private WindowSupplier owner;
        private JComponent anchor;
        private JPanel panel;
        private int arrowSize = 20;
        private int arrowOffset = 0;
        private PointTransform pointTransform;
        private String text;
        public CalloutWindow(int calloutId, String text, String title, String linkText, List<CalloutPlacement> placements) {
            super(null);
            this.placements = placements;
            this.text = text;
            setFocusable(false);
            setSize(BookmapUiDefaults.getDefaultSize());
            // A fully transparent background leaves only the painted bubble visible.
            setBackground(new Color(0, 0, 0, 0));
            setAlwaysOnTop(true);
            // Excluded from modal blocking, so the guide's buttons still respond while a modal
            // dialog is open.
            setModalExclusionType(Dialog.ModalExclusionType.TOOLKIT_EXCLUDE);
            this.setLayout(new GridBagLayout());
            // NEXT, START or CLOSE: records this id as done, closes the active step's window,
            // detaches its listeners, clears the slot and schedules the next step. It acts on
            // activeCallout, which is expected to be this window's holder.
            ActionListener nextAction = new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    if (calloutId == 0) {
                        ((JDialog) getOwnerWindow()).getGlassPane().setVisible(false);
                    }
                    CalloutManager.markShown(calloutId);
                    activeCallout.window.close();
                    activeCallout.detachListeners();
                    activeCallout = null;
                    showNextPending();
                }
            };
            // Skip: shows a blocking notice first, then closes this window and puts the active
            // holder back under this id. It clears the slot and turns the guide off persistently,
            // so enable can bring the same step back later.
            ActionListener skipAction = new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                JOptionPane.showMessageDialog(CalloutWindow.this, "To resume or restart " + "getting started guide go to" + (BuildFlags.toolbarMode ? " tools bar right-click menu > " : " main Orderscope window > Help menu > ") + "Getting started guide", "Skip getting started guide", JOptionPane.INFORMATION_MESSAGE);
                    if (calloutId == 0) {
                        ((JDialog) getOwnerWindow()).getGlassPane().setVisible(false);
                    }
                    dispose();
                    setVisible(false);
                    dismissed = true;
                    CalloutManager.pendingCallouts.put(calloutId, CalloutManager.activeCallout);
                    activeCallout = null;
                    setEnabledState(false);
                }
            };
            // The close icon runs the same skip action as SKIP, so closing a bubble turns the
            // guide off instead of finishing the step.
            JButton closeButton = new JButton(closeIcon);
            closeButton.setPreferredSize(new Dimension(closeIcon.getIconWidth(), closeIcon.getIconHeight()));
            closeButton.setBackground(BookmapUiDefaults.midSlateAlt);
            closeButton.addActionListener(skipAction);
            closeButton.setOpaque(false);
            closeButton.setName("callouts-skip");
            final JButton skipButton = null;
            JButton prevButton;
            // The welcome step offers SKIP where later steps offer PREV.
            if (calloutId == 0) {
                prevButton = new JButton("SKIP");
                prevButton.addActionListener(skipAction);
            } else {
                prevButton = new JButton("PREV");
                prevButton.addActionListener(e -> {
                    // With nothing completed there is no step to return to, so the guide restarts
                    // instead.
                    if (CalloutManager.shownIds.isEmpty()) {
                        CalloutManager.restart();
                        return;
                    }
                    dispose();
                    setVisible(false);
                    dismissed = true;
                    // Re-enables only the most recently completed step. This window is closed but
                    // no holder is queued here, so that step reappears only when a show method is
                    // called for it again; the restart handler or cleared subscriptions lead to
                    // that.
                    CalloutManager.shownIds.remove(CalloutManager.shownIds.size() - 1);
                    lastPeak = null;
                    if (BuildFlags.toolbarMode && AppVersion.guideRestartHandler != null) {
                        AppVersion.guideRestartHandler.run();
                    } else if (!BuildFlags.toolbarMode) {
                        CalloutManager.host.clearSubscriptions();
                    }
                });
                // Back navigation starts above id 3, or above id 4 in toolbar mode: without
                // toolbar mode id 3 is disabled and id 4 is enabled.
                prevButton.setEnabled(calloutId > (BuildFlags.toolbarMode ? 4 : 3));
            }
            final boolean first = calloutId == 0;
            // With 16 body texts, id 15 is last and gets CLOSE; id 0 gets START.
            final boolean last = calloutId == CalloutManager.bodyTexts.size() - 1;
            JButton nextButton = new JButton(first ? "START" : last ? "CLOSE" : "NEXT");
            nextButton.setHorizontalTextPosition(SwingConstants.LEFT);
            nextButton.addActionListener(nextAction);
            String indexText;
            // Toolbar mode numbers from id 4: id 4 shows "1 of 12". Otherwise id 4 shows "4 of
            // 15", so the welcome step reads "0 of 15".
            if (BuildFlags.toolbarMode) {
                indexText = (calloutId - 3) + " of " + (CalloutManager.bodyTexts.size() - 4);
            } else {
                indexText = calloutId + " of " + (CalloutManager.bodyTexts.size() - 1);
            }
            JLabel indexLabel = new JLabel(indexText);
            GridBagConstraints c = new GridBagConstraints();
            c.fill = GridBagConstraints.VERTICAL;
            c.insets = new Insets(0, 0, 0, 0);

            // Bottom row: the index label, then weighted glue that pushes the PREV and NEXT
            // buttons to the right, with 30 px before each button.
            panel = new JPanel(new GridBagLayout());
            c.anchor = GridBagConstraints.FIRST_LINE_START;
            c.gridx = 0;
            panel.add(indexLabel, c);
            c.weightx = 1.0;
            c.weighty = 1.0;
            c.gridx = 1;
            panel.add(Box.createHorizontalGlue(), c);
            GridBagConstraints c2 = new GridBagConstraints();
            c2.insets = new Insets(0, 30, 0, 0);
            c2.gridx = 2;
            panel.add(prevButton, c2);
            c2.gridx = 3;
            panel.add(nextButton, c2);
            panel.setBackground(BookmapUiDefaults.midSlateAlt);
            JTextPane textPane = new JTextPane();
            textPane.setOpaque(false);
            textPane.setBackground(new Color(0, 0, 0, 0));
            textPane.setEditable(false);
            textPane.setBorder(null);
            textPane.setText(text);
            textPane.setToolTipText("Right click to copy text");
            // A right click copies the whole body text, not just any selection.
            textPane.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent e) {
                    if (SwingUtilities.isRightMouseButton(e)) {
                        StringSelection ss = new StringSelection(text);
                        Clipboard cp = Toolkit.getDefaultToolkit().getSystemClipboard();
                        cp.setContents(ss, null);
                    }
                }
            });
            StyledDocument doc = textPane.getStyledDocument();
            // Justifies every paragraph of the already inserted text.
            Style style = doc.addStyle("justified", doc.getStyle("default"));
            StyleConstants.setAlignment(style, StyleConstants.ALIGN_JUSTIFIED);
            doc.setParagraphAttributes(0, doc.getLength(), style, false);
            // Estimates height for a fixed 460 px width: the body's total character width in the
            // base font divided by 460, plus the number of newline-separated segments, times the
            // line height. Example: 2300 px over 3 segments gives 5 + 3 = 8 lines, 128 px at a 16
            // px line. split drops trailing empty segments, so trailing newlines add no lines.
            int textWidth = 460;
            FontMetrics textPaneFontMetrics = textPane.getFontMetrics(BookmapUiDefaults.baseFont);
            int lines = textPaneFontMetrics.charsWidth(text.toCharArray(), 0, text.toCharArray().length) / textWidth;
            lines += text.split("\n").length;
            int textHeight = textPaneFontMetrics.getHeight() * lines;
            textPane.setPreferredSize(new Dimension(textWidth, textHeight));
            JTextPane titlePane = new JTextPane();
            titlePane.setOpaque(false);
            titlePane.setBackground(new Color(0, 0, 0, 0));
            titlePane.setEditable(false);
            titlePane.setBorder(null);

            // The HTML editor kit lets the h1 markup render as a heading.
            titlePane.setEditorKit(JEditorPane.createEditorKitForContentType("text/html"));
            titlePane.setContentType("text/html");
            titlePane.setText(title);

            JTextPane linkPane = new JTextPane();
            linkPane.setOpaque(false);
            linkPane.setBackground(new Color(0, 0, 0, 0));
            linkPane.setEditable(false);
            linkPane.setBorder(null);

            linkPane.setEditorKit(JEditorPane.createEditorKitForContentType("text/html"));
            linkPane.setContentType("text/html");
            linkPane.setText(linkText);
            // Only ACTIVATED events open the browser; hover events are ignored. A failure to open
            // is logged, not shown to the user.
            linkPane.addHyperlinkListener(new HyperlinkListener() {

                @Override
                public void hyperlinkUpdate(HyperlinkEvent hle) {
                    if (HyperlinkEvent.EventType.ACTIVATED.equals(hle.getEventType())) {
                        try {
                            Desktop.getDesktop().browse(URI.create("https://www.orderscope.example/api/v1/redirect/callouts" + "#" + calloutId));
                        } catch (IOException ex) {
                            Log.error("can't open URL: https://www.orderscope.example/api/v1/redirect/callouts", ex);
                        }
                    }
                }
            });

            JPanel buttonPanel = new JPanel();
            buttonPanel.add(closeButton);
            buttonPanel.setBackground(BookmapUiDefaults.midSlateAlt);

            // One constraints object is reused and mutated for each row; gridwidth 2 and the 3/10
            // px insets carry over into the body, link and button rows.
            GridBagConstraints c1 = new GridBagConstraints();
            c1.insets = new Insets(3, 10, 3, 10);
            c1.gridx = 0;
            c1.gridy = 0;
            c1.anchor = GridBagConstraints.WEST;
            add(titlePane, c1);
            c1.gridx = 1;
            c1.gridy = 0;
            c1.anchor = GridBagConstraints.EAST;
            add(buttonPanel, c1);
            c1.gridx = 0;
            c1.gridwidth = 2;
            c1.fill = GridBagConstraints.HORIZONTAL;
            c1.gridy = 1;
            add(textPane, c1);
            c1.gridy = 2;
            c1.fill = GridBagConstraints.NONE;
            c1.anchor = GridBagConstraints.WEST;
            add(linkPane, c1);
            c1.gridy = 3;
            c1.fill = GridBagConstraints.HORIZONTAL;
            add(panel, c1);
            // Sizes the window to the layout's preferred size; paintCalloutText may enlarge it
            // later but never shrinks it.
            pack();
        }
        /**
         * Removes every marker-typed listener on the owner and anchor, including any installed by
         * other holders that share them. It finds nothing after close, which clears both
         * references.
         */
        public void removeListeners() {
            Window owner = getOwnerWindow();
            if (owner != null) {
                for (ComponentListener cl : owner.getComponentListeners()) {
                    if (cl instanceof CalloutComponentListener) {
                        owner.removeComponentListener(cl);
                    }
                }
                for (WindowFocusListener wfl : owner.getWindowFocusListeners()) {
                    if (wfl instanceof CalloutFocusListener) {
                        owner.removeWindowFocusListener(wfl);
                    }
                }
            }
            JComponent anchor = getAnchor();
            if (anchor != null) {
                for (ComponentListener cl : anchor.getComponentListeners()) {
                    if (cl instanceof CalloutComponentListener) {
                        anchor.removeComponentListener(cl);
                    }
                }
                for (AncestorListener al : anchor.getAncestorListeners()) {
                    if (al instanceof CalloutAncestorListener) {
                        anchor.removeAncestorListener(al);
                    }
                }
            }
        }
        @Override
        public void paint(Graphics gr) {
            // The bubble is painted first, then the child components on top of it.
            CalloutManager.paintCallout(this, (Graphics2D) gr, null, null, null, this.text, true);
            paintComponents(gr);
        }
        @Override
        public void setVisible(boolean b) {
            // Calls are ignored in both directions while dismissed, which is why close hides the
            // window before it sets the flag.
            if (!dismissed) {
                super.setVisible(b);
            }
        }
        public CalloutPlacement getPlacement() {
            // Falls back to the first candidate, so paintBubble has a placement even before one
            // has fit.
            return placement == null ? placements.get(0) : placement;
        }
        public void setPlacement(CalloutPlacement placement) {
            CalloutPlacement oldPlacement = this.placement;
            this.placement = placement;
            // A real change on a visible window hides and re-shows it.
            if (placement != oldPlacement && this.isVisible()) {
                setVisible(false);
                setVisible(true);
            }
        }
        public List<CalloutPlacement> getPlacements() {
            return this.placements;
        }
        public void setOwner(WindowSupplier owner) {
            this.owner = owner;
        }
        /**
         * Resolved on each call; null after close, which drops the supplier.
         */
        public Window getOwnerWindow() {
            return owner == null ? null : owner.get();
        }
        public int getArrowOffset() {
            return arrowOffset;
        }
        public int getArrowSize() {
            return arrowSize;
        }
        public Insets getCalloutInsets() {
            return BookmapUiDefaults.dialogInsets;
        }
        public void setAnchor(JComponent anchor) {
            this.anchor = anchor;
        }
        public JComponent getAnchor() {
            return anchor;
        }
        public void setPointTransform(PointTransform pointTransform) {
            this.pointTransform = pointTransform;
        }
        /**
         * Hides the window while it is still undismissed so the call takes effect, then drops the
         * owner, anchor and panel references and disposes the window.
         */
        public void close() {
            this.setVisible(false);
            this.dismissed = true;
            this.owner = null;
            this.anchor = null;
            this.panel = null;
            this.dispose();
        }
    }
}
