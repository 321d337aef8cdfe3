/*
 * Builds the main menu bar on the event thread against a proxy host that logs each ChartActions
 * method it receives. It then clicks every labelled item in turn and checks that the first logged
 * method is the expected action name. Static state is set first: the native painter, the data
 * library path, the version flag and the always-on-top setting. A second proxy stands in for the
 * controller. All mismatches are gathered by assertAll, so one run reports every wrong item.
 */
package velox.bookmap;

import static org.junit.jupiter.api.Assertions.assertAll;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.awt.Component;
import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The main menu bar as MainPanel builds it, with a host that records which of its actions each
 * item reaches.
 */
class MenuActionsUiTest {

    @Test
    void eachMenuItemReachesTheActionItNames(@TempDir Path dataLibrary) throws Exception {
        // Main loads the painter library on start, before the menu reads the smoothing setting.
        NativeLoader.initialize();
        // Cleared by "Refresh and clear data library".
        BuildFlags.dataLibraryPath = dataLibrary;
        VersionInfo.enabled = true;
        List<String> calls = new ArrayList<>();
        // Each host call appends its method name to calls; only the first entry after a click is
        // compared.
        ChartActions host = (ChartActions) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {ChartActions.class}, (proxy, method, args) -> {
                    calls.add(method.getName());
                    return null;
                });
        // For any boolean method the controller answers true only when it is isRunning, so the
        // menu sees a running controller; every other method gets null.
        BookmapApi controller = (BookmapApi) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {BookmapApi.class}, (proxy, method, args) -> method.getReturnType() == boolean.class
                        ? method.getName().equals("isRunning") : null);
        SettingsStore.putSetting("allow_main_window_always_on_top", "1");

        // A LinkedHashMap keeps insertion order, so items are clicked and reported in the order
        // listed here.
        Map<String, String> expected = new LinkedHashMap<>();
        expected.put("Create New Workspace", "resetView");
        expected.put("Open Workspace", "lockLayout");
        expected.put("Save Workspace", "maximizePanel");
        expected.put("Save Workspace As...", "openSettings");
        expected.put("List instruments with Alex Rivers' notes", "deleteItem");
        expected.put("List cross instrument trading pairs", "exportChart");
        expected.put("Alerts", "toggleGrid");
        expected.put("Show log file", "startFeed");
        expected.put("Open user folder", "zoomToFit");
        expected.put("Schedule", "highlightLevel");
        expected.put("Refresh and clear data library", "exitChart");
        expected.put("Exit", "openDialog");
        expected.put("Always on top", "setAutoScroll");
        expected.put("Color settings", "quitApp");
        expected.put("Configuration", "updateSettings");
        expected.put("Manage plugins", "validateInput");
        expected.put("Orders-related dialogs configuration", "resizeChart");
        expected.put("Reset all chart settings", "applyStyle");
        expected.put("Chart refresh rate", "copyData");
        expected.put("Release notes", "abortAction");
        expected.put("Deactivate", "refreshChart");
        expected.put("Third party libraries", "showWindow");
        expected.put("About...", "hideWindow");
        expected.put("Report a problem", "reportProblem");
        expected.put("Provide feedback", "saveLayout");

        // Filled on the event thread and read only after invokeAndWait returns, which makes every
        // write visible to the assertions.
        Map<String, String> reached = new LinkedHashMap<>();
        SwingUtilities.invokeAndWait(() -> {
            MainMenuBar menuBar = new MainMenuBar(host, controller);
            menuBar.finishLayout();
            for (String text : expected.keySet()) {
                JMenuItem item = find(menuBar.getSubElements(), text);
                assertNotNull(item, text);
                // Cleared before each click so calls made during construction or by the previous
                // item do not count.
                calls.clear();
                // doClick with 0 fires the item's action listeners synchronously with no
                // pressed-state delay, so calls is complete when it returns.
                item.doClick(0);
                // A click that reaches no host method is stored as null, which then fails against
                // the expected name.
                reached.put(text, calls.isEmpty() ? null : calls.get(0));
            }
        });
        // Every comparison runs even after one fails, and each failure is tagged with its menu
        // text.
        assertAll(expected.entrySet().stream()
                .map(e -> () -> assertEquals(e.getValue(), reached.get(e.getKey()), e.getKey())));
    }

    /**
     * Depth-first search over menu elements in menu order: the first item whose text equals the
     * label is returned, and null means none matched.
     */
    private static JMenuItem find(javax.swing.MenuElement[] elements, String text) {
        for (javax.swing.MenuElement element : elements) {
            Component component = element.getComponent();
            // JMenu extends JMenuItem, so it is tested first; a submenu's own label is never
            // returned, only the items inside its popup.
            if (component instanceof JMenu) {
                JMenuItem found = find(((JMenu) component).getPopupMenu().getSubElements(), text);
                if (found != null) {
                    return found;
                }
            } else if (component instanceof JMenuItem && text.equals(((JMenuItem) component).getText())) {
                return (JMenuItem) component;
            }
        }
        return null;
    }
}
