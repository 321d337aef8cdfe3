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
        // When the target already holds items, the user chooses: overwrite passes true, merge
        // passes false, and cancel does nothing. An empty target imports directly with true.
        if (outer.parent.helper.countExisting(outer.target) != 0) {
            ImportChoiceDialog popup = new ImportChoiceDialog(outer.parent.owner, items.size(), new ImportChoiceDialog.ImportChoice() {

                @Override
                public void overwrite() {
                    outer.parent.helper.importItems(items, true, outer.target);
                }

                @Override
                public void merge() {
                    outer.parent.helper.importItems(items, false, outer.target);
                }

                @Override
                public void cancel() {
                    // NOP
                }
            });
            popup.setVisible(true);
        } else {
            outer.parent.helper.importItems(items, true, outer.target);
        }
    }

}
