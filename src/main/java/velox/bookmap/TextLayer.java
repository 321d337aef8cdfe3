/*
 * Draws a cell's text through a TextRenderer created in initPaint. The font size is capped by the
 * cell height, unless a small-cell size larger than that cap is set, which then fixes the size,
 * the vertical alignment and a shift of the text.
 */
package velox.bookmap;

import java.awt.Color;
import java.awt.Graphics2D;

import velox.opengl.painter.data.Alignment;

/**
 * Text cell
 *
 */
public class TextLayer extends CellLayer implements CellTextApi {
    private Color textColor = Color.WHITE;
    private String text;
    /**
     * Zero disables the small-cell override, since the capped font size is at least one pixel high
     * only when positive.
     */
    private int smallCellSize = 0;
    private VerticalAlignment smallCellAlign = VerticalAlignment.BOTTOM;
    private int smallCellOffset = 0;
    private int fontSize = 8;
    /**
     * Created in initPaint, which must run before drawCell.
     */
    private TextRenderer textPainter;

    public TextLayer() {
        this(0, 0, 1, 1);
    }

    private TextLayer(int x, int y, int width, int height) {
        super(x, y, width, height);
    }


    @Override
    protected void drawCell(Graphics2D g, int x, int y, int w, int h) {
        g.setColor(textColor);

        // A 6-pixel cell with fontSize 8 draws 6-pixel text.
        int fontSize = Math.min(h, this.fontSize);

        VerticalAlignment alignment;
        if (contentVerticalAlignment == Alignment.top) {
            alignment = VerticalAlignment.TOP;
        } else if (contentVerticalAlignment == Alignment.bottom) {
            alignment = VerticalAlignment.BOTTOM;
        } else {
            alignment = VerticalAlignment.CENTER;
        }

        // With smallCellSize 7 and a capped size of 6, text is drawn at 7. TOP moves it up by the
        // offset and BOTTOM moves it down, since smaller y is higher in Java2D.
        if (smallCellSize > fontSize) {
            alignment = smallCellAlign;
            fontSize = smallCellSize;

            if (smallCellAlign == VerticalAlignment.TOP) {
                y -= smallCellOffset;
            } else if (smallCellAlign == VerticalAlignment.BOTTOM) {
                y += smallCellOffset;
            }
        }

        textPainter.setFontSize(g, fontSize, contentAlignment);
        textPainter.setVerticalAlignment(alignment);
        textPainter.drawText(g, text, x, y, w, h);
    }

    @Override
    protected void initPaint(Graphics2D g) {
        super.initPaint(g);
        this.textPainter = new TextRenderer(g, true);
    }

    @Override
    public void ignoreSmallCellSize(int height, boolean align, int offset) {
        smallCellSize = height;
        // true selects bottom alignment and false selects top.
        smallCellAlign = align ? VerticalAlignment.BOTTOM : VerticalAlignment.TOP;
        smallCellOffset = offset;
    }

    @Override
    public void setColor(Color textColor) {
        this.textColor = textColor;
    }

    @Override
    public void setText(String text) {
        this.text = text;
    }

    @Override
    public void setFontSize(int fontSize) {
        this.fontSize = fontSize;
    }

}
