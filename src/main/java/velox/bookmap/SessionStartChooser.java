package velox.bookmap;

import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.JLabel;

/**
 * Shows the session start time of day in the display time zone.
 */
public class SessionStartChooser extends JLabel {

    public SessionStartChooser(long timeMillis) {
        setTimeMillis(timeMillis);
    }

    public void setTimeMillis(long timeMillis) {
        SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss (zzz)");
        format.setTimeZone(TimeZoneUtils.getTimeZone());
        setText(format.format(new Date(TimeZoneUtils.toDisplayMillis(timeMillis))));
    }
}
