/*
 * JSpinner for choosing a timestamp down to the millisecond. It wraps a CalendarSpinnerModel that
 * steps by seconds, shows a fixed-height date editor, and reports focus on its text field through
 * a callback.
 */
package velox.bookmap;

import java.awt.Dimension;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.Calendar;

import javax.swing.JFormattedTextField;
import javax.swing.JSpinner;
import javax.swing.text.DefaultFormatter;

public class DateSpinner extends JSpinner
{
    public interface FocusCallback
    {
        void onReplayStart();
    }

    private CalendarSpinnerModel model;

    /**
     * When set, the next focus gain on the text field is swallowed and the flag cleared, so the
     * callback is skipped exactly once.
     */
    private volatile boolean suppressFocus = false;
    private FocusCallback callback;

    public DateSpinner(CalendarSpinnerModel model, String focusActionName, int height, FocusCallback callback)
    {
        super();
        this.model = model;
        this.callback = callback;
        setModel(model);
        setMinimumSize(new Dimension(29, height));
        setMaximumSize(new Dimension(Short.MAX_VALUE, height));
        // Arrow steps change the seconds, whatever field the model was built with.
        model.setCalendarField(Calendar.SECOND);
        DateEditor editor = new DateEditor(this, "dd-MMM-yyyy HH:mm:ss.SSS (zzz)");
        setEditor(editor);
        JFormattedTextField ftf = (JFormattedTextField) getEditor().getComponent(0);
        DefaultFormatter formatter = (DefaultFormatter) ftf.getFormatter();
        // Keystrokes that would make the text unparsable are refused, and each valid edit is
        // committed to the model at once.
        formatter.setAllowsInvalid(false);
        formatter.setCommitsOnValidEdit(true);
        ftf.addFocusListener(new FocusListener()
        {
            @Override
            public void focusLost(FocusEvent e)
            {
            }

            @Override
            public void focusGained(FocusEvent e)
            {
                if (suppressFocus)
                {
                    suppressFocus = false;
                }
                else
                {
                    callback.onReplayStart();
                }
            }
        });

        detachDefaultListener();
    }

    private void detachDefaultListener()
    {
        removeChangeListener(DiagnosticsLogs.changeListener);
    }

    public void refresh()
    {
        model.notifyChanged();
    }
}
