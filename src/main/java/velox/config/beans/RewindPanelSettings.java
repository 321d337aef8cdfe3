/*
 * Holds one pinned flag, true by default; the copy constructor keeps that default when its source
 * is null.
 */
package velox.config.beans;

public class RewindPanelSettings {

    private boolean isPinned;

    public RewindPanelSettings() {
        loadDefaultSettings();
    }
    
    public RewindPanelSettings(RewindPanelSettings source) {
        this();
        if (source != null) {
            this.isPinned = source.isPinned;
        }
    }
    
    public RewindPanelSettings loadDefaultSettings() {
        this.isPinned = true;
        return this;
    }
    
    public boolean isPinned() {
        return isPinned;
    }
    
    public void setPinned(boolean isPinned) {
        this.isPinned = isPinned;
    }

}
