/*
 * Shows notes through one notes layer wrapped in a ThrottledNotesLayer. On each update the column
 * picks a NoteManager from the update by host type: asks for CN, bids for JS and CLN. It refreshes
 * that manager's range and clears the layer when the manager asks for a refresh. It then sets the
 * row count and reference price, applies pending removals and then additions, and redraws and
 * recolours. applyTheme gives every row the background colour and shades the row at the bid-side
 * price lighter or darker.
 */
package velox.bookmap;

import java.awt.Color;
import java.util.ArrayList;

import velox.config.beans.ColumnSettings;
import velox.opengl.painter.data.Note;

/**
 * Column that displays {@link Note}s; it is updated for the CN, JS and CLN column types.
 */
public class NotesColumn extends Column {
    final ThrottledNotesLayer notes;

    NotesColumn(BookMapChart chart, ColumnType columnType, ColumnSettings columnSettings) {
        super(chart, columnType, new PositionedLayer[] {chart.getPanelModel().createNotesLayer()}, columnSettings);
        // painters[0] is the notes layer created in the superclass call above.
        notes = new ThrottledNotesLayer((NoteLayer) painters[0]);
    }

    public int getDeleteButtonHeight() {
        return notes.getMinDeleteButtonHeight();
    }

    @Override
    public void update(ColumnUpdate u) {
        // Other host types leave the layer as it is; inside this check the switch always assigns a
        // manager.
        if (host == ColumnType.CN || host == ColumnType.JS || host == ColumnType.CLN) {
            NoteManager m = null;
            switch (host) {
                case CN:
                    m = u.asks;
                    break;
                case JS:
                case CLN:
                    m = u.bids;
                    break;
                default:
                    break;
            }
            m.updateRange(u.scaler, u.symbol, u.model);

            // When the manager reports a refresh, every note is cleared before the pending changes
            // are applied.
            if (m.consumeRefresh()) {
                notes.clearNotes();
            }
            notes.setRowsCount(u.model.depthLevels);
            notes.setRefPrice(u.model.referenceIndex);
            if (host == ColumnType.CN) {
                int midPrice = m.getOffset();
                notes.setHighlightPrice(midPrice);
            }
            ArrayList<Note> addNotes = new ArrayList<>();
            ArrayList<Integer> removeNoteIds = new ArrayList<>();
            // Collects pending changes into the two lists; removals are applied first, then
            // additions.
            m.drainPending(addNotes, removeNoteIds);
            for (Integer id : removeNoteIds) {
                notes.removeNote(id);
            }
            for (Note note : addNotes) {
                notes.setNote(note);
            }
            notes.refresh();
            // Recoloured on every update because the shaded row follows the bid-side price.
            applyTheme();
        }
    }

    @Override
    public void applyTheme() {
        Color background = getBackgroundColor();
        ArrayList<Color> colors = new ArrayList<>();
        for (int i = 0; i < chartContext.getModel().depthLevels; i++) {
            colors.add(background);
        }
        if (chartContext.getModel().bidSide.hasPrice()) {
            // Row from the top, then index from the bottom: 50 levels, referenceIndex 1000 and
            // price 990 give row 10 and index 39.
            int referenceIndex = chartContext.getModel().referenceIndex - chartContext.getModel().bidSide.price;
            if (referenceIndex >= 0 && referenceIndex < chartContext.getModel().depthLevels) {
                int offset = chartContext.getModel().depthLevels - referenceIndex - 1;
                // Removing and re-inserting at the same index swaps the colour for that single
                // row.
                colors.remove(offset);
                colors.add(offset,
                        background.getRed() + background.getGreen() + background.getBlue() > 500 ? background.darker() : background.brighter());
            }
        }
        notes.setColors(colors.toArray(new Color[colors.size()]));
    }

    public void applyHighlightColor() {
        // Sets the highlight colour from the theme, then updates the fade alpha.
        notes.setColor(ColorManager.getInstance().getColor("bookmap.TABLE_COLUMNS_HIGHLIGHTED_COLOR"));
        notes.updateFadeAlpha();
    }

    @Override
    public void setFontSize(int size) {
        notes.setFontSize(size);
    }
}
