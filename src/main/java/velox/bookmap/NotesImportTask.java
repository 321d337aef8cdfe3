/*
 * Reads notes from a chosen file for one column off the Swing thread, using the chart's symbol
 * captured at construction and the current tick size. A nonempty result goes to ConfirmLoadTask on
 * the Swing thread, and the returned count lets the import action report an empty file.
 */
package velox.bookmap;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.SwingUtilities;

class NotesImportTask implements Callable {
    private String columnTitle;
    final File file;
    final int column;
    final ColumnContextMenu menu;

    NotesImportTask(ColumnContextMenu menu, File file, int column) {
        this.menu = menu;
        this.file = file;
        this.column = column;
        columnTitle = menu.bookMapView.getGlPainter().getSymbol();
    }

    @Override
    public Integer call() throws Exception {
        List erseNotes = new ArrayList<>();
        erseNotes.addAll(ComponentFactory.create().readNotes(file.toPath(), menu.bookMapView.getGlPainter().getModel().tickSize, columnTitle));

        if (!erseNotes.isEmpty()) {
            SwingUtilities.invokeLater(new ConfirmLoadTask(this, erseNotes));
        }
        return erseNotes.size();
    }
}
