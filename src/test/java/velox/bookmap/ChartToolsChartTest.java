/*
 * Exercises the chart's tools in the live window with synthetic AWT mouse and key events sent on
 * the event thread. It checks the results through the drawings held in the instrument's state, the
 * pixels of the rendered frame, the settings beans and the windows that open. A paint listener
 * installed once counts frames, so a test can wait for fresh frames before it counts pixels. Small
 * helpers build mouse events with the right masks, pick tools from the toolbar's popup, map a time
 * and price to a canvas point, and snapshot the drawings to find the one a test adds. A control
 * that opens a modal dialog is clicked with invokeLater, and the dialog is then found with
 * awaitWindow.
 */
package velox.bookmap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Component;
import java.awt.FileDialog;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.MenuElement;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;

import org.joda.time.DateTimeZone;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import velox.config.beans.BookMapGlTableSettings.RecenterSettings.RecenterMode;
import velox.config.beans.TimeZoneSettings;
import velox.config.beans.TradeStatusPanelSettings.ColumnState;

/**
 * Tools picked from the chart's toolbar and menus in the live main window of HeatmapChartTest:
 * drawing with the mouse, the events list of a dragged interval and its CSV export, the time zone
 * of the time axis, and the navigation buttons. The events list is a license feature; its flag is
 * set by the test.
 */
class ChartToolsChartTest {

    /**
     * Counts the frames the chart's panel has painted since setup; awaitFrames measures from it.
     */
    static final AtomicInteger frames = new AtomicInteger();

    @BeforeAll
    static void buildLiveWindow() throws Exception {
        // Set before the live window is built, so the events list test can use the feature.
        FeatureFlags.eventsList = true;
        HeatmapChartTest.buildLiveWindowAndSubscribe();
        SwingUtilities.invokeAndWait(() -> chart().getPanel().addPaintListener(frames::incrementAndGet));
    }

    @AfterAll
    static void closeWindows() throws Exception {
        HeatmapChartTest.closeWindows();
    }

    static BookMapChart chart() {
        return HeatmapChartTest.chart();
    }

    static ChartToolbar toolbar() {
        return chart().getToolbar();
    }

    static void awaitFrames(int count) throws Exception {
        // The target is relative to the count at the call: with 40 frames so far and count 3, it
        // waits until 43.
        int end = frames.get() + count;
        HeatmapChartTest.await(() -> frames.get() >= end);
    }

    /** A mouse event on the chart's canvas, as AWT delivers it. Must run on the event thread. */
    static void mouse(int id, int x, int y, int button) {
        // Left and right buttons get their down masks; any other button gets no modifiers.
        int mask = button == MouseEvent.BUTTON1 ? InputEvent.BUTTON1_DOWN_MASK
                : button == MouseEvent.BUTTON3 ? InputEvent.BUTTON3_DOWN_MASK : 0;
        Canvas canvas = chart().getPanel();
        // A release carries no mask, because the button is up by then, and a drag reports NOBUTTON
        // as its button while keeping the mask, as AWT reports them.
        canvas.dispatchEvent(new MouseEvent(canvas, id, System.currentTimeMillis(), id == MouseEvent.MOUSE_RELEASED ? 0 : mask,
                x, y, 1, false, id == MouseEvent.MOUSE_DRAGGED ? MouseEvent.NOBUTTON : button));
    }

    /** Moves to the start, presses, drags to the end and releases the left button there. */
    static void drag(int x1, int y1, int x2, int y2) {
        mouse(MouseEvent.MOUSE_MOVED, x1, y1, MouseEvent.NOBUTTON);
        mouse(MouseEvent.MOUSE_PRESSED, x1, y1, MouseEvent.BUTTON1);
        // One step at the midpoint comes before the end point, so the handler sees motion;
        // dragging from 300,150 to 420,260 passes through 360,205.
        mouse(MouseEvent.MOUSE_DRAGGED, (x1 + x2) / 2, (y1 + y2) / 2, MouseEvent.BUTTON1);
        mouse(MouseEvent.MOUSE_DRAGGED, x2, y2, MouseEvent.BUTTON1);
        mouse(MouseEvent.MOUSE_RELEASED, x2, y2, MouseEvent.BUTTON1);
    }

    /** Clicks the item of the given text in the popup menu that is showing, then closes the popup. */
    static void pickFromPopup(String text) {
        // Assumes a popup is showing, as the first element of the selection path.
        JPopupMenu menu = (JPopupMenu) MenuSelectionManager.defaultManager().getSelectedPath()[0];
        AbstractButton item = LiveConnectionConnTest.find(menu, AbstractButton.class, b -> text.equals(b.getText()));
        // Hidden before the click, so the item's action runs with no popup left open.
        menu.setVisible(false);
        item.doClick(0);
    }

    /** Picks a tool from the popup of the toolbar's drawing button. */
    static void pickDrawingTool(String text) {
        toolbar().tradeButton.doClick();
        pickFromPopup(text);
    }

    /** The canvas x whose time, and the y whose price, are nearest to the given ones. */
    static Point pointOf(long time, double price) {
        BookMapChart chart = chart();
        // Both axes are searched separately from (1,1), keeping the first closest pixel, because
        // the strict comparison does not replace a tie.
        Point best = new Point(1, 1);
        for (int x = 1; x < chart.getHeatmapWidth(); x++) {
            if (Math.abs(chart.getTimeAtX(x, false) - time) < Math.abs(chart.getTimeAtX(best.x, false) - time)) {
                best.x = x;
            }
        }
        for (int y = 1; y < chart.getHeatmapHeight(); y++) {
            if (Math.abs(chart.getPriceAtY(y) - price) < Math.abs(chart.getPriceAtY(best.y) - price)) {
                best.y = y;
            }
        }
        return best;
    }

    static Set<ItemSource> drawings() {
        // Returns the view of the drawings held in the state of the instrument "XYZ".
        return HeatmapChartTest.source.getInstrument("XYZ").getExtraState().getDrawingsView();
    }

    /** The drawings the chart holds now that it did not hold before; one is expected. */
    static Supplier<List<ItemSource>> drawingsAddedFrom(Set<ItemSource> before) {
        // The baseline is copied now, so later changes to the drawings do not move it.
        Set<ItemSource> old = Set.copyOf(before);
        return () -> {
            List<ItemSource> added = drawings().stream().filter(d -> !old.contains(d)).collect(Collectors.toList());
            // Exactly one new drawing is required each time the supplier is called.
            assertEquals(1, added.size());
            return added;
        };
    }

    static <T> T onEdt(Supplier<T> supplier) throws Exception {
        AtomicReference<T> result = new AtomicReference<>();
        // Runs the supplier on the event thread and returns its result to the caller.
        SwingUtilities.invokeAndWait(() -> result.set(supplier.get()));
        return result.get();
    }

    /** Pixels of the colour in the chart's last frame. */
    static int pixelsOf(Color color) throws Exception {
        BufferedImage image = onEdt(() -> chart().getPanel().getFramebufferImage());
        int count = 0;
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                // Alpha is masked off, so only exact RGB matches are counted.
                if ((image.getRGB(x, y) & 0xFFFFFF) == (color.getRGB() & 0xFFFFFF)) {
                    count++;
                }
            }
        }
        return count;
    }

    @Test
    void rectanglePickedFromToolbarIsDrawnWithTheMouseAndRestyled() throws Exception {
        // Waits for frames so the baseline is counted from a rendered picture.
        awaitFrames(2);
        int before = pixelsOf(new DrawingStyle().lineColor);
        Supplier<List<ItemSource>> newDrawings = drawingsAddedFrom(drawings());
        SwingUtilities.invokeAndWait(() -> {
            pickDrawingTool("Rectangle");
            // The drawing button stays selected while a drawing tool is active.
            assertTrue(toolbar().tradeButton.isSelected());
            drag(300, 150, 420, 260);
        });
        // The drawing added by the drag, expected to be a rectangle.
        BandShape band = (BandShape) newDrawings.get().get(0);
        awaitFrames(3);
        int drawn = pixelsOf(new DrawingStyle().lineColor);
        // The dragged box, 120 by 110 pixels, has a perimeter of 460 pixels, so a gain of more
        // than 300 pixels in the line colour shows that its border was drawn.
        assertTrue(drawn > before + 300, before + " -> " + drawn);

        // In edit mode a right press on the border opens the drawing's menu; its Edit item opens
        // the style dialog, modal, whose width spinner restyles the shape.
        AtomicReference<JMenuItem> edit = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> {
            pickDrawingTool("Edit");
            // The rectangle's start time and its middle price, a point on its left border.
            Point border = pointOf(band.getX(), band.getY() + band.getHeight() / 2);
            mouse(MouseEvent.MOUSE_MOVED, border.x, border.y, MouseEvent.NOBUTTON);
            mouse(MouseEvent.MOUSE_PRESSED, border.x, border.y, MouseEvent.BUTTON3);
            JPopupMenu menu = (JPopupMenu) MenuSelectionManager.defaultManager().getSelectedPath()[0];
            edit.set(LiveConnectionConnTest.find(menu, JMenuItem.class, i -> "Edit".equals(i.getText())));
            menu.setVisible(false);
        });
        // The Edit item opens a modal dialog, so its click is queued.
        SwingUtilities.invokeLater(() -> edit.get().doClick(0));
        StyleDialog dialog = HeatmapChartTest.awaitWindow(StyleDialog.class, w -> true);
        SwingUtilities.invokeAndWait(() -> {
            // The dialog's first spinner is taken as the width spinner.
            LiveConnectionConnTest.find(dialog.getContentPane(), JSpinner.class, s -> true).setValue(10);
            LiveConnectionConnTest.find(dialog.getContentPane(), AbstractButton.class, b -> "Save and close".equals(b.getText())).doClick();
            // Away from the drawing its hover highlight goes, then the tools are put down.
            mouse(MouseEvent.MOUSE_MOVED, 5, 5, MouseEvent.NOBUTTON);
            pickDrawingTool("None");
        });
        // The new width is stored on the drawing's source.
        assertEquals(10, band.getSource().width);
        assertFalse(toolbar().tradeButton.isSelected());
        awaitFrames(3);
        int restyled = pixelsOf(new DrawingStyle().lineColor);
        // A border ten units wide must cover more than one and a half times the pixels it covered
        // before.
        assertTrue(restyled > drawn * 3 / 2, drawn + " -> " + restyled);
    }

    @Test
    void eventsOfAnIntervalDraggedOnTheChartAreListedAndExportedAsCsv(@TempDir Path dir) throws Exception {
        // Waits until some time has passed on the chart, so the dragged interval covers data.
        HeatmapChartTest.await(() -> chart().getCurrentTimeColumn() >= 3);
        SwingUtilities.invokeAndWait(() -> {
            toolbar().alwaysOnTopButton.doClick();
            // A left drag with no drawing tool selects the interval from x 1 to 5 pixels past the
            // current time column, and the events list opens for it.
            drag(1, 300, (int) chart().getCurrentTimeColumn() + 5, 300);
        });
        EventsListFrame list = HeatmapChartTest.awaitWindow(EventsListFrame.class, w -> true);
        JTable table = LiveConnectionConnTest.find(list.getContentPane(), JTable.class, t -> true);
        AbstractButton export = LiveConnectionConnTest.find(list.getContentPane(), AbstractButton.class,
                b -> "Export to CSV".equals(b.getText()));
        HeatmapChartTest.await(() -> table.getRowCount() > 0 && export.isEnabled());
        // The always-on-top button that was clicked before the drag must be unselected once the
        // list is open.
        assertFalse(toolbar().alwaysOnTopButton.isSelected());
        // Column 1 holds the instrument.
        assertEquals("XYZ", table.getValueAt(0, 1));

        // The export opens a modal file dialog, so its click is queued.
        SwingUtilities.invokeLater(export::doClick);
        FileDialog files = HeatmapChartTest.awaitWindow(FileDialog.class, w -> true);
        SwingUtilities.invokeAndWait(() -> {
            // A directory and file are set and the dialog is hidden, which counts as a chosen
            // file; the export adds ".csv", as the path below shows.
            files.setDirectory(dir.toString());
            files.setFile("events");
            files.setVisible(false);
        });
        Path csv = dir.resolve("events.csv");
        HeatmapChartTest.await(() -> {
            try {
                // The file has more lines than the table has rows because of its header line, and
                // the button is enabled again once the export has finished.
                return Files.exists(csv) && Files.readAllLines(csv).size() > table.getRowCount() && export.isEnabled();
            } catch (IOException e) {
                return false;
            }
        });
        List<String> lines = Files.readAllLines(csv);
        assertEquals("Time,Instrument,Source,Side,Price,Size,Details,Time (nanoseconds)", lines.get(0));
        // The first data row holds the time with a zone name, "XYZ", Trade or Depth, B or S, the
        // price, the size, an empty details field and the time in nanoseconds.
        assertTrue(lines.get(1).matches("\\d\\d-\\w{3}-\\d{4} [\\d:.]+ \\w+,XYZ,(Trade|Depth),[BS],[\\d.]+,\\d+,,\\d+"), lines.get(1));
        SwingUtilities.invokeAndWait(list::dispose);
    }

    @Test
    void timeZoneChosenInTheSettingsMenuReachesTheTimeAxis() throws Exception {
        TimeZoneSettings zone = SettingsManager.getInstance().getGeneralSettings().getTimeZoneSettings();
        // The "Time zone" submenu is found inside the "Settings" menu of the main frame.
        JMenu menu = onEdt(() -> {
            JMenu settings = LiveConnectionConnTest.find(HeatmapChartTest.window.getFrame().getJMenuBar(), JMenu.class,
                    m -> "Settings".equals(m.getText()));
            for (Component c : settings.getMenuComponents()) {
                if (c instanceof JMenu && "Time zone".equals(((JMenu) c).getText())) {
                    return (JMenu) c;
                }
            }
            return null;
        });
        // Picking UTC takes effect at once, so it can be asserted without waiting.
        SwingUtilities.invokeAndWait(() -> item(menu, "UTC").doClick(0));
        assertEquals("UTC", chart().getTimeZone().getID());

        // "Configure..." opens a modal dialog, so its click is queued.
        SwingUtilities.invokeLater(() -> item(menu, "Configure...").doClick(0));
        TimeZoneDialog dialog = HeatmapChartTest.awaitWindow(TimeZoneDialog.class, w -> true);
        SwingUtilities.invokeAndWait(() -> {
            JList<?> zones = LiveConnectionConnTest.find(dialog.getContentPane(), JList.class, l -> true);
            // The list opens with the zone currently in use selected.
            assertEquals("UTC+00:00 UTC", zones.getSelectedValue().toString());
            for (int i = 0; i < zones.getModel().getSize(); i++) {
                if (zones.getModel().getElementAt(i).toString().equals("UTC+05:30 Asia/Kolkata")) {
                    zones.setSelectedIndex(i);
                }
            }
            LiveConnectionConnTest.find(dialog.getContentPane(), AbstractButton.class, b -> "OK".equals(b.getText())).doClick();
        });
        // The menu is updated once the modal dialog's loop has ended.
        HeatmapChartTest.await(() -> zone.getTimeZoneType() == TimeZoneSettings.TimeZoneType.CUSTOM);
        assertTrue(onEdt(() -> item(menu, "Custom - UTC+05:30 Asia/Kolkata").isSelected()));
        // The zone the chart hands its time axis on every frame, and time and sales.
        assertEquals("Asia/Kolkata", chart().getTimeZone().getID());
        assertEquals("Asia/Kolkata", TimeContext.getCurrent().getID());
        // Puts back the local time zone, so later tests see the default. The item's label is built
        // the way the dialog writes a zone.
        SwingUtilities.invokeAndWait(() -> item(menu, "Local time - " + new TimeZoneDialog.TimeZoneItem(DateTimeZone.getDefault(), null)).doClick(0));
    }

    @Test
    void draggingATradeStatusColumnKeepsTheVisibilityOfEveryColumn() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            TradeStatusPanel panel = LiveConnectionConnTest.find(toolbar(), TradeStatusPanel.class, p -> true);
            JTable table = LiveConnectionConnTest.find(panel, JTable.class, t -> true);
            List<ColumnState> saved = chart().getSettings().getTradeStatusPanelSettings().getColumnStateList();
            Map<String, Boolean> visible = saved.stream().collect(Collectors.toMap(ColumnState::getName, ColumnState::isVisible));
            // As the header moves it while the last column, a hidden balance one, is dragged to the left end.
            int last = table.getColumnCount() - 1;
            Object moved = table.getColumnModel().getColumn(last).getHeaderValue();
            table.getColumnModel().moveColumn(last, 0);
            assertEquals(moved, saved.get(0).getName());
            // Visibility is compared by name, so moving a column must not change any column's
            // visible flag.
            assertEquals(visible, saved.stream().collect(Collectors.toMap(ColumnState::getName, ColumnState::isVisible)));
            // Moving the column back restores the order for later tests.
            table.getColumnModel().moveColumn(0, last);
        });
    }

    static JMenuItem item(JMenu menu, String text) {
        for (Component c : menu.getMenuComponents()) {
            if (c instanceof JMenuItem && text.equals(((JMenuItem) c).getText())) {
                return (JMenuItem) c;
            }
        }
        // A missing item fails the test with the text that was looked for.
        throw new AssertionError(text);
    }

    @Test
    void rightPressOnTheToolbarOpensItsMenuWhoseSoundAlertsItemShowsTheAlertsDialog() throws Exception {
        // On X11 the popup trigger comes with the press, on the toolbar's own background.
        JPopupMenu menu = onEdt(() -> {
            Component left = toolbar().getComponent(0);
            // The popup-trigger flag is set on the press, one pixel inside the toolbar's first
            // component.
            toolbar().dispatchEvent(new MouseEvent(toolbar(), MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(),
                    InputEvent.BUTTON3_DOWN_MASK, left.getX() + 1, left.getY() + 1, 1, true, MouseEvent.BUTTON3));
            MenuElement[] path = MenuSelectionManager.defaultManager().getSelectedPath();
            // Null when no popup opened, which the assertion below reports.
            return path.length > 0 ? (JPopupMenu) path[0] : null;
        });
        assertTrue(menu != null && LiveConnectionConnTest.find(menu, JMenu.class, m -> "Chart settings".equals(m.getText())) != null);
        ChartSettingsChartTest.clickMenuItem(menu, "Sound alerts");
        // Waits for the alerts dialog that the queued click opens, then disposes it.
        SwingUtilities.invokeAndWait(HeatmapChartTest.awaitWindow(SoundAlertsDialog.class, d -> true)::dispose);
    }

    @Test
    void navigationButtonsOfTheToolbarReachTheChartsView() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            BookMapChart chart = chart();
            ChartToolbar toolbar = toolbar();
            long timePerPixel = chart.getTimePerPixel();
            toolbar.zoomInButton.doClick();
            // Zooming in divides the time per pixel by 1.5, with a tolerance of 1%: 1000 becomes
            // about 666.7, give or take 10.
            assertEquals(timePerPixel / 1.5, chart.getTimePerPixel(), timePerPixel / 100.0);

            toolbar.dragModeButton.doClick();
            // Drag mode fixes the chart's time and turns the crosshair button off.
            assertTrue(chart.isTimeFixed());
            assertFalse(toolbar.crosshairButton.isSelected());
            toolbar.dragModeButton.doClick();
            assertFalse(chart.isTimeFixed());

            // The popup's visibility follows each press of the order book button.
            boolean crosshair = toolbar.orderbookButton.isSelected();
            toolbar.orderbookButton.doClick();
            assertEquals(!crosshair, chart.popup.isVisible());
            toolbar.orderbookButton.doClick();
            assertEquals(crosshair, chart.popup.isVisible());

            toolbar.syncButton.doClick();
            // The sync button makes the chart the master, and a second press undoes it.
            assertTrue(chart.isMaster());
            assertTrue(toolbar.syncButton.isSelected());
            toolbar.syncButton.doClick();
            assertFalse(chart.isMaster());
            assertFalse(toolbar.syncButton.isSelected());

            toolbar.closeButton.doClick();
            // The close button's popup toggles the heatmap part of the studies, so the second pick
            // turns it back on.
            pickFromPopup("Heatmap");
            assertFalse(chart.getSettings().getStudies().getHeatmapPartsVisibility().isHeatmap());
            toolbar.closeButton.doClick();
            pickFromPopup("Heatmap");
            assertTrue(chart.getSettings().getStudies().getHeatmapPartsVisibility().isHeatmap());

            // The toolbar's own background opens its menu, with the recenter settings.
            Component left = toolbar.getComponent(0);
            // A release with the popup-trigger flag, near the right edge of the first component,
            // opens the toolbar's menu.
            toolbar.dispatchEvent(new MouseEvent(toolbar, MouseEvent.MOUSE_RELEASED, System.currentTimeMillis(), 0,
                    left.getX() + left.getWidth() - 2, left.getY() + 2, 1, true, MouseEvent.BUTTON3));
            JPopupMenu menu = (JPopupMenu) MenuSelectionManager.defaultManager().getSelectedPath()[0];
            JMenu recenter = LiveConnectionConnTest.find(menu, JMenu.class, m -> "Recenter settings".equals(m.getText()));
            menu.setVisible(false);
            // The item's label is built from the mode's display name.
            item(recenter, "Recenter: " + RecenterMode.CURRENT.getDisplayName()).doClick(0);
            assertEquals(RecenterMode.CURRENT, chart.getSettings().getBookMapGlTableSettings().getRecenterSettings().getRecenterMode());
        });
    }

    @Test
    void followerTakesTheFixedModeItsMasterPassesOn() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            BookMapChart chart = chart();
            // Makes the chart follow a master for this test only; setFree below undoes it.
            chart.setFollower();
            // What a master's move button passes on to the charts that follow it.
            HeatmapChartTest.source.setEnabled(true);
            assertTrue(chart.isTimeFixed());
            assertTrue(chart.isFollower());
            // A fixed follower has its range selection tool unselected.
            assertFalse(chart.getRangeSelectionTool().isSelected());
            HeatmapChartTest.source.setEnabled(false);
            // Turning the source off frees the time but keeps the chart following.
            assertFalse(chart.isTimeFixed());
            assertTrue(chart.isFollower());
            chart.setFree();
        });
    }

    @Test
    void styleChangedFromTheToolbarDrawsTheNextFigureAndSingleFigureModeEndsAfterIt() throws Exception {
        // The style dialog is modal, so it is opened from a queued task.
        SwingUtilities.invokeLater(() -> pickDrawingTool("Change drawing style"));
        StyleDialog dialog = HeatmapChartTest.awaitWindow(StyleDialog.class, w -> true);
        // Taken before the line is drawn, so the line is the only drawing added.
        Supplier<List<ItemSource>> newDrawings = drawingsAddedFrom(drawings());
        SwingUtilities.invokeAndWait(() -> {
            // Width 5 becomes the style of the next figure drawn.
            LiveConnectionConnTest.find(dialog.getContentPane(), JSpinner.class, s -> true).setValue(5);
            LiveConnectionConnTest.find(dialog.getContentPane(), AbstractButton.class, b -> "Save and close".equals(b.getText())).doClick();
        });
        SwingUtilities.invokeAndWait(() -> {
            // Turns single figure mode on; the second pick at the end of this task turns it off
            // again.
            pickDrawingTool("Single figure mode");
            pickDrawingTool("Line");
            drag(200, 400, 320, 450);
            // After one figure, single figure mode puts the tool down, and nothing is left half
            // drawn.
            assertFalse(toolbar().tradeButton.isSelected());
            assertFalse(chart().getDrawingInputHandler().isDrawing());
            pickDrawingTool("Single figure mode");
        });
        LineSegment line = (LineSegment) newDrawings.get().get(0);
        assertEquals(5, line.getSource().width);
    }

    @Test
    void deleteWhileEditingATextKeepsTheText() throws Exception {
        awaitFrames(2);
        Supplier<List<ItemSource>> newDrawings = drawingsAddedFrom(drawings());
        DrawingInputHandler keys = chart().getDrawingInputHandler();
        Canvas canvas = chart().getPanel();
        SwingUtilities.invokeAndWait(() -> {
            pickDrawingTool("Text");
            // A click with the Text tool places a text at the point.
            mouse(MouseEvent.MOUSE_MOVED, 330, 180, MouseEvent.NOBUTTON);
            mouse(MouseEvent.MOUSE_PRESSED, 330, 180, MouseEvent.BUTTON1);
            mouse(MouseEvent.MOUSE_RELEASED, 330, 180, MouseEvent.BUTTON1);
            // Keys go straight to the drawing input handler: typing 'a', then releasing Enter,
            // commits the text.
            keys.keyTyped(new KeyEvent(canvas, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, 'a'));
            keys.keyReleased(new KeyEvent(canvas, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_ENTER, '\n'));
        });
        TextAnnotation text = (TextAnnotation) newDrawings.get().get(0);
        // In edit mode a press on the text opens it, and Delete at the end of its text removes no
        // character.
        SwingUtilities.invokeAndWait(() -> {
            pickDrawingTool("Edit");
            // The point of the text's time and second price, moved 4 pixels right and 4 up so that
            // the press lands on the text.
            Point at = pointOf(text.getTime(), text.getPrice2());
            mouse(MouseEvent.MOUSE_MOVED, at.x + 4, at.y - 4, MouseEvent.NOBUTTON);
            mouse(MouseEvent.MOUSE_PRESSED, at.x + 4, at.y - 4, MouseEvent.BUTTON1);
            mouse(MouseEvent.MOUSE_RELEASED, at.x + 4, at.y - 4, MouseEvent.BUTTON1);
            assertTrue(keys.isTextEntry());
            // Character 127 is the delete character, typed and then released with the Delete key
            // code.
            keys.keyTyped(new KeyEvent(canvas, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, (char) 127));
            keys.keyReleased(new KeyEvent(canvas, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_DELETE, (char) 127));
            pickDrawingTool("None");
        });
        // Read again from the supplier, which also checks that editing added no drawing.
        assertEquals("a", ((TextAnnotation) newDrawings.get().get(0)).getText());
    }

    @Test
    void intervalDraggedWhollyAheadOfCurrentTimeListsNoEvents() throws Exception {
        // The message shown for the interval is a modal dialog, so the drag runs in a queued task.
        SwingUtilities.invokeLater(() -> {
            toolbar().alwaysOnTopButton.doClick();
            int now = (int) chart().getCurrentTimeColumn();
            // Both ends lie 20 and 60 pixels past the current time column, so no part of the
            // interval has happened yet.
            drag(now + 20, 300, now + 60, 300);
        });
        AtomicReference<JDialog> message = new AtomicReference<>();
        HeatmapChartTest.await(() -> {
            for (Window w : Window.getWindows()) {
                // The message is found by its title among all showing dialogs.
                if (w instanceof JDialog && w.isShowing() && "Invalid interval".equals(((JDialog) w).getTitle())) {
                    message.set((JDialog) w);
                }
            }
            return message.get() != null;
        });
        SwingUtilities.invokeAndWait(() -> message.get().dispose());
        // No events list may be showing for that interval.
        for (Window w : Window.getWindows()) {
            assertFalse(w instanceof EventsListFrame && w.isShowing());
        }
    }

    @Test
    void zoneDialogCancelledKeepsTheZoneAndZonesReadAsOffsetAndName() throws Exception {
        TimeZoneSettings zone = SettingsManager.getInstance().getGeneralSettings().getTimeZoneSettings();
        DateTimeZone before = zone.getDateTimeZone();
        AtomicReference<TimeZoneDialog> dialog = new AtomicReference<>();
        SwingUtilities.invokeLater(() -> {
            // Created and shown from a queued task, because showing the modal dialog blocks until
            // it closes.
            dialog.set(new TimeZoneDialog(null, before));
            dialog.get().setVisible(true);
        });
        HeatmapChartTest.awaitWindow(TimeZoneDialog.class, w -> true);
        SwingUtilities.invokeAndWait(() -> LiveConnectionConnTest.find(dialog.get().getContentPane(), AbstractButton.class,
                b -> "Cancel".equals(b.getText())).doClick());
        // Cancel leaves no zone selected and does not change the settings.
        assertNull(dialog.get().getSelectedTimeZone());
        assertEquals(before, zone.getDateTimeZone());

        // A zone is written as its UTC offset, then the given name, or else the zone's ID.
        assertEquals("UTC-03:00 America/Sao_Paulo", new TimeZoneDialog.TimeZoneItem(DateTimeZone.forID("America/Sao_Paulo"), null).toString());
        assertEquals("UTC+05:45 Nepal", new TimeZoneDialog.TimeZoneItem(DateTimeZone.forID("Asia/Kathmandu"), "Nepal").toString());
    }

    @Test
    void durationOfTheSelectionIsWrittenInItsLargestUnitAboveOne() {
        // One hour is written as 60 minutes; hours are not used in this case.
        assertEquals("~60.00 min", EventsListFrame.formatDuration(0, TimeUnit.HOURS.toNanos(1)));
        // Start is after end here, and the result is still 1.50 minutes.
        assertEquals("~1.50 min", EventsListFrame.formatDuration(TimeUnit.SECONDS.toNanos(90), 0));
        assertEquals("~2.50 ms", EventsListFrame.formatDuration(0, 2_500_000));
        // 1000 nanoseconds stay in nanoseconds, with no "~" before them.
        assertEquals("1000ns", EventsListFrame.formatDuration(0, 1000));
    }
}
