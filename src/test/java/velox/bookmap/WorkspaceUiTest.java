/*
 * Drives SettingsManager's workspace calls: subscriptions are added to the current workspace,
 * saved to a .bmw file with a list of open tab aliases, and loaded back. The first test checks
 * that only aliases in the tab list are written, in tab order, and that loading makes that file
 * current. The other two check that a failed save writes no file, and that a refused or unreadable
 * workspace leaves the current file and subscriptions as they were. The version mismatch case
 * answers a modal dialog, so that load runs on its own thread.
 */
package velox.bookmap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import velox.config.beans.Subscription;

/**
 * Workspaces: a workspace saved as a .bmw file is reopened with its instruments in tab order.
 */
class WorkspaceUiTest {

    @Test
    void savedWorkspaceReopensWithItsInstruments(@TempDir Path dir) {
        SettingsManager settings = SettingsManager.getInstance();
        // Called with no file this gives a workspace with no subscriptions, as the check after the
        // save shows.
        assertTrue(settings.loadWorkspace(null, null, false));
        List<Subscription> subscriptions = settings.getWorkspaceSettings().getSubscriptions();
        // Added straight into the live list the workspace settings return.
        subscriptions.add(subscription("ESZ6@RITHMIC", "ESZ6", "CME"));
        subscriptions.add(subscription("NQZ6@RITHMIC", "NQZ6", "CME"));
        subscriptions.add(subscription("CLZ6@RITHMIC", "CLZ6", "NYMEX"));

        File file = dir.resolve("day.bmw").toFile();
        // CL has no open tab, so it is not kept.
        settings.saveWorkspaceTo(file, List.of("NQZ6@RITHMIC", "ESZ6@RITHMIC"));

        assertTrue(settings.loadWorkspace(null, null, false));
        assertTrue(settings.getWorkspaceSettings().getSubscriptions().isEmpty());

        // The saved file is loaded, and it becomes the workspace file.
        assertTrue(settings.loadWorkspace(null, file.getPath(), true));
        assertEquals(file.getAbsoluteFile(), settings.getWorkspaceFile().getAbsoluteFile());
        List<Subscription> reopened = settings.getWorkspaceSettings().getSubscriptions();
        // Aliases come back in the order of the tab list given to the save, NQ before ES, not in
        // the order added.
        assertEquals(List.of("NQZ6@RITHMIC", "ESZ6@RITHMIC"),
                reopened.stream().map(Subscription::getAlias).collect(Collectors.toList()));
        // Compared as a whole, so symbol, exchange and type all come back from the file.
        assertEquals(subscription("ESZ6@RITHMIC", "ESZ6", "CME"), reopened.get(1));
    }

    @Test
    void tabWithoutSubscriptionFailsTheSaveAndWritesNothing(@TempDir Path dir) {
        SettingsManager settings = SettingsManager.getInstance();
        settings.loadWorkspace(null, null, false);
        settings.getWorkspaceSettings().getSubscriptions().add(subscription("ESZ6@RITHMIC", "ESZ6", "CME"));
        File file = dir.resolve("broken.bmw").toFile();

        // GCZ6 has a tab but no subscription, so the save throws.
        assertThrows(RuntimeException.class, () -> settings.saveWorkspaceTo(file, List.of("ESZ6@RITHMIC", "GCZ6@RITHMIC")));
        assertFalse(file.exists());
        assertEquals(1, settings.getWorkspaceSettings().getSubscriptions().size());
    }

    @Test
    void workspaceThatIsNotLoadedLeavesTheCurrentOne(@TempDir Path dir) throws Exception {
        SettingsManager settings = SettingsManager.getInstance();
        settings.loadWorkspace(null, null, false);
        settings.getWorkspaceSettings().getSubscriptions().add(subscription("ESZ6@RITHMIC", "ESZ6", "CME"));
        File current = settings.getWorkspaceFile();
        // A workspace of version 3, which leads to the version mismatch dialog.
        Path old = Files.writeString(dir.resolve("old.bmw"), "{\"settings\":{\"version\":3}}");
        // Not valid JSON.
        Path broken = Files.writeString(dir.resolve("broken.bmw"), "{ not json");

        // The version mismatch dialog answered with "Load another file".
        FutureTask<Boolean> load = new FutureTask<>(() -> settings.loadWorkspace(null, old.toString(), true));
        // The load blocks until the dialog is answered, so it runs on its own thread while this
        // one finds and clicks the button.
        new Thread(load).start();
        JDialog dialog = HeatmapChartTest.awaitWindow(JDialog.class, d -> "Workspace version mismatch".equals(d.getTitle()));
        SwingUtilities.invokeAndWait(LiveConnectionConnTest.find(dialog, JButton.class, b -> "Load another file".equals(b.getText()))::doClick);
        // Choosing "Load another file" makes the load return false.
        assertFalse(load.get(10, TimeUnit.SECONDS));
        assertThrows(RuntimeException.class, () -> settings.loadWorkspace(null, broken.toString(), true));

        // Neither the refused nor the unreadable file replaced the current workspace or its one
        // subscription.
        assertEquals(current, settings.getWorkspaceFile());
        assertEquals(1, settings.getWorkspaceSettings().getSubscriptions().size());
    }

    /**
     * Builds a subscription whose type is always "FUT@RITHMIC"; only alias, symbol and exchange
     * vary.
     */
    private static Subscription subscription(String alias, String symbol, String exchange) {
        Subscription subscription = new Subscription();
        subscription.setAlias(alias);
        subscription.setSymbol(symbol);
        subscription.setExchange(exchange);
        subscription.setType("FUT@RITHMIC");
        return subscription;
    }
}
