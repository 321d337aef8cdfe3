/*
 * Drives the shared live chart through synthetic mouse events on its canvas: columnMenu and
 * priceAxisMenu work out a point, dispatch a move and then a right-button event there, and read
 * the popup that opened from the menu selection manager, after which pick clicks a path of items
 * in it. The window is built once before all tests and closed once after them, so the tests share
 * one chart and one set of columns, and a column type set by one test may be what a later test
 * finds as the first column. The last tests check ColumnResetSettings and ColumnSet rules
 * directly, without the window.
 */
package velox.bookmap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Canvas;
import java.awt.Component;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import javax.swing.AbstractButton;
import javax.swing.JMenu;
import javax.swing.JPopupMenu;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.MenuElement;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import velox.config.beans.ColumnResetSettings;
import velox.config.beans.ColumnSettings;

/**
 * Items of a column's context menu in the live window of HeatmapChartTest other than the type
 * change, the dialogs they open, and the session start dialog of the heatmap's menu.
 */
class ColumnMenuChartTest {

    /**
     * Built once for the class, so every test reads the same chart through
     * HeatmapChartTest.chart() and sees what earlier tests left in it.
     */
    @BeforeAll
    static void buildLiveWindow() throws Exception {
        HeatmapChartTest.buildLiveWindowAndSubscribe();
    }

    @AfterAll
    static void closeWindows() throws Exception {
        HeatmapChartTest.closeWindows();
    }

    static BookmapGlPanel view() {
        return HeatmapChartTest.chart().getGlPanel();
    }

    /** Index of the first column right of the heatmap. */
    static int firstColumn() {
        // The first column whose type is not HEATMAP is found with a stream and turned back into
        // its index with indexOf; get() throws NoSuchElementException if every column is a
        // heatmap.
        return view().getColumns().indexOf(view().getColumns().stream()
                .filter(c -> !c.getSettings().getType().equals(ColumnType.HEATMAP.name())).findFirst().get());
    }

    /** Right-clicks the column of the given index and returns its context menu. */
    static JPopupMenu columnMenu(int index) throws Exception {
        // Clicks are only sent once the panel has painted and the heatmap is taller than 20, so
        // the events land on a drawn chart.
        HeatmapChartTest.await(() -> HeatmapChartTest.chart().getPanel().isPainted() && HeatmapChartTest.chart().getHeatmapHeight() > 20);
        AtomicReference<JPopupMenu> menu = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> {
            // x is the sum of the widths of the columns left of the target plus half of its own
            // width, which is its middle; with widths 100 and 60 and index 1, x = 100 + 30 = 130.
            int x = 0;
            for (int i = 0; i < index; i++) {
                x += view().getColumnAtIndex(i).getWidth();
            }
            x += view().getColumnAtIndex(index).getWidth() / 2;
            // The mouse moves over the column, then a right click is released there.
            Canvas canvas = HeatmapChartTest.chart().getPanel();
            // The move comes first so the panel knows which column is under the mouse when the
            // right button is released at the same point.
            canvas.dispatchEvent(new MouseEvent(canvas, MouseEvent.MOUSE_MOVED, System.currentTimeMillis(), 0,
                    x, 10, 0, false, MouseEvent.NOBUTTON));
            // The release carries button 3 and popupTrigger true, which is the event that opens
            // the column's context menu here.
            canvas.dispatchEvent(new MouseEvent(canvas, MouseEvent.MOUSE_RELEASED, System.currentTimeMillis(),
                    InputEvent.BUTTON3_DOWN_MASK, x, 10, 1, true, MouseEvent.BUTTON3));
            // The opened popup is the first element of the selected menu path; if the click opened
            // no menu this index or cast throws.
            menu.set((JPopupMenu) MenuSelectionManager.defaultManager().getSelectedPath()[0]);
        });
        return menu.get();
    }

    /** Picks an item of the given column's context menu and waits until its click has run. */
    static void pick(int column, String... path) throws Exception {
        // The column's menu is opened again on each call, so an index computed before a type
        // change still points at the same place.
        ChartSettingsChartTest.clickMenuItem(columnMenu(column), path);
        // The empty invokeAndWait returns only after the events queued before it have run, so work
        // the click posted to the event thread is done when pick returns.
        SwingUtilities.invokeAndWait(() -> { });
    }

    /** Changes the type of the first column right of the heatmap with its context menu. */
    static SettingsColumn changeFirstColumn(String item) throws Exception {
        // The column object is captured before its type changes, so callers can keep reading the
        // same object afterwards.
        SettingsColumn column = view().getColumnAtIndex(firstColumn());
        pick(firstColumn(), item);
        return column;
    }

    static List<String> types() {
        return view().getColumns().stream().map(c -> c.getSettings().getType()).collect(Collectors.toList());
    }

    @Test
    void configureColumnOpensTheClickedColumnsTabAndItsTitleReachesTheColumn() throws Exception {
        int first = firstColumn();
        SettingsColumn column = view().getColumnAtIndex(first);
        pick(first, "Configure column ...");
        // The predicate accepts any DomSettingsDialog, so the first one showing is taken.
        DomSettingsDialog dialog = HeatmapChartTest.awaitWindow(DomSettingsDialog.class, w -> true);
        AtomicReference<DomSettingsDialog.DomColumnPanel> tab = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> tab.set((DomSettingsDialog.DomColumnPanel)
                LiveConnectionConnTest.find(dialog.getContentPane(), JTabbedPane.class, t -> true).getSelectedComponent()));
        // The selected tab holds the very settings object of the clicked column, which is why text
        // typed in it reaches the column without copying.
        assertSame(column.getSettings(), tab.get().getSettings());

        SwingUtilities.invokeAndWait(() -> {
            // The title field is the first text field whose text equals the column's current
            // title.
            LiveConnectionConnTest.find(tab.get(), JTextField.class, f -> f.getText().equals(column.getSettings().getTitle()))
                    .setText("Book");
            dialog.dispose();
        });
        assertEquals("Book", column.getSettings().getTitle());
        // Closing the dialog saves the chart's columns.
        HeatmapChartTest.await(() -> SettingsManager.getInstance().getChartSettings("XYZ").getColumns().stream()
                .anyMatch(c -> "Book".equals(c.getTitle())));
    }

    @Test
    void scheduledResetsOfTheResetDialogResetTheColumnEveryMinuteAtLeast() throws Exception {
        // The column is first made a Volume column, and its index is read from the column list
        // after that change.
        SettingsColumn column = changeFirstColumn("Volume");
        int index = view().getColumns().indexOf(column);
        pick(index, "Reset...", "Reset configuration...");
        ColumnResetDialog dialog = HeatmapChartTest.awaitWindow(ColumnResetDialog.class, w -> "Reset configuration".equals(w.getTitle()));
        // Resets every 0 h 0 min 0 s, as typed in the spinners.
        SwingUtilities.invokeAndWait(() -> {
            // The schedule check box toggles, so it is clicked only when not yet selected;
            // clicking a selected one would turn scheduling off again.
            AbstractButton schedule = LiveConnectionConnTest.find(dialog.getContentPane(), AbstractButton.class,
                    b -> "Schedule resets...".equals(b.getText()));
            if (!schedule.isSelected()) {
                schedule.doClick();
            }
            LiveConnectionConnTest.find(dialog.getContentPane(), AbstractButton.class,
                    b -> ColumnResetSettings.ResetType.EVERY.toString().equals(b.getText())).doClick();
            // Hours, minutes and seconds, which share one panel.
            JSpinner hours = LiveConnectionConnTest.find(dialog.getContentPane(), JSpinner.class, sp -> true);
            // Only spinners in the same panel as the first spinner found are set to 0, which
            // covers hours, minutes and seconds.
            for (Component spinner : hours.getParent().getComponents()) {
                if (spinner instanceof JSpinner) {
                    ((JSpinner) spinner).setValue(0);
                }
            }
            dialog.dispose();
        });
        ColumnResetSettings reset = column.getSettings().getColumnResetSettings();
        assertTrue(reset.isTurnedOn());
        assertEquals(ColumnResetSettings.ResetType.EVERY, reset.getResetType());
        // A zero period is taken as one minute.
        assertEquals(TimeUnit.MINUTES.toNanos(1), reset.getResetPeriodNs());
        // The last scheduled reset is the last whole minute.
        long now = TimeUnit.MINUTES.toNanos(90) + 5;
        // With a one-minute period and now at 90 min plus 5 ns, the last whole minute is exactly
        // 90 min.
        assertEquals(TimeUnit.MINUTES.toNanos(90), reset.getLastManualResetTimeBid(now, false));
    }

    @Test
    void resetNowMarksAResetOfTheColumnAndClearResetsDropsIt() throws Exception {
        SettingsColumn column = changeFirstColumn("Trades Counter");
        int index = view().getColumns().indexOf(column);
        ColumnResetSettings reset = column.getSettings().getColumnResetSettings();
        // The sizes of the bid and ask resets are taken first, so the wait below needs both sides
        // to grow.
        int bids = reset.getResets(true).size();
        int asks = reset.getResets(false).size();
        pick(index, "Reset...", "Reset now");
        HeatmapChartTest.await(() -> reset.getResets(true).size() > bids && reset.getResets(false).size() > asks);

        pick(index, "Reset...", "Clear resets");
        // Clear resets must empty the resets of both sides.
        HeatmapChartTest.await(() -> reset.getResets(true).isEmpty() && reset.getResets(false).isEmpty());
    }

    @Test
    void insertColumnAddsACopyAndHideColumnRemovesIt() throws Exception {
        int first = firstColumn();
        int count = view().getColumnCount();
        pick(first, "Insert column");
        // Inserting adds exactly one column; its copy then sits right of the clicked one with the
        // same type.
        HeatmapChartTest.await(() -> view().getColumnCount() == count + 1);
        assertEquals(view().getColumnAtIndex(first).getSettings().getType(), view().getColumnAtIndex(first + 1).getSettings().getType());
        // Every column has its custom notes, which the chart's settings keep.
        assertEquals(count + 1, HeatmapChartTest.chart().getSettings().getCustomNotes().getNotes().size());

        // Hiding the clicked column brings the count back to what it was before the insert.
        pick(first, "Hide column");
        HeatmapChartTest.await(() -> view().getColumnCount() == count);
    }

    @Test
    void addDefaultDomColumnsAddsTheSixTradingColumns() throws Exception {
        int first = firstColumn();
        pick(first, "Trading DoM", "Add default DoM columns");
        // A DOM_ORDERS column showing up is the sign that the default set has been added.
        HeatmapChartTest.await(() -> types().contains(ColumnType.DOM_ORDERS.name()));
        // They follow the clicked column.
        List<String> titles = view().getColumns().subList(first + 1, first + 7).stream()
                .map(c -> c.getSettings().getTitle()).collect(Collectors.toList());
        // subList(first + 1, first + 7) takes the six columns right after the clicked one, in
        // their order.
        assertEquals(List.of("BUY", "SELL", "BID", "PR", "ASK", "T"), titles);
    }

    @Test
    void sessionStartSetFromTheResetDialogReachesTheColumnsResettingAtIt() throws Exception {
        // The last column is used here and switched to Quotes Counter before its reset dialog is
        // opened.
        int last = view().getColumnCount() - 1;
        SettingsColumn column = view().getColumnAtIndex(last);
        pick(last, "Quotes Counter");
        pick(last, "Reset...", "Reset configuration...");
        ColumnResetDialog resetDialog = HeatmapChartTest.awaitWindow(ColumnResetDialog.class, w -> "Reset configuration".equals(w.getTitle()));
        SwingUtilities.invokeAndWait(() -> {
            AbstractButton schedule = LiveConnectionConnTest.find(resetDialog.getContentPane(), AbstractButton.class,
                    b -> "Schedule resets...".equals(b.getText()));
            if (!schedule.isSelected()) {
                schedule.doClick();
            }
            LiveConnectionConnTest.find(resetDialog.getContentPane(), AbstractButton.class,
                    b -> ColumnResetSettings.ResetType.SESSION_START.toString().equals(b.getText())).doClick();
        });
        // Clicked with invokeLater, so this thread does not wait on the event thread while the
        // session start dialog opens; awaitWindow then picks it up by its title.
        SwingUtilities.invokeLater(() -> LiveConnectionConnTest.find(resetDialog.getContentPane(), AbstractButton.class,
                b -> "Session start settings".equals(b.getText())).doClick());
        SessionStartDialog dialog = HeatmapChartTest.awaitWindow(SessionStartDialog.class, w -> "Session start settings".equals(w.getTitle()));

        // The time a person types in the spinner, then Apply.
        Date start = new Date(System.currentTimeMillis() / 1000 * 1000 - TimeUnit.HOURS.toMillis(2));
        SwingUtilities.invokeAndWait(() -> {
            LiveConnectionConnTest.find(dialog.getContentPane(), JSpinner.class, sp -> true).setValue(start);
            LiveConnectionConnTest.find(dialog.getContentPane(), AbstractButton.class, b -> "Apply".equals(b.getText())).doClick();
        });
        // The expected value is the spinner's milliseconds times 1,000,000, the unit of the
        // session start settings.
        long nanos = TimeUnit.MILLISECONDS.toNanos(start.getTime());
        HeatmapChartTest.await(() -> HeatmapChartTest.chart().getSettings().getSessionStartSettings().getSessionStartTimeNanos() == nanos);
        ColumnResetSettings reset = column.getSettings().getColumnResetSettings();
        // Both the bid and ask resets must hold the session start; the failure message lists the
        // bid resets.
        assertTrue(reset.getResets(true).contains(nanos) && reset.getResets(false).contains(nanos), reset.getResets(true).toString());
        // The reset dialog was left open while the session start dialog was used, so it is closed
        // here.
        SwingUtilities.invokeAndWait(resetDialog::dispose);
    }

    /** Right-clicks the heatmap right of its current-time column and returns the menu that opens. */
    static JPopupMenu priceAxisMenu() throws Exception {
        AtomicReference<JPopupMenu> menu = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> {
            // The click point is 20 pixels right of the current-time column and 40 pixels down.
            int x = (int) HeatmapChartTest.chart().getCurrentTimeColumn() + 20;
            Canvas canvas = HeatmapChartTest.chart().getPanel();
            // Any menu left selected is cleared first, so path[0] can only be the menu this click
            // opens; null is returned if none opens.
            MenuSelectionManager.defaultManager().clearSelectedPath();
            canvas.dispatchEvent(new MouseEvent(canvas, MouseEvent.MOUSE_MOVED, System.currentTimeMillis(), 0,
                    x, 40, 0, false, MouseEvent.NOBUTTON));
            // This menu is opened by a MOUSE_CLICKED event with popupTrigger false, unlike the
            // column menu, which opens on a release.
            canvas.dispatchEvent(new MouseEvent(canvas, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(),
                    InputEvent.BUTTON3_DOWN_MASK, x, 40, 1, false, MouseEvent.BUTTON3));
            MenuElement[] path = MenuSelectionManager.defaultManager().getSelectedPath();
            menu.set(path.length > 0 ? (JPopupMenu) path[0] : null);
        });
        return menu.get();
    }

    @Test
    void priceAxisMenuRightOfTheCurrentTimeHidesShowsAndLocksTheAxis() throws Exception {
        BookMapChart chart = HeatmapChartTest.chart();
        ChartSettingsChartTest.clickMenuItem(priceAxisMenu(), "Hide price axis");
        SwingUtilities.invokeAndWait(() -> { });
        // The hidden axis is offered under its symbol to be shown again.
        ChartSettingsChartTest.clickMenuItem(priceAxisMenu(), "Show price axis...", chart.getAlias());
        SwingUtilities.invokeAndWait(() -> { });
        // After the axis is shown again the submenu has no items left, so no axis is still hidden.
        assertEquals(0, LiveConnectionConnTest.find(priceAxisMenu(), JMenu.class,
                m -> "Show price axis...".equals(m.getText())).getItemCount());

        // Locked, the axis of a column no longer zooms the prices.
        ChartSettingsChartTest.clickMenuItem(priceAxisMenu(), "Lock price axis");
        SwingUtilities.invokeAndWait(() -> {
            Canvas canvas = chart.getPanel();
            // The move goes to 10 pixels past the first column's right edge, over the axis of the
            // next column, and with the axis locked no cursor mode is set.
            canvas.dispatchEvent(new MouseEvent(canvas, MouseEvent.MOUSE_MOVED, System.currentTimeMillis(), 0,
                    chart.getGlPanel().getColumnAtIndex(0).getWidth() + 10, 40, 0, false, MouseEvent.NOBUTTON));
        });
        assertEquals(BookMapChart.CursorMode.none, chart.getCursorMode());
        assertTrue(LiveConnectionConnTest.find(priceAxisMenu(), AbstractButton.class,
                b -> "Lock price axis".equals(b.getText())).isSelected());
    }

    @Test
    void theHeatmapsMenuLeavesTheTimeSlicesButtonOnTheToolbar() throws Exception {
        BookMapChart chart = HeatmapChartTest.chart();
        JPopupMenu menu = priceAxisMenu();
        SwingUtilities.invokeAndWait(() -> {
            // The time slices button stays on the toolbar even though the heatmap's menu also
            // offers a Time Slices submenu.
            assertTrue(SwingUtilities.isDescendingFrom(chart.getMenuManager().getTimeSlicesButton(), chart.getToolbar()));
            assertTrue(LiveConnectionConnTest.find(menu, JMenu.class, m -> "Time Slices".equals(m.getText())) != null);
            // The menu is closed so later tests do not start with it still showing.
            menu.setVisible(false);
        });
    }

    @Test
    void eachAccumulationItemSetsItsOwnKind() throws Exception {
        SettingsColumn column = changeFirstColumn("Volume");
        pick(firstColumn(), "Chart Range Accumulated");
        assertEquals(ColumnType.CVP.name(), column.getSettings().getType());
        pick(firstColumn(), "Session Accumulated");
        assertEquals(ColumnType.SVP.name(), column.getSettings().getType());
        // Choosing Session Accumulated a second time leaves the column as SVP; it does not switch
        // back to CVP.
        pick(firstColumn(), "Session Accumulated");
        assertEquals(ColumnType.SVP.name(), column.getSettings().getType());
    }

    @Test
    void resetsAtATimeOfDayFallOnItsLastPassing() {
        ColumnResetSettings reset = new ColumnResetSettings();
        reset.setTurnedOn(true);
        reset.setResetType(ColumnResetSettings.ResetType.AT);
        // For AT the period is a time of day, here 9 h after midnight.
        reset.setResetPeriodNs(TimeUnit.HOURS.toNanos(9));
        long day3 = TimeUnit.DAYS.toNanos(3);
        // At 10 h on day 3 the last 9 h passed today, at day 3 + 9 h; at 8 h it has not yet come
        // today, so it is 9 h the day before, day 3 minus 24 h plus 9 h, which is day 3 minus 15
        // h.
        assertEquals(day3 + TimeUnit.HOURS.toNanos(9), reset.getLastManualResetTimeAsk(day3 + TimeUnit.HOURS.toNanos(10), false));
        assertEquals(day3 - TimeUnit.HOURS.toNanos(15), reset.getLastManualResetTimeAsk(day3 + TimeUnit.HOURS.toNanos(8), false));
    }

    @Test
    void scheduledResetsWithTheDefaultPeriodFallOnWholeMinutes() {
        ColumnResetSettings reset = new ColumnResetSettings();
        reset.setTurnedOn(true);
        long now = TimeUnit.MINUTES.toNanos(90) + TimeUnit.SECONDS.toNanos(5);
        // No period is set, yet the resets fall on whole minutes: 90 min 5 s gives 90 min.
        assertEquals(TimeUnit.MINUTES.toNanos(90), reset.getLastManualResetTimeBid(now, false));
    }

    @Test
    void aColumnResetClearsTheVolumeOfItsNewestBuckets() {
        ColumnSet columns = new ColumnSet(10, 4, true, new ColumnSettings());
        columns.initPrimary();
        // Adding a volume of 5 at index 3 puts 5 in that primary bucket, which the reset then sets
        // back to 0.
        columns.addValues(3, 5, 3, true);
        assertEquals(5, columns.getPrimary().getVolumes().get(3));
        columns.resetColumns();
        assertEquals(0, columns.getPrimary().getVolumes().get(3));
    }

    @Test
    void aChangedResetTypeDropsTheResetsAndKeepsTheSessionStartOnlyForSessionStartResets() {
        ColumnResetSettings reset = new ColumnResetSettings();
        reset.setSessionStart(TimeUnit.HOURS.toNanos(1));
        reset.setLastManualResetTimeBid(TimeUnit.HOURS.toNanos(5));
        // While resets are turned off, setting the type drops the manual reset at 5 h and adds no
        // session start.
        reset.setResetType(ColumnResetSettings.ResetType.SESSION_START);
        assertTrue(reset.getResets(true).isEmpty());

        reset.setTurnedOn(true);
        // Turned on, the SESSION_START type keeps only the session start at 1 h as a reset.
        reset.setResetType(ColumnResetSettings.ResetType.SESSION_START);
        assertEquals(Set.of(TimeUnit.HOURS.toNanos(1)), reset.getResets(true));
        // Changing to EVERY drops the resets, the session start included.
        reset.setResetType(ColumnResetSettings.ResetType.EVERY);
        assertTrue(reset.getResets(false).isEmpty());
    }
}
