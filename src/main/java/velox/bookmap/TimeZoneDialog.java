/*
 * Builds a modal list of every zone id the time library knows and preselects the zone passed in.
 * The list is sorted by each zone's offset at one instant, with ties broken by id. OK stores the
 * selected zone and disposes the dialog. Cancel, or closing the window, disposes it without
 * storing anything, so getSelectedTimeZone is only meaningful after the dialog has closed.
 */
package velox.bookmap;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Window;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

import org.joda.time.DateTimeZone;

/**
 * Lets the user pick the custom time zone from every zone known to the time library, listed by
 * their current offset. getSelectedTimeZone returns the pick, or null when the dialog was closed
 * without one.
 */
public class TimeZoneDialog extends JDialog {

    private final JList<TimeZoneItem> zonesList;
    private DateTimeZone selectedTimeZone = null;

    public TimeZoneDialog(Window owner, DateTimeZone current) {
        super(owner, "Time zone", ModalityType.APPLICATION_MODAL);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);

        List<TimeZoneItem> items = new ArrayList<>();
        for (String id : DateTimeZone.getAvailableIDs()) {
            items.add(new TimeZoneItem(DateTimeZone.forID(id), null));
        }
        // One timestamp is read for the whole sort so that every comparison uses the same offsets;
        // zones that share an offset, such as two at UTC+01:00, are then ordered alphabetically by
        // id.
        long now = System.currentTimeMillis();
        items.sort(Comparator.<TimeZoneItem>comparingInt(item -> item.zone.getOffset(now))
                .thenComparing(item -> item.zone.getID()));

        zonesList = new JList<>(items.toArray(new TimeZoneItem[0]));
        zonesList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // Zones are matched by id; a null current, or an id not in the list, leaves nothing
        // selected.
        for (int i = 0; i < items.size(); i++) {
            if (current != null && items.get(i).zone.getID().equals(current.getID())) {
                zonesList.setSelectedIndex(i);
                zonesList.ensureIndexIsVisible(i);
                break;
            }
        }

        JButton okButton = new JButton("OK");
        okButton.addActionListener(e -> {
            // Pressing OK with nothing selected leaves null, the same result as Cancel.
            TimeZoneItem item = zonesList.getSelectedValue();
            selectedTimeZone = item == null ? null : item.zone;
            dispose();
        });
        JButton cancelButton = new JButton("Cancel");
        cancelButton.addActionListener(e -> dispose());

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(okButton);
        buttons.add(cancelButton);

        JPanel content = new JPanel(new BorderLayout(0, 10));
        content.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        content.add(new JScrollPane(zonesList), BorderLayout.CENTER);
        content.add(buttons, BorderLayout.SOUTH);
        setContentPane(content);
        setSize(420, 480);
        setLocationRelativeTo(owner);
    }

    public DateTimeZone getSelectedTimeZone() {
        return selectedTimeZone;
    }

    /**
     * A zone as the menus show it: its current offset from UTC, then its name, for example
     * "UTC+02:00 Europe/Berlin". Without a name of its own the zone's id is used.
     */
    public static class TimeZoneItem {
        final DateTimeZone zone;
        private final String name;

        public TimeZoneItem(DateTimeZone zone, String name) {
            this.zone = zone;
            this.name = name;
        }

        @Override
        public String toString() {
            // The offset is recomputed from the clock on every call, so the label follows daylight
            // saving changes. Example: an offset of -12,600,000 ms gives -210 minutes; the sign is
            // "-", and abs 210 gives 3 hours and 30 minutes, so the label reads "UTC-03:30".
            int offsetMinutes = zone.getOffset(System.currentTimeMillis()) / 60000;
            String sign = offsetMinutes < 0 ? "-" : "+";
            int abs = Math.abs(offsetMinutes);
            return String.format("UTC%s%02d:%02d %s", sign, abs / 60, abs % 60, name == null ? zone.getID() : name);
        }
    }
}
