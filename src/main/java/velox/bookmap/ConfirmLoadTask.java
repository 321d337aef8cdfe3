/*
 * Applies a list of imported notes to one column of the book map view. If that column already
 * holds notes, a dialog offers overwrite, merge or cancel; an empty column is filled directly with
 * the overwrite flag.
 */
package velox.bookmap;

import java.util.List;

class ConfirmLoadTask implements Runnable {

    final List items;

    final NotesImportTask outer;

    ConfirmLoadTask(NotesImportTask o, List list) {
        outer = o;
        items = list;
    }


    @Override
    public void run() {
        if (outer.menu.bookMapView.countNotes(outer.column) != 0) {
            ImportChoiceDialog popup = new ImportChoiceDialog(outer.menu.frame, items.size(), new ImportChoiceDialog.ImportChoice() {

                @Override
                public void overwrite() {
                    // setNotes gets true for the overwrite choice and false for merge, on the same
                    // column.
                    outer.menu.bookMapView.setNotes(items, true, outer.column);
                }

                @Override
                public void merge() {
                    outer.menu.bookMapView.setNotes(items, false, outer.column);
                }

                @Override
                public void cancel() {
                    // NOP
                }
            });
            popup.setVisible(true);
        } else {
            outer.menu.bookMapView.setNotes(items, true, outer.column);
        }
    }

}
