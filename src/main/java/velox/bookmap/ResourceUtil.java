/*
 * Builds and caches custom mouse cursors: a white crosshair with a short code drawn twice beside
 * it, in the buy colour above the horizontal line and in the sell colour below. getCustomCursor
 * looks up a key made of the code and both colours, and calls createCursor only on a miss. The
 * cache map is read and filled only under the class lock.
 */
package velox.bookmap;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.util.HashMap;
import java.util.Map;

/**
 * Cursors of the order columns: a crosshair marked with the codes of the mouse actions, drawn in
 * the buy and sell colours. Each code and colour pair is drawn once.
 */
public class ResourceUtil {

    public static final Cursor DEFAULT_CURSOR = Cursor.getDefaultCursor();

    private static final Map<String, Cursor> customCursors = new HashMap<>();

    public static synchronized Cursor getCustomCursor(String code, Color buyColor, Color sellColor) {
        // The colours enter the key through Color.toString, which shows red, green and blue but
        // not alpha, so colours that differ only in alpha share a cursor.
        String key = code + "|" + buyColor + "|" + sellColor;
        Cursor cursor = customCursors.get(key);
        if (cursor == null) {
            cursor = createCursor(code, buyColor, sellColor);
            customCursors.put(key, cursor);
        }
        return cursor;
    }

    private static Cursor createCursor(String code, Color buyColor, Color sellColor) {
        Toolkit toolkit = Toolkit.getDefaultToolkit();
        // Asks for the supported size nearest 32x32; a size of zero means the toolkit can't make
        // custom cursors.
        Dimension size = toolkit.getBestCursorSize(32, 32);
        if (size.width <= 0 || size.height <= 0) {
            // Custom cursors are not supported here.
            return Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR);
        }
        BufferedImage image = new BufferedImage(size.width, size.height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        // The hotspot is the centre, where the lines cross: a 32x32 cursor gives (16, 16).
        int cx = size.width / 2;
        int cy = size.height / 2;
        g.setStroke(new BasicStroke(1));
        g.setColor(Color.WHITE);
        g.drawLine(cx, 0, cx, size.height - 1);
        g.drawLine(0, cy, size.width - 1, cy);
        g.setFont(g.getFont().deriveFont(9f));
        g.setColor(buyColor);
        g.drawString(code, cx + 2, cy - 2);
        g.setColor(sellColor);
        // The buy code's baseline sits 2 pixels above the horizontal line and the sell code's 10
        // pixels below it, so the 9-point text lands on either side of the line.
        g.drawString(code, cx + 2, cy + 10);
        g.dispose();
        return toolkit.createCustomCursor(image, new Point(cx, cy), "order_cursor_" + code);
    }
}
