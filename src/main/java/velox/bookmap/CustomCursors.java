package velox.bookmap;

import java.awt.Cursor;

/**
 * Cursors of the chart modes that have no predefined look of their own.
 */
public class CustomCursors {
    /** Trading by click: aim at a price level. */
    public static final Cursor TRADING_CLICK = Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR);
}
