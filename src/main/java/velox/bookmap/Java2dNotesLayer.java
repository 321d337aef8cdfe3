/*
 * Paints a column of note rows into a buffered layer: each row maps to a price, rows with a note
 * get its background, text and, on the highlighted row, a cross icon, and other rows get rowColors
 * or black. Setters store state and mostly call invalidate only on a change; drawContent rebuilds
 * everything in passes: layout flags, row backgrounds, enlarged bands for small rows, text, and an
 * optional tint. initPaint must run first because it creates the text renderer.
 */
package velox.bookmap;

import java.awt.Color;
import java.awt.Graphics2D;
import java.util.HashMap;

import org.apache.commons.lang3.ObjectUtils;

import velox.opengl.painter.data.Alignment;
import velox.opengl.painter.data.Note;

public class Java2dNotesLayer extends BufferedScrollLayer implements NoteLayer {

    private int refPrice = 0;
    private int rowsCount = 0;
    private int highlightPrice = 0;

    private final HashMap<Integer, Note> notesByPrice = new HashMap<>();
    private TextRenderer textRenderer;

    private Color[] rowColors = null;
    private Color overlayColor = ColorManager.getInstance()
            .getColor("bookmap.TRANSPARENT");
    
	private int fontSize = 8;

    private Java2dNotesLayer(int x, int y, int w, int h) {
        super(x, y, w, h);
    }

    public Java2dNotesLayer() {
        this(0, 0, 1, 1);
    }

    private Note getNoteForRow(int i) {
        // Row i shows price refPrice - (rowsCount - i - 1), so the last row is refPrice: with
        // refPrice 100 and 5 rows, row 0 is 96. A note stored under Integer.MAX_VALUE - 1 takes
        // over row rowsCount / 2.
        if (i == rowsCount / 2
                && notesByPrice.containsKey(Integer.MAX_VALUE - 1)) {
            return notesByPrice.get(Integer.MAX_VALUE - 1);
        }
        int price = refPrice - (rowsCount - i - 1);
        return notesByPrice.get(price);
    }

    @Override
    protected void drawContent(Graphics2D g, boolean reset) {

        g.setBackground(new Color(0, 0, 0, 0));
        g.clearRect(0, 0, width, height);

        if (rowsCount == 0) {
            return;
        }

        BarGeometry geometry = new BarGeometry(dataProvider, height, rowsCount);

        // Inverse of the row-to-price mapping; a highlight price outside the shown range gives a
        // row no loop index matches.
        int row = rowsCount - (refPrice - highlightPrice) - 1;

        // When rows are shorter than the font, notes with non-blank text get a band of font
        // height; these flags are written on the stored Note objects and read by the later passes.
        boolean onlyTextForNotes = geometry.getBarWidthInt() < fontSize;

        int notesHeight = Math.max(geometry.getBarWidthInt(), fontSize);

        for (int i = rowsCount - 1; i >= 0; i--) {
            Note note = getNoteForRow(i);
            if (note == null) {
                continue;
            }

            if (onlyTextForNotes && !note.note.trim().isEmpty()) {
                note.shouldPaintText = true;
                note.shouldExtendBackground = true;
                note.extendBackgrounHeight = notesHeight;
            } else {
                note.shouldPaintText = true;
                note.shouldExtendBackground = false;
            }
        }

        g.setColor(Color.BLACK);

        for (int i = 0; i < rowsCount; i++) {
            Note note = getNoteForRow(i);
            if (note != null) {
                Color noteBackColor = note.backgroundColor;
                g.setColor(row == i ? noteBackColor.brighter() : noteBackColor);
            } else {
                g.setColor(rowColors == null ? Color.BLACK : rowColors[i]);
            }
            int cy = height - geometry.indexToPixel(i) - 1;
            int ch = cy
                    - (height - geometry.barEnd(i) - 1) + 1;
            g.fillRect(0, cy - ch, width, ch);
        }

        // Each band is centered on its row with bottom edge extendedStartY; lowestSkipToY holds
        // the top of the last band drawn, and a band whose bottom is not above it is dropped along
        // with its text.
        int lowestSkipToY = Integer.MAX_VALUE;
        for (int i = 0; i < rowsCount; i++) {
            Note note = getNoteForRow(i);
            if (note == null || !note.shouldExtendBackground) {
                continue;
            }
            Color noteBackColor = note.backgroundColor;
            g.setColor(row == i ? noteBackColor.brighter() : noteBackColor);

            int cy = height - geometry.indexToPixel(i) - 1;
            int extendedStartY = cy - (cy - (height - geometry.barEnd(i) - 1)
                    + 1) / 2;
            extendedStartY += note.extendBackgrounHeight / 2;
            int prependTextheight = note.extendBackgrounHeight;
            if (extendedStartY - 1 < lowestSkipToY) {
                note.renderExtendedStartY = extendedStartY;

                g.setColor(row == i ? noteBackColor.brighter() : noteBackColor);
                g.fillRect(0, extendedStartY - prependTextheight, width, prependTextheight);
                lowestSkipToY = extendedStartY - prependTextheight;
            } else {
                note.shouldExtendBackground = false;
                note.shouldPaintText = false;
            }
        }

        int leftSpace = 1;

        int paddingX = 1;
        textRenderer.setFontSize(g, fontSize, Alignment.left,
                fontSize);

        int maxWidth = width - 2 * paddingX;
        // Text is cut to the count of widest glyphs that fit: width 50 gives maxWidth 48, and with
        // advance 6 that is 8 characters, so a 12-character note shows 7 plus an ellipsis.
        int maxChars = maxWidth / textRenderer.getMaxAdvance(g);

        for (int i = 0; i < rowsCount; i++) {

            Note note = getNoteForRow(i);
            if (note == null) {
                continue;
            }
            int cy = height - geometry.indexToPixel(i) - 1;
            if (note.shouldExtendBackground) {
                cy = note.renderExtendedStartY;
            }

            if (note.shouldPaintText) {

                g.setColor(row == i ? note.textColor.brighter() : note.textColor);
                textRenderer.setAlignment(note.alignment);

                String text = ObjectUtils.firstNonNull(
                        new String[]{note.note, ""});
                if (maxChars >= 1 && text.length() > maxChars) {
                    text = text.substring(0, maxChars - 1) + "\u2026";
                }

                textRenderer.drawText(g, text, leftSpace,
                        cy - notesHeight, maxWidth, notesHeight);
            }

            // The highlighted row gets a cross on the left for right-aligned notes and on the
            // right otherwise, black on a background whose red exceeds 150, else red.
            if (row == i) {
                Color padColor = note.backgroundColor.brighter();
                ChartDrawing.drawCrossIcon(g, cy - notesHeight, width,
                        notesHeight, padColor,
                        padColor.getRed() > 150 ? Color.BLACK : Color.RED,
                        !note.alignment.equals(Alignment.right));
            }
        }

        // A tint with alpha above zero covers every row, with or without a note.
        if (overlayColor.getAlpha() > 0) {
            for (int i = 0; i < rowsCount; i++) {
                g.setColor(overlayColor);
                int cy = height - geometry.indexToPixel(i) - 1;
                int ch = cy
                        - (height - geometry.barEnd(i) - 1) + 1;
                g.fillRect(0, cy - ch, width, ch);
            }
        }
    }

    @Override
    protected void initPaint(Graphics2D g) {
        super.initPaint(g);
        // textRenderer is only assigned here, so drawContent depends on this having run.
        this.textRenderer = new TextRenderer(g);
    }

    @Override
    public void setRowsCount(final int count) {
        if (this.rowsCount != count) {
            invalidate();
        }
        this.rowsCount = count;
    }

    @Override
    public void setRefPrice(final int refPrice) {
        if (this.refPrice != refPrice) {
            invalidate();
        }
        this.refPrice = refPrice;
    }

    @Override
    public void setNote(Note curNote) {
        // Stores what copy() returns under the note's price, replacing any note there; drawContent
        // writes its layout flags onto this stored object.
        notesByPrice.put(curNote.price, curNote.copy());
        invalidate();
    }

    @Override
    public void removeNote(int price) {
        notesByPrice.remove(price);
        invalidate();
    }

    @Override
    public void setHighlightPrice(int y) {
        if (this.highlightPrice != y) {

            this.highlightPrice = y;
            invalidate();
        }
    }

    @Override
    public void setColors(Color[] rowColors) {
        // With equal lengths the array is replaced only if some entry differs in RGB; a null on
        // either side or a length change always replaces it.
        if (this.rowColors != null && rowColors != null && rowColors.length == this.rowColors.length) {
            for (int i = 0; i < this.rowColors.length; i++) {
                if (this.rowColors[i].getRGB() != rowColors[i].getRGB()) {
                    this.rowColors = rowColors;
                    invalidate();
                    return;
                }
            }
        } else {
            this.rowColors = rowColors;
            invalidate();
        }
    }

    @Override
    public void onChange() {
    }

    @Override
    public void setColor(Color color) {
        if (this.overlayColor.getRGB() != color.getRGB()) {
            this.overlayColor = color;
            invalidate();
        }
    }

	@Override
	public int getMinDeleteButtonHeight() {
		return 8;
	}

	@Override
	public void setFontSize(int fontSize) {
		this.fontSize = fontSize;
		invalidate();
	}
}
