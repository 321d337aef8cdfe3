package velox.bookmap;

import java.awt.Color;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.UIManager;
import javax.swing.border.TitledBorder;

/**
 * Titled border drawn as a thin line. The style picks the title font and placement:
 * DEFAULT_STYLE (and the inherited DEFAULT_POSITION) puts a bold title on the line,
 * SECONDARY_STYLE a plain one, DEFAULT_ALIGNMENT centres the title and TITLE_POSITION puts it
 * above the line.
 */
public class TitledLineBorder extends TitledBorder {
    public static final int DEFAULT_STYLE = 0;
    public static final int SECONDARY_STYLE = 1;
    public static final int DEFAULT_ALIGNMENT = 2;
    public static final int TITLE_POSITION = 3;

    public TitledLineBorder(String title) {
        this(title, DEFAULT_STYLE);
    }

    public TitledLineBorder(String title, int style) {
        super(BorderFactory.createLineBorder(lineColor()), title);
        Font font = UIManager.getFont("TitledBorder.font");
        if (font == null) {
            font = UIManager.getFont("Label.font");
        }
        if (font != null) {
            setTitleFont(font.deriveFont(style == SECONDARY_STYLE ? Font.PLAIN : Font.BOLD));
        }
        if (style == DEFAULT_ALIGNMENT) {
            setTitleJustification(CENTER);
        } else if (style == TITLE_POSITION) {
            setTitlePosition(ABOVE_TOP);
        }
    }

    private static Color lineColor() {
        Color color = UIManager.getColor("Separator.foreground");
        return color == null ? Color.GRAY : color;
    }
}
