/*
 * Keeps installed plugins on disk as pairs of an artifact file and a JSON ".metadata" file, plus
 * two staging directories. Changes requested at runtime are only staged: stageInstall writes files
 * into pending-install, stageRemoval puts an empty marker into pending-remove, and both set
 * hasPendingChanges. reload applies removals before installs, so an update frees the old files
 * before the new ones are moved in. It then rebuilds the installed list, deleting pairs whose
 * checksum or API version fails the check. showManager will not open the manager dialog while
 * changes are pending.
 */
package velox.bookmap;

import com.google.gson.Gson;

import java.awt.Frame;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Stream;

import javax.swing.JOptionPane;

import org.apache.commons.io.IOUtils;

import velox.api.layer1.annotations.Layer1ApiVersionValue;
import velox.api.layer1.common.Log;
import velox.api.layer1.plugins.PluginInfo;
import velox.common.Utils;

public class PluginStore {
    private static final Gson gson = new Gson();

    private File dataDir;
    private File pendingInstallDir;
    private File pendingRemoveDir;
    private List<PluginInfo> installedPlugins = new ArrayList<>();
    /**
     * Only the stage methods set this, and nothing here clears it, so once set it stays true for
     * the life of this store.
     */
    private boolean hasPendingChanges = false;

    PluginStore() {
        // Uses the external modules directory as the data root.
        this(ExternalModuleLoader.externalModulesDir);
    }

    /**
     * @param dataDir directory where plugins will be saved. Expected structure:
     *                &lt;file&gt; - plugin artifact
     *                &lt;file&gt;.metadata - plugin info file
     *                pending-install/&lt;file&gt;[.metadata]
     *                    - same structure as above, for plugins waiting for install
     *                pending-remove/&lt;file&gt;.metadata
     *                    - marker for plugins waiting for removal
     */
    public PluginStore(File dataDir) {
        this.dataDir = dataDir;
        pendingInstallDir = new File(dataDir, "pending-install");
        pendingRemoveDir = new File(dataDir, "pending-remove");

        // Creates only the directories that are missing. A failed mkdirs is not reported here.
        Stream.of(dataDir, pendingInstallDir, pendingRemoveDir)
              .filter(f -> !f.exists())
              .forEach(File::mkdirs);
    }

    public void reload() {
        applyPendingChanges();
        loadInstalled();
    }

    public void applyPendingChanges() {
        applyPendingRemovals();
        applyPendingInstalls();
    }

    /**
     * For each marker X.metadata, deletes dataDir/X, then dataDir/X.metadata, then the marker. A
     * file that is already gone counts as deleted. The chain stops at the first failure, so the
     * marker stays and the removal is retried on the next run.
     */
    private void applyPendingRemovals() {
        for (File f : pendingRemoveDir.listFiles()) {
            String pluginName = f.getName();
            if (!pluginName.endsWith(".metadata")) {
                continue;
            }
            // Strips the suffix, e.g. "foo.jar.metadata" becomes "foo.jar".
            pluginName = pluginName.substring(0, pluginName.length() - ".metadata".length());

            File metadataFile = new File(dataDir, f.getName());
            File pluginFile = new File(dataDir, pluginName);

            if (!pluginFile.delete() && pluginFile.exists()) {
                Log.warn("Failed to delete "+pluginFile);
            }
            else if (!metadataFile.delete() && metadataFile.exists()) {
                Log.warn("Failed to delete "+metadataFile);
            }
            else if (!f.delete()) {
                Log.warn("Failed to delete "+f);
            }
        }
    }

    private void applyPendingInstalls() {
        for (File f : pendingInstallDir.listFiles()) {
            String pluginName = f.getName();
            if (!pluginName.endsWith(".metadata")) {
                continue;
            }
            pluginName = pluginName.substring(0, pluginName.length() - ".metadata".length());

            File pendingPlugin = new File(pendingInstallDir, pluginName);

            // Metadata without its artifact stays pending and is not moved.
            if (!pendingPlugin.exists()) {
                continue;
            }

            File metadataFile = new File(dataDir, f.getName());
            File pluginFile = new File(dataDir, pluginName);

            // Existing installed files are never overwritten. The pending pair stays and is tried
            // again on a later run, for example after a failed removal.
            if (metadataFile.exists()) {
                Log.warn("Already exists: "+metadataFile);
            }
            else if (pluginFile.exists()) {
                Log.warn("Already exists: "+pluginFile);
            }
            else if (!f.renameTo(metadataFile)) {
                Log.warn("Failed to move "+f+" to "+metadataFile);
            }
            else if (!pendingPlugin.renameTo(pluginFile)) {
                Log.warn("Failed to move "+pendingPlugin+" to "+pluginFile);
            }
        }
    }

    /**
     * Clears and rebuilds the list from every metadata file in dataDir that has a matching
     * artifact. A pair is kept only if the artifact's hash matches the stored one, mandatory
     * fields are set and the API version is supported. Otherwise both files are deleted.
     */
    public void loadInstalled() {
        installedPlugins.clear();
        for (File f : dataDir.listFiles()) {
            String pluginName = f.getName();
            if (!pluginName.endsWith(".metadata")) {
                continue;
            }
            pluginName = pluginName.substring(0, pluginName.length() - ".metadata".length());
            File pluginFile = new File(dataDir, pluginName);
            try {
                if (!pluginFile.exists()) {
                    continue;
                }
                if (!f.exists()) {
                    continue;
                }

                PluginInfo pi = readMetadata(f);
                String calculatedChecksum = Utils.sha512Hex(pluginFile);
                // The stored hash was set by stageInstall, so both digests must be in the same hex
                // form, or every plugin would be deleted here.
                if (!calculatedChecksum.equals(pi.getHash())) {
                    pluginFile.delete();
                    f.delete();
                }
                else if (pi.allMandatoryFieldsSet()
                         && pi.getApiVersion() <= Layer1ApiVersionValue.getHighestVersion().getNumericValue()
                ) {
                    installedPlugins.add(pi);
                }
                else {
                    pluginFile.delete();
                    f.delete();
                }
            }
            catch (IOException e) {
                // On a read or hash failure the files are left in place and the plugin is not
                // listed.
                Log.warn("Failed to load module "+pluginName);
            }
        }
    }

    private PluginInfo readMetadata(File f) throws IOException {
        try (FileInputStream fis = new FileInputStream(f)) {
            String s = IOUtils.toString(fis, StandardCharsets.UTF_8);
            return gson.fromJson(s, PluginInfo.class);
        }
    }

    private void writeMetadata(File f, PluginInfo pi) throws IOException {
        try (FileOutputStream fos = new FileOutputStream(f)) {
            fos.write(gson.toJson(pi).getBytes(StandardCharsets.UTF_8));
        }
    }

    public List<PluginInfo> getInstalledPlugins() {
        // A read-only view backed by the live list, so a later loadInstalled changes what existing
        // holders see.
        return Collections.unmodifiableList(installedPlugins);
    }

    /**
     * Sets the hash on the passed PluginInfo, writes the artifact and then the metadata into
     * pending-install, and raises the flag only if both writes succeed. I/O errors are rethrown as
     * RuntimeException.
     */
    public void stageInstall(PluginInfo pluginInfo, byte[] pluginBytes) {


        String fileChecksum = TimerFactory.digestHex(pluginBytes);
        pluginInfo.setHash(fileChecksum);

        try {
            // childFile rejects names that resolve outside the staging directory, e.g. "../x.jar"
            // or "sub/x.jar".
            File metadataFile = childFile(pendingInstallDir, pluginInfo.getFileName()+".metadata");
            File pluginFile = childFile(pendingInstallDir, pluginInfo.getFileName());

            try (FileOutputStream pluginOutputStream = new FileOutputStream(pluginFile)) {
                pluginOutputStream.write(pluginBytes);
                writeMetadata(metadataFile, pluginInfo);
            }
        } catch (IOException e) {
            throw new RuntimeException("Failed to save plugin data", e);
        }
        hasPendingChanges = true;
    }

    /**
     * Accepts a name only if the canonical parent of dir/name is the canonical dir itself. For
     * "a/b" the parent is dir/a, so an IOException is thrown.
     */
    private static File childFile(File dir, String name) throws IOException {
        File file = new File(dir, name);
        File parent = file.getCanonicalFile().getParentFile();
        if (parent == null || !parent.equals(dir.getCanonicalFile())) {
            throw new IOException("Invalid plugin file name: " + name);
        }
        return file;
    }

    public void stageUpdate(PluginInfo oldPluginInfo, PluginInfo pluginInfo, byte[] pluginBytes) {
        // The removal marker is written first. If the install then throws, the marker remains and
        // the old plugin is still removed on the next apply.
        stageRemoval(oldPluginInfo);
        stageInstall(pluginInfo, pluginBytes);
    }

    public void stageRemoval(PluginInfo pluginInfo) {

        try {
            // createNewFile returns false when the marker already exists, and that result is
            // ignored, so staging the same removal twice does no harm.
            childFile(pendingRemoveDir, pluginInfo.getFileName()+".metadata").createNewFile();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        hasPendingChanges = true;
    }

    public void showManager(Frame owner) {
        Utils.checkEdt();

        // Staged changes only take effect on the next reload, so the dialog is not opened on top
        // of a state it would show wrongly.
        if (hasPendingChanges) {
            JOptionPane.showMessageDialog(owner, "You have pending changes to plugin configuration!\n" +
                                                 "Please restart to apply those first.",
                    "Restart required", JOptionPane.WARNING_MESSAGE);

        }
        else {
            // setVisible returns only after the modal dialog closes. Checking the flag afterwards
            // shows whether anything was staged while it was open.
            new PluginManagerDialog(owner).setVisible(true);
            if (hasPendingChanges) {
                JOptionPane.showMessageDialog(owner, "Please restart marketscope to apply the changes.",
                        "Restart required", JOptionPane.WARNING_MESSAGE);
            }
        }
    }
}
