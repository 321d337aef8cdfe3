/*
 * Holds three display flags, all on by default, and copies them field by field in the copy
 * constructor.
 */
package velox.config.beans;

public class JsColumnSettings {
    
    private boolean showMinor = true;
    private boolean showVar = true;
    private boolean showAd = true;

    public JsColumnSettings() {
    }
    
    /**
     * Reads the source's fields directly, so a null source throws NullPointerException instead of
     * falling back to defaults.
     */
    public JsColumnSettings(JsColumnSettings jsColumnSettings) {
        showMinor = jsColumnSettings.showMinor;
        showVar = jsColumnSettings.showVar;
        showAd = jsColumnSettings.showAd;
    }
    
    public boolean isShowMinor() {
        return showMinor;
    }
    
    public void setShowMinor(boolean isShowMinor) {
        this.showMinor = isShowMinor;
    }
    
    public boolean isShowVar() {
        return showVar;
    }
    
    public void setShowVar(boolean isShowVar) {
        this.showVar = isShowVar;
    }
    
    public boolean isShowAd() {
        return showAd;
    }
    
    public void setShowAd(boolean isShowAd) {
        this.showAd = isShowAd;
    }

}
