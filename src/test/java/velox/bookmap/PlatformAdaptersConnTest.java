/*
 * Tests that adapter installs and removals are staged in a temporary modules folder and take
 * effect only when a fresh PluginStore over that folder reloads it. Each test builds new stores
 * over the same folder, so anything staged must survive on disk rather than inside one store
 * object. The tests cover the full install-then-remove cycle, a staged copy that changes before
 * the load and is then dropped, and a file name that points outside the folder being refused.
 */
package velox.bookmap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.google.gson.Gson;

import velox.api.layer1.plugins.PluginInfo;

/**
 * Platform adapters added and removed in the modules folder: a change is staged by the plugin
 * manager and takes effect when the folder is loaded at the next start, without the plugin server.
 */
class PlatformAdaptersConnTest {

    static PluginInfo adapter(String fileName) {
        // Only the file name varies. The other fields are fixed values for one demo adapter, and
        // the name is pasted straight into the JSON text.
        return new Gson().fromJson("{\"name\":\"Demo adapter\",\"version\":\"1.0\",\"fileName\":\"" + fileName
                + "\",\"apiVersion\":1,\"minBmVersion\":\"7.0\",\"maxBmVersion\":\"8.0\"}", PluginInfo.class);
    }

    static List<String> installedAfterRestart(File dir) {
        // A new store followed by reload stands for the next start, so the result shows only what
        // was applied from disk.
        PluginStore store = new PluginStore(dir);
        store.reload();
        return store.getInstalledPlugins().stream().map(PluginInfo::getFileName).collect(Collectors.toList());
    }

    @Test
    void stagedAdapterIsInstalledAndRemovedAtTheNextStart(@TempDir File dir) {
        PluginStore store = new PluginStore(dir);
        store.stageInstall(adapter("demo-adapter.jar"), "adapter classes".getBytes(StandardCharsets.UTF_8));
        // Staging leaves the current store's installed list untouched, because the change waits
        // for the next load.
        assertTrue(store.getInstalledPlugins().isEmpty());

        assertEquals(List.of("demo-adapter.jar"), installedAfterRestart(dir));
        assertTrue(new File(dir, "demo-adapter.jar").isFile());

        // Removal is staged through a separate store instance, which shows the staged state is
        // read back from the folder.
        new PluginStore(dir).stageRemoval(adapter("demo-adapter.jar"));
        assertEquals(List.of(), installedAfterRestart(dir));
        assertFalse(new File(dir, "demo-adapter.jar").exists());
    }

    @Test
    void adapterChangedAfterStagingIsDroppedAtLoad(@TempDir File dir) throws Exception {
        new PluginStore(dir).stageInstall(adapter("demo-adapter.jar"), "adapter classes".getBytes(StandardCharsets.UTF_8));
        // The staged copy under pending-install is overwritten with different bytes, so what gets
        // loaded no longer matches what was staged.
        Files.write(new File(new File(dir, "pending-install"), "demo-adapter.jar").toPath(),
                "other classes".getBytes(StandardCharsets.UTF_8));

        assertEquals(List.of(), installedAfterRestart(dir));
        assertFalse(new File(dir, "demo-adapter.jar").exists());
    }

    @Test
    void adapterFileNameMustStayInTheModulesFolder(@TempDir File dir) {
        PluginStore store = new PluginStore(dir);
        // "../outside.jar" would resolve to the temporary folder's parent, which is where the next
        // line checks that nothing was written.
        assertThrows(RuntimeException.class, () -> store.stageInstall(adapter("../outside.jar"), new byte[] { 1 }));
        assertFalse(new File(dir.getParentFile(), "outside.jar").exists());
    }
}
