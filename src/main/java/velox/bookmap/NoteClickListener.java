/*
 * Reacts only to left clicks. It finds the note at the clicked row in that column and, if a
 * notification is in progress for it, posts a NotificationRequest to the chart's provider. Hover,
 * exit and right click do nothing.
 */
package velox.bookmap;

import velox.opengl.painter.data.Note;

public class NoteClickListener implements ColumnActionListener {


    @Override
    public void onHover(ColumnType set, int y, SettingsColumn column, int x, BookmapGlPanel panel) {

    }

    @Override
    public void onHoverExit(ColumnType set, int y, SettingsColumn column, int x, BookmapGlPanel panel) {

    }

    @Override
    public void onLeftClick(ColumnType action, int y, SettingsColumn column, int x, BookmapGlPanel panel) {
        BookMapChart chart = panel.getGlPainter();
        NoteManager notesDataKeeper = chart.getNote(action, x);

        // The row becomes the note index by subtracting it from the model's referenceIndex. For
        // example, referenceIndex 500 and row 480 look up index 20.
        Note alarm = notesDataKeeper.getNote(chart.getModel().referenceIndex - y);
        if (alarm != null && alarm.isNotificationInProgress) {
            chart.getProvider().setContext(new NotificationRequest(
                            true, notesDataKeeper.getId(), chart.getSymbol(), alarm));
        }
    }

    @Override
    public void onRightClick(ColumnType set, int y, SettingsColumn column, int x, BookmapGlPanel panel) {

    }



}
