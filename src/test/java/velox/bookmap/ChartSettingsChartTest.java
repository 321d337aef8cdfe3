/*
 * Checks that per-chart settings changed in the live window reach the chart, its toolbar and the
 * settings store that SettingsManager keeps for each symbol. One live window is built before all
 * tests and closed after them, so the tests share the chart of "XYZ" and the stored settings.
 * Several tests flip the zoom-buttons flag relative to its current value, so they do not depend on
 * the state an earlier test left. heatmapMenu opens the heatmap's context menu with synthetic
 * mouse events, and clickMenuItem walks its submenus by text; ChartToolsChartTest also uses
 * clickMenuItem. A control that opens a modal dialog is clicked with invokeLater, and the dialog
 * is then found with awaitWindow, because a click run with invokeAndWait would not return until
 * the dialog closed.
 */
package velox.bookmap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Canvas;
import java.awt.Point;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.MenuElement;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import velox.config.beans.ChartSettings;

/**
 * Per-chart settings changed through the live window of HeatmapChartTest: the chart's configuration
 * dialog opened from its toolbar, and the chart settings menu of the heatmap's context menu.
 */
class ChartSettingsChartTest {

    @BeforeAll
    static void buildLiveWindow() throws Exception {
        HeatmapChartTest.buildLiveWindowAndSubscribe();
    }

    @AfterAll
    static void closeWindows() throws Exception {
        HeatmapChartTest.closeWindows();
    }

    @Test
    void zoomButtonsBoxOfTheToolbarsConfigurationDialogShowsTheChartsZoomButtons() throws Exception {
        BookMapChart chart = HeatmapChartTest.chart();
        // The dialog is modal: the click that opens it returns when it closes.
        SwingUtilities.invokeLater(() -> LiveConnectionConnTest.find(chart.getToolbar(), AbstractButton.class,
                b -> "toolsbar_configuration".equals(b.getName())).doClick());
        // Any dialog of this class is accepted, since the toolbar button is the only thing in this
        // test that opens one.
        ChartSettingsDialog dialog = HeatmapChartTest.awaitWindow(ChartSettingsDialog.class, w -> true);
        // The flag is read before the click, so the test asserts the flipped value whatever
        // earlier tests left.
        boolean shown = chart.getSettings().getToolbarSettings().isShowZoomButtons();
        // The checkbox opens no dialog, so invokeAndWait is used and the click has run when the
        // call returns.
        SwingUtilities.invokeAndWait(() -> LiveConnectionConnTest.find(dialog.getContentPane(), AbstractButton.class,
                b -> "check_box_show_zoom_buttons".equals(b.getName())).doClick());
        // The toolbar's button visibility may update after the click, so it is awaited before the
        // settings are asserted.
        HeatmapChartTest.await(() -> chart.getToolbar().zoomInButton.isVisible() == !shown);
        assertEquals(!shown, chart.getSettings().getToolbarSettings().isShowZoomButtons());
        // The stored settings of "XYZ" must hold the change too, not only the chart's live bean.
        assertEquals(!shown, SettingsManager.getInstance().getChartSettings("XYZ").getToolbarSettings().isShowZoomButtons());
        // Hiding the modal dialog ends its loop, which lets the click queued above return.
        SwingUtilities.invokeAndWait(() -> dialog.setVisible(false));
    }

    /** Right-clicks the chart's heatmap and returns the context menu it opens. */
    static JPopupMenu heatmapMenu(BookMapChart chart) throws Exception {
        // Left of the current time's column, where the heatmap's own menu answers, and at its top,
        // away from the volume dots of the trades.
        HeatmapChartTest.await(() -> chart.getCurrentTimeColumn() >= 12);
        // Carries the menu out of the event-thread task to the caller.
        AtomicReference<JPopupMenu> menu = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> {
            BookmapGlPanel view = chart.getGlPanel();
            // Sums the widths of the columns before the first HEATMAP column, giving that column's
            // left edge; with columns of widths 40 and 60 before it, x is 100. The loop relies on
            // the view having a HEATMAP column.
            int x = 0;
            int index = 0;
            while (ColumnType.valueOf(view.getColumnAtIndex(index).getSettings().getType()) != ColumnType.HEATMAP) {
                x += view.getColumnAtIndex(index++).getWidth();
            }
            Canvas canvas = chart.getPanel();
            // Six pixels into the heatmap column and one row height down, at the top of the
            // heatmap.
            Point point = new Point(x + 6, CanvasChart.getRowHeight());
            // A move to the point comes before the right click, as it would with a real pointer.
            canvas.dispatchEvent(new MouseEvent(canvas, MouseEvent.MOUSE_MOVED, System.currentTimeMillis(), 0,
                    point.x, point.y, 0, false, MouseEvent.NOBUTTON));
            canvas.dispatchEvent(new MouseEvent(canvas, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(),
                    InputEvent.BUTTON3_DOWN_MASK, point.x, point.y, 1, false, MouseEvent.BUTTON3));
            // The popup that the click opens is the first element of the menu selection path.
            menu.set((JPopupMenu) MenuSelectionManager.defaultManager().getSelectedPath()[0]);
            // The mouse leaves the chart for the menu.
            canvas.dispatchEvent(new MouseEvent(canvas, MouseEvent.MOUSE_EXITED, System.currentTimeMillis(), 0,
                    point.x, point.y, 0, false, MouseEvent.NOBUTTON));
        });
        return menu.get();
    }

    /**
     * Clicks the menu item reached through the submenus of the given texts after closing the menu;
     * the click is queued, since a dialog it opens may be modal.
     */
    static void clickMenuItem(JPopupMenu menu, String... texts) throws Exception {
        AtomicReference<JMenuItem> item = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> {
            // Starts at the popup itself, and each text moves one level down.
            MenuElement element = menu;
            for (String text : texts) {
                MenuElement next = null;
                for (MenuElement child : element.getSubElements()) {
                    // A JMenu's sub-element is its popup, so the items inside that popup are
                    // searched; a plain item is compared directly. For example, "Chart settings"
                    // is found among the top items, and "Inherit chart settings from..." inside
                    // that menu's popup.
                    for (MenuElement candidate : child instanceof JPopupMenu ? child.getSubElements() : new MenuElement[] {child}) {
                        if (candidate instanceof JMenuItem && text.equals(((JMenuItem) candidate).getText())) {
                            // When two items share a text, the last one found is kept.
                            next = candidate;
                        }
                    }
                }
                element = next;
                if (element == null) {
                    // Leaves the item unset, so the assertion below fails with the whole path as
                    // its message.
                    return;
                }
            }
            item.set((JMenuItem) element);
            // The selection and the popup are closed before the click is queued, so no menu is
            // left open.
            MenuSelectionManager.defaultManager().clearSelectedPath();
            menu.setVisible(false);
        });
        assertTrue(item.get() != null, String.join(" > ", texts));
        SwingUtilities.invokeLater(item.get()::doClick);
    }

    @Test
    void chartInheritsTheSettingsOfTheSymbolPickedInTheInheritDialog() throws Exception {
        // Settings saved earlier by a chart of another symbol.
        boolean shown = chartOf("XYZ").getSettings().getToolbarSettings().isShowZoomButtons();
        // Saves settings for another symbol, "ABC", with the opposite flag, so inheriting them
        // shows as a flip on the chart.
        ChartSettings other = new ChartSettings();
        other.setSymbol("ABC");
        other.getToolbarSettings().setShowZoomButtons(!shown);
        SettingsManager.getInstance().saveChartSettings(other);

        clickMenuItem(heatmapMenu(chartOf("XYZ")), "Chart settings", "Inherit chart settings from...", "Search...");
        // The title tells this dialog apart from other windows of the same class.
        InheritSettingsDialog dialog = HeatmapChartTest.awaitWindow(InheritSettingsDialog.class, w -> "Inherit chart settings from...".equals(w.getTitle()));
        SwingUtilities.invokeAndWait(() -> {
            JTable symbols = LiveConnectionConnTest.find(dialog.getContentPane(), JTable.class, t -> true);
            // Selects the row of "ABC"; if the symbol were listed twice, the last row would stay
            // selected.
            for (int row = 0; row < symbols.getRowCount(); row++) {
                if ("ABC".equals(symbols.getValueAt(row, 0))) {
                    symbols.setRowSelectionInterval(row, row);
                }
            }
            LiveConnectionConnTest.find(dialog.getContentPane(), AbstractButton.class, b -> "OK".equals(b.getText())).doClick();
        });
        // Looked up on each check, and null is allowed, because the instrument's listener may not
        // be a BookMapChart while the settings are applied.
        HeatmapChartTest.await(() -> chartOf("XYZ") != null
                && chartOf("XYZ").getSettings().getToolbarSettings().isShowZoomButtons() == !shown);
        HeatmapChartTest.await(() -> chartOf("XYZ").getToolbar().zoomInButton.isVisible() == !shown);
        // Only the settings are copied; the chart keeps its own symbol.
        assertEquals("XYZ", chartOf("XYZ").getSettings().getSymbol());
    }

    static BookMapChart chartOf(String alias) {
        // The chart is found as the order listener of the instrument tracked under the alias; the
        // method returns null if there is no such instrument or the listener is something else.
        InstrumentTracker instrument = HeatmapChartTest.source.getInstrument(alias);
        return instrument != null && instrument.orderListener instanceof BookMapChart
                ? (BookMapChart) instrument.orderListener : null;
    }

    @Test
    void resetThisChartSettingsGivesTheChartTheDefaultSettings() throws Exception {
        // The default comes from a fresh bean, so the test does not hard-code it.
        boolean byDefault = new ChartSettings().getToolbarSettings().isShowZoomButtons();
        // Set opposite to the default so that the reset has a visible effect.
        SwingUtilities.invokeAndWait(() -> chartOf("XYZ").getSettings().getToolbarSettings().setShowZoomButtons(!byDefault));

        clickMenuItem(heatmapMenu(chartOf("XYZ")), "Chart settings", "Reset this chart settings");
        HeatmapChartTest.await(() -> chartOf("XYZ") != null
                && chartOf("XYZ").getSettings().getToolbarSettings().isShowZoomButtons() == byDefault
                && chartOf("XYZ").getToolbar().zoomInButton.isVisible() == byDefault);
        // The reset must reach the stored settings as well as the live chart.
        assertEquals(byDefault, SettingsManager.getInstance().getChartSettings("XYZ").getToolbarSettings().isShowZoomButtons());
    }

    @Test
    void aNewChartOfASymbolWithoutSettingsTakesTheLastUsedOnesUnlessAskedForNew() throws Exception {
        ChartSettings last = new ChartSettings();
        last.setSymbol("LAST");
        // "LAST" is saved with the non-default flag, so taking its settings shows as a difference
        // from a fresh bean.
        last.getToolbarSettings().setShowZoomButtons(!new ChartSettings().getToolbarSettings().isShowZoomButtons());
        AtomicReference<ChartSettings> inherited = new AtomicReference<>();
        // On the event thread, where the live chart saves its own settings.
        SwingUtilities.invokeAndWait(() -> {
            SettingsManager.getInstance().saveChartSettings(last);
            // With false, a symbol that has no saved settings gets a copy of the last saved ones
            // under its own symbol.
            inherited.set(SettingsManager.getInstance().copyChartSettings("NEW", false));
        });
        assertEquals("NEW", inherited.get().getSymbol());
        assertEquals(last.getToolbarSettings().isShowZoomButtons(), inherited.get().getToolbarSettings().isShowZoomButtons());
        // With true, no copy is made and null comes back.
        assertEquals(null, SettingsManager.getInstance().copyChartSettings("NEW", true));
    }

    @Test
    void inheritDialogListsOtherSymbolsOnceAndFiltersThemLiterally() throws Exception {
        // "ES.Z" and "ESZ" differ only by a dot, so a pattern filter "s.z" would match both; a
        // literal filter matches only "ES.Z".
        for (String symbol : new String[] {"ES.Z", "ESZ", "NQ"}) {
            ChartSettings settings = new ChartSettings();
            settings.setSymbol(symbol);
            SettingsManager.getInstance().saveChartSettings(settings);
        }
        AtomicReference<JTable> table = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> {
            // "NQ" is given as the dialog's own symbol; the assertions below check that it is not
            // listed.
            InheritSettingsDialog dialog = new InheritSettingsDialog(null, "NQ", null);
            dialog.showDialog();
            // Shown twice, to check that repeated showing does not add rows again.
            dialog.showDialog();
            table.set(LiveConnectionConnTest.find(dialog.getContentPane(), JTable.class, t -> true));
            int listed = 0;
            // Counted in the model, which holds every row, not only the rows the filter lets
            // through.
            for (int row = 0; row < table.get().getModel().getRowCount(); row++) {
                listed += "ESZ".equals(table.get().getModel().getValueAt(row, 0)) ? 1 : 0;
            }
            assertEquals(1, listed);
            // The filter text is lower case while the symbol is upper case, so the assertion below
            // also shows the match ignores case.
            LiveConnectionConnTest.find(dialog.getContentPane(), javax.swing.JTextField.class, f -> true).setText("s.z");
        });
        // Checked in a second event-thread task, after any work that the text change queued.
        SwingUtilities.invokeAndWait(() -> {
            // The view's row count reflects the filter, while the model below still holds every
            // listed symbol.
            assertEquals(1, table.get().getRowCount());
            assertEquals("ES.Z", table.get().getValueAt(0, 0));
            for (int row = 0; row < table.get().getModel().getRowCount(); row++) {
                assertFalse("NQ".equals(table.get().getModel().getValueAt(row, 0)));
            }
            SwingUtilities.getWindowAncestor(table.get()).dispose();
        });
    }
}
