/*
 * Shows the versions found for each update channel in a table. The user can pick one to install,
 * mark versions as ignored, open release notes, or close the dialog. The constructor stores the
 * channel map and its key array in static fields, and the table model, the radio editor and the
 * mouse handlers all read rows through them, so each newly built dialog replaces that data for
 * every instance. The row choice lives in each AppVersion's updateAvailable flag, which the radio
 * column shows and Update Now reads. The Ignore column shows and writes the downloaded flag, and
 * user actions leave through the UpdateListener passed to the constructor.
 */
package velox.bookmap;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Map;

import javax.swing.AbstractCellEditor;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

import velox.common.Utils;

public class AvailableUpdatesDialog
   extends BaseDialog {
 /**
  * Callbacks the dialog makes: onUpdate when Update Now is pressed with a flagged row,
  * onIgnoreChanged after an Ignore cell is edited, and onClose just before Close disposes the
  * window.
  */
 interface UpdateListener {
  void onUpdate(UpdateManager.UpdateChannel channel);

  void onIgnoreChanged(UpdateManager.UpdateChannel channel, boolean ignored);

  void onClose();
 }

         private JLabel versionLabel;
         private JTable table;
         /**
          * Static so the static RadioCellEditor can enable it after a radio click; it is
          * reassigned by every dialog built, so it always refers to the latest dialog's button.
          */
         private static JButton updateButton;
         private JButton closeButton;

         /**
          * One class serves as both renderer and editor for the Selected column, drawing a single
          * centered, transparent radio whose state comes from the row's updateAvailable flag
          * rather than from the cell value passed in.
          */
         static class RadioCellEditor
           extends AbstractCellEditor
           implements ActionListener, TableCellEditor, TableCellRenderer {
          private JRadioButton radio = new JRadioButton();

          public RadioCellEditor() {
           this.radio.setHorizontalAlignment(0);
           // The editor listens to its own radio so that a click ends editing at once instead of
           // waiting for focus to move.
           this.radio.addActionListener(this);
           this.radio.setOpaque(false);
          }

          public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
           this.radio.setSelected(AvailableUpdatesDialog.versions.get(AvailableUpdatesDialog.channels[row]).updateAvailable);
           return this.radio;
          }

          public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
           this.radio.setSelected(AvailableUpdatesDialog.versions.get(AvailableUpdatesDialog.channels[row]).updateAvailable);
           return this.radio;
          }

          /**
           * stopCellEditing makes the table call setValueAt with getCellEditorValue, which moves
           * the selection to this row; the Update button is then enabled because a row is now
           * chosen.
           */
          public void actionPerformed(ActionEvent e) {
           stopCellEditing();
           AvailableUpdatesDialog.updateButton.setEnabled(true);
          }

          public Object getCellEditorValue() {
           return Boolean.valueOf(this.radio.isSelected());
          }
         }

         /**
          * Column definitions in table order: each constant's ordinal is its model column index,
          * and getValueAt uses the literal indices 0 to 4 in this same order, so reordering or
          * inserting constants means changing those cases too.
          */
         static enum Column {
          Selected {
           // Separate editor and renderer instances keep the radio painted for other rows apart
           // from the one being edited.
           RadioCellEditor editor = new RadioCellEditor();
           RadioCellEditor renderer = new RadioCellEditor();

           String getHeader() {
            return "";
           }

           Integer getWidth() {
            return 20;
           }

           TableCellEditor getEditor() {
            return editor;
           }

           TableCellRenderer getRenderer() {
            return renderer;
           }

           Class<?> getColumnClass() {
            return Boolean.class;
           }
          },
          Type {
           String getHeader() {
            return name();
           }

           Integer getWidth() {
            return 120;
           }
          },
          NewVersion {
           String getHeader() {
            return "New version";
           }
          },
          Ignore {
           String getHeader() {
            return "Ignore";
           }

           Integer getWidth() {
            return 70;
           }

           Class<?> getColumnClass() {
            return Boolean.class;
           }
          },
          ReleaseNotes {
           String getHeader() {
            return "Release Notes";
           }
          };

          /**
           * The defaults below return null, which leaves the column with the table's default
           * width, renderer, editor or class.
           */
          abstract String getHeader();

          Integer getWidth() {
           return null;
          }

          TableCellRenderer getRenderer() {
           return null;
          }

          TableCellEditor getEditor() {
           return null;
          }

          Class<?> getColumnClass() {
           return null;
          }
         }

         class VersionColumnModel
           extends DefaultTableColumnModel {
          public VersionColumnModel(AvailableUpdatesDialog.Column[] columns) {
           for (int i = 0; i < columns.length; i++) {
            TableColumn col = new TableColumn(i);
            AvailableUpdatesDialog.Column columnDef = columns[i];
            // A width sets both the preferred and the maximum size, so Selected, Type and Ignore
            // stay narrow while the other columns take up extra space on resize.
            Integer width = columnDef.getWidth();
            if (width != null) {
             col.setPreferredWidth(width.intValue());
             col.setMaxWidth(width.intValue());
            }
            TableCellRenderer renderer = columnDef.getRenderer();
            if (renderer != null) {
             col.setCellRenderer(renderer);
            }
            TableCellEditor editor = columnDef.getEditor();
            if (editor != null) {
             col.setCellEditor(editor);
            }
            col.setHeaderValue(columnDef.getHeader());
            addColumn(col);
           }
          }
         }

         /**
          * Reads table data on demand from the static channel array and version map and keeps no
          * copy, so rows always follow what the latest dialog stored there.
          */
         class VersionTableModel
           extends AbstractTableModel {
          private AvailableUpdatesDialog.Column[] columns;

          public VersionTableModel(AvailableUpdatesDialog.Column[] columns) {
           this.columns = columns;
          }

 public int getRowCount() {
  return AvailableUpdatesDialog.channels.length;
 }

 public int getColumnCount() {
  return this.columns.length;
 }

 /**
  * Model index to data: 0 is the selected flag, 1 the channel name, 2 the version text with build,
  * 3 the downloaded flag shown as Ignore, and 4 a fixed link label; any other index gives null.
  */
 public Object getValueAt(int rowIndex, int columnIndex) {
  switch (columnIndex) {
   case 1:
    return AvailableUpdatesDialog.channels[rowIndex].name();
   case 2:
    return AvailableUpdatesDialog.versions.get(AvailableUpdatesDialog.channels[rowIndex]).formatWithBuild();
   case 4:
    return "<html><a href='' style=\"color: #FFFFFF\">New in this build</a></html>";
   case 0:
    return Boolean.valueOf(AvailableUpdatesDialog.versions.get(AvailableUpdatesDialog.channels[rowIndex]).updateAvailable);
   case 3:
    return Boolean.valueOf(AvailableUpdatesDialog.versions.get(AvailableUpdatesDialog.channels[rowIndex]).downloaded);
  }
  return null;
 }

 /**
  * An Ignore edit writes the row's downloaded flag and reports it to the listener. A Selected edit
  * sets updateAvailable on the edited row and clears it on every other row, so exactly one row
  * stays chosen; clicking row 1 of three leaves false, true, false, and the full refresh repaints
  * all the radios.
  */
 public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
  if (columnIndex == AvailableUpdatesDialog.Column.Ignore.ordinal()) {
   boolean value = ((Boolean) aValue).booleanValue();
   AvailableUpdatesDialog.versions.get(AvailableUpdatesDialog.channels[rowIndex]).downloaded = value;
   AvailableUpdatesDialog.this.listener.onIgnoreChanged(AvailableUpdatesDialog.channels[rowIndex], value);
  } else if (columnIndex == AvailableUpdatesDialog.Column.Selected.ordinal()) {
   for (int row = 0; row < AvailableUpdatesDialog.channels.length; row++) {
    AvailableUpdatesDialog.versions.get(AvailableUpdatesDialog.channels[row]).updateAvailable = (row == rowIndex);
   }
   fireTableDataChanged();
  } else {
   super.setValueAt(aValue, rowIndex, columnIndex);
  }
 }

 /**
  * Only Selected and Ignore are editable; Release Notes reacts to clicks through the table's mouse
  * listener instead.
  */
 public boolean isCellEditable(int rowIndex, int columnIndex) {
  return (columnIndex == AvailableUpdatesDialog.Column.Ignore
    .ordinal()) || (columnIndex == AvailableUpdatesDialog.Column.Selected.ordinal());
 }

 /**
  * Boolean.class gives Ignore JTable's check box renderer and editor, while Selected uses the
  * radio pair set on its column, which JTable checks before the class defaults.
  */
 public Class<?> getColumnClass(int columnIndex) {
  Class type = this.columns[columnIndex].getColumnClass();
  return type != null ? type : super.getColumnClass(columnIndex);
 }
         }

         private UpdateListener listener;
         private static UpdateManager.UpdateChannel[] channels;
         private static Map<UpdateManager.UpdateChannel, AppVersion> versions;

         /**
          * Rows follow the key order of versions_ at construction; the map reference itself is
          * stored, so flag changes made here land on the caller's AppVersion objects.
          */
         public AvailableUpdatesDialog(Frame owner, boolean modal, Map<UpdateManager.UpdateChannel, AppVersion> versions_, UpdateListener l) {
          super(owner, modal);
          setSize(600, 220);
          setTitle("Marketlens update");
          this.listener = l;
          versions = versions_;
          channels = versions_.keySet().toArray(new UpdateManager.UpdateChannel[0]);
          initComponents();
          layoutComponents();
         }

         private void initComponents() {
          this.versionLabel = new JLabel("Current version: " + VersionInfo.version);
          Column[] columns = AvailableUpdatesDialog.Column.values();
          VersionColumnModel columnModel = new VersionColumnModel(columns);
          this.table = new JTable(new VersionTableModel(columns), columnModel);
          this.table.setTableHeader(new JTableHeader(columnModel));
          // Shows the hand cursor (predefined cursor 12) only over rows of Release Notes; the view
          // column is converted to its model index so this still works if columns move, and
          // rowAtPoint gives -1 below the last row, which the row check excludes.
          this.table.addMouseMotionListener(new MouseAdapter() {
           public void mouseMoved(MouseEvent e) {
            int column = AvailableUpdatesDialog.this.table.convertColumnIndexToModel(AvailableUpdatesDialog.this.table.columnAtPoint(e.getPoint()));
            int row = AvailableUpdatesDialog.this.table.rowAtPoint(e.getPoint());
            Cursor c = Cursor.getDefaultCursor();
            if ((column == AvailableUpdatesDialog.Column.ReleaseNotes.ordinal()) && (row >= 0)) {
             c = Cursor.getPredefinedCursor(12);
            }
            AvailableUpdatesDialog.this.table.setCursor(c);
           }
          });
          // A click on a Release Notes cell opens that row's release notes URL in the browser.
          this.table.addMouseListener(new MouseAdapter() {
           public void mouseClicked(MouseEvent e) {
            int column = AvailableUpdatesDialog.this.table.convertColumnIndexToModel(AvailableUpdatesDialog.this.table.columnAtPoint(e.getPoint()));
            int row = AvailableUpdatesDialog.this.table.rowAtPoint(e.getPoint());
            if ((column == AvailableUpdatesDialog.Column.ReleaseNotes.ordinal()) && (row >= 0)) {
             Utils.openInBrowser(AvailableUpdatesDialog.versions
               .get(AvailableUpdatesDialog.channels[row]).releaseNotesUrl());
            }
           }
          });
          // Turns off row and column selection so only the radio marks a choice; resize mode 2 is
          // AUTO_RESIZE_SUBSEQUENT_COLUMNS.
          this.table.setCellSelectionEnabled(false);
          this.table.setAutoResizeMode(2);

          updateButton = new JButton("Update Now");
          // The button starts enabled only when some version is already flagged, such as a FIX
          // result, which UpdateManager stores preselected.
          updateButton.setEnabled(hasSelectedVersion());
          this.closeButton = new JButton("Close");
          updateButton.addActionListener(new ActionListener() {
           public void actionPerformed(ActionEvent e) {
            AvailableUpdatesDialog.this.onUpdateNow();
           }
          });
          this.closeButton.addActionListener(new ActionListener() {
           public void actionPerformed(ActionEvent e) {
            AvailableUpdatesDialog.this.onClose();
           }
          });
         }

         /**
          * The header is added by hand because the table sits in a plain panel, not a scroll pane,
          * so there is no scrolling inside the 600 by 220 window.
          */
         private void layoutComponents() {
          Container cp = getContentPane();
          cp.setLayout(new BorderLayout(5, 5));

          this.versionLabel.setBorder(BorderFactory.createEmptyBorder(5, 5, 0, 5));
          cp.add(this.versionLabel, "North");

          JPanel northPanel = new JPanel(new BorderLayout());
          northPanel.add(this.table.getTableHeader(), "North");
          northPanel.add(this.table, "Center");
          cp.add(northPanel, "Center");

          // FlowLayout alignment 2 is RIGHT, which puts the buttons at the lower right.
          JPanel bottomPanel = new JPanel(new FlowLayout(2));
          bottomPanel.add(updateButton);
          bottomPanel.add(this.closeButton);
          cp.add(bottomPanel, "South");
         }

         /**
          * Sends the first flagged channel found in the map to the listener and stops; if nothing
          * is flagged it does nothing, and the dialog stays open either way.
          */
         private void onUpdateNow() {
          for (UpdateManager.UpdateChannel channel : versions.keySet()) {
           AppVersion c = versions.get(channel);
           if (c.updateAvailable) {
            this.listener.onUpdate(channel);
            return;
           }
          }
         }

         /**
          * The listener is told before the window is disposed.
          */
         private void onClose() {
          this.listener.onClose();
          dispose();
         }

         private boolean hasSelectedVersion() {
          for (UpdateManager.UpdateChannel channel : versions.keySet()) {
           AppVersion c = versions.get(channel);
           if (c.updateAvailable) {
            return true;
           }
          }
          return false;
         }
        }
