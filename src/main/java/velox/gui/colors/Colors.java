package velox.gui.colors;

import java.awt.Color;

import velox.bookmap.ColorManager;

/**
 * Colours the settings code uses as fixed defaults: the bid and ask colours as ColorManager
 * defines them, and the tint of the tab icons.
 */
public class Colors {

    public static final Color DEFAULT_COLOR_BID = ColorManager.defaultColors.get("bookmap.DEFAULT_COLOR_BID");
    public static final Color DEFAULT_COLOR_ASK = ColorManager.defaultColors.get("bookmap.DEFAULT_COLOR_ASK");
    public static final Color TAB_DEFAULT = Color.WHITE;
}
