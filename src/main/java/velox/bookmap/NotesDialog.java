/*
 * A non-modal dialog that lists note keys, each as a symbol and description pair, in a read-only
 * two-column table that can be sorted by column header. The table is filled at construction and
 * rebuilt from the registry each time onNotesUpdated is called. Each rebuild runs on the event
 * thread.
 */
package velox.bookmap;

import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.List;

import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

public class NotesDialog extends BaseDialog implements NotesSessionRegistry.NotesUpdateListener {
   private BookmapApi instrumentRegistry;

   private JTable table;

   public NotesDialog (Frame frame, BookmapApi instrumentRegistry) {
      super(frame, false, true);

      setTitle("Instruments with Jane Roe's notes");

      this.instrumentRegistry = instrumentRegistry;

      setBounds(100, 100, 450, 300);
      GridBagLayout gridBagLayout = new GridBagLayout();
      gridBagLayout.columnWidths = new int[]{0, 0};
      gridBagLayout.rowHeights = new int[]{0, 0};
      gridBagLayout.columnWeights = new double[]{1.0, Double.MIN_VALUE};
      gridBagLayout.rowWeights = new double[]{1.0, Double.MIN_VALUE};
      getContentPane().setLayout(gridBagLayout);
      {
         JScrollPane scrollPane = new JScrollPane();
         GridBagConstraints gbc_scrollPane = new GridBagConstraints();
         gbc_scrollPane.fill = GridBagConstraints.BOTH;
         gbc_scrollPane.gridx = 0;
         gbc_scrollPane.gridy = 0;
         getContentPane().add(scrollPane, gbc_scrollPane);
         {
            table = new JTable();
            // Disabling blocks editing and selection, while the auto-created row sorter still
            // sorts when a header is clicked.
            table.setEnabled(false);
            table.setAutoCreateRowSorter(true);
            scrollPane.setViewportView(table);
            {
               
               
               table.setModel(new DefaultTableModel(
                     new Object[][] {
                     },
                     new String[] {
                           "Symbol", "Description"
                     }
                     ));
               table.getColumnModel().getColumn(0).setPreferredWidth(90);
               table.getColumnModel().getColumn(1).setPreferredWidth(315);
               

            }

         }

      }
      
      refreshTable();
   }

   @Override
   public void dispose() {

      super.dispose();
   }

   @Override
   public void onNotesUpdated() {
      refreshTable();

   }

   /**
    * Clears the model's data vector directly and re-adds one row per note key, then fires
    * fireTableDataChanged, because removeAllElements on the vector notifies no listeners; a null
    * key list leaves the table empty.
    */
   private void refreshTable() {
      SwingUtilities.invokeLater(() -> {
         DefaultTableModel model = (DefaultTableModel) table.getModel();
         model.getDataVector().removeAllElements();

         List<NoteAlias> studies = instrumentRegistry.getNoteKeys();
         if (studies != null) {
            for (NoteAlias alias : studies) {
               model.addRow(new String []{alias.alias, alias.label});
            }

         }
         model.fireTableDataChanged();
      });
   }
}
