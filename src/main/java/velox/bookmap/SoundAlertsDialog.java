/*
 * Window listing sound alerts in a table. SoundAlertManager feeds it through updateAlertStatus,
 * and the table's stop buttons call back into the manager to cancel alerts. Model changes are
 * posted to the Swing event thread with invokeLater, so they run there in posting order. Buttons
 * are drawn by returning them as cell renderers and made clickable by TableClickListener, since
 * painted renderer components receive no mouse input.
 */
package velox.bookmap;

import java.awt.Color;
import java.awt.Component;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableCellRenderer;

import velox.api.layer1.common.Log;
import velox.api.layer1.messages.Layer1ApiSoundAlertMessage;
import velox.api.layer1.messages.Layer1ApiSoundAlertMessage.SoundAlertStatus;

public class SoundAlertsDialog extends BaseDialog {
    
    private final BookmapApi api;
    private final JTable table;
    private final AlertTableModel model;

    public SoundAlertsDialog(BookmapApi api, Frame owner, boolean modal, boolean resizable, SoundAlertManager soundAlertManager) {
        super(owner, modal, resizable);
        this.api = api;
        setTitle("Sound alerts");
        
        // A single grid cell with full weight lets the scroll pane and table fill the whole
        // window.
        GridBagLayout gbl_contentPane = new GridBagLayout();
        gbl_contentPane.columnWidths = new int[]{434, 0};
        gbl_contentPane.rowHeights = new int[]{261, 0};
        gbl_contentPane.columnWeights = new double[]{1.0, Double.MIN_VALUE};
        gbl_contentPane.rowWeights = new double[]{1.0, Double.MIN_VALUE};
        getContentPane().setLayout(gbl_contentPane);
        
        JScrollPane scrollPane = new JScrollPane();
        GridBagConstraints gbc_scrollPane = new GridBagConstraints();
        gbc_scrollPane.fill = GridBagConstraints.BOTH;
        gbc_scrollPane.gridx = 0;
        gbc_scrollPane.gridy = 0;
        getContentPane().add(scrollPane, gbc_scrollPane);
        
        table = new JTable();
        model = new AlertTableModel(new AlertCancelListener() {
            
            @Override
            public void onCancel(String alertId) {
                soundAlertManager.cancelAlert(alertId);
            }
        });
        table.setModel(model);
        table.addMouseListener(new TableClickListener(table));
        
        scrollPane.setViewportView(table);
        
        table.setDefaultRenderer(Object.class, new DefaultTableCellRenderer() {
            @Override
            public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
                    boolean hasFocus, int row, int column) {
                // Buttons from the stop column are painted as they are. Every other cell uses the
                // default label, coloured by its row's alert status.
                if (value instanceof JButton) {
                    return (JButton) value;
                }
                Component label = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row,
                        column);
                // The row index is used directly as a model index, which relies on the table
                // having no sorting or filtering.
                SoundAlertStatus status = model.getStatus(row);
                Color color;
                switch (status) {
                case PENDING:
                    color = Color.YELLOW;
                    break;
                case PLAYING:
                    color = Color.GREEN;
                    break;
                default:
                    color = Color.WHITE;
                    break;
                }
                label.setForeground(color);
                return label;
            }
        });

        // Keeps the stop column narrow, at most 50 pixels.
        table.getColumnModel().getColumn(3).setPreferredWidth(50);
        table.getColumnModel().getColumn(3).setMaxWidth(50);

        this.pack();

        // Applies the configured zone once at construction, so the first rendered times already
        // use it.
        updateTimeZone();
    }
    
    public void updateAlertStatus(Layer1ApiSoundAlertMessage message, SoundAlertStatus status) {
        SwingUtilities.invokeLater(() -> {
            if (status == SoundAlertStatus.PENDING) {
                // getCurrentTime is divided by the nanoseconds in one millisecond, so it is
                // treated as nanoseconds: 5,000,000,000 gives 5,000 ms for the Date.
                AlertEntry alertEntry = new AlertEntry(message, status, new Date(api.getCurrentTime() / TimeUnit.MILLISECONDS.toNanos(1)));
                model.addAlert(alertEntry);
            } else {
                // Later statuses update the existing entry in place. An id with no entry, such as
                // after the list was cleared, is only logged.
                AlertEntry alertEntry = model.findAlert(message.alertId);
                if (alertEntry != null) {
                    alertEntry.status = status;
                    model.fireTableDataChanged();
                } else {
                    Log.warn("Can't find alert " + message.alertId + ", OK if on rewind");
                }
            }
            
            table.repaint();
        });
    }

    public void clearAlerts() {
        SwingUtilities.invokeLater(() -> {
            model.clearAlerts();
            table.repaint();
        });
        
    }

    public void updateTimeZone() {
        // The setting is read on the calling thread; only applying it to the model is deferred to
        // the event thread.
        TimeZone timeZone = SettingsManager.getInstance().getGeneralSettings().getTimeZoneSettings().getDateTimeZone().toTimeZone();
        SwingUtilities.invokeLater(() -> {
            model.setTimeZone(timeZone);
            table.repaint();
        });
    }
}
