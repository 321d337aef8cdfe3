package velox.bookmap;

import java.awt.FlowLayout;
import java.util.Date;
import java.util.TimeZone;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerDateModel;

/**
 * One row of the VWAP reset point list: the point's time, which can be edited, and a button to
 * remove it. The session start point shows a button that asks to edit the session start instead.
 */
public class ResetPointPanel extends JPanel {

    public interface ResetPointListener {
        void onChanged();

        void onRemove(VwapResetPoint resetPoint);

        void onEditRequested();
    }

    public ResetPointPanel(VwapResetPoint resetPoint, ResetPointListener listener) {
        super(new FlowLayout(FlowLayout.LEADING));
        if (resetPoint.isSessionStart()) {
            add(new JLabel("Session start"));
            JButton editButton = new JButton("Edit");
            editButton.addActionListener(e -> listener.onEditRequested());
            add(editButton);
        } else {
            SpinnerDateModel model = new SpinnerDateModel(new Date(resetPoint.getStartTime()), null, null,
                    java.util.Calendar.SECOND);
            JSpinner timeSpinner = new JSpinner(model);
            JSpinner.DateEditor editor = new JSpinner.DateEditor(timeSpinner, "yyyy-MM-dd HH:mm:ss");
            editor.getFormat().setTimeZone(TimeZone.getTimeZone("UTC"));
            timeSpinner.setEditor(editor);
            timeSpinner.addChangeListener(e -> {
                resetPoint.setStartTime(model.getDate().getTime());
                listener.onChanged();
            });
            add(timeSpinner);
            JButton removeButton = new JButton("Remove");
            removeButton.addActionListener(e -> listener.onRemove(resetPoint));
            add(removeButton);
        }
    }
}
