/*
 * Holds one toolbar flag, whether zoom buttons are shown. The no-argument constructor loads its
 * default of false, and the copy constructor reads it from a source that must not be null.
 */
package velox.config.beans;

public class ToolbarSettings {
	
    private static final boolean DEFAULT_SHOW_ZOOM_BUTTONS = false;

    private boolean showZoomButtons;

    public ToolbarSettings() {
    	loadDefaultSettings();
	}

	public ToolbarSettings(ToolbarSettings source) {
		showZoomButtons = source.showZoomButtons;
    }
    
    public boolean isShowZoomButtons() {
        return showZoomButtons;
    }

    public void setShowZoomButtons(boolean showZoomButtons) {
        this.showZoomButtons = showZoomButtons;
    }

    public void loadDefaultSettings() {
        showZoomButtons = DEFAULT_SHOW_ZOOM_BUTTONS;
    }

}
