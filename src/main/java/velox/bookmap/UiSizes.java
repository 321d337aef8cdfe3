package velox.bookmap;

import java.awt.Dimension;

/**
 * Fixed sizes shared by the settings dialogs.
 */
public class UiSizes {

    /**
     * Text buttons of the colour dialogs, and the colour map selector beside them.
     */
    public static final Dimension BUTTON_SIZE = new Dimension(150, 36);

    /**
     * Colour swatch buttons, which show only their background colour.
     */
    public static final Dimension colorButtonSize = new Dimension(36, 24);
}
