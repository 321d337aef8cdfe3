/*
 * Holds the replay startup action, the rewind panel settings, and per-platform lists of absolute
 * file paths for the last replayed and last used files. The setters fill those lists, and
 * getFilesToLoad picks one of them according to startupAction. The copy constructor and
 * getFilesToLoad hand out copies of the lists, so callers cannot change the stored ones.
 */
package velox.config.beans;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ReplaySettings {

    public enum StartupAction {
        NONE, LOAD_LAST_REPLAY_FILE, LOAD_LAST_USED_FILE
    }

    private RewindPanelSettings rewindPanelSettings = new RewindPanelSettings();

    private StartupAction startupAction;

    /**
     * Keyed by platform name; these maps are replaced, not cleared, by loadDefaultSettings.
     */
    private Map<String, ArrayList<String>> lastReplayedFilesPath;
    private Map<String, ArrayList<String>> lastUsedFilesPath;

    public ReplaySettings() {
        loadDefaultSettings();
    }

    /**
     * this() installs fresh maps and defaults first. Each source list is then cloned so the two
     * instances never share a list; a null source leaves the defaults.
     */
    public ReplaySettings(ReplaySettings source) {
        this();

        if (source != null) {
            rewindPanelSettings = new RewindPanelSettings(source.rewindPanelSettings);
            startupAction = source.startupAction;
            for (Map.Entry<String, ArrayList<String>> e : source.lastReplayedFilesPath.entrySet())
                this.lastReplayedFilesPath.put(e.getKey(), (ArrayList<String>) e.getValue().clone());

            for (Map.Entry<String, ArrayList<String>> e : source.lastUsedFilesPath.entrySet())
                this.lastUsedFilesPath.put(e.getKey(), (ArrayList<String>) e.getValue().clone());
        }
    }

    /**
     * Resets the rewind panel settings in place but replaces both maps, so lists obtained before
     * this are detached.
     */
    public ReplaySettings loadDefaultSettings() {
        rewindPanelSettings.loadDefaultSettings();
        startupAction = StartupAction.NONE;
        lastReplayedFilesPath = new HashMap<>();
        lastUsedFilesPath = new HashMap<>();
        return this;
    }

    public StartupAction getStartupAction() {
        return startupAction;
    }

    public void setStartupAction(StartupAction startupAction) {
        this.startupAction = startupAction;
    }

    /**
     * Puts the same absolute paths into both lists for the platform, reusing and clearing any
     * existing list; an empty array stores two empty lists.
     */
    public void setLastReplayedAndUsedFiles(String platformName, File[] files) {
        ArrayList<String> replayedFiles = lastReplayedFilesPath.getOrDefault(platformName, new ArrayList<String>());
        ArrayList<String> usedFiles = lastUsedFilesPath.getOrDefault(platformName, new ArrayList<String>());

        replayedFiles.clear();
        usedFiles.clear();

        for (File f : files) {
            replayedFiles.add(f.getAbsolutePath());
            usedFiles.add(f.getAbsolutePath());
        }

        lastReplayedFilesPath.put(platformName, replayedFiles);
        lastUsedFilesPath.put(platformName, usedFiles);
    }

    /**
     * Changes only the used-files list, after which LOAD_LAST_USED_FILE and LOAD_LAST_REPLAY_FILE
     * can return different files.
     */
    public void setLastUsedFilePath(String platformName, File[] usedFiles) {

        ArrayList<String> usedFilesArray = lastUsedFilesPath.getOrDefault(platformName, new ArrayList<String>());

        usedFilesArray.clear();

        for (File f : usedFiles) {
            usedFilesArray.add(f.getAbsolutePath());
        }

        lastUsedFilesPath.put(platformName, usedFilesArray);
    }

    /**
     * Returns an empty list for NONE or for an unknown platform, and a clone of the chosen list
     * otherwise. A null startupAction makes the switch throw NullPointerException.
     */
    public ArrayList<String> getFilesToLoad(String platformName) {
        switch (startupAction) {
            case NONE:
                return new ArrayList<String>();
            case LOAD_LAST_REPLAY_FILE:
                return (ArrayList<String>) lastReplayedFilesPath.getOrDefault(platformName, new ArrayList<String>())
                        .clone();
            case LOAD_LAST_USED_FILE:
                return (ArrayList<String>) lastUsedFilesPath.getOrDefault(platformName, new ArrayList<String>())
                        .clone();
            default:
                throw new RuntimeException("Unknown enum value");
        }
    }

    /**
     * Returns the stored object itself, so changes through it persist.
     */
    public RewindPanelSettings getRewindPanelSettings() {
        return rewindPanelSettings;
    }
}
