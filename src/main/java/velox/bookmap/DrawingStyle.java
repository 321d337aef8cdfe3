/*
 * Holds a figure's line width, line pattern, line color and translucent fill color as public
 * mutable fields, with a copy constructor and a brighter variant.
 */
package velox.bookmap;

import java.awt.Color;

/**
 * Mutable drawing style shared by shapes and annotations.
 */
public class DrawingStyle {
    public int width = 2;
    public LineStyle lineStyle = LineStyle.SOLID;
    public Color lineColor = Color.ORANGE;
    public Color fillColor = new Color(100, 100, 255, 50);

    public DrawingStyle() {
    }

    /**
     * Field-by-field copy; the Color values are shared references, and java.awt.Color instances
     * cannot be changed.
     */
    public DrawingStyle(DrawingStyle style) {
        width = style.width;
        lineStyle = style.lineStyle;
        lineColor = style.lineColor;
        fillColor = style.fillColor;
    }

    /**
     * Returns a highlighted variant and leaves this one unchanged: both colors are brightened and
     * the width rises by 2, so 2 becomes 4.
     */
    public DrawingStyle copyBrighter() {
        DrawingStyle style = new DrawingStyle(this);
        style.lineColor = lineColor.brighter();
        style.fillColor = fillColor.brighter();
        style.width = width + 2;
        return style;
    }

    /**
     * toString gives each pattern's display label, and getCode gives its number from 0 to 3.
     */
    public enum LineStyle {
        SOLID {
            @Override public String toString() {return "Solid";}
            @Override public int getCode() {return 0;}
        },
        DASH {
            @Override public String toString() {return "Dashed";}
            @Override public int getCode() {return 1;}
        },
        DOT {
            @Override public String toString() {return "Dotted";}
            @Override public int getCode() {return 2;}
        },
        DASH_DOT {
            @Override public String toString() {return "Dash-dot";}
            @Override public int getCode() {return 3;}
        };

        public abstract int getCode();
    }
}
