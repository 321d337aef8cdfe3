/*
 * Holds launch options: two recording flags, a launch mode, platform and replay indices, and a
 * previous-workspace flag. Until loadDefaultSettings runs, mode is null and the other fields hold
 * Java zero values. isPreviousWorkspace also reads and writes a marker through SettingsStore, so
 * its answer depends on stored state as well as on the field.
 */
package velox.config.beans;

import velox.bookmap.SettingsStore;

public class LaunchingPadSettings {

    private boolean isRecordLiveData;

    private boolean isRecordOrders;

    private LaunchMode mode;
    
    private int platformIndex;
    
    private int replayIndex;

    private boolean previousWorkspace;
    
    public enum LaunchMode {
        REPLAY, SIMULATED, REAL
    }

    /**
     * Resets every field except previousWorkspace, and returns this so it can be chained after
     * construction.
     */
    public LaunchingPadSettings loadDefaultSettings() {
        isRecordLiveData = true;
        isRecordOrders = false;
        mode = LaunchMode.SIMULATED;
        platformIndex = 0;
        replayIndex = 0;
        return this;
    }
    
    public boolean isRecordLiveData() {
        return isRecordLiveData;
    }

    public void setRecordLiveData(boolean isRecordLiveData) {
        this.isRecordLiveData = isRecordLiveData;
    }

    public boolean isRecordOrders() {
        return isRecordOrders;
    }

    public void setRecordOrders(boolean isRecordOrders) {
        this.isRecordOrders = isRecordOrders;
    }

    public LaunchMode getMode() {
        return mode;
    }

    public void setMode(LaunchMode mode) {
        this.mode = mode;
    }

    public int getPlatformIndex() {
        return platformIndex;
    }

    public void setPlatformIndex(int platformIndex) {
        this.platformIndex = platformIndex;
    }

    public int getReplayIndex() {
        return replayIndex;
    }

    public void setReplayIndex(int replayIndex) {
        this.replayIndex = replayIndex;
    }

    public void setPreviousWorkspace(boolean previousWorkspace) {
        this.previousWorkspace = previousWorkspace;
    }
    
    /**
     * While the stored "firstTime_PreviousWorkspace" setting is anything but "0", including
     * absent, this writes "0" and forces the flag to true. As a result the first call on a fresh
     * store returns true whatever was set, and later calls return the field.
     */
    public boolean isPreviousWorkspace() {
        if (!"0".equals(SettingsStore.getSetting("firstTime_PreviousWorkspace"))) {
            SettingsStore.putSetting("firstTime_PreviousWorkspace", "0");
            previousWorkspace = true;
        }
        return previousWorkspace;
    }
    
}
