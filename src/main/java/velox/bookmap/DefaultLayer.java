/*
 * A popup-menu module that only passes its settings navigator and pixel range upward.
 */
package velox.bookmap;

public class DefaultLayer extends PopupMenuModule {

    public DefaultLayer(SettingsNavigator chartMenuManager, PixelRange pixelRange) {
        super(chartMenuManager, pixelRange);
    }

}
