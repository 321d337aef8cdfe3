/*
 * Backs the alerts table with a list kept newest first. Each entry is shown as a formatted time,
 * its text, its source name and, while the alert is pending or playing, a stop button. The
 * button's action passes the alert's id to the listener given at construction. The date format's
 * time zone can be changed at any time and affects every later render.
 */
package velox.bookmap;

import java.awt.Cursor;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.TimeZone;

import javax.swing.JButton;
import javax.swing.table.AbstractTableModel;

import velox.api.layer1.messages.Layer1ApiSoundAlertMessage.SoundAlertStatus;

/**
 * Table model with the list of alerts
 */
class AlertTableModel extends AbstractTableModel {

    private static final String[] columnNames = new String[] { "Date", "Message", "Source",
            "Stop"};

    private List<AlertEntry> alerts = new ArrayList<>();
    
    private SimpleDateFormat dateFormat;
    
    AlertCancelListener listener;

    public AlertTableModel(AlertCancelListener listener) {
        this.listener = listener;
        // Day, abbreviated month, year, time down to milliseconds, and the zone name in
        // parentheses.
        dateFormat = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss.SSS (zzz)");
    }

    public void setTimeZone(TimeZone timeZone) {
        dateFormat.setTimeZone(timeZone);
    }

    public String getColumnName(int column) {
        return columnNames[column];
    }

    public SoundAlertStatus getStatus(int row) {
        return alerts.get(row).status;
    }

    /**
     * Adds alert to the model. Assumes newest alerts on top
     * 
     * @param alert
     */
    public void addAlert(AlertEntry alert) {
        // Inserting at index 0 keeps row 0 the most recent alert, so every existing row index
        // shifts down by one.
        alerts.add(0, alert);
        // FIXME: fire just for updated rows
        fireTableDataChanged();
    }

    @Override
    public Object getValueAt(int row, int col) {
        AlertEntry alert = alerts.get(row);
        switch (col) {
        case 0:
            return dateFormat.format(alert.timestamp);
        case 1:
            return alert.text;
        case 2:
            return alert.sourceName;
        case 3:
            // A new button is built on every call, so its listener carries this row's alert id.
            // Other statuses fall out of the switch and leave the cell null.
            if (alert.status == SoundAlertStatus.PENDING || alert.status == SoundAlertStatus.PLAYING) {
                JButton button = new JButton("X");
                button.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
                button.addActionListener(e -> listener.onCancel(alert.alertId));
                return button;
            }
        }
        return null;
    }

    @Override
    public int getRowCount() {
        return alerts.size();
    }

    @Override
    public int getColumnCount() {
        return columnNames.length;
    }

    public void clearAlerts() {
        alerts.clear();
    }

    public AlertEntry findAlert(String alertId) {
        // Returns the first entry with a matching id, or null when none matches.
        Optional<AlertEntry> first = alerts.stream().filter(e -> e.alertId.equals(alertId)).findFirst();
        return first.isPresent() ? first.get() : null;
    }
}
