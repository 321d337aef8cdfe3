package velox.bookmap;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Canvas;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JPopupMenu;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Cloud notes in the live main window (HeatmapChartTest's window): a column turned into a cloud
 * notes column gets its download URL from the configure dialog, and the notes of a CSV served from
 * this machine are shown in the column.
 */
class CloudNotesUiTest {

    static HttpServer server;

    @BeforeAll
    static void buildWindow() throws Exception {
        HeatmapChartTest.buildLiveWindowAndSubscribe();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/notes.csv", notes("\n"));
        // The same notes with carriage returns alone ending the lines.
        server.createContext("/cr.csv", notes("\r"));
        // A price the notes can't be placed at.
        server.createContext("/bad.csv", exchange -> {
            byte[] csv = "Symbol,Price_Level,Note\nXYZ,high,Somewhere\n".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, csv.length);
            exchange.getResponseBody().write(csv);
            exchange.close();
        });
        server.start();
    }

    /** Serves a notes file for XYZ and another symbol, its lines ended by the given text. */
    static HttpHandler notes(String lineEnd) {
        return exchange -> {
            double pips = HeatmapChartTest.source.getInstrument("XYZ").instrumentInfo.pips;
            byte[] csv = String.join(lineEnd, "Symbol,Price_Level,Note", "XYZ," + 40 * pips + ",Local level",
                    "OTHER," + 50 * pips + ",Not ours", "").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, csv.length);
            exchange.getResponseBody().write(csv);
            exchange.close();
        };
    }

    @AfterAll
    static void stop() throws Exception {
        server.stop(0);
        HeatmapChartTest.closeWindows();
    }

    @Test
    void notesFromAUrlOnThisMachineAppearInTheCloudNotesColumn() throws Exception {
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/notes.csv";
        SettingsColumn column = configureFirstCobColumn(url);

        assertEquals(ColumnType.CLN.name(), column.getSettings().getType());
        assertEquals(url, column.getSettings().getCloudNotesSettings().getActiveDownloadUrl());
        // Only the row of this instrument's symbol, at its price in ticks.
        HeatmapChartTest.await(() -> !notes(column).isEmpty() && !notes(column).get(0).endsWith("Loading..."));
        assertEquals(List.of("40 Local level"), notes(column));
    }

    @Test
    void notesOfAFileWithCarriageReturnLineEndsAppear() throws Exception {
        SettingsColumn column = configureFirstCobColumn("http://127.0.0.1:" + server.getAddress().getPort() + "/cr.csv");
        try {
            HeatmapChartTest.await(() -> !notes(column).isEmpty() && !notes(column).get(0).endsWith("Loading..."));
            assertEquals(List.of("40 Local level"), notes(column));
        } finally {
            // A cloud notes column goes back to an order book column, which the other cases turn.
            SwingUtilities.invokeAndWait(columnMenuItem(HeatmapChartTest.window.getFrame(), HeatmapChartTest.chart(),
                    ColumnType.CLN, new AtomicReference<>(), null, "Current Order Book")::doClick);
        }
    }

    @Test
    void notesThatCannotBeReadShowTheReadingErrorAndDropTheUrl() throws Exception {
        SettingsColumn column = configureFirstCobColumn("http://127.0.0.1:" + server.getAddress().getPort() + "/bad.csv");
        assertEquals("Error happened when reading notes\nPlease make sure notes file is in correct format\n"
                + "Please see log for more info", ErrorReportsUiTest.closeMessage("Error when reading notes"));
        assertEquals("", column.getSettings().getCloudNotesSettings().getActiveDownloadUrl());
    }

    /**
     * Turns the first current-order-book column into a cloud notes column from its context menu,
     * accepts the disclaimer and saves the given URL in the configure dialog. The item's dialogs
     * are modal, so it is clicked off this thread.
     */
    static SettingsColumn configureFirstCobColumn(String url) throws Exception {
        AtomicReference<SettingsColumn> column = new AtomicReference<>();
        AbstractButton item = columnMenuItem(HeatmapChartTest.window.getFrame(), HeatmapChartTest.chart(), ColumnType.COB,
                column, "Notes", "Cloud Notes");
        SwingUtilities.invokeLater(item::doClick);
        JDialog disclaimer = showing(w -> w instanceof JDialog && "Cloud notes disclaimer".equals(((JDialog) w).getTitle()));
        SwingUtilities.invokeLater(() -> LiveConnectionConnTest.find(disclaimer.getContentPane(), AbstractButton.class,
                b -> "OK".equals(b.getText())).doClick());
        JDialog dialog = showing(w -> "configure-cloud-notes-dialog".equals(w.getName()));
        SwingUtilities.invokeAndWait(() -> {
            LiveConnectionConnTest.find(dialog.getContentPane(), JComboBox.class,
                    c -> "cloud-notes-url-combobox".equals(c.getName())).setSelectedItem(url);
            LiveConnectionConnTest.find(dialog.getContentPane(), AbstractButton.class,
                    b -> "save-button".equals(b.getName())).doClick();
        });
        return column.get();
    }

    /**
     * Right-clicks the first column of the given type and returns the item of the given text from
     * its context menu, or from the submenu of that name when one is given; the menu is closed.
     */
    static AbstractButton columnMenuItem(Window frame, BookMapChart chart, ColumnType type,
            AtomicReference<SettingsColumn> column, String submenu, String text) throws Exception {
        AtomicReference<AbstractButton> item = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> {
            BookmapGlPanel view = LiveConnectionConnTest.find(frame, BookmapGlPanel.class, p -> true);
            int x = 0;
            int index = 0;
            while (ColumnType.valueOf(view.getColumnAtIndex(index).getSettings().getType()) != type) {
                x += view.getColumnAtIndex(index++).getWidth();
            }
            column.set(view.getColumnAtIndex(index));
            // A right click released over the column opens its context menu.
            Canvas canvas = chart.getPanel();
            canvas.dispatchEvent(new MouseEvent(canvas, MouseEvent.MOUSE_RELEASED, System.currentTimeMillis(),
                    InputEvent.BUTTON3_DOWN_MASK, x + column.get().getWidth() / 2, 10, 1, true, MouseEvent.BUTTON3));
            JPopupMenu menu = (JPopupMenu) MenuSelectionManager.defaultManager().getSelectedPath()[0];
            java.awt.Container items = submenu == null ? menu
                    : LiveConnectionConnTest.find(menu, JMenu.class, m -> submenu.equals(m.getText())).getPopupMenu();
            item.set(LiveConnectionConnTest.find(items, AbstractButton.class, b -> text.equals(b.getText())));
            menu.setVisible(false);
        });
        return item.get();
    }

    static List<String> notes(SettingsColumn column) {
        return notes(HeatmapChartTest.window.getFrame(), HeatmapChartTest.chart(), ColumnType.CLN, column);
    }

    static List<String> notes(Window frame, BookMapChart chart, ColumnType type, SettingsColumn column) {
        return chart.getNote(type, index(frame, column)).getAllNotes().stream()
                .map(n -> n.price + " " + n.note).collect(Collectors.toList());
    }

    static int index(Window frame, SettingsColumn column) {
        BookmapGlPanel view = LiveConnectionConnTest.find(frame, BookmapGlPanel.class, p -> true);
        int i = 0;
        while (view.getColumnAtIndex(i) != column) {
            i++;
        }
        return i;
    }

    @SuppressWarnings("unchecked")
    static <T extends Window> T showing(java.util.function.Predicate<Window> match) throws Exception {
        AtomicReference<Window> found = new AtomicReference<>();
        HeatmapChartTest.await(() -> {
            for (Window w : Window.getWindows()) {
                if (w.isShowing() && match.test(w)) {
                    found.set(w);
                    return true;
                }
            }
            return false;
        });
        return (T) found.get();
    }
}
