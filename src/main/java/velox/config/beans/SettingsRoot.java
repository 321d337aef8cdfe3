/*
 * Wraps a single BookMapSettings created with the root and returned by its getter.
 */
package velox.config.beans;

public class SettingsRoot {

    private BookMapSettings settings = new BookMapSettings();
    
    public BookMapSettings getSettings() {
        return settings;
    }
    
}
